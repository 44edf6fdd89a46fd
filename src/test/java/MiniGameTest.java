import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The three mini-games. Table command 52 in the hole with holeMode 13, 14 or 12 calls
 * setTarget(2, 0 or 3) and sends the ball down the hole; once it has sunk the table queues the
 * section (queueSound) with its loader state 54 + 3 * target: the banner (107), the caption (53),
 * the loader, the intro script (49, 50), play, the closing script, the result (106) and back to
 * the table (47), where the ball comes up again at the hole's exit and rolls on.
 */
public class MiniGameTest {

    /** From play at the plunger through the table's bonus check to the section's play state. */
    private static void enter(int level, int loader, int play) throws Exception {
        Midlet.toPlay();
        Midlet.awaitPlunger(10000);
        Midlet.freeze();
        Midlet.set("holeMode", Integer.valueOf(level));
        Midlet.command(52, 0);
        Midlet.thaw();
        Midlet.await("state", 107, 20000);
        assertEquals("loader queued", loader, Midlet.num("nextState2"));
        Midlet.await("state", 49, 30000);
        assertEquals("intro leads to play", play, Midlet.num("nextState2"));
        Midlet.press(Midlet.FIRE, 50);
        Midlet.key(Midlet.FIRE);
        Midlet.await("state", play, 20000);
    }

    /** The closing script, the result with its score, and fire back to the table. */
    private static long finish(long before) throws Exception {
        Midlet.await("state", 106, 30000);
        Midlet.press(Midlet.FIRE, 47);
        assertEquals("no section queued any more", -1, Midlet.num("counter56"));
        long paid = Midlet.score() - before;
        assertTrue("the section pays: " + paid, paid >= Midlet.num("counter43"));
        // The hole's mover (table10[2]) lets the ball go again: phase 3, the delay 5, then 0.
        int[] mover = (int[]) Midlet.get("table10");
        for (int i = 0; i < 200 && mover[2] != 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("the ball is out of the hole", 0, mover[2]);
        return paid;
    }

    /** An instance field of the game canvas. */
    private static int field(String name) throws Exception {
        Object canvas = Midlet.get(Midlet.type("GloftMMPB"), "gameCanvas");
        java.lang.reflect.Field f = canvas.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(canvas)).intValue();
    }

    /** FRANKY, notes in two lanes for 30 s: keys without a note in the window change nothing. */
    @Test
    public void franky() throws Exception {
        enter(14, 54, 55);
        long before = Midlet.score();
        Midlet.key(Midlet.LEFT);
        Midlet.key(Midlet.RIGHT);
        assertEquals("a key without a note is no hit", 0, field("value3"));
        assertEquals(55, Midlet.num("state"));
        Midlet.await("state", 56, 40000);
        assertEquals("missed notes lose the round", Boolean.FALSE, Midlet.get("flag21"));
        finish(before);
    }

    /** CAVE, dodge the falling reels: steered into a reel three times, three lives are lost. */
    @Test
    public void cave() throws Exception {
        enter(13, 60, 61);
        long before = Midlet.score();
        assertEquals("three lives", 3, Midlet.num("code8"));
        boolean tried = false;
        while (Midlet.num("state") == 61) {
            if (Midlet.num("code9") != 0 || Boolean.TRUE.equals(Midlet.get("flag86"))) {
                Thread.sleep(20);
                continue;
            }
            if (!tried) {
                // Before the warning the lanes are not read: a held key chooses nothing.
                Midlet.key(Midlet.LEFT);
                assertEquals("no choice before the warning", 0, Midlet.num("code10"));
                tried = true;
            }
            int lives = Midlet.num("code8");
            int key = Boolean.TRUE.equals(Midlet.get("flag87")) ? Midlet.LEFT
                    : Boolean.TRUE.equals(Midlet.get("flag89")) ? Midlet.RIGHT : 0;
            // Held from the roll on, so the key is down when the lanes are read.
            if (key != 0) {
                Midlet.down(key);
            }
            while (Midlet.num("code9") == 0 && Midlet.num("state") == 61) {
                Thread.sleep(10);
            }
            while (Midlet.num("code9") == 1 && Midlet.num("state") == 61) {
                Thread.sleep(10);
            }
            assertEquals("the chosen lane", key == Midlet.LEFT ? -1 : key == Midlet.RIGHT ? 1 : 0, Midlet.num("code10"));
            if (key != 0) {
                Midlet.up(key);
            }
            long end = System.currentTimeMillis() + 10000;
            while (Midlet.num("code8") == lives && Midlet.num("state") == 61 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertEquals("a reel in the chosen lane costs a life", lives - 1, Midlet.num("code8"));
        }
        assertEquals("lost", 62, Midlet.num("state"));
        assertEquals(0, Midlet.num("code8"));
        assertEquals(Boolean.FALSE, Midlet.get("flag21"));
        finish(before);
    }

    /** KEY, find the key under the five slots after fifteen swaps: up does not move the cursor. */
    @Test
    public void key() throws Exception {
        enter(12, 63, 64);
        long before = Midlet.score();
        Midlet.await("counter20", 3, 60000);
        int prize = Midlet.num("counter21");
        assertEquals("cursor starts at the middle slot", 2, Midlet.num("counter22"));
        Midlet.key(Midlet.UP);
        assertEquals("up is not a move", 2, Midlet.num("counter22"));
        while (Midlet.num("counter22") != prize) {
            Midlet.key(prize < 2 ? Midlet.LEFT : Midlet.RIGHT);
        }
        Midlet.key(Midlet.FIRE);
        Midlet.await("state", 65, 10000);
        assertEquals("found", 0, Midlet.num("counter24"));
        Midlet.await("state", 106, 30000);
        assertEquals(5000000, Midlet.num("counter43"));
        assertTrue("a win", ((Boolean) Midlet.get("flag21")).booleanValue());
        assertTrue(finish(before) >= 5000000L);
    }
}
