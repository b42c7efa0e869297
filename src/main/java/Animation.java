import javax.microedition.lcdui.Image;

public final class Animation {
	
	/**
	 * Source rectangles in the sheet: x, y, width, height
	 */
	public short[][] rects;
	
	/**
	 * Frames: groups of four bytes, a rectangle index, (unused), x and y offsets
	 */
	public byte[][] frames;
	
	/**
	 * Frame sequences, indexed by sprite state
	 */
	public byte[][] sequences;
	
	/**
	 * Sprite sheet
	 */
	public Image image;

}
