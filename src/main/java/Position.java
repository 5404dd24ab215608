/**
 * Plain record of a char kind plus int x and y fields, with no methods.
 */
public class Position {
	public char kind;
	public int x;		
	public int y;
}
