package app.asset;

/**
 * Affine 4x3 transform in 1.15 fixed point, for row vectors: v' = v * M. Rows 0..2 hold the
 * rotation and scale, row 3 the translation (in view space m32 is the depth).
 */
public class Matrix extends FixedMath {

	public int m00, m01, m02;

	public int m10, m11, m12;

	public int m20, m21, m22;

	public int m30, m31, m32;

	/** A new matrix is the identity; the turns need the sine table. */
	public Matrix() {
		// The first matrix built fills the shared table that the turns use.
		if (sineTable == null) {
			initSineTable();
		}
		setIdentity();
	}

	public final void setIdentity() {
		m00 = m11 = m22 = 32768;
		m01 = m02 = m10 = m12 = m20 = m21 = 0;
		m30 = m31 = m32 = 0;
	}

	/** M = M * T: moves the result by (x, y, z). */
	public final void translate(int x, int y, int z) {
		m30 += x;
		m31 += y;
		m32 += z;
	}

	/** M = M * Ry(a), the turn in the x-z plane (yaw). */
	public final void rotateY(int a) {
		int c = cosine(a);
		int s = sine(a);
		int t = m00;
		// Each product reaches 2^30 and two of them overflow int, so the sums are done in long
		// before the shift.
		m00 = (int) ((long) t * c - (long) m02 * s >> 15);
		m02 = (int) ((long) t * s + (long) m02 * c >> 15);
		t = m10;
		m10 = (int) ((long) t * c - (long) m12 * s >> 15);
		m12 = (int) ((long) t * s + (long) m12 * c >> 15);
		t = m20;
		m20 = (int) ((long) t * c - (long) m22 * s >> 15);
		m22 = (int) ((long) t * s + (long) m22 * c >> 15);
		// The translation row turns too, because M * R rotates the point M has already moved.
		t = m30;
		m30 = (int) ((long) t * c - (long) m32 * s >> 15);
		m32 = (int) ((long) t * s + (long) m32 * c >> 15);
	}

	/** M = M * Rq(a), the turn in the y-z plane (pitch). */
	public final void rotateZ(int a) {
		int c = cosine(a);
		int s = sine(a);
		// This mixes columns 1 and 2 with the opposite sign to rotateY. A quarter turn (8192)
		// takes (1, 1, 0) to (1, 0, -1).
		int t = m01;
		m01 = (int) ((long) t * c + (long) m02 * s >> 15);
		m02 = (int) ((long) m02 * c - (long) t * s >> 15);
		t = m11;
		m11 = (int) ((long) t * c + (long) m12 * s >> 15);
		m12 = (int) ((long) m12 * c - (long) t * s >> 15);
		t = m21;
		m21 = (int) ((long) t * c + (long) m22 * s >> 15);
		m22 = (int) ((long) m22 * c - (long) t * s >> 15);
		t = m31;
		m31 = (int) ((long) t * c + (long) m32 * s >> 15);
		m32 = (int) ((long) m32 * c - (long) t * s >> 15);
	}

	/** this = this * b. */
	public final void multiplyBy(Matrix b) {
		// The old row is kept, because each cell of the new row reads all three old cells.
		int a0 = m00, a1 = m01, a2 = m02;
		m00 = (int) ((long) a0 * b.m00 + (long) a1 * b.m10 + (long) a2 * b.m20 >> 15);
		m01 = (int) ((long) a0 * b.m01 + (long) a1 * b.m11 + (long) a2 * b.m21 >> 15);
		m02 = (int) ((long) a0 * b.m02 + (long) a1 * b.m12 + (long) a2 * b.m22 >> 15);
		a0 = m10; a1 = m11; a2 = m12;
		m10 = (int) ((long) a0 * b.m00 + (long) a1 * b.m10 + (long) a2 * b.m20 >> 15);
		m11 = (int) ((long) a0 * b.m01 + (long) a1 * b.m11 + (long) a2 * b.m21 >> 15);
		m12 = (int) ((long) a0 * b.m02 + (long) a1 * b.m12 + (long) a2 * b.m22 >> 15);
		a0 = m20; a1 = m21; a2 = m22;
		m20 = (int) ((long) a0 * b.m00 + (long) a1 * b.m10 + (long) a2 * b.m20 >> 15);
		m21 = (int) ((long) a0 * b.m01 + (long) a1 * b.m11 + (long) a2 * b.m21 >> 15);
		m22 = (int) ((long) a0 * b.m02 + (long) a1 * b.m12 + (long) a2 * b.m22 >> 15);
		a0 = m30; a1 = m31; a2 = m32;
		// Only the translation row adds b's translation: the point is moved by this, then by b.
		m30 = (int) ((long) a0 * b.m00 + (long) a1 * b.m10 + (long) a2 * b.m20 >> 15) + b.m30;
		m31 = (int) ((long) a0 * b.m01 + (long) a1 * b.m11 + (long) a2 * b.m21 >> 15) + b.m31;
		m32 = (int) ((long) a0 * b.m02 + (long) a1 * b.m12 + (long) a2 * b.m22 >> 15) + b.m32;
	}

	public final void copyFrom(Matrix src) {
		m00 = src.m00; m01 = src.m01; m02 = src.m02;
		m10 = src.m10; m11 = src.m11; m12 = src.m12;
		m20 = src.m20; m21 = src.m21; m22 = src.m22;
		m30 = src.m30; m31 = src.m31; m32 = src.m32;
	}

	/** Sum of the twelve cells, a cheap change signature. */
	public final int sumCells() {
		// Different matrices can have the same sum, so equal sums do not prove equal matrices.
		return m00 + m01 + m02 + m10 + m11 + m12 + m20 + m21 + m22 + m30 + m31 + m32;
	}

	/** v = v * R, the rotation part only. */
	public final void transformSelf(Vector3 v) {
		// Passing the cells column by column gives v * R.
		transform(v, v, m00, m10, m20, m01, m11, m21, m02, m12, m22);
	}

	/** out = in * R transposed, the inverse rotation; out may be in. */
	public final void transformInto(Vector3 out, Vector3 in) {
		// Passing them row by row gives v * R transposed.
		transform(out, in, m00, m01, m02, m10, m11, m12, m20, m21, m22);
	}

	private static void transform(Vector3 out, Vector3 in, int a, int b, int c, int d, int e, int f,
			int g, int h, int i) {
		// All of in is read before out is written, which is what lets out be in.
		long x = in.x, y = in.y, z = in.z;
		out.setComponents((int) (x * a + y * b + z * c >> 15), (int) (x * d + y * e + z * f >> 15),
				(int) (x * g + y * h + z * i >> 15));
	}
}
