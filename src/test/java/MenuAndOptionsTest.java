/*
 * Checks the main menu and its screens through the Midlet harness: options and their storage,
 * remapped controls, help and about text, exit, the more games item, screen size changes and
 * touch. Menu state is read from MenuScreen's menuItems, selectedIndex and state, and from
 * GameScreen's currentScreen. choose moves down from the top with 8 and picks with 5, and tap
 * presses and releases the pointer in the middle of a GameScreen touch region. Settings such as VP
 * or ORIENT go as extra arguments to Midlet.start, and the @After method stops game after each
 * test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** Options, controls, help, about, exit, the WAP link, screen size and touch. */
public class MenuAndOptionsTest {
	Midlet game;

	@After
	public void end() throws Exception {
		if (game != null) game.stop();
	}

	static String[] items(Midlet game) throws Exception {
		return (String[]) game.get("MenuScreen", "menuItems");
	}

	/** Moves the menu selection down n times from the top and chooses the item with fire. */
	static void choose(Midlet game, int n) throws Exception {
		for (int i = 0; i < n; i++) game.key(56);
		// The assertion makes a wrong count fail here, before another item is chosen.
		assertEquals(n, game.getInt("MenuScreen", "selectedIndex"));
		game.key(53);
	}

	static void tap(Midlet game, int region) throws Exception {
		int[] r = ((int[][]) game.get("GameScreen", "touchRegions"))[region];
		// A region starts with x, y, width and height, so this is its middle.
		game.call("GameScreen", "pointerPressed", r[0] + r[2] / 2, r[1] + r[3] / 2);
		Thread.sleep(150);
		game.call("GameScreen", "pointerReleased");
		Thread.sleep(150);
	}

	@Test
	public void optionsToggleAndAreLoadedAgainAfterRestart() throws Exception {
		String dir = Files.createTempDirectory("heli7").toString();
		game = Midlet.start(dir);
		game.toMainMenu();
		// Item 1 of the main menu is Options.
		choose(game, 1);
		assertArrayEquals(new String[] {"Sound: on", "Vibration: off", "Auto fire: on", "Controls", "Back"}, items(game));
		game.key(53);
		assertEquals("Sound: off", items(game)[0]);
		// Turning sound off makes SoundPlayer.ready false, and turning it on again makes it true.
		assertFalse((Boolean) game.get("SoundPlayer", "ready"));
		game.key(53);
		assertEquals("Sound: on", items(game)[0]);
		assertTrue((Boolean) game.get("SoundPlayer", "ready"));
		assertFalse("the music is started again", (Boolean) game.get("GameScreen", "soundRestart"));
		// Down and fire turn Vibration on, then down and fire turn Auto fire off.
		game.key(56);
		game.key(53);
		game.key(56);
		game.key(53);
		assertArrayEquals(new String[] {"Sound: on", "Vibration: on", "Auto fire: off", "Controls", "Back"}, items(game));
		game.key(56);
		game.key(56);
		game.key(53);
		// Two more downs reach Back; currentScreen 0 is the main menu again.
		assertEquals("Back leaves the options", 0, game.getInt("GameScreen", "currentScreen"));
		game.stop();

		// Started again on the same directory, the game reads the toggled options back.
		game = Midlet.start(dir);
		game.toMainMenu();
		assertTrue((Boolean) game.get("SoundPlayer", "vibrateEnabled"));
		assertFalse((Boolean) game.get("GameScreen", "autoFire"));
		choose(game, 1);
		assertEquals("Vibration: on", items(game)[1]);
		assertEquals("Auto fire: off", items(game)[2]);
	}

