import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * In a game for two players (main-menu row 1) each player's game goes into its record
 * slot (slot counter40, 96 bytes at 45 + (slot - 1) * 96) at the end of the ball and is resumed
 * from it at that player's next turn; the slots outlive a new start of the MIDlet.
 */
public class SaveResumeTest {

    private static void launchAndLose(int nextPlayer) throws Exception {
        Midlet.awaitPlunger(15000);
        Midlet.hold(Midlet.FIRE, 1200);
        Midlet.await("counter40", nextPlayer, 30000);
        // nextLevel switches the player before it loads or resets the game, in the same frame.
        Thread.sleep(300);
    }

    /** Loads a slot the way nextLevel and the results (state 95) do. */
    private static boolean load(int slot) throws Exception {
        return ((Boolean) Midlet.call("persistGameData", Boolean.FALSE, Integer.valueOf(slot))).booleanValue();
    }

    /** Main-menu row 1, a game for two, through the intro to the table. */
    private static void playForTwo() throws Exception {
        Midlet.toMenu();
        Midlet.key(Midlet.DOWN);
        Midlet.key(Midlet.FIRE);
        Midlet.await("state", 43, 20000);
        Midlet.press(Midlet.FIRE, 47);
    }

    @Test
    public void twoPlayersTakeTurnsThroughTheirSlots() throws Exception {
        playForTwo();
        assertEquals("two players", 2, Midlet.num("counter39"));
        Midlet.awaitPlunger(10000);
        Midlet.freeze();
        Midlet.set("score", Long.valueOf(111110L));
        Midlet.thaw();
        launchAndLose(2);
        assertEquals("player 2 starts a fresh game", 0L, Midlet.score());
        assertEquals(2, Midlet.num("counter51"));
        launchAndLose(1);
        assertTrue("player 1 resumes from slot 1, with its launch award and time bonus", Midlet.score() >= 161110L);
        assertEquals("a round is over", 1, Midlet.num("counter51"));

        Midlet.start(false);
        Midlet.press(Midlet.FIRE, 123);
        Midlet.press(Midlet.FIRE, 15);
        assertEquals("a new start has no game in memory", 0L, Midlet.score());
        Midlet.freeze();
        assertTrue(load(2));
        assertTrue("slot 2 kept player 2's launch award and time bonus", Midlet.score() >= 50000L && Midlet.score() < 161110L);
        // A slot number out of range is refused and changes nothing.
        Midlet.set("score", Long.valueOf(7L));
        assertFalse(load(0));
        assertEquals(7L, Midlet.score());
        Midlet.thaw();
    }

    /** The winner's score, not the last player's, goes into the table. */
    @Test
    public void theWinnerOfTwoEntersTheTable() throws Exception {
        playForTwo();
        Midlet.launchLastBall(300000L);
        Midlet.await("counter40", 2, 30000);
        Midlet.launchLastBall(-1);
        Midlet.await("state", 96, 60000);
        Midlet.press(Midlet.FIRE, 99);
        long best = ((Long) Midlet.get("time10")).longValue();
        assertTrue("player 1 won: " + best + " against " + Midlet.score(), best > 300000L && best > Midlet.score());
        Midlet.key(Midlet.FIRE);
        Midlet.key(Midlet.FIRE);
        Midlet.key(Midlet.FIRE);
        assertEquals(best, ((long[]) Midlet.get("highScores"))[2]);
    }
}
