/*
 * Holds the shared state of a single game canvas: hundreds of static counters, flags, timers and
 * lookup tables, plus drawing and state helpers for a 240 by 294 pixel screen. All the helpers
 * draw through the one static Graphics field, which starts out null, so it must be assigned before
 * any of them runs. State changes go through setState, which sets needsRedraw, and through
 * queueSound, which switches the state byte to 107 and stores the state to go to next. drawScore
 * uses arrowSprite to draw a number as digit frames along the top strip, the same strip that
 * clipFullScreen and fillScreen also cover.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Nearly every field is static, so all instances share one copy. The few instance fields, such as
 * the seven-entry arrays and slots1 and slots2, belong to each canvas on its own.
 */
public final class GameEngine extends GameCanvas implements Runnable {
    int animFrame2 = 0;
    /**
     * This and the next three arrays each hold seven entries. Code that walks them together must
     * use the same index for all four and stay below 7.
     */
    int iconOffsetX[] = { 3, 26, 3, 26, 51, 81, 153 };
    int drawDottedBorder[] = { 3, 3, 41, 41, 68, 4, 40 };
    int colorTable[] = { 23, 23, 23, 23, 124, 74, 32 };
    int iconHeight[] = { 37, 37, 37, 37, 19, 34, 13 };
    static byte code1;
    static int counter1;
    static boolean flag1;
    static int counter2;
    static int counter3;
    static byte code2;
    /**
     * Allocated with seven entries in the static initializer; the other long arrays there get
     * four.
     */
    static long[] timestamps1;
    static byte code3;
    static short[] shortTable1;
    static short[] shortTable2;
    static byte[] buffer1;
    static byte[] buffer2;
    int value1;
    int value2;
    static int counter4;
    static int counter5;
    static int counter6;
    static int counter7;
    static boolean flag2;
    static boolean flag3;
    static boolean flag4;
    static int counter8;
    static int counter9;
    static boolean[] switches1;
    static long[] timestamps2;
    static int counter10;
    static int counter11;
    static boolean flag5;
    static int[] table1;
    static int counter12;
    static long time1;
    static int counter13;
    static int counter14;
    static int counter15;
    static boolean flag6;
    static boolean flag7;
    static int counter16;
    static int counter17;
    static int counter18;
    static long time2;
    static boolean flag8;
    static boolean flag9;
    static int counter19;
    static boolean flag10;
    static boolean flag11;
    static long time3;
    static long time4;
    static long[] timestamps3;
    static String[] texts;
    static Element[] elements;
    /**
     * drawScore draws each score digit with this sprite, so it must exist before any score is
     * drawn; the static initializer creates it.
     */
    static Sprite arrowSprite;
    static Sprite sprite2;
    static Sprite sprite3;
    static Sprite sprite4;
    static Sprite sprite5;
    static Sprite sprite6;
    static Sprite sprite7;
    static Sprite sprite8;
    static Sprite sprite9;
    static Sprite sprite10;
    static Sprite sprite11;
    static Sprite sprite12;
    static Sprite sprite13;
    static Sprite sprite14;
    static Sprite sprite15;
    static Sprite sprite16;
    static Sprite sprite17;
    static Sprite sprite18;
    static Sprite sprite19;
    static int counter20;
    static int counter21;
    static int counter22;
    static int counter23;
    static int counter24;
    static int counter25;
    static long time5;
    String text1;
    String text2;
    static int counter26;
    static long time6;
    /**
     * When true, queueSound returns at once and leaves state, nextState2 and barDrawn as they
     * were.
     */
    static boolean easyMode;
    /**
     * Set by setState only when the new value differs from brakeMode, so re-entering the current
     * mode does not trigger a redraw.
     */
    static boolean needsRedraw;
    static int counter27;
    static int counter28;
    static int counter29;
    static int counter30;
    static int counter31;
    /**
     * Cleared by queueSound every time a sound is queued.
     */
    static boolean barDrawn;
    static boolean flag12;
    static int counter32;
    static int counter33;
    static int counter34;
    static int counter35;
    static int counter36;
    static int counter37;
    static int counter38;
    static boolean flag13;
    static boolean flag14;
    static boolean flag15;
    static int counter39;
    static int counter40;
    static boolean flag16;
    static int counter41;
    static boolean flag17;
    static long time7;
    static boolean flag18;
    static boolean flag19;
    /**
     * Holds the sound argument of the last queueSound call, cast to byte, so values outside
     * -128..127 wrap.
     */
    static byte selectedKind;
    static boolean flag20;
    static int counter42;
    static boolean flag21;
    static boolean flag22;
    static boolean flag23;
    static boolean flag24;
    static boolean flag25;
    static boolean flag26;
    static boolean flag27;
    static long time8;
    static int counter43;
    static boolean flag28;
    static boolean flag29;
    static boolean flag30;
    static boolean flag31;
    static long time9;
    static long time10;
    static long time11;
    static byte code4;
    static byte code5;
    static byte code6;
    static boolean flag32;
    static boolean flag33;
    static boolean flag34;
    static boolean flag35;
    static int counter44;
    static int[] table2;
    static int[] table3;
    static boolean[] switches2;
    static boolean flag36;
    static int counter45;
    static int counter46;
    static int counter47;
    static boolean flag37;
    static boolean[] switches3;
    static int counter48;
    static int counter49;
    static int counter50;
    static boolean flag38;
    static int counter51;
    static boolean flag39;
    static int counter52;
    static int counter53;
    static int counter54;
    static int counter55;
    static boolean flag40;
    static int counter56;
    static boolean flag41;
    static Vector queue;
    static int counter57;
    static int counter58;
    static int counter59;
    static boolean flag42;
    static int counter60;
    static boolean flag43;
    static int counter61;
    static int counter62;
    static boolean flag44;
    static int counter63;
    static boolean flag45;
    static int counter64;
    static int counter65;
    static int counter66;
    static boolean flag46;
    static int counter67;
    static int counter68;
    static int counter69;
    static int counter70;
    static int counter71;
    static boolean flag47;
    static int counter72;
    static boolean flag48;
    static int counter73;
    static boolean flag49;
    static int counter74;
    static int counter75;
    static int counter76;
    static boolean flag50;
    static int counter77;
    static int counter78;
    static int counter79;
    static boolean[] switches4;
    static boolean flag51;
    static int counter80;
    static int counter81;
    static int counter82;
    static int counter83;
    static int counter84;
    static int counter85;
    static int counter86;
    static boolean flag52;
    static int counter87;
    static int counter88;
    static int counter89;
    static int counter90;
    static long time12;
    static boolean flag53;
    static byte code7;
    static boolean flag54;
    static int counter91;
    static boolean flag55;
    static int counter92;
    static int counter93;
    static boolean flag56;
    static boolean flag57;
    static int counter94;
    static int counter95;
    static boolean flag58;
    static boolean[] switches5;
    static boolean flag59;
    static boolean flag60;
    static int counter96;
    static int counter97;
    static int counter98;
    static int counter99;
    static int[] table4;
    static boolean flag61;
    static boolean flag62;
    static int counter100;
    static int[] table5;
    static int counter101;
    static int counter102;
    static int counter103;
    static int counter104;
    static boolean flag63;
    static boolean flag64;
    static int counter105;
    static boolean flag65;
    static boolean[] switches6;
    static boolean flag66;
    static boolean flag67;
    static long time13;
    static boolean[] switches7;
    static boolean[] switches8;
    static int counter106;
    static boolean[] switches9;
    static int[] table6;
    static int counter107;
    static int counter108;
    static int counter109;
    static int counter110;
    static int[] table7;
    static int counter111;
    static boolean flag68;
    static boolean flag69;
    static int counter112;
    static int counter113;
    static int counter114;
    static boolean flag70;
    static int counter115;
    static boolean flag71;
    static int counter116;
    static int counter117;
    static int counter118;
    static boolean flag72;
    static int counter119;
    static int counter120;
    static boolean flag73;
    static int counter121;
    static int counter122;
    static long time14;
    static int counter123;
    static boolean flag74;
    static long time15;
    static boolean flag75;
    static boolean flag76;
    static String label1;
    static String label2;
    static int counter124;
    static int counter125;
    static long time16;
    static long time17;
    static long time18;
    static int[] table8;
    static int[] table9;
    static boolean flag77;
    static int counter126;
    static boolean[] switches10;
    static boolean flag78;
    static long time19;
    static boolean flag79;
    static byte[] buffer3;
    static int counter127;
    static byte[] buffer4;
    static byte[] buffer5;
    static boolean flag80;
    static int[] table10;
    static int counter128;
    static String label3;
    static String label4;
    static long time20;
    /**
     * Current mode held by setState; it starts at 0, the default for an int field, because the
     * static initializer never sets it.
     */
    static int brakeMode;
    /**
     * Written only when setState is called with the mode already in force, so it records the
     * repeated mode, not the previous one.
     */
    static int previousScreen2;
    static int counter129;
    static int counter130;
    static boolean flag81;
    static int counter131;
    static String label5;
    static String label6;
    static int counter132;
    static long time21;
    static int counter133;
    static int counter134;
    static int[] table11;
    static int[] table12;
    static int[] table13;
    static int[] table14;
    static int[] table15;
    static int[] table16;
    static int[] table17;
    static int[] table18;
    static long[] timestamps4;
    static long[] timestamps5;
    static int[] table19;
    static int counter135;
    static int[] table20;
    static int counter136;
    static short[] shortTable3;
    static int counter137;
    static char[] chars;
    static int counter138;
    static int counter139;
    static int counter140;
    static int counter141;
    static int counter142;
    static int[] table21;
    static int[] table22;
    static int[] table23;
    static int[] table24;
    static int[][] matrix1;
    static byte[][] grid1;
    static int[] table25;
    static int counter143;
    static int counter144;
    static int counter145;
    static int counter146;
    static boolean flag82;
    static boolean flag83;
    static int counter147;
    static int counter148;
    static int counter149;
    static int counter150;
    static int counter151;
    static byte[] buffer6;
    static byte[] buffer7;
    static boolean flag84;
    static boolean flag85;
    static long time22;
    /**
     * Each instance gets its own pair of five-slot arrays, unlike the static tables.
     */
    int[] slots1 = new int[5];
    int[] slots2 = new int[5];
    int value3 = 0;
    static long time23;
    static long time24;
    int value4 = 0;
    int value5 = 0;
    int value6;
    int value7;
    /**
     * Three groups of sequences whose steps are -1, 0 or 1. The first two groups hold four
     * sequences each and the third holds five, with lengths from five to nine, so code that walks
     * them must read the length of each inner array.
     */
    int[][][] stepPatterns = {{{-1, 0, 1, -1, 0, -1}, {-1, -1, 0, 0, 1}, {1, 1, 0, 1, 1}, {-1, -1, 0, 1, 0, -1}},
            {{-1, -1, 0, 1, -1, 1, 0}, {1, 1, 1, -1, -1, 0}, {-1, 0, -1, -1, 1, 0}, {-1, 1, 0, 1, 1, -1, 0}},
            {{-1, 1, 1, 1, 1, 0}, {-1, -1, -1, 1, -1, 0}, {1, 1, -1, 1, 1, 0}, {-1, 1, -1, 1, 1, -1},
            {-1, 1, -1, 1, -1, 1, -1, 1, 0}}};
    static byte[] buffer8;
    static byte[] buffer9;
    static boolean flag86;
    static byte code8;
    static byte[] buffer10;
    static byte[] buffer11;
    static byte code9;
    static int counter152;
    static int counter153;
    static boolean flag87;
    static boolean flag88;
    static boolean flag89;
    static byte code10;
    static byte code11;
    static byte[] buffer12;
    static byte[] buffer13;
    static byte[] buffer14;
    static int counter154;
    static byte[][][] layers;
    static boolean[] switches11;
    static boolean[] switches12;
    static byte[] buffer15;
    static long time25;
    static long time26;
    static int counter155;
    static int counter156;
    static long time27;
    static int counter157;
    static int counter158;
    static int counter159;
    static byte[][] grid2;
    static int counter160;
    static Image[] images;
    static int[] table26;
    static int[] table27;
    static int[] table28;
    static int[] table29;
    byte[] bytes1;
    /**
     * Each entry fits in 24 bits, the form that Graphics.setColor(int) takes.
     */
    int[] palette = {6291456, 16776960, 16736269, 16756778};
    int value8;
    int value9;
    int value10;
    boolean option1 = false;
    int value11 = 0;
    int value12 = 0;
    int value13;
    int value14 = 0;
    int value15 = 0;
    int value16 = 1;
    int value17 = 1;
    int value18 = 2;
    int value19 = 2;
    int value20;
    int value21;
    byte[] bytes2;
    String inputText = "";
    int value22;
    int value23;
    int value24;
    boolean option2;
    static short[][] shortMatrix1;
    static short[][] shortMatrix2;
    static int counter161;
    static boolean flag90;
    static int counter162;
    static int counter163;
    static int counter164;
    static Player[] players;
    static boolean flag91;
    static int counter165;
    static Player[] altPlayers;
    static long time28;
    static InputStream inputStream;
    static String label7;
    static int counter166;
    static int[] table30;
    static int counter167;
    static int[] table31;
    static int counter168;
    static int counter169;
    static boolean flag92;
    static int[] table32;
    static boolean flag93;
    static int counter170;
    static boolean flag94;
    private boolean option3 = true;
    static byte code12;
    static int counter171;
    static int counter172;
    static int counter173;
    /**
     * State byte that queueSound sets to 107; it starts at 0 from the static initializer.
     */
    static byte state;
    static byte code13;
    /**
     * Follow-up state stored by queueSound next to state 107; -1 until the first sound is queued.
     */
    static byte nextState2;
    static boolean flag95;
    static Random random;
    static int counter174;
    static long time29;
    /**
     * Shared drawing context used by every helper below; it starts null, so calling any of them
     * before it is assigned throws NullPointerException.
     */
    static Graphics graphics;
    long time31;
    static boolean flag96;
    static boolean flag97;
    public static long time30;
    static byte[] buffer16;
    static byte[] buffer17;

