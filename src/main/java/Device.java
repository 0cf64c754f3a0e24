import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Static platform layer: the full-screen canvas and its soft keys, key codes, texts and
 * languages, application properties, resources, record stores, sound and vibration.
 * Resource id = (group << 16) | index, read from "/group_index.ext".
 */
public final class Device {

	/** The one canvas; paint draws the game and then the soft-key labels. */
	static final class Screen extends Canvas {

		Screen() {
			// With no system soft-key bar, drawSoftKeys draws the labels itself over the game.
			this.setFullScreenMode(true);
		}

		protected final void paint(final Graphics g) {
			GameMidlet.instance.render(g);
			Device.drawSoftKeys(g);
		}

		protected final void keyPressed(final int keyCode) {
			// The soft keys only report the id of the key shown above them, with state 3.
			if (keyCode == LEFT_SOFT_KEY || keyCode == RIGHT_SOFT_KEY) {
				// When no key is shown on that side (-1), the press is dropped.
				int id = keyCode == LEFT_SOFT_KEY ? Device.leftKey : Device.rightKey;
				if (id != -1) {
					Device.post(id, 3);
				}
				return;
			}
			Device.post(keyCode, 0);
		}

		protected final void keyReleased(final int keyCode) {
			// Soft-key releases and repeats are swallowed, so the game only ever sees the state 3
			// event for them.
			if (keyCode != LEFT_SOFT_KEY && keyCode != RIGHT_SOFT_KEY) {
				Device.post(keyCode, 1);
			}
		}

		protected final void keyRepeated(final int keyCode) {
			if (keyCode != LEFT_SOFT_KEY && keyCode != RIGHT_SOFT_KEY) {
				Device.post(keyCode, 2);
			}
		}
	}

	static final int LEFT_SOFT_KEY = -6;
	static final int RIGHT_SOFT_KEY = -7;

	private static GameMidlet midlet;
	private static Screen screen;
	private static final ClipCanvas clipCanvas = new ClipCanvas();
	private static final GameTimer timer = new GameTimer();
	private static TrialController trialController;

	// Key events wait here, in pairs (key, state), until the game thread takes them at the end
	// of a frame.
	private static final int[] events = new int[64];
	/**
	 * This second array lets the handlers run outside the lock. Keys posted while they run go to
	 * the next frame.
	 */
	private static final int[] delivered = new int[64];
	private static int eventCount;

	// Soft keys by id: label text id, icon, type (0 = positive); shown left and right.
	private static final int[] keyLabels = new int[256];
	private static final int[] keyTypes = new int[256];
	private static final Image[] keyIcons = new Image[256];
	private static final boolean[] keyKnown = new boolean[256];
	static int leftKey = -1;
	static int rightKey = -1;
	private static String selectCaption;
	private static BitmapFont softKeyFont;
	/** Set by the menu pages on every key they handle. */
	static boolean menuActive;

	private static String[] languages = new String[0];
	private static String[][] menuRows = new String[0][];
	private static int language;
	private static Hashtable texts = new Hashtable();

	private static int soundMode = 3;
	private static boolean vibration = true;
	private static Player music;
	private static int musicId = -1;
	private static int musicLoops;
	private static Player effect;

	private Device() {
	}

	// ---------------------------------------------------------------- life cycle

	public static void register(final GameMidlet m) {
		midlet = m;
		screen = new Screen();
	}

	public static void activate(final boolean visible) {
		if (visible) {
			Display.getDisplay(midlet).setCurrent(screen);
		}
	}

