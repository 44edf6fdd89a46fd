/*
 * Runs a game canvas whose thread repaints in a loop, so that each paint updates the frame timing,
 * calls tick() and then snapshots the key states. Key events write per-button state into
 * hiScoreBytes: a positive count while held, the count negated on release. updateKeyStates copies
 * that state into inputBuffer once per frame, so tick reads the state captured at the end of the
 * previous paint. Text is a list of byte-array parts whose count sits in text[0][0]. It is drawn
 * with glyph tables read from the "/f" pack, and music clips are read lazily from "/BGM.pak". Both
 * packs go through one shared stream and a cached header table, so only one resource can be open
 * at a time.
 */
import com.samsung.util.AudioClip;
import com.samsung.util.Vibration;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every method shares the same fields and at most one instance is meant to
 * draw at a time.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
   
    static int level;
    static int subLevel;
    
    /**
     * Index 27 is set when drawMarkupText fills the top bar instead of drawing, and cleared once
     * text is drawn; index 4 is set when the menu toggles sound.
     */
    static boolean[] eventFlags = new boolean[38];
    /**
     * Index CNT_MODE_SELECT holds the options-menu selection, kept in the range 0..4.
     */
    static int[] counters = new int[31];
    public static final int CNT_MODE_SELECT = 6;
    static boolean fastMode = false;
    static long lastFrameTime = -1;


static byte[] keyBuffer;

/**
 * Starts sprite draws from bufferC and buttonSprites at a given position; the markup digits and
 * the menu arrows use it.
 */
static TileCursor assetState;
static TileCursor auxCursor;


static String currentLabel;
/**
 * drawMarkupText reads index 3 to decide whether '[' fills the bar, and sets index 4 to 390 when
 * blinking starts while index 3 is 0.
 */
static int[] achievementCounts = new int[18];
/**
 * The parity of config[10] decides whether blinking glyphs are drawn on a given frame.
 */
static byte[] config = new byte[57];

static boolean optionFlag;
static boolean statusFlag;

static boolean debugLog = false;
static boolean debugHud;
static boolean bonusRound = false;

static boolean inputFlag;

static TileSetData spriteSet = null;
static TileSetData bufferC;

static byte[][] frameData;
static Image[] images;
static int frameIndex;

static TileSetData fontSprites;
static TileCursor fontCursor;

// per font: glyph frame index for each character code, -1 where the font has no glyph
static short[][] animFrames2;
// per font: character spacing, line height and width of a missing glyph
static short[][] animFramesB;

static final byte[] numberPad;
static final byte[] thousandsSeparator;
static final byte[][] digitGlyphs;
/**
 * Scratch array for appendNumber; digits are written right to left and its last slot always holds
 * numberPad.
 */
static byte[][] numberBuffer;
/**
 * Shared part list used by drawText, so each drawText call overwrites the previous one's content.
 */
static byte[][] textBuffer;
static byte[][][] textHistory;
static byte[][] historyTemp;

/**
 * Number of filled history slots, capped at 4 by pushTextHistory.
 */
static int historyCount;
/**
 * 0 means muted; the menu toggles between 0 and 99, and the value is passed as the play volume.
 */
static int soundVolume;
/**
 * playClip does nothing while this is false; setSoundMode keeps it in step with soundVolume.
 */
static boolean packetReady;
/**
 * When sound is re-enabled, setSoundMode replays this clip with musicParam, but only if it is
 * above 0.
 */
static int currentMusic;
static int musicParam;
public static AudioClip currentClip;
public static AudioClip[] clips;
/**
 * Header table of the currently opened pack: entry offsets are relative to the end of the header,
 * headerSize is 2 + 4 bytes per entry, and sizes are differences of consecutive offsets.
 */
static InputStream resourceStream;
static String resourcePath;
static int entryCount;
static int[] entryOffsets;
static int headerSize;
static int[] entrySizes;


static boolean repaintPending;
static int animCounter;


/**
 * paint skips the frame when this and pauseFlag are both set.
 */
static boolean audioReady;

/**
 * Besides its name, it is reused as a loop index and as the last mapped button by run, keyPressed,
 * keyReleased and updateKeyStates.
 */
static byte audioVolume;

/**
 * The thread loop in run keeps going while this is non-negative; paint and drawMenu branch on its
 * ranges.
 */
