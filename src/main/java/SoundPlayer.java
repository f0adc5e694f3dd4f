/*
 * Plays sound clips from the engine's data banks through one shared Sound object. loadSounds fills
 * a static table with each clip's bytes, so it must run before playSound. playSound reinitialises
 * the single Sound with the chosen clip and stops it first if it is marked as playing. The
 * listener callback marks playback finished when it reports event 1 for this Sound.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

public final class SoundPlayer implements SoundListener
{

  private Sound sound = null;
  /**
   * 0 after play starts, 1 when idle; the listener thread writes it.
   */
  private volatile int soundState = 1;
  private int soundCount = 0;
  public boolean enabled = true;
  private static byte[][] soundData;

  public final int getPriority()
  {
    return 1;
  }

  public final void loadSounds(int[] soundIds, int[] durations)
  {
    this.soundCount = soundIds.length;
    soundData = new byte[this.soundCount][];
    for (int i = 0; i < this.soundCount; i++)
    {
      soundData[i] = GameEngine.getInstance().loadByteArray(soundIds[i]);
    }
  }

  public final void soundStateChanged(Sound sound, int event)
  {
    if (sound == this.sound && event == 1)
    {
      this.soundState = 1;
    }
  }

  public final void stopSound()
  {
    if (this.sound != null)
    {
      this.sound.stop();
    }
  }

  public final void playSound(int index)
  {
    if (!this.enabled) return;
    try
    {
      // The first call creates the Sound and registers this object as its listener; later calls
      // reuse it.
      if (this.sound == null)
      {
        this.sound = new Sound(soundData[index], 1);
        this.sound.setSoundListener(this);
      }
      if (this.soundState == 0)
      {
        this.sound.stop();
      }
      this.sound.init(soundData[index], 1);
      this.sound.play(1);
      this.soundState = 0;
    }
    catch (Exception e)
    {
      // Any failure leaves the state idle, so the next call does not try to stop a clip that never
      // started.
      this.soundState = 1;
    }
  }

}
