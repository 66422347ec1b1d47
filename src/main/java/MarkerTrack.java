import java.io.DataInputStream;
import java.io.IOException;

/**
 * A keyed rectangle (track type 6). Each key holds a time, a coordinate type byte, x, y, width,
 * height and a visible flag; the rectangle is resolved against the canvas and blended between the
 * current and the next key. Screens read it to place their text, lists and arrows.
 */
class MarkerTrack extends AnimationTrack {
    /** True when the owner is visible and the current key is a shown one. */
    public boolean visible;

    private int[] times;
    private byte[] types;
    private short[] xs;
    private short[] ys;
    private short[] widths;
    private short[] heights;
    private boolean[] shown;

    private int x;
    private int y;
    private int width;
    private int height;

    /** Reads a short key count, then 14 bytes per key: int, byte, four shorts, byte. */
    MarkerTrack(FrameAnimation anm, DataInputStream in) {
        super(anm, in);
        try {
            int count = Math.max(0, in.readShort());
            times = new int[count];
            types = new byte[count];
            xs = new short[count];
            ys = new short[count];
            widths = new short[count];
            heights = new short[count];
            shown = new boolean[count];
            for (int i = 0; i < count; i++) {
                times[i] = in.readInt();
                types[i] = in.readByte();
                xs[i] = in.readShort();
                ys[i] = in.readShort();
                widths[i] = in.readShort();
                heights[i] = in.readShort();
                shown[i] = in.readByte() != 0;
            }
        } catch (IOException e) {
            throw unchecked(e);
        }
    }

    /**
     * Resolves and blends the rectangle for the time. The rectangle is kept up to date even when
     * the key is hidden, because some screens read it without checking visible.
     */
    public void update(int time) {
        super.update(time);
        locate(time, times);
        if (currentKey == -1) {
            visible = false;
            return;
        }
        int from = currentKey;
        int to = nextKey;
        int fromWidth = resolveWidth(types[from], widths[from], 0);
        int fromHeight = resolveHeight(types[from], heights[from], 0);
        int fromX = resolveX(types[from], xs[from], fromWidth);
        int fromY = resolveY(types[from], ys[from], fromHeight);
        int toWidth = resolveWidth(types[to], widths[to], 0);
        int toHeight = resolveHeight(types[to], heights[to], 0);
        int toX = resolveX(types[to], xs[to], toWidth);
        int toY = resolveY(types[to], ys[to], toHeight);
        int blend = progress(time, times[from], times[to]);
        x = FixedMath.lerp(fromX, toX, blend);
        y = FixedMath.lerp(fromY, toY, blend);
        width = FixedMath.lerp(fromWidth, toWidth, blend);
        height = FixedMath.lerp(fromHeight, toHeight, blend);
        visible = anm.visible && shown[from];
    }

    public int getX() {
        return anm.originX + x;
    }

    public int getY() {
        return anm.originY + y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
