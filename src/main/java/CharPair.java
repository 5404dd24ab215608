/**
 * Plain holder for two public char values, first and second, with no methods or checks.
 */
public class CharPair {
	public char first;
	public char second;
}
