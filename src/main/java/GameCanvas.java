/*
 * Runs the whole game on one MIDP canvas. It shows an optional vendor logo, then the title screen,
 * where a five-key sequence turns on cheat mode. It plays levels frame by frame on its own thread
 * and shows the game-over or well-done screen before handing control to Plasma's menus. The
 * constructor prepares the title, gameThread starts run(), and run() calls updateMenu() until
 * start becomes true, then steps play. Key callbacks set keyHeld and currentKeyCode for the loop
 * to read, and paint() draws from the same flags. Static fields (screen, world, player position,
 * weapon timers) are shared with other classes, so only one game runs at a time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{
	//Screens that the game thread hands over to when it ends
	static final int MODE_IDLE=0;static final int MODE_SCORES=1;static final int MODE_MAIN_MENU=2;
	static final int MODE_SUBMENU=3;
	
	public int exitCode=MODE_IDLE;//Screen to show once the game thread ends
	
	Plasma plasma;//Main java class
	/**
	 * Set to true just before this canvas switches to another screen itself, so hideNotify does
	 * not also redirect to the options menu.
	 */
	boolean leaving=false;
	/**
	 * Set before handing over to a menu. The game loop does no work while it is true, and paint()
	 * clears it after blacking out the screen. It is volatile because the paint thread writes it
	 * and the game thread reads it.
	 */
	volatile boolean paintQueued=false;
	/**
	 * Only index 1 is read here, as the autofire setting.
	 */
	static boolean[] flags={true,true,true,true};

	/**
	 * Zeroed at the start of every frame. playerDeltaY is added to playerY after advanceScroll, so
	 * other code can push the player for one frame.
	 */
	static int playerDeltaY,playerDeltaX;
	
	public boolean running;
	
	//player control
	
	boolean keyHeld;
	/**
	 * Holds the last pressed key. It survives release, because only keyHeld is cleared.
	 */
	int currentKeyCode;
	
	/**
	 * Frames left on an end screen before it moves on without a key press; it starts at 2000.
	 */
	int endTimer;
	
	/**
	 * False on the title and end screens, where run() calls updateMenu(); true during play.
	 */
	boolean start;
	boolean returnToTitle;
	boolean splash;
	boolean loaded;
	boolean showSplash;
	boolean tempSaved;
	
	static TileScene screen=null;
	static Sprite player=null;
	Sprite gun; //Trigun
	Sprite jet=null;
	
	static World world=null;
	
	static SoundManager jukebox=null;
	
	/**
	 * Counts down by one per frame to zero; startLevel resets it to 0.
	 */
	static int countdown;
	static boolean bossBarVisible;
	/**
	 * Divisor applied to world.bossEnergy to fit the boss bar. It must be nonzero whenever
	 * bossBarVisible is true, because paint() divides by it.
	 */
	static int bossEnergyScale;
	int bossEnergy;
	final static int TS=32;
	
	Sprite lifeIcon=null;
	Sprite boss=null;
	Sprite statusBar=null;
	
	NumberSprite scoreText=null;
	/**
	 * shownScore climbs by one per frame toward score, so the display ticks up; for example, a
	 * 40-point gain takes 40 frames.
	 */
	static int score,shownScore;
	/**
	 * Count of leading specialKey entries matched so far on the title screen.
	 */
	int specialKeyIndex;
	//Key sequence on the title screen that enables cheat mode
	int[] specialKey={KEY_POUND,KEY_NUM5,KEY_NUM1,KEY_NUM5,KEY_NUM9};
	/**
	 * Title-screen frames counted; past 215 the title leaves for the main menu as if a key had
	 * been pressed.
	 */
	int demoCounter=0;
	static int reserved;
	static boolean levelComplete;
	static int level;
	//128 starts the end screen, 127 waits for a key or the timer
	int endPhase;
	int readyCounter;
	static boolean invulnerable;
	/**
	 * Capped at 3 by startLevel; paint() has room for three icons.
	 */
	int lives;
	boolean dying;
	int deathTimer;
	static int energy;
	boolean cheatMode=false;
	boolean gameOver;
	/**
	 * blinkLevel moves by blinkStep and bounces between about 0 and 15; the player is hidden while
	 * it is below 7.
	 */
	byte blinkLevel;
	byte blinkStep;
	boolean autoFire=false;
	boolean firedThisFrame;
	int regenTimer;
	final int maxEnergy;
	final int regenInterval;
	final int lastLevel;
	final int deathDelay;
	static int playerX=4;
	static int playerY=72;
	/**
	 * Frames of extra scrolling left after movement stops, kept in the range 0..15.
	 */
	int scrollMomentum;
	boolean scrolling;
	boolean scrollUp;
	/**
	 * Cycles 4, 5, 6 each frame and shifts the jet flames left to make them flicker.
	 */
	int animFrame;
	int jetOffsetX;
	int leftJetOffsetX;

	/**
	 * Adds two extra primary shots per volley and draws the gun sprite.
	 */
	static boolean doublePower;
	int damageTimer;
	/**
	 * burst1Timer is the frame gap between primary shots; burst1Delay is the longer pause after a
	 * full burst.
	 */
	static int burst1Timer;
	static int burst1Delay;
	/**
	 * nShots is the number of shots left in the current burst; delayCount counts non-firing frames
	 * until the burst refills.
	 */
	static int nShots;
	static int delayCount;
	static int burst2Timer;
	static int burst2Delay;
	static int nBursts;
	static int weapon1,weapon1Level;
	
	/**
	 * Primary tables are indexed [weapon1][weapon1Level], three weapons by three levels. For
	 * example, weapon 1 at level 2 fires 4 shots 4 frames apart, then pauses 4 frames.
	 */
	static int[][] burst1DelayTable={{6,5,5},{8,6,4},{7,7,7}};
	static int[][] nShotsTable={{1,1,1},{2,3,4},{1,2,3}};
	static int[][] delayTable={{7,6,4},{8,6,4},{18,18,18}};
	static int[][] delayCountTable={{7,6,4},{8,6,4},{10,8,7}};

	int[][] shotSpeedTable;
	static boolean doublePowerActive;
	static int weapon2,weapon2Level;
	/**
	 * Secondary tables are indexed [weapon2][weapon2Level], two weapons by three levels.
	 */
	static int[][] burstDelay1Table={{10,10,10},{12,12,12}};
	static int[][] burstCount2Table={{1,1,3},{1,1,2}};
	static int[][] burstDelay2Table={{30,28,27},{32,30,28}};
	int[][] missileSpeedTable;
	
	boolean showVendorLogo;
	Image vendorLogo;
	Image topBlank;
	Image bottomBlank;
	public boolean updatedCanvas;
	boolean showMessage;
	int messageFrame;
	
	/**
	 * Sets fixed tuning values. If Vendor.png loads, the title setup waits until updateMenu has
	 * shown the logo; otherwise the title background is painted at once and its tile data dropped.
	 */
	public GameCanvas(Plasma plasma)
	{
		super();
		maxEnergy=26;
		regenInterval=60;
		lastLevel=9;
		deathDelay=10;
		animFrame=4;
		shotSpeedTable=new int[][]{{3,3,4},{3,4,4},{3,4,4}};
		missileSpeedTable=new int[][]{{7,8,8},{6,6,6}};
		
		showVendorLogo=false;
		vendorLogo=null;
		topBlank=null;
		bottomBlank=null;
		updatedCanvas=true;
		messageFrame=0;
		
		this.plasma=plasma;
		this.plasma.persistState(true);
		jukebox=new SoundManager();
		this.keyHeld=false;
		this.start=false;
		this.loaded=false;
		this.splash=true;
		this.showSplash=true;
		
		try
		{
			vendorLogo=Image.createImage("/Vendor.png");
			showVendorLogo=true;
		}
		catch(Exception e){}
		if(!showVendorLogo)
		{
			jukebox.startSong(0,255);
			screen=new TileScene();
			screen.loadBackground("/Title",true);
			repaint();
			serviceRepaints();
			screen.clearTileData();
		}
	}
	
	
	/**
	 * Creates the world and every sprite. If a blank strip image fails to load, the error is
	 * ignored and the field stays null.
	 */
	public void loadSprites()
	{
		
		world=new World();
		
		player=new Sprite("/Player",16);
		gun=new Sprite("/Trigun",8);
		jet=new Sprite("/Jet",10);
		
		lifeIcon=new Sprite("/Life",13);

		statusBar=new Sprite("/Energy",26);
		statusBar.setPosition((short)5,(short)119);
		boss=new Sprite("/Panel",36);
		boss.setPosition((short)0,(short)1);

		scoreText=new NumberSprite("/F0507",5,0,5,34,-21,1);
		try
		{
			topBlank=Image.createImage("/Blank1.png");
			bottomBlank=Image.createImage("/Blank2.png");
		}
		catch(Exception e){}
		
	}
	
	
	
	/**
	 * Saves progress to Plasma when a level has been finished and play did not just resume from a
	 * save, then moves to the next level. For example, finishing level 2 saves level=2, and a
	 * later resume through newGame reloads 2 before this method advances to 3.
	 */
	public void startLevel()
	{
		showMessage=true;
		bossBarVisible=false;
		shownScore=score;
		if(!tempSaved)
		{
			if(level>0)
			{
				plasma.level=level;
				plasma.lives=lives;
				plasma.weapon1=weapon1;
				plasma.weapon1Level=weapon1Level;
				plasma.weapon2=weapon2;
				plasma.weapon2Level=weapon2Level;
				plasma.doublePower=doublePower;
				plasma.doublePowerActive=doublePowerActive;
				plasma.score=shownScore;
				plasma.persistState(false);
			}
		}
		// The resume flag is used once, so every later level saves normally.
		tempSaved=false;
		countdown=0;
		level++;
		screen.loadLevel("/bg");
		world.loadLevel("/Lev"+level);
		invulnerable=false;
		energy=maxEnergy;
		regenTimer=0;
		playerX=6;
		playerY=56;
		
		scrollMomentum=0;
		scrolling=false;
		scrollUp=false;
		levelComplete=false;
		this.readyCounter=30;
		// Each new level gives back one life, up to 3.
		if(lives<3)
			lives++;
		
		// Only the pause and the burst counts are reset here; burst1Timer and burst2Delay keep
		// their state across levels.
		burst1Delay=0;
		nShots=nShotsTable[weapon1][weapon1Level];
		delayCount=delayCountTable[weapon1][weapon1Level];
		
		burst2Timer=burstDelay1Table[weapon2][weapon2Level];
		burst2Delay=0;
		nBursts=burstCount2Table[weapon2][weapon2Level];
		
		invulnerable=true;
		player.visible=1;
		
	}
	/**
	 * Takes score, level, lives, power-ups and weapons either from zero or from Plasma's saved
	 * fields, depending on tempSaved. It then calls startLevel, which increments level, so a saved
	 * level n resumes at n+1.
	 */
	public void newGame()
	{
		if(!tempSaved)
		{
			score=0;
			shownScore=0;
			level=0;
			lives=3;
		}
		else
		{
			score=plasma.score;
			shownScore=plasma.score;
			level=plasma.level;
			lives=plasma.lives;
		}
		
		dying=false;
		deathTimer=deathDelay;
		// The Autofire setting may have changed since the game thread started.
		autoFire=flags[1];
		blinkStep=3;
		blinkLevel=12;
		if(!tempSaved)
		{
			doublePower=false;
			doublePowerActive=true;
		}
		else
		{
			doublePower=plasma.doublePower;
			doublePowerActive=plasma.doublePowerActive;
		}
		damageTimer=0;
		if(!tempSaved)
		{
			weapon1=0;weapon1Level=0;
		}
		else
		{
			weapon1=plasma.weapon1;weapon1Level=plasma.weapon1Level;
		}
		
		burst1Timer=burst1DelayTable[weapon1][weapon1Level];
		burst1Delay=0;
		nShots=nShotsTable[weapon1][weapon1Level];
		delayCount=delayCountTable[weapon1][weapon1Level];
		if(!tempSaved)
		{
			weapon2=0;weapon2Level=0;
		}
		else
		{
			weapon2=plasma.weapon2;weapon2Level=plasma.weapon2Level;
		}
		
		burst2Timer=burstDelay1Table[weapon2][weapon2Level];
		burst2Delay=0;
		nBursts=burstCount2Table[weapon2][weapon2Level];
		
		startLevel();
	}
	
	/**
	 * running must be true before the thread starts, or run() would exit at once.
	 */
	public void gameThread()
	{
		Thread gt=new Thread(this);
		running=true;
		keyHeld=false;
		leaving=false;
		setFullScreenMode(true);
		gt.start();
		
	}
	public void unload()
	{
		setFullScreenMode(false);
		updatedCanvas=true;
		exitCode=MODE_SUBMENU;
	}

	
	/**
	 * Runs one frame of the non-playing screens: first loading and the title with cheat entry, a
	 * restart request, or the end-screen sequence. It sleeps 30 ms at the end.
	 */
	public void updateMenu()
	{
		if(loaded&&!splash) 
		{
			if(!gameOver&&!levelComplete) 
			{
				if(returnToTitle) 
				{
					showSplash=false;
					screen.loadBackground("/Title",true);
					showSplash=true;
					repaint();
					serviceRepaints();
					newGame();
					start=true;
					returnToTitle=false;
					showSplash=false;
					return;
				}
			}
			else
			{
				// End screens run as a state machine. 128 loads the picture and moves to 127. 127
				// waits for a key or endTimer and then sets 1. The next call decrements 1 to 0,
				// which triggers the return to the menus.
				if(endPhase==128) 
				{
					if(gameOver)
					{
						screen.loadBackground("/GameOver",false);
						showSplash=true;
						jukebox.startSong(1,255);
					}
					else
					{
						screen.loadBackground("/WellDone",false);
						
						showSplash=true;
						jukebox.startSong(2,255);
					}
					endTimer=2000;
					endPhase=127;
				}
				if(endPhase<127)
				{
					endPhase--;
					if(keyHeld)
					{
						endPhase=0;
					}
				}
				else
				{
					if(gameOver)
					{
						jukebox.startSong(1,255);
					}
					else
					{
						jukebox.startSong(2,255);
					}
					endTimer--;
					if(keyHeld||endTimer<=0)
					{
						// Clearing keyHeld stops the same press from also counting in later
						// frames.
						keyHeld=false;
						endPhase=1;
					}
				}
				if(endPhase<=0)
				{
					gameOver=false;
					showSplash=false;
					jukebox.stopSong();
					TileScene.background=null;
					screen.loadBackground("/Title",true);
					
					// A new record goes to the scores screen, anything else to the main menu. Both
					// paths set leaving first so hideNotify does not interfere.
					if(score>plasma.highScore) 
					{
						plasma.hasNewRecord=true;
						plasma.highScore=score;
						plasma.highScoreChanged=true;
						setFullScreenMode(false);
						leaving=true;
						updatedCanvas=true;
						exitCode=MODE_SCORES;
						paintQueued=true;
						plasma.showScore();
					}
					else
					{
						leaving=true;
						setFullScreenMode(false);
						updatedCanvas=true;
						exitCode=MODE_MAIN_MENU;
						paintQueued=true;
						plasma.showMainMenu();
					}
				}
			}
		}
		else
		{
			if(!loaded) 
			{
				// On the first call, the vendor logo stays up for 3 seconds and is then replaced
				// by the title, before the sprites load.
				if(showVendorLogo)
				{
					repaint();
					serviceRepaints();
					try
					{
						Thread.sleep(3000);
					}
					catch(Exception e)
					{
						
					}
					showVendorLogo=false;
					vendorLogo=null;
					jukebox.startSong(0,255);
					screen=new TileScene();
					screen.loadBackground("/Title",true);
					
					repaint();
					serviceRepaints();
					
					screen.clearTileData();
					
				}
				repaint();
				
				loadSprites();
				loaded=true;
				try
				{
					Thread.sleep(10);
				}
				catch(Exception e)
				{
					
				}
			}
			demoCounter++;
			if(keyHeld||demoCounter>215)
			{
				// sameKeyHeld means the current key equals the last matched one. Holding # after
				// matching it leaves the index at 1 instead of exiting. Pressing 5 then matches
				// specialKey[1]. Any key outside the sequence leaves for the main menu.
				boolean sameKeyHeld=false;
				
				if(specialKeyIndex>0)
				{
					if(specialKey[specialKeyIndex-1]==currentKeyCode) 
					{
						sameKeyHeld=true;
					}
				}
				
				if(!(specialKey[specialKeyIndex]==currentKeyCode)&&!sameKeyHeld)
				{
					
					splash=false;
					showSplash=false;
					jukebox.stopSong();
					leaving=true;
					setFullScreenMode(false);
					updatedCanvas=true;
					exitCode=MODE_MAIN_MENU;
					paintQueued=true;
					plasma.showMainMenu();
					
				}
				else
				{
					
					if(!sameKeyHeld)
						specialKeyIndex++;
					// All five keys have been matched, so cheat mode is on; it stops lives from
					// being lost.
					if(specialKeyIndex>4)
					{
						
						cheatMode=true;
						splash=false;
						showSplash=false;
						jukebox.stopSong();
						jukebox.startSong(2,255);
						leaving=true;
						setFullScreenMode(false);
						updatedCanvas=true;
						exitCode=MODE_MAIN_MENU;
						paintQueued=true;
						plasma.showMainMenu();
					}
				}
				
			}
		}
		
		repaint();
		serviceRepaints();
		try
		{
			Thread.sleep(30);
		}
		catch(Exception e)
		{
			
		}
		
	}
	
	/**
	 * Runs the game loop until running is false. Each play frame targets 50 ms and covers input,
	 * scrolling, firing timers, collisions, world update and energy.
	 */
	public void run()
	{
		if(flags[1])
		{
			autoFire=true;
		}
		else
		{
			autoFire=false;
		}
		while(running)
		{
			// The loop does no work until paint() has shown the black handover frame.
			if(paintQueued)
			{
				continue;
			}
			long currentTimeMillis=System.currentTimeMillis();
			if(!start)
			{
				updateMenu();
				continue;
			}
			if(levelComplete)
			{
				readyCounter=0;
				if(readyCounter<=0)
				{
					// Beating lastLevel (9) gives 50 points per remaining life, for example 150
					// for 3 lives, and goes to the well-done screen.
					if(level==lastLevel)
					{
						start=false;
						endPhase=128;
						score+=50*lives;
						continue;
					}
					startLevel();
					jukebox.stopSong();
					continue;
				}
			}
			if(dying)
			{
				// On the first dying frame the power-up is removed, the player is hidden and an
				// explosion is spawned. After deathDelay (10) frames a life is lost, unless cheat
				// mode is on.
				if(deathTimer==deathDelay)
				{
					doublePower=false;
					invulnerable=true;
					player.visible=0;
					world.spawn((byte)(World.random(2)*8),(byte)0,(short)0,(short)playerX,(short)playerY,(byte)0,false);
				}
				deathTimer--;
				if(deathTimer==0)
				{
					if(!cheatMode)
					{
						lives--;
					}
					if(lives<=0)
					{
						gameOver=true;
						start=false;
						endPhase=128;
						continue;
					}
					energy=maxEnergy;
					dying=false;
					deathTimer=deathDelay;
					player.visible=1;
					readyCounter=40;
					burst1Delay=0;
					burst2Delay=0;
					doublePower=false;
					doublePowerActive=true;
					if(flags[1])
					{
						autoFire=true;
					}
					else
					{
						autoFire=false;
					}
					weapon2=0;
					weapon2Level=0;
					weapon1=0;
					weapon1Level=0;
				}
			}
			else if(invulnerable)
			{
				//Blink the player while invulnerable
				blinkLevel+=blinkStep;
				// Starting at 12 with step 3, the level goes to 15 and flips, then runs 12, 9, 6,
				// 3, 0 and flips again; the player is hidden for values under 7.
				if(blinkLevel>12||blinkLevel<1)
				{
					blinkStep*=-1;
				}
				if(blinkLevel<7)
				{
					player.visible=0;
				}
				else
				{
					player.visible=1;
				}
				readyCounter--;
				// Invulnerability ends when readyCounter reaches zero; it is reset to 40 for the
				// next respawn.
				if(readyCounter==0)
				{
					invulnerable=false;
					blinkLevel=12;
					player.visible=1;
					readyCounter=40;
				}
			}
			if(shownScore<score)
			{
				shownScore++;
			}
			if(countdown>0)
			{
				countdown--;
			}
			playerDeltaY=0;
			playerDeltaX=0;
			scrolling=false;
			if(damageTimer>0)
			{
				damageTimer--;
			}
			firedThisFrame=false;
			player.setFrame(0);
			animFrame++;
			if(animFrame==7)
			{
				animFrame=4;
			}
			jetOffsetX=1;
			leftJetOffsetX=1;
			// Raw key code -7 leaves play for the options menu; currentKeyCode is checked this way
			// before the world advances.
			if(keyHeld&&currentKeyCode==-7)
			{
				leaving=true;
				setFullScreenMode(false);
				this.updatedCanvas=true;
				exitCode=MODE_SUBMENU;
				paintQueued=true;
				plasma.showOptionsMenu();
				continue;
			}
			world.advance(176);
			if(keyHeld)
			{
				// The player moves 2 pixels per frame. Below y 70 the view scrolls, building up to
				// 15 frames of momentum.
				if((currentKeyCode==KEY_NUM8||currentKeyCode==KEY_NUM7||currentKeyCode==KEY_NUM9||currentKeyCode==DOWN||currentKeyCode==-2)&&playerY+TileScene.scrollY<141)
				{
					player.setFrame(2);
					playerY+=2;
					jetOffsetX++;
					leftJetOffsetX--;
					if(playerY>70)
					{
						screen.scrollDown();
						scrolling=true;
						if(scrollMomentum<15)
						{
							scrollMomentum++;
						}
						scrollUp=false;
					}
				}
				// Above y 42 the view scrolls up.
				if((currentKeyCode==KEY_NUM2||currentKeyCode==KEY_NUM1||currentKeyCode==KEY_NUM3||currentKeyCode==UP||currentKeyCode==-1)&&playerY+TileScene.scrollY>1)
				{
					playerY-=2;
					player.setFrame(1);
					jetOffsetX--;
					leftJetOffsetX++;
					if(playerY<42)
					{
						screen.scrollUp();
						scrolling=true;
						if(scrollMomentum<15)
						{
							scrollMomentum++;
						}
						scrollUp=true;
					}
				}
				// playerX stays within about 1..126.
				if((currentKeyCode==KEY_NUM4||currentKeyCode==KEY_NUM7||currentKeyCode==KEY_NUM1||currentKeyCode==LEFT||currentKeyCode==-3)&&playerX>1)
				{
					jetOffsetX--;
					leftJetOffsetX--;
					playerX-=2;
				}
				if((currentKeyCode==KEY_NUM6||currentKeyCode==KEY_NUM9||currentKeyCode==KEY_NUM3||currentKeyCode==RIGHT||currentKeyCode==-4)&&playerX<125)
				{
					jetOffsetX++;
					leftJetOffsetX++;
					playerX+=2;
				}
				// Primary fire uses 5 or code -6... no: primary fire uses 5 or code -5, and
				// secondary fire uses 0 or code -6; neither fires while dying.
				if((currentKeyCode==KEY_NUM5||currentKeyCode==-5)&&!dying)
				{
					fire1();
				}
				if((currentKeyCode==KEY_NUM0||currentKeyCode==-6)&&!dying)
				{
					fire2();
				}
			}
			if(autoFire&&!dying)
			{
				fire1();
			}
			// Refills a partly used burst after enough idle frames. For example, weapon 1 at level
			// 0 returns to 2 shots after 8 frames without firing.
			if(!firedThisFrame&&nShots<nShotsTable[weapon1][weapon1Level])
			{
				delayCount++;
				if(delayCount>=delayCountTable[weapon1][weapon1Level])
				{
					nShots=nShotsTable[weapon1][weapon1Level];
				}
			}
			//Keep the view scrolling for a while after the key is released
			if(scrollMomentum>0&&!scrolling)
			{
				scrollMomentum--;
				if(scrollUp)
				{
					screen.scrollUp();
				}
				else
				{
					screen.scrollDown();
				}
			}
			// The shot gap (burst1Timer) only counts down once the post-burst pause is over, and
			// fire1 needs it at zero.
			if(burst1Delay>0)
			{
				burst1Delay--;
			}
			else if(burst1Timer>0)
			{
				burst1Timer--;
			}
			if(burst2Delay>0)
			{
				burst2Delay--;
			}
			else if(burst2Timer>0)
			{
				burst2Timer--;
			}
			screen.advanceScroll();
			playerY+=playerDeltaY;
			
			// Checks two points near the top of the ship. A hit pushes the ship down 4 pixels,
			// costs 4 energy unless invulnerable, and spawns 3 sparks. The check below mirrors
			// this for the bottom edge.
			if(hitTest((short)(playerX+8),(short)(playerY+2))||hitTest((short)(playerX+14),(short)(playerY+5)))
			{
				if(!dying)
				{
					for(int i=0;i<3;i++)
					{
						world.spawn((byte)9,(byte)17,(short)(5+World.random(10)),(short)(playerX+World.random(16)),
								(short)(playerY+World.random(4)),(byte)World.random(8),false);
					}
				}
				if(!invulnerable)
				{
					energy-=4;
				}
				playerY+=4;
			}
			if(hitTest((short)(playerX+8),(short)(playerY+14))||hitTest((short)(playerX+14),(short)(playerY+11)))
			{
				if(!dying)
				{
					for(int i=0;i<3;i++)
					{
						world.spawn((byte)9,(byte)17,(short)(5+World.random(10)),(short)(playerX+World.random(16)),
								(short)(playerY+12+World.random(4)),(byte)World.random(8),false);
					}
				}
				if(!invulnerable)
				{
					energy-=4;
				}
				playerY-=4;
			}
			world.update();
			regenTimer++;
			// One energy point comes back every 60 frames, about every 3 seconds at 50 ms per
			// frame.
			if(regenTimer>=regenInterval)
			{
				regenTimer=0;
				if(energy<maxEnergy)
				{
					energy++;
				}
			}
			// Death is only flagged here; the dying sequence starts on the next frame.
			if(energy<=0)
			{
				dying=true;
			}
			repaint();
			serviceRepaints();
			// Sleeps for the rest of the 50 ms frame; for example, 20 ms of work leads to a 30 ms
			// sleep.
			long delta=System.currentTimeMillis()-currentTimeMillis;
			if(delta<50)
			{
				try
				{
					Thread.sleep(50-delta);
				}
				catch(Exception e)
				{
					
				}
			}
		}
		// Once the loop ends, control goes to the screen chosen in exitCode; MODE_IDLE switches
		// nowhere.
		switch(exitCode)
		{
			case MODE_SCORES: 
				paintQueued=true;
				plasma.showScore();
				break;
			case MODE_MAIN_MENU:
				paintQueued=true;
				plasma.showMainMenu();
				break;
			case MODE_SUBMENU:
				paintQueued=true;
				plasma.showOptionsMenu();
				break;
			default:
				break;
		}
	}
	
	/**
	 * If the canvas is hidden by something other than its own screen switch, the game goes to the
	 * options menu instead.
	 */
	protected void hideNotify()
	{
		if(!leaving)
		{
			updatedCanvas=true;
			exitCode=MODE_SUBMENU;
			paintQueued=true;
			plasma.showOptionsMenu();
		}
		
	}
	
	/**
	 * The first paint after a screen change only blacks out the screen. Then come the logo, the
	 * title or end picture, and finally the play view with the HUD on top.
	 */
	protected void paint(Graphics g)
	{
		
		if(paintQueued)
		{
			g.setColor(0);
			
			g.fillRect(0,0,176,208);
			paintQueued=false;
			return;
		}
		if(updatedCanvas)
		{
			g.setColor(0);
			g.fillRect(0,0,176,208);
			updatedCanvas=false;
			return;
		}
		
		if(showVendorLogo)
		{
			
			g.drawImage(vendorLogo,0,0,0);
			
			return;
		}
		if(!start)
		{
			if(showSplash)
			{
				
				if(gameOver&&endPhase<=0)
				{
					g.setColor(0);
					g.fillRect(0,0,176,208);
				}
				else
				{
					screen.paintBackground(g);
				}
			}
			
			return;
		}
		
		
		screen.paintSlide(g);
		
		world.paint(g);
		
		// Flames are drawn only when not invulnerable. They follow player frame 0 (level), 1 (up)
		// or 2 (down), and the turn offsets set by the input code.
		if(!invulnerable)
		{

			if(player.frame==0)
			{
				jet.setFrame(0);
				jet.setPosition((short)(playerX-animFrame-jetOffsetX),(short)(playerY-1));
				jet.paint(g);
				jet.setFrame(1);
				jet.setPosition((short)(playerX-animFrame-leftJetOffsetX),(short)(playerY+13));
				jet.paint(g);
			}
			else if(player.frame==1)
			{
				jet.setFrame(0);
				jet.setPosition((short)(playerX-animFrame-jetOffsetX),(short)(playerY));
				jet.paint(g);
				jet.setFrame(1);
				jet.setPosition((short)(playerX-animFrame-leftJetOffsetX),(short)(playerY+10));
				jet.paint(g);		
			}
			else
			{
				jet.setFrame(1);
				jet.setPosition((short)(playerX-animFrame-leftJetOffsetX),(short)(playerY+11));
				jet.paint(g);
				jet.setFrame(0);
				jet.setPosition((short)(playerX-animFrame-jetOffsetX),(short)(playerY+1));
				jet.paint(g);	
			}
		}
		
		player.setPosition((short)(playerX),(short)(playerY));
		
		if(doublePower)
		{
			gun.setPosition((short)(playerX+16),(short)(playerY+4));
			gun.paint(g);
		}
		
		player.paint(g);
		
		
		
		// Full-screen clip for the strips and HUD drawn over the play area.
		g.setClip(0,0,176,208);
		g.drawImage(topBlank,0,0,0);
		g.drawImage(bottomBlank,0,192,0);
		
		
		
		
		scoreText.setValue(shownScore);
		scoreText.paint(g);
		
		
		
		
		
		statusBar.setPosition((short)14,(short)165);
		if(energy>0)
		{
			// Bar width follows energy, so 26 is a full bar, and values at or below zero draw
			// nothing.
			statusBar.frameWidth=(short)energy;
		}
		else
		{
			statusBar.frameWidth=0;
		}
		statusBar.paint(g);
		
		
		if(bossBarVisible)
		{
			boss.setPosition((short)130,(short)161);
			boss.paint(g);
			statusBar.setPosition((short)135,(short)165);
			
			
			// Boss energy is scaled and clamped to 0..25; for example, 300 with a scale of 12
			// gives the full 25.
			bossEnergy=world.bossEnergy/bossEnergyScale;
			if(bossEnergy>25)
				statusBar.frameWidth=25;
			else if(bossEnergy<0)
				statusBar.frameWidth=0;
			else
				statusBar.frameWidth=(short)(bossEnergy);
			
			statusBar.paint(g);
		}
		
		
		

		// Three slots at x 129, 142 and 155; slots beyond the current lives are not painted.
		for(int i=0;i<3;i++)
		{
			lifeIcon.setPosition((short)(129+i*13),(short)(-24));
			if(i>lives-1)
			{
				lifeIcon.setFrame(1);
			}
			else
			{
				lifeIcon.setFrame(0);
				lifeIcon.paint(g);
			}
		}
		
		
		g.setClip(0,0,176,208);
		if(showMessage)
		{
			if(invulnerable)
			{
				// messageFrame runs from -255 to 255 in steps of 20, and its absolute value sets
				// red and green. The text therefore pulses from blue to near white and back.
				// Anchor 65 is HCENTER|BASELINE.
				if(messageFrame>-1)
					g.setColor(messageFrame,messageFrame,255);
				else
					g.setColor(-messageFrame,-messageFrame,255);
				
				messageFrame+=20;
				if(messageFrame>255)
					messageFrame=-255;

				// The level banner shows only during the starting invulnerability; the first frame
				// without it clears showMessage.
				g.drawString(plasma.texts[22]+" "+level,88,104,65);
				
			}
			else
			{
				showMessage=false;
			}
		}
		// This boss warning shares messageFrame with the level banner, so both pulse in step.
		if(world.bossStage&&world.showWarning)
		{
			if(messageFrame>-1)
				g.setColor(messageFrame,messageFrame,255);
			else
				g.setColor(-messageFrame,-messageFrame,255);
			
			messageFrame+=20;
			if(messageFrame>255)
				messageFrame=-255;

			g.drawString(plasma.texts[21],88,104,65);
		}
	}

	
	/**
	 * Only the most recent key is tracked; diagonal moves come from keys 1, 3, 7 and 9, not from
	 * two keys at once.
	 */
	protected void keyPressed(int keyCode)
	{
		keyHeld=true;
		currentKeyCode=keyCode;
	}
	
	protected void keyReleased(int keyCode)
	{
		
		// Releasing any key stops input, even if a different key is still down.
		keyHeld=false;
	}
	
	public static boolean hitTest(short x, short y)
	{
		return screen.isBlocked(x,y);
	}
	
	//0 resets the primary weapon timers, anything else the secondary ones
	public static void resetWeapon(int weapon)
	{
		// Unlike startLevel, this also applies the full post-burst pause, so the weapon cannot
		// fire right away.
		if(weapon==0)
		{
			burst1Timer=burst1DelayTable[weapon1][weapon1Level];
			burst1Delay=delayTable[weapon1][weapon1Level];
			nShots=nShotsTable[weapon1][weapon1Level];
			delayCount=delayCountTable[weapon1][weapon1Level];
		}
		else
		{
			burst2Timer=burstDelay1Table[weapon2][weapon2Level];
			burst2Delay=burstDelay2Table[weapon2][weapon2Level];
			nBursts=burstCount2Table[weapon2][weapon2Level];
		}
	}
	/**
	 * Fires only when burst1Timer is zero, using the weapon's shot type, sound and speed, with two
	 * extra side shots under doublePower. After nShots shots the longer pause from delayTable
	 * starts and the burst refills.
	 */
	public void fire1()
	{
		if(burst1Timer==0)
		{
			firedThisFrame=true;
		
			if(weapon1==0)
			{
				jukebox.startSong(5,255);
				world.spawn((byte)2,(byte)2,(short)shotSpeedTable[0][weapon1Level],(short)(playerX+10),(short)(playerY+6),(byte)1,true);
				if(doublePower)
				{
					world.spawn((byte)2,(byte)2,(short)shotSpeedTable[0][weapon1Level],(short)(playerX+18),(short)(playerY+6),(byte)0,true);
					world.spawn((byte)2,(byte)2,(short)shotSpeedTable[0][weapon1Level],(short)(playerX+18),(short)(playerY+6),(byte)2,true);
				}
			}
			else if(weapon1==1)
			{
				jukebox.startSong(6,255);
				world.spawn((byte)3,(byte)3,(short)shotSpeedTable[1][weapon1Level],(short)(playerX+10),(short)(playerY+6),(byte)1,true);
				
				world.spawn((byte)3,(byte)3,(short)shotSpeedTable[1][weapon1Level],(short)(playerX+10),(short)(playerY+6),(byte)1,true);
				// The two weapon-1 shots are identical, except that the objectAngle entry of the
				// shot just spawned is overwritten with 8.
				world.objectAngle[world.lastObject]=8;
				
				if(doublePower)
				{
					world.spawn((byte)3,(byte)3,(short)shotSpeedTable[1][weapon1Level],(short)(playerX+18),(short)(playerY+6),(byte)0,true);
					world.spawn((byte)3,(byte)3,(short)shotSpeedTable[1][weapon1Level], (short) (playerX+18),(short)(playerY+6),(byte) 2,true);
				}
			}
			else if(weapon1==2)
			{
				jukebox.startSong(7,255);
				world.spawn((byte)4,(byte)4,(short)shotSpeedTable[2][weapon1Level],(short)(playerX+6),(short)(playerY+2),(byte)1,true);
				
				if(doublePower)
				{
					world.spawn((byte)4,(byte)4,(short)shotSpeedTable[2][weapon1Level],(short)(playerX+14),(short)(playerY+2),(byte)0,true);
					world.spawn((byte)4,(byte)4,(short)shotSpeedTable[2][weapon1Level],(short)(playerX+14),(short)(playerY+2),(byte)2,true);
				}
			}
			
			burst1Timer=burst1DelayTable[weapon1][weapon1Level];
			
			nShots--;
			delayCount=0;
			
			if(nShots==0)
			{
				burst1Delay=delayTable[weapon1][weapon1Level];
				nShots=nShotsTable[weapon1][weapon1Level];
			}
			
		}
	}
	
	/**
	 * Fires the secondary weapon when burst2Timer is zero. Levels above 0 add a second, higher
	 * missile whose objectMode is set to 1. After nBursts volleys the longer burstDelay2Table
	 * pause applies.
	 */
	public void fire2()
	{
		if(burst2Timer==0)
		{
			if(weapon2==0) 
			{
				
					world.spawn((byte)5,(byte)5,(short)missileSpeedTable[0][weapon2Level],(short)(playerX+7),(short) (playerY+12),(byte) 1,true);
					
					if(weapon2Level>0)
					{
						world.spawn((byte)5,(byte)5,(short)missileSpeedTable[0][weapon2Level],(short)(playerX+7),(short) (playerY),(byte) 1,true);
						world.objectMode[world.lastObject]=1;
					}
					
					
			}
			else if(weapon2==1) 
			{
				
					world.spawn((byte)6,(byte)6,(short)missileSpeedTable[1][weapon2Level],(short)(playerX+7),(short) (playerY+12),(byte) 1,true);
					
					
					if(weapon2Level>0)
					{
						world.spawn((byte)6,(byte)6,(short)missileSpeedTable[1][weapon2Level],(short)(playerX+7),(short) (playerY+3),(byte) 1,true);
						world.objectMode[world.lastObject]=1;
					}
					
					
			}
			
			burst2Timer=burstDelay1Table[weapon2][weapon2Level];
			
			nBursts--;
			
			if(nBursts==0)
			{
				burst2Delay=burstDelay2Table[weapon2][weapon2Level];
				nBursts=burstCount2Table[weapon2][weapon2Level];
			}
		}
	}
	
}
