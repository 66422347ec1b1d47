/*
 * Runs the menu, boot and intro flow as a numbered state machine: updateFrame is called once per
 * tick, turns soft-key presses and finished background tasks into a new state number, and passes
 * it to runStateAction. runStateAction cleans up the state being left, resolves redirect numbers
 * (1 pops the navigation stack, several others become the Yes/No dialog 33), builds the target
 * screen and stores the result in state. Numbers from 100 up go to GameController instead. Dialogs
 * pass their outcome through shared statics: menuLabels[0] holds the text, stateArg and nextState
 * hold the targets, and deferredState and returnState hold later targets. renderFrame draws the
 * boot and intro states from the positions that both methods update.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class GameStateMachine {
  public static int fpsFrames = 0;
  public static int fpsElapsedMs = 0;
  public static int fpsTenths = 0;
  public static int fpsSampleFrames = 6;
  // [0] pending dialog text ("title|text"), [1] dialog title, [2] dialog text, [3] demo menu entry
  public static final String[] menuLabels = new String[7];
  public static String[] mainMenuItems;
  private static String[] pauseMenuItems;
  private static String[] settingsMenuItems;
  public static String[] yesNoItems;
  private static String[] toggleMenuItems;
  private static String[] debugMenuItems;
  private static int helpPage;
  /**
   * Indexed by helpPage, which state 29 sets from the chosen help topic (0 to 3); state 30 reads
   * the title, header and body of that page from the same index of all three tables.
   */
  private static int[] helpTitleIds = {570360233, 570360167, 570360201, 570360314};
  private static int[] helpHeaderIds = {570360234, 570360282, 570360334, 570360295};
  private static int[] helpBodyIds = {570360226, 570360158, 570360290, 570360192};
  /**
   * String ids picked in state 25: A is the text and B the title that state 26 opens. Both stay -1
   * until an item has been picked.
   */
  private static int titleIdSelA = -1;
  private static int titleIdSelB = -1;
  /**
   * Main menu position, stored when an item is picked in state 18 and restored when state 18 opens
   * again.
   */
  private static int savedSelection = 0;
  /**
   * 83 while the ranking request of state 19 runs and 84 while the account task of state 58 or 60
   * runs. State 59 reads 84 to choose the account error text and then sets 255 again.
   */
  public static int pendingScreenCode = 255;
  /**
   * Set from the answer of the dialogs with stateArg 55 or 19 and by states 19 and 49. States 55
   * and 59 read it to choose the progress text and the redirect to the result screen.
   */
  public static boolean autoPlayPending = false;
  /**
   * Answer of the download dialog 63. Both of its answers lead to 100, so this flag is the only
   * record of the choice.
   */
  public static boolean downloadConfirmed = false;
  /**
   * Step counter for boot state 3 and resource state 5. Each of them advances it once per tick.
   */
  public static int subStep = 0;
  /**
   * Starting at 2 makes the first tick clear the image cache and enter the boot sequence.
   */
  public static int state = 2;
  /**
   * Target held while a name is entered and the account is registered. The main menu sets 19 here,
   * and state 60 goes to it on success and then clears it to -1.
   */
  private static int deferredState = -1;
  // State to go to after the network result screen
  public static int returnState = -1;
  /**
   * Font passed to almost every layout. Boot step 1 creates a first instance, and init step 8 or
   * state 4 replaces it once resources are loaded.
   */
  public static Font2 mainScreen;
  public static Font2 currentScreen;
  public static Font2 rootScreen;
  /**
   * Answer of the last Yes/No dialog. States 7 and 8 copy it into SoundManager.audioReady.
   */
  private static boolean pendingConfirm;
  // State entered when the dialog is confirmed
  public static int stateArg;
  // State entered when the dialog is declined
  public static int nextState = 1;
  /**
   * Set in state 38 when wapType is "2", shown by state 39, handed on by state 40 and cleared when
   * the main menu opens.
   */
  public static String linkUrl;
  // Navigation stack: lower 16 bits state, upper 16 bits menu selection
  private static int[] stateStack = new int[10];
  /**
   * Number of stacked entries. States such as 18, 31, 40, 42, 50, 59, 66 and every number of 100
   * or more reset it to 0, so those screens act as roots with no back target.
   */
  public static int stackPointer = 0;
  /**
   * Position where the current intro frame is drawn. updateFrame resets it to the centred position
   * every tick, and state 9 then overrides it.
   */
  private static int drawX;
  private static int drawY;
  private static int trackTop;
  private static int trackSpacing;
  /**
   * Milliseconds in states 9 and 13, but a frame index in state 10.
   */
  private static int animProgress;
  private static int centeredX;
  private static int centeredY;
  /**
   * Intro image created by init step 1. State 9 derives its frames from it, and it is dropped when
   * state 13 ends.
   */
  public static Sprite2 currentTrack;
  private static Sprite2 currentFrame;
  /**
   * The three intro frames in states 9 to 11, replaced by the images that loadSongFrames builds;
   * state 14 shows them one by one.
   */
  private static Sprite2[] frames;
  private static int frameCount;
  private static int frameIndex;
  public static int shownFrames;
  private static boolean showResetItems = true;
  /**
   * Set once state 4 or init steps 8 to 10 have created the font, images and renderer, so those
   * steps are not repeated; boot state 2 clears it again.
   */
  public static boolean gameInitialized = false;
  /**
   * Flipped on the About screen by key 512 when cheats are enabled, which switches the screen to a
   * single resource text.
   */
  private static boolean altAboutText = false;
  private static boolean debugKeyToggle = false;
  /**
   * Loading dots shown by renderFrame during boot. advanceDots runs only while this is set.
   */
  private static boolean dotsActive = false;
  private static int dotCounter;
  private static int dotTimer;

  /**
   * Enters the state given by actionKind. The value 1 means back: it pops the stack and restores
   * the stored menu selection. A redirect number can change actionKind several times before the
   * final value is stored in state.
   */
  public static void runStateAction(int actionKind) {
    // -1 means no selection needs restoring. Only a pop sets it.
    int restoredSelection = -1;

    // Cleanup for the state being left
    switch (state) {
      // Only going back out of settings writes the save data. Leaving it forward, for example to a
      // reset dialog, does not.
      case 22:
        if (actionKind == 1) {
          GameController2.writeSaveData();
        }
        break;
      // Resetting the targets here means a later dialog that sets only stateArg declines with
      // nextState 1, which pops back to the screen that opened it.
      case 33:
      case 63:
        menuLabels[0] = null;
        stateArg = 0;
        nextState = 1;
        break;
      case 52:
        // OptionMenu is released only on a back action out of state 52.
        if (actionKind == 1) {
          OptionMenu.release();
        }
        break;
      default:
        break;
    }

    // Bit mask passed to SoftKeyManager.setLabels. Bit 2 is added further down whenever the stack
    // is not empty.
    int softKeyMode = 0;
    switch (actionKind) {
      case 1: {
        // Pop the previous state and its menu selection from the stack
        int stacked;
        // Entries are stored as state | selection << 16, and the unsigned shift recovers the
        // selection. Example: state 22 with item 3 is stored as 196630 and pops as 22 and 3.
        // updateFrame produces a back only when stackPointer is above zero.
        actionKind = (stacked = stateStack[--stackPointer]) & 0xffff;
        restoredSelection = stacked >>> 16;
        break;
      }
      case 6:
        // Startup sound question, reached when resource loading ends. Its confirm target 7 and
        // decline target 8 are both handled by the same case in updateFrame, which reads
        // pendingConfirm.
        stateArg = 7;
        nextState = 8;
        menuLabels[0] = Resources.getString(570360143);
        actionKind = 33;
        break;
      case 14:
        // Each entry into 14 shows the next frame. updateFrame re-enters 14 every 3 s or when fire
        // is pressed. Example: with two frames, 14 shows frame 0, then frame 1, and the third
        // entry drops the frames and moves on to 17, which opens the main menu on the next tick.
        if (frameIndex < frames.length) {
          currentFrame = frames[frameIndex];
          shownFrames = ++frameIndex;
          break;
        }
        frames = null;
        frameIndex = 0;
        currentFrame = null;
        actionKind = 17;
        break;
      case 23:
        actionKind = 1;
        break;
      // With wapType "2" the link page is shown and the state stays 38. Selecting there moves to
      // 40, which hands linkUrl to GameController2.launchUrl. Otherwise 39 shows a text with
      // linkUrl in place of %0s.
      case 38:
        if ("2".equals(GameController2.wapType)) {
          linkUrl = GameController2.upsellUrl;
          MapView.openLayout(Resources.getString(570360300), Resources.getString(570360135), mainScreen, 17);
          softKeyMode = 1;
          break;
        }
        actionKind = 39;
        break;
      case 49:
        MenuList.setSelectedIndex(MenuList.savedSelection);
        break;
      case 55:
        if (!ProgressStore.loaded && GameController2.networkEnabled && !autoPlayPending) {}
        break;
      case 62:
        // Reached by confirming the dialog that the 570360279 settings item opens. The file store
        // is re-initialised from an empty root path, and then the flow goes back.
        FileStore.rootPath = "";
        FileStore.init();
        actionKind = 1;
        break;
      case 64:
        // With the "att" type the notice is a full layout and the state stays 64: select continues
        // to the intro through state 9, and back ends the MIDlet. Otherwise it becomes a dialog
        // whose confirm goes to the intro, or first to 65 when a background notice is waiting, and
        // whose decline goes to 42.
        if (GameController2.networkNotifyType.equals("att")) {
          MapView.openLayout(GameController2.networkNotifyText, Resources.getString(570360139), mainScreen, 20);
          softKeyMode = 3;
          break;
        }
        stateArg = 9;
        if (GameController2.bgAppsNotify != null) {
          stateArg = 65;
        }
        nextState = 42;
        menuLabels[0] = new StringBuffer().append(Resources.getString(570360139)).append("|")
            .append(GameController2.networkNotifyText).toString();
        actionKind = 33;
        break;
      case 65:
        stateArg = 9;
        nextState = 42;
        menuLabels[0] = GameController2.bgAppsNotify;
        // The notice is cleared once it is queued, so state 64 does not send the flow to 65 a
        // second time.
        GameController2.bgAppsNotify = null;
        actionKind = 33;
        break;
      default:
        break;
    }

    // Demo mode may redirect the action
    boolean demoOnMainMenu = false;
    int demoAction;
    // DemoManager may replace the target. Any replacement other than 33 is stored in state
    // directly, with no setup and no soft-key update; a replacement of 33 still builds the dialog.
    if (GameController2.featureFlags[2] && (demoAction = DemoManager.processState(actionKind)) != 0) {
      actionKind = demoAction;
      demoOnMainMenu = demoAction != 33;
    }

    if (!demoOnMainMenu) {
      if (actionKind >= 100) {
        // Numbers from 100 up are gameplay states owned by GameController. The stack is emptied,
        // and no soft keys are set here.
        stackPointer = 0;
        GameController.handleCommand(actionKind);
      } else {
        switch (actionKind) {
          case 4:
            // The language menu comes before state 5 has loaded anything, so the font, images and
            // renderer are created here. gameInitialized then makes init steps 8 to 10 skip the
            // same work.
            if (!gameInitialized) {
              ImageCache.load(3, 0);
              ImageCache.load(5, 0);
              GameRenderer.initialize();
              currentScreen = mainScreen = new Font2(144117189580947959L);
              rootScreen = mainScreen;
              gameInitialized = true;
            }
            MenuList.open(Resources.languageNames, null);
            softKeyMode = 1;
            break;
          case 9: {
            // Intro animation setup
            GameRenderer.hideAll();
            int trackHeight = currentTrack.getHeight();
            (frames = new Sprite2[3])[0] = new Sprite2(currentTrack, 70, trackHeight);
            frames[1] = new Sprite2(currentTrack, 94, trackHeight);
            frames[2] = currentTrack;
            // Counts milliseconds for the slide-in that state 9 computes.
            animProgress = 0;
            // trackTop is (canvasWidth + width) / 2, because >> binds looser than +. Example: a
            // 240x320 canvas and a 160x100 track give trackTop 200, trackSpacing 110, centeredX 40
            // and centeredY 110.
            trackTop = GameController2.canvasWidth + currentTrack.getWidth() >> 1;
            trackSpacing = (GameController2.canvasHeight - trackHeight) / 2;
            centeredX = (GameController2.canvasWidth - currentTrack.getWidth()) / 2;
            centeredY = trackSpacing;
            // The sound started here runs through the intro. State 13 stops all sound and releases
            // this one.
            SoundManager.play(184549845);
            break;
          }
          case 10:
            // From here on animProgress is a frame index that state 10 advances each time timer 1
            // reports expiry.
            animProgress = 0;
            drawX = centeredX;
            drawY = centeredY;
            Timers.resetAll();
            break;
          case 11:
            currentFrame = currentTrack;
            // The complete image is held for 800 ms on timer 1, or until fire is pressed.
            Timers.start(1, 800);
            break;
          case 12: {
            // Keeps the label on screen. Example: canvas height 320, font height 16, centeredY
            // 80 and track height 100 give min(304, 206) = 206.
            int labelY = Math.min(GameController2.canvasHeight - mainScreen.getHeight(),
                centeredY + currentTrack.getHeight() + mainScreen.getHeight() + 10);
            LoadingIndicator.start(Resources.getString(570360257), mainScreen, labelY);
            // Task 0 runs in the background. State 12 stays until threads[0] is null and then
            // moves to 13.
            GameController2.startTask(0);
            break;
          }
          case 13:
            animProgress = 0;
            GameRenderer.hideAll();
            // Timer 1 limits the 1000 ms stripe wipe. Timer 2 fires after 8000 ms, and updateFrame
            // then stops all sound.
            Timers.start(1, 1000);
            SoundManager.stopAll();
            SoundManager.release(184549845);
            if (!GameController2.noSfx) {
              SoundManager.play(184549685);
            }
            Timers.start(2, 8000);
            break;
          case 18:
            // The menu is rebuilt on every entry, so feature flags, network and cheat settings
            // apply at once. Clearing the stack makes it the root screen.
            buildHomeMenu();
            MenuList.openWithMode(mainMenuItems, null, null, 50331908);
            MenuList.setSelectedIndex(savedSelection);
            linkUrl = null;
            softKeyMode = 3;
            stackPointer = 0;
            break;
          case 19:
            // Without network nothing is set up here, and state 19 then waits with nothing to
            // poll.
            if (GameController2.networkEnabled) {
              SoftKeyManager.setLabels(0);
              GameController.font = mainScreen;
              GameController.delayTicks = 0;
              GameRenderer.hideAll();
              ProgressScreen.open(Resources.getString(570360245), Resources.getString(570360116));
              pendingScreenCode = 83;
              autoPlayPending = true;
              SoundManager.stopAll();
              GameController2.startTask(8);
            }
            break;
          case 20:
            // When ranking items exist, the high-score screen opens at ItemList.position on its
            // last page.
            if (ItemList.items != null) {
              HighScoreScreen.selectedIndex = ItemList.position;
              HighScoreScreen.pageIndex = HighScoreScreen.pageCount;
            }
            HighScoreScreen.open(Resources.getString(570360258), mainScreen);
            break;
          case 21:
            MapView.openLayout(Resources.getString(0), null, mainScreen, 17);
            break;
          case 22:
            // Rebuilt on every entry so the sound labels and the reset items match the current
            // flags.
            buildSettingsMenu();
            MenuList.open(settingsMenuItems, Resources.getString(570360228));
            softKeyMode = 4;
            break;
          case 24:
            // Clears all progress. updateFrame moves on from 24 with a back on the next tick.
            resetSession();
            break;
          case 25: {
            // State 25 matches these five entries by text. The 570360161 entry opens the help
            // topic list instead of a text page.
            Vector vector;
            (vector = new Vector<>()).addElement(Resources.getString(570360336));
            vector.addElement(Resources.getString(570360097));
            vector.addElement(Resources.getString(570360161));
            vector.addElement(Resources.getString(570360322));
            vector.addElement(Resources.getString(570360302));
            MenuList.open(StringUtil.toArray(vector), Resources.getString(570360299));
            softKeyMode = 1;
            break;
          }
          case 26: {
            String selectedTitle = Resources.getString(titleIdSelA);
            // Only this text gets the credits URL inserted by StringUtil.insert.
            if (titleIdSelA == 570360269) {
              selectedTitle = StringUtil.insert(selectedTitle, GameController2.creditsUrl);
            }
            MapView.openLayout(selectedTitle, Resources.getString(titleIdSelB), mainScreen, 20);
            break;
          }
          case 27: {
            // About screen
            String aboutText;
            // With cheats enabled and the 512 toggle set, the screen shows only this resource
            // text.
            if (altAboutText && GameController2.cheatsOptionEnabled) {
              aboutText = Resources.getString(570360271);
            } else {
              StringBuffer buffer;
              String tail;
              // Both branches build the same header and network lines. The cheat branch also adds
              // the file-store line and a newline and then ends with a fixed revision tag. The
              // other branch ends with the file-store line.
              if (GameController2.cheatsOptionEnabled) {
                buffer = new StringBuffer().append("Guitar Hero WoR\nv").append(GameController2.appVersion).append("\n")
                    .append(Resources.getString(570360184)).append(Resources.getString(570360196)).append("\n\n")
                    .append(GameController2.networkEnabled
                        ? new StringBuffer().append(GameController2.networkDownloadUrl).append("\n").toString() : "")
                    .append(GameController2.networkEnabled ? Resources.getString(570360220) : "")
                    .append(FileStore.available
                        ? StringUtil.insertAll(Resources.getString(570360197), new String[]{"GH6_DATA/"}) : "")
                    .append("\n");
                tail = "$Name: GHERO6_20101026-0512_J $";
              } else {
                buffer = new StringBuffer().append("Guitar Hero WoR\nv").append(GameController2.appVersion).append("\n")
                    .append(Resources.getString(570360184)).append(Resources.getString(570360196)).append("\n\n")
                    .append(GameController2.networkEnabled
                        ? new StringBuffer().append(GameController2.networkDownloadUrl).append("\n").toString() : "")
                    .append(GameController2.networkEnabled ? Resources.getString(570360220) : "");
                tail = FileStore.available
                    ? StringUtil.insertAll(Resources.getString(570360197), new String[]{"GH6_DATA/"}) : "";
              }
              aboutText = buffer.append(tail).toString();
            }
            MapView.openLayout(aboutText, Resources.getString(570360191), mainScreen, 20);
            break;
          }
          case 28:
            // Only the text depends on fullVersion; both versions use the same title.
            if (!GameController2.fullVersion) {
              MapView.openLayout(Resources.getString(570360179), Resources.getString(570360152), mainScreen, 20);
              break;
            }
            MapView.openLayout(Resources.getString(570360178), Resources.getString(570360152), mainScreen, 20);
            break;
          case 29: {
            Vector vector;
            (vector = new Vector<>()).addElement(Resources.getString(570360233));
            vector.addElement(Resources.getString(570360167));
            vector.addElement(Resources.getString(570360201));
            vector.addElement(Resources.getString(570360314));
            MenuList.open(StringUtil.toArray(vector), Resources.getString(570360161));
            softKeyMode = 3;
            break;
          }
          case 30: {
            String title = Resources.getString(helpTitleIds[helpPage]);
            String header = Resources.getString(helpHeaderIds[helpPage]);
            String body = Resources.getString(helpBodyIds[helpPage]);
            MapView.openLayout(new StringBuffer().append(header).append("\n\n").append(body).toString(), title,
                mainScreen, 20);
            softKeyMode = 2;
            break;
          }
          case 31:
            // The stack and held keys are cleared. On the next tick updateFrame stops all sound
            // and enters 100.
            stackPointer = 0;
            SoftKeyManager.heldKeys = 0;
            break;
          case 32:
            // Rebuilt each time because the sound entry shows its current state.
            buildPauseMenu();
            MenuList.open(pauseMenuItems, Resources.getString(570360323));
            softKeyMode = 1;
            break;
          case 33:
          case 63: {
            // Yes/No dialog: the pending text is split at '|' into title and text
            String message;
            String title = message = menuLabels[0];
            String text = null;
            int separator;
            // Without a '|' the whole string becomes the title and text stays null. Example:
            // "Quit|Are you sure" gives the title "Quit" and the text "Are you sure".
            if (message != null && (separator = message.indexOf(124)) != -1) {
              title = message.substring(0, separator);
              text = message.substring(separator + 1);
            }
            menuLabels[1] = title;
            menuLabels[2] = text;
            // Only the startup sound dialog (stateArg 7, nextState 8) lists the confirm item
            // 570360276 first. Every other dialog uses yesNoItems, where it comes second.
            if (stateArg == 7 && nextState == 8) {
              MenuList.openWithMode(new String[]{Resources.getString(570360276), Resources.getString(570360329)},
                  menuLabels[1], menuLabels[2], 50331909);
            } else {
              MenuList.openWithMode(yesNoItems, menuLabels[1], menuLabels[2], 50331909);
            }
            softKeyMode = 1;
            break;
          }
          case 39:
            // Every '|' in the resource text becomes a line break, and %0s becomes linkUrl.
            MapView.openLayout(StringUtil.replace(StringUtil.replace(Resources.getString(570360343), "|", "\n"), "%0s",
                linkUrl), Resources.getString(570360135), mainScreen, 17);
            break;
          case 40:
          case 42:
            // Both clear the renderer and the stack. In 40 updateFrame hands linkUrl on and moves
            // to 42.
            GameRenderer.hideAll();
            stackPointer = 0;
            break;
          case 49: {
            String[] difficulties;
            // Two or three entries. State 49 maps the picked text to difficulty 0, 1 or 2.
            if (LevelPlayer.onlyTwoDifficulties) {
              difficulties = new String[]{Resources.getString(570360065), Resources.getString(570360067)};
            } else {
              difficulties = new String[]{Resources.getString(570360065), Resources.getString(570360066),
                  Resources.getString(570360067)};
            }
            MenuList.open(difficulties, Resources.getString(570360064));
            MenuList.setSelectedIndex(MenuList.savedSelection);
            softKeyMode = 3;
            break;
          }
          case 50:
            // The song list rebuilds the stack as [18], or [18, 49] outside demo mode. Back
            // therefore leads to the difficulty menu and then the main menu, whichever way 50 was
            // reached.
            SoundManager.release(LevelPlayer.soundHandle);
            Layout.load(50331910);
            LevelSelect.open(Resources.getString(570360148), mainScreen);
            stackPointer = 0;
            pushState(18);
            if (!GameController2.featureFlags[2]) {
              pushState(49);
            }
            softKeyMode = 3;
            // This unlock is applied first, so in a version that is not the full one the locking
            // below still overrides it for every entry except the first.
            if (LevelPlayer.unlockAllSongs) {
              for (int i = 0; i < ProgressStore.entries.length; i++) {
                ProgressStore.entries[i].unlocked = true;
              }
            }
            if (!GameController2.fullVersion) {
              // Lock all but the first song, then unlock each song after a played one
              for (int i = 1; i < ProgressStore.entries.length; i++) {
                ProgressStore.entries[i].unlocked = false;
              }
              for (int i = 0; i < ProgressStore.entries.length; i++) {
                // Example: five entries where only entries 0 and 2 have a non-zero maxLevel.
                // Entries 1 and 3 are unlocked, 2 and 4 stay locked, and entry 0 keeps its earlier
                // flag.
                if (ProgressStore.entries[i].maxLevel() != 0 && i + 1 < ProgressStore.entries.length) {
                  ProgressStore.entries[i + 1].unlocked = true;
                }
              }
            }
            break;
          case 51:
            // Selecting here stores the entered name. With network it then opens the registration
            // dialog, and without network it moves to the difficulty menu.
            NameEntry.start(Resources.getString(570360225), Resources.getString(570360138), 0,
                GameController2.canvasHeight >> 3, GameController2.canvasWidth, GameController2.halfHeight >> 1,
                GameController2.halfHeight, mainScreen);
            softKeyMode = 1;
            Layout.load(50331909);
            break;
          case 52:
            OptionMenu.open(Resources.getString(570360286));
            break;
          case 53:
            // Task 9 runs while state 53 polls ProgressScreen and threads[9], and moves to 52 when
            // both are done.
            GameController2.startTask(9);
            ProgressScreen.open(Resources.getString(570360257), Resources.getString(570360257));
            break;
          case 55:
            // In demo mode task 6 always runs. Outside demo mode, the text depends on network,
            // autoPlayPending and whether progress is loaded.
            if (GameController2.featureFlags[2]) {
              GameController.difficulty = 0;
              GameRenderer.hideAll();
              ProgressScreen.open(Resources.getString(570360257), Resources.getString(570360159));
              GameController2.startTask(6);
              break;
            }
            GameRenderer.hideAll();
            if (GameController2.networkEnabled && autoPlayPending && !ProgressStore.loaded) {
              ProgressScreen.open(Resources.getString(570360245), Resources.getString(570360114));
            } else {
              ProgressScreen.open(Resources.getString(570360257), Resources.getString(570360159));
            }
            if (!ProgressStore.loaded) {
              GameController2.startTask(6);
              break;
            }
            // Progress is already loaded, so no task starts and the full bar lets the polling of
            // state 55 finish on the next tick.
            ProgressScreen.progress = 100;
            break;
          case 56:
            // Both debug lists are rebuilt here and again after each toggle, so the labels show
            // the current values.
            buildToggleMenu();
            MenuList.open(toggleMenuItems, Resources.getString(570360293));
            softKeyMode = 4;
            break;
          case 57:
            buildDebugMenu();
            MenuList.open(debugMenuItems, Resources.getString(570360294));
            softKeyMode = 4;
            break;
          case 58:
          case 60:
            SoftKeyManager.setLabels(0);
            GameController.font = mainScreen;
            GameController.delayTicks = 0;
            GameRenderer.hideAll();
            ProgressScreen.open(Resources.getString(570360245), Resources.getString(570360260));
            // 84 lets state 59 show the account error text when Account.state equals
            // Account.errorState. Task 7 is polled by state 58 or 60.
            pendingScreenCode = 84;
            SoundManager.stopAll();
            GameController2.startTask(7);
            break;
          case 59: {
            Account.reset();
            String text;
            String title;
            // The account error takes priority over a file-store failure. Any other case uses the
            // generic text with the same title.
            if (pendingScreenCode == 84 && Account.state == Account.errorState) {
              text = Resources.getString(570360304);
              title = Resources.getString(570360281);
            } else if (FileStore.failed) {
              text = Resources.getString(0);
              title = Resources.getString(0);
            } else {
              text = Resources.getString(570360219);
              title = Resources.getString(570360281);
            }
            // Marker and account state are reset, so the next result screen starts from a neutral
            // state.
            pendingScreenCode = 255;
            Account.state = 1;
            MapView.openLayout(text, title, mainScreen, 17);
            stackPointer = 0;
            softKeyMode = 1;
            break;
          }
          case 61: {
            Vector vector;
            (vector = new Vector<>(3)).addElement(Resources.getString(570360299));
            vector.addElement(Resources.getString(570360152));
            vector.addElement(Resources.getString(570360191));
            // Three entries. State 61 maps them to 25, 28 and 27.
            MenuList.open(StringUtil.toArray(vector), Resources.getString(570360267));
            softKeyMode = 1;
            break;
          }
          case 66:
            MapView.openLayout(Resources.getString(0), Resources.getString(0), mainScreen, 17);
            stackPointer = 0;
            // Clearing lastPlayedCode makes the resumable test in state 50 fail for the next song,
            // unless that song's code is -1. Selecting here goes to 50.
            GameController.lastPlayedCode = -1;
            softKeyMode = 1;
            break;
          default:
            break;
        }
        // Bit 2 is added whenever there is something to go back to.
        if (stackPointer > 0) {
          softKeyMode |= 2;
        }
        SoftKeyManager.setLabels(softKeyMode);
        GameController2.needsReset = true;
      }
    }

    // Redirects such as 23 and 62 end as 1, and the recursive call then does the pop. The cleanup
    // switch therefore runs a second time for the same state, now with kind 1.
    if (actionKind == 1) {
      runStateAction(actionKind);
    } else {
      state = actionKind;
    }

    // The popped selection is applied after the new menu has opened. State 49 is left out because
    // it restores MenuList.savedSelection instead.
    if (MenuList.active && restoredSelection != -1 && actionKind != 49) {
      MenuList.setSelectedIndex(restoredSelection);
    }
  }

  // Main state machine tick: process input and advance the current state
  public static void updateFrame(int dt) {
    if (dotsActive) {
      advanceDots(dt);
    }
    // Key 1048576 flips debugKeyToggle on any tick, whatever the state.
    if (SoftKeyManager.isPressed(1048576)) {
      debugKeyToggle = !debugKeyToggle;
    }
    GameRenderer.update(dt);
    // Key 16 counts as both fire and select. The intro states check only fire, and the menus check
    // select and back.
    int firePressed = SoftKeyManager.isPressed(16) ? 1 : 0;
    boolean backPressed = SoftKeyManager.isPressed(8388608) || SoftKeyManager.isPressed(2097152);
    boolean selectPressed = SoftKeyManager.isPressed(16) || SoftKeyManager.isPressed(4194304);
    // Timer 2 is started in state 13. When it expires, all sound stops.
    if (Timers.isRunning(2) && Timers.tick(2, dt)) {
      SoundManager.stopAll();
    }

    // While the overlay closes, keys are held back and replayed once it is done
    if (Layout.overlayState != 1 && Layout.overlayState != 0) {
      // When the close reaches 4, the keys saved at the start of the close are replayed this tick
      // with fire suppressed. overlayState then becomes -1, a value for which this branch passes
      // keys through unchanged.
      if (Layout.overlayState == 4) {
        firePressed = 0;
        selectPressed = Layout.savedSelect;
        backPressed = Layout.savedBack;
        Layout.savedSelect = false;
        Layout.savedBack = false;
        Layout.overlayState = -1;
        GameRenderer.hideAll();
      }
    } else {
      boolean closeOverlay = false;
      // A press of select or back that has a bound soft-key slot closes the overlay first: the
      // keys are stored and cleared for this tick and come back when the close finishes.
      if (SoftKeyManager.leftSlot != -1 && selectPressed) {
        closeOverlay = true;
      }
      if (SoftKeyManager.rightSlot != -1 && backPressed) {
        closeOverlay = true;
      }
      if (closeOverlay) {
        Layout.savedSelect = selectPressed;
        Layout.savedBack = backPressed;
        firePressed = 0;
        backPressed = false;
        selectPressed = false;
        Layout.close();
      }
    }

    int newState = 0;
    if (state == 27 && GameController2.cheatsOptionEnabled) {
      // Cheat keys are checked only on the About screen.
      GameController.checkCheatKeys();
    }
    drawX = centeredX;
    drawY = centeredY;
    int demoState = 0;
    if (GameController2.featureFlags[2]) {
      demoState = DemoManager.checkTransition(dt);
    }
    // A demo transition outranks both input and the gameplay tick.
    if (demoState != 0) {
      newState = demoState;
    } else if (state >= 100) {
      newState = GameController.tickState(dt);
    } else {
      if (backPressed) {
        // Back from the difficulty menu always returns to the main menu with an empty stack, even
        // though 49 was not entered through a push.
        if (state == 49) {
          newState = 18;
          stackPointer = 0;
        } else if (stackPointer > 0) {
          newState = 1;
        } else if (state == 18) {
          // Back on the empty main menu asks for confirmation. It pushes 18, confirm goes to 42
          // (35 in demo mode), and decline uses nextState, which the dialog cleanup leaves at 1,
          // so it pops back to 18.
          menuLabels[0] = Resources.getString(570360151);
          if (GameController2.featureFlags[2]) {
            DemoManager.timeExpired = true;
            stateArg = 35;
          } else {
            stateArg = 42;
          }
          newState = 33;
          pushState(state);
        } else if (state == 64) {
          // Back on the "att" notice ends the MIDlet and does not change the state.
          if (GameController2.networkNotifyType.equals("att")) {
            ((MIDlet) GameController2.midlet).notifyDestroyed();
          }
        } else if (GameController2.featureFlags[2] && backPressed && (state == 35 || state == 36)) {
          newState = 18;
        }
      }

      // When select and back are both pressed, only back is acted on.
      if (selectPressed && !backPressed) {
        // Read before any menu is rebuilt, so the toggle lists can reopen at the same position.
        int menuIndex = MenuList.getSelectedIndex();
        String selectedItem = MenuList.getSelectedItem();
        switch (state) {
          // Items are matched by text, not by position, so the order set in buildHomeMenu does not
          // matter. Any item not matched below, such as the 570360235 entry added last, opens the
          // same exit dialog as back.
          case 18:
            savedSelection = MenuList.selectedIndex;
            if (selectedItem.equals(Resources.getString(570360227))) {
              GameController.playMode = 0;
              newState = 49;
              break;
            }
            if (selectedItem.equals(Resources.getString(570360193))) {
              GameController.playMode = 1;
              newState = 49;
              break;
            }
            if (selectedItem.equals(Resources.getString(570360189))) {
              GameController.playMode = 0;
              newState = 55;
              break;
            }
            if (selectedItem.equals(Resources.getString(570360286))) {
              newState = 53;
              break;
            }
            if (selectedItem.equals(Resources.getString(570360258))) {
              // Demo mode goes to 37. Without network nothing happens. A missing account first
              // asks for a name.
              if (GameController2.featureFlags[2]) {
                newState = 37;
                break;
              }
              if (GameController2.networkEnabled) {
                if (UiState.accountId == -1) {
                  // Not registered: ask for a name first
                  newState = 51;
                  deferredState = 19;
                  break;
                }
                autoPlayPending = false;
                menuLabels[0] = new StringBuffer().append(Resources.getString(570360170)).append("|")
                    .append(Resources.getString(570360254)).toString();
                // Confirm starts the ranking request (19), and decline returns to the main menu
                // (18). Both answers also set autoPlayPending.
                stateArg = 19;
                nextState = 18;
                newState = 33;
              }
              break;
            }
            if (selectedItem.equals(Resources.getString(570360228))) {
              newState = 22;
              // From the main menu the settings list includes the reset items. The pause menu
              // opens it with showResetItems false, which hides them.
              showResetItems = true;
              break;
            }
            // The upsell item shows a custom label when one is given, so the match has to use the
            // same choice as buildHomeMenu.
            if (selectedItem.equals(GameController2.upsellMenu == null
                ? Resources.getString(570360135) : GameController2.upsellMenu)) {
              newState = 38;
              break;
            }
            if (GameController2.featureFlags[2] && selectedItem.equals(menuLabels[3])) {
              DemoManager.savedScreen = 18;
              newState = 35;
              break;
            }
            if (selectedItem.equals(Resources.getString(570360267))) {
              newState = 61;
              break;
            }
            if (selectedItem.equals(Resources.getString(570360293))) {
              newState = 56;
              break;
            }
            if (selectedItem.equals(Resources.getString(570360294))) {
              newState = 57;
              break;
            }
            if (selectedItem.equals("Test")) {
              newState = 58;
              break;
            }
            menuLabels[0] = Resources.getString(570360151);
            if (GameController2.featureFlags[2]) {
              DemoManager.timeExpired = true;
              stateArg = 35;
            } else {
              stateArg = 42;
            }
            newState = 33;
            break;
          case 22:
            if (selectedItem.equals(Resources.getString(570360279))) {
              // Both reset items only ask first. Confirming runs 62 (file-store reset) or 24
              // (progress reset).
              menuLabels[0] = Resources.getString(570360310);
              stateArg = 62;
              newState = 33;
            }
            if (selectedItem.equals(Resources.getString(570360180))) {
              menuLabels[0] = Resources.getString(570360216);
              stateArg = 24;
              newState = 33;
              break;
            }
            // Prefix matches, because the sound labels end in their current value.
            if (selectedItem.startsWith(Resources.getString(570360313))) {
              newState = 54;
            } else if (selectedItem.startsWith(Resources.getString(570360208))) {
              changeSoundState();
            }
            // After any item the list is rebuilt and reopened at the same index, so toggled labels
            // update. When a dialog was chosen, newState moves away on this tick anyway.
            buildSettingsMenu();
            MenuList.items = settingsMenuItems;
            MenuList.open(settingsMenuItems, Resources.getString(570360228));
            MenuList.setSelectedIndex(menuIndex);
            break;
          case 25:
            // When no entry matches, state 26 still opens with the ids picked last time.
            if (selectedItem.equals(Resources.getString(570360336))) {
              titleIdSelB = 570360336;
              titleIdSelA = 570360269;
            } else if (selectedItem.equals(Resources.getString(570360097))) {
              titleIdSelB = 570360097;
              titleIdSelA = 570360098;
            } else if (selectedItem.equals(Resources.getString(570360322))) {
              titleIdSelB = 570360322;
              if (!GameController2.fullVersion) {
                titleIdSelA = 570360136;
              } else {
                titleIdSelA = 570360124;
              }
            } else if (selectedItem.equals(Resources.getString(570360302))) {
              titleIdSelB = 570360302;
              titleIdSelA = 570360266;
            } else if (selectedItem.equals(Resources.getString(0))) {
              titleIdSelB = 0;
              titleIdSelA = 0;
            } else if (selectedItem.equals(Resources.getString(570360161))) {
              newState = 29;
              break;
            }
            newState = 26;
            break;
          case 29:
            // An unmatched entry keeps the previous helpPage.
            if (selectedItem.equals(Resources.getString(570360233))) {
              helpPage = 0;
            } else if (selectedItem.equals(Resources.getString(570360167))) {
              helpPage = 1;
            } else if (selectedItem.equals(Resources.getString(570360201))) {
              helpPage = 2;
            } else if (selectedItem.equals(Resources.getString(570360314))) {
              helpPage = 3;
            }
            newState = 30;
            break;
          case 32:
            // Pause menu
            if (selectedItem.equals(Resources.getString(570360332))) {
              SoundManager.release(LevelPlayer.soundHandle);
              if (GameController2.networkEnabled) {
                downloadConfirmed = false;
                GameController.paused = false;
                GameController.forceExit = false;
                GameController.currentIndex = -1;
                // songSlot ends as the last index whose code equals the current save's code.
                // paused is set when that slot has a non-zero songSoundIds entry.
                int songSlot = -1;
                for (int i = 0; i < SongTable.codes.length; i++) {
                  if (SongTable.codes[i] == GameController.playerSave.code) {
                    songSlot = i;
                  }
                }
                if (songSlot >= 0 && SongTable.songSoundIds[songSlot] != 0) {
                  GameController.paused = true;
                }
                if (FileStore.available) {
                  GameController.forceExit = false;
                }
              }
              newState = 100;
            } else if (selectedItem.equals(Resources.getString(570360148))) {
              // Confirm goes to the song list (50). Decline pops back to the pause menu.
              menuLabels[0] = Resources.getString(570360272);
              stateArg = 50;
              newState = 33;
            } else if (selectedItem.equals(Resources.getString(570360313))) {
              newState = 54;
            } else if (selectedItem.startsWith(Resources.getString(570360228))) {
              newState = 22;
              showResetItems = false;
            } else if (selectedItem.startsWith(Resources.getString(570360208))) {
              changeSoundState();
              buildPauseMenu();
              newState = 32;
            } else if (selectedItem.equals(Resources.getString(570360333))) {
              // resetView runs before the answer is given. Confirm then goes to 18, and decline
              // pops back.
              menuLabels[0] = Resources.getString(570360272);
              GameController.resetView();
              stateArg = 18;
              newState = 33;
            } else if (selectedItem.equals(Resources.getString(570360299))) {
              newState = 25;
            } else if (selectedItem.equals(Resources.getString(570360293))) {
              newState = 56;
            } else if (selectedItem.equals(Resources.getString(570360294))) {
              newState = 57;
            }
            // Runs after every pause menu selection, matched or not.
            SoftKeyManager.releaseKey(-1);
            break;
          case 49:
            // With onlyTwoDifficulties only the 570360065 and 570360067 items are listed, so difficulty is
            // then 0 or 2.
            if (selectedItem.equals(Resources.getString(570360065))) {
              GameController.difficulty = 0;
            } else if (selectedItem.equals(Resources.getString(570360066))) {
              GameController.difficulty = 1;
            } else if (selectedItem.equals(Resources.getString(570360067))) {
              GameController.difficulty = 2;
            }
            // Saved so that reopening 49, directly or through a pop, returns to the same
            // difficulty.
            MenuList.savedSelection = MenuList.selectedIndex;
            // Both answers go to 55. Only autoPlayPending records the answer, through the dialog
            // handling below.
            if (GameController2.networkEnabled && !ProgressStore.loaded) {
              autoPlayPending = false;
              menuLabels[0] = new StringBuffer().append(Resources.getString(570360170)).append("|")
                  .append(Resources.getString(570360278)).toString();
              stateArg = 55;
              nextState = 55;
              newState = 33;
              break;
            }
            autoPlayPending = true;
            newState = 55;
            break;
          case 50:
            if (GameController2.featureFlags[2] && LevelSelect.selectedRow >= DemoManager.gameLimit) {
              newState = 37;
            }
            break;
          case 56: {
            boolean toggled = false;
            // Prefix matches, because each label ends in On or Off.
            if (selectedItem.startsWith(Resources.getString(570360169))) {
              toggled = true;
              LevelPlayer.separatePlayKeys = !LevelPlayer.separatePlayKeys;
            } else if (selectedItem.startsWith(Resources.getString(570360221))) {
              toggled = true;
              LevelPlayer.easyHits = !LevelPlayer.easyHits;
            } else if (selectedItem.startsWith(Resources.getString(570360164))) {
              toggled = true;
              LevelPlayer.scoringDisabled = !LevelPlayer.scoringDisabled;
            } else if (selectedItem.startsWith(Resources.getString(570360113))) {
              toggled = true;
              LevelPlayer.noMissPenalty = !LevelPlayer.noMissPenalty;
            } else if (selectedItem.startsWith(Resources.getString(570360120))) {
              toggled = true;
              LevelPlayer.maxMultiplier = !LevelPlayer.maxMultiplier;
            } else if (selectedItem.startsWith(Resources.getString(570360280))) {
              toggled = true;
              LevelPlayer.showStats = !LevelPlayer.showStats;
            } else if (selectedItem.startsWith("Single key press: ")) {
              toggled = true;
              LevelPlayer.singleKeyPress = !LevelPlayer.singleKeyPress;
            } else if (selectedItem.startsWith(Resources.getString(570360327))) {
              toggled = true;
              LevelPlayer.unlockAllSongs = !LevelPlayer.unlockAllSongs;
            } else if (selectedItem.startsWith(Resources.getString(570360130))) {
              toggled = true;
              LevelPlayer.statsKey = !LevelPlayer.statsKey;
            } else if (selectedItem.startsWith(Resources.getString(570360285))) {
              toggled = true;
              LevelPlayer.debugMarker = !LevelPlayer.debugMarker;
            }
            if (toggled) {
              buildToggleMenu();
              MenuList.open(toggleMenuItems, Resources.getString(570360293));
              MenuList.setSelectedIndex(menuIndex);
            }
            break;
          }
          case 57: {
            boolean toggled = false;
            // The prefixes include the colon where needed, so "Time Sync:" does not match "Time
            // Sync Offset: ..." and "BPM Rounding:" does not match "BPM Rounding (half): ...".
            if (selectedItem.startsWith("State Sync")) {
              toggled = true;
              LevelPlayer.waitSound = !LevelPlayer.waitSound;
            } else if (selectedItem.startsWith("Time Sync:")) {
              toggled = true;
              LevelPlayer.pollSound = !LevelPlayer.pollSound;
            } else if (selectedItem.startsWith("TS After Interrupt:")) {
              toggled = true;
              LevelPlayer.timeSyncAfterInterrupt = !LevelPlayer.timeSyncAfterInterrupt;
            } else if (selectedItem.startsWith("TSO After Interrupt:")) {
              toggled = true;
              LevelPlayer.timeSyncOffsetAfterInterrupt = !LevelPlayer.timeSyncOffsetAfterInterrupt;
            } else if (selectedItem.startsWith("Time Sync Offset:")) {
              toggled = true;
              // Steps up by 100 and wraps. Example: 1000 becomes 1100, which is above 1000, so the
              // value becomes -1000.
              if ((LevelPlayer.timeSyncOffset += 100) > 1000) {
                LevelPlayer.timeSyncOffset = -1000;
              }
            } else if (selectedItem.startsWith("Realize MIDI")) {
              toggled = true;
              GameController2.realizeMidi = !GameController2.realizeMidi;
            } else if (selectedItem.startsWith("Realize HQ")) {
              toggled = true;
              GameController2.realizeHq = !GameController2.realizeHq;
            } else if (selectedItem.startsWith("Prefetch MIDI")) {
              toggled = true;
              GameController2.prefetchMidi = !GameController2.prefetchMidi;
            } else if (selectedItem.startsWith("Prefetch HQ")) {
              toggled = true;
              GameController2.prefetchHq = !GameController2.prefetchHq;
            } else if (selectedItem.startsWith("CPET MIDI")) {
              toggled = true;
              GameController2.cpetMidi = !GameController2.cpetMidi;
            } else if (selectedItem.startsWith("CPET HQ")) {
              toggled = true;
              GameController2.cpetHq = !GameController2.cpetHq;
            } else if (selectedItem.startsWith("Prepare MIDI")) {
              toggled = true;
              LevelPlayer.prepareMidi = !LevelPlayer.prepareMidi;
            } else if (selectedItem.startsWith("Prepare HQ")) {
              toggled = true;
              LevelPlayer.prepareHq = !LevelPlayer.prepareHq;
            } else if (selectedItem.startsWith("BPM Rounding:")) {
              toggled = true;
              LevelPlayer.bpmRounding = !LevelPlayer.bpmRounding;
            } else if (selectedItem.startsWith("BPM Rounding (half):")) {
              toggled = true;
              LevelPlayer.bpmRoundingHalf = !LevelPlayer.bpmRoundingHalf;
            } else if (selectedItem.startsWith("MIDI Offset")) {
              toggled = true;
              // Steps down by 100 and wraps from -1100 to 1000. The HQ offset below does the same.
              if ((LevelPlayer.midiOffset -= 100) < -1000) {
                LevelPlayer.midiOffset = 1000;
              }
            } else if (selectedItem.startsWith("HQ Offset:")) {
              toggled = true;
              if ((LevelPlayer.hqOffset -= 100) < -1000) {
                LevelPlayer.hqOffset = 1000;
              }
            } else if (selectedItem.startsWith("DL Type:")) {
              toggled = true;
              // Switches between 0 and 4. Any other value becomes 0 on the next toggle.
              GameController2.downloadFormat = (byte) (GameController2.downloadFormat == 0 ? 4 : 0);
            } else if (selectedItem.startsWith("MSQN Error:")) {
              toggled = true;
              // Cycles 0, 1000 ... 10000, then 0 again.
              if ((LevelPlayer.msqnError += 1000) > 10000) {
                LevelPlayer.msqnError = 0;
              }
            } else if (selectedItem.startsWith("Track Delay:")) {
              toggled = true;
              // Cycles -15 to 15 and wraps from 16 to -15.
              if (++LevelPlayer.trackDelay > 15) {
                LevelPlayer.trackDelay = -15;
              }
            } else if (selectedItem.startsWith("Resume Delay:")) {
              toggled = true;
              if ((LevelPlayer.resumeDelay += 100) > 1000) {
                LevelPlayer.resumeDelay = -1000;
              }
            }
            if (toggled) {
              buildDebugMenu();
              MenuList.open(debugMenuItems, Resources.getString(570360294));
              MenuList.setSelectedIndex(menuIndex);
            }
            break;
          }
          case 61:
            if (selectedItem.equals(Resources.getString(570360299))) {
              newState = 25;
              break;
            }
            if (selectedItem.equals(Resources.getString(570360152))) {
              newState = 28;
              break;
            }
            if (selectedItem.equals(Resources.getString(570360191))) {
              newState = 27;
            }
            break;
          case 64:
            // The "att" notice goes straight to the intro setup. newState stays 0, so 64 is not
            // pushed.
            if (GameController2.networkNotifyType.equals("att")) {
              runStateAction(9);
            }
            break;
          default:
            break;
        }
        // The push depends on newState and not on state: a move back into the pause menu (32) does
        // not grow the stack. Dialog states (33, 63) and 50 usually reach this line with newState
        // 0, so they are not stacked, and back from the next screen returns to the screen before
        // the dialog.
        if (newState != 0 && newState != 32) {
          pushState(state);
        }
        switch (state) {
          case 4:
            // The menu index picks the language resource set. Loading then continues in state 5.
            Resources.load(Resources.languageResources[menuIndex]);
            newState = 5;
            break;
          case 33:
            newState = selectedItem.equals(Resources.getString(570360276)) ? stateArg : nextState;
            // pendingConfirm records every answer. autoPlayPending takes the answer only when
            // stateArg is 55 or 19. Example: in the difficulty dialog, declining still enters 55
            // but with autoPlayPending false.
            if ((pendingConfirm = selectedItem.equals(Resources.getString(570360276))) && stateArg == 18
                || stateArg != 55 && stateArg != 19) {
              break;
            }
            autoPlayPending = pendingConfirm;
            break;
          case 38:
            if ("2".equals(GameController2.wapType)) {
              newState = 40;
            }
            break;
          case 50: {
            // A song beyond the demo limit, or a locked one, ignores the selection.
            if (GameController2.featureFlags[2] && LevelSelect.selectedRow >= DemoManager.gameLimit
                || !ProgressStore.entries[LevelSelect.selectedRow].unlocked) {
              break;
            }
            int songIndex = LevelSelect.selectedRow;
            GameController.playerSave = ProgressStore.entries[songIndex];
            if (GameController2.networkEnabled) {
              downloadConfirmed = false;
              autoPlayPending = false;
              Account.state = 2;
              GameController.paused = false;
              GameController.forceExit = false;
              GameController.currentIndex = -1;
              if (LevelSelect.rowUnlocked[songIndex] > 0) {
                GameController.paused = true;
              } else {
                GameController.paused = false;
              }
              if (FileStore.available) {
                if (LevelSelect.rowStates[songIndex] > 0) {
                  GameController.forceExit = true;
                } else {
                  GameController.forceExit = false;
                }
              }
              // Example: after a song with code 5 was played, lastPlayedCode is 5. Picking that
              // song again while DownloadCache.data[1] is set counts as resumable and skips the
              // download dialog.
              boolean resumable = GameController.playerSave.code == GameController.lastPlayedCode
                  && DownloadCache.data != null && DownloadCache.data[1] != null;
              // The download dialog (63) appears only when downloadFormat is 0, 2 or 7, paused is
              // set, forceExit is not, rowUnlocked is 1 and the song is not resumable. Both of its
              // answers go to 100, and downloadConfirmed keeps the answer. State 50 is not pushed
              // automatically at this point, so it is pushed by hand before each dialog.
              if (GameController2.downloadFormat != 0 && GameController2.downloadFormat != 7
                  && GameController2.downloadFormat != 2 || !GameController.paused || GameController.forceExit
                  || LevelSelect.rowUnlocked[songIndex] != 1 || resumable) {
                // With neither paused nor forceExit, confirm goes to 100 and decline returns to
                // the song list.
                if (!GameController.paused && !GameController.forceExit) {
                  menuLabels[0] = new StringBuffer().append(Resources.getString(570360170)).append("|")
                      .append(Resources.getString(570360254)).toString();
                  stateArg = 100;
                  nextState = 50;
                  newState = 33;
                  pushState(50);
                  break;
                }
                newState = 100;
                break;
              }
              menuLabels[0] = new StringBuffer().append(Resources.getString(570360170)).append("|")
                  .append(Resources.getString(570360284)).toString();
              stateArg = 100;
              nextState = 100;
              newState = 63;
              pushState(50);
              break;
            }
            // Offline, the game always starts with paused set and forceExit cleared.
            GameController.paused = true;
            GameController.forceExit = false;
            newState = 100;
            break;
          }
          case 51:
            // With network the registration dialog follows: confirm goes to 60, and decline goes
            // to 49 or 18 depending on deferredState.
            UiState.playerName = NameEntry.getName();
            if (GameController2.networkEnabled) {
              stateArg = 60;
              if (deferredState == 49) {
                nextState = 49;
              } else {
                nextState = 18;
              }
              menuLabels[0] = new StringBuffer().append(Resources.getString(570360170)).append("|")
                  .append(Resources.getString(570360254)).toString();
              newState = 33;
              break;
            }
            newState = 49;
            break;
          case 59:
            // returnState chooses where the result screen leads. -1 means the main menu.
            if (returnState == -1) {
              newState = 18;
              break;
            }
            newState = returnState;
            break;
          case 63:
            // Coming from state 50 both targets are 100, so downloadConfirmed is the only record
            // of the answer.
            downloadConfirmed = selectedItem.equals(Resources.getString(570360276));
            newState = selectedItem.equals(Resources.getString(570360276)) ? stateArg : nextState;
            break;
          case 66:
            newState = 50;
            break;
          default:
            break;
        }
      }

      // State-specific processing
      switch (state) {
        case 2:
          // Moves straight to 3 without runStateAction, restarts the boot at step 0 and clears
          // gameInitialized so the init steps create everything again.
          state = 3;
          ImageCache.clearCache();
          subStep = 0;
          gameInitialized = false;
          break;
        case 3:
          // Boot sequence, one step per frame
          switch (subStep) {
            case 0:
              Resources.init();
              Resources.getString(570360257).toString();
              // Starts the loading dots, which stop when state 5 finishes.
              resetDots();
              break;
            case 1:
              mainScreen = new Font2(-65536L);
              break;
            case 2:
              GameController2.loadConfig(false);
              break;
            case 3:
              GameController2.onCanvasSizeChanged(((Displayable) GameController2.canvas).getWidth(),
                  ((Displayable) GameController2.canvas).getHeight());
              break;
            case 4:
              GameController2.loadSaveData();
              break;
            case 5:
              FileStore.init();
              break;
            case 6:
              ProgressStore.reload(false);
              UiState.load(true);
              break;
            case 7:
              // The increment below makes it 0, so state 5 starts at init step 0.
              subStep = -1;
              // No language chosen yet: the language menu comes before resource loading.
              if (Resources.languageIndex == -1) {
                newState = 4;
                break;
              }
              newState = 5;
              break;
            default:
              break;
          }
          subStep++;
          break;
        case 5:
          // Example: steps 0 to 10 take eleven ticks, and steps 5 and 6 do nothing. At step 10 the
          // call returns true and the startup question (6) follows.
          if (initStepResources(subStep++)) {
            subStep = 0;
            stopDots();
            newState = 6;
          }
          break;
        case 7:
        case 8:
          // audioReady takes the answer of the startup question. When confirmed, audioEnabled is
          // also cleared.
          if (SoundManager.audioReady = pendingConfirm) {
            SoundManager.audioEnabled = false;
          }
          // The network notice comes first. Its dialog leads on to 65 when a background notice is
          // waiting, and otherwise the intro starts.
          if (GameController2.networkEnabled && GameController2.networkNotify) {
            newState = 64;
            break;
          }
          if (GameController2.bgAppsNotify != null) {
            newState = 65;
            break;
          }
          newState = 9;
          break;
        case 9: {
          // Capped at 200 ms per tick, so a long stall does not skip the slide-in.
          animProgress += Math.min(dt, 200);
          if (firePressed != 0) {
            newState = 12;
            break;
          }
          if (animProgress > 1500) {
            newState = 10;
            break;
          }
          // swing runs from -250 to 249 every 500 ms, and 62500 is 250 squared, so drawY bounces
          // between trackSpacing and 0. drawX slides from canvasWidth to canvasWidth - trackTop.
          // Example: with a 240-wide canvas and a 160-wide track that end value is 40, the same as
          // centeredX.
          int swing = animProgress % 500 - 250;
          drawY = trackSpacing * (swing * swing) / 62500;
          drawX = GameController2.canvasWidth - trackTop + trackTop * (1500 - animProgress) / 1500;
          currentFrame = frames[0];
          break;
        }
        case 10:
          if (firePressed != 0) {
            newState = 12;
            break;
          }
          // Each expiry of timer 1 shows the next frame. After all three frames the flow moves to
          // 11.
          if (Timers.tick(1, dt)) {
            animProgress++;
          }
          if (animProgress < frames.length) {
            currentFrame = frames[animProgress];
            break;
          }
          newState = 11;
          break;
        case 11:
          if (firePressed == 0 && !Timers.tick(1, dt)) {
            break;
          }
          newState = 12;
          break;
        case 12:
          // Waits for task 0, started when 12 was entered, to clear its thread slot.
          if (GameController2.threads[0] == null) {
            newState = 13;
          }
          break;
        case 13:
          // animProgress grows with dt to widen the wipe stripes until timer 1 expires or fire is
          // pressed.
          if (firePressed == 0 && !Timers.tick(1, dt)) {
            animProgress += dt;
            break;
          }
          currentTrack = null;
          newState = 14;
          break;
        case 14:
        case 15:
          // The first tick starts a 3000 ms timer. The state re-enters itself when the timer fires
          // or fire is pressed, which shows the next frame in 14.
          if (!Timers.isRunning(0)) {
            Timers.start(0, 3000);
            break;
          }
          if (!Timers.tick(0, dt) && firePressed == 0) {
            break;
          }
          newState = state;
          break;
        case 17:
          newState = 18;
          break;
        case 19:
          // When the bar has reached 100 but threads[8] still runs, the bar is held at its end.
          // Rankings appear only when Account.state is 4 and there are entries; otherwise the
          // result screen returns to the main menu.
          if (GameController2.networkEnabled && ProgressScreen.progress >= 100) {
            if (GameController2.threads[8] == null) {
              if (Account.state == 4 && ItemList.items != null && ItemList.items.length > 0) {
                newState = 20;
                break;
              }
              newState = 59;
              returnState = 18;
              break;
            }
            ProgressScreen.holdAtEnd();
          }
          break;
        case 24:
          newState = 1;
          break;
        case 27:
          // Re-entering 27 rebuilds the About text after the toggle.
          if (SoftKeyManager.isPressed(512) && GameController2.cheatsOptionEnabled) {
            altAboutText = !altAboutText;
            newState = 27;
          }
          break;
        case 31:
          SoundManager.stopAll();
          newState = 100;
          break;
        case 40:
          // The URL is handed on to GameController2, and the flow moves to 42.
          GameController2.pendingLaunchUrl = linkUrl;
          newState = 42;
          break;
        case 53:
          // Waits until the bar is full and task 9 has cleared its slot, then opens the option
          // menu (52).
          if (ProgressScreen.progress >= 100) {
            if (null == GameController2.threads[9]) {
              newState = 52;
              break;
            }
            ProgressScreen.holdAtEnd();
          }
          break;
        case 55:
          if (ProgressScreen.progress >= 100) {
            if (GameController2.threads[6] == null) {
              // With entries the song list follows. With network, a load that did not finish while
              // autoPlayPending was set and Account.state was not 4 shows the result screen first,
              // which then returns to 50. loaded is set only when loadComplete is set.
              if (ProgressStore.entries != null) {
                newState = 50;
                if (GameController2.networkEnabled) {
                  if (!ProgressStore.loaded && autoPlayPending && Account.state != 4) {
                    returnState = 50;
                    newState = 59;
                  }
                  if (ProgressStore.loadComplete) {
                    ProgressStore.loaded = true;
                  }
                  break;
                }
                ProgressStore.loaded = true;
                break;
              }
              // Without entries, network mode shows the result screen with whatever returnState
              // holds. Offline, the state stays 55.
              if (GameController2.networkEnabled) {
                newState = 59;
              }
              break;
            }
            ProgressScreen.holdAtEnd();
          }
          break;
        case 58:
          // Waits for task 7 and then returns to the main menu.
          if (GameController2.threads[7] == null) {
            newState = 18;
          }
          break;
        case 60:
          // Registration ends in deferredState on success and on the result screen otherwise.
          // Account.state 0 aborts before the bar completes. deferredState is cleared on every
          // exit.
          if (GameController2.networkEnabled) {
            if (ProgressScreen.progress >= 100) {
              if (GameController2.threads[7] == null) {
                if (Account.state == 4) {
                  newState = deferredState;
                  deferredState = -1;
                  break;
                }
                newState = 59;
                if (deferredState == 49) {
                  returnState = deferredState;
                } else {
                  returnState = 18;
                }
                deferredState = -1;
                break;
              }
              ProgressScreen.holdAtEnd();
              break;
            }
            if (Account.state == 0) {
              newState = 59;
              if (deferredState == 49) {
                returnState = deferredState;
              } else {
                returnState = 18;
              }
              deferredState = -1;
            }
          }
          break;
        default:
          break;
      }
    }
    // 0 means the state stays the same on this tick.
    if (newState != 0) {
      runStateAction(newState);
    }
  }

  /**
   * Starts the dots from zero. The boot calls it at step 0.
   */
  static void resetDots() {
    dotCounter = 0;
    dotTimer = 0;
    dotsActive = true;
  }

  private static void stopDots() {
    dotsActive = false;
  }

  // Adds one loading dot every 200 ms, up to three
  private static void advanceDots(int dt) {
    // Leftover time beyond 200 ms is dropped. dotCounter cycles 0, 1, 2, 3, 0.
    if ((dotTimer += dt) >= 200) {
      dotTimer = 0;
      dotCounter = (dotCounter + 1) % 4;
    }
  }

  /**
   * Draws the boot and intro states itself; GameRenderer.render always runs last, over whatever was
   * drawn.
   */
  public static void renderFrame() {
    if (state >= 100) {
      GameController.renderState();
    } else {
      switch (state) {
        case 2:
        case 3:
        case 5:
          // Loading screen with animated dots
          Canvas2.resetClip();
          Canvas2.clear(0);
          Painter.setColor(16777215);
          if (dotsActive) {
            StringBuffer buffer = new StringBuffer();
            // Among 2, 3 and 5 only state 5 adds the loading text. Boot states 2 and 3 show only
            // dots.
            if (state >= 4) {
              buffer.append(Resources.getString(570360257));
            }
            for (int i = 0; i < dotCounter; i++) {
              buffer.append('.');
            }
            Painter.drawString(buffer.toString(), GameController2.halfWidth, GameController2.canvasHeight / 2, 17);
            // With cheats enabled, the file-store status is drawn 15 px below the dots.
            if (GameController2.cheatsOptionEnabled) {
              Painter.drawString(FileStore.statusText, GameController2.halfWidth,
                  GameController2.canvasHeight / 2 + 15, 17);
            }
          }
          break;
        case 9:
        case 10:
        case 11:
          GameController2.needsReset = true;
          if (currentFrame != null) {
            currentFrame.drawAt(drawX, drawY);
          }
          break;
        case 12:
          GameController2.needsReset = true;
          currentTrack.drawAt(centeredX, centeredY);
          break;
        case 13: {
          // Track image wiped out by growing stripes
          GameController2.needsReset = true;
          Painter.setColor(0);
          currentTrack.drawAt(centeredX, centeredY);
          // Example: a track 100 high at animProgress 500 gives 200000 / 1000 / 10 / 3 + 1 = 7 px.
          // The ten stripes sit 10 px apart, so they meet at 10 px, about 750 ms in.
          int stripeHeight = (currentTrack.getHeight() * animProgress << 2) / 1000 / 10 / 3 + 1;
          for (int stripe = 0; stripe < 10; stripe++) {
            int width = currentTrack.getWidth();
            int y = drawY + currentTrack.getHeight() * stripe / 10;
            for (int line = 0; line < stripeHeight; line++) {
              Painter.drawLine(drawX, y + line, drawX + width, y + line);
            }
          }
          break;
        }
        case 14:
        case 15:
          Canvas2.clear(16777215);
          currentFrame.drawTransformed(GameController2.canvasWidth >> 1, GameController2.canvasHeight >> 1, 3, 0);
          break;
        default:
          break;
      }
    }
    GameRenderer.render();
  }

  // Save a state and the current menu selection to the navigation stack
  private static void pushState(int sp) {
    // The selection goes in the upper 16 bits. The stack holds ten entries, and an eleventh push
    // without a reset throws ArrayIndexOutOfBoundsException.
    stateStack[stackPointer++] = sp | MenuList.getSelectedIndex() << 16;
  }

  private static void changeSoundState() {
    boolean audioWasReady = SoundManager.audioReady;
    boolean audioWasEnabled = SoundManager.audioEnabled;
    // audioReady is inverted, because the & false term is always false, and audioEnabled always
    // ends false. Switching off stops all sound, and switching on plays sound 184549723.
    SoundManager.audioReady = !audioWasReady || (audioWasReady & false);
    SoundManager.audioEnabled = audioWasEnabled & false;
    if (audioWasReady) {
      SoundManager.stopAll();
      return;
    }
    SoundManager.play(184549723);
  }

  // One loading step per call; returns true when loading is finished
  private static boolean initStepResources(int step) {
    boolean done = false;
    switch (step) {
      case 0:
        // The steps must run in order: step 1 uses an image that the group loaded in step 0 needs,
        // and then unloads that image once the sprite exists.
        Resources.load(Resources.getResourceIds(622133540));
        break;
      case 1:
        currentTrack = new Sprite2(Resources.getImage(33554861));
        Resources.unload(33554861);
        break;
      case 2:
        SoundManager.preload(184549845);
        SoundManager.preload(184549685);
        SoundManager.preload(184549723);
        break;
      case 3:
        SoundManager.preload(0);
        SoundManager.preload(0);
        SoundManager.preload(0);
        break;
      case 4:
        GameController2.loadSaveData();
        if (GameController2.featureFlags[2]) {
          DemoManager.loadSettings();
          DemoManager.syncPlaysLeft();
        }
        break;
      case 7:
        // The decline entry comes first and the confirm entry 570360276 second. Dialog state 33
        // compares the picked text with 570360276, not the index.
        yesNoItems = new String[]{Resources.getString(570360329), Resources.getString(570360276)};
        break;
      case 8:
        // Steps 8 to 10 skip their work when the language menu (state 4) has already done it. Step
        // 10 still reports loading as finished.
        if (!gameInitialized) {
          currentScreen = mainScreen = new Font2(144117189580947959L);
          rootScreen = mainScreen;
        }
        break;
      case 9:
        if (!gameInitialized) {
          ImageCache.load(3, 0);
          ImageCache.load(5, 0);
        }
        break;
      case 10:
        if (!gameInitialized) {
          GameRenderer.initialize();
        }
        done = true;
        break;
      default:
        break;
    }
    return done;
  }

  /**
   * Loads the resources of one id group and builds one sprite per id of a second group into
   * frames, counting them in frameCount. Resources.keepLoaded stays set while the sprites are
   * made.
   */
  public static void loadSongFrames() {
    ThreadUtil.sleep(20L);
    int[] trackIds = Resources.getResourceIds(622133541);
    int[] frameIds = Resources.getResourceIds(622133539);
    frameCount = 0;
    Resources.load(trackIds);
    Resources.keepLoaded = true;
    frames = new Sprite2[frameIds.length];
    for (int i = 0; i < frameIds.length; i++) {
      frames[i] = new Sprite2(Resources.getImage(frameIds[i]));
      frameCount++;
    }
    Resources.keepLoaded = false;
    Resources.getString(570360238);
  }

  /**
   * The first label is prefix + ": " + value, and the second is prefix + " " + value. State 22
   * matches them with startsWith. The reset items appear only with showResetItems.
   */
  private static void buildSettingsMenu() {
    Vector vector;
    (vector = new Vector<>(4))
        .addElement(new StringBuffer().append(Resources.getString(570360208)).append(": ")
            .append(SoundManager.audioReady ? Resources.getString(570360172) : Resources.getString(570360118))
            .toString());
    // The second sound item exists only when noSfx is off. The 570360279 file-store reset needs
    // both the file store and network.
    if (!GameController2.noSfx) {
      vector.addElement(new StringBuffer().append(Resources.getString(570360321)).append(" ")
          .append(SoundManager.audioEnabled ? Resources.getString(570360172) : Resources.getString(570360118))
          .toString());
    }
    if (showResetItems) {
      vector.addElement(Resources.getString(570360180));
      if (FileStore.available && GameController2.networkEnabled) {
        vector.addElement(Resources.getString(570360279));
      }
    }
    settingsMenuItems = StringUtil.toArray(vector);
  }

  /**
   * Order: the play entries (the demo entry and 570360189 in demo mode, otherwise the two modes),
   * the cheat menus, the upsell item, 570360286, ranking with network, settings, info and the
   * final item. State 18 matches by text, so a new item here also needs a test there or it opens
   * the exit dialog.
   */
  static void buildHomeMenu() {
    Vector vector = new Vector<>(20);
    if (GameController2.featureFlags[2]) {
      vector.addElement(menuLabels[3]);
      vector.addElement(Resources.getString(570360189));
    } else {
      vector.addElement(Resources.getString(570360227));
      vector.addElement(Resources.getString(570360193));
    }
    if (GameController2.cheatsOptionEnabled) {
      vector.addElement(Resources.getString(570360293));
      vector.addElement(Resources.getString(570360294));
    }
    if (GameController2.featureFlags[0] && GameController2.wapType.equals("2")) {
      vector.addElement(GameController2.upsellMenu == null
          ? Resources.getString(570360135) : GameController2.upsellMenu);
    }
    vector.addElement(Resources.getString(570360286));
    if (GameController2.networkEnabled) {
      vector.addElement(Resources.getString(570360258));
    }
    vector.addElement(Resources.getString(570360228));
    vector.addElement(Resources.getString(570360267));
    vector.addElement(Resources.getString(570360235));
    mainMenuItems = StringUtil.toArray(vector);
  }

  public static void buildPauseMenu() {
    Vector vector;
    (vector = new Vector<>(8)).addElement(Resources.getString(570360332));
    if (GameController2.cheatsOptionEnabled) {
      vector.addElement(Resources.getString(570360293));
      vector.addElement(Resources.getString(570360294));
    }
    if (!GameController2.featureFlags[2]) {
      vector.addElement(Resources.getString(570360148));
    }
    vector.addElement(Resources.getString(570360228));
    vector.addElement(Resources.getString(570360299));
    vector.addElement(Resources.getString(570360333));
    pauseMenuItems = StringUtil.toArray(vector);
  }

  private static void buildToggleMenu() {
    Vector vector;
    (vector = new Vector<>(10)).addElement(new StringBuffer().append(Resources.getString(570360221))
        .append(LevelPlayer.easyHits ? "On" : "Off").toString());
    vector.addElement(new StringBuffer().append(Resources.getString(570360120))
        .append(LevelPlayer.maxMultiplier ? "On" : "Off").toString());
    vector.addElement(new StringBuffer().append(Resources.getString(570360280))
        .append(LevelPlayer.showStats ? "On" : "Off").toString());
    vector.addElement(new StringBuffer().append(Resources.getString(570360327))
        .append(LevelPlayer.unlockAllSongs ? "On" : "Off").toString());
    vector.addElement(new StringBuffer().append(Resources.getString(570360130))
        .append(LevelPlayer.statsKey ? "On" : "Off").toString());
    vector.addElement(new StringBuffer().append(Resources.getString(570360285))
        .append(LevelPlayer.debugMarker ? "On" : "Off").toString());
    toggleMenuItems = StringUtil.toArray(vector);
  }

  private static void buildDebugMenu() {
    Vector vector;
    (vector = new Vector<>(20)).addElement(new StringBuffer().append("MIDI Offset: ").append(LevelPlayer.midiOffset)
        .toString());
    if (GameController2.networkEnabled) {
      vector.addElement(new StringBuffer().append("HQ Offset: ").append(LevelPlayer.hqOffset).toString());
      vector.addElement(new StringBuffer().append("DL Type: ")
          .append(GameController2.downloadFormat == 0 ? "mp3" : "midi").toString());
    }
    vector.addElement(new StringBuffer().append("State Sync: ").append(LevelPlayer.waitSound ? "On" : "Off")
        .toString());
    vector.addElement(new StringBuffer().append("Time Sync: ").append(LevelPlayer.pollSound ? "On" : "Off")
        .toString());
    vector.addElement(new StringBuffer().append("Time Sync Offset: ").append(LevelPlayer.timeSyncOffset)
        .toString());
    vector.addElement(new StringBuffer().append("TS After Interrupt: ")
        .append(LevelPlayer.timeSyncAfterInterrupt ? "On" : "Off").toString());
    vector.addElement(new StringBuffer().append("TSO After Interrupt: ")
        .append(LevelPlayer.timeSyncOffsetAfterInterrupt ? "On" : "Off").toString());
    vector.addElement(new StringBuffer().append("Realize MIDI: ").append(GameController2.realizeMidi ? "On" : "Off")
        .toString());
    vector.addElement(new StringBuffer().append("Realize HQ: ").append(GameController2.realizeHq ? "On" : "Off")
        .toString());
    vector.addElement(new StringBuffer().append("Prefetch MIDI: ")
        .append(GameController2.prefetchMidi ? "On" : "Off").toString());
    vector.addElement(new StringBuffer().append("Prefetch HQ: ").append(GameController2.prefetchHq ? "On" : "Off")
        .toString());
    vector.addElement(new StringBuffer().append("CPET MIDI: ").append(GameController2.cpetMidi ? "On" : "Off")
        .toString());
    if (GameController2.networkEnabled) {
      vector.addElement(new StringBuffer().append("CPET HQ: ").append(GameController2.cpetHq ? "On" : "Off")
          .toString());
    }
    vector.addElement(new StringBuffer().append("Prepare MIDI: ").append(LevelPlayer.prepareMidi ? "On" : "Off")
        .toString());
    if (GameController2.networkEnabled) {
      vector.addElement(new StringBuffer().append("Prepare HQ: ").append(LevelPlayer.prepareHq ? "On" : "Off")
          .toString());
    }
    vector.addElement(new StringBuffer().append("BPM Rounding: ").append(LevelPlayer.bpmRounding ? "On" : "Off")
        .toString());
    vector.addElement(new StringBuffer().append("BPM Rounding (half): ")
        .append(LevelPlayer.bpmRoundingHalf ? "On" : "Off").toString());
    vector.addElement(new StringBuffer().append("MSQN Error: ").append(LevelPlayer.msqnError).toString());
    vector.addElement(new StringBuffer().append("Track Delay: ").append(LevelPlayer.trackDelay).toString());
    debugMenuItems = StringUtil.toArray(vector);
  }

  private static void resetSession() {
    LevelSelect.selectedRow = 0;
    LevelSelect.firstRow = 0;
    // Clears save slots 1, 0 and 7 and the UI state, and resets the song list position. With
    // network it also saves an empty progress list.
    SaveData.clear(1);
    SaveData.clear(0);
    SaveData.clear(7);
    UiState.clear(true);
    UiState.reset();
    if (GameController2.networkEnabled) {
      ProgressStore.saveEntries((ProgressEntry[]) null);
    }
  }

  // Recompute intro animation positions after a screen size change
  public static void layoutTrackFrames() {
    GameRenderer.renderOverlay();
    // Only states above 100 relay the level, so 100 itself is skipped.
    if (state > 100) {
      LevelPlayer.layout();
    }
    // Uses the same formulas as the setup of state 9. State 9 repositions from animProgress, and
    // states 10 to 13 draw centred.
    if (state <= 13 && state >= 9) {
      trackTop = GameController2.canvasWidth + currentTrack.getWidth() >> 1;
      trackSpacing = (GameController2.canvasHeight - currentTrack.getHeight()) / 2;
      centeredX = (GameController2.canvasWidth - currentTrack.getWidth()) / 2;
      centeredY = trackSpacing;
      if (state == 9) {
        int swing = animProgress % 500 - 250;
        drawY = trackSpacing * (swing * swing) / 62500;
        drawX = GameController2.canvasWidth - trackTop + trackTop * (1500 - animProgress) / 1500;
        return;
      }
      drawX = centeredX;
      drawY = centeredY;
    }
  }
}
