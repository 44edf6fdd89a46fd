import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 11: the current player's game goes into its record slot (slot counter40, 96 bytes at
 * 45 + (slot - 1) * 96) at the end of every ball, and the slot outlives a new start of the MIDlet.
 */
public class SaveResumeTest {

    private static long score() throws Exception {
        return ((Long) Midlet.get("time21")).longValue();
    }

    /** Loads slot 1 the way nextLevel and the results (state 95) do. */
    private static boolean load(int slot) throws Exception {
        return ((Boolean) Midlet.call("persistGameData", Boolean.FALSE, Integer.valueOf(slot))).booleanValue();
    }

    @Test
    public void theBallsEndSavesTheGameWhichOutlivesARestart() throws Exception {
        Midlet.toPlay();
        Midlet.awaitPlunger(10000);
        Midlet.hold(Midlet.FIRE, 1200);
        Midlet.await("counter51", 1, 30000);
        long saved = score();
        assertTrue("the launch scored " + saved, saved >= 50000L);

        Midlet.start(false);
        Midlet.press(Midlet.FIRE, 123);
        Midlet.press(Midlet.FIRE, 15);
        assertEquals("a new start has no game in memory", 0L, score());
        Midlet.freeze();
        assertTrue(load(1));
        assertEquals("slot 1 kept the score", saved, score());
        // A slot number out of range is refused and changes nothing.
        Midlet.set("time21", Long.valueOf(7L));
        assertFalse(load(0));
        assertEquals(7L, score());
        Midlet.thaw();
    }
}
