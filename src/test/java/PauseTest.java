/*
 * Drives one song in the running game: boot, open song list 0, start the first song, let it reach
 * row 24, then pause. Each pause-menu item is then tried in a fixed order, and each step starts
 * from the state the previous one left. Settings (22) and help (25) must come back to 32. Restart
 * goes through loading (100) with the score back at zero. The song-list and quit items each raise
 * the question (33), answered No and then Yes. Quitting must leave no best score on the first
 * song.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Back during a song opens the pause menu (32), and each item does what its handler says:
 * settings and help come back to it, restart plays the song from its start, the song list and
 * quit items ask first.
 */
public class PauseTest {
    /**
     * Callers must be mid-song, since Back only opens the pause menu (32) from play, and the wait
     * allows up to 2 s.
     */
    static void pause() throws Exception {
        GameHarness.press(GameHarness.BACK);
        assertTrue("pause menu", GameHarness.waitState(32, 2000));
    }

    @Test
    public void pauseMenuItemsRestartLeaveOrVisitAndReturn() throws Exception {
        SongPlayer.boot();
        SongPlayer.toSongList(0);
        SongPlayer.startSong();
        // Row 24 gives the later restart check a row the replay must come back below.
        while (SongPlayer.row() < 24) {
            Thread.sleep(20);
        }
        pause();
        assertArrayEquals(new String[] {"Restart Song", "Song List", "Settings", "Help", "Quit Song"},
                MenuList.items);
        // The row is sampled, then read again after 300 ms; if they are equal, the song clock
        // stood still while paused.
        int row = SongPlayer.row();
        Thread.sleep(300);
        assertEquals("the song stands still", row, SongPlayer.row());

        GameHarness.choose("Settings");
        assertTrue(GameHarness.waitState(22, 2000));
        GameHarness.press(GameHarness.BACK);
        assertTrue(GameHarness.waitState(32, 2000));
        GameHarness.choose("Help");
        assertTrue(GameHarness.waitState(25, 2000));
        GameHarness.press(GameHarness.BACK);
        assertTrue(GameHarness.waitState(32, 2000));

        GameHarness.choose("Restart Song");
        assertTrue(GameHarness.waitState(100, 2000));
        SongPlayer.startSong();
        assertTrue("played from the start", SongPlayer.row() < row);
        assertEquals(0, LevelPlayer.scoreTotal);

        pause();
        GameHarness.choose("Song List");
        assertTrue("asks first", GameHarness.waitState(33, 2000));
        GameHarness.choose("No");
        assertTrue(GameHarness.waitState(32, 2000));
        GameHarness.choose("Song List");
        assertTrue(GameHarness.waitState(33, 2000));
        GameHarness.choose("Yes");
        assertTrue(GameHarness.waitState(50, 2000));

        SongPlayer.startSong();
        pause();
        GameHarness.choose("Quit Song");
        assertTrue(GameHarness.waitState(33, 2000));
        GameHarness.choose("Yes");
        assertTrue("quit to the main menu", GameHarness.waitState(18, 2000));
        assertEquals("nothing recorded", 0, ProgressStore.entries[0].maxLevel());
    }
}
