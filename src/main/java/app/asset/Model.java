/*
 * Reads a pack of 3D models from a big-endian ".bin" resource: a material table, then named models
 * with vertex, texture-coordinate, remap and face arrays. Models go into a static linked list
 * headed by head, and materials into a static table that findMaterial searches. The stream readers
 * share static state (input, buffer, readPos, bufLen, stringBuf). load calls init to set that
 * state up and releases the buffers at the end. buildNormals derives per-vertex normals from the
 * faces, and addBoundingBox fills eight reserved vertex slots with box corners.
 */
package app.asset;

import java.io.IOException;
import java.io.InputStream;

public class Model extends FixedMath {
	short[] firstVertices;
	short[] secondVertices;
	short[] thirdVertices;
	boolean relative;
	public int boneCount;
	byte[] faceMaterials;
	short[] remap;
	short[] vertexX;
	short[] vertexY;
	short[] vertexZ;
	short[] texU;
	short[] texV;
	int lastLightZ;
	int lastLightX;
	int lastLightY;
	public int centerX;
	public int centerY;
	public int centerZ;
	public int radius;
	public String name;
	/**
	 * Head of the list of loaded models, newest first.
	 */
	public static Model head;
	int vertexCount;
	short[] normalX;
	short[] normalY;
	short[] normalZ;
	short[] vertexLight;
	public Model next;
	/**
	 * Reader state, valid only while load runs.
	 */
	static int readPos;
	static int bufLen;
	static byte[] buffer;
	static InputStream input;
	static StringBuffer stringBuf;
	static int materialCount;
	static Material[] materials;
	public boolean shiny;

	/**
	 * Appends to the shared table and gives the entry its slot number as index. Before any load,
	 * the table starts with 32 slots.
	 */
	public static final Material createMaterial(String name) {
		if (materials == null) {
			materials = new Material[32];
		}
		Material entry = new Material();
		entry.name = name;
		entry.index = materialCount;
		materials[materialCount++] = entry;
		return entry;
	}

	final void allocateFaces(int count) {
		firstVertices = newShortArray(count);
		secondVertices = newShortArray(count);
		thirdVertices = newShortArray(count);
		faceMaterials = newByteArray(count);
	}

	final void allocateVertices(int count) {
		// The last 8 vertices are reserved for the bounding-box corners written by addBoundingBox.
		vertexCount = count - 8;
		texU = newShortArray(count);
		texV = newShortArray(count);
		vertexX = newShortArray(count);
		vertexY = newShortArray(count);
		vertexZ = newShortArray(count);
	}

	final void addBoundingBox() {
		// bbox of vertex pool
		short[] vx = vertexX;
		short[] vy = vertexY;
		short[] vz = vertexZ;
		short minX = Short.MAX_VALUE;
		short maxX = Short.MIN_VALUE;
		short minY = Short.MAX_VALUE;
		short maxY = Short.MIN_VALUE;
		short minZ = Short.MAX_VALUE;
		short maxZ = Short.MIN_VALUE;
		int n = vx.length;
		// Scans only the real vertices, from n - 9 down to 0. With no real vertices the loop does
		// not run, and the corners get the untouched MAX/MIN start values.
		for (int i = n - 9; i >= 0; i--) {
			short x = vx[i];
			if (minX > x) {
				minX = x;
			}
			if (maxX < x) {
				maxX = x;
			}
			short y = vy[i];
			if (minY > y) {
				minY = y;
			}
			if (maxY < y) {
				maxY = y;
			}
			short z2 = vz[i];
			if (minZ > z2) {
				minZ = z2;
			}
			if (maxZ < z2) {
				maxZ = z2;
			}
		}
		// synthetic tail: 8 corners of the bbox
		int base = n - 8;
		// Bit 2 of the corner number selects min X, bit 1 selects min Y and bit 0 selects min Z,
		// e.g. base + 5 is (minX, maxY, minZ).
		vx[base + 0] = maxX;
		vx[base + 1] = maxX;
		vx[base + 2] = maxX;
		vx[base + 3] = maxX;
		vx[base + 4] = minX;
		vx[base + 5] = minX;
		vx[base + 6] = minX;
		vx[base + 7] = minX;
		vy[base + 0] = maxY;
		vy[base + 1] = maxY;
		vy[base + 2] = minY;
		vy[base + 3] = minY;
		vy[base + 4] = maxY;
		vy[base + 5] = maxY;
		vy[base + 6] = minY;
		vy[base + 7] = minY;
		for (int k = base; k < n; k += 2) {
			vz[k] = maxZ;
			vz[k + 1] = minZ;
		}
	}

