/**
 * Plays back and measures frame-based sprite animations described by a TileSetData. A base index
 * selects a run of frame records, each frame lists sprite entries pointing at tile definitions,
 * and the tiles are drawn from a shared image or from per-tile images. start or startBounded
 * attach the data, pick the base and frame, then draw or measure; after that, draw is called each
 * tick to render the current frame and move the cursor on once enough time has passed. The int
 * fields hold scratch and playback state shared between these methods, so loadFrame must run
 * whenever cursor changes.
 */
final class TileCursor {

    TileSetData data = null;
    /**
     * Set when an advance would pass endCursor; cleared again by setBaseIndex.
     */
    boolean exhausted = false;
    /**
     * When false, computeBounds flips the horizontal mirror bit of every frame; drawFrames does
     * not read it.
     */
    boolean animating = true;
    int imageIndex;
    int spriteSet;
    int width;
    /**
     * Elapsed time units since the current frame loaded; each full 20 above the threshold becomes
     * one cycle.
     */
    int timeAccum;
    int drawX;
    int clipX;
    int drawY;
    int clipY;
    // Briefly holds the tile's low flag bits before it is overwritten with the clip width.
    int clipWidth;
    int offsetX;
    int offsetY;
    int frameWidth;
    int frameHeight;
    int clipHeight;
    int baseIndex;
    int stepCount;
    /**
     * cursor and endCursor form the half-open range, in data.frames records, of the frames
     * belonging to baseIndex.
     */
    int cursor;
    int endCursor;
    /**
     * startEntry and endEntry form the half-open range of data.sprites entries for the current
     * frame's tile number.
     */
    int startEntry;
    int endEntry;
    int tileId;
    int tileNum;
    int entryIndex;
    int cycleCount;
    /**
     * Cycles to show the current frame before advancing; -1 holds it until forced.
     */
    int cycleLimit;

    /**
     * Writes x, y, width and height of the box covering every sprite entry of the current frame
     * into bounds[off..off+3] without drawing. For entries at x 10 and 20 with tile widths 16, the
     * result is x 10 and width 36 - 10 = 26; with no entries it yields 999, 999, -999, -999.
     */
    private void computeBounds(int camX, int camY, int[] bounds, int off) {
        entryIndex = startEntry;
        bounds[off + 0] = 999;
        bounds[off + 1] = 999;
        bounds[off + 2] = 0;
        bounds[off + 3] = 0;
        while (entryIndex < endEntry) {
            tileId = (data.sprites[entryIndex * 4 + 0] & 0xff | (data.sprites[entryIndex * 4 + 1] & 0xff) << 8) & 0x1fff;
            // The top three bits of byte 1 in a frame record and in a sprite entry carry mirror
            // flags: bit 1 flips horizontally and bit 2 flips vertically.
            mirrorFlags = (data.frames[cursor * 5 + 1] & 255) >> 5;
            currentMirror = (data.sprites[entryIndex * 4 + 1] & 255) >> 5;
            drawX = data.frames[cursor * 5 + 3] + data.sprites[entryIndex * 4 + 2];
            drawY = data.frames[cursor * 5 + 4] + data.sprites[entryIndex * 4 + 3];
            if (!animating) {
                mirrorFlags = (mirrorFlags & 1) == 0 ? mirrorFlags | 1 : mirrorFlags & ~1;
            }
            // A frame flip negates the entry's offset and toggles the entry's own matching bit, so
            // both flips combine in currentMirror.
            if ((mirrorFlags & 2) != 0) {
                drawY *= -1;
                currentMirror = (currentMirror & 2) != 0 ? currentMirror & ~2 : currentMirror | 2;
            }
            if ((mirrorFlags & 1) != 0) {
                drawX *= -1;
                currentMirror = (currentMirror & 1) != 0 ? currentMirror & ~1 : currentMirror | 1;
            }
            drawX += camX;
            drawY += camY;
            // The far edges add the tile's width and height bytes to the already flipped origin.
            int right = drawX + (data.entries[tileId * 6 + 3] & 255);
            int bottom = drawY + (data.entries[tileId * 6 + 4] & 255);
            if (drawX < bounds[off + 0]) {
                bounds[off + 0] = drawX;
            }
            if (drawY < bounds[off + 1]) {
                bounds[off + 1] = drawY;
            }
            if (right > bounds[off + 2]) {
                bounds[off + 2] = right;
            }
            if (bottom > bounds[off + 3]) {
                bounds[off + 3] = bottom;
            }
            ++entryIndex;
        }
        // Turns the far corner into a size.
        bounds[off + 2] -= bounds[off + 0];
        bounds[off + 3] -= bounds[off + 1];
    }

