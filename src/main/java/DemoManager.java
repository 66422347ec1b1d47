/**
 * Demo play management: tracks remaining plays and the per-play time limit,
 * and drives the demo info, expiry and upgrade screens.
 * All state is static.
 */
public final class DemoManager {

	/**
	 * Demo settings are read once in loadSettings, and property values override the built-in
	 * resource strings.
	 */
	private static String demoUrl;
	private static String upgradePrompt;
	private static String unavailableText;
	private static String infoText;
	private static String playExpText;
	private static String timeExpPrompt;
	/**
	 * Zero in playLimit or timeLimit turns that check off.
	 */
	private static int playLimit;
	private static int playsLeft;
	private static int timeLimit;
	/**
	 * Milliseconds added up by checkTransition while a play runs, and compared against timeLimit.
	 */
	private static int timeElapsed;
	public static int gameLimit;

	private static String currentText;
	private static String timeSuffix; // timer text suffix
	private static String gameSuffix; // game limit suffix
	/**
	 * Set when a play is taken off, so one session takes off at most one.
	 */
	private static boolean playDeducted = false;

	public static int savedScreen = 0;

	public static boolean timeExpired = false;

	// ---- State handlers ----

	/**
	 * Handle demo-related states. Returns next state or 0.
	 */
	public static int processState(int state) {
		int next = 0;
		switch (state) {
		case 34: // demo info screen
		{
			// Show demo info screen before accepting input
			infoShown = true;
			// A "|" in the info text becomes a line break. The first argument is "left/limit" and
			// the second is the limit in seconds. For example, 2 plays left of 5 with 90000 ms
			// gives "2/5" and "90".
			String text = StringUtil.insertAll(StringUtil.replace(infoText, "|", "\n"),
					new String[] { new StringBuffer().append(playsLeft).append("/").append(playLimit).toString(),
							new StringBuffer().append(timeLimit / 1000).toString() });
			MapView.openLayout(text, null, GameStateMachine.mainScreen, 0x11);
			SoftKeyManager.setLabels(3);
			StringBuffer sb = new StringBuffer();
			sb.append(text);
			timeSuffix = Resources.getString(570360309);
			gameSuffix = Resources.getString(570360132);
			// Append per-play timer if active
			if (timeLimit > 0) {
				sb.append("\n");
				// Whole seconds left, from the two values each truncated first. For example, 90000
				// and 30500 give 90 - 30 = 60.
				sb.append(timeLimit / 1000 - timeElapsed / 1000);
				sb.append(timeSuffix);
			}
			// Append game limit info
			if (gameLimit > 0) {
				sb.append("\n");
				sb.append(gameLimit);
				sb.append(gameSuffix);
			}
			// Append plays remaining
			if (playLimit > 0) {
				sb.append("\n");
				sb.append(Resources.getString(570360160)); // plays remaining prefix
				sb.append(playsLeft);
			}
			// Builds the layout again with the timer, game-limit and plays lines added below the
			// formatted text.
			MapView.loadMap(sb.toString(), null, GameStateMachine.mainScreen, 0, 0, GameController2.canvasWidth, GameController2.canvasHeight);
			SoftKeyManager.setLabels(3);
			next = 34;
		}
			break;

		case 35: // upgrade selected
			if ("2".equals(GameController2.wapType)) {
				// Convert demo to purchase flow
				GameStateMachine.stateArg = 40;
				GameStateMachine.menuLabels[0] = new StringBuffer()
						.append(Resources.getString(570360247)).append("|")
						.append(upgradePrompt).toString();
				// Goes back to screen 18 only if the prompt was opened from it and the timer has
				// not run out. Otherwise it goes to 42 with the stack cleared.
				GameStateMachine.nextState = savedScreen == 18
						&& !timeExpired ? 18 : 42;
				if (GameStateMachine.nextState == 42)
					GameStateMachine.stackPointer = 0;
				GameStateMachine.linkUrl = demoUrl;
				next = 33;
			}
			break;

		case 36: // demo expired — show purchase prompt
			SoundManager.stopAll();
			MapView.openLayout(currentText,
					Resources.getString(570360183), GameStateMachine.mainScreen, 0x11);
			SoftKeyManager.setLabels(1);
			next = state;
			// Records the screen that was active when the prompt opened. Case 35 uses it to choose
			// where to return.
			savedScreen = GameStateMachine.state;
			break;

		case 103: // play session ended — deduct play
			// Never takes the count below zero, and takes off at most once per session.
			if (!playDeducted && playsLeft > 0) {
				playsLeft--;
				// Saved as one byte in record 4, so the count must stay within 0-127 to read back
				// unchanged in syncPlaysLeft.
				SaveData.write(4, 1, new byte[] { (byte) playsLeft });
				playDeducted = true;
			}
			// falls through

		case 55: // show expiry prompt or demo info
			if (GameController2.featureFlags[2] && GameStateMachine.state == 18) {
				boolean playsExpired = false;
				// A play taken off in this same pass does not open the prompt. Only a count that
				// was already zero does.
				if (playLimit > 0 && playsLeft <= 0 && !playDeducted) {
					currentText = playExpText;
					playsExpired = true;
				}
				if (playsExpired) {
					currentText = playExpText;
					next = processState(36);
				} else if (!infoShown) {
					// Once infoShown is set, this path does not open the info screen again.
					next = processState(34);
				}
			}
			break;

		case 37: // demo unavailable
			MapView.openLayout(unavailableText, null, GameStateMachine.mainScreen, 0x11);
			break;
		}
		return next;
	}

