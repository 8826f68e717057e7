// Stand-in for the Nokia UI API's DirectGraphics: only the call the game makes.
package com.nokia.mid.ui;

public interface DirectGraphics {
	void setARGBColor(int argbColor);
}
