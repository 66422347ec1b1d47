/*
 * Plays a song and then interrupts it twice, first through the MIDlet's pauseApp and then through
 * the canvas's hideNotify, checking each time that the game loop thread ends. The loop thread is
 * captured before each interruption because GameController2.gameThread is null once the loop
 * stops.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * When the emulator pauses the MIDlet (pauseApp, as on minimising its window) or hides
 * the canvas (hideNotify), the game loop and the song stop; resuming shows the pause menu (32).
 */
public class InterruptTest {
    /**
     * join waits at most 2 s, so a loop that keeps running fails the check instead of hanging the
     * test.
     */
    static boolean loopStopped(Thread loop) throws InterruptedException {
        loop.join(2000);
        return !loop.isAlive();
    }

    @Test
    public void pauseStopsLoopAndSongAndResumeShowsPauseMenu() throws Exception {
        JadSwitches.boot();
        GameHarness.choose("Play");
        assertTrue(GameHarness.waitState(49, 2000));
        GameHarness.press(GameHarness.SELECT);
        assertTrue(GameHarness.waitState(50, 10000));
        SongPlayer.openSong();
        assertTrue("playing", GameHarness.waitState(103, 8000));
        // The song may begin sounding after the state reaches 103, so it is polled for up to 3 s.
        long end = System.currentTimeMillis() + 3000;
        while (!SoundManager.isPlaying(LevelPlayer.soundHandle) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("song sounding", SoundManager.isPlaying(LevelPlayer.soundHandle));

        Thread loop = GameController2.gameThread;
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue("loading suspended too", Resources.suspended);
        assertTrue("loop stopped", loopStopped(loop));
        assertNull(GameController2.gameThread);
        assertFalse("song stopped", SoundManager.isPlaying(LevelPlayer.soundHandle));
        // The row read before and after a 400 ms wait must match while the loop is stopped.
        int row = SongPlayer.row();
        Thread.sleep(400);
        assertEquals("chart frozen", row, SongPlayer.row());
        assertEquals(103, GameStateMachine.state);

        MIDletBridge.getMIDletAccess().startApp();
        assertTrue("resumes into the pause menu", GameHarness.waitState(32, 3000));
        assertTrue(GameController2.gameThread.isAlive());

        // startApp started a fresh thread, so the reference is taken again.
        loop = GameController2.gameThread;
        GameController2.canvas.hideNotify();
        assertTrue(loopStopped(loop));
        GameController2.canvas.showNotify();
        assertFalse(Resources.suspended);
        GameHarness.choose("Restart Song");
        assertTrue("the game runs on after showNotify", GameHarness.waitState(100, 3000));
    }
}
