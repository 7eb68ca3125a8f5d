package app.asset;

/**
 * Positioned entry with a label, an activity flag and a linked sprite.
 */
public class Material {
	
	public Sprite next;
	
	/**
	 * Label and active are package-private; position and next are public.
	 */
	String label;
	
	public int x;
	
	public int y;
	
	boolean active;
	
	
}
