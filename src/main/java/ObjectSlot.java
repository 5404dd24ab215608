/**
 * Mutable record that ties a Position cell to x/y offsets, x/y spans, a frame and an index, with
 * no methods.
 */
public class ObjectSlot {
	
	public Position cell;
	
	public int offsetX;
	public int offsetY;
	
	public int spanX;
	public int spanY;

	
	public int frame;
	
	public int index;
}
