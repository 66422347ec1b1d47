/**
 * Draws and updates the gameplay heads-up display: a health gauge, a sliding score panel with
 * digits, a streak badge with its count, a multiplier dial and icon with a flash, a progress
 * gauge, timed one- or two-line messages, an optional stats overlay and a remaining-score meter.
 * init must run first, because it creates every sprite, copies their measured bounds into the
 * meter fields and fills the message table that setMessage indexes. Each tick, update advances the
 * streak and flash animations and counts down the message timer, and render then draws from these
 * fields and from LevelPlayer state. Game events reach the display through updateHealth,
 * setMultiplierBonus and applyPenalty, while stepIntro slides the panel in before play.
 */
public final class HudRenderer {
   private static Sprite meterFrame;
   private static Sprite meterBar;
   /**
    * Meter geometry copied from Sprite.bounds in init, where index 4 serves as a width, 5 as a
    * height and 0 and 1 as x and y offsets.
    */
   private static int meterFrameWidth;
   private static int meterBarX;
   private static int meterBarWidth;
   private static int meterBarY;
   private static int meterBarInset;
   private static int meterSegmentStep;
   private static Sprite healthSprite;
   private static Sprite scorePanel;
   private static Sprite streakSprite;
   /**
    * Set when the icon frame changes, and cleared in update once the flash animation reports it
    * has finished.
    */
   private static boolean multiplierFlashing = false;
   private static Sprite progressSprite;
   private static Sprite multiplierSprite;
   private static Sprite multiplierFlash;
   private static Sprite multiplierIcon;
   /**
    * Kept within 0 to 100 and starting at 50; the health sprite frame is scaled from it.
    */
   private static int health;
   private static int healthGain = 2;
   private static int healthLoss = 4;
   private static int panelTargetX;
   private static int panelY;
   private static int panelXPercent = 2;
   private static int panelYPercent = 2;
   public static int messageMargin = 20;
   private static int panelStartX;
   private static Font2 scoreFont;
   private static Font2 streakFont;
   public static String[] messages;
   private static char[] messageLine1;
   private static char[] messageLine2;
   /**
    * Counts down by each update delta; a message is drawn only while this is positive.
    */
   private static int messageTimer;
   private static int messageDuration = 1500;
   /**
    * Streak value substituted for "%0" when message 0 is built.
    */
   private static int messageStreak = 0;
   private static boolean showHealth = true;
   private static boolean showProgress = true;
   private static boolean showScorePanel = true;
   private static boolean showStreak = true;
   public static int scoreOffset = 0;

   // Draws the remaining-score meter at the right edge while paused.
   private static void drawDifficultyMeter() {
      if (LevelPlayer.challengeSong && GameController.playMode == 0) {
         int limit = LevelPlayer.getDifficultyLimit();
         // Clamped so the fill never goes negative once the score passes the limit.
         int remaining = limit - LevelPlayer.scoreTotal;
         if (remaining < 0) {
            remaining = 0;
         }

         // Places the frame at the right edge, inset by 115% of its own width.
         int x = GameController2.canvasWidth - meterFrameWidth * 115 / 100;
         meterBar.setAnimation(12);
         meterBar.drawAt(x, 0);
         int fillWidth = meterBarWidth - (meterBarInset / 2 + 1);
         int end = x + meterBarX + meterBarWidth;
         // The fill's left end is proportional to the remaining score. For example, with fillWidth
         // 100, limit 1000 and remaining 250, segmentX = end - 100 + (100 - 25) = end - 25, so
         // segments cover the last 25 pixels.
         int segmentX = end - fillWidth + (fillWidth - remaining * fillWidth / limit);
         meterBar.setAnimation(13);

         while(segmentX < end) {
            meterBar.drawAt(segmentX, meterBarY + 1);
            segmentX += meterSegmentStep;
         }

         // The frame is drawn after the segments so that it overlays them.
         meterFrame.drawAt(x, 0);
      }

   }

