/*
 * Generates the game's two resource files in the directory given as the first argument. text.utf
 * holds 151 strings written with writeUTF in id order. archive.dat holds 36 entries, each preceded
 * by a four-byte big-endian length. Tables become big-endian shorts through shorts, and images
 * become PNG bytes through png4 or pngRgba and then png. Each sprite sheet is followed by a frame
 * table: one count, then six shorts per frame (x, y, width, height and a point inside the frame).
 * The player drawings use indexes into REFERENCE, which kitTable recolours for each team.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Makes the game's two resource files, text.utf and archive.dat, as ../shared/resources.md and the
 * game's readers describe them. Art is a plain placeholder: simple shapes in the kit colours.
 * Run from the project root: java tools/MakeResources.java src/main/resources
 */
public class MakeResources
{
  /**
   * Index i names the same team in TEAMS, SHORT and KITS, and writeTexts and kitTable both read
   * all 29.
   */
  static final String[] TEAMS = {
    "SCOTLAND", "NEW ZEALAND", "CANADA", "ARGENTINA", "FIJI", "SOUTH AFRICA", "AUSTRALIA",
    "PORTUGAL", "WALES", "FRANCE", "IRELAND", "BRAZIL", "CHILE", "ITALY", "ENGLAND", "HONG KONG",
    "GERMANY", "SAMOA", "JAPAN", "CHINA", "TONGA", "MEXICO", "USA", "SPAIN", "BELGIUM", "GEORGIA",
    "NETHERLANDS", "KENYA", "URUGUAY"
  };
  static final String[] SHORT = {
    "SCO", "NZL", "CAN", "ARG", "FIJ", "RSA", "AUS", "POR", "WAL", "FRA", "IRE", "BRA", "CHI",
    "ITA", "ENG", "HKG", "GER", "SAM", "JPN", "CHN", "TGA", "MEX", "USA", "ESP", "BEL", "GEO",
    "NED", "KEN", "URU"
  };
  // Home kits: shirt, sleeves, shorts, socks (palette entries 3, 7, 11, 13), as 0xRGB.
  static final int[][] KITS = {
    {0x126, 0xFFF, 0xFFF, 0x126}, {0x222, 0xFFF, 0x222, 0x222}, {0xE11, 0xFFF, 0x222, 0xE11},
    {0x8CF, 0xFFF, 0x126, 0x8CF}, {0xFFF, 0x222, 0xFFF, 0x222}, {0x074, 0xFC2, 0xFFF, 0x074},
    {0xFC1, 0x063, 0x063, 0xFC1}, {0xC11, 0x161, 0xFFF, 0xC11}, {0xD11, 0xFFF, 0xFFF, 0xD11},
    {0x12A, 0xFFF, 0xFFF, 0xD11}, {0x0A4, 0xFFF, 0xFFF, 0x0A4}, {0xFE0, 0x0A3, 0x23A, 0xFFF},
    {0xD12, 0x23A, 0xFFF, 0xD12}, {0x36C, 0xFFF, 0xFFF, 0x36C}, {0xFFF, 0xD11, 0x126, 0xFFF},
    {0xE22, 0xFFF, 0xFFF, 0xE22}, {0xFFF, 0x222, 0x222, 0xFFF}, {0x24B, 0xFFF, 0xFFF, 0x24B},
    {0xE11, 0xFFF, 0x126, 0xE11}, {0xD11, 0xFE0, 0xD11, 0xD11}, {0xA11, 0xFFF, 0xFFF, 0xA11},
    {0x083, 0xFFF, 0xFFF, 0xD11}, {0x126, 0xD11, 0xFFF, 0x126}, {0xD11, 0xFE0, 0x126, 0xD11},
    {0x222, 0xFE0, 0xD11, 0x222}, {0xFFF, 0xD11, 0xFFF, 0xD11}, {0xF80, 0xFFF, 0xFFF, 0xF80},
    {0xC11, 0x161, 0x222, 0x161}, {0x8CF, 0xFFF, 0x222, 0x8CF}
  };
  // Sheet 0's palette, also archive entry 23. 0 is transparent, 1 outline, 2 skin, 4 hair, 3, 7,
  // 11 and 13 the kit; every entry differs so each maps back to its own index.
  static final int[] REFERENCE = {
    0x0F0, 0x000, 0xFB8, 0xF00, 0x630, 0x952, 0x333, 0x00F,
    0x555, 0x777, 0x999, 0xFF0, 0xBBB, 0x0FF, 0xDDD, 0xFFF
  };

