/*
 * Draws grid animations decoded from a compact byte stream and lays out bitmap-font text on the
 * shared static Graphics. loadPak fills frameData, a table of 32-bit offsets, and scriptData, the
 * draw ops those offsets point to. startScript selects a table, and setLayout/readHeader read a
 * grid header. Each stepScript call then runs drawFrame once, and that call decodes exactly one op
 * into fillRect calls. layoutText parses alignment and <...> colour segments, then measures and
 * draws them through drawGlyphs, which needs glyphMaps and glyphMetrics from loadFont. Many
 * statics (ammo, baseY, charCount, colIndex2, loadFrame) are reused as scratch counters, so these
 * calls must not interleave.
 */
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The main canvas we draw everything onto.
 */
public final class GameEngine extends GameCanvas implements Runnable {

    /**
     * Draw-op stream filled by loadPak; readHeader and drawFrame consume it sequentially through
     * scriptPos.
     */
    byte[] scriptData;

    int[] drawDottedBorder = {3, 3, 41, 41, 68, 4, 40};

    int[] colorTable = {0x17, 0x17, 0x17, 0x17, 0x7C, 0x4A, 0x20};
    int frameCounter2;


    // ==== GAME STATE ====
    static int blinkFrame;
    static int blinkTick;
    static boolean brakeActive;
    static boolean hasWon;
    static long lastTime;
    static long currentTime;
    static SpriteSheet[] entities;
    static AnimationPlayer arrowSprite;
    static AnimationPlayer painter;

    static int lineCount;
    static int animStep;
    static int laneCount;

    static int backdropFrame;
    static boolean audioMuted;

    static byte[][] stringTable;
    /**
     * Lookup table read by lookupScaled; the indices produced there never exceed 255, so it needs
     * at least 256 entries.
     */
    static int[] logTable;


    /**
     * Approximates the angle of (dx, dy) on a 256-step circle.
     *
     * @return angle range [0, 255]
     */
    private static int atan2Approx(int dx, int dy) {
        // Splits into eight cases by the signs of dx and dy, with 64 steps per quarter turn: +x is
        // 0, +y is 64, -x is 128, -y is 192. Off-axis cases pass the slope |dy/dx| scaled by 256
        // to easeValue. For example, dx=dy=1 gives easeValue(0, 64, 256).
        if (dx > 0) {
            if (dy > 0)
                return easeValue(64 * 0, 64 * 1, (dy * 64 * 4) / dx);
            if (dy == 0)
                return 64 * 0;
            return 64 * 4 - easeValue(64 * 0, 64 * 1, (-(dy) * 64 * 4) / dx);
        } else if (dx == 0) {
            if (dy > 0)
                return 64;
            if (dy == 0)
                return 0;
            return 64 * 3;
        } else {
            if (dy > 0)
                return 64 * 2 - easeValue(64 * 0, 64 * 1, (-(dy) * 64 * 4) / dx);
            if (dy == 0)
                return 64 * 2;
            return easeValue(64 * 2, 64 * 3, (dy * 64 * 4) / dx);
        }
    }


    /**
     * Table-based integer square root.
     */
    private static int lookupScaled(int i1) {
        // Each branch shifts the input right by an even count 2k so the index lands in 64..255,
        // then scales the entry by 2^(k-4). This keeps the result proportional to the square root
        // when entries are sixteen times the root of their index. Example: 0x10000 takes the
        // logTable[64] << 1 branch, so an entry of 128 gives 256. Negative input returns 0.
        if (i1 >= 0x10000) {
            if (i1 >= 0x1000000) {
                if (i1 >= 0x10000000) {
                    if (i1 >= 0x40000000)
                        return logTable[i1 >> 24] << 8;
                    return logTable[i1 >> 22] << 7;
                } else if (i1 >= 0x4000000) {
                    return logTable[i1 >> 20] << 6;
                } else
                    return logTable[i1 >> 18] << 5;
            } else if (i1 >= 0x100000) {
                if (i1 >= 0x400000)
                    return logTable[i1 >> 16] << 4;
                return logTable[i1 >> 14] << 3;
            } else if (i1 >= 0x40000)
                return logTable[i1 >> 12] << 2;
            else
                return logTable[i1 >> 10] << 1;
        } else if (i1 >= 0x100) {
            if (i1 >= 0x1000) {
                if (i1 >= 0x4000)
                    return logTable[i1 >> 8];
                else
                    return logTable[i1 >> 6] >> 1;
            } else if (i1 >= 0x400)
                return logTable[i1 >> 4] >> 2;
            else
                return logTable[i1 >> 2] >> 3;
        } else if (i1 >= 0)
            return logTable[i1] >> 4;
        else
            return 0;
    }