   public static void init() {
      // The images are loaded before any Sprite is built from them.
      ImageCache.load(2, 0);
      ImageCache.load(2, 4);
      ImageCache.load(2, 6);
      ImageCache.load(2, 7);
      ImageCache.load(2, 5);
      ImageCache.load(2, 8);
      ImageCache.load(2, 9);
      ImageCache.load(2, 10);
      scorePanel = new Sprite(2, 0);
      scorePanel.setAnimation(1);
      scorePanel.setFrame(0);
      scorePanel.start();
      streakSprite = new Sprite(2, 0);
      streakSprite.setAnimation(3, false);
      streakSprite.setFrame(0);
      streakSprite.toggle();
      streakSprite.start();
      // For example, a canvas width of 240 puts the target at 240*2/100 = 4, plus scoreOffset.
      panelTargetX = GameController2.canvasWidth * panelXPercent / 100 + scoreOffset;
      panelY = GameController2.canvasHeight * panelYPercent / 100;
      // Starts off-screen to the left so that stepIntro can slide the panel in.
      panelStartX = -55;
      scorePanel.setPosition(panelStartX, panelY);
      if (streakSprite != null) {
         streakSprite.setPosition(panelStartX, panelY);
      }

      healthSprite = new Sprite(2, 0);
      healthSprite.setAnimation(0);
      health = 50;
      messageTimer = 0;
      messageLine1 = null;
      messageLine2 = null;
      if (healthSprite != null) {
         // The middle frame matches the starting health of 50.
         healthSprite.setFrame(healthSprite.getFrameCount() / 2);
      }

      meterFrame = new Sprite(2, 0);
      meterFrame.setAnimation(11);
      meterFrame.computeBounds();
      // Sprite.bounds is shared static state, so each value must be read right after the matching
      // computeBounds call, before another sprite overwrites it.
      meterFrameWidth = Sprite.bounds[4];
      meterBar = new Sprite(2, 0);
      meterBar.setAnimation(13);
      meterBar.computeBounds();
      meterSegmentStep = Sprite.bounds[4];
      // Animation 13 is measured only for its step, and the bar is then left on animation 12 for
      // the remaining measurements.
      meterBar.setAnimation(12);
      meterBar.computeBounds();
      meterBarWidth = Sprite.bounds[4];
      meterBarX = Sprite.bounds[0];
      meterBarInset = Sprite.bounds[5];
      meterBarY = Sprite.bounds[1];
      healthSprite.computeBounds();
      health = 50;
      progressSprite = new Sprite(2, 0);
      progressSprite.setAnimation(4);
      // The last frame shows a full gauge, which applyPenalty later scales down.
      progressSprite.setFrame(progressSprite.getFrameCount() - 1);
      multiplierSprite = new Sprite(2, 0);
      multiplierSprite.setAnimation(5);
      multiplierSprite.setFrame(0);
      multiplierFlash = new Sprite(2, 0);
      multiplierFlash.setAnimation(6);
      multiplierFlash.setFrame(multiplierFlash.getFrameCount() - 1);
      multiplierIcon = new Sprite(2, 0);
      multiplierIcon.setAnimation(7);
      multiplierIcon.setFrame(0);
      // Passing false sets the starting icon without triggering the flash.
      updateMultiplierIcon(false);
      multiplierFlashing = false;
      if (LevelPlayer.maxMultiplier) {
         multiplierSprite.setFrame(9);
         multiplierSprite.stop();
      }

      scoreFont = new Font2(144117077911798146L);
      streakFont = new Font2(144116863163433404L);
      messages = new String[]{Resources.getString(570360328), Resources.getString(570360283), Resources.getString(570360263), Resources.getString(570360303), Resources.getString(570360200), Resources.getString(570360181), Resources.getString(570360275), Resources.getString(570360153)};
   }

   public static void update(int delta) {
      if (streakSprite != null) {
         streakSprite.update(delta);
      }

      if (multiplierFlashing) {
         // The flash stays on until its animation update returns true.
         multiplierFlashing = !multiplierFlash.update(delta);
      }

      if (messageTimer > 0) {
         messageTimer -= delta;
      }

   }

   public static void updateHealth(boolean hit) {
      if (hit) {
         if (health < 100) {
            health += healthGain;
            if (health >= 100) {
               health = 100;
            }

            // Scales health to a frame. For example, health 52 with 20 frames gives frame 10.
            healthSprite.setFrame(health * healthSprite.getFrameCount() / 100);
         }

         // The badge is switched on only when the streak is exactly 25 and the badge is not
         // already active.
         if (streakSprite != null && LevelPlayer.streak == 25 && !streakSprite.isActive()) {
            streakSprite.toggle();
         }

         // Every 50th streak shows message 0 with the count and sets LevelPlayer.state to 2.
         if (LevelPlayer.streak != 0 && LevelPlayer.streak % 50 == 0) {
            messageStreak = LevelPlayer.streak;
            setMessage(0, -1);
            LevelPlayer.state = 2;
         }
      } else {
         // Every miss shows message 7, whatever the health.
         setMessage(7, -1);
         if (health > 0) {
            health -= healthLoss;
            if (health < 0) {
               health = 0;
            }

            healthSprite.setFrame(health * healthSprite.getFrameCount() / 100);
         } else if (health == 0 && GameController.playMode == 0) {
            LevelPlayer.phase = 2;
         }

         // A miss switches the streak badge off.
         if (streakSprite != null && streakSprite.isActive()) {
            streakSprite.toggle();
         }
      }

   }

