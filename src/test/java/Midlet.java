import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet the way the host does: MicroEmulator headless in this JVM, started from a JAD
 * beside a jar of target/classes, so the emulator's MIDlet class loader loads the game and the
 * JAD gives its properties. Keys go in through the display; the game's state, screen and record
 * store are read back. The record store is a file under user.home, so a second start reads what
 * the first one wrote.
 */
final class Midlet {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static File jad;
    private static boolean built;

    /** Starts a fresh MIDlet; urls puts the URL-* keys of the menu of other games in the JAD. */
    static void start(boolean urls) throws Exception {
        if (running()) {
            // The run loop's own exit: a negative state ends the game thread, which destroys the
            // MIDlet; a thread left running would take frames from the next start.
            thaw();
            set("flag25", Boolean.FALSE);
            set("state", Byte.valueOf((byte) -1));
            for (int i = 0; i < 60 && running(); i++) {
                Thread.sleep(50);
            }
            if (running()) {
                MIDletBridge.getMIDletAccess().destroyApp(true);
            }
            Thread.sleep(300);
        }
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320", jad(urls).getPath()});
        await("state", 11, 20000);
    }

    /** Starts with no saved data. */
    static void startFresh(boolean urls) throws Exception {
        File[] files = new File(System.getProperty("user.home"), ".microemulator/suite-GloftMMPB").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        start(urls);
    }

    /** Starts with no saved data and answers the sound prompt and the splash, up to the main menu. */
    static void toMenu() throws Exception {
        startFresh(false);
        press(FIRE, 123);
        press(FIRE, 15);
    }

    /** From a fresh start to the table in play: new game, the intro skipped with fire. */
    static void toPlay() throws Exception {
        toMenu();
        key(FIRE);
        await("state", 43, 20000);
        press(FIRE, 47);
    }

    /** Presses the key until the state is reached: a press while a screen is being rebuilt is lost. */
    static void press(int code, int state) throws Exception {
        for (int i = 0; i < 20 && num("state") != state; i++) {
            key(code);
            long end = System.currentTimeMillis() + 1500;
            while (num("state") != state && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
        }
        await("state", state, 1000);
    }

    /**
     * Holds the game's frames (the run loop idles while flag20, the hidden-canvas lock, is set),
     * so a test can feed table commands without racing a frame.
     */
    static void freeze() throws Exception {
        set("flag20", Boolean.TRUE);
        Thread.sleep(150);
    }

    static void thaw() throws Exception {
        set("flag20", Boolean.FALSE);
    }

    /** Feeds table commands to runScript as checkTile queues them: code | argument << 8. */
    static void command(int code, int arg) throws Exception {
        short[] queue = (short[]) get("shortTable3");
        queue[0] = (short) (code | arg << 8);
        set("counter137", Integer.valueOf(1));
        call("runScript");
        set("counter137", Integer.valueOf(0));
    }

    private static File jad(boolean urls) throws Exception {
        File dir = new File("target/midlet-test");
        dir.mkdirs();
        File jar = new File(dir, "GloftMMPB.jar");
        if (!built) {
            built = true;
            Manifest mf = new Manifest();
            mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf);
            add(out, new File("target/classes"), "");
            out.close();
        }
        jad = new File(dir, urls ? "urls.jad" : "plain.jad");
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: GloftMMPB, , GloftMMPB\nMIDlet-Name: GloftMMPB\nMIDlet-Vendor: GloftMMPB\n"
                + "MIDlet-Version: 1.0.0\nMIDlet-Jar-URL: GloftMMPB.jar\nMicroEdition-Profile: MIDP-2.0\n"
                + "MicroEdition-Configuration: CLDC-1.1\n");
        if (urls) {
            w.write("URL-ASP2: http://localhost/ASP2\nURL-MDPL: http://localhost/MDPL\nURL-MNBO: http://localhost/MNBO\n"
                    + "URL-ARCADE: http://localhost/ARCADE\nURL-OPERATOR: http://localhost/OPERATOR\n");
        }
        w.close();
        return jad;
    }

    private static void add(JarOutputStream out, File f, String name) throws Exception {
        if (f.isDirectory()) {
            File[] list = f.listFiles();
            for (int i = 0; i < list.length; i++) {
                add(out, list[i], name + list[i].getName() + (list[i].isDirectory() ? "/" : ""));
            }
            return;
        }
        out.putNextEntry(new JarEntry(name));
        InputStream in = new FileInputStream(f);
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        out.closeEntry();
    }

    /** A key pressed and released, with time for the game's frames to see it. */
    static void key(int code) throws Exception {
        hold(code, 150);
        Thread.sleep(200);
    }

    static void down(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(200);
    }

    static void up(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(200);
    }

    /** Waits until ball 0 rests at the plunger, (206, 337) in map pixels times 64. */
    static void awaitPlunger(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (num("ballsInPlay") == 1 && ((int[]) get("ballX"))[0] == 13184 && ((int[]) get("ballY"))[0] == 21568) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no ball reached the plunger");
    }

    /**
     * Ball 0 at the plunger becomes the player's last ball (no ball left, the one-time question
     * already asked), with the score given (or the score kept when it is negative), and is launched.
     */
    static void launchLastBall(long score) throws Exception {
        awaitPlunger(15000);
        freeze();
        set("counter51", Integer.valueOf(0));
        set("flag39", Boolean.TRUE);
        if (score >= 0) {
            set("score", Long.valueOf(score));
        }
        thaw();
        hold(FIRE, 1200);
    }

    static void hold(int code, long ms) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftMMPB");
    }

    static Class engine() throws Exception {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameEngine");
    }

    static Class type(String name) throws Exception {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    static Object get(String name) throws Exception {
        return get(engine(), name);
    }

    static Object get(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** The score, score. */
    static long score() throws Exception {
        return ((Long) get("score")).longValue();
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field f = engine().getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a static method of GameEngine by name and argument count. */
    static Object call(String name, Object... args) throws Exception {
        Method[] ms = engine().getDeclaredMethods();
        for (int i = 0; i < ms.length; i++) {
            if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                ms[i].setAccessible(true);
                return ms[i].invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Waits until the numeric static field holds the value; fails the test on time-out. */
    static void await(String name, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (running() && num(name) == value) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(name + " never became " + value + " (is " + num(name) + ")");
    }

    static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent()
                .getDisplayImage()).getImage();
    }
}