    final void setBaseIndex(int frame) {
        this.exhausted = false;
        this.baseIndex = frame;
        // cellOffsets is a prefix-sum table, so entries base and base+1 bound this base's frames.
        this.cursor = this.data.cellOffsets[this.baseIndex] & 65535;
        this.stepCount = 0;
        this.endCursor = this.data.cellOffsets[this.baseIndex + 1] & 65535;
        this.loadFrame();
    }

    /**
     * Restarts only when the base changes, so calling this every tick keeps a running animation
     * going.
     */
    final void ensureBaseIndex(int frame) {
        if (this.baseIndex != frame) {
            this.setBaseIndex(frame);
        }
    }

    private void loadFrame() {
        this.tileNum = (this.data.frames[this.cursor * 5 + 0] & 255 | (this.data.frames[this.cursor * 5 + 1] & 255) << 8) & 8191;
        // 8191 marks a jump entry: byte 2 holds the target frame within the current base
        if (this.tileNum == 8191) {
            // The jump is followed only once, and the target frame's own byte 2 then supplies
            // cycleLimit.
            this.cursor = (this.data.cellOffsets[this.baseIndex] & 65535) + (this.data.frames[this.cursor * 5 + 2] & 255);
            this.tileNum = (this.data.frames[this.cursor * 5 + 0] & 255 | (this.data.frames[this.cursor * 5 + 1] & 255) << 8) & 8191;
        }
        // Resetting here drops any time left over from the previous frame.
        this.timeAccum = 0;
        this.cycleCount = 0;
        this.startEntry = this.data.offsets[this.tileNum] & 65535;
        this.endEntry = this.data.offsets[this.tileNum + 1] & 65535;
        this.cycleLimit = this.data.frames[this.cursor * 5 + 2] & 255;
        // A stored 0 becomes -1, which drawFrames treats as hold unless forceAdvance is set.
        if (this.cycleLimit == 0) {
            this.cycleLimit = -1;
        }
    }

    /**
     * frame counts from the base's first record and is not checked against endCursor.
     */
    final void seekFrame(int frame) {
        this.cursor = (this.data.cellOffsets[this.baseIndex] & 65535) + frame;
        this.loadFrame();
    }

    /**
     * After exhaustion the cursor is left on the last frame, so this returns 1 rather than 0.
     */
    final int framesRemaining() {
        return this.endCursor - this.cursor;
    }

    /**
     * Also stores in width the width of the tile used by the frame's first sprite entry.
     */
    final void positionAt(int frame) {
        this.cursor = (this.data.cellOffsets[this.baseIndex] & 65535) + frame;
        this.loadFrame();
        this.entryIndex = this.startEntry;
        this.tileId = (this.data.sprites[this.entryIndex * 4 + 0] & 255 | (this.data.sprites[this.entryIndex * 4 + 1] & 255) << 8) & 8191;
        this.width = this.data.entries[this.tileId * 6 + 3] & 255;
    }

    final void draw(int originX, int originY) {
        drawFrames(originX, originY, false);
    }

