/*
 * Runs Plasma twice on a file-backed record store: the first run turns both options off, sets a
 * high score, reaches level 2 and leaves from the in-game menu, and the second run checks that all
 * of it is read back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PersistenceTest
{
	@Test
	public void settingsHighScoreAndProgressSurviveARestart() throws Exception
	{
		// Both launches pass --rms file so that they share the stored record.
		Plasma plasma = Phone.launchToMenu("--rms", "file");
		Phone.choose(plasma, 3);
		List options = (List) Phone.current(plasma);
		options.setSelectedIndex(0, false);
		options.setSelectedIndex(1, false);
		Phone.back(plasma);
		plasma.highScore = 2345;
		GameCanvas canvas = GameTest.newGame(plasma);
		assertFalse(canvas.autoFire);
		GameCanvas.score = 80;
		GameCanvas.levelComplete = true;
		Phone.waitFor(() -> GameCanvas.level == 2);
		GameTest.inGameMenu(plasma, canvas, 7);
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != plasma);
		// The flags are set to true after the exit, so reading false later shows they came from
		// the store and not from leftover static state.
		GameCanvas.flags[0] = true;
		GameCanvas.flags[1] = true;

		Plasma again = Phone.launchToMenu("--rms", "file");
		assertFalse(GameCanvas.flags[0]);
		assertFalse(GameCanvas.flags[1]);
		// With sound saved as off, the title music in player 0 must not start.
		assertNotEquals(Player.STARTED, GameCanvas.jukebox.players[0].getState());
		Phone.choose(again, 2);
		assertEquals("High score: 2345\n", ((StringItem) ((Form) Phone.current(again)).get(0)).getText());
		Phone.back(again);

		// Entry 1 continues at level 2 with the saved score of 80.
		Phone.choose(again, 1);
		GameCanvas resumed = (GameCanvas) Phone.current(again);
		Phone.waitFor(() -> resumed.start && GameCanvas.level == 2);
		assertEquals(80, GameCanvas.score);
	}
}
