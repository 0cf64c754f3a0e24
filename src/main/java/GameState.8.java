import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Most fields are static, so every instance shares the fonts, sprites, score lists and page index.
 */
public final class GameState {

    private DCFun dcFun;
    private Sprite2 sprite;
    public static int currentScreen;
    private int counter;
    private int selectedIndex = -1;
    private int elapsed;
    private boolean initialized = false;
    public static BitmapFont bodyFont;
    private static BitmapFont titleFont;
    public static BitmapFont accelerator;
    public static BitmapFont hintFont;
    private static int focusIndex;
    public static int frameDelta;
    private static int halfDelta;
    private int pageStep = 0;
    private Sprite2 arrowSprite;
    private Sprite2 cursorSprite;
    private Sprite2 page3Panel;
    private int leftHold;
    private int rightHold;
    private int contentTop;
    private int contentHeight;
    private int contentBottom;
    private String[] page1HeaderLines;
    private String[] hintTexts;
    private String[] hintTexts2;
    private String[] hints;
    private String[] labelsD;
    private String[] helpTexts;
    private String[] labelsF;
    private String[] page3ThirdLines;
    private boolean confirmed2;
    private boolean hasChanged;
    private int iconX;
    private int iconY;
    private int hintY;
    private static int screenHeight;
    private int boardTop;
    private static Vector fruitList;
    private static Vector queueB;
    private static Vector queueC;
    private static Sprite2[] fruitSprites;
    private static Sprite2[] iconsTheme1;
    private static Sprite2[] digitSprites;
    private static Sprite2 rankBadge;
    private static String[] fruitNames;
    private static String[] namesTheme1;
    private static String[] namesTheme2;
    public static Sprite2 leftArrow;
    public static Sprite2 rightArrow;
    private static Sprite2 upArrow;
    private static Sprite2 downArrow;
    private static boolean leftPressed;
    private static boolean downPressed;
    private static Sprite2 upArrowPressed;
    private static Sprite2 downArrowPressed;
    public static int currentPage;
    private String[][] groupNames = new String[5][this.rowCount];
    private static int[] groupX;
    private static int[] itemYs;
    private int[] itemTextY = new int[5];
    private Sprite2 footerSprite;
    private int viewportTop;
    private int viewportHeight;
    private int anchorY;
    private boolean firstDraw = true;
    private static int screenWidth;
    private static Sprite2 headerBar;
    private static Sprite2 titleLabel;
    private static Sprite2 footerLabel;
    private static String statusText;
    private static int headerY;
    private static int leftArrowX;
    private static int rightArrowX;
    private static int arrowY;
    private static int lastRowY;
    private static Vector sortedScoresA;
    private static int[] fruitSlotX;
    private static int[] rankIdsMode1;
    private static int[] rankIdsMode2;
    public static int[] bestTimesMode0;
    public static int[] bestTimesMode1;
    public static int[] bestTimesMode2;
    private static Vector sortedScoresB;
    private static Vector sortedScoresC;
    private static int canvasWidth;
    private static int canvasHeight;
    public static Sprite2 overlay;
    private static Sprite2 panelSprite;

