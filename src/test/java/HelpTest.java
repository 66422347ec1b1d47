import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Help & Info (61): the help list (25) opens pages (26), the game guide (29) its pages
 * (30), credits (28) and about (27) with the JAD's version; a long page scrolls with UP/DOWN.
 */
public class HelpTest {
    @Test
    public void helpGuideCreditsAboutAndScrolling() throws Exception {
        MenuNav.bootToMainMenu("MIDlet-Version: 2.5.1");
        GameHarness.choose("Help & Info");
        assertTrue(GameHarness.waitState(61, 2000));
        assertArrayEquals(new String[] {"Help", "Credits", "About"}, MenuList.items);

        GameHarness.choose("Help");
        assertTrue(GameHarness.waitState(25, 2000));
        GameHarness.choose("How to Play");
        assertPage(26, "How to Play", Resources.getString(0x21FF0122));
        scrollsOnASmallScreen();
        back(25);
        // The limited version's text: the licence check stays in force.
        GameHarness.choose("Unlocking Songs");
        assertPage(26, "Unlocking Songs", Resources.getString(0x21FF0148));
        back(25);

        GameHarness.choose("Game Guide");
        assertTrue(GameHarness.waitState(29, 2000));
        GameHarness.choose("Boost");
        assertPage(30, "Boost", Resources.getString(0x21FF020E) + "\n\n" + Resources.getString(0x21FF01E2));
        back(29);
        back(25);
        back(61);

        GameHarness.choose("Credits");
        assertPage(28, "Credits", Resources.getString(0x21FF0173));
        back(61);
        GameHarness.choose("About");
        assertTrue(GameHarness.waitState(27, 2000));
        assertTrue(MapView.mapKey, MapView.mapKey.contains("\nv2.5.1\n"));
        back(61);
        back(18);
    }

    /** The page is re-wrapped for a 176x208 screen, where it is longer than the view. */
    private static void scrollsOnASmallScreen() throws Exception {
        resize(176, 208);
        for (int i = 0; i < 12; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        // Painted: the "more above" marker shows, the "more below" one is gone at the end.
        assertTrue("scrolled down", waitPanels(true, false));
        for (int i = 0; i < 12; i++) {
            GameHarness.press(GameHarness.UP);
        }
        assertTrue("back at the top", waitPanels(false, true));
        resize(240, 320);
    }

    private static void resize(int width, int height) {
        synchronized (GameController2.midlet) {
            GameController2.canvas.sizeChanged(width, height);
        }
    }

    private static boolean waitPanels(boolean above, boolean below) throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        while (GameRenderer.leftPanelVisible != above || GameRenderer.rightPanelVisible != below) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    private static void assertPage(int state, String title, String text) throws Exception {
        assertTrue("state " + state, GameHarness.waitState(state, 2000));
        assertEquals(title, MapView.label);
        assertEquals(text, MapView.mapKey);
    }

    private static void back(int state) throws Exception {
        GameHarness.press(GameHarness.BACK);
        assertTrue("back to " + state, GameHarness.waitState(state, 2000));
    }
}