	/**
	 * Reads the language list and the texts of the start language.
	 */
	public static void setup() {
		String list = readText("/lang.txt");
		Vector rows = new Vector();
		if (list != null) {
			String[] lines = splitLines(list);
			for (int i = 0; i < lines.length; ++i) {
				String line = lines[i];
				int first = line.indexOf('|');
				// Empty lines, lines starting with '#' and lines without '|' are skipped. For
				// example, "en|English|Select" gives code en, name English and caption Select.
				// "de|Deutsch" gives caption "".
				if (line.length() == 0 || line.charAt(0) == '#' || first == -1) {
					continue;
				}
				int second = line.indexOf('|', first + 1);
				if (second == -1) {
					second = line.length();
				}
				rows.addElement(new String[]{line.substring(0, first), line.substring(first + 1, second),
						second < line.length() ? line.substring(second + 1) : ""});
			}
		}
		languages = new String[rows.size()];
		menuRows = new String[rows.size()][];
		for (int i = 0; i < languages.length; ++i) {
			String[] row = (String[]) rows.elementAt(i);
			languages[i] = row[0];
			menuRows[i] = new String[]{row[1], row[2]};
		}
		// With no languages, index 0 is out of range, so setLanguage loads no texts and every id
		// reads "".
		setLanguage(getDefaultLanguage());
	}

	/**
	 * Events from GameMidlet: 0 paused, 1 resumed, 2 end of a logic frame.
	 */
	public static void handleEvent(final int event) {
		if (event == 1) {
			resumeMusic();
		} else if (event == 2) {
			deliverInput();
		}
	}

	public static void repaint() {
		screen.repaint();
	}

	public static void serviceRepaints() {
		screen.serviceRepaints();
	}

	public static GameTimer getTimer() {
		return timer;
	}

	/**
	 * The one trial controller; making it counts a launch, and its time limit arms the timer.
	 */
	public static TrialController getTrialController() {
		if (trialController == null) {
			trialController = new TrialController();
			timer.limit = trialController.timeLimit;
			// The timer only runs when the trial is enabled and the limit is positive.
			timer.active = trialController.enabled && trialController.timeLimit > 0;
		}
		return trialController;
	}

	// ---------------------------------------------------------------- screen and input

	public static int getWidth() {
		return screen.getWidth();
	}

	public static int getHeight() {
		return screen.getHeight();
	}

	public static int getSoftkeyHeight() {
		return Font.getDefaultFont().getHeight() + 4;
	}

	public static ClipCanvas getCanvas() {
		return clipCanvas;
	}

	public static void setSoftKeyFont(final BitmapFont font) {
		softKeyFont = font;
	}

	static void post(final int key, final int state) {
		synchronized (events) {
			// The length is even and the count moves by 2, so room for the key always means room
			// for its state.
			if (eventCount < events.length) {
				events[eventCount++] = key;
				events[eventCount++] = state;
			}
		}
	}

	private static void deliverInput() {
		int count;
		synchronized (events) {
			// The copy and the reset happen under one lock, so no event is delivered twice or lost
			// between them.
			count = eventCount;
			System.arraycopy(events, 0, delivered, 0, count);
			eventCount = 0;
		}
		for (int i = 0; i < count; i += 2) {
			GameMidlet.instance.handleInput(delivered[i], delivered[i + 1]);
		}
	}

	/**
	 * Keypad code of a key: 50 up, 52 left, 53 fire, 54 right, 56 down; digits, '*' and '#'
	 * unchanged; 0 for anything else.
	 */
	public static int mapKey(final int keyCode) {
		if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {
			return keyCode;
		}
		int action = 0;
		try {
			// An unknown code may throw here. The exception is swallowed, action stays 0 and the
			// method returns 0.
			action = screen.getGameAction(keyCode);
		} catch (IllegalArgumentException ex) {
		}
		switch (action) {
			case Canvas.UP:
				return Canvas.KEY_NUM2;
			case Canvas.LEFT:
				return Canvas.KEY_NUM4;
			case Canvas.FIRE:
				return Canvas.KEY_NUM5;
			case Canvas.RIGHT:
				return Canvas.KEY_NUM6;
			case Canvas.DOWN:
				return Canvas.KEY_NUM8;
		}
		return 0;
	}

	/**
	 * Registers a soft key. type 0 marks a positive key, which callers treat as fire.
	 */
	public static void addTile(final int softKeyId, final int labelTextId, final Image icon, final int type) {
		keyLabels[softKeyId] = labelTextId;
		keyIcons[softKeyId] = icon;
		keyTypes[softKeyId] = type;
		keyKnown[softKeyId] = true;
	}

	public static void resetState() {
		leftKey = -1;
		rightKey = -1;
	}

