/**
 * Runs one play session of a stage through states 100 to 110 of GameStateMachine. enterStage
 * prepares the stage. handleCommand sets up a state when it is entered, tickState advances the
 * current state and returns the next state number or 0, and renderState draws it. A progress
 * screen (100) leads through intro text (101) and an intro animation (102) to play (103). After
 * results (107), the session moves to a challenge dialog (109), achievement popups (106) and end
 * screens. Static fields carry timers and achievement bookkeeping between these calls: slotMask
 * and usedSlots queue the achievements that results earn for state 106.
 */
public final class GameController {

    /**
     * Sprite drawn behind the scrolling dialog of states 109 and 110; it is set to null when the
     * dialog ends.
     */
    private static Sprite dialogSprite;

    private static Dialog currentDialog;
    /**
     * Milliseconds since the dialog opened; confirm keys are ignored until it passes 2500 and
     * dialogOpened becomes true.
     */
    private static int dialogTimer;
    private static boolean dialogOpened = false;

    /**
     * handleCommand clears it after every command; while it is set, states 101, 102, 103, 107 and
     * 108 jump to state 32 just as they do on the cancel key.
     */
    public static boolean skipRequested;

    /**
     * Countdown length for state 108; one less is stored so that the seconds shown run 3, 2, 1.
     */
    private static int delayDefault = 3000;

    private static String titleText;
    private static String bodyText;
    private static String footerText, countdownText;

    public static int lastCommand = 0;
    /**
     * Shared millisecond timer: counted down in states 101, 107 and 108 and counted up in state
     * 102.
     */
    public static int delayTicks = 0;

    private static Sprite starSprite;
    private static int starWidth, starHeight;

    public static byte playMode = -1;

    public static byte difficulty = -1;

    public static int screenMode = 0;

    public static ProgressEntry playerSave;

    /**
     * currentIndex is the stage's position in SongTable.codes or -1; lastPlayedCode is the save
     * code whose session data may be reused, and -1 after an abort.
     */
    public static int currentIndex = 0, lastPlayedCode;

    /**
     * slotMask has one bit per achievement still to be shown, usedSlots counts how many remain,
     * and totalSlots counts how many the last results screen earned.
     */
    private static int usedSlots = 0, totalSlots = 0, slotMask;

    /**
     * Id returned by findUnlockedId for the last result; only positive ids are marked unlocked.
     */
    private static int unlockedId = 0;

    public static int volume = 60;

    public static Font2 font;

    public static boolean paused = false, forceExit = false;

    /**
     * Frame time of the last play tick, drawn as a bar's width when cheats are on.
     */
    private static int lastInput;

    /**
     * A key sequence for checkCheatKeys; pressing all six in order turns on debug mode.
     */
    private static final int[] cheatKeys =
            {65536, 65536, 131072, 8192, 16384, 16384};

    private static int cheatStep = 0;

