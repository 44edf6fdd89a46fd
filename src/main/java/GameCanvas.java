/*
 * Holds the game's whole state in static fields and runs the screen, timing, ball and scoring
 * logic that acts on it. Balls are placed and started through placeBall, launchBall and
 * setVelocity, and points pass through addScore into checkScore, which grants bonuses at rising
 * thresholds and wraps the score once it passes ten digits. Table state can be snapshotted with
 * saveTable and put back with restoreTable; tableSaved keeps a second save from overwriting the
 * first. Per-slot timers are armed with setTimer, advanced by updateTimers and read back through
 * timerDuration reaching zero. Short messages are built from byte tokens in textBuffers[3] and
 * passed to showMessage.
 */
import com.samsung.util.AudioClip;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly every field is static, so all instances share one game state.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
	static int traceX;
	static int traceY;
	static byte screen;
	/**
	 * Filled by applyNextScreen from vars[8] to vars[13] plus playTime when a screen switch is
	 * taken.
	 */
	static long[] savedStats = new long[7];
	/**
	 * flags[28] is raised by postEvent, flags[5] makes launchBall defer, flags[6] carries
	 * newBall's reset argument, and flags[7] is set when the score wraps.
	 */
	static boolean[] flags = new boolean[38];
	/**
	 * vars[1] is the amount added to every running timer on each updateTimers call; vars[8] is
	 * also used as saveTable's loop counter, so its value does not survive a save.
	 */
	static int[] vars = new int[31];
	static byte[] resourceData;
	static byte[] keyStates = new byte[4];
	static boolean[] keyFlags = new boolean[4];
	static long[] keyTimes = new long[4];
	static long idleTime = 0L;
	static boolean launchPending = false;
	static long frameStart;
	static long now = -1L;
	static long[] timeTable = null;
	static byte[] mapData;
	static Actor mainActor;
	static Actor effectActor;
	static Actor auxActor;
	static long playTime;
	static String statusText;
	static int textWidth;
	static int scrollX = 0;
	static int scrollY = 0;
	static boolean paused = false;
	static boolean muted = false;
	static long pauseTime;
	static long resumeTime;
	static final int[] offsetTable = {-57, -33, 165, 124, 168, 160, -79, -46, 185, 164, 208, 194};
	static int[] speedTable = {9497, 7598, 9497, 2849, 9497, 3799, 4748, 4748, 4748, 2849, 2849, 2849};
	static boolean[] speedFlags = new boolean[12];
	static boolean[] modeFlags = new boolean[3];
	static boolean[] bonusFlags = new boolean[6];
	static boolean[] laneFlags = new boolean[4];
	static int[] bonusValues = new int[5];
	static boolean[] collected = new boolean[7];
	static boolean[] collectedShown = new boolean[7];
	static boolean[] targetFlags = new boolean[4];
	static boolean[] targetHit = new boolean[4];
	static int[] counters = new int[18];
	static byte[] params = new byte[57];
	static long[] scoreTable = new long[5];
	static boolean ballLocked;
	static boolean ballSaved;
	static boolean ballLost;
	static boolean tiltWarning = false;
	static boolean tilted;
	static boolean multiballReady;
	static boolean jackpotLit;
	static boolean jackpotReady;
	static boolean skillShot;
	static boolean extraBallLit;
	static boolean specialLit;
	static boolean kickbackLit;
	static boolean rampLit;
	static boolean orbitLit;
	static boolean multiball;
	static boolean bonusHeld;
	static boolean gateOpen;
	static boolean saverActive;
	static boolean lockLit;
	static boolean spinnerLit;
	static boolean bumperLit;
	static boolean laneLit;
	static boolean timerFrozen;
	static boolean modeActive;
	static boolean modeComplete;
	static boolean wizardMode;
	static boolean hurryUp;
	static boolean lightsLocked;
	static boolean multiplierOn = false;
	static boolean demoMode;
	static boolean scoreMaxed;
	static boolean tableSaved = false;
	static boolean launched;
	static long launchTime = 0L;
	/**
	 * Packed popup word built by showPopup; zero means no popup is showing.
	 */
	static int popupCode;
	static long popupTime;
	/**
	 * -32768 is the idle value that countdown stores for any op other than 0 or 1.
	 */
	static long timerValue = -32768L;
	static long timerLimit = 5000L;
	/**
	 * Milliseconds counted so far for each of the 18 timer slots.
	 */
	static int[] timerElapsed = new int[18];
	/**
	 * Per slot: -1 means unused, 0 means expired, and a positive value is the limit in
	 * milliseconds.
	 */
	static int[] timerDuration = new int[18];
	static boolean timersRunning = false;
	static byte tiltState = 0;
	static long tiltTime;
	static byte[] savedTargetStates = new byte[59];
	static byte[] savedTargetLevels = new byte[59];
	static boolean launchDeferred = false;
	/**
	 * Slots 0 and 1 hold the position, slot 2 the phase (0 idle, 1 started by startEffect, 4 set
	 * by endEffect), slot 3 a counter that both reset, and slots 4 and 5 the two arguments.
	 */
	static int[] effectInfo = new int[6];
	static AnimSet currentAnim = null;
	static Actor currentActor = null;
	static long effectTime;
	static int pendingEvent;
	static int eventArg;
	static int activeBall = 0;
	static int ballsLeft = 1;
	static long score = 0L;
	static int ballCount = 0;
	static int[] ballStates = new int[4];
	static int[] ballX = new int[4];
	static int[] ballY = new int[4];
	static int[] ballSpeed = new int[4];
	static int[] ballAngle = new int[4];
	static int[] ballVelX = new int[4];
	static int[] ballVelY = new int[4];
	static long[] ballTimes = new long[4];
	static int[] ballLayer = new int[4];
	static int layerCount;
	static int[] layerMap;
	static short[] soundQueue = new short[16];
	static int soundCount = 0;
	static char[] initials = new char[4];
	static long[] highScores = new long[4];
	static long[] lastScores = new long[4];
	static AnimSet ballAnim;
	static AnimSet effectAnim;
	static AnimSet flipperAnim;
	static AnimSet bumperAnim;
	static Actor leftFlipper;
	static Actor rightFlipper;
	/**
	 * traceBall raises this to 3 for its middle probing pass and then puts it back to 2;
	 * rightReach does the same with 6 and 5.
	 */
	static int leftReach = 2;
	static int rightReach = 5;
	static int viewX;
	static int viewY;
	static int viewTop;
	static int viewBottom;
	static int viewLeft;
	static int viewRight;
	static byte[] collisionMap;
	static int[] exitPositions = {2432, 11072, 5568, 3904, 5248, 11072};
	static boolean soundOn = true;
	static boolean vibrationOn = false;
	static int menuIndex = 0;
	static int[] bumperX = new int[4];
	static int[] bumperY = new int[4];
	static boolean bumperHit = false;
	static int rampIndex;
	static int rampStage;
	static int rampTimer;
	static int rampCount;
	static int rampBonus;
	static boolean rampActive;
	static int[] lightX;
	static int[] lightY;
	static int lightCount;
	static long lightTimer;
	static long lightPeriod;
	static int flashCount;
	static int flashColor;
	static int shakeX;
	static int shakeY;
	static int[][][] patterns;
	static AnimSet lightAnim;
	static Actor kickerActor;
	static Actor spinnerActor;
	static Actor gateActor;
	static Actor plungerActor;
	static Actor tiltActor;
	static Actor bonusActor;
	static Image[] images;
	static int[] imageRects;
	static boolean[] imageLoaded;
	static byte[] imageFile;
	static int imageCount;
	static byte[] imageFrame;
	static int frameCount;
	static byte[] changeQueue;
	static int changeCount;
	static byte[] targetLevels;
	static byte[] targetStates;
	static byte[] targetKinds;
	static int minLevel;
	static int maxLevel;
	static int minSpeed;
	static int maxSpeed;
	static int switchCount;
	static short[] pathX;
	static short[] pathY;
	static byte[] switchGroups;
	static boolean[] switchStates;
	static boolean[] savedSwitchStates;
	static byte[] switchKinds;
	static long bonusTimer;
	static long bonusDuration;
	static int bonusX;
	static int bonusY;
	static long comboTimer;
	static int comboCount;
	static int comboLevel;
	static int comboBest;
	static byte[][] texts;
	static int textCount;
	static Image[] fontImages;
	static Image[][] frameImages;
	static int[] angleTable;
	static int[] sinTable;
	static int[] sqrtTable;
	static byte[] fontWidths;
	static int[] palette;
	static int cameraY;
	static int cameraTarget;
	static int cameraSpeed;
	static boolean cameraLocked;
	static int menuX;
	static int menuY;
	static int menuWidth;
	static int menuHeight;
	static int menuSelection;
	static int menuStep;
	static int menuRows;
	static int menuColumns;
	static int menuPadding;
	static int menuTop;
	static int menuBottom;
	static byte[] menuItems;
	static long menuTime;
	static int dialogX;
	static int dialogY;
	static boolean dialogOpen;
	static AnimSet dialogAnim;
	static Actor dialogActor;
	static short[][] wallsX;
	static short[][] wallsY;
	/**
	 * Byte tokens that the text helpers append with appendText to build messages.
	 */
	static final byte[] NEWLINE;
	static final byte[] SPACE;
	static final byte[] TAG_CENTER;
	static final byte[] TAG_RIGHT;
	static final byte[] TAG_LEFT;
	static final byte[] TAG_COLOR0;
	static final byte[] TAG_COLOR1;
	static final byte[] TAG_COLOR2;
	static final byte[] TAG_END;
	static final byte[] COMMA;
	static final byte[] TIMES;
	static final byte[] PLUS;
	static final byte[][] DIGITS;
	static final byte[] BRACE_CLOSE;
	static final byte[] BAR;
	static final byte[] BRACKET_OPEN;
	static final byte[] BRACE_OPEN;
	static final byte[] DOLLAR;
	static final byte[][] WORD_MYSTERY;
	static final byte[][] WORD_MOON;
	static final byte[][] WORD_GOLD;
	static byte[][] lineBuffers;
	static byte[][] textLines;
	static byte[][] textLinesAlt;
	static byte[][][] textBuffers;
	static byte[][] menuLabels;
	static int textLength;
	static int textLimit;
	static boolean textDirty;
	static int textStart;
	static int textEnd;
	public static AudioClip music;
	public static AudioClip[] sounds;
	static InputStream resourceStream;
	static String resourceName;
	static int soundIndex;
	static int[] soundLengths;
	static int soundPriority;
	static int[] soundTimes;
	static int keyCode;
	static int keyRepeat;
	static boolean forceScreen;
	static int keyHeld;
	static boolean firstFrame;
	static byte inputMode;
	static int loopIndex;
	static int innerIndex;
	static int outerIndex;
	static byte nextScreen;
	static byte previousScreen;
	static byte returnScreen;
	static boolean screenChanged;
	static Random random;
	static int seed;
	static long clock;
	static Graphics gfx;
	static boolean fullRedraw;
	static byte[] keys;
	static byte[] lastKeys;
	static AnimSet titleAnim;
	private static Command okCommand;
	private static Command backCommand;
	private static Command menuCommand;
	private static Command exitCommand;
	private static Command selectCommand;
	private static Command cancelCommand;
	private static Command pauseCommand;
	private static Command resumeCommand;
	private static Command soundCommand;
	private static Command blankCommand;
	static boolean started;
	static boolean running;
	static boolean stopped;
	static boolean visible;
	static Image buffer;
	public static long startMillis;
	public static long pauseMillis;
	public static long totalMillis;
	static boolean exiting;

	/**
	 * Gives the fixed-size tables their sizes and starting values. The image and target tables
	 * have 65 slots each, and imageRects is four times that size.
	 */
	static
	{
		boolean[] mask = {false, false, false, true, true, true, false, false, false, false, false, true, true, true,
				true, true, false, false, false, true, true, true, true, true, true, true, false, true, true, true,
				true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
				true, true, true, true, true, true, true, false, true, true, true, true, true, true, true, false, false,
				false, true, true, true, true, true, false, false, false, false, false, true, true, true, false, false,
				false};
		lightX = new int[5];
		lightY = new int[5];
		lightCount = 0;
		lightTimer = 0L;
		lightPeriod = 0L;
		flashCount = 0;
		flashColor = 0;
		patterns = new int[][][]{{{-1, 0, 1, -1, 0, -1}, {-1, -1, 0, 0, 1}, {1, 1, 0, 1, 1}, {-1, -1, 0, 1, 0, -1}},
				{{-1, -1, 0, 1, -1, 1, 0}, {1, 1, 1, -1, -1, 0}, {-1, 0, -1, -1, 1, 0}, {-1, 1, 0, 1, 1, -1, 0}},
				{{-1, 1, 1, 1, 1, 0}, {-1, -1, -1, 1, -1, 0}, {1, 1, -1, 1, 1, 0}, {-1, 1, -1, 1, 1, -1},
				{-1, 1, -1, 1, -1, 1, -1, 1, 0}}};
		images = new Image[65];
		imageRects = new int[260];
		imageLoaded = new boolean[65];
		imageFile = new byte[65];
		imageFrame = new byte[65];
		changeQueue = new byte[65];
		targetLevels = new byte[65];
		targetStates = new byte[65];
		targetKinds = new byte[65];
		minLevel = 1;
		maxLevel = 4;
		minSpeed = 1;
		maxSpeed = 4;
		bonusTimer = 0L;
		bonusDuration = 0L;
		comboTimer = 0L;
		comboCount = 0;
		comboLevel = 0;
		comboBest = 0;
		fontImages = null;
		frameImages = null;
		palette = new int[]{6291456, 16776960, 16736269, 16756778};
		cameraLocked = false;
		menuX = 0;
		menuY = 0;
		menuHeight = 0;
		menuSelection = 0;
		menuStep = 1;
		menuRows = 1;
		menuColumns = 2;
		menuPadding = 2;
		NEWLINE = new byte[]{10};
		SPACE = new byte[]{32};
		TAG_CENTER = new byte[]{35, 67};
		TAG_RIGHT = new byte[]{35, 82};
		TAG_LEFT = new byte[]{35, 76};
		TAG_COLOR0 = new byte[]{60, 48};
		TAG_COLOR1 = new byte[]{60, 49};
		TAG_COLOR2 = new byte[]{60, 50};
		TAG_END = new byte[]{62};
		COMMA = new byte[]{44};
		TIMES = new byte[]{120};
		PLUS = new byte[]{43};
		DIGITS = new byte[][]{{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}};
		BRACE_CLOSE = new byte[]{125};
		BAR = new byte[]{124};
		BRACKET_OPEN = new byte[]{91};
		BRACE_OPEN = new byte[]{123};
		DOLLAR = new byte[]{36};
		(new byte[1])[0] = 36;
		WORD_MYSTERY = new byte[][]{{77}, {89}, {83}, {84}, {69}, {82}, {89}};
		WORD_MOON = new byte[][]{{77}, {79}, {79}, {78}};
		WORD_GOLD = new byte[][]{{71}, {79}, {76}, {68}};
		lineBuffers = new byte[19][];
		textLines = new byte[25][];
		textLinesAlt = new byte[25][];
		textBuffers = new byte[4][25][];
		textLimit = 99;
		textDirty = false;
		// -1 in textStart and textEnd marks an empty range.
		textStart = -1;
		textEnd = -1;
		keyHeld = 0;
		firstFrame = true;
		nextScreen = 0;
		previousScreen = -1;
		returnScreen = -1;
		screenChanged = false;
		random = null;
		seed = 0;
		clock = 0L;
		gfx = null;
		fullRedraw = true;
		keys = new byte[23];
		lastKeys = new byte[23];
		titleAnim = null;
		okCommand = null;
		resumeCommand = null;
		soundCommand = null;
		blankCommand = new Command(" ", 1, 1);
		started = false;
		visible = true;
		pauseMillis = 0L;
		exiting = false;
	}

	/**
	 * A second call before the event is handled overwrites pendingEvent; flags[28] stays raised in
	 * either case.
	 */
	private static void postEvent(int event)
	{
		pendingEvent = event;
		flags[28] = true;
	}

	// Ease-out curve: one - (one - |value|)^2 / one, with the sign of value, where one = 1 << shift.
	private static int easeOut(int value, int shift)
	{
		// Example with shift 8, so one is 256: value 64 gives rest 192, 192 * 192 >> 8 = 144, and
		// 256 - 144 = 112; value -64 gives -112. Zero maps to 0 because abs is 0 and rest * rest
		// >> shift equals one.
		int sign = value > 0 ? 1 : -1;
		int abs = Math.abs(value);
		int one = 1 << shift;
		int rest = one - abs;
		return (one - (rest * rest >> shift)) * sign;
	}

	/**
	 * Steps from (x, y) along the ball's heading until probe returns 0, in three passes. The
	 * middle pass widens leftReach, or rightReach when mode is 2. The last stop is left in traceX
	 * and traceY.
	 */
	private static void traceBall(int ball, int x, int y, int mode)
	{
		int stepX = cosine(ballAngle[ball]);
		// The angle is masked to 0..255 before it indexes sinTable.
		int stepY = sinTable[ballAngle[ball] & 0xff];
		for(; probe(x, y, ball) != 0; x += stepX, y += stepY) {}
		if(mode != 2)
			leftReach = 3;
		else
			rightReach = 6;
		for(; probe(x, y, ball) != 0; x += stepX, y += stepY) {}
		if(mode != 2)
			leftReach = 2;
		else
			rightReach = 5;
		for(; probe(x, y, ball) != 0; x += stepX, y += stepY) {}
		traceX = x;
		traceY = y;
	}

	/**
	 * A negative text or title index skips that part; the title is drawn before the body text.
	 */
	private static void drawScreen(boolean clear, boolean redrawTable, int text, int title)
	{
		// Clears the fixed 128 by 140 area to colour 0 before anything is drawn.
		if(clear)
		{
			gfx.setClip(0, 0, 128, 140);
			gfx.setColor(0);
			gfx.fillRect(0, 0, 128, 140);
		}
		if(redrawTable)
		{
			drawTable(false);
			drawOverlay();
		}
		if(title >= 0)
			drawText(texts[title], true);
		if(text >= 0)
			drawText(texts[text], false);
	}

	private static void applyNextScreen()
	{
		// Only targets 54 to 69 are taken, and only when keys[14] is negative or forceScreen was
		// set.
		if(nextScreen >= 54 && nextScreen <= 69 && (keys[14] < 0 || forceScreen))
		{
			if(nextScreen == 69)
				vars[0] = vars[6];
			screen = nextScreen;
			// Example: 66 gives screen 58 with returnScreen 66. For 58 to 65 the next test
			// overrides returnScreen to 63. A value of 67 becomes 58 only while vars[11] is at
			// most 3.
			if(nextScreen == 67 && vars[11] <= 3 || nextScreen < 67 && nextScreen >= 58)
			{
				screen = 58;
				returnScreen = 66;
			}
			if(nextScreen <= 65 && nextScreen >= 58)
			{
				screen = 58;
				returnScreen = 63;
			}
			// nextScreen is parked at 50, so the switch is applied once per request.
			nextScreen = 50;
			vars[19] = 1;
			savedStats[0] = vars[8];
			savedStats[1] = vars[9];
			savedStats[2] = vars[10];
			savedStats[3] = vars[11];
			savedStats[4] = vars[12];
			savedStats[5] = vars[13];
			savedStats[6] = playTime;
			forceScreen = false;
		}
	}

	// Packs kind (top 4 bits), duration in tenths (next 4 bits) and a 24-bit value.
	private static void showPopup(int kind, int duration, int value)
	{
		if(popupCode != 0)
			return;
		// Duration is rounded up to tenths: 25 gives (25 + 9) / 10 = 3. It fits its 4 bits for
		// durations up to 150.
		popupCode = kind << 28 | (duration + 9) / 10 << 24 | value & 0xffffff;
		popupTime = now;
	}

	/**
	 * Op 0 loads the countdown, op 1 asks whether it has run out, and any other op makes it idle.
	 */
	private static boolean countdown(int op, int value, int extra)
	{
		long next;
		if(op == 0)
		{
			timerValue = value & 0x3fffffff;
			// Keeps the low 30 bits of value and puts extra from bit 30 up; for example, value
			// 5000 with extra 1 gives 5000 | 1073741824.
			next = timerValue | extra << 30;
		} else
		{
			if(op == 1)
			{
				// The idle value -32768 also counts as run out here.
				if(timerValue <= 0L)
					return true;
				return false;
			}
			next = -32768L;
		}
		timerValue = next;
		return false;
	}

	private static void resetTimers()
	{
		// Uses the shared static loopIndex, so it must not be called inside another loop that
		// counts with loopIndex.
		for(loopIndex = 0; loopIndex < 18; loopIndex++)
		{
			timerElapsed[loopIndex] = 0;
			timerDuration[loopIndex] = -1;
		}
	}

	private static void setTimer(int index, int seconds)
	{
		// -1 passes through unchanged as the unused marker, and 0 seconds stores the expired state
		// at once.
		if(seconds != -1)
			seconds *= 1000;
		timerElapsed[index] = 0;
		timerDuration[index] = seconds;
	}

	private static void resetStreak()
	{
		if(counters[0] == 0)
			vars[22] = 0;
	}

	private static void updateTimers()
	{
		for(loopIndex = 0; loopIndex < 18; loopIndex++)
		{
			// Unused (-1) and expired (0) slots are skipped.
			if(timerDuration[loopIndex] != -1 && timerDuration[loopIndex] != 0)
			{
				timerElapsed[loopIndex] += vars[1];
				// On expiry the duration drops to 0 and the elapsed count is left as it is.
				// Example: setTimer(3, 2) sets 2000; with vars[1] at 50, the slot expires on the
				// 40th call.
				if(timerElapsed[loopIndex] >= timerDuration[loopIndex])
					timerDuration[loopIndex] = 0;
			}
		}
		// counters[14] advances on every call, whatever the state of the slots.
		counters[14] += vars[1];
	}

	private static void showPair(int first, int second, boolean reset, boolean prefixed)
	{
		// With reset, the message starts from an empty text and counters[3] restarts at zero.
		if(reset)
		{
			textLength = 0;
			counters[3] = 0;
		}
		clearText(textBuffers[3]);
		// With prefixed, BRACE_CLOSE goes before the DOLLAR token; the rest of the message is
		// first, TIMES and second.
		if(prefixed)
			appendText(textBuffers[3], BRACE_CLOSE);
		appendText(textBuffers[3], DOLLAR);
		appendNumber(textBuffers[3], first, false);
		appendText(textBuffers[3], TIMES);
		appendNumber(textBuffers[3], second, false);
		showMessage();
	}

	/**
	 * Same layout as showPair, but with a label token followed by a long value.
	 */
	private static void showValue(byte[] label, long value, boolean reset, boolean prefixed)
	{
		if(reset)
		{
			textLength = 0;
			counters[3] = 0;
		}
		clearText(textBuffers[3]);
		if(prefixed)
			appendText(textBuffers[3], BRACE_CLOSE);
		appendText(textBuffers[3], DOLLAR);
		appendText(textBuffers[3], label);
		appendLong(textBuffers[3], value, false);
		showMessage();
	}

	private static void setSwitch(int index, int mode)
	{
		// Modes 0 to 6 map to the switch helpers, with mode 3 meaning switchSet with 2; any other
		// mode does nothing.
		switch(mode)
		{
		case 0:
			switchOn(index);
			return;

		case 1:
			switchOff(index);
			return;

		case 2:
			switchToggle(index);
			return;

		case 3:
			switchSet(index, 2);
			return;

		case 4:
			switchBlink(index);
			return;

		case 5:
			switchFlash(index);
			return;

		case 6:
			switchPulse(index);
			break;

		default:
			break;
		}
	}

	private static void saveTable(boolean reset)
	{
		// While a snapshot exists, later saves are ignored until restoreTable clears tableSaved.
		if(tableSaved)
			return;
		// vars[8] doubles as the loop counter
		for(vars[8] = 0; vars[8] < 59; vars[8]++)
		{
			// With reset, every target is saved as state 4 and level 0 and every switch as off,
			// and the change queue is emptied.
			savedTargetStates[vars[8]] = !reset ? targetStates[vars[8]] : (byte)4;
			savedTargetLevels[vars[8]] = !reset ? targetLevels[vars[8]] : (byte)0;
		}
		if(reset)
			changeCount = 0;
		for(vars[8] = 0; vars[8] < switchCount; vars[8]++)
			savedSwitchStates[vars[8]] = !reset ? switchStates[vars[8]] : false;
		tableSaved = true;
	}

	/**
	 * Only targets 8 to 57 are restored. Unless all is set, targets 26 to 30 and 46 to 48, and
	 * switches 0 and 1, keep their current values.
	 */
	private static void restoreTable(boolean all)
	{
		tableSaved = false;
		for(int index = 8; index < 58; index++)
		{
			if(all || index != 46 && index != 47 && index != 48 && index != 26 && index != 27 && index != 28 && index != 29 && index != 30)
			{
				targetStates[index] = savedTargetStates[index];
				targetLevels[index] = savedTargetLevels[index];
				if(targetStates[index] == 4 && savedTargetStates[index] != 4)
					changeQueue[changeCount++] = savedTargetStates[index];
			}
		}
		for(int index = 0; index < switchCount; index++)
		{
			if(all || index != 0 && index != 1)
			{
				// Each switch is reset first and then switched on again only if it was on in the
				// snapshot.
				resetSwitch(index);
				if(savedSwitchStates[index])
					activateSwitch(index);
			}
		}
		// Switch 8 is turned off while timer slot 2 is unused and timerFrozen is clear.
		if(timerDuration[2] == -1 && !timerFrozen)
			setSwitch(8, 1);
		int complete = 1;
		// Switches 9 to 15 mirror collected[0] to collected[6]. Switch 54 gets mode 3 only when
		// all seven are collected and params[48] is below 4.
		for(int item = 0; item < 7; item++)
		{
			setSwitch(9 + item, collected[item] ? 0 : 1);
			if(!collected[item])
				complete = 0;
		}
		if(complete != 0 && params[48] < 4)
			setSwitch(54, 3);
	}

	/**
	 * The launch time is recorded even when the launch is deferred.
	 */
	private static void launchBall(int ball)
	{
		launched = true;
		launchTime = clock;
		launchPending = false;
		// While flags[5] is set by newBall, the ball is not moved; launchDeferred makes the next
		// newBall that places a ball carry out the launch.
		if(flags[5])
		{
			launchDeferred = true;
			return;
		}
		launchDeferred = false;
		ballX[ball] = 7744;
		ballY[ball] = 10944;
		// The launch speed is 30720 toward smaller y, with no sideways part.
		setVelocity(ball, 0, -30720, true);
		// The launch sound is skipped when counters[0] is 1 or 9.
		if(counters[0] != 1)
		{
			if(counters[0] == 9)
				return;
			playSound(1, 1);
		}
	}

	private static void newBall(boolean reset)
	{
		// While params[7] is not -1, nothing is placed; flags[5] and flags[6] record the request
		// and its reset argument.
		if(params[7] != -1)
		{
			flags[5] = true;
			flags[6] = reset;
			return;
		}
		placeBall(0, 7744, 10496, 0, 0);
		if(reset)
			resetLights();
		// A launch that was deferred earlier is carried out now; otherwise the ball is left at
		// rest.
		if(launchDeferred)
		{
			launchBall(0);
			return;
		}
		setVelocity(0, 0, 0, true);
	}

	/**
	 * Uses the same rest point as newBall and returns the index of the last ball; multiball is set
	 * once more than one ball exists.
	 */
	private static int addBall()
	{
		placeBall(0, 7744, 10496, 0, 0);
		if(ballCount > 1)
			multiball = true;
		return ballCount - 1;
	}

	private static void setVelocity(int ball, int velX, int velY, boolean absolute)
	{
		if(absolute)
		{
			ballVelX[ball] = velX;
			ballVelY[ball] = velY;
		} else
		{
			ballVelX[ball] += velX;
			ballVelY[ball] += velY;
		}
		// ballSpeed and ballAngle are recomputed here, so they always match the velocity after
		// this call. The squared sum must stay under 2^31: 30720 squared is 943718400, which fits,
		// but a component near 46341 alone overflows.
		ballSpeed[ball] = isqrt(ballVelX[ball] * ballVelX[ball] + ballVelY[ball] * ballVelY[ball]);
		ballAngle[ball] = angleOf(ballVelX[ball], ballVelY[ball]);
	}

	private static void startEffect(int x, int y, int argA, int argB, int duration, byte kind)
	{
		// Only one effect runs at a time; the call is ignored until the phase in effectInfo[2] is
		// back to 0.
		if(effectInfo[2] != 0)
			return;
		effectInfo[0] = x;
		effectInfo[1] = y;
		effectInfo[2] = 1;
		effectInfo[3] = 0;
		effectInfo[4] = argA;
		effectInfo[5] = argB;
		effectActor.anim = effectAnim;
		effectActor.frameDelay = 12;
		effectActor.setState(2);
		counters[17] = duration;
		params[54] = kind;
	}

	private static void endEffect(int argA, int argB, byte kind)
	{
		effectInfo[2] = 4;
		effectInfo[4] = argA;
		effectInfo[5] = argB;
		effectInfo[3] = 0;
		params[53] = kind;
	}

	private static void addScore(long points, boolean multiply, boolean toScore)
	{
		// When params[41] is 1, points grow by half (1000 becomes 1500); when it is above 1, they
		// are multiplied by it; 0 or negative leaves them as they are.
		if(multiply)
		{
			if(params[41] == 1)
				points = points + points / 2L;
			else
			if(params[41] > 1)
				points = points * params[41];
		}
		// Points not meant for the score are added to counters[11] as an int and skip both
		// multiplierOn and checkScore.
		if(!toScore)
		{
			counters[11] = (int)(counters[11] + points);
			return;
		}
		// The extra from params[56] is also summed in scoreTable[2].
		if(multiplierOn)
		{
			points *= (long)params[56];
			scoreTable[2] += points;
		}
		score += points;
		checkScore();
	}

	private static void checkScore()
	{
		// Past ten digits, the score wraps to 0. The table is saved, switch 3 turned on, and the
		// bonus threshold restarted at 250000000.
		if(score > 9999999999L)
		{
			saveTable(false);
			activateSwitch(3);
			flags[7] = true;
			scoreMaxed = true;
			scoreTable[1] = 250000000L;
			grantBonus();
			score = 0L;
			return;
		}
		// Each call grants at most one bonus and raises the threshold 2.5 times, so 250000000
		// becomes 625000000. A jump past several thresholds needs further calls to catch up.
		if(score >= scoreTable[1])
		{
			grantBonus();
			scoreTable[1] = scoreTable[1] * 5L / 2L;
			showNotice(-1, texts[143], -1, false, 0, null, scoreTable[1], true, false, null);
		}
	}
}