    private void drawPage(Graphics graphics) {
        GameMidlet.skipUpdate = true;
        graphics.setColor(1605900);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        paintHeader(graphics);
        paintSlider(graphics, GameState.groupX[GameState.currentPage], GameState.itemYs[GameState.currentPage]);
        // Layout is measured only on the first draw. contentTop starts four body lines below the
        // tab row. anchorY keeps that position as the fixed top of the viewport, while contentTop
        // moves when scrolling.
        if (this.firstDraw) {
            this.contentTop = GameState.itemYs[GameState.currentPage] + (GameState.bodyFont.getLineHeight() << 2);
            this.anchorY = this.contentTop;
            if (this.footerSprite != null) {
                // The viewport ends three footer heights plus 23 px above the canvas bottom.
                // Example: canvasHeight 320, contentTop 100 and a 10 px footer give 320 - 100 - 30
                // - 23 = 167.
                this.contentHeight = canvasHeight - this.contentTop - this.footerSprite.getHeight() * 3 - 23;
            }
            else {
                // Without a footer sprite the reserve below the viewport is a fixed 30 px plus 23.
                this.contentHeight = canvasHeight - this.contentTop - 30 - 23;
            }
            this.viewportTop = this.contentTop;
            this.viewportHeight = this.contentHeight;
        }
        if (this.pageStep == 1) {
            // The page title is groupNames[2] indexed by pageStep, centred with anchor 17.
            GameState.bodyFont.drawString(graphics, this.groupNames[2][1], screenWidth / 2, this.itemTextY[GameState.currentPage], 17);
            int n = 0;
            int n2 = 0;
            int n3 = 0;
            this.arrowSprite.setFrame(0);
            final int n4 = (canvasWidth - this.arrowSprite.getWidth()) / 2;
            int n6;
            int n5 = (n6 = this.contentTop) + this.arrowSprite.getHeight();
            // Text is clipped to the viewport so scrolled lines disappear at its edges.
            graphics.setClip(0, this.viewportTop, canvasWidth, this.viewportHeight);
            int n7 = 0;
            // There is one section per sprite frame except the last: the loop runs frameCount - 1
            // times and only cases 0 and 1 draw. Each section draws its frame centred, and its
            // text lines start right below it.
            for (int i = 0, frameCount = this.arrowSprite.getFrameCount() - 1; i < frameCount; ++i) {
                switch (i) {
                    case 0: {
                        this.arrowSprite.draw(graphics, n4, n6);
                        for (int j = 0; j < this.page1HeaderLines.length; ++j) {
                            GameState.bodyFont.drawString(graphics, this.page1HeaderLines[j], 10, n5, 16);
                            n5 += GameState.bodyFont.getLineHeight();
                        }
                        break;
                    }
                    case 1: {
                        this.arrowSprite.setFrame(1);
                        // Later sections start one blank body line below the previous text. n6 is
                        // the frame's top and n5 the first text line.
                        n5 = (n6 = n5 + GameState.bodyFont.getLineHeight()) + this.arrowSprite.getHeight();
                        this.arrowSprite.draw(graphics, n4, n6);
                        for (int k = 0; k < this.hintTexts.length; ++k) {
                            GameState.bodyFont.drawString(graphics, this.hintTexts[k], 10, n5, 16);
                            n5 += GameState.bodyFont.getLineHeight();
                        }
                        break;
                    }
                }
            }
            // Pages 1 and 3 add a trailing line to contentBottom and page 2 does not, so page 2
            // needs one more line of overflow before its down arrow shows.
            this.contentBottom = n5 + GameState.bodyFont.getLineHeight();
            if (this.firstDraw) {
                this.firstDraw = false;
                if (this.contentBottom <= this.anchorY + this.viewportHeight) {}
            }
        }
        else if (this.pageStep == 2) {
            GameState.bodyFont.drawString(graphics, this.groupNames[2][2], screenWidth / 2, this.itemTextY[GameState.currentPage], 17);
            this.cursorSprite.setFrame(0);
            int n9 = 0;
            int n10 = 0;
            int n11 = 0;
            this.cursorSprite.setFrame(0);
            final int n12 = (canvasWidth - this.cursorSprite.getWidth()) / 2;
            int n14;
            int n13 = (n14 = this.contentTop) + this.cursorSprite.getHeight();
            graphics.setClip(0, this.viewportTop, canvasWidth, this.viewportHeight);
            int n15 = 0;
            for (int l = 0, frameCount2 = this.cursorSprite.getFrameCount() - 1; l < frameCount2; ++l) {
                switch (l) {
                    case 0: {
                        this.cursorSprite.draw(graphics, n12, n14);
                        for (int n16 = 0; n16 < this.hintTexts2.length; ++n16) {
                            GameState.bodyFont.drawString(graphics, this.hintTexts2[n16], 10, n13, 16);
                            n13 += GameState.bodyFont.getLineHeight();
                        }
                        break;
                    }
                    case 1: {
                        this.cursorSprite.setFrame(1);
                        n13 = (n14 = n13 + GameState.bodyFont.getLineHeight()) + this.cursorSprite.getHeight();
                        this.cursorSprite.draw(graphics, n12, n14);
                        for (int n18 = 0; n18 < this.hints.length; ++n18) {
                            GameState.bodyFont.drawString(graphics, this.hints[n18], 10, n13, 16);
                            n13 += GameState.bodyFont.getLineHeight();
                        }
                        break;
                    }
                }
            }
            this.contentBottom = n13;
            if (this.firstDraw) {
                this.firstDraw = false;
                if (this.contentBottom <= this.anchorY + this.viewportHeight) {}
            }
        }
        else if (this.pageStep == 3) {
            GameState.bodyFont.drawString(graphics, this.groupNames[2][3], screenWidth / 2, this.itemTextY[GameState.currentPage], 17);
            this.page3Panel.setFrame(0);
            int n19 = 0;
            int n20 = 0;
            int n21 = 0;
            this.page3Panel.setFrame(0);
            final int n22 = (canvasWidth - this.page3Panel.getWidth()) / 2;
            int n24;
            int n23 = (n24 = this.contentTop) + this.page3Panel.getHeight();
            graphics.setClip(0, this.viewportTop, canvasWidth, this.viewportHeight);
            int n25 = 0;
            for (int n26 = 0, frameCount3 = this.page3Panel.getFrameCount() - 1; n26 < frameCount3; ++n26) {
                switch (n26) {
                    case 0: {
                        this.page3Panel.draw(graphics, n22, n24);
                        for (int n27 = 0; n27 < this.labelsD.length; ++n27) {
                            GameState.bodyFont.drawString(graphics, this.labelsD[n27], 10, n23, 16);
                            n23 += GameState.bodyFont.getLineHeight();
                        }
                        break;
                    }
                    case 1: {
                        this.page3Panel.setFrame(1);
                        n23 = (n24 = n23 + GameState.bodyFont.getLineHeight()) + this.page3Panel.getHeight();
                        this.page3Panel.draw(graphics, n22, n24);
                        for (int n29 = 0; n29 < this.helpTexts.length; ++n29) {
                            GameState.bodyFont.drawString(graphics, this.helpTexts[n29], 10, n23, 16);
                            n23 += GameState.bodyFont.getLineHeight();
                        }
                        break;
                    }
                    case 2: {
                        this.page3Panel.setFrame(2);
                        n23 = (n24 = n23 + GameState.bodyFont.getLineHeight()) + this.page3Panel.getHeight();
                        this.page3Panel.draw(graphics, n22, n24);
                        for (int n31 = 0; n31 < this.labelsF.length; ++n31) {
                            GameState.bodyFont.drawString(graphics, this.labelsF[n31], 10, n23, 16);
                            n23 += GameState.bodyFont.getLineHeight();
                        }
                        break;
                    }
                    case 3: {
                        this.page3Panel.setFrame(3);
                        n23 = (n24 = n23 + GameState.bodyFont.getLineHeight()) + this.page3Panel.getHeight();
                        this.page3Panel.draw(graphics, n22, n24);
                        for (int n33 = 0; n33 < this.page3ThirdLines.length; ++n33) {
                            GameState.bodyFont.drawString(graphics, this.page3ThirdLines[n33], 10, n23, 16);
                            n23 += GameState.bodyFont.getLineHeight();
                        }
                        break;
                    }
                }
            }
            this.contentBottom = n23 + GameState.bodyFont.getLineHeight();
            if (this.firstDraw) {
                this.firstDraw = false;
            }
        }
        // The clip is reset before the scroll arrows, which lie above and below the viewport and
        // would otherwise be clipped away.
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        // The up arrow shows whenever content has scrolled up past anchorY. The down arrow needs
        // more than one body line hidden below the viewport.
        if (this.contentTop < this.anchorY) {
            this.hasChanged = true;
        }
        else {
            this.hasChanged = false;
        }
        if (this.contentBottom > this.anchorY + this.viewportHeight + GameState.bodyFont.getLineHeight()) {
            this.confirmed2 = true;
        }
        else {
            this.confirmed2 = false;
        }
        this.iconX = (canvasWidth - GameState.upArrow.getWidth()) / 2;
        this.iconY = this.anchorY - GameState.upArrow.getHeight();
        this.hintY = this.anchorY + this.viewportHeight + GameState.downArrow.getWidth() / 3;
        if (this.hasChanged) {
            if (!GameState.leftPressed) {
                GameState.upArrow.advance(GameState.frameDelta);
                GameState.upArrow.draw(graphics, this.iconX + GameState.upArrow.getWidth() / 2, this.iconY + GameState.upArrow.getHeight() / 2);
            }
            else {
                GameState.upArrowPressed.advance(GameState.frameDelta);
                GameState.upArrowPressed.draw(graphics, this.iconX + GameState.upArrow.getWidth() / 2, this.iconY + GameState.upArrow.getHeight() / 2);
            }
        }
        if (this.confirmed2) {
            if (!GameState.downPressed) {
                GameState.downArrow.advance(GameState.frameDelta);
                // The down arrow reuses upArrow's width and height for its offsets, so both arrows
                // share one column.
                GameState.downArrow.draw(graphics, this.iconX + GameState.upArrow.getWidth() / 2, this.hintY + GameState.upArrow.getHeight() / 2);
            }
            else {
                GameState.downArrowPressed.advance(GameState.frameDelta);
                GameState.downArrowPressed.draw(graphics, this.iconX + GameState.upArrow.getWidth() / 2, this.hintY + GameState.upArrow.getHeight() / 2);
            }
        }
        // leftPressed scrolls up and downPressed scrolls down. Both feed the same hold counters.
        if (GameState.leftPressed) {
            this.rightHold += GameState.frameDelta;
            // rightHold collects frame time, and every 200 units adds to the scroll step. Only n
            // is subtracted, not n * 200, so once the total reaches 200 it stays near it and
            // leftHold grows every frame. Example: a frameDelta of 50 reaches 200 on the fourth
            // frame, so n is 1 and rightHold drops to 199. The next frame gives 249 and n is 1
            // again.
            final int n34 = this.rightHold / 200;
            if (n34 > 0) {
                this.rightHold -= n34;
                this.leftHold += n34;
            }
            else {
                // Below the first 200 units the step falls back to the accelerator font's line
                // height, so a short press scrolls by that height plus 40.
                this.leftHold = GameState.accelerator.getLineHeight();
            }
        }
        else if (GameState.downPressed) {
            this.rightHold += GameState.frameDelta;
            final int n35 = this.rightHold / 200;
            if (n35 > 0) {
                this.rightHold -= n35;
                this.leftHold += n35;
            }
            else {
                this.leftHold = GameState.accelerator.getLineHeight();
            }
        }
        if (GameState.leftPressed && this.contentTop < this.anchorY) {
            this.contentTop += this.leftHold + 40;
        }
        // contentBottom was measured earlier in this call, so both scroll checks use this frame's
        // layout and the move shows on the next draw.
        if (GameState.downPressed && this.contentBottom > this.anchorY + this.viewportHeight) {
            this.contentTop -= this.leftHold + 40;
        }
        // Steps of leftHold + 40 can overshoot the top, and this clamp keeps the first line from
        // sliding below anchorY. Only the top is clamped: a downward step can leave contentBottom
        // up to one step above the viewport bottom.
        if (this.contentTop > this.anchorY) {
            this.contentTop = this.anchorY;
        }
    }

