/*
 * Calls GameEngine's rule methods by reflection on one game, brought to the plunger once for the
 * whole class, with its frames held by freeze before each test and released after. Each test sets
 * the fields a rule reads, calls the rule and checks the fields it writes, so the results don't
 * depend on frame timing. The game is shared, so tests set their inputs first and put back
 * flippers, flags and timers they change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that table play rests on, called on a game in play with its frames held: the ball
 * against wall and flipper, the score with its bonuses and ten-digit wrap, the event codes that
 * one code arms and another consumes, and the timers.
 */
public class PlayRulesTest {

    @BeforeClass
    public static void play() throws Exception {
        // One toPlay serves every test in the class, since starting the table takes many seconds.
        Midlet.toPlay();
        Midlet.awaitPlunger(10000);
    }

    @Before
    public void hold() throws Exception {
        // freeze sets flag20 and sleeps 150 ms so a frame in progress ends before the test writes
        // fields.
        Midlet.freeze();
    }

    @After
    public void release() throws Exception {
        Midlet.thaw();
    }

    private static void add(long amount) throws Exception {
        // call finds the method by name and argument count, so the amount goes in boxed as a Long.
        Midlet.call("addScore", Long.valueOf(amount));
    }

    private static int[] ball(String table) throws Exception {
        // The live array comes back, so writes to it move the game's ball.
        return (int[]) Midlet.get(table);
    }

    /** Puts ball 0 at a map pixel with a velocity and runs one step of its motion. */
    private static void step(int x, int y, int velX, int velY) throws Exception {
        // Positions are kept in 64ths of a map pixel: 100 becomes 6400.
        ball("ballX")[0] = x << 6;
        ball("ballY")[0] = y << 6;
        Midlet.call("setVelocity", Integer.valueOf(0), Integer.valueOf(velX), Integer.valueOf(velY), Boolean.TRUE);
        Midlet.call("updateUnit", Integer.valueOf(0));
    }

    @Test
    public void theBallMeetsWallAndFlipper() throws Exception {
        // frameStep is fixed before the steps, so every step in this test uses the same value.
        Midlet.set("frameStep", Integer.valueOf(4096));
        // Straight up into the top wall: it comes back down, slower, and stays out of the wall.
        step(100, 20, 0, -8960);
        assertTrue("falls after the wall", ball("ballVelY")[0] > 0);
        assertTrue("slowed", ball("ballSpeed")[0] < 8960);
        // Shifting right by 6 turns the position back into map pixels.
        assertTrue("outside the wall", ball("ballY")[0] >> 6 >= 4);
        // Up and one unit to the side: it comes back down, and so steep a fall has the angle of
        // straight down (64 of 256), which the next bounce starts from.
        step(100, 20, 1, -8960);
        // Angles run 0 to 255, so 64 is a quarter turn, straight down.
        assertEquals("the angle of its fall", 64, ball("ballAngle")[0]);
        // On the left flipper at rest the ball is stopped like on a wall; the rising flipper
        // throws it up the table.
        int[] flippers = ball("flipperState");
        // flipperState[0] is the left flipper: 0 at rest, 1 rising.
        flippers[0] = 0;
        step(79, 330, 0, 640);
        assertTrue("held on the resting flipper", ball("ballY")[0] >> 6 < 334);
        flippers[0] = 1;
        step(79, 330, 0, 640);
        assertTrue("thrown upwards", ball("ballVelY")[0] < 0);
        // 11520 is faster than the 8960 the ball had against the wall.
        assertTrue("fast", ball("ballSpeed")[0] > 11520);
        // Put back to rest so later frames and tests don't see a rising flipper.
        flippers[0] = 0;
    }

