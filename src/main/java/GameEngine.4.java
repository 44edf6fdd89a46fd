/*
 * Static routines that read and change the shared static fields for one round at a time: score and
 * pending points, collectables (letters, gem, crystal, pieces), medals, trophies, badges, reward
 * columns, a bonus factor, a special charge and the level number. Each routine updates its fields
 * first and then calls the icon, effect, text and sound helpers. Some routines must run in a set
 * order: distributeRewards before claimReward, and startRound before its per-round collectables
 * are shown again through refreshIcons. Some values are saved and later put back through pairs of
 * fields: previousScreen/currentScreen, savedPowerUp/powerUp, savedBonusLevel/bonusLevel and
 * previousMenuPage/menuPage.
 */
import javax.microedition.lcdui.game.GameCanvas;

// Game canvas: holds the game's state and the routines for rounds, medals, rewards,
// score, options and level flow.
public final class GameEngine extends GameCanvas implements Runnable {
	int[] offsetTable = {3, 3, 41, 41, 68, 4, 40};
	int[] sizeTable = {23, 23, 23, 23, 124, 74, 32};
	static byte inputState;
	static boolean renderPending;
	int canvasWidth;
	int canvasHeight;
	static int frameCounter;
	static int tickCounter;
	static int keyState;
	static int keyPressed;
	static int keyReleased;
	static int menuIndex;
	static int menuOffset;
	static int scrollOffset;
	static int energy;
	static int energyCost;
	static int animFrame;
	static int animTimer;
	static int cameraX;
	static int cameraY;
	static int viewWidth;
	static AnimationPlayer cursor;
	static int viewHeight;
	static int spawnTimer;
	static int spawnIndex;
	static int enemyCount;
	static int enemyIndex;
	static int bulletCount;
	static int bulletIndex;
	static int effectTimer;
	static int effectIndex;
	static int fadeLevel;
	static int fadeStep;
	static int textScroll;
	static int textLine;
	static int textPage;
	static int cursorX;
	static int cursorY;
	static int blinkTimer;
	static int shakeTimer;
	static int shakeAmount;
	static int loadStep;
	static int loadTotal;
	static int pauseTimer;
	static int idleTimer;
	static boolean roundRunning;
	static long roundStartTime;
	static int soundTimer;
	static boolean resultsReady;
	static int musicTrack;
	static int gameState;
	static int challengeCount;
	static int optionChoice;
	static boolean allTargetsCleared;
	/**
	 * Three flags; flag k is shown on icon 54 + k, with state 0 when set and 1 when clear.
	 */
	static boolean[] collectedFlags;
	static int bonusTimer;
	static int roundCounter;
	static boolean resultsPending;
	static int livesLeft;
	static int idleTicks;
	static int badgeCount;
	static boolean bonusArmed;
	static int timedStreak;
	static int timedMisses;
	static boolean timedStarted;
	static int timedHits;
	static boolean bonusCarried;
	static int specialCharge;
	static int specialTimer;
	static boolean specialActive;
	static int phase;
	static int phaseCounter;
	static int powerUp;
	static int firstEffectMode;
	static int secondEffectMode;
	static int bonusLevel;
	static boolean bonusPending;
	static int targetsLeft;
	static int pendingPoints;
	static boolean[] targetsHit;
	static int currentScreen;
	static int previousScreen;
	static int rewardIndex;
	static int menuPage;
	static long lastRoundScore;
	static boolean roundEnded;
	static byte timedPhase;
	static boolean refreshPending;
	static int roundTicks;
	static boolean hintShown;
	static int bonusFactor;
	static boolean bonusMaxed;
	/**
	 * Three letter flags shown on icons 29..31; when all three are set, checkCombos raises
	 * bonusLevel to 9.
	 */
	static boolean[] letters;
	static int rewardsClaimed;
	static int rewardValue;
	static int rewardTotal;
	static int rewardColumn;
	/**
	 * Remaining claims per reward column, always three entries, filled by distributeRewards and
	 * counted down by claimReward.
	 */
	static int[] rewardSplit;
	static boolean inSubMenu;
	static boolean volumeIconPinned;
	static int levelIndex;
	static int[] levelIcons;
	static int previousMenuPage;
	static int pendingSpecial;
	static int savedPowerUp;
	static int savedBonusLevel;
	static boolean gemCollected;
	static boolean crystalCollected;
	static boolean restartFromFirst;
	/**
	 * Seven piece flags shown on icons 10..16; checkAllPieces acts only when all seven are true.
	 */
	static boolean[] pieces;
	static boolean pendingPieceUnlock;
	static long recordValue;
	/**
	 * Seven medal flags; awardMedal runs its completion steps only once every index 0..6 is set.
	 */
	static boolean[] medals;
	static boolean[] trophies;
	static int trophyCount;
	static boolean[] badges;
	static int multiplier;
	static int level;
	static int subState;
	static int timeLeft;
	static boolean timedActive;
	static int targetGoal;
	static int targetsFound;
	static int timedStep;
	static int sequenceStep;
	static int piecesFound;
	static int roundTarget;
	static long timedDuration;
	static int[] playerState;
	static long roundScore;
	static int[] playerX;
	static int[] playerY;
	static boolean[] eventActive;
	static long currentTime;
	
