import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet and the program's start: shows the GameCanvas, runs the game loop over
 * GameScreen.tick and repaint, turns key codes into the key flags and holds the strings and
 * settings. Strings come from /lang.txt (KEY=value lines, '|' a line break where the code wraps);
 * settings are the app properties of the .jad, and a key set by the game wins over both.
 */
public final class GameLib extends MIDlet implements Runnable {
	public static GameLib midlet;
	public static GameCanvas canvas;
	public static boolean running;
	public boolean paused;
	public static Hashtable properties = new Hashtable();
	public static Random random = new Random();
	public static String[] counterKeys = {};
	public static long lastTickTime;
	public static int redrawTick = 30;
	public static int frameCounter;
	public static int drawCount;
	public static int softKeyLeftCode = -6;
	public static int softKeyRightCode = -7;
	public static boolean keyUp, keyDown, keyLeft, keyRight, keyFire, keySoftLeft, keySoftRight, keyBomb, keyMissile;
	public static boolean anyKey;
	/**
	 * Key code of each control, in the order of CTRL0..CTRL8: left soft key, right soft key, fire,
	 * right, left, up, down, bomb, missile.
	 */
	public static int[] controlKeys = {softKeyLeftCode, softKeyRightCode, Canvas.KEY_NUM5, Canvas.KEY_NUM6,
			Canvas.KEY_NUM4, Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_POUND, Canvas.KEY_STAR};
	public static int lastKeyCode;
	/**
	 * Typing 0, 0 and a digit sets the cheat to that digit.
	 */
	public static boolean cheatEntered;
	public static int cheatCode;
	private static int cheatZeros;
	private static Thread loop;
	/**
	 * Keys let go of since the last tick; they are released after the next tick, so that a press
	 * shorter than a tick is still seen.
	 */
	private static Vector releasedKeys = new Vector();

	public GameLib() {
		midlet = this;
	}

	protected void startApp() {
		if (loop == null) {
			canvas = new GameCanvas();
			canvas.setFullScreen();
			GameCanvas.screenWidth = canvas.getWidth();
			GameCanvas.screenHeight = canvas.getHeight();
			Display.getDisplay(this).setCurrent(canvas);
			loadStrings("/lang.txt");
			counterKeys = new String[] {new String(GameScreen.encodedKeyG), new String(GameScreen.encodedKeyH),
					new String(GameScreen.propertyKey)};
			HighScores.verifyProperty(this, properties);
			running = true;
			loop = new Thread(this);
			loop.start();
		}
		paused = false;
	}

	protected void pauseApp() {
		paused = true;
		GameScreen.pauseGame();
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
	}

	public void run() {
		GameScreen.showSplash();
		lastTickTime = System.currentTimeMillis();
		while (running) {
			GameScreen.tick();
			while (!releasedKeys.isEmpty()) {
				setKey(((Integer) releasedKeys.elementAt(0)).intValue(), false);
				releasedKeys.removeElementAt(0);
			}
			canvas.repaintNow();
			frameCounter++;
			long wait = 1000 / redrawTick - (System.currentTimeMillis() - lastTickTime);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
			lastTickTime = System.currentTimeMillis();
		}
		GameScreen.stopGame();
		notifyDestroyed();
	}

	public static void handleKey(int keyCode, boolean down) {
		if (down) {
			anyKey = true;
			lastKeyCode = keyCode;
			if (cheatZeros == 2 && keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
				cheatCode = keyCode - Canvas.KEY_NUM0;
				cheatEntered = true;
				cheatZeros = 0;
			} else {
				cheatZeros = keyCode == Canvas.KEY_NUM0 ? cheatZeros + 1 : 0;
			}
			setKey(keyCode, true);
		} else {
			releasedKeys.addElement(new Integer(keyCode));
		}
	}