  public static void main(String[] args) throws IOException
  {
    // Without an argument the files go to src/main/resources, relative to the working directory.
    String dir = args.length > 0 ? args[0] : "src/main/resources";
    writeTexts(dir + "/text.utf");
    byte[][] entries = new byte[36][];
    entries[0] = teamSheet();
    // The team sheet's frame table takes the slot after the sheet; the pitch and font do the same
    // in slots 2 and 3 and slots 14 and 15.
    entries[1] = shorts(teamFrames());
    byte[][] pitch = pitchSheet();
    entries[2] = pitch[0];
    entries[3] = pitch[1];
    entries[4] = splash(0);
    entries[5] = splash(1);
    entries[6] = splash(2);
    // Arctangent of slopes i / 255 from 0 to 1, in a circle of 256 * 8 = 2048 steps. i = 255 gives
    // atan(1), an eighth of a turn, which is 256, and i = 0 gives 0.
    short[] atan = new short[256];
    for (int i = 0; i < 256; i++)
      atan[i] = (short)Math.round(Math.atan(i / 255.0) / (2 * Math.PI) * 256 * 8);
    entries[9] = shorts(atan);
    // Sine over a quarter of a 256-step circle, scaled by 256: entry 64 is 256 and entry 32 is
    // round(0.7071 * 256) = 181.
    short[] sin = new short[65];
    for (int i = 0; i <= 64; i++)
      sin[i] = (short)Math.round(Math.sin(i * 2 * Math.PI / 256) * 256);
    entries[10] = shorts(sin);
    entries[11] = carrierRows();
    byte[][] font = font();
    entries[14] = font[0];
    entries[15] = font[1];
    // Slots 21 and 22 hold 29 palettes of 16 colours each, 464 shorts per slot; slot 23 is the
    // palette the team sheet was drawn with.
    entries[21] = shorts(kitTable(false));
    entries[22] = shorts(kitTable(true));
    entries[23] = shorts(toShorts(REFERENCE));
    entries[33] = tone(new int[] {8, 10}, 4);
    entries[34] = tone(new int[] {8, 10, 12, 1}, 3);
    entries[35] = tone(new int[] {12, 12, 12}, 2);
    DataOutputStream out = new DataOutputStream(new FileOutputStream(dir + "/archive.dat"));
    for (int i = 0; i < entries.length; i++)
    {
      // Slots 7, 8, 12, 13, 16 to 20 and 24 to 32 are never filled. They are written with length
      // 0, so every later entry keeps its position.
      byte[] e = entries[i] == null ? new byte[0] : entries[i];
      out.writeInt(e.length);
      out.write(e);
    }
    out.close();
  }

  // ---------------------------------------------------------------- texts

