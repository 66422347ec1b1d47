import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

/**
 * Test helper: walks the menus to a song and plays it as a player would, pressing the lane key
 * (4, 5, 6) when a note reaches the buttons. The notes and the scroll position are read from
 * LevelPlayer's own chart rows (laneFlags, scrollPosition).
 */
final class SongPlayer {
    static final int[] LANE_KEYS = {Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6};

    private SongPlayer() {
    }

    static Object field(String name) throws Exception {
        Field f = LevelPlayer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int row() throws Exception {
        return ((Integer) field("scrollPosition")).intValue();
    }

    /** Boots the offline game, answers No to the sound question and waits for the main menu. */
    static void boot() throws Exception {
        GameHarness.start("Glu-Locale: en", "Glu-No-Network: true");
        if (!GameHarness.waitState(33, 20000)) {
            throw new AssertionError("no sound prompt");
        }
        GameHarness.press(GameHarness.DOWN);
        GameHarness.toMainMenu();
    }

    /** Main menu Play → difficulty item → song list (50). */
    static void toSongList(int difficultyItem) throws Exception {
        GameHarness.press(GameHarness.SELECT);
        if (!GameHarness.waitState(49, 3000)) {
            throw new AssertionError("no difficulty menu, state " + GameStateMachine.state);
        }
        for (int i = 0; i < difficultyItem; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.SELECT);
        if (!GameHarness.waitState(50, 10000)) {
            throw new AssertionError("no song list, state " + GameStateMachine.state);
        }
    }

    /** Song list: picks the highlighted song and presses fire once it has loaded. */
    static void openSong() throws Exception {
        GameHarness.press(GameHarness.SELECT);
        if (!GameHarness.waitState(100, 3000)) {
            throw new AssertionError("no loading screen, state " + GameStateMachine.state);
        }
        long end = System.currentTimeMillis() + 20000;
        while (GameStateMachine.state == 100 && System.currentTimeMillis() < end) {
            if (ProgressScreen.progress >= 100 && GameController2.threads[5] == null) {
                GameHarness.press(GameHarness.SELECT);
            } else {
                Thread.sleep(20);
            }
        }
    }

    /** Song list → select the highlighted song → loading (100) → confirm → play (103). */
    static void startSong() throws Exception {
        openSong();
        if (!GameHarness.waitState(103, 8000)) {
            throw new AssertionError("not playing, state " + GameStateMachine.state);
        }
    }

    /**
     * Hits every note of the running song at the hit line, holds long notes to their end and,
     * when boost is set, presses 8 once the meter is half full. Returns when the song has ended.
     */
    static int play(boolean boost) throws Exception {
        int[][] flags = (int[][]) field("laneFlags");
        int hits = 0;
        boolean boosted = !boost;
        for (int r = 0; r < flags[0].length && GameStateMachine.state == 103; r++) {
            for (int lane = 0; lane < 3; lane++) {
                int f = flags[lane][r];
                // a head (1) that is not a chord partner (0x100, hit together with its lane)
                if ((f & 3) != 1 || (f & 0x100) != 0) {
                    continue;
                }
                int end = r;
                while ((f & 4) != 0 && end + 1 < flags[lane].length && (flags[lane][end + 1] & 3) == 2) {
                    end++;
                }
                while (row() < r - 3 && GameStateMachine.state == 103) {
                    Thread.sleep(2);
                }
                GameController2.canvas.keyPressed(LANE_KEYS[lane]);
                // held until the game marks the note hit (0x80), and a long note to its end
                while ((flags[lane][r] & 0x80) == 0 && row() <= r + 6 && GameStateMachine.state == 103) {
                    Thread.sleep(2);
                }
                while (row() < end && GameStateMachine.state == 103) {
                    Thread.sleep(2);
                }
                GameController2.canvas.keyReleased(LANE_KEYS[lane]);
                hits++;
            }
            if (!boosted && ((Integer) field("holdMeter")).intValue() >= 50) {
                GameController2.canvas.keyPressed(Canvas.KEY_NUM8);
                Thread.sleep(40);
                GameController2.canvas.keyReleased(Canvas.KEY_NUM8);
                boosted = true;
            }
        }
        long until = System.currentTimeMillis() + 10000;
        while (GameStateMachine.state == 103 && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        return hits;
    }
}
