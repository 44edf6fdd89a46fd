/*
 * Shows a full-screen canvas whose drawing and key handling are passed to AppState, driven by a
 * background thread. The constructor marks the loader active, makes the canvas current and starts
 * the thread, and run then repeats update, repaint and serviceRepaints. keyPressed, on the UI
 * thread, stores one mapped key under the class lock; update takes it and turns it into an action
 * code for AppState.handleKey. The loop stops when the stop key arrives or AppState.pendingUrl is
 * set, and finish then resets AppState and shows previousCanvas again. All state is static, so a
 * second instance would share and overwrite it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * 加载画面。
 * 独立线程驱动：循环处理按键并通过 AppState 绘制，
 * 结束后切回之前的 Canvas。
 *
 * 状态机步骤: 0(初始) → 2(运行)
 */
public final class LoaderCanvas extends Canvas implements Runnable {

    /** 加载提示文字（初始化为 "Loading..."）。 */
    public static String loadingMessage = "Loading...";

    /** 当前状态机步骤。 */
    static int state = 0;

    /** 本次 paint 传入的绘图上下文。 */
    static Graphics graphics;

    /** 结束后要恢复的 Canvas。 */
    static Canvas previousCanvas;

    /** 当前实例。 */
    public static LoaderCanvas instance;

    /** MIDlet 引用，用于 Display 与 platformRequest。 */
    static MIDlet midlet;

    /** 1=循环, 0=退出。线程循环控制标志。 */
    static int running = 0;

    /** 待执行的按键动作（keyPressed 写入，update 读取）。 */
    public static int pendingAction = 0;

    /** 后台线程。 */
    public static Thread thread;

    /** 加载画面是否激活（只有激活时才显示）。 */
    static boolean active = false;

    /** 结束时是否再显示一次加载进度。 */
    static boolean showLoading = true;

    /** 传给 AppState.open 的进度值。 */
    public static int progress = 0;

    /** 是否使用独立线程运行加载器。 */
    static boolean threaded = true;

    /**
     * Always starts in threaded mode; midlet is read by tryShowCanvas during construction, so it
     * must be set first, and previousCanvas must be set before the loop ends.
     */
    public LoaderCanvas() {
        begin(true);
    }

    /**
     * 开始一个 Loader。
     * 如果 useThread=true，显示本画布并启动线程执行 run()。
     */
    private void begin(boolean useThread) {
        setFullScreenMode(true);
        threaded = useThread;
        running = 1;
        instance = this;
        active = true;

        // AppState.open runs on the calling thread after the thread starts, so the loop may
        // already be updating when it runs.
        if (useThread) {
            tryShowCanvas();
            thread = new Thread(this);
            thread.start();
        }
        AppState.open(loadingMessage, progress);
    }

    /**
     * 尝试切换到本 Canvas（仅在线程模式且已激活时）。
     *
     * @return 是否成功切换
     */
    private static boolean tryShowCanvas() {
        // Returns false without touching the display when not threaded, not constructed or already
        // finished.
        if (!threaded) return false;
        if (instance == null) return false;
        if (active) {
            Display.getDisplay(midlet).setCurrent(instance);
            return true;
        }
        return false;
    }

