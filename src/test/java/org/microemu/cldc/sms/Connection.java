package org.microemu.cldc.sms;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Tests only: MicroEmulator's Connector opens "sms://..." with the class org.microemu.cldc.sms.Connection
 * when one is on its class path. While accept is false it refuses as the emulator does without it
 * (no "sms" connection: the send answers unpaid); while true it takes every message and records
 * "address text" in sent. The MIDlet loads the WMA interfaces from its own jar, so the connection
 * and message are proxies of the MIDlet's interfaces.
 */
public class Connection implements ConnectionImplementation {
	public static volatile boolean accept;
	public static final List<String> sent = new ArrayList<>();

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		if (!accept) throw new ConnectionNotFoundException(name);
		String address = name.substring("sms://".length());
		ClassLoader midlet = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		String[] payload = {null};
		try {
			Object message = Proxy.newProxyInstance(midlet, new Class<?>[] {midlet.loadClass("javax.wireless.messaging.TextMessage")},
					(p, m, a) -> m.getName().equals("setPayloadText") ? payload[0] = (String) a[0] : null);
			return (javax.microedition.io.Connection) Proxy.newProxyInstance(midlet,
					new Class<?>[] {midlet.loadClass("javax.wireless.messaging.MessageConnection")}, (p, m, a) -> {
						if (m.getName().equals("newMessage")) return message;
						if (m.getName().equals("send")) synchronized (sent) { sent.add(address + " " + payload[0]); }
						return null;
					});
		} catch (ClassNotFoundException e) {
			throw new IOException(e.toString());
		}
	}
}
