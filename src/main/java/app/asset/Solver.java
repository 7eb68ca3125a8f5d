/*
 * Advances a linked list of bodies over one frame in substeps. Whenever an overlapping pair or a
 * single body asks for a shorter substep, every attached body is rolled back and the substep is
 * retried shorter.
 */
package app.asset;

public class Solver extends FixedMath {

	Body bodies;
	public boolean skipRolling;

	public final void addBody(Body ball) {
		// Prepends, so bodies are visited newest first.
		ball.next = bodies;
		bodies = ball;
	}

	public final void solve(int millis) {
		// Out-of-range times become 200 ms. Each millisecond is worth 32 time units.
		if (millis <= 0 || millis > 200) {
			millis = 200;
		}
		// For example, 16 ms gives 512 units.
		int totalDt = millis << 5;
		Body ball;
		for (ball = bodies; ball != null; ball = ball.next) {
			// Acceleration is computed once per solve and held for all substeps.
			ball.updateAcceleration();
		}
		int retries = 0;
		while (totalDt > 0) {
			int substep = totalDt;
			for (ball = bodies; ball != null; ball = ball.next) {
				if (ball.parent == null) {
					continue;
				}
				ball.saveState();
			}
			// Shrink the substep until no overlapping pair asks for a smaller one.
			for (;;) {
				for (ball = bodies; ball != null; ball = ball.next) {
					if (ball.parent == null) {
						continue;
					}
					ball.step(substep);
				}
				int newSubstep = substep;
				for (ball = bodies; ball != null; ball = ball.next) {
					if (ball.parent == null) {
						continue;
					}
					int bX0 = ball.minX;
					int bY0 = ball.minY;
					int bX1 = ball.maxX;
					int bY1 = ball.maxY;
					int moving = ball.velocity.x != 0
							|| ball.velocity.z != 0 ? 1 : 0;
					// Only bodies after ball are tested, so each pair is checked once. A pair is
					// skipped when neither moves horizontally or when their x/z boxes do not
					// overlap.
					for (Body other = ball.next; other != null; other = other.next) {
						if (other.parent == null) {
							continue;
						}
						if (moving == 0 && other.velocity.x == 0 && other.velocity.z == 0) {
							continue;
						}
						int y0 = other.minY;
						if (y0 < bY0) {
							y0 = bY0;
						}
						int y1 = other.maxY;
						if (y1 > bY1) {
							y1 = bY1;
						}
						if (y0 >= y1) {
							continue;
						}
						int x0 = other.minX;
						if (x0 < bX0) {
							x0 = bX0;
						}
						int x1 = other.maxX;
						if (x1 > bX1) {
							x1 = bX1;
						}
						if (x0 >= x1) {
							continue;
						}
						int stepTest = ball.limitStepWith(other, substep);
						if (stepTest < newSubstep) {
							newSubstep = stepTest;
						}
					}
					int stepTest = ball.limitStep(substep);
					if (stepTest < newSubstep) {
						newSubstep = stepTest;
					}
				}
				if (newSubstep == 0) {
					// A floor of 1 keeps the loop making progress.
					newSubstep = 1;
				}
				if (newSubstep >= substep) {
					break;
				}
				for (ball = bodies; ball != null; ball = ball.next) {
					if (ball.parent == null) {
						continue;
					}
					ball.restoreState();
				}
				// retries is not reset between substeps; after 1000 in one solve, the rest of the
				// frame's time is dropped.
				++retries;
				if (retries > 1000) {
					totalDt = 0;
					break;
				}
				substep = newSubstep;
			}
			if (!skipRolling) {
				for (ball = bodies; ball != null; ball = ball.next) {
					if (ball.parent == null) {
						continue;
					}
					// Rolling uses the accepted substep length.
					ball.roll(substep);
				}
			}
			totalDt -= substep;
		}
	}

}
