/*
 * Gives tests small steps on the running MIDlet: launching, pressing keys, choosing list entries,
 * taking the back command, waiting for states and reading the saved record. Each step that changes
 * the screen returns only after waitFor sees the change, so a test can act on the next screen at
 * once.
 */
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs Plasma in MicroEmulator's headless phone, in the test JVM, as the emulator starts it. */
class Phone
{
	static Plasma launch(String... options) throws Exception
	{
		// Clearing the current MIDlet first keeps the wait below from returning the MIDlet of an
		// earlier launch.
		MIDletBridge.setCurrentMIDlet(null);
		String[] args = new String[options.length + 3];
		System.arraycopy(options, 0, args, 0, options.length);
		// Options come first; the class loader choice and the MIDlet class name Plasma are
		// appended after them.
		args[options.length] = "--appclassloader";
		args[options.length + 1] = "system";
		args[options.length + 2] = "Plasma";
		Headless.main(args);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Plasma);
		return (Plasma) MIDletBridge.getCurrentMIDlet();
	}

	static Displayable current(Plasma plasma)
	{
		// A MIDlet that has ended has no display left.
		return MIDletBridge.getMIDletContext(plasma) == null ? null : Display.getDisplay(plasma).getCurrent();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 50 ms up to 400 times, about 20 seconds, and then checks once more, so a
		// condition met during the last sleep still passes.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}

	static void press(GameCanvas canvas, int keyCode) throws InterruptedException
	{
		// Holds each key for 100 ms and waits as long again after releasing it.
		canvas.keyPressed(keyCode);
		Thread.sleep(100);
		canvas.keyReleased(keyCode);
		Thread.sleep(100);
	}

	/** Leaves the title for the main menu with a key that is not part of the cheat code. */
	static Plasma launchToMenu(String... options) throws Exception
	{
		Plasma plasma = launch(options);
		waitFor(() -> current(plasma) instanceof GameCanvas && ((GameCanvas) current(plasma)).loaded);
		press((GameCanvas) current(plasma), 49);
		waitForMenu(plasma, 1);
		return plasma;
	}

	static void waitForMenu(Plasma plasma, int state) throws InterruptedException
	{
		waitFor(() -> plasma.state == state && plasma.menuList != null && current(plasma) == plasma.menuList);
	}

	static void back(Plasma plasma) throws Exception
	{
		// backCommand is private, so reflection fetches it; commandAction gets it with the current
		// screen, and the wait lasts until that screen is replaced.
		Field field = Plasma.class.getDeclaredField("backCommand");
		field.setAccessible(true);
		Displayable before = current(plasma);
		plasma.commandAction((Command) field.get(plasma), before);
		waitFor(() -> current(plasma) != before);
	}

	static byte[] savedRecord() throws Exception
	{
		// Record 1 of the Plasma store holds the saved data; the store is opened without creating
		// it, so it must already have been saved.
		RecordStore store = RecordStore.openRecordStore("Plasma", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	static void choose(Plasma plasma, int index) throws InterruptedException
	{
		List list = (List) current(plasma);
		// Selecting the entry and sending SELECT_COMMAND stands in for pressing it.
		list.setSelectedIndex(index, true);
		plasma.commandAction(List.SELECT_COMMAND, list);
		waitFor(() -> current(plasma) != list);
	}
}
