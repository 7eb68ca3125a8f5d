/*
 * Loads a compact bitmap font from a platform resource and draws its glyphs into an int RGB pixel
 * buffer. load must succeed first: it reads a varint header, then a byte count and row width for
 * each glyph, then one block of run-length glyph data. drawGlyph decodes that block. measure and
 * advanceOf use the same row widths, so measured text matches drawn text. Tabs advance to
 * multiples of eight space widths.
 */
package app.asset;

import java.io.IOException;
import java.io.InputStream;

public class BitmapFont extends FixedMath {

	InputStream input;
	int lineHeight, ascent, spaceWidth, tabStop;
	int firstChar, lastChar;
	/**
	 * Offsets into glyphData with one extra entry, so glyph g owns bytes glyphStart[g] up to but
	 * not including glyphStart[g+1].
	 */
	int[] glyphStart;
	short[] glyphWidths;
	byte[] glyphData;

	public final int getLineHeight() {
		return lineHeight;
	}

	/**
	 * A space uses spaceWidth. Characters outside firstChar..lastChar, and glyphs with no data,
	 * advance 0.
	 */
	final int advanceOf(char c) {
		if (c == ' ') {
			return spaceWidth;
		}
		if (c >= firstChar && c <= lastChar) {
			int i = c - firstChar;
			return glyphWidths[i];
		}
		return 0;
	}

	public final boolean load(Platform platform, String path) {
		try {
			StringBuffer string = new StringBuffer();
			string.append('/');
			string.append(path);
			input = platform.openResource(string.toString());
			if (input == null) {
				return false;
			}
			spaceWidth = readVarint();
			// A tab stop is eight spaces, e.g. spaceWidth 4 gives 32.
			tabStop = spaceWidth << 3;
			lineHeight = readVarint();
			ascent = readVarint();
			firstChar = readVarint();
			lastChar = readVarint();
			int i = lastChar - firstChar + 1;
			glyphStart = newIntArray(i + 1);
			glyphWidths = newShortArray(i);
			int glyphCount = 0;
			// The first value read for each glyph is its byte count in glyphData, not a pixel
			// width. A row width follows only for non-empty glyphs, so empty glyphs keep width 0.
			for (int k = 0; k < i; k++) {
				glyphStart[k] = glyphCount;
				int width = readVarint();
				glyphCount += width;
				if (width != 0) {
					glyphWidths[k] = (short) readVarint();
				}
			}
			glyphStart[i] = glyphCount;
			int dataLen = readVarint();
			glyphData = newByteArray(dataLen);
			int offset = 0;
			// read may return fewer bytes than asked for, so the loop repeats until dataLen
			// reaches zero. An early end throws, and the catch below returns false.
			do {
				int read = input.read(glyphData, offset, dataLen);
				if (read == -1) {
					throw new IOException("eof");
				}
				offset += read;
				dataLen -= read;
			} while (dataLen != 0);
			input.close();
			input = null;
			return true;
		} catch (IOException e) {
			try {
				input.close();
			} catch (IOException x) {
			}
			input = null;
			return false;
		}
	}

	private final int readRaw() throws IOException {
		int b = input.read();
		if (b == -1) {
			throw new IOException("eof");
		}
		return b;
	}

	/**
	 * Big-endian 7-bit groups where a set high bit means more bytes follow, e.g. 0x81 0x05 gives
	 * (1 << 7) | 5 = 133. A byte below 128 is its own value.
	 */
	private final int readVarint() throws IOException {
		int b = readRaw();
		if (b >= 128) {
			b &= 127;
			int b2;
			do {
				b2 = readRaw();
				b = (b << 7) | (b2 & 127);
			} while (b2 >= 128);
		}
		return b;
	}

	/**
	 * Distance to the next stop, e.g. tabStop 32 and x 10 give 22. At an exact stop (x 32) it
	 * returns a full 32, never 0.
	 */
	final int tabWidth(int x) {
		return tabStop - x % tabStop;
	}

