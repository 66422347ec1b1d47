/**
 * Thread helpers.
 */
public final class ThreadUtil {

    private ThreadUtil() {
    }

    /** Sleeps for ms milliseconds; an interruption just ends the sleep early. */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
