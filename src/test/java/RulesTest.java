import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        long[] scores = (long[]) Midlet.get("timestamps3");
        scores[0] = 5000000000L;
        ((String[]) Midlet.get("texts"))[1] = "XYZ";
        Midlet.set("time21", Long.valueOf(1234567L));
        Midlet.set("counter87", Integer.valueOf(7));
        Midlet.call("persistGameData", Boolean.TRUE, Integer.valueOf(2));
        byte[] record = FrontEndTest.record();
        assertEquals(429, record.length);
        assertEquals(66, record[0]);
        assertArrayEquals(new byte[] {0, 0, 0, 1, 42, 5, -14, 0}, slice(record, 3, 8));
        assertArrayEquals("XYZ".getBytes(), slice(record, 30, 3));
        assertEquals(7, record[45 + 96 + 6]);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 18, -42, -121}, slice(record, 45 + 96 + 46, 8));
        scores[0] = 0;
        Midlet.set("time21", Long.valueOf(0L));
        Midlet.set("counter87", Integer.valueOf(0));
        Midlet.call("persistGameData", Boolean.FALSE, Integer.valueOf(2));
        assertEquals("an eight-byte score past 2^32", 5000000000L, ((long[]) Midlet.get("timestamps3"))[0]);
        assertEquals(1234567L, Midlet.score());
        assertEquals(7, Midlet.num("counter87"));
        assertEquals(Boolean.FALSE, Midlet.call("persistGameData", Boolean.TRUE, Integer.valueOf(5)));
    }

    /** Arrows, keypad digits and soft keys map to the game's key slots; others are ignored. */
    @Test
    public void keyMapping() throws Exception {
        int[][] pairs = {{-1, 1}, {50, 1}, {-2, 2}, {56, 2}, {-3, 3}, {52, 3}, {-4, 4}, {54, 4}, {-5, 5}, {53, 5},
            {48, 6}, {42, 11}, {35, 12}, {-7, 13}, {-6, 14}, {99, 0}};
        for (int i = 0; i < pairs.length; i++) {
            assertEquals("key " + pairs[i][0], pairs[i][1], ((Number) Midlet.call("keyAction", Integer.valueOf(pairs[i][0]))).intValue());
        }
    }

    /** A pak starts with its entry count and offsets; each entry is read back whole. */
    @Test
    public void pakEntryTable() throws Exception {
        Midlet.call("openPak", "/SFX.pak");
        assertEquals(15, Midlet.num("counter166"));
        assertEquals(2 + 15 * 4, Midlet.num("counter167"));
        int[] sizes = (int[]) Midlet.get("table31");
        byte[] first = (byte[]) Midlet.call("readEntry", Integer.valueOf(0), null);
        assertEquals(sizes[0], first.length);
        assertEquals('M', first[0]);
        assertEquals("an index past the table", null, Midlet.call("readEntry", Integer.valueOf(15), null));
        assertTrue(((Boolean) Midlet.call("openPak", "/SFX.pak")).booleanValue());
    }

    static byte[] slice(byte[] b, int from, int n) {
        byte[] r = new byte[n];
        System.arraycopy(b, from, r, 0, n);
        return r;
    }
}
