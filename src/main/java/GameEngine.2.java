/*
 * Keeps a game's shared state in static fields and offers the helpers a frame loop uses on it:
 * walks along an entity's heading, a particle burst effect, a text queue whose entries carry style
 * prefixes, millisecond timers, snapshots of cells and flags, and entity placement. Most helpers
 * only change static state rather than draw. Particle effects need initParticles before
 * updateParticles is called once per frame with the elapsed time. Timers need startTimer before
 * updateTimers runs each frame. restoreCells reads what backupCells last copied.
 */
import java.io.UnsupportedEncodingException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameEngine extends GameCanvas implements Runnable {
    /**
     * Paired with layoutY by index, giving seven coordinate pairs.
     */
    int[] layoutX = {3, 3, 41, 41, 68, 4, 40};
    int[] layoutY = {23, 23, 23, 23, 124, 74, 32};
    static byte subState;
    static int auxNumber;
    static boolean auxSwitch;
    static int resultX;
    static int resultY;
    static byte pendingCommand;
    /**
     * Holds the seven scratch values copied by startCommand, in the order index, count, ratio,
     * red, green, blue, long.
     */
    static long[] savedScratch;
    static byte previousState;
    static byte[] byteTable;
    int canvasState;
    int canvasCounter;
    static int auxCounter;
    static int auxIndex;
    static int auxOffset;
    static int auxLimit;
    static boolean auxFlag;
    static int auxStep;
    static int auxTotal;
    static long[] longTable;
    static int frameDelta;
    /**
     * Fixed-point multiplier with 12 fraction bits, applied as value * timeScale >> 12, so 4096
     * leaves a value unchanged and 2048 halves it.
     */
    static int timeScale;
    /**
     * Shared by initParticles and updateParticles; the layout is given on updateParticles.
     */
    static int[] particleData;
    static int particleGravity;
    static int auxAmount;
    static boolean placeholderPending;
    static boolean messageAdded;
    static boolean respawnFlag;
    static boolean resetDeferred;
    static boolean deferredReset;
    static long gameTime;
    /**
     * scratchIndex through scratchLong are working registers reused by updateParticles,
     * backupCells and restoreCells, so their values do not survive across those calls.
     */
    static int scratchIndex;
    static int scratchCount;
    static int scratchRatio;
    static int scratchRed;
    static int scratchGreen;
    static int scratchBlue;
    static long scratchLong;
    static boolean targetLocked;
    static boolean stateSaved;
    static int auxWidth;
    static int auxHeight;
    static int commandStep;
    static int auxLevel;
    static int auxMode;
    static int modeCounter;
    static int auxPhase;
    static int auxPosition;
    static int spriteSlot;
    static int auxRange;
    static boolean messagesMuted;
    static int auxTick;
    static int auxLength;
    static int gameMode;
    /**
     * resetPlayer treats any value other than -1 as a reason to defer its work.
     */
    static int activeEvent;
    static boolean flagChanged;
    static int targetId;
    static Vector messageQueue;
    static int messageScroll;
    static int auxSlot;
    static int auxTimer;
    static boolean lifeLost;
    static boolean timerSuppressed;
    static int elapsedTotal;
    static boolean dialogActive;
    static int dialogMode;
    static boolean spawnStarted;
    static long spawnTime;
    static boolean bannerVisible;
    static boolean bannerPending;
    static String bannerTitle;
    static String bannerText;
    static int bannerDuration;
    /**
     * Zero means no popup; showPopup leaves a nonzero code untouched.
     */
    static int popupCode;
    static long popupTime;
    static long countdownValue;
    /**
     * Both timer arrays have 21 slots; a duration of -1 means off, 0 means run out, and a positive
     * value is a length in milliseconds.
     */
    static int[] timerElapsed;
    static int[] timerDuration;
    static boolean choiceMade;
    static int choiceCount;
    static boolean[] choiceEnabled;
    static boolean markerActive;
    static long markerTime;
    static boolean questionAnswered;
    /**
     * Indexed with spriteSlot - 1, so spriteSlot counts from 1.
     */
    static byte[] spriteSlots;
    static int promptSpan;
    static byte[] savedCellStates;
    static byte[] savedCellValues;
    static boolean spawnDeferred;
    static int screenId;
    static int lifeCount;
    static int[] entityType;
    static int[] entityX;
    static int[] entityY;
    static int[] entitySpeed;
    static int[] entityAngle;
    static int[] entityVelX;
    static int[] entityVelY;
    static int beamPhase;
    static int beamPhaseAlt;
    /**
     * The backup and restore methods copy indices 1 to 80 only; index 0 is never copied.
     */
    static byte[] cellValues;
    static byte[] cellStates;
    static int flagCount;
    static boolean[] flags;
    static boolean[] savedFlags;
    static byte[][] stringTable;
    static Image[] images;
    static int cameraX;
    static int cameraY;
    static boolean commandOverride;
    static int timerIndex;
    /**
     * 31 is the state that both startCommand and saveState switch into.
     */
    static byte gameState;
    static long currentTime;
    static Graphics graphics;
    static byte[] configBytes;

    // Walks along the entity's heading until the probe stops, three times in a row
    private static void traceRay(int index, int x, int y, int mode) {
        // Each probe moves by the cosine and sine of the entity's angle, so a walk stops at the
        // first position, in steps of these sizes, where probeCell returns 0.
        int stepX = cosine(entityAngle[index]);
        int stepY = sine(entityAngle[index]);
        while (probeCell(entityType[index], x, y, index) != 0) {
            x += stepX;
            y += stepY;
        }
        // Between walks the beam phase is lowered: for mode 2 beamPhaseAlt becomes 6 and then 5,
        // otherwise beamPhase becomes 3 and then 2, so each later walk runs with a different phase
        // value set.
        if (mode != 2) {
            beamPhase = 3;
        } else {
            beamPhaseAlt = 6;
        }
        while (probeCell(entityType[index], x, y, index) != 0) {
            x += stepX;
            y += stepY;
        }
        if (mode != 2) {
            beamPhase = 2;
        } else {
            beamPhaseAlt = 5;
        }
        while (probeCell(entityType[index], x, y, index) != 0) {
            x += stepX;
            y += stepY;
        }
        // The result is placed in resultX and resultY rather than returned, so callers must read
        // those fields before another traceRay overwrites them.
        resultX = x;
        resultY = y;
    }

    /**
     * Either index may be negative to skip that part. The optional layer clear and HUD reset come
     * first, then the title, then the text, all read from stringTable as ISO-8859-1.
     */
    private static void showMessages(boolean clear, boolean resetHud, int textIndex, int titleIndex) {
        if (clear) {
            clearLayer(0);
        }
        if (resetHud) {
            showHud(false);
            redrawHud();
        }
        if (titleIndex >= 0) {
            try {
                showTitle(new String(stringTable[titleIndex], "ISO8859_1"));
            } catch (UnsupportedEncodingException e) {
                // encoding is always present on the device
            }
        }
        if (textIndex >= 0) {
            try {
                showText(new String(stringTable[textIndex], "ISO8859_1"), false);
                return;
            } catch (UnsupportedEncodingException e) {
                return;
            }
        }
    }

    private static boolean startCommand(int command) {
        // Refuses and returns false while configBytes[14] is zero or positive, unless
        // commandOverride is set; a negative byte such as -1 allows the command.
        if (configBytes[14] >= 0 && !commandOverride) {
            return false;
        }
        // Switches to state 31 with subState 0 and commandStep 1, then copies the seven scratch
        // registers into savedScratch so their values at the moment of the switch are kept while
        // other methods reuse them.
        pendingCommand = (byte) command;
        gameState = 31;
        subState = 0;
        commandStep = 1;
        savedScratch[0] = scratchIndex;
        savedScratch[1] = scratchCount;
        savedScratch[2] = scratchRatio;
        savedScratch[3] = scratchRed;
        savedScratch[4] = scratchGreen;
        savedScratch[5] = scratchBlue;
        savedScratch[6] = scratchLong;
        return true;
    }

    private static void saveState() {
        // Unlike startCommand, remembers the state being left in previousState and sets
        // stateSaved, and it does not snapshot the scratch registers.
        previousState = gameState;
        gameState = 31;
        subState = 0;
        stateSaved = true;
    }

    // Darkens the play area with a checkerboard of single pixels
    private static void drawDither() {
        // A pixel is drawn when both coordinates are even or both are odd, which means x + y is
        // even. For (3, 53) the second test passes, and for (3, 52) neither does. drawRect with
        // zero width and height draws one pixel, and coverage is columns 0 to 239 and rows 51 to
        // 293.
        graphics.setColor(0, 0, 0);
        setPlayClip();
        for (int px = 0; px < 240; px++) {
            for (int py = 51; py < 294; py++) {
                if ((px & 1) == 0 && (py & 1) == 0) {
                    graphics.drawRect(px, py, 0, 0);
                }
                if ((px + 1 & 1) == 0 && (py + 1 & 1) == 0) {
                    graphics.drawRect(px, py, 0, 0);
                }
            }
        }
    }

    private static void initParticles(int x, int y, int width, int height, int startColor, int endColor,
            boolean onMap, int duration, int angleFrom, int angleTo, int gravity, int streaks) {
        // Only the header is written. Slot 0 set to 0 means no particles have been emitted yet,
        // and slot 1 becomes the remaining emission time in the same units as the delta given to
        // updateParticles.
        particleGravity = gravity;
        particleData[0] = 0;
        particleData[1] = duration;
        particleData[2] = x;
        particleData[3] = y;
        particleData[4] = x + width;
        particleData[5] = y + height;
        particleData[12] = onMap ? 1 : 0;
        // Colours are split into red, green and blue so each channel can be blended separately;
        // 0xff8000 gives 255, 128 and 0.
        particleData[6] = (startColor & 0xff0000) >> 16;
        particleData[7] = (startColor & 0xff00) >> 8;
        particleData[8] = startColor & 0xff;
        particleData[9] = (endColor & 0xff0000) >> 16;
        particleData[10] = (endColor & 0xff00) >> 8;
        particleData[11] = endColor & 0xff;
        // Degrees become steps of a 256-step circle: 90 maps to 64 and 360 to 256, and integer
        // division drops fractions, so 100 maps to 71.
        particleData[13] = angleFrom * 256 / 360;
        particleData[14] = angleTo * 256 / 360;
        particleData[15] = streaks;
    }

    // Header in slots 0..15, then 7 ints per particle: x, y, vx, vy, age, lifetime, size
    private static void updateParticles(int delta) {
        // A remaining time of zero means no effect is running, so nothing is drawn.
        if (particleData[1] == 0) {
            return;
        }
        // A top edge above y 34 means the effect reaches the status strip, which is repainted
        // before particles are drawn over it. In state 67 or on screen 13, the strip is instead
        // painted black on alternate rows.
        if (particleData[3] < 34) {
            if (gameState != 67 && screenId != 13) {
                redrawHud();
            } else {
                graphics.setClip(0, 0, 240, 34);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 2);
                for (int line = 0; line < 17; line++) {
                    graphics.fillRect(2, 2 + line * 2 + 1, 240, 1);
                }
                graphics.fillRect(0, 32, 240, 2);
            }
        }
        // A negative value is the end marker set on the frame that used up the time. It switches
        // the effect off without drawing particles, after the status strip has already been
        // repainted above.
        if (particleData[1] < 0) {
            particleData[1] = 0;
            return;
        }
        // Capping delta at 100 limits how far particles move and age in one slow frame.
        if (delta > 100) {
            delta = 100;
        }
        particleData[1] -= delta;
        // Exactly 0 is turned into -1 so that both the exact case and an overshoot such as 30 - 50
        // = -20 reach the negative branch on the next call.
        if (particleData[1] == 0) {
            particleData[1] = -1;
        }
        scratchIndex = particleData[0];
        // New particles are added only while time remains and at most 11 exist. The burst is
        // trimmed so the pool never passes 16; for example, 11 existing particles and a roll of 8
        // give 16 - 11 = 5.
        if (scratchIndex < 16 && particleData[1] > 0 && scratchIndex + 4 < 16) {
            scratchCount = randomRange(4, 9);
            if (scratchCount + scratchIndex >= 16) {
                scratchCount = 16 - scratchIndex;
            }
            particleData[0] += scratchCount;
            // The angular step in 8.8 fixed point spreads the burst evenly from angleFrom to
            // angleTo. From 0 to 64 with 5 particles gives (64 << 8) / 4 = 4096, so particles are
            // 16 angle steps apart.
            scratchRed = (particleData[14] - particleData[13] << 8) / (scratchCount - 1);
            scratchGreen = particleData[13];
            // Every particle in one burst starts from a single random point inside the rectangle,
            // stored shifted left by 7 to keep fractional positions.
            scratchBlue = randomRange(particleData[2], particleData[4] + 1) << 7;
            scratchLong = randomRange(particleData[3], particleData[5] + 2) << 7;
            for (int p = 0; p < scratchCount; p++) {
                int base = 16 + (scratchIndex + p) * 7;
                particleData[base + 0] = scratchBlue;
                particleData[base + 1] = (int) scratchLong;
                // Speed times cosine or sine gives a velocity in the same shifted units. Each
                // particle also gets a random lifetime and a size that fillRect reads back.
                int speed = randomRange(300, 800);
                particleData[base + 2] = cosine(scratchGreen >> 8) * speed;
                particleData[base + 3] = sine(scratchGreen >> 8) * speed;
                scratchGreen += scratchRed;
                particleData[base + 4] = 0;
                particleData[base + 5] = randomRange(300, 1000);
                particleData[base + 6] = randomRange(1, 3);
            }
        }
        scratchIndex = particleData[0];
        if (particleData[3] < 34) {
            graphics.setClip(0, 0, 240, 34);
        } else {
            setPlayClip();
        }
        // Only the first particleData[0] records are visited. An age of -1 marks a dead particle
        // that is skipped but keeps its slot, since the count only falls when initParticles resets
        // it.
        for (int p = 0; p < scratchIndex; p++) {
            int base = 16 + p * 7;
            if (particleData[base + 4] != -1) {
                // Age over lifetime, as a 0 to 255 fraction, drives a linear colour blend. Halfway
                // through, at 128, a red channel going from 200 to 0 gives 200 + (-200 * 128 >> 8)
                // = 100.
                scratchRatio = (particleData[base + 4] << 8) / particleData[base + 5];
                if (scratchRatio < 0) {
                    scratchRatio = 0;
                }
                scratchRatio &= 0xff;
                scratchRed = particleData[6] + ((particleData[9] - particleData[6]) * scratchRatio >> 8);
                scratchGreen = particleData[7] + ((particleData[10] - particleData[7]) * scratchRatio >> 8);
                scratchBlue = particleData[8] + ((particleData[11] - particleData[8]) * scratchRatio >> 8);
                graphics.setColor(scratchRed, scratchGreen, scratchBlue);
                // Gravity is added to the vertical velocity every frame, scaled by timeScale,
                // before the step is computed; the short cast keeps the increment within 16 bits.
                particleData[base + 3] += (short) ((particleGravity << 7) * timeScale >> 12);
                scratchBlue = particleData[base + 2] * timeScale >> 12;
                scratchLong = particleData[base + 3] * timeScale >> 12;
                // Positions are shifted back to pixels. For map-anchored effects, each point is
                // then offset by the camera and scaled by 216/176 into screen space.
                scratchRed = particleData[base + 0] >> 7;
                scratchGreen = particleData[base + 1] >> 7;
                if (particleData[12] == 1) {
                    scratchRed = (scratchRed - cameraX + 12 + 1) * 216 / 176;
                    scratchGreen = (scratchGreen - cameraY + 34 + 2) * 216 / 176;
                }
                if (particleData[15] == 1) {
                    // A streak is a line drawn back along the motion, clamped to 5 pixels using
                    // intSqrt of the squared length. A step of (6, 8) has length 10 and becomes
                    // (3, 4).
                    int tailX = scratchBlue >> 7;
                    int tailY = (int) (scratchLong >> 7);
                    int length;
                    if ((length = intSqrt(tailX * tailX + tailY * tailY)) > 5) {
                        tailX = tailX * 5 / length;
                        tailY = tailY * 5 / length;
                    }
                    graphics.drawLine(scratchRed, scratchGreen, scratchRed - tailX, scratchGreen - tailY);
                } else {
                    graphics.fillRect(scratchRed, scratchGreen, particleData[base + 6], particleData[base + 6]);
                }
                particleData[base + 0] += scratchBlue;
                particleData[base + 1] += scratchLong;
                // A particle also dies once either coordinate goes negative, not only when its age
                // reaches its lifetime.
                if (particleData[base + 0] >= 0 && particleData[base + 1] >= 0) {
                    particleData[base + 4] += delta;
                    if (particleData[base + 4] >= particleData[base + 5]) {
                        particleData[base + 4] = -1;
                    }
                } else {
                    particleData[base + 4] = -1;
                }
            }
        }
        if (particleData[3] < 34) {
            // After drawing into the status strip, its border columns 0 and 239 are repainted
            // black.
            finishStatusArea();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 1, 34);
            graphics.fillRect(239, 0, 1, 34);
        }
    }

    private static void showBanner(String title, String text, int duration) {
        // Only stores the banner and raises both flags; nothing is drawn here.
        bannerTitle = title;
        bannerText = text;
        bannerDuration = duration;
        bannerVisible = true;
        bannerPending = true;
    }

    // Packs kind, tenths and value into one int; ignored while a popup is pending
    private static void showPopup(int kind, int amount, int value) {
        if (popupCode != 0) {
            return;
        }
        // Kind goes in the top four bits, the amount rounded up to tens in the next four, and the
        // low 24 bits of value below them. Kind 2, amount 25 and value 500 give (2 << 28) | (3 <<
        // 24) | 500, and popupTime records when this happened.
        popupCode = kind << 28 | (amount + 9) / 10 << 24 | value & 0xffffff;
        popupTime = gameTime;
    }

    private static boolean countdown(int action, int value, int high) {
        // Action 0 loads the value, action 1 asks whether it has reached zero or below, and any
        // other action forces it to -32768 so the next action 1 answers true. Only the low 30 bits
        // of value are kept, so value 5000 with high 0 stores 5000. This method never decreases
        // the value itself.
        if (action == 0) {
            countdownValue = value & 0x3fffffff;
            countdownValue |= (long) (high << 30);
            return false;
        }
        if (action == 1) {
            if (countdownValue <= 0L) {
                return true;
            }
            return false;
        }
        countdownValue = -32768L;
        return false;
    }

    private static void resetTimers() {
        // Sets every slot to off (-1) with no elapsed time, using the shared timerIndex field as
        // the loop counter.
        for (timerIndex = 0; timerIndex < 21; timerIndex++) {
            timerElapsed[timerIndex] = 0;
            timerDuration[timerIndex] = -1;
        }
    }

    // Seconds, or -1 for a timer that never runs out
    private static void startTimer(int slot, int seconds) {
        // Converts seconds to milliseconds: 2 becomes 2000, which runs out after 40 updates at a
        // frameDelta of 50. Starting with 0 seconds stores 0, so the timer reads as already done.
        if (seconds != -1) {
            seconds *= 1000;
        }
        timerElapsed[slot] = 0;
        timerDuration[slot] = seconds;
    }

    private static void resetModeCounter() {
        if (gameMode == 0) {
            modeCounter = 0;
        }
    }

    private static boolean isTimerOff(int slot) {
        // True for the -1 set by resetTimers or by startTimer(slot, -1).
        if (timerDuration[slot] == -1) {
            return true;
        }
        return false;
    }

    private static boolean isTimerDone(int slot) {
        // Stays true after expiry until the slot is started again, because updateTimers skips
        // slots at 0.
        if (timerDuration[slot] == 0) {
            return true;
        }
        return false;
    }

    private static void updateTimers() {
        for (timerIndex = 0; timerIndex < 21; timerIndex++) {
            // Off and finished slots are skipped, so elapsed time stops counting once a timer runs
            // out.
            if (timerDuration[timerIndex] != -1 && timerDuration[timerIndex] != 0) {
                timerElapsed[timerIndex] += frameDelta;
                if (timerElapsed[timerIndex] >= timerDuration[timerIndex]) {
                    timerDuration[timerIndex] = 0;
                }
            }
        }
        // elapsedTotal grows on every call, whatever the timer slots hold.
        elapsedTotal += frameDelta;
    }

    private static void setTarget(int target) {
        // While targetLocked is set, new targets are dropped, not queued.
        if (targetLocked) {
            return;
        }
        targetId = target;
    }

    private static void addMessage(String text, boolean clear) {
        addMessageForced(text, clear, false);
    }

    private static void addMessageForced(String text, boolean clear, boolean force) {
        // force bypasses messagesMuted, so forced text is queued even while messages are muted.
        if (!messagesMuted || force) {
            pushMessage(text, clear);
        }
    }

    private static void pushMessage(String text, boolean clear) {
        // On screens 1 and 6 this also raises messageAdded. New text always goes to the end of the
        // queue, and the scroll position returns to 0 after each add.
        if (screenId == 1 || screenId == 6) {
            messageAdded = true;
        }
        if (clear) {
            clearMessages();
        }
        messageQueue.insertElementAt(text, messageQueue.size());
        messageScroll = 0;
    }

    private static void showDialog(String title, String text, int mode) {
        // Replaces the queue with exactly two entries, the title unchanged and the text
        // lowercased, and clears choiceMade first.
        choiceMade = false;
        messageQueue.removeAllElements();
        messageQueue.insertElementAt(title, messageQueue.size());
        messageQueue.insertElementAt(text.toLowerCase(), messageQueue.size());
        messageScroll = 0;
        dialogMode = mode;
        dialogActive = true;
    }

    private static void clearMessages() {
        messageQueue.removeAllElements();
    }

    private static String getString(int index) {
        try {
            return new String(stringTable[index], "ISO8859_1");
        } catch (UnsupportedEncodingException e) {
            // Returns an empty string if the encoding is missing, so a failed conversion never
            // yields null.
            return new String("");
        }
    }

    private static void startMarker() {
        markerActive = true;
        markerTime = currentTime;
    }

    private static void loadSlotSprite(int sprite) {
        spriteSlots[spriteSlot - 1] = (byte) sprite;
        // Dropping the reference to image 17 and requesting collection before loading lets the old
        // sprite be freed, so both sprites need not be held at once.
        images[17] = null;
        System.gc();
        loadSprite("/SPRITE.pak", 17, 11, sprite);
    }

    private static void showChoice(String text, int count, boolean[] enabled) {
        // The queue is emptied first. If messages are muted, the choice text is then not added,
        // but choiceCount and choiceEnabled are still set; the enabled array is kept by reference.
        messageQueue.removeAllElements();
        addMessage(new StringBuffer().append("!.").append(text).toString(), true);
        choiceCount = count;
        choiceEnabled = enabled;
    }

    private static void addSpeech(String text, boolean clear, boolean alternate) {
        addSpeechLine(text, clear, alternate, false);
    }

    private static void addSpeechLine(String text, boolean clear, boolean alternate, boolean force) {
        addSpeechStyled(text, clear, alternate, force, false);
    }

    private static void addSpeechStyled(String text, boolean clear, boolean alternate, boolean force,
            boolean boxed) {
        addSpeechFull(text, clear, alternate, force, boxed, false);
    }

    // The two-character prefix selects the message style
    private static void addSpeechFull(String text, boolean clear, boolean alternate, boolean force,
            boolean boxed, boolean dotted) {
        StringBuffer buffer;
        String prefix;
        // dotted makes the second prefix character '.', otherwise it is '_'. The first character
        // is '|' for boxed, '&' for alternate and '@' otherwise, and boxed wins when both flags
        // are set.
        if (dotted) {
            if (boxed) {
                buffer = new StringBuffer();
                prefix = "|.";
            } else if (alternate) {
                buffer = new StringBuffer();
                prefix = "&.";
            } else {
                buffer = new StringBuffer();
                prefix = "@.";
            }
        } else if (boxed) {
            buffer = new StringBuffer();
            prefix = "|_";
        } else if (alternate) {
            buffer = new StringBuffer();
            prefix = "&_";
        } else {
            buffer = new StringBuffer();
            prefix = "@_";
        }
        addMessageForced(buffer.append(prefix).append(text).toString(), clear, force);
    }

    private static void addPrompt(String text, boolean clear, int span) {
        addPromptStyled(text, clear, span, false);
    }

    private static void addPromptStyled(String text, boolean clear, int span, boolean dotted) {
        // promptSpan is always odd, 1 + 2 * span, so span 2 gives 5.
        promptSpan = 1 + 2 * span;
        StringBuffer buffer;
        String prefix;
        if (dotted) {
            buffer = new StringBuffer();
            prefix = "[.";
        } else {
            buffer = new StringBuffer();
            prefix = "[_";
        }
        addMessage(buffer.append(prefix).append(text).toString(), clear);
    }

    private static void addQuestion(String text, boolean clear) {
        // Clears questionAnswered before the "?." entry is queued.
        questionAnswered = false;
        addMessage(new StringBuffer().append("?.").append(text).toString(), clear);
    }

    private static void addPlaceholderPrompt(boolean clear, int span) {
        promptSpan = 1 + 2 * span;
        addMessage("[_#Cdummy", clear);
        // Queues a fixed text and marks placeholderPending so the placeholder can be recognised
        // later.
        placeholderPending = true;
    }

    private static void addNotice(String text, boolean clear, int span) {
        promptSpan = 1 + 2 * span;
        addMessage(new StringBuffer().append("~_").append(text).toString(), clear);
    }

    private static void addEmphasis(String text, boolean clear, boolean strong) {
        StringBuffer buffer;
        String prefix;
        if (strong) {
            buffer = new StringBuffer();
            prefix = "%.";
        } else {
            buffer = new StringBuffer();
            prefix = "*.";
        }
        addMessage(buffer.append(prefix).append(text).toString(), clear);
    }

    private static void addLabeledEmphasis(String label, String text, String style, boolean clear,
            boolean strong) {
        StringBuffer buffer;
        String prefix;
        if (strong) {
            buffer = new StringBuffer();
            prefix = "]%.";
        } else {
            buffer = new StringBuffer();
            prefix = "]*.";
        }
        // The label's length is written as decimal digits ahead of the style and label, which lets
        // the label be split from the text. A 3-character label with strong false starts with
        // "]*.3".
        addMessage(buffer.append(prefix).append(label.length()).append(style).append(label).append(text)
                .toString(), clear);
    }

    private static void setFlag(int flag) {
        setFlagChecked(flag, false);
    }

    private static void setFlagChecked(int flag, boolean notify) {
        setFlagBit(flag);
        // flagChanged is raised only when notify is true, and setFlag always passes false.
        if (notify) {
            flagChanged = true;
        }
    }

    private static void clearFlag(int flag) {
        clearFlagBit(flag);
    }

    private static void applyCellAction(int cell, int action) {
        // Actions 0 to 6 each call one cell setter, with action 3 going through setCellMode with
        // mode 2; any other action does nothing.
        switch (action) {
            case 0:
                setCellPlain(cell);
                return;
            case 1:
                setCellFilled(cell);
                return;
            case 2:
                setCellMarked(cell);
                return;
            case 3:
                setCellMode(cell, 2);
                return;
            case 4:
                setCellLocked(cell);
                break;
            case 5:
                setCellHidden(cell);
                return;
            case 6:
                setCellSpecial(cell);
                return;
            default:
                break;
        }
    }

    private static void applyCellMode(int cell, int mode) {
        setCellMode(cell, mode);
    }

    private static void backupCells() {
        // Copies cells 1 to 80 and every flag so that restoreCells can roll them back.
        for (scratchIndex = 1; scratchIndex < 81; scratchIndex++) {
            savedCellStates[scratchIndex] = cellStates[scratchIndex];
            savedCellValues[scratchIndex] = cellValues[scratchIndex];
        }
        for (scratchIndex = 0; scratchIndex < flagCount; scratchIndex++) {
            savedFlags[scratchIndex] = flags[scratchIndex];
        }
    }

    // Without restoreAll a fixed set of cells and flags 1 and 2 keep their current values
    private static void restoreCells(boolean restoreAll) {
        for (scratchIndex = 1; scratchIndex < 81; scratchIndex++) {
            if (restoreAll || scratchIndex != 54 && scratchIndex != 55 && scratchIndex != 56 && scratchIndex != 29
                    && scratchIndex != 30 && scratchIndex != 31 && scratchIndex != 33 && scratchIndex != 34) {
                cellStates[scratchIndex] = savedCellStates[scratchIndex];
                cellValues[scratchIndex] = savedCellValues[scratchIndex];
            }
        }
        for (scratchIndex = 0; scratchIndex < flagCount; scratchIndex++) {
            // Flags are rebuilt through clearFlagBit and setFlagBit rather than copied, so the
            // same bit methods run for restored flags as for live changes.
            if (restoreAll || scratchIndex != 1 && scratchIndex != 2) {
                clearFlagBit(scratchIndex);
                if (savedFlags[scratchIndex]) {
                    setFlagBit(scratchIndex);
                }
            }
        }
        // When timer slot 2 is off and timerSuppressed is not set, cell 9 gets action 1 after
        // every restore.
        if (timerDuration[2] == -1 && !timerSuppressed) {
            applyCellAction(9, 1);
        }
    }

    private static boolean isCellOpen(int cell) {
        // Only state 4 counts as closed; every other state, including 1, returns true.
        if (cellStates[cell] == 4) {
            return false;
        }
        if (cellStates[cell] == 1) {
            return true;
        }
        return true;
    }

    private static int getLifeCount() {
        return lifeCount;
    }

    private static void respawnEntity(int index) {
        // The spawn time is recorded and respawnFlag is cleared even when placement is deferred.
        spawnStarted = true;
        spawnTime = currentTime;
        respawnFlag = false;
        // While a reset is deferred, only spawnDeferred is set; resetPlayer calls respawnEntity
        // when it sees that flag.
        if (resetDeferred) {
            spawnDeferred = true;
            return;
        }
        spawnDeferred = false;
        // Places the entity at a fixed point with an absolute velocity of 0 horizontally and
        // -44800 vertically, replacing any earlier motion.
        entityX[index] = 13184;
        entityY[index] = 21568;
        setVelocity(index, 0, -44800, true);
        // Mode 1 triggers no effect; mode 9 and all other modes pass different effect arguments.
        if (gameMode != 1) {
            int effectId;
            int effectArg;
            int effectValue;
            if (gameMode == 9) {
                effectId = 13;
                effectArg = 10;
                effectValue = 95;
            } else {
                effectId = 9;
                effectArg = 1;
                effectValue = 50;
            }
            triggerEffect(effectId, effectArg, effectValue);
        }
    }

    private static void refreshEntity(int index) {
        syncEntity(index);
        syncScene();
    }

    // While an event runs the reset is only remembered
    private static void resetPlayer(boolean withView) {
        if (activeEvent != -1) {
            resetDeferred = true;
            deferredReset = withView;
            return;
        }
        // Entity 0 is placed at a fixed point, and the view is reset only when asked.
        placeEntity(0, 0, 12224, 21184, 0, 0);
        if (withView) {
            resetView();
        }
        // A respawn deferred earlier is carried out now and sets the velocity itself; otherwise
        // entity 0 is stopped.
        if (spawnDeferred) {
            respawnEntity(0);
            return;
        }
        setVelocity(0, 0, 0, true);
    }

    private static int loseLife() {
        // Moves entity 0 to the same start point as resetPlayer and returns the count minus one
        // without changing lifeCount. With 3 lives it returns 2 and sets lifeLost; with 1 life it
        // returns 0 and leaves lifeLost alone.
        placeEntity(0, 0, 12224, 21184, 0, 0);
        if (lifeCount > 1) {
            lifeLost = true;
        }
        return lifeCount - 1;
    }

    private static void setVelocity(int index, int velX, int velY, boolean absolute) {
        // absolute replaces both components, otherwise they are added; applyVelocity runs in both
        // cases.
        if (absolute) {
            entityVelX[index] = velX;
            entityVelY[index] = velY;
        } else {
            entityVelX[index] += velX;
            entityVelY[index] += velY;
        }
        applyVelocity(index);
    }

    private static void divideSpeed(int index, int divisor) {
        // Integer division truncates toward zero, so 7 / 2 gives 3, and a divisor of 0 throws
        // ArithmeticException.
        entitySpeed[index] /= divisor;
        applySpeed(index);
    }

    private static void spawnEntity(int type, int x, int y, int angle) {
        // Defaults owner to -1 and passes 0 as the last argument of spawnEntityFull.
        spawnEntityWith(type, x, y, angle, -1);
    }

    private static void spawnEntityWith(int type, int x, int y, int angle, int owner) {
        spawnEntityFull(type, x, y, angle, owner, 0);
    }
}
