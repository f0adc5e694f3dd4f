/*
 * Checks the engine's save buffer and record format directly, with the loop parked on the main
 * menu. Each test fills a buffer with initSaveBuffer and the write calls, then stores it as "test"
 * with writeSaveData. It loads the record back with loadSaveData and reads the fields in the order
 * they were written. Records are altered through Phone.record and Phone.replace to see which ones
 * the loader refuses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the game's save records: header, version, checksum, size and field order. */
public class SaveFormatTest
{
  /**
   * The engine's one save buffer, used by the tests in turn, each starting with initSaveBuffer.
   */
  private static GameEngine engine;

  @BeforeClass
  public static void startThePhone()
  {
    Phone.start();
    Phone.waitForPage(0);
    Phone.hold();
    engine = GameEngine.getInstance();
  }

  @Test
  public void aRecordMustHaveItsHeaderVersionAndChecksum() throws Exception
  {
    // An 8-byte buffer holding one int gives an 8-byte record, and the int reads back as 123456.
    engine.initSaveBuffer(8);
    engine.writeInt(123456);
    assertTrue(engine.writeSaveData("test"));
    assertTrue(engine.loadSaveData("test"));
    assertEquals(123456, engine.readInt());
    byte[] good = Phone.record("test");
    assertEquals(8, good.length);

    byte[] data = (byte[])good.clone();
    // Flipping one bit of byte 5 alone makes the load fail.
    data[5] ^= 1;
    Phone.replace("test", data);
    assertFalse("a changed byte", engine.loadSaveData("test"));

    data = (byte[])good.clone();
    // Byte 0 takes the same XOR change as byte 1 ('T' to 'X'), keeping the checksum matching, so
    // only the header is wrong.
    data[1] = 'X';
    data[0] ^= 'X' ^ 'T';
    Phone.replace("test", data);
    assertFalse("another header", engine.loadSaveData("test"));

    data = (byte[])good.clone();
    // Byte 3 goes from version 40 to 41, balanced in byte 0 the same way, so only the version is
    // wrong.
    data[3] = 41;
    data[0] ^= 41 ^ 40;
    Phone.replace("test", data);
    assertFalse("another version", engine.loadSaveData("test"));

    Phone.replace("test", good);
    assertTrue(engine.loadSaveData("test"));
    // Once the record is deleted, the load fails.
    engine.deleteSaveData("test");
    assertFalse("no record", engine.loadSaveData("test"));
  }

  @Test
  public void writesPastTheBufferAreDropped() throws Exception
  {
    // Seven bytes hold the short and only part of the int, and the record stays 7 bytes. The short
    // reads back as -2, and the next byte is 1, the high byte of 0x01020304, so the int was
    // written high byte first.
    engine.initSaveBuffer(7);
    engine.writeShort((short)-2);
    engine.writeInt(0x01020304);
    engine.writeSaveData("test");
    assertEquals(7, Phone.record("test").length);
    assertTrue(engine.loadSaveData("test"));
    assertEquals(-2, engine.readShort());
    assertEquals(1, engine.readByte());
    engine.deleteSaveData("test");
  }

  @Test
  public void progressReadsBackInTheOrderItIsWritten()
  {
    // Each progress field gets a value unlike its reset value and is saved with the resumable flag
    // true, then reset before the load. A passing assert therefore proves the value came from the
    // record.
    SeasonScreen.tableIndex = 1;
    SeasonScreen.tableStep = 5;
    SeasonScreen.orderIndex = 3;
    SeasonScreen.roundIndex = 2;
    SeasonScreen.scores[1][1] = 17;
    SeasonScreen.selectedTeams[1] = 27;
    SeasonScreen.roundCounts[0] = 4;
    SeasonScreen.ranks[1] = 3;
    SeasonScreen.digit100Row[1][6] = 7;
    engine.initSaveBuffer(2700);
    SeasonScreen.saveProgress(true);
    engine.writeSaveData("test");

    SeasonScreen.tableIndex = -1;
    SeasonScreen.tableStep = 0;
    SeasonScreen.orderIndex = -1;
    SeasonScreen.roundIndex = 0;
    SeasonScreen.scores[1][1] = 0;
    SeasonScreen.selectedTeams[1] = 0;
    SeasonScreen.roundCounts[0] = 0;
    SeasonScreen.ranks[1] = 0;
    SeasonScreen.digit100Row[1][6] = 0;
    assertTrue(engine.loadSaveData("test"));
    // saveProgress writes the flag ahead of the progress, so the caller reads it before
    // loadProgress reads the rest.
    assertTrue("the resumable flag first", engine.readBoolean());
    SeasonScreen.loadProgress();
    assertEquals(1, SeasonScreen.tableIndex);
    assertEquals(5, SeasonScreen.tableStep);
    assertEquals(3, SeasonScreen.orderIndex);
    assertEquals(2, SeasonScreen.roundIndex);
    assertEquals(17, SeasonScreen.scores[1][1]);
    assertEquals(27, SeasonScreen.selectedTeams[1]);
    assertEquals(4, SeasonScreen.roundCounts[0]);
    assertEquals(3, SeasonScreen.ranks[1]);
    assertEquals(7, SeasonScreen.digit100Row[1][6]);
    // The buffer and the record are cleared so later tests start without them.
    engine.clearSaveBuffer();
    engine.deleteSaveData("test");
  }
}
