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
	public void callerForms() {
		Vector3 v = new Vector3();
		v.setComponents(ONE, 2 * ONE, 0);
		v.addComponents(0, 0, 3 * ONE);
		assertVector(ONE, 2 * ONE, 3 * ONE, v);
		Vector3 w = new Vector3();
		w.set(v);
		w.add(v);
		w.subtract(v);
		assertVector(ONE, 2 * ONE, 3 * ONE, w);
		assertEquals(14 * ONE, v.dot(w));
		w.negate();
		assertVector(-ONE, -2 * ONE, -3 * ONE, w);
		w.scaleCopy(ONE / 2);
		assertVector(-ONE / 2, -ONE, -3 * ONE / 2, w);
		w.scale(ONE / 2);
		assertVector(-ONE, -2 * ONE, -3 * ONE, w);
		w.setComponents(3 * ONE, 0, 4 * ONE);
		assertEquals(5 * ONE, w.length());
		w.normalize();
		assertVector(3 * ONE / 5, 0, 4 * ONE / 5, w);
		w.shiftLeft(1);
		assertVector(2 * (3 * ONE / 5), 0, 2 * (4 * ONE / 5), w);
		assertEquals(ONE + 11 * ONE / 32, Vector3.approxMagnitude(-ONE, ONE, 0));
	}

	@Test
	public void crossFollowsTheEngineAxes() {
		Vector3 x = new Vector3();
		Vector3 y = new Vector3();
		Vector3 out = new Vector3();
		x.setComponents(ONE, 0, 0);
		y.setComponents(0, ONE, 0);
		out.cross(x, y);
		assertVector(0, 0, ONE, out);
		out.crossSafe(y, x);
		assertVector(0, 0, -ONE, out);
	}
}
