// Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: written for this
// game from its callers. It is a MIDP Canvas that takes the whole screen, so the soft keys reach
// keyPressed as key codes (-6 left, -7 right) rather than commands.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }
}
