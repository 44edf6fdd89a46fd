/*
 * The menu of other games. init keeps the MIDlet and turns the menu on when a URL-* property of
 * the JAD names a game; open builds the GameMenu on those properties, paint runs one frame of it
 * and handleKey turns the host's option codes into the menu's commands. A picked game leaves its
 * URL in pendingUrl, which the host hands to platformRequest.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class AppState {

    /** Set by init when at least one game URL is in the JAD; shows the sixth main-menu row. */
    static boolean extraMenuEnabled = false;

    /** URL of the picked game, waiting for platformRequest; null when none. */
    static String pendingUrl = null;

    /** 0 while the menu is still loading, 1 once it takes keys. */
    static int ready = 0;

    /** Set by GameMenu when a game was picked; the menu then closes, as LoaderCanvas ends. */
    static boolean downloadRequested = false;

    static MIDlet midlet;
    static GameMenu menu;
    static String message;
    static int command;
    static boolean closed;

    static void init(MIDlet m) {
        midlet = m;
        LoaderCanvas.midlet = m;
        LoaderCanvas.previousCanvas = GloftMMPB.gameCanvas;
        extraMenuEnabled = false;
        // The last key is the operator's page, not a game.
        for (int i = 0; i < GameEngine.urlKeys.length - 1; i++) {
            if (m.getAppProperty(GameEngine.urlKeys[i]) != null) {
                extraMenuEnabled = true;
            }
        }
    }

    /** Opens the menu; text is shown while it loads (GameMenu draws its own loading bar). */
    static void open(String text, int progress) {
        message = text;
        if (menu == null) {
            // GameMenu adds the "URL-" prefix itself.
            int count = GameEngine.urlKeys.length - 1;
            String[] keys = new String[count];
            String[] labels = new String[count + 2];
            for (int i = 0; i < count; i++) {
                keys[i] = GameEngine.urlKeys[i].substring(4);
                labels[i] = keys[i];
            }
            labels[count] = "ARCADE";
            labels[count + 1] = "OPERATOR";
            menu = new GameMenu(240, 320, GloftMMPB.instance, GloftMMPB.gameCanvas, count, true, "MMPB", keys, labels,
                    "ARCADE", "OPERATOR");
        }
        command = 0;
        closed = false;
        ready = 0;
        downloadRequested = false;
    }

    static void paint(Graphics g) {
        if (menu == null) {
            return;
        }
        if (menu.update(g, command)) {
            closed = true;
        }
        command = 0;
        if (menu.initDone) {
            ready = 1;
        } else if (message != null) {
            g.setColor(0xffffff);
            g.drawString(message, 120, 180, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Takes the host's option code: 23 left, 24 right, 25 fire or left soft key (pick), 26 right
     * soft key (back). Returns true once the menu has closed.
     */
    static boolean handleKey(int option) {
        if (closed || downloadRequested) {
            reset(true);
            return true;
        }
        if (ready == 0) {
            return false;
        }
        switch (option) {
            case 23: command = 3; break;
            case 24: command = 4; break;
            case 25: command = 1; break;
            case 26: command = 2; break;
            default: break;
        }
        return false;
    }

    /** Drops the menu and its images; the next open builds it again. */
    static void reset(boolean release) {
        if (menu != null && release) {
            menu.release();
        }
        menu = null;
        ready = 0;
        closed = false;
        downloadRequested = false;
    }
}
