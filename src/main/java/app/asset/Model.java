package app.asset;

import java.io.IOException;
import java.io.InputStream;

public class Model extends FixedMath {
	short[] positions;
	short[] normals;
	short[] uvs;
	boolean relative;
	public int boneCount;
	byte[] boneIds;
	short[] remap;
	short[] vertexX;
	short[] vertexY;
	short[] vertexZ;
	short[] texU;
	short[] texV;
	int lastZ;
	int lastX;
	int lastY;
	public int centerX;
	public int centerY;
	public int centerZ;
	public int radius;
	public String name;
	public static Model head;
	int vertexCount;
	short[] normalX;
	short[] normalY;
	short[] normalZ;
	short[] vertexLight;
	public Model next;
	static int readPos;
	static int bufLen;
	static byte[] buffer;
	static InputStream input;
	static StringBuffer stringBuf;
	static int entryCount;
	static Material[] entries;
	public boolean dirty;

	public static final Material createEntry(String name) {
		if (entries == null) {
			entries = new Material[32];
		}
		Material entry = new Material();
		entry.name = name;
		entry.index = entryCount;
		entries[entryCount++] = entry;
		return entry;
	}

	final void readPositions(int count) {
		positions = newShortArray(count);
		normals = newShortArray(count);
		uvs = newShortArray(count);
		boneIds = newByteArray(count);
	}

	final void readBones(int count) {
		// The last 8 vertices are reserved for the bounding-box corners written by smoothNormals.
		vertexCount = count - 8;
		texU = newShortArray(count);
		texV = newShortArray(count);
		vertexX = newShortArray(count);
		vertexY = newShortArray(count);
		vertexZ = newShortArray(count);
	}

	final void smoothNormals() {
		// bbox of vertex pool
		short[] vx = vertexX;
		short[] vy = vertexY;
		short[] vz = vertexZ;
		short minX = 32767;
		short maxX = -32768;
		short minY = 32767;
		short maxY = -32768;
		short minZ = 32767;
		short maxZ = -32768;
		int n = vx.length;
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
		entries = null;
		entryCount = 0;
	}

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

	public static final Material findEntry(String name) {
		for (int i = 0; i < entryCount; i++) {
			Material entry = entries[i];
			if (entry.name != null && name.equals(entry.name)) {
				return entry;
			}
		}
		return null;
	}

	public static final Model findModel(String name) {
		for (Model m = head; m != null; m = m.next) {
			if (m.name.equals(name)) {
				return m;
			}
		}
		return null;
	}