  static void writeTexts(String file) throws IOException
  {
    // A string's id is its array position, because every slot is written in order; for example
    // URUGUAY lands at 82 + 28 = 110.
    String[] t = new String[151];
    // Slots without text become empty strings, since writeUTF throws on null.
    java.util.Arrays.fill(t, "");
    t[0] = "SEVENS";
    t[1] = "SOUND OFF";
    t[2] = "SOUND ON";
    t[5] = "MAIN MENU";
    t[6] = "PLAY";
    t[7] = "PAUSE";
    t[8] = "HELP";
    t[9] = "EXIT";
    t[10] = "FRIENDLY";
    t[11] = "TOURNAMENT";
    t[12] = "TOURNAMENTS";
    t[15] = "SHORT MATCH";
    t[16] = "MEDIUM MATCH";
    t[17] = "LONG MATCH";
    t[18] = "RECORDS";
    t[19] = "SELECT";
    t[21] = "BACK";
    t[22] = "NEXT";
    t[23] = "MOST WINS";
    t[24] = "KNOCK ON";
    t[25] = "SCRUM";
    t[26] = "TRY - 5 POINTS";
    t[27] = "CONVERSION";
    t[29] = "PENALTY";
    t[30] = "KICK AT GOAL";
    t[31] = "DROP OUT";
    t[32] = "BALL DEAD - SCRUM";
    t[33] = "LINE OUT";
    t[34] = "GOOD - 2 POINTS";
    t[35] = "DROP GOAL - 3 POINTS";
    t[36] = "PENALTY GOAL - 3 POINTS";
    t[37] = "CONVERSION MISSED";
    t[38] = "FULL TIME";
    t[39] = "HALF TIME";
    t[40] = "CHOOSE TEAM";
    t[41] = "NEXT MATCH";
    t[42] = "RESULT";
    t[43] = "V";
    t[46] = "YES";
    t[47] = "NO";
    t[48] = "CONTINUE";
    t[49] = "OPTIONS";
    t[53] = "PAUSE";
    t[55] = "BRONZE CUP";
    t[56] = "JADE CUP";
    t[57] = "GRAND SERIES";
    t[58] = "SILVER CUP";
    t[59] = "GOLD CUP";
    t[61] = "SAVE AND QUIT";
    t[62] = "QUIT FRIENDLY";
    t[63] = "QUIT TOURNAMENT";
    t[64] = "RESUME GAME?";
    t[68] = "LOADING";
    t[69] = "THE GAME";
    t[70] = "CONTROLS";
    t[71] = "SCORING";
    t[72] = "RESTARTS";
    t[73] = "TIPS";
    t[74] = "ABOUT";
    // Ids 75 to 81 hold "1" to "7".
    for (int i = 0; i < 7; i++)
      t[75 + i] = String.valueOf(i + 1);
    // Names fill 82 to 110 and short forms fill 111 to 139, so a team's short form always sits 29
    // ids after its name.
    for (int i = 0; i < 29; i++)
    {
      t[82 + i] = TEAMS[i];
      t[111 + i] = SHORT[i];
    }
    t[140] = "SEVEN";
    t[141] = "A SIDE";
    t[142] = "RUGBY";
    t[143] = "";
    t[144] = "GET READY";
    t[145] = "TWO TEAMS OF SEVEN PLAY TWO HALVES. YOUR TEAM IS NAMED FIRST ON THE SCOREBOARD AND "
      + "ATTACKS UP THE SCREEN; THE PHONE PLAYS THE OTHER.\n"
      + "YOU CONTROL THE PLAYER WHOSE NUMBER SHOWS OVER HIM: THE BALL CARRIER WHEN YOU HAVE THE "
      + "BALL, OR THE PLAYER NEAREST TO IT WHEN YOU DO NOT.\n"
      + "CARRY THE BALL OVER THE LINE AND GROUND IT FOR A TRY, KICK IT BETWEEN THE POSTS FOR A "
      + "GOAL, AND TACKLE TO WIN IT BACK.\n"
      + "THE CLOCK SHOWS FOURTEEN MINUTES, WHATEVER THE MATCH LENGTH, AND RUNS ONLY WHILE THE "
      + "BALL IS IN PLAY. THE TEAM WITH MORE POINTS AT FULL TIME WINS.\n"
      + "A FRIENDLY IS ONE MATCH BETWEEN TWO TEAMS OF YOUR CHOICE. IN A TOURNAMENT YOU MEET EACH "
      + "TEAM IN TURN, AND YOUR BEST NUMBER OF WINS IS KEPT IN THE RECORDS.";
    t[146] = "$u $d $l $r\nTURN AND AIM THE PLAYER WITH THE BALL, OR THE SELECTED PLAYER.\n"
      + "$A OR $B\nKICK.\n$C OR $D\nPASS.\nWITHOUT THE BALL, ANY OF THE FOUR DIVES INTO A TACKLE.\n"
      + "$F\nSELECTS IN MENUS.\n"
      + "THE RIGHT SOFT KEY OPENS THE MATCH MENU.";
    t[147] = "TRY: 5 POINTS, THEN A CONVERSION KICK FOR 2 MORE.\nPENALTY GOAL: 3 POINTS.\n"
      + "DROP GOAL: 3 POINTS.";
    t[148] = "A KNOCK ON GIVES A SCRUM. THE BALL IN TOUCH GIVES A LINE OUT. A DEAD BALL GIVES A "
      + "DROP OUT OR A SCRUM. A FOUL TACKLE GIVES A PENALTY.";
    t[149] = "PASS BEFORE YOU ARE TACKLED, AND KICK FOR TOUCH WHEN YOU ARE DEEP IN YOUR OWN HALF.";
    t[150] = "VERSION $V\nPLACEHOLDER ART.";
    DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
    for (int i = 0; i < t.length; i++)
      out.writeUTF(t[i]);
    out.close();
  }

  // ---------------------------------------------------------------- tables

  // Rows of Tank.slotAngles a computer carrier picks from, per cell of a 5 x 7 grid (row * 5 +
  // column). Rows 8..17 point up the screen (the right side), rows 0..7, 18 and 19 down (the
  // left side); cells by a touch line turn in towards the middle.
  static byte[] carrierRows()
  {
    int[][] blocks = {
      {8, 9, 13, 11, 12},   // right side, inside
      {14, 17, 10, 16, 15}, // right side, outside
      {4, 0, 2, 3, 5},      // left side, inside
      {6, 19, 2, 18, 7}     // left side, outside
    };
    byte[] b = new byte[140];
    // Each cell copies the value of its column (cell % 5), so all seven rows of a block are equal.
    // Cell 12 of block 0 is column 2 and gets 13. Block b fills bytes b * 35 to b * 35 + 34, 140
    // bytes in all.
    for (int block = 0; block < 4; block++)
      for (int cell = 0; cell < 35; cell++)
        b[block * 35 + cell] = (byte)blocks[block][cell % 5];
    return b;
  }

