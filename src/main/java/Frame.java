import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One animated sprite of a sprite set. Each entry of frames is one animation step made of parts,
 * three shorts a part: x and y relative to the anchor, and a sprite index of
 * GameScreen.frameSets with bit 15 set for a mirrored sprite. width, height, offsetX and offsetY
 * are the box of all steps relative to the anchor; anchorX and anchorY the attach point.
 */
public final class Frame {
	public int width, height, offsetX, offsetY;
	public int anchorX, anchorY;
	public short[][] frames;
	public int frameIndex;
	/**
	 * Cleared by a soldier aiming with this frame and set again by its shot.
	 */
	public boolean ready;
	/**
	 * The set's sprites are looked up when drawing: a set unloaded and loaded again (as leaving
	 * play for the menu does) gets new sprites, and frames kept by actors draw from them.
	 */
	private int set;

	/**
	 * Layout: anchor x and y (signed bytes), the step count (unsigned byte), then for each step
	 * its part count (unsigned byte) and the parts as three shorts each.
	 */
	public final void read(int setIdx, DataInputStream data) throws IOException {
		set = setIdx;
		Sprite[] sprites = GameScreen.frameSets[setIdx];
		anchorX = data.readByte();
		anchorY = data.readByte();
		frames = new short[data.readUnsignedByte()][];
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for(int i = 0; i < frames.length; i++) {
			frames[i] = new short[data.readUnsignedByte() * 3];
			for(int j = 0; j < frames[i].length; j += 3) {
				frames[i][j] = data.readShort();
				frames[i][j + 1] = data.readShort();
				frames[i][j + 2] = data.readShort();
				Sprite s = sprites[frames[i][j + 2] & 0x7fff];
				left = Math.min(left, frames[i][j]);
				top = Math.min(top, frames[i][j + 1]);
				right = Math.max(right, frames[i][j] + s.width);
				bottom = Math.max(bottom, frames[i][j + 1] + s.height);
			}
		}
		if(right > left) {
			offsetX = left;
			offsetY = top;
			width = right - left;
			height = bottom - top;
		}
	}

	/**
	 * Draws step index (-1 starts the sequence) with its anchor at x, y and returns the index of
	 * the next step, 0 after the last.
	 */
	public final int draw(Graphics g, int x, int y, int index) {
		if(index < 0 || index >= frames.length) index = 0;
		short[] parts = frames[index];
		Sprite[] sprites = GameScreen.frameSets[set];
		for(int j = 0; j < parts.length; j += 3) {
			sprites[parts[j + 2] & 0x7fff].draw(g, x + parts[j], y + parts[j + 1], (parts[j + 2] & 0x8000) >> 15);
		}
		return index + 1 < frames.length ? index + 1 : 0;
	}

	public final void draw(Graphics g, int x, int y) {
		frameIndex = draw(g, x, y, frameIndex);
	}
}
