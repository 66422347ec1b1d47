/*
 * Runs the game's lifecycle. It reads application properties into static settings, sizes the
 * canvas, reads and writes a small save record, and drives the frame loop and background tasks.
 * createCanvas must run before the others, because startGame, onCanvasSizeChanged and the loop all
 * use canvas. startGame starts a thread whose target is the canvas. runGameLoop keeps looping only
 * while the calling thread is gameThread; it times each frame, updates under the MIDlet lock,
 * renders into a back buffer when double buffering is on, and repaints. startTask stores a task id
 * in shared static fields and starts a thread that targets the MIDlet, runCurrentTask dispatches
 * on that id, and nestingDepth counts running tasks so the loop sleeps longer while any runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/*
 * Main game logic, threading system and lifecycle management.
 * Handles task threads, the game loop, canvas sizing and configuration loading.
 */
public final class GameController2 {

    /**
     * Flag indicating if the complete song list is available
     */
    public static boolean completeSonglist;

    /**
     * Licence (purchased full version) flag. Nothing sets it, so it stays false.
     */
    public static boolean fullVersion;

    /**
     * Reference to the MIDlet instance
     */
    public static GameMIDletGHWoR midlet;

    /**
     * Boolean array of fixed length 3 for configuration flags
     * Index 0: upsell enabled
     * Index 2: demo mode enabled
     */
    public static final boolean[] featureFlags = new boolean[3];

    /**
     * Network download audio format
     */
    public static byte downloadFormat = 0;

    /**
     * Network connectivity enabled
     */
    public static boolean networkEnabled = false;

    public static boolean cheatsEnabled = false;

    /**
     * Main game canvas
     */
    public static GameCanvas canvas;

    /**
     * Frame time above which a pause is requested (in milliseconds)
     */
    private static int idleThreshold = 0;

    /**
     * Minimum delay between frames (in milliseconds)
     */
    private static int minimumDelay = 0;

    /**
     * Delay between frames while tasks are running (in milliseconds)
     */
    private static int yieldDelay = 0;

    /**
     * Fullscreen toggle flag
     */
    public static boolean fullscreen = false;

    /**
     * Array of task threads
     */
    public static Thread[] threads = new Thread[13];

    /**
     * Current task identifier
     */
    public static int currentTask;

    /**
     * Arguments for current task
     */
    public static Object[] taskArgs;

    /**
     * Flag indicating if screen content needs to be redrawn
     */
    private static boolean needsRedraw = true;

    /**
     * Game pause state flag
     */
    private static boolean paused = true;

    /**
     * Set when a pause was requested; forces the screen to be cleared on the next render
     */
    private static boolean repaintPending = false;

    /**
     * Screen dimensions
     */
    public static int canvasHeight, canvasWidth, halfHeight, halfWidth;

    /**
     * Double buffering flag
     */
    private static boolean doubleBuffer;

    /**
     * Forced orientation ("landscape" or "portrait"), or null
     */
    public static String forcedOrientation;

    /**
     * Saved screen height/width used while an orientation is forced
     */
    private static int savedHeight = 0;
    /**
     * Both stay 0 until a canvas size that matches the forced orientation arrives; until then
     * onCanvasSizeChanged swaps the reported sides instead.
     */
    private static int savedWidth = 0;

    /**
     * Forced canvas size if specified in config
     */
    public static int[] forcedCanvasSize = null;

    /**
     * Control action string table
     */
    public static String[] controlTable = new String[11];

    /**
     * URL to open when the game exits instead of just quitting
     */
    public static String pendingLaunchUrl = null;

    /**
     * Frame timing variables
     */
    public static long lastFrameTime;
    /**
     * Last accepted frame delta, reused when a new delta exceeds one second.
     */
    private static long lastDelta;
    /**
     * Running sum of frame deltas, taken after that substitution.
     */
    private static long totalElapsed;

    /**
     * Number of task threads currently running
     */
    public static int nestingDepth = 0;

    /**
     * Main game thread reference and the thread currently running the loop
     */
    public static Thread gameThread;
    /**
     * Non-null while a thread is inside runGameLoop; another loop thread waits for it to clear.
     */
    private static Thread loopOwner;

    /**
     * WAP type
     */
    public static String wapType;

    /**
     * Upsell URL and menu item for in-game purchase
     */
    public static String upsellUrl, upsellMenu;

    /**
     * Cheats enabled
     */
    public static boolean cheatsOptionEnabled;

    public static boolean introPending = true;

    /**
     * Ignore notify flag
     */
    public static boolean ignoreNotify = true;

    /**
     * Canvas size variance for display calculations
     */
    private static int canvasVariance;

    /**
     * Extra menu item spacing in pixels
     */
    public static int menuItemSpacing;

    /**
     * Application version string 
     */
    public static String appVersion;

    /**
     * Credits URL
     */
    public static String creditsUrl = "";

    /**
     * Controls whether the main canvas needs to be reset (cleared)
     */
    public static boolean needsReset = true;

    /**
     * Network notification and download configuration 
     */
    public static String networkDownloadUrl;
    public static boolean networkNotify = false;
    public static String networkNotifyText = "";
    public static String networkNotifyType = "";
    public static String bgAppsNotify = null;

    /**
     * User's selected language ID (-1 = not set)
     */
    private static byte localeId = -1;

