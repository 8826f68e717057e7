// Stand-in for the Nokia UI API's DirectUtils: its DirectGraphics sets the colour on the given
// Graphics; alpha blending is the device renderer's, so the alpha is dropped.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void setARGBColor(int argbColor) {
				// Nokia's DirectGraphics blends by alpha; here a transparent colour paints opaque.
				g.setColor(argbColor & 0xFFFFFF);
			}
		};
	}
}
