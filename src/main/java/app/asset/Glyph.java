package app.asset;

/**
 * Decoded image of the image store: ARGB pixels, its width and height.
 */
public class Glyph {

	/**
	 * Row-major, width * height entries.
	 */
	public int[] pixels;

	public int width, height;

	/** Every pixel has full alpha. */
	public boolean opaque;

}
