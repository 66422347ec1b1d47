/**
 * Holds tile coordinates, a kind, a name, option strings and integer values.
 */
public final class SpriteInfo {
    int tileX;
    int tileY;
    int kind;
    String name;
    String[] options;
    int[] values;
}
