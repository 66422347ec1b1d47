import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * A song finished on Hard, then the game is quit and started again. The MIDlet is started
 * a second time in the same emulator, whose in-memory RMS survives; this JVM keeps the game's
 * statics, so the test first clears what a new process would not have (the MIDlet, the state, the
 * song table and the profile). The best score, stars, unlock and totals must come back from RMS.
 */
public class ProgressTest {
    @Test
    public void bestScoreStarsUnlockAndTotalsSurviveARestart() throws Exception {
        SongPlayer.boot();
        SongPlayer.toSongList(1);
        SongPlayer.startSong();
        SongPlayer.play(false);
        assertEquals(107, GameStateMachine.state);
        int score = LevelPlayer.scoreTotal;
        byte stars = LevelPlayer.rank;
        int streak = LevelPlayer.bestStreak;
        int achievements = UiState.achievements;
        assertEquals("Hard is difficulty 2", 2, GameController.difficulty);
        long end = System.currentTimeMillis() + 20000;
        while (GameStateMachine.state != 50 && System.currentTimeMillis() < end) {
            if (GameStateMachine.state == 105 || GameStateMachine.state == 106) {
                GameHarness.press(GameHarness.SELECT);
            }
            Thread.sleep(20);
        }
        assertTrue(ProgressStore.entries[1].unlocked);

        // back to the main menu and quit
        GameHarness.press(GameHarness.BACK);
        assertTrue(GameHarness.waitState(49, 2000));
        GameHarness.press(GameHarness.BACK);
        assertTrue(GameHarness.waitState(18, 2000));
        GameHarness.press(GameHarness.BACK);
        assertTrue(GameHarness.waitState(33, 2000));
        GameHarness.choose("Yes");
        end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() instanceof GameMIDletGHWoR && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse("MIDlet ended", MIDletBridge.getCurrentMIDlet() instanceof GameMIDletGHWoR);

        ProgressEntry[] before = ProgressStore.entries;
        GameController2.midlet = null;
        GameStateMachine.state = 2;
        GameController.difficulty = -1;
        ProgressStore.entries = null;
        UiState.reset();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        if (!GameHarness.waitState(33, 20000)) {
            throw new AssertionError("no sound prompt after the restart");
        }
        GameHarness.press(GameHarness.DOWN);
        GameHarness.toMainMenu();
        assertEquals(1, UiState.playCount);
        assertEquals(1, UiState.stagePlays[2]);
        assertEquals(score, UiState.totalScore);
        assertEquals(streak, UiState.bestCombo);
        assertEquals(achievements, UiState.achievements);

        SongPlayer.toSongList(1);
        ProgressEntry song = ProgressStore.entries[0];
        assertNotSame("song table read afresh", before, ProgressStore.entries);
        assertEquals(score, song.levels[2]);
        assertEquals(stars, song.counts[2]);
        assertEquals(0, song.levels[0]);
        assertEquals(1, song.uses);
        assertTrue("the second song stays open", ProgressStore.entries[1].unlocked);
        assertFalse(ProgressStore.entries[2].unlocked);
    }
}