	public static final void reset() {
		head = null;
		materials = null;
		materialCount = 0;
	}

	/**
	 * Clears earlier models and materials and makes sure the FixedMath tables exist. It also
	 * recreates the reader buffers, which load releases after each run.
	 */
	public static final void init() {
		reset();
		if (scratchInts == null) {
			FixedMath.touch();
		}
		if (sineTable == null) {
			FixedMath.initSineTable();
		}
		if (stringBuf == null) {
			stringBuf = new StringBuffer();
		}
		if (buffer == null) {
			buffer = new byte[512];
		}
		readPos = 0;
		bufLen = 0;
	}

	/**
	 * Linear search in load order. The first entry with an equal non-null name wins.
	 */
	public static final Material findMaterial(String name) {
		for (int i = 0; i < materialCount; i++) {
			Material entry = materials[i];
			if (entry.name != null && name.equals(entry.name)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * The list is newest first, so with duplicate names the model loaded last is returned.
	 */
	public static final Model findModel(String name) {
		for (Model m = head; m != null; m = m.next) {
			if (m.name.equals(name)) {
				return m;
			}
		}
		return null;
	}

	final void buildNormals() {
		// average per-vertex normals from per-face cross products of
		// (v0 - v1) and (v2 - v1)
		short[] w = remap;
		// A model with no remap table gets an empty one so total equals vertexCount.
		if (w == null) {
			w = new short[0];
			remap = w;
		}
		short[] firstIdx = firstVertices;
		short[] secondIdx = secondVertices;
		short[] thirdIdx = thirdVertices;
		byte[] materialIds = faceMaterials;
		int base = vertexCount;
		int total = base + w.length;
		short[] outX = new short[total];
		normalX = outX;
		short[] outY = new short[total];
		normalY = outY;
		short[] outZ = new short[total];
		normalZ = outZ;
		vertexLight = new short[total];
		// The first face's material decides the normal mode for the whole model, so at least one
		// face is needed.
		byte first = materialIds[0];
		// Flagged materials and relative models skip averaging and point every normal straight up
		// the y axis.
		if (materials[first].flatNormals || relative) {
			short[] dst = normalY;
			for (int k = total; --k >= 0;) {
				dst[k] = 32767;
			}
			return;
		}
		// Per-vertex face counts and normal sums, indexed like the normal arrays.
		byte[] counts = new byte[total];
		int[] sumX = new int[total];
		int[] sumY = new int[total];
		int[] sumZ = new int[total];
		short[] vx = vertexX;
		short[] vy = vertexY;
		short[] vz = vertexZ;
		Vector3 e1 = new Vector3();
		Vector3 e2 = new Vector3();
		int count = firstIdx.length;
		while (--count >= 0) {
			short aRaw = firstIdx[count];
			short a = aRaw;
			// Indices at or past vertexCount are remapped through remap. Sums still go to the raw
			// index.
			if (a >= base) {
				a = w[a - base];
			}
			short bRaw = secondIdx[count];
			short b = bRaw;
			if (b >= base) {
				b = w[b - base];
			}
			short cRaw = thirdIdx[count];
			short c = cRaw;
			if (c >= base) {
				c = w[c - base];
			}
			short ox = vx[b];
			short oy = vy[b];
			short oz = vz[b];
			e1.setComponents(vx[a] - ox, vy[a] - oy, vz[a] - oz);
			e2.setComponents(vx[c] - ox, vy[c] - oy, vz[c] - oz);
			// The edges are short fractions, so their cross product stays in int range as it is.
			e2.cross(e1, e2);
			int nx = e2.x;
			int ny = e2.y;
			int nz = e2.z;
			counts[aRaw]++;
			sumX[aRaw] += nx;
			sumY[aRaw] += ny;
			sumZ[aRaw] += nz;
			counts[bRaw]++;
			sumX[bRaw] += nx;
			sumY[bRaw] += ny;
			sumZ[bRaw] += nz;
			counts[cRaw]++;
			sumX[cRaw] += nx;
			sumY[cRaw] += ny;
			sumZ[cRaw] += nz;
		}
		// Dividing by the face count keeps sums small before normalize. For example, sums (0, 300,
		// 0) from three faces become (0, 100, 0).
		for (int k = total; --k >= 0;) {
			byte c = counts[k];
			if (c != 0) {
				e2.setComponents(sumX[k], sumY[k], sumZ[k]);
				if (c > 1) {
					e2.x /= c;
					e2.y /= c;
					e2.z /= c;
				}
				e2.normalize();
				// Clamp to the short range before narrowing, so 32768 becomes 32767 instead of
				// wrapping to -32768.
				if (e2.x >= 32768) {
					e2.x = 32767;
				} else if (e2.x < -32768) {
					e2.x = -32768;
				}
				if (e2.y >= 32768) {
					e2.y = 32767;
				} else if (e2.y < -32768) {
					e2.y = -32768;
				}
				if (e2.z >= 32768) {
					e2.z = 32767;
				} else if (e2.z < -32768) {
					e2.z = -32768;
				}
				outX[k] = (short) e2.x;
				outY[k] = (short) e2.y;
				outZ[k] = (short) e2.z;
			} else {
				// A vertex that no face uses gets a straight-up normal.
				outY[k] = 32767;
			}
		}
	}

	/**
	 * Layout: material count byte; then for each material a name, an optional sprite name and its
	 * fields; then models until an empty name. Strings carry a 16-bit length.
	 */
	public static final void load(String path, SegmentCache store) {
		init();
		try {
			StringBuffer string = new StringBuffer();
			string.append('/');
			string.append(path);
			string.append(".bin");
			String resName = string.toString();
			input = store.platform.openResource(resName);
			if (input == null) {
				System.out.println("V3dModel open error");
				return;
			}
			materialCount = readByte();
			// One spare slot beyond the stored materials.
			materials = new Material[materialCount + 1];
			for (int i = 0; i < materialCount; i++) {
				Material entry = new Material();
				materials[i] = entry;
				entry.name = readString();
				String spriteName = readString();
				// With no sprite name the material stores a 32-bit colour. Otherwise a
				// flat-normals byte and a repeat-bits byte follow.
				if (spriteName == null) {
					int pair = readPair();
					entry.color = pair;
				} else {
					Sprite spr = new Sprite();
					spr.name = spriteName;
					entry.texture = spr;
					entry.flatNormals = readByte() == 1;
					spr.repeatBits = readByte();
				}
			}
			while (true) {
				String modelName = readString();
				if (modelName == null) {
					break;
				}
				Model model = new Model();
				// Pushed onto head, so the list ends up in reverse file order.
				model.next = head;
				head = model;
				model.name = modelName;
				model.centerX = readPair();
				model.centerY = readPair();
				model.centerZ = readPair();
				model.radius = readPair();
				// This count includes the eight box-corner slots. All of them are read from the
				// file, and allocateVertices keeps count - 8 in the field.
				int vertexCount = readShort();
				model.allocateVertices(vertexCount);
				readShorts(model.vertexX, vertexCount);
				readShorts(model.vertexY, vertexCount);
				readShorts(model.vertexZ, vertexCount);
				readShorts(model.texU, vertexCount);
				readShorts(model.texV, vertexCount);
				int remapCount = readShort();
				model.remap = new short[remapCount];
				readShorts(model.remap, remapCount);
				int faceCount = readShort();
				model.allocateFaces(faceCount);
				readShorts(model.firstVertices, faceCount);
				readShorts(model.secondVertices, faceCount);
				readShorts(model.thirdVertices, faceCount);
				readBytes(model.faceMaterials, faceCount);
			}
			input.close();
			input = null;
			// Textures are resolved after the stream is closed. A name the store lacks (-1) keeps
			// its pixel-less sprite. A found slot with a null entry leaves the material
			// untextured.
			for (int i = 0; i < materialCount; i++) {
				Material entry = materials[i];
				Sprite sprite = entry.texture;
				if (sprite != null) {
					int idx = store.indexOf(sprite.name);
					if (idx != -1) {
						Glyph image = store.getEntry(idx);
						if (image == null) {
							entry.texture = null;
						} else {
							// An image that is not fully opaque is alpha-blended.
							sprite.set(sprite.name, image.pixels, image.width, image.height, !image.opaque);
						}
					}
				}
			}
		} catch (IOException e) {
			System.out.println("V3dModel open error");
			try {
				input.close();
			} catch (IOException x) {
			}
			input = null;
		}
		// Runs on both paths, so the next load must go through init again, which load does.
		buffer = null;
		stringBuf = null;
	}

	/**
	 * Refills the 512-byte buffer from the start once all of it is consumed.
	 */
	private static final int readByte() throws IOException {
		if (readPos >= bufLen) {
			readPos = 0;
			bufLen = input.read(buffer, 0, buffer.length);
			// A file that ends early is a read error, so load stops there.
			if (bufLen < 0) {
				throw new IOException("eof");
			}
		}
		return buffer[readPos++] & 0xff;
	}

	private static final void readBytes(byte[] out, int count) throws IOException {
		for (int i = 0; i < count; i++) {
			out[i] = (byte) readByte();
		}
	}

	/**
	 * The low half is unsigned, so its sign cannot spread, e.g. 0x0001 and 0x8000 give 0x18000 =
	 * 98304.
	 */
	private static final int readPair() throws IOException {
		return readShort() << 16 | readShort();
	}

	/**
	 * Unsigned 0 to 65535. Callers that store into short arrays reinterpret it as signed.
	 */
	private static final int readShort() throws IOException {
		return readByte() << 8 | readByte();
	}

	/**
	 * Fast path while both bytes are buffered (pos < bufLen - 1). Otherwise readByte reads across
	 * a refill, e.g. pos 511 of 512, and pos and limit are resynced from the shared state.
	 */
	private static final void readShorts(short[] out, int count) throws IOException {
		int pos = readPos;
		int limit = bufLen - 1;
		for (int i = 0; i < count; i++) {
			if (pos < limit) {
				out[i] = (short) (buffer[pos++] << 8 | buffer[pos++] & 0xff);
			} else {
				readPos = pos;
				out[i] = (short) (readByte() << 8 | readByte());
				pos = readPos;
				limit = bufLen - 1;
			}
		}
		readPos = pos;
	}

	/**
	 * One byte per char. A length of 0 returns null, which marks both the end of the model list
	 * and a missing sprite name.
	 */
	private static final String readString() throws IOException {
		int len = readShort();
		if (len == 0) {
			return null;
		}
		stringBuf.setLength(0);
		while (len != 0) {
			stringBuf.append((char) readByte());
			len--;
		}
		return stringBuf.toString();
	}

	/**
	 * Only the bounding sphere is scaled. Vertex arrays stay as loaded.
	 */
	public final void scale(int factor) {
		centerX = mulFixed(centerX, factor);
		centerY = mulFixed(centerY, factor);
		centerZ = mulFixed(centerZ, factor);
		radius = mulFixed(radius, factor);
	}
}
