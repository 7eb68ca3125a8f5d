package app.asset;

public class Body extends Painter {

	public boolean fixed;

	public int radius;

	public Vector3 scratch;

	public Vector3 scratchA;

	public Vector3 scratchB;

	public int count;

	public Vector3 contacts;

	public Vector3 prevPos;

	public Vector3 pos;

	public Vector3 vel;

	public int restLength;

	public int color;

	Vector3 tmp;

	int minX;

	int minY;

	int maxX;

	int maxY;

	Constraint constraint;

	Body next;

	Vector3 tmpA;

	Vector3 tmpB;

	Vector3 tmpForce;

	Constraint jacobian;

	public Body() {
		prevPos = new Vector3();
		pos = new Vector3();
		vel = new Vector3();
		tmpForce = new Vector3();
		constraint = new Constraint();
		jacobian = new Constraint();
		scratch = new Vector3();
		scratchA = new Vector3();
		scratchB = new Vector3();
		tmpA = new Vector3();
		tmpB = new Vector3();
		contacts = new Vector3();
		tmp = new Vector3();
		color = 0xff3a52b3;
	}

	public final void resolve() {
		// A body slower than about 1 in/s stops; then only color is applied as the y component.
		count = contacts.length();
		if (count != 0) {
			tmpB.set(contacts);
			tmpB.normalize();
			int d = mulFixed(mulFixed(1, count), count);
			if (d != 0) {
				tmpB.scaleCopy(d);
			} else {
				tmpB.setComponents(0, 0, 0);
				contacts.setComponents(0, 0, 0);
			}
			tmpB.addComponents(0, color, 0);
		} else {
			contacts.setComponents(0, 0, 0);
			tmpB.setComponents(0, color, 0);
		}
		prevPos.set(tmpB);
	}

	public final boolean projectPoint(int pointX, int pointY, int pointZ, int penaltyDepth, int substep) {
		scratch.setComponents(pointX, pointY, pointZ);
		int b = contacts.dot(scratch);
		// A point the motion is already leaving (dot >= 0) needs no correction.
		if (b >= 0) {
			return false;
		}
		int t = -mulFixed(32768 + penaltyDepth, b);

		scratchA.set(scratch);
		scratchA.scaleCopy(t);
		contacts.add(scratchA);
		tmpA.cross(scratch, contacts);
		tmpA.cross(tmpA, scratch);
		tmpA.normalize();
		tmpA.negate();
		if (contacts.dot(tmpA) != 0) {
			scratchB.set(tmpA);
			scratchB.scaleCopy(mulFixed(substep, t));
			contacts.add(scratchB);
		}
		return true;
	}

	public int limitStep(int substep) {
		return substep;
	}

	public int limitStepWith(Body other, int substep) {
		return substep;
	}

	public final boolean isActive() {
		if (parent == null) {
			return false;
		}
		int d = radius << 1;
		// True when the swept box is wider than the body itself, meaning it moved during the step.
		if (maxX - minX - d > 0 || maxY - minY - d > 0) {
			return true;
		}
		return false;
	}

	public final void setTarget(int x0, int y0, int z0) {
		contacts.setComponents(x0, y0, z0);
	}

	final void integrate() {
		// Rolls back to the state saved by updateVelocity so the step can be retried with a
		// smaller substep.
		pos.set(vel);
		setPosition(pos.x, pos.y, pos.z);
		contacts.set(tmp);
	}

	final void updateVelocity() {
		pos.setComponents(posX, posY, posZ);
		vel.set(pos);
		tmp.set(contacts);
	}

	final void step(int substep) {
		contacts.addScaled(prevPos, substep);
		pos.addScaled(contacts, substep);
		setPosition(pos.x, pos.y, pos.z);
		int x0 = posX;
		int y0 = posZ;
		int x1 = vel.x;
		int y1 = vel.z;
		// The box spans start and end positions in x and z, grown by the radius.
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

	final void applyRelaxation(int substep) {
		int x = contacts.x;
		int y = contacts.z;
		// No horizontal motion means no relaxation force.
		if (x == 0 && y == 0) {
			return;
		}
		tmpForce.setComponents(mulFixed(-y, restLength) << 1, 0, mulFixed(x, restLength) << 1);
		jacobian.setup(constraint, tmpForce);
		jacobian.setScale(substep);
		constraint.accumulate(jacobian);
		constraint.solve();
		constraint.apply(this);
	}

}