    /**
     * Audio control flags
     */
    public static boolean prefetchMidi, prefetchHq, realizeMidi, realizeHq, cpetMidi, cpetHq, noSfx;

    /**
     * Whether the save data was read successfully
     */
    private static boolean stateLoaded = false;

    /**
     * Executes the current task based on task ID.
     * Handles different task types and thread management.
     */
    public static void runCurrentTask() {
        // Counts this task as running for the whole switch, and the finally block undoes it, so
        // runGameLoop sleeps yieldDelay instead of minimumDelay while any task is inside this
        // method.
        nestingDepth++;
        try {
            // Ids 1, 4 and 10 reach default and do nothing.
            switch (currentTask) {
                case 0:
                    GameStateMachine.loadSongFrames();
                    return;
                case 2:
                    // Hands taskArgs[0] to platformRequest, waits 100 ms, then the break leads to
                    // notifyDestroyed.
                    midlet.platformRequest((String) taskArgs[0]);
                    ThreadUtil.sleep(100L);
                    break;
                case 3:
                    // Shutdown task: breaks straight to notifyDestroyed.
                    break;
                case 5:
                    GameController.enterStage();
                    return;
                case 6:
                    // Clears the cached entries before reloading them; case 8 treats null entries
                    // as not loaded.
                    ProgressStore.entries = null;
                    if (networkEnabled && GameStateMachine.autoPlayPending) {
                        // When networking is on and an automatic play is pending, the screen code
                        // is set before the reload runs.
                        GameStateMachine.pendingScreenCode = 82;
                    }
                    ProgressStore.reload(true);
                    return;
                case 7:
                    // UI state is saved only after a successful name registration; a failure
                    // leaves it untouched.
                    if (Account.registerName()) {
                        UiState.save();
                        return;
                    }
                    return;
                case 8:
                    // Reloads only when no entries are loaded; if the reload still yields none,
                    // Account.state is left unchanged.
                    if (ProgressStore.entries == null) {
                        ProgressStore.reload(true);
                    }
                    if (ProgressStore.entries == null) {
                        return;
                    }
                    // A successful leaderboard exchange sets Account.state to 4, and a failed one
                    // resets it to 0.
                    if (Account.exchangeLeaderboard()) {
                        Account.state = 4;
                        return;
                    }
                    Account.state = 0;
                    return;
                case 9:
                    // Records which of the 16 slots GameController reports as present, indexed by
                    // slot number, for the options menu.
                    boolean[] flags = new boolean[16];
                    for (int idx = 0; idx < 16; idx++) {
                        flags[idx] = GameController.hasSlot(idx);
                    }
                    OptionMenu.initOptions(flags);
                    return;
                case 11:
                    // Loads the menu resources and keeps one image as a Sprite2 before unloading
                    // the source image, then preloads sounds and soft-key labels before the menus
                    // are built.
                    Resources.load(Resources.getResourceIds(622133540));
                    GameStateMachine.currentTrack = new Sprite2(Resources.getImage(33554861));
                    Resources.unload(33554861);
                    SoundManager.preload(184549845);
                    SoundManager.preload(184549685);
                    SoundManager.preload(184549723);
                    SoundManager.preload(0);
                    SoundManager.preload(0);
                    SoundManager.preload(0);
                    SoftKeyManager.okLabel = Resources.getString(570360288).toCharArray();
                    SoftKeyManager.altRightLabel = Resources.getString(570360264).toCharArray();
                    SoftKeyManager.altLeftLabel = Resources.getString(570360325).toCharArray();
                    // Demo mode loads its settings and also changes the first two menu entries
                    // below.
                    if (featureFlags[2]) {
                        DemoManager.loadSettings();
                    }
                    // Entries are appended in display order: two leading entries, an optional
                    // upsell entry, one fixed entry, an optional network entry, two fixed entries,
                    // two optional cheat entries and a final entry, which gives 6 to 10 items.
                    Vector vector = new Vector(20);
                    if (featureFlags[2]) {
                        vector.addElement(Resources.getString(570360189));
                        vector.addElement(GameStateMachine.menuLabels[3]);
                    } else {
                        vector.addElement(Resources.getString(570360227));
                        vector.addElement(Resources.getString(570360193));
                    }
                    if (featureFlags[0]) {
                        // The upsell entry uses the configured menu text when it exists and a
                        // resource string otherwise.
                        vector.addElement(upsellMenu == null ? Resources.getString(570360135) : upsellMenu);
                    }
                    vector.addElement(Resources.getString(570360286));
                    if (networkEnabled) {
                        vector.addElement(Resources.getString(570360258));
                    }
                    vector.addElement(Resources.getString(570360228));
                    vector.addElement(Resources.getString(570360267));
                    if (cheatsOptionEnabled) {
                        vector.addElement(Resources.getString(570360293));
                        vector.addElement(Resources.getString(570360294));
                    }
                    vector.addElement(Resources.getString(570360235));
                    GameStateMachine.mainMenuItems = StringUtil.toArray(vector);
                    GameStateMachine.buildHomeMenu();
                    GameStateMachine.yesNoItems = new String[] { Resources.getString(570360329), Resources.getString(570360276) };
                    // The main screen, image caches and renderer are set up only the first time;
                    // running this task again after initialization only rebuilds the menus.
                    if (!GameStateMachine.gameInitialized) {
                        GameStateMachine.currentScreen = GameStateMachine.mainScreen = new Font2(144117189580947959L);
                        GameStateMachine.rootScreen = GameStateMachine.mainScreen;
                        ImageCache.load(3, 0);
                        ImageCache.load(5, 0);
                        GameRenderer.initialize();
                    }
                    return;
                case 12:
                    // Startup sequence. Resources.init comes before any string lookup, and
                    // loadConfig(false) comes after it because that pass calls Resources.getString
                    // and Resources.setLocale.
                    Resources.init();
                    Resources.getString(570360257).toString();
                    GameStateMachine.resetDots();
                    GameStateMachine.mainScreen = new Font2(-65536L);
                    loadConfig(false);
                    // The size is recomputed once the configuration has been read.
                    onCanvasSizeChanged(canvas.getWidth(), canvas.getHeight());
                    // loadSaveData fills FileStore.rootPath from the save record before
                    // FileStore.init runs.
                    loadSaveData();
                    FileStore.init();
                    ProgressStore.reload(false);
                    UiState.load(true);
                    GameStateMachine.subStep = 0;
                    return;
                default:
                    return;
            }
            // Reached only by cases 2 and 3, which break; every other case returns first.
            midlet.notifyDestroyed();
            return;
        } catch (Throwable error) {
            error.printStackTrace();
            // Any Throwable, errors included, is logged and rethrown as a RuntimeException whose
            // message starts with "Caught: "; the finally block still runs.
            throw new RuntimeException(new StringBuffer().append("Caught: ").append(error.toString()).toString());
        } finally {
            nestingDepth--;
            // Clears the threads slot named by currentTask, whether the task finished or failed.
            threads[currentTask] = null;
        }
    }

