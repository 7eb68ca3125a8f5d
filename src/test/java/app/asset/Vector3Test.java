/*
 * Checks Vector3's static approximate magnitude and its two cross products against the engine's
 * axes, with ONE as 1.0 in 1.15 fixed point.
 */
package app.asset;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The vector forms the engine calls, in 1.15 fixed point. */
public class Vector3Test {

	static final int ONE = 32768;

	static void assertVector(int x, int y, int z, Vector3 v) {
		assertEquals("x", x, v.x);
		assertEquals("y", y, v.y);
		assertEquals("z", z, v.z);
	}

	@Test
	public void approxMagnitudeCountsTheLargestComponentWhole() {
		assertEquals(5 * ONE, Vector3.approxMagnitude(0, 0, -5 * ONE));
		// With component sizes 3, 2 and 1, the sum is 3 * ONE + 11/32 of 2 * ONE + 1/4 of ONE =
		// 98304 + 22528 + 8192 = 129024.
		assertEquals(3 * ONE + 11 * 2 * ONE / 32 + ONE / 4, Vector3.approxMagnitude(ONE, 2 * ONE, -3 * ONE));
	}

	@Test
	public void crossFollowsTheEngineAxes() {
		Vector3 x = new Vector3();
		Vector3 y = new Vector3();
		Vector3 out = new Vector3();
		x.setComponents(ONE, 0, 0);
		y.setComponents(0, ONE, 0);
		// x cross y gives +z; with the operands swapped, crossSafe gives -z.
		out.cross(x, y);
		assertVector(0, 0, ONE, out);
		out.crossSafe(y, x);
		assertVector(0, 0, -ONE, out);
	}
}
