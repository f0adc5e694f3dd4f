/*
 * Loads an image from a numbered bank and describes its frames in a short table. Element 0 holds
 * the frame count, then six shorts per frame give source x, source y, width, height, origin x and
 * origin y. Constructors fill that table from a data bank, a uniform grid or a single whole-image
 * frame, and drawFrame clips one frame to the engine's current clip. Static palette-swap methods
 * patch the 16-colour PLTE chunk of PNG bytes in place, recompute its CRC and rebuild the image.
 * They share static state, so setPaletteData, setPaletteSource and buildImage must run in that
 * order, before releasePaletteData.
 */
import javax.microedition.lcdui.Image;

public final class Sprite
{

  public int uid = -1;
  private Image image = null;
  private short[] frames = null;
  private int width;
  private int height;

  // Static palette swap data
  private static byte[] pngBuffer;
  private static int pngDataStart;
  private static int paletteSize;
  private static short[] paletteColors;
  private static byte[] paletteIndices;
  private static short[] sourcePalette;

  // Constructor 1: Single full-image frame, origin (0,0)
  public Sprite(int uid, int imgIndex)
  {
    this.uid = uid;
    this.loadImage(imgIndex);
    // loadImage leaves image null on failure, and then no frame table is built.
    if (this.image != null)
    {
      this.frames = this.createDefaultFrames();
    }
  }

  // Constructor 2: Frame data from a data bank, falling back to a single full-image frame
  public Sprite(int uid, int imgIndex, int frameDataBank)
  {
    this.uid = uid;
    this.loadImage(imgIndex);
    if (this.image != null)
    {
      this.frames = MainCanvas.getInstance().loadShortArray(frameDataBank);
      if (this.frames == null)
      {
        this.frames = this.createDefaultFrames();
      }
    }
  }

  // Constructor 3: Grid-based sprite sheet with uniform frame size
  public Sprite(int uid, int imgIndex, int frameW, int frameH, int originX, int originY)
  {
    this.uid = uid;
    this.loadImage(imgIndex);
    if (this.image != null)
    {
      // Integer division drops partial cells at the right and bottom edges. A 100x40 sheet cut
      // into 32x20 frames gives 3 columns, 2 rows, 6 frames and a 37-short table.
      int cols = this.image.getWidth() / frameW;
      int rows = this.image.getHeight() / frameH;
      this.frames = new short[1 + 6 * cols * rows];

      this.frames[0] = (short)(cols * rows);
      int idx = 1;
      short srcY = 0;
      for (int row = 0; row < rows; row++)
      {
        short srcX = 0;
        for (int col = 0; col < cols; col++)
        {
          // Frames are stored row by row, and srcX restarts at 0 for each row.
          this.frames[idx++] = srcX;
          this.frames[idx++] = srcY;
          this.frames[idx++] = (short)frameW;
          this.frames[idx++] = (short)frameH;
          this.frames[idx++] = (short)originX;
          this.frames[idx++] = (short)originY;
          srcX += (short)frameW;
        }
        srcY += (short)frameH;
      }
    }
  }

  // Constructor 4: Palette swap variant — loads PNG from separate bank, palette data from separate banks
  public Sprite(int uid, int pngBankId, int frameDataBank, int referencePaletteId, int teamPalettesId, int paletteIndex, int extra)
  {
    this.uid = uid;
    byte[] pngData = MainCanvas.getInstance().loadByteArray(pngBankId);
    short[] palette1 = MainCanvas.getInstance().loadShortArray(referencePaletteId);
    short[] palette2 = MainCanvas.getInstance().loadShortArray(teamPalettesId);

    // Set palette state
    Sprite.setPaletteData(pngData, palette1);
    // Each palette in the team table spans 16 entries, so paletteIndex selects entries
    // paletteIndex*16 to paletteIndex*16+15.
    Sprite.setPaletteSource(palette2, 16);

    this.image = Sprite.buildImage(paletteIndex);
    if (this.image != null)
    {
      this.frames = GameEngine.getInstance().loadShortArray(frameDataBank);
      if (this.frames == null)
      {
        this.frames = this.createDefaultFrames();
      }
    }
    // Drops the static references once the image exists; any later buildImage needs setPaletteData
    // again.
    Sprite.releasePaletteData();
  }

