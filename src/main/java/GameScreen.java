/**
 * Keeps one active screen in a static field and switches screens lazily. requestScreen only
 * records an id and parameter. The next updateCurrent calls onExit on the old screen and builds
 * the new one through MainCanvas.createScreen. With no pending request, updateCurrent runs update
 * and then tick on the current screen. renderCurrent draws only once a switch has produced a
 * screen, because loaded stays true until then.
 */
public abstract class GameScreen
{
  public static GameScreen current = null;
  private static int pendingId = -1;
  private static int pendingParam = 0;
  public static boolean loaded = true;

  public static final void requestScreen(int id, int param)
  {
    pendingId = id;
    pendingParam = param;
  }

  public abstract void onExit();

  public abstract void tick();

  public abstract void update();

  public abstract void render();

  public abstract void saveGame();

  public static final void updateCurrent()
  {
    if (pendingId != -1)
    {
      loaded = true;
      if (current != null)
      {
        current.onExit();
        current = null;
      }
      // The request is cleared before createScreen, so a request made while the new screen is
      // being built survives to the next call.
      int id = pendingId;
      pendingId = -1;
      current = MainCanvas.createScreen(id, pendingParam);
      // If createScreen returns null, loaded stays true and renderCurrent draws nothing.
      if (current != null)
      {
        loaded = false;
      }
    }
    else if (current != null)
    {
      current.update();
      // tick runs after every update unless the update requested another
      // screen.
      if (current != null && pendingId == -1)
      {
        current.tick();
      }
    }
  }

  public static final void renderCurrent()
  {
    if (current != null && !loaded)
    {
      MainCanvas.getInstance().resetClip();
      current.render();
    }
  }

  public static final void closeCurrent()
  {
    if (current != null)
    {
      current.onExit();
      current = null;
    }
  }

}
