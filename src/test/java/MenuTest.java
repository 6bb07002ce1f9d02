/*
 * Walks the main menu's entries 2 to 6 (High scores, Options, About, Help, Exit), choosing by
 * index and leaving through Plasma's back command, and checks what each shows and what Options and
 * Exit write to record 1 of the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
	@Test
	public void highScoresShowTheHighScoreAndTheNewRecordOnce() throws Exception
	{
		Plasma plasma = Phone.launchToMenu();
		// hasNewRecord adds a second item to the High scores form; showing the form once clears
		// it, so the next visit has only one item.
		plasma.score = 40;
		plasma.highScore = 1200;
		plasma.hasNewRecord = true;
		Phone.choose(plasma, 2);
		Form form = (Form) Phone.current(plasma);
		assertEquals("High scores", form.getTitle());
		assertEquals("High score: 1200\n", ((StringItem) form.get(0)).getText());
		assertEquals(2, form.size());
		Phone.back(plasma);
		assertEquals(1, plasma.state);

		Phone.choose(plasma, 2);
		assertEquals(1, ((Form) Phone.current(plasma)).size());
	}

	@Test
	public void optionsToggleAndBackSavesThemAndReturnsToTheMenuThatOpenedThem() throws Exception
	{
		Plasma plasma = Phone.launchToMenu();
		Phone.choose(plasma, 3);
		List options = (List) Phone.current(plasma);
		assertEquals("Sound", options.getString(0));
		assertEquals("Autofire", options.getString(1));
		// Sound off and Autofire on must reach GameCanvas.flags and the first two bytes of record
		// 1 when Back is taken.
		options.setSelectedIndex(0, false);
		options.setSelectedIndex(1, true);
		Phone.back(plasma);
		assertEquals(1, plasma.state);
		assertFalse(GameCanvas.flags[0]);
		assertTrue(GameCanvas.flags[1]);
		assertEquals(0, Phone.savedRecord()[0]);
		assertEquals(1, Phone.savedRecord()[1]);

		// Opened from the in-game menu, whose first entry is Resume, Options (entry 4, state 3)
		// goes back to state 5 instead of the main menu.
		plasma.showOptionsMenu();
		Phone.waitFor(() -> Phone.current(plasma) == plasma.menuList);
		assertEquals("Resume", ((List) Phone.current(plasma)).getString(0));
		Phone.choose(plasma, 4);
		assertEquals(3, plasma.state);
		Phone.back(plasma);
		assertEquals(5, plasma.state);
	}

	@Test
	public void aboutAndHelpFormsGoBackToTheMenu() throws Exception
	{
		Plasma plasma = Phone.launchToMenu();
		Phone.choose(plasma, 4);
		assertEquals(plasma.texts[16], ((Form) Phone.current(plasma)).getTitle());
		Phone.back(plasma);
		assertEquals(1, plasma.state);
		Phone.choose(plasma, 5);
		Form help = (Form) Phone.current(plasma);
		assertEquals("Help", help.getTitle());
		// The Help text must mention the right soft key, and Back returns to a List.
		assertTrue(((StringItem) help.get(0)).getText().indexOf("right soft key") >= 0);
		Phone.back(plasma);
		assertTrue(Phone.current(plasma) instanceof List);
	}

	@Test
	public void exitSavesAndEndsTheMidlet() throws Exception
	{
		Plasma plasma = Phone.launchToMenu();
		plasma.highScore = 700;
		// Exit saves before the MIDlet ends; the high score is stored little-endian in bytes 14
		// and 15, so 700 is 0xBC then 0x02.
		Phone.choose(plasma, 6);
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != plasma);
		byte[] record = Phone.savedRecord();
		assertEquals(700, (record[14] & 0xff) | (record[15] << 8));
	}
}
