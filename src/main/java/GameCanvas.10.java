/*
 * Static state and helpers for a MIDP game canvas: they load packed resources, rebuild tile frames
 * as separate images, persist settings in a record store, play byte-coded draw animations and
 * compute a jittered scroll offset. Every loader works the same way. openResource opens
 * resourceStream, seekEntry positions it, the method reads little-endian lengths and data, and
 * closeResource ends the read. loadTables must run before lookupSin or lookupCurve. loadScript
 * must run before startAnimation, and startAnimation before advanceAnimation. graphics, colorTable
 * and currentTime must be set before anything draws.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so every helper reads and writes one shared set of fields whichever
 * instance calls it.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    static int levelIndex;
    static int levelCount;
    static byte[] dataBytes;
    static boolean[] slotUsed = new boolean[4];
    static long[] slotTimes = new long[4];
    static long durationMs = 0L;
    static long frameTime;
    static long frameTime2 = -1L;
    /**
     * Holds the three values that syncRecordStore saves at one tenth precision; it must hold at
     * least three entries before that method runs.
     */
    static long[] recordValues = null;
    /**
     * Nine bytes that syncRecordStore saves at record offsets 14 to 22; it needs at least nine
     * entries.
     */
    static byte[] keyBuffer;
    static TileCursor assetState;
    static String currentLabel;
    static boolean ready;
    static boolean soundOn2;
    static boolean vibrateOn;
    static boolean bossSpawned;
    static boolean hasFocus;
    static boolean bonusFlag;
    /**
     * Counts how many leading offsetY entries updateScroll reads; offsetY has four slots, so depth
     * must stay at 4 or below.
     */
    static int depth = 0;
    static int[] offsetY = new int[4];
    static boolean drawGrid = true;
    /**
     * Target value for resourceErrors; updateScroll sets it to either 0 or 64.
     */
    static int levelSub;
    static long nextEventTime;
    static int modeA;
    static int spread;
    static int modeC;
    static byte[][] frameData;
    static int frameCount;
    static Image[] images;
    static Image[][] animFrames;
    /**
     * Built by initCrcTable and needed by computeCrc; loadAnimFrames drops it again when it was
     * the one that built it.
     */
    static int[] crcTable;
    static int[] sinTable;
    static int[] curveTable2;
    /**
     * Byte program run by drawFrame; the frame headers sit at the offsets listed in animBytes.
     */
    static byte[] drawScript;
    static int[] colorTable;
    static int frameWidth;
    static int frameHeight;
    static int commandCount;
    static boolean frameDone;
    static int animCounter;
    static int animStep;
    static int animDelay;
    static int animFrame;
    static int animLimit;
    static int animSpeed;
    static int animDir;
    static int animRepeat;
    static int animRepeatMax;
    static int animIndex;
    static int animTotal;
    static byte[] animBytes;
    /**
     * Time of the last command advance in drawFrame, compared against currentTime.
     */
    static long animTime;
    static int animBase;
    static int animPhase;
    /**
     * Set once a sequence reaches a negative loop target; advanceAnimation then returns at once.
     */
    static boolean animActive;
    static byte[][] fontTable;
    static byte[][] textPagesB;
    static byte[][][] animationFrames;
    static int animStep2;
    static int packetCount;
    static InputStream resourceStream;
    static int resourceCount;
    static int resourceErrors;
    /**
     * drawFrame uses audioTimer and audioLoops as its column and row cursors.
     */
    static int audioTimer;
    static int audioLoops;
    static Random random;
    static int randomSeed;
    /**
     * Compared with nextEventTime and animTime, so it must be refreshed before updateScroll and
     * drawFrame run.
     */
    static long currentTime;
    static Graphics graphics;
    static boolean graphicsReady;

    private static void updateScroll() {
        // Scrolling coordinate values for tile rendering
        if (depth > 0) {
            // The + binds before >>, so 32 is added before the shift and the value rounds to the
            // nearest multiple of 64; offsetY 7200 gives 7232 >> 6 = 113.
            int peak = offsetY[0] + 32 >> 6;
            if (depth > 1) {
                for (int idx = 1; idx < depth; idx++) {
                    peak = Math.max(offsetY[idx] + 32 >> 6, peak);
                }
            }
            resourceCount = 0;
            // Dead band: a peak above 112 selects 64 and one below 74 selects 0. Peaks from 74 to
            // 112 keep the previous value, so a peak hovering near one threshold does not flip
            // levelSub on every call. The example peak of 113 selects 64.
            if (peak > 112) {
                levelSub = 64;
            } else if (peak < 74) {
                levelSub = 0;
            }
            if (currentTime < nextEventTime) {
                // While the event lasts, modeC sets the sign range of resourceCount: 0 allows both
                // signs, 1 only positive and -1 only negative. Any other value leaves
                // resourceCount at 0 and resourceErrors unchanged.
                if (modeC == 0) {
                    resourceCount = 0 + randomRange(-modeA, modeA);
                    resourceErrors = levelSub + randomRange(-spread, spread);
                } else if (modeC == 1) {
                    resourceCount = 0 + randomRange(0, modeA);
                    resourceErrors = levelSub + randomRange(-spread, spread);
                } else if (modeC == -1) {
                    resourceCount = 0 + randomRange(-modeA, 0);
                    resourceErrors = levelSub + randomRange(-spread, spread);
                }
                drawGrid = true;
            } else {
                // Once the event is over, a redraw is requested only when the settled value
                // differs from the last one.
                if (levelSub != resourceErrors) {
                    drawGrid = true;
                }
                resourceErrors = levelSub;
            }
        }
        // The clamp to 0..65 runs even when depth is 0, so an out-of-range value is corrected on
        // every call.
        if (resourceErrors < 0) {
            resourceErrors = 0;
        }
        if (resourceErrors > 65) {
            resourceErrors = 65;
        }
    }

    private static void loadTiles(int stage, boolean alt) {
        // Frees cached tile data and reloads the frame table from the tile resource
        for (int row = 1; row < 25; row++) {
            fontTable[row] = null;
            textPagesB[row] = null;
            for (int slot = 0; slot < 4; slot++) {
                animationFrames[slot][row] = null;
                animStep2 = 0;
            }
        }
        animStep2 = 0;
        // The old frames are released and collected before the new ones are allocated, so both
        // sets are never held at the same time.
        if (frameData != null) {
            for (int idx = 0; idx < frameCount; idx++) {
                frameData[idx] = null;
            }
            frameData = (byte[][]) null;
        }
        System.gc();
        // alt picks the second tile resource, and stage picks the entry within it.
        openResource(alt ? "/t2" : "/t");
        seekEntry(stage);
        try {
            // Entry format: a 16-bit little-endian frame count, then for each frame a 16-bit
            // little-endian length followed by that many bytes. A count of 0x03 0x00 means three
            // frames.
            frameCount = (resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8);
            frameData = new byte[frameCount][];
            for (int idx = 0; idx < frameCount; idx++) {
                // Frame lengths must stay below 32768, because the short cast turns larger values
                // negative and the allocation then throws.
                short len = (short) ((resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8));
                frameData[idx] = new byte[len];
                resourceStream.read(frameData[idx], 0, len);
            }
        } catch (Exception e) {
        }
        // The empty catch stops loading silently: frames already read stay, later entries stay
        // null, and the stream is still closed here.
        closeResource();
        System.gc();
    }

    private static boolean syncRecordStore(boolean save) {
        // Record store checking and setting game opts
        byte[] record;
        RecordStore store = null;
        int failed = 0;
        // Record layout: byte 0 holds packetCount, byte 1 the graphicsReady flag, bytes 2 to 13
        // three big-endian ints each holding a recordValues entry divided by 10, and bytes 14 to
        // 22 keyBuffer.
        if (save) {
            try {
                store = RecordStore.openRecordStore("MMP", true);
                record = null;
                try {
                    record = store.getRecord(1);
                } catch (Exception e) {
                    // A fresh 59-byte record is used when record 1 cannot be read, for example in
                    // a new store; its unused tail stays zero.
                    record = new byte[59];
                }
                record[0] = (byte) packetCount;
                record[1] = (byte) (graphicsReady ? 1 : 0);
                for (int idx = 0; idx < 3; idx++) {
                    // Example: 1250000 / 10 = 125000 = 0x0001E848, stored as 00 01 E8 48. The
                    // division drops the last digit, so 1234567 is saved as 123456 and reloads as
                    // 1234560.
                    record[2 + idx * 4] = (byte) ((int) (recordValues[idx] / 10L) >>> 24);
                    record[2 + idx * 4 + 1] = (byte) ((int) (recordValues[idx] / 10L) >>> 16);
                    record[2 + idx * 4 + 2] = (byte) ((int) (recordValues[idx] / 10L) >>> 8);
                    record[2 + idx * 4 + 3] = (byte) ((int) (recordValues[idx] / 10L) & 0xFF);
                }
                for (int idx = 0; idx < 9; idx++) {
                    record[14 + idx] = keyBuffer[idx];
                }
                // The first record added to an empty store gets ID 1, which getRecord(1) and
                // setRecord(1, ...) depend on.
                if (store.getNumRecords() == 0) {
                    store.addRecord(record, 0, record.length);
                } else {
                    store.setRecord(1, record, 0, record.length);
                }
                store.closeRecordStore();
                store = null;
                System.gc();
            } catch (Exception e) {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception e2) {
                }
                return false;
            }
        } else {
            try {
                if ((store = RecordStore.openRecordStore("MMP", true)).getNumRecords() == 0) {
                    failed = 1;
                } else {
                    // Loading mirrors the save layout. After the values are rebuilt and multiplied
                    // by 10, setSoundMode receives the stored packetCount.
                    packetCount = (record = store.getRecord(1))[0] & 0xFF;
                    graphicsReady = record[1] == 1;
                    for (int idx = 0; idx < 3; idx++) {
                        recordValues[idx] = (record[2 + idx * 4] & 0xFF) << 24;
                        recordValues[idx] |= (long) ((record[2 + idx * 4 + 1] & 0xFF) << 16);
                        recordValues[idx] |= (long) ((record[2 + idx * 4 + 2] & 0xFF) << 8);
                        recordValues[idx] |= (long) (record[2 + idx * 4 + 3] & 0xFF);
                        recordValues[idx] *= 10L;
                    }
                    for (int idx = 0; idx < 9; idx++) {
                        keyBuffer[idx] = record[14 + idx];
                    }
                    setSoundMode(packetCount);
                }
                store.closeRecordStore();
                store = null;
                System.gc();
            } catch (Exception e) {
                failed = 1;
            }
        }
        // An empty store or a failed load removes the store and writes defaults. Save errors never
        // set failed, so this branch only follows a load.
        if (failed != 0) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore("MMP");
                }
            } catch (Exception e) {
            }
            // Defaults used when nothing valid is stored: 99, true, three preset values and nine
            // 'X' bytes.
            packetCount = 99;
            graphicsReady = true;
            recordValues[0] = 1250000L;
            recordValues[1] = 10000000L;
            recordValues[2] = 35000000L;
            for (int idx = 0; idx < 9; idx++) {
                keyBuffer[idx] = 'X';
            }
            // Writing the defaults recurses with save true; that path never sets failed, so the
            // recursion is only one level deep.
            syncRecordStore(true);
        }
        return true;
    }

    /**
     * Returns 1 on success or when the slot already holds an image. Returns -1 on a short read,
     * too few variants or any exception. openFirst and closeAfter let a caller keep one stream
     * open across several loads from the same resource.
     */
    private static int loadImage(String name, int imageIndex, int entryIndex, int skipCount, boolean openFirst, boolean closeAfter) {
        // Image data loading from resource file
        try {
            if (images[imageIndex] != null) {
                return 1;
            }
            if (openFirst) {
                openResource(name);
            }
            seekEntry(entryIndex);
            // The entry starts with three 16-bit little-endian lengths: lenA leading bytes, lenB
            // trailing bytes and lenC bytes per variant.
            int lenA = (resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8);
            int lenB = (resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8);
            int lenC = (resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8);
            byte[] data = null;
            // The buffer is laid out as head, chosen variant, tail. The tail is read next into its
            // final place at lenA + lenC, leaving a gap of lenC bytes for the variant.
            data = new byte[lenA + lenC + lenB];
            if (resourceStream.read(data, 0, lenA) != lenA) {
                return -1;
            }
            if (resourceStream.read(data, lenA + lenC, lenB) != lenB) {
                return -1;
            }
            int total;
            // A 16-bit variant count follows, and skipCount must not exceed it.
            if ((total = (resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8)) < skipCount) {
                return -1;
            }
            if (skipCount != 0) {
                // Skipping skipCount whole variants selects the next one; with lenC 200 and
                // skipCount 2, 400 bytes are skipped and the third variant is read.
                resourceStream.skip(skipCount * lenC);
            }
            if (resourceStream.read(data, lenA, lenC) != lenC) {
                return -1;
            }
            if (closeAfter) {
                closeResource();
            }
            System.gc();
            images[imageIndex] = Image.createImage(data, 0, lenA + lenC + lenB);
            System.gc();
            return 1;
        } catch (Exception e) {
            return -1;
        }
    }
    /**
     * Reads the entry exactly as loadImage does and decodes it only to learn its width and height.
     * It then builds one image per tileSet entry into animFrames[tileSet.resourceId]. Returns 1 on
     * success, or -1 on a short read or any exception.
     */
    private static int loadAnimFrames(String name, int entryIndex, int skipCount, TileSetData tileSet, boolean openFirst, boolean closeAfter) {
        // Loading animation tiles from resource file: each frame is cut out of the
        // source PNG and rebuilt as a small PNG with a stored (uncompressed) IDAT chunk
        try {
            int needInit = 0;
            int unusedCount = 0;
            int unusedOffset = 0;
            // needInit records whether the table was built here, so it can be released again at
            // the end.
            if (crcTable == null) {
                needInit = 1;
                initCrcTable();
            }
            if (openFirst) {
                openResource(name);
            }
            seekEntry(entryIndex);
            int lenA = (resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8);
            int lenB = (resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8);
            int lenC = (resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8);
            byte[] data = null;
            data = new byte[lenA + lenC + lenB];
            if (resourceStream.read(data, 0, lenA) != lenA) {
                return -1;
            }
            if (resourceStream.read(data, lenA + lenC, lenB) != lenB) {
                return -1;
            }
            int total;
            if ((total = (resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8)) < skipCount) {
                return -1;
            }
            if (skipCount != 0) {
                resourceStream.skip(skipCount * lenC);
            }
            if (resourceStream.read(data, lenA, lenC) != lenC) {
                return -1;
            }
            Image image = Image.createImage(data, 0, lenA + lenC + lenB);
            int width;
            width = image.getWidth();
            int height;
            height = image.getHeight();
            int idatSize = 0;
            byte[] idatData = null;
            // Copied unchanged into the last 12 bytes of every frame.
            byte[] pngTail = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, (byte) 174, (byte) 66, (byte) 96, (byte) 130};
            // The image row is allocated once per resource id; later calls overwrite its frames in
            // place.
            if (animFrames[tileSet.resourceId] == null) {
                animFrames[tileSet.resourceId] = new Image[tileSet.entryCount];
            }
            for (int frameNo = 0; frameNo < tileSet.entryCount; frameNo++) {
                // Each tileSet entry takes six bytes. Bytes 1 to 4 give x, y, width and height,
                // each from 0 to 255.
                int xOff = tileSet.entries[frameNo * 6 + 1] & 0xFF;
                int yOff = tileSet.entries[frameNo * 6 + 2] & 0xFF;
                int frameW = tileSet.entries[frameNo * 6 + 3] & 0xFF;
                int frameH = tileSet.entries[frameNo * 6 + 4] & 0xFF;
                // Chunk data size is frameH rows of one filter byte plus frameW pixel bytes, plus
                // 7 header bytes and 4 checksum bytes. A 16x8 frame gives 17*8 + 11 = 147.
                int chunkLen = (frameW + 1) * frameH + 7 + 4;
                // Buffer size is head, variant, chunk data, 12 bytes for chunk length, type and
                // CRC, and the 12-byte tail. The 16x8 example needs lenA + lenC + 171 bytes.
                byte[] chunk = new byte[lenA + lenC + chunkLen + 12 + 12];
                System.arraycopy(data, 0, chunk, 0, lenA);
                // Copies the variant and the first 15 bytes of the source tail, which supply the
                // chunk type and a block header that is partly rewritten below.
                System.arraycopy(data, lenA, chunk, lenA, lenC + 15);
                int byteIdx = 3;
                int shift = 0;
                // Writes width and height big-endian at offsets 16 and 20 and the new chunk length
                // at lenA + lenC; byteIdx 3 receives the lowest byte.
                while (byteIdx >= 0) {
                    chunk[byteIdx + 16] = (byte) ((frameW >> shift) & 0xFF);
                    chunk[byteIdx + 20] = (byte) ((frameH >> shift) & 0xFF);
                    chunk[lenA + lenC + byteIdx] = (byte) ((chunkLen >> shift) & 0xFF);
                    byteIdx--;
                    shift += 8;
                }
                int writePos = lenA + lenC + 15;
                // Source rows are width + 1 bytes apart: one filter byte, then one byte per pixel.
                // The +1 skips the filter byte, so readPos lands on pixel (xOff, yOff). With width
                // 64, xOff 16 and yOff 8 it starts at base + 16 + 1 + 65*8 = base + 537.
                int readPos = lenA + lenC + 15 + xOff + 1 + (width + 1) * yOff;
                for (int row = 0; row < frameH; row++) {
                    // Each output row starts with a zero filter byte, followed by its frameW pixel
                    // bytes.
                    chunk[writePos] = 0;
                    writePos++;
                    System.arraycopy(data, readPos, chunk, writePos, frameW);
                    writePos += frameW;
                    readPos += width + 1;
                }
                // blockLen counts only the row bytes. Because frameW and frameH are each at most
                // 255, it peaks at 256*255 = 65280 and fits the two-byte length fields.
                int blockLen = chunkLen - 11;
                // Two fixed header bytes, then block marker 1, then the block length and its one's
                // complement, each low byte first.
                chunk[lenA + lenC + 8] = (byte) 120;
                chunk[lenA + lenC + 9] = (byte) 218;
                chunk[lenA + lenC + 10] = (byte) 1;
                chunk[lenA + lenC + 11] = (byte) blockLen;
                chunk[lenA + lenC + 12] = (byte) (blockLen >>> 8);
                chunk[lenA + lenC + 13] = (byte) (~blockLen);
                chunk[lenA + lenC + 14] = (byte) ((~blockLen) >>> 8);
                System.arraycopy(pngTail, 0, chunk, chunk.length - pngTail.length, pngTail.length);
                // The header CRC covers the 4 type bytes and 13 data bytes starting at offset 12.
                // It is stored big-endian at offsets 29 to 32.
                int crc = computeCrc(chunk, 12, 17, 0);
                for (int shiftIdx = 3; shiftIdx >= 0; shiftIdx--) {
                    chunk[29 + shiftIdx] = (byte) (crc & 0xFF);
                    crc >>= 8;
                }
                // The offset points at the first row byte; appendChecksum fills in the Adler-32
                // after the rows and then the chunk CRC.
                appendChecksum(chunk, lenA + lenC + 15, chunkLen);
                Image frame = Image.createImage(chunk, 0, chunk.length);
                animFrames[tileSet.resourceId][frameNo] = frame;
            }
            if (needInit != 0) {
                crcTable = null;
            }
        } catch (Exception e) {
            return -1;
        }
        if (closeAfter) {
            closeResource();
        }
        return 1;
    }

    // CRC-32 lookup table
    private static void initCrcTable() {
        // Each entry is byte n passed through eight reflected shift-and-xor steps; this must run
        // before computeCrc.
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int bit = 8; bit > 0; bit--) {
                c = (c & 1) == 1 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            crcTable[n] = c;
        }
    }

    /**
     * Table-driven CRC over len bytes from offset. The register starts as crcIn XOR all ones and
     * is inverted at the end, so crcIn 0 gives the standard CRC-32. With len 0 it returns crcIn
     * unchanged.
     */
    private static int computeCrc(byte[] bs, int offset, int len, int crcIn) {
        int crc = crcIn;
        int reg = -1;
        while (true) {
            // tmp is the full register: the table value from the previous byte XORed with the
            // previous register shifted right by 8.
            int tmp = crc ^ reg;
            int remaining = len;
            len = remaining - 1;
            if (remaining == 0) {
                return ~tmp;
            }
            crc = crcTable[(tmp ^ bs[offset++]) & 0xFF];
            reg = tmp >>> 8;
        }
    }

    // Writes the zlib Adler-32 and the chunk CRC after the stored data block
    private static void appendChecksum(byte[] bs, int offset, int len) {
        long unusedLong = 0L;
        // len is the chunk data length and offset the first row byte. The Adler-32 of the len - 11
        // row bytes goes big-endian into the last 4 bytes of the chunk data, starting at offset -
        // 11 + len.
        long adler = updateAdler(1L, bs, offset, len - 11);
        for (int i = 3; i >= 0; i--) {
            bs[offset - 11 + len + i] = (byte) (adler & 0xFF);
            adler >>= 8;
        }
        // The CRC starts at the chunk type, offset - 11, and covers 4 type bytes plus all len data
        // bytes, including the Adler just written. That is why the Adler has to be stored first.
        int crc = computeCrc(bs, offset - 11, len + 4, 0);
        for (int i = 3; i >= 0; i--) {
            bs[offset - 7 + len + i] = (byte) (crc & 0xFF);
            crc >>= 8;
        }
    }

    /**
     * sumA adds each byte and sumB adds each new sumA, both modulo 65521. The result packs sumB
     * high and sumA low. Starting at 1 with bytes {1, 2}, A goes 2 then 4 and B goes 2 then 6,
     * giving 0x00060004.
     */
    private static long updateAdler(long adlerIn, byte[] bs, int offset, int count) {
        long sumA = adlerIn & 0xFFFF;
        long sumB = (adlerIn >> 16) & 0xFFFF;
        while (true) {
            long prevB = sumB;
            int remaining = count;
            count = remaining - 1;
            if (remaining <= 0) {
                return (prevB << 16) | sumA;
            }
            long newA = sumA + (bs[offset++] & 0xFF);
            long newB = prevB + newA;
            sumA = newA % 65521;
            sumB = newB % 65521;
        }
    }

    /**
     * Fills sinTable from entry 0 and the first 256 slots of curveTable2 from entry 1. Returns
     * false on any exception.
     */
    private static boolean loadTables() {
        try {
            openResource("/m");
            seekEntry(0);
            sinTable = new int[257];
            for (int idx = 0; idx < 257; idx++) {
                // Each value is a 32-bit little-endian int. Shifting left by 6 and then
                // arithmetically right by 8 keeps the low 26 bits with their sign and divides by
                // 4, so 1024 becomes 256 and -1024 becomes -256.
                sinTable[idx] = (((resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8) | ((resourceStream.read() & 0xFF) << 16) | ((resourceStream.read() & 0xFF) << 24)) << 6) >> 8;
            }
            closeResource();
            seekEntry(1);
            curveTable2 = new int[257];
            for (int idx = 0; idx < 256; idx++) {
                // Stored without scaling. Slot 256 stays 0, and lookupCurve never reads it.
                curveTable2[idx] = (resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8) | ((resourceStream.read() & 0xFF) << 16) | ((resourceStream.read() & 0xFF) << 24);
            }
            closeResource();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns a value from lo up to hi - 1, or hi when the two are equal. For (-3, 3) the seed
     * modulo 6 is 0 to 5, giving -3 to 2, so hi itself is never returned when hi > lo.
     */
    private static int randomRange(int lo, int hi) {
        if (hi != lo) {
            randomSeed = random.nextInt();
            if (randomSeed < 0) {
                randomSeed *= -1;
            }
            return lo + (randomSeed % (hi - lo));
        }
        return hi;
    }

    /**
     * Angles use 256 steps per turn. The table is read at 64 - angle, a quarter turn away and
     * mirrored, wrapped into 0..255: angle 0 reads 64, angle 64 reads 0 and angle 100 reads 220.
     */
    private static int lookupSin(int angle) {
        int idx;
        if ((idx = 64 - angle) < 0) {
            idx += 256;
        }
        return sinTable[idx & 0xFF];
    }

    /**
     * x is a slope scaled by 256. Up to 256 the result is low plus a step count within the octant;
     * above 256 it counts down from high and ignores low. x = 256 gives 65536 / 1968 = 33, close
     * to the 32 steps of an exact diagonal. x = 512 gives 131072 / 6576 = 19, so 64 - 19 = 45.
     */
    private static int scaleCurve(int low, int high, int x) {
        if (x <= 256) {
            return low + 256 * x / (1536 + 432 * x * x / 65536);
        }
        return high - (int) ((long) x * 256 / (432 + (long) x * x * 6 / 256));
    }

    /**
     * Maps a vector to a 0..255 angle, quadrant by quadrant. (1,1) gives 33, (-1,1) gives 128 - 33
     * = 95, (-1,-1) gives 128 + 33 = 161 and (1,-1) gives 256 - 33 = 223. The axes give 0, 64, 128
     * and 192, and (0,0) gives 0.
     */
    private static int angleFromVector(int dx, int dy) {
        if (dx > 0) {
            if (dy > 0) {
                return scaleCurve(0, 64, dy * 256 / dx);
            }
            if (dy == 0) {
                return 0;
            }
            return 256 - scaleCurve(0, 64, -(dy * 256) / dx);
        } else if (dx == 0) {
            if (dy > 0) {
                return 64;
            }
            if (dy == 0) {
                return 0;
            }
            return 192;
        } else {
            if (dy > 0) {
                return 128 - scaleCurve(0, 64, -(dy * 256) / dx);
            }
            if (dy == 0) {
                return 128;
            }
            return scaleCurve(128, 192, dy * 256 / dx);
        }
    }

    /**
     * Each fourfold range of v adds 2 to the index shift and 1 to the result shift, so the index
     * always stays within 0..255. Below 256 the entry is read directly and shifted right by 4.
     * Negative input returns 0. Example: v = 5000 reads curveTable2[78] >> 1.
     */
    private static int lookupCurve(int v) {
        if (v >= 65536) {
            if (v >= 16777216) {
                if (v >= 268435456) {
                    if (v >= 1073741824) {
                        return curveTable2[v >> 24] << 8;
                    }
                    return curveTable2[v >> 22] << 7;
                } else if (v >= 67108864) {
                    return curveTable2[v >> 20] << 6;
                } else {
                    return curveTable2[v >> 18] << 5;
                }
            } else if (v >= 1048576) {
                if (v >= 4194304) {
                    return curveTable2[v >> 16] << 4;
                }
                return curveTable2[v >> 14] << 3;
            } else if (v >= 262144) {
                return curveTable2[v >> 12] << 2;
            } else {
                return curveTable2[v >> 10] << 1;
            }
        } else if (v >= 256) {
            if (v >= 4096) {
                if (v >= 16384) {
                    return curveTable2[v >> 8];
                }
                return curveTable2[v >> 6] >> 1;
            } else if (v >= 1024) {
                return curveTable2[v >> 4] >> 2;
            } else {
                return curveTable2[v >> 2] >> 3;
            }
        } else if (v >= 0) {
            return curveTable2[v] >> 4;
        } else {
            return 0;
        }
    }

    /**
     * Stores position, cell size and scale, then reads the frame header at offset.
     */
    private static void setFrameParams(int offset, int x, int y, int w, int h, int scaleX, int scaleY) {
        animFrame = x;
        animLimit = y;
        animSpeed = w;
        animDir = h;
        animRepeat = scaleX;
        animRepeatMax = scaleY;
        initFrameHeader(offset);
    }

    /**
     * The header holds three 16-bit little-endian values: command count, width and height.
     * animStep is left just after it. The clip size is the size times the scale, so 20x10 at
     * scales 2 and 3 gives 40x30.
     */
    private static void initFrameHeader(int start) {
        animCounter = 0;
        frameDone = false;
        animStep = start;
        commandCount = drawScript[animStep++] & 0xFF;
        commandCount |= (drawScript[animStep++] & 0xFF) << 8;
        frameWidth = drawScript[animStep++] & 0xFF;
        frameWidth |= (drawScript[animStep++] & 0xFF) << 8;
        frameHeight = drawScript[animStep++] & 0xFF;
        frameHeight |= (drawScript[animStep++] & 0xFF) << 8;
        animIndex = frameWidth * animRepeat;
        animTotal = frameHeight * animRepeatMax;
    }

    /**
     * Runs the command at animStep on each call, clipped to the scaled frame. A command only
     * advances when more than 100 ms have passed since the last advance. Otherwise animStep is
     * rewound, so the same command is drawn again on the next call.
     */
    private static void drawFrame(int soundId, int triggerFrame) {
        int op;
        int savedStep = animStep;
        // The clip plays on every call made while animCounter equals triggerFrame.
        if (animCounter == triggerFrame) {
            playClip(soundId, 1);
        }
        graphics.setClip(animFrame, animLimit, animIndex, animTotal);
        if (animCounter >= commandCount) {
            frameDone = true;
            animCounter--;
        }
        // Op 0 draws nothing. Op 1 fills the whole unscaled frame with the color whose index comes
        // next.
        if ((op = drawScript[animStep++] & 0xFF) != 0) {
            if (op == 1) {
                graphics.setColor(colorTable[drawScript[animStep++]]);
                graphics.fillRect(animFrame, animLimit, frameWidth, frameHeight);
            } else if (op == 2) {
                int count;
                // Op 2: a 16-bit little-endian run count, then one byte per run. The top 2 bits
                // give a color index from 0 to 3 and the low 6 bits a cell count from 0 to 63.
                // Cells fill left to right and wrap at frameWidth; 0x85 means five cells of color
                // 2.
                int runs = (count = drawScript[animStep++] & 0xFF) | ((drawScript[animStep++] & 0xFF) << 8);
                audioTimer = 0;
                audioLoops = 0;
                while (runs-- > 0) {
                    animDelay = drawScript[animStep++] & 0xFF;
                    graphics.setColor(colorTable[animDelay >> 6]);
                    int cells = animDelay & 63;
                    while (cells-- > 0) {
                        graphics.fillRect(animFrame + audioTimer, animLimit + audioLoops, animSpeed, animDir);
                        audioTimer++;
                        if (audioTimer >= frameWidth) {
                            audioTimer = 0;
                            audioLoops++;
                        }
                    }
                }
            } else if (op == 3) {
                int count;
                // Op 3 uses the same byte format, but the low 6 bits skip columns before one cell
                // is drawn at the scaled position. With frameWidth 20, column 18 and a skip of 5,
                // the column becomes 23, which wraps to 3 on the next row.
                int runs = (count = drawScript[animStep++] & 0xFF) | ((drawScript[animStep++] & 0xFF) << 8);
                audioTimer = 0;
                audioLoops = 0;
                while (runs-- > 0) {
                    animDelay = drawScript[animStep++] & 0xFF;
                    graphics.setColor(colorTable[animDelay >> 6]);
                    audioTimer += animDelay & 63;
                    if (audioTimer >= frameWidth) {
                        audioTimer -= frameWidth;
                        audioLoops++;
                    }
                    graphics.fillRect(animFrame + audioTimer * animRepeat, animLimit + audioLoops * animRepeatMax, animSpeed, animDir);
                }
            }
        }
        if (currentTime - animTime > 100L) {
            animTime = currentTime;
            animCounter++;
        } else {
            animStep = savedStep;
        }
        if (animCounter >= commandCount) {
            frameDone = true;
        }
    }

    /**
     * The byte at anim is the phase count, followed by one 4-byte little-endian drawScript offset
     * per phase. Phase 0 starts here, and animTime is reset so its first command lasts a full
     * interval.
     */
    private static void startAnimation(int anim, int x, int y, int w, int h, int scaleX, int scaleY) {
        animBase = anim;
        animPhase = 0;
        animActive = false;
        int b0;
        int b1;
        int b2;
        int packed = (b2 = (b1 = (b0 = animBytes[animBase + animPhase * 4 + 1] & 0xFF) | ((animBytes[animBase + animPhase * 4 + 2] & 0xFF) << 8)) | ((animBytes[animBase + animPhase * 4 + 3] & 0xFF) << 16)) | ((animBytes[animBase + animPhase * 4 + 4] & 0xFF) << 24);
        animTime = currentTime;
        setFrameParams(packed, x, y, w, h, scaleX, scaleY);
    }

    /**
     * When the current phase finishes, the next one starts. After the last phase, the byte just
     * past the offset table gives the phase to continue with. With a count of 3, phase 3 reads
     * animBytes[anim + 13]: 0 loops to the start and -1 stops.
     */
    private static void advanceAnimation(int soundId, int triggerFrame) {
        if (animActive) {
            return;
        }
        drawFrame(soundId, triggerFrame);
        if (!frameDone) {
            return;
        }
        int b0;
        int b1;
        int b2;
        int b3;
        animPhase++;
        if (animPhase >= animBytes[animBase]) {
            animPhase = animBytes[animBase + animPhase * 4 + 1];
            if (animPhase < 0) {
                animActive = true;
                return;
            }
        }
        initFrameHeader((b3 = (b2 = (b1 = (b0 = animBytes[animBase + animPhase * 4 + 1] & 0xFF) | ((animBytes[animBase + animPhase * 4 + 2] & 0xFF) << 8)) | ((animBytes[animBase + animPhase * 4 + 3] & 0xFF) << 16)) | ((animBytes[animBase + animPhase * 4 + 4] & 0xFF) << 24)));
    }

    /**
     * The entry holds a 32-bit little-endian animBytes length, a 32-bit drawScript length, then
     * both arrays in that order. Returns -1 on a short read and 1 otherwise, even when an
     * exception was swallowed.
     */
    private static int loadScript(String name, int entryIndex) {
        try {
            openResource(name);
            seekEntry(entryIndex);
            int b0;
            int b1;
            int b2;
            int qLen = (b2 = (b1 = (b0 = resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8)) | ((resourceStream.read() & 0xFF) << 16)) | ((resourceStream.read() & 0xFF) << 24);
            int c0;
            int c1;
            int c2;
            int pLen;
            drawScript = new byte[pLen = (c2 = (c1 = (c0 = resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8)) | ((resourceStream.read() & 0xFF) << 16)) | ((resourceStream.read() & 0xFF) << 24)];
            animBytes = new byte[qLen];
            if (resourceStream.read(animBytes, 0, qLen) != qLen) {
                return -1;
            }
            if (resourceStream.read(drawScript, 0, pLen) != pLen) {
                return -1;
            }
            closeResource();
        } catch (Exception e) {
        }
        System.gc();
        return 1;
    }

    private static void loadStageTiles(int stage) {
        if (stage == 0 || stage == 2) {
            // Integer division makes stage 0 pass 500000 and 30, and stage 2 pass 1000000 and 24.
            drawTime((long) (500000 * (1 + stage / 2)), 30 - 3 * stage);
        } else {
            resetBuffer(fontTable);
            // Other stages use frameData entry 26 + stage, so frameData must hold more than 26 +
            // stage entries.
            appendBytes(fontTable, frameData[26 + stage]);
            drawMarkupText(fontTable, 0, 6, 0, 11, 6);
        }
    }

}
