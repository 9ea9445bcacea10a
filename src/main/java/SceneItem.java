/*
 * Loads one scene element from a binary stream and draws it for a given frame. load reads a shared
 * block of optional timing, motion, clip and wave settings, then a short type code that selects
 * the payload reader. paint checks whether the frame is visible, then works out the draw position
 * (linear move plus wave offset) and the draw size (clip reveal). It then advances particles and
 * dispatches on type to draw lines, rectangles, sprites, text, bars, scrolling lists or frames
 * borrowed from a parent item. List types share selection counters in state.cursor, which painting
 * normalizes and writes back, and keep scrollTop between paints.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SceneItem
{
  /**
   * Starts with no image (imageIndex -1), no cached text wrap, scroll at the top and the item as
   * its own parent. The random source is seeded from the clock, so random bar heights and particle
   * respawns differ from run to run.
   */
  public SceneItem(GameCanvas owner)
  {
    random = new Random(System.currentTimeMillis());
    textOffsetX = 0;
    imageIndex = -1;
    scrollTop = 0;
    wrappedLines = null;
    // A type 10 item with no readParentRef call reads its own cellRects, frames and sequences
    // through this link.
    parent = this;
    this.owner = owner;
    // Captured once at construction; paintGrid and paintSpriteList draw on this buffer, not on the
    // Graphics passed to paint.
    graphics = owner.bufferGraphics;
  }

  /**
   * Stream layout is base block, then a short type, then the payload for that type. Type 15 or any
   * code above 16 takes the default branch and reads nothing after the type short. Type 10
   * resolves its parent through ImageBank.sceneItems, so the item at parentIndex must already be
   * in that table.
   */
  public void load(DataInputStream isIn) throws Exception
  {
    if (guardA != Keys.values[18])
      return;
    // Must run before the payload readers, which use width and height: the gradient image size,
    // bar thickness and particle layout.
    readBaseData(isIn);
    type = isIn.readShort();
    switch (type)
    {
    case 0:
      readColorData(isIn);
      break;

    case 1:
      readFlagData(isIn);
      break;

    case 2:
      readSpriteData(isIn);
      break;

    case 3:
      readSpriteListData(isIn);
      break;

    case 4:
      readStringListData(isIn);
      break;

    case 5:
      readSequenceData(isIn);
      break;

    case 6:
      readAnimatedData(isIn);
      break;

    case 7:
      readRectData(isIn);
      break;

    case 8:
      readGradientData(isIn);
      break;

    case 9:
      readTextData(isIn);
      break;

    case 10:
      readParentRef(isIn);
      break;

    case 11:
      readWaveData(isIn);
      break;

    case 12:
      readEmptyType(isIn);
      break;

    case 13:
      readGridData(isIn);
      break;

    case 14:
      readPlaceholder(isIn);
      break;

    case 16:
      readListData(isIn);
      break;

    default:
      return;
    }
  }

  /**
   * Payload for type 16, a sprite grid with columns. Each offsets entry picks a source row
   * (offsets[k] * height in paintSpriteList), and texts holds an optional label per cell. Both
   * arrays are sized by a short count read just before their entries.
   */
  private void readListData(DataInputStream isIn) throws Exception
  {
    if (guardB != Keys.values[19])
      return;
    imageIndex = isIn.readShort();
    // An index of -1 leaves image unchanged, which is null on a freshly built item.
    if (imageIndex != -1)
      image = ImageBank.images[imageIndex];
    selOffsetX = isIn.readShort();
    selOffsetY = isIn.readShort();
    cellSrcX = isIn.readShort();
    cellSrcY = isIn.readShort();
    selSrcX = isIn.readShort();
    selSrcY = isIn.readShort();
    columns = isIn.readShort();
    lineSpacing = isIn.readShort();
    flip = isIn.readShort();
    itemCount = isIn.readShort();
    indexVar = isIn.readShort();
    colSpacing = isIn.readShort();
    color = isIn.readInt();
    selectedColor = isIn.readInt();
    offsets = new int[isIn.readShort()];
    for (int j = 0; j < offsets.length; j++)
      offsets[j] = isIn.readShort();

    texts = new String[isIn.readShort()];
    for (int k = 0; k < texts.length; k++)
      texts[k] = isIn.readUTF();

  }

  private void readPlaceholder(DataInputStream isIn) throws Exception
  {
    if (guardA != Keys.values[18])
      return;
  }

  /**
   * Payload for type 13: a sprite block, then particle count, velocity, direction factors, motion
   * mode and a variable-length parameter list.
   */
  private void readGridData(DataInputStream isIn) throws Exception
  {
    if (guardB != Keys.values[19])
      return;
    readSpriteData(isIn);
    pointCount = isIn.readShort();
    velX = isIn.readShort();
    velY = isIn.readShort();
    accelX = isIn.readShort();
    accelY = isIn.readShort();
    motionMode = isIn.readShort();
    motionParams = new short[isIn.readShort()];
    for (int j = 0; j < motionParams.length; j++)
      motionParams[j] = isIn.readShort();

    // Per-point velocity pairs exist in the stream only for modes 0 and 1, so they must be read
    // here to keep the following bytes aligned.
    if (motionMode == 0 || motionMode == 1)
    {
      velocityXs = new int[pointCount];
      velocityYs = new int[pointCount];
      for (int k = 0; k < pointCount; k++)
      {
        velocityXs[k] = isIn.readShort();
        velocityYs[k] = isIn.readShort();
      }

    }
    // Relies on originX, originY, width and height from the base block, so it has to follow
    // readBaseData.
    initGrid();
  }

  /**
   * Allocates particle arrays sized by pointCount and gives each point a random offset inside the
   * width by height area. For mode 0 it also sets the respawn origin minX/minY and starting
   * positions. Being public, it can be called again to restart the effect.
   */
  public void initGrid()
  {
    if (guardA != Keys.values[18])
      return;
    particleX = new int[pointCount];
    particleY = new int[pointCount];
    velocityXs = null;
    velocityYs = null;
    velocityXs = new int[pointCount];
    velocityYs = new int[pointCount];
    for (int j = 0; j < pointCount; j++)
    {
      velocityXs[j] = MathUtil.randomInt(0, width);
      velocityYs[j] = MathUtil.randomInt(0, height);
    }

    switch (motionMode)
    {
      case 0:
        if (velY == 0)
        {
          // With velY 0 the spawn strip lies one area width behind the direction of travel:
          // originX 10, width 100 and accelX 1 give minX -90, so respawns land at x -90 to 9.
          minX = originX - width * accelX;
          minY = originY;
        } else
        {
          // The strip is shifted back along the slope velX/velY. With height 80, velX 2, velY 4
          // and accelX 1, minX is originX - 40. With accelY 1, minY is originY + 40 - 120 =
          // originY - 80.
          minX = originX - (height * velX * accelX) / velY;
          minY = (originY + height / 2) - (height * accelY * 3) / 2;
        }
        // particle positions are kept in fixed point with 4 fractional bits
        for (int k = 0; k < pointCount; k++)
        {
          particleX[k] = (originX + velocityXs[k]) << 4;
          particleY[k] = (originY + velocityYs[k]) << 4;
        }

        break;

      // Modes 1 and 2 set no start positions here; mode 1 places every point from scratch each
      // frame in updateParticles.
      case 1:
      case 2:
    }
  }

  private void readEmptyType(DataInputStream isIn) throws Exception
  {
    if (guardA != Keys.values[18])
      return;
  }

  /**
   * Payload for type 11, a bar display. offsets gets one slot per bar, and computeWaveOffsets
   * fills it using the width and height already read.
   */
  private void readWaveData(DataInputStream isIn) throws Exception
  {
    if (guardA != Keys.values[18])
      return;
    color = isIn.readInt();
    vertical = isIn.readBoolean();
    itemCount = isIn.readShort();
    orientation = isIn.readShort();
    fillMode = isIn.readShort();
    offsets = new int[itemCount];
    computeWaveOffsets();
  }

  /**
   * Sets the bar thickness and the initial bar lengths. itemCount must be nonzero when orientation
   * is 0 to 3, because it divides width or height.
   */
  private void computeWaveOffsets()
  {
    if (guardB != Keys.values[19])
      return;
    switch (orientation)
    {
      default:
        break;

      case 0:
      case 1:
        // Bars sit side by side across the width: width 100 with 8 bars gives 12 px each, leaving
        // 4 px unused.
        lineSpacing = (short)(width / itemCount);
        break;

      case 2:
      case 3:
        lineSpacing = (short)(height / itemCount);
        break;
    }
    switch (fillMode)
    {
      case 0:
        // Random non-negative values; paintBars reduces them modulo height or width when fillMode
        // is 0.
        for (int j = 0; j < offsets.length; j++)
          offsets[j] = Math.abs(random.nextInt());

        break;

      case 1:
        // Ascending ramp: with lineSpacing 12, bars measure 0, 12, 24 and so on.
        for (int k = 0; k < offsets.length; k++)
          offsets[k] = k * lineSpacing;

        break;

      case 2:
        // Descending ramp, the mirror of mode 1: the first bar is the longest.
        for (int l = 0; l < offsets.length; l++)
          offsets[l] = (offsets.length - 1 - l) * lineSpacing;

        break;
    }
  }

  /**
   * Fills the tile tables that type 10 items read through parent. Each cellRects entry is a source
   * rectangle x, y, w, h. Each frame is a list of parts [cellId, transform, dx, dy]. Each sequence
   * entry is [frameId, duration in frames].
   */
  public void readTileData(DataInputStream isIn) throws Exception
  {
    if (guardA != Keys.values[18])
      return;
    imageIndex = isIn.readShort();
    if (imageIndex != -1)
      image = ImageBank.images[imageIndex];
    cellRects = new short[isIn.readShort()][4];
    for (int j = 0; j < cellRects.length; j++)
    {
      cellRects[j][0] = isIn.readShort();
      cellRects[j][1] = isIn.readShort();
      cellRects[j][2] = isIn.readShort();
      cellRects[j][3] = isIn.readShort();
    }

    frames = new short[isIn.readShort()][][];
    for (int k = 0; k < frames.length; k++)
    {
      frames[k] = new short[isIn.readShort()][4];
      for (int l = 0; l < frames[k].length; l++)
      {
        frames[k][l][0] = isIn.readShort();
        frames[k][l][1] = isIn.readShort();
        frames[k][l][2] = isIn.readShort();
        frames[k][l][3] = isIn.readShort();
      }

    }

    sequences = new short[isIn.readShort()][][];
    for (int i1 = 0; i1 < sequences.length; i1++)
    {
      sequences[i1] = new short[isIn.readShort()][2];
      for (int j1 = 0; j1 < sequences[i1].length; j1++)
      {
        sequences[i1][j1][0] = isIn.readShort();
        sequences[i1][j1][1] = isIn.readShort();
      }

    }

  }

  /**
   * Payload for type 10: the index of the item holding the tile tables, and which of its sequences
   * to play.
   */
  private void readParentRef(DataInputStream isIn) throws Exception
  {
    if (guardA != Keys.values[18])
      return;
    parentIndex = isIn.readShort();
    parent = ImageBank.sceneItems[parentIndex];
    seqIndex = isIn.readShort();
  }

  /**
   * Payload for type 9. The clipText rectangle is used as given in paint, not offset by
   * drawX/drawY. When staticText is false, the position follows state.cursor[indexVar] instead of
   * the frame.
   */
  private void readTextData(DataInputStream isIn) throws Exception
  {
    if (guardB != Keys.values[19])
      return;
    text = isIn.readUTF();
    color = isIn.readInt();
    fontIndex = isIn.readShort();
    clipTextX = isIn.readShort();
    clipTextY = isIn.readShort();
    clipTextWidth = isIn.readShort();
    clipTextHeight = isIn.readShort();
    lineSpacing = isIn.readShort();
    staticText = isIn.readBoolean();
    indexVar = isIn.readShort();
  }

  /**
   * Payload for type 8: draws a stepped gradient once into an offscreen image of width by height,
   * which paint then blits. With width 100 and 4 horizontal strips, the strips start at x 0, 25,
   * 50 and 75, each 25 px wide.
   */
  private void readGradientData(DataInputStream isIn) throws Exception
  {
    if (guardB != Keys.values[19])
      return;
    color = isIn.readInt();
    selectedColor = isIn.readInt();
    vertical = isIn.readBoolean();
    itemCount = isIn.readShort();
    image = Image.createImage(width, height);
    for (int k = 0; k < itemCount; k++)
    {
      // Steps run from 0 to itemCount - 1, so the last strip stops one step short of
      // selectedColor.
      int stripColor = lerpColor(k, itemCount, color, selectedColor);
      Graphics imageGraphics = image.getGraphics();
      imageGraphics.setColor(stripColor);
      if (vertical)
        imageGraphics.fillRect(0, k * height / itemCount, width, height / itemCount);
      else
        imageGraphics.fillRect(k * width / itemCount, 0, width / itemCount, height);
    }

  }

  /**
   * Linear blend per 8-bit red, green and blue channel, with step/max truncated toward zero; the
   * top byte is dropped. Blending 0x000000 to 0xFF0000 at step 1 of 4 gives red 255 * 1 / 4 = 63,
   * that is 0x3F0000.
   */
  public int lerpColor(int step, short max, int startColor, int endColor)
  {
    if (guardB != Keys.values[19])
      return 0;
    int i = startColor >> 16 & 0xff;
    int j = startColor >> 8 & 0xff;
    int k = startColor & 0xff;
    int i1 = endColor >> 16 & 0xff;
    int j1 = endColor >> 8 & 0xff;
    int k1 = endColor & 0xff;
    i = i + ((i1 - i) * step) / max;
    j = j + ((j1 - j) * step) / max;
    k = k + ((k1 - k) * step) / max;
    i <<= 16;
    j <<= 8;
    return i + j + k;
  }

  /**
   * Payload for type 7: a color, a box given as x, y, width and height, and a fill flag.
   */
  private void readRectData(DataInputStream isIn) throws Exception
  {
    if (guardB != Keys.values[19])
      return;
    color = isIn.readInt();
    boxX = isIn.readShort();
    boxY = isIn.readShort();
    boxWidth = isIn.readShort();
    boxHeight = isIn.readShort();
    filled = isIn.readBoolean();
  }

  /**
   * Payload for type 6: color and fill flag as in type 1, then two coordinates.
   */
  private void readAnimatedData(DataInputStream isIn) throws Exception
  {
    if (guardA != Keys.values[18])
      return;
    readFlagData(isIn);
    animX = isIn.readShort();
    animY = isIn.readShort();
  }

  /**
   * Payload for type 5: color and fill flag, then a start and end value.
   */
  private void readSequenceData(DataInputStream isIn) throws Exception
  {
    if (guardA != Keys.values[18])
      return;
    readFlagData(isIn);
    animStart = isIn.readShort();
    animEnd = isIn.readShort();
  }

  /**
   * Reads position and size, then four optional blocks in fixed order: range, move, clip and wave.
   * Each block is preceded by a boolean that says whether it is present. The stored flags let
   * paint skip a stage. Without a range block, isVisible returns false and the item never draws.
   */
  private void readBaseData(DataInputStream dataInputStream) throws Exception
  {
    if (guardB != Keys.values[19])
      return;
    originX = dataInputStream.readShort();
    originY = dataInputStream.readShort();
    width = dataInputStream.readShort();
    height = dataInputStream.readShort();
    if (hasRange = dataInputStream.readBoolean())
    {
      period = dataInputStream.readShort();
      rangeStart = dataInputStream.readShort();
      rangeEnd = dataInputStream.readShort();
      periodic = dataInputStream.readBoolean();
    }
    if (hasMove = dataInputStream.readBoolean())
    {
      moveStart = dataInputStream.readShort();
      moveEnd = dataInputStream.readShort();
      moveX0 = dataInputStream.readShort();
      moveY0 = dataInputStream.readShort();
      stepX = dataInputStream.readShort();
      stepY = dataInputStream.readShort();
      wrapMove = dataInputStream.readBoolean();
    }
    if (hasClip = dataInputStream.readBoolean())
    {
      clipStart = dataInputStream.readShort();
      clipEnd = dataInputStream.readShort();
      clipWidth = dataInputStream.readShort();
      clipHeight = dataInputStream.readShort();
      clipFlag = dataInputStream.readBoolean();
    }
    if (hasWave = dataInputStream.readBoolean())
    {
      waveAmp = dataInputStream.readShort();
      wavePeriod = dataInputStream.readShort();
      waveDecay = dataInputStream.readShort();
      waveStart = dataInputStream.readShort();
      waveEnd = dataInputStream.readShort();
      waveVertical = dataInputStream.readBoolean();
      waveFlag = dataInputStream.readBoolean();
    }
  }

  /**
   * Payload for type 4, a text list. align 0 is left, 1 is right and 2 is centered within width.
   * itemCount is the number of visible rows.
   */
  private void readStringListData(DataInputStream isIn) throws Exception
  {
    if (guardA != Keys.values[18])
      return;
    selOffsetX = isIn.readShort();
    selOffsetY = isIn.readShort();
    color = isIn.readInt();
    selectedColor = isIn.readInt();
    vertical = isIn.readBoolean();
    lineSpacing = isIn.readShort();
    align = isIn.readShort();
    itemCount = isIn.readShort();
    indexVar = isIn.readShort();
    texts = new String[isIn.readShort()];
    for (int j = 0; j < texts.length; j++)
      texts[j] = isIn.readUTF();

  }

  private void readColorData(DataInputStream isIn) throws Exception
  {
    if (guardB != Keys.values[19])
      return;
    color = isIn.readInt();
  }

  private void readFlagData(DataInputStream isIn) throws Exception
  {
    if (guardB != Keys.values[19])
      return;
    color = isIn.readInt();
    filled = isIn.readBoolean();
  }

  /**
   * Sprite source rectangle and transform, shared by types 2 and 13. The stored short packs two
   * bits; ImageSet.transform turns bit 1 and bit 0 into the value drawTransformed takes, replacing
   * the raw bits.
   */
  private void readSpriteData(DataInputStream isIn) throws Exception
  {
    if (guardA != Keys.values[18])
      return;
    imageIndex = isIn.readShort();
    if (imageIndex != -1)
      image = ImageBank.images[imageIndex];
    srcX = isIn.readShort();
    srcY = isIn.readShort();
    srcWidth = isIn.readShort();
    srcHeight = isIn.readShort();
    flip = isIn.readShort();
    flip = (short)ImageSet.transform((flip & 2) != 0, (flip & 1) != 0);
  }

  /**
   * Payload for type 3, drawn by paintGrid. Each offsets entry picks a source row (vertical) or
   * column (horizontal) for one cell.
   */
  private void readSpriteListData(DataInputStream isIn) throws Exception
  {
    if (guardA != Keys.values[18])
      return;
    imageIndex = isIn.readShort();
    if (imageIndex != -1)
      image = ImageBank.images[imageIndex];
    selOffsetX = isIn.readShort();
    selOffsetY = isIn.readShort();
    cellSrcX = isIn.readShort();
    cellSrcY = isIn.readShort();
    selSrcX = isIn.readShort();
    selSrcY = isIn.readShort();
    vertical = isIn.readBoolean();
    lineSpacing = isIn.readShort();
    flip = isIn.readShort();
    flip = (short)ImageSet.transform((flip & 2) != 0, (flip & 1) != 0);
    itemCount = isIn.readShort();
    indexVar = isIn.readShort();
    offsets = new int[isIn.readShort()];
    for (int j = 0; j < offsets.length; j++)
      offsets[j] = isIn.readShort();

  }

  /**
   * Frames inside rangeStart to rangeEnd, inclusive, are visible. With periodic set, period 10 and
   * frame 23, the cycle frame is 3, so a range of 2 to 5 shows the item.
   */
  private boolean isVisible(int frame, int lastFrame)
  {
    if (guardA != Keys.values[18])
      return false;
    if (!hasRange)
      return false;
    int cycleFrame = frame;
    if (periodic)
      cycleFrame = frame % period;
    // For type 10 this also updates frameIndex, which paint's type 10 branch reads. It runs before
    // the range test, so it updates even on frames that return false.
    if (type == 10)
      frameIndex = findFrame(cycleFrame);
    if (cycleFrame >= rangeStart && cycleFrame <= rangeEnd)
      return true;
    return false;
  }

  /**
   * Sequence entries are [frameId, duration]. This returns the first entry whose running total of
   * durations exceeds frame. For example, with durations 3, 2 and 5, frames 0-2 give 0, frames 3-4
   * give 1, frames 5-9 give 2, and any later frame also gives 2. An empty sequence yields -1.
   */
  private int findFrame(int frame)
  {
    if (guardA != Keys.values[18])
      return 0;
    int total = 0;
    int entry = 0;
    do
    {
      if (entry >= parent.sequences[seqIndex].length)
        break;
      total += parent.sequences[seqIndex][entry][1];
      if (frame < total)
        return entry;
      entry++;
    } while (true);
    return parent.sequences[seqIndex].length - 1;
  }

  /**
   * A non-static text item (type 9) is positioned by its counter in state.cursor, not by the
   * frame. The counter is written back as the step count that survived clamping, so repeated input
   * cannot push it past the bounds. Other items move linearly between moveStart and moveEnd,
   * inclusive. Before moveStart they sit at the origin, and after moveEnd they sit at (moveX0,
   * moveY0).
   */
  private void computePosition(int frame, int lastFrame)
  {
    if (guardA != Keys.values[18])
      return;
    if (type == 9 && !staticText)
    {
      int counter = state.cursor[indexVar];
      drawX = originX + counter * stepX;
      // With originX 10, stepX 4 and moveX0 30, a counter or elapsed value of 7 gives 38, which
      // the clamp holds at 30.
      drawX = MathUtil.clamp(drawX, originX, moveX0);
      drawY = originY + counter * stepY;
      drawY = MathUtil.clamp(drawY, originY, moveY0);
      // Only the Y axis feeds the write-back. With originY 0, stepY 10 and moveY0 50, a counter of
      // 8 gives 80, which clamps to 50, so the counter becomes 5. With stepY 0 the counter is left
      // unchanged.
      if (stepY != 0)
        state.cursor[indexVar] = (drawY - originY) / stepY;
      drawY = originY + state.cursor[indexVar] * stepY;
      return;
    }
    if (frame >= moveStart && frame <= moveEnd)
    {
      int elapsed = frame - moveStart;
      drawX = originX + elapsed * stepX;
      drawX = MathUtil.clamp(drawX, originX, moveX0);
      drawY = originY + elapsed * stepY;
      drawY = MathUtil.clamp(drawY, originY, moveY0);
    } else
    if (frame < moveStart)
    {
      drawX = originX;
      drawY = originY;
    } else
    {
      drawX = moveX0;
      drawY = moveY0;
    }
  }

  /**
   * Adds a triangle-wave offset to drawX or drawY, so it must run after the position is set. One
   * full cycle is 4 * wavePeriod frames: the offset rises 0 to amp, falls back to 0, drops to
   * -amp, then returns to 0.
   */
  private void applyWave(int frame, int lastFrame)
  {
    if (guardA != Keys.values[18])
      return;
    int elapsed = 0;
    if (!hasWave || frame < waveStart || frame > waveEnd || wavePeriod <= 0)
      return;
    elapsed = frame - waveStart;
    int halfCycles = elapsed / (2 * wavePeriod);
    int k1 = waveAmp;
    // the amplitude is scaled (or reduced) once per completed half cycle
    for (int i2 = 0; i2 < halfCycles; i2++)
      if (waveDecay >= 0)
        k1 *= waveDecay;
      else
        k1 -= k1 / -waveDecay;

    // With wavePeriod 10, amp 8 and 15 frames elapsed, the phase is 15, the quarter is 1 and the
    // position in it is 5. The offset is 8 - 40/10 = 4.
    int i2 = elapsed % (4 * wavePeriod);
    int j2 = i2 / wavePeriod;
    int l2 = i2 % wavePeriod;
    int offset = 0;
    switch (j2)
    {
      case 0:
        offset = (l2 * k1) / wavePeriod;
        break;

      case 1:
        offset = k1 - (l2 * k1) / wavePeriod;
        break;

      case 2:
        offset = (-l2 * k1) / wavePeriod;
        break;

      case 3:
        offset = ((l2 * k1) / wavePeriod) - k1;
        break;
    }
    if (waveVertical)
      drawY += offset;
    else
      drawX += offset;
  }

  /**
   * Sets drawWidth/drawHeight for the frame. Outside the clip window, items are hidden before
   * clipStart and full size after clipEnd. Text lists are the exception: they are full size
   * outside the window.
   */
  private void computeClip(int frame, int lastFrame)
  {
    if (guardA != Keys.values[18])
      return;
    if (type == 4)
    {
      if (vertical)
      {
        drawWidth = width;
        // A list's extent is all its texts, not just the visible rows. Horizontally, width 40,
        // lineSpacing 4 and 3 texts give 132.
        drawHeight = (height + lineSpacing) * texts.length;
      } else
      {
        drawWidth = (width + lineSpacing) * texts.length;
        drawHeight = height;
      }
      if (hasClip && frame >= clipStart && frame <= clipEnd)
      {
        int l = frame - clipStart;
        // With a positive clipWidth the left edge stays at drawX, and the width becomes
        // min(elapsed * clipWidth, full width). clipWidth 10 at 5 frames in shows 50 of 132 px.
        drawX = MathUtil.clamp(drawX - l * clipWidth, drawX, drawX + drawWidth);
        drawWidth = MathUtil.clamp(drawX + l * clipWidth, drawX, drawX + drawWidth) - drawX;
        drawY = MathUtil.clamp(drawY - l * clipHeight, drawY, drawY + drawHeight);
        drawHeight = MathUtil.clamp(drawY + l * clipHeight, drawY, drawY + drawHeight) - drawY;
      }
    } else
    if (frame >= clipStart && frame <= clipEnd)
    {
      int i1 = frame - clipStart;
      // Both dimensions grow together, so a zero clipHeight keeps the height at 0 until clipEnd
      // has passed. With clipWidth 8, width 50 and 4 frames in, the width is 32. The cap is min(8
      // * (clipEnd - clipStart), 50).
      drawWidth = i1 * clipWidth;
      drawWidth = MathUtil.clamp(drawWidth, 0, Math.min(clipWidth * (clipEnd - clipStart), width));
      drawHeight = i1 * clipHeight;
      drawHeight = MathUtil.clamp(drawHeight, 0, Math.min(clipHeight * (clipEnd - clipStart), height));
    } else
    if (frame < clipStart)
    {
      drawWidth = 0;
      drawHeight = 0;
    } else
    {
      drawWidth = width;
      drawHeight = height;
    }
  }

  /**
   * Order matters: visibility, then position, then wave, then size, then particle update, then
   * drawing. On invisible frames it returns before any of these, so the draw fields keep their
   * previous values.
   */
  public void paint(Graphics g, int frame, int lastFrame, int unused)
  {
    if (guardB != Keys.values[19])
      return;
    if (!isVisible(frame, lastFrame))
      return;
    if (hasMove)
      computePosition(frame, lastFrame);
    else
    {
      drawX = originX;
      drawY = originY;
    }
    if (hasWave)
      applyWave(frame, lastFrame);
    if (hasClip)
      computeClip(frame, lastFrame);
    else
    if (type == 4)
    {
      if (vertical)
      {
        drawWidth = width;
        drawHeight = (height + lineSpacing) * texts.length;
      } else
      {
        drawWidth = (width + lineSpacing) * texts.length;
        drawHeight = height;
      }
    } else
    {
      drawWidth = width;
      drawHeight = height;
    }
    // Runs for every type; only types 13 and 14 are affected, and for 14 it scales the size just
    // computed.
    updateParticles(frame, lastFrame);
    switch (type)
    {
      case 0:
        g.setColor(color);
        // Width and height act as the line's vector, so a clip reveal makes the line grow from its
        // start point.
        g.drawLine(drawX, drawY, drawX + drawWidth, drawY + drawHeight);
        break;

      case 1:
        g.setColor(color);
        if (filled)
          g.fillRect(drawX, drawY, drawWidth, drawHeight);
        else
          g.drawRect(drawX, drawY, drawWidth, drawHeight);
        break;

      case 2:
        // The old clip is saved and restored around the draw, so the clip reveal crops the sprite
        // without affecting later drawing. The sprite lands at its source offset relative to
        // drawX/drawY.
        int k = g.getClipX();
        int l = g.getClipY();
        int l1 = g.getClipWidth();
        int i2 = g.getClipHeight();
        g.setClip(drawX, drawY, drawWidth, drawHeight);
        owner.drawTransformed(g, image, srcX, srcY, srcWidth, srcHeight, flip, drawX + srcX, drawY + srcY, 0);
        g.setClip(k, l, l1, i2);
        break;

      case 3:
        paintGrid();
        break;

      case 4:
        paintTextList(g);
        break;

      case 5:
      case 6:
      case 7:
      default:
        break;

      case 8:
        int j1 = g.getClipX();
        int j2 = g.getClipY();
        int k2 = g.getClipWidth();
        int l2 = g.getClipHeight();
        g.setClip(drawX, drawY, drawWidth, drawHeight);
        g.drawImage(image, drawX, drawY, 0);
        g.setClip(j1, j2, k2, l2);
        break;

      // Lines are spaced by the font height for fontIndex (0 to 2) plus lineSpacing, each drawn 2
      // px below its slot top.
      case 9:
        g.setFont(GameCanvas.font);
        if (wrappedLines == null)
        {
          // Wrapped once, on the first paint, and cached. A new text needs wrappedLines cleared
          // before it shows.
          wrappedLines = wrapText(g, text, width);
        }
        int k1 = g.getClipX();
        int k3 = g.getClipY();
        int l3 = g.getClipWidth();
        int i4 = g.getClipHeight();
        g.setClip(clipTextX, clipTextY, clipTextWidth, clipTextHeight);
        g.setColor(color);
        for (int j4 = 0; j4 < wrappedLines.length; j4++)
          g.drawString(wrappedLines[j4], drawX, (drawY + (fontHeights[fontIndex] + lineSpacing) * j4) + 2, 0);

        g.setClip(k1, k3, l3, i4);
        break;

      case 10:
        // frameIndex comes from isVisible. Each part of the chosen frame draws its cell rectangle
        // with the part's own transform at drawX/drawY plus the part's dx, dy.
        short frameId = parent.sequences[seqIndex][frameIndex][0];
        int l4 = parent.frames[frameId].length;
        for (int i5 = 0; i5 < l4; i5++)
        {
          short cellId = parent.frames[frameId][i5][0];
          owner.drawTransformed(g, parent.image, parent.cellRects[cellId][0], parent.cellRects[cellId][1], parent.cellRects[cellId][2], parent.cellRects[cellId][3], parent.frames[frameId][i5][1], drawX + parent.frames[frameId][i5][2], drawY + parent.frames[frameId][i5][3], 0);
        }

        break;

      case 11:
        paintBars(g);
        break;

      case 12:
        // The translation is not undone here, so it stays on g for everything drawn with it
        // afterwards.
        g.translate(drawX, drawY);
        break;

      case 13:
        paintParticles(g);
        break;

      case 14:
        break;

      case 16:
        paintSpriteList();
        break;
    }
  }

  /**
   * Draws rows of columns cells with their labels on the shared buffer graphics. Returns at once
   * for an empty offsets array, which also keeps the modulo below from dividing by zero.
   */
  private void paintSpriteList()
  {
    if (guardA != Keys.values[18])
      return;
    if (offsets.length == 0)
      return;
    int i = 0;
    // A cursor of -1 with 5 cells normalizes to 4, and the normalized value is written back.
    if (indexVar >= 0 && indexVar < state.cursor.length)
    {
      int j = state.cursor[indexVar];
      if (j < 0)
        j += offsets.length;
      i = j % offsets.length;
      state.cursor[indexVar] = i;
    }
    // Scrolling works in whole rows. With 3 columns and 2 visible rows, selecting 7 from scrollTop
    // 0 moves scrollTop to 3. Each paint advances only one row, so a jump of several rows catches
    // up over several paints.
    if (i <= scrollTop)
      scrollTop = (short)((i / columns) * columns);
    else
    if (i >= scrollTop + itemCount * columns)
      scrollTop += columns;
    for (int k = scrollTop; k < Math.min(offsets.length, scrollTop + itemCount * columns); k++)
    {
      int l1 = k - scrollTop;
      short cellWidth = width;
      short cellHeight = height;
      int l = l1 / columns;
      int i2 = l1 % columns;
      if (k != i)
      {
        // An unselected cell is placed by column and row from drawX/drawY. Its label sits 2 px to
        // the right of the cell, and only for cells that have an entry in texts.
        owner.drawTransformed(graphics, image, cellSrcX, cellSrcY + offsets[k] * height, cellWidth, cellHeight, flip, drawX + i2 * (colSpacing + width), drawY + (height + lineSpacing) * l, 0);
        graphics.setColor(color);
        if (k < texts.length)
          graphics.drawString(texts[k], drawX + i2 * (colSpacing + width) + width + 2, drawY + l * (lineSpacing + height), 0);
        continue;
      }
      // The selected cell uses the sel source and shifts by selOffset relative to originX/originY.
      // When the item is not moving, selOffsetX and selOffsetY are positions in their own right.
      owner.drawTransformed(graphics, image, selSrcX, selSrcY + offsets[k] * height, cellWidth, cellHeight, flip, drawX - originX + selOffsetX + i2 * (colSpacing + width), drawY - originY + selOffsetY + (height + lineSpacing) * l, 0);
      graphics.setColor(selectedColor);
      if (k < texts.length)
        graphics.drawString(texts[k], drawX - originX + selOffsetX + i2 * (colSpacing + width) + width + 2, drawY - originY + selOffsetY + l * (lineSpacing + height), 0);
    }

  }

  /**
   * Mode 0 drifts particles and respawns them; mode 1 places them on rays from the center.
   * Positions are stored in sixteenths of a pixel, so velX 16 with accelX 1 moves one pixel per
   * frame.
   */
  private void updateParticles(int frame, int lastFrame)
  {
    if (guardB != Keys.values[19])
      return;
    if (type == 13)
      switch (motionMode)
      {
        case 0:
          for (int k = 0; k < pointCount; k++)
          {
            particleX[k] += accelX * velX;
            particleY[k] += accelY * velY;
            // The limit is the far edge in the direction of travel. With originY 0, height 100,
            // srcHeight 10 and accelY 1, limitY is 45 + 55 = 100. Multiplying both sides by accelY
            // flips the test when accelY is -1: limitY becomes -10 and a respawn happens once y is
            // below -10.
            int limitY = originY + (height - srcHeight) / 2 + accelY * ((height + srcHeight) / 2);
            int limitX = originX + (width - srcWidth) / 2 + accelX * ((width + srcWidth) / 2);
            // respawn a particle once it has left the area in its direction of travel
            if ((particleY[k] >> 4) * accelY > limitY * accelY || (particleX[k] >> 4) * accelX > limitX * accelX)
            {
              particleX[k] = minX + Math.abs(random.nextInt()) % width;
              particleY[k] = minY + accelY * Math.abs(random.nextInt()) % height;
              particleX[k] <<= 4;
              particleY[k] <<= 4;
            }
          }

          break;

        case 1:
          short limit = 0;
          if (motionParams.length > 0)
            limit = motionParams[0];
          // The distance grows by velX each frame after rangeStart and is capped by the first
          // motion parameter (0 when there is none).
          int distance = MathUtil.clamp((frame - rangeStart) * velX, 0, limit);
          for (int l1 = 0; l1 < pointCount; l1++)
          {
            // Each point's velocity entry scales the distance by 1/256: distance 64 with entry 128
            // puts the sprite 32 px from the centered start.
            particleX[l1] = originX + (width - srcWidth) / 2 + ((distance * velocityXs[l1]) >> 8);
            particleY[l1] = originY + (height - srcHeight) / 2 + ((distance * velocityYs[l1]) >> 8);
            particleX[l1] <<= 4;
            particleY[l1] <<= 4;
          }

          break;

        case 2:
        default:
          break;
      }
    else
    if (type == 14)
    {
      // sizeScale is a factor out of 256, so 128 halves the drawn size and 256 keeps it.
      drawWidth *= sizeScale;
      drawWidth >>= 8;
      drawHeight *= sizeScale;
      drawHeight >>= 8;
    }
  }

  /**
   * Clips to the item's full width by height at drawX/drawY, not to the clip-reveal size. Particle
   * positions are absolute and are converted from sixteenths to pixels.
   */
  private void paintParticles(Graphics g)
  {
    if (guardB != Keys.values[19])
      return;
    int i = g.getClipX();
    int k = g.getClipY();
    int l = g.getClipWidth();
    int i1 = g.getClipHeight();
    g.setClip(drawX, drawY, width, height);
    for (int j1 = 0; j1 < pointCount; j1++)
      owner.drawTransformed(g, image, srcX, srcY, srcWidth, srcHeight, flip, particleX[j1] >> 4, particleY[j1] >> 4, 0);

    g.setClip(i, k, l, i1);
  }

  private void paintBars(Graphics g)
  {
    if (guardA != Keys.values[18])
      return;
    g.setColor(color);
    // Orientation 0 grows bars up from the bottom edge, 1 hangs them from the top, 2 grows them
    // left from the right edge and 3 grows them right from the left edge.
    switch (fillMode)
    {
      default:
        break;

      case 0:
        switch (orientation)
        {
          default:
            break;

          case 0:
            for (int i = 0; i < offsets.length; i++)
              g.fillRect(drawX + i * lineSpacing, (drawY + height) - offsets[i] % height, lineSpacing, offsets[i] % height);

            break;

          case 1:
            for (int j = 0; j < offsets.length; j++)
              g.fillRect(drawX + j * lineSpacing, drawY, lineSpacing, offsets[j] % height);

            break;

          case 2:
            for (int k = 0; k < offsets.length; k++)
              g.fillRect((drawX + width) - offsets[k] % width, drawY + k * lineSpacing, offsets[k] % width, lineSpacing);

            break;

          case 3:
            for (int l = 0; l < offsets.length; l++)
              g.fillRect(drawX, drawY + l * lineSpacing, offsets[l] % width, lineSpacing);

            break;
        }
        break;

      // Ramp modes use the offsets directly, with no modulo, so bars longer than the area draw
      // past it.
      case 1:
      case 2:
        switch (orientation)
        {
          default:
            break;

          case 0:
            for (int i1 = 0; i1 < offsets.length; i1++)
              g.fillRect(drawX + i1 * lineSpacing, (drawY + height) - offsets[i1], lineSpacing, offsets[i1]);

            break;

          case 1:
            for (int j1 = 0; j1 < offsets.length; j1++)
              g.fillRect(drawX + j1 * lineSpacing, drawY, lineSpacing, offsets[j1]);

            break;

          case 2:
            for (int k1 = 0; k1 < offsets.length; k1++)
              g.fillRect((drawX + width) - offsets[k1], drawY + k1 * lineSpacing, offsets[k1], lineSpacing);

            break;

          case 3:
            for (int l1 = 0; l1 < offsets.length; l1++)
              g.fillRect(drawX, drawY + l1 * lineSpacing, offsets[l1], lineSpacing);

            break;
        }
        break;
    }
  }

  /**
   * Draws the visible window of texts, highlighting the selected row. A texts array of length 0
   * reaches the modulo when indexVar is valid.
   */
  private void paintTextList(Graphics g)
  {
    if (guardB != Keys.values[19])
      return;
    int i = 0;
    if (indexVar >= 0 && indexVar < state.cursor.length)
    {
      int j = state.cursor[indexVar];
      if (j < 0)
        j += texts.length;
      i = j % texts.length;
      state.cursor[indexVar] = i;
    }
    // Keeps the selection in view by single rows. With 4 visible rows and selection 6 from
    // scrollTop 0, scrollTop becomes 3, showing rows 3 to 6 with the selection last.
    if (i <= scrollTop)
      scrollTop = (short)i;
    else
    if (i >= scrollTop + itemCount)
      scrollTop = (short)((i - itemCount) + 1);
    // indexVar -1 fails the range test above, so i is 0. It is then reset to -1 so that no row is
    // highlighted and the list always shows from the top.
    if (indexVar == -1)
    {
      scrollTop = 0;
      i = -1;
    }
    g.setFont(GameCanvas.font);
    int k = g.getClipX();
    int l = g.getClipY();
    int i2 = g.getClipWidth();
    int j2 = g.getClipHeight();
    // The clip extends 4 px below the list's extent.
    g.setClip(drawX, drawY, drawWidth, drawHeight + 4);
    for (int j1 = scrollTop; j1 < Math.min(texts.length, scrollTop + itemCount); j1++)
    {
      textOffsetX = 0;
      switch (align)
      {
        default:
          break;

        // textOffsetX is applied only in the vertical layout; horizontal lists ignore align.
        case 0:
          textOffsetX = 0;
          break;

        case 1:
          textOffsetX = width - GameCanvas.font.stringWidth(texts[j1]);
          break;

        case 2:
          textOffsetX = (width - GameCanvas.font.stringWidth(texts[j1])) / 2;
          break;
      }
      if (j1 != i)
      {
        g.setColor(color);
        if (vertical)
          g.drawString(texts[j1], drawX + textOffsetX, drawY + (height + lineSpacing) * (j1 - scrollTop) + 2, 0);
        else
          g.drawString(texts[j1], drawX + (width + lineSpacing) * (j1 - scrollTop), drawY + 2, 0);
      } else
      {
        g.setColor(selectedColor);
        if (vertical)
          g.drawString(texts[j1], drawX - originX + selOffsetX + textOffsetX, drawY - originY + selOffsetY + (height + lineSpacing) * (j1 - scrollTop) + 2, 0);
        else
          g.drawString(texts[j1], drawX - originX + selOffsetX + (width + lineSpacing) * (j1 - scrollTop), drawY - originY + selOffsetY + 2, 0);
      }
    }

    g.setClip(k, l, i2, j2);
  }

  /**
   * Draws the type 3 sprite list on the shared buffer, clipping the last visible cell when a clip
   * reveal is in progress. Without a clip block it overwrites drawHeight or drawWidth with the
   * full extent of itemCount cells.
   */
  private void paintGrid()
  {
    if (guardB != Keys.values[19])
      return;
    int i = 0;
    if (indexVar >= 0 && indexVar < state.cursor.length)
    {
      int j = state.cursor[indexVar];
      if (j < 0)
        j += offsets.length;
      i = j % offsets.length;
      state.cursor[indexVar] = i;
    }
    // Scrolls by single cells, in the same way as paintTextList.
    if (i <= scrollTop)
      scrollTop = (short)i;
    else
    if (i >= scrollTop + itemCount)
      scrollTop = (short)((i - itemCount) + 1);
    int l;
    int k;
    // l = number of fully visible cells, k = size of the partially visible last cell
    if (vertical)
    {
      // With height 20, lineSpacing 4 and a clip reveal of 58 px, l is 2 and k is 10. Cells 0 and
      // 1 are drawn whole, cell 2 is drawn 10 px tall, and drawing stops there.
      if (!hasClip)
        drawHeight = itemCount * (height + lineSpacing);
      l = drawHeight / (height + lineSpacing);
      k = drawHeight % (height + lineSpacing);
    } else
    {
      if (!hasClip)
        drawWidth = itemCount * (width + lineSpacing);
      l = drawWidth / (width + lineSpacing);
      k = drawWidth % (width + lineSpacing);
    }
    for (int i1 = scrollTop; i1 < Math.min(offsets.length, scrollTop + itemCount); i1++)
    {
      int i2 = 0;
      int j2 = 0;
      int l2 = i1 - scrollTop;
      if (vertical)
      {
        i2 = width;
        if (l2 < l)
          j2 = height;
        else
        if (l2 == l)
          j2 = MathUtil.clamp(k, 0, height);
        else
          return;
      } else
      {
        j2 = height;
        if (l2 < l)
          i2 = width;
        else
        if (l2 == l)
          i2 = MathUtil.clamp(k, 0, width);
        else
          return;
      }
      if (i1 != i)
      {
        if (vertical)
          owner.drawTransformed(graphics, image, cellSrcX, cellSrcY + offsets[i1] * height, i2, j2, flip, drawX, drawY + (height + lineSpacing) * l2, 0);
        else
          owner.drawTransformed(graphics, image, cellSrcX + offsets[i1] * width, cellSrcY, i2, j2, flip, drawX + (width + lineSpacing) * l2, drawY, 0);
        continue;
      }
      if (vertical)
        owner.drawTransformed(graphics, image, selSrcX, selSrcY + offsets[i1] * height, i2, j2, flip, drawX - originX + selOffsetX, drawY - originY + selOffsetY + (height + lineSpacing) * l2, 0);
      else
        owner.drawTransformed(graphics, image, selSrcX + offsets[i1] * width, selSrcY, i2, j2, flip, drawX - originX + selOffsetX + (width + lineSpacing) * l2, drawY - originY + selOffsetY, 0);
    }

  }

  // Splits text into lines that fit widthPixels; '|' and '\n' force a break,
  // '[' and ']' are not measured and are re-opened/closed across wrapped lines.
  public static String[] wrapText(Graphics graphics, String text, int widthPixels)
  {
    // Makes two passes: the first counts lines to size the array, the second cuts the substrings.
    // A line is kept narrower than widthPixels, because the width test uses >=. A break character
    // starts the next line and belongs to neither line. A trailing '|' or '\n' adds no empty line
    // in either pass.
    if (guardB != Keys.values[19])
      return null;
    // An empty string yields a zero-length array. In paint's type 9 branch, that array is cached
    // and nothing is drawn.
    if (text.equals(""))
      return new String[0];
    int lineStart = 0;
    int i = 0;
    boolean newLine = false;
    int lineCount = 1;
    for (int k = 0; k < text.length(); k++)
    {
      if (newLine)
      {
        lineCount++;
        newLine = false;
      }
      if (text.charAt(k) != '|' && text.charAt(k) != '\n' && text.charAt(k) != '[' && text.charAt(k) != ']')
        if (i + graphics.getFont().charWidth(text.charAt(k)) >= widthPixels)
        {
          i = 0;
          newLine = true;
          k--;
        } else
        {
          i += graphics.getFont().charWidth(text.charAt(k));
        }
      else
      if (text.charAt(k) == '|' || text.charAt(k) == '\n')
      {
        i = 0;
        newLine = true;
      }
    }

    String rets[] = new String[lineCount];
    int i1 = 0;
    int l = 0;
    int l1 = 0;
    boolean inBracket = false;
    boolean carryBracket = false;
    while (l < text.length())
    {
      for (; l < text.length() && text.charAt(l) != '|' && text.charAt(l) != '\n'; l++)
      {
        if (text.charAt(l) == '[')
        {
          inBracket = true;
          continue;
        }
        if (text.charAt(l) == ']')
        {
          inBracket = false;
          continue;
        }
        if (l1 + graphics.getFont().charWidth(text.charAt(l)) >= widthPixels)
          break;
        l1 += graphics.getFont().charWidth(text.charAt(l));
      }

      // Brackets stay in the substring but are not measured. With 10 px characters and width 35,
      // "[abcdef]" becomes "[abc]" and then "[def]": the open bracket is closed at the break and
      // reopened on the next line.
      rets[i1] = text.substring(lineStart, l);
      if (carryBracket)
        rets[i1] = "[" + rets[i1];
      if (inBracket)
      {
        rets[i1] = rets[i1] + "]";
        carryBracket = true;
      } else
      {
        carryBracket = false;
      }
      i1++;
      l1 = 0;
      if (l < text.length() && (text.charAt(l) == '|' || text.charAt(l) == '\n'))
        l++;
      lineStart = l;
    }

    return rets;
  }

  /**
   * Drops the image, the parent link and the panel state. Painting types that read them, or a type
   * 10 item that still reads this one as its parent, needs them set again first.
   */
  public void release()
  {
    if (guardA != Keys.values[18])
      return;
    image = null;
    parent = null;
    state = null;
  }

  /**
   * The item whose tile tables type 10 reads; it is this item unless readParentRef replaces it.
   */
  public SceneItem parent;
  public GameCanvas owner;
  public Graphics graphics;
  /**
   * Payload code: 0 to 14 or 16. It chooses both the reader in load and the branch in paint.
   */
  public int type;
  /**
   * Rest position, the start of a move, and the base that selOffset positions are measured from.
   */
  public short originX;
  public short originY;
  public short width;
  public short height;
  /**
   * Inclusive frame range in which the item is visible; it is compared with frame % period when
   * periodic is set.
   */
  public short rangeStart;
  public short rangeEnd;
  public short period;
  /**
   * Inclusive frame window of the linear move.
   */
  public short moveStart;
  public short moveEnd;
  /**
   * End point of the move, which is also the clamp bound for the position.
   */
  public short moveX0;
  public short moveY0;
  /**
   * Pixels moved per frame. For non-static text, pixels moved per counter step.
   */
  public short stepX;
  public short stepY;
  /**
   * Inclusive frame window of the clip reveal.
   */
  public short clipStart;
  public short clipEnd;
  /**
   * Pixels revealed per frame along each axis.
   */
  public short clipWidth;
  public short clipHeight;
  /**
   * Set by readBaseData from the stream; they decide which paint stages run.
   */
  public boolean hasRange;
  public boolean hasMove;
  public boolean hasClip;
  public boolean periodic;
  public boolean wrapMove;
  public boolean clipFlag;
  public short waveAmp;
  public short wavePeriod;
  /**
   * A value of 0 or more multiplies the amplitude each half cycle; a negative value removes
   * 1/|value| of it.
   */
  public short waveDecay;
  public short waveStart;
  public short waveEnd;
  public boolean hasWave;
  public boolean waveFlag;
  public boolean waveVertical;
  /**
   * Colors are 0xRRGGBB values passed to setColor; selectedColor marks the highlighted entry and
   * is also the end color of the gradient.
   */
  public int color;
  public int selectedColor;
  public boolean filled;
  public boolean vertical;
  public Image image;
  public int imageIndex;
  public short srcX;
  public short srcY;
  public short srcWidth;
  public short srcHeight;
  /**
   * Holds the converted transform from ImageSet.transform for types 2 and 3. Type 16 stores its
   * raw stream value unconverted.
   */
  public short flip;
  public short cellSrcX;
  public short cellSrcY;
  public short selSrcX;
  public short selSrcY;
  /**
   * Offset of the selected entry from originX/originY; the selected entry also uses
   * selSrcX/selSrcY as its source.
   */
  public short selOffsetX;
  public short selOffsetY;
  public short boxX;
  public short boxY;
  public short boxWidth;
  public short boxHeight;
  /**
   * Source rows or columns for sprite lists, and bar lengths for type 11.
   */
  public int offsets[];
  /**
   * Gap between rows, columns or text lines. For type 11 it is the computed bar thickness.
   */
  public short lineSpacing;
  /**
   * Not in the stream. GameController subtracts it from height when it counts the lines a text
   * item can scroll; 0 unless a caller sets it.
   */
  public short padding;
  public short align;
  /**
   * Visible rows or cells for lists, gradient strips for type 8 and bar count for type 11.
   */
  public short itemCount;
  /**
   * This is an index into state.cursor. -1 means no selection.
   */
  public short indexVar;
  public String texts[];
  public short animStart;
  public short animEnd;
  public short animX;
  public short animY;
  /**
   * First visible entry. It persists between paints so the list scrolls gradually.
   */
  public short scrollTop;
  public String text;
  /**
   * Cached result of wrapText for type 9.
   */
  public String wrappedLines[];
  public short fontIndex;
  public short clipTextX;
  public short clipTextY;
  public short clipTextWidth;
  public short clipTextHeight;
  public boolean staticText;
  /**
   * Supplies cursor, the selection counters that lists and moving text read and write back;
   * nothing in load sets it.
   */
  public ItemPanel state;
  /**
   * Tile tables from readTileData, read by type 10 items through parent.
   */
  public short cellRects[][];
  public short frames[][][];
  public short sequences[][][];
  public int seqIndex;
  /**
   * Sequence entry picked by findFrame during isVisible for type 10.
   */
  public int frameIndex;
  public int parentIndex;
  public short orientation;
  public short fillMode;
  /**
   * Number of particles; it sizes particleX, particleY and the velocity arrays in initGrid.
   */
  public short pointCount;
  public short velX;
  public short velY;
  public short accelX;
  public short accelY;
  /**
   * 0 drifts particles with respawn, 1 places them on rays from the center, and 2 leaves them
   * unmoved.
   */
  public short motionMode;
  public short motionParams[];
  public int sizeScale;
  /**
   * Cells per row for type 16; it must be nonzero there, because paintSpriteList divides by it.
   */
  public int columns;
  public int colSpacing;
  public int textOffsetX;
  public static final short sineTable[] = { 
    0, 71, 142, 214, 285, 356, 428, 499, 570, 640, 
    711, 781, 851, 921, 990, 1060, 1129, 1197, 1265, 1333, 
    1400, 1467, 1534, 1600, 1665, 1731, 1795, 1859, 1922, 1985, 
    2047, 2109, 2170, 2230, 2290, 2349, 2407, 2465, 2521, 2577, 
    2632, 2687, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 
    3137, 3183, 3227, 3271, 3313, 3355, 3395, 3435, 3473, 3510, 
    3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 
    3848, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 
    4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 
    4096, 4095, 4093, 4090, 4086, 4080, 4073, 4065, 4056, 4045, 
    4033, 4020, 4006, 3991, 3974, 3956, 3937, 3917, 3895, 3872, 
    3848, 3823, 3797, 3770, 3741, 3712, 3681, 3649, 3616, 3582, 
    3547, 3510, 3473, 3435, 3395, 3355, 3313, 3271, 3227, 3183, 
    3137, 3091, 3043, 2995, 2946, 2896, 2845, 2793, 2740, 2687, 
    2632, 2577, 2521, 2465, 2407, 2349, 2290, 2230, 2170, 2109, 
    2047, 1985, 1922, 1859, 1795, 1731, 1665, 1600, 1534, 1467, 
    1400, 1333, 1265, 1197, 1129, 1060, 990, 921, 851, 781, 
    711, 640, 570, 499, 428, 356, 285, 214, 142, 71, 
    0, -71, -142, -214, -285, -356, -428, -499, -570, -640, 
    -711, -781, -851, -921, -990, -1060, -1129, -1197, -1265, -1333, 
    -1400, -1467, -1534, -1600, -1665, -1731, -1795, -1859, -1922, -1985, 
    -2048, -2109, -2170, -2230, -2290, -2349, -2407, -2465, -2521, -2577, 
    -2632, -2687, -2740, -2793, -2845, -2896, -2946, -2995, -3043, -3091, 
    -3137, -3183, -3227, -3271, -3313, -3355, -3395, -3435, -3473, -3510, 
    -3547, -3582, -3616, -3649, -3681, -3712, -3741, -3770, -3797, -3823, 
    -3848, -3872, -3895, -3917, -3937, -3956, -3974, -3991, -4006, -4020, 
    -4033, -4045, -4056, -4065, -4073, -4080, -4086, -4090, -4093, -4095, 
    -4096, -4095, -4093, -4090, -4086, -4080, -4073, -4065, -4056, -4045, 
    -4033, -4020, -4006, -3991, -3974, -3956, -3937, -3917, -3895, -3872, 
    -3848, -3823, -3797, -3770, -3741, -3712, -3681, -3649, -3616, -3582, 
    -3547, -3510, -3473, -3435, -3395, -3355, -3313, -3271, -3227, -3183, 
    -3137, -3091, -3043, -2995, -2946, -2896, -2845, -2793, -2740, -2687, 
    -2632, -2577, -2521, -2465, -2407, -2349, -2290, -2230, -2170, -2109, 
    -2048, -1985, -1922, -1859, -1795, -1731, -1665, -1600, -1534, -1467, 
    -1400, -1333, -1265, -1197, -1129, -1060, -990, -921, -851, -781, 
    -711, -640, -570, -499, -428, -356, -285, -214, -142, -71
  };
  /**
   * Particle positions in sixteenths of a pixel.
   */
  public int particleX[];
  public int particleY[];
  /**
   * Per-point factors in 1/256 units, used by mode 1.
   */
  public int velocityXs[];
  public int velocityYs[];
  public Random random;
  /**
   * Origin of the respawn strip for mode 0, set by initGrid.
   */
  public int minX;
  public int minY;
  /**
   * Position for the current frame, recomputed by every visible paint.
   */
  public int drawX;
  public int drawY;
  /**
   * Size for the current frame after the clip reveal, and scaling for type 14.
   */
  public int drawWidth;
  public int drawHeight;
  /**
   * Line height per fontIndex, used to step type 9 text lines.
   */
  private static final int fontHeights[] = { 12, 14, 16 };
  public static int guardA = 53550;
  public static int guardB = 59971;

}
