/*
 * An on-screen character grid for typing a name. The constructor lays validChars out in rows of
 * cells sized to the widest character, paint draws the typed text, the grid and a blinking
 * selection box, and handleInput or selectCell moves the selection and appends or removes
 * characters. The static dirty flag makes paint rebuild the text, grid and touch zones only after
 * a change; every mutator sets it. Each Cell is built with this entry, its character and its
 * position, and paint reads its character, x, y and grid.charWidth.
 */
import javax.microedition.lcdui.Graphics;

public final class NameEntry
{
	private int scrollOffset = 0;

	private int selRow = 0;

	private int selCol = 0;

	int charWidth;

	private long lastBlink = 0;

	private Cell[][] cells;

	private int maxLength;

	private int x, y, width, height;

	public String text = "";

	public static boolean dirty = true;

	/**
	 * Static, so it is shared by all instances. The constructor overwrites it with an eighth of
	 * the smaller screen side; for example, 240x320 gives 30.
	 */
	private static int minCell = 30;

	public NameEntry( String validChars, int maxLength, int x, int y, int width, int height )
	{
		minCell = GameCanvas.screenWidth < GameCanvas.screenHeight ? GameCanvas.screenWidth >> 3 : GameCanvas.screenHeight >> 3;

		dirty = true;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.maxLength = maxLength;
		int maxWidth = 0;
		int cellHeight = GameScreen.fontSmall.getHeight();
		cellHeight = cellHeight > minCell ? cellHeight : minCell;
		// Shifts the local y down one row to leave room for the typed text; the field keeps the
		// original value.
		y += cellHeight + 3;
		for( int i = 0; i < validChars.length(); i++ )
		{
			if( ( charWidth = GameScreen.fontSmall.charWidth( validChars.charAt( i ) ) ) > maxWidth )
			{
				maxWidth = charWidth;
			}
		}
		charWidth = maxWidth + 2;
		charWidth = charWidth > minCell ? charWidth : minCell;
		// For example, a width of 200 with cells 30 wide gives 6 cells per row, and 26 characters
		// give 4 full rows plus a partial one, so 5 rows.
		int cellsPerRow = width / charWidth;
		int rows = validChars.length() / cellsPerRow;
		if( validChars.length() != rows * cellsPerRow )
		{
			rows++;
		}
		cells = new Cell[rows][];
		int currentY = y;

		// When the grid fits in the remaining space, it is bottom-aligned against height, which is
		// treated as a bottom coordinate.
		if( cells.length * ( cellHeight + 3 ) < height - y )
		{
			currentY = height - cells.length * ( cellHeight + 3 );
		}

		for( int i = 0, row = 0; i < validChars.length(); row++ )
		{
			// The last row is allocated at full width, and its unused slots stay null. The null
			// checks in handleInput depend on this.
			cells[row] = new Cell[cellsPerRow];
			for( int col = 0; col < cellsPerRow && i < validChars.length(); col++, i++ )
			{
				try
				{
					cells[row][col] = new Cell( this, validChars.charAt( i ) + "", x + col * charWidth, currentY );
				}
				catch( Exception e )
				{
				}
			}
			currentY += cellHeight + 3;
		}
	}

