/**
 * Drives per-frame input and drawing for a set of static screens (high-score list, name entry,
 * option carousel, result screen) and for the shared side panels, bars and arrows. update(keys)
 * passes the key state to each screen's handler and advances the shared sprites. render() then
 * draws the screens, with LevelSelect, the panels, the bars and the arrows painted last so they
 * sit on top. hideAll clears every screen flag and parks the shared sprites off-screen, so opening
 * screens call it first. initialize must run before hideAll, because hideAll dereferences the four
 * panel sprites without checks.
 */
public final class GameRenderer {

	// Images for the scrollbar
	private static Sprite2 titleImage = null;
	private static Sprite2 subtitleImage = null;
	private static Sprite2 footerImage = null;
	/**
	 * drawProgress draws nothing unless all four of these images are non-null, so the scrollbar
	 * stays hidden until initialize has loaded them.
	 */
	private static Sprite2 cursorImage = null;

	// Side panels
	public static Sprite leftPanel;
	public static Sprite rightPanel;
	/**
	 * The bars are private: render repositions them from markers 6 and 7 on the high-score screen,
	 * but they are drawn only while upperBarVisible or lowerBarVisible is set.
	 */
	private static Sprite upperBar;
	private static Sprite lowerBar;
	/**
	 * These flags gate drawing only; update advances each sprite whether or not it is visible, and
	 * hideAll clears all four flags.
	 */
	public static boolean leftPanelVisible = false;
	public static boolean rightPanelVisible = false;
	public static boolean upperBarVisible = false;
	public static boolean lowerBarVisible = false;
	public static Sprite leftArrow;
	public static Sprite rightArrow;
	/**
	 * Set only by initArrows and cleared by hideAll; it gates both updating and drawing of the two
	 * arrows.
	 */
	private static boolean arrowsVisible = false;

	// Scrolling text helpers for marquee effects
	static ScrollingText nameScroller = new ScrollingText();
	/**
	 * Each ScrollingText keeps its own marquee position and phase, so every independently
	 * scrolling line needs its own instance; resetScrollers restarts both.
	 */
	private static ScrollingText resultScroller = new ScrollingText();

	// Initialize common UI sprites and cached images
	public static void initialize() {
		SoundManager.preload(0);
		SoundManager.preload(0);
		SoundManager.preload(0);
		SoundManager.preload(0);

		// Create side panels
		leftPanel = new Sprite(3, 0);
		leftPanel.setAnimation(8);
		leftPanel.setPosition(0, 0);
		leftPanel.start();

		rightPanel = new Sprite(3, 0);
		rightPanel.setAnimation(9);
		rightPanel.setPosition(0, 0);
		rightPanel.start();

		// All four panels start at the origin; render later moves only the two bars, and hideAll
		// parks all four at (-1000,-1000).
		upperBar = new Sprite(3, 0);
		upperBar.setAnimation(10);
		upperBar.setPosition(0, 0);
		upperBar.start();

		lowerBar = new Sprite(3, 0);
		lowerBar.setAnimation(11);
		lowerBar.setPosition(0, 0);
		lowerBar.start();

		// Reset all text scrollers
		resetScrollers();

		// Preload scrollbar images
		Resources.batchLoading = true;

		// Each image is loaded only while its field is still null, so a repeated initialize reuses
		// the earlier images; batchLoading stays true across all four loads.
		if (titleImage == null) {
			titleImage = new Sprite2(Resources.getImage(33554764));
		}
		if (subtitleImage == null) {
			subtitleImage = new Sprite2(Resources.getImage(33554787));
		}
		if (footerImage == null) {
			footerImage = new Sprite2(Resources.getImage(33554835));
		}
		if (cursorImage == null) {
			cursorImage = new Sprite2(Resources.getImage(33554847));
		}

		Resources.batchLoading = false;
	}

	// Initialize arrow sprites
	public static void initArrows() {
		// The arrows are created once and survive hideAll, which only moves them away; they wait
		// at (-1000,-1000) until OptionMenu.draw places them on markers 11 and 12.
		if (leftArrow == null) {
			leftArrow = new Sprite(3, 0);
			leftArrow.setAnimation(28);
			leftArrow.setPosition(-1000, -1000);
			leftArrow.start();
		}
		if (rightArrow == null) {
			rightArrow = new Sprite(3, 0);
			rightArrow.setAnimation(29);
			rightArrow.setPosition(-1000, -1000);
			rightArrow.start();
		}
		// The flag is set on every call, so the arrows come back after hideAll even when the
		// sprites already exist.
		arrowsVisible = true;
	}

