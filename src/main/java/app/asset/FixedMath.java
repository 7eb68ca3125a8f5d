/*
 * Integer math with 15 fractional bits (32768 is 1.0), a byte-counting allocation budget, a
 * table-driven sine and inverse sine, a Newton square root and an additive byte random generator.
 * initSineTable must run before sine, cosine, angleOf or inverseSine read sineTable.
 */
package app.asset;

public class FixedMath {

	/**
	 * Counts down by each array's byte size in the new*Array helpers; refundArray adds int arrays
	 * back.
	 */
	public static int allocBudget;

	static final void spendBudget(int i) {
		allocBudget -= i;
	}

	static final byte[] newByteArray(int i) {
		spendBudget(i);
		return new byte[i];
	}

	static final short[] newShortArray(int i) {
		spendBudget(i << 1);
		return new short[i];
	}

	static final int[] newIntArray(int i) {
		spendBudget(i << 2);
		return new int[i];
	}

	// Blends the RGB channels by amt (32768 = fully c2); the result is always opaque.
	public static final int lerpColor(int c1, int c2, int amt) {
		if (c1 == c2) {
			return c1;
		}
		int r1 = c1 >> 16 & 255;
		int g1 = c1 >> 8 & 255;
		int b1 = c1 & 255;
		int r2 = c2 >> 16 & 255;
		int g2 = c2 >> 8 & 255;
		int b2 = c2 & 255;
		int r = r1 + ((r2 - r1) * amt >> 15);
		int g = g1 + ((g2 - g1) * amt >> 15);
		int b = b1 + ((b2 - b1) * amt >> 15);

		return -16777216 + (r << 16) + (g << 8) + b;
	}

	public static final void refundArray(int[] a) {
		allocBudget += a.length << 2;
	}

	public static final void logMessage(String s) {
	}

	public static final int cosine(int angle) {
		return sine(angle + 8192);
	}

	public static final int hypot(int a, int b) {
		// Both squares are summed as long and shifted back to 15 fractional bits before the root,
		// so hypot(32768, 0) is 32768.
		return sqrt((long) a * a + (long) b * b >> 15);
	}

	public static final int divFixed(int a, int b) {
		// Shifts a up by 15 in a long before dividing, so divFixed(32768, 65536) is 16384; a b of
		// 0 throws ArithmeticException.
		return (int) (((long) a << 15) / b);
	}

	public static final int reciprocal(int r) {
		return 1073741824 / r;
	}

	public static final int reciprocalWide(int r) {
		return (int) ((1L << 45) / r);
	}

	public static final void touch() {
	}

	public static final long multiplyWide(int a, int b) {
		return (long) a * b;
	}

	public static final int toInt(long l) {
		return (int) l;
	}

	public static final int mulFixed(int a, int b) {
		return (int) ((long) a * b >> 15);
	}

	// start Random

	static byte[] randomState;

	static int randIndexA;

	static int randIndexB;

	/**
	 * Each call adds the byte at randIndexA into the byte at randIndexB. Both indices walk down
	 * and wrap, and the result is that byte shifted by 7, in 0..32640, below 1.0. The first call
	 * seeds 54 bytes and runs 54 to 85 warm-up calls, depending on the clock.
	 */
	public static final int nextRandom() {
		if (randomState == null) {
			randomState = new byte[54];
			int i = randomState.length - 1;
			for (int k = 0; k < randomState.length; k++) {
				i += 21;
				randomState[k] = (byte) i;
			}
			randIndexA = 23;
			randIndexB = 54;
			for (int k = randomState.length
					+ ((int) System.currentTimeMillis() & 31); k-- > 0;) {
				nextRandom();
			}
		}

		if (randIndexA == 0) {
			randIndexA = randomState.length - 1;
		} else {
			--randIndexA;
		}

		if (randIndexB == 0) {
			randIndexB = randomState.length - 1;
		} else {
			--randIndexB;
		}

		randomState[randIndexB] += randomState[randIndexA];

		return (randomState[randIndexB] & 255) << 7;
	}