	/**
	 * Positions 0 and 1 are the left soft key, 2 and 3 the right one.
	 */
	public static void setSoftKey(final int softKeyId, final int position) {
		if (position < 2) {
			leftKey = softKeyId;
		} else {
			rightKey = softKeyId;
		}
	}

	/**
	 * Caption of soft key 0 (select); it replaces the key's own label until changed again.
	 */
	public static void setSelectCaption(final String caption) {
		selectCaption = caption;
	}

	public static int getSoftKeyType(final int softKeyId) {
		if (softKeyId < 0 || softKeyId >= keyKnown.length || !keyKnown[softKeyId]) {
			return -1;
		}
		return keyTypes[softKeyId];
	}

	static void drawSoftKeys(final Graphics g) {
		// render may leave a translation or clip on g. This puts the origin back at the screen
		// corner and opens the clip to the full screen.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, getWidth(), getHeight());
		drawSoftKey(g, leftKey, 2, Graphics.LEFT | Graphics.BOTTOM);
		drawSoftKey(g, rightKey, getWidth() - 2, Graphics.RIGHT | Graphics.BOTTOM);
	}

	private static void drawSoftKey(final Graphics g, final int id, final int x, final int anchor) {
		if (id < 0 || id >= keyKnown.length || !keyKnown[id]) {
			return;
		}
		// Labels sit 2 pixels in from the bottom and side edges.
		int y = getHeight() - 2;
		if (keyIcons[id] != null) {
			g.drawImage(keyIcons[id], x, y, anchor);
			return;
		}
		String label = id == 0 && selectCaption != null ? selectCaption : getString(keyLabels[id]);
		if (softKeyFont != null) {
			softKeyFont.drawString(g, label, x, y, anchor);
		} else {
			g.setFont(Font.getDefaultFont());
			g.setColor(0xFFFFFF);
			g.drawString(label, x, y, anchor);
		}
	}

	// ---------------------------------------------------------------- texts and languages

	/**
	 * Text in the selected language; "" when the id has none, null for the id -1.
	 */
	public static String getString(final int textId) {
		if (textId == -1) {
			return null;
		}
		String text = (String) texts.get(new Integer(textId));
		return text != null ? text : "";
	}

	/**
	 * Puts args[i] in place of each "{i}".
	 */
	public static String format(final String pattern, final String[] args) {
		String result = pattern;
		for (int i = 0; i < args.length; ++i) {
			String mark = "{" + i + "}";
			int at;
			// Every occurrence is replaced. For example, "{0} of {1}" with {"3", "5"} gives "3 of
			// 5".
			while ((at = result.indexOf(mark)) != -1) {
				result = result.substring(0, at) + args[i] + result.substring(at + mark.length());
			}
		}
		return result;
	}

	public static String[] getLanguages() {
		return languages;
	}

	/**
	 * One row per language: the name shown in the list and the select caption in that language.
	 */
	public static String[][] getMenuRows() {
		return menuRows;
	}

	public static int getLanguage() {
		return language;
	}

