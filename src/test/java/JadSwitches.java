import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Steps shared by the tests of the jobs a JAD line switches on (DemoTest ... OrientationTest). */
final class JadSwitches {
    /** The emulator's messages; platformRequest reports the requested URL as one. */
    static final List<String> messages = new ArrayList<String>();

    private JadSwitches() {
    }

    /** Starts the offline game in English with these further JAD lines. */
    static void start(String... extra) throws Exception {
        List<String> lines = new ArrayList<String>(Arrays.asList("Glu-Locale: en", "Glu-No-Network: true"));
        lines.addAll(Arrays.asList(extra));
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable error) {
                synchronized (messages) {
                    messages.add(text);
                }
            }
        });
        GameHarness.start(lines.toArray(new String[0]));
    }

    /** start, then "Yes" to the sound prompt and on through the intro to the main menu. */
    static void boot(String... extra) throws Exception {
        start(extra);
        assertTrue("sound prompt", GameHarness.waitState(33, 20000));
        GameHarness.toMainMenu();
    }

    /** True once the MIDlet has ended (the emulator is back at its launcher). */
    static boolean ended(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (MIDletBridge.getCurrentMIDlet() instanceof GameMIDletGHWoR && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDletGHWoR);
    }

    static boolean requested(String url) {
        synchronized (messages) {
            for (String m : messages) {
                if (m != null && m.endsWith(url)) {
                    return true;
                }
            }
        }
        return false;
    }
}
