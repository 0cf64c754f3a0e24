import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet DCFun in MicroEmulator without a window, with records kept in
 * files under a temporary home, and reaches into the running program through its class loader.
 */
public final class Phone {

	/** MIDP key codes of MicroEmulator's default device. */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static File home;

	private final Object midlet;

	private Phone(Object midlet) {
		this.midlet = midlet;
	}

	/** A fresh home: no records. */
	public static void wipe() throws Exception {
		// createTempFile yields a unique name; deleting the file and making a directory there
		// leaves an empty folder.
		home = File.createTempFile("dcfun", "home");
		home.delete();
		home.mkdirs();
		// MicroEmulator's file records go under user.home, so they now land in this folder.
		System.setProperty("user.home", home.getPath());
		// MicroEmulator keeps the records' folder from its first use: forget it.
		Field meHome = Config.class.getDeclaredField("meHome");
		meHome.setAccessible(true);
		meHome.set(null, null);
	}

	/** Starts the game with the given application properties ("Name: value" lines). */
	public static Phone start(String... properties) throws Exception {
		// Only the first start wipes; later starts keep the records, which the restart tests rely
		// on.
		if (home == null) {
			wipe();
		}
		File jad = new File(home, "test.jad");
		FileWriter w = new FileWriter(jad);
		// The three MIDlet- attributes come first, then each given property on its own line.
		w.write("MIDlet-Name: DCFun\nMIDlet-Vendor: DCFun\nMIDlet-Version: 1.0\n");
		for (int i = 0; i < properties.length; i++) {
			w.write(properties[i] + "\n");
		}
		w.close();
		// Remembered so the wait below ends on the new MIDlet, not one left from an earlier start.
		Object before = MIDletBridge.getCurrentMIDlet();
		// "--rms file" keeps records as files under the home; the resizable device is set to 240 ×
		// 320.
		Headless.main(new String[] { "--quiet", "--rms", "file", "--device", "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320", "--propertiesjad", jad.getPath(), "DCFun" });
		// Up to 20 s for the new MIDlet to register.
		long end = System.currentTimeMillis() + 20000;
		while (MIDletBridge.getCurrentMIDlet() == before || MIDletBridge.getCurrentMIDlet() == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the MIDlet did not start");
			}
			Thread.sleep(20);
		}
		return new Phone(MIDletBridge.getCurrentMIDlet());
	}

	/**
	 * A first start in English up to the main menu: "Yes" to the sound question, then the daily
	 * bonus's first box.
	 */
	public static Phone freshToMenu() throws Exception {
		wipe();
		Phone phone = start("DCFun-Language: en");
		// Screen 2 is the sound question (LEFT_SOFT answers "Yes"), screen 32 the daily bonus: the
		// first FIRE picks a box, and after 2 s the second closes it.
		phone.waitFor(2, 20000);
		phone.press(LEFT_SOFT);
		phone.waitFor(32, 5000);
		phone.press(FIRE);
		Thread.sleep(2000);
		phone.press(FIRE);
		phone.waitFor(0, 5000);
		return phone;
	}

	/** From the main menu: Play, then mode 0, 1 or 2 chosen on the mode select, up to the shop. */
	public void toShop(int mode) throws Exception {
		// Screen 30 is the mode select; each RIGHT moves one mode on; screen 31 is the shop.
		press(FIRE);
		waitFor(30, 5000);
		for (int i = 0; i < mode; i++) {
			press(RIGHT);
		}
		press(FIRE);
		waitFor(31, 5000);
	}

	/** Leaves the shop with its soft key and answers "Get ready!". */
	public void startRound() throws Exception {
		press(LEFT_SOFT);
		waitFor(20, 10000);
		press(FIRE);
	}

	/** Waits until the round of the given mode's class (BlockPuzzle, ...) is in play, its state 3. */
	public void waitForPlay(String gameClass) throws Exception {
		for (int t = 0; ((Integer) get(gameClass, "gameState")).intValue() != 3; t++) {
			if (t >= 100) {
				throw new AssertionError("the round did not start");
			}
			Thread.sleep(100);
		}
	}

	/** Reads a static field of one of the game's classes. */
	public Object get(String className, String fieldName) throws Exception {
		// The class is loaded through the MIDlet's own class loader; the null target reads only
		// static fields.
		Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(fieldName);
		f.setAccessible(true);
		return f.get(null);
	}

	public int screen() throws Exception {
		return ((Integer) get("GameState", "currentScreen")).intValue();
	}

	/** Waits until the current screen is the given one. */
	public void waitFor(int screen, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// Polls every 20 ms; the error names the screen still on show.
		while (screen() != screen) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("screen " + screen + " not reached; still on " + screen());
			}
			Thread.sleep(20);
		}
	}

	/** Presses and releases a key as the phone's keypad does. */
	public void press(int keyCode) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		// The 60 ms hold and the 120 ms after the release give the game thread time to see each
		// key and act on it before the next press.
		Thread.sleep(60);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		Thread.sleep(120);
	}

	/** An interruption (a call, say): the phone pauses the MIDlet, then starts it again. */
	public void interrupt() throws Exception {
		MIDletBridge.getMIDletAccess().pauseApp();
		// 300 ms passes between pausing and restarting the MIDlet.
		Thread.sleep(300);
		MIDletBridge.getMIDletAccess().startApp();
	}

	/** Ends the MIDlet as the phone does when it is closed. */
	public void stop() throws Exception {
		// After destroyApp(true) the context is dropped, so the next start registers a new MIDlet.
		MIDletBridge.getMIDletAccess().destroyApp(true);
		MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext());
	}
}
