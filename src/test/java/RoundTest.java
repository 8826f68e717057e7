/*
 * Plays rounds started from the menu and checks the setup, the letter keys, the scoring, the
 * twist, the word list and the in-round menu. Keys 1 to 6 take balls, 7 puts one back, # enters
 * the typed word, * shuffles the rack and 0 toggles the word list. A word scores its length
 * squared times ten, and the six-letter word adds 2000 more.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RoundTest
{
	/**
	 * Puts the letters in order, so two strings compare equal exactly when one is an anagram of
	 * the other.
	 */
	private static String sorted(String s)
	{
		char[] c = s.toCharArray();
		Arrays.sort(c);
		return new String(c);
	}

	@Test
	public void newGameShufflesTheLettersOfASixLetterWord()
	{
		TwistMain game = Game.inRound();
		String word = (String) Game.get(game, "currentWord");
		assertEquals(6, word.length());
		assertEquals(sorted(word), sorted(game.currentLetters()));
		int total = (Integer) Game.get(game, "totalWords");
		assertEquals(Game.words(game).size(), total);
		assertTrue(total >= 10);
		// The clock gives ten seconds per word plus 60, so 12 words give 180 seconds.
		assertEquals(total * 10 + 60, Game.get(game, "timeLimit"));
		assertEquals(0, Game.get(game, "score"));
		assertEquals(total, Game.get(Game.button(game, "BUT_SCORES_ALL"), "value"));
		assertTrue(Game.button(game, "BUT_BUTTON_A").isVisible());
		assertTrue(Game.button(game, "BUT_TIMER_SECONDS").isVisible());
	}

	@Test
	public void keysTakeAndPutBackLetters()
	{
		TwistMain game = Game.inRound();
		String rack = game.currentLetters();
		Game.press(game, '1', '2');
		assertEquals(2, Game.get(game, "usedCount"));
		assertEquals(rack.substring(2), game.currentLetters());
		// Key 7 puts a ball back, taking the count from 2 to 1.
		Game.press(game, '7');
		assertEquals(1, Game.get(game, "usedCount"));
		// Select on the focused ball takes it; up on a ball takes it too.
		Game.press(game, Game.SELECT, Game.UP);
		assertEquals(3, Game.get(game, "usedCount"));
		// Neither # nor 9 changes the count here.
		Game.press(game, Game.POUND, '9');
		assertEquals(3, Game.get(game, "usedCount"));
		// 7 put back the second ball, so the focus stayed on the third.
		assertEquals("" + rack.charAt(0) + rack.charAt(2) + rack.charAt(3), Game.get(game, "typedWord"));
	}

	@Test
	public void enteringWordsScoresThemOnce()
	{
		TwistMain game = Game.inRound();
		String word = (String) Game.get(game, "currentWord");
		String shortWord = null;
		for (String w : Game.words(game))
			if (w.length() < 6)
				shortWord = w;
		AnimatedSprite dialog = (AnimatedSprite) Game.button(game, "BUT_SUBMENU_DIALOG");

		Game.type(game, shortWord);
		Game.press(game, Game.POUND);
		// Length squared times ten: a five-letter word gives 250.
		int score = shortWord.length() * shortWord.length() * 10;
		assertEquals(score, Game.get(game, "score"));
		assertEquals(1, Game.get(game, "wordsFound"));
		assertEquals(score, Game.get(Game.button(game, "BUT_SCORES_SCORE"), "value"));

		// Found already: dialog 3, for about two seconds.
		Game.type(game, shortWord);
		Game.press(game, Game.POUND);
		assertTrue(dialog.isVisible());
		assertEquals(3, dialog.getFrame());
		assertEquals(score, Game.get(game, "score"));
		long shown = System.currentTimeMillis();
		Game.waitFor(() -> !dialog.isVisible());
		// The dialog stays up for more than a second before it hides itself.
		assertTrue(System.currentTimeMillis() - shown > 1000);

		// Two letters are no word in the list: dialog 0.
		Game.press(game, '1', '2', Game.POUND);
		assertTrue(dialog.isVisible());
		assertEquals(0, dialog.getFrame());
		assertEquals(1, Game.get(game, "wordsFound"));

		Game.type(game, word);
		Game.press(game, Game.POUND);
		// The six-letter word adds 360 for its letters plus 2000.
		assertEquals(score + 360 + 2000, Game.get(game, "score"));
		assertEquals(true, Game.get(game, "fullWordFound"));
		assertEquals(2, dialog.getFrame());
	}

	@Test
	public void findingEveryWordWinsTheRound()
	{
		TwistMain game = Game.inRound();
		List<String> words = Game.words(game);
		// The expected total starts at 150 for each listed word, so 10 words give 1500. Each
		// word's own score is then added, including 2000 for the six-letter word.
		int score = words.size() * 150;
		for (String w : words)
		{
			Game.type(game, w);
			Game.press(game, Game.POUND);
			score += w.length() * w.length() * 10 + (w.length() == 6 ? 2000 : 0);
		}
		// Finding the last word ends the round in state 2 without waiting for the clock.
		assertEquals(2, Game.get(game, "state"));
		assertEquals(score, Game.get(game, "score"));
		assertTrue(Game.button(game, "BUT_WORDBOARD").isVisible());
	}

	@Test
	public void starTwistsTheRack()
	{
		TwistMain game = Game.inRound();
		String rack = game.currentLetters();
		Game.press(game, Game.STAR);
		// The twist gives a different order of the same letters.
		assertNotEquals(rack, game.currentLetters());
		assertEquals(sorted(rack), sorted(game.currentLetters()));
	}

	@Test
	public void zeroShowsTheWordListThatScrollsAndGoesBack()
	{
		TwistMain game = Game.inRound();
		WordGrid grid = (WordGrid) Game.button(game, "BUT_WORDBOARD");
		Game.press(game, '0');
		assertTrue(grid.isVisible());
		assertFalse(Game.button(game, "BUT_BUTTON_A").isVisible());
		assertEquals(false, Game.get(grid, "allRevealed"));
		// Down and up move scrollRow by one each; this is checked only when totalRows is above
		// zero.
		if ((Integer) Game.get(grid, "totalRows") > 0)
		{
			Game.press(game, Game.DOWN);
			assertEquals(1, Game.get(grid, "scrollRow"));
			Game.press(game, Game.UP);
			assertEquals(0, Game.get(grid, "scrollRow"));
		}
		Game.press(game, '0');
		assertFalse(grid.isVisible());
		assertTrue(Game.button(game, "BUT_BUTTON_A").isVisible());
	}

	@Test
	public void inRoundMenuResumesAndAsksBeforeNewGameAndExit()
	{
		TwistMain game = Game.inRound();
		AnimatedSprite dialog = (AnimatedSprite) Game.button(game, "BUT_SUBMENU_DIALOG");
		// The right soft key opens the in-round menu with Resume on it, and select on Resume hides
		// the menu again.
		Game.press(game, Game.SOFT_RIGHT);
		assertTrue(Game.button(game, "BUT_MENU_RESUME").isVisible());
		Game.press(game, Game.SELECT);
		assertFalse(Game.button(game, "BUT_MENU_NEW").isVisible());

		// Down to New asks with dialog frame 5. The right soft key answers no, and the round stays
		// in state 1.
		Game.press(game, Game.SOFT_RIGHT, Game.DOWN, Game.SELECT);
		assertTrue(dialog.isVisible());
		assertEquals(5, dialog.getFrame());
		Game.press(game, Game.SOFT_RIGHT);
		assertFalse(dialog.isVisible());
		assertEquals(1, Game.get(game, "state"));

		// Two presses of up reach the exit item, which asks with the same frame. The left soft key
		// confirms, and the MIDlet ends.
		Game.press(game, Game.UP, Game.UP, Game.SELECT);
		assertEquals(5, dialog.getFrame());
		Game.press(game, Game.SOFT_LEFT);
		Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
	}

	@Test
	public void pauseDuringPlayOpensTheMenu() throws Exception
	{
		TwistMain game = Game.inRound();
		// Pausing and resuming through the MIDlet access brings up the in-round menu, and the
		// round stays in state 1.
		MIDletBridge.getMIDletAccess(game).pauseApp();
		MIDletBridge.getMIDletAccess(game).startApp();
		Game.waitFor(() -> Game.button(game, "BUT_MENU_RESUME").isVisible());
		assertEquals(1, Game.get(game, "state"));
	}
}
