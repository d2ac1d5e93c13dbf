import java.io.File;
import java.lang.invoke.MethodHandles;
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

	private Midlet(ClassLoader loader) {
		this.loader = loader;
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
			// The file record stores live in MicroEmulator's home folder: point it at rmsDir.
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
		return new Midlet(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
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
				// A method handle, not Method.invoke: after a few calls the latter builds an accessor
				// class that the MIDlet's class loader cannot load.
				try {
					return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
				} catch (Throwable t) {
					throw t instanceof Exception ? (Exception) t : new RuntimeException(t);
				}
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
		Thread.sleep(300);
	}
}
