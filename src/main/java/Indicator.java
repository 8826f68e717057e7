/*
 * A sprite that shows state 0, 1 or 2 by choosing the frame stored in levels for that state and
 * hides itself when that frame is -1. drawOverlay marks the state on top: state 0 gets a
 * translucent fill and state 2 a double white border.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Indicator extends AnimatedSprite
{
	public Indicator()
	{
		levels[2] = levels[1] = levels[0] = 0;
		visible = false;
		invalidated = false;
	}
	public Indicator( Image image, int columns, int rows, int active, int inprog, int inactive )
	{
		super( image, columns, rows );

		levels[2] = active;
		levels[1] = inprog;
		levels[0] = inactive;

		visible = false;
		invalidated = false;
	}

	public void setState( int newState )
	{
		if (state == newState)
			return;

		// newState must be 0, 1 or 2, or the array index is out of range.
		int frame = levels[newState];
		if (frame == -1)
			setVisible( false );
		else
		{
			setFrame( frame );
			if (!isVisible())
				setVisible( true );
		}

		state = newState;
		invalidate();
	}
	public int getState()
	{
		return state;
	}

	public boolean isActive()
	{
		return (state != 0);
	}
	public void setActive( boolean active )
	{
		// setActive can only choose states 0 and 1; state 2 is reached only through setState.
		setState( active ? 1 : 0 );
	}

	public void drawOverlay( Graphics g )
	{
		if (state == 0)
		{
			g.setColor( 0xB9FF );
			MainCanvas.fillTranslucentRect( g, left, top, layerWidth, layerHeight );
		}
		else if (state == 2)
		{
			g.setColor( 0xFFFFFF );
			g.drawRect( left, top, layerWidth - 1, layerHeight - 1 );
			g.drawRect( left + 1, top + 1, layerWidth - 3, layerHeight - 3 );
		}
	}

	public int[] levels = new int[3];
	public int state = 0;
}
