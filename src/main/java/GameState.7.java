import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds menu and screen state, mostly in static fields. Builds menu items, paints the loading and
 * score screens, and turns confirmed menu picks into command ids.
 */
public final class GameState {
    private DCFun dcFun;
    private ScoreBoard boardLayer;
    private Sprite2 icon;
    public static int currentScreen;
    private boolean canContinue;
    private boolean initialized = false;
    private TrialController audioPlayer;
    public static BitmapFont bodyFont;
    private static BitmapFont titleFont;
    public static BitmapFont bodyFont2;
    public static BitmapFont accelerator;
    public static BitmapFont hintFont;
    private static int focusIndex;
    public static int frameDelta;
    private boolean dragging = false;
    private int pageStep = 0;
    private MenuItem cursor2;
    private int focusIndex2;
    private String[] hintTexts;
    private String[] hintTexts2;
    private boolean confirmed;
    private boolean confirmed2;
    static int[] fadeFrames;
    private static boolean forceRefresh;
    private int baseY;
    private static boolean leftHintVisible;
    private static boolean rightHintVisible;
    public static int fruitValue;
    public static int highScoreMode1;
    public static int highScoreHard;
    public static int bestTimeEasy;
    public static int bestTimeNormal;
    public static int bestTimeHard;
    public static boolean bonusUnlockedA;
    public static boolean bonusUnlockedB;
    public static boolean bonusUnlockedC;
    public static boolean bonusUnlockedD;
    public static boolean bonusUnlockedE;
    public static boolean bonusUnlockedF;
    private static Random random;
    private static int[] easyTextIds;
    private static int[] normalTextIds;
    private static int[] hardTextIds;
    private String randomLine;
    private static String[] wrappedLines;
    private static Sprite2 titleSprite;
    private static Sprite2 bottomBanner;
    private static StringBuffer subtitleBuffer;
    private String labelNormal;
    private String labelHard;
    private String labelEasy;
    private int lockX;
    private static boolean refreshFlag;
    public static boolean modalOpen;
    private StringBuffer titleBuffer = new StringBuffer();
    private String baseTitle;
    private static int bannerX;
    private static int textY;
    private static boolean scoreDirty;
    private static String helpText;
    private static String footerText;
    private static int wordIndex;
    public static Sprite2 leftArrow;
    public static Sprite2 rightArrow;
    private static int[] leftArrowBounds;
    private static int[] rightArrowBounds;
    private static Vector bubbleList;
    public static int currentPage;
    private static int[] groupSizes;
    private static Sprite2[] menuCursors;
    static Sprite2 headerSprite;
    /**
     * One slot per menu page, 0 to 4, indexed by currentPage.
     */
    private int[] groupSelection = new int[5];
    private boolean[] groupActive = new boolean[5];
    private boolean[][] groupChecked = new boolean[5][maxGroupItems];
    private String[] itemNames = new String[5];
    private String[][] groupNames = new String[5][maxGroupItems];
    private int groupCount;
    private boolean backPressed;
    private String nameOne;
    private String nameTwo;
    private Sprite2 cursorMarker;
    private boolean firstDraw = true;
    private static int screenWidth;
    static int gameMode;

