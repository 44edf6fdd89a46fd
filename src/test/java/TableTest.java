import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.junit.Test;

/** Table play's jobs from the MIDlet's start: a game, its events, the pause menu, the game's end. */
public class TableTest {

    /**
     * The ball rolls to the plunger, is launched and the view follows it up the table, a
     * flipper answers, a lost ball brings the next; the end-of-ball bonus pays 5000 for each whole
     * second the ball was in play.
     */
    @Test
    public void aBallIsLaunchedFlippedAndLost() throws Exception {
        Midlet.toPlay();
        Midlet.awaitPlunger(10000);
        Midlet.key(Midlet.RIGHT);
        assertEquals("no launch without a charge", 21568, ((int[]) Midlet.get("ballY"))[0]);
        Midlet.hold(Midlet.FIRE, 1200);
        Thread.sleep(300);
        assertTrue("launched up the lane", ((int[]) Midlet.get("ballY"))[0] < 21568 - 64 * 50);
        assertEquals("first launch award through the script", 50000L, Midlet.score());
        Midlet.await("scrollY", 2, 5000);
        Midlet.down(Midlet.LEFT);
        assertEquals("left flipper raised", 2, ((int[]) Midlet.get("flipperState"))[0]);
        Midlet.up(Midlet.LEFT);
        long before = Midlet.score();
        Midlet.await("ballsInPlay", 0, 30000);
        int played = Midlet.num("counter110");
        assertTrue("in play some seconds: " + played, played >= 2000);
        Midlet.await("counter51", 1, 30000);
        assertTrue("time bonus", Midlet.score() - before >= played / 1000 * 5000L);
        Midlet.awaitPlunger(15000);
    }

    /**
     * The hit target pays 15000 times its count, and the fourth hit lights lamp 45; with a ball
     * on the plunger, the jackpot's message names its count.
     */
    @Test
    public void scriptCommandsScoreAndLightLamps() throws Exception {
        Midlet.toPlay();
        Midlet.awaitPlunger(10000);
        Thread.sleep(500);
        Midlet.freeze();
        Midlet.set("tableMode", Integer.valueOf(0));
        Midlet.set("counter69", Integer.valueOf(0));
        Midlet.set("counter71", Integer.valueOf(0));
        long before = Midlet.score();
        Midlet.command(47, 0);
        assertEquals(1, Midlet.num("counter71"));
        long paid = Midlet.score() - before;
        assertTrue("pays at least 15000: " + paid, paid >= 15000);
        Midlet.command(47, 0);
        Midlet.command(47, 0);
        Midlet.command(47, 0);
        byte[] cells = (byte[]) Midlet.get("cellStates");
        assertEquals("lamp 45 set special", 9, cells[45]);
        Midlet.set("counter74", Integer.valueOf(0));
        Midlet.command(36, 0);
        Midlet.command(37, 0);
        String shown = Midlet.get("queue").toString();
        assertTrue("the first jackpot: " + shown, shown.indexOf(" 1>\n") > 0);
        Midlet.thaw();
    }

    /**
     * A score past the threshold lights the extra ball, and the drained ball is given back;
     * the lock's two passes (code 27) start a multiball round whose released ball the frames
     * launch, and once one of the two balls drains the round closes with no ball lost.
     */
    @Test
    public void extraBallAndMultiball() throws Exception {
        Midlet.toPlay();
        Midlet.awaitPlunger(10000);
        Midlet.freeze();
        Midlet.set("tableMode", Integer.valueOf(0));
        Midlet.set("flag46", Boolean.FALSE);
        Midlet.set("counter66", Integer.valueOf(0));
        Midlet.set("score", Long.valueOf(((Long) Midlet.get("time13")).longValue() - 1000));
        Midlet.command(43, 0);
        assertEquals("extra ball lit", Boolean.TRUE, Midlet.get("flag62"));
        Midlet.set("flag39", Boolean.TRUE);
        Midlet.command(12, 0);
        assertEquals("extra ball used", Boolean.FALSE, Midlet.get("flag62"));
        assertEquals("no ball lost", 2, Midlet.num("counter51"));
        assertEquals(1, Midlet.num("ballsInPlay"));

        Midlet.command(27, 0);
        Midlet.thaw();
        int[] mover = (int[]) Midlet.get("table10");
        for (int i = 0; i < 100 && mover[2] != 0; i++) {
            Thread.sleep(100);
        }
        Midlet.freeze();
        Midlet.command(27, 0);
        Midlet.thaw();
        Midlet.await("ballsInPlay", 2, 20000);
        assertEquals("a multiball round", 1, Midlet.num("tableMode"));
        Midlet.await("ballsInPlay", 1, 60000);
        Midlet.await("tableMode", 0, 1000);
        assertEquals("no ball lost", 2, Midlet.num("counter51"));
    }

