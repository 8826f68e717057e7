/*
 * Loads a compact letter tree and draws word puzzles from it. loadTree reads a node count, six
 * header ints, one flag byte per node, a big-endian 16-bit child index per node, and a table of
 * letter offsets. A flag byte holds a letter index in its upper six bits, with bit 0 ending a word
 * and bit 1 marking the last sibling; a child index of zero means no children. nextPuzzle draws
 * random six-letter words, skips recent ones and keeps one with at least ten findWords results,
 * the tree words spelled from its letters.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class WordList
{
	private byte[] raw;
	private short[] dat;
	private byte[] flg;
	private int nodeCount;
	private int[] letterOffsets;
	private int[] header;
	private Vector lastResults;
	private String lastWord            = "";
	private Vector wordHistory         = new Vector(101);

	public void load()
		throws IOException
	{
		loadTree();
	}

	private void loadTree()
		throws IOException
	{
		// Load tree data
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/wordtree.bin"));
		nodeCount = in.readInt();

		header    = new int[6];
		int i;
		for (i = 0; i < 6; ++i)
		{
			header[i] = in.readInt();
		}

		raw	      = new byte[nodeCount * 2];
		flg	      = new byte[nodeCount];

		in.readFully(flg);
		in.readFully(raw);
		in.close();

		// Convert byte array to short array
		dat          = new short[nodeCount];
		for (i = 0; i < nodeCount; ++i)
		{
			// The high byte keeps its sign, but shifted by 8 and cast to short it gives the same
			// bit pattern as an unsigned join.
			dat[i] = (short)(raw[i << 1] << 8 | (raw[(i << 1) + 1] & 0xFF));
		}
		raw = null;

		// Read letter offsets
		in                   = new DataInputStream(getClass().getResourceAsStream("/letters.bin"));
		letterOffsets        = new int[in.readInt()];
		for (i = 0; i < letterOffsets.length; ++i)
			letterOffsets[i] = in.readInt();
		in.close();
	}

	public String nextWord()
	{
		// id lies in 1..header[5], since fillWord counts the words from 1.
		int id = GameBase.nextRandom(header[5] - 1) + 1;

		int i               = 0;
		int j               = letterOffsets[0];
		// Finds the last group whose offset is below id; i becomes the root node to start from and
		// j the number of words before it. With offsets {0, 40, 95} and id 60, the walk starts at
		// node 1 having counted 40 words.
		for (int k = 1; k < letterOffsets.length; ++k)
		{
			if (id > letterOffsets[k])
			{
				i = k;
				j = letterOffsets[k];
			}
			else
			{
				break;
			}
		}

		char[] ret         = new char[6];
		fillWord(ret, 0, ret.length, i, j, id);
		return new String(ret, 0, ret.length);
	}

	/**
	 * Depth-first walk over the siblings from baseIndex, writing each node's letter at position n.
	 * count is the number of six-letter words passed so far; the returned count equals target only
	 * when the word was found, which is how callers know to stop.
	 */
	private int fillWord(char[] buffer, int n, int length, int baseIndex, int count, int target)
	{
		char[] trans = "abcdefghijklmnopqrstuvwxyz".toCharArray();
		int j        = baseIndex;
		int i        = n;
		int x        = count;

		while (true)
		{
			// Get char value for this node
			byte flg     = this.flg[j];
			buffer[i++]  = trans[(flg & 0xFC) >> 2];

			// Are we at last point already?
			if (i == length && (flg & 0x1) != 0 && ++x == target)
			{
				return x;
			}

			// Go further down.
			if (dat[j] != 0 && (x = fillWord(buffer, i, length, dat[j], x, target)) == target)
			{
				return x;
			}

			// Get out?
			if ((flg & 0x2) != 0)
			{
				return x;
			}

			// The letter is taken back before moving to the next sibling, which is stored at the
			// next index.
			i--;
			j++;
		}
	}

	public String nextPuzzle()
	{
		while (true)
		{
			String genWord = nextWord();
			if (wordHistory.indexOf(genWord) == -1)
			{
				lastResults = findWords(genWord);
				// A word with fewer than ten findable words is rejected and another drawn; the
				// history keeps the last 100 puzzles so none repeats within that span.
				if (lastResults.size() >= 10)
				{
					wordHistory.addElement(genWord);
					if (wordHistory.size() > 100)
					{
						wordHistory.removeElementAt(0);
					}
					lastWord = genWord;
					return genWord;
				}
			}
		}
	}

	public Vector findWords(String word)
	{
		// Asking again for lastWord, in any case, returns the cached list.
		if (lastResults != null)
		{
			if (lastWord.toLowerCase().equals(word.toLowerCase()))
				return lastResults;
		}

		Vector words = new Vector();
		collectWords(words, word.toCharArray(), 0, 0);
		return words;
	}

	/**
	 * Builds words in place: positions below length in lookup hold the prefix, the rest the unused
	 * letters. For each distinct unused letter it scans the siblings from start, swaps the letter
	 * into position length, records a word if the node ends one, recurses into children, then
	 * swaps back so lookup is unchanged afterwards.
	 */
	private void collectWords(Vector words, char[] lookup, int length, int start)
	{
		int i, k;
		// lookup must hold at least six letters.
		for (i = length; i < 6; ++i)
		{
			char match      = lookup[i];
			// A letter that occurs earlier among the unused ones is skipped, so repeated letters
			// do not yield repeated words.
			if (i != indexOfChar(lookup, length, match))
				continue;

			// Traverse branch
			k = start;
			while (true)
			{
				// Seek char match
				byte fl = flg[k];
				if (decodeChar(fl) != match)
				{
					if ((fl & 0x2) != 0)
						break;

					k++;
					continue;
				}

				short ref = dat[k];
				lookup[i] = lookup[length];
				lookup[length] = match;

				// Reached end of word?
				if ((fl & 0x1) != 0)
				{
					words.addElement(new String(lookup, 0, length + 1));
				}

				if (ref != 0)
					collectWords(words, lookup, length + 1, ref);

				lookup[length] = lookup[i];
				lookup[i]      = match;
				break;
			}
		}
	}

	private int indexOfChar(char[] arr, int start, char val)
	{
		for (int i = start; i < arr.length; ++i)
		{
			if (arr[i] == val)
				return i;
		}

		return -1;
	}

	private char decodeChar(int flag)
	{
		return "abcdefghijklmnopqrstuvwxyz".charAt((flag & 0xFC) >> 2);
	}
}
