/*
 * Runs the game on a full-screen canvas. run() loops while state is non-negative: paintFrame draws
 * a frame through tick(), waits for a state-dependent minimum frame time, then updateKeys moves
 * the key counters into keyStates. keyPressed and keyReleased write only keyHeld2, so the game
 * logic reads keys through that per-frame snapshot. BGM and SFX are MIDI players built from pak
 * resources, and a single shared priority decides which request may interrupt what is playing. A
 * pak starts with a 16-bit little-endian entry count, then one 32-bit little-endian offset per
 * entry, then the data. openPak caches that table, and seekEntry reopens the stream and skips
 * forward to an entry.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

// Main game canvas: loop, sound, pak loading, keys and drawing.
public final class GameEngine extends GameCanvas implements Runnable {
    int[] defaultSizes = {3, 3, 41, 41, 68, 4, 40};
    static int coinCount = 0;
    int frameCounter2 = 0;
    int scrollY = 0;
    static int frameCount = 0;
    static int blinkFrame = 0;
    static int blinkTick = 0;
    static int frameCount2 = 0;
    static long lastTime = 0L;
    static long pendingTime = 0L;
    static AnimationPlayer cursor;
    String resourcePath = null;
    private boolean loading = true;
    static byte lastKeyIndex = 0;

    static boolean inputLocked = false;
    static int animStep = 0;
    static byte state = 0;
    static int buttonCount = 0;
    static Random random;
    static int delay = 0;
    static int accuracy = 0;
    static long nowTime;
    static Graphics graphics;
    static int activeIndex;
    static int exitCode;
    static int keyFlag;
    static Vector messageQueue = null;
    static int frameTimer = 0;
    static int modeC = 0;
    static int distance = 0;
    static int animFrame = 0;
    static int aliveCount = 0;
    static int subLimit = 0;
    static int bonusPoints = 0;
    static char[] charBuffer;
    static boolean suspended = false;
    static int frameIndex2;
    static boolean musicActive;
    static int musicId;
    static int musicLoops = 0;
    static int musicPriority;
    static Player[] musicPlayers;
    static boolean sfxLocked = false;
    static int sfxId;
    static Player[] sfxPlayers;
    static long lastSfxTime = 0;
    static boolean autoPlay;
    static InputStream pakStream = null;
    static String currentPak = null;
    static int entryCount2 = 0;
    static int[] entryOffsets;
    static int dataStart = 0;
    static int[] entrySizes;
    static boolean abortRequested = false;
    static boolean drawing = false;
    static int frameTicker = 0;
    // Minimum duration of the current frame in ms (not positive = no wait).
    long frameDelay;
    // Time of the previous loop pass, used to detect long pauses.
    public static long lastTick;

    // Stop every music and SFX voice.
    private static void stopAllPlayers() {
        // Only players in the STARTED state are stopped, and none are closed. The loop bounds 21
        // and 14 match the array sizes allocated in loadMusicPlayer and loadSfxPlayers, so
        // playMusic can restart a track without reloading it.
        try {
            int i;
            if (musicPlayers != null) {
                for (i = 0; i < 21; i++) {
                    if (musicPlayers[i] != null && musicPlayers[i].getState() == Player.STARTED) {
                        musicPlayers[i].stop();
                    }
                }
            }
            if (sfxPlayers != null) {
                for (i = 0; i < 14; i++) {
                    if (sfxPlayers[i] != null && sfxPlayers[i].getState() == Player.STARTED) {
                        sfxPlayers[i].stop();
                    }
                }
            }
        }
        catch (Exception e) {}
    }

    // Set the shared volume level (0 mutes).
    private static void setMusicVolume(int v) {
        // The level is kept in frameIndex2 and passed to VolumeControl.setLevel the next time
        // playMusic starts a track.
        frameIndex2 = v;
        if (frameIndex2 == 0) {
            musicActive = false;
            stopAllPlayers();
            return;
        }
        musicActive = true;
        // Replays the track that playMusic remembered while music was off. For example,
        // playMusic(3, -1, p) while muted stores musicId 3 and loops -1, and setMusicVolume(50)
        // then starts track 3. musicPriority is passed as the priority, so it never loses the
        // priority test against itself.
        if (musicId > 0) {
            playMusic(musicId, musicLoops, musicPriority);
        }
    }

    // Read a BGM track from the pak and queue it into its player.
    private static void loadMusicPlayer(int id) {
        if (id < 0 || id > 21) {
            return;
        }
        if (musicPlayers == null) {
            musicPlayers = new Player[21];
        }
        // openPak rereads the offset table only for a different path. readEntry closes the stream
        // but keeps the table, so later tracks go straight to seekEntry.
        openPak("/BGM.pak");
        // readEntry returns null for an index past the pak's entry count. The ByteArrayInputStream
        // constructor then throws, the catch absorbs it, and the slot stays empty.
        byte[] importFlag = readEntry(id, null);
        try {
            ByteArrayInputStream importFlag2 = new ByteArrayInputStream(importFlag);
            musicPlayers[id] = Manager.createPlayer(importFlag2, "audio/midi");
            // The player is only realized here. playMusic sets its volume and loop count just
            // before starting it.
            musicPlayers[id].realize();
        }
        catch (Exception importFlag3) {}
        System.gc();
    }

    // Start playing a BGM track if volume allows and priority permits.
    private static void playMusic(int id, int loops, int priority) {
        // While muted, the request is only remembered for setMusicVolume to replay. While active,
        // musicId and musicLoops are updated further down, and only once the start call is
        // reached.
        if (!musicActive && musicId != id) {
            musicId = id;
            musicLoops = loops;
        }
        if (!musicActive || id < 0 || id >= 21) {
            return;
        }
        // The same track is already running, so nothing restarts and its loop count and priority
        // stay as they were.
        if (musicId == id && musicPlayers != null && musicPlayers[musicId] != null && musicPlayers[musicId].getState() == Player.STARTED) {
            return;
        }
        if (musicPlayers == null || musicPlayers[id] == null) {
            loadMusicPlayer(id);
        }
        if (musicPlayers == null) {
            return;
        }
        try {
            int i;
            for (i = 0; i < 14; i++) {
                if (sfxPlayers[i] != null && sfxPlayers[i].getState() == Player.STARTED) {
                    // One priority number covers both kinds of voice. If the current sound was
                    // started with priority 2, a request with priority 1 returns here and the
                    // current sound keeps playing.
                    if (priority < musicPriority) {
                        return;
                    }
                    sfxPlayers[i].stop();
                }
            }
            for (i = 0; i < 21; i++) {
                if (musicPlayers[i] != null) {
                    if (musicPlayers[i].getState() == Player.STARTED) {
                        if (priority < musicPriority) {
                            return;
                        }
                        musicPlayers[i].stop();
                    }
                    // Every other loaded track is closed and dropped, so at most one BGM player
                    // stays in memory. The requested track is kept even if it was the one running.
                    if (i != id) {
                        musicPlayers[i].close();
                        musicPlayers[i] = null;
                    }
                }
            }
            System.gc();
            musicPriority = priority;
            musicLoops = loops;
            ((VolumeControl)((Controllable)musicPlayers[id]).getControl("VolumeControl")).setLevel(frameIndex2);
            // Follows Player.setLoopCount: -1 loops forever, and 0 is rejected by the API with an
            // exception that the catch absorbs.
            musicPlayers[id].setLoopCount(loops);
            musicPlayers[id].start();
            musicId = id;
        }
        catch (Exception e) {}
    }

    // Close and clear every BGM player.
    private static void releaseMusicPlayers() {
        try {
            if (musicPlayers == null) {
                return;
            }
            for (int i = 0; i < 21; i++) {
                if (musicPlayers[i] != null) {
                    musicPlayers[i].close();
                    musicPlayers[i] = null;
                }
            }
        }
        catch (Exception e) {}
        System.gc();
    }

    // Read all SFX tracks from the pak into their players.
    private static void loadSfxPlayers() {
        if (sfxPlayers == null) {
            sfxPlayers = new Player[14];
        }
        openPak("/SFX.pak");
        // Positions the stream at entry 0. The fourteen entries are then read back to back,
        // because entries are stored contiguously and each size is the gap between consecutive
        // offsets.
        seekEntry(0);
        try {
            for (int i = 0; i < 14; i++) {
                byte[] noteDurMs = new byte[entrySizes[i]];
                pakStream.read(noteDurMs);
                ByteArrayInputStream noteDurMs2 = new ByteArrayInputStream(noteDurMs);
                sfxPlayers[i] = Manager.createPlayer(noteDurMs2, "audio/midi");
                sfxPlayers[i].realize();
            }
        }
        catch (Exception p) {}
        closePak();
        System.gc();
    }

    // Play a sound effect, with a short cooldown between SFX.
    private static void playSfx(int id, int loops, int priority) {
        // Cooldown: an effect started at t=1000 ms blocks every further effect request until
        // t=1300 ms, whatever its priority.
        if (System.currentTimeMillis() - lastSfxTime < 300L) {
            return;
        }
        // Remembers the requested id unless sfxLocked is set. The priority test below checks the
        // player stored at sfxId.
        if (!sfxLocked && sfxId != id) {
            sfxId = id;
        }
        // musicActive gates effects too, so a volume of 0 silences both BGM and SFX.
        if (!musicActive || id < 0 || id >= 14) {
            return;
        }
        if (sfxPlayers == null || sfxPlayers[id] == null) {
            return;
        }
        if (sfxPlayers == null) {
            return;
        }
        // A lower-priority request is refused only while the last effect or the current track is
        // actually running.
        if (musicPriority > priority && (sfxPlayers[sfxId].getState() == Player.STARTED || musicPlayers[musicId].getState() == Player.STARTED)) {
            return;
        }
        try {
            int i;
            // Starting an effect stops every voice, including the BGM, and nothing here resumes
            // the music afterwards.
            for (i = 0; i < 14; i++) {
                if (sfxPlayers[i] != null) {
                    sfxPlayers[i].stop();
                }
            }
            for (i = 0; i < 21; i++) {
                if (musicPlayers[i] != null) {
                    musicPlayers[i].stop();
                }
            }
            musicPriority = priority;
            sfxPlayers[id].start();
            // The cooldown timestamp is taken only after a start call that did not throw.
            lastSfxTime = System.currentTimeMillis();
            sfxId = id;
        }
        catch (Exception e) {}
    }

    // Open a pak resource and read its table of entry offsets; the stream is closed afterwards.
    static boolean openPak(String path) {
        // The comparison is by reference. Callers that pass the same string literal hit this
        // shortcut because literals are interned, so the cached table is reused.
        if (path == currentPak) {
            return true;
        }
        currentPak = path;
        try {
            pakStream = currentPak.getClass().getResourceAsStream(path);
            // The entry count is little-endian: the bytes 0x15 0x00 give 21.
            entryCount2 = pakStream.read() & 0xff | (pakStream.read() & 0xff) << 8;
            // Data begins after the 2-byte count and 4 bytes per offset. With 21 entries,
            // dataStart = 2 + 84 = 86, and every offset is relative to that point.
            dataStart = 2 + (entryCount2 << 2);
            entryOffsets = new int[entryCount2];
            entrySizes = new int[entryCount2];
            for (int i = 0; i < entryCount2; i++) {
                entryOffsets[i] = pakStream.read() & 0xff | (pakStream.read() & 0xff) << 8
                        | ((pakStream.read() & 0xff) << 16 | (pakStream.read() & 0xff) << 24);
                if (i != 0) {
                    // The size of entry i-1 is the difference between consecutive offsets. The
                    // last entry has no successor, so its size stays 0.
                    entrySizes[i - 1] = entryOffsets[i] - entryOffsets[i - 1];
                }
            }
            // The stream is closed because it can only move forward. Each later read reopens it
            // through seekEntry.
            pakStream.close();
            pakStream = null;
            System.gc();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    // Read one entry of the open pak, into the given buffer or a new one.
    private static byte[] readEntry(int index, byte[] buffer) {
        // An out-of-range index returns null without opening the stream.
        if (index >= 0 && index < entryCount2) {
            seekEntry(index);
            try {
                if (buffer == null) {
                    // A buffer passed in by the caller is filled up to its own length, not up to
                    // entrySizes[index].
                    buffer = new byte[entrySizes[index]];
                }
                pakStream.read(buffer);
            }
            catch (Exception e) {}
            // The stream is closed after each entry, so the next read reopens it and skips from
            // the beginning again.
            closePak();
            System.gc();
            return buffer;
        }
        return null;
    }

    // Reopen the current pak and move the stream to the start of an entry.
    static void seekEntry(int index) {
        if (index >= 0 && index < entryCount2) {
            try {
                // Reopening from the start is the only way this code seeks, so the cost grows with
                // the entry's offset.
                pakStream = currentPak.getClass().getResourceAsStream(currentPak);
                // The absolute position is dataStart plus the entry offset. An offset of 500 with
                // dataStart 86 skips 586 bytes.
                skipBytes(entryOffsets[index] + dataStart);
            }
            catch (Exception e) {}
        }
    }

    // Skip bytes of the pak stream by reading them in 256-byte chunks.
    private static void skipBytes(int count) {
        try {
            byte[] scratch = new byte[256];
            // For count 600, two 256-byte reads leave 88 bytes for the final read. Exactly 256
            // falls through to the final read.
            for (; count > 256; count -= 256) {
                pakStream.read(scratch, 0, 256);
            }
            if (count > 0) {
                pakStream.read(scratch, 0, count);
            }
            System.gc();
        }
        catch (Exception e) {}
    }

    // Close the pak stream.
    static void closePak() {
        try {
            // If the stream is already null, the exception is caught and nothing changes.
            pakStream.close();
            pakStream = null;
        }
        catch (Exception e) {}
    }

    // Action state per key index, copied from keyHeld2 every tick.
    static byte[] keyStates;
    // Press state per key index (positive = held, negative = released, zero = idle).
    static byte[] keyHeld2;

    GameEngine() {
        // Passing false keeps key events flowing to keyPressed and keyReleased instead of
        // suppressing them for game keys.
        super(false);
    }

    // Retire l'ecouteur de commandes et passe en plein ecran.
    final void initDisplay() {
        setCommandListener(null);
        setFullScreenMode(true);
    }

    // Programme une vibration si elle est activee
    private static void vibrate(int duration) {
        // autoPlay acts as the vibration switch here, and without it the call does nothing.
        if (!autoPlay) {
            return;
        }
        try {
            // The duration is in milliseconds, as Display.vibrate defines it.
            Display.getDisplay(GLoftMMPB.instance).vibrate(duration);
        }
        catch (Exception e) {}
    }

    // Leave the suspended state and ask for a repaint.
    public final void resume() {
        if (suspended) {
            suspended = false;
            setFullScreenMode(true);
        }
        // abortRequested is raised on every call, even when the app was not suspended.
        abortRequested = true;
        repaint();
    }

    // Flag the app as suspended.
    public static void suspend() {
        suspended = true;
    }

    public static void startLoader() {
        LoaderCanvas.launchPendingUrl();
    }

    // Fait tourner la boucle de jeu jusqu'a la sortie.
    public final void run() {
        setFullScreenMode(true);
        GLoftMMPB.display.numAlphaLevels();
        // Resources are set up before loading is cleared, so until then paintFrame returns early.
        initResources();
        loading = false;
        random = new Random(System.currentTimeMillis());
        // The loop ends once state is set negative. Resources are then released and the MIDlet is
        // destroyed.
        while (state >= 0) {
            if (inputLocked) {
                continue;
            }
            if (!suspended) {
                // paintFrame draws into the canvas off-screen buffer, and flushGraphics copies it
                // to the display.
                paintFrame(getGraphics());
                flushGraphics();
            }
            final long now = System.currentTimeMillis();
            if (lastTick > -1L) {
                // A gap of more than 500 ms between passes, such as after a pause, clears held
                // keys. keyStates is zeroed and held counters turn negative, so updateKeys resets
                // them on the next frame instead of leaving a key stuck when its release was
                // missed.
                if (now - lastTick > 500L) {
                    for (int i = 0; i < keyStates.length; ++i) {
                        keyStates[i] = 0;
                        if (keyHeld2[i] > 0) {
                            keyHeld2[i] *= -1;
                        }
                    }
                }
                // A gap longer than 1.5 s runs the canvas hide and show handlers in turn, as if
                // the app had been hidden and shown again.
                if (now - lastTick > 1500L) {
                    hideNotify();
                    showNotify();
                }
            }
            lastTick = System.currentTimeMillis();
            // attempt the deferred platformRequest.
            if (AppState.pendingUrl != null) {
                try {
                    final String url = AppState.pendingUrl;
                    // The URL is cleared before the request, so each URL is attempted at most
                    // once, even if platformRequest throws.
                    AppState.pendingUrl = null;
                    ((MIDlet)GLoftMMPB.instance).platformRequest(url);
                    Thread.sleep(200L);
                }
                catch (Exception ex) {}
            }
        }
        releaseResources();
        GLoftMMPB.instance.destroyApp(true);
    }

    // Gere un tour de rendu: dessin, temporisation selon l'etat, puis mise a jour des touches.
    private void paintFrame(final Graphics g) {
        try {
            // The timestamp is taken before tick runs, so the frame wait below counts update and
            // drawing time as part of the frame.
            nowTime = System.currentTimeMillis();
            if (loading) {
                return;
            }
            if (suspended) {
                return;
            }
            if (inputLocked) {
                return;
            }
            drawing = true;
            // Counts rendered frames.
            ++frameTicker;
            graphics = g;
            // Drawing is shifted 3 pixels down. After the frame the shift is undone and the top 3
            // rows are filled black.
            graphics.translate(0, 3);
            tick();
            // The minimum frame time depends on the state: -1 means no wait, 33 ms is about 30
            // frames per second, and 66 ms is about 15. In state 66, if tick took 20 ms, the loop
            // below waits another 46 ms.
            long frameMs = -1L;
            if (state >= 54 && state <= 56) {
                frameMs = 33L;
            } else if (state >= 60 && state <= 62) {
                frameMs = 33L;
            } else if (state >= 63 && state <= 65) {
                frameMs = 33L;
            } else if (state >= 66 && state <= 68) {
                frameMs = 66L;
            } else if (state == 47 || state == 43 || state == 44
                    || (state >= 70 && state <= 72)) {
                // These states use coinCount as the duration in milliseconds, and a value of 0 or
                // less means no wait.
                frameMs = coinCount;
            } else if (state >= 102 && state <= 105) {
                frameMs = 66L;
            } else if (state == 2 || state == 15 || state == 17 || state == 19
                    || state == 22 || state == 32 || state == 50
                    || state == 74 || state == 77 || state == 80 || state == 83
                    || state == 87 || state == 114 || state == 115
                    || state == 116) {
                frameMs = 66L;
            } else if (state == 89 || state == 90 || state == 91
                    || state == 92 || state == 93 || state == 94
                    || state == 95 || state == 96 || state == 97
                    || state == 98 || state == 99 || state == 100
                    || state == 123) {
                frameMs = 66L;
            }
            frameDelay = frameMs;
            if (frameDelay > 0L) {
                try {
                    while (System.currentTimeMillis() - nowTime < frameDelay) {
                        // This is a busy wait that yields the thread on each pass rather than
                        // sleeping.
                        Thread.yield();
                    }
                }
                catch (Exception ex2) {}
            }
        }
        catch (Exception ex) {
            // Any exception during a frame destroys the app. Key updating and the border fill
            // below still run before that takes effect.
            GLoftMMPB.instance.destroyApp(true);
        }
        // Keys are updated after tick, so keyStates holds the snapshot that the next frame's tick
        // reads. The early returns above skip this step.
        updateKeys();
        g.translate(0, -3);
        g.setColor(0);
        // Blacks out the 3-pixel strip at the top of the 240-pixel-wide screen that the shifted
        // drawing leaves uncovered.
        g.fillRect(0, 0, 240, 3);
    }

    // Remet a zero tous les etats de touche soutenue.
    private static void clearKeys() {
        for (int i = 0; i < keyStates.length; ++i) {
            keyStates[i] = 0;
            keyHeld2[i] = 0;
        }
    }

    // Traduit les codes de touche du clavier en indices internes du jeu.
    private static byte keyAction(final int keyCode) {
        // Maps device codes to game indices 1-14, and 0 means the key is ignored. The digit codes
        // are the ASCII values '0'-'9', '*' and '#'. 1, 6, 2, 5 and 8 are the Canvas UP, DOWN,
        // LEFT, RIGHT and FIRE constants, so '2' (50), -1 and UP all give 1.
        switch (keyCode) {
            case -1:
            case 50:
            case 1: {
                return 1;
            }
            case -2:
            case 6:
            case 56: {
                return 2;
            }
            case -3:
            case 52:
            case 2: {
                return 3;
            }
            case -4:
            case 54:
            case 5: {
                return 4;
            }
            case -5:
            case 8:
            case 53: {
                return 5;
            }
            case 48: {
                return 6;
            }
            case 49: {
                return 7;
            }
            case 51: {
                return 8;
            }
            case 55: {
                return 9;
            }
            case 57: {
                return 10;
            }
            case 42: {
                return 11;
            }
            case 35: {
                return 12;
            }
            case -6: {
                return 14;
            }
            case -7: {
                return 13;
            }
            case -20: {
                return 5;
            }
            default: {
                return 0;
            }
        }
    }

    @Override
    protected final void keyPressed(final int keyCode) {
        final byte action;
        if ((action = keyAction(keyCode)) != 0) {
            pressKey(action);
        }
    }

    @Override
    protected final void keyReleased(final int keyCode) {
        final byte action;
        if ((action = keyAction(keyCode)) != 0) {
            releaseKey(action);
        }
    }

    @Override
    protected final void keyRepeated(final int keyCode) {
    }

    // Met a jour l'etat des touches a chaque tour en distinguant pressees et relachees.
    private void updateKeys() {
        // The return value is not used. The call only clears the key bits that GameCanvas latches.
        getKeyStates();
        // Indices 0-22 are walked, so both arrays need at least 23 entries.
        for (lastKeyIndex = 0; lastKeyIndex < 23; ++lastKeyIndex) {
            // A positive value n means the key has been held for n updates. A negative value means
            // it was released; it is reported once and then zeroed. For example, a press shows 1,
            // 2, 3 on successive frames, and after a release at 5 the next frame shows -5 and then
            // 0.
            keyStates[lastKeyIndex] = keyHeld2[lastKeyIndex];
            if (keyHeld2[lastKeyIndex] != 0) {
                if (keyHeld2[lastKeyIndex] < 0) {
                    keyHeld2[lastKeyIndex] = 0;
                } else if (keyHeld2[lastKeyIndex] < 126) {
                    ++keyHeld2[lastKeyIndex];
                    // Indices 13 and above act as one-shot keys. When key 13 is pressed, keyStates
                    // shows 1 and keyHeld2 becomes -2, so the next frame reports -2 and then 0,
                    // even if the key is still held.
                    if (lastKeyIndex >= 13) {
                        keyHeld2[lastKeyIndex] *= -1;
                    }
                }
            }
        }
    }

    // Enregistre l'appui sur une touche du jeu.
    private static void pressKey(final int keyCode) {
        lastKeyIndex = (byte)keyCode;
        if (lastKeyIndex < 0 || lastKeyIndex >= keyHeld2.length) {
            return;
        }
        // A key already counted as held ignores further presses, such as device auto-repeat.
        if (keyHeld2[lastKeyIndex] > 0) {
            return;
        }
        // A release not yet consumed is discarded, so a fresh press starts counting at 1.
        if (keyHeld2[lastKeyIndex] < 0) {
            keyHeld2[lastKeyIndex] = 0;
        }
        if (keyHeld2[lastKeyIndex] < 126) {
            ++keyHeld2[lastKeyIndex];
        }
    }

    // Enregistre le relachement d'une touche du jeu.
    private static void releaseKey(final int keyCode) {
        lastKeyIndex = (byte)keyCode;
        if (lastKeyIndex < 0 || lastKeyIndex >= keyHeld2.length) {
            return;
        }
        // Only a held key can be released. Negating it keeps the duration, so 5 becomes -5.
        if (keyHeld2[lastKeyIndex] > 0) {
            keyHeld2[lastKeyIndex] *= -1;
        }
    }

    // Remplit l'ecran avec un fond noir.
    private static void clearScreen() {
        // Covers the 240x294 drawing area, and the clip is reset first so the fill is not cut
        // short by an earlier clip.
        graphics.setClip(0, 0, 240, 294);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 240, 294);
    }

    // Dessine un cadre en pointilles aux coins arrondis.
    private static void drawDottedBorder(final int x, final int y, final int width, final int height, final int step) {
        // The top and bottom edges are 3-pixel dashes every 4 pixels, starting step pixels from
        // the corners. With width 100 and step 10, n = (100 - 20) / 4 + 1 = 21 dashes.
        final int n = (width - 2 * step) / 4 + 1;
        for (int i = 0; i < n; ++i) {
            graphics.drawLine(step + x + i * 4, y, step + x + i * 4 + 2, y);
            graphics.drawLine(step + x + i * 4, y + height, step + x + i * 4 + 2, y + height);
        }
        // The left and right edges are short horizontal ticks every 3 pixels. With height 60 and
        // step 10, n2 = 40 / 3 + 1 = 14 ticks.
        final int n2 = (height - 2 * step) / 3 + 1;
        for (int j = 0; j < n2; ++j) {
            graphics.drawLine(x, step + y + j * 3, x + 2, step + y + j * 3);
            graphics.drawLine(x + width - 2, step + y + j * 3, x + width, step + y + j * 3);
        }
        // Each corner is a staircase of 2-pixel segments. With step 10, k runs from 1 to 4.
        for (int k = 1; k < step / 2; ++k) {
            graphics.drawLine(x + 2 * (k - 1), y + (step - 2 * k), x + 2 * (k - 1) + 2, y + (step - 2 * k));
            graphics.drawLine(x + width - 2 * (k - 1), y + (step - 2 * k), x + width - (2 * (k - 1) + 2), y + (step - 2 * k));
            graphics.drawLine(x + 2 * (k - 1), y + height - (step - 2 * k), x + 2 * (k - 1) + 2, y + height - (step - 2 * k));
            graphics.drawLine(x + width - 2 * (k - 1), y + height - (step - 2 * k), x + width - (2 * (k - 1) + 2), y + height - (step - 2 * k));
        }
    }

    // Dessine la fleche de choix au sommet de l'ecran.
    private static void drawTopBar(final boolean skipAnimation) {
        // animStep / 3 selects the x offset. A value outside 0-9 leaves frameCount at whatever the
        // previous call set.
        switch(animStep / 3) {
            case 0:
            case 1:
                frameCount = 0;
                break;
            case 2:
                frameCount = 5;
                break;
            case 3:
                frameCount = 20;
                break;
            case 4:
                frameCount = 36;
                break;
            case 5:
                frameCount = 56;
                break;
            case 6:
                frameCount = 77;
                break;
            case 7:
                frameCount = 99;
                break;
            case 8:
                frameCount = 164;
                break;
            case 9:
                frameCount = 192;
                break;
        }
        // bx is the x position of the arrow tip, offset 21 pixels from frameCount.
        final int bx = frameCount + 12 + 9;
        graphics.setClip(0, 0, 240, 34);
        // Positions 0-2 use one colour, and later positions use yellow.
        graphics.setColor((animStep / 3 < 3) ? 16756778 : 0xFFFF00);
        for (int i = 2; i >= 0; --i) {
            // Draws a downward-pointing arrow: rows at y 3, 5 and 7 with half-widths 4, 2 and 0.
            graphics.drawLine(bx - 2 * i, 3 + 2 * (2 - i), bx + 2 * i, 3 + 2 * (2 - i));
        }
        if (!skipAnimation) {
            // blinkFrame advances on every second call. After it reaches 10, the next call resets
            // both counters, so each cycle lasts about 21 calls.
            if (blinkFrame < 10) {
                if (++blinkTick % 2 != 0) {
                    return;
                }
                ++blinkFrame;
            }
            else {
                blinkTick = 0;
                blinkFrame = 0;
            }
        }
    }

}
