import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PersistenceTest
{
	@Test
	public void settingsAndHighScoreSurviveARestart() throws Exception
	{
		Plasma plasma = Phone.launchToMenu("--rms", "file");
		Phone.choose(plasma, 3);
		List options = (List) Phone.current(plasma);
		options.setSelectedIndex(0, false);
		options.setSelectedIndex(1, false);
		Phone.back(plasma);
		plasma.highScore = 2345;
		Phone.choose(plasma, 6);
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != plasma);
		GameCanvas.flags[0] = true;
		GameCanvas.flags[1] = true;

		Plasma again = Phone.launchToMenu("--rms", "file");
		assertFalse(GameCanvas.flags[0]);
		assertFalse(GameCanvas.flags[1]);
		Phone.choose(again, 2);
		assertEquals("High score: 2345\n", ((StringItem) ((Form) Phone.current(again)).get(0)).getText());
		assertTrue(again != plasma);
	}
}
