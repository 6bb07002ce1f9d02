/*
 * Exercises World directly, without the game loop: enter feeds one level entry through advance,
 * shoot fires a ship's shot at a target and calls update until that shot is gone, and each test
 * first sets the GameCanvas statics World reads, such as the ship's position, energy and weapons.
 * One world is reused by enter within a test, so slots fill up across calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class WorldTest
{
	World world;

	@BeforeClass
	public static void phone() throws Exception
	{
		// Sprites need the phone's display, shots the tile scene and explosions the jukebox.
		Plasma plasma = Phone.launch();
		Phone.waitFor(() -> Phone.current(plasma) instanceof GameCanvas);
	}

	/** Lets the world bring in one level entry of the given kind at (x, y). */
	int enter(int kind, int x, int y)
	{
		// Keeps the test's world if it has one; with the scroll at 0 the single entry is due at
		// once, and x is the width at which advance spawns it.
		world = world != null ? world : new World();
		world.entryX = new short[] {0};
		world.entryY = new short[] {(short) y};
		world.entryKind = new byte[] {(byte) kind};
		world.nextEntry = 0;
		TileScene.scrollSteps = 0;
		world.advance(x);
		return world.lastObject;
	}

	void shoot(int type, int target)
	{
		// The shot uses its type as its sprite, starts 12 pixels left of the target and 4 below
		// its top, and flies right at 4 per step; the loop stops when the slot is freed or reused
		// by another type, such as the explosion that may take it.
		world.spawn((byte) type, (byte) type, (short) 4, (short) (world.objectX[target] - 12), (short) (world.objectY[target] + 4), (byte) 1, true);
		int shot = world.lastObject;
		while (world.active[shot] && world.objectType[shot] == type)
			world.update();
	}

	@Test
	public void shotsKillAnEnemyOnceItsHitPointsAreGone()
	{
		// Putting the ship at y 140 keeps it away from the enemy at y 60.
		GameCanvas.playerY = 140;
		GameCanvas.score = 0;
		// Kind 2 has 3 hit points: shot type 4 deals 2, leaving 1, and shot type 2 deals 1,
		// killing it for 30 points.
		int enemy = enter(2, 100, 60);
		shoot(4, enemy);
		assertTrue(world.active[enemy]);
		assertEquals(0, GameCanvas.score);
		shoot(2, enemy);
		// The enemy's slot may already hold its explosion, so only a still active enemy there
		// fails.
		assertFalse(world.active[enemy] && world.objectType[enemy] == World.ENEMY);
		assertEquals(30, GameCanvas.score);
		assertEquals(World.EXPLOSION, world.objectType[world.lastObject]);
	}

	@Test
	public void enemiesAndTheirShotsCostEnergyUnlessInvulnerable()
	{
		GameCanvas.playerX = 50;
		GameCanvas.playerY = 60;
		GameCanvas.energy = 26;
		GameCanvas.invulnerable = false;
		world = new World();
		// A motionless enemy shot overlapping the ship's 12-pixel box at (52, 62) costs 4 energy,
		// 26 to 22, and is freed.
		world.spawn(World.ENEMY_SHOT, (byte) 1, (short) 0, (short) 56, (short) 66, (byte) 5, false);
		world.update();
		assertEquals(22, GameCanvas.energy);
		assertFalse(world.active[world.lastObject]);

		// An enemy touching the ship costs 8, 22 to 14, and is expected to become an explosion in
		// its own slot, which explode frees just before spawning.
		int enemy = enter(0, 52, 62);
		world.update();
		assertEquals(14, GameCanvas.energy);
		assertEquals(World.EXPLOSION, world.objectType[enemy]);

		// Invulnerable, the ship loses nothing and the shot stays active.
		GameCanvas.invulnerable = true;
		world.spawn(World.ENEMY_SHOT, (byte) 1, (short) 0, (short) 56, (short) 66, (byte) 5, false);
		world.update();
		assertEquals(14, GameCanvas.energy);
		assertTrue(world.active[world.lastObject]);
	}

	@Test
	public void powerUpsChangeTheWeaponsWithinTheirTables()
	{
		GameCanvas.playerX = 50;
		GameCanvas.playerY = 60;
		GameCanvas.weapon1 = 0;
		GameCanvas.weapon1Level = 1;
		GameCanvas.weapon2 = 0;
		GameCanvas.weapon2Level = 0;
		GameCanvas.doublePower = false;
		// Rows are entry kind, expected weapon, expected level: kind 3 is primary weapon 0, held
		// at level 1, so it climbs to 2 and then stays there; kind 4 brings weapon 1, which
		// replaces it at level 2; kind 7 is secondary weapon 1, replacing weapon 0 at level 0, and
		// a second one raises it to 1.
		int[][] expected = {{3, 0, 2}, {3, 0, 2}, {4, 1, 2}, {7, 1, 0}, {7, 1, 1}};
		for (int i = 0; i < expected.length; i++)
		{
			enter(expected[i][0], 52, 62);
			world.update();
			boolean primary = expected[i][0] < 6;
			assertEquals(expected[i][1], primary ? GameCanvas.weapon1 : GameCanvas.weapon2);
			assertEquals(expected[i][2], primary ? GameCanvas.weapon1Level : GameCanvas.weapon2Level);
		}
		// The last pickup must have set burst2Delay from burstDelay2Table's entry at [1][1].
		assertEquals(GameCanvas.burstDelay2Table[1][1], GameCanvas.burst2Delay);
		enter(8, 52, 62);
		world.update();
		assertTrue(GameCanvas.doublePower);
	}

	@Test
	public void theBossComesAfterTheWarningAndItsDeathCompletesTheLevel()
	{
		GameCanvas.playerY = 140;
		GameCanvas.level = 1;
		GameCanvas.levelComplete = false;
		world = new World();
		world.loadLevel("/Lev1");
		// Skipping to the end of the level list and forcing finished makes the next advance start
		// the boss stage.
		world.nextEntry = world.entryX.length;
		GameCanvas.screen.finished = true;
		world.advance(176);
		assertTrue(world.bossStage && world.showWarning);
		// A second advance while countdown is still set keeps the warning and no boss bar; with
		// countdown at 0 the third spawns the boss with 25 times bossEnergyScale energy.
		world.advance(176);
		assertFalse(GameCanvas.bossBarVisible);
		GameCanvas.countdown = 0;
		world.advance(176);
		GameCanvas.screen.finished = false;
		int boss = world.lastObject;
		assertEquals(World.BOSS, world.objectType[boss]);
		assertTrue(GameCanvas.bossBarVisible);
		assertEquals(25, world.bossEnergy / GameCanvas.bossEnergyScale);

		GameCanvas.score = 0;
		// Type-6 shots deal 3 each and the level-1 boss has 25 × (2 + 1/3) = 50 energy, so 16
		// shots leave 2 and the 17th ends the level for 100 points.
		for (int i = 0; i < 16; i++)
			shoot(6, boss);
		assertFalse(GameCanvas.levelComplete);
		shoot(6, boss);
		assertTrue(GameCanvas.levelComplete);
		assertFalse(GameCanvas.bossBarVisible);
		assertEquals(100, GameCanvas.score);
	}
}
