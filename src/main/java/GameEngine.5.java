/*
 * Holds the game's shared state as static fields on a GameCanvas that also implements Runnable,
 * and drains a buffer of 16-bit commands through runScript. Each buffered entry is split into a
 * command code and a small argument and filtered by its top bits and by easyMode. It is then
 * dispatched by code and by the current gameMode to award points, flip lit flags and move gameMode
 * between its numbered states. Many codes work in arm-then-consume pairs whose flags persist
 * between calls, so the order in which codes arrive changes the result. After each batch a pending
 * dirty flag triggers finishLevel(true) and the buffer count is reset.
 */
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Almost every field is static, so one copy of the game state is shared by every instance and can
 * be read and written by the static runScript. Only the two seven-entry int arrays, frameCounter2
 * and scrollY belong to an instance.
 */
public final class GameEngine extends GameCanvas implements Runnable {

    int[] drawDottedBorder = {3, 3, 41, 41, 68, 4, 40};
    int[] colorTable = {23, 23, 23, 23, 124, 74, 32};
    static byte soundMode;
    static int coinCount;
    static boolean soundOn2;
    static int cursorX2;
    static long[] saveData;
    int frameCounter2;
    int scrollY;
    static int frameCount;
    static int bonus;
    static int blinkFrame;
    static int blinkTick;
    static int comboCount2;
    static int hitCount;
    static int speed;
    static int frameCount2;
    static int cursorY2;
    static int mapWidth;
    static int lastSecond;
    static int coins;
    static int powerLevel;
    static int ammoCount;
    static int delayTicks;
    static int lineCount;
    static int ammo;
    static int baseY;
    static int charCount;
    static int actionCode;
    /**
     * When set, runScript turns every code except 12, 50, 52 and 2 through 7 into 0. It also skips
     * the one-time bonus question in code 12 and the credits-mismatch branch of codes 34 and 35.
     */
    static boolean easyMode;
    static boolean needsRedraw;
    static int bestScore;
    static int combo;
    static int blinkCount;
    static int blinkRate;
    static int itemCount;
    static int cursorDir;
    static int lives;
    static int menuFocus;
    static int inputCode;
    static int rowCount;
    static int score;
    static int collisionCounter;
    static int colIndex;
    static boolean finished;
    /**
     * Numbered play state that nearly every command branches on. runScript sets it to 0 when code
     * 12 winds a mode down, 3 from code 47 at bonusLimit 16, 4 from code 60 when aliveCount
     * reaches subLimit, 5 from code 43 at finalStage 19, 8 on a code 50 launch and 11 from code
     * 12; codes 12 and 27 return mode 10 to 0.
     */
    static int gameMode;
    static int levelCount;
    /**
     * Matched against codes 34 (needs 0) and 35 (needs 1). A match, or demo, sets it to 2, and
     * while it stays 2 neither code matches again.
     */
    static int credits;
    static boolean gameOver;
    /**
     * Lit flags for codes 38, 39 and 40, indexed by code minus 38. Each hit toggles its entry, and
     * all three true at once triggers the set reward; only mode 9 clears all three after a full
     * set.
     */
    static boolean[] switchLit;
    /**
     * Counts code 47 hits while bonusLimit is 6 and ownedFlag is false. When laneCount equals
     * buttonCount, ownedFlag is set and buttonCount rises by one, capped at 3; runScript never
     * resets either count.
     */
    static int laneCount;
    static int buttonCount;
    static boolean ownedFlag;
    static int delay;
    /**
     * Latches the one-time bonus question in code 12. While it is still false, a code 50 launch
     * also calls setVolume(25) when slot 2 is infinite.
     */
    static boolean askedBonus;
    static int accuracy;
    static int activeIndex;
    static boolean rescued;
    /**
     * Flipped by every code 41 and required by code 42, which flips it back before scoring, so two
     * 41s in a row leave it disarmed.
     */
    static boolean kickerArmed;
    /**
     * Progress for code 42 in modes 0 and 10: it counts 0 to 3, lighting actions 48 onward, and
     * wraps to 0 on the hit after it reaches 3.
     */
    static int bonusPoints2;
    static boolean gameOverSeen;
    /**
     * With ammoReserve this drives code 31 in modes 0, 8 and 10. ammoReserve counts up to 3, then
     * becomes 4 together with gameOverSeen, which stops further code 31 scoring until the first
     * pass of code 27 or the mode 8 wrap clears it.
     */
    static int alertLevel;
    static int ammoReserve;
    static boolean muted;
    static int animTick;
    /**
     * Level used by code 37 at targetMode 1. It rises to at most 3 and picks both the lit actions
     * 40 onward and the payout: cycle times 1000000 below 3, and 5000000 at 3.
     */
    static int cycle;
    /**
     * Set to 19 by the third and later drops of code 43, which the hasReward branch of the same
     * code then reads (cases 0, 7, 8 and 19). Code 12 calls disableHints only while it is 0.
     */
    static int finalStage;
    /**
     * Drop counter for code 43 in modes 0 and 10 when hasReward is false. Below 3 it shows how
     * many drops remain; at 3 or more it arms finalStage 19.
     */
    static int dropCount;
    static boolean hasReward;
    static int bonusLimit;
    /**
     * Hit count for code 47 at bonusLimit 0. The first three hits pay 15000 times the count, and
     * later hits pay (count minus 3) times 1000000.
     */
    static int animFrame3;
    /**
     * Toggled by code 55 and cleared by the forward start of code 53. Code 56 scores only while it
     * is true and then clears it.
     */
    static boolean gateArmed;
    /**
     * Selects the code 56 branch in modes 0 and 10. A full set of codes 38 to 40 in modes 0, 8 and
     * 10 sets it to 1. Turning any of those switches off, or code 56 case 4, sets it back to 0.
     */
    static int cameraDirty;
    static boolean bonusArmed;
    /**
     * Rising payout for code 56 at cameraDirty 0 and in mode 9. Each mode 0 or 10 payout pays the
     * current value and then adds 100000.
     */
    static int backdropFrame;
    /**
     * Set by code 36 and consumed by code 37, which scores only when it finds the flag set.
     */
    static boolean targetArmed;
    /**
     * Chooses code 37's payout in modes 0 and 10. At 0 it pays the growing distance, at 1 it steps
     * cycle, and at 5 it pays 1000000 and returns to 0. A full switch set makes it 1, and turning
     * any switch off makes it 0.
     */
    static int targetMode;
    /**
     * Growing award for code 37 at targetMode 0, also paid in mode 9. Each mode 0 or 10 payout is
     * followed by adding 100000.
     */
    static int distance;
    /**
     * Chooses the code 60 branch in modes 0 and 10 (0, 9 or 10). Codes 44 to 46 set it to 9 once
     * all three targets are lit, which routes the next code 60 to the multiplier step.
     */
    static int animFrame;
    static boolean multiplierLit;
    /**
     * Counts animFrame 0 hits of code 60 toward subLimit. When it reaches subLimit the game enters
     * mode 4 and subLimit grows by one while waveLevel is below 5. aliveCount is first zeroed and
     * is then left at 4.
     */
    static int aliveCount;
    static int subLimit;
    static int bonusPoints;
    /**
     * All four entries are cleared when code 60 enters mode 4.
     */
    static boolean[] doorOpened;
    static boolean menuDirty;
    /**
     * Branch selector for the forward pass of code 54 (0, 17 or 18). It also gates fireShot(true)
     * in the reverse pass of code 53.
     */
    static int rampMode;
    static int rampCount;
    static int targetCount;
    /**
     * Multiplier for code 60's 75000-point award. It grows by one on every animFrame 0 hit and is
     * never reset in runScript; mode 9 uses it with a floor of 1.
     */
    static int hitStreak;
    /**
     * Raised by every third gated pass of code 56, capped at 4. It multiplies bestScore2 in code
     * 52's payout.
     */
    static int jackpotLevel;
    static boolean upgraded;
    /**
     * Active hole mode: 0 is normal, and 12, 13 and 14 are set by codes 56, 54 and 57 to 59. When
     * it is 15 those codes leave it alone and park their value in pendingMode instead. Code 52
     * acts on hiddenLevel, then loads pendingMode into it and clears pendingMode, so the pair
     * works as a two-deep stack.
     */
    static int hiddenLevel;
    static int holeState;
    /**
     * Paid by code 51 at hiddenLevel 0 while upgraded is false; holeScore and holeBonus each grow
     * by 20000 after every such payout.
     */
    static int holeScore;
    static int holeBonus;
    /**
     * Makes code 27 a two-step action. At 0 the next 27 runs the arming pass and sets it to 1; at
     * 1 the next 27 runs the start pass and sets it back to 0.
     */
    static byte lastKey;
    static boolean bonusNoticeShown;
    /**
     * Countdown for codes 57 to 59 in modes 0 and 10. Each hit subtracts one, and the hit that
     * finds it at 1 pays 1000000, pushes hiddenLevel 14 and restarts the count at 15.
     */
    static int ballCount;
    static boolean comboReady;
    static boolean firstLaunchAwarded;
    /**
     * Jackpot base paid by code 52 when upgraded is set. It is multiplied by bitmask in code 60's
     * animFrame 9 branch, doubled from the fourth mode 1 hit of code 60 on, and set back to 10000
     * after each payout.
     */
    static int bestScore2;
    /**
     * Multiplier applied to bestScore2 in code 60. Its value also picks which of actions 20, 21
     * and 22 are lit, and the value 8 sets maxMultiplierReached.
     */
    static int bitmask;
    static boolean maxMultiplierReached;
    /**
     * Lit flags for codes 44, 45 and 46, indexed by code minus 44. Each entry is set only once and
     * is never cleared in runScript.
     */
    static boolean[] targetLit;
    /**
     * With laneReversed this records the order of codes 53 and 54. 53 followed by 54 is a forward
     * pass (53 sets laneEntered and 54 consumes it); 54 followed by 53 is a reverse pass (54 sets
     * laneReversed and 53 consumes it). Code 51 clears both.
     */
    static boolean laneEntered;
    static boolean laneReversed;
    static int spinCount;
    static int shotScore;
    static int spinLevel;
    /**
     * Set by scoring in mode 3 (codes 37, 43, 54, 56 and 60) and checked once after the loop to
     * call finishLevel(true). runScript never clears it.
     */
    static boolean dirty;
    /**
     * Set by code 43 (at finalStage 8, or in mode 3 when bgCount is above 0). Code 12 consumes it,
     * pays slot 9 and restarts the level.
     */
    static boolean bonusAwarded;
    static int pendingMode;
    /**
     * When both this and rightTargetDown are true, codes 61 and 62 run the pair reward. runScript
     * only reads them, after calling pressKey for a side that is still false.
     */
    static boolean leftTargetDown;
    static boolean rightTargetDown;
    static boolean restartPending;
    static boolean launchTimeMarked;
    /**
     * Only indices 4 and 6 are read here. While one is false, the next qualifying hit of code 47
     * or code 43 calls awardStage instead of showing the count message.
     */
    static boolean[] stageFlags;
    static int beCount;
    /**
     * All four entries are cleared when the code 42 counter wraps.
     */
    static boolean[] extraMedals;
    /**
     * Choices recorded in mode 5. Index 0 holds the target 0 to 2 from codes 44 to 46, index 1
     * holds the raw code 61 or 62, and index 2 holds the switch 0 to 2 from codes 38 to 40. Code
     * 43 sets all three to -1 when it enters mode 5.
     */
    static int[] slotIds;
    static int waveLevel;
    static int bgCount;
    /**
     * Set to 4 when code 60 enters mode 4 and to 5 when code 43 enters mode 5. Code 12, when not
     * blocked, treats a non-zero value as a running mode, winds it down and zeroes the counter.
     */
    static int frameCounter;
    static int distanceTravelled;
    /**
     * While true, code 52 is ignored entirely; every code 50 clears it.
     */
    static boolean shotBlocked;
    /**
     * Routes code 12 to its result path and code 47 to a fixed 15000 award, and enables particles
     * in codes 30 and 63.
     */
    static boolean blocked;
    static int bonusPerLevel;
    static int lastCoins;
    /**
     * Skips selectSide in codes 32 and 33 and the action calls in 34 and 35, always satisfies the
     * credits match, and adds particles for codes 30, 63 and 57 to 59. Code 12 clears it when
     * winding down mode 7.
     */
    static boolean demo;
    /**
     * Set to 5000 when code 60 enters mode 4 and when code 43 enters mode 5.
     */
    static long deadline;
    /**
     * Entry 19 is restarted from 0 with a limit of 150 in code 51.
     */
    static int[] slotElapsed;
    static int[] limits;
    /**
     * Only index 0 is read. (posX[0] + 32) >> 6 divides by 64, rounding to nearest, because +
     * binds tighter than >>: for example 100 gives 132 >> 6 = 2 and 95 gives 127 >> 6 = 1.
     */
    static int[] posX;
    static int[] posY;
    /**
     * Queued commands. runScript reads entries 0 through commandCount minus 1 in order and then
     * sets commandCount to 0.
     */
    static short[] commandBuffer;
    static int commandCount;
    /**
     * Checked by index before some selectIndex and selectIndexFlag calls, so those calls are
     * skipped once the named entries are set.
     */
    static boolean[] unlocked;
    /**
     * A negative value at index 5, meaning the byte's high bit is set, is the launch condition in
     * code 50.
     */
    static byte[] keyStates;

