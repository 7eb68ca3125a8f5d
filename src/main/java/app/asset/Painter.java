package app.asset;

/**
 * Node of the scene tree. A 2D node (label, image, panel) is placed by its offset from its
 * parent; a 3D node by its position and its matrix. Children are kept in zIndex order, larger
 * first, so the list runs back to front. The screen rectangle (left, top, right, bottom; right
 * and bottom exclusive) is what the node last drew into.
 */
public class Painter extends Matrix {

	/** Hash of a node that has not been placed since it was attached. */
	static final int NO_HASH = Integer.MIN_VALUE;

	public int width, height;

	/** 3D: position in the parent frame. 2D: absolute screen position. Both 1.15. */
	public int posX, posY, posZ;

	/** 2D position relative to the parent, 1.15. */
	public int offsetX, offsetY;

	public int left, top, right, bottom;

	public int key;

	/** Image index, -1 for none. */
	public int imageIndex = -1;

	/** Brightness; 32768 is neutral. */
	public int shade = 32768;

	/** Background ARGB; 0 for none. */
	public int color;

	/** Larger is further back. */
	public int zIndex;

	/**
	 * renderScene compares its signature against this. NO_HASH forces the next pass to place the
	 * node, unless a signature happens to equal it.
	 */
	public int hash = NO_HASH;

	public Painter parent, firstChild, nextSibling;

	public Model model;

	/** Model to view transform, kept by the renderer. */
	public Matrix transform;

	Painter sizeSource;

	Glyph image;

	/** Fully transparent rows at the bottom and columns at the right of the image. */
	public int marginBottom, marginRight;

	/** Gap in pixels around the lines of text added by the line helpers. */
	public static int defaultPadding;

	public Painter() {
	}

	/** Image n of the store at x, y in parent. */
	public Painter(Painter parent, SegmentCache cache, int image, int x, int y) {
		this();
		setImage(cache, image);
		moveTo(x, y);
		parent.appendChild(this);
	}

	public final boolean isAttached() {
		return parent != null;
	}

	/** The nearest Canvas above this node, or null. */
	final Canvas owner() {
		for (Painter p = parent; p != null; p = p.parent) {
			if (p instanceof Canvas) {
				return (Canvas) p;
			}
		}
		return null;
	}

	/** Inserts c before the first child further forward; an attached c is dropped first. */
	public void appendChild(Painter c) {
		if (c.parent != null) {
			c.drop();
		}
		Painter prev = null;
		Painter n = firstChild;
		// Using >= puts a child after its equals. Among children with the same zIndex, the last
		// one appended draws on top.
		while (n != null && n.zIndex >= c.zIndex) {
			prev = n;
			n = n.nextSibling;
		}
		c.nextSibling = n;
		if (prev == null) {
			firstChild = c;
		} else {
			prev.nextSibling = c;
		}
		c.parent = this;
		// The new parent's next update pass then sets the bounds and marks them dirty.
		c.hash = NO_HASH;
	}

	public void attach(Painter c) {
		appendChild(c);
	}

	/**
	 * Detaches this node: the screen it covered, and its children's, is redrawn. A parent whose
	 * list no longer holds the node only loses the link.
	 */
	public void drop() {
		if (parent == null) {
			return;
		}
		// This runs before unlinking, because owner() walks the parent chain.
		forget(owner());
		Painter prev = null;
		for (Painter n = parent.firstChild; n != null; n = n.nextSibling) {
			if (n == this) {
				if (prev == null) {
					parent.firstChild = nextSibling;
				} else {
					prev.nextSibling = nextSibling;
				}
				break;
			}
			prev = n;
		}
		parent = null;
		nextSibling = null;
	}

	private final void forget(Canvas c) {
		if (c != null) {
			c.addDirtyRect(left, top, right, bottom);
		}
		hash = NO_HASH;
		clearBounds();
		// Children of a nested canvas dirty that canvas, not the outer one.
		Canvas inner = this instanceof Canvas ? (Canvas) this : c;
		for (Painter n = firstChild; n != null; n = n.nextSibling) {
			n.forget(inner);
		}
	}

	/** Drops the children; theirs stay with them. */
	public final void detachChildren() {
		// Each drop unlinks firstChild, so the list shrinks by one per pass.
		while (firstChild != null) {
			firstChild.drop();
		}
	}

