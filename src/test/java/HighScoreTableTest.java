/*
 * Tests HighScoreTable on its own, with a game already started in the host and the table built at
 * 176 by 195. Entries fill ten ranked slots that start at zero. A full table then takes only
 * scores above its lowest. A saved table loads back with the same names, scores and last initials.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class HighScoreTableTest
{
	/**
	 * Makes one entry the way the game does: beginEntry with the score, then the initials, then
	 * insertScore.
	 */
	private static void insert(HighScoreTable table, String initials, int score)
	{
		table.beginEntry(score);
		table.setInitials(initials);
		table.insertScore();
	}

	@Test
	public void scoresGoInByRankAndAFullTableTakesOnlyHigherOnes()
	{
		Game.fresh();
		HighScoreTable table = new HighScoreTable(176, 195);
		// All ten slots hold zero, so a score of zero does not beat the lowest one and a score of
		// one does.
		assertFalse(table.qualifies(0));
		assertTrue(table.qualifies(1));
		insert(table, "AAA", 300);
		insert(table, "BBB", 100);
		insert(table, "CCC", 200);
		insert(table, "DDD", 200);
		assertArrayEquals(new int[] { 300, 200, 200, 100, 0, 0, 0, 0, 0, 0 }, (int[]) Game.get(table, "scores"));
		// DDD, the later of the two equal 200s, sits above CCC at index 1.
		assertEquals("DDD", ((String[]) Game.get(table, "names"))[1]);
		assertEquals(0, table.getMode());

		// The four earlier entries plus these six make ten, which leaves BBB's 100 last.
		for (int i = 0; i < 6; i++)
			insert(table, "EEE", 150);
		assertTrue(table.qualifies(101));
		assertFalse(table.qualifies(100));
		// 90 is below the lowest score of 100, so BBB stays at index 9.
		insert(table, "FFF", 90);
		assertEquals("BBB", ((String[]) Game.get(table, "names"))[9]);
		// An equal score still goes in below the ones above it and pushes the last one out.
		insert(table, "GGG", 100);
		assertEquals("GGG", ((String[]) Game.get(table, "names"))[9]);
		assertEquals(100, ((int[]) Game.get(table, "scores"))[9]);
	}

	@Test
	public void aSavedTableLoadsTheSame() throws Exception
	{
		Game.fresh();
		HighScoreTable table = new HighScoreTable(176, 195);
		insert(table, "XYZ", 900);
		insert(table, "QRS", 40);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		table.save(new DataOutputStream(bytes));

		HighScoreTable loaded = new HighScoreTable(176, 195);
		loaded.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// The initials of the last entry survive save and load, and the count reads 10 because the
		// zero slots count too.
		assertEquals("QRS", loaded.getInitials());
		assertEquals(10, loaded.getCount());
		assertArrayEquals((String[]) Game.get(table, "names"), (String[]) Game.get(loaded, "names"));
		assertArrayEquals((int[]) Game.get(table, "scores"), (int[]) Game.get(loaded, "scores"));
	}
}
