import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet the way the phone does, in MicroEmulator's headless device, and
 * presses its keys. Each test class runs in a JVM of its own, since the game keeps its state in
 * statics.
 */
public final class Phone
{
  public static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT,
      FIRE = Canvas.FIRE, GAME_A = Canvas.GAME_A;
  public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

  private static boolean firstStart = true;

  /**
   * Starts the MIDlet, or starts it again once it has ended: the record store (a file store under
   * user.home) is kept between starts in one JVM and emptied before the first.
   */
  public static void start()
  {
    if (firstStart)
    {
      delete(new File(System.getProperty("user.home"), ".microemulator"));
      firstStart = false;
    }
    GameEngine.gameThread = null;
    System.setProperty("java.awt.headless", "true");
    Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--propertiesjad",
        "src/main/midlet/MANIFEST.MF", "TowerMIDlet"});
    waitFor("the game loop", new Condition() {
      public boolean holds() { return GameEngine.gameThread != null; }
    });
  }

  /** From the main menu: a friendly between the teams the team page offers, up to kick-off. */
  public static void friendly()
  {
    waitForPage(0);
    press(FIRE);
    waitForPage(5);
    startMatch();
  }

  /** From the team or next-match page: the right soft key, then the match once it is built. */
  public static void startMatch()
  {
    press(RIGHT_SOFT);
    waitFor("the match", new Condition() {
      public boolean holds() { return GameScreen.current instanceof Match && !GameScreen.loaded; }
    });
  }

  /**
   * Ends the match in play at full time with the given score and runs it on to the page after
   * the match, tick by tick with the loop parked; then lets the loop go on.
   */
  public static void finishMatch(int home, int away)
  {
    hold();
    SeasonScreen.roundScores[0] = home;
    SeasonScreen.roundScores[1] = away;
    Match.elapsed = Match.tickLength * 10 - 1;
    Match.ready = true;
    Match.busy = false;
    Match.finishing = false;
    Match.armed = false;
    Match.screen = null;
    Projectile.setPosition(43776, 53760, 0);
    tick(32);
    GameEngine.getInstance().paused = false;
    waitFor("the season screen", new Condition() {
      public boolean holds() { return GameScreen.current instanceof SeasonScreen && page() != -1; }
    });
  }

  /**
   * Parks the game loop, as the phone does when it hides the game, so that a test can run the
   * screen's ticks itself.
   */
  public static void hold()
  {
    GameEngine.getInstance().paused = true;
    sleep(400);
  }

  /** With the loop parked: one tick of the current screen with a key (GameCanvas's code) pressed. */
  public static void keyTick(int code)
  {
    keys(1 << code);
    GameScreen.updateCurrent();
    keys(0);
  }

  /** With the loop parked: what a page makes of a key (GameCanvas's code) just pressed. */
  public static int poll(GameMenu page, int code)
  {
    keys(1 << code);
    int action = page.pollInput();
    keys(0);
    return action;
  }

  /** The engine's key snapshot for the next frame, as its loop takes it. */
  private static void keys(int state)
  {
    try
    {
      GameEngine engine = GameEngine.getInstance();
      java.lang.reflect.Field last = GameEngine.class.getDeclaredField("lastKeyState");
      java.lang.reflect.Field prev = GameEngine.class.getDeclaredField("prevKeyState");
      last.setAccessible(true);
      prev.setAccessible(true);
      prev.setInt(engine, last.getInt(engine));
      last.setInt(engine, state);
      engine.anyKeyPressed = true;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /** Runs n ticks of the current screen, as the game loop does. */
  public static void tick(int n)
  {
    for (int i = 0; i < n; i++)
      GameScreen.updateCurrent();
  }

  private static void delete(File file)
  {
    File[] files = file.listFiles();
    for (int i = 0; files != null && i < files.length; i++)
      delete(files[i]);
    file.delete();
  }

  /** Waits for the MIDlet whose game loop this was to end. */
  public static void ended(final Thread loop)
  {
    waitFor("the MIDlet to end", new Condition() {
      public boolean holds() { return !loop.isAlive(); }
    });
  }

  /** Waits, up to 20 s, until the condition holds. */
  public static void waitFor(String what, Condition condition)
  {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.holds())
    {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out waiting for " + what);
      sleep(20);
    }
  }

  /** Holds a game action (Canvas.UP...) or a soft key (-6, -7) for two frames, then lets it go. */
  public static void press(int key)
  {
    GameCanvas canvas = canvas();
    int code = key < 0 ? key : canvas.getKeyCode(key);
    canvas.keyPressed(code);
    sleep(250);
    canvas.keyReleased(code);
    sleep(250);
  }

  /** A private field of the game's, read as the code holds it. */
  public static Object field(Object owner, String name)
  {
    try
    {
      Class type = owner instanceof Class ? (Class)owner : owner.getClass();
      while (type.getSuperclass() != null && !hasField(type, name))
        type = type.getSuperclass();
      java.lang.reflect.Field f = type.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner instanceof Class ? null : owner);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  private static boolean hasField(Class type, String name)
  {
    java.lang.reflect.Field[] fields = type.getDeclaredFields();
    for (int i = 0; i < fields.length; i++)
      if (fields[i].getName().equals(name))
        return true;
    return false;
  }

  /** The saved record of a record store the game writes. */
  public static byte[] record(String name) throws Exception
  {
    RecordStore store = RecordStore.openRecordStore(name, false);
    byte[] record = store.getRecord(1);
    store.closeRecordStore();
    return record;
  }

  /** Puts a record in the place of a record store's saved one. */
  public static void replace(String name, byte[] record) throws Exception
  {
    RecordStore store = RecordStore.openRecordStore(name, false);
    store.setRecord(1, record, 0, record.length);
    store.closeRecordStore();
  }

  /** The op of the page the season screen shows, or -1. */
  public static int page()
  {
    GameScreen screen = GameScreen.current;
    return screen instanceof SeasonScreen ? ((Integer)field(screen, "currentOp")).intValue() : -1;
  }

  public static void waitForPage(final int op)
  {
    waitFor("page " + op, new Condition() {
      public boolean holds() { return page() == op; }
    });
  }

  public static GameCanvas canvas()
  {
    return (GameCanvas)Display.getDisplay(TowerMIDlet.getInstance()).getCurrent();
  }

  public static void sleep(long millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException e)
    {
      throw new RuntimeException(e);
    }
  }

  public interface Condition
  {
    boolean holds();
  }
}
