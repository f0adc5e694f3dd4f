/**
 * Base for drawable items that report a layer; constructing one stores MainCanvas's instance in
 * the static canvas.
 */
public abstract class Scene
{

  private static int instanceCount;
  public static GameEngine canvas;

  public Scene()
  {
    canvas = MainCanvas.getInstance();
    instanceCount += 256;
  }

  public abstract int getLayer();

  public abstract void draw();

}
