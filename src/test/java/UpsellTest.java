/*
 * Boots with the upsell switches and the link set, then opens "More Games" twice. The first visit
 * is left with BACK, to show that the page alone hands nothing over. The second is confirmed with
 * SELECT, which must end the MIDlet and pass the link to the platform.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The upsell item opens the link page (38); select hands the URL to the platform and ends the MIDlet. */
public class UpsellTest {
    static final String URL = "http://localhost/more-games";

    @Test
    public void moreGamesOpensTheLinkAndEnds() throws Exception {
        JadSwitches.boot("Glu-Upsell-Enabled: true", "Glu-Wap-Type: push", "Glu-Upsell-URL: " + URL);
        assertTrue(Arrays.asList(GameStateMachine.mainMenuItems).contains("More Games"));

        GameHarness.choose("More Games");
        assertTrue("link page", GameHarness.waitState(38, 2000));
        assertEquals(URL, GameStateMachine.linkUrl);
        GameHarness.press(GameHarness.BACK);
        assertTrue("back returns to the menu", GameHarness.waitState(18, 2000));
        // This is checked before the second visit, so any request seen later can only come from
        // the SELECT below.
        assertFalse(JadSwitches.requested(URL));

        GameHarness.choose("More Games");
        assertTrue(GameHarness.waitState(38, 2000));
        GameHarness.press(GameHarness.SELECT);
        assertTrue("MIDlet ended", JadSwitches.ended(5000));
        assertTrue("URL handed to the platform", JadSwitches.requested(URL));
    }
}