    static {
        // Runs once when the class loads, before any instance exists. Many fields start at -1,
        // such as counter1, time6, counter32, code13, nextState2 and time30, so that value can
        // tell them apart from a real index or time that is zero or more.
        String[] urlKeys = {"URL-ASP2", "URL-MDPL", "URL-MNBO", "URL-OPERATOR"};
        counter1 = -1;
        timestamps1 = new long[7];
        // Twenty-five short values that rise after the first two entries, from 76 up to 156.
        shortTable1 = new short[]{75, 39, 76, 78, 81, 84, 87, 89, 92, 95, 99, 102, 106, 110, 113, 121, 125, 128, 132, 136, 138,
                141, 144, 152, 156};
        // Runs of non-negative values split by -1 markers, so a reader walking this table must
        // treat -1 as a break between runs and not as data.
        shortTable2 = new short[]{0, 1, 2, 3, -1, 4, 5, 6, -1, 8, 9, 10, -1, 11, 12, -1, 13, 14, 15, -1, 16, 17, -1, 18, 19, -1,
                20, 21, -1, 22, 23, 24, 25, 26, -1, 27, 28, -1, 29, 30, -1, 31, 32, -1, 33, 34, 35, -1, 36, 37, -1, 38,
                39, 40, 41, 42, 43, 44, -1, 45, -1, 48, 50, 51, -1, 58, 60, -1, 36, 66, -1, 38, 69};
        buffer2 = new byte[4];
        counter4 = 0;
        counter5 = 10000;
        flag4 = false;
        switches1 = new boolean[4];
        timestamps2 = new long[4];
        table1 = new int[128];
        time1 = 0L;
        flag7 = false;
        counter16 = 0;
        counter17 = 0;
        counter18 = 0;
        flag8 = false;
        flag9 = false;
        counter19 = 0;
        flag10 = false;
        flag11 = false;
        timestamps3 = null;
        texts = null;
        // Every sprite is built here, so the sprite fields are never null during later drawing.
        arrowSprite = new Sprite();
        sprite2 = new Sprite();
        sprite3 = new Sprite();
        sprite4 = new Sprite();
        sprite5 = new Sprite();
        sprite6 = new Sprite();
        sprite7 = new Sprite();
        sprite8 = new Sprite();
        sprite9 = new Sprite();
        sprite10 = new Sprite();
        sprite11 = new Sprite();
        sprite12 = new Sprite();
        sprite13 = new Sprite();
        sprite14 = new Sprite();
        sprite15 = new Sprite();
        sprite16 = new Sprite();
        sprite17 = new Sprite();
        sprite18 = new Sprite();
        sprite19 = new Sprite();
        counter26 = 0;
        time6 = -1L;
        easyMode = false;
        needsRedraw = false;
        barDrawn = false;
        flag12 = false;
        counter32 = -1;
        counter33 = 0;
        counter34 = 0;
        counter35 = 1;
        counter36 = 0;
        counter37 = 0;
        counter38 = 0;
        flag13 = false;
        flag14 = false;
        flag15 = false;
        counter39 = 1;
        counter40 = 1;
        flag16 = true;
        counter41 = 0;
        flag17 = false;
        time7 = 0L;
        flag18 = false;
        flag19 = false;
        selectedKind = 0;
        flag21 = false;
        flag22 = false;
        flag23 = false;
        flag24 = false;
        counter43 = 0;
        flag28 = false;
        flag29 = true;
        flag30 = false;
        code4 = 0;
        code5 = 0;
        code6 = 0;
        flag32 = false;
        flag33 = false;
        flag34 = false;
        flag35 = false;
        counter44 = 0;
        // Twelve values, some negative, so code that uses them as coordinates may place items off
        // the left edge.
        table2 = new int[]{-53, -37, 165, 140, 181, 173, -73, -57, 185, 160, 201, 193};
        table3 = new int[]{8511, 6808, 8511, 2553, 3404, 2553, 4255, 4255, 4255, 4255, 4255, 4255, 2553, 2553, 2553};
        // Fifteen switches, the same count as the entries in table3 above, so one index can
        // address both.
        switches2 = new boolean[15];
        switches3 = new boolean[3];
        counter55 = -1;
        flag40 = false;
        switches4 = new boolean[4];
        switches5 = new boolean[3];
        table4 = new int[3];
        table5 = new int[5];
        switches6 = new boolean[7];
        switches7 = new boolean[7];
        switches8 = new boolean[4];
        switches9 = new boolean[4];
        table6 = new int[3];
        table7 = new int[5];
        flag69 = false;
        counter112 = 0;
        flag70 = false;
        counter115 = 0;
        flag71 = false;
        counter116 = 0;
        counter117 = 0;
        flag72 = false;
        counter120 = -1;
        counter121 = 0;
        counter122 = 0;
        time15 = 0L;
        time17 = -32768L;
        time18 = 5000L;
        // table8 and table9 are allocated with the same 21 entries.
        table8 = new int[21];
        table9 = new int[21];
        flag77 = false;
        counter126 = 0;
        flag78 = false;
        buffer3 = new byte[]{0, 0};
        buffer4 = new byte[81];
        buffer5 = new byte[81];
        flag80 = false;
        table10 = new int[6];
        counter128 = -1;
        counter129 = 0;
        counter130 = 1;
        flag81 = false;
        time21 = 0L;
        counter133 = 2;
        counter134 = 0;
        table11 = new int[4];
        table12 = new int[4];
        table13 = new int[4];
        table14 = new int[4];
        table15 = new int[4];
        table16 = new int[4];
        table17 = new int[4];
        table18 = new int[4];
        timestamps4 = new long[4];
        timestamps5 = new long[4];
        table19 = new int[4];
        counter136 = 0;
        shortTable3 = new short[16];
        counter137 = 0;
        chars = new char[4];
        counter138 = 2;
        counter139 = 5;
        // Six fixed values; every other table in the block is either all zeros or filled with
        // literal values like this one.
        table25 = new int[]{4224, 20736, 9472, 7808, 8640, 20736};
        buffer6 = new byte[4];
        buffer7 = new byte[4];
        flag84 = false;
        flag85 = false;
        time23 = 0L;
        time24 = 0L;
        flag86 = true;
        code8 = 5;
        code9 = 0;
        counter152 = 0;
        counter153 = 0;
        code10 = 0;
        code11 = 0;
        buffer12 = new byte[116];
        buffer13 = new byte[116];
        buffer14 = new byte[116];
        time25 = 0L;
        time26 = 0L;
        counter155 = 0;
        time27 = 0L;
        counter157 = 0;
        counter158 = 0;
        counter159 = 0;
        images = null;
        counter161 = 99;
        flag90 = false;
        counter162 = -1;
        counter163 = -1;
        flag91 = true;
        counter165 = -1;
        // Twenty-one entries: the first eight true, the next twelve false and the last one true.
        boolean[] soundFlags = {true, true, true, true, true, true, true, true, false, false, false, false, false, false, false,
                false, false, false, false, false, true};
        // IMA ADPCM index and step tables
        short[] adpcmIndexTable = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
        // Eighty-nine steps in rising order that end at 32767, the largest short. In IMA ADPCM
        // each 4-bit code adds its index-table value to a running index that is clamped to 0..88
        // before it selects a step here. The index table above repeats its first eight values for
        // codes 8 to 15, so the sign bit of a code never changes the index adjustment.
        short[] adpcmStepTable = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73,
                80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544,
                598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
                3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
                15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
        // WAV header fields: 8 kHz, mono, 8-bit PCM
        byte[] riffTag = {82, 73, 70, 70};
        // The four-byte tags and the multi-byte fields below follow the WAV header layout, where
        // numbers are stored low byte first.
        byte[] waveTag = {87, 65, 86, 69};
        byte[] fmtTag = {102, 109, 116, 32};
        byte[] dataTag = {100, 97, 116, 97};
        byte[] fmtChunkSize = {16, 0, 0, 0};
        byte[] audioFormat = {1, 0};
        byte[] channelCount = {1, 0};
        byte[] sampleRate = {64, 31, 0, 0};
        byte[] byteRate = {64, 31, 0, 0};
        byte[] blockAlign = {1, 0};
        byte[] bitsPerSample = {8, 0};
        time28 = -1L;
        // Permutation of 0..7 that swaps 1 and 2, 4 and 5, and 6 and 7 and keeps 0 and 3. Looking
        // a value up twice gives the value back: table32[table32[1]] is table32[2], which is 1.
        table32 = new int[]{0, 2, 1, 3, 5, 4, 7, 6};
        flag93 = false;
        counter170 = 0;
        flag94 = true;
        state = 0;
        code13 = -1;
        nextState2 = -1;
        flag95 = false;
        random = null;
        counter174 = 0;
        // Left null here and assigned only outside the initializer; the drawing helpers depend on
        // that assignment.
        graphics = null;
        flag96 = true;
        flag97 = true;
        time30 = -1L;
        buffer16 = new byte[23];
        buffer17 = new byte[23];
    }