    String resourcePath;
    /**
     * Per-glyph flags read by drawGlyphs only while audioMuted is set: an unset flag selects image
     * 7 instead of 5.
     */
    static boolean[] pakFlags;
    static Vector messageQueue;
    static boolean lastLineFlag;
    static int lastIndex;
    /**
     * Four colours, indexed by the palette byte of op 1 and by the top two bits (0..3) of each op
     * 2 or op 3 byte.
     */
    int[] palette = {0x600000, 0xffff00, 0xff600d, 0xffb02a};

    /**
     * Grid size and op count from the current header; opIndex counts ops already drawn, and
     * finished2 turns true once it reaches opCount.
     */
    int cols;
    int rows;
    int opCount;
    boolean finished2 = false;
    int opIndex = 0;
    int scriptPos = 0;
    int colorIndex;
    int originX = 0;
    int originY = 0;
    /**
     * Cell size in pixels and cell pitch; setLayout replaces them, and clipW/clipH are cols and
     * rows times the pitch.
     */
    int cellW = 1;
    int cellH = 1;
    int spacingX = 2;
    int spacingY = 2;
    int clipW;
    int clipH;
    /**
     * Frame tables: a count byte at frameBase, then count little-endian 32-bit offsets into
     * scriptData, then one signed jump byte.
     */
    byte[] frameData;
    /**
     * Cache key for loadPak; it starts empty, so the first load always happens.
     */
    String currentName = "";
    int currentIndex;
    int frameBase;
    int frameIndex;
    boolean ended;
    /**
     * Per font, maps a character code to a glyph frame index, or -1 when the font has no glyph for
     * that code.
     */
    static short[][] glyphMaps;
    /**
     * Per font: [0] is the gap after each glyph, [1] is the line height, and [2] is the advance
     * for an unmapped code.
     */
    static short[][] glyphMetrics;

    /**
     * Read sequentially after openResource and selectIndex have positioned it; loadPak and
     * loadFont both depend on that order.
     */
    static InputStream resourceStream;

    /**
     * Column and row cursors that drawFrame rewrites for every op.
     */
    static int colIndex2;
    static int loadFrame;

    static Graphics graphics;


    // -----------------------------------------------------------------------------
// Per-frame draw operations (compressed opcode stream).
// -----------------------------------------------------------------------------
    private void setLayout(int pos, int originX, int originY, int cellW, int cellH, int spacingX, int spacingY) {
        this.originX = originX;
        this.originY = originY;
        this.cellW = cellW;
        this.cellH = cellH;
        this.spacingX = spacingX;
        this.spacingY = spacingY;
        // Must follow the spacing assignments, because readHeader derives the clip size from
        // spacingX and spacingY.
        readHeader(pos);
    }

    /**
     * Reads three little-endian 16-bit values (op count, columns, rows) and leaves scriptPos on
     * the first op. Example: bytes 03 00 0A 00 05 00 give 3 ops on a 10x5 grid, which is a 20x10
     * clip at the default pitch of 2.
     */
    private void readHeader(int scriptPos) {
        opIndex = 0;
        finished2 = false;
        this.scriptPos = scriptPos;
        opCount = scriptData[this.scriptPos++] & 0xFF;
        opCount |= (scriptData[this.scriptPos++] & 0xFF) << 8;
        cols = scriptData[this.scriptPos++] & 0xFF;
        cols |= (scriptData[this.scriptPos++] & 0xFF) << 8;
        rows = scriptData[this.scriptPos++] & 0xFF;
        rows |= (scriptData[this.scriptPos++] & 0xFF) << 8;
        clipW = cols * spacingX;
        clipH = rows * spacingY;
    }