    /**
     * Draws the bottom bar and the items placed relative to it. headerY is stored here and read
     * later by drawScores.
     */
    public static void drawHeader(Graphics graphics) {
        final int screenHeight = GameState.screenHeight;
        final Frame frame = GameState.headerBar.getFrame(0);
        Object o = null;
        // The bar sits 20 px above the bottom edge. Example: screenHeight 320 and a 40 px frame
        // give headerY 260.
        GameState.headerY = screenHeight - frame.height - 20;
        GameState.headerBar.setFrame(0);
        GameState.headerBar.draw(graphics, 0, GameState.headerY);
        GameState.headerBar.setFrame(1);
        // The bar has three parts. Frame 0 is the left cap at x 0, and frame 1 is tiled from the
        // cap's end to the screen width. Frame 2 is drawn last at the right edge, so it covers any
        // partial tile.
        for (int n = GameState.headerBar.getSegmentWidth(0); n < screenWidth; n += GameState.headerBar.getSegmentWidth(1)) {
            GameState.headerBar.draw(graphics, n, GameState.headerY);
        }
        GameState.headerBar.setFrame(2);
        GameState.headerBar.draw(graphics, screenWidth - GameState.headerBar.getSegmentWidth(2), GameState.headerY);
        // footerLabel is advanced here, but drawScores draws it.
        GameState.footerLabel.advance(frameDelta);
        GameState.titleLabel.draw(graphics, (screenWidth - GameState.titleLabel.getWidth()) / 2, GameState.headerY - GameState.titleLabel.getHeight() + 8);
        if (GameState.currentScreen == 30) {
            // Example: a 20 px arrow gives leftArrowX 23 and rightArrowX screenWidth - 23, so the
            // two arrows mirror each other.
            GameState.leftArrowX = (GameState.leftArrow.getWidth() << 1) - 17;
            GameState.rightArrowX = screenWidth - (GameState.rightArrow.getWidth() << 1) + 17;
            GameState.arrowY = GameState.headerY - GameState.titleLabel.getHeight() / 3 + 5;
            GameState.leftArrow.draw(GameState.leftArrowX, GameState.arrowY);
            GameState.rightArrow.draw(GameState.rightArrowX, GameState.arrowY);
        }
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP. statusText holds the value left by the
        // last drawScores call.
        GameState.bodyFont.drawString(graphics, GameState.statusText, screenWidth / 2, GameState.headerY - GameState.titleLabel.getHeight() + 8, 17);
    }

