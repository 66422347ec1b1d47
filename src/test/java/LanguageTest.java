import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * With no Glu-Locale and no saved choice the language list (4) comes first; the choice is
 * saved in record 7 and used on the next start, and a record not marked as chosen is not.
 */
public class LanguageTest {
    @Test
    public void firstStartAsksOnceAndKeepsTheChoice() throws Exception {
        GameHarness.start("Glu-No-Network: true");
        assertTrue("language list", GameHarness.waitState(4, 20000));
        assertArrayEquals(new String[] {"English"}, MenuList.items);
        assertFalse(SaveData.exists(7));

        GameHarness.press(GameHarness.LEFT_SOFT);
        assertTrue("sound prompt in the chosen language", GameHarness.waitState(33, 20000));
        assertEquals(0, Resources.languageIndex);
        assertArrayEquals(new byte[] {0, 1}, SaveData.read(7, 1));
        assertEquals("Sound", GameStateMachine.menuLabels[1]);

        // Next start (the boot from state 2, record stores kept): no list.
        restart();
        assertTrue("sound prompt without the list", GameHarness.waitState(33, 20000));
        assertEquals(0, Resources.languageIndex);

        // A record whose second byte is not 1 falls back to the configured locale: none here.
        SaveData.write(7, 1, new byte[] {0, 0});
        restart();
        assertTrue("asked again", GameHarness.waitState(4, 20000));
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertTrue(GameHarness.waitState(33, 20000));
        assertArrayEquals(new byte[] {0, 1}, SaveData.read(7, 1));
    }

    private static void restart() throws Exception {
        synchronized (GameController2.midlet) {
            GameStateMachine.state = 2;
        }
        long end = System.currentTimeMillis() + 5000;
        while (GameStateMachine.state == 2 || GameStateMachine.state == 33) {
            assertTrue("boot runs", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