static byte gameState;

static boolean pauseFlag;





static Random random;

static Graphics graphics;
static boolean vibrateOn;

/**
 * Per-frame snapshot of hiScoreBytes: positive is the number of frames held, negative means
 * released since the last snapshot, 0 is idle.
 */
static byte[] inputBuffer;

/**
 * Live button state indexed by mapKeyToButton's result, written by key events and aged by
 * updateKeyStates.
 */
static byte[] hiScoreBytes;

static TileSetData buttonSprites;

private static Command backCommand;

private static Command cmdHelp;
private static Command cmdExit;
/**
 * cmdSelect and cmdCancel are the commands currently attached as soft keys; setSoftKeys swaps
 * them.
 */
private static Command cmdSelect;
private static Command cmdCancel;
private static Command cmdContinue;



static boolean connected;


static boolean creditsShown;

    /**
     * Reads entry 0 of "/f": for each of two fonts, a 16-bit glyph count, a 16-bit highest
     * character code, three 16-bit metrics, then one 16-bit character code per glyph, where glyph
     * i gets frame i. Returns -1 on a read failure without closing the stream, otherwise 1.
     */
    private static int loadGlyphTables() {
        animFrames2 = new short[2][];
        animFramesB = new short[2][3];
        openResource("/f");
        seekEntry(0);
        int font = 0;
        try {
            for (; font < 2; font++) {
                // Values are little-endian: the low byte is read first, the high byte second.
                short glyphCount = (short) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
                // One slot is added so the highest code itself is a valid index; for example, a
                // highest code of 255 gives a map of length 256.
                animFrames2[font] = new short[(resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8) + 1];
                for (int i = 0; i < 3; i++) {
                    animFramesB[font][i] = (short) (resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8);
                }
                // -1 marks a character with no glyph, which drawMarkupText advances by metrics[2]
                // instead of drawing.
                for (int i = 0; i < animFrames2[font].length; i++) {
                    animFrames2[font][i] = -1;
                }
                for (int i = 0; i < glyphCount; i++) {
                    animFrames2[font][resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8] = (short) i;
                }
            }
        } catch (Exception e) {
            return -1;
        }
        closeResource();
        System.gc();
        return 1;
    }

    /**
     * Always returns 1; fontCursor is bound to the loaded set and is what drawMarkupText draws
     * glyphs with.
     */
    private static int createFontSprites(String path, int index) {
        fontSprites = new TileSetData();
        fontSprites.load(path, index, true, true);
        fontCursor = new TileCursor();
        fontCursor.tileSet = fontSprites;
        return 1;
    }

    // rotates the four history slots; the oldest one is reused as the newest
    private static void pushTextHistory() {
        if (historyCount < 4) {
            historyCount++;
        }
        // The oldest slot's arrays are reused as the new textHistory[0], so the caller must
        // overwrite it after pushing.
        historyTemp = textHistory[3];
        for (int i = 3; i > 0; i--) {
            textHistory[i] = textHistory[i - 1];
        }
        textHistory[0] = historyTemp;
    }

    /**
     * Counts from the oldest filled slot: with historyCount 3, age 0 returns slot 2 and age 2
     * returns slot 0. An age of historyCount or more returns null.
     */
    private static byte[][] getTextHistory(int age) {
        if (historyCount > age) {
            return textHistory[historyCount - 1 - age];
        }
        return null;
    }

    // text[0][0] holds the number of parts stored in text[1..]
    private static void clearText(byte[][] text) {
        if (text[0] == null) {
            text[0] = new byte[1];
        }
        text[0][0] = 0;
    }

    /**
     * Builds the digit parts right to left in numberBuffer, framed by numberPad on both sides,
     * then appends them. Negative values are ignored. Grouped 12345 traces to
     * pad,1,2,separator,3,4,5,pad, because the separator is inserted after every third digit only
     * while digits remain.
     */
    private static void appendNumber(byte[][] text, long value, boolean grouped) {
        if (value < 0L) {
            return;
        }
        int pos = numberBuffer.length - 2;
        int digits = 0;
        numberBuffer[numberBuffer.length - 1] = numberPad;
        do {
            numberBuffer[pos--] = digitGlyphs[(int) (value % 10L)];
            value /= 10L;
            digits++;
            if (grouped && digits % 3 == 0 && value > 0L) {
                numberBuffer[pos--] = thousandsSeparator;
            }
        } while (value != 0L && pos >= 0);
        numberBuffer[pos] = numberPad;
        // Copying stops once text holds text.length-2 parts, so a long number is cut off at the
        // right when the list is nearly full.
        for (; text[0][0] < text.length - 2 && pos < numberBuffer.length; pos++) {
            text[++text[0][0]] = numberBuffer[pos];
        }
    }

    /**
     * A null part is ignored, and a full list (text.length-2 parts) silently drops the part.
     */
    private static void appendText(byte[][] text, byte[] part) {
        if (part != null && text[0][0] < text.length - 2) {
            text[++text[0][0]] = part;
        }
    }

    // returns the character at the given position across all parts, or '\u007f' past the end
    private static char charAt(byte[][] text, int index) {
        int start = 0;
        int part = 1;
        while (part <= text[0][0]) {
            if (start + text[part].length <= index) {
                start += text[part].length;
                part++;
                continue;
            }
            int ch = text[part][index - start];
            if (ch < 0) {
                ch += 256;
            }
            return (char) ch;
        }
        return '\u007f';
    }

    /**
     * Wraps one byte array in textBuffer so that it can use the markup drawing path.
     */
    private static int drawText(byte[] text, int font, int color, int x, int y, int anchor) {
        clearText(textBuffer);
        appendText(textBuffer, text);
        return drawMarkupText(textBuffer, font, color, x, y, anchor);
    }

    /*
     * Draws text line by line. Markup: '|' outlines and '[' fills the top bar, '}' toggles blinking,
     * '$' toggles small digit glyphs, '#C', '#R' and '#L' at the start of a line set its alignment,
     * '<' followed by a digit switches the colour and '>' restores it.
     * Returns the width of the last line.
     */
    private static int drawMarkupText(byte[][] text, int font, int color, int x, int y, int anchor) {
        // Returns -1 for a null or empty list, without drawing.
        if (text != null && text.length > 0) {
            short[] glyphMap = animFrames2[font];
            short[] metrics = animFramesB[font];
            // Height starts at one line and grows by one line per '\n' found in the first pass.
            int textHeight = metrics[1];
            int lineWidth = 0;
            int startX = x;
            int startAnchor = anchor;
            int blinking = 0;
            int digitMode = 0;
            fontCursor.palette = color;
            fontCursor.selectFont(font);
            char ch;
            // The first pass only counts lines and handles the bar markers. A '[' returns 0
            // without drawing any text while achievementCounts[3] is at most 100; above that, it
            // only changes the colour.
            for (int i = 0; (ch = charAt(text, i)) != '\u007f'; i++) {
                if (ch == '\n') {
                    textHeight += metrics[1];
                }
                if (ch == '|' || ch == '[') {
                    graphics.setColor(16756778);
                    if (ch == '|') {
                        graphics.drawRect(0, 0, 127, 17);
                    } else if (achievementCounts[3] <= 100) {
                        graphics.fillRect(0, 0, 127, 17);
                        eventFlags[27] = true;
                        return 0;
                    }
                }
            }
            // Uses the standard Graphics anchor bits: BOTTOM (0x20) moves y up by the whole text
            // height and VCENTER (2) by half of it.
            if ((anchor & 0x20) != 0) {
                y -= textHeight;
            } else if ((anchor & 2) != 0) {
                y -= textHeight >> 1;
            }
            eventFlags[27] = false;
            int lineColumn = 0;
            char c1 = '\0';
            int lineStart = 0;
            int pos = 0;
            // The second pass measures characters up to '\n' or the end marker, then draws from
            // lineStart up to that point. The markers | { [ } ] neither add width nor count as a
            // column.
            while (c1 != '\u007f') {
                if ((c1 = charAt(text, pos)) != '|' && c1 != '{' && c1 != '[' && c1 != '}' && c1 != ']') {
                    if (c1 != '$') {
                        if (c1 != '\n' && c1 != '\u007f') {
                            // measure the current line
                            if (c1 != '>') {
                                if (c1 == '<') {
                                    // Skips the colour digit that follows '<', so it adds no
                                    // width.
                                    pos++;
                                } else if (lineColumn == 0 && c1 == '#') {
                                    pos++;
                                    char align = charAt(text, pos);
                                    if (align == 'C') {
                                        anchor = 1;
                                        x = 64;
                                    } else if (align == 'R') {
                                        anchor = 8;
                                        x = 128;
                                    } else if (align == 'L') {
                                        anchor = 4;
                                        x = 0;
                                    }
                                } else if (digitMode != 0 && (c1 == ',' || c1 == '+' || c1 == 'x' || c1 >= '0' && c1 <= '9')) {
                                    // In digit mode digits, '+' and 'x' measure 6 pixels and ','
                                    // measures 3, matching the advances used when drawing.
                                    if (c1 == ',') {
                                        lineWidth += 3;
                                    } else {
                                        lineWidth += 6;
                                    }
                                } else if (glyphMap[c1] >= 0) {
                                    fontCursor.setFrame(glyphMap[c1]);
                                    lineWidth += fontCursor.frameWidth + metrics[0];
                                } else {
                                    lineWidth += metrics[2];
                                }
                            }
                        } else {
                            // end of line: draw it
                            int drawnCount = 0;
                            int digitDraw = 0;
                            if ((anchor & 8) != 0) {
                                x -= lineWidth;
                            } else if ((anchor & 1) != 0) {
                                x -= lineWidth >> 1;
                            }
                            for (; lineStart < pos; lineStart++) {
                                char a2 = charAt(text, lineStart);
                                if (a2 != '|' && a2 != '[' && a2 != '{' && a2 != ']' && a2 != '\0') {
                                    // drawnCount is decremented so '}' does not count as a drawn
                                    // character when testing for a leading '#'. Blinking carries
                                    // across lines.
                                    if (a2 == '}') {
                                        blinking = blinking == 0 ? 1 : 0;
                                        drawnCount--;
                                        if (blinking != 0 && achievementCounts[3] == 0) {
                                            achievementCounts[4] = 390;
                                        }
                                    } else if (a2 != '$') {
                                        // The alignment letter after '#' is skipped here, because
                                        // the measuring pass already applied it.
                                        if (drawnCount == 0 && a2 == '#') {
                                            lineStart++;
                                        } else if (a2 == '<') {
                                            lineStart++;
                                            // The digit's parity picks palette 6 or 7: '<0' gives
                                            // 6, '<1' gives 7, '<2' gives 6 again.
                                            fontCursor.palette = 6 + (charAt(text, lineStart) - 48 & 1);
                                        } else if (a2 == '>') {
                                            fontCursor.palette = color;
                                        } else if (glyphMap[a2] >= 0) {
                                            if (digitDraw != 0 && (a2 == ',' || a2 == '+' || a2 == 'x'
                                                    || a2 >= '0' && a2 <= '9')) {
                                                // Advances before drawing the small glyph; a comma
                                                // then steps back 3, so its net advance is 3, as
                                                // measured.
                                                x += 6;
                                                if (a2 >= '0' && a2 <= '9') {
                                                    assetState.start(x, y - 1, bufferC, 3, 5 + a2 - 48, 0);
                                                } else if (a2 == '+') {
                                                    assetState.start(x, y - 1, bufferC, 3, 25, 0);
                                                } else if (a2 == 'x') {
                                                    assetState.start(x, y - 1, bufferC, 3, 26, 0);
                                                } else if (a2 == ',') {
                                                    assetState.start(x, y - 1, bufferC, 3, 27, 0);
                                                    x -= 3;
                                                }
                                            } else {
                                                fontCursor.setFrame(glyphMap[a2]);
                                                // Blinking glyphs are drawn only on frames where
                                                // config[10] is even, but they still advance x, so
                                                // the layout does not shift.
                                                if (blinking == 0 || config[10] % 2 == 0) {
                                                    fontCursor.draw(x, y);
                                                }
                                                x += fontCursor.frameWidth + metrics[0];
                                            }
                                        } else {
                                            x += metrics[2];
                                        }
                                    } else {
                                        digitDraw = digitDraw == 0 ? 1 : 0;
                                    }
                                } else {
                                    drawnCount--;
                                }
                                drawnCount++;
                            }
                            // Skips the newline character that ended the line.
                            lineStart++;
                            y += metrics[1];
                            // The width is reset only after '\n', so the value returned is the
                            // width of the final line.
                            if (c1 == '\n') {
                                lineWidth = 0;
                            }
                            lineColumn = -1;
                            // Restores the x and anchor that the alignment shift and any '#'
                            // changed for this line.
                            x = startX;
                            anchor = startAnchor;
                            digitMode = 0;
                        }
                    } else {
                        digitMode = digitMode == 0 ? 1 : 0;
                    }
                    lineColumn++;
                }
                pos++;
            }
            return lineWidth;
        }
        return -1;
    }

    /**
     * Stops every loaded clip out of the 13 slots; any failure is swallowed.
     */
    private static void stopAllClips() {
        try {
            if (clips != null) {
                for (int i = 0; i < 13; i++) {
                    if (clips[i] != null) {
                        clips[i].stop();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Volume 0 mutes and stops all clips; any other value re-enables playback and restarts
     * currentMusic.
     */
    private static void setSoundMode(int volume) {
        soundVolume = volume;
        if (volume == 0) {
            packetReady = false;
            stopAllClips();
            return;
        }
        packetReady = true;
        if (currentMusic > 0) {
            playClip(currentMusic, musicParam);
        }
    }

    /**
     * Reads the clip's bytes from entry index of "/BGM.pak" and keeps the clip in its slot, so
     * later plays reuse it.
     */
    private static void loadClip(int index) {
        if (index >= 0 && index < 13) {
            if (index >= 0 && index <= 13) {
                if (clips == null) {
                    clips = new AudioClip[13];
                }
                openResource("/BGM.pak");
                byte[] data = readEntry(index, null);
                clips[index] = new AudioClip(2, data, 0, data.length);
                System.gc();
            }
        }
    }

    /**
     * Loads the clip on first use, stops the previous current clip, then plays with the given loop
     * count at soundVolume. It does nothing when muted or when the index is outside 0..12.
     */
    private static void playClip(int index, int loops) {
        if (index >= 0 && index < 13) {
            if (index >= 0 && index <= 13) {
                if (!packetReady)
                    return;

                if (clips == null || clips[index] == null) 
                    loadClip(index);

                if(clips != null && clips[index] != null) {
                    try {
                        if(currentClip != null)
                            currentClip.stop();
                        currentClip = clips[index];
                        currentClip.play(loops, soundVolume);
                    } catch (Exception e) {}
                }
                
            }
        }
    }

    /**
     * The cache check compares references, so the header is reused only when the same String
     * object is passed again; repeated literals such as "/BGM.pak" are interned and hit the cache.
     * Always returns true, even when reading fails.
     */
    static final boolean openResource(String path) {
        if (path == resourcePath) {
            return true;
        } else {
            resourcePath = path;

            try {
                // String.class resolves the absolute path from the application's resource root.
                resourceStream = resourcePath.getClass().getResourceAsStream(path);
                entryCount = resourceStream.read() & 255 | (resourceStream.read() & 255) << 8;
                // For example, 3 entries give a header of 2 + 3*4 = 14 bytes, which is added to
                // every offset in seekEntry.
                headerSize = 2 + (entryCount << 2);
                entryOffsets = new int[entryCount];
                entrySizes = new int[entryCount];

                for (int i = 0; i < entryCount; ++i) {
                    entryOffsets[i] = resourceStream.read() & 255 | (resourceStream.read() & 255) << 8 
                    | (resourceStream.read() & 255) << 16 | (resourceStream.read() & 255) << 24;
                    if (i != 0) {
                        entrySizes[i - 1] = entryOffsets[i] - entryOffsets[i - 1];
                    }
                }

                // The stream is closed after the header is read; seekEntry reopens it for each
                // entry.
                resourceStream.close();
                resourceStream = null;
                System.gc();
            } catch (Exception e) {
            }

            return true;
        }
    }

    /**
     * Allocates a buffer of the recorded entry size when none is given, reads into it, then closes
     * the stream.
     */
    private static byte[] readEntry(int index, byte[] buffer) {
        seekEntry(index);

        try {
            if (buffer == null) {
                buffer = new byte[entrySizes[index]];
            }

            int total = 0;
            while (total < buffer.length) {
                int count = resourceStream.read(buffer, total, buffer.length - total);
                if (count < 0) {
                    break;
                }
                total += count;
            }
        } catch (Exception e) {
        }

        closeResource();
        return buffer;
    }

    /**
     * Reopens the pack and skips past the header plus the entry's offset, leaving the stream open;
     * the caller must read and then call closeResource.
     */
    static final void seekEntry(int index) {
        try {
            resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
            int offset = entryOffsets[index] + headerSize;
            while (offset > 0) {
                long skipped = resourceStream.skip(offset);
                if (skipped <= 0) {
                    if (resourceStream.read() < 0) {
                        break;
                    }
                    skipped = 1;
                }
                offset -= skipped;
            }
        } catch (Exception e) {
        }

    }

    static final void closeResource() {
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception e) {
        }
    }
    
    
    
    /**
     * Does nothing while vibration is switched off in the menu; platform errors are ignored.
     */
    private static void vibrate(int duration) {
        if(vibrateOn) {
            try {
                Vibration.start(duration, 5);
            } catch (Exception e) {
            }	
        }
    }

    /**
     * Always requests a full repaint; showNotify is called only when leaving a pause.
     */
    public final void resume() {
        if (pauseFlag) {
            pauseFlag = false;
            showNotify();
        }
        
        repaintPending = true;
        repaint();
    }

    /**
     * While set, run stops repainting and paint may return before tick.
     */
    public static void requestPause() {
        pauseFlag = true;
    }

    /**
     * Each iteration sleeps 1 ms, then repaints and waits in serviceRepaints, so paint runs
     * synchronously once per loop. A negative gameState ends the loop, releases the 16 images and
     * destroys the application.
     */
    public final void run() {
        initCanvas();
        audioReady = false;
        random = new Random(System.currentTimeMillis());
        while(gameState >= 0) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {
            }

            if (!pauseFlag && !debugFlag) {
                repaint();
                serviceRepaints();
            }
        }

        for (audioVolume = 0; audioVolume < 16; audioVolume++) {
            images[audioVolume] = null;
        }

        images = null;
        mmpinballMIDlet.instance.destroyApp(true);
    }

    public static long playTime;
    public static long bestTime;
    public static long paintDelta;

    public final void paint(Graphics g) {
        // playTime keeps the previous paint's timestamp and bestTime the current one, so
        // paintDelta is the gap between frames.
        playTime = bestTime;
        bestTime = System.currentTimeMillis();
        paintDelta = bestTime - playTime;
        // After a gap of more than 5500 ms in states 32..49, 64 or 67, hideNotify then showNotify
        // is run, as if the canvas had been hidden.
        if(paintDelta > 5500L) {
            if(gameState >= 32 && gameState <= 49) {
                hideNotify();
                showNotify();
            }
            if(gameState == 64 || gameState == 67) {
                hideNotify();
                showNotify();
            }
        }
        System.currentTimeMillis();
        // The timestamps are still updated, so the first frame after a pause does not see a huge
        // gap.
        if (audioReady && pauseFlag) {
            return;
        }
        ++animCounter;
        graphics = g;

        // tick reads inputBuffer from the end of the previous paint; updateKeyStates then takes
        // the snapshot for the next frame.
        tick();
        updateKeyStates();
        Thread.yield();
    }

    /**
     * A held key (positive) is left counting; an idle key or one whose release was not yet
     * consumed (negative) restarts at 1. For example, -5 becomes 0 and then 1.
     */
    protected final void keyPressed(int keyCode) {
        audioVolume = mapKeyToButton(keyCode);
        if (hiScoreBytes[audioVolume] > 0) {
        } else {
            if (hiScoreBytes[audioVolume] < 0) {
                hiScoreBytes[audioVolume] = 0;
            }

            if (hiScoreBytes[audioVolume] < 126) {
                ++hiScoreBytes[audioVolume];
            }

        }
    }

    /**
     * Negates the held count, for example 5 to -5, so the release survives until the next snapshot
     * even when press and release fall between two frames.
     */
    protected final void keyReleased(int keyCode) {
        audioVolume = mapKeyToButton(keyCode);
        if (hiScoreBytes[audioVolume] > 0) {
            hiScoreBytes[audioVolume] *= -1;
        }
    }

    /**
     * Keypad codes are ASCII ('0'..'9', '*' is 42, '#' is 35). Keys 2, 8, 4, 6 and 5 map to the
     * same buttons as codes -1 to -5, so both key sets drive the same input. Unknown keys map to
     * 0.
     */
    private static byte mapKeyToButton(int keyCode) {
        switch(keyCode) {
        case -7:
            return 14;
        case -6:
            return 13;
        case -5:
            return 5;
        case -4:
            return 4;
        case -3:
            return 3;
        case -2:
            return 2;
        case -1:
            return 1;
        case 35:
            return 12;
        case 42:
            return 11;
        case 48:
            return 6;
        case 49:
            return 7;
        case 50:
            return 1;
        case 51:
            return 8;
        case 52:
            return 3;
        case 53:
            return 5;
        case 54:
            return 4;
        case 55:
            return 9;
        case 56:
            return 2;
        case 57:
            return 10;
        default:
            return 0;
        }
    }

    // copies key states for this frame; a released key is cleared, a held key counts up
    private static void updateKeyStates() {
        // Buttons 13 and up (the soft keys) are negated after their first held frame. A press
        // therefore gives one frame of 1 and one of -2, then clears, however long the key is held;
        // other keys count up to 126.
        for (audioVolume = 0; audioVolume < 23; audioVolume++) {
            inputBuffer[audioVolume] = hiScoreBytes[audioVolume];
            if (hiScoreBytes[audioVolume] != 0) {
                if (hiScoreBytes[audioVolume] < 0) {
                    hiScoreBytes[audioVolume] = 0;
                } else if (hiScoreBytes[audioVolume] < 126) {
                    ++hiScoreBytes[audioVolume];
                    if (audioVolume >= 13) {
                        hiScoreBytes[audioVolume] = (byte) (hiScoreBytes[audioVolume] * -1);
                    }
                }
            }
        }
    }

    /**
     * Draws the five-row options list, each row 13 pixels below offset+43. rowShift 1 (gameState
     * below 27) puts sound and vibration on rows 0 and 1 and items on rows 2..4 from
     * frameData[22..24]. rowShift 0 puts them on rows 1 and 2, with items on rows 0, 3 and 4 from
     * frameData[2], [5] and [6].
     */
    private void drawMenu(int offset, boolean redrawAll) {
        assetState.start(0, 31, buttonSprites, 10, 0, 0);
        assetState.start(0, 31, buttonSprites, 10, 1, 0);

        int previousSelection = counters[CNT_MODE_SELECT];

        int soundLabelLine, vibrateLabelLine, onOffLine, itemLine, rowShift;
        if (gameState < 27) {
            soundLabelLine = 9;
            vibrateLabelLine = 10;
            onOffLine = 0;
            itemLine = 20;
            rowShift = 1;
        } else {
            soundLabelLine = 3;
            vibrateLabelLine = 4;
            onOffLine = 14;
            itemLine = 2;
            rowShift = 0;
        }

        // Up or down released this frame moves the selection with wraparound (up from 0 gives 4,
        // down from 4 gives 0). The old row's button is drawn with false before the selection
        // changes.
        if (inputBuffer[1] < 0 || inputBuffer[2] < 0) {
            drawButton(6, 122, offset + 42, 13, 7, previousSelection, false);
            int selection;
            if (inputBuffer[1] < 0) {
                selection = counters[CNT_MODE_SELECT] > 0
                        ? counters[CNT_MODE_SELECT] - 1
                        : 4;
            } else {
                selection = counters[CNT_MODE_SELECT] < 4
                        ? counters[CNT_MODE_SELECT] + 1
                        : 0;
            }

            counters[CNT_MODE_SELECT] = selection;
        }

        drawButton(13, 115, offset + 42, 13, 7, counters[CNT_MODE_SELECT], true);

        if (counters[CNT_MODE_SELECT] + rowShift == 1) {
            // Left or right toggles sound between 0 and 99. Clip 9 is played after setSoundMode,
            // so it sounds only when sound was just turned on.
            if (inputBuffer[3] < 0 || inputBuffer[4] < 0) {
                soundVolume = soundVolume == 0 ? 99 : 0;
                setSoundMode(soundVolume);
                playClip(9, 1);
                eventFlags[4] = true;
            }
        } else if (counters[CNT_MODE_SELECT] + rowShift == 2
                && (inputBuffer[3] < 0 || inputBuffer[4] < 0)) {
            // The 500 ms buzz happens only when vibration is turned on, because vibrate checks
            // vibrateOn.
            vibrateOn = !vibrateOn;
            vibrate(500);
        }

        // Rows are redrawn only when they are or were selected or redrawAll is set; colour 6 marks
        // the selected row, 7 the rest.
        if (counters[CNT_MODE_SELECT] == 1 - rowShift || previousSelection == 1 - rowShift || redrawAll) {
            drawText(frameData[soundLabelLine], 0, 6 + (counters[CNT_MODE_SELECT] == 1 - rowShift ? 0 : 1), 22, offset + 43 + (1 - rowShift) * 13, 20);
            // The line at onOffLine is shown for the enabled state and the next line for disabled.
            byte[] soundText = frameData[soundVolume == 0 ? onOffLine + 1 : onOffLine];
            drawText(soundText, 0, counters[CNT_MODE_SELECT] == 1 - rowShift ? 6 : 7, 91, offset + 43 + (1 - rowShift) * 13, 17);
        }

        if (counters[CNT_MODE_SELECT] == 2 - rowShift || previousSelection == 2 - rowShift || redrawAll) {
            drawText(frameData[vibrateLabelLine], 0, 6 + (counters[CNT_MODE_SELECT] == 2 - rowShift ? 0 : 1), 22, offset + 43 + (2 - rowShift) * 13, 20);
            drawText(frameData[onOffLine + (vibrateOn ? 0 : 1)], 0, 6 + (counters[CNT_MODE_SELECT] == 2 - rowShift ? 0 : 1), 91, offset + 43 + (2 - rowShift) * 13, 17);
        }

        int row;
        int item;
        // Both toggle rows get arrows at x 80 and 102, using frames 29/30 when selected and 31/32
        // otherwise.
        for (row = 1; row < 3; ++row) {
            assetState.start(
                    80,
                    offset + 43 + 13 * (row - rowShift),
                    bufferC,
                    3,
                    counters[CNT_MODE_SELECT] == row - rowShift ? 29 : 31,
                    0);
            assetState.start(
                    102,
                    offset + 43 + 13 * (row - rowShift),
                    bufferC,
                    3,
                    counters[CNT_MODE_SELECT] == row - rowShift ? 30 : 32,
                    0);
        }

        for (item = 0 + rowShift; item < 5 + rowShift; ++item) {
            if (item != 1 && item != 2) {
                if (counters[CNT_MODE_SELECT] == item - rowShift || previousSelection == item - rowShift || redrawAll) {
                    int itemColor = counters[CNT_MODE_SELECT] == item - rowShift ? 6 : 7;
                    drawText(frameData[itemLine + item - rowShift], 0, itemColor, 64, offset + 43 + (item - rowShift) * 13, 17);
                }
            }
        }

        // States above 27 get Continue and Help soft keys; the others get Back and Help.
        if (gameState > 27)
            setSoftKeys(cmdContinue, cmdHelp);
        else
            setSoftKeys(backCommand, cmdHelp);
            
    }

    /**
     * Select and cancel are replayed as a press plus release of codes -6 and -7 (buttons 13 and
     * 14), so the game reads soft commands like keys, with a release already pending.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == cmdExit) {
            mmpinballMIDlet.instance.destroyApp(false);
            mmpinballMIDlet.instance.notifyDestroyed();
        } else if (command == cmdSelect) {
            keyPressed(-6);
            keyReleased(-6);
        } else if (command == cmdCancel) {
            keyPressed(-7);
            keyReleased(-7);
        }

    }

    /**
     * Removes the current pair before adding the new one, and null falls back to cmdContinue, so
     * two commands are always attached, cancel added first.
     */
    private void setSoftKeys(Command selectCommand, Command cancelCommand) {
        if (cmdCancel != null) {
            removeCommand(cmdCancel);
        }

        if (cmdSelect != null) {
            removeCommand(cmdSelect);
        }

        cmdSelect = selectCommand;
        cmdCancel = cancelCommand;
        if (cmdSelect == null) {
            cmdSelect = cmdContinue;
        }

        if (cmdCancel == null) {
            cmdCancel = cmdContinue;
        }

        addCommand(cmdCancel);
        addCommand(cmdSelect);
    }

/**
 * While set, run keeps looping but stops repainting.
 */
static boolean debugFlag;

}
