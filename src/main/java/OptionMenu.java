/**
 * A sliding carousel of text options, each with a flag that chooses between two sprite looks.
 * initOptions or initSequence must run first to load texts, flags, images and sprites; open then
 * resets the shared UI, wraps the selected text and loads the layout. GameRenderer.update starts a
 * slide on left/right keys by setting mode and layout state 5, then commits the new selectedIndex
 * when the transition ends. draw paints the selection and its neighbours on layout markers, and
 * release drops the loaded assets.
 */
final class OptionMenu {

	public static void open(String title) {
		// Reset UI and open by param
		GameRenderer.hideAll();
		// The selection always restarts at the first option; wrappedLines must be set here because
		// draw reads it every frame.
		selectedIndex = 0;
		OptionMenu.title = title;

		MenuList.wrappedLines = GameStateMachine.mainScreen.wrap(
				optionTexts[selectedIndex], GameController2.canvasWidth);

		refreshSprites();

		isActive = true;
		mode = 0;

		// The arrows must exist before draw positions them on markers 11 and 12.
		GameRenderer.initArrows();
		Layout.load(50331914);
	}

	public static void draw() {
		if (!isActive) {
			return;
		}

		Canvas2.resetClip();
		Painter.setColor(0);
		Canvas2.clear(0);

		Layout.paint();
		MenuList.drawTitle(OptionMenu.title);

		// i and count are reused as cursors walking around the ring of options, starting from the
		// selection.
		int i = OptionMenu.selectedIndex;
		int count = i;

		// Option display (no transition)
		if (OptionMenu.mode == 0) {
			// At rest, the selection is drawn 10 pixels below marker 2's centre: pointerImage if
			// its flag is set or there is only one option, otherwise hintImage.
			MarkerTrack bcMarker = Layout.getMarker(2);
			if (bcMarker.visible) {
				cursorX = bcMarker.getX() + bcMarker.getWidth() / 2;
				cursorY = bcMarker.getY() + bcMarker.getHeight() / 2;
				if (optionFlags[i] || optionCount == 1) {
					pointerImage.drawTransformed(cursorX, cursorY + 10, 3, 0);
				} else {
					OptionMenu.hintImage.drawTransformed(cursorX, cursorY + 10, 3, 0);
				}
			}
		}
		// Option display with transition
		else {
			// During a slide, the selection is drawn on marker 15 using the Alt sprites.
			MarkerTrack wbMarker = Layout.getMarker(15);
			if (wbMarker.visible) {
				cursorX = wbMarker.getX() + wbMarker.getWidth() / 2;
				cursorY = wbMarker.getY() + wbMarker.getHeight() / 2;
				if (optionFlags[count]) {
					highlightSpriteAlt.drawAt(cursorX, cursorY);
				} else {
					normalSpriteAlt.drawAt(cursorX, cursorY);
				}
			}
		}

		if (OptionMenu.optionCount > 1) {
			// Markers 4 and 6 show the first and second options before the selection. In a
			// backward slide (mode 1), marker 4 uses the sliding sprite and marker 14 brings in
			// the third option before.
			i = previousIndex(count);
			MarkerTrack wtMarker = Layout.getMarker(4);
			if (wtMarker.visible) {
				cursorX = wtMarker.getX() + wtMarker.getWidth() / 2;
				cursorY = wtMarker.getY() + wtMarker.getHeight() / 2;

				Sprite slideSprite;
				slideSprite = optionFlags[i] ? highlightSprite : normalSprite;

				Sprite restSprite;
				restSprite = optionFlags[i] ? arrowSprite : arrowSpriteAlt;

				if (OptionMenu.mode == 1) {
					slideSprite.drawAt(cursorX, cursorY);
				} else {
					restSprite.drawAt(cursorX, cursorY);
				}
			}

			MarkerTrack wleftMarker = Layout.getMarker(6);
			if (wleftMarker.visible) {
				cursorX = wleftMarker.getX() + wleftMarker.getWidth() / 2;
				cursorY = wleftMarker.getY() + wleftMarker.getHeight() / 2;
				i = previousIndex(i);
				if (optionFlags[i]) {
					arrowSprite.drawAt(cursorX, cursorY);
				} else {
					arrowSpriteAlt.drawAt(cursorX, cursorY);
				}
			}

			if (OptionMenu.mode == 1) {
				MarkerTrack textMarker = Layout.getMarker(14);
				cursorX = textMarker.getX() + textMarker.getWidth() / 2;
				cursorY = textMarker.getY() + textMarker.getHeight() / 2;
				count = previousIndex(i);
				if (optionFlags[count]) {
					arrowSprite.drawAt(cursorX, cursorY);
				} else {
					arrowSpriteAlt.drawAt(cursorX, cursorY);
				}
			}

			// Markers 5 and 7 mirror this on the right with the next and second-next options; in a
			// forward slide (mode 2), marker 14 shows the third option after.
			count = nextIndex(OptionMenu.selectedIndex);
			MarkerTrack wrightMarker = Layout.getMarker(5);
			if (wrightMarker.visible) {
				cursorX = wrightMarker.getX() + wrightMarker.getWidth() / 2;
				cursorY = wrightMarker.getY() + wrightMarker.getHeight() / 2;
				Sprite slideSprite;
				slideSprite = optionFlags[count] ? highlightSprite : normalSprite;

				Sprite restSprite;
				restSprite = optionFlags[count] ? arrowSprite : arrowSpriteAlt;

				if (OptionMenu.mode == 2) {
					slideSprite.drawAt(cursorX, cursorY);
				} else {
					restSprite.drawAt(cursorX, cursorY);
				}
			}

			i = nextIndex(count);
			MarkerTrack bottomLeft = Layout.getMarker(7);
			if (bottomLeft.visible) {
				cursorX = bottomLeft.getX() + bottomLeft.getWidth() / 2;
				cursorY = bottomLeft.getY() + bottomLeft.getHeight() / 2;
				if (optionFlags[i]) {
					arrowSprite.drawAt(cursorX, cursorY);
				} else {
					arrowSpriteAlt.drawAt(cursorX, cursorY);
				}
			}

			if (OptionMenu.mode == 2) {
				MarkerTrack markerRight = Layout.getMarker(14);
				cursorX = markerRight.getX() + markerRight.getWidth() / 2;
				cursorY = markerRight.getY() + markerRight.getHeight() / 2;
				int nextIndex = nextIndex(i);
				if (optionFlags[nextIndex]) {
					arrowSprite.drawAt(cursorX, cursorY);
				} else {
					arrowSpriteAlt.drawAt(cursorX, cursorY);
				}
			}

			MarkerTrack leftBar = Layout.getMarker(11);
			if (leftBar.visible) {
				GameRenderer.leftArrow.setPosition(
						leftBar.getX() + leftBar.getWidth() / 2,
						leftBar.getY() + leftBar.getHeight() / 2);
			}

			MarkerTrack rightBar = Layout.getMarker(12);
			if (rightBar.visible) {
				GameRenderer.rightArrow.setPosition(
						rightBar.getX() + rightBar.getWidth() / 2,
						rightBar.getY() + rightBar.getHeight() / 2);
			}
		}

		// When pageIndex is -1 the counter follows the selection; for example, selection 2 after
		// initOptions reads "3/16". Otherwise it shows the fixed pageIndex over pageCount.
		MarkerTrack tlMarker = Layout.getMarker(8);
		if (tlMarker.visible) {
			GameStateMachine.currentScreen.drawString(
					(pageIndex == -1 ? OptionMenu.selectedIndex + 1
							: pageIndex)
							+ "/" + pageCount, GameController2.halfWidth,
					tlMarker.getY(), 0x11);
		}

		MarkerTrack tcMarker = Layout.getMarker(1);
		if (tcMarker.visible) {
			int y = tcMarker.getY();

			// Row 0 of wrappedLines is the text; rows 1 and 2 give each line's start offset and
			// length, and lines are stacked at mainScreen line height.
			char[] lines = MenuList.wrappedLines[0];
			char[] offsets = MenuList.wrappedLines[1];
			char[] lengths = MenuList.wrappedLines[2];
			for (int idx = 0; idx < MenuList.wrappedLines[1].length; idx++) {
				GameStateMachine.mainScreen.drawChars(lines, offsets[idx],
						lengths[idx], GameController2.halfWidth, y,
						tcMarker.getX(), tcMarker.getY(),
						GameController2.canvasWidth,
						GameController2.canvasHeight, 1);
				y += GameStateMachine.mainScreen.getHeight();
			}
		}
	}

