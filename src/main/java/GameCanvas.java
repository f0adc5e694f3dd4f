/*
 * Full-screen canvas that passes painting and key events to the shared GameEngine. Raw key codes
 * are turned into the engine's own key numbers before setKeyDown and setKeyUp. The show and hide
 * callbacks set the engine's paused flag, so the game stops while another displayable covers the
 * canvas.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas {
   private GameEngine game = null;
   private Display display = null;

   public GameCanvas() {
      this.game = GameEngine.getInstance();
      this.display = Display.getDisplay(TowerMIDlet.getInstance());
   }

   public final void show() {
      // Only when another displayable is current: MicroEmulator queues the hide of the old
      // displayable after the show of the new one, so re-setting this canvas would pause the game.
      if (this.display.getCurrent() != this) {
         this.display.setCurrent(this);
      }
   }

   /**
    * serviceRepaints blocks until the queued paint has run, so the frame is on screen when this
    * returns.
    */
   public final void refresh() {
      this.repaint();
      this.serviceRepaints();
   }

   public final void paint(Graphics graphics) {
      // Until the engine sets started, nothing is painted and the previous screen contents stay.
      if (this.game.started) {
         this.game.paint(graphics);
      }
   }

   /**
    * Codes -6 and -7 are checked before the game-action lookup and give 11 and 10. Other keys go
    * through getGameAction: UP gives 3, LEFT 1, RIGHT 2, DOWN 4, FIRE 5, and GAME_A to GAME_D give
    * 6 to 9. Any key with no game action gives 0.
    */
   private int mapKeyCode(int keyCode) {
      if (keyCode == -6) {
         return 11;
      } else if (keyCode == -7) {
         return 10;
      } else {
         switch (this.getGameAction(keyCode)) {
            case 1:
               return 3;
            case 2:
               return 1;
            case 5:
               return 2;
            case 6:
               return 4;
            case 8:
               return 5;
            case 9:
               return 6;
            case 10:
               return 7;
            case 11:
               return 8;
            case 12:
               return 9;
            default:
               return 0;
         }
      }
   }

   public final void keyPressed(int keyCode) {
      this.game.setKeyDown(this.mapKeyCode(keyCode));
   }

   public final void keyReleased(int keyCode) {
      this.game.setKeyUp(this.mapKeyCode(keyCode));
   }

   public final int getCanvasWidth() {
      return this.getWidth();
   }

   public final int getCanvasHeight() {
      return this.getHeight();
   }

   public final void hideNotify() {
      this.game.paused = true;
   }

   public final void showNotify() {
      this.game.paused = false;
   }

   public final boolean isFullScreen() {
      return true;
   }
}