	/**
	 * i picks the round kind: kind 1 awards 500000 and drops any armed bonus, and every other kind
	 * awards 2000000 and carries bonusArmed over into bonusCarried. flag is passed to
	 * deactivateSpecial, where true keeps the current phase.
	 */
	private static void startRound(int i, int j, boolean flag) {
		bonusCarried = i == 1 ? false : bonusArmed;
		bonusArmed = false;
		// The entry award is added before roundScore is copied to lastRoundScore and cleared.
		addScore(i == 1 ? 500000L : 2000000L, false);
		lastRoundScore = roundScore;
		roundScore = 0L;
		roundTicks = 0;
		// Kind 6 is the kind restartRound uses; it alone clears roundCounter.
		if (i == 6)
			roundCounter = 0;
		roundEnded = false;
		gameState = 1;
		setState(i);
		roundTarget = j;
		resetLetters();
		resetGems();
		resetTrophies();
		// A value of 2 means no option is applied again. Because gameState is already 1 at this
		// point, selectOption also stops effect 24+i and fires event 30+i, unless event 4 or 23 is
		// active.
		if (optionChoice != 2)
			selectOption(optionChoice);
		hintShown = false;
		refreshIcons(true);
		setIconState(9, 3);
		setVolume(15); 
		deactivateSpecial(flag);
		setIconState(46, 3);

	}
	
	/**
	 * Order matters here: the HUD is updated and combos are checked before the idle counter is
	 * cleared. The piece flag is cleared only after unlockPiece(5) runs, and that call does
	 * nothing if piece 5 is already set.
	 */
	private static void refreshState() {
		updateHud(false);
		checkCombos();
		resetIdle();
		refreshPending =false;
		if(!volumeIconPinned) setIconState(9, 1);	
        if(specialCharge != 0) activateSpecial();
		if(pendingPieceUnlock)
		{
			unlockPiece(5);
			pendingPieceUnlock = false;
		}
	}

	/**
	 * Fires event 22 only when neither it nor any of events 27, 26, 29, 4 or 23 is active, so
	 * repeated requests do nothing while any of those runs.
	 */
	private static void requestStatus()
    {
        if(!eventActive[22] && !eventActive[27] && !eventActive[26] && !eventActive[29] && !eventActive[4] && !eventActive[23])
			triggerEvent(22, false);		
    }
	/**
	 * i offsets into events 24.. and 30..; this is the same pair of ranges that selectOption stops
	 * and triggers for option i.
	 */
	private static void requestItemStatus(int i)
    {
		if(!eventActive[24 + i] && !eventActive[30 + i] && !eventActive[4] && !eventActive[23])
			triggerEvent(24 + i, false);			
    }
	

	/**
	 * Clears all three collected flags and their icons, then stops effects 1 and 2 and zeroes both
	 * modes; restartEffects will start them again only after both modes are back at 1.
	 */
	private static void resetCollected()
	{
		for(int i = 0; i < 3; i++)
		{
			setIconState(54 + i, 1);
			collectedFlags[i] = false;
		}
		stopEffect(1);
		stopEffect(2);		
		firstEffectMode = 0;
		secondEffectMode = 0;		
	}

	private static void beginChallenge()
	{
		playJingle(true, 1);
		showMessage(loadString(181), false);
		challengeCount++;
		playSound(1, 1, 50);
		setDelay(200);
	}

