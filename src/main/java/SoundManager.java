import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager
{
	private int currentPriority = 0;
	/**Number of sounds on the audio pool**/
	static int soundCount = 8;
	/**Pool of sound durations**/
	int[] durations = { 780,495,751,2364,2876,828,3388,4412 };
	/**Pool of sound priorities**/
	byte[] priorities = { 4,4,4,3,3,2,2,2 };
	/**Pool of available audio players. Each sound has one single player configured**/
	Player[] players = new Player[SoundManager.soundCount];
	/**Index of the current sound playing**/
	int currentPlayer = 0;
	
	public void reset() {}	
	
	public void stopSong()
	{
		try
		{
			players[currentPlayer].stop();	
		}
		catch(Exception e) {}
		// With the level at 0, the next sound always stops the current player first.
		currentPriority = 0;
	}
	
	public void startSong(int sound, int times)
	{
		if (GameCanvas.flags[0])
		{
			try
			{			
				// A larger priority number wins. Only a higher priority stops the current sound;
				// otherwise the new sound starts alongside it.
				if (priorities[sound] > currentPriority)
					players[currentPlayer].stop();
				players[sound].start();
				currentPlayer = sound;			
				currentPriority = priorities[sound];			
			}
			catch(Exception e)
			{
				currentPriority = 0;	
			}
		}
	}
	
	public void loadPlayers()
	{
		// One sound that fails to load leaves the others to load.
		for (int snd = 0; snd < SoundManager.soundCount; snd++ )
		{
			try
			{					
				// Sounds are resources named "/0" to "/7". The first three are MIDI and the rest
				// WAV.
				InputStream ins = getClass().getResourceAsStream("/" + String.valueOf(snd));
				if (snd < 3)
					players[snd] = Manager.createPlayer(ins, "audio/midi");
				else
					players[snd] = Manager.createPlayer(ins, "audio/x-wav");
				
				players[snd].setLoopCount(1);
				players[snd].prefetch();				
				players[snd].realize();				
				ins.close();
			}
			catch(Exception e)
			{
				System.gc();
			}
		}
		System.gc();	
	}		
	
	public SoundManager()
	{
		loadPlayers();
		// 10 is above every priority, so the first play never stops a player.
		currentPriority = 10;
	}
}
