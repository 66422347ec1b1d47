/**
 * Data record holding a tile id, a count and a solid flag.
 */
public final class TileInfo {
    int tileId;
    int count;
    boolean solid;
}