	// Splits the reward total over three columns; the first columns take the remainder.
	private static void distributeRewards()
	{
		// Example: a total of 7 gives base 2 with remainder 1, so the split is 3, 2, 2. A total of
		// 0 leaves every column at 0.
		int i = rewardTotal / 3;
		int j = rewardTotal % 3;
		rewardColumn = 0;
		for(int k = 0; k < 3; k++)
			if(j > 0)
			{
				rewardSplit[k] = i + 1;
				j--;
			} else
			{
				rewardSplit[k] = i;
			}
	}

	/**
	 * A column whose count is 1 is treated as finished on this claim. Its icon goes to state 0 and
	 * the column advances, but never past index 2. Any other count is reduced by one. Trace for a
	 * 3, 2, 2 split: claims 1–2 take column 0 from 3 to 1, claim 3 moves to column 1, claim 5
	 * moves to column 2, and claim 7 stays there. That makes exactly seven claims.
	 */
	private static void claimReward(boolean flag)
	{
		int i;
		if(rewardSplit[rewardColumn] == 1)
		{
			setIconState(71 + rewardColumn, 0);
			if(rewardColumn < 2)
				rewardColumn++;
			i = rewardColumn;
		} else
		{
			setIconState(71 + rewardColumn, 3);
			rewardSplit[rewardColumn]--;
			i = rewardColumn + 1;
		}
		// j is the column index passed to flashColor; after a column advances it points at the new
		// column.
		int j = i;
		rewardsClaimed++;
		// rewardsClaimed is counted even after the total is reached, but points are paid only up
		// to rewardTotal claims.
		if(rewardsClaimed <= rewardTotal)
		{
			addScore(rewardValue, false);
			rewardIndex++;
			if(!flag)
			{
				showPopup((new StringBuffer()).append("#C<1").append(loadString(143)).append(" ").append(rewardIndex).append(">\n").append("#C").append(rewardValue).toString(), true, true);				
				setOverlay(0);
			} else
			{
				flashColor(j, 90, 0x94e5ff);
			}
			// Each paid claim is worth 100000 more than the one before it.
			rewardValue += 100000;
			if(rewardsClaimed == rewardTotal)
			{
				for(int k = 0; k < 3; k++)
					setIconState(71 + k, 1);

				// The current screen is saved so that restoreScreen can return to it after screen
				// 17.
				previousScreen = currentScreen;
				currentScreen = 17;
				stopEffect(13);
				stopEffect(21);
				startEffect(7);
				showBanner(loadString(214), true, 1);
			}
		}
	}

	/**
	 * Entering phase 4 also resets phaseCounter to 3; other phases leave it alone.
	 */
	private static void setPhase(int i) {
		if(i == 4)
			phaseCounter = 3;
		phase = i;
	}

	/**
	 * An amount of exactly 400000 uses jingle 2 and costs three times energyCost, and any other
	 * amount costs twice. For example, with energyCost 10, a 400000 bonus takes 30 energy and a
	 * 200000 bonus takes 20.
	 */
	private static void awardBonus(int i)
	{
		playJingle(true, i == 400000 ? 2 : 1);
		addScore(i, false);
		energy -= energyCost * (i == 400000 ? 3 : 2);
	}
		
	/**
	 * Returns to state 0 and gameState 0 after clearing input and effects. restoreSpecial(false)
	 * then moves any pending special into specialCharge and resets the phase to 0.
	 */
	private static void finishStage()
	{
		resetInput();
		clearEffects();
		fadeTo(7, 100, 2);
		subState = 0;
		setTarget(-32768, 0, 0);
		setState(0);
		gameState = 0;
		stopEffect(6);
		stopEffect(8);
		stopEffect(9);
		stopEffect(27);
		showBannerAnimated(loadString(164), true, 1, true);
		updateHud(true);
		restoreSpecial(false);
		playSound(7, 1, 100);
	}

	/**
	 * The current powerUp is kept in savedPowerUp so that restorePowerUp or checkCombos can put it
	 * back. Type 16 is the same value checkCombos uses for the gem and crystal pair.
	 */
	private static void activatePowerUp(int type)
	{
		setIconState(45, 3);
		savedPowerUp = powerUp;
		powerUp = type;
		if(type == 16)
			showBanner(loadString(109), false, 1);
		else
			showBannerAnimated(loadString(176), true, 1, true);
		configureParticles(87, 122, 1, 1, 0x8aeed1, 0xffffff, true, 200, 0, 360, 1000, 0);
	}

