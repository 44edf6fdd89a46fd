/*
 * Checks the menu of other games and the sound through the running MIDlet. The first test writes
 * the URL-* keys into the JAD, so AppState turns on the sixth main-menu row; it opens GameMenu,
 * waits for it to load and catches the picked URL in standard output. The second test reads
 * GameEngine's music and effect players while the options change the volume and vibration.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Jobs 6 and 14: the menu of other games, and music and effects as the options set them. */
public class MenuOfGamesAndSoundTest {

    /** The sixth row opens GameMenu; picking a game hands its URL to the phone. */
    @Test
    public void menuOfOtherGamesHandsTheUrlToThePhone() throws Exception {
        Midlet.startFresh(true);
        Midlet.press(Midlet.FIRE, 123);
        Midlet.press(Midlet.FIRE, 15);
        Class app = Midlet.type("AppState");
        assertEquals(Boolean.TRUE, Midlet.get(app, "extraMenuEnabled"));
        Midlet.key(Midlet.UP);
        // With six rows, UP from row 0 wraps to 5.
        assertEquals("six rows", 5, Midlet.num("counter18"));
        Midlet.key(Midlet.DOWN);
        Midlet.key(Midlet.DOWN);
        Midlet.key(Midlet.DOWN);
        Midlet.key(Midlet.FIRE);
        Midlet.await("state", 25, 5000);
        long end = System.currentTimeMillis() + 10000;
        // AppState sets ready to 1 only once GameMenu has finished loading; until then handleKey
        // drops every key.
        while (((Number) Midlet.get(app, "ready")).intValue() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Object menu = Midlet.get(app, "menu");
        assertNotNull(menu);
        Midlet.key(Midlet.UP);
        // UP leaves the menu open in state 25.
        assertEquals("a key the menu ignores", 25, Midlet.num("state"));
        Midlet.key(Midlet.RIGHT);
        // selected is private to GameMenu, so it is read by reflection; RIGHT moved it from 0 to
        // 1, the game whose URL is checked below.
        java.lang.reflect.Field selected = menu.getClass().getDeclaredField("selected");
        selected.setAccessible(true);
        assertEquals(1, selected.getInt(menu));
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // System.out is swapped to capture what is printed for the picked URL, and the finally
        // block restores it for later tests.
        System.setOut(new PrintStream(seen, true));
        try {
            Midlet.key(Midlet.FIRE);
            Midlet.await("state", 15, 10000);
        } finally {
            System.setOut(out);
        }
        assertTrue(seen.toString(), seen.toString().contains("http://localhost/MDPL"));
        // Once the URL has been handed on, pendingUrl is null again.
        assertNull(Midlet.get(app, "pendingUrl"));
    }

    /** Menu music and effects come from BGM.pak and SFX.pak; volume 0 silences both. */
    @Test
    public void musicAndEffectsFollowTheVolume() throws Exception {
        Midlet.toMenu();
        Object[] music = (Object[]) Midlet.get("players");
        Object[] effects = (Object[]) Midlet.get("altPlayers");
        // counter162 is the index of the current track in players.
        assertNotNull("menu music loaded", music[Midlet.num("counter162")]);
        assertEquals(14, effects.length);
        assertNotNull(effects[0]);
        assertEquals(Boolean.TRUE, Midlet.get("flag90"));
        FrontEndTest.openOptions();
        // The volume moves in steps of 33 (66 to 99 in FrontEndTest), so two LEFTs take 66 to 33
        // to 0.
        Midlet.key(Midlet.LEFT);
        Midlet.key(Midlet.LEFT);
        assertEquals(0, Midlet.num("counter161"));
        assertEquals("volume 0 turns music off", Boolean.FALSE, Midlet.get("flag90"));
        // While muted, playMusic only records track 3 in counter162.
        Midlet.call("playMusic", Integer.valueOf(3), Integer.valueOf(1), Integer.valueOf(100));
        assertEquals("remembered while muted", 3, Midlet.num("counter162"));
        // RIGHT raises the volume to 33, so music comes back on and track 3 has a player.
        Midlet.key(Midlet.RIGHT);
        assertEquals(Boolean.TRUE, Midlet.get("flag90"));
        assertNotNull("a track plays again when the volume returns", music[Midlet.num("counter162")]);
        Midlet.key(Midlet.DOWN);
        // On the second row RIGHT, like LEFT in FrontEndTest, clears flag97 from its fresh-start
        // value.
        Midlet.key(Midlet.RIGHT);
        assertFalse("vibration off", ((Boolean) Midlet.get("flag97")).booleanValue());
    }
}
