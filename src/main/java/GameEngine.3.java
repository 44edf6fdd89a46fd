/*
 * A game canvas whose shown helpers keep nearly all play state in static fields shared by every
 * method, so any call can change what later calls see. Points flow through addScoreWithBonus,
 * which applies the jackpot and blocked multipliers, raises the extra-ball threshold and handles
 * ten-digit overflow. resetGame sets whole-game defaults and resetBallState sets per-ball
 * defaults. applyMenuAction, updateMenuItems and refreshItems keep reward fields and indicator
 * states (via dispatchAction) in step. nextLevel switches the active player and depends on the
 * persist and refresh calls running in their shown order.
 */
import javax.microedition.lcdui.game.GameCanvas;

public final class GameEngine extends GameCanvas implements Runnable
{
	/**
	 * Parallel coordinate tables: entry i of itemPosX pairs with entry i of itemPosY, seven pairs
	 * in all.
	 */
	int[] itemPosX = {3, 3, 41, 41, 68, 4, 40};
	int[] itemPosY = {23, 23, 23, 23, 124, 74, 32};
	static byte displayMode;
	static boolean menuActive;
	int viewWidth;
	int viewHeight;
	static int frameTick;
	static int frameDelayMs;
	static int loopState;
	static int loopPhase;
	static int hitCount;
	static boolean[] laneActive;
	/**
	 * Four entries, one per lane; resetBallState sets each to -1 and sets every laneActive entry
	 * to false.
	 */
	static long[] lastHitTime;
	static int timerValue;
	static int timerLimit;
	static int panelOffset;
	static int panelTarget;
	static int scrollStep;
	static int scrollSpeed;
	static boolean forceRedraw;
	static int textLine;
	static int textCount;
	static int textDelay;
	static int textColor;
	static String[] highNames;
	static AnimationPlayer cursor;
	static int cursorX;
	static int cursorY;
	static int cursorFrame;
	static int cursorTimer;
	static int comboCount;
	static boolean easyMode;
	static boolean needsRedraw;
	static int tiltCount;
	static int tiltTimer;
	static int nudgeCount;
	static int nudgeTimer;
	static int flashTimer;
	static int menuFocus;
	static int inputCode;
	static boolean flagS;
	static int stageTimer;
	static boolean[] availableSlots;
	static boolean tiltWarning;
	static int gameMode;
	static int levelCount;
	static int buttonCount;
	static boolean gameOver;
	static boolean[] flagsA;
	static int laneCount;
	static int reserveCount;
	static boolean ownedFlag;
	static int credits;
	static boolean askedBonus;
	static int accuracy;
	static int advanceCount;
	static int exitCode;
	static int phaseCounter;
	static int actionIndex;
	static boolean rescued;
	static boolean toggleA;
	static int bonusPoints2;
	static boolean muted;
	static int ammoReserve;
	static int alertLevel;
	static boolean lockFlag;
	static int animTick;
	static int cycle;
	static int finalStage;
	static int dropCount;
	static boolean hasReward;
	static int ammo;
	static int lastSlot;
	static int bonusLimit;
	static int bonusTimer;
	static boolean bonusLit;
	static int modeB;
	static int backdropFrame;
	static boolean extraBallLit;
	static int modeC;
	static int distance;
	static int animFrame;
	static boolean flagE;
	static int aliveCount;
	static int subLimit;
	static boolean gameOverSeen;
	static int actionA;
	static int pendingScreen;
	static int countG;
	static int countH;
	static int roundCount;
	static int countJ;
	static int levelK;
	static boolean upgraded;
	static int hiddenLevel;
	static int rampTimer;
	static int orbitTimer;
	static boolean levelAdvanced;
	static byte pendingFlag;
	static boolean fading;
	static int scrollPos;
	static boolean noticeAF;
	static int ballCount;
	static boolean saveActive;
	static boolean saveUsed;
	static int bestScore2;
	static int bitmask;
	static boolean flagI;
	static boolean[] flagsC;
	static boolean rampLit;
	static boolean orbitLit;
	static int counterU;
	static int shotScore;
	static int shotLevel;
	static boolean flagB;
	static boolean skillShot;
	static int jackpot;
	static int[] levelTable;
	static int pendingZ;
	static int pendingPlayers;
	static int savedTrack;
	static int savedDifficulty;
	static boolean flagN;
	static boolean flagO;
	static int rewardType;
	static boolean restartFlag;
	static boolean[] medalEarned;
	static boolean flagQ;
	static boolean flagsQ;
	static long bonusPoints;
	static boolean[] flagsD;
	static boolean[] targetHit;
	static int specialCount;
	static int bgCount;
	static int frameCounter;
	static int[] actionArgs;
	static int bonusSlot;
	static boolean flagR;
	static boolean blocked;
	static int bonusPerLevel;
	static int lastCoins;
	static int stepCounter;
	static boolean spriteDrawn;
	static int blockCount;
	static int nextSprite;
	static boolean bonusBlocked;
	static int jumpCount;
	static int flyCount;
	static long deadline;
	static boolean[] pakFlags;
	static byte[] playerSpritePack;
	/**
	 * A small transition record: [2] holds the kind (0 idle, 1 from setupTransition, 4 from
	 * setCountdown), [3] is progress reset to 0, and [0], [1], [4], [5] hold each kind's
	 * arguments.
	 */
	static int[] saveSlots;
	/**
	 * Running score total; addScoreWithBonus never lets it exceed 9999999999 and zeroes it once it
	 * does.
	 */
	static long pendingTicks;
	static int overlayDepth;
	static int[] posX;
	static int[] posY;
	static byte[][][] cellPaths;
	static boolean[] unlocked;
	static boolean[] cellQueued;
	/**
	 * Per-cell index into cellPaths[item]; updateSpecial acts only once it reaches that path's
	 * last index.
	 */
	static byte[] cellPhase;
	
