/**
 * Vertical menu with optional wrapped text above it. openWithMode loads a layout, records the
 * state machine state and calls setup, which creates the shared sprites and works out how many
 * items fit. handleInput calls reset when the state changes after the first frame, and moves the
 * selection through scrollTo, which wraps at both ends. draw centres a list that fits completely.
 * A longer list is drawn as a clipped window with one extra item above and below. Other screens
 * use drawTitle and drawSeparator, which rely on sprites and sizes that setup creates, so setup
 * must have run first.
 */
public final class MenuList {

    public static boolean active;
    /**
     * This stays true from setup until the first handleInput, so a state change in that first call
     * does not trigger reset.
     */
    private static boolean firstFrame;
    public static String[] items;
    private static String title;
    private static String text;
    private static int lastState;
    private static Font2 font;
    private static int areaX;
    private static int areaWidth;
    private static int areaHeight;
    private static int visibleCount;
    private static int scrollOffset;
    private static int itemCount;
    public static int selectedIndex;
    private static Sprite leftArrow;
    public static Sprite rightArrow;
    private static Sprite underlineTile;
    private static Sprite selectionMarker;
    private static Sprite separatorTile = null;
    private static Sprite separatorEndTile = null;
    private static Sprite separatorEnd = null;
    private static int separatorTileWidth = 0;
    private static int underlineStep = 0;
    private static int underlineOffset = 0;
    public static int savedSelection = 0;
    /**
     * Filled by font.wrap. The number of lines is the length of [1], and for each line [0] is
     * passed to drawChars with that line's values from [1] and [2].
     */
    public static char[][] wrappedLines;
    /**
     * holdMillis starts above 1000 so the blinking item shows at once. A lastHoldTime of -1 means
     * no earlier frame has been timed.
     */
    private static long holdMillis = 1000L;
    private static long lastHoldTime = -1L;

    public static void open(String[] items, String title) {
        openWithMode(items, title, (String) null, 50331909);
    }

    public static void openWithMode(String[] items, String title, String text, int mode) {
        // The rectangle defaults to the full canvas. Layout.getRect may replace it with the
        // content rectangle.
        int[] bounds = new int[Layout.rectSize];
        bounds[0]                  = 0;
        bounds[Layout.yIndex]     = 0;
        bounds[Layout.widthIndex] = GameController2.canvasWidth;
        bounds[Layout.heightIndex]= GameController2.canvasHeight - bounds[Layout.yIndex];

        Layout.load(mode);
        Layout.select(Layout.ROOT);
        Layout.getRect(Layout.contentId, bounds);
        Layout.select(0);

        lastState = GameStateMachine.state;
        setup(items, title, text,
              bounds[0], bounds[Layout.widthIndex], bounds[Layout.heightIndex]);
    }

    private static void setup(String[] items, String title, String text, int areaX, int areaWidth, int areaHeight) {
        GameRenderer.hideAll();
        active = true;
        firstFrame = true;
        MenuList.items = items;
        MenuList.title = title;
        // The font always comes from the current screen; no font is passed in.
        font = GameStateMachine.currentScreen;

        MenuList.areaX      = areaX;
        MenuList.areaWidth  = areaWidth;
        MenuList.areaHeight = areaHeight;

        MenuList.text = text;
        if (text != null) {
            wrappedLines = font.wrap(text, MenuList.areaWidth);
        } else {
            wrappedLines = null;
        }

        itemCount = MenuList.items.length;
        // Items per page is the area height divided by the pitch (line height plus 6 plus
        // spacing), capped by the item count: 200 / (14 + 6) gives 10.
        visibleCount = Math.min(MenuList.areaHeight / (font.getHeight() + 6 + GameController2.menuItemSpacing), itemCount);
        scrollOffset = 0;

        // default selection
        selectedIndex = 0;

        if (selectionMarker == null) {
            selectionMarker = new Sprite(3, 0);
            selectionMarker.setAnimation(7);
            selectionMarker.start();
            selectionMarker.setPosition(0,0);
        }
        if (leftArrow == null) {
            leftArrow = new Sprite(3, 0);
            leftArrow.setAnimation(22);
            leftArrow.setPosition(0,0);
        }
        if (underlineTile == null) {
            underlineTile = new Sprite(3, 0);
            underlineTile.setAnimation(21);
            underlineTile.setPosition(0, 0);
        }
        if (rightArrow == null) {
            rightArrow = new Sprite(3, 0);
            rightArrow.setAnimation(23);
            rightArrow.setPosition(0,0);
        }
        // underlineStep stays 0 until measured. computeBounds fills the shared Sprite.bounds, so it
        // must be read straight after.
        if (underlineStep == 0) {
            underlineTile.computeBounds();
            underlineStep = Sprite.bounds[4];
            underlineOffset = Sprite.bounds[5];
        }

        if (separatorTile == null) {
            separatorTile = new Sprite(3, 0);
            separatorTile.setAnimation(18);
            separatorTile.setPosition(0, 0);
            separatorEndTile = new Sprite(3, 0);
            separatorEndTile.setAnimation(17);
            separatorEndTile.setPosition(0, 0);
            separatorEnd = new Sprite(3, 0);
            separatorEnd.setAnimation(19);
            separatorEnd.setPosition(0, 0);
        }
        // The separator tile is measured on every setup, since Sprite.bounds is shared.
        separatorEndTile.computeBounds();
        separatorTileWidth = Sprite.bounds[4];

        // The side panels are shown only when there is more than one item to scroll through.
        if (MenuList.items.length > 1) {
            GameRenderer.leftPanelVisible = true;
            GameRenderer.rightPanelVisible = true;
        }

    }

