/**
 * A pooled burst that LevelPlayer starts when energy is gained: one pass of the burst animation
 * (sheet 6, animation 1) at a lane, with the energy meter in percent written above it. All
 * effects share one burst sprite; LevelPlayer keeps a pool of one.
 */
public final class Effect {

    private static Sprite burst;

    /** True while the burst is playing. */
    public boolean active;

    private int x;
    private int y;
    private int value;

    /** Re-creates the shared burst sprite; sheet 6 must be loaded (LevelPlayer does it first). */
    public static void init() {
        burst = new Sprite(6, 0);
        burst.setAnimation(1, false);
    }

    public Effect() {
        active = false;
    }

    /** Starts the burst at (x, y), showing value (the energy meter in percent). */
    public void start(int x, int y, int value) {
        this.x = x;
        this.y = y;
        this.value = value;
        active = true;
        burst.rewind();
    }

    /** Advances the burst; the effect ends when its single pass is over. */
    public void update(int dt) {
        if (burst.update(dt)) {
            active = false;
        }
    }

    /** Draws the burst, then the value in white centred just above it. */
    public void draw() {
        burst.drawAt(x, y);
        burst.setPosition(x, y);
        burst.computeBounds();
        int top = Sprite.bounds[5] > 0 ? Sprite.bounds[1] : y;
        Painter.setColor(0xffffff);
        // 33 is HCENTER | BOTTOM.
        Painter.drawString(value + "%", x, top, 33);
    }
}