    @Test
    public void scoreWithBonusesAndItsTenDigitWrap() throws Exception {
        Midlet.set("flag69", Boolean.FALSE);
        Midlet.set("easyMode", Boolean.FALSE);
        Midlet.set("flag62", Boolean.FALSE);
        // time13 is the extra-ball threshold, 250000000 here.
        Midlet.set("time13", Long.valueOf(250000000L));
        Midlet.set("score", Long.valueOf(0L));
        Midlet.set("counter100", Integer.valueOf(0));
        add(1000);
        assertEquals(1000L, Midlet.score());
        Midlet.set("counter100", Integer.valueOf(1));
        add(1000);
        // counter100 of 1 adds half again: 1000 + 1500 gives 2500.
        assertEquals("jackpot 1 adds half again", 2500L, Midlet.score());
        Midlet.set("counter100", Integer.valueOf(3));
        add(1000);
        // counter100 of 3 triples the award: 2500 + 3000 gives 5500.
        assertEquals("jackpot 3 triples", 5500L, Midlet.score());
        Midlet.call("addScoreWithBonus", Long.valueOf(1000L), Boolean.FALSE);
        // With false the multiplier, still 3, is skipped, so exactly 1000 is added.
        assertEquals("an award without the bonus", 6500L, Midlet.score());
        Midlet.set("counter100", Integer.valueOf(0));
        add(5);
        // 6500 + 5 gives 6505, which ends in 5 and is raised to 6510.
        assertEquals("a total ending in 5 goes to the next ten", 6510L, Midlet.score());
        Midlet.call("setState", Integer.valueOf(9));
        Midlet.set("counter50", Integer.valueOf(12));
        Midlet.set("counter42", Integer.valueOf(2000));
        // updateState3 is an instance method, so it is fetched here and invoked on gameCanvas
        // instead of through call, which passes null.
        java.lang.reflect.Method settle = Midlet.engine().getDeclaredMethod("updateState3");
        settle.setAccessible(true);
        settle.invoke(Midlet.get(Midlet.type("GloftMMPB"), "gameCanvas"));
        assertEquals("the mode 9 prize", 46510L, Midlet.score());
        String shown = ((java.util.Vector) Midlet.get("queue")).lastElement().toString();
        // queue holds the shown messages as a Vector; the last one is checked only by its ending.
        assertTrue("the message shows the prize: " + shown, shown.endsWith("#C40000"));

        Midlet.set("score", Long.valueOf(249999000L));
        // 249999000 + 1000 reaches 250000000, which lights flag62 and multiplies the threshold by
        // 2.5 to 625000000.
        add(1000);
        assertEquals("the threshold lights the extra ball", Boolean.TRUE, Midlet.get("flag62"));
        assertEquals("and grows by 2.5 times", 625000000L, ((Long) Midlet.get("time13")).longValue());

        Midlet.set("flag62", Boolean.FALSE);
        Midlet.set("score", Long.valueOf(9999999000L));
        // 9999999000 + 2000 passes ten digits, and the total becomes 0, not the remainder 1000.
        add(2000);
        assertEquals("past ten digits the total wraps to 0", 0L, Midlet.score());
        assertEquals(Boolean.TRUE, Midlet.get("easyMode"));
        assertEquals(Boolean.TRUE, Midlet.get("flag62"));
        // After the wrap the threshold is back at 250000000.
        assertEquals(250000000L, ((Long) Midlet.get("time13")).longValue());
        Midlet.call("handleScoreRollover");
        assertEquals("the rollover ends at the ball's end", Boolean.FALSE, Midlet.get("easyMode"));
        // Cleared so the held game doesn't carry a lit extra ball into later tests.
        Midlet.set("flag62", Boolean.FALSE);
    }

