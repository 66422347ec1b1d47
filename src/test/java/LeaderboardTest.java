/*
 * Seeds the data files of StandIn's server, starts it, boots the game against it and plays song
 * 121 so there is a score to send. The leaderboard flow then registers an account and uploads, and
 * the test checks the server's log and scores file as well as the fields HighScoreScreen fills
 * from the reply. Stopping the server before a second visit checks the failure path.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/**
 * After a played song, the leaderboard item (registering first, as there is no account)
 * uploads the scores to the stand-in server and shows its ranking pages (20): the played song's
 * page first, LEFT/RIGHT between songs, UP/DOWN scroll. With the server stopped it ends on the
 * result screen (59) and goes back to the main menu.
 */
public class LeaderboardTest {

    @Test
    public void uploadsTheScoreAndPagesThroughTheServersRankings() throws Exception {
        // Twelve other players on song 121, one on 131; the stand-in keeps the top ten per song.
        String[] seed = new String[26];
        // For i = 1 the lines are account 1 named PB and score 100001 on song 121; for i = 12 the
        // name is PM and the score 100012, the top entry asserted below.
        for (int i = 1; i <= 12; i++) {
            seed[2 * i - 2] = "accounts.tsv|" + i + " P" + (char) ('A' + i) + " 1 0";
            seed[2 * i - 1] = "scores.tsv|1 0 121 " + i + " " + (100000 + i);
        }
        seed[24] = "accounts.tsv|13 BOB 1 0";
        seed[25] = "scores.tsv|1 0 131 13 800";
        StandIn.copyData(seed);
        StandIn.start(0);
        StandIn.boot("midi");

        GameHarness.choose("Play");
        StandIn.connect(false);
        assertTrue("song list", GameHarness.waitState(50, 10000));
        StandIn.playSong();
        // The first entry's best is the score of song 121 just played; it must reappear in the
        // upload and in the footer.
        int score = ProgressStore.entries[0].maxLevel();
        assertTrue("121 scored", score > 0);
        GameHarness.press(GameHarness.BACK);
        assertTrue("difficulty", GameHarness.waitState(49, 10000));
        GameHarness.press(GameHarness.BACK);
        assertTrue("main menu", GameHarness.waitState(18, 10000));

        StandIn.enterName(false);
        assertTrue("rankings", GameHarness.waitState(20, 10000));
        // The new account is 14, one past the 13 seeded ones.
        assertTrue(StandIn.logged("POST /leaderboard?list=1&carrier=0&account=14 -> 200"));
        assertTrue("uploaded", Files.readString(StandIn.data.resolve("scores.tsv")).contains("1\t0\t121\t14\t" + score));
        assertEquals("page of the played song", 121, ItemList.items[HighScoreScreen.selectedIndex].id);
        assertEquals("top ten", 10, HighScoreScreen.entryCount);
        assertEquals("PM", HighScoreScreen.entries[0]);
        assertEquals(100012, HighScoreScreen.entryValues[0]);
        // Song 121 holds thirteen scores, and the twelve seeded ones run from 100001 up, so rank
        // 13 means the played score is below all of them.
        assertEquals("own rank, last of 13", "13 ", HighScoreScreen.footerPrefix);
        assertEquals(String.valueOf(score), HighScoreScreen.footerText);

        assertTrue("more names than rows", HighScoreScreen.visibleRows < HighScoreScreen.entryCount);
        GameHarness.press(GameHarness.DOWN);
        assertTrue("scrolled down", StandIn.until(() -> HighScoreScreen.topIndex == 1));
        GameHarness.press(GameHarness.UP);
        assertTrue("scrolled up", StandIn.until(() -> HighScoreScreen.topIndex == 0));

        GameHarness.press(GameHarness.RIGHT);
        assertTrue("next page", StandIn.until(() -> ItemList.items[HighScoreScreen.selectedIndex].id == 131));
        assertArrayEquals(new String[] {"BOB"}, HighScoreScreen.entries);
        // Only song 121 was played, so song 131's footer shows the unranked text.
        assertEquals("unranked", Resources.getString(570360255), HighScoreScreen.footerText);
        GameHarness.press(GameHarness.LEFT);
        assertTrue(StandIn.until(() -> HighScoreScreen.selectedIndex == 0));
        // From the first page another LEFT wraps round to the last.
        GameHarness.press(GameHarness.LEFT);
        assertTrue("wraps to the last page", StandIn.until(() -> HighScoreScreen.selectedIndex == ItemList.items.length - 1));

        // The server is stopped before the second visit, so the yes given at the connect question
        // leads to the failure text rather than a new upload.
        StandIn.stop();
        GameHarness.press(GameHarness.BACK);
        assertTrue("main menu", GameHarness.waitState(18, 10000));
        GameHarness.choose("Leaderboards");
        assertTrue("connect question", GameHarness.waitState(33, 10000));
        StandIn.answer(true);
        assertTrue("failure: result screen", GameHarness.waitState(59, 10000));
        assertEquals(Resources.getString(570360219), MapView.mapKey);
        GameHarness.press(GameHarness.SELECT);
        assertTrue("back to the main menu", GameHarness.waitState(18, 10000));
    }
}
