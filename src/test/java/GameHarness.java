import java.io.File;
import java.io.FileWriter;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, in this JVM, and drives it with key
 * presses through GameController2.canvas. Each test class runs in its own JVM (see pom.xml).
 */
public final class GameHarness {
    static final int SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, BACK = -8;

    /** Starts the game with a JAD holding the usual key codes plus the given "Name: value" lines. */
    static void start(String... properties) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: RhythmGame\nMIDlet-Vendor: Game Developers\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-1: RhythmGame,,GameMIDletGHWoR\nMicroEdition-Profile: MIDP-2.0\n"
                + "MicroEdition-Configuration: CLDC-1.1\nGlu-Left-Key-Code: -6\n"
                + "Glu-Right-Key-Code: -7\nGlu-Back-Key-Code: -8\n");
        for (String p : properties) {
            out.write(p + "\n");
        }
        out.close();
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {
                "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDletGHWoR", "--propertiesjad", jad.getPath()});
        long end = System.currentTimeMillis() + 20000;
        while (GameController2.canvas == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Waits until the state machine is in the given state; false on time-out. */
    static boolean waitState(int state, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (GameStateMachine.state != state) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /** Presses and releases a key, leaving the game loop frames to see each. */
    static void press(int keyCode) throws InterruptedException {
        GameController2.canvas.keyPressed(keyCode);
        Thread.sleep(150);
        GameController2.canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Presses select (through the intro) until the main menu shows. */
    static void toMainMenu() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (GameStateMachine.state != 18 && System.currentTimeMillis() < end) {
            press(SELECT);
        }
        if (!waitState(18, 1000)) {
            throw new AssertionError("no main menu, state " + GameStateMachine.state);
        }
    }

    /** Moves the cursor of the open list to the item with this label and selects it. */
    static void choose(String label) throws Exception {
        int target = java.util.Arrays.asList(MenuList.items).indexOf(label);
        if (target < 0) {
            throw new AssertionError(label + " not in " + java.util.Arrays.toString(MenuList.items));
        }
        for (int i = 0; i < MenuList.items.length && MenuList.getSelectedIndex() != target; i++) {
            press(DOWN);
        }
        press(SELECT);
    }
}