    private void drawFrame(int id, int index, boolean animate) {
        // A cue fires only on the call whose op number equals index. animate starts it (id 7 also
        // configures particles first), and otherwise ids 2, 6 and 11 are stopped.
        if (opIndex == index) {
            if (animate)
                switch (id) {
                    case 7:

                        configureParticles(2, 6, 236, 22, 0xFFE1AB, 0, false, 600, 0, 360, 2000, 0);

                        startCue(id, 1, 100);
                        break;

                    default:
                        startCue(id, 1, 50);
                        break;
                }
            else {
                switch (id) {
                    case 2:
                        stopCue(id, 100, 2);
                        break;
                    case 6:
                        stopCue(id, 100, 2);
                        break;
                    case 11:
                        stopCue(id, 100, 2);
                        break;
                }
            }
        }

        graphics.setClip(originX, originY, clipW, clipH);

        // Reached only when called after the ops are used up; the decrement offsets the increment
        // below, so opIndex stays at opCount.
        if (opIndex >= opCount) {
            finished2 = true;
            opIndex--;
        }

        int remaining;
        switch (scriptData[scriptPos++] & 0xFF) {
            // Op 1: one palette index byte, then every cell of the grid is filled with that
            // colour.
            case 1:
                graphics.setColor(palette[scriptData[scriptPos++]]);
                for (loadFrame = 0; loadFrame < rows; loadFrame++) {
                    for (colIndex2 = 0; colIndex2 < cols; colIndex2++) {
                        graphics.fillRect(originX + colIndex2 * spacingX,
                                originY + loadFrame * spacingY,
                                cellW, cellH);
                    }
                }
                break;
            // Op 2: a 16-bit byte count, then one byte per run. A run crossing the row end is
            // split across rows, so it touches at most three rows. Example with cols=10 and the
            // cursor at 8: a run of 5 fills cells 8-9, then cells 0-2 of the next row, leaving the
            // cursor at 3.
            case 2:
                // run-length encoded cells: top 2 bits color, low 6 bits run length
                remaining = (scriptData[scriptPos++] & 0xFF) |
                        (scriptData[scriptPos++] & 0xFF) << 8;
                colIndex2 = 0;
                loadFrame = 0;
                while (remaining-- > 0) {
                    colorIndex = scriptData[scriptPos++] & 0xFF;
                    graphics.setColor(palette[colorIndex >> 6]);
                    int run = colorIndex & 0x3F;
                    int first;
                    if (colIndex2 + run >= cols) {
                        first = cols - colIndex2;
                        graphics.fillRect(originX + colIndex2 * spacingX,
                                originY + loadFrame
                                        * spacingY,
                                cellW * first, cellH);
                        colIndex2 = 0;
                        loadFrame++;
                        int second = run - first;
                        graphics.fillRect(originX + colIndex2 * spacingX,
                                originY + loadFrame
                                        * spacingY,
                                cellW * second, cellH);
                        colIndex2 += second;
                        // Only a second piece of cols or more gets here. With cols=10, cursor 8
                        // and run 63, the 61-cell piece is drawn as one rect confined by the clip,
                        // and the 51 cells past the row end go on the row after.
                        if (colIndex2 >= cols) {
                            int third = colIndex2 - cols;
                            colIndex2 = 0;
                            loadFrame++;
                            graphics.fillRect(originX + colIndex2 * spacingX,
                                    originY + loadFrame * spacingY,
                                    cellW * third,
                                    cellH);
                            colIndex2 += third;
                        }
                    } else {
                        graphics.fillRect(originX + colIndex2 * spacingX,
                                originY + loadFrame * spacingY,
                                cellW * run, cellH);
                        colIndex2 += run;
                    }
                }
                break;
            // Op 3: the low six bits advance the column from the previous cell, and one wrap
            // subtracts cols once. Example: cols=10, cursor 7, advance 5 lands on column 2 of the
            // next row. An advance of 0 paints the current cell.
            case 3:
                // single cells: top 2 bits color, low 6 bits column skip
                remaining = (scriptData[scriptPos++] & 0xFF) |
                        (scriptData[scriptPos++] & 0xFF) << 8;
                colIndex2 = 0;
                loadFrame = 0;
                while (remaining-- > 0) {
                    colorIndex = scriptData[scriptPos++] & 0xFF;
                    graphics.setColor(palette[colorIndex >> 6]);
                    colIndex2 += colorIndex & 0x3F;
                    if (colIndex2 >= cols) {
                        colIndex2 -= cols;
                        loadFrame++;
                    }
                    graphics.fillRect(originX + colIndex2 * spacingX,
                            originY + loadFrame * spacingY,
                            cellW, cellH);
                }
                break;
        }

        // One op per call; stepScript checks finished2 to decide when to load the next header.
        opIndex++;
        if (opIndex >= opCount) {
            finished2 = true;
        }
    }


