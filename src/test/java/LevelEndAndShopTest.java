/*
 * Plays levels through the Midlet harness with key events, the cheat digits and reflection on
 * GameScreen statics, and checks the level end, victory, losing, the saved game and the shop's
 * rules. Each test starts its game through newGame, which also stores it in running, so that the
 * @After method can stop it even when an assertion failed first. reach waits for a state and then
 * 300 ms more, and press sends a single down or up straight to GameLib.handleKey, so that a key
 * can stay held. cheatToShop uses a cheat digit to end the level and then waits for the shop,
 * state 6.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * Through the real MIDlet: the level end and the shop, the victory, losing, saved
 * progress and the cheat entry, then the shop's rules.
 */
public class LevelEndAndShopTest {
	/**
	 * Canvas key codes: -6 and -7 are the soft keys, as in GameLib, while 53, 35, 56, 52 and 54
	 * are the keys 5, #, 8, 4 and 6, the default fire, bomb, down, left and right.
	 */
	private static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = 53, BOMB = 35, DOWN = 56, LEFT = 52, RIGHT = 54;

	private static Midlet running;

	/** Stops the MIDlet a failed test left running, so that the next one starts. */
	@After
	public void stopRunning() throws Exception {
		running.stop();
	}

	private static Midlet newGame(String rmsDir) throws Exception {
		Midlet game = running = Midlet.start(rmsDir);
		game.toMainMenu();
		// Fire chooses New game, and play starts in state 2.
		game.key(FIRE);
		reach(game, 2);
		return game;
	}

	/** Waits for the state and for changeState to finish: it sets the state before loading for it. */
	private static void reach(Midlet game, int state) throws Exception {
		game.waitState(state);
		Thread.sleep(300);
	}

	private static void press(Midlet game, int code, boolean down) throws Exception {
		// A down sets the key flag at once, while an up is queued and only cleared after the next
		// tick, so the key counts as held until the matching up call.
		game.call("GameLib", "handleKey", code, down);
	}

	/** Types 0, 0 and the digit. */
	private static void cheat(Midlet game, int digit) throws Exception {
		game.key(48);
		game.key(48);
		// 48 is the code of 0, so 48 + digit is that digit's key.
		game.key(48 + digit);
	}

	private static int playerX(Midlet game) throws Exception {
		Object pos = game.get("GameScreen", "playerPos");
		Field x = pos.getClass().getDeclaredField("x");
		x.setAccessible(true);
		// Positions are 16.16 fixed point, so the shift gives whole pixels.
		return x.getInt(pos) >> 16;
	}

	private static boolean[] owned(Midlet game) throws Exception {
		// The copy is a snapshot, so the arrays compared later are not the live one.
		return ((boolean[]) game.get("GameScreen", "weaponOwned")).clone();
	}

	/** In the shop: right until item is selected, then fire. */
	private static void buy(Midlet game, int item) throws Exception {
		// At most nine presses, one for each item, so an item that right never reaches fails the
		// assertion instead of looping forever.
		for (int i = 0; i < 9 && game.getInt("GameScreen", "selectedWeapon") != item; i++) game.key(RIGHT);
		assertEquals(item, game.getInt("GameScreen", "selectedWeapon"));
		game.key(FIRE);
	}

	/** From play through the level complete screen to the shop by the cheat 0 0 digit. */
	private static void cheatToShop(Midlet game, int digit) throws Exception {
		cheat(game, digit);
		reach(game, 3);
		// Cheat digit d reports level d - 1 as complete: 2 gives "Level 1 complete!" and 1 gives
		// "Level 0 complete!".
		assertEquals("Level " + (digit - 1) + " complete!", game.get("GameScreen", "endText"));
		reach(game, 6);
	}

	@Test
	public void levelEndShowsLevelCompleteThenShopAndTheItemsWorkInTheNextLevel() throws Exception {
		Midlet game = newGame(null);
		cheat(game, 0); // no damage from the enemies: this test is about the level end
		press(game, RIGHT, true);
		press(game, FIRE, true);
		long end = System.currentTimeMillis() + 30000;
		while (playerX(game) < 1140 && System.currentTimeMillis() < end) Thread.sleep(20);
		press(game, FIRE, false);
		press(game, RIGHT, false);
		game.key(BOMB); // on the missile in the water at x 1176, before it leaps away
		press(game, RIGHT, true);
		reach(game, 3);
		press(game, RIGHT, false);
		assertEquals("Level 1 complete!", game.get("GameScreen", "endText"));
		// The level complete screen is followed by the shop, state 6, where currentLevel is
		// already 1.
		reach(game, 6);
		assertEquals(1, game.getInt("GameScreen", "currentLevel"));
		// 25000 pays for the four items: item 2 costs 5000, and the four together cost 22000,
		// which leaves 3000.
		game.set("GameScreen", "score", 25000);
		buy(game, 2);
		assertEquals(20000, game.getInt("GameScreen", "score"));
		buy(game, 3);
		buy(game, 4);
		buy(game, 7);
		assertEquals(3000, game.getInt("GameScreen", "score"));
		assertArrayEquals(new boolean[] {false, false, true, true, true, false, true, true, false}, owned(game));
		game.key(RIGHT_SOFT);
		reach(game, 2);
		assertEquals(1, game.getInt("GameScreen", "currentLevel"));
		// The bought items carry into the next level: 14 ammo, more than 3500 time left, 10
		// missiles and 20 bombs.
		assertEquals(14, game.getInt("GameScreen", "ammo"));
		assertTrue(game.getInt("GameScreen", "timeLeft") > 3500);
		assertEquals(10, game.getInt("GameScreen", "missileCount"));
		assertEquals(20, game.getInt("GameScreen", "bombCount"));
	}