    /**
     * focusIndex picks the sprite set (0, 1 or 2), and any other value draws nothing. type indexes
     * the set, and the last two arguments go to draw unchanged.
     */
    public static void drawIcon(Graphics gfx, int type, int index, int count) {
        switch (focusIndex) {
            case 0:
                GameState.fruitSprites[type].draw(gfx, index, count);
                break;
            case 1:
                GameState.iconsTheme1[type].draw(gfx, index, count);
                break;
            case 2:
                GameState.digitSprites[type].draw(gfx, index, count);
                break;
            default:
                break;
        }
    }

    /**
     * Each list has five names. Entry 4 is the same Device string in all three lists, and type 4
     * is also the label the ranking code never nudges.
     */
    private static void initNames() {
        GameState.fruitNames = new String[]{"Alex", "Betty", "Jeff", "Ron", Device.getString(72)};
        GameState.namesTheme1 = new String[]{"Cindy", "Emma", "Jeff", "Betty", Device.getString(72)};
        GameState.namesTheme2 = new String[]{"Ron", "Annie", "Jorge", "Alex", Device.getString(72)};
    }

    /**
     * Uses the same focusIndex choice as drawIcon. type must be 0 to 4, since each name list holds
     * five entries.
     */
    public static void drawName(Graphics graphics, int type, int index, int count) {
        switch (GameState.focusIndex) {
            case 0:
                GameState.hintFont.drawString(graphics, GameState.fruitNames[type], index, count, 0);
                break;
            case 1:
                GameState.hintFont.drawString(graphics, GameState.namesTheme1[type], index, count, 0);
                break;
            case 2:
                GameState.hintFont.drawString(graphics, GameState.namesTheme2[type], index, count, 0);
                break;
            default:
                break;
        }
    }

