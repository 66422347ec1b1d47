/**
 * Shows a ranked score list for the item that selectedIndex picks from ItemList, inside a layout's
 * content area. open loads a layout, reads the content marker's rectangle and passes it to init.
 * init stores the font and the area, inset 10 px on each side. It then calls setEntries, which
 * fills the shared static fields that the drawing code reads: the entries, the number of rows that
 * fit, the header, the footer and the status text. font and screenHeight must be set before
 * setEntries runs, because it divides the area height by the font's line height.
 */
public final class HighScoreScreen {

    public static boolean active;
    public static String[] rankLabels;
    public static String[] entries;
    public static int[] entryValues;
    public static Font2 font;
    public static String title;
    public static int contentX;
    public static int contentWidth;
    private static int screenHeight;
    public static int visibleRows;
    public static int topIndex;
    public static int entryCount;
    public static int selectedIndex;
    public static int pageIndex;
    public static int pageCount;
    public static String headerText;
    public static String footerText;
    public static String footerPrefix;
    public static String statusText;
    public static String hintText;

    public static void open(String title, Font2 font) {
        Layout.load(50331915);
        // The ROOT node must be selected before its content marker is read; selection goes back to
        // node 0 afterwards.
        Layout.select(Layout.ROOT);
        MarkerTrack marker = Layout.getMarker(Layout.contentId);
        init(title, font,
             marker.getX(),
             marker.getWidth(),
             marker.getHeight());
        Layout.select(0);
        ProgressStore.refreshFlags();
    }

    static void init(String title, Font2 font, int x, int width, int height) {
        GameRenderer.hideAll();
        active = true;
        HighScoreScreen.font = font;
        HighScoreScreen.title = title;
        // This keeps a 10 px margin on each side: x 0 and width 200 give contentX 10 and
        // contentWidth 180.
        contentX = x + 10;
        contentWidth = width - 20;
        screenHeight = height;
        // This must come after font and screenHeight are assigned, since setEntries computes
        // visibleRows from both.
        setEntries(ItemList.items[selectedIndex].entries, ItemList.items[selectedIndex].entryValues);

        // The rank labels are built only on the first open and then kept for later opens.
        if (rankLabels == null) {
            rankLabels = new String[10];
            for (int index = 0; index < rankLabels.length; index++) {
                // Ranks below 10 get a leading zero, so index 0 gives "#01" and index 9 gives
                // "#10". Each label then gets a trailing space.
                rankLabels[index] = index + 1 < 10 ? "#0" + (index + 1) : "#" + (index + 1);
                StringBuffer buffer = new StringBuffer();
                String[] labels = rankLabels;
                labels[index] = buffer.append(labels[index]).append(" ").toString();
            }
        }

        LevelSelect.loadImages();
        GameRenderer.upperBarVisible = true;
        GameRenderer.lowerBarVisible = true;
        hintText = Resources.getString(570360166);
        ProgressStore.refreshFlags();
    }

    public static void setEntries(String[] entries, int[] entryValues) {
        HighScoreScreen.entries = entries;
        HighScoreScreen.entryValues = entryValues;
        entryCount = HighScoreScreen.entries.length;
        // The row count is the area height divided by the line pitch (font height plus 5), capped
        // by the number of entries. With height 200 and font 15 this gives 10 rows, or 4 rows if
        // there are only 4 entries.
        visibleRows = Math.min(visibleRows = screenHeight / (font.getHeight() + 5), entryCount);
        topIndex = 0;
        headerText = UiState.playerName;

        // With a count of zero, the footer text and its prefix use the same resource string, and
        // the prefix adds a trailing space.
        if (ItemList.items[selectedIndex].count == 0) {
            footerText = Resources.getString(570360255);
            footerPrefix = Resources.getString(570360255) + " ";
        } else {
            footerPrefix = ItemList.items[selectedIndex].prefix + " ";
            footerText = ItemList.items[selectedIndex].count + "";
        }
        statusText = null;
        int id = ItemList.items[selectedIndex].id;

        // The first progress entry whose code matches the item id decides the status. A locked
        // match shows the locked string. An unlocked match, or no match at all, leaves statusText
        // null, so the item's name is used below.
        for (int index = 0; index < ProgressStore.entries.length; index++) {
            if (id == ProgressStore.entries[index].code) {
                if (!ProgressStore.entries[index].unlocked) {
                    statusText = Resources.getString(570360188);
                }
                break;
            }
        }

        if (statusText == null) {
            statusText = ItemList.items[selectedIndex].name;
        }

        GameRenderer.resetScrollers();
    }

}