	@Test
	public void withoutVibrationAndControlsItemsTheOptionsStillMatchTheirItems() throws Exception {
		// VP and SETC set to FALSE drop Vibration and Controls, so the options have three items
		// and index 1 is Auto fire.
		game = Midlet.start(null, "VP: FALSE", "SETC: FALSE");
		game.toMainMenu();
		choose(game, 1);
		assertArrayEquals(new String[] {"Sound: on", "Auto fire: on", "Back"}, items(game));
		// Choosing index 1 has to toggle Auto fire, not the option at index 1 of the full list.
		choose(game, 1);
		assertEquals("Auto fire: off", items(game)[1]);
		assertFalse((Boolean) game.get("GameScreen", "autoFire"));
		// Back is index 2 now.
		game.key(56);
		game.key(53);
		assertEquals(0, game.getInt("GameScreen", "currentScreen"));
	}

	@Test
	public void controlsAreRemappedUsedInPlayAndKeptAfterRestart() throws Exception {
		String dir = Files.createTempDirectory("heli7").toString();
		game = Midlet.start(dir);
		game.toMainMenu();
		choose(game, 1);
		// Index 3 of the options is Controls, and MenuScreen state 8 waits for the keys.
		choose(game, 3);
		assertEquals(8, game.getInt("MenuScreen", "state"));
		// super bomb 1, menu 3, fire 5, right 4, left 6, up 8, down 2, bomb #, missile *
		int[] keys = {49, 51, 53, 52, 54, 56, 50, 35, 42};
		// Each key is taken for the next control in the order of GameLib.controlKeys, so the array
		// ends up equal to keys.
		for (int k : keys) game.key(k);
		assertArrayEquals(keys, (int[]) game.get("GameLib", "controlKeys"));
		assertEquals("back in the options", 1, game.getInt("GameScreen", "currentScreen"));
		assertEquals(0, game.getInt("MenuScreen", "selectedIndex"));
		// 2 is now mapped to down, so it moves the selection down.
		game.key(50);
		assertEquals("2 is down now", 1, game.getInt("MenuScreen", "selectedIndex"));
		// 8, now up, moves back to Sound, and 3, now the right soft key, toggles it.
		game.key(56);
		game.key(51);
		assertEquals("3 chooses like the right soft key", "Sound: off", items(game)[0]);
		game.stop();

		game = Midlet.start(dir);
		// At start the game waits in state 8 for an answer, and 1, now the left soft key, gives
		// it.
		game.waitState(8);
		game.key(49);
		game.waitState(1);
		assertArrayEquals(keys, (int[]) game.get("GameLib", "controlKeys"));
		game.key(53);
		game.waitState(2);
		Object pos = game.get("GameScreen", "playerPos");
		int y = pos.getClass().getField("y").getInt(pos);
		// hold keeps 8 down for 400 ms; 8 is mapped to up, so the y of playerPos gets smaller.
		game.hold(56, 400);
		int up = pos.getClass().getField("y").getInt(pos);
		assertTrue("8 flies up", up < y);
		game.hold(50, 400);
		assertTrue("2 flies down", pos.getClass().getField("y").getInt(pos) > up);
		// 3, the right soft key now, opens the menu from play and leaves the game resumable.
		game.key(51);
		game.waitState(1);
		assertTrue("3 opens the menu", (Boolean) game.get("GameScreen", "resumeAvailable"));
	}

