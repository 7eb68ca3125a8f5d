package app.asset;

public class Sprite {
	public String name;
	public int[] pixels;
	public boolean opaque;
	public int start, end, index;
	public int frames;

	public final void set(String name, int[] pixels, int start, int end, boolean opaque) {
		this.name = name;
		this.pixels = pixels;
		this.start = start;
		this.end = end;
		this.opaque = opaque;
		// For a one-entry range that is a power of two, index becomes its base-2 log. Any other
		// range leaves index unchanged.
		if (start == end) {
			int bit = -1;
			int v = start;
			while (v != 0) {
				v >>= 1;
				bit++;
			}
			if (1 << bit == start) {
				index = bit;
			}
		}
	}
}
