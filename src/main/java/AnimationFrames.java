/*
 * Plays a keyframed sprite box for a parent animation. The constructor reads parallel per-keyframe
 * arrays from the stream, preloads each keyframe's images and measures the first keyframe's
 * sprite. update finds the current and next keyframe through AnimationTrack's shared static
 * currentKey and nextKey. It blends size, position and a fixed-point scroll value between them,
 * picks the sprite's own frame and sets ready. draw then tiles that sprite over the blended
 * rectangle under a clip, and paints only while ready is set.
 */
import java.io.DataInputStream;

final class AnimationFrames extends AnimationTrack {

    /**
     * Holds the blended output of update: offsetX and offsetY carry the position, and lastX and
     * lastY carry the blended scroll values that draw reads.
     */
    private CursorState state = new CursorState();

    private int viewWidth;
    private int viewHeight;
    /**
     * Set only when the parent is visible and the current keyframe's frameFlips flag is true; draw
     * paints nothing while it is false.
     */
    private boolean ready;

    /**
     * The arrays below are parallel and share one keyframe index; frameTimes holds each keyframe's
     * start time, which locate and progress compare against.
     */
    private int[] frameTimes;
    private short[] frameXs;
    private short[] frameYs;
    private byte[] frameTypes;
    private short[] frameWidths;
    private short[] frameHeights;
    private boolean[] frameFlips;
    private byte[] frameCodes;
    private byte[] frameGroups;
    private byte[] frameLayers;
    private boolean[] frameVisible;
    private int[] frameScaleX;
    private int[] frameScaleY;