	public static final int randomRange(int lo, int hi) {
		// hi - lo + 1 times a value below 1.0 gives lo..hi inclusive: randomRange(1, 6) peaks at 1
		// + (32640 * 6 >> 15) = 6.
		return lo + mulFixed(nextRandom(), hi - lo + 1);
	}

	public static short[] sineTable;

	public static int[] scratchInts;

	// 8192 is a quarter turn; the table holds one quadrant.
	public static final int sine(int angle) {
		// Bit 8192 mirrors the index within the quadrant and bit 16384 negates; angle 10000 reads
		// sineTable[8192 - 1808] and stays positive.
		int index = angle & 8191;

		if ((angle & 8192) != 0) {
			index = 8192 - index;
		}

		int r = sineTable[index];

		if ((angle & 16384) != 0) {
			r = -r;
		}

		return r;
	}

	/**
	 * Angle whose sine is x / |(x, y)|, with y < 0 mirrored into the far half; the zero vector
	 * gives 0.
	 */
	public final int angleOf(int x, int y) {
		int h = sqrt(((long) y * y + (long) x * x >> 15));
		if (h == 0) {
			return 0;
		}
		int a = inverseSine(divFixed(x, h));
		if (y < 0) {
			if (a >= 0) {
				a = 16384 - a;
			} else {
				a = -16384 - a;
			}
		}
		return a;
	}

	public final int inverseSine(int s) {
		boolean neg = s < 0;
		if (neg) {
			s = -s;
		}
		if (s < 32768) {
			// binary search of the sine table
			int l = 0;
			int h = sineTable.length - 1;
			short d = (short) s;
			for (;;) {
				// When the search closes without an exact match, l is returned as the nearest
				// index.
				if (h <= l) {
					if (neg) {
						l = -l;
					}
					return l;
				}
				int m = l + h >> 1;
				int k = d - sineTable[m];
				if (k > 0) {
					l = m + 1;
				} else if (k < 0) {
					h = m - 1;
				} else {
					if (neg) {
						m = -m;
					}
					return m;
				}
			}
		}
		if (neg) {
			return -8192;
		} else {
			return 8192;
		}
	}

	/**
	 * Newton iteration on s << 15, stopping once a step shrinks by under 4, so sqrt(131072) is
	 * 65536. A negative input uses its magnitude.
	 */
	public static final int sqrt(long s) {
		if (s == 0) {
			return 0;
		} else if (s < 0) {
			s = -s;
		}
		long x = s + 32768 >> 1;
		long y = s << 15;
		for (;;) {
			long res = x + y / x >> 1;
			if (x - res < 4) {
				return (int) res;
			}
			x = res;
		}
	}

	public static final void initSineTable() {
		short[] a = newShortArray(8193);
		final boolean PRECALC_SINE = 1 != 0;
		if (PRECALC_SINE) {
			for (int i = 1; i < 8192; ++i) {
				a[i] = (short) computeSine(i);
			}
			// Entry 0 stays 0 and the last entry is pinned to the largest short.
			a[8192] = 32767;
		}
		sineTable = a;
	}

	static final int[] cordicAngles = { 32768, 19344, 10220, 5188, 2604, 1303,
			651, 325, 162, 81, 40, 20, 10, 5, 2, 1, };

	// CORDIC rotation; 19898 is the start vector scaled by the CORDIC gain.
	static final int computeSine(int index) {
		int target = index << 3;
		int x = 19898;
		int y = 0;
		int a = 0;
		for (int i = 0; i < cordicAngles.length; ++i) {
			// Each step rotates by plus or minus cordicAngles[i] toward target; y ends as the
			// sine, clamped to fit a short.
			int d = target > a ? 1 : -1;
			int x1 = x - d * (y >> i);
			y = d * (x >> i) + y;
			x = x1;
			a += d * cordicAngles[i];
		}
		if (y > 32767) {
			y = 32767;
		}
		return y;
	}

}
