package app.asset;

public class Panel extends Painter {

	public Painter focus;

	public static SegmentCache images;

	public int unfocusedShade;

	static int defaultColor;

	public int buttonSize;

	public static boolean touchScreen;

	public final Label addItem(String text) {
		// text must be non-empty, and at least two chars long when touchScreen is set. The first
		// char is the key, and it is kept in the label text unless a touch screen trims it.
		char k = text.charAt(0);
		if (touchScreen) {
			if (text.charAt(1) == ' ') {
				text = text.substring(2);
			}
		}
		return createLabel(text, k);
	}

	public final Label createLabel(String text, int k) {
		Label l = new Label();
		l.setText(text);
		l.setKey(k);
		if (buttonSize != 0) {
			height += 2;
		}
		attach(l);
		if (buttonSize != 0) {
			height += 2;
		}
		return l;
	}

	public final Label addIconItem(String text, int align) {
		Label l = addItem(text);
		l.setImageIndex(align);
		return l;
	}

	public final void attach(Painter child) {
		// The first attached child takes the focus; the rest get the unfocused shade.
		if (focus == null) {
			focus = child;
		} else {
			child.setShade(unfocusedShade);
		}
		addBelow(child);
	}

	public final void addButton(int key, int image) {
		int inset = buttonSize;
		Painter p = new Painter();
		p.color = color;
		p.setKey(key);
		p.setSize(inset, inset);
		super.attach(p);

		Painter n = new Painter();
		n.setKey(key);
		n.setImage(images, image);
		// Centres the image inside the inset-sized square.
		int x = inset - n.width >> 1;
		int y = inset - n.height >> 1;
		n.moveTo(x, y);
		n.setShade(unfocusedShade);
		p.appendChild(n);
	}

	private final void unmarkFocused() {
		Painter p = focusMarker();
		if (p == null) {
			return;
		}
		p.setShade(unfocusedShade);
	}

	long markTime;

	public final void updateTiming(int x, int y) {
		if (buttonSize == 0) {
			return;
		}
		if (focus == null) {
			return;
		}
		Painter obj = focusMarker();
		// The focus marker is reset to unfocusedShade after 200 ms, or at once if the clock went
		// backwards.
		if (obj.shade <= unfocusedShade) {
			return;
		}
		long dt = System.currentTimeMillis() - markTime;
		if (dt > 200 || dt < 0) {
			obj.shade = unfocusedShade;
		}
	}

	public final Painter focusMarker() {
		Painter r = focus;
		if (r != null && r.firstChild != null) {
			r = r.firstChild;
			while (r.nextSibling != null) {
				r = r.nextSibling;
			}
		}
		return r;
	}

	public final Label currentText() {
		Painter l = focusMarker();
		if (l == null || l.imageIndex != -1) {
			return null;
		}
		return (Label) l;
	}