	/**
	 * Returns early while slot [2] is non-zero, so a transition or countdown already running is
	 * never replaced. nextSprite changes only when nextSpriteVal is exactly -1; any other value,
	 * such as the -2 from startEvent, leaves it as it was. flyCount is always overwritten.
	 */
	private static void setupTransition(int startX, int startY, int spanW, int spanH, int nextSpriteVal, int flyVal) { 
		if (saveSlots[2] != 0) return;
		saveSlots[0] = startX; 
		saveSlots[1] = startY; 
		saveSlots[2] = 1; 
		saveSlots[3] = 0; 
		saveSlots[4] = spanW; 
		saveSlots[5] = spanH; 
		cursor.sheetIndex = 8; 
		cursor.imageIndex = 17; 
		cursor.setAnimation(2); 
		if (nextSpriteVal == -1) nextSprite = nextSpriteVal;
		flyCount = flyVal;
	}
	
	private static void startCountdown(int count, int delay) {
		setCountdown(count, delay, 0);
	}
	
	/**
	 * Unlike setupTransition this overwrites the record without checking slot [2], so it replaces
	 * any running transition. startCountdown passes type 0.
	 */
	private static void setCountdown(int count, int delay, int type) {
		saveSlots[2] = 4; 
		saveSlots[4] = count; 
		saveSlots[5] = delay; 
		saveSlots[3] = 0;
		jumpCount = type;
	}
	
	private static void refreshView() {
		resetTimers();
	}

	private static void setSlot(int slot, int value, int flag) {
		storeSlot(slot, value, flag);
	}
	
	private static void setSlotDelayed(int slot, int value, int delay) {
		spawnWave(slot, 100, delay);
	}
	
	private static void setPhase(int phase) {
		// phaseCounter goes to -1 whenever a new exitCode is set.
		phaseCounter = -1;
		exitCode = phase;
	}
	
	private static void addScore(long amount) {
		addScoreWithBonus(amount, true);
	}

