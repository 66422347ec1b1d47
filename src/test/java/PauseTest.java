import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
    static void p(String s) { System.out.println("P " + s + " state " + GameStateMachine.state + " items " + java.util.Arrays.toString(MenuList.items) + " labels " + GameStateMachine.menuLabels[1]); }
    static void sel(String item) throws Exception {
        int i = java.util.Arrays.asList(MenuList.items).indexOf(item);
        while (MenuList.selectedIndex != i) GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.SELECT);
        Thread.sleep(300);
    }
    @Test
    public void explore() throws Exception {
        SongPlayer.boot();
        SongPlayer.toSongList(0);
        SongPlayer.startSong();
        Thread.sleep(3000);
        GameHarness.press(GameHarness.BACK);
        p("back");
        sel("Settings"); p("settings");
        GameHarness.press(GameHarness.BACK); Thread.sleep(300); p("back");
        sel("Help"); p("help");
        GameHarness.press(GameHarness.BACK); Thread.sleep(300); p("back");
        sel("Restart Song"); p("restart");
        SongPlayer.startSong(); p("play");
        System.out.println("row " + SongPlayer.row());
        GameHarness.press(GameHarness.BACK); p("back");
        GameHarness.press(GameHarness.BACK); Thread.sleep(300); p("back2");
        sel("Song List"); p("songlist");
        sel("No"); p("no");
        sel("Song List"); p("songlist");
        sel("Yes"); p("yes");
        SongPlayer.startSong(); p("play");
        GameHarness.press(GameHarness.BACK); p("back");
        sel("Quit Song"); p("quit");
        sel("Yes"); p("yes");
    }
}
