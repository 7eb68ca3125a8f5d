package app.asset;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image store read from one resource: a table of named entries with their size and the length
 * of their PNG data, then the PNG files back to back. Entries are decoded on first use.
 */
public class SegmentCache extends FixedMath {

	public Platform platform;

	byte[] data;

	String[] names;

	int[] widths, heights, offsets, lengths;

	Glyph[] entries;

	/** Reads "/" + name + ".bin"; a missing resource leaves the store empty. */
	public SegmentCache(Platform p, String name, int base) {
		platform = p;
		// With an empty name list, indexOf and getEntry work on a store that failed to load.
		names = new String[0];
		try {
			InputStream in = p.openResource("/" + name + ".bin");
			if (in == null) {
				return;
			}
			byte[] buf = new byte[4096];
			int n = 0;
			// The buffer doubles whenever it fills, so it can end up longer than the n bytes that
			// were read.
			for (int r; (r = in.read(buf, n, buf.length - n)) != -1;) {
				n += r;
				if (n == buf.length) {
					byte[] b = new byte[n << 1];
					System.arraycopy(buf, 0, b, 0, n);
					buf = b;
				}
			}
			in.close();
			data = buf;
			// Sizes are big-endian 16-bit values.
			int count = readShort(0);
			int pos = 2;
			String[] list = new String[count];
			widths = new int[count];
			heights = new int[count];
			offsets = new int[count];
			lengths = new int[count];
			for (int i = 0; i < count; i++) {
				int len = readShort(pos);
				// ISO-8859-1 maps one byte to one char.
				list[i] = new String(data, pos + 2, len, "ISO-8859-1");
				pos += 2 + len;
				widths[i] = readShort(pos);
				heights[i] = readShort(pos + 2);
				// The 32-bit length is split into two shorts, high half first.
				lengths[i] = readShort(pos + 4) << 16 | readShort(pos + 6);
				pos += 8;
			}
			for (int i = 0; i < count; i++) {
				// The PNG data follows the table, in entry order.
				offsets[i] = pos;
				pos += lengths[i];
			}
			names = list;
			entries = new Glyph[count];
		} catch (IOException e) {
			logMessage(name);
		}
	}

	private final int readShort(int pos) {
		return (data[pos] & 255) << 8 | data[pos + 1] & 255;
	}

	/** Index of the entry with that name, or -1. */
	public final int indexOf(String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** The decoded image, or null when the index is out of range or the image does not decode. */
	public final Glyph getEntry(int i) {
		if (i < 0 || i >= names.length) {
			return null;
		}
		Glyph g = entries[i];
		if (g == null) {
			int w = widths[i];
			int h = heights[i];
			int[] pixels = newIntArray(w * h);
			if (!platform.decodeImage(data, offsets[i], lengths[i], w, h, pixels, 0)) {
				refundArray(pixels);
				return null;
			}
			g = new Glyph();
			g.pixels = pixels;
			g.width = w;
			g.height = h;
			g.opaque = true;
			// One pixel below full alpha makes the image non-opaque.
			for (int k = pixels.length; --k >= 0;) {
				if (pixels[k] >>> 24 != 255) {
					g.opaque = false;
					break;
				}
			}
			entries[i] = g;
		}
		return g;
	}

	/** Forgets the decoded images first..last (inclusive) and gives back their memory. */
	public final void releaseRange(int first, int last) {
		for (int i = first; i <= last && i < names.length; i++) {
			if (entries[i] != null) {
				refundArray(entries[i].pixels);
				entries[i] = null;
			}
		}
	}
}
