import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class ErrorScreenTest
{
	/** Starts a second host in a class loader that lacks the word data, so loading the game fails. */
	@Test
	public void aFailureAtStartShowsTheErrorScreen() throws Exception
	{
		String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[path.length];
		for (int i = 0; i < path.length; i++)
			urls[i] = new File(path[i]).toURI().toURL();
		ClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent())
		{
			public URL findResource(String name)
			{
				return name.equals("wordtree.bin") ? null : super.findResource(name);
			}
		};
		loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class)
			.invoke(null, (Object) new String[] { "--usesystemclassloader", "TwistMain" });
		Class<?> bridge = loader.loadClass("org.microemu.MIDletBridge");
		Object error = Game.get(loader.loadClass("GameBase"), "errorScreen");
		Game.waitFor(() -> {
			try
			{
				Object game = bridge.getMethod("getCurrentMIDlet").invoke(null);
				return game != null && Game.get(game, "currentScreen") == error;
			}
			catch (Exception e)
			{
				throw new AssertionError(e);
			}
		});
		assertEquals("Error", Game.get(error, "title"));
		assertTrue((String) Game.get(error, "message"), ((String) Game.get(error, "message")).contains("NullPointerException"));
	}
}
