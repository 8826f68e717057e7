/*
 * Keeps a ranked list of up to ten initials and scores, writes it to and reads it from a data
 * stream, and draws it as a layer in one of two modes: mode 0 shows the table and mode 1 lets the
 * player type initials for a new score. The caller checks qualifies, calls beginEntry, passes
 * edits through setInitials and setCursor, then calls insertScore, which files the score and goes
 * back to mode 0. Edits only set redrawField, so paint can repaint just the initials box, while
 * invalidate or markDirty force the whole panel. load reads the same layout save writes: initials,
 * count, then count name and score pairs.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
The table view shows the "High Scores" title followed by the ranked rows
of initials and scores.

The entry view shows "High Score!", the new score, the prompt
"Enter your initials" / "using arrow keys" and the initials field.
*/

public class HighScoreTable extends ImageLayer
{
	/**
	 * Starts with ten "AAA" rows scored 0, so the table is full until a load replaces count.
	 */
	public HighScoreTable( int w, int h )
	{
		layerWidth = w;
		layerHeight = h;
		font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
		count = 10;
		for (int i = 0; i < count; i++)
		{
			names[i] = "AAA";
			scores[i] = 0;
		}
	}

	public void load( DataInputStream in ) throws Exception
	{
		initials = in.readUTF();
		count = in.readInt();

		for (int i = 0; i < count; i++)
		{
			names[i] = in.readUTF();
			scores[i] = in.readInt();
		}
	}
	public void save( DataOutputStream out ) throws Exception
	{
		out.writeUTF( initials );
		out.writeInt( count );

		for (int i = 0; i < count; i++)
		{
			out.writeUTF( names[i] );
			out.writeInt( scores[i] );
		}
	}

	public void beginEntry( int score )
	{
		mode = 1;
		pendingScore = score;
		cursor = 0;
	}
	public void endEntry()
	{
		mode = 0;
	}

	public int getMode()
	{
		return mode;
	}

	public String getInitials()
	{
		return initials;
	}
	public void setInitials( String i )
	{
		initials = i;
		// Only the initials box is marked dirty, and redrawField lets paint skip the rest of the
		// panel.
		addDirty( layoutEntryField() );
		redrawField = true;
	}

	public int getCursor()
	{
		return cursor;
	}
	public void setCursor( int c )
	{
		if (cursor != c)
		{
			cursor = c;
			addDirty( layoutEntryField() );
			redrawField = true;
		}
	}

	public int getCount()
	{
		return count;
	}

	public void markDirty()
	{
		redrawAll = true;
	}

	public void invalidate()
	{
		super.invalidate();

		// An invalidate that marks the layer forces a full redraw, not only the initials field.
		if (invalidated)
			redrawAll = true;
	}

	/**
	 * A score qualifies when it is positive and beats some stored score, or when fewer than ten
	 * rows are filled; with ten rows whose lowest is 200, a 200 fails and a 201 passes.
	 */
	public boolean qualifies( int score )
	{
		if (score <= 0)
			return false;

		for (int x = 0; x < count; x++)
		{
			if (score > scores[x])
				return true;
		}
		if (count < 10)
			return true;

		return false;
	}

	public void reset()
	{
		invalidate();

		count = 10;
		for (int i = 0; i < count; i++)
		{
			names[i] = "AAA";
			scores[i] = 0;
		}
	}

	public void insertScore()
	{
		// A full table drops its last row; a score below that row returns early and leaves entry
		// mode on, while a tie with it still goes in.
		if (count < 10)
			count++;
		else if (pendingScore < scores[9])
			return;

		int idx = 0;
		int x = count - 1;
		// Walks up from the last slot, moving down each row whose score is not above pendingScore,
		// so a new score lands above equal ones: for 500, 300, 300 and a new 300, both old 300s
		// move down and the new one takes slot 1.
		while (x > 0)
		{
			if (pendingScore < scores[x - 1])
			{
				idx = x;
				break;
			}
			scores[x] = scores[x - 1];
			names[x] = names[x - 1];
			x--;
		}
		names[idx] = initials;
		scores[idx] = pendingScore;
		endEntry();
		invalidate();
	}

	/**
	 * Builds the string from the right in groups of three, padding inner groups with zeros: 1005
	 * becomes "1,005" and 1234567 becomes "1,234,567".
	 */
	private String formatScore( int x )
	{
		StringBuffer buffer = new StringBuffer();
		while (x >= 1000)
		{
			int y = (x % 1000);
			x /= 1000;
			buffer.insert( 0, y );
			if (y < 10)
				buffer.insert( 0, "00" );
			else if (y < 100)
				buffer.insert( 0, "0" );
			buffer.insert( 0, ',' );
		}
		buffer.insert( 0, x );
		return buffer.toString();
	}

