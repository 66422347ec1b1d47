/**
 * The current screen layout: a static front end over one FrameAnimation read from a layout
 * resource. Its marker tracks give the rectangles that screens draw into, and the segments of its
 * delay track are the phases of the screen: 0 opening, 1 rest, 2 slide to the previous item,
 * 3 closing, 4 slide to the next item.
 */
public final class Layout {
    /** Length of a rectangle array; index 0 is x. */
    public static final int rectSize = 4;
    public static final int yIndex = 1;
    public static final int widthIndex = 2;
    public static final int heightIndex = 3;

    /** The rest segment, where a screen stays once it has opened. */
    public static final int ROOT = 1;

    /** Marker ids shared by the layouts. */
    public static final int TITLE_ID = 0;
    public static final int scrollbarArea = 1;
    public static final int contentId = 3;
    public static final int statsArea = 6;

    /** The current layout animation, null until the first load. */
    public static FrameAnimation transition;

    /** 0 opening, 1 idle, 3 closing, 5 sliding. */
    public static int state = 1;

    /** -1 none or consumed, 0 opening, 1 open, 3 closing, 4 closed with keys to replay. */
    public static int overlayState = -1;

    /** Select and back presses held while the layout closes. */
    public static boolean savedSelect;
    public static boolean savedBack;

    /** The segment a slide plays: 2 for the previous item, 4 for the next. */
    public static int direction;

    private Layout() {}

    /** Makes a layout resource current and starts its opening segment. */
    public static void load(int id) {
        transition = new FrameAnimation(id);
        setState(0);
        overlayState = 0;
    }

    /** Jumps to a segment without changing the state. Does nothing without a layout. */
    public static void select(int segment) {
        if (transition != null) {
            transition.setCurrent(segment);
        }
    }

    /** Sets the state and plays its segment; state 5 plays the slide segment of direction. */
    public static void setState(int s) {
        state = s;
        select(s == 5 ? direction : s);
    }

    /** Advances the layout by the frame time and moves on when an opening or closing ends. */
    public static void update(int dt) {
        if (transition == null) {
            return;
        }
        if (transition.advance(dt)) {
            if (state == 0) {
                setState(1);
                overlayState = 1;
            } else if (state == 3) {
                setState(1);
                overlayState = 4;
            }
            // The rest segment loops by itself, and GameRenderer ends a slide.
        }
    }

    /** Starts the closing segment; without a layout the screen counts as closed at once. */
    public static void close() {
        if (transition == null) {
            overlayState = 4;
            return;
        }
        setState(3);
        overlayState = 3;
    }

    /** Draws the layout's tracks in order. */
    public static void paint() {
        if (transition != null) {
            transition.draw();
        }
    }

    /** Re-resolves every track at its current position against the current canvas size. */
    public static void relayout() {
        if (transition != null) {
            transition.updateTracks();
        }
    }

    /** Returns the marker track with this id, or null. */
    public static MarkerTrack getMarker(int id) {
        if (transition == null || id < 0 || id >= transition.tracks.length) {
            return null;
        }
        return transition.getMarkerTrack(id);
    }

    /**
     * Fills r with x, y, width and height of a visible marker and returns true. A missing or
     * hidden marker returns false and leaves r as it was.
     */
    public static boolean getRect(int id, int[] r) {
        MarkerTrack m = getMarker(id);
        if (m == null || !m.visible) {
            return false;
        }
        r[0] = m.getX();
        r[yIndex] = m.getY();
        r[widthIndex] = m.getWidth();
        r[heightIndex] = m.getHeight();
        return true;
    }
}
