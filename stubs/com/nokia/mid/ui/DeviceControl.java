// Stand-in for the Nokia UI API's DeviceControl: the backlight is the device's, so setting it does
// nothing here.
package com.nokia.mid.ui;

public class DeviceControl {
	public static void setLights(int num, int level) {
	}
}
