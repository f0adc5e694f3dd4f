// Stand-in for the Nokia UI API's SoundListener, which no package registry serves: the one member
// SoundPlayer implements. Event 1 tells that a clip has ended.
package com.nokia.mid.sound;

public interface SoundListener
{
  void soundStateChanged(Sound sound, int event);
}