	/*
	 * Called each frame (main update loop). 'keys' is the bitmask of pressed
	 * keys.
	 */
	public static void update(int keys) {
		// MenuList, MapView, LoadingIndicator, ProgressScreen and LevelSelect receive the keys
		// every frame, while the high-score, name-entry, option and result screens are gated on
		// their flags here.
		MenuList.handleInput(keys);
		MapView.scroll(keys);

		// High score screen active
		if (HighScoreScreen.active && !GameController2.isOrientationMismatched()) {
			// Layout animation and input for the high-score screen both pause while
			// GameController2 reports an orientation mismatch.
			Layout.update(keys);

			// Move selection up
			if (SoftKeyManager.isPressed(256)) {
				// Scrolling up is clamped at row 0.
				HighScoreScreen.topIndex--;
				HighScoreScreen.topIndex = Math.max(0, HighScoreScreen.topIndex);
			// Move selection down
			} else if (SoftKeyManager.isPressed(128)) {
				// topIndex is capped at entryCount - visibleRows, so the visible window stays
				// inside the list; for example, 12 entries and 5 rows cap it at 7.
				HighScoreScreen.topIndex = Math.min(++HighScoreScreen.topIndex,
						HighScoreScreen.entryCount - HighScoreScreen.visibleRows);
			}

			// Left button: previous page
			if (SoftKeyManager.isPressed(64)) {
				// selectedIndex wraps within 0..pageIndex-1, so pageIndex serves as the page count
				// here; stepping back from 0 lands on pageIndex-1.
				if (--HighScoreScreen.selectedIndex < 0) {
					HighScoreScreen.selectedIndex = HighScoreScreen.pageIndex - 1;
				}
				// Reopens the screen with the label and value of the newly selected ItemList
				// entry.
				HighScoreScreen.open(ItemList.items[HighScoreScreen.selectedIndex].label,
						ItemList.items[HighScoreScreen.selectedIndex].value);
			}
			// Right button: next page
			else if (SoftKeyManager.isPressed(32)) {
				// Stepping past the last page wraps back to page 0.
				if (++HighScoreScreen.selectedIndex >= HighScoreScreen.pageIndex) {
					HighScoreScreen.selectedIndex = 0;
				}
				HighScoreScreen.open(ItemList.items[HighScoreScreen.selectedIndex].label,
						ItemList.items[HighScoreScreen.selectedIndex].value);
			}
		}

		LoadingIndicator.update(keys);
		ProgressScreen.update(keys);

		if (NameEntry.active) {
			Layout.update(keys);

			// Move the cursor
			if (SoftKeyManager.isPressed(32)) {
				// The cursor wraps across nameChars in both directions; with 3 slots, moving right
				// from index 2 returns to 0.
				if (++NameEntry.cursorIndex >= NameEntry.nameChars.length) {
					NameEntry.cursorIndex = 0;
				}
			} else if (SoftKeyManager.isPressed(64)) {
				if (--NameEntry.cursorIndex < 0) {
					NameEntry.cursorIndex = NameEntry.nameChars.length - 1;
				}
			} else if (SoftKeyManager.isPressed(128)) {
				// Increase char (cycle through A-Z, space)
				if (NameEntry.nameChars[NameEntry.cursorIndex] == ' ') {
					// Going up, a slot cycles space, A through Z, then back to space; slot 0 skips
					// the space and wraps Z to A, so cycling never blanks the first character.
					NameEntry.nameChars[NameEntry.cursorIndex] = 'A';
				} else if (NameEntry.nameChars[NameEntry.cursorIndex] == 'Z') {
					if (NameEntry.cursorIndex != 0) {
						NameEntry.nameChars[NameEntry.cursorIndex] = ' ';
					} else {
						NameEntry.nameChars[NameEntry.cursorIndex] = 'A';
					}
				} else {
					// Plain increment relies on A to Y being consecutive char codes.
					NameEntry.nameChars[NameEntry.cursorIndex]++;
				}
			} else if (SoftKeyManager.isPressed(256)) {
				// Decrease char
				if (NameEntry.nameChars[NameEntry.cursorIndex] == ' ') {
					// Going down reverses the cycle: space to Z, down to A, then space, with slot
					// 0 again wrapping A straight to Z.
					NameEntry.nameChars[NameEntry.cursorIndex] = 'Z';
				} else if (NameEntry.nameChars[NameEntry.cursorIndex] == 'A') {
					if (NameEntry.cursorIndex != 0) {
						NameEntry.nameChars[NameEntry.cursorIndex] = ' ';
					} else {
						NameEntry.nameChars[NameEntry.cursorIndex] = 'Z';
					}
				} else {
					NameEntry.nameChars[NameEntry.cursorIndex]--;
				}
			}
		}

		if (OptionMenu.isActive) {
			// State 5 is the slide transition started further down; while it runs, the four option
			// sprites are advanced instead of the layout.
			if (Layout.state == 5) {
				// When the transition reports done, the layout returns to state 1 and the
				// selection moves one step in the direction stored in mode. The text is then
				// rewrapped and mode reset to 0, so a new slide may start.
				if (Layout.transition.advance(keys)) {
					Layout.setState(1);

					// Transition finished: move the selection
					if (OptionMenu.mode == 2) {
						OptionMenu.selectedIndex = OptionMenu.nextIndex(OptionMenu.selectedIndex);
					} else if (OptionMenu.mode == 1) {
						OptionMenu.selectedIndex = OptionMenu.previousIndex(OptionMenu.selectedIndex);
					}

					MenuList.wrappedLines = GameStateMachine.mainScreen.wrap(
							OptionMenu.optionTexts[OptionMenu.selectedIndex],
							GameController2.canvasWidth);
					OptionMenu.mode = 0;
				} else {
					OptionMenu.highlightSpriteAlt.update(keys);
					OptionMenu.highlightSprite.update(keys);
					OptionMenu.normalSpriteAlt.update(keys);
					OptionMenu.normalSprite.update(keys);
				}
			} else {
				Layout.update(keys);
			}

			// Multiple options available
			if (OptionMenu.optionCount > 1) {
				// Next option
				if (SoftKeyManager.isPressed(32) && OptionMenu.mode == 0) {
					// A slide starts only when mode is 0, meaning no slide is running. Direction 4
					// with mode 2 moves to the next option, and direction 2 with mode 1 to the
					// previous one; refreshSprites rewinds the slide animations first.
					Layout.direction = 4;
					Layout.setState(5);
					OptionMenu.mode = 2;
					OptionMenu.refreshSprites();
				}
				// Previous option
				else if (SoftKeyManager.isPressed(64) && OptionMenu.mode == 0) {
					Layout.direction = 2;
					Layout.setState(5);
					OptionMenu.mode = 1;
					OptionMenu.refreshSprites();
				}
			}
		}

		if (ResultScreen.isActive) {
			Layout.update(keys);
		}

		LevelSelect.handleInput(keys);

		// Update side panels
		if (upperBar != null) {
			// The bars and panels are advanced whether or not their visibility flags are set.
			upperBar.update(keys);
		}
		if (lowerBar != null) {
			lowerBar.update(keys);
		}
		if (GameRenderer.leftPanel != null) {
			GameRenderer.leftPanel.update(keys);
		}
		if (rightPanel != null) {
			rightPanel.update(keys);
		}

		// Update arrows
		if (arrowsVisible && rightArrow != null && leftArrow != null) {
			leftArrow.update(keys);
			rightArrow.update(keys);
		}
	}

