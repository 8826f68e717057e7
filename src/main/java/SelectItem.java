/*
 * A text list entry holding an integer value: 0 makes it inactive and any other value active. When
 * isLimited is true it only repaints instead, and the value is stored either way.
 */
import javax.microedition.lcdui.Font;

//
// Class handling single list item, supports multiple values
//
public class SelectItem extends TextBase {
	   
	public SelectItem(String name, Font font, int textColor, int shadowColor, boolean shadow, boolean background) {
		super(font, textColor, shadowColor, shadow, background);
		setText(name);
	}
	
	public void setValue(int val) {
		if(val == 0) {
			setActive(false);
		}
		else if(isLimited()) {
			invalidate();
		}
		else {
			setActive(true);
		}
		value = val;
	}	
	
	
	public boolean isLimited() {
		return false;
	}
	
	
	public int getValue() {
		return value;
	}
	
	
	public boolean isSet() {
	    return (value != 0);
	}
	
	
	/**
	 * Centres horizontally only; y stays the top edge.
	 */
	public void setPositionCentered(int x, int y) {
	    setPosition(x - layerWidth / 2, y);
	}	
	
	public int value = 1;
}
