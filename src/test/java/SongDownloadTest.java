import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/**
 * The online song list. "No" to the connect question keeps the bundled list; "yes"
 * fetches the stand-in server's table and merges it, so the server-only song (122) appears,
 * locked in the trial list until song 121 is played; then selecting it downloads its chart and
 * audio into DownloadCache and plays it.
 */
public class SongDownloadTest {

    /**
     * Copies each entry's code in order, so the whole table can be checked with one
     * assertArrayEquals. Empty entries give an empty array.
     */
    static int[] codes() {
        int[] codes = new int[ProgressStore.entries.length];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = ProgressStore.entries[i].code;
        }
        return codes;
    }

    @Test
    public void fetchesTheSongListAndDownloadsAndPlaysTheServerOnlySong() throws Exception {
        StandIn.copyData();
        // Passing 0 lets the server pick its port; StandIn.start reads the port back from the
        // server's first output line, and boot puts it into the download URL.
        StandIn.start(0);
        StandIn.boot("midi");
        // The assertions expect no file system here, which is why the download is later checked in
        // DownloadCache's byte arrays and not in files.
        assertEquals("no JSR-75 here: no song cache", "No file system", FileStore.statusText);
        assertFalse(FileStore.available);
        GameHarness.choose("Play");
        StandIn.connect(false);
        assertTrue("song list", GameHarness.waitState(50, 10000));
        assertArrayEquals("bundled list", SongTable.codes, codes());
        // logged matches by prefix, so this also rules out any /songs?list=... request.
        assertFalse("no request on no", StandIn.logged("GET /songs"));

        // BACK leaves the song list, so that connect can meet the difficulty menu and the connect
        // question again and answer yes this time.
        GameHarness.press(GameHarness.BACK);
        StandIn.connect(true);
        assertTrue("song list", GameHarness.waitState(50, 10000));
        assertTrue(StandIn.logged("GET /songs?list=1 -> 200"));
        // The server order puts 122 at index 1, which is why entries[1] is the one checked for the
        // lock.
        assertArrayEquals("server table", new int[] {121, 122, 131, 221, 302, 503}, codes());
        assertFalse("trial: 122 locked until 121 is played", ProgressStore.entries[1].unlocked);

        StandIn.playSong();
        assertTrue("121 played", ProgressStore.entries[0].maxLevel() > 0);
        assertTrue("122 unlocked by the trial rule", ProgressStore.entries[1].unlocked);

        // until polls for up to 5 s, because a key press takes a frame or more to move the
        // selection.
        GameHarness.press(GameHarness.DOWN);
        assertTrue(StandIn.until(() -> LevelSelect.selectedRow == 1));
        GameHarness.press(GameHarness.SELECT);
        assertTrue("connect question", GameHarness.waitState(33, 10000));
        StandIn.answer(true);
        assertTrue("loading", GameHarness.waitState(100, 10000));
        StandIn.awaitDownload();
        assertEquals("download ok", 4, Account.state);
        // data[0] is compared with the chart file and data[1] with the midi file, byte for byte.
        assertArrayEquals(Files.readAllBytes(StandIn.data.resolve("songs/122.chart")), DownloadCache.data[0]);
        assertArrayEquals(Files.readAllBytes(StandIn.data.resolve("songs/122.mid")), DownloadCache.data[1]);
        // The "midi" format given to boot shows up as format=6 in the audio request.
        assertTrue(StandIn.logged("GET /song?list=1&code=122&part=audio&format=6 -> 200"));
        // SELECT is pressed repeatedly for up to 15 s while the loading screen (100) stays up,
        // because the game waits for a confirm once loading is done.
        long end = System.currentTimeMillis() + 15000;
        while (GameStateMachine.state == 100 && System.currentTimeMillis() < end) {
            GameHarness.press(GameHarness.SELECT);
        }
        assertTrue("playing", GameHarness.waitState(103, 8000));
        assertEquals(122, GameController.lastPlayedCode);
        // Per the assertion message, an index of -1 means the chart came from the download and not
        // from the bundled songs.
        assertEquals("downloaded chart, not a bundled one", -1, GameController.currentIndex);
    }
}
