// This class represents any object in the world.
public final class WorldObject extends Scene
{
	private int worldX;
	private int worldY;
	private int depth;

	public WorldObject(int x, int y)
	{
		// The layer keeps the raw world y, while each drawn coordinate is Trig.toPixels shifted
		// right by 8 bits.
		depth = y;
		worldX = Trig.toPixels(x) >> 8;
		worldY = Trig.toPixels(y) >> 8;		
	}

	public final int getLayer()
	{
		return depth;
	}

	public final void draw()
	{
		canvas.useImageBank(Match.pitchBank);
		// Subtracting the viewport offset turns world pixels into screen pixels.
		int screenX = worldX - Viewport.viewX;
		int screenY = worldY - Viewport.viewY;
		canvas.drawFrame(screenX, screenY, 0);
    }

	public final void drawOutline()
	{
		canvas.useImageBank(Match.pitchBank);
		canvas.drawFrame(worldX - Viewport.viewX, worldY - Viewport.viewY, 1);
    }
}
