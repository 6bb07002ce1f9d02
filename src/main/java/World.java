import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The game's object world: the level's enemies, power-ups and boss, and the shots, sparks and
 * explosions that GameCanvas spawns. Objects live in a pool of parallel arrays, one slot each.
 */
public class World
{
	//Object types. GameCanvas spawns 0 and 8 (explosions), 2 to 6 (the ship's shots) and 9 (sparks)
	static final byte EXPLOSION=0;static final byte ENEMY_SHOT=1;static final byte BIG_EXPLOSION=8;
	static final byte SPARK=9;static final byte ENEMY=10;static final byte POWER_UP=11;static final byte BOSS=12;
	//Sprites: 0 explosions, 1 enemy shots, 2 to 6 the ship's shots, 7 to 9 the three enemy kinds, 10 to
	//12 the primary, secondary and double power-ups, 13 the boss and 17 the sparks
	static final int SPRITE_ENEMY=7;static final int SPRITE_POWER_UP=10;static final int SPRITE_BOSS=13;
	static final int SLOTS=48;

	/**
	 * Headings 0 to 7: 1 is right, 0 and 2 its upward and downward diagonals, the rest going round.
	 */
	static final int[] headingX={1,1,1,0,-1,-1,-1,0};
	static final int[] headingY={-1,0,1,1,1,0,-1,-1};
	//Vertical offsets of one weave period, used by shot type 3 and enemy kind 1
	static final int[] wave={0,2,4,5,6,5,4,2,0,-2,-4,-5,-6,-5,-4,-2};
	//Damage of shot types 2 to 6, hit points and points of the three enemy kinds
	static final int[] shotDamage={0,0,1,1,2,2,3};
	static final int[] enemyEnergy={1,2,3};
	static final int[] enemyPoints={10,20,30};
	static final int[] enemySpeed={2,1,1};
	static final String[] spriteNames={"/Boom","/Bullet","/Shot1","/Shot2","/Shot3","/Missile1","/Missile2",
		"/Enemy1","/Enemy2","/Enemy3","/Bonus1","/Bonus2","/Bonus3","/Boss",null,null,null,"/Spark"};

	static Random generator=new Random();

	Sprite[] sprites;
	boolean[] active=new boolean[SLOTS];
	byte[] objectType=new byte[SLOTS];
	byte[] objectSprite=new byte[SLOTS];
	short[] objectX=new short[SLOTS];
	short[] objectY=new short[SLOTS];
	short[] objectSpeed=new short[SLOTS];
	byte[] objectDirection=new byte[SLOTS];
	boolean[] playerOwned=new boolean[SLOTS];
	int[] objectTimer=new int[SLOTS];
	int[] objectEnergy=new int[SLOTS];
	public int[] objectAngle=new int[SLOTS];
	//Missiles: 1 launched from the ship's top. Enemies and the boss: frames to the next shot.
	//Power-ups: the weapon they give.
	public int[] objectMode=new int[SLOTS];
	public int lastObject;

	//The level list: scroll position, y and kind of each entry, in scroll order
	short[] entryX;
	short[] entryY;
	byte[] entryKind;
	int nextEntry;

	public int bossEnergy;
	public boolean bossStage;
	public boolean showWarning;

	public World()
	{
		sprites=new Sprite[spriteNames.length];
		for(int i=0;i<spriteNames.length;i++)
		{
			if(spriteNames[i]!=null)
			{
				sprites[i]=new Sprite(spriteNames[i],1,1);
			}
		}
	}

	public static int random(int n)
	{
		return (generator.nextInt()>>>1)%n;
	}

	/**
	 * Reads a level list: a short count, then per entry a short scroll position, a short y and a
	 * byte kind (0 to 2 enemies, 3 to 5 primary weapons, 6 and 7 secondary weapons, 8 double
	 * power). Every slot is freed and the boss stage ends.
	 */
	public void loadLevel(String name)
	{
		for(int i=0;i<SLOTS;i++)
		{
			active[i]=false;
		}
		nextEntry=0;
		bossStage=false;
		showWarning=false;
		bossEnergy=0;
		try
		{
			DataInputStream in=new DataInputStream(getClass().getResourceAsStream(name));
			int count=in.readShort();
			entryX=new short[count];
			entryY=new short[count];
			entryKind=new byte[count];
			for(int i=0;i<count;i++)
			{
				entryX[i]=in.readShort();
				entryY[i]=in.readShort();
				entryKind[i]=in.readByte();
			}
			in.close();
		}
		catch(Exception e)
		{
			entryX=new short[0];
		}
	}

