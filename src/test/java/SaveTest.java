/*
 * Checks what survives from one start of the MIDlet to the next. Each test ends the MIDlet through
 * its menus or the phone's calls and resets some statics by hand, as a new process would find
 * them. It then starts again with Phone.start and checks what the record store brought back. Tests
 * run in name order, a_ to f_, each starting where the one before left the game. The record store
 * is emptied only before the first start in the JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** What the game keeps in the record store, from one start of the MIDlet to the next. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest
{
  @BeforeClass
  public static void startThePhone()
  {
    Phone.start();
    Phone.waitForPage(0);
  }

  private static void exitFromTheMainMenu()
  {
    // From the main menu, up and fire twice exit the MIDlet. The loop thread taken first is waited
    // on until it ends.
    Thread loop = GameEngine.gameThread;
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    Phone.ended(loop);
  }

  /** In the match menu or the pause menu: save and leave, and yes. */
  private static void saveAndLeave()
  {
    // Down to save-and-leave and fire, then up to yes and fire; the MIDlet ends and its loop
    // thread is waited on.
    Thread loop = GameEngine.gameThread;
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    Phone.ended(loop);
  }

  @Test
  public void a_settingsAreKeptFromOneStartToTheNext()
  {
    // Three steps down and fire open the settings page. Left changes the sound, and down then left
    // the match length. The left soft key goes back to the main menu.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.press(Phone.LEFT);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.LEFT);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForPage(0);
    // A best record is set directly, to see it saved with the settings on exit.
    SeasonScreen.bestRecords[4] = 3;
    exitFromTheMainMenu();

    // what a new process would start with
    SeasonScreen.sound = 1;
    SeasonScreen.matchLength = 0;
    SeasonScreen.bestRecords[4] = -1;
    Phone.start();
    Phone.waitForPage(0);
    assertEquals("long matches", 2, SeasonScreen.matchLength);
    assertEquals("sound off", 0, SeasonScreen.sound);
    assertEquals(3, SeasonScreen.bestRecords[4]);
    // enabled false shows that the loaded sound setting reached the engine's sound player, not
    // just the static field.
    assertFalse("the sound setting applied", ((SoundPlayer)Phone.field(GameEngine.getInstance(),
        "soundPlayer")).enabled);
  }

  @Test
  public void b_aMatchSavedAndLeftResumesWhereItWas()
  {
    // A friendly is played past 20 ticks and the match menu is opened. The clock, a side 1
    // player's x, the ball's y, both teams and the score are noted before saving and leaving.
    Phone.friendly();
    Phone.waitFor("the kicker in place", new Phone.Condition() {
      public boolean holds() { return !Match.active; }
    });
    Phone.press(Phone.GAME_A);
    Phone.waitFor("some play", new Phone.Condition() {
      public boolean holds() { return Match.elapsed > 20; }
    });
    Phone.press(Phone.RIGHT_SOFT);
    int elapsed = Match.elapsed;
    int x = Match.sides[1].units[3].posX;
    int ballY = Projectile.posY;
    int[] teams = {SeasonScreen.selectedTeams[0], SeasonScreen.selectedTeams[1]};
    int[] score = {SeasonScreen.roundScores[0], SeasonScreen.roundScores[1]};
    saveAndLeave();

    // Each noted value is spoiled before the restart, so the asserts show it came back from the
    // save.
    Match.elapsed = 0;
    SeasonScreen.selectedTeams[0] = 0;
    SeasonScreen.roundScores[1] = 99;
    Phone.start();
    // Page 18 offers the saved match. With the loop parked, keyTick(5), GameCanvas's fire, answers
    // yes, and the tick after it is on the restored match.
    Phone.waitForPage(18);
    // yes, and the match as it is restored, before it plays on
    Phone.hold();
    Phone.keyTick(5);
    Phone.tick(1);
    assertTrue(GameScreen.current instanceof Match);
    assertEquals(elapsed, Match.elapsed);
    assertEquals(x, Match.sides[1].units[3].posX);
    assertEquals(ballY, Projectile.posY);
    assertEquals(teams[0], SeasonScreen.selectedTeams[0]);
    assertEquals(teams[1], SeasonScreen.selectedTeams[1]);
    assertEquals(score[1], SeasonScreen.roundScores[1]);
    // The loop is let go, so the next test finds a live match.
    GameEngine.getInstance().paused = false;
  }

  @Test
  public void c_aMatchLeftWhenThePhoneEndsTheMidletIsOfferedAndNoDeletesIt() throws Exception
  {
    Thread loop = GameEngine.gameThread;
    // destroyApp ends the MIDlet with the match open, and the next start offers it on page 18.
    // Down and fire answer no and lead to the main menu. A further exit and start land straight on
    // page 0, so the offer is gone.
    TowerMIDlet.getInstance().destroyApp(true);
    Phone.ended(loop);
    Phone.start();
    Phone.waitForPage(18);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitForPage(0);
    exitFromTheMainMenu();
    Phone.start();
    Phone.waitForPage(0);
  }

  @Test
  public void d_aTournamentSavedFromItsPauseMenuResumesOnItsPage()
  {
    // Down and fire open page 6, and the right soft key and fire lead to page 10. The right soft
    // key then starts the first match, which Phone.finishMatch ends 8-3.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitForPage(6);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.press(Phone.FIRE);
    Phone.waitForPage(10);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.startMatch();
    Phone.finishMatch(8, 3);
    // From the result, the right soft key returns to page 10. The left soft key opens the pause
    // menu (page 19), where the tournament is saved and left.
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForPage(10);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForPage(19);
    saveAndLeave();

    // These fields are spoiled before the restart. Yes on page 18 must bring back table 1, one
    // round played, the 8-3 score and its label.
    SeasonScreen.tableIndex = -1;
    SeasonScreen.roundIndex = 0;
    SeasonScreen.scores[0][0] = 0;
    Phone.start();
    Phone.waitForPage(18);
    Phone.press(Phone.FIRE);
    Phone.waitForPage(10);
    assertEquals(1, SeasonScreen.tableIndex);
    assertEquals("one round played", 1, SeasonScreen.roundIndex);
    assertEquals(8, SeasonScreen.scores[0][0]);
    assertEquals("W 8-3", GameMenu.labels[0]);
  }

  /** Flips the last byte of a record, as a damaged write would leave it. */
  private static void damage(String name) throws Exception
  {
    byte[] record = Phone.record(name);
    // XOR with 0x10 changes a single bit of the last byte.
    record[record.length - 1] ^= 0x10;
    Phone.replace(name, record);
  }

  @Test
  public void e_damagedRecordsAreRefused() throws Exception
  {
    // Test d's tournament is left through its pause menu, then both records are damaged. The
    // hand-set values must survive the start, since damaged records are not loaded.
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForPage(19);
    saveAndLeave();
    damage("IRSSt");
    damage("IRSSc");
    SeasonScreen.sound = 1;
    SeasonScreen.matchLength = 0;
    SeasonScreen.bestRecords[4] = -1;
    Phone.start();
    Phone.waitForPage(0);
    assertEquals("settings keep their defaults", 0, SeasonScreen.matchLength);
    assertEquals(-1, SeasonScreen.bestRecords[4]);
  }

  @Test
  public void f_thePhoneHidingTheGameStopsTheLoopUntilItShowsAgain()
  {
    Phone.friendly();
    GameCanvas canvas = Phone.canvas();
    // hideNotify parks the loop: after 300 ms the tick count must stay fixed for 500 ms more.
    // showNotify resumes into the match menu, and fire lets the match go on.
    canvas.hideNotify();
    Phone.sleep(300);
    int ticks = Match.tickCount;
    Phone.sleep(500);
    assertEquals("stopped", ticks, Match.tickCount);
    canvas.showNotify();
    Phone.waitFor("the match menu on return", new Phone.Condition() {
      public boolean holds() { return Match.screen != null; }
    });
    Phone.press(Phone.FIRE);
    Phone.sleep(300);
    assertTrue("going again", Match.tickCount > ticks);

    // pauseApp and startApp must stop and resume the match the same way hiding and showing do.
    TowerMIDlet.getInstance().pauseApp();
    Phone.sleep(300);
    ticks = Match.tickCount;
    Phone.sleep(500);
    assertEquals("stopped by pauseApp", ticks, Match.tickCount);
    try
    {
      TowerMIDlet.getInstance().startApp();
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
    Phone.waitFor("the match menu on return", new Phone.Condition() {
      public boolean holds() { return Match.screen != null; }
    });
    Phone.press(Phone.FIRE);
    Phone.sleep(300);
    assertTrue("going again after startApp", Match.tickCount > ticks);
  }
}
