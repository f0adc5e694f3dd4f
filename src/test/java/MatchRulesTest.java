/*
 * Checks match rules by setting Match's and Projectile's static fields directly, then calling one
 * rule method or running ticks by hand through Phone. Class setup starts the MIDlet, plays into a
 * friendly up to kick-off and parks the game loop, so only the ticks a test asks for run. Each
 * test starts from Match.resetMatch(). The helpers place the ball (kickAcrossTheTopLine) or the
 * clock (clockAt) just before the event under test. Assertions then read the message type,
 * SeasonScreen.roundScores and the side to play next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.nokia.mid.sound.Sound;

/** The rules a match rests on, run tick by tick with the game loop parked. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchRulesTest
{
  @BeforeClass
  public static void startAMatch()
  {
    Phone.start();
    Phone.friendly();
    // Parking must come after Phone.friendly, which needs the running loop to build the match;
    // hold sets the engine's paused flag and sleeps 400 ms.
    Phone.hold();
  }

  @Before
  public void newMatch()
  {
    // Every earlier test leaves scores, state and ball position in statics, so each one begins
    // from a reset match.
    Match.resetMatch();
  }

  /** The ball crosses the top try line at x, high enough, kicked by side 0. */
  private static void kickAcrossTheTopLine(int x)
  {
    // State 5 with activeSide 0 is the in-play setup these tests share; any score then goes to
    // side 0, as the asserts on roundScores[0] show.
    Match.state = 5;
    Match.activeSide = 0;
    // The last y of 15960 and the new y of 14760 take the ball's last step across y 15360 towards
    // smaller y, at height 3000.
    Projectile.lastY = 15360 + 600;
    Projectile.setPosition(x, 15360 - 600, 3000);
    Match.ball.checkTurn();
  }

  @Test
  public void goalsScoreByWhatWasKicked()
  {
    // A try of 5 points for side 0 at x 43776 leaves the conversion pending, which the code calls
    // phase one.
    Match.startTurn(0, 32, 5, 43776);
    assertEquals("try", 32, Match.messageType);
    assertEquals(5, SeasonScreen.roundScores[0]);
    assertTrue("the conversion follows", Match.isPhaseOne());
    // The conversion adds 2 (5 to 7), hands the kick-off to side 1 and starts the score flash.
    kickAcrossTheTopLine(43776);
    assertEquals("conversion", 36, Match.messageType);
    assertEquals(7, SeasonScreen.roundScores[0]);
    assertEquals("the other side kicks off", 1, Match.currentSide);
    assertTrue("the score flash", Match.flashTimer > 0);

    Match.resetMatch();
    // After a penalty award (message 31), the same crossing scores 3 as a penalty goal.
    Match.launchPass(0, 43776, 40000, false, 31);
    assertEquals("penalty", 31, Match.messageType);
    kickAcrossTheTopLine(43776);
    assertEquals("penalty goal", 39, Match.messageType);
    assertEquals(3, SeasonScreen.roundScores[0]);

    Match.resetMatch();
    // With nothing awarded first, the crossing counts as a drop goal: side 0 gets 3 and side 1
    // stays at 0.
    kickAcrossTheTopLine(43776);
    assertEquals("drop goal", 37, Match.messageType);
    assertEquals(3, SeasonScreen.roundScores[0]);
    assertEquals(0, SeasonScreen.roundScores[1]);
  }

  @Test
  public void theBallCrossingTheLineAtAPostBouncesBack()
  {
    // Heading index 0 and x 40704 put the crossing on a post: the ball ends at y 15360 or more, on
    // the field side, and nothing is scored.
    Projectile.setHeadingIndex(0);
    kickAcrossTheTopLine(40704);
    assertTrue("back in the field", Projectile.posY >= 15360);
    assertEquals(0, SeasonScreen.roundScores[0]);
  }

  @Test
  public void aPassWithNoRangeLandsAtOnce()
  {
    Match.state = 5;
    // A pass launched with no range is grounded after a single tick.
    Match.ball.launch(0, 64, 3, true, -1, 0, 7);
    Phone.tick(1);
    assertTrue(Projectile.isGrounded());
  }

  @Test
  public void aKnockedPlayerFacesTheWayTheBallWasPushed() throws Exception
  {
    // Both knock handlers are private, so they are fetched by reflection and run in turn on side
    // 1's unit 2. Side 0's unit 2 is set to the same direction to show that a knock turns only the
    // player it is run on.
    java.lang.reflect.Method[] knocks = {Tank.class.getDeclaredMethod("pickDirection3", int.class),
        Tank.class.getDeclaredMethod("pickDirection5", int.class)};
    for (int i = 0; i < knocks.length; i++)
    {
      Tank knocked = Match.sides[1].units[2];
      knocked.setDirection(5);
      Match.sides[0].units[2].setDirection(5);
      knocks[i].setAccessible(true);
      knocks[i].invoke(knocked, new Object[] {Integer.valueOf(2)});
      // Direction 5 lies between compass points; after the knock it must be a multiple of 32.
      assertEquals("a compass point", 0, knocked.direction % 32);
      assertEquals("the other side's player keeps its heading", 5, Match.sides[0].units[2].direction);
    }
  }

  @Test
  public void aKickAtGoalAimsBetweenThePostsEvenAcrossAngleZero()
  {
    // Twenty calls are checked, not one. The accepted window, 240 and above or 16 and below, wraps
    // across 0: 250 or 10 pass, and 100 fails.
    for (int i = 0; i < 20; i++)
    {
      int angle = Match.computeAimAngle(43776, 40000, 0, 3);
      assertTrue("aimed at " + angle, angle >= 240 || angle <= 16);
    }
  }

  @Test
  public void theSineMirrorsAboutAQuarterTurn()
  {
    // sinOf(64 - n) equals sinOf(64 + n) for n from 1 to 63, e.g. sinOf(60) == sinOf(68).
    for (int n = 1; n < 64; n++)
      assertEquals(Trig.sinOf(64 - n), Trig.sinOf(64 + n));
  }

  @Test
  public void aConversionThatLandsShortScoresNothing()
  {
    Match.startTurn(0, 32, 5, 43776);
    Match.state = 5;
    Match.activeSide = 0;
    // The ride is marked finished and ended without the ball ever crossing the line. The expected
    // result is message 28, the try's 5 points kept, the phase over and side 1 to kick off.
    Projectile.finished = true;
    Projectile.endRide();
    assertEquals(28, Match.messageType);
    assertEquals(5, SeasonScreen.roundScores[0]);
    assertFalse(Match.isPhaseActive());
    assertEquals(1, Match.currentSide);
  }

  @Test
  public void theBallOutOfPlayRestartsWithTheOtherSide()
  {
    Match.state = 5;
    Match.activeSide = 0;
    // The ball's last step runs from x 16600 to 16000. checkEdgeReached calls this a line-out,
    // moves to state 2 and gives the ball to side 1.
    Projectile.lastX = 16600;
    Projectile.setPosition(16000, 50000, 0);
    Projectile.checkEdgeReached();
    assertEquals("line-out", 17, Match.messageType);
    assertEquals(2, Match.state);
    assertEquals(1, Match.currentSide);

    Match.resetMatch();
    Match.state = 5;
    Match.activeSide = 0;
    // At y 3000 the restart depends on who played the ball there. After side 0 it is a drop-out
    // for side 1. After side 1 it is a scrum, in state 7, with side 0 to play.
    Projectile.setPosition(43776, 3000, 0);
    Projectile.clampAndRoute(false);
    assertEquals("drop-out", 29, Match.messageType);
    assertEquals(1, Match.currentSide);

    Match.resetMatch();
    Match.state = 5;
    Match.activeSide = 1;
    Projectile.setPosition(43776, 3000, 0);
    Projectile.clampAndRoute(false);
    assertEquals("scrum", 38, Match.messageType);
    assertEquals(7, Match.state);
    assertEquals(0, Match.currentSide);

    Match.resetMatch();
    // A shot by side 1 with code 35 is shown as a knock-on and scrum.
    Match.launchShot(1, 43776, 50000, 35);
    assertEquals("knock-on, scrum", 35, Match.messageType);
  }

  /** Puts the clock one tick before the given time, with the ball in play mid-field. */
  private static void clockAt(int elapsed)
  {
    // One tick short, so the next tick reaches the given time. Ready true and busy false put the
    // ball in play, and y 53760 keeps it away from the lines.
    Match.elapsed = elapsed - 1;
    Match.ready = true;
    Match.busy = false;
    Projectile.setPosition(43776, 53760, 0);
  }

  @Test
  public void whistlesAtHalfAndFullTimeThenLeaves()
  {
    // At halfTickLength * 10 one tick blows the whistle, which is one sound. The next tick plays a
    // second sound after the message and gives the second-half kick-off to side 1.
    clockAt(Match.halfTickLength * 10);
    int sounds = Sound.played;
    Phone.tick(1);
    assertEquals("half time", 34, Match.messageType);
    assertEquals("the whistle", sounds + 1, Sound.played);
    Phone.tick(1);
    assertEquals("the tone after a message", sounds + 2, Sound.played);
    assertEquals("the second half kicks off", 1, Match.currentSide);

    Match.resetMatch();
    // At full time with the ball at y 20000, three ticks leave the clock unmoved and only set
    // armed. Moving the ball back to 53760 lets the next tick end the match.
    clockAt(Match.tickLength * 10);
    Projectile.setPosition(43776, 20000, 0);
    Phone.tick(3);
    assertEquals("held while the ball is near a line", Match.tickLength * 10, Match.elapsed);
    assertTrue(Match.armed);
    Projectile.setPosition(43776, 53760, 0);
    Phone.tick(1);
    assertEquals("full time", 33, Match.messageType);
    assertEquals("a draw", 0, Match.winner);
    assertEquals(0, Viewport.cooldown);

    Match.resetMatch();
    // A 3-10 result makes side 1 the winner with 30 ticks remaining. Thirty-one more ticks pass
    // that count and reach the season's result page (op 9) with the score kept.
    SeasonScreen.roundScores[0] = 3;
    SeasonScreen.roundScores[1] = 10;
    clockAt(Match.tickLength * 10);
    Phone.tick(1);
    assertEquals(33, Match.messageType);
    assertEquals("the away side wins", 1, Match.winner);
    assertEquals(30, Match.remaining);
    Phone.tick(31);
    assertEquals("back to the season: the result page", 9, Phone.page());
    assertEquals(10, SeasonScreen.roundScores[1]);
  }
}
