package app.asset;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Platform for tests: a clock that sleeping advances, resources from a map (a null entry is a
 * missing file) or the test classpath, PNG decoding through javax.imageio, records kept in memory.
 */
public class TestPlatform implements Platform {

	public int clock = 1000;

	public int frames;

	public boolean exited;

	public final Map<String, byte[]> files = new HashMap<String, byte[]>();

	public final Map<String, byte[]> records = new HashMap<String, byte[]>();

	public final List<String> sounds = new ArrayList<String>();

	public int currentTimeMillis() {
		return clock;
	}

	public void present() {
		frames++;
	}

	/**
	 * Time moves only when the game sleeps, so a run repeats frame for frame.
	 */
	public void sleep(int millis) {
		clock += millis;
	}

	public void exit() {
		exited = true;
	}

	public boolean playSound(String name, boolean b) {
		sounds.add(name);
		return true;
	}

	public boolean loadRecord(String name, byte[] b) {
		byte[] r = records.get(name);
		if (r == null) {
			return false;
		}
		// What fits is copied either way, but only an exact length returns true; a stored record
		// of another length reads as a failure.
		System.arraycopy(r, 0, b, 0, Math.min(r.length, b.length));
		return r.length == b.length;
	}

	public boolean saveRecord(String name, byte[] b) {
		// A copy is stored, so later writes to the caller's array leave the record unchanged.
		records.put(name, b.clone());
		return true;
	}

	public InputStream openResource(String name) {
		// A key mapped to null is a missing file and gives null with no classpath lookup; a key
		// not in the map falls through to the classpath.
		if (files.containsKey(name)) {
			byte[] b = files.get(name);
			return b == null ? null : new ByteArrayInputStream(b);
		}
		return getClass().getResourceAsStream(name);
	}

	/**
	 * Writes a font of the digits and 'A'..'C' as /test.bin and makes it the labels' font: space
	 * 3, line height 8, each glyph a 3 x 3 solid box in a 4 pixel advance.
	 */
	public BitmapFont useFont() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int first = '0', last = 'C';
		out.write(3);
		out.write(8);
		out.write(6);
		out.write(first);
		out.write(last);
		int glyphs = 0;
		for (int c = first; c <= last; c++) {
			// ':' to '@' lie inside the range but get no glyph, which leaves 13 shown glyphs.
			boolean shown = c <= '9' || c >= 'A';
			out.write(shown ? 6 : 0);
			if (shown) {
				out.write(4);
				glyphs++;
			}
		}
		out.write(glyphs * 6);
		for (int i = 0; i < glyphs * 3; i++) {
			out.write(3 << 4 | 15);
			out.write(1 << 4);
		}
		files.put("/test.bin", out.toByteArray());
		BitmapFont font = new BitmapFont();
		font.load(this, "test.bin");
		Label.setFont(font);
		return font;
	}

	public boolean decodeImage(byte[] b, int offset, int len, int width, int height, int[] data,
			int stride) {
		// ImageIO.read gives null for bytes it cannot read; the NullPointerException that follows,
		// like any other failure, returns false.
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(b, offset, len));
			image.getRGB(0, 0, width, height, data, stride, width);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