	/**
	 * Sets the flag of the control that keyCode is mapped to, or else of its game action.
	 */
	public static void setKey(int keyCode, boolean down) {
		int control = -1;
		for (int i = 0; i < controlKeys.length; i++) {
			if (controlKeys[i] == keyCode) control = i;
		}
		if (control < 0) {
			try {
				switch (canvas.getGameAction(keyCode)) {
				case Canvas.FIRE: control = 2; break;
				case Canvas.RIGHT: control = 3; break;
				case Canvas.LEFT: control = 4; break;
				case Canvas.UP: control = 5; break;
				case Canvas.DOWN: control = 6; break;
				}
			} catch (Exception e) {
			}
		}
		switch (control) {
		case 0: keySoftLeft = down; break;
		case 1: keySoftRight = down; break;
		case 2: keyFire = down; break;
		case 3: keyRight = down; break;
		case 4: keyLeft = down; break;
		case 5: keyUp = down; break;
		case 6: keyDown = down; break;
		case 7: keyBomb = down; break;
		case 8: keyMissile = down; break;
		}
	}

	public static void releaseKeys() {
		keyUp = keyDown = keyLeft = keyRight = keyFire = keySoftLeft = keySoftRight = keyBomb = keyMissile = false;
	}

	public static void clearKeys() {
		releaseKeys();
		anyKey = false;
	}

	public static String getString(String key) {
		Object value = properties.get(key);
		if (value == null && midlet != null) value = midlet.getAppProperty(key);
		return value == null ? "" : value.toString().trim();
	}

	public static void setString(String key, String value) {
		properties.put(key, value);
	}

	public static int getIntProperty(String key, int defaultValue) {
		try {
			return Integer.parseInt(getString(key));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Replaces the first tag in text by value.
	 */
	public static String replace(String text, String tag, String value) {
		int pos = text.indexOf(tag);
		return pos < 0 ? text : text.substring(0, pos) + value + text.substring(pos + tag.length());
	}

	/**
	 * Splits text at each separator; null for null text.
	 */
	public static String[] split(String text, char separator) {
		if (text == null) return null;
		Vector parts = new Vector();
		int start = 0, pos;
		while ((pos = text.indexOf(separator, start)) >= 0) {
			parts.addElement(text.substring(start, pos));
			start = pos + 1;
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Reads one line without its line end, decoding UTF-8 when utf8 is set; null at the end of
	 * the stream.
	 */
	public static String readLine(DataInputStream in, boolean utf8) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r') line.write(b);
		}
		if (b == -1 && line.size() == 0) return null;
		byte[] bytes = line.toByteArray();
		if (utf8) return new String(bytes, "UTF-8");
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) chars[i] = (char) (bytes[i] & 0xff);
		return new String(chars);
	}

	private static void loadStrings(String name) {
		try {
			DataInputStream in = new DataInputStream(getResourceStream(name));
			String line;
			while ((line = readLine(in, true)) != null) {
				int eq = line.indexOf('=');
				if (eq > 0 && !line.startsWith("#")) properties.put(line.substring(0, eq), line.substring(eq + 1));
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static InputStream getResourceStream(String name) {
		return GameLib.class.getResourceAsStream(name);
	}

	/**
	 * Loads "name.png"; null when it is missing.
	 */
	public static Image loadImage(String name) {
		try {
			return Image.createImage(name + ".png");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Loads an indexed-colour PNG with its PLTE chunk replaced by the raw RGB palette in pal.
	 */
	public static Image loadPalettedImage(String png, String pal) {
		try {
			byte[] image = readAll(getResourceStream(png));
			byte[] palette = readAll(getResourceStream(pal));
			for (int pos = 8; pos < image.length; ) {
				int length = (image[pos] & 0xff) << 24 | (image[pos + 1] & 0xff) << 16 | (image[pos + 2] & 0xff) << 8 | image[pos + 3] & 0xff;
				if (image[pos + 4] == 'P' && image[pos + 5] == 'L' && image[pos + 6] == 'T' && image[pos + 7] == 'E') {
					System.arraycopy(palette, 0, image, pos + 8, Math.min(length, palette.length));
					int crc = crc(image, pos + 4, length + 4);
					for (int i = 0; i < 4; i++) image[pos + 8 + length + i] = (byte) (crc >>> (24 - 8 * i));
					break;
				}
				pos += length + 12;
			}
			return Image.createImage(image, 0, image.length);
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) out.write(b);
		in.close();
		return out.toByteArray();
	}

	private static int crc(byte[] data, int offset, int length) {
		int c = 0xffffffff;
		for (int i = offset; i < offset + length; i++) {
			c ^= data[i] & 0xff;
			for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
		}
		return ~c;
	}

	public static void collectGarbage() {
		System.gc();
	}
}