    /**
     * Sets frame 0 of the table at frameBase and reads that entry's 32-bit offset. setLayout then
     * stores the geometry that later headers reuse.
     */
    private void startScript(int frameBase, int originX, int originY, int cellW, int cellH, int spacingX, int spacingY) {
        this.frameBase = frameBase;
        frameIndex = 0;
        ended = false;

        setLayout((frameData[this.frameBase + frameIndex * 4 + 1] & 0xFF) |
                (frameData[this.frameBase + frameIndex * 4 + 2] & 0xFF) << 8
                | (frameData[this.frameBase + frameIndex * 4 + 3] & 0xFF) << 16 |
                (frameData[this.frameBase + frameIndex * 4 + 4] & 0xFF) << 24,
                originX, originY, cellW, cellH, spacingX, spacingY);
    }

    private void restartScript() {
        // An index of -1 never matches opIndex, which is not negative at that check, so this
        // advances one op without any cue.
        stepScript(0, -1, true);
    }

    private void stepScript(int id, int index, boolean animate) {
        // Once the table has jumped to a negative target, later calls draw nothing.
        if (ended) return;

        drawFrame(id, index, animate);
        if (!finished2) return;
        frameIndex++;

        // After the last entry, the byte following it is a signed jump. Example: count 3, so
        // entries sit at +1..+12 and the byte at frameBase+13 is read. A value of 0 loops back to
        // the first entry, and a negative one ends the script.
        if (frameIndex >= frameData[frameBase]) {
            frameIndex = frameData[frameBase + frameIndex * 4 + 1];
            if (frameIndex < 0) {
                ended = true;
                return;
            }
        }

        // Only the header is re-read, so the grid keeps the geometry from the last setLayout.
        readHeader((frameData[frameBase + frameIndex * 4 + 1] & 0xFF) |
                (frameData[frameBase + frameIndex * 4 + 2] & 0xFF) << 8
                | (frameData[frameBase + frameIndex * 4 + 3] & 0xFF) << 16 |
                (frameData[frameBase + frameIndex * 4 + 4] & 0xFF) << 24);
    }

    private int loadPak(String currentName, int currentIndex) {
        // Same pack name and index means the arrays already hold this entry, so it returns 1
        // without reading.
        if (this.currentName.compareTo(currentName) == 0 && this.currentIndex == currentIndex)
            return 1;
        this.currentName = currentName;
        this.currentIndex = currentIndex;
        try {
            // Releasing the old arrays and collecting before allocating keeps both copies from
            // being held at once.
            scriptData = null;
            frameData = null;
            System.gc();
            openResource(currentName);
            selectIndex(currentIndex);
            // Two little-endian 32-bit sizes, frame block first, which is also the order of the
            // blocks that follow.
            int frameSize = (resourceStream.read() & 0xFF) | (resourceStream.read() & 0xFF) << 8
                    | (resourceStream.read() & 0xFF) << 16 | (resourceStream.read() & 0xFF) << 24;
            int scriptSize = (resourceStream.read() & 0xFF) | (resourceStream.read() & 0xFF) << 8
                    | (resourceStream.read() & 0xFF) << 16 | (resourceStream.read() & 0xFF) << 24;
            if (scriptData != null) scriptData = null;
            scriptData = new byte[scriptSize];
            if (frameData != null) frameData = null;
            frameData = new byte[frameSize];
            // A short read returns -1; an exception is swallowed and the method still returns 1.
            if (resourceStream.read(frameData, 0, frameSize) != frameSize) return -1;
            System.gc();
            if (resourceStream.read(scriptData, 0, scriptSize) != scriptSize) return -1;
            System.gc();
            syncTime();
            System.gc();
        } catch (Exception _ex) {
        }
        System.gc();
        return 1;
    }

