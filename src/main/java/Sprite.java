/**
 * An animated sprite that plays the animations of one sprite sheet in one palette. The sprite
 * holds no image or table itself: every use looks up the current sheet and palette in ImageCache,
 * so writing sheet switches the art and a cleared cache is reloaded on demand.
 */
public final class Sprite {

    /**
     * Filled by computeBounds and shared by all sprites: left, top, right, bottom, width, height
     * of the measured frame. Read it right after the call.
     */
    public static final int[] bounds = new int[6];

    private static final int[] NO_FRAMES = new int[0];

    public int sheet;
    public int palette;

    /** The selected animation of the sheet, or -1 for none. */
    public int animation = -1;

    /** The position that setPosition stores and draw() and computeBounds use. */
    public int posX;
    public int posY;

    /** Frame durations in ms of the selected animation; empty when there is none. */
    public int[] frameDurations = NO_FRAMES;

    /** Number of entries in the play queue; writing 0 empties it. */
    public int size;

    private int[] queueAnimation = new int[4];
    private boolean[] queueLoop = new boolean[4];
    private int[] queueStart = new int[4];
    /** The queue entry that is playing. */
    private int queuePos;

    private int frame;
    /** Time in ms spent in the current frame. */
    private int time;
    private boolean looping;
    private boolean playing = true;
    private boolean active = true;
    private boolean finished;

    /** A sprite of sheet 0, palette 0 with no animation; it draws nothing until one is chosen. */
    public Sprite() {
    }

    public Sprite(int sheet, int palette) {
        this.sheet = sheet;
        this.palette = palette;
    }

    /** Selects an animation with the loop flag the sheet gives it, from its first frame. */
    public void setAnimation(int a) {
        size = 0;
        select(a);
    }

    /** Selects an animation from its first frame, looping or not as asked. */
    public void setAnimation(int a, boolean loop) {
        size = 0;
        select(a);
        looping = loop;
    }

    /** Selects animation a without touching the play queue, playing or active. */
    private void select(int a) {
        animation = a;
        frame = 0;
        time = 0;
        finished = false;
        int[][][] table = ImageCache.table(sheet);
        if (a >= 0 && a < table.length) {
            frameDurations = table[a][0];
            looping = table[a][2][0] != 0;
        } else {
            frameDurations = NO_FRAMES;
            looping = false;
        }
    }

    public void setLooping() {
        looping = true;
    }

    /** Jumps to frame f, clamped to the frames of the animation. */
    public void setFrame(int f) {
        int count = frameDurations.length;
        if (f >= count) {
            f = count - 1;
        }
        if (f < 0) {
            f = 0;
        }
        frame = f;
        time = 0;
        finished = false;
    }

    public int getFrame() {
        return frame;
    }

    public int getFrameCount() {
        return frameDurations.length;
    }

    /** Back to the first frame; whether the sprite plays is unchanged. */
    public void rewind() {
        frame = 0;
        time = 0;
        finished = false;
    }

    public void start() {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    /** Shows or hides the sprite. A hidden sprite is neither drawn nor advanced. */
    public void toggle() {
        active = !active;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Advances the animation by dt ms. Returns true when the end of the animation was reached in
     * this call (a loop wrapped, or the next queued animation started), and on every call while a
     * non-looping animation is held on its last frame. Returns false while hidden, stopped or
     * without frames.
     */
    public boolean update(int dt) {
        if (!active || !playing || frameDurations.length == 0) {
            return false;
        }
        if (finished) {
            // An entry queued after the end was reached starts now.
            if (queuePos + 1 < size) {
                queuePos++;
                startQueued(queuePos);
            }
            return true;
        }
        boolean ended = false;
        time += dt;
        while (time >= frameDurations[frame]) {
            time -= frameDurations[frame];
            if (frame + 1 < frameDurations.length) {
                frame++;
                continue;
            }
            ended = true;
            if (looping) {
                frame = 0;
            } else if (queuePos + 1 < size) {
                queuePos++;
                startQueued(queuePos);
                if (frameDurations.length == 0) {
                    break;
                }
            } else {
                finished = true;
                time = 0;
                break;
            }
        }
        return ended;
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /** Draws the current frame at the stored position. */
    public void draw() {
        drawAt(posX, posY);
    }

    /** Draws the current frame at (x, y); the stored position does not change. */
    public void drawAt(int x, int y) {
        if (!active) {
            return;
        }
        int[] rects = currentRects();
        if (rects == null) {
            return;
        }
        int r = frame * 5;
        if (rects[r + 1] <= 0 || rects[r + 2] <= 0) {
            return;
        }
        Sprite2 image = ImageCache.image(sheet, palette);
        if (image == null || image.image == null) {
            return;
        }
        image.drawRegion(rects[r], rects[r + 1], rects[r + 2], x + rects[r + 3], y + rects[r + 4]);
    }

    /** Fills bounds with the current frame placed at (posX, posY), or zeros without a frame. */
    public void computeBounds() {
        int[] rects = currentRects();
        if (rects == null) {
            for (int i = 0; i < 6; i++) {
                bounds[i] = 0;
            }
            return;
        }
        int r = frame * 5;
        bounds[0] = posX + rects[r + 3];
        bounds[1] = posY + rects[r + 4];
        bounds[4] = rects[r + 1];
        bounds[5] = rects[r + 2];
        bounds[2] = bounds[0] + bounds[4];
        bounds[3] = bounds[1] + bounds[5];
    }

    /**
     * Queues animation a. The first entry after the queue was emptied starts at once, on
     * startFrame; a later one starts when the non-looping entry before it ends.
     */
    public void add(int a, boolean loop, int startFrame) {
        if (size == 0) {
            queuePos = 0;
        }
        if (size == queueAnimation.length) {
            int[] animations = new int[size * 2];
            boolean[] loops = new boolean[size * 2];
            int[] starts = new int[size * 2];
            System.arraycopy(queueAnimation, 0, animations, 0, size);
            System.arraycopy(queueLoop, 0, loops, 0, size);
            System.arraycopy(queueStart, 0, starts, 0, size);
            queueAnimation = animations;
            queueLoop = loops;
            queueStart = starts;
        }
        queueAnimation[size] = a;
        queueLoop[size] = loop;
        queueStart[size] = startFrame;
        size++;
        if (size == 1) {
            startQueued(0);
        }
    }

    private void startQueued(int i) {
        select(queueAnimation[i]);
        looping = queueLoop[i];
        setFrame(queueStart[i]);
    }

    /** The frame rects of the selected animation when the current frame exists in them. */
    private int[] currentRects() {
        int[][][] table = ImageCache.table(sheet);
        if (animation < 0 || animation >= table.length) {
            return null;
        }
        int[] rects = table[animation][1];
        if (frame * 5 + 4 >= rects.length) {
            return null;
        }
        return rects;
    }
}
