/**
 * Small integer maths helpers.
 */
public final class MathUtil {

    private MathUtil() {
    }

    /** Returns 10 to the power n as an int, for n >= 0 (e.g. pow10(3) = 1000). */
    public static int pow10(int n) {
        int value = 1;
        for (int i = 0; i < n; i++) {
            value *= 10;
        }
        return value;
    }

    /**
     * Clamps v to [lo, hi] and returns where it sits in that range as a ratio in 1/1024:
     * lo gives 0, hi gives 1024. The result is meant as FixedMath.lerp's ratio.
     */
    public static int rangeRatio(int v, int lo, int hi) {
        if (hi <= lo) {
            return v < lo ? 0 : 1024;
        }
        if (v < lo) {
            v = lo;
        } else if (v > hi) {
            v = hi;
        }
        return ((v - lo) << 10) / (hi - lo);
    }
}
