import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
	private int anchor;
	Image image;
	public int frame = 0;
	public int spacing;
	public short x = 0, y = 0;
	public short frameWidth, frameHeight;
	public int width;
	public int frameOffset;
	public int visible = 1;    
	public static boolean enabled;
	
	
	/**
	 * The image is a grid of columns x rows frames, each its share of the image's width and height.
	 */
	public Sprite(String filename, int columns, int rows)
	{
		this (filename, 0);
		frameWidth = (short)(width / columns);
		frameHeight = (short)(frameHeight / rows);
	}
	/**
	 * Frames sit side by side in one strip, each spacing pixels wide and as tall as the image.
	 */
	public Sprite(String filename, int spacing)
	{
		try
		{
			image = Image.createImage(filename + ".png");
			
			frameWidth = (short) spacing;
			frameHeight = (short)image.getHeight();  
			width = image.getWidth(); 
			x=0;
			y=0; 
			setFrame(0);
			
			visible = 1;    
		}
		catch(Exception e) 
		{
		}	
		System.gc();
	}
	
	public void setFrame(int spriteFrame)
	{
		this.frame = spriteFrame;
		// With frameWidth 12 and frame 3, the offset is 36.
		frameOffset = frameWidth * frame;
	}
	
	public void setFrameOffset(int offset)
	{
		frameOffset = offset;
	}

	/**
	 * Returns the frame offset of the sprite, 
	 * which is the horizontal pixel offset of 
	 * the current frame within the image.
	 * 
	 * @return the sprite's frame offset.
	 */
	public int getFrameOffset()
	{
		return frameOffset;
	}
	/**
	 * Sets the position of the sprite in screen pixels.
	 * 
	 * @param x Horizontal position.
	 * @param y Vertical position.
	 */
	public void setPosition(short x, short y)
	{
		this.x = x;
		this.y = y;
	}
	
	public void paint(Graphics g)
	{
		if (visible != 0)
		{
			// Clips to one frame and shifts the whole strip left, so only the current frame shows.
			// Every sprite is drawn 32 pixels below y.
			g.setClip(x, y+32, frameWidth, frameHeight);
			g.drawImage(image, x - frameOffset, y+32, 0);
		}		
	}
	public void update()
	{
		if (visible != 0)
		{
		} 
	}	
}
