/**
 * A phrase section: start tick, length in ticks and an in-use flag.
 */
public final class TileInfo {
    int start;
    int length;
    boolean active;
}