	/**
	 * With useBonus and jackpot 1 the award gains half again; any higher jackpot multiplies it.
	 * For example 1000 becomes 1500 at jackpot 1 and 3000 at jackpot 3; jackpot 0 leaves it
	 * unchanged.
	 */
	private static void addScoreWithBonus(long amount, boolean useBonus) {
		if (useBonus && jackpot != 0) {
			if (jackpot == 1) {
				amount += amount / 2;
			} else {
				amount *= jackpot;
			}
		}
		// While blocked, the award is also multiplied by bonusPerLevel before it is added to both
		// lastCoins and the total; a bonusPerLevel of 0 turns the whole award into zero.
		if (blocked) {
			amount *= bonusPerLevel;
			lastCoins += amount;
		}

		pendingTicks += amount;

		// The largest ten-digit total, which serves as both the overflow limit and the cap on
		// bonusPoints.
		long fQ = 9999999999L;

		if (pendingTicks > fQ) {
			// score display overflow: reset the counter
			backupState();
			activateCell(4);
			// easyMode stays set until handleScoreRollover clears it. The early return skips the
			// threshold check and the rounding below.
			easyMode = true;
			bonusPoints = 250000000L;
			startBonusRound();
			pendingTicks = 0L;
			return;
		}

		// Each time the threshold is reached it grows by 2.5 times: 250,000,000, then 625,000,000,
		// then 1,562,500,000, capped at fQ. A single call raises it only once, even if the total
		// crosses several steps.
		if (pendingTicks >= bonusPoints) {
			startBonusRound();
			bonusPoints = bonusPoints * 5 / 2;
			if (bonusPoints > fQ) {
				bonusPoints = fQ;
			}

			queueIndexedPrefixed(
					(new StringBuffer()).append(loadString(190))
							.append("\n#C").append(bonusPoints).toString(),
					false, 1, true);
		}

		// A total ending in exactly 5 is pushed to the next multiple of ten, for example 1,234,565
		// becomes 1,234,570; other last digits stay as they are.
		if (pendingTicks % 10 == 5) {
			pendingTicks += 5;
		}
	}

	/**
	 * Uses the same jackpot rule as addScoreWithBonus but adds into bestScore2, with no blocked
	 * multiplier and no cap. For example 100 at jackpot 1 adds 150.
	 */
	private static void addBonus(int amount, boolean useBonus) {
		if (useBonus && jackpot != 0) {
			if (jackpot == 1) {
				bestScore2 += amount + (amount / 2);
			} else {
				bestScore2 += amount * jackpot;
			}
		} else {
			bestScore2 += amount;
		}
	}

	/**
	 * With restart true, startGame(true) runs partway through. The assignments after it (pakFlags,
	 * hitCount, ammo, sprite pack, levelCount, score threshold and total) therefore overwrite
	 * whatever it left in those fields. The method always ends by calling persistGameData(true,
	 * ...) for the current inputCode.
	 */
	private static void resetGame(boolean restart) {
		setState(0);
		resetCells();
		savedDifficulty = 0;
		animFrame = 0;
		askedBonus = false;
		buttonCount = 2;
		flagsA[0] = false;
		flagsA[1] = false;
		flagsA[2] = false;
		toggleA = false;
		rescued = false;
		finalStage = 0;
		hasReward = false;
		dropCount = 0;
		cycle = 0;
		hiddenLevel = 0;
		gameMode = 0;
		laneCount = 0;
		reserveCount = 2;
		ownedFlag = false;
		ballCount = 15;
		bestScore2 = 0;
		bitmask = 1;
		flagI = false;
		for (int i = 0; i < 3; i++) {
			flagsC[i] = false;
		}
		backdropFrame = 100000;
		flagB = false;
		distance = 150000;
		counterU = 0;
		shotScore = 200000;
		pendingScreen = 0;
		actionA = 0;
		countG = 0;
		countH = 0;
		roundCount = 0;
		countJ = 0;
		levelK = 0;
		upgraded = false;
		jackpot = 0;
		// Indicator ids for jackpot steps 1 to 5, in the order refreshItems lights them.
		levelTable[0] = 26;
		levelTable[1] = 27;
		levelTable[2] = 25;
		levelTable[3] = 28;
		levelTable[4] = 24;
		flagN = false;
		flagO = false;
		restartFlag = false;
		credits = 2;

		accuracy = 0;
		advanceCount = 0;
		aliveCount = 0;
		subLimit = 3;
		countJ = 0;
		setSlotTimer(14, -1);
		specialCount = 0;
		gameOverSeen = false;
		muted = false;
		ammoReserve = 0;
		alertLevel = 0;
		flagQ = false;
		lockFlag = false;

		animTick = 0;
		setSlotTimer(13, -1);
		levelAdvanced = false;
		pendingFlag = 0;
		for (int i = 0; i < 7; i++) {
			medalEarned[i] = false;
			flagsD[i] = false;
		}
		clearBonusMedals();
		clearExtraMedals();
		flagsQ = false;
		actionIndex = -1;
		// All 15 slots start available.
		for (int i = 0; i < 15; i++) {
			availableSlots[i] = true;
		}
		flagE = true;
		pendingZ = 0;
		pendingPlayers = 0;
		savedTrack = 0;
		savedDifficulty = 0;
		bonusLimit = 0;
		bonusPoints = 250000000L;
		bonusBlocked = false;

		for (int i = 0; i < 7; i++) {
			flagsD[i] = false;
		}

		bgCount = 0;
		frameCounter = 0;
		if (restart) {
			startGame(true);
		}
		pakFlags = new boolean[7];
		hitCount = 0;
		ammo = 2;
		lastSlot = -1;
		fading = false;
		forceRedraw = false;
		blocked = false;
		bonusPerLevel = 0;
		lastCoins = 0;
		reloadSpritePack(0);
		levelCount = 0;
		bonusPoints = 250000000L;
		pendingTicks = 0L;
		persistGameData(true, inputCode);
	}

