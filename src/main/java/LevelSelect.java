/**
 * Level list screen. open and reopen read the content rectangle from the layout and run init. init
 * marks each progress entry from the SongTable data, sets the row height, clamps the selection and
 * scrolls firstRow until selectedRow is in view. handleInput moves the selection, shifts the
 * visible window and runs a 200 ms animation that grows scrollPixels from 0 to rowHeight. draw
 * walks the visible rows and uses scrollPixels to open a details band under the selected row.
 * loadImages must run before computeVisibleCount, which measures iconTile.
 */
final class LevelSelect {

    private static Sprite2 iconImage = null;
    private static Sprite iconStill;
    private static Sprite iconTile;
    public static Sprite cursorIcon;
    /**
     * Half of the cursor sprite's Sprite.bounds[4] plus 2, set once in loadImages. It is the space
     * left between the right-aligned hint and the cursor icon.
     */
    public static int cursorGap = 0;
    public static int selectedRow;
    /**
     * How far the selected row's detail band is open, from 0 up to rowHeight.
     */
    private static int scrollPixels;
    /**
     * Milliseconds since the last selection move. It grows by each frame delta until it reaches
     * 200 or more.
     */
    private static int scrollAccum;
    /**
     * 1 after moving up and 2 after moving down. It becomes 0 once the band is fully open. draw
     * uses it to choose where the opening space goes.
     */
    private static int scrollDirection;
    private static int rowTileHeight = 0;
    /**
     * This value is replaced in init by a height computed from the font.
     */
    private static int rowHeight = 50; // default row height
    public static boolean active;
    /**
     * Per progress entry: 0 when no song matched, otherwise 1 or 2 according to the first matching
     * song's sound id. Each open rebuilds it.
     */
    private static int[] rowFlags;
    public static int[] rowStates;
    public static int[] rowUnlocked;
    private static Font2 rowFont;
    private static String title;
    private static String rowLabel;
    private static int screenX;
    private static int screenWidth;
    /**
     * This holds the content height passed in by open. computeVisibleCount uses it as its vertical
     * budget.
     */
    private static int screenBottom;
    private static int visibleRowsCount;
    public  static int firstRow;
    private static int rowTotal;

    /**
     * Sprites are created once. Each metric is read from the shared Sprite.bounds straight after
     * its computeBounds.
     */
    public static void loadImages() {
        if (iconTile == null) {
            iconTile = new Sprite(3, 0);
            iconTile.setAnimation(12);
            iconTile.setPosition(0, 0);
            iconTile.computeBounds();
            // The tile's Sprite.bounds[4] is used both as the row icon height and, in draw, as the
            // horizontal indent of the row text.
            rowTileHeight = Sprite.bounds[4];
        }
        if (iconStill == null) {
            iconStill = new Sprite(3, 0);
            iconStill.setAnimation(13);
        }
        if (cursorIcon == null) {
            cursorIcon = new Sprite(3, 0);
            cursorIcon.setAnimation(15);
            cursorIcon.setPosition(0, 0);
            cursorIcon.computeBounds();
            // A Sprite.bounds[4] of 20 gives a cursorGap of 12.
            cursorGap = (Sprite.bounds[4] >> 1) + 2;
        }


    }

    public static void open(String title, Font2 font) {
        int bounds[];

        // These defaults are replaced below by the marker's rectangle once the layout is loaded.
        bounds = new int[Layout.rectSize];
        bounds[0] = 0;
        bounds[Layout.yIndex] = GameController2.canvasHeight / 5;
        bounds[Layout.widthIndex] = GameController2.canvasWidth - 10;
        bounds[Layout.heightIndex] = (GameController2.canvasHeight << 2) / 5 - SoftKeyManager.softKeyHeight;
        Layout.load(50331910);
        Layout.select(Layout.ROOT);

        // list area bounds come from the layout
        MarkerTrack marker = Layout.getMarker(Layout.contentId);
        bounds[0] = marker.getX();
        bounds[Layout.yIndex] = marker.getY();
        bounds[Layout.widthIndex] = marker.getWidth();
        bounds[Layout.heightIndex] = marker.getHeight();

        Layout.select(0);
        // The content height is passed as the bottom parameter and becomes the row budget.
        init(title, font, bounds[0], bounds[Layout.widthIndex], bounds[Layout.heightIndex]);

    }