    /**
     * Sets a new mode and asks for a redraw, or records a repeat. For example, with brakeMode 2,
     * setState(5) makes brakeMode 5 and sets needsRedraw, and a second setState(5) only copies 5
     * into previousScreen2 and leaves needsRedraw alone.
     */
    private static void setState(int t) {
        if (t == brakeMode) {
            previousScreen2 = brakeMode;
            return;
        }
        brakeMode = t;
        needsRedraw = true;
    }

    // Quadratic ease-out of |p_mulFactor| on a 2^p_power scale, keeping the sign
    private static int computeCurve(int p_mulFactor, int p_power) {
        // Zero takes the -1 sign, but the formula gives 0 for x = 0, so the result is still 0.
        int sign = (p_mulFactor > 0) ? 1 : -1;
        int x = Math.abs(p_mulFactor);
        // Example with p_power 8: roll is 256 and x is 64, so delta1 is 192, its square 36864
        // shifted right by 8 is 144, and the result is 256 - 144 = 112. Input 256 gives 256, so
        // the curve rises fast and flattens near roll.
        int roll = 1 << p_power;
        int delta1 = roll - x;
        int delta2 = delta1 * delta1;
        // For x between 0 and roll the result stays between 0 and roll. With p_power at most 15,
        // delta1 is at most 32768 and its square fits in an int; larger powers can overflow delta2
        // when x is small.
        int delta3 = roll - (delta2 >> p_power);
        return delta3 * sign;
    }

