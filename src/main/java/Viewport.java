/**
 * Camera state for the playfield, held in static fields so every instance shares one view.
 * updateCamera eases the view toward a focus point placed ahead along a heading, moving at most 8
 * pixels per axis per call. setPosition clamps the result to the field and derives viewRight and
 * viewBottom. loadState and saveState stream the same seven ints in the same order.
 * drawBackdropGrid paints the field lines and markers offset by the view origin.
 */
public final class Viewport
{
  public static int viewX;
  public static int viewY;
  public static int viewRight;
  public static int viewBottom;
  public static int viewWidth;
  public static int viewHeight;
  /**
   * While this is positive, each updateCamera call only decrements it and leaves the view still.
   */
  public static int cooldown = 0;
  private static int pendingEffect = -1;

  public static final int[] boundsSmall =
  {
    152, 16384, 190, 16384,
    152, 90880, 190, 90880
  };

  public static final int[] boundsLarge =
  {
    145, 15360, 183, 17920,
    145, 91904, 183, 89344,
    159, 17920, 197, 15360,
    159, 89344, 197, 91904
  };

  public Viewport(int width, int height)
  {
    viewWidth = width;
    viewHeight = height;
    viewX = 0;
    // The view starts vertically centred on y 210, half the 420 limit used in setPosition; height
    // 208 gives viewY 106. viewRight and viewBottom stay unset until setPosition or loadState
    // runs.
    viewY = 210 - viewHeight / 2;
  }

  /**
   * The read order must match saveState's write order exactly; a change to one needs the same
   * change in the other.
   */
  public final void loadState()
  {
    GameEngine engine = MainCanvas.getInstance();
    Viewport.viewX = engine.readInt();
    Viewport.viewY = engine.readInt();
    Viewport.viewRight = engine.readInt();
    Viewport.viewBottom = engine.readInt();
    Viewport.viewWidth = engine.readInt();
    Viewport.viewHeight = engine.readInt();
    Viewport.cooldown = engine.readInt();
  }

  public final void saveState()
  {
    GameEngine engine = MainCanvas.getInstance();
    engine.writeInt(Viewport.viewX);
    engine.writeInt(Viewport.viewY);
    engine.writeInt(Viewport.viewRight);
    engine.writeInt(Viewport.viewBottom);
    engine.writeInt(Viewport.viewWidth);
    engine.writeInt(Viewport.viewHeight);
    engine.writeInt(Viewport.cooldown);
  }

  public final void releaseEffect()
  {
    MainCanvas.getInstance().closeImageBank(pendingEffect);
    pendingEffect = -1;
  }

  public static final boolean isVisibleFor(int sideIndex, int x)
  {
    // The two bounds overlap, so an x strictly between 32256 and 75008 passes for either side.
    if (Match.sides[sideIndex].isRight)
    {
      return x < 75008;
    }
    else
    {
      return x > 32256;
    }
  }

  public static final int classifyZone(int x)
  {
    // The ends are exclusive: exactly 35840 or 71680 falls in zone 2, and so does 50000.
    if (x < 35840) return 1;
    if (x > 71680) return 0;
    return 2;
  }

  public final void updateCamera()
  {
    if (Viewport.cooldown > 0)
    {
      Viewport.cooldown--;
      return;
    }

    // The projectile is the default focus; the branches below replace it only while Match.ready is
    // false.
    int heading = Projectile.heading;
    int targetX = Projectile.posX;
    int targetY = Projectile.posY;

    if (!Match.ready)
    {
      // Side 1's selected active tank wins over side 0's. With neither, Match's target is used
      // unless Match.state is 5, which keeps the projectile.
      if (Match.sides[1].selectedIndex != -1 && Match.sides[1].isActive)
      {
        Tank tank = Match.sides[1].units[Match.sides[1].selectedIndex];
        targetX = tank.posX;
        targetY = tank.posY;
        heading = tank.direction;
      }
      else if (Match.sides[0].selectedIndex != -1 && Match.sides[0].isActive)
      {
        Tank tank = Match.sides[0].units[Match.sides[0].selectedIndex];
        targetX = tank.posX;
        targetY = tank.posY;
        heading = tank.direction;
      }
      else if (Match.state != 5)
      {
        targetX = Match.targetPos;
        targetY = Match.targetHeight;
        heading = Match.heading;
      }
    }

    int pixelX = Trig.toPixels(targetX);
    int pixelY = Trig.toPixels(targetY);

    // Offset view center 25% of width in direction of heading
    int offsetX = pixelX + 25 * Viewport.viewWidth / 100 * Trig.sinOf(heading) >> 8;
    // The Y lead uses the negated cosine of the same heading.
    int offsetY = pixelY + 25 * Viewport.viewWidth / 100 * (-Trig.cosOf(heading)) >> 8;

    int anchorX = offsetX - Viewport.viewWidth / 2;
    int anchorY = offsetY - Viewport.viewHeight / 2;

    // A seventh of the gap is taken per call, then clamped to 8. A 100-pixel gap moves 8 and a
    // 20-pixel gap moves 2; under 7 pixels, truncation gives 0 and the view stops.
    int stepX = (anchorX - Viewport.viewX) / 7;
    int stepY = (anchorY - Viewport.viewY) / 7;

    if (stepX < -8) stepX = -8;
    else if (stepX > 8) stepX = 8;

    if (stepY < -8) stepY = -8;
    else if (stepY > 8) stepY = 8;

    this.setPosition(Viewport.viewX + stepX, Viewport.viewY + stepY);
  }

