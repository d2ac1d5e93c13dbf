/*
 * Stand-in for the phone's SMS API (WMA): a text message, only the member SmsSender calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String data);
}
