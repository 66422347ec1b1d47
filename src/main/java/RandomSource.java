import java.util.Random;

/**
 * The game's one shared random number generator.
 */
public final class RandomSource {

    private static final Random random = new Random();

    private RandomSource() {
    }

    /** Returns a value in [0, n); n must be positive. */
    public static int nextInt(int n) {
        return random.nextInt(n);
    }
}
