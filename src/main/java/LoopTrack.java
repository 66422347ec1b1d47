import java.io.DataInputStream;
import java.io.IOException;

/**
 * A loop point (track type 8): once the position reaches loopEnd it is moved back into
 * [loopStart, loopEnd), so the part before loopStart plays once and the rest repeats. Meant for
 * animations played as a whole run, not for segmented layouts.
 */
final class LoopTrack extends AnimationTrack {
    private int loopStart;
    private int loopEnd;

    /** Reads the int loop start and the int loop end. */
    LoopTrack(FrameAnimation anm, DataInputStream in) {
        super(anm, in);
        try {
            loopStart = in.readInt();
            loopEnd = in.readInt();
        } catch (IOException e) {
            throw unchecked(e);
        }
    }

    /**
     * Wraps the owner's position. When tracks before this one were already updated at the old
     * position, it throws so that FrameAnimation restarts the pass at the new one.
     */
    public void update(int time) {
        super.update(time);
        if (loopEnd > loopStart && time >= loopEnd) {
            anm.position = loopStart + (time - loopEnd) % (loopEnd - loopStart);
            AnimationTrack[] tracks = anm.tracks;
            for (int i = 0; i < tracks.length; i++) {
                if (tracks[i] != this && tracks[i] != null && tracks[i].updated) {
                    throw new RuntimeException("loop");
                }
            }
        }
    }
}