    public static void enterStage() {
        ThreadUtil.sleep(500L);
        if (GameController2.networkEnabled) {
            currentIndex = -1;

            // Session data is only kept while the save belongs to lastPlayedCode, so hasSession
            // below is false for a different stage.
            if (GameController.playerSave.code != lastPlayedCode) {
                DownloadCache.data = null;
            }

            // Besides the matching code, the cache must exist and hold its second entry.
            boolean hasSession = (GameController.playerSave.code == lastPlayedCode
                    && null != DownloadCache.data) && DownloadCache.data[1] != null;

            if (!hasSession) {
                // forceExit aborts by clearing the cache and lastPlayedCode, so no session is
                // kept, and then runs state action 59.
                if (forceExit) {
                    ProgressScreen.show(Resources.getString(570360257), null, null);
                    FileStore.failed = true;
                    DownloadCache.data = null;
                    lastPlayedCode = -1;
                    GameStateMachine.runStateAction(59);
                    return;
                }
                else if (paused && !GameStateMachine.downloadConfirmed) {
                    ProgressScreen.show(Resources.getString(570360257), null, null);
                    currentIndex = -1;
                    int index = 0;
                    // The search has no break, so with duplicate codes the last match wins, and
                    // currentIndex stays -1 when nothing matches.
                    while (true) {
                        if (index >= SongTable.codes.length) {
                            break;
                        }

                        if (SongTable.codes[index] == GameController.playerSave.code) {
                            currentIndex = index;
                        }
                        index++;
                    }
                } else {
                    String msg = GameStateMachine.downloadConfirmed ? Resources.getString(570360186)
                            : Resources.getString(570360229);
                    ProgressScreen.show(Resources.getString(570360245), null, msg);

                    // The account is polled until poll returns true; any poll that leaves
                    // Account.state other than 4 aborts to state action 59 with returnState 50.
                    Account.prepare();
                    Account.retries = 0;
                    GameStateMachine.pendingScreenCode = 81;
                    boolean done = false;
                    while (!done) {
                        done = Account.poll();
                        // The state is checked after every poll, including the one that finishes,
                        // so a final state other than 4 still aborts.
                        if (Account.state != 4) {
                            DownloadCache.data = null;
                            lastPlayedCode = -1;
                            GameStateMachine.returnState = 50;
                            GameStateMachine.runStateAction(59);
                            return;
                        }
                    }
                }
            }

        }

        else {
            // Offline play searches SongTable in the same way, and again the last matching code
            // wins.
            currentIndex = -1;
            int index = 0;
            while (true) {
                if (index >= SongTable.codes.length) {
                    break;
                }

                if (SongTable.codes[index] == GameController.playerSave.code) {
                    currentIndex = index;
                }
                index++;
            }

            Account.prepare();
        }

        // Every path that gets this far resets the level and the HUD; a kept network session skips
        // the SongTable search and leaves currentIndex at -1.
        LevelPlayer.resetLevel();

        HudRenderer.init();

        titleText = GameController.playerSave.labels[0];
        bodyText = GameController.playerSave.labels[1];
        footerText = Resources.getString(570360204);
        countdownText = Resources.getString(570360317);

        // Recording the code here lets a later enterStage for the same save keep its session data.
        lastPlayedCode = GameController.playerSave.code;
        starSprite = new Sprite(3, 0);
        starSprite.setAnimation(15);
        // The star size is read from the shared Sprite.bounds right after computeBounds, then
        // reused to lay out the rank stars in state 107.
        starSprite.computeBounds();
        starWidth = Sprite.bounds[4];
        starHeight = Sprite.bounds[5];
        System.gc();
    }

    public static void resetView() {
        GameController2.needsReset = true;
    }

