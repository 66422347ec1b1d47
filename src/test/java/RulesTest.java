/*
 * Drives LevelPlayer directly through a chain of helpers. load enters the stage, frame advances
 * 125 ms, runTo repeats frames, tap presses around a row, and hitAll taps every selected cell.
 * Every chart test begins with load, so the score, streak and meter start again and these tests do
 * not depend on each other's order. The merge and ProgressEntry tests build their own entries and
 * need no stage. update's return value is 0 while the song goes on, or the next state: 104 on
 * failure, 107 for results and 110 for a failed challenge.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a play rests on, run on the real LevelPlayer with the bundled chart of song 121
 * (easy: taps at rows 48, 72, 96 ...; a hold on lane 1 at rows 216-239; phrases over rows 96-168
 * and 288-360). The MIDlet is booted, then its loop is stopped (as when the emulator hides it),
 * so this thread loads the song through GameController.enterStage and steps LevelPlayer.update in
 * 125 ms frames (3 rows at 120 BPM), pressing keys through SoftKeyManager.handleKey.
 */
public class RulesTest {
    /**
     * The 300 ms sleep gives the MIDlet's loop time to stop before any test steps LevelPlayer from
     * this thread.
     */
    @BeforeClass
    public static void bootAndStopLoop() throws Exception {
        SongPlayer.boot();
        GameController2.requestPause(true);
        Thread.sleep(300);
    }

    /**
     * Difficulty 0 is Easy; the hard-target test passes 2. The result and layout come from
     * enterStage and layout, which reset the score, as the 100-point asserts after a single tap
     * show.
     */
    static void load(int code, int difficulty) throws Exception {
        GameController.playerSave = ProgressStore.findById(code);
        GameController.difficulty = (byte) difficulty;
        GameController.playMode = 0;
        GameController.enterStage();
        LevelPlayer.layout();
    }

    /**
     * Keys queued by handleKey are flushed first, so this frame's update sees them; the return
     * value is update's next-state code.
     */
    static int frame() {
        SoftKeyManager.flushPendingKeys();
        return LevelPlayer.update(125);
    }

    /**
     * Each frame moves 3 rows, so the loop can stop up to 2 rows past the target, for example rows
     * 46 → 49 for a target of 48.
     */
    static void runTo(int row) throws Exception {
        while (SongPlayer.row() < row) {
            frame();
        }
    }

    static void key(int code, boolean down) {
        SoftKeyManager.handleKey(code, down);
    }

    /** Presses the lane key at row and releases it on the next frame. */
    static void tap(int lane, int row) throws Exception {
        // The press is taken by the frame that reaches or passes the row, and the release comes
        // one frame later, so a tap spans 3 rows.
        runTo(row);
        key(SongPlayer.LANE_KEYS[lane], true);
        frame();
        key(SongPlayer.LANE_KEYS[lane], false);
        frame();
    }

    /** Hits every head up to lastRow, except the one at skipRow. */
    static void hitAll(int lastRow, int skipRow) throws Exception {
        // Cells are scanned from the current row to lastRow inclusive, lanes 0 to 2. A cell is
        // tapped when its low two bits equal 1, bit 0x100 is clear and the row differs from
        // skipRow; a skipRow of -1 skips none.
        int[][] flags = (int[][]) SongPlayer.field("laneFlags");
        for (int r = SongPlayer.row(); r <= lastRow; r++) {
            for (int lane = 0; lane < 3; lane++) {
                if ((flags[lane][r] & 3) == 1 && (flags[lane][r] & 0x100) == 0 && r != skipRow) {
                    tap(lane, r);
                }
            }
        }
    }

    /**
     * holdMeter is read by reflection as a boxed Integer.
     */
    static int meter() throws Exception {
        return ((Integer) SongPlayer.field("holdMeter")).intValue();
    }