  public final void drawBackdropGrid()
  {
    int y = 0;
    int x = 0;
    int xx;
    GameEngine engine = MainCanvas.getInstance();

    // The clip is filled with the backdrop colour before any line is drawn over it.
    engine.setColor(0x707020);
    engine.fillClip();

    // Horizontal grid lines
    y = 60;
    engine.setColor(0xFFFFFF);
    engine.setColor(0xFFFFFF);
    // Each field coordinate passes through toPixels and is offset by the view origin, so the lines
    // scroll with the camera.
    engine.drawLine(Trig.toPixels(66) - Viewport.viewX, Trig.toPixels(y) - Viewport.viewY, Trig.toPixels(275) - Viewport.viewX, Trig.toPixels(y) - Viewport.viewY);
    engine.setColor(0xFFFFFF);
    engine.drawLine(Trig.toPixels(66) - Viewport.viewX, Trig.toPixels(359) - Viewport.viewY, Trig.toPixels(275) - Viewport.viewX, Trig.toPixels(359) - Viewport.viewY);
    engine.setColor(0xFFFFFF);
    engine.drawLine(Trig.toPixels(66) - Viewport.viewX, Trig.toPixels(15) - Viewport.viewY, Trig.toPixels(275) - Viewport.viewX, Trig.toPixels(15) - Viewport.viewY);
    engine.setColor(0xFFFFFF);
    engine.drawLine(Trig.toPixels(66) - Viewport.viewX, Trig.toPixels(405) - Viewport.viewY, Trig.toPixels(275) - Viewport.viewX, Trig.toPixels(405) - Viewport.viewY);
    engine.setColor(0xFFFFFF);
    engine.drawLine(Trig.toPixels(66) - Viewport.viewX, Trig.toPixels(209) - Viewport.viewY, Trig.toPixels(275) - Viewport.viewX, Trig.toPixels(209) - Viewport.viewY);
    engine.setColor(0xFFFFFF);
    engine.drawLine(Trig.toPixels(66) - Viewport.viewX, Trig.toPixels(126) - Viewport.viewY, Trig.toPixels(275) - Viewport.viewX, Trig.toPixels(126) - Viewport.viewY);
    engine.setColor(0xFFFFFF);
    engine.drawLine(Trig.toPixels(66) - Viewport.viewX, Trig.toPixels(293) - Viewport.viewY, Trig.toPixels(275) - Viewport.viewX, Trig.toPixels(293) - Viewport.viewY);

    // Vertical grid lines
    engine.setColor(0xFFFFFF);
    engine.drawLine(Trig.toPixels(66) - Viewport.viewX, Trig.toPixels(15) - Viewport.viewY, Trig.toPixels(66) - Viewport.viewX, Trig.toPixels(405) - Viewport.viewY);
    engine.drawLine(Trig.toPixels(275) - Viewport.viewX, Trig.toPixels(15) - Viewport.viewY, Trig.toPixels(275) - Viewport.viewX, Trig.toPixels(405) - Viewport.viewY);

    // Horizontal dashed lines at various y levels
    for (int i = 0; (xx = 66 + 10 * i) < 275; i++)
    {
      if ((i & 1) == 0)
      {
        if ((i & 3) == 0)
        {
          engine.setColor(0xFFFFFF);
          engine.drawLine(Trig.toPixels(xx) - Viewport.viewX, Trig.toPixels(75) - Viewport.viewY, Trig.toPixels(xx + 5) - Viewport.viewX, Trig.toPixels(75) - Viewport.viewY);
          engine.setColor(0xFFFFFF);
          engine.drawLine(Trig.toPixels(xx) - Viewport.viewX, Trig.toPixels(344) - Viewport.viewY, Trig.toPixels(xx + 5) - Viewport.viewX, Trig.toPixels(344) - Viewport.viewY);
        }
        engine.setColor(0xFFFFFF);
        engine.drawLine(Trig.toPixels(xx) - Viewport.viewX, Trig.toPixels(179) - Viewport.viewY, Trig.toPixels(xx + 5) - Viewport.viewX, Trig.toPixels(179) - Viewport.viewY);
        engine.setColor(0xFFFFFF);
        engine.drawLine(Trig.toPixels(xx) - Viewport.viewX, Trig.toPixels(239) - Viewport.viewY, Trig.toPixels(xx + 5) - Viewport.viewX, Trig.toPixels(239) - Viewport.viewY);
      }
    }

    // Vertical dashed lines near the edges
    for (int i2 = 0; (y = 60 + 10 * i2) < 359; i2++)
    {
      // This draws only when i2 is a multiple of 4, giving 8 dashes at y 60, 100 and on to 340, in
      // the last colour set.
      if ((i2 & 1) == 0 && (i2 & 3) == 0)
      {
        engine.drawLine(Trig.toPixels(81) - Viewport.viewX, Trig.toPixels(y) - Viewport.viewY, Trig.toPixels(81) - Viewport.viewX, Trig.toPixels(y + 5) - Viewport.viewY);
        engine.drawLine(Trig.toPixels(260) - Viewport.viewX, Trig.toPixels(y) - Viewport.viewY, Trig.toPixels(260) - Viewport.viewX, Trig.toPixels(y + 5) - Viewport.viewY);
      }
    }

    // Border markers
    engine.useImageBank(Match.pitchBank);
    x = Trig.toPixels(66) - Viewport.viewX;
    xx = Trig.toPixels(275) - Viewport.viewX;
    engine.drawFrame(x, Trig.toPixels(15) - Viewport.viewY, 2);
    engine.drawFrame(x, Trig.toPixels(60) - Viewport.viewY, 2);
    // The markers at 126, 209 and 293 sit 26 pixels outside the side lines; the others sit on
    // them.
    engine.drawFrame(x - 26, Trig.toPixels(126) - Viewport.viewY, 2);
    engine.drawFrame(x - 26, Trig.toPixels(209) - Viewport.viewY, 2);
    engine.drawFrame(x - 26, Trig.toPixels(293) - Viewport.viewY, 2);
    engine.drawFrame(x, Trig.toPixels(359) - Viewport.viewY, 2);
    engine.drawFrame(x, Trig.toPixels(405) - Viewport.viewY, 2);
    engine.drawFrame(xx, Trig.toPixels(15) - Viewport.viewY, 2);
    engine.drawFrame(xx, Trig.toPixels(60) - Viewport.viewY, 2);
    engine.drawFrame(xx + 26, Trig.toPixels(126) - Viewport.viewY, 2);
    engine.drawFrame(xx + 26, Trig.toPixels(209) - Viewport.viewY, 2);
    engine.drawFrame(xx + 26, Trig.toPixels(293) - Viewport.viewY, 2);
    engine.drawFrame(xx, Trig.toPixels(359) - Viewport.viewY, 2);
    engine.drawFrame(xx, Trig.toPixels(405) - Viewport.viewY, 2);
  }