    private static void init(String title, Font2 font, int x, int width, int bottom) {
        GameRenderer.hideAll();
        active = true;
        // New arrays sized to the progress list on every open, so flags from an earlier open never
        // carry over.
        rowFlags = new int[ProgressStore.entries.length];
        rowUnlocked = new int[ProgressStore.entries.length];
        rowStates = new int[ProgressStore.entries.length];

        if (ProgressStore.loaded) {
            for (int row = 0; row < rowStates.length; row++) {
                rowFlags[row] = 0;
                rowStates[row] = 0;
            }
        }

        // mark rows that have saved data
        for (int row = 0; row < SongTable.songSoundIds.length; row++) {
            // Songs whose sound id is 0 are skipped. Every progress entry with a matching code is
            // marked.
            if (SongTable.songSoundIds[row] != 0) {
                for (int entry = 0; entry < LevelSelect.rowUnlocked.length; entry++) {
                    if (ProgressStore.entries[entry].code == SongTable.codes[row]) {
                        // The masked high bits of the sound id decide between kind 2 and kind 1.
                        // rowFlags keeps the first matching song's kind, because it is only set
                        // while still 0. rowUnlocked is overwritten, so it ends with the last
                        // matching song's kind.
                        if ((SongTable.songSoundIds[row] & 0x1f000000) == 167772160) {
                            if (rowFlags[entry] == 0) {
                                rowFlags[entry] = 2;
                            }
                            rowUnlocked[entry] = 2;
                        } else {
                            if (rowFlags[entry] == 0) {
                                rowFlags[entry] = 1;
                            }
                            rowUnlocked[entry] = 1;
                        }
                    }
                }
            }
        }

        LevelSelect.title = title;
        LevelSelect.rowFont = font;
        screenX = x;
        screenWidth = width;
        screenBottom = bottom;

        loadImages();

        rowTotal = ProgressStore.entries.length;
        // Each row is two font lines plus 8 px plus the menu spacing: font 12 and spacing 4 give
        // 36.
        rowHeight = (LevelSelect.rowFont.getHeight() << 1) + 8 + GameController2.menuItemSpacing;

        // The selection is clamped once against the full list and again after rowTotal may drop to
        // 5 without the complete song list.
        if (selectedRow >= rowTotal) {
            firstRow = 0;
            selectedRow = 0;
        }

        if (!GameController2.completeSonglist) {
            rowTotal = 5;
        } else {
            rowTotal = ProgressStore.entries.length;
        }

        if (selectedRow >= rowTotal) {
            firstRow = 0;
            selectedRow = 0;
        }

        visibleRowsCount = computeVisibleCount(firstRow);
        visibleRowsCount = Math.min(visibleRowsCount, rowTotal);

        // scroll until the selected row is visible
        while (selectedRow > firstRow + visibleRowsCount - 1 || selectedRow < firstRow) {
            if (selectedRow > firstRow + visibleRowsCount - 1) {
                firstRow++;
            } else {
                firstRow--;
            }

            visibleRowsCount = computeVisibleCount(firstRow);
            visibleRowsCount = Math.min(visibleRowsCount, rowTotal);
        }


        // The selected row starts fully open. handleInput then recomputes scrollPixels from
        // scrollAccum every frame.
        scrollPixels = rowHeight;

        // The extra icon is loaded only when the network is enabled and the download format is 0,
        // 7 or 2. Otherwise it stays unset, and draw skips it.
        if (GameController2.networkEnabled && (GameController2.downloadFormat == 0 || GameController2.downloadFormat == 7 || GameController2.downloadFormat == 2)) {
            iconImage = new Sprite2(Resources.getImage(33554778));
        }
        // Locked rows show this string in place of their name.
        rowLabel = Resources.getString(570360188);

        ProgressStore.refreshFlags();

    }

