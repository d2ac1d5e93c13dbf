import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;

/**
 * Starts the game headless in MicroEmulator from target/heli.jad, as the README's start does, and
 * reaches into the MIDlet's own class loader: keys go in through GameLib.handleKey, state comes out
 * of the static fields. Settings given as "KEY: value" replace or add .jad lines.
 */
final class Midlet {
	final ClassLoader loader;
	private final Object midlet;

	private Midlet(Object midlet) {
		this.midlet = midlet;
		this.loader = midlet.getClass().getClassLoader();
	}

	static Midlet start(String rmsDir, String... settings) throws Exception {
		List<String> jad = new ArrayList<>(Files.readAllLines(new File("target/heli.jad").toPath(), StandardCharsets.UTF_8));
		for (String setting : settings) {
			String key = setting.substring(0, setting.indexOf(':') + 1);
			jad.removeIf(line -> line.startsWith(key));
			jad.add(setting);
		}
		File file = File.createTempFile("heli", ".jad");
		file.deleteOnExit();
		Files.write(file.toPath(), jad, StandardCharsets.UTF_8);
		if (rmsDir != null) {
			// file record stores go to <rmsDir>/suite-*/ instead of ~/.microemulator
			Field home = Config.class.getDeclaredField("meHome");
			home.setAccessible(true);
			home.set(null, new File(rmsDir));
		}
		Object old = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", rmsDir == null ? "memory" : "file", "--propertiesjad", file.getPath(), "GameLib"});
		long end = System.currentTimeMillis() + 20000;
		while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == old) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
			Thread.sleep(50);
		}
		return new Midlet(MIDletBridge.getCurrentMIDlet());
	}

	Object get(String cls, String name) throws Exception {
		return field(cls, name).get(null);
	}

	int getInt(String cls, String name) throws Exception {
		return ((Number) get(cls, name)).intValue();
	}

	void set(String cls, String name, Object value) throws Exception {
		field(cls, name).set(null, value);
	}

	Object call(String cls, String name, Object... args) throws Exception {
		for (Method m : loader.loadClass(cls).getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(cls + "." + name);
	}

	private Field field(String cls, String name) throws Exception {
		Field f = loader.loadClass(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Presses and releases a key, holding it for a few ticks. */
	void key(int code) throws Exception {
		hold(code, 150);
	}

	void hold(int code, long millis) throws Exception {
		call("GameLib", "handleKey", code, true);
		Thread.sleep(millis);
		call("GameLib", "handleKey", code, false);
		Thread.sleep(100);
	}

	/** Waits until GameScreen.currentState is state. */
	void waitState(int state) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (getInt("GameScreen", "currentState") != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + getInt("GameScreen", "currentState") + ", expected " + state);
			}
			Thread.sleep(50);
		}
	}

	/** From the start to the main menu, answering the sound question with the left soft key. */
	void toMainMenu() throws Exception {
		waitState(8);
		key(-6);
		waitState(1);
	}

	void stop() throws Exception {
		set("GameLib", "running", false);
		// a MIDlet still ending when the next one starts would take the new one's context with it
		long end = System.currentTimeMillis() + 10000;
		while (MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet) != null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		Thread.sleep(300);
	}
}