    public static void handleInput(int delta) {
        if (!active) {
            return;
        }
        if (GameController2.isOrientationMismatched()) {
            return;
        }
        // A state change other than on the first frame rebuilds the menu for the new layout.
        if (GameStateMachine.state != lastState && !firstFrame) {
            reset();
            lastState = GameStateMachine.state;
        }

        Layout.update(delta);
        // Input is read only while the layout is in state 1.
        if (Layout.state != 1) {
            return;
        }
        selectionMarker.update(delta);
        // Up and down step by one, and scrollTo wraps past either end.
        if (SoftKeyManager.isPressed(256)) {
            scrollTo(selectedIndex - 1);
        } else if (SoftKeyManager.isPressed(128)) {
            scrollTo(selectedIndex + 1);
        }
        if (firstFrame) {
            firstFrame = false;
        }
    }

    public static void draw() {
        if (!active) {
            return;
        }
        int centerX = areaWidth >> 1;
        int lineHeight = font.getHeight();
        Canvas2.clear(1516846);
        Layout.paint();
        drawTitle(title);
        int[] bounds = new int[Layout.rectSize];

        if (!Layout.getRect(Layout.contentId, bounds)) {
            return;
        }
        int y = bounds[Layout.yIndex];
        if (visibleCount == itemCount) {
            y += areaHeight -
                (wrappedLines != null
                    ? lineHeight * wrappedLines[1].length + lineHeight
                    : 0) -
                (visibleCount - 1)
            * (lineHeight + 6 + GameController2.menuItemSpacing) - lineHeight >> 1;
        }
        if (wrappedLines != null) {
            char[] firstLine = wrappedLines[0];
            char[] secondLine = wrappedLines[1];
            char[] thirdLine = wrappedLines[2];
            for (int offset = 0; offset < wrappedLines[1].length; offset++) {
                GameStateMachine.mainScreen.drawChars(firstLine, secondLine[offset], thirdLine[offset], centerX, y, 0, 0, GameController2.canvasWidth, GameController2.canvasHeight, 17);
                y += lineHeight;
            }
            y += lineHeight;

        }

        GameRenderer.leftPanel.setPosition(centerX, y - (lineHeight >> 1));
        int listHeight = visibleCount * (lineHeight + 6 + GameController2.menuItemSpacing);
        int x = areaX;
        int top = y;
        Painter.setClip(x, top, areaWidth, listHeight);
        int footerY = y + listHeight + (lineHeight >> 1);
        int full = itemCount == visibleCount ? 1 : 0;
        // A scrolling list also draws the items just before and after the window, and textY starts
        // one pitch higher so they sit partly outside the clip.
        int first = scrollOffset - (full != 0 ? 0 : 1);
        int last  = scrollOffset + visibleCount + (full != 0 ? 0 : 1);
        int gap   = 0;

        int textY = y
                    - (full != 0 ? 0 : lineHeight + 6 + GameController2.menuItemSpacing)
                    + (6 + GameController2.menuItemSpacing >> 1);
        for (int index = first; index < last; index++) {
            int wrapped;
            // The index is wrapped modulo the item count, so -1 becomes the last item.
            if ((wrapped = (index + items.length) % items.length) == selectedIndex) {
                // The clip is lifted so the separator and the marker at x 0 can extend beyond the
                // list area.
                Painter.setClip(0, 0, GameController2.canvasWidth, GameController2.canvasHeight); // full-screen clip
                int width = Math.max(font.stringWidth(MenuList.items[wrapped]), GameController2.halfWidth);
                drawSeparator(GameController2.halfWidth - width / 2, textY, width, font);
                selectionMarker.drawAt(0, textY + (lineHeight >> 1));
                Painter.setClip(x, top, areaWidth, listHeight); // restore list clip
            }
            // In state 18 this item blinks: the time between frames builds up, the item shows
            // while the total is above 1000 ms, and the total resets after 2000 ms.
            if (GameStateMachine.state == 18 && items[wrapped].equals(Resources.getString(570360135))) {
                if (lastHoldTime != -1L) {
                    holdMillis += System.currentTimeMillis() - lastHoldTime;
                }
                lastHoldTime = System.currentTimeMillis();
                if (holdMillis > 1000L) {
                    font.drawString(items[wrapped], centerX, textY, 17);
                    if (holdMillis > 2000L) {
                        holdMillis = 0L;
                    }
                }

            }
            // Outside that blinking case, an item equal to this string is never drawn.
            if (!items[wrapped].equals(Resources.getString(570360135))) {
                font.drawString(items[wrapped], centerX, textY, 17);
            }
            textY += lineHeight;
            if (index != last - 1) {
                textY += 6 + GameController2.menuItemSpacing;
            }

        }


        Painter.setClip(0, 0, GameController2.canvasWidth, GameController2.canvasHeight); // full-screen clip
        GameRenderer.rightPanel.setPosition(centerX, footerY);

    }