    public static void handleInput(int delta) {
        if (!active) {
            return;
        }

        Layout.update(delta);
        // unlock every level
        if (SoftKeyManager.isPressed(512)) {
            for (int row = 0; row < ProgressStore.entries.length; row++) {
                ProgressStore.entries[row].unlocked = true;
            }
        }

        // Moving up is allowed only above row 0. If the selection leaves the top of the window,
        // the window scrolls up one row. The open animation restarts with direction 1.
        if (SoftKeyManager.isPressed(256) && selectedRow > 0) { // up
            if (--selectedRow < firstRow) {
                firstRow--;
            }

            visibleRowsCount = Math.min(computeVisibleCount(firstRow), rowTotal);
            scrollPixels = 0;
            scrollAccum = 0;
            scrollDirection = 1;
            SoundManager.stopAll();
            GameRenderer.resetScrollers();
        } else if (SoftKeyManager.isPressed(128) && selectedRow < rowTotal - 1) { // down
            // When the selection passes the last visible row, firstRow advances one row. It then
            // moves by the difference between the old and new counts, so the selected row stays at
            // the bottom: if the count falls from 4 to 3, firstRow advances one more row.
            if (++selectedRow >= firstRow + visibleRowsCount) {
                int visible = Math.min(computeVisibleCount(++firstRow), rowTotal);
                firstRow += visibleRowsCount - visible;
                visibleRowsCount = visible;
            }
            scrollPixels = 0;
            scrollAccum = 0;
            scrollDirection = 2;
            SoundManager.stopAll();
            GameRenderer.resetScrollers();
        }

        // The soft key label set is 3 for an unlocked selected entry and 2 otherwise. The length
        // check avoids indexing an empty list.
        if (ProgressStore.entries.length > 0 && ProgressStore.entries[selectedRow].unlocked) {
            SoftKeyManager.setLabels(3);
        } else {
            SoftKeyManager.setLabels(2);
        }

        // The counter can overshoot: 190 plus a 30 ms frame gives 220.
        if (scrollAccum < 200) { scrollAccum += delta;}
        // This check uses the previous frame's scrollPixels, so the direction clears one frame
        // after the band is fully open.
        if (scrollPixels >= rowHeight) { scrollDirection = 0; }

        int eased = MathUtil.rangeRatio(scrollAccum, 0, 200);
        // The ratio of scrollAccum within 0..200 drives a lerp from 0 to rowHeight scaled by 1024,
        // and the shift by 10 removes the scale.
        scrollPixels = FixedMath.lerp(0, (rowHeight << 10), eased) >> 10;
    }

    public static void draw() {
        if (!active) {
            return;
        }
        int bounds[], y;
        int fontHeight, step;

        bounds = new int[Layout.rectSize];
        fontHeight = rowFont.getHeight();

        Canvas2.resetClip();
        Canvas2.clear(1516846);
        Layout.paint();

        MenuList.drawTitle(title);

        if (!Layout.getRect(Layout.contentId, bounds)) {
            return;
        }

        y = bounds[Layout.yIndex];
        // The text is indented by the icon tile's height plus 2 px.
        step = rowTileHeight + 2;

        for (int row = firstRow; row < firstRow + visibleRowsCount; row++) {
            ProgressEntry entry = ProgressStore.entries[row];
            // When moving down or settled, the selected row is preceded by rowHeight minus
            // scrollPixels and the next row by scrollPixels. The extra space always adds up to
            // rowHeight. With rowHeight 36 and scrollPixels 12 the split is 24 and 12.
            if (scrollDirection == 2 || scrollDirection == 0) {
                if (selectedRow == row) {
                    y += rowHeight - scrollPixels;
                }

                if (selectedRow + 1 == row) {
                    y += scrollPixels;
                }
            }

            if (entry.named) {
                String label;
                // A label that is a single double-quote character is shown as "???". The label is
                // centred at halfWidth above the row.
                if ((label = entry.labels[3]).equals("\"")) {
                    label = "???";
                }

                GameStateMachine.currentScreen.drawString(label, GameController2.halfWidth, y, 17);
                y += GameStateMachine.currentScreen.getHeight();
            }

            if (selectedRow == row) {
                MenuList.drawSeparator(screenX + step, y, screenWidth - step, rowFont);
            }
            // With the network enabled, a row that no song matched gets the still icon. Other rows
            // get the tile, and kind-2 rows also get the extra icon when it is loaded.
            if (GameController2.networkEnabled && rowFlags[row] == 0) {
                iconStill.drawAt(screenX, y + rowFont.getHeight() / 2 - rowTileHeight / 2);
            } else {
                iconTile.drawAt(screenX, y + rowFont.getHeight() /2 - rowTileHeight /2);
                if (rowFlags[row] == 2 && iconImage != null) iconImage.drawAt(screenX, y + rowFont.getHeight() / 2);
            }

            // The selected row's name scrolls through nameScroller. Other names are clipped to the
            // text column, so long names are cut off.
            if (entry.unlocked) {
                if (selectedRow == row) {
                    GameRenderer.nameScroller.drawScrollingText(entry.labels[0], screenX + step, y, screenWidth - step, rowFont, 20);
                } else {
                    Canvas2.saveClip();
                    Painter.setClip(screenX + step, y, screenWidth - step, rowFont.getHeight());
                    rowFont.drawString(entry.labels[0], screenX + step, y, 20);
                    Canvas2.restoreClip();
                }
            } else {
                rowFont.drawString(rowLabel, screenX + step, y, 20);
            }

            y += rowFont.getHeight();
            // details of the selected row
            if (selectedRow == row) {
                Canvas2.saveClip();
                // The clip height equals scrollPixels, so the details are revealed as the band
                // opens.
                Painter.setClip(0, y, GameController2.canvasWidth, scrollPixels);
                int selectY = y;

                // Details appear only outside play mode 1 and only for unlocked entries. The level
                // value is drawn 70 px into the text column, the count is right-aligned with
                // anchor 24, and the cursor icon sits cursorGap to the left of the count.
                if (GameController.playMode != 1 && ProgressStore.entries[selectedRow].unlocked) {
                    rowFont.drawString(Resources.getString(570360318), screenX + step, selectY, 20);
                    String hint = "\\" + ProgressStore.entries[row].counts[GameController.difficulty];
                    int rightX = screenX + screenWidth;
                    GameStateMachine.rootScreen.drawString("" + ProgressStore.entries[row].levels[GameController.difficulty],screenX + step + 70, selectY, 20);
                    GameStateMachine.rootScreen.drawString(hint, rightX, selectY, 24);

                    int hintX = rightX - (GameStateMachine.rootScreen.stringWidth(hint) + cursorGap);
                    cursorIcon.setPosition(hintX, selectY + (GameStateMachine.rootScreen.getHeight() >> 1));
                    cursorIcon.draw();
                }

                // The dashed underline is made of 6 px dashes every 8 px, one font line plus 2 px
                // below the row. It is still inside the band clip.
                int underlineY = selectY + (fontHeight + 2);
                Painter.setDefaultColor();

                for (int x = screenX + step; x < screenX + screenWidth; x += 8) {
                    Painter.fillRect(x, underlineY, 6, 2);
                }
                Canvas2.restoreClip();
            }

            // Spacing is added after every row except the last visible one.
            if (row != firstRow + visibleRowsCount - 1) {
                y += 8 + GameController2.menuItemSpacing;
            }

            // When moving up, the order is reversed: scrollPixels follows the selected row and
            // rowHeight minus scrollPixels comes before the next row.
            if (scrollDirection == 1) {
                if (selectedRow == row) {
                    y += scrollPixels;
                }

                if (selectedRow + 1 == row) {
                    y += rowHeight - scrollPixels;
                }
            }
        }

        // The progress value is a percentage of the list: row 2 of 5 rows gives 2*100/4 = 50.
        GameRenderer.drawProgress(selectedRow * 100 / (rowTotal -1));
    }

