/*
 * Application entry point that records itself as the static instance and constructs MainCanvas. It
 * forwards start and destroy to that canvas and asks it to repaint when paused.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TowerMIDlet extends MIDlet
{
  private static TowerMIDlet instance = null;

  public TowerMIDlet()
  {
    instance = this;
    new MainCanvas();
  }

  public static final TowerMIDlet getInstance()
  {
    return instance;
  }

  public final void startApp() throws MIDletStateChangeException
  {
    MainCanvas.getInstance().start();
  }

  public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
  {
    MainCanvas.getInstance().stop(unconditional);
  }

  public final void pauseApp()
  {
    MainCanvas.getInstance().requestRepaint();
  }

}