    private void enterMode(int mode) {
        // Modes 0, 2, 4 and 6 set brakeActive and draw a sprite and a number. Any other mode shows
        // stringTable[29 + mode] decoded as ISO8859_1, with every segment forced to colour digit
        // 0.
        if (mode != 0 && mode != 2 && mode != 4 && mode != 6)
        {
            try {
                layoutText(new String(stringTable[29 + mode], "ISO8859_1"), 4, 0);
            } catch (UnsupportedEncodingException e) {
                return;
            }
        } else {
            brakeActive = true;
            if (mode == 0) {
                arrowSprite.drawSprite(56, 6, 2, 3, 25, 0);
                drawNumber(500000L, false, 30);
            }
            if (mode == 2) {
                arrowSprite.drawSprite(56, 6, 2, 3, 25, 0);
                drawNumber(1000000L, false, 30);
            }
            if (mode == 4) {
                arrowSprite.drawSprite(56, 6, 2, 3, 25, 0);
                drawNumber(50000L, false, 30);
            }
            if (mode == 6) {
                arrowSprite.drawSprite(56, 6, 2, 3, 26, 0);
                drawNumber(2L, false, 75);
            }
        }
    }

    private void showMessage(String message) {
        // -1 keeps each segment's own colour digit.
        layoutText(message, 4, -1);
    }

    static int ammo;
    static int baseY;
    static int charCount;
    static int cursorX;
    static int actionCode;

    /**
     * Text format: at most one '\n' splits it into two lines. Each line begins with two
     * characters, the second being L, C or R (anything else stays left). Then come plain runs and
     * <dtext> segments, where d is a colour digit. Each line holds at most five segments.
     */
    private static void layoutText(String text, int offsetY, int colorOverride) {

        // line grid: up to 2 lines of 5 segments each
        String[][] lines = new String[2][];
        String[] lineText = {"", ""};
        int[] alignments = new int[2];

        lines[0] = new String[5];
        lines[1] = new String[5];

        // split at the first '\n' into one or two lines
        String[] parts = new String[]{null, null};

        lineCount = text.indexOf('\n');
        if (lineCount >= 0) {
            parts[0] = text.substring(0, lineCount);
            parts[1] = text.substring(lineCount + 1, text.length());
            lineCount = 2;
        } else {
            parts[0] = text.substring(0, text.length());
            lineCount = 1;
        }

        // extract alignment prefix 'L/C/R'
        for (int idx = 0; idx < lineCount; idx++) {
            // Requires every line to have at least two characters.
            ammo = parts[idx].charAt(1);
            if (ammo == 'L')
                alignments[idx] = 0;
            if (ammo == 'C')
                alignments[idx] = 1;
            if (ammo == 'R')
                alignments[idx] = 2;

            parts[idx] = parts[idx].substring(2, parts[idx].length());
        }

        // populate line grid with segments; plain text gets color digit "0"
        for (int idx = 0; idx < lineCount; idx++) {
            ammo = 0;
            baseY = 0;

            boolean done = false;

            while (!done) {
                // Example: after the prefix, "<2Hi> there" yields the segments "2Hi" and "0
                // there". The plain run before a '<' is stored only when it is non-empty.
                charCount = parts[idx].indexOf('<', baseY);
                if (charCount >= 0 && charCount != baseY) {
                    lines[idx][ammo] = (new StringBuffer()).append("0")
                            .append(parts[idx].substring(baseY, charCount)).toString();
                    ammo++;
                    baseY = charCount;
                }

                if (charCount >= 0) {
                    cursorX = parts[idx].indexOf('>', charCount);
                    lines[idx][ammo] = parts[idx].substring(charCount + 1, cursorX);
                    ammo++;
                    baseY = cursorX + 1;
                } else {
                    lines[idx][ammo] = (new StringBuffer()).append("0")
                            .append(parts[idx].substring(baseY, parts[idx].length())).toString();
                    done = true;
                }
            }
        }

        // join the visible text of each line for measuring
        for (int lineIdx = 0; lineIdx < lineCount; lineIdx++) {
            for (int segIdx = 0; segIdx < 5; segIdx++) {
                // Strips the colour digits so the width is measured on visible text only; empty
                // segments, which are one character long, are skipped.
                if (lines[lineIdx][segIdx] != null && lines[lineIdx][segIdx].length() > 1) {
                    lineText[lineIdx] = (new StringBuffer()).append(lineText[lineIdx])
                            .append(lines[lineIdx][segIdx].substring(1, lines[lineIdx][segIdx].length()))
                            .toString();
                }
            }
        }

        // first line starts lower when there is only one line
        baseY = lineCount != 1 ? 2 : 8;
        baseY += offsetY;

        for (int lineIdx = 0; lineIdx < lineCount; lineIdx++) {
            // Measured with font 0 on a 240-pixel width. Centre gives 120 - width/2 (a width of 60
            // starts at 90), and right gives 240 - width.
            ammo = measureText(lineText[lineIdx], 0, 5);
            if (alignments[lineIdx] == 0) {
                charCount = 0;
            } else if (alignments[lineIdx] == 1) {
                charCount = 240 / 2 - ammo / 2;
            } else if (alignments[lineIdx] == 2) {
                charCount = 240 - ammo;
            }

            for (int segIdx = 0; segIdx < 5; segIdx++) {
                if (lines[lineIdx][segIdx] != null && lines[lineIdx][segIdx].length() > 1) {
                    // The drawn colour is image 5 plus the digit, or 5 plus colorOverride. Each
                    // drawText return value advances x to the next segment.
                    actionCode = Integer.parseInt(lines[lineIdx][segIdx].substring(0, 1));
                    if (colorOverride != -1) {
                        actionCode = colorOverride;
                    }
                    String s1 = lines[lineIdx][segIdx].substring(1, lines[lineIdx][segIdx].length());
                    // 20 sets neither the horizontal nor the vertical bits drawGlyphs tests, so x
                    // and y are used as given.
                    charCount += drawText(s1, 0, 5 + actionCode, charCount, baseY, 20);
                }
            }

            baseY += glyphMetrics[0][1];
        }

    }

