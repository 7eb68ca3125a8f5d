/*
 * Drives PoolTable balls, children of a plain Painter table, through Solver.solve in 50 ms steps.
 * The tests check ball collisions, cushions, pockets, coming to rest and rolling. A ball takes
 * part only after addBody, and each test gets its own table and solver.
 */
package app.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.asset.FixedMath;
import app.asset.Painter;
import app.asset.Solver;

/** Balls on the table, run by the Solver as the game runs them: 50 ms per frame. */
public class BallPhysicsTest {

	static final int INCH = 32768;

	Painter table = new Painter();

	Solver solver = new Solver();

	/**
	 * The closest centre distance that run has seen, used by the head-on check.
	 */
	int minDistance = Integer.MAX_VALUE;

	PoolTable ball(int x, int z) {
		PoolTable b = new PoolTable();
		b.setPosition(x, 45056, z);
		table.appendChild(b);
		return b;
	}

	/** Runs frames until no ball moves, at most ten seconds. */
	void run(PoolTable a, PoolTable b) {
		// 200 frames of 50 ms make the ten seconds; a ball still moving after that ends the loop
		// without failing.
		for (int frame = 0; frame < 200; frame++) {
			solver.solve(50);
			if (b != null) {
				minDistance = Math.min(minDistance, FixedMath.hypot(a.posX - b.posX, a.posZ - b.posZ));
			}
			if (!a.isMoving() && (b == null || !b.isMoving())) {
				return;
			}
		}
	}

	void headOn(boolean cueFirst, int speed) {
		PoolTable cue = new PoolTable();
		PoolTable object = new PoolTable();
		cue.setPosition(0, 45056, -10 * INCH);
		object.setPosition(0, 45056, 0);
		table.appendChild(cue);
		table.appendChild(object);
		// Adding the bodies in either order checks that the collision does not depend on list
		// order.
		solver.addBody(cueFirst ? cue : object);
		solver.addBody(cueFirst ? object : cue);
		cue.setVelocity(0, 0, speed);
		// At most 40 frames, two seconds, for the cue ball to reach the object ball 10 inches
		// ahead.
		for (int frame = 0; frame < 40 && !object.hitBall; frame++) {
			solver.solve(50);
		}
		assertTrue("the balls meet", object.hitBall);
		assertTrue("object ball leaves at about the cue ball's speed: " + object.velocity.z,
				object.velocity.z > speed * 8 / 10);
		assertTrue("cue ball nearly stops: " + cue.velocity.z,
				Math.abs(cue.velocity.z) < speed / 10);
		run(cue, object);
		assertTrue("object ball stays ahead", object.posZ > cue.posZ);
		assertTrue("never closer than the two radii: " + minDistance,
				minDistance > 2 * 36864 - INCH / 8);
	}

	@Test
	public void headOnHitPassesTheSpeedOn() {
		headOn(true, 50 * INCH);
	}

	@Test
	public void headOnHitDoesNotDependOnListOrder() {
		headOn(false, 50 * INCH);
	}

	@Test
	public void fastShotDoesNotPassThrough() {
		// 6291456 is 192 * INCH, nearly four times the 50 * INCH of the other head-on tests, and
		// the balls must still meet rather than pass through.
		headOn(true, 6291456);
	}

	@Test
	public void ballComesBackFromTheCushion() {
		PoolTable b = ball(0, 20 * INCH);
		solver.addBody(b);
		b.setVelocity(60 * INCH, 0, 0);
		for (int frame = 0; frame < 40 && b.velocity.x > 0; frame++) {
			solver.solve(50);
		}
		assertTrue("comes back: " + b.velocity.x, b.velocity.x < 0);
		// 749568 + INCH / 4 = 757760, so the ball may end at most a quarter inch past 749568.
		assertTrue("stays on the table: " + b.posX, b.posX <= 749568 + INCH / 4);
		assertTrue(b.hitCushion);
		assertFalse(b.dropIfSunk());
	}

	@Test
	public void ballSentIntoACornerPocketDropsAndIsDetached() {
		PoolTable b = ball(749568 - 4 * INCH, 1536000 - 8 * INCH);
		solver.addBody(b);
		// Starts 4 inches in from x 749568 and 8 inches in from z 1536000, moving outward along
		// both axes.
		b.setVelocity(30 * INCH, 0, 60 * INCH);
		boolean sunk = false;
		for (int frame = 0; frame < 60 && !sunk; frame++) {
			solver.solve(50);
			sunk = b.dropIfSunk();
		}
		assertTrue("sunk, at y " + b.posY, sunk);
		// The sunk ball is detached, which leaves the table with no children.
		assertNull(b.parent);
		assertEquals(null, table.firstChild);
	}

	@Test
	public void slowBallsComeToRest() {
		PoolTable slow = ball(0, 0);
		PoolTable creeping = ball(0, 20 * INCH);
		solver.addBody(slow);
		solver.addBody(creeping);
		slow.setVelocity(INCH / 2, 0, 0);
		// Half an inch on one ball and tiny speeds of 32 and 24 on the other must both reach rest
		// within two steps.
		creeping.setVelocity(32, 0, 24);
		solver.solve(50);
		solver.solve(50);
		assertFalse(slow.isMoving());
		assertFalse(creeping.isMoving());
	}

	@Test
	public void rollingBallTurnsItsTopForward() {
		PoolTable b = ball(0, 0);
		solver.addBody(b);
		b.setVelocity(0, 0, 30 * INCH);
		solver.solve(20);
		// the top of the ball, (0, 1, 0) turned by the ball's matrix, is ahead of its centre by
		// the sine of the distance rolled over the radius
		int rolled = b.posZ * 32768 / 36864;
		// rolled is the distance divided by the 36864 radius, in 1.15 fixed point; m12 may differ
		// from the expected sine by up to 600.
		assertEquals(FixedMath.sine(rolled * 16384 / 102944), b.m12, 600);
	}
}