    @Test
    public void eventCodesArmThenConsume() throws Exception {
        Midlet.set("tableMode", Integer.valueOf(0));
        Midlet.set("counter100", Integer.valueOf(0));
        Midlet.set("counter74", Integer.valueOf(0));
        Midlet.set("counter75", Integer.valueOf(300000));
        Midlet.set("flag49", Boolean.FALSE);
        Midlet.set("score", Long.valueOf(0L));
        // command writes code | argument << 8 into the queue and runs runScript once; 37 pays
        // nothing until 36 arms it.
        Midlet.command(37, 0);
        assertEquals("37 unarmed pays nothing", 0L, Midlet.score());
        Midlet.command(36, 0);
        // 36 pays 12360 and arms 37.
        assertEquals("36 arms and pays", 12360L, Midlet.score());
        Midlet.command(37, 0);
        // 37 adds counter75, 300000, giving 312360, and raises counter75 by 100000.
        assertEquals("37 consumes", 312360L, Midlet.score());
        assertEquals("and raises the next payout", 400000, Midlet.num("counter75"));
        Midlet.command(37, 0);
        // The arming is used up, so a second 37 pays nothing.
        assertEquals("once", 312360L, Midlet.score());

        Midlet.set("flag42", Boolean.FALSE);
        Midlet.set("counter60", Integer.valueOf(0));
        Midlet.set("counter69", Integer.valueOf(0));
        Midlet.command(41, 0);
        Midlet.command(41, 0);
        Midlet.command(42, 0);
        // After two 41s, 42 pays nothing; after one more 41 it pays 25000 (312360 to 337360) and
        // counter60 becomes 1.
        assertEquals("two 41s leave 42 disarmed", 312360L, Midlet.score());
        Midlet.command(41, 0);
        Midlet.command(42, 0);
        assertEquals(1, Midlet.num("counter60"));
        assertEquals(337360L, Midlet.score());
    }

    @Test
    public void timersRunOutOnceAndStayDone() throws Exception {
        // Timer 3 runs for 2 seconds; -1 leaves timer 4 off.
        Midlet.call("startTimer", Integer.valueOf(3), Integer.valueOf(2));
        Midlet.call("startTimer", Integer.valueOf(4), Integer.valueOf(-1));
        // frameMillis of 1000 makes each updateTimers call add 1000 ms.
        Midlet.set("frameMillis", Integer.valueOf(1000));
        Midlet.call("updateTimers");
        assertEquals(Boolean.FALSE, Midlet.call("isTimerDone", Integer.valueOf(3)));
        Midlet.call("updateTimers");
        assertEquals("2 s after 2000 ms", Boolean.TRUE, Midlet.call("isTimerDone", Integer.valueOf(3)));
        Midlet.call("updateTimers");
        assertEquals("stays done", Boolean.TRUE, Midlet.call("isTimerDone", Integer.valueOf(3)));
        // A third update leaves timerElapsed at 2000 instead of 3000.
        assertEquals("and stops counting", 2000, ((int[]) Midlet.get("timerElapsed"))[3]);
        assertEquals("an endless timer is off", Boolean.TRUE, Midlet.call("isTimerOff", Integer.valueOf(4)));
        assertEquals(Boolean.FALSE, Midlet.call("isTimerDone", Integer.valueOf(4)));
        Midlet.call("startTimer", Integer.valueOf(3), Integer.valueOf(0));
        // A length of 0 is done without any update.
        assertEquals("0 s is done at once", Boolean.TRUE, Midlet.call("isTimerDone", Integer.valueOf(3)));

        // The countdown is loaded, read and reset; its owner counts it down.
        Midlet.call("countdown", Integer.valueOf(0), Integer.valueOf(5000), Integer.valueOf(0));
        // countdown with 0 loads time17 with 5000, and with 1 it reports whether time17 has run
        // out: false at 5000, true once time17 is 0.
        assertEquals(Boolean.FALSE, Midlet.call("countdown", Integer.valueOf(1), Integer.valueOf(0), Integer.valueOf(0)));
        Midlet.set("time17", Long.valueOf(0L));
        assertEquals(Boolean.TRUE, Midlet.call("countdown", Integer.valueOf(1), Integer.valueOf(0), Integer.valueOf(0)));
        Midlet.call("countdown", Integer.valueOf(-32768), Integer.valueOf(0), Integer.valueOf(0));
        // Loading -32768 leaves time17 at -32768.
        assertEquals(-32768L, ((Long) Midlet.get("time17")).longValue());
        // Both timers are set back to -1, off, so the running game doesn't keep them after the
        // test.
        Midlet.call("startTimer", Integer.valueOf(3), Integer.valueOf(-1));
        Midlet.call("startTimer", Integer.valueOf(4), Integer.valueOf(-1));
    }
}