	public final void paint( Graphics graphics )
	{
		if( dirty )
		{
			int topY = y;

			// When the gap above the grid exceeds three text rows, the typed text moves down by
			// half that gap.
			if( cells[0][0] != null && cells[0][0].y - topY > ( GameScreen.fontSmall.getHeight() + 3 ) * 3 )
			{
				topY += ( ( cells[0][0].y - topY ) >> 1 );
			}

			if( text != null )
			{
				GameScreen.fontSmall.drawString( graphics, text, x + ( width >> 1 ), topY, Graphics.TOP | Graphics.HCENTER );
			}

			if( cells[0][0] != null )
			{
				topY = cells[0][0].y - 5;
			}
			graphics.setClip( x - 5, topY, width + 10, height - topY );

			// Scrolls by one row when the selection falls below the visible bottom or rises above
			// the top of the grid.
			if( cells[selRow][selCol] != null )
			{
				if( cells[selRow][selCol].y + scrollOffset > height - ( GameScreen.fontSmall.getHeight() + 3 ) )
				{
					scrollOffset -= GameScreen.fontSmall.getHeight() + 3;
				}
				else if( cells[selRow][selCol].y + scrollOffset < topY )
				{
					scrollOffset -= -( GameScreen.fontSmall.getHeight() + 3 );
				}
			}

			// Touch zone ids start at 2 and increase in row-major order, and each zone carries its
			// row i and column j.
			int index = 2;
			int cellHeight = GameScreen.fontSmall.getHeight();
			cellHeight = cellHeight > minCell ? cellHeight : minCell;
			// o centres the touch zone vertically when cells are taller than the font.
			int o = ( cellHeight - GameScreen.fontSmall.getHeight() ) >> 1;

			for( int i = 0; i < cells.length; i++ )
			{
				for( int j = 0; j < cells[i].length; j++ )
				{
					if( cells[i][j] != null )
					{
						Cell cell = cells[i][j];
						GameScreen.fontSmall.drawString( graphics, cell.character, cell.x + ( cell.grid.charWidth >> 1 ), cell.y + scrollOffset, Graphics.TOP | Graphics.HCENTER );
						try
						{
							GameScreen.setTouchKeyRegion( index++, cells[i][j].x, cells[i][j].y + scrollOffset - o, charWidth, cellHeight, -1, i, j );
						}
						catch( Exception e )
						{
						}
					}
				}
			}

			dirty = false;
		}

		graphics.setClip( x - 5, y, width + 10, height );

		// lastBlink resets every 500 ms, so the box is bright red for the first 250 ms and dark
		// red for the rest. It is drawn on every call, outside the dirty block.
		if( System.currentTimeMillis() - lastBlink > 500 )
		{
			lastBlink = System.currentTimeMillis();
		}

		if( System.currentTimeMillis() - lastBlink > 250 )
		{
			graphics.setColor( 155, 0, 0 );
		}
		else
		{
			graphics.setColor( 255, 0, 0 );
		}
		if( cells[selRow][selCol] != null )
		{
			int rectWidth = GameScreen.fontSmall.stringWidth( cells[selRow][selCol].character ) + 4;
			graphics.drawRect( ( cells[selRow][selCol].x + ( charWidth >> 1 ) - ( rectWidth >> 1 ) - 1 ), cells[selRow][selCol].y + scrollOffset - 3, rectWidth, GameScreen.fontSmall.getHeight() + 3 );
		}
	}

	public final void handleInput()
	{
		// Handles at most one key per call and clears that key's flag, so a held flag is consumed
		// only once.
		if( GameLib.keyLeft ) // left
		{
			GameLib.keyLeft = false;
			if( selCol - 1 >= 0 )
			{
				selCol--;
			}
			else
			{
				if( cells[selRow][cells[selRow].length - 1] != null )
				{
					selCol = cells[selRow].length - 1;
				}
				else
				{
					// Moving left from column 0 wraps to the last non-null cell of the row, which
					// may be in the short last row.
					int j = cells[selRow].length - 1;
					while( cells[selRow][j] == null )
					{
						j--;
					}
					selCol = j;
				}
			}
			dirty = true;
			GameScreen.dirtyUI = true;
		}
		else if( GameLib.keyUp ) // up
		{
			GameLib.keyUp = false;
			if( selRow - 1 >= 0 )
			{
				selRow--;
			}
			dirty = true;
			GameScreen.dirtyUI = true;
		}
		else if( GameLib.keyRight ) // right
		{
			GameLib.keyRight = false;
			// Moving right past the row end, or onto an empty slot, wraps to column 0.
			if( selCol + 1 < cells[selRow].length )
			{
				if( cells[selRow][selCol + 1] != null )
				{
					selCol++;
				}
				else
				{
					selCol = 0;
				}
			}
			else
			{
				selCol = 0;
			}
			dirty = true;
			GameScreen.dirtyUI = true;
		}
		else if( GameLib.keyDown ) // down
		{
			GameLib.keyDown = false;
			// Moves down only when the cell below exists, so the selection never lands on an empty
			// slot of the last row. Up and down do not wrap.
			if( selRow + 1 < cells.length )
			{
				if( cells[selRow + 1][selCol] != null )
				{
					selRow++;
				}
			}
			dirty = true;
			GameScreen.dirtyUI = true;
		}
		else if( GameLib.keyFire ) // enter
		{
			GameLib.keyFire = false;
			// Once text reaches maxLength, fire is consumed without appending.
			if( text.length() < maxLength )
			{
				if( cells[selRow][selCol] != null )
				{
					text += cells[selRow][selCol].character;
				}
			}
			dirty = true;
			GameScreen.dirtyUI = true;
		}
	}

	public final String getText()
	{
		return text;
	}

	public final void backspace()
	{
		if( text.length() != 0 )
		{
			text = text.substring( 0, text.length() - 1 );
		}
		dirty = true;
	}

	/**
	 * Returns true only when the requested cell is already selected. Otherwise it moves the
	 * selection if the bounds check passes and returns false.
	 */
	public final boolean selectCell( int row, int col )
	{
		if( selRow == row && selCol == col )
		{
			return true;
		}
		if( cells != null && cells.length > row && cells[selRow].length > col )
		{
			selRow = row;
			selCol = col;
		}

		dirty = true;
		GameScreen.dirtyUI = true;
		return false;
	}
}
