/*
 * Starts the game through the Midlet helper, waits on states, sends key codes and checks fields
 * read by class and field name, then stops it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startReachesMainMenuWithSoundOnAfterYes() throws Exception {
		Midlet game = Midlet.start(null);
		game.waitState(8);
		assertEquals("ENSOU", game.get("GameScreen", "statusKey"));
		game.key(-6);
		game.waitState(1);
		assertTrue((Boolean) game.get("SoundPlayer", "ready"));
		String[] items = (String[]) game.get("MenuScreen", "menuItems");
		assertEquals("New game", items[0]);
		assertEquals("Exit", items[items.length - 1]);
		// Key 56 must select index 1; key 50 returns to 0.
		game.key(56);
		assertEquals(1, game.getInt("MenuScreen", "selectedIndex"));
		game.key(50);
		assertEquals(0, game.getInt("MenuScreen", "selectedIndex"));
		game.stop();
	}
}
