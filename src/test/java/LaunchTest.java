/*
 * Checks the title screen: once the canvas reports loaded, it gives way to the main menu (state 1)
 * on a key press, after a few seconds on its own, or after the cheat code, which also turns on
 * cheatMode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class LaunchTest
{
	@Test
	public void titleGivesWayToTheMainMenuOnAnyKey() throws Exception
	{
		Plasma plasma = Phone.launch();
		// Keys are pressed only after loaded is true; by then the splash is showing and
		// TileScene.background exists.
		Phone.waitFor(() -> Phone.current(plasma) instanceof GameCanvas && ((GameCanvas) Phone.current(plasma)).loaded);
		GameCanvas canvas = (GameCanvas) Phone.current(plasma);
		assertTrue(canvas.showSplash);
		assertNotNull(TileScene.background);
		assertEquals("Back", plasma.texts[0]);

		Phone.press(canvas, 52);
		Phone.waitFor(() -> plasma.state == 1);
		List menu = (List) Phone.current(plasma);
		// The main menu holds seven entries, New game first and Exit last, and an ordinary key
		// leaves cheatMode off.
		assertEquals(7, menu.size());
		assertEquals("New game", menu.getString(0));
		assertEquals("Exit", menu.getString(6));
		assertFalse(canvas.cheatMode);
	}

	@Test
	public void titleGivesWayToTheMainMenuAfterAWhile() throws Exception
	{
		Plasma plasma = Phone.launch();
		// After four seconds the title is still current; the menu must follow within waitFor's
		// limit.
		Thread.sleep(4000);
		assertTrue(Phone.current(plasma) instanceof GameCanvas);
		Phone.waitFor(() -> plasma.state == 1);
	}

	@Test
	public void cheatCodeOnTheTitleTurnsOnCheatMode() throws Exception
	{
		Plasma plasma = Phone.launch();
		Phone.waitFor(() -> Phone.current(plasma) instanceof GameCanvas && ((GameCanvas) Phone.current(plasma)).loaded);
		GameCanvas canvas = (GameCanvas) Phone.current(plasma);
		int[] code = {35, 53, 49, 53, 57};
		for (int i = 0; i < code.length; i++)
		{
			// Before every key the title must still be up in state 0, so no key of the code short
			// of the last one leaves it.
			assertEquals(0, plasma.state);
			Phone.press(canvas, code[i]);
		}
		Phone.waitFor(() -> plasma.state == 1);
		assertTrue(canvas.cheatMode);
	}
}