	/*
	 * Called each frame (main render loop). Draws UI and overlays depending on
	 * state.
	 */
	public static void render() {
		// Drawing order sets stacking: screens first, then LevelSelect, then panels, bars and
		// arrows over everything.
		MenuList.draw();
		MapView.paint();

		// Render high score screen
		if (HighScoreScreen.active) {
			int lineHeight = HighScoreScreen.font.getHeight();
			Canvas2.resetClip();

			Canvas2.clear(0x17252E);
			Layout.paint();
			MenuList.drawTitle(HighScoreScreen.title);

			// barY stays 0 unless the pagination marker is visible, so the bars fall back to y 0
			// when marker 2 is hidden.
			int barY = 0;
			int listY = 0;

			// Header
			MarkerTrack headerMarker = Layout.getMarker(8);
			if (headerMarker.visible) {
				listY = headerMarker.getY();
				GameStateMachine.currentScreen.drawString(HighScoreScreen.headerText,
						HighScoreScreen.contentX, listY, 20);
				GameStateMachine.currentScreen.drawString(HighScoreScreen.footerText,
						HighScoreScreen.contentX + HighScoreScreen.contentWidth, listY, 24);
			}

			// Pagination text
			MarkerTrack paginationMarker = Layout.getMarker(2);
			if (paginationMarker.visible) {
				// barY is marker 2's top plus half a currentScreen line, and flag 3 both centres
				// fitting text and lifts it by half a line, so the status text is centred on barY;
				// both bars reuse the same y.
				barY = paginationMarker.getY() + GameStateMachine.currentScreen.getHeight() / 2;
				nameScroller.drawScrollingText(
						HighScoreScreen.statusText,
						paginationMarker.getX(), barY,
						paginationMarker.getWidth(),
						GameStateMachine.currentScreen, 3);
			}

			// Progress bars
			MarkerTrack topMarker = Layout.getMarker(6);
			if (topMarker.visible) {
				// Each bar is centred horizontally on its own marker (6 or 7).
				upperBar.setPosition(topMarker.getX() + topMarker.getWidth() / 2, barY);
			}

			MarkerTrack bottomMarker = Layout.getMarker(7);
			if (bottomMarker.visible) {
				lowerBar.setPosition(bottomMarker.getX() + bottomMarker.getWidth() / 2, barY);
			}

			// Detail label
			MarkerTrack phaseMarker = Layout.getMarker(10);
			if (phaseMarker.visible) {
				listY = phaseMarker.getY();
				GameStateMachine.currentScreen.drawString("#" + HighScoreScreen.footerPrefix,
						HighScoreScreen.contentX, listY);
			}

			// High score entries
			MarkerTrack listMarker = Layout.getMarker(Layout.contentId);
			if (listMarker.visible) {
				// contentX and contentWidth are written back each frame after the header and
				// footer have already used them, so those two strings use the previous frame's
				// values.
				HighScoreScreen.contentX = listMarker.getX();
				listY = listMarker.getY();
				HighScoreScreen.contentWidth = listMarker.getWidth();

				int nameWidth = 0;
				// Exactly visibleRows rows are drawn from topIndex, so rankLabels, entries and
				// entryValues must each hold at least topIndex + visibleRows items.
				for (int idx = HighScoreScreen.topIndex; idx < HighScoreScreen.topIndex
						+ HighScoreScreen.visibleRows; idx++) {
					GameStateMachine.rootScreen.drawString(
							HighScoreScreen.rankLabels[idx],
							HighScoreScreen.contentX, listY);
					// The entry name starts right after the rank label, measured with rootScreen's
					// font.
					nameWidth = GameStateMachine.rootScreen.stringWidth(
							HighScoreScreen.rankLabels[idx]);
					HighScoreScreen.font.drawString(
							HighScoreScreen.entries[idx],
							HighScoreScreen.contentX + nameWidth,
							listY, 20);
					GameStateMachine.rootScreen.drawString(
							HighScoreScreen.entryValues[idx]
									+ "",
							HighScoreScreen.contentX
									+ HighScoreScreen.contentWidth,
							listY, 24);

					// Rows step by lineHeight plus a 5-pixel gap, except after the last row, so
					// listY ends just below the list.
					listY += lineHeight;
					if (idx != HighScoreScreen.topIndex
							+ HighScoreScreen.visibleRows - 1) {
						listY += 5;
					}
				}

				if (HighScoreScreen.entries == null
						|| HighScoreScreen.entries.length == 0) {
					HighScoreScreen.font
							.drawString(HighScoreScreen.hintText,
									GameController2.halfWidth, listY, 17);
				}

				// Only lists longer than the window get a scrollbar, and this guard keeps the
				// divisor above 0. Percent is topIndex over the largest topIndex; for example,
				// topIndex 3 with a maximum of 6 gives 50.
				if (HighScoreScreen.entryCount > HighScoreScreen.visibleRows) {
					drawProgress(HighScoreScreen.topIndex * 100
							/ (HighScoreScreen.entryCount - HighScoreScreen.visibleRows));
				}
			}
		}

		LoadingIndicator.draw();
		ProgressScreen.draw();
		NameEntry.draw();
		OptionMenu.draw();

		// Result screen
		if (ResultScreen.isActive) {
			int lineHeight = 0;
			lineHeight = ResultScreen.resultFont.getHeight();
			// rect is filled by Layout.getRect: index 0 holds x, and yIndex, widthIndex and
			// heightIndex locate the other values; getRect returns false when the area is
			// unavailable.
			int[] rect = new int[Layout.rectSize];
			Canvas2.clear(0x17252E);
			Layout.paint();
			MenuList.drawTitle(ResultScreen.resultTitle);

			if (Layout.getRect(9, rect)) {
				// The two stat lines are centred vertically in area 9 by adding half the spare
				// height to its top; for example, height 60 with font heights 14 and 12 gives y0 =
				// top + 17.
				int labelHeight = GameStateMachine.mainScreen.getHeight() + GameStateMachine.currentScreen.getHeight();
				int availableHeight = rect[Layout.heightIndex];
				int y0 = rect[Layout.yIndex] + (availableHeight - labelHeight >> 1);
				// Both lines keep a 20-pixel margin on each side and use flag 1 to centre when
				// they fit; longer text scrolls with its own scroller.
				nameScroller.drawScrollingText(ResultScreen.statText1, 20, y0,
						GameController2.canvasWidth - 40,
						GameStateMachine.currentScreen, 1);
				resultScroller.drawScrollingText(ResultScreen.statText2, 20, y0
						+ GameStateMachine.currentScreen.getHeight(),
						GameController2.canvasWidth - 40,
						GameStateMachine.mainScreen, 1);
			}

			if (Layout.getRect(4, rect)) {
				GameStateMachine.mainScreen.drawString(ResultScreen.headerText, rect[0]
						+ rect[Layout.widthIndex] / 2,
						rect[Layout.yIndex], 1);
			}

			Layout.getRect(5, rect);

			if (Layout.getRect(Layout.statsArea, rect)) {
				// Phase 1 shows three label/value rows (score, streak, accuracy); phase 2 shows a
				// single rank row.
				if (LevelPlayer.phase == 1) {
					// Rows start half a resultFont line below the area top and step by lineHeight.
					int y = rect[Layout.yIndex]
							+ (ResultScreen.resultFont.getHeight() >> 1);

					ResultScreen.resultFont.drawString(
							ResultScreen.labelText1,
							rect[0], y, 2);
					// Each value is drawn immediately after its label, offset by the label's width
					// in resultFont.
					GameStateMachine.rootScreen
							.drawString(Integer.toString(LevelPlayer.scoreTotal), rect[0]
									+ ResultScreen.resultFont.stringWidth(
											ResultScreen.labelText1), y,
									2);

					int rightX = rect[0] + rect[Layout.widthIndex];
					GameStateMachine.rootScreen.drawString("\\"
							+ LevelPlayer.rank, rightX, y, 10);
					// The cursor icon sits left of the right-aligned rank text: rank width plus
					// cursorGap back from the area's right edge.
					int iconX = rightX - (GameStateMachine.rootScreen.stringWidth("\\"
							+ LevelPlayer.rank)
							+ LevelSelect.cursorGap);
					LevelSelect.cursorIcon.setPosition(iconX, y);
					LevelSelect.cursorIcon.draw();
					y += lineHeight;

					ResultScreen.resultFont
							.drawString(ResultScreen.labelText2,
									rect[0], y, 2);
					GameStateMachine.rootScreen
							.drawString(Integer.toString(LevelPlayer.bestStreak),
									rect[0]
											+ ResultScreen.resultFont
													.stringWidth(ResultScreen.labelText2),
									y, 2);
					y += lineHeight;

					ResultScreen.resultFont.drawString(ResultScreen.labelText3,
							rect[0], y, 2);
					int valueX = rect[0] + ResultScreen.resultFont
							.stringWidth(ResultScreen.labelText3);
					// For example, this prints "80% (40/50)": accuracyPercent, then good notes
					// over good plus missed.
					GameStateMachine.rootScreen
							.drawString(LevelPlayer.accuracyPercent + "% ("
									+ LevelPlayer.goodCount
									+ "/"
									+ (LevelPlayer.goodCount + LevelPlayer.missCount)
									+ ")",
									valueX, y, 2);
				} else if (LevelPlayer.phase == 2) {
					int y = rect[Layout.yIndex]
							+ (ResultScreen.resultFont.getHeight() >> 1);
					ResultScreen.resultFont.drawString(ResultScreen.rankLabel,
							rect[0], y, 2);
					GameStateMachine.rootScreen
							.drawString(ResultScreen.rankValue, rect[0]
									+ ResultScreen.resultFont
											.stringWidth(ResultScreen.rankLabel),
									y, 2);
				}
			}
		}

		LevelSelect.draw();

		// Draw side panels
		if (GameRenderer.rightPanelVisible) {
			rightPanel.draw();
		}
		if (leftPanelVisible) {
			leftPanel.draw();
		}
		if (upperBarVisible) {
			upperBar.draw();
		}
		if (lowerBarVisible) {
			lowerBar.draw();
		}

		// Both arrows must exist before they are drawn, and both are drawn together.
		if (arrowsVisible && rightArrow != null && leftArrow != null) {
			rightArrow.draw();
			leftArrow.draw();
		}
	}

