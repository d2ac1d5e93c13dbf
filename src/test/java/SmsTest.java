/*
 * Drives the SMS dialogs at game over and in the shop through .jad settings and the static
 * Connection switches. Connection.accept decides whether a send succeeds, and Connection.sent
 * holds the messages sent, each as number, a space and text. Each dialog is identified by
 * GameScreen.statusKey and smsStage, and keys 53 and -7 answer it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;

import org.microemu.cldc.sms.Connection;

/** The score SMS at game over and the shop purchase by SMS (test-only connection in org.microemu.cldc.sms). */
public class SmsTest {
	private Midlet game;

	@After
	public void stop() throws Exception {
		// Connection's fields are static and outlive the MIDlet, so they are reset here; otherwise
		// the next test would inherit an accepting connection and old messages.
		Connection.accept = false;
		Connection.sent.clear();
		if (game != null) game.stop();
	}

	private void newGame(String... settings) throws Exception {
		game = Midlet.start(null, settings);
		game.toMainMenu();
		game.key(53);
		game.waitState(2);
	}

	private void gameOverWithScore(int score) throws Exception {
		// SMS_NUM and SMS_PREFIX give the message its number and its leading text.
		newGame("BSMS: 1", "SMS_NUM: 1234", "SMS_PREFIX: HELI");
		game.set("GameScreen", "score", score);
		game.set("GameScreen", "playMode", 4); // the crash has ended
		game.waitState(5);
		Thread.sleep(300); // the state is set before its dialog
		assertEquals("SMS_TEXT", game.get("GameScreen", "statusKey"));
		assertEquals(4, game.getInt("GameScreen", "smsStage"));
	}

	private void assertDialog(String statusKey, int smsStage) throws Exception {
		assertEquals(statusKey, game.get("GameScreen", "statusKey"));
		assertEquals(smsStage, game.getInt("GameScreen", "smsStage"));
	}

	@Test
	public void scoreSmsSendsPrefixScoreAndChecksumThenContinues() throws Exception {
		gameOverWithScore(1230);
		Connection.accept = true;
		game.key(53);
		assertDialog("SMS_OK", 5);
		// Prefix HELI, score 1230 and two plus signs make HELI1230++, and the game's own
		// Checksum.compute supplies the suffix.
		String text = "HELI1230++";
		assertEquals(Collections.singletonList("1234 " + text + game.call("Checksum", "compute", text)), Connection.sent);
		game.key(53);
		assertDialog("CONT", 2);
		assertEquals(5, game.getInt("GameScreen", "currentState"));
	}

	@Test
	public void unpaidScoreSmsShowsFailThenRetriesOrGoesOn() throws Exception {
		// accept is false after @After, so every send fails: 53 retries, and -7 gives up and moves
		// to the continue dialog.
		gameOverWithScore(1230);
		game.key(53);
		assertDialog("SMS_FAIL", 6);
		game.key(53);
		assertDialog("SMS_TEXT", 4);
		game.key(53);
		assertDialog("SMS_FAIL", 6);
		game.key(-7);
		assertDialog("CONT", 2);
		assertTrue(Connection.sent.isEmpty());
	}

	private void shopWithScore(int score, String... settings) throws Exception {
		newGame(settings);
		game.key(48);
		game.key(48);
		game.key(50); // the cheat 0 0 2: level 1, through the shop
		game.waitState(6);
		game.set("GameScreen", "score", score);
	}

	@Test
	public void smsPurchaseWithNoCentreCodesUsesTheFirstEntryAndGrantsTheItem() throws Exception {
		// Each setting holds |-separated entries, and with no SMSC_CODES the first entry is used.
		// So 2 EUR replaces [param_sms_price], and the message goes to 1111 with the text DE.
		shopWithScore(1500, "FTP: 1", "SMS_NUM: 1111|2222", "SMS_PREFIX: DE|FR", "SMS_PRICE: 2 EUR|3 EUR",
				"SMS_TEXT: Pay [param_sms_price]?");
		assertEquals("Pay 2 EUR?", game.call("GameLib", "getString", "SMS_TEXT"));
		int item = game.getInt("GameScreen", "selectedWeapon");
		game.key(53);
		game.waitState(8);
		assertDialog("SMS_TEXT", 7);
		Connection.accept = true;
		game.key(53);
		assertDialog("SMS_OK", 8);
		assertEquals(Collections.singletonList("1111 DE"), Connection.sent);
		game.key(53);
		game.waitState(6);
		assertTrue(((boolean[]) game.get("GameScreen", "weaponOwned"))[item]);
		// A paid purchase leaves the score at 0, here down from 1500.
		assertEquals(0, game.getInt("GameScreen", "score"));
	}

	@Test
	public void unpaidPurchaseShowsFailAndReturnsToTheShopWithoutTheItem() throws Exception {
		// An empty SMSC_CODES still lets the purchase dialog open, unlike the codes in the last
		// test.
		shopWithScore(1500, "FTP: 1", "SMSC_CODES: ");
		int item = game.getInt("GameScreen", "selectedWeapon");
		game.key(53);
		game.waitState(8);
		game.key(53);
		assertDialog("SMS_FAIL", 9);
		game.key(53);
		assertDialog("SMS_TEXT", 7);
		game.key(53);
		assertDialog("SMS_FAIL", 9);
		game.key(-7);
		game.waitState(6);
		assertFalse(((boolean[]) game.get("GameScreen", "weaponOwned"))[item]);
		// Failing and then giving up keeps the 1500 score and leaves the item unowned.
		assertEquals(1500, game.getInt("GameScreen", "score"));
	}

	@Test
	public void centreCodesWithoutTheDevicesSmsCentreTurnThePurchaseOff() throws Exception {
		// None of these codes matches the device's SMS centre, so 53 leaves the game in the shop,
		// state 6, and no SMS stage starts.
		shopWithScore(1500, "FTP: 1", "SMSC_CODES: 49|33");
		game.key(53);
		Thread.sleep(300);
		assertEquals(6, game.getInt("GameScreen", "currentState"));
		assertEquals(0, game.getInt("GameScreen", "smsStage"));
	}
}
