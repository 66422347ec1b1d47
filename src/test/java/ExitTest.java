import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Back on the main menu (or its Exit item) asks to quit; "No" returns to the menu, "Yes"
 * ends the MIDlet.
 */
public class ExitTest {
    @Test
    public void backOnMainMenuAsksAndYesEndsTheMidlet() throws Exception {
        MenuNav.bootToMainMenu();
        GameHarness.press(GameHarness.BACK);
        assertTrue("quit dialog", GameHarness.waitState(33, 2000));
        assertEquals("Exit", GameStateMachine.menuLabels[1]);
        assertArrayEquals(new String[] {"No", "Yes"}, MenuList.items);

        GameHarness.choose("No");
        assertTrue("No returns to the main menu", GameHarness.waitState(18, 2000));

        // The menu's own Exit item asks the same question.
        GameHarness.choose("Exit");
        assertTrue(GameHarness.waitState(33, 2000));
        assertEquals("Exit", GameStateMachine.menuLabels[1]);
        GameHarness.choose("Yes");
        assertTrue("exit state", GameHarness.waitState(42, 2000));
        // notifyDestroyed hands the emulator back to its launcher.
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() instanceof GameMIDletGHWoR && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse("MIDlet ended", MIDletBridge.getCurrentMIDlet() instanceof GameMIDletGHWoR);
        assertNull("game loop stopped", GameController2.gameThread);
    }
}
