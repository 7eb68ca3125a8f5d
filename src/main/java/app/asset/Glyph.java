package app.asset;

/**
 * Decoded image of the image store: ARGB pixels, width (start) and height (end).
 */
public class Glyph {

	public int[] pixels;

	public int start, end;

	/** Every pixel has full alpha. */
	public boolean opaque;

}
