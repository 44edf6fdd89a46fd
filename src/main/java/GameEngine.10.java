/*
 * Runs one frame of a MIDP GameCanvas game and draws its 240-pixel-wide screen. tick measures the
 * time since the last frame, turns it into a millisecond step and a fixed-point scale, and routes
 * control by the state byte to one of three handlers. The drawing helpers all share the static
 * graphics context, and each sets its own clip before it draws. updateState3 redraws the top bar
 * for the current brakeMode and then refreshes a score row drawn digit by digit with sprite
 * frames. Timed displays advance by adding the frame step fpsTimer to their own counters, such as
 * statusTimer, idleTicks and collisionCounter.
 */
import java.io.UnsupportedEncodingException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// The game's main rendering + logic engine.
public final class GameEngine extends GameCanvas implements Runnable {
    /**
     * Parallel seven-entry tables: widths[n] pairs with heights[n].
     */
    int[] widths = { 3, 3, 41, 41, 68, 4, 40 };
    int[] heights = { 23, 23, 23, 23, 124, 74, 32 };
    static boolean statusShown;
    int frameCounter2;
    static int frameCounter;
    static int frameCount;
    static int blinkFrame;
    /**
     * One-shot flag read by drawNumber: when set, the next number starts 48 pixels in instead of
     * 64, and the flag is then cleared.
     */
    static boolean isOn;
    /**
     * Milliseconds of the last frame after tick caps and scales it, at most 74; the timed counters
     * below add it once per frame.
     */
    static int fpsTimer;
    /**
     * The frame step in seconds as fixed point with 12 fractional bits, so 4096 stands for one
     * second.
     */
    static int fpsScale;
    static int bonus;
    static long startTime;
    static int cursorY2;
    static int mapWidth;
    static int lastSecond;
    static boolean forceRedraw;
    static boolean reloadFlag;
    static int counter;
    static long currentTime;
    static AnimationPlayer arrowSprite;
    static AnimationPlayer bannerSprite;
    static AnimationPlayer leftLamp;
    static int actionCode;
    static long endTime;
    String resourcePath;
    String label;
    static int comboCount;
    /**
     * Forces the current brakeMode's top-bar content to be redrawn; updateState3 clears it once it
     * has run.
     */
    static boolean needRedraw;
    static int counter2;
    /**
     * Top-bar timer: -1 or 0 marks a fresh screen, and in the score-row cycle it counts up in
     * frame steps and wraps to 0 at 8000 ms.
     */
    static int statusTimer;
    static int menuFocus;
    static int inputMask;
    static boolean startPressed;
    static long stateStartMs;
    static boolean introDone;
    static int collisionCounter;
    static boolean resultFlag;
    static long blinkTime;
    static int gameMode;
    static int levelCount;
    static int animStep;
    static int delay;
    static boolean askedBonus;
    static int speed;
    static int frameCount2;
    static int ammoCount;
    static int skillLevel;
    static int difficulty;
    static int speedMode;
    static int backdropFrame;
    static int backdropFps;
    static int bestTime;
    static int progress;
    static int bestScore2;
    static int aliveCount;
    static int bonusPoints;
    static int totalScore;
    static int blockCount;
    static int drawnBlocks;
    static long lastPosition;
    static boolean hitFlag;
    static boolean audioMuted;
    static String leftLabel;
    static String playerTag;
    /**
     * The value last shown in the score row, so the row is redrawn only when pendingTicks differs
     * from it.
     */
    static long lastStateKey;
    static int brakeMode;
    /**
     * The brakeMode seen on the previous updateState3 call, so a case can tell first entry from a
     * repeat.
     */
    static int previousScreen2;
    static int idleTicks;
    static int levelStage;
    static boolean entered;
    static long pendingTicks;
    static byte[][] stringTable;
    static int frameIndex2;
    static int offsetX;
    static int offsetY;
    static boolean abortRequested;
    /**
     * Selects which handler tick calls; values in none of its case lists do nothing that frame.
     */
    static byte state;
    static long nowTime;
    /**
     * Shared drawing target for every static helper; it must be set before any of them is called.
     */
    static Graphics graphics;
    static boolean autoPlay;