	/**
	 * Does nothing while overlayDepth is above 1. Otherwise it only acts after the overflow path
	 * set easyMode: it clears that flag and the combo, and, unless blocked, releases a queued cell
	 * 26 and resumes play. A redraw is requested in both cases.
	 */
	private static void handleScoreRollover() {
		if (overlayDepth > 1) {
			return;
		}
		if (easyMode) {
			comboCount = 0;
			easyMode = false;
			if (!blocked) {
				if (cellQueued[26]) {
					cellQueued[26] = false;
					setCursor(26);
				}
				resumePlay(true);
			}
			needsRedraw = true;
		}
	}

	/**
	 * Per-ball defaults. The sprite pack is read from playerSpritePack[inputCode - 1], so
	 * inputCode must be 1-based and within that array.
	 */
	private static void resetBallState() {
		for (int i = 0; i < 4; i++) {
			laneActive[i] = false;
			lastHitTime[i] = -1L;
		}
		tiltWarning = false;
		gameOver = false;
		extraBallLit = false;
		distance = 150000;
		bonusLit = false;
		backdropFrame = 100000;
		countG = 0;
		countH = 0;
		roundCount = 0;
		countJ = 0;
		levelK = 0;
		rampTimer = 60000;
		orbitTimer = 60000;
		upgraded = false;
		rampLit = false;
		orbitLit = false;
		shotScore = 200000;
		shotLevel = 3;
		resetRamps();
		skillShot = false;
		bonusTimer = 0;
		saveActive = true;
		saveUsed = false;
		accuracy = 0;
		advanceCount = 0;
		aliveCount = 0;
		subLimit = 3;
		specialCount = 0;
		gameOverSeen = false;
		flagsD[3] = flagsD[5] = false;
		counterU = 0;
		// skillShot was just set to false, so this reduces to finalStage != 15. Afterwards
		// finalStage is 15 or 7, so hasReward below always becomes true.
		if (finalStage != 15 && !skillShot) {
			finalStage = 7;
			dispatchAction(44, 3);
		}
		dropCount = 0;
		hasReward = finalStage != 0;
		setBallState(3);
		pendingFlag = 0;
		bestScore2 = 10000;
		hitCount = 0;
		reloadSpritePack(playerSpritePack[inputCode - 1]);
	}

