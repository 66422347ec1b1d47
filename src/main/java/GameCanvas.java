import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen game canvas.
 * Handles display lifecycle and the main game loop thread.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

	/**
	 * Full-screen mode is requested at construction, before the canvas is first shown.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
	}

	public final void hideNotify() {
		// If ignoreNotify is set, visibility changes leave the game running or paused as it is.
		if (!GameController2.ignoreNotify)
			GameController2.requestPause(true);
	}

	public final void showNotify() {
		if (!GameController2.ignoreNotify)
			GameController2.startGame();
	}

	/** Forwards hardware key events to the SoftKeyManager key handler. */
	public final void keyPressed(int keyCode) {
		SoftKeyManager.handleKey(keyCode, true);
	}

	public final void keyReleased(int keyCode) {
		SoftKeyManager.handleKey(keyCode, false);
	}

	/** Thread entry point — runs the main frame loop. */
	public final void run() {
		// The whole frame loop runs on the thread started with this Runnable.
		GameController2.runGameLoop();
	}

	public final void paint(Graphics g) {
		// Painter must hold this frame's Graphics before rendering, because every helper draws
		// through it.
		Painter.setGraphics(g);
		GameController2.renderFrame();
	}

	/** commandAction — receives MIDP soft key commands, forwards to SoftKeyManager. */
	public final void commandAction(Command c, Displayable d) {
		SoftKeyManager.queueCommand(c);
	}

	public final void sizeChanged(int w, int h) {
		GameController2.onCanvasSizeChanged(w, h);
	}

	// Pointer input is ignored
	public final void pointerDragged(int x, int y) {
	}

	public final void pointerPressed(int x, int y) {
	}

	public final void pointerReleased(int x, int y) {
	}
}