	@Test
	public void theRightEdgeEndsTheLevelWhenNoActorIsLeft() throws Exception {
		Midlet game = newGame(null);
		// Emptying spawnQueue leaves no actor still to come.
		Arrays.fill((Object[]) game.get("GameScreen", "spawnQueue"), null);
		// left is the scroll position that shows the right end of the level.
		int left = game.getInt("GameScreen", "levelPixelWidth") - game.getInt("GameCanvas", "screenWidth");
		Object pos = game.get("GameScreen", "playerPos");
		// The player is placed 40 pixels into that last screen, at y 20, both values shifted into
		// 16.16.
		pos.getClass().getField("x").setInt(pos, (left + 40) << 16);
		pos.getClass().getField("y").setInt(pos, 20 << 16);
		game.set("GameScreen", "scrollX", left << 16);
		long end = System.currentTimeMillis() + 5000;
		// activeCount is forced to 0 on each pass, so the level counts no active actor while the
		// player reaches the right edge.
		while (game.getInt("GameScreen", "currentState") == 2 && System.currentTimeMillis() < end) {
			game.set("GameScreen", "activeCount", 0);
			Thread.sleep(5);
		}
		reach(game, 3);
		assertEquals("Level 1 complete!", game.get("GameScreen", "endText"));
	}

	@Test
	public void lastLevelEndingLeadsToVictoryThenNameEntry() throws Exception {
		Midlet game = newGame(null);
		// Cheat 2 leads through the shop into level 1, whose end is the victory checked below.
		cheatToShop(game, 2);
		game.key(RIGHT_SOFT);
		reach(game, 2);
		assertEquals(1, game.getInt("GameScreen", "currentLevel"));
		cheat(game, 0);
		press(game, RIGHT, true);
		// levelPhase may only stay the same or rise by one between samples, and it must be 3 when
		// play stops.
		int lastPhase = 0;
		long end = System.currentTimeMillis() + 40000;
		while (game.getInt("GameScreen", "currentState") == 2 && System.currentTimeMillis() < end) {
			int phase = game.getInt("GameScreen", "levelPhase");
			assertTrue("phase " + phase + " after " + lastPhase, phase == lastPhase || phase == lastPhase + 1);
			lastPhase = phase;
			Thread.sleep(10);
		}
		press(game, RIGHT, false);
		assertEquals(3, lastPhase);
		// This level ends in state 7 with "Victory!" in place of the level complete screen.
		reach(game, 7);
		assertEquals("Victory!", game.get("GameScreen", "endText"));
		Thread.sleep(600);
		game.key(FIRE);
		reach(game, 9);
	}

	@Test
	public void losingGoesToGameOverAndTakesTheScoreBack() throws Exception {
		Midlet game = newGame(null);
		// Hit points: shoot something, then fly into the ground.
		press(game, RIGHT, true);
		press(game, FIRE, true);
		long end = System.currentTimeMillis() + 15000;
		while (game.getInt("GameScreen", "score") == 0 && System.currentTimeMillis() < end) Thread.sleep(20);
		press(game, FIRE, false);
		press(game, RIGHT, false);
		assertTrue(game.getInt("GameScreen", "score") > 0);
		// Holding down flies the helicopter into the ground.
		press(game, DOWN, true);
		reach(game, 5);
		press(game, DOWN, false);
		assertEquals("CONT", game.get("GameScreen", "statusKey"));
		// Game over, state 5, with statusKey CONT: the score is set back to 0, and finalScore
		// keeps it.
		assertEquals(0, game.getInt("GameScreen", "score"));
		assertTrue(game.getInt("GameScreen", "finalScore") > 0);
		// The left soft key continues into play again, with 8 ammo.
		game.key(LEFT_SOFT);
		reach(game, 2);
		assertEquals(8, game.getInt("GameScreen", "ammo"));
		// Fuel: the helicopter falls and crashes.
		game.set("GameScreen", "timeLeft", 5);
		reach(game, 5);
		game.key(LEFT_SOFT);
		reach(game, 2);
		// The missile in the water escapes: the level failed screen, then game over. The soldier
		// past the pool is kept due to turn, which reads set 0, in the tick of the blast.
		cheat(game, 0);
		press(game, RIGHT, true);
		long escape = System.currentTimeMillis() + 60000;
		while (game.getInt("GameScreen", "currentState") == 2 && System.currentTimeMillis() < escape) {
			// While play lasts, the counter of each actor of kind 5 is forced to 1 on every pass.
			for (Object actor : (Object[]) game.get("GameScreen", "activeSprites")) {
				if (actor != null && actor.getClass().getField("kind").getInt(actor) == 5) {
					Field counter = actor.getClass().getDeclaredField("counter");
					counter.setAccessible(true);
					counter.setInt(actor, 1);
				}
			}
		}
		// The escape brings state 4, the level failed screen; after the 2.1 s wait, fire leads on
		// to game over.
		reach(game, 4);
		press(game, RIGHT, false);
		Thread.sleep(2100);
		game.key(FIRE);
		reach(game, 5);
		assertEquals("CONT", game.get("GameScreen", "statusKey"));
	}