	@Test(timeout = 60000)
	public void helpAndAboutScrollPageAndGoBack() throws Exception {
		// The version setting is what the About text shows.
		game = Midlet.start(null, "MIDlet-Version: 9.8.7");
		game.toMainMenu();
		// Item 3 of the main menu is Help, MenuScreen state 2.
		choose(game, 3);
		assertEquals(2, game.getInt("MenuScreen", "state"));
		assertTrue(String.join(" ", (String[]) game.get("MenuScreen", "helpLines")).startsWith("Fly the helicopter"));
		game.key(56);
		// 8 scrolls down one line, and 2 scrolls back up.
		assertEquals(1, game.getInt("MenuScreen", "scrollTop"));
		game.key(50);
		assertEquals(0, game.getInt("MenuScreen", "scrollTop"));
		int rows = game.getInt("MenuScreen", "visibleRows");
		// The right soft key pages down and stops where the last page fills the visible rows.
		game.key(-7);
		assertEquals("a page down to the end", ((String[]) game.get("MenuScreen", "helpLines")).length - rows, game.getInt("MenuScreen", "scrollTop"));
		game.key(-6);
		assertEquals(0, game.getInt("MenuScreen", "state"));
		assertEquals(0, game.getInt("GameScreen", "currentScreen"));
		// Leaving help clears helpLines.
		assertNull(game.get("MenuScreen", "helpLines"));

		// Item 5 is About, state 6, whose text takes the version from MIDlet-Version.
		choose(game, 5);
		assertEquals(6, game.getInt("MenuScreen", "state"));
		assertEquals("Helicopter side-scroller. Version 9.8.7", String.join(" ", (String[]) game.get("MenuScreen", "helpLines")));
		// A line too narrow for its first letter still takes one letter a line.
		Object font = game.get("GameScreen", "fontLarge");
		int narrow = (Integer) font.getClass().getMethod("stringWidth", String.class).invoke(font, "W");
		assertArrayEquals(new String[] {"W", "W"}, (String[]) font.getClass().getMethod("wrap", String.class, char.class, int.class).invoke(font, "WW", '|', narrow));
		game.key(-6);
		assertEquals(0, game.getInt("GameScreen", "currentScreen"));
		assertEquals("New game", items(game)[0]);
	}

	@Test
	public void exitAsksNoReturnsYesEndsAndSavesProgress() throws Exception {
		String dir = Files.createTempDirectory("heli7").toString();
		game = Midlet.start(dir);
		game.toMainMenu();
		// Item 6 is Exit; it asks in state 8 with statusKey EXITGQ.
		choose(game, 6);
		game.waitState(8);
		assertEquals("EXITGQ", game.get("GameScreen", "statusKey"));
		// The right soft key answers no.
		game.key(-7);
		game.waitState(1);
		assertEquals("New game", items(game)[0]);
		game.set("GameScreen", "score", 1234);
		// With score and savedScore at 1234, the left soft key answers yes and ends the MIDlet.
		game.set("GameScreen", "savedScore", 1234);
		choose(game, 6);
		game.waitState(8);
		game.key(-6);
		// Waits up to 5 s for the sound to be released.
		for (int i = 0; i < 50 && game.get("GameScreen", "sound") != null; i++) Thread.sleep(100);
		assertNull("ended, sound released", game.get("GameScreen", "sound"));
		assertFalse((Boolean) game.get("GameLib", "running"));
		game.stop();

		game = Midlet.start(dir);
		game.toMainMenu();
		// The score stored on exit comes back after the restart.
		assertEquals("progress saved", 1234, game.getInt("GameScreen", "score"));
	}

	@Test
	public void wapItemOpensWapUrl() throws Exception {
		// WapJava 1 adds More games at index 4, and WAP_URL is the address it opens.
		game = Midlet.start(null, "WapJava: 1", "WAP_URL: http://localhost/more-games");
		game.toMainMenu();
		assertEquals("More games", items(game)[4]);
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		// System.out is captured while the item is chosen; the address has to show up there, and
		// the menu stays in state 1.
		System.setOut(new PrintStream(seen, true));
		try {
			choose(game, 4);
			Thread.sleep(500);
		} finally {
			// Restored in finally, so that a failed choose does not leave the output captured.
			System.setOut(out);
		}
		assertTrue(seen.toString(), seen.toString().contains("http://localhost/more-games"));
		assertEquals(1, game.getInt("GameScreen", "currentState"));
	}