    public static void handleCommand(int command) {
        lastCommand = command;

        // Only state numbers 100 to 110 are handled; any other number changes nothing but
        // lastCommand and skipRequested.
        switch (lastCommand) {
        case 100:
            SoundManager.stopAll();
            SoftKeyManager.setLabels(0);
            SoftKeyManager.releaseKey(-1);
            Account.partsFetched = 0;
            Account.requestActive = false;
            font = GameStateMachine.mainScreen;
            GameRenderer.hideAll();
            // Tip ids come from a resource table in playMode 1 and from LevelPlayer otherwise; one
            // is picked at random and shown under the stage's first label.
            int[] tips = playMode == 1
                    ? Resources.getResourceIds(622133545)
                    : LevelPlayer.loadFrameTable();
            String msg =
                    GameController.playerSave.labels[0] + "\n\n"
                            + Resources.getString(tips[RandomSource.nextInt(tips.length)]);
            ProgressScreen.open(Resources.getString(570360257), msg);
            // Loading runs as task 5; state 100 waits for threads[5] to become null before it
            // offers to continue.
            GameController2.startTask(5);
            break;

        case 101:
            if (!skipRequested) {
                delayTicks = 2500;
            }

            String text =
                    titleText + "\n" + footerText + "\n" + bodyText;

            // wrap returns three char arrays, the text, the line starts and the line lengths,
            // which renderState reads for state 101.
            MapView.cells = font.wrap(text, GameController2.canvasWidth);
            GameRenderer.hideAll();
            SoftKeyManager.setLabels(0);
            LevelPlayer.layout();
            SoftKeyManager.releaseKey(-1);
            break;

        case 102:
            SoftKeyManager.setLabels(0);

            if (!skipRequested) {
                // delayTicks restarts at 0 because state 102 counts it up for the intro animation.
                delayTicks = 0;
                LevelPlayer.currentTime = LevelPlayer.hqOffset;
            }
            GameRenderer.hideAll();
            break;

        case 103:
            GameRenderer.hideAll();
            SoftKeyManager.setLabels(8);
            break;

        case 104:
            SoundManager.stopAll();
            ResultScreen.show(Resources.getString(570360242),
                    GameStateMachine.mainScreen);
            SoftKeyManager.setLabels(1);
            break;

        case 105:
            OptionMenu.release();
            ResultScreen.show(Resources.getString(570360195),
                    GameStateMachine.mainScreen);
            SoftKeyManager.setLabels(1);
            break;

        case 106:
            // Finds the lowest bit still set in slotMask, clears it and shows that achievement.
            // For example, mask 0b1010 with totalSlots 2 shows slot 1 as 1 of 2 and leaves 0b1000.
            byte slot = 0;
            while (slot < 16) {
                if ((slotMask & 1 << slot) != 0) {
                    break;
                }

                slot++;
            }

            slotMask &= ~(1 << slot);
            usedSlots--;
            // The string id is offset by the slot, so each of the 16 achievements has its own
            // resource id.
            OptionMenu.initSequence(slot + 570360081,
                    new boolean[] {true}, totalSlots - usedSlots,
                    totalSlots, slot);
            OptionMenu.open(Resources.getString(570360077));
            SoftKeyManager.setLabels(1);
            break;

        case 107:
            SoundManager.stopAll();

            // Statistics, the save and achievements are updated only in playMode 0.
            if (playMode == 0) {
                UiState.playCount++;
                // difficulty indexes stagePlays, so it must be a valid stage here and not -1.
                UiState.stagePlays[difficulty]++;
                UiState.totalBoosts += LevelPlayer.boostCount;
                UiState.totalHits += LevelPlayer.missedNotes;
                UiState.totalScore += LevelPlayer.scoreTotal;

                if (UiState.bestCombo < LevelPlayer.bestStreak) {
                    UiState.bestCombo = LevelPlayer.bestStreak;
                }

                GameController.playerSave.updateLevel(difficulty,
                        LevelPlayer.scoreTotal,
                        LevelPlayer.rank);
                // All 16 conditions are checked in bit order, so bits set earlier in this pass
                // count toward condition 15, which needs bits 0 to 14.
                usedSlots = 0;
                int bit = 0;
                while (true) {
                    if (bit >= 16) {
                        // Once every bit is checked, totalSlots records how many were earned, for
                        // the position numbering in state 106.
                        totalSlots = usedSlots;

                        unlockedId =
                                ProgressStore
                                        .findUnlockedId(GameController.playerSave.code);
                        // A positive id means this result unlocks that entry.
                        if (unlockedId > 0) {
                            ProgressStore.findById(unlockedId).unlocked =
                                    true;
                        }

                        UiState.save();
                        break;
                    }

                    if (checkCondition((byte) bit)) {

                        slotMask |= 1 << bit;
                        usedSlots++;
                        UiState.achievements |= 1 << bit;
                    }
                    bit++;
                }
            }

            if (!skipRequested) {
                // Results stay for 2000 ms before tickState moves on, unless a skip is pending.
                delayTicks = 2000;
            }
            break;

        case 108:
            // 2999 ms makes the countdown text show 3, 2 and 1 through delayTicks / 1000 + 1.
            delayTicks = delayDefault - 1;
            GameRenderer.hideAll();
            SoftKeyManager.setLabels(8);
            break;

        case 109:
            SoftKeyManager.setLabels(0);
            // Resetting the timer and the flag makes each dialog ignore confirm keys for its first
            // 2500 ms.
            dialogTimer = 0;
            dialogOpened = false;
            currentDialog =
                    new Dialog(
                            Resources.getString(570360145),
                            font);
            // Both dialogs use the same sheet and differ only in text and animation.
            dialogSprite = new Sprite(3, 0);
            dialogSprite.setAnimation(36);
            break;

        case 110:
            SoftKeyManager.setLabels(0);
            dialogTimer = 0;
            dialogOpened = false;
            currentDialog =
                    new Dialog(
                            Resources.getString(570360199),
                            font);
            dialogSprite = new Sprite(3, 0);
            dialogSprite.setAnimation(37);
            break;
        }
        // Because it is cleared here, a skip request affects at most the next state entered.
        skipRequested = false;
    }

