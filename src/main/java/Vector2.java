/**
 * A point or velocity in 16.16 fixed point.
 */
public final class Vector2 {
	public int x, y;

	public Vector2(int x, int y) {
		set(x, y);
	}

	public final void set(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
