// Stand-in for the Nokia UI API's Sound, which no package registry serves: the phone's speaker is a
// device, so this plain replacement makes no noise. It holds the clip it was given, counts the
// clips played, and tells its listener event 1 when a clip ends, as the phone would: after a short
// play time, or at once when stopped. Only the members SoundPlayer calls are here.
package com.nokia.mid.sound;

public class Sound
{
  private static final long PLAY_MILLIS = 300;

  /** Clips started on any Sound since the program began. */
  public static int played = 0;

  private byte[] data;
  private SoundListener listener;
  private Thread player;

  public Sound(byte[] data, int type)
  {
    init(data, type);
  }

  public void init(byte[] data, int type)
  {
    this.data = data;
  }

  public void setSoundListener(SoundListener listener)
  {
    this.listener = listener;
  }

  public synchronized void play(int loop)
  {
    stop();
    played++;
    final Thread clip = new Thread()
    {
      public void run()
      {
        try
        {
          Thread.sleep(PLAY_MILLIS);
        }
        catch (InterruptedException e)
        {
          return;
        }
        ended(this);
      }
    };
    player = clip;
    clip.setDaemon(true);
    clip.start();
  }

  public synchronized void stop()
  {
    if (player != null)
    {
      player.interrupt();
      ended(player);
    }
  }

  private void ended(Thread clip)
  {
    SoundListener told = null;
    synchronized (this)
    {
      if (player == clip)
      {
        player = null;
        told = listener;
      }
    }
    if (told != null)
    {
      told.soundStateChanged(this, 1);
    }
  }
}