    /**
     * Must run once per frame, because currentTime is carried between calls to measure the next
     * delta.
     */
    private void tick() {
        endTime = System.currentTimeMillis();
        // Frame delta in ms, capped and scaled down to 90%.
        fpsTimer = (int) (endTime - currentTime);
        if (fpsTimer > 83)
            fpsTimer = 83;
        fpsTimer = fpsTimer * 90 / 100;
        // Example: a 100 ms gap caps to 83, scales to 74, and 74 << 12 / 1000 gives 303, about
        // 0.074 of 4096.
        fpsScale = (fpsTimer << 12) / 1000;
        // Stored last, so the next call measures only the time since this one.
        currentTime = endTime;
        // Three groups of state values share the three handlers, and the order of labels within a
        // group has no effect.
        switch (state) {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 18: // '\022'
        case 19: // '\023'
        case 20: // '\024'
        case 21: // '\025'
        case 22: // '\026'
        case 23: // '\027'
        case 24: // '\030'
        case 25: // '\031'
        case 26: // '\032'
        case 27: // '\033'
        case 28: // '\034'
        case 29: // '\035'
        case 30: // '\036'
        case 34: // '"'
        case 76: // 'L'
        case 77: // 'M'
        case 78: // 'N'
        case 79: // 'O'
        case 80: // 'P'
        case 81: // 'Q'
        case 82: // 'R'
        case 83: // 'S'
        case 84: // 'T'
        case 85: // 'U'
        case 117: // 'u'
        case 119: // 'w'
        case 122: // 'z'
        case 123: // '{'
        case 124: // '|'
            runStateMachine();
            break;

        case 31: // '\037'
        case 32: // ' '
        case 33: // '!'
        case 35: // '#'
        case 36: // '$'
        case 40: // '('
        case 41: // ')'
        case 42: // '*'
        case 43: // '+'
        case 44: // ','
        case 45: // '-'
        case 46: // '.'
        case 47: // '/'
        case 48: // '0'
        case 86: // 'V'
        case 87: // 'W'
        case 88: // 'X'
        case 89: // 'Y'
        case 90: // 'Z'
        case 92: // '\\'
        case 93: // ']'
        case 94: // '^'
        case 95: // '_'
        case 96: // '`'
        case 97: // 'a'
        case 98: // 'b'
        case 99: // 'c'
        case 100: // 'd'
        case 102: // 'f'
        case 103: // 'g'
        case 104: // 'h'
        case 105: // 'i'
        case 114: // 'r'
        case 115: // 's'
        case 116: // 't'
        case 118: // 'v'
        case 120: // 'x'
        case 121: // 'y'
            updateState();
            break;

        case 49: // '1'
        case 50: // '2'
        case 52: // '4'
        case 53: // '5'
        case 54: // '6'
        case 55: // '7'
        case 56: // '8'
        case 57: // '9'
        case 58: // ':'
        case 59: // ';'
        case 60: // '<'
        case 61: // '='
        case 62: // '>'
        case 63: // '?'
        case 64: // '@'
        case 65: // 'A'
        case 66: // 'B'
        case 67: // 'C'
        case 68: // 'D'
        case 69: // 'E'
        case 101: // 'e'
        case 106: // 'j'
        case 107: // 'k'
            updateState2();
            break;

        default:
            break;
        }
        // Cleared after the handler has run, so a request lasts for exactly one frame.
        abortRequested = false;
    }

    /**
     * Draws the label on the left half of the bottom strip.
     */
    private static void showHeader(String s) {
        drawLabel(s, true);
    }

