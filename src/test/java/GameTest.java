/*
 * Drives whole games on the emulated phone through Phone's helpers: newGame picks the first
 * main-menu entry and waits for level 1 to start, and inGameMenu opens the in-game menu and picks
 * an entry. The tests set and read GameCanvas's static state directly while the game thread runs,
 * and they poll it with Phone.waitFor instead of stepping the game themselves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class GameTest
{
	/**
	 * Choosing entry 0 needs the main menu list on show; the wait checks both start and level 1
	 * because choose returns as soon as the list leaves the screen, before the game has been set
	 * up.
	 */
	static GameCanvas newGame(Plasma plasma) throws Exception
	{
		Phone.choose(plasma, 0);
		GameCanvas canvas = (GameCanvas) Phone.current(plasma);
		Phone.waitFor(() -> canvas.start && GameCanvas.level == 1);
		return canvas;
	}

	static void inGameMenu(Plasma plasma, GameCanvas canvas, int entry) throws Exception
	{
		// Key code -7 opens the in-game menu, and waitForMenu then requires state 5 with menuList
		// current, so choose always finds a List.
		Phone.press(canvas, -7);
		Phone.waitForMenu(plasma, 5);
		Phone.choose(plasma, entry);
	}

	@Test
	public void newGameScrollsTheSceneUnderTheHud() throws Exception
	{
		Plasma plasma = Phone.launchToMenu();
		GameCanvas canvas = newGame(plasma);
		assertEquals(26, GameCanvas.energy);
		assertEquals(3, canvas.lives);
		assertTrue(canvas.showMessage);
		// Past the four digits that the score shows, the HUD still paints.
		GameCanvas.score = GameCanvas.shownScore = 10000;
		canvas.paint(Image.createImage(176, 208).getGraphics());
		int steps = TileScene.scrollSteps;
		// Half a second of real time must move the scroll on by at least one step.
		Thread.sleep(500);
		assertTrue(TileScene.scrollSteps > steps);
	}

	@Test
	public void aResumeAfterAPauseGoesOnWithTheSameGame() throws Exception
	{
		Plasma plasma = Phone.launchToMenu();
		GameCanvas canvas = newGame(plasma);
		int height = canvas.getHeight();
		// Pauses and restarts through MIDletAccess; the same canvas and height must come back and
		// the scroll must advance by more than five steps.
		MIDletAccess phone = MIDletBridge.getMIDletAccess(plasma);
		phone.pauseApp();
		phone.startApp();
		assertSame(canvas, Phone.current(plasma));
		assertEquals(height, canvas.getHeight());
		int steps = TileScene.scrollSteps;
		Phone.waitFor(() -> TileScene.scrollSteps > steps + 5);
	}

	@Test
	public void scrapingTheTerrainCostsEnergyUntilTheGameIsOver() throws Exception
	{
		Plasma plasma = Phone.launch();
		// Launched without a key, the title first starts its music in player 0 and then gives way
		// to the main menu on its own.
		Phone.waitFor(() -> GameCanvas.jukebox != null && GameCanvas.jukebox.players[0].getState() == Player.STARTED);
		Phone.waitForMenu(plasma, 1);
		GameCanvas canvas = newGame(plasma);
		// Waits out the invulnerability at the start of a life, or the scrape would cost nothing.
		Phone.waitFor(() -> !GameCanvas.invulnerable);
		canvas.lives = 1;
		GameCanvas.score = 50;
		// Scrolls the terrain until the point (14, 3) near the top is blocked, so holding key 50
		// drives the ship up into it.
		while (!GameCanvas.hitTest((short) 14, (short) 3))
			TileScene.scrollSteps++;
		canvas.keyPressed(50);
		Phone.waitFor(() -> GameCanvas.energy < 26 && GameCanvas.playerY < 10);
		Phone.waitFor(() -> canvas.dying);
		// A key still held when the game ends would skip the Game Over screen.
		canvas.keyReleased(50);
		Phone.waitFor(() -> canvas.gameOver);
		// After the Game Over music starts in player 1, key 53 leaves for state 4, where the score
		// of 50 must have become highScore and the form's second item must read New record!
		Phone.waitFor(() -> GameCanvas.jukebox.players[1].getState() == Player.STARTED);
		Phone.press(canvas, 53);
		Phone.waitFor(() -> plasma.state == 4);
		assertEquals(GameCanvas.score, plasma.highScore);
		assertEquals("New record!", ((StringItem) ((Form) Phone.current(plasma)).get(1)).getText());
	}

	@Test
	public void inGameMenuResumesStartsAgainAndContinuesTheSavedProgress() throws Exception
	{
		Plasma plasma = Phone.launchToMenu();
		GameCanvas canvas = newGame(plasma);
		GameCanvas.score = 120;
		// Forcing levelComplete moves the game to level 2, and plasma.level is expected to stay
		// one behind at 1.
		GameCanvas.levelComplete = true;
		Phone.waitFor(() -> GameCanvas.level == 2);
		assertEquals(1, plasma.level);

		// Entry 0 resumes, entry 1 starts over at level 1 with score 0, and entry 2 continues from
		// the saved progress: level 2 with the 120 points scored before level 1 ended.
		inGameMenu(plasma, canvas, 0);
		int steps = TileScene.scrollSteps;
		Phone.waitFor(() -> TileScene.scrollSteps > steps + 5);

		inGameMenu(plasma, canvas, 1);
		Phone.waitFor(() -> canvas.start && GameCanvas.level == 1 && GameCanvas.score == 0);

		inGameMenu(plasma, canvas, 2);
		Phone.waitFor(() -> canvas.start && GameCanvas.level == 2);
		assertEquals(120, GameCanvas.score);
	}
}
