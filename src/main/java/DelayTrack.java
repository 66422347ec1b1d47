import java.io.DataInputStream;
import java.io.IOException;

/**
 * The segment table of an animation (track type 5): ascending segment end times. Segment k runs
 * from the end of segment k-1 (0 for the first) to segmentEnd(k); the last segment ends at the
 * animation's duration. It draws nothing.
 */
final class DelayTrack extends AnimationTrack {
    int[] segmentEnds;

    /** Reads a short count, then that many int end times. */
    DelayTrack(FrameAnimation anm, DataInputStream in) {
        super(anm, in);
        try {
            int count = Math.max(0, in.readShort());
            segmentEnds = new int[count];
            for (int i = 0; i < count; i++) {
                segmentEnds[i] = in.readInt();
            }
        } catch (IOException e) {
            throw unchecked(e);
        }
    }

    /** Returns where segment i ends; past the table, the animation's duration. */
    int segmentEnd(int i) {
        if (i < segmentEnds.length) {
            return segmentEnds[i];
        }
        return anm.duration;
    }
}
