package app.asset;

public class Sprite {
	public String name;
	public int[] pixels;
	public boolean alphaBlend;
	public int width, height, sizeBits;
	public int repeatBits;

	public final void set(String name, int[] pixels, int width, int height, boolean alphaBlend) {
		this.name = name;
		this.pixels = pixels;
		this.width = width;
		this.height = height;
		this.alphaBlend = alphaBlend;
		// For a square image whose side is a power of two, sizeBits becomes its base-2 log. Any
		// other size leaves sizeBits unchanged.
		if (width == height) {
			int bit = -1;
			int v = width;
			while (v != 0) {
				v >>= 1;
				bit++;
			}
			if (1 << bit == width) {
				sizeBits = bit;
			}
		}
	}
}
