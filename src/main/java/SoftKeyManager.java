/*
 * Turns key events into action bitmasks. handleKey drops input when the orientation or forced
 * canvas size doesn't match, then applies the optional remap. Soft keys become commands, the
 * cancel key becomes a fixed bit, and other keys go through keyToAction. Presses build up in
 * pendingKeys and only reach pressedKeys on flushPendingKeys, while heldKeys stays set until
 * release. initSoftKeys must run before setLabels or paint, because both use its renderer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

public final class SoftKeyManager {
	/**
	 * Snapshot of the presses made before the last flush; read through isPressed.
	 */
	public static int pressedKeys;
	public static int heldKeys;
	private static int pendingKeys;
	public static int leftSoftKey;
	public static int rightSoftKey;
	public static int cancelKey;
	private static boolean softKeysSwapped;
	private static Command plusCommand;
	private static Command minusCommand;
	private static char[] leftLabel;
	private static char[] rightLabel;
	public static int softKeyHeight;
	public static char[] altLeftLabel;
	public static char[] altRightLabel;
	public static char[] okLabel;
	private static Sprite2 renderer;
	/**
	 * Column index into the label sprite, or -1 when no label is drawn.
	 */
	public static int leftSlot;
	public static int rightSlot;
	public static int leftLabelX = 0;
	public static int rightLabelPadding = 0;
	private static int plusPriority;
	private static int minusPriority;
	private static boolean remapEnabled = true;
	/**
	 * Flat pairs laid out as from, to, from, to; the first matching "from" wins.
	 */
	public static int[] keyRemap = null;
	/**
	 * Compared by reference in handleKey, so a blank soft key issues no command.
	 */
	private static final char[] blankLabel = {' '};
	private static int labelRowHeight = 0;
	public static int leftLabelShift = 0;
	public static int rightLabelShift = 0;
	public static int labelBottomShift = 0;
	public static boolean releaseAllKeys = false;
	
	/**
	 * queueCommand tells the two commands apart only by priority, so these priorities must differ;
	 * swapping exchanges them.
	 */
	public static void initSoftKeys(boolean swapped) {
		softKeysSwapped = swapped;
		if (softKeysSwapped) {
			plusPriority = 2;
			minusPriority = 1;
		} else {
			plusPriority = 1;
			minusPriority = 2;
		}
	
		renderer = new Sprite2(Resources.getImage(33554749));
		softKeyHeight = renderer.getHeight();
		okLabel = "OK".toCharArray();
		plusCommand = new Command("+", Command.SCREEN, plusPriority);
		minusCommand = new Command("-", Command.SCREEN, minusPriority);
	}
	
	/**
	 * Call once per frame: all presses since the last call are merged, and a press released before
	 * the flush still reads as pressed.
	 */
	public static void flushPendingKeys() {
		pressedKeys = pendingKeys;
		pendingKeys = 0;
	}
	
	public static void handleKey(int keyCode, boolean pressed) {
		// Ignore input while the screen does not match the required orientation
		if (((GameController2.forcedOrientation != null)
				&& (((GameController2.forcedOrientation.equals("landscape")) && (GameController2.canvas.getHeight() >= GameController2.canvas.getWidth()))
				|| ((GameController2.forcedOrientation.equals("portrait")) && (GameController2.canvas.getWidth() >= GameController2.canvas.getHeight())))))
			return;

		if ((GameController2.forcedCanvasSize != null) && ((GameController2.canvasWidth != GameController2.forcedCanvasSize[0]) || (GameController2.canvasHeight != GameController2.forcedCanvasSize[1])))
			return;

		// The remap runs before keyToAction and before the soft-key comparisons, so remapped codes
		// are routed as their targets.
		if (remapEnabled && keyRemap != null) {
			for (int i = 0; i < keyRemap.length; i += 2) {
				if (keyRemap[i] == keyCode) {
					keyCode = keyRemap[i+1];
					break;
				}
			}
		}
		
		int action = keyToAction(keyCode);
		
		if (pressed) {
			int key = keyCode;
			int axisStep = 1;
			int oppositeStep = -1;
			// With swapped keys the left soft key yields -1 and so issues the minus command.
			if (softKeysSwapped) {
				axisStep = -1;
				oppositeStep = 1;
			}
			
			boolean routed = false;
			int direction;
			// The negated code is accepted as well as the stored one.
			if (key == leftSoftKey || key == -leftSoftKey) {
				direction = axisStep;
				routed = true;
			} else if (key == rightSoftKey || key == -rightSoftKey) {
				direction = oppositeStep;
				routed = true;
			} else {
				direction = 0;
			}
			if (routed) {
				Command mapped = plusCommand;
				char[] labels = leftLabel;
				// Direction -1 picks the minus command and the right label; otherwise the plus
				// command and the left label are used.
				if (direction == -1) {
					mapped = minusCommand;
					labels = rightLabel;
				}
				if (labels != blankLabel) {
					queueCommand(mapped);
				}
			} else if (keyCode == cancelKey || keyCode == -cancelKey) {
				queueKey(10485760);
			} else {
				// Don't key-hold the soft buttons
				if (action != 4194304 && action != 2097152) {
					heldKeys |= action;
				}
				queueKey(action);
			}
		} else releaseKey(action);
	}
	
	/**
	 * Digits are tested before getGameAction, so they never map through it. Some digit masks
	 * contain a direction bit: 262400 is 262144 + 256, so KEY_NUM2 also satisfies isHeld(256),
	 * just as UP does.
	 */
	private static int keyToAction(int keyCode) {
		if (Canvas.KEY_NUM0 == keyCode) {
			return 1048576;
		}
		if (Canvas.KEY_NUM1 == keyCode) {
			return 524288;
		}
		if (Canvas.KEY_NUM2 == keyCode) {
			return 262400;
		}
		if (Canvas.KEY_NUM3 == keyCode) {
			return 131072;
		}
		if (Canvas.KEY_NUM4 == keyCode) {
			return 65600;
		}
		if (Canvas.KEY_NUM5 == keyCode) {
			return 16810000;
		}
		if (Canvas.KEY_NUM6 == keyCode) {
			return 16416;
		}
		if (Canvas.KEY_NUM7 == keyCode) {
			return 8192;
		}
		if (Canvas.KEY_NUM8 == keyCode) {
			return 4224;
		}
		if (Canvas.KEY_NUM9 == keyCode) {
			return 2048;
		}
		if (Canvas.KEY_STAR == keyCode) {
			return 512;
		}
		if (Canvas.KEY_POUND == keyCode) {
			return 1024;
		}
		int result;
		try {
			// A code with no game action ends up here as 0 and falls through to the catch-all bit.
			result = GameController2.canvas.getGameAction(keyCode);
		} catch (Exception e) {
			result = 0;
		}
		switch (result) {
		case Canvas.UP:
			// When all three play conditions hold, each direction and FIRE returns its own
			// separate bit instead of the shared one.
			if (GameController.lastCommand == 103 && GameStateMachine.state >= 100 && LevelPlayer.separatePlayKeys) return 536870912;
			return 256;
		case Canvas.LEFT:
			if (GameController.lastCommand == 103 && GameStateMachine.state >= 100 && LevelPlayer.separatePlayKeys) return 268435456;
			return 64;
		case Canvas.RIGHT:
			if (GameController.lastCommand == 103 && GameStateMachine.state >= 100 && LevelPlayer.separatePlayKeys) return 33554432;
			return 32;
		case Canvas.DOWN:
			if (GameController.lastCommand == 103 && GameStateMachine.state >= 100 && LevelPlayer.separatePlayKeys) return 67108864;
			return 128;
		case Canvas.FIRE:
			if (GameController.lastCommand == 103 && GameStateMachine.state >= 100 && LevelPlayer.separatePlayKeys) return 134217728;
			return 16777232;
		case Canvas.GAME_A:
			return 8;
		case Canvas.GAME_B:
			return 4;
		case Canvas.GAME_C:
			return 2;
		case Canvas.GAME_D:
			return 1;
		}
		// Unmatched keys still get a nonzero bit, so they are queued and held.
		return 1073741824;
	}
	
	/**
	 * True if any bit of the mask is held, so a composite mask matches any of its parts.
	 */
	public static boolean isHeld(int key) {
		if ((heldKeys & key) != 0) return true;
		return false;
	}
	
	public static boolean isPressed(int key) {
		if ((pressedKeys & key) != 0) return true;
		return false;
	}
	
	private static void queueKey(int key) {
		pendingKeys |= key;
	}
	
	/**
	 * With releaseAllKeys set, any release drops every held key.
	 */
	public static void releaseKey(int key) {
		if (!releaseAllKeys) {
			heldKeys &= ~key;
		} else {
			heldKeys = 0;
		}
	}
	
	/**
	 * A command whose priority matches neither the plus nor the minus priority is ignored.
	 */
	public static void queueCommand(Command cmd) {
		if (cmd == null) return;
		int priority = cmd.getPriority();
		if (priority == plusPriority) queueKey(20971520);
		else if (priority == minusPriority) queueKey(10485760);
	}
	
	/**
	 * Bits 0x1 and 0x4 choose the left label and bits 0x2 and 0x8 the right. If both bits of a
	 * pair are set, that side is blank: 0x9 gives OK in column 0 and the alternate right label in
	 * column 2, but 0x5 blanks the left.
	 */
	public static void setLabels(int labels) {
		switch (labels & 0x5) {
		case 0x004:
			leftLabel = altLeftLabel;
			leftSlot = 0;
			break;
		case 0x001:
			leftLabel = okLabel;
			leftSlot = 0;
			break;
		default:
			leftLabel = blankLabel;
			leftSlot = -1;
			break;
		}
		switch (labels & 0xA) {
		case 0x002:
			rightLabel = altRightLabel;
			rightSlot = 1;
			break;
		case 0x008:
			rightLabel = altRightLabel;
			rightSlot = 2;
			rightLabelShift = 0;
			labelBottomShift = 0;
			break;
		default:
			rightLabel = blankLabel;
			rightSlot = -1;
			break;
		}
		// Until this runs, labelRowHeight stays 0 and paint draws nothing.
		labelRowHeight = renderer.getHeight();
	}
	
	public static void paint() {
		// In states of 100 and above the left label is never shifted.
		if (GameStateMachine.state >= 100) leftLabelShift = 0;
		if (labelRowHeight > 0) {
			Canvas2.resetClip();
			// The sprite holds three equal columns; the slot index selects one of them.
			int w = renderer.getWidth() / 3;
			int idx;
			// With swapped keys the right slot is drawn in the left corner, and the next line
			// draws the left slot on the right.
			if ((idx = softKeysSwapped ? rightSlot : leftSlot) != -1) renderer.drawRegion(w * idx, w, labelRowHeight, leftLabelX + leftLabelShift, GameController2.canvasHeight - labelRowHeight - labelBottomShift);
			if ((idx = softKeysSwapped ? leftSlot : rightSlot) != -1) renderer.drawRegion(w * idx, w, labelRowHeight, GameController2.canvasWidth - w - rightLabelPadding - rightLabelShift, GameController2.canvasHeight - labelRowHeight - labelBottomShift);
		}
	}
}