	/** Flag for demo info screen already shown */
	private static boolean infoShown = false;

	// ---- Configuration loading ----

	/** Load demo config from properties */
	public static void loadSettings() {
		demoUrl = GameController2.readProperty("Glu-Demo-URL", null);
		String menuText = GameController2.readProperty("Glu-Demo-Menu",
				Resources.getString(570360344));
		GameStateMachine.menuLabels[3] = menuText;
		// parseInt throws on a value that is not numeric. The play and time limits default to 0,
		// which means off.
		playLimit = Integer.parseInt(GameController2.readProperty("Glu-Demo-Play-Limit", "0"));
		// Milliseconds, because the info screen divides it by 1000.
		timeLimit = Integer.parseInt(GameController2.readProperty("Glu-Demo-Time-Limit", "0"));
		gameLimit = Integer.parseInt(GameController2.readProperty("Glu-Demo-Game-Limit", "3"));
		infoText = GameController2.readProperty("Glu-Demo-Info-Text",
				Resources.getString(570360133));
		playExpText = GameController2.readProperty("Glu-Demo-Play-Exp",
				Resources.getString(570360308));
		timeExpPrompt = GameController2.readProperty("Glu-Demo-Time-Exp-Prompt",
				Resources.getString(570360335));
		upgradePrompt = GameController2.readProperty("Glu-Demo-Upgrade-Prompt", null);
		if (upgradePrompt == null)
			upgradePrompt = Resources.getString(570360236);
		unavailableText = GameController2.readProperty("Glu-Demo-Unavailable-Text",
				Resources.getString(570360289));
	}

	/** Sync playsLeft from save data */
	public static void syncPlaysLeft() {
		// Must run after loadSettings, because a missing record falls back to playLimit.
		if (SaveData.exists(4)) {
			byte[] data = SaveData.read(4, 1);
			playsLeft = data[0];
		} else {
			playsLeft = playLimit;
		}
	}

	/**
	 * Check if demo play should end based on the current state, elapsed time and
	 * keys. Returns: >0 = transition to that state, 0 = continue
	 */
	public static int checkTransition(int keys) {
		int dir = 0;
		// Either of the two bits counts as a "back" press.
		if (SoftKeyManager.isPressed(8388608)
				|| SoftKeyManager.isPressed(2097152))
			dir = 1;

		int action = 0;
		// Either of the two bits counts as a confirm press.
		if (SoftKeyManager.isPressed(16)
				|| SoftKeyManager.isPressed(4194304))
			action = 1;

		// The timer runs only in states above 100 with a limit set. While it runs, no key is
		// handled.
		if (GameStateMachine.state > 100 && timeLimit > 0) {
			// Per-play timer active
			timeElapsed += keys;
			boolean expired = false;
			// While nestingDepth is not zero, expiry waits, even after the limit has passed.
			if (GameController2.nestingDepth == 0 && timeElapsed > timeLimit)
				expired = true;
			if (expired) {
				currentText = timeExpPrompt;
				timeExpired = true;
				return 36;
			}
			return 0;
		}

		switch (GameStateMachine.state) {
		case 34:
			// Confirm is checked before back, so pressing both gives 55.
			if (action != 0)
				return 55;
			if (dir != 0)
				return 1;
			return 0;
		case 36:
			if (action != 0)
				return 35;
			return 0;
		}
		return 0;
	}
}
