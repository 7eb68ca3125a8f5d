package app.asset;

/**
 * Root of a scene tree with its own pixels: it gathers the dirty rectangles, redraws them back
 * to front and hands the frame to the platform. It also keeps the frame clock and the keys.
 */
public class Canvas extends Painter {

	public Platform platform;

	public static boolean fullRepaint;

	/** ARGB, width pixels per row. */
	public int[] pixels;

	/** Dirty rectangles as left, top, right, bottom; rectCount counts ints. */
	public int[] rects = new int[128];

	public int rectCount;

	public boolean paused, stopped, updated, muted;

	/** Pointer position, and the drag since it was last read. */
	public int pointerX, pointerY, dragX, dragY;

	/** Length of the last frame in ms. */
	public int frameMillis;

	int lastFrameTime;

	int lastSoundTime;

	/**
	 * The slots are indexed with & 15, so the length must stay 16. A key that arrives while the
	 * queue is full is dropped, but it is still marked as held.
	 */
	char[] queue = new char[16];

	int queueHead, queueSize;

	/**
	 * A 0 marks a free slot, so char 0 can never be held. When all eight slots are taken, a new
	 * key is queued but not marked as held.
	 */
	char[] held = new char[8];

	/**
	 * The root canvas needs a platform before mainLoop, waitFrame or the gap form of playSound is
	 * called. Each of these reads its clock without a null check.
	 */
	public final void setPlatform(Platform p) {
		platform = p;
	}

	public final int getStride() {
		return width;
	}

	public final int getBufferHeight() {
		return height;
	}

	public final boolean isActive() {
		return !stopped;
	}

	public final void mainLoop() {
		lastFrameTime = platform.currentTimeMillis();
		startGame();
	}

	/** The game; runs until the platform stops it. */
	public void startGame() {
	}

	/** New pixels of the given size, all to be redrawn. */
	public void setSize(int w, int h) {
		super.setSize(w, h);
		if (pixels != null) {
			refundArray(pixels);
		}
		pixels = newIntArray(w * h);
		setBounds(0, 0, w, h);
		// The full-size rectangle covers everything, so any older rectangles are discarded first.
		rectCount = 0;
		addDirtyRect(0, 0, w, h);
		updated = true;
	}

	/**
	 * Adds a rectangle to redraw, clipped to the canvas and merged with those it overlaps, and
	 * passes it on to the canvas this one is drawn into.
	 */
	public final void addDirtyRect(int l, int t, int r, int b) {
		if (l < 0) {
			l = 0;
		}
		if (t < 0) {
			t = 0;
		}
		if (r > width) {
			r = width;
		}
		if (b > height) {
			b = height;
		}
		if (l >= r || t >= b) {
			return;
		}
		// Coordinates pass to the owner unchanged. draw copies pixels at the same x and y, so a
		// nested canvas shares its owner's coordinates.
		Canvas c = owner();
		if (c != null) {
			c.addDirtyRect(l, t, r, b);
		}
		int[] q = rects;
		for (int i = 0; i < rectCount;) {
			// The test uses strict <, so rectangles that only touch stay separate.
			if (q[i] < r && l < q[i + 2] && q[i + 1] < b && t < q[i + 3]) {
				l = Math.min(l, q[i]);
				t = Math.min(t, q[i + 1]);
				r = Math.max(r, q[i + 2]);
				b = Math.max(b, q[i + 3]);
				// The last rectangle moves into slot i. The scan then restarts because the grown
				// rectangle may now overlap ones already passed.
				rectCount -= 4;
				System.arraycopy(q, rectCount, q, i, 4);
				i = 0;
			} else {
				i += 4;
			}
		}
		// With 32 rectangles stored, all of them and the new one collapse into a single bounding
		// box.
		if (rectCount == q.length) {
			for (int i = 0; i < rectCount; i += 4) {
				l = Math.min(l, q[i]);
				t = Math.min(t, q[i + 1]);
				r = Math.max(r, q[i + 2]);
				b = Math.max(b, q[i + 3]);
			}
			rectCount = 0;
		}
		q[rectCount++] = l;
		q[rectCount++] = t;
		q[rectCount++] = r;
		q[rectCount++] = b;
	}