	private static void applyMenuAction(int action) {
		// Stays 0 unless rewardType is 7, 9 or 10.
		int itemId = 0;
		// Only action 4 has any effect. After it, actionIndex returns to -1 for every rewardType,
		// including unknown ones.
		if (action == 4) {
			switch (rewardType) {
			case 0:
				modeB = 4;
				selectIndex(1);
				break;
			case 1:
			case 7:
			case 9:
			case 10:
				if (rewardType == 1) {
					// Rounds countG up to the next multiple of 3, so 4 becomes 6, while 0 and 3
					// stay. levelK is capped at 4.
					while (countG % 3 != 0 && countG != 0) {
						countG++;
					}
					if (levelK < 4) {
						levelK++;
					}
					upgraded = true;
					for (int j = 0; j < 3; j++) {
						dispatchAction(36 + j, 0);
					}
				} else {
					// rewardType 7, 9 and 10 map to item ids 14, 12 and 13. If hiddenLevel is
					// already 15, the new item waits in pendingZ. Otherwise the old hiddenLevel
					// moves to pendingZ and the new item takes its place.
					int id;
					if (rewardType == 7) {
						id = 14;
						itemId = id;
					} else if (rewardType == 9) {
						id = 12;
						itemId = id;
					} else if (rewardType == 10) {
						id = 13;
						itemId = id;
					}
					if (hiddenLevel == 15) {
						pendingZ = itemId;
					} else {
						pendingZ = hiddenLevel;
						hiddenLevel = itemId;
					}
				}
				dispatchAction(70, rewardType == 1 ? 0 : 3);
				dispatchAction(75, 3);
				break;
			case 2:
				modeC = 5;
				selectIndex(2);
				break;
			case 3:
				dispatchAction(53, 0);
				pendingFlag = 1;
				muted = true;
				alertLevel = 4;
				animTick = 4;
				ammoReserve = 0;
				for (int j = 0; j < alertLevel; j++) {
					dispatchAction(65 + j, 0);
				}
				break;
			case 4:
				// A 9 already in animFrame is kept in savedDifficulty before 10 is forced, so that
				// updateMenuItems can restore it.
				if (animFrame == 9) {
					savedDifficulty = animFrame;
				}
				animFrame = 10;
				dispatchAction(46, 3);
				break;
			case 5:
				// Keeps 19 in pendingPlayers when the stage was 19, so updateMenuItems can restore
				// stage 19 after the temporary stage 8.
				pendingPlayers = finalStage == 19 ? finalStage : 0;
				finalStage = 8;
				clearStageMedals();
				dispatchAction(44, 3);
				break;
			case 6:
				if (animFrame != 9) {
					animFrame = 9;
					dispatchAction(46, 3);
					for (int j = 0; j < 3; j++) {
						dispatchAction(29 + j, 0);
						flagsC[j] = true;
					}
					// bitmask doubles 1, 2, 4, 8 and stops at 8. The state-3 indicator is 20 for
					// 2, 21 for 4 and 22 for 8; any other value also falls to 20.
					if (bitmask != 8) {
						bitmask += bitmask;
					}
					if (bitmask == 8) {
						dispatchAction(22, 3);
					} else if (bitmask == 4) {
						dispatchAction(21, 3);
					} else {
						dispatchAction(20, 3);
					}
				}
				break;
			case 8:
				// Runs only if bonusLimit is not already 6. The previous value goes to savedTrack,
				// and the counter and all four targetHit flags restart.
				if (bonusLimit != 6) {
					savedTrack = bonusLimit;
					bonusLimit = 6;
					dispatchAction(45, 3);
					bonusPoints2 = 0;
					for (int j = 0; j < 4; j++) {
						dispatchAction(48 + j, 1);
						targetHit[j] = false;
					}
					dispatchAction(47, 1);
				}
				break;
			case 11:
				savedDifficulty = animFrame;
				animFrame = 0;
				aliveCount = 3;
				dispatchAction(46, 3);
				break;
			case 12:
				hasReward = true;
				finalStage = 19;
				dispatchAction(44, 3);
				dropCount = 0;
				break;
			case 13:
				// The current actionA is saved in pendingScreen before it is replaced with 18
				// here, or with 17 in case 14.
				pendingScreen = actionA;
				actionA = 18;
				restartFlag = true;
				selectIndexFlag(7, false);
				break;
			case 14:
				counterU = 0;
				for (int j = 0; j < 3; j++) {
					dispatchAction(71 + j, 1);
				}
				pendingScreen = actionA;
				actionA = 17;
				selectIndexFlag(7, false);
				break;
			default:
				break;
			}
			actionIndex = -1;
		}
	}