	/**
	 * Effects 1 and 2 are started again only when both modes equal 1; with flag set they are
	 * stopped first, so they end up stopped if either mode differs.
	 */
	private static void restartEffects(boolean flag)
	{
		if(flag)
		{
			stopEffect(1);
			stopEffect(2);
		}
		if(firstEffectMode == 1 && secondEffectMode == 1)
		{
			startEffect(1);
			startEffect(2);
		}
	}

	private static void restartDefault()
	{
		restartRound(true);
	}

	/**
	 * The flag is inverted before it reaches startRound. So restartRound(true), which
	 * restartDefault uses, makes deactivateSpecial reset the phase to 0.
	 */
	private static void restartRound(boolean flag)
	{
		flashColor(1, 66, 0xffffff);
		showBannerAnimated(loadString(169), true, 2, true);
		showMessage(loadString(170), false);
		playSound(5, 1, 90);
		// The round start is stamped from currentTime, so currentTime must be up to date before a
		// restart.
		roundStartTime = currentTime;
		roundRunning = true;		
		resetTimer();
		resetCombo();
		startRound(6, 1, !flag);
	}

	/**
	 * Every call restarts specialTimer and sets phase 2, even when the special is already active.
	 */
	private static void activateSpecial() {
		if(!specialActive){
			specialActive = true;			
		}
		specialTimer = 0;		
		setPhase(2);
	}

	private static void deactivateSpecial(boolean flag) {
		if(!flag) setPhase(0);		
		specialActive = false;		
		specialTimer = 0;
	}

	/**
	 * Copies collectables into medals: letters into medals 0–2, the gem into 3 and the crystal
	 * into 5. Unlike awardMedal, it shows no progress and runs no completion check.
	 */
	private static void syncMedals() {
		for(int i = 0; i < 3; i++)
			if(letters[i] && !medals[i]) medals[i] = true;
		if(gemCollected && !medals[3]) medals[3] = true;
		if(crystalCollected && !medals[5]) medals[5] = true;
	}

	/**
	 * Acts only the first time a medal index is set. Once all seven are set, it saves the screen,
	 * switches to screen 18 and unlocks piece 3, which also sets piece 4.
	 */
	private static void awardMedal(int i) {
		if(!medals[i]) {
			medals[i] = true;
			showProgress((new StringBuffer()).append("#C").append(loadString(139)).toString(), i + 1, medals);
			for(int j = 0; j < 7; j++)
				if(!medals[j]) return;

			previousScreen = currentScreen;
			currentScreen = 18;
			triggerEvent(7, false);
			playJingle(true, 1);
			showMessage((new StringBuffer()).append("#C").append(loadString(139)).toString(), true);
			unlockPiece(3);
			showBanner(loadString(142), false, 2);
		}
	}

	/**
	 * i counts from 1 here, while awardBadge and awardMedal take indices from 0.
	 */
	private static void awardTrophy(int i) {
		if(!trophies[i - 1]) {
			trophies[i - 1] = true;
			showProgress((new StringBuffer()).append("#C").append(loadString(141)).toString(), i, trophies);
		}
	}

	private static void awardBadge(int i) {
		if(!badges[i]) {
			badges[i] = true;
			showProgress((new StringBuffer()).append("#C").append(loadString(140)).toString(), i + 1, badges);
		}
	}

	private static void resetTrophies() {
		for(int i = 0; i < 4; i++)
			trophies[i] = false;
		trophyCount = 0;
	}

	private static void resetBadges() {
		for(int i = 0; i < 4; i++)
			badges[i] = false;
		badgeCount = 0;
	}

	private static void resetMedals() {
		for(int i = 0; i < 7; i++)
			medals[i] = false;
	}

	/**
	 * When restartFromFirst is set, it is consumed and the level drops to 0. Medals are cleared
	 * for every level. A level outside 0–5 gets only the shared steps before the switch.
	 */
	private static void startLevel() {
		playSound(2, 1, 100);
		if(restartFromFirst) {
			restartFromFirst = false;
			level = 0;
		}
		if(level != 1) setOverlay(84);
		showMessage(loadString(180), true);
		resetMedals();
		switch(level) {
			case 0:
				showBannerAnimated(loadString(165), true, 1, true);
				showMessage(loadString(166), false);
				volumeIconPinned = true;
				setIconState(9, 0);
				placeMarker(64, -13, 3);
			break;

			case 1:
				setAnimIndex(2);
			break;

			case 2:
				showPopup((new StringBuffer()).append("#C").append(loadString(200)).toString(), true, false);
				appendText(loadString(201), false, false, false, true);
				appendText(loadString(202), false, false, false, true);
				gameState = 7;
				placeMarker(64, -13, 1);
				sequenceStep = 0;
				flashColor(1, 50, 0xffffff);
				setParameter(17, 1);
				startCountdown(3, 3, 350);
				setDelay(200);
			break;
			
			case 3:
				beginChallenge();
				placeMarker(64, -13, 3);
			break;

			// Levels 4 and 5 share the timed setup.
			case 4:
			case 5:
				startTimedLevel();
			break;
		}
	}