  /**
   * Team t's palette starts at t * 16: a copy of REFERENCE whose entries 3, 7, 11 and 13 are
   * replaced by the kit.
   */
  static short[] kitTable(boolean second)
  {
    short[] s = new short[29 * 16];
    for (int team = 0; team < 29; team++)
    {
      int[] kit = KITS[team];
      // Shirt swaps with sleeves and shorts with socks, so team 0's {0x126, 0xFFF, 0xFFF, 0x126}
      // becomes {0xFFF, 0x126, 0x126, 0xFFF}.
      if (second)
        kit = new int[] {kit[1], kit[0], kit[3], kit[2]};
      for (int i = 0; i < 16; i++)
        s[team * 16 + i] = (short)REFERENCE[i];
      // These are the indexes that standing and drawPlayer paint as shirt (3), sleeves (7), shorts
      // (11) and socks (13).
      s[team * 16 + 3] = (short)kit[0];
      s[team * 16 + 7] = (short)kit[1];
      s[team * 16 + 11] = (short)kit[2];
      s[team * 16 + 13] = (short)kit[3];
    }
    return s;
  }

  // A tone clip: a ringing tone as a phone's smart message carries it, one pattern of notes.
  static byte[] tone(int[] notes, int duration)
  {
    Bits b = new Bits();
    b.put(2, 8);          // command length
    b.put(0x25, 7);       // ringing tone programming
    b.put(0x1D, 7);       // sound
    b.put(1, 3);          // basic song type
    b.put(0, 4);          // no title
    b.put(1, 8);          // one pattern
    b.put(0, 3);          // pattern header
    b.put(0, 2);          // pattern A
    b.put(0, 4);          // no loop
    // The count covers the tempo instruction plus one per note, so two notes give 3.
    b.put(notes.length + 1, 8);
    b.put(4, 3);          // tempo instruction
    b.put(14, 5);
    for (int i = 0; i < notes.length; i++)
    {
      b.put(1, 3);        // note instruction
      b.put(notes[i], 4);
      b.put(duration, 3);
      b.put(0, 2);
    }
    // For entry 33 (two notes) the header takes 54 bits, the tempo 8 and each note 12, 86 bits in
    // all. align pads this to 88 bits, which is 11 bytes, and the end byte makes 12.
    b.align();
    b.put(0, 8);          // command end
    return b.out.toByteArray();
  }

  /**
   * Packs values into bytes most significant bit first: acc holds the bits of the byte in
   * progress, and n counts them from 0 to 7.
   */
  static class Bits
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int acc, n;

    void put(int value, int bits)
    {
      for (int i = bits - 1; i >= 0; i--)
      {
        // Only the low `bits` bits of value are used, so put(5, 3) appends 1, 0, 1; the eighth bit
        // moves acc into out as one byte and resets both fields.
        acc = acc << 1 | (value >> i & 1);
        if (++n == 8)
        {
          out.write(acc);
          acc = n = 0;
        }
      }
    }

