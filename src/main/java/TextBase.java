/*
 * Draws one string as a layer, sizing it from the font and shifting its bounds by alignment.
 * setText invalidates the old bounds, measures the new text, lets subclasses adjust in onLayout
 * and invalidates the new bounds. When image is set it is drawn in place of the text.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBase extends ImageLayer
{
	public String text;
	public Font font;
	public int textColor;
	public int shadowColor;
	public boolean shadow;
	public boolean background;
	private int alignment;

	public TextBase(Font font, int textColor, int shadowColor, boolean shadow, boolean background)
	{
		this.font       = font;
		this.textColor  = textColor;
		this.shadowColor  = shadowColor;
		this.shadow     = shadow;
		this.background = background;
		this.alignment  = 0;
	}

	public void setText(String text)
	{
		invalidate();
		this.text       = text;
		// The shadow is drawn one pixel right and down, so it widens and heightens the bounds by
		// one.
		this.layerWidth  = font.stringWidth(text) + (shadow ? 1 : 0);
		this.layerHeight = font.getHeight() + (shadow ? 1 : 0);
		onLayout();
		invalidate();
	}

	public void onLayout()
	{
	}

	public void paint(Graphics g)
	{
		Rect r = getBounds();
		drawText(g, r, textColor, shadowColor);
	}

	public void drawText(Graphics g, Rect r, int textc, int shadowc)
	{
		// visibleNow rather than visible decides, so a hide shows only after the next update.
		if (!visibleNow || text.length() == 0)
			return;

		int x = r.left;
		int y = r.top;

		if (image != null)
		{
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			g.setFont(font);
			if (shadow)
			{
				g.setColor(shadowc);
				g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
			}
			else if (background)
			{
				g.setColor(shadowc);
				g.fillRect(x, y, r.width, r.height);
			}

			g.setColor(textc);
			g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public Rect getBounds()
	{
		if (text == null || text.length() == 0)
		{
			bounds.set(left, top, 0, 0);
		}
		else
		{
			int x = left;
			// 1 = centred on x, 2 = right-aligned to x
			if (alignment == 1)
				x = left - (layerWidth / 2);
			else if (alignment == 2)
				x = left - layerWidth;

			bounds.set(x, top, layerWidth, layerHeight);
		}

		return bounds;
	}
}
