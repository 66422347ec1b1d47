import javax.microedition.lcdui.Image;

/**
 * Image resource with dimensions packed in a single int. Lower 12 bits = width,
 * next 12 bits = height, upper byte = flags.
 */
public final class Sprite2 {

	public Image image;
	/**
	 * Width and height must each fit in 12 bits (0-4095). For example, 100x50 packs to 100 |
	 * 50<<12 = 204900.
	 */
	int packedSize; // bits 0-11: width, 12-23: height

	public final int getWidth() {
		return packedSize & 0xfff;
	}

	public final int getHeight() {
		return (packedSize & 0xfff000) >>> 12;
	}

	/**
	 * Store width and height into packed int. Width in bits 0-11, height in bits
	 * 12-23.
	 */
	private void setSize(int w, int h) {
		// There is no masking, so a width over 4095 would spill into the height bits.
		packedSize = w | h << 12;
	}

	/** Set flag bit at position 24+bit. */
	private void setFlag(int bit) {
		// The bit must be 0-7 to land in the flag byte.
		packedSize |= (1 << (bit + 24));
	}

	public final boolean isLoaded() {
		// True after any load or copy, because both set a flag bit.
		return (packedSize & 0xFF000000) != 0;
	}

	protected Sprite2() {
	}

	protected Sprite2(byte[] data) {
		load(data, 0);
	}

	/** Copies the top-left w x h region of another sprite into a new RGB image */
	protected Sprite2(Sprite2 src, int w, int h) {
		setSize(w, h);
		setFlag(0);
		int[] pixels = new int[w * h];
		// The scan length equals w, so the rows are packed with no gap in pixels.
		src.image.getRGB(pixels, 0, getWidth(), 0, 0, w, h);
		image = Image.createRGBImage(pixels, w, h, true);
	}

	/** Load PNG from byte data, extract dimensions */
	public final void load(byte[] data, int flip) {
		// The image is decoded only once. A later call only adds another flag bit.
		if (image == null) {
			image = Image.createImage(data, 0, data.length);
			setSize(image.getWidth(), image.getHeight());
		}
		setFlag(flip);
	}

	/** Draw at position with default anchor (TOP | LEFT = 20) */
	public final void drawAt(int x, int y) {
		drawTransformed(x, y, 20, 0);
	}

	/** Draw horizontally centered at position (HCENTER|TOP = 17) */
	public final void drawCentered(int x, int y) {
		drawTransformed(x, y, 17, 0);
	}

	/** Draw with full transform support */
	public final void drawTransformed(int x, int y, int anchor, int transform) {
		if (transform != 0) {
			// A non-zero transform draws the full image through drawRegion.
			Painter.drawRegion(image, 0, getWidth(), getHeight(),
					transform, x, y, anchor);
		} else {
			Painter.drawImage(image, x, y, anchor);
		}
	}

	/** Draw a subregion */
	public final void drawRegion(int x, int w, int h, int dx, int dy) {
		Painter.drawRegion(image, x, w, h, 0, dx, dy, 20);
	}
}