    public static int tickState(int deltaTime) {
        // 0 is returned when the current state does not choose a next one.
        int nextState = 0;
        int state = GameStateMachine.state;
        boolean cancelPressed = SoftKeyManager.isPressed(2097152);
        switch (state) {
        case 100:
            if (ProgressScreen.progress >= 100) {

                // Loading is over once progress reaches 100 and the thread slot for task 5 is
                // empty; only then do the confirm keys, 16 or 4194304, lead to the intro.
                if (null == GameController2.threads[5]) {
                    ProgressScreen.statusText =
                            Resources.getString(570360338);
                    ProgressScreen.progress = 100;
                    SoftKeyManager.setLabels(1);
                    if (SoftKeyManager.isPressed(16)
                            || SoftKeyManager.isPressed(4194304)) {
                        delayTicks = 2500;
                        nextState = 101;
                    }
                } else {
                    // While the task still runs, the progress screen is held at its end.
                    ProgressScreen.holdAtEnd();
                }
            }

            // Account state 0 aborts the session at any point in this state, even after progress
            // is complete.
            if (Account.state == 0) {
                DownloadCache.data = null;
                lastPlayedCode = -1;
                GameStateMachine.runStateAction(59);
                GameStateMachine.returnState = 50;
            }
            break;

        case 101:
        case 107:
            if (cancelPressed || skipRequested) {
                nextState = 32;
            } else {
                // Both states count delayTicks down and move on once it drops below zero.
                delayTicks -= deltaTime;
                if (delayTicks < 0) {
                    if (state == 101) {
                        nextState = 102;
                    } else if (state == 107) {
                        // After results, a passed challenge song in playMode 0 opens dialog 109;
                        // otherwise pending achievements go to 106, and with none the session goes
                        // to 105.
                        if ((LevelPlayer.challengeSong && playMode == 0)
                                && LevelPlayer.getDifficultyLimit() <= LevelPlayer.scoreTotal) {
                            nextState = 109;
                        } else if (usedSlots > 0) {
                            nextState = 106;
                        } else {
                            nextState = 105;
                        }
                    }
                }
            }
            break;

        case 102:
            if (cancelPressed || skipRequested) {
                nextState = 32;
            } else {
                // The intro counts time up, and stepIntro reports when it is done.
                delayTicks += deltaTime;
                if (HudRenderer.stepIntro(delayTicks)) {
                    nextState = 103;
                }
            }
            break;

        case 103:
            if (cancelPressed || skipRequested) {
                SoundManager.stopAll();
                nextState = 32;
            } else {
                // The frame time is kept for the cheat-mode bar, and during play
                // LevelPlayer.update picks the next state.
                lastInput = deltaTime;
                nextState = LevelPlayer.update(deltaTime);
                HudRenderer.update(deltaTime);
            }
            break;

        case 104:
            if (SoftKeyManager.isPressed(16)
                    || SoftKeyManager.isPressed(4194304)) {
                nextState = 50;
            }
            break;

        case 105:
            if (SoftKeyManager.isPressed(16)
                    || SoftKeyManager.isPressed(4194304)) {
                nextState = 50;
            }
            break;

        case 106:
            if (SoftKeyManager.isPressed(16)
                    || SoftKeyManager.isPressed(4194304)) {
                // State 106 returns itself while achievements remain, so each confirm shows the
                // next one.
                if (usedSlots > 0) {
                    nextState = 106;
                } else {
                    nextState = 105;
                }
            }
            break;

        case 108:
            if (cancelPressed || skipRequested) {
                nextState = 32;
            } else {
                delayTicks -= deltaTime;
                if (delayTicks < 0) {
                    // When the countdown ends, skipRequested is set before play resumes in state
                    // 103.
                    skipRequested = true;
                    nextState = 103;
                }
            }
            break;

        case 109:
        case 110:
            // dialogTimer only gates the confirm keys; the scroll follows currentDialog.elapsed.
            dialogTimer += deltaTime;
            if (dialogTimer > 2500 && !dialogOpened) {
                SoftKeyManager.setLabels(1);
                dialogOpened = true;
            }

            currentDialog.elapsed += deltaTime;
            Dialog dialog = currentDialog;
            // The subtraction binds tighter than the shift. The text therefore starts one screen
            // height down and rises one screen height every 10000 ms, in 10-bit fixed point. For
            // example, height 320 at 5000 ms gives 160 << 10.
            dialog.scrollY =
                    GameController2.canvasHeight
                            - ((dialog.elapsed * GameController2.canvasHeight) / 10000) << 10;

            // scrolledPast turns true once the bottom of the last line is above the top of the
            // screen.
            boolean scrolledPast = dialog.scrollY + (dialog.lineHeight * dialog.lineCount << 10) < 0;
            boolean confirmPressed =
                    SoftKeyManager.isPressed(16)
                            || SoftKeyManager.isPressed(4194304);

            if (scrolledPast || (dialogOpened && confirmPressed)) {
                dialogSprite = null;

                // Pending achievements come first; otherwise dialog 110 ends at 104 and dialog 109
                // at 105.
                if (usedSlots > 0) {
                    nextState = 106;
                } else if (state == 110) {
                    nextState = 104;
                } else {
                    nextState = 105;
                }
            }
            break;
        }
        return nextState;
    }

