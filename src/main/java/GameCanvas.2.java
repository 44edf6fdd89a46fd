/*
 * Drives the game's rule state for a MIDP canvas through static fields that every method shares:
 * byte slots in config, int slots in achievementCounts, long timers in amounts, and many boolean
 * flags. resetGame restores whole-game defaults and resetRound restores the per-round subset.
 * advanceStage applies a stage event by saving some config slots into spare slots, and
 * cleanupRound later restores them from those spares. Text lines are built in animationFrames[3]:
 * writeHeader or resetTextLine clears the buffer, writeSegment and appendBytes add pieces, and
 * shiftFrameHistory commits the line. Progress lists kept in boolean arrays are rendered and
 * checked by checkSlots.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

/**
 * Every field and method is static, so all the code below reads and writes one shared game state,
 * whatever instance is running.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
   static int level;
   static int menuIndex;
   static byte musicTrack;
   static long[] timers = new long[7];
   static boolean[] eventFlags = new boolean[38];
   static int[] counters = new int[31];
   static byte[] buffer;
   static byte[] byteSlots = new byte[4];
   static boolean[] slotUsed = new boolean[4];
   static long[] slotTimes = new long[4];
   static long lastFrameTime = -1L;
   static long frameTime;
   static int comboCounter = 0;
   static long roundStartTime;
   static long elapsed;
   static boolean[] menuItemVisible = new boolean[12];
   static boolean[] bonusDone = new boolean[3];
   static boolean[] achieved = new boolean[6];
   static int[] levelIds = new int[5];
   static boolean[] buttonHeld = new boolean[7];
   static boolean[] buttonPressed = new boolean[7];
   static boolean[] active = new boolean[4];
   static boolean[] dirtyFlags = new boolean[4];
   /**
    * Slot 0 holds the current mode number: setSpeed copies its speed here, startRound writes 1,
    * showResult 6, stopPlayback 0, and endBossIntro tests it for 10. Slot 10 is the awardBonus
    * timer value.
    */
   static int[] achievementCounts = new int[18];
   /**
    * Each slot has a fixed meaning by index. Several are paired as current and saved value, for
    * example 24 with 45, 14 with 43, 19 with 44 and 27 with 28, so cleanupRound can restore what
    * advanceStage overwrote.
    */
   static byte[] config = new byte[57];
   static long[] amounts = new long[5];
   static boolean skipNextStart;
   static boolean bossDefeated;
   static boolean inGame;
   static boolean busy = false;
   static boolean roundStarted;
   static boolean hasTarget;
   static boolean blocked;
   static boolean wasBlocked;
   static boolean alarmOn;
   static boolean paused;
   static boolean warningShown;
   static boolean bonusActive;
   static boolean hasFocus;
   static boolean bossPhase;
   static boolean hintShown2;
   static boolean resumePending;
   static boolean canAct;
   static boolean menuOpen;
   static boolean bonusRound;
   static boolean rainbowFlag;
   static boolean sparkleFlag;
   static boolean gameOver;
   static boolean dragging;
   static boolean comboActive;
   static boolean hasKeyB;
   static boolean bossSpawned;
   static boolean targetSelected;
   static boolean resultShown;
   static boolean debugLog = false;
   static boolean debugHud2;
   static boolean autoFire;
   static boolean bonusRunning = false;
   static long lastAttackTime = 0L;
   /**
    * resetGame puts this sentinel back on every reset.
    */
   static long lowestTime = -32768L;
   /**
    * setSpeed sets this to either 5000 or 0, depending on its delayed argument.
    */
   static long delay = 5000L;
   static int[] counters2 = new int[6];
   static int stage_count;
   static long roundTime = 0L;
   static TileCursor screenA;
   static boolean levelTransition = true;
   /**
    * A node's type indexes stepCounts, and completeNode treats the node as finished once
    * nodeProgress reaches stepCounts[type] - 1.
    */
   static short[] nodeTypes;
   static short[] stepCounts;
   static boolean[] nodeEnabled;
   static byte[] nodeProgress;
   static int roundResult;
   static byte[][] levelData;
   static final byte[] separator;
   static final byte[] introBytes;
   static final byte[] altIntroBytes;
   static final byte[] colorCodeC;
   static final byte[] colorCodeL;
   static final byte[] colorCodeAlt;
   static final byte[] tagClose;
   static final byte[] suffixB;
   static final byte[] ackBytes;
   static final byte[] clearMask;
   static final byte[] bgMask;
   static final byte[][] hintTable;
   static final byte[][] mooText;
   static final byte[][] bonusTable;
   /**
    * Index 3 is the working text line that all the write helpers append to.
    */
   static byte[][][] animationFrames;
   static int textLength;
   static long currentTime;
   static boolean animateFlag;

   /**
    * Some slots are assigned twice in the body; the last assignment is the value that remains.
    */
   private static void resetGame(boolean withStart) {
      config[45] = 0;
      config[24] = 0;
      counters2[2] = 0;
      bonusRunning = false;
      stage_count = 0;
      resetAchievements();
      autoFire = false;
      lowestTime = -32768L;
      config[8] = -1;
      busy = false;
      achievementCounts[17] = -1;
      config[53] = 0;
      config[54] = 0;
      lastAttackTime = 0L;
      inGame = false;
      config[1] = 2;
      bonusDone[0] = false;
      bonusDone[1] = false;
      bonusDone[2] = false;
      hasTarget = false;
      roundStarted = false;
      config[14] = 0;
      config[15] = 0;
      config[13] = 0;
      config[34] = 0;
      achievementCounts[0] = 0;
      config[2] = 0;
      config[3] = 2;
      bossDefeated = false;
      achievementCounts[15] = 0;
      config[38] = 15;
      achievementCounts[11] = 0;
      achievementCounts[12] = 1;
      bonusRound = false;

      for(int i = 0; i < 6; i++) {
         achieved[i] = false;
      }

      config[22] = 0;
      achievementCounts[5] = 100000;
      gameOver = false;
      achievementCounts[6] = 150000;
      config[39] = 0;
      achievementCounts[10] = 200000;
      // The chained assignment clears both the current and the saved config slot.
      config[28] = config[27] = 0;
      config[29] = 0;
      config[30] = 0;
      config[31] = 0;
      config[32] = 0;
      config[33] = 0;
      bossPhase = false;
      config[41] = 0;
      levelIds[0] = 23;
      levelIds[1] = 24;
      levelIds[2] = 22;
      levelIds[3] = 25;
      levelIds[4] = 21;
      hasKeyB = false;
      comboActive = false;
      config[4] = 2;
      config[5] = 0;
      config[6] = 0;
      config[25] = 0;
      config[26] = 3;
      config[32] = 0;
      // checkStart receives true only when withStart is set. It runs after most defaults are in
      // place but before the final group below, so those later assignments overwrite anything it
      // changes in the same slots.
      setCountdown(11, -1);
      config[47] = 0;
      blocked = false;
      config[12] = 0;
      bossSpawned = false;
      hintShown2 = false;
      config[37] = 0;

      for(int i = 0; i < 7; i++) {
         buttonHeld[i] = false;
         buttonPressed[i] = false;
      }

      clearSlots();
      clearTargets();
      targetSelected = false;
      config[9] = -1;

      for(int i = 0; i < 12; i++) {
         menuItemVisible[i] = true;
      }

      bonusActive = true;
      config[42] = 0;
      config[43] = 0;
      config[44] = 0;
      config[45] = 0;
      config[19] = 0;
      amounts[1] = 250000000L;
      debugHud2 = false;

      for(int i = 0; i < 7; i++) {
         buttonPressed[i] = false;
      }

      config[48] = 0;
      config[49] = 0;
      if (withStart) {
         checkStart(true);
      }

      counters[0] = 0;
      config[52] = -1;
      config[16] = 2;
      config[17] = -1;
      resumePending = false;
      eventFlags[0] = false;
      debugLog = false;
      config[56] = 0;
      amounts[2] = 0L;
      amounts[3] = 0L;
      // screenA must already be non-null when this runs, or the reset throws a
      // NullPointerException.
      screenA.spriteSet = 12;
      config[0] = 0;
      amounts[1] = 250000000L;
      eventFlags[7] = false;
      counters[29] = 0;
      // Called last, so it sees every default assigned above.
      syncRecordStore(true);
   }

   /**
    * Resets only per-round values. Level selection, score counters and the saved slots 42 to 45
    * are left for resetGame and cleanupRound.
    */
   private static void resetRound() {
      eventFlags[33] = false;

      for(int i = 0; i < 4; i++) {
         slotUsed[i] = false;
         // -1 marks a slot time that has not been set.
         slotTimes[i] = -1L;
      }

      warningShown = false;
      achievementCounts[6] = 150000;
      alarmOn = false;
      achievementCounts[5] = 100000;
      config[29] = 0;
      config[30] = 0;
      config[31] = 0;
      config[32] = 0;
      config[33] = 0;
      achievementCounts[8] = 60000;
      achievementCounts[9] = 60000;
      bossPhase = false;
      rainbowFlag = false;
      sparkleFlag = false;
      achievementCounts[10] = 200000;
      config[40] = 3;
      dragging = false;
      config[20] = 0;
      canAct = true;
      menuOpen = false;
      config[5] = 0;
      config[6] = 0;
      config[25] = 0;
      config[26] = 3;
      config[47] = 0;
      // The chained assignment clears the two button flags that updateHints raises for comboActive
      // and hasKeyB.
      buttonPressed[5] = buttonPressed[3] = false;
      config[39] = 0;
      // dragging was cleared just above, so this test depends only on config[14] not being 15.
      if (config[14] != 15 && !dragging) {
         config[14] = 7;
         applyEffect(37, 3);
      }

      config[15] = 0;
      config[37] = 0;
      achievementCounts[11] = 10000;
      counters[0] = 0;
      config[52] = -1;
   }

   /**
    * Only event 4 does anything. achievementCounts[13] selects the case, and config[9] is reset
    * afterwards whichever case ran, including the default.
    */
   private static void advanceStage(int event) {
      if (event == 4) {
         switch(achievementCounts[13]) {
         case 0:
            config[21] = 4;
            activateNode(0);
            busy = false;
            break;
         case 1:
         case 7:
            if (achievementCounts[13] == 1) {
               // Rounds config[29] up to the next multiple of 3. For example, 4 becomes 5 and then
               // 6, while 0 and 3 stay unchanged.
               while(config[29] % 3 != 0 && config[29] != 0) {
                  config[29]++;
               }

               // Caps config[33] at 4.
               if (config[33] < 4) {
                  config[33]++;
               }

               bossPhase = true;

               for(int i = 0; i < 3; i++) {
                  applyEffect(31 + i, 0);
               }
            } else {
               // This branch only runs for case 7, so value always ends up 14 here.
               byte value = 0;
               if (achievementCounts[13] == 7) {
                  value = 14;
               }

               // When config[34] is 15 it is kept, and 14 goes to the spare slot. Otherwise the
               // old config[34] is saved to config[42] and then replaced.
               if (config[34] == 15) {
                  config[42] = value;
               } else {
                  config[42] = config[34];
                  config[34] = value;
               }
            }

            applyEffect(54, achievementCounts[13] == 1 ? 0 : 3);
            break;
         case 2:
            config[23] = 5;
            activateNode(1);
            busy = false;
            break;
         case 3:
            applyEffect(45, 0);
            config[37] = 1;
            blocked = true;
            config[12] = 4;
            selectLevel(config[12], 0);
            break;
         case 4:
            // Saves a 9 into config[45] before overwriting config[24] with 10, so cleanupRound can
            // restore the 9.
            if (config[24] == 9) {
               config[45] = config[24];
            }

            config[24] = 10;
            applyEffect(39, 3);
            break;
         case 5:
            // config[43] keeps 19 only when config[14] was 19, and cleanupRound reads it back.
            config[43] = config[14] == 19 ? config[14] : (byte)0;
            config[14] = 8;
            applyEffect(37, 3);
            break;
         case 6:
            if (config[24] != 9) {
               config[24] = 9;
               applyEffect(39, 3);

               for(int i = 0; i < 3; i++) {
                  applyEffect(26 + i, 0);
                  achieved[i] = true;
               }

               // The value doubles from the reset value 1 up to 8 and then stays there. Successive
               // passes give 2, 4 and 8, which select effects 18, 19 and 20, and every later pass
               // selects 20.
               if (achievementCounts[12] != 8) {
                  achievementCounts[12] += achievementCounts[12];
               }

               applyEffect(achievementCounts[12] == 8 ? 20 : (achievementCounts[12] == 4 ? 19 : 18), 3);
            }
            break;
         case 8:
            // setBonusMode stores 6 in config[19], so a bonus already running is not started
            // again.
            if (config[19] != 6) {
               startBonus();
            }
            break;
         case 9:
            // Same save-then-clear pattern as case 4, but here config[24] ends at 0.
            config[45] = config[24] == 9 ? config[24] : (byte)0;
            config[24] = 0;
            config[25] = 3;
            applyEffect(39, 3);
            break;
         case 10:
            config[14] = 19;
            applyEffect(37, 3);
            config[15] = 0;
            break;
         case 11:
            config[39] = 0;
            // Mirrors the completion step in awardBonus: the previous config[27] is saved in
            // config[28] before 17 is written.
            config[28] = config[27];
            config[27] = 17;
            applyEffect(55, 3);
            break;
         default:
            break;
         }

         config[9] = -1;
      }
   }

   /**
    * Undoes the temporary values left by advanceStage and awardBonus, using the saved slots, and
    * then clears those saved slots.
    */
   private static void cleanupRound() {
      config[1] = 2;
      applyEffect(17, 1);
      applyEffect(16, 1);
      hasKeyB = false;
      comboActive = false;
      applyEffect(29, 1);
      applyEffect(30, 1);
      // config[14] stays 19 if either it or the saved config[43] is 19; in every other case it
      // becomes 0.
      config[14] = (byte)(config[43] != 19 && config[14] != 19 ? 0 : 19);
      applyEffect(37, config[14] == 0 ? 1 : 0);
      if (config[23] == 5) {
         config[23] = 0;
         deactivateNode(1);
      }

      if (config[21] == 4) {
         config[21] = 0;
         deactivateNode(0);
      }

      if (config[27] == 17) {
         config[27] = 0;
      }

      applyEffect(55, config[27] == 0 ? 1 : 3);
      if (config[24] == 10) {
         // Restores the 9 saved in config[45] by advanceStage case 4 or 9; otherwise config[24]
         // becomes 0.
         config[24] = config[45] == 9 ? (byte)9 : (byte)0;
      }

      applyEffect(39, config[24] == 0 ? 1 : 3);
      // Same rule as config[14], but using 6 and the saved config[44] from setBonusMode.
      config[19] = (byte)(config[44] != 6 && config[19] != 6 ? 0 : 6);
      applyEffect(38, config[19] == 0 ? 1 : 3);
      // A state of 1 also clears config[12] and blocked inside selectLevel.
      selectLevel(4, 1);
      // The saved slots are cleared only here, after every restore above has read them.
      config[43] = 0;
      config[42] = 0;
      config[45] = 0;
      config[44] = 0;
      config[28] = 0;
   }

   // Writes two segments with a separator between them, then flushes the line.
   private static void writeFrame(int prefixType, byte[] text, int number, boolean firstFlag, int secondPrefixType, byte[] secondText, long secondNumber, boolean secondFlag, boolean resetLength, byte[] header) {
      // Each segment is written with numberFirst false, so it reads prefix, text, number, then
      // tagClose.
      writeHeader(resetLength, header);
      writeSegment(prefixType, text, number, false);
      appendBytes(animationFrames[3], separator);
      writeSegment(secondPrefixType, secondText, secondNumber, false);
      shiftFrameHistory();
   }

   /**
    * Must run before writeSegment or appendBytes, since it empties animationFrames[3]. resetLength
    * also zeroes textLength and achievementCounts[3].
    */
   private static void writeHeader(boolean resetLength, byte[] header) {
      if (resetLength) {
         textLength = 0;
         achievementCounts[3] = 0;
      }

      clearBuffer(animationFrames[3]);
      appendBytes(animationFrames[3], header);
   }

   /**
    * Writes one complete line of header, text and number, then commits it.
    */
   private static void writeBody(byte[] text, int number, boolean resetLength, byte[] header) {
      writeHeader(resetLength, header);
      appendBytes(animationFrames[3], text);
      appendNumber(animationFrames[3], number, false);
      shiftFrameHistory();
   }

   /**
    * Works like writeHeader but starts the line with clearMask. It does not commit, so the
    * caller's next write appends to this line.
    */
   private static void resetTextLine(boolean resetLength) {
      if (resetLength) {
         textLength = 0;
         achievementCounts[3] = 0;
      }

      clearBuffer(animationFrames[3]);
      appendBytes(animationFrames[3], clearMask);
   }

   /**
    * prefixType 0 to 2 combine introBytes with a color code, and 3 uses altIntroBytes with
    * colorCodeC. Any other value adds no prefix, but the segment still ends with tagClose.
    */
   private static void writeSegment(int prefixType, byte[] text, long number, boolean numberFirst) {
      if (prefixType == 0) {
         appendBytes(animationFrames[3], introBytes);
         appendBytes(animationFrames[3], colorCodeC);
      } else if (prefixType == 1) {
         appendBytes(animationFrames[3], introBytes);
         appendBytes(animationFrames[3], colorCodeL);
      } else if (prefixType == 2) {
         appendBytes(animationFrames[3], introBytes);
         appendBytes(animationFrames[3], colorCodeAlt);
      } else if (prefixType == 3) {
         appendBytes(animationFrames[3], altIntroBytes);
         appendBytes(animationFrames[3], colorCodeC);
      }

      if (numberFirst) {
         // The long is narrowed to int, so values outside the int range lose their high bits.
         appendNumber(animationFrames[3], (int)number, false);
      }

      appendBytes(animationFrames[3], text);
      if (!numberFirst) {
         appendNumber(animationFrames[3], (int)number, false);
      }

      appendBytes(animationFrames[3], tagClose);
   }

   /**
    * Ends a game: it clears input flags and bonus state, stores result in config[50] and puts the
    * mode slot at 6.
    */
   private static void showResult(byte result) {
      hasKeyB = false;
      comboActive = false;
      applyEffect(29, 1);
      applyEffect(30, 1);
      resetHudState();
      clearFlags();
      // The attempt advances only while config[48] is at most 3.
      if (config[48] + 1 < 5) {
         advanceAttempt();
      }

      setRunning(false);
      resetAchievements();
      textLength = 0;
      achievementCounts[3] = 0;
      achievementCounts[0] = 6;
      setStage(12);
      config[50] = result;
      resultShown = true;
      config[51] = 0;
      showBanner(-1, -1, 5, 179, -2, (byte)5);
      spawnEffect(1, 90, 16777215);
      setCountdown(9, 1);
   }

   // Lists the first count entries, marking undone ones and highlighting the current one; true if all are done.
   private static boolean checkSlots(byte count, byte[][] labels, boolean[] done, int current) {
      boolean allDone = true;
      textLength = 0;
      achievementCounts[3] = 0;
      clearBuffer(animationFrames[3]);

      // An undone entry is shown in colorCodeL. A done current entry is wrapped as ackBytes,
      // label, ackBytes in colorCodeC. An undone current entry gets ackBytes only after its label.
      for(byte index = 0; index < count; index = (byte)(index + 1)) {
         if (!done[index]) {
            allDone = false;
            appendBytes(animationFrames[3], colorCodeL);
         } else if (index == current) {
            appendBytes(animationFrames[3], colorCodeC);
            appendBytes(animationFrames[3], ackBytes);
         } else {
            appendBytes(animationFrames[3], colorCodeC);
         }

         appendBytes(animationFrames[3], labels[index]);
         if (index == current) {
            appendBytes(animationFrames[3], ackBytes);
         }
      }

      shiftFrameHistory();
      return allDone;
   }

   /**
    * The speed goes into both config[49] and the mode slot achievementCounts[0], which later code
    * tests; startBossIntro uses 10, for example.
    */
   private static void setSpeed(byte speed, int stage, int timerValue, boolean delayed) {
      config[49] = speed;
      achievementCounts[0] = speed;
      updateTimer(0, timerValue, 0);
      delay = delayed ? 5000L : 0L;
      setStage(stage);
   }

   /**
    * With clearSpeed false, config[49] keeps the last speed while the mode slot returns to 0.
    */
   private static void stopPlayback(boolean clearSpeed) {
      updateTimer(-32768, 0, 0);
      achievementCounts[0] = 0;
      setStage(0);
      if (clearSpeed) {
         config[49] = 0;
      }

   }

   private static void setTimerDisplay(int value) {
      // -1 passes effect state 1, and any other value passes state 3.
      applyEffect(8, value == -1 ? 1 : 3);
      setCountdown(2, value);
   }

   private static void incrementCounter() {
      // config[55] is a byte, so after 127 it wraps to -128.
      config[55]++;
      showTimedText(null, config[55], true, false);
      setCountdown(17, 2);
   }

   /**
    * Each argument that is nonzero starts its own timer. amounts[3] stores first even when it is
    * 0.
    */
   private static void scheduleTimers(int first, int second, boolean flag) {
      if (first != 0) {
         startTimer(31340L, flag, true);
      }

      if (second != 0) {
         startTimer(20000L, flag, false);
      }

      amounts[3] = first;
   }

   private static void setBonusEffects(int state) {
      for(int i = 0; i < 3; i++) {
         applyEffect(46 + i, state);
         applyEffect(26 + i, state);
      }

      applyEffect(29, state);
      applyEffect(30, state);
   }

   /**
    * setBonusMode saves the previous config[19] into config[44], which cleanupRound uses to decide
    * whether to keep 6.
    */
   private static void startBonus() {
      setBonusMode((byte)6);
      startTimer(500000L, false, true);
      config[11] = 0;

      for(int i = 0; i < 4; i++) {
         applyEffect(41 + i, 6);
         dirtyFlags[i] = false;
      }

      applyEffect(40, 1);
   }

   /**
    * Effects 50 to 53 are first all set to state 1, and then only the one for levelNumber gets
    * state, so levelNumber is expected to be 1 to 4.
    */
   private static void selectLevel(int levelNumber, int state) {
      if (state == 1) {
         config[12] = 0;
         blocked = false;
         applyEffect(45, 1);
      }

      for(int i = 0; i < 4; i++) {
         applyEffect(50 + i, 1);
      }

      applyEffect(50 + (levelNumber - 1), state);
   }

   private static void setDragging(boolean withEffect, boolean value) {
      dragging = value;
      applyEffect(8, value ? 0 : 1);
      if (withEffect) {
         spawnEffect(1, 66, 16777215);
      }

      // The first body line is written with resetLength false, so it continues from the length
      // zeroed by resetTextLine, and the second line follows.
      resetTextLine(true);
      writeBody(levelData[119], -1, false, null);
      writeBody(levelData[120], -1, false, null);
   }

   private static void startBossIntro() {
      deactivateNode(16);
      activateNode(17);
      busy = false;
      // Mode 10 set here is what endBossIntro requires before it acts.
      setSpeed((byte)10, 18, 20000, false);
   }

   private static void endBossIntro(boolean stop) {
      // Does nothing unless the mode slot is still 10, which startRound (1) and stopPlayback (0)
      // both overwrite. With stop false, node 17 is still deactivated but playback keeps running.
      if (achievementCounts[0] == 10) {
         if (stop) {
            stopPlayback(true);
         }

         deactivateNode(17);
         config[37] = 0;
         selectLevel(4, 1);
      }
   }

   private static void hitTarget(int target) {
      // Target n drives effect 25 - n, and config[36] counts hits; startRound also zeroes it.
      applyEffect(25 - target, 0);
      config[36]++;
      int nextNode;
      // The fifth hit shows the message, turns off effects 25 down to 21, resets the count and
      // moves to node 11. Earlier hits go to node 15.
      if (config[36] == 5) {
         writeHeader(true, null);
         writeSegment(0, levelData[59], -1L, false);
         shiftFrameHistory();
         showTimedText(suffixB, 5000000L, false, false);
         startTimer(5000000L, false, true);
         config[36] = 0;

         for(int i = 0; i < 5; i++) {
            applyEffect(25 - i, 1);
         }

         hasKeyB = false;
         comboActive = false;
         applyEffect(29, 1);
         applyEffect(30, 1);
         resetHudState();
         nextNode = 11;
      } else {
         nextNode = 15;
      }

      activateNode(nextNode);
      busy = false;
   }

   private static void completeNode(int node, boolean refresh, boolean withEffect) {
      // Acts only on an enabled node that has reached its last step. For example, with a step
      // count of 4, progress must be at least 3.
      if (nodeEnabled[node] && nodeProgress[node] >= stepCounts[nodeTypes[node]] - 1) {
         deactivateNode(node);
         if (refresh) {
            refreshNodes(true);
         }

         if (withEffect) {
            spawnEffect(1, 90, 16777215);
         }

         if (node == 12) {
            // skipNextStart suppresses exactly one automatic start and is then consumed.
            if (skipNextStart) {
               skipNextStart = false;
               return;
            }

            if (resumePending) {
               resumeGame();
               return;
            }

            // config[2] - 1 is evaluated before startRound runs, which may then zero config[2] for
            // stage 6.
            startRound(6, config[2] - 1);
         } else if (node == 11) {
            activateNode(3);
            busy = false;
            showTransition(2, 2, 150, 0);
         }
      }
   }

   private static void startRound(int stage, int round) {
      // Stage 5 never carries blocked over. Other stages record it in wasBlocked before clearing
      // it.
      wasBlocked = stage == 5 ? false : blocked;
      blocked = false;
      startTimer(stage == 5 ? 500000L : 2000000L, false, true);
      // The previous round's time moves to amounts[0] before the counter restarts.
      amounts[0] = roundTime;
      roundTime = 0L;
      config[36] = 0;
      if (stage == 6 && achievementCounts[0] != 8) {
         config[2] = 0;
      }

      hintShown2 = false;
      achievementCounts[0] = 1;
      roundStarted = true;
      setStage(stage);
      achievementCounts[15] = round;
      setTimerRunning(true);
      resetHudState();
      hasKeyB = false;
      comboActive = false;
      applyEffect(29, 1);
      applyEffect(30, 1);
      clearSlots();
      // A value of 2 here is the reset default, and any other mode is restored.
      if (config[1] != 2) {
         restoreMode(config[1]);
      }

      clearInput();
      applyEffect(8, 3);
      setTimerDisplay(9);
      applyEffect(39, 3);
   }

   private static void resumeGame() {
      setMenuVisible(false);
      setTimerRunning(false);
      clearInput();
      restoreHud();
      config[6] = 0;
      resumePending = false;
      // Effect 8 is left on while dragging, matching setDragging.
      if (!dragging) {
         applyEffect(8, 1);
      }

      // A spawned boss at resume time finishes the bonus run: step 5 is marked done and running
      // stops.
      if (bossSpawned) {
         markDone(5);
         setRunning(false);
         bonusRunning = false;
         bossSpawned = false;
      }

      levelTransition = true;
   }

   private static void clearBonuses() {
      for(int i = 0; i < 3; i++) {
         applyEffect(46 + i, 1);
         bonusDone[i] = false;
      }

      deactivateNode(0);
      deactivateNode(1);
      config[21] = 0;
      config[23] = 0;
   }

   private static void enableDragging() {
      setDragging(true, true);
   }

   private static void awardBonus(boolean keepMessage) {
      spawnEffect(1, 66, 9758207);
      config[39]++;
      // Counts awards up to config[40], which resetRound sets to 3. Awards 1 and 2 set effect 55
      // to states 2 and 4, and award 3 reaches the limit, resets the count to 0 and stores 17.
      if (config[39] <= config[40]) {
         startTimer((long)achievementCounts[10], false, true);
         config[31]++;
         if (!keepMessage) {
            config[8] = -1;
            config[7] = 54;
         }

         spawnEffect(config[39], 66, 16777215);
         if (config[39] < 3) {
            applyEffect(55, config[39] == 1 ? 2 : 4);
         }

         // Each award lengthens the next award timer. From the round value of 200000 it becomes
         // 300000, then 400000.
         achievementCounts[10] += 100000;
         if (config[39] == config[40]) {
            config[39] = 0;
            config[28] = config[27];
            config[27] = 17;
            applyEffect(55, 3);
         }
      }
   }

   private static void applyPenalty(int duration) {
      resetTextLine(true);
      startTimer((long)duration, false, true);
      // A duration of exactly 400000 doubles the deduction; for example, with counters[4] at 10,
      // counters[3] drops by 20.
      counters[3] -= counters[4] * (duration == 400000 ? 2 : 1);
   }

   private static void finishBonus() {
      stopPlayback(true);
      deactivateNode(13);
      setBonusEffects(1);
      writeBody(levelData[118], -1, true, null);
      setMenuVisible(true);
   }

   private static void setBonusMode(byte mode) {
      applyEffect(38, 3);
      config[44] = config[19];
      config[19] = mode;
      // Mode 16 picks text 75 and every other mode picks text 130.
      writeBody(levelData[mode == 16 ? 75 : 130], -1, false, bgMask);
   }

   private static void refreshNodes(boolean reset) {
      if (reset) {
         deactivateNode(0);
         deactivateNode(1);
      }

      // Both nodes are reactivated only when config[21] and config[23] are both 1.
      if (config[21] == 1 && config[23] == 1) {
         activateNode(0);
         busy = false;
         activateNode(1);
         busy = false;
      }
   }

   private static void restartRound(boolean flag) {
      spawnEffect(1, 66, 16777215);
      writeBody(levelData[123], -1, true, null);
      writeBody(levelData[124], -1, false, null);
      // roundStartTime is taken from currentTime before the round restarts at stage 6, round 1.
      roundStartTime = currentTime;
      eventFlags[22] = true;
      setRunning(false);
      resetAchievements();
      startRound(6, 1);
   }

   private static void updateHints() {
      // Copies achieved[0..2], comboActive and hasKeyB into buttonPressed slots 0 to 2, 3 and 5.
      // It only ever sets flags and never clears them.
      for(int i = 0; i < 3; i++) {
         if (achieved[i] && !buttonPressed[i]) {
            buttonPressed[i] = true;
         }
      }

      if (comboActive && !buttonPressed[3]) {
         buttonPressed[3] = true;
      }

      if (hasKeyB && !buttonPressed[5]) {
         buttonPressed[5] = true;
      }

   }

   private static void unlockItem(int item) {
      // Each item counts once. The completion block runs only when the newly set item makes all 7
      // entries done.
      if (!buttonPressed[item]) {
         buttonPressed[item] = true;
         if (!checkSlots((byte)7, hintTable, buttonPressed, item)) {
            return;
         }

         config[28] = config[27];
         config[27] = 18;
         applyEffect(55, 3);
         writeHeader(true, ackBytes);
         writeSegment(0, levelData[93], -1L, false);
         shiftFrameHistory();
         markDone(3);
         writeBody(levelData[96], -1, false, bgMask);
      }

   }

   private static void unlockSlot(int slot) {
      // slot is 1-based here, so 0 would index active[-1] and throw.
      if (!active[slot - 1]) {
         active[slot - 1] = true;
         checkSlots((byte)4, bonusTable, active, slot - 1);
      }

   }

   private static void unlockTarget(int target) {
      // Unlike unlockSlot, target is a 0-based index.
      if (!dirtyFlags[target]) {
         dirtyFlags[target] = true;
         checkSlots((byte)4, mooText, dirtyFlags, target);
      }

   }

   private static void clearSlots() {
      for(int i = 0; i < 4; i++) {
         active[i] = false;
      }

      // Along with the flags, this also resets config slot 46.
      config[46] = 0;
   }

   private static void clearTargets() {
      for(int i = 0; i < 4; i++) {
         dirtyFlags[i] = false;
      }

      // Along with the flags, this also resets config slot 11.
      config[11] = 0;
   }

   private static void clearFlags() {
      for(int i = 0; i < 7; i++) {
         buttonPressed[i] = false;
      }

   }
}
