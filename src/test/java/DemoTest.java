import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Demo mode: a play is taken off the count in record 4, songs past the game limit are
 * refused (37), the time limit ends a play with the expiry prompt (36), and that prompt leads to
 * the upgrade link (35 → 33 → 40). See DemoLimitTest for a run that starts with no plays left.
 */
public class DemoTest {
    static final String URL = "http://localhost/full-version";

    @Test
    public void playIsCountedTimedAndEndsAtTheUpgradeLink() throws Exception {
        JadSwitches.boot("Glu-Demo-Enabled: true", "Glu-Demo-Play-Limit: 2", "Glu-Demo-Time-Limit: 6000",
                "Glu-Demo-Game-Limit: 2", "Glu-Demo-URL: " + URL, "Glu-Wap-Type: push");
        List<String> menu = Arrays.asList(GameStateMachine.mainMenuItems);
        assertEquals(Arrays.asList("Full Version", "Start Demo"), menu.subList(0, 2));
        assertFalse("no full Play item", menu.contains("Play"));
        assertFalse("nothing counted before a play", SaveData.exists(4));

        GameHarness.choose("Start Demo");
        assertTrue("demo info", GameHarness.waitState(34, 3000));
        assertTrue(MapView.mapKey, MapView.mapKey.endsWith("Plays left: 2"));
        GameHarness.press(GameHarness.SELECT);
        assertTrue("song list", GameHarness.waitState(50, 10000));

        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(2, LevelSelect.selectedRow);
        GameHarness.press(GameHarness.SELECT);
        assertTrue("song 3 is past the game limit", GameHarness.waitState(37, 2000));
        GameHarness.press(GameHarness.BACK);
        assertTrue(GameHarness.waitState(50, 2000));
        while (LevelSelect.selectedRow > 0) {
            GameHarness.press(GameHarness.UP);
        }

        SongPlayer.openSong();
        assertTrue("playing", GameHarness.waitState(103, 8000));
        assertEquals("one play taken off record 4", 1, SaveData.read(4, 1)[0]);
        assertTrue("the time limit ends the play", GameHarness.waitState(36, 8000));
        assertTrue(DemoManager.timeExpired);
        assertTrue(MapView.mapKey, MapView.mapKey.startsWith("Time is up"));
        assertFalse("song stopped", SoundManager.isPlaying(LevelPlayer.soundHandle));

        // Back to the menu and play again in the same run: the time is spent, so the song ends
        // before it starts, and the count is neither reset nor taken below what it was.
        GameHarness.press(GameHarness.BACK);
        assertTrue(GameHarness.waitState(18, 2000));
        GameHarness.choose("Start Demo");
        assertTrue("song list, no second info screen", GameHarness.waitState(50, 10000));
        SongPlayer.openSong();
        assertTrue("expired again at once", GameHarness.waitState(36, 3000));
        assertEquals(1, SaveData.read(4, 1)[0]);

        GameHarness.press(GameHarness.SELECT);
        assertTrue("upgrade question", GameHarness.waitState(33, 2000));
        assertEquals("Upgrade", GameStateMachine.menuLabels[1]);
        GameHarness.choose("Yes");
        assertTrue("MIDlet ended", JadSwitches.ended(5000));
        assertTrue("upgrade URL handed to the platform", JadSwitches.requested(URL));
        assertFalse("still the trial", GameController2.fullVersion);
    }
}
