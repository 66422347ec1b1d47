/**
 * Fixed-point int arithmetic: fixedMul and fixedDiv work with 16 fractional bits through a long
 * intermediate, so 0x18000 times 0x20000 gives 0x30000 (1.5 × 2 = 3); milliToFixed and lerp use 10
 * fractional bits.
 */
public final class FixedMath {
    public static int fixedMul(int first, int second) {
        long product = (long) first * second;
        return (int) (product >> 16);
    }

    public static final int fixedDiv(int numerator, int denominator) {
        long shifted = ((long) numerator) << 16;
        return (int) (shifted / denominator);
    }

    public static final int milliToFixed(int value) {
        long scaled = ((long) value) << 10;
        return (int) (scaled / 1000);
    }

    public static final int lerp(int start, int end, int ratio) {
        long delta = end - start;
        return start + (int) (delta * ratio >> 10);
    }
}
