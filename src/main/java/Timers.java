/**
 * Three one-shot countdown timers (ids 0 to 2), in milliseconds, advanced by the state machine.
 */
public final class Timers {

    private static final int[] remaining = new int[3];

    private Timers() {
    }

    /** Starts (or restarts) timer id with ms milliseconds left. */
    public static void start(int id, int ms) {
        remaining[id] = ms;
    }

    /** True while timer id has time left. */
    public static boolean isRunning(int id) {
        return remaining[id] > 0;
    }

    /**
     * Advances timer id by dt. Returns false while time is left; when it runs out it stops and
     * true is returned. A timer that is not running also returns true.
     */
    public static boolean tick(int id, int dt) {
        if (remaining[id] <= 0) {
            remaining[id] = 0;
            return true;
        }
        remaining[id] -= dt;
        if (remaining[id] > 0) {
            return false;
        }
        remaining[id] = 0;
        return true;
    }

    /** Stops every timer. */
    public static void resetAll() {
        for (int i = 0; i < remaining.length; i++) {
            remaining[i] = 0;
        }
    }
}