	/**
	 * Brings in at the right edge each entry that the scroll has reached. Once the tile scroll has
	 * finished, the boss stage starts with a warning; the boss follows when countdown runs out.
	 */
	public void advance(int width)
	{
		while(nextEntry<entryX.length&&entryX[nextEntry]<=TileScene.scrollSteps)
		{
			int kind=entryKind[nextEntry];
			if(kind<3)
			{
				spawn(ENEMY,(byte)(SPRITE_ENEMY+kind),(short)enemySpeed[kind],(short)width,entryY[nextEntry],(byte)5,false);
				objectEnergy[lastObject]=enemyEnergy[kind];
				objectMode[lastObject]=20+random(40);
			}
			else
			{
				int group=kind<6?0:(kind<8?1:2);
				spawn(POWER_UP,(byte)(SPRITE_POWER_UP+group),(short)1,(short)width,entryY[nextEntry],(byte)5,false);
				objectMode[lastObject]=kind-(group==0?3:6);
			}
			nextEntry++;
		}
		if(!bossStage&&GameCanvas.screen.finished)
		{
			bossStage=true;
			showWarning=true;
			GameCanvas.countdown=60;
		}
		else if(showWarning&&GameCanvas.countdown==0)
		{
			showWarning=false;
			GameCanvas.bossEnergyScale=2+GameCanvas.level/3;
			bossEnergy=25*GameCanvas.bossEnergyScale;
			GameCanvas.bossBarVisible=true;
			spawn(BOSS,(byte)SPRITE_BOSS,(short)1,(short)width,(short)50,(byte)3,false);
			objectMode[lastObject]=30;
		}
	}

	public void spawn(byte type, byte sprite, short speed, short x, short y, byte direction, boolean playerOwned)
	{
		for(int i=0;i<SLOTS;i++)
		{
			if(!active[i])
			{
				active[i]=true;
				objectType[i]=type;
				objectSprite[i]=sprite;
				objectSpeed[i]=speed;
				objectX[i]=x;
				objectY[i]=y;
				objectDirection[i]=direction;
				this.playerOwned[i]=playerOwned;
				objectTimer[i]=0;
				objectEnergy[i]=0;
				objectAngle[i]=0;
				objectMode[i]=0;
				lastObject=i;
				// Explosions sound with the two WAV slots that the ship's weapons leave free.
				if(type==EXPLOSION||type==BIG_EXPLOSION)
				{
					GameCanvas.jukebox.startSong(type==EXPLOSION?3:4,255);
				}
				return;
			}
		}
	}

	public void update()
	{
		for(int i=0;i<SLOTS;i++)
		{
			if(active[i])
			{
				move(i);
			}
		}
		for(int i=0;i<SLOTS;i++)
		{
			if(!active[i])
			{
				continue;
			}
			int type=objectType[i];
			if(playerOwned[i])
			{
				// The ship's shots stop at the terrain and at the first enemy they touch.
				if(GameCanvas.hitTest((short)(objectX[i]+width(i)/2),(short)(objectY[i]+height(i)/2)))
				{
					active[i]=false;
					continue;
				}
				for(int t=0;t<SLOTS;t++)
				{
					if(active[t]&&(objectType[t]==ENEMY||objectType[t]==BOSS)&&touches(i,objectX[t],objectY[t],width(t),height(t)))
					{
						active[i]=false;
						hit(t,shotDamage[type]);
						break;
					}
				}
			}
			else if((type==ENEMY_SHOT||type==ENEMY||type==BOSS||type==POWER_UP)&&touches(i,GameCanvas.playerX+2,GameCanvas.playerY+2,12,12))
			{
				if(type==POWER_UP)
				{
					active[i]=false;
					powerUp(objectSprite[i]-SPRITE_POWER_UP,objectMode[i]);
				}
				else if(!GameCanvas.invulnerable)
				{
					GameCanvas.energy-=(type==ENEMY_SHOT)?4:8;
					if(type==ENEMY_SHOT)
					{
						active[i]=false;
					}
					else if(type==ENEMY)
					{
						explode(i,EXPLOSION);
					}
				}
			}
		}
	}

	void move(int i)
	{
		int type=objectType[i];
		objectTimer[i]++;
		if(type==ENEMY||type==BOSS)
		{
			moveEnemy(i);
		}
		else
		{
			objectX[i]+=headingX[objectDirection[i]]*objectSpeed[i];
			objectY[i]+=headingY[objectDirection[i]]*objectSpeed[i];
		}
		if(type==3)
		{
			// The pair weaves in opposite phase: the second shot starts half a period later.
			weave(i);
		}
		else if((type==5||type==6)&&objectTimer[i]<8)
		{
			// Missiles spread apart first: the upper one climbs, the lower one drops.
			objectY[i]+=(objectMode[i]==1)?-1:1;
		}
		// Time is up for explosions and sparks, and the playfield ends 160 pixels down.
		if((type==EXPLOSION||type==BIG_EXPLOSION)&&objectTimer[i]>8||type==SPARK&&objectTimer[i]>4
			||objectX[i]<-40||objectX[i]>200||objectY[i]<-40||objectY[i]>160)
		{
			active[i]=false;
		}
	}

