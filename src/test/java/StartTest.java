/*
 * Checks that a fresh game came through the splash screen to its main menu: the six items are
 * shown, Resume is hidden and New has the focus.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void splashLoadsTheGameThenTheMenuShows()
	{
		TwistMain game = Game.fresh();
		assertTrue(game.previousScreen instanceof SplashScreen);
		for (String item : new String[] { "BUT_MENU_NEW", "BUT_MENU_SCORES", "BUT_MENU_OPTIONS", "BUT_MENU_HELP", "BUT_MENU_ABOUT", "BUT_MENU_QUIT" })
			assertTrue(item, Game.button(game, item).isVisible());
		assertFalse(Game.button(game, "BUT_MENU_RESUME").isVisible());
		assertTrue(game.isActive(Game.button(game, "BUT_MENU_NEW")));
	}
}
