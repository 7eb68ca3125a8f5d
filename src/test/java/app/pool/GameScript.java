package app.pool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import app.asset.Label;
import app.asset.Painter;
import app.asset.Panel;
import app.asset.TestPlatform;

/**
 * Runs PoolGame headless as the MIDlet does, in place of GameCanvas: each frame the game waits
 * for, the next step of the script runs; when the steps are done the game is stopped. The script
 * starts once the main menu shows.
 */
class GameScript extends TestPlatform {

	final PoolGame game = new PoolGame();

	final LinkedList<Runnable> steps = new LinkedList<Runnable>();

	int width, height, frame;

	GameScript(int width, int height, boolean touch) {
		this.width = width;
		this.height = height;
		Panel.touchScreen = touch;
		waitFor("the main menu", () -> shownMenu() != null);
	}

	/** A later start of the game on this phone: the same records. */
	GameScript restart() {
		GameScript next = new GameScript(width, height, Panel.touchScreen);
		next.records.putAll(records);
		return next;
	}

	/** Starts the game as GameCanvas.run does; returns when it has ended. */
	GameScript run() {
		game.setPlatform(this);
		game.setSize(width, height);
		game.mainLoop();
		return this;
	}

	public void sleep(int millis) {
		super.sleep(millis);
		if (++frame > 50000) {
			throw new AssertionError("the script is stuck");
		}
		Runnable step = steps.poll();
		if (step != null) {
			step.run();
		} else {
			game.stopped = true;
		}
	}

	/** Runs the game and fails if it ended before the whole script had run. */
	GameScript runAll() {
		run();
		if (!steps.isEmpty()) {
			throw new AssertionError("the game ended with " + steps.size() + " steps left");
		}
		return this;
	}

	GameScript then(Runnable step) {
		steps.add(step);
		return this;
	}

	GameScript press(final char key) {
		then(() -> game.addChar(key));
		return then(() -> game.removeChar(key));
	}

	GameScript press(String keys) {
		for (char c : keys.toCharArray()) {
			press(c);
		}
		return this;
	}

	/** A pointer press and release at x, y, as GameCanvas passes them on. */
	GameScript tap(final int x, final int y) {
		return drag(x, y, 0, 0, 0);
	}

	/** A pointer pressed at x, y, dragged by dx, dy over the given frames, then released. */
	GameScript drag(final int x, final int y, final int dx, final int dy, final int frames) {
		then(() -> {
			game.dragX = 0;
			game.dragY = 0;
			game.pointerX = x;
			game.pointerY = y;
			game.addChar('\u0005');
		});
		for (int i = 1; i <= frames; i++) {
			final int k = i;
			then(() -> {
				game.pointerX = x + dx * k / frames;
				game.pointerY = y + dy * k / frames;
				game.dragX += dx * k / frames - dx * (k - 1) / frames;
				game.dragY += dy * k / frames - dy * (k - 1) / frames;
			});
		}
		return then(() -> {
			game.pointerX = 0;
			game.pointerY = 0;
			game.removeChar('\u0005');
		});
	}

	/** Holds key down for the given frames, then lets it go. */
	GameScript hold(final char key, int frames) {
		then(() -> game.addChar(key));
		for (int i = 0; i < frames; i++) {
			then(() -> { });
		}
		return then(() -> game.removeChar(key));
	}

	/** Waits until the cue is taken away for the shot and is back: the balls have come to rest. */
	GameScript waitShot() {
		return waitFor("the shot", () -> !game.cue.isAttached())
				.waitFor("the shot ends", () -> game.cue.isAttached());
	}

	/**
	 * Puts ball 6 inches before the bottom corner pocket on side -1 (left) or 1 (right) and the
	 * cue ball 8 inches behind it on the same 45 degree line, the cue turned along it.
	 */
	void lineUp(PoolTable ball, int side) {
		int mouthX = side * 712294, mouthZ = -1495450, step = 23170;
		ball.setPosition(mouthX - side * 6 * step, 45056, mouthZ + 6 * step);
		game.cueBall.setPosition(mouthX - side * 14 * step, 45056, mouthZ + 14 * step);
		game.cueAngle = side < 0 ? 20480 : 12288;
	}

	/** A soft shot toward the right cushion from where the cue ball lies, no ball in its way. */
	GameScript miss() {
		return then(() -> game.cueAngle = 8192).hold('\u0005', 3);
	}

	/** Whether the cue points at ball to within the given angle (a full turn 32768). */
	boolean aimsAt(Painter ball, int within) {
		double a = Math.atan2(ball.posX - game.cueBall.posX, ball.posZ - game.cueBall.posZ);
		int d = game.cueAngle - (int) Math.round(a * 16384 / Math.PI) & 0x7fff;
		return Math.min(d, 32768 - d) <= within;
	}

	/** The attached box whose first line is one of the texts, or null. */
	Painter box(String... first) {
		for (Painter p = game.firstChild; p != null; p = p.nextSibling) {
			List<String> lines = lines(p);
			if (!lines.isEmpty() && Arrays.asList(first).contains(lines.get(0))) {
				return p;
			}
		}
		return null;
	}

	/** A tap inside the node that target finds when this step comes. */
	GameScript tapOn(final Supplier<Painter> target) {
		return then(() -> {
			Painter p = target.get();
			List<Runnable> rest = new ArrayList<Runnable>(steps);
			steps.clear();
			tap(p.left + 2, p.top + 2);
			steps.addAll(rest);
		});
	}

	/** Waits, frame by frame, until the condition holds. */
	GameScript waitFor(final String what, final BooleanSupplier condition) {
		return then(new Runnable() {
			int frames;

			public void run() {
				if (!condition.getAsBoolean()) {
					if (++frames > 3000) {
						throw new AssertionError("never: " + what);
					}
					steps.addFirst(this);
				}
			}
		});
	}

	/** The menu on the screen: the panel attached to the root that is not the control menu. */
	Panel shownMenu() {
		for (Painter p = game.firstChild; p != null; p = p.nextSibling) {
			if (p instanceof Panel && p != game.menu) {
				return (Panel) p;
			}
		}
		return null;
	}

	/** The lines of the shown menu, or of any other node. */
	static List<String> lines(Painter p) {
		List<String> lines = new ArrayList<String>();
		for (Painter c = p == null ? null : p.firstChild; c != null; c = c.nextSibling) {
			if (c instanceof Label) {
				lines.add(c.toString());
			}
		}
		return lines;
	}

	int attachedBalls() {
		int n = 0;
		for (PoolTable b : game.balls) {
			if (b.isAttached()) {
				n++;
			}
		}
		return n;
	}

	byte[] record() {
		return records.get("vegaspool");
	}
}
