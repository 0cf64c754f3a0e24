/*
 * Reads a line-based flow description in which each line is a keyword followed by integers, and a
 * "screen" line opens a block that later lines fill in. go resolves a target through routes and
 * the back history, releases groups the new screen does not list, and queues the missing ones.
 * update then calls load once per tick until the queue drains, enters the screen and builds its
 * menu when its kind is 1. Afterwards update takes a result code from the listener, or an event
 * from the menu, and maps it through the screen's "on" entries to the next go. loaded[] records
 * which groups are held across screens.
 */
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen-flow engine. It reads the flow (screens, their resource groups, menus and where each
 * result code leads) from a text resource and drives the GameState listener: it loads a screen's
 * resource groups one step per update, builds menu screens, enters screens, runs and paints them,
 * hands keys on and turns result codes into the next screen.
 */
public final class ScreenView {
    /**
     * Ids below SCREENS are screens; ids from SCREENS up are routes, stored at id minus SCREENS,
     * so target 103 reads routes[3].
     */
    private static final int SCREENS = 100;
    private static final int ROUTES = 100;
    /**
     * resolve can return these negative targets: go pops the history for BACK and does nothing for
     * STAY.
     */
    private static final int BACK = -1;
    private static final int STAY = -2;

    // Build statements of menu screens.
    private static final int TITLE = 0;
    /**
     * These values must match the positions in the names array in read, because a statement's op
     * is the index at which its keyword matched there.
     */
    private static final int LABEL = 1;
    private static final int ITEM = 2;
    private static final int CHOICE = 3;
    private static final int RANGE = 4;
    private static final int KEY = 5;
    private static final int SELECT = 6;
    private static final int OFFSET = 7;

    private final GameState listener;

    private final boolean[] defined = new boolean[SCREENS];
    /**
     * The tables below are indexed by screen id and filled by read: kind 1 marks a menu screen,
     * menus holds the three numbers passed to drawMenu, builds holds statements with the op at
     * index 0, and codes holds "on" entries read as code, command, target.
     */
    private final int[] kinds = new int[SCREENS];
    private final int[][] groups = new int[SCREENS][];
    private final int[][] menus = new int[SCREENS][];
    private final Vector[] builds = new Vector[SCREENS];
    private final Vector[] codes = new Vector[SCREENS];
    /**
     * A route needs at least six numbers: two condition/argument pairs, the target taken when the
     * check holds and the target taken otherwise.
     */
    private final int[][] routes = new int[ROUTES][];
    private int start;
    /**
     * With -1, a result code 0 is not redirected and goes through dispatch like any other code.
     */
    private int quit = -1;
    private int timeUpTarget = -1;
    /**
     * Time-up redirects to timeUpTarget only from the screens listed here.
     */
    private int[] timeUpScreens = new int[0];

    /**
     * -1 until the first screen is entered; go and load both treat it as having no previous
     * screen.
     */
    private int screen = -1;
    private MenuItem menu;
    /**
     * Integer screen ids that BACK returns to, newest last.
     */
    private final Vector history = new Vector();
    /**
     * Indexed by group id, so every group id in the flow must be below 32.
     */
    private final boolean[] loaded = new boolean[32];

    private boolean loading;
    /**
     * next is the screen entered once loading ends; loadSteps is -1 when the current group's step
     * count has not been asked yet; loadDone and loadTotal count steps for getProgress.
     */
    private int next;
    private int[] loadGroups;
    private int loadIndex;
    private int loadStep;
    private int loadSteps;
    private int loadDone;
    private int loadTotal;
    /**
     * Set after the first screen has been entered, so render draws nothing during the first load
     * and the loading view during later ones.
     */
    private boolean ready;

    private boolean timeUp;
    private boolean stale;
    /** The language changed: the next screen change loads every group again, in the new texts. */
    private boolean reload;

    public ScreenView(int flowId, GameState listener) {
        this.listener = listener;
        read(Device.loadBytes(flowId));
        // This only queues loading; the start screen is entered by later update calls.
        go(start);
    }

    // ---------------------------------------------------------------- flow data