    public static void renderState() {
        // The screen is cleared before every state, and state 100 draws nothing more here.
        Canvas2.clear(0);
        switch (GameStateMachine.state) {
        case 100:
            break;

        case 102:
            LevelPlayer.drawBackground();
            LevelPlayer.drawLaneLines();
            LevelPlayer.drawDisplays();

            HudRenderer.render(false);
            LevelPlayer.drawLaneButtonsAtBounds();
            break;

        case 101:
            LevelPlayer.drawBackground();
            LevelPlayer.drawLaneLines();
            LevelPlayer.drawDisplays();

            char[] text = MapView.cells[0];

            char[] lineStarts = MapView.cells[1];

            char[] lineLengths = MapView.cells[2];

            // The block of lines is centred vertically; for example, 3 lines of height 20 with
            // halfHeight 160 start at 130.
            int lineY = GameController2.halfHeight - (font.getHeight() * lineStarts.length) / 2;

            for (int i = 0; i < lineStarts.length; i++) {
                // Each line gets a separator spanning the middle 80 percent of the width, drawn
                // before its text.
                MenuList.drawSeparator(
                        GameController2.canvasWidth / 10,
                        lineY,
                        (8 * GameController2.canvasWidth) / 10,
                        font);

                font.drawChars(text, lineStarts[i], lineLengths[i],
                        GameController2.halfWidth,
                        lineY,
                        0,
                        0,
                        GameController2.canvasWidth,
                        GameController2.canvasHeight,
                        17);
                lineY += font.getHeight();
            }
            break;

        case 103:
            LevelPlayer.draw();
            HudRenderer.render(true);

            if (GameController2.cheatsEnabled) {
                Painter.setColor(65280);
                Painter.setColor(65535);
                Painter.setColor(16711680);
                // The bar's width is the last frame time that tickState recorded during play.
                Painter.fillRect(0,
                        2,
                        lastInput,
                        2);
            }
            break;

        case 107:
            LevelPlayer.drawBackground();
            LevelPlayer.drawLaneLines();
            LevelPlayer.drawDisplays();
            LevelPlayer.drawLaneButtons();

            HudRenderer.render(false);

            // messages[6] is drawn one line height of the current screen font above the centre.
            GameStateMachine.currentScreen.drawString(HudRenderer.messages[6],
                    GameController2.halfWidth,
                    GameController2.halfHeight - GameStateMachine.currentScreen.getHeight(),
                    17);

            if (starSprite != null) {
                // Stars are spaced starWidth apart and placed symmetrically about halfWidth; for
                // example, rank 3, width 20 and halfWidth 120 give x values 100, 120 and 140.
                int starX =
                        GameController2.halfWidth
                                - (LevelPlayer.rank
                                        * starWidth >> 1)
                                + (starWidth >> 1);
                int i = 0;

                while (i < LevelPlayer.rank) {
                    starSprite.drawAt(starX,
                            GameController2.halfHeight
                                    + (starHeight >> 1) + 2);
                    starX += starWidth;
                    i++;
                }
            }
            break;

        case 108:
            LevelPlayer.draw();
            HudRenderer.render(false);

            // The seconds shown are delayTicks / 1000 + 1, so 2999 shows 3 and anything from 0 to
            // 999 shows 1.
            font.drawString(StringUtil.replace(countdownText, "%0",
                    (delayTicks / 1000 + 1) + ""),
                    GameController2.halfWidth,
                    (GameController2.halfHeight - HudRenderer.messageMargin),
                    3);
            break;

        case 109:
        case 110:
            Canvas2.clear(0);

            dialogSprite.drawAt(GameController2.halfWidth, GameController2.halfHeight);

            Dialog dialog = currentDialog;

            int line = 0;
            int firstLineY = dialog.scrollY + (dialog.lineHeight << 10);
            if (firstLineY < 0) {
                line = -firstLineY / (dialog.lineHeight << 10);
            }

            char[] chars = dialog.lines[0];
            char[] starts = dialog.lines[1];
            char[] lengths = dialog.lines[2];
            int drawY;
            for (; line < dialog.lineCount; ++line) {
                // Dividing by 1024 turns the fixed-point top back into pixels, and drawing stops
                // at the first line below the screen.
                drawY = (dialog.scrollY + ((line * dialog.lineHeight) << 10)) / 1024;

                if (drawY >= GameController2.canvasHeight) {
                    break;
                }

                dialog.font.drawChars(chars,
                        starts[line],
                        lengths[line],
                        GameController2.halfWidth,
                        drawY,
                        0,
                        0,
                        GameController2.canvasWidth,
                        GameController2.canvasHeight,
                        17);
            }
            break;
        }
    }

