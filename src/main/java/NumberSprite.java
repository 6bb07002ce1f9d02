/*
 * Draws a signed integer as a row of frames cut from one digit strip image, using Sprite's frame
 * drawing. setValue clamps the number and updateDigits turns it into frame indices in digits, with
 * slot 0 for the sign and the later slots for decimal digits. paint then draws the slots in use,
 * each digitSpacing pixels right of the last. The mode picks the layout: 1 right-aligns on x, and
 * 2 takes number as the limit and draws every slot.
 */
import javax.microedition.lcdui.Graphics;

public class NumberSprite extends Sprite
{
    private int mode;
    private int maxValue;
    private int digitSpacing;
    private int[] digits;
    private int digitCount;    
    private int value;
    
    public NumberSprite(String filename, int digits, int number, int spacing, int x, int y, int mode)
    {
        super (filename, spacing);
        // Frames are spacing pixels wide, but each drawn digit advances one pixel more, which
        // leaves a one-pixel gap.
        spacing++;        
    	initialize(digits, number, spacing, x, y, mode);
    }
  
    private void initialize(int digits, int number, int spacing, int x, int y, int mode)
    {
    	this.digitCount = digits;
        this.digits = new int[digitCount];        
        digitSpacing = spacing;
        this.mode = mode;
        
        if (this.mode == 2)
            maxValue = number;
        else
        {
            // Outside mode 2 the limit is digitCount-1 nines, which keeps slot 0 free for the
            // sign; for example, 4 slots give 10*10*10 - 1 = 999.
            maxValue = 1;
            for (int n = 1; n < digitCount; n++)
            	maxValue *= 10;
            maxValue--;
            setValue(number);
        }
        super.setPosition((short)x, (short)y);
    }
   
    public void setValue(int v)
    {
        // Held within maxValue either side, so the digits always fit their slots.
        if (v > maxValue)
            v = maxValue;
        else if (v < -maxValue)
            v = -maxValue;
        this.value = v;
        updateDigits();
    } 
   
    private void updateDigits()
    {
        int p;
        
        // Slot 0 holds the sign frame, digit frames are shifted by one
        if (value < 0)
        {
            p = -value;
            digits[0] = 12;
        }
        else
        {
            p = value;
            digits[0] = 0;
        }
        // setValue keeps the value to fewer digits than digitCount.
        int dc = countDigits(p);
        for (int i = dc; i >= 1; i--)
        {
            // Frame 1 shows 0 and frame 10 shows 9, and frame 0 marks a blank slot. For example,
            // -42 in 4 slots gives digits {12, 5, 3, 0}.
            digits[i] = 1 + (p % 10);
            p = p / 10;
        }
        for (int i = dc+1; i < digitCount; i++)
            digits[i] = 0;        
    }
  
    private int countDigits(int v)
    {
        int count = 0;
        int n;
        
        if (v < 0)
        {
            count = 1;
            n = -v;
        }
        else
            n = v;
        do
        {
            n = n / 10;
            count++;
        } while (n != 0);         
        return count;
    }  
    
    public void paint(Graphics g)
    {
        short ox = x;
        int w = digitCount;
        int startDigit = 0;
        if (mode != 2)
        {
        	// A negative value counts one more slot for the sign and starts at slot 0, while a
        	// positive one skips slot 0; for -42 this draws frames 12, 5 and 3.
        	w = countDigits(value);        	
        	startDigit = (digits[0] == 0)?1:0;
        }
        // Right-aligned: shift the start left by the width of the digits
        if (mode == 1)
            x = (short)(ox - ((w - 1) * digitSpacing));
        do
        {
            super.setFrame(digits[startDigit]);
            super.paint(g);
            x += digitSpacing;
            startDigit++;
        } while (--w != 0);
        // x moves during the loop and is put back here, so the stored position does not change.
        x = ox;     
    }    
 }