    private void read(byte[] data) {
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Falls back to the platform's default encoding.
            text = new String(data);
        }
        // groups, menu, on and build lines apply to the latest screen line, so they must come
        // after one.
        int current = -1;
        int pos = 0;
        while (pos < text.length()) {
            int end = text.indexOf('\n', pos);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(pos, end);
            pos = end + 1;
            // A '#' starts a comment that runs to the end of the line.
            int hash = line.indexOf('#');
            if (hash != -1) {
                line = line.substring(0, hash);
            }
            Vector words = split(line);
            if (words.size() == 0) {
                continue;
            }
            String word = (String) words.elementAt(0);
            // Every word after the keyword must be an integer, or parseInt throws.
            int[] numbers = new int[words.size() - 1];
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt((String) words.elementAt(i + 1));
            }
            if (word.equals("start")) {
                start = numbers[0];
            } else if (word.equals("quit")) {
                quit = numbers[0];
            } else if (word.equals("timeup")) {
                timeUpTarget = numbers[0];
                // The first number is the target and the remaining numbers are the screens the
                // redirect applies from.
                timeUpScreens = tail(numbers, 1);
            } else if (word.equals("route")) {
                // The route id is written in full, so "route 105 ..." fills routes[5].
                routes[numbers[0] - SCREENS] = tail(numbers, 1);
            } else if (word.equals("screen")) {
                current = numbers[0];
                defined[current] = true;
                kinds[current] = numbers[1];
                // A screen without a groups line needs no groups, and its build and code lists
                // start empty.
                groups[current] = new int[0];
                builds[current] = new Vector();
                codes[current] = new Vector();
            } else if (word.equals("groups")) {
                // The whole number list becomes the group list, replacing any earlier one for this
                // screen.
                groups[current] = numbers;
            } else if (word.equals("menu")) {
                menus[current] = numbers;
            } else if (word.equals("on")) {
                codes[current].addElement(numbers);
            } else {
                // Any other keyword is looked up among the build statements, stored as its op
                // index followed by its numbers; a keyword found nowhere is ignored.
                String[] names = {"title", "label", "item", "choice", "range", "key", "select", "offset"};
                for (int op = 0; op < names.length; op++) {
                    if (word.equals(names[op])) {
                        int[] statement = new int[numbers.length + 1];
                        statement[0] = op;
                        System.arraycopy(numbers, 0, statement, 1, numbers.length);
                        builds[current].addElement(statement);
                    }
                }
            }
        }
    }

    private static Vector split(String line) {
        Vector words = new Vector();
        int pos = 0;
        int length = line.length();
        while (pos < length) {
            // Every character at or below a space, such as tab or carriage return, separates
            // words.
            while (pos < length && line.charAt(pos) <= ' ') {
                pos++;
            }
            int begin = pos;
            while (pos < length && line.charAt(pos) > ' ') {
                pos++;
            }
            if (pos > begin) {
                words.addElement(line.substring(begin, pos));
            }
        }
        return words;
    }

    private static int[] tail(int[] numbers, int from) {
        int[] rest = new int[numbers.length - from];
        System.arraycopy(numbers, from, rest, 0, rest.length);
        return rest;
    }

    // ---------------------------------------------------------------- transitions

    private boolean test(int condition, int argument) {
        // Condition 1 asks the listener for a flag, 2 asks GameState.isAvailable; any other code
        // counts as false.
        switch (condition) {
            case 1:
                return listener.hasFlag(argument);
            case 2:
                return GameState.isAvailable(argument);
        }
        return false;
    }

    /** Follows routes to a screen id, or BACK / STAY. */
    private int resolve(int target) {
        // Routes can lead to other routes; the loop stops only at an id below SCREENS, which
        // includes BACK and STAY.
        while (target >= SCREENS) {
            int[] route = routes[target - SCREENS];
            int firstHolds = test(route[0], route[1]) ? 1 : 0;
            int secondHolds = test(route[2], route[3]) ? 1 : 0;
            // Both checks go to GameState.eitherIsOne as 1 or 0; when it returns true route[4] is
            // taken, otherwise route[5].
            target = GameState.eitherIsOne(firstHolds, secondHolds) ? route[4] : route[5];
        }
        return target;
    }

    /**
     * Leaves the current screen for the target: the old screen's groups that the new one does not
     * need are released, and the new one's missing groups are loaded by the following updates.
     */
    private void go(int target) {
        target = resolve(target);
        if (target == STAY) {
            return;
        }
        if (target == BACK) {
            // An empty history sends BACK to screen 0.
            int last = history.size() - 1;
            if (last >= 0) {
                target = ((Integer) history.elementAt(last)).intValue();
                history.removeElementAt(last);
            } else {
                target = 0;
            }
        } else {
            // Going to a screen already in the history cuts the history back to before it, so
            // history [0, 5, 9] becomes [0] on going to 5; otherwise the current screen is pushed
            // only when GameState.isSelectable allows it.
            int at = history.indexOf(new Integer(target));
            if (at != -1) {
                history.setSize(at);
            } else if (screen != -1 && GameState.isSelectable(screen)) {
                history.addElement(new Integer(screen));
            }
        }
        if (screen != -1) {
            // Screens with points get onCommand code 2 on leaving and code 1 on entering.
            if (GameState.getPointsFor(screen) != 0) {
                listener.onCommand(screen, 2);
            }
            // After a language change every loaded group is released, so the missing list below
            // queues all of the target's groups again.
            for (int g = 0; reload && g < loaded.length; g++) {
                if (loaded[g]) {
                    listener.releaseResources(g);
                    loaded[g] = false;
                }
            }
            reload = false;
            int[] old = groups[screen];
            // Only groups listed by the screen being left are released; groups loaded earlier and
            // still unlisted stay loaded.
            for (int i = 0; i < old.length; i++) {
                if (!needs(target, old[i]) && loaded[old[i]]) {
                    listener.releaseResources(old[i]);
                    loaded[old[i]] = false;
                }
            }
        }
        if (menu != null) {
            menu.release();
            menu = null;
        }
        Device.resetState();
        Vector missing = new Vector();
        loadTotal = 0;
        int[] wanted = groups[target];
        for (int i = 0; i < wanted.length; i++) {
            if (!loaded[wanted[i]]) {
                missing.addElement(new Integer(wanted[i]));
                // loadTotal sums the same screenCode step counts that load asks for, so the
                // progress reaches 100 only when both agree.
                loadTotal += listener.screenCode(wanted[i]);
            }
        }
        loadGroups = new int[missing.size()];
        for (int i = 0; i < loadGroups.length; i++) {
            loadGroups[i] = ((Integer) missing.elementAt(i)).intValue();
        }
        loadIndex = 0;
        loadStep = 0;
        // -1 makes load ask screenCode for the group at loadIndex on its next call.
        loadSteps = -1;
        loadDone = 0;
        next = target;
        loading = true;
    }

    private boolean needs(int target, int group) {
        int[] wanted = groups[target];
        for (int i = 0; i < wanted.length; i++) {
            if (wanted[i] == group) {
                return true;
            }
        }
        return false;
    }

    /** One loading step per call; the screen is entered once every group is loaded. */
    private void load() {
        // Each call runs one step; a group with 0 steps is marked loaded without an event.
        // Example: groups with 2 and 1 steps take three calls, and the fourth enters the screen.
        if (loadIndex < loadGroups.length) {
            int group = loadGroups[loadIndex];
            if (loadSteps == -1) {
                loadSteps = listener.screenCode(group);
            }
            if (loadStep < loadSteps) {
                listener.onScreenEvent(group, loadStep);
                loadStep++;
                loadDone++;
            }
            if (loadStep >= loadSteps) {
                loaded[group] = true;
                loadIndex++;
                loadStep = 0;
                loadSteps = -1;
            }
            return;
        }
        int previous = screen;
        screen = next;
        // The menu is built before changeState so the listener receives it, and laid out only
        // after the listener has set it up.
        if (kinds[screen] == 1) {
            menu = build(screen);
        }
        if (GameState.getPointsFor(screen) != 0) {
            listener.onCommand(screen, 1);
        }
        listener.changeState(previous, screen, menu);
        if (menu != null) {
            menu.layout();
        }
        loading = false;
        ready = true;
        // The menu was just built in the current language, so no rebuild is pending.
        stale = false;
    }

    private MenuItem build(int id) {
        MenuItem built = new MenuItem();
        // notifyCommand is called with 0 before the statements are applied and with 1 after layout
        // and offset.
        GameState.notifyCommand(id, built, 0);
        int[] menuSpec = menus[id];
        // A kind-1 screen needs a menu line with at least three numbers.
        listener.drawMenu(id, built, menuSpec[0], menuSpec[1], menuSpec[2]);
        int[] offset = null;
        Vector statements = builds[id];
        for (int i = 0; i < statements.size(); i++) {
            int[] s = (int[]) statements.elementAt(i);
            switch (s[0]) {
                case TITLE:
                    // Numbers 1 to 3 pick the text, number 4 is passed last, and an optional fifth
                    // number loads an image.
                    GameState.drawImageLabel(built, listener.textFor(s[1], s[2], s[3]), s.length > 5 ? Device.loadImage(s[5]) : null, s[4]);
                    break;
                case LABEL:
                    GameState.drawLabel(built, listener.textFor(s[1], s[2], s[3]), new Sprite2(s[5]), s[4]);
                    break;
                case ITEM:
                    // An optional seventh number adds a sprite to the item.
                    listener.drawItem(id, built, s[1], s[2], listener.textFor(s[3], s[4], s[5]), s.length > 7 ? new Sprite2(s[7]) : null, null, s[6]);
                    break;
                case CHOICE: {
                    // Every number after the fifth is a string id, one per choice.
                    String[] choices = new String[s.length - 6];
                    for (int j = 0; j < choices.length; j++) {
                        choices[j] = Device.getString(s[6 + j]);
                    }
                    listener.drawItemPair(id, built, s[1], listener.textFor(s[2], s[3], s[4]), null, null, choices, null, null, s[5]);
                    break;
                }
                case RANGE:
                    listener.drawItemWide(id, built, s[1], listener.textFor(s[2], s[3], s[4]), null, null, s[5], s[6], s[7]);
                    break;
                case KEY:
                    built.addCommand(s[1], s[2]);
                    break;
                case SELECT:
                    GameState.setIndex(built, s[1]);
                    break;
                case OFFSET:
                    // Only the last offset statement counts, and it is applied after
                    // layoutCentered.
                    offset = s;
                    break;
            }
        }
        listener.layoutCentered(built);
        if (offset != null) {
            GameState.setOffset(built, offset[1], offset[2]);
            // Example: offset 10, 20 on a 240x320 menu with 30-pixel softkeys gives 220x270.
            built.setSize(built.getWidth() - (offset[1] << 1), built.getHeight() - offset[2] - Device.getSoftkeyHeight());
        }
        GameState.notifyCommand(id, built, 1);
        return built;
    }

    /** Follows the screen's mapping of a result code or menu event; unmapped codes change nothing. */
    private void dispatch(int code) {
        // The first entry with a matching code wins; a negative command skips handleCommand and
        // only changes screen.
        Vector table = codes[screen];
        for (int i = 0; i < table.size(); i++) {
            int[] entry = (int[]) table.elementAt(i);
            if (entry[0] == code) {
                if (entry[1] >= 0) {
                    listener.handleCommand(entry[1]);
                }
                go(entry[2]);
                return;
            }
        }
    }

    // ---------------------------------------------------------------- DCFun side

    public final void update(int delta) {
        if (loading) {
            // Loading is not play: the trial's play time does not run (as GameState.update does off screen 20).
            GameMidlet.skipUpdate = true;
            load();
            return;
        }
        // A time-up that arrives during loading waits until loading ends; if the current screen is
        // not listed the flag is simply dropped.
        if (timeUp) {
            timeUp = false;
            for (int i = 0; i < timeUpScreens.length; i++) {
                if (timeUpScreens[i] == screen) {
                    go(timeUpTarget);
                    return;
                }
            }
        }
        if (stale && menu != null) {
            // The texts changed while this menu stays on show: rebuild it in the new language.
            int selection = menu.getSelected();
            menu.release();
            menu = build(screen);
            menu.setSelected(selection);
            // The same id as previous and current tells the listener the screen was rebuilt, not
            // changed.
            listener.changeState(screen, screen, menu);
            menu.layout();
        }
        // reload stays set, so the next go still reloads every group.
        stale = false;
        int code = listener.update(screen, delta);
        // -1 means no result; 0 means quit when a quit target is set; any other code goes to
        // dispatch.
        if (code == 0 && quit != -1) {
            go(quit);
            return;
        }
        if (code != -1) {
            dispatch(code);
            return;
        }
        if (menu != null) {
            // The menu runs only on ticks where the listener returned -1, and its event's second
            // value is used as the code.
            int[] event = menu.update(delta);
            if (event != null) {
                dispatch(event[1]);
            }
        }
    }

    /** 0..100 while the first screen loads, then -1. */
    public final int getProgress() {
        // Gives a percentage during any load, not only the first; a load with no steps counts as
        // 100. Example: 3 of 4 steps gives 75.
        if (!loading) {
            return -1;
        }
        if (loadTotal == 0) {
            return 100;
        }
        return loadDone * 100 / loadTotal;
    }

    public final void render(Graphics g) {
        if (loading) {
            if (ready) {
                listener.paintLoading(g);
            }
            return;
        }
        if (menu != null) {
            // With a menu the listener's paint gets it; screens without one go to paintMenu.
            listener.paint(screen, g, menu);
        } else {
            listener.paintMenu(screen, g);
        }
    }

    public final void handleInput(int key, int eventType) {
        if (loading) {
            return;
        }
        // The menu moves first, so GameState already sees the new selection.
        if (menu != null) {
            menu.handleKey(key, eventType);
        }
        // Every key reaches the listener with the current screen, after any menu has handled it.
        listener.handleKey(screen, key, eventType);
    }

    /** The application was resumed: a running round goes to the pause menu. */
    public final void onResume() {
        listener.handleResume();
    }

    /** The trial's play time is over. */
    public final void onTimeUp() {
        timeUp = true;
    }

    /** The screen changed its size. */
    public final void onSizeChanged() {
        // The listener adjusts first, then the menu is recentred and laid out for the new size.
        listener.handleResize();
        if (menu != null) {
            listener.layoutCentered(menu);
            menu.layout();
        }
    }

    /** The texts were reloaded in another language. */
    public final void onLanguageChanged() {
        // stale rebuilds a visible menu on the next update; reload makes the next go reload every
        // group.
        stale = true;
        reload = true;
    }
}