	/**
	 * Deactivates every screen and parks the shared sprites at (-1000,-1000) with their flags
	 * cleared, then restarts both scrollers. The panels are dereferenced directly, so initialize
	 * must have run; the arrows, if any, are only moved, not discarded.
	 */
	public static void hideAll() {
		MenuList.active = false;
		MapView.active = false;
		HighScoreScreen.active = false;
		LoadingIndicator.active = false;
		ProgressScreen.active = false;
		NameEntry.active = false;
		OptionMenu.isActive = false;
		ResultScreen.isActive = false;
		LevelSelect.active = false;

		leftPanel.setPosition(-1000, -1000);
		rightPanel.setPosition(-1000, -1000);
		upperBar.setPosition(-1000, -1000);
		lowerBar.setPosition(-1000, -1000);

		if (leftArrow != null) {
			leftArrow.setPosition(-1000, -1000);
		}
		if (rightArrow != null) {
			rightArrow.setPosition(-1000, -1000);
		}

		rightPanelVisible = false;
		leftPanelVisible = false;
		upperBarVisible = false;
		lowerBarVisible = false;
		arrowsVisible = false;

		resetScrollers();
	}

	public static void resetScrollers() {
		nameScroller.reset();
		resultScroller.reset();
	}

	/**
	 * Draws a vertical scrollbar in scrollbarArea: subtitleImage tiled every 10 pixels as the
	 * track, titleImage 12 pixels above it, footerImage at its bottom edge, and cursorImage at
	 * percent of (height - 10). For example, height 110 and percent 50 put the cursor 50 pixels
	 * down. It returns silently if any image is missing or the area is unavailable.
	 */
	public static void drawProgress(int percent) {
		if (cursorImage == null || subtitleImage == null || titleImage == null
				|| footerImage == null) {
			return;
		}

		int[] rect = new int[Layout.rectSize];
		if (!Layout.getRect(Layout.scrollbarArea, rect)) {
			return;
		}

		int centerX = rect[0] + rect[Layout.widthIndex] / 2 - 5;
		int topY = rect[Layout.yIndex] - 12;
		int bottomY = rect[Layout.yIndex] + rect[Layout.heightIndex];
		for (int y = 0; y < rect[Layout.heightIndex]; y += 10) {
			subtitleImage.drawCentered(rect[0] + rect[Layout.widthIndex] / 2,
					rect[Layout.yIndex] + y);
		}
		titleImage.drawAt(centerX, topY);
		footerImage.drawAt(centerX, bottomY);

		int cursorY = percent * (rect[Layout.heightIndex] - 10) / 100;
		cursorImage.drawCentered(rect[0] + rect[Layout.widthIndex] / 2,
				rect[Layout.yIndex] + cursorY);
	}

