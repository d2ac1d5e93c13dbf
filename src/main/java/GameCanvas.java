/*
 * Full-screen MIDP canvas that forwards key, soft-key command, pointer, size and visibility events
 * to GameLib and GameScreen, and hands painting to GameScreen.paint. Around each paint it sets the
 * redraw flags of NameEntry, MenuScreen and GameScreen, with repaintDelay counting how many
 * further paints set all of them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements CommandListener {
	public static int screenWidth;
	public static int screenHeight;
	public static Graphics currentGraphics;
	public static boolean swapSoftKeys = false;
    private static Command okCommand = new Command("", Command.OK, 1);
    private static Command menuCommand = new Command("", Command.SCREEN, 2);
    public static int repaintDelay = 0;

   public final void setFullScreen() {
		setFullScreenMode(true);
	}
	
	public final void initCommands() {
		// commandAction feeds these two codes to GameLib.handleKey, so they must be set before any
		// command fires.
		GameLib.softKeyLeftCode = 1048570;
        GameLib.softKeyRightCode = 1048571;
    	addCommand(okCommand);
    	addCommand(menuCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if(c == okCommand) {
			// swapSoftKeys exchanges which soft-key code each command produces.
			if(swapSoftKeys) GameLib.handleKey(GameLib.softKeyRightCode, true);
			else GameLib.handleKey(GameLib.softKeyLeftCode, true);
		} else if(c==menuCommand) {
			if(swapSoftKeys) GameLib.handleKey(GameLib.softKeyLeftCode, true);
			else GameLib.handleKey(GameLib.softKeyRightCode, true);
		}
    }

	public final void repaintNow() {
		repaint();
		// serviceRepaints blocks until the pending paint has run, so the frame is on screen when
		// this returns.
		serviceRepaints();
	}
	
	public final void paint(Graphics g) {
		// A changed Graphics object sets the counter to one, so this same paint also sets every
		// dirty flag below.
		if(g != currentGraphics) repaintDelay = 1; // new Graphics context: redraw everything once
		currentGraphics = g;
		GameScreen.paint(g);
		if(repaintDelay != 0) {
			--repaintDelay;
			NameEntry.dirty = MenuScreen.needsRedraw = GameScreen.hudDirty = GameScreen.dirtyUI = true;
		}
		MenuScreen.needsRedraw = GameScreen.hudDirty = true;
	}
	
	public static boolean openUrl(String url) {
		boolean requestPending = false;
		try {
			// true means the platform needs the midlet to exit before it can handle the request;
			// any exception yields false.
			requestPending = GameLib.midlet.platformRequest(url);
		} catch (Exception e) {}
		return requestPending;
	}
	
	protected final void keyPressed(int keyCode) {
		GameLib.handleKey(keyCode, true);
	}
	
	protected final void keyReleased(int keyCode) {
		GameLib.handleKey(keyCode, false);
	}
	
	protected final void showNotify() {
		GameLib.midlet.paused = false;
		GameScreen.dirtyUI = NameEntry.dirty = MenuScreen.needsRedraw = GameScreen.hudDirty = true;
		repaintDelay = 5; // force full redraws for the next few paints
	}
	
	protected final void hideNotify() {
		GameLib.midlet.paused = true;
		GameScreen.pauseGame();
		repaintDelay = 5;
	}
	
	public final void sizeChanged(int w, int h) {
		GameScreen.sizeChanged(w, h);
	}
	
	protected final void pointerPressed(int x, int y) {
		GameScreen.pointerPressed(x, y);
	}
	
	protected final void pointerDragged(int x, int y) {
		GameScreen.pointerDragged(x, y);
	}
	
	protected final void pointerReleased(int x, int y) {
		GameScreen.pointerReleased();
	}
}