	/**
	 * The first persist call passes true for the outgoing inputCode and the second passes false
	 * for the incoming one. inputCode cycles 1 to menuFocus, so with menuFocus 2 it goes 1 to 2
	 * and back to 1; menuFocus must be positive. While credits is still 2, moving to player 2
	 * starts a fresh game instead. credits drops each time play returns to player 1.
	 */
	private static void nextLevel() {
		flagS = true;
		updateMenuItems();
		persistGameData(true, inputCode);
		inputCode = (inputCode % menuFocus) + 1;
		if (credits == 2 && inputCode == 2) {
			resetGame(false);
		} else {
			persistGameData(false, inputCode);
		}
		refreshItems();
		if (inputCode == 1) {
			credits--;
		}
	}

	/**
	 * Ends the temporary reward modes at a player change and puts back the values applyMenuAction
	 * saved. finalStage keeps 19 when pendingPlayers or finalStage holds it, and otherwise becomes
	 * 0.
	 */
	private static void updateMenuItems() {
		buttonCount = 2;
		dispatchAction(19, 1);
		dispatchAction(18, 1);
		resetLeftRight();
		int i;
		if (pendingPlayers == 19) {
			i = 19;
			finalStage = i;
		} else if (finalStage != 19) {
			i = 0;
			finalStage = i;
		}
		dispatchAction(44, finalStage == 0 ? 1 : 0);
		pendingPlayers = 0;
		if (modeC == 5) {
			modeC = 0;
			setCursor(2);
		}
		if (actionA == 17 || actionA == 0) {
			pendingScreen = 0;
			actionA = 0;
			setCursor(7);
		}
		// animFrame 10 is temporary: it returns to 9 if savedDifficulty held a value and otherwise
		// to 0, with indicator 46 set to 1.
		if (animFrame == 10) {
			if (savedDifficulty == 0) {
				animFrame = 0;
				savedDifficulty = 0;
				dispatchAction(46, 1);
			} else {
				animFrame = 9;
				savedDifficulty = 0;
			}
		}
		if (animFrame == 9) {
			if (flagI) {
				for (int k = 0; k < 3; k++) {
					dispatchAction(20 + k, 0);
				}
			} else {
				int k;
				// Lower steps get state 0 and the current step gets 3; for example bitmask 8 puts
				// 20 and 21 at 0 and 22 at 3. flagI instead puts all three at 0.
				switch (bitmask) {
				case 2:
					k = 20;
					dispatchAction(k, 3);
					break;
				case 4:
					dispatchAction(20, 0);
					k = 21;
					dispatchAction(k, 3);
					break;
				case 8:
					dispatchAction(20, 0);
					dispatchAction(21, 0);
					k = 22;
					dispatchAction(k, 3);
					break;
				default:
					break;
				}
			}
		}
		// bonusLimit 16 is handled like animFrame 10: it falls back to 6 if savedTrack held a
		// value and otherwise to 0.
		if (bonusLimit == 16) {
			if (savedTrack == 0) {
				bonusLimit = 0;
				savedTrack = 0;
				dispatchAction(45, 1);
			} else {
				bonusLimit = 6;
				savedTrack = 0;
			}
		}
		if (bonusLimit == 6) {
			savedTrack = 0;
			dispatchAction(45, 3);
		}
		if (modeB == 4) {
			modeB = 0;
			setCursor(1);
		}
		animTick = 0;
		alertLevel = 0;
		ammoReserve = 0;
		for (int k = 0; k < 4; k++) {
			dispatchAction(65 + k, 1);
		}
		setSlotTimer(13, -1);
		lockFlag = false;
		muted = false;
		dispatchAction(53, 1);
		updateHints(false);
	}

