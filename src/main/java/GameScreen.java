/*
 * Describes a screen driven by GameBase: loaded before use, fed keys and ticks, painted on demand,
 * unloaded once finished.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public interface GameScreen
{
	public Displayable getDisplayable();

	public void load()
		throws Exception;

	public void unload();

	public void handleKey(int keyCode, int action);

	public void tick(long ms);

	public boolean needsRedraw(Rect dirty);

	public void paint(Graphics g, boolean force);

	public boolean isFinished();
}
