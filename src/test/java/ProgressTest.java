import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ProgressTest {
    @Test
    public void explore() throws Exception {
        SongPlayer.boot();
        SongPlayer.toSongList(1);
        SongPlayer.startSong();
        SongPlayer.play(false);
        System.out.println("score " + LevelPlayer.scoreTotal + " rank " + LevelPlayer.rank + " stage " + GameController.lastStage);
        long end = System.currentTimeMillis() + 20000;
        while (GameStateMachine.state != 50 && System.currentTimeMillis() < end) {
            if (GameStateMachine.state == 105 || GameStateMachine.state == 106) GameHarness.press(GameHarness.SELECT); else Thread.sleep(50);
        }
        System.out.println("at " + GameStateMachine.state);
        GameHarness.press(GameHarness.BACK);
        System.out.println("at " + GameStateMachine.state);
        GameHarness.press(GameHarness.BACK);
        System.out.println("at " + GameStateMachine.state);
        GameHarness.press(GameHarness.BACK);
        System.out.println("at " + GameStateMachine.state + " " + java.util.Arrays.toString(MenuList.items));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.SELECT);
        System.out.println("at " + GameStateMachine.state);
        Thread.sleep(1000);
        System.out.println("midlet " + MIDletBridge.getCurrentMIDlet());
        GameController2.midlet = null;
        GameStateMachine.state = 2;
        ProgressStore.entries = null;
        UiState.reset();
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        for (int i = 0; i < 60; i++) { Thread.sleep(100); System.out.print(GameStateMachine.state + " "); }
        System.out.println();
        System.out.println("levels " + java.util.Arrays.toString(ProgressStore.entries[0].levels) + java.util.Arrays.toString(ProgressStore.entries[0].counts)
          + " unlocked " + ProgressStore.entries[1].unlocked + ProgressStore.entries[2].unlocked + " ach " + UiState.achievements + " plays " + UiState.playCount);
    }
}
