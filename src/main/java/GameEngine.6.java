/*
 * Runs a pinball-style table on a full-screen game canvas, keeping nearly all game state in static
 * fields that the helpers read and change. updateEvents runs once per frame: it polls numbered
 * timers, advances or resets animations by id, resolves a pending outcome, and steps the bonus and
 * finale sequences. It then refreshes lamps and checks for multiball and round completion. Timers
 * are one-shot: after a handler sees a timer finish, it either re-arms it with a count or passes
 * -1. Resources load one step per loadStep call into shared image and entity slots, and hideNotify
 * and showNotify pause and resume around loading.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;

public final class GameEngine extends GameCanvas implements Runnable {
    /**
     * Parallel to rowWidths: entry i of each array describes the same row, so both must keep seven
     * entries.
     */
    int[] rowOffsets = {3, 3, 41, 41, 68, 4, 40};
    int[] rowWidths = {23, 23, 23, 23, 124, 74, 32};
    static byte statusByte;
    static int statusValue;
    static boolean optionFlag;
    static int keyCode;
    static int keyStates;
    static long[] timerDeadlines;
    static byte soundIndex;
    static byte[] soundBuffer;
    int scrollY;
    int frameCounter2;
    static int tickCount;
    static int frameDelay;
    static int menuIndex;
    static boolean hasWon;
    static boolean boostActive;
    static int menuTop;
    static int menuSize;
    static int textScroll;
    static int textLines;
    static int ammoCount;
    static SpriteSheet[] entities;
    static AnimationPlayer painter;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int actionCode;
    static boolean tiltShown;
    static boolean multiplierShown;
    static int lives;
    static int level;
    static int menuChoice;
    static int levelBonus;
    static boolean blocked;
    static int mode;
    static int subMode;
    static int timerBase;
    static boolean tiltActive;
    static boolean[] lowerLamps;
    static int messageTimer;
    static int messageIndex;
    static int keyRepeat;
    static int lastKey;
    static int activeItem;
    static boolean restartRound;
    static boolean activeOption;
    static int countdownTicks;
    static int remainingMarkers;
    static boolean countdownActive;
    static int countdownValue;
    static boolean pendingOption;
    static int chainCount;
    static int bonusTier;
    static int flashTimer;
    static int flashColor;
    static int bonusCount;
    static long roundScore;
    static boolean roundComplete;
    static boolean roundShown;
    static boolean[] upperLamps;
    static boolean markerVisible;
    static int multiplierLevel;
    static boolean leftTargetLit;
    static boolean rightTargetLit;
    static int[] pendingLamps;
    static int stageIndex;
    static int pendingOutcome;
    static int[] bonusResult;
    static int bonusStep;
    static boolean exitRequested;
    static int bonusItems;
    static boolean finaleActive;
    static int finaleStep;
    static boolean sparkPending;
    static int hitsScored;
    static int finaleTicks;
    static int pendingBursts;
    static long displayedScore;
    static long targetScore;
    static boolean returning;
    static int resumeStage;
    static String leftLabel;
    static String playerTag;
    static long totalScore;
    static int[] ballX;
    static int[] ballY;
    static int[] laneState;
    /**
     * Frame list per animation id. updateEvents treats an animation as finished when animFrame[id]
     * reaches animSequences[id].length - 1.
     */
    static byte[][][] animSequences;
    static boolean[] animPlaying;
    static byte[] animFrame;
    /**
     * Grows by 2 per frame from frame 23 of animation 5 and is capped at 110.
     */
    static int fillLevel;
    static Image[] images;
    boolean ended;
    static boolean repaintPending;
    static byte lastKeyIndex;
    static byte state;
    static Graphics graphics;

    /** Per-frame handling of timers, running animations and pending table events. */
    private static void updateEvents() {
        // Bursts are paid only while no item is active. Each pass awards one bonus and consumes
        // one burst, then re-arms timer 12 with 2 while any remain or passes -1 after the last.
        // With pendingBursts at 3, three bonuses are paid and timer 12 ends at -1.
        if (pendingBursts > 0 && activeItem == -1 && (isTimerRunning(12) || isTimerDone(12))) {
            shakeScreen(3, 3, 350);
            vibrate(200);
            spawnEffect(5, 95, 2);
            awardBonus(pickBonus());
            pendingBursts--;
            setTimer(12, pendingBursts > 0 ? 2 : -1);
        }
        // Animation 5 drives its effects from the current frame: frame 1 shakes, vibrates and
        // plays sound 5, and six fixed frames flash. On the final frame the animation stops,
        // objects 65 to 68 and 53 go to state 1, and the scene changes.
        if (animPlaying[5]) {
            byte frame = animFrame[5];
            if (frame == 1) {
                shakeScreen(4, 4, 700);
                vibrate(200);
                playSound(5, 1, 100);
            }
            if (frame == 11 || frame == 19 || frame == 28 || frame == 37 || frame == 46 || frame == 55) {
                flashScreen(1, 80, 0);
                shakeScreen(3, 3, 500);
            }
            if (frame >= 23) {
                fillLevel += 2;
                if (fillLevel > 110) {
                    fillLevel = 110;
                }
            }
            if (animFrame[5] >= animSequences[5].length - 1) {
                stopAnimation(5);
                for (int n = 0; n < 4; n++) {
                    setObjectState(65 + n, 1);
                }
                setObjectState(53, 1);
                changeScene(1, 2, false);
            }
        }
        // These animations advance every frame, whatever the mode.
        updateAnimation(12);
        updateAnimation(13);
        updateAnimation(21);
        updateAnimation(32);
        updateAnimation(28);
        updateAnimation(33);
        if (mode != 4) {
            updateAnimation(26);
        }
        // Animation 4 advances only in modes 4 and 9. Mode 1 leaves it as it is, and every other
        // mode resets it.
        if (mode != 4 && mode != 9) {
            if (mode != 1) {
                resetAnimation(4, true);
            }
        } else {
            updateAnimation(4);
        }
        updateAnimation(10);
        // In mode 1, animations 22 to 31 are reconfigured every frame, with the third argument
        // true only for ids 23, 26 and 29.
        if (mode == 1) {
            for (int n = 0; n < 10; n++) {
                int anim = 22 + n;
                configureAnimation(anim, false, anim == 23 || anim == 26 || anim == 29);
            }
            configureAnimation(4, false, true);
        }
        // The end of animation 20 hands control to the bonus switch below. It sets bonusStep to 1
        // and arms timer 11 with a count of 0. The flash fires one frame before the end, and at
        // stage 4 a message appears 15 frames before the end.
        if (mode == 6 && animPlaying[20]) {
            if (animFrame[20] >= animSequences[20].length - 1) {
                stopAnimation(20);
                stopAnimation(29);
                bonusStep = 1;
                setTimer(11, 0);
            } else if (animFrame[20] == animSequences[20].length - 2) {
                flashScreen(1, 66, 16777215);
            } else if (animFrame[20] == animSequences[20].length - 15 && stageIndex == 4) {
                showMessage(loadString(228), true, false);
            }
        }
        // Each expiry of timer 13 takes one from countdownTicks. Once it drops below zero, one
        // marker is removed, or the countdown stops when none are left. Example: with
        // remainingMarkers 3, object 67 gets state 1 then 6, objects 65 and 66 get state 0, and
        // the timer is re-armed with 2.
        if (isTimerDone(13) && countdownActive) {
            countdownTicks--;
            if (countdownTicks < 0) {
                if (remainingMarkers <= 0) {
                    setTimer(13, -1);
                    countdownTicks = 0;
                    countdownValue = 0;
                    setObjectState(65, 1);
                } else {
                    remainingMarkers--;
                    setObjectState(65 + remainingMarkers, 1);
                    setObjectState(65 + remainingMarkers, 6);
                    countdownTicks = 0;
                    for (int n = 0; n < remainingMarkers; n++) {
                        setObjectState(65 + n, 0);
                    }
                    setTimer(13, 2);
                    countdownActive = true;
                }
            } else {
                setTimer(13, 2);
                countdownActive = true;
            }
        }
        // A nonzero pendingOutcome is held until checkEvent(1, 0, 0) reports true. Until then,
        // animation 26 is finished and the shown score is advanced. When the check passes, the
        // outcome is resolved once, and zeroing it at the end stops it from running again.
        if (pendingOutcome != 0) {
            if (animPlaying[26] && animFrame[26] >= animSequences[26].length - 1) {
                stopAnimation(26);
                restoreTable();
            }
            if (displayedScore < targetScore) {
                advanceScore();
            }
            if (checkEvent(1, 0, 0)) {
                checkEvent(-32768, 0, 0);
                clearEffects();
                mode = 0;
                applyMode(0);
                switch (pendingOutcome) {
                    case 4:
                        showBanner(loadString(194), true, 1, true);
                        if (bonusCount != 0) {
                            showMessage(loadString(191) + "\n" + "#C" + bonusCount, false, true);
                        }
                        restoreTable();
                        break;
                    case 5:
                        stopAnimation(6);
                        stopAnimation(8);
                        stopAnimation(9);
                        stopAnimation(27);
                        setFlippersLocked(true);
                        flashScreen(1, 66, 16777215);
                        queueIndexed(loadString(189), true, 1);
                        showAmount("5000000", false, true);
                        addScore(5000000L, false);
                        chainCount = 0;
                        break;
                    case 7: {
                        setTimer(17, -1);
                        setTimer(18, -1);
                        finaleActive = false;
                        setFlippersLocked(true);
                        long reward;
                        if (hitsScored < 15) {
                            // Integer division rounds down: 9 hits give 900 / 15 = 60 percent and
                            // a reward of 60 * 20000 = 1200000. At most 14 hits reach this branch,
                            // so 93 * 20000 stays well inside int range.
                            int percent = hitsScored * 100 / 15;
                            showMessage("#C<1" + loadString(227) + ">\n#C" + percent + "%", true, true);
                            showProduct("" + percent, "20000", "x", false, true);
                            reward = percent * 20000;
                        } else {
                            showBanner("#C" + loadString(226), true, 1, true);
                            showAmount("5000000", false, true);
                            reward = 5000000L;
                        }
                        addScore(reward, false);
                        // An extra ball is granted only when chainCount is nonzero.
                        if (chainCount != 0) {
                            grantExtraBall();
                        }
                        break;
                    }
                    // This case leaves mode at 10 even though applyMode(0) was called above, then
                    // switches multiball on.
                    case 10:
                        flashScreen(1, 66, 16777215);
                        queueIndexed(loadString(219), true, 1);
                        mode = 10;
                        setMultiball(true);
                        break;
                    default:
                        break;
                }
                // Case 5 zeroes chainCount, so that outcome always ends with the ball deactivated.
                if (chainCount == 0) {
                    setBallActive(false);
                }
                pendingOutcome = 0;
            }
        }
        if (isTimerDone(2)) {
            resetCombo(-1);
        }
        // Timer 5 is disabled before it is handled so it fires once. Mode 11 returns to mode 0 and
        // picks state 120 or 114. Mode 9 acts only when exitRequested is set, and any other mode
        // relaunches the ball.
        if (isTimerDone(5)) {
            setTimer(5, -1);
            if (mode == 11) {
                mode = 0;
                applyMode(0);
                if (subMode != 0 && menuChoice == 1) {
                    state = 120;
                } else {
                    state = 114;
                }
            } else if (mode == 9) {
                if (exitRequested) {
                    stopAnimation(33);
                    startAnimation(4);
                    selectScreen(0);
                    returning = true;
                    launchBall(false);
                    if (markerVisible) {
                        setObjectState(9, 0);
                    }
                }
            } else {
                launchBall(true);
            }
        }
        // Bonus sequence driven by bonusStep and timer 11. Step 0 stops the timer and waits for
        // the end of animation 20 to set step 1. Steps 1 and 2 each arm the timer for the next
        // step. Step 1 does anything only when bonusResult[0] is 1.
        if (isTimerDone(11)) {
            switch (bonusStep) {
                case 0:
                    setAnimationEnabled(20, false);
                    setAnimationEnabled(29, false);
                    playSound(12, 1, 80);
                    setTimer(11, -1);
                    break;
                case 1:
                    switch (bonusResult[0]) {
                        case 1:
                            showScene(stageIndex < 4 ? 0 : 12);
                            if (stageIndex < 4) {
                                queueText("#C" + loadString(58) + "\n" + "#C" + loadString(56), true);
                            } else {
                                showPopup(loadString(229), true, false, false, false, true);
                            }
                            multiplierLevel++;
                            // The first multiplier level is shown as 1.5, and later levels show
                            // their own number, so level 2 reads "2".
                            showBanner(multiplierLevel == 1
                                    ? "#C<1" + loadString(59) + "> " + "1.5"
                                    : "#C<1" + loadString(59) + "> " + multiplierLevel, false, 1, true);
                            setTimer(11, 1);
                            bonusStep = 2;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2: {
                    int anim;
                    if (stageIndex < 4) {
                        multiplierShown = true;
                        queueIndexed(loadString(179), false, 1);
                        shakeScreen(2, 1, 350);
                        // The animation id depends on bonusResult[1]; a value of 2 starts
                        // animation 16.
                        anim = 14 + bonusResult[1];
                    } else {
                        queueIndexed(loadString(230), false, 1);
                        anim = 0;
                    }
                    startAnimation(anim);
                    setTimer(11, stageIndex < 4 ? 4 : 6);
                    bonusStep = 3;
                    break;
                }
                case 3:
                    setTimer(11, -1);
                    // Recomputes the id chosen in step 2, so stageIndex and bonusResult[1] must
                    // not change between the two steps or the wrong animation is stopped.
                    stopAnimation(stageIndex < 4 ? 14 + bonusResult[1] : 0);
                    finishBonus();
                    break;
                default:
                    break;
            }
        }
        // The jackpot timer sets object 45 to state 4 only at bonus tier 0.
        if (isTimerDone(15)) {
            if (bonusTier == 0) {
                setObjectState(45, 4);
            }
            shakeScreen(3, 3, 350);
            vibrate(200);
            setTimer(15, -1);
            awardJackpot();
        }
        if (isTimerDone(20)) {
            setTimer(20, -1);
            showBanner("#C" + loadString(141) + "\n" + "#C" + bonusItems + "x" + 75000, true, 1, true);
            // The product is computed in int before the cast, so 4 items give 300000.
            addScore((long) (bonusItems * 75000), false);
            bonusItems = 0;
        }
        // The tilt timer ends the ball's control and disables animation 26. Adding 32 before
        // shifting by 6 rounds ballX to the nearest unit of 64, and that value is compared with
        // 120.
        if (isTimerDone(16)) {
            showMessage(loadString(185), true, true);
            setTimer(16, -1);
            setFlippersLocked(false);
            setTilt(true);
            stopFlippers();
            resetFlippers();
            tiltActive = true;
            setAnimationEnabled(26, false);
            tiltShown = true;
            // If the lane on the ball's side is in state 2, the ball is moved 192 down and 192
            // outward. 7680 is 120 * 64, the same midline. Example: ballX 7000 rounds to 109, so
            // the left lane is checked and ballX becomes 6808.
            if (ballX[0] + 32 >> 6 <= 120 && laneState[0] == 2 || ballX[0] + 32 >> 6 > 120 && laneState[1] == 2) {
                ballY[0] += 192;
                if (ballX[0] <= 7680) {
                    ballX[0] -= 192;
                } else {
                    ballX[0] += 192;
                }
            }
        }
        // finaleStep grows by one on every expiry of timer 17. Steps 0 to 2 re-arm it with 1 and
        // burst particles at three positions. Step 3 stops it and starts the timed finale, whose
        // result pendingOutcome 7 resolves above.
        if (isTimerDone(17)) {
            switch (finaleStep) {
                case 0:
                case 1:
                case 2:
                    flashScreen(1, 50, 16777215);
                    setTimer(17, 1);
                    shakeScreen(3, 3, 350);
                    vibrate(200);
                    if (finaleStep == 0) {
                        configureParticles(120, 28, 50, 50, 16776960, 16777215, true, 1000, 0, 360, 2000, 0);
                    } else if (finaleStep == 1) {
                        configureParticles(50, 60, 50, 50, 16776960, 16777215, true, 1000, 0, 360, 2000, 0);
                    } else if (finaleStep == 2) {
                        configureParticles(120, 40, 50, 50, 16776960, 16777215, true, 1000, 0, 360, 2000, 0);
                    }
                    break;
                case 3:
                    configureParticles(120, 30, 240, 1, 16777011, 16777215, true, 3000, 0, 360, 2000, 0);
                    shakeScreen(3, 3, 350);
                    playSound(7, 1, 100);
                    queueText("#C" + loadString(203), true);
                    setTimer(17, -1);
                    checkEvent(0, 30000, 0);
                    pendingOutcome = 7;
                    resetCombo(-1);
                    resetFlippers();
                    clearMessages();
                    setBallActive(false);
                    setObjectState(19, 0);
                    setObjectState(18, 0);
                    setObjectState(36, 0);
                    setObjectState(71, 0);
                    for (int n = 0; n < 4; n++) {
                        setObjectState(65 + n, 3);
                    }
                    setObjectState(33, 0);
                    setObjectState(34, 0);
                    if (markerVisible) {
                        setObjectState(9, 0);
                    }
                    finaleActive = true;
                    finaleTicks = 0;
                    hitsScored = 0;
                    // Timer 18 starts with a random count from randomRange(3, 6) and drives sparks
                    // while the finale runs.
                    setTimer(18, randomRange(3, 6));
                    applyMode(15);
                    break;
                case 4:
                    setTimer(17, -1);
                    setTimer(18, -1);
                    finaleActive = false;
                    setFlippersLocked(true);
                    mode = 0;
                    applyMode(0);
                    showMessage(loadString(204), false, true);
                    // This text is not added to the score: 3 hits show 3 * 25220 * 10 = 756600.
                    showMessage("#C" + hitsScored * 25220 * 10, false, false);
                    break;
                default:
                    break;
            }
            finaleStep++;
        }
        // Each finale spark re-arms timer 18 with a random count from randomRange(2, 4) and bursts
        // particles at the ball's position, rounded to units of 64.
        if (isTimerDone(18)) {
            setTimer(18, randomRange(2, 4));
            sparkPending = true;
            configureParticles(ballX[0] + 32 >> 6, ballY[0] + 32 >> 6, 240, 1, 16777011, 16777215, true, 1000, 0, 360,
                    2000, 0);
        }
        if (isTimerDone(19)) {
            setTimer(19, -1);
            configureParticles(25, 136, 1, 1, 16776960, 0, true, 1000, 0, 20, 1000, 0);
        }
        // In these modes, a lamp or target that is flagged lit but whose object is not active gets
        // state 0 again every frame.
        switch (mode) {
            case 0:
            case 1:
            case 4:
            case 8:
            case 9:
            case 10:
                for (int n = 0; n < 3; n++) {
                    if (!isActive(29 + n) && upperLamps[n]) {
                        setObjectState(29 + n, 0);
                    }
                    if (!isActive(54 + n) && lowerLamps[n]) {
                        setObjectState(54 + n, 0);
                    }
                }
                if (!isActive(33) && leftTargetLit) {
                    setObjectState(33, 0);
                }
                if (!isActive(34) && rightTargetLit) {
                    setObjectState(34, 0);
                }
                break;
            // pendingLamps holds one entry per group, with -1 meaning none. Group 1 maps the value
            // 61 to object 33 and anything else to object 34. A group whose object is still active
            // is skipped and checked again next frame. Once the object is inactive, that group's
            // animation (6, 8 or 9) is disabled and the entry cleared.
            case 5:
                for (int n = 0; n < 3; n++) {
                    if (pendingLamps[n] != -1) {
                        int anim;
                        switch (n) {
                            case 0:
                                if (!isActive(29 + pendingLamps[n])) {
                                    anim = 6;
                                    break;
                                }
                                continue;
                            case 1:
                                if (!isActive(pendingLamps[n] == 61 ? 33 : 34)) {
                                    anim = 8;
                                    break;
                                }
                                continue;
                            case 2:
                                if (!isActive(54 + pendingLamps[n])) {
                                    anim = 9;
                                    break;
                                }
                                continue;
                            default:
                                continue;
                        }
                        setAnimationEnabled(anim, false);
                        pendingLamps[n] = -1;
                    }
                }
                break;
            default:
                break;
        }
        // With more than one ball in play, mode is forced to 1 and the round-complete check below
        // is skipped until one ball remains.
        if (activeBallCount() > 1) {
            mode = 1;
            return;
        }
        // The text shows totalScore from before roundScore is added. With totalScore 1000 and
        // roundScore 500, it shows 1000 and totalScore becomes 1500.
        if (mode == 1 && roundComplete) {
            long roundTotal = totalScore;
            totalScore = roundScore + roundTotal;
            queueText("#C<1" + loadString(96) + ">" + "\n" + "#C" + roundTotal, true);
            clearMessages();
            roundShown = true;
            tiltActive = false;
            setAnimationEnabled(26, false);
            activeOption = pendingOption;
            restartRound = true;
            mode = 0;
            roundComplete = false;
            applyMode(0);
        }
    }

    /** Inserts the separator between groups of three digits. */
    private static String formatGrouped(String digits, String separator) {
        // A separator goes before position i when remaining % 3 == 2, which is when the current
        // digit starts a group of three counted from the right. "1234567" gives "1,234,567" with
        // ",", "1234" gives "1,234", and an empty string returns "". Each character passes through
        // Character.digit, so a non-digit turns into "-1".
        String result = new String("");
        for (int i = 0; i != digits.length(); i++) {
            int remaining = digits.length() - 1 - i;
            if (remaining % 3 == 2 && i != 0)
                result += separator;
            result += Integer.toString(Character.digit(digits.charAt(i), 10));
        }
        return result;
    }

    /**
     * All five players are created inside one try, so an exception on any resource silently skips
     * the ones after it.
     */
    private void loadSounds() {
        try {
            Manager.createPlayer
              (((Object) this).getClass()
                 .getResourceAsStream("s_franky.wav"), "audio/x-wav");
            Manager.createPlayer
              (((Object) this).getClass()
                 .getResourceAsStream("s_laughlow.wav"), "audio/x-wav");
            Manager.createPlayer
              (((Object) this).getClass()
                 .getResourceAsStream("s_laughtreble.wav"), "audio/x-wav");
            Manager.createPlayer
              (((Object) this).getClass()
                 .getResourceAsStream("s_scream.wav"), "audio/x-wav");
            Manager.createPlayer
              (((Object) this).getClass()
                 .getResourceAsStream("s_flipper.wav"), "audio/x-wav");
        } catch (Exception exception) {
        }
    }

    /**
     * Sounds load before fonts. The 25 image slots allocated here match the 25 slots that
     * unloadImages clears.
     */
    private void loadFonts() {
        loadSounds();
        try {
            Font.getFont(0, 1, 8);
            Font.getFont(0, 0, 8);
            images = new Image[25];
            System.gc();
        } catch (Exception exception) {
        }
    }

    private static void unloadImages() {
        // The static lastKeyIndex serves as the loop counter and is left at 25 afterwards.
        for (lastKeyIndex = (byte) 0; lastKeyIndex < 25;
             lastKeyIndex++)
            clearImage(lastKeyIndex);
        images = null;
        System.gc();
    }

    /**
     * When the canvas is hidden in state 15, the current load step (ammoCount) is kept in
     * resumeStage; any other state stores -1. It also marks the engine blocked, requests a repaint
     * and suspends audio.
     */
    public final void hideNotify() {
        repaint();
        scrollY++;
        boostActive = true;
        hasWon = true;
        if (state == 47 || state == 43 || state == 44
              || state >= 70 && state <= 72 || state >= 54 && state <= 65
              || state >= 1 && state <= 36 || state == 25)
            hasWon = true;
        resumeStage = state == 15 ? ammoCount : -1;
        blocked = true;
        repaintPending = true;
        suspendAudio();
    }

    /**
     * The screen is filled only once a Graphics exists. Clearing blocked lets play resume, and
     * both labels are reset to empty strings.
     */
    public final void showNotify() {
        repaint();
        frameCounter2++;
        repaintPending = true;
        suspendAudio();
        if (graphics != null)
            fillScreen(0);
        blocked = false;
        leftLabel = "";
        playerTag = "";
    }

    private static void loadEntity(int slot, int animId) {
        // A slot is loaded only when empty, so a second call for the same slot keeps the existing
        // sheet even with a different animId.
        if (entities[slot] == null) {
            if (entities[slot] != null)
                entities[slot] = null;
            entities[slot] = new SpriteSheet();
            if (!entities[slot].load("/ANIM.pak", animId))
                return;
        }
    }

    /**
     * Does nothing for an empty slot. Otherwise the sheet is cleared before its reference is
     * dropped and a collection is requested.
     */
    private static void unloadEntity(int slot) {
        if (entities[slot] != null) {
            entities[slot].clear();
            entities[slot] = null;
            System.gc();
        }
    }

    /**
     * Loads and releases entity slot 0 and image slot 4 together. 3 << 1 is 6.
     */
    private static void loadSpriteSet(boolean load) {
        if (load) {
            loadEntity(0, 4);
            loadPak("/SPRITE.pak", 4, 3 << 1, 0);
        } else {
            unloadEntity(0);
            clearImage(4);
            System.gc();
        }
    }

    /**
     * Loads one resource per call, chosen by ammoCount from 0 to 10, and returns 1. Past 10 it
     * returns -1 and touches nothing. Step 2 points painter at sheet slot 6, the slot it just
     * loaded, and step 10 sets ended and loads the menu video.
     */
    private int loadStep() {
        switch (ammoCount) {
            case 0 :
                ensureBuffer();
                break;
            case 1 :
                loadFont();
                break;
            case 2 :
                loadEntity(6, 5);
                painter.sheetIndex = 6;
                break;
            case 3 :
                loadPak("/SPRITE.pak", 5, 5, 0);
                break;
            case 4 :
                loadPak("/SPRITE.pak", 6, 5, 1);
                break;
            case 5 :
                loadPak("/SPRITE.pak", 7, 5, 2);
                break;
            case 6 :
                loadPak("/SPRITE.pak", 4, 6, 0);
                break;
            case 7 :
                loadPak("/SPRITE.pak", 12, 7, 0);
                loadEntity(11, 6);
                break;
            case 8 :
                loadEntity(2, 3);
                break;
            case 9 :
                loadEntity(0, 4);
                break;
            case 10 :
                ended = true;
                loadVideoPak("/VIDEO_MENU.pak", 0);
                break;
            default :
                return -1;
        }
        restartScript();
        graphics.setColor(16578560);
        // Multiplying before dividing keeps precision in integer arithmetic, and both values use
        // ammoCount before it is incremented. For ammoCount 5, actionCode is 5000 / 13 = 384, then
        // 384 * 189 / 1000 = 72. The bar is 5000 / 10 * 189 / 1000 = 94 pixels wide, and it
        // reaches 189 at step 10.
        actionCode = 1000 * ammoCount / 13 * 189 / 1000;
        graphics.fillRect(12, 175, 1000 * ammoCount / 10 * 189 / 1000, 1);
        ammoCount++;
        return 1;
    }
}
