/*
 * Starts the MIDlet on its own and, once page 0 shows, checks what it loaded. This covers texts 5
 * and 110 (TEAMS[28] at id 82 + 28), the font, the sine and angle tables, the sound player and the
 * version.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
  @Test
  public void startsThroughTheSplashToTheMainMenu()
  {
    Phone.start();
    Phone.waitForPage(0);
    GameEngine engine = GameEngine.getInstance();
    assertEquals("MAIN MENU", engine.getText(5));
    assertEquals("URUGUAY", engine.getText(110));
    assertTrue("font bank opened", Trig.textFont >= 0);
    assertEquals(10, engine.fontHeight);
    assertEquals(256, Trig.sinOf(64));
    assertEquals(32, Trig.angleOf(256, -256));
    assertEquals("sound player loaded", 1, engine.getSoundStatus());
    assertEquals("1.0.0", engine.getVersion());
    assertNotNull(engine.getKeyName(5));
  }
}
