import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The unlocked first song of the trial list is played on Easy with the lane keys, every
 * note hit at the buttons and the boost used, to the results (107), the new achievements one by
 * one (106), the song-complete screen (105) and back to the song list, where the next song opens.
 */
public class PlayTest {
    @Test
    public void wholePlayScoresFiveStarsRecordsTheBestAndUnlocksTheNextSong() throws Exception {
        SongPlayer.boot();
        SongPlayer.toSongList(0);
        ProgressEntry[] songs = ProgressStore.entries;
        assertTrue(songs[0].unlocked);
        assertFalse("trial list: only the first song is open", songs[1].unlocked);

        SongPlayer.startSong();
        assertSame(songs[0], GameController.playerSave);
        int hits = SongPlayer.play(true);
        assertEquals("song end shows the results", 107, GameStateMachine.state);
        int score = LevelPlayer.scoreTotal;
        assertEquals(LevelPlayer.noteCount, hits);
        assertEquals(0, LevelPlayer.missCount);
        assertEquals(hits, LevelPlayer.bestStreak);
        assertEquals(100, LevelPlayer.accuracyPercent);
        assertEquals("boost used once", 1, LevelPlayer.boostCount);
        assertTrue(score * 100 > LevelPlayer.baseScore * 280);
        assertEquals(5, LevelPlayer.rank);
        Thread.sleep(100);
        assertEquals("HUD score digits", Integer.toString(score),
                new String(LevelPlayer.scoreDigits).replace("\0", ""));

        assertEquals(score, songs[0].levels[0]);
        assertEquals(5, songs[0].counts[0]);
        assertEquals(1, UiState.playCount);
        assertEquals(score, UiState.totalScore);
        assertEquals(hits, UiState.bestCombo);
        assertEquals(1, UiState.totalBoosts);
        assertTrue("First Song earned", GameController.hasSlot(0));

        assertTrue(GameHarness.waitState(106, 5000));
        int shown = 0;
        while (GameStateMachine.state == 106) {
            shown++;
            GameHarness.press(GameHarness.SELECT);
        }
        assertEquals("each new achievement shown once", Integer.bitCount(UiState.achievements), shown);
        assertEquals(105, GameStateMachine.state);
        GameHarness.press(GameHarness.SELECT);
        assertTrue(GameHarness.waitState(50, 3000));
        assertTrue("the next song opens", songs[1].unlocked);
        assertFalse(songs[2].unlocked);
    }
}