  public static final boolean isInsideView(int worldX, int worldY)
  {
    // World positions are shifted right by 8 into pixels and then tested with a 16-pixel margin on
    // three sides and 160 below the bottom edge.
    int screenX = worldX >> 8;
    int screenY = worldY >> 8;
    int pixelX = Trig.toPixels(screenX);
    int pixelY = Trig.toPixels(screenY);
    return pixelX > Viewport.viewX - 16 && pixelX < Viewport.viewRight + 16 &&
           pixelY > Viewport.viewY - 16 && pixelY < Viewport.viewBottom + 160;
  }

  private void setPosition(int x, int y)
  {
    Viewport.viewX = x;
    // The upper bound is tested first, so a view wider than 342 gets that negative bound rather
    // than 0; the vertical clamp behaves the same with 420.
    if (Viewport.viewX > Trig.toPixels(342) - Viewport.viewWidth)
    {
      Viewport.viewX = Trig.toPixels(342) - Viewport.viewWidth;
    }
    else if (Viewport.viewX < 0)
    {
      Viewport.viewX = 0;
    }
    Viewport.viewY = y;
    if (Viewport.viewY > Trig.toPixels(420) - Viewport.viewHeight)
    {
      Viewport.viewY = Trig.toPixels(420) - Viewport.viewHeight;
    }
    else if (Viewport.viewY < 0)
    {
      Viewport.viewY = 0;
    }
    // The right and bottom edges are recomputed on every move, so readers see the last clamped
    // position.
    Viewport.viewBottom = Viewport.viewY + Viewport.viewHeight;
    Viewport.viewRight = Viewport.viewX + Viewport.viewWidth;
  }

}
