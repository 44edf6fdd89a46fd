/*
 * Runs a game canvas whose code and state are mostly static, so every method reads and writes the
 * same shared fields instead of passing values. loadStage is called with rising stage numbers to
 * fill the image slots, cell paths and run-length animation tables from pack streams, and it
 * redraws a progress bar after each step. unloadAll releases the same data. drawScene draws each
 * layer through drawLayer, drawCells and the entity drawers. projectOnPath and computeHit place
 * entities along path segments, and scrollMap pans the view and shifts every entity.
 */
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameEngine extends GameCanvas implements Runnable {

    int[] spriteSizes = {3, 3, 41, 41, 68, 4, 40};
    int frameCounter2;
    int scrollY;
    static int frameCount;
    static int bonus;
    static boolean brakeActive;
    static int comboCount2;
    static int hitCount;
    static boolean[] flags;
    static long[] lastHitTime;
    static int speed;
    static long lastTime;
    static int delayTicks;
    static Sprite arrowSprite;
    static Sprite arrow;
    static Sprite effectPlayer;
    static Sprite tileSprite;
    static Sprite iconSprite;
    static Sprite bannerSprite;
    static int cursorX;
    String resourcePath;
    static int counter;
    static long idleTime;
    static boolean easyMode;
    static int animIndex;
    static int blinkRate;
    static int itemCount;
    static int moveDir;
    static int[] segmentPoints;
    static int gameMode;
    static int levelCount;
    static int credits;
    static int activeIndex;
    static Vector messageQueue;
    /**
     * Requested icon mode; helpFlag keeps the mode whose animation was last started, so
     * drawCursorEntity restarts the icon animation only when the two differ.
     */
    static int anchorMode;
    static int helpFlag;
    static int bonusCount2;
    static int animFrame;
    static boolean demo;
    static boolean spriteDrawn;
    static int levelStage;
    static int layerTotal;
    static int cardCount;
    static int[] entityLayer;
    /**
     * Entity positions in fixed point with 6 fractional bits; (posX + 32) >> 6 rounds to the
     * nearest pixel, e.g. 1000 gives 1032 >> 6 = 16.
     */
    static int[] posX;
    static int[] posY;
    static int[] divisors;
    static int[] accumulators;
    static int[] entityTargetY;
    static int[] directionFlags;
    static int animCount;
    static int[] animX;
    static int[] animY;
    static int[] animOffsetX;
    static int[] animOffsetY;
    static int[][] animFrameOffsets;
    static byte[][] animFrameData;
    static int[] pathPoints;
    static int tileCol;
    static int tileRow;
    static int tileCenterX;
    static int tileCenterY;
    static boolean snapX;
    static boolean snapY;
    /**
     * Projection parameter written by computeHit, from 0 at the segment start to 256 at its end.
     */
    static int blend;
    static int hitColor1;
    static int hitColor2;
    /**
     * Projection point from computeHit, kept in the coordinate space scaled by 4 (shifted left by
     * 2).
     */
    static int hitX;
    static int hitY;
    static byte[] entityDirection;
    static byte[] entityFacing;
    static boolean bonusShown;
    static boolean lifeLost;
    static byte[] slotA;
    static byte[] slotB;
    static byte[] slotC;
    static byte[] slotD;
    static int cellCount;
    static byte[][][] cellPaths;
    static boolean[] unlocked;
    static boolean[] savedCellFlags;
    static byte[] cellPhase;
    static Image[] images;
    /**
     * Shared stream that openResource opens and seekPak positions; loadStage reads it strictly in
     * sequence, so every read must follow the pack layout in order.
     */
    static InputStream pakStream;
    /**
     * Scroll offset subtracted from map pixels before the play-area origin (12 + 1, 34 + 2) is
     * added in every draw call.
     */
    static int offsetX;
    static int offsetY;
    /**
     * Shared scratch value: loadStage uses it as the cell loop index and drawScene as a curve
     * result, so it holds nothing reliable between calls.
     */
    static int colIndex2;
    static int loadFrame;
    static int loadByte;
    static byte state;
    static byte nextState2;
    /**
     * Drawing context for every static draw method; it must be assigned before loadStage or any
     * draw call runs.
     */
    static Graphics graphics;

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
                setSprite(10, 0);
                tileSprite.animSetId = 10;
                tileSprite.imageId = 1;
                break;
            case 2:
                loadImage("/SPRITE.pak", 2, 2, 0);
                break;
            case 3:
                openResource("/SPRITE.pak");
                seekPak(4);
                try {
                    // Counts are single unsigned bytes (0..255); the layout is a cell count, then
                    // per cell a path count, then per path a byte length followed by that many
                    // bytes.
                    cellCount = (byte) pakStream.read() & 0xff;
                    cellPaths = new byte[cellCount][][];
                    for (colIndex2 = 0; colIndex2 < cellCount; colIndex2++) {
                        int subCount = (byte) pakStream.read() & 0xff;
                        cellPaths[colIndex2] = new byte[subCount][];
                        for (loadFrame = 0; loadFrame < subCount; loadFrame++) {
                            int byteCount = (byte) pakStream.read() & 0xff;
                            if (byteCount != 0) {
                                cellPaths[colIndex2][loadFrame] = new byte[byteCount];
                                for (loadByte = 0; loadByte < byteCount; loadByte++) {
                                    cellPaths[colIndex2][loadFrame][loadByte] = (byte) pakStream.read();
                                }
                            } else {
                                // A zero length stores a null path, so readers of cellPaths must
                                // allow null entries.
                                cellPaths[colIndex2][loadFrame] = null;
                            }
                        }
                    }
                } catch (Exception e) {
                }
                // The per-cell flag arrays are sized from cellCount after the read, so they always
                // match cellPaths in length.
                unlocked = new boolean[cellCount];
                savedCellFlags = new boolean[cellCount];
                cellPhase = new byte[cellCount];
                refreshCells();
                System.gc();
                break;
            case 4:
                try {
                    openResource("/ANIM.pak");
                    seekPak(1);
                    // All pack values are 16-bit little endian: the low byte comes first, then the
                    // high byte shifted by 8.
                    animCount = ((pakStream.read() & 0xff)) | (((pakStream.read() & 0xff)) << 8);
                    if (!skipLoad) {
                        if (animX != null) {
                            animX = null;
                        }
                        animX = new int[animCount];
                        if (animY != null) {
                            animY = null;
                        }
                        animY = new int[animCount];
                        if (animOffsetX != null) {
                            animOffsetX = null;
                        }
                        animOffsetX = new int[animCount];
                        if (animOffsetY != null) {
                            animOffsetY = null;
                        }
                        animOffsetY = new int[animCount];
                        if (animFrameOffsets != null) {
                            animFrameOffsets = null;
                        }
                        animFrameOffsets = new int[animCount][];
                        if (animFrameData != null) {
                            animFrameData = null;
                        }
                        animFrameData = new byte[animCount][];
                        for (
                                int frame = 0; frame < animCount; frame++) {
                            // The offsets are cast to short so that they can be negative, whereas
                            // animX, animY and both counts stay unsigned (0..65535).
                            short shortX = (short) ((pakStream.read() & 0xff) | (((pakStream.read() & 0xff)) << 8));
                            animOffsetX[frame] = shortX;
                            short shortY = (short) ((pakStream.read() & 0xff) | (((pakStream.read() & 0xff)) << 8));
                            animOffsetY[frame] = shortY;
                            animX[frame] = (pakStream.read() & 0xff) | (((pakStream.read() & 0xff)) << 8);
                            animY[frame] = (pakStream.read() & 0xff) | (((pakStream.read() & 0xff)) << 8);
                            int offsetCount = (pakStream.read() & 0xff) | (((pakStream.read() & 0xff)) << 8);
                            int dataLen = (pakStream.read() & 0xff) | (((pakStream.read() & 0xff)) << 8);
                            if (animFrameOffsets[frame] != null) {
                                animFrameOffsets[frame] = null;
                            }
                            // Each frame record holds the two offsets, two more values, the count
                            // of row-start offsets and the data length, then the row offsets and
                            // then the run-length bytes that decodeSpriteRow walks.
                            animFrameOffsets[frame] = new int[offsetCount];
                            for (int j = 0; j < offsetCount; j++) {
                                int value = (pakStream.read() & 0xff) | (((pakStream.read() & 0xff)) << 8);
                                animFrameOffsets[frame][j] = value;
                            }
                            if (animFrameData[frame] != null) {
                                animFrameData[frame] = null;
                            }
                            animFrameData[frame] = new byte[dataLen];
                            pakStream.read(animFrameData[frame], 0, dataLen);
                        }
                    }
                    refreshCells();
                } catch (Exception e) {
                    return -1;
                }
                break;
            case 5:
                setSprite(1, 2);
                setSprite(8, 10);
                setSprite(9, 11);
                break;
            case 6:
                effectPlayer.animSetId = 8;
                effectPlayer.imageId = 17;
                effectPlayer.setAnimation(0);
                iconSprite.animSetId = 1;
                iconSprite.imageId = 2;
                if (directionFlags != null) {
                    directionFlags = null;
                }
                directionFlags = new int[2];
                break;
            case 7:
                if (slotA != null) {
                    slotA = null;
                }
                slotA = new byte[3];
                if (slotB != null) {
                    slotB = null;
                }
                slotB = new byte[3];
                if (slotD != null) {
                    slotD = null;
                }
                slotD = new byte[3];
                if (slotC != null) {
                    slotC = null;
                }
                slotC = new byte[3];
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
                bannerSprite.animSetId = 9;
                bannerSprite.imageId = 18;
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
     * packs. Afterwards levelStage is 1.
     */
    private static void unloadAll() {
        int i;
        clearImage(0);
        clearImage(1);
        clearImage(2);
        clearImage(18);
        clearImage(17);
        animX = null;
        animY = null;
        animOffsetX = null;
        animOffsetY = null;
        if (animFrameOffsets != null) {
            for (i = 0; i < animFrameOffsets.length; i++) {
                animFrameOffsets[i] = null;
            }
            animFrameOffsets = null;
            // animFrameData is walked only inside the animFrameOffsets check, which relies on
            // loadStage case 4 allocating both arrays together.
            for (i = 0; i < animFrameData.length; i++) {
                animFrameData[i] = null;
            }
            animFrameData = null;
        }
        freeSprite(1);
        freeSprite(8);
        freeSprite(9);
        freeSprite(10);
        directionFlags = null;
        if (cellPaths != null) {
            for (int i2 = 0; i2 < cellPaths.length; i2++) {
                // Each cellPaths entry is non-null here because case 3 always allocates every
                // cell's array; only the inner paths may be null.
                for (int j = 0; j < cellPaths[i2].length; j++) {
                    cellPaths[i2][j] = null;
                }
                cellPaths[i2] = null;
            }
            cellPaths = null;
        }
        cellCount = 0;
        unlocked = null;
        savedCellFlags = null;
        cellPhase = null;
        levelStage = 1;
        System.gc();
    }

    /**
     * Layer 0 draws the background image and returns. For any other layer, each entity whose
     * entityLayer is 0 gets an 18 by 18 box clipped around it, and tile animations are drawn on
     * the 71 by 89 pixel grid lines near it. The method leaves its snapping results in tileCol,
     * tileRow, tileCenterX, tileCenterY, snapX and snapY.
     */
    private static void drawLayer(int layer) {
        int tileY;
        clipPlayArea();
        if (layer == 0) {
            graphics.drawImage(images[0], (0 - offsetX) + 12 + 1, (0 - offsetY) + 34 + 2, 20);
            return;
        }
        for (int i = 0; i < cardCount; i++) {
            if (entityLayer[i] == 0) {
                clipPlayArea();
                // Both expressions centre the 18 pixel box on the entity's rounded pixel: it
                // starts 9 pixels before it, with the scroll and the play-area origin applied.
                int left = (((((posX[i] + 32) >> 6) - offsetX) + 12) + 1) - 9;
                int top = (((((posY[i] + 32) >> 6) - offsetY) + 34) + 2) - 9;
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
                tileCol = ((posX[i] + 32) >> 6) / 71;
                tileRow = ((posY[i] + 32) >> 6) / 89;
                // Chooses the nearer vertical grid line, with ties going right; e.g. pixel x 100
                // gives tileCol 1, and |142 - 100| = 42 > |71 - 100| = 29, so snapX is false and
                // tileCenterX is 71.
                if (Math.abs(((tileCol + 1) * 71) - ((posX[i] + 32) >> 6)) <= Math.abs((tileCol * 71) - ((posX[i] + 32) >> 6))) {
                    snapX = true;
                    tileY = tileCol + 1;
                } else {
                    snapX = false;
                    tileY = tileCol;
                }
                tileCenterX = tileY * 71;
                Math.abs(((tileRow + 1) * 89) - ((posY[i] + 32) >> 6));
                Math.abs((tileRow * 89) - ((posY[i] + 32) >> 6));
                if (Math.abs(((tileRow + 1) * 89) - ((posY[i] + 32) >> 6)) <= Math.abs((tileRow * 89) - ((posY[i] + 32) >> 6))) {
                    snapY = true;
                    tileY = tileRow + 1;
                } else {
                    snapY = false;
                    tileY = tileRow;
                }
                tileCenterY = tileY * 89;
                // The entity counts as near a grid line when it lies within clipH / 2 pixels of
                // it, which is 9 for an unclipped box.
                boolean inX = ((posX[i] + 32) >> 6) >= tileCenterX - (clipH / 2) && ((posX[i] + 32) >> 6) <= tileCenterX + (clipH / 2);
                boolean inY = ((posY[i] + 32) >> 6) >= tileCenterY - (clipH / 2) && ((posY[i] + 32) >> 6) <= tileCenterY + (clipH / 2);
                if (inX && inY) {
                    // Animation indices are row * 3 + column; the tileCol < 2 and tileRow < 3
                    // checks keep the neighbouring tile inside three columns and four rows.
                    if (snapX && tileCol < 2) {
                        tileSprite.setAnimation(0 + (tileRow * 3) + tileCol + 1);
                        tileSprite.drawWithOptionalClip(((81 - offsetX) + 12) + 1, ((205 - offsetY) + 34) + 2 + 1, true);
                    } else if (!snapX && tileCol > 0) {
                        tileSprite.setAnimation(0 + (tileRow * 3) + tileCol - 1);
                        tileSprite.drawWithOptionalClip(((81 - offsetX) + 12) + 1, ((205 - offsetY) + 34) + 2 + 1, true);
                    }
                    if (snapY && tileRow < 3) {
                        tileSprite.setAnimation(0 + ((tileRow + 1) * 3) + tileCol);
                        tileSprite.drawWithOptionalClip(((81 - offsetX) + 12) + 1, ((205 - offsetY) + 34) + 2 + 1, true);
                    } else if (!snapY && tileRow > 0) {
                        tileSprite.setAnimation(0 + ((tileRow - 1) * 3) + tileCol);
                        tileSprite.drawWithOptionalClip(((81 - offsetX) + 12) + 1, ((205 - offsetY) + 34) + 2 + 1, true);
                    }
                } else if (inX) {
                    if (snapX && tileCol < 2) {
                        tileSprite.setAnimation(0 + (tileRow * 3) + tileCol + 1);
                        tileSprite.drawWithOptionalClip(((81 - offsetX) + 12) + 1, ((205 - offsetY) + 34) + 2 + 1, true);
                    } else if (!snapX && tileCol > 0) {
                        tileSprite.setAnimation(0 + (tileRow * 3) + tileCol - 1);
                        tileSprite.drawWithOptionalClip(((81 - offsetX) + 12) + 1, ((205 - offsetY) + 34) + 2 + 1, true);
                    }
                } else if (inY) {
                    if (snapY && tileRow < 3) {
                        tileSprite.setAnimation(0 + ((tileRow + 1) * 3) + tileCol);
                        tileSprite.drawWithOptionalClip(((81 - offsetX) + 12) + 1, ((205 - offsetY) + 34) + 2 + 1, true);
                    } else if (!snapY && tileRow > 0) {
                        tileSprite.setAnimation(0 + ((tileRow - 1) * 3) + tileCol);
                        tileSprite.drawWithOptionalClip(((81 - offsetX) + 12) + 1, ((205 - offsetY) + 34) + 2 + 1, true);
                    }
                }
                // The entity's own tile is always drawn last, over any neighbouring tile drawn
                // above.
                tileSprite.setAnimation(0 + (tileRow * 3) + tileCol);
                tileSprite.drawWithOptionalClip(((81 - offsetX) + 12) + 1, ((205 - offsetY) + 34) + 2 + 1, true);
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
        int rel0 = x0 - animOffsetX[sprite];
        int rel1 = x1 - animOffsetX[sprite];
        int rowIdx = row - animOffsetY[sprite];
        int ptr = animFrameOffsets[sprite][rowIdx] + 1;
        int value = animFrameData[sprite][ptr] & 0xff;
        int run = 1;
        int next;
        // Skips runs that end before rel0; e.g. pairs (3, A) and (1, B) with rel0 5 give next 4,
        // then ptr moves to the second pair, run 2 and next 6, so colour B is used first.
        while ((next = value + run) < rel0) {
            ptr += 2;
            run = (animFrameData[sprite][ptr] & 0xff) + 1;
            value = next;
        }
        int end = off + rel1 - rel0;
        // limit is the output index where the current run ends; each time pos passes it, the next
        // pair supplies a new run length and colour.
        int limit = off + next - rel0;
        byte color = animFrameData[sprite][ptr + 1];
        for (int pos = off; pos < end; pos++) {
            if (pos > limit) {
                ptr += 2;
                limit += (animFrameData[sprite][ptr] & 0xff) + 1;
                color = animFrameData[sprite][ptr + 1];
            }
            out[pos] = color;
        }
    }

    private static void drawEntity(int entity) {
        drawCursorEntity(entity, false);
    }

    /**
     * Keeps the icon animation in step with anchorMode, then draws the icon at the fixed map point
     * (81, 205) and, unless skipDraw is set, the effect sprite at the entity.
     */
    private static void drawCursorEntity(int entity, boolean skipDraw) {
        if (anchorMode != helpFlag) {
            // Mode 4 maps to animation 124; modes 0 to 3 map to 121 + mode.
            iconSprite.setAnimation(anchorMode == 4 ? 124 : 121 + anchorMode);
            helpFlag = anchorMode;
        }
        // Mode 1 plays its animation once, then the icon falls back to mode 0 and animation 121.
        if (anchorMode == 1 && iconSprite.ended) {
            iconSprite.setAnimation(121);
            anchorMode = 0;
            helpFlag = 0;
        }
        // Mode 4 repeats animation 124 bonusCount2 more times, then switches to mode 2; helpFlag
        // stays 4, so the next call starts animation 123 again and sets helpFlag to 2.
        if (anchorMode == 4 && iconSprite.ended) {
            if (bonusCount2 > 0) {
                iconSprite.setAnimation(124);
                bonusCount2--;
            } else {
                anchorMode = 2;
                iconSprite.setAnimation(123);
            }
        }
        if (iconSprite.currentAnimation < 121) {
            iconSprite.setAnimation(121);
        }
        if (divisors[entity] == 0) {
            effectPlayer.setFrameOffset(0);
        }
        clipPlayArea();
        // Modes 0 and 1 draw the icon under the effect sprite; higher modes draw it on top.
        if (anchorMode <= 1) {
            iconSprite.drawAt(((81 - offsetX) + 12) + 1, ((205 - offsetY) + 34) + 2);
            if (!skipDraw) {
                effectPlayer.drawAt(((((posX[entity] + 32) >> 6) - offsetX) + 12) + 1, ((posY[entity] + 32) >> 6) - offsetY + 34 + 2);
                return;
            }
            return;
        }
        if (!skipDraw) {
            effectPlayer.drawAt(((((posX[entity] + 32) >> 6) - offsetX) + 12) + 1, (((posY[entity] + 32) >> 6) - offsetY) + 34 + 2);
        }
        iconSprite.drawAt(((81 - offsetX) + 12) + 1, ((205 - offsetY) + 34) + 2);
    }

    private static void drawScene(boolean flag) {
        // In demo mode the play area (216 by 252 at 12, 34) is cleared to black whenever no
        // background is due this frame.
        if (demo && !spriteDrawn) {
            graphics.setColor(0);
            graphics.fillRect(12, 34, 216, 252);
        }
        if (cardCount == 0 || state != 47) {
            resetFlags();
        }
        for (int layer = 0; layer < layerTotal; layer++) {
            if (state != 80 && layer == 1) {
                // hitCount is scaled so that 1000 maps to 256 and then shaped by computeCurve; if
                // that returned 128, delayTicks would become 22400 and the arrow would sit 6
                // pixels lower.
                colIndex2 = (hitCount << 8) / 1000;
                colIndex2 = computeCurve(colIndex2, 8);
                delayTicks = 44800 * colIndex2 >> 8;
                colIndex2 = (colIndex2 * 12) >> 8;
                arrowSprite.drawSprite((81 - offsetX + 12) + 1, (205 - offsetY + 34) + 2 + colIndex2, 1, 2, 8, 0);
            }
            // In demo mode the layers are drawn only when spriteDrawn is set, and it is cleared
            // again at once, so the background appears once for each time it is set.
            if (!demo || spriteDrawn) {
                drawLayer(layer);
                spriteDrawn = false;
            }
            clipPlayArea();
            drawCells(layer);
            // With no cards, layer 0 still shows the icon through drawCursorEntity, with the
            // effect sprite suppressed.
            if (cardCount == 0 && layer == 0) {
                drawCursorEntity(0, true);
            } else {
                for (int entity = 0; entity < cardCount; entity++) {
                    if (entityLayer[entity] != layer) {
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
        if (!arrow.ended) {
            arrow.drawAt(((81 - offsetX) + 12) + 1, ((205 - offsetY) + 34) + 2);
        }
    }

    /** Projects an entity onto the given path segment and stores where it lies along it. */
    private static void projectOnPath(int segment, int entity) {
        int startX = pathPoints[segment * 2 + 0];
        int startY = pathPoints[segment * 2 + 1];
        int angle = 22;
        if (segment != 0) {
            angle = 106;
        }
        int endX = startX + 39 * cosine(angle);
        int endY = startY + 39 * sine(angle);
        computeHit(posX[entity], posY[entity], startX, startY, endX, endY, segment);
        entityDirection[entity] = (byte) blend;
        entityFacing[entity] = (byte) segment;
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
        blend = t;
        // At t = 256 the hit point and both colours keep their earlier values; only a projection
        // short of the segment end updates them.
        if (t >= 0 && t < 256) {
            hitX = startX + ((t * dir[0]) >> 8);
            hitY = startY + ((t * dir[1]) >> 8);
            // Interpolates between the pairs at index segment and segment + 3, so segmentPoints
            // needs at least (segment + 4) * 2 entries.
            int l5 = segmentPoints[segment * 2 + 0];
            int i6 = segmentPoints[segment * 2 + 1];
            int k5 = segmentPoints[(segment + 3) * 2 + 0];
            int k6 = segmentPoints[(segment + 3) * 2 + 1];
            hitColor1 = l5 + (((i6 - l5) * t) >> 8);
            hitColor2 = k5 + (((k6 - k5) * t) >> 8);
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
        sleep(200);
        if (easyMode) {
            return;
        }
        if (dir == -1) {
            for (int idx = 0; idx < cardCount; idx++) {
                entityTargetY[idx] -= 20 << 8;
                accumulators[idx] -= 20 << 8;
                toPolar(idx);
            }
        } else if (dir == 1) {
            for (int idx = 0; idx < cardCount; idx++) {
                entityTargetY[idx] -= 20 << 8;
                // Only dir -1 or 1 also moves the accumulator, by 5120 in the matching direction;
                // other values leave it alone.
                accumulators[idx] += 20 << 8;
                toPolar(idx);
            }
        } else {
            for (int idx = 0; idx < cardCount; idx++) {
                entityTargetY[idx] -= 20 << 8;
                toPolar(idx);
            }
        }
        idleTime = 0;
        counter++;
        // The checks test for exact equality, so bonusShown is set only on the second scroll and
        // lifeLost only on the third, until counter is reset elsewhere.
        if (counter == 2) {
            bonusShown = true;
        }
        if (counter == 3) {
            lifeLost = true;
        }
    }
}