    /**
     * 线程执行循环。
     * 循环调用 update() 和 repaint()，直到 running=0 或 pendingUrl 非 null。
     */
    public final void run() {
        try {
            System.gc();
            while (running != 0) {
                update();
                // The stop key sets running to 0 inside update; this break skips one more repaint
                // after it.
                if (running == 0) break;
                instance.repaint();
                instance.serviceRepaints();
                // A pending URL also ends the loop; the loop itself does not open it.
                if (AppState.pendingUrl != null) {
                    running = 0;
                    break;
                }
            }
            finish();
            System.gc();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * 清理资源，恢复前一个 Canvas。
     */
    private static void finish() {
        // With showLoading set, the loading message goes to AppState.open once more before the
        // reset.
        if (showLoading) {
            AppState.open(loadingMessage, progress);
        }
        AppState.reset(true);
        // Clearing instance makes tryShowCanvas return false from here on.
        instance = null;
        pendingAction = 0;
        thread = null;
        active = false;
        System.gc();
        Display.getDisplay(midlet).setCurrent(previousCanvas);
    }

    /**
     * 状态机逻辑。
     * 1. 初始化 state=2
     * 2. 如果 AppState.ready 非 0，把 pendingAction 换成动作码，交给 AppState.handleKey
     * 3. 重置 pendingAction
     * 4. 检查 URL: pendingUrl → 退出线程
     * 5. 如果 threaded=false, 直接 paint 并打开待打开的 URL
     */
    private static void update() {
        if (running == 0) return;

        int action = 0;
        int key;
        // keyPressed writes pendingAction on the UI thread, so reading and clearing it under the
        // same lock means a press is never cleared without being read; two presses between updates
        // still leave only the later one.
        synchronized (LoaderCanvas.class) {
            key = pendingAction;
            pendingAction = 0;
        }
        switch (state) {
            case 0:
                state = 2;
                // 直接穿透到 case 2
            case 2:
                if (AppState.ready != 0) {
                    // Keys pressed while AppState.ready is 0 are discarded, because pendingAction is
                    // reset above anyway.
                    switch (key) {
                        // Action codes equal the codes from mapKey, so KEY_NUM5 gives 6 and
                        // reaches handleKey as 6; code 26 stops the loop instead and sends 0.
                        case 21: action = 0x15; break;
                        case 23: action = 0x17; break;
                        case 24: action = 0x18; break;
                        case 25: action = 0x19; break;
                        case 26: running = 0; break;
                        case 32: action = 0x20; break;
                        default:
                            if (key == 11) {
                                action = 0x0b;
                            } else if (key >= 1 && key <= 10) {
                                // Keys 1 to 10 pass through unchanged, since 0x01 + (key - 1)
                                // equals key.
                                action = 0x01 + (key - 1);
                            }
                            break;
                    }
                }
                // handleKey is called on every tick, with 0 when no key was pending.
                AppState.handleKey(action);
                if (AppState.pendingUrl != null) {
                    running = 0;
                }
                break;
        }

        // Without a thread, update paints with the last Graphics saved by paint and opens any
        // pending URL at once.
        if (!threaded) {
            instance.paint(graphics);
            launchUrl();
        }
    }

    public final void paint(Graphics g) {
        graphics = g;
        // Nothing is drawn until the first update moves state from 0 to 2.
        switch (state) {
            case 2:
                AppState.paint(g);
                break;
        }
    }

    protected final void keyPressed(int keyCode) {
        int mapped = mapKey(keyCode);
        synchronized (LoaderCanvas.class) {
            pendingAction = mapped;
        }
    }

    /**
     * 按键码 → 动作码映射。
     *
     * @param keyCode LCDUI 按键码
     * @return 动作码
     */
    private static int mapKey(int keyCode) {
        switch (keyCode) {
            case -7: return 26;
            case -6: return 25;
            case -5: return 25;
            case -4: return 24;
            case -3: return 23;
            case -2: return 32;
            case -1: return 21;
            // Pound and star give the same code.
            case KEY_POUND: return 11;
            case KEY_STAR: return 11;
            case KEY_NUM1: return 2;
            case KEY_NUM2: return 3;
            case KEY_NUM3: return 4;
            case KEY_NUM4: return 5;
            case KEY_NUM5: return 6;
            case KEY_NUM6: return 7;
            case KEY_NUM7: return 8;
            case KEY_NUM8: return 9;
            case KEY_NUM9: return 10;
            case KEY_NUM0: return 1;
            // Any other key gives 0, which update passes on as no action.
            default: return 0;
        }
    }

    public static void launchPendingUrl() {
        launchUrl();
    }

    private static void launchUrl() {
        if (AppState.pendingUrl != null) {
            try {
                // A failed request is ignored and pendingUrl is cleared either way, so each URL is
                // tried once.
                midlet.platformRequest(AppState.pendingUrl);
            } catch (Exception ex) {
                // 静默处理打开 URL 失败
            }
            AppState.pendingUrl = null;
        }
    }

}
