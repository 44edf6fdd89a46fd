/*
 * Draws and animates a scrolling game view on a MIDP canvas, keeping all state in static fields
 * shared by the methods below. Units (at most four) live in parallel arrays with fixed-point
 * positions; they are added, queued for removal, swap-removed and given curves toward base points.
 * Map sprites carry a state code in spriteFlags and sit on activeList while not in state 4. The
 * two draw-list passes advance those codes each frame, and node methods attach looping frame lists
 * of sprites that updateNodes feeds into nextQueue. renderScene ties a frame together:
 * drawMainView repaints the background or cached sprite images, then the draw-list pass, fixed
 * overlays and units follow.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener 
{ // GameCanvas
    static int cursorX2;
    static int level;
    static boolean[] flags = new boolean[38];
    static int[] stageCounters = new int[31];
    static boolean[] slotUsed = new boolean[4];
    static long frameTime;
    static long currentTime = -1L;
    static long[] recordValues = null;
    static TileCursor assetState;
    static TileCursor gameScreen;
    static int delayCounter = 0;
    /**
     * Six value pairs; computeCurve interpolates between pair i and pair i + 3.
     */
    final static int[] curveTable = { -57, -33, 165, 124, 168, 160, -79, -46, 185, 164, 208, 194 };
    static boolean[] buttonPressed = new boolean[7];
    static boolean[] active = new boolean[4];
    static boolean[] dirtyFlags = new boolean[4];
    static boolean attackQueued;
    static boolean gameOver;
    static boolean bossPhase;
    static boolean hintShown2;
    static boolean hasTarget;
    static boolean autoFire;
    static boolean inGame;
    static boolean blinkFlag;
    static boolean dragging;
    static boolean menuOpen;
    static boolean animateFlag;
    static boolean alarmOn;
    static boolean comboActive;
    static boolean hasKeyB;
    static boolean debugLog = false;
    static boolean debugHud;
    static int countValue = 0;
    /**
     * Parallel per-unit arrays for at most four units, valid only for indices below countValue.
     */
    static int[] spriteType = new int[4];
    /**
     * Fixed point with 6 fractional bits; the renderers add 32 and shift right by 6 to get pixels.
     */
    static int[] offsetX = new int[4];
    static int[] offsetY = new int[4];
    static int[] magnitudes = new int[4];
    static int[] angles = new int[4];
    static int[] spriteDx = new int[4];
    static int[] cooldowns = new int[4];
    /**
     * Unit indices waiting for removeQueued; lastSprite of them are valid.
     */
    static int[] removeQueue = new int[4];
    static int lastSprite;
    static TileSetData bufferA;
    static TileCursor screenA;
    static int mapWidth;
    static int mapHeight;
    static int mapOffsetX;
    static int mapOffsetY;
    static byte[] imageBytes;
    /**
     * Three x,y pairs in the same fixed-point units as offsetX, read by setUnitTarget at i * 2.
     */
    static int[] basePositions = { 2432, 11072, 5568, 3904, 5248, 11072 };
    static boolean drawGrid = true;
    static boolean drawBorder = false;
    static int drawnUnits = 0;
    /**
     * Unit pixel positions saved by the last forced renderScene; drawnUnits of them are used.
     */
    static int[] frameXs = new int[4];
    static int[] frameYs = new int[4];
    static boolean mapDirty = false;
    static int blendFactor;
    static int blendA;
    static int blendB;
    static int curveX;
    static int curveY;
    static boolean flagSet;
    static int[] freeListA;
    static int[] freeListB;
    static int chunkIndex;
    static int cellIndex;
    static int[][][] chunkTable;
    static Image[] spriteImages;
    /**
     * Four ints per sprite index at sprite * 4, read by loadSprites as x, y, width and height.
     */
    static int[] pixelBuffer;
    /**
     * Per-sprite flag: false means rebuildDrawList must start the sprite through assetState again.
     */
    static boolean[] processed;
    static byte[] nextQueue;
    static int nextCount;
    static byte[] drawQueue;
    static int drawCount;
    /**
     * Indices of sprites not in state 4; activeCount of them are valid, kept unordered.
     */
    static byte[] activeList;
    static int activeCount;
    static byte[] periods;
    /**
     * Per-sprite state code; 4 means off activeList, 2 means blinking with periods[sprite].
     */
    static byte[] spriteFlags;
    /**
     * Bit 0x80 marks sprites held by an active node, bit 0x40 the released state.
     */
    static byte[] spriteExtras;
    static int frontSprite;
    static int backSprite;
    static int dirCodeX;
    static int dirCodeY;
    static int maxSprites;
    /**
     * Maps a node to the start of its block in adjacencyOffsets.
     */
    static short[] levelIndexMap;
    static short[] adjacencyOffsets;
    static byte[] adjacencyData;
    /**
     * Per-node active flag; byteTableB holds each node's current frame step.
     */
    static boolean[] achievementFlags;
    static byte[] byteTableB;
    static long lastDelta;
    static long deltaTime;
    static int queuedCount;
    static long nextEventTime;
    static int modeA;
    static int modeB;
    static int modeC;
    static int frameCount;
    static Image[] images;
    static int[] sinTable;
    static int frameWidth;
    static int resourceCount;
    static int resourceErrors;
    static int audioTimer;
    static int audioLoops;
    static long systemTime;
    static Graphics graphics;

    private static void drawMainView() 
    {
        // The clip is the view rectangle x 1..126, y 18..139; every draw offsets by 1 -
        // resourceCount and 18 - resourceErrors, so those two fields act as the scroll position.
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.setClip(1,18, 127+ 0 - 0 - 1,  140-18);
        if(drawGrid)
        {
            // redraw entire background
            graphics.drawImage(images[0], 0 - resourceCount + 0 + 1,0 - resourceErrors + 18, 20);
        }
        else
        {
            // Mirrors rebuildDrawList: with resourceErrors below 10 only the sprite at backSprite
            // + 58 is repainted from its cached image, otherwise both the front and back sprites
            // are.
            if(resourceErrors< 10)
            {
                int i = backSprite + 62-4;
                graphics.drawImage(spriteImages[i], 0 - resourceCount + 0 + 1 + pixelBuffer[i*4], 0 - resourceErrors + 18 + pixelBuffer[i*4+1], 20);
            }
            else
            {
                graphics.drawImage(spriteImages[frontSprite], 0 - resourceCount + 0 + 1 + pixelBuffer[frontSprite*4], 0 - resourceErrors + 18 + pixelBuffer[frontSprite*4+1], 20);
                graphics.drawImage(spriteImages[backSprite], 0 - resourceCount + 0 + 1 + pixelBuffer[backSprite*4], 0 - resourceErrors + 18 + pixelBuffer[backSprite*4+1], 20);
            }
            
            // redraw animations
            for(int i=0;i<activeCount;i++)
            {
                // Sprites in states 11, 6, 10 and 2 are repainted from the image cut out by
                // loadSprites; for the rest, processed is cleared when the test against a previous
                // unit frame passes, so rebuildDrawList starts them through assetState again.
                int ii = activeList[i] ;
                if(spriteFlags[ii] == 11 || spriteFlags[ii] == 6 
                 || spriteFlags[ii] == 10 || spriteFlags[ii] == 2 )
                {
                    graphics.drawImage(spriteImages[ii], 0 - resourceCount + 0 + 1 + pixelBuffer[ii*4], 0 - resourceErrors + 18 + pixelBuffer[ii*4+1], 20);
                }
                else	// mark tiles for redraw if they overlap a unit
                {
                
                    for(int j=0;j<drawnUnits;j++)
                    {
                        if(frameXs[j] > pixelBuffer[ii*4]-6 && frameYs[j] > pixelBuffer[ii*4+1]-6
                        && frameXs[j] < pixelBuffer[ii*4] + pixelBuffer[ii*4+2]+6 && frameYs[j] < pixelBuffer[ii*4+1] + pixelBuffer[ii*4+3]+6)
                        {
                            processed[ii] = false;
                        }
                    }
                }
            }
            
            
            // redraw movables 
            for(int i=0;i<drawCount;i++)
            {
                // drawQueue was filled from nextQueue by the last rebuildDrawList; entries with no
                // cached image (not single-frame or zero-sized in loadSprites) are skipped.
                int ii = drawQueue[i] ;
                if( spriteImages[ii] != null)
                {
                    graphics.drawImage(spriteImages[ii], 0 - resourceCount + 0 + 1 + pixelBuffer[ii*4], 0 - resourceErrors + 18 + pixelBuffer[ii*4+1], 20);
                }
            }
            
            // restore the background under the previous unit positions
            for(int i=0;i<drawnUnits;i++)
            {
                // The clip is reset each pass because clipRect only narrows the current clip; the
                // 12x12 square centred on the old unit pixel keeps the background copy local.
                graphics.setClip(1,18, 127 + 0 - 0 - 1, 140-18);
                graphics.clipRect(frameXs[i]-6 -resourceCount + 0 + 1, frameYs[i]-6-resourceErrors + 18, 12, 12);
                graphics.drawImage(images[0], 0 - resourceCount + 0 + 1,0 - resourceErrors + 18, 20);
            }
        }
    }

    private static byte getTile(int x, int y) 
    {
        // Subtracting the map offset gives the cell inside the packed array; anything outside
        // mapWidth by mapHeight yields the fixed code 61.
        int rX = x - mapOffsetX;
        int rY = y - mapOffsetY;

        if (rY < 0 || rY >= mapHeight || rX < 0 || rX >= mapWidth) 
        {
            return (byte) 61;
        }
        
        // tiles are packed as 6-bit values
        int b1,b2;
        int offset, shift;
        // Cell n starts at bit 6n, most significant bit first: byte 6n/8, shift 6n%8, which is
        // always 0, 2, 4 or 6. Example n = 5: bit 30, byte 3, shift 6, so 2 bits come from the low
        // end of byte 3 and 4 from the high end of byte 4.
        offset = rY * mapWidth + rX;
        shift = offset * 6 % 8;
        b1 = imageBytes[offset * 6 / 8];
        // Java bytes are signed; adding 256 restores 0..255 so the shifts below do not pull in
        // sign bits.
        if(b1 < 0)
        {
        	b1 += 256;
        }
        b2 = 0;
        // With shift 0 the six bits lie wholly in b1, so the next byte is not read, which also
        // keeps the last cell from indexing past the array.
        if(shift != 0)
        {
        	b2 = imageBytes[offset * 6 / 8+1];
        }
        if(b2 < 0)
        {
        	b2 += 256;
        }
        int result = (b1 << (8)) + b2;
        // The two bytes form a 16-bit word; shifting right by 10 - shift leaves the wanted bits at
        // the bottom. For n = 5 the shift is 4 and the mask 63 keeps bits 4..9 of the word.
        result = result >> (10 - shift);
        result = result & 63;
        return (byte) result;
    }

    private static void drawUnit(int i) 
    {
        // Adding 32 before the shift rounds to the nearest pixel, e.g. x = 2432 gives 2464 >> 6 =
        // 38.
        screenA.draw(0 - resourceCount + 0 + 1 + (offsetX[i] + 32 >> 6), 0 - resourceErrors + 18 + (offsetY[i] + 32 >> 6));
    }

    private static void drawUnitRing(int i) 
    {
        // The unit is drawn first, then images[1] is painted only inside a 12x12 square centred on
        // the unit's pixel and clipped to the view.
        drawUnit(i);
        graphics.setClip(1,18, 127 + 0 - 0 - 1, 140-18);
        int rX = 0 - resourceCount + 0 + 1  + (offsetX[i] + 32 >> 6) - 6;
        int rY = 0 - resourceErrors + 18 + (offsetY[i] + 32 >> 6) - 6;
        int rH = 12;
        // When the square reaches above the view top (y 18) its height is cut by the overhang, and
        // if it lies wholly above nothing is painted. Example: rY = 10 gives rH = 4 and rY = 18.
        if(rY < 18)
        {
            rH -= 18 - rY;
            if(rH < 0)
            {
                return;
            }
            rY = 18;
        }
        graphics.clipRect(rX, rY, 12, rH );

        graphics.drawImage(images[1], 0 - resourceCount + 0 + 1,0 - resourceErrors + 18, 20);
    }

    private static void renderScene(boolean forceClear) 
    {
        // audioTimer is only scratch here: stageCounters[0] is scaled to 8-bit fixed point over
        // 650, passed through scaleValue and stored in stageCounters[7] multiplied by 30720 / 256.
        // When stageCounters[0] is zero, stageCounters[7] keeps its previous value.
        audioTimer = 0;
        if(stageCounters[0]!=0)
        {
            audioTimer = (stageCounters[0] << 8) / 650;
            audioTimer = scaleValue(audioTimer, 10 - 2);
            stageCounters[7] = (30720 * audioTimer) >> 8;
            audioTimer = (audioTimer * 10) >> 8;
        }

        // Order matters: drawMainView uses drawGrid, drawQueue and the front and back sprites as
        // left by the previous buildDrawList, which then updates them for the next frame.
        drawMainView();

        buildDrawList();

        // Sprites 7 and 61 are repainted from their cached images every frame, at pixelBuffer[7 *
        // 4] and pixelBuffer[61 * 4].
        graphics.drawImage(spriteImages[12 - 5], 0 - resourceCount + 0  + 0 + 1 + pixelBuffer[(10 - 3) * (48 - 44 )], 
			0 - resourceErrors + 18 + pixelBuffer[(10 - 3) * (48 - 44 ) + 1], 20);
        graphics.drawImage(spriteImages[(62 - 1)], 0 - resourceCount + 0 + 1 + pixelBuffer[244], 
			0 - resourceErrors + 18 + pixelBuffer[245], 20);
        // Recomputed from stageCounters[7] as a pixel offset, e.g. 15360 moves the overlay 5
        // pixels down.
        audioTimer = (stageCounters[7] * 10) / 30720;
        assetState.start(0 - resourceCount + 0 + 1 + 26 + 10 + 23 + 4, 0 - resourceErrors + 18 + 46 + 16 + 28 + audioTimer, bufferA, 2, 7, 0);	
        // drawnUnits is set even without forceClear, so drawMainView then restores around the
        // frameXs/frameYs of the last forced frame.
        drawnUnits = countValue;
        
        if (forceClear) 
        {
            // Each unit's pixel position is saved so the next drawMainView can restore the
            // background there; type 0 units also get the ring from drawUnitRing.
            for (int i = 0; i < countValue; i++) 
            {
                frameXs[i] = (offsetX[i] + 32) >> 6;
                frameYs[i] = (offsetY[i] + 32) >> 6;
                graphics.setClip(1,18, 127 + 0 - 0 - 1, 140-18);
                
                if(spriteType[i] == 0)
                {
                    drawUnitRing(i);
                }
                else
                {
                    drawUnit(i);
                }
            }
        }

        // gameScreen is drawn at the same view anchor (63, 90) used for assetState until it
        // reports exhausted.
        if(!gameScreen.exhausted)
        {
        	gameScreen.draw(63 - resourceCount + 0 + 1, 90 - resourceErrors + 18);
        }

    }

    private static void setUnitTarget(int i, int unitIndex) 
    {
        // i picks one of three pairs in basePositions (0..2, since curveTable also needs pair i +
        // 3). The target is pushed 22 steps off the base using table index 22 for i = 0 or 106
        // otherwise, lookupSin for x and sinTable for y, then the unit's projection onto the
        // base-to-target line is computed.
        int tX = basePositions[i * 2 + 0];
        int tY = basePositions[i * 2 + 1];
        int gm6 = 22;
        int r = 22;
        if (i != 0) 
        {
            gm6 = 106;
        }
        tX += r * lookupSin(gm6);
        tY += r * sinTable[gm6 & 0xff];
        computeCurve(offsetX[unitIndex], offsetY[unitIndex], basePositions[i * 2 + 0],
         basePositions[i * 2 + 1], tX, tY, i);
    }

    private static void computeCurve(int sX, int sY, int cX, int cY, int tX, int tY, int i) 
    {
        // Shifting every input left by 2 means the >> 8 after each product discards less; all
        // inputs share the scale, so the ratio l is unaffected.
        sX <<= 10 - 8;
        sY <<= 10 - 8;
        cX <<= 10 - 8;
        cY <<= 10 - 8;
        tX <<= 10 - 8;
        tY <<= 10 - 8;
        int[] vecA = new int[2];
        vecA[0] = (tX - cX);
        vecA[1] = (tY - cY);
        
        int[] vecB = new int[2];
        vecB[0] = (cX - sX);
        vecB[1] = (cY - sY);
        int l;
        // l is the projection of s onto the line from c toward t, in 8-bit fixed point: (s - c)·A
        // / |A|², with 256 meaning t. Example after the shift: c = (0,0), t = (256,0), s =
        // (128,100) gives 128, then 32768 / 256 = 128, halfway. The divisor is zero when t and c
        // coincide, which makes the division throw.
        l = -(((vecA[0] * vecB[0]) >> 8) + ((vecA[1] * vecB[1]) >> 8));
        l = (l << 8 )/(((vecA[0] * vecA[0]) >> 8) + ((vecA[1] * vecA[1]) >> 8));
        if (l > 256)
        {
            l = 256;
        }
        if (l < 0) 
        {
            l = 0;
        }
        blendFactor = l;
        // After clamping, blendFactor is never negative, so this return fires only for l = 256;
        // curveX, curveY, blendA and blendB then keep their previous values.
        if (blendFactor < 0 || blendFactor >= 256) 
        {
            return;
        }
        // The closest point on the segment, plus two values interpolated by l within the
        // curveTable pairs at i and i + 3.
        curveX = cX + (vecA[0] * l >> 8);
        curveY = cY + (vecA[1] * l >> 8);
        
        int mX1 = curveTable[i * 2 + 0];
        int mY1 = curveTable[i * 2 + 1];
        int mX2 = curveTable[(i + 3) * 2 + 0];
        int mY2 = curveTable[(i + 3) * 2 + 1];
        blendA = (mX1 + (((mY1 - mX1) * l) >> 8));
        blendB = (mX2 + (((mY2 - mX2) * l) >> 8));
    }

    private static void advanceTurn(int leftOrRight) 
    {
        // flags[7] is set on the third call, so at most three turns are applied.
        if (flags[7]) 
        {
            return;
        }
        setTimer(2, 1, 200, leftOrRight);
        vibrate(200);
        // Each unit gets 5120 times the direction on x and 5120 subtracted from its second
        // component, which this method keeps in cooldowns; magnitude comes from lookupCurve on the
        // squared length and angle from angleFromVector.
        for (int i = 0; i < countValue; i++) 
        {
            cooldowns[i] -= 5120;
            spriteDx[i] = 5120 * leftOrRight;
            magnitudes[i] = lookupCurve(spriteDx[i] * spriteDx[i] + cooldowns[i] * cooldowns[i]);
            angles[i] = angleFromVector(spriteDx[i], cooldowns[i]);
        }
        delayCounter = 0;
        // stageCounters[29] counts turns: the second sets flags 31 and 28, the third and later set
        // flags 32 and 7.
        stageCounters[29]++;
        if (stageCounters[29] == 2) 
        {
            flags[31] = true;
            flags[28] = true;
        }
        else if (stageCounters[29] >= 3) 
        {
            flags[32] = true;
            flags[7] = true;

            if(debugLog)
            {
                flags[33] = true;
            }
            if(debugLog)
            {
                restoreState(true);
                updateHints();
            }
        }
    }


    private static void addUnit(int type, int x, int y, int magnitude, int angle) 
    {
        // Capacity is four units; further calls are ignored without error. The new unit takes slot
        // countValue.
        if (countValue >= 4) 
        {
            return;
        }
        spriteType[countValue] = type;
        offsetX[countValue] = x;
        offsetY[countValue] = y;
        magnitudes[countValue] = magnitude;
        angles[countValue] = angle;
        updateSpriteVector(countValue);
        countValue++;
    }

    private static void queueRemove(int index) 
    {
        // Only a repeat of the most recent entry is dropped; other duplicates are kept.
        // removeQueue holds four entries, so more than four removals queued before removeQueued
        // would overflow it.
        if (lastSprite > 0 && removeQueue[lastSprite - 1] == index) 
        {
            return;
        }
        removeQueue[lastSprite++] = index;
    }

    private static void removeQueued() 
    {
        // Removal is swap-with-last: the last unit's fields are copied into the gap and countValue
        // drops by one, so unit order is not kept and the moved unit's index changes.
        for (int i = 0; i < lastSprite; i++) 
        {
            int index = removeQueue[i];
            if (index < countValue - 1) 
            {
                spriteType[index] = spriteType[countValue - 1];
                offsetX[index] = offsetX[countValue - 1];
                offsetY[index] = offsetY[countValue - 1];
                magnitudes[index] = magnitudes[countValue - 1];
                angles[index] = angles[countValue - 1];
                spriteDx[index] = spriteDx[countValue - 1];
                cooldowns[index] = cooldowns[countValue - 1];
            }
            countValue--;
        }
        // Clearing the count empties the queue for the next frame.
        lastSprite = 0;
    }

    private static void readChunkCell(int levelFlags) 
    {
        // When no chunk is selected (-1), the chunk index is out of range or the chunk is used up,
        // a random chunk is chosen from row levelFlags and reading restarts at its first cell
        // through a recursive call.
        if (chunkIndex == -1 || chunkIndex >= chunkTable[levelFlags].length || cellIndex >= chunkTable[levelFlags][chunkIndex].length) 
        {
            chunkIndex = randomRange(0, chunkTable[levelFlags].length);
            cellIndex = 0;
            readChunkCell(levelFlags);
            return;
        }
        // Cell values: 0 does nothing, 1 claims a slot in freeListA, anything else one in
        // freeListB. A slot is free while negative; the first free one is set to 0, and if none is
        // free the cell is dropped.
        int item = chunkTable[levelFlags][chunkIndex][cellIndex++];
        if (item == 0) 
        {
            return;
        }
        int[] list = item == 1 ? freeListA : freeListB;
        int freeIndex;
        for (freeIndex=0;freeIndex < list.length;freeIndex++) 
        {
            if (list[freeIndex] < 0) 
            {
                break;
            }
        }
        if (freeIndex < list.length) 
        {
            list[freeIndex] = 0;
        }
    }

    /**
     * The set* methods share one pattern: clear processed so the sprite is redrawn, append it to
     * activeList only when it was in state 4, then store the new code. A sprite already on the
     * list is never appended twice.
     */
    private static void setIdle(int index) 
    {
        processed[index] = false;
        if (spriteFlags[index] == 4) 
        {
            activeList[activeCount++] = (byte) index;
        }
        spriteFlags[index] = 3;
    }

    private static void setAttacking(int index) 
    {
        processed[index] = false;
        if (spriteFlags[index] == 4) 
        {
            activeList[activeCount++] = (byte) index;
        }
        spriteFlags[index] = 8;
    }

    private static void setRetreating(int index) 
    {
        processed[index] = false;
        if (spriteFlags[index] == 4) 
        {
            activeList[activeCount++] = (byte) index;
        }
        spriteFlags[index] = 5;
    }

    private static void setHolding(int index) 
    {
        processed[index] = false;
        if (spriteFlags[index] == 4) 
        {
            activeList[activeCount++] = (byte) index;
        }
        spriteFlags[index] = 9;
    }

    private static void setPatrolling(int index) 
    {
        processed[index] = false;
        if (spriteFlags[index] == 4) 
        {
            activeList[activeCount++] = (byte) index;
        }
        spriteFlags[index] = 1;
    }
    
    
    private static void setTimed(int index, int duration) 
    {
        processed[index] = false;
        if (spriteFlags[index] == 4) 
        {
            activeList[activeCount++] = (byte) index;
        }
        // State 2 blinks: it shows while (currentTime / 50) % (2 * duration) < duration. duration
        // is stored as a byte.
        spriteFlags[index] = 2;
        periods[index] = (byte) duration;
    }

    private static void markPending(int index) 
    {
        // State 11 makes the next draw-list pass drop the sprite from activeList and return it to
        // 4; a sprite already in 4 is not on the list and is left alone.
        if (spriteFlags[index] != 4) 
        {
            spriteFlags[index] = 11;
        }
    }

    private static void loadSprites() 
    {
        // Cuts cached images for sprites 1..64 out of images[0]: pixelBuffer and baseIndex = 4 * i
        // go to start, and the four ints there are then read as bounds. Only single-frame sprites
        // with positive size get an image. images[0], spriteImages (65 entries) and pixelBuffer
        // (260 entries) must be set up first.
        TileCursor localTileCursor = new TileCursor();
        int baseIndex = 4;
        for (int i = 1; i <= 64; i++) 
        {
            localTileCursor.start(63, 90, 
				bufferA, 2, i, 0, pixelBuffer, baseIndex);
            if (localTileCursor.framesRemaining() == 1) 
            {
                if (pixelBuffer[baseIndex + 2] > 0 && pixelBuffer[baseIndex + 3] > 0) 
                {                    
                    spriteImages[i] = 
			Image.createImage(pixelBuffer[baseIndex + 2], pixelBuffer[baseIndex + 3]);
                    Graphics gr =spriteImages[i].getGraphics();
		   
                    // Drawing the full background at minus the sprite's origin copies just its
                    // rectangle into the new image.
                    gr.drawImage(images[0], 
			-pixelBuffer[baseIndex ], -pixelBuffer[baseIndex + 1], 20);
                }
            }
            baseIndex += 4;
        }
    }

    private static void resetSprites() 
    {
        // Sprites 8..57 return to state 4 with extras 0x40 and no blink period; every node is
        // marked inactive at frame step 0.
        for (int i = 6 + 2; i < 58; i++) 
        {
            spriteFlags[i] = 4;
            spriteExtras[i] = 0x40;
            periods[i] = 0;
        }
        for (int i = 0; i < maxSprites; i++) 
        {
            achievementFlags[i] = false;
            byteTableB[i] = 0;
        }
    }

    private static void activateNode(int index) 
    {
        // Only the inactive-to-active transition acts: the node restarts at frame 0 and every
        // sprite in its frames gets 0x80 in spriteExtras, so both draw-list passes skip it on
        // activeList.
        if (!achievementFlags[index]) 
        {
            achievementFlags[index] = true;
            byteTableB[index] = 0;
            setNodeFlags(index, 128);
        }
    }
    
    private static void updateNodes() 
    {
        // flag is true once each time currentTime crosses a multiple of 100, the rate at which
        // node frames advance; nextQueue is rebuilt from scratch on every call.
        deltaTime += stageCounters[1];
        long change = currentTime / 100;
        boolean flag = false;
        if (change != lastDelta) 
        {
            flag = true;
            lastDelta = change;
        }
        nextCount = 0;
        for (int i = 0; i < maxSprites; i++) 
        {
            if (achievementFlags[i]) 
            {
                // Node layout: adjacencyOffsets[levelIndexMap[i]] is the frame count, followed by
                // one offset per frame into adjacencyData, where a length byte precedes that many
                // sprite indices. The +1-1 terms cancel.
                int limit = adjacencyOffsets[levelIndexMap[i]+1-1];
                if (limit > byteTableB[i]) 
                {
                    int next = adjacencyOffsets[levelIndexMap[i] + byteTableB[i] + 1+1-1];
                    int n = adjacencyData[next];
                    // audioTimer is reused as the loop counter, so its earlier value is lost;
                    // negative entries are skipped.
                    for (audioTimer = 0; audioTimer < n; audioTimer++) 
                    {
                        int node = adjacencyData[next + 1 + audioTimer];
                        if (node >= 0) 
                        {
                            nextQueue[nextCount++] = (byte) node;
                        }
                    }
                }
                if (flag) 
                {
                    // Frames step only on the 100-unit boundary and wrap to 0 at the count, e.g.
                    // with 3 frames the step runs 0, 1, 2, 0.
                    byteTableB[i]++;
                }
                if (byteTableB[i] >= limit) 
                {
                    byteTableB[i] = 0;
                }
            }
        }
    }

    private static void setNodeFlags(int index, int value) 
    {
        // Walks every frame of the node and writes value into spriteExtras for each listed sprite
        // above 0; audioTimer and audioLoops are overwritten as counters.
        for (audioTimer = 0; audioTimer < adjacencyOffsets[levelIndexMap[index]+1-1]; audioTimer++) 
        {
            int nextIndex = adjacencyOffsets[levelIndexMap[index] + 1 + audioTimer+1-1];
            int n = adjacencyData[nextIndex];
            for (audioLoops=0;audioLoops<n;audioLoops++) 
            {
                int item = adjacencyData[nextIndex + 1 + audioLoops];
                if(item>0)
                {
                    spriteExtras[item] = (byte) value;
                }
            }
        }
    }


    private static void deactivateNode(int index) 
    {
        if (achievementFlags[index]) 
        {
            // 0x40 replaces 0x80, so the sprites return to the normal draw-list pass, and drawGrid
            // forces a full repaint to clear what the node showed.
            setNodeFlags(index, 1 << 6);
            achievementFlags[index] = false;
            byteTableB[index] = 0;

            drawGrid = true;
        }
    }


    private static void buildDrawList() 
    {
        // Full-repaint pass, used while drawGrid is set; otherwise the incremental rebuildDrawList
        // runs. tick advances every 50 units of currentTime.
        long tick = currentTime / 50;

        graphics.setClip(1,18, 127 + 0 - 0 - 1, 140-18);
        if (!drawGrid) 
        {
            rebuildDrawList();
            return;
        }
        for (int i = 0; i < activeCount; i++) 
        {
            int spr = activeList[i];
            // Sprites 45 and 50..53 request one more full repaint for the following frame through
            // drawBorder.
            if (spr == (62 - 1 - 16) || spr == (62 - 1 - 11) || spr == (62 - 1 - 10) || spr == (62 - 1 - 9) || spr == (62 - 1 - 8 )) 
            {
                drawBorder = true;
            }
            // Sprites held by an active node are drawn only through nextQueue.
            if ((spriteExtras[spr] & 0x80) != 0) 
            {
                continue;
            }
            // Per frame: 6 becomes 3 and 10 becomes 5 without drawing; 11 becomes 4 and leaves the
            // list; drawn states then move 3 to 11, 5 to 6, 8 to 3, 9 to 10, while 1 and 2 stay.
            // So 8 is drawn twice then leaves, and 5 is drawn every other frame.
            if (spriteFlags[spr] == 6) 
            {
                spriteFlags[spr] = 3;
            } 
            else if (spriteFlags[spr] == 10) 
            {
                spriteFlags[spr] = 5;
            } 
            else if (spriteFlags[spr] == 11) 
            {
                spriteFlags[spr] = 4;
                // Swap-remove: the last entry fills this slot and i is stepped back so the moved
                // entry is still checked.
                activeList[i] = activeList[activeCount - 1];
                i--;
                activeCount--;
            } 
            else if (spriteFlags[spr] == 1 || spriteFlags[spr] == 3 || spriteFlags[spr] == 8 || spriteFlags[spr] == 9 || spriteFlags[spr] == 5 || spriteFlags[spr] == 2
                    && tick % (periods[spr] * 2) < periods[spr]) 
            {
                assetState.start(63 - resourceCount + 0 + 1, 90 - resourceErrors + 18, bufferA, 2, spr, 0);
                switch (spriteFlags[spr]) 
                {
                    case 3:
                        spriteFlags[spr] = 11;
                        break;
                    case 5:
                        spriteFlags[spr] = 6;
                        break;
                    case 8:
                        spriteFlags[spr] = 3;
                        break;
                    case 9:
                        spriteFlags[spr] = 10;
                        break;
                }
            }
        }
        for (int i = 0; i < nextCount; i++) 
        {
            int ii = nextQueue[i];
            assetState.start(63 - resourceCount + 0 + 1, 90 - resourceErrors + 18, bufferA, 2, ii, 0);
        }

        // The back sprite is started at both dirCodeY + 58 and dirCodeY; frontSprite and
        // backSprite record what drawMainView repaints next frame.
        assetState.start(63 - resourceCount + 0 + 1, 90 - resourceErrors + 18, bufferA, 2, dirCodeY + 62-4, 0);
        assetState.start(63 - resourceCount + 0 + 1, 90 - resourceErrors + 18, bufferA, 2, dirCodeX, 0);
        assetState.start(63 - resourceCount + 0+ 1, 90 - resourceErrors + 18, bufferA, 2, dirCodeY, 0);
        frontSprite = dirCodeX;
        backSprite = dirCodeY;
        // drawGrid stays set for one more frame only when a flagged sprite was seen; otherwise the
        // next frame is incremental.
        if (drawBorder) 
        {
            drawGrid = true;
            drawBorder = false;
        } 
        else 
        {
            drawGrid = false;
        }
    }

    private static void rebuildDrawList() 
    {
        long tick = currentTime / 50;

        // Same resourceErrors threshold as drawMainView, so both pick the same sprites.
        if(resourceErrors< 10)
        {
            assetState.start(63 - resourceCount + 0 + 1, 90 - resourceErrors + 18, bufferA, 2, dirCodeY + 62-4, 0);
        }
        else
        {
            assetState.start(63 - resourceCount + 0 + 1, 90 - resourceErrors + 18, bufferA, 2, dirCodeX, 0);
            assetState.start(63 - resourceCount + 0 + 1, 90 - resourceErrors + 18, bufferA, 2, dirCodeY, 0);
            
        }
        frontSprite = dirCodeX;
        backSprite = dirCodeY;
        
        // Node sprites are started here and also recorded in drawQueue for drawMainView's next
        // repaint.
        queuedCount = 0;
        for (int i = 0; i < nextCount; i++) 
        {
            int ii = nextQueue[i];
            assetState.start(63 - resourceCount + 0 + 1, 90 - resourceErrors + 18, bufferA, 2, ii, 0);
            drawQueue[queuedCount++] = (byte) ii;
        }
        drawCount = queuedCount;
        
        for (int i = 0; i < activeCount; i++) 
        {
            int ii = activeList[i];
            // These sprites set drawGrid directly, so the next buildDrawList does a full repaint.
            if (ii == (62 - 1 - 16) || ii == (62 - 1 - 11) || ii == (62 - 1 - 10) || ii == (62 - 1 - 9) || ii == (62 - 1 - 8)) 
            {
                drawGrid = true;
            }
            if ((spriteExtras[ii] & 0x80) != 0) 
            {
                continue;
            }
            
            // Same transitions as buildDrawList, but 6 to 3 and 10 to 5 clear processed so the
            // sprite is drawn again, and steady states are started only while processed is false.
            if (spriteFlags[ii] == 6) 
            {
                spriteFlags[ii] = 3;
                processed[ii] = false;
            } 
            else if (spriteFlags[ii] == 10) 
            {
                spriteFlags[ii] = 5;
                processed[ii] = false;
            } 
            else if (spriteFlags[ii] == 11) 
            {
                spriteFlags[ii] = 4;
                activeList[i] = activeList[activeCount - 1];
                i--;
                activeCount--;
            } 
            else if (spriteFlags[ii] == 1 || spriteFlags[ii] == 3 || spriteFlags[ii] == 8 || spriteFlags[ii] == 9 || spriteFlags[ii] == 5) 
            {
                if (!processed[ii]) 
                {
                    assetState.start(63 - resourceCount + 0 + 1, 90 - resourceErrors + 18, bufferA, 2, ii, 0);
                    processed[ii] = true;
                }
                switch (spriteFlags[ii]) 
                {
                    case 3:
                        spriteFlags[ii] = 11;
                        break;
                    case 5:
                        spriteFlags[ii] = 6;
                        break;
                    case 8:
                        spriteFlags[ii] = 3;
                        break;
                    case 9:
                        spriteFlags[ii] = 10;
                        break;
                }
            } 
            else if (spriteFlags[ii] == 2 && tick % (periods[ii] * 2) < periods[ii]) 
            {
                assetState.start(63 - resourceCount + 0 + 1, 90 - resourceErrors + 18, bufferA, 2, ii, 0);
            }
        }
    }

    private static void setTimer(int type, int repeat, int delay, int value) 
    {
        // Stores a pending event: due time systemTime + delay and three parameters in shared
        // fields, with repeat in modeB.
        nextEventTime = systemTime + delay;
        modeA = type;
        modeB = repeat;
        modeC = value;
    }
    
}
