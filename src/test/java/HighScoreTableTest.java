/*
 * Drives the running MIDlet through the Midlet harness and checks name entry and the high score
 * table, reading and setting statics of GameScreen, MenuScreen and HighScores by reflection.
 * toNameEntry is the shared path from a fresh start to the name entry screen, state 9. text reads
 * the typed name from the entry object, and type steers the letter grid with the number keys.
 * Tests given a temporary directory start the MIDlet a second time on the same directory to check
 * what survives a restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/** Name entry after a game and the high score table (record store highscores4). */
public class HighScoreTableTest {
	/** Starts a game, gives the player the score, wins it with the cheat 0 0 3 and leaves the end screen. */
	static Midlet toNameEntry(String rmsDir, int score, String... settings) throws Exception {
		Midlet game = Midlet.start(rmsDir, settings);
		game.toMainMenu();
		// Key code 53 is 5, the default fire key, which chooses the first main menu item and
		// starts play, state 2.
		game.key(53);
		game.waitState(2);
		// The score is set directly, so that it qualifies for the table before the cheat ends the
		// game.
		game.set("GameScreen", "score", score);
		// The codes 48, 48 and 51 are 0, 0 and 3: after two zeros, GameLib.handleKey takes the
		// next digit as the cheat code, and 3 ends the game on the end screen, state 7.
		game.key(48);
		game.key(48);
		game.key(51);
		game.waitState(7);
		// The pause comes before the fire key that leaves the end screen; the victory test in
		// LevelEndAndShopTest waits the same 600 ms there.
		Thread.sleep(600);
		game.key(53);
		game.waitState(9);
		return game;
	}

	static String text(Midlet game) throws Exception {
		// nameEntry is the NameEntry on GameScreen; its text field is public, so plain reflection
		// reads it.
		Object entry = game.get("GameScreen", "nameEntry");
		return (String) entry.getClass().getField("text").get(entry);
	}

	/** Types name on the letter grid with the keys; the grid is 7 letters a row on this screen. */
	static void type(Midlet game, String name) throws Exception {
		while (!text(game).isEmpty()) game.key(-6);
		// After the old name is deleted with the left soft key, the cursor stands on A, row 0
		// column 0, as the first test's first fire shows.
		int row = 0, col = 0;
		for (char ch : name.toCharArray()) {
			// Letter index k lies at row k / 7 and column k % 7. For ACE, A is 0 at row 0 column
			// 0, C is 2 (two presses of 6 to the right) and E is 4 (two more).
			int k = ch - 'A';
			// 8 moves down, 2 up, 6 right and 4 left, as in the default controlKeys; the loops
			// move the cursor only by the difference from the last letter.
			for (; row < k / 7; row++) game.key(56);
			for (; row > k / 7; row--) game.key(50);
			for (; col < k % 7; col++) game.key(54);
			for (; col > k % 7; col--) game.key(52);
			// 5 types the letter under the cursor.
			game.key(53);
		}
	}

