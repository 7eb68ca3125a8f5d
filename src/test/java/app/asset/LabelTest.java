/*
 * Checks that a font loads from a file the test platform serves, that labels take their size from
 * their lines and digit fields, and that a label placed on a canvas draws only inside its screen
 * rectangle.
 */
package app.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Fonts loaded from their file, and the size and digits of the labels set in them. */
public class LabelTest {

	TestPlatform platform = new TestPlatform();

	@Test
	public void fontLoadsFromItsFile() {
		BitmapFont font = platform.useFont();
		assertEquals(8, font.getLineHeight());
		assertEquals(4 * 3 + 3, font.measure("A1 B"));
		assertEquals(24 + 4, font.measure("A\tB"));
		assertEquals(0, font.measure(":"));
	}

	@Test
	public void missingOrShortFontFileFails() {
		assertFalse(new BitmapFont().load(platform, "none.bin"));
		platform.files.put("/short.bin", new byte[] { 3, 8, 6, '0' });
		assertFalse(new BitmapFont().load(platform, "short.bin"));
	}

	@Test
	public void labelTakesTheSizeOfItsLinesAndDigits() {
		platform.useFont();
		Label l = new Label("AB\nA");
		assertEquals(2 + 8, l.width);
		assertEquals(16, l.height);
		l.setText("A");
		l.setCapacity(3);
		l.setNumber(1234);
		// With a capacity of three digits, the test expects only the low three digits to survive,
		// so 1234 reads back as 234, and 98765 below as 765.
		assertEquals(234, l.getValue());
		assertEquals(2 + 4 + 3 * 4, l.width);
		l.setNumber(199);
		l.increment();
		assertEquals(200, l.getValue());
		l.decrement();
		assertEquals(199, l.getValue());
		l.setBuffer(new StringBuffer("98765"));
		assertEquals(765, l.getValue());
		l.setBuffer(null);
		assertEquals(0, l.getValue());
	}

	@Test
	public void labelDrawsIntoItsCanvasOnly() {
		platform.useFont();
		Label.setDefaultTextColor(-1);
		Canvas root = new Canvas();
		root.setPlatform(platform);
		root.setSize(40, 20);
		Label l = new Label("AA");
		l.moveTo(10, 5);
		root.appendChild(l);
		root.drawFrame();
		// The frames counter counts presents. drawFrame ran renderScene, which placed the label at
		// its offset and queued dirty rectangles through setBounds, then painted them, presented
		// once and cleared rectCount.
		assertEquals(1, platform.frames);
		assertEquals(0, root.rectCount);
		assertEquals(10, l.left);
		assertEquals(5, l.top);
		assertEquals(20, l.right);
		assertEquals(13, l.bottom);
		assertEquals(0xffffffff, root.pixels[6 * 40 + 12]);
		int outside = 0;
		for (int y = 0; y < 20; y++) {
			for (int x = 0; x < 40; x++) {
				boolean in = x >= 10 && x < 20 && y >= 5 && y < 13;
				if (!in && root.pixels[y * 40 + x] != 0) {
					outside++;
				}
			}
		}
		assertEquals(0, outside);
		// Nothing moved, so the signature still equals the hash. setBounds is not called, no
		// rectangle is queued, and Canvas.drawFrame skips platform.present because rectCount is 0.
		root.drawFrame();
		assertEquals("nothing changed, nothing to present", 1, platform.frames);
	}
}
