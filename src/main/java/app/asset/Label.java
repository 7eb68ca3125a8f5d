package app.asset;

import java.io.IOException;
import java.io.InputStream;

/**
 * Text that supports static and numeric content.
 */
public class Label extends Painter {
	/** Default display font */
	static BitmapFont defaultFont;
	
	/** Default text colour */
	public static int defaultTextColor;
	
	/** Used font */
	BitmapFont font = defaultFont;

	/** Sequence of digits considered as part of string content, least significant first */
	byte[] digits;
	
	/** Number of useful digits in buffer */
	int digitCount;
	
	/** Buffer storage capacity */
	int capacity;
	
	/** Static content */
	String text;
	
	/** Text colour */
	int textColor = defaultTextColor;
	
	/** Sum of content character codes */
	int checksum;
	
	/**
	 * Extend the inherited value with the checksum and text colour of this label.
	 * @see Painter#signature(int, int, int)
	 */
	protected final int signature(int x, int y, int shade) {
		// Content changes alter the result through the checksum term: a checksum of 100 with
		// text colour 2 adds 100 * 8 + 2 = 802.
		return super.signature(x, y, shade) + (checksum << 3) + textColor;
	}
	
	/**
	 * Decrease the numeric value by one.
	 */
	public final void decrement() {
		// Goes through the decimal value, so the digit buffer is rebuilt and the size recomputed.
		setNumber(getValue() - 1);
	}
	
	/**
	 * Render text into pixel storage.
	 * @param pixels Canvas pixel memory.
	 * @param w Canvas width.
	 * @param h Canvas height.
	 * @param left Left clipping boundary.
	 * @param top Top clipping boundary.
	 * @param right Right clipping boundary.
	 * @param bottom Bottom clipping boundary.
	 */
	protected final void draw(int[] pixels, int w, int h,
								  int left, int top, int right, int bottom) {
		int filter = shade;
		// 32768 is the neutral shade; otherwise combine with the parent's shade
		if (parent != null && parent.shade != 32768)
			if (filter == 32768)
				filter = parent.shade;
			else filter = mulFixed(filter, parent.shade);
		drawBackground(pixels, w, h, left, top, right, bottom, color, color >> 24);
		int length = text.length();
		// Positions carry 15 fraction bits; 65536 is 2 << 15, the same 2-pixel margin updateSize
		// starts each line with.
		int x = posX + 65536;
		int startX = x;
		int y = posY;
		final BitmapFont f = font;
		// A lineHeight of 12 gives 12 << 15 = 393216.
		int lineAdvance = f.lineHeight << 15;
		// One line above the top clip, so a line cut by the top edge still draws.
		int topY = (top << 15) - lineAdvance;
		for (int index = 0; index < length; ++index) {
			char ch = text.charAt(index);
			if (ch == '\n') {
				y += lineAdvance;
				x = startX;
				// Stops once a new line starts below the bottom clip.
				if ((y >> 15) > bottom)
					break;
				continue;
			}
			if (ch == '\t') {
				// The tab width depends on the pixel offset within the line, margin included, as
				// in updateSize.
				x += f.tabWidth(x - posX >> 15) << 15;
				continue;
			}
			int xAdvance = f.advanceOf(ch);
			// Zero-advance characters are neither drawn nor moved past.
			if (xAdvance == 0)
				continue;
			if (ch != ' ') {
				int limitX = x >> 15;
				int maxX = limitX + xAdvance;
				if (limitX < left)
					limitX = left;
				if (maxX > right)
					maxX = right;
				// Draws only if the glyph's pixel span overlaps left to right.
				if (limitX < maxX && y > topY)
					f.drawGlyph(ch, pixels, w, h, left, top, right, bottom,
									x, y, textColor, filter);
			}
			x += xAdvance << 15;
		}
		// Digits are stored least significant first, so they are walked backwards and drawn after
		// the text.
		for (int id = digitCount - 1; id >= 0; --id) {
			char ch = (char) digits[id];
			int xAdvance = f.advanceOf(ch) << 15;
			if (xAdvance != 0 && ch != ' ')
				f.drawGlyph(ch, pixels, w, h, left, top, right, bottom,
								x, y, textColor, filter);
			x += xAdvance;
		}
	}

	/**
	 * Retrieve the default font. 
	 * @return Bitmap font or null if not configured. 
	 */
	public static final BitmapFont getFont() {
		return defaultFont;
	}

	/**
	 * Extract numerical content of number sequence.
	 * @return Represented integral number.
	 */
	public final int getValue() {
		int value = 0;
		// Digits are ASCII and 48 is '0'; stored '3','2','1' give 123.
		for (int index = digitCount - 1; index >= 0; --index) {
			value *= 10;
			value += digits[index] - 48;
		}
		return value;
	}

	/**
	 * Advance to the next sequential number.
	 */
	public final void increment() {
		// Carry ripples up from the least significant digit: '9','9','1' (199) becomes '0','0','2'
		// (200). At capacity, all nines wrap to zeros.
		int id = 0;
		while (id < digitCount) {
			byte value = (byte) (digits[id] + 1);
			if (value <= '9') {
				digits[id] = value;
				break;
			}
			digits[id] = '0';
			++id;
			if (id != digitCount)
				continue;
			if (id == capacity)
				break;
			// Add a new digit; the next pass turns it into '1'
			digits[id] = '0';
			++digitCount;
		}
		updateSize();
	}