	@Test
	public void nameEntryTypesWithKeysAndTouchAndRefusesEmptyName() throws Exception {
		// 700 is enough to reach name entry on this fresh run.
		Midlet game = toNameEntry(null, 700);
		// The entry starts with the default name Pilot; its five letters take five presses of the
		// left soft key.
		assertEquals("Pilot", text(game));
		for (int i = 0; i < 5; i++) game.key(-6);
		assertEquals("", text(game));
		// The right soft key confirms; with an empty name the game stays on name entry, state 9.
		game.key(-7);
		Thread.sleep(200);
		assertEquals("empty name refused", 9, game.getInt("GameScreen", "currentState"));
		game.key(53); // A
		game.key(54);
		game.key(53); // B
		game.key(56);
		// Down from B at column 1 lands 7 letters further, on I.
		game.key(53); // I, one row down
		game.key(52);
		game.key(50);
		// Left to column 0 and up to row 0 gives A again.
		game.key(53); // A, back left and up
		assertEquals("ABIA", text(game));
		// touch: the first tap on Z selects it, the second types it
		int[][] regions = (int[][]) game.get("GameScreen", "touchRegions");
		int[] z = null;
		for (int[] r : regions) {
			if (r != null && r.length == 7 && r[4] == -1 && r[5] == 3 && r[6] == 4) z = r;
		}
		// Taps the middle of Z's region.
		game.call("GameScreen", "pointerPressed", z[0] + z[2] / 2, z[1] + z[3] / 2);
		Thread.sleep(200);
		assertEquals("ABIA", text(game));
		game.call("GameScreen", "pointerPressed", z[0] + z[2] / 2, z[1] + z[3] / 2);
		Thread.sleep(200);
		assertEquals("ABIAZ", text(game));
		// The cursor still stands on Z, so fire types Z twice more; the second one is dropped at
		// the six letter limit.
		game.key(53);
		game.key(53);
		assertEquals("six letters at most", "ABIAZZ", text(game));
		game.key(-7);
		// The confirmed name becomes playerName, and the game returns to state 1.
		game.waitState(1);
		assertEquals("ABIAZZ", game.get("GameScreen", "playerName"));
		game.stop();
	}

	@Test
	public void onASmallScreenTheScrolledGridIsTappedWhereItIsDrawn() throws Exception {
		Midlet game = toNameEntry(null, 700);
		// A 96 by 110 screen is too short for the whole grid, so the grid has to scroll.
		game.call("GameScreen", "sizeChanged", 96, 110);
		Thread.sleep(500);
		while (!text(game).isEmpty()) game.key(-6);
		for (int i = 0; i < 3; i++) game.key(56); // to the last row: the grid scrolls up a row
		Object entry = game.get("GameScreen", "nameEntry");
		// Once the grid has moved up, scrollOffset is negative, and a cell is drawn at its y plus
		// this offset.
		int scroll = (Integer) PlayLevelTest.field(entry, "scrollOffset");
		assertTrue(scroll < 0);
		// O, row 2 column 0 of the 7 letters a row, tapped twice where it is drawn
		Object o = ((Object[][]) PlayLevelTest.field(entry, "cells"))[2][0];
		// Two pixels inside the drawn top left corner of O: the tap finds O only if the touch test
		// applies the same scroll as drawing does.
		int x = (Integer) PlayLevelTest.field(o, "x") + 2, y = (Integer) PlayLevelTest.field(o, "y") + scroll + 2;
		game.call("GameScreen", "pointerPressed", x, y);
		Thread.sleep(200);
		game.call("GameScreen", "pointerPressed", x, y);
		Thread.sleep(200);
		// The two taps typed O into the name cleared above.
		assertEquals("O", text(game));
		game.stop();
	}

	@Test
	public void scoreGoesIntoTableKeptOverRestartUntilReset() throws Exception {
		// The temporary directory keeps the record stores between the starts.
		String dir = Files.createTempDirectory("rms5").toString();
		Midlet game = toNameEntry(dir, 1200);
		type(game, "ACE");
		game.key(-7);
		game.waitState(1);
		assertEquals("upload offered", 3, game.getInt("MenuScreen", "state"));
		game.key(-7); // no: the table is shown
		assertEquals(7, game.getInt("MenuScreen", "state"));
		// ACE takes the top place with 1200, and the second place still holds 0.
		assertEquals("ACE", ((String[]) game.call("HighScores", "getNames"))[0]);
		assertEquals(1200, ((int[]) game.call("HighScores", "getScores"))[0]);
		assertEquals(0, ((int[]) game.call("HighScores", "getScores"))[1]);
		game.stop();

		// A new MIDlet on the same directory reads the stored table back.
		game = Midlet.start(dir);
		game.toMainMenu();
		// Two moves down select the third main menu item, High scores.
		for (int i = 0; i < 2; i++) game.key(56);
		game.key(53); // High scores
		game.key(53); // SHOW
		assertEquals(7, game.getInt("MenuScreen", "state"));
		assertEquals("ACE", ((String[]) game.call("HighScores", "getNames"))[0]);
		assertEquals(1200, ((int[]) game.call("HighScores", "getScores"))[0]);
		// The left soft key goes back to the high score submenu, where Reset is the item below
		// Show.
		game.key(-6);
		game.key(56);
		game.key(53); // RESET
		assertEquals(7, game.getInt("MenuScreen", "state"));
		// After the reset only default entries remain: Pilot with 0.
		assertEquals("Pilot", ((String[]) game.call("HighScores", "getNames"))[0]);
		assertEquals(0, ((int[]) game.call("HighScores", "getScores"))[0]);
		game.stop();

		// A third start checks that the reset table itself was stored.
		game = Midlet.start(dir);
		game.toMainMenu();
		assertEquals("reset kept", 0, ((int[]) game.call("HighScores", "getScores"))[0]);
		game.stop();
	}