	public final void addCentered(Painter c) {
		// Centred in pixels: in a 40-wide node, a 10-wide child goes to x 15.
		c.moveTo(width - c.width >> 1, height - c.height >> 1);
		appendChild(c);
	}

	public final Label addCenteredLine(String s) {
		return addText(s, 0, true);
	}

	public final Label addLine(String s) {
		return addText(s, 0, false);
	}

	/** A line that ends in a field of up to digits digits. */
	public final Label addField(String s, int digits) {
		return addText(s, digits, false);
	}

	/** Adds a line of text below the others; the node grows to hold it. */
	private final Label addText(String s, int digits, boolean centred) {
		Label l = new Label(s);
		if (digits > 0) {
			l.setCapacity(digits);
		}
		int pad = defaultPadding;
		if (width < l.width + 2 * pad) {
			width = l.width + 2 * pad;
		}
		int y = height == 0 ? pad : height;
		l.moveTo(centred ? width - l.width >> 1 : pad, y);
		height = y + l.height + pad;
		appendChild(l);
		return l;
	}

	/** Stacks c below the children laid out so far. */
	public void addBelow(Painter c) {
		c.moveTo(0, height);
		height += c.height;
		if (c.width > width) {
			width = c.width;
		}
		appendChild(c);
	}

	/** Places the node x, y pixels from its parent. */
	public final void moveTo(int x, int y) {
		// Pixels to 1.15: 5 becomes 163840.
		offsetX = x << 15;
		offsetY = y << 15;
	}

	/** Places the node at fx, fy from its parent, in 1.15. */
	public final void setOffset(int fx, int fy) {
		offsetX = fx;
		offsetY = fy;
	}

	public void setSize(int w, int h) {
		width = w;
		height = h;
	}

	public final void setShade(int s) {
		shade = s;
	}

	public final void setKey(int k) {
		key = k;
	}

	public final void setImageIndex(int n) {
		imageIndex = n;
	}

	/** Shows image n of the store; the node takes its size. */
	public final void setImage(SegmentCache cache, int n) {
		imageIndex = n;
		image = cache.getEntry(n);
		if (image != null) {
			int w = image.width;
			int h = image.height;
			width = w;
			height = h;
			int[] px = image.pixels;
			int rows = h;
			// A fully transparent image gives marginBottom = h and marginRight = w.
			while (rows > 0 && blankRun(px, (rows - 1) * w, 1, w)) {
				rows--;
			}
			marginBottom = h - rows;
			int cols = w;
			// One column: it starts at cols - 1, steps w, and takes h pixels.
			while (cols > 0 && blankRun(px, cols - 1, w, h)) {
				cols--;
			}
			marginRight = w - cols;
		}
	}

	/** Whether the count pixels from start, step apart, are all fully transparent. */
	private static boolean blankRun(int[] px, int start, int step, int count) {
		for (int i = 0; i < count; i++) {
			if (px[start + i * step] >>> 24 != 0) {
				return false;
			}
		}
		return true;
	}

	public final void setPosition(int x, int y, int z) {
		posX = x;
		posY = y;
		posZ = z;
	}

	/** Whether x, y lies in the screen rectangle grown by m on each side. */
	public final boolean contains(int x, int y, int m) {
		return x >= left - m && x < right + m && y >= top - m && y < bottom + m;
	}

	/**
	 * Moves the screen rectangle; the old and the new one are redrawn. Returns whether the new
	 * one shows on the canvas.
	 */
	public boolean setBounds(int l, int t, int r, int b) {
		Canvas c = owner();
		if (c != null) {
			c.addDirtyRect(left, top, right, bottom);
			c.addDirtyRect(l, t, r, b);
		}
		left = l;
		top = t;
		right = r;
		bottom = b;
		if (c == null) {
			return l < r && t < b;
		}
		// Only the part that lies on the owner canvas counts as showing.
		return (l > 0 ? l : 0) < (r < c.width ? r : c.width)
				&& (t > 0 ? t : 0) < (b < c.height ? b : c.height);
	}

	public final void clearBounds() {
		left = top = right = bottom = 0;
	}

