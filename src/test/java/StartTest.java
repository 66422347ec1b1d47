/*
 * Checks that the offline game boots to a main menu with these six items in this order. Also
 * checks that FrameAnimation.setCurrent still returns when the first track of a layout is null.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game boots in its host, through the sound prompt and the intro, to the main menu. */
public class StartTest {
    @Test
    public void bootsThroughSoundPromptAndIntroToMainMenu() throws Exception {
        GameHarness.start("Glu-Locale: en", "Glu-No-Network: true");
        assertTrue("sound prompt", GameHarness.waitState(33, 20000));
        GameHarness.press(GameHarness.SELECT);
        GameHarness.toMainMenu();
        assertArrayEquals(new String[] {"Play", "Practice", "Achievements", "Settings", "Help & Info",
                "Exit"}, GameStateMachine.mainMenuItems);
    }

    @Test
    public void aTrackThatAlwaysFailsEndsTheLayoutPassInsteadOfHanging() throws Exception {
        FrameAnimation layout = new FrameAnimation(50331910);
        layout.tracks[0] = null;
        // setCurrent runs on a daemon thread, so a hang makes join give up after 3 s and fail the
        // assertion without keeping the JVM alive.
        Thread pass = new Thread(() -> layout.setCurrent(0));
        pass.setDaemon(true);
        pass.start();
        pass.join(3000);
        assertFalse("setCurrent returned", pass.isAlive());
    }
}
