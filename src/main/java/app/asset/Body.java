/*
 * A fixed-point ball (32768 is 1.0) that Solver moves in substeps. saveState takes a snapshot,
 * step integrates and records a swept box, restoreState rolls back when a substep must shrink, and
 * roll turns the drawn orientation from horizontal speed.
 */
package app.asset;

public class Body extends Painter {

	public boolean hitBall;

	public int radius;

	public Vector3 scratch;

	public Vector3 scratchA;

	public Vector3 scratchB;

	public int speed;

	public Vector3 velocity;

	public Vector3 acceleration;

	public Vector3 pos;

	public Vector3 savedPosition;

	public int rollRate;

	public int gravity;

	Vector3 savedVelocity;

	int minX;

	int minY;

	int maxX;

	int maxY;

	Constraint orientation;

	Body next;

	Vector3 tmpA;

	Vector3 tmpB;

	Vector3 angularVelocity;

	Constraint orientationStep;

	public Body() {
		acceleration = new Vector3();
		pos = new Vector3();
		savedPosition = new Vector3();
		angularVelocity = new Vector3();
		orientation = new Constraint();
		orientationStep = new Constraint();
		scratch = new Vector3();
		scratchA = new Vector3();
		scratchB = new Vector3();
		tmpA = new Vector3();
		tmpB = new Vector3();
		velocity = new Vector3();
		savedVelocity = new Vector3();
		gravity = 0xff3a52b3;
	}

	public final void updateAcceleration() {
		// A body slower than about 1 in/s stops; then only gravity is applied as the y component.
		speed = velocity.length();
		if (speed != 0) {
			tmpB.set(velocity);
			tmpB.normalize();
			// d is (speed >> 15) * speed >> 15, so any speed below 32768 takes the stop branch; a
			// speed of 65536 gives d = 4.
			int d = mulFixed(mulFixed(1, speed), speed);
			if (d != 0) {
				tmpB.multiply(d);
			} else {
				tmpB.setComponents(0, 0, 0);
				velocity.setComponents(0, 0, 0);
			}
			tmpB.addComponents(0, gravity, 0);
		} else {
			velocity.setComponents(0, 0, 0);
			tmpB.setComponents(0, gravity, 0);
		}
		acceleration.set(tmpB);
	}

	/**
	 * Adds t = -(1 + restitution) * dot along the normal, then friction * t along the negated
	 * tangential direction from the double cross product. Returns true only when a correction was
	 * applied.
	 */
	public final boolean bounce(int normalX, int normalY, int normalZ, int restitution, int friction) {
		scratch.setComponents(normalX, normalY, normalZ);
		int b = velocity.dot(scratch);
		// A surface the motion is already leaving (dot >= 0) needs no correction.
		if (b >= 0) {
			return false;
		}
		int t = -mulFixed(32768 + restitution, b);

		scratchA.set(scratch);
		scratchA.multiply(t);
		velocity.add(scratchA);
		tmpA.cross(scratch, velocity);
		tmpA.cross(tmpA, scratch);
		tmpA.normalize();
		tmpA.negate();
		if (velocity.dot(tmpA) != 0) {
			scratchB.set(tmpA);
			scratchB.multiply(mulFixed(friction, t));
			velocity.add(scratchB);
		}
		return true;
	}

	/**
	 * Returning substep unchanged asks Solver for no shorter step.
	 */
	public int limitStep(int substep) {
		return substep;
	}

	public int limitStepWith(Body other, int substep) {
		return substep;
	}

	public final boolean isMoving() {
		if (parent == null) {
			return false;
		}
		int d = radius << 1;
		// True when the swept box from step is wider than the diameter on x or z.
		if (maxX - minX - d > 0 || maxY - minY - d > 0) {
			return true;
		}
		return false;
	}

	public final void setVelocity(int x0, int y0, int z0) {
		velocity.setComponents(x0, y0, z0);
	}

	final void restoreState() {
		// Rolls back to the state saved by saveState so the step can be retried with a
		// smaller substep.
		pos.set(savedPosition);
		setPosition(pos.x, pos.y, pos.z);
		velocity.set(savedVelocity);
	}

	final void saveState() {
		// Copies the drawn position first, so the snapshot matches what step integrates from.
		pos.setComponents(posX, posY, posZ);
		savedPosition.set(pos);
		savedVelocity.set(velocity);
	}

	final void step(int substep) {
		// Velocity is updated first, so the position uses the new velocity. minX/maxX then cover x
		// and minY/maxY cover z, spanning the saved and new positions padded by radius, for
		// Solver's overlap test.
		velocity.addScaled(acceleration, substep);
		pos.addScaled(velocity, substep);
		setPosition(pos.x, pos.y, pos.z);
		int x0 = posX;
		int y0 = posZ;
		int x1 = savedPosition.x;
		int y1 = savedPosition.z;
		if (x0 > x1) {
			int t = x0;
			x0 = x1;
			x1 = t;
		}
		if (y0 > y1) {
			int t = y0;
			y0 = y1;
			y1 = t;
		}
		int r = radius;
		minX = x0 - r;
		maxX = x1 + r;
		minY = y0 - r;
		maxY = y1 + r;
	}

	final void roll(int substep) {
		int x = velocity.x;
		int y = velocity.z;
		if (x == 0 && y == 0) {
			return;
		}
		// Horizontal velocity turned a quarter about the vertical, (-z, 0, x), times rollRate and
		// doubled; the orientation is renormalized after each add.
		angularVelocity.setComponents(mulFixed(-y, rollRate) << 1, 0, mulFixed(x, rollRate) << 1);
		orientationStep.setRate(orientation, angularVelocity);
		orientationStep.scale(substep);
		orientation.add(orientationStep);
		orientation.normalize();
		orientation.applyTo(this);
	}

}
