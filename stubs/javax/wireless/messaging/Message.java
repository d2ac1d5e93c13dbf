/*
 * Stand-in for the phone's SMS API (WMA, javax.wireless.messaging), which no Maven package serves:
 * only the members SmsSender calls. The emulator opens no "sms://" connection, so a send fails
 * (answers unpaid).
 */
package javax.wireless.messaging;

public interface Message {
}