	public final char handleKey(char key, int x, int y) {
		// Key 5 with a position is a tap on a child.
		if (key == 5 && (x != 0 || y != 0)) {
			if (buttonSize != 0) {
				for (Painter candidate = firstChild;
						candidate != null;
						candidate = candidate.nextSibling) {
					if (x >= candidate.left && x <= candidate.right
							&& y >= candidate.top && y <= candidate.bottom) {
						unmarkFocused();
						focus = candidate;
						markFocused();
						return (char) candidate.key;
					}
				}
				unmarkFocused();
			} else if (x >= left && x < right && y >= top && y < bottom) {
				for (Painter candidate = firstChild;
						candidate != null;
						candidate = candidate.nextSibling) {
					if (y >= candidate.top && y < candidate.bottom) {
						unmarkFocused();
						focus = candidate;
						markFocused();
						return (char) candidate.key;
					}
				}
			}
			key = 0;
		}
		if (buttonSize == 0) {
			// Manually handle keys in list modes.
			if (key == 3) {
				// move the focus to the previous child
				unmarkFocused();
				// Needs at least one child. When the focus is the first child, c never matches, so
				// n ends on the last child and the focus wraps around.
				Painter n = firstChild;
				Painter c = n.nextSibling;
				for (;;) {
					if (c == focus || c == null) {
						break;
					}
					n = c;
					c = c.nextSibling;
				}
				focus = n;
				key = 0;
				markFocused();
				return key;
			} else if (key == 4) {
				// move the focus to the next child, wrapping around
				if (focus != null) {
					unmarkFocused();
					focus = focus.nextSibling;
				}
				if (focus == null) {
					focus = firstChild;
				}
				key = 0;
				markFocused();
				return key;
			} else if (key == 5 || key == '\n') {
				if (focus != null) {
					return (char) focus.key;
				}
			} else if (key == 1 || key == 2) {
				// passed on to the focused child when its text holds a ':'
				Label l = currentText();
				if (l != null && l.text.indexOf(':') != -1) {
					return (char) focus.key;
				}
			}
		}
		// Search for a button mapped to the returned key.
		if (key != 0) {
			Painter child = firstChild;
			for (;;) {
				if (child == null) {
					break;
				} else if (child.key == key) {
					unmarkFocused();
					focus = child;
					markFocused();
					break;
				}
				child = child.nextSibling;
			}
		}
		return key;
	}

	public final void arrangeChildren(int w, int h) {
		int inset = buttonSize;
		// Example: w 240, h 300 gives cell height 100 and cell width 32 + 112 / 3 = 69; the height
		// is then clamped to 69.
		if (inset == 0) {
			return;
		}
		int rows = 3;
		int margin = 16 << 1;
		int cellHeight = h / rows;
		int cellWidth = margin + (w - (margin << 2)) / 3;
		int insetX = cellWidth - margin >> 1;
		if (cellHeight > cellWidth) {
			cellHeight = cellWidth;
		}
		int insetY = cellHeight - margin >> 1;
		int ix = -insetX;
		int iy = 0;
		width = 0;
		height = rows * cellHeight - insetY;
		int dx = cellWidth - inset >> 1;
		int dy = cellHeight - inset >> 1;
		Painter child = firstChild;
		// Pairs of children at the left and right edges, one pair per row.
		for (; child != null && child.nextSibling != null && rows > 1; --rows) {
			child.moveTo(ix + dx, iy + dy);
			Painter pair = child.nextSibling;
			pair.moveTo(w + insetX - cellWidth + dx, iy + dy);
			child = pair.nextSibling;
			iy += cellHeight;
		}
		// The remaining children side by side in the last row.
		while (child != null) {
			child.moveTo(ix + dx, iy + dy);
			child = child.nextSibling;
			ix += cellWidth;
		}
	}

	public final void markFocused() {
		if (focus == null) {
			focus = firstChild;
		}
		Painter n = focusMarker();
		if (n == null) {
			return;
		}
		n.setShade(32768);
		markTime = System.currentTimeMillis();
	}

	public final void selectById(int n) {
		// Every matching child is visited, so the last match keeps the focus.
		for (Painter c = firstChild; c != null; c = c.nextSibling) {
			if (c.key != n) {
				continue;
			}
			if (c == focus) {
				continue;
			}
			if (focus != null) {
				unmarkFocused();
			}
			focus = c;
			markFocused();
		}
	}

	public final int indexOfCurrent() {
		int k = 0;
		for (Painter c = firstChild; c != null; c = c.nextSibling) {
			if (c == focus) {
				break;
			}
			++k;
		}
		// Equals the child count when the focus is not among the children.
		return k;
	}

	public static final void setDefaultColor(int color) {
		defaultColor = color;
	}

	public final void selectByIndex(int fi) {
		if (focus != null) {
			unmarkFocused();
		}
		int i = 0;
		for (Painter c = firstChild; c != null; c = c.nextSibling) {
			if (i == fi) {
				focus = c;
				markFocused();
				break;
			}
			++i;
		}
	}

	public Panel() {
		color = defaultColor;
		unfocusedShade = 16384;
		zIndex = -1000;
	}

}
