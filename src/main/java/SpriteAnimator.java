/**
 * Plays sprite animations from the tables of a SpriteData. Consecutive animFrames entries bound
 * the range of cells that makes up one animation. Each 5-byte cell names a part, and holds flip
 * bits, a duration and an x/y offset. Each part is a span of 4-byte sprite entries that point at
 * 6-byte frame records describing image regions. Once data is set, setAnimation (or setup) picks a
 * cell, and each draw renders that cell's sprites, then counts a tick and may step to the next
 * cell, setting finished at the animation's end.
 */
final class SpriteAnimator
{
  SpriteData data;
  boolean finished;
  boolean topAnchor;
  int imageIndex;
  int imageSet;
  int frameSize;
  int drawX;
  int drawY;
  int anchor;
  int animIndex;
  int stepCount;
  int frameIndex;
  int frameEnd;
  int spanStart;
  int spanEnd;
  int spriteIndex;
  int partIndex;
  int cursor;
  int ticks;
  int duration;
  int flipBits;
  int transform;
  boolean forceStep;
  
  SpriteAnimator()
  {
    data = null;
    finished = false;
    topAnchor = true;
    forceStep = false;
  }
  
  final void setAnimation(int newAnimationIndex)
  {
    finished = false;
    animIndex = newAnimationIndex;
    // Cell indexes are absolute; with animFrames {0,3,7}, animation 1 covers cells 3 to 6 and
    // frameEnd is the exclusive bound 7.
    frameIndex = data.animFrames[animIndex] & '\uffff';
    stepCount = 0;
    frameEnd = data.animFrames[animIndex + 1] & '\uffff';
    loadFrame();
  }
  
  final void setAnimationIfDifferent(int newAnimationIndex)
  {
    if (animIndex != newAnimationIndex)
    {
      setAnimation(newAnimationIndex);
    }
  }
  
  private void loadFrame()
  {
    // The low 13 bits of the first two cell bytes give the part; for example, bytes 0x05, 0x21
    // give 0x2105 & 0x1FFF = 261, and the top three bits of the second byte are the flip bits read
    // while drawing.
    partIndex = (data.cellData[frameIndex * 5] & 0xFF | (data.cellData[frameIndex * 5 + 1] & 0xFF) << 8) & 0x1FFF;
    
    // 8191 marks a jump to another frame of the same animation
    if (partIndex == 8191)
    {
      // The target offset is relative to the animation start, and the target's part index is used
      // as read, so a second jump is not followed.
      frameIndex = ((data.animFrames[animIndex] & '\uffff') + (data.cellData[frameIndex * 5 + 2] & 0xFF));
      partIndex = (data.cellData[frameIndex * 5] & 0xFF | (data.cellData[frameIndex * 5 + 1] & 0xFF) << 8) & 0x1FFF;
    }
    
    // Each newly loaded cell restarts its own tick count.
    ticks = 0;
    spanStart = data.partSpans[partIndex] & '\uffff';
    spanEnd = data.partSpans[partIndex + 1] & '\uffff';
    duration = data.cellData[frameIndex * 5 + 2] & 0xFF;
    
    // a duration of 0 holds the frame until a step is forced
    if (duration == 0)
    {
    	duration = -1;
    }
  }
  
  final void seekFrame(int newFrameIndex)
  {
    frameIndex = ((data.animFrames[animIndex] & '\uffff') + newFrameIndex);
    loadFrame();
  }
  
  final void jumpToFrame(int newFrameIndex)
  {
    frameIndex = ((data.animFrames[animIndex] & '\uffff') + newFrameIndex);
    loadFrame();
    // This also points cursor and spriteIndex at the part's first sprite, so frameSize takes that
    // sprite's record byte 3, the fourth region argument in drawing.
    cursor = spanStart;
    spriteIndex = (data.spriteData[cursor * 4] & 0xFF | (data.spriteData[cursor * 4 + 1] & 0xFF) << 8) & 0x1FFF;
    frameSize = data.frameData[spriteIndex * 6 + 3] & 0xFF;
  }
  
