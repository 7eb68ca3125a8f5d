package app.pool;

import app.asset.Body;
import app.asset.Material;
import app.asset.Model;
import app.asset.Vector3;

/**
 * Ball body that clips motion against the table outline and the bed height, and against other
 * bodies.
 */
public class PoolTable extends Body {

	int[] texturePixels;
	boolean hitCushion;
	static Material ballMaterial;
	/**
	 * Closed outline of the table in fixed point as x,z pairs; the last pair joins back to the
	 * first.
	 */
	static final int[] OUTLINE = { -675020, 1536000, 675020, 1536000, 819200, 1667072, 913408, 1605632, 749568,
			1454899, 749568, 94208, 921600, 36864, 922112, -36864, 749568, -94208, 749568, -1454899, 913408, -1605632,
			819200, -1667072, 675020, -1536000, -675020, -1536000, -819200, -1667072, -913408, -1605632, -749568,
			-1454899, -749568, -94208, -921600, -36864, -922112, 36864, -749568, 94208, -749568, 1454899, -913408,
			1605632, -819200, 1667072 };
	/**
	 * Edge normals built once and shared by every instance, stored at the same index as each
	 * edge's end point.
	 */
	static int[] edgeNormals;

	{
		radius = 0x9000;
		rollRate = 0x40000000 / mulFixed(205886, 0x9000);
	}

	public PoolTable() {
		if (edgeNormals == null) {
			int length = OUTLINE.length;
			edgeNormals = new int[length];
			// Start from the last point so the first edge is the closing edge from the last point
			// to the first.
			int prevX = OUTLINE[length - 2];
			int prevY = OUTLINE[length - 1];
			int i = 0;
			while (i < length) {
				int x = OUTLINE[i];
				int y = OUTLINE[i + 1];
				int directionX = x - prevX;
				int directionY = y - prevY;
				// Each entry is the normal of the edge ending at this point: the sine of its
				// direction and the negated cosine.
				int angle = angleOf(directionY, directionX);
				edgeNormals[i++] = sine(angle);
				edgeNormals[i++] = -cosine(angle);
				prevX = x;
				prevY = y;
			}
		}
	}

