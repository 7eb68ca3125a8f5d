package app.pool;

import java.util.ArrayList;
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
		Panel.trimPrefix = touch;
		waitFor("the main menu", () -> shownMenu() != null);
	}

	/** A later start of the game on this phone: the same records. */
	GameScript restart() {
		GameScript next = new GameScript(width, height, Panel.trimPrefix);
		next.records.putAll(records);
		return next;
	}

	/** Starts the game as GameCanvas.run does; returns when it has ended. */
	GameScript run() {
		game.setSink(this);
		game.setSize(width, height);
		game.mainLoop();
		return this;
	}

	public void setVolume(int millis) {
		super.setVolume(millis);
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
		then(() -> {
			game.cursorX = 0;
			game.cursorY = 0;
			game.marginX = x;
			game.marginY = y;
			game.addChar('\u0005');
		});
		return then(() -> {
			game.marginX = 0;
			game.marginY = 0;
			game.removeChar('\u0005');
		});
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
