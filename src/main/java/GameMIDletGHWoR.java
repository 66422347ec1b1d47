import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet, named in the JAD. It hands the game to GameController2: the first startApp
 * registers this instance, reads the start-up configuration, shows the canvas, and every
 * startApp (re)starts the game loop. It is also the Runnable of every task thread.
 */
public class GameMIDletGHWoR extends MIDlet implements Runnable {

    /**
     * Launch-behaviour code read by SoundManager.launchUrl. "" takes the generic MIDP branch:
     * platformRequest, then notifyDestroyed.
     */
    public static String platform = "";

    /**
     * Build constants read by SoundManager and GameController2: one player at a time, cached
     * players are reused, and MIDI players are deallocated and kept (cpetMidi).
     */
    public static boolean stopAllOnPlay = true;
    public static boolean alwaysReloadSounds = false;
    public static boolean demoBuild = false;

    public GameMIDletGHWoR() {
    }

    /**
     * Starts a task thread with arguments. startTask cannot be used, because it clears
     * taskArgs. Task 2 = platformRequest(args[0]) and exit, task 3 = exit.
     */
    public static void platformAction(int task, Object[] args) {
        GameController2.currentTask = task;
        GameController2.taskArgs = args;
        GameController2.threads[task] = new Thread(GameController2.midlet);
        GameController2.threads[task].start();
    }

    /**
     * First call: registers the MIDlet (readProperty, the locks and the task threads need it),
     * reads the start-up flags and shows the canvas. Every call, including a resume after
     * pauseApp, starts the game loop; startGame does nothing while the loop already runs.
     * The boot itself (states 2, 3, 4, 5) runs inside the loop.
     */
    protected void startApp() {
        if (GameController2.midlet == null) {
            GameController2.midlet = this;
            GameController2.loadConfig(true);
            Display.getDisplay(this).setCurrent(GameController2.createCanvas());
        }
        GameController2.startGame();
    }

    /** Stops the loop and all sounds (hideNotify is ignored until the config is read). */
    protected void pauseApp() {
        GameController2.requestPause(true);
    }

    /** Stops the loop and all sounds; exits made by the game go through notifyDestroyed. */
    protected void destroyApp(boolean unconditional) {
        GameController2.requestPause(true);
    }

    /** Entry point of every task thread; runs the task named by GameController2.currentTask. */
    public void run() {
        GameController2.runCurrentTask();
    }
}