    /**
     * flag true draws on the left half and stores the text in leftLabel; false draws on the right
     * and stores it in playerTag.
     */
    private static void drawLabel(String s, boolean flag) {
        int i = flag ? 0 : 1;
        // In state 47, the method returns early when s equals the stored label checked for that
        // side, so an unchanged label costs no drawing.
        if (state == 47) {
            if (i != 0 && s.compareTo(leftLabel) == 0)
                return;
            if (i == 0 && s.compareTo(playerTag) == 0)
                return;
        }
        // audioMuted is held false only while the text is drawn, then its old value is put back.
        boolean flag1 = audioMuted;
        audioMuted = false;
        if (i != 0) {
            graphics.setColor(0);
            // The clip limits the full-width fill below to x 80 and beyond, so only the right half
            // of rows 286-293 is blanked.
            graphics.setClip(80, 0, 161, 294);
            graphics.fillRect(0, 286, 240, 8);
            playerTag = s;
        } else {
            graphics.setColor(0);
            // Here the clip keeps the fill to x 0-80, the left half.
            graphics.setClip(0, 0, 81, 294);
            graphics.fillRect(0, 286, 240, 8);
            leftLabel = s;
        }
        if (i != 0)
            drawText(s, 2, 5, 235, 288, 24);
        else
            drawText(s, 2, 5, 5, 288, 20);
        audioMuted = flag1;
    }

    /**
     * Blacks out rows 0-50 and then lays scanlines over rows 2-48.
     */
    private static void drawTopPanel() {
        graphics.setColor(0);
        clipFullScreen();
        graphics.fillRect(0, 0, 240, 51);
        drawScanlineRect(0, 2, 240, 49);
    }

    private static void clearTopBar() {
        drawHeaderBar(-1);
    }

