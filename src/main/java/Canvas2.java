/**
 * Screen-wide clip and fill helpers on top of Painter. The saved clip is a single slot: no caller
 * nests saveClip.
 */
public final class Canvas2 {

    private static int savedX;
    private static int savedY;
    private static int savedWidth;
    private static int savedHeight;

    /** Sets the clip to the whole canvas. */
    public static void resetClip() {
        Painter.setClip(0, 0, GameController2.canvasWidth, GameController2.canvasHeight);
    }

    /**
     * Fills the canvas with rgb under the current clip; the clip is not reset. The colour stays
     * at rgb afterwards.
     */
    public static void clear(int rgb) {
        Painter.setColor(rgb);
        Painter.fillRect(0, 0, GameController2.canvasWidth, GameController2.canvasHeight);
    }

    public static void saveClip() {
        savedX = Painter.getClipX();
        savedY = Painter.getClipY();
        savedWidth = Painter.getClipWidth();
        savedHeight = Painter.getClipHeight();
    }

    public static void restoreClip() {
        Painter.setClip(savedX, savedY, savedWidth, savedHeight);
    }
}