	/**
	 * Wraps by modulo over optionTexts.length; with 16 options, 15 goes to 0.
	 */
	public static int nextIndex(int i) {
		return (i + 1) % optionTexts.length;
	}

	/**
	 * Wraps -1 to the last index.
	 */
	public static int previousIndex(int i) {
		i--;
		if (i < 0) {
			return optionTexts.length - 1;
		}
		return i;
	}

	/**
	 * Sets up a fixed list of 16 options with a "n/16" counter driven by the selection. The flags
	 * array is stored by reference and must hold 16 entries. Texts come from consecutive string
	 * ids, except that index 10 gets a substitute string when completeSonglist is false. Each
	 * sleep pauses the calling thread for 50 ms and ignores interruption.
	 */
	public static void initOptions(boolean[] open) {
		try {
			Thread.sleep(50L);
		} catch (Exception e) {
		}
		pageCount = 16;
		pageIndex = -1;

		try {
			Thread.sleep(50L);
		} catch (Exception e) {
		}
		optionCount = 16;
		optionTexts = new String[16];
		optionFlags = open;

		Resources.batchLoading = true;
		hintImage = new Sprite2(Resources.getImage(0x200010F));
		try {
			Thread.sleep(50L);
		} catch (Exception e) {
		}
		pointerImage = new Sprite2(Resources.getImage(0x2000110));

		for (int i = 0; i < 16; i++) {
			if (!GameController2.completeSonglist && i == 10) {
				optionTexts[i] = Resources.getString(0x21FF020A);
			} else {
				optionTexts[i] = Resources.getString(i + 0x21FF0111);
			}
		}

		try {
			Thread.sleep(50L);
		} catch (Exception e) {
		}
		Resources.batchLoading = false;

		highlightSprite = new Sprite(3, 0);
		highlightSprite.setAnimation(31, false);
		highlightSpriteAlt = new Sprite(3, 0);
		highlightSpriteAlt.setAnimation(32, false);

		try {
			Thread.sleep(50L);
		} catch (Exception e) {
		}

		normalSprite = new Sprite(3, 0);
		normalSprite.setAnimation(33, false);
		normalSpriteAlt = new Sprite(3, 0);
		normalSpriteAlt.setAnimation(34, false);

		try {
			Thread.sleep(50L);
		} catch (Exception e) {
		}

		// The resting sprites reuse animations 31 and 33 as separate instances, so refreshSprites
		// can rewind the sliding sprites without disturbing them.
		arrowSprite = new Sprite(3, 0);
		arrowSprite.setAnimation(31, false);
		arrowSpriteAlt = new Sprite(3, 0);
		arrowSpriteAlt.setAnimation(33, false);

		try {
			Thread.sleep(50L);
		} catch (Exception e) {
		}
	}

