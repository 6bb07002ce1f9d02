/*
 * Runs the game as a MIDlet. On first start it loads localized strings from a bundled resource,
 * creates the GameCanvas and starts its game thread; later it builds the LCDUI menus and forms
 * shown between games. A byte state records which screen is current, and commandAction dispatches
 * on it, so each show method sets state before its screen appears. Settings flags, saved game
 * fields and the high score share one 16-byte record that persistState writes or reads around
 * continuing, leaving settings and quitting.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Plasma extends MIDlet implements CommandListener {  
	/**
	 * The constructor sets this so the static quit can reach the running MIDlet; quit clears it
	 * after notifyDestroyed.
	 */
	private static Plasma instance = null;
	private GameCanvas gameScreen = null;
	private Command backCommand;
	/**
	 * This is the current screen as read by commandAction: 1 is the main menu, 3 the settings
	 * list, 4 an about, help or score form, and 5 the in-game options menu. It is set to 10 once
	 * the game canvas takes over.
	 */
	byte state;
	List menuList = null;
	Form form = null;
	int selectedIndex;
	/**
	 * This picks which menu a Back from settings or from a form returns to; showMainMenu and
	 * showOptionsMenu set it.
	 */
	boolean mainMenu = true;
	boolean hasNewRecord = false;
	boolean highScoreChanged = false;
	int score = 0;
	int tries = 0;
	/**
	 * These are localized strings indexed by number. loadStrings grows the array as needed, so it
	 * starts empty.
	 */
	String [] texts = new String[0];
	
	/**
	 * score and the fields from level to highScore are saved to and restored from the record
	 * store.
	 */
	int level = 0;
	int lives = 3;
	int weapon1 = 0;
	int weapon1Level = 0;
	int weapon2 = 0;
	int weapon2Level = 0;	
    boolean doublePower = false;
	boolean doublePowerActive = true;
	int highScore = 0;
	
	public Plasma()
	{
		instance = this;
	}
    public void startApp() 
	{
		// startApp comes again on each resume after pauseApp; the game built on the first start
		// goes on, with the screen that was showing and the full screen that pauseApp gave up.
		if (gameScreen != null)
		{
			gameScreen.setFullScreenMode(true);
			return;
		}
		// Strings load before anything else, because backCommand and every menu and form take
		// their labels from texts.
		DataInputStream strings = new DataInputStream(getClass().getResourceAsStream("sr.ini"));
		loadStrings(strings);
		try
		{
			strings.close();
		}
		catch (Exception e) {}
		backCommand = new Command(texts[0], Command.BACK, 1);
		gameScreen=new GameCanvas(this);       
		Display.getDisplay(this).setCurrent(gameScreen);
    	gameScreen.gameThread();
    }
    public void pauseApp() 
	{
    	gameScreen.unload();
    }
    
    public void destroyApp(boolean unconditional) {
		persistState(false);            
    }  

	/**
	 * This saves through destroyApp and then tells the platform the MIDlet has finished; instance
	 * is null afterwards.
	 */
	public static void quit()
	{
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
	}
	public void commandAction(Command c, Displayable s)
	{
    	// Each case index follows the order in which the show method appended items, so changing a
    	// list means changing the matching cases here.
    	switch (state)
    	{
    	case 1:
			selectedIndex = menuList.getSelectedIndex();
    		switch (selectedIndex)
    		{
    		case 0: //new game
            	menuList = null;	
            	state = 10;
            	GameCanvas.screen.loadBackground("/Title", true);
            	gameScreen.returnToTitle = true;
            	gameScreen.splash = false;
            	gameScreen.start = false;
            	GameCanvas.levelComplete = false;
            	gameScreen.tempSaved = false;
            	gameScreen.showSplash = false;
            	gameScreen.updatedCanvas = true;
            	gameScreen.keyHeld = false;
            	gameScreen.leaving = false;
            	gameScreen.setFullScreenMode(true);
            	Display.getDisplay(this).setCurrent(gameScreen);
        		break;
    		case 1: //continue
            	menuList = null;	
            	state = 10;
            	GameCanvas.screen.loadBackground("/Title", true);
            	gameScreen.returnToTitle = true;
            	gameScreen.splash = false;
            	gameScreen.start = false;
            	GameCanvas.levelComplete = false;
            	// Unlike new game, this sets tempSaved, writes the current fields to the store and
            	// then reads them back from it.
            	gameScreen.tempSaved = true;
				persistState(false);
				persistState(true);
            	gameScreen.showSplash = false;
            	gameScreen.updatedCanvas = true;
            	gameScreen.keyHeld = false;
            	gameScreen.leaving = false;
            	gameScreen.setFullScreenMode(true);
            	Display.getDisplay(this).setCurrent(gameScreen);
        		break;
    		case 2: //high scores
            	menuList = null;
            	showScore();
        		break;    		
    		case 3: //options
            	menuList = null;
            	showSettingsMenu();
        		break;       		
    		case 4:
            	menuList = null;
            	showAbout();
        		break; 
        		
    		case 5:
            	menuList = null;
            	showHelp();
        		break;

        	case 6: //quit
        		persistState(false);
        		menuList = null;	
    			Display.getDisplay(this).setCurrent(null);	    			
    			quit();	             	
        		break;        		
    		}
    		break;  		
    	case 3:
			// Only backCommand is handled here; the checkbox states are read once, when the list
			// is left.
			if (c == backCommand) 
	    	{
	        	// Save the flags for the settings menu.
	    		menuList.getSelectedFlags(GameCanvas.flags);
	        	menuList = null;		        	
	        	if (mainMenu)
	        		showMainMenu();
	        	else
	        		showOptionsMenu();
	        	// The settings are saved after going back, so the chosen flags are stored.
	        	persistState(false);
	    	}
    		break;    		
    	case 4: //back
    		// Any command on a form leads back, since backCommand is the only command the forms
    		// add.
    		form = null;
    		if (mainMenu)
    			showMainMenu();
    		else
    			showOptionsMenu();
    		break;
    	case 5:
			selectedIndex = menuList.getSelectedIndex();
    		switch (selectedIndex)
    		{
    		// The in-game menu has resume at index 0, so each later choice sits one index after
    		// its place in the main menu.
    		case 0: //resume
            	menuList = null;
            	gameScreen.keyHeld = false;
            	gameScreen.leaving = false;
            	gameScreen.setFullScreenMode(true);
    			Display.getDisplay(this).setCurrent(gameScreen);
        		break;
    		case 1: //new game
            	menuList = null;
            	state = 10;
            	GameCanvas.screen.loadBackground("/Title", true);
            	gameScreen.returnToTitle = true;
            	gameScreen.splash = false;
            	gameScreen.start = false;
            	gameScreen.showSplash = false;
            	gameScreen.tempSaved = false;
            	GameCanvas.levelComplete = false;
            	gameScreen.updatedCanvas = true;
            	gameScreen.keyHeld = false;
            	gameScreen.leaving = false;
            	gameScreen.setFullScreenMode(true);
            	Display.getDisplay(this).setCurrent(gameScreen);
        		break;
    		case 2: //continue
            	menuList = null;
            	state = 10;
            	GameCanvas.screen.loadBackground("/Title", true);
            	gameScreen.returnToTitle = true;
            	gameScreen.splash = false;
            	gameScreen.start = false;
            	GameCanvas.levelComplete = false;
            	gameScreen.tempSaved = true;
				persistState(false);
				persistState(true);
            	gameScreen.showSplash = false;
            	gameScreen.updatedCanvas = true;
            	gameScreen.keyHeld = false;
            	gameScreen.leaving = false;
            	gameScreen.setFullScreenMode(true);
            	Display.getDisplay(this).setCurrent(gameScreen);
        		break;        		
    		case 3: //highscores
            	menuList = null;
            	showScore();
        		break;   		
    		case 4: //options
            	menuList = null;
            	showSettingsMenu();
        		break;        		
    		case 5:
            	menuList = null;
            	showAbout();
        		break; 
        		
    		case 6:
            	menuList = null;
            	showHelp();
        		break;
        		
        	case 7: //quit
        		persistState(false);
        		menuList = null;	
    			Display.getDisplay(this).setCurrent(null);	    			
    			quit();	             	
        		break;        		
    		}
    		break; 	    	
    	} 
	}
	public void showMainMenu()
	{
		mainMenu = true;
    	// An IMPLICIT list fires its select command when an item is chosen, and commandAction then
    	// reads the choice through getSelectedIndex.
    	menuList = new List(texts[1], List.IMPLICIT);
    	menuList.append(texts[2], null);
    	menuList.append(texts[3], null);
    	menuList.append(texts[4], null);
    	menuList.append(texts[5], null);
    	menuList.append(texts[6], null);
    	menuList.append(texts[7], null);
    	menuList.append(texts[8], null);
		menuList.setCommandListener(this);
		state = 1;
		Display.getDisplay(this).setCurrent(menuList);
	}
	public void showOptionsMenu()
	{
		mainMenu = false;
    	menuList = new List(texts[1], List.IMPLICIT);
    	menuList.append(texts[9], null);
    	menuList.append(texts[10], null);
    	menuList.append(texts[3], null);
    	menuList.append(texts[4], null);
    	menuList.append(texts[5], null);
    	menuList.append(texts[6], null);
    	menuList.append(texts[7], null);
    	menuList.append(texts[8], null);
		menuList.setCommandListener(this);
		state = 5;
		Display.getDisplay(this).setCurrent(menuList);		
	}
	public void showSettingsMenu()
	{
    	// A MULTIPLE list shows its entries as checkboxes, starting from the values in
    	// GameCanvas.flags.
    	menuList = new List(texts[11], List.MULTIPLE);
    	menuList.append(texts[12], null);
    	menuList.append(texts[15], null);
    	menuList.setSelectedFlags(GameCanvas.flags);
    	menuList.addCommand(backCommand);
    	menuList.setCommandListener(this);
		state = 3;
		Display.getDisplay(this).setCurrent(menuList);		    		
	}
	public void showAbout()
	{
		form = new Form(texts[16]);
		form.append(texts[17]);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		state = 4;
        Display.getDisplay(this).setCurrent(form);	
	}
	public void showHelp()
	{
		form = new Form(texts[7]);
		form.append(texts[18]);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		state = 4;
        Display.getDisplay(this).setCurrent(form);		
	}
	public void showScore()
	{
		
		form = new Form(texts[4]);  
		form.append (texts[19] + highScore + "\n");
		if (hasNewRecord)
			form.append(texts[20]);
		// The new-record line shows only the first time the scores are opened after it is set.
		hasNewRecord = false;
		form.addCommand(backCommand);
		form.setCommandListener(this);
		state = 4;
        Display.getDisplay(this).setCurrent(form);		
	}
	/** 
	 * Loads or saves the persistent state of the game (such as settings and
	 * high scores) on the device.
	 * 
	 * Uses a RecordStore which contains data with the current settings. 
	 * If the RecordStore exists, it will be updated. Otherwise, it will be
	 * created.
	 *
	 * @param load true to load the state from the store, false to save it.
	 */
	public void persistState(boolean load)
	{
		RecordStore rs = null;
		// Any store error is swallowed: a failed load leaves the fields as they were, and a failed
		// save is lost.
		try
		{
			// Passing true creates the store on first use.
			rs  = RecordStore.openRecordStore("Plasma", true);
			if (load)
			{
				// A non-empty store is read from the record whose id equals the record count.
				int id = rs.getNumRecords();
				if (id != 0)
				{
					// The record is 16 bytes: flags 0-3, score in 4-5, one byte each for level
					// through doublePowerActive in 6-13, and highScore in 14-15.
					byte [] data = new byte[16];
					rs.getRecord(id, data, 0);
					GameCanvas.flags[0] = (data[0] == (byte)1);	
					GameCanvas.flags[1] = (data[1] == (byte)1);
					GameCanvas.flags[2] = (data[2] == (byte)1);										
					GameCanvas.flags[3] = (data[3] == (byte)1);
			        // The low byte comes first, then the high byte. A score of 300 is stored as 44
			        // and 1 and read back as 44 | 256 = 300, and only 16 bits are kept.
			        score = (data[4] & 0xff) | (data[5] << 8);																	
					// Each of these fields is held in one signed byte, so its range is -128 to
					// 127.
					level = data[6];
			        lives = data[7];
			        weapon1 = data[8];																	
			        weapon1Level = data[9];
			        weapon2 = data[10];
			        weapon2Level = data[11];																	
					doublePower = (data[12] == (byte)1);
					doublePowerActive = (data[13] == (byte)1);	
			        highScore = (data[14] & 0xff) | (data[15] << 8);
				}
			}
			else
			{
				int id = rs.getNumRecords();
				byte [] data = new byte[16];
				data[0] = (byte)(GameCanvas.flags[0]?1:0);	
				data[1] = (byte)(GameCanvas.flags[1]?1:0);
				data[2] = (byte)(GameCanvas.flags[2]?1:0);
				data[3] = (byte)(GameCanvas.flags[3]?1:0);
				data[4] = (byte)(score & 0xFF);
				data[5] = (byte)(score >> 8);
				data[6] = (byte)level;
				data[7] = (byte)lives;
				data[8] = (byte)weapon1;
				data[9] = (byte)weapon1Level;
				data[10] = (byte)weapon2;
				data[11] = (byte)weapon2Level;
				data[12] = (byte)(doublePower?1:0);
				data[13] = (byte)(doublePowerActive?1:0);
				data[14] = (byte)(highScore & 0xFF);
				data[15] = (byte)(highScore >> 8);
					
				// Once the store has records, saving overwrites record 1, so it keeps a single
				// record.
				if (id != 0)
					rs.setRecord(1, data, 0, data.length);
				else
					rs.addRecord(data, 0, data.length);
			}			
        }
		catch (Exception e) {}
		finally
		{
			// Closed on failure too, so the store's open count goes back down.
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception e) {}
		}
	}	
	public void loadStrings(DataInputStream dis)
	{
		// A read error ends loading and keeps whatever strings were already read.
		try
		{
			// A null locale is replaced so that startsWith can be called on it.
			String language = System.getProperty("microedition.locale");
			if (language == null)
				language = "";
			
			// The layout is an int entry count, then for each entry a UTF locale and an int byte
			// offset of its string block. Each block holds a string count, the highest index, and
			// then pairs of index and UTF string.
			int count = dis.readInt();
			
			// Walk the locale table until one matches the device locale
			int i = 0;
			// pos counts the bytes read so far so that skip can reach the chosen block: 4 for the
			// count, then 2 + length for each UTF string and 4 for its offset. For example, with
			// entries en and de and a de-DE device, pos is 12 after en and 20 after de; de
			// matches, so the stream skips the de offset minus 20.
			int pos = 4;
			String locale;
			int nextLoc;
			// The loop stops at the first locale that is a prefix of the device locale; if none
			// is, the last entry read is used.
			do
			{
				locale = dis.readUTF();
				nextLoc = dis.readInt();		
				pos += 4 + locale.length() + 2;
				i++;
			}
			while ((i < count) && !language.startsWith(locale));
			
			dis.skip(nextLoc-pos);
			
			int strCount = dis.readInt();
			// texts grows to hold the highest index used and keeps any strings already loaded.
			int highestIndex = dis.readInt();
			
			if (highestIndex > texts.length - 1)
			{
				String[] temp = texts;
				texts = new String[highestIndex+1];
				System.arraycopy(temp, 0, texts, 0, temp.length);
			}
			
			// Indices need not be contiguous, and slots that are not listed keep earlier strings
			// or stay null.
			for (int j=0; j<strCount; j++)
			{	
				int index = dis.readInt();
				texts[index] = dis.readUTF();
			}
		}
		catch(Exception e)
		{
		}			
	}
}