    public static int getSelectedIndex() {
        return selectedIndex;
    }

    public static String getSelectedItem() {
        if (items != null) {
            return items[selectedIndex];
        }
        return "";
    }

    public static void setSelectedIndex(int i) {
        scrollTo(i);
    }

    private static void scrollTo(int i) {
		int jump = 0;
		// A move of more than one step always repositions the window. A single step does so only
		// when the list scrolls and the target is outside the current window.
		if (Math.abs(selectedIndex - i) > 1) {
			jump = 1;
		} else if (visibleCount != itemCount) {
			int target = (i + items.length) % items.length;
			jump = 1;
			for (int slot = scrollOffset; slot < scrollOffset + visibleCount; slot++) {
				if ((slot + items.length) % items.length == target) {
					jump = 0;
					break;
				}
			}
		}
		int diff;
		if ((diff = selectedIndex - i) != 0) {
			Math.abs(diff);
		}
		int wrapped = (i + items.length) % items.length;
		if (jump != 0) {
			// A target beyond the first page goes to the bottom of the window when moving forward
			// and to the top otherwise. For example, with 4 visible items, moving from 4 to 5
			// gives scrollOffset 2. Wrapping to 0 resets the window, and other cases step back
			// one, never below 0.
			if (wrapped >= visibleCount) {
				if (wrapped > selectedIndex) {
					scrollOffset = wrapped - visibleCount + 1;
				} else {
					scrollOffset = wrapped;
				}
			} else if (wrapped == 0) {
				scrollOffset = 0;
			} else {
				scrollOffset = Math.max(--scrollOffset, 0);
			}
		}
		selectedIndex = wrapped;
	}

    public static void drawTitle(String heading) {
        if (heading == null) {
            return;
        }
        int[] bounds = new int[Layout.rectSize];

        if (!Layout.getRect(Layout.TITLE_ID, bounds)) {
            return;
        }
        int textWidth = GameStateMachine.currentScreen.stringWidth(heading);
        int max = Math.max(GameController2.halfWidth, textWidth);
        int x = GameController2.halfWidth - max / 2;

        // The band is moved down by a quarter of the underline tile's Sprite.bounds[5], read in
        // setup.
        int y = bounds[Layout.yIndex] + underlineOffset / 4;
        // The band is as wide as the heading but at least half the canvas. Tiles are placed every
        // underlineStep, which setup must already have measured.
        for (int offset = 0; offset < max; offset += underlineStep) {
            underlineTile.setPosition(x + offset, y);
            underlineTile.draw();
        }
        leftArrow.setPosition(x, y);
        leftArrow.draw();
        rightArrow.setPosition(x + max, y);
        rightArrow.draw();
        GameStateMachine.currentScreen.drawString(heading, GameController2.halfWidth, y, 3);
    }

    public static void drawSeparator(int x, int y, int width, Font2 font) {
        // The separator is placed at the middle of the font height, less 2 px.
        int sepY = y + (font.getHeight() >> 1);
        sepY -= 2;
        // Middle tiles are laid from x, and the last one is aligned to the right edge so the end
        // is covered. With width 50 and tile 8, tiles start at 0 to 40, then 42.
        for (int offset = 0; offset < width - separatorTileWidth; offset += separatorTileWidth) {
            separatorEndTile.drawAt(x + offset, sepY);
        }
        separatorEndTile.drawAt(x + width - separatorTileWidth, sepY);
        separatorTile.drawAt(x, sepY);
        separatorEnd.drawAt(x + width, sepY);
    }

    /**
     * The layout is rebuilt with Layout.relayout rather than load. The saved selection is then
     * reapplied through scrollTo, so the selected row is scrolled back into view.
     */
    public static void reset() {
        if (!active) {
            return;
        }
        int[] bounds = new int[Layout.rectSize];
        bounds[0]                   = 0;
        bounds[Layout.yIndex]      = 0;
        bounds[Layout.widthIndex]  = GameController2.canvasWidth;
        bounds[Layout.heightIndex] = GameController2.canvasHeight - bounds[Layout.yIndex];

        Layout.relayout();
        Layout.select(Layout.ROOT);
        Layout.getRect(Layout.contentId, bounds);

        // The index is saved first because setup puts the selection back to 0.
        int index = selectedIndex;
        setup(items, title, text,
              bounds[0], bounds[Layout.widthIndex], bounds[Layout.heightIndex]);

        scrollTo(index);
    }
}
