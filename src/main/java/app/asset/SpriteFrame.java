package app.asset;

/**
 * Flat textured quad (two faces), placed relative to its parent without its rotation.
 */
public class SpriteFrame extends Model {

	public final void setQuad(int radius, int material, int x0, int y0, int z0, int x1, int y1,
			int z1, int x2, int y2, int z2, int x3, int y3, int z3) {
		this.radius = radius;
		relative = true;
		allocateVertices(12);
		int[] c = { x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3 };
		for (int i = 0; i < 4; i++) {
			// Corners are stored as fractions of radius in 1.15. A corner at half the radius
			// becomes 16384.
			vertexX[i] = (short) divFixed(c[i * 3], radius);
			vertexY[i] = (short) divFixed(c[i * 3 + 1], radius);
			vertexZ[i] = (short) divFixed(c[i * 3 + 2], radius);
		}
		// The texture coordinates are vertex 0 (0, 0), 1 (0, 511), 2 (511, 511) and 3 (511, 0).
		texV[1] = texU[2] = texV[2] = texU[3] = 511;
		remap = new short[0];
		allocateFaces(2);
		// faces (0, 1, 2) and (0, 2, 3); firstVertices holds the first vertex of each
		secondVertices[0] = 1;
		secondVertices[1] = thirdVertices[0] = 2;
		thirdVertices[1] = 3;
		faceMaterials[0] = faceMaterials[1] = (byte) material;
		addBoundingBox();
	}
}
