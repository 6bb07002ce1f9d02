/*
 * Loads the /bg stage on a bare TileScene for levels 1 to 4 and checks its size, where its terrain
 * blocks and the colours its tiles take.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TileSceneTest
{
	@BeforeClass
	public static void phone() throws Exception
	{
		// Images need the phone's display.
		Phone.launch();
	}

	@Test
	public void eachStageLoadsAndBlocksOnItsTerrainOnly()
	{
		TileScene scene = new TileScene();
		// With the scroll at 0, x runs over 2280 pixels, 285 columns of 8; y 2 and y 157 must be
		// blocked somewhere, y 80 nowhere, and x 10 at y 2 must be open.
		TileScene.scrollSteps = 0;
		for (int level = 1; level <= 3; level++)
		{
			GameCanvas.level = level;
			scene.loadLevel("/bg");
			assertEquals(285, scene.mapWidth);
			assertEquals(20, scene.cellsPerColumn);
			boolean top = false, bottom = false;
			for (short x = 0; x < 2280; x++)
			{
				top |= scene.isBlocked(x, (short) 2);
				bottom |= scene.isBlocked(x, (short) 157);
				assertFalse(scene.isBlocked(x, (short) 80));
			}
			assertTrue(top && bottom);
			assertFalse(scene.isBlocked((short) 10, (short) 2));
		}
	}

	@Test
	public void levelsAboveThreeDrawTheirStageInOtherColours()
	{
		TileScene scene = new TileScene();
		int[] rock = new int[2];
		GameCanvas.level = 1;
		scene.loadLevel("/bg");
		// Reads the pixel at (8, 0) of the tile sheet for level 1 and then level 4; the same rock
		// comes out with its red and green parts swapped.
		scene.tileSheet.getRGB(rock, 0, 1, 8, 0, 1, 1);
		GameCanvas.level = 4;
		scene.loadLevel("/bg");
		scene.tileSheet.getRGB(rock, 1, 1, 8, 0, 1, 1);
		assertEquals(0x806040, rock[0] & 0xffffff);
		assertEquals(0x608040, rock[1] & 0xffffff);
	}
}
