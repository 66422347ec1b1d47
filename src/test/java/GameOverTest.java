import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A lost song: a song on Hard where no note is hit drains the health and ends in game over. */
public class GameOverTest {
    @Test
    public void missedNotesDrainHealthToGameOverAndNothingIsRecorded() throws Exception {
        SongPlayer.boot();
        SongPlayer.toSongList(1);
        SongPlayer.startSong();
        assertTrue("game over", GameHarness.waitState(104, 30000));
        assertEquals(2, LevelPlayer.phase);
        assertTrue(LevelPlayer.missCount >= 14);
        assertEquals(0, LevelPlayer.goodCount);
        assertEquals("progress counts hits only", "0%", ResultScreen.rankValue);
        ProgressEntry song = GameController.playerSave;
        assertEquals(0, song.maxLevel());
        assertEquals(0, UiState.playCount);
        GameHarness.press(GameHarness.SELECT);
        assertTrue(GameHarness.waitState(50, 3000));
        assertFalse("a lost song opens nothing", ProgressStore.entries[1].unlocked);
    }
}
