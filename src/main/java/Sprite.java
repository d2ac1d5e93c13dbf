import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	private int offsetX, offsetY;
	public int width, height;
	private Image[] frames;

	public Sprite(String fileName) {
		// Frame 1 is the source mirrored horizontally (MIDP transform 2, TRANS_MIRROR), frame 2
		// flipped vertically (transform 1, TRANS_MIRROR_ROT180).
		frames = new Image[3]; // 0 = source, 1 = horiz flip, 2 = vert flip
		if(frames == null) frames = new Image[3];
		try {
			frames[0] = Image.createImage(fileName+".png");
			frames[1] = Image.createImage(frames[0], 0, 0, frames[0].getWidth(), frames[0].getHeight(), 2);
			frames[2] = Image.createImage(frames[0], 0, 0, frames[0].getWidth(), frames[0].getHeight(), 1);
		} catch(Exception e) {
			System.out.println("Error loading png: " + fileName + ".png");
		}
	}

	public Sprite(int ox, int oy, int w, int h, Sprite src) {
		frames = new Image[2];
		offsetX = ox;
		offsetY = oy;
		width = w;
		height = h;
		// Shares the source's images, so this sprite is a width by height window at offset ox, oy
		// of the same sheet.
		frames = src.frames;
	}

	/**
	 * @param g - Graphics context
	 * @param x - X-coordinate
	 * @param y - Y-coordinate
	 * @param trans - frame index: 0 = source, 1 = mirror, 2 = vertical flip
	 */
	public final void draw(Graphics g, int x, int y, int trans) {
		int ox = g.getClipX(); // preserve for restoring later
		int oy = g.getClipY();
		int ow = g.getClipWidth();
		int oh = g.getClipHeight();
		g.clipRect(x, y, width, height);
		int sox = offsetX, soy = offsetY;
		
		switch(trans) {
		case(1): // mirror
			// Mirroring moves the window: in a 64 wide sheet, offset 8 and width 16 read from x
			// 40.
			sox = frames[trans].getWidth() - offsetX - width;
			break;
		case(2): // vertical flip
			soy = frames[trans].getHeight() - offsetY - height;
			break;
		}
		
		// The image is shifted so the window lands at x, y; the clip hides the rest of the sheet.
		g.drawImage(frames[trans], x - sox, y - soy, 0);
		g.setClip(ox, oy, ow, oh);
		GameLib.drawCount++;
	}

	public Sprite() {}
}
