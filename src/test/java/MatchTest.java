/*
 * Plays a friendly in MicroEmulator with the game loop running, pressing keys through Phone and
 * polling the static fields the loop changes. Class setup starts the MIDlet and goes from the main
 * menu into a match. The two tests run in name order on that one match, so the menu test finds the
 * match the kick-off test set going.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.nokia.mid.sound.Sound;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest
{
  @BeforeClass
  public static void startAFriendly()
  {
    Phone.start();
    Phone.friendly();
  }

  @Test
  public void kickOffStartsTheClockAndThePlayers()
  {
    // Match.active drops once the kicker is in place. At that point the clock must still read 0
    // and the ball must not yet be in play.
    Phone.waitFor("the kicker in place", new Phone.Condition() {
      public boolean holds() { return !Match.active; }
    });
    assertEquals(0, Match.elapsed);
    assertFalse(Match.ready);
    int ballY = Projectile.posY;
    // Side 1's seven x positions are kept so that, after the kick-off, the players that moved can
    // be counted.
    int[] x = new int[7];
    for (int i = 0; i < 7; i++)
      x[i] = Match.sides[1].units[i].posX;

    int sounds = Sound.played;
    // GAME_A kicks off. Waiting for more than 10 elapsed ticks leaves time for the kick's sound,
    // the ball and the players to move.
    Phone.press(Phone.GAME_A);
    Phone.waitFor("the clock", new Phone.Condition() {
      public boolean holds() { return Match.elapsed > 10; }
    });
    assertTrue("the ball is in play", Match.ready);
    assertTrue("the kick sounds", Sound.played > sounds);
    assertTrue("the ball moved", Projectile.posY != ballY);
    int moved = 0;
    for (int i = 0; i < 7; i++)
      if (Match.sides[1].units[i].posX != x[i])
        moved++;
    assertTrue("the other side runs", moved > 0);
  }

  @Test
  public void theMatchMenuContinuesHelpsSetsTheSoundAndQuits()
  {
    // The right soft key opens the match menu, and the elapsed count staying the same over 300 ms
    // shows the clock stops under it.
    Phone.press(Phone.RIGHT_SOFT);
    assertTrue("the menu", Match.screen != null);
    int elapsed = Match.elapsed;
    Phone.sleep(300);
    assertEquals("the match waits", elapsed, Match.elapsed);
    Phone.press(Phone.FIRE);
    assertTrue("continue", Match.screen == null);

    Phone.press(Phone.RIGHT_SOFT);
    // Three steps down, then fire, open help: screenState 1 is the topic list and 2 a help page.
    // Each left soft key steps back one level, ending at 0, the menu.
    for (int i = 0; i < 3; i++)
      Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertEquals("help topics", 1, Match.screenState);
    Phone.press(Phone.FIRE);
    assertEquals("a help page", 2, Match.screenState);
    Phone.press(Phone.LEFT_SOFT);
    assertEquals(1, Match.screenState);
    Phone.press(Phone.LEFT_SOFT);
    assertEquals("back to the menu", 0, Match.screenState);

    // Up to the sound row, left to switch it off, then fire: the sound setting becomes 0 and the
    // menu stays open.
    Phone.press(Phone.UP);
    Phone.press(Phone.LEFT);
    Phone.press(Phone.FIRE);
    assertEquals("sound off", 0, SeasonScreen.sound);
    assertTrue(Match.screen != null);

    // Two more steps up reach quit, which leaves for the main menu (page 0) and resets the table
    // index to -1.
    Phone.press(Phone.UP);
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    Phone.waitForPage(0);
    assertEquals(-1, SeasonScreen.tableIndex);
  }
}
