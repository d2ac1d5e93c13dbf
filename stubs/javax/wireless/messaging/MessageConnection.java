/*
 * Stand-in for the phone's SMS API (WMA): the connection Connector.open("sms://...") would give on
 * a phone, only the members SmsSender calls.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException, InterruptedIOException;
}