	/**
	 * Rebuilds every indicator state (0, 1 or 3) from the current fields, so the display matches
	 * the player just loaded or reset.
	 */
	private static void refreshItems() {
		pendingZ = 0;
		pendingPlayers = 0;
		savedTrack = 0;
		savedDifficulty = 0;
		pendingScreen = 0;
		if (actionA != 0) {
			selectIndex(7);
		}
		dispatchAction(75, hiddenLevel == 0 ? 1 : 3);
		dispatchAction(70, hiddenLevel == 0 ? 1 : 3);
		dispatchAction(44, finalStage == 0 ? 1 : 0);
		dispatchAction(45, bonusLimit == 0 ? 1 : 3);
		dispatchAction(46, animFrame == 0 ? 1 : 3);
		for (int k = 0; k < bonusPoints2; k++) {
			dispatchAction(48 + k, 0);
		}
		if (bonusPoints2 == 3) {
			dispatchAction(47, 3);
		}
		for (int k = 0; k < 3; k++) {
			dispatchAction(36 + k, 1);
		}
		for (int k = 0; k < 3; k++) {
			dispatchAction(54 + k, flagsA[k] ? 0 : 1);
		}
		if (flagsA[0] && flagsA[1] && flagsA[2]) {
			modeC = 1;
			modeB = 1;
			updateHints(false);
		} else {
			setCursor(1);
			setCursor(2);
		}
		int k;
		for (k = 0; k < 3; k++) {
			int slot;
			int flag;
			if (flagI) {
				slot = 20 + k;
				flag = 0;
			} else if (bitmask > (1 << (k + 1))) {
				slot = 20 + k;
				flag = 0;
			} else if (bitmask == (1 << (k + 1))) {
				slot = 20 + k;
				flag = flagE ? 0 : 3;
			} else {
				continue;
			}
			dispatchAction(slot, flag);
		}
		for (k = 0; k < 3; k++) {
			// For example cycle 2 puts 40 and 41 at state 0 and 42 at state 1.
			dispatchAction(40 + k, cycle >= (k + 1) ? 0 : 1);
		}
		for (k = 0; k < 7; k++) {
			dispatchAction(10 + k, medalEarned[k] ? 0 : 1);
		}
		for (k = 0; k < 5; k++) {
			// jackpot 2 puts levelTable[0] and [1] (ids 26 and 27) at state 0 and the rest at 1;
			// jackpot 0 puts all five at 1.
			dispatchAction(levelTable[k], jackpot - 1 >= k ? 0 : 1);
		}
		for (k = 0; k < 3; k++) {
			dispatchAction(29 + k, flagsC[k] ? 0 : 1);
		}
	}

	/**
	 * The arguments are stored in the order second, third, first. Only second == 1 sets up a
	 * transition, a status and slot timer 11; other values just leave the cleared state 12.
	 */
	private static void startEvent(int first, int second, int third) {
		resetLeftRight();
		clearLaneCounters();
		clearTargets();
		backupState();
		resetCells();
		clearTexts();
		gameMode = 6;
		setState(12);
		actionArgs[0] = second;
		actionArgs[1] = third;
		actionArgs[2] = first;
		flagR = true;
		switch (second) {
		case 1:
			bonusSlot = 0;
			// -2 leaves nextSprite unchanged, because setupTransition only takes -1. This
			// transition is dropped if another one is already running in saveSlots.
			setupTransition(-1, -1, 10, 350, -2, 5);
			// 16777215 equals the 0xffffff passed in other setStatusCode calls.
			setStatusCode(1, 150, 16777215);
			queueDummy(true, 1);
			setSlotTimer(11, 1);
			break;
		default:
			break;
		}
	}

	private static void showStage(int v, boolean fX) {
		spriteDrawn = true;

		// Goes through addScore, so the jackpot and blocked multipliers apply to v * 10.
		addScore(v * 10);
		blockCount++;

		setCamera(3, 3, 350);
		if (fX) {
			// Adding 32 and shifting by 6 divides by 64 and rounds to the nearest whole: 95 gives
			// 1 and 96 gives 2.
			configureParticles(((posX[0] + 32) >> 6), ((posY[0] + 32) >> 6), 1,
					1, 0xFFFF00, 0xFF9900, true, 300, 0, 360, 1000, 0);
		}
		// Fires only on the exact 15th call; later calls pass it by.
		if (blockCount == 15) {
			updateCounter(0, 0, 0);
		}
	}

