/*
 * Plays through the running game loop: the ship moves and fires, enemies fire back until the last
 * life ends, the boss ends a level, and finishing level 9 ends the game. enemiesAhead replaces the
 * world's level list with chosen enemies and find looks for a live object, so tests can stage what
 * the level data would reach only later.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class PlayTest
{
	/** Puts count enemies of one kind on the level list, 20 scroll steps apart, level with the ship. */
	static void enemiesAhead(int kind, int count)
	{
		World world = GameCanvas.world;
		short[] x = new short[count];
		short[] y = new short[count];
		byte[] kinds = new byte[count];
		for (int i = 0; i < count; i++)
		{
			// Entry i is due 20 × i scroll steps from now, so the first comes in at once.
			x[i] = (short) (TileScene.scrollSteps + 20 * i);
			y[i] = (short) (GameCanvas.playerY + 2);
			kinds[i] = (byte) kind;
		}
		// nextEntry is first pushed past any list length so that an advance on the game thread
		// between these writes brings nothing in from half-replaced arrays; entryX, the loop's
		// bound, is set last and nextEntry reset to 0 to release the new list.
		world.nextEntry = Short.MAX_VALUE;
		world.entryY = y;
		world.entryKind = kinds;
		world.entryX = x;
		world.nextEntry = 0;
	}

	/** The slot of an object of the type (and mode, unless mode is -1), or -1. */
	static int find(int type, int mode)
	{
		World world = GameCanvas.world;
		for (int i = 0; i < World.SLOTS; i++)
			if (world.active[i] && world.objectType[i] == type && (mode < 0 || world.objectMode[i] == mode))
				return i;
		return -1;
	}

	@Test
	public void theShipMovesFiresBothWeaponsAndShootsDownAnEnemy() throws Exception
	{
		Plasma plasma = Phone.launchToMenu();
		GameCanvas canvas = GameTest.newGame(plasma);
		Phone.waitFor(() -> !GameCanvas.invulnerable);
		int x = GameCanvas.playerX, y = GameCanvas.playerY;
		// Key 51 moves the ship up and to the right; the wait needs more than 10 pixels each way.
		canvas.keyPressed(51);
		Phone.waitFor(() -> GameCanvas.playerX > x + 10 && GameCanvas.playerY < y - 10);
		// Weapon 2 is set to 1 at level 1 directly; with key 48 held, a type-6 missile with mode
		// 1, from the ship's top, and a type-2 shot must both appear.
		GameCanvas.weapon2 = 1;
		GameCanvas.weapon2Level = 1;
		canvas.keyPressed(48);
		Phone.waitFor(() -> find(6, 1) >= 0 && find(2, -1) >= 0);
		canvas.keyReleased(48);
		// The missile from the ship's top flies at weapon 1's speed too.
		assertEquals(6, GameCanvas.world.objectSpeed[find(6, 1)]);
		// One kind-0 enemy level with the ship must be shot down for its 10 points.
		enemiesAhead(0, 1);
		Phone.waitFor(() -> GameCanvas.score >= 10);
	}

	@Test
	public void enemyFireEndsTheLastLifeInGameOver() throws Exception
	{
		Plasma plasma = Phone.launchToMenu();
		GameCanvas canvas = GameTest.newGame(plasma);
		Phone.waitFor(() -> !GameCanvas.invulnerable);
		// With autofire off and one life, ten enemies fire until the game is over; highScore 9999
		// stays above the score, so key 53 leads back to the main menu instead of the record form.
		canvas.autoFire = false;
		canvas.lives = 1;
		plasma.highScore = 9999;
		enemiesAhead(0, 10);
		Phone.waitFor(() -> canvas.gameOver);
		Phone.waitFor(() -> GameCanvas.jukebox.players[1].getState() == Player.STARTED);
		Phone.press(canvas, 53);
		Phone.waitForMenu(plasma, 1);
		assertEquals(9999, plasma.highScore);
	}

	@Test
	public void theBossEndsTheLevelAndTheNextOneStarts() throws Exception
	{
		Plasma plasma = Phone.launchToMenu();
		GameCanvas canvas = GameTest.newGame(plasma);
		// Forcing finished starts the boss stage: first the warning, then the boss bar once the
		// countdown ends and the warning clears.
		canvas.cheatMode = true;
		GameCanvas.screen.finished = true;
		Phone.waitFor(() -> GameCanvas.world.showWarning);
		Phone.waitFor(() -> GameCanvas.bossBarVisible && !GameCanvas.world.showWarning);
		// Leaving the boss one point of energy lets the next hit end the level.
		GameCanvas.world.bossEnergy = 1;
		// startLevel counts the level up before the tile scene and then the world load it.
		Phone.waitFor(() -> GameCanvas.level == 2 && !GameCanvas.world.bossStage);
		assertEquals(1, plasma.level);
	}

	@Test
	public void finishingLevelNineShowsWellDoneAndPaysFiftyALife() throws Exception
	{
		Plasma plasma = Phone.launchToMenu();
		GameCanvas canvas = GameTest.newGame(plasma);
		canvas.autoFire = false;
		GameCanvas.level = 8;
		// Completing level 8 moves to level 9 with all three lives kept; completing level 9 ends
		// the game, paying 3 × 50 = 150 points, and after the music in player 2 key 53 opens state
		// 4 with that score as the high score.
		GameCanvas.levelComplete = true;
		Phone.waitFor(() -> GameCanvas.level == 9 && !GameCanvas.levelComplete);
		assertEquals(3, canvas.lives);
		int score = GameCanvas.score;
		GameCanvas.levelComplete = true;
		Phone.waitFor(() -> !canvas.start);
		assertEquals(score + 150, GameCanvas.score);
		Phone.waitFor(() -> GameCanvas.jukebox.players[2].getState() == Player.STARTED);
		Phone.press(canvas, 53);
		Phone.waitFor(() -> plasma.state == 4);
		assertEquals(score + 150, plasma.highScore);
	}
}
