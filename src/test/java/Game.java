import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's Headless host, in the tests' own class loader, and drives it
 * with keys as the device sends them.
 */
public class Game
{
	/**
	 * Soft and arrow keys have negative codes; digits and star or pound use their character code.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;
	static final int STAR = '*', POUND = '#';

	private static boolean started;

	/** A newly started game at its main menu; a key skips the splash. */
	static synchronized TwistMain fresh()
	{
		// Ends any running game first, so each test starts from a new one.
		if (MIDletBridge.getCurrentMIDlet() instanceof TwistMain)
			((TwistMain) MIDletBridge.getCurrentMIDlet()).destroyApp(true);
		// Headless starts only on the first call; later calls restart the MIDlet in the emulator
		// already running.
		if (MIDletBridge.getMicroEmulator() == null)
			Headless.main(new String[] { "--usesystemclassloader", "TwistMain" });
		else
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof TwistMain);
		TwistMain game = (TwistMain) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> game.currentScreen instanceof SplashScreen);
		// Repeats the key because the loop can drop it; the menu shows once the game itself is the
		// current screen.
		while (game.currentScreen != game)
			press(game, SELECT);
		waitFor(() -> button(game, "BUT_MENU_NEW").isVisible());
		settleMenu(game);
		return game;
	}

	/**
	 * The loop drops the keys queued while it switches screens: moves the menu focus down until a
	 * key lands, then back up.
	 */
	static void settleMenu(TwistMain game)
	{
		Object focus = get(game, "focusedButton");
		// The focus is compared by identity, so any change ends the loop.
		pressUntil(game, DOWN, () -> get(game, "focusedButton") != focus);
		press(game, UP);
	}

	/** Presses key until its effect shows, since the loop drops keys during a screen switch. */
	static void pressUntil(GameBase game, int key, java.util.function.BooleanSupplier effect)
	{
		waitFor(() -> {
			press(game, key);
			return effect.getAsBoolean();
		});
	}

	/** A new round started from the menu of a fresh game. */
	static TwistMain inRound()
	{
		TwistMain game = fresh();
		press(game, SELECT);
		waitFor(() -> roundRuns(game));
		return game;
	}

	/** The words of the round, from the game's own word list. */
	static java.util.List<String> words(TwistMain game)
	{
		WordList list = (WordList) get(game, "wordList");
		return new java.util.ArrayList<String>(list.findWords((String) get(game, "currentWord")));
	}

	/** Takes the balls that spell word with keys 1-6. */
	static void type(TwistMain game, String word)
	{
		ImageLayer[] slots = (ImageLayer[]) get(game, "letterSlots");
		for (char c : word.toCharArray())
			for (int i = 0; i < 6; i++)
				if (slots[i] != null && ((AnimatedSprite) slots[i]).getFrame() - 1 == c - 'a')
				{
					// Slot 0 takes key '1', slot 5 takes '6'.
					press(game, '1' + i);
					break;
				}
	}

	/** True once a round is set up and its clock runs. */
	static boolean roundRuns(TwistMain game)
	{
		// The clock check keeps a round still being set up in state 1 from counting as running.
		return (Integer) get(game, "state") == 1 && (Long) get(game, "elapsedMillis") > 0;
	}

	/** Sends each key through the canvas and waits until the loop has handed it on. */
	static void press(GameBase game, int... keys)
	{
		MainCanvas canvas = (MainCanvas) MainCanvas.getScreen();
		for (int key : keys)
		{
			canvas.keyPressed(key);
			// An empty queue means the loop took the key, not that it acted on it; pressUntil
			// covers dropped keys.
			waitFor(() -> (Integer) get(game, "queuedKeys") == 0);
		}
	}

	static void waitFor(java.util.function.BooleanSupplier condition)
	{
		// Each wait fails after 20 seconds, polling every 10 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// An interrupt is ignored; the deadline still ends the wait.
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
	}

	static ImageLayer button(TwistMain game, String id)
	{
		// The id is a static field holding an index into buttons.
		return ((ImageLayer[]) get(game, "buttons"))[(Integer) get(game, id)];
	}

	static Object get(Object owner, String name)
	{
		try
		{
			// For a static field the owner argument is ignored, so passing the Class works.
			return field(owner instanceof Class ? (Class<?>) owner : owner.getClass(), name).get(owner);
		}
		catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
	}

	private static Field field(Class<?> c, String name)
	{
		// Walks up the superclasses so private fields declared in GameBase are found too.
		for (; c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{ }
		}
		throw new AssertionError("no field " + name);
	}
}