	@Test
	public void sizeChangeLaysOutAgainAndShowsRotateNoticeAgainstOrient() throws Exception {
		// ORIENT 1 expects a screen taller than wide, as the notice on 220 by 176 and its absence
		// on 176 by 220 show.
		game = Midlet.start(null, "ORIENT: 1");
		game.toMainMenu();
		// 160 by 190 keeps the menu in state 1 and updates screenHeight.
		game.call("GameScreen", "sizeChanged", 160, 190);
		Thread.sleep(500);
		assertEquals(190, game.getInt("GameCanvas", "screenHeight"));
		assertEquals(1, game.getInt("GameScreen", "currentState"));
		int rows = game.getInt("MenuScreen", "visibleRows");
		// A screen wider than tall sets flipScreen, the rotate notice.
		game.call("GameScreen", "sizeChanged", 220, 176);
		Thread.sleep(300);
		assertTrue("rotate notice", (Boolean) game.get("GameScreen", "flipScreen"));
		game.call("GameScreen", "sizeChanged", 176, 220);
		Thread.sleep(500);
		assertFalse((Boolean) game.get("GameScreen", "flipScreen"));
		assertEquals(220, game.getInt("GameCanvas", "screenHeight"));
		// A height of 220 fits more menu rows than 190 did.
		assertTrue("more rows fit", game.getInt("MenuScreen", "visibleRows") > rows);
		game.key(56);
		assertEquals("the menu answers again", 1, game.getInt("MenuScreen", "selectedIndex"));
		// 2 goes back to New game, and 5 starts play.
		game.key(50);
		game.key(53);
		game.waitState(2);
		// A size change during play goes to the menu with Resume first, and resuming uses the new
		// height.
		game.call("GameScreen", "sizeChanged", 176, 200);
		game.waitState(1);
		Thread.sleep(300);
		assertEquals("a game in play comes back resumable", "Resume", items(game)[0]);
		game.key(53);
		game.waitState(2);
		assertEquals(200, game.getInt("GameCanvas", "screenHeight"));
	}

	@Test
	public void touchSelectsChoosesAnswersAndSteersWithOnScreenButtons() throws Exception {
		game = Midlet.start(null, "STLDIRB: 1");
		game.waitState(8);
		// At start, state 8 asks about sound, and region 1 is No.
		tap(game, 1);
		game.waitState(1);
		assertFalse("No to sound", (Boolean) game.get("SoundPlayer", "ready"));
		// On the main menu, the first tap on region 1 selects Options and the second chooses it.
		tap(game, 1);
		assertEquals("first tap selects", 1, game.getInt("MenuScreen", "selectedIndex"));
		assertEquals(0, game.getInt("GameScreen", "currentScreen"));
		tap(game, 1);
		assertEquals("second tap chooses", 1, game.getInt("GameScreen", "currentScreen"));
		// Region 0, Sound, is already selected in the options, so a single tap toggles it.
		tap(game, 0);
		assertEquals("Sound: on", items(game)[0]);
		// Region 4, Back, needs two taps: one to select, one to choose.
		tap(game, 4);
		tap(game, 4);
		assertEquals(0, game.getInt("GameScreen", "currentScreen"));
		// New game is already selected on the main menu, so one tap on region 0 starts play.
		tap(game, 0);
		game.waitState(2);
		Thread.sleep(300);
		int[][] buttons = (int[][]) game.get("GameScreen", "touchButtons");
		Object pos = game.get("GameScreen", "playerPos");
		int y = pos.getClass().getField("y").getInt(pos);
		// slot 0 is the up button, slot 4 the bomb button
		game.call("GameScreen", "pointerPressed", buttons[0][0] + 5, buttons[0][1] + 5);
		Thread.sleep(400);
		game.call("GameScreen", "pointerReleased");
		assertTrue("the up button steers", pos.getClass().getField("y").getInt(pos) < y);
		game.call("GameScreen", "pointerPressed", buttons[4][0] + 5, buttons[4][1] + 5);
		Thread.sleep(100);
		game.call("GameScreen", "pointerReleased");
		// After the tap, fewer than 10 bombs are left.
		assertTrue("the bomb button drops a bomb", game.getInt("GameScreen", "bombCount") < 10);
	}
}