    /**
     * In state 0, items 1, 3, 4, 5, 9 and 10 are always hidden. Item 8 shows only when canContinue
     * is set, and item 0 only when audioPlayer has a current item. Every other state or key is
     * enabled. drawItem, drawItemPair and drawItemWide all skip disabled items.
     */
    private boolean isItemEnabled(int state, int key) {
        switch (state) {
            case 0:
                if (key == 9) {
                    return false;
                }
                if (key == 1) {
                    return false;
                }
                if (key == 8) {
                    return canContinue;
                }
                if (key == 4) {
                    return false;
                }
                if (key == 0) {
                    if (audioPlayer.getCurrent() != null) {
                        return true;
                    }
                    return false;
                }
                if (key == 10) {
                    return false;
                }
                if (key == 5) {
                    return false;
                }
                if (key == 3) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    public final void drawMenu(int state, MenuItem lc, int x, int y, int width) {
        // States 4 and 5 build one row per entry of Device.getMenuRows(), using only its first
        // column. Here init's second argument is the row count, not y. The last setItem argument
        // is 38 for state 4 and 24 for state 5.
        if (state == 4 || state == 5) {
            String[][] ss = Device.getMenuRows();
            lc.init(x, ss.length, width);
            int h = state == 4 ? 38 : 24;
            for (int i6 = 0; i6 < ss.length; i6++) {
                lc.setItem(i6, 0, ss[i6][0], (Image[]) null, h);
            }
            return;
        }
        lc.init(x, y, width);
        return;
    }

    /**
     * Text is passed only when there is no sprite, so a sprite always wins.
     */
    public static void drawLabel(MenuItem lc, String text, Sprite2 sprite, int align) {
        lc.setSpriteTitle(sprite == null ? text : null, sprite, align);
    }

    /**
     * Text is passed only when there is no image, so an image always wins.
     */
    public static void drawImageLabel(MenuItem lc, String text, Image image, int align) {
        lc.setTitle(image == null ? text : null, image, align);
    }

    public static void setOffset(MenuItem lc, int x, int y) {
        lc.setOffset(x, y);
    }

    public final void drawItem(int state, MenuItem lc, int index, int x, String text, Sprite2 sprite, Image[] images, int align) {
        if (isItemEnabled(state, index)) {
            if (sprite != null) {
                lc.setSpriteItem(index, x, text, sprite, align);
            } else {
                lc.setItem(index, x, text, images, align);
            }
            if (state == 0) {
                int sel = 0;
                if (index == 1) {
                    sel = 1;
                }
                if (sel != 0) {
                    lc.setFrameTimes(index, new int[] { 300, 300, 300, 300, 1000, 300 });
                    lc.setItemFont(index, titleFont);
                }
            }
        }
    }

    public final void drawItemPair(int state, MenuItem lc, int index, String text, Sprite2 sprite, Image[] images, String[] ss, Sprite2 sprite1, Image[] images1, int align) {
        if (isItemEnabled(state, index)) {
            // A sprite on either side selects the sprite form, and both image arrays are then
            // ignored.
            if (sprite != null || sprite1 != null) {
                lc.setSpriteChoice(index, text, sprite, ss, sprite1, align);
            } else {
                lc.setChoice(index, text, images, ss, images1, align);
            }
        }
    }

    public final void drawItemWide(int state, MenuItem lc, int index, String text, Sprite2 sprite, Image[] images, int a1, int a2, int a3) {
        if (isItemEnabled(state, index)) {
            if (sprite != null) {
                lc.setSpriteRange(index, text, sprite, a1, a2, a3);
            } else {
                lc.setRange(index, text, images, a1, a2, a3);
            }
        }
    }

    public static void setIndex(MenuItem lc, int index) {
        lc.setSelected(index);
    }

    public final void layoutCentered(MenuItem lc) {
        int width = Device.getWidth();
        int height = Device.getHeight();
        int x = 0;
        int y = 0;
        // When isDirectionKey holds, the menu takes its preferred size and is centred in the area
        // above the bottom inset. Otherwise it fills the whole screen from 0,0. Because >> binds
        // looser than -, x is (areaW - width) / 2: a 240 wide area and a 200 wide menu give x =
        // 20.
        if (isDirectionKey(lc)) {
            int areaW = Device.getWidth();
            int areaH = Device.getHeight() - Device.getBottomInset();
            width = lc.getPreferredWidth(areaW);
            height = lc.getPreferredHeight(width, areaH);
            x = areaW - width >> 1;
            y = areaH - height >> 1;
        }
        lc.setBounds(x, y, width, height);
    }

    /**
     * States 3, 4, 12 and 13 are not selectable. Every other state is.
     */
    public static boolean isSelectable(int state) {
        switch (state) {
            case 3:
            case 4:
            case 12:
            case 13:
                return false;
            default:
               break;
        }
        return true;
    }

    public final void paintLoading(Graphics graphics) {
        int width = Device.getWidth();
        int height = Device.getHeight();
        Device.clearFrame();
        ClipCanvas canvas;
        (canvas = Device.getCanvas()).setColor(1605900);
        canvas.fillRect(0, 0, width, height);
        // cycles 0..4 to animate the trailing dots
        lockX++;
        if (lockX > 4) {
            lockX = 0;
        }
        // Rebuilt from baseTitle on every frame so dots never accumulate. When lockX is 0 the bare
        // title shows.
        titleBuffer.delete(0, titleBuffer.length());
        titleBuffer.append(baseTitle);
        switch (lockX) {
        case 1:
            titleBuffer.append(".");
            break;
        case 2:
            titleBuffer.append("..");
            break;
        case 3:
            titleBuffer.append("...");
            break;
        case 4:
            titleBuffer.append("....");
            break;
        }
        if (modalOpen) {
            // refreshFlag is one-shot, so the random line is picked and wrapped once per set, not
            // every frame.
            if (refreshFlag) {
                refreshFlag = false;
                GameState ls = this;
                switch (gameMode) {
                case 0:
                    // The three mode lists share their first seven ids and differ in the last
                    // five. In this class these arrays are assigned only here, and paintScores
                    // indexes them, so this branch must have run for the mode first.
                    easyTextIds = new int[]{91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102};
                    ls.randomLine = Device.getString(easyTextIds[randomInRange(0, easyTextIds.length)]);
                    break;
                case 1:
                    normalTextIds = new int[]{91, 92, 93, 94, 95, 96, 97, 108, 109, 110, 111, 112};
                    ls.randomLine = Device.getString(normalTextIds[randomInRange(0, normalTextIds.length)]);
                    break;
                case 2:
                    hardTextIds = new int[]{91, 92, 93, 94, 95, 96, 97, 103, 104, 105, 106, 107};
                    ls.randomLine = Device.getString(hardTextIds[randomInRange(0, hardTextIds.length)]);
                    break;
                }
                // The wrap width leaves a margin of one "S" width. paintScores leaves four.
                wrappedLines = MenuItem.wrapText(ls.randomLine, accelerator, Device.getWidth() - accelerator.stringWidth("S"));
            }
            // Example: a bodyFont height of 16 gives y = 12. The panel starts one accelerator line
            // above y and is one hint line taller than the wrapped text.
            int y = (bodyFont.getHeight() << 1) - 20;
            drawPanel(graphics, 4, y - accelerator.getHeight(), width - 8, (wrappedLines.length + 1) * hintFont.getHeight() - 5);
            for (int i2 = 0; i2 < wrappedLines.length; i2++) {
                hintFont.drawText(graphics, wrappedLines[i2], width >> 1, y - 5, 1);
                y += hintFont.getHeight();
            }
            if (titleSprite != null) {
                // textY is the end of the text plus half the sprite height plus 5. Example: text
                // ending at 60 with a 40 high sprite gives 85.
                textY = y + titleSprite.getHeight() / 2 + 10 - 5;
            }
            if (gameMode == 1) {
                subtitleBuffer.delete(0, subtitleBuffer.length());
                subtitleBuffer.append(labelNormal);
            }
            if (gameMode == 0) {
                subtitleBuffer.delete(0, subtitleBuffer.length());
                subtitleBuffer.append(labelEasy);
            }
            if (gameMode == 2) {
                subtitleBuffer.delete(0, subtitleBuffer.length());
                subtitleBuffer.append(labelHard);
            }
            // The subtitle gets the same dot count as the title, so both animate in step.
            switch (lockX) {
            case 1:
                subtitleBuffer.append(".");
                break;
            case 2:
                subtitleBuffer.append("..");
                break;
            case 3:
                subtitleBuffer.append("...");
                break;
            case 4:
                subtitleBuffer.append("....");
                break;
            }
            bodyFont.drawTextBuffer(graphics, titleBuffer, Device.getWidth() >> 1, y + titleSprite.getHeight() + 5, 1);
            bodyFont.drawTextBuffer(graphics, subtitleBuffer, Device.getWidth() >> 1, y + titleSprite.getHeight() + bodyFont.getHeight() + 5, 1);
            // scoreDirty is one-shot. The " : value" suffix is appended to whatever helpText and
            // footerText already hold, so each time the flag is set another suffix is added unless
            // the base text was reloaded first. paintScores has the same step, and whichever paint
            // runs first clears the flag.
            if (scoreDirty) {
                scoreDirty = false;
                switch (gameMode) {
                case 0:
                    helpText = new StringBuffer().append(helpText).append(" : ").append(fruitValue).toString();
                    break;
                case 1:
                    helpText = new StringBuffer().append(helpText).append(" : ").append(highScoreMode1).toString();
                    break;
                case 2:
                    helpText = new StringBuffer().append(helpText).append(" : ").append(highScoreHard).toString();
                    break;
                }
                switch (gameMode) {
                case 0:
                    footerText = new StringBuffer().append(footerText).append(" : ").append(bestTimeEasy).toString();
                    break;
                case 1:
                    footerText = new StringBuffer().append(footerText).append(" : ").append(bestTimeNormal).toString();
                    break;
                case 2:
                    footerText = new StringBuffer().append(footerText).append(" : ").append(bestTimeHard).toString();
                    break;
                }
            }
            // The bottom panel spans three accelerator lines. footerText sits on the upper line
            // and helpText on the lower, two and one bodyFont2 lines above the bottom edge.
            drawPanel(graphics, 4, height - (bodyFont2.getHeight() << 1) - accelerator.getHeight() + 3, width - 8, accelerator.getHeight() * 3 - 3);
            accelerator.drawText(graphics, helpText, Device.getWidth() >> 1, Device.getHeight() - bodyFont2.getHeight() + 5, 1);
            accelerator.drawText(graphics, footerText, Device.getWidth() >> 1, Device.getHeight() - (bodyFont2.getHeight() << 1) + 5, 1);
        } else {
            // Without the modal, the sprite returns to baseY and the title is drawn just below
            // mid-height.
            textY = baseY;
            bodyFont.drawTextBuffer(graphics, titleBuffer, Device.getWidth() >> 1, (Device.getHeight() >> 1) + titleSprite.getHeight() + 5, 1);
        }
        if (titleSprite == null) {
            return;
        }
        // Any exception while animating or drawing the title sprite calls initLayout instead of
        // leaving paint.
        try {
            titleSprite.update(frameDelta);
            titleSprite.render(graphics, bannerX, textY);
        }
        catch (Exception ex) {
            initLayout();
        }
    }

    public static void paintScores(Graphics graphics, BitmapFont font) {
        // specialC is one-shot. Each set advances the hint to the next id in the mode's list and
        // wraps after the last. Example: with 12 ids, wordIndex 11 goes to 0.
        if (SoccerGame.specialC) {
            SoccerGame.specialC = false;
            Object o = null;
            switch (gameMode) {
            case 0:
                if (++wordIndex >= easyTextIds.length) {
                    wordIndex = 0;
                }
                wrappedLines = MenuItem.wrapText(Device.getString(easyTextIds[wordIndex]), font, Device.getWidth() - font.stringWidth("SSSS"));
                break;
            case 1:
                if (++wordIndex >= normalTextIds.length) {
                    wordIndex = 0;
                }
                wrappedLines = MenuItem.wrapText(Device.getString(normalTextIds[wordIndex]), font, Device.getWidth() - font.stringWidth("SSSS"));
                break;
            case 2:
                if (++wordIndex >= hardTextIds.length) {
                    wordIndex = 0;
                }
                wrappedLines = MenuItem.wrapText(Device.getString(hardTextIds[wordIndex]), font, Device.getWidth() - font.stringWidth("SSSS"));
                break;
            }
        }
        // focusIndex mirrors gameMode on every paint.
        focusIndex = gameMode;
        int width = Device.getWidth();
        int height = Device.getHeight();
        ClipCanvas canvas;
        (canvas = Device.getCanvas()).setColor(1605900);
        canvas.fillRect(0, 0, width, height);
        int y = (bodyFont.getHeight() << 1) - 20;
        drawPanel(graphics, 4, y - font.getHeight(), width - 8, (wrappedLines.length + 1) * hintFont.getHeight() - 5);
        for (int i2 = 0; i2 < wrappedLines.length; i2++) {
            hintFont.drawText(graphics, wrappedLines[i2], width >> 1, y - 5, 1);
            y += hintFont.getHeight();
        }
        if (titleSprite != null) {
            textY = y + titleSprite.getHeight() / 2 + 10 - 5;
        }
        // bottomBanner is drawn at textY. With no titleSprite, textY keeps its previous value.
        bottomBanner.update(frameDelta);
        bottomBanner.render(graphics, bannerX, textY);
        // statusLabel is drawn only while SoccerGame.blinkPeriod is above 700.
        if (SoccerGame.blinkPeriod > 700) {
            if (titleSprite != null) {
                bodyFont.drawText(graphics, SoccerGame.statusLabel, Device.getWidth() >> 1, y + titleSprite.getHeight() + bodyFont.getHeight() / 2 - 10, 1);
            } else {
                bodyFont.drawText(graphics, SoccerGame.statusLabel, Device.getWidth() >> 1, y + bodyFont.getHeight() / 2 - 10, 1);
            }
        }
        drawPanel(graphics, 4, height - (bodyFont2.getHeight() << 1) - font.getHeight() + 3, width - 8, font.getHeight() * 3 - 3);
        if (scoreDirty) {
            scoreDirty = false;
            switch (gameMode) {
            case 0:
                helpText = new StringBuffer().append(helpText).append(" : ").append(fruitValue).toString();
                break;
            case 1:
                helpText = new StringBuffer().append(helpText).append(" : ").append(highScoreMode1).toString();
                break;
            case 2:
                helpText = new StringBuffer().append(helpText).append(" : ").append(highScoreHard).toString();
                break;
            }
            switch (gameMode) {
            case 0:
                footerText = new StringBuffer().append(footerText).append(" : ").append(bestTimeEasy).toString();
                break;
            case 1:
                footerText = new StringBuffer().append(footerText).append(" : ").append(bestTimeNormal).toString();
                break;
            case 2:
                footerText = new StringBuffer().append(footerText).append(" : ").append(bestTimeHard).toString();
                break;
            }
        }
        font.drawText(graphics, footerText, width >> 1, height - (bodyFont2.getHeight() << 1) + 5, 1);
        font.drawText(graphics, helpText, width >> 1, height - bodyFont2.getHeight() + 5, 1);
    }

    /**
     * Draws the arrows on either side of a centre x. Each arrow gets an enlarged hit box stored as
     * {x, y, width, height}, starting half a sprite before the drawn point and 1.5 sprites wide
     * and tall. Example: a 20x16 arrow drawn at (50, 100) gets {40, 92, 30, 24}.
     */
    public static void paintArrows(Graphics graphics, int x, int y, int width) {
        Device.getWidth();
        Device.getHeight();
        // The left arrow is pulled inward by the width of "x". The right arrow sits exactly at x +
        // width / 2.
        int lx = x - width / 2 + bodyFont.stringWidth("x");
        leftArrow.render(graphics, lx, y);
        rightArrow.render(graphics, x + width / 2, y);
        leftArrowBounds[0] = lx - leftArrow.getWidth() / 2;
        leftArrowBounds[1] = y - leftArrow.getHeight() / 2;
        leftArrowBounds[2] = leftArrow.getWidth() + leftArrow.getWidth() / 2;
        leftArrowBounds[3] = leftArrow.getHeight() + leftArrow.getHeight() / 2;
        rightArrowBounds[0] = x + width / 2 - rightArrow.getWidth() / 2;
        rightArrowBounds[1] = y - rightArrow.getHeight() / 2;
        rightArrowBounds[2] = rightArrow.getWidth() + rightArrow.getWidth() / 2;
        rightArrowBounds[3] = rightArrow.getHeight() + rightArrow.getHeight() / 2;
    }

    public static void removeListener(Sprite le) {
        bubbleList.removeElement(le);
    }

    // Returns the command id picked on the current page, or -1.
    private int handleInput(int key) {
        // Set on every call, whatever the page or key.
        TouchInput.menuActive = true;
        if (currentPage == 0) {
            if (groupActive[currentPage]) {
                // The loop matches only when groupSelection holds a valid index, so -1 or an
                // out-of-range value does nothing. The command fires only once cursorMarker's
                // animation has finished. The marker is then rewound, the group deactivated and
                // the selection cleared, so the same pick cannot fire twice.
                for (int i2 = 0; i2 < groupSizes[currentPage]; i2++) {
                    if (i2 == groupSelection[currentPage]) {
                        cursorMarker.update(key);
                        if (cursorMarker.isFinished()) {
                            cursorMarker.setFrame(0);
                            groupActive[currentPage] = false;
                            // The picked row index becomes gameMode. refreshFlag makes
                            // paintLoading pick and wrap a new random line on its next modal
                            // frame.
                            gameMode = groupSelection[currentPage];
                            groupSelection[currentPage] = -1;
                            refreshFlag = true;
                            return 878;
                        }
                    }
                }
            }
            if (backPressed) {
                backPressed = false;
                return 877;
            }
        }
        if (currentPage == 1) {
            if (groupActive[currentPage]) {
                for (int i2 = 0; i2 < groupSizes[currentPage]; i2++) {
                    if (i2 == groupSelection[currentPage]) {
                        cursorMarker.update(key);
                        if (cursorMarker.isFinished()) {
                            cursorMarker.setFrame(0);
                            groupActive[currentPage] = false;
                            groupSelection[currentPage] = -1;
                            switch (i2) {
                            case 0:
                                menuCursors[i2].setFrame(5);
                                // Toggles and saves at once. Page 4 rows 1 and 2 repeat this
                                // toggle and the next.
                                setVolume(leftHintVisible = !leftHintVisible);
                                if (leftHintVisible) {
                                    System.out.println(" settings cmg.............");
                                    Device.setOption(458753, 1);
                                }
                                saveSettings();
                                break;
                            case 1:
                                menuCursors[i2].setFrame(5);
                                // Sound toggle. The device vibrates only when sound is switched
                                // on.
                                Device.setSoundEnabled(rightHintVisible = !rightHintVisible);
                                if (rightHintVisible) {
                                    Device.vibrate(200);
                                }
                                saveSettings();
                                break;
                            case 2:
                                return 891;
                            }
                        }
                    }
                }
            }
            if (backPressed) {
                backPressed = false;
                return 892;
            }
        }
        if (currentPage == 2) {
            // Selections on this page are ignored while a sub-view is open.
            if (groupActive[currentPage] && !dragging) {
                for (int i2 = 0; i2 < groupSizes[currentPage]; i2++) {
                    if (i2 == groupSelection[currentPage]) {
                        cursorMarker.update(key);
                        if (cursorMarker.isFinished()) {
                            cursorMarker.setFrame(0);
                            groupActive[currentPage] = false;
                            groupSelection[currentPage] = -1;
                            switch (i2) {
                            case 0:
                                return 879;
                            case 1:
                                firstDraw = true;
                                forceRefresh = true;
                                dragging = true;
                                // Rows 1 to 3 open a sub-view with pageStep 1 to 3 and return 880,
                                // 882 and 881 respectively.
                                pageStep = 1;
                                return 880;
                            case 2:
                                firstDraw = true;
                                forceRefresh = true;
                                dragging = true;
                                pageStep = 2;
                                return 882;
                            case 3:
                                firstDraw = true;
                                dragging = true;
                                forceRefresh = true;
                                pageStep = 3;
                                return 881;
                            }
                        }
                    }
                }
            }
            // While a sub-view is open, back closes it instead of returning 885. Checked flags and
            // cursors are cleared and groupCount restarts at 1, so the reveal loop below runs
            // again.
            if (backPressed) {
                backPressed = false;
                if (!dragging) {
                    return 885;
                }
                dragging = false;
                forceRefresh = true;
                currentPage = 2;
                for (int i2 = 0; i2 < groupSizes[currentPage]; i2++) {
                    groupChecked[currentPage][i2] = false;
                }
                resetItemCursors();
                focusIndex2 = 0;
                groupCount = 1;
            }
        }
        if (currentPage == 3) {
            if (groupActive[currentPage]) {
                for (int i2 = 0; i2 < groupSizes[currentPage]; i2++) {
                    if (i2 == groupSelection[currentPage]) {
                        cursorMarker.update(key);
                        if (cursorMarker.isFinished()) {
                            cursorMarker.setFrame(0);
                            groupActive[currentPage] = false;
                            groupSelection[currentPage] = -1;
                            switch (i2) {
                            case 0:
                                return 886;
                            case 1:
                                return 887;
                            }
                        }
                    }
                }
            }
            if (backPressed) {
                backPressed = false;
                return 889;
            }
        }
        // groupCount grows inside this loop and the bound is re-read on each pass, so one call
        // marks every item up to groupSizes[currentPage] as checked and sets its cursor to frame
        // 5. This runs on every page unless an earlier block returned. menuCursors must hold at
        // least as many entries as the largest group.
        for (int i2 = 0; i2 < groupCount; i2++) {
            if (!groupChecked[currentPage][i2]) {
                menuCursors[i2].setFrame(5);
                groupChecked[currentPage][i2] = true;
                if (groupCount < groupSizes[currentPage]) {
                    groupCount++;
                }
            }
        }
        if (currentPage == 4) {
            if (groupActive[currentPage]) {
                for (int i2 = 0; i2 < groupSizes[currentPage]; i2++) {
                    if (i2 == groupSelection[currentPage]) {
                        cursorMarker.update(key);
                        if (cursorMarker.isFinished()) {
                            cursorMarker.setFrame(0);
                            groupActive[currentPage] = false;
                            groupSelection[currentPage] = -1;
                            switch (i2) {
                            case 0:
                                return 893;
                            case 1:
                                menuCursors[i2].setFrame(5);
                                setVolume(leftHintVisible = !leftHintVisible);
                                if (leftHintVisible) {
                                    System.out.println("cmg.............");
                                    Device.setOption(458753, 1);
                                }
                                saveSettings();
                                break;
                            case 2:
                                menuCursors[i2].setFrame(5);
                                Device.setSoundEnabled(rightHintVisible = !rightHintVisible);
                                if (rightHintVisible) {
                                    Device.vibrate(200);
                                }
                                saveSettings();
                                break;
                            case 3:
                                firstDraw = true;
                                dragging = true;
                                forceRefresh = true;
                                switch (gameMode) {
                                case 0:
                                    pageStep = 1;
                                    // This continue resumes the enclosing for loop, not the
                                    // switch, so this row returns no command and the call ends
                                    // with -1. pageStep becomes gameMode + 1, and an unknown mode
                                    // leaves it unchanged.
                                    continue;
                                case 1:
                                    pageStep = 2;
                                    continue;
                                case 2:
                                    pageStep = 3;
                                    continue;
                                default:
                                    continue;
                                }
                            case 4:
                                return 895;
                            }
                        }
                    }
                }
            }
            // On page 4, back is consumed only while a sub-view is open. Otherwise backPressed
            // stays set.
            if (backPressed && dragging) {
                backPressed = false;
                if (dragging) {
                    dragging = false;
                    forceRefresh = true;
                    currentPage = 4;
                    for (int i2 = 0; i2 < groupSizes[currentPage]; i2++) {
                        groupChecked[currentPage][i2] = false;
                    }
                    resetItemCursors();
                    groupCount = 1;
                }
            }
        }
        return -1;
    }

    public static void resetFlags() {
        bonusUnlockedA = false;
        bonusUnlockedB = false;
        bonusUnlockedC = false;
        bonusUnlockedD = false;
        bonusUnlockedE = false;
        bonusUnlockedF = false;
    }

    /**
     * Rewinds every menu cursor to frame 0. Every entry of menuCursors must be non-null.
     */
    private static void resetItemCursors() {
        for (int i1 = 0; i1 < menuCursors.length; i1++) {
            menuCursors[i1].setFrame(0);
        }
    }

    /**
     * Fills the five page titles and their row labels. The filled counts are 3, 3, 4, 2 and 5, so
     * maxGroupItems must be at least 5 and groupSizes should match these counts. Page 4 rows 1 and
     * 2 reuse the labels of page 1 rows 0 and 1, matching the shared toggles in handleInput.
     */
    private void loadStrings() {
        nameOne = Device.getString(7);
        nameTwo = Device.getString(8);
        itemNames[0] = Device.getString(58);
        itemNames[1] = Device.getString(24);
        itemNames[2] = Device.getString(34);
        itemNames[3] = Device.getString(35);
        itemNames[4] = Device.getString(40);
        groupNames[0][0] = Device.getString(53);
        groupNames[0][1] = Device.getString(52);
        groupNames[0][2] = Device.getString(54);
        groupNames[1][0] = Device.getString(26);
        groupNames[1][1] = Device.getString(30);
        groupNames[1][2] = Device.getString(31);
        groupNames[2][0] = Device.getString(113);
        groupNames[2][1] = Device.getString(116);
        groupNames[2][2] = Device.getString(65536);
        groupNames[2][3] = Device.getString(119);
        groupNames[3][0] = Device.getString(34);
        groupNames[3][1] = Device.getString(39);
        groupNames[4][0] = Device.getString(23);
        groupNames[4][1] = Device.getString(26);
        groupNames[4][2] = Device.getString(30);
        groupNames[4][3] = Device.getString(81);
        groupNames[4][4] = Device.getString(6);
    }

    /**
     * Draws a header bar: left cap (frame 0) at x, a tiled middle (frame 1), then a right cap
     * (frame 2) placed x in from the right edge so the bar is symmetric. screenWidth must already
     * be set.
     */
    public static void drawTiledPanel(Graphics graphics, int x, int y) {
        headerSprite.setFrame(0);
        headerSprite.render(graphics, x, y);
        headerSprite.setFrame(1);
        // Tiling starts at the end of the left cap. It stops short of screenWidth by the right
        // cap's width plus half a left cap.
        for (int i3 = x + headerSprite.getFrameWidth(0); i3 < screenWidth - headerSprite.getFrameWidth(0) / 2 - headerSprite.getFrameWidth(2); i3 += headerSprite.getFrameWidth(1)) {
            headerSprite.render(graphics, i3, y);
        }
        headerSprite.setFrame(2);
        // On screens 32, 20, 30 and 31 the right cap is moved one pixel left and one pixel down.
        if (currentScreen == 32 || currentScreen == 20 || currentScreen == 30 || currentScreen == 31) {
            headerSprite.render(graphics, screenWidth - x - headerSprite.getFrameWidth(2) - 1, y + 1);
            return;
        }
        headerSprite.render(graphics, screenWidth - x - headerSprite.getFrameWidth(2), y);
    }

}