	private static void startTimedLevel() {
		timedStarted = false;
		setParameter(13, -1);
		timedHits = 0;
		timedMisses = 0;
		timedStreak = 0;
		timedPhase = 0;
		bonusArmed = false;
		subState = 0;
		setIconState(53, 1);
		for(int i = 0; i < 4; i++)
			setIconState(65 + i, 1);
		targetsFound = 0;
		// The goal works out to 10 on both level 4 ((4+1)*2) and level 5 (capped at 5, times 2).
		targetGoal = (byte)((level > 4 ? 5 : level + 1) * 2);
		setOverlay(128);
		resetTimer();
		resetCombo();
		triggerEvent(33, true);
		appendText((new StringBuffer()).append("#C<1").append(loadString(182)).append(" ").append(targetGoal).append("!>").toString(), true, false, false, true);
		appendTextLine(loadString(183), false, false, false, true, true);
		// Adding 32 before the shift by 6 rounds the position to the nearest 64-unit cell; an x of
		// 100 becomes 132 >> 6 = 2.
		placeMarker(playerX[0] + 32 >> 6, playerY[0] + 32 >> 6, 3);
		loadLevel(6);
		setParameter(16, 24);
		timedActive = true;
		setParameter(5, 3);
		timedStep = 0;
		subState = 9;
		gameState = 9;
		setTarget(0, 24000, 0);
		timedDuration = 5000L;
		setState(18);
	}

	/**
	 * i is the point value and j the target index. A target already marked in targetsHit is
	 * ignored. Points go to pendingPoints and are added to the score only through
	 * bankPendingPoints.
	 */
	private static void collectTarget(int i, int j) {
		if (!targetsHit[j]) {
			// Example: i 500 with multiplier 2 adds 1000.
			pendingPoints += i * multiplier;
			targetsLeft--;
			// The last target instead adds 10000000 times the multiplier (20000000 at multiplier
			// 2) and fires event 26. It does not mark targetsHit[j].
			if (targetsLeft == 0) {
				pendingPoints += 10000000 * multiplier;
				showMessage(loadString(171), true);
				showScore((new StringBuffer()).append("").append(pendingPoints).toString(), false, 1);
				playSound(7, 1, 50);
				flashColor(1, 80, 0xffffff);
				allTargetsCleared = true;
				triggerEvent(26, false);
			} else {
				flashColor(1, 66, 0xffffff);
				playJingle(true, 1);
				targetsHit[j] = true;
				if (multiplier <= 1) {
					showPoints((new StringBuffer()).append("").append(i).toString(), true, false);
				} else {
					showPointsMultiplier((new StringBuffer()).append("").append(i).toString(), (new StringBuffer()).append("").append(multiplier).toString(), "x", true, false);
				}
			}
		}
	}

	/**
	 * Leaves the target round: pending points are banked before targetsLeft is zeroed. The special
	 * is then kept active if charge remains, and otherwise turned off without touching the phase.
	 */
	private static void endTargetRound() {
		setTarget(-32768, 0, 0);
		gameState = 0;
		setState(0);
		bankPendingPoints();
		stopEffect(1);
		stopEffect(2);
		stopEffect(7);
		setIconState(46, 1);
		updateHud(false);
		targetsLeft = 0;
		if(specialCharge == 0) deactivateSpecial(true);
		else activateSpecial();
		flashColor(2, 66, 0x857665);
		subState = 0;
	}

	private static void bankPendingPoints() {
		addScore(pendingPoints, false);		
		pendingPoints = 0;
	}
	
