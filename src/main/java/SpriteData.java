/**
 * Loads sprite tables from a pak entry through GameEngine's stream, as five blocks in a fixed
 * order, each headed by a 16-bit count with the low byte first. The blocks are frame records of 6
 * bytes, sprite entries of 4 bytes, part lengths, cell records of 5 bytes and animation lengths.
 * Part and animation lengths are single bytes, stored as running sums, so entries i and i+1 bound
 * item i. SpriteAnimator indexes straight into these arrays.
 */
final class SpriteData
{
	short frameCount;
	byte[] frameData;
	short spriteCount;
	byte[] spriteData;
	short partCount;
	short[] partSpans;
	short cellCount;
	byte[] cellData;
	short animCount;
	short[] animFrames;
  
	SpriteData()
	{
		frameData = null;
		spriteData = null;
		partSpans = null;
		cellData = null;
		animFrames = null;
	}
  
	final boolean load(String path, int resourceIndex, boolean openResource, boolean closeResource)
	{
		if (openResource)
		{
			GameEngine.openPak(path);
		}
		GameEngine.seekEntry(resourceIndex);
		try
		{
			frameCount = (short)(GameEngine.stream.read() | GameEngine.stream.read() << 8);
			// Counts are kept in shorts and masked with 0xFFFF, so counts up to 65535 are read as
			// unsigned.
			frameData = new byte[(frameCount & 0xFFFF) * 6];
			// A block that ends early is left partially loaded and reports failure.
			if (GameEngine.readFully(frameData, 0, (frameCount & 0xFFFF) * 6) != (frameCount & 0xFFFF) * 6) return false;
			
			spriteCount = (short)(GameEngine.stream.read() | GameEngine.stream.read() << 8);
			spriteData = new byte[(spriteCount & 0xFFFF) * 4];
			if (GameEngine.readFully(spriteData, 0, (spriteCount & 0xFFFF) * 4) != (spriteCount & 0xFFFF) * 4) return false;
			
			partCount = (short)(GameEngine.stream.read() | GameEngine.stream.read() << 8);
			partSpans = new short[(partCount & 0xFFFF) + 1];
			partSpans[0] = 0;
			for (int i = 1; i < (partCount & 0xFFFF) + 1; i++)
			{
				// Lengths 3 and 4 give partSpans {0, 3, 7}.
				partSpans[i] = (short)((partSpans[i - 1] & 0xFFFF) + (GameEngine.stream.read() & 0xFF));
			}
			
			cellCount = (short)(GameEngine.stream.read() | GameEngine.stream.read() << 8);
			cellData = new byte[(cellCount & 0xFFFF) * 5];
			if (GameEngine.readFully(cellData, 0, (cellCount & 0xFFFF) * 5) != (cellCount & 0xFFFF) * 5) return false;
			
			animCount = ((short)((GameEngine.stream.read() & 0xFF) | (GameEngine.stream.read() & 0xFF) << 8));
			animFrames = new short[(animCount & 0xFFFF) + 1];
			animFrames[0] = 0;
			for (int i = 1; i < (animCount & 0xFFFF) + 1; i++)
			{
				animFrames[i] = (short)((animFrames[i - 1] & 0xFFFF) + (GameEngine.stream.read() & 0xFF));
			}
			
			// Leaving the pak open lets the next load pass openResource false and read another
			// entry from it.
			if (closeResource)
			{
				GameEngine.closePak();
			}
			System.gc();
			return true;
		}
		catch (Exception e)
		{
		}
		// Any exception during the reads lands here and reports failure, with the pak left open.
		return false;
	}
}
