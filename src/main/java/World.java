import javax.microedition.lcdui.Graphics;

/**
 * The game's object world: the level's enemies, power-ups and boss, and the shots, sparks and
 * explosions that GameCanvas spawns.
 */
public class World
{
	public int lastObject;
	public int[] objectAngle;
	public int[] objectMode;
	public int bossEnergy;
	public boolean bossStage;
	public boolean showWarning;

	public World()
	{
	}

	public void loadLevel(String name)
	{
	}

	public void advance(int screenWidth)
	{
	}

	public void update()
	{
	}

	public void paint(Graphics g)
	{
	}

	public static int random(int n)
	{
		return 0;
	}

	public void spawn(byte type, byte sprite, short param, short x, short y, byte direction, boolean playerOwned)
	{
	}
}
