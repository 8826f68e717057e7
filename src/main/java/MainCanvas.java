/*
 * Full-screen Nokia canvas that serves as the game's single display, kept as a static instance
 * created by setHandler, which must run before any method that touches the instance. Key presses,
 * show and hide events and paints go to the GameBase handler. paint does work only after
 * repaintRegion has set a flag, so repaints the system asks for on its own draw nothing. The class
 * also holds eight prefetched AMR players for playSound, the sound and haptics switches, and
 * backlight handling: lights go on at each repaintRegion and off in updateLights after 10 seconds
 * without one.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MainCanvas extends FullCanvas implements CommandListener {
	/////////////////////////////////////////////////////////////////////////////
	// Static (class) methods
	/////////////////////////////////////////////////////////////////////////////	
	
	public static void setHandler(GameBase handler) {
		// Each call replaces the canvas and its flags with a fresh instance.
		m_gameController = handler;
        m_instance = new MainCanvas();
	}
	
	
	public static void loadSounds() {
        soundRoundWon = loadSound(0);
        soundRoundLost = loadSound(1);
        soundTimeBell = loadSound(2);
        soundWrongWord = loadSound(3);
        soundLetter = loadSound(4);
        soundFullWord = loadSound(5);
        soundTwist = loadSound(6);
        soundWordFound = loadSound(7);
	}	
	private static Player loadSound(int id) {
		// Ids 0..7 load resources "/1.amr" to "/8.amr".
		String s="/" + (id + 1) + ".amr";
        
		try {
			// A failed load is logged and leaves the slot null, which playSound then skips without
			// error.
			Player p = Manager.createPlayer(s.getClass().getResourceAsStream(s), "audio/amr");
            p.prefetch();
			s_sounds[id] = p;
		}
		catch (Exception e) {
			GameBase.logError(e);
			GameBase.logMessage("Couldn't realize sound: " + s);
			s_sounds[id] = null;
		}		
		
		return s_sounds[id];
	}
	
	public static Displayable getScreen() {
		return m_instance;
	}
	

	public static boolean isSoundEnabled() {
		return s_soundEnabled;
	}
	
	public static boolean isHapticsEnabled() {
		return s_hapticsEnabled;
	}

	public static boolean isSoundSupported() {
		return true;
	}
	
	public static boolean isVibrationSupported() {
		return false;
	}
	
	public static void setSoundEnabled(boolean on) {
		if(on == s_soundEnabled) {
			return;
		}
		
		s_soundEnabled = on;
		
		// Turning sound off stops every player; turning it on restarts nothing.
		if(!s_soundEnabled) {
			for(int i = 0; i < s_sounds.length; i++) {
				try {
					if(s_sounds[i] != null) {
						s_sounds[i].stop();
					}
				}
				catch (Exception e) {
				}
			}
		}
	}
	
	
	public static void setHapticsEnabled(boolean on) {
		if(on == s_hapticsEnabled) {
			return;
		}
		
		s_hapticsEnabled = on;
		
		if(!s_hapticsEnabled) {
		}
	}
	
	
	public static void vibrate(int duration) {
		if(s_hapticsEnabled) {
		}
	}
	

	public static void playSound(Object snd) {
		// Don't do anything if sound was not initialized (error occurred while loading)
		if(snd == null) {
			return;
		}
		
		if(s_soundEnabled) {
			// Stopping and rewinding first makes a sound that is already playing start again from
			// its beginning.
			try {
				((Player)snd).stop();
				((Player)snd).setMediaTime(0);
				((Player)snd).start();
			}
			catch (Exception e) {
			}
		}
		
		// Vibration is requested whether or not sound is enabled.
		if(snd == soundRoundWon || snd == soundRoundLost || snd == soundFullWord) {
			vibrate(1000);
		}
	}
	
	
	public static void updateLights() {
		long currentTimeMillis = System.currentTimeMillis();
		
		// Lights go off once more than 10 000 ms pass since the last repaintRegion, so this must
		// be called regularly.
		if(s_lightsOn && (currentTimeMillis - s_lastInputTime > 10 * 1000)) {			
			DeviceControl.setLights(0, 0);
			s_lightsOn = false;
		}
	}
	
	
	public static void repaintRegion(int x, int y, int width, int height) {
		long currentTimeMillis = System.currentTimeMillis();
		
		// -- handle lights
		s_lastInputTime = currentTimeMillis;
		// While lit, the lights-on command is resent at most every 2 seconds.
		if (!s_lightsOn || (currentTimeMillis - s_lastLightsOnCommand > 2 * 1000)) {
			s_lastLightsOnCommand = currentTimeMillis;
			DeviceControl.setLights(0, 100);
			s_lightsOn = true;
		}		
		
		// The flag lets paint do real drawing only for requests made here; serviceRepaints makes
		// that drawing finish before returning.
		m_instance.m_repaintFlag = true;
		
		m_instance.repaint(x, y, width, height);
		m_instance.serviceRepaints();
	}
	
	
	public static void flushRepaint() {
		m_instance.serviceRepaints();
	}
	
	
	public static boolean consumeShownFlag() {
		// Reports whether showNotify ran since the last call, and clears it so each showing is
		// seen once.
		boolean res = m_instance.m_shownFlag;
		m_instance.m_shownFlag = false;
		return res;
	}
	
	
	public static void fillTranslucentRect(Graphics g, int x, int y, int w, int h) {
		int defColor = g.getColor();
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		// Alpha 0x7f draws the current colour at about half opacity; the plain colour is restored
		// afterwards.
		dg.setARGBColor(0x7f000000 | defColor);
		g.fillRect(x, y, w, h);
		g.setColor(defColor);
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// Non-static methods
	/////////////////////////////////////////////////////////////////////////////
	   
		public void paint(Graphics g){
            // reset clip
		    if (m_repaintFlag) {
                // The clip is widened to the whole 176×208 screen, so the game repaints everything
                // even for a region request.
                g.setClip(0, 0, 176, 208);
    			m_gameController.paint(g);
    			m_repaintFlag = false;
		    }
		}
		
		public void commandAction(Command command, Displayable d)
		{
		}
		
		public void keyPressed(int keyCode)
		{
			// Both the raw key code and its game action are queued for the game to handle later.
			m_gameController.queueKey(keyCode, getGameAction(keyCode));
		}
		
		public void showNotify() {
			m_shownFlag = true;
		}
		
		public void hideNotify() {
			m_gameController.onHide();
		}

	
	/////////////////////////////////////////////////////////////////////////////
	// Static (class) fields
	/////////////////////////////////////////////////////////////////////////////	
	
	public static Object soundRoundWon = null;
	public static Object soundRoundLost = null;
	public static Object soundTimeBell = null;
	public static Object soundWrongWord = null;
	public static Object soundLetter = null;
	public static Object soundFullWord = null;
	public static Object soundTwist = null;
	public static Object soundWordFound = null;
	
	
	private static MainCanvas m_instance = null;
	private static GameBase m_gameController = null;
	private static Player[] s_sounds = new Player[8];
	private static long s_lastInputTime = System.currentTimeMillis();
	private static long s_lastLightsOnCommand = s_lastInputTime;
	private static boolean s_lightsOn = false;
	private static boolean s_soundEnabled = true;
	private static boolean s_hapticsEnabled = true;
	
	private boolean m_repaintFlag = false;
	private boolean m_shownFlag = false;
}
