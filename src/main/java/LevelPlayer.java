/*
 * Runs one level of a rhythm game with three playable lanes, all from static state. resetLevel
 * loads the song audio, images and sprites. It then calls loadChart to parse tempo steps and notes
 * into the per-row bit masks of laneFlags, and derives rank cutoffs from the summed baseScore.
 * layout must run next, because it fills the perspective tables and lane positions that draw and
 * showFlash read. Each frame, update turns elapsed time or the audio media time into
 * scrollPosition (12 rows per step), scores missed rows and hold ticks, and feeds key states
 * through handleLaneInput into tryHit; once phase reaches 1 it computes accuracy and rank and
 * returns the next screen number.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class LevelPlayer {

	/**
	 * Score goals indexed by difficulty through scoreTargets, and the ceiling that tryHit and
	 * resetLevel put on comboStep.
	 */
	private static final int
	EASY_SCORE_TARGET = 25000,
	MEDIUM_SCORE_TARGET = 35000,
	HARD_SCORE_TARGET = 40000,

	MAX_COMBO_STEP = 4;

	private static final int[] scoreTargets = {EASY_SCORE_TARGET, MEDIUM_SCORE_TARGET, HARD_SCORE_TARGET};

	/**
	 * Starting comboStep for each player category 0 to 4; resetLevel also stores it as
	 * baseMultiplier, which resetStreak returns to.
	 */
	private static final int[] startComboSteps = {2, 3, 1, 1, 3};

	/**
	 * Per-category factor that scales every hit and every hold tick while inHoldMode is on.
	 */
	private static final int[] boostMultipliers = {2, 2, 3, 6, 6};

	/**
	 * Head sprite image ids for categories 0 to 3; category 4 and the other challenge case pick
	 * entry 1 or 3 at random instead.
	 */
	private static final int[] scoreSteps = {10, 11, 12, 13};

	/**
	 * Image id of the mode icon for each screenMode; resetLevel keeps only the current one loaded.
	 */
	private static final int[] laneColors = {7, 8, 9};

	/**
	 * Resource ids indexed by player category, read by loadFrameTable.
	 */
	private static final int[] chartIds = {622133546, 622133547, 622133548, 622133549, 622133550};

	public static boolean challengeSong = false;

	/**
	 * Scratch values of the bpmRounding conversion in loadChart.
	 */
	private static int lastTempo = -1;
	private static int tempoStep = -1;
	/**
	 * update sets 1 when boost mode ends and 4 when it starts; when the head sprite finishes while
	 * this is 3, it falls back to 4 or 1 by inHoldMode.
	 */
	public static byte state = 0;
	/**
	 * Image id and flag of the loaded head sprite image, kept across levels so resetLevel unloads
	 * it only when a different one is needed; -1 means none loaded yet.
	 */
	private static int lastSpriteId = -1;
	private static int lastSpriteFlag = -1;
	/**
	 * screenMode whose laneColors image is loaded, -1 before the first level.
	 */
	private static int lastScreenMode = -1;

	public static boolean separatePlayKeys;

	public static boolean easyHits;

	public static boolean scoringDisabled;

	public static boolean noMissPenalty;

	public static boolean maxMultiplier;

	public static boolean showStats;

	public static boolean singleKeyPress;

	public static boolean unlockAllSongs;

	public static boolean statsKey;
	public static boolean debugMarker;
	public static boolean onlyTwoDifficulties;

	public static int rank2Score;

	public static int rank3Score;

	public static int rank4Score;

	public static int rank5Score;
	/**
	 * 0 while playing, 1 once the level ends (update then computes rank), 2 to leave for screen
	 * 104.
	 */
	public static byte phase = -1;

	/**
	 * 1.0 in the 16.16 fixed point used by FixedMath and scrollRemainder.
	 */
	private static final int fixedOne = 0x10000;

	private static int elapsedTicks;

	/**
	 * Second Sprite argument for each lane's note sprites; laneOrderB does the same for the lane
	 * button and hold sprites.
	 */
	private static int[] laneOrderA = {2, 1, 0, 3};

	private static int[] laneOrderB = {2, 1, 0, 2};

	public static int scoreTotal;

	public static char[] scoreDigits = new char[7];
	private static int scoreRemainder;
	public static int comboStep;

	/**
	 * comboStep value restored when a streak breaks, and the base that streak / 10 is added to.
	 */
	private static int baseMultiplier;

	public static int comboCount;

	private static int scoreAccum;

	private static int holdAccum;

	public static int streak;

	public static char[] streakDigits = new char[5];

	public static int bestStreak;
	public static int noteHits;

	public static int missedNotes;
	public static int goodCount;
	public static int missCount;

	private static int wrongPressCount;

	public static int noteCount;
	public static int accuracyPercent;

	public static int baseScore;

	public static byte rank;

	/**
	 * Row span of the hold being played in each lane: first is the head row (-1 for none), second
	 * the length in rows.
	 */
	private static IntPair[] holdRanges;
	private static int breakCount;

	private static int breakStreak;

	/**
	 * Boost meter from 0 to 100; it gains 25 per completed phrase, and at least 50 is needed to
	 * start boost mode.
	 */
	private static int holdMeter;

	public static boolean inHoldMode;

	public static int holdMultiplier;

	public static int boostCount;
	/**
	 * Boost time left in rows; 384 rows equal a full meter, so a meter of 50 gives 192.
	 */
	private static int holdEnergy;

	/**
	 * Number of entries filled in pauseMarkers.
	 */
	private static int tileCount;

	/**
	 * Sections read from lane-7 chart records, at most 16, with start and length in chart time.
	 */
	private static TileInfo[] pauseMarkers;

	/**
	 * Phrase notes hit since the last completed or broken phrase.
	 */
	private static int phraseNoteCount;

	// Per-row note flags of each lane
	private static int[][] laneFlags;

	/**
	 * Tempo value per tempo index; stepLengths picks one for every step.
	 */
	private static int[] stepTimes;

	/**
	 * Number of tempo values read; stepTimes has one extra entry.
	 */
	private static int trackCount;

	/**
	 * Tempo index of every step; the four padding steps at the end use index 0.
	 */
	private static int[] stepLengths;

	/**
	 * Clock time at which each step starts, the running sum of stepTimes divided by 1000, compared
	 * against scrollDistance.
	 */
	private static int[] stepStarts;

	/**
	 * Chart time units per step; a step spans 12 rows, so row = time * 12 / ticksPerBeat.
	 */
	private static int ticksPerBeat;

	/**
	 * Steps in the chart plus four padding steps appended by loadChart.
	 */
	private static int stepCount;

	/**
	 * Rows in every laneFlags lane, stepCount * 12.
	 */
	private static int stepLimit;

	private static int tempoCurrent;

	/**
	 * Playback clock in the unit of stepStarts; resetLevel starts it at hqOffset or midiOffset,
	 * and rows scroll only once it is positive.
	 */
	private static int scrollDistance;

	/**
	 * Whole rows scrolled; update rebuilds it each frame from the current step.
	 */
	private static int scrollPosition;

	/**
	 * scrollPosition at the end of the last miss scan, so each row is scanned once.
	 */
	private static int prevScrollPosition;

	/**
	 * Fraction of a row past scrollPosition in 16.16, used by draw to place rows between table
	 * slots.
	 */
	private static int scrollRemainder;

	/**
	 * Index of the step the clock is in.
	 */
	private static int scrollLimit;

	public static int midiOffset = 0;

	public static int hqOffset = 0;

	public static int trackDelay = 0;

	public static int resumeDelay = 0;

	/** Clock value the countdown of state 102 starts from (set to hqOffset there). */
	public static int currentTime;

	public static boolean prepareMidi = false;

	public static boolean prepareHq = false;

	public static boolean bpmRounding = false;

	public static boolean bpmRoundingHalf = false;

	public static int msqnError = 0;

	public static boolean fullMode = true;

	/**
	 * Row of the note the last key press hit; companion hits in the other lanes use it.
	 */
	private static int lastHitTick;

	/**
	 * Byte offset of the tempo and step block in the chart stream, just past the header's size
	 * table.
	 */
	private static int chartDataOffset;

	/**
	 * Bytes between that offset and the note block of the chosen difficulty.
	 */
	private static int chartDataSkip = 0;

	/**
	 * True when the loaded sound handle's masked bits equal 184549376; bpmRounding applies only
	 * then.
	 */
	private static boolean midiAudio = false;

	private static Sprite headSprite;

	private static Sprite[] laneSprites;

	private static Sprite[] holdSprites;

	private static Sprite[] flashSprites;

	private static Sprite[][] laneSpritesA;

	private static Sprite[][] laneSpritesB;

	private static Sprite leftDisplay;

	private static Sprite rightDisplay;

	private static Sprite counterA;

	private static Sprite counterB;

	private static Sprite counterC;

	private static Sprite modeIcon;

	private static Sprite hudIcon;

	private static Effect[] effectPool;

	/**
	 * Slot-to-slot step of laneX, so a row's y is laneX[slot] plus scrollRemainder times
	 * laneDx[slot].
	 */
	private static int[] laneDx;

	/**
	 * Vertical offset of each of the 36 visible slots below midY, in 16.16, filled by layout.
	 */
	private static int[] laneX;

	/**
	 * Horizontal spread from midX per slot (laneY) and its slot-to-slot step (laneDy), both 16.16.
	 */
	private static int[] laneDy;

	private static int[] laneY;

	/**
	 * Width of the beat line at each slot, 16.16.
	 */
	private static int[] laneScale;

	private static int leftX;

	private static int leftY;

	private static int midX;

	private static int midY;

	private static int rightX;

	private static int rightY;

	private static int midWidth;

	private static int laneWidth;

	private static int laneHeightDelta;

	private static int trackHeight;

	private static int leftEdge;

	private static int rightEdge;

	private static int edgeSpan;

	public static int centerX;

	public static int centerY;

	public static int cursorX;

	public static int cursorY;

	private static int cursorOriginX;

	private static int cursorOriginY;

	private static int[] laneBaseX;
	public static int[] laneBaseY;

	public static int shadowX;
	public static int shadowY = -200;

	public static int bottomHalfWidth = 35;

	public static int topHalfWidth = 110;

	public static int innerWidth;

	public static int outerWidth;

	public static int innerHeight = 40;

	public static int outerHeight;

	public static int innerHeightB = 200;

	public static int outerHeightB = 150;

	public static int leftOffsetX = -66;

	public static int leftOffsetY = -30;

	public static int midOffsetX;

	public static int midOffsetY = -30;
	public static int rightOffsetX = 66;
	public static int rightOffsetY = -30;

	private static int hudOffset;

	public static int soundHandle;

	private static byte[] laneHeld = new byte[4];

	/**
	 * Animation bits per lane: 1 a tap hit and 2 a hold hit, both played by holdSprites; 4 the
	 * flash played by flashSprites.
	 */
	private static byte[] laneState = new byte[4];

	/**
	 * Rows a press may reach ahead of scrollPosition (lookAhead) and behind it (lookBack);
	 * lookBack also sets how far behind a row must be before the miss scan judges it.
	 */
	private static int lookAhead;
	private static int lookBack;

	/**
	 * Slot shift from layout that places the row at scrollPosition just above the lane buttons.
	 */
	private static int rowOffset;

	/**
	 * -1 before playback starts, 0 once play was requested, 1 once the clock may advance.
	 */
	private static byte soundState = -1;

	private static int nextScreen;

	/**
	 * Time accumulated while the polled media time stands still.
	 */
	private static int stallTime = 0;

	private static int previousPosition;

	private static int stepElapsed;

	private static int elapsedFixed;

	private static int durationFixed;

	private static int elapsedUnits;

	/**
	 * Factor by which elapsedUnits was halved so that its shift into 16.16 stays within int range.
	 */
	private static int unitShift;

	public static boolean pollSound = false;
	public static boolean waitSound = false;

	public static int timeSyncOffset = 0;

	public static boolean timeSyncAfterInterrupt = false;
	public static boolean timeSyncOffsetAfterInterrupt = false;

	private static boolean leftKeyHeld;
	private static boolean centerKeyHeld;
	private static boolean rightKeyHeld;

	/**
	 * Scratch values of the note pass in draw.
	 */
	private static int hitLaneRow = 0;
	private static int hitLaneCol = 0;
	private static int hitNoteY = 0;
	private static int hitNoteX = 0;
	private static int hitFlags = 0;
	private static int hitRow = 0;
	private static int hitTick = 0;
	public static int boundsBottom;
	public static int boundsTop;

	static {
		int[] zeros = {0, 0, 0};
		int[] indices = {0, 1, 2, 3, 4, 5, 6, 7, 8};
		(new int[1])[0] = 9;
	}

	/**
	 * Score limit by difficulty 0 to 2; any other difficulty throws. With onlyTwoDifficulties, difficulty 2 uses
	 * the stage 1 limit, matching loadChart's choice of the difficulty 1 chart.
	 */
	public static int getDifficultyLimit() {
		switch (GameController.difficulty) {
			case 0:
				return scoreTargets[0];
			case 1:
				return scoreTargets[1];
			case 2:
				return onlyTwoDifficulties ? scoreTargets[1] : scoreTargets[2];
			default:
				throw new RuntimeException();
		}
	}

	/**
	 * chartIds has five entries, so the category must be 0 to 4.
	 */
	public static int[] loadFrameTable() {
		return Resources.getResourceIds(chartIds[GameController.playerSave.getCategory()]);
	}

	/**
	 * Must run before layout and the first update: it allocates laneBaseX, laneBaseY, laneDx and
	 * laneX, which layout fills, and sets lastSpriteId, which layout reads.
	 */
	public static void resetLevel() {
		laneBaseX = new int[4];
		laneBaseY = new int[4];
		laneDx = new int[36];
		laneX = new int[36];

		// A first of -1 marks a lane as having no hold in progress.
		holdRanges = new IntPair[4];

		for (int i = 0; i < 4; i++) {
			if (holdRanges[i] == null)
				holdRanges[i] = new IntPair();

			holdRanges[i].first = -1;
		}
		for (int i = 0; i < 4; i++) {
			laneHeld[i] = 0;
			laneState[i] = 0;
		}

		scoreTotal = 0;
		baseScore = 0;
		scoreRemainder = 0;

		// With maxMultiplier the multiplier starts at the cap, and resetStreak then never lowers
		// it.
		comboStep = maxMultiplier ? MAX_COMBO_STEP : startComboSteps[GameController.playerSave.getCategory()];
		baseMultiplier = comboStep;
		holdMultiplier = boostMultipliers[GameController.playerSave.getCategory()];
		comboCount = 0;
		scrollRemainder = 0;
		scrollLimit = 500;
		scrollPosition = 0;
		lastHitTick = 0;
		prevScrollPosition = scrollPosition;

		boolean sel;
		// sel is false for a song whose sound id has the masked bits 184549376 and, when a
		// download is played, for download formats 4 and 6.
		if (GameController2.networkEnabled) {
			if (GameController.paused && GameController.currentIndex >= 0)
				sel = ((soundHandle = SongTable.songSoundIds[GameController.currentIndex]) & 0x1f000000) != 184549376;
			else
				sel = GameController2.downloadFormat != 4 && GameController2.downloadFormat != 6;
		} else
			sel = ((soundHandle = SongTable.songSoundIds[GameController.currentIndex]) & 0x1f000000) != 184549376;

		// Opening clock offset: hqOffset when sel holds, otherwise midiOffset.
		scrollDistance = 0 + (sel ? hqOffset : midiOffset);

		noteHits = 0;
		missedNotes = 0;
		wrongPressCount = 0;
		goodCount = 0;
		missCount = 0;
		accuracyPercent = 0;
		rank = 0;
		streak = 0;
		bestStreak = 0;
		phraseNoteCount = 0;
		breakCount = 0;
		breakStreak = 0;
		inHoldMode = false;
		boostCount = 0;
		holdMeter = 0;
		holdAccum = 0;
		scoreAccum = 0;
		lookAhead = 6;
		lookBack = 9;
		soundState = -1;
		// soundHandle is cleared after the offset choice; the sound branch below sets it again.
		soundHandle = 0;
		elapsedTicks = 0;
		stallTime = 0;
		phase = 0;
		System.gc();

		// A downloaded song is loaded into a player from DownloadCache.data[1] under the negated
		// playerSave.code, with a format chosen from downloadFormat; a bundled song is preloaded
		// by id. midiAudio follows the same handle test as sel.
		if (GameController2.networkEnabled) {
			SoundManager.release(soundHandle);
			if (GameController.paused && GameController.currentIndex >= 0) {
				SoundManager.preload(soundHandle = SongTable.songSoundIds[GameController.currentIndex]);
				midiAudio = (soundHandle & 0x1f000000) == 184549376;
				// prepareMidi and prepareHq decide per audio kind whether the player is prefetched
				// and rewound now rather than at the first update.
				if (prepareMidi && midiAudio || prepareHq && !midiAudio) {
					SoundManager.prefetch(soundHandle);
					SoundManager.rewind(soundHandle);
				}
			} else {
				int format;
				if (GameController2.downloadFormat != 0 && GameController2.downloadFormat != 7) {
					if (GameController2.downloadFormat == 2) {
						format = 234881024;
						midiAudio = false;
					} else {
						format = 184549376;
						midiAudio = true;
					}
				} else {
					format = 167772160;
					midiAudio = false;
				}
				SoundManager.loadPlayer(soundHandle = -GameController.playerSave.code, DownloadCache.data[1], format);
				if (prepareMidi && midiAudio || prepareHq && !midiAudio) {
					SoundManager.prefetch(soundHandle);
					SoundManager.rewind(soundHandle);
				}
			}
			// Release the downloaded audio data once it has been handed to the player
			if (DeviceConfig.lowMemory && DownloadCache.data != null) {
				DownloadCache.data[1] = null;
			}
		} else {
			SoundManager.preload(soundHandle = SongTable.songSoundIds[GameController.currentIndex]);
			midiAudio = (soundHandle & 0x1f000000) == 184549376;
		}
		System.gc();
		ProgressScreen.show(Resources.getString(570360257), null, null);

		// Category 4, or with completeSonglist category 2 with code 503, marks a challengeSong,
		// which update measures against getDifficultyLimit; those pick one of two head images at
		// random.
		int category = GameController.playerSave.getCategory();
		int imageId;
		if (GameController2.completeSonglist) {
			if (category == 4) {
				challengeSong = true;
				imageId = RandomSource.nextInt(2) == 0 ? scoreSteps[1] : scoreSteps[3];
			} else if (category == 2 && GameController.playerSave.code == 503) {
				challengeSong = true;
				imageId = RandomSource.nextInt(2) == 0 ? scoreSteps[1] : scoreSteps[3];
			} else {
				challengeSong = false;
				imageId = scoreSteps[category];
			}
		} else if (category == 4) {
			challengeSong = true;
			imageId = RandomSource.nextInt(2) == 0 ? scoreSteps[1] : scoreSteps[3];
		} else {
			challengeSong = false;
			imageId = scoreSteps[category];
		}

		// The previous head image is unloaded only when it differs, so replaying the same category
		// keeps it loaded.
		if (lastSpriteId >= 0 && (imageId != lastSpriteId || lastSpriteFlag != 0)) {
			ImageCache.unload(lastSpriteId, lastSpriteFlag);
		}
		ImageCache.load(imageId, 0);
		lastSpriteId = imageId;
		lastSpriteFlag = 0;

		GameController.screenMode = GameController.playerSave.getSubLevel();
		// The mode icon image is swapped only when screenMode changed since the last level.
		if (lastScreenMode != GameController.screenMode) {
			if (lastScreenMode != -1) {
				ImageCache.unload(laneColors[lastScreenMode], 0);
			}
			ImageCache.load(laneColors[GameController.screenMode], 0);
		}
		ImageCache.load(14, 0);
		ImageCache.load(4, 0);
		ImageCache.load(0, 0);
		ImageCache.load(0, 1);
		ImageCache.load(0, 2);
		ImageCache.load(0, 3);
		ImageCache.load(1, 0);
		ImageCache.load(1, 1);
		ImageCache.load(1, 2);
		ImageCache.load(6, 0);
		ImageCache.load(2, 0);

		cursorOriginX = GameController2.halfWidth;
		cursorOriginY = GameController2.canvasHeight;

		(headSprite = new Sprite(imageId, 0)).setAnimation(0, true);
		(leftDisplay = new Sprite(4, 0)).stop();
		leftDisplay.setAnimation(0);
		(rightDisplay = new Sprite(4, 0)).setAnimation(1);
		rightDisplay.stop();
		rightDisplay.rewind();
		(counterA = new Sprite(4, 0)).setAnimation(2);
		counterA.stop();
		counterA.rewind();
		(counterB = new Sprite(4, 0)).setAnimation(3);
		counterB.stop();
		counterB.rewind();
		(counterC = new Sprite(4, 0)).setAnimation(4);
		counterC.stop();
		counterC.rewind();
		(modeIcon = new Sprite(laneColors[GameController.screenMode], 0)).setAnimation(0, true);
		modeIcon.stop();
		modeIcon.rewind();
		(hudIcon = new Sprite(14, 0)).setAnimation(0);

		// laneSpritesA holds still frames, frame j for depth band j (0 to 2); laneSpritesB holds
		// looping animations j + 1 for phrase notes. Row 3 of each is what draw uses in boost
		// mode.
		laneSpritesA = new Sprite[4][];
		for (int i = 0; i < 4; i++) {
			laneSpritesA[i] = new Sprite[3];
			for (int j = 0; j < 3; j++) {
				laneSpritesA[i][j] = new Sprite(0, laneOrderA[i]);
				laneSpritesA[i][j].setAnimation(0);
				laneSpritesA[i][j].setFrame(j);
			}
		}
		laneSpritesB = new Sprite[4][];
		for (int i = 0; i < 4; i++) {
			laneSpritesB[i] = new Sprite[3];
			for (int j = 0; j < 3; j++) {
				laneSpritesB[i][j] = new Sprite(0, laneOrderA[i]);
				laneSpritesB[i][j].setAnimation(j + 1);
				laneSpritesB[i][j].setFrame(0);
				laneSpritesB[i][j].setLooping();
			}
		}
		// laneSprites show each lane button up or pressed, holdSprites play hit animations, and
		// flashSprites play the phrase flash.
		laneSprites = new Sprite[4];
		holdSprites = new Sprite[4];
		flashSprites = new Sprite[4];
		for (int i = 0; i < 4; i++) {
			laneSprites[i] = new Sprite(1, laneOrderB[i]);
			holdSprites[i] = new Sprite();
			holdSprites[i] = new Sprite(1, laneOrderB[i]);
			holdSprites[i].setAnimation(2);
			flashSprites[i] = new Sprite(6, 0);
			flashSprites[i].setAnimation(0);
		}
		laneSprites[0].setAnimation(0);
		laneSprites[1].setAnimation(0);
		laneSprites[2].setAnimation(0);

		Effect.init();
		effectPool = new Effect[1];
		for (int i = 0; i <= 0; i++) {
			effectPool[0] = new Effect();
		}
		lastScreenMode = GameController.screenMode;
		System.gc();
		// loadChart sums baseScore from the notes, so the cutoffs below must follow it.
		loadChart();
		System.gc();

		// Example: baseScore 10000 gives cutoffs 28000, 20000, 10000 and 7500 for ranks 5 to 2.
		rank5Score = baseScore * 280 / 100;
		rank4Score = baseScore << 1;
		rank3Score = baseScore;
		rank2Score = baseScore * 75 / 100;

		// Prepare flags for play: clear the hit bit 0x80, mark every long hold (bit 4) as still
		// scorable (bit 8), and mark any row with section bits 0x30 as a phrase note (0x40).
		int rows = stepCount * 12;
		for (int lane = 0; lane < 4; lane++) {
			for (int row = 0; row < rows; row++) {
				laneFlags[lane][row] &= ~0x80;
				if (4 == (laneFlags[lane][row] & 4)) {
					laneFlags[lane][row] |= 8;
				}
				if (0 != (laneFlags[lane][row] & 0x30)) {
					laneFlags[lane][row] |= 0x40;
				}
			}
		}
		GameController.resetCounters();
	}

	/**
	 * Advances the level by delta clock units and returns the next screen number, which stays 0
	 * while the level goes on.
	 */
	public static int update(int delta) {
		nextScreen = 0;
		elapsedTicks += delta;
		if (phase == 0) {
			// With cheatsEnabled, keys can fill the boost meter, toggle easyHits or showStats, or
			// end the level.
			if (GameController2.cheatsEnabled) {
				if (SoftKeyManager.isPressed(512) && holdMeter < 100) {
					holdMeter = 100;
					HudRenderer.setMessage(3, -1);
					HudRenderer.applyPenalty(holdMeter);
				}
				if (SoftKeyManager.isPressed(1024)) {
					easyHits = !easyHits;
				}
				if (statsKey && SoftKeyManager.isPressed(1048576)) {
					showStats = !showStats;
				}
				if (SoftKeyManager.isPressed(524288)) {
					phase = 1;
				}
			}
			// Playback starts once; without audioReady the clock runs on its own straight away.
			if (soundState < 0) {
				if (SoundManager.audioReady) {
					SoundManager.prefetch(soundHandle);
					SoundManager.play(soundHandle, GameController.volume);
					soundState = 0;
				} else {
					soundState = 1;
				}
			}
			// With waitSound the clock waits until the sound reports playing; otherwise it starts
			// at once.
			if (soundState == 0 && (!waitSound || SoundManager.isPlaying(soundHandle))) {
				soundState = 1;
			}
			// step is delta plus trackDelay; it advances the clock directly or counts toward the
			// stall limit.
			int step = delta + trackDelay;
			int advanced;
			if (waitSound && soundState <= 0) {
				advanced = 0;
			} else {
				previousPosition = scrollPosition;
				// pollSound takes the clock from the media time divided by timeUnit plus
				// timeSyncOffset instead of summing deltas.
				if (pollSound && SoundManager.audioReady) {
					int mediaTime = (int) (SoundManager.getMediaTime(soundHandle) / SoundManager.timeUnit);
					if (previousPosition > 0 && (scrollDistance == mediaTime + timeSyncOffset || mediaTime == 0)) {
						// The playback clock stopped moving: finish the level after a while
						if ((stallTime += step) > 500) {
							phase = 1;
						}
					} else {
						scrollDistance = mediaTime + timeSyncOffset;
						stallTime = 0;
					}
				} else {
					scrollDistance += step;
				}
				// A clock at or below zero leaves scrollPosition where it is.
				if (scrollDistance <= 0) {
					advanced = 0;
				} else {
					// Find the step the clock is in: the loop stops at the first step starting at
					// or after scrollDistance, and the decrement steps back one. Example:
					// stepStarts 0, 500, 1000 and clock 700 give scrollLimit 1 and stepElapsed
					// 200.
					scrollLimit = 0;
					while (scrollLimit < stepCount && scrollDistance > stepStarts[scrollLimit]) {
						scrollLimit++;
					}
					scrollLimit--;
					stepElapsed = scrollDistance - stepStarts[scrollLimit];
					int tempoIndex = stepLengths[scrollLimit];
					tempoCurrent = stepTimes[tempoIndex];
					// Rows into the step are stepElapsed * 12 / (tempo / 1000). Continuing the
					// example with tempo 500000: 2400 / 500 = 4.8, so scrollPosition becomes 12 +
					// 4 = 16 with scrollRemainder 0.8.
					elapsedUnits = stepElapsed * 12;
					unitShift = 1;
					// Keep the value inside the fixed point range
					while (elapsedUnits >= 32768) {
						unitShift <<= 1;
						elapsedUnits >>= 1;
					}
					elapsedFixed = elapsedUnits << 16;
					// The tempo is divided by the same unitShift, so the quotient is unchanged;
					// e.g. stepElapsed 3000 gives 36000 units, halved once to 18000 with the tempo
					// divided by 2000.
					durationFixed = tempoCurrent / (1000 * unitShift) << 16;
					scrollRemainder = FixedMath.fixedDiv(elapsedFixed, durationFixed);
					scrollPosition = scrollLimit * 12;
					while (scrollRemainder >= fixedOne) {
						scrollRemainder -= fixedOne;
						// The last three steps are never entered: reaching row (stepCount - 3) *
						// 12 pins the position there and ends the level.
						if (scrollPosition < (stepCount - 3) * 12) {
							scrollPosition++;
							holdAccum++;
							scoreAccum += comboStep;
							continue;
						}
						scrollPosition = (stepCount - 3) * 12;
						phase = 1;
					}
					// advanced, in rows, drives the boost countdown below.
					advanced = scrollPosition - previousPosition;
				}
			}
			// Miss scan over rows that have left the window tryHit searches. Example with lookBack
			// 9: moving from 40 to 44 scans rows 31 to 34, right after the 30 scanned last time.
			// Only lanes 0 to 2 are judged; an unhit head without the shared bit is a miss.
			if (!scoringDisabled) {
				int lastRow = scrollPosition - (lookBack + 1);
				int row = prevScrollPosition - lookBack;
				if (row < 0) {
					row = 0;
				}
				int holdTicks = 0;
				for (; row <= lastRow; row++) {
					boolean missed = false;
					for (int lane = 0; lane < 3; lane++) {
						int flags = laneFlags[lane][row];
						if (1 == (flags & 3) && 256 != (laneFlags[lane][row] & 0x100) && 128 != (flags & 0x80)) {
							missedNotes++;
							missed = true;
							resetStreak();
							// A missed phrase note breaks its phrase, and a missed long hold loses
							// its ticks.
							if (64 == (flags & 0x40)) {
								breakPhrase(row);
							}
							if (8 == (flags & 8)) {
								releaseHold((byte) lane, row, false);
							}
							HudRenderer.updateHealth(false);
						}
						// Flags are read again because releaseHold may have cleared bit 8. Rows
						// still carrying it belong to holds neither missed nor released, and each
						// is paid once as a tick.
						int current = laneFlags[lane][row];
						if (0 != (current & 3) && 8 == (current & 8) && 256 != (current & 0x100)) {
							laneFlags[lane][row] &= ~8;
							holdTicks++;
						}
					}
					if (missed) {
						missCount++;
					}
				}
				// Ticks pay 50 * comboStep (times holdMultiplier in boost) per 24 ticks, carrying
				// the remainder. Example: 3 ticks at comboStep 2 give 300, so 12 points and
				// remainder 12; a frame without ticks drops the remainder.
				if (holdTicks == 0) {
					scoreRemainder = 0;
				} else {
					int total = scoreRemainder + holdTicks * 50 * comboStep * (inHoldMode ? holdMultiplier : 1);
					int points = total / 24;
					scoreRemainder = total % 24;
					scoreTotal += points;
				}
				prevScrollPosition = scrollPosition;
			}
			// Boost drains one unit of holdEnergy per row scrolled; the meter shown is its share
			// of 384.
			if (inHoldMode) {
				holdMeter = (holdEnergy -= advanced) * 100 / 384;
				if (holdEnergy <= 0) {
					inHoldMode = false;
					holdMeter = 0;
					holdEnergy = 0;
					HudRenderer.refreshDisplay();
					state = 1;
				}
				HudRenderer.applyPenalty(holdMeter);
			}
			// Starting boost needs a meter of at least 50 and converts it to rows, 50 giving 192;
			// below 50 only a message is shown.
			if (SoftKeyManager.isPressed(67113088) && !inHoldMode) {
				if (holdMeter >= 50) {
					inHoldMode = true;
					boostCount++;
					holdEnergy = holdMeter * 384 / 100;
					showFlash(0);
					showFlash(1);
					showFlash(2);
					HudRenderer.reset();
					state = 4;
					SoundManager.flush();
				} else {
					HudRenderer.setMessage(4, -1);
				}
			}
			// Lane keys are read as held states; handleLaneInput derives press and release edges
			// from them.
			leftKeyHeld = SoftKeyManager.isHeld(268501056);
			centerKeyHeld = SoftKeyManager.isHeld(134250512);
			rightKeyHeld = SoftKeyManager.isHeld(33570848);
			laneSprites[0].setAnimation(leftKeyHeld ? 1 : 0);
			laneSprites[1].setAnimation(centerKeyHeld ? 1 : 0);
			laneSprites[2].setAnimation(rightKeyHeld ? 1 : 0);
			handleLaneInput((byte) 0, leftKeyHeld);
			handleLaneInput((byte) 1, centerKeyHeld);
			handleLaneInput((byte) 2, rightKeyHeld);
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 3; j++) {
					laneSpritesB[i][j].update(delta);
				}
			}
			// A tap animation (bit 1) ends with its animation; a hold animation (bit 2) loops
			// while the key is down and stops on release or once scrollPosition reaches the last
			// row of the hold range.
			for (int lane = 0; lane <= 2; lane++) {
				if (0 != (laneState[lane] & 3)) {
					boolean finished = holdSprites[lane].update(delta);
					boolean replay = false;
					if (2 == (laneState[lane] & 3)) {
						if (0 != laneHeld[lane]) {
							if (finished) {
								replay = true;
								finished = false;
							}
							if (holdRanges[lane].first <= scrollPosition
									&& holdRanges[lane].first + holdRanges[lane].second - 1 <= scrollPosition) {
								finished = true;
							}
						} else {
							finished = true;
						}
					}
					if (finished) {
						laneState[lane] &= ~3;
					} else if (replay) {
						holdSprites[lane].rewind();
					}
				}
				// The flash bit clears when its animation ends.
				if (0 != (laneState[lane] & 4) && flashSprites[lane].update(delta)) {
					laneState[lane] &= ~4;
				}
			}
			if (headSprite.update(delta) && state == 3) {
				if (inHoldMode) {
					state = 4;
				} else {
					state = 1;
				}
			}
			Thread.yield();
			for (int i = 0; i <= 0; i++) {
				if (effectPool[0].active) {
					effectPool[0].update(delta);
				}
			}
			Thread.yield();
		}
		if (phase == 1) {
			// Example: 45 good and 5 missed rows give 90.
			accuracyPercent = 0 == goodCount + missCount ? 0 : goodCount * 100 / (goodCount + missCount);
			// Cutoffs are 280%, 200%, 100% and 75% of the current baseScore. Companion hits may
			// have lowered it since resetLevel derived rank5Score, rank4Score, rank3Score and
			// rank2Score.
			if (scoreTotal > baseScore * 280 / 100) {
				rank = 5;
			} else if (scoreTotal > baseScore << 1) {
				rank = 4;
			} else if (scoreTotal > baseScore) {
				rank = 3;
			} else if (scoreTotal > baseScore * 75 / 100) {
				rank = 2;
			} else {
				rank = 1;
			}
			// A challenge-song run in playMode 0 that falls short of getDifficultyLimit goes to screen
			// 110, others to 107.
			if (challengeSong && GameController.playMode == 0 && getDifficultyLimit() > scoreTotal) {
				nextScreen = 110;
			} else {
				nextScreen = 107;
			}
		} else if (phase == 2) {
			nextScreen = 104;
		}
		return nextScreen;
	}

	/**
	 * Slot s shows row scrollPosition - rowOffset + 35 - s, so slot 0 is the farthest row ahead.
	 * Background, beat lines, hold trails, buttons, displays, note heads, hit animations and the
	 * effect are drawn in that order.
	 */
	public static void draw() {
		drawBackground();
		int row;
		// The start is forced non-negative, and a line is drawn every 12 slots. Example:
		// scrollPosition 30 and rowOffset 8 give 22 % 12 = 10, so lines at slots 10, 22 and 34.
		for (row = (scrollPosition - rowOffset) % 12; row < 0; row += 12) {
		}
		for (; row < 36; row += 12) {
			int offset = FixedMath.fixedMul(scrollRemainder, laneDx[row]);
			// Slots 0 to 23 draw one-pixel lines with lineColors1; slots 24 to 35 draw two-pixel
			// lines with lineColors2.
			int depth = 2 - row * 3 / 36;
			int width = laneScale[row] >> 16;
			// A position is the slot's table value plus the scrolled fraction times the slot's
			// step, in 16.16.
			int y = laneX[row] + offset >> 16;
			int x1 = midX - (width >> 1);
			int x2 = midX + (width >> 1);
			int lineY = midY + y;
			int[] colors;
			int thickness;
			switch (depth + 2) {
				case 0:
					colors = Painter.lineColors4;
					thickness = 4;
					break;
				case 1:
					colors = Painter.lineColors3;
					thickness = 3;
					break;
				case 2:
					colors = Painter.lineColors2;
					thickness = 2;
					break;
				case 3:
					colors = Painter.lineColors1;
					thickness = 1;
					break;
				default:
					colors = Painter.lineColors1;
					thickness = 1;
					break;
			}
			int half = thickness >> 1;
			for (int i = 0; i < thickness; i++) {
				Painter.setColor(colors[i]);
				Painter.drawLine(x1, lineY - half + i, x2, lineY - half + i);
			}
		}
		drawLaneLines();

		// Each lane draws one trail per run of body rows, from the farthest visible row of the
		// run; a head row resets the lane so the next hold gets its own trail. Rows with the
		// shared bit 0x100 are not drawn.
		boolean holdDrawn0 = false;
		boolean holdDrawn1 = false;
		boolean holdDrawn2 = false;
		int noteY = 0;
		int noteX = 0;
		for (int slot = 0; slot < 36; slot++) {
			// computed lets lanes on the same slot share one position calculation.
			boolean computed = false;
			int rowIndex;
			if ((rowIndex = scrollPosition - rowOffset + (35 - slot)) >= 0 && rowIndex < stepLimit) {
				int flags0 = laneFlags[0][rowIndex];
				if (4 == (flags0 & 4) && 256 != (flags0 & 0x100)) {
					if (!holdDrawn0) {
						int dy = FixedMath.fixedMul(scrollRemainder, laneDx[slot]);
						int dx = FixedMath.fixedMul(scrollRemainder, laneDy[slot]);
						noteY = laneX[slot] + dy >> 16;
						noteX = (laneY[slot] + dx >> 16) + (laneWidth >> 1);
						computed = true;
						// released is true once bit 8 is clear; with bit 4 known set, the lane 2
						// test on bit 8 alone gives the same answer.
						drawHold((byte) 0, slot, noteX, noteY, isInHoldRange(0, rowIndex), 12 != (flags0 & 0xc));
						holdDrawn0 = true;
					}
					if (1 == (flags0 & 1)) {
						holdDrawn0 = false;
					}
				} else {
					holdDrawn0 = false;
				}
				int flags1 = laneFlags[1][rowIndex];
				if (4 == (flags1 & 4) && 256 != (flags1 & 0x100)) {
					if (!holdDrawn1) {
						if (!computed) {
							int dy = FixedMath.fixedMul(scrollRemainder, laneDx[slot]);
							int dx = FixedMath.fixedMul(scrollRemainder, laneDy[slot]);
							noteY = laneX[slot] + dy >> 16;
							noteX = (laneY[slot] + dx >> 16) + (laneWidth >> 1);
							computed = true;
						}
						drawHold((byte) 1, slot, noteX, noteY, isInHoldRange(1, rowIndex), 12 != (flags1 & 0xc));
						holdDrawn1 = true;
					}
					if (1 == (flags1 & 1)) {
						holdDrawn1 = false;
					}
				} else {
					holdDrawn1 = false;
				}
				int flags2 = laneFlags[2][rowIndex];
				if (4 == (flags2 & 4) && 256 != (flags2 & 0x100)) {
					if (!holdDrawn2) {
						if (!computed) {
							int dy = FixedMath.fixedMul(scrollRemainder, laneDx[slot]);
							int dx = FixedMath.fixedMul(scrollRemainder, laneDy[slot]);
							noteY = laneX[slot] + dy >> 16;
							noteX = (laneY[slot] + dx >> 16) + (laneWidth >> 1);
						}
						drawHold((byte) 2, slot, noteX, noteY, isInHoldRange(2, rowIndex), 8 != (flags2 & 8));
						holdDrawn2 = true;
					}
					if (1 == (flags2 & 1)) {
						holdDrawn2 = false;
					}
				} else {
					holdDrawn2 = false;
				}
			}
		}
		drawLaneButtons();
		drawDisplays();

		// A head shows until hit, and a hit head still shows while it lies more than rowOffset
		// rows ahead of scrollPosition. hitRow picks frame 0 to 2 by depth band; lane 0 is
		// mirrored left of midX, lane 2 right, and lane 1 sits on midX.
		hitLaneRow = 0;
		hitLaneCol = 0;
		hitNoteY = 0;
		hitNoteX = 0;
		for (int slot = 0; slot < 36; slot++) {
			boolean computed = false;
			hitRow = 2 - slot * 3 / 36;
			if ((hitTick = scrollPosition - rowOffset + (35 - slot)) >= 0 && hitTick < stepLimit) {
				boolean ahead = hitTick > scrollPosition + rowOffset;
				hitFlags = laneFlags[0][hitTick];
				if (1 == (hitFlags & 3) && 256 != (hitFlags & 0x100) && (128 != (hitFlags & 0x80) || ahead)) {
					hitLaneRow = FixedMath.fixedMul(scrollRemainder, laneDx[slot]);
					hitLaneCol = FixedMath.fixedMul(scrollRemainder, laneDy[slot]);
					hitNoteY = laneX[slot] + hitLaneRow >> 16;
					hitNoteX = (laneY[slot] + hitLaneCol >> 16) + (laneWidth >> 1);
					computed = true;
					if (64 == (hitFlags & 0x40)) {
						laneSpritesB[inHoldMode ? 3 : 0][hitRow].drawAt(midX - hitNoteX, midY + hitNoteY);
					} else {
						laneSpritesA[inHoldMode ? 3 : 0][hitRow].drawAt(midX - hitNoteX, midY + hitNoteY);
					}
				}
				hitFlags = laneFlags[1][hitTick];
				if (1 == (hitFlags & 3) && 256 != (hitFlags & 0x100) && (128 != (hitFlags & 0x80) || ahead)) {
					if (!computed) {
						hitLaneRow = FixedMath.fixedMul(scrollRemainder, laneDx[slot]);
						hitLaneCol = FixedMath.fixedMul(scrollRemainder, laneDy[slot]);
						hitNoteY = laneX[slot] + hitLaneRow >> 16;
						hitNoteX = (laneY[slot] + hitLaneCol >> 16) + (laneWidth >> 1);
						computed = true;
					}
					if (64 == (hitFlags & 0x40)) {
						laneSpritesB[inHoldMode ? 3 : 1][hitRow].drawAt(midX, midY + hitNoteY);
					} else {
						laneSpritesA[inHoldMode ? 3 : 1][hitRow].drawAt(midX, midY + hitNoteY);
					}
				}
				hitFlags = laneFlags[2][hitTick];
				if (1 == (hitFlags & 3) && 256 != (hitFlags & 0x100) && (128 != (hitFlags & 0x80) || ahead)) {
					if (!computed) {
						hitLaneRow = FixedMath.fixedMul(scrollRemainder, laneDx[slot]);
						hitLaneCol = FixedMath.fixedMul(scrollRemainder, laneDy[slot]);
						hitNoteY = laneX[slot] + hitLaneRow >> 16;
						hitNoteX = (laneY[slot] + hitLaneCol >> 16) + (laneWidth >> 1);
					}
					if (64 == (hitFlags & 0x40)) {
						laneSpritesB[inHoldMode ? 3 : 2][hitRow].drawAt(midX + hitNoteX, midY + hitNoteY);
					} else {
						laneSpritesA[inHoldMode ? 3 : 2][hitRow].drawAt(midX + hitNoteX, midY + hitNoteY);
					}
				}
			}
		}
		// Hit animations and flashes are drawn over the buttons, lane 2 first.
		for (int lane = 2; lane >= 0; lane--) {
			if (0 != (laneState[lane] & 3)) {
				holdSprites[lane].drawAt(laneBaseX[lane], laneBaseY[lane]);
			}
			if (0 != (laneState[lane] & 4)) {
				flashSprites[lane].drawAt(laneBaseX[lane], laneBaseY[lane]);
			}
		}
		for (int i = 0; i <= 0; i++) {
			if (effectPool[0].active) {
				effectPool[0].draw();
			}
		}
	}

	/**
	 * Walks back from row to the head of the note covering it and reports whether that head
	 * carries the shared bit 0x100; in fullMode tryHit skips such notes on a press, so they are
	 * hit only as companions. Row 0 or below counts as unshared.
	 */
	private static boolean isSharedNote(int lane, int row) {
		if (row <= 0) {
			return false;
		}
		for (; row > 0 && 1 != (laneFlags[lane][row] & 3); row--) {
		}
		if (256 == (laneFlags[lane][row] & 0x100)) {
			return true;
		}
		return false;
	}

	/**
	 * Walks back to the covering head (stopping at row 0) and blocks the note if it is already hit
	 * (0x80) or is a long hold whose scorable bit 8 was cleared by releaseHold or a miss.
	 */
	private static boolean isNoteBlocked(int lane, int row) {
		for (; row > 0 && 1 != (laneFlags[lane][row] & 3); row--) {
		}
		if (4 == (laneFlags[lane][row] & 4) && 8 != (laneFlags[lane][row] & 8)) {
			return true;
		}
		if (128 == (laneFlags[lane][row] & 0x80)) {
			return true;
		}
		return false;
	}

	/**
	 * Judges a press (release false) or a companion hit (release true) in lane at row, returning
	 * true on a scoring hit. A found head is marked 0x80 even when it does not score.
	 */
	private static boolean tryHit(int lane, int row, boolean release) {
		boolean hit = false;
		boolean hold = false;
		boolean found = false;
		boolean chord = false;
		int target = 0;
		// A press searches from lookBack rows behind up to row, oldest first; a companion checks
		// only row itself.
		int back = lookBack;
		if (release) {
			back = 0;
		}
		for (; !found && back >= 0; back--) {
			if (row - back >= 0 && 0 != laneFlags[lane][row - back]
					&& (!fullMode || release || !isSharedNote(lane, row - back)) && !isNoteBlocked(lane, row - back)) {
				found = true;
				target = row - back;
				if (!release) {
					lastHitTick = target;
				}
			}
		}
		if (!release) {
			int ahead = 1;
			if (!easyHits) {
				// Then early notes, nearest first, up to lookAhead rows; easyHits skips them.
				for (; !found && ahead <= lookAhead; ahead++) {
					if (0 != laneFlags[lane][row + ahead] && (!fullMode || release || !isSharedNote(lane, row + ahead))
							&& !isNoteBlocked(lane, row + ahead)) {
						found = true;
						target = row + ahead;
						if (!release) {
							lastHitTick = target;
						}
					}
				}
			}
		}
		if (found) {
			// A body row is moved back to its head, where the hit, hold and phrase bits are kept.
			for (; target > 0 && 1 != (laneFlags[lane][target] & 3); target--) {
			}
			if (128 != (laneFlags[lane][target] & 0x80)) {
				laneFlags[lane][target] |= 0x80;
				// Only a hold still scorable gets a hold range, which drives isInHoldRange
				// colouring and releaseHold's early-release credit.
				if (8 == (laneFlags[lane][target] & 8)) {
					hold = true;
					int length = 0;
					int end = target;
					// Counts rows from the head until the hold bits end or the next head. In
					// fullMode or singleKeyPress every lane gets this range.
					while (0 != (laneFlags[lane][end] & 4)) {
						end++;
						length++;
						if (1 == (laneFlags[lane][end] & 1)) {
							break;
						}
					}
					setHoldRange(lane, target, length);
					if (fullMode || singleKeyPress) {
						for (int other = 0; other <= 2; other++) {
							if (lane != other) {
								setHoldRange(other, target, length);
							}
						}
					}
				}
				// The end marker (0x10 without 0x20) completes the phrase: +25 meter up to 100,
				// with a message when the meter first reaches 50 outside boost. In fullMode or
				// singleKeyPress a shared end note flashes lane 2.
				if (64 == (laneFlags[lane][target] & 0x40)) {
					phraseNoteCount++;
					if (16 == (laneFlags[lane][target] & 0x30)) {
						int flashLane = lane;
						if ((fullMode || singleKeyPress) && 256 == (laneFlags[lane][target] & 0x100)) {
							flashLane = 2;
						}
						breakCount++;
						breakStreak++;
						phraseNoteCount = 0;
						if (holdMeter < 100) {
							if (!inHoldMode && holdMeter < 50 && holdMeter + 25 >= 50) {
								HudRenderer.setMessage(1, 2);
							}
							if ((holdMeter += 25) >= 100) {
								holdMeter = 100;
								HudRenderer.setMessage(3, -1);
							}
							holdEnergy = holdMeter * 384 / 100;
							HudRenderer.applyPenalty(holdMeter);
						}
						showFlash(flashLane);
					}
				}
				// A long hold scores only while still scorable. Outside fullMode and
				// singleKeyPress, another unhit head on the same row makes this a chord hit, which
				// scores but leaves streak and goodCount alone.
				if (4 != (laneFlags[lane][target] & 4) || 8 == (laneFlags[lane][target] & 8)) {
					hit = true;
					if (!fullMode && !singleKeyPress) {
						for (int other = 0; other < 4; other++) {
							if (lane != other && 1 == (laneFlags[other][target] & 3)
									&& 128 != (laneFlags[other][target] & 0x80)) {
								chord = true;
							}
						}
					}
				}
			}
		} else if (!noMissPenalty && !easyHits && !release) {
			// A press that finds nothing is a wrong press; noMissPenalty or easyHits waive it.
			wrongPressCount++;
			breakPhrase(row);
			resetStreak();
			HudRenderer.updateHealth(false);
		}
		if (hit) {
			noteHits++;
			if (!chord && !release) {
				goodCount++;
				if (++streak > bestStreak) {
					bestStreak = streak;
				}
				// comboStep is streak / 10 + baseMultiplier, capped at MAX_COMBO_STEP; example:
				// base 2 and streak 25 give 4. Once at the cap it stays there until the streak
				// breaks.
				if (comboStep < MAX_COMBO_STEP) {
					comboCount = streak % 10;
					if ((comboStep = streak / 10 + baseMultiplier) > MAX_COMBO_STEP) {
						comboStep = MAX_COMBO_STEP;
					}
					HudRenderer.setMultiplierBonus(true);
				}
			}
			// A hit scores 50 * comboStep, times holdMultiplier in boost; comboStep 3 with
			// multiplier 2 gives 300. Companion hits score nothing and lower baseScore by 50,
			// which lowers the rank cutoffs in update.
			if (!release) {
				scoreTotal += 50 * comboStep * (inHoldMode ? holdMultiplier : 1);
			} else {
				baseScore -= 50;
			}
			HudRenderer.updateHealth(true);
		}
		// 2 for a hold head, 1 for a tap. Companion hits in fullMode play no animation; with
		// singleKeyPress a companion restarts the lane animation without setting laneState.
		int result = hit ? hold ? 2 : 1 : 0;
		boolean success;
		if (result != 0) {
			if (!fullMode || !release) {
				if (result == 2) {
					holdSprites[lane].setAnimation(7, true);
				} else {
					holdSprites[lane].setAnimation(2, false);
				}
				laneState[lane] &= ~3;
				if (!release) {
					if (result == 2) {
						laneState[lane] |= 2;
					} else {
						laneState[lane] |= 1;
					}
				}
			}
			success = true;
		} else {
			success = false;
		}
		return success;
	}

	/**
	 * laneHeld is 0 up, 1 pressed this frame, 2 held; any release ends the lane's hold. Only the
	 * press frame tries a hit, but with easyHits every frame does. In fullMode or singleKeyPress the hit
	 * row is also hit as a companion in the other two lanes.
	 */
	private static void handleLaneInput(byte lane, boolean down) {
		switch (laneHeld[lane]) {
			case 0:
				if (down) {
					laneHeld[lane] = 1;
				}
				break;
			case 1:
				if (down) {
					laneHeld[lane] = 2;
					break;
				}
				laneHeld[lane] = 0;
				releaseHold(lane, scrollPosition, true);
				break;
			case 2:
				if (!down) {
					laneHeld[lane] = 0;
					releaseHold(lane, scrollPosition, true);
				}
				break;
			default:
				break;
		}
		// tryHit for the pressed lane runs first, so lastHitTick already holds the row it hit when
		// the companions run.
		if ((1 == laneHeld[lane] || easyHits) && tryHit(lane, scrollPosition, false) && (fullMode || singleKeyPress)) {
			for (int other = 0; other <= 2; other++) {
				if (lane != other) {
					tryHit(other, lastHitTick, true);
				}
			}
		}
	}

	/**
	 * The mode icon's y moves up to Sprite.bounds[5] when that lies above the canvas height, then
	 * shifts by hudOffset. The track floor is a rectangle bottomHalfWidth * 2 wide from midY down
	 * trackHeight, with a triangle flaring out to the canvas bottom on each side.
	 */
	public static void drawBackground() {
		int originY = cursorOriginY;
		if (modeIcon != null) {
			modeIcon.computeBounds();
			if (GameController2.canvasHeight > Sprite.bounds[5]) {
				originY = Sprite.bounds[5];
			}
		}
		modeIcon.drawAt(cursorOriginX, originY + hudOffset);
		headSprite.drawAt(shadowX + cursorOriginX, shadowY + originY + hudOffset);
		Painter.setColor(2891032);
		Painter.fillRect(leftEdge, midY, bottomHalfWidth << 1, trackHeight);
		Painter.graphics.fillTriangle(leftEdge, midY, leftEdge - edgeSpan, GameController2.canvasHeight, leftEdge,
				GameController2.canvasHeight);
		Painter.graphics.fillTriangle(rightEdge, midY, rightEdge + edgeSpan, GameController2.canvasHeight, rightEdge,
				GameController2.canvasHeight);
		hudIcon.drawAt(cursorOriginX, cursorOriginY);
	}

	/**
	 * Guide lines from the top of each lane to its button; the middle line ends at x midWidth.
	 */
	public static void drawLaneLines() {
		Painter.setColor(7105644);
		Painter.drawLine(leftX, leftY, laneBaseX[0], laneBaseY[0]);
		Painter.drawLine(midX, midY, midWidth, laneBaseY[1]);
		Painter.drawLine(rightX, rightY, laneBaseX[2], laneBaseY[2]);
	}

	public static void drawDisplays() {
		leftDisplay.drawAt(centerX, centerY);
		rightDisplay.drawAt(cursorX, cursorY);
	}

	/**
	 * Draws one hold trail whose far end is at slot, with x and y measured from midX and midY.
	 * Boost mode uses one colour pair, brighter while the row lies in the lane's hold range;
	 * otherwise a released hold uses a fixed pair, and each lane has its own pair, solid while
	 * active.
	 */
	private static void drawHold(byte lane, int slot, int x, int y, boolean active, boolean released) {
		int row = scrollPosition - rowOffset + (35 - slot);
		int outerColor;
		int innerColor;
		if (inHoldMode) {
			if (active) {
				outerColor = 65535;
				innerColor = 65535;
			} else {
				outerColor = 538493;
				innerColor = 820735;
			}
		} else if (released) {
			outerColor = 10066329;
			innerColor = 4473924;
		} else {
			switch (lane) {
				case 0:
					if (active) {
						outerColor = 65280;
						innerColor = 65280;
						break;
					}
					outerColor = 25344;
					innerColor = 116481;
					break;
				case 1:
					if (active) {
						outerColor = 16711680;
						innerColor = 16711680;
						break;
					}
					outerColor = 8651266;
					innerColor = 15730181;
					break;
				default:
					if (active) {
						outerColor = 16776960;
						innerColor = 16776960;
						break;
					}
					outerColor = 8614145;
					innerColor = 15913735;
					break;
			}
		}
		// Counts body rows from the far row back toward scrollPosition, stopping at the head; the
		// near end is slot + length, which stays within 35 - rowOffset and so inside the tables.
		int length = 0;
		while (row > scrollPosition && row >= 0 && 4 == (laneFlags[lane][row] & 4) && 1 != (laneFlags[lane][row] & 1)) {
			row--;
			length++;
		}
		if (length > 0) {
			int dy = FixedMath.fixedMul(scrollRemainder, laneDx[slot + length]);
			int endY = laneX[slot + length] + dy >> 16;
			int dx = FixedMath.fixedMul(scrollRemainder, laneDy[slot + length]);
			int endX = (laneY[slot + length] + dx >> 16) + (laneWidth >> 1);
			int startScreenX;
			int endScreenX;
			// Lane 0 is mirrored left of midX, lane 2 right; other lanes stay on midX.
			switch (lane) {
				case 0:
					startScreenX = midX - x;
					endScreenX = midX - endX;
					break;
				case 2:
					startScreenX = midX + x;
					endScreenX = midX + endX;
					break;
				default:
					startScreenX = midX;
					endScreenX = midX;
					break;
			}
			int startScreenY = midY + y;
			int endScreenY = midY + endY;
			if (active) {
				Painter.setColor(outerColor);
			}
			// Outer colour at offsets ±2, inner colour at ±1 and 0, giving a five-pixel band.
			for (int w = 2; w > 1; w--) {
				Painter.setColor(outerColor);
				Painter.drawLine(startScreenX + w, startScreenY, endScreenX + w, endScreenY);
				Painter.drawLine(startScreenX - w, startScreenY, endScreenX - w, endScreenY);
			}
			for (int w = 1; w >= 0; w--) {
				Painter.setColor(innerColor);
				Painter.drawLine(startScreenX + w, startScreenY, endScreenX + w, endScreenY);
				Painter.drawLine(startScreenX - w, startScreenY, endScreenX - w, endScreenY);
			}
		}
	}

	public static void drawLaneButtons() {
		for (int i = 2; i >= 0; i--) {
			laneSprites[i].drawAt(laneBaseX[i], laneBaseY[i]);
		}
	}

	private static void setHoldRange(int lane, int start, int length) {
		holdRanges[lane].second = length;
		holdRanges[lane].first = start;
	}

	/**
	 * True when the lane has a hold set and row lies in [first, first + second).
	 */
	private static boolean isInHoldRange(int lane, int row) {
		boolean inside = false;
		if (holdRanges[lane].first != -1 && holdRanges[lane].first <= row
				&& row < holdRanges[lane].first + holdRanges[lane].second) {
			inside = true;
		}
		return inside;
	}

	/**
	 * Ends the hold covering row in lane by clearing bit 8 on its rows, so neither the miss scan
	 * nor later frames pay ticks for them. partial marks a key release; a miss passes false.
	 */
	private static void releaseHold(byte lane, int row, boolean partial) {
		// A release before the held range starts is judged from its first row.
		if (holdRanges[lane].first != -1 && holdRanges[lane].first > row) {
			row = holdRanges[lane].first;
		}
		int lastRow = (stepCount - 4) * 12;
		int start = row;
		boolean keep = false;
		if (partial && holdRanges[lane].first != -1 && 8 == (laneFlags[lane][row] & 8)) {
			// Example: a hold of length 20 from row 100; releasing at row 114 leaves 5 rows,
			// within min(10, 6), so it counts, while releasing at row 112 leaves 7 and does not.
			int length = holdRanges[lane].second;
			// Released close enough to the end: the hold still counts
			if (length - (row - holdRanges[lane].first + 1) <= Math.min(length >> 1, 6)) {
				keep = true;
			}
		}
		// Clears forward through body rows up to the next head or lastRow, then back through the
		// head; when keep holds, the cleared rows that were still scorable are paid at once as
		// ticks.
		int ticks = 0;
		int next = start + 1;
		while (next <= lastRow && 4 == (laneFlags[lane][next] & 4) && 1 != (laneFlags[lane][next] & 1)) {
			if (keep && 8 == (laneFlags[lane][next] & 8)) {
				ticks++;
			}
			laneFlags[lane][next++] &= ~8;
		}
		int prev = start;
		while (prev >= 0 && 4 == (laneFlags[lane][prev] & 4)) {
			if (keep && 8 == (laneFlags[lane][prev] & 8)) {
				ticks++;
			}
			laneFlags[lane][prev--] &= ~8;
		}
		if (ticks != 0) {
			// Same rate as the miss scan: 50 * comboStep (times holdMultiplier in boost) per 24
			// ticks, with scoreRemainder folded in and reset.
			int points = (scoreRemainder + ticks * 50 * comboStep * (inHoldMode ? holdMultiplier : 1)) / 24;
			scoreRemainder = 0;
			scoreTotal += points;
		}
		// A kept range stays set for isInHoldRange.
		if (!keep) {
			holdRanges[lane].second = 0;
			holdRanges[lane].first = -1;
		}
	}

	/**
	 * Converts row back to chart time and, if it lies inside an active section, clears the phrase
	 * bit 0x40 in every lane forward past the section's end marker and back to its start marker,
	 * so the remaining notes can no longer complete the phrase.
	 */
	private static void breakPhrase(int row) {
		int lastRow = (stepCount - 4) * 12;
		int time = row * ticksPerBeat / 12;
		boolean inSection = false;
		for (int i = 0; !inSection && i < tileCount; i++) {
			if (pauseMarkers[i].active && pauseMarkers[i].start <= time
					&& time < pauseMarkers[i].start + pauseMarkers[i].length) {
				inSection = true;
			}
		}
		if (inSection) {
			boolean done = false;
			boolean reachedEnd = false;
			// Forward clearing stops on the row after the end marker, unless the row after that
			// still carries 0x20, in which case it goes on.
			for (int r = row; r < lastRow && !done; r++) {
				if (reachedEnd) {
					done = true;
				}
				for (int lane = 0; lane < 4; lane++) {
					if (16 == (laneFlags[lane][r] & 0x30)) {
						reachedEnd = true;
					}
					if (r + 1 < lastRow && reachedEnd && 32 == (laneFlags[lane][r + 1] & 0x20)) {
						done = false;
					}
					laneFlags[lane][r] &= ~0x40;
				}
			}
			boolean reachedStart = false;
			for (int r = row; r >= 0 && !reachedStart; r--) {
				for (int lane = 0; lane < 4; lane++) {
					if (48 == (laneFlags[lane][r] & 0x30)) {
						reachedStart = true;
					}
					laneFlags[lane][r] &= ~0x40;
				}
			}
			// breakStreak grows here too, as it does for a completed phrase in tryHit.
			breakStreak++;
			phraseNoteCount = 0;
		}
	}

	/**
	 * Starts the lane's flash and sets laneState bit 4 so update advances it and draw shows it;
	 * the single pooled effect starts at the lane button with the meter value only if it is idle.
	 */
	private static void showFlash(int lane) {
		flashSprites[lane].setAnimation(0);
		laneState[lane] |= 4;
		int value = holdMeter * 100 / 100;
		for (int i = 0; i <= 0; i++) {
			int x = laneBaseX[lane];
			int y = laneBaseY[lane];
			for (int j = 0; j <= 0; j++) {
				if (!effectPool[0].active) {
					effectPool[0].start(x, y, value);
					break;
				}
			}
		}
	}

	/**
	 * With maxMultiplier the streak still resets but comboStep stays at the cap.
	 */
	private static void resetStreak() {
		streak = 0;
		if (!maxMultiplier) {
			comboCount = 0;
			comboStep = baseMultiplier;
			HudRenderer.setMultiplierBonus(false);
		}
	}

	/**
	 * Each start is the running total of the earlier steps' tempo values divided by 1000, so
	 * rounding does not build up per step. Example: tempo 500000 for each step gives starts 0,
	 * 500, 1000.
	 */
	private static void buildStepStarts() {
		int start = 0;
		int total = 0;
		stepStarts = new int[stepCount];
		for (int i = 0; i < stepCount; i++) {
			stepStarts[i] = start;
			int tempoIndex = stepLengths[i];
			start = (total += stepTimes[tempoIndex]) / 1000;
		}
	}

	/**
	 * Reads the chart of the current song from a bundled resource or from DownloadCache.data[0]:
	 * readChartHeader locates the blocks, one stream reads tempo and step data, and another reads
	 * the note block of the chosen difficulty. onlyTwoDifficulties maps difficulty 2 to the
	 * difficulty 1 chart.
	 */
	private static void loadChart() {
		DataInputStream stream = null;
		ByteArrayInputStream bytes = null;
		DataInputStream headerStream = null;
		DataInputStream noteStream = null;
		try {
			if (GameController2.networkEnabled) {
				if (GameController.paused && GameController.currentIndex >= 0) {
					int resourceId = SongTable.chartResourceIds[GameController.currentIndex];
					readChartHeader(onlyTwoDifficulties && GameController.difficulty == 2 ? (byte) 1 : GameController.difficulty,
							headerStream = Resources.openStream(resourceId));
					(stream = Resources.openStream(resourceId)).skipBytes(chartDataOffset);
				} else {
					bytes = new ByteArrayInputStream(DownloadCache.data[0]);
					headerStream = new DataInputStream(bytes);
					readChartHeader(onlyTwoDifficulties && GameController.difficulty == 2 ? (byte) 1 : GameController.difficulty,
							headerStream);
					bytes = new ByteArrayInputStream(DownloadCache.data[0]);
					(stream = new DataInputStream(bytes)).skipBytes(chartDataOffset);
				}
			} else {
				int resourceId = SongTable.chartResourceIds[GameController.currentIndex];
				readChartHeader(onlyTwoDifficulties && GameController.difficulty == 2 ? (byte) 1 : GameController.difficulty,
						headerStream = Resources.openStream(resourceId));
				(stream = Resources.openStream(resourceId)).skipBytes(chartDataOffset);
			}
			// Values are little-endian: 16-bit ticksPerBeat, step count and tempo count, then a
			// 24-bit tempo per entry and a 16-bit tempo index per real step.
			ticksPerBeat = 0xff & stream.readByte() | 0xffff & stream.readByte() << 8;
			// The four padding steps leave rows allocated past the row (stepCount - 3) * 12 where
			// update ends the level.
			stepCount = (0xff & stream.readByte() | 0xffff & stream.readByte() << 8) + 4;
			stepLimit = stepCount * 12;
			trackCount = 0xff & stream.readByte() | 0xffff & stream.readByte() << 8;
			stepTimes = new int[trackCount + 1];
			for (int i = 0; i < trackCount; i++) {
				stepTimes[i] = 0xff & stream.readByte();
				stepTimes[i] |= 0xffff & stream.readByte() << 8;
				stepTimes[i] |= 0xffffff & stream.readByte() << 16;
				// With bpmRounding and midiAudio, values are treated as microseconds per beat and
				// rounded through beats per minute. They are kept in thousandths, cut to a
				// multiple of 60 (with bpmRoundingHalf, also to a multiple of 500) and converted back.
				// Example: 480000 is 125, giving 124980, with bpmRoundingHalf 124500, and back 481927.
				if (bpmRounding && midiAudio) {
					lastTempo = stepTimes[i];
					tempoStep = 60000000 / lastTempo * 1000 / 60 * 60;
					if (bpmRoundingHalf) {
						tempoStep -= tempoStep % 500;
					}
					stepTimes[i] = (int) (60000000000L / tempoStep);
				}
				// msqnError rounds each tempo down to a multiple of itself.
				if (msqnError > 0) {
					stepTimes[i] = stepTimes[i] - stepTimes[i] % msqnError;
				}
			}
			stepLengths = new int[stepCount];
			for (int i = 0; i < stepCount; i++) {
				if (i < stepCount - 4) {
					stepLengths[i] |= 0xff & stream.readByte();
					stepLengths[i] |= 0xffff & stream.readByte() << 8;
				} else {
					stepLengths[i] = 0;
				}
			}
			int rows = stepCount * 12;
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
				stream = null;
			}
			if (bytes != null) {
				try {
					bytes.close();
				} catch (IOException e) {
				}
				bytes = null;
			}
			if (headerStream != null) {
				try {
					headerStream.close();
				} catch (IOException e) {
				}
				headerStream = null;
			}
			if (GameController2.networkEnabled) {
				if (GameController.paused && GameController.currentIndex >= 0) {
					(noteStream = Resources.openStream(SongTable.chartResourceIds[GameController.currentIndex]))
							.skipBytes(chartDataOffset + chartDataSkip);
				} else {
					bytes = new ByteArrayInputStream(DownloadCache.data[0]);
					(noteStream = new DataInputStream(bytes)).skipBytes(chartDataOffset + chartDataSkip);
				}
			} else {
				(noteStream = Resources.openStream(SongTable.chartResourceIds[GameController.currentIndex]))
						.skipBytes(chartDataOffset + chartDataSkip);
			}
			// laneFlags bits: 1 note head, 2 body row, 4 long hold, 8 hold still scorable (set in
			// resetLevel), 0x30 first head of a section, 0x10 alone its last head, 0x20 other note
			// rows in it, 0x40 phrase note, 0x80 head already hit, 0x100 shared with another lane.
			laneFlags = new int[4][];
			for (int lane = 0; lane < 4; lane++) {
				laneFlags[lane] = new int[rows];
				for (int row = 0; row < rows; row++) {
					laneFlags[lane][row] = 0;
				}
			}
			pauseMarkers = new TileInfo[16];
			tileCount = 0;
			boolean end = false;
			// Records are a 24-bit time, a lane byte and a 16-bit length, ending at a time of
			// 16777215. Lanes 4 and up other than 7 fold into lane 3.
			while (!end) {
				int time = 0xff & noteStream.readByte() | 0xffff & noteStream.readByte() << 8
						| 0xffffff & noteStream.readByte() << 16;
				if (16777215 == time) {
					end = true;
					continue;
				}
				byte lane;
				if ((lane = noteStream.readByte()) >= 4 && 7 != lane) {
					lane = 3;
				}
				int length = 0xff & noteStream.readByte() | 0xffff & noteStream.readByte() << 8;
				// Lane 7 marks a phrase section instead of a note
				if (7 == lane) {
					if (pauseMarkers[tileCount] == null) {
						pauseMarkers[tileCount] = new TileInfo();
					}
					pauseMarkers[tileCount].start = time;
					pauseMarkers[tileCount].length = length;
					pauseMarkers[tileCount].active = true;
					tileCount++;
					continue;
				}
				// Example with ticksPerBeat 480: time 960 and length 480 give row 24, a long hold
				// (length at least 240) adding 25 + 50 to baseScore, and body rows 25 to 35.
				int row = time * 12 / ticksPerBeat;
				int holdFlag = 0;
				if (length >= 240) {
					holdFlag = 4;
					baseScore += length * 50 / (2 * ticksPerBeat);
				}
				laneFlags[lane][row] = (short) (1 | holdFlag);
				baseScore += 50;
				int span = length * 12 / ticksPerBeat;
				for (int i = 1; i < span; i++) {
					laneFlags[lane][row + i] = (short) (2 | holdFlag);
				}
			}
			// In each section every note row gets 0x20, the first head gets 0x30, and the head in
			// the lowest lane of the last head row is switched to 0x10 alone, so a one-head
			// section holds only the end marker.
			for (int i = 0; i < tileCount; i++) {
				int firstRow = pauseMarkers[i].start * 12 / ticksPerBeat;
				int span = pauseMarkers[i].length * 12 / ticksPerBeat;
				int lastHead = -1;
				int lastLane = 0;
				boolean marked = false;
				for (int offset = 0; offset < span; offset++) {
					for (int lane = 0; lane < 4; lane++) {
						int flags = laneFlags[lane][firstRow + offset];
						if (0 != (flags & 3)) {
							if (1 == (flags & 3) && lastHead < firstRow + offset) {
								lastHead = firstRow + offset;
								lastLane = lane;
								if (!marked) {
									laneFlags[lane][firstRow + offset] |= 0x30;
									marked = true;
								}
							}
							laneFlags[lane][firstRow + offset] |= 0x20;
						}
					}
				}
				if (lastHead >= 0) {
					laneFlags[lastLane][lastHead] &= ~0x20;
					laneFlags[lastLane][lastHead] |= 0x10;
				}
			}
			// noteCount counts rows with a head in any lane. In fullMode or singleKeyPress,
			// overlapping long holds or heads in two lanes mark one of the pair shared: lane 1 for
			// lanes 0 and 1, lane 0 for lanes 0 and 2, lane 2 for lanes 1 and 2.
			noteCount = 0;
			for (int row = 0; row < stepLimit; row++) {
				if (1 == (laneFlags[0][row] & 1) || 1 == (laneFlags[1][row] & 1) || 1 == (laneFlags[2][row] & 1)
						|| 1 == (laneFlags[3][row] & 1)) {
					noteCount++;
				}
				if (fullMode || singleKeyPress) {
					if (4 == (laneFlags[0][row] & 4) && 4 == (laneFlags[1][row] & 4)) {
						laneFlags[1][row] |= 0x100;
					}
					if (4 == (laneFlags[0][row] & 4) && 4 == (laneFlags[2][row] & 4)) {
						laneFlags[0][row] |= 0x100;
					}
					if (4 == (laneFlags[1][row] & 4) && 4 == (laneFlags[2][row] & 4)) {
						laneFlags[2][row] |= 0x100;
					}
					if (1 == (laneFlags[0][row] & 1) && 1 == (laneFlags[1][row] & 1)) {
						laneFlags[1][row] |= 0x100;
					}
					if (1 == (laneFlags[0][row] & 1) && 1 == (laneFlags[2][row] & 1)) {
						laneFlags[0][row] |= 0x100;
					}
					if (1 == (laneFlags[1][row] & 1) && 1 == (laneFlags[2][row] & 1)) {
						laneFlags[2][row] |= 0x100;
					}
				}
			}
		} catch (Exception e) {
		} finally {
			// Runs whether parsing finished or an exception cut it short (the catch swallows it);
			// buildStepStarts then runs over whatever was read.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
			if (bytes != null) {
				try {
					bytes.close();
				} catch (IOException e) {
				}
			}
			if (noteStream != null) {
				try {
					noteStream.close();
				} catch (IOException e) {
				}
			}
			if (headerStream != null) {
				try {
					headerStream.close();
				} catch (IOException e) {
				}
			}
		}
		buildStepStarts();
	}

	/**
	 * The lane buttons drawn at the shared y boundsTop instead of their own.
	 */
	public static void drawLaneButtonsAtBounds() {
		laneSprites[0].drawAt(laneBaseX[0], boundsTop);
		laneSprites[1].drawAt(laneBaseX[1], boundsTop);
		laneSprites[2].drawAt(laneBaseX[2], boundsTop);
	}

	/**
	 * Two bytes whose product plus one gives the number of 32-bit sizes in the table that follows;
	 * the tempo block starts right after that table, and entry difficulty + 1 is the note block,
	 * so chartDataSkip sums the sizes before it. Example: difficulty 1 skips entries 0 and 1.
	 */
	private static boolean readChartHeader(byte difficulty, DataInputStream stream) {
		int index = difficulty;
		try {
			byte first = stream.readByte();
			int entries = stream.readByte() * first + 1;
			chartDataOffset = 2 + (entries << 2);
			chartDataSkip = 0;
			index++;
			for (int i = 0; i < entries; i++) {
				int size = stream.readInt();
				if (i == index) {
					return true;
				}
				chartDataSkip += size;
			}
			return true;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Computes screen geometry from the canvas size and the public tuning fields; resetLevel must
	 * run first, since it allocates laneX, laneDx, laneBaseX and laneBaseY and sets lastSpriteId
	 * for the probe sprite.
	 */
	public static void layout() {
		int screenWidth = GameController2.canvasWidth;
		int screenHeight = GameController2.canvasHeight;
		int halfWidth;
		cursorOriginX = halfWidth = screenWidth >> 1;
		cursorOriginY = screenHeight;
		leftDisplay.rewind();
		centerX = halfWidth;
		centerY = screenHeight;
		leftDisplay.rewind();
		cursorX = halfWidth;
		cursorY = screenHeight;
		// trackHeight and laneWidth come from differences of the tuning fields; the track top lies
		// trackHeight above the canvas bottom.
		trackHeight = innerHeightB - outerWidth;
		int top = cursorOriginY - (innerHeightB - outerWidth);
		laneWidth = innerHeight - innerWidth;
		laneHeightDelta = outerHeightB - outerHeight;
		int halfLane = laneWidth >> 1;
		leftX = halfWidth - halfLane;
		leftY = top;
		midX = halfWidth;
		midY = top;
		rightX = halfWidth + halfLane;
		rightY = top;
		midWidth = halfWidth;
		Sprite probe;
		(probe = new Sprite(lastSpriteId, lastSpriteFlag)).setAnimation(0, true);
		probe.computeBounds();
		// hudOffset is half of how far the head sprite's Sprite.bounds[5] reaches past shadowY +
		// cursorOriginY, and 0 if it does not.
		hudOffset = Math.max(0, Sprite.bounds[5] - (shadowY + cursorOriginY)) / 2;
		// Perspective depth factor of each of the 36 visible rows
		int[] depth = new int[36];
		// depth[i] works out to i * 200 / (35 * (235 - i)) in 16.16: 0 at slot 0, exactly 1.0 at
		// slot 35, about 0.45 at slot 17, growing faster toward 35 so near rows spread out.
		int scale = FixedMath.fixedDiv(trackHeight << 16, 2293760);
		for (int i = 0; i < 36; i++) {
			depth[i] = FixedMath.fixedDiv(
					FixedMath.fixedMul(FixedMath.fixedMul(scale, i << 16), FixedMath.fixedDiv(13107200, 235 - i << 16)),
					trackHeight << 16);
		}
		laneDy = new int[36];
		laneY = new int[36];
		laneScale = new int[36];
		int height = trackHeight << 16;
		int spread = laneHeightDelta - laneWidth >> 1 << 16;
		int widthGrowth = 2 * (topHalfWidth - bottomHalfWidth + 1) << 16;
		int baseWidth = bottomHalfWidth << 1;
		// Per slot, laneX is the depth share of trackHeight, laneY the depth share of the lane
		// spread, and laneScale a width growing from bottomHalfWidth * 2 by up to 2 *
		// (topHalfWidth - bottomHalfWidth + 1); laneDx and laneDy hold the slot-to-slot steps used
		// for interpolation.
		for (int i = 0; i < 36; i++) {
			laneX[i] = FixedMath.fixedMul(height, depth[i]);
			laneDx[i] = i == 0 ? 0 : laneX[i] - laneX[i - 1];
			laneY[i] = FixedMath.fixedMul(spread, depth[i]);
			laneDy[i] = i == 0 ? 0 : laneY[i] - laneY[i - 1];
			laneScale[i] = FixedMath.fixedMul(widthGrowth, depth[i]);
			laneScale[i] += baseWidth << 16;
		}
		laneBaseX[0] = leftOffsetX + cursorOriginX;
		laneBaseY[0] = leftOffsetY + cursorOriginY;
		laneBaseX[1] = midOffsetX + cursorOriginX;
		laneBaseY[1] = midOffsetY + cursorOriginY;
		laneBaseX[2] = rightOffsetX + cursorOriginX;
		laneBaseY[2] = rightOffsetY + cursorOriginY;
		// Lane 3 shares lane 1's button position.
		laneBaseX[3] = laneBaseX[1];
		laneBaseY[3] = laneBaseY[1];
		int buttonY = laneBaseY[1];
		int slot;
		// Walks down from slot 35 to the last slot whose y lies above lane 1's button; rowOffset =
		// 36 - that slot puts the row at scrollPosition one slot before it.
		for (slot = 35; (laneX[slot] >> 16) + top >= buttonY && slot > 0; slot--) {
		}
		rowOffset = 36 - slot;
		leftEdge = midX - bottomHalfWidth;
		edgeSpan = topHalfWidth - bottomHalfWidth;
		rightEdge = midX + bottomHalfWidth;
		boundsBottom = GameController2.canvasHeight + 5;
		HudRenderer.checkReset();
	}

}
