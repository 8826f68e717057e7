/*
 * Runs a MIDlet game on one worker thread. startApp creates the thread once, and run loads the
 * screen from createFirstScreen and enters gameLoop. Each pass of the loop dispatches keys queued
 * by queueKey and ticks the current screen with the elapsed milliseconds. It then repaints the
 * region the screen reports and asks switchScreen for a successor while the screen is finished.
 * Pausing and destroying are signalled through the paused flag and by clearing gameThread, and
 * notify wakes the loop's waits. Any throwable from loading or the loop sends control to a
 * fallback text screen that collects logged errors.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameBase extends MIDlet implements Runnable
{
	public static String version;
	/**
	 * Fallback screen whose message gathers every error passed to logError; it is created by the
	 * constructor, so an instance must exist before logError is used.
	 */
	private static TextScreen errorScreen;
	/**
	 * Non-null while the game runs; destroyApp sets it to null, which is how gameLoop learns to
	 * stop.
	 */
	private Thread gameThread                      = null;
	private boolean paused;
	private boolean repaintAll;
	/**
	 * Reset to the whole area before each tick and handed to the screen's needsRedraw; the error
	 * loop in run shares it.
	 */
	private Rect dirtyRect                        = new Rect();
	public GameScreen currentScreen;
	public GameScreen previousScreen;
	/**
	 * A fixed queue of four pending key events, filled by queueKey and emptied by
	 * dispatchQueuedKeys; keys arriving while it is full are dropped.
	 */
	private int[] keyCodes                        = new int[4];
	private int[] keyActions                      = new int[4];
	private int queuedKeys                        = 0;
	private static Random random                  = new Random();

	public GameBase()
	{
		version  = getAppProperty("MIDlet-Version");

		MainCanvas.setHandler(this);
		errorScreen  = new TextScreen("Error", "");
	}

	/**
	 * The first call builds the game thread; later calls, such as after pauseApp, only resume.
	 */
	public synchronized void startApp()
	{
		if (gameThread == null)
		{
			Display.getDisplay(this).setCurrent(MainCanvas.getScreen());
			paused      = false;
			repaintAll  = true;
			gameThread  = new Thread(this);
			gameThread.start();
		}
		else
		{
			setPaused(false);
		}
	}

	public synchronized void pauseApp()
	{
		setPaused(true);
	}

	public synchronized void destroyApp(boolean unconditional)
	{
		// Guarded by gameThread so a repeated call does nothing; notify wakes a paused loop so it
		// sees the null thread and returns.
		if (gameThread != null)
		{
			gameThread  = null;
			this.notify();
			MainCanvas.flushRepaint();
			releaseResources();
			notifyDestroyed();
		}
	}

	private synchronized void setPaused(boolean paused)
	{
		// Returning early on an unchanged state makes onPause fire once per pause; resuming forces
		// a full repaint and wakes the loop waiting in gameLoop.
		if (paused == this.paused)
			return;

		this.paused	 = paused;
		if (this.paused)
		{
			onPause();
		}
		else
		{
			repaintAll  = true;
			this.notify();
		}
	}

	public final void run()
	{
		try
		{
			GameScreen firstScreen = createFirstScreen();
			firstScreen.load();
			currentScreen = firstScreen;

			refreshDisplay();
			gameLoop();
		}
		catch (Throwable e)
		{
			logError(e);

			// Show the error screen
			currentScreen  = errorScreen;
			errorScreen.load();
			refreshDisplay();

			while (!currentScreen.isFinished())
			{
				// The game loop has stopped, so the keys and repaints of the error screen are
				// handled here.
				if (queuedKeys > 0)
					dispatchQueuedKeys();
				if (currentScreen.needsRedraw(dirtyRect))
					MainCanvas.repaintRegion(0, 0, 176, 208);
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException iex)
				{ }
			}

			// Reached once the error screen reports finished.
			destroyApp(true);
		}
	}

	public void gameLoop()
		throws Exception
	{
		long lastTime;
		long now;
		int elapsed;
		boolean shouldUpdate;
		boolean screenChange;

		lastTime     = System.currentTimeMillis();

		while (gameThread != null)
		{
			// While paused the loop waits in half-second steps and resets lastTime each time, so
			// the pause is not counted as elapsed time on resume.
			while (paused)
			{
				shouldUpdate	 = false;
				synchronized (this)
				{
					try { this.wait(500); } catch (InterruptedException iex) { }
					if (gameThread != null)
						lastTime = System.currentTimeMillis();
					else
						return;
				}
			}

			shouldUpdate	 = false;
			now			 = System.currentTimeMillis();
			elapsed      = (int)(now - lastTime);
			lastTime     = now;

			// No time passed and no keys queued, wait 5 ms
			if (elapsed == 0 && queuedKeys == 0)
			{
				synchronized (this)
				{
					try { this.wait(5); } catch (InterruptedException iex) { }
				}
			}
			else
			{
				shouldUpdate = true;

				// Handle any queued key events.
				if (queuedKeys > 0)
				{
					dispatchQueuedKeys();

					// Dispatching keys takes time, so that time is added to elapsed: 20 ms elapsed
					// plus 7 ms spent on keys gives a tick of 27.
					now			 = System.currentTimeMillis();
					elapsed      += now - lastTime;
					lastTime	 = now;
				}

				// Starts as the whole 176 by 208 area before needsRedraw sees it.
				dirtyRect.set(0, 0, 176, 208);

				// Tick!
				currentScreen.tick(elapsed);

				shouldUpdate	 = currentScreen.needsRedraw(dirtyRect);
			}

			// A shown flag from MainCanvas forces a full repaint, and a full repaint takes
			// precedence over the partial region.
			repaintAll |= MainCanvas.consumeShownFlag();

			if (repaintAll)
			{
				MainCanvas.repaintRegion(0, 0, 176, 208);
			}
			else if (shouldUpdate)
			{
				// Clipped to the drawable area, so a region reaching past the edges repaints only
				// the part inside.
				dirtyRect.intersect(0, 0, 176, 208);
				MainCanvas.repaintRegion(dirtyRect.left, dirtyRect.top, dirtyRect.width, dirtyRect.height);
			}

			repaintAll      = false;

			MainCanvas.updateLights();

			// Check for screen changes
			screenChange     = false;
			// A loop rather than an if, because a newly loaded screen may already be finished;
			// each screen is unloaded before the next loads.
			while (currentScreen.isFinished())
			{
				screenChange     = true;
				currentScreen.unload();
				previousScreen   = currentScreen;

				currentScreen    = switchScreen(currentScreen);

				// End program
				if (currentScreen == null)
				{
					destroyApp(true);
					return;
				}

				System.gc();

				currentScreen.load();
			}

			if (screenChange)
			{
				repaintAll = true;
				refreshDisplay();
				// After a switch, time and keys from the old screen are discarded, so the new
				// screen's first tick is not charged with load time and it gets no stale keys.
				lastTime     = System.currentTimeMillis();
				queuedKeys   = 0;
			}

			Thread.sleep(5);
		}
	}

	public static void logMessage(String message)
	{
		System.out.println(message);
	}

	public static void logError(Throwable t)
	{
		errorScreen.message += t + "\n";
		t.printStackTrace();
	}

	private void refreshDisplay()
	{
		// A null Displayable keeps what is shown; setCurrent runs only when the screen's
		// Displayable differs from the current one.
		if (currentScreen == null)
			return;

		Displayable next = currentScreen.getDisplayable();

		// Screen didn't change, fine.
		if (next == null)
			return;

		if (next != Display.getDisplay(this).getCurrent())
			Display.getDisplay(this).setCurrent(next);
	}

	private void dispatchQueuedKeys()
	{
		// Slot 0 is dispatched outside the lock, the same slot queueKey fills without locking when
		// the queue is empty.
		dispatchKey(keyCodes[0], keyActions[0]);

		synchronized (keyCodes)
		{
			for (int i = 1; i < queuedKeys; ++i)
			{
				dispatchKey(keyCodes[i], keyActions[i]);
			}
			queuedKeys   = 0;
		}
	}

	private void dispatchKey(int keyCode, int action)
	{
		if (currentScreen != null)
			currentScreen.handleKey(keyCode, action);
	}

	public void queueKey(int keyCode, int action)
	{
		if (queuedKeys == 0)
		{
			keyCodes[queuedKeys]    = keyCode;
			keyActions[queuedKeys]  = action;
			queuedKeys = 1;
		}
		else
		{
			synchronized (keyCodes)
			{
				if (queuedKeys < 4)
				{
					keyCodes[queuedKeys]   = keyCode;
					keyActions[queuedKeys] = action;
					queuedKeys++;
				}
			}
		}
	}

	public void paint(Graphics g)
	{
		// repaintAll tells the screen a full redraw is due; any throwable while painting is logged
		// rather than propagated.
		if (currentScreen != null)
		{
			try
			{
				currentScreen.paint(g, repaintAll);
			}
			catch (Throwable t)
			{
				logError(t);
			}
		}
	}

	public abstract void onPause();

	public abstract void onHide();

	public static Image loadImage(String path)
		throws Exception
	{
		// If createImage throws, image is still null in the finally block, so the path is logged
		// and the exception propagates.
		Image image    = null;
		try
		{
			return image = Image.createImage(path);
		}
		finally
		{
			if (image == null)
				logMessage("Couldn't load: " + path);
		}
	}

	public static int nextRandom(int max)
	{
		// Returns 0 to max inclusive: the remainder lies strictly between -(max+1) and max+1, and
		// abs folds negatives back; with max 9, -23 % 10 is -3, giving 3.
		return Math.abs(random.nextInt() % (max + 1));
	}

	public abstract GameScreen createFirstScreen();

	public abstract GameScreen switchScreen(GameScreen current);

	public void releaseResources()
	{ }
}
