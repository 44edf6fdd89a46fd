/*
 * Drives the MIDlet through the Midlet helper from its first frames: each test starts it, sends
 * keys through the emulated display and checks GameEngine's static fields, the screen image or the
 * record store. States are awaited with a time-out because the game's frames run on their own
 * thread. The helpers are shared: MenuOfGamesAndSoundTest reuses openOptions, and exit waits up to
 * ten seconds for the MIDlet to stop before the next start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The front end's jobs from the MIDlet's start: menu, options, high scores, help, credits, exit. */
public class FrontEndTest {

    /** Logo, sound prompt, splash, main menu; moving through it, a key it ignores. */
    @Test
    public void startReachesTheMainMenuAndMovesThroughIt() throws Exception {
        // With no URL-* keys in the JAD the main menu has five rows, and startFresh deletes the
        // saved records first.
        Midlet.startFresh(false);
        assertEquals("sound prompt", 11, Midlet.num("state"));
        // press repeats the key until the state is reached, because a press while a screen is
        // rebuilt is lost.
        Midlet.press(Midlet.FIRE, 123);
        Midlet.press(Midlet.FIRE, 15);
        // lit samples every second pixel of the 240 x 320 screen, 19200 in all, so more than 100
        // white samples means the menu was drawn.
        assertTrue("menu drawn", lit(Midlet.screen()) > 100);
        Midlet.key(Midlet.DOWN);
        assertEquals(1, Midlet.num("counter18"));
        Midlet.key(Midlet.UP);
        Midlet.key(Midlet.UP);
        // counter18 is the highlighted row: from 1, the first UP gives 0 and the second wraps to
        // 4.
        assertEquals("wraps to the last of five rows", 4, Midlet.num("counter18"));
        // LEFT changes neither the state nor the row.
        Midlet.key(Midlet.LEFT);
        assertEquals(15, Midlet.num("state"));
        assertEquals(4, Midlet.num("counter18"));
    }

    /** Volume and vibration changed, saved at the exit, read back at the next start. */
    @Test
    public void optionsAreKeptAcrossStarts() throws Exception {
        Midlet.toMenu();
        openOptions();
        // A fresh start reads volume 66; one RIGHT on the first row raises it to 99.
        assertEquals(66, Midlet.num("counter161"));
        Midlet.key(Midlet.RIGHT);
        assertEquals(99, Midlet.num("counter161"));
        Midlet.key(Midlet.DOWN);
        Midlet.key(Midlet.LEFT);
        assertEquals(Boolean.FALSE, Midlet.get("flag97"));
        Midlet.key(Midlet.DOWN);
        Midlet.key(Midlet.LEFT);
        assertEquals("a key the high-score row ignores", 17, Midlet.num("state"));
        Midlet.key(Midlet.SOFT_RIGHT);
        Midlet.await("state", 15, 5000);
        // Leaving the options does not write the record, so its first byte still holds 66 until
        // exit.
        assertEquals("not saved on leaving", 66, record()[0]);
        exit();
        // start, not startFresh, keeps the record store file that exit wrote, so the new MIDlet
        // reads 99 back.
        Midlet.start(false);
        assertEquals("volume read back before the sound prompt", 99, Midlet.num("counter161"));
        assertEquals(Boolean.FALSE, Midlet.get("flag97"));
    }

    /** The help browser's topics and pages, and back to the options. */
    @Test
    public void helpOpensTopicsAndReturns() throws Exception {
        Midlet.toMenu();
        openOptions();
        // Four DOWNs from the first options row reach the help row.
        for (int i = 0; i < 4; i++) {
            Midlet.key(Midlet.DOWN);
        }
        Midlet.key(Midlet.FIRE);
        Midlet.await("state", 84, 10000);
        Midlet.key(Midlet.DOWN);
        Midlet.key(Midlet.FIRE);
        Midlet.await("state", 83, 5000);
        // Each SOFT_RIGHT goes back one level: page to topic list, then topic list to options.
        Midlet.key(Midlet.SOFT_RIGHT);
        Midlet.await("state", 84, 5000);
        Midlet.key(Midlet.SOFT_RIGHT);
        Midlet.await("state", 17, 10000);
    }

    /** The credits scroll, the version comes from the JAD, back returns to the menu. */
    @Test
    public void creditsScrollAndReturn() throws Exception {
        Midlet.toMenu();
        // label5 holds MIDlet-Version from the JAD that Midlet writes.
        assertEquals("1.0.0", Midlet.get("label5"));
        for (int i = 0; i < 3; i++) {
            Midlet.key(Midlet.DOWN);
        }
        Midlet.key(Midlet.FIRE);
        Midlet.await("state", 22, 5000);
        // counter24 is read, then read again after half a second; a smaller value shows the text
        // moved up.
        int offset = Midlet.num("counter24");
        Thread.sleep(500);
        assertTrue("scrolls up", Midlet.num("counter24") < offset);
        Midlet.key(Midlet.SOFT_RIGHT);
        Midlet.await("state", 15, 10000);
    }

    /** Exit asks first; no returns to the menu, yes ends the MIDlet. */
    @Test
    public void exitAsksForConfirmation() throws Exception {
        Midlet.toMenu();
        // UP from the first row wraps to the last row, which is exit.
        Midlet.key(Midlet.UP);
        Midlet.key(Midlet.FIRE);
        Midlet.await("state", 29, 5000);
        // SOFT_RIGHT answers no.
        Midlet.key(Midlet.SOFT_RIGHT);
        Midlet.await("state", 15, 5000);
        exit();
        assertFalse("destroyApp ended the MIDlet", Midlet.running());
    }

    /** From the main menu: exit, and yes at the confirmation. */
    static void exit() throws Exception {
        Midlet.key(Midlet.UP);
        Midlet.key(Midlet.FIRE);
        Midlet.await("state", 29, 5000);
        // SOFT_LEFT answers yes; the MIDlet ends on its own thread, so this polls running() and
        // returns after ten seconds even if it is still up.
        Midlet.key(Midlet.SOFT_LEFT);
        long end = System.currentTimeMillis() + 10000;
        while (Midlet.running() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    static void openOptions() throws Exception {
        // Two DOWNs from the first main-menu row reach options, state 17.
        Midlet.key(Midlet.DOWN);
        Midlet.key(Midlet.DOWN);
        Midlet.key(Midlet.FIRE);
        Midlet.await("state", 17, 5000);
    }

    static byte[] record() throws Exception {
        // false opens the store only if it exists, so this throws when nothing was saved.
        RecordStore rs = RecordStore.openRecordStore("Mystery Mansion Pinball", false);
        // The first record the enumeration returns is taken as the settings record.
        byte[] data = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        rs.closeRecordStore();
        return data;
    }

    static int lit(BufferedImage img) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y += 2) {
            for (int x = 0; x < img.getWidth(); x += 2) {
                // Alpha is masked off, so only pure white pixels count.
                if ((img.getRGB(x, y) & 0xffffff) == 0xffffff) {
                    n++;
                }
            }
        }
        return n;
    }
}