    /**
     * focusIndex 1 draws queueC and 2 draws queueB, matching computeRanksMode1 and
     * computeRanksMode2. Null entries are skipped. lastRowY ends as the y of the last non-null
     * label.
     */
    public static void drawScores(Graphics graphics) {
        switch (GameState.focusIndex) {
            case 0:
                for (int i = 0; i < GameState.fruitList.size(); ++i) {
                    Object o = null;
                    final AnimatedLabel animatedLabel;
                    if ((animatedLabel = (AnimatedLabel) GameState.fruitList.elementAt(i)) != null) {
                        animatedLabel.setStepSize(GameState.halfDelta);
                        animatedLabel.draw(graphics);
                        GameState.lastRowY = animatedLabel.y;
                    }
                }
                GameState.statusText = Device.getString(73);
                break;
            case 1:
                for (int j = 0; j < GameState.queueC.size(); ++j) {
                    Object o2 = null;
                    final AnimatedLabel animatedLabel2;
                    if ((animatedLabel2 = (AnimatedLabel) GameState.queueC.elementAt(j)) != null) {
                        animatedLabel2.setStepSize(GameState.halfDelta);
                        animatedLabel2.draw(graphics);
                        GameState.lastRowY = animatedLabel2.y;
                    }
                }
                GameState.statusText = Device.getString(75);
                break;
            case 2:
                for (int k = 0; k < GameState.queueB.size(); ++k) {
                    Object o3 = null;
                    final AnimatedLabel animatedLabel3;
                    if ((animatedLabel3 = (AnimatedLabel) GameState.queueB.elementAt(k)) != null) {
                        animatedLabel3.setStepSize(GameState.halfDelta);
                        animatedLabel3.draw(graphics);
                        GameState.lastRowY = animatedLabel3.y;
                    }
                }
                GameState.statusText = Device.getString(74);
                break;
            default:
                break;
        }
        final Graphics gfx = graphics;
        // Badges always use fruitList's size and fruitSlotX, whichever list was drawn, and sit 20
        // px above lastRowY. Frame l is the badge for slot l.
        for (int l = 0; l < GameState.fruitList.size(); ++l) {
            GameState.rankBadge.setFrame(l);
            GameState.rankBadge.draw(gfx, GameState.fruitSlotX[l], GameState.lastRowY - 20);
        }
        // Drawn 4 px lower than the title in drawHeader (12 against 8).
        GameState.footerLabel.draw(graphics, (GameState.screenWidth - GameState.titleLabel.getWidth()) / 2, GameState.headerY
                - GameState.titleLabel.getHeight() + 12);
    }

    /**
     * Reorders the labels in fruitList by value, highest at slot 0, by giving each label a target
     * x. It needs at least five labels, since element 4 is read, and fruitSlotX needs an entry for
     * each label. bestTimesMode0[0] and [1] get the 1-based slot matching element 4's x before and
     * after; if x matches no slot, the entry keeps its old value.
     */
    private static void computeRanksMode0() {
        final AnimatedLabel animatedLabel = (AnimatedLabel) GameState.fruitList.elementAt(4);
        for (int i = 0; i < GameState.fruitSlotX.length; ++i) {
            if (animatedLabel.x == GameState.fruitSlotX[i]) {
                GameState.bestTimesMode0[0] = i + 1;
            }
        }
        // nudge equal values apart so that every label gets its own slot
        for (int j = 0; j < GameState.fruitList.size(); ++j) {
            Object o = null;
            final AnimatedLabel animatedLabel2 = (AnimatedLabel) GameState.fruitList.elementAt(j);
            boolean b = true;
            while (b) {
                for (int k = 0; k < GameState.fruitList.size(); ++k) {
                    final AnimatedLabel animatedLabel3 = (AnimatedLabel) GameState.fruitList.elementAt(k);
                    b = false;
                    // Type 4 is never nudged, so it keeps its value and the others step by 5
                    // around it. This changes the live values, not copies. Example: with two
                    // labels at 30, the first one checked becomes 35.
                    if (animatedLabel2 != animatedLabel3 && animatedLabel2.value == animatedLabel3.value && animatedLabel2.type != 4) {
                        animatedLabel2.value += 5;
                        b = true;
                    }
                }
            }
        }
        // Copies are sorted so the live labels keep their order in the Vector. Only values are
        // swapped, so after sorting a copy's type and x no longer belong to its value.
        for (int l = 0; l < GameState.fruitList.size(); ++l) {
            Object o2 = null;
            final AnimatedLabel animatedLabel4 = (AnimatedLabel) GameState.fruitList.elementAt(l);
            final AnimatedLabel animatedLabel5 = new AnimatedLabel(animatedLabel4.type, animatedLabel4.x, animatedLabel4.y, animatedLabel4.prefix,
                    animatedLabel4.value);
            GameState.sortedScoresA.addElement(animatedLabel5);
        }
        // A descending exchange sort on value alone. Example: 10, 40, 25 becomes 40, 25, 10.
        for (int n = 0; n < GameState.sortedScoresA.size(); ++n) {
            Object o3 = null;
            int b2 = 0;
            final AnimatedLabel animatedLabel6 = (AnimatedLabel) GameState.sortedScoresA.elementAt(n);
            for (int n2 = n + 1; n2 < GameState.sortedScoresA.size(); ++n2) {
                final AnimatedLabel animatedLabel7 = (AnimatedLabel) GameState.sortedScoresA.elementAt(n2);
                if (animatedLabel6.value < animatedLabel7.value) {
                    final int value = animatedLabel6.value;
                    animatedLabel6.value = animatedLabel7.value;
                    animatedLabel7.value = value;
                }
            }
        }
        // A live label finds its rank by equal value, which relies on the nudge above having made
        // values distinct. On a tie the later rank wins.
        for (int n3 = 0; n3 < GameState.fruitList.size(); ++n3) {
            Object o4 = null;
            final AnimatedLabel animatedLabel8 = (AnimatedLabel) GameState.fruitList.elementAt(n3);
            for (int n4 = 0; n4 < GameState.sortedScoresA.size(); ++n4) {
                final AnimatedLabel animatedLabel9 = (AnimatedLabel) GameState.sortedScoresA.elementAt(n4);
                if (animatedLabel8.value == animatedLabel9.value) {
                    animatedLabel8.targetX = GameState.fruitSlotX[n4];
                    animatedLabel8.mode = 1;
                    animatedLabel8.remainingSteps = 0;
                }
            }
        }
        for (int n5 = 0; n5 < GameState.fruitSlotX.length; ++n5) {
            if (animatedLabel.x == GameState.fruitSlotX[n5]) {
                GameState.bestTimesMode0[1] = n5 + 1;
            }
        }
        // Cleared so the next call starts from an empty Vector. Leftover copies would shift every
        // rank index.
        GameState.sortedScoresA.removeAllElements();
    }

