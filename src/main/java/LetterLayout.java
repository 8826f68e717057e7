/**
 * Fixes 27 letter slots and the 3 rows of nine they need.
 */
public class LetterLayout {
	public static final int letterCount = "abcdefghijklmnopqrstuvwxyz".length() + 1;	   
	
	public static final int rowCount = (letterCount + 9 - 1) / 9;
	
	public LetterLayout() {
	}	
}
