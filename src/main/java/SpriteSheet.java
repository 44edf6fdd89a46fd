/**
 * 精灵图集数据。
 */
final class SpriteSheet {

    /** 区域定义条目数。 */
    short recordCount;
    /** 区域定义数据。 */
    byte[] records = null;
    /**
     * The 6/4/5-byte strides are the base sizes; load() widens each by 2 for certain types.
     */
    int recordStride = 6;

    /** tile 条目数。 */
    short tileCount;
    /** tile 数据。 */
    byte[] tiles = null;
    int tileStride = 4;

    /** tile 偏移条目数。 */
    short offsetCount;
    /** tile 偏移数据。 */
    short[] offsets = null;

    /** 帧条目数。 */
    short frameCount;
    /** 帧数据。 */
    byte[] frames = null;
    int frameStride = 5;

    /** 帧 span 条目数。 */
    short spanCount;
    /** 帧 span 偏移数据。 */
    short[] spanOffsets = null;

    /**
     * 清除所有数据并触发 GC。
     */
    final void clear() {
        recordCount = -1;
        records = null;
        tileCount = -1;
        tiles = null;
        offsetCount = -1;
        offsets = null;
        frameCount = -1;
        frames = null;
        spanCount = -1;
        spanOffsets = null;
        recordStride = 6;
        tileStride = 4;
        frameStride = 5;
        // Every count is reset to -1, not 0, after clear.
        System.gc();
    }

    /**
     * 带进度显示的 sheet 加载。
     * @param path  sheet 文件路径
     * @param type  资源类型，0、2、11 时各类记录多 2 字节
     * @return 是否成功
     */
    final boolean load(String path, int type) {
        return load(path, type, true, true);
    }

    /**
     * 从数据流加载 sheet。
     * 解析格式: recordCount(u16) records[] tileCount(u16) tiles[] offsetCount(u16) offsets[] frameCount(u16) frames[] spanCount + spanOffsets[]
     *
     * @param path           资源路径（用于进度显示）
     * @param type           资源类型，0、2、11 时各类记录多 2 字节
     * @param showProgress   是否更新加载进度
     * @param finishLoad     是否在完成时调用 finishLoad
     * @return 是否成功
     */
    private boolean load(String path, int type, boolean showProgress, boolean finishLoad) {
        // The strides grow on every call, so loading twice into the same instance with a widening
        // type makes them 8/6/7 and then 10/8/9; use a fresh instance or clear() it first.
        if (2 == type || type == 0 || 11 == type) {
            recordStride += 2;
            tileStride += 2;
            frameStride += 2;
        }

        if (showProgress) {
            GameEngine.openPak(path);
        }
        GameEngine.seekEntry(type);

        try {
            // 读取区域定义
            recordCount = (short)(GameEngine.stream.read() | (GameEngine.stream.read() << 8));
            records = new byte[(0xffff & recordCount) * recordStride];
            int bytesRead = GameEngine.readFully(records, 0, (0xffff & recordCount) * recordStride);
            // A block that ends early returns false and leaves the arrays partly filled;
            // finishLoad is not called in that case.
            if (bytesRead != (0xffff & recordCount) * recordStride) return false;

            // 读取 tile 条目
            tileCount = (short)(GameEngine.stream.read() | (GameEngine.stream.read() << 8));
            tiles = new byte[(0xffff & tileCount) * tileStride];
            bytesRead = GameEngine.readFully(tiles, 0, (0xffff & tileCount) * tileStride);
            if (bytesRead != (0xffff & tileCount) * tileStride) return false;

            // 读取 tile 偏移
            offsetCount = (short)(GameEngine.stream.read() | (GameEngine.stream.read() << 8));
            // Offsets are stored on disk as per-entry byte lengths and rebuilt into a running sum
            // with a leading 0, e.g. lengths 3,2 become 0,3,5; entry i+1 minus entry i gives entry
            // i's span.
            offsets = new short[(0xffff & offsetCount) + 1];
            offsets[0] = 0;
            for (int i = 1; i < (0xffff & offsetCount) + 1; i++)
                offsets[i] = (short)((0xffff & offsets[i - 1]) + (0xff & GameEngine.stream.read()));

            // 读取帧数据
            frameCount = (short)(GameEngine.stream.read() | (GameEngine.stream.read() << 8));
            frames = new byte[(0xffff & frameCount) * frameStride];
            bytesRead = GameEngine.readFully(frames, 0, (0xffff & frameCount) * frameStride);
            if (bytesRead != (0xffff & frameCount) * frameStride) return false;

            // 读取帧 span 数据
            spanCount = (short)((0xff & GameEngine.stream.read()) | ((0xff & GameEngine.stream.read()) << 8));
            spanOffsets = new short[(0xffff & spanCount) + 1];
            spanOffsets[0] = 0;
            for (int i = 1; i < (0xffff & spanCount) + 1; i++)
                spanOffsets[i] = (short)((0xffff & spanOffsets[i - 1]) + (0xff & GameEngine.stream.read()));

            if (finishLoad) {
                GameEngine.closePak();
            }

            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