	final void buildTangents() {
		// average per-vertex normals from per-face cross products of
		// (v0 - v1) and (v2 - v1)
		short[] w = remap;
		// A model with no remap table gets an empty one so total equals vertexCount.
		if (w == null) {
			w = new short[0];
			remap = w;
		}
		short[] posIdx = positions;
		short[] normIdx = normals;
		short[] uvIdx = uvs;
		byte[] bones = boneIds;
		int base = vertexCount;
		int total = base + w.length;
		short[] outX = new short[total];
		normalX = outX;
		short[] outY = new short[total];
		normalY = outY;
		short[] outZ = new short[total];
		normalZ = outZ;
		vertexLight = new short[total];
		byte first = bones[0];
		// Flagged materials and relative models skip averaging and point every normal straight up
		// the y axis.
		if (entries[first].flatNormals || relative) {
			short[] dst = normalY;
			for (int k = total; --k >= 0;) {
				dst[k] = 32767;
			}
			return;
		}
		byte[] counts = new byte[total];
		int[] sumX = new int[total];
		int[] sumY = new int[total];
		int[] sumZ = new int[total];
		short[] vx = vertexX;
		short[] vy = vertexY;
		short[] vz = vertexZ;
		Vector3 e1 = new Vector3();
		Vector3 e2 = new Vector3();
		int count = posIdx.length;
		while (--count >= 0) {
			short pRaw = posIdx[count];
			short pIdx = pRaw;
			// Indices at or past vertexCount are remapped through remap. Sums still go to the raw
			// index.
			if (pIdx >= base) {
				pIdx = w[pIdx - base];
			}
			short nRaw = normIdx[count];
			short nIdx = nRaw;
			if (nIdx >= base) {
				nIdx = w[nIdx - base];
			}
			short uRaw = uvIdx[count];
			short uIdx = uRaw;
			if (uIdx >= base) {
				uIdx = w[uIdx - base];
			}
			short ox = vx[nIdx];
			short oy = vy[nIdx];
			short oz = vz[nIdx];
			e1.setComponents(vx[pIdx] - ox, vy[pIdx] - oy, vz[pIdx] - oz);
			e2.setComponents(vx[uIdx] - ox, vy[uIdx] - oy, vz[uIdx] - oz);
			// The edges are short fractions, so their cross product stays in int range as it is.
			e2.cross(e1, e2);
			int nx = e2.x;
			int ny = e2.y;
			int nz = e2.z;
			counts[pRaw]++;
			sumX[pRaw] += nx;
			sumY[pRaw] += ny;
			sumZ[pRaw] += nz;
			counts[nRaw]++;
			sumX[nRaw] += nx;
			sumY[nRaw] += ny;
			sumZ[nRaw] += nz;
			counts[uRaw]++;
			sumX[uRaw] += nx;
			sumY[uRaw] += ny;
			sumZ[uRaw] += nz;
		}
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
				// Clamp to short range before storing; a unit length would otherwise overflow.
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
				// Vertices used by no face default to an up normal.
				outY[k] = 32767;
			}
		}
	}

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
			entryCount = readByte();
			// One spare slot beyond the stored entries.
			entries = new Material[entryCount + 1];
			for (int i = 0; i < entryCount; i++) {
				Material entry = new Material();
				entries[i] = entry;
				entry.name = readString();
				String spriteName = readString();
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
				// A zero-length name ends the model list.
				if (modelName == null) {
					break;
				}
				Model model = new Model();
				// Models are prepended, so the list runs in reverse file order.
				model.next = head;
				head = model;
				model.name = modelName;
				model.centerX = readPair();
				model.centerY = readPair();
				model.centerZ = readPair();
				model.radius = readPair();
				int vertexCount = readShort();
				model.readBones(vertexCount);
				readShorts(model.vertexX, vertexCount);
				readShorts(model.vertexY, vertexCount);
				readShorts(model.vertexZ, vertexCount);
				readShorts(model.texU, vertexCount);
				readShorts(model.texV, vertexCount);
				int weightCount = readShort();
				model.remap = new short[weightCount];
				readShorts(model.remap, weightCount);
				int positionCount = readShort();
				model.readPositions(positionCount);
				readShorts(model.positions, positionCount);
				readShorts(model.normals, positionCount);
				readShorts(model.uvs, positionCount);
				readBytes(model.boneIds, positionCount);
			}
			input.close();
			input = null;
			for (int i = 0; i < entryCount; i++) {
				Material entry = entries[i];
				Sprite sprite = entry.texture;
				if (sprite != null) {
					int idx = store.indexOf(sprite.name);
					if (idx != -1) {
						Glyph entry2 = store.getEntry(idx);
						if (entry2 == null) {
							entry.texture = null;
						} else {
							// An image that is not fully opaque is alpha-blended.
							sprite.set(sprite.name, entry2.pixels, entry2.width, entry2.height, !entry2.opaque);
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
		// Read buffers are released after every load, whether it succeeded or failed.
		buffer = null;
		stringBuf = null;
	}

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

	private static final int readPair() throws IOException {
		return readShort() << 16 | readShort();
	}

	private static final int readShort() throws IOException {
		return readByte() << 8 | readByte();
	}

	private static final void readShorts(short[] out, int count) throws IOException {
		int pos = readPos;
		int limit = bufLen - 1;
		for (int i = 0; i < count; i++) {
			// Fast path needs both bytes of a short already buffered. Otherwise fall back to
			// readByte, which refills.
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

	private static final String readString() throws IOException {
		int len = readShort();
		// Length 0 stands for null, which is how the file marks the end of a list.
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

	public final void scale(int factor) {
		centerX = mulFixed(centerX, factor);
		centerY = mulFixed(centerY, factor);
		centerZ = mulFixed(centerZ, factor);
		radius = mulFixed(radius, factor);
	}
}
