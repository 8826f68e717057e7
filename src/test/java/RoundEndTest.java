/*
 * Ends rounds by running out the clock and checks the three outcomes through the state field. If
 * the six-letter word was found, the round is won (state 2), every word is revealed and the left
 * soft key starts a new round that keeps the score. Without that word, a score that qualifies
 * opens initials entry in state 3. With no score, the word list shows and select returns to the
 * menu in state 0.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RoundEndTest
{
	/** Hands the game the round's whole time through its own tick. */
	private static void runOutOfTime(TwistMain game)
	{
		// timeLimit is in seconds: for a round of 12 words it is 180, so tick gets 180000 ms. The
		// tick is sent again on each poll while the state still reads 1, and the loop ends once
		// the state has left 1.
		long limit = (Integer) Game.get(game, "timeLimit") * 1000L;
		Game.waitFor(() -> {
			if ((Integer) Game.get(game, "state") == 1)
				game.tick(limit);
			return (Integer) Game.get(game, "state") != 1;
		});
	}

	@Test
	public void withAFullWordTheRoundIsWonAndTheNextOneStarts()
	{
		TwistMain game = Game.inRound();
		String word = (String) Game.get(game, "currentWord");
		Game.type(game, word);
		Game.press(game, Game.POUND);
		int score = (Integer) Game.get(game, "score");
		runOutOfTime(game);

		assertEquals(2, Game.get(game, "state"));
		WordGrid grid = (WordGrid) Game.button(game, "BUT_WORDBOARD");
		assertTrue(grid.isVisible());
		assertEquals(true, Game.get(grid, "allRevealed"));

		// Every tile draws its own way: the words not found in the sheet of LettersNotGuessed.png,
		// the score digits from Numbers.png.
		Image screen = Image.createImage(176, 208);
		game.paint(screen.getGraphics(), true);
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 5, 35, 1, 1);
		// Only the RGB bits are compared, so the alpha in the pixel read back does not matter.
		assertEquals(0xA0A0A0, pixel[0] & 0xFFFFFF);
		screen.getRGB(pixel, 0, 1, 50, 170, 1, 1);
		assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);

		Game.press(game, Game.SOFT_LEFT);
		Game.waitFor(() -> Game.roundRuns(game));
		// The score carries over into the new round.
		assertEquals(score, Game.get(game, "score"));
		assertTrue(Game.button(game, "BUT_BUTTON_A").isVisible());
	}

	@Test
	public void withoutOneAScoreThatQualifiesTakesInitials()
	{
		TwistMain game = Game.inRound();
		String shortWord = null;
		for (String w : Game.words(game))
			if (w.length() < 6)
				shortWord = w;
		Game.type(game, shortWord);
		Game.press(game, Game.POUND);
		// A found word scores its length squared times ten: a four-letter word gives 160.
		int score = shortWord.length() * shortWord.length() * 10;
		runOutOfTime(game);
		assertEquals(3, Game.get(game, "state"));
		// Dialog frame 4 shows, and the high score table then comes up in entry mode, which is
		// mode 1.
		assertEquals(4, ((AnimatedSprite) Game.button(game, "BUT_SUBMENU_DIALOG")).getFrame());

		HighScoreTable table = (HighScoreTable) Game.button(game, "BUT_SUBMENU_HIGHSCORES");
		Game.waitFor(() -> table.isVisible() && table.getMode() == 1);
		// A slot cycles through the space and A to Z, 27 letters in all. Down steps the first slot
		// forward and up steps the second slot back, wrapping mod 27: A in the first slot becomes
		// B, and A in the second becomes the space, because (1 + 26) % 27 is 0.
		String letters = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String before = table.getInitials();
		String initials = "" + letters.charAt((letters.indexOf(before.charAt(0)) + 1) % 27)
			+ letters.charAt((letters.indexOf(before.charAt(1)) + 26) % 27) + " ";
		// Down, then select moves on; up, then right moves on; the right soft key erases.
		Game.press(game, Game.DOWN, Game.SELECT, Game.UP, Game.RIGHT, Game.SOFT_RIGHT, Game.RIGHT);
		assertEquals(initials, table.getInitials());
		// The cursor ends on the third slot.
		assertEquals(2, table.getCursor());
		Game.press(game, Game.SELECT);
		assertEquals(0, table.getMode());
		String[] names = (String[]) Game.get(table, "names");
		int[] scores = (int[]) Game.get(table, "scores");
		int rank = 0;
		// The new entry sits at the first rank whose score is not above its own.
		while (scores[rank] > score)
			rank++;
		assertEquals(score, scores[rank]);
		assertEquals(initials, names[rank]);

		// The first left soft key goes from the table back to the word board, and the second goes
		// back to the menu.
		Game.press(game, Game.SOFT_LEFT);
		assertFalse(table.isVisible());
		assertTrue(Game.button(game, "BUT_WORDBOARD").isVisible());
		Game.press(game, Game.SOFT_LEFT);
		assertEquals(0, Game.get(game, "state"));
		assertTrue(Game.button(game, "BUT_MENU_NEW").isVisible());
	}

	@Test
	public void withNoScoreTheGameEndsOnTheWordList()
	{
		TwistMain game = Game.inRound();
		// With no word found, the dialog closes by itself, the word board shows and the high score
		// table stays hidden.
		runOutOfTime(game);
		Game.waitFor(() -> !Game.button(game, "BUT_SUBMENU_DIALOG").isVisible());
		assertTrue(Game.button(game, "BUT_WORDBOARD").isVisible());
		assertFalse(Game.button(game, "BUT_SUBMENU_HIGHSCORES").isVisible());
		Game.press(game, Game.SELECT);
		assertEquals(0, Game.get(game, "state"));
		assertTrue(Game.button(game, "BUT_MENU_NEW").isVisible());
	}
}
