import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class ErrorScreenTest
{
	/**
	 * Starts a second host in a class loader that lacks the word data and the soft-key image, so
	 * loading the game fails and the error screen has no soft-key image either.
	 */
	@Test
	public void aFailureAtStartShowsTheErrorScreen() throws Exception
	{
		String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[path.length];
		for (int i = 0; i < path.length; i++)
			urls[i] = new File(path[i]).toURI().toURL();
		// The parent skips the classpath, so this loader loads the game and MicroEmulator classes
		// again, with statics of their own apart from the other tests.
		ClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent())
		{
			public URL findResource(String name)
			{
				return name.equals("wordtree.bin") || name.equals("Soft.png") ? null : super.findResource(name);
			}
		};
		// The cast makes the array one argument instead of spreading it as varargs.
		loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class)
			.invoke(null, (Object) new String[] { "--usesystemclassloader", "TwistMain" });
		Class<?> bridge = loader.loadClass("org.microemu.MIDletBridge");
		// A Class owner reads errorScreen as a static field of GameBase.
		Object error = Game.get(loader.loadClass("GameBase"), "errorScreen");
		Game.waitFor(() -> {
			try
			{
				Object game = bridge.getMethod("getCurrentMIDlet").invoke(null);
				return game != null && Game.get(game, "currentScreen") == error;
			}
			catch (Exception e)
			{
				// The supplier cannot throw checked exceptions, so they are rethrown as a failure.
				throw new AssertionError(e);
			}
		});
		assertEquals("Error", Game.get(error, "title"));
		assertTrue((String) Game.get(error, "message"), ((String) Game.get(error, "message")).contains("NullPointerException"));

		// The screen is painted, then the left soft key ends the MIDlet.
		Game.waitFor(() -> Game.get(error, "lines") != null && Game.get(error, "needRepaint").equals(false));
		Object game = bridge.getMethod("getCurrentMIDlet").invoke(null);
		Object canvas = loader.loadClass("MainCanvas").getMethod("getScreen").invoke(null);
		canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, Game.SOFT_LEFT);
		Game.waitFor(() -> Game.get(game, "gameThread") == null);
	}
}
