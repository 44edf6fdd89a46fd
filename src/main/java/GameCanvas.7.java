/*
 * Draws the header strip, menu rows and counters of a 128-pixel-wide MIDP canvas, and moves up to
 * four sprites whose headings use a 256-step circle and whose positions are kept in sixty-fourths.
 * renderState runs once per frame: it switches on level2, compares it with prevState to detect the
 * first frame of a state, and consumes eventFlags[28] as a forced redraw. The sprite code works as
 * a chain: updateDirections turns input into per-axis counters and tile codes, canMoveTo checks
 * tiles against them, and steerSprite and resolveCollisions change angles and magnitudes, then
 * call updateSpriteVector to rebuild the velocity components. All state is static and shared
 * between these methods.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    static int primaryValue;
    static int secondaryValue;
    /**
     * Index 28 forces a header redraw and is cleared at the end of renderState; indices 21, 29 and
     * 30 are set by resolveCollisions and cleared by updateDirections once the matching direction
     * counter is back at 0.
     */
    static boolean[] eventFlags = new boolean[38];
    /**
     * Index 22 is the header cycle counter; indices 3, 4, 5 and 13 hold the progress of level2
     * state 13.
     */
    static int[] counters = new int[31];
    static byte[] byteSlots = new byte[4];
    static boolean[] slotFlags = new boolean[4];
    static long timeLimit = 0L;
    static long savedTime;
    static long frameTime2 = -1L;
    static TileCursor assetState;
    static long tickTime;
    static int[] achievementCounts = new int[18];
    static byte[] config = new byte[57];
    static long[] amounts = new long[5];
    static boolean blocked;
    static boolean optionFlag;
    static boolean statusFlag;
    static boolean controlFlag;
    static boolean displayFlag;
    static boolean holdFlag = false;
    static boolean toggleFlag = false;
    static TileSetData currentNote = null;
    static TileCursor animator = null;
    /**
     * The score last drawn in the header, so the header is redrawn only when score changes.
     */
    static long lastScore;
    /**
     * Selects the case in renderState; prevState keeps the previous call's value, so a difference
     * marks the first frame of a state.
     */
    static int level2;
    static int prevState;
    /**
     * Grows by counters[1] on each renderState call in state 10 and decides when that state ends.
     */
    static int accumulatedTime = 0;
    static int difficulty = 1;
    static long score = 0L;
    static int countValue = 0;
    static int[] spriteType = new int[4];
    /**
     * Positions in sixty-fourths; (v + 32) >> 6 rounds them to whole units, e.g. 100 becomes 2 and
     * 95 becomes 1.
     */
    static int[] offsetX = new int[4];
    static int[] offsetY = new int[4];
    /**
     * Angles are masked with & 255 before the table lookup, so 256 steps make a full turn and 128
     * reverses a heading.
     */
    static int[] magnitudes = new int[4];
    static int[] angles = new int[4];
    /**
     * spriteDx and cooldowns are the two velocity components set by updateSpriteVector; canMoveTo
     * reads cooldowns for tiles 28 and 49.
     */
    static int[] spriteDx = new int[4];
    static int[] cooldowns = new int[4];
    static long[] lastShotTime = new long[4];
    /**
     * One counter per axis, kept by updateDirections: 0 idle, 1 just pressed, 2 held, -1 just
     * released.
     */
    static int[] directions;
    static long[] spriteLastTime = new long[4];
    static TileSetData bufferC;
    static TileCursor screenB;
    /**
     * updateDirections resets these to 2 and 5 and raises them to 3 and 6 while the matching axis
     * counter is positive; canMoveTo accepts them for kind 0.
     */
    static int passTileA = 2;
    static int altWallType = 5;
    /**
     * Indexed by sprite index in canMoveTo to choose tile list 0, 1 or 2.
     */
    static byte[] imageBytes;
    static boolean primaryToggle = true;
    static boolean secondaryToggle = false;
    static int dirCodeX;
    static int dirCodeY;
    static byte[][] frameData;
    static Image[] images;
    static int[] sinTable;
    static boolean animActive;
    static final byte[] introBytes;
    static final byte[] labelTitle;
    static final byte[] colorCodeC;
    static final byte[] dollarByte;
    static byte[][] fontTable;
    static byte[][][] animationFrames;
    static int animStep2;
    static int audioState;
    static byte gameState;
    static Graphics graphics;
    static boolean finishFlag;

    private static void drawPanel(byte[] text, boolean rightAligned) {
        // Uses the background colour that clearHeader uses for gameState 3, 50, 51 and 13 to 27,
        // and 0 for every other state.
        graphics.setColor(((gameState == 3) || (gameState == 51) || (gameState == 50) || ((gameState >= 13) && (gameState <= 27))) ? 6291456 : 0);
        if (rightAligned) graphics.setClip(92, 140, 36, 0);
        else graphics.setClip(2, 140, 93, 0);
        graphics.fillRect(0, 140, 128, 0);
        if (text == null) return;
        if (rightAligned) drawText(text, 0, 6, 128, 141, 24);
        else drawText(text, 0, 6, 2, 141, 20);
    }

    private static void clearStatusBar() {
        // Clears the 128 by 36 area that drawFrame(true) outlines.
        fillClipRect(0, 0, 128, 36);
    }

    private static void clearHeader() {
        graphics.setClip(0, 0, 128, 18);
        graphics.setColor(6291456);
        graphics.fillRect(0, 0, 128, 18);
    }

    /**
     * Takes two corners rather than a size; if x2 is less than x1 the width is negative and
     * fillRect draws nothing.
     */
    private static void fillClipRect(int x1, int y1, int x2, int y2) {
        int width = x2 - x1;
        int height = y2 - y1;

        graphics.setClip(x1, y1, width, height);
        graphics.setColor(6291456);
        graphics.fillRect(x1, y1, width, height);
    }

    /**
     * Draws one menu row; a selected row gets the cursor sprite on both sides
     * and a highlight colour.
     */
    private static void drawButton(int x1, int x2, int baseY, int index, int height, int rowStep, boolean selected) {
        int y1, y2;

        // Rows are spaced rowStep apart, e.g. baseY 40, index 2, rowStep 16 and height 14 give y1
        // 72 and y2 86.
        y1 = baseY + (index) * rowStep;

        y2 = y1 + height;

        // The cursor tile set and its animator are built on first use and then reused by every
        // later row.
        if (currentNote == null || animator == null) {
            currentNote = new TileSetData();

            currentNote.load("/a", 7, true,
                    true);

            animator = new TileCursor();
            animator.data =
                    currentNote;
            animator.spriteSet = 4;
            animator.setBaseIndex(6);
        }

        // Image slot 4 is loaded only once, on the first call that finds it empty.
        if (images[4] == null) {
            loadImage("/s", 4,
                    5, 0, true, true);
        }

        if (selected) {
            // As audioState changes, audioState % 2 switches the cursor between frames 0 and 1.
            animator.seekFrame(audioState % 2);
            // Centres the 7-pixel cursor in the row, e.g. height 14 gives an offset of (14 - 7) /
            // 2 = 3.
            animator.draw(7, y1 + ((height - 7) / 2));

            animator.draw(114, y1 + ((height - 7) / 2));
        }

        graphics.setColor((selected ? 16736269 : 6291456));
        graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    private static void drawNumber(int value, boolean right) {
        int x;
        int ones;

        // Two digits are drawn 6 pixels apart, at x 110 on the right and x 5 on the left, using
        // frame 5 + digit; 37 draws frames 8 and 12.
        x = (right ? 110 : 5);
        ones = value % 10;

        // A negative ones digit is drawn as 0, and values of 100 or more give a tens frame above
        // 14.
        if (ones < 0) ones = 0;
        assetState.start(x, 4, bufferC, 3, 5 + (value / 10), 0);

        assetState.start(x + 6, 4, bufferC, 3, 5 + ones, 0);
    }

    private static void renderState() {
        switch (level2) {
            case 0:
                // A forced redraw in state 0 resets difficulty to 0 and restarts the header cycle
                // at 0.
                if (eventFlags[28]) {
                    difficulty = 0;
                    counters[22] = 0;
                }
                if ((counters[22] == 0) || (counters[22] == 80)) clearHeader();
                break;
            case 5:
            case 6:
                // eventFlags[1] is consumed here, so it triggers one clear.
                if (eventFlags[1] || eventFlags[28] || (prevState != level2)) {
                    eventFlags[1] = false;
                    clearHeader();
                }
                break;
            case 10:
                // The limit depends on difficulty: 1300 for difficulty 0 and 3300 for difficulty
                // 1.
                if (accumulatedTime < 1300 + (difficulty * 2000)) {
                    if ((prevState != level2) || eventFlags[28]) {
                        clearHeader();
                        animStep2 = 0;
                        achievementCounts[3] = 0;
                        appendNumber(animationFrames[3], config[0], false);

                        shiftFrameHistory();
                        shiftFrameHistory();
                        achievementCounts[16] = config[4] + 1;
                        achievementCounts[3] = 0;
                    }
                } else {
                    // eventFlags[3] keeps the header and segment write to one call; it is not
                    // cleared here.
                    if (!eventFlags[3]) {
                        writeHeader(true, null);
                        writeSegment(0, frameData[76], -1L, false);
                        eventFlags[3] = true;
                    }
                    // With difficulty 1 the else branch starts at 3300 or more, so the state
                    // returns to 0 on that same frame; with difficulty 0 it stays from 1300 until
                    // 1950.
                    if (accumulatedTime >= 1950) level2 = 0;
                }
                // Added after the checks, so each frame tests the value from before its own
                // increment.
                accumulatedTime += counters[1];
                break;
            case 11:
            case 12:
            case 16:
            case 17:
            case 18:
            case 19:
                if (eventFlags[28] || (prevState != level2)) {
                    if (level2 != 16) clearHeader();

                    // Setting -1 lets the cycle's ++ bring the counter to 0 when the state returns
                    // to 6 or below, which redraws the header on the following frame.
                    counters[22] = -1;
                    animActive = true;

                    // States 16 and 12 stop after this setup, and 16 also skips the header clear.
                    if ((level2 == 16) || (level2 == 12)) break;
                    graphics.setClip(0, 0, 128, 140);
                    appendBytesReset(fontTable);

                    // Picks frameData[169] when config[25] is above 1, otherwise frameData[170].
                    if (level2 == 11) {
                        appendNumber(fontTable, config[25], false);

                        appendBytes(fontTable,
                                (config[25] > 1 ? frameData[169] : frameData[170]));

                        appendBytes(fontTable, introBytes);
                        appendBytes(fontTable, labelTitle);
                        appendNumber(fontTable, achievementCounts[7], false);

                    } else appendBytes(fontTable,
                            frameData[(174 + (level2 - 17))]);

                    drawMarkupText(fontTable, 0, 6, 64, 11, 3);

                    if (level2 != 19) {
                        long z;
                        int y;
                        // y and z hold the same whole-thousands part of amounts[4], so both sides
                        // show the same number.
                        y = (int) ((z = amounts[4] / 1000L));

                        drawNumber(y, true);
                        drawNumber((int) z, false);
                        break;
                    }
                    // State 19 draws frameData[173] against the left and the right edges instead
                    // of numbers.
                    appendBytesReset(fontTable);
                    appendBytes(fontTable, frameData[173]);
                    drawMarkupText(fontTable, 0, 7, 4, 7, 20);
                    drawMarkupText(fontTable, 0, 7, 124, 7, 24);
                }
                break;
            case 13:
                if (prevState != level2) {

                    loadImage("/s2", 14, 1, 0, true, true);
                    screenB.spriteSet = 14;

                    timeLimit = 15000L;
                    // 88064 / 15 is 5870, and 5870 >> 10 is 5; 88064 is 86 << 10, and 86 is the
                    // advance that ends the state, so this is 86 spread over the seconds of
                    // timeLimit, truncated.
                    counters[4] = (int) ((88064L / (timeLimit / 1000L) >> 10));

                    counters[3] = 0;
                    counters[22] = -1;

                    // counters[5] caches the last whole-thousands reading of amounts[4], and
                    // counters[13] the last value of counters[3].
                    counters[5] = 30;
                    counters[13] = counters[3];
                }
                // Redraws only when that reading changes or when eventFlags[0] is left pending
                // from the previous frame.
                if ((amounts[4] != 0L) && ((counters[5] != (amounts[4] / 1000L)) || eventFlags[0])) {
                    eventFlags[0] = false;
                    if (counters[5] != (amounts[4] / 1000L)) counters[3] += counters[4];
                    counters[5] = (int) (amounts[4] / 1000L);
                    // When progress is below its cached value, the strip is filled in another
                    // colour and eventFlags[0] stays set so the next frame draws again.
                    if (counters[3] < counters[13]) {
                        graphics.setClip(0, 0, 128, 18);
                        graphics.setColor(16756778);
                        graphics.fillRect(0, 0, 128, 18);
                        eventFlags[0] = true;
                    } else {
                        clearHeader();
                        screenB.setBaseIndex(1);
                        // Frame 1 moves right by counters[3] from x -20 while frame 0 stays at x
                        // 86.
                        screenB.draw(-20 + counters[3], 4);
                        screenB.setBaseIndex(0);
                        screenB.draw(86, 4);
                        drawNumber(counters[5], true);
                    }
                    counters[13] = counters[3];
                }
                // With a step of 5, 17 changes give 85 - 20 = 65 and 18 changes give 70, so the
                // state ends after the 18th change.
                if ((-20 + counters[3]) >= 66) {
                    // The image is released before System.gc() so its memory can be reclaimed.
                    images[14] = null;
                    System.gc();
                    showGameOver();
                }
                break;
        }
        // Restores the 140-pixel play-area clip after header drawing.
        graphics.setClip(0, 0, 128, 140);

        if (level2 <= 6) {
            if ((achievementCounts[0] == 0) || (achievementCounts[0] == 8)) {
                if ((counters[22] == 0) || (score != lastScore) || eventFlags[28]) {
                    clearHeader();
                    lastScore = score;
                    drawTime(score, 0);
                    graphics.setClip(0, 0, 128, 140);
                    assetState.start(2, 4, bufferC, 3, 0 + (config[4] + 1), 0);
                }
                if ((counters[22] == 80) && (score == lastScore)) {
                    clearHeader();
                    appendBytesReset(fontTable);
                    appendBytes(fontTable, frameData[73]);
                    appendBytes(fontTable, introBytes);
                    appendBytes(fontTable, colorCodeC);
                    appendNumber(fontTable, achievementCounts[11], false);
                    drawMarkupText(fontTable, 0, 6, 0, 2, 20);
                }
                // The counter goes 0 to 120; at 120 it is set to -1 and the ++ brings it to 0, so
                // a cycle lasts 121 calls.
                if (counters[22] >= 120) counters[22] = -1;
                counters[22]++;
            } else if ((score != lastScore) || eventFlags[28]) {
                clearHeader();
                lastScore = score;
                drawTime(score, 0);
                appendBytesReset(fontTable);
                appendBytes(fontTable, frameData[177]);
                drawMarkupText(fontTable, 0, 7, 1, 1, 20);
            }
        }
        // Recorded last so the next call sees no state change.
        prevState = level2;
        if (eventFlags[28]) {
            eventFlags[28] = false;
        }
    }

    /**
     * Builds dollarByte followed by value in fontTable and draws it in the 18-pixel header, moved
     * left by shift pixels.
     */
    private static void drawTime(long value, int shift) {
        graphics.setClip(0, 0, 128, 18);
        appendBytesReset(fontTable);
        appendBytes(fontTable, dollarByte);
        appendNumber(fontTable, value, true);
        drawMarkupText(fontTable, 0, 6, 86 - shift, 4, 17);
    }

    // Draws the header border with hash marks, or a plain box when boxed is set
    private static void drawFrame(boolean boxed) {

        int d;

        graphics.setColor(16560684);

        if (!boxed) {
            graphics.drawLine(2, 0, 128 - 3, 0);
            graphics.drawLine(2, 17, 128 - 3, 17);
            // d takes 2, 4, ... 16, which gives eight marks on each side.
            for (d = 2; d <= 17; d += 2) {
                graphics.fillRect(2, d, 2, 1);
                graphics.fillRect(128 - 4, d, 2, 1);
            }
        } else {
            // The box spans 2 to 125 by 2 to 33, inside the 36-pixel area cleared by
            // clearStatusBar.
            graphics.drawLine(2, 2, 128 - 3, 2);
            graphics.drawLine(2, 33, 128 - 3, 33);
            graphics.drawLine(2, 2, 2, 33);
            graphics.drawLine(128 - 3, 2, 128 - 3, 33);
        }
    }

    // ========================================================
    //  VECTOR UPDATE & COLLISION
    // ========================================================

    /**
     * Update sprite velocity vectors (dx/dy) from magnitude + angle.
     * Uses lookup tables for the trigonometry.
     */
    private static void updateSpriteVector(int index) {
        // Adding 32 before >> 6 rounds the division by 64, e.g. magnitude 512 times a table value
        // of 32 gives (16384 + 32) >> 6 = 256.
        spriteDx[index] = (((magnitudes[index] * (lookupSin(angles[index])))) + 32) >> 6;
        cooldowns[index] = (((magnitudes[index] * (sinTable[(angles[index]) & 255])) + 32)) >> 6;
    }

    /**
     * Check and resolve collisions between sprites of the same type.
     * - Swaps the angles of two sprites that touch and splits their speed
     * - Pushes each sprite one tile step apart where the tile check allows it
     * - Keeps a minimum speed of 512
     */
    private static void resolveCollisions() {

        int d, e;
        int g, h;

        int k, l;
        int m, n;
        int o, p, q, s;
        int u, v, w, x;
        // Visits each unordered pair once, and only sprites of the same spriteType are tested.
        for (d = 0; d < countValue; d++) {
            for (e = d + 1; e < countValue; e++) {

                if (spriteType[d] != spriteType[e]) continue;

                g = (((offsetX[d] + 32)) >> 6);
                h = (((offsetX[e] + 32)) >> 6);
                k = (((offsetY[d] + 32)) >> 6);
                l = (((offsetY[e] + 32)) >> 6);

                // q is reused: lookupCurve of the squared distance in whole units must be under 7
                // for the pair to count as touching.
                if ((q = lookupCurve(((q = (g - h)) * q) + ((q = (k - l)) * q))) < 7) {

                    // The flags are raised only while an axis counter is held (2) and both sprites
                    // are slower than 1200; k decides between flag 30 and flag 29.
                    if (((directions[0] == 2) || (directions[1] == 2)) && (magnitudes[d] < 1200) && (magnitudes[e] < 1200)) {
                        eventFlags[21] = true;
                        eventFlags[((k < 113) ? 30 : 29)] = true;
                    }

                    u = angles[d];
                    v = angles[e];

                    x = magnitudes[d];
                    w =
                            magnitudes[e];

                    // Magnitudes up to the 20480 cap used by steerSprite keep q * 2 below
                    // Integer.MAX_VALUE.
                    q = (x * x) + (w * w);

                    // Both new speeds come from the summed squares: the sprite that was slower
                    // gets lookupCurve(2q / 5) and the faster gets lookupCurve(q / 5).
                    if (w > x) {
                        m = lookupCurve(q / 5);
                        n = lookupCurve((q * 2) / 5);
                    } else {
                        n = lookupCurve(q / 5);
                        m = lookupCurve((q * 2) / 5);
                    }
                    // o and p are temporaries that swap the two headings.
                    o = u;
                    p = v;
                    u = p;
                    v = o;

                    angles[d] = u;
                    angles[e] = v;
                    magnitudes[d] = n;
                    magnitudes[e] = m;

                    // Headings within 8 steps of 192 are set to 0.
                    if (Math.abs(angles[d] - 192) < 8) angles[d] = 0;
                    if (Math.abs(angles[e] - 192) < 8) angles[e] = 0;
                    if (magnitudes[d] < 512) magnitudes[d] = 512;
                    if (magnitudes[e] < 512) magnitudes[e] = 512;
                    updateSpriteVector(d);
                    updateSpriteVector(e);
                    // q and s point from d toward e, so d is shifted one unit the opposite way and
                    // e one unit further along.
                    if (offsetX[d] < offsetX[e]) {
                        q = 1;
                        s = 1;
                    } else {
                        q = -1;
                        s = -1;
                    }
                    // The shift is made only when canMoveTo returns false for the cell two units
                    // beyond the sprite.
                    if (!canMoveTo(g + (q * -2), k, d))
                        offsetX[d] = offsetX[d] - (q * 64);

                    if (!canMoveTo(h + (s * 2), l,
                            e))
                        offsetX[e] = offsetX[e] + (s * 64);

                    if (offsetY[d] < offsetY[e]) {
                        q = 1;
                        s = 1;
                    } else {
                        q = -1;
                        s = -1;
                    }
                    if (!canMoveTo(g, k + (q * -2), d))
                        offsetY[d] = offsetY[d] - (q * 64);

                    if (!canMoveTo(h, l + (s * 2), e))
                        offsetY[e] = offsetY[e] + (s * 64);

                    updateSpriteVector(d);
                    updateSpriteVector(e);
                }
            }
        }
    }

    /**
     * Test a tile position against the tile kinds listed for the sprite's kind.
     */
    private static boolean canMoveTo(int x, int y, int index) {
        byte d;

        d = getTile(x, y);
        // Kind 0 accepts tile 47 only while blocked is false and tile 26 only while
        // achievementCounts[0] is 1.
        if ((imageBytes[index] == 0) && ((d == 1) || (d == 61) || (d == 24) || (d == 60) || (d == 16) || (d == passTileA) || (d == altWallType) || (d == 20) || (d == 30) || (d == 31) || ((d == 47) && !blocked) || ((d == 26) && (achievementCounts[0] == 1)) || (d == 59) || (d == 58) || (d == 57) || (d == 49))) {
            return true;
        }

        // For kind 1, tiles 28 and 49 depend on the second velocity component: 28 needs at least
        // -3072 and 49 at least 0.
        if ((imageBytes[index] == 1) && ((d == 1) || (d == 19) || (d == 63) || (d == 50) || (d == 61) || (d == 16) || (d == 59) || (d == 54) || (d == 58) || (d == 53) || (d == 57) || ((d == 28) && (cooldowns[index] >= -3072)) || (d == 11) || (d == 15) || (d == 44) || ((d == 49) && (cooldowns[index] >= 0)))) {
            return true;
        }

        if ((imageBytes[index] == 2) && ((d == 1) || (d == 19) || (d == 63) || (d == 61) || (d == 56) || (d == 0) || (d == 49))) return true;

        // Any other kind, or a tile not in its list, gives false.
        return false;
    }

    /**
     * Redirect a sprite relative to the given heading.
     * The mode selects how angle and speed change (modes 4, 5 and 6 also
     * start a timer and vibrate; mode 6 adds a random deviation).
     */
    private static void steerSprite(int index, int heading, int mode) {
        int d, z;
        int o, p;
        eventFlags[11] = true;
        // z is the reversed heading minus the target, wrapped into -128..128 and then clamped to
        // ±64; e.g. angle 200 and heading 40 give 72 - 40 = 32.
        if ((z = ((d = (angles[index] - 128)) & 255) - heading) > 128)
            z -= 256;
        if (z < -128)
            z += 256;
        if (z > 64) z = 64;
        if (z < -64) z = -64;
        // While eventFlags[7] is set, mode 6 is handled as mode 1.
        if (eventFlags[7] && (mode == 6)) mode = 1;
        if ((mode == 1) || (mode == 10)) {
            // A shallow hit in mode 1 (|z| under 22 and speed above 64) mirrors the heading and
            // keeps about a quarter of the speed.
            if ((mode != 10) && Math.abs(z) < 22 && magnitudes[index] > 64) {
                angles[index] = heading - z;
                if (Math.abs(angles[index] - 192) < 16) angles[index] = 0;
                if (Math.abs(magnitudes[index]) < 64) {
                    angles[index] += 32;
                    magnitudes[index] = 64;
                } else {
                    // (m << 4 + 32) >> 6 is roughly m / 4, e.g. 2000 gives 500; the result is
                    // capped at 1740.
                    magnitudes[index] = ((magnitudes[index] << 4) + 32) >> 6;
                    if (magnitudes[index] > 1740)
                        magnitudes[index] = 1740;
                }
                spriteLastTime[index] = frameTime2;
                updateSpriteVector(index);
                return;
            }
            // Otherwise the heading is set a quarter turn (64) from the target on the side given
            // by z, and lastShotTime is stamped instead of spriteLastTime.
            if (z > 0) angles[index] = heading - 64;
            else if (z < 0) angles[index] = heading + 64;
            else {
                angles[index] = heading;
            }
            updateSpriteVector(index);
            lastShotTime[index] = frameTime2;
            return;
        }
        // Mode 5 keeps the current angle so it can reverse it.
        if (mode != 5) angles[index] = heading - z;
        if (mode == 4) {
            setTimer(0, 2, 97, 0);
            // Mode 4 sets a fixed speed of 4608 from near rest, or 7168 otherwise, and then turns
            // the heading by up to 32 steps either way.
            if (magnitudes[index] < 64) magnitudes[index] = 4608;
            else magnitudes[index] = 7168;
            angles[index] += randomRange(-32, 32);
            updateSpriteVector(index);
        } else if (mode == 5) {
            setTimer(0, 2, 200, 0);
            // Adding 128 reverses the heading, and the speed is halved.
            angles[index] = angles[index] + 128;
            magnitudes[index] /= 2;
            updateSpriteVector(index);
        } else if (mode == 6) {
            setTimer(2, 0, 200, 0);
            // The whole-unit x position picks a side: below 64 aims at -10, otherwise at 137, and
            // when randomRange(0, 100) returns under 33 the aim is pushed 8 to 32 steps further
            // out.
            o = offsetX[index] >> 6;
            p = ((randomRange(0, 100) < 33) ? 1 : 0);
            if (o < 64) {
                angles[index] = -10;
                if (p != 0)
                    angles[index] = angles[index] - randomRange(8, 32);
            } else {
                angles[index] = 137;
                if (p != 0)
                    angles[index] = angles[index] + randomRange(8, 32);
            }
            // Speed grows by three quarters, e.g. 8000 becomes 14000, while 12000 would be 21000
            // and is capped at 20480.
            magnitudes[index] = magnitudes[index] + ((magnitudes[index] * 3) / 4);
            if (magnitudes[index] > 20480)
                magnitudes[index] = 20480;
            eventFlags[11] = false;
            updateSpriteVector(index);
        }
        // Every mode except 1 and 10 reaches this vibration, because those two return earlier.
        vibrate(500);
    }

    /**
     * Update the two direction counters from the given inputs and derive
     * the passable tile codes from them.
     */
    private static void updateDirections(int dx, int dy) {
        // Trace with dx > 0: 0 goes to 1, then to 2, and stays at 2; with dx <= 0 it goes from 1
        // or 2 to -1, then to 0.
        if ((directions[0] <= 0) && (dx > 0)) directions[0] = 1;
        else if ((directions[0] >= 1) && (dx <= 0)) directions[0] = -1;
        else if ((directions[0] != 0) && (directions[0] != 2)) directions[0] += 1;

        if ((directions[1] <= 0) && (dy > 0)) directions[1] = 1;
        else if ((directions[1] >= 1) && (dy <= 0)) directions[1] = -1;
        else if ((directions[1] != 0) && (directions[1] != 2)) directions[1] += 1;

        altWallType = 5;
        passTileA = 2;
        // dirCodeX is 1 when idle, 3 when pressed or held (passTileA also becomes 3), and 2 just
        // after release; dirCodeY uses 4, 6 and 5 in the same way, and altWallType follows it.
        dirCodeX = ((directions[0] == 0) ? 1 : ((directions[0] >= 1) ? (passTileA = 3) : 2));

        dirCodeY = ((directions[1] == 0) ? 4 : ((directions[1] >= 1) ? (altWallType = 6) : 5));

        // An idle axis clears the collision flags that resolveCollisions raised for it.
        if (directions[0] == 0) eventFlags[21] = false;
        if (directions[1] == 0) eventFlags[29] = (eventFlags[30] = false);
    }
}
