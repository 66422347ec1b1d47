/**
 * Shows a horizontally centred message followed by 0 to 3 dots. start stores the text and resets
 * the counters. update advances the dot count every 200 ms, cycling 0, 1, 2, 3, 0. draw places the
 * dots 2 px apart after the text.
 */
public final class LoadingIndicator {

    public static boolean active;
    private static String text;
    private static Font2 font;
    private static int y;
    private static int dotCount;
    private static int tickCounter;
    private static char[] dotChars = new char[] { '.' };

    public static void start(String text, Font2 font, int y) {
        GameRenderer.hideAll();
        active = true;
        LoadingIndicator.text = text;
        LoadingIndicator.font = font;
        LoadingIndicator.y = y;
        tickCounter = 0;
        dotCount = 0;
    }

    public static void update(int delta) {
        if (!active) {
            return;
        }
        // Resetting to 0 drops the time past 200 ms, so each step takes at least 200 ms.
        if ((tickCounter += delta) >= 200) {
            tickCounter = 0;
            dotCount = (dotCount + 1) % 4;
        }
    }

    public static void draw() {
        if (!active) {
            return;
        }
        int textWidth = font.stringWidth(text);
        int dotWidth = font.charsWidth(dotChars);
        // The subtraction binds before the shift, so this is (canvas width minus text width) / 2:
        // 240 and 100 give 70.
        int x = GameController2.canvasWidth - font.stringWidth(text) >> 1;
        font.drawString(text, x, y, 20);
        int dotX = x + (textWidth + 1);
        for (int dot = 0; dot < dotCount; dot++) {
            font.drawChars(dotChars, dotX, y, 20);
            dotX += dotWidth + 2;
        }

    }
}