	/**
	 * Option 0 puts icon 19 in state 1 and icon 18 in state 0; any other option swaps them.
	 */
	private static void selectOption(int i) {
		optionChoice = i;
		if(i == 0) {
			setIconState(19, 1);
			setIconState(18, 0);
		} else {
			setIconState(19, 0);
			setIconState(18, 1);
		}
		// The tone plays only outside gameState 1 and 4.
		if(gameState != 1 && gameState != 4) playTone(12560L);
		if(gameState == 1 && !eventActive[4] && !eventActive[23]) {
			stopEffect(24 + i);
			triggerEvent(30 + i, false);
		}
		resetIdle();
	}

	private static void resetIdle() {
		idleTicks = 0;
	}

	/**
	 * Event 4 is triggered first, and while it is active requestStatus, requestItemStatus and
	 * selectOption fire no events. Progress is saved after the results are built, and a score is
	 * submitted for every case except 11.
	 */
	private static void showResults(boolean flag, int i)	{
		triggerEvent(4, true);
		setOverlay(38);
		setIconTimed(20, 1, 100);
		buildResults(flag, i);
		saveProgress();
		resultsPending = false;
		if(i != 11) submitScore();		
	}

	private static void buildResults(boolean flag, int i) {
		resultsReady = false;
		setParameter(5, flag ? 5 : 4);
		// Bonus = lives × 15000 + whole seconds × 5000. For example, 2 lives and a timeLeft of
		// 12345 give 30000 + 12 × 5000 = 90000; the leftover 345 is dropped by integer division.
		int j = livesLeft * 15000 + timeLeft / 1000 * 5000;
		if(flag) {
			switch(i) {
				case 4:
					appendTextLine((new StringBuffer()).append("#C<1").append(loadString(138)).append(">").append("\n").append("#C").append(pendingPoints).toString(), true, true, false, false, true);
					bankPendingPoints();
				break;

				case 5:
					showBannerAnimated(loadString(164), true, 1, true);
				break;

				case 7:
					if(piecesFound < 15) {
						// Partial pieces pay by percentage: 9 of 15 gives 60%, which adds 60 ×
						// 20000 = 1200000. Fifteen or more pay a flat 5000000.
						int k = piecesFound * 100 / 15;
						appendTextLine((new StringBuffer()).append("#C<1").append(loadString(227)).append(">\n#C").append(k).append("% x ").append(20000).toString(), true, true, false, false, true);
						addScore(k * 20000, false);
					} else {
						showBannerAnimated((new StringBuffer()).append("#C<1").append(loadString(226)).append(">\n#C").append(5000000).toString(), true, 1, true);
						addScore(5000000L, false);
					}
				break;

				case 11:
					setParameter(5, livesLeft > 0 ? 4 : 3);
				break;

				default:
					setParameter(5, 4);
				break;
			}
		}
		if(livesLeft > 0) {
			appendTextLine((new StringBuffer()).append("#C<1").append(loadString(98)).append(">").append("\n").append("#C").append(livesLeft).append("<1 x >").append(15000).toString(), !flag, false, false, false, true);
            appendTextLine((new StringBuffer()).append("#C<1").append(loadString(99)).append(">").append("\n").append("#C").append((timeLeft / 1000) * 5000).toString(), false, false, false, false, true);
			showPopup((new StringBuffer()).append("#C<1").append(loadString(97)).append(">").append("\n").append("#C").append(j).toString(), false, true);
		} else {
            appendTextLine((new StringBuffer()).append("#C<1").append(loadString(99)).append(">").append("\n").append("#C").append((timeLeft / 1000) * 5000).toString(), !flag, false, false, false, true);
			showPopup((new StringBuffer()).append("#C<1").append(loadString(97)).append(">").append("\n").append("#C").append(j).toString(), false, true);
			// The record line appears only when no lives remain and gameState is not 11.
			if(gameState != 11) appendTextLine((new StringBuffer()).append("#C<1").append(loadString(111).toLowerCase()).append(">").append("\n").append("#C").append(recordValue).toString(), false, false, false, false, true);
		}
		// The lives and time bonus is always added, after any case-specific award.
		addScore(j, false);
	}

