/*
 * Writes image stores under /name.bin in TestPlatform.files and checks SegmentCache against them.
 * It covers lookup by name, decoding by index through TestPlatform.decodeImage, caching and
 * release of decoded glyphs, and null for bad data, out-of-range indexes or a missing store.
 */
package app.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The image store: a table of names and sizes, then the PNG files. */
public class SegmentCacheTest {

	TestPlatform platform = new TestPlatform();

	/**
	 * Encodes a w x h PNG with every pixel set to the one ARGB value.
	 */
	static byte[] png(int w, int h, int argb) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				image.setRGB(x, y, argb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Writes /name.bin holding the given entries. */
	void store(String name, String[] names, int[] sizes, byte[][] files) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Layout: the entry count, then for each entry a length-prefixed name, width and height
		// (both the one size) and the PNG byte count. The PNGs follow in entry order, so each one
		// starts at the sum of the counts before it.
		out.writeShort(names.length);
		for (int i = 0; i < names.length; i++) {
			out.writeShort(names[i].length());
			out.writeBytes(names[i]);
			out.writeShort(sizes[i]);
			out.writeShort(sizes[i]);
			out.writeInt(files[i].length);
		}
		for (byte[] f : files) {
			out.write(f);
		}
		platform.files.put("/" + name + ".bin", bytes.toByteArray());
	}

	@Test
	public void readsImagesByIndexAndByName() throws IOException {
		store("app", new String[] { "", "ball" }, new int[] { 2, 4 },
				new byte[][] { png(2, 2, 0x80ff0000), png(4, 4, 0xff00ff00) });
		SegmentCache cache = new SegmentCache(platform, "app", 0);
		assertSame(platform, cache.platform);
		assertEquals(1, cache.indexOf("ball"));
		assertEquals(-1, cache.indexOf("none"));
		Glyph g = cache.getEntry(1);
		assertEquals(4, g.width);
		assertEquals(4, g.height);
		assertTrue(g.opaque);
		assertEquals(0xff00ff00, g.pixels[15]);
		// A second request for the same index returns the same cached Glyph.
		assertSame(g, cache.getEntry(1));
		Glyph half = cache.getEntry(0);
		// Alpha 0x80 makes the entry not opaque; pixels[3] is the last pixel of the 2 x 2.
		assertFalse(half.opaque);
		assertEquals(0x80ff0000, half.pixels[3]);
		assertNull(cache.getEntry(2));
		assertNull(cache.getEntry(-1));
		// Releasing the range 0..1 drops the cached glyph at index 1, so the next request yields a
		// new one.
		cache.releaseRange(0, 1);
		assertNotSame(g, cache.getEntry(1));
	}

	@Test
	public void undecodableImageIsNull() throws IOException {
		store("bad", new String[] { "x" }, new int[] { 2 }, new byte[][] { new byte[] { 1, 2 } });
		// Two bytes are no PNG: ImageIO fails, decodeImage returns false and the entry is null.
		assertNull(new SegmentCache(platform, "bad", 0).getEntry(0));
	}

	@Test
	public void missingStoreHoldsNothing() {
		// /none.bin is not in the map, so openResource falls back to the classpath, which has no
		// such file.
		SegmentCache cache = new SegmentCache(platform, "none", 0);
		assertNull(cache.getEntry(0));
		assertEquals(-1, cache.indexOf("ball"));
	}
}
