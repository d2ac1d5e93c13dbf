import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Playing level 0 through the real MIDlet. Keys go in through GameLib.handleKey; the
 * game's state comes out of GameScreen and its actors. Positions are 16.16 fixed point.
 */
public class PlayLevelTest {
	private static final String GS = "GameScreen";
	private Midlet game;

	@After
	public void stop() throws Exception {
		if (game != null) game.stop();
	}

	/** Starts the MIDlet and chooses New game in the main menu. */
	private Midlet newGame() throws Exception {
		game = Midlet.start(null);
		game.toMainMenu();
		game.key(53);
		game.waitState(2);
		return game;
	}

	private int gs(String name) throws Exception {
		return game.getInt(GS, name);
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static int num(Object o, String name) throws Exception {
		return ((Number) field(o, name)).intValue();
	}

	private static void put(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	private static int x(Object actor) throws Exception {
		return num(field(actor, "pos"), "x") >> 16;
	}

	private static int y(Object actor) throws Exception {
		return num(field(actor, "pos"), "y") >> 16;
	}

	/** Live actors (phase 0) of a kind: in the level (pool null) or in "enemyPool"/"bulletPool". */
	private List<Object> live(String pool, int kind) throws Exception {
		List<Object> found = new ArrayList<>();
		Object[] all = (Object[]) game.get(GS, pool == null ? "activeSprites" : pool);
		int count = pool == null ? gs("activeCount") : all.length;
		for (int i = 0; i < count && i < all.length; i++) {
			if (all[i] != null && num(all[i], "kind") == kind && num(all[i], "phase") == 0) found.add(all[i]);
		}
		return found;
	}

	private Object levelActor(int kind) throws Exception {
		List<Object> found = live(null, kind);
		assertFalse("no live actor of kind " + kind, found.isEmpty());
		return found.get(0);
	}

	/** Moves the view so that pixel column left is the screen's left edge, the player beside it. */
	private void warp(int left, int playerY) throws Exception {
		game.set(GS, "scrollX", left << 16);
		Object p = game.get(GS, "playerPos");
		put(p, "x", (left + 30) << 16);
		put(p, "y", playerY << 16);
		Thread.sleep(300);
	}

	/** Puts the centre of the player's box on the centre of the actor's box. */
	private void placePlayerOn(Object actor) throws Exception {
		Object p = game.get(GS, "playerPos"), pf = game.get(GS, "playerFrame"), af = field(actor, "frame");
		put(p, "x", (x(actor) + num(af, "offsetX") + num(af, "width") / 2 - num(pf, "offsetX") - num(pf, "width") / 2) << 16);
		put(p, "y", (y(actor) + num(af, "offsetY") + num(af, "height") / 2 - num(pf, "offsetY") - num(pf, "height") / 2) << 16);
	}

	/** The other way round, for a shot that stands still. */
	private void placeOnPlayer(Object shot) throws Exception {
		Object p = game.get(GS, "playerPos"), pf = game.get(GS, "playerFrame"), sf = field(shot, "frame");
		put(field(shot, "vel"), "x", 0);
		put(field(shot, "vel"), "y", 0);
		put(field(shot, "pos"), "x", num(p, "x") + ((num(pf, "offsetX") + num(pf, "width") / 2 - num(sf, "offsetX") - num(sf, "width") / 2) << 16));
		put(field(shot, "pos"), "y", num(p, "y") + ((num(pf, "offsetY") + num(pf, "height") / 2 - num(sf, "offsetY") - num(sf, "height") / 2) << 16));
	}

	/** Pauses with the right soft key. */
	private void pause() throws Exception {
		game.key(-7);
		game.waitState(1);
	}

	/**
	 * Holds a key until one of the player's actors of the kind is live in "enemyPool", for at most
	 * two seconds, keeping the player's hit points up; says whether one was. A shot or a bomb soon
	 * leaves the screen or meets the ground, so it is looked for while the key is down.
	 */
	private boolean holdUntilLive(int key, int kind) throws Exception {
		game.call("GameLib", "handleKey", key, true);
		boolean seen = false;
		for (int i = 0; i < 80 && !seen; i++) {
			game.set(GS, "ammo", 8);
			Thread.sleep(25);
			seen = !live("enemyPool", kind).isEmpty();
		}
		game.call("GameLib", "handleKey", key, false);
		Thread.sleep(100);
		return seen;
	}

	/** Waits up to four seconds for the player's shots already on their way to be gone. */
	private void waitNoShots() throws Exception {
		for (int i = 0; i < 40 && !live("enemyPool", 25).isEmpty(); i++) {
			game.set(GS, "ammo", 8);
			Thread.sleep(100);
		}
	}

	/** A hit on the actor's box as checkHits gets it from a shot (25) or a bomb blast (26). */
	private void hit(Object actor, int kind) throws Exception {
		Object frame = field(actor, "frame");
		Object shot = game.loader.loadClass("Actor").getConstructor(int.class).newInstance(kind);
		game.call(GS, "checkHits", (x(actor) + num(frame, "offsetX")) << 16, (y(actor) + num(frame, "offsetY")) << 16,
				num(frame, "width"), num(frame, "height"), false, kind, shot);
	}

	@Test
	public void newGameStartsLevelZeroWithFullHud() throws Exception {
		newGame();
		assertEquals(0, gs("currentLevel"));
		assertEquals(0, gs("score"));
		assertEquals(10, gs("bombCount"));
		assertEquals(0, gs("missileCount"));
		assertEquals(8, gs("ammo"));
		Object[] set0 = (Object[]) ((Object[]) game.get(GS, "spriteSets"))[0];
		assertEquals("fuel bar full", num(set0[127], "width"), gs("ammoBarWidth"));
		assertEquals("health bar full", num(set0[128], "width"), gs("ammoBarFill"));
		assertTrue(gs("timeLeft") > 1700);
		Thread.sleep(1200);
		assertTrue("fuel runs down", gs("timeLeft") < 1780);
	}

	@Test
	public void keysFlyScrollFireBombMissileAndSuperBomb() throws Exception {
		newGame();
		Object p = game.get(GS, "playerPos");
		int x0 = num(p, "x"), scroll0 = gs("scrollX");
		game.hold(54, 600);
		assertTrue("6 flies right", num(p, "x") > x0 + (20 << 16));
		assertTrue("the level scrolls", gs("scrollX") > scroll0 + (20 << 16));
		int x1 = num(p, "x");
		game.hold(-3, 300);
		assertTrue("left arrow flies left", num(p, "x") < x1);
		int y0 = num(p, "y");
		game.hold(50, 300);
		assertTrue("2 climbs", num(p, "y") < y0);
		int y1 = num(p, "y");
		game.hold(-2, 200);
		assertTrue("down arrow descends", num(p, "y") > y1);

		assertTrue("auto fire is on from the start", (Boolean) game.get(GS, "autoFire"));
		game.set(GS, "autoFire", false);
		waitNoShots();
		// with auto fire a shot would follow within 25 ticks
		Thread.sleep(1000);
		assertTrue("no shots without auto fire", live("enemyPool", 25).isEmpty());
		assertTrue("5 fires the cannon", holdUntilLive(53, 25));
		assertTrue(holdUntilLive(35, 26));
		assertEquals("# drops a bomb", 9, gs("bombCount"));

		game.key(42);
		assertEquals("no missiles without owning them", 0, gs("missileCount"));
		assertTrue(live("enemyPool", 28).isEmpty());
		game.set(GS, "missileCount", 10);
		assertTrue(holdUntilLive(42, 28));
		assertEquals("* fires a missile", 9, gs("missileCount"));

		boolean[] owned = (boolean[]) game.get(GS, "weaponOwned");
		owned[8] = true;
		assertTrue(holdUntilLive(-6, 27));
		assertFalse("the super bomb is spent", owned[8]);

		waitNoShots();
		assertTrue(live("enemyPool", 25).isEmpty());
		game.set(GS, "autoFire", true);
		boolean shot = false;
		for (int i = 0; i < 40 && !shot; i++) {
			game.set(GS, "ammo", 8);
			Thread.sleep(50);
			shot = !live("enemyPool", 25).isEmpty();
		}
		assertTrue("auto fire shoots without a key", shot);
	}

	@Test
	public void enemiesActByKind() throws Exception {
		newGame();
		warp(120, 40);
		Object tank = levelActor(2), gun = levelActor(8);
		int tankX = x(tank), gunDir = num(gun, "dir");
		boolean enemyShot = false;
		for (int i = 0; i < 30 && !enemyShot; i++) {
			game.set(GS, "ammo", 8);
			enemyShot = !live("bulletPool", 25).isEmpty();
			Thread.sleep(100);
		}
		assertTrue("the gun aims and shoots", enemyShot);
		assertNotEquals("the tank drives", tankX, x(tank));
		put(game.get(GS, "playerPos"), "x", (x(gun) + 40) << 16);
		for (int i = 0; i < 20 && num(gun, "dir") == gunDir; i++) {
			game.set(GS, "ammo", 8);
			Thread.sleep(100);
		}
		assertNotEquals("the gun turns to the player", gunDir, num(gun, "dir"));

		warp(400, 20);
		Object sub = levelActor(7), mine = levelActor(9);
		int subY = y(sub), mineY = y(mine);
		// The mine leaps at random, one time in five every 10 ticks while the player is near. Both
		// come back down, the sub within two seconds, so each is noted when it is seen up.
		boolean surfaced = false, leapt = false;
		for (int i = 0; i < 160 && !(surfaced && leapt); i++) {
			game.set(GS, "ammo", 8);
			Thread.sleep(50);
			surfaced |= y(sub) != subY;
			leapt |= y(mine) < mineY;
		}
		assertTrue("the sub surfaces", surfaced);
		assertTrue("the mine leaps", leapt);

		warp(900, 20);
		levelActor(4);
		for (int i = 0; i < 20 && live(null, 5).isEmpty(); i++) {
			game.set(GS, "ammo", 8);
			Thread.sleep(100);
		}
		assertFalse("the barracks sends out soldiers", live(null, 5).isEmpty());

		warp(1560, 20);
		Object plane = levelActor(6);
		int planeX = x(plane);
		for (int i = 0; i < 20 && live("bulletPool", 29).isEmpty(); i++) {
			game.set(GS, "ammo", 8);
			Thread.sleep(100);
		}
		Thread.sleep(200);
		assertTrue("the plane strafes left", x(plane) < planeX);
		assertFalse("and fires a homing shot", live("bulletPool", 29).isEmpty());
	}

	@Test
	public void aSoldierNearlyLevelWithThePlayerFacesRightOrLeft() throws Exception {
		newGame();
		warp(170, 20);
		Object soldier = levelActor(10), p = game.get(GS, "playerPos"), pf = game.get(GS, "playerFrame");
		// The player's centre 60 pixels right of the soldier's and 2 pixels higher: slope -0.03.
		for (int i = 0; i < 10; i++) {
			Object sf = field(soldier, "frame");
			put(p, "x", (x(soldier) + num(sf, "offsetX") + num(sf, "width") / 2 + 60 - num(pf, "offsetX") - num(pf, "width") / 2) << 16);
			put(p, "y", (y(soldier) - 2) << 16);
			game.set(GS, "ammo", 8);
			Thread.sleep(50);
		}
		assertEquals("right, not up-right", 4, num(soldier, "dir"));
	}

	@Test
	public void rightSoftKeyPausesToMenuAndResumeContinues() throws Exception {
		newGame();
		game.hold(54, 500);
		game.key(35);
		pause();
		assertTrue((Boolean) game.get(GS, "resumeAvailable"));
		String[] items = (String[]) game.get("MenuScreen", "menuItems");
		assertEquals("Resume", items[0]);
		int scroll = gs("scrollX"), score = gs("score"), bombs = gs("bombCount");
		int px = num(game.get(GS, "playerPos"), "x");
		Thread.sleep(500);
		assertEquals("paused", scroll, gs("scrollX"));
		game.key(53);
		game.waitState(2);
		assertTrue("not restarted", gs("scrollX") >= scroll);
		assertEquals(px, num(game.get(GS, "playerPos"), "x"));
		assertEquals(bombs, gs("bombCount"));
		assertTrue(gs("score") >= score);
		Thread.sleep(300);
		assertTrue("the level goes on", gs("scrollX") > scroll);
		Object image = game.call("javax.microedition.lcdui.Image", "createImage", 176, 220);
		game.call(GS, "paint", image.getClass().getMethod("getGraphics").invoke(image));
	}

	@Test
	public void shotsAndBombsKillByHitPointsAndScore() throws Exception {
		newGame();
		warp(170, 20);
		Object soldier = levelActor(10), tank = levelActor(2), gun = levelActor(8), pickup = levelActor(21);
		int score = gs("score");
		hit(soldier, 25);
		assertEquals("a soldier dies to one shot", 1, num(soldier, "phase"));
		assertEquals(score += 20, gs("score"));
		for (int i = 0; i < 6; i++) hit(tank, 25);
		assertEquals("a tank takes seven shots", 0, num(tank, "phase"));
		assertEquals(score, gs("score"));
		hit(tank, 25);
		assertEquals(1, num(tank, "phase"));
		assertEquals(score += 200, gs("score"));
		hit(gun, 26);
		assertEquals("a bomb blast kills a gun at once", 1, num(gun, "phase"));
		assertEquals(score += 150, gs("score"));
		hit(pickup, 25);
		assertEquals("shots pass pickups", 0, num(pickup, "phase"));
		assertEquals(score, gs("score"));
	}

	@Test
	public void pickupsRefillBombsAndFuelOnContact() throws Exception {
		newGame();
		warp(170, 20);
		game.set(GS, "bombCount", 3);
		Object bombs = levelActor(21);
		placePlayerOn(bombs);
		Thread.sleep(300);
		assertEquals(10, gs("bombCount"));
		assertEquals(2, num(bombs, "phase"));

		warp(430, 20);
		game.set(GS, "timeLeft", 200);
		Thread.sleep(200);
		assertTrue("the fuel bar runs low", gs("ammoBarWidth") < 60);
		Object fuel = levelActor(20);
		placePlayerOn(fuel);
		Thread.sleep(300);
		assertTrue(gs("timeLeft") > 1700);
		assertEquals(2, num(fuel, "phase"));
		assertEquals("the fuel bar is full again", 60, gs("ammoBarWidth"));
	}

	@Test
	public void solidTilesAndEnemyShotsCostHitPoints() throws Exception {
		newGame();
		Thread.sleep(300);
		assertEquals("open sky costs nothing", 8, gs("ammo"));
		placeOnPlayer(game.call(GS, "spawnSprite", false, 25));
		Thread.sleep(150);
		assertEquals("an enemy shot costs 1", 7, gs("ammo"));
		placeOnPlayer(game.call(GS, "spawnSprite", false, 28));
		Thread.sleep(150);
		assertEquals("an enemy missile costs 2", 5, gs("ammo"));
		assertEquals("the health bar shows it", 5 * gs("ammoBarMax"), gs("ammoBarFill"));
		// Row 8 of level 0 is solid ground all along.
		put(game.get(GS, "playerPos"), "y", (8 * 24 - num(game.get(GS, "playerFrame"), "offsetY")) << 16);
		Thread.sleep(100);
		assertTrue("ground costs hit points", gs("ammo") < 5);
	}
}