	public final int measure(String s) {
		int width = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '\t') {
				width += tabWidth(width);
			} else {
				width += advanceOf(s.charAt(i));
			}
		}
		return width;
	}

	final void drawGlyph(int c, int[] pixels, int width, int height, int clipLeft, int clipTop, int clipRight,
			int clipBottom, int fixedX, int fixedY, int color, int effect) {
		if (c >= firstChar && c <= lastChar) {
			int g = c - firstChar;
			int begin = glyphStart[g];
			int end = glyphStart[g + 1];
			if (begin == end) {
				return;
			}
			int xMax = clipRight - 1;
			int yMax = clipBottom - 1;
			int cr = (color >> 16) & 255;
			int cg = (color >> 8) & 255;
			int cb = color & 255;
			int halfColor = (color >> 1) & 8355711;
			short rowWidth = glyphWidths[g];
			byte[] data = glyphData;
			// Positions carry 15 fraction bits. Glyph pixels are laid out in rows of rowWidth
			// starting at px, and each row wraps back to px.
			int px = fixedX >> 15;
			int limitX = px + rowWidth;
			int x = px;
			int y = fixedY >> 15;
			while (begin < end) {
				// The high nibble is the run length, with 0 meaning 16. The low nibble is coverage
				// from 0 to 15.
				int packed = data[begin++] & 255;
				int nibCount = packed >> 4;
				if (nibCount == 0) {
					nibCount = 16;
				}
				int nibValue = packed & 15;
				// effect is a scale with 32768 as 1.0, e.g. effect 16384 on coverage 15 gives 16 *
				// 16384 >> 15 = 8, a half blend. Scaled coverage that falls to 0 is skipped like
				// empty pixels.
				if (nibValue != 0 && effect != 32768) {
					nibValue = (nibValue + 1) * effect >> 15;
				}
				// A transparent run only moves the cursor. The while lets one long run span
				// several rows.
				if (nibValue == 0) {
					x += nibCount;
					while (x >= limitX) {
						x -= rowWidth;
						y++;
					}
				} else {
					while (nibCount-- != 0) {
						if (x >= clipLeft && x < clipRight && y >= clipTop && y < clipBottom) {
							int offset = y * width + x;
							// Coverage 15 overwrites the pixel. Coverage 8 averages the pixel with
							// the colour, using the 0x7F7F7F mask so halving stays inside each
							// channel. Other values move each channel by coverage/16 of the gap.
							// The written pixel has no alpha byte.
							if (nibValue == 15) {
								pixels[offset] = color;
							} else if (nibValue == 8) {
								pixels[offset] = ((pixels[offset] >> 1) & 8355711) + halfColor;
							} else {
								int dst = pixels[offset];
								int dr = (dst >> 16) & 255;
								int dg = (dst >> 8) & 255;
								int db = dst & 255;
								dr += ((cr - dr) * nibValue) >> 4;
								dg += ((cg - dg) * nibValue) >> 4;
								db += ((cb - db) * nibValue) >> 4;
								pixels[offset] = (dr << 16) | (dg << 8) | db;
							}
							// Only unscaled draws cast a shadow, one pixel down and right. It is
							// halved under strong coverage and darkened by a quarter otherwise.
							// xMax and yMax keep it inside the clip's right and bottom edges.
							if (effect == 32768 && x < xMax && y < yMax) {
								int shadowOffset = offset + width + 1;
								int shadow = pixels[shadowOffset];
								if (nibValue > 7) {
									pixels[shadowOffset] = (shadow >> 1) & 8355711;
								} else {
									pixels[shadowOffset] = (shadow & 16777215)
											- ((shadow >> 2) & 4144959);
								}
							}
						}
						if (++x == limitX) {
							y++;
							x = px;
						}
					}
				}
			}
		}
	}
}