   // Picks the multiplier icon frame for the current effective multiplier.
   private static void updateMultiplierIcon(boolean flashOnChange) {
      int previousFrame = multiplierIcon.getFrame();
      int frame;
      // The effective multiplier is comboStep, times holdMultiplier while in hold mode. For
      // example, 3 times 2 is 6, which gives frame 4; any product not listed falls back to frame
      // 0.
      switch(LevelPlayer.comboStep * (LevelPlayer.inHoldMode ? LevelPlayer.holdMultiplier : 1)) {
      case 2:
         frame = 1;
         break;
      case 3:
         frame = 2;
         break;
      case 4:
         frame = 3;
         break;
      case 6:
         frame = 4;
         break;
      case 8:
         frame = 5;
         break;
      case 9:
         frame = 6;
         break;
      case 12:
         frame = 7;
         break;
      case 18:
         frame = 8;
         break;
      case 24:
         frame = 9;
         break;
      default:
         frame = 0;
      }

      multiplierIcon.setFrame(frame);
      // The flash restarts only when the chosen frame differs from the previous one.
      if (flashOnChange && previousFrame != frame) {
         multiplierFlashing = true;
         multiplierFlash.setFrame(0);
      }

   }

   public static void setMultiplierBonus(boolean active) {
      if (active) {
         // A comboCount of 0 selects frameCount, and any other count selects comboCount tenths of
         // the frames. For example, with 30 frames and comboCount 4, the frame is 4*3 = 12.
         int frame = LevelPlayer.comboCount == 0 ? multiplierSprite.getFrameCount() : LevelPlayer.comboCount * (multiplierSprite.getFrameCount() / 10);
         multiplierSprite.setFrame(frame);
         updateMultiplierIcon(true);
      } else {
         multiplierSprite.setFrame(0);
         updateMultiplierIcon(true);
      }

   }

   public static void applyPenalty(int percent) {
      // Shrinks the gauge by the given percentage of its last frame. For example, with 21 frames
      // and percent 25, the frame is 20*75/100 = 15.
      int frame = (progressSprite.getFrameCount() - 1) * (100 - percent) / 100;
      progressSprite.setFrame(frame);
   }

   public static void reset() {
      updateMultiplierIcon(true);
      setMessage(5, -1);
   }

   public static void refreshDisplay() {
      updateMultiplierIcon(true);
   }

   public static void setMessage(int first, int second) {
      if (first == 0) {
         // Only message 0 carries the streak placeholder.
         messageLine1 = StringUtil.replace(messages[first], "%0", "" + messageStreak).toCharArray();
      } else {
         messageLine1 = messages[first].toCharArray();
      }

      // A second index of -1 means a single-line message.
      if (second != -1) {
         messageLine2 = messages[second].toCharArray();
      } else {
         messageLine2 = null;
      }

      // Each call restarts the display time, replacing any message already showing.
      messageTimer = messageDuration;
   }

   public static boolean stepIntro(int elapsed) {
      if (elapsed > 750) {
         finishIntro();
         return true;
      } else {
         // A linear slide over 750 units of elapsed time. For example, elapsed 375 gives 50%,
         // which puts x halfway between -55 and the target.
         int percent = elapsed * 100 / 750;
         int x = panelStartX + (panelTargetX - panelStartX) * percent / 100;
         scorePanel.setPosition(x, panelY);
         if (streakSprite != null) {
            streakSprite.setPosition(x, panelY);
         }

         // The top bound moves from boundsBottom toward the first lane's base y in step with the
         // panel.
         LevelPlayer.boundsTop = LevelPlayer.boundsBottom + (LevelPlayer.laneBaseY[0] - LevelPlayer.boundsBottom) * percent / 100;
         return false;
      }
   }

