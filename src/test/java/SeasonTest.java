/*
 * Plays the running game's menus with key presses through Phone, checking page numbers and the
 * static state of SeasonScreen, GameMenu and Match after each step. The MIDlet is started once for
 * the whole class, and the tests run in name order. Each test ends back on page 0, so later tests
 * build on earlier ones. The options set in b give the match length and the silence checked in c.
 * The records row shown empty in a later holds the wins from d. f ends the MIDlet, so it must run
 * last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.nokia.mid.sound.Sound;

/** The pages outside a match, played through the started MIDlet in the order a user might. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SeasonTest
{
  @BeforeClass
  public static void startThePhone()
  {
    Phone.start();
    Phone.waitForPage(0);
  }

  /**
   * Presses DOWN row times, then FIRE. Rows are counted from the top, so this relies on the main
   * menu opening with its first row selected; menuRow(2) opens the third row.
   */
  private static void menuRow(int row)
  {
    for (int i = 0; i < row; i++)
      Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
  }

  @Test
  public void a_recordsShowTheBestWinsAndTheCodeUnlocksTheSkip()
  {
    menuRow(2);
    assertEquals(15, Phone.page());
    assertEquals("no record yet", "-", GameMenu.labels[1]);
    int[] code = {Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.UP, Phone.DOWN, Phone.RIGHT};
    for (int i = 0; i < code.length; i++)
    {
      // The flag is checked before every press, so it must stay off until the sixth key completes
      // the sequence.
      assertFalse(SeasonScreen.cheatUnlocked);
      Phone.press(code[i]);
    }
    assertTrue(SeasonScreen.cheatUnlocked);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForPage(0);
  }

  @Test
  public void b_optionsSetTheMatchLengthAndSound()
  {
    menuRow(3);
    assertEquals(3, Phone.page());
    // The asserts after leaving the page show that these presses leave matchLength at 1 and sound
    // at 0, and test c depends on both values.
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.LEFT);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForPage(0);
    assertEquals("medium", 1, SeasonScreen.matchLength);
    assertEquals("sound off", 0, SeasonScreen.sound);
  }

  @Test
  public void c_aFriendlyBetweenTheChosenTeamsEndsOnTheResultPage()
  {
    Phone.press(Phone.FIRE);
    Phone.waitForPage(5);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.RIGHT);
    Phone.startMatch();
    assertEquals(5, SeasonScreen.selectedTeams[0]);
    assertEquals(15, SeasonScreen.selectedTeams[1]);
    // The 360 ticks follow from matchLength 1, which test b set.
    assertEquals("the length chosen in the options", 360, Match.tickLength);

    Phone.waitFor("the kicker in place", new Phone.Condition() {
      public boolean holds() { return !Match.active; }
    });
    // Comparing Sound.played before and after the kick shows that no clip starts while sound is 0.
    int sounds = Sound.played;
    Phone.press(Phone.GAME_A);
    Phone.waitFor("the kick", new Phone.Condition() {
      public boolean holds() { return Match.ready; }
    });
    assertEquals("no sound with sound off", sounds, Sound.played);
    Phone.press(Phone.LEFT_SOFT);
    // With tickLength 360 the bound is 360 * 10 - 1 = 3599, so the soft key must push elapsed at
    // least that far.
    assertTrue("the clock skips to full time", Match.elapsed >= Match.tickLength * 10 - 1);

    Phone.finishMatch(12, 7);
    assertEquals("result", 9, Phone.page());
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForPage(0);
  }

  @Test
  public void d_aTournamentRunsItsRoundsAndKeepsTheBestRecord()
  {
    menuRow(1);
    Phone.waitForPage(6);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForPage(2);
    Phone.press(Phone.FIRE);
    Phone.waitForPage(10);
    // The page is then left and entered again, so the round loop below starts from a second entry
    // to page 10.
    assertEquals("your team is not drawn", 3, SeasonScreen.orderTable[0][4]);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForPage(2);
    Phone.press(Phone.FIRE);
    Phone.waitForPage(10);
    // The user's score comes first. 10-0 and 24-3 are wins, 0-5 is a loss and 7-7 a draw, which
    // gives the two wins checked below; labels are read for the first three rounds only.
    int[][] results = {{10, 0}, {0, 5}, {7, 7}, {24, 3}};
    for (int round = 0; round < 4; round++)
    {
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitForPage(8);
      assertEquals(5, SeasonScreen.selectedTeams[0]);
      // The opponent expected in each round, in order.
      assertEquals(new byte[] {19, 21, 8, 3}[round], SeasonScreen.selectedTeams[1]);
      if (round == 1)
      {
        // the pause menu and back to the same page
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForPage(19);
        Phone.press(Phone.FIRE);
        Phone.waitForPage(8);
      }
      Phone.startMatch();
      Phone.finishMatch(results[round][0], results[round][1]);
      assertEquals(9, Phone.page());
      Phone.press(Phone.RIGHT_SOFT);
      // Rounds 0 to 2 return to page 10, and the fourth ends on page 11; roundIndex counts each
      // finished round.
      Phone.waitForPage(round < 3 ? 10 : 11);
      assertEquals(round + 1, SeasonScreen.roundIndex);
    }
    assertEquals("W 10-0", GameMenu.labels[0]);
    assertEquals("L 0-5", GameMenu.labels[1]);
    assertEquals("D 7-7", GameMenu.labels[2]);
    assertEquals("two wins kept", 2, SeasonScreen.bestRecords[0]);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForPage(0);
    menuRow(2);
    // The records row that read "-" in test a now shows the two wins kept.
    assertEquals("2", GameMenu.labels[1]);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForPage(0);
  }

  @Test
  public void e_helpShowsItsTopicsAndScrolls()
  {
    menuRow(4);
    assertEquals(1, Phone.page());
    Phone.press(Phone.FIRE);
    Phone.waitForPage(28);
    // The page object is fetched by its field name and kept, so that its scrollOffset can be read
    // after each key.
    GameMenu page = (GameMenu)Phone.field(GameScreen.current, "currentPage");
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    assertEquals(2, Phone.field(page, "scrollOffset"));
    Phone.press(Phone.UP);
    assertEquals(1, Phone.field(page, "scrollOffset"));
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForPage(1);
    // Four DOWN presses on page 1, then FIRE, open page 33.
    for (int i = 0; i < 4; i++)
      Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    Phone.waitForPage(33);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForPage(1);
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForPage(0);
  }

  @Test
  public void f_exitAsksFirstThenEndsTheMidlet()
  {
    // The loop thread is taken before exit so it can still be handed to Phone.ended once the
    // MIDlet has stopped.
    Thread loop = GameEngine.gameThread;
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    Phone.waitForPage(200);
    // FIRE straight away on page 200 returns to page 0; only UP before FIRE ends the MIDlet.
    Phone.press(Phone.FIRE);
    Phone.waitForPage(0);
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    Phone.waitForPage(200);
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    Phone.ended(loop);
    assertNull(GameScreen.current);
  }
}