	/** Presents the frame; only a canvas does so. */
	public void drawFrame() {
	}

	/** 2D update pass: places the node from its parent and refreshes its rectangle. */
	void renderScene(int x, int y, int parentShade) {
		posX = x + offsetX;
		posY = y + offsetY;
		int h = signature(posX, posY, parentShade);
		if (h != hash) {
			hash = h;
			// The shift floors 1.15 to whole pixels.
			int l = posX >> 15;
			int t = posY >> 15;
			// A rectangle that does not show is cleared, so a later drop dirties nothing for it.
			if (!setBounds(l, t, l + width, t + height)) {
				clearBounds();
			}
		}
		for (Painter c = firstChild; c != null; c = c.nextSibling) {
			// The node passes its own shade down, and the children fold it into their signatures.
			c.renderScene(posX, posY, shade);
		}
	}

	/** Signature of everything that changes what the node draws. */
	protected int signature(int x, int y, int s) {
		// A collision between two states would skip a needed redraw.
		int h = x;
		h = h * 31 + y;
		h = h * 31 + s;
		h = h * 31 + width;
		h = h * 31 + height;
		h = h * 31 + color;
		h = h * 31 + imageIndex;
		return h * 31 + shade;
	}

	/**
	 * Draws the node into the pixels of a w x h canvas, within l, t, r, b: the background, then
	 * the image, then the model.
	 */
	protected void draw(int[] px, int w, int h, int l, int t, int r, int b) {
		if (color != 0) {
			drawBackground(px, w, h, l, t, r, b, color, color >>> 24);
		}
		if (image != null) {
			int s = shade;
			// Only the parent's shade is folded in, not the shades of nodes further up.
			if (parent != null && parent.shade != 32768) {
				s = s == 32768 ? parent.shade : mulFixed(s, parent.shade);
			}
			int[] src = image.pixels;
			int iw = image.width;
			int x0 = posX >> 15;
			int y0 = posY >> 15;
			// The node may be larger than its image, so rows and columns outside the image are
			// skipped.
			for (int y = t; y < b; y++) {
				int sy = y - y0;
				if (sy < 0 || sy >= image.height) {
					continue;
				}
				for (int x = l; x < r; x++) {
					int sx = x - x0;
					if (sx < 0 || sx >= iw) {
						continue;
					}
					int p = src[sy * iw + sx];
					int a = p >>> 24;
					if (a == 0) {
						continue;
					}
					if (s != 32768) {
						p = lerpColor(0, p, s);
					}
					int i = y * w + x;
					// At full alpha the pixel is copied, because blend at 255 loses a step per
					// channel.
					px[i] = a == 255 ? p : blend(p, px[i], a);
				}
			}
		}
		if (model != null) {
			// The nearest SoftwareRenderer above draws the model. With none above, the model is
			// not drawn.
			for (Painter p = parent; p != null; p = p.parent) {
				if (p instanceof SoftwareRenderer) {
					((SoftwareRenderer) p).drawFaces(this, l, t, r, b);
					break;
				}
			}
		}
	}

	/** Fills l, t, r, b of a w x h buffer with color at the given opacity (0..255). */
	static void drawBackground(int[] buf, int w, int h, int l, int t, int r, int b, int color,
			int alpha) {
		int a = alpha & 255;
		if (l < 0) {
			l = 0;
		}
		if (t < 0) {
			t = 0;
		}
		if (r > w) {
			r = w;
		}
		if (b > h) {
			b = h;
		}
		if (a == 0) {
			return;
		}
		for (int y = t; y < b; y++) {
			for (int i = y * w + l, end = y * w + r; i < end; i++) {
				buf[i] = a == 255 ? color : blend(color, buf[i], a);
			}
		}
	}

	/** src over dst at opacity a (0..255), per channel. */
	static int blend(int src, int dst, int a) {
		// The >> 8 divides by 256, so a = 255 turns 255 into 254. The result's alpha byte is
		// always 0.
		int na = 255 - a;
		return ((src >> 16 & 255) * a + (dst >> 16 & 255) * na >> 8) << 16
				| ((src >> 8 & 255) * a + (dst >> 8 & 255) * na >> 8) << 8
				| (src & 255) * a + (dst & 255) * na >> 8;
	}
}
