/**
 * One character of the NameEntry grid at its screen position; grid is the NameEntry it belongs to.
 */
public final class Cell {
	public NameEntry grid;
	public String character;
	public int x, y;

	public Cell(NameEntry grid, String character, int x, int y) {
		this.grid = grid;
		this.character = character;
		this.x = x;
		this.y = y;
	}
}