	/**
	 * With flag false nothing is refreshed. With flag true, icon state 0 marks a collected item
	 * and 1 an uncollected one.
	 */
	private static void refreshIcons(boolean flag) {
		if(flag) {
			for(int i = 0; i < 3; i++) {
				setIconState(54 + i, collectedFlags[i] ? 0 : 1);
				setIconState(29 + i, letters[i] ? 0 : 1);
			}
			setIconState(33, gemCollected ? 0 : 1);
			setIconState(34, crystalCollected ? 0 : 1);
		}
	}
	private static void checkCombos() {
		// Holding both the gem and the crystal forces powerUp 16, saving the old value only once.
		// Losing either one returns the saved value, and icon 45 then shows state 1 if that value
		// is 0.
		if(gemCollected && crystalCollected) {
			setIconState(45, 3);
			if(powerUp != 16) {
				savedPowerUp = powerUp;
				powerUp = 16;
			}
		} else if(powerUp == 16) {
			powerUp = savedPowerUp;
			setIconState(45, savedPowerUp == 0 ? 1 : 3);
		}
		// Once all letters are held, bonusLevel becomes 9. Because of the != 9 check, the upgrade
		// runs only once while it stays 9.
		if(letters[0] && letters[1] && letters[2] && bonusLevel != 9) {
			bonusLevel = 9;
			upgradeBonus();
			setIconState(46, 3);
		}
	}

	/**
	 * Only acts when bonusPending is set, and it clears that flag. The factor doubles until it
	 * reaches 8.
	 */
	private static void upgradeBonus() {
		if(!bonusMaxed) {
			if(bonusPending) {
				bonusPending = !bonusPending;
				if(bonusFactor != 8) bonusFactor += bonusFactor;
				for(int i = 0; i < 3; i++) {
					int j;
					int k;
					// Icons 20..22 stand for thresholds 2, 4 and 8: a threshold equal to the
					// factor gets state 3, a lower one gets 0, and the loop stops at the first
					// higher one. For a factor of 4, icon 20 gets 0, icon 21 gets 3, and icon 22
					// is left alone.
					if(bonusFactor == 1 << i + 1) {
						j = 20 + i;
						k = 3;
					} else {
						if(bonusFactor <= 1 << i + 1) break;
						j = 20 + i;
						k = 0;
					}
					setIconState(j, k);
				}

			}
		} else {
			for(int i = 0; i < 3; i++)
				setIconState(20 + i, 0);

		}
	}

	/**
	 * Moves pendingSpecial into specialCharge and clears it. Icon 44 shows 0 when a charge is
	 * present, and flag is passed through to deactivateSpecial.
	 */
	private static void restoreSpecial(boolean flag) {
		specialCharge = pendingSpecial != 0 ? pendingSpecial : 0;
		pendingSpecial = 0;
		setIconState(44, specialCharge != 0 ? 0 : 1);
		deactivateSpecial(flag);
	}

	private static void setVolume(int Volume) {
		setParameter(2, Volume);
		// Unless the icon is pinned, a volume of -1 shows icon 9 in state 1 and any other value
		// shows state 3.
		if(!volumeIconPinned) setIconState(9, Volume == -1 ? 1 : 3);
	}

	private static void restoreBonus() {
		bonusLevel = savedBonusLevel;
		savedBonusLevel = 0;
		// Icon 46 shows state 1 only when no bonus level is restored and targetsLeft is not 3.
		setIconState(46, bonusLevel == 0 && targetsLeft != 3 ? 1 : 3);
	}

	private static void restorePowerUp() {
		powerUp = savedPowerUp;
		savedPowerUp = 0;
		setIconState(45, powerUp != 0 ? 3 : 1);
	}

	/**
	 * Reverses the save made by claimReward, awardMedal or the menu code; returning to screen 0
	 * also stops effect 7.
	 */
	private static void restoreScreen() {
		currentScreen = previousScreen;
		previousScreen = 0;
		if(currentScreen == 0) stopEffect(7);
	}

	private static void resetLetters() {
		for(int i = 0; i < 3; i++) {
			letters[i] = false;
			setIconState(29 + i, 1);
		}

	}

	private static void resetGems() {
		gemCollected = false;
		crystalCollected = false;
		setIconState(33, 1);
		setIconState(34, 1);
	}