   public static void render(boolean showMessage) {
      if (showHealth) {
         healthSprite.drawAt(LevelPlayer.centerX, LevelPlayer.centerY);
      }

      if (showStreak) {
         streakSprite.draw();
         // The streak digits sit at the right centre of the sprite and slide with it.
         streakSprite.computeBounds();
         drawComboCount(Sprite.bounds[0] + Sprite.bounds[4], Sprite.bounds[1] + Sprite.bounds[5] / 2);
      }

      if (showScorePanel) {
         scorePanel.draw();
         // The score digits sit at the right centre of the panel and slide with it.
         scorePanel.computeBounds();
         drawScore(Sprite.bounds[0] + Sprite.bounds[4], Sprite.bounds[1] + Sprite.bounds[5] / 2);
      }

      if (showProgress) {
         progressSprite.drawAt(LevelPlayer.cursorX, LevelPlayer.cursorY);
      }

      multiplierSprite.drawAt(LevelPlayer.cursorX, LevelPlayer.cursorY);
      multiplierFlash.drawAt(LevelPlayer.cursorX, LevelPlayer.cursorY);
      multiplierIcon.drawAt(LevelPlayer.cursorX, LevelPlayer.cursorY);
      // Messages also need the caller's permission, so a running timer alone does not show them.
      if (messageTimer > 0 && showMessage) {
         GameController.font.drawChars(messageLine1, GameController2.halfWidth, GameController2.halfHeight - messageMargin, 3);
         if (messageLine2 != null) {
            // The second line sits one font height below the first.
            GameController.font.drawChars(messageLine2, GameController2.halfWidth, GameController2.halfHeight - messageMargin + GameController.font.getHeight(), 3);
         }
      }

      if (LevelPlayer.showStats) {
         Painter.setColor(65280);
         Painter.drawString("BaseScore: " + LevelPlayer.baseScore, 10, 60, 0);
         Painter.drawString("Hit notes: " + LevelPlayer.noteHits, 10, 75, 0);
         Painter.drawString("Missed notes: " + LevelPlayer.missedNotes, 10, 90, 0);
         // Drawing the overlay also writes LevelPlayer.rank, using strict thresholds that are
         // checked from the highest down.
         if (LevelPlayer.scoreTotal > LevelPlayer.rank5Score) {
            LevelPlayer.rank = 5;
         } else if (LevelPlayer.scoreTotal > LevelPlayer.rank4Score) {
            LevelPlayer.rank = 4;
         } else if (LevelPlayer.scoreTotal > LevelPlayer.rank3Score) {
            LevelPlayer.rank = 3;
         } else if (LevelPlayer.scoreTotal > LevelPlayer.rank2Score) {
            LevelPlayer.rank = 2;
         } else {
            LevelPlayer.rank = 1;
         }

         Painter.drawString("Current Star rating: " + LevelPlayer.rank, 10, 105, 0);
         // fpsTenths is split into whole and tenths parts. For example, 275 prints "27.5".
         Painter.drawString("FPS: " + String.valueOf(GameStateMachine.fpsTenths / 10) + "." + String.valueOf(GameStateMachine.fpsTenths % 10), 10, GameController2.canvasHeight - 20, 0);
      }

      // Drawn last so the meter overlays the rest of the HUD.
      drawDifficultyMeter();
   }

   // Writes the score as digits without leading zeros (blank chars) and draws it.
   public static void drawScore(int x, int y) {
      boolean started = false;

      for(int i = 0; i < LevelPlayer.scoreDigits.length; ++i) {
         // Takes each digit from the most significant end of the shared buffer, and digits beyond
         // the buffer length are dropped. For example, 4070 in six slots gives two blank chars,
         // then '4', '0', '7', '0'.
         int digit = LevelPlayer.scoreTotal / MathUtil.pow10(LevelPlayer.scoreDigits.length - 1 - i) % 10;
         if (digit != 0 || started) {
            started = true;
            LevelPlayer.scoreDigits[i] = (char)(digit + 48);
         } else if (i == LevelPlayer.scoreDigits.length - 1) {
            // A score of zero still shows a single '0' in the last slot.
            LevelPlayer.scoreDigits[i] = '0';
         } else {
            LevelPlayer.scoreDigits[i] = 0;
         }
      }

      scoreFont.drawChars(LevelPlayer.scoreDigits, x, y, 10);
   }

   public static void drawComboCount(int x, int y) {
      // The count appears only from 25 upward, the same point at which updateHealth switches the
      // badge on.
      if (LevelPlayer.streak >= 25) {
         boolean started = false;

         for(int i = 0; i < LevelPlayer.streakDigits.length; ++i) {
            // Uses the same digit scheme as drawScore, written into LevelPlayer.streakDigits.
            int digit = LevelPlayer.streak / MathUtil.pow10(LevelPlayer.streakDigits.length - 1 - i) % 10;
            if (digit != 0 || started) {
               started = true;
               LevelPlayer.streakDigits[i] = (char)(digit + 48);
            } else if (i == LevelPlayer.streakDigits.length - 1) {
               LevelPlayer.streakDigits[i] = '0';
            } else {
               LevelPlayer.streakDigits[i] = 0;
            }
         }

         streakFont.drawChars(LevelPlayer.streakDigits, x, y, 10);
      }

   }

   /**
    * Snaps the panel and badge to the final position, used when the slide ends or is skipped.
    */
   private static void finishIntro() {
      scorePanel.setPosition(panelTargetX, panelY);
      if (streakSprite != null) {
         streakSprite.setPosition(panelTargetX, panelY);
      }

   }

   public static void checkReset() {
      // Any command value above 102 skips the intro slide.
      if (GameController.lastCommand > 102) {
         finishIntro();
      }

   }
}
