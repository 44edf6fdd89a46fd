/*
 * Game-flow logic for a J2ME canvas, kept in static methods that move the game through level
 * start, reward accrual, round banking, results and return to the menu. All shared state lives in
 * static arrays such as config, achievementCounts, achieved and buttonHeld rather than in
 * parameters, so the order of calls matters. Most steps change a config slot and then call
 * applyEffect with an index and a value of 0, 1 or 3 to update indicators. restartStage advances
 * config[48] up to 5, and resumeLevel later branches on that value to choose between a stage award
 * and startNewGame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    static int cursorX2;
    static int level;
    static long[] timers = new long[7];
    static boolean[] eventFlags = new boolean[38];
    static int[] counters = new int[31];
    static long frameTime2 = -1L;
    static TileCursor fallbackTextRenderer;
    static int menuIndex = 0;
    static long elapsed2;
    static boolean[] bonusDone = new boolean[3];
    /**
     * Indices 0 to 2 are the live goal flags and 3 to 5 hold the copy that swapTeams saves and
     * restores.
     */
    static boolean[] achieved = new boolean[6];
    /**
     * Per-slot flags that accrueReward sets so each slot pays out only once.
     */
    static boolean[] done = new boolean[4];
    static int[] levelIds = new int[5];
    /**
     * Seven completion flags set by markDone; once all seven are true, checkAllDone runs the
     * completion sequence.
     */
    static boolean[] buttonHeld = new boolean[7];
    static boolean[] active = new boolean[4];
    static boolean[] dirtyFlags = new boolean[4];
    static int[] achievementCounts = new int[18];
    /**
     * Shared byte slots for game state; being bytes, any value past 127 wraps.
     */
    static byte[] config = new byte[57];
    static long[] amounts = new long[5];
    static boolean paused;
    static boolean busy = false;
    static boolean ready;
    static boolean invertedMode;
    static boolean vibrateOn;
    static boolean wasShown;
    static boolean isPaused;
    static boolean visible;
    static boolean blinkFlag;
    static boolean dragging;
    static boolean menuOpen;
    static boolean animateFlag;
    static boolean alarmOn;
    static boolean comboActive;
    static boolean hasKeyB;
    static boolean bossSpawned;
    static boolean hasFocus;
    static boolean bonusFlag;
    static boolean debugLog = false;
    static boolean bonusRound = false;
    static int[] counters2 = new int[6];
    static boolean flagSet;
    static boolean[] boolTableB;
    static int roundCounter;
    static byte[][] textStrings;
    static final byte[] ackBytes;
    static final byte[] pipeByte;
    static final byte[] clearMask;
    static final byte[] bgMask;
    static boolean needsRepaint;

    /**
     * Branches on config[48]: 0 and 1 set up config slots, 2 and 3 award (config[48]-1)*15000000,
     * which is 15000000 for 2 and 30000000 for 3, and 4 or 5 start a new game; any other value
     * only plays the sound and clears flags.
     */
    private static void resumeLevel() {
        playSound(textStrings[134], -1, true, null);
        clearFlags();
        switch (config[48]) {
            case 0:
                config[8] = -1;
                config[7] = 24;
                showScreen(false, true);
                queueEffect(52, -11, (byte) 3);
                return;


            case 1:
                config[9] = 3;
                return;


            case 2:
            case 3:
            case 4:
            case 5:
                // Values 4 and 5 share this case but leave here, so only 2 and 3 reach the award
                // below.
                if (config[48] > 3) {
                    startNewGame();
                    return;
                }
                writeReset(true);
                showAmount(null, ((config[48] - 1) * 15000000), false, true);
                addScore((((config[48] - 1) * 15000000)), false, true);
                queueEffect(52, -11, (byte) 3);
                return;
        }

    }

    private static void startNewGame() {
        selectLevel(4, 1);
        setVolume(-1);
        amounts[2] = 0;
        // Sets twice the next stage count, capped at 5: config[48]=2 gives 3*2=6, and any value
        // above 4 gives 10.
        config[56] = (byte) (((config[48] > 4) ? 5 : (config[48] + 1)) * 2);
        config[8] = -1;
        config[7] = 30;
        writeFrame(-1, textStrings[152], -1, false, -1, textStrings[153], -1L, false, true, null);
        writeHeader(false, pipeByte);
        playMusic(1, textStrings[135], config[56], false);
        shiftFrameHistory();
        writeHeader(false, pipeByte);
        playMusic(-1, textStrings[136], -1L, false);
        shiftFrameHistory();

        // Copies achieved[0..2] into [3..5] before resetAchievements clears the live flags, so the
        // previous goals survive for a later swapTeams(false).
        swapTeams(true);
        resetAchievements();
        // Both goal flags are cleared to match effects 29 and 30 set to 1 just below, the value
        // refreshIndicators uses for an unset flag.
        hasKeyB = false;
        comboActive = false;
        applyEffect(29, 1);
        applyEffect(30, 1);
        saveState(false);
        resetBoard();
        activateNode(16);
        busy = true;
        queueEffect(52, -11, (byte) 1);
        debugLog = true;
        setCountdown(4, 1);
        return;
    }

    /**
     * Adds idx times the multiplier config[47] to the pending total in achievementCounts[7], e.g.
     * idx 500 with multiplier 2 adds 1000, and counts config[25] down; when that reaches zero a
     * 10000000*config[47] bonus is added and resetRound2 banks the whole total.
     */
    private static void accrueReward(int idx, int slot) {

        if (!done[slot]) {
            achievementCounts[7] += (idx * config[47]);
            config[25]--;
            // On reaching zero the method returns before done[slot] is set, so that slot stays
            // open.
            if (config[25] == 0) {
                achievementCounts[7] += (10000000 * config[47]);
                playSound(textStrings[125], -1, true, null);
                showAmount(null, achievementCounts[7], false, true);
                setStatusFlag(1, 80, 0xffffff);
                resetRound2();
                return;
            }

            writeReset(true);
            done[slot] = true;
            // A multiplier of 1 or less shows the plain amount; a higher one passes idx and the
            // multiplier to drawNumber.
            if (config[47] <= 1) {
                showAmount(null, idx, true, false);
            } else {
                drawNumber(idx, config[47], true, false);
            }
        }
    }

    private static void resetRound2() {
        stopPlayback(false);
        addScore((achievementCounts[7]), false, true);
        // Zeroing right after addScore keeps the same pending total from being banked twice.
        achievementCounts[7] = 0;
        deactivateNode(0);
        deactivateNode(1);
        applyEffect(55, 1);
        applyEffect(39, 1);
        restoreState(true);
        setStatusFlag(1, 66, 0xffffff);
        // config[25] is also zeroed here, so accrueReward's countdown starts again from 0.
        config[25] = 0;
        setStatusFlag(2, 66, 8746597);
        config[49] = 0;
    }

    /**
     * Stores mode in config[1] and sets effects 16 and 17 to opposite values: mode 0 gives 17 the
     * value 1 and 16 the value 0, and any other mode the reverse.
     */
    private static void setSoundMode(byte mode) {
        config[1] = mode;
        if (mode == 0) {
            applyEffect(17, 1);
            applyEffect(16, 0);
        } else {
            applyEffect(17, 0);
            applyEffect(16, 1);
        }

        // 12560 is added unless achievementCounts[0] is 1 or 4.
        if (achievementCounts[0] != 1 && achievementCounts[0] != 4) {
            addScore(12560, true, true);
        }
        config[6] = 0;
        return;
    }

    private static void resetSession(boolean flag, int reason) {
        // A set eventFlags[7] is cleared together with counters[29] and boolTableB[12], and
        // eventFlags[28] is raised before the general reset below.
        if (eventFlags[7]) {
            counters[29] = 0;
            eventFlags[7] = false;
            boolTableB[12] = false;
            restoreState(true);
            eventFlags[28] = true;
        }

        saveState(false);
        resetBoard();
        restoreState(true);
        cleanupRound();
        activateNode(3);
        busy = false;
        setMarker(0, 1);
        eventFlags[33] = false;
        showResults(flag, reason);
        paused = false;
        bonusRound = false;
        // config[4] drops by one on every call, with no lower bound in this method.
        config[4]--;
        return;
    }

    private static void showResults(boolean flag, int reason) {
        int event = 5;
        boolean hide = false;
        writeReset(true);
        // Integer division drops the remainder: config[5]=2 and achievementCounts[14]=3500 give
        // 30000 + 3*5000 = 45000.
        int timescore = config[5] * 15000 + (achievementCounts[14] / 1000) * 5000;
        // With flag set, reason 4 banks and shows achievementCounts[7], reason 5 plays a sound,
        // and any other reason picks event 3 or 4 and hides the next frame; without flag the event
        // is 4 and the frame is hidden.
        if (flag) {
            if (reason == 4) {
                writeFrame(1, textStrings[92], -1, false, 0, null, achievementCounts[7], true, true, bgMask);
                addScore(achievementCounts[7], false, true);
                achievementCounts[7] = 0;
            } else if (reason == 5) {
                playSound(textStrings[118], -1, false, null);
            } else {
                if (reason == 11) {
                    event = (config[5] > 0) ? 4 : 3;
                } else {
                    event = 4;
                }
                hide = true;
            }
        } else {
            event = 4;
            hide = true;
        }

        setCountdown(4, event);
        if (config[5] > 0) {
            // A nonzero config[5] gets its own line and clears hide, so the following frame is
            // always shown.
            writeFrame(1, textStrings[68], -1, false, 0, textStrings[180], config[5], true, !flag, bgMask);
            hide = false;
        }

        writeFrame(1, textStrings[69], -1, false, 0, null, ((achievementCounts[14] / 1000) * 5000), true, hide, bgMask);
        writeFrame(1, textStrings[67], -1, false, 0, null, timescore, true, false, ackBytes);
        if (config[5] == 0 && achievementCounts[0] != 11) {
            writeFrame(1, textStrings[76], -1, false, 0, null, amounts[1], true, false, bgMask);
        }

        addScore(timescore, false, true);
    }

    /**
     * true saves achieved[0..2] into [3..5]; false restores them and also drops both goal flags.
     */
    private static void swapTeams(boolean direction) {
        for (int i = 0; i < 3; i++) {
            if (direction) {
                achieved[i + 3] = achieved[i];
            } else {
                achieved[i] = achieved[3 + i];
            }
        }
        // copying back clears both goal flags
        if (!direction) {
            hasKeyB = false;
            comboActive = false;
        }
    }

    private static void refreshIndicators() {
        // Value 0 marks a set flag and 1 an unset one, for effects 46 to 48, 26 to 28, 29 and 30.
        for (int i = 0; i < 3; i++) {
            applyEffect(46 + i, bonusDone[i] ? 0 : 1);
            applyEffect(26 + i, achieved[i] ? 0 : 1);
        }
        applyEffect(29, comboActive ? 0 : 1);
        applyEffect(30, hasKeyB ? 0 : 1);
    }

    private static void updateBonusState() {
        if ((comboActive) && (hasKeyB)) {
            // save current mode and switch to mode 16
            if (config[19] != 16) {
                config[44] = config[19];
                config[19] = 16;
            }
        } else {
            //restore previous mode
            if (config[19] == 16) {
                config[19] = config[44];
            }
        }
        applyEffect(38, (config[19] == 0) ? 1 : 3);
        if ((achieved[0]) && (achieved[1]) && (achieved[2])) {
            // config[24] set to 9 works as a latch, so the icon update and effect 39 run once when
            // all three goals are met.
            if (config[24] != 9) {
                //all achieved
                config[24] = 9;
                updateLevelIcons();
                applyEffect(39, 3);
            }
        }
    }

    private static void updateLevelIcons() {
        if (!blinkFlag) {
            if (wasShown) {
                wasShown = false;
                if (achievementCounts[12] != 8) {
                    // Adding the value to itself doubles it up to 8, e.g. 1, 2, 4, 8; a starting 0
                    // stays 0.
                    achievementCounts[12] += achievementCounts[12];
                }

                // Icons 18 to 20 match thresholds 2, 4 and 8: equal gives 3, exceeded gives 0, and
                // below ends the method, e.g. 4 sets icon 18 to 0, icon 19 to 3 and leaves icon 20
                // unchanged.
                for (int i = 0; i < 3; i++) {
                    if (achievementCounts[12] == (1 << (i + 1))) {
                        applyEffect(18 + i, 3);
                    } else if (achievementCounts[12] > (1 << (i + 1))) {
                        applyEffect(18 + i, 0);
                    } else {
                        return;
                    }
                }
            }
        } else {
            for (int i = 0; i < 3; i++) {
                applyEffect(18 + i, 0);
            }
        }
    }

    /**
     * Moves config[43] into config[14], zeroing the source, and sets effect 37 to 3 if the moved
     * value is nonzero or 1 if it is zero.
     */
    private static void clearPending() {
        config[14] = config[43];
        config[43] = 0;
        applyEffect(37, ((config[14] != 0) ? 3 : 1));
    }

    private static void resetAchievements() {
        for (int i = 0; i < 3; i++) {
            achieved[i] = false;
            applyEffect(26 + i, 1);
        }
    }

    private static void onGoalReached(int i) {
        // Goal 15 sets comboActive and effect 29; any other value sets hasKeyB and effect 30.
        applyEffect(((i == 15) ? 29 : 30), 0);
        if (i == 15) {
            comboActive = true;
        } else {
            hasKeyB = true;
        }

        if (achievementCounts[0] == 1) {
            addScore(25120, false, true);
            recordHit((i == 15) ? 3 : 4);
            return;
        }
        if (achievementCounts[0] == 9) {
            addScore(21300, true, true);
            amounts[3] = 21300;
            return;
        }

        // The negated test holds when achievementCounts[0] is 0, 8 or 10.
        if (!(achievementCounts[0] != 0 && achievementCounts[0] != 10 && achievementCounts[0] != 8)) {
            unlockItem((i == 15) ? 3 : 5);
            config[6] = 0;
            addScore(21300, true, true);
        }
    }

    private static void markDone(int idx) {
        // Each idx is marked once; idx 3 also fills buttonHeld[4], and every call ends by checking
        // whether all seven are set.
        if (!buttonHeld[idx]) {
            writeFrame(-1, textStrings[154 + idx], -1, false, 2, textStrings[(idx != 3) ? 45 : 46], -1L, false, false, clearMask);
            if (idx == 3) {
                applyEffect(13, 0);
                buttonHeld[4] = true;

            }
            applyEffect((9 + idx), 0);
            buttonHeld[idx] = true;

            checkAllDone();
        }
    }

    private static void checkAllDone() {
        for (int i = 0; i < 7; i++) {
            if (!buttonHeld[i]) {
                return;
            }
        }

        setStatusFlag(1, 66, 0xffffff);
        playSound(textStrings[131], -1, true, ackBytes);
        writeFrame(1, textStrings[43], -1, false, -1, textStrings[132], -1L, false, false, clearMask);
        // The previous config[34] is kept in config[42] before it is set to 15.
        config[42] = config[34];
        config[34] = 15;
        applyEffect(54, 3);
    }

    private static void resetDoneFlags() {
        for (int i = 0; i < 7; i++) {
            buttonHeld[i] = false;
            applyEffect(9 + i, 1);
        }
    }

    private static void restartStage() {
        // counters2[0] of -1 clears the queue and starts level 0; otherwise counters2[2] becomes 3
        // and the renderer's base index follows it.
        if (counters2[0] == -1) {
            counters2[2] = 0;
            queueRemove(0);
            removeQueued();
            checkStart(false);
            startLevel(0);
        } else {
            counters2[2] = 3;
            fallbackTextRenderer.setBaseIndex(3);
        }

        setStatusFlag(1, 150, 0xffffff);
        writeReset(true);
        switchState(0);
        achievementCounts[0] = 0;
        restoreState(true);
        if (config[34] != 0) {
            applyEffect(54, 3);
        }

        // levelIds is indexed with config[41]-1, so config[41] must be 1 to 5.
        applyEffect(levelIds[(config[41] - 1)], 0);
        // config[48] stops at 5, and done flags are reset only while it is still below 5 after the
        // increment, so 4 becomes 5 and skips resetDoneFlags.
        if (config[48] < 5) {
            config[48]++;
            if (config[48] < 5) {
                resetDoneFlags();
            }
        }
    }

    private static void exitToMenu(boolean flag) {
        deactivateNode(2);
        restoreState(true);
        if (alarmOn) {
            applyEffect(8, 0);
        }
        if (config[34] == 14) {
            applyEffect(54, 3);
        }

        animateFlag = false;
        achievementCounts[0] = 0;
        switchState(0);
        // Leaving to the menu counts as completing step 2, which can finish the all-done sequence.
        markDone(2);
    }

}
