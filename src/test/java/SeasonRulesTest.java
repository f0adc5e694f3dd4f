/*
 * Checks the pages outside a match with the loop parked on the main menu. Menu pages are built
 * directly as OptionPicker objects and fed single keys through Phone.poll. The season screen's
 * dispatch and Phone.keyTick drive its page changes. Keys are GameCanvas's codes, which Phone
 * turns into bits of the engine's key snapshot. The tests share SeasonScreen statics, and those
 * that open tournament pages go back to page 0 before they end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the pages outside a match rest on, run tick by tick with the game loop parked. */
public class SeasonRulesTest
{
  // GameCanvas's key codes
  private static final int LEFT = 1, RIGHT = 2, UP = 3, DOWN = 4, FIRE = 5, RIGHT_SOFT = 10,
      LEFT_SOFT = 11;

  /**
   * The screen current when the loop was parked; tests call its dispatch and tournament methods
   * directly.
   */
  private static SeasonScreen season;

  @BeforeClass
  public static void startThePhone()
  {
    Phone.start();
    Phone.waitForPage(0);
    Phone.hold();
    season = (SeasonScreen)GameScreen.current;
  }

  @Test
  public void upAndDownWrapAndStepOverLabels()
  {
    // Rows whose first value is 1 are labels. Down from row 0 skips rows 1 and 2 to row 3, and
    // both ends wrap.
    GameMenu page = new OptionPicker(40, new short[][] {
        {3, -1, 82, 82, 110, 1}, {1, -1, 0, 0, 0, 0}, {1, 43, 0, 0, 0, 0}, {0, 48, 7, 0, 0, 0}},
        0, 21, 48);
    Phone.poll(page, DOWN);
    assertEquals("labels are stepped over", 3, page.selected);
    Phone.poll(page, DOWN);
    assertEquals("past the end to the top", 0, page.selected);
    Phone.poll(page, UP);
    assertEquals("past the top to the end", 3, page.selected);
    Phone.poll(page, UP);
    assertEquals(0, page.selected);

    // A wrap upward from row 0 still lands on the last row even though it is a label.
    GameMenu labelLast = new OptionPicker(5, new short[][] {{0, 10, 21, 0, 0, 0}, {1, 43, 0, 0, 0, 0}},
        0, -1, 19);
    Phone.poll(labelLast, UP);
    assertEquals("a wrap takes the row it reaches", 1, labelLast.selected);
  }

  @Test
  public void valuesWrapAndTheTwoTeamsStayApart()
  {
    // The row's value (index 2) runs from 15 to 17 (indexes 3 and 4). Left from 15 wraps to 17,
    // and right from 17 wraps to 15.
    GameMenu options = new OptionPicker(49, new short[][] {{3, -1, 15, 15, 17, 1}}, 1024, 5, -1);
    Phone.poll(options, LEFT);
    assertEquals(17, options.items[0][2]);
    Phone.poll(options, RIGHT);
    assertEquals(15, options.items[0][2]);

    // Two team rows hold 86 and 87 in the range 82 to 110. Flag 512 keeps them apart, so right
    // from 86 skips 87 to 88. With flag 0 it reaches 87.
    short[][] teams = {{3, -1, 86, 82, 110, 1}, {1, 43, 0, 0, 0, 0}, {3, -1, 87, 82, 110, 1}};
    GameMenu apart = new OptionPicker(40, teams, 512, 21, 48);
    Phone.poll(apart, RIGHT);
    assertEquals("the other side's team is skipped", 88, apart.items[0][2]);
    GameMenu free = new OptionPicker(40, teams, 0, 21, 48);
    Phone.poll(free, RIGHT);
    assertEquals(87, free.items[0][2]);
  }

  @Test
  public void softKeysAndFireAnswerOnlyWithALabel()
  {
    // With -1 for the last two arguments no key answers. With 21 and 19, the left soft key gives
    // 998, fire on row 0 gives its op 21, and the right soft key on row 1 gives 999.
    short[][] rows = {{0, 10, 21, 0, 0, 0}, {3, -1, 2, 1, 2, 1}};
    GameMenu bare = new OptionPicker(5, rows, 0, -1, -1);
    assertEquals(-1, Phone.poll(bare, LEFT_SOFT));
    assertEquals(-1, Phone.poll(bare, FIRE));
    assertEquals(-1, Phone.poll(bare, RIGHT_SOFT));

    GameMenu page = new OptionPicker(5, rows, 0, 21, 19);
    assertEquals("back", 998, Phone.poll(page, LEFT_SOFT));
    assertEquals("a row's own op", 21, Phone.poll(page, FIRE));
    Phone.poll(page, DOWN);
    assertEquals("select", 999, Phone.poll(page, RIGHT_SOFT));
  }

