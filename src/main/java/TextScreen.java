/*
 * Shows a titled, scrollable page of wrapped text that one key closes. load wraps message into
 * lines at 169 pixels and sets up an animated sprite from an image, leaving it null if that fails.
 * handleKey moves scroll by two lines and flags a repaint. paint draws the title bar, up to eleven
 * lines from scroll, and a scroll bar when the lines do not fit.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextScreen implements GameScreen
{
	private String title;
	public String message;
	private String[] lines;

	private AnimatedSprite buttons;
	private boolean done;
	private int scroll;
	private boolean needRepaint;

	public TextScreen(String title, String message)
	{
		this.title = title;
		this.message = message;
	}

	public Displayable getDisplayable()
	{
		return MainCanvas.getScreen();
	}

	public void load()
	{
		done = false;
		needRepaint = true;

		// Wrapping happens here, so text added to message after load is not shown until the next
		// load.
		lines = wrapText(message, listFont, 169);

		try
		{
			buttons = new AnimatedSprite(Image.createImage("/Soft.png"), 1, 6);
			buttons.setFrame(0);
			buttons.setPosition(2, 195);
			buttons.setAnimating(true);
		}
		catch (Exception e)
		{
			buttons = null;
		}
	}

	public void unload()
	{
		lines = null;
		buttons = null;
	}

	public void handleKey(int keyCode, int action)
	{
		// Key code -6 finishes the screen; every other key can only scroll.
		if (keyCode == -6)
		{
			done = true;
		}
		else if (action == Canvas.UP)
		{
			scroll = Math.max(0, scroll - 2);
			needRepaint = true;
		}
		else if (action == Canvas.DOWN && lines.length > 11)
		{
			// Keeps scroll even, between 0 and ((lines - 11) / 2 + 1) * 2. With 20 lines the cap
			// is 10, which shows lines 10 to 19. With 11 lines or fewer all fit, and down does
			// nothing.
			scroll = Math.max(0, Math.min(((lines.length - 11) / 2 + 1) * 2, scroll + 2));
			needRepaint = true;
		}
	}

	public void tick(long ms) { }

	public boolean needsRedraw(Rect dirty)
	{
		// The dirty rectangle is left as given, so the loop repaints its full default area
		// whenever needRepaint is set.
		return needRepaint;
	}

	public void paint(Graphics g, boolean force)
	{
		g.setFont(listFont);

		// Draw title
		int y       = 30;
		g.setColor(0xFFFFFF);
		g.fillRect(0, y - 1, 176, 208 - y + 1);
		g.setColor(0x0000D0);
		g.fillRect(0, 0, 176, y - 1);
		g.setColor(0xFFFFFF);
		g.drawString(title, 2, y * 3 / 4, Graphics.BOTTOM | Graphics.LEFT);

		// Draw buttons; load leaves them null when the soft-key image fails to load.
		if (buttons != null)
			buttons.paint(g);

		int i;
		// Rows start at y 30, 14 pixels apart, showing lines scroll to scroll + 10.
		for (i = scroll, y = 9 + 21; i < Math.min(lines.length, scroll + 11); ++i, y += 14)
		{
			String line  = lines[i];

			// Have a line that's all uppercase? Make it a header.
			boolean header = false;
			// Only the first line or a line after a blank one can be a header, and it must contain
			// no lowercase letter.
			if (i == 0 || lines[i-1].length() == 0)
			{
				header = true;
				for (int j = 0; j < line.length(); ++j)
				{
					if (Character.isLowerCase(line.charAt(j)))
					{
						header = false;
						break;
					}
				}
			}

			if (header)
				g.setColor(0x0000D0);
			else
				g.setColor(0);

			g.drawString(line, 2, y, Graphics.TOP | Graphics.LEFT);
		}

		// Draw scroll arrows
		if (lines.length > 11)
		{
			g.setColor(0);

			int x     = 176 - 1;
			y         = 30;
			int h     = 208 - y - 13 - 1;
			// pgs is the number of scroll positions, one more than the highest scroll / 2. With 20
			// lines pgs is 6 and h is 164, so track is 156, the thumb is 26 pixels tall, and at
			// scroll 10 it sits 156 * 5 / 6 = 130 pixels down.
			int pgs   = (lines.length - 11) / 2 + 2;
			int track = h - 8;
			int step  = track / pgs;
			int ypos  = track * (scroll / 2) / pgs;

			// Each arrow is three rows widening from one to five pixels, one at the top of the
			// track and one at the bottom.
			g.drawLine(x - 3, y            , x - 3, y);
			g.drawLine(x - 4, y + 1        , x - 2, y + 1);
			g.drawLine(x - 5, y + 2        , x - 1, y + 2);
			g.drawLine(x - 3, y + h - 1    , x - 3, y + h - 1);
			g.drawLine(x - 4, y + h - 2    , x - 2, y + h - 2);
			g.drawLine(x - 5, y + h - 3    , x - 1, y + h - 3);
			g.fillRect(x - 5, y + 4 + ypos , 5, step);
		}

		needRepaint = false;
	}

	public boolean isFinished()
	{
		return done;
	}

	public static String[] wrapText(String text, Font font, int width)
	{
		if (text == null)
			return null;

		// Lines break at newlines and where the summed character widths exceed width. On overflow
		// the line ends after the last space or tab, or else before the character that overflowed;
		// with 3-pixel letters and width 10, "abcd" becomes "abc" and "d". A trailing newline adds
		// no empty last line.
		Vector vec  = new Vector();
		char curCh;
		int start   = 0;
		int lastSpc = -1;
		int len     = 0;
		int i;
		for (i = 0; i < text.length(); ++i)
		{
			curCh = text.charAt(i);
			if (curCh == ' ' || curCh == '\t')
			{
				lastSpc = i;
				len += font.charWidth(curCh);
			}
			else if (curCh == '\n')
			{
				vec.addElement(text.substring(start, i));
				start   = i + 1;
				len     = 0;
				lastSpc = -1;
			}
			else
			{
				len += font.charWidth(curCh);
				if (len > width)
				{
					if (lastSpc != -1)
						i = lastSpc;
					else if (start < i)
						i--;
					vec.addElement(text.substring(start, i + 1));

					start   = i + 1;
					len     = 0;
					lastSpc = -1;
				}
			}
		}

		if (start < text.length())
		{
			vec.addElement(text.substring(start));
		}

		String[] retval = new String[vec.size()];
		vec.copyInto(retval);
		return retval;
	}

	private static final Font listFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
}
