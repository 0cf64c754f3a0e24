/*
 * Starts the MIDlet on wiped or kept homes and walks the start-up screens, main menu, settings and
 * help with key presses. Texts, labels and state are checked by reading the running objects
 * through reflection. GameMidlet.instance leads to the active view, and the view leads to its menu
 * and to its listener; field reads climb through superclasses to find inherited members. The
 * restart tests check what was saved: language, music and vibration. The after-test step stops any
 * Phone still held, so the exit test clears its Phone once the MIDlet has closed itself.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start-up, language, main menu, settings, help and exit, played through the keys. */
public class StartTest {

	private Phone phone;

	@After
	public void stop() throws Exception {
		if (phone != null) {
			phone.stop();
		}
	}

	/**
	 * Searches the class, then each superclass in turn, for the named field; a name found nowhere
	 * ends with getSuperclass returning null and a NullPointerException.
	 */
	private static Object field(Object o, String name) throws Exception {
		Class c = o.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
	}

	private Object view() throws Exception {
		return field(phone.get("GameMidlet", "instance"), "activeView");
	}

	private Object game() throws Exception {
		return field(view(), "listener");
	}

	private int soundMode() throws Exception {
		return ((Integer) phone.get("Device", "soundMode")).intValue();
	}

	private boolean flag(String name) throws Exception {
		return ((Boolean) phone.get("GameState", name)).booleanValue();
	}