	public final int limitStep(int step) {
		int colliding = 0;
		// set when the ball is beyond the cushions or in a pocket mouth
		int offTable = 0;
		int positionX = posX;
		int positionZ = posZ;
		// Only near or past the cushion lines is the outline tested, so balls in the open middle
		// skip the edge loop.
		if (positionX < -0xb7000 || positionX > 0xb7000 || positionZ < -0x177000 || positionZ > 0x177000) {
			// The edge test uses the swept segment from the position saved before the step to the
			// current position.
			int lastX = savedPosition.x;
			int lastZ = savedPosition.z;
			int currentX = positionX;
			int currentZ = positionZ;
			int directionX = currentX - lastX;
			int directionZ = currentZ - lastZ;
			int[] points = OUTLINE;
			int pointCount = points.length;
			int pointX = points[pointCount - 2];
			int pointZ = points[pointCount - 1];
			for (int i = 0; i < pointCount; i += 2) {
				int nextX = points[i];
				int nextZ = points[i + 1];
				// A parallel or out-of-range edge yields a negative sentinel, which fails the
				// range check below.
				int segmentTime = segmentHit(lastX, lastZ, currentX, currentZ, pointX, pointZ, nextX, nextZ);
				if (segmentTime >= 0 && segmentTime <= 0x8000) {
					int edgeNormalX = edgeNormals[i];
					int edgeNormalY = edgeNormals[i + 1];
					int restitution = 0x6ccc;
					// Axis-aligned cushions have one zero normal component; diagonal pocket jaws
					// get the smaller restitution.
					if (edgeNormalX != 0 && edgeNormalY != 0) {
						restitution = 0x1999;
					}
					if (bounce(edgeNormalX, 0, edgeNormalY, restitution, 163)) {
						colliding = 1;
						// Only straight cushion hits raise the flag, not the jaws.
						if (restitution == 0x6ccc) {
							hitCushion = true;
						}
						// Keep only the part of the motion after the hit time, then move back by
						// it.
						directionX = mulFixed(0x8000 - segmentTime, directionX);
						directionZ = mulFixed(0x8000 - segmentTime, directionZ);
						int speed = mulFixed(directionX, directionX) + mulFixed(directionZ, directionZ);
						// On a fast hit, shorten the step to the hit time. The result is at least
						// 1 so the caller always advances.
						if (speed > 2048) {
							int hitStep = mulFixed(segmentTime, step);
							if (hitStep == 0) {
								hitStep = 1;
							}
							if (hitStep < step) {
								return hitStep;
							}
						}
						posX -= directionX;
						posZ -= directionZ;
					}
				}
				pointX = nextX;
				pointZ = nextZ;
			}
			// The outer bounds are 0x10000 beyond the cushion lines; past them the ball counts as
			// off the table.
			if (positionX < -0xc7000 || positionX > 0xc7000 || positionZ > 0x187000 || positionZ < -0x187000) {
				offTable = 1;
			}
			// Pocket mouths are tested only when nothing was hit this step: the end gaps, then the
			// side gaps above and below the middle.
			if (offTable == 0 && colliding == 0) {
				if (positionX > -675020 && positionX < 675020 && (positionZ < -1601536 || positionZ > 1601536)) {
					offTable = 1;
				} else if (positionZ < 1454899 && positionZ > 94208 && (positionX < -815104 || positionX > 815104)) {
					offTable = 1;
				} else if (positionZ > -1454899 && positionZ < -94208 && (positionX < -815104 || positionX > 815104)) {
					offTable = 1;
				}
			}
		}
		int heightGap = 0xb000 - posY;
		// The bed is at 0xb000. A ball above it that has not reached it gets a shortened step when
		// it is falling fast or dropping from high.
		if (offTable == 0 && heightGap > 0 && bounce(0, 0x8000, 0, 0x6666, 327)) {
			if (heightGap > 0x2000 || velocity.y >= 0x30000) {
				int verticalSpeed = savedPosition.y - posY;
				if (verticalSpeed > heightGap) {
					return divFixed(mulFixed(step, verticalSpeed - heightGap), verticalSpeed);
				}
			}
			// Pin just under the bed height so the gap stays positive for the next test.
			posY = 0xafff;
			velocity.y = -1;
		}
		return step;
	}

	/**
	 * Solves a quadratic in step time for when the two bodies reach a fixed squared distance under
	 * their relative velocity.
	 */
	public final int limitStepWith(Body other, int step) {
		Vector3 from1 = this.savedPosition;
		Vector3 from2 = other.savedPosition;
		int relX = from1.x - from2.x;
		int relZ = from1.z - from2.z;
		int relY = from1.y - from2.y;
		scratchA.setComponents(relX, relY, relZ);
		Vector3 sum = scratchB;
		sum.set(this.velocity);
		sum.subtract(other.velocity);
		long denom = sum.dot(sum);
		if (denom == 0L) {
			return step;
		}
		long pp = scratchA.dot(sum);
		// The constant is the squared contact distance, so a root is where the relative distance
		// reaches it under the relative velocity.
		long relDotRel = scratchA.dot(scratchA) - 0x28800L;
		// Discriminant of a*t^2 + 2*pp*t + c, with the shifts rescaling the long products. A
		// negative value means no approach.
		long discriminantSq = ((pp << 1) * (pp << 1) - ((denom << 2) * relDotRel)) >> 15;
		if (discriminantSq < 0L) {
			return step;
		}
		if (denom >> 14 == 0L) {
			return step;
		}
		int q = sqrt(discriminantSq);
		int t = toInt((-(pp << 1) - q) / (denom >> 14));
		if (t > step) {
			return step;
		}
		if (t < 0) {
			int tPlus = toInt((-(pp << 1) + q) / (denom >> 14));
			if (tPlus < 0) {
				return step;
			}
		} else if (t < step && t != step - 1 && t != step - 2) {
			// At t = 0 the bodies touch now: one time unit brings them to contact, where the
			// push below applies.
			return t != 0 ? t : 1;
		}
		int dx = this.posX - other.posX;
		int dy = this.posY - other.posY;
		int dz = this.posZ - other.posZ;
		scratch.setComponents(dx, dy, dz);
		// Apart by more than the squared contact distance 0x28800 and a little play, the bodies are
		// left alone.
		if (scratch.lengthSquared() > 0x29000) {
			return step;
		}
		scratch.normalize();
		t = sum.dot(scratch);
		// A negative projection means the relative velocity pushes the bodies together; each gets
		// the correction, opposite in sign for each.
		if (t < 0) {
			this.hitBall = true;
			other.hitBall = true;
			int separation = -mulFixed(0x10000, t) >> 1;
			scratchA.set(scratch);
			scratchA.multiply(separation);
			this.velocity.add(scratchA);
			other.velocity.subtract(scratchA);
		}
		return step;
	}