	/**
	 * Renders a frame: the update pass, then each dirty rectangle back to front; the root hands
	 * the frame to the platform.
	 */
	public void drawFrame() {
		// 32768 is the neutral shade handed to the top-level children.
		renderScene(0, 0, 32768);
		int[] q = rects;
		for (int i = 0; i < rectCount; i += 4) {
			int l = q[i], t = q[i + 1], r = q[i + 2], b = q[i + 3];
			if (color >>> 24 != 0) {
				drawBackground(pixels, width, height, l, t, r, b, color, color >>> 24);
			}
			for (Painter n = firstChild; n != null; n = n.nextSibling) {
				paint(n, l, t, r, b);
			}
		}
		// When nothing was dirty, nothing is presented, so an unchanged scene costs no present.
		if (platform != null && rectCount > 0) {
			platform.present();
		}
		rectCount = 0;
	}

	private final void paint(Painter n, int l, int t, int r, int b) {
		int cl = n.left > l ? n.left : l;
		int ct = n.top > t ? n.top : t;
		int cr = n.right < r ? n.right : r;
		int cb = n.bottom < b ? n.bottom : b;
		if (cl < cr && ct < cb) {
			n.draw(pixels, width, height, cl, ct, cr, cb);
		}
		// A nested canvas drew its own children into its own pixels, and its draw above only
		// copied them.
		if (!(n instanceof Canvas)) {
			for (Painter c = n.firstChild; c != null; c = c.nextSibling) {
				paint(c, l, t, r, b);
			}
		}
	}

	/** Drawn into another canvas: copies its own pixels. */
	protected void draw(int[] px, int w, int h, int l, int t, int r, int b) {
		for (int y = t; y < b; y++) {
			// The rectangle must lie inside both buffers, because rows are copied without
			// clipping.
			System.arraycopy(pixels, y * width + l, px, y * w + l, r - l);
		}
	}

	public final void flush() {
		drawFrame();
		waitFrame(50);
	}

	/** Sleeps out the rest of a frame of ms milliseconds and measures the frame. */
	public final void waitFrame(int ms) {
		int now = platform.currentTimeMillis();
		int left = ms - (now - lastFrameTime);
		platform.sleep(left > 0 ? left : 0);
		now = platform.currentTimeMillis();
		int d = now - lastFrameTime;
		// The frame length is clamped to 1..200 ms. With lastFrameTime 1000, a 50 ms frame and a
		// clock at 1020, it sleeps 30 ms and measures 50. A frame 520 ms late skips the sleep and
		// counts as 200.
		frameMillis = d < 1 ? 1 : d > 200 ? 200 : d;
		lastFrameTime = now;
	}

	public final void playSound(String name) {
		if (!muted && platform != null) {
			platform.playSound(name, false);
		}
	}

	/** Plays the sound unless the last one played this way is less than gap ms old. */
	public final void playSound(String name, int gap) {
		int now = platform.currentTimeMillis();
		// A lastSoundTime of 0 means no sound has been played yet, so the first call always plays.
		if (lastSoundTime != 0 && now - lastSoundTime < gap) {
			return;
		}
		lastSoundTime = now;
		playSound(name);
	}

	/** Queues a key and marks it held. */
	public final synchronized void addChar(char c) {
		if (queueSize < queue.length) {
			// The slot wraps around. For example, head 14 with size 3 writes to slot 1.
			queue[queueHead + queueSize++ & 15] = c;
		}
		if (!isCharHeld(c)) {
			for (int i = 0; i < held.length; i++) {
				if (held[i] == 0) {
					held[i] = c;
					break;
				}
			}
		}
		updated = true;
	}

	public final synchronized void removeChar(char c) {
		for (int i = 0; i < held.length; i++) {
			// Every slot holding c is cleared. Clearing char 0 only clears slots that are already
			// free.
			if (held[i] == c) {
				held[i] = 0;
			}
		}
	}

	/** The next queued key, or 0. */
	public final synchronized char nextChar() {
		if (queueSize == 0) {
			return '\0';
		}
		char c = queue[queueHead];
		queueHead = queueHead + 1 & 15;
		queueSize--;
		return c;
	}

	public final synchronized boolean isCharHeld(char c) {
		if (c != 0) {
			for (int i = 0; i < held.length; i++) {
				if (held[i] == c) {
					return true;
				}
			}
		}
		return false;
	}

	public final boolean isPressedOrHeld(char key, char code) {
		return key == code || isCharHeld(code);
	}

	public final synchronized boolean hasPendingChars() {
		return queueSize != 0;
	}
}
