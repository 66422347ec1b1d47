/**
 * Edits a player name of up to six characters in a fixed buffer. start puts MapView in mode 17 and
 * loads it with the given text. It then copies UiState.playerName into the buffer, or "PLAYER"
 * when that name is null, and pads it with spaces. It also works out a centred starting x, using
 * the width of 'W' as the cell width. draw paints each slot over an underscore and moves the two
 * side panels above and below the slot at cursorIndex. Other code in the package can change
 * cursorIndex and nameChars. getName returns all six slots, including the padding spaces.
 */
final class NameEntry {

    public static boolean active;
    private static Font2 font;
    static char[] nameChars;
    private static int startX;
    private static int baseY;
    private static int charWidth;
    private static int charGap;
    static int cursorIndex;

    /**
     * The name is edited in a fixed six-slot buffer. The text's top y is at least Sprite.bounds[5]
     * of the right arrow.
     */
    static void start(String text, String title, int x, int y, int width, int height, int baseY, Font2 font) {
        GameRenderer.hideAll();
        MapView.mode = 17;
        // computeBounds fills the shared Sprite.bounds, which is read on the next line.
        MenuList.rightArrow.computeBounds();
        MapView.loadMap(text, title, font, x,
                        Math.max(y, Sprite.bounds[5]), width, height);
        active = true;
        NameEntry.font = font;
        nameChars = new char[6];

        if (UiState.playerName == null) {
            UiState.playerName = "PLAYER";
        }

        // String.getChars throws IndexOutOfBoundsException for a name longer than the six slots.
        UiState.playerName.getChars(0, UiState.playerName.length(), nameChars, 0);
        for (int length = UiState.playerName.length(); length < nameChars.length; length++) {
            nameChars[length] = ' ';
        }

        charWidth = NameEntry.font.charWidth('W');
        charGap = 2;
        cursorIndex = 0;
        // The row is six cells plus five gaps, centred: width 10 and gap 2 give 70, so it starts
        // at 85 on a 240 px canvas.
        startX = (GameController2.canvasWidth - (charWidth * nameChars.length +
                    charGap * (nameChars.length - 1))) / 2;
        NameEntry.baseY = baseY;
        GameRenderer.rightPanelVisible = true;
        GameRenderer.leftPanelVisible = true;
    }

    public static void draw() {
        if (!active) {
            return;
        }

        Canvas2.resetClip();
        Layout.paint();
        MenuList.drawTitle(Resources.getString(570360243));
        int x;
        int cursorX = x = startX;
        for (int idx = 0; idx < NameEntry.nameChars.length; idx++) {
            if (idx == NameEntry.cursorIndex) {
                cursorX = x;
            }
            // The underscore is drawn 3 px below the character, with the same anchor.
            font.drawString("_", x, baseY + 3, 33);
            font.drawString(String.valueOf(nameChars[idx]), x, baseY, 33);
            x += charWidth + charGap;
        }
        // The panels sit 6 px above the top of the text and 6 px below its baseline.
        GameRenderer.leftPanel.setPosition(cursorX, baseY - font.getHeight() - 6);
        GameRenderer.rightPanel.setPosition(cursorX, baseY + 6);
        GameRenderer.leftPanelVisible = true;
        GameRenderer.rightPanelVisible = true;
    }

    public static String getName() {
        return String.valueOf(nameChars);
    }

}
