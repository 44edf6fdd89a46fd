/*
 * Plays and draws frame animations from the SpriteSheet in GameEngine.sheets[sheetIndex], cutting
 * every region from GameEngine.images[imageIndex]. An animation is a run of frame entries found
 * through spanOffsets. Each frame points through offsets to a run of tile entries, and each tile
 * names a region record that holds a source position and size. setAnimation or setFrameOffset
 * loads a frame through loadFrame. Each draw call then renders all tiles of that frame and
 * advances a tick counter, moving to the next frame once its duration is passed and setting ended
 * at the last frame. sheetIndex must be set before an animation is chosen, since every method
 * reads that sheet.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 动画播放器。
 */
final class AnimationPlayer {

    /**
     * Index into GameEngine.sheets; every frame, tile and record lookup goes through this sheet.
     */
    int sheetIndex;
    /**
     * Set when a render would step past the last frame of the current animation; only setAnimation
     * clears it.
     */
    boolean ended = false;
    /** 是否按原方向绘制。false 时整体水平镜像（切换水平翻转位，锚点改为右上）。 */
    boolean flipEnabled = true;
    int regionIndex;
    /**
     * Index into GameEngine.images of the bitmap that all regions are cut from.
     */
    int imageIndex;
    /**
     * Width byte of the first tile's region record; only loadFrameWidth fills it.
     */
    int frameWidth;
    /**
     * Scratch screen position of the tile being drawn, rebuilt for each tile in renderFrames.
     */
    int x;
    int y;
    int transform;
    /**
     * Current animation; changeAnimation compares against it so an unchanged animation is not
     * restarted.
     */
    int animIndex;
    /** 当前动作内已推进的帧数。 */
    int step;
    /**
     * Index of the current frame entry in frames, kept between spanOffsets[animIndex] and
     * cursorEnd - 1.
     */
    int cursor;
    /**
     * First frame entry of the next animation, which is the exclusive end of the current one.
     */
    int cursorEnd;
    /**
     * Tile entries spanStart up to spanEnd - 1 make up the current frame, taken from
     * offsets[tileId] and offsets[tileId + 1].
     */
    int spanStart;
    int spanEnd;
    /**
     * Region record index of the tile being drawn: the low 13 bits of the tile entry's first two
     * bytes.
     */
    int spriteIndex;
    /**
     * Low 13 bits of the current frame entry's first two bytes; it indexes offsets, or marks a
     * jump frame when it is 0x1FFF.
     */
    int tileId;
    int spanCursor;
    /**
     * Renders done on the current frame since loadFrame reset the count to 0.
     */
    int ticks;
    /**
     * Hold length of the current frame, read from its byte 2; -1 means the frame never advances on
     * time alone.
     */
    int duration;
    /**
     * Top 3 bits of the frame entry's second byte; bit 0 mirrors horizontally and bit 1
     * vertically.
     */
    int sourceFlags;
    /**
     * Top 3 bits of the tile entry's second byte, used as the index into GameEngine.transforms
     * once the frame flips have toggled them.
     */
    int flags;
    /**
     * 下一帧渲染时是否跳过 ticks ≤ duration 检查，强制立即进入下一帧。
     */
    boolean forceAdvance = false;

    /**
     * 切换到指定动画。
     * @param anim 动作索引
     */
    final void setAnimation(int anim) {
        // A restart clears ended and step, so callers can detect the end of the new animation.
        ended = false;
        animIndex = anim;
        // spanOffsets is a running sum, so animation anim covers entries spanOffsets[anim] up to
        // spanOffsets[anim + 1] - 1; with {0, 3, 7}, anim 1 gives cursor 3 and cursorEnd 7.
        cursor = 0xffff & GameEngine.sheets[sheetIndex].spanOffsets[animIndex];
        step = 0;
        cursorEnd = 0xffff & GameEngine.sheets[sheetIndex].spanOffsets[animIndex + 1];
        loadFrame();
    }