	private Rect layoutEntryField()
	{
		int border = 4;

		// Matches the outline drawn by drawInitialsField, because drawRect covers one pixel more
		// than its width and height.
		bounds.set( left + 2 * border - 1, top + 75 - 1, layerWidth - 4 * border + 2, 17 );
		return bounds;
	}

	public void paint( Graphics g )
	{
		if (!visible)
			return;

		int border = 4;

		g.setFont( font );
		// The partial path runs only in entry mode when nothing but the field changed; otherwise
		// the border and inner panel are filled and the whole view is drawn.
		if (mode == 1 && !redrawAll && redrawField)
			drawInitialsField( g );
		else
		{
			g.setColor( 0xFF );
			g.fillRect( left, top, layerWidth, layerHeight );
			g.setColor( 0xFFFFCC );
			g.fillRect( left + border, top + border, layerWidth - 2 * border, layerHeight - 2 * border );

			if (mode == 0)
				drawTable( g );
			else if (mode == 1)
				drawEntry( g );
		}

		redrawField = false;
		redrawAll = false;
	}

	private void drawTable( Graphics g )
	{
		g.setColor( 0xFF0000 );
		g.drawString( "High Scores", left + layerWidth / 2, top + 15, Graphics.HCENTER | Graphics.TOP );

		int dw = font.charWidth( '1' );
		int y = 38;

		int r = 1;
		int lr = 0;

		g.setColor( 0 );
		for (int i = 0; i < count; i++)
		{
			int s = scores[i];
			// Tied scores share the rank of the first row in the tie, but zero scores always get
			// their own: 500, 300, 300, 200 are ranked 1, 2, 2, 4.
			if (s == 0 || s != lr)
				r = (i + 1);
			lr = s;

			g.drawString( r + ". " + names[i], left + 2 * 4 + (r < 10 ? dw : 0), top + y, Graphics.LEFT | Graphics.TOP );
			g.drawString( formatScore( s ), left + layerWidth - 2 * 4, top + y, Graphics.RIGHT | Graphics.TOP );
			y += 15;
		}
	}

	private void drawEntry( Graphics g )
	{
		g.setColor( 0xFF0000 );
		g.drawString( "High Score!", left + layerWidth / 2, top + 15, Graphics.HCENTER | Graphics.TOP );

		g.setColor( 0xFF );
		g.drawString( formatScore( pendingScore ), left + layerWidth / 2, top + 30, Graphics.HCENTER | Graphics.TOP );

		g.setColor( 0 );
		g.drawString( "Enter your initials", left + layerWidth / 2, top + 45, Graphics.HCENTER | Graphics.TOP );
		g.setColor( 0 );
		g.drawString( "using arrow keys", left + layerWidth / 2, top + 60, Graphics.HCENTER | Graphics.TOP );

		drawInitialsField( g );
	}

	private void drawInitialsField( Graphics g )
	{
		int border = 4;

		g.setColor( 0xFFFFFF );
		g.fillRect( left + 2 * border, top + 75, layerWidth - 4 * border, 15 );

		g.setColor( 0x505050 );
		g.drawRect( left + 2 * border - 1, top + 75 - 1, layerWidth - 4 * border + 1, 16 );

		// Centring on the width of a fixed three-letter sample keeps the text from moving as
		// letters change in a proportional font.
		final String sample = "ABC";
		int textWidth = font.stringWidth( sample );

		g.setColor( 0xFF );
		g.drawString( initials, left + (layerWidth - textWidth) / 2, top + 89, Graphics.LEFT | Graphics.BOTTOM );

		// cursor must index a character of initials or charAt throws; the underline spans that one
		// character.
		int before = font.substringWidth( initials, 0, cursor );
		int w = font.charWidth( initials.charAt( cursor ) );

		g.fillRect( left + (layerWidth - textWidth) / 2 + before, top + 88, w, 1 );
	}

	private int mode = 0;

	private Font font;

	private String[] names = new String[10];
	private int[] scores = new int[10];
	private int count = 0;

	private int pendingScore;
	private String initials = "AAA";
	private int cursor = 0;

	private boolean redrawAll;
	private boolean redrawField;
}
