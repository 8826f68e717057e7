/*
 * Lays out a puzzle's words as rows of letter glyphs, grouped by length, and tracks which words
 * have been guessed. A word is stored in lower case until solved and in upper case after, and that
 * case decides whether it is drawn hidden, from the lower sheet once revealAll is called, or from
 * the upper sheet. setWords runs drawWords without Graphics to count rows into totalRows, and
 * paint runs the same layout from scrollRow, adding a scroll bar when the rows do not all fit.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
This is the drawing of the words in the game.
*/

public class WordGrid extends ImageLayer
{
	// The first glyph of the upper sheet stands for a letter that is not found yet.
	public WordGrid( Image upper, Image lower, int x, int y, int w, int h )
	{
		this.left = x;
		this.top = y;
		layerWidth = w;
		layerHeight = h;

		upperSheet = upper;
		lowerSheet = lower;

		// The upper sheet holds LetterLayout.letterCount cells in one row, which sets the glyph
		// width and height.
		glyphWidth = upperSheet.getWidth() / LetterLayout.letterCount;
		glyphHeight = upperSheet.getHeight();
	}

	public void setVisible( boolean visible )
	{
		super.setVisible( visible );
		scrollRow = 0;
	}

	public void scrollUp()
	{
		if (totalRows <= visibleRows())
			return;

		scrollRow = Math.max( scrollRow - 1, 0 );
		invalidate();
	}

	public void scrollDown()
	{
		if (totalRows <= visibleRows())
			return;

		scrollRow = Math.min( scrollRow + 1, (totalRows - visibleRows()) );
		invalidate();
	}

	private int visibleRows()
	{
		// Each row is counted as a glyph height plus three pixels, the larger gap used between
		// rows of different lengths.
		return layerHeight / (glyphHeight + 2 + 1);
	}

	/* Returns 1 when the word is newly solved, -1 when it was already solved, and 0 when it is not in the grid. */
	public int guess( String word )
	{
		// Both case forms are tried, so guesses ignore case; an upper-case match means the word
		// was already solved.
		String wordUpper = word.toUpperCase();
		if (words.indexOf( wordUpper ) != -1)
			return -1;

		String wordLower = word.toLowerCase();
		int offset = words.indexOf( wordLower );
		if (offset == -1)
			return 0;
		else
		{
			words.setElementAt( wordUpper, offset );
			solvedCount++;
			invalidate();
			return 1;
		}
	}
	// Was the last guess enough to solve the puzzle?
	public boolean isSolved()
	{
		return (solvedCount == words.size());
	}

	public void revealAll()
	{
		allRevealed = true;
		invalidate();
	}

	public int getWordCount()
	{
		if (words == null)
			return 0;
		return words.size();
	}

	public void setWords( Vector words )
	{
		// Words must be one to six letters long, because wordsAtLength has six slots.
		int[] wordsAtLength = new int[6];

		solvedCount = 0;
		allRevealed = false;

		// Group the words by length, copy them into instance
		this.words = new Vector( words.size() );

		for (int i = 0; i < words.size(); i++)
		{
			String word = (String) words.elementAt( i );

			// Keep stuff in the right order.
			int offset = 0;
			// Each word goes after all shorter words placed so far, at the front of its own length
			// group, so groups run shortest first with same-length words in reverse order: cat,
			// dog, be becomes be, dog, cat.
			for (int j = 0; j < word.length() - 1; j++)
				offset += wordsAtLength[j];

			this.words.insertElementAt( word, offset );
			wordsAtLength[word.length() - 1]++;
		}

		// Precompute the position of each letter's glyph in the sheet.
		letterOffsets = new Vector( this.words.size() );

		for (int i = 0; i < this.words.size(); i++)
		{
			String word = (String) this.words.elementAt( i );
			short[] offsets = new short[word.length()];

			for (int j = 0; j < word.length(); j++)
				offsets[j] = (short) (("abcdefghijklmnopqrstuvwxyz".indexOf( word.charAt( j ) ) + 1) * glyphWidth);
			letterOffsets.addElement( offsets );
		}

		invalidate();

		scrollRow = 0;
		drawWords( null, 0 );
	}