    /**
     * Entry 0 of FONT.pak holds three font records. Each has a code count, the highest code (the
     * map length is that value + 1), three metrics, and then the codes in glyph order. The i-th
     * code maps to glyph i, and every other code stays -1. Returns -1 if reading throws.
     */
    private static int loadFont() {
        if (glyphMaps != null)
            glyphMaps = null;
        glyphMaps = new short[3][];
        if (glyphMetrics != null)
            glyphMetrics = null;
        glyphMetrics = new short[3][3];
        String path = "/FONT.pak";
        openResource(path);
        selectIndex(0);
        try {
            for (int font = 0; font < 3; font++) {
                short mapCount = (short) ((resourceStream.read() & 0xFF) | (resourceStream.read() & 0xFF) << 8);
                if (glyphMaps[font] != null)
                    glyphMaps[font] = null;
                glyphMaps[font] = new short[((resourceStream.read() & 0xFF) | (resourceStream.read() & 0xFF) << 8) + 1];
                for (int m = 0; m < 3; m++)
                    glyphMetrics[font][m] = (short) ((resourceStream.read() & 0xFF) |
                            (resourceStream.read() & 0xFF) << 8);
                for (int m = 0; m < glyphMaps[font].length; m++)
                    glyphMaps[font][m] = -1;
                for (int m = 0; m < mapCount; m++)
                    glyphMaps[font][(resourceStream.read() & 0xFF) | (resourceStream.read() & 0xFF) << 8] = (short) m;

            }
        } catch (Exception exception) {
            return -1;
        }
        syncTime();
        System.gc();
        return 1;
    }

    private static int drawText(String text, int font, int color, int x, int y, int anchor) {
        return drawTextAt(text, font, color, x, y, anchor, -1);
    }

    private static int drawTextAt(String text, int font, int color, int x, int y, int anchor, int highlight) {
        // Each char keeps only its low 8 bits, so codes above 255 wrap.
        byte[] bytes = new byte[text.length()];
        for (int idx = 0; idx < text.length(); idx++) {
            bytes[idx] = (byte) text.charAt(idx);
        }
        return drawGlyphs(bytes, font, color, x, y, anchor, highlight);
    }

