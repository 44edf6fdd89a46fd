/*
 * Runs the MIDlet lifecycle: the first startApp gets the Display, creates one shared c object,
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
            gameCanvas = new c();
            c.a_9 = getAppProperty("MIDlet-Version");
            gameCanvas.e();
            display.setCurrent(gameCanvas);
            (new Thread(gameCanvas)).start();
        } else
        {
            c.b_3();
        }
    }

    public final void pauseApp()
    {
        gameCanvas.c();
    }

    public final void destroyApp(boolean flag)
    {
        notifyDestroyed();
    }

    static GloftMMPB instance;
    static c gameCanvas = null;
    static Display display = null;
}
