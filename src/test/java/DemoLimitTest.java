import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Demo mode, the play limit: a run that finds no plays left in record 4 refuses every
 * play with the expiry prompt (36), declining the upgrade returns to the menu, and resetting the
 * progress in the settings does not give the plays back.
 */
public class DemoLimitTest {
    @Test
    public void noPlaysLeftRefusesEveryPlay() throws Exception {
        JadSwitches.start("Glu-Demo-Enabled: true", "Glu-Demo-Play-Limit: 3", "Glu-Demo-Time-Limit: 60000",
                "Glu-Demo-URL: http://localhost/full-version", "Glu-Wap-Type: push");
        // An earlier run used the last play: record 4 holds 0 before this run's boot reads it
        // (boot state 5). The game loop updates under the MIDlet's lock.
        synchronized (GameController2.midlet) {
            assertTrue("record written before the boot reads it", GameStateMachine.state < 5);
            SaveData.write(4, 1, new byte[] {0});
        }
        assertTrue("sound prompt", GameHarness.waitState(33, 20000));
        GameHarness.toMainMenu();

        GameHarness.choose("Start Demo");
        assertTrue("refused with the expiry prompt", GameHarness.waitState(36, 3000));
        assertTrue(MapView.mapKey, MapView.mapKey.startsWith("You have used all your demo plays"));
        assertFalse(DemoManager.timeExpired);

        GameHarness.press(GameHarness.SELECT);
        assertTrue("upgrade question", GameHarness.waitState(33, 2000));
        GameHarness.choose("No");
        assertTrue("declined: back to the menu", GameHarness.waitState(18, 2000));

        GameHarness.choose("Settings");
        assertTrue(GameHarness.waitState(22, 2000));
        GameHarness.choose("Reset Progress");
        assertTrue(GameHarness.waitState(33, 2000));
        GameHarness.choose("Yes");
        long end = System.currentTimeMillis() + 5000;
        while (GameStateMachine.state != 18 && System.currentTimeMillis() < end) {
            GameHarness.press(GameHarness.BACK);
        }
        assertTrue(GameHarness.waitState(18, 1000));
        assertEquals("reset keeps the count", 0, SaveData.read(4, 1)[0]);

        GameHarness.choose("Start Demo");
        assertTrue("still refused", GameHarness.waitState(36, 3000));
        assertEquals(0, SaveData.read(4, 1)[0]);
    }
}
