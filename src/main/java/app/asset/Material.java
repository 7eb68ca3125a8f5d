package app.asset;

/**
 * Surface of a model face: a name, a flat-normals flag, and either a texture or a colour.
 */
public class Material {
	
	public Sprite texture;
	
	/**
	 * Name and flatNormals are package-private; texture, index and color are public.
	 */
	String name;
	
	public int index;
	
	public int color;
	
	boolean flatNormals;
	
	
}