	/**
	 * Index of the language named by property 7, else 0.
	 */
	public static int getDefaultLanguage() {
		String code = getProperty(7);
		for (int i = 0; i < languages.length; ++i) {
			if (languages[i].equals(code)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Selects a language and loads its texts: lines "id=text" in /text_code.txt.
	 */
	public static void setLanguage(final int index) {
		language = index;
		// A select caption set in the old language gives way to the key's label in the new one.
		selectCaption = null;
		Hashtable table = new Hashtable();
		// An index past the list loads no file, so the new table stays empty.
		String file = index < languages.length ? readText("/text_" + languages[index] + ".txt") : null;
		if (file != null) {
			String[] lines = splitLines(file);
			for (int i = 0; i < lines.length; ++i) {
				String line = lines[i];
				int equals = line.indexOf('=');
				if (line.length() == 0 || line.charAt(0) == '#' || equals == -1) {
					continue;
				}
				// The id must be a decimal number, or parseInt throws out of setLanguage. The text
				// is everything after the first '=', untrimmed, so it may itself contain '='.
				table.put(new Integer(Integer.parseInt(line.substring(0, equals).trim())), line.substring(equals + 1));
			}
		}
		// The table is swapped in only once complete, so getString never sees a half-loaded
		// language.
		texts = table;
	}

	/**
	 * A trailing newline adds no empty line, but empty lines inside the text are kept as "". For
	 * example, "a\r\n\nb\n" gives "a", "" and "b".
	 */
	private static String[] splitLines(final String text) {
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1) {
				end = text.length();
			}
			String line = text.substring(start, end);
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			lines.addElement(line);
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static String readText(final String name) {
		byte[] data = readFile(name);
		if (data == null) {
			return null;
		}
		try {
			// If UTF-8 is not supported, the exception is an IOException, and the bytes are then
			// decoded with the platform default encoding.
			return new String(data, "UTF-8");
		} catch (IOException ex) {
			return new String(data);
		}
	}

	// ---------------------------------------------------------------- properties

	/**
	 * Numbered application property, null when absent.
	 */
	public static String getProperty(final int id) {
		String name;
		switch (id) {
			case 2:
				name = "DCFun-Carrier";
				break;
			case 5:
				name = "DCFun-Links";
				break;
			case 7:
				name = "DCFun-Language";
				break;
			case 10:
				name = "DCFun-Trial";
				break;
			case 11:
				name = "DCFun-Trial-Time";
				break;
			case 12:
				name = "DCFun-Trial-Launches";
				break;
			case 16:
				name = "DCFun-Cheats";
				break;
			case 25:
				name = "DCFun-Links-Off";
				break;
			default:
				return null;
		}
		return getAppProperty(name);
	}

	public static String getAppProperty(final String key) {
		return midlet.getAppProperty(key);
	}

	// ---------------------------------------------------------------- resources

	private static String fileName(final int id, final String extension) {
		// For example, id (3 << 16) | 2 with ".png" gives "/3_2.png".
		return "/" + (id >> 16) + "_" + (id & 0xFFFF) + extension;
	}

	private static byte[] readFile(final String name) {
		InputStream in = Device.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (IOException ex) {
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Image by id, null for -1. A missing image becomes a flat 16x16 image in a colour taken
	 * from the id.
	 */
	public static Image loadImage(final int id) {
		if (id == -1) {
			return null;
		}
		try {
			return Image.createImage(fileName(id, ".png"));
		} catch (IOException ex) {
		}
		// >>> 8 keeps the top 24 bits of the product as RGB. OR-ing 0x202020 keeps each channel at
		// 0x20 or more, so the placeholder is never black.
		int colour = 0xFF000000 | ((id * 0x9E3779B1) >>> 8) | 0x202020;
		int[] pixels = new int[16 * 16];
		for (int i = 0; i < pixels.length; ++i) {
			pixels[i] = colour;
		}
		// processAlpha false makes the placeholder fully opaque.
		return Image.createRGBImage(pixels, 16, 16, false);
	}

	/**
	 * Font metrics stream for BitmapFont; null when missing.
	 */
	public static InputStream openFontMetrics(final int id) {
		return Device.class.getResourceAsStream(fileName(id, ".bin"));
	}

	public static byte[] loadBytes(final int id) {
		return readFile(fileName(id, ".bin"));
	}

	public static StreamBuffer readResource(final int id) {
		byte[] data = loadBytes(id);
		if (data == null) {
			return null;
		}
		return StreamBuffer.openReader(data, 0, data.length);
	}

	// ---------------------------------------------------------------- record stores

	public static StreamBuffer loadRecord(final String name) {
		byte[] data = loadRecordBytes(name);
		if (data == null) {
			return null;
		}
		return StreamBuffer.openReader(data, 0, data.length);
	}

	/**
	 * The record of a store as bytes, null when the store does not exist.
	 */
	public static byte[] loadRecordBytes(final String name) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			// Only the first record is read. An empty store gives null, the same as a missing one.
			byte[] data = records.hasNextElement() ? records.nextRecord() : null;
			records.destroy();
			return data;
		} catch (Exception ex) {
			return null;
		} finally {
			closeStore(store);
		}
	}

	public static void saveRecord(final String name, final StreamBuffer data, final int important) {
		saveRecord(name, data == null ? null : data.toByteArray(), important);
	}

	/**
	 * Stores the bytes as the store's one record; null deletes the store. Every save is written
	 * at once, so important needs no handling.
	 */
	public static void saveRecord(final String name, final byte[] data, final int important) {
		if (data == null) {
			// Deleting a store that does not exist throws, and that is ignored.
			try {
				RecordStore.deleteRecordStore(name);
			} catch (Exception ex) {
			}
			return;
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			if (records.hasNextElement()) {
				// The first record is overwritten, so repeated saves keep the store at one record.
				store.setRecord(records.nextRecordId(), data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			records.destroy();
		} catch (Exception ex) {
			// A failed save is only printed, and the caller cannot tell it failed.
			ex.printStackTrace();
		} finally {
			closeStore(store);
		}
	}

	private static void closeStore(final RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}

	// ---------------------------------------------------------------- sound and vibration

	/**
	 * Player for /group_index.mid or .wav, started; null (silence) when there is no file.
	 */
	private static Player startPlayer(final int id, final int loops) {
		String type = "audio/midi";
		// When both exist, the MIDI file wins over the WAV.
		InputStream in = Device.class.getResourceAsStream(fileName(id, ".mid"));
		if (in == null) {
			type = "audio/x-wav";
			in = Device.class.getResourceAsStream(fileName(id, ".wav"));
		}
		if (in == null) {
			return null;
		}
		try {
			Player player = Manager.createPlayer(in, type);
			player.realize();
			// Player loop counts: -1 endless, 1 once; 0 is not allowed and means once here.
			if (loops != 0) {
				player.setLoopCount(loops);
			}
			player.start();
			return player;
		} catch (Exception ex) {
			// Any player failure gives null, which means silence.
			return null;
		}
	}

	private static void closePlayer(final Player player) {
		if (player != null) {
			player.close();
		}
	}

	public static void playMusic(final int id, final int loops) {
		// stopMusic clears musicId, so it is set again after the call.
		stopMusic();
		musicId = id;
		musicLoops = loops;
		// With sound off, the id and loops are still kept, so switching sound on starts this
		// music.
		if (soundMode != 0) {
			music = startPlayer(id, loops);
		}
	}

	public static void stopMusic() {
		closePlayer(music);
		music = null;
		musicId = -1;
	}

	/**
	 * Stops the music but remembers it, so a resume starts it again.
	 */
	public static void pauseMusic() {
		closePlayer(music);
		// Unlike stopMusic, musicId is kept, so resumeMusic can start it again from the beginning.
		music = null;
	}

	private static void resumeMusic() {
		// Nothing restarts while music is playing, so a resume never doubles the music.
		if (music == null && musicId != -1 && soundMode != 0) {
			music = startPlayer(musicId, musicLoops);
		}
	}

	/**
	 * Plays sound effect id.
	 */
	public static void playEffect(final int id, final int loops) {
		// Only one effect plays at a time, and a new effect cuts off the previous one.
		stopEffect();
		if (soundMode != 0) {
			effect = startPlayer(id, loops);
		}
	}

	/**
	 * Stops the sound effect.
	 */
	public static void stopEffect() {
		closePlayer(effect);
		effect = null;
	}

	public static void shutdown() {
		stopEffect();
		stopMusic();
	}

	public static int getSoundMode() {
		return soundMode;
	}

	/**
	 * 0 switches sound off; switching it back on restarts the music.
	 */
	public static void setSoundMode(final int mode) {
		int previous = soundMode;
		soundMode = mode;
		if (mode == 0) {
			pauseMusic();
			stopEffect();
		} else if (previous == 0) {
			resumeMusic();
		}
	}

	/**
	 * Vibration on or off.
	 */
	public static void setVibration(final boolean on) {
		vibration = on;
	}

	public static void vibrate(final int ms) {
		if (vibration) {
			Display.getDisplay(midlet).vibrate(ms);
		}
	}

	/**
	 * Time-up alert.
	 */
	public static void triggerAlert() {
		vibrate(500);
	}
}
