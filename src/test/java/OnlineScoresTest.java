/*
 * Uploads high scores over HTTP to a ScoreServer started in the same JVM, then checks the ranks
 * the game reports and the table page it opens. upload takes one MIDlet from game over through
 * name entry and the upload question to the answer screen. Each MIDlet is stopped before the next
 * one starts. At the end the server's entries and page are read to check what the game sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Online high scores through the score server stand-in (stubs/ScoreServer.java). */
public class OnlineScoresTest {
	/**
	 * Binding port 0 lets the system pick an unused port, and the socket closes on return, so
	 * nothing listens there until ScoreServer is started on it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Plays a game to the score, enters the name, answers yes to the upload and waits for the answer screen. */
	static Midlet upload(int port, String name, int score) throws Exception {
		// Both .jad URLs point at the chosen port: URLH for the upload and URLHSP for the table
		// page.
		Midlet game = HighScoreTableTest.toNameEntry(null, score, "URLH: http://localhost:" + port + "/score?d=",
				"URLHSP: http://localhost:" + port + "/table?");
		HighScoreTableTest.type(game, name);
		game.key(-7);
		game.waitState(1);
		assertEquals("HS_SENDQ", 3, game.getInt("MenuScreen", "state"));
		assertTrue((Boolean) game.get("MenuScreen", "online"));
		game.key(-6);
		// The answer comes over the network, so MenuScreen state 5 is polled for up to ten seconds
		// instead of being expected after a fixed delay.
		long end = System.currentTimeMillis() + 10000;
		while (game.getInt("MenuScreen", "state") != 5 && System.currentTimeMillis() < end) Thread.sleep(50);
		assertEquals(5, game.getInt("MenuScreen", "state"));
		return game;
	}

	@Test
	public void twoPlayersUploadGetTheirRanksAndViewTheTable() throws Exception {
		int port = freePort();
		ScoreServer.main(new String[] {"" + port});
		// A copy-on-write list lets the listener add messages while the test reads them.
		List<String> messages = new CopyOnWriteArrayList<>();
		Message.addListener((level, title, text, t) -> messages.add(title + " " + text));

		Midlet game = upload(port, "ANN", 500);
		assertEquals("Your rank: week 1, month 1, all time 1", game.get("MenuScreen", "statusText"));
		game.stop();

		// BOB's 300 is below ANN's 500, so BOB ranks 2 in every period.
		game = upload(port, "BOB", 300);
		assertEquals("Your rank: week 2, month 2, all time 2", game.get("MenuScreen", "statusText"));
		int id = game.getInt("MenuScreen", "recordId");
		game.key(-6);
		assertEquals("the table after the answer", 7, game.getInt("MenuScreen", "state"));
		game.key(-6);
		game.key(56);
		game.key(56);
		game.key(53); // Online
		assertEquals(3, game.getInt("MenuScreen", "state"));
		assertFalse((Boolean) game.get("MenuScreen", "online"));
		game.key(-6);
		Thread.sleep(500);
		assertEquals(1, game.getInt("MenuScreen", "state"));
		// Opening the online table must produce a message ending in the table URL with this
		// player's record_id appended.
		String url = "http://localhost:" + port + "/table?&record_id=" + id;
		assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.endsWith(url)));
		game.stop();

		assertEquals(2, ScoreServer.entries.size());
		assertEquals("BOB", ScoreServer.entries.get(1).name);
		assertEquals(300, ScoreServer.entries.get(1).score);
		String page = ScoreServer.page(id);
		assertTrue(page, page.contains("<td>1</td><td>ANN</td><td>500</td>"));
		assertTrue(page, page.contains("<tr style=\"font-weight:bold\"><td>2</td><td>BOB &lt;&lt; you</td><td>300</td>"));
	}

	@Test
	public void uploadWithNoServerFails() throws Exception {
		Midlet game = upload(freePort(), "CAT", 200);
		assertFalse((Boolean) game.get("MenuScreen", "uploadDone"));
		assertEquals(null, game.get("MenuScreen", "statusText"));
		game.key(-6);
		assertEquals(7, game.getInt("MenuScreen", "state"));
		game.stop();
	}
}
