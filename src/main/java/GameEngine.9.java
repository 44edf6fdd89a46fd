/*
 * Advances one frame of a state machine kept in static fields. Each case of state draws into the
 * shared graphics and usually returns; only the script states 67 and 68 fall through to
 * updateParticles. Three timed play sections share one chain. A loader state (54, 60 or 63) does
 * one step per call, counted by ammoCount. The intro states 49 and 50 then play a script and show
 * text before moving to nextState2. The play state (55, 61 or 64) runs until it sets an outcome in
 * lineCount. An end state (56, 62 or 65) then plays a closing script, adds score2 and hands over
 * to result state 106. State 107 shows scrolling text chosen by nextState2 before caption state
 * 53, and states 66 to 69 run a script chosen by exitCode and return to state 47. When
 * gameOverFlag is set, the loaders keep the section's variables and go straight into play.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameEngine extends GameCanvas implements Runnable {
    int[] iconOffsetX = {3, 26, 3, 26, 51, 81, 153};
    int[] iconOffsetY = {3, 3, 41, 41, 68, 4, 40};
    int[] iconWidth = {23, 23, 23, 23, 124, 74, 32};
    static byte modeByte;
    static short[] cellValues;
    /**
     * Slots 0 to 3 hold the x positions of the four moving sprites in the swap phase of state 64.
     * They are stored as bytes, so readers add 32 and mask with 255 to get the screen x back.
     */
    static byte[] byteBuffer;
    int canvasMode;
    static int tickCount;
    static int holdTime;
    static int rowCount;
    static int columnCount;
    static boolean boostActive;
    static int comboCount2;
    static int hitCount;
    static int deltaTime;
    /**
     * Step counter for the multi-frame loaders and the result screen. Each of those states does
     * the work for the current value and then increments it, so a loader needs five calls to
     * finish.
     */
    static int ammoCount;
    static boolean pendingLevelEnd;
    static boolean pendingWin;
    static AnimationPlayer arrowSprite;
    static AnimationPlayer cursor;
    static AnimationPlayer lightMeter;
    static AnimationPlayer leftBlock;
    static AnimationPlayer centreBlock;
    static AnimationPlayer idleSlot;
    static AnimationPlayer selector;
    static AnimationPlayer rightSlot;
    static AnimationPlayer pointer;
    static AnimationPlayer leftLamp;
    static AnimationPlayer rightLamp;
    /**
     * Outcome or phase code. In 55 and 61 it becomes 0 for a win and 1 for a loss. The end states
     * treat a value of 0 or more as "not yet started" and set it to -1 once the closing script is
     * running. State 64 uses it as its sub-phase.
     */
    static int lineCount;
    /**
     * Reused per state: the hit streak (0 to 6) in 55, the script number passed to startScript in
     * the end states, and the index of the slot hiding the prize in 64.
     */
    static int ammo;
    static int baseY;
    static int charCount2;
    /**
     * Set in the choose phase of 64: 0 when the chosen slot baseY equals ammo, otherwise 1. State
     * 65 copies it into lineCount as the outcome.
     */
    static int cursorX;
    static int actionCode;
    static long endTime;
    String resourcePath;
    static boolean needsRedraw;
    static boolean flashActive;
    static boolean resultReady;
    static int lineIndex;
    static int comboCount;
    static boolean flashPending;
    static int panelTimer;
    static byte selectedKind;
    static boolean bonusAwarded2;
    static int score2;
    static boolean gameOverFlag;
    static byte difficultyOffset;
    static byte sequenceCount;
    static byte stepCount;
    static boolean leftPending;
    static boolean rightPending;
    static boolean upPending;
    static boolean downPending;
    static int gameMode;
    static int imageCount;
    static int pointsToAdd;
    static int exitCode;
    static int keyFlag;
    static boolean actionQueued;
    static int actionIndex;
    static int menuIndex;
    static int menuOffset;
    static int menuCount;
    static int levelIndex;
    static int animStep;
    static int counterU;
    static boolean audioMuted;
    static int[] saveSlots;
    static String leftLabel;
    static String playerTag;
    /**
     * Note positions for the two lanes of state 55, in 16.16 fixed point from 0 to the far end of
     * the lane. A value of -1 marks a free entry.
     */
    int[] leftColumnPos = new int[5];
    int[] rightColumnPos = new int[5];
    /**
     * Meter value of state 55, drawn as stacked bars. A value of 7 or more at the end of the round
     * counts as a win.
     */
    int combo2 = 0;
    static long stageStartMs;
    static long roundStartMs;
    /**
     * Amount in 16.16 fixed point added to every live note position on each call of state 55.
     */
    int dropRate = 0;
    int scrollSpeed = 0;
    int noteCursor;
    static boolean rerollPending;
    static byte livesLeft;
    static byte choiceState;
    static int frameTicks;
    static int rollResult;
    static boolean hasLeftReel;
    static boolean hasCentreReel;
    static boolean hasRightReel;
    static byte lastDirection;
    static byte wrongCount;
    /**
     * Timestamp that state 49, state 50 and the result screen measure elapsed time against. It is
     * set to -1 when state 50 finishes.
     */
    static long panUntil;
    static byte[][] stringTable;
    boolean finished2 = false;
    boolean scriptEnded;
    static boolean abortRequested;
    /**
     * Current case of updateState2; nextState2 is where the intro, caption and dialog states go
     * next.
     */
    static byte state;
    static byte nextState2;
    static long nowTime;
    static Graphics graphics;
    /**
     * Key readings indexed by key number. The code tests sign and value differently per place:
     * negative to confirm, exactly 1 for lane hits, positive for lane choice.
     */
    static byte[] keyStates;

    /**
     * The caller is expected to set nowTime, deltaTime and keyStates before each call, since every
     * case reads them as the current frame's values.
     */
    private void updateState2() {
        int frameDelta;
        switch(state) {
        case 49:
            // When trySaveState returns true the frame ends here. Several states pass a different
            // state number than their own (49 passes 53, 55 passes 54).
            if(trySaveState(53)) {
                return;
            }
            // Waits up to 5 seconds from panUntil. A negative keyStates[5] ends the wait early.
            if(nowTime - panUntil <= 5000L && keyStates[5] >= 0) {
                return;
            }
            drawTopPanel();
            // Starts the script numbered by actionCode, which the loader set (20 or 12), then
            // times the text display from this frame.
            startScript(actionCode, 14, 4, 2, 1, 2, 2);
            state = 50;
            panUntil = nowTime;
            return;

        case 50:
            if(trySaveState(50)) {
                return;
            }
            // Timeline from panUntil: text for the first 10000 ms, panel only for the next 100 ms,
            // then the script is restarted every call until finished2. Pressing key 5 moves
            // panUntil back 10 s, which jumps straight to the panel-only window.
            if(nowTime - panUntil < 10000L) {
                drawTopPanel();
                drawBorder(true);
                drawText(resourcePath, 0, 6, 120, 14, 17);
                if(keyStates[5] < 0) {
                    panUntil = nowTime - 10000L;
                }
            } else if(nowTime - panUntil < 10100L) {
                drawTopPanel();
            } else {
                if(gameOverFlag) {
                    drawTopPanel();
                }
                restartScript();
                // Until finished2 is set, state stays 50 and panUntil stays -1. The elapsed time
                // then stays huge, so later calls keep taking the restart branch.
                if(finished2) {
                    state = nextState2;
                }
                panUntil = -1L;
            }
            // Cleared on every path through state 50, so a resume flag set during the intro never
            // carries into the next state.
            gameOverFlag = false;
            return;

        case 53:
            ammoCount = 0;
            panUntil = nowTime;
            if(actionIndex != -1) {
                // An actionIndex of -1 keeps the previous selectedKind. The caption comes from
                // stringTable[21 + selectedKind].
                selectedKind = (byte)actionIndex;
            }
            drawTopPanel();
            drawBorder(true);
            drawBytes(stringTable[21 + selectedKind], 0, 6, 120, 14, 17);
            // Resuming reruns the intro from state 49; otherwise control goes to the section's
            // play state through nextState2.
            if(gameOverFlag) {
                gameOverFlag = false;
                state = 49;
                return;
            }
            state = nextState2;
            return;

        case 54:
            // Loader for the note-timing section, one step per call: 0 collects garbage, 1
            // prepares stage 3, 2 loads sprites into image slot 11, 3 binds the sprites, 4 queues
            // the intro.
            if(ammoCount == 0) {
                System.gc();
            } else if(ammoCount == 1) {
                prepareStage(3, 8);
            } else if(ammoCount == 2) {
                if(loadImage("/SPRITE.pak", 11, 9, 0) < 0) {}
            } else if(ammoCount == 3) {
                leftLamp.stage = 3;
                leftLamp.imageSlot = 11;
                rightSlot.stage = 3;
                rightSlot.imageSlot = 11;
                centreBlock.stage = 3;
                centreBlock.imageSlot = 11;
                pointer.stage = 3;
                pointer.imageSlot = 11;
                lightMeter.stage = 3;
                lightMeter.imageSlot = 11;
                rightLamp.stage = 3;
                rightLamp.imageSlot = 11;
                // A resume keeps notes, meter and score as they were; only a fresh start resets
                // them.
                if(!gameOverFlag) {
                    leftLamp.setAnimation(10);
                    leftLamp.ended = true;
                    rightSlot.setAnimation(11);
                    rightSlot.ended = true;
                    centreBlock.ended = true;
                    pointer.ended = true;
                    lightMeter.setAnimation(0);
                    lightMeter.ended = true;
                    stageStartMs = -1L;
                    roundStartMs = -1L;
                    combo2 = 0;
                    for(int i = 0; i < leftColumnPos.length; i++) {
                        leftColumnPos[i] = -1;
                        rightColumnPos[i] = -1;
                    }
                    // 2621/65536 is about 0.04 of the lane per call, so a new note crosses the 77
                    // pixel lane in roughly 25 calls at the start of the round.
                    dropRate = 2621;
                    noteCursor = -1;
                    ammo = 0;
                    charCount2 = 0;
                    // Zone 0 is passed to readNextFlag here, matching the first spawn zone used in
                    // state 55.
                    readNextFlag(0);
                    score2 = 0;
                }
            } else if(ammoCount == 4) {
                // A resume skips the video and intro and enters play state 55 directly.
                if(gameOverFlag) {
                    state = 55;
                    gameOverFlag = false;
                } else {
                    loadPak("/VIDEO_FRANKY.pak", 0);
                    actionCode = 20;
                    resourcePath = null;
                    System.gc();
                    try {
                        resourcePath = new String(stringTable[25], "ISO8859_1");
                    } catch(UnsupportedEncodingException uee) {}
                    state = 49;
                    // After the intro states, nextState2 brings control to play state 55.
                    nextState2 = 55;
                    try {
                        showHeader(new String(stringTable[124], "ISO8859_1"));
                        drawLabel(" ", false);
                    } catch(UnsupportedEncodingException uee) {}
                    baseY = 0;
                }
            }
            ammoCount++;
            return;

        case 55: {
            if(trySaveState(54)) {
                return;
            }
            // roundStartMs is -1 after a fresh load, so the round clock starts on the first play
            // frame.
            if(roundStartMs < 0L) {
                roundStartMs = nowTime;
            }
            comboCount2 = (int)(nowTime - roundStartMs);
            // At 30 s the outcome is fixed from the meter and the state changes, but the rest of
            // this frame still draws and moves the notes.
            if(comboCount2 >= 30000) {
                lineCount = combo2 >= 7 ? 0 : 1;
                state = 56;
            }
            int zoneIndex;
            // Spawn interval by elapsed time: every 600 ms before 7 s, 500 ms before 16 s, then
            // 350 ms.
            if(comboCount2 < 7000) {
                scrollSpeed = 600;
                zoneIndex = 0;
            } else if(comboCount2 < 16000) {
                scrollSpeed = 500;
                zoneIndex = 1;
            } else {
                scrollSpeed = 350;
                zoneIndex = 2;
            }
            drawTopPanel();
            lightMeter.drawAt(32, 2);
            graphics.setClip(36, 5, 65, 40);
            int[] arr = leftColumnPos;
            // Two passes share the drawing code. Pass 0 walks the left lane and pass 1 the right
            // lane, and frame 1 + side picks the note sprite for each.
            for(int side = 0; side < 2; side++) {
                if(side == 1) {
                    arr = rightColumnPos;
                }
                lightMeter.setAnimation(0);
                for(int note = 0; note < arr.length; note++) {
                    if(arr[note] < 0) {
                        continue;
                    }
                    // note positions are 16.16 fixed point across a 77 pixel lane
                    int position = 36 + ((77 * arr[note]) >> 16);
                    centreBlock.drawFrame(position, 26, 3, 11, 1 + side, 0);
                    arr[note] += dropRate;
                    // A note past x 102 is a miss. It resets the hit streak, raises the miss
                    // streak, lowers the meter and shows the miss animation for that lane.
                    if(position > 102) {
                        charCount2++;
                        if(charCount2 > 6) {
                            charCount2 = 6;
                        }
                        rightLamp.setAnimation(9);
                        if(side == 0) {
                            leftPending = true;
                            leftLamp.setAnimation(10);
                        } else {
                            rightPending = true;
                            rightSlot.setAnimation(11);
                        }
                        arr[note] = -1;
                        ammo = 0;
                        if(combo2 > 0) {
                            // charCount2 is capped at 6 just above, so the penalty is 2 for a miss
                            // streak of 1 or 2, 3 for 3 or 4, and 4 for 5 or 6. The meter never
                            // goes below 0.
                            combo2 -= ((charCount2 > 2) ? ((charCount2 > 4) ? ((charCount2 > 6) ? 5 : 4) : 3) : 2);
                        }
                        if(combo2 < 0) {
                            combo2 = 0;
                        }
                        pointer.ended = true;
                        upPending = false;
                        downPending = false;
                        continue;
                    }
                    // The hit window is x 86 to 102. The nested test reduces to the left lane with
                    // keyStates[3] equal to 1, or the right lane with keyStates[4] equal to 1.
                    // Only notes inside the window at this moment are taken.
                    if(position >= 86 && position <= 102 && (
                            arr == leftColumnPos && ((keyStates[3] == 1)
                                                     || (arr == leftColumnPos && ((keyStates[3] == 1)
                                                             || (arr == rightColumnPos && (keyStates[4] == 1)))))
                            || (arr == rightColumnPos && (keyStates[4] == 1)))) {
                        score2 += 25000;
                        charCount2 = 0;
                        ammo++;
                        if(ammo > 6) {
                            ammo = 6;
                        }
                        arr[note] = -1;
                        // Streak 0 to 6 maps to animations 5 to 8, two streak steps per animation.
                        rightLamp.setAnimation(5 + (ammo >> 1));
                        rightLamp.setFrameOffset(0);
                        leftPending = false;
                        rightPending = false;
                        if(arr == leftColumnPos) {
                            upPending = true;
                            downPending = false;
                            pointer.setAnimation(12);
                        } else {
                            upPending = false;
                            downPending = true;
                            pointer.setAnimation(13);
                        }
                        // Gain is 1 for a streak of 1 or 2, 2 for 3 or 4 and 3 for 5 or 6. It is
                        // applied only while the meter is under 11, so the meter tops out at 13
                        // (10 + 3).
                        if(combo2 < 11) {
                            combo2 += ((ammo > 2) ? ((ammo > 4) ? ((ammo > 6) ? 4 : 3) : 2) : 1);
                        }
                    }
                }
            }
            graphics.setClip(0, 0, 240, 51);
            if(!rightLamp.ended) {
                rightLamp.drawAt(32, 0);
            }
            if(!pointer.ended) {
                pointer.drawAt(32, 2);
                if(upPending) {
                    centreBlock.drawFrame(32, 1, 3, 11, 3, 0);
                }
                if(downPending) {
                    centreBlock.drawFrame(32, 1, 3, 11, 4, 0);
                }
            }
            if(leftPending && !leftLamp.ended) {
                leftLamp.drawAt(32, 2);
            }
            if(rightPending && !rightSlot.ended) {
                rightSlot.drawAt(32, 2);
            }
            clipFullScreen();
            graphics.setColor(16776960);
            // Bar i for i from 1 to combo2 sits 4 pixels above the previous one. A meter of 3
            // draws bars at y 46, 42 and 38.
            for(int i = 0; i <= combo2; i++) {
                if(i == 0) {
                    continue;
                }
                graphics.fillRect(128, 46 - ((i - 1) << 2), 8, 1);
            }
            // notes speed up linearly over the 30 second round
            dropRate = 2621 + ((2621 * (((int)(nowTime - roundStartMs) << 16) / 30000)) >> 16);
            if(stageStartMs < 0L) {
                stageStartMs = nowTime;
            }
            // Spawning stops after 28 s, so the last notes can drain before the 30 s cutoff.
            if(((nowTime - stageStartMs >= scrollSpeed) && comboCount2 < 28000)) {
                readNextFlag(zoneIndex);
                stageStartMs = nowTime;
            }
            return;
        }

        case 56:
            if(trySaveState(56)) {
                return;
            }
            gameOverFlag = false;
            // The first call after the round sets up the closing script and score. Later calls
            // only drive the script until scriptEnded.
            if(lineCount >= 0) {
                clearImage(11);
                setStageNumber(3);
                System.gc();
                drawTopPanel();
                ammo = 10;
                // A win plays script 0 and a loss script 10.
                if(lineCount == 0) {
                    ammo -= 10;
                }
                startScript(ammo, 14, 8, 2, 1, 2, 2);
                drawTopPanel();
                if(lineCount == 0) {
                    bonusAwarded2 = true;
                    score2 += 2000000;
                    showBonusFlash(7, 100, 27);
                } else {
                    bonusAwarded2 = false;
                    setSlot(17, 1, 100);
                    score2 += 50000;
                }
                // Here score2 is added when the closing script starts, whereas states 62 and 65
                // add it only after their script ends.
                addScoreWithBonus((long)score2, false);
                lineCount = -1;
                return;
            }
            restartScript();
            if(scriptEnded) {
                ammoCount = 0;
                state = 106;
                if(bonusAwarded2) {
                    setSlotDelayed(7, 1, 100);
                }
            }
            return;

        case 60:
            // Loader for the lane-dodge section, same five steps as state 54, using stage 4 and
            // image slot 15.
            if(ammoCount == 0) {
                System.gc();
                try {
                    Thread.sleep(300L);
                } catch(Exception e1) {}
                frameTicks = 0;
                if(!gameOverFlag) {
                    rerollPending = true;
                    wrongCount = 0;
                    // A fresh run starts with 3 lives, no dodges and the slowest timing.
                    livesLeft = 3;
                    flashActive = false;
                    difficultyOffset = 0;
                    sequenceCount = 0;
                }
            } else if(ammoCount == 1) {
                prepareStage(4, 7);
            } else if(ammoCount == 2) {
                loadImage("/SPRITE.pak", 15, 8, 0);
            } else if(ammoCount == 3) {
                centreBlock.stage = 4;
                centreBlock.imageSlot = 15;
                centreBlock.setAnimation(16);
                if(!gameOverFlag) {
                    selector.stage = 4;
                    selector.imageSlot = 15;
                    pointer.stage = 4;
                    pointer.imageSlot = 15;
                    leftBlock.stage = 4;
                    leftBlock.imageSlot = 15;
                    lightMeter.stage = 4;
                    lightMeter.imageSlot = 15;
                    rightSlot.stage = 4;
                    rightSlot.imageSlot = 15;
                    selector.setAnimation(1);
                    pointer.setAnimation(0);
                }
            } else if(ammoCount == 4) {
                if(gameOverFlag) {
                    state = 61;
                    gameOverFlag = false;
                } else {
                    loadPak("/VIDEO_CAVE.pak", 0);
                    actionCode = 12;
                    try {
                        resourcePath = null;
                        System.gc();
                        resourcePath = new String(stringTable[27], "ISO8859_1");
                        showHeader(new String(stringTable[124], "ISO8859_1"));
                        drawLabel(" ", false);
                    } catch(UnsupportedEncodingException uee) {}
                    state = 49;
                    nextState2 = 61;
                    flashPending = false;
                }
            }
            ammoCount++;
            return;

        case 61:
            if(trySaveState(60)) {
                return;
            }
            drawTopPanel();
            // flashActive is set by choiceState 2 and fills the top band for exactly one frame.
            if(flashActive) {
                graphics.setColor(16580100);
                graphics.setClip(0, 0, 240, 51);
                graphics.fillRect(0, 0, 240, 51);
                flashActive = false;
            }
            selector.drawAt(32, 2);
            if((choiceState != 2) || (choiceState == 2 && lastDirection == 0)) {
                pointer.drawAt(32, 2);
            }
            centreBlock.drawAt(32, 2);
            if(hasLeftReel && ((choiceState == 1)
                               || (choiceState == 2 && (lastDirection != 1 && lastDirection != -1)))) {
                leftBlock.drawAt(32, 2);
            }
            if(hasCentreReel && ((choiceState == 1)
                                 || (choiceState == 2 && (lastDirection != 0)))) {
                lightMeter.drawAt(32, 2);
            }
            if(hasRightReel && ((choiceState == 1)
                                || (choiceState == 2 && (lastDirection != 1 && lastDirection != -1)))) {
                rightSlot.drawAt(32, 2);
            }
            // Three life markers at x 3, 9 and 15: filled squares for lives left, outlines for
            // lives lost.
            for(int i = 0; i < 3; i++) {
                graphics.setColor(16736269);
                if(i < livesLeft) {
                    graphics.fillRect(3 + (i * 6), 4, 5, 5);
                } else {
                    graphics.drawRect(3 + (i * 6), 4, 4, 4);
                }
            }
            // rollResult bit 4 is the left reel, bit 2 the centre and bit 1 the right. A roll of 5
            // (binary 101) sets the left and right reels.
            if(rerollPending) {
                // one bit per reel, at least one of them set
                rollResult = randomRange(0, 6) + 1;
                hasLeftReel = ((rollResult >> 2) & 1) == 1;
                hasCentreReel = ((rollResult >> 1) & 1) == 1;
                hasRightReel = (rollResult & 1) == 1;
                rerollPending = false;
                choiceState = 0;
                lastDirection = 0;
            }
            switch(choiceState) {
            case 0:
                if(centreBlock.ended) {
                    centreBlock.setAnimation(16);
                }
                // The test is for exact equality, so the warning starts on that one frame.
                // difficultyOffset grows by 3 per dodge up to 42, shrinking the wait from 45
                // frames to 3.
                if(frameTicks == 45 - difficultyOffset) {
                    flashPending = true;
                    choiceState = 1;
                    if(hasLeftReel) {
                        leftBlock.setAnimation(10);
                        leftBlock.setFrameOffset(3);
                    }
                    if(hasCentreReel) {
                        lightMeter.setAnimation(6);
                        lightMeter.setFrameOffset(3);
                    }
                    if(hasRightReel) {
                        rightSlot.setAnimation(13);
                        rightSlot.setFrameOffset(3);
                    }
                    selector.setAnimation(2);
                    selector.setFrameOffset(3);
                    centreBlock.setAnimation(16);
                }
                break;

            case 1:
                // Input is read for 13 frames after the warning. Key 3 picks left (-1) and key 4
                // right (1), with key 3 winning when both are positive. Without input,
                // lastDirection stays 0, the centre lane.
                if(frameTicks < 58 - difficultyOffset) {
                    // Only the first lane without a reel gets animation 20.
                    if(!hasLeftReel) {
                        leftBlock.setAnimation(20);
                        leftBlock.drawAt(32, 2);
                    } else if(!hasCentreReel) {
                        lightMeter.setAnimation(20);
                        lightMeter.drawAt(32, 2);
                    } else if(!hasRightReel) {
                        rightSlot.setAnimation(20);
                        rightSlot.drawAt(32, 2);
                    }
                    if(keyStates[3] > 0) {
                        lastDirection = -1;
                    } else if(keyStates[4] > 0) {
                        lastDirection = 1;
                    }
                }
                // The first active reel animation to end closes the choice and starts the outcome
                // animations for the chosen direction.
                if((hasLeftReel && leftBlock.ended) || (hasCentreReel && lightMeter.ended)
                        || (hasRightReel && rightSlot.ended)) {
                    choiceState = 2;
                }
                if(choiceState == 2) {
                    if(lastDirection == 0) {
                        selector.setAnimation(3);
                        centreBlock.setAnimation(16);
                        if(hasLeftReel) {
                            leftBlock.setAnimation(11);
                        }
                        if(hasCentreReel) {
                            lightMeter.setAnimation(7);
                        }
                        if(hasRightReel) {
                            rightSlot.setAnimation(14);
                        }
                    } else if(lastDirection == -1) {
                        centreBlock.setAnimation(17);
                        selector.setAnimation(4);
                        if(hasLeftReel) {
                            leftBlock.setAnimation(12);
                        }
                        if(hasCentreReel) {
                            lightMeter.setAnimation(8);
                        }
                    } else if(lastDirection == 1) {
                        selector.setAnimation(5);
                        centreBlock.setAnimation(18);
                        if(hasCentreReel) {
                            lightMeter.setAnimation(9);
                        }
                        if(hasRightReel) {
                            rightSlot.setAnimation(15);
                        }
                    }
                }
                break;

            case 2:
                // The hit flash fires once per round, because flashPending was set when the
                // warning started.
                if(flashPending && (((lastDirection == 0) && hasCentreReel)
                                    || ((lastDirection == -1) && hasLeftReel)
                                    || ((lastDirection == 1) && hasRightReel))) {
                    flashPending = false;
                    flashActive = true;
                }
                // The round resolves only when the selector animation ends, and then resets for a
                // new roll with frameTicks back to 0.
                if(selector.ended) {
                    if(((lastDirection == 0) && hasCentreReel)
                            || ((lastDirection == -1) && hasLeftReel)
                            || ((lastDirection == 1) && hasRightReel)) {
                        // A chosen lane that holds a reel calls addPoints(500) and costs a life. A
                        // free lane counts in wrongCount and speeds up the next round.
                        addPoints(500);
                        livesLeft--;
                        choiceState = 0;
                        centreBlock.setAnimation(19);
                    } else {
                        if(difficultyOffset < 42) {
                            difficultyOffset += 3;
                        }
                        // Every third counted round raises sequenceCount.
                        if(++stepCount == 3) {
                            stepCount = 0;
                            sequenceCount++;
                        }
                        wrongCount++;
                    }
                    selector.setAnimation(1);
                    frameTicks = 0;
                    rerollPending = true;
                    choiceState = 0;
                    lastDirection = 0;
                }
                // Fifteen counted rounds win with score2 = 2000000 + 25000 * 15 = 2375000. The
                // lives check runs after this one, so losing the last life in the same frame
                // overrides the win.
                if(wrongCount == 15) {
                    lineCount = 0;
                    score2 = 2000000 + 25000 * wrongCount;
                    bonusAwarded2 = true;
                    state = 62;
                }
                if(livesLeft == 0) {
                    score2 = 50000 + 25000 * wrongCount;
                    bonusAwarded2 = false;
                    lineCount = 1;
                    state = 62;
                }
                break;

            default:
                break;
            }
            // frameTicks counts calls of state 61 and drives the warning and input windows above.
            frameTicks++;
            return;

        case 62:
            if(trySaveState(62)) {
                return;
            }
            gameOverFlag = false;
            // Same two-pass pattern as state 56, but the score is added only after the closing
            // script ends: script 0 on a win, script 6 on a loss.
            if(lineCount >= 0) {
                setStageNumber(4);
                clearImage(15);
                System.gc();
                drawTopPanel();
                ammo = 6;
                if(lineCount == 0) {
                    ammo -= 6;
                } else {
                    setSlot(17, 1, 100);
                }
                startScript(ammo, 14, 8, 2, 1, 2, 2);
                lineCount = -1;
                return;
            }
            restartScript();
            if(scriptEnded) {
                addScoreWithBonus((long)score2, false);
                ammoCount = 0;
                state = 106;
                flashPending = false;
                if(!bonusAwarded2) {
                    setSlotDelayed(8, 1, 100);
                }
            }
            return;

        case 63:
            // When boostActive is set, one extra repaint is queued before the usual one.
            if(boostActive) {
                boostActive = false;
                repaint();
            }
            repaint();
            if(ammoCount == 0) {
                System.gc();
                // ammo picks the slot that hides the prize. endTime = -1 does not match any swap
                // start, so the first swap draw is never rejected.
                if(!gameOverFlag) {
                    lineCount = 0;
                    ammo = randomRange(0, 5);
                    endTime = -1L;
                }
            } else if(ammoCount == 1) {
                prepareStage(5, 9);
            } else if(ammoCount == 2) {
                // Loader for the swap section: stage 5, image slot 16.
                loadImage("/SPRITE.pak", 16, 10, 0);
            } else if(ammoCount == 3) {
                lightMeter.stage = 5;
                lightMeter.imageSlot = 16;
                idleSlot.stage = 5;
                idleSlot.imageSlot = 16;
                rightSlot.stage = 5;
                rightSlot.imageSlot = 16;
                pointer.stage = 5;
                pointer.imageSlot = 16;
                rightLamp.stage = 5;
                rightLamp.imageSlot = 16;
                leftLamp.stage = 5;
                leftLamp.imageSlot = 16;
                selector.stage = 5;
                selector.imageSlot = 16;
                if(!gameOverFlag) {
                    lightMeter.setAnimation(0);
                    selector.setAnimation(6);
                }
            } else if(ammoCount == 4) {
                if(gameOverFlag) {
                    state = 64;
                    gameOverFlag = false;
                } else {
                    try {
                        showHeader(new String(stringTable[124], "ISO8859_1"));
                        drawLabel(" ", false);
                    } catch(UnsupportedEncodingException uee) {}
                    loadPak("/VIDEO_KEY.pak", 0);
                    actionCode = 12;
                    resourcePath = null;
                    System.gc();
                    try {
                        resourcePath = new String(stringTable[28], "ISO8859_1");
                    } catch(UnsupportedEncodingException uee) {}
                    state = 49;
                    nextState2 = 64;
                    flashPending = false;
                }
            }
            ammoCount++;
            return;

        case 64: {
            if(boostActive) {
                boostActive = false;
                repaint();
            }
            if(trySaveState(63)) {
                return;
            }
            graphics.setClip(0, 0, 240, 51);
            // During phase 1 the background is not redrawn, since that phase only picks the next
            // swap.
            if(lineCount != 1) {
                drawTopPanel();
                lightMeter.setFrameOffset(0);
                lightMeter.drawAt(32, 0);
            }
            int nextPhase;
            switch(lineCount) {
            // Phase 0 shows the prize under slot ammo. When the reveal ends, fifteen swaps are
            // queued.
            case 0:
                idleSlot.setAnimation(1);
                for(int i = 0; i < 5; i++) {
                    (i == ammo ? selector : idleSlot)
                    .drawAt(34 + (i * 34), 2);
                }
                if(selector.ended) {
                    lineCount = 1;
                    charCount2 = 15;
                }
                return;

            case 1: {
                // Draws a first slot until it differs from endTime.
                do {
                    actionCode = randomRange(0, 5);
                } while(endTime == actionCode);
                int first = actionCode;
                // Slot 0 always moves right and slot 4 always moves left; the others pick a
                // direction at random.
                int dir = actionCode == 0 ? 1 : (actionCode == 4 ? 0 : randomRange(0, 2));
                // bits 0-2: first slot, bit 3: its direction, bits 4-6: second slot, bit 7: its direction
                actionCode |= dir << 3;
                // The second pair is placed clear of the first. First slot 1 moving right gives
                // above = 3, so slots 3 and 4 also swap, moving right. Packed, this is 1 | 8 | 3
                // << 4 | 128 = 185.
                int below = ((dir == 0) ? (first - 2) : (first - 1));
                int above = ((dir == 1) ? (first + 2) : (first + 1));
                if(above <= 3) {
                    actionCode |= above << 4;
                    actionCode |= 128;
                } else if(below >= 1) {
                    actionCode |= below << 4;
                    actionCode |= 0;
                }
                // charCount2 is decremented before the test, so starting from 15 exactly 15 swaps
                // run before the choose phase begins with the cursor on slot 2.
                if(--charCount2 < 0) {
                    rightSlot.setAnimation(8);
                    lineCount = 3;
                    baseY = 2;
                    return;
                }
                // Animation indexes are cleared before each swap, before phase 2 assigns each
                // sprite its swap animation.
                rightSlot.animIndex = -1;
                pointer.animIndex = -1;
                rightLamp.animIndex = -1;
                leftLamp.animIndex = -1;
                nextPhase = 2;
                break;
            }

            case 2: {
                // Unpacking 185 gives first 1, firstDir +1, second 3, secondDir +1: slots 1 and 2
                // swap, and so do slots 3 and 4.
                int first = actionCode & 7;
                int second = (actionCode & 112) >> 4;
                int firstDir = (actionCode & 8) >> 3;
                int secondDir = (actionCode & 128) >> 7;
                firstDir = ((firstDir == 0) ? -1 : 1);
                secondDir = ((secondDir == 0) ? -1 : 1);
                for(int slot = 0; slot < 5; slot++) {
                    int anim = -1;
                    AnimationPlayer player = null;
                    int slotX = 2 + (slot * 34);
                    // First slot and partner use rightSlot and pointer, the second pair uses
                    // rightLamp and leftLamp, and any other slot draws the idle sprite. Animation
                    // 2 or 5 is used when moving right, 4 or 3 when moving left.
                    if(slot == first) {
                        player = rightSlot;
                        anim = 4;
                        anim = ((firstDir == 1) ? 2 : anim);
                        // The slot x can reach 138, which does not fit a signed byte. For example,
                        // 138 is stored as -118; adding 32 gives -86, and masking with 255 gives
                        // 170, the intended 138 + 32.
                        byteBuffer[0] = (byte)slotX;
                    } else if(slot == second) {
                        player = rightLamp;
                        anim = 4;
                        anim = ((secondDir == 1) ? 2 : anim);
                        byteBuffer[2] = (byte)slotX;
                    } else if(slot == first + firstDir) {
                        player = pointer;
                        anim = 3;
                        anim = ((firstDir == 1) ? 5 : anim);
                        byteBuffer[1] = (byte)slotX;
                    } else if(slot == second + secondDir) {
                        player = leftLamp;
                        anim = 3;
                        anim = ((secondDir == 1) ? 5 : anim);
                        byteBuffer[3] = (byte)slotX;
                    } else {
                        idleSlot.setAnimation(1);
                        idleSlot.drawAt(slotX + 32, 2);
                    }
                    if(player != null) {
                        player.changeAnimation(anim);
                    }
                }
                pointer.drawAt((byteBuffer[1] + 32) & 255, 2);
                leftLamp.drawAt((byteBuffer[3] + 32) & 255, 2);
                rightSlot.drawAt((byteBuffer[0] + 32) & 255, 2);
                rightLamp.drawAt((byteBuffer[2] + 32) & 255, 2);
                // When the swap ends, the prize index follows whichever moved slot held it. If it
                // was in neither pair it stays put.
                if(rightSlot.ended) {
                    lineCount = 1;
                    if(first == ammo) {
                        ammo = first + firstDir;
                    } else if(first + firstDir == ammo) {
                        ammo = first;
                    } else if(second == ammo) {
                        ammo = second + secondDir;
                    } else if(second + secondDir == ammo) {
                        ammo = second;
                    }
                }
                return;
            }

            // Choose phase: the cursor baseY wraps across slots 0 to 4. A negative key 5 confirms;
            // otherwise a negative key 4 moves right, and a negative key 3 moves left.
            case 3:
                selector.setAnimation(1);
                for(int slot = 0; slot < 5; slot++) {
                    int slotX = 2 + (slot * 34);
                    selector.drawAt(slotX + 32, 2);
                    if(slot == baseY) {
                        rightSlot.drawAt(slotX + 32, 2);
                    }
                }
                if(keyStates[5] < 0) {
                    rightSlot.setAnimation(9);
                } else if(keyStates[3] >= 0 && keyStates[3] >= 0) {
                    if(keyStates[4] < 0 || keyStates[4] < 0) {
                        baseY++;
                        baseY = baseY % 5;
                    }
                } else {
                    --baseY;
                    if(baseY < 0) {
                        baseY = 4;
                    }
                }
                // The choice is judged only after the confirm animation (9) finishes. A correct
                // pick goes to the reveal, a wrong one first plays the lift animation in phase 5.
                if(rightSlot.animIndex == 9 && rightSlot.ended) {
                    cursorX = 1;
                    if(baseY == ammo) {
                        cursorX = 0;
                    }
                    if(cursorX == 0) {
                        pointer.setAnimation(11);
                        nextPhase = 4;
                    } else {
                        nextPhase = 5;
                    }
                } else {
                    return;
                }
                break;

            case 4:
                rightSlot.changeAnimation(7);
                for(int slot = 0; slot < 5; slot++) {
                    // The prize slot draws rightSlot. On a wrong pick the chosen slot draws
                    // pointer, and every other slot the selector.
                    AnimationPlayer player = slot == ammo ? rightSlot : (slot == baseY && cursorX == 1 ? pointer : selector);
                    player.drawAt(2 + (slot * 34) + 32, 2);
                }
                // A wrong pick waits for pointer to end, a correct one for rightSlot. lineCount is
                // then reused as the outcome for state 65.
                if(pointer.ended || (rightSlot.ended && cursorX == 0)) {
                    state = 65;
                    lineCount = cursorX == 0 ? 0 : 1;
                }
                return;

            case 5:
                rightSlot.changeAnimation(10);
                for(int slot = 0; slot < 5; slot++) {
                    int slotX = 2 + (slot * 34);
                    if(slot == baseY) {
                        byteBuffer[0] = (byte)slotX;
                    } else {
                        selector.drawAt(slotX + 32, 2);
                    }
                }
                rightSlot.drawAt((byteBuffer[0] + 32) & 255, 2);
                if(rightSlot.ended) {
                    pointer.setAnimation(11);
                    nextPhase = 4;
                } else {
                    return;
                }
                break;

            default:
                return;
            }
            // Only phases that break rather than return reach here, copying the chosen next phase.
            lineCount = nextPhase;
            return;
        }

        case 65:
            if(boostActive) {
                boostActive = false;
                repaint();
            }
            if(trySaveState(65)) {
                return;
            }
            gameOverFlag = false;
            if(lineCount >= 0) {
                clearImage(16);
                setStageNumber(5);
                System.gc();
                drawTopPanel();
                // The outcome comes from cursorX. A loss plays script 6 with score2 50000; a win
                // plays script 0 with 5000000.
                lineCount = cursorX;
                if(lineCount == 1) {
                    bonusAwarded2 = false;
                    setSlot(17, 1, 100);
                    score2 = 50000;
                    ammo = 6;
                } else if(lineCount == 0) {
                    bonusAwarded2 = true;
                    score2 = 5000000;
                    ammo = 0;
                }
                startScript(ammo, 14, 8, 2, 1, 2, 2);
                lineCount = -1;
                return;
            }
            restartScript();
            if(scriptEnded) {
                addScoreWithBonus((long)score2, false);
                ammoCount = 0;
                state = 106;
                flashPending = false;
                if(!bonusAwarded2) {
                    setSlotDelayed(8, 1, 100);
                } else {
                    setSlotDelayed(2, 1, 100);
                }
            }
            return;

        case 66:
            // An abort request goes through dialog state 69 and comes back here afterwards.
            if(abortRequested) {
                state = 69;
                nextState2 = 66;
                return;
            }
            // comboCount is set to -1 before the script named by exitCode starts, then state 67
            // drives it.
            comboCount = -1;
            startScript(exitCode, 14, 2, 2, 1, 2, 2);
            clearTopBar();
            state = 67;
            try {
                showHeader(new String(stringTable[124], "ISO8859_1"));
                drawLabel(" ", false);
            } catch(UnsupportedEncodingException uee) {}
            return;

        case 67:
            // A boost, a negative key 14 or an abort request calls resetState and ends the frame.
            if(boostActive || keyStates[14] < 0 || abortRequested) {
                resetState();
                boostActive = false;
                return;
            }
            // When the script ends, a keyFlag of 0 or more detours through state 69 before cleanup
            // state 68. Only exitCode 0 sets a status code, with values that depend on whether
            // gameMode is 6.
            if(scriptEnded) {
                if(keyFlag >= 0) {
                    state = 69;
                    nextState2 = 68;
                } else {
                    state = 68;
                    switch(exitCode) {
                    case 0:
                        if(gameMode == 6) {
                            setStatusCode(2, 100, 11725558);
                            setSlot(2, 1, 100);
                        } else {
                            setStatusCode(counterU + 1, 90, 9758207);
                        }
                        break;

                    default:
                        break;
                    }
                }
            } else if(keyFlag == -1) {
                switch(exitCode) {
                case 6:
                    showStage(6, 0, false);
                    break;

                case 68:
                    showStage(2, 22, true);
                    break;

                case 84:
                    showStage(2, 0, false);
                    break;

                case 100:
                    showStage(6, 0, true);
                    restartScript();
                    break;

                case 110:
                    showStage(7, 21, true);
                    break;

                case 122:
                    showStage(11, 0, false);
                    break;

                case 128:
                    showStage(2, 7, true);
                    break;

                default:
                    restartScript();
                    break;
                }
            } else {
                restartScript();
            }
            // frameDelta is assigned only in states 67 and 68, the only cases that reach
            // updateParticles below.
            frameDelta = deltaTime;
            break;

        case 68:
            exitCode = -1;
            // A queued action advances one frame before a level change is considered.
            if(actionQueued) {
                advanceFrame();
                actionQueued = false;
            }
            if(pendingLevelEnd) {
                pendingLevelEnd = false;
                startGame(pendingWin);
            } else if(saveSlots[2] == 2) {
                if(saveSlots[0] == -1) {
                    saveSlots[2] = 0;
                    advanceLevel(0);
                    startGame(false);
                    initLevel(0);
                } else {
                    saveSlots[2] = 3;
                    cursor.setAnimation(3);
                }
            }
            state = 47;
            needsRedraw = true;
            frameDelta = deltaTime;
            break;

        case 69:
            // While an abort is requested, the dialog stays open and the state stays 69, targeting
            // 66.
            if(abortRequested) {
                openDialog(true, true, 0, 125);
                state = 69;
                nextState2 = 66;
                return;
            }
            clearTopBar();
            arrowSprite.drawFrame(127, 23, 2, 3, 36, 0);
            try {
                showHeader(new String(stringTable[125], "ISO8859_1"));
                drawLabel(" ", false);
            } catch(UnsupportedEncodingException uee) {}
            // A negative nextState2 falls back to 66, so the dialog always leaves to a valid
            // state.
            if(nextState2 < 0) {
                nextState2 = 66;
            }
            state = nextState2;
            return;

        case 106:
            // When saving, the result step is kept in hitCount. A later resume restores it into
            // ammoCount so the screen continues at the same step.
            if(trySaveState(106)) {
                hitCount = ammoCount;
                return;
            }
            if(gameOverFlag) {
                ammoCount = hitCount;
                hitCount = 0;
                gameOverFlag = false;
            }
            switch(ammoCount) {
            case 0:
                drawTopPanel();
                try {
                    resourcePath = new String(stringTable[114], "ISO8859_1");
                } catch(UnsupportedEncodingException uee) {}
                // Step 0 shows the caption with score2 on the next line and starts the 3 second
                // timer in panUntil.
                drawText(resourcePath + "\n" + String.valueOf(score2), 0,
                         5, 120, 14, 17);
                ammoCount++;
                panUntil = nowTime;
                return;

            case 1:
                loadPak("/VIDEO_BASIC2.pak", 0);
                System.gc();
                try {
                    Thread.sleep(300L);
                } catch(Exception e1) {}
                ammoCount++;
                return;

            case 2:
                ammoCount++;
                return;

            case 3:
                // The prompt step is reached only once more than 3000 ms have passed since step 0.
                if(nowTime - panUntil > 3000L) {
                    ammoCount++;
                    return;
                }
                break;

            case 4:
                drawTopPanel();
                // The prompt blinks, visible during the first 500 ms of each second.
                if(nowTime % 1000L < 500L) {
                    drawBytes(stringTable[1], 0, 5, 120, 27, 3);
                }
                // Confirming clears the labels, resets actionIndex to -1 and returns to state 47
                // with a full redraw.
                if(keyStates[5] < 0) {
                    state = 47;
                    actionIndex = -1;
                    fillScreen(0);
                    clearTopBar();
                    try {
                        leftLabel = "";
                        playerTag = "";
                        showHeader(new String(stringTable[124], "ISO8859_1"));
                        drawLabel(" ", false);
                    } catch(UnsupportedEncodingException uee) {}
                    needsRedraw = true;
                }
                break;

            default:
                break;
            }
            return;

        case 107:
            if(trySaveState(107)) {
                return;
            }
            drawTopPanel();
            try {
                showHeader(new String(stringTable[125], "ISO8859_1"));
                drawLabel(" ", false);
            } catch(UnsupportedEncodingException uee2) {}
            graphics.setClip(0, 0, 240, 51);
            // Here flashActive marks setup as done. The first call picks the scroll text pair from
            // nextState2 (54, 60 or 63) with a 3500 ms duration, and resets the timers.
            if(!flashActive) {
                showScene(4, 1, 100);
                audioMuted = false;
                clearCanvasState();
                graphics.setColor(16756778);
                graphics.fillRect(0, 0, 240, 51);
                try {
                    if(nextState2 == 54) {
                        initScroll(new String(stringTable[208], "ISO8859_1"),
                                   new String(stringTable[209], "ISO8859_1"), 3500);
                    } else if(nextState2 == 60) {
                        initScroll(new String(stringTable[210], "ISO8859_1"),
                                   new String(stringTable[211], "ISO8859_1"), 3500);
                    } else if(nextState2 == 63) {
                        initScroll(new String(stringTable[212], "ISO8859_1"),
                                   new String(stringTable[213], "ISO8859_1"), 3500);
                    }
                } catch(UnsupportedEncodingException uee) {}
                panelTimer = 0;
                flashActive = true;
                comboCount = 0;
                resultReady = false;
            } else if(panelTimer < 3500) {
                drawBytes(stringTable[108], 0, 5, 120, 27, 3);
                panelTimer += deltaTime;
            } else if(panelTimer >= 3500 && (panelTimer < 7000)) {
                panelTimer = 7000;
            } else if(updateScroll(true)) {
                resultReady = true;
            }
            // Once the scroll reports it is done, resultReady stays true and caption state 53
            // follows.
            if(resultReady) {
                state = 53;
            }
            gameOverFlag = false;
            return;

        default:
            return;
        }
        // Reached only by states 67 and 68, with the frame's deltaTime.
        updateParticles(frameDelta);
    }
}
