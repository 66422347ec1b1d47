/*
 * Loads a multi-track animation from a resource stream and plays it against one shared position.
 * advance moves the position and wraps or clamps it at the end of the whole animation or, after
 * setCurrent picks a segment, at that segment's end from the first DelayTrack. Every change of
 * position or visibility ends in updateTracks, which pushes the position to all tracks before draw
 * renders them.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class FrameAnimation {
    public int originX;
    public int originY;
    private boolean looping;
    public int width;
    public int height;
    AnimationTrack[] tracks;
    int duration;
    int position;
    private int current;
    boolean visible;
    private boolean finished;

    public FrameAnimation() {}

    /**
     * Tests a bit of a field starting at byte 4, lowest bit first in each byte; bit 10 checks
     * data[5] & 4.
     */
    public static boolean hasBit(byte[] data, int bit) {
        if ((data[4 + bit / 8] & 1 << bit % 8) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Big-endian 16-bit value from bytes 2 and 3, in 0 to 65535; bytes 0x01 and 0x02 give 258.
     */
    public static int readUnsignedShort(byte[] data) {
        return 0xffff & (short) (data[2] << 8 & 0xff00 | data[3] & 0xff);
    }

    public FrameAnimation(int resourceId) {
        originX = 0;
        originY = 0;
        looping = true;
        position = 0;
        current = -1;
        visible = true;
        finished = false;
        DataInputStream stream = null;
        try {
            try {
                stream = Resources.openStream(resourceId);
                width = stream.readShort();
                height = stream.readShort();
                duration = stream.readInt();
                tracks = new AnimationTrack[stream.readShort()];
                for (int i = 0; i < tracks.length; i++) {
                    // A type byte selects the track class, whose constructor consumes the rest of
                    // its record from the same stream, so records must be read in order.
                    switch (stream.readByte()) {
                        case 0:
                            tracks[i] = new PlainTrack(this, stream);
                            break;
                        case 1:
                            tracks[i] = new AnimationFrames(this, stream);
                            break;
                        case 2:
                            tracks[i] = new SpriteAnimation(this, stream);
                            break;
                        case 5:
                            tracks[i] = new DelayTrack(this, stream);
                            break;
                        case 6:
                            tracks[i] = new MarkerTrack(this, stream);
                            break;
                        case 8:
                            tracks[i] = new LoopTrack(this, stream);
                            break;
                        default:
                            break;
                    }
                }
                updateTracks();
            } catch (IOException e) {
                // Rethrown unchecked; the finally block still closes the stream and ignores a
                // failed close.
                throw sneakyThrow(e);
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Uses the first DelayTrack only: segment 0 starts at 0 and segment n where segment n-1 ends,
     * so segmentEnd(0) = 30 starts segment 1 at 30.
     */
    private int computeStart(int frame) {
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i] instanceof DelayTrack) {
                DelayTrack delay = (DelayTrack) tracks[i];
                int segment = frame;
                DelayTrack delayTrack = delay;
                if (segment > 0) {
                    return delayTrack.segmentEnd(segment - 1);
                }
                return 0;
            }
        }
        return 0;
    }

    public final MarkerTrack getMarkerTrack(int index) {
        if (tracks[index] instanceof MarkerTrack) {
            return (MarkerTrack) tracks[index];
        }
        return null;
    }

    /**
     * All flags are cleared before any track updates. An exception that moved the position (a
     * LoopTrack wrapping it) restarts the whole pass from the reset; any other ends the pass.
     */
    public final void updateTracks() {
        while (true) {
            int start = position;
            try {
                for (int i = 0; i < tracks.length; i++) {
                    tracks[i].updated = false;
                }
                for (int i = 0; i < tracks.length; i++) {
                    tracks[i].update(position);
                }
                return;
            } catch (Exception e) {
                // An unchanged position would fail the same way again, so the pass ends instead of
                // looping forever.
                if (position == start) {
                    return;
                }
            }
        }
    }

    /**
     * A negative index clears the segment so advance uses the whole duration. Valid indices run
     * below the first DelayTrack's segmentEnds length plus one, or below 1 without a DelayTrack;
     * others are ignored.
     */
    public final void setCurrent(int index) {
        if (index < 0) {
            current = -1;
            return;
        }
        FrameAnimation anim = this;
        int i = 0;
        int count;
        while (true) {
            if (i >= anim.tracks.length) {
                count = 1;
                break;
            }
            if (anim.tracks[i] instanceof DelayTrack) {
                count = ((DelayTrack) anim.tracks[i]).segmentEnds.length + 1;
                break;
            }
            i++;
        }
        if (index < count) {
            current = index;
            position = computeStart(index);
            updateTracks();
        }
    }

    public final void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            updateTracks();
        }
    }

    /**
     * Returns whether this step hit the end.
     */
    public final boolean advance(int delta) {
        finished = false;
        position += delta;
        if (current >= 0) {
            int cur = current;
            FrameAnimation anim = this;
            int i = 0;
            int end;
            while (true) {
                if (i >= anim.tracks.length) {
                    end = anim.duration;
                    break;
                }
                if (anim.tracks[i] instanceof DelayTrack) {
                    end = ((DelayTrack) anim.tracks[i]).segmentEnd(cur);
                    break;
                }
                i++;
            }
            int limit = end;
            if (position >= limit) {
                if (looping) {
                    int start = computeStart(current);
                    int span;
                    // Start 30, limit 50 and position 57 give 30 + 27 % 20 = 37; a zero-length
                    // segment sets the position to its start rather than dividing by zero.
                    position = start + ((span = limit - start) == 0 ? 0 : (position - start) % span);
                } else {
                    position = limit - 1;
                }
                finished = true;
            }
        } else if (position >= duration) {
            if (looping) {
                // Duration 100 and position 130 give 30.
                position %= duration;
            } else {
                position = duration - 1;
            }
            finished = true;
        }
        updateTracks();
        return finished;
    }

    public final void draw() {
        for (int i = 0; i < tracks.length; i++) {
            tracks[i].draw();
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast throws the original exception unchanged; the return type only lets
        // callers write throw sneakyThrow(e) so the compiler sees the path end.
        throw (T) thrown;
    }
}