	/**
	 * Like initOptions, but sized by its arguments: prevPages sets both the option count and the
	 * counter total, and basePages a fixed counter value. Texts are read from getReadyIndex + i,
	 * are all null when getReadyIndex is -1, and become the substitute string for type 10 when
	 * completeSonglist is false.
	 */
	public static void initSequence(int getReadyIndex, boolean[] openFlags,
			int basePages, int prevPages, byte type) {
		try {
			Thread.sleep(50L);
		} catch (Exception e) {
		}
		pageCount = prevPages;
		pageIndex = basePages;
		// A fixed counter shrinks the list to one option; for example, basePages 3 and prevPages 8
		// show "3/8" with a single option.
		if (basePages != -1) {
			prevPages = 1;
		}

		try {
			Thread.sleep(50L);
		} catch (Exception e) {
		}
		optionCount = prevPages;
		optionTexts = new String[prevPages];
		optionFlags = openFlags;

		Resources.batchLoading = true;
		OptionMenu.hintImage = new Sprite2(Resources.getImage(0x200010F));
		try {
			Thread.sleep(50L);
		} catch (Exception e) {
		}
		pointerImage = new Sprite2(Resources.getImage(0x2000110));

		for (int i = 0; i < prevPages; i++) {
			if (getReadyIndex == -1) {
				optionTexts[i] = null;
			} else {
				if (!GameController2.completeSonglist) {
					System.out.println("text_id_base: " + getReadyIndex);
					if (type == 10) {
						optionTexts[i] = Resources.getString(0x21FF020A);
						continue;
					}
				}
				optionTexts[i] = Resources.getString(getReadyIndex + i);
			}
		}

		try {
			Thread.sleep(50L);
		} catch (Exception e) {
		}
		Resources.batchLoading = false;

		highlightSprite = new Sprite(3, 0);
		highlightSprite.setAnimation(31, false);
		highlightSpriteAlt = new Sprite(3, 0);
		highlightSpriteAlt.setAnimation(32, false);

		try {
			Thread.sleep(50L);
		} catch (Exception e) {
		}

		normalSprite = new Sprite(3, 0);
		normalSprite.setAnimation(33, false);
		normalSpriteAlt = new Sprite(3, 0);
		normalSpriteAlt.setAnimation(34, false);

		try {
			Thread.sleep(50L);
		} catch (Exception e) {
		}

		arrowSprite = new Sprite(3, 0);
		arrowSprite.setAnimation(31, false);
		arrowSpriteAlt = new Sprite(3, 0);
		arrowSpriteAlt.setAnimation(33, false);

		try {
			Thread.sleep(50L);
		} catch (Exception e) {
		}
	}