  @Test
  public void tournamentsDrawTheirRoundsAndKeepTheBestRecord()
  {
    // startValues is read by reflection as the live array, so writing start[0] changes what
    // setOrder draws.
    byte[] start = (byte[])Phone.field(SeasonScreen.class, "startValues");
    start[0] = 8;
    season.setOrder(0);
    byte[] bronze = {11, 19, 21, 3};
    // The static roundIndex itself is the loop variable, so each pass moves the round that
    // currentOutcome and isLastRound read. Order 0 gives four rounds, and order 3 five.
    for (SeasonScreen.roundIndex = 0; SeasonScreen.roundIndex < 4; SeasonScreen.roundIndex++)
    {
      assertFalse(season.isLastRound());
      assertEquals(bronze[SeasonScreen.roundIndex], season.currentOutcome());
    }
    assertTrue(season.isLastRound());

    start[0] = 6;
    season.setOrder(3);
    byte[] grand = {18, 10, 9, 4, 27};
    for (SeasonScreen.roundIndex = 0; SeasonScreen.roundIndex < 5; SeasonScreen.roundIndex++)
      assertEquals("five rounds", grand[SeasonScreen.roundIndex], season.currentOutcome());
    assertTrue(season.isLastRound());

    season.setOrder(0);
    // Of 3-1, 1-1, 0-5 and 7-0 only two are wins. The fifth result, 9-0, lies beyond order 0's
    // four rounds and is not counted.
    int[][] results = {{3, 1}, {1, 1}, {0, 5}, {7, 0}, {9, 0}};
    for (int i = 0; i < 5; i++)
      SeasonScreen.scores[i] = results[i];
    assertEquals("wins only, four rounds", 2, season.countWins());

    // Dispatch 97 at step 7 shows page 11 and keeps the higher of the stored record and this run's
    // 2. Stored -1 becomes 2, 3 stays 3, 2 stays 2, and 1 becomes 2.
    int[] stored = {-1, 3, 2, 1};
    int[] kept = {2, 3, 2, 2};
    for (int i = 0; i < stored.length; i++)
    {
      SeasonScreen.bestRecords[0] = (byte)stored[i];
      SeasonScreen.tableIndex = 1;
      SeasonScreen.tableStep = 7;
      season.dispatch(97);
      assertEquals(11, Phone.page());
      assertEquals("stored " + stored[i], kept[i], SeasonScreen.bestRecords[0]);
    }
    // Back to page 0 for the next test.
    season.dispatch(0);
  }

  @Test
  public void theLastResultShownAgainKeepsItsScore()
  {
    // Order 3, round index 4 and a 6-2 score are set, and dispatch 97 at step 6 shows result page
    // 9. Shown twice, as after a resume, the round index ends at 5, and round 4 keeps the home
    // score 6.
    season.setOrder(3);
    SeasonScreen.tableIndex = 1;
    SeasonScreen.roundIndex = 4;
    SeasonScreen.playoffStarted = false;
    SeasonScreen.roundScores[0] = 6;
    SeasonScreen.roundScores[1] = 2;
    for (int shown = 0; shown < 2; shown++)
    {
      SeasonScreen.tableStep = 6;
      season.dispatch(97);
      assertEquals("the result page", 9, Phone.page());
    }
    assertEquals("shown again after a resume", 5, SeasonScreen.roundIndex);
    assertEquals(6, SeasonScreen.scores[4][0]);
    SeasonScreen.tableIndex = -1;
    season.dispatch(0);
  }

  @Test
  public void backStepsTwoPagesWithItsExceptions()
  {
    // Dispatch 21 opens page 5. The left soft key there leaves the tournament for page 0 with
    // table index -1.
    season.dispatch(21);
    assertEquals(5, Phone.page());
    Phone.keyTick(LEFT_SOFT);
    assertEquals("below the first step the sequence is left", 0, Phone.page());
    assertEquals(-1, SeasonScreen.tableIndex);

    // From dispatch 22 the right soft key reaches page 2, and back re-shows page 6. Forward again
    // reaches the fixtures, page 10, whose back returns to the choice on page 2.
    season.dispatch(22);
    Phone.keyTick(RIGHT_SOFT);
    assertEquals(2, Phone.page());
    Phone.keyTick(LEFT_SOFT);
    assertEquals("two steps back re-shows the page before", 6, Phone.page());
    Phone.keyTick(RIGHT_SOFT);
    Phone.keyTick(FIRE);
    assertEquals(10, Phone.page());
    Phone.keyTick(LEFT_SOFT);
    assertEquals("the first round's fixtures go back to the choice", 2, Phone.page());

    // Fire and the right soft key reach page 8. Its left soft key opens the pause menu (page 19),
    // and fire there continues on page 8 with the table and step unchanged.
    Phone.keyTick(FIRE);
    Phone.keyTick(RIGHT_SOFT);
    assertEquals(8, Phone.page());
    int step = SeasonScreen.tableStep;
    Phone.keyTick(LEFT_SOFT);
    assertEquals("the pause menu", 19, Phone.page());
    Phone.keyTick(FIRE);
    assertEquals("continue", 8, Phone.page());
    assertEquals(1, SeasonScreen.tableIndex);
    assertEquals(step, SeasonScreen.tableStep);

    // Save-and-leave first asks on page 201; fire there answers no and returns to page 8 at the
    // same step.
    Phone.keyTick(LEFT_SOFT);
    Phone.keyTick(DOWN);
    Phone.keyTick(FIRE);
    assertEquals("save and leave asks first", 201, Phone.page());
    Phone.keyTick(FIRE);
    assertEquals("no: the same page", 8, Phone.page());
    assertEquals(step, SeasonScreen.tableStep);

    // Up from continue reaches quit, which ends the tournament on page 0 with table index -1.
    Phone.keyTick(LEFT_SOFT);
    Phone.keyTick(UP);
    Phone.keyTick(FIRE);
    assertEquals("quit", 0, Phone.page());
    assertEquals(-1, SeasonScreen.tableIndex);
  }
}
