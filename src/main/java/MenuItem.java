/*
 * Builds, lays out, draws and drives a scrollable menu or message box on a MIDP Graphics. A caller
 * fills row slots through init and the set methods, sizes it with setSize or setBounds (optionally
 * using getPreferredWidth and getPreferredHeight), calls layout when it is shown, then forwards
 * keys to handleKey, calls update every frame and paint to draw. Setters that change text, fonts,
 * title or size set dirty, and computeLayout then rewraps every row and recomputes row positions
 * on the next paint, move or size query. Keys only queue an event in pending, which update hands
 * out once, so a key's result arrives on the following update. Fonts, scroll arrows and the
 * selection marker are static and shared by every menu, with optional per-menu font overrides.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu and message widget: an optional title bar, a number of row slots (text, images, sprites,
 * choices, sliders), up to two soft keys and its own scrolling. update returns null or an event
 * {kind, id}: kind 0 = an entry was chosen (id = its event id), kind 1 = one of its soft keys was
 * pressed (id = the soft-key id).
 */
public final class MenuItem {
    /**
     * Row kinds kept in kinds[]; EMPTY marks a slot no set method has filled. Only TEXT rows among
     * the filled kinds can never take focus.
     */
    private static final int EMPTY = -1;
    private static final int ENTRY = 0;
    private static final int TEXT = 1;
    private static final int CHOICE = 2;
    private static final int RANGE = 3;
    /**
     * Spacing in pixels used throughout: above and below the title, under each row, between icons
     * and text, and as margins, with four of them subtracted from the width.
     */
    private static final int PAD = 4;

    /**
     * Defaults for every menu; textFont(), titleFont() and entryFont() prefer the per-menu fonts
     * set by setMenuFonts.
     */
    private static BitmapFont textFont;
    private static BitmapFont titleFont;
    private static BitmapFont entryFont;
    private static Sprite2 upArrow;
    private static Sprite2 downArrow;
    private static Sprite2 marker;

    /**
     * Stored only to be returned by getType; the menu itself never reads it.
     */
    private int type;
    private int layout;
    private int style;
    private int x;
    private int y;
    private int width;
    private int height;

    private String title;
    private Image titleImage;
    private Sprite2 titleSprite;
    private int titleAlign;

    /**
     * Per-row arrays, all indexed by row slot and reallocated together by init; kinds starts empty
     * so that, before init, every loop over rows sees zero rows.
     */
    private int[] kinds = new int[0];
    private String[] texts;
    private Image[][] icons;
    private Sprite2[] sprites;
    private int[] events;
    private String[][] options;
    private Image[][] optionIcons;
    private Sprite2[] optionSprites;
    /**
     * For a CHOICE row the index of the shown option, for a RANGE row the slider position from 0
     * to maxValues; setRow resets it to 0.
     */
    private int[] values;
    private int[] maxValues;
    private int[][] frameTimes;
    private BitmapFont[] fonts;

    /**
     * Soft-key id for the left (0) and right (1) slot, -1 for none; only layout publishes them to
     * Device, and handleKey accepts soft-key events only for these ids.
     */
    private final int[] commands = {-1, -1};
    private BitmapFont ownText;
    private BitmapFont ownTitle;
    private BitmapFont ownEntry;

    /**
     * Focused row, or -1 when no row is selectable, in which case the up and down keys scroll
     * instead.
     */
    private int selected = -1;
    /**
     * Pixels the rows are shifted up, kept between 0 and the overflow by clampScroll; ignored
     * while layout bit 0 centres rows that fit.
     */
    private int scroll;
    /**
     * Milliseconds summed by update; drives the blinking in isShown.
     */
    private int clock;
    /**
     * Event queued by handleKey and handed out by the next update; a second key before that update
     * overwrites it.
     */
    private int[] pending;

    // Layout, computed for the current width whenever dirty is set.
    private boolean dirty = true;
    /**
     * Width the cached layout belongs to; asking for another width recomputes even when dirty is
     * clear.
     */
    private int layoutWidth = -1;
    private int titleHeight;
    private int contentHeight;
    /**
     * Wrapped text per row; rowY is each row's top relative to the first row and rowH its height
     * including the PAD below. Empty rows get no lines and zero height.
     */
    private String[][] lines;
    private int[] rowY;
    private int[] rowH;