  final void draw(int drawX, int drawY)
  {
    drawSprites(drawX, drawY, false);
  }
  
  private void drawSprites(int drawX, int drawY, boolean unusedFlag)
  {
    for (cursor = spanStart; cursor < spanEnd; cursor++)
    {
      spriteIndex = (data.spriteData[cursor * 4] & 0xFF | (data.spriteData[cursor * 4 + 1] & 0xFF) << 8) & 0x1FFF;
      flipBits = (data.cellData[frameIndex * 5 + 1] & 0xFF) >> 5;
      transform = (data.spriteData[cursor * 4 + 1] & 0xFF) >> 5;
      this.drawX = (data.cellData[frameIndex * 5 + 3] + data.spriteData[cursor * 4 + 2]);
      this.drawY = (data.cellData[frameIndex * 5 + 4] + data.spriteData[cursor * 4 + 3]);
      
      // With topAnchor false, the horizontal flip bit is toggled, mirroring the whole cell in x.
      if (!topAnchor)
      {
        if ((flipBits & 0x1) == 0)
          flipBits |= 1;
        else
          flipBits &= 0xFFFFFFFE;
      }
      // Mirroring negates the offset and toggles the sprite's own transform bit, so each region
      // flips in place as well as in position.
      if ((flipBits & 0x2) != 0)
      {
        this.drawY *= -1;
        if ((transform & 0x2) != 0)
          transform &= 0xFFFFFFFD;
        else
          transform |= 2;
      }
      if ((flipBits & 0x1) != 0)
      {
        this.drawX *= -1;
        if ((transform & 0x1) != 0)
          transform &= 0xFFFFFFFE;
        else
          transform |= 1;
      }
      
      this.drawX += drawX;
      this.drawY += drawY;
      
      // Only frame records whose first byte has its high bit set are drawn.
      if ((data.frameData[spriteIndex * 6] & 0xFF & 0x80) != 0)
      {
        anchor = (data.frameData[spriteIndex * 6] & 0xFF & 0x7F);
        imageIndex = imageSet;
        // The anchor corner follows the flip bits, so a mirrored region extends away from the
        // point in the other direction.
        anchor = ((flipBits & 1) != 0 ? 8 : 4) | ((flipBits & 2) != 0 ? 32 : 16);
        GameEngine.graphics.drawRegion(GameEngine.images[imageIndex], 
          data.frameData[spriteIndex * 6 + 1] & 0xFF, 
          data.frameData[spriteIndex * 6 + 2] & 0xFF, 
          data.frameData[spriteIndex * 6 + 3] & 0xFF, 
          data.frameData[spriteIndex * 6 + 4] & 0xFF, 
          GameEngine.transforms[transform], 
          this.drawX, 
          this.drawY, 
          anchor);
      }
    }
    
    ticks++;
    
    if ((!forceStep) && (duration == -1))
    {
    	return;
    }
    
    // With duration d, a cell is drawn d+1 times; for d = 2, ticks 1 and 2 stay, and tick 3 steps.
    if ((forceStep) || (ticks > duration))
    {
      frameIndex++;
      stepCount++;
      
      if (frameIndex < frameEnd)
      {
        loadFrame();
      }
      else
      {
        // Past the last cell, the animation stays on that cell and is flagged finished; later
        // steps retry and fall back again.
        frameIndex--;
        finished = true;
      }
    }
    
    // A forced step lasts for one draw only.
    forceStep = false;
  }
  
  final void setup(int x, int y, SpriteData source, int imageSet, int animation, int displayFramesBits)
  {
    // This makes the draw below step one cell after rendering, whatever the duration.
    forceStep = true;
    data = source;
    this.imageSet = imageSet;
    setAnimation(animation);
    seekFrame(displayFramesBits);
    draw(x, y);
  }
}
