package app.asset;

/**
 * Three-dimensional vector.
 */
public class Vector3 extends FixedMath {
 
	/** Coordinate along X axis */
	public int vx;
	/** Coordinate along Y axis */
	public int vy;
	/** Coordinate along Z axis */
	public int vz;
	
	/**
	 * Add component values from specified vector to this one.
	 * @param v Vector value to add.
	 */
	public final void add(Vector3 v) {
		addComponents(v.vx, v.vy, v.vz);
	}

	/**
	 * Increment all three components by specified values.
	 * @param px Additional value along X axis.
	 * @param py Additional value along Y axis.
	 * @param pz Additional value along Z axis.
	 */
	public final void addComponents(int px, int py, int pz) {
		vx += px;
		vy += py;
		vz += pz;
	}

	/**
	 * Store cross product between two vectors.
	 * @param v Left vector.
	 * @param w Right vector.
	 */
	public final void cross(Vector3 v, Vector3 w) {
		setComponents(
			mulFixed(v.vy, w.vz) - mulFixed(v.vz, w.vy),  	
			mulFixed(-v.vx, w.vz) + mulFixed(v.vz, w.vx),	
			mulFixed(v.vx, w.vy) - mulFixed(v.vy, w.vx));
	}
	
	/**
	 * Store the normalized cross product between two vectors,
	 * computed in long values to avoid overflow.
	 * @param v Left vector.
	 * @param w Right vector.
	 */
	public final void crossSafe(Vector3 v, Vector3 w) {
		long x = FX
			(v.vy, w.vz) - FX(v.vz, w.vy);  	
		long y = FX
			(-v.vx, w.vz) + FX(v.vz, w.vx);	
		long z = FX(v.vx, w.vy) - FX(v.vy, w.vx);
		
		// Halves all three together until each fits within 2^30, keeping direction: 3·2^30 becomes
		// 3·2^28 after two shifts.
		while (x < -1073741824L || x > 1073741824L || y < -1073741824L ||
	     y > 1073741824L || z < -1073741824L || z > 1073741824L) {
			x >>= 1; y >>= 1; z >>= 1;
		}
		vx = (int)x; vy = (int)y; vz = (int)z;
		// Normalizing removes the scale lost by the shifts.
		normalize();
	}
	
	/**
	 * Divide each component by specified factor.
	 * @param factor Divisor.
	 */
	public final void scale(int factor) {
		setComponents(divFixed(vx, factor),
					  divFixed(vy, factor),
					  divFixed(vz, factor));
	}
	
	/**
	 * Obtain dot product with another three-dimensional vector.
	 * @param v Other three-dimensional vector.
	 * @return Value of dot product.
	 */
	public final int dot(Vector3 v) {
		return toInt(dotScaled(v));
	}
	
	/**
	 * Obtain downscaled dot product with another vector.
	 * @param v Other three-dimensional vector.
	 * @return Fixed-point integer in long signed value.
	 */
	public final long dotScaled(Vector3 v) {
		// The shift applies to the whole sum, since + binds tighter than >>.
		return FX(vx, v.vx) + FX(vy, v.vy) + FX(vz, v.vz) >> 15;
	}

	/**
	 * Multiply each component by 2 to specified degree.
	 * @param degree Shift level.
	 */
	public final void shiftLeft(int degree) {
		// Java takes degree mod 32, and bits shifted past bit 31 are lost.
		vx <<= degree;
		vy <<= degree;
		vz <<= degree;
	}
	
	/**
	 * Obtain downscaled squared vector length.
	 * @return Fixed-point integer in signed long value.
	 */
	public final long lengthSquared() {
		// Squares are taken in long, because 65536 squared is already 2^32.
		long x = vx;
		long sum = x * x;
		long y = vy;
		sum += y * y;
		long z = vz;
		// 32768 squared is 2^30; shifting by 15 brings it back to 32768.
		return sum + z * z >> 15;
	}

	/**
	 * Obtain vector length.
	 * @return Fixed-point integer.
	 */
	public final int length() {
		return sqrt(lengthSquared());
	}

	/**
	 * Approximate vector length.
	 * @return Value in fixed-point format. 
	 */
	public final int approxLength() {
		return approxMagnitude(vx, vy, vz);
	}

	/**
	 * Approximate the magnitude of a three-component vector.
	 * @param x First coordinate.
	 * @param y Second coordinate.
	 * @param z Final coordinate.
	 * @return Value approximating superimposed magnitudes.
	 */
	public static final int approxMagnitude(int x, int y, int z) {
		// Reduce coordinates to positive form
		if (x < 0) x = -x;
		if (y < 0) y = -y;
		if (z < 0) z = -z;
		// Swap pairs so that larger values come first
		if (x < y) {
			int t = x; x = y; y = t;
		}
		if (y < z) {
			int t = y; y = z; z = t;
		}
		if (x < z) {
			int t = x; x = z; z = t;
		}
		// x + 11/32 y + z/4; for (32768, 32768, 0) this gives 32768 + 11264 = 44032.
		int minor = y * 11 >> 5;
		// Recomputes in long when the int product wraps negative.
		if (minor < 0) minor = (int)(y * 11L >> 5);
		return x + minor + (z >> 2);
	}
	
	/**
	 * Add components of another vector multiplied by scalar magnitude.
	 * @param v Vector to multiply and add.
	 * @param scale Scaling factor.
	 */
	public final void addScaled(Vector3 v, int scale) {
		vx += mulFixed(v.vx, scale);
		vy += mulFixed(v.vy, scale);
		vz += mulFixed(v.vz, scale);
	}
	
	/**
	 * Multiply the components of this three-dimensional vector 
	 * by specified value, store back result.
	 * @param scale Scaling factor.
	 */
	public final void scaleCopy(int scale) {
		// All three are read before any field is written.
		int vx = mulFixed(scale, this.vx);
		int vy = mulFixed(scale, this.vy);
		int vz = mulFixed(scale, this.vz);
		setComponents(vx, vy, vz);
	}

	/** Reverse the component sign. */
	public final void negate() {
		setComponents(-vx, -vy, -vz);
	}
	
	/** Complete transformation to unit vector. */
	public final void normalize() {
		int scale = length();
		// Lengths of 1 or less give the zero vector instead of being divided.
		if (scale > 1)
			scale(scale);
		else
			setComponents(0, 0, 0);
	}
	
	/**
	 * Assign component values from specified vector.
	 * @param v Vector to represent.
	 */
	public final void set(Vector3 v) {
		setComponents(v.vx, v.vy, v.vz);
	}
	
	/**
	 * Assign explicit component values.
	 * @param vx Coordinate along X axis.
	 * @param vy Coordinate along Y axis.
	 * @param vz Coordinate along Z axis.
	 */
	public final void setComponents(int vx, int vy, int vz){
		this.vx = vx;
		this.vy = vy;
		this.vz = vz;
	}
	
	/**
	 * Subtract the components of specified vector from this one.
	 * @param v Vector to subtract.
	 */
	public final void subtract(Vector3 v) {
		addComponents(-v.vx, -v.vy, -v.vz);
	}
	
	
}