	@Test
	public void savedProgressIsOfferedAsResumeAfterARestart() throws Exception {
		// The temporary directory keeps the saved game for the second start.
		String dir = Files.createTempDirectory("rms").toString();
		Midlet game = newGame(dir);
		cheatToShop(game, 2);
		// 9000 in the shop, less 2000 for item 0 bought by the fire below, is the 7000 that the
		// restart reads back.
		game.set("GameScreen", "score", 9000);
		game.set("GameScreen", "playerName", "ZED");
		game.key(FIRE);
		game.key(RIGHT_SOFT);
		reach(game, 2);
		game.stop();

		game = running = Midlet.start(dir);
		game.toMainMenu();
		// The saved game is offered as Resume, the first menu item.
		assertEquals("Resume", ((String[]) game.get("MenuScreen", "menuItems"))[0]);
		assertEquals(1, game.getInt("GameScreen", "currentLevel"));
		assertEquals(7000, game.getInt("GameScreen", "score"));
		assertEquals("ZED", game.get("GameScreen", "playerName"));
		assertTrue(owned(game)[0]);
		game.key(FIRE);
		reach(game, 2);
		assertEquals(1, game.getInt("GameScreen", "currentLevel"));
		assertEquals(0, game.getInt("GameScreen", "weaponType"));
	}

	@Test
	public void cheatEntryCompletesTheLevelOrStartsTheLevelAsked() throws Exception {
		Midlet game = newGame(null);
		// 0 and then 2 is only one zero before the digit, so no cheat is taken.
		game.key(48);
		game.key(50);
		assertFalse((Boolean) game.get("GameLib", "cheatEntered"));
		cheat(game, 0);
		// Cheat 0 sets levelComplete.
		assertTrue((Boolean) game.get("GameScreen", "levelComplete"));
		game.set("GameScreen", "timeLeft", 5);
		Thread.sleep(500);
		// With the time run out while levelComplete is set, playMode is 0.
		assertEquals(0, game.getInt("GameScreen", "playMode"));
		cheatToShop(game, 2);
		game.key(RIGHT_SOFT);
		reach(game, 2);
		assertEquals(1, game.getInt("GameScreen", "currentLevel"));
	}

	@Test
	public void shopSkipsOwnedItemsRefusesWhatTheScoreDoesNotCoverAndReplacesItems() throws Exception {
		Midlet game = newGame(null);
		cheatToShop(game, 1);
		// The shop opens on item 0.
		assertEquals(0, game.getInt("GameScreen", "selectedWeapon"));
		// 1999 is one short of item 0's price of 2000, as the saved game test shows.
		game.set("GameScreen", "score", 1999);
		game.key(FIRE);
		assertFalse(owned(game)[0]);
		assertEquals(1999, game.getInt("GameScreen", "score"));

		game.set("GameScreen", "score", 30000);
		// With 30000, fire buys item 0, which buying item 1 then replaces: only item 1 is owned,
		// and 24000 is left.
		game.key(FIRE);
		buy(game, 1);
		assertArrayEquals(new boolean[] {false, true, false, false, false, false, false, false, false}, owned(game));
		assertEquals(1, game.getInt("GameScreen", "weaponType"));
		assertEquals(24000, game.getInt("GameScreen", "score"));
		// Selection skips the owned item 1: left from 1 gives 0, right from 0 gives 2, and left
		// twice from 2 goes to 0 and then wraps to 8.
		game.key(LEFT);
		assertEquals(0, game.getInt("GameScreen", "selectedWeapon"));
		game.key(RIGHT);
		assertEquals(2, game.getInt("GameScreen", "selectedWeapon"));
		game.key(LEFT);
		game.key(LEFT);
		assertEquals(8, game.getInt("GameScreen", "selectedWeapon"));

		buy(game, 4);
		buy(game, 5);
		buy(game, 7);
		assertArrayEquals(new boolean[] {false, true, false, false, false, true, true, true, false}, owned(game));
		// Fire on item 7, now owned, buys nothing: the score stays at 24000 less the three prices.
		game.key(FIRE);
		assertEquals(24000 - 3000 - 4000 - 8000, game.getInt("GameScreen", "score"));
	}
}
