/*
 * A pair of integers.
 */
public final class IntPair {

    /**
     * First integer component of the pair
     */
    int first;

    /**
     * Second integer component of the pair
     */
    int second;
}
