/*
 * Boots once for the whole class, and the methods run in name order, a, b, then c, so each one
 * inherits the game state the previous one left. a seeds progress and records, turns sound off,
 * tries reset both ways and leaves through Back to the main menu. b then starts from that menu
 * with sound still off and checks the pause-menu settings. c works on SoundManager directly, with
 * no menu. Record 0 holds settings, record 1 the profile and record 7 the language.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Settings (22) from the main menu toggle sound, reset progress after asking (24) and are
 * saved (record 0) on back; from the pause menu the reset item is left out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    @BeforeClass
    public static void boot() throws Exception {
        MenuNav.bootToMainMenu();
    }

    @Test
    public void a_soundToggleResetAfterConfirmAndSaveOnBack() throws Exception {
        // A player with a best score, a profile and a chosen language.
        ProgressStore.entries[0].updateLevel((byte) 0, 5000, (byte) 3);
        UiState.playCount = 4;
        UiState.achievements = 5;
        UiState.save();
        SaveData.write(7, 1, new byte[] {0, 1});

        GameHarness.choose("Settings");
        assertTrue("settings", GameHarness.waitState(22, 2000));
        assertArrayEquals(new String[] {"Sound: On", "Effects Off", "Reset Progress"}, MenuList.items);

        // Toggling changes audioReady and the item's label in place. It does not leave state 22.
        GameHarness.choose("Sound: On");
        assertFalse(SoundManager.audioReady);
        assertEquals("Sound: Off", MenuList.items[0]);
        assertEquals(22, GameStateMachine.state);

        GameHarness.choose("Reset Progress");
        assertTrue("reset question", GameHarness.waitState(33, 2000));
        assertEquals("Reset Progress", GameStateMachine.menuLabels[1]);
        // Declining must keep all three seeded values.
        GameHarness.choose("No");
        assertTrue(GameHarness.waitState(22, 2000));
        assertEquals("declined: profile kept", 4, UiState.playCount);
        assertEquals(5000, ProgressStore.entries[0].maxLevel());
        assertTrue(SaveData.exists(7));

        GameHarness.choose("Reset Progress");
        assertTrue(GameHarness.waitState(33, 2000));
        GameHarness.choose("Yes");
        assertTrue("back in settings after 24", GameHarness.waitState(22, 2000));
        // After Yes, the game passes through 24 and comes back to settings with the reset item
        // still selected.
        assertEquals("Reset Progress", MenuList.getSelectedItem());
        assertEquals(0, UiState.playCount);
        assertEquals(0, UiState.achievements);
        assertEquals("best score erased", 0, ProgressStore.entries[0].maxLevel());
        assertFalse("language record cleared", SaveData.exists(7));
        assertFalse("settings record cleared", SaveData.exists(0));
        // The profile record is rewritten, not deleted: its first int reads 0.
        DataInputStream profile = new DataInputStream(new ByteArrayInputStream(SaveData.read(1, 1)));
        assertEquals("stored profile is empty", 0, profile.readInt());

        GameHarness.press(GameHarness.BACK);
        assertTrue("main menu", GameHarness.waitState(18, 2000));
        // Record 0 comes back only on Back, and it is 512 bytes long. Its first byte is nonzero
        // exactly when audioEnabled is true.
        byte[] settings = SaveData.read(0, 1);
        assertNotNull("settings saved on back", settings);
        assertEquals(512, settings.length);
        assertEquals(SoundManager.audioEnabled, settings[0] != 0);
        assertFalse("sound stays off", SoundManager.audioReady);
    }

    /** Every player that play or a reload makes is kept in the cache, so stop and release reach it. */
    @Test
    public void c_playedAndReloadedSoundsAreCachedAndOldPlayersClosed() throws Exception {
        // playerCache is a private static reached by reflection. Setting it to null first checks
        // that play builds the cache when none exists.
        Field field = SoundManager.class.getDeclaredField("playerCache");
        field.setAccessible(true);
        Integer song = SongTable.songSoundIds[0];
        SoundManager.audioReady = true;
        // stopAllOnPlay and alwaysReloadSounds are static flags of the MIDlet. They are switched
        // for this test and set back before it ends.
        GameMIDletGHWoR.stopAllOnPlay = false;
        field.set(null, null);
        SoundManager.play(song);
        assertNotNull("played before any preload", ((Hashtable) field.get(null)).get(song));

        field.set(null, new Hashtable());
        SoundManager.play(song);
        Player first = (Player) ((Hashtable) field.get(null)).get(song);
        assertNotNull("played, never preloaded", first);
        GameMIDletGHWoR.alwaysReloadSounds = true;
        // With alwaysReloadSounds on, preload replaces the cached player. The player taken out
        // must then be in CLOSED state.
        SoundManager.preload(song);
        assertEquals("the replaced player is closed", Player.CLOSED, first.getState());
        GameMIDletGHWoR.alwaysReloadSounds = false;
        GameMIDletGHWoR.stopAllOnPlay = true;
        SoundManager.stopAll();
    }

    @Test
    public void b_pauseMenuSettingsHaveNoReset() throws Exception {
        GameHarness.choose("Play");
        assertTrue(GameHarness.waitState(49, 2000));
        GameHarness.press(GameHarness.SELECT);
        assertTrue("song list", GameHarness.waitState(50, 10000));
        GameHarness.press(GameHarness.SELECT);
        // SELECT is pressed again and again until play (103) begins or 20 s pass, so whatever
        // screens come first are passed.
        long end = System.currentTimeMillis() + 20000;
        while (GameStateMachine.state != 103 && System.currentTimeMillis() < end) {
            GameHarness.press(GameHarness.SELECT);
        }
        assertTrue("playing", GameHarness.waitState(103, 1000));
        GameHarness.press(GameHarness.BACK);
        assertTrue("pause menu", GameHarness.waitState(32, 2000));

        GameHarness.choose("Settings");
        assertTrue(GameHarness.waitState(22, 2000));
        // From pause, the list has two items, and the sound label still reads Off from test a.
        assertArrayEquals(new String[] {"Sound: Off", "Effects Off"}, MenuList.items);
        GameHarness.choose("Sound: Off");
        assertTrue(SoundManager.audioReady);
        GameHarness.press(GameHarness.BACK);
        assertTrue("back to the pause menu", GameHarness.waitState(32, 2000));
        // Back from these settings also writes record 0.
        assertNotNull(SaveData.read(0, 1));
    }
}