    /**
     * 切换动画（如果与当前不同）。
     * @param anim 目标动作
     */
    final void changeAnimation(int anim) {
        // Skipping an equal index keeps the current frame and tick count instead of restarting on
        // every call.
        if (animIndex != anim) {
            setAnimation(anim);
        }
    }

    /**
     * 加载当前帧数据，处理跳转帧。
     * 
     * tileId 为 0x1FFF 的帧是跳转帧：
     * 其第 3 字节给出当前动作内要跳到的帧偏移。
     */
    private void loadFrame() {
        // Masking to 13 bits separates the id from the flag bits at the top of the second byte,
        // which renderFrames reads as sourceFlags.
        tileId = 0x1fff & ((GameEngine.sheets[sheetIndex].frames[cursor * GameEngine.sheets[sheetIndex].frameStride] & 0xff)
                          | ((GameEngine.sheets[sheetIndex].frames[cursor * GameEngine.sheets[sheetIndex].frameStride + 1] & 0xff) << 8));

        // Only one jump is resolved; the bytes of the target frame are then read as a normal
        // frame.
        if (tileId == 8191) {
            // 跳转到当前动作内指定偏移的帧
            cursor = (0xffff & GameEngine.sheets[sheetIndex].spanOffsets[animIndex])
                   + (0xff & GameEngine.sheets[sheetIndex].frames[cursor * GameEngine.sheets[sheetIndex].frameStride + 2]);
            tileId = 0x1fff & ((GameEngine.sheets[sheetIndex].frames[cursor * GameEngine.sheets[sheetIndex].frameStride] & 0xff)
                              | ((GameEngine.sheets[sheetIndex].frames[cursor * GameEngine.sheets[sheetIndex].frameStride + 1] & 0xff) << 8));
        }

        // Every newly loaded frame starts counting from zero, including a frame reached by a jump.
        ticks = 0;
        spanStart = 0xffff & GameEngine.sheets[sheetIndex].offsets[tileId];
        spanEnd = 0xffff & GameEngine.sheets[sheetIndex].offsets[tileId + 1];
        // For a jump frame this byte held the jump offset, but cursor now points at the target, so
        // the target's own byte 2 is the duration.
        duration = 0xff & GameEngine.sheets[sheetIndex].frames[cursor * GameEngine.sheets[sheetIndex].frameStride + 2];
        // Mapping 0 to -1 makes renderFrames hold the frame until forceAdvance is set, instead of
        // advancing after every render.
        if (duration == 0) duration = -1;
    }

    /**
     * 跳到当前动作内的指定帧。
     * @param offset 帧偏移量
     */
    final void setFrameOffset(int offset) {
        // The offset is not checked against cursorEnd, so it must lie inside the current
        // animation.
        cursor = (0xffff & GameEngine.sheets[sheetIndex].spanOffsets[animIndex]) + offset;
        loadFrame();
    }

    /**
     * 跳到指定帧并读取其首个 tile 的宽度。
     * @param offset 帧偏移量
     */
    final void loadFrameWidth(int offset) {
        cursor = (0xffff & GameEngine.sheets[sheetIndex].spanOffsets[animIndex]) + offset;
        loadFrame();
        // Only the first tile of the frame is examined; its record's width byte sits three bytes
        // before the record's end.
        spanCursor = spanStart;
        spriteIndex = 0x1fff & ((GameEngine.sheets[sheetIndex].tiles[spanCursor * GameEngine.sheets[sheetIndex].tileStride] & 0xff)
                                | ((GameEngine.sheets[sheetIndex].tiles[spanCursor * GameEngine.sheets[sheetIndex].tileStride + 1] & 0xff) << 8));
        frameWidth = 0xff & GameEngine.sheets[sheetIndex].records[spriteIndex * GameEngine.sheets[sheetIndex].recordStride + GameEngine.sheets[sheetIndex].recordStride - 3];
    }