    /**
     * Must be set before any menu with rows or a title is measured or laid out, since the font
     * lookups are used without null checks.
     */
    public static void setFonts(BitmapFont text, BitmapFont title, BitmapFont entry) {
        textFont = text;
        titleFont = title;
        entryFont = entry;
    }

    /** Scroll-arrow sprites, drawn when the rows do not fit. */
    public static void setScrollArrows(Sprite2 up, Sprite2 down) {
        upArrow = up;
        downArrow = down;
    }

    /** Selection marker drawn left of the focused entry. */
    public static void setMarker(Sprite2 selectionMarker) {
        marker = selectionMarker;
    }

    /**
     * Word wrap to maxWidth. The two characters backslash and n, as the texts carry them, and a
     * real line feed both force a break. A word wider than maxWidth is split between characters.
     */
    public static String[] wrapText(String text, BitmapFont font, int maxWidth) {
        Vector out = new Vector();
        if (text == null) {
            return new String[0];
        }
        // Each pass cuts one paragraph at whichever break comes first, the two-character sequence
        // (skip 2) or a line feed (skip 1), and wraps it into out.
        int start = 0;
        // The <= lets a break at the very end give a trailing empty line, and an empty string
        // gives one empty line. For Hi, the two-character break, then there: paragraph "Hi", start
        // moves from 0 to 4, then "there", after which start passes the end and the loop stops.
        while (start <= text.length()) {
            int end = text.indexOf("\\n", start);
            int feed = text.indexOf('\n', start);
            int skip = 2;
            if (feed != -1 && (end == -1 || feed < end)) {
                end = feed;
                skip = 1;
            }
            if (end == -1) {
                end = text.length();
            }
            wrapParagraph(text.substring(start, end), font, maxWidth, out);
            start = end + skip;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    /**
     * Greedy wrap: each word joins the current line while the joined width fits; otherwise the
     * line is emitted and the word starts the next one. Runs of spaces give empty words, so they
     * survive as extra spaces inside a line.
     */
    private static void wrapParagraph(String text, BitmapFont font, int maxWidth, Vector out) {
        String line = "";
        int pos = 0;
        int length = text.length();
        while (pos < length) {
            int space = text.indexOf(' ', pos);
            if (space == -1) {
                space = length;
            }
            String word = text.substring(pos, space);
            pos = space + 1;
            String joined = line.length() == 0 ? word : line + " " + word;
            if (font.stringWidth(joined) <= maxWidth) {
                line = joined;
                continue;
            }
            if (line.length() > 0) {
                out.addElement(line);
            }
            line = word;
            // A single word wider than the line is cut into pieces that fit.
            while (line.length() > 1 && font.stringWidth(line) > maxWidth) {
                // cut starts one short of the whole piece and shrinks until the prefix fits or one
                // character is left, so each piece holds at least one character and the loop
                // always advances, even when a single character is wider than maxWidth. The last
                // piece stays in line, where following words can join it.
                int cut = line.length() - 1;
                while (cut > 1 && font.stringWidth(line.substring(0, cut)) > maxWidth) {
                    cut--;
                }
                out.addElement(line.substring(0, cut));
                line = line.substring(cut);
            }
        }
        // The unfinished line is always emitted, so an empty paragraph adds one empty line.
        out.addElement(line);
    }

    /**
     * type is what getType returns; itemCount is the number of row slots; layout bit 0 centres
     * the rows vertically, bit 1 centres text rows horizontally (entries are always centred).
     */
    public final void init(int type, int itemCount, int layout) {
        // Replaces every per-row array, marks all slots EMPTY and drops focus and scroll; title,
        // soft keys, fonts, style, size and clock are kept.
        this.type = type;
        this.layout = layout;
        kinds = new int[itemCount];
        for (int i = 0; i < itemCount; i++) {
            kinds[i] = EMPTY;
        }
        texts = new String[itemCount];
        icons = new Image[itemCount][];
        sprites = new Sprite2[itemCount];
        events = new int[itemCount];
        options = new String[itemCount][];
        optionIcons = new Image[itemCount][];
        optionSprites = new Sprite2[itemCount];
        values = new int[itemCount];
        maxValues = new int[itemCount];
        frameTimes = new int[itemCount][];
        fonts = new BitmapFont[itemCount];
        selected = -1;
        scroll = 0;
        dirty = true;
    }

    /**
     * 4 draws a filled box behind the menu; other styles are transparent. 2 marks a message box,
     * whose preferred height keeps a text line free above and below the text.
     */
    public final void setStyle(int style) {
        // Not marked dirty: style is read only by paint and getPreferredHeight, and neither caches
        // it.
        this.style = style;
    }

    public final int getType() {
        return type;
    }

    public final void setTitle(String text, Image icon, int align) {
        // align 1 centres the title, any other value aligns it left. When an icon is set paint
        // draws the icon instead of the text, while getPreferredWidth still measures the text.
        title = text;
        titleImage = icon;
        titleSprite = null;
        titleAlign = align;
        dirty = true;
    }

    public final void setSpriteTitle(String text, Sprite2 icon, int align) {
        // Clears any title image, so computeLayout takes the sprite's height as the title height.
        title = text;
        titleImage = null;
        titleSprite = icon;
        titleAlign = align;
        dirty = true;
    }

    /** itemType 0 is a selectable entry, 1 a static text. */
    public final void setItem(int index, int itemType, String text, Image[] images, int eventId) {
        // setRow first clears all row fields, so the icons must be assigned after it; any itemType
        // other than 0 gives a static, unfocusable text row.
        setRow(index, itemType == 0 ? ENTRY : TEXT, text, eventId);
        icons[index] = images;
    }

    public final void setSpriteItem(int index, int itemType, String text, Sprite2 icon, int eventId) {
        setRow(index, itemType == 0 ? ENTRY : TEXT, text, eventId);
        // A sprite takes precedence over icons in both drawing and width.
        sprites[index] = icon;
    }

    public final void setChoice(int index, String label, Image[] images, String[] choices, Image[] choiceIcons, int eventId) {
        // The row shows the label, a colon and the current option (just the option when label is
        // null), starting at option 0; the left and right keys cycle the choices.
        setRow(index, CHOICE, label, eventId);
        icons[index] = images;
        options[index] = choices;
        optionIcons[index] = choiceIcons;
    }

    public final void setSpriteChoice(int index, String label, Sprite2 icon, String[] choices, Sprite2 choiceIcon, int eventId) {
        setRow(index, CHOICE, label, eventId);
        sprites[index] = icon;
        options[index] = choices;
        optionSprites[index] = choiceIcon;
    }

    public final void setRange(int index, String label, Image[] images, int value, int max, int eventId) {
        // value is stored as given, not checked against max; change only steps within 0 to max.
        setRow(index, RANGE, label, eventId);
        icons[index] = images;
        values[index] = value;
        maxValues[index] = max;
    }

    public final void setSpriteRange(int index, String label, Sprite2 icon, int value, int max, int eventId) {
        setRow(index, RANGE, label, eventId);
        sprites[index] = icon;
        values[index] = value;
        maxValues[index] = max;
    }

    private void setRow(int index, int kind, String text, int eventId) {
        // Resets the slot so a reused slot keeps nothing from its previous kind; maxValues,
        // frameTimes and fonts are left as they were.
        kinds[index] = kind;
        texts[index] = text;
        events[index] = eventId;
        icons[index] = null;
        sprites[index] = null;
        options[index] = null;
        optionIcons[index] = null;
        optionSprites[index] = null;
        values[index] = 0;
        dirty = true;
    }

    /** The row blinks: shown for times[0] ms, hidden for times[1], shown for times[2], and so on. */
    public final void setFrameTimes(int index, int[] times) {
        // Not marked dirty: a row in its hidden phase keeps its space in the layout, only paint
        // skips it.
        frameTimes[index] = times;
    }

    public final void setItemFont(int index, BitmapFont font) {
        // Dirty because the font changes how the row wraps and how tall it is.
        fonts[index] = font;
        dirty = true;
    }

    /** Offers a soft key while shown: slot 0 is the left key, slot 1 the right one. */
    public final void addCommand(int softKeyId, int slot) {
        // slot must be 0 or 1, the length of commands; layout hands slot 1 to Device as position
        // 2.
        commands[slot] = softKeyId;
    }

    /** Per-menu fonts; null keeps the default. */
    public final void setMenuFonts(BitmapFont text, BitmapFont title, BitmapFont entry) {
        // A null leaves the current override, so an override once set cannot be cleared back to
        // the shared default through this method.
        if (text != null) {
            ownText = text;
        }
        if (title != null) {
            ownTitle = title;
        }
        if (entry != null) {
            ownEntry = entry;
        }
        dirty = true;
    }

    public final void setSize(int w, int h) {
        // Dirty because the wrap width and the visible area depend on the size.
        width = w;
        height = h;
        dirty = true;
    }

    public final void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        setSize(w, h);
    }

    public final void setOffset(int x, int y) {
        // Position does not affect the layout, so dirty is left alone.
        this.x = x;
        this.y = y;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getPreferredWidth(int maxWidth) {
        int need = 0;
        if (title != null) {
            need = titleFont().stringWidth(title);
        }
        if (titleImage != null && titleImage.getWidth() > need) {
            need = titleImage.getWidth();
        }
        for (int i = 0; i < kinds.length; i++) {
            if (isEmpty(i)) {
                continue;
            }
            int w = iconWidth(i);
            // A huge wrap width means only forced breaks split the text; each row needs its widest
            // line plus icons, a PAD gap and the marker.
            String[] parts = wrapText(rowText(i), fontOf(i), Integer.MAX_VALUE >> 1);
            int textWidth = 0;
            for (int j = 0; j < parts.length; j++) {
                textWidth = Math.max(textWidth, fontOf(i).stringWidth(parts[j]));
            }
            if (w > 0 && textWidth > 0) {
                w += PAD;
            }
            need = Math.max(need, w + textWidth + markerWidth());
        }
        // Four PADs match the margins computeLayout subtracts, so at this width no row wraps: icon
        // 10, text 50 and an 8-wide marker give 10 + 4 + 50 + 12 = 76, plus 16 is 92, and
        // computeLayout leaves 92 - 16 - 10 - 4 - 12 = 50 for the text.
        need += PAD << 2;
        return need < maxWidth ? need : maxWidth;
    }

    public final int getPreferredHeight(int width, int maxHeight) {
        // Lays out at the width passed in, which becomes the cached layoutWidth, so a later paint
        // at the field width lays out again if they differ. A 10-high title font gives titleHeight
        // 18; with rows 40 high the need is 18 + 40 + 8 = 66.
        computeLayout(width);
        int need = titleHeight + contentHeight + (PAD << 1);
        if (style == 2) {
            // A message box keeps a text line free above and below its text: the builders take
            // that room back for the box's frame and draw the text raised into it.
            need += textFont().getHeight() << 1;
        }
        return need < maxHeight ? need : maxHeight;
    }

    public final void setSelected(int index) {
        // Searches forward from index, wrapping, for a selectable row: with rows TEXT, ENTRY,
        // ENTRY, index 0 picks 1 and index 5 picks 2. A negative index fails every test and falls
        // back to firstSelectable.
        selected = -1;
        for (int i = 0; i < kinds.length; i++) {
            int slot = (index + i) % kinds.length;
            if (index >= 0 && isSelectable(slot)) {
                selected = slot;
                break;
            }
        }
        if (selected == -1) {
            selected = firstSelectable();
        }
        // rowY is only valid for a current layout; when dirty, computeLayout calls reveal itself.
        if (!dirty) {
            reveal();
        }
    }

    public final int getSelected() {
        return selected;
    }

    /**
     * Makes the menu the one on show: lays the rows out when needed and, if it offers soft keys,
     * puts them on the strip.
     */
    public final void layout() {
        computeLayout(width);
        // Also repairs a focus that points at a row no longer selectable.
        if (selected == -1 || !isSelectable(selected)) {
            selected = firstSelectable();
        }
        // The strip is reset and written only when this menu offers a soft key, so a menu without
        // any leaves it untouched.
        if (commands[0] != -1 || commands[1] != -1) {
            Device.resetState();
            if (commands[0] != -1) {
                Device.setSoftKey(commands[0], 0);
            }
            if (commands[1] != -1) {
                Device.setSoftKey(commands[1], 2);
            }
        }
    }

    public final int[] update(int delta) {
        // Title and row sprites advance by the elapsed milliseconds; the queued event is returned
        // once and cleared.
        clock += delta;
        if (titleSprite != null) {
            titleSprite.advance(delta);
        }
        for (int i = 0; i < kinds.length; i++) {
            if (sprites[i] != null) {
                sprites[i].advance(delta);
            }
        }
        int[] event = pending;
        pending = null;
        return event;
    }

    /** eventType 0 press, 1 release, 2 repeat, 3 soft key (key = soft-key id). */
    public final void handleKey(int key, int eventType) {
        if (eventType == 3) {
            // Soft keys this menu did not offer are ignored.
            if (key != commands[0] && key != commands[1]) {
                return;
            }
            // A positive soft key chooses the focused entry; any other reports itself.
            if (Device.getSoftKeyType(key) == 0 && selected != -1) {
                pending = new int[]{0, events[selected]};
            } else {
                pending = new int[]{1, key};
            }
            return;
        }
        // Releases are ignored; repeats move and change values but, by the check in case 53, never
        // choose.
        if (eventType != 0 && eventType != 2) {
            return;
        }
        // 50 and 56 move focus back and forward, 52 and 54 change the focused value, 53 chooses.
        switch (Device.mapKey(key)) {
            case 50:
                move(-1);
                break;
            case 56:
                move(1);
                break;
            case 52:
                change(-1);
                break;
            case 54:
                change(1);
                break;
            case 53:
                if (eventType == 0) {
                    fire();
                }
                break;
        }
    }

    private void fire() {
        // The focused entry wins, then the left soft key, then the first non-empty row even if it
        // is text.
        if (selected != -1) {
            pending = new int[]{0, events[selected]};
        } else if (commands[0] != -1) {
            pending = new int[]{1, commands[0]};
        } else {
            int first = 0;
            // Running backwards leaves the lowest non-empty row as the last one assigned: rows
            // EMPTY, TEXT 7, TEXT 9 give 7; with all rows empty the event id is 0.
            for (int i = kinds.length - 1; i >= 0; i--) {
                if (!isEmpty(i)) {
                    first = events[i];
                }
            }
            pending = new int[]{0, first};
        }
    }

    private void move(int step) {
        // A current layout is needed for the scroll limits and for reveal.
        computeLayout(width);
        if (selected == -1) {
            // Without entries the keys scroll the text.
            scroll += step * textFont().getHeight();
            clampScroll();
            return;
        }
        int slot = selected;
        // At most kinds.length steps, wrapping; with no other selectable row the walk returns to
        // the start row. With 4 rows, selected 3 and step 1, row 0 is tried first.
        for (int i = 0; i < kinds.length; i++) {
            slot = (slot + step + kinds.length) % kinds.length;
            if (isSelectable(slot)) {
                break;
            }
        }
        selected = slot;
        reveal();
    }

    private void change(int step) {
        if (selected == -1) {
            return;
        }
        // Choices wrap: 3 options at 0 with step -1 give (0 - 1 + 3) % 3 = 2. No event is queued
        // for a changed value.
        if (kinds[selected] == CHOICE && options[selected] != null && options[selected].length > 0) {
            int count = options[selected].length;
            values[selected] = (values[selected] + step + count) % count;
        } else if (kinds[selected] == RANGE) {
            // Steps leaving 0 to max are dropped, not clamped.
            int value = values[selected] + step;
            if (value >= 0 && value <= maxValues[selected]) {
                values[selected] = value;
            }
        }
    }

    public final void paint(Graphics g) {
        paint(g, x, y);
    }

    public final void paint(Graphics g, int px, int py) {
        computeLayout(width);
        // The caller's clip is saved and restored after the rows; clipRect only narrows it, so the
        // menu cannot draw outside its bounds.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(px, py, width, height);
        // Style 4 fills the menu area and outlines it one pixel inside its edge.
        if (style == 4) {
            g.setColor(0x18810C);
            g.fillRect(px, py, width, height);
            g.setColor(0xFFFFFF);
            g.drawRect(px, py, width - 1, height - 1);
        }
        int cx = px + (width >> 1);
        if (titleHeight > 0) {
            int ty = py + PAD;
            // Align 1 centres the title on the menu's middle, otherwise it starts PAD from the
            // left.
            int tx = titleAlign == 1 ? cx : px + PAD;
            int anchor = titleAlign == 1 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT;
            if (titleImage != null) {
                g.drawImage(titleImage, tx, ty, anchor);
            } else if (titleSprite != null) {
                titleSprite.draw(g, tx, ty + (titleSprite.getHeight() >> 1));
            } else if (title != null) {
                titleFont().drawString(g, title, tx, ty, anchor);
            }
        }
        int top = py + titleHeight;
        int area = height - titleHeight;
        int offset;
        // Rows that fit are centred below the title when layout bit 0 is set, ignoring scroll;
        // otherwise they start one PAD down and move up by scroll.
        if ((layout & 1) != 0 && contentHeight < area) {
            offset = (area - contentHeight) >> 1;
        } else {
            offset = PAD - scroll;
        }
        // Clipping to the area below the title keeps scrolled rows off the title.
        g.clipRect(px, top, width, area);
        for (int i = 0; i < kinds.length; i++) {
            if (isEmpty(i) || !isShown(i)) {
                continue;
            }
            int ry = top + offset + rowY[i];
            // Rows wholly outside the area are skipped, as are rows in a hidden blink phase, which
            // still keep their space.
            if (ry + rowH[i] < top || ry > top + area) {
                continue;
            }
            paintRow(g, i, px, ry);
        }
        g.setClip(clipX, clipY, clipW, clipH);
        // Arrows appear only when rows overflow and are not centred; the down test uses the
        // clampScroll limit, so content 100 and area 60 give 100 + 8 - 60 = 48.
        if (contentHeight > area && (layout & 1) == 0) {
            if (scroll > 0 && upArrow != null) {
                upArrow.draw(g, px + width - upArrow.getWidth() - PAD, top);
            }
            if (scroll < contentHeight + (PAD << 1) - area && downArrow != null) {
                downArrow.draw(g, px + width - downArrow.getWidth() - PAD, py + height - downArrow.getHeight());
            }
        }
    }

    private void paintRow(Graphics g, int i, int px, int ry) {
        BitmapFont font = fontOf(i);
        // Entries, choices and ranges are always centred; text rows only with layout bit 1, else
        // they start after the margin and room for the marker.
        boolean centred = kinds[i] != TEXT || (layout & 2) != 0;
        String[] rows = lines[i];
        int textWidth = 0;
        for (int j = 0; j < rows.length; j++) {
            textWidth = Math.max(textWidth, font.stringWidth(rows[j]));
        }
        int iconW = iconWidth(i);
        int total = textWidth + iconW + (iconW > 0 && textWidth > 0 ? PAD : 0);
        int left = centred ? px + ((width - total) >> 1) : px + PAD + markerWidth();
        // The focused row gets a bar across the width inside the side PADs, with the marker left
        // of its content.
        if (i == selected) {
            g.setColor(0x3C1917);
            g.fillRect(px + PAD, ry, width - (PAD << 1), rowH[i]);
            if (marker != null) {
                marker.draw(g, left - marker.getWidth() - PAD, ry + ((rowH[i] - marker.getHeight()) >> 1));
            }
        }
        int ix = left;
        // As in iconWidth, a sprite replaces the icon strip.
        if (sprites[i] != null) {
            sprites[i].draw(g, ix, ry + ((rowH[i] - sprites[i].getHeight()) >> 1));
            ix += sprites[i].getWidth();
        } else if (icons[i] != null) {
            for (int j = 0; j < icons[i].length; j++) {
                if (icons[i][j] != null) {
                    g.drawImage(icons[i][j], ix, ry + ((rowH[i] - icons[i][j].getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
                    ix += icons[i][j].getWidth();
                }
            }
        }
        if (iconW > 0) {
            ix += PAD;
        }
        // Text lines and the range bar are centred vertically as one block within the row.
        int ly = ry + ((rowH[i] - rows.length * font.getHeight() - rangeHeight(i)) >> 1);
        for (int j = 0; j < rows.length; j++) {
            font.drawString(g, rows[j], ix, ly, Graphics.TOP | Graphics.LEFT);
            ly += font.getHeight();
        }
        if (kinds[i] == CHOICE) {
            // oy is the top of the last text line, so the option icon sits beside it.
            int oy = ly - font.getHeight();
            if (optionSprites[i] != null) {
                optionSprites[i].draw(g, ix + textWidth + PAD, oy);
            } else if (optionIcons[i] != null && values[i] < optionIcons[i].length && optionIcons[i][values[i]] != null) {
                g.drawImage(optionIcons[i][values[i]], ix + textWidth + PAD, oy, Graphics.TOP | Graphics.LEFT);
            }
        } else if (kinds[i] == RANGE && maxValues[i] > 0) {
            // A centred bar half the menu wide, filled in proportion: width 120, value 3 of 10
            // gives a 60-wide bar filled 18; max 0 draws no bar and so never divides by zero.
            int barW = width >> 1;
            int barX = px + ((width - barW) >> 1);
            g.setColor(0xFFFFFF);
            g.drawRect(barX, ly + 1, barW, 4);
            g.fillRect(barX, ly + 1, barW * values[i] / maxValues[i], 4);
        }
    }

    public final void release() {
        // Empties the rows and drops the title and any queued event; soft keys, style, size, fonts
        // and clock stay.
        init(type, 0, layout);
        title = null;
        titleImage = null;
        titleSprite = null;
        pending = null;
    }

    // ---------------------------------------------------------------- layout helpers

    private void computeLayout(int w) {
        // Returns at once when nothing changed and the width matches, so callers can call it
        // before every use.
        if (!dirty && w == layoutWidth) {
            return;
        }
        dirty = false;
        layoutWidth = w;
        titleHeight = 0;
        if (title != null || titleImage != null || titleSprite != null) {
            // Title height comes from the image, else the sprite, else the title font, plus a PAD
            // above and below.
            int h = titleFont().getHeight();
            if (titleImage != null) {
                h = titleImage.getHeight();
            } else if (titleSprite != null) {
                h = titleSprite.getHeight();
            }
            titleHeight = h + (PAD << 1);
        }
        int count = kinds.length;
        lines = new String[count][];
        rowY = new int[count];
        rowH = new int[count];
        int yy = 0;
        for (int i = 0; i < count; i++) {
            // Empty rows take no height and leave yy unchanged.
            if (isEmpty(i)) {
                lines[i] = new String[0];
                continue;
            }
            BitmapFont font = fontOf(i);
            int iconW = iconWidth(i);
            // Text budget after margins, icons and marker; passing at least 1 keeps very narrow
            // menus working, with each character on its own line.
            int textW = w - (PAD << 2) - iconW - (iconW > 0 ? PAD : 0) - markerWidth();
            String text = rowText(i);
            lines[i] = text == null ? new String[0] : wrapText(text, font, textW > 0 ? textW : 1);
            // Row height is the larger of the text block (6 more on a range row) and the tallest
            // icon, plus PAD: 2 lines of a 10-high font on a range row give 26, a 16-high icon
            // keeps 26, so rowH is 30.
            int h = lines[i].length * font.getHeight() + rangeHeight(i);
            int iconH = iconHeight(i);
            if (iconH > h) {
                h = iconH;
            }
            rowY[i] = yy;
            rowH[i] = h + PAD;
            yy += rowH[i];
        }
        contentHeight = yy;
        // Sizes changed, so the scroll is clamped again and the focused row brought back into
        // view.
        clampScroll();
        reveal();
    }

    private void reveal() {
        if (selected == -1 || lines == null || selected >= rowY.length) {
            return;
        }
        // Visible height for rows excludes a PAD at top and bottom. A row at 80 that is 20 high,
        // with area 60 and scroll 0, sets scroll to 40.
        int area = height - titleHeight - (PAD << 1);
        if (rowY[selected] < scroll) {
            scroll = rowY[selected];
        } else if (rowY[selected] + rowH[selected] > scroll + area) {
            scroll = rowY[selected] + rowH[selected] - area;
        }
        clampScroll();
    }

    private void clampScroll() {
        // max is negative when everything fits; the floor check comes last and pins scroll to 0.
        int max = contentHeight + (PAD << 1) - (height - titleHeight);
        if (scroll > max) {
            scroll = max;
        }
        if (scroll < 0) {
            scroll = 0;
        }
    }

    private String rowText(int i) {
        if (kinds[i] == CHOICE && options[i] != null && options[i].length > 0) {
            // The modulo keeps a value past the option count from indexing outside options.
            String option = options[i][values[i] % options[i].length];
            return texts[i] == null ? option : texts[i] + ": " + option;
        }
        return texts[i];
    }

    private boolean isEmpty(int i) {
        // A filled slot with no text, icons, sprite or options also counts as empty, so it takes
        // no space and cannot take focus.
        return kinds[i] == EMPTY || (texts[i] == null && icons[i] == null && sprites[i] == null && options[i] == null);
    }

    private boolean isSelectable(int i) {
        // The bounds check lets callers pass -1 or an index from an older row count.
        return i >= 0 && i < kinds.length && kinds[i] != TEXT && !isEmpty(i);
    }

    private int firstSelectable() {
        for (int i = 0; i < kinds.length; i++) {
            if (isSelectable(i)) {
                return i;
            }
        }
        return -1;
    }

    private boolean isShown(int i) {
        int[] times = frameTimes[i];
        if (times == null || times.length == 0) {
            return true;
        }
        int total = 0;
        for (int j = 0; j < times.length; j++) {
            total += times[j];
        }
        if (total <= 0) {
            return true;
        }
        // Walks the cycle; even phases are visible. For {500, 250}: clock 900 gives t = 150,
        // visible; clock 1300 gives 550, 50 into the second phase, hidden. No times or a total of
        // 0 means always shown.
        int t = clock % total;
        for (int j = 0; j < times.length; j++) {
            if (t < times[j]) {
                return (j & 1) == 0;
            }
            t -= times[j];
        }
        return true;
    }

    private int iconWidth(int i) {
        // Icons lie side by side, so their widths add while iconHeight takes the tallest.
        if (sprites[i] != null) {
            return sprites[i].getWidth();
        }
        int w = 0;
        if (icons[i] != null) {
            for (int j = 0; j < icons[i].length; j++) {
                if (icons[i][j] != null) {
                    w += icons[i][j].getWidth();
                }
            }
        }
        return w;
    }

    private int iconHeight(int i) {
        if (sprites[i] != null) {
            return sprites[i].getHeight();
        }
        int h = 0;
        if (icons[i] != null) {
            for (int j = 0; j < icons[i].length; j++) {
                if (icons[i][j] != null && icons[i][j].getHeight() > h) {
                    h = icons[i][j].getHeight();
                }
            }
        }
        return h;
    }

    private int rangeHeight(int i) {
        // Room for the bar drawn one pixel under the text, whose outline spans five pixel rows.
        return kinds[i] == RANGE ? 6 : 0;
    }

    private int markerWidth() {
        // Marker width plus its gap; 0 without a marker, so left-aligned text then starts at PAD.
        return marker != null ? marker.getWidth() + PAD : 0;
    }

    private BitmapFont fontOf(int i) {
        // A per-row font wins; otherwise text rows use the text font and entries, choices and
        // ranges the entry font.
        if (fonts[i] != null) {
            return fonts[i];
        }
        return kinds[i] == TEXT ? textFont() : entryFont();
    }

    private BitmapFont textFont() {
        // Per-menu fonts from setMenuFonts come before the shared defaults.
        return ownText != null ? ownText : textFont;
    }

    private BitmapFont titleFont() {
        return ownTitle != null ? ownTitle : titleFont;
    }

    private BitmapFont entryFont() {
        return ownEntry != null ? ownEntry : entryFont;
    }
}
