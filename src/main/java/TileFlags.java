/**
 * Holds a static table of 39 integer flag words built once in the static initializer; any index it
 * does not assign stays zero.
 */
public final class TileFlags
{

  public static final int[] tileFlags;

  static
  {
    int[] flags = new int[39];
    flags[0] = 33685536;
    flags[1] = 134217728;
    flags[2] = 33751088;
    flags[3] = 134217728;
    flags[4] = 16777216;
    flags[5] = 16777216;
    flags[6] = 16777216;
    flags[9] = 134217728;
    flags[10] = 134217728;
    flags[11] = 83886080;
    flags[14] = 33595402;
    flags[15] = 134217728;
    flags[21] = 134217728;
    flags[22] = 134217728;
    flags[23] = 134217728;
    flags[33] = 83886080;
    flags[34] = 83886080;
    flags[35] = 83886080;
    tileFlags = flags;
  }

}