    /**
     * The budget reserves one expanded row and one font line. A row still counts if it overruns by
     * less than Sprite.bounds[5] of iconTile, and counting stops once the budget reaches 0.
     */
    private static int computeVisibleCount(int startRow) {
        // For example, with a budget of 100 and rows costing 30 each, the budget falls 70, 40, 10,
        // then -20. The fourth row counts only if Sprite.bounds[5] is above 20.
        int remaining = screenBottom - rowHeight - rowFont.getHeight();
        int count = 0;
        while (remaining > 0 && startRow + count < ProgressStore.entries.length) {
            ProgressEntry entry = ProgressStore.entries[startRow + count];
            remaining -= rowFont.getHeight() + 8 + GameController2.menuItemSpacing;
            if (entry.named) {
                remaining -= GameStateMachine.currentScreen.getHeight();
            }

            // Sprite.bounds is shared, so it is refreshed just before reading it.
            iconTile.computeBounds();
            if (remaining > -Sprite.bounds[5]) {
                count++;
            }
        }
        return count;
    }

    /**
     * This uses relayout rather than load and reruns init with the stored title and font.
     * selectedRow and firstRow are kept, and init clamps them.
     */
    public static void reopen() {
        if (active) {
            int[] bounds;
            bounds = new int[Layout.rectSize];
            bounds[0] = 0;
            bounds[Layout.yIndex] = GameController2.canvasHeight / 5;
            bounds[Layout.widthIndex] = GameController2.canvasWidth - 10;
            bounds[Layout.heightIndex] = (GameController2.canvasHeight << 2) / 5 - SoftKeyManager.softKeyHeight;
            Layout.relayout();
            Layout.select(Layout.ROOT);
            MarkerTrack marker = Layout.getMarker(Layout.contentId);
            bounds[0] = marker.getX();
            bounds[Layout.yIndex] = marker.getY();
            bounds[Layout.widthIndex] = marker.getWidth();
            bounds[Layout.heightIndex] = marker.getHeight();
            init(title, rowFont, bounds[0], bounds[Layout.widthIndex], bounds[Layout.heightIndex]);
        }
    }

}