    /**
     * Creates and initializes the main game canvas.
     * 
     * @return The created GameCanvas instance
     */
    public static GameCanvas createCanvas() {
        canvas = new GameCanvas();
        // The variance is added to every reported height in onCanvasSizeChanged, so it must be set
        // before the first size calculation below.
        canvasVariance = Integer.parseInt(readProperty("Glu-Canvas-Variance", "0"));
        // The parsed value is not kept, but a malformed number still throws NumberFormatException
        // from this line.
        Integer.parseInt(readProperty("Glu-Multilanguage_Y_Offset", "0"));

        HudRenderer.messageMargin = Integer.parseInt(readProperty("Glu-Hud_Message_Y_Offset", "0"));
        Integer.parseInt(readProperty("Glu-Pause_Menu_Y_Offset", "0"));
        menuItemSpacing = Integer.parseInt(readProperty("Glu-Extra-Menu-Item-Spacing", "0"));
        Integer.parseInt(readProperty("Glu-Multiplier-X-Offset", "0"));
        // A missing property leaves forcedOrientation null, which turns off every orientation
        // check.
        forcedOrientation = readProperty("Glu-Force-Orientation", null);
        doubleBuffer = StringUtil.parseBoolean(readProperty("Glu-Use-Double-Buffer", null));
        // Forced orientation and double buffering are read first because this first size
        // calculation depends on both.
        onCanvasSizeChanged(canvas.getWidth(), canvas.getHeight());
        return canvas;
    }

    /**
     * Requests garbage collection.
     */
    public static void collectGarbage() {
        System.gc();
    }

