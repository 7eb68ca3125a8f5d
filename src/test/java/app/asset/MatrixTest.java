/*
 * Checks Matrix turns, products and copies in 1.15 fixed point, where ONE is 32768.
 */
package app.asset;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Row-vector transforms: v' = v * M, translation in the last row. */
public class MatrixTest {

	static final int ONE = 32768;

	static void assertNear(String what, int expected, int actual) {
		// The int arguments widen to the double overload with a delta, so up to 64/32768 of a unit
		// of rounding is accepted.
		assertEquals(what, expected, actual, 64);
	}

	@Test
	public void yawTurnsForwardToSineAndCosine() {
		int yaw = 3000;
		Matrix m = new Matrix();
		m.rotateY(yaw);
		Vector3 v = new Vector3();
		v.setComponents(0, 0, ONE);
		// transformInto applies the transposed rotation; transformSelf then applies the rotation
		// itself and returns v to (0, 0, ONE).
		m.transformInto(v, v);
		assertNear("x", FixedMath.sine(yaw), v.x);
		assertEquals(0, v.y);
		assertNear("z", FixedMath.cosine(yaw), v.z);
		m.transformSelf(v);
		assertNear("back to x", 0, v.x);
		assertNear("back to z", ONE, v.z);
	}

	@Test
	public void pitchActsInTheYZPlane() {
		Matrix m = new Matrix();
		m.rotateZ(8192);
		Vector3 v = new Vector3();
		v.setComponents(ONE, ONE, 0);
		m.transformSelf(v);
		assertNear("x stays", ONE, v.x);
		assertNear("y", 0, v.y);
		assertNear("z", -ONE, v.z);
	}

	@Test
	public void productAppliesTheLeftFactorFirst() {
		Matrix a = new Matrix();
		a.translate(ONE, 0, 0);
		Matrix b = new Matrix();
		b.rotateY(8192);
		b.translate(0, 0, 5 * ONE);
		a.multiplyBy(b);
		// (1, 0, 0) turned a quarter about y is (0, 0, 1), then moved by 5 along z
		assertNear("x", 0, a.m30);
		assertNear("z", 6 * ONE, a.m32);
		Matrix c = new Matrix();
		c.copyFrom(a);
		// copyFrom copies all twelve cells, so both sums match.
		assertEquals(a.sumCells(), c.sumCells());
	}
}