    /**
     * 可选裁剪的绘制。
     * @param x     X 坐标
     * @param y     Y 坐标
     * @param clip  是否裁剪
     */
    final void drawWithOptionalClip(int x, int y, boolean clip) {
        renderFrames(x, y, clip);
    }

    /**
     * 在指定位置绘制（无裁剪）。
     * @param x X 坐标
     * @param y Y 坐标
     */
    final void drawAt(int x, int y) {
        drawNoClip(x, y, false, false);
    }

    /**
     * 无裁剪直接绘制。
     * @param px     X 坐标
     * @param py     Y 坐标
     * @param clip   未使用
     * @param dummy  占位参数
     */
    private void drawNoClip(int px, int py, boolean clip, boolean dummy) {
        renderFrames(px, py, false);
    }

    /**
     * 核心帧渲染逻辑。
     * 遍历当前帧的所有区域 tile，解码翻转标志、坐标变换，
     * 调用 Graphics.drawRegion 绘制。
     * 帧计时器推进，到末帧后停止。
     *
     * @param offsetX 帧原点 X 偏移
     * @param offsetY 帧原点 Y 偏移
     * @param clip    是否裁剪
     */
    private void renderFrames(int offsetX, int offsetY, boolean clip) {
        // Each call draws the current frame's tiles from the first, so a frame drawn twice repeats
        // all of them.
        spanCursor = spanStart;
        int clipX = 0, clipY = 0, clipW = 0, clipH = 0, clipVal = 1;

        // The current clip is saved so tiles can be culled against it and the clip restored after
        // clipFullScreen.
        if (clip) {
            clipX = GameEngine.graphics.getClipX();
            clipY = GameEngine.graphics.getClipY();
            clipW = GameEngine.graphics.getClipWidth();
            clipH = GameEngine.graphics.getClipHeight();
            GameEngine.graphics.setColor(255, 0, 255);
        }

        while (spanCursor < spanEnd) {
            spriteIndex = 0x1fff & ((GameEngine.sheets[sheetIndex].tiles[spanCursor * GameEngine.sheets[sheetIndex].tileStride] & 0xff)
                                    | ((GameEngine.sheets[sheetIndex].tiles[spanCursor * GameEngine.sheets[sheetIndex].tileStride + 1] & 0xff) << 8));
            // The frame flags are re-read for every tile, so the mirror toggle below never builds
            // up across tiles.
            sourceFlags = (0xff & GameEngine.sheets[sheetIndex].frames[cursor * GameEngine.sheets[sheetIndex].frameStride + 1]) >> 5;
            flags = (0xff & GameEngine.sheets[sheetIndex].tiles[spanCursor * GameEngine.sheets[sheetIndex].tileStride + 1]) >> 5;

            // A 5-byte frame entry holds x and y as single signed bytes; the 7-byte form holds
            // little-endian 16-bit values, cast to short so bytes 0xF6, 0xFF give -10.
            x = (short) (GameEngine.sheets[sheetIndex].frameStride == 5
                ? GameEngine.sheets[sheetIndex].frames[cursor * GameEngine.sheets[sheetIndex].frameStride + 3]
                : (0xff & GameEngine.sheets[sheetIndex].frames[cursor * GameEngine.sheets[sheetIndex].frameStride + 3])
                  | ((0xff & GameEngine.sheets[sheetIndex].frames[cursor * GameEngine.sheets[sheetIndex].frameStride + 4]) << 8));
            // The tile's own offset, in the byte or 16-bit form chosen by tileStride, is added to
            // the frame offset.
            x += (short)(GameEngine.sheets[sheetIndex].tileStride == 4
                ? GameEngine.sheets[sheetIndex].tiles[spanCursor * GameEngine.sheets[sheetIndex].tileStride + 2]
                : (0xff & GameEngine.sheets[sheetIndex].tiles[spanCursor * GameEngine.sheets[sheetIndex].tileStride + 2])
                  | ((0xff & GameEngine.sheets[sheetIndex].tiles[spanCursor * GameEngine.sheets[sheetIndex].tileStride + 3]) << 8));

            y = (short)(GameEngine.sheets[sheetIndex].frameStride == 5
                ? GameEngine.sheets[sheetIndex].frames[cursor * GameEngine.sheets[sheetIndex].frameStride + 4]
                : (0xff & GameEngine.sheets[sheetIndex].frames[cursor * GameEngine.sheets[sheetIndex].frameStride + 5])
                  | ((0xff & GameEngine.sheets[sheetIndex].frames[cursor * GameEngine.sheets[sheetIndex].frameStride + 6]) << 8));
            y += (short)(GameEngine.sheets[sheetIndex].tileStride == 4
                ? GameEngine.sheets[sheetIndex].tiles[spanCursor * GameEngine.sheets[sheetIndex].tileStride + 3]
                : (0xff & GameEngine.sheets[sheetIndex].tiles[spanCursor * GameEngine.sheets[sheetIndex].tileStride + 4])
                  | ((0xff & GameEngine.sheets[sheetIndex].tiles[spanCursor * GameEngine.sheets[sheetIndex].tileStride + 5]) << 8));

            // 整体镜像时切换 sourceFlags 的水平翻转位
            if (!flipEnabled) {
                if ((sourceFlags & 1) == 0) sourceFlags |= 1;
                else sourceFlags &= ~1;
            }

            // 按帧的翻转标志反转坐标，并切换 tile 的翻转标志
            if ((sourceFlags & 2) != 0) { y *= -1;
                if ((flags & 2) != 0) flags &= ~2; else flags |= 2;
            }
            // Negating the offset mirrors the tile's position about the frame origin, and toggling
            // its flag flips its image, so an unflipped tile at x 12 ends up at x -12 and drawn
            // flipped.
            if ((sourceFlags & 1) != 0) { x *= -1;
                if ((flags & 1) != 0) flags &= ~1; else flags |= 1;
            }

            // The caller's origin is added only after mirroring, so flips pivot around offsetX,
            // offsetY.
            x += offsetX;
            y += offsetY;

            // A record whose first byte has bit 7 clear draws nothing.
            if ((0xff & GameEngine.sheets[sheetIndex].records[spriteIndex * GameEngine.sheets[sheetIndex].recordStride] & 0x80) != 0) {
                transform = 0xff & GameEngine.sheets[sheetIndex].records[spriteIndex * GameEngine.sheets[sheetIndex].recordStride] & 0x7f;
                regionIndex = imageIndex;

                // 锚点：水平翻转时为 RIGHT，否则为 LEFT；垂直翻转时为 BOTTOM，否则为 TOP
                transform = ((sourceFlags & 1) != 0 ? 8 : 4) | ((sourceFlags & 2) != 0 ? 32 : 16);

                // Width and height are the third-last and second-last bytes of the record,
                // whatever the stride.
                int tw = 0xff & GameEngine.sheets[sheetIndex].records[spriteIndex * GameEngine.sheets[sheetIndex].recordStride + GameEngine.sheets[sheetIndex].recordStride - 3];
                int th = 0xff & GameEngine.sheets[sheetIndex].records[spriteIndex * GameEngine.sheets[sheetIndex].recordStride + GameEngine.sheets[sheetIndex].recordStride - 2];

                if (clip) {
                    clipVal = 1;
                    // With a right or bottom anchor the point is the far edge, so the box is moved
                    // back by the tile size before the overlap test.
                    int bx = (transform & 8) != 0 ? x - tw : x;
                    int by = (transform & 32) != 0 ? y - th : y;
                    // A tile lying wholly outside the saved clip is not drawn; clipVal is set back
                    // to 1 for the next tile.
                    if (bx >= clipX + clipW || bx + tw <= clipX || by >= clipY + clipH || by + th <= clipY)
                        clipVal = 0;
                    GameEngine.clipFullScreen();
                    if (clipVal != 0) GameEngine.graphics.setColor(65280);
                    else GameEngine.graphics.setColor(0xff0000);
                    // The saved clip is put back after clipFullScreen, so the drawRegion below
                    // stays inside it.
                    GameEngine.graphics.setClip(clipX, clipY, clipW, clipH);
                }
                // When clip is false, clipVal keeps its starting value 1, so every drawable tile
                // is drawn.
                if (clipVal != 0) {
                    // Source x and y are single unsigned bytes for 6-byte records and
                    // little-endian 16-bit values otherwise.
                    GameEngine.graphics.drawRegion(
                        GameEngine.images[regionIndex],
                        GameEngine.sheets[sheetIndex].recordStride == 6
                            ? 0xff & GameEngine.sheets[sheetIndex].records[spriteIndex * GameEngine.sheets[sheetIndex].recordStride + 1]
                            : (short) ((0xff & GameEngine.sheets[sheetIndex].records[spriteIndex * GameEngine.sheets[sheetIndex].recordStride + 1])
                              | ((0xff & GameEngine.sheets[sheetIndex].records[spriteIndex * GameEngine.sheets[sheetIndex].recordStride + 2]) << 8)),
                        GameEngine.sheets[sheetIndex].recordStride == 6
                            ? 0xff & GameEngine.sheets[sheetIndex].records[spriteIndex * GameEngine.sheets[sheetIndex].recordStride + 2]
                            : (short) ((0xff & GameEngine.sheets[sheetIndex].records[spriteIndex * GameEngine.sheets[sheetIndex].recordStride + 3])
                                       | ((0xff & GameEngine.sheets[sheetIndex].records[spriteIndex * GameEngine.sheets[sheetIndex].recordStride + 4]) << 8)),
                        tw, th,
                        GameEngine.transforms[flags],
                        x, y, transform);
                }
            }
            spanCursor++;
        }

        // 帧计时器推进
        ticks++;
        if (!forceAdvance && duration == -1) return;

        // A frame with duration 2 is drawn on three renders: ticks reaches 1 and 2 and returns,
        // and the third render sees 3 and advances.
        if (!forceAdvance && ticks <= duration) return;

        cursor++;
        step++;
        // Past the last frame the cursor steps back, so later renders keep drawing the final frame
        // with ended set while step keeps counting.
        if (cursor < cursorEnd) {
            loadFrame();
        } else {
            cursor--;
            ended = true;
        }
        // Forcing lasts for a single advance.
        forceAdvance = false;
    }