	void moveEnemy(int i)
	{
		int kind=objectSprite[i]-SPRITE_ENEMY;
		if(objectType[i]==BOSS)
		{
			// The boss comes in until it stands clear of the right edge, then goes up and down.
			if(objectX[i]>172-width(i))
			{
				objectX[i]--;
			}
			else
			{
				if(objectY[i]<=24||objectY[i]+height(i)>=132)
				{
					objectDirection[i]=(byte)(objectY[i]<=24?3:7);
				}
				objectY[i]+=headingY[objectDirection[i]];
			}
		}
		else
		{
			objectX[i]-=objectSpeed[i];
			if(kind==1)
			{
				weave(i);
			}
			else if(kind==2&&(objectTimer[i]&1)==0)
			{
				objectY[i]+=(objectY[i]<GameCanvas.playerY)?1:(objectY[i]>GameCanvas.playerY?-1:0);
			}
		}
		objectMode[i]--;
		if(objectMode[i]<=0&&objectX[i]<172)
		{
			int x=objectX[i];
			int y=objectY[i]+height(i)/2;
			if(objectType[i]==BOSS)
			{
				objectMode[i]=25;
				spawn(ENEMY_SHOT,(byte)1,(short)3,(short)x,(short)y,(byte)4,false);
				spawn(ENEMY_SHOT,(byte)1,(short)3,(short)x,(short)y,(byte)5,false);
				spawn(ENEMY_SHOT,(byte)1,(short)3,(short)x,(short)y,(byte)6,false);
			}
			else
			{
				objectMode[i]=40+random(40);
				spawn(ENEMY_SHOT,(byte)1,(short)3,(short)x,(short)y,(byte)aim(x,y),false);
			}
		}
	}

	/**
	 * Moves an object one step along the wave, from its phase objectAngle.
	 */
	void weave(int i)
	{
		objectY[i]+=wave[(objectAngle[i]+1)&15]-wave[objectAngle[i]&15];
		objectAngle[i]++;
	}

	/**
	 * The heading from (x, y) that comes nearest to the ship.
	 */
	static int aim(int x, int y)
	{
		int dx=GameCanvas.playerX+8-x;
		int dy=GameCanvas.playerY+8-y;
		// A step counts along an axis unless the other axis is more than twice as far.
		int hx=(2*Math.abs(dx)<Math.abs(dy))?0:(dx<0?-1:1);
		int hy=(2*Math.abs(dy)<Math.abs(dx))?0:(dy<0?-1:1);
		for(int d=0;d<8;d++)
		{
			if(headingX[d]==hx&&headingY[d]==hy)
			{
				return d;
			}
		}
		return 5;
	}

	void hit(int t, int damage)
	{
		if(objectType[t]==BOSS)
		{
			bossEnergy-=damage;
			if(bossEnergy<=0)
			{
				bossEnergy=0;
				GameCanvas.score+=100;
				GameCanvas.bossBarVisible=false;
				explode(t,BIG_EXPLOSION);
				GameCanvas.levelComplete=true;
			}
		}
		else
		{
			objectEnergy[t]-=damage;
			if(objectEnergy[t]<=0)
			{
				GameCanvas.score+=enemyPoints[objectSprite[t]-SPRITE_ENEMY];
				explode(t,EXPLOSION);
			}
		}
	}

	void explode(int i, byte type)
	{
		active[i]=false;
		spawn(type,(byte)0,(short)0,objectX[i],objectY[i],(byte)0,false);
	}

	/**
	 * Group 0 gives a primary weapon, group 1 a secondary one: the weapon already held goes up a
	 * level, up to 2, another replaces it. Group 2 gives double power.
	 */
	void powerUp(int group, int weapon)
	{
		if(group==0)
		{
			if(GameCanvas.weapon1==weapon&&GameCanvas.weapon1Level<2)
			{
				GameCanvas.weapon1Level++;
			}
			GameCanvas.weapon1=weapon;
			GameCanvas.resetWeapon(0);
		}
		else if(group==1)
		{
			if(GameCanvas.weapon2==weapon&&GameCanvas.weapon2Level<2)
			{
				GameCanvas.weapon2Level++;
			}
			GameCanvas.weapon2=weapon;
			GameCanvas.resetWeapon(1);
		}
		else
		{
			GameCanvas.doublePower=true;
		}
	}

	int width(int i)
	{
		return sprites[objectSprite[i]].frameWidth;
	}

	int height(int i)
	{
		return sprites[objectSprite[i]].frameHeight;
	}

	boolean touches(int i, int x, int y, int w, int h)
	{
		return objectX[i]<x+w&&x<objectX[i]+width(i)&&objectY[i]<y+h&&y<objectY[i]+height(i);
	}

	public void paint(Graphics g)
	{
		for(int i=0;i<SLOTS;i++)
		{
			if(active[i])
			{
				Sprite sprite=sprites[objectSprite[i]];
				sprite.setPosition(objectX[i],objectY[i]);
				sprite.paint(g);
			}
		}
	}
}
