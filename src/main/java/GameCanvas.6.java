/*
 * Runs a whole MIDP pinball game as one state machine: tick() reads the clock, derives a scaled
 * frame time, polls keys, then executes exactly one step of the screen selected by the byte field
 * state, and each step reassigns state to move on. The screens cover the splash and sound prompt,
 * title, main menu with options, info, high-score and scrolling credits pages, table play with
 * ball physics, the pause menu, end-of-game scoring and name entry, a digit-match bonus, a prize
 * wheel and two minigames. All data live in static fields shared with the helper methods, and the
 * numbered vars and flags slots are reused between screens. needsRedraw is cleared after every
 * step, so a screen that must repaint after an interruption has to test it in that same tick.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Everything is drawn through the static graphics field on a fixed 128 by 140 pixel layout; the
 * clip rectangles show the top 18 rows used as a header and the table view starting at row 18.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    static int auxValue;
    static int auxCount;
    /**
     * State that case 52 jumps back to when vars[19] is 1, entered with flags[23] set so the
     * resumed screen knows it is a resume.
     */
    static byte resumeState;
    /**
     * Numbered boolean slots shared across screens: [28] is set wherever the header or status area
     * must be redrawn, [7] blocks plunger charge, nudges, flippers and minigame starts, [9] and
     * [10] drive the banner in case 58, [23] marks a resume, and [34] to [37] pick the rhythm
     * feedback sprites.
     */
    static boolean[] flags = new boolean[38];
    /**
     * Numbered scratch registers: [1] is the scaled frame time in ms and [2] the same as a 12-bit
     * fraction of a second, [0] the plunger charge capped at 650, [6] a menu cursor or multi-frame
     * loading step; [8] to [13] are reused by each state, so a value only means something inside
     * the state that wrote it.
     */
    static int[] vars = new int[31];
    /**
     * Three letter bytes edited during name entry, also overwritten when the high-score table
     * copies each stored name out for drawing.
     */
    static byte[] nameBuffer;
    /**
     * x positions of the four moving cups in a swap, kept as bytes and read back with & 0xff as
     * unsigned values.
     */
    static byte[] cupPositions = new byte[4];
    static boolean[] sideFlags = new boolean[4];
    /**
     * While true, flippers rest, plunger charge and nudges are ignored; the debug keys toggle it
     * and a transfer release clears it.
     */
    static boolean frozen = false;
    static long markTime;
    /**
     * -1 marks that no frame has run yet; the first tick sets it and gameTime to the current time
     * so the first delta is zero.
     */
    static long lastFrameTime = -1L;
    /**
     * Three scores in ascending order: index 2 is the best and is what the screens show as the
     * best score, index 0 the lowest kept.
     */
    static long[] highScores = null;
    /**
     * Nine bytes, three letters per rank, stored best first, so bytes 0 to 2 belong to
     * highScores[2] and bytes 6 to 8 to highScores[0].
     */
    static byte[] highScoreNames;
    static Sprite menuSprite;
    static Sprite transferSprite;
    static Sprite tableSprite;
    static long now;
    static String tempText;
    static int introTextIndex;
    /**
     * -1 means idle; from 0 it counts scaled ms during table play and clears the penalty warnings
     * once it reaches 1300.
     */
    static int messageTimer = 0;
    /**
     * Progress, 0 to 5, through the six-key sequence read on the main menu.
     */
    static int cheatStep = 0;
    static boolean debugActive = false;
    static boolean cheatsUnlocked = false;
    static long waitTimer;
    /**
     * Bucket widths for the prize wheel draw; they sum to 65528, and the last bucket is stretched
     * to 65536 so the leftover draw values also pick prize 11. Example: prize 0 covers draws 0 to
     * 9496.
     */
    static int[] prizeWeights = {9497, 7598, 9497, 2849, 9497, 3799, 4748, 4748, 4748, 2849, 2849, 2849};
    /**
     * Case 54 repeats its draw until it lands on a true entry; case 57 sets every entry true
     * except the prize just awarded.
     */
    static boolean[] prizeAvailable = new boolean[12];
    /**
     * Lit state of three lanes, rotated by flipper presses in table play and mirrored onto lamps
     * 46 to 48.
     */
    static boolean[] laneLights = new boolean[3];
    static boolean[] modeFlags = new boolean[7];
    /**
     * Table status slots: [0] a mode where 6 suspends lane rotation and changes transfer gating,
     * [2] and [3] the current message's duration and time shown, [4] a countdown in ms, [13] the
     * awarded prize, [17] the sound played when a ball transfer arrives.
     */
    static int[] tableState = new int[18];
    /**
     * Event slots: [7] the banner to show (-1 none), [8] a follow-up banner, [9] the minigame or
     * wheel trigger, [10] the last shown hundreds of tableState[4], [53] and [54] the release
     * modes for a held and an exiting ball.
     */
    static byte[] eventState = new byte[57];
    static long[] timerValues = new long[5];
    static boolean bonusActive;
    static boolean deferredUpdate = false;
    static boolean auxFlag;
    static boolean holdFlag;
    static boolean readyFlag;
    static boolean lockFlag;
    static boolean resetFlag;
    static boolean shiftFlag;
    static boolean tiltFlag;
    static boolean activeFlag;
    static boolean doneFlag;
    static boolean eventFlag;
    static boolean textSuppressed = false;
    static boolean bonusRoundDone;
    static boolean maxScoreCheat;
    static boolean hintVisible;
    static long hintStart = 0L;
    static int flashSpec;
    static long flashStart;
    /**
     * -32768 means no countdown is running; any other value counts down in scaled ms and stops at
     * 0.
     */
    static long countdownTime = -32768L;
    static int[] savedState = new int[18];
    static boolean countdownActive = false;
    static byte countdownStep = 0;
    /**
     * Scaled ms since the soft-key countdown began; turned into a label step each frame.
     */
    static long countdownElapsed;
    static boolean loadedFlag = false;
    /**
     * Ball transfer record: [0],[1] the exit pixel, with -1 in [0] meaning the ball goes back via
     * resetBall; [2] the phase; [3] a frame counter while held; [4],[5] the target pixel.
     */
    static int[] transfer = new int[6];
    static long bonusTime;
    static int ballZone;
    static long score = 0L;
    static int ballCount = 0;
    static int[] ballFlags = new int[4];
    /**
     * Ball coordinates are in 1/64 pixel units; (v + 32) >> 6 rounds one to the nearest pixel.
     */
    static int[] ballX = new int[4];
    static int[] ballY = new int[4];
    static int[] ballSpeed = new int[4];
    static int[] ballAngle = new int[4];
    static int comboCount;
    static int inputMode = 0;
    static char[] ballMarks = new char[4];
    static TileSetData tableSheet;
    static TileSetData digitSheet;
    static boolean fullRepaint = true;
    static boolean spareFlag = false;
    static boolean maskEdges = false;
    static boolean paintFlag;
    /**
     * Note positions on the two rhythm tracks as 16-bit fractions of the track length; -1 marks an
     * empty slot.
     */
    static int[] leftNotes;
    static int[] rightNotes;
    /**
     * Rhythm meter, 0 to 13; 7 or more at the end of the round wins.
     */
    static int meterLevel;
    static long lastSpawnTime;
    static long minigameStart;
    /**
     * Amount added to every note's position each frame, rising during the round.
     */
    static int noteSpeed;
    static int spawnInterval;
    static int lastLane;
    static TileSetData minigameSheet;
    static Sprite noteSprite;
    static Sprite backSprite;
    static Sprite effectSprite;
    static Sprite playerSprite;
    static Sprite hitSprite;
    static Sprite missSprite;
    static boolean[] lampStates;
    static int tableOffset;
    static long introTime;
    static int limitValue;
    static int stepValue;
    /**
     * The text table currently loaded by loadTexts: set 0 for menus and play, set 1 while the
     * credits scroll.
     */
    static byte[][] texts;
    static Image[] images;
    static int viewValue;
    static long animTime;
    static int animStep;
    static boolean continueReady;
    static final byte[] scoreSeparator;
    static final byte[] nameSeparator;
    /**
     * Work line built with clearBuffer, appendText and appendNumber before drawBuffer paints it.
     */
    static byte[][] lineBuffer;
    /**
     * Count of queued messages; while non-zero the header shows messageText(0), and each finished
     * message or minigame trigger takes one off.
     */
    static int bonusCount;
    static int scrollX;
    static int scrollY;
    /**
     * Read by the states to rebuild their screen; cleared at the end of every tick, so each state
     * sees a request for one tick only.
     */
    static boolean needsRedraw;
    static int frameCounter;
    /**
     * Current screen step run by tick(); returnState is where a refused confirmation goes back to,
     * nextState where a banner or intro continues.
     */
    static byte state;
    static byte returnState;
    static byte nextState;
    /**
     * Sum of scaled frame times, so it runs at 65 percent of wall-clock speed; the timed waits in
     * play and the minigames measure against it.
     */
    static long gameTime;
    static Graphics graphics;
    /**
     * Per-key entries filled by pollKeys(); the states treat a negative entry as a fresh press and
     * a positive one as held. Index 5 and 14 confirm, 13 goes back, 3 and 4 drive the flippers, 1
     * and 2 move menu cursors.
     */
    static byte[] keys;
    static TileSetData menuSheet;
    private static Command cmdPrimary;
    private static Command cmdSecondary;
    private static Command cmdGame;
    private static Command cmdBack;
    private static Command cmdSelect;
    private static Command cmdEnter;
    private static Command cmdExit;
    private static Command cmdNone;
    /**
     * One-shot request consumed by the main-menu build, which plays the menu music once and clears
     * it.
     */
    static boolean playMenuMusic;
    /**
     * Minigames queued while paused; case 52 starts one on resume and clears its flag.
     */
    static boolean pendingRhythmGame;
    static boolean pendingCupGame;
    static boolean altExitText;
    static Image logo;

    /**
     * Advances the game by one frame. The wall-clock delta is scaled to 65 percent before use, so
     * any wait measured in gameTime or vars[1] lasts about 1.5 times as long in real time; keys
     * are polled once, then the switch runs the current state's step, and needsRedraw is cleared
     * at the end.
     */
    private void tick() {
        now = System.currentTimeMillis();
        // First call only: starting both clocks at now makes the first delta zero instead of the
        // whole epoch time.
        if (lastFrameTime == -1L) {
            lastFrameTime = now;
            gameTime = now;
        }
        vars[1] = (int) (now - lastFrameTime);
        // During table play a stall is capped at 100 ms before scaling, so one late frame advances
        // the physics by at most 65 scaled ms.
        if (state == 33 && vars[1] > 100) {
            vars[1] = 100;
        }
        // scaled frame time in ms and as a 12-bit fixed-point fraction of a second
        vars[1] = vars[1] * 65 / 100;
        // Example: a 40 ms gap gives vars[1] = 40 * 65 / 100 = 26 and vars[2] = (26 << 12) / 1000
        // = 106, that is 106/4096 of a second.
        vars[2] = (vars[1] << 12) / 1000;
        lastFrameTime = now;
        // gameTime gathers only scaled time, while the splash and markTime use
        // System.currentTimeMillis directly, so the two clocks drift apart.
        gameTime += (long) vars[1];
        pollKeys();
        switch (state) {
            // Splash: paints the logo centred on black. While needsRedraw is set it stays here and
            // repaints; otherwise it moves to 1. markTime is pushed 3000 real ms ahead on every
            // pass, so the wait counts from the last repaint.
            case 0:
                graphics.setClip(0, 0, 128, 140);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 140);
                vars[6] = 0;
                try {
                    logo = Image.createImage("/logo.png");
                } catch (Exception ignored) {}
                graphics.drawImage(logo, 64, 70, 3);
                if (!needsRedraw) {
                    state = 1;
                }
                markTime = System.currentTimeMillis() + 3000L;
                break;
            case 1:
                // The return skips the needsRedraw reset, so case 0 still sees the request next
                // tick, repaints and stays one more frame.
                if (needsRedraw) {
                    state = 0;
                    return;
                }
                // Moves on only after 3 s of real time and when readKey() returns -1; any other
                // result keeps the splash up.
                if (readKey() == -1 && System.currentTimeMillis() > markTime) {
                    state = 2;
                }
                break;
            case 2:
                {
                    // One-time set-up: allocates the high-score arrays and the shared sprites,
                    // loads the first image set and text set 0, then builds the soft-key commands
                    // from texts entries, so loadTexts(0, false) has to run before any Command is
                    // created.
                    highScores = new long[3];
                    highScoreNames = new byte[9];
                    menuSprite = new Sprite();
                    new Sprite();
                    transferSprite = new Sprite();
                    tableSprite = new Sprite();
                    loadImages("/s", 3, 2, 0, true, true);
                    loadTexts(0, false);
                    cmdPrimary = new Command(new String(texts[0]), 1, 1);
                    cmdSecondary = new Command(new String(texts[1]), 1, 1);
                    cmdGame = new Command(new String(texts[43]), 1, 1);
                    cmdBack = new Command(new String(texts[2]), 1, 1);
                    cmdSelect = new Command(new String(texts[3]), 1, 1);
                    // Type 7 is Command.EXIT with priority 20; the others are Command.SCREEN, so
                    // the device may place the exit command apart from them.
                    cmdExit = new Command(new String(texts[21]), 7, 20);
                    cmdEnter = new Command(new String(texts[44]), 1, 1);
                    syncStorage(false);
                    state = 3;
                    break;
                }
            case 3:
                {
                    // Sound prompt: draws texts[6] and switches to 4 at once, so the drawing
                    // happens a single time unless needsRedraw sends control back here.
                    state = 4;
                    fillBackground(0, 0, 128, 140);
                    graphics.setClip(0, 0, 128, 140);
                    drawText(texts[6], 0, 6, 64, 67, 17);
                    setCommands(cmdSecondary, cmdPrimary);
                    break;
                }
            case 4:
                setCommands(cmdSecondary, cmdPrimary);
                if (needsRedraw) {
                    state = 3;
                    return;
                }
                // With no confirm press on keys[5] or keys[14], only a back press on keys[13]
                // continues, with volume 0; otherwise the prompt waits. A confirm press continues
                // with volume 66.
                if (keys[5] >= 0 && keys[14] >= 0) {
                    if (keys[13] < 0) {
                        setSoundVolume(0);
                        state = 5;
                    }
                    break;
                }
                state = 5;
                setSoundVolume(66);
                break;
            case 5:
                {
                    // vars[6] is reset because case 6 uses it as a two-step loading counter;
                    // storage is saved before the title art loads.
                    setCommands(cmdSecondary, cmdPrimary);
                    drawText(texts[45], 0, 6, 64, 85, 17);
                    vars[6] = 0;
                    state = 6;
                    syncStorage(true);
                    break;
                }
            case 6:
                setCommands(cmdNone, cmdNone);
                if (needsRedraw) {
                    vars[6] = 0;
                }
                graphics.setClip(0, 0, 128, 140);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 140);
                // First pass loads the title image into images[15] only when it is missing; if it
                // is still null afterwards state becomes -1, a value no case here handles. The
                // second pass starts the title music and moves on.
                if (vars[6] == 0) {
                    if (images[15] == null) {
                        loadImages("/s2", 15, 2, 0, true, true);
                    }
                    if (images[15] == null) {
                        state = -1;
                    }
                    vars[6]++;
                    break;
                }
                playSound(3, 1);
                state = 7;
                break;
            case 7:
                graphics.setClip(0, 0, 128, 140);
                graphics.drawImage(images[15], 64, 70, 3);
                // blinking prompt
                if (frameCounter % 10 < 5) {
                    graphics.setColor(0);
                    drawText(texts[7], 0, 6, 64, 82, 17);
                }
                // A keys[5] press leaves the title; case 8 then drops the images[15] reference
                // before the menu is built.
                if (keys[5] < 0) {
                    state = 8;
                }
                break;
            case 8:
                graphics.setClip(0, 0, 128, 140);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 140);
                images[15] = null;
                state = 9;
                break;
            case 9:
            case 10:
                {
                    // Main menu build, also entered through 10 after the options menu or a
                    // finished game. Clearing playMenuMusic here means one request plays the music
                    // once. images[11] and images[14] are dropped and System.gc() requested before
                    // drawing.
                    if (playMenuMusic) {
                        playSound(3, 1);
                        playMenuMusic = false;
                    }
                    if (needsRedraw) {
                        vars[6] = 0;
                    }
                    images[11] = null;
                    images[14] = null;
                    System.gc();
                    graphics.setColor(6291456);
                    graphics.fillRect(0, 0, 128, 140);
                    drawText(texts[18], 0, 6, 64, 3, 17);
                    menuSprite.drawFrame(0, 31, menuSheet, 10, 0, 0);
                    menuSprite.drawFrame(0, 31, menuSheet, 10, 1, 0);
                    vars[6] = 0;
                    drawMenuCursor(13, 115, 49, 20, 7, vars[6], true);
                    // Items are drawn 20 pixels apart from y 50 (43 + 7), colour index 6 when
                    // highlighted and 7 otherwise; case 11 repeats the same layout every frame.
                    for (int item = 0; item < 3; item++) {
                        drawText(texts[19 + item], 0, item == vars[6] ? 6 : 7, 64, 43 + item * 20 + 7, 17);
                    }
                    markTime = gameTime;
                    state = 11;
                    vars[10] = 0;
                    setCommands(cmdNone, cmdNone);
                    break;
                }
            case 11:
                // A repaint request blacks the screen and rebuilds the menu through 9.
                if (needsRedraw) {
                    state = 9;
                    vars[6] = 0;
                    graphics.setClip(0, 0, 128, 140);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 140);
                    return;
                }
                // key sequence that unlocks the cheat keys
                if (cheatStep == 0 && keys[7] < 0) {
                    cheatStep = 1;
                } else if (cheatStep == 1 && keys[9] < 0) {
                    cheatStep = 2;
                } else if (cheatStep == 2 && keys[8] < 0) {
                    cheatStep = 3;
                } else if (cheatStep == 3 && keys[10] < 0) {
                    cheatStep = 4;
                } else if (cheatStep == 4 && keys[7] < 0) {
                    cheatStep = 5;
                } else if (cheatStep == 5 && keys[8] < 0) {
                    // Reached after keys 7, 9, 8, 10, 7 and 8 in that order; cheatStep stays at 5,
                    // so each later keys[8] press sets the flag again and replays sound 9.
                    cheatsUnlocked = true;
                    playSound(9, 1);
                }
                graphics.setClip(0, 0, 128, 140);
                fillBackground(6, 43, 122, 103);
                drawMenuCursor(13, 115, 49, 20, 7, vars[6], true);
                for (int item = 0; item < 3; item++) {
                    drawText(texts[19 + item], 0, item == vars[6] ? 6 : 7, 64, 43 + item * 20 + 7, 17);
                }
                graphics.setClip(0, 0, 128, 140);
                graphics.setClip(0, 0, 128, 140);
                setCommands(cmdNone, cmdSelect);
                // keys[1] moves the highlight up and keys[2] down, wrapping within 0 to 2; each
                // move ends the frame, so the same frame cannot also select.
                if (keys[1] < 0) {
                    vars[6]--;
                    if (vars[6] < 0) {
                        vars[6] = 2;
                    }
                    break;
                }
                if (keys[2] < 0) {
                    vars[6]++;
                    if (vars[6] > 2) {
                        vars[6] = 0;
                    }
                    break;
                }
                // A press on keys[5] or keys[14] selects; clearInput() is called before leaving so
                // the next screen starts from fresh input.
                if (keys[5] >= 0 && keys[14] >= 0) {
                    break;
                }
                clearInput();
                state = 12;
                break;
            case 12:
                setCommands(cmdNone, cmdNone);
                // Dispatches the highlighted item: 0 starts a game through the set-up chain at 25,
                // 1 opens the options menu at 13, and 2 asks for exit confirmation at 74 with
                // returnState 9, so refusing returns to this menu.
                if (vars[6] == 0) {
                    state = 25;
                    break;
                }
                if (vars[6] == 1) {
                    state = 13;
                    break;
                }
                if (vars[6] == 2) {
                    state = 74;
                    returnState = 9;
                    playMenuMusic = true;
                    flags[25] = false;
                }
                break;
            case 13:
                {
                    // Options menu build: drops images[5], zeroes vars[9] and the cursor vars[6],
                    // draws the heading and menu 1, then waits in 14.
                    setCommands(cmdNone, cmdNone);
                    images[5] = null;
                    vars[9] = 0;
                    fillBackground(0, 0, 128, 140);
                    vars[6] = 0;
                    drawText(texts[20], 0, 6, 64, 6, 17);
                    drawMenu(1, true);
                    setSoftLabel(texts[2], false);
                    state = 14;
                    break;
                }
            case 14:
                if (needsRedraw) {
                    state = 13;
                    return;
                }
                // Without a select press the menu is redrawn each frame and the soft keys follow
                // the cursor: items 0 and 1 get no select command, items 2 to 4 show texts[3] with
                // cmdSelect.
                if (keys[5] >= 0 && keys[14] >= 0) {
                    drawMenu(1, false);
                    if (vars[6] != 0 && vars[6] != 1) {
                        setSoftLabel(texts[3], true);
                        this.setCommands(cmdBack, cmdSelect);
                    } else {
                        setSoftLabel(null, true);
                        this.setCommands(cmdBack, cmdNone);
                    }
                } else {
                    // On select, item 2 opens the info page, 3 the high-score table and 4 the
                    // credits with scroll offset vars[12] starting at 38; items 0 and 1 only play
                    // the click here.
                    playSound(9, 1);
                    if (vars[6] == 2) {
                        state = 16;
                    } else if (vars[6] == 3) {
                        state = 19;
                    } else if (vars[6] == 4) {
                        vars[12] = 38;
                        state = 22;
                    }
                }
                // keys[13] leaves through 15, which saves with syncStorage(true) and rebuilds the
                // main menu via 10 with music.
                if (keys[13] < 0) {
                    state = 15;
                }
                break;
            case 15:
                {
                    syncStorage(true);
                    state = 10;
                    playMenuMusic = true;
                    break;
                }
            case 16:
                {
                    // Info page build: only the heading is drawn here; case 17 repaints the body
                    // every frame.
                    fillBackground(0, 0, 128, 140);
                    drawText(texts[22], 0, 6, 64, 4, 17);
                    tempText = null;
                    vars[10] = 0;
                    state = 17;
                    setCommands(cmdBack, cmdNone);
                    break;
                }
            case 17:
                if (needsRedraw) {
                    state = 16;
                    return;
                }
                fillBackground(0, 14, 128, 106);
                graphics.setClip(0, 0, 128, 140);
                menuSprite.drawFrame(0, 35, menuSheet, 10, 0, 0);
                menuSprite.drawFrame(0, 35, menuSheet, 10, 1, 0);
                vars[10]++;
                vars[10] %= 4;
                // Five rows 14 pixels apart: label texts[33 + row] at x 16 (row 3 shifted 22
                // further) and value texts[38 + row] at x 120. drawText's return for the value is
                // kept in vars[8] and limits the dotted leader: dashes 2 pixels long every 4
                // pixels while the offset stays below 104 - vars[8] - 3. Example: a return of 20
                // with no indent draws dashes at x 18, 22 and so on up to 94.
                for (int row = 0; row < 5; row++) {
                    vars[13] = 0;
                    if (row == 3) {
                        vars[13] = 22;
                    }
                    drawText(texts[33 + row], 0, 6, 16 + vars[13], 46 + row * 14, 24);
                    vars[8] = drawText(texts[38 + row], 0, 6, 120, 46 + row * 14, 24);
                    graphics.setColor(255, 96, 13);
                    graphics.setClip(0, 0, 128, 140);
                    // dotted leader between the label and its value
                    vars[11] = vars[13];
                    while (vars[11] < 104 - vars[8] - 3) {
                        if (vars[11] % 4 >= 2) {
                            graphics.fillRect(16 + vars[11], 49 + row * 14, 2, 1);
                        }
                        vars[11] = vars[11] + 2;
                    }
                }
                setSoftLabel(texts[2], false);
                if (keys[13] < 0) {
                    playSound(9, 1);
                    state = 18;
                }
                break;
            case 18:
                // Returns to the options build at 13, which repaints that screen.
                state = 13;
                break;
            case 19:
                {
                    // High-score page build: heading only; case 20 draws the entries every frame.
                    setCommands(cmdBack, cmdNone);
                    fillBackground(0, 0, 128, 140);
                    graphics.setClip(0, 0, 128, 140);
                    drawText(texts[23], 0, 6, 64, 4, 17);
                    vars[10] = 0;
                    state = 20;
                    break;
                }
            case 20:
                if (needsRedraw) {
                    state = 19;
                    return;
                }
                fillBackground(0, 16, 128, 136);
                graphics.setClip(0, 0, 128, 140);
                menuSprite.drawFrame(0, 35, menuSheet, 10, 0, 0);
                menuSprite.drawFrame(0, 35, menuSheet, 10, 1, 0);
                vars[10]++;
                vars[10] %= 4;
                // Ranks are listed best first: rank 0 reads highScores[2] and name bytes 0 to 2,
                // rank 2 reads highScores[0] and bytes 6 to 8. The colour index alternates 6, 7, 6
                // by rank parity, and nameBuffer is overwritten with each copied name.
                for (int rank = 0; rank < 3; rank++) {
                    drawText(texts[29 + rank], 0, 6 + (rank & 1), 31, 40 + rank * 30, 24);
                    System.arraycopy(highScoreNames, rank * 3, nameBuffer, 0, 3);
                    drawText(nameBuffer, 0, 6 + (rank & 1), 31, 49 + rank * 30, 24);
                    graphics.setColor(255, 96, 13);
                    graphics.setClip(0, 0, 128, 140);
                    graphics.fillRect(34, 42 + rank * 30, 88, 1);
                    clearBuffer(lineBuffer);
                    appendNumber(lineBuffer, highScores[2 - rank], false);
                    drawBuffer(lineBuffer, 0, 6 + (rank & 1), 125, 45 + rank * 30, 24);
                }
                setSoftLabel(texts[2], false);
                if (keys[13] < 0) {
                    playSound(9, 1);
                    state = 13;
                }
                break;
            case 22:
                {
                    // Credits build: loadTexts(1, false) swaps in the credits text set, with any
                    // exception ignored, and texts[101] is the heading.
                    setCommands(cmdBack, cmdNone);
                    fillBackground(0, 0, 128, 140);
                    try {
                        loadTexts(1, false);
                    } catch (Exception ignored) {}
                    drawText(texts[101], 0, 7, 64, 4, 17);
                    vars[10] = 0;
                    state = 23;
                    break;
                }
            case 23:
                if (needsRedraw) {
                    state = 22;
                    break;
                }
                fillBackground(0, 16, 128, 136);
                if (vars[12] <= -1460) {
                    state = 24;
                }
                vars[12] -= 5;
                graphics.setClip(0, 18, 128, 100);
                for (int line = 0; line < 101; line++) {
                    if (line == 3) {
                        // write the application version over the end of this line
                        int length = texts[line].length;
                        String appProperty = mmpinballMIDlet.instance.getAppProperty("MIDlet-Version");
                        // The running MIDlet's MIDlet-Version property is copied from its last
                        // character backwards, so a version of length k replaces exactly the last
                        // k bytes of texts[3]; this repeats every frame with the same bytes.
                        for (int pos = 0; pos < appProperty.length(); pos++) {
                            texts[line][length - pos - 1] = (byte) appProperty.charAt(appProperty.length() - pos - 1);
                        }
                    }
                    if (18 + line * 15 + vars[12] > 8) {
                        if (18 + line * 15 + vars[12] >= 128) {
                            break;
                        }
                        if (texts[line][0] != 35) {
                            drawText(texts[line], 0,
                                    line > 1 && line != 57 && line != 64 && texts[line - 1][0] != 35 ? 6 : 7, 64,
                                    18 + line * 15 + vars[12], 17);
                        }
                    }
                }
                setSoftLabel(texts[102], false);
                setSoftLabel(null, true);
                if (keys[13] < 0) {
                    playSound(9, 1);
                    state = 24;
                }
                graphics.setClip(0, 0, 128, 140);
                break;
            case 24:
                // Leaving the credits reloads text set 0, since the credits replaced the table,
                // before returning to the options menu.
                state = 13;
                tempText = null;
                loadTexts(0, false);
                System.gc();
                break;
            case 25:
                // 25 and 26 are pass-through steps, each costing one frame before the game set-up
                // at 27.
                state = 26;
                break;
            case 26:
                state = 27;
                break;
            case 27:
                {
                    graphics.setClip(0, 0, 128, 140);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 140);
                    // Storage is read with syncStorage(false) and input cleared before the table
                    // is loaded.
                    syncStorage(false);
                    clearInput();
                    state = 28;
                    break;
                }
            case 28:
                vars[6] = 0;
                state = 29;
                break;
            case 29:
                graphics.setClip(0, 0, 128, 140);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 140);
                if (flags[20]) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 140);
                }
                // Memory is released before case 30 loads the game texts and the table.
                System.gc();
                state = 30;
                break;
            case 30:
                if (needsRedraw) {
                    state = 29;
                    flags[20] = true;
                }
                // Loads the game's text set and builds the table with initTable(true); nextState
                // becomes -1 so no banner continuation is pending when play begins.
                loadTexts(0, true);
                initTable(true);
                state = 31;
                nextState = -1;
                break;
            case 31:
                {
                    // Binds tableSprite to tableSheet with set index 2, saves, clears flags[13]
                    // and requests a header redraw through flags[28].
                    flags[28] = true;
                    tableSprite.sheet = tableSheet;
                    tableSprite.setIndex = 2;
                    syncStorage(true);
                    flags[13] = false;
                    state = 32;
                    System.gc();
                    break;
                }
            case 32:
                clearInput();
                if (needsRedraw) {
                    vars[6] = 0;
                    redrawScreen(true, true, -1, 84);
                }
                // New game: resetGame and resetTable restore defaults, score and counters are
                // zeroed, eventState[7] and vars[19] become -1 so no banner or resume is pending,
                // tableOffset is 64, startBall(true) places the first ball and transfer[2] = 0
                // means no transfer is running.
                resetGame();
                resetTable();
                score = 0L;
                bonusTime = -1L;
                eventState[7] = -1;
                vars[19] = -1;
                flags[28] = true;
                ballCount = 0;
                comboCount = 0;
                tableOffset = 64;
                setSoftLabel(texts[84], true);
                setSoftLabel(null, false);
                startBall(true);
                state = 33;
                System.gc();
                transfer[2] = 0;
                break;
            case 33:
                // Main table loop, one physics and drawing step per tick. flags[9], flags[10] and
                // vars[23] are cleared each frame because the banner in 58 starts counting from
                // them; flags[14] flips every frame.
                setCommands(cmdNone, cmdGame);
                flags[9] = false;
                flags[10] = false;
                vars[23] = 0;
                flags[14] = !flags[14];
                inputMode = 0;
                // Play continues only without a keys[14] press and without a repaint request;
                // otherwise the tail of this case sends control to the pause menu at 50.
                if (keys[14] >= 0 && !needsRedraw) {
                    // Debug keys after the menu sequence: keys[11] toggles frozen, and keys[12]
                    // does so when exactly one ball is in play; frozen also enables the others,
                    // which zero the score, add 250,000,000, jump into the rhythm (63) or cup (66)
                    // minigame through banner 58, or set the score to 1,000,000 and end the game
                    // via 34.
                    if (cheatsUnlocked) {
                        if (keys[11] < 0) {
                            frozen = !frozen;
                        }
                        debugActive = frozen;
                        if (debugActive && keys[7] < 0) {
                            score = 0L;
                        }
                        if (debugActive && keys[8] < 0) {
                            addScore(250000000L, false, true);
                        }
                        if (keys[12] < 0 && ballCount == 1) {
                            frozen = !frozen;
                        }
                        if (debugActive && keys[10] < 0 && !flags[7]) {
                            state = 58;
                            nextState = 66;
                            flags[9] = false;
                        }
                        if (debugActive && keys[9] < 0 && !flags[7]) {
                            state = 58;
                            nextState = 63;
                            flags[9] = false;
                        }
                        if (debugActive && keys[6] < 0) {
                            score = 1000000L;
                            state = 34;
                        }
                    }
                    // plunger charge
                    if (keys[5] > 0 && !frozen && !flags[7]) {
                        // Charge grows by the scaled frame time while keys[5] is held, unless
                        // frozen or locked, and stops at 650. Example: 10 frames of 26 ms give
                        // 260. A fresh press (negative entry) or a released key (0) clears it.
                        vars[0] += vars[1];
                        if (vars[0] > 650) {
                            vars[0] = 650;
                        }
                    }
                    if (keys[5] < 0) {
                        vars[0] = 0;
                    }
                    if (keys[5] == 0 && !flags[7]) {
                        vars[0] = 0;
                        vars[7] = 0;
                    }
                    // Rounds the first ball's position to whole pixels: ballX[0] = 7712 gives
                    // (7712 + 32) >> 6 = 121. Inside the box x 118 to 124, y 167 to 173 the keys
                    // below control the view instead of nudging.
                    vars[8] = ballX[0] + 32 >> 6;
                    vars[9] = ballY[0] + 32 >> 6;
                    if (vars[8] >= 118 && vars[8] <= 124 && vars[9] >= 167 && vars[9] <= 173) {
                        // A locked ball (flags[7]) reaching that box is released: the penalty
                        // level is cleared, lamp 12 switched off and rearmBall(true) called, with
                        // a header redraw requested.
                        if (flags[7]) {
                            vars[29] = 0;
                            flags[7] = false;
                            lampStates[12] = false;
                            rearmBall(true);
                            flags[28] = true;
                        }
                        // While the ball is in the box, keys[1] and keys[2] scroll the view to
                        // offset 0 or 64 and force a full repaint; holding keys[5] also scrolls to
                        // 64 but without forcing it.
                        if (keys[1] > 0) {
                            scrollY = 0;
                            fullRepaint = true;
                        } else if (keys[2] > 0) {
                            scrollY = 64;
                            fullRepaint = true;
                        } else if (keys[5] > 0) {
                            scrollY = 64;
                        }
                    } else {
                        // Away from the box trackBall() runs and a nudge direction is read:
                        // keys[1] gives 0, keys[7] -1 and keys[8] 1, the later test winning when
                        // several fire at once; -2 means none.
                        trackBall();
                        int direction = -2;
                        if (!frozen) {
                            if (keys[1] < 0) {
                                direction = 0;
                            }
                            if (keys[7] < 0) {
                                direction = -1;
                            }
                            if (keys[8] < 0) {
                                direction = 1;
                            }
                            // A nudge needs a ball in play, no lock, no transfer (transfer[2] ==
                            // 0), vars[29] below 3 and ballZone other than 16.
                            if (direction > -2 && ballCount > 0 && !flags[7] && transfer[2] == 0 && vars[29] < 3
                                    && ballZone != 16) {
                                nudge(direction);
                            }
                        }
                    }
                    // Counts only while no ball is locked. At 1300 scaled ms it clears the penalty
                    // level vars[29] with its header flags and goes idle at -1. Example: at 26 ms
                    // per frame that takes 50 frames.
                    if (!flags[7] && messageTimer >= 0) {
                        if (messageTimer >= 1300) {
                            vars[29] = 0;
                            flags[31] = false;
                            flags[32] = false;
                            vars[30] = 0;
                            messageTimer = -1;
                            flags[28] = true;
                        } else {
                            messageTimer += vars[1];
                        }
                    }
                    // Flippers rest while locked or frozen. Holding keys[2] drives both with the
                    // same value; otherwise keys[3] and keys[4] drive them separately.
                    if (flags[7]) {
                        updateFlippers(0, 0);
                    } else if (frozen) {
                        updateFlippers(0, 0);
                    } else {
                        if (keys[2] > 0) {
                            updateFlippers(keys[2], keys[2]);
                        } else {
                            updateFlippers(keys[3], keys[4]);
                        }
                        if (tableState[0] != 6) {
                            // flipper keys rotate the three lane lights
                            int shift = 0;
                            if (keys[3] < 0) {
                                shift = -1;
                            } else if (keys[4] < 0) {
                                shift = 1;
                            }
                            boolean[] rotated = {false, false, false};
                            if (shift != 0) {
                                for (int lane = 0; lane < 3; lane++) {
                                    int target;
                                    if ((target = lane + shift) < 0) {
                                        target += 3;
                                    }
                                    rotated[target % 3] = laneLights[lane];
                                }
                                for (int lane = 0; lane < 3; lane++) {
                                    laneLights[lane] = rotated[lane];
                                    if (laneLights[lane]) {
                                        setLamp(46 + lane, 0);
                                    } else {
                                        setLamp(46 + lane, 1);
                                    }
                                }
                            }
                        }
                    }
                    boolean flashed = false;
                    if (flashSpec != 0) {
                        // packed as count (4 bits), period in 10 ms units (4 bits) and RGB colour
                        vars[8] = (flashSpec & 0xf0000000) >>> 28;
                        vars[9] = ((flashSpec & 0xf000000) >>> 24) * 10;
                        vars[10] = flashSpec & 0xffffff | 0xff000000;
                        // Elapsed time comes from lastFrameTime, real ms, not gameTime. Example:
                        // count 3 and period nibble 2 give vars[9] = 20 ms, so the flash ends
                        // after 3 * 2 * 20 = 120 ms and fills the table area during the first 20
                        // ms of every 40. A frame that fills skips physics and table drawing.
                        vars[11] = (int) (lastFrameTime - flashStart);
                        if (vars[11] >= vars[8] * 2 * vars[9]) {
                            flashSpec = 0;
                        } else {
                            vars[11] %= 2 * vars[9];
                            if (vars[11] < vars[9]) {
                                graphics.setClip(1, 18, 126, 120);
                                graphics.setColor(vars[10]);
                                graphics.fillRect(1, 18, 126, 120);
                                fullRepaint = true;
                                flashed = true;
                            }
                        }
                    }
                    boolean moved = false;
                    if (!flashed) {
                        // Chooses what runs this frame from transfer[2]: phases 1, 2 and 3, and 4
                        // unless tableState[0] is 6, stop both ball movement and physics; a hold
                        // (5 and above) moves balls without physics; -1 runs physics without
                        // moveBall; otherwise both run.
                        boolean moveBalls = true;
                        boolean runPhysics = true;
                        if (transfer[2] != 1 && transfer[2] != 2 && transfer[2] != 3
                                && (transfer[2] != 4 || tableState[0] == 6)) {
                            if (transfer[2] >= 5 && transfer[2] != -1) {
                                moveBalls = true;
                                runPhysics = false;
                            } else {
                                if (transfer[2] == -1) {
                                    moveBalls = false;
                                    runPhysics = true;
                                } else if (tableState[0] == 1) {
                                    moveBalls = true;
                                    runPhysics = true;
                                }
                            }
                        } else {
                            moveBalls = false;
                            runPhysics = false;
                        }
                        if (moveBalls) {
                            for (int ball = 0; ball < ballCount; ball++) {
                                moveBall(ball);
                            }
                        }
                        // inputMode is set to 0 at the top of this state, so ballMarks are reset
                        // for every ball on each frame that reaches here.
                        if (inputMode == 0 || !runPhysics) {
                            for (int ball = 0; ball < ballCount; ball++) {
                                ballMarks[ball] = '\0';
                            }
                        }
                        if (runPhysics) {
                            stepBalls();
                        }
                        // A trigger in eventState[9] fires once no entry transfer (phase 1) is
                        // running: 4 opens the prize wheel at 54, 0 the rhythm minigame and any
                        // other value the cup minigame, both through banner 58 and only while no
                        // ball is locked; bonusCount also drops by one.
                        if (eventState[9] != -1 && transfer[2] != 1) {
                            if (eventState[9] == 4) {
                                state = 54;
                            } else {
                                if (eventState[9] == 0) {
                                    if (!flags[7]) {
                                        state = 58;
                                        nextState = 63;
                                        flags[9] = false;
                                    }
                                } else if (!flags[7]) {
                                    state = 58;
                                    nextState = 66;
                                    flags[9] = false;
                                }
                            }
                            if (bonusCount > 0) {
                                bonusCount--;
                            }
                        }
                        moved = false;
                        // The rest of the update runs only if the trigger above left state at 33,
                        // so a wheel or minigame starts before this frame's collisions and lamps.
                        if (state == 33) {
                            if (runPhysics) {
                                checkCollisions();
                            }
                            updateLamps();
                            if (ballCount > 1) {
                                collideBalls();
                            }
                            updateTargets();
                            // While deferredUpdate is set the display update waits; case 73 runs
                            // it after the banner is dismissed.
                            if (!deferredUpdate) {
                                updateDisplay();
                            }
                            // Hold countdown. A bare 5 means the hold is over and clears the
                            // transfer. Otherwise the remaining hold sits above the low three
                            // bits, 5205 being 5 | 650 << 3. Example with vars[1] = 26: 5205 gives
                            // 624 and transfer[2] = 5 | 624 << 3 = 4997; when the remainder
                            // reaches 0 the value is 5 and the next frame clears it.
                            if (transfer[2] >= 5 && transfer[2] != -1) {
                                if (transfer[2] == 5) {
                                    transfer[2] = 0;
                                } else {
                                    // hold time is kept above the low three bits
                                    int remaining;
                                    if ((remaining = ((transfer[2] & ~7) >> 3) - vars[1]) < 0) {
                                        remaining = 0;
                                    }
                                    transfer[2] = 5 | remaining << 3;
                                    // The remainder equals 650 - vars[1] only on the first frame
                                    // after a 5205 start; then a ball within 8 pixels of (82, 80)
                                    // is relaunched at angle 79, or one within 8 of (50, 60) at
                                    // angle 56, both at speed 8192.
                                    if (remaining == 650 - vars[1]) {
                                        vars[8] = Math.abs((ballX[0] >> 6) - 82);
                                        vars[9] = Math.abs((ballY[0] >> 6) - 80);
                                        if (vars[8] < 8 && vars[9] < 8) {
                                            ballAngle[0] = 79;
                                            ballSpeed[0] = 8192;
                                            launchBall(0);
                                        } else {
                                            vars[8] = Math.abs((ballX[0] >> 6) - 50);
                                            vars[9] = Math.abs((ballY[0] >> 6) - 60);
                                            if (vars[8] < 8 && vars[9] < 8) {
                                                ballAngle[0] = 56;
                                                ballSpeed[0] = 8192;
                                                launchBall(0);
                                            }
                                        }
                                    }
                                }
                            }
                            if (transfer[2] == 4 || transfer[2] == 1) {
                                // move the ball towards the transfer target
                                vars[8] = (transfer[4] << 6) - ballX[0];
                                vars[9] = (transfer[5] << 6) - ballY[0];
                                // The direction is the offset in 1/64 pixels divided by the
                                // rounded pixel distance, about 64 per pixel of travel on each
                                // axis; the step is the ball's speed in whole pixels, at least 1
                                // and at most the remaining distance. Example: a target 10 pixels
                                // to the right gives distance 10 and direction (64, 0); speed 8192
                                // allows 128 pixels, clamped to 10, so ballX grows by 640 and
                                // arrives.
                                vars[10] = isqrt(vars[8] * vars[8] + vars[9] * vars[9]);
                                vars[10] = vars[10] + 32 >> 6;
                                if (vars[10] != 0) {
                                    vars[8] = vars[8] / vars[10];
                                    vars[9] = vars[9] / vars[10];
                                    vars[11] = Math.abs(ballSpeed[0]) + 32 >> 6;
                                    if (vars[11] < 1) {
                                        vars[11] = 1;
                                    }
                                    if (vars[11] > vars[10]) {
                                        vars[11] = vars[10];
                                    }
                                    ballX[0] += vars[8] * vars[11];
                                    ballY[0] += vars[9] * vars[11];
                                    // In phase 1 a frame that moved the ball sets moved, which
                                    // postpones the sprite and arrival handling below; phase 4
                                    // never sets it.
                                    if (transfer[2] != 4) {
                                        moved = true;
                                    }
                                }
                            }
                            // Phase 4 holds the ball at the target, counting frames in
                            // transfer[3], until eventState[53] allows release: mode 0 after 20
                            // frames, 1 also needs bonusCount 0, 2 needs continueReady, 3 both;
                            // modes 4 and 5 release as soon as tableState[0] is not 6. Release
                            // clears the mode and frozen, then target x 52 gets a bare 5, cleared
                            // next frame, and any other target the 650 ms hold 5205.
                            if (transfer[2] == 4 && !moved) {
                                if (transfer[3] >= 20 && (eventState[53] == 0 || eventState[53] == 1 && bonusCount == 0
                                        || eventState[53] == 2 && continueReady
                                        || eventState[53] == 3 && continueReady && bonusCount == 0)
                                        || (eventState[53] == 4 || eventState[53] == 5) && tableState[0] != 6) {
                                    eventState[53] = 0;
                                    frozen = false;
                                    if (transfer[4] == 52) {
                                        transfer[2] = 5;
                                    } else {
                                        transfer[2] = 5205;
                                    }
                                } else {
                                    transfer[3] = transfer[3] + 1;
                                }
                            }
                        }
                    }
                    // Drawing, skipped on a flash frame. Phase 1 before arrival draws the table
                    // with false. Otherwise one header mode is chosen in order: a pending banner
                    // (eventState[7] once the ball is still, or 12 at once) goes to 70 and 71,
                    // then penalty levels 3 and 2, queued messages, a locked ball's texts[16], and
                    // else the status line.
                    if (state == 33 && !flashed) {
                        if (transfer[2] == 1 && !moved) {
                            drawTable(false);
                        } else {
                            boolean bonus = bonusCount != 0;
                            if (eventState[7] >= 0 && !moved || eventState[7] == 12) {
                                drawTable(false);
                                state = 70;
                                nextState = 71;
                            } else if (vars[29] == 3) {
                                // Level 3 acts once per redraw request: flags[32] latches the
                                // request, and the action shows texts[16], plays sound 8, rebuilds
                                // the table with initTable(false) and calls applyPenalty(3);
                                // clearing both flags stops it repeating while vars[29] stays 3.
                                if (flags[28]) {
                                    flags[32] = true;
                                }
                                if (flags[32]) {
                                    clearHeader();
                                    drawText(texts[16], 0, 7, 64, 10, 3);
                                    flags[32] = false;
                                    playSound(8, 1);
                                    initTable(false);
                                    applyPenalty(3);
                                }
                                drawTable(true);
                                flags[28] = false;
                            } else if (vars[29] == 2) {
                                // Level 2 shows texts[18] once per redraw request and adds the
                                // frame time to vars[30].
                                if (flags[28]) {
                                    flags[31] = true;
                                }
                                if (flags[31]) {
                                    clearHeader();
                                    drawText(texts[18], 0, 7, 64, 10, 3);
                                    flags[31] = false;
                                    if (!flags[28]) {
                                        vars[30] = 0;
                                    }
                                }
                                drawTable(true);
                                flags[28] = false;
                                vars[30] += vars[1];
                                if (vars[30] >= 1300) {
                                    flags[28] = true;
                                }
                            } else if (bonus) {
                                // Messages starting with '{' stay 520 scaled ms, others 1300;
                                // tableState[3] is the time shown so far. At the limit the message
                                // is taken off bonusCount, a redraw is requested and the timer
                                // restarts for the next one.
                                if (textCharAt(messageText(0), 0) == '{') {
                                    tableState[2] = 520;
                                } else {
                                    tableState[2] = 1300;
                                }
                                if (transfer[2] != 3) {
                                    drawTable(transfer[2] != -1);
                                } else {
                                    drawTable(ballZone == 18);
                                }
                                if (tableState[3] >= tableState[2]) {
                                    if (flags[27]) {
                                        flags[27] = false;
                                    }
                                    if (bonusCount > 0) {
                                        bonusCount--;
                                    }
                                    flags[28] = true;
                                    tableState[3] = 0;
                                } else {
                                    // The header is redrawn when the hundreds of tableState[4]
                                    // change, on a message's first frame, on request or while
                                    // flags[27] is set, but never while ballZone is 16. Example:
                                    // tableState[4] falling from 1210 to 1184 changes 12 to 11 and
                                    // triggers a redraw.
                                    if ((tableState[4] >= 0 && tableState[4] / 100 != eventState[10]
                                            || tableState[3] <= 0 || flags[28] || flags[27]) && ballZone != 16) {
                                        eventState[10] = (byte) (tableState[4] / 100);
                                        flags[28] = false;
                                        clearHeader();
                                        drawText(messageText(0), 0, 7, 64, 11, 3);
                                    }
                                    tableState[3] += vars[1];
                                    // tableState[4] counts down in scaled ms, clamps at 0, and
                                    // becomes -1 on the next frame, after which the hundreds test
                                    // stops applying.
                                    if (tableState[4] == 0) {
                                        tableState[4] = -1;
                                    } else {
                                        tableState[4] -= vars[1];
                                        if (tableState[4] < 0) {
                                            tableState[4] = 0;
                                        }
                                    }
                                }
                            } else if (flags[7]) {
                                if (!textSuppressed || flags[33]) {
                                    clearHeader();
                                    drawText(texts[16], 0, 7, 64, 10, 3);
                                }
                                fullRepaint = true;
                                drawTable(true);
                            } else {
                                // Normal play draws the table unless the ball is exiting in phase
                                // 3, which the sprite code below draws; at -1 it draws with false.
                                // The status line follows.
                                if (transfer[2] != 3 && transfer[2] != -1) {
                                    drawTable(eventState[53] != 5);
                                } else if (transfer[2] == -1) {
                                    drawTable(false);
                                }
                                drawStatus();
                            }
                        }
                        // Sprites for an arrived transfer: phase 1 plays the entry animation at
                        // the target, phase 3 the exit animation at transfer[0], transfer[1], both
                        // shifted by scrollY and the 18-row header. For target x 82 a 12 by 6
                        // patch of images[1] is drawn after the sprite so that table art stays in
                        // front. Target x 61 ends the entry animation at once.
                        if ((transfer[2] == 1 || transfer[2] == 3) && !moved) {
                            if (transfer[2] == 1 && !transferSprite.finished) {
                                if (transfer[4] == 61) {
                                    transferSprite.finished = true;
                                } else {
                                    transferSprite.draw(transfer[4], transfer[5] - scrollY + 18);
                                }
                                if (transfer[4] == 82) {
                                    graphics.setClip(109 - scrollX + 0 + 1, 119 - scrollY + 18, 12, 6);
                                    graphics.drawImage(images[1], 0 - scrollX + 0 + 1, 0 - scrollY + 18, 20);
                                }
                            } else if (transfer[2] == 3 && !transferSprite.finished) {
                                drawTable(false);
                                transferSprite.draw(transfer[0], transfer[1] - scrollY + 18);
                                if (transfer[4] == 82) {
                                    graphics.setClip(109 - scrollX + 0 + 1, 119 - scrollY + 18, 12, 6);
                                    graphics.drawImage(images[1], 0 - scrollX + 0 + 1, 0 - scrollY + 18, 20);
                                }
                            }
                            // Exit finished and eventState[54] allows, by the same modes as
                            // eventState[53] but without the 20-frame minimum: the ball is
                            // launched at angle 66 and speed 1000, then held with 5205.
                            if (transferSprite.finished) {
                                if (transfer[2] == 3 && (eventState[54] == 0 || eventState[54] == 1 && bonusCount == 0
                                        || eventState[54] == 2 && continueReady
                                        || eventState[54] == 3 && continueReady && bonusCount == 0
                                        || (eventState[54] == 4 || eventState[54] == 5) && tableState[0] != 6)) {
                                    eventState[54] = 0;
                                    frozen = false;
                                    transfer[2] = 5205;
                                    ballAngle[0] = 66;
                                    ballSpeed[0] = 1000;
                                    launchBall(0);
                                } else if (transfer[2] == 1) {
                                    // Entry finished: tableState[17] plays unless -1 or -2. A
                                    // pending banner parks the transfer in phase 2 for case 73;
                                    // otherwise an exit of -1 returns the ball via resetBall and
                                    // any other exit starts phase 3, except modes 4 and 5 while
                                    // tableState[0] is 6, which park it at -1. The ball then moves
                                    // to the exit point when there is one.
                                    if (tableState[17] != -2 && tableState[17] != -1) {
                                        playSound(tableState[17], 1);
                                    }
                                    if (eventState[7] != -1) {
                                        transfer[2] = 2;
                                        transfer[3] = 0;
                                    } else if (eventState[54] != 4 && eventState[54] != 5 || tableState[0] != 6) {
                                        if (transfer[0] == -1) {
                                            transfer[2] = 0;
                                            resetBall(0);
                                            updateLamps();
                                            setBallLock(false);
                                            resetKicker(0);
                                        } else {
                                            transfer[2] = 3;
                                            transferSprite.setAnimation(3);
                                        }
                                    } else {
                                        transfer[2] = -1;
                                    }
                                    if (tableState[0] != 6) {
                                        ballFlags[0] = 0;
                                    }
                                    frozen = false;
                                    if (transfer[0] != -1) {
                                        ballX[0] = transfer[0] << 6;
                                        ballY[0] = transfer[1] << 6;
                                    }
                                }
                            }
                        }
                        // The step is (elapsed / 2000) * 65 / 100 + 1 in integer maths, computed
                        // before this frame's time is added: 1 below 4000, 2 below 8000, 3 below
                        // 10000, 4 below 14000, 5 below 16000 and 6 after. Steps 1 to 5 label the
                        // soft key with texts[38] to texts[42]; step 6 ends the countdown and
                        // clears the label.
                        if (countdownActive) {
                            int step = (int) (countdownElapsed / 2000L * 65L / 100L) + 1;
                            countdownElapsed += (long) vars[1];
                            if (step != countdownStep) {
                                countdownStep = (byte) step;
                                byte[] label;
                                if (step <= 5) {
                                    label = texts[38 + (byte) (step - 1)];
                                } else {
                                    countdownActive = false;
                                    countdownStep = 0;
                                    label = null;
                                }
                                setSoftLabel(label, false);
                            }
                        }
                        // Unless it holds the sentinel, the countdown is mirrored into
                        // timerValues[4], reduced by the frame time and clamped at 0; crossing a
                        // whole second, for example 3010 to 2984, requests a header redraw.
                        if (countdownTime != -32768L) {
                            timerValues[4] = countdownTime;
                            vars[8] = (int) (countdownTime / 1000L);
                            countdownTime -= (long) vars[1];
                            if (countdownTime < 0L) {
                                countdownTime = 0L;
                            }
                            vars[9] = (int) (countdownTime / 1000L);
                            if (vars[8] != vars[9]) {
                                flags[28] = true;
                            }
                        }
                        // The hint goes away 3000 ms of gameTime after hintStart.
                        if (gameTime - hintStart > 3000L && hintVisible) {
                            hintVisible = false;
                        }
                    }
                    // With a horizontal scroll and maskEdges set, the strip uncovered at the left
                    // or right edge is filled black. Example: scrollX = -4 fills x 0 to 3.
                    if (scrollX != 0 && maskEdges) {
                        graphics.setClip(1, 18, 126, 122);
                        graphics.setColor(0);
                        if (scrollX < 0) {
                            graphics.fillRect(0, 0, -scrollX, 140);
                        }
                        if (scrollX > 0) {
                            graphics.fillRect(128 - scrollX, 0, scrollX, 140);
                        }
                    }
                    break;
                }
                // A keys[14] press or repaint request during play opens the pause menu; the return
                // skips the needsRedraw reset, so the request survives into the pause build at 50.
                state = 50;
                return;
            case 34:
                {
                    // Game over: redraws, saves, plays sound 2, shows texts[181] and waits 2000
                    // scaled ms in 35 before the score screen at 44.
                    redrawScreen(true, true, -1, -1);
                    syncStorage(true);
                    playSound(2, 1);
                    drawText(texts[181], 0, 6, 64, 10, 3);
                    waitTimer = 0L;
                    state = 35;
                    break;
                }
            case 35:
                if (needsRedraw) {
                    state = 34;
                    break;
                }
                if (waitTimer < 2000L) {
                    waitTimer += (long) vars[1];
                    break;
                }
                state = 44;
                break;
            case 36:
                // Prepares the digit bonus: repaints the table, sets continueReady and moves to
                // 38.
                fullRepaint = true;
                drawTable(false);
                continueReady = true;
                setCommands(cmdNone, cmdNone);
                state = 38;
                break;
            case 38:
                // Once bonusRoundDone is set, 38 goes straight to game over. Otherwise it shows
                // texts[78] and draws the bonus digit vars[8] with randomInt(0, 10).
                if (!bonusRoundDone) {
                    clearHeader();
                    drawText(texts[78], 0, 6, 0, 1, 20);
                    waitTimer = 0L;
                    vars[8] = randomInt(0, 10);
                    state = 39;
                    break;
                }
                state = 34;
                break;
            case 39:
                {
                    if (needsRedraw) {
                        state = 38;
                    }
                    if (waitTimer < 2000L) {
                        waitTimer += (long) vars[1];
                        break;
                    }
                    tempText = Long.toString(score);
                    // tens digit of the score
                    if (score >= 10L) {
                        // Example: score 1234 gives "1234", the character at length - 2 is '3', so
                        // vars[9] = 3; scores below 10 use 0.
                        vars[9] = Character.digit(tempText.charAt(tempText.length() - 2), 10);
                    } else {
                        vars[9] = 0;
                    }
                    animStep = 0;
                    vars[11] = 0;
                    graphics.setClip(0, 0, 128, 140);
                    graphics.setColor(0);
                    graphics.fillRect(0, 140, 128, 0);
                    clearHeader();
                    state = 40;
                    animTime = gameTime;
                    break;
                }
            case 40:
                {
                    if (needsRedraw) {
                        clearHeader();
                        drawTable(false);
                        setSoftLabel(null, true);
                        setSoftLabel(null, false);
                        state = 39;
                    }
                    if (animStep == 21) {
                        clearHeader();
                    }
                    // keys[5] skips the build-up by jumping animStep to 20; otherwise animStep
                    // rises every 50 ms of gameTime, reaching 20 after about 1000 ms.
                    if (keys[5] < 0) {
                        animStep = 20;
                    }
                    clearBuffer(lineBuffer);
                    // Shows the score's last two digits, or texts[186] when they are 00. Example:
                    // 1234 shows 34, 1200 shows texts[186].
                    if (score % 100L == 0L) {
                        appendText(lineBuffer, texts[186]);
                    } else {
                        appendNumber(lineBuffer, score % 100L, false);
                    }
                    drawBuffer(lineBuffer, 0, 6, 0, 7, 20);
                    if (gameTime - animTime > 50L) {
                        animTime = gameTime;
                        animStep++;
                    }
                    // At 20 the header is filled once and animStep becomes 21; from then on digit
                    // frame 5 + vars[8] and frame 5 beside it are drawn. Once vars[11], raised
                    // every frame, has reached 30, a match with the tens digit leads to the award
                    // at 41, anything else to game over at 34.
                    if (animStep >= 20) {
                        if (animStep == 20) {
                            graphics.setColor(16776960);
                            graphics.setClip(0, 0, 128, 18);
                            graphics.fillRect(0, 0, 128, 18);
                            animStep++;
                        } else {
                            menuSprite.drawFrame(112, 4, digitSheet, 3, 5 + vars[8], 0);
                            menuSprite.drawFrame(118, 4, digitSheet, 3, 5, 0);
                            if (vars[11]++ >= 30) {
                                state = (byte) (vars[8] == vars[9] ? 41 : 34);
                                fullRepaint = true;
                            }
                        }
                    }
                    break;
                }
            case 41:
                // 41 to 43 show texts[77] for 2000 scaled ms, then lock a ball with
                // setBallLock(true), mark the bonus as used, set bonusActive and return to play at
                // 33.
                redrawScreen(true, true, -1, -1);
                vars[8] = 0;
                clearHeader();
                state = 42;
                break;
            case 42:
                {
                    if (needsRedraw) {
                        state = 41;
                    }
                    drawText(texts[77], 0, 6, 64, 10, 3);
                    waitTimer = 0L;
                    state = 43;
                    break;
                }
            case 43:
                if (needsRedraw) {
                    state = 41;
                }
                if (waitTimer < 2000L) {
                    waitTimer += (long) vars[1];
                } else {
                    setBallLock(true);
                    bonusRoundDone = true;
                    bonusActive = true;
                    eventState[4] = 0;
                    setSoftLabel(null, false);
                    setSoftLabel(texts[84], true);
                    state = 33;
                }
                fullRepaint = true;
                break;
            case 44:
                // Score screen build: vars[8] = 30 makes the first frame of 45 clear the header
                // and flip animStep from 1 to 0, so the score is shown first.
                setCommands(cmdNone, cmdEnter);
                fullRepaint = true;
                state = 45;
                redrawScreen(true, true, -1, 0);
                vars[8] = 30;
                animStep = 1;
                // maxScoreCheat replaces the score with 9999999999 before it is shown and ranked.
                if (maxScoreCheat) {
                    score = 9999999999L;
                }
                graphics.setClip(0, 0, 128, 140);
                clearHeader();
                setSoftLabel(texts[88], true);
                setSoftLabel(null, false);
                break;
            case 45:
                {
                    if (needsRedraw) {
                        clearHeader();
                        drawTable(false);
                        setSoftLabel(null, true);
                        setSoftLabel(null, false);
                        state = 44;
                    }
                    // alternate between the score and the best score
                    if (vars[8] == 30) {
                        vars[8] = 0;
                        clearHeader();
                        animStep = animStep == 1 ? 0 : 1;
                    } else if (gameTime - animTime > 20L) {
                        // vars[8] counts 20 ms ticks of gameTime; every 30 ticks, about 600 ms,
                        // the header swaps between the score with texts[178] and the best score
                        // highScores[2] with texts[179].
                        animTime = gameTime;
                        vars[8]++;
                    }
                    graphics.setClip(0, 0, 28, 18);
                    graphics.setColor(16736269);
                    graphics.fillRect(0, 0, 28, 18);
                    clearBuffer(lineBuffer);
                    appendText(lineBuffer, texts[178 + animStep]);
                    drawBuffer(lineBuffer, 0, 6, 1, 10 + (animStep == 0 ? 0 : 1), 6);
                    drawScoreValue(animStep == 0 ? score : highScores[2], 0);
                    // Any press of keys[5] or keys[14] moves on to ranking through 46 and 47.
                    if (keys[5] >= 0 && keys[5] >= 0 && keys[14] >= 0) {
                        break;
                    }
                    state = 46;
                    break;
                }
            case 46:
                state = 47;
                break;
            case 47:
                {
                    setCommands(cmdNone, cmdNone);
                    // Ranks the score: vars[8] becomes the highScores index it takes, 2 for
                    // beating the best, 1 the second, 0 the third; equalling an entry does not
                    // beat it. No place skips name entry and goes to 53.
                    vars[13] = 0;
                    now = 0L;
                    syncStorage(true);
                    if (score > vars[12]) {
                        now = score;
                        vars[13] = 1;
                    }
                    byte nextScreen;
                    if (score > highScores[2]) {
                        vars[8] = 2;
                        nextScreen = 48;
                    } else if (score > highScores[1]) {
                        vars[8] = 1;
                        nextScreen = 48;
                    } else if (score > highScores[0]) {
                        vars[8] = 0;
                        nextScreen = 48;
                    } else {
                        nextScreen = 53;
                    }
                    state = nextScreen;
                    vars[9] = 0;
                    // Each slot starts at 95, above 90, so case 48 turns the slot under the cursor
                    // into 65 on its first frame; later slots keep 95 until the cursor reaches
                    // them.
                    nameBuffer[0] = 95;
                    nameBuffer[1] = 95;
                    nameBuffer[2] = 95;
                    setCommands(cmdNone, cmdEnter);
                    break;
                }
            case 48:
                {
                    clearHeader();
                    if (needsRedraw) {
                        redrawScreen(true, true, 89, 88);
                    }
                    clearBuffer(lineBuffer);
                    appendText(lineBuffer, texts[21]);
                    drawBuffer(lineBuffer, 0, 6, 31, 2, 20);
                    clearBuffer(lineBuffer);
                    appendText(lineBuffer, texts[184 - vars[8]]);
                    drawBuffer(lineBuffer, 0, 7, 1, 10, 6);
                    // letters cycle between 'A' and 'Z'
                    if (keys[4] < 0) {
                        // keys[4] steps the letter up and keys[3] down, with wrap: 90 + 1 becomes
                        // 65 and 65 - 1 becomes 90.
                        nameBuffer[vars[9]]++;
                    }
                    if (keys[3] < 0) {
                        nameBuffer[vars[9]]--;
                    }
                    if (nameBuffer[vars[9]] < 65) {
                        nameBuffer[vars[9]] = 90;
                    }
                    if (nameBuffer[vars[9]] > 90) {
                        nameBuffer[vars[9]] = 65;
                    }
                    drawText(nameBuffer, 0, 6, 99, 8, 20);
                    if (vars[9] != 0) {
                        this.setCommands(cmdBack, cmdEnter);
                    } else {
                        this.setCommands(cmdNone, cmdEnter);
                    }
                    // Confirm moves the cursor on; confirming on the third slot stores the entry
                    // and shows it in 49.
                    if (keys[5] < 0 || keys[14] < 0) {
                        if (vars[9] == 2) {
                            setCommands(cmdNone, cmdNone);
                            // shift the lower entries down and insert the new one
                            for (int pos = 8; pos >= 9 - vars[8] * 3; pos--) {
                                highScoreNames[pos] = highScoreNames[pos - 3];
                            }
                            // Names are stored best first, three bytes each, so index vars[8] maps
                            // to byte offset (2 - vars[8]) * 3. Example vars[8] = 2: bytes 0 to 5
                            // move to 3 to 8, dropping the old third name, and the new name goes
                            // to 0; vars[8] = 0 only overwrites bytes 6 to 8.
                            int start = (2 - vars[8]) * 3;
                            for (int letter = 0; letter < 3; letter++) {
                                highScoreNames[start + letter] = nameBuffer[letter];
                            }
                            // Scores are ascending, so entries below the new place shift one slot
                            // towards index 0, losing index 0. Example: {100, 200, 300} with score
                            // 250 (vars[8] = 1) becomes {200, 250, 300}.
                            for (int rank = 0; rank < vars[8]; rank++) {
                                highScores[rank] = highScores[rank + 1];
                            }
                            highScores[vars[8]] = score;
                            syncStorage(true);
                            state = 49;
                            // 45 keeps the increment below from running and becomes 49's frame
                            // counter.
                            vars[9] = 45;
                        }
                        if (vars[9] < 2) {
                            vars[9]++;
                        }
                    }
                    // keys[13] steps back one letter and puts 95 back into the slot being left.
                    if (keys[13] < 0 && vars[9] > 0) {
                        nameBuffer[vars[9]] = 95;
                        vars[9]--;
                    }
                    break;
                }
            case 49:
                {
                    if (needsRedraw) {
                        redrawScreen(true, true, -1, -1);
                    }
                    clearHeader();
                    clearBuffer(lineBuffer);
                    // Scores from 100,000,000 up leave out the rank text and separator, so the
                    // first line holds only the name; the second line always shows the full score.
                    if (score < 100000000L) {
                        appendText(lineBuffer, texts[184 - vars[8]]);
                        appendText(lineBuffer, texts[185]);
                        appendText(lineBuffer, nameSeparator);
                    }
                    appendText(lineBuffer, nameBuffer);
                    drawBuffer(lineBuffer, 0, 7, 64, 1, 17);
                    clearBuffer(lineBuffer);
                    appendNumber(lineBuffer, score, false);
                    drawBuffer(lineBuffer, 0, 7, 64, 10, 17);
                    // vars[9] counts down from 45, so the entry shows for 45 frames unless keys[5]
                    // is pressed.
                    vars[9]--;
                    setCommands(cmdNone, cmdNone);
                    if (vars[9] > 0 && keys[5] >= 0) {
                        break;
                    }
                    state = 53;
                    break;
                }
            case 50:
                // Pause menu build: clears input and the cursor, draws menu 0 under a line at row
                // 18 and waits in 51 with vars[8] as the header cycle counter.
                setCommands(cmdNone, cmdNone);
                clearInput();
                vars[8] = 0;
                vars[6] = 0;
                fillBackground(0, 0, 128, 140);
                graphics.setColor(0);
                graphics.drawLine(0, 18, 128, 18);
                drawMenu(0, true);
                state = 51;
                break;
            case 51:
                {
                    if (needsRedraw) {
                        state = 50;
                        return;
                    }
                    // header cycles through title, score and best score
                    if (vars[8] == 0) {
                        clearHeader();
                        drawText(texts[80], 0, 7, 64, 9, 3);
                    } else if (vars[8] == 75) {
                        clearHeader();
                        drawText(texts[82], 0, 7, 2, 2, 20);
                        drawScoreValue(score, 0);
                    } else if (vars[8] == 150) {
                        clearHeader();
                        drawText(texts[81], 0, 7, 2, 2, 20);
                        drawScoreValue(highScores[2], 0);
                    } else if (vars[8] == 225) {
                        // vars[8] rises once per frame: title at 0, score at 75, best score at
                        // 150; at 225 it becomes -1 and the increment below brings it back to 0, a
                        // 225-frame cycle.
                        vars[8] = -1;
                    }
                    // Selecting 0 resumes through 52; 3 asks to end the game at 75 and 4 to exit
                    // at 74, both returning here when refused. Items 1 and 2 get no select command
                    // and no action here.
                    if (keys[5] < 0 || keys[14] < 0) {
                        if (vars[6] == 0) {
                            state = 52;
                        } else if (vars[6] == 3) {
                            vars[13] = 0;
                            returnState = 50;
                            state = 75;
                        } else if (vars[6] == 4) {
                            flags[25] = false;
                            countdownStep = 0;
                            altExitText = false;
                            state = 74;
                            returnState = 50;
                        }
                    }
                    graphics.setClip(0, 0, 128, 140);
                    drawMenu(0, false);
                    if (vars[6] != 1 && vars[6] != 2) {
                        setSoftLabel(texts[86], true);
                        setSoftLabel(null, false);
                        this.setCommands(cmdNone, cmdSelect);
                    } else {
                        setSoftLabel(null, true);
                        setSoftLabel(null, false);
                        this.setCommands(cmdNone, cmdNone);
                    }
                    vars[8]++;
                    break;
                }
            case 52:
                fullRepaint = true;
                vars[23] = 0;
                flags[9] = false;
                graphics.setClip(0, 0, 128, 140);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 140);
                // Resume: a minigame queued while paused starts first through banner 58, its flag
                // cleared either way. Otherwise vars[19] other than 1 returns to the table, adding
                // a ball when savedState[2] is -1, while vars[19] of 1 returns to resumeState with
                // flags[23] set, which case 63 reads to skip its round reset.
                if (pendingRhythmGame) {
                    setCommands(cmdNone, cmdNone);
                    if (!flags[7]) {
                        state = 58;
                        nextState = 63;
                        flags[9] = false;
                    }
                    pendingRhythmGame = false;
                    break;
                }
                if (pendingCupGame) {
                    setCommands(cmdNone, cmdNone);
                    if (!flags[7]) {
                        state = 58;
                        nextState = 66;
                        flags[9] = false;
                    }
                    pendingCupGame = false;
                    break;
                }
                if (vars[19] != 1) {
                    redrawScreen(true, true, -1, 84);
                    state = 33;
                    flags[28] = true;
                    if (savedState[2] == -1) {
                        addBall(1);
                    }
                    break;
                }
                state = resumeState;
                redrawScreen(true, true, -1, 84);
                flags[23] = true;
                if (resumeState == 58) {
                    clearTopArea();
                } else {
                    clearHeader();
                }
                vars[22] = -1;
                break;
            case 53:
                {
                    fillBackground(0, 0, 128, 140);
                    drawText(texts[85], 0, 7, 64, 70, 3);
                    // Leaves on the frame vars[13] equals 1, reloading text set 0 and rebuilding
                    // the main menu with music; entering with 0 shows texts[85] for one frame
                    // first.
                    if (vars[13] != 0 && vars[13] == 1) {
                        continueReady = true;
                        loadTexts(0, false);
                        playMenuMusic = true;
                        state = 9;
                        fullRepaint = true;
                    }
                    vars[13]++;
                    break;
                }
            case 54:
                {
                    // Prize wheel build: shows the banner and soft label, picks the prize, and
                    // sets the spin counters before 55.
                    flags[9] = false;
                    vars[22] = -1;
                    clearHeader();
                    showBanner(30, 21, 4, 1, 1, 1, 1);
                    setSoftLabel(texts[84], true);
                    setSoftLabel(null, false);
                    state = 55;
                    // weighted random pick among the prizes still available
                    vars[11] = -1;
                    while (vars[11] == -1 || !prizeAvailable[vars[11]]) {
                        // Each prize owns the draw values from the sum of the earlier weights up
                        // to that sum plus its own; prize 11's upper end is forced to 65536.
                        // Example: a draw of 10000 passes prize 0 (0 to 9496) and picks prize 1
                        // (9497 to 17094). A draw landing on an unavailable prize is repeated.
                        vars[9] = randomInt(0, 65536);
                        vars[10] = 0;
                        for (int prize = 0; prize < 12; prize++) {
                            vars[12] = vars[10] + prizeWeights[prize];
                            if (prize == 11) {
                                vars[12] = 65536;
                            }
                            if (vars[9] >= vars[10] && vars[9] < vars[12]) {
                                vars[11] = prize;
                                break;
                            }
                            vars[10] += prizeWeights[prize];
                        }
                    }
                    // vars[14] is the prize to award, vars[15] the next prize to show, vars[16]
                    // the fast-spin count, vars[17] the slow-down count and vars[18] its spacing.
                    vars[14] = vars[11];
                    vars[15] = 0;
                    vars[18] = 2;
                    vars[17] = 20;
                    vars[16] = 15;
                    break;
                }
            case 55:
                // With continueReady, texts[83] shows for 15 frames and then the spin starts with
                // vars[16] = 80; without it handleContinue(0, -1) runs each frame.
                if (continueReady) {
                    if (vars[16] > 0) {
                        vars[16]--;
                        clearHeader();
                        drawText(texts[83], 0, 6, 64, 1, 17);
                    } else {
                        vars[16] = 80;
                        clearInput();
                        playSound(6, 1);
                        state = 56;
                    }
                    animTime = gameTime;
                    break;
                }
                handleContinue(0, -1);
                break;
            case 56:
                if (flags[28]) {
                    redrawScreen(true, true, -1, 84);
                    flags[28] = false;
                }
                // Slow-down: vars[17] drops by one per 80 ms; the display advances only when
                // vars[17] is a multiple of vars[18], which is 4 after the first tick and grows
                // every 15 steps, so changes get rarer. From 0 to -25 vars[14] stays shown, sound
                // 5 plays at -1, and below -25 the award happens at 57.
                if (vars[16] < 0) {
                    // slowing down towards the chosen prize
                    if (gameTime - animTime > 80L) {
                        animTime = gameTime;
                        if (!flags[9]) {
                            flags[9] = true;
                            graphics.setClip(0, 0, 128, 18);
                            graphics.setColor(16756778);
                            graphics.fillRect(0, 0, 128, 18);
                            vars[18] += 2;
                            fullRepaint = true;
                        } else if (vars[17] % vars[18] == 0 && (vars[17] > 0 || vars[17] < -25)) {
                            clearHeader();
                            drawPrize(vars[15]);
                            vars[15] = (vars[15] + 1) % 12;
                        }
                        vars[17]--;
                        if (vars[17] % 15 == 0) {
                            vars[18]++;
                        }
                    }
                    if (vars[17] <= 0 && vars[17] >= -25) {
                        clearHeader();
                        drawPrize(vars[14]);
                    } else if (vars[17] < -25) {
                        state = 57;
                        clearInput();
                    }
                    if (vars[17] == -1) {
                        playSound(5, 1);
                    }
                    break;
                }
                // Fast spin: every 80 ms of gameTime the next prize is shown and vars[16] drops;
                // at 0 it jumps to -20, after 81 steps in all. A keys[5], keys[3] or keys[4] entry
                // of 1 makes the current vars[15] the award and jumps to -21.
                if (gameTime - animTime > 80L) {
                    animTime = gameTime;
                    clearHeader();
                    drawPrize(vars[15]);
                    vars[15] = (vars[15] + 1) % 12;
                    if (vars[16] != 0) {
                        vars[16] = vars[16] - 1;
                    } else {
                        vars[16] = -20;
                    }
                }
                if (vars[16] >= 0 && (keys[5] == 1 || keys[3] == 1 || keys[4] == 1)) {
                    flags[8] = true;
                    vars[14] = vars[15];
                    vars[16] = -21;
                }
                break;
            case 57:
                // All prizes become available again except the one just awarded, so the next wheel
                // cannot give it twice running; tableState[13] carries the prize into
                // awardPrize(4).
                for (int prize = 0; prize < 12; prize++) {
                    prizeAvailable[prize] = true;
                }
                prizeAvailable[vars[14]] = false;
                tableState[13] = vars[14];
                awardPrize(4);
                setSoftLabel(texts[84], true);
                setSoftLabel(null, false);
                vars[19] = -1;
                state = 33;
                flags[28] = true;
                break;
            case 58:
                // Banner before a minigame: the first frame fills the top 36 rows and sets
                // flags[9], later frames draw texts[74], and once vars[23] reaches 10 flags[10]
                // moves on through 59 and 60.
                setSoftLabel(texts[85], false);
                setSoftLabel(null, true);
                vars[23]++;
                clearTopArea();
                if (!flags[9]) {
                    flags[9] = true;
                    graphics.setClip(0, 0, 128, 36);
                    graphics.setColor(16756778);
                    graphics.fillRect(0, 0, 128, 36);
                } else {
                    fillBackground(0, 0, 128, 36);
                    drawText(texts[74], 0, 6, 64, 18, 3);
                    if (vars[23] >= 10) {
                        flags[10] = true;
                        vars[22] = -1;
                        setSoftLabel(texts[84], true);
                    }
                }
                if (flags[10]) {
                    state = 59;
                    clearTopArea();
                }
                break;
            case 59:
                if (needsRedraw) {
                    graphics.setColor(0);
                    graphics.setClip(0, 36, 128, 140);
                    graphics.fillRect(0, 36, 128, 140);
                    clearTopArea();
                    state = 58;
                }
                state = 60;
                setSoftLabel(texts[84], true);
                setSoftLabel(null, false);
                break;
            case 60:
                {
                    if (needsRedraw) {
                        graphics.setColor(0);
                        graphics.setClip(0, 36, 128, 140);
                        graphics.fillRect(0, 36, 128, 140);
                        state = 58;
                    }
                    clearTopArea();
                    // vars[6] restarts at 0 because 63 and 66 use it as their loading step;
                    // texts[23] is shown for the cup game and texts[22] for the rhythm game.
                    vars[6] = 0;
                    introTime = gameTime;
                    drawIntroPanel(true);
                    drawText(texts[nextState == 66 ? 23 : 22], 0, 7, 64, 11, 17);
                    state = nextState;
                    break;
                }
            case 61:
                // 61 waits 2600 ms of gameTime, then 62 shows texts[introTextIndex] for 2600 ms
                // (keys[5] backdates introTime to cut it short), clears for 100 ms more and enters
                // nextState with vars[6] = 0.
                if (gameTime - introTime > 2600L) {
                    clearTopArea();
                    state = 62;
                    introTime = gameTime;
                }
                break;
            case 62:
                if (gameTime - introTime < 2600L) {
                    clearTopArea();
                    drawIntroPanel(true);
                    drawText(texts[introTextIndex], 0, 7, 64, 11, 17);
                    if (keys[5] < 0) {
                        introTime = gameTime - 2600L;
                    }
                    break;
                }
                if (gameTime - introTime < 2700L) {
                    clearTopArea();
                    break;
                }
                vars[6] = 0;
                state = nextState;
                introTime = -1L;
                break;
            case 63:
                // rhythm minigame, loaded over several frames
                if (vars[6] == 0) {
                    System.gc();
                } else if (vars[6] == 1) {
                    minigameSheet.load("/a", 6, true, true);
                } else if (vars[6] == 2) {
                    loadImages("/s", 9, 3, 0, true, true);
                } else {
                    if (vars[6] == 3) {
                        missSprite.sheet = minigameSheet;
                        missSprite.setIndex = 9;
                        playerSprite.sheet = minigameSheet;
                        playerSprite.setIndex = 9;
                        noteSprite.sheet = minigameSheet;
                        noteSprite.setIndex = 9;
                        hitSprite.sheet = minigameSheet;
                        hitSprite.setIndex = 9;
                        backSprite.sheet = minigameSheet;
                        backSprite.setIndex = 9;
                        effectSprite.sheet = minigameSheet;
                        effectSprite.setIndex = 9;
                        if (!flags[23]) {
                            missSprite.setAnimation(10);
                            missSprite.finished = true;
                            playerSprite.setAnimation(11);
                            playerSprite.finished = true;
                            noteSprite.finished = true;
                            hitSprite.finished = true;
                            backSprite.setAnimation(0);
                            backSprite.finished = true;
                            lastSpawnTime = -1L;
                            minigameStart = -1L;
                            meterLevel = 0;
                            for (int note = 0; note < leftNotes.length; note++) {
                                leftNotes[note] = -1;
                                rightNotes[note] = -1;
                            }
                            noteSpeed = 2621;
                            lastLane = -1;
                            vars[9] = 0;
                            vars[11] = 0;
                            spawnNote(0);
                            vars[24] = 0;
                        }
                    } else if (vars[6] == 4) {
                        if (flags[23]) {
                            state = 64;
                            flags[23] = false;
                        } else {
                            vars[13] = -1;
                            continueReady = true;
                            tempText = null;
                            System.gc();
                            introTextIndex = 24;
                            state = 61;
                            nextState = 64;
                            setSoftLabel(texts[84], false);
                            setSoftLabel(" ".getBytes(), false);
                            vars[10] = 0;
                        }
                    }
                }
                vars[6]++;
                break;
            case 64:
                {
                    if (minigameStart < 0L) {
                        minigameStart = gameTime;
                    }
                    int elapsed;
                    // The round lasts 30000 ms of gameTime: a meter of 7 or more sets vars[8] = 0,
                    // a win, lower sets 1. Spawning quickens at 7 s and 16 s, with intervals of
                    // 1000, 800 and 600 ms for levels 0 to 2.
                    if ((elapsed = (int) (gameTime - minigameStart)) >= 30000) {
                        if (meterLevel >= 7) {
                            vars[8] = 0;
                        } else {
                            vars[8] = 1;
                        }
                        state = 65;
                    }
                    int level;
                    if (elapsed < 7000) {
                        spawnInterval = 1000;
                        level = 0;
                    } else if (elapsed < 16000) {
                        spawnInterval = 800;
                        level = 1;
                    } else {
                        spawnInterval = 600;
                        level = 2;
                    }
                    clearTopArea();
                    backSprite.draw(-16, 0);
                    graphics.setClip(4, 5, 65, 40);
                    int[] notes = leftNotes;
                    for (int lane = 0; lane < 2; lane++) {
                        if (lane == 1) {
                            notes = rightNotes;
                        }
                        backSprite.setAnimation(0);
                        for (int note = 0; note < notes.length; note++) {
                            if (notes[note] >= 0) {
                                // note positions are 16-bit fractions of the track length
                                int x = 4 + (77 * notes[note] >> 16);
                                noteSprite.drawFrame(x, 26, minigameSheet, 9, 1 + lane, 0);
                                notes[note] += noteSpeed;
                                // Miss: the miss streak vars[11], capped at 6, sets the meter
                                // loss: 2 for up to 2 misses, 3 up to 4, 4 up to 6, never below 0.
                                // The hit streak resets and that lane's miss sprite plays.
                                if (x > 70) {
                                    vars[11]++;
                                    if (vars[11] > 6) {
                                        vars[11] = 6;
                                    }
                                    effectSprite.setAnimation(9);
                                    if (lane == 0) {
                                        flags[34] = true;
                                        missSprite.setAnimation(10);
                                    } else {
                                        flags[35] = true;
                                        playerSprite.setAnimation(11);
                                    }
                                    notes[note] = -1;
                                    vars[9] = 0;
                                    if (meterLevel > 0) {
                                        if (vars[11] <= 2) {
                                            meterLevel = meterLevel - 2;
                                        } else if (vars[11] <= 4) {
                                            meterLevel = meterLevel - 3;
                                        } else if (vars[11] <= 6) {
                                            meterLevel = meterLevel - 4;
                                        } else {
                                            meterLevel = meterLevel - 5;
                                        }
                                    }
                                    if (meterLevel < 0) {
                                        meterLevel = 0;
                                    }
                                    hitSprite.finished = true;
                                    flags[36] = false;
                                    flags[37] = false;
                                } else if (x >= 54 && x <= 70
                                        && (notes == leftNotes && keys[3] == 1 || notes == rightNotes && keys[4] == 1)) {
                                    // Hit: a keys[3] entry of 1 for the left track or keys[4] for
                                    // the right while the note is at x 54 to 70 adds 25000 to
                                    // vars[24], resets the miss streak and raises the meter by 1,
                                    // 2 or 3 for a hit streak up to 2, 4 or 6, capped at 13.
                                    // Example: a third hit in a row adds 2.
                                    vars[24] += 25000;
                                    vars[11] = 0;
                                    vars[9]++;
                                    if (vars[9] > 6) {
                                        vars[9] = 6;
                                    }
                                    notes[note] = -1;
                                    // The effect grows with the streak: 1 gives animation 5, 2 or
                                    // 3 give 6, 4 or 5 give 7, 6 gives 8.
                                    effectSprite.setAnimation(5 + (vars[9] >> 1));
                                    effectSprite.setFrame(0);
                                    flags[34] = false;
                                    flags[35] = false;
                                    if (notes == leftNotes) {
                                        flags[36] = true;
                                        flags[37] = false;
                                        hitSprite.setAnimation(12);
                                    } else {
                                        flags[36] = false;
                                        flags[37] = true;
                                        hitSprite.setAnimation(13);
                                    }
                                    if (meterLevel < 13) {
                                        if (vars[9] <= 2) {
                                            meterLevel = meterLevel + 1;
                                        } else if (vars[9] <= 4) {
                                            meterLevel = meterLevel + 2;
                                        } else if (vars[9] <= 6) {
                                            meterLevel = meterLevel + 3;
                                        } else {
                                            meterLevel = meterLevel + 4;
                                        }
                                    }
                                    if (meterLevel > 13) {
                                        meterLevel = 13;
                                    }
                                }
                            }
                        }
                    }
                    graphics.setClip(0, 0, 128, 36);
                    if (!effectSprite.finished) {
                        effectSprite.draw(-12, 0);
                    }
                    if (!hitSprite.finished) {
                        hitSprite.draw(-18, -1);
                        if (flags[36]) {
                            noteSprite.drawFrame(-16, 3, minigameSheet, 9, 3, 0);
                        }
                        if (flags[37]) {
                            noteSprite.drawFrame(-16, 3, minigameSheet, 9, 4, 0);
                        }
                    }
                    if (flags[34] && !missSprite.finished) {
                        missSprite.draw(-27, 5);
                    }
                    if (flags[35] && !playerSprite.finished) {
                        playerSprite.draw(-27, -1);
                    }
                    graphics.setClip(0, 0, 128, 140);
                    graphics.setColor(16776960);
                    // One 6 by 1 bar per meter level, 2 pixels apart upward from y 30; level 0
                    // draws nothing.
                    for (int bar = 0; bar <= meterLevel; bar++) {
                        if (bar != 0) {
                            graphics.fillRect(73, 30 - (bar - 1) * 2, 6, 1);
                        }
                    }
                    // notes speed up linearly over the 30 second round
                    noteSpeed = 2621 + (2621 * (((int) (gameTime - minigameStart) << 16) / 30000) >> 16);
                    if (lastSpawnTime < 0L) {
                        lastSpawnTime = gameTime;
                    }
                    // Spawning stops after 28 s, so the last notes appear at least 2 s before the
                    // round ends.
                    if (gameTime - lastSpawnTime >= spawnInterval && elapsed < 28000) {
                        spawnNote(level);
                        lastSpawnTime = gameTime;
                    }
                    break;
                }
            case 65:
                // First pass (vars[8] 0 or 1) drops images[9], shows banner 60 for a win or 66 for
                // a loss, and adds 200000 or 50000 to vars[24] before adding it to the score;
                // vars[8] = -1 then hands later frames to handleContinue until continueReady,
                // which reloads sheet set 0 and shows the total in 69.
                fullRepaint = true;
                flags[23] = false;
                if (vars[8] >= 0) {
                    images[9] = null;
                    System.gc();
                    clearTopArea();
                    vars[9] = 66;
                    if (vars[8] == 0) {
                        vars[9] = 60;
                    }
                    showBanner(vars[9], 12, 9, 1, 1, 1, 1);
                    clearTopArea();
                    if (vars[8] == 0) {
                        flags[17] = true;
                        vars[24] = vars[24] + 200000;
                    } else {
                        flags[17] = false;
                        vars[24] = vars[24] + 50000;
                    }
                    addScore((long) vars[24], false, false);
                    vars[8] = -1;
                    break;
                }
                handleContinue(0, -1);
                if (continueReady) {
                    vars[6] = 0;
                    introTime = gameTime;
                    minigameSheet.load("/a", 0, true, true);
                    state = 69;
                }
                break;
            case 66:
                // cup minigame, loaded over several frames
                if (vars[6] == 0) {
                    // Stage 0 picks the prize cup vars[9] from 0 to 4 and sets phase vars[11] to
                    // 0; 1 frees images[11], loads sheet set 0 and images from /s2 into index 11;
                    // 2 does nothing; 3 binds the six sprites to set 11; 4 queues the intro with
                    // texts[25] before play at 67.
                    vars[11] = 0;
                    vars[9] = randomInt(0, 5);
                    now = -1L;
                } else if (vars[6] == 1) {
                    images[11] = null;
                    System.gc();
                    minigameSheet.load("/a", 0, true, true);
                    loadImages("/s2", 11, 0, 0, true, true);
                } else if (vars[6] == 3) {
                    backSprite.sheet = minigameSheet;
                    backSprite.setIndex = 11;
                    playerSprite.sheet = minigameSheet;
                    playerSprite.setIndex = 11;
                    hitSprite.sheet = minigameSheet;
                    hitSprite.setIndex = 11;
                    noteSprite.sheet = minigameSheet;
                    noteSprite.setIndex = 11;
                    missSprite.sheet = minigameSheet;
                    missSprite.setIndex = 11;
                    effectSprite.sheet = minigameSheet;
                    effectSprite.setIndex = 11;
                    effectSprite.setAnimation(6);
                } else if (vars[6] == 4) {
                    continueReady = true;
                    vars[13] = -1;
                    introTextIndex = 25;
                    state = 61;
                    nextState = 67;
                    flags[12] = false;
                }
                vars[6]++;
                break;
            case 67:
                {
                    setSoftLabel(texts[84], true);
                    setSoftLabel(null, false);
                    graphics.setClip(0, 0, 128, 36);
                    if (vars[11] != 1) {
                        clearTopArea();
                    }
                    // vars[11] is the phase: 0 reveal, 1 choose a pair of swaps, 2 animate them, 3
                    // the player's pick, 4 the result. Phase 1 draws nothing and is the only frame
                    // that skips clearing the top area.
                    switch (vars[11]) {
                        case 0:
                            // show where the prize is
                            backSprite.setAnimation(1);
                            for (int cup = 0; cup < 5; cup++) {
                                (cup == vars[9] ? effectSprite : backSprite).draw(2 + cup * 26, 4);
                            }
                            // When the reveal animation ends, phase 1 starts with vars[8] = 15
                            // rounds to go.
                            if (effectSprite.finished) {
                                vars[11] = 1;
                                vars[8] = 15;
                            }
                            break;
                        case 1:
                            {
                                // choose the next pair of swaps: bits 0-2 and 4-6 are the cups,
                                // bits 3 and 7 the directions
                                do {
                                    vars[13] = randomInt(0, 5);
                                } while (now == vars[13]);
                                int first = vars[13];
                                // Cup 0 can only move right and cup 4 only left; the second pair
                                // starts two places past the first on the side of its move when
                                // that is at most 3, otherwise on the other side. Example: first
                                // cup 1 moving right swaps 1 and 2; 1 + 2 = 3 fits, so cup 3 moves
                                // right too, giving vars[13] = 1 | 8 | 3 << 4 | 128 = 185.
                                int direction = vars[13] == 0 ? 1 : vars[13] == 4 ? 0 : randomInt(0, 2);
                                vars[13] |= direction << 3;
                                int left = first - (direction == 0 ? 2 : 1);
                                int right = first + (direction == 1 ? 2 : 1);
                                if (right <= 3) {
                                    vars[13] |= right << 4;
                                    vars[13] = vars[13] | 128;
                                } else if (left >= 1) {
                                    vars[13] |= left << 4;
                                    vars[13] = vars[13] | 0;
                                }
                                // 15 pairs are swapped, at counts 14 down to 0, before vars[8]
                                // goes negative and the pick starts in phase 3 with the cursor on
                                // cup 2.
                                vars[8]--;
                                if (vars[8] < 0) {
                                    playerSprite.setAnimation(8);
                                    vars[11] = 3;
                                    vars[10] = 2;
                                    break;
                                }
                                playerSprite.animation = -1;
                                hitSprite.animation = -1;
                                noteSprite.animation = -1;
                                missSprite.animation = -1;
                                vars[11] = 2;
                                break;
                            }
                        case 2:
                            {
                                // Decodes the pair: cups from bits 0 to 2 and 4 to 6, directions
                                // from bits 3 and 7 mapped to -1 or 1. Every frame the two moving
                                // cups and their neighbours get their swap animations and x
                                // positions in cupPositions, and the remaining cup is drawn at
                                // rest.
                                int first = vars[13] & 7;
                                int second = (vars[13] & 0x70) >> 4;
                                int firstDir = (vars[13] & 8) >> 3;
                                int secondDir = (vars[13] & 0x80) >> 7;
                                if (firstDir == 0) {
                                    firstDir = -1;
                                }
                                if (secondDir == 0) {
                                    secondDir = -1;
                                }
                                for (int cup = 0; cup < 5; cup++) {
                                    int animation = -1;
                                    Sprite sprite = null;
                                    int x = 2 + cup * 26;
                                    if (cup == first) {
                                        sprite = playerSprite;
                                        animation = 4;
                                        if (firstDir == 1) {
                                            animation = 2;
                                        }
                                        cupPositions[0] = (byte) x;
                                    } else if (cup == second) {
                                        sprite = noteSprite;
                                        animation = 4;
                                        if (secondDir == 1) {
                                            animation = 2;
                                        }
                                        cupPositions[2] = (byte) x;
                                    } else if (cup == first + firstDir) {
                                        sprite = hitSprite;
                                        animation = 3;
                                        if (firstDir == 1) {
                                            animation = 5;
                                        }
                                        cupPositions[1] = (byte) x;
                                    } else if (cup == second + secondDir) {
                                        sprite = missSprite;
                                        animation = 3;
                                        if (secondDir == 1) {
                                            animation = 5;
                                        }
                                        cupPositions[3] = (byte) x;
                                    } else {
                                        backSprite.setAnimation(1);
                                        backSprite.draw(x, 4);
                                    }
                                    if (sprite != null) {
                                        sprite.changeAnimation(animation);
                                    }
                                }
                                hitSprite.draw(cupPositions[1] & 0xff, 4);
                                missSprite.draw(cupPositions[3] & 0xff, 4);
                                playerSprite.draw(cupPositions[0] & 0xff, 4);
                                noteSprite.draw(cupPositions[2] & 0xff, 4);
                                // When playerSprite's animation ends, the prize index follows any
                                // swap it was in; a cup in neither pair keeps its place. Example:
                                // prize at 2 and a first cup 1 moving right: 1 + 1 equals 2, so
                                // the prize moves to 1.
                                if (playerSprite.finished) {
                                    // follow the prize through the swap
                                    vars[11] = 1;
                                    if (first == vars[9]) {
                                        vars[9] = first + firstDir;
                                    } else if (first + firstDir == vars[9]) {
                                        vars[9] = first;
                                    } else if (second == vars[9]) {
                                        vars[9] = second + secondDir;
                                    } else if (second + secondDir == vars[9]) {
                                        vars[9] = second;
                                    }
                                }
                                break;
                            }
                        case 3:
                            // player picks a cup
                            effectSprite.setAnimation(1);
                            for (int cup = 0; cup < 5; cup++) {
                                int x = 2 + cup * 26;
                                effectSprite.draw(x, 4);
                                if (cup == vars[10]) {
                                    playerSprite.draw(x, 4);
                                }
                            }
                            // Before the pick animation (9) starts, keys[3] and keys[4] move the
                            // cursor with wrap over 0 to 4 and keys[5] picks; when it ends
                            // vars[13] is 0 for the prize cup and 1 otherwise.
                            if (playerSprite.animation != 9) {
                                if (keys[5] < 0) {
                                    playerSprite.setAnimation(9);
                                    break;
                                }
                                if (keys[3] < 0) {
                                    vars[10]--;
                                    if (vars[10] < 0) {
                                        vars[10] = 4;
                                    }
                                    break;
                                }
                                if (keys[4] < 0) {
                                    vars[10]++;
                                    vars[10] = vars[10] % 5;
                                }
                                break;
                            }
                            if (playerSprite.finished) {
                                vars[13] = 1;
                                if (vars[10] == vars[9]) {
                                    vars[13] = 0;
                                }
                                vars[11] = 4;
                            }
                            break;
                        case 4:
                            // Reveals the prize cup; when the animation ends, 68 receives vars[8]
                            // = 0 for a correct pick and 1 for a wrong one.
                            playerSprite.changeAnimation(7);
                            for (int cup = 0; cup < 5; cup++) {
                                (cup == vars[9] ? playerSprite : effectSprite).draw(2 + cup * 26, 4);
                            }
                            if (playerSprite.finished) {
                                state = 68;
                                vars[8] = vars[13] == 0 ? 0 : 1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 68:
                fullRepaint = true;
                flags[23] = false;
                // First pass frees the cup art and unbinds the sprites, then sets vars[24] to
                // 1000000 for a win or 50000 for a loss; the next frame adds it to the score and
                // moves to 69.
                if (vars[8] >= 0) {
                    images[11] = null;
                    backSprite.sheet = null;
                    playerSprite.sheet = null;
                    hitSprite.sheet = null;
                    noteSprite.sheet = null;
                    missSprite.sheet = null;
                    effectSprite.sheet = null;
                    System.gc();
                    clearTopArea();
                    vars[8] = vars[13];
                    if (vars[8] == 1) {
                        flags[17] = false;
                        vars[24] = 50000;
                    } else if (vars[8] == 0) {
                        flags[17] = true;
                        vars[24] = 1000000;
                    }
                    vars[8] = -1;
                    break;
                }
                addScore((long) vars[24], false, true);
                vars[6] = 0;
                introTime = gameTime;
                state = 69;
                break;
            case 69:
                if (flags[23]) {
                    vars[6] = vars[0];
                    vars[0] = 0;
                    flags[23] = false;
                }
                // vars[6] 0 shows texts[79], the separator and the points; after 2600 ms of
                // gameTime it moves to 1, which shows texts[0]. keys[5] returns to the table and
                // clears eventState[9], so case 33 does not start the same minigame again.
                if (vars[6] == 0) {
                    clearTopArea();
                    clearBuffer(lineBuffer);
                    appendText(lineBuffer, texts[79]);
                    appendText(lineBuffer, scoreSeparator);
                    appendNumber(lineBuffer, vars[24], false);
                    drawBuffer(lineBuffer, 0, 6, 64, 11, 17);
                } else if (vars[6] == 1) {
                    clearTopArea();
                    drawText(texts[0], 0, 6, 64, 18, 3);
                    System.gc();
                }
                if (vars[6] < 1) {
                    if (gameTime - introTime <= 2600L && (vars[6] != 2 || flags[17])) {
                        flags[10] = false;
                    } else {
                        vars[6]++;
                        flags[10] = true;
                        introTime = gameTime;
                    }
                }
                if (keys[5] < 0) {
                    state = 33;
                    fullRepaint = true;
                    graphics.setClip(0, 0, 128, 140);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 140);
                    vars[19] = -1;
                    eventState[9] = -1;
                    clearHeader();
                    setSoftLabel(texts[84], true);
                    setSoftLabel(null, false);
                    flags[28] = true;
                }
                break;
            case 70:
                // Clears the header and both soft labels, then enters nextState (71 or 73) and
                // resets nextState; a repaint request redraws first and stays one more tick.
                if (needsRedraw) {
                    redrawScreen(true, true, 85, 0);
                    state = 70;
                    nextState = 71;
                    break;
                }
                clearHeader();
                setSoftLabel(null, false);
                setSoftLabel(null, true);
                state = nextState;
                nextState = -1;
                break;
            case 71:
                if (needsRedraw) {
                    vars[6] = 0;
                    state = 71;
                    redrawScreen(true, true, 85, 0);
                }
                vars[22] = -1;
                // Shows banner eventState[7] when one is pending, then waits in 72.
                if (eventState[7] >= 0) {
                    showBanner(eventState[7], 21, 4, 1, 1, 1, 1);
                }
                clearHeader();
                state = 72;
                setSoftLabel(texts[84], true);
                setSoftLabel(null, false);
                break;
            case 72:
                // A keys[14] press or repaint request pauses at 50. With continueReady a follow-up
                // banner in eventState[8] is shown through 70 before 73, otherwise 73 directly;
                // without it handleContinue gets arguments chosen by eventState[7], with 6, 36, 42
                // and 48 having their own and the rest (0, -1).
                if (keys[14] >= 0 && !needsRedraw) {
                    if (continueReady) {
                        if (eventState[8] >= 0) {
                            state = 70;
                            nextState = 73;
                            break;
                        }
                        state = 73;
                        break;
                    }
                    if (eventState[8] == -1 && eventState[7] >= 0) {
                        switch (eventState[7]) {
                            case 6:
                                handleContinue(1, 14);
                                break;
                            case 36:
                                handleContinue(4, 1);
                                break;
                            case 42:
                                handleContinue(7, 0);
                                break;
                            case 48:
                                handleContinue(5, 1);
                                break;
                            default:
                                handleContinue(0, -1);
                                break;
                        }
                        break;
                    }
                    handleContinue(0, -1);
                    break;
                }
                state = 50;
                break;
            case 73:
                // Ends a banner: clears eventState[7], runs any display update deferred during it
                // and returns to play. A pending lock in flags[5] applies setBallLock(flags[6]); a
                // transfer parked in phase 2 either returns the ball via resetBall when it has no
                // exit or starts its exit animation.
                eventState[7] = -1;
                if (deferredUpdate) {
                    updateDisplay();
                    deferredUpdate = false;
                }
                if (flags[5]) {
                    flags[5] = false;
                    setBallLock(flags[6]);
                    state = 33;
                    flags[28] = true;
                    break;
                }
                if (transfer[2] == 2) {
                    if (transfer[0] == -1) {
                        transfer[2] = 0;
                        resetBall(0);
                        updateLamps();
                        setBallLock(false);
                        resetKicker(0);
                        state = 33;
                        flags[28] = true;
                        break;
                    }
                    transfer[2] = 3;
                    transferSprite.setAnimation(3);
                }
                state = 33;
                flags[28] = true;
                break;
            case 74:
                {
                    fillBackground(0, 0, 128, 140);
                    // Exit confirmation: altExitText selects texts[4], otherwise texts[6] with a
                    // question mark; keys[5] or keys[14] sets state -1, keys[13] returns to
                    // returnState with menu music requested.
                    drawText((altExitText ? new String(texts[4])
                            : new StringBuffer().append(new String(texts[6])).append("?").toString()).getBytes(), 0, 7,
                            64, 70, 3);
                    setCommands(cmdSecondary, cmdPrimary);
                    if (keys[5] < 0 || keys[14] < 0) {
                        state = -1;
                    }
                    if (keys[13] < 0) {
                        playMenuMusic = true;
                        state = returnState;
                    }
                    break;
                }
            case 75:
                {
                    // End-game confirmation from the pause menu: confirm leaves through 53 to the
                    // main menu, back returns to returnState.
                    fillBackground(0, 0, 128, 140);
                    drawText(new String(texts[5]).getBytes(), 0, 7, 64, 70, 3);
                    setCommands(cmdSecondary, cmdPrimary);
                    if (keys[5] < 0 || keys[14] < 0) {
                        state = 53;
                    }
                    if (keys[13] < 0) {
                        state = returnState;
                    }
                    break;
                }
            default:
                break;
        }
        // Cleared after every step, so a repaint request is seen by one step only, unless an
        // earlier return skipped this line.
        needsRedraw = false;
    }
}