    public AnimationFrames(FrameAnimation parent, DataInputStream palette) {
        super(parent, palette);

        try {
            // The count is a signed short, so one track holds at most 32767 keyframes.
            short frameCount = palette.readShort();

            this.frameTimes = new int[frameCount];
            this.frameXs = new short[frameCount];
            this.frameYs = new short[frameCount];
            this.frameTypes = new byte[frameCount];
            this.frameWidths = new short[frameCount];
            this.frameHeights = new short[frameCount];
            this.frameFlips = new boolean[frameCount];
            this.frameCodes = new byte[frameCount];
            this.frameGroups = new byte[frameCount];
            this.frameLayers = new byte[frameCount];
            this.frameVisible = new boolean[frameCount];
            this.frameScaleX = new int[frameCount];
            this.frameScaleY = new int[frameCount];

            for (int spriteIndex = 0; spriteIndex < frameCount; spriteIndex++) {
                // Each keyframe record is read field by field in exactly this order, so the stream
                // layout must match it byte for byte.
                this.frameTimes[spriteIndex] = palette.readInt();
                this.frameXs[spriteIndex] = palette.readShort();
                this.frameYs[spriteIndex] = palette.readShort();
                this.frameTypes[spriteIndex] = palette.readByte();
                this.frameWidths[spriteIndex] = palette.readShort();
                this.frameHeights[spriteIndex] = palette.readShort();
                this.frameFlips[spriteIndex] = (palette.readByte() != 0);
                this.frameCodes[spriteIndex] = palette.readByte();
                this.frameGroups[spriteIndex] = palette.readByte();
                this.frameLayers[spriteIndex] = palette.readByte();
                this.frameVisible[spriteIndex] = (palette.readByte() != 0);
                // One 32-bit field per record is read and discarded so that the next reads stay
                // aligned.
                palette.readInt();
                // The arithmetic shift by 6 divides by 64, rounding toward negative infinity; for
                // example, 65600 becomes 1025. draw later uses the low 10 bits of the blended
                // result.
                this.frameScaleX[spriteIndex] = (palette.readInt() >> 6);
                this.frameScaleY[spriteIndex] = (palette.readInt() >> 6);
            }

            // ready stays false until an update succeeds, so a draw before then paints nothing.
            this.ready = false;

            for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                // ImageCache.load is called once per keyframe, so a code used by several keyframes
                // is passed several times.
                ImageCache.load(this.frameCodes[frameIndex], 0);
            }

            // The first keyframe's sprite is measured to get the view size that resolveWidth and
            // resolveHeight scale against. Sprite.bounds is static and shared, so it is read
            // straight after computeBounds.
            this.state.setIndex(this.frameCodes[0]);
            this.state.clearBuffer();
            this.state.pushValue(this.frameLayers[0]);
            this.state.data.computeBounds();
            this.viewWidth = Sprite.bounds[4];
            this.viewHeight = Sprite.bounds[5];

        } catch (Throwable t) {
            // Checked exceptions from the stream, such as an early end of data, leave the
            // constructor unchecked through rethrowUnchecked.
            throw rethrowUnchecked(t);
        }
    }

    protected final int getX() {
        return this.state.offsetX;
    }

    protected final int getY() {
        return this.state.offsetY;
    }

    protected final int getWidth() {
        // update stores the blended width in the cursor's speed field, and getHeight reads the
        // blended height from counter.
        return this.state.speed;
    }

    protected final int getHeight() {
        return this.state.counter;
    }

    public final void update(int deltaTime) {
        super.update(deltaTime);
        // A hidden parent clears ready, so draw skips this track until a later visible update.
        if (!anm.visible) {
            this.ready = false;
            return;
        }
        // locate sets the shared static currentKey and nextKey used below; the check that follows
        // treats -1 as no keyframe.
        AnimationTrack.locate(deltaTime, this.frameTimes);
        if (AnimationTrack.currentKey != -1 && this.frameFlips[AnimationTrack.currentKey]) {
            // blend is the weight between the two keyframe times, and every FixedMath.lerp below
            // takes it.
            int blend = AnimationTrack.progress(deltaTime, this.frameTimes[AnimationTrack.currentKey], this.frameTimes[AnimationTrack.nextKey]);
            // Sizes are given 10 fractional bits before blending so lerp keeps sub-pixel steps,
            // then shifted back; for example, widths 100 and 200 at a halfway blend give 150.
            int fromWidth = resolveWidth(this.frameTypes[AnimationTrack.currentKey], this.frameWidths[AnimationTrack.currentKey], this.viewWidth) << 10;
            int fromHeight = resolveHeight(this.frameTypes[AnimationTrack.currentKey], this.frameHeights[AnimationTrack.currentKey], this.viewHeight) << 10;
            int toWidth = resolveWidth(this.frameTypes[AnimationTrack.nextKey], this.frameWidths[AnimationTrack.nextKey], this.viewWidth) << 10;
            int toHeight = resolveHeight(this.frameTypes[AnimationTrack.nextKey], this.frameHeights[AnimationTrack.nextKey], this.viewHeight) << 10;
            this.state.speed = FixedMath.lerp(fromWidth, toWidth, blend) >> 10;
            this.state.counter = FixedMath.lerp(fromHeight, toHeight, blend) >> 10;
            // Each keyframe's position is resolved against that keyframe's own integer size, not
            // the blended size, and only then are the positions blended.
            int fromX = resolveX(this.frameTypes[AnimationTrack.currentKey], this.frameXs[AnimationTrack.currentKey], fromWidth >> 10) << 10;
            int fromY = resolveY(this.frameTypes[AnimationTrack.currentKey], this.frameYs[AnimationTrack.currentKey], fromHeight >> 10) << 10;
            int toX = resolveX(this.frameTypes[AnimationTrack.nextKey], this.frameXs[AnimationTrack.nextKey], toWidth >> 10) << 10;
            int toY = resolveY(this.frameTypes[AnimationTrack.nextKey], this.frameYs[AnimationTrack.nextKey], toHeight >> 10) << 10;
            int x = FixedMath.lerp(fromX, toX, blend) >> 10;
            int y = FixedMath.lerp(fromY, toY, blend) >> 10;
            this.state.offsetX = x;
            this.state.offsetY = y;
            // The scroll values are blended without the 10-bit shift, because draw treats their
            // low 10 bits as the fraction.
            this.state.lastX = FixedMath.lerp(this.frameScaleX[AnimationTrack.currentKey], this.frameScaleX[AnimationTrack.nextKey], blend);
            this.state.lastY = FixedMath.lerp(this.frameScaleY[AnimationTrack.currentKey], this.frameScaleY[AnimationTrack.nextKey], blend);
            // The sprite is reset to the current keyframe's code and layer on every update, before
            // its frame is chosen.
            this.state.setIndex(this.frameCodes[AnimationTrack.currentKey]);
            this.state.clearBuffer();
            this.state.pushValue(this.frameLayers[AnimationTrack.currentKey]);
            int startKey = AnimationTrack.currentKey;
            int startTime = this.frameTimes[startKey];
            // Walk back to the first keyframe of the run that uses the same sprite setup
            for (int key = startKey; key != 0; key--) {
                int previous = key - 1;
                if (this.frameCodes[previous] != this.frameCodes[startKey]
                        || this.frameGroups[previous] != this.frameGroups[startKey]
                        || this.frameLayers[previous] != this.frameLayers[startKey]) {
                    break;
                }
                startTime = this.frameTimes[previous];
            }
            // deltaTime now counts from the start of the run, so the sprite animation keeps
            // playing across keyframes that share code, group and layer instead of restarting at
            // each one.
            deltaTime -= startTime;
            int totalDuration = 0;
            int frame = -1;
            // Finds the first sprite frame whose duration covers the remaining time. With
            // durations 100, 100, 100 and 250 elapsed, 50 remains at the third frame, so frame 2
            // is picked. A time equal to a duration stays on that frame.
            for (int frameIndex = 0; frameIndex < this.state.data.getFrameCount(); frameIndex++) {
                if (this.state.data.frameDurations[frameIndex] >= deltaTime) {
                    frame = frameIndex;
                    break;
                }
                totalDuration += this.state.data.frameDurations[frameIndex];
                deltaTime -= this.state.data.frameDurations[frameIndex];
            }
            if (frame == -1) {
                // Past one full pass: loop the sprite animation
                deltaTime %= totalDuration;
                frame = 0;
                for (int frameIndex = 0; frameIndex < this.state.data.getFrameCount(); frameIndex++) {
                    if (this.state.data.frameDurations[frameIndex] >= deltaTime) {
                        frame = frameIndex;
                        break;
                    }
                    deltaTime -= this.state.data.frameDurations[frameIndex];
                }
            }
            this.state.data.setFrame(frame);
            this.ready = true;
            return;
        }
        this.ready = false;
    }

    public final void draw() {
        if (this.ready) {
            CursorState cursor = this.state;
            int baseX = anm.originX;
            int baseY = anm.originY;
            // A blended width or height of zero leaves nothing to show.
            if (cursor.speed == 0 || cursor.counter == 0) {
                return;
            }
            // Three animations of sheet 3 are never drawn by this track.
            if (cursor.data.sheet == 3 && (cursor.data.animation == 24 || cursor.data.animation == 25 || cursor.data.animation == 26)) {
                return;
            }
            // computeBounds fills the shared static Sprite.bounds, and the values are copied out
            // at once, before the tile loop draws.
            cursor.data.computeBounds();
            int boundsX = Sprite.bounds[0];
            int boundsY = Sprite.bounds[1];
            int tileWidth = Sprite.bounds[4];
            int tileHeight = Sprite.bounds[5];
            // shiftX and shiftY convert from the sprite's anchor position to the corner of its
            // bounds, so tiles line up by their edges.
            int shiftX = boundsX - cursor.data.posX;
            int shiftY = boundsY - cursor.data.posY;
            // The low 10 bits of each blended scroll value move the pattern by that fraction of a
            // tile; for example, 512 with 32-pixel tiles shifts it 16 pixels.
            int fracX = cursor.lastX & 1023;
            int fracY = cursor.lastY & 1023;
            // The tiled range starts one tile before the rectangle and ends one tile past it, so
            // the shifted pattern covers both edges; the clip trims the excess.
            int startX = baseX + cursor.offsetX + (fracX * tileWidth >> 10) - shiftX - tileWidth;
            int endX = baseX + cursor.offsetX + cursor.speed + (fracX * tileWidth >> 10) - shiftX + tileWidth;
            int startY = baseY + cursor.offsetY + (fracY * tileHeight >> 10) - shiftY - tileHeight;
            int endY = baseY + cursor.offsetY + cursor.counter + (fracY * tileHeight >> 10) - shiftY + tileHeight;
            Painter.setClip(baseX + cursor.offsetX, baseY + cursor.offsetY, cursor.speed, cursor.counter);
            for (int tileY = startY; tileY < endY; tileY += tileHeight) {
                for (int tileX = startX; tileX < endX; tileX += tileWidth) {
                    // setPosition moves the one shared sprite for each tile, so after the loop it
                    // sits at the last tile.
                    cursor.data.setPosition(tileX, tileY);
                    cursor.data.draw();
                }
            }
            // The full-canvas clip is restored only when the cursor is marked dirty; otherwise
            // this method leaves the tile clip in place.
            if (cursor.dirty) {
                Painter.setClip(0, 0, GameController2.canvasWidth, GameController2.canvasHeight);
            }
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is erased, so the cast checks nothing and the original throwable is thrown unchanged.
        // The RuntimeException return type only lets callers write throw, and nothing is ever
        // returned.
        throw (T) thrown;
    }

}
