import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Table play's jobs from the MIDlet's start: events fed through the table's command script. */
public class TableTest {

    /** Job 8: the hit target pays 15000 times its count, and the fourth hit lights lamp 45. */
    @Test
    public void scriptCommandsScoreAndLightLamps() throws Exception {
        Midlet.toPlay();
        Midlet.freeze();
        Midlet.set("counter45", Integer.valueOf(0));
        Midlet.set("counter69", Integer.valueOf(0));
        Midlet.set("counter71", Integer.valueOf(0));
        long before = ((Long) Midlet.get("time21")).longValue();
        Midlet.command(47, 0);
        assertEquals(1, Midlet.num("counter71"));
        long paid = ((Long) Midlet.get("time21")).longValue() - before;
        assertTrue("pays at least 15000: " + paid, paid >= 15000);
        Midlet.command(47, 0);
        Midlet.command(47, 0);
        Midlet.command(47, 0);
        byte[] cells = (byte[]) Midlet.get("buffer13");
        assertEquals("lamp 45 set special", 9, cells[45]);
        Midlet.thaw();
    }
}