    /**
     * Loads configuration properties from the MIDlet's application properties.
     * 
     * @param initial True for initial load, false for secondary configuration
     */
    public static void loadConfig(boolean initial) {
        // The initial pass reads only the demo, song list and network-notification flags. The
        // other pass reads everything else and takes default strings from Resources.
        if (initial) {
            featureFlags[2] = StringUtil.parseBoolean(readProperty("Glu-Demo-Enabled", null));

            // Can only set completeSonglist to true; a false property leaves an earlier true in
            // place.
            if (StringUtil.parseBoolean(readProperty("Glu-Complete-Songlist", "0")))
                completeSonglist = true;

            networkNotify = StringUtil.parseBoolean(readProperty("Glu-Network-Notification", "false"));
        }
        else {
            // The notification type and text are read only if the initial pass enabled
            // notifications. The type is lowercased before it chooses the default text.
            if (networkNotify) {
                networkNotifyType = readProperty("Glu-Network-Notification-Type", "tmob");
                networkNotifyType = networkNotifyType.toLowerCase();
                networkNotifyText = readProperty("Glu-Network-Notification-Text", networkNotifyType.equals("att")
                        ? Resources.getString(570360149)
                        : Resources.getString(570360324));
            }

            appVersion = readProperty("MIDlet-Version", "1.0.0");

            localeSelection: {
                // Save record 7 holds a locale index in byte 0 and a flag in byte 1. Flag 1
                // applies the stored locale from Resources.localeCodes, and any other value uses
                // the configured locale. Any exception, such as a short record or an index out of
                // range, falls through to the configured locale.
                if (SaveData.exists(7)) {
                    try {
                        byte[] data = SaveData.read(7, 1);
                        localeId = data[0];

                        if (data[1] == 1) {
                            Resources.setLocale(Resources.localeCodes[localeId]);
                        } else {
                            Resources.setLocale(readProperty("Glu-Locale", null));
                        }
                        break localeSelection;
                    }
                    catch (Exception ignored) {
                    }
                }
                // No stored locale, or it could not be read: use the configured one
                Resources.setLocale(readProperty("Glu-Locale", null));
            }

            // Soft-key codes default to -21, -22 and -23 when the properties are absent; a
            // non-numeric value throws from here.
            SoftKeyManager.leftSoftKey = Integer.parseInt(readProperty("Glu-Left-Key-Code", String.valueOf(-21)));
            SoftKeyManager.rightSoftKey = Integer.parseInt(readProperty("Glu-Right-Key-Code", String.valueOf(-22)));
            SoftKeyManager.cancelKey = Integer.parseInt(readProperty("Glu-Back-Key-Code", String.valueOf(-23)));
            SoftKeyManager.leftLabelX = Integer.parseInt(readProperty("Glu-Left-Key-Offset", "0"));
            SoftKeyManager.rightLabelPadding = Integer.parseInt(readProperty("Glu-Right-Key-Offset", "0"));
            SoftKeyManager.releaseAllKeys = StringUtil.parseBoolean(readProperty("Glu-Release-All-Keys", null));

            String forcedSize;
            if ((forcedSize = readProperty("Glu-Force-Canvas-Size", null)) != null) {
                // The forced size is two space-separated integers, width then height. For example,
                // "240 320" gives forcedCanvasSize {240, 320}, and the game loop then requests a
                // pause whenever the canvas differs from it.
                String[] parts = StringUtil.split(forcedSize, 32);
                forcedCanvasSize = new int[2];
                forcedCanvasSize[0] = Integer.parseInt(parts[0]);
                forcedCanvasSize[1] = Integer.parseInt(parts[1]);
            }

            SoftKeyManager.initSoftKeys(StringUtil.parseBoolean(readProperty("Glu-Softkey-Reverse", null)));

            String keyTrans;
            if ((keyTrans = readProperty("Glu-Key-Trans", null)) != null && !keyTrans.equals("")) {
                try {
                    String[] parts;
                    // The remap list needs an even number of tokens; "-6 -21 -7 -22" becomes four
                    // ints. An odd count or a bad number leaves keyRemap as it was.
                    if (((parts = StringUtil.split(keyTrans, 32)).length & 1) == 0) {
                        int[] keys = new int[parts.length];
                        for (int idx = 0; idx < keys.length; idx++) {
                            keys[idx] = Integer.parseInt(parts[idx]);
                        }
                        SoftKeyManager.keyRemap = keys;
                    }
                } catch (Exception ignored) {
                }
            }

            String controlSpec;
            if ((controlSpec = readProperty("Glu-Control-Table", null)) != null && !controlSpec.equals("")) {
                try {
                    // The table is split on '~', one string per control slot starting at index 0,
                    // and any exception from this step is swallowed.
                    String[] parts = StringUtil.split(controlSpec, '~');
                    for (int idx = 0; idx < parts.length || idx < controlTable.length; idx++) {
                        controlTable[idx] = parts[idx];
                    }
                } catch (Exception ignored) {
                }
            } 
            else {
                // Without the property, only the first five of the eleven slots receive default
                // resource strings.
                controlTable[0] = Resources.getString(570360141);
                controlTable[1] = Resources.getString(570360307);
                controlTable[2] = Resources.getString(570360182);
                controlTable[3] = Resources.getString(570360287);
                controlTable[4] = Resources.getString(570360122);
            }

            // The wap type defaults to "0", "push" is stored as "2", and any other value is kept
            // as given.
            if ((wapType = readProperty("Glu-Wap-Type", "0")).equals("push")) {
                wapType = "2";
            }

            // If both the property and its resource default are null, creditsUrl becomes the empty
            // string.
            if ((creditsUrl = readProperty("Glu-Credits-URL-String", Resources.getString(570360246))) == null) {
                creditsUrl = "";
            }

            ignoreNotify = StringUtil.parseBoolean(readProperty("Glu-Ignore-Notify", null));

            featureFlags[0] = StringUtil.parseBoolean(readProperty("Glu-Upsell-Enabled", null));
            // Upsell URL and menu text are read only when upsell is enabled; otherwise they keep
            // their previous values, and case 11 of runCurrentTask falls back to its resource
            // label when upsellMenu is null.
            if (featureFlags[0]) {
                upsellUrl = readProperty("Glu-Upsell-URL", null);
                upsellMenu = readProperty("Glu-Upsell-Menu", null);
            }

            cheatsOptionEnabled = StringUtil.parseBoolean(readProperty("Glu-Cheats-Enable", null));

            Resources.testLocalisation = StringUtil.parseBoolean(readProperty("Glu-Test-Localisation", null));

            // The defaults are no idle pause (0), a 1 ms minimum delay and a 100 ms yield delay;
            // runGameLoop shows how each one is used.
            idleThreshold = Integer.parseInt(readProperty("Glu-Idle-Threshold", "0"));
            minimumDelay = Integer.parseInt(readProperty("Glu-Minimum-Delay", "1"));
            yieldDelay = Integer.parseInt(readProperty("Glu-Yield-Delay", "100"));

            fullscreen = StringUtil.parseBoolean(readProperty("Glu-Toggle-Fullscreen", "false"));

            HudRenderer.scoreOffset = Integer.parseInt(readProperty("Glu-Nokia-G-Offset", "0"));

            LevelPlayer.onlyTwoDifficulties = StringUtil.parseBoolean(readProperty("Glu-Only-Two-Difficulties", "true"));
            
            bgAppsNotify = readProperty("Glu-BG-Apps-Notify", null);

            noSfx = StringUtil.parseBoolean(readProperty("Glu-No-SFX", "false"));

            // The assignment inside the condition sets networkEnabled, which is true unless the
            // No-Network property parses as true.
            if (networkEnabled = !StringUtil.parseBoolean(readProperty("Glu-No-Network", "false"))) {
                networkDownloadUrl = readProperty("Glu-NetworkDownload-URL", "http://downloads.example/catalog/fe");

                String format;
                // "mp3" maps to 0, "midi" to 6 and "mp3hq" to 7; an unknown name keeps the
                // previous downloadFormat.
                if ((format = readProperty("Glu-NetworkDownload-Format", "mp3")) != null) {
                    if (format.equals("mp3")) {
                        downloadFormat = 0;
                    } 
                    else if (format.equals("midi")) {
                        downloadFormat = 6;
                    } 
                    else if (format.equals("mp3hq")) {
                        downloadFormat = 7;
                    }
                }

                try {
                    // A song list id that is unparsable or zero ends up as 1.
                    Account.songListId = Byte.parseByte(readProperty("Glu-SongList-ID", "1"));
                } catch (Exception ex) {
                    Account.songListId = 1;
                }

                if (Account.songListId == 0) {
                    Account.songListId = 1;
                }

                try {
                    // An unparsable carrier falls back to 0.
                    Account.leaderboardCarrier = Byte.parseByte(readProperty("Glu-Leaderboard-Carrier", "0"));
                } catch (Exception ex) {
                    Account.leaderboardCarrier = 0;
                }
            } 
            else {
                // With networking off, FileStore is marked unavailable and given a status message.
                FileStore.available = false;
                FileStore.statusText = "Network & Cache Disabled";
            }

            String audioControl;
            if ((audioControl = readProperty("Glu-Audio-Control", null)) != null && !audioControl.equals("")) {
                try {
                    // Tokens are lowercased and split on spaces; exact matches are tested before
                    // prefixes. "tso250" misses "ts" (exact) and sets timeSyncOffset to 250
                    // through substring(3); "om120" sets midiOffset to 120. A bad number stops the
                    // remaining tokens, keeping those already applied.
                    String[] parts = StringUtil.split(audioControl.toLowerCase(), 32);
                    for (int idx = 0; idx < parts.length; idx++) {
                        if (parts[idx].equals("pm")) prefetchMidi = true;
                        else if (parts[idx].equals("ph")) prefetchHq = true;
                        else if (parts[idx].equals("rm")) realizeMidi = true;
                        else if (parts[idx].equals("rh")) realizeHq = true;
                        else if (parts[idx].equals("cm")) cpetMidi = true;
                        else if (parts[idx].equals("ch")) cpetHq = true;
                        else if (parts[idx].equals("ss")) LevelPlayer.waitSound = true;
                        else if (parts[idx].equals("ts")) LevelPlayer.pollSound = true;
                        else if (parts[idx].equals("tsi")) LevelPlayer.timeSyncAfterInterrupt = true;
                        else if (parts[idx].equals("tsoi")) LevelPlayer.timeSyncOffsetAfterInterrupt = true;
                        else if (parts[idx].equals("ppm")) LevelPlayer.prepareMidi = true;
                        else if (parts[idx].equals("pph")) LevelPlayer.prepareHq = true;
                        else if (parts[idx].equals("br")) LevelPlayer.bpmRounding = true;
                        else if (parts[idx].equals("bh")) LevelPlayer.bpmRoundingHalf = true;
                        else if (parts[idx].startsWith("om")) LevelPlayer.midiOffset = Integer.parseInt(parts[idx].substring(2));
                        else if (parts[idx].startsWith("oh")) LevelPlayer.hqOffset = Integer.parseInt(parts[idx].substring(2));
                        else if (parts[idx].startsWith("mq")) LevelPlayer.msqnError = Integer.parseInt(parts[idx].substring(2));
                        else if (parts[idx].startsWith("td")) LevelPlayer.trackDelay = Integer.parseInt(parts[idx].substring(2));
                        else if (parts[idx].startsWith("rd")) LevelPlayer.resumeDelay = Integer.parseInt(parts[idx].substring(2));
                        else if (parts[idx].startsWith("tso")) LevelPlayer.timeSyncOffset = Integer.parseInt(parts[idx].substring(3));
                    }
                } 
                catch (Exception ignored) {
                }
            }

            LevelPlayer.fullMode = StringUtil.parseBoolean(readProperty("Glu-Disable-Multi-Key", "true"));
            // This runs after the audio tokens are parsed, so cpetMidi always ends equal to
            // demoBuild whatever "cm" set.
            cpetMidi = GameMIDletGHWoR.demoBuild;
        }
    }