    /**
     * i picks the stripe colour: -1 dark red, 0 yellow, any other value orange.
     */
    private static void drawHeaderBar(int i) {
        graphics.setClip(0, 0, 240, 34);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 34);
        if (i == -1)
            graphics.setColor(0x600000);
        else
        if (i == 0)
            graphics.setColor(0xffff00);
        else
            graphics.setColor(0xfcb22c);
        // Stripes start at y 2 and are two rows apart; the seventeenth, at y 34, falls outside the
        // 34-row clip, so 16 show.
        for (int j = 0; j < 17; j++)
            graphics.fillRect(2, 2 + j * 2, 240, 1);

    }

    /**
     * Takes two corners (left, top, right, bottom) rather than a width and height, and leaves the
     * clip set to that box on return.
     */
    private static void drawScanlineRect(int i, int j, int k, int l) {
        int i1 = k - i;
        int j1 = l - j;
        graphics.setClip(i, j, i1, j1);
        graphics.setColor(0);
        graphics.fillRect(i, j, i1, j1);
        graphics.setColor(0x600000);
        // Every second row from j up to l-1 gets a line; (0, 2, 240, 49) draws 24 lines, at y 2
        // through 48.
        for (int k1 = j; k1 < l; k1 += 2)
            graphics.drawLine(i, k1, k, k1);

    }

    /**
     * The band starts at row k + l * j1 and is i1 rows tall, for example k 10, l 3, j1 20 starts
     * at y 70. It draws inside whatever clip is already set.
     */
    private static void drawScanlineBand(int i, int j, int k, int l, int i1, int j1, boolean flag) {
        int k1 = k + l * j1;
        int l1 = k1 + i1;
        if (flag)
            graphics.setColor(0xff600d);
        else
            graphics.setColor(0x600000);
        for (int i2 = k1; i2 < l1; i2 += 2)
            graphics.drawLine(i, i2, j, i2);

    }

    /**
     * Fills the area below the 34-row top bar, lays scanlines inside a 2-pixel margin, then draws
     * the orange dotted frame.
     */
    private void drawMainPanel() {
        graphics.setColor(0);
        graphics.setClip(0, 34, 240, 254);
        graphics.fillRect(0, 34, 240, 254);
        drawScanlineRect(2, 36, 238, 286);
        graphics.setColor(0xffb229);
        drawDottedBorder(5, 67, 230, 151, 8);
    }

    /**
     * Item i sits on row y = 82 + i * 28, so item 2 is at y 138; style 5 marks the item equal to
     * counter, otherwise 7.
     */
    private static void drawMenuItem(int i) {
        int j;
        int k;
        if (i == 1 || i == 2) {
            k = 20;
            j = 37;
        } else {
            k = 17;
            j = 120;
        }
        int i1 = j;
        int j1 = i != counter ? 7 : 5;
        clipFullScreen();
        drawBytes(stringTable[3 + i], 0, j1, i1, 82 + i * 28, k);
        int l1;
        switch (i) {
        case 1: // '\001'
            // frameIndex2 picks the value string in steps of 33: values 0-32 give entry 8 and
            // 33-65 give entry 9.
            l1 = 8 + frameIndex2 / 33;
            break;

        case 2: // '\002'
            l1 = 13 + (autoPlay ? 0 : 1);
            break;

        default:
            // Items other than 1 and 2 show only their label, with no value or arrows.
            return;
        }
        int i2 = l1;
        // The value keeps style 5 when the item is selected and uses 6 otherwise.
        j1 = j1 != 5 ? 6 : 5;
        clipFullScreen();
        drawBytes(stringTable[i2], 0, j1, 185, 82 + i * 28, 17);
        // The two arrow sprites flank the value at x 168 and 202; frames 30 and 31 are used when
        // selected, 32 and 33 otherwise.
        arrowSprite.drawSprite(168, 82 + i * 28, 2, 3, i != counter ? 32 : 30, 0);
        arrowSprite.drawSprite(202, 82 + i * 28, 2, 3, i != counter ? 33 : 31, 0);
    }

    /**
     * Sets up the same leftLamp sheet, image and animation that brakeMode 8 sets up on entry.
     */
    private static void resetSprite() {
        leftLamp.sheetIndex = 2;
        leftLamp.imageIndex = 3;
        leftLamp.setAnimation(37);
    }

    /**
     * Draws the top bar for the current brakeMode, then handles the score row for modes 0-6. It
     * does nothing at all once comboCount reaches 2.
     */
    private void updateState3()
    {
        if (comboCount >= 2)
            return;
        switch (brakeMode)
        {
        case 0: // '\0'
            if (needRedraw)
            {
                levelStage = 0;
                statusTimer = 0;
                entered = false;
            }
            break;

        case 1: // '\001'
            // Modes 1 and 6 also redraw when reloadFlag is set, and they clear that flag so the
            // reload happens once.
            if (!reloadFlag && !needRedraw && previousScreen2 == brakeMode)
                break;
            reloadFlag = false;
            clearTopBar();
            loadPak("/VIDEO_BASIC2.pak", 0);
            statusTimer = -1;
            startScript(50, 14, 2, 2, 1, 2, 2);
            restartScript();
            break;

        case 6: // '\006'
            if (!reloadFlag && !needRedraw && previousScreen2 == brakeMode)
                break;
            reloadFlag = false;
            clearTopBar();
            loadPak("/VIDEO_BASIC2.pak", 0);
            startScript(44, 14, 2, 2, 1, 2, 2);
            restartScript();
            break;

        case 7: // '\007'
            if (!needRedraw && previousScreen2 == brakeMode)
                break;
            clearTopBar();
            startScript(62, 14, 2, 2, 1, 2, 2);
            restartScript();
            break;

        case 8: // '\b'
            if (needRedraw)
                entered = false;
            blinkTime = nowTime;
            // The arrow shows during the first half of each second, using the remainder of nowTime
            // modulo 1000.
            if (blinkTime % 1000L <= 500L)
                arrowSprite.drawSprite(180 - offsetX + 12 + 1, 330 - offsetY + 34 + 2, 2, 3, 20, 0);
            // entered is cleared on needRedraw, so a forced redraw repeats this one-time setup.
            if (!entered)
            {
                entered = true;
                stateStartMs = nowTime;
                introDone = false;
                animStep = -1;
                leftLamp.sheetIndex = 2;
                leftLamp.imageIndex = 3;
                leftLamp.setAnimation(37);
                blinkFrame = 0;
                loadPak("/VIDEO_BASIC2.pak", 0);
                statusTimer = -1;
                startScript(116, 14, 2, 2, 1, 2, 2);
            }
            // With menuFocus 1 the intro waits 50 ms after entry; with any other focus it starts
            // at once.
            if (nowTime - stateStartMs >= 50L && menuFocus == 1 || menuFocus != 1)
            {
                if (!introDone)
                {
                    clearTopBar();
                    restartScript();
                    introDone = true;
                } else
                {
                    drawScanlineRect(2, 0, 237, 8);
                    graphics.setClip(0, 0, 240, 10);
                    // animStep starts at -1, so the first ticker frame is 0, and it then cycles
                    // through 0-29.
                    animStep = (animStep + 1) % 30;
                    drawTicker(false);
                }
                graphics.setColor(0);
                clipFullScreen();
                graphics.drawLine(0, 0, 240, 0);
            }
            break;

        case 9: // '\t'
            // collisionCounter counts milliseconds in this mode, so the outcome is settled after
            // about two seconds.
            if (collisionCounter >= 2000)
            {
                setState(0);
                // animStep 27-29 gives the top prize; 0-7 gives a message with no score; any other
                // value scores (animStep - 6) * 2 / 3 * 10000, so 12 scores 40000 and 8 scores
                // 10000.
                if (animStep != 27 && animStep != 28 && animStep != 29)
                {
                    if (animStep >= 0 && animStep <= 7)
                    {
                        audioMuted = false;
                        queueIndexed((new StringBuffer()).append("#C<1").append(loadString(130)).append(">").toString(), true, 1);
                    } else
                    {
                        audioMuted = false;
                        addScore((long)((animStep - 6) * 2 / 3 * 10000));
                        queueIndexed((new StringBuffer()).append("#C<1").append(loadString(131)).append(">\n#C").append(String.valueOf((animStep - 5) * 10000)).toString(), true, 1);
                    }
                } else
                {
                    addScore(1000000L);
                    // 0xf4240 is 1000000, the same amount passed to addScore above.
                    queueQuestion((new StringBuffer()).append("#C<1").append(loadString(132)).append(">\n#C").append(String.valueOf(0xf4240)).toString(), true);
                    setCamera(3, 3, 500);
                    setStatusCode(1, 66, 0xffffff);
                }
            } else
            {
                if (needRedraw)
                {
                    startScript(116, 14, 2, 2, 1, 2, 2);
                    clearTopBar();
                    restartScript();
                }
                // An odd animStep is lowered by one, so while this mode runs the value stays even.
                if (animStep % 2 != 0)
                    animStep--;
                // Within each 100 ms of collisionCounter the band is blank for the first 51 ms,
                // then shows the ticker.
                if (collisionCounter % 100 <= 50)
                    drawScanlineRect(0, 0, 240, 8);
                else
                {
                    graphics.setClip(0, 0, 240, 30);
                    drawTicker(true);
                }
            }
            collisionCounter += fpsTimer;
            break;

        case 10: // '\n'
        {
            resultFlag = false;
            // i1 is 1 when start was pressed and focus is not item 1.
            int i1 = startPressed && menuFocus != 1 ? 1 : 0;
            // The time limit is 2000 ms after a start press; otherwise it is 2000 * (1 -
            // levelStage) + 10, which gives 2010 at stage 0, 10 at stage 1, and a negative limit
            // from stage 2 up, so the mode ends on its first frame.
            if (i1 != 0 && idleTicks < 2000 || i1 == 0 && idleTicks < 2000 * (1 - levelStage) + 10)
            {
                if (previousScreen2 != brakeMode || needRedraw)
                {
                    entered = false;
                    if (startPressed && menuFocus != 1)
                    {
                        // idleTicks restarts only here, so a start press gives a fresh 2000 ms.
                        idleTicks = 0;
                        clearTopBar();
                        showPlayerSlot(2, inputMask);
                    }
                    else if (levelStage == 0) {
                        clearTopBar();
                        resourcePath = null;
                        // If ISO8859_1 is unsupported, the exception is swallowed and the strings
                        // not yet built stay null when drawBanner is called.
                        try{
                            resourcePath = new String(stringTable[0xc3],"ISO8859_1");
                            resourcePath = resourcePath + " " + String.valueOf(levelCount);
                            label = null;

                            // delay 0 picks string 0xc5 and any other value picks 0xc4; the banner
                            // receives delay + 1.
                            if(delay == 0){
                            label = new String(stringTable[0xc5],"ISO8859_1");}
                            else{
                            label = new String(stringTable[0xc4],"ISO8859_1");
                            }

                        }catch(UnsupportedEncodingException _ex) {}

                        drawBanner(delay+1,label,resourcePath);
                    }
                }
            } else
            if (!hitFlag && !askedBonus)
            {
                // When time runs out, neither hitFlag nor askedBonus set leads to state 8;
                // otherwise back to state 0.
                setState(8);
                setSlotDelayed(3, 1, 100);
            } else
            {
                setState(0);
            }
            idleTicks += fpsTimer;
            break;
        }

        case 11: // '\013'
        {
            if (!needRedraw && previousScreen2 == brakeMode)
                break;
            clearTopBar();
            loadPak("/VIDEO_BASIC2.pak", 0);
            statusTimer = 0;
            startScript(56, 1, 2, 2, 1, 2, 2);
            restartScript();
            clipFullScreen();
            audioMuted = false;
            drawText(String.valueOf(aliveCount), 0, 5, 55, 11, 6);
            // String 216 is used when aliveCount is above 1, and 217 otherwise.
            drawBytes(stringTable[aliveCount > 1 ? 216 : 217], 0, 6, 80, 9, 6);
            drawText(String.valueOf(bonusPoints), 0, 6, 118, 27, 3);
            // Seconds are drawn as two sprite digits with frame 5 + digit, so lastPosition 37500
            // gives 37, with frames 8 and 12.
            int i1 = (int)(lastPosition / 1000L);
            int k = i1 % 10;
            int k2 = i1 / 10;
            arrowSprite.drawSprite(205, 8, 2, 3, 5 + k2, 0);
            arrowSprite.drawSprite(217, 8, 2, 3, 5 + k, 0);
            break;
        }

        case 12: // '\f'
            if (!needRedraw && previousScreen2 == brakeMode)
                break;
            statusTimer = 0;
            clearTopBar();
            break;

        case 13: // '\r'
            if (previousScreen2 != brakeMode)
            {
                // mapWidth = 61440 / 15 >> 10 = 4, so cursorY2 grows 4 pixels for each new second
                // shown.
                startTime = 15000L;
                mapWidth = (int)(61440L / (startTime / 1000L) >> 10);
                cursorY2 = 0;
                statusTimer = 0;
                lastSecond = 30;
            }
            // The bar redraws only when the whole second of lastPosition changes or forceRedraw is
            // set; a lastPosition of 0 never draws.
            if (lastPosition != 0L && (lastSecond != lastPosition / 1000L || forceRedraw))
            {
                audioMuted = false;
                lastSecond = (int)(lastPosition / 1000L);
                cursorY2 += mapWidth;
                forceRedraw = false;
                clearTopBar();
                bannerSprite.setAnimation(1);
                bannerSprite.drawAt(-32 + cursorY2 + 36, 6);
                bannerSprite.setAnimation(0);
                bannerSprite.drawAt(136, 6);
                // Below ten seconds a leading zero is added: 9000 shows as 09.
                drawText(lastPosition >= 10000L ? String.valueOf(lastPosition / 1000L) : (new StringBuffer()).append("0").append(String.valueOf(lastPosition / 1000L)).toString(), 0, 7, 218, 27, 3);
            }
            // -32 + cursorY2 reaches 28 when cursorY2 is 60, after 15 steps of 4.
            if (-32 + cursorY2 >= 28)
                setupHud();
            break;

        case 15: // '\017'
            if (previousScreen2 != brakeMode)
            {
                statusTimer = 0;
                clipFullScreen();
                lastSecond = 30;
            }
            if (lastPosition != 0L && (lastSecond != lastPosition / 1000L || forceRedraw))
            {
                clearTopBar();
                audioMuted = false;
                lastSecond = (int)(lastPosition / 1000L);
                forceRedraw = false;
                graphics.setColor(0xffff00);
                graphics.drawRect(13, 4, 122, 18);
                graphics.fillRect(136, 10, 2, 7);
                // At most 15 blocks are drawn, 8 pixels apart from x 15, so the last one ends at x
                // 134, inside the outline that ends at 135.
                drawnBlocks = blockCount <= 15 ? blockCount : 15;
                for (int j = 0; j < drawnBlocks; j++)
                {
                    graphics.setColor(0xfcb22c);
                    graphics.fillRect(15 + j * 8, 6, 7, 7);
                    graphics.setColor(0xc88000);
                    graphics.fillRect(15 + j * 8, 13, 7, 8);
                }

                graphics.setColor(0);
                // Black lines on every second row from y 5 to 21 lay a scanline pattern over the
                // blocks.
                for (int k1 = 5; k1 < 23; k1 += 2)
                    graphics.drawLine(0, k1, 240, k1);

                int j1 = (int)(lastPosition / 1000L);
                int l = j1 % 10;
                int l2 = j1 / 10;
                // These digits use frames 15 + digit, the second digit set.
                arrowSprite.drawSprite(145, 8, 2, 3, 15 + l2, 0);
                arrowSprite.drawSprite(161, 8, 2, 3, 15 + l, 0);
            }
            break;

        case 16: // '\020'
            statusTimer = 0;
            break;

        case 17: // '\021'
            if (!needRedraw && previousScreen2 == brakeMode)
                break;
            audioMuted = false;
            clearTopBar();
            statusTimer = -1;
            graphics.setClip(0, 0, 240, 294);
            drawFrameTop();
            // The same seconds value is drawn on both sides of the centred string 207.
            drawBytes(stringTable[207], 0, 6, 122, 16, 3);
            drawText(String.valueOf(lastPosition / 1000L), 0, 6, 17, 15, 3);
            drawText(String.valueOf(lastPosition / 1000L), 0, 6, 226, 15, 3);
            break;

        case 18: // '\022'
            if (needRedraw || previousScreen2 != brakeMode)
            {
                statusTimer = 0;
                // Entry sets lastSecond to 24, so this branch redraws whenever the shown second is
                // not 24.
                lastSecond = 24;
            }
            if (lastPosition != 0L && (lastSecond != lastPosition / 1000L || forceRedraw))
            {
                audioMuted = false;
                forceRedraw = false;
                clearTopBar();
                drawBytes(stringTable[215], 0, 5, 120, 16, 3);
                int k1 = (int)(lastPosition / 1000L);
                // The displayed seconds are capped at 20, then drawn at the right (197, 209) and
                // at the left (7, 19).
                if (k1 > 20)
                    k1 = 20;
                int i2 = k1 % 10;
                int i3 = k1 / 10;
                arrowSprite.drawSprite(197, 8, 2, 3, 5 + i3, 0);
                arrowSprite.drawSprite(209, 8, 2, 3, 5 + i2, 0);
                arrowSprite.drawSprite(7, 8, 2, 3, 5 + i3, 0);
                arrowSprite.drawSprite(19, 8, 2, 3, 5 + i2, 0);
            }
            break;

        case 19: // '\023'
        {
            if (!needRedraw && previousScreen2 == brakeMode)
                break;
            audioMuted = false;
            reloadFlag = false;
            clearTopBar();
            loadPak("/VIDEO_BASIC2.pak", 0);
            statusTimer = -1;
            startScript(50, 14, 2, 2, 1, 2, 2);
            restartScript();
            drawBytes(stringTable[220], 0, 6, 132, 2, 17);
            int l1 = (int)(lastPosition / 1000L);
            int l3 = l1 % 10;
            int i4 = l1 / 10;
            arrowSprite.drawSprite(197, 8, 2, 3, 5 + i4, 0);
            arrowSprite.drawSprite(209, 8, 2, 3, 5 + l3, 0);
            break;
        }

        default:
            break;
        }

        clipFullScreen();
        if (brakeMode <= 6)
        {
            // When gameMode is non-zero, and either not 8 or in brakeMode 6, the row simply
            // follows pendingTicks. Otherwise it alternates with a message.
            if (gameMode != 0 && (gameMode != 8 || brakeMode == 6))
            {
                if (pendingTicks != lastStateKey || needRedraw)
                {
                    lastStateKey = pendingTicks;
                    drawStatsRow(pendingTicks);
                }
            } else
            {
                // While statusTimer is non-zero and nothing changed, the row stays; a change, a
                // redraw or statusTimer 0 redraws it and restarts the cycle.
                if (statusTimer != 0 && pendingTicks == lastStateKey && !needRedraw)
                {
                    // After a while, the stats row is replaced by a message.
                    if (statusTimer >= 4000 && pendingTicks == lastStateKey && !statusShown)
                    {
                        clearTopBar();
                        audioMuted = false;
                        try
                        {
                            showMessage((new StringBuffer()).append(new String(stringTable[104], "ISO8859_1")).append("\n").append("#C").append(String.valueOf(totalScore)).toString());
                        } catch (UnsupportedEncodingException _ex) {}
                        // statusShown keeps the message from being redrawn on every frame of the
                        // 4000-8000 ms window.
                        statusShown = true;
                    }
                } else
                {
                    clearTopBar();
                    lastStateKey = pendingTicks;
                    drawStatsRow(pendingTicks);
                    if (brakeMode == 0)
                    {
                        clipFullScreen();
                        // In mode 0 the row is prefixed with sprite frame delay + 1 at (12, 4).
                        arrowSprite.drawSprite(12, 4, 2, 3, 0 + delay + 1, 0);
                    }
                    statusShown = false;
                }
                statusTimer += fpsTimer;
                // Wrapping to 0 makes the next frame take the redraw branch, giving 4 s of score
                // row and then 4 s of message.
                if (statusTimer >= 8000)
                    statusTimer = 0;
            }
        }
        // Recorded after the switch so that each case above still sees the mode from the previous
        // call.
        previousScreen2 = brakeMode;
        if (needRedraw)
            needRedraw = false;
    }

    /**
     * Draws l as the score row, with digit frames starting at 5 and no shift.
     */
    private void drawStatsRow(long l)
    {
        drawNumber(l, true, 0);
    }

    // Draws up to ten digits with a separator after the billions, millions and thousands digits.
    private static void drawNumber(long l, boolean flag, int i)
    {
        // j walks the divisors from 1e9 down to 1, one per column, and flag picks the digit frame
        // base: 5 or 15.
        int j = 1000000000;
        int k = isOn ? 48 : 64;
        isOn = false;
        int l1 = flag ? 5 : 15;
        graphics.setClip(0, 0, 240, 34);
        long l2 = l;
        // Every column takes 12 pixels even when blank, so numbers end at the same x and are
        // right-aligned; i moves the whole row left.
        int k2 = 36 - i;
        for (int i1 = 0; i1 < 10; i1++)
        {
            long l3 = l2 / (long)j;
            // Leading zeros are skipped because l < j; 0 still draws one 0 in the last column. For
            // 1234567 the first digit appears in column 3, with separators after the 1 and the 4.
            if (l3 != 0L || l >= (long)j || l == 0L && i1 == 9)
            {
                arrowSprite.drawSprite(k2 + k, 6, 2, 3, l1 + (int)l3, 0);
                l2 -= l3 * (long)j;
            }
            k2 += 12;
            if (i1 == 0 || i1 == 3 || i1 == 6)
            {
                if (l >= (long)j)
                    arrowSprite.drawSprite(k2 + k, 6, 2, 3, 27, 0);
                // The 6-pixel gap is always added, so blank leading columns keep the same spacing
                // as drawn ones.
                k2 += 6;
            }
            j /= 10;
        }

    }
}
