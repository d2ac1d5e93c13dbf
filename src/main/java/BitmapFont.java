import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	
	private Image[] glyphImages;
	private int[][] glyphOffsets;
	private byte[][] glyphWidths;
	public String[] glyphChars;
	private int spacing = 0;
	private int pageCount = 0;
	public boolean useSystemFont = false;
	public int textColor = -1;
	public int outlineColor = -1;
	private Font systemFont = Font.getDefaultFont();
	
	/**
	 * Loads up to three glyph pages; pageCount counts only pages read fully, and loading stops at
	 * the first page that fails, so a missing middle page hides later ones.
	 */
	public final void load(String fontName) {
		if(!useSystemFont) {
			pageCount = 0;
			glyphChars = new String[3]; // 3 font sets
			glyphImages = new Image[3];
			glyphOffsets = new int[3][];
			glyphWidths = new byte[3][];
			for(int i = 0; i < glyphImages.length && pageCount == i; i++) {
				try {
					glyphImages[i] = Image.createImage(fontName + "font_" + i + ".png");
					StringBuffer tempChars = new StringBuffer();
					DataInputStream is = new DataInputStream(GameLib.getResourceStream(fontName + "font_" + i + ".bin"));
					try {
						// The glyph count is a signed byte, so a page holds at most 127 glyphs.
						byte dataSize = is.readByte();
						spacing = is.readByte();
						// Offsets are prefix sums of widths: widths 4, 5, 3 give offsets 0, 4, 9,
						// 12, the x of each glyph in the page image.
						glyphOffsets[i] = new int[dataSize + 1];
						glyphWidths[i] = new byte[dataSize + 1];
						for(int j = 0; j < dataSize; j++) {
							tempChars.append(is.readUTF());
							glyphWidths[i][j] = is.readByte();
							glyphOffsets[i][j + 1] = glyphOffsets[i][j] + glyphWidths[i][j];
						}
						is.close();
						++pageCount;
					} catch(Exception e) {}
					glyphChars[i] = tempChars.toString();
				} catch(Exception e) {}
			}
		}
	}

	/**
	 * @param g - Graphics context
	 * @param str - String to draw
	 * @param x - X-coordinate
	 * @param y - Y-coordinate
	 * @param anchor - 0x1 = HCENTER, 0x8 = RIGHT, 0x40 = VCENTER, 0x20 = BOTTOM
	 */
	public final void drawString(Graphics g, String str, int x, int y, int anchor) {
		if(str.equals("")) return;
		
		if(useSystemFont) {
			try {
				g.setFont(systemFont);
				int color = 0;
				if(textColor != -1) {
					color = g.getColor();
					if(outlineColor != -1) {
						g.setColor(outlineColor);
						g.drawString(str, x - 1, y, anchor);
						g.drawString(str, x+1, y, anchor);
						g.drawString(str, x, y - 1, anchor);
						g.drawString(str, x, y + 1, anchor);
					}
					g.setColor(textColor);
				}
				g.drawString(str, x, y, anchor);
				if(textColor != -1) g.setColor(color);
			} catch(Exception e) {}
		} else {
			int ox = g.getClipX(); // preserve for restoring later
			int oy = g.getClipY();
			int ow = g.getClipWidth();
			int oh = g.getClipHeight();
			
			// Anchor bits match Graphics HCENTER, RIGHT, VCENTER and BOTTOM; with none set, x and
			// y are the top-left.
			if((anchor & 1) == 1) x -= stringWidth(str) >> 1;
			if((anchor & 8) == 8) x -= stringWidth(str);
			if((anchor & 64) == 64) y -=  getHeight() >> 1;
			if((anchor & 32) == 32) y -= getHeight();
			
			if(y + getHeight() < 0 || y >= GameCanvas.screenHeight) return; // avoid unnecessary computation if off-screen
			
			int cx = x;
			
			for(int i = 0; i < str.length(); i++) {
				char c = str.charAt(i);
				if(c != ' ') {
					// Earlier pages win when a character appears on more than one; unknown
					// characters draw nothing and take no width.
					for(int j = 0; j < pageCount; j++) {
						int pos = glyphChars[j].indexOf(c);
						if(pos!= -1) {
							// Clips to one glyph cell so only that glyph of the page image shows,
							// then restores the caller's clip.
							g.clipRect(cx, y, glyphWidths[j][pos], glyphImages[j].getHeight());
							g.drawImage(glyphImages[j], cx - glyphOffsets[j][pos], y, Graphics.LEFT|Graphics.TOP);
							g.setClip(ox, oy, ow, oh);
							cx += glyphWidths[j][pos];
							cx += spacing;
							break;
						}
					}
				} else {
					// Spaces use glyph 0 of page 0, so page 0 must have loaded.
					cx += glyphWidths[0][0]; // width of the first glyph of the first font stands in for a space
					cx += spacing;
				}
			}
		}
	}
	
	public final int getHeight() {
		if(useSystemFont) return Font.getDefaultFont().getHeight();
		return glyphImages[0].getHeight();
	}
	
	public final int charWidth(char c) {
		if(useSystemFont) return Font.getDefaultFont().charWidth(c);
		for(int i = 0;i < pageCount; i++) {
			int pos = glyphChars[i].indexOf(c);
			if(pos != -1) return glyphWidths[i][pos];
		}
		return 0;
	}

	/**
	 * Uses the same advance rules as drawString, spacing included after every character, so widths
	 * match drawn output.
	 */
	public final int stringWidth(String str) {
		if(useSystemFont) return Font.getDefaultFont().stringWidth(str);
		int cx = 0;
		for(int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if(c != ' ') {
				for(int j = 0; j < pageCount; j++) {
					int pos = glyphChars[j].indexOf(c);
					if(pos != -1) {
						cx += glyphWidths[j][pos];
						cx += spacing;
						break;
					}
				}
			} else {
				cx += glyphWidths[0][0]; // width of the first glyph of the first font stands in for a space
				cx += spacing;
			}
		}
		return cx;
	}
	
	/**
	 * Wraps text into lines no wider than maxWidth, breaking at spaces, line breaks
	 * and, for words too long to fit, after punctuation where possible.
	 * @param txt
	 * @param marker - character treated as a line break
	 * @param maxWidth
	 * @return list of strings wrapped at this width
	 */
	public final String[] wrap(String txt, char marker, int maxWidth) {
		// marker character becomes a line break
		txt = txt.replace(marker, '\n');
		Vector temp = new Vector();
		int spacePos = -1, nlPos = -1, prevPos = -1, nextSpace = -1, forceBack = 0;
		final char[] heavyWeight = {'.', '-', ',', '@', '/', ':'};
		int boundary;
		
		// A zero or negative width returns one empty line instead of looping.
		if(maxWidth<= 0) return new String[] {""};
		
		try {
		do {
			if(forceBack == 0) prevPos = spacePos + 1; else {
				forceBack = 0;
				prevPos = spacePos;
				--spacePos;
			}
			// prevPos = text start
			do {
				// where we want to go to (next space)
				if((nextSpace = txt.indexOf(" ", spacePos + 1)) != -1) boundary = nextSpace; else boundary = txt.length();
				// (override if \n)
				if((nlPos = txt.indexOf("\n", spacePos + 1)) != -1) { if(nlPos < boundary) boundary = nlPos; } else nlPos = txt.length();
				// Measures from line start to the next space or line break; the inner loop keeps
				// adding words until one no longer fits.
				if(stringWidth(txt.substring(prevPos, boundary)) > maxWidth) {
					// boundary too far - remove characters until it fits
					if(spacePos < prevPos) {
						int test, chunk;
						// Grows the chunk until it reaches maxWidth; chunk minus one characters
						// fit.
						for(chunk = 0; prevPos + chunk < txt.length() && stringWidth(txt.substring(prevPos, prevPos + chunk)) < maxWidth; ++chunk);
						// A first character wider than maxWidth still takes a line of its own.
						if(chunk < 2) chunk = 2;
						String tempString = txt.substring(prevPos, (prevPos + chunk)-1); // phrase at edge of boundary
						// prefer breaking after punctuation
						for(test = chunk-1; test > 0; --test) {
							for(int i = 0; i < heavyWeight.length; i++) {
								// Scans back for the last punctuation mark and breaks just after
								// it; with none, the split stays at the width limit.
								if(tempString.charAt(test - 1) == heavyWeight[i]) { // last char (break here)
									chunk = test + 1;
									test = 0;
									break;
								}
							}
						}
						spacePos = prevPos + (chunk - 1);
						// forceBack makes the next line start at the split point instead of
						// skipping a character as after a space.
						forceBack = 1;
					}
					break;
				} else {
					// still fits: advance to the boundary
					spacePos = boundary;
				}
			} while(spacePos != nlPos && spacePos != txt.length());
			
			temp.addElement(txt.substring(prevPos, spacePos));
		} while(spacePos < txt.length()); // while not end of text
		} catch(Exception e) {
			e.printStackTrace();
		}
		// convert vector to string[]
		String[] str = new String[temp.size()];
		temp.copyInto(str);
		return str;
	}

}
