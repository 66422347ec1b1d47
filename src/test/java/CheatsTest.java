/*
 * Drives one long run through the cheat features after a boot with the cheats JAD switch: the two
 * menus from the main menu, the About screen's key sequence, the song list, then a song where the
 * pause menu and the cheat keys are tried. The menus set static flags that the test reads straight
 * back, and these flags carry over between steps, so later checks depend on earlier choices. Every
 * detour returns to the main menu (18) before the next one starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * With Glu-Cheats-Enable the main and pause menus list the toggle (56) and debug (57)
 * menus, which flip the LevelPlayer/GameController2 flags; the key code on the About screen
 * turns on the in-game cheat keys. Unlock-all does not lift the trial's song lock.
 */
public class CheatsTest {
    static void key(int code) throws InterruptedException {
        GameHarness.press(code);
    }

    /**
     * Reads LevelPlayer's private holdMeter by reflection; getInt(null) works because the field is
     * static.
     */
    static int holdMeter() throws Exception {
        Field f = LevelPlayer.class.getDeclaredField("holdMeter");
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    public void menusFlipFlagsAndCheatKeysWorkInPlay() throws Exception {
        JadSwitches.boot("Glu-Cheats-Enable: true");
        assertTrue(Arrays.asList(GameStateMachine.mainMenuItems).containsAll(Arrays.asList("Cheats", "Debug")));

        GameHarness.choose("Cheats");
        assertTrue(GameHarness.waitState(56, 2000));
        // Labels carry the current value, so the item is chosen by its Off text and afterwards
        // reads On.
        GameHarness.choose("Easy Hits: Off");
        assertTrue(LevelPlayer.easyHits);
        assertTrue("label shows the new value", Arrays.asList(MenuList.items).contains("Easy Hits: On"));
        GameHarness.choose("Unlock All: Off");
        assertTrue(LevelPlayer.unlockAllSongs);
        GameHarness.press(GameHarness.BACK);
        assertTrue(GameHarness.waitState(18, 2000));

        GameHarness.choose("Debug");
        assertTrue(GameHarness.waitState(57, 2000));
        // One selection moves the offset from 0 to -100, the value asserted next.
        GameHarness.choose("MIDI Offset: 0");
        assertEquals(-100, LevelPlayer.midiOffset);
        GameHarness.choose("Realize MIDI: Off");
        assertTrue(GameController2.realizeMidi);
        GameHarness.press(GameHarness.BACK);
        assertTrue(GameHarness.waitState(18, 2000));

        GameHarness.choose("Help & Info");
        assertTrue(GameHarness.waitState(61, 2000));
        GameHarness.choose("About");
        assertTrue(GameHarness.waitState(27, 2000));
        assertFalse(GameController2.cheatsEnabled);
        // The sequence is pressed on the About screen (27); the cheat keys tried later in play
        // depend on it.
        for (int code : new int[] {Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM3, Canvas.KEY_NUM7,
                Canvas.KEY_NUM6, Canvas.KEY_NUM6}) {
            key(code);
        }
        assertTrue("key code turns the cheat keys on", GameController2.cheatsEnabled);
        GameHarness.press(GameHarness.BACK);
        GameHarness.press(GameHarness.BACK);
        assertTrue(GameHarness.waitState(18, 2000));

        GameHarness.choose("Play");
        assertTrue(GameHarness.waitState(49, 2000));
        GameHarness.press(GameHarness.SELECT);
        assertTrue(GameHarness.waitState(50, 10000));
        // Unlock All was turned on above, yet only the first song opens.
        assertTrue(ProgressStore.entries[0].unlocked);
        assertFalse("unlock-all does not pass the trial lock", ProgressStore.entries[1].unlocked);

        SongPlayer.openSong();
        assertTrue("playing", GameHarness.waitState(103, 8000));
        GameHarness.press(GameHarness.BACK);
        assertTrue("pause menu", GameHarness.waitState(32, 2000));
        assertTrue(Arrays.asList(MenuList.items).containsAll(Arrays.asList("Cheats", "Debug")));
        GameHarness.choose("Cheats");
        assertTrue(GameHarness.waitState(56, 2000));
        GameHarness.press(GameHarness.BACK);
        assertTrue(GameHarness.waitState(32, 2000));
        GameHarness.choose("Restart Song");
        // Restart passes through screens that wait for SELECT, so it is pressed until play (103)
        // or a 20 s deadline.
        long end = System.currentTimeMillis() + 20000;
        while (GameStateMachine.state != 103 && System.currentTimeMillis() < end) {
            GameHarness.press(GameHarness.SELECT);
        }
        assertTrue("playing again", GameHarness.waitState(103, 1000));

        key(Canvas.KEY_STAR);
        assertEquals("* fills the boost meter", 100, holdMeter());
        key(Canvas.KEY_POUND);
        // Easy hits was left on from the Cheats menu, so one # press turns it off.
        assertFalse("# toggles easy hits", LevelPlayer.easyHits);
        key(Canvas.KEY_NUM1);
        assertTrue("1 ends the song", GameHarness.waitState(107, 3000));
    }
}