	@Test
	public void tableKeepsOrderTiesBelowAndRefusesLowScores() throws Exception {
		// ONS 0 is passed as a setting; the last assertion shows that it removes the online item
		// from the high score menu.
		Midlet game = Midlet.start(null, "ONS: 0");
		game.toMainMenu();
		int[] scores = {50, 300, 100, 100, 20, 90, 80, 70, 60, 40};
		for (int i = 0; i < scores.length; i++) {
			game.set("GameScreen", "playerName", "P" + i);
			// addScore takes the score and the level, and each entry's name comes from
			// GameScreen.playerName set just before, so entry i is named Pi.
			assertTrue(i + "", (Boolean) game.call("HighScores", "addScore", scores[i], i));
		}
		assertArrayEquals(new int[] {300, 100, 100, 90, 80, 70, 60, 50, 40, 20}, (int[]) game.call("HighScores", "getScores"));
		String[] names = (String[]) game.call("HighScores", "getNames");
		// Of the two scores of 100, P2 was added first and stays at index 1 above P3, and its
		// level, 2, moves with it.
		assertEquals("the earlier of two ties stays above", "P2", names[1]);
		assertEquals("P3", names[2]);
		assertEquals(2, ((int[]) game.call("HighScores", "getLevels"))[1]);
		game.set("GameScreen", "playerName", "X");
		// A score equal to the lowest entry, 20, does not get in.
		assertFalse("equal to the lowest", (Boolean) game.call("HighScores", "isHighScore", 20));
		assertFalse((Boolean) game.call("HighScores", "addScore", 20, 1));
		assertFalse((Boolean) game.call("HighScores", "addScore", 5, 1));
		// 45 goes in above 40 and pushes the lowest, 20, out of the ten places.
		assertTrue((Boolean) game.call("HighScores", "addScore", 45, 1));
		assertArrayEquals(new int[] {300, 100, 100, 90, 80, 70, 60, 50, 45, 40}, (int[]) game.call("HighScores", "getScores"));
		assertEquals("X", ((String[]) game.call("HighScores", "getNames"))[8]);
		// a game whose score does not qualify, without upload: no name entry, straight to the table
		game.key(53);
		game.waitState(2);
		// 40 now equals the lowest entry, so it does not qualify, and name entry, state 9, is
		// skipped.
		game.set("GameScreen", "score", 40);
		game.key(48);
		game.key(48);
		game.key(51);
		game.waitState(7);
		Thread.sleep(600);
		game.key(53);
		game.waitState(1);
		assertEquals(7, game.getInt("MenuScreen", "state"));
		// The table is unchanged: P9 still holds the tenth place with 40.
		assertEquals(40, ((int[]) game.call("HighScores", "getScores"))[9]);
		assertEquals("P9", ((String[]) game.call("HighScores", "getNames"))[9]);
		game.key(-6);
		assertArrayEquals("ONS 0: no online item", new String[] {"Show", "Reset", "Back"}, (String[]) game.get("MenuScreen", "menuItems"));
		game.stop();
	}
}