    /**
     * Same steps as computeRanksMode0, over queueC, with rankIdsMode1 as slot positions and
     * results in bestTimesMode1.
     */
    private static void computeRanksMode1() {
        final AnimatedLabel animatedLabel = (AnimatedLabel) GameState.queueC.elementAt(4);
        for (int i = 0; i < GameState.rankIdsMode1.length; ++i) {
            if (animatedLabel.x == GameState.rankIdsMode1[i]) {
                GameState.bestTimesMode1[0] = i + 1;
            }
        }
        for (int j = 0; j < GameState.queueC.size(); ++j) {
            Object o = null;
            final AnimatedLabel animatedLabel2 = (AnimatedLabel) GameState.queueC.elementAt(j);
            boolean b = true;
            while (b) {
                for (int k = 0; k < GameState.queueC.size(); ++k) {
                    final AnimatedLabel animatedLabel3 = (AnimatedLabel) GameState.queueC.elementAt(k);
                    b = false;
                    if (animatedLabel2 != animatedLabel3 && animatedLabel2.value == animatedLabel3.value && animatedLabel2.type != 4) {
                        animatedLabel2.value += 5;
                        b = true;
                    }
                }
            }
        }
        for (int l = 0; l < GameState.queueC.size(); ++l) {
            Object o2 = null;
            final AnimatedLabel animatedLabel4 = (AnimatedLabel) GameState.queueC.elementAt(l);
            final AnimatedLabel animatedLabel5 = new AnimatedLabel(animatedLabel4.type, animatedLabel4.x, animatedLabel4.y, animatedLabel4.prefix,
                    animatedLabel4.value);
            GameState.sortedScoresB.addElement(animatedLabel5);
        }
        for (int n = 0; n < GameState.sortedScoresB.size(); ++n) {
            Object o3 = null;
            int b2 = 0;
            final AnimatedLabel animatedLabel6 = (AnimatedLabel) GameState.sortedScoresB.elementAt(n);
            for (int n2 = n + 1; n2 < GameState.sortedScoresB.size(); ++n2) {
                final AnimatedLabel animatedLabel7 = (AnimatedLabel) GameState.sortedScoresB.elementAt(n2);
                if (animatedLabel6.value < animatedLabel7.value) {
                    final int value = animatedLabel6.value;
                    animatedLabel6.value = animatedLabel7.value;
                    animatedLabel7.value = value;
                }
            }
        }
        for (int n3 = 0; n3 < GameState.queueC.size(); ++n3) {
            Object o4 = null;
            final AnimatedLabel animatedLabel8 = (AnimatedLabel) GameState.queueC.elementAt(n3);
            for (int n4 = 0; n4 < GameState.sortedScoresB.size(); ++n4) {
                final AnimatedLabel animatedLabel9 = (AnimatedLabel) GameState.sortedScoresB.elementAt(n4);
                if (animatedLabel8.value == animatedLabel9.value) {
                    animatedLabel8.targetX = GameState.rankIdsMode1[n4];
                    animatedLabel8.mode = 1;
                    animatedLabel8.remainingSteps = 0;
                }
            }
        }
        for (int n5 = 0; n5 < GameState.rankIdsMode1.length; ++n5) {
            if (animatedLabel.x == GameState.rankIdsMode1[n5]) {
                GameState.bestTimesMode1[1] = n5 + 1;
            }
        }
        GameState.sortedScoresB.removeAllElements();
    }