    private void drawFrames(int originX, int originY, boolean isStart) {
        entryIndex = startEntry;
        while (this.entryIndex < this.endEntry) {
            this.tileId = (this.data.sprites[this.entryIndex * 4 + 0] & 255 | (this.data.sprites[this.entryIndex * 4 + 1] & 255) << 8) & 8191;
            this.drawX = this.data.frames[this.cursor * 5 + 3] + this.data.sprites[this.entryIndex * 4 + 2];
            this.drawY = this.data.frames[this.cursor * 5 + 4] + this.data.sprites[this.entryIndex * 4 + 3];
            this.drawX += originX;
            this.drawY += originY;
            // Only tiles with bit 7 set in their first definition byte are drawn.
            if ((this.data.entries[this.tileId * 6 + 0] & 255 & 128) != 0) {
                this.clipWidth = this.data.entries[this.tileId * 6 + 0] & 255 & 127;
                this.imageIndex = this.spriteSet;
                // Resource ids 1 and 2 draw prebuilt per-tile images; other ids cut the tile out
                // of Game.images[spriteSet].
                if (this.data.resourceId != 1 && this.data.resourceId != 2) {
                    clipX = Game.graphics.getClipX();
                    clipY = Game.graphics.getClipY();
                    clipWidth = Game.graphics.getClipWidth();
                    clipHeight = Game.graphics.getClipHeight();
                    this.offsetX = this.data.entries[this.tileId * 6 + 1] & 255;
                    this.offsetY = this.data.entries[this.tileId * 6 + 2] & 255;
                    this.frameWidth = this.data.entries[this.tileId * 6 + 3] & 255;
                    this.frameHeight = this.data.entries[this.tileId * 6 + 4] & 255;
                    if (this.drawY < clipY + clipHeight || this.drawY + this.frameHeight > clipY) {
                        // Clipping to the tile rectangle while shifting the image by the tile's
                        // offsets shows only that region of the sheet; restoring the saved clip
                        // keeps later drawing from being confined to it.
                        Game.graphics.clipRect(this.drawX, this.drawY, this.frameWidth, this.frameHeight);
                        Game.graphics.drawImage(Game.images[this.imageIndex], this.drawX - this.offsetX, this.drawY - this.offsetY, 20);
                        Game.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                } else {
                    clipY = Game.graphics.getClipY();
                    clipHeight = Game.graphics.getClipHeight();
                    this.offsetY = this.data.entries[this.tileId * 6 + 2] & 255;
                    this.frameHeight = this.data.entries[this.tileId * 6 + 4] & 255;
                    if (this.drawY < clipY + clipHeight || this.drawY + this.frameHeight > clipY) {
                        Game.graphics.drawImage(Game.frameImages[this.data.resourceId][this.tileId], this.drawX, this.drawY, 20);
                    }
                }
            }
            ++this.entryIndex;
        }
        // Example: timeAccum 15 plus timings[1] 33 gives 48, which yields two cycles and leaves 8;
        // exactly 20 produces no cycle because the test is strict.
        this.timeAccum += Game.timings[1];
        while (this.timeAccum > 20) {
            ++this.cycleCount;
            this.timeAccum -= 20;
        }
        // forceAdvance bypasses both checks, so a forced draw always moves on one frame.
        if (!this.forceAdvance) {
            if (this.cycleLimit == -1) {
                return;
            }
        }
        if (!this.forceAdvance) {
            // A limit of 2 needs at least three cycles before the cursor moves.
            if (this.cycleCount <= this.cycleLimit) {
                return;
            }
        }
        ++this.cursor;
        ++this.stepCount;
        // Past the end, the cursor steps back so the last frame keeps drawing, and exhausted
        // records the finish.
        if (this.cursor < this.endCursor) {
            this.loadFrame();
        } else {
            --this.cursor;
            this.exhausted = true;
        }
        this.forceAdvance = false;
    }

    /**
     * Because forceAdvance is set, the single draw here shows the chosen frame and then moves the
     * cursor to the next one.
     */
    final void start(int originX, int originY, TileSetData tileSetData, int spriteSet, int baseIndex, int frame) {
        forceAdvance = true;
        data = tileSetData;
        this.spriteSet = spriteSet;
        // setBaseIndex sets the frame range and loads the base's first frame; seekFrame then
        // reloads at the requested offset.
        setBaseIndex(baseIndex);
        seekFrame(frame);
        draw(originX, originY);
    }

    /**
     * computeBounds leaves forceAdvance set, so the first later draw advances regardless of
     * timing.
     */
    final void startBounded(int originX, int originY, TileSetData tileSetData, int spriteSet, int baseIndex, int frame, int[] bounds, int off) {
        forceAdvance = true;
        data = tileSetData;
        this.spriteSet = spriteSet;
        setBaseIndex(baseIndex);
        seekFrame(frame);
        computeBounds(originX, originY, bounds, off);
    }

    int mirrorFlags;
    int currentMirror;
    boolean forceAdvance;
}
