/*
 * Tests WordList on its loaded data and WordGrid on three words. findWords lists each word the
 * letters can spell, once each. nextPuzzle gives new six-letter words that have at least ten words
 * each. guess on the grid tells new, already found and unknown words apart.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class WordsTest
{
	private static WordList load() throws Exception
	{
		WordList list = new WordList();
		list.load();
		return list;
	}

	@Test
	public void findsEachWordOfTheLettersOnce() throws Exception
	{
		WordList list = load();
		Vector words = list.findWords("master");
		assertTrue(words.containsAll(Arrays.asList("master", "stream", "tamer", "arm", "mast")));
		// "masts" needs a second s, which "master" lacks.
		assertFalse(words.contains("masts"));
		// The list is the same size as a set of it, so no word comes twice.
		assertEquals(words.size(), new HashSet<Object>(words).size());
		// Repeated letters: eel, ere, lee, leer, let, letter, reel, rte, tee, tel, tree.
		assertEquals(11, list.findWords("letter").size());
	}

	@Test
	public void puzzlesGiveTenWordsAndDoNotRepeat() throws Exception
	{
		WordList list = load();
		Set<String> seen = new HashSet<String>();
		// A hundred puzzles in a row give no repeats.
		for (int i = 0; i < 100; i++)
		{
			String word = list.nextPuzzle();
			assertEquals(6, word.length());
			assertTrue(word, seen.add(word));
			Vector words = list.findWords(word);
			assertTrue(words.size() >= 10);
			assertTrue(words.contains(word));
		}
	}

	@Test
	public void theGridTellsNewFoundAndUnknownWords()
	{
		Game.fresh();
		// One blank image serves as both letter sheets.
		Image sheet = Image.createImage(27 * 9, 11);
		WordGrid grid = new WordGrid(sheet, sheet, 4, 34, 168, 131);
		grid.setWords(new Vector<String>(Arrays.asList("scat", "cat", "act")));
		assertEquals(3, grid.getWordCount());
		// guess gives 1 for a new word, -1 for a word found already and 0 for a word not in the
		// list.
		assertEquals(1, grid.guess("cat"));
		assertEquals(-1, grid.guess("cat"));
		assertEquals(0, grid.guess("cast"));
		assertFalse(grid.isSolved());
		assertEquals(1, grid.guess("act"));
		assertEquals(1, grid.guess("scat"));
		assertTrue(grid.isSolved());
	}
}
