import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/**
 * Failed connections (the online song list rests on them): with the stand-in server stopped, a song download and
 * the song-list fetch each end on the result screen (59) with the network text and go back to the
 * song list, which keeps the bundled songs. Once the server is back on the same port, yes
 * to the HQ question (63) downloads the song's chart and audio.
 */
public class NetworkFailureTest {

    /** Song list → first song (121, bundled) → HQ question (63) → yes → loading (100). */
    static void downloadFirstSong() throws Exception {
        GameHarness.press(GameHarness.SELECT);
        assertTrue("HQ question", GameHarness.waitState(63, 10000));
        StandIn.answer(true);
        assertTrue("loading", GameHarness.waitState(100, 10000));
    }

    /** Result screen with the network text, then back to the song list. */
    static void failsBackToSongList() throws Exception {
        assertTrue("result screen", GameHarness.waitState(59, 15000));
        assertEquals(Resources.getString(570360219), MapView.mapKey);
        GameHarness.press(GameHarness.SELECT);
        assertTrue("back to the song list", GameHarness.waitState(50, 10000));
    }

    @Test
    public void serverStoppedEndsOnTheResultScreenAndTheGameGoesOnWhenItIsBack() throws Exception {
        StandIn.copyData();
        StandIn.start(0);
        StandIn.stop();
        StandIn.boot("mp3");

        GameHarness.choose("Play");
        StandIn.connect(false);
        assertTrue("song list", GameHarness.waitState(50, 10000));
        downloadFirstSong();
        failsBackToSongList();
        assertNull("nothing kept of the failed download", DownloadCache.data);
        assertEquals(-1, GameController.lastPlayedCode);

        GameHarness.press(GameHarness.BACK);
        StandIn.connect(true);
        failsBackToSongList();
        int[] codes = new int[ProgressStore.entries.length];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = ProgressStore.entries[i].code;
        }
        assertArrayEquals("bundled list kept", SongTable.codes, codes);

        StandIn.start(StandIn.port);
        downloadFirstSong();
        StandIn.awaitDownload();
        assertEquals("download ok", 4, Account.state);
        assertArrayEquals(Files.readAllBytes(StandIn.data.resolve("songs/121.chart")), DownloadCache.data[0]);
        assertArrayEquals(Files.readAllBytes(StandIn.data.resolve("songs/121.mp3")), DownloadCache.data[1]);
        assertEquals(121, GameController.lastPlayedCode);
    }
}
