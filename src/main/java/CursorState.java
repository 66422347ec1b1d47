/**
 * Pairs a Sprite with cursor position, offset, speed and counter fields; setIndex picks the
 * sprite's sheet, clearBuffer empties it by zeroing its size, and pushValue appends one value.
 */
public final class CursorState {
    public Sprite data = new Sprite();
    int lastX;
    int lastY;
    int offsetX;
    int offsetY;
    int speed = 0;
    int counter = 0;
    boolean dirty;

    public CursorState() {
        lastX = 0;
        lastY = 0;
        dirty = true;
        offsetX = 0;
        offsetY = 0;
    }

    public final void setIndex(int index) {
        data.sheet = index;
    }

    public final void clearBuffer() {
        data.size = 0;
    }

    public final void pushValue(int value) {
        data.add(value, true, 0);
    }
}
