import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Main menu achievements (53 → 52): a carousel of the 16 achievements where the earned ones
 * are drawn marked (not grey), LEFT/RIGHT slide through them; checked on the painted frame.
 */
public class AchievementsTest {
    private static final int NOT_EARNED = 0x5a5a5a;

    @Test
    public void carouselOfSixteenMarksEarnedOnesAndSlides() throws Exception {
        MenuNav.bootToMainMenu();
        UiState.achievements = 1 | 4; // the profile holds achievements 1 and 3
        GameHarness.choose("Achievements");
        assertTrue("carousel", GameHarness.waitState(52, 5000));
        assertEquals(16, OptionMenu.optionCount);
        assertEquals(0, OptionMenu.selectedIndex);

        int[] title = new int[Layout.rectSize];
        assertTrue(Layout.getRect(Layout.TITLE_ID, title));
        int band = MenuNav.pixel(GameController2.halfWidth - 56, title[Layout.yIndex]);
        assertTrue("white title readable on its band", MenuNav.contrastWithWhite(band) >= 4.5);

        // Centre 1, then 2 and 3 to the right, 16 and 15 to the left.
        assertMarks(true, false, true, false, false);
        slide(GameHarness.RIGHT, 1);
        assertMarks(false, true, false, true, false);
        slide(GameHarness.LEFT, 0);
        slide(GameHarness.LEFT, 15);
        assertMarks(false, true, false, false, false);

        GameHarness.press(GameHarness.BACK);
        assertTrue("main menu", GameHarness.waitState(18, 2000));
    }

    private static void slide(int key, int expected) throws Exception {
        GameHarness.press(key);
        long end = System.currentTimeMillis() + 3000;
        while ((OptionMenu.mode != 0 || OptionMenu.selectedIndex != expected) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(expected, OptionMenu.selectedIndex);
        Thread.sleep(200); // a frame or two painted since
    }

    /** Centre, next, next but one, previous, previous but one: earned or not, as painted. */
    private static void assertMarks(boolean... earned) throws Exception {
        int[] markers = {2, 5, 7, 4, 6};
        for (int i = 0; i < markers.length; i++) {
            MarkerTrack marker = Layout.getMarker(markers[i]);
            int y = marker.getY() + marker.getHeight() / 2 + (i == 0 ? 10 : 0);
            int x = marker.getX() + marker.getWidth() / 2;
            // Polled, because the display is painted apart from the game loop and may lag or be
            // half drawn.
            long end = System.currentTimeMillis() + 1500;
            int rgb;
            do {
                Thread.sleep(20);
                rgb = MenuNav.pixel(x, y);
            } while ((rgb == 0 || rgb != NOT_EARNED != earned[i]) && System.currentTimeMillis() < end);
            assertTrue("icon drawn at marker " + markers[i], rgb != 0);
            assertEquals("icon at marker " + markers[i] + " earned, #" + Integer.toHexString(rgb), earned[i],
                    rgb != NOT_EARNED);
        }
    }
}