	private static void showMessageCount() {
		stepCounter++;
		queuePercent("" + stepCounter, true, false);
		setSlotTimer(20, 2);
	}

	private static void showStatus(boolean clearFirst, int code) {
		if (clearFirst) {
			setStatusCode(1, 66, 0xffffff);
		}
		queueDummy(true, 1);
		setHeaderText(loadString(222), loadString(223), code);
	}

	private static void showIntro() {
		setCursor(33);
		selectIndexFlag(34, false);
		updateCounter(0, 15000, 0);
		frameCounter = 10;
		// gameMode 10 is the only mode in which resetIfReady acts.
		gameMode = 10;
		setState(19);
		needsRedraw = true;
	}

	/**
	 * With reset false the alert fields and indicators are still cleared, but gameMode stays 10.
	 */
	private static void resetIfReady(boolean reset) {
		if (gameMode == 10) {
			if (reset) {
				updateCounter(0xffff8000, 0, 0);
				gameMode = 0;
				setState(0);
				needsRedraw = true;
				frameCounter = 0;
			}
			setCursor(34);
			pendingFlag = 0;
			animTick = 0;
			alertLevel = 0;
			ammoReserve = 0;
			muted = false;
			dispatchAction(53, 1);
			for (int k = 0; k < 4; k++) {
				dispatchAction(65 + k, 1);
			}
		}
	}

	/**
	 * index 0 to 4 selects indicator 28 down to 24, the same ids held in levelTable. The fifth
	 * advance pays 5,000,000 with no jackpot, clears all five indicators and starts counting again
	 * from zero.
	 */
	private static void advanceCounter(int index) {
		dispatchAction(28 - index, 0);
		scrollPos++;
		if (scrollPos == 5) {
			noticeAF = true;
			queueQuestion("#C" + loadString(84), true);
			queuePercent("5000000", false, false);
			addScoreWithBonus(5000000, false);
			scrollPos = 0;
			for (int k = 0; k < 5; k++) {
				dispatchAction(28 - k, 1);
			}
			resetLeftRight();
			clearLaneCounters();
			selectIndexFlag(23, false);
		} else {
			selectIndexFlag(29, false);
		}
	}

	private static void checkTutorial() {
		if (!unlocked[2])
			selectIndexFlag(32, false);
	}

	private static void fadeOut() {
		switch (gameMode) {
		case 5:
			setStatusCode(1, 50, 0xa53822);
			break;
		case 4:
			setStatusCode(1, 66, 0xa53822);
			break;
		case 9:
			setStatusCode(1, 66, 0xffffff);
			break;
		default:
			break;
		}
		// The deadline moves 1000 earlier in every mode, including modes with no status change.
		deadline -= 1000L;
	}

	private static void updateItem(int item)
	{
		updateSpecial(item, false, false);
	}
	
	private static void updateItemWith(int item, boolean flag)
	{
		updateSpecial(item, flag, false);
	}

	/**
	 * Does nothing until the item is unlocked and its animation is complete. For item 26, a set
	 * gameOver is only cleared; otherwise play restarts, or the state is refreshed while fading.
	 */
	private static void updateSpecial(int item, boolean flag1, boolean flag2) {
		// only once the cell's animation has reached its last frame
		if (unlocked[item] && cellPhase[item] >= cellPaths[item].length - 1) {
			setCursor(item);
			if (flag1) {
				updateHints(true);
			}
			if (flag2) {
				setStatusCode(1, 90, 0xffffff);
			}
			switch (item) {
			case 23:
				selectIndexFlag(4, false);
				setCamera(2, 2, 150);
				break;
			case 4:
				noticeAF = false;
				break;
			case 26:
				if (gameOver) {
					gameOver = false;
				} else {
					if (!fading) {
						restartGame(6, laneCount, false);
					} else {
						refreshState();
					}
					noticeAF = false;
				}
				break;
			default:
				break;
			}
		}
	}
}