  private void loadImage(int bankIndex)
  {
    try
    {
      byte[] imgData = MainCanvas.getInstance().loadByteArray(bankIndex);
      this.image = Image.createImage(imgData, 0, imgData.length);

      // Populate dimensions from bank info
      int[] info = GameEngine.getInstance().getImageBankInfo(bankIndex);
      this.width = info[1];
      this.height = info[2];
    }
    catch (Exception e)
    {
      // On any failure the message is printed and image stays null, which the constructors test.
      System.err.println("ImageBank() : " + e.getMessage());
    }
  }

  private short[] createDefaultFrames()
  {
    // Count 1 with source and origin left at 0; width and height sit where drawFrame reads base+2
    // and base+3.
    short[] frames = new short[7];
    frames[0] = 1;
    frames[3] = (short)this.image.getWidth();
    frames[4] = (short)this.image.getHeight();
    return frames;
  }

  public final void drawFrame(int screenX, int screenY, int frameIndex)
  {
    if (this.image != null)
    {
      int base = 1 + 6 * frameIndex;
      int fw = this.frames[base + 2];
      int fh = this.frames[base + 3];

      // The origin is subtracted, so (screenX, screenY) marks where the frame's origin lands on
      // screen.
      int destX = screenX - this.frames[base + 4];
      int destY = screenY - this.frames[base + 5];

      GameEngine engine = MainCanvas.getInstance();
      int clipX = engine.getClipX();
      int clipY = engine.getClipY();
      int clipW = engine.getClipWidth();
      int clipH = engine.getClipHeight();

      int srcX = this.frames[base + 0];
      int srcY = this.frames[base + 1];

      // Clip left/top edges
      if (destX < clipX)
      {
        // Trimming the left edge moves the source start by the same amount: destX -3 with clipX 0,
        // width 10 and srcX 20 becomes width 7, srcX 23, destX 0.
        fw -= clipX - destX;
        srcX += clipX - destX;
        destX = clipX;
      }
      if (destY < clipY)
      {
        fh -= clipY - destY;
        srcY += clipY - destY;
        destY = clipY;
      }
      // Clip right/bottom edges
      if (destX + fw > clipX + clipW)
      {
        fw = clipX + clipW - destX;
      }
      if (destY + fh > clipY + clipH)
      {
        fh = clipY + clipH - destY;
      }

      // A frame lying fully outside the clip ends with zero or negative size and draws nothing.
      if (fw > 0 && fh > 0)
      {
        // The clip is narrowed to the visible frame rectangle and the whole sheet is drawn shifted
        // by the source offset, so only this frame shows. Anchor 20 is TOP|LEFT, and restoreClip
        // undoes pushClip.
        engine.pushClip(destX, destY, fw, fh);
        engine.graphics.drawImage(this.image, destX - srcX, destY - srcY, 20);
        engine.restoreClip();
      }
    }
  }

  public final void drawCentered(int frameIndex)
  {
    if (this.image == null) return;
    GameEngine engine = GameEngine.getInstance();
    int base = 1 + 6 * frameIndex;
    short fw = this.frames[base + 2];
    short fh = this.frames[base + 3];
    // The shift binds looser than the minus, so this halves the spare clip space: clip width 176
    // and frame width 40 give clipX + 68.
    int centerX = engine.getClipX() + (engine.getClipWidth() - fw >> 1);
    int centerY = engine.getClipY() + (engine.getClipHeight() - fh >> 1);
    this.drawFrame(centerX, centerY, frameIndex);
  }

  public final int getFrameValue(int frameIndex, int fieldIndex)
  {
    // Fields 6 and 7 are not in the frame table; they return the bank's width and height.
    // frameIndex keeps only its low 16 bits.
    if (fieldIndex == 6) return this.width;
    if (fieldIndex == 7) return this.height;
    return this.frames[1 + 6 * (frameIndex & 0xFFFF) + fieldIndex];
  }

