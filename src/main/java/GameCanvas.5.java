/*
 * Runs a phone game on a MIDP canvas, with all game state held in static fields that the per-tick
 * update, the show/hide callbacks and the staged loader share. updateGameState reacts to counters,
 * flags and countdown slots in maxValues. A slot at zero fires its branch, and most branches then
 * call setCountdown with the same index and -1. loadStep performs one loading stage per call,
 * chosen by counters[6]: it reads packed map cells and length-prefixed tables from resources, then
 * builds tile sets and cursors. It advances the counter and draws a progress bar, so callers
 * repeat it until it returns -1.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements Runnable, CommandListener
{
  static int mode;
  static int subMode;
  static byte stateCode;
  static long[] timestamps = new long[7];
  static boolean[] eventFlags = new boolean[38];
  static int[] counters = new int[31];
  static byte[] buffer;
  static byte[] keyBytes = new byte[4];
  static long lastTickTime = 0L;
  static long pendingTime = -1L;
  static TileCursor mainCursor;
  static long frameDelay;
  static String message;
  static int eventCount = 0;
  static long tickTime;
  static int[] levelIds = new int[5];
  static boolean[] toggles = new boolean[7];
  static int[] achievementCounts = new int[18];
  static byte[] config = new byte[57];
  static long[] amounts = new long[5];
  static boolean bossFlag;
  static boolean busy = false;
  static boolean levelComplete;
  static boolean blocked;
  static boolean dirtyFlag;
  static boolean activeFlag;
  static boolean hintShown2;
  static boolean hasTarget;
  static boolean pendingFlag;
  static boolean readyFlag;
  static boolean hasKeyB;
  static boolean lockedFlag;
  static boolean visibleFlag;
  static boolean menuOpen = false;
  static boolean holdFlag;
  static boolean skipFlag;
  static boolean doneFlag = false;
  static long countdown = -32768L;
  static long nextEventTime = 5000L;
  static int[] maxValues = new int[18];
  static boolean resetFlag = false;
  static long accumulatedTime = 0L;
  static int countValue = 0;
  static int[] directions;
  static TileSetData bufferA;
  static TileSetData bufferB;
  static TileSetData bufferC;
  static TileSetData bufferD;
  static TileCursor screenA;
  static TileCursor screenB;
  static int mapWidth;
  static int mapHeight;
  static int mapOffsetX;
  static int mapOffsetY;
  /**
   * Map cells packed six bits each, most significant bits first, filled by loadStep stage 1.
   */
  static byte[] imageBytes;
  static boolean pausedFlag;
  static TileSetData tileScreen;
  static TileCursor tileMenu;
  static TileCursor tileDialog;
  static TileCursor tileOverlay;
  static TileCursor tileSprite;
  static TileCursor tileBonus;
  static TileCursor tileStatus;
  static int maxSprites;
  /**
   * For entry i, the index in adjacencyOffsets of that entry's frame-count slot.
   */
  static short[] levelIndexMap;
  /**
   * Per entry, a frame count followed by one adjacencyData offset per frame.
   */
  static short[] adjacencyOffsets;
  /**
   * Records that each start with a length byte followed by that many data bytes.
   */
  static byte[] adjacencyData;
  /**
   * These three per-entry arrays are sized to maxSprites in loadStep stage 5.
   */
  static boolean[] achievementFlags;
  static boolean[] boolTableB;
  static byte[] byteTableB;
  static int levelSub;
  static int targetCount;
  static int roundCount;
  static byte[][] frameData;
  static Image[] images;
  static Image[][] animFrames;
  static final byte[] introBytes;
  static final byte[] colorCodeC;
  static final byte[] itemTable;
  static final byte[] trophyTable;
  static final byte[] ackBytes;
  static final byte[] clearMask;
  static final byte[] bgMask;
  static byte[][][] animationFrames;
  static InputStream resourceStream;
  static boolean repaintPending;
  static int loadIndex;
  static int frameIndex;
  static int byteIndex;
  static byte gameState;
  static Graphics graphics;
  static byte[] inputBuffer;
  /**
   * Cleared in the same loop as inputBuffer in hideNotify, so it must be at least as long as
   * inputBuffer.
   */
  static byte[] hiScoreBytes;
  static TileSetData buttonSprites;
  static boolean redrawFlag;
  static boolean creditsShown;
  static boolean hintShown;
  static boolean debugFlag;

  private static void updateGameState()
  {
    // Runs only while achievementCounts[15] is positive. Each pass uses one up and rearms
    // countdown 10 with 2 while more remain, or -1 after the last one.
    if ((achievementCounts[15] > 0) && (config[7] == -1) && ((maxValues[10] == -1) || (maxValues[10] == 0)))
    {
      setTimer(3, 3, 350, 0);
      vibrate(200);
      startLevel(countLives());
      achievementCounts[15] -= 1;
      setCountdown(10, achievementCounts[15] > 0 ? 2 : -1);
    }
    if (achievementFlags[4] == true)
    {
      byte b1 = byteTableB[4];
      if (b1 == 1)
      {
        setTimer(4, 4, 700, 0);
        vibrate(200);
      }
      if ((b1 == 11) || (b1 == 19) || (b1 == 28) || (b1 == 37) || (b1 == 46) || (b1 == 55))
      {
        setStatusFlag(1, 80, 0);
        setTimer(3, 3, 500, 0);
      }
      // From value 23 onward, levelSub grows by 2 per tick and is capped at 64.
      if (b1 >= 23)
      {
        levelSub += 2;
        if (levelSub > 64)
          levelSub = 64;
      }
      // The count stored at the entry's first slot gives its frame total, so this fires on the
      // last frame; with 5 frames it fires when byteTableB[4] reaches 4.
      if (byteTableB[4] >= adjacencyOffsets[levelIndexMap[4]] - 1)
      {
        deactivateNode(4);
        selectLevel(4, 1);
        launchLevel(5, 2);
      }
    }
    checkLevelComplete(9, false, false);
    checkLevelComplete(14, false, false);
    checkLevelComplete(16, false, false);
    if (achievementCounts[0] != 4)
      checkLevelComplete(12, false, false);
    // Node 3 is checked with a false second argument for states 4 and 9 and with true otherwise.
    // State 1 is skipped here and handled in the block below with a true third argument.
    if ((achievementCounts[0] == 4) || (achievementCounts[0] == 9))
    {
      checkLevelComplete(3, false, false);
    }
    else if (achievementCounts[0] != 1)
    {
      checkLevelComplete(3, true, false);
    }
    if ((config[49] == 0) || (config[49] == 9))
      checkLevelComplete(8, false, false);
    if (achievementCounts[0] == 1)
    {
      for (int i = 0; i < 5; i++)
      {
        // Covers nodes 11 to 15; the third argument is true only for 11, 12 and 15.
        checkLevelComplete(11 + i, false, (11 + i == 12) || (11 + i == 15) || (11 + i == 11));
      }
      checkLevelComplete(3, false, true);
    }
    if ((achievementCounts[0] == 6) && (achievementFlags[10] == true))
    {
      // Same end-of-frames test as for entry 4. One frame before the end, only a status flag is
      // raised.
      if (byteTableB[10] >= adjacencyOffsets[levelIndexMap[10]] - 1)
      {
        deactivateNode(10);
        deactivateNode(15);
        config[51] = 1;
        setCountdown(9, 0);
        setStatusFlag(1, 120, 11725558);
      }
      else if (byteTableB[10] == adjacencyOffsets[levelIndexMap[10]] - 2)
      {
        setStatusFlag(1, 66, 16777215);
      }
    }
    if (config[49] != 0)
    {
      if (countdown < nextEventTime)
      {
        setStatusFlag(1, 66, 14697508);
        nextEventTime -= 1000L;
      }
      // When timer 1 reports true, config[49] selects the outcome. config[49] is reset to 0 at the
      // end, so the branch runs once.
      if (updateTimer(1, 0, 0) == true)
      {
        stopPlayback(false);
        enterScene(0);
        if (config[49] == 4)
        {
          writeBody(frameData[147], -1, true, bgMask);
          writeFrame(-1, frameData[144], -1, false, 0, null, achievementCounts[7], true, false, ackBytes);
          resetRound2();
        }
        else if (config[49] == 5)
        {
          setAllLeds(1);
          deactivateNode(13);
          restoreState(true);
          setStatusFlag(1, 66, 16777215);
          writeBody(frameData[142], -1, true, bgMask);
          sendRecordBytes(null, 5000000L, false, true);
          addScore(5000000L, true, true);
        }
        else if (config[49] == 10)
        {
          setStatusFlag(1, 66, 16777215);
          writeBody(frameData[166], -1, true, clearMask);
          achievementCounts[0] = 10;
          completeStage(true);
        }
        else if (config[49] == 9)
        {
          eventFlags[7] = true;
          writeBody(frameData[138], -1, true, ackBytes);
          restoreState(false);
          swapTeams(false);
          refreshIndicators();
          updateBonusState();
          saveState(false);
          bossFlag = true;
          activateNode(12);
          busy = false;
        }
        // Clearing this also stops the countdown comparison above on later ticks.
        config[49] = 0;
      }
    }
    if (maxValues[2] == 0)
      setVolume(-1);
    if (maxValues[4] == 0)
    {
      setCountdown(4, -1);
      if (achievementCounts[0] == 11)
      {
        achievementCounts[0] = 0;
        enterScene(0);
        gameState = 36;
      }
      else if (menuOpen == true)
      {
        queueRemove(0);
        removeQueued();
        resetFlag = true;
        checkStart(false);
        screenA.spriteSet = 13;
        deactivateNode(16);
        activateNode(3);
        busy = false;
        if (hasKeyB == true)
        {
          applyEffect(8, 0);
        }
        config[55] = 0;
        setSpeed((byte)9, 17, 20000, true);
      }
      else
      {
        checkStart(true);
      }
    }
    if (maxValues[9] == 0)
    {
      // config[51] steps 0, 1, 2, 3 across successive expiries of countdown 9. Steps 1 and 2 rearm
      // it with 1 and 4, and step 3 disarms it and restarts the stage.
      if (config[51] == 0)
      {
        activateNode(10);
        busy = false;
        activateNode(15);
        busy = false;
        setCountdown(9, -1);
      }
      else if (config[51] == 1)
      {
        writeFrame(0, frameData[47], -1, false, 0, frameData[45], -1L, false, true, null);
        // Counts how many times this step has run. The first time shows frameData[187]; later runs
        // show frameData[48] with the count.
        config[41] = (byte)(config[41] + 1);
        if (config[41] == 1)
        {
          writeHeader(false, bgMask);
          writeSegment(1, frameData[187], -1L, false);
        }
        else
        {
          writeHeader(false, bgMask);
          writeSegment(1, frameData[48], config[41], false);
        }
        shiftFrameHistory();
        setCountdown(9, 1);
        config[51] = 2;
      }
      else if (config[51] == 2)
      {
        // Uses config[41] minus one as the index, so config[41] must stay between 1 and 5 to fit
        // levelIds.
        applyEffect(levelIds[(config[41] - 1)], 3);
        eventFlags[28] = true;
        writeBody(frameData[133], -1, false, clearMask);
        setTimer(2, 1, 350, 0);
        setCountdown(9, 4);
        config[51] = 3;
      }
      else if (config[51] == 3)
      {
        setCountdown(9, -1);
        restartStage();
      }
    }
    if (maxValues[12] == 0)
    {
      if (config[19] == 0)
      {
        applyEffect(38, 4);
      }
      setCountdown(12, -1);
    }
    if (maxValues[17] == 0)
    {
      setCountdown(17, -1);
      writeHeader(true, clearMask);
      writeSegment(0, frameData[95], -1L, false);
      appendBytes(animationFrames[3], introBytes);
      appendBytes(animationFrames[3], colorCodeC);
      appendBytes(animationFrames[3], itemTable);
      appendNumber(animationFrames[3], config[55], false);
      appendBytes(animationFrames[3], trophyTable);
      appendNumber(animationFrames[3], 75000L, false);
      shiftFrameHistory();
      // Pays 75000 per unit of config[55]; for example, 3 gives 225000. config[55] is then zeroed
      // so the bonus is paid once.
      addScore(config[55] * 75000, false, true);
      config[55] = 0;
    }
    if (maxValues[16] == 0)
    {
      setCountdown(16, -1);
    }
    // Any countValue above 1 holds the state at 1, so the finishing branch below runs only once
    // countValue is 1 or less.
    if (countValue > 1)
    {
      achievementCounts[0] = 1;
    }
    else if ((achievementCounts[0] == 1) && (hintShown2 == true))
    {
      // The total before adding amounts[0] is the value passed to writeFrame.
      long l = accumulatedTime;
      accumulatedTime = (amounts[0] + l);
      writeFrame(1, frameData[66], -1, false, 0, null, (int)l, true, true, null);
      finishRun();
      hasTarget = true;
      returnToMenu();
      blocked = dirtyFlag;
      levelComplete = true;
      achievementCounts[0] = 0;
      hintShown2 = false;
      enterScene(0);
    }
  }

  private void initCanvas()
  {
    try
    {
      // Slots for single images and for animation frame rows; loadStep fills them later.
      images = new Image[16];
      animFrames = new Image[10][];
    }
    catch (Exception localException1)
    {
    }
    setCommandListener(this);
  }

  public final void hideNotify()
  {
    debugFlag = true;
    // Game states 32 to 49, 64 and 67 all drop to 50 on hide. creditsShown and hintShown record
    // which of 64 or 67 was interrupted.
    if ((gameState >= 32) && (gameState <= 49))
    {
      gameState = 50;
    }
    if (gameState == 64)
    {
      creditsShown = true;
      gameState = 50;
    }
    if (gameState == 67)
    {
      hintShown = true;
      gameState = 50;
    }
    stopAllClips();
    // Zeroes both key buffers so no key stays held while the canvas is hidden.
    for (int i = 0; i < inputBuffer.length; i++)
    {
      inputBuffer[i] = 0;
      hiScoreBytes[i] = 0;
    }
  }

  public final void showNotify()
  {
    debugFlag = false;
    repaintPending = true;
    // During loading (state 1), this steps the counter back one so the most recently completed
    // stage runs again.
    if ((gameState == 1) && (counters[6] > 0))
      counters[6] -= 1;
  }

  private static int loadStep()
  {
    switch (counters[6])
    {
    // Releases the previous map and table arrays and requests garbage collection before new images
    // are loaded.
    case 0:
      images[0] = null;
      images[2] = null;
      imageBytes = null;
      levelIndexMap = null;
      adjacencyOffsets = null;
      adjacencyData = null;
      achievementFlags = null;
      boolTableB = null;
      byteTableB = null;
      System.gc();
      loadImage("/p", 0, 0, 0, true, true);
      loadImage("/p", 1, 1, 0, true, true);

      break;
    case 1:
      try
      {
        openResource("/c");
        seekEntry(0);
        // Width and height are little-endian 16-bit values; the two offsets are read as signed
        // bytes.
        mapWidth = resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8;
        mapHeight = resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8;
        mapOffsetX = (byte)resourceStream.read();
        mapOffsetY = (byte)resourceStream.read();
        // six bits per cell, packed into bytes
        int packedSize = mapWidth * mapHeight * 6 / 8;
        // Rounds up to whole bytes; for example, 3 by 3 cells give 54 bits, which is 6 full bytes
        // plus 6 bits, so 7 bytes.
        if (mapWidth * mapHeight * 6 % 8 != 0)
          packedSize++;
        imageBytes = new byte[packedSize];
        // bitShift cycles 0, 2, 4, 6, so four cells fill three bytes. At 6, the whole cell goes
        // into the low bits of the previous byte and pos does not advance. Cell values must fit in
        // six bits, since the fresh zeroed array is filled by OR.
        int bitShift = 0;
        int pos = 0;
        for (int k = 0; k < mapWidth * mapHeight; k++)
        {
          int read = resourceStream.read();
          if (bitShift != 0)
            imageBytes[pos - 1] |= (byte)(read >> 6 - bitShift);
          if (bitShift < 6)
          {
            imageBytes[pos] |= (byte)(read << 2 + bitShift);
            pos++;
            bitShift += 2;
          }
          else
          {
            bitShift -= 6;
          }
        }
        // Any read failure is swallowed, and the stage still advances the counter.
        closeResource();
      }
      catch (Exception localException1)
      {
      }

      break;
    case 2:
    case 6:
    case 9:
      break;
    case 3:
      loadImage("/s", 12, 1, 0, true, true);
      loadImage("/s", 13, 1, 1, true, true);

      break;
    case 4:
      loadScript("/v", 0);

      break;
    case 5:
      openResource("/a");
      seekEntry(5);
      short offsetPos = 0;
      short dataPos = 0;
      try
      {
        // The header holds three little-endian 16-bit counts: entries, offset slots and data
        // bytes.
        maxSprites = resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8;
        int offsetCount = resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8;
        int dataCount = resourceStream.read() & 0xFF | (resourceStream.read() & 0xFF) << 8;
        levelIndexMap = new short[maxSprites];
        adjacencyOffsets = new short[offsetCount];
        adjacencyData = new byte[dataCount];
        for (loadIndex = 0; loadIndex < maxSprites; loadIndex++)
        {
          // The first pass reads one frame count per entry and reserves count plus one slots;
          // counts 2 and 3 give levelIndexMap values 0 and 3.
          levelIndexMap[loadIndex] = offsetPos;
          int read = resourceStream.read();
          adjacencyOffsets[offsetPos] = (short)read;
          offsetPos += read + 1;
        }
        short readPos = 0;
        for (loadIndex = 0; loadIndex < maxSprites; loadIndex++)
        {
          short frameCount = adjacencyOffsets[readPos++];
          for (frameIndex = 0; frameIndex < frameCount; frameIndex++)
          {
            int read = resourceStream.read();
            // The second pass stores each frame's length-byte position in adjacencyData, then
            // copies that many bytes after it.
            adjacencyOffsets[readPos++] = dataPos;
            adjacencyData[dataPos++] = (byte)read;
            for (byteIndex = 0; byteIndex < read; byteIndex++)
            {
              adjacencyData[dataPos++] = (byte)resourceStream.read();
            }
          }
        }
      }
      catch (Exception localException1)
      {
      }
      closeResource();
      // These are allocated even when the read above failed, sized by whatever maxSprites was
      // reached.
      achievementFlags = new boolean[maxSprites];
      boolTableB = new boolean[maxSprites];
      byteTableB = new byte[maxSprites];

      break;
    case 7:
      bufferA = new TileSetData();
      bufferA.load("/a", 1, true, true);
      // Failing stages return -1 before the counter advances, so no progress is drawn for them.
      if (loadAnimFrames("/s", 0, 0, bufferA, true, true) < 0)
        return -1;
      loadSprites();
      bufferB = new TileSetData();
      bufferB.load("/a", 3, true, true);
      bufferD = new TileSetData();
      if (!bufferD.load("/a", 4, true, true))
      {
        return -1;
      }

      break;
    case 8:
      bufferC = new TileSetData();
      bufferC.load("/a", 2, true, true);
      if (loadAnimFrames("/s", 2, 0, bufferC, true, true) < 0)
        return -1;
      tileScreen = new TileSetData();
      tileScreen.load("/a", 0, true, true);

      break;
    case 10:
      loadTables();

      break;
    case 11:
      screenB = new TileCursor();
      screenB.tileSet = bufferD;
      screenB.spriteSet = 14;

      break;
    case 12:
      buffer = new byte[3];
      screenA = new TileCursor();
      screenA.tileSet = bufferB;
      screenA.spriteSet = 12;
      screenA.setBaseIndex(0);
      directions = new int[2];

      break;
    case 13:
      new TileCursor();
      tileMenu = new TileCursor();
      tileOverlay = new TileCursor();
      tileDialog = new TileCursor();
      tileSprite = new TileCursor();
      tileBonus = new TileCursor();
      tileStatus = new TileCursor();

      break;
    case 14:
      loadLayoutData();

      break;
    case 15:
      loadFont("/a", 8);

      break;
    case 16:
      loadImage("/s", 6, 4, 0, true, true);

      break;
    case 17:
      loadImage("/s", 7, 4, 1, true, true);

      break;
    case 18:
      loadImage("/s", 10, 6, 0, true, true);
      buttonSprites = new TileSetData();
      buttonSprites.load("/a", 9, true, true);

      break;
    // Stages 0 to 18 exist, and 2, 6 and 9 only advance the counter; a counter of 19 ends loading
    // with -1.
    default:
      return -1;
    }
    // loading progress bar
    graphics.setClip(0, 0, 128, 140);
    graphics.setColor(8830229);
    // Width scales the just-finished stage index by 124/17; stage 8 gives 58 pixels. Stage 18
    // gives 131, which the clip cuts off at x 128.
    graphics.fillRect(2, 135, counters[6] * 124 / 17, 1);
    // Incremented only after a stage succeeds, so the next call moves on to the following stage.
    counters[6] += 1;
    return 1;
  }
}
