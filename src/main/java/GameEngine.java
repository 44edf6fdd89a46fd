/*
 * Holds the shared state of a single game canvas: hundreds of static counters, flags, timers and
 * lookup tables, plus drawing and state helpers for a 240 by 294 pixel screen. All the helpers
 * draw through the one static Graphics field, which starts out null, so it must be assigned before
 * any of them runs. State changes go through setState, which sets needsRedraw, and through
 * queueSound, which switches the state byte to 107 and stores the state to go to next. drawScore
 * uses arrowSprite to draw a number as digit frames along the top strip, the same strip that
 * clipFullScreen and fillScreen also cover.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Nearly every field is static, so all instances share one copy. The few instance fields, such as
 * the seven-entry arrays and slots1 and slots2, belong to each canvas on its own.
 */
public final class GameEngine extends GameCanvas implements Runnable {
    int animFrame2 = 0;
    /**
     * This and the next three arrays each hold seven entries. Code that walks them together must
     * use the same index for all four and stay below 7.
     */
    /**
     * These four arrays are parallel, indexed by icon number; only entry 6 is used here, to cut the
     * blinking badge out of /int_240x.png on the main menu.
     */
    /**
     * Three parallel arrays indexed by the same item number, each with seven entries.
     */
    int iconOffsetX[] = { 3, 26, 3, 26, 51, 81, 153 };
    /**
     * Paired with colorTable by index, giving seven coordinate pairs.
     */
    /**
	 * Parallel coordinate tables: entry i of drawDottedBorder pairs with entry i of colorTable, seven pairs
	 * in all.
	 */
    /**
     * Parallel to colorTable: entry i of each array describes the same row, so both must keep seven
     * entries.
     */
    /**
     * Parallel seven-entry tables: widths[n] pairs with heights[n].
     */
    int drawDottedBorder[] = { 3, 3, 41, 41, 68, 4, 40 };
    int colorTable[] = { 23, 23, 23, 23, 124, 74, 32 };
    int iconHeight[] = { 37, 37, 37, 37, 19, 34, 13 };
    /**
     * Sub-step counter for the multi-frame loader in state 31. It is reset to 0 whenever state 26,
     * 27 or 31 is entered from the menu.
     */
    static byte code1;
    static int counter1;
    static boolean flag1;
    static int counter2;
    static int counter3;
    /**
     * State that state 33 returns to when counter32 is not -1. It is set to -1 once used; values
     * 102 to 105 take the header-only redraw path.
     */
    static byte code2;
    /**
     * Allocated with seven entries in the static initializer; the other long arrays there get
     * four.
     */
    /**
     * Holds the seven scratch values copied by startCommand, in the order index, count, ratio,
     * red, green, blue, long.
     */
    /**
     * Seven saved values: entries 0 to 5 go back into counter20 through counter25, and entry 6 into
     * time5, when a game is resumed.
     */
    static long[] timestamps1;
    /**
     * Read by state 33 on the non-resume path and then cleared to -1.
     */
    static byte code3;
    static short[] shortTable1;
    static short[] shortTable2;
    /**
     * Three bytes of the high-score name being edited. State 98 resets every byte to 95 before
     * entry begins.
     */
    static byte[] nameEntry;
    /**
     * Slots 0 to 3 hold the x positions of the four moving sprites in the swap phase of state 64.
     * They are stored as bytes, so readers add 32 and mask with 255 to get the screen x back.
     */
    static byte[] buffer2;
    int value1;
    int value2;
    static int counter4;
    static int counter5;
// ==== GAME STATE ====
    static int counter6;
    static int counter7;
    /**
     * Requests a full repaint. State 36 restarts at 35 when it is set, state 104 redraws its side
     * strips, and the end of a blocked state-47 frame clears it.
     */
    static boolean fullRepaint;
    /**
     * One-shot request, honoured in state 47, to zero charge and keys[5] together.
     */
    /**
     * One-shot flag read by drawNumber: when set, the next number starts 48 pixels in instead of
     * 64, and the flag is then cleared.
     */
    static boolean flag3;
    static boolean flag4;
    static int counter8;
    /**
     * Milliseconds that key 5 has been held in stage types 8 or 10, capped at 1000.
     */
    static int counter9;
    static boolean[] switches1;
    /**
     * Four entries, one per lane; resetBallState sets each to -1 and sets every switches1 entry
     * to false.
     */
    /**
     * Time of the last bounce per unit; -1 means none, and gravity is held off for 315 ms after a
     * bounce.
     */
    static long[] timestamps2;
    /**
     * Frame time in milliseconds. Every countdown and accumulator in this method advances by it.
     */
    /**
     * Milliseconds of the last frame after tick caps and scales it, at most 74; the timed counters
     * below add it once per frame.
     */
    static int frameMillis;
    /**
     * Fixed-point multiplier with 12 fraction bits, applied as value * frameStep >> 12, so 4096
     * leaves a value unchanged and 2048 halves it.
     */
    /**
     * Multiplies a velocity and is then shifted right by 12, so it carries 12 fraction bits; 4096
     * scales by exactly one.
     */
    /**
     * The frame step in seconds as fixed point with 12 fractional bits, so 4096 stands for one
     * second.
     */
    static int frameStep;
    /**
     * When set, a state-32 frame rewrites the command and status labels once at its end.
     */
    static boolean flag5;
    /**
     * Shared by initParticles and updateParticles; the layout is given on updateParticles.
     */
    static int[] table1;
    static int counter12;
    static long time1;
    static int counter13;
    static int counter14;
    static int counter15;
    static boolean flag6;
    static boolean flag7;
    static int counter16;
    static int counter17;
    /**
     * Reused per state: the highlighted menu row in state 32, the splash frame number in state 36
     * and the load step in state 46.
     */
    /**
     * Step counter for the multi-frame loaders and the result screen. Each of those states does
     * the work for the current value and then increments it, so a loader needs five calls to
     * finish.
     */
    static int counter18;
    static long time2;
    static boolean flag8;
    static boolean flag9;
    static int counter19;
    static boolean flag10;
    static boolean flag11;
    /**
     * Deadline for the logo: state 2 moves on only after this time has passed and ended is also
     * true, so the logo shows for at least 3000 ms.
     */
    static long time3;
    static long time4;
    /**
     * Best three scores, with index 2 the highest and index 0 the lowest, as state 98 ranks them.
     */
    /**
     * Three high scores, stored big-endian at record offsets 3, 11 and 19; texts holds the
     * matching three-character names at offsets 27, 30 and 33.
     */
    static long[] highScores;
    static String[] texts;
    static SpriteSheet[] sheets;
    /**
     * drawScore draws each score digit with this sprite, so it must exist before any score is
     * drawn; the static initializer creates it.
     */
    static AnimationPlayer arrowSprite;
    static AnimationPlayer sprite2;
    static AnimationPlayer sprite3;
    static AnimationPlayer sprite4;
    static AnimationPlayer sprite5;
    static AnimationPlayer sprite6;
    static AnimationPlayer sprite7;
    static AnimationPlayer sprite8;
    static AnimationPlayer sprite9;
    static AnimationPlayer sprite10;
    static AnimationPlayer sprite11;
    static AnimationPlayer sprite12;
    static AnimationPlayer sprite13;
    static AnimationPlayer sprite14;
    static AnimationPlayer sprite15;
    static AnimationPlayer sprite16;
    static AnimationPlayer sprite17;
    static AnimationPlayer sprite18;
    static AnimationPlayer sprite19;
    /**
     * counter20 through time5 are working registers reused by updateParticles,
     * backupCells and restoreCells, so their values do not survive across those calls.
     */
    /**
     * Scratch registers. Each case gives them its own meaning, and they keep their values between
     * frames of the same state, so a case that reads them depends on the case that last wrote
     * them.
     */
    /**
     * Outcome or phase code. In 55 and 61 it becomes 0 for a win and 1 for a loss. The end states
     * treat a value of 0 or more as "not yet started" and set it to -1 once the closing script is
     * running. State 64 uses it as its sub-phase.
     */
    static int counter20;
    /**
     * Reused per state: the hit streak (0 to 6) in 55, the script number passed to startScript in
     * the end states, and the index of the slot hiding the prize in 64.
     */
    static int counter21;
    static int counter22;
    static int counter23;
    /**
     * Set in the choose phase of 64: 0 when the chosen slot counter22 equals ammo, otherwise 1. State
     * 65 copies it into counter20 as the outcome.
     */
    static int counter24;
    static int counter25;
    static long time5;
    String text1;
    String text2;
    /**
     * Two strikes show a warning in state 47 and three end the game. The count resets once
     * time6 reaches 2000 ms.
     */
    static int tiltCount;
    /**
     * Accumulates frame time after a strike message. A value of -1 means idle.
     */
    static long time6;
    /**
     * When true, queueSound returns at once and leaves state, nextState2 and barDrawn as they
     * were.
     */
    /**
     * When set, runScript turns every code except 12, 50, 52 and 2 through 7 into 0. It also skips
     * the one-time bonus question in code 12 and the credits-mismatch branch of codes 34 and 35.
     */
    static boolean easyMode;
    /**
     * Set by setState only when the new value differs from brakeMode, so re-entering the current
     * mode does not trigger a redraw.
     */
    /**
     * Forces the current brakeMode's top-bar content to be redrawn; updateState3 clears it once it
     * has run.
     */
    static boolean needsRedraw;
    /**
     * Roulette fields: counter27 is the item that will be awarded, counter28 the item on
     * display, counter29 the frame countdown, counter30 the slowing-spin frame count, and
     * counter31 the frames between item changes.
     */
    static int counter27;
    static int counter28;
    static int counter29;
    static int counter30;
    static int counter31;
    /**
     * Cleared by queueSound every time a sound is queued.
     */
    static boolean barDrawn;
    static boolean flag12;
    /**
     * A value of -1 means the menu starts fresh; any other value makes state 33 resume from
     * code2 and timestamps1.
     */
    static int counter32;
    static int counter33;
    /**
     * Top-bar timer: -1 or 0 marks a fresh screen, and in the score-row cycle it counts up in
     * frame steps and wraps to 0 at 8000 ms.
     */
    static int counter34;
    static int counter35;
    static int counter36;
    static int counter37;
    static int counter38;
    static boolean flag13;
    static boolean flag14;
    static boolean flag15;
    static int counter39;
    static int counter40;
    static boolean flag16;
    static int counter41;
    static boolean flag17;
    static long time7;
    static boolean flag18;
    static boolean flag19;
    /**
     * Holds the sound argument of the last queueSound call, cast to byte, so values outside
     * -128..127 wrap.
     */
    static byte selectedKind;
    /**
     * Set while the canvas is hidden; the run loop idles on it, so it is volatile for that loop to
     * see showNotify clear it.
     */
    static volatile boolean flag20;
    static int counter42;
    static boolean flag21;
    static boolean flag22;
    static boolean flag23;
    static boolean flag24;
    static boolean flag25;
    static boolean flag26;
    static boolean flag27;
    /**
     * finished is cleared once 3000 ms have passed since this time; until then updateUnit does
     * nothing.
     */
    static long time8;
    static int counter43;
    static boolean flag28;
    static boolean flag29;
    static boolean flag30;
    static boolean flag31;
    static long time9;
    static long time10;
    static long time11;
    static byte code4;
    static byte code5;
    static byte code6;
    static boolean flag32;
    static boolean flag33;
    static boolean flag34;
    static boolean flag35;
    /**
     * Set by checkTile when a gate tile blocks; reset to 0 at the start of every checkTile call,
     * so it only describes the latest tile read.
     */
    static int counter44;
    static int[] table2;
    /**
     * Fifteen weights laid end to end over the range 0 to 65536 for the roulette draw in state
     * 102.
     */
    static int[] table3;
    /**
     * Bonuses that the roulette draw may still pick. State 105 rebuilds this so that only the last
     * award is excluded.
     */
    static boolean[] switches2;
    static boolean flag36;
    /**
     * Numbered play state that nearly every command branches on. runScript sets it to 0 when code
     * 12 winds a mode down, 3 from code 47 at counter69 16, 4 from code 60 when counter77
     * reaches counter78, 5 from code 43 at counter65 19, 8 on a code 50 launch and 11 from code
     * 12; codes 12 and 27 return mode 10 to 0.
     */
    static int tableMode;
    static int counter46;
    /**
     * Matched against codes 34 (needs 0) and 35 (needs 1). A match, or demo, sets it to 2, and
     * while it stays 2 neither code matches again.
     */
    static int counter47;
    static boolean flag37;
    /**
     * Three flags; flag k is shown on icon 54 + k, with state 0 when set and 1 when clear.
     */
    /**
     * Lit flags for codes 38, 39 and 40, indexed by code minus 38. Each hit toggles its entry, and
     * all three true at once triggers the set reward; only mode 9 clears all three after a full
     * set.
     */
    /**
     * Three flags that the left and right keys rotate in state 47.
     */
    static boolean[] switches3;
    /**
     * Counts code 47 hits while counter69 is 6 and flag38 is false. When counter48 equals
     * counter49, flag38 is set and counter49 rises by one, capped at 3; runScript never
     * resets either count.
     */
    static int counter48;
    static int counter49;
    static int counter50;
    static boolean flag38;
    static int counter51;
    /**
     * Latches the one-time bonus question in code 12. While it is still false, a code 50 launch
     * also calls setVolume(25) when slot 2 is infinite.
     */
    static boolean flag39;
    static int counter52;
    static int counter53;
    static int counter54;
    /**
     * resetPlayer treats any value other than -1 as a reason to defer its work.
     */
    static int counter55;
    static boolean flag40;
    static int counter56;
    static boolean flag41;
    /**
     * Queue of header messages. The leading characters of each message choose its style and its
     * duration.
     */
    static Vector queue;
    /**
     * Display time of the front message: 800 ms or 2000 ms.
     */
    static int counter57;
    /**
     * How long the front message has been shown, in ms.
     */
    static int counter58;
    /**
     * Blink countdown in ms for the blinking message kinds; -1 means no blink.
     */
    static int counter59;
    /**
     * Flipped by every code 41 and required by code 42, which flips it back before scoring, so two
     * 41s in a row leave it disarmed.
     */
    static boolean flag42;
    /**
     * Progress for code 42 in modes 0 and 10: it counts 0 to 3, lighting actions 48 onward, and
     * wraps to 0 on the hit after it reaches 3.
     */
    static int counter60;
    static boolean flag43;
    /**
     * With counter62 this drives code 31 in modes 0, 8 and 10. counter62 counts up to 3, then
     * becomes 4 together with flag43, which stops further code 31 scoring until the first
     * pass of code 27 or the mode 8 wrap clears it.
     */
    static int counter61;
    static int counter62;
    static boolean flag44;
    static int counter63;
    static boolean flag45;
    /**
     * Level used by code 37 at counter74 1. It rises to at most 3 and picks both the lit actions
     * 40 onward and the payout: cycle times 1000000 below 3, and 5000000 at 3.
     */
    static int counter64;
    /**
     * Set to 19 by the third and later drops of code 43, which the flag46 branch of the same
     * code then reads (cases 0, 7, 8 and 19). Code 12 calls deactivateSpecial only while it is 0.
     */
    static int counter65;
    /**
     * Drop counter for code 43 in modes 0 and 10 when flag46 is false. Below 3 it shows how
     * many drops remain; at 3 or more it arms counter65 19.
     */
    static int counter66;
    /**
     * The icon mode whose animation was last started; drawCursorEntity restarts the icon
     * animation only when counter67, the mode asked for, differs from it.
     */
    static int iconShownMode;
    /** The side of the last exit through tiles 30/63. */
    static int exitSide;
    static boolean flag46;
    static int counter67;
    static int counter68;
    static int counter69;
    static int counter70;
    /**
     * Hit count for code 47 at counter69 0. The first three hits pay 15000 times the count, and
     * later hits pay (count minus 3) times 1000000.
     */
    static int counter71;
    /**
     * Toggled by code 55 and cleared by the forward start of code 53. Code 56 scores only while it
     * is true and then clears it.
     */
    static boolean flag47;
    /**
     * Selects the code 56 branch in modes 0 and 10. A full set of codes 38 to 40 in modes 0, 8 and
     * 10 sets it to 1. Turning any of those switches off, or code 56 case 4, sets it back to 0.
     */
    static int counter72;
    static boolean flag48;
    /**
     * Rising payout for code 56 at counter72 0 and in mode 9. Each mode 0 or 10 payout pays the
     * current value and then adds 100000.
     */
    static int counter73;
    /**
     * Set by code 36 and consumed by code 37, which scores only when it finds the flag set.
     */
    static boolean flag49;
    /**
     * Chooses code 37's payout in modes 0 and 10. At 0 it pays the growing distance, at 1 it steps
     * cycle, and at 5 it pays 1000000 and returns to 0. A full switch set makes it 1, and turning
     * any switch off makes it 0.
     */
    static int counter74;
    /**
     * Growing award for code 37 at counter74 0, also paid in mode 9. Each mode 0 or 10 payout is
     * followed by adding 100000.
     */
    static int counter75;
    /**
     * Chooses the code 60 branch in modes 0 and 10 (0, 9 or 10). Codes 44 to 46 set it to 9 once
     * all three targets are lit, which routes the next code 60 to the multiplier step.
     */
    static int counter76;
    static boolean flag50;
    /**
     * Counts counter76 0 hits of code 60 toward counter78. When it reaches counter78 the game enters
     * mode 4 and counter78 grows by one while counter107 is below 5. counter77 is first zeroed and
     * is then left at 4.
     */
    static int counter77;
    static int counter78;
    static int counter79;
    /**
     * All four entries are cleared when code 60 enters mode 4.
     */
    static boolean[] switches4;
    static boolean flag51;
    /**
     * Branch selector for the forward pass of code 54 (0, 17 or 18). It also gates fireShot(true)
     * in the reverse pass of code 53.
     */
    static int counter80;
    static int counter81;
    static int counter82;
    static int counter83;
    static int counter84;
    /**
     * Multiplier for code 60's 75000-point award. It grows by one on every counter76 0 hit and is
     * never reset in runScript; mode 9 uses it with a floor of 1.
     */
    static int counter85;
    /**
     * Raised by every third gated pass of code 56, capped at 4. It multiplies jackpotBase in code
     * 52's payout.
     */
    static int counter86;
    static boolean flag52;
    /**
     * Active hole mode: 0 is normal, and 12, 13 and 14 are set by codes 56, 54 and 57 to 59. When
     * it is 15 those codes leave it alone and park their value in counter101 instead. Code 52
     * acts on holeMode, then loads counter101 into it and clears counter101, so the pair
     * works as a two-deep stack.
     */
    static int holeMode;
    static int counter88;
    /**
     * Paid by code 51 at holeMode 0 while upgraded is false; counter89 and counter90 each grow
     * by 20000 after every such payout.
     */
    static int counter89;
    static int counter90;
    static long time12;
    static boolean flag53;
    /**
     * Makes code 27 a two-step action. At 0 the next 27 runs the arming pass and sets it to 1; at
     * 1 the next 27 runs the start pass and sets it back to 0.
     */
    static byte code7;
    /**
     * When set, the front two queued messages are drawn together and removed together.
     */
    static boolean flag54;
    static int counter91;
    static boolean flag55;
    static int counter92;
    /**
     * Countdown for codes 57 to 59 in modes 0 and 10. Each hit subtracts one, and the hit that
     * finds it at 1 pays 1000000, pushes holeMode 14 and restarts the count at 15.
     */
    static int counter93;
    static boolean flag56;
    static boolean flag57;
    /**
     * Jackpot base paid by code 52 when upgraded is set. It is multiplied by bitmask in code 60's
     * counter76 9 branch, doubled from the fourth mode 1 hit of code 60 on, and set back to 10000
     * after each payout.
     */
    static int jackpotBase;
    /**
     * Multiplier applied to jackpotBase in code 60. Its value also picks which of actions 20, 21
     * and 22 are lit, and the value 8 sets flag58.
     */
    /**
     * Wait rule for the mover after arrival (0 to 5), tested in state 47 against the message
     * queue, clip completion and tableMode. counter105 is the same rule for the return trip.
     */
    static int counter95;
    static boolean flag58;
    /**
     * Three letter flags shown on icons 29..31; when all three are set, checkCombos raises
     * counter76 to 9.
     */
    /**
     * Lit flags for codes 44, 45 and 46, indexed by code minus 44. Each entry is set only once and
     * is never cleared in runScript.
     */
    static boolean[] switches5;
    /**
     * With flag60 this records the order of codes 53 and 54. 53 followed by 54 is a forward
     * pass (53 sets flag59 and 54 consumes it); 54 followed by 53 is a reverse pass (54 sets
     * flag60 and 53 consumes it). Code 51 clears both.
     */
    static boolean flag59;
    static boolean flag60;
    static int counter96;
    static int counter97;
    static int counter98;
    static int counter99;
    /**
     * Remaining claims per reward column, always three entries, filled by distributeRewards and
     * counted down by claimReward.
     */
    static int[] table4;
    /**
     * Set by scoring in mode 3 (codes 37, 43, 54, 56 and 60) and checked once after the loop to
     * call returnToMenu(true). runScript never clears it.
     */
    static boolean flag61;
    /**
     * Set by code 43 (at counter65 8, or in mode 3 when counter108 is above 0). Code 12 consumes it,
     * pays slot 9 and restarts the level.
     */
    static boolean flag62;
    static int counter100;
    static int[] table5;
    static int counter101;
    static int counter102;
    static int counter103;
    static int counter104;
    /**
     * When both this and flag64 are true, codes 61 and 62 run the pair reward. runScript
     * only reads them, after calling pressKey for a side that is still false.
     */
    static boolean flag63;
    static boolean flag64;
    static int counter105;
    static boolean flag65;
    /**
     * Seven piece flags shown on icons 10..16; checkAllPieces acts only when all seven are true.
     */
    static boolean[] switches6;
    static boolean flag66;
    static boolean flag67;
    static long time13;
    /**
     * Seven medal flags; awardMedal runs its completion steps only once every index 0..6 is set.
     */
    /**
     * Only indices 4 and 6 are read here. While one is false, the next qualifying hit of code 47
     * or code 43 calls awardStage instead of showing the count message.
     */
    static boolean[] switches7;
    static boolean[] switches8;
    static int counter106;
    /**
     * All four entries are cleared when the code 42 counter wraps.
     */
    static boolean[] switches9;
    /**
     * Choices recorded in mode 5. Index 0 holds the target 0 to 2 from codes 44 to 46, index 1
     * holds the raw code 61 or 62, and index 2 holds the switch 0 to 2 from codes 38 to 40. Code
     * 43 sets all three to -1 when it enters mode 5.
     */
    static int[] table6;
    static int counter107;
    static int counter108;
    /**
     * Set to 4 when code 60 enters mode 4 and to 5 when code 43 enters mode 5. Code 12, when not
     * blocked, treats a non-zero value as a running mode, winds it down and zeroes the counter.
     */
    static int counter109;
    static int counter110;
    static int[] table7;
    static int counter111;
    /**
     * While true, code 52 is ignored entirely; every code 50 clears it.
     */
    static boolean flag68;
    /**
     * Routes code 12 to its result path and code 47 to a fixed 15000 award, and enables particles
     * in codes 30 and 63.
     */
    static boolean flag69;
    static int counter112;
    static int counter113;
    static int counter114;
    /**
     * Skips selectOption in codes 32 and 33 and the action calls in 34 and 35, always satisfies the
     * credits match, and adds particles for codes 30, 63 and 57 to 59. Code 12 clears it when
     * winding down mode 7.
     */
    static boolean flag70;
    static int counter115;
    static boolean flag71;
    static int counter116;
    static int counter117;
    static int counter118;
    static boolean flag72;
    static int counter119;
    static int counter120;
    static boolean flag73;
    static int counter121;
    static int counter122;
    static long time14;
    static int counter123;
    static boolean flag74;
    static long time15;
    static boolean flag75;
    static boolean flag76;
    static String label1;
    static String label2;
    static int counter124;
    /**
     * Zero means no popup; showPopup leaves a nonzero code untouched.
     */
    /**
     * Packed flash request: a repeat count in the top 4 bits, a period in tens of ms in the next 4
     * bits and an RGB colour in the low 24 bits.
     */
    static int counter125;
    static long time16;
    /**
     * Countdown in ms. The value -32768 marks it inactive.
     */
    static long time17;
    /**
     * Set to 5000 when code 60 enters mode 4 and when code 43 enters mode 5.
     */
    static long time18;
    /**
     * Both timer arrays have 21 slots; a duration of -1 means off, 0 means run out, and a positive
     * value is a length in milliseconds.
     */
    /**
     * Entry 19 is restarted from 0 with a limit of 150 in code 51.
     */
    static int[] timerElapsed;
    static int[] timerDurations;
    static boolean flag77;
    static int counter126;
    /**
     * Per-glyph flags read by drawGlyphs only while flag77 is set: an unset flag selects image
     * 7 instead of 5.
     */
    static boolean[] switches10;
    static boolean flag78;
    static long time19;
    static boolean flag79;
    /**
     * Indexed with counter40 - 1, so counter40 counts from 1.
     */
    static byte[] buffer3;
    static int counter127;
    static byte[] buffer4;
    static byte[] buffer5;
    static boolean flag80;
    /**
     * A small transition record: [2] holds the kind (0 idle, 1 from setupTransition, 4 from
     * setCountdown), [3] is progress reset to 0, and [0], [1], [4], [5] hold each kind's
     * arguments.
     */
    /**
     * Mover record: entries 0 and 1 are the home coordinates, 2 the phase, 3 a frame counter, and
     * 4 and 5 the target coordinates. Phase 5 and above may also pack a delay above the low three
     * bits.
     */
    static int[] table10;
    static int counter128;
    static String label3;
    static String label4;
    /**
     * The value last shown in the score row, so the row is redrawn only when score differs
     * from it.
     */
    static long time20;
    /**
     * Current mode held by setState; it starts at 0, the default for an int field, because the
     * static initializer never sets it.
     */
    static int brakeMode;
    /**
     * Written only when setState is called with the mode already in force, so it records the
     * repeated mode, not the previous one.
     */
    /**
     * The brakeMode seen on the previous updateState3 call, so a case can tell first entry from a
     * repeat.
     */
    static int previousScreen2;
    static int counter129;
    static int counter130;
    static boolean flag81;
    static int counter131;
    static String label5;
    static String label6;
    static int counter132;
    /**
     * Running score total; addScoreWithBonus never lets it exceed 9999999999 and zeroes it once it
     * does.
     */
    static long score;
    static int counter133;
    static int ballsInPlay;
    /**
     * Unit arrays indexed by unit number. Positions are fixed point with 6 fraction bits, so x >>
     * 6 is in whole units.
     */
    /**
    * Parallel per-entity arrays with the same index meaning. Only slots 0 to ballsInPlay-1 are live,
    * and removal moves the last slot into the gap, so an entity's index can change after
    * removeQueued.
    */
    static int[] table11;
    static int[] table12;
    /**
     * Only index 0 is read. (ballX[0] + 32) >> 6 divides by 64, rounding to nearest, because +
     * binds tighter than >>: for example 100 gives 132 >> 6 = 2 and 95 gives 127 >> 6 = 1.
     */
    /**
     * Unit positions in sub-tile units; (pos + 32) >> 6 gives the nearest tile index.
     */
    /**
     * Entity positions in fixed point with 6 fractional bits; (ballX + 32) >> 6 rounds to the
     * nearest pixel, e.g. 1000 gives 1032 >> 6 = 16.
     */
    /**
     * Positions are fixed point with 6 fraction bits, so adding 32 and shifting right by 6 gives
     * the nearest pixel.
     */
    static int[] ballX;
    static int[] ballY;
    static int[] ballSpeed;
    /**
     * Angles use 256 steps per turn, and 0xff masking wraps them into that range.
     */
    static int[] ballAngle;
    static int[] ballVelX;
    static int[] ballVelY;
    static long[] timestamps4;
    static long[] timestamps5;
    /**
     * Indices waiting for removeQueued; counter135 is how many are pending.
     */
    static int[] table19;
    static int counter135;
    /**
     * Index 0 governs tiles with x up to 120 and tile types 2 to 4, index 1 the tiles past 120 and
     * tile types 5 to 7.
     */
    /**
     * Holds two entries, left and right, each driven by the state machine in updateFlippers.
     */
    static int[] flipperState;
    static int counter136;
    /**
     * Queued commands. runScript reads entries 0 through counter137 minus 1 in order and then
     * sets counter137 to 0.
     */
    /**
     * Queue filled by checkTile, at most 16 entries; command_counter is the next free slot.
     */
    static short[] shortTable3;
    static int counter137;
    /**
     * Last tile type recorded per unit, used to mark a repeat of the same tile in the command
     * queue.
     */
    static char[] chars;
    static int counter138;
    static int counter139;
    /**
     * Output of computeSteer: summed push-out direction from nearby blocking tiles.
     */
    static int counter140;
    static int counter141;
    static int counter142;
    static int[] table21;
    static int[] table22;
    static int[] table23;
    static int[] table24;
    static int[][] matrix1;
    static byte[][] grid1;
    /**
     * Flat x,y pairs; pair i starts at index i*2, and only pairs 1 and 2 are searched for the
     * nearest one.
     */
    static int[] table25;
    static int counter143;
    static int counter144;
    static int counter145;
    static int counter146;
    static boolean flag82;
    static boolean flag83;
    /**
     * Projection parameter written by computeHit, from 0 at the segment start to 256 at its end.
     */
    static int counter147;
    static int counter148;
    static int counter149;
    /**
     * Projection point from computeHit, kept in the coordinate space scaled by 4 (shifted left by
     * 2).
     */
    static int counter150;
    static int counter151;
    static byte[] buffer6;
    static byte[] buffer7;
    static boolean flag84;
    static boolean flag85;
    static long time22;
    /**
     * Each instance gets its own pair of five-slot arrays, unlike the static tables.
     */
    /**
     * Note positions for the two lanes of state 55, in 16.16 fixed point from 0 to the far end of
     * the lane. A value of -1 marks a free entry.
     */
    /**
    * A slot with a negative value is free; readNextFlag claims the first free slot by setting it
    * to 0.
    */
    int[] slots1 = new int[5];
    int[] slots2 = new int[5];
    /**
     * Meter value of state 55, drawn as stacked bars. A value of 7 or more at the end of the round
     * counts as a win.
     */
    int value3 = 0;
    static long time23;
    static long time24;
    /**
     * Amount in 16.16 fixed point added to every live note position on each call of state 55.
     */
    int value4 = 0;
    int value5 = 0;
    int value6;
    int value7;
    /**
     * Three groups of sequences whose steps are -1, 0 or 1. The first two groups hold four
     * sequences each and the third holds five, with lengths from five to nine, so code that walks
     * them must read the length of each inner array.
     */
    int[][][] stepPatterns = {{{-1, 0, 1, -1, 0, -1}, {-1, -1, 0, 0, 1}, {1, 1, 0, 1, 1}, {-1, -1, 0, 1, 0, -1}},
            {{-1, -1, 0, 1, -1, 1, 0}, {1, 1, 1, -1, -1, 0}, {-1, 0, -1, -1, 1, 0}, {-1, 1, 0, 1, 1, -1, 0}},
            {{-1, 1, 1, 1, 1, 0}, {-1, -1, -1, 1, -1, 0}, {1, 1, -1, 1, 1, 0}, {-1, 1, -1, 1, 1, -1},
            {-1, 1, -1, 1, -1, 1, -1, 1, 0}}};
    static byte[] buffer8;
    static byte[] buffer9;
    static boolean flag86;
    static byte code8;
    static byte[] buffer10;
    static byte[] buffer11;
    static byte code9;
    static int counter152;
    static int counter153;
    static boolean flag87;
    static boolean flag88;
    static boolean flag89;
    static byte code10;
    static byte code11;
    /**
     * The backup and restore methods copy indices 1 to 80 only; index 0 is never copied.
     */
    static byte[] buffer12;
    /**
     * State codes read by drawCells: 4 is hidden, 1 draws every frame, 2 blinks, 3 draws once then
     * hides, 8 draws twice then hides, 5 alternates frames via 6, 9 draws once then joins the 5/6
     * cycle via 10, and 7 shows the cursor animation.
     */
    static byte[] cellStates;
    /**
     * Bit 128 marks a cell as part of an active path, 64 as part of an inactive one, and 32 as lit
     * in the path's current phase.
     */
    static byte[] buffer14;
    static int counter154;
    /**
     * Frame list per animation id. updateEvents treats an animation as finished when buffer15[id]
     * reaches layers[id].length - 1.
     */
    /**
    * Indexed as [path][phase][n] and holding cell indices. Negative entries are skipped and a
    * whole phase may be null.
    */
    static byte[][][] layers;
    /**
     * Checked by index before some selectIndex and selectIndexFlag calls, so those calls are
     * skipped once the named entries are set.
     */
    static boolean[] switches11;
    static boolean[] switches12;
    /**
     * Per-cell index into layers[item]; updateSpecial acts only once it reaches that path's
     * last index.
     */
    static byte[] buffer15;
    static long time25;
    static long time26;
    static int counter155;
    /**
     * Grows by 2 per frame from frame 23 of animation 5 and is capped at 110.
     */
    static int counter156;
    /**
     * Timestamp that state 49, state 50 and the result screen measure elapsed time against. It is
     * set to -1 when state 50 finishes.
     */
    static long time27;
    static int counter157;
    static int counter158;
    static int counter159;
    /**
     * Text resources as raw bytes, picked by fixed index and decoded as ISO8859_1 wherever a String
     * is needed.
     */
    /**
     * Text table stored as bytes and decoded with the ISO8859_1 charset whenever it is shown.
     */
    static byte[][] textBytes;
    static int counter160;
    /**
     * Image cache indexed by slot; loadImage fills a slot only while it is null, so clearImage
     * must run before a slot can be reloaded.
     */
    static Image[] images;
    /**
     * Filled by loadMathTables with 257 entries each; sinLookup and cosLookup mask the angle to
     * 0..255, so they never reach index 256.
     */
    static int[] table26;
    static int[] table27;
    static int[] table28;
    /**
     * Lookup table read by lookupScaled; the indices produced there never exceed 255, so it needs
     * at least 256 entries.
     */
    static int[] table29;
    /**
     * Draw-op stream filled by loadPak; readHeader and drawFrame consume it sequentially through
     * value12.
     */
    byte[] drawOps;
    /**
     * Each entry fits in 24 bits, the form that Graphics.setColor(int) takes.
     */
    /**
     * Four colours, indexed by the palette byte of op 1 and by the top two bits (0..3) of each op
     * 2 or op 3 byte.
     */
    int[] palette = {6291456, 16776960, 16736269, 16756778};
    /**
     * Grid size and op count from the current header; value11 counts ops already drawn, and
     * option1 turns true once it reaches value10.
     */
    int value8;
    int value9;
    int value10;
    boolean option1 = false;
    int value11 = 0;
    int value12 = 0;
    int value13;
    int value14 = 0;
    int value15 = 0;
    /**
     * Cell size in pixels and cell pitch; setLayout replaces them, and value20/value21 are cols and
     * rows times the pitch.
     */
    int value16 = 1;
    int value17 = 1;
    int value18 = 2;
    int value19 = 2;
    int value20;
    int value21;
    /**
     * Frame tables: a count byte at value23, then count little-endian 32-bit offsets into
     * drawOps, then one signed jump byte.
     */
    byte[] frameTables;
    /**
     * Cache key for loadPak; it starts empty, so the first load always happens.
     */
    String loadedPak = "";
    int loadedEntry;
    int value23;
    int value24;
    /**
     * Set when the current video clip has finished. Several states poll it and call restartScript
     * until it becomes true.
     */
    boolean clipEnded;
    /**
     * Per font, maps a character code to a glyph frame index, or -1 when the font has no glyph for
     * that code.
     */
    static short[][] shortMatrix1;
    /**
     * Per font: [0] is the gap after each glyph, [1] is the line height, and [2] is the advance
     * for an unmapped code.
     */
    static short[][] shortMatrix2;
    static int counter161;
    static boolean flag90;
    static int counter162;
    static int counter163;
    static int counter164;
    static Player[] players;
    static boolean flag91;
    static int counter165;
    static Player[] altPlayers;
    static long time28;
    /**
     * Shared stream that openResource opens and seekPak positions; loadStage reads it strictly in
     * sequence, so every read must follow the pack layout in order.
     */
    /**
     * Stream shared by all pak reads; every reader consumes bytes from it in sequence after
     * seekEntry has positioned it.
     */
    /**
     * Read sequentially after openResource and selectIndex have positioned it; loadPak and
     * loadFont both depend on that order.
     */
    static InputStream stream;
    static String pakPath;
    static int entryCount;
    static int[] entryOffsets;
    static int headerSize;
    static int[] entrySizes;
    /**
     * Shared scratch value: loadStage uses it as the cell loop index and drawScene as a curve
     * result, so it holds nothing reliable between calls.
     */
    /**
     * Column and row cursors that drawFrame rewrites for every op.
     */
    static int counter168;
    static int counter169;
    static boolean flag92;
    static int[] transforms;
    static boolean flag93;
    static int counter170;
    static boolean flag94;
    private boolean option3 = true;
    static int counter171;
    /**
     * Scroll offset subtracted from map pixels before the play-area origin (12 + 1, 34 + 2) is
     * added in every draw call.
     */
    static int scrollX;
    static int scrollY;
    /**
     * State byte that queueSound sets to 107; it starts at 0 from the static initializer.
     */
    /**
     * 31 is the state that both startCommand and saveState switch into.
     */
    /**
    * Current state; -1 is set after the final save in state 30 and when the splash image fails to
    * load, and values with no case here fall to default and do nothing.
    */
    /**
     * Current state number, tested by the switch in updateState. nextState2 and code13 hold the
     * target states that some cases jump to afterwards.
     */
    /**
     * Current case of updateState2; nextState2 is where the intro, caption and dialog states go
     * next.
     */
    /**
     * Selects which handler tick calls; values in none of its case lists do nothing that frame.
     */
    static byte state;
    /**
     * State to return to after a shared screen: credits, the extra menu and the confirmation screen
     * all read it when they finish.
     */
    static byte code13;
    /**
     * Follow-up state stored by queueSound next to state 107; -1 until the first sound is queued.
     */
    /**
     * Stored just before state is set to 118, as the state to take after it.
     */
    static byte nextState2;
    static boolean flag95;
    static Random random;
    /**
     * Last raw value drawn by randomRange, negated when the draw was negative.
     */
    static int counter174;
    static long frameStart;
    /**
     * Shared drawing context used by every helper below; it starts null, so calling any of them
     * before it is assigned throws NullPointerException.
     */
    /**
     * Shared drawing target for every static helper; it must be set before any of them is called.
     */
    /**
     * Drawing context for every static draw method; it must be assigned before loadStage or any
     * draw call runs.
     */
    static Graphics graphics;
// Minimum duration of the current frame in ms (not positive = no wait).
    long time31;
    static boolean flag96;
    static boolean flag97;
// Time of the previous loop pass, used to detect long pauses.
    public static long time30;
    /**
     * A negative value at index 5, meaning the byte's high bit is set, is the launch condition in
     * code 50.
     */
    /**
    * Per-key input flags read every frame; most screens treat a negative entry as a press, while
    * the help list in state 84 tests for the exact value 1.
    */
    /**
     * Per-key input values. The code treats a negative entry as a one-shot press and a positive
     * entry as a continuing hold; one roulette check looks for exactly 1.
     */
    /**
     * Key readings indexed by key number. The code tests sign and value differently per place:
     * negative to confirm, exactly 1 for lane hits, positive for lane choice.
     */
    // Action state per key index, copied from keyPresses every tick.
    static byte[] keys;
// Press state per key index (positive = held, negative = released, zero = idle).
    static byte[] keyPresses;

    /** JAD keys of the menu of other games: three games, then the operator's page. */
    static String[] urlKeys = {"URL-ASP2", "URL-MDPL", "URL-MNBO", "URL-OPERATOR"};

    static {
        // Runs once when the class loads, before any instance exists. Many fields start at -1,
        // such as time6, counter32, code13, nextState2 and time30, so that value can
        // tell them apart from a real index or time that is zero or more.
        // Minimum frame time of play in ms: frames of a millisecond or two scale to a step of 0,
        // and the ball would never move on a fast host.
        counter1 = 40;
        timestamps1 = new long[7];
        // Twenty-five short values that rise after the first two entries, from 76 up to 156.
        shortTable1 = new short[]{75, 39, 76, 78, 81, 84, 87, 89, 92, 95, 99, 102, 106, 110, 113, 121, 125, 128, 132, 136, 138,
                141, 144, 152, 156};
        // Runs of non-negative values split by -1 markers, so a reader walking this table must
        // treat -1 as a break between runs and not as data.
        shortTable2 = new short[]{0, 1, 2, 3, -1, 4, 5, 6, -1, 8, 9, 10, -1, 11, 12, -1, 13, 14, 15, -1, 16, 17, -1, 18, 19, -1,
                20, 21, -1, 22, 23, 24, 25, 26, -1, 27, 28, -1, 29, 30, -1, 31, 32, -1, 33, 34, 35, -1, 36, 37, -1, 38,
                39, 40, 41, 42, 43, 44, -1, 45, -1, 48, 50, 51, -1, 58, 60, -1, 36, 66, -1, 38, 69};
        buffer2 = new byte[4];
        counter4 = 0;
        counter5 = 10000;
        flag4 = false;
        switches1 = new boolean[4];
        timestamps2 = new long[4];
        table1 = new int[128];
        time1 = 0L;
        flag7 = false;
        counter16 = 0;
        counter17 = 0;
        counter18 = 0;
        flag8 = false;
        flag9 = false;
        counter19 = 0;
        flag10 = false;
        flag11 = false;
        highScores = null;
        texts = null;
        // Every sprite is built here, so the sprite fields are never null during later drawing.
        arrowSprite = new AnimationPlayer();
        sprite2 = new AnimationPlayer();
        sprite3 = new AnimationPlayer();
        sprite4 = new AnimationPlayer();
        sprite5 = new AnimationPlayer();
        sprite6 = new AnimationPlayer();
        sprite7 = new AnimationPlayer();
        sprite8 = new AnimationPlayer();
        sprite9 = new AnimationPlayer();
        sprite10 = new AnimationPlayer();
        sprite11 = new AnimationPlayer();
        sprite12 = new AnimationPlayer();
        sprite13 = new AnimationPlayer();
        sprite14 = new AnimationPlayer();
        sprite15 = new AnimationPlayer();
        sprite16 = new AnimationPlayer();
        sprite17 = new AnimationPlayer();
        sprite18 = new AnimationPlayer();
        sprite19 = new AnimationPlayer();
        tiltCount = 0;
        time6 = -1L;
        easyMode = false;
        needsRedraw = false;
        barDrawn = false;
        flag12 = false;
        counter32 = -1;
        counter33 = 0;
        counter34 = 0;
        counter35 = 1;
        counter36 = 0;
        counter37 = 0;
        counter38 = 0;
        flag13 = false;
        flag14 = false;
        flag15 = false;
        counter39 = 1;
        counter40 = 1;
        flag16 = true;
        counter41 = 0;
        flag17 = false;
        time7 = 0L;
        flag18 = false;
        flag19 = false;
        selectedKind = 0;
        flag21 = false;
        flag22 = false;
        flag23 = false;
        flag24 = false;
        counter43 = 0;
        flag28 = false;
        flag29 = true;
        flag30 = false;
        code4 = 0;
        code5 = 0;
        code6 = 0;
        flag32 = false;
        flag33 = false;
        flag34 = false;
        flag35 = false;
        counter44 = 0;
        // Twelve values, some negative, so code that uses them as coordinates may place items off
        // the left edge.
        table2 = new int[]{-53, -37, 165, 140, 181, 173, -73, -57, 185, 160, 201, 193};
        table3 = new int[]{8511, 6808, 8511, 2553, 3404, 2553, 4255, 4255, 4255, 4255, 4255, 4255, 2553, 2553, 2553};
        // Fifteen switches, the same count as the entries in table3 above, so one index can
        // address both.
        switches2 = new boolean[15];
        switches3 = new boolean[3];
        counter55 = -1;
        flag40 = false;
        switches4 = new boolean[4];
        switches5 = new boolean[3];
        table4 = new int[3];
        table5 = new int[5];
        switches6 = new boolean[7];
        switches7 = new boolean[7];
        switches8 = new boolean[4];
        switches9 = new boolean[4];
        table6 = new int[3];
        table7 = new int[5];
        flag69 = false;
        counter112 = 0;
        flag70 = false;
        counter115 = 0;
        flag71 = false;
        counter116 = 0;
        counter117 = 0;
        flag72 = false;
        counter120 = -1;
        counter121 = 0;
        counter122 = 0;
        time15 = 0L;
        time17 = -32768L;
        time18 = 5000L;
        // timerElapsed and timerDurations are allocated with the same 21 entries.
        timerElapsed = new int[21];
        timerDurations = new int[21];
        flag77 = false;
        counter126 = 0;
        flag78 = false;
        buffer3 = new byte[]{0, 0};
        buffer4 = new byte[81];
        buffer5 = new byte[81];
        flag80 = false;
        table10 = new int[6];
        counter128 = -1;
        counter129 = 0;
        counter130 = 1;
        flag81 = false;
        score = 0L;
        counter133 = 2;
        ballsInPlay = 0;
        table11 = new int[4];
        table12 = new int[4];
        ballX = new int[4];
        ballY = new int[4];
        ballSpeed = new int[4];
        ballAngle = new int[4];
        ballVelX = new int[4];
        ballVelY = new int[4];
        timestamps4 = new long[4];
        timestamps5 = new long[4];
        table19 = new int[4];
        counter136 = 0;
        shortTable3 = new short[16];
        counter137 = 0;
        chars = new char[4];
        counter138 = 2;
        counter139 = 5;
        // Six fixed values; every other table in the block is either all zeros or filled with
        // literal values like this one.
        table25 = new int[]{4224, 20736, 9472, 7808, 8640, 20736};
        buffer6 = new byte[4];
        buffer7 = new byte[4];
        flag84 = false;
        flag85 = false;
        time23 = 0L;
        time24 = 0L;
        flag86 = true;
        code8 = 5;
        code9 = 0;
        counter152 = 0;
        counter153 = 0;
        code10 = 0;
        code11 = 0;
        buffer12 = new byte[116];
        cellStates = new byte[116];
        buffer14 = new byte[116];
        time25 = 0L;
        time26 = 0L;
        counter155 = 0;
        time27 = 0L;
        counter157 = 0;
        counter158 = 0;
        counter159 = 0;
        images = null;
        counter161 = 99;
        flag90 = false;
        counter162 = -1;
        counter163 = -1;
        flag91 = false;
        counter165 = -1;
        // Twenty-one entries: the first eight true, the next twelve false and the last one true.
        boolean[] soundFlags = {true, true, true, true, true, true, true, true, false, false, false, false, false, false, false,
                false, false, false, false, false, true};
        // IMA ADPCM index and step tables
        short[] adpcmIndexTable = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
        // Eighty-nine steps in rising order that end at 32767, the largest short. In IMA ADPCM
        // each 4-bit code adds its index-table value to a running index that is clamped to 0..88
        // before it selects a step here. The index table above repeats its first eight values for
        // codes 8 to 15, so the sign bit of a code never changes the index adjustment.
        short[] adpcmStepTable = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73,
                80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544,
                598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
                3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
                15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
        // WAV header fields: 8 kHz, mono, 8-bit PCM
        byte[] riffTag = {82, 73, 70, 70};
        // The four-byte tags and the multi-byte fields below follow the WAV header layout, where
        // numbers are stored low byte first.
        byte[] waveTag = {87, 65, 86, 69};
        byte[] fmtTag = {102, 109, 116, 32};
        byte[] dataTag = {100, 97, 116, 97};
        byte[] fmtChunkSize = {16, 0, 0, 0};
        byte[] audioFormat = {1, 0};
        byte[] channelCount = {1, 0};
        byte[] sampleRate = {64, 31, 0, 0};
        byte[] byteRate = {64, 31, 0, 0};
        byte[] blockAlign = {1, 0};
        byte[] bitsPerSample = {8, 0};
        time28 = -1L;
        // Permutation of 0..7 that swaps 1 and 2, 4 and 5, and 6 and 7 and keeps 0 and 3. Looking
        // a value up twice gives the value back: transforms[transforms[1]] is transforms[2], which is 1.
        transforms = new int[]{0, 2, 1, 3, 5, 4, 7, 6};
        flag93 = false;
        counter170 = 0;
        flag94 = true;
        state = 0;
        code13 = -1;
        nextState2 = -1;
        flag95 = false;
        random = null;
        counter174 = 0;
        // Left null here and assigned only outside the initializer; the drawing helpers depend on
        // that assignment.
        graphics = null;
        flag96 = true;
        flag97 = true;
        time30 = -1L;
        keys = new byte[23];
        keyPresses = new byte[23];
    }

    /**
     * Sets a new mode and asks for a redraw, or records a repeat. For example, with brakeMode 2,
     * setState(5) makes brakeMode 5 and sets needsRedraw, and a second setState(5) only copies 5
     * into previousScreen2 and leaves needsRedraw alone.
     */
    private static void setState(int t) {
        if (t == brakeMode) {
            previousScreen2 = brakeMode;
            return;
        }
        brakeMode = t;
        needsRedraw = true;
    }

    // Quadratic ease-out of |p_mulFactor| on a 2^p_power scale, keeping the sign
    private static int computeCurve(int p_mulFactor, int p_power) {
        // Zero takes the -1 sign, but the formula gives 0 for x = 0, so the result is still 0.
        int sign = (p_mulFactor > 0) ? 1 : -1;
        int x = Math.abs(p_mulFactor);
        // Example with p_power 8: roll is 256 and x is 64, so delta1 is 192, its square 36864
        // shifted right by 8 is 144, and the result is 256 - 144 = 112. Input 256 gives 256, so
        // the curve rises fast and flattens near roll.
        int roll = 1 << p_power;
        int delta1 = roll - x;
        int delta2 = delta1 * delta1;
        // For x between 0 and roll the result stays between 0 and roll. With p_power at most 15,
        // delta1 is at most 32768 and its square fits in an int; larger powers can overflow delta2
        // when x is small.
        int delta3 = roll - (delta2 >> p_power);
        return delta3 * sign;
    }

    /**
     * Resets the clip to the whole 240 by 294 canvas, undoing any narrower clip such as the play
     * area or the score strip.
     */
    static void clipFullScreen() {
        graphics.setClip(0, 0, 240, 294);
    }

    /**
     * The clip is reset first so the fill is not cut off by a clip left by earlier drawing.
     */
    private static void fillScreen(int color) {
        clipFullScreen();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 294);
    }

    /**
     * The play area runs from x 13 to 227 and from y 36 to 286, leaving a 36-pixel strip at the
     * top and margins on the sides and bottom.
     */
    static void clipPlayArea() {
        graphics.setClip(13, 36, 214, 250);
    }

    /**
     * Clips before filling, so later drawing stays inside the play area until the clip is changed
     * again.
     */
    private static void fillPlayArea(int color) {
        clipPlayArea();
        graphics.setColor(color);
        graphics.fillRect(13, 36, 214, 250);
    }

    /**
     * Draws the number right-aligned against x = 240, twelve pixels per character, at y = 6.
     */
    private static void drawScore(long displayScore) {
        String strDisplayScore = (new Long(displayScore).toString());
        // Clips to the top strip, 34 pixels high, so digits cannot spill into the play area below;
        // the clip is left set after the method returns.
        graphics.setClip(0, 0, 240, 34);
        for (int k = 0; k < strDisplayScore.length(); k++) {
            // The sprite frame is 5 plus the digit value. For 305 the string length is 3, so '3'
            // goes at x 204, '0' at 216 and '5' at 228 with frames 8, 5 and 10. A leading minus
            // sign gives Character.digit a result of -1, which selects frame 4.
            arrowSprite.drawSprite(240 - (strDisplayScore.length() - k) * 12, 6, 2, 3,
                    5 + Character.digit(strDisplayScore.charAt(k), 10), 0);
        }
    }

    /**
     * Records a sound and the state to go to after it, then switches state to 107. Both arguments
     * are cast to byte, so values outside -128..127 wrap around.
     */
    private static void queueSound(int sound, int next) {
        // In easy mode nothing is recorded, so the caller's state transition does not happen
        // either.
        if (easyMode) {
            return;
        }
        selectedKind = (byte) sound;
        // state and nextState2 are set together, so whatever reads state 107 finds the follow-up
        // state already in place.
        state = 107;
        nextState2 = (byte) next;
        barDrawn = false;
    }

    /*
     * Keeps a game's shared state in static fields and offers the helpers a frame loop uses on it:
     * walks along an entity's heading, a particle burst effect, a text queue whose entries carry style
     * prefixes, millisecond timers, snapshots of cells and flags, and entity placement. Most helpers
     * only change static state rather than draw. Particle effects need initParticles before
     * updateParticles is called once per frame with the elapsed time. Timers need startTimer before
     * updateTimers runs each frame. restoreCells reads what backupCells last copied.
     */

    // Walks along the entity's heading until the probe stops, three times in a row
    private static void traceRay(int index, int x, int y, int mode) {
        // Each probe moves by the cosine and sine of the entity's angle, so a walk stops at the
        // first position, in steps of these sizes, where probeCell returns 0.
        int stepX = cosLookup(ballAngle[index]);
        int stepY = sinLookup(ballAngle[index]);
        while (checkTile(table12[index], x, y, index) != 0) {
            x += stepX;
            y += stepY;
        }
        // Between walks the beam phase is lowered: for mode 2 counter139 becomes 6 and then 5,
        // otherwise counter138 becomes 3 and then 2, so each later walk runs with a different phase
        // value set.
        if (mode != 2) {
            counter138 = 3;
        } else {
            counter139 = 6;
        }
        while (checkTile(table12[index], x, y, index) != 0) {
            x += stepX;
            y += stepY;
        }
        if (mode != 2) {
            counter138 = 2;
        } else {
            counter139 = 5;
        }
        while (checkTile(table12[index], x, y, index) != 0) {
            x += stepX;
            y += stepY;
        }
        // The result is placed in counter2 and counter3 rather than returned, so callers must read
        // those fields before another traceRay overwrites them.
        counter2 = x;
        counter3 = y;
    }

    /**
     * Either index may be negative to skip that part. The optional layer clear and HUD reset come
     * first, then the title, then the text, all read from textBytes as ISO-8859-1.
     */
    private static void showMessages(boolean clear, boolean resetHud, int textIndex, int titleIndex) {
        if (clear) {
            fillScreen(0);
        }
        if (resetHud) {
            drawScene(false);
            clearTopBar();
        }
        if (titleIndex >= 0) {
            try {
                showHeader(new String(textBytes[titleIndex], "ISO8859_1"));
            } catch (UnsupportedEncodingException e) {
                // encoding is always present on the device
            }
        }
        if (textIndex >= 0) {
            try {
                drawLabel(new String(textBytes[textIndex], "ISO8859_1"), false);
                return;
            } catch (UnsupportedEncodingException e) {
                return;
            }
        }
    }

    private static boolean startCommand(int command) {
        // Refuses and returns false while keys[14] is zero or positive, unless
        // flag92 is set; a negative byte such as -1 allows the command.
        if (keys[14] >= 0 && !flag92) {
            return false;
        }
        // Switches to state 31 with code1 0 and counter32 1, so state 33 resumes state code2,
        // then copies the seven scratch registers into timestamps1 so their values at the moment
        // of the switch are kept while other methods reuse them.
        code2 = (byte) command;
        state = 31;
        code1 = 0;
        counter32 = 1;
        timestamps1[0] = counter20;
        timestamps1[1] = counter21;
        timestamps1[2] = counter22;
        timestamps1[3] = counter23;
        timestamps1[4] = counter24;
        timestamps1[5] = counter25;
        timestamps1[6] = time5;
        return true;
    }

    private static void saveState() {
        // Unlike startCommand, remembers the state being left in code3 and sets
        // needsRedraw, and it does not snapshot the scratch registers.
        code3 = state;
        state = 31;
        code1 = 0;
        needsRedraw = true;
    }

    // Darkens the play area with a checkerboard of single pixels
    private static void drawDither() {
        // A pixel is drawn when both coordinates are even or both are odd, which means x + y is
        // even. For (3, 53) the second test passes, and for (3, 52) neither does. drawRect with
        // zero width and height draws one pixel, and coverage is columns 0 to 239 and rows 51 to
        // 293.
        graphics.setColor(0, 0, 0);
        clipPlayArea();
        for (int px = 0; px < 240; px++) {
            for (int py = 51; py < 294; py++) {
                if ((px & 1) == 0 && (py & 1) == 0) {
                    graphics.drawRect(px, py, 0, 0);
                }
                if ((px + 1 & 1) == 0 && (py + 1 & 1) == 0) {
                    graphics.drawRect(px, py, 0, 0);
                }
            }
        }
    }

    private static void initParticles(int x, int y, int width, int height, int startColor, int endColor,
            boolean onMap, int duration, int angleFrom, int angleTo, int gravity, int streaks) {
        // Only the header is written. Slot 0 set to 0 means no particles have been emitted yet,
        // and slot 1 becomes the remaining emission time in the same units as the delta given to
        // updateParticles.
        counter12 = gravity;
        table1[0] = 0;
        table1[1] = duration;
        table1[2] = x;
        table1[3] = y;
        table1[4] = x + width;
        table1[5] = y + height;
        table1[12] = onMap ? 1 : 0;
        // Colours are split into red, green and blue so each channel can be blended separately;
        // 0xff8000 gives 255, 128 and 0.
        table1[6] = (startColor & 0xff0000) >> 16;
        table1[7] = (startColor & 0xff00) >> 8;
        table1[8] = startColor & 0xff;
        table1[9] = (endColor & 0xff0000) >> 16;
        table1[10] = (endColor & 0xff00) >> 8;
        table1[11] = endColor & 0xff;
        // Degrees become steps of a 256-step circle: 90 maps to 64 and 360 to 256, and integer
        // division drops fractions, so 100 maps to 71.
        table1[13] = angleFrom * 256 / 360;
        table1[14] = angleTo * 256 / 360;
        table1[15] = streaks;
    }

    // Header in slots 0..15, then 7 ints per particle: x, y, vx, vy, age, lifetime, size
    private static void updateParticles(int delta) {
        // A remaining time of zero means no effect is running, so nothing is drawn.
        if (table1[1] == 0) {
            return;
        }
        // A top edge above y 34 means the effect reaches the status strip, which is repainted
        // before particles are drawn over it. In state 67 or on screen 13, the strip is instead
        // painted black on alternate rows.
        if (table1[3] < 34) {
            if (state != 67 && brakeMode != 13) {
                clearTopBar();
            } else {
                graphics.setClip(0, 0, 240, 34);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 2);
                for (int line = 0; line < 17; line++) {
                    graphics.fillRect(2, 2 + line * 2 + 1, 240, 1);
                }
                graphics.fillRect(0, 32, 240, 2);
            }
        }
        // A negative value is the end marker set on the frame that used up the time. It switches
        // the effect off without drawing particles, after the status strip has already been
        // repainted above.
        if (table1[1] < 0) {
            table1[1] = 0;
            return;
        }
        // Capping delta at 100 limits how far particles move and age in one slow frame.
        if (delta > 100) {
            delta = 100;
        }
        table1[1] -= delta;
        // Exactly 0 is turned into -1 so that both the exact case and an overshoot such as 30 - 50
        // = -20 reach the negative branch on the next call.
        if (table1[1] == 0) {
            table1[1] = -1;
        }
        counter20 = table1[0];
        // New particles are added only while time remains and at most 11 exist. The burst is
        // trimmed so the pool never passes 16; for example, 11 existing particles and a roll of 8
        // give 16 - 11 = 5.
        if (counter20 < 16 && table1[1] > 0 && counter20 + 4 < 16) {
            counter21 = randomRange(4, 9);
            if (counter21 + counter20 >= 16) {
                counter21 = 16 - counter20;
            }
            table1[0] += counter21;
            // The angular step in 8.8 fixed point spreads the burst evenly from angleFrom to
            // angleTo. From 0 to 64 with 5 particles gives (64 << 8) / 4 = 4096, so particles are
            // 16 angle steps apart.
            counter23 = (table1[14] - table1[13] << 8) / (counter21 - 1);
            counter24 = table1[13];
            // Every particle in one burst starts from a single random point inside the rectangle,
            // stored shifted left by 7 to keep fractional positions.
            counter25 = randomRange(table1[2], table1[4] + 1) << 7;
            time5 = randomRange(table1[3], table1[5] + 2) << 7;
            for (int p = 0; p < counter21; p++) {
                int base = 16 + (counter20 + p) * 7;
                table1[base + 0] = counter25;
                table1[base + 1] = (int) time5;
                // Speed times cosine or sine gives a velocity in the same shifted units. Each
                // particle also gets a random lifetime and a size that fillRect reads back.
                int speed = randomRange(300, 800);
                table1[base + 2] = cosLookup(counter24 >> 8) * speed;
                table1[base + 3] = sinLookup(counter24 >> 8) * speed;
                counter24 += counter23;
                table1[base + 4] = 0;
                table1[base + 5] = randomRange(300, 1000);
                table1[base + 6] = randomRange(1, 3);
            }
        }
        counter20 = table1[0];
        if (table1[3] < 34) {
            graphics.setClip(0, 0, 240, 34);
        } else {
            clipPlayArea();
        }
        // Only the first table1[0] records are visited. An age of -1 marks a dead particle
        // that is skipped but keeps its slot, since the count only falls when initParticles resets
        // it.
        for (int p = 0; p < counter20; p++) {
            int base = 16 + p * 7;
            if (table1[base + 4] != -1) {
                // Age over lifetime, as a 0 to 255 fraction, drives a linear colour blend. Halfway
                // through, at 128, a red channel going from 200 to 0 gives 200 + (-200 * 128 >> 8)
                // = 100.
                counter22 = (table1[base + 4] << 8) / table1[base + 5];
                if (counter22 < 0) {
                    counter22 = 0;
                }
                counter22 &= 0xff;
                counter23 = table1[6] + ((table1[9] - table1[6]) * counter22 >> 8);
                counter24 = table1[7] + ((table1[10] - table1[7]) * counter22 >> 8);
                counter25 = table1[8] + ((table1[11] - table1[8]) * counter22 >> 8);
                graphics.setColor(counter23, counter24, counter25);
                // Gravity is added to the vertical velocity every frame, scaled by frameStep,
                // before the step is computed; the short cast keeps the increment within 16 bits.
                table1[base + 3] += (short) ((counter12 << 7) * frameStep >> 12);
                counter25 = table1[base + 2] * frameStep >> 12;
                time5 = table1[base + 3] * frameStep >> 12;
                // Positions are shifted back to pixels. For map-anchored effects, each point is
                // then offset by the camera and scaled by 216/176 into screen space.
                counter23 = table1[base + 0] >> 7;
                counter24 = table1[base + 1] >> 7;
                if (table1[12] == 1) {
                    counter23 = (counter23 - scrollX + 12 + 1) * 216 / 176;
                    counter24 = (counter24 - scrollY + 34 + 2) * 216 / 176;
                }
                if (table1[15] == 1) {
                    // A streak is a line drawn back along the motion, clamped to 5 pixels using
                    // intSqrt of the squared length. A step of (6, 8) has length 10 and becomes
                    // (3, 4).
                    int tailX = counter25 >> 7;
                    int tailY = (int) (time5 >> 7);
                    int length;
                    if ((length = lookupScaled(tailX * tailX + tailY * tailY)) > 5) {
                        tailX = tailX * 5 / length;
                        tailY = tailY * 5 / length;
                    }
                    graphics.drawLine(counter23, counter24, counter23 - tailX, counter24 - tailY);
                } else {
                    graphics.fillRect(counter23, counter24, table1[base + 6], table1[base + 6]);
                }
                table1[base + 0] += counter25;
                table1[base + 1] += time5;
                // A particle also dies once either coordinate goes negative, not only when its age
                // reaches its lifetime.
                if (table1[base + 0] >= 0 && table1[base + 1] >= 0) {
                    table1[base + 4] += delta;
                    if (table1[base + 4] >= table1[base + 5]) {
                        table1[base + 4] = -1;
                    }
                } else {
                    table1[base + 4] = -1;
                }
            }
        }
        if (table1[3] < 34) {
            // After drawing into the status strip, its border columns 0 and 239 are repainted
            // black.
            drawFrameBorder(false);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 1, 34);
            graphics.fillRect(239, 0, 1, 34);
        }
    }

    private static void showBanner(String title, String text, int duration) {
        // Only stores the banner and raises both flags; nothing is drawn here.
        label1 = title;
        label2 = text;
        counter124 = duration;
        flag75 = true;
        flag76 = true;
    }

    // Packs kind, tenths and value into one int; ignored while a popup is pending
    private static void showPopup(int kind, int amount, int value) {
        if (counter125 != 0) {
            return;
        }
        // Kind goes in the top four bits, the amount rounded up to tens in the next four, and the
        // low 24 bits of value below them. Kind 2, amount 25 and value 500 give (2 << 28) | (3 <<
        // 24) | 500, and time16 records when this happened.
        counter125 = kind << 28 | (amount + 9) / 10 << 24 | value & 0xffffff;
        time16 = time4;
    }

    private static boolean countdown(int action, int value, int high) {
        // Action 0 loads the value, action 1 asks whether it has reached zero or below, and any
        // other action forces it to -32768 so the next action 1 answers true. Only the low 30 bits
        // of value are kept, so value 5000 with high 0 stores 5000. This method never decreases
        // the value itself.
        if (action == 0) {
            time17 = value & 0x3fffffff;
            time17 |= (long) (high << 30);
            return false;
        }
        if (action == 1) {
            if (time17 <= 0L) {
                return true;
            }
            return false;
        }
        time17 = -32768L;
        return false;
    }

    private static void resetTimers() {
        // Sets every slot to off (-1) with no elapsed time, using the shared counter171 field as
        // the loop counter.
        for (counter171 = 0; counter171 < 21; counter171++) {
            timerElapsed[counter171] = 0;
            timerDurations[counter171] = -1;
        }
    }

    // Seconds, or -1 for a timer that never runs out
    private static void startTimer(int slot, int seconds) {
        // Converts seconds to milliseconds: 2 becomes 2000, which runs out after 40 updates at a
        // frameMillis of 50. Starting with 0 seconds stores 0, so the timer reads as already done.
        if (seconds != -1) {
            seconds *= 1000;
        }
        timerElapsed[slot] = 0;
        timerDurations[slot] = seconds;
    }

    private static void resetModeCounter() {
        if (tableMode == 0) {
            counter33 = 0;
        }
    }

    private static boolean isTimerOff(int slot) {
        // True for the -1 set by resetTimers or by startTimer(slot, -1).
        if (timerDurations[slot] == -1) {
            return true;
        }
        return false;
    }

    private static boolean isTimerDone(int slot) {
        // Stays true after expiry until the slot is started again, because updateTimers skips
        // slots at 0.
        if (timerDurations[slot] == 0) {
            return true;
        }
        return false;
    }

    private static void updateTimers() {
        for (counter171 = 0; counter171 < 21; counter171++) {
            // Off and finished slots are skipped, so elapsed time stops counting once a timer runs
            // out.
            if (timerDurations[counter171] != -1 && timerDurations[counter171] != 0) {
                timerElapsed[counter171] += frameMillis;
                if (timerElapsed[counter171] >= timerDurations[counter171]) {
                    timerDurations[counter171] = 0;
                }
            }
        }
        // counter110 grows on every call, whatever the timer slots hold.
        counter110 += frameMillis;
    }

    private static void setTarget(int target) {
        // While easyMode is set, new targets are dropped, not queued.
        if (easyMode) {
            return;
        }
        counter56 = target;
    }

    private static void addMessage(String text, boolean clear) {
        addMessageForced(text, clear, false);
    }

    private static void addMessageForced(String text, boolean clear, boolean force) {
        // force bypasses flag18, so forced text is queued even while messages are muted.
        if (!flag18 || force) {
            pushMessage(text, clear);
        }
    }

    private static void pushMessage(String text, boolean clear) {
        // On screens 1 and 6 this also raises flag7. New text always goes to the end of the
        // queue, and the scroll position returns to 0 after each add.
        if (brakeMode == 1 || brakeMode == 6) {
            flag7 = true;
        }
        if (clear) {
            clearMessages();
        }
        queue.insertElementAt(text, queue.size());
        counter58 = 0;
    }

    private static void showDialog(String title, String text, int mode) {
        // Replaces the queue with exactly two entries, the title unchanged and the text
        // lowercased, and clears flag77 first.
        flag77 = false;
        queue.removeAllElements();
        queue.insertElementAt(title, queue.size());
        queue.insertElementAt(text.toLowerCase(), queue.size());
        counter58 = 0;
        counter91 = mode;
        flag54 = true;
    }

    private static void clearMessages() {
        queue.removeAllElements();
    }

    static String getString(int index) {
        try {
            return new String(textBytes[index], "ISO8859_1");
        } catch (UnsupportedEncodingException e) {
            // Returns an empty string if the encoding is missing, so a failed conversion never
            // yields null.
            return new String("");
        }
    }

    private static void startMarker() {
        flag78 = true;
        time19 = frameStart;
    }

    private static void loadSlotSprite(int sprite) {
        buffer3[counter40 - 1] = (byte) sprite;
        // Dropping the reference to image 17 and requesting collection before loading lets the old
        // sprite be freed, so both sprites need not be held at once.
        images[17] = null;
        System.gc();
        loadImage("/SPRITE.pak", 17, 11, sprite);
    }

    private static void showChoice(String text, int count, boolean[] enabled) {
        // The queue is emptied first. If messages are muted, the choice text is then not added,
        // but counter126 and switches10 are still set; the enabled array is kept by reference.
        queue.removeAllElements();
        addMessage(new StringBuffer().append("!.").append(text).toString(), true);
        counter126 = count;
        switches10 = enabled;
    }

    private static void addSpeech(String text, boolean clear, boolean alternate) {
        addSpeechLine(text, clear, alternate, false);
    }

    private static void addSpeechLine(String text, boolean clear, boolean alternate, boolean force) {
        addSpeechStyled(text, clear, alternate, force, false);
    }

    private static void addSpeechStyled(String text, boolean clear, boolean alternate, boolean force,
            boolean boxed) {
        addSpeechFull(text, clear, alternate, force, boxed, false);
    }

    // The two-character prefix selects the message style
    private static void addSpeechFull(String text, boolean clear, boolean alternate, boolean force,
            boolean boxed, boolean dotted) {
        StringBuffer buffer;
        String prefix;
        // dotted makes the second prefix character '.', otherwise it is '_'. The first character
        // is '|' for boxed, '&' for alternate and '@' otherwise, and boxed wins when both flags
        // are set.
        if (dotted) {
            if (boxed) {
                buffer = new StringBuffer();
                prefix = "|.";
            } else if (alternate) {
                buffer = new StringBuffer();
                prefix = "&.";
            } else {
                buffer = new StringBuffer();
                prefix = "@.";
            }
        } else if (boxed) {
            buffer = new StringBuffer();
            prefix = "|_";
        } else if (alternate) {
            buffer = new StringBuffer();
            prefix = "&_";
        } else {
            buffer = new StringBuffer();
            prefix = "@_";
        }
        addMessageForced(buffer.append(prefix).append(text).toString(), clear, force);
    }

    private static void addPrompt(String text, boolean clear, int span) {
        addPromptStyled(text, clear, span, false);
    }

    private static void addPromptStyled(String text, boolean clear, int span, boolean dotted) {
        // counter127 is always odd, 1 + 2 * span, so span 2 gives 5.
        counter127 = 1 + 2 * span;
        StringBuffer buffer;
        String prefix;
        if (dotted) {
            buffer = new StringBuffer();
            prefix = "[.";
        } else {
            buffer = new StringBuffer();
            prefix = "[_";
        }
        addMessage(buffer.append(prefix).append(text).toString(), clear);
    }

    private static void addQuestion(String text, boolean clear) {
        // Clears flag79 before the "?." entry is queued.
        flag79 = false;
        addMessage(new StringBuffer().append("?.").append(text).toString(), clear);
    }

    private static void addPlaceholderPrompt(boolean clear, int span) {
        counter127 = 1 + 2 * span;
        addMessage("[_#Cdummy", clear);
        // Queues a fixed text and marks flag6 so the placeholder can be recognised
        // later.
        flag6 = true;
    }

    private static void addNotice(String text, boolean clear, int span) {
        counter127 = 1 + 2 * span;
        addMessage(new StringBuffer().append("~_").append(text).toString(), clear);
    }

    private static void addEmphasis(String text, boolean clear, boolean strong) {
        StringBuffer buffer;
        String prefix;
        if (strong) {
            buffer = new StringBuffer();
            prefix = "%.";
        } else {
            buffer = new StringBuffer();
            prefix = "*.";
        }
        addMessage(buffer.append(prefix).append(text).toString(), clear);
    }

    private static void addLabeledEmphasis(String label, String text, String style, boolean clear,
            boolean strong) {
        StringBuffer buffer;
        String prefix;
        if (strong) {
            buffer = new StringBuffer();
            prefix = "]%.";
        } else {
            buffer = new StringBuffer();
            prefix = "]*.";
        }
        // The label's length is written as decimal digits ahead of the style and label, which lets
        // the label be split from the text. A 3-character label with strong false starts with
        // "]*.3".
        addMessage(buffer.append(prefix).append(label.length()).append(style).append(label).append(text)
                .toString(), clear);
    }

    private static void setFlag(int flag) {
        setFlagChecked(flag, false);
    }

    private static void setFlagChecked(int flag, boolean notify) {
        activateCell(flag);
        // flag40 is raised only when notify is true, and setFlag always passes false.
        if (notify) {
            flag40 = true;
        }
    }

    private static void clearFlag(int flag) {
        deactivateCell(flag);
    }

    private static void applyCellAction(int cell, int action) {
        // Actions 0 to 6 each call one cell setter, with action 3 going through setCellMode with
        // mode 2; any other action does nothing.
        switch (action) {
            case 0:
                markState1(cell);
                return;
            case 1:
                markState4(cell);
                return;
            case 2:
                markState3(cell);
                return;
            case 3:
                markState2(cell, 2);
                return;
            case 4:
                markState8(cell);
                break;
            case 5:
                markState5(cell);
                return;
            case 6:
                markState9(cell);
                return;
            default:
                break;
        }
    }

    private static void applyCellMode(int cell, int mode) {
        markState2(cell, mode);
    }

    private static void backupCells() {
        // Copies cells 1 to 80 and every flag so that restoreCells can roll them back.
        for (counter20 = 1; counter20 < 81; counter20++) {
            buffer4[counter20] = cellStates[counter20];
            buffer5[counter20] = buffer12[counter20];
        }
        for (counter20 = 0; counter20 < counter154; counter20++) {
            switches12[counter20] = switches11[counter20];
        }
    }

    // Without restoreAll a fixed set of cells and flags 1 and 2 keep their current values
    private static void restoreCells(boolean restoreAll) {
        for (counter20 = 1; counter20 < 81; counter20++) {
            if (restoreAll || counter20 != 54 && counter20 != 55 && counter20 != 56 && counter20 != 29
                    && counter20 != 30 && counter20 != 31 && counter20 != 33 && counter20 != 34) {
                cellStates[counter20] = buffer4[counter20];
                buffer12[counter20] = buffer5[counter20];
            }
        }
        for (counter20 = 0; counter20 < counter154; counter20++) {
            // Flags are rebuilt through clearFlagBit and setFlagBit rather than copied, so the
            // same bit methods run for restored flags as for live changes.
            if (restoreAll || counter20 != 1 && counter20 != 2) {
                deactivateCell(counter20);
                if (switches12[counter20]) {
                    activateCell(counter20);
                }
            }
        }
        // When timer slot 2 is off and flag62 is not set, cell 9 gets action 1 after
        // every restore.
        if (timerDurations[2] == -1 && !flag62) {
            applyCellAction(9, 1);
        }
    }

    private static boolean isCellOpen(int cell) {
        // Only state 4 counts as closed; every other state, including 1, returns true.
        if (cellStates[cell] == 4) {
            return false;
        }
        if (cellStates[cell] == 1) {
            return true;
        }
        return true;
    }

    // The number of balls in play
    private static int getBallCount() {
        return ballsInPlay;
    }

    private static void releaseBall(int index) {
        // The spawn time is recorded and flag8 is cleared even when placement is deferred.
        flag74 = true;
        time15 = frameStart;
        flag8 = false;
        // While a reset is deferred, only flag80 is set; resetPlayer calls releaseBall
        // when it sees that flag.
        if (flag10) {
            flag80 = true;
            return;
        }
        flag80 = false;
        // Places the entity at a fixed point with an absolute velocity of 0 horizontally and
        // -44800 vertically, replacing any earlier motion.
        ballX[index] = 13184;
        ballY[index] = 21568;
        setVelocity(index, 0, -44800, true);
        // Mode 1 triggers no effect; mode 9 and all other modes pass different effect arguments.
        if (tableMode != 1) {
            int effectId;
            int effectArg;
            int effectValue;
            if (tableMode == 9) {
                effectId = 13;
                effectArg = 10;
                effectValue = 95;
            } else {
                effectId = 9;
                effectArg = 1;
                effectValue = 50;
            }
            playMusic(effectId, effectArg, effectValue);
        }
    }

    // Takes ball index out of play at once: queued for removal, then removed.
    private static void removeBall(int index) {
        queueRemoval(index);
        removeQueued();
    }

    // Brings ball index's speed and angle in step with its velocity, and the view with the balls.
    private static void refreshEntity(int index) {
        velocityToPolar(index);
        updateControls();
    }

    // While an event runs the reset is only remembered
    private static void resetPlayer(boolean withView) {
        if (counter55 != -1) {
            flag10 = true;
            flag11 = withView;
            return;
        }
        // Entity 0 is placed at a fixed point, and the view is reset only when asked.
        addEntry(0, 0, 12224, 21184, 0, 0);
        if (withView) {
            resetBallState();
        }
        // A respawn deferred earlier is carried out now and sets the velocity itself; otherwise
        // entity 0 is stopped.
        if (flag80) {
            releaseBall(0);
            return;
        }
        setVelocity(0, 0, 0, true);
    }

    private static int addBall() {
        // Adds a ball at the same start point as resetPlayer and returns its index, the ball
        // count minus one. With 3 balls it returns 2 and sets flag53, so that the round closes
        // once one ball is left; with 1 ball it returns 0 and leaves flag53 alone.
        addEntry(0, 0, 12224, 21184, 0, 0);
        if (ballsInPlay > 1) {
            flag53 = true;
        }
        return ballsInPlay - 1;
    }

    private static void setVelocity(int index, int velX, int velY, boolean absolute) {
        // absolute replaces both components, otherwise they are added; velocityToPolar runs in
        // both cases.
        if (absolute) {
            ballVelX[index] = velX;
            ballVelY[index] = velY;
        } else {
            ballVelX[index] += velX;
            ballVelY[index] += velY;
        }
        velocityToPolar(index);
    }

    private static void divideSpeed(int index, int divisor) {
        // Integer division truncates toward zero, so 7 / 2 gives 3, and a divisor of 0 throws
        // ArithmeticException.
        ballSpeed[index] /= divisor;
        polarToVelocity(index);
    }

    private static void spawnEntity(int type, int x, int y, int angle) {
        // Defaults owner to -1 and passes 0 as the last argument of spawnEntityFull.
        spawnEntityWith(type, x, y, angle, -1);
    }

    private static void spawnEntityWith(int type, int x, int y, int angle, int owner) {
        setupTransition(type, x, y, angle, owner, 0);
    }

    /*
     * A game canvas whose shown helpers keep nearly all play state in static fields shared by every
     * method, so any call can change what later calls see. Points flow through addScoreWithBonus,
     * which applies the jackpot and blocked multipliers, raises the extra-ball threshold and handles
     * ten-digit overflow. resetGame sets whole-game defaults and resetBallState sets per-ball
     * defaults. applyMenuAction, updateMenuItems and refreshItems keep reward fields and indicator
     * states (via dispatchAction) in step. nextLevel switches the active player and depends on the
     * persist and refresh calls running in their shown order.
     */

	/**
	 * Returns early while slot [2] is non-zero, so a transition or countdown already running is
	 * never replaced. counter117 changes only when nextSpriteVal is exactly -1; any other value,
	 * such as the -2 from startEvent, leaves it as it was. counter120 is always overwritten.
	 */
	private static void setupTransition(int startX, int startY, int spanW, int spanH, int nextSpriteVal, int flyVal) {
		if (table10[2] != 0) return;
		table10[0] = startX;
		table10[1] = startY;
		table10[2] = 1;
		table10[3] = 0;
		table10[4] = spanW;
		table10[5] = spanH;
		sprite4.sheetIndex = 8;
		sprite4.imageIndex = 17;
		sprite4.setAnimation(2);
		if (nextSpriteVal == -1) counter117 = nextSpriteVal;
		counter120 = flyVal;
	}

	private static void startCountdown(int count, int delay) {
		setCountdown(count, delay, 0);
	}

	/**
	 * Unlike setupTransition this overwrites the record without checking slot [2], so it replaces
	 * any running transition. startCountdown passes type 0.
	 */
	private static void setCountdown(int count, int delay, int type) {
		table10[2] = 4;
		table10[4] = count;
		table10[5] = delay;
		table10[3] = 0;
		counter119 = type;
	}

	private static void refreshView() {
		resetTimers();
	}

	private static void setSlot(int slot, int value, int flag) {
		playMusic(slot, value, flag);
	}

	private static void setSlotDelayed(int slot, int value, int delay) {
		playSfx(slot, 100, delay);
	}

	private static void setPhase(int phase) {
		// counter55 goes to -1 whenever a new counter54 is set.
		counter55 = -1;
		counter54 = phase;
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
		if (useBonus && counter100 != 0) {
			if (counter100 == 1) {
				amount += amount / 2;
			} else {
				amount *= counter100;
			}
		}
		// While blocked, the award is also multiplied by counter112 before it is added to both
		// counter113 and the total; a counter112 of 0 turns the whole award into zero.
		if (flag69) {
			amount *= counter112;
			counter113 += amount;
		}

		score += amount;

		// The largest ten-digit total, which serves as both the overflow limit and the cap on
		// time13.
		long fQ = 9999999999L;

		if (score > fQ) {
			// score display overflow: reset the counter
			backupCells();
			activateCell(4);
			// easyMode stays set until handleScoreRollover clears it. The early return skips the
			// threshold check and the rounding below.
			easyMode = true;
			time13 = 250000000L;
			startBonusRound();
			score = 0L;
			return;
		}

		// Each time the threshold is reached it grows by 2.5 times: 250,000,000, then 625,000,000,
		// then 1,562,500,000, capped at fQ. A single call raises it only once, even if the total
		// crosses several steps.
		if (score >= time13) {
			startBonusRound();
			time13 = time13 * 5 / 2;
			if (time13 > fQ) {
				time13 = fQ;
			}

			addPromptStyled(
					(new StringBuffer()).append(getString(190))
							.append("\n#C").append(time13).toString(),
					false, 1, true);
		}

		// A total ending in exactly 5 is pushed to the next multiple of ten, for example 1,234,565
		// becomes 1,234,570; other last digits stay as they are.
		if (score % 10 == 5) {
			score += 5;
		}
	}

	/**
	 * Uses the same jackpot rule as addScoreWithBonus but adds into jackpotBase, with no blocked
	 * multiplier and no cap. For example 100 at jackpot 1 adds 150.
	 */
	private static void addBonus(int amount, boolean useBonus) {
		if (useBonus && counter100 != 0) {
			if (counter100 == 1) {
				jackpotBase += amount + (amount / 2);
			} else {
				jackpotBase += amount * counter100;
			}
		} else {
			jackpotBase += amount;
		}
	}

	/**
	 * With restart true, startGame(true) runs partway through. The assignments after it (switches10,
	 * counter9, ammo, sprite pack, counter46, score threshold and total) therefore overwrite
	 * whatever it left in those fields. The method always ends by calling persistGameData(true,
	 * ...) for the current counter40.
	 */
	private static void resetGame(boolean restart) {
		setState(0);
		resetCells();
		counter104 = 0;
		counter76 = 0;
		flag39 = false;
		counter47 = 2;
		switches3[0] = false;
		switches3[1] = false;
		switches3[2] = false;
		flag42 = false;
		flag41 = false;
		counter65 = 0;
		flag46 = false;
		counter66 = 0;
		counter64 = 0;
		holeMode = 0;
		tableMode = 0;
		counter48 = 0;
		counter49 = 2;
		flag38 = false;
		counter93 = 15;
		jackpotBase = 0;
		counter95 = 1;
		flag58 = false;
		for (int i = 0; i < 3; i++) {
			switches5[i] = false;
		}
		counter73 = 100000;
		flag61 = false;
		counter75 = 150000;
		counter96 = 0;
		counter97 = 200000;
		counter81 = 0;
		counter80 = 0;
		counter82 = 0;
		counter83 = 0;
		counter84 = 0;
		counter85 = 0;
		counter86 = 0;
		flag52 = false;
		counter100 = 0;
		// Indicator ids for jackpot steps 1 to 5, in the order refreshItems lights them.
		table5[0] = 26;
		table5[1] = 27;
		table5[2] = 25;
		table5[3] = 28;
		table5[4] = 24;
		flag63 = false;
		flag64 = false;
		flag65 = false;
		counter51 = 2;

		counter52 = 0;
		counter53 = 0;
		counter77 = 0;
		counter78 = 3;
		counter85 = 0;
		startTimer(14, -1);
		counter106 = 0;
		flag51 = false;
		flag43 = false;
		counter61 = 0;
		counter62 = 0;
		flag66 = false;
		flag44 = false;

		counter63 = 0;
		startTimer(13, -1);
		flag53 = false;
		code7 = 0;
		for (int i = 0; i < 7; i++) {
			switches6[i] = false;
			switches7[i] = false;
		}
		resetTrophies();
		resetBadges();
		flag67 = false;
		counter56 = -1;
		// All 15 slots start available.
		for (int i = 0; i < 15; i++) {
			switches2[i] = true;
		}
		flag50 = true;
		counter101 = 0;
		counter102 = 0;
		counter103 = 0;
		counter104 = 0;
		counter69 = 0;
		time13 = 250000000L;
		flag72 = false;

		for (int i = 0; i < 7; i++) {
			switches7[i] = false;
		}

		counter108 = 0;
		counter109 = 0;
		if (restart) {
			resetPlayer(true);
		}
		switches10 = new boolean[7];
		counter9 = 0;
		counter67 = 2;
		counter68 = -1;
		flag54 = false;
		flag6 = false;
		flag69 = false;
		counter112 = 0;
		counter113 = 0;
		loadSlotSprite(0);
		counter46 = 0;
		time13 = 250000000L;
		score = 0L;
		persistGameData(true, counter40);
	}

	/**
	 * Does nothing while ballsInPlay is above 1. Otherwise it only acts after the overflow path
	 * set easyMode: it clears that flag and the combo, and, unless blocked, releases a queued cell
	 * 26 and resumes play. A redraw is requested in both cases.
	 */
	private static void handleScoreRollover() {
		if (ballsInPlay > 1) {
			return;
		}
		if (easyMode) {
			tiltCount = 0;
			easyMode = false;
			if (!flag69) {
				if (switches12[26]) {
					switches12[26] = false;
					clearFlag(26);
				}
				restoreCells(true);
			}
			needsRedraw = true;
		}
	}

	/**
	 * Per-ball defaults. The sprite pack is read from buffer3[counter40 - 1], so
	 * counter40 must be 1-based and within that array.
	 */
	private static void resetBallState() {
		for (int i = 0; i < 4; i++) {
			switches1[i] = false;
			timestamps2[i] = -1L;
		}
		flag36 = false;
		flag37 = false;
		flag49 = false;
		counter75 = 150000;
		flag47 = false;
		counter73 = 100000;
		counter82 = 0;
		counter83 = 0;
		counter84 = 0;
		counter85 = 0;
		counter86 = 0;
		counter89 = 60000;
		counter90 = 60000;
		flag52 = false;
		flag59 = false;
		flag60 = false;
		counter97 = 200000;
		counter98 = 3;
		resetRamps();
		flag62 = false;
		counter71 = 0;
		flag56 = true;
		flag57 = false;
		counter52 = 0;
		counter53 = 0;
		counter77 = 0;
		counter78 = 3;
		counter106 = 0;
		flag51 = false;
		switches7[3] = switches7[5] = false;
		counter96 = 0;
		// flag62 was just set to false, so this reduces to counter65 != 15. Afterwards
		// counter65 is 15 or 7, so flag46 below always becomes true.
		if (counter65 != 15 && !flag62) {
			counter65 = 7;
			applyCellAction(44, 3);
		}
		counter66 = 0;
		flag46 = counter65 != 0;
		setSpecialPhase(3);
		code7 = 0;
		jackpotBase = 10000;
		counter9 = 0;
		loadSlotSprite(buffer3[counter40 - 1]);
	}

	private static void applyMenuAction(int action) {
		// Stays 0 unless counter105 is 7, 9 or 10.
		int itemId = 0;
		// Only action 4 has any effect. After it, counter56 returns to -1 for every counter105,
		// including unknown ones.
		if (action == 4) {
			switch (counter105) {
			case 0:
				counter72 = 4;
				setFlag(1);
				break;
			case 1:
			case 7:
			case 9:
			case 10:
				if (counter105 == 1) {
					// Rounds counter82 up to the next multiple of 3, so 4 becomes 6, while 0 and 3
					// stay. counter86 is capped at 4.
					while (counter82 % 3 != 0 && counter82 != 0) {
						counter82++;
					}
					if (counter86 < 4) {
						counter86++;
					}
					flag52 = true;
					for (int j = 0; j < 3; j++) {
						applyCellAction(36 + j, 0);
					}
				} else {
					// counter105 7, 9 and 10 map to item ids 14, 12 and 13. If holeMode is
					// already 15, the new item waits in counter101. Otherwise the old holeMode
					// moves to counter101 and the new item takes its place.
					int id;
					if (counter105 == 7) {
						id = 14;
						itemId = id;
					} else if (counter105 == 9) {
						id = 12;
						itemId = id;
					} else if (counter105 == 10) {
						id = 13;
						itemId = id;
					}
					if (holeMode == 15) {
						counter101 = itemId;
					} else {
						counter101 = holeMode;
						holeMode = itemId;
					}
				}
				applyCellAction(70, counter105 == 1 ? 0 : 3);
				applyCellAction(75, 3);
				break;
			case 2:
				counter74 = 5;
				setFlag(2);
				break;
			case 3:
				applyCellAction(53, 0);
				code7 = 1;
				flag43 = true;
				counter62 = 4;
				counter63 = 4;
				counter61 = 0;
				for (int j = 0; j < counter62; j++) {
					applyCellAction(65 + j, 0);
				}
				break;
			case 4:
				// A 9 already in counter76 is kept in counter104 before 10 is forced, so that
				// updateMenuItems can restore it.
				if (counter76 == 9) {
					counter104 = counter76;
				}
				counter76 = 10;
				applyCellAction(46, 3);
				break;
			case 5:
				// Keeps 19 in counter102 when the stage was 19, so updateMenuItems can restore
				// stage 19 after the temporary stage 8.
				counter102 = counter65 == 19 ? counter65 : 0;
				counter65 = 8;
				resetMedals();
				applyCellAction(44, 3);
				break;
			case 6:
				if (counter76 != 9) {
					counter76 = 9;
					applyCellAction(46, 3);
					for (int j = 0; j < 3; j++) {
						applyCellAction(29 + j, 0);
						switches5[j] = true;
					}
					// bitmask doubles 1, 2, 4, 8 and stops at 8. The state-3 indicator is 20 for
					// 2, 21 for 4 and 22 for 8; any other value also falls to 20.
					if (counter95 != 8) {
						counter95 += counter95;
					}
					if (counter95 == 8) {
						applyCellAction(22, 3);
					} else if (counter95 == 4) {
						applyCellAction(21, 3);
					} else {
						applyCellAction(20, 3);
					}
				}
				break;
			case 8:
				// Runs only if counter69 is not already 6. The previous value goes to counter103,
				// and the counter and all four switches8 flags restart.
				if (counter69 != 6) {
					counter103 = counter69;
					counter69 = 6;
					applyCellAction(45, 3);
					counter60 = 0;
					for (int j = 0; j < 4; j++) {
						applyCellAction(48 + j, 1);
						switches8[j] = false;
					}
					applyCellAction(47, 1);
				}
				break;
			case 11:
				counter104 = counter76;
				counter76 = 0;
				counter77 = 3;
				applyCellAction(46, 3);
				break;
			case 12:
				flag46 = true;
				counter65 = 19;
				applyCellAction(44, 3);
				counter66 = 0;
				break;
			case 13:
				// The current counter80 is saved in counter81 before it is replaced with 18
				// here, or with 17 in case 14.
				counter81 = counter80;
				counter80 = 18;
				flag65 = true;
				setFlagChecked(7, false);
				break;
			case 14:
				counter96 = 0;
				for (int j = 0; j < 3; j++) {
					applyCellAction(71 + j, 1);
				}
				counter81 = counter80;
				counter80 = 17;
				setFlagChecked(7, false);
				break;
			default:
				break;
			}
			counter56 = -1;
		}
	}

	/**
	 * The first persist call passes true for the outgoing counter40 and the second passes false
	 * for the incoming one. counter40 cycles 1 to counter39, so with counter39 2 it goes 1 to 2
	 * and back to 1; counter39 must be positive. While credits is still 2, moving to player 2
	 * starts a fresh game instead. credits drops each time play returns to player 1.
	 */
	private static void nextLevel() {
		flag16 = true;
		updateMenuItems();
		persistGameData(true, counter40);
		counter40 = (counter40 % counter39) + 1;
		if (counter51 == 2 && counter40 == 2) {
			resetGame(false);
		} else {
			persistGameData(false, counter40);
		}
		refreshItems();
		if (counter40 == 1) {
			counter51--;
		}
	}

	/**
	 * Ends the temporary reward modes at a player change and puts back the values applyMenuAction
	 * saved. counter65 keeps 19 when counter102 or counter65 holds it, and otherwise becomes
	 * 0.
	 */
	private static void updateMenuItems() {
		counter47 = 2;
		applyCellAction(19, 1);
		applyCellAction(18, 1);
		resetGems();
		int i;
		if (counter102 == 19) {
			i = 19;
			counter65 = i;
		} else if (counter65 != 19) {
			i = 0;
			counter65 = i;
		}
		applyCellAction(44, counter65 == 0 ? 1 : 0);
		counter102 = 0;
		if (counter74 == 5) {
			counter74 = 0;
			clearFlag(2);
		}
		if (counter80 == 17 || counter80 == 0) {
			counter81 = 0;
			counter80 = 0;
			clearFlag(7);
		}
		// counter76 10 is temporary: it returns to 9 if counter104 held a value and otherwise
		// to 0, with indicator 46 set to 1.
		if (counter76 == 10) {
			if (counter104 == 0) {
				counter76 = 0;
				counter104 = 0;
				applyCellAction(46, 1);
			} else {
				counter76 = 9;
				counter104 = 0;
			}
		}
		if (counter76 == 9) {
			if (flag58) {
				for (int k = 0; k < 3; k++) {
					applyCellAction(20 + k, 0);
				}
			} else {
				int k;
				// Lower steps get state 0 and the current step gets 3; for example bitmask 8 puts
				// 20 and 21 at 0 and 22 at 3. flag58 instead puts all three at 0.
				switch (counter95) {
				case 2:
					k = 20;
					applyCellAction(k, 3);
					break;
				case 4:
					applyCellAction(20, 0);
					k = 21;
					applyCellAction(k, 3);
					break;
				case 8:
					applyCellAction(20, 0);
					applyCellAction(21, 0);
					k = 22;
					applyCellAction(k, 3);
					break;
				default:
					break;
				}
			}
		}
		// counter69 16 is handled like counter76 10: it falls back to 6 if counter103 held a
		// value and otherwise to 0.
		if (counter69 == 16) {
			if (counter103 == 0) {
				counter69 = 0;
				counter103 = 0;
				applyCellAction(45, 1);
			} else {
				counter69 = 6;
				counter103 = 0;
			}
		}
		if (counter69 == 6) {
			counter103 = 0;
			applyCellAction(45, 3);
		}
		if (counter72 == 4) {
			counter72 = 0;
			clearFlag(1);
		}
		counter63 = 0;
		counter62 = 0;
		counter61 = 0;
		for (int k = 0; k < 4; k++) {
			applyCellAction(65 + k, 1);
		}
		startTimer(13, -1);
		flag44 = false;
		flag43 = false;
		applyCellAction(53, 1);
		restartEffects(false);
	}

	/**
	 * Rebuilds every indicator state (0, 1 or 3) from the current fields, so the display matches
	 * the player just loaded or reset.
	 */
	private static void refreshItems() {
		counter101 = 0;
		counter102 = 0;
		counter103 = 0;
		counter104 = 0;
		counter81 = 0;
		if (counter80 != 0) {
			setFlag(7);
		}
		applyCellAction(75, holeMode == 0 ? 1 : 3);
		applyCellAction(70, holeMode == 0 ? 1 : 3);
		applyCellAction(44, counter65 == 0 ? 1 : 0);
		applyCellAction(45, counter69 == 0 ? 1 : 3);
		applyCellAction(46, counter76 == 0 ? 1 : 3);
		for (int k = 0; k < counter60; k++) {
			applyCellAction(48 + k, 0);
		}
		if (counter60 == 3) {
			applyCellAction(47, 3);
		}
		for (int k = 0; k < 3; k++) {
			applyCellAction(36 + k, 1);
		}
		for (int k = 0; k < 3; k++) {
			applyCellAction(54 + k, switches3[k] ? 0 : 1);
		}
		if (switches3[0] && switches3[1] && switches3[2]) {
			counter74 = 1;
			counter72 = 1;
			restartEffects(false);
		} else {
			clearFlag(1);
			clearFlag(2);
		}
		int k;
		for (k = 0; k < 3; k++) {
			int slot;
			int flag;
			if (flag58) {
				slot = 20 + k;
				flag = 0;
			} else if (counter95 > (1 << (k + 1))) {
				slot = 20 + k;
				flag = 0;
			} else if (counter95 == (1 << (k + 1))) {
				slot = 20 + k;
				flag = flag50 ? 0 : 3;
			} else {
				continue;
			}
			applyCellAction(slot, flag);
		}
		for (k = 0; k < 3; k++) {
			// For example cycle 2 puts 40 and 41 at state 0 and 42 at state 1.
			applyCellAction(40 + k, counter64 >= (k + 1) ? 0 : 1);
		}
		for (k = 0; k < 7; k++) {
			applyCellAction(10 + k, switches6[k] ? 0 : 1);
		}
		for (k = 0; k < 5; k++) {
			// jackpot 2 puts table5[0] and [1] (ids 26 and 27) at state 0 and the rest at 1;
			// jackpot 0 puts all five at 1.
			applyCellAction(table5[k], counter100 - 1 >= k ? 0 : 1);
		}
		for (k = 0; k < 3; k++) {
			applyCellAction(29 + k, switches5[k] ? 0 : 1);
		}
	}

	/**
	 * The arguments are stored in the order second, third, first. Only second == 1 sets up a
	 * transition, a status and slot timer 11; other values just leave the cleared state 12.
	 */
	private static void startEvent(int first, int second, int third) {
		resetGems();
		resetLetters();
		resetCollected();
		backupCells();
		resetCells();
		clearMessages();
		tableMode = 6;
		setState(12);
		table7[0] = second;
		table7[1] = third;
		table7[2] = first;
		flag68 = true;
		switch (second) {
		case 1:
			counter111 = 0;
			// -2 leaves counter117 unchanged, because setupTransition only takes -1. This
			// transition is dropped if another one is already running in table10.
			setupTransition(-1, -1, 10, 350, -2, 5);
			// 16777215 equals the 0xffffff passed in other setStatusCode calls.
			showPopup(1, 150, 16777215);
			addPlaceholderPrompt(true, 1);
			startTimer(11, 1);
			break;
		default:
			break;
		}
	}

	private static void showStage(int v, boolean fX) {
		flag71 = true;

		// Goes through addScore, so the jackpot and blocked multipliers apply to v * 10.
		addScore(v * 10);
		counter116++;

		setCamera(3, 3, 350);
		if (fX) {
			// Adding 32 and shifting by 6 divides by 64 and rounds to the nearest whole: 95 gives
			// 1 and 96 gives 2.
			initParticles(((ballX[0] + 32) >> 6), ((ballY[0] + 32) >> 6), 1,
					1, 0xFFFF00, 0xFF9900, true, 300, 0, 360, 1000, 0);
		}
		// Fires only on the exact 15th call; later calls pass it by.
		if (counter116 == 15) {
			countdown(0, 0, 0);
		}
	}

	private static void showMessageCount() {
		counter114++;
		addEmphasis("" + counter114, true, false);
		startTimer(20, 2);
	}

	private static void showStatus(boolean clearFirst, int code) {
		if (clearFirst) {
			showPopup(1, 66, 0xffffff);
		}
		addPlaceholderPrompt(true, 1);
		showBanner(getString(222), getString(223), code);
	}

	private static void showIntro() {
		clearFlag(33);
		setFlagChecked(34, false);
		countdown(0, 15000, 0);
		counter109 = 10;
		// tableMode 10 is the only mode in which resetIfReady acts.
		tableMode = 10;
		setState(19);
		needsRedraw = true;
	}

	/**
	 * With reset false the alert fields and indicators are still cleared, but tableMode stays 10.
	 */
	private static void resetIfReady(boolean reset) {
		if (tableMode == 10) {
			if (reset) {
				countdown(0xffff8000, 0, 0);
				tableMode = 0;
				setState(0);
				needsRedraw = true;
				counter109 = 0;
			}
			clearFlag(34);
			code7 = 0;
			counter63 = 0;
			counter62 = 0;
			counter61 = 0;
			flag43 = false;
			applyCellAction(53, 1);
			for (int k = 0; k < 4; k++) {
				applyCellAction(65 + k, 1);
			}
		}
	}

	/**
	 * index 0 to 4 selects indicator 28 down to 24, the same ids held in table5. The fifth
	 * advance pays 5,000,000 with no jackpot, clears all five indicators and starts counting again
	 * from zero.
	 */
	private static void advanceCounter(int index) {
		applyCellAction(28 - index, 0);
		counter91++;
		if (counter91 == 5) {
			flag55 = true;
			addQuestion("#C" + getString(84), true);
			addEmphasis("5000000", false, false);
			addScoreWithBonus(5000000, false);
			counter91 = 0;
			for (int k = 0; k < 5; k++) {
				applyCellAction(28 - k, 1);
			}
			resetGems();
			resetLetters();
			setFlagChecked(23, false);
		} else {
			setFlagChecked(29, false);
		}
	}

	private static void checkTutorial() {
		if (!switches11[2])
			setFlagChecked(32, false);
	}

	private static void fadeOut() {
		switch (tableMode) {
		case 5:
			showPopup(1, 50, 0xa53822);
			break;
		case 4:
			showPopup(1, 66, 0xa53822);
			break;
		case 9:
			showPopup(1, 66, 0xffffff);
			break;
		default:
			break;
		}
		// The deadline moves 1000 earlier in every mode, including modes with no status change.
		time18 -= 1000L;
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
	 * flag37 is only cleared; otherwise play restarts, or the state is refreshed while fading.
	 */
	private static void updateSpecial(int item, boolean flag1, boolean fullRepaint) {
		// only once the cell's animation has reached its last frame
		if (switches11[item] && buffer15[item] >= layers[item].length - 1) {
			clearFlag(item);
			if (flag1) {
				restartEffects(true);
			}
			if (fullRepaint) {
				showPopup(1, 90, 0xffffff);
			}
			switch (item) {
			case 23:
				setFlagChecked(4, false);
				setCamera(2, 2, 150);
				break;
			case 4:
				flag55 = false;
				break;
			case 26:
				if (flag37) {
					flag37 = false;
				} else {
					if (!flag54) {
						startRound(6, counter48, false);
					} else {
						refreshState();
					}
					flag55 = false;
				}
				break;
			default:
				break;
			}
		}
	}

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

	/**
	 * i picks the round kind: kind 1 awards 500000 and drops any armed bonus, and every other kind
	 * awards 2000000 and carries flag43 over into flag45. flag is passed to
	 * deactivateSpecial, where true keeps the current phase.
	 */
	private static void startRound(int i, int j, boolean flag) {
		flag45 = i == 1 ? false : flag43;
		flag43 = false;
		// The entry award is added before score is copied to time12 and cleared.
		addScoreWithBonus(i == 1 ? 500000L : 2000000L, false);
		time12 = score;
		score = 0L;
		counter91 = 0;
		// Kind 6 is the kind restartRound uses; it alone clears counter51.
		if (i == 6)
			counter51 = 0;
		flag53 = false;
		tableMode = 1;
		setState(i);
		counter117 = j;
		resetLetters();
		resetGems();
		resetTrophies();
		// A value of 2 means no option is applied again. Because tableMode is already 1 at this
		// point, selectOption also stops effect 24+i and fires event 30+i, unless event 4 or 23 is
		// active.
		if (counter47 != 2)
			selectOption(counter47);
		flag55 = false;
		refreshIcons(true);
		applyCellAction(9, 3);
		setVolume(15);
		deactivateSpecial(flag);
		applyCellAction(46, 3);

	}

	/**
	 * Order matters here: the HUD is updated and combos are checked before the idle counter is
	 * cleared. The piece flag is cleared only after unlockPiece(5) runs, and that call does
	 * nothing if piece 5 is already set.
	 */
	private static void refreshState() {
		restoreCells(false);
		checkCombos();
		resetIdle();
		flag54 =false;
		if(!flag62) applyCellAction(9, 1);
        if(counter65 != 0) activateSpecial();
		if(flag66)
		{
			unlockPiece(5);
			flag66 = false;
		}
	}

	/**
	 * Fires event 22 only when neither it nor any of events 27, 26, 29, 4 or 23 is active, so
	 * repeated requests do nothing while any of those runs.
	 */
	private static void requestStatus()
    {
        if(!switches11[22] && !switches11[27] && !switches11[26] && !switches11[29] && !switches11[4] && !switches11[23])
			setFlagChecked(22, false);
    }
	/**
	 * i offsets into events 24.. and 30..; this is the same pair of ranges that selectOption stops
	 * and triggers for option i.
	 */
	private static void requestItemStatus(int i)
    {
		if(!switches11[24 + i] && !switches11[30 + i] && !switches11[4] && !switches11[23])
			setFlagChecked(24 + i, false);
    }


	/**
	 * Clears all three collected flags and their icons, then stops effects 1 and 2 and zeroes both
	 * modes; restartEffects will start them again only after both modes are back at 1.
	 */
	private static void resetCollected()
	{
		for(int i = 0; i < 3; i++)
		{
			applyCellAction(54 + i, 1);
			switches3[i] = false;
		}
		clearFlag(1);
		clearFlag(2);
		counter72 = 0;
		counter74 = 0;
	}

	private static void beginChallenge()
	{
		addPlaceholderPrompt(true, 1);
		addQuestion(getString(181), false);
		counter46++;
		setSlot(1, 1, 50);
		vibrate(200);
	}

	// Splits the reward total over three columns; the first columns take the remainder.
	private static void distributeRewards()
	{
		// Example: a total of 7 gives base 2 with remainder 1, so the split is 3, 2, 2. A total of
		// 0 leaves every column at 0.
		int i = counter98 / 3;
		int j = counter98 % 3;
		counter99 = 0;
		for(int k = 0; k < 3; k++)
			if(j > 0)
			{
				table4[k] = i + 1;
				j--;
			} else
			{
				table4[k] = i;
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
		if(table4[counter99] == 1)
		{
			applyCellAction(71 + counter99, 0);
			if(counter99 < 2)
				counter99++;
			i = counter99;
		} else
		{
			applyCellAction(71 + counter99, 3);
			table4[counter99]--;
			i = counter99 + 1;
		}
		// j is the column index passed to flashColor; after a column advances it points at the new
		// column.
		int j = i;
		counter96++;
		// counter96 is counted even after the total is reached, but points are paid only up
		// to counter98 claims.
		if(counter96 <= counter98)
		{
			addScoreWithBonus(counter97, false);
			counter84++;
			if(!flag)
			{
				addSpeech((new StringBuffer()).append("#C<1").append(getString(143)).append(" ").append(counter84).append(">\n").append("#C").append(counter97).toString(), true, true);
				setPhase(0);
			} else
			{
				showPopup(j, 90, 0x94e5ff);
			}
			// Each paid claim is worth 100000 more than the one before it.
			counter97 += 100000;
			if(counter96 == counter98)
			{
				for(int k = 0; k < 3; k++)
					applyCellAction(71 + k, 1);

				// The current screen is saved so that restoreScreen can return to it after screen
				// 17.
				counter81 = counter80;
				counter80 = 17;
				clearFlag(13);
				clearFlag(21);
				setFlag(7);
				addPrompt(getString(214), true, 1);
			}
		}
	}

	/**
	 * The phase is the icon mode that drawCursorEntity shows. Entering phase 4 also resets
	 * counter68, the extra plays of its animation, to 3; other phases leave it alone.
	 */
	private static void setSpecialPhase(int i) {
		if(i == 4)
			counter68 = 3;
		counter67 = i;
	}

	/**
	 * An amount of exactly 400000 uses jingle 2 and costs three times counter14, and any other
	 * amount costs twice. For example, with counter14 10, a 400000 bonus takes 30 energy and a
	 * 200000 bonus takes 20.
	 */
	private static void awardBonus(int i)
	{
		addPlaceholderPrompt(true, i == 400000 ? 2 : 1);
		addScoreWithBonus(i, false);
		counter13 -= counter14 * (i == 400000 ? 3 : 2);
	}

	/**
	 * Returns to state 0 and tableMode 0 after clearing input and effects. restoreSpecial(false)
	 * then moves any pending special into counter65 and resets the phase to 0.
	 */
	private static void finishStage()
	{
		clearKeys();
		refreshView();
		playSfx(7, 100, 2);
		counter109 = 0;
		countdown(-32768, 0, 0);
		setState(0);
		tableMode = 0;
		clearFlag(6);
		clearFlag(8);
		clearFlag(9);
		clearFlag(27);
		addPromptStyled(getString(164), true, 1, true);
		restoreCells(true);
		restoreSpecial(false);
		setSlot(7, 1, 100);
	}

	/**
	 * The current counter69 is kept in counter103 so that restorePowerUp or checkCombos can put it
	 * back. Type 16 is the same value checkCombos uses for the gem and crystal pair.
	 */
	private static void activatePowerUp(int type)
	{
		applyCellAction(45, 3);
		counter103 = counter69;
		counter69 = type;
		if(type == 16)
			addPrompt(getString(109), false, 1);
		else
			addPromptStyled(getString(176), true, 1, true);
		initParticles(87, 122, 1, 1, 0x8aeed1, 0xffffff, true, 200, 0, 360, 1000, 0);
	}

	/**
	 * Effects 1 and 2 are started again only when both modes equal 1; with flag set they are
	 * stopped first, so they end up stopped if either mode differs.
	 */
	private static void restartEffects(boolean flag)
	{
		if(flag)
		{
			clearFlag(1);
			clearFlag(2);
		}
		if(counter72 == 1 && counter74 == 1)
		{
			setFlag(1);
			setFlag(2);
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
		showPopup(1, 66, 0xffffff);
		addPromptStyled(getString(169), true, 2, true);
		addQuestion(getString(170), false);
		setSlot(5, 1, 90);
		// The round start is stamped from frameStart, so frameStart must be up to date before a
		// restart.
		time8 = frameStart;
		flag22 = true;
		resetTimer();
		resetLetters();
		startRound(6, 1, !flag);
	}

	/**
	 * Every call restarts counter66 and sets phase 2, even when the special is already active.
	 */
	private static void activateSpecial() {
		if(!flag46){
			flag46 = true;
		}
		counter66 = 0;
		setSpecialPhase(2);
	}

	private static void deactivateSpecial(boolean flag) {
		if(!flag) setSpecialPhase(0);
		flag46 = false;
		counter66 = 0;
	}

	/**
	 * Copies collectables into medals: letters into medals 0–2, the gem into 3 and the crystal
	 * into 5. Unlike awardMedal, it shows no progress and runs no completion check.
	 */
	private static void syncMedals() {
		for(int i = 0; i < 3; i++)
			if(switches5[i] && !switches7[i]) switches7[i] = true;
		if(flag63 && !switches7[3]) switches7[3] = true;
		if(flag64 && !switches7[5]) switches7[5] = true;
	}

	/**
	 * Acts only the first time a medal index is set. Once all seven are set, it saves the screen,
	 * switches to screen 18 and unlocks piece 3, which also sets piece 4.
	 */
	private static void awardMedal(int i) {
		if(!switches7[i]) {
			switches7[i] = true;
			showChoice((new StringBuffer()).append("#C").append(getString(139)).toString(), i + 1, switches7);
			for(int j = 0; j < 7; j++)
				if(!switches7[j]) return;

			counter81 = counter80;
			counter80 = 18;
			setFlagChecked(7, false);
			addPlaceholderPrompt(true, 1);
			addQuestion((new StringBuffer()).append("#C").append(getString(139)).toString(), true);
			unlockPiece(3);
			addPrompt(getString(142), false, 2);
		}
	}

	/**
	 * i counts from 1 here, while awardBadge and awardMedal take indices from 0.
	 */
	private static void awardTrophy(int i) {
		if(!switches8[i - 1]) {
			switches8[i - 1] = true;
			showChoice((new StringBuffer()).append("#C").append(getString(141)).toString(), i, switches8);
		}
	}

	private static void awardBadge(int i) {
		if(!switches9[i]) {
			switches9[i] = true;
			showChoice((new StringBuffer()).append("#C").append(getString(140)).toString(), i + 1, switches9);
		}
	}

	private static void resetTrophies() {
		for(int i = 0; i < 4; i++)
			switches8[i] = false;
		counter106 = 0;
	}

	private static void resetBadges() {
		for(int i = 0; i < 4; i++)
			switches9[i] = false;
		counter54 = 0;
	}

	private static void resetMedals() {
		for(int i = 0; i < 7; i++)
			switches7[i] = false;
	}

	/**
	 * When flag65 is set, it is consumed and the level drops to 0. Medals are cleared
	 * for every level. A level outside 0–5 gets only the shared steps before the switch.
	 */
	private static void startLevel() {
		setSlot(2, 1, 100);
		if(flag65) {
			flag65 = false;
			counter108 = 0;
		}
		if(counter108 != 1) setPhase(84);
		addQuestion(getString(180), true);
		resetMedals();
		switch(counter108) {
			case 0:
				addPromptStyled(getString(165), true, 1, true);
				addQuestion(getString(166), false);
				flag62 = true;
				applyCellAction(9, 0);
				setCountdown(64, -13, 3);
			break;

			case 1:
				setTarget(2);
			break;

			case 2:
				addSpeech((new StringBuffer()).append("#C").append(getString(200)).toString(), true, false);
				addSpeechStyled(getString(201), false, false, false, true);
				addSpeechStyled(getString(202), false, false, false, true);
				tableMode = 7;
				setCountdown(64, -13, 1);
				counter115 = 0;
				showPopup(1, 50, 0xffffff);
				startTimer(17, 1);
				setCamera(3, 3, 350);
				vibrate(200);
			break;

			case 3:
				beginChallenge();
				setCountdown(64, -13, 3);
			break;

			// Levels 4 and 5 share the timed setup.
			case 4:
			case 5:
				startTimedLevel();
			break;
		}
	}

	private static void startTimedLevel() {
		flag44 = false;
		startTimer(13, -1);
		counter63 = 0;
		counter62 = 0;
		counter61 = 0;
		code7 = 0;
		flag43 = false;
		counter109 = 0;
		applyCellAction(53, 1);
		for(int i = 0; i < 4; i++)
			applyCellAction(65 + i, 1);
		counter113 = 0;
		// The goal works out to 10 on both level 4 ((4+1)*2) and level 5 (capped at 5, times 2).
		counter112 = (byte)((counter108 > 4 ? 5 : counter108 + 1) * 2);
		setPhase(128);
		resetTimer();
		resetLetters();
		setFlagChecked(33, true);
		addSpeechStyled((new StringBuffer()).append("#C<1").append(getString(182)).append(" ").append(counter112).append("!>").toString(), true, false, false, true);
		addSpeechFull(getString(183), false, false, false, true, true);
		// Adding 32 before the shift by 6 rounds the position to the nearest 64-unit cell; an x of
		// 100 becomes 132 >> 6 = 2.
		setCountdown(ballX[0] + 32 >> 6, ballY[0] + 32 >> 6, 3);
		loadSlotSprite(6);
		startTimer(16, 24);
		flag68 = true;
		startTimer(5, 3);
		counter114 = 0;
		counter109 = 9;
		tableMode = 9;
		countdown(0, 24000, 0);
		time18 = 5000L;
		setState(18);
	}

	/**
	 * i is the point value and j the target index. A target already marked in switches4 is
	 * ignored. Points go to counter79 and are added to the score only through
	 * bankPendingPoints.
	 */
	private static void collectTarget(int i, int j) {
		if (!switches4[j]) {
			// Example: i 500 with multiplier 2 adds 1000.
			counter79 += i * counter107;
			counter77--;
			// The last target instead adds 10000000 times the multiplier (20000000 at multiplier
			// 2) and fires event 26. It does not mark switches4[j].
			if (counter77 == 0) {
				counter79 += 10000000 * counter107;
				addQuestion(getString(171), true);
				addNotice((new StringBuffer()).append("").append(counter79).toString(), false, 1);
				setSlot(7, 1, 50);
				showPopup(1, 80, 0xffffff);
				flag37 = true;
				setFlagChecked(26, false);
			} else {
				showPopup(1, 66, 0xffffff);
				addPlaceholderPrompt(true, 1);
				switches4[j] = true;
				if (counter107 <= 1) {
					addEmphasis((new StringBuffer()).append("").append(i).toString(), true, false);
				} else {
					addLabeledEmphasis((new StringBuffer()).append("").append(i).toString(), (new StringBuffer()).append("").append(counter107).toString(), "x", true, false);
				}
			}
		}
	}

	/**
	 * Leaves the target round: pending points are banked before counter77 is zeroed. The special
	 * is then kept active if charge remains, and otherwise turned off without touching the phase.
	 */
	private static void endTargetRound() {
		countdown(-32768, 0, 0);
		tableMode = 0;
		setState(0);
		bankPendingPoints();
		clearFlag(1);
		clearFlag(2);
		clearFlag(7);
		applyCellAction(46, 1);
		restoreCells(false);
		counter77 = 0;
		if(counter65 == 0) deactivateSpecial(true);
		else activateSpecial();
		showPopup(2, 66, 0x857665);
		counter109 = 0;
	}

	private static void bankPendingPoints() {
		addScoreWithBonus(counter79, false);
		counter79 = 0;
	}

	/**
	 * Option 0 puts icon 19 in state 1 and icon 18 in state 0; any other option swaps them.
	 */
	private static void selectOption(int i) {
		counter47 = i;
		if(i == 0) {
			applyCellAction(19, 1);
			applyCellAction(18, 0);
		} else {
			applyCellAction(19, 0);
			applyCellAction(18, 1);
		}
		// The tone plays only outside tableMode 1 and 4.
		if(tableMode != 1 && tableMode != 4) addScore(12560L);
		if(tableMode == 1 && !switches11[4] && !switches11[23]) {
			clearFlag(24 + i);
			setFlagChecked(30 + i, false);
		}
		resetIdle();
	}

	private static void resetIdle() {
		counter53 = 0;
	}

	/**
	 * Event 4 is triggered first, and while it is active requestStatus, requestItemStatus and
	 * selectOption fire no events. Progress is saved after the results are built, and a score is
	 * submitted for every case except 11.
	 */
	private static void showResults(boolean flag, int i)	{
		setFlagChecked(4, true);
		setPhase(38);
		playMusic(20, 1, 100);
		buildResults(flag, i);
		persistGameData(true, counter40);
		flag39 = false;
		if(i != 11) nextLevel();
	}

	private static void buildResults(boolean flag, int i) {
		flag28 = false;
		startTimer(5, flag ? 5 : 4);
		// Bonus = lives × 15000 + whole seconds × 5000. For example, 2 lives and a counter110 of
		// 12345 give 30000 + 12 × 5000 = 90000; the leftover 345 is dropped by integer division.
		int j = counter52 * 15000 + counter110 / 1000 * 5000;
		if(flag) {
			switch(i) {
				case 4:
					addSpeechFull((new StringBuffer()).append("#C<1").append(getString(138)).append(">").append("\n").append("#C").append(counter79).toString(), true, true, false, false, true);
					bankPendingPoints();
				break;

				case 5:
					addPromptStyled(getString(164), true, 1, true);
				break;

				case 7:
					if(counter116 < 15) {
						// Partial pieces pay by percentage: 9 of 15 gives 60%, which adds 60 ×
						// 20000 = 1200000. Fifteen or more pay a flat 5000000.
						int k = counter116 * 100 / 15;
						addSpeechFull((new StringBuffer()).append("#C<1").append(getString(227)).append(">\n#C").append(k).append("% x ").append(20000).toString(), true, true, false, false, true);
						addScoreWithBonus(k * 20000, false);
					} else {
						addPromptStyled((new StringBuffer()).append("#C<1").append(getString(226)).append(">\n#C").append(5000000).toString(), true, 1, true);
						addScoreWithBonus(5000000L, false);
					}
				break;

				case 11:
					startTimer(5, counter52 > 0 ? 4 : 3);
				break;

				default:
					startTimer(5, 4);
				break;
			}
		}
		if(counter52 > 0) {
			addSpeechFull((new StringBuffer()).append("#C<1").append(getString(98)).append(">").append("\n").append("#C").append(counter52).append("<1 x >").append(15000).toString(), !flag, false, false, false, true);
            addSpeechFull((new StringBuffer()).append("#C<1").append(getString(99)).append(">").append("\n").append("#C").append((counter110 / 1000) * 5000).toString(), false, false, false, false, true);
			addSpeech((new StringBuffer()).append("#C<1").append(getString(97)).append(">").append("\n").append("#C").append(j).toString(), false, true);
		} else {
            addSpeechFull((new StringBuffer()).append("#C<1").append(getString(99)).append(">").append("\n").append("#C").append((counter110 / 1000) * 5000).toString(), !flag, false, false, false, true);
			addSpeech((new StringBuffer()).append("#C<1").append(getString(97)).append(">").append("\n").append("#C").append(j).toString(), false, true);
			// The record line appears only when no lives remain and tableMode is not 11.
			if(tableMode != 11) addSpeechFull((new StringBuffer()).append("#C<1").append(getString(111).toLowerCase()).append(">").append("\n").append("#C").append(time13).toString(), false, false, false, false, true);
		}
		// The lives and time bonus is always added, after any case-specific award.
		addScoreWithBonus(j, false);
	}

	/**
	 * With flag false nothing is refreshed. With flag true, icon state 0 marks a collected item
	 * and 1 an uncollected one.
	 */
	private static void refreshIcons(boolean flag) {
		if(flag) {
			for(int i = 0; i < 3; i++) {
				applyCellAction(54 + i, switches3[i] ? 0 : 1);
				applyCellAction(29 + i, switches5[i] ? 0 : 1);
			}
			applyCellAction(33, flag63 ? 0 : 1);
			applyCellAction(34, flag64 ? 0 : 1);
		}
	}
	private static void checkCombos() {
		// Holding both the gem and the crystal forces counter69 16, saving the old value only once.
		// Losing either one returns the saved value, and icon 45 then shows state 1 if that value
		// is 0.
		if(flag63 && flag64) {
			applyCellAction(45, 3);
			if(counter69 != 16) {
				counter103 = counter69;
				counter69 = 16;
			}
		} else if(counter69 == 16) {
			counter69 = counter103;
			applyCellAction(45, counter103 == 0 ? 1 : 3);
		}
		// Once all letters are held, counter76 becomes 9. Because of the != 9 check, the upgrade
		// runs only once while it stays 9.
		if(switches5[0] && switches5[1] && switches5[2] && counter76 != 9) {
			counter76 = 9;
			upgradeBonus();
			applyCellAction(46, 3);
		}
	}

	/**
	 * Only acts when flag50 is set, and it clears that flag. The factor doubles until it
	 * reaches 8.
	 */
	private static void upgradeBonus() {
		if(!flag58) {
			if(flag50) {
				flag50 = !flag50;
				if(counter95 != 8) counter95 += counter95;
				for(int i = 0; i < 3; i++) {
					int j;
					int k;
					// Icons 20..22 stand for thresholds 2, 4 and 8: a threshold equal to the
					// factor gets state 3, a lower one gets 0, and the loop stops at the first
					// higher one. For a factor of 4, icon 20 gets 0, icon 21 gets 3, and icon 22
					// is left alone.
					if(counter95 == 1 << i + 1) {
						j = 20 + i;
						k = 3;
					} else {
						if(counter95 <= 1 << i + 1) break;
						j = 20 + i;
						k = 0;
					}
					applyCellAction(j, k);
				}

			}
		} else {
			for(int i = 0; i < 3; i++)
				applyCellAction(20 + i, 0);

		}
	}

	/**
	 * Moves counter102 into counter65 and clears it. Icon 44 shows 0 when a charge is
	 * present, and flag is passed through to deactivateSpecial.
	 */
	private static void restoreSpecial(boolean flag) {
		counter65 = counter102 != 0 ? counter102 : 0;
		counter102 = 0;
		applyCellAction(44, counter65 != 0 ? 0 : 1);
		deactivateSpecial(flag);
	}

	private static void setVolume(int Volume) {
		startTimer(2, Volume);
		// Unless the icon is pinned, a volume of -1 shows icon 9 in state 1 and any other value
		// shows state 3.
		if(!flag62) applyCellAction(9, Volume == -1 ? 1 : 3);
	}

	private static void restoreBonus() {
		counter76 = counter104;
		counter104 = 0;
		// Icon 46 shows state 1 only when no bonus level is restored and counter77 is not 3.
		applyCellAction(46, counter76 == 0 && counter77 != 3 ? 1 : 3);
	}

	private static void restorePowerUp() {
		counter69 = counter103;
		counter103 = 0;
		applyCellAction(45, counter69 != 0 ? 3 : 1);
	}

	/**
	 * Reverses the save made by claimReward, awardMedal or the menu code; returning to screen 0
	 * also stops effect 7.
	 */
	private static void restoreScreen() {
		counter80 = counter81;
		counter81 = 0;
		if(counter80 == 0) clearFlag(7);
	}

	private static void resetLetters() {
		for(int i = 0; i < 3; i++) {
			switches5[i] = false;
			applyCellAction(29 + i, 1);
		}

	}

	private static void resetGems() {
		flag63 = false;
		flag64 = false;
		applyCellAction(33, 1);
		applyCellAction(34, 1);
	}

	/**
	 * Id 61 means the gem and any other id means the crystal, on icon 33 or 34 respectively.
	 */
	private static void collectGem(int i) {
		applyCellAction(i == 61 ? 33 : 34, 6);
		if(i == 61) {
			flag63 = true;
		} else {
			flag64 = true;
		}
		switch(tableMode) {
			// In states 0, 8 and 10 the pickup awards medal 3 for the gem or 5 for the crystal.
			case 0:
			case 8:
			case 10:
				awardMedal(i == 61 ? 3 : 5);
				resetIdle();
				addScore(21300L);
			break;

			case 1:
				addScoreWithBonus(25120L, false);
				// In round state 1 the pickup scores 25120, and the hint index is i - 58, so the
				// gem (61) gives 3.
				advanceCounter(i - 58);
			return;

			case 4:
			return;

			case 9:
				addScore(21300L);
				initParticles(ballX[0] + 32 >> 6, ballY[0] + 32 >> 6, 1, 1, 0xffff00, 0xff9900, true, 300, 0, 360, 1000, 0);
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
		if(!switches6[i]) {
			if(flag) initParticles(58 + i * 7, 236, 5, 12, 0xffffff, 0, true, 800, 0, 360, 300, 1);
			StringBuffer txt;
			if(i == 3) {
				applyCellAction(13, 0);
				applyCellAction(14, 0);
				switches6[4] = switches6[3] = true;
				txt = (new StringBuffer()).append("#C<2").append(getString(55)).append("> ").append(getString(72)).append("<2 ").append(getString(221)).append("> ").append(getString(73)).append("\n").append("#C<2").append(getString(57));
			} else {
				applyCellAction(10 + i, 0);
				switches6[i] = true;
				txt = (new StringBuffer()).append("#C<2").append(getString(54)).append("> ").append(getString(69 + i)).append("\n").append("#C<2").append(getString(56));
			}
			addPrompt(txt.append(">").toString(), false, 1);
			checkAllPieces();
		}
	}
	/**
	 * Runs only when all seven pieces are set. It saves the menu page and switches to page 15.
	 */
	private static void checkAllPieces() {
		for(int i = 0; i < 7; i++)
			if(!switches6[i]) return;

		showPopup(1, 66, 0xffffff);
		addSpeech(getString(177), true, true);
		addPrompt((new StringBuffer()).append("#C<1").append(getString(52)).append(">\n").append(getString(178)).toString(), false, 1);
		counter101 = holeMode;
		holeMode = 15;
		applyCellAction(75, 3);
		applyCellAction(70, 3);
	}
	private static void resetPieces() {
		for(int i = 0; i < 7; i++) {
			switches6[i] = false;
			applyCellAction(10 + i, 1);
		}
	}

	/**
	 * When table10[0] is -1 the player is hidden and reset; otherwise it switches to animation
	 * 3. counter100 must be at least 1 for the icon lookup.
	 */
	private static void completeLevel() {
		if(table10[0] == -1) {
			table10[2] = 0;
			removeBall(0);
			resetPlayer(false);
			releaseBall(0);
		} else {
			table10[2] = 3;
			sprite4.setAnimation(3);
		}
		showPopup(1, 150, 0xffffff);
		addPlaceholderPrompt(true, 1);
		setState(0);
		tableMode = 0;
		restoreCells(true);
		applyCellAction(table5[counter100 - 1], 0);
		// The level stops at 5. Going from 3 to 4 clears the pieces, while going from 4 to 5 keeps
		// them. At 5 the level stays 5 and is loaded again.
		if (counter108 < 5) {
			counter108++;
			if (counter108 < 5)
				resetPieces();
		}
		loadSlotSprite(counter108);
	}

    /**
     * Piece 2 is unlocked on every return to the menu, which does nothing after the first time.
     * flag only decides whether its particles appear.
     */
    private static void returnToMenu(boolean flag)
        {
            clearFlag(3);
            restoreCells(true);
            if(flag62) applyCellAction(9, 0);
            // Menu page 13 also sets icons 70 and 75 to state 3 and icon 73 to state 0.
            if(holeMode == 13)
            {
                applyCellAction(70, 3);
                applyCellAction(75, 3);
                applyCellAction(73, 0);
            }
            if(counter65 == 0) deactivateSpecial(false);
            flag61 = false;
            tableMode = 0;
            setState(0);
            unlockPieceWithEffect(2, flag);
        }

    /*
     * Holds the game's shared state as static fields on a GameCanvas that also implements Runnable,
     * and drains a buffer of 16-bit commands through runScript. Each buffered entry is split into a
     * command code and a small argument and filtered by its top bits and by easyMode. It is then
     * dispatched by code and by the current gameMode to award points, flip lit flags and move gameMode
     * between its numbered states. Many codes work in arm-then-consume pairs whose flags persist
     * between calls, so the order in which codes arrive changes the result. After each batch a pending
     * dirty flag triggers returnToMenu(true) and the buffer count is reset.
     */

    /**
     * Runs every queued command once, in buffer order. Each pass decodes the entry, may clear its
     * code to 0, and switches on the code. A case ends either with continue, which skips the
     * shared award, or with a break out of the outer switch, which reaches addScore(score) at the
     * bottom with the value that case assigned. The count is reset at the end, so no entry runs
     * twice.
     */
    private static void runScript() {
        // The loop bound re-reads the static counter137 on every pass.
        for (int index = 0; index < counter137; index++) {
            // low byte: command code, bits 8-11: argument, upper bits must be clear except for command 50
            int code = shortTable3[index] & 255;
            int arg = shortTable3[index] >> 8 & 15;
            // A short is sign-extended before the shift, so any negative entry gives a non-zero
            // result here and counts as flagged, just like a set top nibble.
            int isCmd = shortTable3[index] >> 12 == 0 ? 1 : 0;
            // A flagged entry has its code set to 0, which matches no case and ends at default;
            // code 50 is exempt and is always dispatched.
            if (code != 50 && isCmd == 0) {
                code = 0;
            }
            // In easyMode only codes 12, 50, 52 and 2 to 7 survive, and codes 2 to 7 have no case
            // below, so they also end at default.
            if (easyMode && code != 12 && code != 50 && code != 52 && code != 2 && code != 3 && code != 4
                    && code != 5 && code != 6 && code != 7) {
                code = 0;
            }
            // Assigned only on the three paths that break out of the outer switch: code 53 in mode
            // 9 (225000), the reverse start of code 54 in modes other than 0, 1 and 10 (25060),
            // and codes 61 and 62 in mode 5 (250000).
            long counter37;
            switch (code) {
                // Winds down whatever mode is running and chooses the next screen. setCursor(26)
                // runs on every path.
                case 12:
                    {
                        clearFlag(26);
                        // Mode 1 with more than one ball returns early: the ball is put back
                        // while timer 2 runs (neither done nor off) and easyMode is off, and is
                        // removed otherwise. Nothing below it runs.
                        if (tableMode == 1 && getBallCount() > 1) {
                            if (!isTimerDone(2) && !isTimerOff(2) && !easyMode) {
                                releaseBall(arg);
                                continue;
                            }
                            removeBall(arg);
                            continue;
                        }
                        flag51 = false;
                        // Stays -1 unless a running mode is wound down. showGameOver receives it,
                        // and the mode 11 branch substitutes 11 for -1.
                        int previousMode = -1;
                        // blocked is tested here and again below, so a blocked state skips the
                        // wind-down and takes the result path instead.
                        if (counter109 != 0 && !flag69) {
                            refreshView();
                            counter109 = 0;
                            countdown(-32768, 0, 0);
                            previousMode = tableMode;
                            setState(0);
                            tableMode = 0;
                            // Per-mode cleanup. The indices passed to setCursor match those
                            // flagged when the mode was entered: 1, 2 and 7 by code 60 for mode 4,
                            // and 6, 8, 9 and 27 by code 43 for mode 5.
                            switch (previousMode) {
                                case 4:
                                    clearFlag(1);
                                    clearFlag(2);
                                    clearFlag(7);
                                    applyCellAction(46, 1);
                                    restoreCells(false);
                                    resetCollected();
                                    break;
                                case 5:
                                    clearFlag(6);
                                    clearFlag(8);
                                    clearFlag(9);
                                    clearFlag(27);
                                    restoreCells(true);
                                    restoreSpecial(false);
                                    break;
                                case 7:
                                    startTimer(17, -1);
                                    startTimer(18, -1);
                                    flag70 = false;
                                    restoreCells(true);
                                    if (counter65 != 0) {
                                        activateSpecial();
                                    }
                                    break;
                                case 10:
                                    resetIfReady(false);
                                    break;
                                default:
                                    break;
                            }
                            if (counter65 == 0) {
                                deactivateSpecial(true);
                            }
                            flag51 = true;
                        }
                        if (flag69) {
                            refreshView();
                            flag69 = false;
                            tableMode = 0;
                            setState(0);
                            // In easyMode an unfinished game ends here: the result screen shows
                            // counter113 and the game restarts at level 0 with no further steps.
                            if (easyMode && !flag28) {
                                handleScoreRollover();
                                loadSlotSprite(counter108);
                                addPromptStyled("#C" + getString(141) + "\n#C" + getString(225), true, 1, true);
                                addEmphasis("" + counter113, false, true);
                                releaseBall(0);
                                continue;
                            }
                            restoreCells(true);
                            refreshIcons(true);
                            resetCollected();
                            backupCells();
                            loadSlotSprite(counter108);
                            startTimer(16, -1);
                        }
                        // A mode 3 still active at this point is closed with returnToMenu(false)
                        // before the level advances.
                        if (tableMode == 3) {
                            returnToMenu(false);
                        }
                        removeBall(arg);
                        // Asked at most once while flag39 stays set, and only when slot 2 is
                        // neither done nor infinite and easyMode is off. The level is then
                        // restarted instead of shown as over.
                        if (!isTimerDone(2) && !isTimerOff(2) && !flag39 && !easyMode) {
                            flag39 = true;
                            setVolume(-1);
                            addPrompt("#C" + getString(153), true, 2);
                            resetPlayer(false);
                            releaseBall(arg);
                            continue;
                        }
                        // A bonus earned through code 43 is paid here once: slot 9 is set, the
                        // flag is cleared and the level restarts.
                        if (flag62) {
                            applyCellAction(9, 1);
                            setSlot(9, 1, 100);
                            showStatus(true, 1000);
                            resetPlayer(false);
                            flag62 = false;
                            releaseBall(arg);
                            continue;
                        }
                        // With no pending delay and counter40 equal to counter39, the game enters
                        // mode 11 and state 12 instead of making the normal showGameOver call
                        // below.
                        if (counter51 == 0 && counter40 == counter39) {
                            handleScoreRollover();
                            tableMode = 11;
                            setState(12);
                            showResults(true, previousMode == -1 ? 11 : previousMode);
                            continue;
                        }
                        showResults(flag51, previousMode);
                        continue;
                    }
                // Acts only in mode 0 or 10. Mode 10 is first returned to mode 0, with the same
                // counter reset that code 12 uses.
                case 27:
                    if (tableMode != 0 && tableMode != 10) {
                        continue;
                    }
                    if (tableMode == 10) {
                        countdown(-32768, 0, 0);
                        tableMode = 0;
                        setState(0);
                        needsRedraw = true;
                        counter109 = 0;
                    }
                    // Arming pass, taken when code7 is 0. It resets the ammo and alert counters,
                    // relights action 53 and actions 65 to 68, and selects index 33. code7 goes
                    // to 1, so the next 27 takes the start pass.
                    if (code7 < 1) {
                        startTimer(15, 4);
                        addPlaceholderPrompt(true, 2);
                        addSpeech("#C" + getString(174), true, true);
                        addPlaceholderPrompt(false, 1);
                        addSpeechStyled(getString(218), false, false, false, true);
                        setupTransition(87, 122, 110, 60, -2, 1);
                        flag44 = false;
                        startTimer(13, -1);
                        setVolume(-1);
                        counter63 = 0;
                        counter62 = 0;
                        counter61 = 0;
                        flag43 = false;
                        applyCellAction(53, 1);
                        for (int light = 0; light < 4; light++) {
                            applyCellAction(65 + light, 1);
                        }
                        setFlag(33);
                        code7++;
                        continue;
                    }
                    // Start pass: it clears code7, sets flag65 and repeats the counter
                    // reset, though flag43 is left as is. It then backs up state, advances
                    // the level with arg and selects flag 5 before setState(16).
                    code7 = 0;
                    flag65 = true;
                    flag44 = false;
                    startTimer(13, -1);
                    counter63 = 0;
                    counter62 = 0;
                    counter61 = 0;
                    applyCellAction(53, 1);
                    for (int light = 0; light < 4; light++) {
                        applyCellAction(65 + light, 1);
                    }
                    applyCellAction(9, 1);
                    backupCells();
                    resetCells();
                    removeBall(arg);
                    setPhase(110);
                    setFlagChecked(5, true);
                    setState(16);
                    continue;
                // Shared handler in which only the action id differs: 79 for code 63 and 80 for
                // code 30. Points depend on mode: 4240 in modes 0, 8 and 10, 12500 through
                // addScoreWithBonus in mode 1, showStage in mode 7, and nothing otherwise.
                case 30:
                case 63:
                    if (flag69 || flag70) {
                        // Particles are emitted only when blocked or demo is set, at the rounded
                        // position described at ballX.
                        initParticles(ballX[0] + 32 >> 6, ballY[0] + 32 >> 6, 1, 1, 16776960, 16750848, true, 300, 0, 360, 1000, 0);
                    }
                    applyCellAction(code == 63 ? 79 : 80, 5);
                    switch (tableMode) {
                        case 0:
                        case 8:
                        case 10:
                            addScore(4240L);
                            break;
                        case 1:
                            addScoreWithBonus(12500L, false);
                            break;
                        case 7:
                            showStage(4240, false);
                            break;
                        default:
                            break;
                    }
                    resetIdle();
                    continue;
                case 31:
                    switch (tableMode) {
                        case 0:
                        case 8:
                        case 10:
                            // Once flag43 is set, modes 0, 8 and 10 score nothing from this
                            // code, though clearCombo and resetIdle still run.
                            if (!flag43) {
                                applyCellAction(53, 2);
                                if (switches11[34]) {
                                    clearFlag(34);
                                }
                                addScore(31340L);
                                addBonus(20000, true);
                                counter61++;
                                // This branch sets counter61 back to 0, so a hit that starts from
                                // 0 always lands here. The else branch runs only when counter61
                                // arrives holding some other value.
                                if (counter61 == 1) {
                                    counter61 = 0;
                                    addScore(0L);
                                    // counter62 steps 0, 1, 2, 3, adding one light per hit. At 3
                                    // outside mode 8 it jumps to 4, lights 65 to 68 and sets
                                    // flag43. In mode 8 every counter returns to 0 instead.
                                    if (counter62 < 3) {
                                        counter62++;
                                        addPlaceholderPrompt(true, 1);
                                        flag44 = true;
                                    } else if (tableMode != 8) {
                                        applyCellAction(53, 0);
                                        addPlaceholderPrompt(true, 1);
                                        flag43 = true;
                                        counter62 = 4;
                                        counter63 = counter62;
                                        applyCellAction(65 + counter63, 1);
                                        applyCellAction(65 + counter63, 0);
                                        startTimer(13, -1);
                                        flag44 = false;
                                    } else {
                                        counter63 = 0;
                                        counter62 = 0;
                                        counter61 = 0;
                                        flag43 = false;
                                        for (int light = 0; light < 4; light++) {
                                            applyCellAction(65 + light, 1);
                                        }
                                    }
                                    // Relights actions 65 through 65 + counter62 − 1: for
                                    // example 2 lights 65 and 66, and 0 lights none.
                                    for (int light = 0; light < counter62; light++) {
                                        applyCellAction(65 + light, 0);
                                    }
                                } else {
                                    applyCellMode(65 + counter63, 4);
                                    startTimer(13, 2);
                                    flag44 = true;
                                }
                            }
                            resetModeCounter();
                            resetIdle();
                            continue;
                        // Mode 1 sets all four actions 65 to 68 to state 2 and pays 45020 through
                        // addScoreWithBonus.
                        case 1:
                            for (int light = 0; light < 4; light++) {
                                applyCellAction(65 + light, 2);
                            }
                            addScoreWithBonus(45020L, false);
                            continue;
                        case 7:
                            showStage(31340, true);
                            continue;
                        // Mode 9 pays the same 31340 plus a 20000 bonus as modes 0, 8 and 10, but
                        // without the ammo counting, and then calls showMessageCount.
                        case 9:
                            initParticles(ballX[0] + 32 >> 6, ballY[0] + 32 >> 6, 1, 1, 16776960, 16750848, true, 300, 0, 360, 1000, 0);
                            addScore(31340L);
                            addBonus(20000, true);
                            for (int light = 0; light < 4; light++) {
                                applyCellAction(65 + light, 2);
                            }
                            showMessageCount();
                            continue;
                        default:
                            continue;
                    }
                // Codes 32 and 33 pick side 1 and side 0, and both are ignored in demo.
                case 32:
                    if (!flag70) {
                        selectOption(1);
                    }
                    continue;
                case 33:
                    if (!flag70) {
                        selectOption(0);
                    }
                    continue;
                case 34:
                case 35:
                    // The award needs the code to match credits: 34 when it is 0 and 35 when it is
                    // 1, while demo always matches. Either way credits becomes 2 and addToStat
                    // receives -19200.
                    if (code == 34 && counter47 == 0 || code == 35 && counter47 == 1 || flag70) {
                        counter47 = 2;
                        if (tableMode != 1 && tableMode != 4) {
                            addScore(25320L);
                        }
                        if (!flag70) {
                            applyCellAction(18, 1);
                            applyCellAction(19, 1);
                        }
                        setVelocity(arg, 0, -19200, true);
                    } else if ((tableMode == 0 || tableMode == 10) && !easyMode) {
                        flag37 = true;
                        setFlagChecked(26, false);
                    }
                    resetIdle();
                    continue;
                // Arms code 37. It also clears flag56 and pays 12360 except in modes 1 and 4.
                case 36:
                    flag49 = true;
                    if (tableMode != 1 && tableMode != 4) {
                        addScore(12360L);
                    }
                    flag56 = false;
                    resetIdle();
                    continue;
                // Does nothing unless code 36 armed it; the flag is consumed before scoring.
                case 37:
                    if (flag49) {
                        flag49 = false;
                        switch (tableMode) {
                            case 0:
                            case 10:
                                switch (counter74) {
                                    case 0:
                                        // Worked example: with distance at 300000 this hit pays
                                        // 300000 and bumps counter83, and the next hit pays
                                        // 400000.
                                        addScoreWithBonus(counter75, false);
                                        counter83++;
                                        addSpeechFull("#C<1" + getString(145) + " " + counter83 + ">\n" + "#C" + counter75, true, true, false, false, true);
                                        counter75 += 100000;
                                        continue;
                                    case 1:
                                        // Example: from cycle 1 it becomes 2, lights actions 40
                                        // and 41, shows string 77 and pays 2000000. At cycle 3 it
                                        // stays 3 and pays 5000000.
                                        if (counter64 <= 2) {
                                            counter64++;
                                        }
                                        resetCollected();
                                        for (int light = 0; light <= counter64 - 1; light++) {
                                            applyCellAction(40 + light, 0);
                                        }
                                        addPrompt("#C" + getString(76 + (counter64 - 1)), true, 1);
                                        addScoreWithBonus(counter64 < 3 ? counter64 * 1000000 : 5000000L, false);
                                        continue;
                                    case 5:
                                        addScoreWithBonus(1000000L, false);
                                        addSpeech("#C" + getString(76), true, true);
                                        counter74 = 0;
                                        clearFlag(2);
                                        continue;
                                    default:
                                        continue;
                                }
                            case 1:
                                addScoreWithBonus(725000L, false);
                                // The flag passed here is the inverse of flag55, which
                                // codes 38 to 40 and code 60 set in mode 1.
                                addSpeech(getString(152) + " " + 725000, !flag55, false);
                                break;
                            // Mode 3 sets dirty, so the loop's end calls returnToMenu(true) for
                            // this batch.
                            case 3:
                                addScoreWithBonus(2000000L, false);
                                showPopup(2, 66, 8746597);
                                addPrompt("#C_ " + getString(77) + " _", true, 2);
                                flag61 = true;
                                break;
                            case 4:
                                clearFlag(2);
                                collectTarget(1250000, 1);
                                break;
                            case 8:
                                claimReward(true);
                                break;
                            case 9:
                                addScoreWithBonus(counter75, false);
                                addLabeledEmphasis("" + counter75, "" + counter112, "x", true, true);
                                break;
                            default:
                                break;
                        }
                    }
                    continue;
                case 38:
                case 39:
                case 40:
                    {
                        // Index 0, 1 or 2 for codes 38, 39 and 40; the light for each is action 54
                        // plus the index.
                        int switchIndex = code - 38;
                        switch (tableMode) {
                            case 0:
                            case 1:
                            case 4:
                            case 8:
                            case 9:
                            case 10:
                                switches3[switchIndex] = !switches3[switchIndex];
                                applyCellAction(54 + switchIndex, switches3[switchIndex] ? 6 : 1);
                                // Turning a switch off cancels the set reward: setCursor(1) runs
                                // if counter72 was 1, setCursor(2) runs if counter74 was 1, and
                                // both then return to 0.
                                if (!switches3[switchIndex]) {
                                    if (counter72 == 1) {
                                        clearFlag(1);
                                    }
                                    if (counter74 == 1) {
                                        clearFlag(2);
                                    }
                                    counter72 = 0;
                                    counter74 = 0;
                                }
                                // The second argument is true except in mode 1, which also pays
                                // more: 125600 against 25880.
                                addScoreWithBonus(tableMode == 1 ? 125600L : 25880L, tableMode != 1);
                                if (switches3[0] && switches3[1] && switches3[2]) {
                                    String text;
                                    switch (tableMode) {
                                        case 0:
                                        case 8:
                                        case 10:
                                            // The 3000000 extra is paid only if flag56 is
                                            // still set when the set completes; this code and code
                                            // 36 both clear it.
                                            if (flag56) {
                                                addPromptStyled("#C<1" + getString(93) + ">", true, 1, true);
                                                addScoreWithBonus(3000000L, false);
                                            }
                                            // counter72 1 and counter74 1 route the next code
                                            // 56 to its case 1 and the next code 37 to its cycle
                                            // step.
                                            startLightShow(0);
                                            counter72 = 1;
                                            counter74 = 1;
                                            if (tableMode == 0 || tableMode == 10) {
                                                setFlag(1);
                                                setFlag(2);
                                            }
                                            addScoreWithBonus(500000L, false);
                                            break;
                                        case 1:
                                            flag55 = true;
                                            addQuestion("#C" + getString(84), true);
                                            text = "2000000";
                                            addEmphasis(text, false, true);
                                            addScoreWithBonus(2000000L, false);
                                            setFlagChecked(4, false);
                                            break;
                                        case 9:
                                            // Mode 9 clears all three switches after a full set,
                                            // so the set can be completed again; the other modes
                                            // leave them lit.
                                            for (int light = 0; light < 3; light++) {
                                                switches3[light] = false;
                                                applyCellAction(54 + light, 1);
                                            }
                                            addQuestion("#C" + getString(84), true);
                                            text = "" + 2000000 * counter112;
                                            addEmphasis(text, false, true);
                                            addScoreWithBonus(2000000L, false);
                                            setFlagChecked(4, false);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                flag56 = false;
                                resetIdle();
                                resetModeCounter();
                                continue;
                            // Mode 5 records one choice. All three switch lights go to 1, the hit
                            // one goes to 6, and table6[2] keeps the index; this code pays 400000
                            // directly.
                            case 5:
                                {
                                    clearFlag(9);
                                    for (int light = 0; light < 3; light++) {
                                        applyCellAction(54 + light, 1);
                                    }
                                    applyCellAction(54 + switchIndex, 6);
                                    awardBonus(250000);
                                    table6[2] = switchIndex;
                                    addScore(400000L);
                                    continue;
                                }
                            default:
                                continue;
                        }
                    }
                // Toggles the arm for code 42 and, outside mode 3, selects index 10.
                case 41:
                    flag42 = !flag42;
                    if (tableMode != 3) {
                        setFlag(10);
                    }
                    resetIdle();
                    resetModeCounter();
                    continue;
                // Scores only if code 41 left flag42 set, and clears it first.
                case 42:
                    if (flag42) {
                        flag42 = !flag42;
                        switch (tableMode) {
                            case 0:
                            case 10:
                                {
                                    // At counter69 6 this hit only shows a message and changes no
                                    // counter.
                                    if (counter69 == 6) {
                                        addSpeech(getString(109), false, false);
                                        break;
                                    }
                                    // Example: with counter60 at 1 it calls awardExtra(1),
                                    // becomes 2, lights 48 and 49 and pays 25000. Reaching 3 also
                                    // sets action 47 to state 3, and the next hit takes the wrap
                                    // below.
                                    if (counter60 < 3) {
                                        awardBadge(counter60);
                                        counter60++;
                                        for (int light = 0; light < counter60; light++) {
                                            applyCellAction(48 + light, 0);
                                        }
                                        addScore(25000L);
                                        if (counter60 == 3) {
                                            applyCellAction(47, 3);
                                        }
                                    } else {
                                        // Wrap: setMode(6) and 500000 are awarded, then lights 48
                                        // to 51 go to state 6 and the four switches9 entries are
                                        // cleared.
                                        activatePowerUp(6);
                                        addScoreWithBonus(500000L, false);
                                        counter60 = 0;
                                        for (int light = 0; light < 4; light++) {
                                            applyCellAction(48 + light, 6);
                                            switches9[light] = false;
                                        }
                                        applyCellAction(47, 1);
                                    }
                                    resetModeCounter();
                                    break;
                                }
                            case 1:
                                addSpeech(getString(151) + " " + 226300, true, !flag55);
                                addScoreWithBonus(226300L, false);
                                break;
                            case 8:
                                claimReward(true);
                                break;
                            case 9:
                                addScore(25000L);
                                break;
                            default:
                                break;
                        }
                    }
                    continue;
                // The branch depends on flag46: when it is false, drops are counted toward
                // counter65 19; when it is true, the code acts on counter65.
                case 43:
                    if (!flag46) {
                        // Outside modes 0 and 10, a hit without flag46 only advances the stage
                        // in mode 7.
                        if (tableMode != 0 && tableMode != 10) {
                            if (tableMode == 7) {
                                applyMenuAction(1);
                                showStage(17580, true);
                            }
                            continue;
                        }
                        counter66++;
                        addScore(17580L);
                        applyMenuAction(1);
                        // Example: counter66 1 shows 2 remaining with string 159, and counter66 2
                        // shows 1 remaining with string 158. Any hit while switches7[6] is false
                        // calls awardStage(6) instead.
                        if (counter66 < 3) {
                            if (!switches7[6]) {
                                awardMedal(6);
                                continue;
                            }
                            addSpeechFull("#C" + (3 - counter66) + " " + getString(3 - counter66 == 1 ? 158 : 159), true, false, false, false, true);
                            continue;
                        }
                        // The third and every later drop sets counter65 to 19 and repeats these
                        // calls on each hit.
                        setCamera(2, 2, 150);
                        showPopup(1, 66, 16777215);
                        addPrompt(getString(157), true, 2);
                        activateSpecial();
                        counter65 = 19;
                        applyCellAction(44, 3);
                        continue;
                    }
                    switch (tableMode) {
                        case 0:
                        case 10:
                            switch (counter65) {
                                case 0:
                                    spawnEntity(141, 154, 141, 154);
                                    addBonus(32000, true);
                                    addScore(125000L);
                                    awardMedal(6);
                                    break;
                                case 7:
                                    resetIfReady(true);
                                    spawnEntity(141, 154, 141, 154);
                                    restoreSpecial(true);
                                    setSlotDelayed(2, 1, 80);
                                    setTarget(4);
                                    break;
                                case 8:
                                    restoreSpecial(true);
                                    setVolume(-1);
                                    flag62 = true;
                                    applyCellAction(9, 0);
                                    spawnEntityWith(141, 154, 141, 154, 2);
                                    showStatus(false, 1000);
                                    break;
                                // Entering mode 5. counter109 5 lets code 12 wind it down
                                // through its case 5, and table6 are cleared to -1 before codes
                                // 38 to 40, 44 to 46 and 61 to 62 record choices. updateCounter(0,
                                // 30000, 0) and deadline 5000 are the same values code 60 uses
                                // when it enters mode 4.
                                case 19:
                                    {
                                        setupTransition(141, 154, 141, 154, -2, 3);
                                        resetIfReady(true);
                                        setPhase(134);
                                        addQuestion(getString(188), true);
                                        addSpeechStyled(getString(160), false, false, false, true);
                                        addSpeechStyled(getString(161), false, false, false, true);
                                        tableMode = 5;
                                        counter109 = 5;
                                        applyCellAction(44, 1);
                                        backupCells();
                                        resetCells();
                                        if (flag62) {
                                            applyCellAction(9, 0);
                                        }
                                        setFlagChecked(6, true);
                                        setFlagChecked(8, true);
                                        setFlagChecked(9, true);
                                        setFlagChecked(27, true);
                                        for (int slot = 0; slot < 3; slot++) {
                                            table6[slot] = -1;
                                        }
                                        countdown(0, 30000, 0);
                                        time18 = 5000L;
                                        playSfx(8, 100, 20);
                                        setState(13);
                                        needsRedraw = true;
                                        setSlot(12, 7, 100);
                                        break;
                                    }
                                default:
                                    break;
                            }
                            resetModeCounter();
                            resetIdle();
                            continue;
                        // In mode 3 the first reward, when counter108 is above 0, sets flag62
                        // for code 12 to pay. Later rewards pay a 1500000 bonus instead. dirty
                        // ends the batch with returnToMenu(true).
                        case 3:
                            setupTransition(141, 154, 141, 154, 2, 1);
                            if (!flag62 && counter108 > 0) {
                                addPrompt(getString(165), true, 2);
                                addPrompt(getString(166), false, 1);
                                flag62 = true;
                                applyCellAction(9, 0);
                            } else {
                                addSpeechFull("#C" + getString(154).toUpperCase(), true, true, false, false, true);
                                addNotice("1500000", false, 1);
                                addBonus(1500000, false);
                            }
                            flag61 = true;
                            continue;
                        case 4:
                            setupTransition(141, 154, 141, 154, -2, 1);
                            applyMenuAction(4);
                            addPrompt(getString(137), true, 2);
                            continue;
                        case 5:
                            setupTransition(141, 154, 141, 154, 2, 1);
                            addSpeech(getString(162), true, false);
                            showPopup(2, 66, 16777215);
                            applyMenuAction(4);
                            continue;
                        case 8:
                            claimReward(false);
                            continue;
                        case 9:
                            addScore(125000L);
                            addPromptStyled("#C" + getString(89) + "\n" + "#C" + 125000, true, 1, true);
                            initParticles(141, 154, 1, 1, 16776960, 16750848, true, 500, 0, 360, 1000, 0);
                            spawnEntity(141, 154, 141, 154);
                            setCountdown(141, 154, 1);
                            continue;
                        default:
                            continue;
                    }
                case 44:
                case 45:
                case 46:
                    {
                        // Index 0, 1 or 2 for codes 44, 45 and 46; the light for each is action 29
                        // plus the index.
                        int targetIndex = code - 44;
                        switch (tableMode) {
                            case 0:
                            case 1:
                            case 4:
                            case 8:
                            case 9:
                            case 10:
                                // Each target scores only the first time it lights. Repeat hits
                                // skip the award but still check the full set and call clearCombo.
                                if (!switches5[targetIndex]) {
                                    switches5[targetIndex] = true;
                                    applyCellAction(29 + targetIndex, 6);
                                    switch (tableMode) {
                                        case 0:
                                        case 8:
                                        case 10:
                                            addScore(17820L);
                                            addBonus(17820, true);
                                            awardMedal(0 + targetIndex);
                                            resetIdle();
                                            break;
                                        case 1:
                                            addScoreWithBonus(25120L, false);
                                            advanceCounter(targetIndex);
                                            break;
                                        case 9:
                                            addScore(17820L);
                                            initParticles(ballX[0] + 32 >> 6, ballY[0] + 32 >> 6, 1, 1, 16776960, 16750848, true, 300,
                                                    0, 360, 1000, 0);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if (switches5[0] && switches5[1] && switches5[2]) {
                                    switch (tableMode) {
                                        case 0:
                                        case 10:
                                            // counter76 is set to 9 only once, and refreshBoard
                                            // runs only when the value changes, so repeated
                                            // full-set hits do not repeat it.
                                            if (counter76 != 9) {
                                                counter76 = 9;
                                                upgradeBonus();
                                                applyCellAction(46, 3);
                                            }
                                            break;
                                        case 1:
                                            addScoreWithBonus(1000000L, false);
                                            // selectIndex(29) runs only while unlocked entries 26,
                                            // 4 and 23 are all false.
                                            if (!switches11[26] && !switches11[4] && !switches11[23]) {
                                                setFlag(29);
                                            }
                                            break;
                                        case 9:
                                            resetLetters();
                                            addPlaceholderPrompt(true, 1);
                                            showPopup(1, 66, 16777215);
                                            addScoreWithBonus(1000000L, false);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                resetModeCounter();
                                continue;
                            // Mode 5 records one target choice in table6[0], lights only that
                            // target and pays 250000 directly, with 400000 set as the pending
                            // bonus.
                            case 5:
                                clearFlag(6);
                                for (int light = 0; light < 3; light++) {
                                    applyCellAction(29 + light, 1);
                                }
                                applyCellAction(29 + targetIndex, 6);
                                awardBonus(400000);
                                table6[0] = targetIndex;
                                addScore(250000L);
                                continue;
                            default:
                                continue;
                        }
                    }
                case 47:
                    // While blocked, every hit pays a fixed 15000 with a message and particles,
                    // whatever the mode.
                    if (flag69) {
                        addScore(15000L);
                        addPromptStyled("#C" + getString(102) + "\n" + "#C" + 15000, true, 1, true);
                        initParticles(87, 122, 1, 1, 16776960, 16750848, true, 500, 0, 360, 1000, 0);
                        spawnEntity(87, 122, 87, 122);
                        setCountdown(87, 122, 1);
                        continue;
                    }
                    // Modes 1, 2 and 3 ignore this code entirely.
                    if (tableMode != 1 && tableMode != 2 && tableMode != 3) {
                        switch (tableMode) {
                            case 0:
                            case 10:
                                switch (counter69) {
                                    case 0:
                                        // Example: the second hit pays 30000 and the fifth pays (5
                                        // − 3) × 1000000 = 2000000. When switches7[4] is false,
                                        // awardStage(4) replaces the message.
                                        counter71++;
                                        spawnEntityWith(87, 122, 87, 122, 8);
                                        if (counter71 <= 3) {
                                            if (switches7[4]) {
                                                addPromptStyled("#C<1" + getString(102) + "> " + counter71 + "\n" + "#C" + 15000 * counter71, true, 1, true);
                                            } else {
                                                awardMedal(4);
                                            }
                                            addScoreWithBonus((long) (15000 * counter71), false);
                                            startCountdown(87, 122);
                                            break;
                                        }
                                        if (switches7[4]) {
                                            addQuestion(getString(187) + "\n#C" + (counter71 - 3) * 1000000, true);
                                        } else {
                                            awardMedal(4);
                                        }
                                        applyCellAction(45, 6);
                                        setCountdown(87, 122, 1);
                                        addScoreWithBonus((long) ((counter71 - 3) * 1000000), false);
                                        break;
                                    // counter69 6 is the value code 42 passes to setMode on its
                                    // wrap.
                                    case 6:
                                        resetIfReady(true);
                                        if (!flag38) {
                                            counter48++;
                                            spawnEntityWith(-1, -1, 87, 122, 2);
                                            setPhase(90);
                                            addScoreWithBonus(250000L, false);
                                            // Example: with counter49 2, the second counted hit
                                            // sets flag38 and raises counter49 to 3. Any hit
                                            // that does not reach counter49 calls restoreTrack
                                            // instead.
                                            if (counter48 == counter49) {
                                                applyCellAction(45, 3);
                                                flag38 = true;
                                                addPrompt(getString(175), true, 1);
                                                if (counter49 < 3) {
                                                    counter49++;
                                                }
                                                break;
                                            }
                                            restorePowerUp();
                                            break;
                                        }
                                        // With flag38 set, the next hit collects: flag38 is
                                        // cleared, state is backed up and flag37 is reset before
                                        // selectIndexFlag(26, true).
                                        restorePowerUp();
                                        spawnEntity(87, 122, 87, 122);
                                        flag38 = false;
                                        playMusic(6, 1, 7);
                                        setPhase(100);
                                        backupCells();
                                        resetCells();
                                        flag37 = false;
                                        setFlagChecked(26, true);
                                        break;
                                    // counter69 16 is the value codes 61 and 62 pass to setMode.
                                    // This hit moves the game into mode 3 and state 7.
                                    case 16:
                                        resetIfReady(true);
                                        setupTransition(87, 122, 87, 122, 2, 3);
                                        restorePowerUp();
                                        flag48 = false;
                                        resetIdle();
                                        tableMode = 3;
                                        addScoreWithBonus(250000L, false);
                                        setPhase(68);
                                        addSpeechStyled(getString(192), true, false, false, true);
                                        addSpeechStyled(getString(193), false, false, false, true);
                                        setState(7);
                                        resetGems();
                                        backupCells();
                                        resetCells();
                                        setFlagChecked(3, true);
                                        activateSpecial();
                                        break;
                                    default:
                                        break;
                                }
                                resetIdle();
                                resetModeCounter();
                                break;
                            case 4:
                                setupTransition(87, 122, 87, 122, -2, 1);
                                addPrompt(getString(137), true, 2);
                                break;
                            case 8:
                                claimReward(true);
                                break;
                            default:
                                break;
                        }
                    }
                    continue;
                // splitShots runs and flag68 is cleared on every code 50, even in modes 1 to
                // 3.
                case 50:
                    handleScoreRollover();
                    flag68 = false;
                    if (tableMode != 1 && tableMode != 2 && tableMode != 3) {
                        // markTimeStamp runs only on the first code 50 that reaches this point;
                        // flag66 is never cleared in runScript.
                        if (!flag66) {
                            startMarker();
                            flag66 = true;
                        }
                        // The launch steps run only while keys[5] is negative.
                        if (keys[5] < 0) {
                            setVelocity(arg, 0, -counter19, true);
                            setSlot(16, 1, 50);
                            counter110 = 0;
                            // The 50000 first-launch award and checkTutorial happen once, latched
                            // by flag57.
                            if (!flag57) {
                                addScoreWithBonus(50000L, false);
                                flag57 = true;
                                checkTutorial();
                            }
                            if (isTimerOff(2) && !flag39) {
                                setVolume(25);
                            }
                            // With no pending delay and rescued false, the launch puts the game
                            // into mode 8.
                            if (counter51 == 0 && !flag41) {
                                tableMode = 8;
                                setFlag(7);
                                setFlag(1);
                            }
                        }
                    }
                    continue;
                // triggerTile runs for every code 51, and the lane latches and flag48 are
                // cleared afterwards whatever the mode.
                case 51:
                    divideSpeed(arg, 50);
                    switch (tableMode) {
                        case 0:
                        case 10:
                            {
                                switch (holeMode) {
                                    case 0:
                                        addBonus(counter90, false);
                                        addScore(counter89);
                                        // Example: if counter89 and counter90 are both 40000, this
                                        // entry pays 40000 of each and the next pays 60000 of
                                        // each.
                                        if (!flag52) {
                                            setSlotDelayed(6, 1, 50);
                                            setPhase(6);
                                            initParticles(0, 6, 240, 22, 16769451, 0, false, 1000, 0, 360, 2000, 0);
                                            timerElapsed[19] = 0;
                                            timerDurations[19] = 150;
                                            addPrompt("#C<1" + getString(94) + ">\n#C" + counter90, true, 2);
                                            applyCellAction(70, 6);
                                            if (!switches11[1] || !switches11[12]) {
                                                setFlagChecked(28, false);
                                            }
                                            counter89 += 20000;
                                            counter90 += 20000;
                                            break;
                                        }
                                        // With upgraded set, the hole pays the same counter89 and
                                        // counter90 but does not grow them; it sets counter88 to 1
                                        // and leaves the jackpot for code 52.
                                        setFlagChecked(12, false);
                                        counter88 = 1;
                                        applyCellAction(70, 6);
                                        applyCellAction(75, 1);
                                        break;
                                    case 12:
                                    case 13:
                                    case 14:
                                    case 15:
                                        counter88 = 1;
                                        applyCellAction(70, 6);
                                        applyCellAction(75, 1);
                                        break;
                                    default:
                                        break;
                                }
                                resetModeCounter();
                                break;
                            }
                        case 1:
                            if (!switches11[26] && !switches11[4] && !switches11[23]) {
                                setFlagChecked(28, false);
                            }
                            break;
                        case 5:
                            addSpeechFull(getString(163), true, false, false, false, true);
                            showPopup(1, 66, 16777215);
                            break;
                        case 9:
                            initParticles(25, 136, 1, 1, 16776960, 0, true, 1000, 0, 20, 1000, 0);
                            addBonus(60000, false);
                            addScore(60000L);
                            break;
                        default:
                            break;
                    }
                    flag48 = false;
                    resetIdle();
                    flag59 = false;
                    flag60 = false;
                    continue;
                // Skipped entirely while flag68 is set.
                case 52:
                    if (!flag68) {
                        setVelocity(arg, 0, 0, true);
                        resetModeCounter();
                        resetIfReady(true);
                        if (holeMode == 0) {
                            spawnEntity(141, 154, 10, 350);
                            // Jackpot example: jackpotBase 10000 at counter86 3 pays 30000, and
                            // at counter86 1 it pays 10000 with a plain message. jackpotBase
                            // then returns to 10000 and upgraded is cleared.
                            if (flag52) {
                                flag52 = false;
                                setPhase(122);
                                addScoreWithBonus((long) (counter86 == 1 ? jackpotBase : jackpotBase * counter86), false);
                                if (counter86 == 1) {
                                    addEmphasis("" + jackpotBase, true, false);
                                } else {
                                    addLabeledEmphasis("" + jackpotBase, "" + counter86, "x", true, false);
                                }
                                jackpotBase = 10000;
                                setSlotDelayed(11, 1, 100);
                                setSlotDelayed(11, 1, 100);
                            }
                        } else {
                            // Every level except 15 gets setStat4; 12, 13 and 14 then choose
                            // animation index 3, 2 and 0, and 15 calls setBonusSlot instead.
                            if (holeMode != 15) {
                                spawnEntity(141, 154, 10, 350);
                            }
                            switch (holeMode) {
                                case 12:
                                    setTarget(3);
                                    break;
                                case 13:
                                    setTarget(2);
                                    break;
                                case 14:
                                    setTarget(0);
                                    break;
                                case 15:
                                    startEvent(0, 1, counter108);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Pops the stack described at holeMode. Example: starting at 15 with 12
                        // parked, this pass calls setBonusSlot and leaves holeMode at 12; the
                        // next pass calls setAnimIndex(3) and returns it to 0.
                        counter88 = 0;
                        holeMode = counter101;
                        counter101 = 0;
                        // A non-zero popped level lights actions 70 and 75 at state 3; otherwise
                        // those lights change only if upgraded is still set.
                        if (holeMode != 0) {
                            applyCellAction(70, 3);
                            applyCellAction(75, 3);
                            continue;
                        }
                        if (flag52) {
                            applyCellAction(75, 3);
                            applyCellAction(70, 0);
                        }
                    }
                    continue;
                case 53:
                    // The end of a forward pass that code 54 did not consume: this simply clears
                    // the latch.
                    if (flag59) {
                        flag59 = false;
                        continue;
                    }
                    // Forward start: flag59 is set for code 54 to consume and flag47 is
                    // dropped. In modes 0, 1 and 10, selectIndex(13) runs while unlocked[7] is
                    // false.
                    if (!flag60) {
                        flag59 = true;
                        flag47 = false;
                        if (tableMode != 0 && tableMode != 1 && tableMode != 10 || switches11[7]) {
                            continue;
                        }
                        setFlag(13);
                        continue;
                    }
                    // Always true at this point, because the branch above handles a false
                    // flag60 and returns.
                    if (flag60) {
                        flag60 = false;
                        if (tableMode != 0 && tableMode != 10) {
                            // Mode 9 breaks out of the outer switch, so it reaches the shared
                            // addScore(225000) and skips the flag48 step below.
                            if (tableMode == 9) {
                                counter37 = 225000L;
                                break;
                            }
                        } else {
                            if (counter80 == 0) {
                                setLoopDiverter(true);
                            }
                            addScore(225000L);
                        }
                        // flag48 is toggled by code 56. Consuming it here in modes 0 and 10
                        // pays 100000 times the new counter53; accuracy rises in any mode that
                        // gets this far.
                        if (flag48) {
                            flag48 = false;
                            if (tableMode == 0 || tableMode == 10) {
                                counter53++;
                                addPlaceholderPrompt(true, 1);
                                // Example: counter53 1 shows string 100 and pays 100000, while 3
                                // shows string 101 with 100000x3 and pays 300000. The last
                                // argument is counter53 capped at 3.
                                if (counter53 <= 1) {
                                    addPrompt("#C<1" + getString(100) + ">\n#C" + 100000, true, 1);
                                } else {
                                    addPrompt("#C<1" + getString(101) + ">\n#C" + 100000 + "x" + counter53, true,
                                            counter53 <= 3 ? counter53 : 3);
                                }
                                addScoreWithBonus((long) (100000 * counter53), false);
                            }
                            counter52++;
                        }
                    }
                    continue;
                case 54:
                    // Forward pass completed: code 53 set flag59, and every branch here ends
                    // with continue.
                    if (flag59) {
                        flag59 = false;
                        switch (tableMode) {
                            case 0:
                            case 10:
                                switch (counter80) {
                                    case 0:
                                        setLoopDiverter(false);
                                        setSlot(14, 1, 50);
                                        continue;
                                    case 17:
                                        resetIfReady(true);
                                        addPlaceholderPrompt(true, 1);
                                        startLightShow(6);
                                        restoreScreen();
                                        counter96 = 0;
                                        // counter98 rises on each counter80 17 pass up to 6, and
                                        // counter96 is zeroed.
                                        if (counter98 < 6) {
                                            counter98++;
                                        }
                                        distributeRewards();
                                        requestStatus();
                                        continue;
                                    case 18:
                                        startLevel();
                                        restoreScreen();
                                        continue;
                                    default:
                                        continue;
                                }
                            case 1:
                                addSpeech(getString(150) + " " + 975000, true, !flag55);
                                addScoreWithBonus(975000L, false);
                                continue;
                            // Mode 3 pushes holeMode 13 as described at holeMode and sets
                            // dirty.
                            case 3:
                                showPopup(2, 66, 8746597);
                                addPrompt(getString(64), true, 1);
                                if (holeMode == 15) {
                                    counter101 = 13;
                                } else {
                                    counter101 = holeMode;
                                    holeMode = 13;
                                }
                                flag61 = true;
                                continue;
                            case 4:
                                clearFlag(7);
                                collectTarget(1500000, 3);
                                continue;
                            case 8:
                                claimReward(true);
                                continue;
                            case 9:
                                addScoreWithBonus(counter97, false);
                                addLabeledEmphasis("" + counter97, "" + counter112, "x", true, true);
                                continue;
                            default:
                                continue;
                        }
                    }
                    // Reverse start: flag60 is set for code 53 to consume. Modes other than
                    // 0, 1 and 10 break out to the shared award of 25060.
                    if (!flag60) {
                        flag60 = true;
                        switch (tableMode) {
                            case 0:
                            case 10:
                                addScore(25060L);
                                if (!switches11[7]) {
                                    setFlag(21);
                                }
                                continue;
                            case 1:
                                setFlag(21);
                                continue;
                            default:
                                counter37 = 25060L;
                                break;
                        }
                        break;
                    }
                    // Reached only with flag60 already true, so a second 54 with no 53 in
                    // between clears it.
                    if (flag60) {
                        flag60 = false;
                    }
                    continue;
                case 55:
                    flag47 = !flag47;
                    continue;
                // Scores only while code 55 left flag47 set, and clears it first; flag48 is
                // toggled for code 53's reverse pass.
                case 56:
                    if (flag47) {
                        flag47 = false;
                        flag48 = !flag48;
                        setFlag(12);
                        switch (tableMode) {
                            case 0:
                            case 10:
                                switch (counter72) {
                                    case 0:
                                        addScoreWithBonus(counter73, false);
                                        counter82++;
                                        addSpeechFull("#C<1" + getString(144) + " " + counter82 + ">\n" + "#C" + counter73, true, true, false, false, true);
                                        counter73 += 100000;
                                        // Lights cycle through actions 36, 37 and 38: counter82 1
                                        // lights 36 and 3 lights 38. On every third pass all three
                                        // are reset and upgraded is set for code 52's jackpot.
                                        applyCellAction(36 + (counter82 - 1) % 3, 0);
                                        if (counter82 % 3 == 0) {
                                            for (int light = 0; light < 3; light++) {
                                                applyCellAction(36 + light, 1);
                                            }
                                            setFlagChecked(12, false);
                                            applyCellAction(75, 3);
                                            applyCellAction(70, 0);
                                            showPopup(1, 66, 16777215);
                                            // The suffix shows counter86 plus one: at
                                            // counter86 0 there is none, at 1 it reads x 2.
                                            // counter86 then rises, capped at 4.
                                            addSpeech("#C" + getString(224) + (counter86 == 0 ? "" : " x " + (counter86 + 1))
                                                    + "\n" + "#C<1" + getString(49) + ">", true, false);
                                            addSpeechFull(getString(198), false, false, false, false, true);
                                            if (counter86 < 4) {
                                                counter86++;
                                            }
                                            flag52 = true;
                                            continue;
                                        }
                                        // On the passes that are not a third, action 70 goes to
                                        // state 4 only when holeMode is 0. This break leaves
                                        // only the nested switches, so no shared award follows.
                                        if (holeMode == 0) {
                                            applyCellAction(70, 4);
                                            break;
                                        }
                                        continue;
                                    // counter72 1, set by a full switch set, pushes holeMode
                                    // 12 as described at holeMode.
                                    case 1:
                                        resetCollected();
                                        if (holeMode == 15) {
                                            counter101 = 12;
                                        } else {
                                            counter101 = holeMode;
                                            holeMode = 12;
                                        }
                                        addPrompt(getString(64), true, 1);
                                        applyCellAction(70, 3);
                                        applyCellAction(75, 3);
                                        break;
                                    // counter72 4 pays 500000 once and drops back to 0 with
                                    // setCursor(1).
                                    case 4:
                                        addScoreWithBonus(500000L, false);
                                        addEmphasis("+500000", true, false);
                                        counter72 = 0;
                                        clearFlag(1);
                                        continue;
                                    default:
                                        continue;
                                }
                                break;
                            case 1:
                                addSpeech(getString(149) + " " + 565000, true, !flag55);
                                addScoreWithBonus(565000L, false);
                                break;
                            case 3:
                                addScoreWithBonus(1000000L, false);
                                showPopup(2, 66, 8746597);
                                addPrompt("#C_ " + getString(76) + " _", true, 2);
                                flag61 = true;
                                break;
                            case 4:
                                collectTarget(1000000, 0);
                                break;
                            case 8:
                                claimReward(true);
                                break;
                            case 9:
                                addScoreWithBonus(counter73, false);
                                addLabeledEmphasis("" + counter73, "" + counter112, "x", true, true);
                                break;
                            default:
                                break;
                        }
                    }
                    continue;
                case 57:
                case 58:
                case 59:
                    {
                        // Each of the three codes has its own action id (77, 76 and 78) and its
                        // own fixed particle position in demo.
                        switch (code) {
                            case 57:
                                if (flag70) {
                                    initParticles(6, 27, 1, 1, 16776960, 16750848, true, 600, 0, 360, 1000, 0);
                                }
                                applyCellAction(77, 5);
                                break;
                            case 58:
                                if (flag70) {
                                    initParticles(47, 55, 1, 1, 16776960, 16750848, true, 600, 0, 360, 1000, 0);
                                }
                                applyCellAction(76, 5);
                                break;
                            case 59:
                                if (flag70) {
                                    initParticles(57, 27, 1, 1, 16776960, 16750848, true, 600, 0, 360, 1000, 0);
                                }
                                applyCellAction(78, 5);
                                break;
                            default:
                                break;
                        }
                        switch (tableMode) {
                            case 0:
                            case 10:
                                resetModeCounter();
                                // Countdown example: counter93 3 becomes 2 and uses string 91; 2
                                // becomes 1 and uses string 90. The next hit finds 1, pays
                                // 1000000, restarts at 15 and pushes holeMode 14.
                                if (counter93 == 1) {
                                    counter93 = 15;
                                    addScoreWithBonus(1000000L, false);
                                    applyCellAction(75, 3);
                                    applyCellAction(70, 3);
                                    addSpeech(getString(64), true, false);
                                    if (holeMode == 15) {
                                        counter101 = 14;
                                        break;
                                    }
                                    counter101 = holeMode;
                                    holeMode = 14;
                                    break;
                                }
                                counter93--;
                                showBanner(getString(counter93 <= 1 ? 90 : 91), getString(92), counter93);
                                addScore(25220L);
                                addBonus(21240, true);
                                break;
                            case 1:
                            case 8:
                                addPlaceholderPrompt(true, 1);
                                addScoreWithBonus(41240L, false);
                                break;
                            case 7:
                                showStage(25220, false);
                                break;
                            case 9:
                                initParticles(ballX[0] + 32 >> 6, ballY[0] + 32 >> 6, 1, 1, 16776960, 16750848, true, 300, 0, 360, 1000, 0);
                                addScore(25220L);
                                addBonus(21240, true);
                                showMessageCount();
                                break;
                            default:
                                break;
                        }
                        flag48 = false;
                        resetIdle();
                        continue;
                    }
                case 60:
                    switch (tableMode) {
                        case 0:
                        case 10:
                            switch (counter76) {
                                case 0:
                                    {
                                        // Example: the third counter76 0 hit pays 75000 × 3 =
                                        // 225000 plus a 75000 bonus.
                                        counter85++;
                                        addBonus(75000, true);
                                        addScore((long) (75000 * counter85));
                                        counter77++;
                                        if (counter77 < counter78) {
                                            setSlot(8, 1, 50);
                                            setPhase(22);
                                            addPromptStyled(getString(167) + " " + counter85 + "\n#C" + 75000 * counter85, true, 1, true);
                                            // The count message appears while two or more hits
                                            // remain. With exactly one left, string 168 is shown
                                            // and action 46 goes to state 3.
                                            if (counter78 - counter77 > 1) {
                                                int remaining = counter78 - counter77;
                                                addSpeech("#C" + remaining + " <1" + getString(remaining > 1 ? 65 : 66)
                                                        + ">\n#C" + getString(68), false, false);
                                                break;
                                            }
                                            addSpeech(getString(168), false, false);
                                            applyCellAction(46, 3);
                                            break;
                                        }
                                        // Reaching counter78 enters mode 4 with counter109 4,
                                        // which lets code 12 wind it down later. counter78 and
                                        // counter107 each grow by one until counter107 reaches 5.
                                        resetIfReady(true);
                                        setPhase(28);
                                        setSlot(13, 10, 100);
                                        counter77 = 0;
                                        if (counter107 < 5) {
                                            counter78++;
                                            counter107++;
                                        }
                                        counter79 = 0;
                                        counter109 = 4;
                                        tableMode = 4;
                                        activateSpecial();
                                        applyCellAction(46, 1);
                                        startLightShow(1);
                                        addSpeech(getString(155), true, false);
                                        addSpeechStyled(getString(136), false, false, false, true);
                                        setCountdown(ballX[0] + 32 >> 6, ballY[0] + 32 >> 6, 1);
                                        setVolume(-1);
                                        backupCells();
                                        resetCells();
                                        refreshIcons(true);
                                        if (flag62) {
                                            applyCellAction(9, 0);
                                        }
                                        setFlagChecked(1, true);
                                        setFlagChecked(2, true);
                                        setFlagChecked(7, true);
                                        applyCellAction(46, 3);
                                        for (int door = 0; door < 4; door++) {
                                            switches4[door] = false;
                                        }
                                        counter77 = 4;
                                        countdown(0, 30000, 0);
                                        time18 = 5000L;
                                        setState(11);
                                        break;
                                    }
                                case 9:
                                    {
                                        // Multiplier step. Example: jackpotBase 10000 with bitmask
                                        // 4 becomes 40000 and lights action 21. Once bitmask 8 has
                                        // been applied, later passes pay a 1000000 bonus instead.
                                        resetLetters();
                                        restoreBonus();
                                        if (!flag58) {
                                            jackpotBase *= counter95;
                                            if (counter95 == 8) {
                                                flag58 = true;
                                            }
                                            addQuestion("#C" + getString(95) + " " + counter95, true);
                                        } else {
                                            addBonus(1000000, false);
                                            addQuestion("#C" + getString(94), true);
                                            addNotice(String.valueOf(1000000), false, 1);
                                        }
                                        int actionId;
                                        // Bitmask 8 lights actions 22, 21 and 20, bitmask 4 lights
                                        // only 21, and any other value lights only 20.
                                        if (counter95 == 8) {
                                            applyCellAction(22, 0);
                                            applyCellAction(21, 0);
                                            actionId = 20;
                                        } else if (counter95 == 4) {
                                            actionId = 21;
                                        } else {
                                            actionId = 20;
                                        }
                                        applyCellAction(actionId, 0);
                                        flag50 = true;
                                        setSlotDelayed(7, 1, 100);
                                        break;
                                    }
                                case 10:
                                    addBonus(50000, false);
                                    addSpeech("#C<1" + getString(94) + "> " + 50000, true, true);
                                    restoreBonus();
                                    break;
                                default:
                                    break;
                            }
                            resetModeCounter();
                            resetIdle();
                            continue;
                        // counter106 counts mode 1 hits and is not reset here. Hits 1 to 3 pay 150000
                        // and awardBonus(counter106); every hit from the fourth on takes the branch
                        // below.
                        case 1:
                            counter106++;
                            if (counter106 < 4) {
                                addScoreWithBonus(150000L, false);
                                awardBonus(counter106);
                                if (!switches11[4] && !switches11[23]) {
                                    setFlagChecked(27, false);
                                }
                                continue;
                            }
                            // From the fourth hit on, jackpotBase doubles, flag55 is set
                            // and 5000000 is paid. flag37 is set only while unlocked entries 4
                            // and 23 are both false.
                            resetTrophies();
                            jackpotBase *= 2;
                            flag55 = true;
                            addQuestion("#C" + getString(141), true);
                            addPrompt(getString(148), false, 1);
                            if (!switches11[4] && !switches11[23]) {
                                flag37 = true;
                                setFlagChecked(26, false);
                            }
                            setSlot(7, 1, 33);
                            addScoreWithBonus(5000000L, false);
                            continue;
                        case 3:
                            addScoreWithBonus(3000000L, false);
                            showPopup(2, 66, 8746597);
                            addPrompt("#C_ " + getString(79) + " _", true, 2);
                            flag61 = true;
                            setSlot(7, 1, 100);
                            continue;
                        case 4:
                            applyCellAction(46, 1);
                            collectTarget(2000000, 2);
                            continue;
                        case 5:
                            addSpeechFull(getString(163), true, false, false, false, true);
                            showPopup(1, 66, 16777215);
                            continue;
                        case 8:
                            claimReward(true);
                            continue;
                        // Mode 9 pays 75000 times counter85, using 1 when counter85 is 0.
                        case 9:
                            addBonus(75000, true);
                            addScore((long) (75000 * (counter85 > 0 ? counter85 : 1)));
                            addLabeledEmphasis("75000", "" + counter112, "x", true, true);
                            continue;
                        default:
                            continue;
                    }
                case 61:
                case 62:
                    switch (tableMode) {
                        case 0:
                        case 1:
                        case 4:
                        case 8:
                        case 9:
                        case 10:
                            // pressKey runs only for the side that is not already down. Codes 61
                            // and 62 map to the left and right side respectively.
                            if (!flag63 && code == 61) {
                                collectGem(code);
                            }
                            if (!flag64 && code == 62) {
                                collectGem(code);
                            }
                            // The counter69 16 check stops modes 0, 8 and 10 from calling
                            // setMode(16) again while that value holds.
                            if (flag63 && flag64 && counter69 != 16) {
                                switch (tableMode) {
                                    case 0:
                                    case 8:
                                    case 10:
                                        activatePowerUp(16);
                                        break;
                                    case 1:
                                        addScoreWithBonus(1000000L, false);
                                        if (!switches11[26] && !switches11[4] && !switches11[23]) {
                                            setFlag(29);
                                        }
                                        break;
                                    case 9:
                                        resetGems();
                                        addPlaceholderPrompt(true, 1);
                                        showPopup(1, 66, 16777215);
                                        addScore(1000000L);
                                        initParticles(ballX[0] + 32 >> 6, ballY[0] + 32 >> 6, 1, 1, 16776960, 16750848, true, 300, 0,
                                                360, 1000, 0);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            resetModeCounter();
                            continue;
                        // Mode 5 records the raw code 61 or 62 in table6[1], lights only that
                        // side's action (33 or 34) and breaks out to the shared award of 250000.
                        case 5:
                            clearFlag(8);
                            applyCellAction(33, 1);
                            applyCellAction(34, 1);
                            applyCellAction(code == 61 ? 33 : 34, 6);
                            awardBonus(250000);
                            table6[1] = code;
                            counter37 = 250000L;
                            break;
                        default:
                            continue;
                    }
                    break;
                default:
                    continue;
            }
            // Reached only through the three break paths listed at score, each of which assigns
            // score first.
            addScore(counter37);
        }
        // Checked once per batch, so several mode 3 rewards in one batch cause a single
        // returnToMenu(true) call.
        if (flag61) {
            returnToMenu(true);
        }
        // Only the count is reset and the entries stay in the buffer, so the same commands are not
        // run again on the next call.
        counter137 = 0;
    }

    /*
     * Runs a pinball-style table on a full-screen game canvas, keeping nearly all game state in static
     * fields that the helpers read and change. updateEvents runs once per frame: it polls numbered
     * timers, advances or resets animations by id, resolves a pending outcome, and steps the bonus and
     * finale sequences. It then refreshes lamps and checks for multiball and round completion. Timers
     * are one-shot: after a handler sees a timer finish, it either re-arms it with a count or passes
     * -1. Resources load one step per loadStep call into shared image and entity slots, and hideNotify
     * and showNotify pause and resume around loading.
     */

    /** Per-frame handling of timers, running animations and pending table events. */
    private static void updateEvents() {
        // Bursts are paid only while no item is active. Each pass launches one more ball from the
        // plunger and consumes one burst, then re-arms timer 12 with 2 while any remain or passes
        // -1 after the last. With counter117 at 3, three balls are released and timer 12 ends at
        // -1.
        if (counter117 > 0 && counter55 == -1 && (isTimerOff(12) || isTimerDone(12))) {
            setCamera(3, 3, 350);
            vibrate(200);
            playSfx(5, 95, 2);
            releaseBall(addBall());
            counter117--;
            startTimer(12, counter117 > 0 ? 2 : -1);
        }
        // Animation 5 drives its effects from the current frame: frame 1 shakes, vibrates and
        // plays sound 5, and six fixed frames flash. On the final frame the animation stops,
        // objects 65 to 68 and 53 go to state 1, and the scene changes.
        if (switches11[5]) {
            byte frame = buffer15[5];
            if (frame == 1) {
                setCamera(4, 4, 700);
                vibrate(200);
                setSlot(5, 1, 100);
            }
            if (frame == 11 || frame == 19 || frame == 28 || frame == 37 || frame == 46 || frame == 55) {
                showPopup(1, 80, 0);
                setCamera(3, 3, 500);
            }
            if (frame >= 23) {
                counter156 += 2;
                if (counter156 > 110) {
                    counter156 = 110;
                }
            }
            if (buffer15[5] >= layers[5].length - 1) {
                clearFlag(5);
                for (int n = 0; n < 4; n++) {
                    applyCellAction(65 + n, 1);
                }
                applyCellAction(53, 1);
                startRound(1, 2, false);
            }
        }
        // These animations advance every frame, whatever the mode.
        updateItem(12);
        updateItem(13);
        updateItem(21);
        updateItem(32);
        updateItem(28);
        updateItem(33);
        if (tableMode != 4) {
            updateItem(26);
        }
        // Animation 4 advances only in modes 4 and 9. Mode 1 leaves it as it is, and every other
        // mode resets it.
        if (tableMode != 4 && tableMode != 9) {
            if (tableMode != 1) {
                updateItemWith(4, true);
            }
        } else {
            updateItem(4);
        }
        updateItem(10);
        // In mode 1, animations 22 to 31 are reconfigured every frame, with the third argument
        // true only for ids 23, 26 and 29.
        if (tableMode == 1) {
            for (int n = 0; n < 10; n++) {
                int anim = 22 + n;
                updateSpecial(anim, false, anim == 23 || anim == 26 || anim == 29);
            }
            updateSpecial(4, false, true);
        }
        // The end of animation 20 hands control to the bonus switch below. It sets counter111 to 1
        // and arms timer 11 with a count of 0. The flash fires one frame before the end, and at
        // stage 4 a message appears 15 frames before the end.
        if (tableMode == 6 && switches11[20]) {
            if (buffer15[20] >= layers[20].length - 1) {
                clearFlag(20);
                clearFlag(29);
                counter111 = 1;
                startTimer(11, 0);
            } else if (buffer15[20] == layers[20].length - 2) {
                showPopup(1, 66, 16777215);
            } else if (buffer15[20] == layers[20].length - 15 && counter108 == 4) {
                addSpeech(getString(228), true, false);
            }
        }
        // Each expiry of timer 13 takes one from counter61. Once it drops below zero, one
        // marker is removed, or the countdown stops when none are left. Example: with
        // counter62 3, object 67 gets state 1 then 6, objects 65 and 66 get state 0, and
        // the timer is re-armed with 2.
        if (isTimerDone(13) && flag44) {
            counter61--;
            if (counter61 < 0) {
                if (counter62 <= 0) {
                    startTimer(13, -1);
                    counter61 = 0;
                    counter63 = 0;
                    applyCellAction(65, 1);
                } else {
                    counter62--;
                    applyCellAction(65 + counter62, 1);
                    applyCellAction(65 + counter62, 6);
                    counter61 = 0;
                    for (int n = 0; n < counter62; n++) {
                        applyCellAction(65 + n, 0);
                    }
                    startTimer(13, 2);
                    flag44 = true;
                }
            } else {
                startTimer(13, 2);
                flag44 = true;
            }
        }
        // A nonzero counter109 is held until checkEvent(1, 0, 0) reports true. Until then,
        // animation 26 is finished and the shown score is advanced. When the check passes, the
        // outcome is resolved once, and zeroing it at the end stops it from running again.
        if (counter109 != 0) {
            if (switches11[26] && buffer15[26] >= layers[26].length - 1) {
                clearFlag(26);
                endTargetRound();
            }
            if (time17 < time18) {
                fadeOut();
            }
            if (countdown(1, 0, 0)) {
                countdown(-32768, 0, 0);
                refreshView();
                tableMode = 0;
                setState(0);
                switch (counter109) {
                    case 4:
                        addPromptStyled(getString(194), true, 1, true);
                        if (counter79 != 0) {
                            addSpeech(getString(191) + "\n" + "#C" + counter79, false, true);
                        }
                        endTargetRound();
                        break;
                    case 5:
                        clearFlag(6);
                        clearFlag(8);
                        clearFlag(9);
                        clearFlag(27);
                        restoreCells(true);
                        showPopup(1, 66, 16777215);
                        addPrompt(getString(189), true, 1);
                        addEmphasis("5000000", false, true);
                        addScoreWithBonus(5000000L, false);
                        counter64 = 0;
                        break;
                    case 7: {
                        startTimer(17, -1);
                        startTimer(18, -1);
                        flag70 = false;
                        restoreCells(true);
                        long reward;
                        if (counter116 < 15) {
                            // Integer division rounds down: 9 hits give 900 / 15 = 60 percent and
                            // a reward of 60 * 20000 = 1200000. At most 14 hits reach this branch,
                            // so 93 * 20000 stays well inside int range.
                            int percent = counter116 * 100 / 15;
                            addSpeech("#C<1" + getString(227) + ">\n#C" + percent + "%", true, true);
                            addLabeledEmphasis("" + percent, "20000", "x", false, true);
                            reward = percent * 20000;
                        } else {
                            addPromptStyled("#C" + getString(226), true, 1, true);
                            addEmphasis("5000000", false, true);
                            reward = 5000000L;
                        }
                        addScoreWithBonus(reward, false);
                        // An extra ball is granted only when counter64 is nonzero.
                        if (counter64 != 0) {
                            activateSpecial();
                        }
                        break;
                    }
                    // This case leaves mode at 10 even though applyMode(0) was called above, then
                    // switches multiball on.
                    case 10:
                        showPopup(1, 66, 16777215);
                        addPrompt(getString(219), true, 1);
                        tableMode = 10;
                        returnToMenu(true);
                        break;
                    default:
                        break;
                }
                // Case 5 zeroes counter64, so that outcome always ends with the ball deactivated.
                if (counter64 == 0) {
                    deactivateSpecial(false);
                }
                counter109 = 0;
            }
        }
        if (isTimerDone(2)) {
            setVolume(-1);
        }
        // Timer 5 is disabled before it is handled so it fires once. Mode 11 returns to mode 0 and
        // picks state 120 or 114. Mode 9 acts only when flag68 is set, and any other mode
        // relaunches the ball.
        if (isTimerDone(5)) {
            startTimer(5, -1);
            if (tableMode == 11) {
                tableMode = 0;
                setState(0);
                if (counter46 != 0 && counter39 == 1) {
                    state = 120;
                } else {
                    state = 114;
                }
            } else if (tableMode == 9) {
                if (flag68) {
                    clearFlag(33);
                    setFlag(4);
                    removeBall(0);
                    flag77 = true;
                    resetPlayer(false);
                    if (flag59) {
                        applyCellAction(9, 0);
                    }
                }
            } else {
                resetPlayer(true);
            }
        }
        // Bonus sequence driven by counter111 and timer 11. Step 0 stops the timer and waits for
        // the end of animation 20 to set step 1. Steps 1 and 2 each arm the timer for the next
        // step. Step 1 does anything only when table7[0] is 1.
        if (isTimerDone(11)) {
            switch (counter111) {
                case 0:
                    setFlagChecked(20, false);
                    setFlagChecked(29, false);
                    setSlot(12, 1, 80);
                    startTimer(11, -1);
                    break;
                case 1:
                    switch (table7[0]) {
                        case 1:
                            setPhase(counter108 < 4 ? 0 : 12);
                            if (counter108 < 4) {
                                addQuestion("#C" + getString(58) + "\n" + "#C" + getString(56), true);
                            } else {
                                addSpeechFull(getString(229), true, false, false, false, true);
                            }
                            counter100++;
                            // The first multiplier level is shown as 1.5, and later levels show
                            // their own number, so level 2 reads "2".
                            addPromptStyled(counter100 == 1
                                    ? "#C<1" + getString(59) + "> " + "1.5"
                                    : "#C<1" + getString(59) + "> " + counter100, false, 1, true);
                            startTimer(11, 1);
                            counter111 = 2;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2: {
                    int anim;
                    if (counter108 < 4) {
                        needsRedraw = true;
                        addPrompt(getString(179), false, 1);
                        setCamera(2, 1, 350);
                        // The animation id depends on table7[1]; a value of 2 starts
                        // animation 16.
                        anim = 14 + table7[1];
                    } else {
                        addPrompt(getString(230), false, 1);
                        anim = 0;
                    }
                    setFlag(anim);
                    startTimer(11, counter108 < 4 ? 4 : 6);
                    counter111 = 3;
                    break;
                }
                case 3:
                    startTimer(11, -1);
                    // Recomputes the id chosen in step 2, so counter108 and table7[1] must
                    // not change between the two steps or the wrong animation is stopped.
                    clearFlag(counter108 < 4 ? 14 + table7[1] : 0);
                    completeLevel();
                    break;
                default:
                    break;
            }
        }
        // The jackpot timer sets object 45 to state 4 only at bonus tier 0.
        if (isTimerDone(15)) {
            if (counter69 == 0) {
                applyCellAction(45, 4);
            }
            setCamera(3, 3, 350);
            vibrate(200);
            startTimer(15, -1);
            showIntro();
        }
        if (isTimerDone(20)) {
            startTimer(20, -1);
            addPromptStyled("#C" + getString(141) + "\n" + "#C" + counter112 + "x" + 75000, true, 1, true);
            // The product is computed in int before the cast, so 4 items give 300000.
            addScoreWithBonus((long) (counter112 * 75000), false);
            counter112 = 0;
        }
        // The tilt timer ends the ball's control and disables animation 26. Adding 32 before
        // shifting by 6 rounds ballX to the nearest unit of 64, and that value is compared with
        // 120.
        if (isTimerDone(16)) {
            addSpeech(getString(185), true, true);
            startTimer(16, -1);
            restoreCells(false);
            flag36 = true;
            updateFlippers(0, 0);
            resetFlippers();
            flag37 = true;
            setFlagChecked(26, false);
            easyMode = true;
            // If the lane on the ball's side is in state 2, the ball is moved 192 down and 192
            // outward. 7680 is 120 * 64, the same midline. Example: ballX 7000 rounds to 109, so
            // the left lane is checked and ballX becomes 6808.
            if (ballX[0] + 32 >> 6 <= 120 && flipperState[0] == 2 || ballX[0] + 32 >> 6 > 120 && flipperState[1] == 2) {
                ballY[0] += 192;
                if (ballX[0] <= 7680) {
                    ballX[0] -= 192;
                } else {
                    ballX[0] += 192;
                }
            }
        }
        // counter115 grows by one on every expiry of timer 17. Steps 0 to 2 re-arm it with 1 and
        // burst particles at three positions. Step 3 stops it and starts the timed finale, whose
        // result counter109 7 resolves above.
        if (isTimerDone(17)) {
            switch (counter115) {
                case 0:
                case 1:
                case 2:
                    showPopup(1, 50, 16777215);
                    startTimer(17, 1);
                    setCamera(3, 3, 350);
                    vibrate(200);
                    if (counter115 == 0) {
                        initParticles(120, 28, 50, 50, 16776960, 16777215, true, 1000, 0, 360, 2000, 0);
                    } else if (counter115 == 1) {
                        initParticles(50, 60, 50, 50, 16776960, 16777215, true, 1000, 0, 360, 2000, 0);
                    } else if (counter115 == 2) {
                        initParticles(120, 40, 50, 50, 16776960, 16777215, true, 1000, 0, 360, 2000, 0);
                    }
                    break;
                case 3:
                    initParticles(120, 30, 240, 1, 16777011, 16777215, true, 3000, 0, 360, 2000, 0);
                    setCamera(3, 3, 350);
                    setSlot(7, 1, 100);
                    addQuestion("#C" + getString(203), true);
                    startTimer(17, -1);
                    countdown(0, 30000, 0);
                    counter109 = 7;
                    setVolume(-1);
                    resetFlippers();
                    clearMessages();
                    deactivateSpecial(false);
                    applyCellAction(19, 0);
                    applyCellAction(18, 0);
                    applyCellAction(36, 0);
                    applyCellAction(71, 0);
                    for (int n = 0; n < 4; n++) {
                        applyCellAction(65 + n, 3);
                    }
                    applyCellAction(33, 0);
                    applyCellAction(34, 0);
                    if (flag59) {
                        applyCellAction(9, 0);
                    }
                    flag70 = true;
                    counter117 = 0;
                    counter116 = 0;
                    // Timer 18 starts with a random count from randomRange(3, 6) and drives sparks
                    // while the finale runs.
                    startTimer(18, randomRange(3, 6));
                    setState(15);
                    break;
                case 4:
                    startTimer(17, -1);
                    startTimer(18, -1);
                    flag70 = false;
                    restoreCells(true);
                    tableMode = 0;
                    setState(0);
                    addSpeech(getString(204), false, true);
                    // This text is not added to the score: 3 hits show 3 * 25220 * 10 = 756600.
                    addSpeech("#C" + counter116 * 25220 * 10, false, false);
                    break;
                default:
                    break;
            }
            counter115++;
        }
        // Each finale spark re-arms timer 18 with a random count from randomRange(2, 4) and bursts
        // particles at the ball's position, rounded to units of 64.
        if (isTimerDone(18)) {
            startTimer(18, randomRange(2, 4));
            flag71 = true;
            initParticles(ballX[0] + 32 >> 6, ballY[0] + 32 >> 6, 240, 1, 16777011, 16777215, true, 1000, 0, 360,
                    2000, 0);
        }
        if (isTimerDone(19)) {
            startTimer(19, -1);
            initParticles(25, 136, 1, 1, 16776960, 0, true, 1000, 0, 20, 1000, 0);
        }
        // In these modes, a lamp or target that is flagged lit but whose object is not active gets
        // state 0 again every frame.
        switch (tableMode) {
            case 0:
            case 1:
            case 4:
            case 8:
            case 9:
            case 10:
                for (int n = 0; n < 3; n++) {
                    if (!isCellOpen(29 + n) && switches5[n]) {
                        applyCellAction(29 + n, 0);
                    }
                    if (!isCellOpen(54 + n) && switches3[n]) {
                        applyCellAction(54 + n, 0);
                    }
                }
                if (!isCellOpen(33) && flag63) {
                    applyCellAction(33, 0);
                }
                if (!isCellOpen(34) && flag64) {
                    applyCellAction(34, 0);
                }
                break;
            // table6 holds one entry per group, with -1 meaning none. Group 1 maps the value
            // 61 to object 33 and anything else to object 34. A group whose object is still active
            // is skipped and checked again next frame. Once the object is inactive, that group's
            // animation (6, 8 or 9) is disabled and the entry cleared.
            case 5:
                for (int n = 0; n < 3; n++) {
                    if (table6[n] != -1) {
                        int anim;
                        switch (n) {
                            case 0:
                                if (!isCellOpen(29 + table6[n])) {
                                    anim = 6;
                                    break;
                                }
                                continue;
                            case 1:
                                if (!isCellOpen(table6[n] == 61 ? 33 : 34)) {
                                    anim = 8;
                                    break;
                                }
                                continue;
                            case 2:
                                if (!isCellOpen(54 + table6[n])) {
                                    anim = 9;
                                    break;
                                }
                                continue;
                            default:
                                continue;
                        }
                        setFlagChecked(anim, false);
                        table6[n] = -1;
                    }
                }
                break;
            default:
                break;
        }
        // With more than one ball in play, mode is forced to 1 and the round-complete check below
        // is skipped until one ball remains.
        if (getBallCount() > 1) {
            tableMode = 1;
            return;
        }
        // The text shows score from before time12 is added. With score 1000 and
        // time12 500, it shows 1000 and score becomes 1500.
        if (tableMode == 1 && flag53) {
            long roundTotal = score;
            score = time12 + roundTotal;
            addQuestion("#C<1" + getString(96) + ">" + "\n" + "#C" + roundTotal, true);
            clearMessages();
            flag54 = true;
            flag37 = false;
            setFlagChecked(26, false);
            flag43 = flag45;
            flag40 = true;
            tableMode = 0;
            flag53 = false;
            setState(0);
        }
    }

    /** Inserts the separator between groups of three digits. */
    private static String formatGrouped(String digits, String separator) {
        // A separator goes before position i when remaining % 3 == 2, which is when the current
        // digit starts a group of three counted from the right. "1234567" gives "1,234,567" with
        // ",", "1234" gives "1,234", and an empty string returns "". Each character passes through
        // Character.digit, so a non-digit turns into "-1".
        String result = new String("");
        for (int i = 0; i != digits.length(); i++) {
            int remaining = digits.length() - 1 - i;
            if (remaining % 3 == 2 && i != 0)
                result += separator;
            result += Integer.toString(Character.digit(digits.charAt(i), 10));
        }
        return result;
    }

    /**
     * All five players are created inside one try, so an exception on any resource silently skips
     * the ones after it.
     */
    private void loadSounds() {
        try {
            Manager.createPlayer
              (((Object) this).getClass()
                 .getResourceAsStream("s_franky.wav"), "audio/x-wav");
            Manager.createPlayer
              (((Object) this).getClass()
                 .getResourceAsStream("s_laughlow.wav"), "audio/x-wav");
            Manager.createPlayer
              (((Object) this).getClass()
                 .getResourceAsStream("s_laughtreble.wav"), "audio/x-wav");
            Manager.createPlayer
              (((Object) this).getClass()
                 .getResourceAsStream("s_scream.wav"), "audio/x-wav");
            Manager.createPlayer
              (((Object) this).getClass()
                 .getResourceAsStream("s_flipper.wav"), "audio/x-wav");
        } catch (Exception exception) {
        }
    }

    /**
     * Sounds load before fonts. The 25 image slots allocated here match the 25 slots that
     * unloadImages clears.
     */
    private void loadFonts() {
        loadSounds();
        try {
            Font.getFont(0, 1, 8);
            Font.getFont(0, 0, 8);
            images = new Image[25];
            System.gc();
        } catch (Exception exception) {
        }
    }

    private static void unloadImages() {
        for (int i = 0; i < 25; i++)
            clearImage(i);
        images = null;
        System.gc();
    }

    /**
     * When the canvas is hidden in state 15, the current load step (counter18) is kept in
     * counter128; any other state stores -1. It also marks the engine blocked, requests a repaint
     * and suspends audio.
     */
    public final void hideNotify() {
        repaint();
        value1++;
        flag3 = true;
        fullRepaint = true;
        if (state == 47 || state == 43 || state == 44
              || state >= 70 && state <= 72 || state >= 54 && state <= 65
              || state >= 1 && state <= 36 || state == 25)
            fullRepaint = true;
        counter128 = state == 15 ? counter18 : -1;
        flag20 = true;
        flag92 = true;
        stopAllPlayers();
    }

    /**
     * The screen is filled only once a Graphics exists. Clearing blocked lets play resume, and
     * both labels are reset to empty strings.
     */
    public final void showNotify() {
        repaint();
        value2++;
        flag92 = true;
        stopAllPlayers();
        if (graphics != null)
            fillScreen(0);
        flag20 = false;
        label3 = "";
        label4 = "";
    }

    private static void loadEntity(int slot, int animId) {
        // A slot is loaded only when empty, so a second call for the same slot keeps the existing
        // sheet even with a different animId.
        if (sheets[slot] == null) {
            sheets[slot] = new SpriteSheet();
            if (!sheets[slot].load("/ANIM.pak", animId))
                return;
        }
    }

    /**
     * Does nothing for an empty slot. Otherwise the sheet is cleared before its reference is
     * dropped and a collection is requested.
     */
    private static void unloadEntity(int slot) {
        if (sheets[slot] != null) {
            sheets[slot].clear();
            sheets[slot] = null;
            System.gc();
        }
    }

    /**
     * Loads and releases entity slot 0 and image slot 4 together. 3 << 1 is 6.
     */
    private static void loadSpriteSet(boolean load) {
        if (load) {
            loadEntity(0, 4);
            loadImage("/SPRITE.pak", 4, 3 << 1, 0);
        } else {
            unloadEntity(0);
            clearImage(4);
            System.gc();
        }
    }

    /**
     * Loads one resource per call, chosen by counter18 from 0 to 10, and returns 1. Past 10 it
     * returns -1 and touches nothing. Step 2 points painter at sheet slot 6, the slot it just
     * loaded, and step 10 sets ended and loads the menu video.
     */
    private int loadStep() {
        switch (counter18) {
            case 0 :
                loadMathTables();
                loadSfxPlayers();
                break;
            case 1 :
                loadFont();
                break;
            case 2 :
                loadEntity(6, 5);
                sprite19.sheetIndex = 6;
                break;
            case 3 :
                loadImage("/SPRITE.pak", 5, 5, 0);
                break;
            case 4 :
                loadImage("/SPRITE.pak", 6, 5, 1);
                break;
            case 5 :
                loadImage("/SPRITE.pak", 7, 5, 2);
                break;
            case 6 :
                loadImage("/SPRITE.pak", 4, 6, 0);
                break;
            case 7 :
                loadImage("/SPRITE.pak", 12, 7, 0);
                loadEntity(11, 6);
                break;
            case 8 :
                loadEntity(2, 3);
                break;
            case 9 :
                loadEntity(0, 4);
                break;
            case 10 :
                clipEnded = true;
                loadPak("/VIDEO_MENU.pak", 0);
                break;
            default :
                return -1;
        }
        restartScript();
        graphics.setColor(16578560);
        // Multiplying before dividing keeps precision in integer arithmetic, and both values use
        // counter18 before it is incremented. For counter18 5, counter25 is 5000 / 13 = 384, then
        // 384 * 189 / 1000 = 72. The bar is 5000 / 10 * 189 / 1000 = 94 pixels wide, and it
        // reaches 189 at step 10.
        counter25 = 1000 * counter18 / 13 * 189 / 1000;
        graphics.fillRect(12, 175, 1000 * counter18 / 10 * 189 / 1000, 1);
        counter18++;
        return 1;
    }

    /*
     * Runs the front end of the game as a state machine, one step per call: logo, splash screen, main
     * menu, options, high scores, credits, help browser, an extra external menu, a confirmation screen
     * and reloading. Each call handles the current value of the static byte state, draws or loads a
     * little, reads keyStates, and sets state so the next call carries on from there. Most screens
     * come as a pair: an entry state draws the static frame, and a looping state redraws and reads
     * keys each frame. resumeRequested sends a looping state back to its entry state so the screen is
     * rebuilt. Statics such as menuIndex, stepCount, entryIndex, lineCount and resourcePath are reused
     * as scratch by different states, so their meaning depends on the current state; returnState and
     * pendingState record where to go after a shared screen.
     */
   /**
    * Event code passed to openDialog by every help-browser state (79, 82, 83, 84).
    */
   private static final int EVENT_DIALOG_CTRL_APPLY = 161;
   private static final String SPRITE_FILE = "/SPRITE.pak";
   private static final String SPLASH_FILE = "/splash.png";

   /**
    * Advances the front end by one step. It is called repeatedly, and every case returns after its
    * own work, so long jobs such as loading are spread over several calls and the screen can be
    * redrawn between them.
    */
   private void runStateMachine() {
      switch (state) {
         case 0:
            System.currentTimeMillis();
            state = 1;
            return;

         case 1:
            fillScreen(0);
            // A negative result leaves state at 1, so the logo pak load is tried again on the next
            // call.
            if (loadPak("/VIDEO_LOGO.pak", 0) < 0) {
               return;
            }

            fillScreen(0);
            startScript(0, 12, 0x7b, 2, 1, 2, 2);
            state = 2;
            time3 = System.currentTimeMillis() + 3000L;
            return;

         case 2:
            // A resume goes back to state 1, which reloads the logo pak and restarts the timer.
            if (fullRepaint) {
               state = 1;
               fullRepaint = false;
               return;
            }

            if (flag93 && flag94) {
               restartScript();
            }

            if (clipEnded && System.currentTimeMillis() > time3) {
               state = 3;
               return;
            }
            return;

         case 3:
            if (highScores != null) {
               highScores = null;
            }
            // Fresh tables hold three high scores with their names and twelve entity slots; state
            // 117 then resets counter18 and moves on to state 4.
            highScores = new long[3];
            if (texts != null) {
               texts = null;
            }
            texts = new String[3];
            if (sheets != null) {
               sheets = null;
            }
            sheets = new SpriteSheet[12];
            for (int i = 0; i < 12; i++) {
               sheets[i] = null;
            }
            state = 117;
            return;

         case 4:
            fillScreen(0);
            // Starts the sprite load; state 5 waits until loadStatus reports -1 before moving on.
            loadImage(SPRITE_FILE, 3, 3, 0);
            startScript(6, 12, 0x7b, 2, 1, 2, 2);
            counter18 = 0;
            state = 5;
            return;

         case 5:
            if (fullRepaint) {
               state = 4;
               fullRepaint = false;
               return;
            }

            if (loadStep() == -1) {
               state = 6;
            }
            return;

         case 6:
            // Loads resource set 0 and the saved slot once the sprites are ready, then shows the
            // two-choice prompt in states 10 and 11.
            loadResources(0);
            loadSlot(false);
            state = 10;
            return;

         case 10:
            // The state is switched first and everything drawn below is the static frame that
            // state 11 keeps on screen.
            state = 11;
            drawScanlineRect(0, 0, 240, 294);
            startScript(0, 12, 0x6a, 2, 1, 2, 2);
            restartScript();
            clipFullScreen();
            drawBytes(textBytes[12], 0, 5, 240/2, 224, 0x11);
            drawBytes(textBytes[0], 0, 5, 2, 292, 0x24);
            drawBytes(textBytes[1], 0, 5, 238, 292, 0x28);
            return;

         case 11:
            if (fullRepaint) {
               state = 10;
               fullRepaint = false;
               return;
            }
            // Key 14 or key 5 leads to setOptionValue(66), and key 13 alone to setOptionValue(0);
            // with no key pressed the state stays at 11. The same setter takes volume in state 17,
            // where volume steps through 0, 33, 66 and 99.
            if (keys[14] >= 0 && keys[5] >= 0) {
               if (keys[13] < 0) {
                  setMusicVolume(0);
                  state = 12;
                  drawBytes(textBytes[163], 0, 6, 120, 245, 17);
               }
               return;
            }
            state = 12;
            setMusicVolume(66);
            drawBytes(textBytes[163], 0, 6, 120, 245, 17);
            return;

         case 12:
            // Resets the players and entities and saves with -1 before the splash screen in state
            // 122; AppState is initialised here, before the main menu can use it.
            resetPlayers();
            resetPlayers();
            persistGameData(true, -1);
            clearKeys();
            counter18 = 0;
            state = 122;
            AppState.init(GloftMMPB.instance);
            return;

         case 13:
            if (fullRepaint) {
               counter18 = 0;
               fullRepaint = false;
            }
            if (flag90) {
               setSlot(0, 1, 80);
            }
            // Builds the main menu over five calls, using counter18 as the sub-step counter 0 to
            // 4; the last step swaps in the real row, counter159 or 0 when that is -1.
            if (counter18 == 0) {
               counter21 = 0;
               if (counter162 != 0) {
                  setSlot(0, 1, 80);
               }
               counter18++;
            } else if (counter18 == 1) {
               sprite9.sheetIndex = 2;
               sprite9.imageIndex = 3;
               sprite9.setAnimation(28);
               System.gc();
               counter18++;
            } else if (counter18 == 2) {
               startScript(6, 12, 0xc7, 2, 1, 2, 2);
               counter18++;
            } else if (counter18 == 3) {
               drawScanlineRect(0, 0, 240, 294);
               drawBytes(textBytes[28], 0, 5, 240/2, 6, 0x11);
               counter18++;
            } else if (counter18 == 4) {
               counter18 = counter159 == -1 ? 0 : counter159;
               state = 15;
               flag9 = true;
            }
            return;

         case 15:
            if (fullRepaint) {
               state = 13;
               counter18 = 0;
               fillScreen(0);
               fullRepaint = false;
            }

            // hidden key sequence on the main menu
            if (counter105 == 0 && keys[7] < 0) {
               // Each step needs its own key, in order; a wrong key does not reset the count.
               // counter105 is never moved past 5, so the final check runs again on every frame
               // that key 8 is held.
               counter105 = 1;
            } else if (counter105 == 1 && keys[9] < 0) {
               counter105 = 2;
            } else if (counter105 == 2 && keys[8] < 0) {
               counter105 = 3;
            } else if (counter105 == 3 && keys[10] < 0) {
               counter105 = 4;
            } else if (counter105 == 4 && keys[7] < 0) {
               counter105 = 5;
            } else if (counter105 == 5 && keys[8] < 0) {
               flag65 = true;
               setSlot(15, 1, 100);
            }

            // Keys 1 and 2 move the highlight up and down; select (key 5 or 14) is checked only
            // when neither is pressed.
            if (keys[1] >= 0 && keys[1] >= 0) {
               if (keys[2] >= 0 && keys[2] >= 0) {
                  if (keys[5] < 0 || keys[14] < 0) {
                     setSlot(15, 1, 100);
                     // without the extra entry the rows after the second one are shifted by one
                     if (!AppState.extraMenuEnabled && counter18 >= 2) {
                        counter18++;
                     }

                     // Choices: rows 0 and 1 start a game for one or two players (counter39)
                     // through state 34, row 2 opens the extra menu, row 3 the options, row 4 the
                     // credits, and row 5 the confirmation screen through state 27. Without the
                     // extra menu, the selected row 2 becomes case 3, the options.
                     switch (counter18) {
                        case 0:
                           counter39 = 1;
                           state = 34;
                           break;
                        case 1:
                           counter39 = 2;
                           state = 34;
                           break;
                        case 2:
                           code13 = 13;
                           state = 24;
                           break;
                        case 3:
                           state = 16;
                           break;
                        case 4:
                           code13 = 13;
                           state = 21;
                           break;
                        case 5:
                           code13 = 13;
                           state = 27;
                           break;
                        default:
                           break;
                     }

                     // The next screen starts with its first row selected.
                     counter18 = 0;
                  }
               } else {
                  // With the extra menu the rows run from 0 to 5, without it from 0 to 4, and
                  // moving down from the last row wraps to 0; for example 4 becomes 0 when the
                  // extra menu is off.
                  counter18 = !AppState.extraMenuEnabled ? (counter18 < 4 ? counter18 + 1 : 0) : (counter18 < 5 ? counter18 + 1 : 0);
                  flag9 = true;
               }
            } else {
               counter18 = counter18 > 0 ? counter18 - 1 : (!AppState.extraMenuEnabled ? 4 : 5);
               flag9 = true;
            }

            // A choice made above has already changed the state, so this frame draws nothing more.
            if (state != 15) {
               return;
            }

            restartScript();
            // The rows are drawn 10 pixels lower when there are only five of them, keeping the
            // smaller list centred in the box.
            int offset = 10;
            if (AppState.extraMenuEnabled) {
               offset = 0;
            }

            if (flag9) {
               clipFullScreen();
               drawScanlineRect(0, 22, 240, 199);
               graphics.setColor(16757289);
               drawDottedBorder(5, 35, 230, 151, 8);
               int posX, posY;

               if (!AppState.extraMenuEnabled) {
                  posX = 23; posY = 217;
               } else {
                  posX = 9; posY = 231;
               }

               drawScanlineBand(posX, posY, 43 + offset + 10, 21, 13, counter18, true);

               // Strings 29 to 34 are the six row labels. Without the extra menu, label 31 (i ==
               // 2) is skipped and each later label moves up a row, matching the index shift used
               // on select; while the badge is shown, row 2 is drawn 16 pixels left to make room
               // for it.
               for (int i = 0; i < 6; i++) {
                  if (AppState.extraMenuEnabled) {
                     if (i != 2) {
                        drawBytes(textBytes[29 + i], 0, i == counter18 ? 5 : 6, 240/2, 45 + i * 21 + 10, 0x11);
                     } else if (flag96) {
                        drawBytes(textBytes[29 + i], 0, i == counter18 ? 5 : 7, (240/2) - 16, 45 + i * 21 + 10, 0x11);
                     } else {
                        drawBytes(textBytes[29 + i], 0, i == counter18 ? 5 : 7, 240/2, 45 + i * 21 + 10, 0x11);
                     }
                  } else if (i != 2) {
                     int row = i < 2 ? i : i - 1;
                     drawBytes(textBytes[29 + i], 0, row == counter18 ? 5 : 6, 240/2, 45 + offset + row * 21 + 10, 0x11);
                  }
               }

               flag9 = false;
            }
            clipFullScreen();

            if (AppState.extraMenuEnabled) {
               try {
                  // animFrame2 counts frames, so the badge shows for frames 0 to 4 of every ten
                  // and is hidden for 5 to 9; redraw is kept true so the menu under the badge is
                  // repainted each frame. For example a count of 11 is folded back to 1.
                  if (flag96) {
                     flag9 = true;
                     if (animFrame2 > 10) animFrame2 %= 10;
                     if (animFrame2 < 5) {
                        // The image is loaded on the first visible frame; any exception, including
                        // a failed load, only skips the badge for that frame.
                        if (images[23] == null) images[23] = Image.createImage("/int_240x.png");
                        // The badge is drawn at x 200 and y (294 - 13) / 2 - 45 = 95, using icon
                        // 6's size and offset in the shared image.
                        graphics.setClip(200, ((294 - iconHeight[6]) / 2) - 45, colorTable[6], iconHeight[6]);
                        graphics.drawImage(images[23], 200 - iconOffsetX[6], ((294 - iconHeight[6]) / 2) - drawDottedBorder[6] - 45, 20);
                        animFrame2++;
                     } else {
                        animFrame2++;
                     }
                  }
               } catch (Exception e) {
               }
            }

            clipFullScreen();
            clipFullScreen();
            // The left soft label is blank and the right one shows string 8.
            drawLabel(" ", false);

            try {
               drawLabel(new String(textBytes[8], "ISO8859_1"), true);
            } catch (UnsupportedEncodingException e) {
            }
            return;

         case 16:
            // Entry state of the options menu: draws the title and frame once, then hands over to
            // state 17 with row 0 selected.
            counter21 = 0;
            startScript(6, 12, 0xc7, 2, 1, 2, 2);
            drawScanlineRect(0, 0, 240, 294);
            counter18 = 0;
            state = 17;
            drawBytes(textBytes[32], 0, 5, 240/2, 6, 0x11);
            sprite9.sheetIndex = 2;
            sprite9.imageIndex = 3;
            sprite9.setAnimation(28);
            flag9 = true;
            return;

         case 17:
            if (fullRepaint) {
               state = 16;
               fullRepaint = false;
               return;
            }
            if (flag93 && flag94) {
               restartScript();
            }

            if (keys[1] >= 0 && keys[1] >= 0) {
               if (keys[2] >= 0 && keys[2] >= 0) {
                  if (keys[5] < 0 || keys[14] < 0) {
                     setSlot(15, 1, 100);
                     // Rows 2 to 4 act on select: state 18 for high scores, state 76 for the
                     // five-line table, and row 4 stores 82 in nextState2 before going to state
                     // 118. Rows 0 and 1 are changed with keys 3 and 4 below instead.
                     switch (counter18) {
                        case 2:
                           state = 18;
                           break;
                        case 3:
                           state = 76;
                           break;
                        case 4:
                           nextState2 = 82;
                           state = 118;
                           break;
                        default:
                           break;
                     }
                  }
               } else {
                  counter18 = counter18 < 4 ? counter18 + 1 : 0;
                  flag9 = true;
               }
            } else {
               counter18 = counter18 > 0 ? counter18 - 1 : 4;
               flag9 = true;
            }

            switch (counter18) {
               case 0:
                  if (keys[3] >= 0 && keys[3] >= 0) {
                     if (keys[4] >= 0 && keys[4] >= 0) {
                        break;
                     }
                     // Volume cycles 0, 33, 66, 99: one step up from 99 gives 132, which wraps to
                     // 0, and one step down from 0 gives -33, which wraps to 99.
                     counter161 += 33;
                     if (counter161 > 99) {
                        counter161 = 0;
                     }
                     setMusicVolume(counter161);
                     flag9 = true;
                     setSlot(15, 1, 100);
                  } else {
                     counter161 -= 33;
                     if (counter161 < 0) {
                        counter161 = 99;
                     }
                     setMusicVolume(counter161);
                     flag9 = true;
                     setSlot(15, 1, 100);
                  }
                  break;
               case 1:
                  // Either key 3 or key 4 toggles vibration; playNote(500) runs only when it is
                  // switched on.
                  if (keys[3] >= 0 && keys[4] >= 0 && keys[3] >= 0 && keys[4] >= 0) {
                     break;
                  }
                  flag97 = !flag97;
                  if (flag97) {
                     vibrate(500);
                  }
                  flag9 = true;
                  break;
               default:
                  break;
            }

            // The full frame is repainted only when redraw is set; otherwise only the selected row
            // is redrawn below each frame.
            if (flag9) {
               drawScanlineRect(0, 22, 240, 199);
               clipFullScreen();
               graphics.setColor(16757289);
               drawDottedBorder(5, 35, 230, 151, 8);
               if (value8 == 1) {
                  drawScanlineRect(190, 284, 240, 294);
               }
               drawScanlineBand(23, 217, 48, 29, 13, counter18, true);
            }

            clipFullScreen();
            if (flag9 || counter18 == 0) {
               drawBytes(textBytes[22], 0, 5 + (counter18 == 0 ? 0 : 2), 32, 50, 20);
               // Maps the volume onto labels 24 to 27; any value other than 0, 33 or 66 shows
               // label 27.
               int id = counter161 == 0 ? 24 : (counter161 == 33 ? 25 : (counter161 == 66 ? 26 : 27));
               if (counter18 == 0) {
                  drawBytes(textBytes[id], 0, 5, 181, 50, 0x11);
               } else {
                  if (counter161 != 0) {
                     drawBytes(textBytes[27], 0, 7, 181, 50, 0x11);
                  }

                  drawBytes(textBytes[id], 0, 6, 181, 50, 0x11);
               }
               // Arrow frames 4 and 5 mark the selected row, frames 0 and 1 the others.
               arrowSprite.drawSprite(160, 50, 0, 4, counter18 == 0 ? 4 : 0, 0);
               arrowSprite.drawSprite(200, 50, 0, 4, counter18 == 0 ? 5 : 1, 0);
            }

            if (flag9 || counter18 == 1) {
               drawBytes(textBytes[23], 0, 5 + (counter18 == 1 ? 0 : 2), 32, 79, 20);
               drawBytes(textBytes[0 + (flag97 ? 0 : 1)], 0, 5 + (counter18 == 1 ? 0 : 1), 181, 79, 0x11);
               arrowSprite.drawSprite(160, 79, 0, 4, counter18 == 1 ? 4 : 0, 0);
               arrowSprite.drawSprite(200, 79, 0, 4, counter18 == 1 ? 5 : 1, 0);
            }

            if (flag9 || counter18 == 2) {
               drawBytes(textBytes[35], 0, 5 + (counter18 == 2 ? 0 : 2), 240/2, 108, 0x11);
            }

            if (flag9 || counter18 == 3) {
               drawBytes(textBytes[37], 0, 5 + (counter18 == 3 ? 0 : 2), 240/2, 137, 0x11);
            }

            if (flag9 || counter18 == 4) {
               drawBytes(textBytes[38], 0, 5 + (counter18 == 4 ? 0 : 2), 240/2, 166, 0x11);
            }

            clipFullScreen();

            try {
               drawLabel(new String(textBytes[3], "ISO8859_1"), false);
            } catch (UnsupportedEncodingException e) {
            }

            // The select label is shown only for rows 2 to 4, which are the rows that react to
            // select.
            if (counter18 > 1) {
               try {
                  drawLabel(new String(textBytes[8], "ISO8859_1"), true);
               } catch (UnsupportedEncodingException e) {
               }
            } else {
               drawLabel(" ", true);
            }

            flag9 = false;
            // Back returns to state 13, which rebuilds the main menu from its first sub-step.
            if (keys[13] < 0) {
               setSlot(15, 1, 100);
               state = 13;
               counter18 = 0;
               clipFullScreen();
            }
            return;

         case 18:
            // Entry state of the high-score screen: draws string 35 as an upper-case title once,
            // then state 19 draws the table every frame.
            startScript(12, 12, 0xc1, 2, 1, 2, 2);
            drawScanlineRect(0, 0, 240, 294);
            try {
               if (text1 != null) {
                  text1 = null;
               }
               text1 = new String(textBytes[35], "ISO8859_1");
            } catch (UnsupportedEncodingException e) {
            }
            drawText(text1.toUpperCase(), 0, 5, 240/2, 8, 0x11);
            text1 = null;
            counter22 = 0;
            state = 19;
            return;

         case 19:
            if (fullRepaint) {
               state = 18;
               fullRepaint = false;
               return;
            }

            if (flag93 && flag94) {
               restartScript();
            }

            drawScanlineRect(0, 22, 240, 193);
            clipFullScreen();

            graphics.setColor(16757289);
            drawDottedBorder(5, 35, 230, 151, 8);

            counter22++;
            counter22 %= 4;
            // high score table, best entry first
            for (int a = 0; a < 3; a++) {
               // Rows are 45 pixels apart and read the arrays backwards, so texts[2] and
               // highScores[2] come first; the score is padded with spaces by padText before it is
               // drawn.
               drawBytes(textBytes[44 + a], 0, 5 + a, 53, 53 + (a * 45), 24);
               drawText(texts[2 - a].toLowerCase(), 0, 5 + a, 53, 65 + (a * 45), 24);
               graphics.setColor(255, 96, 13);
               clipFullScreen();
               graphics.fillRect(56, 53 + (a * 45), 163, 1);
               text1 = Long.toString(highScores[2 - a]);
               drawText(formatGrouped(text1, " "), 1, 5 + a, 220, 57 + (a * 45), 24);
            }

            try {
               drawLabel(new String(textBytes[3], "ISO8859_1"), false);
               drawLabel(" ", true);
            } catch (UnsupportedEncodingException e) {
            }
            // Back goes through state 20, which runs the garbage collector and then returns to the
            // options menu.
            if (keys[13] < 0) {
               setSlot(15, 1, 100);
               state = 20;
            }
            return;

         case 20:
            System.gc();
            state = 16;
            return;

         case 21:
            // counter24 is reused here as the vertical scroll offset of the credits, starting 133
            // pixels down.
            counter24 = 133;
            startScript(12, 12, 0xc1, 2, 1, 2, 2);
            drawScanlineRect(0, 0, 240, 294);
            try {
               if (text1 != null) {
                  text1 = null;
               }
               text1 = new String(textBytes[36], "ISO8859_1");
            } catch (UnsupportedEncodingException e) {
            }
            drawText(text1.toUpperCase(), 0, 5, 240/2, 8, 0x11);
            // Resource set 2 is loaded for the credits; every way out of the credits loads set 0
            // again.
            loadResources(2);
            counter22 = 0;
            state = 22;
            return;

         case 22:
            if (fullRepaint) {
               loadResources(0);
               state = 21;
               fullRepaint = false;
               return;
            }
            if (flag93 && flag94) {
               restartScript();
            }
            drawScanlineRect(0, 22, 240, 193);

            graphics.setColor(16757289);
            drawDottedBorder(5, 35, 230, 151, 8);

            counter22++;
            counter22 %= 4;
            // scroll the credits upwards and wrap around
            if (counter24 <= -(shortTable2.length * 20))
               counter24 = 133;
            // Line a is drawn at y 48 + a * 20 + counter24, and the offset falls by 2 each frame.
            // Once it reaches -(length * 20) every line has left the top, and it restarts at 133;
            // with 10 entries that happens at -200.
            counter24 -= 2;
            graphics.setClip(-2, 48, 244, 130);
            counter25 = -1;
            for (int a = 0; a < shortTable2.length; a++) {
               if (shortTable2[a] != -1) {
                  try {
                     if (text1 != null) {
                        text1 = null;
                     }
                     text1 = new String(textBytes[shortTable2[a]], "ISO8859_1");
                     // Entry 3 is replaced by "v. " and the MIDlet-Version property from the
                     // application descriptor.
                     if (shortTable2[a] == 3)
                        text1 = new StringBuffer().append("v. ").append(((MIDlet) GloftMMPB.instance).getAppProperty("MIDlet-Version")).toString();
                  } catch (UnsupportedEncodingException e) {
                  }
                  // Only lines whose y lies between 38 and 188 are drawn; the clip set above trims
                  // them to the box.
                  if ((48 + (a * 20)) + counter24 > 38 && (48 + (a * 20)) + counter24 < 188)
                     drawText(text1.toLowerCase(), 0, counter25 != -1 && a != 1 ? 5 : 7, 120, (48 + (a * 20)) + counter24, 0x11);
               }
               counter25 = shortTable2[a];
            }

            if (keys[13] < 0) {
               setSlot(15, 1, 100);
               state = 23;
            }

            clipFullScreen();
            try {
               drawLabel(" ", true);
               drawLabel(new String(textBytes[72], "ISO8859_1"), false);
            } catch (UnsupportedEncodingException e) {
            }
            return;

         case 23:
            // Leaves the credits for code13, which is 13 when they were opened from the main
            // menu.
            state = code13;
            text1 = null;
            loadResources(0);
            System.gc();
            return;

         case 24:
            // The extra menu opens only when extraMenuEnabled is set, clearing the badge;
            // otherwise the state goes straight back to the main menu loop.
            if (AppState.extraMenuEnabled) {
               flag96 = false;
               loadSlot(true);
               state = 25;
               AppState.open(new StringBuffer().append(new String(textBytes[5])).append("........").toString(), 0);
               return;
            }
            state = 15;
            return;

         case 25:
            if (fullRepaint) {
               loadResources(0);
               state = 25;
               fullRepaint = false;
               return;
            }

            AppState.paint(graphics);
            // The first pressed key in this order is turned into an option code for
            // AppState.handleKey, or 0 when none is pressed; a true result closes the menu,
            // restores full-screen mode and rebuilds the main menu.
            int option = 0;
            if (keys[1] < 0) {
               option = 21;
            } else if (keys[2] < 0) {
               option = 32;
            } else if (keys[3] < 0) {
               option = 23;
            } else if (keys[4] < 0) {
               option = 24;
            } else if (keys[13] < 0) {
               option = 26;
            } else if (keys[14] < 0 || keys[5] < 0) {
               option = 25;
            }

            if (AppState.handleKey(option)) {
               setFullScreenMode(true);
               state = 13;
               setSlot(15, 1, 100);
               text1 = null;
               loadResources(0);
               System.gc();
            }
            return;

         case 26:
            // States 26 and 27 both lead to the confirmation screen; counter18 10 selects the
            // reload path in state 30 and 9 the save-and-end path.
            counter18 = 10;
            state = 28;
            return;

         case 27:
            counter18 = 9;
            state = 28;
            return;

         case 28:
            clipFullScreen();
            fillScreen(0);
            drawScanlineRect(0, 0, 240, 294);
            counter25 = 0;
            state = 29;
            clearKeys();
            return;

         case 29:
            if (fullRepaint) {
               state = 28;
               fullRepaint = false;
               return;
            }

            int text;
            int image;
            int title;
            int rect;
            // When code13 is 31, a second set of strings is used and the message is 7 for
            // counter18 9 or 6 otherwise; in every other case the message is string counter18
            // itself, 9 or 10.
            if (code13 != 31) {
               text = 11;
               image = 1;
               title = 0;
               rect = counter18;
            } else {
               text = 12;
               image = 14;
               title = 13;
               rect = counter18 == 9 ? 7 : 6;
            }
            drawBytes(textBytes[rect], 0, 5, 240/2, 146, 0x21);
            drawBytes(textBytes[text], 0, 6, 240/2, 147, 0x11);
            drawBytes(textBytes[image], 0, 5, 238, 292, 0x28);
            drawBytes(textBytes[title], 0, 5, 2, 292, 0x24);

            // Key 14 confirms; key 13 cancels.
            if (keys[14] < 0) {
               setSlot(15, 1, 100);
               state = 30;
               return;
            }

            if (keys[13] < 0) {
               setSlot(15, 1, 100);
               // a negative index marks a cancelled confirmation
               counter18 *= -1;
               state = 30;
            }
            return;

         case 30:
            // A cancel made counter18 negative, for example 9 became -9, so the screen returns to
            // code13 without doing anything.
            if (counter18 < 0) {
               state = code13;
               counter18 = 0;
               return;
            }
            if (flag92) {
               clipFullScreen();
               fillScreen(0);
               drawScanlineRect(0, 0, 240, 294);
               counter25 = 0;
            }

            drawScanlineRect(0, 180, 240, 294);
            graphics.setClip(0, 0, 240, 294);

            drawBytes(textBytes[125], 0, 6, 240/2, 220, 17);

            // Reload path: one step per call through counter25 0 to 4 (save, unload, menu setup,
            // sprites, menu pak), ending in the main menu.
            if (counter18 == 10) {
               // load one step per frame and show the progress bar
               switch (counter25) {
                  case 0:
                     persistGameData(true, counter128);
                     break;
                  case 1:
                     unloadAll();
                     break;
                  case 2:
                     loadEntity(0, 4);
                     break;
                  case 3:
                     loadImage(SPRITE_FILE, 4, 6, 0);
                     break;
                  case 4:
                     clipEnded = true;
                     // A failed load returns before counter25 is increased, so step 4 runs again
                     // on the next call.
                     if (loadPak("/VIDEO_MENU.pak", 0) < 0) {
                        return;
                     }
                     loadResources(0);
                     counter18 = 0;
                     state = 13;
                     break;
                  default:
                     break;
               }
               counter25++;
               graphics.setColor(16578560);
               // The bar grows in quarters of 240 pixels: counter25 1 gives 1000 / 4 * 240 / 1000
               // = 60 pixels, and counter25 4 gives the full 240.
               graphics.fillRect(0, 247, 1000 * counter25 / 4 * 240 / 1000, 2);
               return;
            }
            // Any other confirmed choice, such as 9 from the main menu, saves and then sets state
            // to -1.
            fillScreen(0);
            persistGameData(true, counter128);
            state = -1;
            return;

         case 34:
            fillScreen(0);
            loadSpriteSet(false);
            // A new game unpauses and goes on through state 118 with 42 kept in nextState2.
            nextState2 = 42;
            state = 118;
            return;

         case 76:
            // Entry state of the five-line table: draws string 37 as an upper-case title once,
            // then hands over to state 77.
            startScript(12, 12, 0xc1, 2, 1, 2, 2);
            drawScanlineRect(0, 0, 240, 294);
            try {
               if (text1 != null) {
                  text1 = null;
               }
               text1 = new String(textBytes[37], "ISO8859_1");
            } catch (UnsupportedEncodingException e) {
            }
            drawText(text1.toUpperCase(), 0, 5, 240/2, 6, 0x11);
            text1 = null;
            counter22 = 0;
            state = 77;
            return;

         case 77:
            if (fullRepaint) {
               state = 76;
               fullRepaint = false;
               return;
            }

            if (flag93 && flag94) {
               restartScript();
            }

            drawScanlineRect(0, 22, 240, 193);
            clipFullScreen();

            graphics.setColor(16757289);
            drawDottedBorder(5, 35, 230, 151, 8);

            counter22++;
            counter22 %= 4;
            for (int a = 0; a < 5; a++) {
               counter25 = 0;
               if (a == 3)
                  counter25 = 44;
               // Labels 48 to 52 are drawn from x 40, with row 3 indented by 44 pixels, and values
               // 53 to 57 are drawn at x 220; counter20 keeps the number drawBytes returns for the
               // value.
               drawBytes(textBytes[48 + a], 0, 5, 40 + counter25, 55 + (a * 25), 24);
               counter20 = drawBytes(textBytes[53 + a], 0, 5, 220, 55 + (a * 25), 24);
               graphics.setColor(255, 96, 13);
               clipFullScreen();
               // dotted leader between the label and its value
               for (counter23 = counter25; counter23 < 180 - counter20 - 3; counter23 += 2) {
                  if (counter23 % 4 >= 2)
                     graphics.fillRect(40 + counter23, 63 + (a * 25), 2, 1);
               }
            }

            try {
               drawLabel(new String(textBytes[3], "ISO8859_1"), false);
            } catch (UnsupportedEncodingException e) {
            }
            drawLabel(" ", true);
            if (keys[13] < 0) {
               setSlot(15, 1, 100);
               state = 78;
            }
            return;

         case 78:
            state = 16;
            return;

         case 79:
            // Entry state of the fifteen-page help view: starts at page 0 with the scene scroll at
            // 0.
            counter18 = 0;
            resetCells();
            state = 80;
            scrollY = 0;
            showMessages(true, false, EVENT_DIALOG_CTRL_APPLY, -1);
            return;

         case 80:
            if (fullRepaint) {
               state = 79;
               fullRepaint = false;
               return;
            }

            try {
               if (text1 != null) {
                  text1 = null;
               }
               text1 = new String(textBytes[58 + counter18], "ISO8859_1");
            } catch (UnsupportedEncodingException e) {
            }
            // entry format: title#level|position[$...]
            counter20 = text1.indexOf('#');
            counter21 = text1.indexOf('|');
            counter149 = text1.indexOf('$');
            counter144 = -1;
            String position;
            if (counter149 == -1) {
               counter143 = 0;
               position = text1.substring(counter21 + 1);
            } else {
               counter143 = 2;
               position = text1.substring(counter21 + 1, counter149);
            }

            // The number after '|' (up to '$' when present) is the position, and the number
            // between '#' and '|' is the level id; a '$' also sets counter143 to 2.
            counter22 = Integer.parseInt(position);
            int levelId = Integer.parseInt(text1.substring(counter20 + 1, counter21));

            // The position is scaled by 394 / 296 and then moved by -80; results below 40 become 0
            // and results above 70 become 110. For example position 100 gives 133 - 80 = 53, which
            // is kept, and position 148 gives 197 - 80 = 117, which becomes 110.
            counter22 = 394 * counter22 / 296;
            counter22 = counter22 + 172 - 252 < 40 ? 0 : (counter22 + 172 - 252 > 70 ? 110 : counter22 + 172 - 252);

            // Speed scales with frameMillis: 4096 gives a step of 160. scrollY moves towards
            // the target by that step and snaps onto it once it is closer than one step.
            int scrollStep = 160 * frameMillis >> 12;
            if (scrollY < counter22) scrollY = (counter22 - scrollY) < scrollStep ? counter22 : (scrollY + scrollStep);
            if (scrollY > counter22) scrollY = (scrollY - counter22) < scrollStep ? counter22 : (scrollY - scrollStep);

            drawScene(false);
            clearTopBar();

            drawText(text1.substring(0, counter20), 0, 5, 240/2, 6, 0x11);

            // The level is selected only after the scroll has reached its target.
            if (scrollY == counter22) {
               markState7(levelId);
            }

            // Pages run from 0 to 14 (strings 58 to 72); arrows show only where another page
            // exists.
            if (counter18 > 0) {
               arrowSprite.drawSprite(7, 6, 0, 4, 0, 0);
            }
            if (counter18 < 14) {
               arrowSprite.drawSprite(232, 6, 0, 4, 1, 0);
            }

            // leaveLevel runs with the old page's level id before the index changes.
            if (keys[3] < 0) { if (counter18 > 0) { markState4(levelId); counter18--; } }
            else
            if (keys[4] < 0 && counter18 < 14) { markState4(levelId); counter18++; }

            // Select or back leaves through state 81 to state 82, which rebuilds the help list.
            if (keys[5] < 0 || keys[14] < 0 || keys[13] < 0 || keys[5] < 0) {
               state = 81;
            }
            return;

         case 81:
            state = 82;
            return;

         case 82:
            // Entry state of the help list: clears the cells, reloads set 0, draws the box once
            // and starts the scroll at 2; the list itself is handled in state 84.
            resetCells();
            loadResources(0);
            state = 84;
            sprite9.sheetIndex = 2;
            sprite9.imageIndex = 3;
            sprite9.setAnimation(28);
            flag9 = true;
            scrollY = 2;
            showMessages(true, true, EVENT_DIALOG_CTRL_APPLY, 160);
            drawScanlineRect(12, 50, 228, 169);
            return;

         case 83:
            if (fullRepaint) {
               showMessages(true, true, EVENT_DIALOG_CTRL_APPLY, -1);
               fullRepaint = false;
            }
            String entry = null;
            try {
               // shortTable1[counter99] points at the section header string; its entries follow
               // it, so entry i is at the header index + i + 1.
               entry = new String(textBytes[shortTable1[counter99] + counter22 + 1], "ISO8859_1");
            } catch (UnsupportedEncodingException e) {
            }
            // The eight leading spaces shift every index found below by 8, but the same shifted
            // string is cut, so the parsed parts do not change.
            String prefix = "        " + entry;
            counter23 = prefix.indexOf('#');
            counter24 = prefix.indexOf('|');
            counter149 = prefix.indexOf('$');
            counter144 = -1;
            String positionText;
            if (counter149 == -1) {
               counter143 = 0;
               positionText = prefix.substring(counter24 + 1);
            } else {
               counter143 = 2;
               positionText = prefix.substring(counter24 + 1, counter149);
            }

            int entryPosition = Integer.parseInt(positionText);
            int entryLevel = Integer.parseInt(prefix.substring(counter23 + 1, counter24));

            String scroll = prefix.substring(0, counter23) + ".";

            // The same scroll target rule as in state 80, except that both the scroll and the
            // target are kept at 2 or more.
            int scaled = 394 * entryPosition / 296;
            int target = scaled + 172 - 252 < 40 ? 0 : (scaled + 172 - 252 > 70 ? 110 : scaled + 172 - 252);

            int step = 160 * frameMillis >> 12;
            if (scrollY < target) scrollY = (target - scrollY) < step ? target : (scrollY + step);
            if (scrollY > target) scrollY = (scrollY - target) < step ? target : (scrollY - step);
            if (scrollY < 2) scrollY = 2;
            if (target < 2) target = 2;

            clipPlayArea();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 294);
            drawScene(false);
            clearTopBar();

            drawText(text1, 0, 5, 240/2, 2, 0x11);

            if (scrollY == target) {
               if (scrollY == target && entryLevel != 0) markState7(entryLevel);

               // marquee text, drawn twice for a seamless wrap
               counter25 += 50 * frameMillis >> 12;
               // The text is treated as (length + 5) * 8 pixels wide; once the offset passes that
               // width it restarts at 0, and a second copy drawn that far to the right fills the
               // gap.
               if (counter25 > (scroll.length() + 5) * 8) {
                  counter25 = 0;
                  counter20 = 0;
               } else {
                  // After a page change counter25 is -35, and the offset is held at 0 until it
                  // rises past zero; at frameMillis 4096 it gains 50 per call.
                  counter20 = counter25 < 0 ? 0 : counter25;
               }

               if (counter22 > 0) {
                  arrowSprite.drawSprite(8, 20, 0, 4, 4, 0);
               }
               // counter21 is the number of entries in the section, parsed from its header in
               // state 84.
               if (counter22 < counter21 - 1) {
                  arrowSprite.drawSprite(230, 20, 0, 4, 5, 0);
               }

               graphics.setClip(12, 0, 215, 294);
               drawText(scroll, 0, 6, 14 - counter20, 20, 20);

               graphics.setClip(12, 0, 215, 294);
               drawText(scroll, 0, 6, 14 - counter20 + (scroll.length() + 5) * 8, 20, 20);
            }

            // Changing entry resets the marquee pause and calls leaveLevel with the entry being
            // left.
            if (keys[3] < 0 || keys[3] < 0) { if (counter22 > 0) { counter25 = -35; counter22--; markState4(entryLevel); } }
            else
            if (keys[4] < 0 || keys[4] < 0) { if (counter22 < counter21 - 1) { counter22++; counter25 = -35; markState4(entryLevel); } }
            else
            if (keys[5] < 0 || keys[14] < 0 || keys[13] < 0) {
               setSlot(15, 1, 100);
               resetCells();
               markState4(entryLevel);
               state = 82;
            }
            return;

         case 84:
            if (fullRepaint) {
               state = 82;
               fullRepaint = false;
               return;
            }

            // Row 1 is a divider that cannot be selected: up from 2 jumps to 0 and resets the view
            // to the top, and down from 0 jumps to 2. tableMode is the position inside the six-row
            // window, and reaching -1 or 6 moves tiltCount by one instead. For example, with tiltCount
            // 0 and tableMode 5, down sets tableMode back to 5 and tiltCount to 1.
            if (keys[1] == 1 || keys[1] == 1) {
               if (counter99 > 0) {
                  flag9 = true;
                  if (counter99 == 2) { counter99 -= 2; counter47 = 1; tableMode = 0; tiltCount = 0; } else { counter99--; tableMode--; }
                  if (tableMode == -1) { counter47 = 1; tableMode = 0; tiltCount--; } else if (counter47 == -1) counter47 = 0;
               }
            } else if ((keys[2] == 1 || keys[2] == 1) && counter99 < shortTable1.length - 1) {
               flag9 = true;
               if (counter99 == 0) { counter99 += 2; tableMode += 2; } else { counter99++; tableMode++; }
               if (tableMode == 6) { counter47 = -1; tableMode = 5; tiltCount++; } else if (counter47 == 1) counter47 = 0;
            }

            if (flag9) {
               clearTopBar();
               clipFullScreen();
               graphics.setColor(0);
               graphics.fillRect(12, 48, 240, 2);
               drawScanlineRect(12, 50, 228, 169);
               clipFullScreen();
               graphics.setColor(0);
               graphics.fillRect(0, 168, 240, 1);
               clipFullScreen();
               graphics.setColor(16757289);
               drawDottedBorder(14, 50, 212, 115, 8);
               text1 = null;
               try {
                  text1 = new String(textBytes[38], "ISO8859_1");
               } catch (UnsupportedEncodingException e) {
               }
               drawText(text1.toUpperCase(), 0, 5, 240/2, 2, 0x11);
            }
            clipFullScreen();
            if (flag9) drawScanlineBand(30, 210, 66, 14, 13, counter99 - tiltCount, true);
            sprite9.drawAt(16, 66 + ((counter99 - tiltCount) * 14));
            sprite9.drawAt(211, 66 + ((counter99 - tiltCount) * 14));

            // Up to six rows are drawn from tiltCount, each showing only the text before '#'; row 1
            // is drawn in colour 7 with a line on each side as the divider.
            for (int a = tiltCount; a < (tiltCount + 6) && a < shortTable1.length; a++) {
               try {
                  if (text1 != null) text1 = null;
                  text1 = new String(textBytes[shortTable1[a]], "ISO8859_1");
               } catch (UnsupportedEncodingException e) {
               }

               counter23 = text1.indexOf('#');
               if (counter23 != -1) text1 = text1.substring(0, counter23);

               if (flag9) {
                  if (a == 1) {
                     graphics.setColor(252, 98, 12);
                     graphics.drawLine(16, 68 + ((a - tiltCount) * 14) + 4, 80, 68 + ((a - tiltCount) * 14) + 4);
                     graphics.drawLine(160, 68 + ((a - tiltCount) * 14) + 4, 224, 68 + ((a - tiltCount) * 14) + 4);
                     drawText(text1, 0, 7, 240/2, 68 + ((a - tiltCount) * 14), 0x11);
                  } else {
                     drawText(text1, 0, 5 + (a == counter99 ? 0 : 1), 240/2, 68 + ((a - tiltCount) * 14), 0x11);
                  }
               }
            }

            // Arrows show only when the list can scroll up or the selection can move further down.
            if (tiltCount != 0) arrowSprite.drawSprite(240/2, 58, 0, 4, 2, 0);
            if (counter99 != shortTable1.length - 1) arrowSprite.drawSprite(240/2, 154, 0, 4, 3, 0);

            flag9 = false;

            // Select (key 5 or 14) opens the chosen row; back alone goes through state 85, which
            // unloads and returns to the options menu.
            if (keys[5] >= 0 && keys[14] >= 0 && keys[5] >= 0) {
               if (keys[13] < 0) {
                  setSlot(15, 1, 100);
                  state = 85;
               }
               return;
            }
            showMessages(true, true, EVENT_DIALOG_CTRL_APPLY, -1);
            setSlot(15, 1, 100);

            // Row 0 opens the fifteen-page view in state 79; the other rows are sections opened in
            // state 83.
            if (counter99 == 0) {
               state = 79;
               return;
            }
            try {
               if (text1 != null) text1 = null;
               text1 = new String(textBytes[shortTable1[counter99]], "ISO8859_1");
            } catch (UnsupportedEncodingException e) {
            }
            // A section header has the form title#count; the count becomes counter21 and
            // text1 keeps the title, which state 83 draws at the top.
            counter22 = text1.indexOf('#');
            counter21 = Integer.parseInt(text1.substring(counter22 + 1));
            text1 = text1.substring(0, counter22);

            counter22 = 0;
            counter25 = -35;
            state = 83;
            return;

         case 85:
            unloadAll();
            state = 16;
            return;

         case 117:
            counter18 = 0;
            state = 4;
            return;

         case 122:
            if (fullRepaint) {
               counter18 = 0;
               fullRepaint = false;
            }
            fillScreen(0);
            // counter18 is a sub-step here: the first call loads the splash image and the second
            // starts the music and moves to state 123. A load failure sets state -1 but still
            // returns after increasing counter18.
            if (counter18 == 0) {
               try {
                  if (images[19] == null) {
                     images[19] = Image.createImage(SPLASH_FILE);
                  }
               } catch (Exception e) {
                  state = -1;
               }
               counter18++;
               return;
            }
            setSlot(0, 1, 80);
            clearKeys();
            state = 123;
            return;

         case 123:
            clipFullScreen();
            graphics.drawImage(images[19], 120, 147, 3);
            if (flag90) {
               setSlot(0, 1, 80);
            }

            // blinking "press key" prompt
            if (counter170 % 10 < 5) {
               graphics.setColor(0);
               drawBytes(textBytes[7], 0, 5, 240/2, 176, 0x11);
            }

            // Only key 5 leaves the splash screen.
            if (keys[5] < 0) {
               state = 124;
            }
            return;

         case 124:
            // Frees the splash image slot 19 before the main menu is built in state 13.
            clearKeys();
            fillScreen(0);
            clearImage(19);
            System.gc();
            state = 13;
            return;

         default:
            return;
      }
   }

    /*
     * Runs the game as a frame-driven state machine on a GameCanvas, where updateState is called once
     * per frame and switches on the static byte state. Each case does one frame's work and then sets
     * state, and sometimes nextState or backState, to pick the next case. Long loads are split across
     * frames by step counters such as loadStep or cursorIndex, so each frame does one chunk. Nearly
     * all data is shared static fields: keyStates holds input, elapsedMs holds the frame time, and the
     * scratch registers carry per-state values from one frame to the next. A resumed game restores
     * those registers from savedValues.
     */

    // Advances the main state machine by one frame.
    private void updateState() {
        // Every case ends the frame with return or break. Both leave the method, so a case that
        // wants more frames simply leaves state unchanged.
        switch (state) {
            // Menu loader, one step per frame: labels, release of old assets, reset of counters,
            // image load, first draw, then a hand-off to state 32.
            case 31:
                {
                    flag5 = true;
                    // A reinit request repaints the whole area and restarts the loader at step 0.
                    // This is also why state 32 jumps back here.
                    if (flag92) {
                        drawScanlineRect(0, 0, 240, 294);
                        code1 = 0;
                        state = 31;
                    }
                    switch (code1) {
                        case 0:
                            // If decoding fails, the empty catch leaves the labels as they were,
                            // but the step still advances.
                            try {
                                showHeader(new String(textBytes[125], "ISO8859_1"));
                                drawLabel(" ", false);
                            } catch (UnsupportedEncodingException ex) {}
                            code1++;
                            return;
                        case 1:
                            // Sprites and images are released and collected before step 3 loads
                            // new ones, which keeps peak memory lower.
                            releaseMusicPlayers();
                            releaseImages();
                            System.gc();
                            code1++;
                            return;
                        case 2:
                            // Saves flag77 as 0 or 1 in counter23, because state 33 restores
                            // it from counter23 when play continues.
                            counter23 = flag77 ? 1 : 0;
                            flag77 = false;
                            // Starts the state-32 frame counter that drives the intro wipe and the
                            // header cycle.
                            counter20 = 0;
                            counter18 = 0;
                            flag12 = true;
                            code1++;
                            return;
                        case 3:
                            // Loads only when the slot is still empty, so a reloaded menu reuses
                            // cached assets.
                            if (images[12] == null) {
                                loadImage("/SPRITE.pak", 12, 7, 0);
                            }
                            if (sheets[11] == null) {
                                loadEntity(11, 6);
                            }
                            code1++;
                            return;
                        case 4:
                            // On a fresh start the header, HUD and labels are blanked; a pending
                            // resume keeps them.
                            if (counter32 == -1) {
                                clearTopBar();
                                drawScene(false);
                                showHeader(" ");
                                drawLabel(" ", false);
                            }
                            drawMainPanel();
                            // Draws row counter18 highlighted and starts the cursor sprite's
                            // looping animation.
                            drawScanlineBand(9, 231, 80, 28, 14, counter18, true);
                            sprite9.sheetIndex = 2;
                            sprite9.imageIndex = 3;
                            sprite9.setAnimation(28);
                            for (int item = 0; item < 5; item++) {
                                drawMenuItem(item);
                            }
                            try {
                                showHeader(new String(textBytes[126], "ISO8859_1"));
                                drawLabel(" ", false);
                            } catch (UnsupportedEncodingException ex) {}
                            code1 = (byte) (code1 + 1);
                            return;
                        case 5:
                            // All five steps are done, so control passes to the interactive menu
                            // with code1 ready for the next visit.
                            state = 32;
                            code1 = 0;
                            return;
                        default:
                            return;
                    }
                }
            // Interactive menu, one frame per call. counter20 counts frames for the intro wipe and
            // the header cycle.
            case 32:
                if (flag92) {
                    state = 31;
                    return;
                }
                // Keeps one-column-wide black strips at both side edges of the play area.
                graphics.setColor(0);
                graphics.fillRect(0, 34, 2, 294);
                graphics.fillRect(238, 34, 240, 294);
                if (flag12) {
                    graphics.setClip(2, 34, 238, 294);
                    // The wipe draws only on frames 0, 5, 10 and 15. Frames 10 and 15 use the
                    // bottom band: for counter20 15 the band starts at 288 + 5/5*6/2 = 291. Lines
                    // go only where lineY is even, one row above lineY.
                    if (counter20 % 5 == 0 && counter20 <= 15) {
                        if (counter20 <= 5) {
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(0, 34 + counter20 / 5 * 0 / 2, 240, 0);
                            graphics.setColor(6291456);
                            for (int lineY = 34 + counter20 / 5 * 0 / 2; lineY < 34 + counter20 / 5 * 0 / 2 + 0 + 2; lineY++) {
                                if (lineY % 2 == 0) {
                                    graphics.drawLine(0, lineY - 1, 240, lineY - 1);
                                }
                            }
                        } else {
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(0, 288 + (counter20 - 10) / 5 * 6 / 2, 240, 3);
                            graphics.setColor(6291456);
                            for (int lineY = 288 + (counter20 - 10) / 5 * 6 / 2; lineY < 288 + (counter20 - 10) / 5 * 6 / 2 + 3; lineY++) {
                                if (lineY % 2 == 0) {
                                    graphics.drawLine(0, lineY - 1, 240, lineY - 1);
                                }
                            }
                        }
                    } else if (counter20 > 15) {
                        flag12 = false;
                        flag5 = true;
                    }
                }
                // Header cycles between title, current score and best score
                if (counter20 == 0) {
                    clearTopBar();
                    drawBytes(textBytes[120], 0, 6, 120, 22, 3);
                } else if (counter20 == 37) {
                    clearTopBar();
                    drawBytes(textBytes[122], 0, 6, 2, 2, 20);
                    drawScore(score);
                } else if (counter20 == 74) {
                    clearTopBar();
                    drawBytes(textBytes[121], 0, 6, 2, 2, 20);
                    drawScore(highScores[2]);
                } else if (counter20 == 111) {
                    // The header changes every 37 frames: title at 0, current score at 37, best
                    // score at 74. At 111 the counter is set to -1, so the increment at the end of
                    // the frame brings it back to 0.
                    counter20 = -1;
                }
                graphics.setClip(0, 34, 240, 254);
                // Nesting by key: neither 5 nor 14 pressed leads on to navigation, and within
                // that, neither 3 nor 4 pressed means up or down. Otherwise left or right changes
                // an option. If 5 or 14 is pressed, the row is activated.
                if (keys[5] >= 0 && keys[14] >= 0) {
                    if (keys[3] >= 0 && keys[4] >= 0) {
                        if (keys[1] < 0 || keys[2] < 0) {
                            flag5 = true;
                            int previous = counter18;
                            // If key 2 is not pressed, key 1 must be the one that is. Rows wrap
                            // within 0 to 4, so row 0 moving up becomes row 4.
                            if (keys[2] >= 0) {
                                counter18--;
                                if (counter18 < 0) {
                                    counter18 = 4;
                                }
                            } else {
                                counter18++;
                                if (counter18 > 4) {
                                    counter18 = 0;
                                }
                            }
                            // Redraws only the two rows that changed: the new row highlighted and
                            // the old one plain, followed by their labels.
                            drawScanlineBand(9, 231, 80, 28, 14, counter18, true);
                            drawScanlineBand(9, 231, 80, 28, 14, previous, false);
                            drawMenuItem(counter18);
                            drawMenuItem(previous);
                        }
                    } else {
                        flag5 = true;
                        // Only rows 1 and 2 react to left and right. Any other row returns at
                        // once, which skips the cursor draw and the frame-counter increment for
                        // this frame.
                        switch (counter18) {
                            case 1:
                                counter162 = -1;
                                // Volume steps by 33 and wraps, giving the values 0, 33, 66 and
                                // 99. For example 99 + 33 = 132 becomes 0, and 0 - 33 becomes 99.
                                counter161 = keys[3] >= 0 ? counter161 + 33 : counter161 - 33;
                                if (counter161 < 0) {
                                    counter161 = 99;
                                }
                                if (counter161 > 99) {
                                    counter161 = 0;
                                }
                                setMusicVolume(counter161);
                                setSlot(15, 1, 100);
                                break;
                            case 2:
                                // Toggles vibration and gives a 500 ms buzz as feedback only when
                                // it turns on.
                                flag97 = !flag97;
                                if (flag97) {
                                    vibrate(500);
                                }
                                break;
                            default:
                                return;
                        }
                        drawScanlineBand(9, 231, 80, 28, 14, counter18, true);
                        drawMenuItem(counter18);
                    }
                } else {
                    flag5 = true;
                    // Row 0 continues to state 33. Rows 3 and 4 enter states 26 and 27 with
                    // code13 31 and code1 0, so the menu can reload when they come back.
                    // Rows 1 and 2 do nothing on confirm.
                    switch (counter18) {
                        case 0:
                            setSlot(15, 1, 75);
                            state = 33;
                            break;
                        case 3:
                            setSlot(15, 1, 75);
                            code13 = 31;
                            code1 = 0;
                            state = 26;
                            break;
                        case 4:
                            setSlot(15, 1, 75);
                            code13 = 31;
                            code1 = 0;
                            state = 27;
                            break;
                        default:
                            break;
                    }
                }
                // The cursor is drawn at both ends of the row. Row y is 82 + 28 * row - 2, so row
                // 2 is at 136.
                sprite9.drawAt(9, 82 + counter18 * 28 - 2);
                sprite9.drawAt(217, 82 + counter18 * 28 - 2);
                if (flag5) {
                    // Rows 1 and 2 are adjusted with left and right, so they show blank labels
                    // instead of texts[126].
                    if (counter18 != 1 && counter18 != 2) {
                        try {
                            showHeader(new String(textBytes[126], "ISO8859_1"));
                            drawLabel(" ", false);
                        } catch (UnsupportedEncodingException ex) {}
                    } else {
                        showHeader(" ");
                        drawLabel(" ", false);
                    }
                    flag5 = false;
                }
                counter20++;
                return;
            // Leaves the menu. It clears the screen and either resumes a saved game or continues
            // play in state 47.
            case 33:
                clipFullScreen();
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 294);
                // Resume path. States 102 to 105 redraw only the header area, while other states
                // rebuild the background, HUD and playfield.
                if (counter32 != -1) {
                    showMessages(true, true, 161, -1);
                    state = code2;
                    // The resume time is taken as frameStart minus counter8, truncated to int.
                    time24 = (int) (frameStart - counter8);
                    flag28 = true;
                    counter18 = 0;
                    if (code2 >= 102 && code2 <= 105) {
                        clearTopBar();
                        clipPlayArea();
                        drawScene(false);
                    } else {
                        drawTopPanel();
                        drawScanlineRect(0, 51, 240, 294);
                        drawScene(false);
                        drawBorder();
                    }
                    // The scratch registers are restored because the saved state reads them on its
                    // next frame.
                    counter20 = (int) timestamps1[0];
                    counter21 = (int) timestamps1[1];
                    counter22 = (int) timestamps1[2];
                    counter23 = (int) timestamps1[3];
                    counter24 = (int) timestamps1[4];
                    counter25 = (int) timestamps1[5];
                    time5 = timestamps1[6];
                    // Marks the saved state as consumed, so a later visit cannot resume it twice.
                    code2 = -1;
                    // For states 65, 56 and 62, a negative counter20 makes the code replay clip
                    // counter21.
                    if ((state == 65 || state == 56 || state == 62) && counter20 < 0) {
                        startScript(counter21, 0, 8, 2, 1, 2, 2);
                    }
                } else {
                    // Non-resume path. code3 is consumed and cleared, play goes on in state
                    // 47 with a text refresh, and flag77 comes back from the counter23 value
                    // saved by the loader.
                    drawScene(true);
                    state = code3;
                    code3 = -1;
                    state = 47;
                    needsRedraw = true;
                    counter41 = 0;
                    barDrawn = false;
                    flag77 = counter23 != 0;
                    flag28 = false;
                    drawScene(false);
                }
                // Cleared so that the next menu visit takes the fresh path.
                counter32 = -1;
                try {
                    showHeader(new String(textBytes[124], "ISO8859_1"));
                    drawLabel(" ", false);
                    return;
                } catch (UnsupportedEncodingException ex) {
                    return;
                }
            // Loads the splash images, collecting garbage around each heavy step, then draws the
            // splash text and starts the frame counter for state 36.
            case 35:
                {
                    fillScreen(0);
                    loadImage("/SPRITE.pak", 13, 13, 0);
                    loadImage("/SPRITE.pak", 14, 14, 0);
                    System.gc();
                    loadResources(0);
                    System.gc();
                    drawBytes(textBytes[5], 0, 5, 240, 294, 40);
                    counter18 = 0;
                    state = 36;
                    return;
                }
            case 36:
                // A full-redraw request rebuilds the splash by going back to state 35.
                if (fullRepaint) {
                    state = 35;
                    fullRepaint = false;
                    return;
                }
                // drawSplashFrame returns 1 on the last frame. Control then goes to nextState2,
                // which is cleared to -1 so it cannot be reused by mistake.
                if (loadStage(counter18) == 1) {
                    state = nextState2;
                    nextState2 = -1;
                }
                counter18++;
                return;
            // Starts a new session with at least one player, records the splash start time and
            // moves to the timed wait in state 41.
            case 40:
                {
                    fillScreen(0);
                    flag20 = false;
                    flag77 = false;
                    scrollY = 110;
                    fillScreen(0);
                    if (counter39 == 0) {
                        counter39 = 1;
                    }
                    resetSession();
                    time2 = frameStart;
                    clearTopBar();
                    drawBytes(textBytes[205], 0, 5, 14, 6, 20);
                    drawScene(false);
                    playMusic(18, 1, 100);
                    state = 41;
                    return;
                }
            case 41:
                // The timeout check below still runs in this frame and can replace state 40 with
                // 42.
                if (flag92) {
                    state = 40;
                }
                // Stays in state 41 until 3000 ms have passed or key 5 is pressed.
                if (frameStart - time2 < 3000L && keys[5] >= 0) {
                    break;
                }
                state = 42;
                return;
            // Sets up the scrolling intro: black side strips, pointer and shadow animations, a
            // scroll velocity of -40 in counter22 and a forced first draw through counter23 = 1.
            case 42:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 34, 13, 260);
                    graphics.fillRect(228, 34, 12, 254);
                    try {
                        showHeader(new String(textBytes[124], "ISO8859_1"));
                        drawLabel(" ", false);
                    } catch (UnsupportedEncodingException ex) {}
                    counter40 = 1;
                    counter24 = 1;
                    sprite5.sheetIndex = 1;
                    sprite5.imageIndex = 2;
                    counter22 = -40;
                    counter23 = 1;
                    sprite2.sheetIndex = 1;
                    sprite2.imageIndex = 2;
                    sprite2.setAnimation(58);
                    sprite3.sheetIndex = 1;
                    sprite3.imageIndex = 2;
                    sprite3.setAnimation(59);
                    state = 43;
                    // Loads the optional video pack and starts clip 0, then collects garbage; the
                    // free-memory result is not used.
                    loadPak("/VIDEO_OPTIONAL.pak", 0);
                    scrollY = 110;
                    setSlot(11, 1, 90);
                    startScript(0, 14, 2, 2, 1, 2, 2);
                    System.gc();
                    Runtime.getRuntime().freeMemory();
                    try {
                        showHeader(new String(textBytes[127], "ISO8859_1"));
                        return;
                    } catch (UnsupportedEncodingException ex) {
                        return;
                    }
                }
            // Intro scroll, which moves scrollY back and forth between 0 and 110. counter21 holds
            // the clip to start at either end, or -1 when there is none.
            case 43:
                if (flag92) {
                    state = 42;
                }
                counter21 = -1;
                // At either end, clip 0 is selected and counter24 is zeroed, so the clip starts
                // again when the current clip differs.
                if (scrollY == 0 || scrollY == 110) {
                    counter24 = 0;
                    counter21 = 0;
                }
                if (counter21 != -1 && value23 != counter21 && counter24 == 0) {
                    startScript(counter21, 14, 2, 2, 1, 2, 2);
                    counter24 = 2;
                } else if (clipEnded || counter23 == 1) {
                    counter23 = 0;
                    counter24 = 1;
                    // The product is shifted right by 12. With frameStep 4096 and counter22 -40,
                    // scrollY grows by 40 per frame; a value past 0 or 110 is clamped, the
                    // velocity flips sign and value23 is reset to -1.
                    scrollY -= counter22 * frameStep >> 12;
                    if (scrollY < 0 || scrollY > 110) {
                        scrollY = scrollY < 0 ? 0 : 110;
                        // Setting value23 to -1 makes the end clip play again, because it no
                        // longer matches counter21.
                        value23 = -1;
                        counter24 = 0;
                        counter22 *= -1;
                    }
                    clearTopBar();
                    drawBytes(textBytes[206], 0, 5, 120, 12, 17);
                    try {
                        showHeader(new String(textBytes[127], "ISO8859_1"));
                        drawLabel(" ", false);
                    } catch (UnsupportedEncodingException ex) {}
                    advanceFrame();
                    drawScene(false);
                    // Pointer and shadow follow the scroll offsets and share one position.
                    sprite2.drawAt(81 - scrollX + 12 + 1, 205 - scrollY + 34 + 2);
                    sprite3.drawAt(81 - scrollX + 12 + 1, 205 - scrollY + 34 + 2);
                }
                // While a clip is still running, restartScript is called every frame.
                if (!clipEnded) {
                    restartScript();
                }
                // Key 5 leaves the intro and plays clip 12 in state 44 before the game starts.
                if (keys[5] < 0) {
                    state = 44;
                    counter21 = 12;
                    clearTopBar();
                    return;
                }
                break;
            case 44:
                // The clip and its jingle start only once, because value23 matches from the
                // next frame on.
                if (value23 != counter21) {
                    setSlotDelayed(0, 1, 95);
                    startScript(counter21, 14, 2, 2, 1, 2, 2);
                }
                if (!clipEnded) {
                    restartScript();
                    return;
                }
                state = 45;
                return;
            // Resets the session, initialises players 1 to counter39, and hands counter18 to
            // state 46 as its step counter.
            case 45:
                needsRedraw = true;
                resetSession();
                for (int player = 1; player <= counter39; player++) {
                    clearSaveSlot(player);
                }
                state = 46;
                counter18 = 0;
                System.gc();
                return;
            // Game loader using counter18 as a five-step counter, one step per frame. A reinit
            // request opens a dialog and restarts at step 0.
            case 46:
                if (flag92) {
                    counter18 = 0;
                    showMessages(true, true, -1, 124);
                }
                if (counter18 == 0) {
                    releaseMusicPlayers();
                    releaseImages();
                    System.gc();
                    try {
                        showHeader(new String(textBytes[125], "ISO8859_1"));
                        drawLabel(" ", false);
                    } catch (UnsupportedEncodingException ex) {}
                    counter18++;
                    return;
                }
                // Resets every per-game field before loadStage. time20 and counter55
                // are set to -1 as "not started" and "none", and the message queue is recreated
                // empty.
                if (counter18 == 1) {
                    flag28 = false;
                    counter32 = -1;
                    flag53 = false;
                    flag16 = true;
                    resetSession();
                    resetCells();
                    score = 0L;
                    time20 = -1L;
                    counter55 = -1;
                    queue = new Vector();
                    ballsInPlay = 0;
                    counter135 = 0;
                    resetCamera();
                    resetPlayer(true);
                    counter18++;
                    flag18 = false;
                    return;
                }
                if (counter18 == 2) {
                    loadPak("/VIDEO_BASIC2.pak", 0);
                    counter18++;
                    return;
                }
                if (counter18 == 3) {
                    try {
                        showHeader(new String(textBytes[124], "ISO8859_1"));
                        drawLabel(" ", false);
                    } catch (UnsupportedEncodingException ex) {}
                    counter18++;
                    return;
                }
                if (counter18 == 4) {
                    needsRedraw = true;
                    state = 47;
                    counter18 = 0;
                    return;
                }
                break;
            // Main gameplay frame: input, timers, unit motion, the mover phases, header messages
            // and the HUD.
            case 47:
                graphics.setColor(0);
                graphics.fillRect(0, 34, 13, 260);
                graphics.fillRect(227, 34, 12, 254);
                try {
                    showHeader(new String(textBytes[124], "ISO8859_1"));
                    drawLabel(" ", false);
                } catch (UnsupportedEncodingException ex) {}
                barDrawn = false;
                flag12 = false;
                counter41 = 0;
                // Flips every frame, so it alternates each frame.
                flag17 = !flag17;
                counter137 = 0;
                // With input blocked, key 14 pressed or a reinit pending, all of the frame logic
                // is skipped and only the flush below runs.
                if (!flag20 && keys[14] >= 0 && !flag92) {
                    // Debug keys, only active when cheats are enabled
                    if (flag13) {
                        if (keys[12] < 0) {
                            flag14 = !flag14;
                            // With a single unit, the input lock follows the inverse of cheat
                            // mode.
                            if (ballsInPlay == 1) {
                                flag8 = !flag14;
                            }
                        }
                        if (flag14 && keys[7] < 0) {
                            score = 0L;
                        }
                        if (flag14 && keys[8] < 0) {
                            addScore(50000000L);
                        }
                        if (flag14 && keys[9] < 0) {
                            queueSound(0, 54);
                        }
                        if (flag14 && keys[6] < 0) {
                            queueSound(2, 60);
                            setState(17);
                        }
                        if (flag14 && keys[10] < 0) {
                            queueSound(3, 63);
                        }
                    }
                    // Adds 32 before shifting right by 6 to round to the nearest whole unit;
                    // ballX 13218 gives 13250 >> 6 = 207. onLift holds inside x 206 to 207 and
                    // y 334 to 338.
                    counter20 = ballX[0] + 32 >> 6;
                    counter21 = ballY[0] + 32 >> 6;
                    boolean onLift = counter20 >= 206 && counter20 <= 207 && counter21 >= 334 && counter21 <= 338;
                    // After 2000 ms of accumulated frame time, the strike count and both strike
                    // messages are cleared and the timer returns to -1.
                    if (!easyMode && time6 >= 0L) {
                        if (time6 >= 2000L) {
                            tiltCount = 0;
                            flag84 = false;
                            flag85 = false;
                            time22 = 0L;
                            time6 = -1L;
                            needsRedraw = true;
                        } else {
                            time6 += frameMillis;
                        }
                    }
                    // Action keys work only while the mover phase is 0, controls are on, unit 0 is
                    // off the lift, there are fewer than 3 strikes and the stage type is not 16.
                    // Keys 7, 8 and 1 are tested in that order, and only the first pressed one
                    // acts.
                    if (!easyMode && table10[2] == 0 && flag31 && !onLift && tiltCount < 3 && brakeMode != 16) {
                        if (keys[7] < 0 && !flag8) {
                            scrollMap(-1);
                        } else if (keys[8] < 0 && !flag8) {
                            scrollMap(1);
                        } else if (keys[1] < 0 && !flag8) {
                            scrollMap(0);
                        }
                        if (tiltCount == 3 && flag52) {
                            flag36 = true;
                        }
                    }
                    if (flag3) {
                        counter9 = 0;
                        keys[5] = 0;
                        flag3 = false;
                    }
                    // At 60 ms frames the charge reaches 1020 on the seventeenth frame and is
                    // capped at 1000. Any value that is not positive resets it below.
                    if (keys[5] > 0 && !flag8 && !easyMode && (brakeMode == 8 || brakeMode == 10)) {
                        counter9 += frameMillis;
                        if (counter9 > 1000) {
                            counter9 = 1000;
                        }
                        flag16 = false;
                    }
                    if (keys[5] <= 0 && !easyMode) {
                        counter9 = 0;
                    }
                    if (keys[5] == 0 && !easyMode) {
                        counter19 = 0;
                    }
                    // On the lift the player controls are off. Keys 1 and 2 move scrollY by 2
                    // within 2 to 108, and key 5 jumps it to 110.
                    if (onLift) {
                        flag31 = false;
                        if (keys[1] > 0) {
                            scrollY -= 2;
                            if (scrollY < 2) {
                                scrollY = 2;
                            }
                        } else if (keys[2] > 0) {
                            scrollY += 2;
                            if (scrollY > 108) {
                                scrollY = 108;
                            }
                        } else if (keys[5] > 0) {
                            scrollY = 110;
                        }
                    } else {
                        flag31 = true;
                        updateControls();
                    }
                    if (easyMode) {
                        resetFlippers();
                    } else if (flag8) {
                        resetFlippers();
                    } else if (!onLift) {
                        // rotateSelection receives the left and right key values unless key 2 is
                        // being held.
                        if (keys[2] <= 0) {
                            updateFlippers(keys[3], keys[4]);
                        }
                        int shift = 0;
                        if (keys[3] < 0) {
                            shift = -1;
                        } else if (keys[4] < 0) {
                            shift = 1;
                        }
                        // Rotate the three slot states left or right
                        boolean[] rotated = {false, false, false};
                        if (shift != 0) {
                            for (int slot = 0; slot < 3; slot++) {
                                // A target below zero is wrapped by adding 3. With shift 1, slot 0
                                // goes to 1, 1 to 2 and 2 to 0; with shift -1, slot 0 goes to 2.
                                // The separate array keeps the sources intact during the copy.
                                int target = slot + shift;
                                if (target < 0) {
                                    target += 3;
                                }
                                rotated[target % 3] = switches3[slot];
                            }
                            for (int slot = 0; slot < 3; slot++) {
                                switches3[slot] = rotated[slot];
                                // Each slot frame shows 0 for a true flag and 1 for a false one.
                                applyCellAction(54 + slot, switches3[slot] ? 0 : 1);
                            }
                        }
                    }
                    // Flash code: count in the top 4 bits, period in the next 4, colour below
                    boolean flashed = false;
                    if (counter125 != 0) {
                        // For a code of 0x23FF0000 this gives count 2, a period of 3 * 10 = 30 ms
                        // and the colour 0xFFFF0000 with full alpha forced on. The unsigned shift
                        // keeps the count positive.
                        counter20 = (counter125 & 0xf0000000) >>> 28;
                        counter21 = ((counter125 & 0xf000000) >>> 24) * 10;
                        counter22 = counter125 & 0xffffff | 0xff000000;
                        counter23 = (int) (time4 - time16);
                        // The flash ends after count * 2 * period ms, 120 ms in the example. A
                        // period of 0 ends it at once and so never reaches the modulo.
                        if (counter23 >= counter20 * 2 * counter21) {
                            counter125 = 0;
                        } else {
                            // Within each 2 * period cycle, the screen is flashed for the first
                            // half.
                            counter23 %= 2 * counter21;
                            if (counter23 < counter21) {
                                fillPlayArea(counter22);
                                flashed = true;
                            }
                        }
                    }
                    boolean moved = false;
                    // A frame spent flashing skips all unit updates and drawing.
                    if (!flashed) {
                        boolean updateUnits = true;
                        boolean moveAll = true;
                        // Because && binds tighter than ||, the tableMode 6 and 7 exception applies
                        // only to phase 4. Phases 1 to 3 always freeze the units.
                        if (table10[2] == 1 || table10[2] == 2 || table10[2] == 3 || table10[2] == 4 && tableMode != 6 && tableMode != 7) {
                            updateUnits = false;
                            moveAll = false;
                        }
                        // Phases of 5 and above, including the packed delays, update the units
                        // without moving them. Phase -1 moves them without per-unit updates.
                        if (table10[2] >= 5 && table10[2] != -1) {
                            updateUnits = true;
                            moveAll = false;
                        } else if (table10[2] == -1) {
                            updateUnits = false;
                            moveAll = true;
                        }
                        if (tableMode == 1) {
                            updateUnits = true;
                            moveAll = true;
                        }
                        if (updateUnits) {
                            for (int unit = 0; unit < ballsInPlay; unit++) {
                                updateUnit(unit);
                            }
                        }
                        // counter137 was zeroed earlier in this frame, so unit keys are cleared
                        // when nothing has counted input or when the units are not moving.
                        if (counter137 == 0 || !moveAll) {
                            for (int unit = 0; unit < ballsInPlay; unit++) {
                                chars[unit] = '\0';
                            }
                        }
                        if (moveAll) {
                            moveUnits();
                        }
                        // Bonus 4 opens the roulette in state 102. Any other bonus is granted with
                        // frame 54 + 3 * bonus, so bonus 2 uses 60. Either way the message queue
                        // is emptied.
                        if (counter56 != -1 && table10[2] != 1) {
                            if (counter56 == 4) {
                                state = 102;
                            } else {
                                queueSound(counter56, (byte) (54 + counter56 * 3));
                            }
                            queue.removeAllElements();
                        }
                        moved = false;
                        // The rest runs only if the bonus check has left the game in state 47.
                        if (state == 47) {
                            if (moveAll) {
                                runScript();
                            }
                            updateEvents();
                            if (ballsInPlay > 1) {
                                collideBalls();
                            }
                            updateCamera();
                            if (!flag40) {
                                advanceFrame();
                            }
                            if (table10[2] >= 5 && table10[2] != -1) {
                                // Once the delay has run out, unit 0 within 5 units of (115, 138)
                                // or (84, 139) is sent to target 85 or 56 at speed 8960. The phase
                                // then returns to 0.
                                if (table10[2] == 5) {
                                    counter20 = Math.abs((ballX[0] >> 6) - 115);
                                    counter21 = Math.abs((ballY[0] >> 6) - 138);
                                    if (counter20 < 5 && counter21 < 5) {
                                        ballAngle[0] = 85;
                                        ballSpeed[0] = 8960;
                                        polarToVelocity(0);
                                    } else {
                                        counter20 = Math.abs((ballX[0] >> 6) - 84);
                                        counter21 = Math.abs((ballY[0] >> 6) - 139);
                                        if (counter20 < 5 && counter21 < 5) {
                                            ballAngle[0] = 56;
                                            ballSpeed[0] = 8960;
                                            polarToVelocity(0);
                                        }
                                    }
                                    table10[2] = 0;
                                } else {
                                    // Delay stored above the low three bits counts down by the frame time
                                    int wait = ((table10[2] & ~7) >> 3) - frameMillis;
                                    if (wait < 0) {
                                        wait = 0;
                                    }
                                    // 1605 packs 5 with 1605 >> 3 = 200 ms of delay. At 60 ms
                                    // frames this runs 200, 140, 80, 20 and then 0, and 0 leaves
                                    // exactly 5.
                                    table10[2] = 5 | wait << 3;
                                }
                            }
                            // Moves unit 0 toward the target in entries 4 and 5. The distance is
                            // found with isqrt and rounded to units, then the offsets are divided
                            // by it to get a per-unit step. For a 10-unit gap, dx 640 gives
                            // distance 10 and step 64; speed 8960 rounds to 140, is capped at 10,
                            // and the unit arrives this frame.
                            if (table10[2] == 4 || table10[2] == 1) {
                                counter20 = (table10[4] << 6) - ballX[0];
                                counter21 = (table10[5] << 6) - ballY[0];
                                counter22 = lookupScaled(counter20 * counter20 + counter21 * counter21);
                                counter22 = counter22 + 32 >> 6;
                                if (counter22 != 0) {
                                    counter20 /= counter22;
                                    counter21 /= counter22;
                                    counter23 = Math.abs(ballSpeed[0]) + 32 >> 6;
                                    if (counter23 < 1) {
                                        counter23 = 1;
                                    }
                                    if (counter23 > counter22) {
                                        counter23 = counter22;
                                    }
                                    ballX[0] += counter20 * counter23;
                                    ballY[0] += counter21 * counter23;
                                    moved = true;
                                }
                            }
                            if (table10[2] == 4 && !moved) {
                                // After arrival, phase 4 waits at least 20 frames and then for the
                                // counter95 rule: 0 nothing, 1 an empty queue, 2 the clip end, 3
                                // both. Wait values 4 and 5 need only tableMode other than 6, and
                                // they skip the 20-frame minimum.
                                if (table10[3] >= 20 && (counter95 == 0 || counter95 == 1 && queue.size() == 0 || counter95 == 2 && clipEnded
                                        || counter95 == 3 && clipEnded && queue.size() == 0) || (counter95 == 4 || counter95 == 5) && tableMode != 6) {
                                    counter95 = 0;
                                    flag8 = false;
                                    // Return to the packed phase 5 with a 200 ms delay, and head
                                    // for target 64 unless the mover is already there.
                                    table10[2] = 1605;
                                    if (table10[4] != 64) {
                                        ballAngle[0] = 64;
                                        ballSpeed[0] = 8960;
                                        polarToVelocity(0);
                                    }
                                } else {
                                    table10[3]++;
                                }
                            }
                        }
                    }
                    if (state == 47 && !flashed) {
                        if (table10[2] == 1 && !moved) {
                            drawScene(false);
                        } else {
                            boolean hasMessages = queue.size() > 0;
                            if (!hasMessages) {
                                flag19 = false;
                            }
                            // A pending event is handled only when the unit is not moving: state
                            // 69 runs first and nextState2 66 follows.
                            if (counter55 >= 0 && !moved) {
                                drawScene(false);
                                state = 69;
                                nextState2 = 66;
                            } else if (tiltCount == 3) {
                                if (easyMode) {
                                    setState(0);
                                    counter129 = 0;
                                    counter34 = 0;
                                    flag81 = false;
                                }
                                flag77 = false;
                                if (needsRedraw) {
                                    flag85 = true;
                                }
                                if (flag85) {
                                    easyMode = true;
                                    clearTopBar();
                                    drawBytes(textBytes[15], 0, 6, 120, 10, 17);
                                    flag85 = false;
                                    setSlot(19, 1, 80);
                                    if (!needsRedraw) {
                                        backupCells();
                                        activateCell(4);
                                    }
                                }
                                drawScene(true);
                                time22 += frameMillis;
                                needsRedraw = false;
                            } else if (tiltCount == 2) {
                                flag77 = false;
                                if (needsRedraw) {
                                    flag84 = true;
                                }
                                if (flag84) {
                                    clearTopBar();
                                    drawBytes(textBytes[17], 0, 6, 120, 10, 17);
                                    flag84 = false;
                                    // On a warning shown without a refresh, time22
                                    // restarts from 0.
                                    if (!needsRedraw) {
                                        time22 = 0L;
                                    }
                                }
                                drawScene(true);
                                time22 += frameMillis;
                                if (time22 >= 2000L) {
                                    needsRedraw = true;
                                }
                                needsRedraw = false;
                            } else if (flag75) {
                                flag77 = false;
                                // A pending alert is shown once. After that, updateAlert is polled
                                // each frame until it reports the alert finished.
                                if (flag76) {
                                    startReveal(label1, label2, counter124);
                                    flag76 = false;
                                    clearTopBar();
                                } else if (drawReveal(false)) {
                                    flag75 = false;
                                }
                                drawScene(true);
                            } else if (hasMessages && !moved) {
                                // The first characters of a queued message select how it is shown
                                String message = (String) queue.elementAt(0);
                                char kind = message.charAt(0);
                                // The duration marker is the character after the kind: index 1, or
                                // index 2 when the message starts with ']'. A '.' there gives 800
                                // ms and anything else 2000 ms, so "&.x" lasts 800 ms.
                                counter57 = message.charAt(kind != ']' ? 1 : 2) == '.' ? 800 : 2000;
                                if (table10[2] != 3) {
                                    drawScene(table10[2] != -1);
                                }
                                // An expired message is removed, together with its partner when
                                // paired. The header is refreshed, and the timer restarts only if
                                // more messages remain.
                                if (counter58 >= counter57) {
                                    if (flag30) {
                                        flag30 = false;
                                    }
                                    if (!flag54) {
                                        queue.removeElementAt(0);
                                    } else {
                                        queue.removeElementAt(0);
                                        if (queue.size() > 0) {
                                            queue.removeElementAt(0);
                                        }
                                        flag54 = false;
                                    }
                                    needsRedraw = true;
                                    if (queue.size() > 0) {
                                        counter58 = 0;
                                    }
                                } else {
                                    // The header is redrawn while blinking, on a message's first
                                    // frame, on a refresh request or during a flash. Otherwise
                                    // only the timers advance.
                                    if (counter59 >= 0 || counter58 == 0 || needsRedraw || flag30) {
                                        char marker;
                                        // With a ']' prefix the real kind is the second character,
                                        // and ']' is kept as the marker.
                                        if (kind == ']') {
                                            kind = message.charAt(1);
                                            marker = ']';
                                        } else {
                                            marker = kind;
                                        }
                                        // Kinds '&', '%' and '!' blink for 300 ms from the first
                                        // frame; every other kind gets counter59 -1.
                                        if (kind != '&' && kind != '%' && kind != '!') {
                                            counter59 = -1;
                                        } else if ((kind == '&' || kind == '!' || kind == '%') && counter58 == 0) {
                                            counter59 = 300;
                                        }
                                        needsRedraw = false;
                                        if (brakeMode != 16) {
                                            clearTopBar();
                                        }
                                        flag29 = true;
                                        if ((kind == '&' || kind == '!' || kind == '%') && counter59 > 0) {
                                            // While blinking, the text is visible on two frames of
                                            // every four.
                                            flag29 = counter170 % 4 < 2;
                                        }
                                        char style = marker;
                                        // Routing: '?', '[' and sticky messages, plus visible '&',
                                        // '@', '|' and '!', take the header branch further down.
                                        // Visible ']', '*', '%' and '~' become number counters;
                                        // everything else is drawn as plain text.
                                        if (style != '?' && style != '[' && !flag77
                                                && (!flag29 || style != '&' && style != '@' && style != '|' && style != '!')) {
                                            if (style != '~' && (!flag29 || style != ']' && style != '*' && style != '%')) {
                                                if (flag29) {
                                                    if (!flag54) {
                                                        drawText(message, 0, 6, 120, 10, 17);
                                                    } else {
                                                        String second = (String) queue.elementAt(1);
                                                        drawHeader(counter91, message, second);
                                                    }
                                                }
                                            } else {
                                                if (style == ']') {
                                                    // Layout is ]K.nSdigits...rest, with the digit count
                                                    // at index 3 and a separator at index 4. For "]%.4
                                                    // 1234pts" the text becomes formatNumber("1234")
                                                    // followed by " pts", the digit count 4 gives
                                                    // counter25 1, and counter23 ends as 12 - 4 = 8.
                                                    int digits = Character.digit(message.charAt(3), 10);
                                                    counter23 = message.substring(5, 5 + digits).length();
                                                    text1 = new StringBuffer().append(formatGrouped(message.substring(5, 5 + digits), ","))
                                                            .append(message.charAt(4))
                                                            .append(message.substring(5 + digits, message.length())).toString();
                                                    style = message.charAt(1);
                                                    counter25 = 0;
                                                    // counter25 is 1 for 4 to 7 characters and 2 for more
                                                    // than 7. Each step widens the centring by 6 pixels.
                                                    if (counter23 > 7) {
                                                        counter25 = 2;
                                                    } else if (counter23 > 3) {
                                                        counter25 = 1;
                                                    }
                                                    counter23 = message.length() - 4;
                                                } else {
                                                    // A non-digit at index 2 is kept as a prefix before
                                                    // the formatted number and counts as one character.
                                                    // For "*.$500", counter23 is 4; for "*.500", counter23
                                                    // is 3 and counter25 is 0.
                                                    if (!Character.isDigit(message.charAt(2))) {
                                                        text1 = message.substring(3, message.length());
                                                        counter23 = text1.length() + 1;
                                                        text1 = new StringBuffer().append(message.substring(2, 3))
                                                                .append(formatGrouped(text1, ",")).toString();
                                                    } else {
                                                        text1 = message.substring(2, message.length());
                                                        counter23 = text1.length();
                                                        text1 = formatGrouped(text1, ",");
                                                    }
                                                    counter25 = 0;
                                                    if (counter23 > 7) {
                                                        counter25 = 2;
                                                    } else if (counter23 > 3) {
                                                        counter25 = 1;
                                                    }
                                                }
                                                counter21 = text1.length();
                                                // Centres around x 120 using 12-pixel characters for
                                                // the small font and 16 otherwise. Three large
                                                // characters start at 120 - 48 / 2 = 96.
                                                counter22 = 120 - (counter23 * (flag52 ? 12 : 16) + counter25 * 6) / 2;
                                                if (style != '~' && !flag30) {
                                                    drawScoreText();
                                                } else {
                                                    // Each redraw counts counter127 down, alternating a
                                                    // filled header on even values with a cleared one on
                                                    // odd values. Once it goes below zero, the counter
                                                    // text is drawn and flashing stops.
                                                    counter127--;
                                                    flag30 = true;
                                                    if (counter127 >= 0) {
                                                        if (counter127 % 2 == 0) {
                                                            graphics.setColor(16769451);
                                                            graphics.setClip(0, 0, 240, 34);
                                                            graphics.fillRect(0, 0, 240, 34);
                                                        } else {
                                                            clearTopBar();
                                                        }
                                                    } else {
                                                        flag30 = false;
                                                        drawScoreText();
                                                    }
                                                }
                                            }
                                        } else {
                                            String body = message.substring(2, message.length());
                                            if (style == '|') {
                                                drawBorder();
                                            }
                                            // Only a '!' message stays sticky after it is drawn,
                                            // and '|' also plays the header effect.
                                            flag77 = style == '!';
                                            if (style != '[' && !flag30) {
                                                if (style == '?') {
                                                    // '?' messages alternate on each redraw between a
                                                    // cleared header and a filled one with different
                                                    // drawing arguments.
                                                    if (flag79) {
                                                        clearTopBar();
                                                        layoutText(body, 4, 0);
                                                    } else {
                                                        drawHeaderBar(0);
                                                        layoutText(body, 4, 2);
                                                    }
                                                    flag79 = !flag79;
                                                } else {
                                                    showMessage(body);
                                                }
                                            } else {
                                                counter127--;
                                                flag30 = true;
                                                if (counter127 >= 0) {
                                                    if (counter127 % 2 == 0) {
                                                        graphics.setColor(16769451);
                                                        graphics.setClip(0, 0, 240, 34);
                                                        graphics.fillRect(0, 0, 240, 34);
                                                    } else {
                                                        clearTopBar();
                                                    }
                                                } else {
                                                    flag30 = false;
                                                    // The body "#Cdummy" is never shown. counter58
                                                    // jumps to the duration so that the next frame
                                                    // removes it.
                                                    if (body.compareTo("#Cdummy") != 0) {
                                                        showMessage(body);
                                                    } else {
                                                        counter58 = counter57;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    counter58 += frameMillis;
                                    // After a blink runs out, counter59 rests at 0 for one frame,
                                    // which forces a final visible redraw, and then becomes -1.
                                    if (counter59 == 0) {
                                        counter59 = -1;
                                    } else {
                                        counter59 -= frameMillis;
                                        if (counter59 < 0) {
                                            counter59 = 0;
                                        }
                                    }
                                }
                            } else {
                                // With no message to show, the HUD and ticker are drawn. The HUD
                                // argument depends on the mover phase and on counter95.
                                if (table10[2] != 3 && table10[2] != -1) {
                                    drawScene(counter95 != 5);
                                } else if (table10[2] == -1) {
                                    drawScene(false);
                                }
                                updateState3();
                            }
                        }
                        // AnimationPlayer playback for the mover's outbound phase 1 and return phase 3. The
                        // door is drawn over it when the relevant x is 141.
                        if ((table10[2] == 1 || table10[2] == 3) && !moved) {
                            if (table10[2] == 1 && !sprite4.ended) {
                                // A target x of 110 marks the sprite finished at once, so nothing
                                // is drawn for it.
                                if (table10[4] == 110) {
                                    sprite4.ended = true;
                                } else {
                                    sprite4.drawAt(table10[4] + 12, table10[5] - scrollY + 34 + 2);
                                }
                                if (table10[4] == 141) {
                                    sprite7.drawAt(81 - scrollX + 12 + 1, 205 - scrollY + 34 + 2);
                                }
                            } else if (table10[2] == 3 && !sprite4.ended) {
                                drawScene(false);
                                sprite4.drawAt(table10[0] + 12, table10[1] - scrollY + 34 + 2);
                                if (table10[4] == 141) {
                                    sprite7.drawAt(81 - scrollX + 12 + 1, 205 - scrollY + 34 + 2);
                                }
                            }
                            if (sprite4.ended) {
                                // The return finishes under the counter105 rule, which uses the
                                // same values as counter95. The mover then goes back to the
                                // delayed phase 1605, heads for target 64 at speed 1000, and
                                // starts the door animation if it is closed at home x 141.
                                if (table10[2] == 3 && (counter105 == 0 || counter105 == 1 && queue.size() == 0 || counter105 == 2 && clipEnded
                                        || counter105 == 3 && clipEnded && queue.size() == 0 || (counter105 == 4 || counter105 == 5) && tableMode != 6)) {
                                    counter105 = 0;
                                    setSlotDelayed(10, 1, 10);
                                    flag8 = false;
                                    table10[2] = 1605;
                                    ballAngle[0] = 64;
                                    ballSpeed[0] = 1000;
                                    polarToVelocity(0);
                                    if (!flag47 && table10[0] == 141) {
                                        sprite7.setAnimation(121);
                                        counter67 = 0;
                                        iconShownMode = 0;
                                    }
                                } else if (table10[2] == 1) {
                                    // On arrival it plays counter92, or sound 1 when that is
                                    // -1, and then picks the next phase: 2 if an event is pending,
                                    // 0 or 3 normally, and -1 when waiting under rule 4 or 5 while
                                    // tableMode is 6.
                                    setSlot(counter92 != -1 ? counter92 : 1, 1, 10);
                                    if (counter55 != -1) {
                                        table10[2] = 2;
                                        table10[3] = 0;
                                    } else if (counter105 != 4 && counter105 != 5 || tableMode != 6) {
                                        // A home x of -1 means there is nowhere to return to, so
                                        // the stage is deactivated and the camera goes back to
                                        // unit 0.
                                        if (table10[0] == -1) {
                                            table10[2] = 0;
                                            removeBall(0);
                                            resetPlayer(false);
                                            releaseBall(0);
                                        } else {
                                            table10[2] = 3;
                                            sprite4.setAnimation(3);
                                        }
                                    } else {
                                        table10[2] = -1;
                                    }
                                    // The velocities of unit 0 are kept only in tableMode 6.
                                    if (tableMode != 6) {
                                        table11[0] = 0;
                                        table12[0] = 0;
                                    }
                                    flag8 = false;
                                    // Snaps unit 0 to the home coordinates, shifting left by 6
                                    // into fixed point.
                                    if (table10[0] != -1) {
                                        ballX[0] = table10[0] << 6;
                                        ballY[0] = table10[1] << 6;
                                    }
                                }
                            }
                        }
                        if (flag78) {
                            flag77 = false;
                            String hint;
                            // The hint shows texts 133, 134 and 135 in turn for up to 5 s each,
                            // measured from time19, and then ends with a blank status.
                            if (frameStart - time19 <= 5000L) {
                                hint = getString(133);
                            } else if (frameStart - time19 <= 10000L) {
                                hint = getString(134);
                            } else if (frameStart - time19 <= 15000L) {
                                hint = getString(135);
                            } else {
                                flag78 = false;
                                hint = " ";
                            }
                            drawLabel(hint, false);
                        }
                        if (time17 != -32768L) {
                            time14 = time17;
                            // The header refreshes only when the whole-second value changes: 3010
                            // ms is 3, and after a 60 ms frame 2950 ms is 2.
                            counter20 = (int) time17 / 1000;
                            time17 -= frameMillis;
                            counter21 = (int) time17 / 1000;
                            if (counter20 != counter21) {
                                needsRedraw = true;
                            }
                        }
                        // The bonus display flag is cleared 3 s after time15.
                        if (frameStart - time15 > 3000L && flag74) {
                            flag74 = false;
                        }
                        updateTimers();
                    }
                    if (scrollX != 0) {
                        clipPlayArea();
                        graphics.setColor(0);
                        // A negative horizontal scroll leaves an uncovered strip -scrollX pixels
                        // wide at the left, which is filled black.
                        if (scrollX < 0) {
                            graphics.fillRect(0, 0, -scrollX, 294);
                        }
                        if (scrollX > 0) {
                            return;
                        }
                    }
                    break;
                }
                // Reached only when the guard at the top of state 47 skipped the frame logic.
                saveState();
                fullRepaint = false;
                return;
            case 48:
                return;
            // End of round: halts the units, stores the current player's data, plays clip 6 and
            // waits for it in state 87.
            case 86:
                {
                    resetFlippers();
                    flag77 = false;
                    showMessages(true, true, -1, -1);
                    persistGameData(true, counter40);
                    loadPak("/VIDEO_OPTIONAL.pak", 0);
                    startScript(6, 14, 2, 2, 1, 2, 2);
                    state = 87;
                    return;
                }
            case 87:
                // A reinit request restores the video, redraws the screen and restarts the round
                // end at state 86.
                if (flag92) {
                    restoreVideo();
                    clearTopBar();
                    drawScene(false);
                    showHeader(" ");
                    drawLabel(" ", false);
                    playMusic(3, 1, 100);
                    state = 86;
                }
                restartScript();
                if (clipEnded) {
                    state = 88;
                    return;
                }
                break;
            case 88:
                state = 95;
                return;
            // Waits 2000 ms of accumulated frame time before starting the last-chance clip.
            case 89:
                {
                    if (time9 < 2000L) {
                        time9 += frameMillis;
                        return;
                    }
                    flag77 = false;
                    clearTopBar();
                    drawScene(false);
                    clipFullScreen();
                    graphics.setColor(0);
                    graphics.fillRect(0, 286, 240, 8);
                    loadPak("/VIDEO_LCHANCE.pak", 0);
                    startScript(0, 14, 2, 2, 1, 2, 2);
                    state = 90;
                    // Last chance: a random digit against the last two digits of the score
                    counter20 = randomRange(0, 10);
                    text1 = Long.toString(score);
                    // Takes the last two digits of the score as text, so 1234 gives counter21 3 and
                    // counter22 4. A score below 10 uses 0 for the tens digit, and 7 gives 0 and 7.
                    counter21 = score >= 10L ? Character.digit(text1.charAt(text1.length() - 2), 10) : 0;
                    counter22 = score >= 1L ? Character.digit(text1.charAt(text1.length() - 1), 10) : 0;
                    counter23 = 0;
                    return;
                }
            case 90:
                if (flag92) {
                    restoreVideo();
                    clearTopBar();
                    drawTopPanel();
                    drawScene(false);
                }
                restartScript();
                // Keys 3, 4 or 5 move the clip forward to stage 3 if it has not passed it yet.
                if ((keys[3] < 0 || keys[5] < 0 || keys[4] < 0) && value24 < 3) {
                    value24 = 3;
                }
                // Digit frames are 15 + digit, so frame 15 draws 0.
                arrowSprite.drawSprite(20, 8, 2, 3, 15 + counter21, 0);
                arrowSprite.drawSprite(32, 8, 2, 3, 15 + counter22, 0);
                if (value24 == 5) {
                    // The random digit must match the tens digit counter21. A miss starts the music
                    // on frame 4, and after 30 frames a hit goes to state 92 and a miss back to
                    // the round end in 86.
                    if (counter23 == 4 && counter20 != counter21) {
                        playMusic(20, 1, 90);
                    }
                    arrowSprite.drawSprite(53, 8, 2, 3, 15 + counter20, 0);
                    arrowSprite.drawSprite(65, 8, 2, 3, 15, 0);
                    if (counter23 >= 30) {
                        if (counter20 == counter21) {
                            flag41 = true;
                            state = 92;
                            return;
                        }
                        playMusic(3, 1, 100);
                        resetSession();
                        state = 86;
                        return;
                    }
                    counter23++;
                    return;
                }
                break;
            case 92:
                counter20 = 0;
                clearTopBar();
                state = 93;
                return;
            // Restarts the stage, queues text 112 as a "#C" message and plays a jingle before play
            // resumes.
            case 93:
                addPlaceholderPrompt(true, 1);
                addQuestion(new StringBuffer().append("#C").append(getString(112)).toString(), false);
                setSlotDelayed(1, 1, 100);
                state = 94;
                return;
            case 94:
                {
                    loadPak("/VIDEO_BASIC2.pak", 0);
                    resetPlayer(true);
                    // Marks the last chance as used, so state 116 will not offer it again.
                    flag56 = true;
                    flag39 = false;
                    state = 47;
                    return;
                }
            case 95:
                {
                    state = 96;
                    showMessages(true, true, -1, 1);
                    loadPak("/VIDEO_BASIC.pak", 0);
                    startScript(0, 14, 2, 2, 1, 2, 2);
                    counter25 = 0;
                    time10 = 0L;
                    // Loads each player's data in turn and compares the shared score. A strict >
                    // keeps the earlier player on a tie, and counter25 holds that player's
                    // zero-based index.
                    for (int player = 0; player < counter39; player++) {
                        persistGameData(false, player + 1);
                        if (score > time10) {
                            time10 = score;
                            counter25 = player;
                        }
                    }
                    break;
                }
            case 96:
                {
                    if (flag92) {
                        fillScreen(0);
                        clearTopBar();
                        drawScanlineRect(0, 36, 240, 286);
                        try {
                            showHeader(new String(textBytes[1], "ISO8859_1"));
                        } catch (UnsupportedEncodingException ex) {}
                        startScript(0, 14, 2, 2, 1, 2, 2);
                    }
                    clipFullScreen();
                    drawScanlineRect(80, 2, 240, 34);
                    restartScript();
                    // Shows time10 while the clip is before stage 2 and the top table score
                    // afterwards. Key 5 or 14 moves on.
                    drawScore(value24 < 2 ? time10 : highScores[2]);
                    if (keys[5] >= 0 && keys[14] >= 0) {
                        break;
                    }
                    state = 97;
                    return;
                }
            case 97:
                state = 98;
                return;
            case 98:
                {
                    flag77 = false;
                    text1 = null;
                    try {
                        text1 = new String(textBytes[20], "ISO8859_1");
                        text2 = new String(textBytes[106], "ISO8859_1");
                        text2 = text2.toLowerCase();
                    } catch (UnsupportedEncodingException ex) {}
                    // With several players the caption names the winner with a one-based number.
                    if (counter39 != 1) {
                        text1 = new StringBuffer().append(text1).append(", ").append(text2).append(" ")
                                .append(String.valueOf(counter25 + 1)).toString();
                    }
                    try {
                        drawLabel(new String(textBytes[129], "ISO8859_1"), false);
                        showHeader(new String(textBytes[128], "ISO8859_1"));
                    } catch (UnsupportedEncodingException ex) {}
                    // Finds the table slot to replace. With scores {100, 200, 300}, a best of 250
                    // beats index 1 and is entered as "2nd:"; a score that beats none returns to
                    // state 42.
                    if (time10 > highScores[2]) {
                        counter20 = 2;
                        text2 = "1st:";
                        state = 99;
                    } else if (time10 > highScores[1]) {
                        counter20 = 1;
                        text2 = "2nd:";
                        state = 99;
                    } else if (time10 > highScores[0]) {
                        counter20 = 0;
                        text2 = "3rd:";
                        state = 99;
                    } else {
                        showHeader(" ");
                        drawLabel(" ", false);
                        state = 42;
                    }
                    counter21 = 0;
                    if (nameEntry != null) {
                        nameEntry = null;
                    }
                    // The editor always starts on position 0 of a fresh three-character name.
                    nameEntry = new byte[3];
                    nameEntry[0] = 95;
                    nameEntry[1] = 95;
                    nameEntry[2] = 95;
                    return;
                }
            case 99:
                {
                    // High score name entry
                    clearTopBar();
                    if (flag92) {
                        restoreVideo();
                        drawScene(false);
                        showHeader(" ");
                        drawLabel(" ", false);
                    }
                    drawText(text1, 0, 5, 34, 6, 20);
                    drawText(text2, 0, 5, 125, 18, 20);
                    String name = new String(nameEntry);
                    for (int pos = 0; pos < 3; pos++) {
                        boolean visible = true;
                        // The character being edited blinks, visible on two frames of every four.
                        if (pos == counter21) {
                            visible = counter170 % 4 < 2;
                        }
                        if (visible) {
                            drawText(name.substring(pos, pos + 1), 0, 5, 165 + 17 * pos, 18, 20);
                        }
                    }
                    if (keys[1] < 0) {
                        nameEntry[counter21]++;
                    }
                    if (keys[2] < 0) {
                        nameEntry[counter21]--;
                    }
                    // Wrap the edited character within space, digits and capital letters
                    byte ch = nameEntry[counter21];
                    // The cycle is space, 0 to 9, A to Z. Z + 1 becomes space, space + 1 becomes
                    // 0, 9 + 1 becomes A, A - 1 becomes 9, 0 - 1 becomes space and space - 1
                    // becomes Z. A still-unset 95 moves to A or Z.
                    if (ch != 95) {
                        if (ch == 96) {
                            nameEntry[counter21] = 65;
                        } else if (ch == 94) {
                            nameEntry[counter21] = 90;
                        } else if (ch == 31) {
                            nameEntry[counter21] = 90;
                        } else if (ch == 33) {
                            nameEntry[counter21] = 48;
                        } else if (ch > 57 && ch < 64) {
                            nameEntry[counter21] = 65;
                        } else if (ch >= 48) {
                            if (ch < 65 && ch > 56) {
                                nameEntry[counter21] = 57;
                            } else if (ch > 90) {
                                nameEntry[counter21] = 32;
                            }
                        } else {
                            nameEntry[counter21] = 32;
                        }
                    }
                    if (keys[5] < 0 || keys[14] < 0) {
                        if (counter21 == 2) {
                            // Confirming on the last position inserts the entry. Lower ranks shift
                            // down first; with slot 1, entry 0 takes entry 1's values and the old
                            // lowest entry is dropped.
                            for (int rank = 0; rank < counter20; rank++) {
                                highScores[rank] = highScores[rank + 1];
                                texts[rank] = texts[rank + 1];
                            }
                            highScores[counter20] = time10;
                            if (texts[counter20] != null) {
                                texts[counter20] = null;
                            }
                            texts[counter20] = new String(nameEntry);
                            // The table is saved before leaving, and state 100 gets counter20 = 30
                            // as its countdown in ms.
                            loadSlot(true);
                            state = 100;
                            counter20 = 30;
                        }
                        if (counter21 < 2) {
                            counter21++;
                        }
                    }
                    // Key 13 steps back one position; at position 0 it does nothing.
                    if (keys[13] < 0 && counter21 > 0) {
                        counter21--;
                        return;
                    }
                    break;
                }
            case 100:
                {
                    clearTopBar();
                    drawBytes(textBytes[19], 0, 5, 120, 12, 17);
                    // The display ends once the 30 ms countdown falls to zero or below, or when
                    // key 5 is pressed.
                    counter20 -= frameMillis;
                    if (counter20 > 0 && keys[5] >= 0) {
                        break;
                    }
                    state = 42;
                    return;
                }
            // Starts the bonus roulette: plays its clip, draws a weighted result in advance and
            // sets the spin counters for states 103 and 104.
            case 102:
                {
                    barDrawn = false;
                    counter34 = -1;
                    flag77 = false;
                    System.gc();
                    startScript(74, 14, 2, 2, 1, 2, 2);
                    try {
                        showHeader(new String(textBytes[124], "ISO8859_1"));
                        drawLabel(" ", false);
                    } catch (UnsupportedEncodingException ex) {}
                    clearTopBar();
                    state = 103;
                    // Weighted random pick among the bonuses still available
                    int pick = -1;
                    pickLoop:
                    while (true) {
                        counter23 = pick;
                        // The labelled continue restarts with counter23 set to the pick, so the
                        // draw repeats until the pick is available. A value in [running sum, sum +
                        // weight) selects that bonus, and bonus 14 takes everything up to 65536; a
                        // value outside every bucket simply draws again.
                        while (counter23 == -1 || !switches2[counter23]) {
                            counter21 = randomRange(0, 65536);
                            counter22 = 0;
                            for (int bonus = 0; bonus < 15; bonus++) {
                                counter24 = counter22 + table3[bonus];
                                if (bonus == 14) {
                                    counter24 = 65536;
                                }
                                if (counter21 >= counter22 && counter21 < counter24) {
                                    pick = bonus;
                                    continue pickLoop;
                                }
                                counter22 += table3[bonus];
                            }
                        }
                        counter27 = counter23;
                        // The spin starts on a random item, changes every 2 frames, slows over 20
                        // spin frames and opens with a 30-frame caption.
                        counter28 = randomRange(0, 15);
                        counter31 = 2;
                        counter30 = 20;
                        counter29 = 30;
                        playSfx(2, 100, 2);
                        return;
                    }
                }
            case 103:
                // A true result from trySaveState ends the frame without any roulette work.
                if (startCommand(103)) {
                    return;
                }
                if (clipEnded) {
                    clearTopBar();
                    // After the clip, texts[123] is shown for 30 frames, and then the fast spin
                    // starts with an 80-frame timer.
                    if (counter29 > 0) {
                        counter29--;
                        drawBytes(textBytes[123], 0, 5, 120, 6, 17);
                        return;
                    }
                    setSlot(10, 1, 100);
                    counter29 = 80;
                    state = 104;
                    return;
                }
                restartScript();
                return;
            case 104:
                if (startCommand(104)) {
                    return;
                }
                if (needsRedraw) {
                    clearTopBar();
                    drawScene(false);
                    needsRedraw = false;
                }
                if (fullRepaint) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 34, 13, 260);
                    graphics.fillRect(227, 34, 12, 260);
                    try {
                        showHeader(new String(textBytes[124], "ISO8859_1"));
                        drawLabel(" ", false);
                    } catch (UnsupportedEncodingException ex) {}
                    fullRepaint = false;
                }
                // A negative timer means the slowing phase. The header flashes first, the item
                // changes only when counter30 is a multiple of counter31, and counter31
                // grows every 20 spin frames, so the changes become less frequent.
                if (counter29 < 0) {
                    if (!barDrawn) {
                        releaseMusicPlayers();
                        barDrawn = true;
                        graphics.setClip(0, 0, 240, 34);
                        graphics.setColor(16756778);
                        graphics.fillRect(0, 0, 240, 34);
                        counter31 += 2;
                    } else if (counter30 % counter31 == 0 && (counter30 > 0 || counter30 < -30)) {
                        clearTopBar();
                        enterMode(counter28);
                        counter28 = (counter28 + 1) % 15;
                    }
                    counter30--;
                    if (counter30 % 20 == 0) {
                        counter31++;
                    }
                    if (counter30 == 0) {
                        barDrawn = false;
                    }
                    // From spin 0 to -30 the header flashes once with a sound, and after that the
                    // result blinks on even frames.
                    if (counter30 <= 0 && counter30 >= -30) {
                        if (!barDrawn) {
                            barDrawn = true;
                            graphics.setClip(0, 0, 240, 34);
                            graphics.setColor(16756778);
                            graphics.fillRect(0, 0, 240, 34);
                            setSlot(8, 1, 100);
                            return;
                        }
                        if (counter5 % 2 == 0) {
                            clearTopBar();
                            enterMode(counter27);
                            return;
                        }
                        break;
                    }
                    // Below -30 the roulette ends and the bonus is applied in state 105.
                    if (counter30 < -30) {
                        try {
                            showHeader(new String(textBytes[125], "ISO8859_1"));
                            drawLabel(" ", false);
                        } catch (UnsupportedEncodingException ex) {}
                        state = 105;
                        releaseMusicPlayers();
                        return;
                    }
                    break;
                }
                // Fast phase: the item advances every other frame. A key value of exactly 1 stops
                // it on the item shown, which replaces the pre-drawn result.
                if (counter5 % 2 == 0) {
                    clearTopBar();
                    enterMode(counter28);
                    counter28 = (counter28 + 1) % 15;
                }
                if (keys[5] == 1 || keys[3] == 1 || keys[4] == 1) {
                    counter27 = counter28;
                    counter29 = -20;
                }
                if (counter29 == 80) {
                    setSlot(10, 1, 100);
                }
                // Without a key press, the timer runs from 80 to 0 and then jumps to -20, which
                // starts the slowing phase on the result drawn in state 102.
                if (counter29 != 0) {
                    counter29--;
                    return;
                }
                counter29 = -20;
                return;
            case 105:
                // Makes every bonus available again except the one just won, so the same bonus
                // cannot be drawn twice in a row.
                for (int bonus = 0; bonus < 15; bonus++) {
                    switches2[bonus] = true;
                }
                switches2[counter27] = false;
                // applyMenuAction grants the bonus that counter105 names. The field also holds the
                // mover's return rule, which is put back once the bonus is granted.
                int returnRule = counter105;
                counter105 = counter27;
                applyMenuAction(4);
                counter105 = returnRule;
                try {
                    showHeader(new String(textBytes[124], "ISO8859_1"));
                    drawLabel(" ", false);
                } catch (UnsupportedEncodingException ex) {}
                state = 47;
                needsRedraw = true;
                break;
            case 114:
                flag77 = false;
                clearTopBar();
                drawScene(false);
                state = 116;
                return;
            case 115:
                return;
            case 116:
                // A single player whose last ball cleared flag56 (codes 36 and 37 do, and each
                // ball and the last chance itself set it again) gets the last chance in state 89;
                // otherwise the round ends in state 86.
                if (!flag56 && counter39 == 1) {
                    clearTopBar();
                    try {
                        showMessage(new String(textBytes[113], "ISO8859_1"));
                    } catch (UnsupportedEncodingException ex) {}
                    time9 = 0L;
                    state = 89;
                    playMusic(12, 1, 100);
                    return;
                }
                playMusic(3, 1, 100);
                state = 86;
                return;
            case 118:
                counter18 = 0;
                state = 35;
                return;
            case 120:
                {
                    flag77 = false;
                    clearTopBar();
                    drawScene(false);
                    setState(17);
                    state = 121;
                    // Starts a 9000 ms countdown through countdownTimer and then runs the continue
                    // screen in state 121.
                    countdown(0, 9000, 0);
                    return;
                }
            case 121:
                updateState3();
                if (time17 != -32768L) {
                    time14 = time17;
                    counter20 = (int) time17 / 1000;
                    time17 -= frameMillis;
                    counter21 = (int) time17 / 1000;
                    if (counter20 != counter21) {
                        needsRedraw = true;
                    }
                }
                // When countdownTimer reports the end, player 1 of a two-player game hands over to
                // player 2; otherwise the game moves to state 114. Calling countdownTimer with
                // -32768 then resets it.
                if (countdown(1, 0, 0)) {
                    if (counter40 == 1 && counter39 == 2) {
                        nextLevel();
                        resetPlayer(true);
                        flag39 = false;
                        state = 47;
                    } else {
                        state = 114;
                    }
                    countdown(-32768, 0, 0);
                    return;
                }
                // Key 5 continues play. It uses up a continue when any remain, reloads the video
                // and clamps a negative counter51 to 0.
                if (keys[5] < 0) {
                    if (counter46 > 0) {
                        counter46--;
                    }
                    loadPak("/VIDEO_BASIC2.pak", 0);
                    resetPlayer(true);
                    flag39 = false;
                    state = 47;
                    if (counter51 < 0) {
                        counter51 = 0;
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /*
     * Advances one frame of a state machine kept in static fields. Each case of state draws into the
     * shared graphics and usually returns; only the script states 67 and 68 fall through to
     * updateParticles. Three timed play sections share one chain. A loader state (54, 60 or 63) does
     * one step per call, counted by ammoCount. The intro states 49 and 50 then play a script and show
     * text before moving to nextState2. The play state (55, 61 or 64) runs until it sets an outcome in
     * lineCount. An end state (56, 62 or 65) then plays a closing script, adds score2 and hands over
     * to result state 106. State 107 shows scrolling text chosen by nextState2 before caption state
     * 53, and states 66 to 69 run a script chosen by exitCode and return to state 47. When
     * gameOverFlag is set, the loaders keep the section's variables and go straight into play.
     */

    /**
     * The caller is expected to set frameStart, frameMillis and keys before each call, since every
     * case reads them as the current frame's values.
     */
    private void updateState2() {
        int frameDelta;
        switch(state) {
        case 49:
            // When trySaveState returns true the frame ends here. Several states pass a different
            // state number than their own (49 passes 53, 55 passes 54).
            if(startCommand(53)) {
                return;
            }
            // Waits up to 5 seconds from time27. A negative keys[5] ends the wait early.
            if(frameStart - time27 <= 5000L && keys[5] >= 0) {
                return;
            }
            drawTopPanel();
            // Starts the script numbered by counter25, which the loader set (20 or 12), then
            // times the text display from this frame.
            startScript(counter25, 14, 4, 2, 1, 2, 2);
            state = 50;
            time27 = frameStart;
            return;

        case 50:
            if(startCommand(50)) {
                return;
            }
            // Timeline from time27: text for the first 10000 ms, panel only for the next 100 ms,
            // then the script is restarted every call until option1. Pressing key 5 moves
            // time27 back 10 s, which jumps straight to the panel-only window.
            if(frameStart - time27 < 10000L) {
                drawTopPanel();
                drawFrameBorder(true);
                drawText(text1, 0, 6, 120, 14, 17);
                if(keys[5] < 0) {
                    time27 = frameStart - 10000L;
                }
            } else if(frameStart - time27 < 10100L) {
                drawTopPanel();
            } else {
                if(flag28) {
                    drawTopPanel();
                }
                restartScript();
                // Until option1 is set, state stays 50 and time27 stays -1. The elapsed time
                // then stays huge, so later calls keep taking the restart branch.
                if(option1) {
                    state = nextState2;
                }
                time27 = -1L;
            }
            // Cleared on every path through state 50, so a resume flag set during the intro never
            // carries into the next state.
            flag28 = false;
            return;

        case 53:
            counter18 = 0;
            time27 = frameStart;
            if(counter56 != -1) {
                // An counter56 of -1 keeps the previous selectedKind. The caption comes from
                // textBytes[21 + selectedKind].
                selectedKind = (byte)counter56;
            }
            drawTopPanel();
            drawFrameBorder(true);
            drawBytes(textBytes[21 + selectedKind], 0, 6, 120, 14, 17);
            // Resuming reruns the intro from state 49; otherwise control goes to the section's
            // play state through nextState2.
            if(flag28) {
                flag28 = false;
                state = 49;
                return;
            }
            state = nextState2;
            return;

        case 54:
            // Loader for the note-timing section, one step per call: 0 collects garbage, 1
            // prepares stage 3, 2 loads sprites into image slot 11, 3 binds the sprites, 4 queues
            // the intro.
            if(counter18 == 0) {
                System.gc();
            } else if(counter18 == 1) {
                loadEntity(3, 8);
            } else if(counter18 == 2) {
                if(loadImage("/SPRITE.pak", 11, 9, 0) < 0) {}
            } else if(counter18 == 3) {
                sprite17.sheetIndex = 3;
                sprite17.imageIndex = 11;
                sprite15.sheetIndex = 3;
                sprite15.imageIndex = 11;
                sprite12.sheetIndex = 3;
                sprite12.imageIndex = 11;
                sprite16.sheetIndex = 3;
                sprite16.imageIndex = 11;
                sprite10.sheetIndex = 3;
                sprite10.imageIndex = 11;
                sprite18.sheetIndex = 3;
                sprite18.imageIndex = 11;
                // A resume keeps notes, meter and score as they were; only a fresh start resets
                // them.
                if(!flag28) {
                    sprite17.setAnimation(10);
                    sprite17.ended = true;
                    sprite15.setAnimation(11);
                    sprite15.ended = true;
                    sprite12.ended = true;
                    sprite16.ended = true;
                    sprite10.setAnimation(0);
                    sprite10.ended = true;
                    time23 = -1L;
                    time24 = -1L;
                    value3 = 0;
                    for(int i = 0; i < slots1.length; i++) {
                        slots1[i] = -1;
                        slots2[i] = -1;
                    }
                    // 2621/65536 is about 0.04 of the lane per call, so a new note crosses the 77
                    // pixel lane in roughly 25 calls at the start of the round.
                    value4 = 2621;
                    value6 = -1;
                    counter21 = 0;
                    counter23 = 0;
                    // Zone 0 is passed to readNextFlag here, matching the first spawn zone used in
                    // state 55.
                    readNextFlag(0);
                    counter43 = 0;
                }
            } else if(counter18 == 4) {
                // A resume skips the video and intro and enters play state 55 directly.
                if(flag28) {
                    state = 55;
                    flag28 = false;
                } else {
                    loadPak("/VIDEO_FRANKY.pak", 0);
                    counter25 = 20;
                    text1 = null;
                    System.gc();
                    try {
                        text1 = new String(textBytes[25], "ISO8859_1");
                    } catch(UnsupportedEncodingException uee) {}
                    state = 49;
                    // After the intro states, nextState2 brings control to play state 55.
                    nextState2 = 55;
                    try {
                        showHeader(new String(textBytes[124], "ISO8859_1"));
                        drawLabel(" ", false);
                    } catch(UnsupportedEncodingException uee) {}
                    counter22 = 0;
                }
            }
            counter18++;
            return;

        case 55: {
            if(startCommand(54)) {
                return;
            }
            // time24 is -1 after a fresh load, so the round clock starts on the first play
            // frame.
            if(time24 < 0L) {
                time24 = frameStart;
            }
            counter8 = (int)(frameStart - time24);
            // At 30 s the outcome is fixed from the meter and the state changes, but the rest of
            // this frame still draws and moves the notes.
            if(counter8 >= 30000) {
                counter20 = value3 >= 7 ? 0 : 1;
                state = 56;
            }
            int zoneIndex;
            // Spawn interval by elapsed time: every 600 ms before 7 s, 500 ms before 16 s, then
            // 350 ms.
            if(counter8 < 7000) {
                value5 = 600;
                zoneIndex = 0;
            } else if(counter8 < 16000) {
                value5 = 500;
                zoneIndex = 1;
            } else {
                value5 = 350;
                zoneIndex = 2;
            }
            drawTopPanel();
            sprite10.drawAt(32, 2);
            graphics.setClip(36, 5, 65, 40);
            int[] arr = slots1;
            // Two passes share the drawing code. Pass 0 walks the left lane and pass 1 the right
            // lane, and frame 1 + side picks the note sprite for each.
            for(int side = 0; side < 2; side++) {
                if(side == 1) {
                    arr = slots2;
                }
                sprite10.setAnimation(0);
                for(int note = 0; note < arr.length; note++) {
                    if(arr[note] < 0) {
                        continue;
                    }
                    // note positions are 16.16 fixed point across a 77 pixel lane
                    int position = 36 + ((77 * arr[note]) >> 16);
                    sprite12.drawSprite(position, 26, 3, 11, 1 + side, 0);
                    arr[note] += value4;
                    // A note past x 102 is a miss. It resets the hit streak, raises the miss
                    // streak, lowers the meter and shows the miss animation for that lane.
                    if(position > 102) {
                        counter23++;
                        if(counter23 > 6) {
                            counter23 = 6;
                        }
                        sprite18.setAnimation(9);
                        if(side == 0) {
                            flag32 = true;
                            sprite17.setAnimation(10);
                        } else {
                            flag33 = true;
                            sprite15.setAnimation(11);
                        }
                        arr[note] = -1;
                        counter21 = 0;
                        if(value3 > 0) {
                            // counter23 is capped at 6 just above, so the penalty is 2 for a miss
                            // streak of 1 or 2, 3 for 3 or 4, and 4 for 5 or 6. The meter never
                            // goes below 0.
                            value3 -= ((counter23 > 2) ? ((counter23 > 4) ? ((counter23 > 6) ? 5 : 4) : 3) : 2);
                        }
                        if(value3 < 0) {
                            value3 = 0;
                        }
                        sprite16.ended = true;
                        flag34 = false;
                        flag35 = false;
                        continue;
                    }
                    // The hit window is x 86 to 102. The nested test reduces to the left lane with
                    // keys[3] equal to 1, or the right lane with keys[4] equal to 1.
                    // Only notes inside the window at this moment are taken.
                    if(position >= 86 && position <= 102 && (
                            arr == slots1 && ((keys[3] == 1)
                                                     || (arr == slots1 && ((keys[3] == 1)
                                                             || (arr == slots2 && (keys[4] == 1)))))
                            || (arr == slots2 && (keys[4] == 1)))) {
                        counter43 += 25000;
                        counter23 = 0;
                        counter21++;
                        if(counter21 > 6) {
                            counter21 = 6;
                        }
                        arr[note] = -1;
                        // Streak 0 to 6 maps to animations 5 to 8, two streak steps per animation.
                        sprite18.setAnimation(5 + (counter21 >> 1));
                        sprite18.setFrameOffset(0);
                        flag32 = false;
                        flag33 = false;
                        if(arr == slots1) {
                            flag34 = true;
                            flag35 = false;
                            sprite16.setAnimation(12);
                        } else {
                            flag34 = false;
                            flag35 = true;
                            sprite16.setAnimation(13);
                        }
                        // Gain is 1 for a streak of 1 or 2, 2 for 3 or 4 and 3 for 5 or 6. It is
                        // applied only while the meter is under 11, so the meter tops out at 13
                        // (10 + 3).
                        if(value3 < 11) {
                            value3 += ((counter21 > 2) ? ((counter21 > 4) ? ((counter21 > 6) ? 4 : 3) : 2) : 1);
                        }
                    }
                }
            }
            graphics.setClip(0, 0, 240, 51);
            if(!sprite18.ended) {
                sprite18.drawAt(32, 0);
            }
            if(!sprite16.ended) {
                sprite16.drawAt(32, 2);
                if(flag34) {
                    sprite12.drawSprite(32, 1, 3, 11, 3, 0);
                }
                if(flag35) {
                    sprite12.drawSprite(32, 1, 3, 11, 4, 0);
                }
            }
            if(flag32 && !sprite17.ended) {
                sprite17.drawAt(32, 2);
            }
            if(flag33 && !sprite15.ended) {
                sprite15.drawAt(32, 2);
            }
            clipFullScreen();
            graphics.setColor(16776960);
            // Bar i for i from 1 to value3 sits 4 pixels above the previous one. A meter of 3
            // draws bars at y 46, 42 and 38.
            for(int i = 0; i <= value3; i++) {
                if(i == 0) {
                    continue;
                }
                graphics.fillRect(128, 46 - ((i - 1) << 2), 8, 1);
            }
            // notes speed up linearly over the 30 second round
            value4 = 2621 + ((2621 * (((int)(frameStart - time24) << 16) / 30000)) >> 16);
            if(time23 < 0L) {
                time23 = frameStart;
            }
            // Spawning stops after 28 s, so the last notes can drain before the 30 s cutoff.
            if(((frameStart - time23 >= value5) && counter8 < 28000)) {
                readNextFlag(zoneIndex);
                time23 = frameStart;
            }
            return;
        }

        case 56:
            if(startCommand(56)) {
                return;
            }
            flag28 = false;
            // The first call after the round sets up the closing script and score. Later calls
            // only drive the script until clipEnded.
            if(counter20 >= 0) {
                clearImage(11);
                unloadEntity(3);
                System.gc();
                drawTopPanel();
                counter21 = 10;
                // A win plays script 0 and a loss script 10.
                if(counter20 == 0) {
                    counter21 -= 10;
                }
                startScript(counter21, 14, 8, 2, 1, 2, 2);
                drawTopPanel();
                if(counter20 == 0) {
                    flag21 = true;
                    counter43 += 2000000;
                    playSfx(7, 100, 27);
                } else {
                    flag21 = false;
                    setSlot(17, 1, 100);
                    counter43 += 50000;
                }
                // Here counter43 is added when the closing script starts, whereas states 62 and 65
                // add it only after their script ends.
                addScoreWithBonus(counter43, false);
                counter20 = -1;
                return;
            }
            restartScript();
            if(clipEnded) {
                counter18 = 0;
                state = 106;
                if(flag21) {
                    setSlotDelayed(7, 1, 100);
                }
            }
            return;

        case 60:
            // Loader for the lane-dodge section, same five steps as state 54, using stage 4 and
            // image slot 15.
            if(counter18 == 0) {
                System.gc();
                try {
                    Thread.sleep(300L);
                } catch(Exception e1) {}
                counter152 = 0;
                if(!flag28) {
                    flag86 = true;
                    code11 = 0;
                    // A fresh run starts with 3 lives, no dodges and the slowest timing.
                    code8 = 3;
                    barDrawn = false;
                    code4 = 0;
                    code5 = 0;
                }
            } else if(counter18 == 1) {
                loadEntity(4, 7);
            } else if(counter18 == 2) {
                loadImage("/SPRITE.pak", 15, 8, 0);
            } else if(counter18 == 3) {
                sprite12.sheetIndex = 4;
                sprite12.imageIndex = 15;
                sprite12.setAnimation(16);
                if(!flag28) {
                    sprite14.sheetIndex = 4;
                    sprite14.imageIndex = 15;
                    sprite16.sheetIndex = 4;
                    sprite16.imageIndex = 15;
                    sprite11.sheetIndex = 4;
                    sprite11.imageIndex = 15;
                    sprite10.sheetIndex = 4;
                    sprite10.imageIndex = 15;
                    sprite15.sheetIndex = 4;
                    sprite15.imageIndex = 15;
                    sprite14.setAnimation(1);
                    sprite16.setAnimation(0);
                }
            } else if(counter18 == 4) {
                if(flag28) {
                    state = 61;
                    flag28 = false;
                } else {
                    loadPak("/VIDEO_CAVE.pak", 0);
                    counter25 = 12;
                    try {
                        text1 = null;
                        System.gc();
                        text1 = new String(textBytes[27], "ISO8859_1");
                        showHeader(new String(textBytes[124], "ISO8859_1"));
                        drawLabel(" ", false);
                    } catch(UnsupportedEncodingException uee) {}
                    state = 49;
                    nextState2 = 61;
                    flag13 = false;
                }
            }
            counter18++;
            return;

        case 61:
            if(startCommand(60)) {
                return;
            }
            drawTopPanel();
            // barDrawn is set by code9 2 and fills the top band for exactly one frame.
            if(barDrawn) {
                graphics.setColor(16580100);
                graphics.setClip(0, 0, 240, 51);
                graphics.fillRect(0, 0, 240, 51);
                barDrawn = false;
            }
            sprite14.drawAt(32, 2);
            if((code9 != 2) || (code9 == 2 && code10 == 0)) {
                sprite16.drawAt(32, 2);
            }
            sprite12.drawAt(32, 2);
            if(flag87 && ((code9 == 1)
                               || (code9 == 2 && (code10 != 1 && code10 != -1)))) {
                sprite11.drawAt(32, 2);
            }
            if(flag88 && ((code9 == 1)
                                 || (code9 == 2 && (code10 != 0)))) {
                sprite10.drawAt(32, 2);
            }
            if(flag89 && ((code9 == 1)
                                || (code9 == 2 && (code10 != 1 && code10 != -1)))) {
                sprite15.drawAt(32, 2);
            }
            // Three life markers at x 3, 9 and 15: filled squares for lives left, outlines for
            // lives lost.
            for(int i = 0; i < 3; i++) {
                graphics.setColor(16736269);
                if(i < code8) {
                    graphics.fillRect(3 + (i * 6), 4, 5, 5);
                } else {
                    graphics.drawRect(3 + (i * 6), 4, 4, 4);
                }
            }
            // counter153 bit 4 is the left reel, bit 2 the centre and bit 1 the right. A roll of 5
            // (binary 101) sets the left and right reels.
            if(flag86) {
                // one bit per reel, at least one of them set
                counter153 = randomRange(0, 6) + 1;
                flag87 = ((counter153 >> 2) & 1) == 1;
                flag88 = ((counter153 >> 1) & 1) == 1;
                flag89 = (counter153 & 1) == 1;
                flag86 = false;
                code9 = 0;
                code10 = 0;
            }
            switch(code9) {
            case 0:
                if(sprite12.ended) {
                    sprite12.setAnimation(16);
                }
                // The test is for exact equality, so the warning starts on that one frame.
                // code4 grows by 3 per dodge up to 42, shrinking the wait from 45
                // frames to 3.
                if(counter152 == 45 - code4) {
                    flag13 = true;
                    code9 = 1;
                    if(flag87) {
                        sprite11.setAnimation(10);
                        sprite11.setFrameOffset(3);
                    }
                    if(flag88) {
                        sprite10.setAnimation(6);
                        sprite10.setFrameOffset(3);
                    }
                    if(flag89) {
                        sprite15.setAnimation(13);
                        sprite15.setFrameOffset(3);
                    }
                    sprite14.setAnimation(2);
                    sprite14.setFrameOffset(3);
                    sprite12.setAnimation(16);
                }
                break;

            case 1:
                // Input is read for 13 frames after the warning. Key 3 picks left (-1) and key 4
                // right (1), with key 3 winning when both are positive. Without input,
                // code10 stays 0, the centre lane.
                if(counter152 < 58 - code4) {
                    // Only the first lane without a reel gets animation 20.
                    if(!flag87) {
                        sprite11.setAnimation(20);
                        sprite11.drawAt(32, 2);
                    } else if(!flag88) {
                        sprite10.setAnimation(20);
                        sprite10.drawAt(32, 2);
                    } else if(!flag89) {
                        sprite15.setAnimation(20);
                        sprite15.drawAt(32, 2);
                    }
                    if(keys[3] > 0) {
                        code10 = -1;
                    } else if(keys[4] > 0) {
                        code10 = 1;
                    }
                }
                // The first active reel animation to end closes the choice and starts the outcome
                // animations for the chosen direction.
                if((flag87 && sprite11.ended) || (flag88 && sprite10.ended)
                        || (flag89 && sprite15.ended)) {
                    code9 = 2;
                }
                if(code9 == 2) {
                    if(code10 == 0) {
                        sprite14.setAnimation(3);
                        sprite12.setAnimation(16);
                        if(flag87) {
                            sprite11.setAnimation(11);
                        }
                        if(flag88) {
                            sprite10.setAnimation(7);
                        }
                        if(flag89) {
                            sprite15.setAnimation(14);
                        }
                    } else if(code10 == -1) {
                        sprite12.setAnimation(17);
                        sprite14.setAnimation(4);
                        if(flag87) {
                            sprite11.setAnimation(12);
                        }
                        if(flag88) {
                            sprite10.setAnimation(8);
                        }
                    } else if(code10 == 1) {
                        sprite14.setAnimation(5);
                        sprite12.setAnimation(18);
                        if(flag88) {
                            sprite10.setAnimation(9);
                        }
                        if(flag89) {
                            sprite15.setAnimation(15);
                        }
                    }
                }
                break;

            case 2:
                // The hit flash fires once per round, because flag13 was set when the
                // warning started.
                if(flag13 && (((code10 == 0) && flag88)
                                    || ((code10 == -1) && flag87)
                                    || ((code10 == 1) && flag89))) {
                    flag13 = false;
                    barDrawn = true;
                }
                // The round resolves only when the selector animation ends, and then resets for a
                // new roll with counter152 back to 0.
                if(sprite14.ended) {
                    if(((code10 == 0) && flag88)
                            || ((code10 == -1) && flag87)
                            || ((code10 == 1) && flag89)) {
                        // A chosen lane that holds a reel calls addPoints(500) and costs a life. A
                        // free lane counts in code11 and speeds up the next round.
                        vibrate(500);
                        code8--;
                        code9 = 0;
                        sprite12.setAnimation(19);
                    } else {
                        if(code4 < 42) {
                            code4 += 3;
                        }
                        // Every third counted round raises code5.
                        if(++code6 == 3) {
                            code6 = 0;
                            code5++;
                        }
                        code11++;
                    }
                    sprite14.setAnimation(1);
                    counter152 = 0;
                    flag86 = true;
                    code9 = 0;
                    code10 = 0;
                }
                // Fifteen counted rounds win with counter43 = 2000000 + 25000 * 15 = 2375000. The
                // lives check runs after this one, so losing the last life in the same frame
                // overrides the win.
                if(code11 == 15) {
                    counter20 = 0;
                    counter43 = 2000000 + 25000 * code11;
                    flag21 = true;
                    state = 62;
                }
                if(code8 == 0) {
                    counter43 = 50000 + 25000 * code11;
                    flag21 = false;
                    counter20 = 1;
                    state = 62;
                }
                break;

            default:
                break;
            }
            // counter152 counts calls of state 61 and drives the warning and input windows above.
            counter152++;
            return;

        case 62:
            if(startCommand(62)) {
                return;
            }
            flag28 = false;
            // Same two-pass pattern as state 56, but the score is added only after the closing
            // script ends: script 0 on a win, script 6 on a loss.
            if(counter20 >= 0) {
                unloadEntity(4);
                clearImage(15);
                System.gc();
                drawTopPanel();
                counter21 = 6;
                if(counter20 == 0) {
                    counter21 -= 6;
                } else {
                    setSlot(17, 1, 100);
                }
                startScript(counter21, 14, 8, 2, 1, 2, 2);
                counter20 = -1;
                return;
            }
            restartScript();
            if(clipEnded) {
                addScoreWithBonus(counter43, false);
                counter18 = 0;
                state = 106;
                flag13 = false;
                if(!flag21) {
                    setSlotDelayed(8, 1, 100);
                }
            }
            return;

        case 63:
            // When flag3 is set, one extra repaint is queued before the usual one.
            if(flag3) {
                flag3 = false;
                repaint();
            }
            repaint();
            if(counter18 == 0) {
                System.gc();
                // ammo picks the slot that hides the prize. time5 = -1 does not match any swap
                // start, so the first swap draw is never rejected.
                if(!flag28) {
                    counter20 = 0;
                    counter21 = randomRange(0, 5);
                    time5 = -1L;
                }
            } else if(counter18 == 1) {
                loadEntity(5, 9);
            } else if(counter18 == 2) {
                // Loader for the swap section: stage 5, image slot 16.
                loadImage("/SPRITE.pak", 16, 10, 0);
            } else if(counter18 == 3) {
                sprite10.sheetIndex = 5;
                sprite10.imageIndex = 16;
                sprite13.sheetIndex = 5;
                sprite13.imageIndex = 16;
                sprite15.sheetIndex = 5;
                sprite15.imageIndex = 16;
                sprite16.sheetIndex = 5;
                sprite16.imageIndex = 16;
                sprite18.sheetIndex = 5;
                sprite18.imageIndex = 16;
                sprite17.sheetIndex = 5;
                sprite17.imageIndex = 16;
                sprite14.sheetIndex = 5;
                sprite14.imageIndex = 16;
                if(!flag28) {
                    sprite10.setAnimation(0);
                    sprite14.setAnimation(6);
                }
            } else if(counter18 == 4) {
                if(flag28) {
                    state = 64;
                    flag28 = false;
                } else {
                    try {
                        showHeader(new String(textBytes[124], "ISO8859_1"));
                        drawLabel(" ", false);
                    } catch(UnsupportedEncodingException uee) {}
                    loadPak("/VIDEO_KEY.pak", 0);
                    counter25 = 12;
                    text1 = null;
                    System.gc();
                    try {
                        text1 = new String(textBytes[28], "ISO8859_1");
                    } catch(UnsupportedEncodingException uee) {}
                    state = 49;
                    nextState2 = 64;
                    flag13 = false;
                }
            }
            counter18++;
            return;

        case 64: {
            if(flag3) {
                flag3 = false;
                repaint();
            }
            if(startCommand(63)) {
                return;
            }
            graphics.setClip(0, 0, 240, 51);
            // During phase 1 the background is not redrawn, since that phase only picks the next
            // swap.
            if(counter20 != 1) {
                drawTopPanel();
                sprite10.setFrameOffset(0);
                sprite10.drawAt(32, 0);
            }
            int nextPhase;
            switch(counter20) {
            // Phase 0 shows the prize under slot ammo. When the reveal ends, fifteen swaps are
            // queued.
            case 0:
                sprite13.setAnimation(1);
                for(int i = 0; i < 5; i++) {
                    (i == counter21 ? sprite14 : sprite13)
                    .drawAt(34 + (i * 34), 2);
                }
                if(sprite14.ended) {
                    counter20 = 1;
                    counter23 = 15;
                }
                return;

            case 1: {
                // Draws a first slot until it differs from time5.
                do {
                    counter25 = randomRange(0, 5);
                } while(time5 == counter25);
                int first = counter25;
                // Slot 0 always moves right and slot 4 always moves left; the others pick a
                // direction at random.
                int dir = counter25 == 0 ? 1 : (counter25 == 4 ? 0 : randomRange(0, 2));
                // bits 0-2: first slot, bit 3: its direction, bits 4-6: second slot, bit 7: its direction
                counter25 |= dir << 3;
                // The second pair is placed clear of the first. First slot 1 moving right gives
                // above = 3, so slots 3 and 4 also swap, moving right. Packed, this is 1 | 8 | 3
                // << 4 | 128 = 185.
                int below = ((dir == 0) ? (first - 2) : (first - 1));
                int above = ((dir == 1) ? (first + 2) : (first + 1));
                if(above <= 3) {
                    counter25 |= above << 4;
                    counter25 |= 128;
                } else if(below >= 1) {
                    counter25 |= below << 4;
                    counter25 |= 0;
                }
                // counter23 is decremented before the test, so starting from 15 exactly 15 swaps
                // run before the choose phase begins with the cursor on slot 2.
                if(--counter23 < 0) {
                    sprite15.setAnimation(8);
                    counter20 = 3;
                    counter22 = 2;
                    return;
                }
                // Animation indexes are cleared before each swap, before phase 2 assigns each
                // sprite its swap animation.
                sprite15.animIndex = -1;
                sprite16.animIndex = -1;
                sprite18.animIndex = -1;
                sprite17.animIndex = -1;
                nextPhase = 2;
                break;
            }

            case 2: {
                // Unpacking 185 gives first 1, firstDir +1, second 3, secondDir +1: slots 1 and 2
                // swap, and so do slots 3 and 4.
                int first = counter25 & 7;
                int second = (counter25 & 112) >> 4;
                int firstDir = (counter25 & 8) >> 3;
                int secondDir = (counter25 & 128) >> 7;
                firstDir = ((firstDir == 0) ? -1 : 1);
                secondDir = ((secondDir == 0) ? -1 : 1);
                for(int slot = 0; slot < 5; slot++) {
                    int anim = -1;
                    AnimationPlayer player = null;
                    int slotX = 2 + (slot * 34);
                    // First slot and partner use sprite15 and pointer, the second pair uses
                    // sprite18 and sprite17, and any other slot draws the idle sprite. Animation
                    // 2 or 5 is used when moving right, 4 or 3 when moving left.
                    if(slot == first) {
                        player = sprite15;
                        anim = 4;
                        anim = ((firstDir == 1) ? 2 : anim);
                        // The slot x can reach 138, which does not fit a signed byte. For example,
                        // 138 is stored as -118; adding 32 gives -86, and masking with 255 gives
                        // 170, the intended 138 + 32.
                        buffer2[0] = (byte)slotX;
                    } else if(slot == second) {
                        player = sprite18;
                        anim = 4;
                        anim = ((secondDir == 1) ? 2 : anim);
                        buffer2[2] = (byte)slotX;
                    } else if(slot == first + firstDir) {
                        player = sprite16;
                        anim = 3;
                        anim = ((firstDir == 1) ? 5 : anim);
                        buffer2[1] = (byte)slotX;
                    } else if(slot == second + secondDir) {
                        player = sprite17;
                        anim = 3;
                        anim = ((secondDir == 1) ? 5 : anim);
                        buffer2[3] = (byte)slotX;
                    } else {
                        sprite13.setAnimation(1);
                        sprite13.drawAt(slotX + 32, 2);
                    }
                    if(player != null) {
                        player.changeAnimation(anim);
                    }
                }
                sprite16.drawAt((buffer2[1] + 32) & 255, 2);
                sprite17.drawAt((buffer2[3] + 32) & 255, 2);
                sprite15.drawAt((buffer2[0] + 32) & 255, 2);
                sprite18.drawAt((buffer2[2] + 32) & 255, 2);
                // When the swap ends, the prize index follows whichever moved slot held it. If it
                // was in neither pair it stays put.
                if(sprite15.ended) {
                    counter20 = 1;
                    if(first == counter21) {
                        counter21 = first + firstDir;
                    } else if(first + firstDir == counter21) {
                        counter21 = first;
                    } else if(second == counter21) {
                        counter21 = second + secondDir;
                    } else if(second + secondDir == counter21) {
                        counter21 = second;
                    }
                }
                return;
            }

            // Choose phase: the cursor counter22 wraps across slots 0 to 4. A negative key 5 confirms;
            // otherwise a negative key 4 moves right, and a negative key 3 moves left.
            case 3:
                sprite14.setAnimation(1);
                for(int slot = 0; slot < 5; slot++) {
                    int slotX = 2 + (slot * 34);
                    sprite14.drawAt(slotX + 32, 2);
                    if(slot == counter22) {
                        sprite15.drawAt(slotX + 32, 2);
                    }
                }
                if(keys[5] < 0) {
                    sprite15.setAnimation(9);
                } else if(keys[3] >= 0 && keys[3] >= 0) {
                    if(keys[4] < 0 || keys[4] < 0) {
                        counter22++;
                        counter22 = counter22 % 5;
                    }
                } else {
                    --counter22;
                    if(counter22 < 0) {
                        counter22 = 4;
                    }
                }
                // The choice is judged only after the confirm animation (9) finishes. A correct
                // pick goes to the reveal, a wrong one first plays the lift animation in phase 5.
                if(sprite15.animIndex == 9 && sprite15.ended) {
                    counter24 = 1;
                    if(counter22 == counter21) {
                        counter24 = 0;
                    }
                    if(counter24 == 0) {
                        sprite16.setAnimation(11);
                        nextPhase = 4;
                    } else {
                        nextPhase = 5;
                    }
                } else {
                    return;
                }
                break;

            case 4:
                sprite15.changeAnimation(7);
                for(int slot = 0; slot < 5; slot++) {
                    // The prize slot draws sprite15. On a wrong pick the chosen slot draws
                    // pointer, and every other slot the selector.
                    AnimationPlayer player = slot == counter21 ? sprite15 : (slot == counter22 && counter24 == 1 ? sprite16 : sprite14);
                    player.drawAt(2 + (slot * 34) + 32, 2);
                }
                // A wrong pick waits for pointer to end, a correct one for sprite15. counter20 is
                // then reused as the outcome for state 65.
                if(sprite16.ended || (sprite15.ended && counter24 == 0)) {
                    state = 65;
                    counter20 = counter24 == 0 ? 0 : 1;
                }
                return;

            case 5:
                sprite15.changeAnimation(10);
                for(int slot = 0; slot < 5; slot++) {
                    int slotX = 2 + (slot * 34);
                    if(slot == counter22) {
                        buffer2[0] = (byte)slotX;
                    } else {
                        sprite14.drawAt(slotX + 32, 2);
                    }
                }
                sprite15.drawAt((buffer2[0] + 32) & 255, 2);
                if(sprite15.ended) {
                    sprite16.setAnimation(11);
                    nextPhase = 4;
                } else {
                    return;
                }
                break;

            default:
                return;
            }
            // Only phases that break rather than return reach here, copying the chosen next phase.
            counter20 = nextPhase;
            return;
        }

        case 65:
            if(flag3) {
                flag3 = false;
                repaint();
            }
            if(startCommand(65)) {
                return;
            }
            flag28 = false;
            if(counter20 >= 0) {
                clearImage(16);
                unloadEntity(5);
                System.gc();
                drawTopPanel();
                // The outcome comes from counter24. A loss plays script 6 with counter43 50000; a win
                // plays script 0 with 5000000.
                counter20 = counter24;
                if(counter20 == 1) {
                    flag21 = false;
                    setSlot(17, 1, 100);
                    counter43 = 50000;
                    counter21 = 6;
                } else if(counter20 == 0) {
                    flag21 = true;
                    counter43 = 5000000;
                    counter21 = 0;
                }
                startScript(counter21, 14, 8, 2, 1, 2, 2);
                counter20 = -1;
                return;
            }
            restartScript();
            if(clipEnded) {
                addScoreWithBonus(counter43, false);
                counter18 = 0;
                state = 106;
                flag13 = false;
                if(!flag21) {
                    setSlotDelayed(8, 1, 100);
                } else {
                    setSlotDelayed(2, 1, 100);
                }
            }
            return;

        case 66:
            // An abort request goes through dialog state 69 and comes back here afterwards.
            if(flag92) {
                state = 69;
                nextState2 = 66;
                return;
            }
            // counter34 is set to -1 before the script named by counter54 starts, then state 67
            // drives it.
            counter34 = -1;
            startScript(counter54, 14, 2, 2, 1, 2, 2);
            clearTopBar();
            state = 67;
            try {
                showHeader(new String(textBytes[124], "ISO8859_1"));
                drawLabel(" ", false);
            } catch(UnsupportedEncodingException uee) {}
            return;

        case 67:
            // A boost, a negative key 14 or an abort request calls resetState and ends the frame.
            if(flag3 || keys[14] < 0 || flag92) {
                saveState();
                flag3 = false;
                return;
            }
            // When the script ends, a counter55 of 0 or more detours through state 69 before cleanup
            // state 68. Only counter54 0 sets a status code, with values that depend on whether
            // tableMode is 6.
            if(clipEnded) {
                if(counter55 >= 0) {
                    state = 69;
                    nextState2 = 68;
                } else {
                    state = 68;
                    switch(counter54) {
                    case 0:
                        if(tableMode == 6) {
                            showPopup(2, 100, 11725558);
                            setSlot(2, 1, 100);
                        } else {
                            showPopup(counter102 + 1, 90, 9758207);
                        }
                        break;

                    default:
                        break;
                    }
                }
            } else if(counter55 == -1) {
                switch(counter54) {
                case 6:
                    stepScript(6, 0, false);
                    break;

                case 68:
                    stepScript(2, 22, true);
                    break;

                case 84:
                    stepScript(2, 0, false);
                    break;

                case 100:
                    stepScript(6, 0, true);
                    restartScript();
                    break;

                case 110:
                    stepScript(7, 21, true);
                    break;

                case 122:
                    stepScript(11, 0, false);
                    break;

                case 128:
                    stepScript(2, 7, true);
                    break;

                default:
                    restartScript();
                    break;
                }
            } else {
                restartScript();
            }
            // frameDelta is assigned only in states 67 and 68, the only cases that reach
            // updateParticles below.
            frameDelta = frameMillis;
            break;

        case 68:
            counter54 = -1;
            // A queued action advances one frame before a level change is considered.
            if(flag40) {
                advanceFrame();
                flag40 = false;
            }
            if(flag10) {
                flag10 = false;
                resetPlayer(flag11);
            } else if(table10[2] == 2) {
                if(table10[0] == -1) {
                    table10[2] = 0;
                    removeBall(0);
                    resetPlayer(false);
                    releaseBall(0);
                } else {
                    table10[2] = 3;
                    sprite4.setAnimation(3);
                }
            }
            state = 47;
            needsRedraw = true;
            frameDelta = frameMillis;
            break;

        case 69:
            // While an abort is requested, the dialog stays open and the state stays 69, targeting
            // 66.
            if(flag92) {
                showMessages(true, true, 0, 125);
                state = 69;
                nextState2 = 66;
                return;
            }
            clearTopBar();
            arrowSprite.drawSprite(127, 23, 2, 3, 36, 0);
            try {
                showHeader(new String(textBytes[125], "ISO8859_1"));
                drawLabel(" ", false);
            } catch(UnsupportedEncodingException uee) {}
            // A negative nextState2 falls back to 66, so the dialog always leaves to a valid
            // state.
            if(nextState2 < 0) {
                nextState2 = 66;
            }
            state = nextState2;
            return;

        case 106:
            // When saving, the result step is kept in counter9. A later resume restores it into
            // counter18 so the screen continues at the same step.
            if(startCommand(106)) {
                counter9 = counter18;
                return;
            }
            if(flag28) {
                counter18 = counter9;
                counter9 = 0;
                flag28 = false;
            }
            switch(counter18) {
            case 0:
                drawTopPanel();
                try {
                    text1 = new String(textBytes[114], "ISO8859_1");
                } catch(UnsupportedEncodingException uee) {}
                // Step 0 shows the caption with counter43 on the next line and starts the 3 second
                // timer in time27.
                drawText(text1 + "\n" + String.valueOf(counter43), 0,
                         5, 120, 14, 17);
                counter18++;
                time27 = frameStart;
                return;

            case 1:
                loadPak("/VIDEO_BASIC2.pak", 0);
                System.gc();
                try {
                    Thread.sleep(300L);
                } catch(Exception e1) {}
                counter18++;
                return;

            case 2:
                counter18++;
                return;

            case 3:
                // The prompt step is reached only once more than 3000 ms have passed since step 0.
                if(frameStart - time27 > 3000L) {
                    counter18++;
                    return;
                }
                break;

            case 4:
                drawTopPanel();
                // The prompt blinks, visible during the first 500 ms of each second.
                if(frameStart % 1000L < 500L) {
                    drawBytes(textBytes[1], 0, 5, 120, 27, 3);
                }
                // Confirming clears the labels, resets counter56 to -1 and returns to state 47
                // with a full redraw.
                if(keys[5] < 0) {
                    state = 47;
                    counter56 = -1;
                    fillScreen(0);
                    clearTopBar();
                    try {
                        label3 = "";
                        label4 = "";
                        showHeader(new String(textBytes[124], "ISO8859_1"));
                        drawLabel(" ", false);
                    } catch(UnsupportedEncodingException uee) {}
                    needsRedraw = true;
                }
                break;

            default:
                break;
            }
            return;

        case 107:
            if(startCommand(107)) {
                return;
            }
            drawTopPanel();
            try {
                showHeader(new String(textBytes[125], "ISO8859_1"));
                drawLabel(" ", false);
            } catch(UnsupportedEncodingException uee2) {}
            graphics.setClip(0, 0, 240, 51);
            // Here barDrawn marks setup as done. The first call picks the scroll text pair from
            // nextState2 (54, 60 or 63) with a 3500 ms duration, and resets the timers.
            if(!barDrawn) {
                playMusic(4, 1, 100);
                flag77 = false;
                clearScreen();
                graphics.setColor(16756778);
                graphics.fillRect(0, 0, 240, 51);
                try {
                    if(nextState2 == 54) {
                        startReveal(new String(textBytes[208], "ISO8859_1"),
                                   new String(textBytes[209], "ISO8859_1"), 3500);
                    } else if(nextState2 == 60) {
                        startReveal(new String(textBytes[210], "ISO8859_1"),
                                   new String(textBytes[211], "ISO8859_1"), 3500);
                    } else if(nextState2 == 63) {
                        startReveal(new String(textBytes[212], "ISO8859_1"),
                                   new String(textBytes[213], "ISO8859_1"), 3500);
                    }
                } catch(UnsupportedEncodingException uee) {}
                counter41 = 0;
                barDrawn = true;
                counter34 = 0;
                flag12 = false;
            } else if(counter41 < 3500) {
                drawBytes(textBytes[108], 0, 5, 120, 27, 3);
                counter41 += frameMillis;
            } else if(counter41 >= 3500 && (counter41 < 7000)) {
                counter41 = 7000;
            } else if(drawReveal(true)) {
                flag12 = true;
            }
            // Once the scroll reports it is done, flag12 stays true and caption state 53
            // follows.
            if(flag12) {
                state = 53;
            }
            flag28 = false;
            return;

        default:
            return;
        }
        // Reached only by states 67 and 68, with the frame's frameMillis.
        updateParticles(frameDelta);
    }

    /*
     * Runs one frame of a MIDP GameCanvas game and draws its 240-pixel-wide screen. tick measures the
     * time since the last frame, turns it into a millisecond step and a fixed-point scale, and routes
     * control by the state byte to one of three handlers. The drawing helpers all share the static
     * graphics context, and each sets its own clip before it draws. updateState3 redraws the top bar
     * for the current brakeMode and then refreshes a score row drawn digit by digit with sprite
     * frames. Timed displays advance by adding the frame step fpsTimer to their own counters, such as
     * statusTimer, idleTicks and collisionCounter.
     */

    /**
     * Must run once per frame, because time4 is carried between calls to measure the next
     * delta.
     */
    private void tick() {
        time5 = System.currentTimeMillis();
        // Frame delta in ms, capped and scaled down to 90%.
        frameMillis = (int) (time5 - time4);
        if (frameMillis > 83)
            frameMillis = 83;
        frameMillis = frameMillis * 90 / 100;
        // Example: a 100 ms gap caps to 83, scales to 74, and 74 << 12 / 1000 gives 303, about
        // 0.074 of 4096.
        frameStep = (frameMillis << 12) / 1000;
        // Stored last, so the next call measures only the time since this one.
        time4 = time5;
        // Three groups of state values share the three handlers, and the order of labels within a
        // group has no effect.
        switch (state) {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 18: // '\022'
        case 19: // '\023'
        case 20: // '\024'
        case 21: // '\025'
        case 22: // '\026'
        case 23: // '\027'
        case 24: // '\030'
        case 25: // '\031'
        case 26: // '\032'
        case 27: // '\033'
        case 28: // '\034'
        case 29: // '\035'
        case 30: // '\036'
        case 34: // '"'
        case 76: // 'L'
        case 77: // 'M'
        case 78: // 'N'
        case 79: // 'O'
        case 80: // 'P'
        case 81: // 'Q'
        case 82: // 'R'
        case 83: // 'S'
        case 84: // 'T'
        case 85: // 'U'
        case 117: // 'u'
        case 119: // 'w'
        case 122: // 'z'
        case 123: // '{'
        case 124: // '|'
            runStateMachine();
            break;

        case 31: // '\037'
        case 32: // ' '
        case 33: // '!'
        case 35: // '#'
        case 36: // '$'
        case 40: // '('
        case 41: // ')'
        case 42: // '*'
        case 43: // '+'
        case 44: // ','
        case 45: // '-'
        case 46: // '.'
        case 47: // '/'
        case 48: // '0'
        case 86: // 'V'
        case 87: // 'W'
        case 88: // 'X'
        case 89: // 'Y'
        case 90: // 'Z'
        case 92: // '\\'
        case 93: // ']'
        case 94: // '^'
        case 95: // '_'
        case 96: // '`'
        case 97: // 'a'
        case 98: // 'b'
        case 99: // 'c'
        case 100: // 'd'
        case 102: // 'f'
        case 103: // 'g'
        case 104: // 'h'
        case 105: // 'i'
        case 114: // 'r'
        case 115: // 's'
        case 116: // 't'
        case 118: // 'v'
        case 120: // 'x'
        case 121: // 'y'
            updateState();
            break;

        case 49: // '1'
        case 50: // '2'
        case 52: // '4'
        case 53: // '5'
        case 54: // '6'
        case 55: // '7'
        case 56: // '8'
        case 57: // '9'
        case 58: // ':'
        case 59: // ';'
        case 60: // '<'
        case 61: // '='
        case 62: // '>'
        case 63: // '?'
        case 64: // '@'
        case 65: // 'A'
        case 66: // 'B'
        case 67: // 'C'
        case 68: // 'D'
        case 69: // 'E'
        case 101: // 'e'
        case 106: // 'j'
        case 107: // 'k'
            updateState2();
            break;

        default:
            break;
        }
        // Cleared after the handler has run, so a request lasts for exactly one frame.
        flag92 = false;
    }

    /**
     * Draws the label on the left half of the bottom strip.
     */
    private static void showHeader(String s) {
        drawLabel(s, true);
    }

    /**
     * flag true draws on the left half and stores the text in label3; false draws on the right
     * and stores it in label4.
     */
    private static void drawLabel(String s, boolean flag) {
        int i = flag ? 0 : 1;
        // In state 47, the method returns early when s equals the stored label checked for that
        // side, so an unchanged label costs no drawing.
        if (state == 47) {
            if (i != 0 && s.compareTo(label3) == 0)
                return;
            if (i == 0 && s.compareTo(label4) == 0)
                return;
        }
        // flag77 is held false only while the text is drawn, then its old value is put back.
        boolean flag1 = flag77;
        flag77 = false;
        if (i != 0) {
            graphics.setColor(0);
            // The clip limits the full-width fill below to x 80 and beyond, so only the right half
            // of rows 286-293 is blanked.
            graphics.setClip(80, 0, 161, 294);
            graphics.fillRect(0, 286, 240, 8);
            label4 = s;
        } else {
            graphics.setColor(0);
            // Here the clip keeps the fill to x 0-80, the left half.
            graphics.setClip(0, 0, 81, 294);
            graphics.fillRect(0, 286, 240, 8);
            label3 = s;
        }
        if (i != 0)
            drawText(s, 2, 5, 235, 288, 24);
        else
            drawText(s, 2, 5, 5, 288, 20);
        flag77 = flag1;
    }

    /**
     * Blacks out rows 0-50 and then lays scanlines over rows 2-48.
     */
    private static void drawTopPanel() {
        graphics.setColor(0);
        clipFullScreen();
        graphics.fillRect(0, 0, 240, 51);
        drawScanlineRect(0, 2, 240, 49);
    }

    private static void clearTopBar() {
        drawHeaderBar(-1);
    }

    /**
     * i picks the stripe colour: -1 dark red, 0 yellow, any other value orange.
     */
    private static void drawHeaderBar(int i) {
        graphics.setClip(0, 0, 240, 34);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 34);
        if (i == -1)
            graphics.setColor(0x600000);
        else
        if (i == 0)
            graphics.setColor(0xffff00);
        else
            graphics.setColor(0xfcb22c);
        // Stripes start at y 2 and are two rows apart; the seventeenth, at y 34, falls outside the
        // 34-row clip, so 16 show.
        for (int j = 0; j < 17; j++)
            graphics.fillRect(2, 2 + j * 2, 240, 1);

    }

    /**
     * Takes two corners (left, top, right, bottom) rather than a width and height, and leaves the
     * clip set to that box on return.
     */
    private static void drawScanlineRect(int i, int j, int k, int l) {
        int i1 = k - i;
        int j1 = l - j;
        graphics.setClip(i, j, i1, j1);
        graphics.setColor(0);
        graphics.fillRect(i, j, i1, j1);
        graphics.setColor(0x600000);
        // Every second row from j up to l-1 gets a line; (0, 2, 240, 49) draws 24 lines, at y 2
        // through 48.
        for (int k1 = j; k1 < l; k1 += 2)
            graphics.drawLine(i, k1, k, k1);

    }

    /**
     * The band starts at row k + l * j1 and is i1 rows tall, for example k 10, l 3, j1 20 starts
     * at y 70. It draws inside whatever clip is already set.
     */
    private static void drawScanlineBand(int i, int j, int k, int l, int i1, int j1, boolean flag) {
        int k1 = k + l * j1;
        int l1 = k1 + i1;
        if (flag)
            graphics.setColor(0xff600d);
        else
            graphics.setColor(0x600000);
        for (int i2 = k1; i2 < l1; i2 += 2)
            graphics.drawLine(i, i2, j, i2);

    }

    /**
     * Fills the area below the 34-row top bar, lays scanlines inside a 2-pixel margin, then draws
     * the orange dotted frame.
     */
    private void drawMainPanel() {
        graphics.setColor(0);
        graphics.setClip(0, 34, 240, 254);
        graphics.fillRect(0, 34, 240, 254);
        drawScanlineRect(2, 36, 238, 286);
        graphics.setColor(0xffb229);
        drawDottedBorder(5, 67, 230, 151, 8);
    }

    /**
     * Item i sits on row y = 82 + i * 28, so item 2 is at y 138; style 5 marks the item equal to
     * counter, otherwise 7.
     */
    private static void drawMenuItem(int i) {
        int j;
        int k;
        if (i == 1 || i == 2) {
            k = 20;
            j = 37;
        } else {
            k = 17;
            j = 120;
        }
        int i1 = j;
        int j1 = i != counter18 ? 7 : 5;
        clipFullScreen();
        drawBytes(textBytes[3 + i], 0, j1, i1, 82 + i * 28, k);
        int l1;
        switch (i) {
        case 1: // '\001'
            // counter161 picks the value string in steps of 33: values 0-32 give entry 8 and
            // 33-65 give entry 9.
            l1 = 8 + counter161 / 33;
            break;

        case 2: // '\002'
            l1 = 13 + (flag97 ? 0 : 1);
            break;

        default:
            // Items other than 1 and 2 show only their label, with no value or arrows.
            return;
        }
        int i2 = l1;
        // The value keeps style 5 when the item is selected and uses 6 otherwise.
        j1 = j1 != 5 ? 6 : 5;
        clipFullScreen();
        drawBytes(textBytes[i2], 0, j1, 185, 82 + i * 28, 17);
        // The two arrow sprites flank the value at x 168 and 202; frames 30 and 31 are used when
        // selected, 32 and 33 otherwise.
        arrowSprite.drawSprite(168, 82 + i * 28, 2, 3, i != counter18 ? 32 : 30, 0);
        arrowSprite.drawSprite(202, 82 + i * 28, 2, 3, i != counter18 ? 33 : 31, 0);
    }

    /**
     * Sets up the same sprite9 sheet, image and animation that brakeMode 8 sets up on entry.
     */
    private static void resetSprite() {
        sprite9.sheetIndex = 2;
        sprite9.imageIndex = 3;
        sprite9.setAnimation(37);
    }

    /**
     * Draws the top bar for the current brakeMode, then handles the score row for modes 0-6. It
     * does nothing at all once tiltCount reaches 2.
     */
    private void updateState3()
    {
        if (tiltCount >= 2)
            return;
        switch (brakeMode)
        {
        case 0: // '\0'
            if (needsRedraw)
            {
                counter130 = 0;
                counter34 = 0;
                flag81 = false;
            }
            break;

        case 1: // '\001'
            // Modes 1 and 6 also redraw when flag7 is set, and they clear that flag so the
            // reload happens once.
            if (!flag7 && !needsRedraw && previousScreen2 == brakeMode)
                break;
            flag7 = false;
            clearTopBar();
            loadPak("/VIDEO_BASIC2.pak", 0);
            counter34 = -1;
            startScript(50, 14, 2, 2, 1, 2, 2);
            restartScript();
            break;

        case 6: // '\006'
            if (!flag7 && !needsRedraw && previousScreen2 == brakeMode)
                break;
            flag7 = false;
            clearTopBar();
            loadPak("/VIDEO_BASIC2.pak", 0);
            startScript(44, 14, 2, 2, 1, 2, 2);
            restartScript();
            break;

        case 7: // '\007'
            if (!needsRedraw && previousScreen2 == brakeMode)
                break;
            clearTopBar();
            startScript(62, 14, 2, 2, 1, 2, 2);
            restartScript();
            break;

        case 8: // '\b'
            if (needsRedraw)
                flag81 = false;
            time9 = frameStart;
            // The arrow shows during the first half of each second, using the remainder of frameStart
            // modulo 1000.
            if (time9 % 1000L <= 500L)
                arrowSprite.drawSprite(180 - scrollX + 12 + 1, 330 - scrollY + 34 + 2, 2, 3, 20, 0);
            // entered is cleared on needsRedraw, so a forced redraw repeats this one-time setup.
            if (!flag81)
            {
                flag81 = true;
                time7 = frameStart;
                flag26 = false;
                counter50 = -1;
                sprite9.sheetIndex = 2;
                sprite9.imageIndex = 3;
                sprite9.setAnimation(37);
                counter6 = 0;
                loadPak("/VIDEO_BASIC2.pak", 0);
                counter34 = -1;
                startScript(116, 14, 2, 2, 1, 2, 2);
            }
            // With counter39 1 the intro waits 50 ms after entry; with any other focus it starts
            // at once.
            if (frameStart - time7 >= 50L && counter39 == 1 || counter39 != 1)
            {
                if (!flag26)
                {
                    clearTopBar();
                    restartScript();
                    flag26 = true;
                } else
                {
                    drawScanlineRect(2, 0, 237, 8);
                    graphics.setClip(0, 0, 240, 10);
                    // counter50 starts at -1, so the first ticker frame is 0, and it then cycles
                    // through 0-29.
                    counter50 = (counter50 + 1) % 30;
                    drawTopBar(false);
                }
                graphics.setColor(0);
                clipFullScreen();
                graphics.drawLine(0, 0, 240, 0);
            }
            break;

        case 9: // '\t'
            // counter42 counts milliseconds in this mode, so the outcome is settled after
            // about two seconds.
            if (counter42 >= 2000)
            {
                setState(0);
                // counter50 27-29 gives the top prize; 0-7 gives a message with no score; any other
                // value scores (counter50 - 6) * 2 / 3 * 10000, so 12 scores 40000 and 8 scores
                // 10000.
                if (counter50 != 27 && counter50 != 28 && counter50 != 29)
                {
                    if (counter50 >= 0 && counter50 <= 7)
                    {
                        flag77 = false;
                        addPrompt((new StringBuffer()).append("#C<1").append(getString(130)).append(">").toString(), true, 1);
                    } else
                    {
                        flag77 = false;
                        addScore((long)((counter50 - 6) * 2 / 3 * 10000));
                        addPrompt((new StringBuffer()).append("#C<1").append(getString(131)).append(">\n#C").append(String.valueOf((counter50 - 6) * 2 / 3 * 10000)).toString(), true, 1);
                    }
                } else
                {
                    addScore(1000000L);
                    // 0xf4240 is 1000000, the same amount passed to addScore above.
                    addQuestion((new StringBuffer()).append("#C<1").append(getString(132)).append(">\n#C").append(String.valueOf(0xf4240)).toString(), true);
                    setCamera(3, 3, 500);
                    showPopup(1, 66, 0xffffff);
                }
            } else
            {
                if (needsRedraw)
                {
                    startScript(116, 14, 2, 2, 1, 2, 2);
                    clearTopBar();
                    restartScript();
                }
                // An odd counter50 is lowered by one, so while this mode runs the value stays even.
                if (counter50 % 2 != 0)
                    counter50--;
                // Within each 100 ms of counter42 the band is blank for the first 51 ms,
                // then shows the ticker.
                if (counter42 % 100 <= 50)
                    drawScanlineRect(0, 0, 240, 8);
                else
                {
                    graphics.setClip(0, 0, 240, 30);
                    drawTopBar(true);
                }
            }
            counter42 += frameMillis;
            break;

        case 10: // '\n'
        {
            flag28 = false;
            // i1 is 1 when start was pressed and focus is not item 1.
            int i1 = flag16 && counter39 != 1 ? 1 : 0;
            // The time limit is 2000 ms after a start press; otherwise it is 2000 * (1 -
            // counter130) + 10, which gives 2010 at stage 0, 10 at stage 1, and a negative limit
            // from stage 2 up, so the mode ends on its first frame.
            if (i1 != 0 && counter129 < 2000 || i1 == 0 && counter129 < 2000 * (1 - counter130) + 10)
            {
                if (previousScreen2 != brakeMode || needsRedraw)
                {
                    flag81 = false;
                    if (flag16 && counter39 != 1)
                    {
                        // counter129 restarts only here, so a start press gives a fresh 2000 ms.
                        counter129 = 0;
                        clearTopBar();
                        drawLevelBar(2, counter40);
                    }
                    else if (counter130 == 0) {
                        clearTopBar();
                        text1 = null;
                        // If ISO8859_1 is unsupported, the exception is swallowed and the strings
                        // not yet built stay null when drawBanner is called.
                        try{
                            text1 = new String(textBytes[0xc3],"ISO8859_1");
                            text1 = text1 + " " + String.valueOf(counter46);
                            text2 = null;

                            // delay 0 picks string 0xc5 and any other value picks 0xc4; the banner
                            // receives delay + 1.
                            if(counter51 == 0){
                            text2 = new String(textBytes[0xc5],"ISO8859_1");}
                            else{
                            text2 = new String(textBytes[0xc4],"ISO8859_1");
                            }

                        }catch(UnsupportedEncodingException _ex) {}

                        drawHeader(counter51+1,text2,text1);
                    }
                }
            } else
            if (!flag74 && !flag39)
            {
                // When time runs out, neither flag74 nor flag39 set leads to state 8;
                // otherwise back to state 0.
                setState(8);
                setSlotDelayed(3, 1, 100);
            } else
            {
                setState(0);
            }
            counter129 += frameMillis;
            break;
        }

        case 11: // '\013'
        {
            if (!needsRedraw && previousScreen2 == brakeMode)
                break;
            clearTopBar();
            loadPak("/VIDEO_BASIC2.pak", 0);
            counter34 = 0;
            startScript(56, 1, 2, 2, 1, 2, 2);
            restartScript();
            clipFullScreen();
            flag77 = false;
            drawText(String.valueOf(counter77), 0, 5, 55, 11, 6);
            // String 216 is used when counter77 is above 1, and 217 otherwise.
            drawBytes(textBytes[counter77 > 1 ? 216 : 217], 0, 6, 80, 9, 6);
            drawText(String.valueOf(counter79), 0, 6, 118, 27, 3);
            // Seconds are drawn as two sprite digits with frame 5 + digit, so time14 37500
            // gives 37, with frames 8 and 12.
            int i1 = (int)(time14 / 1000L);
            int k = i1 % 10;
            int k2 = i1 / 10;
            arrowSprite.drawSprite(205, 8, 2, 3, 5 + k2, 0);
            arrowSprite.drawSprite(217, 8, 2, 3, 5 + k, 0);
            break;
        }

        case 12: // '\f'
            if (!needsRedraw && previousScreen2 == brakeMode)
                break;
            counter34 = 0;
            clearTopBar();
            break;

        case 13: // '\r'
            if (previousScreen2 != brakeMode)
            {
                // counter14 = 61440 / 15 >> 10 = 4, so counter13 grows 4 pixels for each new second
                // shown.
                time1 = 15000L;
                counter14 = (int)(61440L / (time1 / 1000L) >> 10);
                counter13 = 0;
                counter34 = 0;
                counter15 = 30;
            }
            // The bar redraws only when the whole second of time14 changes or flag6 is
            // set; a time14 of 0 never draws.
            if (time14 != 0L && (counter15 != time14 / 1000L || flag6))
            {
                flag77 = false;
                counter15 = (int)(time14 / 1000L);
                counter13 += counter14;
                flag6 = false;
                clearTopBar();
                sprite8.setAnimation(1);
                sprite8.drawAt(-32 + counter13 + 36, 6);
                sprite8.setAnimation(0);
                sprite8.drawAt(136, 6);
                // Below ten seconds a leading zero is added: 9000 shows as 09.
                drawText(time14 >= 10000L ? String.valueOf(time14 / 1000L) : (new StringBuffer()).append("0").append(String.valueOf(time14 / 1000L)).toString(), 0, 7, 218, 27, 3);
            }
            // -32 + counter13 reaches 28 when counter13 is 60, after 15 steps of 4.
            if (-32 + counter13 >= 28)
                setState(0);
            break;

        case 15: // '\017'
            if (previousScreen2 != brakeMode)
            {
                counter34 = 0;
                clipFullScreen();
                counter15 = 30;
            }
            if (time14 != 0L && (counter15 != time14 / 1000L || flag6))
            {
                clearTopBar();
                flag77 = false;
                counter15 = (int)(time14 / 1000L);
                flag6 = false;
                graphics.setColor(0xffff00);
                graphics.drawRect(13, 4, 122, 18);
                graphics.fillRect(136, 10, 2, 7);
                // At most 15 blocks are drawn, 8 pixels apart from x 15, so the last one ends at x
                // 134, inside the outline that ends at 135.
                counter118 = holeMode <= 15 ? holeMode : 15;
                for (int j = 0; j < counter118; j++)
                {
                    graphics.setColor(0xfcb22c);
                    graphics.fillRect(15 + j * 8, 6, 7, 7);
                    graphics.setColor(0xc88000);
                    graphics.fillRect(15 + j * 8, 13, 7, 8);
                }

                graphics.setColor(0);
                // Black lines on every second row from y 5 to 21 lay a scanline pattern over the
                // blocks.
                for (int k1 = 5; k1 < 23; k1 += 2)
                    graphics.drawLine(0, k1, 240, k1);

                int j1 = (int)(time14 / 1000L);
                int l = j1 % 10;
                int l2 = j1 / 10;
                // These digits use frames 15 + digit, the second digit set.
                arrowSprite.drawSprite(145, 8, 2, 3, 15 + l2, 0);
                arrowSprite.drawSprite(161, 8, 2, 3, 15 + l, 0);
            }
            break;

        case 16: // '\020'
            counter34 = 0;
            break;

        case 17: // '\021'
            if (!needsRedraw && previousScreen2 == brakeMode)
                break;
            flag77 = false;
            clearTopBar();
            counter34 = -1;
            graphics.setClip(0, 0, 240, 294);
            drawBorder();
            // The same seconds value is drawn on both sides of the centred string 207.
            drawBytes(textBytes[207], 0, 6, 122, 16, 3);
            drawText(String.valueOf(time14 / 1000L), 0, 6, 17, 15, 3);
            drawText(String.valueOf(time14 / 1000L), 0, 6, 226, 15, 3);
            break;

        case 18: // '\022'
            if (needsRedraw || previousScreen2 != brakeMode)
            {
                counter34 = 0;
                // Entry sets counter15 to 24, so this branch redraws whenever the shown second is
                // not 24.
                counter15 = 24;
            }
            if (time14 != 0L && (counter15 != time14 / 1000L || flag6))
            {
                flag77 = false;
                flag6 = false;
                clearTopBar();
                drawBytes(textBytes[215], 0, 5, 120, 16, 3);
                int k1 = (int)(time14 / 1000L);
                // The displayed seconds are capped at 20, then drawn at the right (197, 209) and
                // at the left (7, 19).
                if (k1 > 20)
                    k1 = 20;
                int i2 = k1 % 10;
                int i3 = k1 / 10;
                arrowSprite.drawSprite(197, 8, 2, 3, 5 + i3, 0);
                arrowSprite.drawSprite(209, 8, 2, 3, 5 + i2, 0);
                arrowSprite.drawSprite(7, 8, 2, 3, 5 + i3, 0);
                arrowSprite.drawSprite(19, 8, 2, 3, 5 + i2, 0);
            }
            break;

        case 19: // '\023'
        {
            if (!needsRedraw && previousScreen2 == brakeMode)
                break;
            flag77 = false;
            flag7 = false;
            clearTopBar();
            loadPak("/VIDEO_BASIC2.pak", 0);
            counter34 = -1;
            startScript(50, 14, 2, 2, 1, 2, 2);
            restartScript();
            drawBytes(textBytes[220], 0, 6, 132, 2, 17);
            int l1 = (int)(time14 / 1000L);
            int l3 = l1 % 10;
            int i4 = l1 / 10;
            arrowSprite.drawSprite(197, 8, 2, 3, 5 + i4, 0);
            arrowSprite.drawSprite(209, 8, 2, 3, 5 + l3, 0);
            break;
        }

        default:
            break;
        }

        clipFullScreen();
        if (brakeMode <= 6)
        {
            // When tableMode is non-zero, and either not 8 or in brakeMode 6, the row simply
            // follows score. Otherwise it alternates with a message.
            if (tableMode != 0 && (tableMode != 8 || brakeMode == 6))
            {
                if (score != time20 || needsRedraw)
                {
                    time20 = score;
                    drawStatsRow(score);
                }
            } else
            {
                // While counter34 is non-zero and nothing changed, the row stays; a change, a
                // redraw or counter34 0 redraws it and restarts the cycle.
                if (counter34 != 0 && score == time20 && !needsRedraw)
                {
                    // After a while, the stats row is replaced by a message.
                    if (counter34 >= 4000 && score == time20 && !flag1)
                    {
                        clearTopBar();
                        flag77 = false;
                        try
                        {
                            showMessage((new StringBuffer()).append(new String(textBytes[104], "ISO8859_1")).append("\n").append("#C").append(String.valueOf(counter80)).toString());
                        } catch (UnsupportedEncodingException _ex) {}
                        // flag1 keeps the message from being redrawn on every frame of the
                        // 4000-8000 ms window.
                        flag1 = true;
                    }
                } else
                {
                    clearTopBar();
                    time20 = score;
                    drawStatsRow(score);
                    if (brakeMode == 0)
                    {
                        clipFullScreen();
                        // In mode 0 the row is prefixed with sprite frame delay + 1 at (12, 4).
                        arrowSprite.drawSprite(12, 4, 2, 3, 0 + counter51 + 1, 0);
                    }
                    flag1 = false;
                }
                counter34 += frameMillis;
                // Wrapping to 0 makes the next frame take the redraw branch, giving 4 s of score
                // row and then 4 s of message.
                if (counter34 >= 8000)
                    counter34 = 0;
            }
        }
        // Recorded after the switch so that each case above still sees the mode from the previous
        // call.
        previousScreen2 = brakeMode;
        if (needsRedraw)
            needsRedraw = false;
    }

    /**
     * Draws l as the score row, with digit frames starting at 5 and no shift.
     */
    private void drawStatsRow(long l)
    {
        drawNumber(l, true, 0);
    }

    // Draws up to ten digits with a separator after the billions, millions and thousands digits.
    private static void drawNumber(long l, boolean flag, int i)
    {
        // j walks the divisors from 1e9 down to 1, one per column, and flag picks the digit frame
        // base: 5 or 15.
        int j = 1000000000;
        int k = flag3 ? 48 : 64;
        flag3 = false;
        int l1 = flag ? 5 : 15;
        graphics.setClip(0, 0, 240, 34);
        long l2 = l;
        // Every column takes 12 pixels even when blank, so numbers end at the same x and are
        // right-aligned; i moves the whole row left.
        int k2 = 36 - i;
        for (int i1 = 0; i1 < 10; i1++)
        {
            long l3 = l2 / (long)j;
            // Leading zeros are skipped because l < j; 0 still draws one 0 in the last column. For
            // 1234567 the first digit appears in column 3, with separators after the 1 and the 4.
            if (l3 != 0L || l >= (long)j || l == 0L && i1 == 9)
            {
                arrowSprite.drawSprite(k2 + k, 6, 2, 3, l1 + (int)l3, 0);
                l2 -= l3 * (long)j;
            }
            k2 += 12;
            if (i1 == 0 || i1 == 3 || i1 == 6)
            {
                if (l >= j)
                    arrowSprite.drawSprite(k2 + k, 6, 2, 3, 27, 0);
                // The 6-pixel gap is always added, so blank leading columns keep the same spacing
                // as drawn ones.
                k2 += 6;
            }
            j /= 10;
        }

    }

    /*
     * Advances one unit per call, either moving it directly by the keys or letting gravity act and
     * stepping it along its angle until a tile stops it, then reacting to the kind of contact.
     * checkTile reads the tile under a position, changes shared static state (nudgeDir, layer, boost
     * and ramp flags, the command queue) and returns a contact code that updateUnit switches on.
     * computeSteer turns the blocking tiles around a tile into a push-out direction in steer_x and
     * steer_y, which callers convert to an angle. Positions use 64 units per tile, and velocities and
     * speeds are scaled by speed with a >>12 shift. Because all this state is static, nudgeDir must be
     * read right after the checkTile call that set it, and steer_x/steer_y right after computeSteer.
     */

    private static void updateUnit(int unit) {
        // Nearest tile of the unit, e.g. ballX 13184 gives (13184+32)>>6 = 206.
        int xt = ballX[unit] + 32 >> 6;
        int yt = ballY[unit] + 32 >> 6;
        // lookupScaled results for three fixed tile spots, each compared against 10 below to hold
        // a unit still near a spot whose gate is in state 2.
        int distgoal = lookupScaled((xt - 61) * (xt - 61) + (yt - 314) * (yt - 314));
        int distTrack101 = lookupScaled((xt - 148) * (xt - 148) + (yt - 111) * (yt - 111));
        int distTrackXRl = lookupScaled((xt - 133) * (xt - 133) + (yt - 312) * (yt - 312));

        if (brakeMode == 10) {
            return;
        }
        if (flag14 && flipperState[0] == 2 && distgoal < 10) {
            return;
        }
        if (flag15 && flipperState[1] == 2 && (distTrack101 < 10 || distTrackXRl < 10)) {
            return;
        }

        // finished expires after 3000 ms, so the early return below only lasts that long.
        if (frameStart - time8 >= 3000L) {
            flag22 = false;
        }
        if (flag22) {
            return;
        }

        // Units are moved directly by the keys in this mode.
        if (flag8) {
            // Only unit 0 has its velocity cleared here; other units keep theirs while moved by
            // hand.
            if (unit == 0) {
                ballVelX[unit] = 0;
                ballVelY[unit] = 0;
            }

            // Left wins over right and up over down; each held key moves 128 units, two tiles, per
            // call.
            if (keys[3] > 0) {
                ballX[unit] -= 128;
            } else if (keys[4] > 0) {
                ballX[unit] += 128;
            }

            if (keys[1] > 0) {
                ballY[unit] -= 128;
            } else if (keys[2] > 0) {
                ballY[unit] += 128;
            }

            int px = ballX[unit];
            int py = ballY[unit];

            int ez = checkTile(table12[unit], px, py, unit);
            switch (ez) {
                case 1:
                case 4:
                case 5:
                case 6: {
                    computeSteer(table12[unit], px + 32 >> 6, py + 32 >> 6);
                    // With no blocking neighbours the sum is zero, so a fixed diagonal is used to
                    // give the loop below a direction.
                    if (counter140 == 0 && counter141 == 0) {
                        counter140 = -5;
                        counter141 = -5;
                    }

                    int beta = atan2Approx(counter140, counter141);
                    int newx = cosLookup(beta);
                    int newy = sinLookup(beta);

                    // push the unit out of the blocking tile
                    while (checkTile(table12[unit], px, py, unit) != 0) {
                        px += newx;
                        py += newy;
                    }

                    ballX[unit] = px;
                    ballY[unit] = py;
                    break;
                }
                default:
                    break;
            }
            return;
        }

        // Called after velocity changes so the angle and speed form stays in step with ballVelX/ballVelY.
        velocityToPolar(unit);
        boolean slopetime = true;
        // Gravity is skipped for 315 ms after a bounce; after that the mark is cleared to -1 so
        // this test is not repeated.
        if (timestamps2[unit] != -1L) {
            if (frameStart - timestamps2[unit] < 315L) {
                slopetime = false;
            } else {
                timestamps2[unit] = -1L;
            }
        }

        // gravity
        if (slopetime && !switches1[unit]) {
            // Example: with speed 4096 this adds 14800 per call, clamped to the 8960 fall limit.
            ballVelY[unit] += 14800 * frameStep >> 12;
            if (ballVelY[unit] > 8960) {
                ballVelY[unit] = 8960;
            }
            velocityToPolar(unit);
        }

        // Cleared each call, so a set flag skips gravity for one call only.
        switches1[unit] = false;

        int x = ballX[unit];
        int y = ballY[unit];
        // Adding 4095 before >>12 rounds up, e.g. ballVelX 8960 with speed 4096 gives 8960.
        int nx = ballVelX[unit] * frameStep + 4095 >> 12;
        int ny = ballVelY[unit] * frameStep + 4095 >> 12;

        int tilnum = x + 32 >> 6;
        int tilnumy = y + 32 >> 6;

        // time9 keeps being reset while the gate on the unit's side is 0, so the braking
        // below only starts 1000 ms after that gate leaves state 0.
        if (ballX[unit] + 32 >> 6 <= 120 && flipperState[0] == 0 || ballX[unit] + 32 >> 6 > 120 && flipperState[1] == 0) {
            time9 = frameStart;
        }
        if (frameStart - time9 >= 1000L) {
            // Slow-speed threshold that grows with speed; only motion below it is stopped in the
            // 7x7-tile boxes below.
            int slowLimit = (8960 * frameStep + 4095) / 6;
            // Boxes start at the same three spots measured at the top of the method and stop slow
            // motion toward them while the matching gate is in state 2.
            if (tilnum >= 148 && tilnumy >= 111 && tilnum <= 154 && tilnumy <= 117 && flipperState[1] == 2 && nx >= 0 && nx < slowLimit) {
                nx = 0;
                ballSpeed[unit] = 0;
                polarToVelocity(unit);
            }
            if (tilnum >= 133 && tilnumy >= 312 && tilnum <= 139 && tilnumy <= 318 && flipperState[1] == 2 && nx >= 0 && nx < slowLimit) {
                nx = 0;
                ballSpeed[unit] = 0;
                polarToVelocity(unit);
            }
            if (tilnum >= 61 && tilnumy >= 314 && tilnum <= 67 && tilnumy <= 320 && flipperState[0] == 2 && nx <= 0 && nx > -slowLimit) {
                ballSpeed[unit] = 0;
                polarToVelocity(unit);
            }
        }

        // exit area
        if (tilnum >= 206 && tilnum <= 207 && tilnumy >= 334 && tilnumy <= 338 && ny >= 0) {
            resetFlags();
            ballX[unit] = 13184;
            ballY[unit] = 21568;
            ballSpeed[unit] = 0;
            polarToVelocity(unit);
            // Reads the tile at the new position so its side effects (layer, flags) apply before
            // returning.
            checkTile(table12[unit], ballX[unit], ballY[unit], unit);
            if (brakeMode != 8) {
                setState(8);
                resetSprite();
            }
            return;
        }

        // Per-step offsets for the current angle, reused for every step of the loop below.
        int ncx = cosLookup(ballAngle[unit]);
        int ncy = sinLookup(ballAngle[unit]);
        int nny = y + ny;

        // Step budget from the speed, e.g. ballSpeed 1120 with speed 4096 gives ((1120+32)>>6)
        // = 18, then 18*4096+4095 >> 12 = 18 steps.
        int incydelta = (ballSpeed[unit] + 32 >> 6) * frameStep + 4095 >> 12;

        int initial_x;
        int initial_y;
        int ttype;
        int len;
        // step along the angle until a tile stops the unit or the step budget runs out
        do {
            initial_x = x;
            initial_y = y;
            ttype = checkTile(table12[unit], x, y, unit);
            // The loop ends on the first tile whose code is not 0, or when the budget reaches 0;
            // every step calls checkTile, so passable tiles along the way still apply their
            // effects.
            len = ttype == 0 && incydelta > 0 ? 0 : 1;
            if (len == 0) {
                x += ncx;
                y += ncy;
                incydelta--;
            }
        } while (len == 0);

        switch (ttype) {
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10: {
                computeSteer(table12[unit], initial_x + 32 >> 6, initial_y + 32 >> 6);
                // Code 5 comes from counter20 for tile type 31; its steer direction gets a fixed
                // bias before use.
                if (ttype == 5) {
                    counter140 += 10;
                    counter141 -= 5;
                }
                if (counter140 == 0 && counter141 == 0) {
                    counter141 = -5;
                }

                // counter44 was left by the blocking checkTile call; with enough speed a gate tile
                // sets a fixed angle and cuts speed to 2/5, e.g. 2000 becomes 800.
                long k = time4 - timestamps4[unit];
                if (counter44 > 0 && k > 300L && ballSpeed[unit] >= 1120) {
                    if (counter44 == 1) {
                        ballAngle[unit] = 160;
                    } else if (counter44 == 2) {
                        ballAngle[unit] = 224;
                    }
                    ballSpeed[unit] = ballSpeed[unit] * 2 / 5;
                    counter44 = 0;
                    polarToVelocity(unit);
                } else if (counter44 < 0 && k > 300L && ballSpeed[unit] >= 1120) {
                    if (counter44 == -1) {
                        ballAngle[unit] = 224;
                    } else if (counter44 == -2) {
                        ballAngle[unit] = 160;
                    }
                    ballSpeed[unit] = ballSpeed[unit] * 2 / 5;
                    counter44 = 0;
                    polarToVelocity(unit);
                } else {
                    bounce(unit, atan2Approx(counter140, counter141), ttype);
                }

                // The unit is then pushed out of the blocking tile along the steer direction, as
                // in manual mode.
                int beta = atan2Approx(counter140, counter141);
                int backx = cosLookup(beta);
                int backy = sinLookup(beta);
                while (checkTile(table12[unit], x, y, unit) != 0) {
                    x += backx;
                    y += backy;
                }
                break;
            }
            case 2:
            case 3: {
                int min = 999999999;
                int swnum = -1;
                // Code 2 comes from gate 0 and uses switch 0; code 3 comes from gate 1 and picks
                // the nearer of switch points 1 and 2.
                if (ttype == 2) {
                    swnum = 0;
                } else {
                    for (int i = 1; i < 3; i++) {
                        int tx = table25[i * 2 + 0];
                        int ty = table25[i * 2 + 1];
                        int dist2 = distanceSquared(ballX[unit] - tx, ballY[unit] - ty);
                        if (dist2 < min) {
                            swnum = i;
                            min = dist2;
                        }
                    }
                }
                ballX[unit] = x;
                ballY[unit] = y;
                projectOnPath(swnum, unit);

                // Row of the target y, clamped to one of two bands chosen by whether it lies above
                // row 168.
                int row = nny >> 6;
                int low;
                int high;
                if (row < 168) {
                    low = 105;
                    high = 136;
                } else {
                    low = 310;
                    high = 341;
                }
                if (row < low) {
                    row = low;
                }
                if (row > high) {
                    row = high;
                }
                // ratio runs from 256 at the band's low row to 0 at its high row, e.g. row 120 in
                // band 105..136 gives (-16<<8)/-31 = 132.
                int ratio = (row - high << 8) / (low - high);

                // Blends counter148 toward counter149 by ratio/256 and keeps the result in
                // counter148 for the next bounce.
                counter148 = (256 - ratio) * counter148 + ratio * counter149;
                counter148 >>= 8;

                // Horizontal velocity is clamped to ±25600 so it adds at most ±29 to the angle,
                // e.g. 12800 adds 14.
                int track2 = ballVelX[unit];
                if (track2 > 25600) {
                    track2 = 25600;
                } else if (track2 < -25600) {
                    track2 = -25600;
                }
                ballAngle[unit] = counter148 + 29 * track2 / 25600;

                int blend = counter147;
                // Base speed mixes 11520 with a value interpolated between 34560 (ratio 256) and
                // 21760 (ratio 0), weighted by counter147/256, then adds three quarters of ballVelY
                // and of |ballVelX|.
                ballSpeed[unit] = (11520 * (256 - blend) + ((256 - ratio) * 34560 + ratio * 21760 >> 8) * blend >> 8)
                        + 3 * ballVelY[unit] / 4 + Math.abs(3 * ballVelX[unit] / 4);
                // Starts the 315 ms gravity pause checked near the top of the method.
                timestamps2[unit] = frameStart;
                polarToVelocity(unit);
                // counter150 and counter151 are held at four times position scale, hence the >>2.
                ballX[unit] = counter150 >> 2;
                ballY[unit] = counter151 >> 2;
                // scanPath leaves its end point in counter2/counter3, which replace x and y.
                traceRay(unit, x, y, ttype);
                x = counter2;
                y = counter3;
                break;
            }
            case 8:
            case 9: {
                int min = 999999999;
                int swnum = -1;
                // Code 9 comes from gate 0 at state -1 and uses switch 0; code 8 from gate 1 picks
                // the nearer switch point.
                if (ttype == 9) {
                    swnum = 0;
                } else {
                    for (int i = 1; i < 3; i++) {
                        int tx = table25[i * 2 + 0];
                        int ty = table25[i * 2 + 1];
                        int dist2 = distanceSquared(ballX[unit] - tx, ballY[unit] - ty);
                        if (dist2 < min) {
                            swnum = i;
                            min = dist2;
                        }
                    }
                }
                // Switch 1 sends the unit left; every other choice drops it at the 8960 fall
                // limit.
                if (swnum == 1) {
                    ballVelX[unit] = -4480;
                    ballVelY[unit] = 0;
                } else {
                    ballVelX[unit] = 0;
                    ballVelY[unit] = 8960;
                }
                velocityToPolar(unit);
                traceRay(unit, x, y, ttype);
                x = counter2;
                y = counter3;
                break;
            }
            default:
                break;
        }

        // Probes layer 0 at 448 units, seven tiles, below the new position.
        int ynxt = y + 448;
        int bbox_tilewidth_nxt = x >> 6;
        int bbox_tileheight_nxt = ynxt >> 6;

        byte[] encounter = new byte[1];
        decodeSpriteRow(0, bbox_tileheight_nxt, bbox_tilewidth_nxt, bbox_tilewidth_nxt + 1, encounter, 0);

        // Over encounter type 6 with gate 1 in state 2, leftward velocity is braked by
        // 22400*speed>>12 per call, never past zero.
        if (flipperState[1] == 2 && encounter[0] == 6 && ballVelX[unit] < 0) {
            ballVelX[unit] += 22400 * frameStep >> 12;
            if (ballVelX[unit] > 0) {
                ballVelX[unit] = 0;
            }
            velocityToPolar(unit);
        }

        // The mirror case: rightward velocity is braked over type 3 while gate 0 is in state 2.
        if (flipperState[0] == 2 && encounter[0] == 3 && ballVelX[unit] > 0) {
            ballVelX[unit] -= 22400 * frameStep >> 12;
            if (ballVelX[unit] < 0) {
                ballVelX[unit] = 0;
            }
            velocityToPolar(unit);
        }

        ballX[unit] = x;
        ballY[unit] = y;
    }

    // Reads the tile under the given position and applies its side effects; returns 0 when the tile is passable.
    private static int checkTile(int layerIndex, int px, int py, int unit) {
        // Cleared first so a stale nudge from an earlier tile is never acted on.
        counter44 = 0;
        int tx = px + 32 >> 6;
        int ty = py + 32 >> 6;
        byte[] tile = new byte[1];
        decodeSpriteRow(layerIndex, ty, tx, tx + 1, tile, 0);
        byte type;
        // The boost flag lasts only while the unit stays on type 14 or type 1 tiles.
        if ((type = tile[0]) != 14 && type != 1 && flag12) {
            flag12 = false;
        }
        switch (type) {
            case 1:
                return 1;
            case 2:
            case 3:
            case 4:
                // Gate 0 at -1 with the unit not falling gives 9; at 1 gives 2; at 2 type 3 blocks
                // with a nudge; at 0 or below type 2 blocks. A falling unit at -1 drops through to
                // these later tests.
                if (flipperState[0] == -1 && ballVelY[unit] <= 0) {
                    return 9;
                }
                if (flipperState[0] == 1) {
                    return 2;
                }
                if (flipperState[0] == 2) {
                    if (type == 3) {
                        counter44 = -2;
                        return 10;
                    }
                    return 0;
                }
                if (type == 2 && flipperState[0] <= 0) {
                    counter44 = -1;
                    return 1;
                }
                return 0;
            case 5:
            case 6:
            case 7:
                if (flipperState[1] == -1 && ballVelY[unit] <= 0) {
                    return 8;
                }
                if (flipperState[1] == 1) {
                    return 3;
                }
                if (flipperState[1] == 2) {
                    if (type == 6) {
                        counter44 = 2;
                        return 10;
                    }
                    return 0;
                }
                if (type == 5 && flipperState[1] <= 0) {
                    counter44 = 1;
                    return 1;
                }
                return 0;
            case 13:
                // An upward pass over type 13 can trigger a jump unless one of the lock flags is
                // set or tableMode is 1.
                if (!flag44 && ballVelY[unit] < 0 && !flag45 && !flag37 && tableMode != 1) {
                    needsRedraw = true;
                    setState(9);
                }
                counter43 = 0;
                // The first upward contact pushes the unit back three tiles on each axis; flag13
                // then stays set until a type 50 tile clears it.
                if (ballVelY[unit] <= 0 && !flag13) {
                    if (sprite2.ended) {
                        sprite2.setAnimation(119);
                    }
                    ballX[unit] -= 192;
                    ballY[unit] -= 192;
                    flag13 = true;
                    return 0;
                }
                // A falling unit is moved to layer 3 and blocked.
                if (ballVelY[unit] > 0) {
                    table11[unit] = 1;
                    table12[unit] = 3;
                    flag13 = true;
                    return 1;
                }
                return 0;
            case 14:
                // Turns the angle by 40 once per stay on these tiles, while moving up.
                if (!flag12 && ballVelY[unit] < 0) {
                    flag12 = true;
                    ballAngle[unit] += 40;
                    polarToVelocity(unit);
                }
                return 0;
            case 21:
                if (tableMode != 1 && !barDrawn) {
                    sprite3.setAnimation(4);
                    barDrawn = true;
                }
                return 0;
            case 28:
                // Passable only when moving up faster than 3840; otherwise it blocks.
                if (ballVelY[unit] < -3840) {
                    if (sprite2.ended) {
                        sprite2.setAnimation(117);
                    }
                    return 0;
                }
                return 1;
            case 49:
                // Enters state 10 once; updateUnit returns at once while in that state.
                if (brakeMode != 10 && brakeMode != 8) {
                    setState(10);
                    counter129 = 0;
                }
                return 0;
            default:
                if (type == 32 || type == 33) {
                    polarToVelocity(unit);
                }
                if (type >= 8) {
                    if (type == 8) {
                        table11[unit] = 0;
                        table12[unit] = 0;
                    } else if (type == 10) {
                        // While the hole holds its award (counter88 1) the ball stays on layer 1.
                        table11[unit] = 1;
                        if (counter88 == 1) {
                            table12[unit] = 1;
                        } else {
                            table12[unit] = 2;
                        }
                    } else if (type == 9) {
                        table11[unit] = 1;
                        table12[unit] = 1;
                    } else {
                        if (type != 11) {
                            // By default a tile is queued only while progress[2] is 0; type 31
                            // overrides this either way.
                            boolean record = table10[2] == 0;
                            counter20 = 0;
                            switch (type) {
                                case 30:
                                case 63:
                                    counter20 = 6;
                                    exitSide = type == 63 ? 0 : 1;
                                    break;
                                case 31:
                                    if (flag38 && (tableMode == 0 || tableMode == 10)) {
                                        record = false;
                                        counter20 = 0;
                                        break;
                                    }
                                    record = true;
                                    counter20 = 5;
                                    break;
                                case 43:
                                    if (!flag39 && table10[2] == 0) {
                                        counter20 = 7;
                                        break;
                                    }
                                    counter20 = 0;
                                    break;
                                case 50:
                                    flag13 = false;
                                    break;
                                case 57:
                                case 58:
                                case 59:
                                    counter20 = 4;
                                    break;
                                default:
                                    break;
                            }
                            // queue a command with the unit and the tile type; bit 0x1000 marks a repeated tile
                            if (record && counter137 < 16) {
                                int command;
                                if (chars[unit] != type) {
                                    chars[unit] = (char) type;
                                    command = unit << 8;
                                } else {
                                    command = 0x1000 | unit << 8;
                                }
                                shortTable3[counter137++] = (short) (command | (char) type);
                            }
                            // Codes 4 to 7 from counter20 are seen as blocking by updateUnit; 0
                            // is passable.
                            return counter20;
                        }
                        // Type 11 moves the unit to layer 3 without queuing a command.
                        table11[unit] = 1;
                        table12[unit] = 3;
                    }
                }
                // Any tile reaching here that is not type 21 ends the special animation started on
                // a type 21 tile.
                if (tableMode != 1 && type != 21 && barDrawn) {
                    sprite3.setAnimation(0);
                    barDrawn = false;
                }
                return 0;
        }
    }

    // Sums the directions of the blocking tiles in the 5x5 area around the tile into steer_x and steer_y.
    private static void computeSteer(int layerIndex, int tileX, int tileY) {
        // Reads the 5x5 block row by row, five bytes per row, so the centre tile lands at index
        // 12.
        byte[] area = new byte[25];
        for (int row = 0; row < 5; row++) {
            decodeSpriteRow(layerIndex, tileY - 2 + row, tileX - 2, tileX + 2 + 1, area, row * 5);
        }
        counter140 = 0;
        counter141 = 0;
        for (int dy = -2; dy < 3; dy++) {
            for (int dx = -2; dx < 3; dx++) {
                byte t = area[12 + dx + dy * 5];
                // Which tile types count as blocking depends on easyMode; the centre tile itself
                // is never counted.
                if ((dx != 0 || dy != 0) && (t == 1 || !easyMode && t == counter138
                        || !easyMode && t == counter139
                        || easyMode && (t == 5 || t == 2)
                        || t == 57 || t == 58 || t == 59
                        || t == 31 || t == 63 || t == 30
                        || t == 28 || t == 43)) {
                    // Weight falls with Manhattan distance: 4 for edge neighbours down to 1 for
                    // the far corners; e.g. one blocking tile at dx=1, dy=0 gives steer_x -4,
                    // steer_y 0, a push to the left.
                    int weight = 5 - (Math.abs(dx) + Math.abs(dy));
                    counter140 += -weight * (dx > 0 ? 1 : dx == 0 ? 0 : -1);
                    counter141 += -weight * (dy > 0 ? 1 : dy == 0 ? 0 : -1);
                }
            }
        }
    }

    /*
     * Runs a game canvas whose code and state are mostly static, so every method reads and writes the
     * same shared fields instead of passing values. loadStage is called with rising stage numbers to
     * fill the image slots, cell paths and run-length animation tables from pack streams, and it
     * redraws a progress bar after each step. unloadAll releases the same data. drawScene draws each
     * layer through drawLayer, drawCells and the entity drawers. projectOnPath and computeHit place
     * entities along path segments, and scrollMap pans the view and shifts every entity.
     */

    /**
     * Runs one step of resource loading and draws the progress bar.
     * Returns 0 while more steps follow, 1 when loading is done and -1 on failure.
     */
    private static int loadStage(int stage) {
        // State 82 keeps the animation tables already in memory: case 4 then reads only the count,
        // and case 9 skips loadResources.
        boolean skipLoad = (nextState2 == 82);
        switch (stage) {
            case 0:
                if (loadImage("/SPRITE.pak", 0, 0, 0) < 0) {
                    return -1;
                }
                initAnimations();
                break;
            case 1:
                if (loadImage("/SPRITE.pak", 1, 1, 0) < 0) {
                    return -1;
                }
                loadEntity(10, 0);
                sprite5.sheetIndex = 10;
                sprite5.imageIndex = 1;
                break;
            case 2:
                loadImage("/SPRITE.pak", 2, 2, 0);
                break;
            case 3:
                openPak("/SPRITE.pak");
                seekEntry(4);
                try {
                    // Counts are single unsigned bytes (0..255); the layout is a cell count, then
                    // per cell a path count, then per path a byte length followed by that many
                    // bytes.
                    counter154 = (byte) stream.read() & 0xff;
                    layers = new byte[counter154][][];
                    for (counter168 = 0; counter168 < counter154; counter168++) {
                        int subCount = (byte) stream.read() & 0xff;
                        layers[counter168] = new byte[subCount][];
                        for (counter169 = 0; counter169 < subCount; counter169++) {
                            int byteCount = (byte) stream.read() & 0xff;
                            if (byteCount != 0) {
                                layers[counter168][counter169] = new byte[byteCount];
                                for (counter171 = 0; counter171 < byteCount; counter171++) {
                                    layers[counter168][counter169][counter171] = (byte) stream.read();
                                }
                            } else {
                                // A zero length stores a null path, so readers of layers must
                                // allow null entries.
                                layers[counter168][counter169] = null;
                            }
                        }
                    }
                } catch (Exception e) {
                }
                // The per-cell flag arrays are sized from counter154 after the read, so they always
                // match layers in length.
                switches11 = new boolean[counter154];
                switches12 = new boolean[counter154];
                buffer15 = new byte[counter154];
                closePak();
                System.gc();
                break;
            case 4:
                try {
                    openPak("/ANIM.pak");
                    seekEntry(1);
                    // All pack values are 16-bit little endian: the low byte comes first, then the
                    // high byte shifted by 8.
                    counter142 = ((stream.read() & 0xff)) | (((stream.read() & 0xff)) << 8);
                    if (!skipLoad) {
                        if (table21 != null) {
                            table21 = null;
                        }
                        table21 = new int[counter142];
                        if (table22 != null) {
                            table22 = null;
                        }
                        table22 = new int[counter142];
                        if (table23 != null) {
                            table23 = null;
                        }
                        table23 = new int[counter142];
                        if (table24 != null) {
                            table24 = null;
                        }
                        table24 = new int[counter142];
                        if (matrix1 != null) {
                            matrix1 = null;
                        }
                        matrix1 = new int[counter142][];
                        if (grid1 != null) {
                            grid1 = null;
                        }
                        grid1 = new byte[counter142][];
                        for (
                                int frame = 0; frame < counter142; frame++) {
                            // The offsets are cast to short so that they can be negative, whereas
                            // table21, table22 and both counts stay unsigned (0..65535).
                            short shortX = (short) ((stream.read() & 0xff) | (((stream.read() & 0xff)) << 8));
                            table23[frame] = shortX;
                            short shortY = (short) ((stream.read() & 0xff) | (((stream.read() & 0xff)) << 8));
                            table24[frame] = shortY;
                            table21[frame] = (stream.read() & 0xff) | (((stream.read() & 0xff)) << 8);
                            table22[frame] = (stream.read() & 0xff) | (((stream.read() & 0xff)) << 8);
                            int offsetCount = (stream.read() & 0xff) | (((stream.read() & 0xff)) << 8);
                            int dataLen = (stream.read() & 0xff) | (((stream.read() & 0xff)) << 8);
                            if (matrix1[frame] != null) {
                                matrix1[frame] = null;
                            }
                            // Each frame record holds the two offsets, two more values, the count
                            // of row-start offsets and the data length, then the row offsets and
                            // then the run-length bytes that decodeSpriteRow walks.
                            matrix1[frame] = new int[offsetCount];
                            for (int j = 0; j < offsetCount; j++) {
                                int value = (stream.read() & 0xff) | (((stream.read() & 0xff)) << 8);
                                matrix1[frame][j] = value;
                            }
                            if (grid1[frame] != null) {
                                grid1[frame] = null;
                            }
                            grid1[frame] = new byte[dataLen];
                            readFully(grid1[frame], 0, dataLen);
                        }
                    }
                    closePak();
                } catch (Exception e) {
                    return -1;
                }
                break;
            case 5:
                loadEntity(1, 2);
                loadEntity(8, 10);
                loadEntity(9, 11);
                break;
            case 6:
                sprite3.sheetIndex = 8;
                sprite3.imageIndex = 17;
                sprite3.setAnimation(0);
                sprite7.sheetIndex = 1;
                sprite7.imageIndex = 2;
                if (flipperState != null) {
                    flipperState = null;
                }
                flipperState = new int[2];
                break;
            case 7:
                if (buffer8 != null) {
                    buffer8 = null;
                }
                buffer8 = new byte[3];
                if (buffer9 != null) {
                    buffer9 = null;
                }
                buffer9 = new byte[3];
                if (buffer11 != null) {
                    buffer11 = null;
                }
                buffer11 = new byte[3];
                if (buffer10 != null) {
                    buffer10 = null;
                }
                buffer10 = new byte[3];
                break;
            case 8:
                break;
            case 9:
                if (!skipLoad) {
                    loadResources(1);
                }
                break;
            case 10:
                loadImage("/SPRITE.pak", 17, 11, 0);
                loadImage("/SPRITE.pak", 18, 12, 0);
                break;
            case 11:
                sprite8.sheetIndex = 9;
                sprite8.imageIndex = 18;
                break;
            default:
                clearImage(13);
                clearImage(14);
                System.gc();
                return 1;
        }
        graphics.setColor(0x86BD15);
        // The progress bar grows to 217 pixels by stage 9; for stage 4, 1024 * 4 / 9 = 455, then
        // 455 * 217 = 98735, and 98735 / 1024 = 96 pixels wide.
        graphics.fillRect(0, 270, (1024 * stage / 9 * 217) / 1024, 2);
        clipFullScreen();
        // Images 13 and 14 are drawn on top at every step, and the default case frees them once
        // loading ends.
        graphics.drawImage(images[13], 120, 73, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(images[14], 220, 190, Graphics.TOP | Graphics.RIGHT);
        System.gc();
        return 0;
    }

    /**
     * Undoes loadStage: it frees the image indices 0, 1, 2, 17 and 18 that were passed as
     * loadImage's second argument, the sprites set up by setSprite, and every table read from the
     * packs. Afterwards counter130 is 1.
     */
    private static void unloadAll() {
        int i;
        clearImage(0);
        clearImage(1);
        clearImage(2);
        clearImage(18);
        clearImage(17);
        table21 = null;
        table22 = null;
        table23 = null;
        table24 = null;
        if (matrix1 != null) {
            for (i = 0; i < matrix1.length; i++) {
                matrix1[i] = null;
            }
            matrix1 = null;
            // grid1 is walked only inside the matrix1 check, which relies on
            // loadStage case 4 allocating both arrays together.
            for (i = 0; i < grid1.length; i++) {
                grid1[i] = null;
            }
            grid1 = null;
        }
        unloadEntity(1);
        unloadEntity(8);
        unloadEntity(9);
        unloadEntity(10);
        flipperState = null;
        if (layers != null) {
            for (int i2 = 0; i2 < layers.length; i2++) {
                // Each layers entry is non-null here because case 3 always allocates every
                // cell's array; only the inner paths may be null.
                for (int j = 0; j < layers[i2].length; j++) {
                    layers[i2][j] = null;
                }
                layers[i2] = null;
            }
            layers = null;
        }
        counter154 = 0;
        switches11 = null;
        switches12 = null;
        buffer15 = null;
        counter130 = 1;
        System.gc();
    }

    /**
     * Layer 0 draws the background image and returns. For any other layer, each entity whose
     * table11 is 0 gets an 18 by 18 box clipped around it, and tile animations are drawn on
     * the 71 by 89 pixel grid lines near it. The method leaves its snapping results in counter143,
     * counter144, counter145, counter146, flag82 and flag83.
     */
    private static void drawLayer(int layer) {
        int tileY;
        clipPlayArea();
        if (layer == 0) {
            graphics.drawImage(images[0], (0 - scrollX) + 12 + 1, (0 - scrollY) + 34 + 2, 20);
            return;
        }
        for (int i = 0; i < ballsInPlay; i++) {
            if (table11[i] == 0) {
                clipPlayArea();
                // Both expressions centre the 18 pixel box on the entity's rounded pixel: it
                // starts 9 pixels before it, with the scroll and the play-area origin applied.
                int left = (((((ballX[i] + 32) >> 6) - scrollX) + 12) + 1) - 9;
                int top = (((((ballY[i] + 32) >> 6) - scrollY) + 34) + 2) - 9;
                int clipH = 18;
                // When the box starts above the play area at y 34, the clip height shrinks; e.g.
                // top 30 gives clipH 14 and top 34. A box that lies wholly above is skipped.
                if (top < 34) {
                    clipH -= 34 - top;
                    if (clipH < 0) {
                        continue;
                    }
                    top = 34;
                }
                graphics.clipRect(left, top, 18, clipH);
                counter143 = ((ballX[i] + 32) >> 6) / 71;
                counter144 = ((ballY[i] + 32) >> 6) / 89;
                // Chooses the nearer vertical grid line, with ties going right; e.g. pixel x 100
                // gives counter143 1, and |142 - 100| = 42 > |71 - 100| = 29, so flag82 is false and
                // counter145 is 71.
                if (Math.abs(((counter143 + 1) * 71) - ((ballX[i] + 32) >> 6)) <= Math.abs((counter143 * 71) - ((ballX[i] + 32) >> 6))) {
                    flag82 = true;
                    tileY = counter143 + 1;
                } else {
                    flag82 = false;
                    tileY = counter143;
                }
                counter145 = tileY * 71;
                Math.abs(((counter144 + 1) * 89) - ((ballY[i] + 32) >> 6));
                Math.abs((counter144 * 89) - ((ballY[i] + 32) >> 6));
                if (Math.abs(((counter144 + 1) * 89) - ((ballY[i] + 32) >> 6)) <= Math.abs((counter144 * 89) - ((ballY[i] + 32) >> 6))) {
                    flag83 = true;
                    tileY = counter144 + 1;
                } else {
                    flag83 = false;
                    tileY = counter144;
                }
                counter146 = tileY * 89;
                // The entity counts as near a grid line when it lies within clipH / 2 pixels of
                // it, which is 9 for an unclipped box.
                boolean inX = ((ballX[i] + 32) >> 6) >= counter145 - (clipH / 2) && ((ballX[i] + 32) >> 6) <= counter145 + (clipH / 2);
                boolean inY = ((ballY[i] + 32) >> 6) >= counter146 - (clipH / 2) && ((ballY[i] + 32) >> 6) <= counter146 + (clipH / 2);
                if (inX && inY) {
                    // Animation indices are row * 3 + column; the counter143 < 2 and counter144 < 3
                    // checks keep the neighbouring tile inside three columns and four rows.
                    if (flag82 && counter143 < 2) {
                        sprite5.setAnimation(0 + (counter144 * 3) + counter143 + 1);
                        sprite5.drawWithOptionalClip(((81 - scrollX) + 12) + 1, ((205 - scrollY) + 34) + 2 + 1, true);
                    } else if (!flag82 && counter143 > 0) {
                        sprite5.setAnimation(0 + (counter144 * 3) + counter143 - 1);
                        sprite5.drawWithOptionalClip(((81 - scrollX) + 12) + 1, ((205 - scrollY) + 34) + 2 + 1, true);
                    }
                    if (flag83 && counter144 < 3) {
                        sprite5.setAnimation(0 + ((counter144 + 1) * 3) + counter143);
                        sprite5.drawWithOptionalClip(((81 - scrollX) + 12) + 1, ((205 - scrollY) + 34) + 2 + 1, true);
                    } else if (!flag83 && counter144 > 0) {
                        sprite5.setAnimation(0 + ((counter144 - 1) * 3) + counter143);
                        sprite5.drawWithOptionalClip(((81 - scrollX) + 12) + 1, ((205 - scrollY) + 34) + 2 + 1, true);
                    }
                } else if (inX) {
                    if (flag82 && counter143 < 2) {
                        sprite5.setAnimation(0 + (counter144 * 3) + counter143 + 1);
                        sprite5.drawWithOptionalClip(((81 - scrollX) + 12) + 1, ((205 - scrollY) + 34) + 2 + 1, true);
                    } else if (!flag82 && counter143 > 0) {
                        sprite5.setAnimation(0 + (counter144 * 3) + counter143 - 1);
                        sprite5.drawWithOptionalClip(((81 - scrollX) + 12) + 1, ((205 - scrollY) + 34) + 2 + 1, true);
                    }
                } else if (inY) {
                    if (flag83 && counter144 < 3) {
                        sprite5.setAnimation(0 + ((counter144 + 1) * 3) + counter143);
                        sprite5.drawWithOptionalClip(((81 - scrollX) + 12) + 1, ((205 - scrollY) + 34) + 2 + 1, true);
                    } else if (!flag83 && counter144 > 0) {
                        sprite5.setAnimation(0 + ((counter144 - 1) * 3) + counter143);
                        sprite5.drawWithOptionalClip(((81 - scrollX) + 12) + 1, ((205 - scrollY) + 34) + 2 + 1, true);
                    }
                }
                // The entity's own tile is always drawn last, over any neighbouring tile drawn
                // above.
                sprite5.setAnimation(0 + (counter144 * 3) + counter143);
                sprite5.drawWithOptionalClip(((81 - scrollX) + 12) + 1, ((205 - scrollY) + 34) + 2 + 1, true);
            }
        }
    }

    /** Decodes the run-length encoded pixels of one sprite row between x0 and x1 into out. */
    private static void decodeSpriteRow(int sprite, int row, int x0, int x1, byte[] out, int off) {
        if (row >= 362) {
            for (int k = 0; k < x1 - x0; k++) {
                out[off + k] = 0;
            }
            return;
        }
        int rel0 = x0 - table23[sprite];
        int rel1 = x1 - table23[sprite];
        int rowIdx = row - table24[sprite];
        int ptr = matrix1[sprite][rowIdx] + 1;
        int value = grid1[sprite][ptr] & 0xff;
        int run = 1;
        int next;
        // Skips runs that end before rel0; e.g. pairs (3, A) and (1, B) with rel0 5 give next 4,
        // then ptr moves to the second pair, run 2 and next 6, so colour B is used first.
        while ((next = value + run) < rel0) {
            ptr += 2;
            run = (grid1[sprite][ptr] & 0xff) + 1;
            value = next;
        }
        int end = off + rel1 - rel0;
        // limit is the output index where the current run ends; each time pos passes it, the next
        // pair supplies a new run length and colour.
        int limit = off + next - rel0;
        byte color = grid1[sprite][ptr + 1];
        for (int pos = off; pos < end; pos++) {
            if (pos > limit) {
                ptr += 2;
                limit += (grid1[sprite][ptr] & 0xff) + 1;
                color = grid1[sprite][ptr + 1];
            }
            out[pos] = color;
        }
    }

    private static void drawEntity(int entity) {
        drawCursorEntity(entity, false);
    }

    /**
     * Keeps the icon animation in step with counter67, then draws the icon at the fixed map point
     * (81, 205) and, unless skipDraw is set, the effect sprite at the entity.
     */
    private static void drawCursorEntity(int entity, boolean skipDraw) {
        if (counter67 != iconShownMode) {
            // Mode 4 maps to animation 124; modes 0 to 3 map to 121 + mode.
            sprite7.setAnimation(counter67 == 4 ? 124 : 121 + counter67);
            iconShownMode = counter67;
        }
        // Mode 1 plays its animation once, then the icon falls back to mode 0 and animation 121.
        if (counter67 == 1 && sprite7.ended) {
            sprite7.setAnimation(121);
            counter67 = 0;
            iconShownMode = 0;
        }
        // Mode 4 repeats animation 124 counter68 more times, then switches to mode 2; iconShownMode
        // stays 4, so the next call starts animation 123 again and sets iconShownMode to 2.
        if (counter67 == 4 && sprite7.ended) {
            if (counter68 > 0) {
                sprite7.setAnimation(124);
                counter68--;
            } else {
                counter67 = 2;
                sprite7.setAnimation(123);
            }
        }
        if (sprite7.animIndex < 121) {
            sprite7.setAnimation(121);
        }
        if (ballSpeed[entity] == 0) {
            sprite3.setFrameOffset(0);
        }
        clipPlayArea();
        // Modes 0 and 1 draw the icon under the effect sprite; higher modes draw it on top.
        if (counter67 <= 1) {
            sprite7.drawAt(((81 - scrollX) + 12) + 1, ((205 - scrollY) + 34) + 2);
            if (!skipDraw) {
                sprite3.drawAt(((((ballX[entity] + 32) >> 6) - scrollX) + 12) + 1, ((ballY[entity] + 32) >> 6) - scrollY + 34 + 2);
                return;
            }
            return;
        }
        if (!skipDraw) {
            sprite3.drawAt(((((ballX[entity] + 32) >> 6) - scrollX) + 12) + 1, (((ballY[entity] + 32) >> 6) - scrollY) + 34 + 2);
        }
        sprite7.drawAt(((81 - scrollX) + 12) + 1, ((205 - scrollY) + 34) + 2);
    }

    private static void drawScene(boolean flag) {
        // In demo mode the play area (216 by 252 at 12, 34) is cleared to black whenever no
        // background is due this frame.
        if (flag70 && !flag71) {
            graphics.setColor(0);
            graphics.fillRect(12, 34, 216, 252);
        }
        if (ballsInPlay == 0 || state != 47) {
            resetFlags();
        }
        for (int layer = 0; layer < counter133; layer++) {
            if (state != 80 && layer == 1) {
                // counter9 is scaled so that 1000 maps to 256 and then shaped by computeCurve; if
                // that returned 128, counter19 would become 22400 and the arrow would sit 6
                // pixels lower.
                counter168 = (counter9 << 8) / 1000;
                counter168 = computeCurve(counter168, 8);
                counter19 = 44800 * counter168 >> 8;
                counter168 = (counter168 * 12) >> 8;
                arrowSprite.drawSprite((81 - scrollX + 12) + 1, (205 - scrollY + 34) + 2 + counter168, 1, 2, 8, 0);
            }
            // In demo mode the layers are drawn only when flag71 is set, and it is cleared
            // again at once, so the background appears once for each time it is set.
            if (!flag70 || flag71) {
                drawLayer(layer);
                flag71 = false;
            }
            clipPlayArea();
            drawCells(layer);
            // With no cards, layer 0 still shows the icon through drawCursorEntity, with the
            // effect sprite suppressed.
            if (ballsInPlay == 0 && layer == 0) {
                drawCursorEntity(0, true);
            } else {
                for (int entity = 0; entity < ballsInPlay; entity++) {
                    if (table11[entity] != layer) {
                        continue;
                    }
                    // flag decides whether entity effect sprites are drawn; with false only the
                    // icon is drawn.
                    if (flag) {
                        drawEntity(entity);
                    } else {
                        drawCursorEntity(entity, true);
                    }
                }
            }
        }
        // The arrow is drawn after every layer, so it overlaps them until its animation ends.
        if (!sprite2.ended) {
            sprite2.drawAt(((81 - scrollX) + 12) + 1, ((205 - scrollY) + 34) + 2);
        }
    }

    /** Projects an entity onto the given path segment and stores where it lies along it. */
    private static void projectOnPath(int segment, int entity) {
        int startX = table25[segment * 2 + 0];
        int startY = table25[segment * 2 + 1];
        int angle = 22;
        if (segment != 0) {
            angle = 106;
        }
        int endX = startX + 39 * cosLookup(angle);
        int endY = startY + 39 * sinLookup(angle);
        computeHit(ballX[entity], ballY[entity], startX, startY, endX, endY, segment);
        buffer6[entity] = (byte) counter147;
        buffer7[entity] = (byte) segment;
    }

    /**
     * Projects (px, py) onto the segment from (x0, y0) to (x1, y1), with coordinates scaled by 4
     * and products shifted right by 8 to stay within int range. The segment's squared length after
     * that shift must not be zero, or the division throws.
     */
    private static void computeHit(int px, int py, int x0, int y0, int x1, int y1, int segment) {
        int startX = x0 << 2;
        int startY = y0 << 2;
        int endX = x1 << 2;
        int endY = y1 << 2;
        int pointX = px << 2;
        int pointY = py << 2;
        int[] dir = {endX - startX, endY - startY};
        int[] rel = {startX - pointX, startY - pointY};
        // position of the point's projection along the segment, 0..256
        int t;
        // E.g. a segment from (0, 0) to (100, 0) with point (50, 0) scales to dir (400, 0) and rel
        // (-200, 0); -80000 >> 8 = -313, times 256 gives -80128, and 80128 / 625 = 128.
        if ((t = -((dir[0] * rel[0] >> 8) + (dir[1] * rel[1] >> 8) << 8) / ((dir[0] * dir[0] >> 8) + (dir[1] * dir[1] >> 8)))
                > 256) {
            t = 256;
        }
        if (t < 0) {
            t = 0;
        }
        counter147 = t;
        // At t = 256 the hit point and both colours keep their earlier values; only a projection
        // short of the segment end updates them.
        if (t >= 0 && t < 256) {
            counter150 = startX + ((t * dir[0]) >> 8);
            counter151 = startY + ((t * dir[1]) >> 8);
            // Interpolates between the pairs at index segment and segment + 3, so table2
            // needs at least (segment + 4) * 2 entries.
            int l5 = table2[segment * 2 + 0];
            int i6 = table2[segment * 2 + 1];
            int k5 = table2[(segment + 3) * 2 + 0];
            int k6 = table2[(segment + 3) * 2 + 1];
            counter148 = l5 + (((i6 - l5) * t) >> 8);
            counter149 = k5 + (((k6 - k5) * t) >> 8);
        }
    }

    /**
     * dir -1, 1 or any other value picks a pan direction of -1, 1 or 0 with equal limits. After
     * the pause, unless easyMode is set, every entity's target moves by 5120 (20 in 8-bit fixed
     * point) and toPolar recomputes it.
     */
    private static void scrollMap(int dir) {
        int rangeA;
        int rangeB;
        int rangeC;
        int dirX;
        if (dir == -1) {
            rangeA = 10;
            rangeB = 1;
            rangeC = 100;
            dirX = -1;
        } else if (dir == 1) {
            rangeA = 10;
            rangeB = 1;
            rangeC = 100;
            dirX = 1;
        } else {
            rangeA = 10;
            rangeB = 1;
            rangeC = 100;
            dirX = 0;
        }
        setPanLimits(rangeA, rangeB, rangeC, dirX);
        vibrate(200);
        if (easyMode) {
            return;
        }
        if (dir == -1) {
            for (int idx = 0; idx < ballsInPlay; idx++) {
                ballVelY[idx] -= 20 << 8;
                ballVelX[idx] -= 20 << 8;
                velocityToPolar(idx);
            }
        } else if (dir == 1) {
            for (int idx = 0; idx < ballsInPlay; idx++) {
                ballVelY[idx] -= 20 << 8;
                // Only dir -1 or 1 also moves the accumulator, by 5120 in the matching direction;
                // other values leave it alone.
                ballVelX[idx] += 20 << 8;
                velocityToPolar(idx);
            }
        } else {
            for (int idx = 0; idx < ballsInPlay; idx++) {
                ballVelY[idx] -= 20 << 8;
                velocityToPolar(idx);
            }
        }
        time6 = 0;
        tiltCount++;
        // The checks test for exact equality, so flag84 is set only on the second scroll and
        // flag85 only on the third, until counter is reset elsewhere.
        if (tiltCount == 2) {
            flag84 = true;
        }
        if (tiltCount == 3) {
            flag85 = true;
        }
    }

    /*
     * Runs per-frame game state for a canvas game: up to four moving entities kept in parallel static
     * arrays, a grid of indicator cells with per-cell blink states, animated paths that light cells in
     * phases, and a camera that follows the entities with optional shake. Entities are added with
     * addEntry, and removals are queued and applied together by removeQueued so indices stay stable
     * while the arrays are being walked. advanceFrame must run before drawCells each frame, because it
     * rebuilds the lit-path bits that drawCells reads. Strings come from a packed text resource, and
     * save data lives in the first record of a record store.
     */

   private static void addEntry(int layer, int entryY, int x, int y, int i, int a) {
      // The capacity is four entities; any further adds are dropped silently.
      if (ballsInPlay >= 4) {
         return;
      } else {
         int idx = ballsInPlay;
         table11[ballsInPlay] = layer;
         table12[idx] = entryY;
         ballX[idx] = x;
         ballY[idx] = y;
         ballSpeed[idx] = i;
         ballAngle[idx] = a;
         // Runs after all fields are stored but before ballsInPlay grows, so it works on the fully
         // filled slot idx.
         polarToVelocity(idx);
         ++ballsInPlay;
      }
   }

   private static void queueRemoval(int i) {
      // Only a repeat of the most recently queued index is ignored; the same index queued again
      // later is still added.
      if (counter135 > 0 && table19[counter135 - 1] == i) {
         return;
      } else {
         table19[counter135++] = i;
      }
   }

   private static void removeQueued() {
      for (int i = 0; i < counter135; ++i) {
         int k;
         // Swap-with-last removal: the last live entity is copied into slot k. For example, with
         // ballsInPlay 3, removing 0 moves entry 2 into slot 0 and leaves ballsInPlay at 2. If k is
         // already the last slot, only the count shrinks.
         if ((k = table19[i]) < ballsInPlay - 1) {
            table11[k] = table11[ballsInPlay - 1];
            table12[k] = table12[ballsInPlay - 1];
            ballX[k] = ballX[ballsInPlay - 1];
            ballY[k] = ballY[ballsInPlay - 1];
            ballSpeed[k] = ballSpeed[ballsInPlay - 1];
            ballAngle[k] = ballAngle[ballsInPlay - 1];
            ballVelX[k] = ballVelX[ballsInPlay - 1];
            ballVelY[k] = ballVelY[ballsInPlay - 1];
         }
         --ballsInPlay;
      }
      counter135 = 0;
   }

   private void readNextFlag(int cell) {
      // An unset row (-1), a row out of range or a used-up row picks a random row and starts again
      // from its first byte.
      if (this.value6 == -1 || this.value6 >= stepPatterns[cell].length || this.value7 >= stepPatterns[cell][this.value6].length) {
         this.value6 = randomRange(0, stepPatterns[cell].length);
         this.value7 = 0;
         this.readNextFlag(cell);
      } else {
         int flag = stepPatterns[cell][this.value6][this.value7];
         ++this.value7;
         // 0 means no spawn, 1 targets the left column, and any other value targets the right.
         if (flag == 0) {
            return;
         }

         int k = 0;
         int[] column = flag == 1 ? this.slots1 : this.slots2;

         for (k = 0; k < column.length && column[k] >= 0; ++k) {
            ;
         }

         // When every slot in the column is taken, the flag is used up without effect.
         if (k < column.length) {
            column[k] = 0;
         }
      }
   }

   private static void markState3(int i) {
      cellStates[i] = 3;
   }

   private static void markState8(int i) {
      cellStates[i] = 8;
   }

   private static void markState5(int i) {
      cellStates[i] = 5;
   }

   private static void markState9(int i) {
      cellStates[i] = 9;
   }

   private static void markState1(int i) {
      cellStates[i] = 1;
   }

   private static void markState2(int i, int j) {
      cellStates[i] = 2;
      buffer12[i] = (byte)j;
   }

   private static void markState4(int i) {
      cellStates[i] = 4;
   }

   private static void markState7(int i) {
      // Skips the restart when the cell is already in state 7, so the shared sprite5
      // animation is not reset every call.
      if ((cellStates[i] & 7) != 7) {
         sprite5.sheetIndex = 1;
         sprite5.imageIndex = 2;
         sprite5.setAnimation(i);
         cellStates[i] = 7;
      }
   }

   private static void resetCells() {
      // Only cells 9 to 115 are reset; cells 0 to 8 keep their state, flags and values.
      for (int i = 9; i < 116; ++i) {
         cellStates[i] = 4;
         buffer14[i] = 64;
         buffer12[i] = 0;
      }

      for (int i = 0; i < counter154; ++i) {
         switches11[i] = false;
         buffer15[i] = 0;
      }

   }

   private static void activateCell(int cell) {
      if (!switches11[cell]) {
         switches11[cell] = true;
         buffer15[cell] = 0;
         setCellFlags(cell, 128);
      }
   }

   private static void advanceFrame() {
      time26 += frameMillis;
      // Phase steps are keyed to 100-time-unit buckets, so paths advance at most once per bucket
      // whatever the frame rate. For example, times 1234 and 1299 share key 12, and 1300 gives 13
      // and one step.
      long time = time4 / 100L;
      boolean shouldUpdate = false;

      if (time != time25) {
         shouldUpdate = true;
         time25 = time;
      }

      // Keeps only bits 128 and 64 on cells 0 to 80, clearing the lit bit 32 so it can be rebuilt
      // from the current phases. counter168 is a shared static counter, which setCellFlags also
      // uses.
      for (counter168 = 0; counter168 < 81; ++counter168) {
         buffer14[counter168] &= 192;
      }

      for (int cell = 0; cell < counter154; ++cell) {
         if (switches11[cell]) {
            int frameCount = layers[cell].length;
            int frameIndex = buffer15[cell];
            if (layers[cell][frameIndex] != null) {
               int k;
               int j = layers[cell][frameIndex].length;
               for (counter168 = 0; counter168 < j; ++counter168) {
                  if ((k = layers[cell][frameIndex][counter168]) >= 0) {
                     buffer14[k] |= 32;
                  }
               }
            }
            if (shouldUpdate) {
               ++buffer15[cell];
            }
            // Wraps the phase after the last frame so the path loops.
            if (buffer15[cell] >= frameCount) {
               buffer15[cell] = 0;
            }
         }
      }

   }

   private static void setCellFlags(int cell, int flags) {
      int frameCount = layers[cell].length;

      // Writes the flags byte to every cell in every phase of the path. Both loop counters are
      // static fields shared with advanceFrame.
      for (counter168 = 0; counter168 < frameCount; ++counter168) {
         if (layers[cell][counter168] != null) {
            int j = layers[cell][counter168].length;
            for (counter169 = 0; counter169 < j; ++counter169) {
               int k;
               if ((k = layers[cell][counter168][counter169]) >= 0) {
                  buffer14[k] = (byte)flags;
               }
            }
         }
      }

   }

   private static void deactivateCell(int cell) {
      if (switches11[cell]) {
         setCellFlags(cell, 64);
         switches11[cell] = false;
         buffer15[cell] = 0;
      }
   }

   private static void drawCells(int set) {
      // The blink clock ticks every 50 time units.
      long time = time4 / 50L;
      clipPlayArea();
      int start;
      int end;
      // Set 0 draws cells 1 to 63 and set 1 draws cells 64 to 115.
      if (set == 0) {
         start = 1;
         end = 64;
      } else {
         start = 64;
         end = 116;
      }

      for (int cell = start; cell < end; ++cell) {
         // Cursor state wins over path flags, and path flags win over the plain state codes, so an
         // active path cell only draws when lit.
         if ((cellStates[cell] & 7) == 7) {
            sprite5.drawWithOptionalClip(0 + 81 - scrollX + 12 + 1, 205 - scrollY + 34 + 2, true);
         } else if ((buffer14[cell] & 128) != 0) {
            if ((buffer14[cell] & 32) != 0) {
               arrowSprite.drawSpriteWithClip(0 + 81 - scrollX + 12 + 1, 205 - scrollY + 34 + 2, 1, 2, cell, 0, true);
            }
         } else if (cellStates[cell] != 4) {
            if (cellStates[cell] == 6) {
               cellStates[cell] = 3;
            } else if (cellStates[cell] == 10) {
               cellStates[cell] = 5;
            } else {
               boolean draw = false;
               // A state-2 cell with value v is drawn for the first half of each 2v-tick period.
               // For example, v = 4 shows it for 4 ticks and hides it for the next 4.
               if (cellStates[cell] != 1 && cellStates[cell] != 8 && cellStates[cell] != 3 && cellStates[cell] != 5 && cellStates[cell] != 9 && (cellStates[cell] != 2 || time % (buffer12[cell] * 2) >= buffer12[cell])) {
                  draw = false;
               } else {
                  draw = true;
               }

               if (draw) {
                  arrowSprite.drawSprite(0 + 81 - scrollX + 12 + 1, 205 - scrollY + 34 + 2, 1, 2, cell, 0);
                  switch (cellStates[cell]) {
                     case 3:
                        cellStates[cell] = 4;
                        break;
                     case 5:
                        cellStates[cell] = 6;
                        break;
                     case 8:
                        cellStates[cell] = 3;
                        break;
                     case 9:
                        cellStates[cell] = 10;
                  }
               }
            }
         }
      }

      // The clip is left as this one-pixel strip, so later drawing needs its own clip.
      graphics.setClip(60, 286, 120, 1);
      graphics.setColor(0);
      graphics.fillRect(60, 286, 120, 1);
   }

   private static boolean resetCamera() {
      counter155 = counter156 = 110;
      return true;
   }

   private static void setCamera(int x1, int x2, int duration) {
      setPanLimits(x1, x2, duration, 0);
   }

   private static void setPanLimits(int panLimitX, int panLimitY, int duration, int mode) {
      time27 = frameStart + duration;
      counter157 = panLimitX;
      counter158 = panLimitY;
      counter159 = mode;
   }

   /**
    * Off the lift the view follows the balls: the lowest ball is kept inside a dead zone of the
    * view, and the view eases toward it. updateCamera then adds the shake.
    */
   private static void updateControls() {
      int target;
      int i;
      int diff;
      if (ballsInPlay > 0) {
         if (ballsInPlay > 1) {
            // ballY is rounded to the nearest multiple of 64 and scaled down. With several
            // entities, the largest value is followed.
            target = ballY[0] + 32 >> 6;
            for (i = 1; i < ballsInPlay; ++i) {
               target = Math.max(ballY[i] + 32 >> 6, target);
            }
         } else {
            target = ballY[0] + 32 >> 6;
         }

         // Keeps the target inside a dead zone from counter155+70 to counter155+182. For example, counter155 50 and
         // target 250 exceed 232, so counter155 moves by 18 to 68.
         if (target > counter155 + 252 - 70) {
            counter155 += target - (counter155 + 252 - 70);
         } else if (target < counter155 + 70) {
            counter155 += target - (counter155 + 70);
         }

         if (counter155 > 113) {
            counter155 = 113;
         } else if (counter155 < 2) {
            counter155 = 2;
         }

         // ease counter156 toward a weighted blend of counter155 and counter156, limited per frame
         int maxStep = 160 * frameStep >> 12;
         // Moves counter156 about 40% of the way toward counter155. For example, counter155 100 and counter156 50 give
         // target 69, a step of 19, capped at 160 when speed is 4096.
         target = counter155 * 102 + counter156 * 154 >> 8;
         if ((diff = target - counter156) < -maxStep) {
            diff = -maxStep;
         } else if (diff > maxStep) {
            diff = maxStep;
         }

         counter156 += diff;
      }
   }

   private static void updateCamera() {
      if (time4 < time27) {
         // Mode 0 shakes x both ways, mode 1 only right and mode -1 only left; y always shakes
         // both ways around counter156.
         if (counter159 == 0) {
            scrollX = 0 + randomRange(-counter157, counter157);
            scrollY = counter156 + randomRange(-counter158, counter158);
         } else if (counter159 == 1) {
            scrollX = 0 + randomRange(0, counter157);
            scrollY = counter156 + randomRange(-counter158, counter158);
         } else if (counter159 == -1) {
            scrollX = 0 + randomRange(-counter157, 0);
            scrollY = counter156 + randomRange(-counter158, counter158);
         }
      } else {
         scrollX = 0;
         scrollY = counter156;
      }

      if (scrollY < 0) {
         scrollY = 0;
      }

      if (scrollY > 109) {
         scrollY = 109;
      }
   }

   private static void loadResources(int bank) {
      openPak("/TEXT.pak");
      seekEntry(bank);

      try {
         // The count and each string length are 16-bit little-endian. For example, bytes 0x05 0x01
         // give 261.
         short count = (short)(stream.read() & 255 | (stream.read() & 255) << 8);
         // Releases the old strings before the new table is built.
         if (textBytes != null) {
            for (int i = 0; i < counter160; ++i) {
               textBytes[i] = null;
            }

            textBytes = (byte[][])null;
         }

         counter160 = count;
         if (textBytes != null) {
            textBytes = (byte[][])null;
         }

         textBytes = new byte[counter160][];

         int strLength;
         for (int i = 0; i < counter160; ++i) {
            strLength = (short)(stream.read() & 255 | (stream.read() & 255) << 8);
            if (textBytes[i] != null) {
               textBytes[i] = null;
            }

            textBytes[i] = new byte[strLength];
            readFully(textBytes[i], 0, strLength);
            new String(textBytes[i], "ISO8859_1");
         }
      } catch (Exception e) {
      }

      closePak();
      System.gc();
   }

   private static boolean clearSaveSlot(int slot) {
      RecordStore store = null;
      boolean cleared = true;

      try {
         RecordEnumeration enumeration = (store = RecordStore.openRecordStore("Mystery Mansion Pinball", true)).enumerateRecords(null, null, false);
         int recordId = enumeration.nextRecordId();
         byte[] record = store.getRecord(recordId);
         // Each slot takes 96 bytes starting at byte 45, and the first 87 are zeroed. For example,
         // slot 2 clears bytes 141 to 227 of the first record.
         int offset = 96 * (slot - 1) + 45;

         for (int i = 0; i < 87; ++i) {
            record[i + offset] = 0;
         }

         if (enumeration.hasNextElement()) {
            store.setRecord(recordId, record, 0, record.length);
         }
      } catch (Exception e) {
         // Any failure in opening, reading or writing still closes the store, and reports false.
         cleared = false;
      }

      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }

      System.gc();
      return cleared;
   }

   private static boolean loadSlot(boolean save) {
      // Passes -1 as the slot argument to persistGameData.
      return persistGameData(save, -1);
   }

    /*
     * Holds the shared static state of a pinball game canvas and the helpers that fill it.
     * persistGameData packs settings, three high scores with names and up to four 96-byte saved-game
     * slots into one 429-byte record, and unpacks it again. Images and fixed-point math tables come
     * out of pak resources through the shared pakStream. openResource and seekEntry position that
     * stream and closePakEntry releases it, so only one entry is read at a time. Loaded images stay
     * cached in images[] until clearImage drops them, and small helpers give squared distances,
     * bounded random numbers, wrapped table lookups and an easing curve.
     */

    /*
     * Saves (save == true) or loads the settings and high scores, and for
     * slot != -1 also the game state stored for that slot (96 bytes per slot).
     */
    private static boolean persistGameData(boolean save, int slot) {
        // Collects the three name bytes of one high-score entry while loading.
        byte num[] = {0, 0, 0};
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        byte data[] = null;
        boolean succeeded = true;
        try {
            // Opened with create set to true, so a missing store is created instead of failing;
            // the enumeration is unfiltered and unsorted, and only its first record id is used.
            store = RecordStore.openRecordStore("Mystery Mansion Pinball", true);
            enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                // Saving edits the first record in place, so slots not being saved keep their old
                // bytes; with slot -1 only the 45-byte header of settings, scores and names
                // changes.
                int id = enumeration.nextRecordId();
                data = store.getRecord(id);
                data[0] = (byte) counter161;
                data[1] = (byte) (flag97 ? 1 : 0);
                data[2] = (byte) (flag96 ? 1 : 0);
                for (int n = 0; n < 3; n++) {
                    // Each score is written big-endian as eight bytes starting at 3 + n * 8, so
                    // the three scores fill offsets 3 through 26.
                    data[3 + n * 8] = (byte) (highScores[n] >>> 56);
                    data[3 + n * 8 + 1] = (byte) (highScores[n] >>> 48);
                    data[3 + n * 8 + 2] = (byte) (highScores[n] >>> 40);
                    data[3 + n * 8 + 3] = (byte) (highScores[n] >>> 32);
                    data[3 + n * 8 + 4] = (byte) (highScores[n] >>> 24);
                    data[3 + n * 8 + 5] = (byte) (highScores[n] >>> 16);
                    data[3 + n * 8 + 6] = (byte) (highScores[n] >>> 8);
                    data[3 + n * 8 + 7] = (byte) (highScores[n] & 0x00FF);
                }
                for (int n = 0; n < 3; n++) {
                    int n2 = 27 + n * 3;
                    for (int n3 = 0; n3 < 3; n3++) {
                        // Each name contributes exactly three characters, each cut to its low 8
                        // bits; a name shorter than three characters throws, and the outer catch
                        // turns that into a false result.
                        data[n2 + n3] = (byte) texts[n].charAt(n3);
                    }
                }
                int n4;
                if (slot != -1) {
                    // Slots start at 45 and sit 96 bytes apart: slot 1 uses offsets 45 to 131 and
                    // slot 4 uses 333 to 419, inside the 429-byte record (45 + 4 * 96); slot 0
                    // gives offset -51 and slot 5 runs past the end, both ending in the outer
                    // catch.
                    n4 = (slot - 1) * 96;
                    n4 += 45;
                    for (int n5 = 0; n5 < 3; n5++) {
                        data[n5 + n4] = switches3[n5] ? (byte) 1 : (byte) 0;
                    }
                    // Int fields take four big-endian bytes each at slot offsets 3, 7, 11, 15, 19,
                    // 23, 27 and 31; loading reads them back from the same offsets in the same
                    // order.
                    data[n4 + 3] = (byte) (holeMode >>> 24);
                    data[n4 + 3 + 1] = (byte) (holeMode >>> 16);
                    data[n4 + 3 + 2] = (byte) (holeMode >>> 8);
                    data[n4 + 3 + 3] = (byte) (holeMode & 0x00FF);
                    data[n4 + 7] = (byte) (counter65 >>> 24);
                    data[n4 + 7 + 1] = (byte) (counter65 >>> 16);
                    data[n4 + 7 + 2] = (byte) (counter65 >>> 8);
                    data[n4 + 7 + 3] = (byte) (counter65 & 0x00FF);
                    data[n4 + 11] = (byte) (counter69 >>> 24);
                    data[n4 + 11 + 1] = (byte) (counter69 >>> 16);
                    data[n4 + 11 + 2] = (byte) (counter69 >>> 8);
                    data[n4 + 11 + 3] = (byte) (counter69 & 0x00FF);
                    data[n4 + 15] = (byte) (counter95 >>> 24);
                    data[n4 + 15 + 1] = (byte) (counter95 >>> 16);
                    data[n4 + 15 + 2] = (byte) (counter95 >>> 8);
                    data[n4 + 15 + 3] = (byte) (counter95 & 0x00FF);
                    data[n4 + 19] = (byte) (counter64 >>> 24);
                    data[n4 + 19 + 1] = (byte) (counter64 >>> 16);
                    data[n4 + 19 + 2] = (byte) (counter64 >>> 8);
                    data[n4 + 19 + 3] = (byte) (counter64 & 0x00FF);
                    data[n4 + 23] = (byte) (counter48 >>> 24);
                    data[n4 + 23 + 1] = (byte) (counter48 >>> 16);
                    data[n4 + 23 + 2] = (byte) (counter48 >>> 8);
                    data[n4 + 23 + 3] = (byte) (counter48 & 0x00FF);
                    data[n4 + 27] = (byte) (counter60 >>> 24);
                    data[n4 + 27 + 1] = (byte) (counter60 >>> 16);
                    data[n4 + 27 + 2] = (byte) (counter60 >>> 8);
                    data[n4 + 27 + 3] = (byte) (counter60 & 0x00FF);
                    data[n4 + 31] = (byte) (counter93 >>> 24);
                    data[n4 + 31 + 1] = (byte) (counter93 >>> 16);
                    data[n4 + 31 + 2] = (byte) (counter93 >>> 8);
                    data[n4 + 31 + 3] = (byte) (counter93 & 0x00FF);
                    for (int n5 = 0; n5 < 7; n5++) {
                        data[n4 + n5 + 35] = switches6[n5] ? (byte) 1 : (byte) 0;
                    }
                    data[n4 + 42] = (byte) (counter100 >>> 24);
                    data[n4 + 42 + 1] = (byte) (counter100 >>> 16);
                    data[n4 + 42 + 2] = (byte) (counter100 >>> 8);
                    data[n4 + 42 + 3] = (byte) (counter100 & 0xFF);
                    // score takes eight bytes at slot offset 46, after the four-byte
                    // jackpot at 42, which is why the flag arrays continue at 54 and 58.
                    data[n4 + 46] = (byte) (score >>> 56);
                    data[n4 + 46 + 1] = (byte) (score >>> 48);
                    data[n4 + 46 + 2] = (byte) (score >>> 40);
                    data[n4 + 46 + 3] = (byte) (score >>> 32);
                    data[n4 + 46 + 4] = (byte) (score >>> 24);
                    data[n4 + 46 + 5] = (byte) (score >>> 16);
                    data[n4 + 46 + 6] = (byte) (score >>> 8);
                    data[n4 + 46 + 7] = (byte) (score & 0x00FF);
                    for (int n5 = 0; n5 < 4; n5++) {
                        data[n4 + n5 + 54] = switches9[n5] ? (byte) 1 : (byte) 0;
                    }
                    for (int n5 = 0; n5 < 4; n5++) {
                        data[n4 + n5 + 58] = switches8[n5] ? (byte) 1 : (byte) 0;
                    }
                    data[n4 + 62] = flag41 ? (byte) 1 : (byte) 0;
                    // counter46, counter49, counter108, counter80 and counter76 keep only their low
                    // byte and are read back as signed bytes, so they round-trip unchanged only
                    // within -128 to 127.
                    data[n4 + 63] = (byte) counter46;
                    data[n4 + 64] = (byte) counter49;
                    data[n4 + 65] = flag58 ? (byte) 1 : (byte) 0;
                    data[n4 + 66] = (byte) (time13 >>> 56);
                    data[n4 + 66 + 1] = (byte) (time13 >>> 48);
                    data[n4 + 66 + 2] = (byte) (time13 >>> 40);
                    data[n4 + 66 + 3] = (byte) (time13 >>> 32);
                    data[n4 + 66 + 4] = (byte) (time13 >>> 24);
                    data[n4 + 66 + 5] = (byte) (time13 >>> 16);
                    data[n4 + 66 + 6] = (byte) (time13 >>> 8);
                    data[n4 + 66 + 7] = (byte) (time13 & 0x00FF);
                    data[n4 + 74] = (byte) counter108;
                    for (int j = 0; j < 7; j++) {
                        data[n4 + j + 75] = switches7[j] ? (byte) 1 : (byte) 0;
                    }
                    data[n4 + 82] = (byte) counter80;
                    for (int j = 0; j < 3; j++) {
                        data[n4 + j + 83] = switches5[j] ? (byte) 1 : (byte) 0;
                    }
                    data[n4 + 86] = (byte) counter76;
                }
                // After nextRecordId, hasNextElement reports whether a further record exists; if
                // so the first record is overwritten with setRecord, and if the first record is
                // the only one the bytes are appended with addRecord.
                if (enumeration.hasNextElement()) {
                    store.setRecord(id, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }

            } else {

                try {
                    // When no first record exists, nextRecordId throws InvalidRecordIDException,
                    // which is handled below by writing defaults.
                    byte data2[] = store.getRecord(enumeration.nextRecordId());
                    // A record shorter than the full four-slot layout is rejected before any field
                    // is changed.
                    if (data2.length < 429) {
                        return false;
                    }
                    int n6;
                    // counter161 is masked to 0..255; each of the two flags counts as set only
                    // when its byte is exactly 1.
                    counter161 = data2[0] & 0xFF;
                    flag97 = data2[1] == 1;
                    flag96 = data2[2] == 1;
                    for (int n7 = 0; n7 < 3; n7++) {
                        highScores[n7] = (long) (data2[3 + n7 * 8] & 0xFF) << 56;
                        highScores[n7] |= (long) (data2[3 + n7 * 8 + 1] & 0xFF) << 48;
                        highScores[n7] |= (long) (data2[3 + n7 * 8 + 2] & 0xFF) << 40;
                        highScores[n7] |= (long) (data2[3 + n7 * 8 + 3] & 0xFF) << 32;
                        highScores[n7] |= (long) (data2[3 + n7 * 8 + 4] & 0xFF) << 24;
                        highScores[n7] |= (data2[3 + n7 * 8 + 5] & 0xFF) << 16;
                        highScores[n7] |= (data2[3 + n7 * 8 + 6] & 0xFF) << 8;
                        highScores[n7] |= data2[3 + n7 * 8 + 7] & 0xFF;
                    }
                    for (int n8 = 0; n8 < 3; n8++) {
                        int n9 = 27 + n8 * 3;
                        for (int n10 = 0; n10 < 3; n10++) {
                            num[n10] = data2[n9 + n10];
                        }
                        texts[n8] = texts[n8] != null ? null : texts[n8];
                        // new String(num) decodes the three bytes with the platform default
                        // encoding, so names come back as written only for single-byte characters.
                        texts[n8] = new String(num);
                    }
                    // Receives the stored counter161 as soon as the header is decoded, whether or
                    // not a slot is loaded.
                    setMusicVolume(counter161);
                    if (slot != -1) {
                        n6 = (slot - 1) * 96;
                        n6 += 45;
                        for (int n11 = 0; n11 < 3; n11++) {
                            switches3[n11] = data2[n11 + n6] == 1;
                        }
                        holeMode = (data2[n6 + 3] & 0xFF) << 24;
                        holeMode |= (data2[n6 + 3 + 1] & 0xFF) << 16;
                        holeMode |= (data2[n6 + 3 + 2] & 0xFF) << 8;
                        holeMode |= data2[n6 + 3 + 3] & 0xFF;
                        counter65 = (data2[n6 + 7] & 0xFF) << 24;
                        counter65 |= (data2[n6 + 7 + 1] & 0xFF) << 16;
                        counter65 |= (data2[n6 + 7 + 2] & 0xFF) << 8;
                        counter65 |= data2[n6 + 7 + 3] & 0xFF;
                        counter69 = (data2[n6 + 11] & 0xFF) << 24;
                        counter69 |= (data2[n6 + 11 + 1] & 0xFF) << 16;
                        counter69 |= (data2[n6 + 11 + 2] & 0xFF) << 8;
                        counter69 |= data2[n6 + 11 + 3] & 0xFF;
                        counter95 = (data2[n6 + 15] & 0xFF) << 24;
                        counter95 |= (data2[n6 + 15 + 1] & 0xFF) << 16;
                        counter95 |= (data2[n6 + 15 + 2] & 0xFF) << 8;
                        counter95 |= data2[n6 + 15 + 3] & 0xFF;
                        counter64 = (data2[n6 + 19] & 0xFF) << 24;
                        counter64 |= (data2[n6 + 19 + 1] & 0xFF) << 16;
                        counter64 |= (data2[n6 + 19 + 2] & 0xFF) << 8;
                        counter64 |= data2[n6 + 19 + 3] & 0xFF;
                        counter48 = (data2[n6 + 23] & 0xFF) << 24;
                        counter48 |= (data2[n6 + 23 + 1] & 0xFF) << 16;
                        counter48 |= (data2[n6 + 23 + 2] & 0xFF) << 8;
                        counter48 |= data2[n6 + 23 + 3] & 0xFF;
                        counter60 = (data2[n6 + 27] & 0xFF) << 24;
                        counter60 |= (data2[n6 + 27 + 1] & 0xFF) << 16;
                        counter60 |= (data2[n6 + 27 + 2] & 0xFF) << 8;
                        counter60 |= data2[n6 + 27 + 3] & 0xFF;
                        counter93 = (data2[n6 + 31] & 0xFF) << 24;
                        counter93 |= (data2[n6 + 31 + 1] & 0xFF) << 16;
                        counter93 |= (data2[n6 + 31 + 2] & 0xFF) << 8;
                        counter93 |= data2[n6 + 31 + 3] & 0xFF;
                        for (int n12 = 0; n12 < 7; n12++) {
                            switches6[n12] = data2[n12 + 35 + n6] == 1;
                            // Each restored medal is also passed to dispatchAction with ids 10 to
                            // 16, giving 0 for an earned medal and 1 otherwise; switches9 below
                            // use ids 48 to 51 the same way, while switches8 are restored with
                            // no call.
                            applyCellAction(10 + n12, switches6[n12] ? 0 : 1);
                        }
                        counter100 = (data2[n6 + 42] & 0xFF) << 24;
                        counter100 |= (data2[n6 + 42 + 1] & 0xFF) << 16;
                        counter100 |= (data2[n6 + 42 + 2] & 0xFF) << 8;
                        counter100 |= data2[n6 + 42 + 3] & 0xFF;
                        score = (long) (data2[n6 + 46] & 0xFF) << 56;
                        score |= (long) (data2[n6 + 46 + 1] & 0xFF) << 48;
                        score |= (long) (data2[n6 + 46 + 2] & 0xFF) << 40;
                        score |= (long) (data2[n6 + 46 + 3] & 0xFF) << 32;
                        score |= (long) (data2[n6 + 46 + 4] & 0xFF) << 24;
                        score |= (data2[n6 + 46 + 5] & 0xFF) << 16;
                        score |= (data2[n6 + 46 + 6] & 0xFF) << 8;
                        score |= data2[n6 + 46 + 7] & 0xFF;
                        for (int n13 = 0; n13 < 4; n13++) {
                            switches9[n13] = data2[n13 + 54 + n6] == 1;
                            applyCellAction(48 + n13, switches9[n13] ? 0 : 1);
                        }
                        for (int n14 = 0; n14 < 4; n14++) {
                            switches8[n14] = data2[n14 + 58 + n6] == 1;
                        }
                        flag41 = data2[n6 + 62] == 1;
                        // Signed byte reads: a stored value of 200 comes back as -56.
                        counter46 = data2[n6 + 63];
                        counter49 = data2[n6 + 64];
                        flag58 = data2[n6 + 65] == 1;
                        time13 = (long) (data2[n6 + 66] & 0xFF) << 56;
                        time13 |= (long) (data2[n6 + 66 + 1] & 0xFF) << 48;
                        time13 |= (long) (data2[n6 + 66 + 2] & 0xFF) << 40;
                        time13 |= (long) (data2[n6 + 66 + 3] & 0xFF) << 32;
                        time13 |= (long) (data2[n6 + 66 + 4] & 0xFF) << 24;
                        time13 |= (data2[n6 + 66 + 5] & 0xFF) << 16;
                        time13 |= (data2[n6 + 66 + 6] & 0xFF) << 8;
                        time13 |= data2[n6 + 66 + 7] & 0xFF;
                        counter108 = data2[n6 + 74];
                        for (int n15 = 0; n15 < 7; n15++) {
                            switches7[n15] = data2[n15 + 75 + n6] == 1;
                        }
                        counter80 = data2[n6 + 82];
                        for (int n16 = 0; n16 < 3; n16++) {
                            switches5[n16] = data2[n16 + 83 + n6] == 1;
                        }
                        counter76 = data2[n6 + 86];
                    }
                } catch (InvalidRecordIDException ex) {
                    // No record yet: set defaults and create an empty record
                    enumeration.reset();
                    // Defaults for a new store: counter161 99, flag97 on, and scores of 50000,
                    // 100000 and 200000, all with the same three-letter name.
                    counter161 = 99;
                    flag97 = true;
                    highScores[0] = 50000;
                    highScores[1] = 100000;
                    highScores[2] = 200000;
                    texts[0] = texts[0] != null ? null
                            : texts[0];
                    texts[1] = texts[1] != null ? null
                            : texts[1];
                    texts[2] = texts[2] != null ? null
                            : texts[2];
                    System.gc();
                    texts[0] = new String("GFT");
                    texts[1] = new String("GFT");
                    texts[2] = new String("GFT");
                    // A zero-filled 429-byte record reserves room for the header and all four
                    // slots; the result then comes from loadSlot(true).
                    byte blankRecord[] = new byte[429];
                    store.addRecord(blankRecord, 0, blankRecord.length);
                    return loadSlot(true);
                }
            }
        } catch (Exception ex) {
            // Any other failure still closes the store and returns false, including a short name
            // or an out-of-range slot while saving.
            succeeded = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        System.gc();
        return succeeded;
    }

    /**
     * Dropping the reference lets the cached image be collected and makes the next loadImage for
     * this index read it again.
     */
    private static void clearImage(int imageIndex) {
        if (images[imageIndex] != null) {
            images[imageIndex] = null;
        }
    }

    private static int loadImage(String item, int imageIndex, int entry, int skipCount) {
        // Uses the defaults: open the named resource first and release the pak entry afterwards.
        return loadImage(item, imageIndex, entry, skipCount, true, true);
    }

    /**
     * Reads one image entry from the pak stream into images[imageIndex]. It returns 1 on success
     * or when the slot is already cached, and -1 when a part ends early or on an exception. The
     * entry holds three little-endian 16-bit lengths for a head, tail and middle part, then the
     * head and tail bytes, then a 16-bit count that must be at least skipCount, and last the
     * middle bytes. With openFirst false the caller must already have opened the resource; with
     * closeAfter false the entry stays open.
     */
    private static int loadImage(String item, int imageIndex, int entry,
            int skipCount, boolean openFirst, boolean closeAfter) {
        int n = 0;
        int len = 0;
        int iLen = 0;
        int aLen = 0;

        try {
            if (images[imageIndex] != null) {
                return 1;
            }
            if (openFirst) {
                openPak(item);
            }
            seekEntry(entry);

            // Lengths are little-endian: bytes 0x10 then 0x02 give 16 + 2 * 256 = 528.
            iLen = (stream.read() & 0xFF) | (stream.read() & 0xFF) << 8;
            aLen = (stream.read() & 0xFF) | (stream.read() & 0xFF) << 8;
            len = (stream.read() & 0xFF) | (stream.read() & 0xFF) << 8;

            // The middle part (len bytes) is read last, into the gap between the two other parts
            byte data2[] = new byte[iLen + len + aLen];

            // A part that ends before its length counts as failure.
            if (readFully(data2, 0, iLen) != iLen) {
                return -1;
            }
            // The tail lands after a gap of len bytes: with iLen 10, len 100 and aLen 4 it fills
            // 110 to 113, and the middle later fills 10 to 109.
            if (readFully(data2, iLen + len, aLen) != aLen) {
                return -1;
            }

            n = stream.read() & 0xFF | (stream.read() & 0xFF) << 8;
            // The count must cover skipCount; when skipCount is nonzero, skipBytes passes
            // skipCount * len bytes before the middle part is read.
            if (n < skipCount) {
                return -1;
            }
            if (skipCount != 0) {
                skipBytes(skipCount * len);
            }
            if (readFully(data2, iLen, len) != len) {
                return -1;
            }
            if (closeAfter) {
                closePak();
            }
            System.gc();
            // createImage decodes head, middle and tail as one contiguous array, now complete
            // because the middle has filled the gap.
            images[imageIndex] = Image.createImage(data2, 0, iLen + len + aLen);
        } catch (Exception ex) {
            return -1;
        }
        return 1;
    }

    /**
     * Loads four 257-entry int tables from entries 0 to 3 of /MATH.pak, reopening the resource for
     * each entry; any exception returns false and leaves the tables already read in place.
     */
    private static boolean loadMathTables() {

        try {
            openPak("/MATH.pak");
            seekEntry(0);
            table26 = new int[257];
            for (int n = 0; n < 257; n++) {
                // Values are little-endian 32-bit ints; shifting left by 6 and then arithmetically
                // right by 8 drops the top 6 bits and divides by 4 with the sign kept, so 65536
                // becomes 16384 and -4 becomes -1.
                table26[n] = stream.read() & 0xFF | (stream.read() & 0xFF) << 8
                        | (stream.read() & 0xFF) << 16 | (stream.read() & 0xFF) << 24;
                table26[n] = table26[n] << 6 >> 8;
            }
            closePak();
            openPak("/MATH.pak");
            seekEntry(1);
            table27 = new int[257];
            for (int n = 0; n < 257; n++) {
                table27[n] = stream.read() & 0xFF | (stream.read() & 0xFF) << 8
                        | (stream.read() & 0xFF) << 16 | (stream.read() & 0xFF) << 24;
                table27[n] = table27[n] << 6 >> 8;
            }
            closePak();
            openPak("/MATH.pak");
            seekEntry(2);
            table28 = new int[257];
            for (int n = 0; n < 257; n++) {
                table28[n] = stream.read() & 0xFF | (stream.read() & 0xFF) << 8
                        | (stream.read() & 0xFF) << 16 | (stream.read() & 0xFF) << 24;
                table28[n] = table28[n] << 6 >> 8;
            }
            closePak();
            openPak("/MATH.pak");
            seekEntry(3);
            table29 = new int[257];
            // Only 256 entries are read, so table29[256] stays 0, and these values keep their
            // full unscaled 32 bits.
            for (int n = 0; n < 256; n++) {
                table29[n] = stream.read() & 0xFF | (stream.read() & 0xFF) << 8
                        | (stream.read() & 0xFF) << 16 | (stream.read() & 0xFF) << 24;
            }
            closePak();
        } catch (Exception ex) {
            return false;
        }
        System.gc();
        return true;

    }

    /**
     * Exact while the sum fits in an int, which holds whenever both components lie within -32767
     * to 32767; no square root is taken, so compare the result with squared distances.
     */
    private static int distanceSquared(int dx, int dy) {
        return dx * dx + dy * dy;
    }

    /**
     * Returns minVal plus the non-negative draw modulo the span, so maxVal itself is excluded:
     * minVal 3 and maxVal 7 give 3 + r % 4, one of 3 to 6. Equal bounds skip the draw and return
     * maxVal. Reversed bounds still add a non-negative remainder, so 7 and 3 give 7 to 10.
     */
    private static int randomRange(int minVal, int maxVal) {
        if (maxVal != minVal) {
            counter174 = random.nextInt();
            if (counter174 < 0) {
                counter174 *= -1;
            }
            return minVal + (counter174 % (maxVal - minVal));
        }
        return maxVal;
    }

    /**
     * Masks the angle to 0..255 so it wraps: 300 reads entry 44 and -1 reads entry 255.
     */
    private static int sinLookup(int angle) {
        return table27[angle & 0xFF];
    }

    /**
     * Wraps the same way as sinLookup, over table26.
     */
    private static int cosLookup(int angle) {
        return table26[angle & 0xFF];
    }

    /**
     * Splits on factor: up to 256 it adds to cur and ignores target, and above 256 it subtracts
     * from target and ignores cur. Factor 256 gives cur + 65536 / (1536 + 432) = cur + 33, and
     * factor 512 gives target - 131072 / (432 + 6144) = target - 19.
     */
    private static int easeValue(int cur, int target, int factor) {
        if (factor <= 256) {
            // Factor 0 returns cur unchanged, since the numerator is 0 and the denominator is at
            // least 1536.
            return cur + (256 * factor) / (0x600 + (432 * factor * factor) / 0x10000);
        } else {
            return target - (int) ((long) factor * 256 / (0x1b0 + (long) factor * factor * 6 / 256));
        }
    }

    /*
     * Draws grid animations decoded from a compact byte stream and lays out bitmap-font text on the
     * shared static Graphics. loadPak fills frameData, a table of 32-bit offsets, and scriptData, the
     * draw ops those offsets point to. startScript selects a table, and setLayout/readHeader read a
     * grid header. Each stepScript call then runs drawFrame once, and that call decodes exactly one op
     * into fillRect calls. layoutText parses alignment and <...> colour segments, then measures and
     * draws them through drawGlyphs, which needs glyphMaps and glyphMetrics from loadFont. Many
     * statics (ammo, baseY, charCount, colIndex2, loadFrame) are reused as scratch counters, so these
     * calls must not interleave.
     */


    /**
     * Approximates the angle of (dx, dy) on a 256-step circle.
     *
     * @return angle range [0, 255]
     */
    private static int atan2Approx(int dx, int dy) {
        // Splits into eight cases by the signs of dx and dy, with 64 steps per quarter turn: +x is
        // 0, +y is 64, -x is 128, -y is 192. Off-axis cases pass the slope |dy/dx| scaled by 256
        // to easeValue. For example, dx=dy=1 gives easeValue(0, 64, 256).
        if (dx > 0) {
            if (dy > 0)
                return easeValue(64 * 0, 64 * 1, (dy * 64 * 4) / dx);
            if (dy == 0)
                return 64 * 0;
            return 64 * 4 - easeValue(64 * 0, 64 * 1, (-(dy) * 64 * 4) / dx);
        } else if (dx == 0) {
            if (dy > 0)
                return 64;
            if (dy == 0)
                return 0;
            return 64 * 3;
        } else {
            if (dy > 0)
                return 64 * 2 - easeValue(64 * 0, 64 * 1, (-(dy) * 64 * 4) / dx);
            if (dy == 0)
                return 64 * 2;
            return easeValue(64 * 2, 64 * 3, (dy * 64 * 4) / dx);
        }
    }


    /**
     * Table-based integer square root.
     */
    private static int lookupScaled(int i1) {
        // Each branch shifts the input right by an even count 2k so the index lands in 64..255,
        // then scales the entry by 2^(k-4). This keeps the result proportional to the square root
        // when entries are sixteen times the root of their index. Example: 0x10000 takes the
        // table29[64] << 1 branch, so an entry of 128 gives 256. Negative input returns 0.
        if (i1 >= 0x10000) {
            if (i1 >= 0x1000000) {
                if (i1 >= 0x10000000) {
                    if (i1 >= 0x40000000)
                        return table29[i1 >> 24] << 8;
                    return table29[i1 >> 22] << 7;
                } else if (i1 >= 0x4000000) {
                    return table29[i1 >> 20] << 6;
                } else
                    return table29[i1 >> 18] << 5;
            } else if (i1 >= 0x100000) {
                if (i1 >= 0x400000)
                    return table29[i1 >> 16] << 4;
                return table29[i1 >> 14] << 3;
            } else if (i1 >= 0x40000)
                return table29[i1 >> 12] << 2;
            else
                return table29[i1 >> 10] << 1;
        } else if (i1 >= 0x100) {
            if (i1 >= 0x1000) {
                if (i1 >= 0x4000)
                    return table29[i1 >> 8];
                else
                    return table29[i1 >> 6] >> 1;
            } else if (i1 >= 0x400)
                return table29[i1 >> 4] >> 2;
            else
                return table29[i1 >> 2] >> 3;
        } else if (i1 >= 0)
            return table29[i1] >> 4;
        else
            return 0;
    }


    // -----------------------------------------------------------------------------
// Per-frame draw operations (compressed opcode stream).
// -----------------------------------------------------------------------------
    private void setLayout(int pos, int value14, int value15, int value16, int value17, int value18, int value19) {
        this.value14 = value14;
        this.value15 = value15;
        this.value16 = value16;
        this.value17 = value17;
        this.value18 = value18;
        this.value19 = value19;
        // Must follow the spacing assignments, because readHeader derives the clip size from
        // value18 and value19.
        readHeader(pos);
    }

    /**
     * Reads three little-endian 16-bit values (op count, columns, rows) and leaves value12 on
     * the first op. Example: bytes 03 00 0A 00 05 00 give 3 ops on a 10x5 grid, which is a 20x10
     * clip at the default pitch of 2.
     */
    private void readHeader(int value12) {
        value11 = 0;
        option1 = false;
        this.value12 = value12;
        value10 = drawOps[this.value12++] & 0xFF;
        value10 |= (drawOps[this.value12++] & 0xFF) << 8;
        value8 = drawOps[this.value12++] & 0xFF;
        value8 |= (drawOps[this.value12++] & 0xFF) << 8;
        value9 = drawOps[this.value12++] & 0xFF;
        value9 |= (drawOps[this.value12++] & 0xFF) << 8;
        value20 = value8 * value18;
        value21 = value9 * value19;
    }

    private void drawFrame(int id, int index, boolean animate) {
        // A cue fires only on the call whose op number equals index. animate starts it (id 7 also
        // configures particles first), and otherwise ids 2, 6 and 11 are stopped.
        if (value11 == index) {
            if (animate)
                switch (id) {
                    case 7:

                        initParticles(2, 6, 236, 22, 0xFFE1AB, 0, false, 600, 0, 360, 2000, 0);

                        playMusic(id, 1, 100);
                        break;

                    default:
                        playMusic(id, 1, 50);
                        break;
                }
            else {
                switch (id) {
                    case 2:
                        playSfx(id, 100, 2);
                        break;
                    case 6:
                        playSfx(id, 100, 2);
                        break;
                    case 11:
                        playSfx(id, 100, 2);
                        break;
                }
            }
        }

        graphics.setClip(value14, value15, value20, value21);

        // Reached only when called after the ops are used up; the decrement offsets the increment
        // below, so value11 stays at value10.
        if (value11 >= value10) {
            option1 = true;
            value11--;
        }

        int remaining;
        switch (drawOps[value12++] & 0xFF) {
            // Op 1: one palette index byte, then every cell of the grid is filled with that
            // colour.
            case 1:
                graphics.setColor(palette[drawOps[value12++]]);
                for (counter169 = 0; counter169 < value9; counter169++) {
                    for (counter168 = 0; counter168 < value8; counter168++) {
                        graphics.fillRect(value14 + counter168 * value18,
                                value15 + counter169 * value19,
                                value16, value17);
                    }
                }
                break;
            // Op 2: a 16-bit byte count, then one byte per run. A run crossing the row end is
            // split across rows, so it touches at most three rows. Example with cols=10 and the
            // cursor at 8: a run of 5 fills cells 8-9, then cells 0-2 of the next row, leaving the
            // cursor at 3.
            case 2:
                // run-length encoded cells: top 2 bits color, low 6 bits run length
                remaining = (drawOps[value12++] & 0xFF) |
                        (drawOps[value12++] & 0xFF) << 8;
                counter168 = 0;
                counter169 = 0;
                while (remaining-- > 0) {
                    value13 = drawOps[value12++] & 0xFF;
                    graphics.setColor(palette[value13 >> 6]);
                    int run = value13 & 0x3F;
                    int first;
                    if (counter168 + run >= value8) {
                        first = value8 - counter168;
                        graphics.fillRect(value14 + counter168 * value18,
                                value15 + counter169
                                        * value19,
                                value16 * first, value17);
                        counter168 = 0;
                        counter169++;
                        int second = run - first;
                        graphics.fillRect(value14 + counter168 * value18,
                                value15 + counter169
                                        * value19,
                                value16 * second, value17);
                        counter168 += second;
                        // Only a second piece of cols or more gets here. With cols=10, cursor 8
                        // and run 63, the 61-cell piece is drawn as one rect confined by the clip,
                        // and the 51 cells past the row end go on the row after.
                        if (counter168 >= value8) {
                            int third = counter168 - value8;
                            counter168 = 0;
                            counter169++;
                            graphics.fillRect(value14 + counter168 * value18,
                                    value15 + counter169 * value19,
                                    value16 * third,
                                    value17);
                            counter168 += third;
                        }
                    } else {
                        graphics.fillRect(value14 + counter168 * value18,
                                value15 + counter169 * value19,
                                value16 * run, value17);
                        counter168 += run;
                    }
                }
                break;
            // Op 3: the low six bits advance the column from the previous cell, and one wrap
            // subtracts cols once. Example: cols=10, cursor 7, advance 5 lands on column 2 of the
            // next row. An advance of 0 paints the current cell.
            case 3:
                // single cells: top 2 bits color, low 6 bits column skip
                remaining = (drawOps[value12++] & 0xFF) |
                        (drawOps[value12++] & 0xFF) << 8;
                counter168 = 0;
                counter169 = 0;
                while (remaining-- > 0) {
                    value13 = drawOps[value12++] & 0xFF;
                    graphics.setColor(palette[value13 >> 6]);
                    counter168 += value13 & 0x3F;
                    if (counter168 >= value8) {
                        counter168 -= value8;
                        counter169++;
                    }
                    graphics.fillRect(value14 + counter168 * value18,
                            value15 + counter169 * value19,
                            value16, value17);
                }
                break;
        }

        // One op per call; stepScript checks option1 to decide when to load the next header.
        value11++;
        if (value11 >= value10) {
            option1 = true;
        }
    }


    /**
     * Sets frame 0 of the table at value23 and reads that entry's 32-bit offset. setLayout then
     * stores the geometry that later headers reuse.
     */
    private void startScript(int value23, int value14, int value15, int value16, int value17, int value18, int value19) {
        this.value23 = value23;
        value24 = 0;
        clipEnded = false;

        setLayout((frameTables[this.value23 + value24 * 4 + 1] & 0xFF) |
                (frameTables[this.value23 + value24 * 4 + 2] & 0xFF) << 8
                | (frameTables[this.value23 + value24 * 4 + 3] & 0xFF) << 16 |
                (frameTables[this.value23 + value24 * 4 + 4] & 0xFF) << 24,
                value14, value15, value16, value17, value18, value19);
    }

    private void restartScript() {
        // An index of -1 never matches value11, which is not negative at that check, so this
        // advances one op without any cue.
        stepScript(0, -1, true);
    }

    private void stepScript(int id, int index, boolean animate) {
        // Once the table has jumped to a negative target, later calls draw nothing.
        if (clipEnded) return;

        drawFrame(id, index, animate);
        if (!option1) return;
        value24++;

        // After the last entry, the byte following it is a signed jump. Example: count 3, so
        // entries sit at +1..+12 and the byte at value23+13 is read. A value of 0 loops back to
        // the first entry, and a negative one ends the script.
        if (value24 >= frameTables[value23]) {
            value24 = frameTables[value23 + value24 * 4 + 1];
            if (value24 < 0) {
                clipEnded = true;
                return;
            }
        }

        // Only the header is re-read, so the grid keeps the geometry from the last setLayout.
        readHeader((frameTables[value23 + value24 * 4 + 1] & 0xFF) |
                (frameTables[value23 + value24 * 4 + 2] & 0xFF) << 8
                | (frameTables[value23 + value24 * 4 + 3] & 0xFF) << 16 |
                (frameTables[value23 + value24 * 4 + 4] & 0xFF) << 24);
    }

    private int loadPak(String path, int entry) {
        // Same pack name and index means the arrays already hold this entry, so it returns 1
        // without reading.
        if (this.loadedPak.compareTo(path) == 0 && this.loadedEntry == entry)
            return 1;
        this.loadedPak = path;
        this.loadedEntry = entry;
        try {
            // Releasing the old arrays and collecting before allocating keeps both copies from
            // being held at once.
            drawOps = null;
            frameTables = null;
            System.gc();
            openPak(path);
            seekEntry(entry);
            // Two little-endian 32-bit sizes, frame block first, which is also the order of the
            // blocks that follow.
            int frameSize = (stream.read() & 0xFF) | (stream.read() & 0xFF) << 8
                    | (stream.read() & 0xFF) << 16 | (stream.read() & 0xFF) << 24;
            int scriptSize = (stream.read() & 0xFF) | (stream.read() & 0xFF) << 8
                    | (stream.read() & 0xFF) << 16 | (stream.read() & 0xFF) << 24;
            if (drawOps != null) drawOps = null;
            drawOps = new byte[scriptSize];
            if (frameTables != null) frameTables = null;
            frameTables = new byte[frameSize];
            // A block that ends early returns -1; an exception is swallowed and the method still returns 1.
            if (readFully(frameTables, 0, frameSize) != frameSize) return -1;
            System.gc();
            if (readFully(drawOps, 0, scriptSize) != scriptSize) return -1;
            System.gc();
            closePak();
            System.gc();
        } catch (Exception _ex) {
        }
        System.gc();
        return 1;
    }

    private void enterMode(int mode) {
        // Modes 0, 2, 4 and 6 set flag3 and draw a sprite and a number. Any other mode shows
        // textBytes[29 + mode] decoded as ISO8859_1, with every segment forced to colour digit
        // 0.
        if (mode != 0 && mode != 2 && mode != 4 && mode != 6)
        {
            try {
                layoutText(new String(textBytes[29 + mode], "ISO8859_1"), 4, 0);
            } catch (UnsupportedEncodingException e) {
                return;
            }
        } else {
            flag3 = true;
            if (mode == 0) {
                arrowSprite.drawSprite(56, 6, 2, 3, 25, 0);
                drawNumber(500000L, false, 30);
            }
            if (mode == 2) {
                arrowSprite.drawSprite(56, 6, 2, 3, 25, 0);
                drawNumber(1000000L, false, 30);
            }
            if (mode == 4) {
                arrowSprite.drawSprite(56, 6, 2, 3, 25, 0);
                drawNumber(50000L, false, 30);
            }
            if (mode == 6) {
                arrowSprite.drawSprite(56, 6, 2, 3, 26, 0);
                drawNumber(2L, false, 75);
            }
        }
    }

    private void showMessage(String message) {
        // -1 keeps each segment's own colour digit.
        layoutText(message, 4, -1);
    }

    /**
     * Text format: at most one '\n' splits it into two lines. Each line begins with two
     * characters, the second being L, C or R (anything else stays left). Then come plain runs and
     * <dtext> segments, where d is a colour digit. Each line holds at most five segments.
     */
    private static void layoutText(String text, int offsetY, int colorOverride) {

        // line grid: up to 2 lines of 5 segments each
        String[][] lines = new String[2][];
        String[] lineText = {"", ""};
        int[] alignments = new int[2];

        lines[0] = new String[5];
        lines[1] = new String[5];

        // split at the first '\n' into one or two lines
        String[] parts = new String[]{null, null};

        counter20 = text.indexOf('\n');
        if (counter20 >= 0) {
            parts[0] = text.substring(0, counter20);
            parts[1] = text.substring(counter20 + 1, text.length());
            counter20 = 2;
        } else {
            parts[0] = text.substring(0, text.length());
            counter20 = 1;
        }

        // extract alignment prefix 'L/C/R'
        for (int idx = 0; idx < counter20; idx++) {
            // Requires every line to have at least two characters.
            counter21 = parts[idx].charAt(1);
            if (counter21 == 'L')
                alignments[idx] = 0;
            if (counter21 == 'C')
                alignments[idx] = 1;
            if (counter21 == 'R')
                alignments[idx] = 2;

            parts[idx] = parts[idx].substring(2, parts[idx].length());
        }

        // populate line grid with segments; plain text gets color digit "0"
        for (int idx = 0; idx < counter20; idx++) {
            counter21 = 0;
            counter22 = 0;

            boolean done = false;

            while (!done) {
                // Example: after the prefix, "<2Hi> there" yields the segments "2Hi" and "0
                // there". The plain run before a '<' is stored only when it is non-empty.
                counter23 = parts[idx].indexOf('<', counter22);
                if (counter23 >= 0 && counter23 != counter22) {
                    lines[idx][counter21] = (new StringBuffer()).append("0")
                            .append(parts[idx].substring(counter22, counter23)).toString();
                    counter21++;
                    counter22 = counter23;
                }

                if (counter23 >= 0) {
                    counter24 = parts[idx].indexOf('>', counter23);
                    lines[idx][counter21] = parts[idx].substring(counter23 + 1, counter24);
                    counter21++;
                    counter22 = counter24 + 1;
                } else {
                    lines[idx][counter21] = (new StringBuffer()).append("0")
                            .append(parts[idx].substring(counter22, parts[idx].length())).toString();
                    done = true;
                }
            }
        }

        // join the visible text of each line for measuring
        for (int lineIdx = 0; lineIdx < counter20; lineIdx++) {
            for (int segIdx = 0; segIdx < 5; segIdx++) {
                // Strips the colour digits so the width is measured on visible text only; empty
                // segments, which are one character long, are skipped.
                if (lines[lineIdx][segIdx] != null && lines[lineIdx][segIdx].length() > 1) {
                    lineText[lineIdx] = (new StringBuffer()).append(lineText[lineIdx])
                            .append(lines[lineIdx][segIdx].substring(1, lines[lineIdx][segIdx].length()))
                            .toString();
                }
            }
        }

        // first line starts lower when there is only one line
        counter22 = counter20 != 1 ? 2 : 8;
        counter22 += offsetY;

        for (int lineIdx = 0; lineIdx < counter20; lineIdx++) {
            // Measured with font 0 on a 240-pixel width. Centre gives 120 - width/2 (a width of 60
            // starts at 90), and right gives 240 - width.
            counter21 = measureText(lineText[lineIdx], 0, 5);
            if (alignments[lineIdx] == 0) {
                counter23 = 0;
            } else if (alignments[lineIdx] == 1) {
                counter23 = 240 / 2 - counter21 / 2;
            } else if (alignments[lineIdx] == 2) {
                counter23 = 240 - counter21;
            }

            for (int segIdx = 0; segIdx < 5; segIdx++) {
                if (lines[lineIdx][segIdx] != null && lines[lineIdx][segIdx].length() > 1) {
                    // The drawn colour is image 5 plus the digit, or 5 plus colorOverride. Each
                    // drawText return value advances x to the next segment.
                    counter25 = Integer.parseInt(lines[lineIdx][segIdx].substring(0, 1));
                    if (colorOverride != -1) {
                        counter25 = colorOverride;
                    }
                    String s1 = lines[lineIdx][segIdx].substring(1, lines[lineIdx][segIdx].length());
                    // 20 sets neither the horizontal nor the vertical bits drawGlyphs tests, so x
                    // and y are used as given.
                    counter23 += drawText(s1, 0, 5 + counter25, counter23, counter22, 20);
                }
            }

            counter22 += shortMatrix2[0][1];
        }

    }

    /**
     * Entry 0 of FONT.pak holds three font records. Each has a code count, the highest code (the
     * map length is that value + 1), three metrics, and then the codes in glyph order. The i-th
     * code maps to glyph i, and every other code stays -1. Returns -1 if reading throws.
     */
    private static int loadFont() {
        if (shortMatrix1 != null)
            shortMatrix1 = null;
        shortMatrix1 = new short[3][];
        if (shortMatrix2 != null)
            shortMatrix2 = null;
        shortMatrix2 = new short[3][3];
        String path = "/FONT.pak";
        openPak(path);
        seekEntry(0);
        try {
            for (int font = 0; font < 3; font++) {
                short mapCount = (short) ((stream.read() & 0xFF) | (stream.read() & 0xFF) << 8);
                if (shortMatrix1[font] != null)
                    shortMatrix1[font] = null;
                shortMatrix1[font] = new short[((stream.read() & 0xFF) | (stream.read() & 0xFF) << 8) + 1];
                for (int m = 0; m < 3; m++)
                    shortMatrix2[font][m] = (short) ((stream.read() & 0xFF) |
                            (stream.read() & 0xFF) << 8);
                for (int m = 0; m < shortMatrix1[font].length; m++)
                    shortMatrix1[font][m] = -1;
                for (int m = 0; m < mapCount; m++)
                    shortMatrix1[font][(stream.read() & 0xFF) | (stream.read() & 0xFF) << 8] = (short) m;

            }
        } catch (Exception exception) {
            return -1;
        }
        closePak();
        System.gc();
        return 1;
    }

    static int drawText(String text, int font, int color, int x, int y, int anchor) {
        return drawTextAt(text, font, color, x, y, anchor, -1);
    }

    private static int drawTextAt(String text, int font, int color, int x, int y, int anchor, int highlight) {
        // Each char keeps only its low 8 bits, so codes above 255 wrap.
        byte[] bytes = new byte[text.length()];
        for (int idx = 0; idx < text.length(); idx++) {
            bytes[idx] = (byte) text.charAt(idx);
        }
        return drawGlyphs(bytes, font, color, x, y, anchor, highlight);
    }

    private static int measureText(String text, int font, int color) {
        byte[] bytes = new byte[text.length()];
        for (int idx = 0; idx < text.length(); idx++) {
            bytes[idx] = (byte) text.charAt(idx);
        }
        short[] map = shortMatrix1[font];
        short[] metrics = shortMatrix2[font];
        // Unlike drawGlyphs, it has no bounds substitution or newline handling. The total also
        // includes the gap after the last glyph, which drawGlyphs leaves out of its return value.
        // The do-while reads the first byte, so text must not be empty.
        sprite19.imageIndex = color;
        sprite19.setAnimation(font);
        int pos = 0;
        int width = 0;
        do {
            int ch = bytes[pos] & 0xff;
            if (map[ch] >= 0) {
                sprite19.loadFrameWidth(map[ch]);
                width += sprite19.frameWidth + metrics[0];
            } else {
                width += metrics[2];
            }
            pos++;
        } while (pos < bytes.length);
        return width;
    }


    // -----------------------------------------------------------------------------
    private static int drawBytes(byte[] bytes, int font, int color, int x, int y, int anchor) {
        return drawGlyphs(bytes, font, color, x, y, anchor, -1);
    }

    /**
     * The anchor bits match the MIDP Graphics values: 0x20 bottom, 0x2 vertical centre, 8 right, 1
     * horizontal centre. Each line is measured first and then drawn, and x is shifted for that
     * line only.
     */
    private static int drawGlyphs(byte[] bytes, int font, int color, int x, int y, int anchor, int highlight) {
        short[] map = shortMatrix1[font];
        short[] metrics = shortMatrix2[font];
        int lineWidth = 0;
        int glyphIndex = 0;
        sprite19.imageIndex = color;
        sprite19.setAnimation(font);
        int pos = 0;
        int textHeight = metrics[1];
        // The height starts at one line and adds a line per byte 10. Example: "ab\ncd" is 2 *
        // metrics[1] tall.
        do {
            if ((bytes[pos] & 0xff) == 10)
                textHeight += metrics[1];
            pos++;
        } while (pos < bytes.length);
        if ((anchor & 0x20) != 0) {
            y -= textHeight;
        } else if ((anchor & 0x2) != 0) {
            y -= textHeight >> 1;
        }
        pos = 0;
        while (pos < bytes.length) {
            // measure the current line
            lineWidth = 0;
            int scan = pos;
            int ch;
            do {
                ch = bytes[scan] & 0xff;
                // Codes outside the map are replaced with 63 in both passes, so measuring and
                // drawing agree.
                if (ch >= map.length || ch < 0)
                    ch = 63;
                if (map[ch] >= 0) {
                    sprite19.loadFrameWidth(map[ch]);
                    lineWidth += sprite19.frameWidth + metrics[0];
                } else if (ch != 10)
                    lineWidth += metrics[2];
                scan++;
            } while (ch != 10 && scan < bytes.length);

            int penX = x;
            if ((anchor & 8) != 0)
                penX -= lineWidth - 1;
            else if ((anchor & 1) != 0)
                penX -= lineWidth >> 1;

            // draw the current line
            int drawn;
            do {
                drawn = bytes[pos++] & 0xff;
                if (drawn >= map.length || drawn < 0)
                    drawn = 63;
                if (map[drawn] >= 0) {
                    sprite19.loadFrameWidth(map[drawn]);
                    if (!flag77) {
                        // glyphIndex counts drawn glyphs across all lines, not bytes; the glyph
                        // equal to highlight uses image 6.
                        if (highlight != -1) {
                            int k4;
                            if (glyphIndex == highlight)
                                k4 = 6;
                            else
                                k4 = color;
                            sprite19.imageIndex = k4;
                        }
                        sprite19.drawAt(penX, y);
                    } else if (glyphIndex < switches10.length) {
                        int l4;
                        if (!switches10[glyphIndex] && glyphIndex != counter126 - 1)
                            l4 = 7;
                        else
                            l4 = 5;
                        sprite19.imageIndex = l4;
                        if (pos != counter126 || pos == counter126 && flag42)
                            sprite19.drawAt(penX, y);
                    }
                    glyphIndex++;
                    penX += sprite19.frameWidth + metrics[0];
                } else {
                    penX += metrics[2];
                }
            } while (drawn != 10 && pos < bytes.length);
            y += metrics[1];
        }
        // Width of the last line minus the trailing gap, which layoutText adds to x for each
        // segment.
        return lineWidth - metrics[0];
    }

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

    // Stop every music and SFX voice.
    private static void stopAllPlayers() {
        // Only players in the STARTED state are stopped, and none are closed. The loop bounds 21
        // and 14 match the array sizes allocated in loadMusicPlayer and loadSfxPlayers, so
        // playMusic can restart a track without reloading it.
        try {
            int i;
            if (players != null) {
                for (i = 0; i < 21; i++) {
                    if (players[i] != null && players[i].getState() == Player.STARTED) {
                        players[i].stop();
                    }
                }
            }
            if (altPlayers != null) {
                for (i = 0; i < 14; i++) {
                    if (altPlayers[i] != null && altPlayers[i].getState() == Player.STARTED) {
                        altPlayers[i].stop();
                    }
                }
            }
        }
        catch (Exception e) {}
    }

    // Set the shared volume level (0 mutes).
    private static void setMusicVolume(int v) {
        // The level is kept in counter161 and passed to VolumeControl.setLevel the next time
        // playMusic starts a track.
        counter161 = v;
        if (counter161 == 0) {
            flag90 = false;
            stopAllPlayers();
            return;
        }
        flag90 = true;
        // Replays the track that playMusic remembered while music was off. For example,
        // playMusic(3, -1, p) while muted stores counter162 3 and loops -1, and setMusicVolume(50)
        // then starts track 3. counter164 is passed as the priority, so it never loses the
        // priority test against itself.
        if (counter162 > 0) {
            playMusic(counter162, counter163, counter164);
        }
    }

    // Read a BGM track from the pak and queue it into its player.
    private static void loadMusicPlayer(int id) {
        if (id < 0 || id > 21) {
            return;
        }
        if (players == null) {
            players = new Player[21];
        }
        // openPak rereads the offset table only for a different path. readEntry closes the stream
        // but keeps the table, so later tracks go straight to seekEntry.
        openPak("/BGM.pak");
        // readEntry returns null for an index past the pak's entry count. The ByteArrayInputStream
        // constructor then throws, the catch absorbs it, and the slot stays empty.
        byte[] midiData = readEntry(id, null);
        try {
            ByteArrayInputStream midiInput = new ByteArrayInputStream(midiData);
            players[id] = Manager.createPlayer(midiInput, "audio/midi");
            // The player is only realized here. playMusic sets its volume and loop count just
            // before starting it.
            players[id].realize();
        }
        catch (Exception e) {}
        System.gc();
    }

    // Start playing a BGM track if volume allows and priority permits.
    private static void playMusic(int id, int loops, int priority) {
        // While muted, the request is only remembered for setMusicVolume to replay. While active,
        // counter162 and counter163 are updated further down, and only once the start call is
        // reached.
        if (!flag90 && counter162 != id) {
            counter162 = id;
            counter163 = loops;
        }
        if (!flag90 || id < 0 || id >= 21) {
            return;
        }
        // The same track is already running, so nothing restarts and its loop count and priority
        // stay as they were.
        if (counter162 == id && players != null && players[counter162] != null && players[counter162].getState() == Player.STARTED) {
            return;
        }
        if (players == null || players[id] == null) {
            loadMusicPlayer(id);
        }
        if (players == null) {
            return;
        }
        try {
            int i;
            for (i = 0; i < 14; i++) {
                if (altPlayers[i] != null && altPlayers[i].getState() == Player.STARTED) {
                    // One priority number covers both kinds of voice. If the current sound was
                    // started with priority 2, a request with priority 1 returns here and the
                    // current sound keeps playing.
                    if (priority < counter164) {
                        return;
                    }
                    altPlayers[i].stop();
                }
            }
            for (i = 0; i < 21; i++) {
                if (players[i] != null) {
                    if (players[i].getState() == Player.STARTED) {
                        if (priority < counter164) {
                            return;
                        }
                        players[i].stop();
                    }
                    // Every other loaded track is closed and dropped, so at most one BGM player
                    // stays in memory. The requested track is kept even if it was the one running.
                    if (i != id) {
                        players[i].close();
                        players[i] = null;
                    }
                }
            }
            System.gc();
            counter164 = priority;
            counter163 = loops;
            ((VolumeControl)((Controllable)players[id]).getControl("VolumeControl")).setLevel(counter161);
            // Follows Player.setLoopCount: -1 loops forever, and 0 is rejected by the API with an
            // exception that the catch absorbs.
            players[id].setLoopCount(loops);
            players[id].start();
            counter162 = id;
        }
        catch (Exception e) {}
    }

    // Close and clear every BGM player.
    private static void releaseMusicPlayers() {
        try {
            if (players == null) {
                return;
            }
            for (int i = 0; i < 21; i++) {
                if (players[i] != null) {
                    players[i].close();
                    players[i] = null;
                }
            }
        }
        catch (Exception e) {}
        System.gc();
    }

    // Read all SFX tracks from the pak into their players.
    private static void loadSfxPlayers() {
        if (altPlayers == null) {
            altPlayers = new Player[14];
        }
        openPak("/SFX.pak");
        // Positions the stream at entry 0. The fourteen entries are then read back to back,
        // because entries are stored contiguously and each size is the gap between consecutive
        // offsets.
        seekEntry(0);
        try {
            for (int i = 0; i < 14; i++) {
                byte[] sfxData = new byte[entrySizes[i]];
                readFully(sfxData, 0, sfxData.length);
                ByteArrayInputStream sfxInput = new ByteArrayInputStream(sfxData);
                altPlayers[i] = Manager.createPlayer(sfxInput, "audio/midi");
                altPlayers[i].realize();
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
        if (System.currentTimeMillis() - time28 < 300L) {
            return;
        }
        // Remembers the requested id unless flag91 is set. The priority test below checks the
        // player stored at counter165.
        if (!flag91 && counter165 != id) {
            counter165 = id;
        }
        // flag90 gates effects too, so a volume of 0 silences both BGM and SFX.
        if (!flag90 || id < 0 || id >= 14) {
            return;
        }
        if (altPlayers == null || altPlayers[id] == null) {
            return;
        }
        if (altPlayers == null) {
            return;
        }
        // A lower-priority request is refused only while the last effect or the current track is
        // actually running.
        if (counter164 > priority && (altPlayers[counter165].getState() == Player.STARTED || players[counter162] != null && players[counter162].getState() == Player.STARTED)) {
            return;
        }
        try {
            int i;
            // Starting an effect stops every voice, including the BGM, and nothing here resumes
            // the music afterwards.
            for (i = 0; i < 14; i++) {
                if (altPlayers[i] != null) {
                    altPlayers[i].stop();
                }
            }
            for (i = 0; i < 21; i++) {
                if (players[i] != null) {
                    players[i].stop();
                }
            }
            counter164 = priority;
            altPlayers[id].start();
            // The cooldown timestamp is taken only after a start call that did not throw.
            time28 = System.currentTimeMillis();
            counter165 = id;
        }
        catch (Exception e) {}
    }

    // Open a pak resource and read its table of entry offsets; the stream is closed afterwards.
    static boolean openPak(String path) {
        // The comparison is by reference. Callers that pass the same string literal hit this
        // shortcut because literals are interned, so the cached table is reused.
        if (path == pakPath) {
            return true;
        }
        pakPath = path;
        try {
            stream = pakPath.getClass().getResourceAsStream(path);
            // The entry count is little-endian: the bytes 0x15 0x00 give 21.
            entryCount = stream.read() & 0xff | (stream.read() & 0xff) << 8;
            // Data begins after the 2-byte count and 4 bytes per offset. With 21 entries,
            // headerSize = 2 + 84 = 86, and every offset is relative to that point.
            headerSize = 2 + (entryCount << 2);
            entryOffsets = new int[entryCount];
            entrySizes = new int[entryCount];
            for (int i = 0; i < entryCount; i++) {
                entryOffsets[i] = stream.read() & 0xff | (stream.read() & 0xff) << 8
                        | ((stream.read() & 0xff) << 16 | (stream.read() & 0xff) << 24);
                if (i != 0) {
                    // The size of entry i-1 is the difference between consecutive offsets. The
                    // last entry has no successor, so its size stays 0.
                    entrySizes[i - 1] = entryOffsets[i] - entryOffsets[i - 1];
                }
            }
            // The stream is closed because it can only move forward. Each later read reopens it
            // through seekEntry.
            stream.close();
            stream = null;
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
        if (index >= 0 && index < entryCount) {
            seekEntry(index);
            try {
                if (buffer == null) {
                    // A buffer passed in by the caller is filled up to its own length, not up to
                    // entrySizes[index].
                    buffer = new byte[entrySizes[index]];
                }
                readFully(buffer, 0, buffer.length);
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
        if (index >= 0 && index < entryCount) {
            try {
                // Reopening from the start is the only way this code seeks, so the cost grows with
                // the entry's offset.
                stream = pakPath.getClass().getResourceAsStream(pakPath);
                // The absolute position is headerSize plus the entry offset. An offset of 500 with
                // headerSize 86 skips 586 bytes.
                skipBytes(entryOffsets[index] + headerSize);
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
                readFully(scratch, 0, 256);
            }
            if (count > 0) {
                readFully(scratch, 0, count);
            }
            System.gc();
        }
        catch (Exception e) {}
    }

    // Read length bytes into buffer from offset, with as many reads as the stream needs; fewer
    // come back only when the stream ends first.
    static int readFully(byte[] buffer, int offset, int length) throws Exception {
        int total = 0;
        while (total < length) {
            int count = stream.read(buffer, offset + total, length - total);
            if (count < 0) {
                break;
            }
            total += count;
        }
        return total;
    }

    // Close the pak stream.
    static void closePak() {
        try {
            // If the stream is already null, the exception is caught and nothing changes.
            stream.close();
            stream = null;
        }
        catch (Exception e) {}
    }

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
        // flag97 acts as the vibration switch here, and without it the call does nothing.
        if (!flag97) {
            return;
        }
        try {
            // The duration is in milliseconds, as Display.vibrate defines it.
            Display.getDisplay(GloftMMPB.instance).vibrate(duration);
        }
        catch (Exception e) {}
    }

    // Leave the suspended state and ask for a repaint.
    public final void resume() {
        if (flag25) {
            flag25 = false;
            setFullScreenMode(true);
        }
        // flag92 is raised on every call, even when the app was not suspended.
        flag92 = true;
        repaint();
    }

    // Flag the app as suspended.
    public static void suspend() {
        flag25 = true;
    }

    public static void startLoader() {
        LoaderCanvas.launchPendingUrl();
    }

    // Fait tourner la boucle de jeu jusqu'a la sortie.
    public final void run() {
        setFullScreenMode(true);
        GloftMMPB.display.numAlphaLevels();
        // Resources are set up before loading is cleared, so until then paintFrame returns early.
        loadFonts();
        option3 = false;
        random = new Random(System.currentTimeMillis());
        // The loop ends once state is set negative. Resources are then released and the MIDlet is
        // destroyed.
        while (state >= 0) {
            if (flag20) {
                continue;
            }
            if (!flag25) {
                // paintFrame draws into the canvas off-screen buffer, and flushGraphics copies it
                // to the display.
                paintFrame(getGraphics());
                flushGraphics();
            }
            final long now = System.currentTimeMillis();
            if (time30 > -1L) {
                // A gap of more than 500 ms between passes, such as after a pause, clears held
                // keys. keys is zeroed and held counters turn negative, so updateKeys resets
                // them on the next frame instead of leaving a key stuck when its release was
                // missed.
                if (now - time30 > 500L) {
                    for (int i = 0; i < keys.length; ++i) {
                        keys[i] = 0;
                        if (keyPresses[i] > 0) {
                            keyPresses[i] *= -1;
                        }
                    }
                }
                // A gap longer than 1.5 s runs the canvas hide and show handlers in turn, as if
                // the app had been hidden and shown again.
                if (now - time30 > 1500L) {
                    hideNotify();
                    showNotify();
                }
            }
            time30 = System.currentTimeMillis();
            // attempt the deferred platformRequest.
            if (AppState.pendingUrl != null) {
                try {
                    final String url = AppState.pendingUrl;
                    // The URL is cleared before the request, so each URL is attempted at most
                    // once, even if platformRequest throws.
                    AppState.pendingUrl = null;
                    ((MIDlet)GloftMMPB.instance).platformRequest(url);
                    Thread.sleep(200L);
                }
                catch (Exception ex) {}
            }
        }
        unloadImages();
        GloftMMPB.instance.destroyApp(true);
    }

    // Gere un tour de rendu: dessin, temporisation selon l'etat, puis mise a jour des touches.
    private void paintFrame(final Graphics g) {
        try {
            // The timestamp is taken before tick runs, so the frame wait below counts update and
            // drawing time as part of the frame.
            frameStart = System.currentTimeMillis();
            if (option3) {
                return;
            }
            if (flag25) {
                return;
            }
            if (flag20) {
                return;
            }
            flag93 = true;
            // Counts rendered frames.
            ++counter170;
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
                // These states use counter1 as the duration in milliseconds, and a value of 0 or
                // less means no wait.
                frameMs = counter1;
            } else if (state >= 102 && state <= 105) {
                frameMs = 66L;
            } else if (state == 2 || state == 15 || state == 17 || state == 19
                    || state == 22 || state == 32 || state == 50
                    || state == 74 || state == 77 || state == 80 || state == 83
                    || state == 87 || state == 107 || state == 114 || state == 115
                    || state == 116) {
                frameMs = 66L;
            } else if (state == 89 || state == 90 || state == 91
                    || state == 92 || state == 93 || state == 94
                    || state == 95 || state == 96 || state == 97
                    || state == 98 || state == 99 || state == 100
                    || state == 123) {
                frameMs = 66L;
            }
            time31 = frameMs;
            if (time31 > 0L) {
                try {
                    while (System.currentTimeMillis() - frameStart < time31) {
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
            GloftMMPB.instance.destroyApp(true);
        }
        // Keys are updated after tick, so keys holds the snapshot that the next frame's tick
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
        for (int i = 0; i < keys.length; ++i) {
            keys[i] = 0;
            keyPresses[i] = 0;
        }
    }

    // Traduit les codes de touche du clavier en indices internes du jeu.
    private static byte keyAction(final int keyCode) {
        // Maps device codes to game indices 1-14, and 0 means the key is ignored. The game
        // actions UP, DOWN, LEFT, RIGHT and FIRE are taken as key codes too, so KEY_NUM2, -1 and
        // UP all give 1.
        switch (keyCode) {
            case -1:
            case KEY_NUM2:
            case UP: {
                return 1;
            }
            case -2:
            case DOWN:
            case KEY_NUM8: {
                return 2;
            }
            case -3:
            case KEY_NUM4:
            case LEFT: {
                return 3;
            }
            case -4:
            case KEY_NUM6:
            case RIGHT: {
                return 4;
            }
            case -5:
            case FIRE:
            case KEY_NUM5: {
                return 5;
            }
            case KEY_NUM0: {
                return 6;
            }
            case KEY_NUM1: {
                return 7;
            }
            case KEY_NUM3: {
                return 8;
            }
            case KEY_NUM7: {
                return 9;
            }
            case KEY_NUM9: {
                return 10;
            }
            case KEY_STAR: {
                return 11;
            }
            case KEY_POUND: {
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
        for (int key = 0; key < 23; ++key) {
            // A positive value n means the key has been held for n updates. A negative value means
            // it was released; it is reported once and then zeroed. For example, a press shows 1,
            // 2, 3 on successive frames, and after a release at 5 the next frame shows -5 and then
            // 0.
            keys[key] = keyPresses[key];
            if (keyPresses[key] != 0) {
                if (keyPresses[key] < 0) {
                    keyPresses[key] = 0;
                } else if (keyPresses[key] < 126) {
                    ++keyPresses[key];
                    // Indices 13 and above act as one-shot keys. When key 13 is pressed, keys
                    // shows 1 and keyPresses becomes -2, so the next frame reports -2 and then 0,
                    // even if the key is still held.
                    if (key >= 13) {
                        keyPresses[key] *= -1;
                    }
                }
            }
        }
    }

    // Enregistre l'appui sur une touche du jeu.
    private static void pressKey(final int key) {
        if (key < 0 || key >= keyPresses.length) {
            return;
        }
        // A key already counted as held ignores further presses, such as device auto-repeat.
        if (keyPresses[key] > 0) {
            return;
        }
        // A release not yet consumed is discarded, so a fresh press starts counting at 1.
        if (keyPresses[key] < 0) {
            keyPresses[key] = 0;
        }
        if (keyPresses[key] < 126) {
            ++keyPresses[key];
        }
    }

    // Enregistre le relachement d'une touche du jeu.
    private static void releaseKey(final int key) {
        if (key < 0 || key >= keyPresses.length) {
            return;
        }
        // Only a held key can be released. Negating it keeps the duration, so 5 becomes -5.
        if (keyPresses[key] > 0) {
            keyPresses[key] *= -1;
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
        // counter50 / 3 selects the x offset. A value outside 0-9 leaves counter4 at whatever the
        // previous call set.
        switch(counter50 / 3) {
            case 0:
            case 1:
                counter4 = 0;
                break;
            case 2:
                counter4 = 5;
                break;
            case 3:
                counter4 = 20;
                break;
            case 4:
                counter4 = 36;
                break;
            case 5:
                counter4 = 56;
                break;
            case 6:
                counter4 = 77;
                break;
            case 7:
                counter4 = 99;
                break;
            case 8:
                counter4 = 164;
                break;
            case 9:
                counter4 = 192;
                break;
        }
        // bx is the x position of the arrow tip, offset 21 pixels from counter4.
        final int bx = counter4 + 12 + 9;
        graphics.setClip(0, 0, 240, 34);
        // Positions 0-2 use one colour, and later positions use yellow.
        graphics.setColor((counter50 / 3 < 3) ? 16756778 : 0xFFFF00);
        for (int i = 2; i >= 0; --i) {
            // Draws a downward-pointing arrow: rows at y 3, 5 and 7 with half-widths 4, 2 and 0.
            graphics.drawLine(bx - 2 * i, 3 + 2 * (2 - i), bx + 2 * i, 3 + 2 * (2 - i));
        }
        if (!skipAnimation) {
            // counter6 advances on every second call. After it reaches 10, the next call resets
            // both counters, so each cycle lasts about 21 calls.
            if (counter6 < 10) {
                if (++counter7 % 2 != 0) {
                    return;
                }
                ++counter6;
            }
            else {
                counter7 = 0;
                counter6 = 0;
            }
        }
    }

    /*
     * Draws a 240-pixel-wide status strip and runs the per-ball physics of a pinball-style table. The
     * drawing helpers share the static graphics and sprites objects: a level bar, a four-digit number,
     * a glyph-by-glyph score string, a dotted border and a two-line text reveal that appears one
     * character at a time. The physics side keeps every ball in parallel static arrays indexed by ball
     * number below ballCount. Balls collide with each other, bounce off map tiles by tile type, and
     * flipper states move through a small state machine that also switches which map layers show. Any
     * code that changes ballSpeed or ballAngle has to call polarToVelocity afterwards, because the
     * velocity arrays are only refreshed there.
     */

    /**
     * Any mode other than 1 draws a header of text 106, a space and the level number, with text
     * 107 below it. Mode 1 draws a compact selector that takes the level digit from sprite frame
     * 15 + level. If the text encoding is unsupported, nothing is drawn and the method returns
     * quietly.
     */
    private void drawLevelBar(int mode, int level) {
        if (mode != 1) {
            try {
                String title = new String(textBytes[106], "ISO8859_1");
                String subtitle = new String(textBytes[107], "ISO8859_1");
                drawHeader(level, new StringBuffer().append(title).append(" ").append(String.valueOf(level)).toString(), subtitle);
                return;
            } catch (UnsupportedEncodingException e1) {
                return;
            }
        }
        drawBytes(textBytes[level == 1 ? 106 : 105], 0, 5, 95, 10, 20);
        arrowSprite.drawSprite(25, 4, 2, 3, 15 + level, 0);
        // arrows shown only where another level can be chosen
        if (level < 4) {
            arrowSprite.drawSprite(82, 10, 2, 3, 33, 0);
        }
        if (level > 1) {
            arrowSprite.drawSprite(60, 10, 2, 3, 32, 0);
        }
    }

    /**
     * Draws the value's digits from the thousands place down, so only values below 10000 fit,
     * clipped to the top 34 rows. A leading zero is skipped because its digit is 0 and the value
     * is below the divisor. For example, 42 draws frame 19 at x 10, moves to x 22, then draws
     * frame 17.
     */
    private static void drawNumber(int value) {
        graphics.setClip(0, 0, 240, 34);
        int rest = value;
        int x = 10;
        int divisor = 1000;
        for (int pos = 0; pos < 4; pos++) {
            int digit;
            if ((digit = rest / divisor) != 0 || value >= divisor || value == 0 && pos == 9) {
                arrowSprite.drawSprite(x, 6, 2, 3, 15 + digit, 0);
                rest -= digit * divisor;
            }
            if (digit != 0) {
                x += 12;
            }
            divisor /= 10;
        }
    }

    private void drawHeader(int value, String title, String subtitle) {
        drawText(title, 0, 6, 60, 8, 20);
        drawText(subtitle, 0, 7, 240, 19, 24);
        drawNumber(value);
    }

    /**
     * Frames and advances depend on the character: a comma is 6 pixels wide, plus, x and large
     * digits are 16, and small digits are 12. The caller sets counter22 as the start position,
     * and the method leaves it just past the last glyph.
     */
    private void drawScoreText() {
        for (int index = 0; index < counter21; index++) {
            char ch;
            int advance;
            if ((ch = text1.charAt(index)) == ',') {
                counter23 = 27;
                advance = 6;
            } else if (ch == '+') {
                counter23 = 25;
                advance = 16;
            } else if (ch == 'x') {
                counter23 = 26;
                advance = 16;
            } else if (!flag52) {
                counter23 = 15 + Character.digit(ch, 10);
                advance = 16;
            } else {
                counter23 = 5 + Character.digit(ch, 10);
                advance = 12;
            }
            counter24 = advance;
            arrowSprite.drawSprite(counter22, 6, 2, 3, counter23, 0);
            counter22 += counter24;
        }
    }

    private void drawBorder() {
        drawFrameBorder(false);
    }

    /**
     * The false form fits the 34-pixel strip and the true form is 48 pixels tall. The side edges
     * are dotted, with one filled row in every two.
     */
    private static void drawFrameBorder(boolean tall) {
        graphics.setColor(16736269);
        if (!tall) {
            graphics.drawLine(2, 0, 237, 0);
            graphics.drawLine(2, 33, 237, 33);
            for (int y = 2; y <= 33; y += 2) {
                graphics.fillRect(2, y, 2, 1);
                graphics.fillRect(236, y, 2, 1);
            }
        } else {
            graphics.drawLine(2, 2, 237, 2);
            graphics.drawLine(2, 47, 237, 47);
            for (int y = 2; y <= 47; y += 2) {
                graphics.fillRect(2, y, 2, 1);
                graphics.fillRect(236, y, 2, 1);
            }
        }
    }

    private static void startReveal(String line1, String line2, int duration) {
        // spaces do not count as revealed characters
        int length = line1.length();
        for (int index = 0; index < line1.length(); index++) {
            if (line1.charAt(index) == ' ') {
                length--;
            }
        }
        int length2 = line2.length();
        for (int index = 0; index < line2.length(); index++) {
            if (line2.charAt(index) == ' ') {
                length2--;
            }
        }
        // Integer division gives the progress ticks per visible character. For example, a duration
        // of 1000 over "GAME OVER" (8 non-space characters) is 125 ticks per character.
        counter16 = duration / length;
        counter17 = duration / length2;
        counter123 = 0;
        label5 = null;
        label6 = null;
        // Fresh copies are stored, and counter123 restarts at 0, so each call begins a new
        // reveal.
        label5 = new String(line1);
        label6 = new String(line2);
        counter132 = duration;
    }

    /**
     * Call startReveal first, because this reads the per-character times it set. Each call draws
     * the visible prefix of both lines and advances by frameMillis. With 125 ticks per character,
     * progress 250 shows two characters. Returns true once progress reaches the duration, which
     * tells the caller the reveal is complete.
     */
    private static boolean drawReveal(boolean tall) {
        int shown1 = counter123 / counter16;
        int shown2 = counter123 / counter17;
        drawTextAt(label5, 0, 5, 120, tall ? 22 : 10, 3, shown1);
        drawTextAt(label6, 0, 5, 120, tall ? 35 : 22, 3, shown2);
        counter123 += frameMillis;
        if (counter123 >= counter132) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds speed and direction from the velocity components, the reverse of polarToVelocity.
     */
    private static void velocityToPolar(int ball) {
        ballSpeed[ball] = lookupScaled(distanceSquared(ballVelX[ball], ballVelY[ball]));
        ballAngle[ball] = atan2Approx(ballVelX[ball], ballVelY[ball]);
    }

    // velocities are fixed point with 6 fraction bits
    private static void polarToVelocity(int ball) {
        // The 32 is added before the shift, which rounds to the nearest value instead of
        // truncating.
        ballVelX[ball] = ballSpeed[ball] * cosLookup(ballAngle[ball]) + 32 >> 6;
        ballVelY[ball] = ballSpeed[ball] * sinLookup(ballAngle[ball]) + 32 >> 6;
    }

    /**
     * Tests each unordered pair once. A pair collides when the balls are on the same layer and
     * their rounded pixel centres are less than 12 pixels apart.
     */
    private void collideBalls() {
        for (int first = 0; first < ballsInPlay; first++) {
            for (int second = first + 1; second < ballsInPlay; second++) {
                int x1 = ballX[first] + 32 >> 6;
                int x2 = ballX[second] + 32 >> 6;
                int y1 = ballY[first] + 32 >> 6;
                int y2 = ballY[second] + 32 >> 6;
                int distance;
                if ((distance = lookupScaled((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2))) < 12 && table11[first] == table11[second]) {
                    // Both strike flags are set when a flipper is in its raised state 2 while both
                    // balls are slow.
                    if ((flipperState[0] == 2 || flipperState[1] == 2) && ballSpeed[first] < 1000 && ballSpeed[second] < 1000) {
                        flag23 = true;
                        flag24 = true;
                    }
                    int angle1 = ballAngle[first];
                    int angle2 = ballAngle[second];
                    int speed1 = ballSpeed[first];
                    int speed2 = ballSpeed[second];
                    // Only three fifths of the summed squared speed is kept, and the slower ball
                    // leaves faster. For example, speeds 1000 and 2000 give an energy of
                    // 5,000,000, so the first ball gets sqrt(2,000,000) = 1414 and the second gets
                    // 1000.
                    int energy = speed1 * speed1 + speed2 * speed2;
                    int newSpeed2;
                    int newSpeed1;
                    if (speed2 > speed1) {
                        newSpeed2 = lookupScaled(energy / 5);
                        newSpeed1 = lookupScaled(2 * energy / 5);
                    } else {
                        newSpeed1 = lookupScaled(energy / 5);
                        newSpeed2 = lookupScaled(2 * energy / 5);
                    }
                    // the balls exchange directions
                    ballAngle[first] = angle2;
                    ballAngle[second] = angle1;
                    ballSpeed[first] = newSpeed1;
                    ballSpeed[second] = newSpeed2;
                    // A direction within 8 steps of 192 is replaced by 0. Speeds are then raised
                    // to at least 640, so neither ball stalls.
                    if (Math.abs(ballAngle[first] - 192) < 8) {
                        ballAngle[first] = 0;
                    }
                    if (Math.abs(ballAngle[second] - 192) < 8) {
                        ballAngle[second] = 0;
                    }
                    if (ballSpeed[first] < 640) {
                        ballSpeed[first] = 640;
                    }
                    if (ballSpeed[second] < 640) {
                        ballSpeed[second] = 640;
                    }
                    polarToVelocity(first);
                    polarToVelocity(second);
                    // push the balls apart where no solid tile is in the way
                    int dirX = ballX[first] < ballX[second] ? 1 : -1;
                    if (!isSolid(x1 - dirX * 2, y1, first)) {
                        // 128 fixed-point units is 2 pixels. Each ball moves only if the tile 2
                        // pixels in that direction is open, so a push never drives a ball into a
                        // wall.
                        ballX[first] = ballX[first] - dirX * 128;
                    }
                    if (!isSolid(x2 + dirX * 2, y2, second)) {
                        ballX[second] = ballX[second] + dirX * 128;
                    }
                    int dirY = ballY[first] < ballY[second] ? 1 : -1;
                    if (!isSolid(x1, y1 - dirY * 2, first)) {
                        ballY[first] = ballY[first] - dirY * 128;
                    }
                    if (!isSolid(x2, y2 + dirY * 2, second)) {
                        ballY[second] = ballY[second] + dirY * 128;
                    }
                    // Called again after the push, although the push changes only positions, so
                    // the velocities come out unchanged.
                    polarToVelocity(first);
                    polarToVelocity(second);
                }
            }
        }
    }

    /**
     * Reads one tile from the ball's own map at pixel row y and column x. Tile types 1, 2, 3, 5
     * and 6 count as solid, and every other value is open.
     */
    private static boolean isSolid(int x, int y, int ball) {
        byte[] tiles = new byte[1];
        decodeSpriteRow(table12[ball], y, x, x + 1, tiles, 0);
        byte tile;
        if ((tile = tiles[0]) != 1 && tile != 2 && tile != 5 && tile != 3 && tile != 6) {
            return false;
        }
        return true;
    }

    /**
     * normal is the surface direction in 256-step angle units. tile picks the response: 1 and 10
     * act as plain walls, while 4, 5, 6 and 7 are active elements that also add 500 points.
     */
    private static void bounce(int ball, int normal, int tile) {
        // angles run from 0 to 255
        int diff = ((ballAngle[ball] - 128) & 0xff) - normal;
        if (diff > 128) {
            diff -= 256;
        }
        if (diff < -128) {
            diff += 256;
        }
        if (diff > 64) {
            diff = 64;
        }
        if (diff < -64) {
            diff = -64;
        }
        // With kickers disabled, type 6 falls through to the plain wall path.
        if (easyMode && tile == 6) {
            tile = 1;
        }
        if (tile != 1 && tile != 10) {
            if (tile != 5) {
                // This mirrors the direction about the normal, so the example above, with diff 8,
                // leaves at angle 56.
                ballAngle[ball] = normal - diff;
            }
            if (tile == 7) {
                playSfx(9, 100, 2);
                setCamera(0, 2, 150);
                if (ballSpeed[ball] < 64) {
                    ballSpeed[ball] = 5760;
                } else {
                    ballSpeed[ball] = 8960;
                }
                // Converts a random 82-98 degrees into 256-step units, for example 90 * 256 / 360
                // = 64.
                ballAngle[ball] = randomRange(82, 98) * 256 / 360;
                polarToVelocity(ball);
            } else if (tile == 4) {
                playSfx(9, 100, 2);
                setCamera(0, 2, 150);
                if (ballSpeed[ball] < 64) {
                    ballSpeed[ball] = 5760;
                } else {
                    ballSpeed[ball] = 8960;
                }
                int offset;
                // Draws again until the offset differs from the last one, so two kicks in a row
                // never use the same deflection.
                while ((offset = randomRange(-32, 32)) == counter136) {}
                counter136 = offset;
                ballAngle[ball] += offset;
                polarToVelocity(ball);
            } else if (tile == 5) {
                playSfx(9, 100, 2);
                setCamera(0, 2, 200);
                // Mode 1 with a timer of 90 or more turns the ball a quarter turn back. A timer
                // from 45 to 89 reverses it with a small random skew. Every other case reverses it
                // exactly. The speed is halved in all three cases.
                if (buffer7[ball] == 1 && (buffer6[ball] & 0xff) >= 45) {
                    if ((buffer6[ball] & 0xff) >= 90) {
                        ballAngle[ball] = ballAngle[ball] - 64;
                    } else {
                        ballAngle[ball] = ballAngle[ball] + (128 + randomRange(-3, -32));
                    }
                } else {
                    ballAngle[ball] = ballAngle[ball] + 128;
                }
                ballSpeed[ball] /= 2;
                polarToVelocity(ball);
            } else if (tile == 6) {
                playSfx(4, 100, 2);
                setCamera(2, 0, 200);
                // The ball's pixel column picks the side. Left of 120 sends it at -10 and
                // otherwise at 137, each sometimes with an extra random 8-32 steps.
                int column = ballX[ball] >> 6;
                boolean extraKick = randomRange(0, 100) < 33;
                if (column < 120) {
                    ballAngle[ball] = -10;
                    if (extraKick) {
                        ballAngle[ball] = ballAngle[ball] - randomRange(8, 32);
                    }
                } else {
                    ballAngle[ball] = 137;
                    if (extraKick) {
                        ballAngle[ball] = ballAngle[ball] + randomRange(8, 32);
                    }
                }
                // Multiplies the speed by 1.75 and caps it at 28160. For example, 8000 becomes
                // 14000.
                ballSpeed[ball] += ballSpeed[ball] * 3 / 4;
                if (ballSpeed[ball] > 28160) {
                    ballSpeed[ball] = 28160;
                }
                polarToVelocity(ball);
                if (tableMode == 1) {
                    vibrate(counter51);
                }
            }
            addScore(500);
            return;
        }
        // a shallow hit slows the ball down
        if (tile != 10 && Math.abs(diff) < 22 && ballSpeed[ball] > 64) {
            ballAngle[ball] = normal - diff;
            if (Math.abs(ballAngle[ball] - 192) < 16) {
                ballAngle[ball] = 0;
            }
            if (Math.abs(ballSpeed[ball]) < 64) {
                ballSpeed[ball] = 64;
            } else {
                ballSpeed[ball] = ballSpeed[ball] * 16 + 32 >> 6;
                if (ballSpeed[ball] > 2176) {
                    ballSpeed[ball] = 2176;
                }
            }
            timestamps5[ball] = time4;
            polarToVelocity(ball);
            return;
        }
        // A steep hit, a slow ball or type 10 sets the direction a quarter turn off the normal, on
        // the side the ball came from. The hit time is recorded in timestamps4.
        if (diff > 0) {
            ballAngle[ball] = normal - 64;
        } else if (diff < 0) {
            ballAngle[ball] = normal + 64;
        } else {
            ballAngle[ball] = normal;
        }
        polarToVelocity(ball);
        timestamps4[ball] = time4;
    }

    /**
     * Puts both flippers at rest, hides the raised and falling layers, and shows rest layers 2 and
     * 5.
     */
    private static void resetFlippers() {
        flipperState[0] = 0;
        flipperState[1] = 0;
        markState4(4);
        markState4(3);
        markState4(7);
        markState4(6);
        markState1(2);
        markState1(5);
    }

    private static void updateFlippers(int leftInput, int rightInput) {
        try {
            // state 0 rest, 1 and up rising, -1 falling
            if (flipperState[0] <= 0 && leftInput > 0) {
                playSfx(13, 100, 1);
                flipperState[0] = 1;
            } else if (flipperState[0] >= 1 && leftInput <= 0) {
                flipperState[0] = -1;
            } else if (flipperState[0] != 0 && flipperState[0] != 2) {
                flipperState[0] = flipperState[0] + 1;
            }
            if (flipperState[1] <= 0 && rightInput > 0) {
                playSfx(13, 100, 1);
                flipperState[1] = 1;
            } else if (flipperState[1] >= 1 && rightInput <= 0) {
                flipperState[1] = -1;
            } else if (flipperState[1] != 0 && flipperState[1] != 2) {
                flipperState[1] = flipperState[1] + 1;
            }
            // Vibrates only on the first tick of a press, while a state is exactly 1.
            if ((flipperState[0] == 1 || flipperState[1] == 1) && tableMode == 1) {
                vibrateShort();
            }
            // The left flipper uses layer 2 at rest, 4 when raised and 3 when falling. The right
            // flipper uses 5, 7 and 6. All six are hidden first so exactly one layer per flipper
            // is shown, and left/counter139 record which collision layer applies.
            counter139 = 5;
            counter138 = 2;
            markState4(4);
            markState4(3);
            markState4(2);
            markState4(7);
            markState4(6);
            markState4(5);
            int leftLayer;
            if (flipperState[0] == 0) {
                leftLayer = 2;
            } else if (flipperState[0] >= 1) {
                counter138 = 3;
                leftLayer = 4;
            } else {
                leftLayer = 3;
            }
            markState1(leftLayer);
            int rightLayer;
            if (flipperState[1] == 0) {
                rightLayer = 5;
            } else if (flipperState[1] >= 1) {
                counter139 = 6;
                rightLayer = 7;
            } else {
                rightLayer = 6;
            }
            markState1(rightLayer);
            // Strike flags last only until the flipper is back at rest.
            if (flipperState[0] == 0) {
                flag23 = false;
            }
            if (flipperState[1] == 0) {
                flag24 = false;
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    // Start-up reset of the player data before the first save: one player, player 1 current, no
    // level sprite pack stored for either player. Safe to call twice.
    private static void resetPlayers() {
        counter39 = 1;
        counter40 = 1;
        for (int i = 0; i < buffer3.length; i++) {
            buffer3[i] = 0;
        }
    }

    // Short buzz on the first tick of a flipper press
    private static void vibrateShort() {
        vibrate(50);
    }

    // Clears the shot-combo latches, as code 51 does, when a ball comes back to the plunger or none
    // is in play; the plunger charge is kept, since the resting ball passes here every frame.
    private static void resetFlags() {
        resetRamps();
        flag59 = false;
        flag60 = false;
    }

    // Resets the whole game for a new session: every timer slot off, then resetGame; a slot left
    // at 0 would read as expired at the first frame of play.
    private static void resetSession() {
        refreshView();
        resetGame(false);
    }

    // Frees the cached splash, loading and menu-badge images (13, 14, 19, 23); each is reloaded
    // when next needed.
    private static void releaseImages() {
        clearImage(13);
        clearImage(14);
        clearImage(19);
        clearImage(23);
    }

    // Restarts the current clip from its first frame with its stored layout, to redraw it after a
    // reinit.
    private void restoreVideo() {
        startScript(value23, value14, value15, value16, value17, value18, value19);
    }

    // Clears the ramp-to-loop combo latch that code 56 arms; resetBallState already clears the lane
    // latches (code 51 clears all three together).
    private static void resetRamps() {
        flag48 = false;
    }

    // Stops the mode countdown before a timed round starts, as the mode wind-downs do after zeroing
    // counter109.
    private static void resetTimer() {
        countdown(-32768, 0, 0);
    }

    // Score-threshold award: lights the extra ball, as the mode-3 reward and startLevel do (flag62
    // and icon 9).
    private static void startBonusRound() {
        flag62 = true;
        applyCellAction(9, 0);
    }

    // Opens or closes the loop diverter: with flag38 set, tile 31 lets the ball through in modes 0
    // and 10.
    private static void setLoopDiverter(boolean on) {
        flag38 = on;
    }

    // Steps every unit in a frame whose per-unit updates have not run: of the phases that step
    // the units, phase -1 outside mode 1 is the only one without them.
    private static void moveUnits() {
        if (table10[2] == -1 && tableMode != 1) {
            for (int unit = 0; unit < ballsInPlay; unit++) {
                updateUnit(unit);
            }
        }
    }

    // Shows award item show in the header as the roulette draws its items: 500000 for 0, x2 for 6,
    // text 29 + show otherwise.
    private static void startLightShow(int show) {
        clearTopBar();
        GloftMMPB.gameCanvas.enterMode(show);
    }

    // The table's overlay animation starts finished, so nothing is drawn over a newly loaded table
    // until an event starts it (drawScene draws sprite2 only while it has not ended).
    private static void initAnimations() {
        sprite2.ended = true;
    }
}
