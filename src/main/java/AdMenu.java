/*
 * Builds a set of link menus from a packed resource table and a list of link strings, and opens a
 * chosen link on its own thread. loadMenus reads the table into menuData, registers a tile and
 * calls loadLinks for the links. It then passes the table rows and the links to buildMenus, which
 * fills the static links, linkMenus, prevMenu, nextMenu and arrow images. run opens pendingUrl, so
 * pendingUrl must be set before the thread starts. All state is static and shared by these steps.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class AdMenu implements Runnable {
    static MenuItem linkMenu;
    static MenuItem[] linkMenus;
    static String pendingUrl;
    static int wantedPage;
    static int shownPage;
    static int launchStatus;
    static int returnPage;
    public static int elapsedTime;
    static String[] links;
    static MenuItem nextMenu;
    static MenuItem prevMenu;
    static Image leftArrow;
    static Image rightArrow;
    static int openKey;
    /**
     * Holds four rows, one per table column, each with one int per entry. loadMenus passes row 1
     * as title string ids, row 3 as title image ids, row 0 as label string ids and row 2 as label
     * image ids.
     */
    private static int[][] menuData;
    /**
     * After buildMenus this is the number of non-null links, which is also the length of links and
     * linkMenus.
     */
    static int validLinks;

    /**
     * A false result from GameMidlet.openUrl is recorded as launchStatus -1; on success
     * launchStatus is left unchanged.
     */
    public final void run() {
        if (!GameMidlet.openUrl(pendingUrl)) {
            launchStatus = -1;
        }
    }

    // Links are separated by "!.!"; each one may be replaced by a "DCHOC-GMG-<index>" application property.
    private static String[] loadLinks() {
        String linkList;
        // With no link list the result is a one-element array holding null, which buildMenus
        // counts as no valid link.
        if ((linkList = Device.getProperty(5)) == null) {
            return new String[]{null};
        }
        int count = 0;
        int separator;
        // The first pass counts segments, one per start position. "a!.!b" gives 2, but "a!.!"
        // gives 1 because the loop ends when pos reaches the length, so a trailing separator adds
        // no empty segment. An empty list gives 0.
        for (int pos = 0; pos < linkList.length(); pos = separator + "!.!".length()) {
            count++;
            if ((separator = linkList.indexOf("!.!", pos)) == -1) {
                break;
            }
        }
        String[] result = new String[count];
        int pos = 0;
        String language = Device.getString(65583);
        for (int index = 0; index < count; index++) {
            int end;
            if ((end = linkList.indexOf("!.!", pos)) == -1) {
                end = linkList.length();
            }
            // An empty segment, as between two adjacent separators, becomes "nolink".
            if (pos < end) {
                String link = linkList.substring(pos, end);
                if ("none".equals(link)) {
                    result[index] = null;
                } else if (!"nolink".equals(link)) {
                    // Missing query keys get defaults appended, so "x?a=1" gains
                    // "&aid=4&clk=0&car=" and "&lng=". Each check is a plain indexOf, so the key
                    // found anywhere in the string counts as present.
                    if (link.indexOf("aid=") == -1) {
                        link = link + "&aid=4";
                    }
                    if (link.indexOf("clk=") == -1) {
                        link = link + "&clk=0";
                    }
                    if (link.indexOf("car=") == -1) {
                        link = link + "&car=" + Device.getProperty(2);
                    }
                    if (link.indexOf("lng") == -1) {
                        link = link + "&lng=" + language;
                    }
                    result[index] = link;
                } else {
                    result[index] = "nolink";
                }
            } else {
                result[index] = "nolink";
            }
            String override;
            // A non-empty property for this index replaces the parsed link after trimming. "none",
            // or a value equal to Device.getProperty(25), turns the entry into null.
            if ((override = Device.getAppProperty("DCHOC-GMG-" + index)) != null && !override.equals("")) {
                String trimmed;
                if ((trimmed = override.trim()).equals("none") || trimmed.equals(Device.getProperty(25))) {
                    trimmed = null;
                }
                result[index] = trimmed;
            }
            // Jumps past the separator. On the last segment this moves beyond the string, which is
            // harmless because the loop is bounded by count.
            pos = end + "!.!".length();
        }
        return result;
    }

    /**
     * The resource starts with an entry count byte, followed by four ints per entry. These are
     * stored by column, so each menuData row holds one field for every entry.
     */
    public static void loadMenus() {
        byte[] data = Device.loadBytes(720901);
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);
        try {
            byte entryCount = input.readByte();
            menuData = new int[4][entryCount];
            for (int entry = 0; entry < entryCount; entry++) {
                for (int column = 0; column < 4; column++) {
                    menuData[column][entry] = input.readInt();
                }
            }
            input.close();
            stream.close();
        } catch (IOException ignored) {}
        Device.addTile(34, 65582, null, 0);
        String[] linkList = loadLinks();
        buildMenus(menuData[1], menuData[3], menuData[0], menuData[2], linkList, 34, 5);
    }

    /**
     * Link index i takes its strings and images from table entry i, so the resolved arrays and
     * linkList are walked with the same index.
     */
    private static void buildMenus(int[] titleIds, int[] titleImageIds, int[] labelIds, int[] labelImageIds, String[] linkList, int openKeyId, int closeKeyId) {
        int length;
        String[] titles = new String[length = titleIds.length];
        Image[] titleImages = new Image[length];
        String[] labels = new String[length];
        Image[] labelImages = new Image[length];
        for (int index = 0; index < length; index++) {
            titles[index] = Device.getString(titleIds[index]);
            titleImages[index] = Device.loadImage(titleImageIds[index]);
            labels[index] = Device.getString(labelIds[index]);
            labelImages[index] = Device.loadImage(labelImageIds[index]);
        }
        links = linkList;
        validLinks = 0;
        for (int index = 0; index < linkList.length; index++) {
            if (linkList[index] != null) {
                validLinks++;
            }
        }
        openKey = 34;
        int arrowSpace = 0;
        // Arrow images are loaded only when there is more than one link to page between. Their
        // widths plus 10 pixels are taken off each link menu's width.
        if (validLinks > 1) {
            leftArrow = Device.loadImage(720899);
            rightArrow = Device.loadImage(720900);
            arrowSpace = leftArrow.getWidth() + rightArrow.getWidth() + 10;
        }
        // links is rebuilt without the nulls, and slot numbers the surviving links in order. For
        // example [a, null, b] becomes links [a, b], with linkMenus built in the same order.
        links = new String[validLinks];
        linkMenus = new MenuItem[validLinks];
        int slot = 0;
        for (int index = 0; index < linkList.length; index++) {
            if (linkList[index] != null) {
                links[slot] = linkList[index];
                int layout = 0;
                Image titleImage = null;
                if (titleImages[index] != null) {
                    titleImage = titleImages[index];
                }
                String title = null;
                if (titles[index] != null) {
                    title = titles[index];
                }
                Image labelImage = null;
                if (labelImages[index] != null) {
                    labelImage = labelImages[index];
                    // Layout 1 marks a menu with a label image, which gets two items: the image,
                    // then the label text. Without a label image the menu has a single text item.
                    layout = 1;
                }
                String label = null;
                if (labels[index] != null) {
                    // The label text gets Device.getString(2) appended.
                    label = labels[index] + Device.getString(2);
                }
                MenuItem menu;
                (menu = new MenuItem()).init(1, 2, layout);
                menu.setTitle(title, titleImage, 1);
                if (labelImage != null) {
                    menu.setItem(0, 1, null, new Image[]{labelImage}, 0);
                    menu.setItem(1, 1, label, null, 0);
                } else {
                    menu.setItem(0, 1, label, null, 0);
                }
                menu.addCommand(34, 0);
                menu.addCommand(5, 1);
                menu.setSize(Device.getWidth() - arrowSpace, Device.getHeight());
                linkMenus[slot] = menu;
                slot++;
            }
        }
        // prevMenu and nextMenu share one header and the full screen size, and each has a single
        // text item and command 1.
        String header = Device.getString(44);
        (prevMenu = new MenuItem()).init(1, 1, 0);
        prevMenu.setTitle(header, null, 1);
        prevMenu.setItem(0, 1, Device.getString(65584), null, 0);
        prevMenu.addCommand(1, 0);
        prevMenu.setSize(Device.getWidth(), Device.getHeight());
        (nextMenu = new MenuItem()).init(1, 1, 0);
        nextMenu.setTitle(header, null, 1);
        nextMenu.setItem(0, 1, Device.getString(65585), null, 0);
        nextMenu.addCommand(1, 0);
        nextMenu.setSize(Device.getWidth(), Device.getHeight());
    }
}
