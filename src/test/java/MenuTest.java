/*
 * Drives the main menu by keys through the Game helpers, on a fresh game for each test. The items
 * run New, Scores, Options, Help, About and Quit, and the focus wraps at both ends. Help and About
 * open a TextScreen that the left soft key closes. The high score table is cleared only after a
 * dialog. The sound setting toggled in Options is found in record 1 of the "TextTwist" store after
 * Help has been opened and closed, and a new start reads it back.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
	/**
	 * downs counts presses from the focused item: from New, 3 reaches Help; from Help, 1 reaches
	 * About. The wait covers the time before the screen's lines are set.
	 */
	private static TextScreen open(TwistMain game, int downs, String title)
	{
		for (int i = 0; i < downs; i++)
			Game.press(game, Game.DOWN);
		Game.press(game, Game.SELECT);
		Game.waitFor(() -> game.currentScreen instanceof TextScreen && Game.get(game.currentScreen, "lines") != null);
		assertEquals(title, Game.get(game.currentScreen, "title"));
		return (TextScreen) game.currentScreen;
	}

	private static void close(TwistMain game, TextScreen screen)
	{
		// A key sent while the screen switches can be dropped, so the key is repeated until the
		// screen reports it is finished. Back on the menu, settleMenu deals with the same dropped
		// keys.
		Game.pressUntil(game, Game.SOFT_LEFT, () -> screen.isFinished());
		Game.waitFor(() -> game.currentScreen == game);
		Game.settleMenu(game);
	}

	@Test
	public void arrowsMoveTheFocusAndSelectChooses()
	{
		TwistMain game = Game.fresh();
		ImageLayer scores = Game.button(game, "BUT_MENU_SCORES");
		// Down from New focuses Scores, and the two cursor arrows sit outside its left and right
		// edges.
		Game.press(game, Game.DOWN);
		assertTrue(game.isActive(scores));
		ImageLayer left = Game.button(game, "BUT_MENU_CURSOR_LEFT"), right = Game.button(game, "BUT_MENU_CURSOR_RIGHT");
		assertTrue(left.isVisible() && right.isVisible());
		assertTrue(left.getX() < scores.getX() && right.getX() > scores.getX() + scores.getWidth() - 1);
		// Two presses of up go from Scores past New and wrap round to Quit.
		Game.press(game, Game.UP, Game.UP);
		assertTrue(game.isActive(Game.button(game, "BUT_MENU_QUIT")));
		// Two presses of down lead back to Scores, where the left soft key opens the high score
		// table just as select does.
		Game.press(game, Game.DOWN, Game.DOWN, Game.SOFT_LEFT);
		assertTrue(Game.button(game, "BUT_SUBMENU_HIGHSCORES").isVisible());
	}

	@Test
	public void theHighScoreTableIsClearedAfterAsking()
	{
		TwistMain game = Game.fresh();
		HighScoreTable table = (HighScoreTable) Game.button(game, "BUT_SUBMENU_HIGHSCORES");
		// Adds an entry of 500 with no initials, so the table has something to clear.
		table.beginEntry(500);
		table.insertScore();
		Game.press(game, Game.DOWN, Game.SELECT);
		assertTrue(table.isVisible());
		assertEquals(10, table.getCount());
		// The right soft key asks with dialog frame 6. The left soft key then clears every score
		// to zero, and a second left soft key leaves the table.
		Game.press(game, Game.SOFT_RIGHT);
		assertEquals(6, ((AnimatedSprite) Game.button(game, "BUT_SUBMENU_DIALOG")).getFrame());
		Game.press(game, Game.SOFT_LEFT);
		assertArrayEquals(new int[10], (int[]) Game.get(table, "scores"));
		Game.press(game, Game.SOFT_LEFT);
		assertFalse(table.isVisible());
		assertTrue(Game.button(game, "BUT_MENU_NEW").isVisible());
	}

	@Test
	public void optionsToggleTheSound()
	{
		TwistMain game = Game.fresh();
		boolean sound = MainCanvas.isSoundEnabled();
		// Down twice and then select opens Options, with the sound item focused.
		Game.press(game, Game.DOWN, Game.DOWN, Game.SELECT);
		SelectItem item = (SelectItem) Game.button(game, "BUT_MENU_SOUND");
		assertTrue(item.isVisible() && game.isActive(item));
		Game.press(game, Game.SELECT);
		assertEquals(!sound, MainCanvas.isSoundEnabled());
		assertEquals(sound ? "Sound: Off" : "Sound: On", item.text);
		// The item after sound leads back to the menu, with the focus left on Options.
		Game.press(game, Game.DOWN, Game.SELECT);
		assertFalse(item.isVisible());
		assertTrue(game.isActive(Game.button(game, "BUT_MENU_OPTIONS")));
	}

	@Test
	public void helpAndAboutWrapScrollAndReturn()
	{
		TwistMain game = Game.fresh();
		TextScreen help = open(game, 3, "Help");
		String[] lines = (String[]) Game.get(help, "lines");
		// There are more than eleven lines, so the help text needs scrolling.
		assertTrue(lines.length > 11);
		assertEquals("THE GAME", lines[0]);
		// The key is repeated until scroll reads 2, because a down sent while the screen switches
		// in can be dropped.
		Game.pressUntil(game, Game.DOWN, () -> (Integer) Game.get(help, "scroll") == 2);
		Game.press(game, Game.UP);
		assertEquals(0, Game.get(help, "scroll"));
		close(game, help);
		assertTrue(game.isActive(Game.button(game, "BUT_MENU_HELP")));

		TextScreen about = open(game, 1, "About");
		close(game, about);
		assertTrue(Game.button(game, "BUT_MENU_NEW").isVisible());

		// Eleven lines fit on one page: down does not scroll them.
		TextScreen fits = new TextScreen("Error", "1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11");
		fits.load();
		fits.handleKey(Game.DOWN, Canvas.DOWN);
		assertEquals(0, Game.get(fits, "scroll"));
	}

	@Test
	public void optionsAndScoresAreSavedOnHelpAndReadAtStart() throws Exception
	{
		TwistMain game = Game.fresh();
		boolean sound = MainCanvas.isSoundEnabled();
		HighScoreTable table = (HighScoreTable) Game.button(game, "BUT_SUBMENU_HIGHSCORES");
		table.beginEntry(4321);
		table.insertScore();
		// Opens Options, toggles the sound, takes the next item back to the menu, then opens and
		// closes Help.
		Game.press(game, Game.DOWN, Game.DOWN, Game.SELECT, Game.SELECT, Game.DOWN, Game.SELECT);
		close(game, open(game, 1, "Help"));

		RecordStore store = RecordStore.openRecordStore("TextTwist", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// Record 1 starts with an int that reads 2, followed by the sound flag holding the toggled
		// value.
		assertEquals(2, in.readInt());
		assertEquals(!sound, in.readBoolean());

		// The canvas gets the old setting back, so the next fresh game can show the toggled value
		// only by reading it from the store.
		MainCanvas.setSoundEnabled(sound);
		game = Game.fresh();
		assertEquals(!sound, MainCanvas.isSoundEnabled());
		table = (HighScoreTable) Game.button(game, "BUT_SUBMENU_HIGHSCORES");
		assertEquals(4321, ((int[]) Game.get(table, "scores"))[0]);
	}

	@Test
	public void exitEndsTheMidlet()
	{
		TwistMain game = Game.fresh();
		// Up from New wraps round to Quit. Once the MIDlet ends, its gameThread field is null.
		Game.press(game, Game.UP, Game.SELECT);
		Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
		assertNull(Game.get(game, "gameThread"));
	}
}
