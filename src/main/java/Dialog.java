/**
 * The text that scrolls up the screen at the end of a stage (states 109 and 110). GameController
 * advances elapsed and scrollY and draws the wrapped lines.
 */
public final class Dialog {

    /** Milliseconds since the dialog opened. */
    public int elapsed;
    /** The y of the first line in 22.10 fixed point. */
    public int scrollY;
    public int lineHeight;
    public int lineCount;
    /** The wrap() result: chars, line starts, line lengths. */
    public char[][] lines;
    public Font2 font;

    public Dialog(String text, Font2 font) {
        this.font = font;
        lines = font.wrap(text, GameController2.canvasWidth);
        lineHeight = font.getHeight();
        lineCount = lines[1].length;
        elapsed = 0;
        // The first line starts just below the bottom edge of the screen.
        scrollY = GameController2.canvasHeight << 10;
    }
}
