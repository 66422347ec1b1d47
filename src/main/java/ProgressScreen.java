/**
 * The progress screen shown while a task thread works: a title, a wrapped text, a bar that fills
 * in about 1.5 s and a status line under it. Callers poll progress >= 100 and, while their task
 * still runs, hold the bar at its end, which adds animated dots to the status line.
 */
public final class ProgressScreen {

    /** Background colour, the same as the other screens. */
    private static final int BACKGROUND = 0x17252E;

    /** Colour of the bar's outline and fill. */
    private static final int BAR_COLOR = 0xFFFFFF;

    /** Time for the bar to fill, in ms. */
    private static final int FILL_TIME = 1500;

    /** Time per wait dot, in ms. */
    private static final int DOT_TIME = 200;

    public static volatile boolean active;

    /** 0..100. */
    public static volatile int progress;

    /** The line under the bar, or null. */
    public static String statusText;

    private static String title;
    private static String text;

    /** text wrapped by Font2.wrap: {chars, line starts, line lengths}, or null. */
    private static char[][] lines;

    /**
     * Time of the last holdAtEnd call. Callers hold every frame while their task runs, so a
     * recent time means "the bar is full but the task still runs".
     */
    private static long heldAt;

    /** How long after the last holdAtEnd the dots are still shown, in ms. */
    private static final int HOLD_TIME = 250;

    private static int dotCount;
    private static int dotTimer;

    private ProgressScreen() {
    }

    /**
     * Hides the other screens and shows this one with an empty bar.
     */
    public static void open(String title, String text) {
        GameRenderer.hideAll();
        ProgressScreen.title = title;
        ProgressScreen.text = text;
        wrapText();
        statusText = null;
        progress = 0;
        heldAt = 0;
        dotCount = 0;
        dotTimer = 0;
        active = true;
    }

    /**
     * Replaces each part given as non-null; the progress stays. Used by task threads to change
     * an open screen.
     */
    public static void show(String title, String text, String status) {
        if (title != null) {
            ProgressScreen.title = title;
        }
        if (text != null) {
            ProgressScreen.text = text;
            wrapText();
        }
        if (status != null) {
            statusText = status;
        }
    }

    /**
     * Advances the bar and the wait dots by dt milliseconds.
     */
    public static void update(int dt) {
        if (!active) {
            return;
        }
        if (progress < 100) {
            progress = Math.min(100, progress + Math.max(1, dt * 100 / FILL_TIME));
        }
        if ((dotTimer += dt) >= DOT_TIME) {
            dotTimer = 0;
            dotCount = (dotCount + 1) % 4;
        }
    }

    /**
     * Keeps the bar full while the task thread still runs; the status line then shows dots.
     */
    public static void holdAtEnd() {
        progress = 100;
        heldAt = System.currentTimeMillis();
    }

    public static void draw() {
        if (!active) {
            return;
        }
        Font2 font = GameStateMachine.mainScreen;
        int width = GameController2.canvasWidth;
        int height = GameController2.canvasHeight;
        Painter.setClip(0, 0, width, height);
        Painter.setColor(BACKGROUND);
        Painter.fillRect(0, 0, width, height);
        if (font == null) {
            return;
        }
        int lineHeight = font.getHeight();
        int barX = width / 8;
        int barWidth = width * 6 / 8;
        int barY = height * 5 / 8;
        int barHeight = Math.max(6, lineHeight / 2);

        int y = height / 8;
        if (title != null) {
            font.drawString(title, width / 2, y, 17);
        }
        y += lineHeight + lineHeight / 2;

        // Lines that would reach the bar are left out.
        char[][] wrapped = lines;
        if (wrapped != null) {
            for (int i = 0; i < wrapped[1].length && y + lineHeight <= barY - 2; i++) {
                font.drawChars(wrapped[0], wrapped[1][i], wrapped[2][i], width / 2, y,
                        0, 0, width, height, 17);
                y += lineHeight;
            }
        }

        Painter.setColor(BAR_COLOR);
        Painter.fillRect(barX, barY, barWidth, 1);
        Painter.fillRect(barX, barY + barHeight - 1, barWidth, 1);
        Painter.fillRect(barX, barY, 1, barHeight);
        Painter.fillRect(barX + barWidth - 1, barY, 1, barHeight);
        int fill = (barWidth - 4) * Math.min(100, Math.max(0, progress)) / 100;
        if (fill > 0) {
            Painter.fillRect(barX + 2, barY + 2, fill, barHeight - 4);
        }

        String status = statusText;
        if (System.currentTimeMillis() - heldAt < HOLD_TIME) {
            StringBuffer buffer = new StringBuffer(status == null ? "" : status);
            for (int i = 0; i < dotCount; i++) {
                buffer.append('.');
            }
            status = buffer.toString();
        }
        if (status != null && status.length() > 0) {
            font.drawString(status, width / 2, barY + barHeight + 4, 17);
        }
    }

    /**
     * Wraps the text again for the current canvas width, after a resize.
     */
    public static void relayout() {
        wrapText();
    }

    private static void wrapText() {
        Font2 font = GameStateMachine.mainScreen;
        if (text == null || font == null) {
            lines = null;
            return;
        }
        lines = font.wrap(text, Math.max(1, GameController2.canvasWidth * 3 / 4));
    }
}