	/**
	 * Re-runs layout for each active screen while keeping that screen's current state.
	 */
	public static void renderOverlay() {
		MenuList.reset();

		if (NameEntry.active) {
			Layout.relayout();
			// Name entry is restarted from MapView's stored parameters, but the typed characters
			// are saved first and put back afterwards so the restart keeps them.
			char[] nameChars = NameEntry.nameChars;
			NameEntry.start(MapView.mapKey, MapView.label,
					MapView.startX, MapView.startY, MapView.width,
					MapView.height, GameController2.halfHeight,
					MapView.source);
			NameEntry.nameChars = nameChars;
		}

		if (!NameEntry.active) {
			MapView.relayout();
		}

		if (HighScoreScreen.active) {
			Layout.relayout();
			Layout.select(Layout.ROOT);
			MarkerTrack listMarker = Layout.getMarker(Layout.contentId);
			// The high-score list is reinitialised from the list marker, widened by 10 pixels on
			// each side.
			HighScoreScreen.init(HighScoreScreen.title, HighScoreScreen.font,
					listMarker.getX() - 10, listMarker.getWidth() + 20,
					listMarker.getHeight());
		}

		ProgressScreen.relayout();
		if (OptionMenu.isActive) {
			Layout.relayout();
			MenuList.wrappedLines = GameStateMachine.mainScreen.wrap(
					OptionMenu.optionTexts[OptionMenu.selectedIndex],
					GameController2.canvasWidth);
		}
		if (ResultScreen.isActive) {
			Layout.relayout();
		}
		LevelSelect.reopen();
	}
}