    /**
     * Resets the clip to the whole 240 by 294 canvas, undoing any narrower clip such as the play
     * area or the score strip.
     */
    private static void clipFullScreen() {
        graphics.setClip(0, 0, 240, 294);
    }

    /**
     * The clip is reset first so the fill is not cut off by a clip left by earlier drawing.
     */
    private static void fillScreen(int color) {
        clipFullScreen();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 294);
    }

    /**
     * The play area runs from x 13 to 227 and from y 36 to 286, leaving a 36-pixel strip at the
     * top and margins on the sides and bottom.
     */
    static void clipPlayArea() {
        graphics.setClip(13, 36, 214, 250);
    }

    /**
     * Clips before filling, so later drawing stays inside the play area until the clip is changed
     * again.
     */
    private static void fillPlayArea(int color) {
        clipPlayArea();
        graphics.setColor(color);
        graphics.fillRect(13, 36, 214, 250);
    }

    /**
     * Draws the number right-aligned against x = 240, twelve pixels per character, at y = 6.
     */
    private static void drawScore(long displayScore) {
        String strDisplayScore = (new Long(displayScore).toString());
        // Clips to the top strip, 34 pixels high, so digits cannot spill into the play area below;
        // the clip is left set after the method returns.
        graphics.setClip(0, 0, 240, 34);
        for (int k = 0; k < strDisplayScore.length(); k++) {
            // The sprite frame is 5 plus the digit value. For 305 the string length is 3, so '3'
            // goes at x 204, '0' at 216 and '5' at 228 with frames 8, 5 and 10. A leading minus
            // sign gives Character.digit a result of -1, which selects frame 4.
            arrowSprite.drawSprite(240 - (strDisplayScore.length() - k) * 12, 6, 2, 3,
                    5 + Character.digit(strDisplayScore.charAt(k), 10), 0);
        }
    }

    /**
     * Records a sound and the state to go to after it, then switches state to 107. Both arguments
     * are cast to byte, so values outside -128..127 wrap around.
     */
    private static void queueSound(int sound, int next) {
        // In easy mode nothing is recorded, so the caller's state transition does not happen
        // either.
        if (easyMode) {
            return;
        }
        selectedKind = (byte) sound;
        // state and nextState2 are set together, so whatever reads state 107 finds the follow-up
        // state already in place.
        state = 107;
        nextState2 = (byte) next;
        barDrawn = false;
    }
}
