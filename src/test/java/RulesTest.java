import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: the save record's layout, the key mapping, the pak reader. */
public class RulesTest {

    @BeforeClass
    public static void menu() throws Exception {
        Midlet.toMenu();
    }

    /** The 429-byte record: settings, three scores and names, then 96-byte slots from 45. */
    @Test
    public void saveRecordLayoutReadsBack() throws Exception {
        long[] scores = (long[]) Midlet.get("highScores");
        scores[0] = 5000000000L;
        ((String[]) Midlet.get("texts"))[1] = "XYZ";
        Midlet.set("score", Long.valueOf(1234567L));
        Midlet.set("holeMode", Integer.valueOf(7));
        Midlet.call("persistGameData", Boolean.TRUE, Integer.valueOf(2));
        byte[] record = FrontEndTest.record();
        assertEquals(429, record.length);
        assertEquals(66, record[0]);
        assertArrayEquals(new byte[] {0, 0, 0, 1, 42, 5, -14, 0}, slice(record, 3, 8));
        assertArrayEquals("XYZ".getBytes(), slice(record, 30, 3));
        assertEquals(7, record[45 + 96 + 6]);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 18, -42, -121}, slice(record, 45 + 96 + 46, 8));
        scores[0] = 0;
        Midlet.set("score", Long.valueOf(0L));
        Midlet.set("holeMode", Integer.valueOf(0));
        Midlet.call("persistGameData", Boolean.FALSE, Integer.valueOf(2));
        assertEquals("an eight-byte score past 2^32", 5000000000L, ((long[]) Midlet.get("highScores"))[0]);
        assertEquals(1234567L, Midlet.score());
        assertEquals(7, Midlet.num("holeMode"));
        assertEquals(Boolean.FALSE, Midlet.call("persistGameData", Boolean.TRUE, Integer.valueOf(5)));
    }

    /** Arrows, keypad digits and soft keys map to the game's key slots; others are ignored. */
    @Test
    public void keyMapping() throws Exception {
        int[][] pairs = {{-1, 1}, {-2, 2}, {-3, 3}, {-4, 4}, {-5, 5}, {48, 6}, {49, 7}, {51, 8}, {55, 9}, {57, 10},
            {42, 11}, {35, 12}, {-7, 13}, {-6, 14}, {-20, 5}, {99, 0}};
        for (int i = 0; i < pairs.length; i++) {
            assertEquals("key " + pairs[i][0], pairs[i][1], ((Number) Midlet.call("keyAction", Integer.valueOf(pairs[i][0]))).intValue());
        }
    }

    /** The pak reader through what play reads with it: MATH.pak's cosine, sine and root tables. */
    @Test
    public void mathTablesReadFromThePak() throws Exception {
        assertEquals(64, num("cosLookup", 0));
        assertEquals(-64, num("cosLookup", 128));
        assertEquals(64, num("sinLookup", 64));
        assertEquals(640, num("lookupScaled", 640 * 640));
    }

    private static int num(String method, int arg) throws Exception {
        return ((Number) Midlet.call(method, Integer.valueOf(arg))).intValue();
    }

    static byte[] slice(byte[] b, int from, int n) {
        byte[] r = new byte[n];
        System.arraycopy(b, from, r, 0, n);
        return r;
    }
}
