/**
 * One character of the NameEntry grid at its screen position; sprite is the grid it belongs to.
 */
public final class Cell {
	public NameEntry sprite;
	public String character;
	public int x, y;

	public Cell(NameEntry sprite, String character, int x, int y) {
		this.sprite = sprite;
		this.character = character;
		this.x = x;
		this.y = y;
	}
}
