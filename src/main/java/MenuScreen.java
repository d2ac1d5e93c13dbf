/*
 * Runs a static menu state machine that draws and updates a main menu, message popups, scrolling
 * help, about and high-score lists, and a key-capture screen, and it saves progress and options to
 * RMS record stores. Call initLayout first, or setItems, so that rowHeight is nonzero. After that,
 * update reads GameLib key flags each tick, moves selectedIndex and scrollTop, and changes state.
 * paint redraws only when needsRedraw is set, and it hands states 2, 6 and 7 to paintList.
 * paintList in turn overwrites visibleRows and savedFocus, which update then uses as scroll
 * bounds.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MenuScreen {

	/**
	 * When true, state 4 submits the score through HighScores.submitScore and shows the result in
	 * state 5. When false, state 4 opens the URLHSP page instead.
	 */
	public static boolean online = false;
	/**
	 * The text shown by the online state 5 popup after a successful submission. It is null after a
	 * failed one.
	 */
	private static String statusText = null;
	/**
	 * The record id returned by the last online submission, where -1 means none. When it is above
	 * -1 it is appended to the offline score URL as record_id.
	 */
	private static int recordId = -1;
	/**
	 * The next GameLib.controlKeys slot to fill in state 8. The same index picks the menuItems
	 * prompt that the state 8 popup shows.
	 */
	public static int scoreIndex = 0;

	public static String[] menuItems;

	private static int menuOffset;
	/**
	 * The screen selector. Values 0 and 1 are menu rows, 2 is help (HELP), 6 is about (ABOUT), 7
	 * is the high-score list, 3 is the send question, 4 is loading or submitting, 5 is the upload
	 * result, and 8 is key capture.
	 */
	public static int state;
	public static Image background;
	public static Image headerImage;
	public static Image footerImage;
	private static int menuX;
	public static int titleHeight;
	private static int menuAreaHeight;
	public static int menuTop;
	private static int scrollBase;
	public static int selectedIndex;
	public static int rowHeight;
	/**
	 * The index of the first visible row. It is shared by the menu (item index) and by the list
	 * screens (line index).
	 */
	public static int scrollTop;
	/**
	 * The number of rows that fit. initLayout, refreshLayout, resetState and setHelpText recompute
	 * it from the layout, and paintList replaces it with the count of rows it actually drew.
	 */
	public static int visibleRows;
	/**
	 * Cleared at the start of every update call, so it stays true for one tick only. Fire or
	 * soft-right in state 0 sets it, and so does resetState.
	 */
	public static boolean selectionMade;
	public static boolean lastItemSelected;
	/**
	 * paint does nothing unless this is true, so any change that should appear on screen must set
	 * it.
	 */
	public static boolean needsRedraw;
	/**
	 * The skin used by paintList and by popup buttons. setHelpText fills it from
	 * GameScreen.spriteSets[4] when it is null.
	 */
	public static Frame[] skinSprites;
	/**
	 * Menu row pieces, named by how paint uses them: [0] is the tiled middle, [1] and [3] are the
	 * left and right caps, [2] is a centred overlay, [4] and [5] are the selection arrows, [7] is
	 * drawn as the top scroll arrow and [6] as the bottom one.
	 */
	public static Frame[] menuSprites;
	private static int menuWidth;
	private static boolean uploadDone;
	/**
	 * A floor for rowHeight. initLayout raises it to screenHeight/9 whenever that is above 25.
	 */
	private static int minRowHeight = 25;
	/**
	 * Added only to the width test in paintList that decides whether the LEVEL column fits.
	 */
	public static int extraWidth = 0;

	public static String[] helpLines;
	private static int helpLineCount;
	
	private static int lineHeight;
	private static int listTop;
	private static int listBottom;
	/**
	 * The index of the last row drawn by paintList. Soft-right in states 2 and 7 jumps scrollTop
	 * to it to page down.
	 */
	private static int savedFocus;

	// -------------------
	// = Initialize menu =
	// -------------------
	public static final void initLayout() {
		// Resets selection and scrolling so that the first paint shows the top of the menu.
		state = 0;
		menuOffset = 0;
		selectedIndex = 0;
		scrollTop = 0;
		scrollBase = 0;

		Image image = null;
		Image logo = null;

		GameLib.collectGarbage();

		// Check title image height
		if((image = GameLib.loadImage("/name")) != null) {
			titleHeight = image.getHeight();
		} else {
			// Without a "/name" image, a 3-pixel title strip is used instead.
			titleHeight = 3;
		}

		// Check logo height and menu area height
		if((logo = GameLib.loadImage("/logosmall")) != null) {
			// For example, screenHeight 320 with a 40 px title and a 30 px logo leaves 250 px for
			// rows, before the property and unitSize deductions below.
			menuAreaHeight = GameCanvas.screenHeight - titleHeight - logo.getHeight();
		} else {
			menuAreaHeight = GameCanvas.screenHeight - titleHeight;
		}

		// Shrink menu area dimensions
		menuAreaHeight -= GameLib.getIntProperty("MNUBUP", 0);
		menuAreaHeight -= GameScreen.unitSize;

		// For example, a 320 px screen gives 35, while a 180 px screen gives 20, which is raised
		// to 25.
		minRowHeight = GameCanvas.screenHeight / 9;
		if (minRowHeight < 25) {
			minRowHeight = 25;
		}

		// Check menu dimensions
		menuWidth = GameScreen.fontLarge.stringWidth("WWWWWWWW");
		if(menuSprites != null) {
			// With sprites, a row is one pixel taller than the cap sprite, and the width gains the
			// caps and both arrows minus 2.
			rowHeight = menuSprites[1].height + 1;
			menuWidth += menuSprites[1].width + menuSprites[3].width;
			menuWidth += menuSprites[4].width + menuSprites[5].width;
			menuWidth -= 2;
		} else {
			rowHeight = GameScreen.fontLarge.getHeight();
		}

		if (rowHeight < minRowHeight) rowHeight = minRowHeight;

		// Centres the menu horizontally. For example, a screen width of 240 and a menu width of
		// 120 gives menuX 60.
		menuX = (GameCanvas.screenWidth >> 1) - (menuWidth >> 1);

		// The seed is a third of the canvas width, unless a positive WW3 property overrides it
		// with a third of its own value. checkProperty uses the seed to decode the MLK string, and
		// its result lands in rndSeeds[1].
		int seed = ((Displayable)GameLib.canvas).getWidth() / 3;
		if (GameLib.getIntProperty("WW3", 0) > 0) {
			seed = GameLib.getIntProperty("WW3", 0) / 3;
		}
		GameScreen.rndSeeds[1] = checkProperty(GameLib.midlet, GameLib.properties, "MLK", seed);

		// calculate visible related data
		visibleRows = menuAreaHeight / rowHeight;
		if(menuSprites != null) {
			visibleRows--;
		}

		GameLib.collectGarbage();

		// Item drawing starts right under the title strip.
		menuTop = titleHeight;
		needsRedraw = true;
	}

	// ----------------------------------------------------
	// = Set menu items and recalculate related sizes =
	// ----------------------------------------------------
	public static void setItems(String [] items) {
		// The menu width becomes the widest non-null item in the large font. Null entries are
		// skipped, so a list of nulls starts from 0 and gets only the decoration width.
		menuWidth = 0;
		for(int i = 0; i < items.length; i++) {
			if(items[i] != null) {
				int w = GameScreen.fontLarge.stringWidth(items[i]);
				if(menuWidth < w) {
					menuWidth = w;
				}
			}
		}

		if(menuSprites != null) {
			rowHeight = menuSprites[1].height + 1;
			menuWidth += menuSprites[1].width + menuSprites[3].width;
			menuWidth += menuSprites[4].width + menuSprites[5].width;
			menuWidth -= 2;
		} else {
			// Without sprites, 2 pixels of margin are added and the row height follows the font.
			menuWidth += 2;
			rowHeight = GameScreen.fontLarge.getHeight();
		}

		if (rowHeight < minRowHeight) rowHeight = minRowHeight;

		// Only sizes change here. selectedIndex and scrollTop are left as they were.
		menuX = (GameCanvas.screenWidth >> 1) - (menuWidth >> 1);
	}

	// ---------------------
	// = Recalculate sizes =
	// ---------------------
	public static final void refreshLayout() {
		// Returns to the first item and recomputes the row area from the title alone, ignoring the
		// logo height that initLayout subtracts.
		scrollTop = selectedIndex = 0;

		// Check menu area dimensions
		menuAreaHeight = GameCanvas.screenHeight - titleHeight;

		// shrink menu area dimensions
		menuAreaHeight -= GameLib.getIntProperty("MNUBUP", 0);
		menuAreaHeight -= GameScreen.unitSize;

		// calculate visible related data
		if(rowHeight != 0) {
			visibleRows = menuAreaHeight / rowHeight;
		}
		if(menuSprites != null) {
			visibleRows--;
		}
	}

	// --------------------
	// = Paint main menu =
	// --------------------
	public static final void paint(Graphics g) {
		if (needsRedraw) {
			// The flag is cleared before drawing, so a frame that throws part-way is not retried
			// until something sets it again.
			needsRedraw = false;

			try {
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

				// List-style screens are drawn entirely by paintList.
				if(state == 2 || state == 7 || state == 6) {
				paintList(g);
				return;
				}

				// Popup states draw a box over whatever is already on screen. States 3 and 5
				// repaint the background first, but only in online mode.
				if(state == 3 || state == 4 || state == 5 || state == 8) {
					String message = null;
					if(state == 3) {
						if (online) {
							g.setColor(0);
							g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
							GameScreen.drawBackground(g, 0x73BAE4, background);
							message = GameLib.getString("HS_SENDQ");
						} else {
							message = GameLib.getString("LFRMSRV");
						}
					} else if (state == 4) {
						message = GameLib.getString("LOADING");
					} else if (state == 5) {
						if (online) {
							g.setColor(0);
							g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
							GameScreen.drawBackground(g, 0x73BAE4, background);
							if (uploadDone && statusText != null) {
								message = statusText;
							} else {
								message = GameLib.getString("UPLDERR");
							}
						} else {
							if (!uploadDone) {
								message = GameLib.getString("UPLDERR");
							} else {
								message = GameLib.getString("UPLDCMPLT");
							}
						}
					} else if (state == 8) {
						// In key-capture mode the popup shows the prompt for the key slot
						// currently being filled.
						message = menuItems[scoreIndex];
					}
					// Only the key-capture popup has no buttons. It is dismissed by any key in
					// update.
					boolean option = true;
					if(state == 8) {
						option = false;
					}
					
					g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					g.setColor(0x000000);

					// calculate popup position and show it
					int height = GameCanvas.screenHeight / 3;
					int y = (GameCanvas.screenHeight >> 1) - (height >> 1);
					g.drawRect(3, y, GameCanvas.screenWidth - 6, height);
					g.setColor(112, 103, 84);
					g.fillRect(4, y + 1, GameCanvas.screenWidth - 7, height - 1);

					if(message != null) {
						// A message that fits on one line is centred vertically in the box.
						if(GameScreen.fontLarge.stringWidth(message) < (GameCanvas.screenWidth - 7)) {
							GameScreen.fontLarge.drawString(g, message, GameCanvas.screenWidth >> 1, y + (height >> 1) - (GameScreen.fontLarge.getHeight() >> 1), 17);
						} else {
							// Longer text is wrapped. Each line takes the font height plus 3, and
							// the block is centred vertically in the box.
							String[] lines = GameScreen.fontLarge.wrap(message, '\n', GameCanvas.screenWidth - 7);
							int totalHeight = (GameScreen.fontLarge.getHeight() + 3) * lines.length;
							// If the wrapped text is taller than the box, the box grows to the
							// text height plus 4. The background is repainted first so the smaller
							// box does not show. For example, 3 lines of a 16 px font give 57, so
							// a 53 px box grows to 61.
							if(height < totalHeight) {
								height = totalHeight + 4;

								GameScreen.drawBackground(g, 0x73BAE4, background);
								g.setColor(0x000000);

								y = (GameCanvas.screenHeight >> 1) - (height >> 1);
								g.drawRect(3, y, GameCanvas.screenWidth - 6, height);
								g.setColor(112, 103, 84);
								g.fillRect(4, y + 1, GameCanvas.screenWidth - 7, height - 1);
							}
							y += (height - totalHeight) / 2;
							for(int i = 0; i < lines.length; i++) {
								GameScreen.fontLarge.drawString(g, lines[i], GameCanvas.screenWidth >> 1, y + (GameScreen.fontLarge.getHeight() + 3) * i, 17);
							}
						}
					}

					if(option) {
						// Without a skin, text YES and NO buttons are drawn at the bottom corners.
						// Their touch regions 0 and 1 are enlarged by unitSize on each side.
						if(skinSprites == null) {
							String yes = GameLib.getString("YES");
							GameScreen.fontLarge.drawString(g, yes, 4, y + height - GameScreen.fontLarge.getHeight(), 20);
							GameScreen.setTouchRegion(0, 4 - GameScreen.unitSize, y + height - GameScreen.fontLarge.getHeight() - GameScreen.unitSize, GameScreen.fontLarge.stringWidth(yes) + GameScreen.unitSize2, GameScreen.fontLarge.getHeight() + GameScreen.unitSize2, 0);

							String no = GameLib.getString("NO");
							GameScreen.fontLarge.drawString(g, no, GameCanvas.screenWidth - 3 - GameScreen.fontLarge.stringWidth(no), y + height - GameScreen.fontLarge.getHeight(), 20);
							GameScreen.setTouchRegion(1, GameCanvas.screenWidth - 3 - GameScreen.fontLarge.stringWidth(no) - GameScreen.unitSize, y + height - GameScreen.fontLarge.getHeight() - GameScreen.unitSize, GameScreen.fontLarge.stringWidth(no) + GameScreen.unitSize2, GameScreen.fontLarge.getHeight() + GameScreen.unitSize2, 1);
						} else {
							// With a skin, only states 3 and 5 get sprite buttons. State 5 shows
							// only the left one, since it is a single acknowledgement.
							if(state != 3 && state != 5) {
								return;
							}

							int okx = 4;
							int oky = y + height - GameScreen.spriteSets[4][15].height;
							skinSprites[15].draw(g, okx, oky);
							GameScreen.setTouchRegion(0, okx - GameScreen.unitSize,  oky - GameScreen.unitSize,  skinSprites[15].width + GameScreen.unitSize2, skinSprites[15].height + GameScreen.unitSize2, 0);

							if (state != 5) {
								okx = GameCanvas.screenWidth - 3 - GameScreen.spriteSets[4][15].width;
								oky = y + height - GameScreen.spriteSets[4][15].height;
								skinSprites[16].draw(g, okx, oky);
								GameScreen.setTouchRegion(1, okx - GameScreen.unitSize, oky - GameScreen.unitSize, skinSprites[16].width + GameScreen.unitSize2, skinSprites[16].height + GameScreen.unitSize2, 1);
							}
						}
					}
					return;
				}

				// The normal menu. States 0 and 1 always start under the title. Other states start
				// at menuTop.
				int y = menuTop;
				if(state == 0 || state == 1) {
					y = titleHeight;
				}

				// paint background and menu header and footer images
				g.setColor(0x000000);
				g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

				GameScreen.drawBackground(g, 0x73BAE4, background);

				if(headerImage != null) {
					g.drawImage(headerImage, GameCanvas.screenWidth >> 1, 0, 17);
				}
				if(footerImage != null) {
					// With anchor BOTTOM|RIGHT (40), the footer sits in the bottom-right corner.
					g.drawImage(footerImage, GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
				}

				// display menu items
				if(menuItems != null) {
					// Non-menu states cap at 10 rows. In states 0 and 1 the cap is the number of
					// rows that fit.
					int maxItems = 10;
					if (state == 0 || state == 1) {
						maxItems = visibleRows;
					}

					int lastItem = scrollTop + maxItems;

					if(menuSprites != null) {
						// Leaves space above the first row for the top scroll arrow.
						y += menuSprites[7].height;
					}

					int offsetY = 3;
					if(menuSprites != null) {
						// Centres the text vertically inside the row sprite. For example, a 30 px
						// sprite and 16 px font give (30 - 16) / 2 = 7.
						offsetY = menuSprites[0].height - GameScreen.fontLarge.getHeight();
						offsetY = offsetY >> 1;
					}

					// The up arrow appears only when rows are hidden above. Its touch region id
					// follows the item ids, at menuItems.length + 1.
					if(scrollTop != 0 && menuSprites != null) {
						menuSprites[7].draw(g, GameCanvas.screenWidth - menuSprites[6].width >> 1, y - menuSprites[6].height);
						GameScreen.setTouchRegion(menuItems.length + 1, (GameCanvas.screenWidth - menuSprites[6].width >> 1) - GameScreen.unitSize, y - menuSprites[6].height - GameScreen.unitSize2, menuSprites[6].width + GameScreen.unitSize2, menuSprites[6].height + GameScreen.unitSize2, 5);
					}

					int itemY = y;
					// lastItem is exclusive, and the loop also stops at the end of the item array.
					for (int i = scrollTop; i < lastItem && i < menuItems.length; i++, itemY += rowHeight) {
						g.setColor(0x000000);

						// display menu row
						if(state == 0 || state == 1) {
							int leftW = 0;
							int rightW = 0;
							if(menuSprites != null) {
								// display row background
								menuSprites[1].draw(g, menuX, itemY);
								int centerW = menuSprites[0].width;
								rightW = menuSprites[3].width;
								leftW = menuSprites[1].width;
								// Tiles the middle piece from the left cap to the right cap. The
								// last tile may run under the right cap, which is drawn
								// afterwards.
								for(int j = 0; j < menuWidth - rightW - leftW; j += centerW) {
									menuSprites[0].draw(g, menuX + j + leftW, itemY);
								}
								menuSprites[3].draw(g, menuX + menuWidth - rightW, itemY);
								menuSprites[2].draw(g, (GameCanvas.screenWidth >> 1) - (menuSprites[2].width >> 1), itemY);

								// Touch region ids are relative to the first visible row. The
								// input side must add scrollTop to turn one into an item index.
								GameScreen.setTouchRegion(i - scrollTop, menuX - GameScreen.unitSize, itemY, (leftW + centerW + rightW << 1) + GameScreen.unitSize2, rowHeight, 2);
							}

							if(i == selectedIndex) {
								// display arrows or colored area
								if(menuSprites != null) {
									int arrowH = menuSprites[5].height;
									menuSprites[5].draw(g, menuX + leftW - 3, itemY + (arrowH >> 1));
									menuSprites[4].draw(g, menuX + menuWidth - rightW + 3, itemY + (arrowH >> 1));
								} else {
									// Without sprites, the selected row is marked by a full-width
									// coloured bar behind its text.
									g.setColor(0x6D88A3);
									g.fillRect(0, itemY + offsetY, GameCanvas.screenWidth, GameScreen.fontLarge.getHeight());
								}
							}

							GameScreen.fontLarge.drawString(g, menuItems[i], GameCanvas.screenWidth >> 1, itemY + offsetY, 17);
						}
					}

					// The down arrow appears only when items remain below the visible rows. Its
					// region id is menuItems.length.
					if(scrollTop + maxItems < menuItems.length && menuSprites != null) {
						menuSprites[6].draw(g, GameCanvas.screenWidth - menuSprites[6].width >> 1, itemY);
						GameScreen.setTouchRegion(menuItems.length, (GameCanvas.screenWidth - menuSprites[6].width >> 1) - GameScreen.unitSize, itemY, menuSprites[6].width + GameScreen.unitSize2, menuSprites[6].height + GameScreen.unitSize2, 6);
					}
				}
			} catch (Exception ex) {

			}
		}
	}

	// ----------------
	// = Update menu =
	// ----------------
	public static final void update() {
		// Selection flags last a single tick. Callers must read them right after update.
		lastItemSelected = selectionMade = false;

		// The result popup is dismissed with fire or soft-left, which moves on to the score list.
		if (state == 5) {
			if (GameLib.keySoftLeft || GameLib.keyFire) {
				GameScreen.clearTouchRegion(-1);
				GameLib.keySoftLeft = false;
				GameLib.keyFire = false;
				state = 7;
				needsRedraw = true;
			}
		} else if (state == 4) {
			// State 4 is entered from the send question. Because needsRedraw is set when entering
			// it, the LOADING popup can be painted before the next update performs the submission.
			if (online) {
				int[] result = null;
				// A null result means failure. Otherwise result[0] is the record id, and -1 there
				// selects HS_OUT. The placeholders [WT], [MT] and [TT] are then filled from
				// result[3], [2] and [1], with -1000 shown as " - ".
				if ((result = HighScores.submitScore(GameLib.getString("HSTBL"), GameScreen.playerName, GameScreen.finalScore, 1, GameLib.getIntProperty("HSID", 0), GameLib.getString("URLH"))) == null) {
					uploadDone = false;
					statusText = null;
				} else {
					uploadDone = true;
					recordId = result[0];
					if (result[0] == -1) {
						statusText = GameLib.getString("HS_OUT");
					} else {
						statusText = GameLib.getString("HS_IN");
						statusText = GameLib.replace(statusText, "[WT]", result[3] == -1000 ? " - " : String.valueOf(result[3]));
						statusText = GameLib.replace(statusText, "[MT]", result[2] == -1000 ? " - " : String.valueOf(result[2]));
						statusText = GameLib.replace(statusText, "[TT]", result[1] == -1000 ? " - " : String.valueOf(result[1]));
					}
				}
				state = 5;
				// Clears keys pressed during the submission so that they do not also act on the
				// result popup.
				GameLib.keySoftRight = false;
				GameLib.keySoftLeft = false;
				GameLib.keyFire = false;
			} else {
				// Offline mode opens the score web page instead, adding this session's record id
				// when there is one.
				String url = GameLib.getString("URLHSP");
				if (recordId > -1) {
					url += "&record_id=" + recordId;
				}
				try {
					// Sound is stopped and flagged for restart before handing over to the platform
					// browser.
					GameScreen.sound.stop();
					GameScreen.soundRestart = true;
					Thread.sleep(100);
				} catch (Throwable t) {
				}
				// If the platform accepts the URL, the game loop is told to stop.
				if (GameCanvas.openUrl(url)) {
					GameLib.running = false;
					return;
				}
				try {
					Thread.sleep(100);
				} catch (Exception ex) {
				}
				// If the URL could not be opened, control returns to the menu with uploadDone set.
				uploadDone = true;
				state = 1;
			}
			GameScreen.soundRestart = true;
			needsRedraw = true;
		}
		// Each key press stores GameLib.lastKeyCode into the next controlKeys slot. After the last
		// prompt, resetState ends the capture. The early return keeps those keys from also
		// navigating. controlKeys must have at least menuItems.length entries.
		if (state == 8) {
			if (GameLib.anyKey) {
				if (scoreIndex < menuItems.length) {
					GameLib.controlKeys[scoreIndex] = GameLib.lastKeyCode;
					scoreIndex++;
				}
				if (scoreIndex == menuItems.length) {
					resetState();
				}
				GameLib.anyKey = false;
			}
			needsRedraw = true;
			return;
		}

		// Handle scrolling and selection
		if (GameLib.keyUp) {
			needsRedraw = true;
			GameLib.keyUp = false;

			// In the menu states the selection moves and drags scrollTop with it. The list states
			// only scroll.
			switch (state) {
			case 0:
			case 1:
				if (selectedIndex > 0) {
					selectedIndex--;
					if (scrollTop > selectedIndex) {
						scrollTop = selectedIndex;
					}
				}
				break;

			case 2:
				if (scrollTop > 0) {
					scrollTop--;
				}
				break;
			case 7:
				if (scrollTop > 0) scrollTop--;
				break;
			}
		}
		if(GameLib.keyDown) {
			needsRedraw = true;
			GameLib.keyDown = false;

			switch(state) {
			case 0:
			case 1:
				if (selectedIndex < menuItems.length - 1) {
					selectedIndex++;
					// Scrolls once the selection passes the last visible row. For example, with
					// visibleRows 5 and scrollTop 0, moving from 4 to 5 gives 0 + 5 - 1 = 4 < 5,
					// so scrollTop becomes 1.
					if (scrollTop + visibleRows - 1 < selectedIndex) {
						scrollTop++;
					}
				}
				break;

			case 2:
				if (scrollTop + visibleRows < helpLineCount) scrollTop++;
				break;
			case 7:
				// The score and about lists always have 10 entries.
				if (scrollTop < 10 - visibleRows) scrollTop++;
				break;
			}
		}
		// State 1 acts on the chosen item at once. The keys are cleared here so the fire handler
		// below does not act again in the same tick.
		if(state == 1 && (GameLib.keyFire || GameLib.keySoftRight)) {
			GameScreen.clearTouchRegion(-1);
			GameLib.keySoftRight = false;
			GameLib.keyFire = false;
			needsRedraw = true;

			// When downloads are not allowed, item 2 falls through to item 3.
			if(!GameScreen.downloadAllowed && selectedIndex == 2) {
				selectedIndex = 3;
			}

			switch(selectedIndex) {
			case 0:
				state = 7;
				break;
			case 1:
				// The scores are reset, the new-score flag is cleared, the empty table is saved,
				// and then the list is shown.
				HighScores.resetScores();
				GameScreen.newHighScore = false;
				HighScores.save();
				state = 7;
				break;
			case 2:
				// Offline mode is forced before asking the send question.
				online = false;
				state = 3;
				needsRedraw = true;
				break;
			case 3:
				HighScores.save();
				// Item 3 saves the table and leaves through resetState, which reports the last
				// item as chosen.
				resetState();
				break;
			}
		}
		if(GameLib.keyFire) {
			GameLib.keyFire = false;
			needsRedraw = true;
			if(state == 0) {
				selectionMade = true;
				lastItemSelected = selectedIndex == menuItems.length - 1;
			}

			else if(state == 2 || state == 6 || state == 7 || state == 3) {
				GameLib.keySoftLeft = true;
			}
		}
		if(GameLib.keySoftRight) {
			needsRedraw = true;
			GameLib.keySoftRight = false;

			switch(state) {
			case 0:
				selectionMade = true;
				break;

			// page down to the last drawn line
			case 2:
				if (scrollTop + visibleRows < helpLineCount) {
					// Pages down so the last drawn line (savedFocus, set by paintList) becomes the
					// top, then clamps so the page stays full. For example, with 20 lines, 6
					// visible and scrollTop 0, scrollTop goes to 5. A savedFocus of 16 is clamped
					// to 14.
					scrollTop = savedFocus;
					if (scrollTop + visibleRows > helpLineCount) {
						scrollTop = helpLineCount - visibleRows;
					}
				}
				break;
			case 7:
				if (scrollTop + visibleRows < 10) {
					scrollTop = savedFocus;
					if (scrollTop + visibleRows > 10) {
						scrollTop = 10 - visibleRows;
					}
				}
				break;

			case 3:
				// Declining the send question goes to the score list when online, or back to menu
				// state 1 when offline.
				if (online) {
					state = 7;
					break;
				} else {
					state = 1;
				}
				break;
			}
		}
		if(GameLib.keySoftLeft) {
			GameLib.keySoftLeft = false;

			switch(state) {
			case 7:
				state = 1;
				// Recomputed because paintList overwrote visibleRows with its own row count.
				visibleRows = menuAreaHeight / rowHeight;
				if(menuSprites != null) {
					visibleRows--;
				}
				needsRedraw = true;
				scrollTop = 0;
				break;
			case 2:
				resetState();
				break;
			case 3:
				// Accepting the send question starts the loading or submit step.
				state = 4;
				needsRedraw = true;
				break;
			case 6:
				// On the about screen a positive alarmTime ends the game. With wapEnabled it first
				// opens WAP_URL, and if that fails it stays on the screen.
				if (GameScreen.alarmTime > 0) {
					if (GameScreen.wapEnabled) {
						if (GameCanvas.openUrl(GameLib.getString("WAP_URL"))) {
							GameLib.running = false;
							return;
						}
						break;
					} else {
						GameLib.running = false;
						return;
					}
				}
				resetState();
				break;
			}
		}
	}

	// ------------------------------------------------------
	// = Redraw the items after an option change, store it =
	// ------------------------------------------------------
	public static void refreshItems() {
		// Any option change is both redrawn and written to the op1 store.
		needsRedraw = true;
		saveOptions();
	}

	// --------------------------
	// = Save game progress RMS =
	// --------------------------
	public static final void saveProgress(int SLOT_ID) {
		RecordStore store = null;
		try {
			// The store name is always "ga20", whatever slot is passed in.
			store = RecordStore.openRecordStore(new StringBuffer().append("ga2").append(0).toString(), true);

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(stream);

			// The record layout is level (one byte, so only 0 to 255 survive), score, weapon type,
			// player name, and 9 owned flags. loadProgress reads back in exactly this order.
			output.write(GameScreen.currentLevel);
			output.writeInt(GameScreen.score);
			output.writeByte(GameScreen.weaponType);
			output.writeUTF(GameScreen.playerName);
			for (int i = 0; i < 9; i++) {
				output.writeBoolean(GameScreen.weaponOwned[i]);
			}

			byte[] bites = stream.toByteArray();
			// The store keeps a single record with id 1. It is overwritten if present, or added on
			// the first save.
			if (store.getNumRecords() != 0) {
				store.setRecord(1, bites, 0, bites.length);
			} else {
				store.addRecord(bites, 0, bites.length);
			}

			output.close();
		} catch (Exception ex) {
			// Failures are only printed. The finally block still closes the store.
			ex.printStackTrace();
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	// ---------------------------------------
	// = Read saved game progress from RMS =
	// ---------------------------------------
	public static final void loadProgress(int SLOT_ID) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(new StringBuffer().append("ga2").append(0).toString(), true);

			// With no saved record, only level and score are reset. Weapon, name and owned flags
			// keep their current values.
			if(store.getNumRecords() == 0) {
				GameScreen.currentLevel = 0;
				GameScreen.score = 0;
				return;
			}

			// Fields are read in the order saveProgress writes them. A short record throws,
			// leaving the fields read so far already assigned.
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			GameScreen.currentLevel = input.read();
			GameScreen.score = input.readInt();
			GameScreen.weaponType = input.readByte();
			GameScreen.playerName = input.readUTF();
			for (int i = 0; i < 9; i++) {
				GameScreen.weaponOwned[i] = input.readBoolean();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	// -----------------------------
	// = Save options data to RMS =
	// -----------------------------
	public static void saveOptions() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("op1", true);

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(stream);

			// The layout is vibrate, auto-fire, then each control key as an int. The record length
			// depends on controlKeys.length, so loadOptions needs the same array size.
			output.writeBoolean(SoundPlayer.vibrateEnabled);
			output.writeBoolean(GameScreen.autoFire);
			for (int i = 0; i < GameLib.controlKeys.length; i++) {
				output.writeInt(GameLib.controlKeys[i]);
			}

			byte[] bites = stream.toByteArray();
			if(store.getNumRecords() != 0) {
				store.setRecord(1, bites, 0, bites.length);
			} else {
				store.addRecord(bites, 0, bites.length);
			}

			output.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	// ----------------------------
	// = Read options data from RMS =
	// ----------------------------
	public static void loadOptions() {
		try {
			RecordStore store = RecordStore.openRecordStore("op1", true);

			// An empty store leaves the current options unchanged.
			if (store.getNumRecords() != 0) {
				DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

				SoundPlayer.vibrateEnabled = input.readBoolean();
				GameScreen.autoFire = input.readBoolean();
				for (int i = 0; i < GameLib.controlKeys.length; i++) {
					GameLib.controlKeys[i] = input.readInt();
				}
				input.close();
			}

			store.closeRecordStore();
			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// ----------------
	// = Help screen =
	// ----------------
	public static final void setHelpText(String str) {
		// The text is wrapped narrower than the screen by the scrollbar sprite plus both side
		// panels, or by 9 px when there is no skin.
		int markerWidth = 9;
		if(skinSprites == null) {
			skinSprites = GameScreen.spriteSets[4];
		}
		if(skinSprites != null) {
			markerWidth = skinSprites[11].width + (skinSprites[3].width << 1);
		}

		listBottom = GameCanvas.screenHeight - GameScreen.fontLarge.getHeight();
		GameScreen.fontLarge.stringWidth("A");
		listTop = GameScreen.fontLarge.getHeight();
		lineHeight = GameScreen.fontLarge.getHeight();
		// A provisional row count. paintList recomputes it from the skin when it draws.
		visibleRows = (listBottom - listTop) / lineHeight;

		scrollTop = 0;

		String text = GameLib.getString(str);

		String tag = "%VER%";
		// Only the first %VER% is replaced, using the VER string followed by the MIDlet-Version
		// attribute, or 1.0.0 when that attribute is missing.
		int index = text.indexOf(tag);
		if (index != -1) {
			String ver = GameLib.getString("VER");
			String version = GameLib.midlet.getAppProperty("MIDlet-Version");
			if (version == null) {
				version = "1.0.0";
			}
			ver = ver + " " + version;

			text = text.substring(0, index) + ver + text.substring(index + tag.length());
		}

		// Line breaks are taken from '\n' and from the available width. The resulting line count
		// bounds scrolling in state 2.
		helpLines = GameScreen.fontLarge.wrap(text, '\n', GameCanvas.screenWidth - markerWidth);
		helpLineCount = helpLines.length;
	}

	// ----------------------------------------------
	// = Paint help, about and high score screens =
	// ----------------------------------------------
	private static void paintList(Graphics g) {
		// Help scrolls over its wrapped lines. The about and score screens always use 10 entries.
		int totalItems = 0;
		if (state == 2) {
			totalItems = helpLineCount;
		} else {
			totalItems = 10;
		}

		g.setColor(0x132B48);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		// fill background
		int nextY = skinSprites[2].height;
		int backY = skinSprites[0].height;
		int backX = skinSprites[0].width;
		for(int i = 0; i < GameCanvas.screenWidth; i += backX) {
			skinSprites[0].draw(g, i, GameCanvas.screenHeight - nextY - backY);
		}

		// show bottom centre image
		int bannerX = skinSprites[1].width;
		int bannerY = skinSprites[1].height;
		skinSprites[1].draw(g, GameCanvas.screenWidth - bannerX >> 1, GameCanvas.screenHeight - bannerY - nextY);

		// display menu background
		int panelX = skinSprites[5].width;
		nextY = skinSprites[2].height;
		for(int i = 0; i < GameCanvas.screenWidth; i += panelX) {
			skinSprites[5].draw(g, i, 0);
			skinSprites[2].draw(g, i, GameCanvas.screenHeight - nextY);
		}

		// draw side panels
		int panelY = skinSprites[4].width;
		nextY = skinSprites[3].height;
		for(int i = 0; i < GameCanvas.screenHeight; i += nextY) {
			skinSprites[3].draw(g, 0, i);
			skinSprites[4].draw(g, GameCanvas.screenWidth - panelY, i);
		}

		// paint corners
		skinSprites[8].draw(g, 0, 0);
		panelX = skinSprites[9].width;
		skinSprites[9].draw(g, GameCanvas.screenWidth - panelX, 0);
		skinSprites[7].draw(g, GameCanvas.screenWidth - skinSprites[7].width, GameCanvas.screenHeight - skinSprites[7].height);
		skinSprites[6].draw(g, 0, GameCanvas.screenHeight - skinSprites[6].height);

		// The list area is recomputed from the skin each paint, between the top corner plus the
		// scrollbar cap and the bottom strip.
		listTop = skinSprites[9].height + skinSprites[11].height;
		listBottom = GameCanvas.screenHeight - skinSprites[2].height - skinSprites[0].height - skinSprites[13].height;

		lineHeight = GameScreen.fontLarge.getHeight();
		if (GameScreen.fontLarge.useSystemFont) {
			lineHeight += 1;
		}
		// Score rows are drawn at double line height.
		if (state == 7) {
			lineHeight = lineHeight << 1;
		}

		// calculate visible related data
		visibleRows = (listBottom - listTop) / lineHeight;
		// In state 7 one row is taken by the column header, and another when the new-score lines
		// are shown. For example, a 200 px area with 34 px rows gives 5, then 4, then 3.
		if(state == 7) {
			visibleRows--;
			if (GameScreen.newHighScore) {
				visibleRows--;
			}
		}

		// display left button
		nextY = skinSprites[0].height;
		int markerY = skinSprites[14].height;
		panelY = skinSprites[2].height;
		int arrowX = skinSprites[3].width;
		skinSprites[14].draw(g, arrowX << 1, GameCanvas.screenHeight - panelY - nextY - (markerY >> 1));
		// Touch region 0 is the left button, used to leave the list.
		GameScreen.setTouchRegion(0, (arrowX << 1) - GameScreen.unitSize, GameCanvas.screenHeight - panelY - nextY - (markerY >> 1) - GameScreen.unitSize, skinSprites[14].width + GameScreen.unitSize2, skinSprites[14].height + GameScreen.unitSize2, 0);

		// display scroll indicators
		markerY = skinSprites[13].height;
		int center = GameCanvas.screenHeight - panelY - nextY - (markerY >> 1);
		panelY = skinSprites[4].width;
		panelX = skinSprites[13].width;
		// The scroll controls and their touch regions are added only when some entries do not fit.
		// Region 3 sits at the top of the screen as the up control.
		if(visibleRows < totalItems) {
			skinSprites[13].draw(g, GameCanvas.screenWidth - panelX - (panelY << 1), center);
			GameScreen.setTouchRegion(1, GameCanvas.screenWidth - panelX - (panelY << 1) - GameScreen.unitSize, center - GameScreen.unitSize, skinSprites[13].width + GameScreen.unitSize2, skinSprites[13].height + GameScreen.unitSize2, 1);
			GameScreen.setTouchRegion(2, GameCanvas.screenWidth - panelX - (panelY << 1) - GameScreen.unitSize, center - GameScreen.unitSize - skinSprites[13].height - GameScreen.unitSize2, skinSprites[13].width + GameScreen.unitSize2, skinSprites[13].height + GameScreen.unitSize2, 6);
			GameScreen.setTouchRegion(3, GameCanvas.screenWidth - panelX - (panelY << 1) - GameScreen.unitSize, 0, skinSprites[13].width + GameScreen.unitSize2, skinSprites[13].height + GameScreen.unitSize2, 5);
		}

		panelY = skinSprites[3].width;
		nextY = skinSprites[2].height;

		// display texts taking screen width into consideration
		boolean showLevel = true;
		int levelW = 0;
		int scoreX = 0;
		if (state == 7) {
			String scores = GameLib.getString("SCORES");
			int scoresW = GameScreen.fontLarge.stringWidth(scores);
			levelW = GameScreen.fontLarge.stringWidth(GameLib.getString("LEVEL") + "A");
			scoreX = GameCanvas.screenWidth - skinSprites[11].width - 2;
			// The LEVEL column is dropped when name, scores, level and scrollbar would not fit
			// across the screen.
			if (panelY + 1 + extraWidth + scoresW + levelW + skinSprites[11].width + 2 > GameCanvas.screenWidth) {
				showLevel = false;
			}
			GameScreen.fontLarge.drawString(g, GameLib.getString("HS"), GameCanvas.screenWidth >> 1, nextY, 17);
			GameScreen.fontLarge.drawString(g, GameLib.getString("NAME"), panelY + 1, listTop, 20);
			if (showLevel) {
				GameScreen.fontLarge.drawString(g, GameLib.getString("SCORES"), scoreX - levelW, listTop, 24);
				GameScreen.fontLarge.drawString(g, GameLib.getString("LEVEL"), scoreX, listTop, 24);
			} else {
				GameScreen.fontLarge.drawString(g, GameLib.getString("SCORES"), scoreX, listTop, 24);
			}
		} else if (state == 2) {
			GameScreen.fontLarge.drawString(g, GameLib.getString("HELP"), GameCanvas.screenWidth >> 1, nextY, 17);
		} else if (state == 6) {
			GameScreen.fontLarge.drawString(g, GameLib.getString("ABOUT"), GameCanvas.screenWidth >> 1, nextY, 17);
		}

		// The first row sits just below the header line at listTop.
		nextY = listTop + GameScreen.fontLarge.getHeight() + 3;

		// display textual data
		String[] names = HighScores.getNames();
		int[] scores = HighScores.getScores();
		int[] levels = HighScores.getLevels();

		int i = scrollTop;
		// Stops at the row budget, at the end of the entries, or at listBottom. savedFocus tracks
		// each drawn index, so afterwards it holds the last one.
		for (; i - scrollTop < visibleRows && i < totalItems && nextY < listBottom; i++) {
			savedFocus = i;
			if(state == 7) { // H-scores
				if (names[i] != null) {
					GameScreen.fontLarge.drawString(g, names[i], panelY + 1, nextY, 20);
				}

				if (showLevel) {
					GameScreen.fontLarge.drawString(g, new StringBuffer().append("").append(scores[i]).toString(), scoreX - levelW, nextY, 24);
					GameScreen.fontLarge.drawString(g, new StringBuffer().append("").append(levels[i]).toString(), scoreX, nextY, 24);
				} else {
					GameScreen.fontLarge.drawString(g, new StringBuffer().append("").append(scores[i]).toString(), scoreX, nextY, 24);
				}
			} else { // HELP
				int anchor = 20;
				int xOut = panelY + 1;
				if(state == 6) {
					anchor = 17;
					xOut = GameCanvas.screenWidth >> 1;
				}
				if(helpLines[i] != null) {
					GameScreen.fontLarge.drawString(g, helpLines[i], xOut, nextY, anchor);
				}
			}

			nextY = nextY + lineHeight;
		}
		// Stores the number of rows really drawn. update uses it for scroll limits and paging.
		visibleRows = i - scrollTop;

		// A new score is shown under the table as the YSCORE line followed by the name and score,
		// either side of the centre.
		if(state == 7 && GameScreen.newHighScore) {
			GameScreen.fontLarge.drawString(g, GameLib.getString("YSCORE"), panelY + 3, nextY, 20);
			nextY += lineHeight;
			GameScreen.fontLarge.drawString(g, GameScreen.playerName, (GameCanvas.screenWidth >> 1) - 3, nextY, 24);
			GameScreen.fontLarge.drawString(g, new StringBuffer().append("").append(GameScreen.score).toString(), (GameCanvas.screenWidth >> 1) + 3, nextY, 20);
		}

		// show scrollbar
		int iconW = skinSprites[10].width;
		int iconH = skinSprites[10].height + 1;
		panelX = skinSprites[11].width;
		// Tiles the scrollbar track down the right side of the list area.
		for(i = listTop; i < listBottom; i += iconH) {
			skinSprites[10].draw(g, GameCanvas.screenWidth - panelX + iconW, i);
		}

		panelY = skinSprites[9].height;
		skinSprites[11].draw(g, GameCanvas.screenWidth - panelX, panelY);
		skinSprites[11].draw(g, GameCanvas.screenWidth - panelX, listBottom);

		if (visibleRows < totalItems) {
			// The thumb moves in proportion to scrollTop over the scrollable range. For example, a
			// 200 px track with a 20 px thumb, scrollTop 3, 10 entries and 4 visible gives 180 × 3
			// / 6 = 90. The divisor is positive because this runs only when visibleRows <
			// totalItems.
			int thumbY = (listBottom - listTop - skinSprites[12].height) * scrollTop / (totalItems - visibleRows);
			skinSprites[12].draw(g, GameCanvas.screenWidth - panelX + iconW, thumbY + listTop);
		}
	}

	/**
	 * Signals the caller as if the last menu item were chosen, and restores the menu row count.
	 * rowHeight must be nonzero.
	 */
	private static void resetState() {
		lastItemSelected = true;
		selectionMade = true;
		needsRedraw = true;

		visibleRows = menuAreaHeight / rowHeight;
		if(menuSprites != null) {
			visibleRows--;
		}
	}

	// Matches a property value against the decoded entries and stores the outcome in the table
	private static int checkProperty(MIDlet midlet, Hashtable table, String index, int seed) {
		// The default result is a fresh GameScreen.randomSeed(). It is returned unchanged if
		// anything below throws, for example when both properties are null.
		int result = GameScreen.randomSeed();
		try {
			String prop = System.getProperty(new String(GameScreen.propertyKey));
			String ent = midlet.getAppProperty(new String(GameScreen.appPropertyKey));
			// The system property named by propertyKey takes precedence over the application
			// property named by appPropertyKey.
			String value = (prop == null) ? ent : prop;
			String[] keys = GameLib.split(new String(GameScreen.decodeHex(GameLib.getString(index), seed)), '@');
			boolean isRemote = false;
			// Every entry but the last is tested as a prefix of the value. Only if none matches is
			// every entry tested for equality.
			for(int i = 0; i < keys.length - 1; i++) {
				if(value.startsWith(keys[i])) {
					isRemote = true;
					break;
				}
			}
			if(!isRemote) {
				for(int i = 0; i < keys.length; i++) {
					if(keys[i].equals(value)) {
						isRemote = true;
						break;
					}
				}
			}
			// On a match the result is negated and stored in the table under the propertyKey name.
			if(isRemote) {
				result = -result;
				table.put(new String(GameScreen.propertyKey), new StringBuffer().append("").append(result).toString());
			}
			
			// If the value equals the application property named by referenceKey, a new random
			// seed replaces the result. Otherwise the result is stored under the application
			// property's value.
			if(value.equals(midlet.getAppProperty(new String(GameScreen.referenceKey)))) {
				result = GameScreen.randomSeed();
			} else {
				table.put(ent, new StringBuffer().append("").append(result).toString());
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

}
