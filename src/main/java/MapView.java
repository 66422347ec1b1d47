/**
 * Shows wrapped text in a scrollable panel, with all state static so one view exists at a time.
 * openLayout and relayout size the panel from the canvas and a layout, then loadMap wraps the text
 * and resets scrolling; scroll moves the first shown row on soft-key presses, and paint draws the
 * shown rows plus the left and right panels as markers for text above and below.
 */
public final class MapView {
    /**
     * Rows moved per key press; openLayout sets it and relayout keeps it.
     */
    private static int step = 1;
    public static boolean active;
    public static String mapKey;
    public static String label;
    public static Font2 source;
    public static int startX;
    public static int startY;
    public static int width;
    public static int height;
    private static int visibleRows;
    private static int scrollRow;
    private static int totalRows;
    public static char[][] cells;
    public static int mode = -1;

    public static void openLayout(String key, String labelText, Font2 source, int mode) {
        int[] sizes;
        (sizes = new int[Layout.rectSize])[0] = GameController2.canvasWidth / 8;
        sizes[Layout.yIndex] = GameController2.halfHeight >> 1;
        sizes[Layout.widthIndex] = (GameController2.canvasWidth << 2) / 5;
        sizes[Layout.heightIndex] = GameController2.canvasHeight * 5 / 8;
        Layout.load(50331909);
        Layout.select(Layout.ROOT);
        Layout.getRect(Layout.contentId, sizes);
        Layout.select(0);
        // Too wide content is cut to 4/5 of the canvas and moved right by half the excess to stay
        // centred: canvas width 240 allows 192, so width 220 becomes 192 and x grows by 14.
        if (sizes[Layout.widthIndex] > (GameController2.canvasWidth << 2) / 5) {
            sizes[0] += sizes[Layout.widthIndex] - (GameController2.canvasWidth << 2) / 5 >> 1;
            sizes[Layout.widthIndex] = (GameController2.canvasWidth << 2) / 5;
        }
        // Same centring cut vertically, down to 3/4 of the canvas height.
        if (sizes[Layout.heightIndex] > GameController2.canvasHeight * 3 / 4) {
            sizes[Layout.yIndex] = sizes[Layout.yIndex] + (sizes[Layout.heightIndex] - GameController2.canvasHeight * 3 / 4 >> 1);
            sizes[Layout.heightIndex] = GameController2.canvasHeight * 3 / 4;
        }
        MapView.mode = mode;
        loadMap(key, labelText, source, sizes[0], sizes[Layout.yIndex], sizes[Layout.widthIndex], sizes[Layout.heightIndex]);
        // Long texts scroll by more than one row per key press
        if (totalRows - visibleRows > 35) {
            // 120 rows with 10 visible leave 110, giving min(10, 110 / 35 + 1) = 4 rows per press;
            // a step never exceeds one page.
            step = Math.min(visibleRows, (totalRows - visibleRows) / 35 + 1);
            return;
        }
        step = 1;
    }

    /**
     * Wraps mapKey to the width. cells[0] holds the characters, and cells[1] and cells[2] hold one
     * value per row for drawChars. The row count comes from cells[1]. Every load scrolls back to
     * the top.
     */
    public static void loadMap(String mapKey, String label, Font2 source, int startX, int startY, int width, int height) {
        GameRenderer.hideAll();
        active = true;
        MapView.mapKey = mapKey;
        MapView.label = label;
        MapView.source = source;
        MapView.startX = startX;
        MapView.startY = startY;
        MapView.width = width;
        MapView.height = height;
        totalRows = (cells = MapView.source.wrap(mapKey, MapView.width))[1].length;
        // Rows that fit, capped at the row count: height 200 with font height 16 fits 12, but 5
        // rows of text show only 5.
        visibleRows = Math.min(visibleRows = MapView.height / MapView.source.getHeight(), totalRows);
        scrollRow = 0;
        GameRenderer.leftPanelVisible = true;
        GameRenderer.rightPanelVisible = true;
    }

    public static void scroll(int delta) {
        if (!active) {
            return;
        }
        if (GameController2.isOrientationMismatched()) {
            return;
        }
        Layout.update(delta);
        // Up is checked first and returns, so a frame with both keys only scrolls up; each
        // direction clamps to 0 or to the last full page.
        if (SoftKeyManager.isPressed(256)) {
            scrollRow -= step;
            scrollRow = Math.max(0, scrollRow);
            return;
        }
        if (SoftKeyManager.isPressed(128)) {
            scrollRow = Math.min(scrollRow += step, totalRows - visibleRows);
        }
    }

    public static void paint() {
        if (!MapView.active) {
            return;
        }
        int charWidth = source.getHeight();
        Canvas2.clear(1516846);
        Layout.paint();
        MenuList.drawTitle(label);
        int[] sizes = new int[Layout.rectSize];
        // Without a content area nothing is drawn.
        if (!Layout.getRect(Layout.contentId, sizes)) {
            return;
        }
        int y = sizes[Layout.yIndex];
        char[] col0 = cells[0];
        char[] col1 = cells[1];
        char[] col2 = cells[2];
        GameRenderer.leftPanelVisible = false;
        GameRenderer.rightPanelVisible = false;
        int centerX = startX + (width >> 1);
        // The upper marker sits half a row above the first row whenever the view is scrolled.
        if (scrollRow != 0) {
            GameRenderer.leftPanelVisible = true;
            GameRenderer.leftPanel.setPosition(centerX, y - (charWidth >> 1));
        }
        for (int row = scrollRow; row < scrollRow + visibleRows; row++) {
            // Each row passes the shared character array with that row's two values from cells[1]
            // and cells[2]; bit 0 of mode anchors text at the centre instead of the left edge.
            source.drawChars(col0, col1[row], col2[row], (mode & 1) == 1 ? centerX : startX, y, startX, startY, width, height, mode);
            y += charWidth;
        }
        // The lower marker shows while rows remain below the last shown one.
        if (visibleRows < totalRows && scrollRow + visibleRows != totalRows) {
            GameRenderer.rightPanelVisible = true;
            GameRenderer.rightPanel.setPosition(centerX, y + (charWidth >> 1));
        }
    }

    public static void relayout() {
        if (MapView.active) {
            int[] sizes;
            (sizes = new int[Layout.rectSize])[0] = GameController2.canvasWidth / 8;
            sizes[Layout.yIndex] = GameController2.halfHeight >> 1;
            sizes[Layout.widthIndex] = (GameController2.canvasWidth << 2) / 5;
            sizes[Layout.heightIndex] = GameController2.canvasHeight * 5 / 8;
            Layout.relayout();
            Layout.getRect(Layout.contentId, sizes);
            if (sizes[Layout.widthIndex] > (GameController2.canvasWidth << 2) / 5) {
                sizes[0] += sizes[Layout.widthIndex] - (GameController2.canvasWidth << 2) / 5 >> 1;
                sizes[Layout.widthIndex] = (GameController2.canvasWidth << 2) / 5;
            }
            if (sizes[Layout.heightIndex] > GameController2.canvasHeight * 3 / 4) {
                sizes[Layout.yIndex] = sizes[Layout.yIndex] + (sizes[Layout.heightIndex] - GameController2.canvasHeight * 3 / 4 >> 1);
                sizes[Layout.heightIndex] = GameController2.canvasHeight * 3 / 4;
            }
            // Reloading rewraps the text for the new width and scrolls back to the top.
            loadMap(mapKey, label, source, sizes[0], sizes[Layout.yIndex], sizes[Layout.widthIndex], sizes[Layout.heightIndex]);
        }
    }
}