	/**
	 * Analyze content and store check sum and dimensions.
	 */
	public final void updateSize() {
		// This branch leaves the checksum untouched.
		if (sizeSource != null) {
			// Take the size of the referenced painter
			width = sizeSource.width;
			height = sizeSource.height;
			return;
		}
		BitmapFont f;
		// Line width starts at the 2-pixel margin, matching draw.
		int strLength = 2;
		checksum = 0;
		// With no text or font, the checksum is 0 and width and height keep their old values.
		if (text == null || (f = font) == null)
			return;
		int maxWidth = 0;
		int lineHeight = f.lineHeight;
		int totalHeight = lineHeight;
		String content;
		if ((content = text) != null) {
			int length = content.length();
			for (int index = 0; index < length; ++index) {
				char ch = content.charAt(index);
				checksum += ch;
				if (ch == '\n') {
					totalHeight += lineHeight;
					if (strLength > maxWidth)
						maxWidth = strLength;
					strLength = 2;
					continue;
				}
				if (ch == '\t') {
					strLength += f.tabWidth(strLength);
					continue;
				}
				strLength += f.advanceOf(ch);
			}
		}
		// Digits extend the last line.
		for (int id = digitCount - 1; id >= 0; --id) {
			char ch = (char) digits[id];
			checksum += ch;
			strLength += f.advanceOf(ch);
		}
		if (strLength > maxWidth)
			maxWidth = strLength;
		// Width is the widest line; height is lineHeight times the line count.
		width = maxWidth;
		height = totalHeight;
	}

	/**
	 * Set digit content from string builder content.
	 * @param buffer Mutable string source.
	 */
	public final void setBuffer(StringBuffer buffer) {
		digitCount = 0;
		if (buffer == null)
			return;
		// Read from the end, so the last characters are kept: "12345" with capacity 3 shows "345".
		int lastIndex = buffer.length() - 1;
		for (int index = lastIndex; index >= 0; --index) {
			this.digits[digitCount++] = (byte) buffer.charAt(index);
			if (digitCount == this.capacity)
				break;
		}
		updateSize();
	}

	/**
	 * Assign font for subsequent display use.
	 * @param font Font to assign.
	 */
	public static final void setFont(BitmapFont font) {
		defaultFont = font;
	}

	/**
	 * Set decimal value for text display.
	 * @param number Number to represent.
	 */
	public final void setNumber(int number) {
		digitCount = 0;
		do {
			// Low-order digits are kept: 12345 with capacity 3 becomes "345". Zero yields one '0'.
			digits[digitCount++] = (byte) (48 + number % 10);
			number /= 10;
		} while (number != 0 && digitCount < capacity);
		updateSize();
	}
	
	/**
	 * Configure the maximum length of a numerical string part.
	 * @param n Maximum number of recognized digits.
	 */
	public final void setCapacity(int n) {
		capacity = n;
		digits = new byte[capacity];
		// Each call adds room for capacity zeros; updateSize later replaces the width.
		width += capacity * font.advanceOf('0');
	}
	
	/**
	 * Transfer text content from specified resource stream.
	 * @param platform Facility to access resources by name.
	 * @param name Resource name, looked up below the root path.
	 */
	public final void loadText(Platform platform, String name) {
		StringBuffer path = new StringBuffer("/");
		path.append(name);
		InputStream input = platform.openResource(path.toString());
		if (input == null)
			return;
		int c;
		StringBuffer buffer = new StringBuffer();
		try {
			// Each byte becomes one char, with no charset decoding.
			while ((c = input.read()) != -1) {
				buffer.append((char)c);
			}
			input.close();
		} catch (IOException exc) {
			try {
				input.close();
			} catch (IOException x) {
			}
		}
		wrapText(buffer);
	}

	/**
	 * Specify the content of this label.
	 * @param text String to assign.
	 */
	public final void setText(String text) {
		this.text = text;
		updateSize();
	}
	
	/**
	 * Break a long string by inserting line breaks between words.
	 * @param buffer Source string.
	 */
	public final void wrapText(StringBuffer buffer) {
		BitmapFont f;
		if ((f = font) == null) {
			f = defaultFont;
			font = f;
		}
		int strLength = 2;
		// The current width is the wrap limit, so it must be set before wrapping.
		int maxWidth = width;
		int length = buffer.length();
		int spacePos = -1;
		int spaceWidth = 0;
		for (int index = 0; index < length; ++index) {
			char ch = buffer.charAt(index);
			if (ch == '\n') {
				strLength = 2;
				continue;
			}
			strLength += f.advanceOf(ch);
			if (ch == ' ') {
				spacePos = index;
				spaceWidth = strLength;
			}
			// The last space becomes a newline. Without a space, the overlong line ends at the
			// next space.
			if (strLength > maxWidth) {
				strLength -= spaceWidth;
				if (spacePos != -1)
					buffer.setCharAt(spacePos,'\n');
				spacePos = -1;
				spaceWidth = 0;
			}
		}
		// setText recomputes the size from the wrapped lines.
		setText(buffer.toString());
	}
	
	/**
	 * Assign the default text colour.
	 * @param color Text colour.
	 */
	public static final void setDefaultTextColor(int color) {
		defaultTextColor = color;
	}

	/**
	 * Retrieve text representation of this.
	 * @return String describing text string.
	 */
	public final String toString() {
		return text;
	}
	
	/**
	 * The text stays null until setText, and draw needs it set.
	 */
	public Label() {
	}
	
	/**
	 * Specify text content.
	 * @param text Text to assign.
	 */
	public Label(String text) {
		setText(text);
	}

}
