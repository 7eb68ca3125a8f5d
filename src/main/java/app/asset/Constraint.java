package app.asset;

/**
 * Orientation of a rolling ball as a unit quaternion (w, x, y, z) in 1.15 fixed point.
 */
public class Constraint extends FixedMath {

	int w = 32768, x, y, z;

	/**
	 * this = k * (0, o) * q with k = -pi / 2: the rate of change of q when o times pi is the
	 * angular velocity. The sign turns the rotation into the engine's left-handed axes, so that a
	 * ball rolls forward.
	 */
	final void setRate(Constraint q, Vector3 o) {
		int ox = o.x, oy = o.y, oz = o.z;
		// -pi / 2 in 1.15: 1.5708 * 32768 is about 51472.
		int k = -51472;
		w = mulFixed(k, -(mulFixed(ox, q.x) + mulFixed(oy, q.y) + mulFixed(oz, q.z)));
		x = mulFixed(k, mulFixed(ox, q.w) + mulFixed(oy, q.z) - mulFixed(oz, q.y));
		y = mulFixed(k, mulFixed(oy, q.w) + mulFixed(oz, q.x) - mulFixed(ox, q.z));
		z = mulFixed(k, mulFixed(oz, q.w) + mulFixed(ox, q.y) - mulFixed(oy, q.x));
	}

	/**
	 * dt is 1.15, so 16384 halves each component.
	 */
	final void scale(int dt) {
		w = mulFixed(w, dt);
		x = mulFixed(x, dt);
		y = mulFixed(y, dt);
		z = mulFixed(z, dt);
	}

	final void add(Constraint d) {
		w += d.w;
		x += d.x;
		y += d.y;
		z += d.z;
	}

	/** Brings the quaternion back to unit length; a vanished one restarts at the identity. */
	final void normalize() {
		// Four squares of up to 2^30 each can sum past int, hence the long arithmetic.
		int len = sqrt((long) w * w + (long) x * x + (long) y * y + (long) z * z >> 15);
		// A length of 1 or less is too small to divide by, so the identity is used instead.
		if (len > 1) {
			w = divFixed(w, len);
			x = divFixed(x, len);
			y = divFixed(y, len);
			z = divFixed(z, len);
		} else {
			w = 32768;
			x = y = z = 0;
		}
	}

	/** Writes the rotation into the body's matrix, transposed for row vectors. */
	final void applyTo(Body b) {
		int xx = mulFixed(x, x), yy = mulFixed(y, y), zz = mulFixed(z, z);
		int xy = mulFixed(x, y), xz = mulFixed(x, z), yz = mulFixed(y, z);
		int wx = mulFixed(w, x), wy = mulFixed(w, y), wz = mulFixed(w, z);
		// These are the unit-quaternion rotation terms. The << 1 supplies the factor 2.
		b.m00 = 32768 - (yy + zz << 1);
		b.m10 = xy - wz << 1;
		b.m20 = xz + wy << 1;
		b.m01 = xy + wz << 1;
		b.m11 = 32768 - (xx + zz << 1);
		b.m21 = yz - wx << 1;
		b.m02 = xz - wy << 1;
		b.m12 = yz + wx << 1;
		b.m22 = 32768 - (xx + yy << 1);
	}
}