    @Test
    public void hitsScoreFiftyTimesTheMultiplierWhichGrowsWithTheStreakAndMissesResetIt() throws Exception {
        load(121, 0);
        tap(0, 48);
        // The first hit scores 50 at ×2, that is 100.
        assertEquals("category 0 starts at x2", 100, LevelPlayer.scoreTotal);
        assertEquals(1, LevelPlayer.streak);
        hitAll(288, -1);
        assertEquals("10 hits in a row raise x2 to x3", 3, LevelPlayer.comboStep);
        int score = LevelPlayer.scoreTotal;
        // No note lies near row 300, so this press breaks the streak without changing the score.
        tap(0, 300);
        assertEquals("a press with no note near breaks the streak", 0, LevelPlayer.streak);
        assertEquals(2, LevelPlayer.comboStep);
        assertEquals(score, LevelPlayer.scoreTotal);
        runTo(330);
        assertEquals("the note at row 312 left the window unhit", 1, LevelPlayer.missCount);
        assertEquals(10, LevelPlayer.goodCount);
        assertEquals(10, LevelPlayer.bestStreak);
    }

    @Test
    public void healthFiftyLosesFourAMissSoTheFourteenthMissEndsTheSong() throws Exception {
        load(121, 0);
        int next = 0;
        // No key is ever pressed, so notes are only missed. The row-500 cap ends the loop if the
        // song never fails.
        while (next == 0 && SongPlayer.row() < 500) {
            next = frame();
        }
        assertEquals(104, next);
        assertEquals(14, LevelPlayer.missCount);
    }

    @Test
    public void holdScoresItsRowsOnlyWhenHeldToNearItsEnd() throws Exception {
        // Release rows lie past the hold's end (239), within its last 6 rows, and early. runTo may
        // overshoot each by up to 2 rows.
        int[] releaseRows = {252, 234, 222};
        int[] points = new int[3];
        for (int i = 0; i < 3; i++) {
            load(121, 0);
            runTo(216);
            key(Canvas.KEY_NUM5, true);
            runTo(releaseRows[i]);
            key(Canvas.KEY_NUM5, false);
            // Row 255 lets the hold close before the score is read. The 100 taken off is the head
            // press at row 216, scored at ×2.
            runTo(255);
            points[i] = LevelPlayer.scoreTotal - 100;
        }
        assertEquals("24 rows held at x2: 50 x 2 per 24 rows", 100, points[0]);
        assertEquals("let go within the last 6 rows: the rest scores at once", 100, points[1]);
        assertEquals("let go early: the rest of the hold is lost", 0, points[2]);
    }

    @Test
    public void phrasesFillTheMeterAndBoostNeedsHalfOfItThenDoublesHits() throws Exception {
        load(121, 0);
        hitAll(168, -1);
        assertEquals("a whole phrase adds 25", 25, meter());
        // KEY_NUM8 is the boost key. The meter holds 25 at this point, under the 50 needed.
        key(Canvas.KEY_NUM8, true);
        frame();
        key(Canvas.KEY_NUM8, false);
        assertFalse("boost refused below 50", LevelPlayer.inHoldMode);
        hitAll(360, 312);
        assertEquals("a missed note breaks its phrase", 25, meter());

        // Reloading resets the meter, so both phrases are played whole this time and reach 50.
        load(121, 0);
        hitAll(360, -1);
        assertEquals(50, meter());
        key(Canvas.KEY_NUM8, true);
        frame();
        key(Canvas.KEY_NUM8, false);
        assertTrue(LevelPlayer.inHoldMode);
        assertEquals(1, LevelPlayer.boostCount);
        int score = LevelPlayer.scoreTotal;
        tap(2, 384);
        assertEquals("boosted hit at x3 streak: 50 x 3 x 2", 300, LevelPlayer.scoreTotal - score);
        runTo(560);
        assertFalse("half a meter lasts 192 rows", LevelPlayer.inHoldMode);
    }

