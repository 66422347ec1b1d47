import java.io.DataInputStream;
import java.io.IOException;

/**
 * One track of a FrameAnimation. A track is updated with the animation's position each pass and
 * drawn in track order. The static helpers find keys in a time table, blend between two keys and
 * resolve a key's coordinates against the canvas size.
 *
 * A coordinate type byte holds four 2-bit modes: bits 0-1 for x, 2-3 for y, 4-5 for the width
 * and 6-7 for the height. Positions: 0 = value, 1 = centred plus value, 2 = from the far edge,
 * 3 = per mille of the canvas. Sizes: 0 = value, 1 = canvas minus value, 2 = per mille of the
 * canvas, 3 = the given natural size plus value.
 */
abstract class AnimationTrack {
    /** Index of the last key at or before the time given to locate, or -1. */
    static int currentKey;
    /** The key after currentKey (the same key at the end of the table), or -1. */
    static int nextKey;

    FrameAnimation anm;
    /** Set by update; FrameAnimation clears it on every track before each pass. */
    boolean updated;

    /** Stores the owner. The base track reads no bytes from the stream. */
    AnimationTrack(FrameAnimation anm, DataInputStream in) {
        this.anm = anm;
    }

    /** Marks the track as updated in this pass. Subclasses call this first. */
    public void update(int time) {
        updated = true;
    }

    /** Draws the track. Tracks without visuals (delay, marker, loop) keep this default. */
    public void draw() {
        // Nothing to draw for a track that only carries timing or positions.
    }

    /** Sets currentKey and nextKey for the time, from a table of ascending key times. */
    static void locate(int time, int[] times) {
        int found = -1;
        for (int i = 0; i < times.length; i++) {
            if (times[i] > time) {
                break;
            }
            found = i;
        }
        currentKey = found;
        if (found == -1) {
            nextKey = -1;
        } else {
            nextKey = Math.min(found + 1, times.length - 1);
        }
    }

    /** Returns the blend from t0 to t1 at time t, from 0 to 1024, for FixedMath.lerp. */
    static int progress(int t, int t0, int t1) {
        if (t1 <= t0 || t <= t0) {
            return 0;
        }
        if (t >= t1) {
            return 1024;
        }
        return ((t - t0) << 10) / (t1 - t0);
    }

    static int resolveX(byte type, short value, int size) {
        return resolvePosition(type & 3, value, size, GameController2.canvasWidth);
    }

    static int resolveY(byte type, short value, int size) {
        return resolvePosition(type >> 2 & 3, value, size, GameController2.canvasHeight);
    }

    static int resolveWidth(byte type, short value, int size) {
        return resolveSize(type >> 4 & 3, value, size, GameController2.canvasWidth);
    }

    static int resolveHeight(byte type, short value, int size) {
        return resolveSize(type >> 6 & 3, value, size, GameController2.canvasHeight);
    }

    private static int resolvePosition(int mode, int value, int size, int canvas) {
        switch (mode) {
            case 1:
                return (canvas - size) / 2 + value;
            case 2:
                return canvas - size - value;
            case 3:
                return canvas * value / 1000;
            default:
                return value;
        }
    }

    private static int resolveSize(int mode, int value, int size, int canvas) {
        switch (mode) {
            case 1:
                return canvas - value;
            case 2:
                return canvas * value / 1000;
            case 3:
                return size + value;
            default:
                return value;
        }
    }

    /** Rethrows a stream error unchecked, so track constructors need no throws clause. */
    static RuntimeException unchecked(IOException e) {
        return AnimationTrack.<RuntimeException>sneaky(e);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