	/**
	 * After this, an init method must run again before draw or refreshSprites, since both
	 * dereference these fields.
	 */
	public static void release() {
		hintImage = null;
		pointerImage = null;
		normalSprite = null;
		highlightSprite = null;
		normalSpriteAlt = null;
		highlightSpriteAlt = null;
		arrowSprite = null;
		arrowSpriteAlt = null;
		MenuList.wrappedLines = null;
	}

	/**
	 * Rewinds the four sliding sprites so each slide animation plays from its start.
	 */
	public static void refreshSprites() {
		highlightSprite.rewind();
		normalSprite.rewind();
		highlightSpriteAlt.rewind();
		normalSpriteAlt.rewind();
	}

	public static boolean isActive;
	private static int cursorX;
	private static int cursorY;
	private static Sprite2 pointerImage;
	/**
	 * -1 makes the counter follow selectedIndex; any other value is shown as is.
	 */
	private static int pageIndex;
	private static int pageCount;
	/**
	 * Per-option flag choosing the highlight or normal look; it must be at least as long as
	 * optionTexts.
	 */
	private static boolean[] optionFlags;
	private static Sprite2 hintImage;
	public static String[] optionTexts;
	public static int selectedIndex;
	public static int optionCount;
	private static String title;
	/**
	 * 0 means idle, 1 sliding to the previous option, 2 sliding to the next.
	 */
	public static int mode;
	public static Sprite normalSprite;
	public static Sprite highlightSprite;
	public static Sprite normalSpriteAlt;
	public static Sprite highlightSpriteAlt;
	private static Sprite arrowSprite;
	private static Sprite arrowSpriteAlt;
}
