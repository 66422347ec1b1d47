/*
 * Reads a list of keys from a stream, each a start time, a frame id and a visibility flag, and
 * drives one nested FrameAnimation from them. The nested animation is built from the first key's
 * id only. On each update it finds the current key, hides the nested frames when the owner or that
 * key is invisible, and otherwise copies the owner's origin and sets the frame position from the
 * time since the key started.
 */
import java.io.DataInputStream;

final class SpriteAnimation extends AnimationTrack {
	private FrameAnimation frames;
	private int[] frameTimes;
	private byte[] frameIds;
	private boolean[] frameVisible;

	public SpriteAnimation(FrameAnimation anm, DataInputStream in) {
		super(anm, in);
		try {
			short count = in.readShort();
			this.frameTimes = new int[count];
			this.frameIds = new byte[count];
			this.frameVisible = new boolean[count];

			for (int i = 0; i < count; i++) {
				this.frameTimes[i] = in.readInt();
				this.frameIds[i] = in.readByte();
				this.frameVisible[i] = in.readByte() != 0;
				if (this.frames == null) {
					this.frames = new FrameAnimation(this.frameIds[i]);
					this.frames.setVisible(false);
				}
			}
		} catch (Throwable thrown) {
			// Lets stream errors escape as unchecked throwables without wrapping them.
			throw rethrow(thrown);
		}
	}

	@Override
	public final void update(int elapsed) {
		super.update(elapsed);
		if (this.frames != null) {
			if (!this.anm.visible) {
				this.frames.setVisible(false);
			} else {
				locate(elapsed, this.frameTimes);
				if (currentKey == -1 || !this.frameVisible[currentKey]) {
					this.frames.setVisible(false);
				} else {
					this.frames.setVisible(true);
					// E.g. key time 200, elapsed 1700, owner duration 1000, frames duration 300:
					// dt 1500, then 500, and position min(299, 200) = 200.
					int dt = elapsed - this.frameTimes[currentKey];
					dt %= this.anm.duration;
					this.frames.originX = this.anm.originX;
					this.frames.originY = this.anm.originY;
					this.frames.position = Math.min(this.frames.duration - 1, dt % this.frames.duration);
					this.frames.updateTracks();
				}
			}
		}
	}

	@Override
	public final void draw() {
		if (this.frames != null) {
			this.frames.draw();
		}
	}

	/** Rethrows any throwable without declaring it. */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
