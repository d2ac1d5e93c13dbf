import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Holds the owner, address, repeat count and delay of an SMS job; sending itself is the static
 * send().
 */
public class SmsSender {
	
	NameEntry owner;
	public String address;
	public int count, delay;
	
	public SmsSender(NameEntry owner, String address, int count, int delay) {
		this.owner = owner;
		this.address = address;
		this.count = count;
		this.delay = delay;
	}
	
	public SmsSender() {}
	
	/**
	 * Sends a text message. Blocks the current thread until complete.
	 * @param address - SMS address without the "sms://" prefix
	 * @param message - The message to send
	 * @return true if sent okay
	 */
	public static boolean send(String address, String message) {
    	MessageConnection conn = null;
		TextMessage m;
		try {
			// The address is prefixed here, so callers pass it without the scheme; a cast failure
			// or send error returns false.
			conn = (MessageConnection) Connector.open("sms://" + address);
			m = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			m.setPayloadText(message);
			conn.send(m);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			// Closing in finally frees the connection on both success and failure.
			if(conn != null) {
				try {
					conn.close();
				} catch(Exception e) {}
			}
		}
	}

}
