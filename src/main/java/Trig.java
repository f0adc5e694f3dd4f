/**
 * Integer math helpers on a 256-step angle circle. The angle functions read lookup tables that
 * loadTables fetches, so loadTables must run before angleOf, sinOf or cosOf; it also opens the
 * single bank used for all fonts. The square and product helpers shift each operand right by 4
 * first, and integerSqrt builds its own table of squares on first use.
 */
public final class Trig
{

  // Font bank ids
  public static int scoreFont = -1;
  public static int textFont = -1;
  public static int titleFont = -1;
  public static int messageFont = -1;

  public static short[] atanTable;
  public static short[] sineTable;
  private static short[] squareTable = null;

  // Quantize an angle (0..255) to one of 8 directions
  public static final int toTileIndex(int f)
  {
    // Adds 15, wraps to 0..255 and keeps the top three bits, so 241..255 and 0..16 give 0 and 17
    // gives 1.
    return (15 + f & 255) >> 5;
  }

  // Compute squared distance (each coord scaled down by 16)
  public static final int distanceSquared(int dx, int dy)
  {
    return (dx >> 4) * (dx >> 4) + (dy >> 4) * (dy >> 4);
  }

  // Product of two values (each scaled down by 16)
  public static final int dotProduct(int a, int b)
  {
    return (a >> 4) * (b >> 4);
  }

  public static final int angleOf(int x, int y)
  {
    int absX = x < 0 ? -x : x;
    int absY = y < 0 ? -y : y;

    int n5 = 0;
    int interp;

    // n5 encodes the octant: bit 0 when |y| exceeds |x|, bit 1 for negative x, bit 2 for negative
    // y. interp, the smaller axis over the larger scaled to 0..255, indexes atanTable.
    if (absX < absY)
    {
      n5 = 1;
      interp = 255 * absX / absY;
    }
    else
    {
      if (absX == 0) absX = 1;
      interp = 255 * absY / absX;
    }

    if (x < 0) n5 += 2;
    if (y < 0) n5 += 4;

    short tableVal = atanTable[interp];
    int adjusted = tableVal >> 3;
    int angle = 0;

    switch (n5)
    {
      case 0:
        // Here x == 0 implies y == 0 too, so the zero vector yields -64, which the final rotation
        // turns into 0.
        if (x == 0)
          angle = -64;
        else
          angle = 0 + adjusted;
        break;
      case 1:
        angle = 64 - adjusted;
        break;
      case 2:
        angle = 128 - adjusted;
        break;
      case 3:
        angle = 64 + adjusted;
        break;
      case 4:
        angle = 256 - adjusted;
        break;
      case 5:
        angle = 192 + adjusted;
        break;
      case 6:
        angle = 128 + adjusted;
        break;
      case 7:
        angle = 192 - adjusted;
        break;
    }

    return angle + 64 & 255;
  }

  public static final int sinOf(int angle)
  {
    // The first half turn is positive and the second negative. The table holds a quarter wave
    // 0..64 and mirrors above it, so angle 200 gives -sineTable[56].
    int sign = (angle &= 255) < 128 ? 1 : -1;
    int idx;
    if ((idx = angle & 127) <= 64)
    {
      return sign * sineTable[idx];
    }
    return sign * sineTable[128 - idx];
  }

  public static final int cosOf(int angle)
  {
    return sinOf(angle + 64);
  }

  public static final void loadTables()
  {
    GameEngine gfx = MainCanvas.getInstance();
    Trig.atanTable = gfx.loadShortArray(9);
    Trig.sineTable = gfx.loadShortArray(10);
    // All four fonts share one bank.
    int id = gfx.openImageBank(14);
    Trig.messageFont = id;
    Trig.titleFont = id;
    Trig.textFont = id;
    Trig.scoreFont = id;
  }

  // World coordinates and pixels are the same here
  public static final int toPixels(int hiRes)
  {
    return hiRes;
  }

  // Integer square root (binary search over a table of squares)
  public static final int integerSqrt(int n)
  {
    if (Trig.squareTable == null)
    {
      Trig.squareTable = new short[129];
      for (int i = 0; i <= 128; i++)
      {
        Trig.squareTable[i] = (short)(i * i);
      }
    }

    if (n <= 0) return 0;
    // 16384 is 128 squared, the largest value the table covers.
    if (n >= 16384) return 128;

    int mid = 64;
    int step = 64;

    // A binary search from 64 with halving steps returns the floor root. For 50 it visits 64, 32,
    // 16, 8, 4, 6 and then 7, where 49 <= 50 < 64 holds.
    do
    {
      if (n >= Trig.squareTable[mid] && n < Trig.squareTable[mid + 1])
      {
        return mid;
      }
      step >>= 1;
      mid += n < Trig.squareTable[mid] ? -step : step;
    } while (step > 0);

    return mid;
  }

}
