/*
 * Draws an integer from an image strip of cells, right to left, in plain, small, score or time
 * style. Whenever the value changes, computeWidth stores its width in half-cell units, and
 * getTotalWidth and getBounds convert that to pixels. paint walks the digits and adds separators,
 * a dot, colons, a front symbol or a minus, drawing each cell by clipping to it and shifting the
 * whole strip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NumberDisplay extends AnimatedSprite
{
	public NumberDisplay()
	{
		this( 0 );
	}
	public NumberDisplay( int mode )
	{
		this.scoreMode = ( mode == 2 );
		this.smallMode = ( mode == 1 );
		this.timeMode = ( mode == 3 );
	}
	public NumberDisplay( boolean score, boolean small )
	{
		scoreMode = score;
		smallMode = small;
		timeMode = false;
	}

	public void copyTo( NumberDisplay dest )
	{
		super.copyTo( dest );

		dest.alignment = alignment;
		dest.minDigits = minDigits;
		dest.spacing = spacing;
		dest.width = width;
		dest.value = value;
		dest.smallMode = smallMode;
		dest.scoreMode = scoreMode;
		dest.timeMode = timeMode;
	}
	public ImageLayer copy()
	{
		NumberDisplay dest = new NumberDisplay( scoreMode, smallMode );
		copyTo( dest );
		return dest;
	}

	public void setAlignment( int alignment )
	{
		this.alignment = alignment;
	}
	public void setImage( Image image )
	{
		super.setImage( image );
		// The strip holds ten digit cells in small mode and fifteen otherwise, with digits
		// starting at cell 5 after five symbol cells, so layerWidth becomes the width of one cell.
		if (image != null)
			layerWidth /= (smallMode ? 10 : 15);
	}
	public void setMinDigits( int minDigits )
	{
		this.minDigits = minDigits;
	}
	public void setValue( int value )
	{
		invalidate();

		// Time mode stores seconds as packed decimal hours, minutes and seconds: 3725 becomes
		// 10205, which prints as 1:02:05 and which getDisplayValue turns back into 3725.
		if (timeMode)
		{
			int t = 0;

			if (value >= 3600)
			{
				int hours = value / 3600;
				value %= 3600;
				t += (hours * 10000);
			}
			if (value >= 60)
			{
				int minutes = value / 60;
				value %= 60;
				t += (minutes * 100);
			}

			value += t;
		}

		this.value = value;
		computeWidth();
		invalidate();
	}
	public int getDisplayValue()
	{
		if (!timeMode)
			return value;

		int seconds = 0;
		int v = value;

		if (v >= 10000)
		{
			seconds += ((v / 10000) * 60 * 60);
			v %= 10000;
		}
		if (v >= 100)
		{
			seconds += ((v / 100) * 60);
			v %= 100;
		}

		v += seconds;

		return v;
	}

	public int getTotalWidth()
	{
		// width is in half cells: 1234 in the plain style gives 9, four digits plus one half-width
		// separator, and spacing is then taken off for each cell after the first.
		int w = (((layerWidth * width) + 1) / 2);
		int s = ((spacing * (width - 2)) / 2);
		if (s > 0)
			w -= s;
		return w;
	}
	public Rect getBounds()
	{
		int width = getTotalWidth();

		// Alignment 0 treats left as the left edge, 2 as the right edge and 1 as the centre.
		if (alignment == 1)
			bounds.set( left + (width / 2) - width, top, width, layerHeight );
		else if (alignment == 2)
			bounds.set( left - width, top, width, layerHeight );
		else if (alignment == 0)
			bounds.set( left, top, width, layerHeight );

		return bounds;
	}

	private void computeWidth()
	{
		int v = (value > 0 ? value : -value) / 10;

		width = 2;
		while (v > 0)
		{
			v /= 10;
			width += 2;
		}

		if (width < (minDigits * 2))
			width = (minDigits * 2);

		// In score mode a value that is not a multiple of 100 gains a half cell for the dot and,
		// under 10, a cell for the leading zero; a nonzero multiple of 100 loses its two dropped
		// low digits.
		if (scoreMode)
		{
			width += ((width - 6) / 6);
			width += 2;

			if ((value % 100) != 0)
			{
				width++;
				if (value < 10)
					width += 2;
			}
			else if (value != 0)
				width -= 4;
		}
		else if (timeMode)
		{
			if (value >= 10000 || minDigits >= 5)
				width += 2;
			if (value >= 100 || minDigits >= 3)
				width += 2;
		}
		else
		{
			if (!smallMode)
				width += (width - 2) / 6;
		}

		if (value < 0 && !smallMode)
			width += 2;	 // The "-" on the front
	}

	public void paint( Graphics g )
	{
		if (image == null || !visible)
			return;

		int x;
		int remaining = (value > 0 ? value : -value);
		int digitCount = 0;
		int totalWidth = getTotalWidth();

		switch (alignment)
		{
		case 1:
			x = left + totalWidth / 2;
			break;

		case 2:
			x = left;
			break;

		case 0:
			x = left + totalWidth;
			break;

		default:
			return;
		}

		// A nonzero multiple of 100 skips its two low digits and starts digitCount at 3 so the
		// separators fall in the right places: 1250 draws 12.50 but 1200 draws 12, each with the
		// cell 2 symbol in front.
		if (scoreMode && remaining >= 100 && (remaining % 100) == 0)
		{
			digitCount = 3;
			remaining /= 100;
		}

		do
		{
			int digit = remaining % 10;
			remaining /= 10;

			x -= layerWidth;
			drawDigit( g, x, top, digit + (smallMode ? 0 : 5), false );
			x += spacing;

			digitCount++;

			if (timeMode)
			{
				if ((digitCount % 2) == 0 && (remaining > 0 || digitCount < minDigits))
				{
					x -= layerWidth;
					drawDigit( g, x, top, 0, false );	 // Draw the colon
					x += spacing;
				}
			}
			else if (digitCount == 2 && scoreMode)
			{
				x -= (layerWidth / 2);
				drawDigit( g, x, top, 4, true );	// Draw the dot at the front
				x += (spacing / 2);
				digitCount = 3;
			}
			else if ((digitCount % 3) == 0 && (remaining > 0 || digitCount < minDigits) && !smallMode)
			{
				x -= (layerWidth / 2);
				drawDigit( g, x, top, 3, true );
				x += (spacing / 2);
			}
		}
		while (remaining > 0 || (scoreMode && digitCount < 3 && value > 0) || digitCount < minDigits);

		if (scoreMode)
		{
			x -= layerWidth;
			drawDigit( g, x, top, 2, false );
			x += spacing;
		}
		if (value < 0 && !smallMode)
		{
			x -= layerWidth;
			drawDigit( g, x, top, 1, false );
			x += spacing;
		}
	}

	/**
	 * Saves and restores the caller's clip, so each cell's clip, narrowed by the optional clip
	 * rect, does not affect later drawing.
	 */
	private void drawDigit( Graphics g, int x, int y, int which, boolean halfWidth )
	{
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		g.clipRect( x, y, (halfWidth ? layerWidth / 2 : layerWidth), layerHeight );
		if (clip != null)
			g.clipRect( clip.left, clip.top, clip.width, clip.height );

		g.drawImage( image, x - (layerWidth * which), y, Graphics.LEFT | Graphics.TOP );

		g.setClip( cx, cy, cw, ch );
	}

	private int alignment = 0;

	private int minDigits;
	private int spacing;
	private int width;
	private int value;

	private boolean smallMode;
	private boolean scoreMode;
	private boolean timeMode;
}
