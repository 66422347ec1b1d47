/**
 * Marquee states: 0 idle, 1 pause at the start, 2 scroll left, 3 pause at the end, 4 scroll back.
 * Text that fits never leaves state 0.
 */
final class ScrollingText {

	public final void reset() {
		state = 0;
		currentX = 0;
		// speed is 16.16 fixed point, so 65536 is 1.0. That gives a divisor of 100 ms per pixel
		// step when scrolling out and 20 when scrolling back.
		speed = 65536;
	}

	// Marquee scroller: decides state and draws clipped text
	public final void drawScrollingText(String text, int x, int y, int width,
			Font2 font, int flags) {
		// Measure full text width
		int textWidth = font.stringWidth(text);

		// Adjust vertical alignment based on flags
		if ((flags & 2) > 0) {
			y -= font.getHeight() >> 1;
		} else if ((flags & 0x20) > 0) {
			y -= font.getHeight();
		}

		// If text fits in area, optionally center horizontally
		if (textWidth <= width) {
			// Centring applies only to text that fits. Scrolling text always starts at x.
			if ((flags & 1) > 0) { // horizontal centering
				x += width - textWidth >> 1;
			}
			font.drawString(text, x, y);
			return;
		}

		Canvas2.saveClip();

		switch (state) {
		case 0: // idle / initial state
			currentX = x;
			if (textWidth > width) {
				stateStartTime = GameController2.lastFrameTime;
				state = 1;
			}
			break;
		case 1: // brief pause at start
			long now;
			// Each pause lasts a little over 2000 ms of frame time.
			if ((now = GameController2.lastFrameTime) - stateStartTime > 2000L) {
				state = 2;
				stateStartTime = now;
			}
			break;
		case 2: // scroll to show end
			long scrollNow = GameController2.lastFrameTime;
			int scrollDuration = 100 * speed >> 16;
			currentX -= (scrollNow - stateStartTime) / scrollDuration;

			// Clamps so that the text's right edge stops exactly at the right edge of the area.
			if (currentX + textWidth < x + width) {
				currentX = x + width - textWidth;
				state = 3;
				stateStartTime = scrollNow;
			}
			break;
		case 3: // brief pause at end
			if ((now = GameController2.lastFrameTime) - stateStartTime > 2000L) {
				state = 4;
				stateStartTime = now;
			}
			break;
		case 4: // scroll back to initial position
			scrollNow = GameController2.lastFrameTime;
			scrollDuration = 20 * speed >> 16;
			currentX += (scrollNow - stateStartTime) / scrollDuration;

			// Passing the start resets both shared scrollers together, not only this one.
			if (currentX > x) {
				GameRenderer.resetScrollers();
			}
			break;
		}

		// Draw text within clip region
		Painter.setClip(x, y, width, font.getHeight());
		font.drawString(text, currentX, y);
		Canvas2.restoreClip();
	}

	private int state;
	private long stateStartTime;
	private int currentX;
	private int speed;
}
