/*
 * Keeps one shared Graphics context, set by the caller, and forwards colour, clip, line,
 * rectangle, text and image calls to it; it also owns an off-screen image with its own Graphics.
 * Every helper dereferences the static graphics field, so setGraphics must run first, and it must
 * run again with a new context before drawing goes elsewhere. The back buffer is not drawn into by
 * these helpers unless bufferGraphics is itself passed to setGraphics.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helpers around the current Graphics context,
 * plus an off-screen back buffer.
 */
public final class Painter {

	/**
	 * Set by setGraphics; calling any helper below before that throws NullPointerException.
	 */
	public static Graphics graphics;

	public static Image bufferImage = null;

	public static Graphics bufferGraphics = null;

	/**
	 * Colours of a beat line N pixels thick, one per pixel row (lineColorsN holds N colours): a
	 * grey ramp that shows against the track colour.
	 */
	public static final int[] lineColors1 = {0x808080};
	public static final int[] lineColors2 = {0x808080, 0xB0B0B0};
	public static final int[] lineColors3 = {0x808080, 0xB0B0B0, 0x808080};
	public static final int[] lineColors4 = {0x808080, 0xB0B0B0, 0xB0B0B0, 0x808080};

	public static void setGraphics(Graphics g) {
		graphics = g;
	}

	/**
	 * Create the off-screen back buffer image.
	 */
	public static void createBuffer(int w, int h) {
		// Drops the old buffer first, so the previous image is unreachable while the new one is
		// allocated.
		bufferImage = null;
		bufferImage = Image.createImage(w, h);
		bufferGraphics = bufferImage.getGraphics();
	}

	// ── Drawing helpers ────────────────────────────────────────────────────

	public static int getColor() {
		return graphics.getColor();
	}

	public static void setDefaultColor() {
		graphics.setColor(133, 10, 0);
	}

	public static void setColor(int rgb) {
		graphics.setColor(rgb);
	}

	public static void setFont(Font f) {
		graphics.setFont(f);
	}

	public static int getClipX() {
		return graphics.getClipX();
	}

	public static int getClipY() {
		return graphics.getClipY();
	}

	public static int getClipWidth() {
		return graphics.getClipWidth();
	}

	public static int getClipHeight() {
		return graphics.getClipHeight();
	}

	public static void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	public static void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public static void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	public static void drawString(String s, int x, int y, int anchor) {
		graphics.drawString(s, x, y, anchor);
	}

	public static void drawChars(char[] data, int offset, int length, int x, int y) {
		// Anchor 20 is TOP | LEFT, so x and y give the top-left corner of the characters.
		graphics.drawChars(data, offset, length, x, y, 20);
	}

	public static void drawImage(Image img, int x, int y, int anchor) {
		graphics.drawImage(img, x, y, anchor);
	}

	public static void drawRegion(Image img, int srcX, int w, int h, int type, int x, int y, int anchor) {
		// Source y is fixed at 0, so only regions starting on the image's top row can be drawn,
		// e.g. frames laid side by side and picked by srcX.
		graphics.drawRegion(img, srcX, 0, w, h, type, x, y, anchor);
	}
}