	/**
	 * Id 61 means the gem and any other id means the crystal, on icon 33 or 34 respectively.
	 */
	private static void collectGem(int i) {
		setIconState(i == 61 ? 33 : 34, 6);
		if(i == 61) {
			gemCollected = true;
		} else {
			crystalCollected = true;
		}
		switch(gameState) {
			// In states 0, 8 and 10 the pickup awards medal 3 for the gem or 5 for the crystal.
			case 0:
			case 8:
			case 10:
				awardMedal(i == 61 ? 3 : 5);
				resetIdle();
				playTone(21300L);
			break;

			case 1:
				addScore(25120L, false);
				// In round state 1 the pickup scores 25120, and the hint index is i - 58, so the
				// gem (61) gives 3.
				showGemHint(i - 58);
			return;

			case 4:
			return;

			case 9:
				playTone(21300L);
				configureParticles(playerX[0] + 32 >> 6, playerY[0] + 32 >> 6, 1, 1, 0xffff00, 0xff9900, true, 300, 0, 360, 1000, 0);
			return;

			default:
			break;
		}
	}
	private static void unlockPiece(int i) {
		unlockPieceWithEffect(i, true);
	}
	/**
	 * A piece that is already set is ignored. Piece 3 also sets piece 4 and lights icons 13 and
	 * 14, while every other piece lights icon 10 + i. flag decides whether particles appear, at x
	 * = 58 + 7i (72 for piece 2).
	 */
	private static void unlockPieceWithEffect(int i, boolean flag) {
		if(!pieces[i]) {
			if(flag) configureParticles(58 + i * 7, 236, 5, 12, 0xffffff, 0, true, 800, 0, 360, 300, 1);
			StringBuffer txt;
			if(i == 3) {
				setIconState(13, 0);
				setIconState(14, 0);
				pieces[4] = pieces[3] = true;
				txt = (new StringBuffer()).append("#C<2").append(loadString(55)).append("> ").append(loadString(72)).append("<2 ").append(loadString(221)).append("> ").append(loadString(73)).append("\n").append("#C<2").append(loadString(57));
			} else {
				setIconState(10 + i, 0);
				pieces[i] = true;
				txt = (new StringBuffer()).append("#C<2").append(loadString(54)).append("> ").append(loadString(69 + i)).append("\n").append("#C<2").append(loadString(56));
			}
			showBanner(txt.append(">").toString(), false, 1);
			checkAllPieces();
		}
	}
	/**
	 * Runs only when all seven pieces are set. It saves the menu page and switches to page 15.
	 */
	private static void checkAllPieces() {
		for(int i = 0; i < 7; i++)
			if(!pieces[i]) return;

		flashColor(1, 66, 0xffffff);
		showPopup(loadString(177), true, true);
		showBanner((new StringBuffer()).append("#C<1").append(loadString(52)).append(">\n").append(loadString(178)).toString(), false, 1);
		previousMenuPage = menuPage;
		menuPage = 15;
		setIconState(75, 3);
		setIconState(70, 3);
	}
	private static void resetPieces() {
		for(int i = 0; i < 7; i++) {
			pieces[i] = false;
			setIconState(10 + i, 1);
		}
	}

	/**
	 * When playerState[0] is -1 the player is hidden and reset; otherwise it switches to animation
	 * 3. levelIndex must be at least 1 for the icon lookup.
	 */
	private static void completeLevel() {
		if(playerState[0] == -1) {
			playerState[2] = 0;
			setPlayerAnim(0);
			setPlayerVisible(false);
			setPlayerFrame(0);
		} else {
			playerState[2] = 3;
			cursor.setAnimation(3);
		}
		flashColor(1, 150, 0xffffff);
		playJingle(true, 1);
		setState(0);
		gameState = 0;
		updateHud(true);
		setIconState(levelIcons[levelIndex - 1], 0);
		// The level stops at 5. Going from 3 to 4 clears the pieces, while going from 4 to 5 keeps
		// them. At 5 the level stays 5 and is loaded again.
		if (level < 5) {
			level++;
			if (level < 5)
				resetPieces();
		}
		loadLevel(level);
	}

    /**
     * Piece 2 is unlocked on every return to the menu, which does nothing after the first time.
     * flag only decides whether its particles appear.
     */
    private static void returnToMenu(boolean flag)
        {        	
            stopEffect(3);
            updateHud(true);
            if(volumeIconPinned) setIconState(9, 0);
            // Menu page 13 also sets icons 70 and 75 to state 3 and icon 73 to state 0.
            if(menuPage == 13)
            {
                setIconState(70, 3);
                setIconState(75, 3);
                setIconState(73, 0);
            }            
            if(specialCharge == 0) deactivateSpecial(false);                           
            inSubMenu = false;
            gameState = 0;
            setState(0);
            unlockPieceWithEffect(2, flag);            
        }

}