	static int lastT, lastDx, lastDy;

	/**
	 * Squared distance from the point to the segment. Returns Integer.MAX_VALUE when the segment
	 * has no length or the foot falls outside 0..0x8000. The foot and offset are left in the
	 * statics.
	 */
	static final int squaredDistanceToSegment(int pointX, int pointY, int originX, int originY, int targetX, int targetY) {
		int dx = targetX - originX;
		int dy = targetY - originY;
		int lengthSq = mulFixed(dx, dx) + mulFixed(dy, dy);
		if (lengthSq == 0) {
			return Integer.MAX_VALUE;
		}
		int invLengthSq = reciprocal(lengthSq);
		int t = mulFixed(mulFixed(pointX - originX, dx) + mulFixed(pointY - originY, dy), invLengthSq);
		if (t < 0 || t > 0x8000) {
			return Integer.MAX_VALUE;
		}
		lastT = t;
		int hitX = originX + mulFixed(t, dx);
		int hitY = originY + mulFixed(t, dy);
		int outX = hitX - pointX;
		int outY = hitY - pointY;
		lastDx = outX;
		lastDy = outY;
		return mulFixed(outX, outX) + mulFixed(outY, outY);
	}

	/**
	 * Line intersection. Returns the parameter along the first segment once the second segment's
	 * parameter lies in 0..0x8000. Parallel or coincident lines give a negative sentinel.
	 */
	private final int segmentHit(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		int denom = mulFixed(y4 - y3, x2 - x1) - mulFixed(x4 - x3, y2 - y1);
		if (denom == 0) {
			return 0x80000001;
		}
		int numA = mulFixed(x4 - x3, y1 - y3) - mulFixed(y4 - y3, x1 - x3);
		int numB = mulFixed(x2 - x1, y1 - y3) - mulFixed(y2 - y1, x1 - x3);
		if (numA == 0 && numB == 0) {
			return 0x80000001;
		}
		int ub = divFixed(numB, denom);
		if (ub < 0 || ub > 0x8000) {
			return 0x80000001;
		}
		return divFixed(numA, denom);
	}

	protected final void draw(int[] pixels, int w, int h, int l, int t, int r, int b) {
		// The ball sprite is looked up once. Each instance then points it at its own pixel buffer
		// before drawing.
		if (ballMaterial == null) {
			ballMaterial = Model.findMaterial("poolball9");
		}
		ballMaterial.texture.pixels = texturePixels;
		super.draw(pixels, w, h, l, t, r, b);
	}

	public final boolean setBounds(int l, int t, int r, int b) {
		int height = b - t;
		// Grows the screen rectangle down by an eighth of its height.
		return super.setBounds(l, t, r, b + (height >> 3));
	}

	final boolean dropIfSunk() {
		// Only a pocketed ball that has fallen below the bed is dropped.
		if (parent != null && posY < -0x19000) {
			drop();
			return true;
		}
		return false;
	}
}