    /**
     * Loads save data from persistent storage.
     * Restores audio settings and cache information.
     */
    public static void loadSaveData() {
        // Reset first, so both a missing record and a failed read end with audio turned off below.
        stateLoaded = false;

        if (SaveData.exists(0)) {
            ByteArrayInputStream byteIn = null;
            DataInputStream dataIn = null;
            try {
                // Record 0 holds a boolean (audio on) followed by a UTF string (FileStore root
                // path), in the order writeSaveData writes them.
                byte[] data = SaveData.read(0, 1);
                byteIn = new ByteArrayInputStream(data);
                SoundManager.audioEnabled = (dataIn = new DataInputStream(byteIn)).readBoolean();
                // audioReady is cleared whenever a record is read successfully.
                SoundManager.audioReady = false;
                FileStore.rootPath = dataIn.readUTF();
                stateLoaded = true;
            } catch (IOException ex) {
                // A read failure clears record 0, so the next start finds no record.
                SaveData.clear(0);
            } finally {
                try {
                    if (byteIn != null) {
                        byteIn.close();
                    }
                    if (dataIn != null) {
                        dataIn.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }

        if (!stateLoaded) {
            SoundManager.audioEnabled = false;
        }
    }

    /**
     * Writes save data to persistent storage.
     * Saves audio settings and cache information.
     */
    public static void writeSaveData() {
        ByteArrayOutputStream byteOut = null;
        DataOutputStream dataOut = null;
        try {
            byteOut = new ByteArrayOutputStream(512);
            (dataOut = new DataOutputStream(byteOut)).writeBoolean(SoundManager.audioEnabled);
            dataOut.writeUTF(FileStore.rootPath);

            // Pads the record to 512 bytes. A 20-character ASCII path takes 1 + 2 + 20 = 23 bytes,
            // followed by 489 zeros, and content longer than 512 bytes is written without padding.
            for (int remaining = 512 - byteOut.size(); remaining > 0; remaining--) {
                byteOut.write(0);
            }

            byteOut.close();
            // Overwrites record 0; loadSaveData reads back only the two leading fields.
            SaveData.write(0, 1, byteOut.toByteArray());
        } catch (IOException ex) {
        } finally {
            try {
                byteOut.close();
                dataOut.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Handles canvas size changes and updates internal dimensions.
     * 
     * @param width New canvas width
     * @param height New canvas height
     */
    public static void onCanvasSizeChanged(int width, int height) {
        // The variance is added to the height, so a reported 300 with variance 20 is treated as
        // 320.
        int adjustedHeight = height + canvasVariance;
        // changed compares against the last stored size, so a repeated call with the same size
        // does no layout work unless the orientation branch forces it.
        boolean changed = width == canvasWidth && adjustedHeight == canvasHeight ? false : true;
        int swap;

        if (forcedOrientation != null) {
            // The device already matches the forced orientation (landscape: height below width;
            // portrait: height above width). That size is stored for later and always counts as
            // changed.
            if (forcedOrientation.equals("landscape") && adjustedHeight < width ||
                forcedOrientation.equals("portrait") && adjustedHeight > width) {
                savedHeight = adjustedHeight;
                savedWidth = width;
                changed = true;
            } else if (savedHeight == 0) {
                swap = adjustedHeight;
                adjustedHeight = width;
                width = swap;
            } else {
                adjustedHeight = savedHeight;
                width = savedWidth;
            }

            // With an orientation forced, the back buffer is recreated on every call, at the
            // chosen size.
            if (doubleBuffer) {
                Painter.createBuffer(width, adjustedHeight);
            }
        }
        else if (doubleBuffer && (Painter.bufferImage == null || adjustedHeight > canvasHeight || width > canvasWidth)) {
            Painter.createBuffer(width, adjustedHeight);
        }

        canvasWidth = width;
        // The unsigned shift halves each side, so 240 gives 120.
        halfWidth = width >>> 1;
        canvasHeight = adjustedHeight;
        halfHeight = adjustedHeight >>> 1;

        if (changed) {
            if (canvas != null) {
                canvas.getWidth();
                canvas.getHeight();
            }

            // Track frame layout is recomputed only when the size changed.
            GameStateMachine.layoutTrackFrames();
        }
    }

    /**
     * Main game loop that handles updates and rendering.
     * Implements custom threading with frame rate control.
     */
    public static void runGameLoop() {
        long now, delta;
        Thread thread = Thread.currentThread();
        // Holding the canvas lock, a new loop thread waits in 50 ms steps for the previous loop to
        // clear loopOwner. It returns instead if gameThread has meanwhile moved to another thread.
        // The lock is held while it waits, so only one contender waits at a time.
        synchronized (canvas) {
            while (loopOwner != null) {
                if (gameThread != thread) {
                    return;
                }
                ThreadUtil.sleep(50L);
            }
            // Claims the loop, which runs until gameThread stops matching this thread; loopOwner
            // is then cleared.
            loopOwner = thread;
        }

        do {
            // Cleared at the start of each frame, so it reflects only pauses requested during the
            // current frame.
            repaintPending = false;
            // Spins until at least 10 ms have passed since the last frame, which caps the loop at
            // 100 frames a second and keeps every delta below at 10 or more.
            while ((delta = (now = System.currentTimeMillis()) - lastFrameTime) < 10L) {}

            lastFrameTime = now;
            // An idle threshold of 0 disables this check; otherwise a frame slower than the
            // threshold requests a soft pause.
            if (idleThreshold > 0 && delta > idleThreshold)
                requestPause(false);
            // A gap over one second is replaced by the previous delta so game time does not jump;
            // right after startGame that previous value is 1000.
            if (delta > 1000L)
                delta = lastDelta;
            lastDelta = delta;


            // While the canvas does not match the forced orientation or forced size, a soft pause
            // is requested on every frame, which releases keys and clears the screen.
            if (forcedOrientation != null &&
                (forcedOrientation.equals("landscape") && canvas.getHeight() >= canvas.getWidth() ||
                 forcedOrientation.equals("portrait") && canvas.getHeight() <= canvas.getWidth()))
                requestPause(false);
            if (forcedCanvasSize != null && (canvasWidth != forcedCanvasSize[0] || canvasHeight != forcedCanvasSize[1]))
                requestPause(false);

            if (LevelPlayer.showStats) {
                GameStateMachine.fpsFrames++;
                GameStateMachine.fpsElapsedMs += delta;
                if (GameStateMachine.fpsFrames > GameStateMachine.fpsSampleFrames) {
                    // Frame rate in tenths: 31 frames in 1000 ms gives 310000 / 1001 = 309, that
                    // is 30.9 fps. The +1 avoids division by zero.
                    GameStateMachine.fpsTenths = GameStateMachine.fpsFrames * 10000 / (GameStateMachine.fpsElapsedMs + 1);
                    GameStateMachine.fpsElapsedMs = 0;
                    GameStateMachine.fpsFrames = 0;
                }
            }

            // While paused, the loop keeps cycling about every 50 ms without updating or
            // repainting.
            if (paused) {
                ThreadUtil.sleep(50L);
            } else {
                // The update holds the MIDlet lock, the same lock renderFrame takes, so an update
                // and a render never overlap.
                synchronized (midlet) {
                    SoftKeyManager.flushPendingKeys();
                    try {
                        GameStateMachine.updateFrame((int) delta);
                    } catch (Throwable error) {
                        error.printStackTrace();
                        throw new RuntimeException(error.toString());
                    }
                }

                // State 42 clears gameThread, so the loop ends after this iteration. It then opens
                // pendingLaunchUrl through SoundManager.launchUrl if one is set, and otherwise
                // destroys the MIDlet.
                if (GameStateMachine.state == 42) {
                    gameThread = null;
                    if (pendingLaunchUrl != null) {
                        SoundManager.launchUrl(midlet, pendingLaunchUrl);
                        pendingLaunchUrl = null;
                    }
                    else {
                        midlet.notifyDestroyed();
                    }
                }
            }

            if (!paused) {
                // needsRedraw marks that a new frame exists; renderFrame draws the scene once per
                // such frame and skips the calls in between.
                needsRedraw = true;
                // With double buffering, the frame is drawn into the back buffer here; renderFrame
                // then only copies that buffer whenever it runs with other graphics.
                if (doubleBuffer && Painter.bufferGraphics != null) {
                    Painter.setGraphics(Painter.bufferGraphics);
                    renderFrame();
                }

                canvas.repaint();
                // serviceRepaints blocks until the pending paint has been handled, so paints do
                // not pile up behind updates.
                canvas.serviceRepaints();
            }

            // While any task thread runs, each frame sleeps yieldDelay (100 ms by default); with
            // none running, the sleep comes from minimumDelay (1 ms by default).
            long sleepTime = yieldDelay;
            if (nestingDepth == 0) {            
                sleepTime = Math.max(0 - delta, minimumDelay);
            }

            totalElapsed += delta;
            if (sleepTime > 0L)
                ThreadUtil.sleep(sleepTime);

        } while (gameThread == loopOwner);
        // Releases ownership so a waiting loop thread can take over.
        loopOwner = null;
    }

    /**
     * Renders a single frame to the canvas.
     */
    public static void renderFrame() {
        try {
            synchronized (midlet) {
                // In double-buffer mode, a call made with graphics other than the buffer's only
                // copies the buffer at the origin, and needsRedraw is still cleared afterwards.
                if (doubleBuffer && Painter.graphics != Painter.bufferGraphics) {
                    Painter.drawImage(Painter.bufferImage, 0, 0, 0);
                }
                else {
                    // If no new frame has arrived since the last draw, nothing is painted.
                    if (!needsRedraw) {
                        return;
                    }

                    // Orientation mismatch: the whole canvas is cleared to black and a message is
                    // drawn centred in white in place of the game.
                    if (forcedOrientation != null && (
                        (forcedOrientation.equals("landscape")
                                && canvas.getHeight() >= canvas.getWidth())
                                || (forcedOrientation.equals("portrait")
                                        && canvas.getHeight() <= canvas.getWidth()))) {
                        Painter.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                        Painter.setColor(0);
                        Painter.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                        Painter.setColor(0xFFFFFF);

                        // Text wraps at three quarters of the canvas width, which is 180 px on a
                        // 240 px canvas.
                        int wrapWidth = (canvas.getWidth() * 3) / 4;
                        String text = Resources.getString(570360112);
                        // Draws "..." at the centre when there is no screen font or no message
                        // string.
                        if (GameStateMachine.mainScreen == null || text == null) {
                            Painter.drawString("...", canvas.getWidth() >> 1, canvas.getHeight() >> 1, 17);
                            return;
                        }

                        char[][] wrapped;
                        // wrap returns three arrays: the characters, each line's start offset and
                        // each line's length, so the line count is the length of the second array.
                        char[] chars = (wrapped = GameStateMachine.mainScreen.wrap(text, wrapWidth))[0];
                        char[] lineStarts = wrapped[1];
                        char[] lineLengths = wrapped[2];
                        int lineCount = wrapped[1].length;
                        int centerX = canvas.getWidth() / 2;
                        // Centres the text block vertically: 3 lines of 20 px on a 320 px canvas
                        // start at y = (320 - 60) / 2 = 130.
                        int y = (canvas.getHeight() - lineCount * GameStateMachine.mainScreen.getHeight()) / 2;

                        for (int line = 0; line < lineCount; line++) {
                            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so each line is
                            // centred on centerX with its top at y.
                            GameStateMachine.mainScreen.drawChars(chars, lineStarts[line], lineLengths[line], centerX, y, 0, 0, canvas.getWidth(),
                                    canvas.getHeight(), 17);
                            y += GameStateMachine.mainScreen.getHeight();
                        }

                        return;
                    }

                    // needsReset, set by requestPause, clears the whole screen once before the
                    // next scene is drawn.
                    if (needsReset) {
                        Canvas2.resetClip();
                        Canvas2.clear(0);
                        needsReset = false;
                    }

                    // The scene is drawn first and the soft keys are painted over it.
                    GameStateMachine.renderFrame();
                    SoftKeyManager.paint();

                    // Debug marker: a 3-pixel white square at the top-left corner with a black
                    // pixel at 0,0.
                    if (cheatsOptionEnabled && LevelPlayer.debugMarker) {
                        Painter.setColor(0xFFFFFF);
                        Painter.fillRect(-1, -1, 3, 3);
                        Painter.setColor(0);
                        Painter.fillRect(0, 0, 1, 1);
                    }

                    // A pause requested during this frame blanks the screen after drawing.
                    if (repaintPending) {
                        Canvas2.resetClip();
                        Canvas2.clear(0);
                    }
                }

                // Marks the frame as drawn; later calls draw nothing until runGameLoop sets
                // needsRedraw again.
                needsRedraw = false;
            }

            // In demo mode, state 14 on its second shown frame gets an extra message centred near
            // the top of the current screen. This draw happens outside the MIDlet lock.
            if (featureFlags[2] && GameStateMachine.state == 14 && GameStateMachine.shownFrames == 2) {
                GameStateMachine.currentScreen.drawString(Resources.getString(570360261), halfWidth, GameStateMachine.currentScreen.getHeight() / 2, 17);
            }
        }
        catch (Exception error) {
            error.printStackTrace();
            // Exceptions, but not Errors, are logged and rethrown as a RuntimeException prefixed
            // with "Caught: ".
            throw new RuntimeException(new StringBuffer().append("Caught: ").append(error).toString());
        }
    }

    /**
     * Requests game pause.
     * 
     * @param pause If true, stops the game thread and audio; otherwise only releases keys and requests a screen reset
     */
    public static void requestPause(boolean pause) {
        // Only a running game is affected; when it is already paused, only repaintPending is set.
        if (!paused) {
            // A hard pause clears gameThread, which ends runGameLoop after its current frame. It
            // also marks the game and Resources suspended and stops all sounds, and startGame is
            // what reverses these.
            if (pause) {
                gameThread = null;
                paused = true;
                Resources.suspended = true;
                SoundManager.stopAll();
            }

            // Both kinds of pause raise skipRequested, call releaseKey(-1) and request a screen
            // reset.
            GameController.skipRequested = true;
            SoftKeyManager.releaseKey(-1);
            needsReset = true;
        }

        // Set even while paused. While it stays true, renderFrame blanks the screen after drawing,
        // and runGameLoop resets it at the start of each frame.
        repaintPending = true;
        
    }

    /**
     * Starts the game thread and main loop.
     */
    public static void startGame() {
        // The size is refreshed on every call, even when the game is already running.
        onCanvasSizeChanged(canvas.getWidth(), canvas.getHeight());
        // Only a paused game starts a new thread, so repeated calls do not create extra loop
        // threads.
        if (paused) {
            paused = false;
            Resources.suspended = false;
            // Fresh timing keeps the first delta small, and a lastDelta of 1000 stands in if that
            // first delta still exceeds one second.
            lastFrameTime = System.currentTimeMillis();
            lastDelta = 1000L;
            (gameThread = new Thread(canvas)).start();
            gameThread.setPriority(Thread.MIN_PRIORITY);
        }
    }

    /**
     * Reads a configuration property from the MIDlet's application properties.
     * 
     * @param key The property key to read
     * @param defaultValue Default value if property not found
     * @return The trimmed property value or default if not found
     */
    public static String readProperty(String key, String defaultValue) {
        String appProperty;
        // A missing property returns the default as given. A present one is trimmed, so an empty
        // or blank value comes back as "" rather than the default.
        if ((appProperty = midlet.getAppProperty(key)) == null) {
            return defaultValue;
        }
        return appProperty.trim();
    }

    /**
     * Starts a new task with specified ID.
     * Creates a new thread for the task and starts it.
     * 
     * @param taskId The task identifier
     */
    public static void startTask(int taskId) {
        // The id and arguments live in shared static fields, and taskArgs is reset to null here.
        // The id also indexes threads, so it must be 0 to 12.
        currentTask = taskId;
        taskArgs = null;
        threads[taskId] = new Thread(midlet);
        threads[taskId].start();
    }

    /**
     * Checks if the current orientation matches the required orientation.
     * 
     * @return true if orientation is mismatched, false otherwise
     */
    public static boolean isOrientationMismatched() {
        // A square canvas counts as mismatched for both orientations; runGameLoop and renderFrame
        // use the same test.
        if (forcedOrientation != null &&
                (forcedOrientation.equals("landscape") && canvas.getHeight() >= canvas.getWidth()
                        || forcedOrientation.equals("portrait") && canvas.getHeight() <= canvas.getWidth())) {
            return true;
        }
        return false;
    }
}