    /**
     * Runs every queued command once, in buffer order. Each pass decodes the entry, may clear its
     * code to 0, and switches on the code. A case ends either with continue, which skips the
     * shared award, or with a break out of the outer switch, which reaches addScore(score) at the
     * bottom with the value that case assigned. The count is reset at the end, so no entry runs
     * twice.
     */
    private static void runScript() {
        // The loop bound re-reads the static commandCount on every pass.
        for (int index = 0; index < commandCount; index++) {
            // low byte: command code, bits 8-11: argument, upper bits must be clear except for command 50
            int code = commandBuffer[index] & 255;
            int arg = commandBuffer[index] >> 8 & 15;
            // A short is sign-extended before the shift, so any negative entry gives a non-zero
            // result here and counts as flagged, just like a set top nibble.
            int isCmd = commandBuffer[index] >> 12 == 0 ? 1 : 0;
            // A flagged entry has its code set to 0, which matches no case and ends at default;
            // code 50 is exempt and is always dispatched.
            if (code != 50 && isCmd == 0) {
                code = 0;
            }
            // In easyMode only codes 12, 50, 52 and 2 to 7 survive, and codes 2 to 7 have no case
            // below, so they also end at default.
            if (easyMode && code != 12 && code != 50 && code != 52 && code != 2 && code != 3 && code != 4
                    && code != 5 && code != 6 && code != 7) {
                code = 0;
            }
            // Assigned only on the three paths that break out of the outer switch: code 53 in mode
            // 9 (225000), the reverse start of code 54 in modes other than 0, 1 and 10 (25060),
            // and codes 61 and 62 in mode 5 (250000).
            long score;
            switch (code) {
                // Winds down whatever mode is running and chooses the next screen. setCursor(26)
                // runs on every path.
                case 12:
                    {
                        setCursor(26);
                        // Mode 1 with more than one level returns early: initLevel when slot 2 is
                        // not infinite and easyMode is off, otherwise advanceLevel. Nothing below
                        // it runs.
                        if (gameMode == 1 && getLevelCount() > 1) {
                            if (!isSlotInfinite(2) && !easyMode) {
                                initLevel(arg);
                                continue;
                            }
                            advanceLevel(arg);
                            continue;
                        }
                        menuDirty = false;
                        // Stays -1 unless a running mode is wound down. showGameOver receives it,
                        // and the mode 11 branch substitutes 11 for -1.
                        int previousMode = -1;
                        // blocked is tested here and again below, so a blocked state skips the
                        // wind-down and takes the result path instead.
                        if (frameCounter != 0 && !blocked) {
                            refreshView();
                            frameCounter = 0;
                            updateCounter(-32768, 0, 0);
                            previousMode = gameMode;
                            setState(0);
                            gameMode = 0;
                            // Per-mode cleanup. The indices passed to setCursor match those
                            // flagged when the mode was entered: 1, 2 and 7 by code 60 for mode 4,
                            // and 6, 8, 9 and 27 by code 43 for mode 5.
                            switch (previousMode) {
                                case 4:
                                    setCursor(1);
                                    setCursor(2);
                                    setCursor(7);
                                    dispatchAction(46, 1);
                                    restoreState(false);
                                    updateToggles();
                                    break;
                                case 5:
                                    setCursor(6);
                                    setCursor(8);
                                    setCursor(9);
                                    setCursor(27);
                                    restoreState(true);
                                    startTimer(false);
                                    break;
                                case 7:
                                    setSlotTimer(17, -1);
                                    setSlotTimer(18, -1);
                                    demo = false;
                                    restoreState(true);
                                    if (finalStage != 0) {
                                        enableHints();
                                    }
                                    break;
                                case 10:
                                    resetIfReady(false);
                                    break;
                                default:
                                    break;
                            }
                            if (finalStage == 0) {
                                disableHints(true);
                            }
                            menuDirty = true;
                        }
                        if (blocked) {
                            refreshView();
                            blocked = false;
                            gameMode = 0;
                            setState(0);
                            // In easyMode an unfinished game ends here: the result screen shows
                            // lastCoins and the game restarts at level 0 with no further steps.
                            if (easyMode && !finished) {
                                prepareResultScreen();
                                setScreen(bgCount);
                                queueIndexedPrefixed("#C" + loadString(141) + "\n#C" + loadString(225), true, 1, true);
                                queuePercent("" + lastCoins, false, true);
                                initLevel(0);
                                continue;
                            }
                            restoreState(true);
                            startIntro(true);
                            updateToggles();
                            backupState();
                            setScreen(bgCount);
                            setSlotTimer(16, -1);
                        }
                        // A mode 3 still active at this point is closed with finishLevel(false)
                        // before the level advances.
                        if (gameMode == 3) {
                            finishLevel(false);
                        }
                        advanceLevel(arg);
                        // Asked at most once while askedBonus stays set, and only when slot 2 is
                        // neither done nor infinite and easyMode is off. The level is then
                        // restarted instead of shown as over.
                        if (!isSlotDoneSafe(2) && !isSlotInfinite(2) && !askedBonus && !easyMode) {
                            askedBonus = true;
                            setVolume(-1);
                            queueIndexed("#C" + loadString(153), true, 2);
                            startGame(false);
                            initLevel(arg);
                            continue;
                        }
                        // A bonus earned through code 43 is paid here once: slot 9 is set, the
                        // flag is cleared and the level restarts.
                        if (bonusAwarded) {
                            dispatchAction(9, 1);
                            setSlot(9, 1, 100);
                            showStatus(true, 1000);
                            startGame(false);
                            bonusAwarded = false;
                            initLevel(arg);
                            continue;
                        }
                        // With no pending delay and inputCode equal to menuFocus, the game enters
                        // mode 11 and state 12 instead of making the normal showGameOver call
                        // below.
                        if (delay == 0 && inputCode == menuFocus) {
                            splitShots();
                            gameMode = 11;
                            setState(12);
                            showGameOver(true, previousMode == -1 ? 11 : previousMode);
                            continue;
                        }
                        showGameOver(menuDirty, previousMode);
                        continue;
                    }
                // Acts only in mode 0 or 10. Mode 10 is first returned to mode 0, with the same
                // counter reset that code 12 uses.
                case 27:
                    if (gameMode != 0 && gameMode != 10) {
                        continue;
                    }
                    if (gameMode == 10) {
                        updateCounter(-32768, 0, 0);
                        gameMode = 0;
                        setState(0);
                        needsRedraw = true;
                        frameCounter = 0;
                    }
                    // Arming pass, taken when lastKey is 0. It resets the ammo and alert counters,
                    // relights action 53 and actions 65 to 68, and selects index 33. lastKey goes
                    // to 1, so the next 27 takes the start pass.
                    if (lastKey < 1) {
                        setSlotTimer(15, 4);
                        toggleIndex(true, 2);
                        queueTextFlagged("#C" + loadString(174), true, true);
                        toggleIndex(false, 1);
                        queueTextFlagged4(loadString(218), false, false, false, true);
                        setupTransition(87, 122, 110, 60, -2, 1);
                        muted = false;
                        setSlotTimer(13, -1);
                        setVolume(-1);
                        animTick = 0;
                        ammoReserve = 0;
                        alertLevel = 0;
                        gameOverSeen = false;
                        dispatchAction(53, 1);
                        for (int light = 0; light < 4; light++) {
                            dispatchAction(65 + light, 1);
                        }
                        selectIndex(33);
                        lastKey++;
                        continue;
                    }
                    // Start pass: it clears lastKey, sets restartPending and repeats the counter
                    // reset, though gameOverSeen is left as is. It then backs up state, advances
                    // the level with arg and selects flag 5 before setState(16).
                    lastKey = 0;
                    restartPending = true;
                    muted = false;
                    setSlotTimer(13, -1);
                    animTick = 0;
                    ammoReserve = 0;
                    alertLevel = 0;
                    dispatchAction(53, 1);
                    for (int light = 0; light < 4; light++) {
                        dispatchAction(65 + light, 1);
                    }
                    dispatchAction(9, 1);
                    backupState();
                    resetCells();
                    advanceLevel(arg);
                    setPhase(110);
                    selectIndexFlag(5, true);
                    setState(16);
                    continue;
                // Shared handler in which only the action id differs: 79 for code 63 and 80 for
                // code 30. Points depend on mode: 4240 in modes 0, 8 and 10, 12500 through
                // addScoreWithBonus in mode 1, showStage in mode 7, and nothing otherwise.
                case 30:
                case 63:
                    if (blocked || demo) {
                        // Particles are emitted only when blocked or demo is set, at the rounded
                        // position described at posX.
                        configureParticles(posX[0] + 32 >> 6, posY[0] + 32 >> 6, 1, 1, 16776960, 16750848, true, 300, 0, 360, 1000, 0);
                    }
                    dispatchAction(code == 63 ? 79 : 80, 5);
                    switch (gameMode) {
                        case 0:
                        case 8:
                        case 10:
                            addScore(4240L);
                            break;
                        case 1:
                            addScoreWithBonus(12500L, false);
                            break;
                        case 7:
                            showStage(4240, false);
                            break;
                        default:
                            break;
                    }
                    clearDelay();
                    continue;
                case 31:
                    switch (gameMode) {
                        case 0:
                        case 8:
                        case 10:
                            // Once gameOverSeen is set, modes 0, 8 and 10 score nothing from this
                            // code, though clearCombo and clearDelay still run.
                            if (!gameOverSeen) {
                                dispatchAction(53, 2);
                                if (unlocked[34]) {
                                    setCursor(34);
                                }
                                addScore(31340L);
                                addBonus(20000, true);
                                alertLevel++;
                                // This branch sets alertLevel back to 0, so a hit that starts from
                                // 0 always lands here. The else branch runs only when alertLevel
                                // arrives holding some other value.
                                if (alertLevel == 1) {
                                    alertLevel = 0;
                                    addScore(0L);
                                    // ammoReserve steps 0, 1, 2, 3, adding one light per hit. At 3
                                    // outside mode 8 it jumps to 4, lights 65 to 68 and sets
                                    // gameOverSeen. In mode 8 every counter returns to 0 instead.
                                    if (ammoReserve < 3) {
                                        ammoReserve++;
                                        toggleIndex(true, 1);
                                        muted = true;
                                    } else if (gameMode != 8) {
                                        dispatchAction(53, 0);
                                        toggleIndex(true, 1);
                                        gameOverSeen = true;
                                        ammoReserve = 4;
                                        animTick = ammoReserve;
                                        dispatchAction(65 + animTick, 1);
                                        dispatchAction(65 + animTick, 0);
                                        setSlotTimer(13, -1);
                                        muted = false;
                                    } else {
                                        animTick = 0;
                                        ammoReserve = 0;
                                        alertLevel = 0;
                                        gameOverSeen = false;
                                        for (int light = 0; light < 4; light++) {
                                            dispatchAction(65 + light, 1);
                                        }
                                    }
                                    // Relights actions 65 through 65 + ammoReserve − 1: for
                                    // example 2 lights 65 and 66, and 0 lights none.
                                    for (int light = 0; light < ammoReserve; light++) {
                                        dispatchAction(65 + light, 0);
                                    }
                                } else {
                                    pulseAction(65 + animTick, 4);
                                    setSlotTimer(13, 2);
                                    muted = true;
                                }
                            }
                            clearCombo();
                            clearDelay();
                            continue;
                        // Mode 1 sets all four actions 65 to 68 to state 2 and pays 45020 through
                        // addScoreWithBonus.
                        case 1:
                            for (int light = 0; light < 4; light++) {
                                dispatchAction(65 + light, 2);
                            }
                            addScoreWithBonus(45020L, false);
                            continue;
                        case 7:
                            showStage(31340, true);
                            continue;
                        // Mode 9 pays the same 31340 plus a 20000 bonus as modes 0, 8 and 10, but
                        // without the ammo counting, and then calls showMessageCount.
                        case 9:
                            configureParticles(posX[0] + 32 >> 6, posY[0] + 32 >> 6, 1, 1, 16776960, 16750848, true, 300, 0, 360, 1000, 0);
                            addScore(31340L);
                            addBonus(20000, true);
                            for (int light = 0; light < 4; light++) {
                                dispatchAction(65 + light, 2);
                            }
                            showMessageCount();
                            continue;
                        default:
                            continue;
                    }
                // Codes 32 and 33 pick side 1 and side 0, and both are ignored in demo.
                case 32:
                    if (!demo) {
                        selectSide(1);
                    }
                    continue;
                case 33:
                    if (!demo) {
                        selectSide(0);
                    }
                    continue;
                case 34:
                case 35:
                    // The award needs the code to match credits: 34 when it is 0 and 35 when it is
                    // 1, while demo always matches. Either way credits becomes 2 and addToStat
                    // receives -19200.
                    if (code == 34 && credits == 0 || code == 35 && credits == 1 || demo) {
                        credits = 2;
                        if (gameMode != 1 && gameMode != 4) {
                            addScore(25320L);
                        }
                        if (!demo) {
                            dispatchAction(18, 1);
                            dispatchAction(19, 1);
                        }
                        addToStat(arg, 0, -19200, true);
                    } else if ((gameMode == 0 || gameMode == 10) && !easyMode) {
                        gameOver = true;
                        selectIndexFlag(26, false);
                    }
                    clearDelay();
                    continue;
                // Arms code 37. It also clears comboReady and pays 12360 except in modes 1 and 4.
                case 36:
                    targetArmed = true;
                    if (gameMode != 1 && gameMode != 4) {
                        addScore(12360L);
                    }
                    comboReady = false;
                    clearDelay();
                    continue;
                // Does nothing unless code 36 armed it; the flag is consumed before scoring.
                case 37:
                    if (targetArmed) {
                        targetArmed = false;
                        switch (gameMode) {
                            case 0:
                            case 10:
                                switch (targetMode) {
                                    case 0:
                                        // Worked example: with distance at 300000 this hit pays
                                        // 300000 and bumps targetCount, and the next hit pays
                                        // 400000.
                                        addScoreWithBonus((long) distance, false);
                                        targetCount++;
                                        queueTextWithPrefix("#C<1" + loadString(145) + " " + targetCount + ">\n" + "#C" + distance, true, true, false, false, true);
                                        distance += 100000;
                                        continue;
                                    case 1:
                                        // Example: from cycle 1 it becomes 2, lights actions 40
                                        // and 41, shows string 77 and pays 2000000. At cycle 3 it
                                        // stays 3 and pays 5000000.
                                        if (cycle <= 2) {
                                            cycle++;
                                        }
                                        resetCounters();
                                        for (int light = 0; light <= cycle - 1; light++) {
                                            dispatchAction(40 + light, 0);
                                        }
                                        queueIndexed("#C" + loadString(76 + (cycle - 1)), true, 1);
                                        addScoreWithBonus(cycle < 3 ? cycle * 1000000 : 5000000L, false);
                                        continue;
                                    case 5:
                                        addScoreWithBonus(1000000L, false);
                                        queueTextFlagged("#C" + loadString(76), true, true);
                                        targetMode = 0;
                                        setCursor(2);
                                        continue;
                                    default:
                                        continue;
                                }
                            case 1:
                                addScoreWithBonus(725000L, false);
                                // The flag passed here is the inverse of bonusNoticeShown, which
                                // codes 38 to 40 and code 60 set in mode 1.
                                queueTextFlagged(loadString(152) + " " + 725000, !bonusNoticeShown, false);
                                break;
                            // Mode 3 sets dirty, so the loop's end calls finishLevel(true) for
                            // this batch.
                            case 3:
                                addScoreWithBonus(2000000L, false);
                                setStatusCode(2, 66, 8746597);
                                queueIndexed("#C_ " + loadString(77) + " _", true, 2);
                                dirty = true;
                                break;
                            case 4:
                                setCursor(2);
                                collectItem(1250000, 1);
                                break;
                            case 8:
                                startMenu();
                                break;
                            case 9:
                                addScoreWithBonus((long) distance, false);
                                queueBracketed("" + distance, "" + bonusPerLevel, "x", true, true);
                                break;
                            default:
                                break;
                        }
                    }
                    continue;
                case 38:
                case 39:
                case 40:
                    {
                        // Index 0, 1 or 2 for codes 38, 39 and 40; the light for each is action 54
                        // plus the index.
                        int switchIndex = code - 38;
                        switch (gameMode) {
                            case 0:
                            case 1:
                            case 4:
                            case 8:
                            case 9:
                            case 10:
                                switchLit[switchIndex] = !switchLit[switchIndex];
                                dispatchAction(54 + switchIndex, switchLit[switchIndex] ? 6 : 1);
                                // Turning a switch off cancels the set reward: setCursor(1) runs
                                // if cameraDirty was 1, setCursor(2) runs if targetMode was 1, and
                                // both then return to 0.
                                if (!switchLit[switchIndex]) {
                                    if (cameraDirty == 1) {
                                        setCursor(1);
                                    }
                                    if (targetMode == 1) {
                                        setCursor(2);
                                    }
                                    cameraDirty = 0;
                                    targetMode = 0;
                                }
                                // The second argument is true except in mode 1, which also pays
                                // more: 125600 against 25880.
                                addScoreWithBonus(gameMode == 1 ? 125600L : 25880L, gameMode != 1);
                                if (switchLit[0] && switchLit[1] && switchLit[2]) {
                                    String text;
                                    switch (gameMode) {
                                        case 0:
                                        case 8:
                                        case 10:
                                            // The 3000000 extra is paid only if comboReady is
                                            // still set when the set completes; this code and code
                                            // 36 both clear it.
                                            if (comboReady) {
                                                queueIndexedPrefixed("#C<1" + loadString(93) + ">", true, 1, true);
                                                addScoreWithBonus(3000000L, false);
                                            }
                                            // cameraDirty 1 and targetMode 1 route the next code
                                            // 56 to its case 1 and the next code 37 to its cycle
                                            // step.
                                            setStatusCodeSafe(0);
                                            cameraDirty = 1;
                                            targetMode = 1;
                                            if (gameMode == 0 || gameMode == 10) {
                                                selectIndex(1);
                                                selectIndex(2);
                                            }
                                            addScoreWithBonus(500000L, false);
                                            break;
                                        case 1:
                                            bonusNoticeShown = true;
                                            queueQuestion("#C" + loadString(84), true);
                                            text = "2000000";
                                            queuePercent(text, false, true);
                                            addScoreWithBonus(2000000L, false);
                                            selectIndexFlag(4, false);
                                            break;
                                        case 9:
                                            // Mode 9 clears all three switches after a full set,
                                            // so the set can be completed again; the other modes
                                            // leave them lit.
                                            for (int light = 0; light < 3; light++) {
                                                switchLit[light] = false;
                                                dispatchAction(54 + light, 1);
                                            }
                                            queueQuestion("#C" + loadString(84), true);
                                            text = "" + 2000000 * bonusPerLevel;
                                            queuePercent(text, false, true);
                                            addScoreWithBonus(2000000L, false);
                                            selectIndexFlag(4, false);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                comboReady = false;
                                clearDelay();
                                clearCombo();
                                continue;
                            // Mode 5 records one choice. All three switch lights go to 1, the hit
                            // one goes to 6, and slotIds[2] keeps the index; this code pays 400000
                            // directly.
                            case 5:
                                {
                                    setCursor(9);
                                    for (int light = 0; light < 3; light++) {
                                        dispatchAction(54 + light, 1);
                                    }
                                    dispatchAction(54 + switchIndex, 6);
                                    setPendingBonus(250000);
                                    slotIds[2] = switchIndex;
                                    addScore(400000L);
                                    continue;
                                }
                            default:
                                continue;
                        }
                    }
                // Toggles the arm for code 42 and, outside mode 3, selects index 10.
                case 41:
                    kickerArmed = !kickerArmed;
                    if (gameMode != 3) {
                        selectIndex(10);
                    }
                    clearDelay();
                    clearCombo();
                    continue;
                // Scores only if code 41 left kickerArmed set, and clears it first.
                case 42:
                    if (kickerArmed) {
                        kickerArmed = !kickerArmed;
                        switch (gameMode) {
                            case 0:
                            case 10:
                                {
                                    // At bonusLimit 6 this hit only shows a message and changes no
                                    // counter.
                                    if (bonusLimit == 6) {
                                        queueTextFlagged(loadString(109), false, false);
                                        break;
                                    }
                                    // Example: with bonusPoints2 at 1 it calls awardExtra(1),
                                    // becomes 2, lights 48 and 49 and pays 25000. Reaching 3 also
                                    // sets action 47 to state 3, and the next hit takes the wrap
                                    // below.
                                    if (bonusPoints2 < 3) {
                                        awardExtra(bonusPoints2);
                                        bonusPoints2++;
                                        for (int light = 0; light < bonusPoints2; light++) {
                                            dispatchAction(48 + light, 0);
                                        }
                                        addScore(25000L);
                                        if (bonusPoints2 == 3) {
                                            dispatchAction(47, 3);
                                        }
                                    } else {
                                        // Wrap: setMode(6) and 500000 are awarded, then lights 48
                                        // to 51 go to state 6 and the four extraMedals entries are
                                        // cleared.
                                        setMode(6);
                                        addScoreWithBonus(500000L, false);
                                        bonusPoints2 = 0;
                                        for (int light = 0; light < 4; light++) {
                                            dispatchAction(48 + light, 6);
                                            extraMedals[light] = false;
                                        }
                                        dispatchAction(47, 1);
                                    }
                                    clearCombo();
                                    break;
                                }
                            case 1:
                                queueTextFlagged(loadString(151) + " " + 226300, true, !bonusNoticeShown);
                                addScoreWithBonus(226300L, false);
                                break;
                            case 8:
                                startMenu();
                                break;
                            case 9:
                                addScore(25000L);
                                break;
                            default:
                                break;
                        }
                    }
                    continue;
                // The branch depends on hasReward: when it is false, drops are counted toward
                // finalStage 19; when it is true, the code acts on finalStage.
                case 43:
                    if (!hasReward) {
                        // Outside modes 0 and 10, a hit without hasReward only advances the stage
                        // in mode 7.
                        if (gameMode != 0 && gameMode != 10) {
                            if (gameMode == 7) {
                                advanceStage(1);
                                showStage(17580, true);
                            }
                            continue;
                        }
                        dropCount++;
                        addScore(17580L);
                        advanceStage(1);
                        // Example: dropCount 1 shows 2 remaining with string 159, and dropCount 2
                        // shows 1 remaining with string 158. Any hit while stageFlags[6] is false
                        // calls awardStage(6) instead.
                        if (dropCount < 3) {
                            if (!stageFlags[6]) {
                                awardStage(6);
                                continue;
                            }
                            queueTextWithPrefix("#C" + (3 - dropCount) + " " + loadString(3 - dropCount == 1 ? 158 : 159), true, false, false, false, true);
                            continue;
                        }
                        // The third and every later drop sets finalStage to 19 and repeats these
                        // calls on each hit.
                        setCamera(2, 2, 150);
                        setStatusCode(1, 66, 16777215);
                        queueIndexed(loadString(157), true, 2);
                        enableHints();
                        finalStage = 19;
                        dispatchAction(44, 3);
                        continue;
                    }
                    switch (gameMode) {
                        case 0:
                        case 10:
                            switch (finalStage) {
                                case 0:
                                    setStat4(141, 154, 141, 154);
                                    addBonus(32000, true);
                                    addScore(125000L);
                                    awardStage(6);
                                    break;
                                case 7:
                                    resetIfReady(true);
                                    setStat4(141, 154, 141, 154);
                                    startTimer(true);
                                    setSlotDelayed(2, 1, 80);
                                    setAnimIndex(4);
                                    break;
                                case 8:
                                    startTimer(true);
                                    setVolume(-1);
                                    bonusAwarded = true;
                                    dispatchAction(9, 0);
                                    setStat5(141, 154, 141, 154, 2);
                                    showStatus(false, 1000);
                                    break;
                                // Entering mode 5. frameCounter 5 lets code 12 wind it down
                                // through its case 5, and slotIds are cleared to -1 before codes
                                // 38 to 40, 44 to 46 and 61 to 62 record choices. updateCounter(0,
                                // 30000, 0) and deadline 5000 are the same values code 60 uses
                                // when it enters mode 4.
                                case 19:
                                    {
                                        setupTransition(141, 154, 141, 154, -2, 3);
                                        resetIfReady(true);
                                        setPhase(134);
                                        queueQuestion(loadString(188), true);
                                        queueTextFlagged4(loadString(160), false, false, false, true);
                                        queueTextFlagged4(loadString(161), false, false, false, true);
                                        gameMode = 5;
                                        frameCounter = 5;
                                        dispatchAction(44, 1);
                                        backupState();
                                        resetCells();
                                        if (bonusAwarded) {
                                            dispatchAction(9, 0);
                                        }
                                        selectIndexFlag(6, true);
                                        selectIndexFlag(8, true);
                                        selectIndexFlag(9, true);
                                        selectIndexFlag(27, true);
                                        for (int slot = 0; slot < 3; slot++) {
                                            slotIds[slot] = -1;
                                        }
                                        updateCounter(0, 30000, 0);
                                        deadline = 5000L;
                                        scheduleAction(8, 100, 20);
                                        setState(13);
                                        needsRedraw = true;
                                        setSlot(12, 7, 100);
                                        break;
                                    }
                                default:
                                    break;
                            }
                            clearCombo();
                            clearDelay();
                            continue;
                        // In mode 3 the first reward, when bgCount is above 0, sets bonusAwarded
                        // for code 12 to pay. Later rewards pay a 1500000 bonus instead. dirty
                        // ends the batch with finishLevel(true).
                        case 3:
                            setupTransition(141, 154, 141, 154, 2, 1);
                            if (!bonusAwarded && bgCount > 0) {
                                queueIndexed(loadString(165), true, 2);
                                queueIndexed(loadString(166), false, 1);
                                bonusAwarded = true;
                                dispatchAction(9, 0);
                            } else {
                                queueTextWithPrefix("#C" + loadString(154).toUpperCase(), true, true, false, false, true);
                                queueTilde("1500000", false, 1);
                                addBonus(1500000, false);
                            }
                            dirty = true;
                            continue;
                        case 4:
                            setupTransition(141, 154, 141, 154, -2, 1);
                            advanceStage(4);
                            queueIndexed(loadString(137), true, 2);
                            continue;
                        case 5:
                            setupTransition(141, 154, 141, 154, 2, 1);
                            queueTextFlagged(loadString(162), true, false);
                            setStatusCode(2, 66, 16777215);
                            advanceStage(4);
                            continue;
                        case 8:
                            closeBonusMode(false);
                            continue;
                        case 9:
                            addScore(125000L);
                            queueIndexedPrefixed("#C" + loadString(89) + "\n" + "#C" + 125000, true, 1, true);
                            configureParticles(141, 154, 1, 1, 16776960, 16750848, true, 500, 0, 360, 1000, 0);
                            setStat4(141, 154, 141, 154);
                            setCountdown(141, 154, 1);
                            continue;
                        default:
                            continue;
                    }
                case 44:
                case 45:
                case 46:
                    {
                        // Index 0, 1 or 2 for codes 44, 45 and 46; the light for each is action 29
                        // plus the index.
                        int targetIndex = code - 44;
                        switch (gameMode) {
                            case 0:
                            case 1:
                            case 4:
                            case 8:
                            case 9:
                            case 10:
                                // Each target scores only the first time it lights. Repeat hits
                                // skip the award but still check the full set and call clearCombo.
                                if (!targetLit[targetIndex]) {
                                    targetLit[targetIndex] = true;
                                    dispatchAction(29 + targetIndex, 6);
                                    switch (gameMode) {
                                        case 0:
                                        case 8:
                                        case 10:
                                            addScore(17820L);
                                            addBonus(17820, true);
                                            awardStage(0 + targetIndex);
                                            clearDelay();
                                            break;
                                        case 1:
                                            addScoreWithBonus(25120L, false);
                                            advanceCounter(targetIndex);
                                            break;
                                        case 9:
                                            addScore(17820L);
                                            configureParticles(posX[0] + 32 >> 6, posY[0] + 32 >> 6, 1, 1, 16776960, 16750848, true, 300,
                                                    0, 360, 1000, 0);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if (targetLit[0] && targetLit[1] && targetLit[2]) {
                                    switch (gameMode) {
                                        case 0:
                                        case 10:
                                            // animFrame is set to 9 only once, and refreshBoard
                                            // runs only when the value changes, so repeated
                                            // full-set hits do not repeat it.
                                            if (animFrame != 9) {
                                                animFrame = 9;
                                                refreshBoard();
                                                dispatchAction(46, 3);
                                            }
                                            break;
                                        case 1:
                                            addScoreWithBonus(1000000L, false);
                                            // selectIndex(29) runs only while unlocked entries 26,
                                            // 4 and 23 are all false.
                                            if (!unlocked[26] && !unlocked[4] && !unlocked[23]) {
                                                selectIndex(29);
                                            }
                                            break;
                                        case 9:
                                            splitShotsSafe2();
                                            toggleIndex(true, 1);
                                            setStatusCode(1, 66, 16777215);
                                            addScoreWithBonus(1000000L, false);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                clearCombo();
                                continue;
                            // Mode 5 records one target choice in slotIds[0], lights only that
                            // target and pays 250000 directly, with 400000 set as the pending
                            // bonus.
                            case 5:
                                setCursor(6);
                                for (int light = 0; light < 3; light++) {
                                    dispatchAction(29 + light, 1);
                                }
                                dispatchAction(29 + targetIndex, 6);
                                setPendingBonus(400000);
                                slotIds[0] = targetIndex;
                                addScore(250000L);
                                continue;
                            default:
                                continue;
                        }
                    }
                case 47:
                    // While blocked, every hit pays a fixed 15000 with a message and particles,
                    // whatever the mode.
                    if (blocked) {
                        addScore(15000L);
                        queueIndexedPrefixed("#C" + loadString(102) + "\n" + "#C" + 15000, true, 1, true);
                        configureParticles(87, 122, 1, 1, 16776960, 16750848, true, 500, 0, 360, 1000, 0);
                        setStat4(87, 122, 87, 122);
                        setCountdown(87, 122, 1);
                        continue;
                    }
                    // Modes 1, 2 and 3 ignore this code entirely.
                    if (gameMode != 1 && gameMode != 2 && gameMode != 3) {
                        switch (gameMode) {
                            case 0:
                            case 10:
                                switch (bonusLimit) {
                                    case 0:
                                        // Example: the second hit pays 30000 and the fifth pays (5
                                        // − 3) × 1000000 = 2000000. When stageFlags[4] is false,
                                        // awardStage(4) replaces the message.
                                        animFrame3++;
                                        setStat5(87, 122, 87, 122, 8);
                                        if (animFrame3 <= 3) {
                                            if (stageFlags[4]) {
                                                queueIndexedPrefixed("#C<1" + loadString(102) + "> " + animFrame3 + "\n" + "#C" + 15000 * animFrame3, true, 1, true);
                                            } else {
                                                awardStage(4);
                                            }
                                            addScoreWithBonus((long) (15000 * animFrame3), false);
                                            startCountdown(87, 122);
                                            break;
                                        }
                                        if (stageFlags[4]) {
                                            queueQuestion(loadString(187) + "\n#C" + (animFrame3 - 3) * 1000000, true);
                                        } else {
                                            awardStage(4);
                                        }
                                        dispatchAction(45, 6);
                                        setCountdown(87, 122, 1);
                                        addScoreWithBonus((long) ((animFrame3 - 3) * 1000000), false);
                                        break;
                                    // bonusLimit 6 is the value code 42 passes to setMode on its
                                    // wrap.
                                    case 6:
                                        resetIfReady(true);
                                        if (!ownedFlag) {
                                            laneCount++;
                                            setStat5(-1, -1, 87, 122, 2);
                                            setPhase(90);
                                            addScoreWithBonus(250000L, false);
                                            // Example: with buttonCount 2, the second counted hit
                                            // sets ownedFlag and raises buttonCount to 3. Any hit
                                            // that does not reach buttonCount calls restoreTrack
                                            // instead.
                                            if (laneCount == buttonCount) {
                                                dispatchAction(45, 3);
                                                ownedFlag = true;
                                                queueIndexed(loadString(175), true, 1);
                                                if (buttonCount < 3) {
                                                    buttonCount++;
                                                }
                                                break;
                                            }
                                            restoreTrack();
                                            break;
                                        }
                                        // With ownedFlag set, the next hit collects: ownedFlag is
                                        // cleared, state is backed up and gameOver is reset before
                                        // selectIndexFlag(26, true).
                                        restoreTrack();
                                        setStat4(87, 122, 87, 122);
                                        ownedFlag = false;
                                        setCursorSafe(6, 1, 7);
                                        setPhase(100);
                                        backupState();
                                        resetCells();
                                        gameOver = false;
                                        selectIndexFlag(26, true);
                                        break;
                                    // bonusLimit 16 is the value codes 61 and 62 pass to setMode.
                                    // This hit moves the game into mode 3 and state 7.
                                    case 16:
                                        resetIfReady(true);
                                        setupTransition(87, 122, 87, 122, 2, 3);
                                        restoreTrack();
                                        bonusArmed = false;
                                        clearDelay();
                                        gameMode = 3;
                                        addScoreWithBonus(250000L, false);
                                        setPhase(68);
                                        queueTextFlagged4(loadString(192), true, false, false, true);
                                        queueTextFlagged4(loadString(193), false, false, false, true);
                                        setState(7);
                                        resetLeftRight();
                                        backupState();
                                        resetCells();
                                        selectIndexFlag(3, true);
                                        enableHints();
                                        break;
                                    default:
                                        break;
                                }
                                clearDelay();
                                clearCombo();
                                break;
                            case 4:
                                setupTransition(87, 122, 87, 122, -2, 1);
                                queueIndexed(loadString(137), true, 2);
                                break;
                            case 8:
                                startMenu();
                                break;
                            default:
                                break;
                        }
                    }
                    continue;
                // splitShots runs and shotBlocked is cleared on every code 50, even in modes 1 to
                // 3.
                case 50:
                    splitShots();
                    shotBlocked = false;
                    if (gameMode != 1 && gameMode != 2 && gameMode != 3) {
                        // markTimeStamp runs only on the first code 50 that reaches this point;
                        // launchTimeMarked is never cleared in runScript.
                        if (!launchTimeMarked) {
                            markTimeStamp();
                            launchTimeMarked = true;
                        }
                        // The launch steps run only while keyStates[5] is negative.
                        if (keyStates[5] < 0) {
                            addToStat(arg, 0, -delayTicks, true);
                            setSlot(16, 1, 50);
                            distanceTravelled = 0;
                            // The 50000 first-launch award and checkTutorial happen once, latched
                            // by firstLaunchAwarded.
                            if (!firstLaunchAwarded) {
                                addScoreWithBonus(50000L, false);
                                firstLaunchAwarded = true;
                                checkTutorial();
                            }
                            if (isSlotInfinite(2) && !askedBonus) {
                                setVolume(25);
                            }
                            // With no pending delay and rescued false, the launch puts the game
                            // into mode 8.
                            if (delay == 0 && !rescued) {
                                gameMode = 8;
                                selectIndex(7);
                                selectIndex(1);
                            }
                        }
                    }
                    continue;
                // triggerTile runs for every code 51, and the lane latches and bonusArmed are
                // cleared afterwards whatever the mode.
                case 51:
                    triggerTile(arg, 50);
                    switch (gameMode) {
                        case 0:
                        case 10:
                            {
                                switch (hiddenLevel) {
                                    case 0:
                                        addBonus(holeBonus, false);
                                        addScore((long) holeScore);
                                        // Example: if holeScore and holeBonus are both 40000, this
                                        // entry pays 40000 of each and the next pays 60000 of
                                        // each.
                                        if (!upgraded) {
                                            setSlotDelayed(6, 1, 50);
                                            setPhase(6);
                                            configureParticles(0, 6, 240, 22, 16769451, 0, false, 1000, 0, 360, 2000, 0);
                                            slotElapsed[19] = 0;
                                            limits[19] = 150;
                                            queueIndexed("#C<1" + loadString(94) + ">\n#C" + holeBonus, true, 2);
                                            dispatchAction(70, 6);
                                            if (!unlocked[1] || !unlocked[12]) {
                                                selectIndexFlag(28, false);
                                            }
                                            holeScore += 20000;
                                            holeBonus += 20000;
                                            break;
                                        }
                                        // With upgraded set, the hole pays the same holeScore and
                                        // holeBonus but does not grow them; it sets holeState to 1
                                        // and leaves the jackpot for code 52.
                                        selectIndexFlag(12, false);
                                        holeState = 1;
                                        dispatchAction(70, 6);
                                        dispatchAction(75, 1);
                                        break;
                                    case 12:
                                    case 13:
                                    case 14:
                                    case 15:
                                        holeState = 1;
                                        dispatchAction(70, 6);
                                        dispatchAction(75, 1);
                                        break;
                                    default:
                                        break;
                                }
                                clearCombo();
                                break;
                            }
                        case 1:
                            if (!unlocked[26] && !unlocked[4] && !unlocked[23]) {
                                selectIndexFlag(28, false);
                            }
                            break;
                        case 5:
                            queueTextWithPrefix(loadString(163), true, false, false, false, true);
                            setStatusCode(1, 66, 16777215);
                            break;
                        case 9:
                            configureParticles(25, 136, 1, 1, 16776960, 0, true, 1000, 0, 20, 1000, 0);
                            addBonus(60000, false);
                            addScore(60000L);
                            break;
                        default:
                            break;
                    }
                    bonusArmed = false;
                    clearDelay();
                    laneEntered = false;
                    laneReversed = false;
                    continue;
                // Skipped entirely while shotBlocked is set.
                case 52:
                    if (!shotBlocked) {
                        addToStat(arg, 0, 0, true);
                        clearCombo();
                        resetIfReady(true);
                        if (hiddenLevel == 0) {
                            setStat4(141, 154, 10, 350);
                            // Jackpot example: bestScore2 10000 at jackpotLevel 3 pays 30000, and
                            // at jackpotLevel 1 it pays 10000 with a plain message. bestScore2
                            // then returns to 10000 and upgraded is cleared.
                            if (upgraded) {
                                upgraded = false;
                                setPhase(122);
                                addScoreWithBonus((long) (jackpotLevel == 1 ? bestScore2 : bestScore2 * jackpotLevel), false);
                                if (jackpotLevel == 1) {
                                    queuePercent("" + bestScore2, true, false);
                                } else {
                                    queueBracketed("" + bestScore2, "" + jackpotLevel, "x", true, false);
                                }
                                bestScore2 = 10000;
                                setSlotDelayed(11, 1, 100);
                                setSlotDelayed(11, 1, 100);
                            }
                        } else {
                            // Every level except 15 gets setStat4; 12, 13 and 14 then choose
                            // animation index 3, 2 and 0, and 15 calls setBonusSlot instead.
                            if (hiddenLevel != 15) {
                                setStat4(141, 154, 10, 350);
                            }
                            switch (hiddenLevel) {
                                case 12:
                                    setAnimIndex(3);
                                    break;
                                case 13:
                                    setAnimIndex(2);
                                    break;
                                case 14:
                                    setAnimIndex(0);
                                    break;
                                case 15:
                                    setBonusSlot(0, 1, bgCount);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Pops the stack described at hiddenLevel. Example: starting at 15 with 12
                        // parked, this pass calls setBonusSlot and leaves hiddenLevel at 12; the
                        // next pass calls setAnimIndex(3) and returns it to 0.
                        holeState = 0;
                        hiddenLevel = pendingMode;
                        pendingMode = 0;
                        // A non-zero popped level lights actions 70 and 75 at state 3; otherwise
                        // those lights change only if upgraded is still set.
                        if (hiddenLevel != 0) {
                            dispatchAction(70, 3);
                            dispatchAction(75, 3);
                            continue;
                        }
                        if (upgraded) {
                            dispatchAction(75, 3);
                            dispatchAction(70, 0);
                        }
                    }
                    continue;
                case 53:
                    // The end of a forward pass that code 54 did not consume: this simply clears
                    // the latch.
                    if (laneEntered) {
                        laneEntered = false;
                        continue;
                    }
                    // Forward start: laneEntered is set for code 54 to consume and gateArmed is
                    // dropped. In modes 0, 1 and 10, selectIndex(13) runs while unlocked[7] is
                    // false.
                    if (!laneReversed) {
                        laneEntered = true;
                        gateArmed = false;
                        if (gameMode != 0 && gameMode != 1 && gameMode != 10 || unlocked[7]) {
                            continue;
                        }
                        selectIndex(13);
                        continue;
                    }
                    // Always true at this point, because the branch above handles a false
                    // laneReversed and returns.
                    if (laneReversed) {
                        laneReversed = false;
                        if (gameMode != 0 && gameMode != 10) {
                            // Mode 9 breaks out of the outer switch, so it reaches the shared
                            // addScore(225000) and skips the bonusArmed step below.
                            if (gameMode == 9) {
                                score = 225000L;
                                break;
                            }
                        } else {
                            if (rampMode == 0) {
                                fireShot(true);
                            }
                            addScore(225000L);
                        }
                        // bonusArmed is toggled by code 56. Consuming it here in modes 0 and 10
                        // pays 100000 times the new activeIndex; accuracy rises in any mode that
                        // gets this far.
                        if (bonusArmed) {
                            bonusArmed = false;
                            if (gameMode == 0 || gameMode == 10) {
                                activeIndex++;
                                toggleIndex(true, 1);
                                // Example: activeIndex 1 shows string 100 and pays 100000, while 3
                                // shows string 101 with 100000x3 and pays 300000. The last
                                // argument is activeIndex capped at 3.
                                if (activeIndex <= 1) {
                                    queueIndexed("#C<1" + loadString(100) + ">\n#C" + 100000, true, 1);
                                } else {
                                    queueIndexed("#C<1" + loadString(101) + ">\n#C" + 100000 + "x" + activeIndex, true,
                                            activeIndex <= 3 ? activeIndex : 3);
                                }
                                addScoreWithBonus((long) (100000 * activeIndex), false);
                            }
                            accuracy++;
                        }
                    }
                    continue;
                case 54:
                    // Forward pass completed: code 53 set laneEntered, and every branch here ends
                    // with continue.
                    if (laneEntered) {
                        laneEntered = false;
                        switch (gameMode) {
                            case 0:
                            case 10:
                                switch (rampMode) {
                                    case 0:
                                        fireShot(false);
                                        setSlot(14, 1, 50);
                                        continue;
                                    case 17:
                                        resetIfReady(true);
                                        toggleIndex(true, 1);
                                        setStatusCodeSafe(6);
                                        restoreScreen();
                                        spinCount = 0;
                                        // spinLevel rises on each rampMode 17 pass up to 6, and
                                        // spinCount is zeroed.
                                        if (spinLevel < 6) {
                                            spinLevel++;
                                        }
                                        splitShotsSafe();
                                        showResults();
                                        continue;
                                    case 18:
                                        showResultsSafe();
                                        restoreScreen();
                                        continue;
                                    default:
                                        continue;
                                }
                            case 1:
                                queueTextFlagged(loadString(150) + " " + 975000, true, !bonusNoticeShown);
                                addScoreWithBonus(975000L, false);
                                continue;
                            // Mode 3 pushes hiddenLevel 13 as described at hiddenLevel and sets
                            // dirty.
                            case 3:
                                setStatusCode(2, 66, 8746597);
                                queueIndexed(loadString(64), true, 1);
                                if (hiddenLevel == 15) {
                                    pendingMode = 13;
                                } else {
                                    pendingMode = hiddenLevel;
                                    hiddenLevel = 13;
                                }
                                dirty = true;
                                continue;
                            case 4:
                                setCursor(7);
                                collectItem(1500000, 3);
                                continue;
                            case 8:
                                startMenu();
                                continue;
                            case 9:
                                addScoreWithBonus((long) shotScore, false);
                                queueBracketed("" + shotScore, "" + bonusPerLevel, "x", true, true);
                                continue;
                            default:
                                continue;
                        }
                    }
                    // Reverse start: laneReversed is set for code 53 to consume. Modes other than
                    // 0, 1 and 10 break out to the shared award of 25060.
                    if (!laneReversed) {
                        laneReversed = true;
                        switch (gameMode) {
                            case 0:
                            case 10:
                                addScore(25060L);
                                if (!unlocked[7]) {
                                    selectIndex(21);
                                }
                                continue;
                            case 1:
                                selectIndex(21);
                                continue;
                            default:
                                score = 25060L;
                                break;
                        }
                        break;
                    }
                    // Reached only with laneReversed already true, so a second 54 with no 53 in
                    // between clears it.
                    if (laneReversed) {
                        laneReversed = false;
                    }
                    continue;
                case 55:
                    gateArmed = !gateArmed;
                    continue;
                // Scores only while code 55 left gateArmed set, and clears it first; bonusArmed is
                // toggled for code 53's reverse pass.
                case 56:
                    if (gateArmed) {
                        gateArmed = false;
                        bonusArmed = !bonusArmed;
                        selectIndex(12);
                        switch (gameMode) {
                            case 0:
                            case 10:
                                switch (cameraDirty) {
                                    case 0:
                                        addScoreWithBonus((long) backdropFrame, false);
                                        rampCount++;
                                        queueTextWithPrefix("#C<1" + loadString(144) + " " + rampCount + ">\n" + "#C" + backdropFrame, true, true, false, false, true);
                                        backdropFrame += 100000;
                                        // Lights cycle through actions 36, 37 and 38: rampCount 1
                                        // lights 36 and 3 lights 38. On every third pass all three
                                        // are reset and upgraded is set for code 52's jackpot.
                                        dispatchAction(36 + (rampCount - 1) % 3, 0);
                                        if (rampCount % 3 == 0) {
                                            for (int light = 0; light < 3; light++) {
                                                dispatchAction(36 + light, 1);
                                            }
                                            selectIndexFlag(12, false);
                                            dispatchAction(75, 3);
                                            dispatchAction(70, 0);
                                            setStatusCode(1, 66, 16777215);
                                            // The suffix shows jackpotLevel plus one: at
                                            // jackpotLevel 0 there is none, at 1 it reads x 2.
                                            // jackpotLevel then rises, capped at 4.
                                            queueTextFlagged("#C" + loadString(224) + (jackpotLevel == 0 ? "" : " x " + (jackpotLevel + 1))
                                                    + "\n" + "#C<1" + loadString(49) + ">", true, false);
                                            queueTextWithPrefix(loadString(198), false, false, false, false, true);
                                            if (jackpotLevel < 4) {
                                                jackpotLevel++;
                                            }
                                            upgraded = true;
                                            continue;
                                        }
                                        // On the passes that are not a third, action 70 goes to
                                        // state 4 only when hiddenLevel is 0. This break leaves
                                        // only the nested switches, so no shared award follows.
                                        if (hiddenLevel == 0) {
                                            dispatchAction(70, 4);
                                            break;
                                        }
                                        continue;
                                    // cameraDirty 1, set by a full switch set, pushes hiddenLevel
                                    // 12 as described at hiddenLevel.
                                    case 1:
                                        resetCounters();
                                        if (hiddenLevel == 15) {
                                            pendingMode = 12;
                                        } else {
                                            pendingMode = hiddenLevel;
                                            hiddenLevel = 12;
                                        }
                                        queueIndexed(loadString(64), true, 1);
                                        dispatchAction(70, 3);
                                        dispatchAction(75, 3);
                                        break;
                                    // cameraDirty 4 pays 500000 once and drops back to 0 with
                                    // setCursor(1).
                                    case 4:
                                        addScoreWithBonus(500000L, false);
                                        queuePercent("+500000", true, false);
                                        cameraDirty = 0;
                                        setCursor(1);
                                        continue;
                                    default:
                                        continue;
                                }
                                break;
                            case 1:
                                queueTextFlagged(loadString(149) + " " + 565000, true, !bonusNoticeShown);
                                addScoreWithBonus(565000L, false);
                                break;
                            case 3:
                                addScoreWithBonus(1000000L, false);
                                setStatusCode(2, 66, 8746597);
                                queueIndexed("#C_ " + loadString(76) + " _", true, 2);
                                dirty = true;
                                break;
                            case 4:
                                collectItem(1000000, 0);
                                break;
                            case 8:
                                startMenu();
                                break;
                            case 9:
                                addScoreWithBonus((long) backdropFrame, false);
                                queueBracketed("" + backdropFrame, "" + bonusPerLevel, "x", true, true);
                                break;
                            default:
                                break;
                        }
                    }
                    continue;
                case 57:
                case 58:
                case 59:
                    {
                        // Each of the three codes has its own action id (77, 76 and 78) and its
                        // own fixed particle position in demo.
                        switch (code) {
                            case 57:
                                if (demo) {
                                    configureParticles(6, 27, 1, 1, 16776960, 16750848, true, 600, 0, 360, 1000, 0);
                                }
                                dispatchAction(77, 5);
                                break;
                            case 58:
                                if (demo) {
                                    configureParticles(47, 55, 1, 1, 16776960, 16750848, true, 600, 0, 360, 1000, 0);
                                }
                                dispatchAction(76, 5);
                                break;
                            case 59:
                                if (demo) {
                                    configureParticles(57, 27, 1, 1, 16776960, 16750848, true, 600, 0, 360, 1000, 0);
                                }
                                dispatchAction(78, 5);
                                break;
                            default:
                                break;
                        }
                        switch (gameMode) {
                            case 0:
                            case 10:
                                clearCombo();
                                // Countdown example: ballCount 3 becomes 2 and uses string 91; 2
                                // becomes 1 and uses string 90. The next hit finds 1, pays
                                // 1000000, restarts at 15 and pushes hiddenLevel 14.
                                if (ballCount == 1) {
                                    ballCount = 15;
                                    addScoreWithBonus(1000000L, false);
                                    dispatchAction(75, 3);
                                    dispatchAction(70, 3);
                                    queueTextFlagged(loadString(64), true, false);
                                    if (hiddenLevel == 15) {
                                        pendingMode = 14;
                                        break;
                                    }
                                    pendingMode = hiddenLevel;
                                    hiddenLevel = 14;
                                    break;
                                }
                                ballCount--;
                                setTextPair(loadString(ballCount <= 1 ? 90 : 91), loadString(92), ballCount);
                                addScore(25220L);
                                addBonus(21240, true);
                                break;
                            case 1:
                            case 8:
                                toggleIndex(true, 1);
                                addScoreWithBonus(41240L, false);
                                break;
                            case 7:
                                showStage(25220, false);
                                break;
                            case 9:
                                configureParticles(posX[0] + 32 >> 6, posY[0] + 32 >> 6, 1, 1, 16776960, 16750848, true, 300, 0, 360, 1000, 0);
                                addScore(25220L);
                                addBonus(21240, true);
                                showMessageCount();
                                break;
                            default:
                                break;
                        }
                        bonusArmed = false;
                        clearDelay();
                        continue;
                    }
                case 60:
                    switch (gameMode) {
                        case 0:
                        case 10:
                            switch (animFrame) {
                                case 0:
                                    {
                                        // Example: the third animFrame 0 hit pays 75000 × 3 =
                                        // 225000 plus a 75000 bonus.
                                        hitStreak++;
                                        addBonus(75000, true);
                                        addScore((long) (75000 * hitStreak));
                                        aliveCount++;
                                        if (aliveCount < subLimit) {
                                            setSlot(8, 1, 50);
                                            setPhase(22);
                                            queueIndexedPrefixed(loadString(167) + " " + hitStreak + "\n#C" + 75000 * hitStreak, true, 1, true);
                                            // The count message appears while two or more hits
                                            // remain. With exactly one left, string 168 is shown
                                            // and action 46 goes to state 3.
                                            if (subLimit - aliveCount > 1) {
                                                int remaining = subLimit - aliveCount;
                                                queueTextFlagged("#C" + remaining + " <1" + loadString(remaining > 1 ? 65 : 66)
                                                        + ">\n#C" + loadString(68), false, false);
                                                break;
                                            }
                                            queueTextFlagged(loadString(168), false, false);
                                            dispatchAction(46, 3);
                                            break;
                                        }
                                        // Reaching subLimit enters mode 4 with frameCounter 4,
                                        // which lets code 12 wind it down later. subLimit and
                                        // waveLevel each grow by one until waveLevel reaches 5.
                                        resetIfReady(true);
                                        setPhase(28);
                                        setSlot(13, 10, 100);
                                        aliveCount = 0;
                                        if (waveLevel < 5) {
                                            subLimit++;
                                            waveLevel++;
                                        }
                                        bonusPoints = 0;
                                        frameCounter = 4;
                                        gameMode = 4;
                                        enableHints();
                                        dispatchAction(46, 1);
                                        showMedal(1, false);
                                        queueTextFlagged(loadString(155), true, false);
                                        queueTextFlagged4(loadString(136), false, false, false, true);
                                        setCountdown(posX[0] + 32 >> 6, posY[0] + 32 >> 6, 1);
                                        setVolume(-1);
                                        backupState();
                                        resetCells();
                                        startIntro(true);
                                        if (bonusAwarded) {
                                            dispatchAction(9, 0);
                                        }
                                        selectIndexFlag(1, true);
                                        selectIndexFlag(2, true);
                                        selectIndexFlag(7, true);
                                        dispatchAction(46, 3);
                                        for (int door = 0; door < 4; door++) {
                                            doorOpened[door] = false;
                                        }
                                        aliveCount = 4;
                                        updateCounter(0, 30000, 0);
                                        deadline = 5000L;
                                        setState(11);
                                        break;
                                    }
                                case 9:
                                    {
                                        // Multiplier step. Example: bestScore2 10000 with bitmask
                                        // 4 becomes 40000 and lights action 21. Once bitmask 8 has
                                        // been applied, later passes pay a 1000000 bonus instead.
                                        splitShotsSafe2();
                                        restartRound();
                                        if (!maxMultiplierReached) {
                                            bestScore2 *= bitmask;
                                            if (bitmask == 8) {
                                                maxMultiplierReached = true;
                                            }
                                            queueQuestion("#C" + loadString(95) + " " + bitmask, true);
                                        } else {
                                            addBonus(1000000, false);
                                            queueQuestion("#C" + loadString(94), true);
                                            queueTilde(String.valueOf(1000000), false, 1);
                                        }
                                        int actionId;
                                        // Bitmask 8 lights actions 22, 21 and 20, bitmask 4 lights
                                        // only 21, and any other value lights only 20.
                                        if (bitmask == 8) {
                                            dispatchAction(22, 0);
                                            dispatchAction(21, 0);
                                            actionId = 20;
                                        } else if (bitmask == 4) {
                                            actionId = 21;
                                        } else {
                                            actionId = 20;
                                        }
                                        dispatchAction(actionId, 0);
                                        multiplierLit = true;
                                        setSlotDelayed(7, 1, 100);
                                        break;
                                    }
                                case 10:
                                    addBonus(50000, false);
                                    queueTextFlagged("#C<1" + loadString(94) + "> " + 50000, true, true);
                                    restartRound();
                                    break;
                                default:
                                    break;
                            }
                            clearCombo();
                            clearDelay();
                            continue;
                        // beCount counts mode 1 hits and is not reset here. Hits 1 to 3 pay 150000
                        // and awardBonus(beCount); every hit from the fourth on takes the branch
                        // below.
                        case 1:
                            beCount++;
                            if (beCount < 4) {
                                addScoreWithBonus(150000L, false);
                                awardBonus(beCount);
                                if (!unlocked[4] && !unlocked[23]) {
                                    selectIndexFlag(27, false);
                                }
                                continue;
                            }
                            // From the fourth hit on, bestScore2 doubles, bonusNoticeShown is set
                            // and 5000000 is paid. gameOver is set only while unlocked entries 4
                            // and 23 are both false.
                            clearBonusMedals();
                            bestScore2 *= 2;
                            bonusNoticeShown = true;
                            queueQuestion("#C" + loadString(141), true);
                            queueIndexed(loadString(148), false, 1);
                            if (!unlocked[4] && !unlocked[23]) {
                                gameOver = true;
                                selectIndexFlag(26, false);
                            }
                            setSlot(7, 1, 33);
                            addScoreWithBonus(5000000L, false);
                            continue;
                        case 3:
                            addScoreWithBonus(3000000L, false);
                            setStatusCode(2, 66, 8746597);
                            queueIndexed("#C_ " + loadString(79) + " _", true, 2);
                            dirty = true;
                            setSlot(7, 1, 100);
                            continue;
                        case 4:
                            dispatchAction(46, 1);
                            collectItem(2000000, 2);
                            continue;
                        case 5:
                            queueTextWithPrefix(loadString(163), true, false, false, false, true);
                            setStatusCode(1, 66, 16777215);
                            continue;
                        case 8:
                            startMenu();
                            continue;
                        // Mode 9 pays 75000 times hitStreak, using 1 when hitStreak is 0.
                        case 9:
                            addBonus(75000, true);
                            addScore((long) (75000 * (hitStreak > 0 ? hitStreak : 1)));
                            queueBracketed("75000", "" + bonusPerLevel, "x", true, true);
                            continue;
                        default:
                            continue;
                    }
                case 61:
                case 62:
                    switch (gameMode) {
                        case 0:
                        case 1:
                        case 4:
                        case 8:
                        case 9:
                        case 10:
                            // pressKey runs only for the side that is not already down. Codes 61
                            // and 62 map to the left and right side respectively.
                            if (!leftTargetDown && code == 61) {
                                pressKey(code);
                            }
                            if (!rightTargetDown && code == 62) {
                                pressKey(code);
                            }
                            // The bonusLimit 16 check stops modes 0, 8 and 10 from calling
                            // setMode(16) again while that value holds.
                            if (leftTargetDown && rightTargetDown && bonusLimit != 16) {
                                switch (gameMode) {
                                    case 0:
                                    case 8:
                                    case 10:
                                        setMode(16);
                                        break;
                                    case 1:
                                        addScoreWithBonus(1000000L, false);
                                        if (!unlocked[26] && !unlocked[4] && !unlocked[23]) {
                                            selectIndex(29);
                                        }
                                        break;
                                    case 9:
                                        resetLeftRight();
                                        toggleIndex(true, 1);
                                        setStatusCode(1, 66, 16777215);
                                        addScore(1000000L);
                                        configureParticles(posX[0] + 32 >> 6, posY[0] + 32 >> 6, 1, 1, 16776960, 16750848, true, 300, 0,
                                                360, 1000, 0);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            clearCombo();
                            continue;
                        // Mode 5 records the raw code 61 or 62 in slotIds[1], lights only that
                        // side's action (33 or 34) and breaks out to the shared award of 250000.
                        case 5:
                            setCursor(8);
                            dispatchAction(33, 1);
                            dispatchAction(34, 1);
                            dispatchAction(code == 61 ? 33 : 34, 6);
                            setPendingBonus(250000);
                            slotIds[1] = code;
                            score = 250000L;
                            break;
                        default:
                            continue;
                    }
                    break;
                default:
                    continue;
            }
            // Reached only through the three break paths listed at score, each of which assigns
            // score first.
            addScore(score);
        }
        // Checked once per batch, so several mode 3 rewards in one batch cause a single
        // finishLevel(true) call.
        if (dirty) {
            finishLevel(true);
        }
        // Only the count is reset and the entries stay in the buffer, so the same commands are not
        // run again on the next call.
        commandCount = 0;
    }

}