	public void paint( Graphics g )
	{
		if (!visible)
			return;

		// drawWords sets a clip for each glyph, so the caller's clip is saved here and restored
		// before the scroll bar is drawn.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		drawWords( g, scrollRow );

		g.setClip( cx, cy, cw, ch );
		if (totalRows > visibleRows())
		{
			int rangeOffset = totalRows - visibleRows() + 1;
			int range = layerHeight - 8;
			// The handle is the track divided by the number of scroll positions: a 100-pixel layer
			// with 8 rows and 5 visible gives a 23-pixel handle, at 69 when scrollRow is 3.
			int handleHeight = range / rangeOffset;
			int handleY = (range * scrollRow) / rangeOffset;

			g.setColor( 0xFFFFFF );
			g.drawLine( left + layerWidth - 3, top, left + layerWidth - 3, top );
			g.drawLine( left + layerWidth - 4, top + 1, left + layerWidth - 2, top + 1 );
			g.drawLine( left + layerWidth - 5, top + 2, left + layerWidth - 1, top + 2 );

			g.drawLine( left + layerWidth - 3, top + layerHeight - 1, left + layerWidth - 3, top + layerHeight - 1 );
			g.drawLine( left + layerWidth - 4, top + layerHeight - 2, left + layerWidth - 2, top + layerHeight - 2 );
			g.drawLine( left + layerWidth - 5, top + layerHeight - 3, left + layerWidth - 1, top + layerHeight - 3 );

			g.fillRect( left + layerWidth - 5, top + 4 + handleY, 5, handleHeight );
		}
	}

	private void drawWords( Graphics g, int firstRow )
	{
		if (words == null)
			return;

		int gapBetweenWords = 2;
		int gapBetweenRows = 2;

		int xLoc = left;
		int yLoc = top;
		int widthAllowed = layerWidth - 5 - 1;
		int lastCharCount = 0;
		int gapBetweenGlyphs = glyphWidth + 1;
		int gapBetweenLines = glyphHeight + 1;
		int currentRow = 0;

		for (int i = 0; i < words.size(); i++)
		{
			String word = (String) words.elementAt( i );

			int wordLength = word.length();
			boolean hidden = !allRevealed && !Character.isUpperCase( word.charAt( 0 ) );
			Image sheet = Character.isUpperCase( word.charAt( 0 ) ) ? upperSheet : lowerSheet;

			short[] offsets = (short[]) letterOffsets.elementAt( i );

			// A change in word length starts a new row with the extra row gap; a word that would
			// pass the width wraps with only the glyph gap.
			if (i > 0 && wordLength != lastCharCount)
			{
				xLoc = left;
				yLoc += (gapBetweenLines + gapBetweenRows);
				++currentRow;
			}
			lastCharCount = wordLength;

			if (xLoc + gapBetweenGlyphs * wordLength > left + widthAllowed)
			{
				xLoc = left;
				yLoc += (gapBetweenLines);
				++currentRow;
			}

			// Rows up to firstRow are pinned to the top so the first shown row lands there;
			// earlier rows are not drawn but still move xLoc.
			if (currentRow <= firstRow)
				yLoc = top;
			else if (g != null)
				if (yLoc - top + glyphHeight > layerHeight)
					// Stop drawing when off the screen
					return;

			if (g != null && currentRow >= firstRow)
			{
				if (hidden)
				{
					for (int j = 0; j < wordLength; j++)
					{
						g.setClip( xLoc, yLoc, glyphWidth, glyphHeight );
						g.drawImage( upperSheet, xLoc, yLoc, Graphics.LEFT | Graphics.TOP );

						xLoc += gapBetweenGlyphs;
					}
				}
				else
				{
					for (int j = 0; j < wordLength; j++)
					{
						g.setClip( xLoc, yLoc, glyphWidth, glyphHeight );
						g.drawImage( sheet, xLoc - offsets[j], yLoc, Graphics.LEFT | Graphics.TOP );

						xLoc += gapBetweenGlyphs;
					}
				}
			}
			else
				xLoc += (gapBetweenGlyphs * wordLength);

			xLoc += gapBetweenWords;
		}

		if (g == null)
		{
			// totalRows is 0 when everything fits, which turns off scrolling and the scroll bar.
			if (yLoc - top + glyphHeight <= layerHeight)
				totalRows = 0;
			else
				totalRows = currentRow + 1;
		}
	}

	private Image upperSheet;
	private Image lowerSheet;
	private int glyphHeight;
	private int glyphWidth;

	private Vector words;
	private Vector letterOffsets;
	private int solvedCount;
	private boolean allRevealed;

	private int scrollRow;
	private int totalRows;
}