    /** Calls a canvas callback on the emulator's event thread, where the system calls it. */
    private static void onEventThread(final String name) throws Exception {
        final Object canvas = Midlet.get(Midlet.type("GloftMMPB"), "gameCanvas");
        final boolean[] done = {false};
        Display.getDisplay((MIDlet) Midlet.get(Midlet.type("GloftMMPB"), "instance")).callSerially(new Runnable() {
            public void run() {
                try {
                    canvas.getClass().getMethod(name).invoke(canvas);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                done[0] = true;
            }
        });
        for (int i = 0; i < 50 && !done[0]; i++) {
            Thread.sleep(20);
        }
        assertTrue(name + " ran", done[0]);
    }

    /**
     * The pause menu resumes play; the canvas hidden and shown, and the MIDlet paused and
     * started again, which brings the pause menu up.
     */
    @Test
    public void pauseAndResume() throws Exception {
        Midlet.toPlay();
        Midlet.key(Midlet.SOFT_LEFT);
        Midlet.await("state", 32, 5000);
        Midlet.key(Midlet.FIRE);
        Midlet.await("state", 47, 5000);
        onEventThread("hideNotify");
        assertEquals("frames held while hidden", Boolean.TRUE, Midlet.get("flag20"));
        onEventThread("showNotify");
        assertEquals(Boolean.FALSE, Midlet.get("flag20"));
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals("suspended", Boolean.TRUE, Midlet.get("flag25"));
        int frames = Midlet.num("counter170");
        Thread.sleep(300);
        assertEquals("no frame drawn while paused", frames, Midlet.num("counter170"));
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(300);
        assertEquals(Boolean.FALSE, Midlet.get("flag25"));
        assertTrue("frames again", Midlet.num("counter170") > frames);
        Midlet.await("state", 32, 5000);
    }

    /**
     * The pause menu's rows set the volume and vibration; quitting asks first, a cancel
     * comes back to the menu, and a confirmed quit saves the settings and opens the main menu.
     */
    @Test
    public void pauseMenuSoundAndQuit() throws Exception {
        Midlet.toPlay();
        Midlet.key(Midlet.SOFT_LEFT);
        Midlet.await("state", 32, 5000);
        Midlet.key(Midlet.DOWN);
        Midlet.key(Midlet.RIGHT);
        assertEquals("volume row", 99, Midlet.num("counter161"));
        Midlet.key(Midlet.RIGHT);
        assertEquals("volume 0 turns the music off", Boolean.FALSE, Midlet.get("flag90"));
        Midlet.key(Midlet.LEFT);
        assertEquals(Boolean.TRUE, Midlet.get("flag90"));
        Midlet.key(Midlet.DOWN);
        Midlet.key(Midlet.LEFT);
        assertEquals("vibration row", Boolean.FALSE, Midlet.get("flag97"));
        Midlet.key(Midlet.DOWN);
        Midlet.press(Midlet.FIRE, 29);
        Midlet.press(Midlet.SOFT_RIGHT, 32);
        Midlet.key(Midlet.DOWN);
        Midlet.key(Midlet.DOWN);
        Midlet.key(Midlet.DOWN);
        Midlet.press(Midlet.FIRE, 29);
        Midlet.press(Midlet.SOFT_LEFT, 15);
        byte[] record = FrontEndTest.record();
        assertEquals(99, record[0]);
        assertEquals(0, record[1]);
    }

    /**
     * Jobs 12 and 3: the last ball ends the game; results, a name for the new high score, kept
     * across starts and shown at the top of the high-score screen.
     */
    @Test
    public void theLastBallEndsTheGameWithNameEntry() throws Exception {
        Midlet.toPlay();
        Midlet.launchLastBall(3000000L);
        long end = System.currentTimeMillis() + 60000;
        while (Midlet.num("state") != 96 && System.currentTimeMillis() < end) {
            assertTrue("no last chance without code 36", Midlet.num("state") != 89);
            Thread.sleep(20);
        }
        Midlet.await("state", 96, 1000);
        Midlet.press(Midlet.FIRE, 99);
        Midlet.key(Midlet.FIRE);
        Midlet.key(Midlet.FIRE);
        Midlet.key(Midlet.FIRE);
        long[] scores = (long[]) Midlet.get("highScores");
        assertTrue("new top score " + scores[2], scores[2] >= 3000000L);
        assertEquals("three letters entered", 3, ((String[]) Midlet.get("texts"))[2].length());
        Midlet.start(false);
        assertEquals("kept across starts", scores[2], ((long[]) Midlet.get("highScores"))[2]);
        Midlet.press(Midlet.FIRE, 123);
        Midlet.press(Midlet.FIRE, 15);
        FrontEndTest.openOptions();
        Midlet.key(Midlet.DOWN);
        Midlet.key(Midlet.DOWN);
        Midlet.press(Midlet.FIRE, 19);
        Thread.sleep(300);
        assertEquals("the game's score on the first row", Long.toString(scores[2]).length(), glyphs(62));
        assertEquals("six digits on the second", 6, glyphs(107));
    }

    /** The glyphs (white boxes of the placeholder font) in the right half of a screen row. */
    private static int glyphs(int y) {
        java.awt.image.BufferedImage screen = Midlet.screen();
        int n = 0;
        for (int x = 120; x < 240; x++) {
            if ((screen.getRGB(x, y) & 0xffffff) == 0xffffff && (screen.getRGB(x - 1, y) & 0xffffff) != 0xffffff) {
                n++;
            }
        }
        return n;
    }

    /** A single player whose last ball passed code 36 is offered the last chance. */
    @Test
    public void theLastChanceFollowsCode36() throws Exception {
        Midlet.toPlay();
        Midlet.launchLastBall(-1);
        Midlet.freeze();
        Midlet.command(36, 0);
        Midlet.thaw();
        Midlet.await("state", 89, 60000);
        Midlet.freeze();
        Midlet.set("score", Long.valueOf(90L));
        Midlet.set("random", new java.util.Random() {
            public int nextInt() {
                return 9;
            }
        });
        Midlet.thaw();
        Midlet.await("state", 47, 30000);
        assertEquals("a drawn 9 matches the tens digit 9", Boolean.TRUE, Midlet.get("flag56"));
    }

    /** The roulette grants the bonus it draws, and the mover then brings the ball back. */
    @Test
    public void theRouletteGrantsTheBonusItDraws() throws Exception {
        Midlet.toPlay();
        Midlet.awaitPlunger(15000);
        Midlet.freeze();
        boolean[] available = (boolean[]) Midlet.get("switches2");
        for (int i = 0; i < 15; i++) {
            available[i] = i == 8;
        }
        Midlet.set("tableMode", Integer.valueOf(0));
        Midlet.set("flag46", Boolean.TRUE);
        Midlet.set("counter65", Integer.valueOf(7));
        Midlet.set("counter69", Integer.valueOf(0));
        Midlet.command(43, 0);
        Midlet.thaw();
        Midlet.await("counter56", -1, 30000);
        assertEquals("bonus 8 sets counter69 to 6", 6, Midlet.num("counter69"));
        assertEquals("the jackpot count is kept", 0, Midlet.num("counter83"));
        int[] mover = (int[]) Midlet.get("table10");
        for (int i = 0; i < 50 && mover[2] != 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("the mover is home", 0, mover[2]);
    }
}
