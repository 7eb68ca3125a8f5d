package app.asset;

/**
 * Three-dimensional vector.
 */
public class Vector3 extends FixedMath {
 
	/** Coordinate along X axis */
	public int x;
	/** Coordinate along Y axis */
	public int y;
	/** Coordinate along Z axis */
	public int z;
	
	/**
	 * Add component values from specified vector to this one.
	 * @param v Vector value to add.
	 */
	public final void add(Vector3 v) {
		addComponents(v.x, v.y, v.z);
	}

	/**
	 * Increment all three components by specified values.
	 * @param px Additional value along X axis.
	 * @param py Additional value along Y axis.
	 * @param pz Additional value along Z axis.
	 */
	public final void addComponents(int px, int py, int pz) {
		x += px;
		y += py;
		z += pz;
	}

	/**
	 * Store cross product between two vectors.
	 * @param v Left vector.
	 * @param w Right vector.
	 */
	public final void cross(Vector3 v, Vector3 w) {
		setComponents(
			mulFixed(v.y, w.z) - mulFixed(v.z, w.y),  	
			mulFixed(-v.x, w.z) + mulFixed(v.z, w.x),	
			mulFixed(v.x, w.y) - mulFixed(v.y, w.x));
	}
	
	/**
	 * Store the normalized cross product between two vectors,
	 * computed in long values to avoid overflow.
	 * @param v Left vector.
	 * @param w Right vector.
	 */
	public final void crossSafe(Vector3 v, Vector3 w) {
		long x = multiplyWide
			(v.y, w.z) - multiplyWide(v.z, w.y);  	
		long y = multiplyWide
			(-v.x, w.z) + multiplyWide(v.z, w.x);	
		long z = multiplyWide(v.x, w.y) - multiplyWide(v.y, w.x);
		
		// Halves all three together until each fits within 2^30, keeping direction: 3·2^30 becomes
		// 3·2^28 after two shifts.
		while (x < -1073741824L || x > 1073741824L || y < -1073741824L ||
	     y > 1073741824L || z < -1073741824L || z > 1073741824L) {
			x >>= 1; y >>= 1; z >>= 1;
		}
		this.x = (int)x; this.y = (int)y; this.z = (int)z;
		// Normalizing removes the scale lost by the shifts.
		normalize();
	}
	
	/**
	 * Divide each component by specified factor.
	 * @param factor Divisor.
	 */
	public final void divide(int factor) {
		setComponents(divFixed(x, factor),
					  divFixed(y, factor),
					  divFixed(z, factor));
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
		return multiplyWide(x, v.x) + multiplyWide(y, v.y) + multiplyWide(z, v.z) >> 15;
	}

	/**
	 * Multiply each component by 2 to specified degree.
	 * @param degree Shift level.
	 */
	public final void shiftLeft(int degree) {
		// Java takes degree mod 32, and bits shifted past bit 31 are lost.
		x <<= degree;
		y <<= degree;
		z <<= degree;
	}
	
	/**
	 * Obtain downscaled squared vector length.
	 * @return Fixed-point integer in signed long value.
	 */
	public final long lengthSquared() {
		// Squares are taken in long, because 65536 squared is already 2^32.
		long x = this.x;
		long sum = x * x;
		long y = this.y;
		sum += y * y;
		long z = this.z;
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
		return approxMagnitude(x, y, z);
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
		if (x < y) {
			int t = x; x = y; y = t;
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
		x += mulFixed(v.x, scale);
		y += mulFixed(v.y, scale);
		z += mulFixed(v.z, scale);
	}
	
	/**
	 * Multiply the components of this three-dimensional vector 
	 * by specified value, store back result.
	 * @param scale Scaling factor.
	 */
	public final void multiply(int scale) {
		// All three are read before any field is written.
		int vx = mulFixed(scale, this.x);
		int vy = mulFixed(scale, this.y);
		int vz = mulFixed(scale, this.z);
		setComponents(vx, vy, vz);
	}

	/** Reverse the component sign. */
	public final void negate() {
		setComponents(-x, -y, -z);
	}
	
	/** Complete transformation to unit vector. */
	public final void normalize() {
		int scale = length();
		// Lengths of 1 or less give the zero vector instead of being divided.
		if (scale > 1)
			divide(scale);
		else
			setComponents(0, 0, 0);
	}
	
	/**
	 * Assign component values from specified vector.
	 * @param v Vector to represent.
	 */
	public final void set(Vector3 v) {
		setComponents(v.x, v.y, v.z);
	}
	
	/**
	 * Assign explicit component values.
	 * @param vx Coordinate along X axis.
	 * @param vy Coordinate along Y axis.
	 * @param vz Coordinate along Z axis.
	 */
	public final void setComponents(int vx, int vy, int vz){
		this.x = vx;
		this.y = vy;
		this.z = vz;
	}
	
	/**
	 * Subtract the components of specified vector from this one.
	 * @param v Vector to subtract.
	 */
	public final void subtract(Vector3 v) {
		addComponents(-v.x, -v.y, -v.z);
	}
	
	
}
