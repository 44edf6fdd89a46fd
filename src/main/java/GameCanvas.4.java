/*
 * Turns a batch of queued playfield switch events into game effects for a pinball table whose
 * whole state lives in static fields of GameCanvas. processEvents walks eventQueue up to
 * eventCount, decodes each entry and dispatches first on the switch id, then on the current mode
 * held in values[0], updating counters, flags, lamps, scores and on-screen messages through helper
 * methods. Several counters slots act as small state machines or as one-deep queues shared between
 * switches. Because of that, the order in which switches fire (22 before 23, 36 before 37, 41
 * before 42) decides what is awarded. After the batch, a pending stage advance is applied once and
 * the queue count is cleared.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

/**
 * Every field is static, so all instances and threads share one copy, and processEvents reads and
 * mutates these fields directly without locking.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    static int canvasWidth;
    static int canvasHeight;
    static byte displayMode;
    /**
     * Only a few slots are read here. flags[7] narrows which switch ids are handled and blocks
     * ball release and the drain save message. flags[33] picks the restart path when a ball is
     * removed, and flags[28] is set when the last ball ends while flags[7] was on.
     */
    static boolean[] flags = new boolean[38];
    /**
     * settings[7] is the launch strength: switch 29 pushes the ball by its negated value, so a
     * larger setting gives a stronger upward push. settings[29] is zeroed when the last ball ends
     * under flags[7].
     */
    static int[] settings = new int[31];
    static byte[] statusBytes = new byte[4];
    static long lastFrameTime = -1L;
    static int frameCount = 0;
    static long startTime;
    /**
     * One entry per drop-target switch 38 to 40. Each hit flips its entry and sets lamp 46 plus
     * the index (0 when true, 1 when false). The bank counts as complete only when all three
     * entries are true at once.
     */
    static boolean[] dropTargets = new boolean[3];
    /**
     * Set once per standup switch 43 to 45 (indices 0 to 2 only) and never cleared in
     * processEvents. Later hits on a set target therefore score nothing for that target, but they
     * still re-run the all-three check.
     */
    static boolean[] standupTargets = new boolean[6];
    /**
     * Cleared in full when switch 51 starts the timed mode 4.
     */
    static boolean[] laneFlags = new boolean[4];
    static boolean[] modeFlags = new boolean[7];
    /**
     * Entries 4 and 6 decide whether switches 27 and 26 show a help screen or their normal award
     * text.
     */
    static boolean[] helpShown = new boolean[7];
    static boolean[] upperLaneLit = new boolean[4];
    static boolean[] lowerLaneLit = new boolean[4];
    /**
     * values[0] is the current mode and drives almost every branch below; the handlers here use
     * modes 0, 1, 3, 4, 5, 8, 9, 10 and 11. values[5] and values[6] grow by 100000 after each ramp
     * or orbit award, and values[8] and values[9] grow by 20000 per scoop award. values[11] is
     * multiplied by values[12], then paid out and reset to 10000 by switch 52.
     */
    static int[] values = new int[18];
    /**
     * Byte counters and state codes shared between switches. The pairs 34/42, 27/28, 19/44 and
     * 24/45 each work as a current slot plus one waiting slot: when the current code is consumed,
     * the waiting value is copied into it and the waiting slot is zeroed. Since the array holds
     * bytes, each slot stays within -128 to 127.
     */
    static byte[] counters = new byte[57];
    /**
     * Slot 3 records the last award in mode 9 and a few mode 0/10 awards. Slot 2 is the value
     * shown when a restart happens under flags[7].
     */
    static long[] pendingScores = new long[5];
    /**
     * Written just before startEffect(12): true from switches 34/35 and from the end of the mode 1
     * sequence, false when switch 27 starts mode 1.
     */
    static boolean effectVariant;
    /**
     * Set after the second kick-out award on switch 27 in hold state 6. The next such hit then
     * starts mode 1 and clears it.
     */
    static boolean secondHitArmed;
    /**
     * While false, a ball removed with a running ball-save timer is returned once with a message,
     * and a launch may start a new ball-save timer. Once true, neither happens.
     */
    static boolean warningShown;
    /**
     * Written right after each startEffect call: true for the effects started as loops, false
     * otherwise.
     */
    static boolean effectLooping = false;
    static boolean modeSelected;
    static boolean upperEntryArmed;
    /**
     * Set when the spinner count in counters[12] passes 3. It stops further spinner awards in
     * modes 0, 8 and 10.
     */
    static boolean spinnerMaxed;
    static boolean paused;
    /**
     * Toggled by switch 13 and consumed by switch 21. Switch 22 also clears it when a loop is
     * entered, so a ramp shot only counts after an odd number of switch 13 passes.
     */
    static boolean rampArmed;
    /**
     * Flipped by each armed ramp shot. Switch 22 consumes it for the ramp-then-loop combo, and
     * switches 48 and 57-59 clear it.
     */
    static boolean rampCompleted;
    /**
     * Set by switch 36 and required (then cleared) by switch 37, so the orbit award needs 36 to
     * fire first.
     */
    static boolean orbitArmed;
    static boolean multiplierAwarded;
    static boolean modeRestored;
    /**
     * Set when the third ramp lamp in counters[22] is reached. It changes what switch 48 does and
     * is cleared by the payout on switch 52.
     */
    static boolean jackpotLit;
    static boolean tiltWarning;
    static boolean gameOver;
    /**
     * Checked only at the moment the drop bank completes. It is cleared by switch 36 and by every
     * drop-target hit, so the 3000000 bonus needs the completing hit to be the first target hit
     * since it was lit.
     */
    static boolean targetsBonusLit;
    /**
     * Limits the 50000 launch award to one per time this flag is reset.
     */
    static boolean launchAwarded;
    /**
     * Set once values[12] reaches 8. After that, switch 51 pays a flat 1000000 instead of
     * multiplying values[11].
     */
    static boolean multiplierMaxed;
    /**
     * loopEntered and loopArmed record which of the loop switches 22 and 23 fired first. 22 then
     * 23 is handled by 23's mode switch, while 23 then 22 arms the loop and pays on 22.
     */
    static boolean loopEntered;
    static boolean loopArmed;
    /**
     * Set by mode 3 shots and acted on once, after the whole batch.
     */
    static boolean stageAdvancePending;
    /**
     * When set, a removed ball is returned instead of ending the ball, and starting some modes
     * resets lamp 8.
     */
    static boolean extraBallLit;
    /**
     * Together these form the two-switch pair handled by switches 11 and 15.
     */
    static boolean leftSwitchHit;
    static boolean rightSwitchHit;
    static boolean captureActive;
    /**
     * Makes the launch timestamp in launchTime be taken only on the first switch 29 event.
     */
    static boolean launchStarted;
    /**
     * Cleared by switch 29. While set, switch 52 only kicks the ball and skips its award logic.
     */
    static boolean relaunchPending;
    /**
     * Consumed by the first ball removal after it is set, which then resets lanes, lamps and modes
     * before the ball is ended.
     */
    static boolean restartPending = false;
    static boolean demoMode;
    /**
     * Per-timer elapsed and duration slots. Slot 2 is the ball-save timer: -1 means none is
     * running and is the only state in which a launch starts one, and 0 also means no save. Slot
     * 16 is restarted with duration 150 by the scoop award.
     */
    static int[] timerElapsed = new int[18];
    static int[] timerDurations = new int[18];
    static boolean launchPending = false;
    /**
     * Copied from currentTime on the first launch event.
     */
    static long launchTime;
    /**
     * Read by the ball-removal handler: in mode 1, more than one ball means a lost ball does not
     * end the turn.
     */
    static int ballsInPlay = 0;
    /**
     * Positions appear to be fixed point with six fraction bits: (x + 32) >> 6 rounds to whole
     * units. For example 5150 becomes 5182 >> 6 = 80.
     */
    static int[] ballX = new int[4];
    static int[] ballY = new int[4];
    /**
     * Divided by 50 with integer truncation when the scoop captures a ball, so a speed of 1234
     * becomes 24.
     */
    static int[] ballSpeed = new int[4];
    /**
     * A non-negative entry lets switch 29 release that ball in mode 1.
     */
    static int[] ballState = new int[4];
    /**
     * Holds up to 16 encoded switch events; only the first eventCount entries are read.
     */
    static short[] eventQueue = new short[16];
    /**
     * Set back to 0 after every batch, which empties the queue without clearing the array.
     */
    static int eventCount = 0;
    static GameSession session;
    /**
     * Set when the switch 57-59 countdown reaches 1 or less. Switch 52 reads and clears it to
     * choose counters[9] as 0 instead of 3.
     */
    static boolean countdownFinished;
    /**
     * Indexed by effect id; the handlers test entries 3, 9, 11, 12 and 17 before starting or
     * stopping effects.
     */
    static boolean[] activeEffects;
    static boolean[] queuedEffects;
    static int selectedIndex;
    /**
     * Message strings indexed by number, passed to showText, showAward and addMessageLine.
     */
    static byte[][] texts;
    static final byte[] SPACE_TEXT;
    static final byte[] LABEL_TEXT;
    static final byte[] COUNT_LABEL_TEXT;
    static final byte[] VALUE_LABEL_TEXT;
    static final byte[] SUFFIX_TEXT;
    static final byte[] MULTIPLY_TEXT;
    static final byte[] SCORE_CUE;
    static final byte[] AWARD_CUE;
    static final byte[] INFO_CUE;
    static final byte[] MAIN_CUE;
    static final byte[] COUNT_CUE;
    /**
     * Entry 3 is the buffer that appendText extends between addMessageLine and showMessage.
     */
    static byte[][][] textBuffers;
    /**
     * Reset to 0 on every countdown step of switches 57-59.
     */
    static int countdownTicks;
    static long currentTime;
    /**
     * A negative entry 5 is what lets switch 29 push the ball on launch.
     */
    static byte[] keyStates;
    static boolean exitRequested;

    // Handles the queued switch events. The low byte of an entry is the switch id,
    // bits 8-11 the ball index, and a zero top nibble marks a press.
    private static void processEvents() {
        // Entries are handled strictly in queue order. This matters because many switches set
        // flags that a later switch in the same batch consumes.
        for (int index = 0; index < eventCount; index++) {
            // Worked example: entry 0x021D gives id 0x1D (29), ball 2 and a zero top nibble, so it
            // is a press. 0x121D is the same switch and ball as a release. Shifting a short
            // sign-extends it, so any entry with the top bit set is treated as a release too.
            int eventId = eventQueue[index] & 0xff;
            int ballIndex = eventQueue[index] >> 8 & 0xf;
            int pressed = eventQueue[index] >> 12 == 0 ? 1 : 0;
            // only switch 29 also reacts on release
            if (eventId != 29 && pressed == 0) {
                eventId = 0;
            }
            // while flag 7 is set only these switches are handled
            if (flags[7] && eventId != 12 && eventId != 50 && eventId != 52 && (eventId < 2 || eventId > 7)) {
                eventId = 0;
            }
            // Labelled block. A handler that leaves the inner switch with break runs
            // addModeScore(modeScore) and then adds 250000. A handler that uses break award skips
            // the mode score and adds its preset bonus, and one that uses continue skips both.
            // Only the mode 5 hits on switches 11/15, 38-40 and 43-45, and the arming pass of
            // switch 23, reach the final addScore.
            long bonus;
            award: {
                int modeScore;
                switch (eventId) {
                    // Paired switches: in modes 0, 1, 8, 9 and 10, each one is marked through
                    // markSwitch only while its own flag is still false. The pair pays out only
                    // when both flags are true and counters[19] is not already 16.
                    case 11:
                    case 15:
                        switch (values[0]) {
                            case 0:
                            case 1:
                            case 8:
                            case 9:
                            case 10:
                                if (!leftSwitchHit && eventId == 15) {
                                    markSwitch(eventId);
                                }
                                if (!rightSwitchHit && eventId == 11) {
                                    markSwitch(eventId);
                                }
                                // With both sides marked, modes 0/8/10 hand off to
                                // setCenterMode(16), mode 1 scores 1000000 with effect 15 (unless
                                // effect 12, 3 or 11 runs), and mode 9 scores 1000000 and re-arms
                                // the pair.
                                if (leftSwitchHit && rightSwitchHit && counters[19] != 16) {
                                    switch (values[0]) {
                                        case 0:
                                        case 8:
                                        case 10:
                                            // Code 16 in counters[19] is what the check above
                                            // tests and what switch 27 acts on to start mode 3.
                                            setCenterMode((byte) 16);
                                            break;
                                        case 1:
                                            addScore(1000000L, false, true);
                                            if (!activeEffects[12] && !activeEffects[3] && !activeEffects[11]) {
                                                startEffect(15);
                                                effectLooping = false;
                                            }
                                            break;
                                        case 9:
                                            // Only mode 9 clears the pair here; it resets lamps 29
                                            // and 30 so both sides must be hit again for the next
                                            // award.
                                            rightSwitchHit = false;
                                            leftSwitchHit = false;
                                            setLamp(29, 1);
                                            setLamp(30, 1);
                                            flashLights(true);
                                            flashScreen(1, 66, 16777215);
                                            addScore(1000000L, true, true);
                                            pendingScores[3] = 1000000L;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                updateDisplay();
                                continue;
                            // Mode 5 leaves the inner switch with break, so the labelled block
                            // adds a mode score of 250000 and then a 250000 bonus.
                            case 5:
                                modeScore = 250000;
                                break;
                            default:
                                continue;
                        }
                        break;
                    // Ball lost from play. Multiball losses in mode 1 are handled first. Otherwise
                    // the handler tears down the running mode, handles a pending restart, then
                    // tries ball save, then the extra ball, and only then ends the ball.
                    case 12:
                        {
                            stopEffect(12);
                            // In mode 1 with more than one ball, a running ball-save timer (and
                            // flags[7] off) returns the ball. Otherwise the ball is dropped and
                            // the count updated, and the turn goes on either way.
                            if (values[0] == 1 && ballsInPlay > 1) {
                                if (timerDurations[2] != 0 && timerDurations[2] != -1 && !flags[7]) {
                                    releaseBall(ballIndex);
                                    continue;
                                }
                                removeBall(ballIndex);
                                updateBallCount();
                                continue;
                            }
                            modeRestored = false;
                            int previousMode = -1;
                            // A non-zero counters[49] means a mode is running. The previous mode
                            // is remembered before endCurrentMode, and modes 4, 5 and 10 undo
                            // their own lamps and effects. previousMode stays -1 when no mode was
                            // running.
                            if (counters[49] != 0) {
                                previousMode = values[0];
                                endCurrentMode(true);
                                switch (previousMode) {
                                    case 4:
                                        stopEffect(0);
                                        stopEffect(1);
                                        setLamp(55, 1);
                                        setLamp(39, 1);
                                        resetMode(false);
                                        resetTargetLamps();
                                        break;
                                    case 5:
                                        stopEffect(13);
                                        setModeStage(1);
                                        resetMode(true);
                                        clearModeLamps();
                                        break;
                                    case 10:
                                        endHold(false);
                                        break;
                                    default:
                                        break;
                                }
                                modeRestored = true;
                            }
                            // A pending restart under flags[7] (with flags[33] clear) clears tilt,
                            // shows pendingScores[2] and serves ball 0 again, skipping the rest.
                            // Any other restart resets lanes, lamps and flippers before the ball
                            // is ended below.
                            if (restartPending) {
                                restartPending = false;
                                session.lastEvent = 12;
                                if (flags[7] && !flags[33]) {
                                    clearTilt();
                                    showValue(null, pendingScores[2], false, true);
                                    releaseBall(0);
                                    continue;
                                }
                                resetMode(true);
                                setKickbackLit(false);
                                resetLanes();
                                resetTargetLamps();
                                setFlippersEnabled(false);
                                setGameScreen(3, 0, 0);
                            }
                            // Checked after the teardown above, so losing a ball in mode 3 still
                            // moves the stage on without the post-batch flag.
                            if (values[0] == 3) {
                                advanceStage(false);
                            }
                            removeBall(ballIndex);
                            updateBallCount();
                            // Ball save: the timer must be running (neither 0 nor -1), and
                            // warningShown limits this to one saved ball. The timer is set to -1
                            // before the ball is returned, so a second loss in the same save
                            // period ends the ball.
                            if (timerDurations[2] != 0 && timerDurations[2] != -1 && !warningShown && !flags[7]) {
                                warningShown = true;
                                setBallSaveTime(-1);
                                beginMessage(true, MAIN_CUE);
                                addMessageLine(0, texts[107], -1L, false);
                                showMessage();
                                setLockOpen(false);
                                releaseBall(ballIndex);
                                continue;
                            }
                            // A lit extra ball returns the ball without ending it. resumePlay is
                            // given true, false here, while the kick-out on switch 26 uses other
                            // flag values.
                            if (extraBallLit) {
                                playSound(1, 1);
                                resumePlay(true, false);
                                setLockOpen(false);
                                releaseBall(ballIndex);
                                continue;
                            }
                            // A zero counters[4] takes the final-ball path, which switches to mode
                            // 11 before endBall. Under flags[7] it first clears that flag,
                            // settings[29] and queued effect 12.
                            if (counters[4] == 0) {
                                if (flags[7]) {
                                    settings[29] = 0;
                                    flags[7] = false;
                                    queuedEffects[12] = false;
                                    resetMode(true);
                                    flags[28] = true;
                                }
                                values[0] = 11;
                                playMusic(12);
                                // Worked example: with no mode running, previousMode is -1, so
                                // endBall gets (true, 11). After a mode 5 teardown it gets (true,
                                // 5).
                                endBall(true, previousMode == -1 ? 11 : previousMode);
                                continue;
                            }
                            // modeRestored is true only when a mode was torn down above, so
                            // endBall can tell a plain loss from one that ended a mode.
                            endBall(modeRestored, previousMode);
                            continue;
                        }
                    case 13:
                        // Each pass flips the ramp arm, so two quick passes leave the ramp unarmed
                        // for switch 21.
                        rampArmed = !rampArmed;
                        continue;
                    case 20:
                    case 30:
                        // Mode 1 pays 12500 and passes false as the second flag; every other mode
                        // pays 4240 with true.
                        addScore(values[0] == 1 ? 12500L : 4240L, values[0] != 1, true);
                        // Zeroing counters[6] breaks the ramp-then-loop combo count that switch 22
                        // builds. Most scoring switches do this.
                        counters[6] = 0;
                        continue;
                    case 21:
                        // A ramp shot counts only when switch 13 armed it. It also flips
                        // rampCompleted for the loop combo and always starts effect 9 before the
                        // mode-specific award.
                        if (rampArmed) {
                            rampArmed = false;
                            rampCompleted = !rampCompleted;
                            startEffect(9);
                            effectLooping = false;
                            switch (values[0]) {
                                case 0:
                                case 10:
                                    {
                                        // counters[21] is a ramp state code set by the drop-target
                                        // bank: 4 pays a single 500000 and returns to 0, and 1
                                        // opens the lock. Only 0 gives the growing ramp award;
                                        // other codes do nothing more.
                                        if (counters[21] == 4) {
                                            addScore(500000L, false, true);
                                            showValue(SCORE_CUE, 500000L, true, false);
                                            counters[21] = 0;
                                            stopEffect(0);
                                            break;
                                        }
                                        int lampId;
                                        int lampState;
                                        // The lock path puts code 14 into the
                                        // counters[34]/counters[42] queue and sets lamp 54 to
                                        // state 3.
                                        if (counters[21] == 1) {
                                            openLock();
                                            byte[] target;
                                            int slot;
                                            // Queue rule, also used by switches 23 and 57-59. If
                                            // counters[34] is 15, the new 14 waits in
                                            // counters[42]. Otherwise the current code moves to
                                            // counters[42] and 14 takes the front. Example: 34=0
                                            // gives 42=0, 34=14; 34=15 gives 42=14 with 34
                                            // unchanged.
                                            if (counters[34] == 15) {
                                                target = counters;
                                                slot = 42;
                                            } else {
                                                counters[42] = counters[34];
                                                target = counters;
                                                slot = 34;
                                            }
                                            target[slot] = 14;
                                            showText(texts[50], -1, true, MAIN_CUE);
                                            lampId = 54;
                                            lampState = 3;
                                        } else {
                                            if (counters[21] != 0) {
                                                break;
                                            }
                                            // Growing ramp award: with values[5] at 300000, this
                                            // shot pays 300000 and the next pays 400000.
                                            // counters[29] counts the shots and is shown with the
                                            // award.
                                            addScore((long) values[5], false, true);
                                            counters[29]++;
                                            showAward(1, texts[98], counters[29], true, 0, null, values[5], true, true, COUNT_CUE);
                                            values[5] += 100000;
                                            // The three ramp lamps 31 to 33 are relit when a new
                                            // round starts at counters[22] == 0. Each shot then
                                            // turns off the next lamp, and any value of 3 or more
                                            // skips this step.
                                            if (counters[22] == 0) {
                                                for (int lamp = 0; lamp < 3; lamp++) {
                                                    setLamp(31 + lamp, 1);
                                                }
                                            }
                                            if (counters[22] >= 3) {
                                                break;
                                            }
                                            setLamp(31 + counters[22], 0);
                                            counters[22]++;
                                            // Worked example: a shot made at counters[22] == 2
                                            // turns off lamp 33 and makes the count 3. That lights
                                            // the jackpot, raises counters[33] (capped at 4) and
                                            // restarts the round at 0.
                                            if (counters[22] == 3) {
                                                setLamp(54, 0);
                                                if (counters[33] < 4) {
                                                    counters[33]++;
                                                }
                                                jackpotLit = true;
                                                counters[22] = 0;
                                                showText(texts[148], -1, false, COUNT_CUE);
                                                break;
                                            }
                                            flashScreen(counters[22], 90, 16777215);
                                            // Lamp 54 switches to state 4 only when nothing is
                                            // queued in counters[34], so a queued lock or
                                            // countdown award keeps its lamp.
                                            if (counters[34] != 0) {
                                                break;
                                            }
                                            lampId = 54;
                                            lampState = 4;
                                        }
                                        setLamp(lampId, lampState);
                                        break;
                                    }
                                case 1:
                                    showText(texts[103], 565000, true, AWARD_CUE);
                                    addScore(565000L, false, true);
                                    break;
                                // Mode 3 scores and only sets stageAdvancePending; the stage
                                // itself advances once, after the whole batch.
                                case 3:
                                    addScore(1000000L, false, true);
                                    flashScreen(2, 66, 16777215);
                                    beginMessage(true, MAIN_CUE);
                                    addMessageLine(0, texts[55], -1L, false);
                                    showMessage();
                                    stageAdvancePending = true;
                                    break;
                                case 4:
                                    // awardModeShot gets a shot index: 0 for this ramp, 1 for the
                                    // orbit (switch 37), 2 for switch 51 and 3 for switch 23.
                                    awardModeShot(1000000, 0);
                                    break;
                                case 8:
                                    registerHurryUpHit(true);
                                    break;
                                case 9:
                                    addModeBonus(values[5], 0, false);
                                    showMultipliedValue(values[5], counters[56], true, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                        continue;
                    // Loop switch 22. If 22 fired first, the ball is inside the loop and the next
                    // 22 just clears that state. If 23 armed the loop, this pass pays 225000 in
                    // modes 0/9/10, and a pending ramp completion adds the combo award.
                    case 22:
                        if (loopEntered) {
                            loopEntered = false;
                            continue;
                        }
                        if (!loopArmed) {
                            loopEntered = true;
                            rampArmed = false;
                            continue;
                        }
                        if (loopArmed) {
                            loopArmed = false;
                            // Mode 9 also records the 225000 in pendingScores[3]. In modes 0 and
                            // 10, the loop diverter is set when counters[27] is 0.
                            if (values[0] != 0 && values[0] != 10) {
                                if (values[0] == 9) {
                                    addScore(225000L, true, true);
                                    pendingScores[3] = 225000L;
                                }
                            } else {
                                if (counters[27] == 0) {
                                    setLoopDiverter(true);
                                }
                                addScore(225000L, true, true);
                            }
                            // Combo: a ramp completion followed by this loop. counters[5] counts
                            // combos in every mode, while counters[6] drives the growing award
                            // only in modes 0 and 10.
                            if (rampCompleted) {
                                rampCompleted = false;
                                if (values[0] == 0 || values[0] == 10) {
                                    counters[6]++;
                                    flashLights(true);
                                    if (counters[6] == 1) {
                                        showAward(1, texts[70], -1, false, 0, null, 100000L, true, true, MAIN_CUE);
                                    } else {
                                        beginMessage(true, MAIN_CUE);
                                        addMessageLine(1, texts[71], -1L, false);
                                        appendText(textBuffers[3], SPACE_TEXT);
                                        appendText(textBuffers[3], LABEL_TEXT);
                                        appendText(textBuffers[3], VALUE_LABEL_TEXT);
                                        appendNumber(textBuffers[3], 100000L, false);
                                        appendText(textBuffers[3], MULTIPLY_TEXT);
                                        appendNumber(textBuffers[3], counters[6], false);
                                        showMessage();
                                    }
                                    // Worked example: the third combo in a row raises counters[6]
                                    // to 3 and pays 300000. Any switch that zeroes counters[6]
                                    // restarts the count at 1.
                                    addScore((long) (100000 * counters[6]), false, true);
                                }
                                counters[5]++;
                            }
                        }
                        continue;
                    // Loop switch 23. After switch 22 entered the loop, the mode decides the
                    // award. Without an entry, the pass toggles loopArmed, and turning it on pays
                    // a 25060 bonus through the labelled block.
                    case 23:
                        if (loopEntered) {
                            loopEntered = false;
                            switch (values[0]) {
                                case 0:
                                case 10:
                                    // counters[27] is the state code for this exit: 0 just resets
                                    // the diverter, 17 ends a hold and raises counters[40] (capped
                                    // at 6), and 18 closes the loop mode. Both 17 and 18 then pop
                                    // counters[28] into counters[27].
                                    if (counters[27] == 0) {
                                        setLoopDiverter(false);
                                        playSound(10, 1);
                                        continue;
                                    }
                                    if (counters[27] == 17) {
                                        endHold(true);
                                        flashLights(true);
                                        startLightShow(6);
                                        counters[27] = counters[28];
                                        counters[28] = 0;
                                        // Lamp 55 stays in state 3 if another code was waiting in
                                        // counters[28], otherwise it returns to 1.
                                        setLamp(55, counters[27] != 0 ? 3 : 1);
                                        counters[39] = 0;
                                        if (counters[40] < 6) {
                                            counters[40]++;
                                        }
                                        updateMultiballLevel();
                                        continue;
                                    }
                                    if (counters[27] == 18) {
                                        closeLoopMode();
                                        counters[27] = counters[28];
                                        counters[28] = 0;
                                        setLamp(55, counters[27] != 0 ? 3 : 1);
                                    }
                                    continue;
                                case 1:
                                    showText(texts[104], 975000, true, AWARD_CUE);
                                    addScore(975000L, false, true);
                                    continue;
                                // Mode 3 queues code 14 with the same rule as the ramp lock, then
                                // marks the stage for advancing.
                                case 3:
                                    {
                                        showText(texts[50], -1, true, MAIN_CUE);
                                        byte[] target;
                                        int slot;
                                        if (counters[34] == 15) {
                                            target = counters;
                                            slot = 42;
                                        } else {
                                            counters[42] = counters[34];
                                            target = counters;
                                            slot = 34;
                                        }
                                        target[slot] = 14;
                                        stageAdvancePending = true;
                                        continue;
                                    }
                                case 4:
                                    setLamp(55, 1);
                                    awardModeShot(1500000, 3);
                                    continue;
                                case 8:
                                    registerHurryUpHit(true);
                                    continue;
                                case 9:
                                    addScore((long) values[10], false, true);
                                    showMultipliedValue(values[10], counters[56], true, true);
                                    continue;
                                default:
                                    continue;
                            }
                        }
                        // Arming pays its bonus only when loopArmed turns on. A second 23 without
                        // a 22 between them disarms it and pays nothing.
                        loopArmed = !loopArmed;
                        if (loopArmed) {
                            bonus = 25060L;
                            break award;
                        }
                        continue;
                    // Kick-out switch 26; in modes 0 and 10, counters[14] holds its state code.
                    // Every branch ends with updateDisplay and zeroes the combo count.
                    case 26:
                        switch (values[0]) {
                            case 0:
                            case 10:
                                switch (counters[14]) {
                                    // State 0: each hit kicks the ball out, scores 32000 plus
                                    // 27000 and counts in counters[15]. The third hit switches the
                                    // state to 19 and lights lamp 37.
                                    case 0:
                                        kickBall(82, 80, 82, 80, -1, (byte) 0);
                                        counters[15]++;
                                        addScore(32000L, true, false);
                                        addScore(27000L, true, true);
                                        if (counters[15] < 3) {
                                            if (!helpShown[6]) {
                                                showHelp(6);
                                            } else {
                                                beginMessage(true, COUNT_CUE);
                                                // Worked example: after the first hit, 3 - 1 = 2
                                                // hits remain, so texts[113] is shown with 2. After
                                                // the second hit one remains, so texts[112] is used.
                                                addMessageLine(0, texts[3 - counters[15] == 1 ? 112 : 113], 3 - counters[15], true);
                                                showMessage();
                                            }
                                        } else {
                                            startShake(2, 2, 150, 0);
                                            flashScreen(1, 66, 16777215);
                                            showText(texts[111], -1, true, MAIN_CUE);
                                            counters[14] = 19;
                                            setLamp(37, 3);
                                        }
                                        spawnEffect(82, 80, (byte) 1);
                                        break;
                                    // State 7 ends the hold and sets counters[9] to 4. State 8
                                    // turns off ball save and resumes play with resumePlay(true,
                                    // true).
                                    case 7:
                                        endHold(true);
                                        kickBall(82, 80, 82, 80, 5, (byte) 0);
                                        clearModeLamps();
                                        counters[9] = 4;
                                        break;
                                    case 8:
                                        clearModeLamps();
                                        setBallSaveTime(-1);
                                        kickBall(82, 80, 82, 80, 5, (byte) 0);
                                        resumePlay(true, true);
                                        break;
                                    // State 19 resets the hit count and starts the timed mode via
                                    // startModeTimer with 5, 13 and 30000. Effect 13 and mode
                                    // stage 3 started here are what the ball-loss teardown for
                                    // mode 5 stops and resets to stage 1.
                                    case 19:
                                        counters[15] = 0;
                                        kickBall(82, 80, 82, 80, 3, (byte) 0);
                                        endHold(true);
                                        counters[8] = -1;
                                        counters[7] = 0;
                                        showText(texts[141], -1, true, null);
                                        clearModeLamps();
                                        setFlippersEnabled(false);
                                        stopBall();
                                        if (extraBallLit) {
                                            setLamp(8, 0);
                                        }
                                        startEffect(13);
                                        effectLooping = true;
                                        setModeStage(3);
                                        showText(texts[114], -1, false, INFO_CUE);
                                        showText(texts[115], -1, false, INFO_CUE);
                                        spawnEffect(82, 80, (byte) 1);
                                        startModeTimer((byte) 5, 13, 30000, true);
                                        playMusic(13);
                                        break;
                                    default:
                                        break;
                                }
                                updateDisplay();
                                counters[6] = 0;
                                continue;
                            // In mode 3, resumePlay runs only when no extra ball is lit and
                            // counters[48] is positive; otherwise 1500000 is paid. The stage then
                            // advances after the batch.
                            case 3:
                                kickBall(82, 80, 82, 80, 5, (byte) 1);
                                if (!extraBallLit && counters[48] > 0) {
                                    resumePlay(false, true);
                                } else {
                                    showAward(1, texts[108], -1, false, 0, null, 1500000L, true, true, MAIN_CUE);
                                    addScore(1500000L, false, false);
                                }
                                spawnEffect(82, 80, (byte) 1);
                                stageAdvancePending = true;
                                continue;
                            case 4:
                                kickBall(82, 80, 82, 80, -1, (byte) 1);
                                setLamp(37, 6);
                                showText(texts[91], -1, true, MAIN_CUE);
                                spawnEffect(82, 80, (byte) 1);
                                continue;
                            case 5:
                                kickBall(82, 80, 82, 80, 5, (byte) 1);
                                showText(texts[116], -1, true, null);
                                flashScreen(2, 66, 16777215);
                                spawnEffect(82, 80, (byte) 1);
                                continue;
                            case 8:
                                // Only this hurry-up hit passes false; every other
                                // registerHurryUpHit call passes true.
                                registerHurryUpHit(false);
                                continue;
                            case 9:
                                addScore(27000L, false, true);
                                showAward(0, texts[60], -1, false, 0, null, 27000L, true, true, MAIN_CUE);
                                kickBall(82, 80, 82, 80, -1, (byte) 0);
                                continue;
                            default:
                                continue;
                        }
                    // Switch 27 does nothing in modes 1 and 3. In modes 0 and 10, counters[19] is
                    // its state code: 6 is a two-step hold award, 16 starts mode 3, and 0 gives
                    // the growing award.
                    case 27:
                        if (values[0] != 1 && values[0] != 3) {
                            if (values[0] == 9) {
                                addScore(15000L, false, true);
                                showAward(0, texts[72], -1, false, 0, null, 15000 * counters[56], true, true, COUNT_CUE);
                                kickBall(50, 60, 50, 60, -1, (byte) 0);
                                spawnEffect(50, 60, (byte) 1);
                                continue;
                            }
                            if (values[0] == 4) {
                                kickBall(50, 60, 50, 60, -1, (byte) 0);
                                showText(texts[91], -1, true, MAIN_CUE);
                                spawnEffect(50, 60, (byte) 1);
                                continue;
                            }
                            if (values[0] == 8) {
                                registerHurryUpHit(true);
                                continue;
                            }
                            if (values[0] != 0 && values[0] != 10) {
                                continue;
                            }
                            // State 6: the first award raises counters[2]. Exactly when it reaches
                            // 2, secondHitArmed is set and lamp 38 goes to state 3. Any other
                            // count pops counters[44] into counters[19], and since counters[2] is
                            // not reset here, a third or later award pops too.
                            if (counters[19] == 6) {
                                endHold(true);
                                if (!secondHitArmed) {
                                    counters[2]++;
                                    kickBall(-1, -1, 50, 60, 5, (byte) 3);
                                    counters[8] = -1;
                                    counters[7] = 6;
                                    beginMessage(true, AWARD_CUE);
                                    addMessageLine(0, texts[128], -1L, false);
                                    showMessage();
                                    addScore(250000L, false, true);
                                    if (counters[2] == 2) {
                                        setLamp(38, 3);
                                        secondHitArmed = true;
                                        showText(texts[129], -1, true, MAIN_CUE);
                                    } else {
                                        counters[19] = counters[44];
                                        counters[44] = 0;
                                        setLamp(38, counters[19] != 0 ? 3 : 1);
                                    }
                                } else {
                                    counters[19] = counters[44];
                                    counters[44] = 0;
                                    setLamp(38, counters[19] != 0 ? 3 : 1);
                                    kickBall(50, 60, 50, 60, -1, (byte) 0);
                                    secondHitArmed = false;
                                    counters[8] = -1;
                                    counters[7] = 36;
                                    showText(texts[161], -1, true, null);
                                    showText(texts[162], -1, false, null);
                                    showText(texts[163], -1, false, null);
                                    setFlippersEnabled(false);
                                    stopBall();
                                    values[0] = 1;
                                    effectVariant = false;
                                    startEffect(12);
                                    effectLooping = true;
                                }
                            } else if (counters[19] == 16) {
                                endHold(true);
                                kickBall(50, 60, 50, 60, 5, (byte) 0);
                                counters[19] = counters[44];
                                counters[44] = 0;
                                setLamp(38, counters[19] != 0 ? 3 : 1);
                                values[0] = 3;
                                addScore(250000L, false, true);
                                showText(texts[164], -1, true, null);
                                showText(texts[145], -1, false, INFO_CUE);
                                showText(texts[146], -1, false, INFO_CUE);
                                spawnEffect(50, 60, (byte) 1);
                                playMusic(19);
                                rightSwitchHit = false;
                                leftSwitchHit = false;
                                setLamp(29, 1);
                                setLamp(30, 1);
                                setFlippersEnabled(false);
                                stopBall();
                                startEffect(2);
                                effectLooping = false;
                            } else if (counters[19] == 0) {
                                counters[20]++;
                                kickBall(50, 60, 50, 60, 5, (byte) 0);
                                int helpId;
                                if (counters[20] <= 3) {
                                    if (helpShown[4]) {
                                        showAward(1, texts[72], counters[20], true, 0, null, 15000 * counters[20], true, true, MAIN_CUE);
                                    } else {
                                        helpId = 4;
                                        showHelp(helpId);
                                    }
                                } else if (helpShown[4]) {
                                    showAward(-1, texts[140], -1, false, 0, null, (counters[20] - 3) * 1000000, true, true, MAIN_CUE);
                                } else {
                                    helpId = 4;
                                    showHelp(helpId);
                                }
                                spawnEffect(50, 60, (byte) 1);
                                // Worked example: hits 1 to 3 pay 15000 times the count (hit 2
                                // pays 30000). Later hits pay (count - 3) million, so hit 5 pays
                                // 2000000.
                                int factor;
                                int multiplier;
                                if (counters[20] <= 3) {
                                    factor = 15000;
                                    multiplier = counters[20];
                                } else {
                                    factor = counters[20] - 3;
                                    multiplier = 1000000;
                                }
                                addScore((long) (factor * multiplier), false, true);
                            }
                            counters[6] = 0;
                            updateDisplay();
                        }
                        continue;
                    // Launch switch, the only one also handled on release. Outside mode 1, the
                    // first event records the launch time. Each press or release seen while
                    // keyStates[5] is negative pushes the ball.
                    case 29:
                        relaunchPending = false;
                        if (values[0] != 1) {
                            if (!launchStarted) {
                                launchPending = true;
                                launchTime = currentTime;
                                launchStarted = true;
                            }
                            if (keyStates[5] < 0) {
                                // values[14] is zeroed on every push. The one-time launch award
                                // and the 16-unit ball save start only under their own flags.
                                pushBall(ballIndex, 0, -settings[7], true);
                                values[14] = 0;
                                if (!launchAwarded) {
                                    addScore(50000L, false, true);
                                    launchAwarded = true;
                                }
                                if (timerDurations[2] == -1 && !warningShown) {
                                    setBallSaveTime(16);
                                }
                                // With counters[4] at 0 and no mode chosen, the launch starts mode
                                // 8 with lamp 55 and effect 0. Switch 31 returns from mode 8 to
                                // mode 0.
                                if (counters[4] == 0 && !modeSelected) {
                                    values[0] = 8;
                                    setLamp(55, 3);
                                    startEffect(0);
                                    effectLooping = false;
                                }
                            }
                            continue;
                        }
                        // In mode 1, this switch releases the ball if its state is non-negative
                        // and flags[7] is off.
                        if (ballState[ballIndex] >= 0 && !flags[7]) {
                            releaseBall(ballIndex);
                        }
                        continue;
                    // Spinner switch 31. In modes 0, 8 and 10, counters[12] climbs to 3 and the
                    // hit after that pins it at 4 and sets spinnerMaxed, so a fifth hit scores
                    // nothing until spinnerMaxed is cleared.
                    case 31:
                        switch (values[0]) {
                            case 0:
                            case 8:
                            case 10:
                                if (!spinnerMaxed) {
                                    setLamp(45, 2);
                                    if (activeEffects[17]) {
                                        stopEffect(17);
                                    }
                                    addScore(31340L, true, true);
                                    addScore(20000L, true, false);
                                    flashLights(true);
                                    if (counters[12] < 3) {
                                        counters[12]++;
                                    } else {
                                        counters[12] = 4;
                                        // Maxing the spinner in mode 8 drops back to mode 0.
                                        // Effect 0 stops only if the ramp state counters[21] is 0,
                                        // and lamp 55 resets only if counters[27] is 0, so lamps
                                        // still owned by those states stay on.
                                        if (values[0] == 8) {
                                            values[0] = 0;
                                            if (counters[21] == 0) {
                                                stopEffect(0);
                                            }
                                            if (counters[27] == 0) {
                                                setLamp(55, 1);
                                            }
                                        }
                                        spinnerMaxed = true;
                                        setLamp(45, 0);
                                    }
                                    setSpinnerLevel(counters[12], 0);
                                }
                                updateDisplay();
                                counters[6] = 0;
                                continue;
                            // Mode 1 pins the spinner display at level 4, stage 2. Mode 9 adds a
                            // mode bonus and moves its sequence on.
                            case 1:
                                setSpinnerLevel(4, 2);
                                addScore(45020L, false, true);
                                continue;
                            case 9:
                                addModeBonus(31340, 20000, true);
                                setSpinnerLevel(4, 2);
                                advanceSequence();
                                continue;
                            default:
                                continue;
                        }
                    case 32:
                        // Switches 32 and 33 set the gate state to 1 and 0 respectively.
                        setGateState((byte) 1);
                        continue;
                    case 33:
                        setGateState((byte) 0);
                        continue;
                    // counters[1] picks which switch of the pair is live: 34 acts at 0 and 35 at
                    // 1. Either one then sets it to 2, so neither pays again until counters[1] is
                    // reset elsewhere. The paying hit scores 25120 outside modes 1 and 4 and
                    // pushes the ball up by 10240.
                    case 34:
                    case 35:
                        if (eventId == 34 && counters[1] == 0 || eventId == 35 && counters[1] == 1) {
                            counters[1] = 2;
                            if (values[0] != 1 && values[0] != 4) {
                                addScore(25120L, true, true);
                            }
                            setLamp(16, 1);
                            setLamp(17, 1);
                            pushBall(ballIndex, 0, -10240, true);
                        } else {
                            effectVariant = true;
                            startEffect(12);
                            effectLooping = false;
                        }
                        counters[6] = 0;
                        continue;
                    // Arms the orbit for switch 37 and, as a drop-target-bonus breaker, clears
                    // targetsBonusLit.
                    case 36:
                        orbitArmed = true;
                        if (values[0] != 1 && values[0] != 4) {
                            addScore(12360L, true, true);
                        }
                        targetsBonusLit = false;
                        counters[6] = 0;
                        continue;
                    // Orbit switch 37 pays only when switch 36 armed it. In modes 0 and 10,
                    // counters[23] is set to 1 by a completed drop bank and back to 0 by any
                    // target reset.
                    case 37:
                        if (orbitArmed) {
                            orbitArmed = false;
                            switch (values[0]) {
                                case 0:
                                case 10:
                                    // Code 5 pays a single 1000000 and returns counters[23] to 0.
                                    if (counters[23] == 5) {
                                        addScore(1000000L, false, true);
                                        beginMessage(true, AWARD_CUE);
                                        addMessageLine(0, texts[55], -1L, false);
                                        showMessage();
                                        counters[23] = 0;
                                        stopEffect(1);
                                        break;
                                    }
                                    // Lock path: counters[13] rises to at most 3, and lamps 34 up
                                    // to 33 + counters[13] are turned off. It pays counters[13]
                                    // million below 3, but 5000000 at 3. Example: going from 2 to
                                    // 3 turns off lamps 34 to 36, shows texts[57] and pays
                                    // 5000000.
                                    if (counters[23] == 1) {
                                        if (counters[13] <= 2) {
                                            counters[13]++;
                                        }
                                        openLock();
                                        for (int lamp = 0; lamp <= counters[13] - 1; lamp++) {
                                            setLamp(34 + lamp, 0);
                                        }
                                        beginMessage(true, MAIN_CUE);
                                        addMessageLine(0, texts[55 + (counters[13] - 1)], -1L, false);
                                        showMessage();
                                        addScore(counters[13] < 3 ? counters[13] * 1000000 : 5000000L, false, true);
                                        break;
                                    }
                                    // Growing orbit award: values[6] is paid and then raised by
                                    // 100000, and counters[30] counts these shots.
                                    if (counters[23] == 0) {
                                        addScore((long) values[6], false, true);
                                        counters[30]++;
                                        showAward(1, texts[99], counters[30], true, 0, null, values[6], true, true, COUNT_CUE);
                                        values[6] += 100000;
                                    }
                                    break;
                                case 1:
                                    addScore(725000L, false, true);
                                    showAward(1, texts[59], -1, false, 0, null, 725000L, true, true, null);
                                    break;
                                case 3:
                                    addScore(2000000L, false, true);
                                    flashScreen(2, 66, 16777215);
                                    beginMessage(true, MAIN_CUE);
                                    addMessageLine(0, texts[56], -1L, false);
                                    showMessage();
                                    stageAdvancePending = true;
                                    break;
                                case 4:
                                    stopEffect(1);
                                    awardModeShot(1250000, 1);
                                    break;
                                case 8:
                                    registerHurryUpHit(true);
                                    break;
                                case 9:
                                    addModeBonus(values[6], 0, false);
                                    showMultipliedValue(values[6], counters[56], true, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                        continue;
                    // Drop targets 38 to 40 map to indices 0 to 2. In mode 5, the hit goes through
                    // the labelled block as a 250000 mode score plus a 400000 bonus, and no target
                    // state changes.
                    case 38:
                    case 39:
                    case 40:
                        {
                            int target = eventId - 38;
                            if (values[0] == 5) {
                                addModeScore(250000);
                                bonus = 400000L;
                                break award;
                            }
                            // Each hit flips the target's entry, and its lamp shows the new state.
                            dropTargets[target] = !dropTargets[target];
                            setLamp(46 + target, dropTargets[target] ? 0 : 1);
                            // Resetting a target outside mode 4 drops both the ramp and orbit lock
                            // codes to 0. Effects 0 and 1 are stopped first only if the ramp code
                            // was 1.
                            if (!dropTargets[target] && values[0] != 4) {
                                if (counters[21] == 1) {
                                    stopEffect(0);
                                    stopEffect(1);
                                }
                                byte[] counterArray = counters;
                                counters[23] = 0;
                                counterArray[21] = 0;
                            }
                            // The score is taken before the completion check: 125600 in mode 1,
                            // 25880 otherwise.
                            addScore(values[0] == 1 ? 125600L : 25880L, values[0] != 1, true);
                            // Outside mode 9, a completed bank is not reset here. Every later hit
                            // that leaves all three true pays again, while any flip to false
                            // breaks it.
                            if (dropTargets[0] && dropTargets[1] && dropTargets[2]) {
                                switch (values[0]) {
                                    case 0:
                                    case 8:
                                    case 10:
                                        {
                                            // Completion in modes 0, 8 and 10 pays 500000, plus
                                            // 3000000 if targetsBonusLit is still set. It sets
                                            // counters[21] and counters[23] to 1, which lights the
                                            // lock on both the ramp and the orbit. Effects 0 and 1
                                            // start only in modes 0 and 10.
                                            if (targetsBonusLit) {
                                                beginMessage(true, null);
                                                addMessageLine(1, texts[63], -1L, false);
                                                showMessage();
                                                addScore(3000000L, false, true);
                                            }
                                            startLightShow(0);
                                            byte[] counterArray = counters;
                                            counters[23] = 1;
                                            counterArray[21] = 1;
                                            if (values[0] == 0 || values[0] == 10) {
                                                startEffect(0);
                                                effectLooping = false;
                                                startEffect(1);
                                                effectLooping = false;
                                            }
                                            addScore(500000L, false, true);
                                            break;
                                        }
                                    case 1:
                                        showText(texts[59], -1, true, COUNT_CUE);
                                        showValue(SCORE_CUE, 2000000L, false, true);
                                        addScore(2000000L, false, true);
                                        startEffect(3);
                                        effectLooping = false;
                                        break;
                                    // Mode 9 resets all three targets and their lamps, so the bank
                                    // can be completed again. It shows 2000000 times counters[56]
                                    // and adds the mode bonus.
                                    case 9:
                                        for (int other = 0; other < 3; other++) {
                                            dropTargets[other] = false;
                                            setLamp(46 + other, 1);
                                        }
                                        beginMessage(true, null);
                                        addMessageLine(0, texts[59], -1L, false);
                                        showMessage();
                                        showValue(SCORE_CUE, 2000000 * counters[56], false, true);
                                        addModeBonus(2000000, 0, false);
                                        startEffect(3);
                                        effectLooping = false;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Any drop-target hit cancels targetsBonusLit and the combo count,
                            // including the hit that completed the bank.
                            targetsBonusLit = false;
                            counters[6] = 0;
                            updateDisplay();
                            continue;
                        }
                    // Arms the upper entry for switch 42; effect 8 is skipped in mode 3.
                    case 41:
                        upperEntryArmed = true;
                        if (values[0] != 3) {
                            startEffect(8);
                            effectLooping = false;
                        }
                        counters[6] = 0;
                        updateDisplay();
                        continue;
                    // Switch 42 pays only after switch 41 armed it. In modes 0 and 10 it lights
                    // the upper lanes one by one, except while hold state 6 is active, when it
                    // only shows texts[75].
                    case 42:
                        if (upperEntryArmed) {
                            upperEntryArmed = false;
                            switch (values[0]) {
                                case 0:
                                case 10:
                                    if (counters[19] == 6) {
                                        showText(texts[75], -1, false, null);
                                        break;
                                    }
                                    // Worked example: at counters[11] == 1, lightLane(1) runs, the
                                    // count becomes 2 and lamps 41 and 42 are turned off for
                                    // 25000. At 3, lamp 40 goes to state 3, and a further hit
                                    // calls advanceLanes instead.
                                    if (counters[11] < 3) {
                                        lightLane(counters[11]);
                                        counters[11]++;
                                        for (int lamp = 0; lamp < counters[11]; lamp++) {
                                            setLamp(41 + lamp, 0);
                                        }
                                        addScore(25000L, true, true);
                                        if (counters[11] == 3) {
                                            setLamp(40, 3);
                                        }
                                    } else {
                                        advanceLanes();
                                    }
                                    updateDisplay();
                                    break;
                                case 1:
                                    showText(texts[105], 226300, true, AWARD_CUE);
                                    addScore(226300L, false, true);
                                    break;
                                case 8:
                                    registerHurryUpHit(true);
                                    break;
                                case 9:
                                    addModeBonus(25000, 0, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                        continue;
                    // Standup targets 43 to 45 map to indices 0 to 2. Mode 5 routes through the
                    // labelled block as a 400000 mode score plus a 250000 bonus.
                    case 43:
                    case 44:
                    case 45:
                        {
                            int target = eventId - 43;
                            if (values[0] == 5) {
                                modeScore = 400000;
                                break;
                            }
                            // Mode 4 ignores these targets completely, without even a display
                            // update.
                            if (values[0] != 4) {
                                if (!standupTargets[target]) {
                                    standupTargets[target] = true;
                                    setLamp(26 + target, 0);
                                    addScore(values[0] == 1 ? 25120L : 17820L, values[0] != 1, true);
                                    // Modes 0, 8 and 10 add a second 17820 and show help entry 0,
                                    // 1 or 2 for the target hit. Mode 1 reports the target through
                                    // hitModeTarget.
                                    switch (values[0]) {
                                        case 0:
                                        case 8:
                                        case 10:
                                            addScore(17820L, true, false);
                                            showHelp(0 + target);
                                            counters[6] = 0;
                                            break;
                                        case 1:
                                            hitModeTarget(target);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // The first completion in modes 0 and 10 sets counters[24] to 9,
                                // lights the jackpot and lamp 39. After that, or in other modes,
                                // completion pays: 1000000 plus effect 15 in mode 1, or a jackpot
                                // collection plus 1000000 in mode 9.
                                if (standupTargets[0] && standupTargets[1] && standupTargets[2]) {
                                    if (values[0] != 0 && values[0] != 10 || counters[24] == 9) {
                                        if (values[0] == 1) {
                                            showAward(1, texts[59], -1, false, 0, null, 1000000L, true, true, null);
                                            addScore(1000000L, false, true);
                                            if (!activeEffects[12] && !activeEffects[3] && !activeEffects[11]) {
                                                startEffect(15);
                                                effectLooping = false;
                                            }
                                        } else if (values[0] == 9) {
                                            collectJackpot();
                                            flashLights(true);
                                            flashScreen(1, 66, 16777215);
                                            addScore(1000000L, false, true);
                                        }
                                    } else {
                                        counters[24] = 9;
                                        lightJackpot();
                                        setLamp(39, 3);
                                    }
                                }
                                updateDisplay();
                            }
                            continue;
                        }
                    // Switch 47 acts only in modes 0 and 10, and in mode 10 it first ends the
                    // running mode. counters[37] alternates. A hit at 0 (or below) prepares the
                    // capture, kicks the ball to 61,37 and sets the count to 1. The next hit
                    // resets it to 0, removes the ball and starts the looping effect 4.
                    case 47:
                        if (values[0] != 0 && values[0] != 10) {
                            continue;
                        }
                        if (values[0] == 10) {
                            endCurrentMode(true);
                        }
                        if (counters[37] < 1) {
                            prepareCapture();
                            flashLights(true);
                            beginMessage(false, AWARD_CUE);
                            addMessageLine(0, texts[128], -1L, false);
                            showMessage();
                            flashLights(false);
                            beginMessage(false, INFO_CUE);
                            addMessageLine(-1, texts[165], -1L, false);
                            showMessage();
                            kickBall(50, 60, 61, 37, -2, (byte) 1);
                            setBallSaveTime(-1);
                            setSpinnerLevel(4, 1);
                            startEffect(16);
                            effectLooping = false;
                            counters[37]++;
                            continue;
                        }
                        counters[37] = 0;
                        captureActive = true;
                        setSpinnerLevel(4, 1);
                        setLamp(8, 1);
                        setFlippersEnabled(false);
                        stopBall();
                        removeBall(ballIndex);
                        updateBallCount();
                        counters[8] = -1;
                        counters[7] = 42;
                        startEffect(4);
                        effectLooping = true;
                        playMusic(16);
                        continue;
                    // Scoop switch 48: the ball is slowed and captured before the mode logic. In
                    // modes 0 and 10, counters[34] chooses the award: 14 or 15 just set
                    // counters[35] and lamp 54, and 0 pays values[9] and values[8].
                    case 48:
                        ballSpeed[ballIndex] /= 50;
                        captureBall(ballIndex);
                        switch (values[0]) {
                            case 0:
                            case 10:
                                {
                                    byte[] counterArray;
                                    if (counters[34] != 14 && counters[34] != 15) {
                                        if (counters[34] == 0) {
                                            addScore((long) values[9], false, false);
                                            addScore((long) values[8], true, true);
                                            // Without a lit jackpot, the scoop restarts timer 16
                                            // at 150 and raises values[8] and values[9] by 20000
                                            // for next time. With the jackpot lit, it relights
                                            // ramp lamps 31 to 33 and sets counters[35], leaving
                                            // the payout to switch 52.
                                            if (!jackpotLit) {
                                                playSound(11, 1);
                                                timerElapsed[16] = 0;
                                                timerDurations[16] = 150;
                                                showAward(1, texts[64], -1, false, 0, null, values[9], true, true, MAIN_CUE);
                                                setLamp(54, 6);
                                                if (!activeEffects[0] || !activeEffects[9]) {
                                                    startEffect(14);
                                                    effectLooping = false;
                                                }
                                                values[8] += 20000;
                                                values[9] += 20000;
                                            } else {
                                                for (int lamp = 0; lamp < 3; lamp++) {
                                                    setLamp(31 + lamp, 1);
                                                }
                                                startEffect(9);
                                                effectLooping = false;
                                                counterArray = counters;
                                                counterArray[35] = 1;
                                                setLamp(54, 6);
                                            }
                                        }
                                    } else {
                                        counterArray = counters;
                                        counterArray[35] = 1;
                                        setLamp(54, 6);
                                    }
                                    updateDisplay();
                                    break;
                                }
                            case 5:
                                showText(texts[117], -1, true, COUNT_CUE);
                                flashScreen(1, 66, 16777215);
                                break;
                            case 9:
                                addModeBonus(60000, 60000, false);
                                break;
                            default:
                                break;
                        }
                        // In every mode, entering the scoop cancels a pending ramp completion, the
                        // combo count and both loop flags.
                        rampCompleted = false;
                        counters[6] = 0;
                        loopArmed = false;
                        loopEntered = false;
                        continue;
                    // Switch 51, modes 0 and 10. counters[24] code 10 pays 50000, 9 collects the
                    // jackpot, and 0 counts toward starting mode 4. Codes 10 and 9 pop
                    // counters[45] into counters[24].
                    case 51:
                        switch (values[0]) {
                            case 0:
                            case 10:
                                if (counters[24] == 10) {
                                    addScore(50000L, false, false);
                                    beginMessage(true, AWARD_CUE);
                                    addMessageLine(0, texts[64], 50000L, false);
                                    showMessage();
                                    counters[24] = counters[45];
                                    counters[45] = 0;
                                    // Lamp 39 returns to state 1 only when no code was waiting and
                                    // counters[25] is not 3; otherwise it stays in state 3.
                                    setLamp(39, counters[24] == 0 && counters[25] != 3 ? 1 : 3);
                                } else if (counters[24] == 9) {
                                    collectJackpot();
                                    counters[24] = counters[45];
                                    counters[45] = 0;
                                    setLamp(39, counters[24] == 0 && counters[25] != 3 ? 1 : 3);
                                    // Worked example: values[11] = 10000 with values[12] = 4
                                    // becomes 40000 and lights lamp 19. values[12] is only read
                                    // here, and once it is 8, the maxed flag makes later jackpots
                                    // pay a flat 1000000.
                                    if (!multiplierMaxed) {
                                        values[11] *= values[12];
                                        if (values[12] == 8) {
                                            multiplierMaxed = true;
                                        }
                                        beginMessage(true, null);
                                        addMessageLine(0, texts[65], values[12], false);
                                        showMessage();
                                    } else {
                                        addScore(1000000L, false, false);
                                        beginMessage(true, null);
                                        addMessageLine(0, texts[64], -1L, false);
                                        showMessage();
                                        showValue(null, 1000000L, false, true);
                                    }
                                    // The multiplier lamps follow values[12]: 8 turns off lamps
                                    // 18, 19 and 20, 4 turns off lamp 19, and any other value
                                    // turns off lamp 18.
                                    int lampId;
                                    if (values[12] == 8) {
                                        setLamp(18, 0);
                                        setLamp(19, 0);
                                        lampId = 20;
                                    } else {
                                        lampId = values[12] == 4 ? 19 : 18;
                                    }
                                    setLamp(lampId, 0);
                                    multiplierAwarded = true;
                                    playSound(5, 1);
                                } else if (counters[24] == 0) {
                                    counters[32]++;
                                    addScore(75000L, true, false);
                                    addScore((long) (75000 * counters[32]), true, true);
                                    counters[25]++;
                                    // Worked example with counters[26] = 3: the first hit leaves 2
                                    // to go and shows texts[51] with 2. The second shows
                                    // texts[122] and lights lamp 39. The third starts mode 4.
                                    if (counters[25] < counters[26]) {
                                        counters[8] = -1;
                                        counters[7] = 18;
                                        playSound(5, 1);
                                        showAward(-1, texts[121], counters[32], true, 0, null, 75000 * counters[32], true, true, COUNT_CUE);
                                        if (counters[26] - counters[25] > 1) {
                                            beginMessage(false, null);
                                            addMessageLine(0, texts[counters[26] - counters[25] > 1 ? 51 : 52], counters[26] - counters[25], true);
                                            appendText(textBuffers[3], SPACE_TEXT);
                                            appendText(textBuffers[3], texts[54]);
                                            showMessage();
                                        } else {
                                            showText(texts[122], -1, false, null);
                                            setLamp(39, 3);
                                        }
                                    } else {
                                        endHold(true);
                                        counters[8] = -1;
                                        counters[7] = 12;
                                        playSound(12, 8);
                                        counters[25] = 0;
                                        // The goal grows by one per start, but only while
                                        // counters[47] is below 5, so it can be raised at most
                                        // five times.
                                        if (counters[47] < 5) {
                                            counters[26]++;
                                            counters[47]++;
                                        }
                                        setLamp(39, 1);
                                        showText(texts[109], -1, true, null);
                                        startLightShow(1);
                                        showText(texts[90], -1, false, INFO_CUE);
                                        // Ball 0's fixed-point position is rounded to whole units
                                        // for the effect, e.g. 5150 gives 80.
                                        spawnEffect(ballX[0] + 32 >> 6, ballY[0] + 32 >> 6, (byte) 1);
                                        setBallSaveTime(-1);
                                        setFlippersEnabled(false);
                                        stopBall();
                                        if (extraBallLit) {
                                            setLamp(8, 0);
                                        }
                                        startEffect(0);
                                        effectLooping = true;
                                        startEffect(1);
                                        effectLooping = true;
                                        setLamp(55, 3);
                                        setLamp(39, 3);
                                        for (int lane = 0; lane < 4; lane++) {
                                            laneFlags[lane] = false;
                                        }
                                        counters[25] = 4;
                                        values[7] = 0;
                                        startModeTimer((byte) 4, 11, 30000, true);
                                    }
                                }
                                updateDisplay();
                                counters[6] = 0;
                                continue;
                            // Mode 1: the first three hits pay 150000 each and show progress. From
                            // the fourth on, each hit finishes the sequence, doubles values[11]
                            // and pays 5000000, because counters[46] is not reset here.
                            case 1:
                                counters[46]++;
                                if (counters[46] < 4) {
                                    addScore(150000L, false, true);
                                    showProgress(counters[46]);
                                    if (!activeEffects[3] && !activeEffects[11]) {
                                        startEffect(13);
                                        effectLooping = false;
                                    }
                                    continue;
                                }
                                finishSequence();
                                values[11] *= 2;
                                beginMessage(true, null);
                                addMessageLine(0, texts[95], -1L, false);
                                showMessage();
                                showText(texts[102], -1, false, MAIN_CUE);
                                if (!activeEffects[3] && !activeEffects[11]) {
                                    effectVariant = true;
                                    startEffect(12);
                                    effectLooping = false;
                                }
                                playSound(5, 1);
                                addScore(5000000L, false, true);
                                continue;
                            case 3:
                                addScore(3000000L, false, true);
                                flashScreen(2, 66, 16777215);
                                beginMessage(true, MAIN_CUE);
                                addMessageLine(0, texts[58], -1L, false);
                                showMessage();
                                stageAdvancePending = true;
                                continue;
                            case 4:
                                setLamp(39, 1);
                                awardModeShot(2000000, 2);
                                continue;
                            case 5:
                                showText(texts[117], -1, true, COUNT_CUE);
                                flashScreen(1, 66, 16777215);
                                continue;
                            case 8:
                                registerHurryUpHit(true);
                                continue;
                            // Mode 9 pays the same two scores as the counting path but does not
                            // raise counters[32]. It records 75000 times counters[32] in
                            // pendingScores[3].
                            case 9:
                                addScore(75000L, true, false);
                                addScore((long) (75000 * counters[32]), true, true);
                                showMultipliedValue(75000, counters[56], true, true);
                                pendingScores[3] = 75000 * counters[32];
                                continue;
                            default:
                                continue;
                        }
                    // Switch 52 ends the hold and consumes the front code of the counters[34]
                    // queue: 0 pays the jackpot, 14 settles the countdown, and 15 collects stored
                    // awards without a kick.
                    case 52:
                        if (!relaunchPending) {
                            updateDisplay();
                            endHold(true);
                            if (counters[34] == 0) {
                                kickBall(82, 80, 5, 179, -2, (byte) 3);
                                jackpotLit = false;
                                counters[8] = -1;
                                counters[7] = 48;
                                // Jackpot payout is values[11] times counters[33] (values[11]
                                // alone when counters[33] is 1). Example: 40000 with counters[33]
                                // = 3 pays 120000. values[11] then returns to 10000 and jackpotLit
                                // is cleared.
                                addScore((long) (counters[33] == 1 ? values[11] : values[11] * counters[33]), false, true);
                                beginMessage(true, MAIN_CUE);
                                addMessageLine(0, texts[59], -1L, false);
                                showMessage();
                                if (counters[33] == 1) {
                                    showValue(SCORE_CUE, values[11], false, true);
                                } else {
                                    showMultipliedValue(values[11], counters[33], false, false);
                                }
                                values[11] = 10000;
                            } else {
                                if (counters[34] != 15) {
                                    kickBall(82, 80, 5, 179, -1, (byte) 0);
                                }
                                // Code 14 sets counters[9] to 0 if the countdown on switches 57-59
                                // finished and to 3 otherwise, then clears countdownFinished for
                                // the next round.
                                if (counters[34] == 14) {
                                    byte[] counterArray;
                                    int slot;
                                    byte value;
                                    if (countdownFinished) {
                                        counterArray = counters;
                                        slot = 9;
                                        value = 0;
                                    } else {
                                        counterArray = counters;
                                        slot = 9;
                                        value = 3;
                                    }
                                    counterArray[slot] = value;
                                    countdownFinished = false;
                                } else if (counters[34] == 15) {
                                    collectStoredAwards(counters[48]);
                                }
                            }
                            // Pop: the waiting code in counters[42] becomes current and
                            // counters[42] is zeroed. Lamp 54 goes to state 3 if a code is still
                            // queued; otherwise it goes to state 0 only if the jackpot is still
                            // lit.
                            counters[35] = 0;
                            counters[34] = counters[42];
                            counters[42] = 0;
                            if (counters[34] != 0) {
                                setLamp(54, 3);
                                continue;
                            }
                            if (jackpotLit) {
                                setLamp(54, 0);
                            }
                            continue;
                        }
                        // While a relaunch is pending, switch 52 only kicks the ball and leaves
                        // the queue and awards untouched.
                        kickBall(-1, -1, 7744, 10496, -1, (byte) 0);
                        continue;
                    // Switches 57, 58 and 59 flash lamps 57, 56 and 58 respectively. In modes 0
                    // and 10, counters[38] counts down to an award.
                    case 57:
                    case 58:
                    case 59:
                        {
                            int lampId;
                            if (eventId == 57) {
                                lampId = 57;
                                setLamp(lampId, 5);
                            } else if (eventId == 58) {
                                lampId = 56;
                                setLamp(lampId, 5);
                            } else if (eventId == 59) {
                                lampId = 58;
                                setLamp(lampId, 5);
                            }
                            long points;
                            boolean scoreFlag;
                            boolean displayFlag;
                            switch (values[0]) {
                                case 0:
                                case 10:
                                    updateDisplay();
                                    // Worked example: with counters[38] at 3, one hit makes it 2.
                                    // The next makes it 1 and sets countdownFinished. A hit at 1
                                    // pays 1000000, restarts the count at 15 and queues code 14
                                    // for switch 52 with the same rule as the ramp lock.
                                    if (counters[38] == 1) {
                                        counters[38] = 15;
                                        addScore(1000000L, false, true);
                                        setLamp(54, 3);
                                        showText(texts[50], -1, true, null);
                                        if (counters[34] == 15) {
                                            counters[42] = 14;
                                            break;
                                        }
                                        counters[42] = counters[34];
                                        counters[34] = 14;
                                        break;
                                    }
                                    // Each step resets countdownTicks and values[3] and shows the
                                    // remaining count, then pays 25220 plus 21240.
                                    counters[38]--;
                                    if (counters[38] <= 1) {
                                        countdownFinished = true;
                                    }
                                    countdownTicks = 0;
                                    values[3] = 0;
                                    beginMessage(true, COUNT_CUE);
                                    addMessageLine(3, texts[61], counters[38], true);
                                    appendText(textBuffers[3], SPACE_TEXT);
                                    appendText(textBuffers[3], COUNT_LABEL_TEXT);
                                    appendText(textBuffers[3], SUFFIX_TEXT);
                                    appendText(textBuffers[3], texts[62]);
                                    showMessage();
                                    addScore(25220L, true, true);
                                    points = 21240L;
                                    scoreFlag = true;
                                    displayFlag = false;
                                    addScore(points, scoreFlag, displayFlag);
                                    break;
                                // Modes 1 and 8 pay a flat 41240. Mode 9 pays both countdown
                                // scores without counting, records 25220 and moves the sequence
                                // on.
                                case 1:
                                case 8:
                                    flashLights(true);
                                    points = 41240L;
                                    scoreFlag = false;
                                    displayFlag = true;
                                    addScore(points, scoreFlag, displayFlag);
                                    break;
                                case 9:
                                    addScore(25220L, true, true);
                                    addScore(21240L, true, false);
                                    pendingScores[3] = 25220L;
                                    advanceSequence();
                                    break;
                                default:
                                    break;
                            }
                            // In every mode, these hits cancel a pending ramp completion and the
                            // combo count.
                            rampCompleted = false;
                            counters[6] = 0;
                            continue;
                        }
                    // Unknown ids, and events turned into 0 by the filters above, are skipped.
                    default:
                        continue;
                }
                // Reached only by mode 5 hits that set modeScore (250000 on 11/15, 400000 on
                // 43-45). The fixed 250000 bonus follows.
                addModeScore(modeScore);
                bonus = 250000L;
            }
            // Adds the bonus chosen by the labelled block: 250000 after a mode score, or the
            // preset 25060 or 400000 from a break award.
            addScore(bonus, true, true);
        }
        // Runs once after the whole batch, so several mode 3 shots in one batch lead to a single
        // advanceStage call here.
        if (stageAdvancePending) {
            advanceStage(true);
        }
        // Marks the queue as empty; later events overwrite the old entries from index 0.
        eventCount = 0;
    }
}
