/*
 * Holds the shared static state of a pinball game canvas and the helpers that fill it.
 * persistGameData packs settings, three high scores with names and up to four 96-byte saved-game
 * slots into one 429-byte record, and unpacks it again. Images and fixed-point math tables come
 * out of pak resources through the shared pakStream. openResource and seekEntry position that
 * stream and closePakEntry releases it, so only one entry is read at a time. Loaded images stay
 * cached in images[] until clearImage drops them, and small helpers give squared distances,
 * bounded random numbers, wrapped table lookups and an easing curve.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameEngine extends GameCanvas implements Runnable {

    int[] colorTable = {23, 23, 23, 23, 124, 74, 32};
    static byte pendingByte;
    static short[] shortBuffer;
    static byte[] byteBuffer;
    int frameCounter2;
    static boolean boostActive;
    static boolean brakeActive;
    static long[] lastHitTime;
    static long lastTime;
    /**
     * Three high scores, stored big-endian at record offsets 3, 11 and 19; highNames holds the
     * matching three-character names at offsets 27, 30 and 33.
     */
    static long[] highScores;
    static String[] highNames;
    static SpriteSheet[] entities;
    String resourcePath;
    static int levelCount;
    static int actionB;
    static boolean[] flagsA;
    static int laneCount;
    static int buttonCount;
    static int actionC;
    static boolean rescued;
    static Vector messageQueue;
    static int bonusPoints2;
    static int cycle;
    static int finalStage;
    static int bonusLimit;
    static int animFrame;
    static int actionA;
    static int hiddenLevel;
    static int ballCount;
    static int bitmask;
    static boolean flagI;
    static boolean[] flagsC;
    static int jackpot;
    static boolean[] medalEarned;
    static long highScore;
    static boolean[] flagsD;
    static boolean[] bonusMedals;
    static boolean[] extraMedals;
    static int bgCount;
    static long pendingTicks;
    /**
     * Image cache indexed by slot; loadImage fills a slot only while it is null, so clearImage
     * must run before a slot can be reloaded.
     */
    static Image[] images;
    /**
     * Filled by loadMathTables with 257 entries each; sinLookup and cosLookup mask the angle to
     * 0..255, so they never reach index 256.
     */
    static int[] cosTable;
    static int[] sinTable;
    static int[] atanTable;
    static int[] logTable;
    static int frameIndex2;
    /**
     * Stream shared by all pak reads; every reader consumes bytes from it in sequence after
     * seekEntry has positioned it.
     */
    static InputStream pakStream;
    static Random random;
    /**
     * Last raw value drawn by randomRange, negated when the draw was negative.
     */
    static int randomValue;
    static boolean soundOn;
    static boolean autoPlay;

    /*
     * Saves (save == true) or loads the settings and high scores, and for
     * slot != -1 also the game state stored for that slot (96 bytes per slot).
     */
    private static boolean persistGameData(boolean save, int slot) {
        // Collects the three name bytes of one high-score entry while loading.
        byte num[] = {0, 0, 0};
        RecordStore _recordStore = null;
        RecordEnumeration _recordEnumeration = null;
        byte data[] = null;
        try {
            // Opened with create set to true, so a missing store is created instead of failing;
            // the enumeration is unfiltered and unsorted, and only its first record id is used.
            _recordStore = RecordStore.openRecordStore("Mystery Mansion Pinball", true);
            _recordEnumeration = _recordStore.enumerateRecords(null, null, false);
            if (save) {
                // Saving edits the first record in place, so slots not being saved keep their old
                // bytes; with slot -1 only the 45-byte header of settings, scores and names
                // changes.
                int id = _recordEnumeration.nextRecordId();
                data = _recordStore.getRecord(id);
                data[0] = (byte) frameIndex2;
                data[1] = (byte) (autoPlay ? 1 : 0);
                data[2] = (byte) (soundOn ? 1 : 0);
                for (int n = 0; n < 3; n++) {
                    // Each score is written big-endian as eight bytes starting at 3 + n * 8, so
                    // the three scores fill offsets 3 through 26.
                    data[3 + n * 8] = (byte) (highScores[n] >>> 56);
                    data[3 + n * 8 + 1] = (byte) (highScores[n] >>> 48);
                    data[3 + n * 8 + 2] = (byte) (highScores[n] >>> 40);
                    data[3 + n * 8 + 3] = (byte) (highScores[n] >>> 32);
                    data[3 + n * 8 + 4] = (byte) (highScores[n] >>> 24);
                    data[3 + n * 8 + 5] = (byte) (highScores[n] >>> 16);
                    data[3 + n * 8 + 6] = (byte) (highScores[n] >>> 8);
                    data[3 + n * 8 + 7] = (byte) (highScores[n] & 0x00FF);
                }
                for (int n = 0; n < 3; n++) {
                    int n2 = 27 + n * 3;
                    for (int n3 = 0; n3 < 3; n3++) {
                        // Each name contributes exactly three characters, each cut to its low 8
                        // bits; a name shorter than three characters throws, and the outer catch
                        // turns that into a false result.
                        data[n2 + n3] = (byte) highNames[n].charAt(n3);
                    }
                }
                int n4;
                if (slot != -1) {
                    // Slots start at 45 and sit 96 bytes apart: slot 1 uses offsets 45 to 131 and
                    // slot 4 uses 333 to 419, inside the 429-byte record (45 + 4 * 96); slot 0
                    // gives offset -51 and slot 5 runs past the end, both ending in the outer
                    // catch.
                    n4 = (slot - 1) * 96;
                    n4 += 45;
                    for (int n5 = 0; n5 < 3; n5++) {
                        data[n5 + n4] = flagsA[n5] ? (byte) 1 : (byte) 0;
                    }
                    // Int fields take four big-endian bytes each at slot offsets 3, 7, 11, 15, 19,
                    // 23, 27 and 31; loading reads them back from the same offsets in the same
                    // order.
                    data[n4 + 3] = (byte) (hiddenLevel >>> 24);
                    data[n4 + 3 + 1] = (byte) (hiddenLevel >>> 16);
                    data[n4 + 3 + 2] = (byte) (hiddenLevel >>> 8);
                    data[n4 + 3 + 3] = (byte) (hiddenLevel & 0x00FF);
                    data[n4 + 7] = (byte) (finalStage >>> 24);
                    data[n4 + 7 + 1] = (byte) (finalStage >>> 16);
                    data[n4 + 7 + 2] = (byte) (finalStage >>> 8);
                    data[n4 + 7 + 3] = (byte) (finalStage & 0x00FF);
                    data[n4 + 11] = (byte) (bonusLimit >>> 24);
                    data[n4 + 11 + 1] = (byte) (bonusLimit >>> 16);
                    data[n4 + 11 + 2] = (byte) (bonusLimit >>> 8);
                    data[n4 + 11 + 3] = (byte) (bonusLimit & 0x00FF);
                    data[n4 + 15] = (byte) (bitmask >>> 24);
                    data[n4 + 15 + 1] = (byte) (bitmask >>> 16);
                    data[n4 + 15 + 2] = (byte) (bitmask >>> 8);
                    data[n4 + 15 + 3] = (byte) (bitmask & 0x00FF);
                    data[n4 + 19] = (byte) (cycle >>> 24);
                    data[n4 + 19 + 1] = (byte) (cycle >>> 16);
                    data[n4 + 19 + 2] = (byte) (cycle >>> 8);
                    data[n4 + 19 + 3] = (byte) (cycle & 0x00FF);
                    data[n4 + 23] = (byte) (laneCount >>> 24);
                    data[n4 + 23 + 1] = (byte) (laneCount >>> 16);
                    data[n4 + 23 + 2] = (byte) (laneCount >>> 8);
                    data[n4 + 23 + 3] = (byte) (laneCount & 0x00FF);
                    data[n4 + 27] = (byte) (bonusPoints2 >>> 24);
                    data[n4 + 27 + 1] = (byte) (bonusPoints2 >>> 16);
                    data[n4 + 27 + 2] = (byte) (bonusPoints2 >>> 8);
                    data[n4 + 27 + 3] = (byte) (bonusPoints2 & 0x00FF);
                    data[n4 + 31] = (byte) (ballCount >>> 24);
                    data[n4 + 31 + 1] = (byte) (ballCount >>> 16);
                    data[n4 + 31 + 2] = (byte) (ballCount >>> 8);
                    data[n4 + 31 + 3] = (byte) (ballCount & 0x00FF);
                    for (int n5 = 0; n5 < 7; n5++) {
                        data[n4 + n5 + 35] = medalEarned[n5] ? (byte) 1 : (byte) 0;
                    }
                    data[n4 + 42] = (byte) (jackpot >>> 24);
                    data[n4 + 42 + 1] = (byte) (jackpot >>> 16);
                    data[n4 + 42 + 2] = (byte) (jackpot >>> 8);
                    data[n4 + 42 + 3] = (byte) (jackpot & 0xFF);
                    // pendingTicks takes eight bytes at slot offset 46, after the four-byte
                    // jackpot at 42, which is why the flag arrays continue at 54 and 58.
                    data[n4 + 46] = (byte) (pendingTicks >>> 56);
                    data[n4 + 46 + 1] = (byte) (pendingTicks >>> 48);
                    data[n4 + 46 + 2] = (byte) (pendingTicks >>> 40);
                    data[n4 + 46 + 3] = (byte) (pendingTicks >>> 32);
                    data[n4 + 46 + 4] = (byte) (pendingTicks >>> 24);
                    data[n4 + 46 + 5] = (byte) (pendingTicks >>> 16);
                    data[n4 + 46 + 6] = (byte) (pendingTicks >>> 8);
                    data[n4 + 46 + 7] = (byte) (pendingTicks & 0x00FF);
                    for (int n5 = 0; n5 < 4; n5++) {
                        data[n4 + n5 + 54] = extraMedals[n5] ? (byte) 1 : (byte) 0;
                    }
                    for (int n5 = 0; n5 < 4; n5++) {
                        data[n4 + n5 + 58] = bonusMedals[n5] ? (byte) 1 : (byte) 0;
                    }
                    data[n4 + 62] = rescued ? (byte) 1 : (byte) 0;
                    // levelCount, buttonCount, bgCount, actionA and animFrame keep only their low
                    // byte and are read back as signed bytes, so they round-trip unchanged only
                    // within -128 to 127.
                    data[n4 + 63] = (byte) levelCount;
                    data[n4 + 64] = (byte) buttonCount;
                    data[n4 + 65] = flagI ? (byte) 1 : (byte) 0;
                    data[n4 + 66] = (byte) (highScore >>> 56);
                    data[n4 + 66 + 1] = (byte) (highScore >>> 48);
                    data[n4 + 66 + 2] = (byte) (highScore >>> 40);
                    data[n4 + 66 + 3] = (byte) (highScore >>> 32);
                    data[n4 + 66 + 4] = (byte) (highScore >>> 24);
                    data[n4 + 66 + 5] = (byte) (highScore >>> 16);
                    data[n4 + 66 + 6] = (byte) (highScore >>> 8);
                    data[n4 + 66 + 7] = (byte) (highScore & 0x00FF);
                    data[n4 + 74] = (byte) bgCount;
                    for (int j = 0; j < 7; j++) {
                        data[n4 + j + 75] = flagsD[j] ? (byte) 1 : (byte) 0;
                    }
                    data[n4 + 82] = (byte) actionA;
                    for (int j = 0; j < 3; j++) {
                        data[n4 + j + 83] = flagsC[j] ? (byte) 1 : (byte) 0;
                    }
                    data[n4 + 86] = (byte) animFrame;
                }
                // After nextRecordId, hasNextElement reports whether a further record exists; if
                // so the first record is overwritten with setRecord, and if the first record is
                // the only one the bytes are appended with addRecord.
                if (_recordEnumeration.hasNextElement()) {
                    _recordStore.setRecord(id, data, 0, data.length);
                } else {
                    _recordStore.addRecord(data, 0, data.length);
                }

            } else {

                try {
                    // When no first record exists, nextRecordId throws InvalidRecordIDException,
                    // which is handled below by writing defaults.
                    byte data2[] = _recordStore.getRecord(_recordEnumeration.nextRecordId());
                    // A record shorter than the full four-slot layout is rejected before any field
                    // is changed.
                    if (data2.length < 429) {
                        return false;
                    }
                    int n6;
                    // frameIndex2 is masked to 0..255; each of the two flags counts as set only
                    // when its byte is exactly 1.
                    frameIndex2 = data2[0] & 0xFF;
                    autoPlay = data2[1] == 1;
                    soundOn = data2[2] == 1;
                    for (int n7 = 0; n7 < 3; n7++) {
                        highScores[n7] = (data2[3 + n7 * 8] & 0xFF) << 56;
                        highScores[n7] |= (data2[3 + n7 * 8 + 1] & 0xFF) << 48;
                        highScores[n7] |= (data2[3 + n7 * 8 + 2] & 0xFF) << 40;
                        highScores[n7] |= (data2[3 + n7 * 8 + 3] & 0xFF) << 32;
                        highScores[n7] |= (data2[3 + n7 * 8 + 4] & 0xFF) << 24;
                        highScores[n7] |= (data2[3 + n7 * 8 + 5] & 0xFF) << 16;
                        highScores[n7] |= (data2[3 + n7 * 8 + 6] & 0xFF) << 8;
                        highScores[n7] |= data2[3 + n7 * 8 + 7] & 0xFF;
                    }
                    for (int n8 = 0; n8 < 3; n8++) {
                        int n9 = 27 + n8 * 3;
                        for (int n10 = 0; n10 < 3; n10++) {
                            num[n10] = data2[n9 + n10];
                        }
                        highNames[n8] = highNames[n8] != null ? null : highNames[n8];
                        // new String(num) decodes the three bytes with the platform default
                        // encoding, so names come back as written only for single-byte characters.
                        highNames[n8] = new String(num);
                    }
                    // Receives the stored frameIndex2 as soon as the header is decoded, whether or
                    // not a slot is loaded.
                    applyFrameIndex(frameIndex2);
                    if (slot != -1) {
                        n6 = (slot - 1) * 96;
                        n6 += 45;
                        for (int n11 = 0; n11 < 3; n11++) {
                            flagsA[n11] = data2[n11 + n6] == 1;
                        }
                        hiddenLevel = (data2[n6 + 3] & 0xFF) << 24;
                        hiddenLevel |= (data2[n6 + 3 + 1] & 0xFF) << 16;
                        hiddenLevel |= (data2[n6 + 3 + 2] & 0xFF) << 8;
                        hiddenLevel |= data2[n6 + 3 + 3] & 0xFF;
                        finalStage = (data2[n6 + 7] & 0xFF) << 24;
                        finalStage |= (data2[n6 + 7 + 1] & 0xFF) << 16;
                        finalStage |= (data2[n6 + 7 + 2] & 0xFF) << 8;
                        finalStage |= data2[n6 + 7 + 3] & 0xFF;
                        bonusLimit = (data2[n6 + 11] & 0xFF) << 24;
                        bonusLimit |= (data2[n6 + 11 + 1] & 0xFF) << 16;
                        bonusLimit |= (data2[n6 + 11 + 2] & 0xFF) << 8;
                        bonusLimit |= data2[n6 + 11 + 3] & 0xFF;
                        bitmask = (data2[n6 + 15] & 0xFF) << 24;
                        bitmask |= (data2[n6 + 15 + 1] & 0xFF) << 16;
                        bitmask |= (data2[n6 + 15 + 2] & 0xFF) << 8;
                        bitmask |= data2[n6 + 15 + 3] & 0xFF;
                        cycle = (data2[n6 + 19] & 0xFF) << 24;
                        cycle |= (data2[n6 + 19 + 1] & 0xFF) << 16;
                        cycle |= (data2[n6 + 19 + 2] & 0xFF) << 8;
                        cycle |= data2[n6 + 19 + 3] & 0xFF;
                        laneCount = (data2[n6 + 23] & 0xFF) << 24;
                        laneCount |= (data2[n6 + 23 + 1] & 0xFF) << 16;
                        laneCount |= (data2[n6 + 23 + 2] & 0xFF) << 8;
                        laneCount |= data2[n6 + 23 + 3] & 0xFF;
                        bonusPoints2 = (data2[n6 + 27] & 0xFF) << 24;
                        bonusPoints2 |= (data2[n6 + 27 + 1] & 0xFF) << 16;
                        bonusPoints2 |= (data2[n6 + 27 + 2] & 0xFF) << 8;
                        bonusPoints2 |= data2[n6 + 27 + 3] & 0xFF;
                        ballCount = (data2[n6 + 31] & 0xFF) << 24;
                        ballCount |= (data2[n6 + 31 + 1] & 0xFF) << 16;
                        ballCount |= (data2[n6 + 31 + 2] & 0xFF) << 8;
                        ballCount |= data2[n6 + 31 + 3] & 0xFF;
                        for (int n12 = 0; n12 < 7; n12++) {
                            medalEarned[n12] = data2[n12 + 35 + n6] == 1;
                            // Each restored medal is also passed to dispatchAction with ids 10 to
                            // 16, giving 0 for an earned medal and 1 otherwise; extraMedals below
                            // use ids 48 to 51 the same way, while bonusMedals are restored with
                            // no call.
                            dispatchAction(10 + n12, medalEarned[n12] ? 0 : 1);
                        }
                        jackpot = (data2[n6 + 42] & 0xFF) << 24;
                        jackpot |= (data2[n6 + 42 + 1] & 0xFF) << 16;
                        jackpot |= (data2[n6 + 42 + 2] & 0xFF) << 8;
                        jackpot |= data2[n6 + 42 + 3] & 0xFF;
                        pendingTicks = (data2[n6 + 46] & 0xFF) << 56;
                        pendingTicks |= (data2[n6 + 46 + 1] & 0xFF) << 48;
                        pendingTicks |= (data2[n6 + 46 + 2] & 0xFF) << 40;
                        pendingTicks |= (data2[n6 + 46 + 3] & 0xFF) << 32;
                        pendingTicks |= (data2[n6 + 46 + 4] & 0xFF) << 24;
                        pendingTicks |= (data2[n6 + 46 + 5] & 0xFF) << 16;
                        pendingTicks |= (data2[n6 + 46 + 6] & 0xFF) << 8;
                        pendingTicks |= data2[n6 + 46 + 7] & 0xFF;
                        for (int n13 = 0; n13 < 4; n13++) {
                            extraMedals[n13] = data2[n13 + 54 + n6] == 1;
                            dispatchAction(48 + n13, extraMedals[n13] ? 0 : 1);
                        }
                        for (int n14 = 0; n14 < 4; n14++) {
                            bonusMedals[n14] = data2[n14 + 58 + n6] == 1;
                        }
                        rescued = data2[n6 + 62] == 1;
                        // Signed byte reads: a stored value of 200 comes back as -56.
                        levelCount = data2[n6 + 63];
                        buttonCount = data2[n6 + 64];
                        flagI = data2[n6 + 65] == 1;
                        highScore = (data2[n6 + 66] & 0xFF) << 56;
                        highScore |= (data2[n6 + 66 + 1] & 0xFF) << 48;
                        highScore |= (data2[n6 + 66 + 2] & 0xFF) << 40;
                        highScore |= (data2[n6 + 66 + 3] & 0xFF) << 32;
                        highScore |= (data2[n6 + 66 + 4] & 0xFF) << 24;
                        highScore |= (data2[n6 + 66 + 5] & 0xFF) << 16;
                        highScore |= (data2[n6 + 66 + 6] & 0xFF) << 8;
                        highScore |= data2[n6 + 66 + 7] & 0xFF;
                        bgCount = data2[n6 + 74];
                        for (int n15 = 0; n15 < 7; n15++) {
                            flagsD[n15] = data2[n15 + 75 + n6] == 1;
                        }
                        actionA = data2[n6 + 82];
                        for (int n16 = 0; n16 < 3; n16++) {
                            flagsC[n16] = data2[n16 + 83 + n6] == 1;
                        }
                        animFrame = data2[n6 + 86];
                    }
                } catch (InvalidRecordIDException ex) {
                    // No record yet: set defaults and create an empty record
                    _recordEnumeration.reset();
                    // Defaults for a new store: frameIndex2 99, autoPlay on, and scores of 50000,
                    // 100000 and 200000, all with the same three-letter name.
                    frameIndex2 = 99;
                    autoPlay = true;
                    highScores[0] = 50000;
                    highScores[1] = 100000;
                    highScores[2] = 200000;
                    highNames[0] = highNames[0] != null ? null
                            : highNames[0];
                    highNames[1] = highNames[1] != null ? null
                            : highNames[1];
                    highNames[2] = highNames[2] != null ? null
                            : highNames[2];
                    System.gc();
                    highNames[0] = new String("GFT");
                    highNames[1] = new String("GFT");
                    highNames[2] = new String("GFT");
                    // A zero-filled 429-byte record reserves room for the header and all four
                    // slots; the result then comes from loadSlot(true).
                    byte gconta[] = new byte[429];
                    _recordStore.addRecord(gconta, 0, gconta.length);
                    return loadSlot(true);
                }
            }
        } catch (Exception ex) {
            // Any other failure returns false, including a short name or an out-of-range slot
            // while saving, and the close below is not reached.
            return false;
        }
        try {
            if (_recordStore != null) {
                _recordStore.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        System.gc();
        return true;
    }

    /**
     * Dropping the reference lets the cached image be collected and makes the next loadImage for
     * this index read it again.
     */
    private static void clearImage(int imageIndex) {
        if (images[imageIndex] != null) {
            images[imageIndex] = null;
        }
    }

    private static int loadImage(String item, int imageIndex, int entry, int wValue) {
        // Uses the defaults: open the named resource first and release the pak entry afterwards.
        return loadImage(item, imageIndex, entry, wValue, true, true);
    }

    /**
     * Reads one image entry from the pak stream into images[imageIndex]. It returns 1 on success
     * or when the slot is already cached, and -1 on any short read or exception. The entry holds
     * three little-endian 16-bit lengths for a head, tail and middle part, then the head and tail
     * bytes, then a 16-bit count that must be at least wValue, and last the middle bytes. With
     * loadMonoPalette false the caller must already have opened the resource; with closeEntryADB
     * false the entry stays open.
     */
    private static int loadImage(String item, int imageIndex, int entry,
            int wValue, boolean loadMonoPalette, boolean closeEntryADB) {
        int n = 0;
        int len = 0;
        int iLen = 0;
        int aLen = 0;

        try {
            if (images[imageIndex] != null) {
                return 1;
            }
            if (loadMonoPalette) {
                openResource(item);
            }
            seekEntry(entry);

            // Lengths are little-endian: bytes 0x10 then 0x02 give 16 + 2 * 256 = 528.
            iLen = (pakStream.read() & 0xFF) | (pakStream.read() & 0xFF) << 8;
            aLen = (pakStream.read() & 0xFF) | (pakStream.read() & 0xFF) << 8;
            len = (pakStream.read() & 0xFF) | (pakStream.read() & 0xFF) << 8;

            // The middle part (len bytes) is read last, into the gap between the two other parts
            byte data2[] = new byte[iLen + len + aLen];

            // A read that returns fewer bytes than asked counts as failure, with no retry.
            if (pakStream.read(data2, 0, iLen) != iLen) {
                return -1;
            }
            // The tail lands after a gap of len bytes: with iLen 10, len 100 and aLen 4 it fills
            // 110 to 113, and the middle later fills 10 to 109.
            if (pakStream.read(data2, iLen + len, aLen) != aLen) {
                return -1;
            }

            n = pakStream.read() & 0xFF | (pakStream.read() & 0xFF) << 8;
            // The count must cover wValue; when wValue is nonzero, reserveBytes is asked for
            // wValue * len before the middle part is read.
            if (n < wValue) {
                return -1;
            }
            if (wValue != 0) {
                reserveBytes(wValue * len);
            }
            if (pakStream.read(data2, iLen, len) != len) {
                return -1;
            }
            if (closeEntryADB) {
                closePakEntry();
            }
            System.gc();
            // createImage decodes head, middle and tail as one contiguous array, now complete
            // because the middle has filled the gap.
            images[imageIndex] = Image.createImage(data2, 0, iLen + len + aLen);
        } catch (Exception ex) {
            return -1;
        }
        return 1;
    }

    /**
     * Loads four 257-entry int tables from entries 0 to 3 of /MATH.pak, reopening the resource for
     * each entry; any exception returns false and leaves the tables already read in place.
     */
    private static boolean loadMathTables() {

        try {
            openResource("/MATH.pak");
            seekEntry(0);
            cosTable = new int[257];
            for (int n = 0; n < 257; n++) {
                // Values are little-endian 32-bit ints; shifting left by 6 and then arithmetically
                // right by 8 drops the top 6 bits and divides by 4 with the sign kept, so 65536
                // becomes 16384 and -4 becomes -1.
                cosTable[n] = pakStream.read() & 0xFF | (pakStream.read() & 0xFF) << 8
                        | (pakStream.read() & 0xFF) << 16 | (pakStream.read() & 0xFF) << 24;
                cosTable[n] = cosTable[n] << 6 >> 8;
            }
            closePakEntry();
            openResource("/MATH.pak");
            seekEntry(1);
            sinTable = new int[257];
            for (int n = 0; n < 257; n++) {
                sinTable[n] = pakStream.read() & 0xFF | (pakStream.read() & 0xFF) << 8
                        | (pakStream.read() & 0xFF) << 16 | (pakStream.read() & 0xFF) << 24;
                sinTable[n] = sinTable[n] << 6 >> 8;
            }
            closePakEntry();
            openResource("/MATH.pak");
            seekEntry(2);
            atanTable = new int[257];
            for (int n = 0; n < 257; n++) {
                atanTable[n] = pakStream.read() & 0xFF | (pakStream.read() & 0xFF) << 8
                        | (pakStream.read() & 0xFF) << 16 | (pakStream.read() & 0xFF) << 24;
                atanTable[n] = atanTable[n] << 6 >> 8;
            }
            closePakEntry();
            openResource("/MATH.pak");
            seekEntry(3);
            logTable = new int[257];
            // Only 256 entries are read, so logTable[256] stays 0, and these values keep their
            // full unscaled 32 bits.
            for (int n = 0; n < 256; n++) {
                logTable[n] = pakStream.read() & 0xFF | (pakStream.read() & 0xFF) << 8
                        | (pakStream.read() & 0xFF) << 16 | (pakStream.read() & 0xFF) << 24;
            }
            closePakEntry();
        } catch (Exception ex) {
            return false;
        }
        System.gc();
        return true;

    }

    /**
     * Exact while the sum fits in an int, which holds whenever both components lie within -32767
     * to 32767; no square root is taken, so compare the result with squared distances.
     */
    private static int distanceSquared(int dx, int dy) {
        return dx * dx + dy * dy;
    }

    /**
     * Returns minVal plus the non-negative draw modulo the span, so maxVal itself is excluded:
     * minVal 3 and maxVal 7 give 3 + r % 4, one of 3 to 6. Equal bounds skip the draw and return
     * maxVal. Reversed bounds still add a non-negative remainder, so 7 and 3 give 7 to 10.
     */
    private static int randomRange(int minVal, int maxVal) {
        if (maxVal != minVal) {
            randomValue = random.nextInt();
            if (randomValue < 0) {
                randomValue *= -1;
            }
            return minVal + (randomValue % (maxVal - minVal));
        }
        return maxVal;
    }

    /**
     * Masks the angle to 0..255 so it wraps: 300 reads entry 44 and -1 reads entry 255.
     */
    private static int sinLookup(int angle) {
        return sinTable[angle & 0xFF];
    }

    /**
     * Wraps the same way as sinLookup, over cosTable.
     */
    private static int cosLookup(int angle) {
        return cosTable[angle & 0xFF];
    }

    /**
     * Splits on factor: up to 256 it adds to cur and ignores target, and above 256 it subtracts
     * from target and ignores cur. Factor 256 gives cur + 65536 / (1536 + 432) = cur + 33, and
     * factor 512 gives target - 131072 / (432 + 6144) = target - 19.
     */
    private static int easeValue(int cur, int target, int factor) {
        if (factor <= 256) {
            // Factor 0 returns cur unchanged, since the numerator is 0 and the denominator is at
            // least 1536.
            return cur + (256 * factor) / (0x600 + (432 * factor * factor) / 0x10000);
        } else {
            return target - (factor * 256) / (0x1b0 + (factor * factor * 6) / 256);
        }
    }
}
