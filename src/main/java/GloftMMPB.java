/*
 * Runs the MIDlet lifecycle: the first startApp gets the Display, creates one shared GameEngine object,
 * shows it and starts it on its own thread, while later starts and pauses only forward calls to
 * it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMMPB extends MIDlet
{
    public GloftMMPB()
    {
        instance = this;
    }

    public final void startApp()
    {
        if(display == null)
            display = Display.getDisplay(this);
        // A null field marks the first start, so a resume skips creation and never starts a second
        // thread.
        if(gameCanvas == null)
        {
            gameCanvas = new GameEngine();
            GameEngine.label5 = getAppProperty("MIDlet-Version");
            gameCanvas.initDisplay();
            display.setCurrent(gameCanvas);
            (new Thread(gameCanvas)).start();
        } else
        {
            gameCanvas.resume();
        }
    }

    public final void pauseApp()
    {
        GameEngine.suspend();
    }

    public final void destroyApp(boolean flag)
    {
        notifyDestroyed();
    }

    static GloftMMPB instance;
    static GameEngine gameCanvas = null;
    static Display display = null;
}