  // ========== Palette swap static methods ==========

  public static final void setPaletteData(byte[] _pngBuf, short[] _paletteC)
  {
    pngBuffer = _pngBuf;
    // Locate the "PLTE" chunk
    for (int i = 0; i < pngBuffer.length; i++)
    {
      if (pngBuffer[i] == 0x50 && pngBuffer[i + 1] == 0x4C &&
          pngBuffer[i + 2] == 0x54 && pngBuffer[i + 3] == 0x45)
      {
        pngDataStart = i + 4;
        break;
      }
    }

    paletteColors = _paletteC;
    paletteIndices = new byte[16];

    int idx = pngDataStart;
    for (int i = 0; i < 16; i++)
    {
      // Keeps the top nibble of each of the three bytes and packs them as a 12-bit 0xRGB value to
      // compare with the reference palette.
      short color = (short)(
          ((pngBuffer[idx++] >> 4 & 0xF) << 8) +
          ((pngBuffer[idx++] >> 4 & 0xF) << 4) +
          (pngBuffer[idx++] >> 4 & 0xF));

      // Entry i maps to the reference position holding the same colour; with no match it stays 0.
      for (int j = 0; j < 16; j++)
      {
        if (paletteColors[j] == color)
        {
          paletteIndices[i] = (byte) j;
          break;
        }
      }
    }
  }

  public static final void setPaletteSource(short[] _source, int size)
  {
    paletteSize = size;
    sourcePalette = _source;
  }

  public static final Image buildImage(int index)
  {
    int paletteOffset = index * paletteSize;
    int idx = pngDataStart;
    for (int i = 0; i < paletteSize; i++)
    {
      byte paletteIndex = paletteIndices[i];
      short color = sourcePalette[paletteOffset + paletteIndex];
      // Each 12-bit colour is written back as three bytes with zero low nibbles, so 0x0F80 becomes
      // F0, 80, 00. This overwrites the shared pngBuffer on every call.
      pngBuffer[idx++] = (byte)(color >> 4 & 0xF0);
      pngBuffer[idx++] = (byte)(color & 0xF0);
      pngBuffer[idx++] = (byte)(color << 4 & 0xF0);
    }
    Sprite.writeChecksum();
    return Image.createImage(pngBuffer, 0, pngBuffer.length);
  }

  private static final void writeChecksum()
  {
    // This builds the CRC-32 table with the reflected polynomial 0xEDB88320 that PNG chunk
    // checksums use.
    int[] crcTable = new int[256];
    for (int i = 0; i < 256; i++)
    {
      int crc = i;
      for (int j = 0; j < 8; j++)
      {
        if ((crc & 1) != 0)
          crc = 0xEDB88320 ^ crc >>> 1;
        else
          crc >>>= 1;
      }
      crcTable[i] = crc;
    }

    // The chunk length comes from the two low bytes of its big-endian length field, 6 and 5 bytes
    // before the data; a 16-colour palette gives 48.
    int length = pngBuffer[pngDataStart - 5] + 256 * pngBuffer[pngDataStart - 6];
    int crc = -1;
    // The CRC covers the 4 type bytes plus the data, 52 bytes for a 48-byte palette, and is
    // written big-endian right after the data.
    for (int i = 0; i < length + 4; i++)
    {
      crc = crcTable[(crc ^ pngBuffer[(pngDataStart - 4 + i)]) & 0xFF] ^ crc >>> 8;
    }
    crc = ~crc;
    pngBuffer[(length + pngDataStart + 0)] = (byte)(crc >>> 24 & 0xFF);
    pngBuffer[(length + pngDataStart + 1)] = (byte)(crc >>> 16 & 0xFF);
    pngBuffer[(length + pngDataStart + 2)] = (byte)(crc >>> 8 & 0xFF);
    pngBuffer[(length + pngDataStart + 3)] = (byte)(crc & 0xFF);
  }

  public static final void releasePaletteData()
  {
    pngBuffer = null;
    sourcePalette = null;
    paletteColors = null;
    paletteIndices = null;
  }

}
