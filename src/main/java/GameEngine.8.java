/*
 * Runs the game as a frame-driven state machine on a GameCanvas, where updateState is called once
 * per frame and switches on the static byte state. Each case does one frame's work and then sets
 * state, and sometimes nextState or backState, to pick the next case. Long loads are split across
 * frames by step counters such as loadStep or cursorIndex, so each frame does one chunk. Nearly
 * all data is shared static fields: keyStates holds input, elapsedMs holds the frame time, and the
 * scratch registers carry per-state values from one frame to the next. A resumed game restores
 * those registers from savedValues.
 */
import java.io.UnsupportedEncodingException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameEngine extends GameCanvas implements Runnable {
    /**
     * Three parallel arrays indexed by the same item number, each with seven entries.
     */
    int[] menuItemX = {3, 26, 3, 26, 51, 81, 153};
    int[] menuItemY = {3, 3, 41, 41, 68, 4, 40};
    int[] menuItemWidth = {23, 23, 23, 23, 124, 74, 32};
    /**
     * Sub-step counter for the multi-frame loader in state 31. It is reset to 0 whenever state 26,
     * 27 or 31 is entered from the menu.
     */
    static byte loadStep;
    static boolean spareFlag;
    /**
     * State that state 33 returns to when resumeSlot is not -1. It is set to -1 once used; values
     * 102 to 105 take the header-only redraw path.
     */
    static byte savedState;
    /**
     * Seven saved values: entries 0 to 5 go back into scratchW through scratchB, and entry 6 into
     * scratchLong, when a game is resumed.
     */
    static long[] savedValues;
    /**
     * Read by state 33 on the non-resume path and then cleared to -1.
     */
    static byte returnState;
    static short[] shortData;
    static short[] shortBuffer;
    /**
     * Three bytes of the high-score name being edited. State 98 resets every byte to 95 before
     * entry begins.
     */
    static byte[] nameChars;
    int instanceCounter;
    static int tickCount;
    static int frameCount;
    static int loopIndex;
    static int stepIndex;
    /**
     * Requests a full repaint. State 36 restarts at 35 when it is set, state 104 redraws its side
     * strips, and the end of a blocked state-47 frame clears it.
     */
    static boolean fullRedraw;
    /**
     * One-shot request, honoured in state 47, to zero charge and keyStates[5] together.
     */
    static boolean resetCharge;
    static int pauseOffset;
    /**
     * Milliseconds that key 5 has been held in stage types 8 or 10, capped at 1000.
     */
    static int charge;
    static boolean[] flagTable;
    /**
     * Frame time in milliseconds. Every countdown and accumulator in this method advances by it.
     */
    static int elapsedMs;
    /**
     * Multiplies a velocity and is then shifted right by 12, so it carries 12 fraction bits; 4096
     * scales by exactly one.
     */
    static int scaledDelta;
    /**
     * When set, a state-32 frame rewrites the command and status labels once at its end.
     */
    static boolean labelsDirty;
    static int offsetValue;
    static long timestamp;
    static int selection;
    /**
     * Reused per state: the highlighted menu row in state 32, the splash frame number in state 36
     * and the load step in state 46.
     */
    static int cursorIndex;
    static long splashStart;
    static boolean inputLocked;
    static int releaseValue;
    static long frameTime;
    /**
     * Best three scores, with index 2 the highest and index 0 the lowest, as state 98 ranks them.
     */
    static long[] highScores;
    static String[] highScoreNames;
    static SpriteSheet[] spriteSheets;
    static AnimSprite digitSprite;
    static AnimSprite pointerSprite;
    static AnimSprite pointerShadow;
    static AnimSprite moverSprite;
    static AnimSprite markerSprite;
    static AnimSprite doorSprite;
    static AnimSprite cursorSprite;
    /**
     * Scratch registers. Each case gives them its own meaning, and they keep their values between
     * frames of the same state, so a case that reads them depends on the case that last wrote
     * them.
     */
    static int scratchW;
    static int scratchX;
    static int scratchY;
    static int scratchZ;
    static int scratchA;
    static int scratchB;
    static long scratchLong;
    String text;
    String subText;
    /**
     * Two strikes show a warning in state 47 and three end the game. The count resets once
     * messageTimer reaches 2000 ms.
     */
    static int strikes;
    /**
     * Accumulates frame time after a strike message. A value of -1 means idle.
     */
    static long messageTimer;
    static boolean gameOver;
    static boolean refreshText;
    /**
     * Roulette fields: rouletteResult is the item that will be awarded, rouletteIndex the item on
     * display, rouletteTimer the frame countdown, rouletteSpin the slowing-spin frame count, and
     * rouletteStep the frames between item changes.
     */
    static int rouletteResult;
    static int rouletteIndex;
    static int rouletteTimer;
    static int rouletteSpin;
    static int rouletteStep;
    static boolean headerFlashed;
    static boolean introAnimating;
    /**
     * A value of -1 means the menu starts fresh; any other value makes state 33 resume from
     * savedState and savedValues.
     */
    static int resumeSlot;
    static int counterValue;
    static int comboCount;
    static boolean cheatsEnabled;
    static boolean cheatMode;
    static int playerCount;
    static int currentPlayer;
    static boolean showHint;
    static int effectTimer;
    static boolean blinkPhase;
    static boolean levelDone;
    static boolean messageQueued;
    static boolean inputBlocked;
    static int typeValue;
    static boolean resumed;
    static boolean textVisible;
    static boolean flashing;
    static boolean controlsEnabled;
    static long waitTimer;
    static long bestScore;
    /**
     * Fifteen weights laid end to end over the range 0 to 65536 for the roulette draw in state
     * 102.
     */
    static int[] rouletteWeights;
    /**
     * Bonuses that the roulette draw may still pick. State 105 rebuilds this so that only the last
     * award is excluded.
     */
    static boolean[] rouletteAvailable;
    static boolean gameOverPending;
    static int moveMode;
    static int continues;
    /**
     * Three flags that the left and right keys rotate in state 47.
     */
    static boolean[] slotStates;
    static int zoneValue;
    static int areaValue;
    static int retryLevel;
    static boolean stageReady;
    static int delayValue;
    static int pendingEvent;
    static boolean hudHidden;
    static int pendingBonus;
    static boolean lastChanceWon;
    /**
     * Queue of header messages. The leading characters of each message choose its style and its
     * duration.
     */
    static Vector messages;
    /**
     * Display time of the front message: 800 ms or 2000 ms.
     */
    static int messageDuration;
    /**
     * How long the front message has been shown, in ms.
     */
    static int messageTime;
    /**
     * Blink countdown in ms for the blinking message kinds; -1 means no blink.
     */
    static int blinkTime;
    static int keyValue;
    static int layerValue;
    static int animValue;
    static int originValue;
    static int pathValue;
    static int queueValue;
    static boolean doorOpen;
    static int doorFrame;
    static int doorTimer;
    static int targetValue;
    static int updateValue;
    static int viewValue;
    static int widthValue;
    static int axisValue;
    static int heightValue;
    static int sizeValue;
    static int depthValue;
    static int lastBonus;
    static boolean smallFont;
    static boolean bonusActive;
    /**
     * When set, the front two queued messages are drawn together and removed together.
     */
    static boolean pairedMessage;
    static int pairedLayout;
    static int arrivalSound;
    static boolean lastChanceUsed;
    /**
     * Wait rule for the mover after arrival (0 to 5), tested in state 47 against the message
     * queue, clip completion and moveMode. returnWait is the same rule for the return trip.
     */
    static int arrivalWait;
    static int returnWait;
    static long lastCountdown;
    static boolean bonusShown;
    static long bonusShownTime;
    static boolean alertActive;
    static boolean alertPending;
    static String alertTitle;
    static String alertText;
    static int alertType;
    /**
     * Packed flash request: a repeat count in the top 4 bits, a period in tens of ms in the next 4
     * bits and an RGB colour in the low 24 bits.
     */
    static int flashCode;
    static long flashStart;
    /**
     * Countdown in ms. The value -32768 marks it inactive.
     */
    static long countdown;
    static boolean stickyMessage;
    static boolean hintActive;
    static long hintStart;
    static boolean questionShown;
    static int flashCount;
    /**
     * Mover record: entries 0 and 1 are the home coordinates, 2 the phase, 3 a frame counter, and
     * 4 and 5 the target coordinates. Phase 5 and above may also pack a delay above the low three
     * bits.
     */
    static int[] moverState;
    static long levelStartTime;
    static int stageType;
    static int comboTimer;
    static boolean comboActive;
    static long score;
    static int unitCount;
    /**
     * Unit arrays indexed by unit number. Positions are fixed point with 6 fraction bits, so x >>
     * 6 is in whole units.
     */
    static int[] velocityX;
    static int[] velocityY;
    static int[] positionX;
    static int[] positionY;
    static int[] moveSpeed;
    static int[] moveTarget;
    static int unitCursor;
    static int inputCount;
    static char[] unitKeys;
    static boolean showWarning;
    static boolean showGameOver;
    static long messageElapsed;
    static long resumeTime;
    /**
     * Text table stored as bytes and decoded with the ISO8859_1 charset whenever it is shown.
     */
    static byte[][] texts;
    static Image[] images;
    int currentClip;
    int clipStage;
    /**
     * Set when the current video clip has finished. Several states poll it and call restartScript
     * until it becomes true.
     */
    boolean clipFinished;
    static int volume;
    static int currentSound;
    static int scrollX;
    static int scrollY;
    static boolean needsReinit;
    static int frameTick;
    /**
     * Current state number, tested by the switch in updateState. nextState and backState hold the
     * target states that some cases jump to afterwards.
     */
    static byte state;
    static byte backState;
    static byte nextState;
    static long currentTime;
    static Graphics graphics;
    static boolean vibrationEnabled;
    /**
     * Per-key input values. The code treats a negative entry as a one-shot press and a positive
     * entry as a continuing hold; one roulette check looks for exactly 1.
     */
    static byte[] keyStates;

    // Advances the main state machine by one frame.
    private void updateState() {
        // Every case ends the frame with return or break. Both leave the method, so a case that
        // wants more frames simply leaves state unchanged.
        switch (state) {
            // Menu loader, one step per frame: labels, release of old assets, reset of counters,
            // image load, first draw, then a hand-off to state 32.
            case 31:
                {
                    labelsDirty = true;
                    // A reinit request repaints the whole area and restarts the loader at step 0.
                    // This is also why state 32 jumps back here.
                    if (needsReinit) {
                        repaintRegion(0, 0, 240, 294);
                        loadStep = 0;
                        state = 31;
                    }
                    switch (loadStep) {
                        case 0:
                            // If decoding fails, the empty catch leaves the labels as they were,
                            // but the step still advances.
                            try {
                                setCommandLabel(new String(texts[125], "ISO8859_1"));
                                setStatusText(" ", false);
                            } catch (UnsupportedEncodingException ex) {}
                            loadStep++;
                            return;
                        case 1:
                            // Sprites and images are released and collected before step 3 loads
                            // new ones, which keeps peak memory lower.
                            releaseSprites();
                            releaseImages();
                            System.gc();
                            loadStep++;
                            return;
                        case 2:
                            // Saves stickyMessage as 0 or 1 in scratchZ, because state 33 restores
                            // it from scratchZ when play continues.
                            scratchZ = stickyMessage ? 1 : 0;
                            stickyMessage = false;
                            // Starts the state-32 frame counter that drives the intro wipe and the
                            // header cycle.
                            scratchW = 0;
                            cursorIndex = 0;
                            introAnimating = true;
                            loadStep++;
                            return;
                        case 3:
                            // Loads only when the slot is still empty, so a reloaded menu reuses
                            // cached assets.
                            if (images[12] == null) {
                                loadImage("/SPRITE.pak", 12, 7, 0);
                            }
                            if (spriteSheets[11] == null) {
                                loadSpriteSet(11, 6);
                            }
                            loadStep++;
                            return;
                        case 4:
                            // On a fresh start the header, HUD and labels are blanked; a pending
                            // resume keeps them.
                            if (resumeSlot == -1) {
                                clearHeader();
                                drawHud(false);
                                setCommandLabel(" ");
                                setStatusText(" ", false);
                            }
                            drawMenuBackground();
                            // Draws row cursorIndex highlighted and starts the cursor sprite's
                            // looping animation.
                            drawMenuItem(9, 231, 80, 28, 14, cursorIndex, true);
                            cursorSprite.playMode = 2;
                            cursorSprite.frameStep = 3;
                            cursorSprite.setAnimation(28);
                            for (int item = 0; item < 5; item++) {
                                drawMenuLabel(item);
                            }
                            try {
                                setCommandLabel(new String(texts[126], "ISO8859_1"));
                                setStatusText(" ", false);
                            } catch (UnsupportedEncodingException ex) {}
                            loadStep = (byte) (loadStep + 1);
                            return;
                        case 5:
                            // All five steps are done, so control passes to the interactive menu
                            // with loadStep ready for the next visit.
                            state = 32;
                            loadStep = 0;
                            return;
                        default:
                            return;
                    }
                }
            // Interactive menu, one frame per call. scratchW counts frames for the intro wipe and
            // the header cycle.
            case 32:
                if (needsReinit) {
                    state = 31;
                    return;
                }
                // Keeps one-column-wide black strips at both side edges of the play area.
                graphics.setColor(0);
                graphics.fillRect(0, 34, 2, 294);
                graphics.fillRect(238, 34, 240, 294);
                if (introAnimating) {
                    graphics.setClip(2, 34, 238, 294);
                    // The wipe draws only on frames 0, 5, 10 and 15. Frames 10 and 15 use the
                    // bottom band: for scratchW 15 the band starts at 288 + 5/5*6/2 = 291. Lines
                    // go only where lineY is even, one row above lineY.
                    if (scratchW % 5 == 0 && scratchW <= 15) {
                        if (scratchW <= 5) {
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(0, 34 + scratchW / 5 * 0 / 2, 240, 0);
                            graphics.setColor(6291456);
                            for (int lineY = 34 + scratchW / 5 * 0 / 2; lineY < 34 + scratchW / 5 * 0 / 2 + 0 + 2; lineY++) {
                                if (lineY % 2 == 0) {
                                    graphics.drawLine(0, lineY - 1, 240, lineY - 1);
                                }
                            }
                        } else {
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(0, 288 + (scratchW - 10) / 5 * 6 / 2, 240, 3);
                            graphics.setColor(6291456);
                            for (int lineY = 288 + (scratchW - 10) / 5 * 6 / 2; lineY < 288 + (scratchW - 10) / 5 * 6 / 2 + 3; lineY++) {
                                if (lineY % 2 == 0) {
                                    graphics.drawLine(0, lineY - 1, 240, lineY - 1);
                                }
                            }
                        }
                    } else if (scratchW > 15) {
                        introAnimating = false;
                        labelsDirty = true;
                    }
                }
                // Header cycles between title, current score and best score
                if (scratchW == 0) {
                    clearHeader();
                    drawTextBytes(texts[120], 0, 6, 120, 22, 3);
                } else if (scratchW == 37) {
                    clearHeader();
                    drawTextBytes(texts[122], 0, 6, 2, 2, 20);
                    drawScore(score);
                } else if (scratchW == 74) {
                    clearHeader();
                    drawTextBytes(texts[121], 0, 6, 2, 2, 20);
                    drawScore(highScores[2]);
                } else if (scratchW == 111) {
                    // The header changes every 37 frames: title at 0, current score at 37, best
                    // score at 74. At 111 the counter is set to -1, so the increment at the end of
                    // the frame brings it back to 0.
                    scratchW = -1;
                }
                graphics.setClip(0, 34, 240, 254);
                // Nesting by key: neither 5 nor 14 pressed leads on to navigation, and within
                // that, neither 3 nor 4 pressed means up or down. Otherwise left or right changes
                // an option. If 5 or 14 is pressed, the row is activated.
                if (keyStates[5] >= 0 && keyStates[14] >= 0) {
                    if (keyStates[3] >= 0 && keyStates[4] >= 0) {
                        if (keyStates[1] < 0 || keyStates[2] < 0) {
                            labelsDirty = true;
                            int previous = cursorIndex;
                            // If key 2 is not pressed, key 1 must be the one that is. Rows wrap
                            // within 0 to 4, so row 0 moving up becomes row 4.
                            if (keyStates[2] >= 0) {
                                cursorIndex--;
                                if (cursorIndex < 0) {
                                    cursorIndex = 4;
                                }
                            } else {
                                cursorIndex++;
                                if (cursorIndex > 4) {
                                    cursorIndex = 0;
                                }
                            }
                            // Redraws only the two rows that changed: the new row highlighted and
                            // the old one plain, followed by their labels.
                            drawMenuItem(9, 231, 80, 28, 14, cursorIndex, true);
                            drawMenuItem(9, 231, 80, 28, 14, previous, false);
                            drawMenuLabel(cursorIndex);
                            drawMenuLabel(previous);
                        }
                    } else {
                        labelsDirty = true;
                        // Only rows 1 and 2 react to left and right. Any other row returns at
                        // once, which skips the cursor draw and the frame-counter increment for
                        // this frame.
                        switch (cursorIndex) {
                            case 1:
                                currentSound = -1;
                                // Volume steps by 33 and wraps, giving the values 0, 33, 66 and
                                // 99. For example 99 + 33 = 132 becomes 0, and 0 - 33 becomes 99.
                                volume = keyStates[3] >= 0 ? volume + 33 : volume - 33;
                                if (volume < 0) {
                                    volume = 99;
                                }
                                if (volume > 99) {
                                    volume = 0;
                                }
                                setVolume(volume);
                                playSound(15, 1, 100);
                                break;
                            case 2:
                                // Toggles vibration and gives a 500 ms buzz as feedback only when
                                // it turns on.
                                vibrationEnabled = !vibrationEnabled;
                                if (vibrationEnabled) {
                                    vibrate(500);
                                }
                                break;
                            default:
                                return;
                        }
                        drawMenuItem(9, 231, 80, 28, 14, cursorIndex, true);
                        drawMenuLabel(cursorIndex);
                    }
                } else {
                    labelsDirty = true;
                    // Row 0 continues to state 33. Rows 3 and 4 enter states 26 and 27 with
                    // backState 31 and loadStep 0, so the menu can reload when they come back.
                    // Rows 1 and 2 do nothing on confirm.
                    switch (cursorIndex) {
                        case 0:
                            playSound(15, 1, 75);
                            state = 33;
                            break;
                        case 3:
                            playSound(15, 1, 75);
                            backState = 31;
                            loadStep = 0;
                            state = 26;
                            break;
                        case 4:
                            playSound(15, 1, 75);
                            backState = 31;
                            loadStep = 0;
                            state = 27;
                            break;
                        default:
                            break;
                    }
                }
                // The cursor is drawn at both ends of the row. Row y is 82 + 28 * row - 2, so row
                // 2 is at 136.
                cursorSprite.draw(9, 82 + cursorIndex * 28 - 2);
                cursorSprite.draw(217, 82 + cursorIndex * 28 - 2);
                if (labelsDirty) {
                    // Rows 1 and 2 are adjusted with left and right, so they show blank labels
                    // instead of texts[126].
                    if (cursorIndex != 1 && cursorIndex != 2) {
                        try {
                            setCommandLabel(new String(texts[126], "ISO8859_1"));
                            setStatusText(" ", false);
                        } catch (UnsupportedEncodingException ex) {}
                    } else {
                        setCommandLabel(" ");
                        setStatusText(" ", false);
                    }
                    labelsDirty = false;
                }
                scratchW++;
                return;
            // Leaves the menu. It clears the screen and either resumes a saved game or continues
            // play in state 47.
            case 33:
                resetClip();
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 294);
                // Resume path. States 102 to 105 redraw only the header area, while other states
                // rebuild the background, HUD and playfield.
                if (resumeSlot != -1) {
                    openDialog(true, true, 161, -1);
                    state = savedState;
                    // The resume time is taken as currentTime minus pauseOffset, truncated to int.
                    resumeTime = (int) (currentTime - pauseOffset);
                    resumed = true;
                    cursorIndex = 0;
                    if (savedState >= 102 && savedState <= 105) {
                        clearHeader();
                        clipPlayArea();
                        drawHud(false);
                    } else {
                        drawBackground();
                        repaintRegion(0, 51, 240, 294);
                        drawHud(false);
                        drawPlayfield();
                    }
                    // The scratch registers are restored because the saved state reads them on its
                    // next frame.
                    scratchW = (int) savedValues[0];
                    scratchX = (int) savedValues[1];
                    scratchY = (int) savedValues[2];
                    scratchZ = (int) savedValues[3];
                    scratchA = (int) savedValues[4];
                    scratchB = (int) savedValues[5];
                    scratchLong = savedValues[6];
                    // Marks the saved state as consumed, so a later visit cannot resume it twice.
                    savedState = -1;
                    // For states 65, 56 and 62, a negative scratchW makes the code replay clip
                    // scratchX.
                    if ((state == 65 || state == 56 || state == 62) && scratchW < 0) {
                        playVideoClip(scratchX, 0, 8, 2, 1, 2, 2);
                    }
                } else {
                    // Non-resume path. returnState is consumed and cleared, play goes on in state
                    // 47 with a text refresh, and stickyMessage comes back from the scratchZ value
                    // saved by the loader.
                    drawHud(true);
                    state = returnState;
                    returnState = -1;
                    state = 47;
                    refreshText = true;
                    effectTimer = 0;
                    headerFlashed = false;
                    stickyMessage = scratchZ != 0;
                    resumed = false;
                    drawHud(false);
                }
                // Cleared so that the next menu visit takes the fresh path.
                resumeSlot = -1;
                try {
                    setCommandLabel(new String(texts[124], "ISO8859_1"));
                    setStatusText(" ", false);
                    return;
                } catch (UnsupportedEncodingException ex) {
                    return;
                }
            // Loads the splash images, collecting garbage around each heavy step, then draws the
            // splash text and starts the frame counter for state 36.
            case 35:
                {
                    stopSound(0);
                    loadImage("/SPRITE.pak", 13, 13, 0);
                    loadImage("/SPRITE.pak", 14, 14, 0);
                    System.gc();
                    prepareSplash(0);
                    System.gc();
                    drawTextBytes(texts[5], 0, 5, 240, 294, 40);
                    cursorIndex = 0;
                    state = 36;
                    return;
                }
            case 36:
                // A full-redraw request rebuilds the splash by going back to state 35.
                if (fullRedraw) {
                    state = 35;
                    fullRedraw = false;
                    return;
                }
                // drawSplashFrame returns 1 on the last frame. Control then goes to nextState,
                // which is cleared to -1 so it cannot be reused by mistake.
                if (drawSplashFrame(cursorIndex) == 1) {
                    state = nextState;
                    nextState = -1;
                }
                cursorIndex++;
                return;
            // Starts a new session with at least one player, records the splash start time and
            // moves to the timed wait in state 41.
            case 40:
                {
                    stopSound(0);
                    inputBlocked = false;
                    stickyMessage = false;
                    scrollY = 110;
                    stopSound(0);
                    if (playerCount == 0) {
                        playerCount = 1;
                    }
                    resetSession();
                    splashStart = currentTime;
                    clearHeader();
                    drawTextBytes(texts[205], 0, 5, 14, 6, 20);
                    drawHud(false);
                    playMusic(18, 1, 100);
                    state = 41;
                    return;
                }
            case 41:
                // The timeout check below still runs in this frame and can replace state 40 with
                // 42.
                if (needsReinit) {
                    state = 40;
                }
                // Stays in state 41 until 3000 ms have passed or key 5 is pressed.
                if (currentTime - splashStart < 3000L && keyStates[5] >= 0) {
                    break;
                }
                state = 42;
                return;
            // Sets up the scrolling intro: black side strips, pointer and shadow animations, a
            // scroll velocity of -40 in scratchY and a forced first draw through scratchZ = 1.
            case 42:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 34, 13, 260);
                    graphics.fillRect(228, 34, 12, 254);
                    try {
                        setCommandLabel(new String(texts[124], "ISO8859_1"));
                        setStatusText(" ", false);
                    } catch (UnsupportedEncodingException ex) {}
                    currentPlayer = 1;
                    scratchA = 1;
                    markerSprite.playMode = 1;
                    markerSprite.frameStep = 2;
                    scratchY = -40;
                    scratchZ = 1;
                    pointerSprite.playMode = 1;
                    pointerSprite.frameStep = 2;
                    pointerSprite.setAnimation(58);
                    pointerShadow.playMode = 1;
                    pointerShadow.frameStep = 2;
                    pointerShadow.setAnimation(59);
                    state = 43;
                    // Loads the optional video pack and starts clip 0, then collects garbage; the
                    // free-memory result is not used.
                    loadVideo("/VIDEO_OPTIONAL.pak", 0);
                    scrollY = 110;
                    playSound(11, 1, 90);
                    playVideoClip(0, 14, 2, 2, 1, 2, 2);
                    System.gc();
                    Runtime.getRuntime().freeMemory();
                    try {
                        setCommandLabel(new String(texts[127], "ISO8859_1"));
                        return;
                    } catch (UnsupportedEncodingException ex) {
                        return;
                    }
                }
            // Intro scroll, which moves scrollY back and forth between 0 and 110. scratchX holds
            // the clip to start at either end, or -1 when there is none.
            case 43:
                if (needsReinit) {
                    state = 42;
                }
                scratchX = -1;
                // At either end, clip 0 is selected and scratchA is zeroed, so the clip starts
                // again when the current clip differs.
                if (scrollY == 0 || scrollY == 110) {
                    scratchA = 0;
                    scratchX = 0;
                }
                if (scratchX != -1 && currentClip != scratchX && scratchA == 0) {
                    playVideoClip(scratchX, 14, 2, 2, 1, 2, 2);
                    scratchA = 2;
                } else if (clipFinished || scratchZ == 1) {
                    scratchZ = 0;
                    scratchA = 1;
                    // The product is shifted right by 12. With scaledDelta 4096 and scratchY -40,
                    // scrollY grows by 40 per frame; a value past 0 or 110 is clamped, the
                    // velocity flips sign and currentClip is reset to -1.
                    scrollY -= scratchY * scaledDelta >> 12;
                    if (scrollY < 0 || scrollY > 110) {
                        scrollY = scrollY < 0 ? 0 : 110;
                        // Setting currentClip to -1 makes the end clip play again, because it no
                        // longer matches scratchX.
                        currentClip = -1;
                        scratchA = 0;
                        scratchY *= -1;
                    }
                    clearHeader();
                    drawTextBytes(texts[206], 0, 5, 120, 12, 17);
                    try {
                        setCommandLabel(new String(texts[127], "ISO8859_1"));
                        setStatusText(" ", false);
                    } catch (UnsupportedEncodingException ex) {}
                    drawSideBar();
                    drawHud(false);
                    // Pointer and shadow follow the scroll offsets and share one position.
                    pointerSprite.draw(81 - scrollX + 12 + 1, 205 - scrollY + 34 + 2);
                    pointerShadow.draw(81 - scrollX + 12 + 1, 205 - scrollY + 34 + 2);
                }
                // While a clip is still running, restartScript is called every frame.
                if (!clipFinished) {
                    restartScript();
                }
                // Key 5 leaves the intro and plays clip 12 in state 44 before the game starts.
                if (keyStates[5] < 0) {
                    state = 44;
                    scratchX = 12;
                    clearHeader();
                    return;
                }
                break;
            case 44:
                // The clip and its jingle start only once, because currentClip matches from the
                // next frame on.
                if (currentClip != scratchX) {
                    playJingle(0, 1, 95);
                    playVideoClip(scratchX, 14, 2, 2, 1, 2, 2);
                }
                if (!clipFinished) {
                    restartScript();
                    return;
                }
                state = 45;
                return;
            // Resets the session, initialises players 1 to playerCount, and hands cursorIndex to
            // state 46 as its step counter.
            case 45:
                refreshText = true;
                resetSession();
                for (int player = 1; player <= playerCount; player++) {
                    initPlayer(player);
                }
                state = 46;
                cursorIndex = 0;
                System.gc();
                return;
            // Game loader using cursorIndex as a five-step counter, one step per frame. A reinit
            // request opens a dialog and restarts at step 0.
            case 46:
                if (needsReinit) {
                    cursorIndex = 0;
                    openDialog(true, true, -1, 124);
                }
                if (cursorIndex == 0) {
                    releaseSprites();
                    releaseImages();
                    System.gc();
                    try {
                        setCommandLabel(new String(texts[125], "ISO8859_1"));
                        setStatusText(" ", false);
                    } catch (UnsupportedEncodingException ex) {}
                    cursorIndex++;
                    return;
                }
                // Resets every per-game field before loadStage. levelStartTime and pendingEvent
                // are set to -1 as "not started" and "none", and the message queue is recreated
                // empty.
                if (cursorIndex == 1) {
                    resumed = false;
                    resumeSlot = -1;
                    bonusActive = false;
                    showHint = true;
                    resetSession();
                    resetLevel();
                    score = 0L;
                    levelStartTime = -1L;
                    pendingEvent = -1;
                    messages = new Vector();
                    unitCount = 0;
                    unitCursor = 0;
                    initUnits();
                    loadStage(true);
                    cursorIndex++;
                    levelDone = false;
                    return;
                }
                if (cursorIndex == 2) {
                    loadVideo("/VIDEO_BASIC2.pak", 0);
                    cursorIndex++;
                    return;
                }
                if (cursorIndex == 3) {
                    try {
                        setCommandLabel(new String(texts[124], "ISO8859_1"));
                        setStatusText(" ", false);
                    } catch (UnsupportedEncodingException ex) {}
                    cursorIndex++;
                    return;
                }
                if (cursorIndex == 4) {
                    refreshText = true;
                    state = 47;
                    cursorIndex = 0;
                    return;
                }
                break;
            // Main gameplay frame: input, timers, unit motion, the mover phases, header messages
            // and the HUD.
            case 47:
                graphics.setColor(0);
                graphics.fillRect(0, 34, 13, 260);
                graphics.fillRect(227, 34, 12, 254);
                try {
                    setCommandLabel(new String(texts[124], "ISO8859_1"));
                    setStatusText(" ", false);
                } catch (UnsupportedEncodingException ex) {}
                headerFlashed = false;
                introAnimating = false;
                effectTimer = 0;
                // Flips every frame, so it alternates each frame.
                blinkPhase = !blinkPhase;
                inputCount = 0;
                // With input blocked, key 14 pressed or a reinit pending, all of the frame logic
                // is skipped and only the flush below runs.
                if (!inputBlocked && keyStates[14] >= 0 && !needsReinit) {
                    // Debug keys, only active when cheats are enabled
                    if (cheatsEnabled) {
                        if (keyStates[12] < 0) {
                            cheatMode = !cheatMode;
                            // With a single unit, the input lock follows the inverse of cheat
                            // mode.
                            if (unitCount == 1) {
                                inputLocked = !cheatMode;
                            }
                        }
                        if (cheatMode && keyStates[7] < 0) {
                            score = 0L;
                        }
                        if (cheatMode && keyStates[8] < 0) {
                            addScore(50000000L);
                        }
                        if (cheatMode && keyStates[9] < 0) {
                            grantBonus(0, 54);
                        }
                        if (cheatMode && keyStates[6] < 0) {
                            grantBonus(2, 60);
                            setBonusMode(17);
                        }
                        if (cheatMode && keyStates[10] < 0) {
                            grantBonus(3, 63);
                        }
                    }
                    // Adds 32 before shifting right by 6 to round to the nearest whole unit;
                    // positionX 13218 gives 13250 >> 6 = 207. onLift holds inside x 206 to 207 and
                    // y 334 to 338.
                    scratchW = positionX[0] + 32 >> 6;
                    scratchX = positionY[0] + 32 >> 6;
                    boolean onLift = scratchW >= 206 && scratchW <= 207 && scratchX >= 334 && scratchX <= 338;
                    // After 2000 ms of accumulated frame time, the strike count and both strike
                    // messages are cleared and the timer returns to -1.
                    if (!gameOver && messageTimer >= 0L) {
                        if (messageTimer >= 2000L) {
                            strikes = 0;
                            showWarning = false;
                            showGameOver = false;
                            messageElapsed = 0L;
                            messageTimer = -1L;
                            refreshText = true;
                        } else {
                            messageTimer += (long) elapsedMs;
                        }
                    }
                    // Action keys work only while the mover phase is 0, controls are on, unit 0 is
                    // off the lift, there are fewer than 3 strikes and the stage type is not 16.
                    // Keys 7, 8 and 1 are tested in that order, and only the first pressed one
                    // acts.
                    if (!gameOver && moverState[2] == 0 && controlsEnabled && !onLift && strikes < 3 && stageType != 16) {
                        if (keyStates[7] < 0 && !inputLocked) {
                            triggerAction(-1);
                        } else if (keyStates[8] < 0 && !inputLocked) {
                            triggerAction(1);
                        } else if (keyStates[1] < 0 && !inputLocked) {
                            triggerAction(0);
                        }
                        if (strikes == 3 && smallFont) {
                            gameOverPending = true;
                        }
                    }
                    if (resetCharge) {
                        charge = 0;
                        keyStates[5] = 0;
                        resetCharge = false;
                    }
                    // At 60 ms frames the charge reaches 1020 on the seventeenth frame and is
                    // capped at 1000. Any value that is not positive resets it below.
                    if (keyStates[5] > 0 && !inputLocked && !gameOver && (stageType == 8 || stageType == 10)) {
                        charge += elapsedMs;
                        if (charge > 1000) {
                            charge = 1000;
                        }
                        showHint = false;
                    }
                    if (keyStates[5] <= 0 && !gameOver) {
                        charge = 0;
                    }
                    if (keyStates[5] == 0 && !gameOver) {
                        releaseValue = 0;
                    }
                    // On the lift the player controls are off. Keys 1 and 2 move scrollY by 2
                    // within 2 to 108, and key 5 jumps it to 110.
                    if (onLift) {
                        controlsEnabled = false;
                        if (keyStates[1] > 0) {
                            scrollY -= 2;
                            if (scrollY < 2) {
                                scrollY = 2;
                            }
                        } else if (keyStates[2] > 0) {
                            scrollY += 2;
                            if (scrollY > 108) {
                                scrollY = 108;
                            }
                        } else if (keyStates[5] > 0) {
                            scrollY = 110;
                        }
                    } else {
                        controlsEnabled = true;
                        updateControls();
                    }
                    if (gameOver) {
                        haltUnits();
                    } else if (inputLocked) {
                        haltUnits();
                    } else if (!onLift) {
                        // rotateSelection receives the left and right key values unless key 2 is
                        // being held.
                        if (keyStates[2] <= 0) {
                            rotateSelection(keyStates[3], keyStates[4]);
                        }
                        int shift = 0;
                        if (keyStates[3] < 0) {
                            shift = -1;
                        } else if (keyStates[4] < 0) {
                            shift = 1;
                        }
                        // Rotate the three slot states left or right
                        boolean[] rotated = {false, false, false};
                        if (shift != 0) {
                            for (int slot = 0; slot < 3; slot++) {
                                // A target below zero is wrapped by adding 3. With shift 1, slot 0
                                // goes to 1, 1 to 2 and 2 to 0; with shift -1, slot 0 goes to 2.
                                // The separate array keeps the sources intact during the copy.
                                int target = slot + shift;
                                if (target < 0) {
                                    target += 3;
                                }
                                rotated[target % 3] = slotStates[slot];
                            }
                            for (int slot = 0; slot < 3; slot++) {
                                slotStates[slot] = rotated[slot];
                                // Each slot frame shows 0 for a true flag and 1 for a false one.
                                setSlotFrame(54 + slot, slotStates[slot] ? 0 : 1);
                            }
                        }
                    }
                    // Flash code: count in the top 4 bits, period in the next 4, colour below
                    boolean flashed = false;
                    if (flashCode != 0) {
                        // For a code of 0x23FF0000 this gives count 2, a period of 3 * 10 = 30 ms
                        // and the colour 0xFFFF0000 with full alpha forced on. The unsigned shift
                        // keeps the count positive.
                        scratchW = (flashCode & 0xf0000000) >>> 28;
                        scratchX = ((flashCode & 0xf000000) >>> 24) * 10;
                        scratchY = flashCode & 0xffffff | 0xff000000;
                        scratchZ = (int) (frameTime - flashStart);
                        // The flash ends after count * 2 * period ms, 120 ms in the example. A
                        // period of 0 ends it at once and so never reaches the modulo.
                        if (scratchZ >= scratchW * 2 * scratchX) {
                            flashCode = 0;
                        } else {
                            // Within each 2 * period cycle, the screen is flashed for the first
                            // half.
                            scratchZ %= 2 * scratchX;
                            if (scratchZ < scratchX) {
                                flashScreen(scratchY);
                                flashed = true;
                            }
                        }
                    }
                    boolean moved = false;
                    // A frame spent flashing skips all unit updates and drawing.
                    if (!flashed) {
                        boolean updateUnits = true;
                        boolean moveAll = true;
                        // Because && binds tighter than ||, the moveMode 6 and 7 exception applies
                        // only to phase 4. Phases 1 to 3 always freeze the units.
                        if (moverState[2] == 1 || moverState[2] == 2 || moverState[2] == 3 || moverState[2] == 4 && moveMode != 6 && moveMode != 7) {
                            updateUnits = false;
                            moveAll = false;
                        }
                        // Phases of 5 and above, including the packed delays, update the units
                        // without moving them. Phase -1 moves them without per-unit updates.
                        if (moverState[2] >= 5 && moverState[2] != -1) {
                            updateUnits = true;
                            moveAll = false;
                        } else if (moverState[2] == -1) {
                            updateUnits = false;
                            moveAll = true;
                        }
                        if (moveMode == 1) {
                            updateUnits = true;
                            moveAll = true;
                        }
                        if (updateUnits) {
                            for (int unit = 0; unit < unitCount; unit++) {
                                updateUnit(unit);
                            }
                        }
                        // inputCount was zeroed earlier in this frame, so unit keys are cleared
                        // when nothing has counted input or when the units are not moving.
                        if (inputCount == 0 || !moveAll) {
                            for (int unit = 0; unit < unitCount; unit++) {
                                unitKeys[unit] = '\0';
                            }
                        }
                        if (moveAll) {
                            moveUnits();
                        }
                        // Bonus 4 opens the roulette in state 102. Any other bonus is granted with
                        // frame 54 + 3 * bonus, so bonus 2 uses 60. Either way the message queue
                        // is emptied.
                        if (pendingBonus != -1 && moverState[2] != 1) {
                            if (pendingBonus == 4) {
                                state = 102;
                            } else {
                                grantBonus(pendingBonus, (byte) (54 + pendingBonus * 3));
                            }
                            messages.removeAllElements();
                        }
                        moved = false;
                        // The rest runs only if the bonus check has left the game in state 47.
                        if (state == 47) {
                            if (moveAll) {
                                checkCollisions();
                            }
                            updateEffects();
                            if (unitCount > 1) {
                                resolveUnitOverlap();
                            }
                            updateCamera();
                            if (!hudHidden) {
                                drawSideBar();
                            }
                            if (moverState[2] >= 5 && moverState[2] != -1) {
                                // Once the delay has run out, unit 0 within 5 units of (115, 138)
                                // or (84, 139) is sent to target 85 or 56 at speed 8960. The phase
                                // then returns to 0.
                                if (moverState[2] == 5) {
                                    scratchW = Math.abs((positionX[0] >> 6) - 115);
                                    scratchX = Math.abs((positionY[0] >> 6) - 138);
                                    if (scratchW < 5 && scratchX < 5) {
                                        moveTarget[0] = 85;
                                        moveSpeed[0] = 8960;
                                        startMove(0);
                                    } else {
                                        scratchW = Math.abs((positionX[0] >> 6) - 84);
                                        scratchX = Math.abs((positionY[0] >> 6) - 139);
                                        if (scratchW < 5 && scratchX < 5) {
                                            moveTarget[0] = 56;
                                            moveSpeed[0] = 8960;
                                            startMove(0);
                                        }
                                    }
                                    moverState[2] = 0;
                                } else {
                                    // Delay stored above the low three bits counts down by the frame time
                                    int wait = ((moverState[2] & ~7) >> 3) - elapsedMs;
                                    if (wait < 0) {
                                        wait = 0;
                                    }
                                    // 1605 packs 5 with 1605 >> 3 = 200 ms of delay. At 60 ms
                                    // frames this runs 200, 140, 80, 20 and then 0, and 0 leaves
                                    // exactly 5.
                                    moverState[2] = 5 | wait << 3;
                                }
                            }
                            // Moves unit 0 toward the target in entries 4 and 5. The distance is
                            // found with isqrt and rounded to units, then the offsets are divided
                            // by it to get a per-unit step. For a 10-unit gap, dx 640 gives
                            // distance 10 and step 64; speed 8960 rounds to 140, is capped at 10,
                            // and the unit arrives this frame.
                            if (moverState[2] == 4 || moverState[2] == 1) {
                                scratchW = (moverState[4] << 6) - positionX[0];
                                scratchX = (moverState[5] << 6) - positionY[0];
                                scratchY = isqrt(scratchW * scratchW + scratchX * scratchX);
                                scratchY = scratchY + 32 >> 6;
                                if (scratchY != 0) {
                                    scratchW /= scratchY;
                                    scratchX /= scratchY;
                                    scratchZ = Math.abs(moveSpeed[0]) + 32 >> 6;
                                    if (scratchZ < 1) {
                                        scratchZ = 1;
                                    }
                                    if (scratchZ > scratchY) {
                                        scratchZ = scratchY;
                                    }
                                    positionX[0] += scratchW * scratchZ;
                                    positionY[0] += scratchX * scratchZ;
                                    moved = true;
                                }
                            }
                            if (moverState[2] == 4 && !moved) {
                                // After arrival, phase 4 waits at least 20 frames and then for the
                                // arrivalWait rule: 0 nothing, 1 an empty queue, 2 the clip end, 3
                                // both. Wait values 4 and 5 need only moveMode other than 6, and
                                // they skip the 20-frame minimum.
                                if (moverState[3] >= 20 && (arrivalWait == 0 || arrivalWait == 1 && messages.size() == 0 || arrivalWait == 2 && clipFinished
                                        || arrivalWait == 3 && clipFinished && messages.size() == 0) || (arrivalWait == 4 || arrivalWait == 5) && moveMode != 6) {
                                    arrivalWait = 0;
                                    inputLocked = false;
                                    // Return to the packed phase 5 with a 200 ms delay, and head
                                    // for target 64 unless the mover is already there.
                                    moverState[2] = 1605;
                                    if (moverState[4] != 64) {
                                        moveTarget[0] = 64;
                                        moveSpeed[0] = 8960;
                                        startMove(0);
                                    }
                                } else {
                                    moverState[3]++;
                                }
                            }
                        }
                    }
                    if (state == 47 && !flashed) {
                        if (moverState[2] == 1 && !moved) {
                            drawHud(false);
                        } else {
                            boolean hasMessages = messages.size() > 0;
                            if (!hasMessages) {
                                messageQueued = false;
                            }
                            // A pending event is handled only when the unit is not moving: state
                            // 69 runs first and nextState 66 follows.
                            if (pendingEvent >= 0 && !moved) {
                                drawHud(false);
                                state = 69;
                                nextState = 66;
                            } else if (strikes == 3) {
                                if (gameOver) {
                                    setBonusMode(0);
                                    comboTimer = 0;
                                    comboCount = 0;
                                    comboActive = false;
                                }
                                stickyMessage = false;
                                if (refreshText) {
                                    showGameOver = true;
                                }
                                if (showGameOver) {
                                    gameOver = true;
                                    clearHeader();
                                    drawTextBytes(texts[15], 0, 6, 120, 10, 17);
                                    showGameOver = false;
                                    playSound(19, 1, 80);
                                    if (!refreshText) {
                                        recordResult();
                                        showEnding(4);
                                    }
                                }
                                drawHud(true);
                                messageElapsed += (long) elapsedMs;
                                refreshText = false;
                            } else if (strikes == 2) {
                                stickyMessage = false;
                                if (refreshText) {
                                    showWarning = true;
                                }
                                if (showWarning) {
                                    clearHeader();
                                    drawTextBytes(texts[17], 0, 6, 120, 10, 17);
                                    showWarning = false;
                                    // On a warning shown without a refresh, messageElapsed
                                    // restarts from 0.
                                    if (!refreshText) {
                                        messageElapsed = 0L;
                                    }
                                }
                                drawHud(true);
                                messageElapsed += (long) elapsedMs;
                                if (messageElapsed >= 2000L) {
                                    refreshText = true;
                                }
                                refreshText = false;
                            } else if (alertActive) {
                                stickyMessage = false;
                                // A pending alert is shown once. After that, updateAlert is polled
                                // each frame until it reports the alert finished.
                                if (alertPending) {
                                    showAlert(alertTitle, alertText, alertType);
                                    alertPending = false;
                                    clearHeader();
                                } else if (updateAlert(false)) {
                                    alertActive = false;
                                }
                                drawHud(true);
                            } else if (hasMessages && !moved) {
                                // The first characters of a queued message select how it is shown
                                String message = (String) messages.elementAt(0);
                                char kind = message.charAt(0);
                                // The duration marker is the character after the kind: index 1, or
                                // index 2 when the message starts with ']'. A '.' there gives 800
                                // ms and anything else 2000 ms, so "&.x" lasts 800 ms.
                                messageDuration = message.charAt(kind != ']' ? 1 : 2) == '.' ? 800 : 2000;
                                if (moverState[2] != 3) {
                                    drawHud(moverState[2] != -1);
                                }
                                // An expired message is removed, together with its partner when
                                // paired. The header is refreshed, and the timer restarts only if
                                // more messages remain.
                                if (messageTime >= messageDuration) {
                                    if (flashing) {
                                        flashing = false;
                                    }
                                    if (!pairedMessage) {
                                        messages.removeElementAt(0);
                                    } else {
                                        messages.removeElementAt(0);
                                        if (messages.size() > 0) {
                                            messages.removeElementAt(0);
                                        }
                                        pairedMessage = false;
                                    }
                                    refreshText = true;
                                    if (messages.size() > 0) {
                                        messageTime = 0;
                                    }
                                } else {
                                    // The header is redrawn while blinking, on a message's first
                                    // frame, on a refresh request or during a flash. Otherwise
                                    // only the timers advance.
                                    if (blinkTime >= 0 || messageTime == 0 || refreshText || flashing) {
                                        char marker;
                                        // With a ']' prefix the real kind is the second character,
                                        // and ']' is kept as the marker.
                                        if (kind == ']') {
                                            kind = message.charAt(1);
                                            marker = ']';
                                        } else {
                                            marker = kind;
                                        }
                                        // Kinds '&', '%' and '!' blink for 300 ms from the first
                                        // frame; every other kind gets blinkTime -1.
                                        if (kind != '&' && kind != '%' && kind != '!') {
                                            blinkTime = -1;
                                        } else if ((kind == '&' || kind == '!' || kind == '%') && messageTime == 0) {
                                            blinkTime = 300;
                                        }
                                        refreshText = false;
                                        if (stageType != 16) {
                                            clearHeader();
                                        }
                                        textVisible = true;
                                        if ((kind == '&' || kind == '!' || kind == '%') && blinkTime > 0) {
                                            // While blinking, the text is visible on two frames of
                                            // every four.
                                            textVisible = frameTick % 4 < 2;
                                        }
                                        char style = marker;
                                        // Routing: '?', '[' and sticky messages, plus visible '&',
                                        // '@', '|' and '!', take the header branch further down.
                                        // Visible ']', '*', '%' and '~' become number counters;
                                        // everything else is drawn as plain text.
                                        if (style != '?' && style != '[' && !stickyMessage
                                                && (!textVisible || style != '&' && style != '@' && style != '|' && style != '!')) {
                                            if (style != '~' && (!textVisible || style != ']' && style != '*' && style != '%')) {
                                                if (textVisible) {
                                                    if (!pairedMessage) {
                                                        drawText(message, 0, 6, 120, 10, 17);
                                                    } else {
                                                        String second = (String) messages.elementAt(1);
                                                        drawTextPair(pairedLayout, message, second);
                                                    }
                                                }
                                            } else {
                                                if (style == ']') {
                                                    // Layout is ]K.nSdigits...rest, with the digit count
                                                    // at index 3 and a separator at index 4. For "]%.4
                                                    // 1234pts" the text becomes formatNumber("1234")
                                                    // followed by " pts", the digit count 4 gives
                                                    // scratchB 1, and scratchZ ends as 12 - 4 = 8.
                                                    int digits = Character.digit(message.charAt(3), 10);
                                                    scratchZ = message.substring(5, 5 + digits).length();
                                                    text = new StringBuffer().append(formatNumber(message.substring(5, 5 + digits), ","))
                                                            .append(message.charAt(4))
                                                            .append(message.substring(5 + digits, message.length())).toString();
                                                    style = message.charAt(1);
                                                    scratchB = 0;
                                                    // scratchB is 1 for 4 to 7 characters and 2 for more
                                                    // than 7. Each step widens the centring by 6 pixels.
                                                    if (scratchZ > 7) {
                                                        scratchB = 2;
                                                    } else if (scratchZ > 3) {
                                                        scratchB = 1;
                                                    }
                                                    scratchZ = message.length() - 4;
                                                } else {
                                                    // A non-digit at index 2 is kept as a prefix before
                                                    // the formatted number and counts as one character.
                                                    // For "*.$500", scratchZ is 4; for "*.500", scratchZ
                                                    // is 3 and scratchB is 0.
                                                    if (!Character.isDigit(message.charAt(2))) {
                                                        text = message.substring(3, message.length());
                                                        scratchZ = text.length() + 1;
                                                        text = new StringBuffer().append(message.substring(2, 3))
                                                                .append(formatNumber(text, ",")).toString();
                                                    } else {
                                                        text = message.substring(2, message.length());
                                                        scratchZ = text.length();
                                                        text = formatNumber(text, ",");
                                                    }
                                                    scratchB = 0;
                                                    if (scratchZ > 7) {
                                                        scratchB = 2;
                                                    } else if (scratchZ > 3) {
                                                        scratchB = 1;
                                                    }
                                                }
                                                scratchX = text.length();
                                                // Centres around x 120 using 12-pixel characters for
                                                // the small font and 16 otherwise. Three large
                                                // characters start at 120 - 48 / 2 = 96.
                                                scratchY = 120 - (scratchZ * (smallFont ? 12 : 16) + scratchB * 6) / 2;
                                                if (style != '~' && !flashing) {
                                                    drawCounterText();
                                                } else {
                                                    // Each redraw counts flashCount down, alternating a
                                                    // filled header on even values with a cleared one on
                                                    // odd values. Once it goes below zero, the counter
                                                    // text is drawn and flashing stops.
                                                    flashCount--;
                                                    flashing = true;
                                                    if (flashCount >= 0) {
                                                        if (flashCount % 2 == 0) {
                                                            graphics.setColor(16769451);
                                                            graphics.setClip(0, 0, 240, 34);
                                                            graphics.fillRect(0, 0, 240, 34);
                                                        } else {
                                                            clearHeader();
                                                        }
                                                    } else {
                                                        flashing = false;
                                                        drawCounterText();
                                                    }
                                                }
                                            }
                                        } else {
                                            String body = message.substring(2, message.length());
                                            if (style == '|') {
                                                playHeaderEffect();
                                            }
                                            // Only a '!' message stays sticky after it is drawn,
                                            // and '|' also plays the header effect.
                                            stickyMessage = style == '!';
                                            if (style != '[' && !flashing) {
                                                if (style == '?') {
                                                    // '?' messages alternate on each redraw between a
                                                    // cleared header and a filled one with different
                                                    // drawing arguments.
                                                    if (questionShown) {
                                                        clearHeader();
                                                        drawHeaderText(body, 4, 0);
                                                    } else {
                                                        fillHeader(0);
                                                        drawHeaderText(body, 4, 2);
                                                    }
                                                    questionShown = !questionShown;
                                                } else {
                                                    showHeaderMessage(body);
                                                }
                                            } else {
                                                flashCount--;
                                                flashing = true;
                                                if (flashCount >= 0) {
                                                    if (flashCount % 2 == 0) {
                                                        graphics.setColor(16769451);
                                                        graphics.setClip(0, 0, 240, 34);
                                                        graphics.fillRect(0, 0, 240, 34);
                                                    } else {
                                                        clearHeader();
                                                    }
                                                } else {
                                                    flashing = false;
                                                    // The body "#Cdummy" is never shown. messageTime
                                                    // jumps to the duration so that the next frame
                                                    // removes it.
                                                    if (body.compareTo("#Cdummy") != 0) {
                                                        showHeaderMessage(body);
                                                    } else {
                                                        messageTime = messageDuration;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    messageTime += elapsedMs;
                                    // After a blink runs out, blinkTime rests at 0 for one frame,
                                    // which forces a final visible redraw, and then becomes -1.
                                    if (blinkTime == 0) {
                                        blinkTime = -1;
                                    } else {
                                        blinkTime -= elapsedMs;
                                        if (blinkTime < 0) {
                                            blinkTime = 0;
                                        }
                                    }
                                }
                            } else {
                                // With no message to show, the HUD and ticker are drawn. The HUD
                                // argument depends on the mover phase and on arrivalWait.
                                if (moverState[2] != 3 && moverState[2] != -1) {
                                    drawHud(arrivalWait != 5);
                                } else if (moverState[2] == -1) {
                                    drawHud(false);
                                }
                                drawTicker();
                            }
                        }
                        // Sprite playback for the mover's outbound phase 1 and return phase 3. The
                        // door is drawn over it when the relevant x is 141.
                        if ((moverState[2] == 1 || moverState[2] == 3) && !moved) {
                            if (moverState[2] == 1 && !moverSprite.finished) {
                                // A target x of 110 marks the sprite finished at once, so nothing
                                // is drawn for it.
                                if (moverState[4] == 110) {
                                    moverSprite.finished = true;
                                } else {
                                    moverSprite.draw(moverState[4] + 12, moverState[5] - scrollY + 34 + 2);
                                }
                                if (moverState[4] == 141) {
                                    doorSprite.draw(81 - scrollX + 12 + 1, 205 - scrollY + 34 + 2);
                                }
                            } else if (moverState[2] == 3 && !moverSprite.finished) {
                                drawHud(false);
                                moverSprite.draw(moverState[0] + 12, moverState[1] - scrollY + 34 + 2);
                                if (moverState[4] == 141) {
                                    doorSprite.draw(81 - scrollX + 12 + 1, 205 - scrollY + 34 + 2);
                                }
                            }
                            if (moverSprite.finished) {
                                // The return finishes under the returnWait rule, which uses the
                                // same values as arrivalWait. The mover then goes back to the
                                // delayed phase 1605, heads for target 64 at speed 1000, and
                                // starts the door animation if it is closed at home x 141.
                                if (moverState[2] == 3 && (returnWait == 0 || returnWait == 1 && messages.size() == 0 || returnWait == 2 && clipFinished
                                        || returnWait == 3 && clipFinished && messages.size() == 0 || (returnWait == 4 || returnWait == 5) && moveMode != 6)) {
                                    returnWait = 0;
                                    playJingle(10, 1, 10);
                                    inputLocked = false;
                                    moverState[2] = 1605;
                                    moveTarget[0] = 64;
                                    moveSpeed[0] = 1000;
                                    startMove(0);
                                    if (!doorOpen && moverState[0] == 141) {
                                        doorSprite.setAnimation(121);
                                        doorFrame = 0;
                                        doorTimer = 0;
                                    }
                                } else if (moverState[2] == 1) {
                                    // On arrival it plays arrivalSound, or sound 1 when that is
                                    // -1, and then picks the next phase: 2 if an event is pending,
                                    // 0 or 3 normally, and -1 when waiting under rule 4 or 5 while
                                    // moveMode is 6.
                                    playSound(arrivalSound != -1 ? arrivalSound : 1, 1, 10);
                                    if (pendingEvent != -1) {
                                        moverState[2] = 2;
                                        moverState[3] = 0;
                                    } else if (returnWait != 4 && returnWait != 5 || moveMode != 6) {
                                        // A home x of -1 means there is nowhere to return to, so
                                        // the stage is deactivated and the camera goes back to
                                        // unit 0.
                                        if (moverState[0] == -1) {
                                            moverState[2] = 0;
                                            setUnitState(0);
                                            setStageActive(false);
                                            setCameraTarget(0);
                                        } else {
                                            moverState[2] = 3;
                                            moverSprite.setAnimation(3);
                                        }
                                    } else {
                                        moverState[2] = -1;
                                    }
                                    // The velocities of unit 0 are kept only in moveMode 6.
                                    if (moveMode != 6) {
                                        velocityX[0] = 0;
                                        velocityY[0] = 0;
                                    }
                                    inputLocked = false;
                                    // Snaps unit 0 to the home coordinates, shifting left by 6
                                    // into fixed point.
                                    if (moverState[0] != -1) {
                                        positionX[0] = moverState[0] << 6;
                                        positionY[0] = moverState[1] << 6;
                                    }
                                }
                            }
                        }
                        if (hintActive) {
                            stickyMessage = false;
                            String hint;
                            // The hint shows texts 133, 134 and 135 in turn for up to 5 s each,
                            // measured from hintStart, and then ends with a blank status.
                            if (currentTime - hintStart <= 5000L) {
                                hint = getText(133);
                            } else if (currentTime - hintStart <= 10000L) {
                                hint = getText(134);
                            } else if (currentTime - hintStart <= 15000L) {
                                hint = getText(135);
                            } else {
                                hintActive = false;
                                hint = " ";
                            }
                            setStatusText(hint, false);
                        }
                        if (countdown != -32768L) {
                            lastCountdown = countdown;
                            // The header refreshes only when the whole-second value changes: 3010
                            // ms is 3, and after a 60 ms frame 2950 ms is 2.
                            scratchW = (int) countdown / 1000;
                            countdown -= (long) elapsedMs;
                            scratchX = (int) countdown / 1000;
                            if (scratchW != scratchX) {
                                refreshText = true;
                            }
                        }
                        // The bonus display flag is cleared 3 s after bonusShownTime.
                        if (currentTime - bonusShownTime > 3000L && bonusShown) {
                            bonusShown = false;
                        }
                        updateTimers(elapsedMs);
                    }
                    if (scrollX != 0) {
                        clipPlayArea();
                        graphics.setColor(0);
                        // A negative horizontal scroll leaves an uncovered strip -scrollX pixels
                        // wide at the left, which is filled black.
                        if (scrollX < 0) {
                            graphics.fillRect(0, 0, -scrollX, 294);
                        }
                        if (scrollX > 0) {
                            return;
                        }
                    }
                    break;
                }
                // Reached only when the guard at the top of state 47 skipped the frame logic.
                flushScreen();
                fullRedraw = false;
                return;
            case 48:
                return;
            // End of round: halts the units, stores the current player's data, plays clip 6 and
            // waits for it in state 87.
            case 86:
                {
                    haltUnits();
                    stickyMessage = false;
                    endRound();
                    syncPlayerData(true, currentPlayer);
                    loadVideo("/VIDEO_OPTIONAL.pak", 0);
                    playVideoClip(6, 14, 2, 2, 1, 2, 2);
                    state = 87;
                    return;
                }
            case 87:
                // A reinit request restores the video, redraws the screen and restarts the round
                // end at state 86.
                if (needsReinit) {
                    restoreVideo();
                    clearHeader();
                    drawHud(false);
                    setCommandLabel(" ");
                    setStatusText(" ", false);
                    playMusic(3, 1, 100);
                    state = 86;
                }
                restartScript();
                if (clipFinished) {
                    state = 88;
                    return;
                }
                break;
            case 88:
                state = 95;
                return;
            // Waits 2000 ms of accumulated frame time before starting the last-chance clip.
            case 89:
                {
                    if (waitTimer < 2000L) {
                        waitTimer += (long) elapsedMs;
                        return;
                    }
                    stickyMessage = false;
                    clearHeader();
                    drawHud(false);
                    resetClip();
                    graphics.setColor(0);
                    graphics.fillRect(0, 286, 240, 8);
                    loadVideo("/VIDEO_LCHANCE.pak", 0);
                    playVideoClip(0, 14, 2, 2, 1, 2, 2);
                    state = 90;
                    // Last chance: a random digit against the last two digits of the score
                    scratchW = randomInt(0, 9);
                    text = Long.toString(score);
                    // Takes the last two digits of the score as text, so 1234 gives scratchX 3 and
                    // scratchY 4. A score below 10 uses 0 for the tens digit, and 7 gives 0 and 7.
                    scratchX = score >= 10L ? Character.digit(text.charAt(text.length() - 2), 10) : 0;
                    scratchY = score >= 1L ? Character.digit(text.charAt(text.length() - 1), 10) : 0;
                    scratchZ = 0;
                    return;
                }
            case 90:
                if (needsReinit) {
                    restoreVideo();
                    clearHeader();
                    drawBackground();
                    drawHud(false);
                }
                restartScript();
                // Keys 3, 4 or 5 move the clip forward to stage 3 if it has not passed it yet.
                if ((keyStates[3] < 0 || keyStates[5] < 0 || keyStates[4] < 0) && clipStage < 3) {
                    clipStage = 3;
                }
                // Digit frames are 15 + digit, so frame 15 draws 0.
                digitSprite.drawFrame(20, 8, 2, 3, 15 + scratchX, 0);
                digitSprite.drawFrame(32, 8, 2, 3, 15 + scratchY, 0);
                if (clipStage == 5) {
                    // The random digit must match the tens digit scratchX. A miss starts the music
                    // on frame 4, and after 30 frames a hit goes to state 92 and a miss back to
                    // the round end in 86.
                    if (scratchZ == 4 && scratchW != scratchX) {
                        playMusic(20, 1, 90);
                    }
                    digitSprite.drawFrame(53, 8, 2, 3, 15 + scratchW, 0);
                    digitSprite.drawFrame(65, 8, 2, 3, 15, 0);
                    if (scratchZ >= 30) {
                        if (scratchW == scratchX) {
                            lastChanceWon = true;
                            state = 92;
                            return;
                        }
                        playMusic(3, 1, 100);
                        resetSession();
                        state = 86;
                        return;
                    }
                    scratchZ++;
                    return;
                }
                break;
            case 92:
                scratchW = 0;
                clearHeader();
                state = 93;
                return;
            // Restarts the stage, queues text 112 as a "#C" message and plays a jingle before play
            // resumes.
            case 93:
                prepareStage(true, 1);
                queueMessage(new StringBuffer().append("#C").append(getText(112)).toString(), false);
                playJingle(1, 1, 100);
                state = 94;
                return;
            case 94:
                {
                    loadVideo("/VIDEO_BASIC2.pak", 0);
                    setStageActive(true);
                    // Marks the last chance as used, so state 116 will not offer it again.
                    lastChanceUsed = true;
                    stageReady = false;
                    state = 47;
                    return;
                }
            case 95:
                {
                    state = 96;
                    openDialog(true, true, -1, 1);
                    loadVideo("/VIDEO_BASIC.pak", 0);
                    playVideoClip(0, 14, 2, 2, 1, 2, 2);
                    scratchB = 0;
                    bestScore = 0L;
                    // Loads each player's data in turn and compares the shared score. A strict >
                    // keeps the earlier player on a tie, and scratchB holds that player's
                    // zero-based index.
                    for (int player = 0; player < playerCount; player++) {
                        syncPlayerData(false, player + 1);
                        if (score > bestScore) {
                            bestScore = score;
                            scratchB = player;
                        }
                    }
                    break;
                }
            case 96:
                {
                    if (needsReinit) {
                        stopSound(0);
                        clearHeader();
                        repaintRegion(0, 36, 240, 286);
                        try {
                            setCommandLabel(new String(texts[1], "ISO8859_1"));
                        } catch (UnsupportedEncodingException ex) {}
                        playVideoClip(0, 14, 2, 2, 1, 2, 2);
                    }
                    resetClip();
                    repaintRegion(80, 2, 240, 34);
                    restartScript();
                    // Shows bestScore while the clip is before stage 2 and the top table score
                    // afterwards. Key 5 or 14 moves on.
                    drawScore(clipStage < 2 ? bestScore : highScores[2]);
                    if (keyStates[5] >= 0 && keyStates[14] >= 0) {
                        break;
                    }
                    state = 97;
                    return;
                }
            case 97:
                state = 98;
                return;
            case 98:
                {
                    stickyMessage = false;
                    text = null;
                    try {
                        text = new String(texts[20], "ISO8859_1");
                        subText = new String(texts[106], "ISO8859_1");
                        subText = subText.toLowerCase();
                    } catch (UnsupportedEncodingException ex) {}
                    // With several players the caption names the winner with a one-based number.
                    if (playerCount != 1) {
                        text = new StringBuffer().append(text).append(", ").append(subText).append(" ")
                                .append(String.valueOf(scratchB + 1)).toString();
                    }
                    try {
                        setStatusText(new String(texts[129], "ISO8859_1"), false);
                        setCommandLabel(new String(texts[128], "ISO8859_1"));
                    } catch (UnsupportedEncodingException ex) {}
                    // Finds the table slot to replace. With scores {100, 200, 300}, a best of 250
                    // beats index 1 and is entered as "2nd:"; a score that beats none returns to
                    // state 42.
                    if (bestScore > highScores[2]) {
                        scratchW = 2;
                        subText = "1st:";
                        state = 99;
                    } else if (bestScore > highScores[1]) {
                        scratchW = 1;
                        subText = "2nd:";
                        state = 99;
                    } else if (bestScore > highScores[0]) {
                        scratchW = 0;
                        subText = "3rd:";
                        state = 99;
                    } else {
                        setCommandLabel(" ");
                        setStatusText(" ", false);
                        state = 42;
                    }
                    scratchX = 0;
                    if (nameChars != null) {
                        nameChars = null;
                    }
                    // The editor always starts on position 0 of a fresh three-character name.
                    nameChars = new byte[3];
                    nameChars[0] = 95;
                    nameChars[1] = 95;
                    nameChars[2] = 95;
                    return;
                }
            case 99:
                {
                    // High score name entry
                    clearHeader();
                    if (needsReinit) {
                        restoreVideo();
                        drawHud(false);
                        setCommandLabel(" ");
                        setStatusText(" ", false);
                    }
                    drawText(text, 0, 5, 34, 6, 20);
                    drawText(subText, 0, 5, 125, 18, 20);
                    String name = new String(nameChars);
                    for (int pos = 0; pos < 3; pos++) {
                        boolean visible = true;
                        // The character being edited blinks, visible on two frames of every four.
                        if (pos == scratchX) {
                            visible = frameTick % 4 < 2;
                        }
                        if (visible) {
                            drawText(name.substring(pos, pos + 1), 0, 5, 165 + 17 * pos, 18, 20);
                        }
                    }
                    if (keyStates[1] < 0) {
                        nameChars[scratchX]++;
                    }
                    if (keyStates[2] < 0) {
                        nameChars[scratchX]--;
                    }
                    // Wrap the edited character within space, digits and capital letters
                    byte ch = nameChars[scratchX];
                    // The cycle is space, 0 to 9, A to Z. Z + 1 becomes space, space + 1 becomes
                    // 0, 9 + 1 becomes A, A - 1 becomes 9, 0 - 1 becomes space and space - 1
                    // becomes Z. A still-unset 95 moves to A or Z.
                    if (ch != 95) {
                        if (ch == 96) {
                            nameChars[scratchX] = 65;
                        } else if (ch == 94) {
                            nameChars[scratchX] = 90;
                        } else if (ch == 31) {
                            nameChars[scratchX] = 90;
                        } else if (ch == 33) {
                            nameChars[scratchX] = 48;
                        } else if (ch > 57 && ch < 64) {
                            nameChars[scratchX] = 65;
                        } else if (ch >= 48) {
                            if (ch < 65 && ch > 56) {
                                nameChars[scratchX] = 57;
                            } else if (ch > 90) {
                                nameChars[scratchX] = 32;
                            }
                        } else {
                            nameChars[scratchX] = 32;
                        }
                    }
                    if (keyStates[5] < 0 || keyStates[14] < 0) {
                        if (scratchX == 2) {
                            // Confirming on the last position inserts the entry. Lower ranks shift
                            // down first; with slot 1, entry 0 takes entry 1's values and the old
                            // lowest entry is dropped.
                            for (int rank = 0; rank < scratchW; rank++) {
                                highScores[rank] = highScores[rank + 1];
                                highScoreNames[rank] = highScoreNames[rank + 1];
                            }
                            highScores[scratchW] = score;
                            if (highScoreNames[scratchW] != null) {
                                highScoreNames[scratchW] = null;
                            }
                            highScoreNames[scratchW] = new String(nameChars);
                            // The table is saved before leaving, and state 100 gets scratchW = 30
                            // as its countdown in ms.
                            saveHighScores(true);
                            state = 100;
                            scratchW = 30;
                        }
                        if (scratchX < 2) {
                            scratchX++;
                        }
                    }
                    // Key 13 steps back one position; at position 0 it does nothing.
                    if (keyStates[13] < 0 && scratchX > 0) {
                        scratchX--;
                        return;
                    }
                    break;
                }
            case 100:
                {
                    clearHeader();
                    drawTextBytes(texts[19], 0, 5, 120, 12, 17);
                    // The display ends once the 30 ms countdown falls to zero or below, or when
                    // key 5 is pressed.
                    scratchW -= elapsedMs;
                    if (scratchW > 0 && keyStates[5] >= 0) {
                        break;
                    }
                    state = 42;
                    return;
                }
            // Starts the bonus roulette: plays its clip, draws a weighted result in advance and
            // sets the spin counters for states 103 and 104.
            case 102:
                {
                    headerFlashed = false;
                    comboCount = -1;
                    stickyMessage = false;
                    System.gc();
                    playVideoClip(74, 14, 2, 2, 1, 2, 2);
                    try {
                        setCommandLabel(new String(texts[124], "ISO8859_1"));
                        setStatusText(" ", false);
                    } catch (UnsupportedEncodingException ex) {}
                    clearHeader();
                    state = 103;
                    // Weighted random pick among the bonuses still available
                    int pick = -1;
                    pickLoop:
                    while (true) {
                        scratchZ = pick;
                        // The labelled continue restarts with scratchZ set to the pick, so the
                        // draw repeats until the pick is available. A value in [running sum, sum +
                        // weight) selects that bonus, and bonus 14 takes everything up to 65536; a
                        // value outside every bucket simply draws again.
                        while (scratchZ == -1 || !rouletteAvailable[scratchZ]) {
                            scratchX = randomInt(0, 65536);
                            scratchY = 0;
                            for (int bonus = 0; bonus < 15; bonus++) {
                                scratchA = scratchY + rouletteWeights[bonus];
                                if (bonus == 14) {
                                    scratchA = 65536;
                                }
                                if (scratchX >= scratchY && scratchX < scratchA) {
                                    pick = bonus;
                                    continue pickLoop;
                                }
                                scratchY += rouletteWeights[bonus];
                            }
                        }
                        rouletteResult = scratchZ;
                        // The spin starts on a random item, changes every 2 frames, slows over 20
                        // spin frames and opens with a 30-frame caption.
                        rouletteIndex = randomInt(0, 15);
                        rouletteStep = 2;
                        rouletteSpin = 20;
                        rouletteTimer = 30;
                        playLoop(2, 100, 2);
                        return;
                    }
                }
            case 103:
                // A true result from trySaveState ends the frame without any roulette work.
                if (trySaveState(103)) {
                    return;
                }
                if (clipFinished) {
                    clearHeader();
                    // After the clip, texts[123] is shown for 30 frames, and then the fast spin
                    // starts with an 80-frame timer.
                    if (rouletteTimer > 0) {
                        rouletteTimer--;
                        drawTextBytes(texts[123], 0, 5, 120, 6, 17);
                        return;
                    }
                    playSound(10, 1, 100);
                    rouletteTimer = 80;
                    state = 104;
                    return;
                }
                restartScript();
                return;
            case 104:
                if (trySaveState(104)) {
                    return;
                }
                if (refreshText) {
                    clearHeader();
                    drawHud(false);
                    refreshText = false;
                }
                if (fullRedraw) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 34, 13, 260);
                    graphics.fillRect(227, 34, 12, 260);
                    try {
                        setCommandLabel(new String(texts[124], "ISO8859_1"));
                        setStatusText(" ", false);
                    } catch (UnsupportedEncodingException ex) {}
                    fullRedraw = false;
                }
                // A negative timer means the slowing phase. The header flashes first, the item
                // changes only when rouletteSpin is a multiple of rouletteStep, and rouletteStep
                // grows every 20 spin frames, so the changes become less frequent.
                if (rouletteTimer < 0) {
                    if (!headerFlashed) {
                        releaseSprites();
                        headerFlashed = true;
                        graphics.setClip(0, 0, 240, 34);
                        graphics.setColor(16756778);
                        graphics.fillRect(0, 0, 240, 34);
                        rouletteStep += 2;
                    } else if (rouletteSpin % rouletteStep == 0 && (rouletteSpin > 0 || rouletteSpin < -30)) {
                        clearHeader();
                        drawRouletteItem(rouletteIndex);
                        rouletteIndex = (rouletteIndex + 1) % 15;
                    }
                    rouletteSpin--;
                    if (rouletteSpin % 20 == 0) {
                        rouletteStep++;
                    }
                    if (rouletteSpin == 0) {
                        headerFlashed = false;
                    }
                    // From spin 0 to -30 the header flashes once with a sound, and after that the
                    // result blinks on even frames.
                    if (rouletteSpin <= 0 && rouletteSpin >= -30) {
                        if (!headerFlashed) {
                            headerFlashed = true;
                            graphics.setClip(0, 0, 240, 34);
                            graphics.setColor(16756778);
                            graphics.fillRect(0, 0, 240, 34);
                            playSound(8, 1, 100);
                            return;
                        }
                        if (frameCount % 2 == 0) {
                            clearHeader();
                            drawRouletteItem(rouletteResult);
                            return;
                        }
                        break;
                    }
                    // Below -30 the roulette ends and the bonus is applied in state 105.
                    if (rouletteSpin < -30) {
                        try {
                            setCommandLabel(new String(texts[125], "ISO8859_1"));
                            setStatusText(" ", false);
                        } catch (UnsupportedEncodingException ex) {}
                        state = 105;
                        releaseSprites();
                        return;
                    }
                    break;
                }
                // Fast phase: the item advances every other frame. A key value of exactly 1 stops
                // it on the item shown, which replaces the pre-drawn result.
                if (frameCount % 2 == 0) {
                    clearHeader();
                    drawRouletteItem(rouletteIndex);
                    rouletteIndex = (rouletteIndex + 1) % 15;
                }
                if (keyStates[5] == 1 || keyStates[3] == 1 || keyStates[4] == 1) {
                    rouletteResult = rouletteIndex;
                    rouletteTimer = -20;
                }
                if (rouletteTimer == 80) {
                    playSound(10, 1, 100);
                }
                // Without a key press, the timer runs from 80 to 0 and then jumps to -20, which
                // starts the slowing phase on the result drawn in state 102.
                if (rouletteTimer != 0) {
                    rouletteTimer--;
                    return;
                }
                rouletteTimer = -20;
                return;
            case 105:
                // Makes every bonus available again except the one just won, so the same bonus
                // cannot be drawn twice in a row.
                for (int bonus = 0; bonus < 15; bonus++) {
                    rouletteAvailable[bonus] = true;
                }
                rouletteAvailable[rouletteResult] = false;
                lastBonus = rouletteResult;
                applyBonus(4);
                try {
                    setCommandLabel(new String(texts[124], "ISO8859_1"));
                    setStatusText(" ", false);
                } catch (UnsupportedEncodingException ex) {}
                state = 47;
                refreshText = true;
                break;
            case 114:
                stickyMessage = false;
                clearHeader();
                drawHud(false);
                state = 116;
                return;
            case 115:
                return;
            case 116:
                // A single player who has not yet used the last chance gets it in state 89;
                // otherwise the round ends in state 86.
                if (!lastChanceUsed && playerCount == 1) {
                    clearHeader();
                    try {
                        showHeaderMessage(new String(texts[113], "ISO8859_1"));
                    } catch (UnsupportedEncodingException ex) {}
                    waitTimer = 0L;
                    state = 89;
                    playMusic(12, 1, 100);
                    return;
                }
                playMusic(3, 1, 100);
                state = 86;
                return;
            case 118:
                cursorIndex = 0;
                state = 35;
                return;
            case 120:
                {
                    stickyMessage = false;
                    clearHeader();
                    drawHud(false);
                    setBonusMode(17);
                    state = 121;
                    // Starts a 9000 ms countdown through countdownTimer and then runs the continue
                    // screen in state 121.
                    countdownTimer(0, 9000, 0);
                    return;
                }
            case 121:
                drawTicker();
                if (countdown != -32768L) {
                    lastCountdown = countdown;
                    scratchW = (int) countdown / 1000;
                    countdown -= (long) elapsedMs;
                    scratchX = (int) countdown / 1000;
                    if (scratchW != scratchX) {
                        refreshText = true;
                    }
                }
                // When countdownTimer reports the end, player 1 of a two-player game hands over to
                // player 2; otherwise the game moves to state 114. Calling countdownTimer with
                // -32768 then resets it.
                if (countdownTimer(1, 0, 0)) {
                    if (currentPlayer == 1 && playerCount == 2) {
                        switchPlayer();
                        setStageActive(true);
                        stageReady = false;
                        state = 47;
                    } else {
                        state = 114;
                    }
                    countdownTimer(-32768, 0, 0);
                    return;
                }
                // Key 5 continues play. It uses up a continue when any remain, reloads the video
                // and clamps a negative retryLevel to 0.
                if (keyStates[5] < 0) {
                    if (continues > 0) {
                        continues--;
                    }
                    loadVideo("/VIDEO_BASIC2.pak", 0);
                    setStageActive(true);
                    stageReady = false;
                    state = 47;
                    if (retryLevel < 0) {
                        retryLevel = 0;
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }
}
