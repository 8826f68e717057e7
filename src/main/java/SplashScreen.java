/*
 * Runs an intro as a state machine: groups of coloured rectangles fade in, a first image is shown,
 * a full-screen second image follows, and then the next screen is loaded on a background thread.
 * tick calls advanceState each time the timer passes 40; advanceState loads images and sets
 * frameReady, and paint draws and moves the state on. When run finishes loading it clears
 * nextScreen, and after the hold timer runs out the state becomes s_none, which isFinished
 * reports. A key press skips ahead to the second image or ends the hold.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen implements GameScreen, Runnable
{
	public SplashScreen( GameScreen nextScreen )
	{
		this.nextScreen = nextScreen;
	}

	public Displayable getDisplayable()
	{
		return MainCanvas.getScreen();
	}

	public void tick( long deltaTime )
	{
		if (state == s_done)
		{
			// The screen ends only after the hold runs out and run has cleared nextScreen, so a
			// slow load makes the hold longer.
			nextScreenTimer -= deltaTime;
			if (nextScreenTimer <= 0 && nextScreen == null)
				// Transition the screens!
				state = s_none;
		}

		timer += deltaTime;
		if (timer >= 40)
		{
			// Carry-over is capped at 25, so a long gap between ticks still gives one step: an
			// accumulated 100 leaves 25, not 60.
			timer = Math.min( timer - 40, 25 );
			advanceState();
		}
	}

	public void advanceState()
	{
		frameReady = false;
		switch (state)
		{
		case s_led:
			if (frame >= 50 && Splash1 == null)
			{
				try
				{
					Splash1 = Image.createImage( "/Splash1.png" );
				}
				catch (Exception e)
				{
				}
			}
			frameReady = true;
			break;

		case s_led_wipe:
			// This state only counts 21 steps while frameReady stays false, so paint is not asked
			// to redraw.
			if (frame++ >= 20)
			{
				frame = 40;
				state = s_logo_wipe;
			}
			break;

		case s_logo_wipe:
			if (Splash2 == null)
			{
				try
				{
					Splash2 = Image.createImage( "/Splash2.png" );
				}
				catch (Exception e)
				{
				}
			}
			frameReady = true;
			break;

		case s_logo:
			if (nextScreen != null)
			{
				// Kick off the loading of the main game screen resources
				state = s_done;
				// Loading runs on its own thread so ticks and painting go on; tick treats the
				// cleared nextScreen as the signal that loading is done.
				new Thread( this ).start();
			}
			break;
		}
	}
	public boolean needsRedraw( Rect dirty )
	{
		return frameReady;
	}
	public void paint( Graphics g, boolean full )
	{
		frameReady = false;

		if (full)
		{
			// A full repaint after Splash2 was released loads it again so the s_done case below
			// can redraw it; any other full repaint clears the screen first.
			if (state == s_done && Splash2 == null)
			{
				try
				{
					Splash2 = Image.createImage( "/Splash2.png" );
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				g.setColor( 0 );
				g.fillRect( 0, 0, 176, 208 );
			}
		}

		switch (state)
		{
		case s_led:
			if (frame == 0)
			{
				g.setColor( 0 );
				g.fillRect( 0, 0, 176, 208 );
			}
			else if (frame >= 10 && frame <= 15)
				drawGlyphs( g, glyphsA, 150, 152, 155, frame - 10, false );
			else if (frame >= 20 && frame <= 25)
				drawGlyphs( g, glyphsB, 56, 68, 146, frame - 20, true );
			else if (frame >= 30 && frame <= 35)
				drawGlyphs( g, glyphsC, 108, 110, 173, frame - 30, true );
			else if (frame >= 40 && frame <= 45)
				drawGlyphs( g, glyphsD, 168, 167, 208, frame - 40, true );

			// frame advances only while paint runs, so each fade lasts six painted steps; at 50
			// the first image is drawn and released.
			if (frame++ >= 50)
			{
				if (Splash1 != null)
					g.drawImage( Splash1, 88, 180, Graphics.HCENTER | Graphics.TOP );
				state = s_led_wipe;
				Splash1 = null;
				frame = 0;
			}
			break;

		case s_logo_wipe:
			if (Splash2 != null)
			{
				g.drawImage( Splash2, 0, 0, Graphics.TOP | Graphics.LEFT );
				Splash2 = null;
			}
			nextScreenTimer = 1500;
			state = s_logo;
			break;

		case s_done:
			if (Splash2 != null)
			{
				g.drawImage( Splash2, 0, 0, Graphics.TOP | Graphics.LEFT );
				Splash2 = null;
			}
			break;
		}
	}

	private void drawGlyphs( Graphics g, int[] glyphs, int Red, int Green, int Blue, int f, boolean second )
	{
		// Fades linearly from black at f = 0 to the given colour at f = 5; for Red 150 and f = 2
		// the channel is 150 - 3 * 150 / 5 = 60.
		int r = ((5 - f) * (0 - Red) / 5 + Red) & 0xFF;
		int gr = ((5 - f) * (0 - Green) / 5 + Green) & 0xFF;
		int b = ((5 - f) * (0 - Blue) / 5 + Blue) & 0xFF;

		g.setColor( (r << 16) | (gr << 8) | b );

		int rx = 31 + (second ? 40 : 0);
		int ry = 90 + (second ? -35 : 0);

		for (int i = 0; i < glyphs.length; i++)
		{
			int g0 = glyphs[i];
			int x = (g0 & 0xFF);
			int y = (g0 & 0xFF00) >> 8;
			int w = (g0 & 0xFF0000) >> 16;
			int h = (g0 & 0xFF000000) >> 24;

			g.fillRect( rx + x, ry + y, w, h );
		}
	}

	public void unload()
	{
		Splash1 = null;
		Splash2 = null;
		glyphsA = null;
		glyphsB = null;
		glyphsC = null;
		glyphsD = null;
	}

	public boolean isFinished()
	{
		return (state == s_none);
	}

	public void handleKey( int keyCode, int action )
	{
		// During the rectangle animation a key jumps to the second image; during the hold it ends
		// the wait, though the load must still finish.
		if (state == s_led || state == s_led_wipe)
		{
			frame = 0;
			state = s_logo_wipe;
		}
		else if (state == s_done)
			nextScreenTimer = 0;
	}

	public void run()
	{
		try
		{
			nextScreen.load();
		}
		catch (Exception e)
		{
			GameBase.logError( e );
		}
		nextScreen = null;
	}

	public void load()
	{
		state = s_led;
		frame = 0;

		// Each entry packs x, y, width and height into one byte apiece, lowest byte first
		glyphsA = new int[]{
							  34344193, 16845835, 235077643, 218300944, 33751313, 34406418, 33751325, 34277139,
							  218300958, 235077923, 16973860, 16908582, 50528806, 50529575, 33753128, 50661929,
							  33754410, 33753132, 50529581, 50528814, 16908591, 16973872, 235077937, 251854902,
							  34144313, 33751360, 33751617, 34278713, 16845889, 184746818, 218300999, 33751368,
							  34406473, 33751380, 218301013, 34277194, 34668634, 218301025, 17039469, 17040749,
							  67174764, 67174769, 67174766, 16843119, 16843631, 16843376, 16843888, 17109574,
							  33624902, 33624904, 33624906, 16847692, 17044045, 17044557, 16847697, 83955795,
							  17044052, 17044564, 16847704, 16846938, 50401882, 83955804, 16847965, 33624672,
							  16979041, 16847459, 50467169
							};
		glyphsB = new int[]{
							  33627140, 100735493, 134682886, 16914440, 100735501, 33627150, 17113351
							};
		glyphsC = new int[]{
							  100732929, 134287106, 151588355, 17239300, 16976902, 134287116, 100732941, 17045251,
							  16848900, 16848651
							};
		glyphsD = new int[]{
							  67176197, 83952902, 100729863, 117506824, 151061001, 167837962, 184680715, 218169357,
							  234946574, 268501007, 285344016, 251789842, 218170132, 184615957, 117507606
							};
	}

	private GameScreen nextScreen;

	private Image Splash1;
	private Image Splash2;

	private long timer;

	private int state;
	private int frame;
	private boolean frameReady;
	private long nextScreenTimer;

	private int[] glyphsA;
	private int[] glyphsB;
	private int[] glyphsC;
	private int[] glyphsD;

	private static final int s_none = 0;
	private static final int s_led = 1;
	private static final int s_led_wipe = 2;
	private static final int s_logo_wipe = 3;
	private static final int s_logo = 4;
	private static final int s_done = 5;

}
