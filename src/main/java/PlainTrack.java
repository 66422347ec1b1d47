import java.io.DataInputStream;
import java.io.IOException;

/**
 * A solid panel (track type 0): a marker rectangle filled with one colour while it is visible.
 */
final class PlainTrack extends MarkerTrack {
    private int rgb;

    /** Reads the marker keys, then an int colour. */
    PlainTrack(FrameAnimation anm, DataInputStream in) {
        super(anm, in);
        try {
            rgb = in.readInt();
        } catch (IOException e) {
            throw unchecked(e);
        }
    }

    public void draw() {
        if (visible) {
            Painter.setColor(rgb);
            Painter.fillRect(getX(), getY(), getWidth(), getHeight());
        }
    }
}
