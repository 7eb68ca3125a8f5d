/*
 * Builds a model file in memory with two materials and one square model, plus a store holding one
 * 4 x 4 texture, and loads both through Model.load before each test. The tests then check lookup
 * and reset, the square's normals, a software-rendered frame of the square and a resize that is
 * undone before the next frame. The model bytes go into TestPlatform.files under /p3d.bin and the
 * images under /app.bin, where the loaders open them by the names passed. Model is queried through
 * static methods, so each test sees what the @Before method loaded.
 */
package app.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/** A model file with one square facing -z, loaded, lit and drawn by the renderer. */
public class ModelTest {

	/**
	 * The square below spans one INCH, from -16384 to 16384, and its radius is asserted equal to
	 * INCH.
	 */
	static final int INCH = 32768;

	TestPlatform platform = new TestPlatform();

	/**
	 * Writes a 16-bit length, then one byte per char, since writeBytes drops each char's high
	 * byte; an empty string is just the length 0.
	 */
	static void text(DataOutputStream out, String s) throws IOException {
		out.writeShort(s.length());
		out.writeBytes(s);
	}

	@Before
	public void load() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(2);
		text(out, "red");
		text(out, "");
		out.writeInt(0xff0000);
		text(out, "skin");
		text(out, "tex");
		out.writeByte(1);
		out.writeByte(0);
		text(out, "quad");
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(INCH);
		out.writeShort(12);
		// Five rows of twelve shorts. The first two rows give the corners (-16384,-16384),
		// (16384,-16384), (16384,16384) and (-16384,16384), the third puts all four at 0, and the
		// loop pads slots 4 to 11 of each row with zeros.
		short[][] columns = { { -16384, 16384, 16384, -16384 }, { -16384, -16384, 16384, 16384 },
				{ 0, 0, 0, 0 }, { 0, 511, 511, 0 }, { 0, 0, 511, 511 } };
		for (short[] column : columns) {
			for (int i = 0; i < 12; i++) {
				out.writeShort(i < 4 ? column[i] : 0);
			}
		}
		out.writeShort(0);
		out.writeShort(2);
		short[] faces = { 0, 0, 1, 2, 2, 3 };
		for (short f : faces) {
			out.writeShort(f);
		}
		out.writeByte(0);
		out.writeByte(0);
		out.writeShort(0);
		// Model.load below opens /p3d.bin for the name p3d.
		platform.files.put("/p3d.bin", bytes.toByteArray());
		SegmentCacheTest images = new SegmentCacheTest();
		images.platform = platform;
		// Texture tex is an opaque grey 4 x 4 PNG, so it is asserted to have sizeBits 2 (4 = 1 <<
		// 2) and no alpha blending.
		images.store("app", new String[] { "tex" }, new int[] { 4 },
				new byte[][] { SegmentCacheTest.png(4, 4, 0xff808080) });
		Model.load("p3d", new SegmentCache(platform, "app", 0));
	}

	@Test
	public void loadsMaterialsAndModels() {
		assertEquals(0xff0000, Model.findMaterial("red").color);
		assertNull(Model.findMaterial("red").texture);
		Material skin = Model.findMaterial("skin");
		assertTrue(skin.flatNormals);
		assertEquals(4, skin.texture.width);
		assertEquals(2, skin.texture.sizeBits);
		assertFalse("an opaque image is not alpha-blended", skin.texture.alphaBlend);
		Model quad = Model.findModel("quad");
		assertEquals(4, quad.vertexCount);
		assertEquals(INCH, quad.radius);
		assertEquals(2, quad.firstVertices.length);
		assertNull(Model.findModel("cube"));
		assertNotNull(Model.findMaterial("red"));
		// After reset, a find returns null until load runs again.
		Model.reset();
		assertNull(Model.findMaterial("red"));
	}

	@Test
	public void faceNormalsPointAtTheSideTheyAreSeenFrom() {
		Model quad = Model.findModel("quad");
		quad.buildNormals();
		for (int i = 0; i < 4; i++) {
			assertEquals(0, quad.normalX[i]);
			assertEquals(0, quad.normalY[i]);
			// A unit normal along -z in 1.15 fixed point is -32767 or -32768, and the delta of 1
			// admits both.
			assertEquals(-32767, quad.normalZ[i], 1);
		}
	}

	@Test
	public void rendererDrawsWhatItLooksAtInTheMiddle() {
		SoftwareRenderer view = new SoftwareRenderer();
		view.setSize(64, 48);
		Painter quad = view.load("quad");
		assertSame(Model.findModel("quad"), quad.model);
		view.appendChild(quad);
		// Places the camera 20 inches from the origin at this yaw and pitch. across is the
		// horizontal part, distance times cos(pitch), which sine and cosine of yaw split into x
		// and z, negated so the view faces back at the square.
		int yaw = 2000, pitch = 1500, distance = 20 * INCH;
		int across = FixedMath.mulFixed(distance, FixedMath.cosine(pitch));
		view.yaw = yaw;
		view.pitch = pitch;
		view.posX = -FixedMath.mulFixed(across, FixedMath.sine(yaw));
		view.posY = FixedMath.mulFixed(distance, FixedMath.sine(pitch));
		view.posZ = -FixedMath.mulFixed(across, FixedMath.cosine(yaw));
		view.drawFrame();
		assertTrue(view.dirty);
		// Index 24 * 64 + 32 is row 24, column 32, the middle of the 64 x 48 frame; red must
		// exceed 64 while green and blue are 0.
		int centre = view.pixels[24 * 64 + 32];
		assertTrue("red in the middle: " + Integer.toHexString(centre),
				(centre >> 16 & 255) > 64 && (centre & 0xffff) == 0);
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 64; x++) {
				boolean inside = x >= quad.left && x < quad.right && y >= quad.top && y < quad.bottom;
				// Any pixel outside the painter's box, left..right by top..bottom, must still be
				// 0.
				assertTrue("unchanged outside the model", inside || view.pixels[y * 64 + x] == 0);
			}
		}
		// From 20 inches away the square covers less than half of the 64-pixel width.
		assertTrue(quad.right - quad.left < 32);
	}

	@Test
	public void aResizeTakenBackBeforeTheNextFrameKeepsTheSize() {
		SoftwareRenderer view = new SoftwareRenderer();
		view.setSize(64, 48);
		view.setSize(48, 64);
		view.setSize(64, 48);
		// Of the three sizes set, only the last counts once the viewport is updated, so the width
		// is 64.
		view.updateViewport();
		assertEquals(64, view.width);
	}
}