    private static int measureText(String text, int font, int color) {
        byte[] bytes = new byte[text.length()];
        for (int idx = 0; idx < text.length(); idx++) {
            bytes[idx] = (byte) text.charAt(idx);
        }
        short[] map = glyphMaps[font];
        short[] metrics = glyphMetrics[font];
        // Unlike drawGlyphs, it has no bounds substitution or newline handling. The total also
        // includes the gap after the last glyph, which drawGlyphs leaves out of its return value.
        // The do-while reads the first byte, so text must not be empty.
        painter.imageIndex = color;
        painter.setAnimation(font);
        int pos = 0;
        int width = 0;
        do {
            int ch = bytes[pos] & 0xff;
            if (map[ch] >= 0) {
                painter.loadFrameWidth(map[ch]);
                width += painter.frameWidth + metrics[0];
            } else {
                width += metrics[2];
            }
            pos++;
        } while (pos < bytes.length);
        return width;
    }


    // -----------------------------------------------------------------------------
    private static int drawBytes(byte[] bytes, int font, int color, int x, int y, int anchor) {
        return drawGlyphs(bytes, font, color, x, y, anchor, -1);
    }

    /**
     * The anchor bits match the MIDP Graphics values: 0x20 bottom, 0x2 vertical centre, 8 right, 1
     * horizontal centre. Each line is measured first and then drawn, and x is shifted for that
     * line only.
     */
    private static int drawGlyphs(byte[] bytes, int font, int color, int x, int y, int anchor, int highlight) {
        short[] map = glyphMaps[font];
        short[] metrics = glyphMetrics[font];
        int lineWidth = 0;
        int glyphIndex = 0;
        painter.imageIndex = color;
        painter.setAnimation(font);
        int pos = 0;
        int textHeight = metrics[1];
        // The height starts at one line and adds a line per byte 10. Example: "ab\ncd" is 2 *
        // metrics[1] tall.
        do {
            if ((bytes[pos] & 0xff) == 10)
                textHeight += metrics[1];
            pos++;
        } while (pos < bytes.length);
        if ((anchor & 0x20) != 0) {
            y -= textHeight;
        } else if ((anchor & 0x2) != 0) {
            y -= textHeight >> 1;
        }
        pos = 0;
        while (pos < bytes.length) {
            // measure the current line
            lineWidth = 0;
            int scan = pos;
            int ch;
            do {
                ch = bytes[scan] & 0xff;
                // Codes outside the map are replaced with 63 in both passes, so measuring and
                // drawing agree.
                if (ch >= map.length || ch < 0)
                    ch = 63;
                if (map[ch] >= 0) {
                    painter.loadFrameWidth(map[ch]);
                    lineWidth += painter.frameWidth + metrics[0];
                } else if (ch != 10)
                    lineWidth += metrics[2];
                scan++;
            } while (ch != 10 && scan < bytes.length);

            int penX = x;
            if ((anchor & 8) != 0)
                penX -= lineWidth - 1;
            else if ((anchor & 1) != 0)
                penX -= lineWidth >> 1;

            // draw the current line
            int drawn;
            do {
                drawn = bytes[pos++] & 0xff;
                if (drawn >= map.length || drawn < 0)
                    drawn = 63;
                if (map[drawn] >= 0) {
                    painter.loadFrameWidth(map[drawn]);
                    if (!audioMuted) {
                        // glyphIndex counts drawn glyphs across all lines, not bytes; the glyph
                        // equal to highlight uses image 6.
                        if (highlight != -1) {
                            int k4;
                            if (glyphIndex == highlight)
                                k4 = 6;
                            else
                                k4 = color;
                            painter.imageIndex = k4;
                        }
                        painter.drawAt(penX, y);
                    } else if (glyphIndex < pakFlags.length) {
                        int l4;
                        if (!pakFlags[glyphIndex] && glyphIndex != lastIndex - 1)
                            l4 = 7;
                        else
                            l4 = 5;
                        painter.imageIndex = l4;
                        if (pos != lastIndex || pos == lastIndex && lastLineFlag)
                            painter.drawAt(penX, y);
                    }
                    glyphIndex++;
                    penX += painter.frameWidth + metrics[0];
                } else {
                    penX += metrics[2];
                }
            } while (drawn != 10 && pos < bytes.length);
            y += metrics[1];
        }
        // Width of the last line minus the trailing gap, which layoutText adds to x for each
        // segment.
        return lineWidth - metrics[0];
    }

}