    /**
     * 设置 sprite 并绘制。
     * @param x         X 坐标
     * @param y         Y 坐标
     * @param sheetIdx  Sheet 索引
     * @param imageIdx  图片索引
     * @param animIdx   动作索引
     * @param frameIdx  帧偏移
     */
    final void drawSprite(int x, int y, int sheetIdx, int imageIdx, int animIdx, int frameIdx) {
        drawSpriteWithClip(x, y, sheetIdx, imageIdx, animIdx, frameIdx, false);
    }

    /**
     * 可选裁剪的 sprite 绘制。
     * @param x         X 坐标
     * @param y         Y 坐标
     * @param sheetIdx  Sheet 索引
     * @param imageIdx  图片索引
     * @param animIdx   动作索引
     * @param frameIdx  帧偏移
     * @param clip      是否裁剪
     */
    final void drawSpriteWithClip(int x, int y, int sheetIdx, int imageIdx, int animIdx, int frameIdx, boolean clip) {
        // 本次绘制后强制推进一帧
        forceAdvance = true;
        // The sheet is set before setAnimation, because that method reads spanOffsets from it.
        sheetIndex = sheetIdx;
        imageIndex = imageIdx;
        setAnimation(animIdx);
        // This replaces the first frame chosen by setAnimation, and the forced advance after
        // drawing leaves the cursor one frame past frameIdx.
        setFrameOffset(frameIdx);
        drawWithOptionalClip(x, y, clip);
    }
}
