/**
 * Loads one tile-set resource from Game.stream into packed arrays that TileCursor indexes. These
 * are 6-byte tile definitions, 4-byte sprite entries, 5-byte frame records, and two prefix-sum
 * tables that map each tile number to its sprite entries and each base index to its frames. load
 * must succeed before any cursor reads these arrays.
 */
final class TileSetData {

    /**
     * Stays -1 until a load succeeds; drawFrames compares it with 1 and 2.
     */
    int resourceId = -1;
    short entryCount;
    byte[] entries = null;
    short spriteCount;
    byte[] sprites = null;
    short offsetCount;
    short[] offsets = null;
    short frameCount;
    byte[] frames = null;
    short cellCount;
    short[] cellOffsets = null;

    final boolean load(String name, int id, boolean showMsg, boolean updateLast) {
        if (showMsg) {
            Game.openResource(name);
        }
        Game.seekStream(id);
        try {
            // Counts are little-endian 16-bit values, and each record array is then read whole; a
            // short read returns false.
            this.entryCount = (short) (Game.stream.read() | Game.stream.read() << 8);
            this.entries = new byte[(this.entryCount & 65535) * 6];
            if (Game.stream.read(this.entries, 0, (this.entryCount & 65535) * 6) != (this.entryCount & 65535) * 6) {
                return false;
            }
            this.spriteCount = (short) (Game.stream.read() | Game.stream.read() << 8);
            this.sprites = new byte[(this.spriteCount & 65535) * 4];
            if (Game.stream.read(this.sprites, 0, (this.spriteCount & 65535) * 4) != (this.spriteCount & 65535) * 4) {
                return false;
            }
            this.offsetCount = (short) (Game.stream.read() | Game.stream.read() << 8);
            // Each tile number's sprite-entry count is one byte, kept as a running sum. Counts 3
            // and 5 give 0, 3, 8, so tile n owns entries offsets[n] up to offsets[n+1].
            this.offsets = new short[(this.offsetCount & 65535) + 1];
            this.offsets[0] = 0;
            for (int count = 1; count < (this.offsetCount & 65535) + 1; ++count) {
                this.offsets[count] = (short) ((this.offsets[count - 1] & 65535) + (Game.stream.read() & 255));
            }
            this.frameCount = (short) (Game.stream.read() | Game.stream.read() << 8);
            this.frames = new byte[(this.frameCount & 65535) * 5];
            if (Game.stream.read(this.frames, 0, (this.frameCount & 65535) * 5) != (this.frameCount & 65535) * 5) {
                return false;
            }
            this.cellCount = (short) (Game.stream.read() & 255 | (Game.stream.read() & 255) << 8);
            // Uses the same prefix-sum layout for frames per base index, which
            // TileCursor.setBaseIndex reads.
            this.cellOffsets = new short[(this.cellCount & 65535) + 1];
            this.cellOffsets[0] = 0;
            for (int count = 1; count < (this.cellCount & 65535) + 1; ++count) {
                this.cellOffsets[count] = (short) ((this.cellOffsets[count - 1] & 65535) + (Game.stream.read() & 255));
            }
            if (updateLast) {
                Game.finishStream();
            }
            System.gc();
            this.resourceId = id;
            return true;
        } catch (Exception error) {
            return false;
        }
    }

}