    /**
     * Matches cheatKeys one key at a time. A tick with no keys keeps the progress. A wrong key
     * restarts the match, but it counts as step 1 if it is the first key.
     */
    public static final void checkCheatKeys() {
        if (0 == SoftKeyManager.pressedKeys) {
            return;
        }

        // cheatStep is the index of the next expected key, and only that key is tested, so other
        // keys held at the same time do not break the match.
        if (SoftKeyManager.isPressed(cheatKeys[cheatStep])) {
            cheatStep++;

            if (cheatStep < cheatKeys.length) {
                return;
            }

            // After the last key the match restarts, so the sequence can be entered again, and
            // each completion plays the sound.
            cheatStep = 0;

            GameController2.cheatsEnabled = true;
            SoundManager.play(184549845);
        } else {
            cheatStep = 0;

            // cheatStep was just set to 0, so this tests the first key of the sequence.
            cheatStep =
                    SoftKeyManager.isPressed(cheatKeys[cheatStep]) ? 1
                            : 0;
        }
    }

    private static boolean checkCondition(byte index) {
        // Bits already earned return false, so each achievement is reported at most once.
        if ((UiState.achievements & (1 << index)) == 0) {
            boolean met = false;

            switch (index) {
            case 0:
                met = ProgressStore.anyActive();
                break;

            case 1:
                met = (UiState.totalBoosts >= 100);
                break;

            case 2:
                met = (UiState.totalHits >= 5000);
                break;

            case 3:
                met = (UiState.totalHits >= 20000);
                break;

            case 4:
                met = ProgressStore.hasUnlockedTier1();
                break;

            case 5:
                met = ProgressStore.hasUnlockedTier3();
                break;

            case 6:
                met = (UiState.totalScore >= 1000000);
                break;

            case 7:
                // Condition 7 needs difficulty 2 and 100 percent accuracy in the run just
                // finished.
                met = (difficulty == 2 && LevelPlayer.accuracyPercent == 100);
                break;

            case 8:
                // Conditions 8 and 9 test the last score's divisibility, so a score of 0 meets
                // both.
                met = (LevelPlayer.scoreTotal % 1000 == 0);
                break;

            case 9:
                met = (LevelPlayer.scoreTotal % 6 == 0);
                break;

            case 10:
                // The usage threshold is 20 without the full version and 50 with it.
                if (!GameController2.fullVersion) {
                    met = (ProgressStore
                            .totalUsage() >= 20);
                } else {
                    met = (ProgressStore
                            .totalUsage() >= 50);
                }
                break;

            case 11:
                met = ProgressStore.allUnlocked();
                break;

            case 12:
                met = ProgressStore.hasMaxed();
                break;

            case 13:
                met = ProgressStore.anyHighCount();
                break;

            case 14:
                // This is the same challenge test that state 107 uses to open dialog 109.
                int remaining = LevelPlayer.getDifficultyLimit()
                        - LevelPlayer.scoreTotal;
                met = (LevelPlayer.challengeSong && remaining <= 0);
                break;

            case 15:
                int earned = 0;
                // Counts bits 0 to 14 of the achievements, including any that handleCommand set
                // earlier in the same pass.
                for (int i = 0; i < 15; i++) {
                    if ((UiState.achievements & (1 << i)) != 0) {
                        earned++;
                    }
                }

                if (earned == 15) {
                    met = true;
                }
                break;
            }
            return met;
        } else {
            return false;
        }
    }

    public static final boolean hasSlot(int index) {
        // True when the achievement bit at index has been earned.
        return (UiState.achievements & (1 << index)) != 0;
    }

    public static void resetCounters() {
        // Empties the queue of pending achievements and forgets the unlocked id.
        usedSlots = 0;
        slotMask = 0;
        unlockedId = 0;
    }
}
