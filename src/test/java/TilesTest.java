/*
 * Tests the drawing parts apart from a running game: Rect clipping and union, how a layer adds its
 * changed areas in update, a sprite stepping towards its target, copying a sprite, the time
 * packing of NumberDisplay and the word wrap of TextScreen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class TilesTest
{
	@Test
	public void rectsIntersectAndUnite()
	{
		// A Rect is x, y, width, height with the far edge outside, so a rect starting at x 10 only
		// touches one that ends there.
		Rect r = new Rect(0, 0, 10, 10);
		assertTrue(r.intersects(new Rect(9, 9, 5, 5)));
		assertFalse(r.intersects(new Rect(10, 0, 5, 5)));
		// The rect is clipped to the overlap, x 5 to 10 and y 2 to 6.
		r.intersect(5, 2, 20, 4);
		assertEquals(new Rect(5, 2, 5, 4), r);
		r.intersect(20, 20, 5, 5);
		// When there is no overlap, all four values become zero.
		assertEquals(new Rect(0, 0, 0, 0), r);
		r = new Rect(0, 0, 10, 10);
		// The union spans x 0 to 25 and y 0 to 15.
		r.unionWith(new Rect(20, 5, 5, 10));
		assertEquals(new Rect(0, 0, 25, 15), r);
	}

	@Test
	public void aLayerReportsItsOldAndNewPlaceOnceAndNothingWhileHidden()
	{
		ImageLayer layer = new ImageLayer();
		layer.layerWidth = 10;
		layer.layerHeight = 10;
		layer.setPosition(20, 30);
		Rect dirty = new Rect();
		// The first update adds both places to dirty: the old one at the origin and the new one at
		// (20, 30), each 10 square, give 0, 0, 30, 40.
		assertTrue(layer.update(0, dirty));
		assertEquals(new Rect(0, 0, 30, 40), dirty);
		assertEquals(new Rect(20, 30, 10, 10), layer.getBounds());
		dirty.set(0, 0, 0, 0);
		// Nothing has changed since, so update returns false.
		assertFalse(layer.update(1, dirty));

		layer.setVisible(false);
		// Hiding reports the last shown place once; moving while hidden reports nothing.
		assertTrue(layer.update(2, dirty));
		assertEquals(new Rect(20, 30, 10, 10), dirty);
		layer.setPosition(50, 50);
		assertFalse(layer.update(3, dirty));
	}

	@Test
	public void aSpriteMovesToItsTargetInTheGivenSteps()
	{
		AnimatedSprite sprite = new AnimatedSprite();
		// There are three steps to (10, -4). The first gives 10 / 3 = 3 and -4 / 3 = -1, truncated
		// towards zero, and the third lands on the target.
		sprite.setTarget(10, -4, 3);
		assertTrue(sprite.isAnimating());
		Rect dirty = new Rect();
		sprite.update(0, dirty);
		assertEquals(3, sprite.getX());
		assertEquals(-1, sprite.getY());
		sprite.update(1, dirty);
		sprite.update(2, dirty);
		assertEquals(10, sprite.getX());
		assertEquals(-4, sprite.getY());
		assertFalse(sprite.isAnimating());
	}

	@Test
	public void aCopyOfASpriteKeepsItsLoopSettings()
	{
		AnimatedSprite sprite = new AnimatedSprite();
		sprite.pingPong = true;
		sprite.loopEvery = 3;
		sprite.loopsLeft = 2;
		AnimatedSprite copy = (AnimatedSprite) sprite.copy();
		assertTrue(copy.pingPong);
		assertEquals(3, copy.loopEvery);
		assertEquals(2, copy.loopsLeft);
	}

	@Test
	public void timeModePacksSecondsAsMinutesAndSeconds()
	{
		// Here the value is packed as hours, minutes and seconds, two digits each: 3725 s is 1 h 2
		// min 5 s, held as 10205. getDisplayValue turns it back into seconds.
		NumberDisplay time = new NumberDisplay(3);
		time.setValue(3725);
		assertEquals(10205, Game.get(time, "value"));
		assertEquals(3725, time.getDisplayValue());
		time.setValue(60);
		assertEquals(100, Game.get(time, "value"));
		assertEquals(60, time.getDisplayValue());
		time.setValue(59);
		assertEquals(59, time.getDisplayValue());
	}

	@Test
	public void textWrapsAtSpacesAndNewLines()
	{
		Game.fresh();
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		int width = font.stringWidth("three four");
		String[] lines = TextScreen.wrapText("one two three four five\n\nsix\n", font, width);
		// Lines keep their trailing space and a blank line stays, but the final newline adds no
		// empty line. Widths are checked with the space trimmed.
		assertArrayEquals(new String[] { "one two ", "three four ", "five", "", "six" }, lines);
		for (String line : lines)
			assertTrue(line, font.stringWidth(line.trim()) <= width);
		// A word wider than the width is split: "abcdefghij" at the width of "abcd" starts with
		// "abcd".
		String[] split = TextScreen.wrapText("abcdefghij", font, font.stringWidth("abcd"));
		assertEquals("abcd", split[0]);
		assertNull(TextScreen.wrapText(null, font, width));
	}
}