    /**
     * Same steps as computeRanksMode0, over queueB, with rankIdsMode2 as slot positions and
     * results in bestTimesMode2.
     */
    private static void computeRanksMode2() {
        final AnimatedLabel animatedLabel = (AnimatedLabel) GameState.queueB.elementAt(4);
        for (int i = 0; i < GameState.rankIdsMode2.length; ++i) {
            if (animatedLabel.x == GameState.rankIdsMode2[i]) {
                GameState.bestTimesMode2[0] = i + 1;
            }
        }
        for (int j = 0; j < GameState.queueB.size(); ++j) {
            Object o = null;
            final AnimatedLabel animatedLabel2 = (AnimatedLabel) GameState.queueB.elementAt(j);
            boolean b = true;
            while (b) {
                for (int k = 0; k < GameState.queueB.size(); ++k) {
                    final AnimatedLabel animatedLabel3 = (AnimatedLabel) GameState.queueB.elementAt(k);
                    b = false;
                    if (animatedLabel2 != animatedLabel3 && animatedLabel2.value == animatedLabel3.value && animatedLabel2.type != 4) {
                        animatedLabel2.value += 5;
                        b = true;
                    }
                }
            }
        }
        for (int l = 0; l < GameState.queueB.size(); ++l) {
            Object o2 = null;
            final AnimatedLabel animatedLabel4 = (AnimatedLabel) GameState.queueB.elementAt(l);
            final AnimatedLabel animatedLabel5 = new AnimatedLabel(animatedLabel4.type, animatedLabel4.x, animatedLabel4.y, animatedLabel4.prefix,
                    animatedLabel4.value);
            GameState.sortedScoresC.addElement(animatedLabel5);
        }
        for (int n = 0; n < GameState.sortedScoresC.size(); ++n) {
            Object o3 = null;
            int b2 = 0;
            final AnimatedLabel animatedLabel6 = (AnimatedLabel) GameState.sortedScoresC.elementAt(n);
            for (int n2 = n + 1; n2 < GameState.sortedScoresC.size(); ++n2) {
                final AnimatedLabel animatedLabel7 = (AnimatedLabel) GameState.sortedScoresC.elementAt(n2);
                if (animatedLabel6.value < animatedLabel7.value) {
                    final int value = animatedLabel6.value;
                    animatedLabel6.value = animatedLabel7.value;
                    animatedLabel7.value = value;
                }
            }
        }
        for (int n3 = 0; n3 < GameState.queueB.size(); ++n3) {
            Object o4 = null;
            final AnimatedLabel animatedLabel8 = (AnimatedLabel) GameState.queueB.elementAt(n3);
            for (int n4 = 0; n4 < GameState.sortedScoresC.size(); ++n4) {
                final AnimatedLabel animatedLabel9 = (AnimatedLabel) GameState.sortedScoresC.elementAt(n4);
                if (animatedLabel8.value == animatedLabel9.value) {
                    animatedLabel8.targetX = GameState.rankIdsMode2[n4];
                    animatedLabel8.mode = 1;
                    animatedLabel8.remainingSteps = 0;
                }
            }
        }
        for (int n5 = 0; n5 < GameState.rankIdsMode2.length; ++n5) {
            if (animatedLabel.x == GameState.rankIdsMode2[n5]) {
                GameState.bestTimesMode2[1] = n5 + 1;
            }
        }
        GameState.sortedScoresC.removeAllElements();
    }

    /**
     * Same layout as drawTiledPanel, drawn with overlay into the device's ClipCanvas and without
     * the screen 30 rule.
     */
    public static boolean drawScrollingPanel(int x, int y, int w, int h) {
        final ClipCanvas canvas = Device.getCanvas();
        if (GameState.overlay != null) {
            GameState.overlay.setFrame(6);
            final int partHeight = GameState.overlay.getPartHeight();
            GameState.overlay.setFrame(0);
            final int partHeight2 = GameState.overlay.getPartHeight();
            if (w < GameState.overlay.getPartWidth() << 1 || h < partHeight2 << 1) {
                return false;
            }

            drawPanelRowTo(canvas, 0, x, y, w, GameState.overlay.getPartHeight());
            final int n = h - partHeight2 - partHeight;
            final int n2 = y + partHeight2;
            GameState.overlay.setFrame(3);
            final int partHeight3 = GameState.overlay.getPartHeight();
            for (int i = 0; i < n; i += partHeight3) {
                drawPanelRowTo(canvas, 3, x, n2 + i, w, (i + partHeight3 > n) ? (n - i) : partHeight3);
            }
            drawPanelRowTo(canvas, 6, x, y + (n + partHeight2), w, partHeight);
            canvas.setClip(0, 0, Device.getWidth(), Device.getHeight());
        }
        return true;
    }
    
