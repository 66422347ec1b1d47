import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * FileStore with the host's JSR-75 file system switched on (what `--impl
 * org.microemu.cldc.file.FileSystem` does, here with its root, one drive c/, in a temp folder): at boot the song
 * cache folder GH6_DATA/ is made under the first root, and the about screen names it. The online
 * tests run without it, where FileStore stays unavailable.
 */
public class FileStoreTest {

    @Test
    public void makesTheCacheFolderAndTheAboutScreenSaysSo() throws Exception {
        File root = Files.createTempDirectory("fsroot").toFile();
        new File(root, "c").mkdir();
        Map<String, String> params = new HashMap<String, String>();
        params.put("fsRoot", root.getPath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(params);
        // Online, with the server's address set; this flow sends no request.
        GameHarness.start("Glu-Locale: en", "Glu-NetworkDownload-URL: http://127.0.0.1:9/");
        assertTrue("sound prompt", GameHarness.waitState(33, 20000));
        GameHarness.toMainMenu();

        assertTrue(FileStore.statusText, FileStore.available);
        assertTrue("cache folder made", new File(root, "c/GH6_DATA").isDirectory());
        assertEquals("file:///c/GH6_DATA/", FileStore.statusText);

        GameHarness.choose("Help & Info");
        assertTrue(GameHarness.waitState(61, 10000));
        GameHarness.choose("About");
        assertTrue(GameHarness.waitState(27, 10000));
        assertTrue(MapView.mapKey, MapView.mapKey.endsWith("Song cache folder: GH6_DATA/"));
    }
}
