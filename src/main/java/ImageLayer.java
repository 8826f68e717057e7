/*
 * Holds a positioned image that tracks its own repaint area. Changes of position, visibility or
 * image call invalidate before and after, so both old and new bounds merge into a private dirty
 * rectangle. update copies visible into visibleNow, hands the accumulated dirty area to the
 * caller's rectangle and clears it. paint draws only when visibleNow is set, inside clip when one
 * is given.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageLayer
{
	public int left                  = 0;
	public int top                   = 0;
	public int layerWidth            = 0;
	public int layerHeight           = 0;
	public Image image               = null;
	public Rect clip                 = null;
	/**
	 * The visibility paint obeys; it follows visible only at the next update, the same call that
	 * reports the dirty area.
	 */
	public boolean visibleNow        = true;
	public boolean visible           = true;
	public boolean selected          = false;
	public boolean invalidated       = false;
	private Rect dirty               = new Rect();
	public Rect bounds               = new Rect();

	public int getX()
	{
		return left;
	}

	public int getY()
	{
		return top;
	}

	public int getWidth()
	{
		return layerWidth;
	}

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

	public void setPosition(int x, int y)
	{
		invalidate();
		this.left = x;
		this.top = y;
		invalidate();
	}

	public void update()
	{ }

	public void markDirty()
	{ }

	public void setActive(boolean active)
	{
		selected = active;
		invalidate();
	}

	public void copyTo(ImageLayer layer)
	{
		layer.visibleNow   = this.visibleNow;
		layer.visible      = this.visible;
		layer.layerWidth   = this.layerWidth;
		layer.layerHeight  = this.layerHeight;
		layer.image        = this.image;
		// clip is copied only when set, so a target keeps its own clip when this layer has none.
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
			g.clipRect(clip.left, clip.top, clip.width, clip.height);
			g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
			// Restores the earlier clip, since clipRect only narrows it and would otherwise limit
			// all later drawing.
			g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		}
		else
		{
			g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
		}
	}

	public boolean update(int time, Rect area)
	{
		visibleNow = visible;
		if (!invalidated)
		{
			return false;
		}

		invalidated = false;
		// Merging into the caller's area means one rectangle passed through several layers ends up
		// as their union.
		mergeRect(area, dirty);
		dirty.set(0, 0, 0, 0);
		return true;
	}

	public Rect getBounds()
	{
		// A size of -1 in either dimension yields an empty rectangle at the layer's position.
		if (layerWidth == -1 || layerHeight == -1)
		{
			bounds.set(left, top, 0, 0);
		}
		else
		{
			bounds.set(left, top, layerWidth, layerHeight);

			if (clip != null)
			{
				bounds.intersectWith(clip);
			}
		}

		return bounds;
	}

	public void mergeRect(Rect dst, Rect src)
	{
		// An empty destination is replaced outright instead of unioned, so its stale origin is not
		// pulled in; a source with zero width and height is ignored.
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
		// Layers with no width, such as one without text, add nothing.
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
		invalidated = true;
	}

	public void setImage(Image image)
	{
		invalidate();
		this.image = image;
		if (image != null)
		{
			this.layerWidth = image.getWidth();
			this.layerHeight = image.getHeight();
		}

		invalidate();
	}
}