	/** The texts of the menu on show, without its empty slots. */
	private String menuTexts() throws Exception {
		String[] texts = (String[]) field(field(view(), "menu"), "texts");
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < texts.length; i++) {
			if (texts[i] != null) {
				// Null slots are skipped, so the joined string lists only the shown entries, with
				// a bar between them.
				b.append(b.length() == 0 ? "" : "|").append(texts[i]);
			}
		}
		return b.toString();
	}

	/** The label the left soft key shows. */
	private String leftLabel() throws Exception {
		Class device = phone.get("GameMidlet", "instance").getClass().getClassLoader().loadClass("Device");
		int key = ((Integer) phone.get("Device", "leftKey")).intValue();
		Method getString = device.getMethod("getString", new Class[] { int.class });
		// The left key's index picks a text id from keyLabels, and Device.getString turns that id
		// into the shown label.
		return (String) getString.invoke(null, new Object[] { new Integer(((int[]) phone.get("Device", "keyLabels"))[key]) });
	}

	/** From the start on: the sound question (answered with the key), the trial dialog and the day bonus. */
	private void toMainMenu(int soundKey) throws Exception {
		phone.waitFor(2, 20000);
		phone.press(soundKey);
		long end = System.currentTimeMillis() + 15000;
		// Screen 17 is answered with the left soft key and screen 32 with FIRE until the main menu
		// shows or 15 s pass; the final wait turns a timeout into a failure.
		while (phone.screen() != 0 && System.currentTimeMillis() < end) {
			if (phone.screen() == 17) {
				phone.press(Phone.LEFT_SOFT);
			} else if (phone.screen() == 32) {
				phone.press(Phone.FIRE);
			}
			Thread.sleep(300);
		}
		phone.waitFor(0, 1000);
	}

	/** Moves the main menu to the entry in the slot and picks it with the given key. */
	private void choose(int slot, int key) throws Exception {
		Object menu = field(view(), "menu");
		for (int i = 0; i < 12 && ((Integer) field(menu, "selected")).intValue() != slot; i++) {
			phone.press(Phone.DOWN);
		}
		assertEquals(slot, ((Integer) field(menu, "selected")).intValue());
		phone.press(key);
	}

	@Test
	public void firstStartAsksForTheLanguageAfterTheSplash() throws Exception {
		Phone.wipe();
		phone = Phone.start();
		phone.waitFor(12, 20000);
		phone.waitFor(4, 5000);
		assertEquals("Choose a language", field(field(view(), "menu"), "title"));
		assertEquals("English|Deutsch", menuTexts());
		// The '8' key moves the choice off English before the left soft key confirms it, as the
		// German question that follows shows.
		phone.press('8');
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(13, 5000);
		phone.waitFor(2, 5000);
		assertArrayEquals(new String[] { "Möchtest du mit Ton spielen?" }, (String[]) field(field(game(), "cursor2"), "texts"));
		phone.stop();
		phone = Phone.start();
		phone.waitFor(2, 20000);
		// The second start has no language property, so language 1 and the German label come from
		// the saved choice.
		assertEquals(1, ((Integer) phone.get("Device", "language")).intValue());
		assertEquals("Ja", leftLabel());
	}

	@Test
	public void theStartEndsOnTheMainMenuWithItsTextsAndSoftKey() throws Exception {
		Phone.wipe();
		phone = Phone.start("DCFun-Language: en");
		phone.waitFor(12, 20000);
		phone.waitFor(13, 5000);
		phone.waitFor(2, 20000);
		Object box = field(game(), "cursor2");
		// The first entry of lines holds the question's wrapped rows; two rows means the text was
		// broken to fit.
		assertEquals("the sound question wraps", 2, ((String[][]) field(box, "lines"))[0].length);
		assertTrue("its box holds both lines", ((Integer) field(box, "height")).intValue() >= ((Integer) field(box, "contentHeight")).intValue());
		toMainMenu(Phone.RIGHT_SOFT);
		Thread.sleep(200);
		assertEquals("Play|Settings|Help|Exit", menuTexts());
		assertEquals("Select", leftLabel());
	}

	@Test
	public void eachMainMenuEntryReachesItsScreenAndExitCloses() throws Exception {
		Phone.wipe();
		phone = Phone.start("DCFun-Language: en", "DCFun-Trial: nolink", "DCFun-Links: http://x/a");
		toMainMenu(Phone.RIGHT_SOFT);
		assertEquals("Buy the full game|Play the trial|Settings|Help|More games|Exit", menuTexts());
		// Each pair is a menu slot and the screen it opens. Even rows pick with FIRE and odd rows
		// with the left soft key, and the right soft key leads back to the main menu.
		int[][] entries = { { 0, 19 }, { 2, 30 }, { 6, 35 }, { 7, 34 }, { 8, 16 } };
		for (int i = 0; i < entries.length; i++) {
			choose(entries[i][0], i % 2 == 0 ? Phone.FIRE : Phone.LEFT_SOFT);
			phone.waitFor(entries[i][1], 5000);
			Thread.sleep(300);
			phone.press(Phone.RIGHT_SOFT);
			phone.waitFor(0, 5000);
			Thread.sleep(200);
		}
		Object midlet = phone.get("GameMidlet", "instance");
		choose(11, Phone.LEFT_SOFT);
		phone.waitFor(27, 5000);
		Thread.sleep(500);
		assertTrue(((Boolean) field(midlet, "exiting")).booleanValue());
		assertFalse("the loop ended and the MIDlet closed", ((Thread) phone.get("GameMidlet", "gameThread")).isAlive());
		// The MIDlet has already ended on its own, so the after-test step must not stop it again.
		phone = null;
	}

	@Test
	public void settingsAndTheLanguageFromTheSettingsSurviveARestart() throws Exception {
		Phone.wipe();
		phone = Phone.start("DCFun-Language: en");
		toMainMenu(Phone.LEFT_SOFT);
		choose(6, Phone.FIRE);
		phone.waitFor(35, 5000);
		// Starting from the top of the settings, the first row switches music off and the second
		// switches vibration on. The third row opens the language screen, where DOWN and the left
		// soft key pick the second language.
		phone.press(Phone.FIRE);
		Thread.sleep(800);
		assertFalse("music off", flag("musicOn"));
		assertEquals(0, soundMode());
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		Thread.sleep(800);
		assertTrue("vibration on", flag("vibrationOn"));
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.waitFor(5, 5000);
		phone.press(Phone.DOWN);
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(35, 5000);
		Thread.sleep(300);
		String[] names = ((String[][]) field(game(), "groupNames"))[1];
		assertEquals("Musik|Vibration|Sprache", names[0] + "|" + names[1] + "|" + names[2]);
		assertTrue("help texts switch too", ((String[]) field(game(), "page1HeaderLines"))[0].startsWith("Bewege"));
		phone.stop();
		phone = Phone.start("DCFun-Language: en");
		phone.waitFor(2, 20000);
		assertEquals("music off restored", 0, soundMode());
		assertTrue("vibration restored", flag("vibrationOn"));
		// Language 1 survives although the restart asks for English, so the saved setting wins
		// over the property.
		assertEquals(1, ((Integer) phone.get("Device", "language")).intValue());
	}

	@Test
	public void helpPagesShowTheirTextsAndScroll() throws Exception {
		Phone.wipe();
		phone = Phone.start("DCFun-Language: en");
		toMainMenu(Phone.RIGHT_SOFT);
		choose(7, Phone.FIRE);
		phone.waitFor(34, 5000);
		phone.press(Phone.FIRE);
		phone.waitFor(33, 5000);
		for (int i = 0; i < 3; i++) {
			phone.press(Phone.DOWN);
		}
		phone.press(Phone.FIRE);
		Thread.sleep(800);
		Object game = game();
		assertTrue("page open", ((Boolean) field(game, "dragging")).booleanValue());
		int top = ((Integer) field(game, "anchorY")).intValue();
		assertTrue("more below", ((Boolean) field(game, "canScrollDown")).booleanValue());
		// Up to five DOWN presses are made until the content moves; five UP presses must then
		// bring it back exactly to the starting top.
		for (int i = 0; i < 5 && ((Integer) field(game, "contentTop")).intValue() == top; i++) {
			phone.press(Phone.DOWN);
		}
		assertTrue("scrolled down", ((Integer) field(game, "contentTop")).intValue() < top);
		for (int i = 0; i < 5; i++) {
			phone.press(Phone.UP);
		}
		assertEquals(top, ((Integer) field(game, "contentTop")).intValue());
		// DOWN held: the step grows by one every 200 ms of holding, not on every frame.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.DOWN);
		Thread.sleep(1500);
		int step = ((Integer) field(game, "leftHold")).intValue();
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.DOWN);
		Object font = phone.get("GameState", "headingFont");
		// At one step of growth per 200 ms, 1500 ms of holding gives about seven, which fits
		// within the bound of the heading height plus 8.
		assertTrue("step " + step, step <= ((Integer) font.getClass().getMethod("getHeight").invoke(font)).intValue() + 8);
		phone.press(Phone.RIGHT_SOFT);
		Thread.sleep(300);
		assertFalse("page closed", ((Boolean) field(game, "dragging")).booleanValue());
		assertEquals(33, phone.screen());
	}
}