    void align()
    {
      // Pads with zero bits up to a byte boundary and writes nothing when n is already 0. Bits
      // still in acc never reach out unless a byte is completed.
      while (n != 0)
        put(0, 1);
    }
  }

  // ---------------------------------------------------------------- art

  static final int CELL_W = 16, CELL_H = 24;

  // 90 frames of a player, drawn in palette indexes; frames 60..79, 84 and 85 are not used.
  static byte[] teamSheet() throws IOException
  {
    int cols = 10, rows = 9;
    byte[][] px = new byte[rows * CELL_H][cols * CELL_W];
    // Ten columns and nine rows of 16 x 24 cells make a 160 x 216 sheet. Frame f sits at column f
    // % 10 and row f / 10, so frame 37 starts at (112, 72).
    for (int f = 0; f < 90; f++)
      drawPlayer(px, f % cols * CELL_W, f / cols * CELL_H, f);
    // Each palette index is written in its REFERENCE colour, widened to 24 bits.
    int[] rgb = new int[16];
    for (int i = 0; i < 16; i++)
      rgb[i] = expand(REFERENCE[i]);
    return png4(px, rgb);
  }

  static short[] teamFrames()
  {
    // One count, then six shorts per frame: the cell's x and y, its 16 x 24 size, and the point
    // (8, 23) at the bottom middle of the cell. That is 541 shorts, or 1082 bytes.
    short[] s = new short[1 + 6 * 90];
    s[0] = 90;
    for (int f = 0; f < 90; f++)
    {
      int b = 1 + 6 * f;
      s[b] = (short)(f % 10 * CELL_W);
      s[b + 1] = (short)(f / 10 * CELL_H);
      s[b + 2] = CELL_W;
      s[b + 3] = CELL_H;
      s[b + 4] = CELL_W / 2;
      s[b + 5] = CELL_H - 1;
    }
    return s;
  }

  /**
   * Eight facings, clockwise on screen from up, as x and y steps; index k picks the facing for
   * heads, kicking legs and lying bodies.
   */
  static final int[][] FACING = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};

  static void drawPlayer(byte[][] px, int x0, int y0, int f)
  {
    // The frame ranges are: 0 to 47 running and kicking; 48 to 55 lying in facing f - 48; 56 to 59
    // arms up with the ball, facing 0 for 56 and 57 and facing 2 for 58 and 59; 80 to 83 scrum; 86
    // to 89 lying with the ball in facings 0, 2, 4 and 6. Every other frame stays index 0.
    if (f < 48)
    {
      // Eight facings of three frames each, repeated for kicks. Frame 29 is a kick (29 >= 24) with
      // k = 5 / 3 = 1 and step 2.
      int k = f % 24 / 3, step = f % 3;
      boolean kick = f >= 24;
      // Kick frames draw both legs down, and step is used instead to raise the extra leg one pixel
      // per step.
      standing(px, x0, y0, k, kick ? 0 : step, false);
      if (kick)
      {
        // the kicking leg swings out towards the facing
        int dx = FACING[k][0] == 0 ? 3 : FACING[k][0] * 5, dy = FACING[k][1] < 0 ? -2 : 0;
        // For frame 29, FACING[1] = {1, -1} gives dx = 5 and dy = -2, so the leg is drawn from (x0
        // + 12, y0 + 13).
        rect(px, x0 + 8 + dx - 1, y0 + 17 + dy - step, 2, 4, 13);
        rect(px, x0 + 8 + dx - 1, y0 + 21 + dy - step, 2, 1, 1);
      }
    }
    else if (f < 56)
      lying(px, x0, y0, f - 48, false);
    else if (f < 60)
      standing(px, x0, y0, f < 58 ? 0 : 2, 0, true);
    else if (f >= 80 && f < 84)
    {
      // bound in a scrum: bent low, facing up (side 0, 82 and 83) or down (side 1, 80 and 81)
      int k = f >= 82 ? 0 : 4;
      rect(px, x0 + 3, y0 + 12, 10, 6, 3);
      rect(px, x0 + 2, y0 + 12, 1, 5, 7);
      rect(px, x0 + 13, y0 + 12, 1, 5, 7);
      rect(px, x0 + 4, y0 + 18, 8, 2, 11);
      // f & 1 moves both legs one pixel inward on odd frames: x0 + 4 and x0 + 10 on even frames,
      // x0 + 5 and x0 + 9 on odd ones.
      rect(px, x0 + 4 + (f & 1), y0 + 20, 2, 3, 13);
      rect(px, x0 + 10 - (f & 1), y0 + 20, 2, 3, 13);
      // Facing up puts the head above the body at y0 + 10, and facing down puts it below at y0 +
      // 15.
      head(px, x0 + 8, y0 + (k == 0 ? 10 : 15), k);
    }
    else if (f >= 86)
      lying(px, x0, y0, (f - 86) * 2, true);
  }

  static void standing(byte[][] px, int x0, int y0, int k, int step, boolean armsUp)
  {
    int cx = x0 + 8;
    rect(px, cx - 3, y0 + 9, 6, 7, 3);            // shirt
    if (armsUp)
    {
      rect(px, cx - 5, y0 + 1, 2, 9, 7);
      rect(px, cx + 3, y0 + 1, 2, 9, 7);
      rect(px, cx - 2, y0, 4, 2, 5);              // the ball held up
    }
    else
    {
      rect(px, cx - 5, y0 + 9, 2, 5, 7);          // sleeves
      rect(px, cx + 3, y0 + 9, 2, 5, 7);
      rect(px, cx - 5, y0 + 14, 2, 1, 2);         // hands
      rect(px, cx + 3, y0 + 14, 2, 1, 2);
    }
    rect(px, cx - 3, y0 + 16, 6, 3, 11);          // shorts
    // Step 1 lifts the left leg and step 2 the right leg by two pixels, shortening the sock and
    // raising the boot; step 0 keeps both legs down.
    int lift0 = step == 1 ? 2 : 0, lift1 = step == 2 ? 2 : 0;
    rect(px, cx - 3, y0 + 19, 2, 3 - lift0, 13);  // socks
    rect(px, cx + 1, y0 + 19, 2, 3 - lift1, 13);
    rect(px, cx - 3, y0 + 22 - lift0, 2, 1, 1);   // boots
    rect(px, cx + 1, y0 + 22 - lift1, 2, 1, 1);
    head(px, cx, y0 + 5, k);
  }

  static void lying(byte[][] px, int x0, int y0, int k, boolean ball)
  {
    // Only the x part of the facing decides the side, so facings 0 and 4, whose x is 0, lie with
    // the head to the right.
    int dir = FACING[k][0] < 0 ? -1 : 1;
    int cx = x0 + 8;
    rect(px, cx - 4, y0 + 18, 8, 4, 3);
    // The legs go on the side opposite the head.
    rect(px, dir > 0 ? cx - 7 : cx + 4, y0 + 19, 3, 2, 13);
    head(px, cx + dir * 5, y0 + 19, k);
    if (ball)
      rect(px, cx + dir * 3 - 1, y0 + 22, 3, 2, 5);
  }

  static void head(byte[][] px, int cx, int cy, int k)
  {
    rect(px, cx - 2, cy - 3, 5, 6, 2);
    rect(px, cx - 2, cy - 4, 5, 2, 4);            // hair
    // Facings with an upward y cover the face area with hair, showing the back of the head.
    if (FACING[k][1] < 0)
      rect(px, cx - 2, cy - 3, 5, 4, 4);          // the back of the head
    // a dark mark on the side of the head the player faces
    set(px, cx + FACING[k][0] * 2, cy + (FACING[k][1] > 0 ? 1 : FACING[k][1] < 0 ? -3 : 0), 1);
  }

  static void rect(byte[][] px, int x, int y, int w, int h, int c)
  {
    for (int j = y; j < y + h; j++)
      for (int i = x; i < x + w; i++)
        set(px, i, j, c);
  }

  static void set(byte[][] px, int x, int y, int c)
  {
    // Pixels outside the whole sheet are dropped instead of throwing; a shape that crosses into a
    // neighbouring cell inside the sheet is still drawn there.
    if (y >= 0 && y < px.length && x >= 0 && x < px[0].length)
      px[y][x] = (byte)c;
  }

  // The pitch objects and their frame table: 0 goal posts, 1 their base, 2 touch-line flag,
  // 6..9 the ball in four spin phases, 10 the ball's ground marker, 11 a player's shadow.
  static byte[][] pitchSheet() throws IOException
  {
    // A 64 x 48 ARGB sheet. The table has room for 12 frames, but slots 3 to 5 are never passed to
    // frame, so they stay all zero.
    BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    short[] f = new short[1 + 6 * 12];
    f[0] = 12;
    // goal posts, 24 pixels apart as Projectile.checkTurn measures them
    g.setColor(Color.WHITE);
    g.fillRect(1, 0, 2, 40);
    g.fillRect(25, 0, 2, 40);
    g.fillRect(1, 26, 26, 2);
    // The posts frame covers 28 x 40 from (0, 0), with its point at (14, 39), the bottom middle.
    frame(f, 0, 0, 0, 28, 40, 14, 39);
    g.setColor(new Color(0x2040C0));
    g.fillRect(0, 41, 4, 6);
    g.fillRect(24, 41, 4, 6);
    frame(f, 1, 0, 41, 28, 6, 14, 5);
    g.setColor(Color.WHITE);
    g.fillRect(30, 0, 1, 10);
    g.setColor(Color.RED);
    g.fillRect(31, 0, 4, 3);
    frame(f, 2, 30, 0, 5, 10, 0, 9);
    for (int p = 0; p < 4; p++)
    {
      // Four 7 x 5 balls sit side by side from x 36, and the angle of the white line differs for
      // each phase.
      int x = 36 + p * 7;
      g.setColor(new Color(0x904818));
      g.fillOval(x, 0, 7, 5);
      g.setColor(Color.WHITE);
      if (p == 0)
        g.drawLine(x + 1, 2, x + 5, 2);
      else if (p == 1)
        g.drawLine(x + 2, 1, x + 4, 3);
      else if (p == 2)
        g.drawLine(x + 3, 1, x + 3, 3);
      else
        g.drawLine(x + 4, 1, x + 2, 3);
      frame(f, 6 + p, x, 0, 7, 5, 3, 2);
    }
    g.setColor(new Color(0x303010));
    g.fillOval(36, 8, 5, 3);
    frame(f, 10, 36, 8, 5, 3, 2, 1);
    // The shadow reuses the colour set for the ground marker.
    g.fillOval(42, 8, 10, 4);
    frame(f, 11, 42, 8, 10, 4, 5, 2);
    g.dispose();
    return new byte[][] {pngRgba(img), shorts(f)};
  }

  static void frame(short[] f, int n, int x, int y, int w, int h, int ox, int oy)
  {
    // Record n starts at 1 + 6 * n because short 0 holds the frame count.
    int b = 1 + 6 * n;
    f[b] = (short)x;
    f[b + 1] = (short)y;
    f[b + 2] = (short)w;
    f[b + 3] = (short)h;
    f[b + 4] = (short)ox;
    f[b + 5] = (short)oy;
  }

  // Placeholder splash images: 4 and 5 are shown on white, 6 on dark green.
  static byte[] splash(int n) throws IOException
  {
    // Areas the chosen design leaves unpainted stay fully transparent. n 0 and n 1 pick the first
    // two designs, and any other n draws the third.
    BufferedImage img = new BufferedImage(96, 64, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    if (n == 0)
    {
      g.setColor(new Color(0x2050A0));
      g.fillRoundRect(8, 8, 80, 48, 16, 16);
      g.setColor(Color.WHITE);
      g.fillOval(28, 18, 40, 28);
    }
    else if (n == 1)
    {
      g.setColor(new Color(0xA02020));
      g.fillRect(16, 16, 64, 32);
      g.setColor(new Color(0xF0C040));
      g.fillRect(24, 24, 48, 16);
    }
    else
    {
      g.setColor(new Color(0x904818));
      g.fillOval(16, 12, 64, 40);
      g.setColor(Color.WHITE);
      g.setStroke(new java.awt.BasicStroke(2));
      g.drawLine(30, 32, 66, 32);
      for (int x = 36; x <= 60; x += 8)
        g.drawLine(x, 28, x, 36);
    }
    g.dispose();
    return pngRgba(img);
  }

  // The font: a frame a character from ' ' to '_', white with a dark edge so it reads on any
  // background; each frame is as wide as its advance and 10 lines high.
  static byte[][] font() throws IOException
  {
    Font face = new Font("DejaVu Sans", Font.BOLD, 9);
    BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    FontMetrics fm = probe.createGraphics().getFontMetrics(face);
    int[] widths = new int[64];
    int total = 0;
    for (int i = 0; i < 64; i++)
    {
      // Slot i holds character 32 + i. The space gets a fixed width of 3, and every other
      // character its advance plus 1, so an advance of 6 gives a 7-pixel frame.
      widths[i] = i == 0 ? 3 : fm.charWidth((char)(32 + i)) + 1;
      total += widths[i];
    }
    // Glyphs are drawn into glyphs and the edged result is built in img, so the edge test reads
    // only the letter's own pixels, not edges already added.
    BufferedImage img = new BufferedImage(total, 10, BufferedImage.TYPE_INT_ARGB);
    BufferedImage glyphs = new BufferedImage(total, 10, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = glyphs.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    g.setFont(face);
    g.setColor(Color.WHITE);
    short[] f = new short[1 + 6 * 64];
    f[0] = 64;
    int x = 0;
    for (int i = 0; i < 64; i++)
    {
      // Each glyph is drawn one pixel in from its frame's left side, on baseline 8 of the 10 rows;
      // the space draws nothing.
      if (i > 0)
        g.drawString(String.valueOf((char)(32 + i)), x + 1, 8);
      frame(f, i, x, 0, widths[i], 10, 0, 0);
      x += widths[i];
    }
    g.dispose();
    // a dark edge round every lit pixel, kept inside each glyph's own frame
    x = 0;
    // A pixel with alpha above 0x80 becomes opaque white. An unlit pixel with such a pixel among
    // its eight neighbours becomes opaque black, and any other pixel stays transparent.
    for (int i = 0; i < 64; i++)
    {
      for (int px = x; px < x + widths[i]; px++)
        for (int py = 0; py < 10; py++)
        {
          if ((glyphs.getRGB(px, py) >>> 24) > 0x80)
            img.setRGB(px, py, 0xFFFFFFFF);
          else
            for (int dx = -1; dx <= 1; dx++)
              for (int dy = -1; dy <= 1; dy++)
              {
                int qx = px + dx, qy = py + dy;
                // Neighbours outside the current frame's columns are skipped, so one glyph's edge
                // never marks its neighbour.
                if (qx >= x && qx < x + widths[i] && qy >= 0 && qy < 10
                    && (glyphs.getRGB(qx, qy) >>> 24) > 0x80)
                  img.setRGB(px, py, 0xFF000000);
              }
        }
      x += widths[i];
    }
    return new byte[][] {pngRgba(img), shorts(f)};
  }

  // ---------------------------------------------------------------- PNG

  static int expand(int rgb12)
  {
    // Repeats each 4-bit channel into 8 bits by multiplying by 17: 0xFB8 gives 255, 187 and 136,
    // which is 0xFFBB88.
    return (rgb12 >> 8 & 15) * 17 << 16 | (rgb12 >> 4 & 15) * 17 << 8 | (rgb12 & 15) * 17;
  }

  // 4-bit indexed PNG with a 16-entry PLTE; index 0 is transparent.
  static byte[] png4(byte[][] px, int[] rgb) throws IOException
  {
    int h = px.length, w = px[0].length;
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    for (int y = 0; y < h; y++)
    {
      // PNG needs a filter-type byte before every scanline; 0 means no filter.
      raw.write(0);
      // Two pixels go in each byte, with the left one in the high nibble, and an odd width pads
      // the last low nibble with 0. A 160-pixel row takes 1 + 80 bytes.
      for (int x = 0; x < w; x += 2)
        raw.write(px[y][x] << 4 | (x + 1 < w ? px[y][x + 1] : 0));
    }
    ByteArrayOutputStream plte = new ByteArrayOutputStream();
    for (int i = 0; i < 16; i++)
    {
      plte.write(rgb[i] >> 16 & 255);
      plte.write(rgb[i] >> 8 & 255);
      plte.write(rgb[i] & 255);
    }
    // Bit depth 4 with colour type 3 (palette). The one-byte tRNS gives palette entry 0 alpha 0,
    // and PNG treats entries past its end as opaque.
    return png(w, h, 4, 3, raw.toByteArray(), plte.toByteArray(), new byte[] {0});
  }

  static byte[] pngRgba(BufferedImage img) throws IOException
  {
    int w = img.getWidth(), h = img.getHeight();
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    for (int y = 0; y < h; y++)
    {
      raw.write(0);
      for (int x = 0; x < w; x++)
      {
        // getRGB returns packed ARGB, but colour type 6 stores R, G, B, then A, so alpha is
        // written last.
        int c = img.getRGB(x, y);
        raw.write(c >> 16 & 255);
        raw.write(c >> 8 & 255);
        raw.write(c & 255);
        raw.write(c >>> 24);
      }
    }
    return png(w, h, 8, 6, raw.toByteArray(), null, null);
  }

  static byte[] png(int w, int h, int depth, int colourType, byte[] raw, byte[] plte, byte[] trns)
      throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The fixed eight-byte signature that opens every PNG.
    out.write(new byte[] {(byte)137, 80, 78, 71, 13, 10, 26, 10});
    ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(ihdr);
    d.writeInt(w);
    d.writeInt(h);
    // IHDR ends with the compression, filter and interlace methods, all 0.
    d.write(new byte[] {(byte)depth, (byte)colourType, 0, 0, 0});
    chunk(out, "IHDR", ihdr.toByteArray());
    // The chunks follow the order PNG requires: IHDR, then PLTE and tRNS when given, then IDAT and
    // IEND.
    if (plte != null)
      chunk(out, "PLTE", plte);
    if (trns != null)
      chunk(out, "tRNS", trns);
    ByteArrayOutputStream z = new ByteArrayOutputStream();
    // DeflaterOutputStream writes a zlib stream, which is what IDAT holds; close must come before
    // z is read so that the final block is flushed.
    DeflaterOutputStream def = new DeflaterOutputStream(z);
    def.write(raw);
    def.close();
    chunk(out, "IDAT", z.toByteArray());
    chunk(out, "IEND", new byte[0]);
    return out.toByteArray();
  }

  static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException
  {
    DataOutputStream d = new DataOutputStream(out);
    // Each chunk is the big-endian length of the data alone, the four-letter type, the data, and
    // then a CRC-32 over the type and data.
    d.writeInt(data.length);
    byte[] t = type.getBytes("US-ASCII");
    d.write(t);
    d.write(data);
    CRC32 crc = new CRC32();
    crc.update(t);
    crc.update(data);
    d.writeInt((int)crc.getValue());
  }

  static short[] toShorts(int[] v)
  {
    // Narrowing keeps the low 16 bits, which the 12-bit colours fit within.
    short[] s = new short[v.length];
    for (int i = 0; i < v.length; i++)
      s[i] = (short)v[i];
    return s;
  }

  static byte[] shorts(short[] s) throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    // DataOutputStream writes two big-endian bytes per value, so n shorts give 2n bytes.
    for (int i = 0; i < s.length; i++)
      d.writeShort(s[i]);
    return b.toByteArray();
  }
}