    /**
     * Draws a nine-part panel from panelSprite: frames 0-2 form the top row, 3-5 the middle and
     * 6-8 the bottom. It returns false and draws nothing when w is under two part widths or h is
     * under twice the top height. It returns true with nothing drawn when panelSprite is null.
     */
    public static boolean drawTiledPanel(Graphics graphics, int x, int y, int w, int h) {
        GameMidlet.skipUpdate = true;
        if (GameState.panelSprite != null) {
            GameState.panelSprite.setFrame(6);
            final int partHeight = GameState.panelSprite.getPartHeight();
            GameState.panelSprite.setFrame(0);
            final int partHeight2 = GameState.panelSprite.getPartHeight();
            if (w < GameState.panelSprite.getPartWidth() << 1 || h < partHeight2 << 1) {
                return false;
            }
            
            drawPanelRow(graphics, 0, x, y, w, GameState.panelSprite.getPartHeight());
            final int n = h - partHeight2 - partHeight;
            final int n2 = y + partHeight2;
            GameState.panelSprite.setFrame(3);
            final int partHeight3 = GameState.panelSprite.getPartHeight();
            // Middle rows repeat from below the top row, and the last one is cut to fit. Example:
            // h 100, top and bottom 16 and middle 24 give n 68. Rows start at 0, 24 and 48, the
            // last is 20 high, and the bottom row starts at y + 84.
            for (int i = 0; i < n; i += partHeight3) {
                drawPanelRow(graphics, 3, x, n2 + i, w, (i + partHeight3 > n) ? (n - i) : partHeight3);
            }
            drawPanelRow(graphics, 6, x, y + (n + partHeight2), w, partHeight);
            // The clip goes back to the full device so later drawing is not cut to the last row.
            graphics.setClip(0, 0, Device.getWidth(), Device.getHeight());
        }
        return true;
    }
    
    /**
     * Draws one row starting at frame n. Frame n goes at the left, frame n + 2 at x + w, and frame
     * n + 1 is tiled between them. The tiles sit in a clip of w minus two left-part widths.
     * Example: w 100 and 12 px parts give a 76 px middle.
     */
    private static void drawPanelRow(Graphics graphics, int n, final int n2, final int n3, final int n4, final int n5) {
        GameState.panelSprite.setFrame(n);
        // On screen 30 only rows with n 0, 1 or 2 draw. Callers here pass 0, 3 and 6, so only the
        // top row appears and the other rows just set clips.
        if (currentScreen == 30) {
            final int partWidth = GameState.panelSprite.getPartWidth();
            final int n6 = n4 - (GameState.panelSprite.getPartWidth() << 1);
            graphics.setClip(n2, n3, n4, n5);
            if (n == 0 || n == 1 || n == 2) {
                GameState.panelSprite.draw(n2, n3);
            }
            GameState.panelSprite.setFrame(n + 2);
            if (n == 0 || n == 1 || n == 2) {
                GameState.panelSprite.draw(n2 + n4, n3);
            }
            final int n7 = n2 + partWidth;
            GameState.panelSprite.setFrame(n + 1);
            final int partWidth2 = GameState.panelSprite.getPartWidth();
            graphics.setClip(n7, n3, n6, n5);
            for (int i = 0; i < n6; i += partWidth2) {
                if (n == 0 || n == 1 || n == 2) {
                    GameState.panelSprite.draw(n7 + i, n3);
                }
            }
        }
        else {
            final int partWidth3 = GameState.panelSprite.getPartWidth();
            final int n8 = n4 - (GameState.panelSprite.getPartWidth() << 1);
            graphics.setClip(n2, n3, n4, n5);
            GameState.panelSprite.draw(n2, n3);
            GameState.panelSprite.setFrame(n + 2);
            GameState.panelSprite.draw(n2 + n4, n3);
            final int n9 = n2 + partWidth3;
            GameState.panelSprite.setFrame(n + 1);
            final int partWidth4 = GameState.panelSprite.getPartWidth();
            graphics.setClip(n9, n3, n8, n5);
            for (int j = 0; j < n8; j += partWidth4) {
                GameState.panelSprite.draw(n9 + j, n3);
            }
        }
    }

    private static void drawPanelRowTo(final ClipCanvas clipCanvas, final int n, final int n2, final int n3, final int n4, final int n5) {
        GameState.overlay.setFrame(n);
        final int partWidth = GameState.overlay.getPartWidth();
        final int n6 = n4 - (GameState.overlay.getPartWidth() << 1);
        clipCanvas.setClip(n2, n3, n4, n5);
        GameState.overlay.draw(n2, n3);
        GameState.overlay.setFrame(n + 2);
        GameState.overlay.draw(n2 + n4, n3);
        final int n7 = n2 + partWidth;
        GameState.overlay.setFrame(n + 1);
        final int partWidth2 = GameState.overlay.getPartWidth();
        clipCanvas.setClip(n7, n3, n6, n5);
        for (int i = 0; i < n6; i += partWidth2) {
            GameState.overlay.draw(n7 + i, n3);
        }
    }
    
}
