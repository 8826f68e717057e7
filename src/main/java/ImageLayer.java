import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageLayer
{
	public int x                     = 0;
	public int y                     = 0;
	public int width                 = 0;
	public int height                = 0;
	public Image image               = null;
	public Rect clip                 = null;
	public boolean visibleNow        = true;
	public boolean visible           = true;
	public boolean selected          = false;
	private boolean needRepaint      = false;
	private Rect dirty               = new Rect();
	public Rect layerBounds          = new Rect();

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getWidth()
	{
		return width;
	}

	/**
	 * Invalidates before and after the change, because a hidden layer adds no dirty area. The area
	 * is still marked whichever way visibility flips.
	 */
	public void setVisible(boolean visible)
	{
		if (visible != this.visible)
		{
			invalidate();
			this.visible = visible;
			invalidate();
		}
	}

	public boolean isVisible()
	{
		return this.visible;
	}

	/**
	 * Old and new positions are both marked dirty so the vacated area is repainted.
	 */
	public void setPosition(int x, int y)
	{
		invalidate();
		this.x = x;
		this.y = y;
		invalidate();
	}

	public void update()
	{ }

	public void copyTo(ImageLayer layer)
	{
		layer.visibleNow   = this.visibleNow;
		layer.visible      = this.visible;
		layer.width        = this.width;
		layer.height       = this.height;
		layer.image        = this.image;
		// Position is not copied, and a null clip leaves the target's own clip unchanged.
		if (this.clip != null)
			layer.clip         = new Rect(this.clip);
	}

	public void paint(Graphics g)
	{
		if (image == null || !visibleNow)
		{
			return;
		}

		if (clip != null)
		{
			int oldClipX      = g.getClipX();
			int oldClipY      = g.getClipY();
			int oldClipWidth  = g.getClipWidth();
			int oldClipHeight = g.getClipHeight();
			// clipRect narrows the current clip instead of replacing it. The saved clip is
			// restored afterwards so later layers are unaffected.
			g.clipRect(clip.left, clip.top, clip.width, clip.height);
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
			g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		}
		else
		{
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public boolean flushDirty(int diff, Rect cliprect)
	{
		// visibleNow follows visible only at flush time, so paint matches the state the dirty area
		// was computed for.
		visibleNow = visible;
		if (!needRepaint)
		{
			return false;
		}

		needRepaint = false;
		mergeRect(cliprect, dirty);
		dirty.set(0, 0, 0, 0);
		return true;
	}

	public Rect getBounds()
	{
		// A width or height of -1 gives empty bounds, so invalidate adds nothing.
		if (width == -1 || height == -1)
		{
			layerBounds.set(x, y, 0, 0);
		}
		else
		{
			int clipLeft = x;
			int clipTop  = y;
			int clipW    = width;
			int clipH    = height;

			layerBounds.set(clipLeft, clipTop, clipW, clipH);

			if (clip != null)
			{
				layerBounds.intersectWith(clip);
			}
		}

		return layerBounds;
	}

	/**
	 * An empty dst is replaced by src. Otherwise src is unioned in only when it has some extent.
	 */
	public void mergeRect(Rect dst, Rect src)
	{
		if (dst.width == 0 || dst.height == 0)
		{
			dst.set(src.left, src.top, src.width, src.height);
		}
		else if (src.width > 0 || src.height > 0)
		{
			dst.unionWith(src);
		}
	}

	public void invalidate()
	{
		if (!visible)
			return;

		Rect b = getBounds();
		if (b.width <= 0)
			return;

		addDirty(b);
	}

	public void addDirty(Rect r)
	{
		if (dirty.width == 0)
		{
			dirty.copyFrom(r);
		}
		else
		{
			mergeRect(dirty, r);
		}
		needRepaint = true;
	}

	public void setImage(Image image)
	{
		invalidate();
		this.image = image;
		if (image != null)
		{
			this.width = image.getWidth();
			this.height = image.getHeight();
		}

		invalidate();
	}
}