    @Test
    public void aFrameThatPassesTheLastBeatEndsTheChart() throws Exception {
        load(121, 0);
        frame();
        // 600000 ms at 24 rows a second would be 14400 rows. At 120 BPM (2 beats a second) one
        // beat is 12 rows, so 36 rows are three beats.
        LevelPlayer.update(600000);
        int rows = ((Integer) SongPlayer.field("stepLimit")).intValue();
        assertEquals("a long stall runs the chart to three beats before its end", rows - 36, SongPlayer.row());
    }

    static ProgressEntry song(int code, String section) {
        ProgressEntry entry = new ProgressEntry();
        entry.reset();
        entry.code = code;
        // labels[3] carries the section label, and named is true only when a label is given.
        entry.labels[3] = section;
        entry.named = section != null;
        return entry;
    }

    @Test
    public void mergedSongTableTakesEachAddedRunOnceAfterTheSectionOfItsLabel() throws Exception {
        // mergeEntries is private and static, hence reflection and a null receiver.
        java.lang.reflect.Method merge = ProgressStore.class.getDeclaredMethod("mergeEntries",
                ProgressEntry[].class, ProgressEntry[].class);
        merge.setAccessible(true);
        ProgressEntry[] local = {song(1, "A"), song(2, "B")};
        ProgressEntry[] remote = {song(10, "B"), song(11, null), song(12, "A"), song(13, null)};
        ProgressEntry[] merged = (ProgressEntry[]) merge.invoke(null, local, remote);
        int[] codes = new int[merged.length];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = merged[i].code;
        }
        // A run is a labelled remote entry plus the unlabelled entries after it. 12 (A) with 13
        // goes after song 1, and 10 (B) with 11 goes after song 2.
        assertArrayEquals(new int[] {1, 12, 13, 2, 10, 11}, codes);
    }

    static int finish(int score) {
        // Phase 1 with a zero-length update closes the song at once with the set score.
        LevelPlayer.scoreTotal = score;
        LevelPlayer.phase = 1;
        return LevelPlayer.update(0);
    }

    @Test
    public void starsAreCutAt75_100_200_280PercentOfTheChartBaseAndChallengesMustReachTheTarget() throws Exception {
        load(121, 0);
        assertEquals("20 notes x 50 + 2 holds x 50", 1100, LevelPlayer.baseScore);
        // A score must exceed each cut. 75% of 1100 is 825, which still gives 1 star, while 826
        // gives 2; likewise 1100/1101, 2200/2201 and 3080/3081.
        int[] scores = {825, 826, 1100, 1101, 2200, 2201, 3080, 3081};
        int[] stars = {1, 2, 2, 3, 3, 4, 4, 5};
        for (int i = 0; i < scores.length; i++) {
            assertEquals(107, finish(scores[i]));
            assertEquals("score " + scores[i], stars[i], LevelPlayer.rank);
        }
        load(503, 2);
        assertEquals("hard shares the medium target when two difficulties are offered", 35000,
                LevelPlayer.getDifficultyLimit());
        assertEquals("challenge failed", 110, finish(34999));
        assertEquals(107, finish(35000));
    }

    @Test
    public void progressEntryKeepsTheBestScoreAndItsStarsPerDifficulty() {
        ProgressEntry entry = new ProgressEntry();
        entry.reset();
        // updateLevel returns true only when the score beats that difficulty's stored best. The
        // 2000 with 5 stars is refused, and the stars stay 4.
        assertTrue(entry.updateLevel((byte) 0, 3000, (byte) 4));
        assertFalse(entry.updateLevel((byte) 0, 2000, (byte) 5));
        assertTrue(entry.updateLevel((byte) 2, 500, (byte) 1));
        assertEquals(3000, entry.levels[0]);
        assertEquals(4, entry.counts[0]);
        assertEquals(500, entry.levels[2]);
        // uses counts every call, refused ones included. totalCount adds the stored stars, 4 + 1.
        assertEquals(3, entry.uses);
        assertEquals(5, entry.totalCount());
    }
}
