/**
 * Mutable record of public stat fields with no methods or validation. rangeX, rangeY, chance and
 * gold are shorts and alive is a boolean. Every other field is a char, so each holds an unsigned
 * 16-bit value from 0 to 65535.
 */
public class StatBlock {
	
	public short rangeX;
	public short rangeY;
	public short chance;

	public char speed;
	public char power;

 	public char health;
	public char defence;
	public char intellect;
	public char stamina;
	
	public char level;
	
	public boolean alive;

	public char attack;
	public char pierce;
	public char tier;
	public short gold;

	public char mana;
	public char fortune;
	public char bonus;
	
	public char jump;

	public char order;
}
