import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/**
 * The leaderboard item with no account opens name entry (51); the name is registered on
 * the stand-in server (60) and the account id is kept. A name the server refuses (taken) ends on
 * the result screen (59) with the registration text, and no account is kept.
 */
public class RegistrationTest {

    @Test
    public void registersTheEnteredNameAndKeepsTheAccountIdAfterARefusedOne() throws Exception {
        StandIn.copyData("accounts.tsv|1 PLAYER 1 0");
        StandIn.start(0);
        StandIn.boot("midi");

        StandIn.enterName(false);
        assertTrue("refused: result screen", GameHarness.waitState(59, 10000));
        assertEquals(Resources.getString(570360304), MapView.mapKey);
        assertTrue(StandIn.logged("POST /register?list=1&carrier=0 -> 409"));
        assertEquals("no account", -1, UiState.accountId);
        GameHarness.press(GameHarness.SELECT);
        assertTrue("main menu", GameHarness.waitState(18, 10000));

        StandIn.enterName(true);
        assertTrue("leaderboards", GameHarness.waitState(20, 10000));
        assertEquals("OLAYER", UiState.playerName);
        assertEquals("next free id", 2, UiState.accountId);
        assertTrue(Files.readString(StandIn.data.resolve("accounts.tsv")).contains("2\tOLAYER\t1\t0"));
        UiState.accountId = -1;
        UiState.load(true);
        assertEquals("account id kept in the record store", 2, UiState.accountId);
    }
}
