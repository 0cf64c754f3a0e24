import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Loads per-screen resources step by step and keeps shared fonts, sprites and best scores in
 * static fields.
 */
public final class GameState {

    private DCFun dcFun;
    private SoccerGame frameView;
    private MenuScreen titleScreen;
    private ScoreBoard boardLayer;
    private Sprite2 icon;
    private Sprite2 bottomSprite;
    private MenuItem inputHandler;
    public static int currentScreen;
    private int counter;
    private int selectedIndex = -1;
    private boolean initialized = false;
    private TrialController audioPlayer;
    private boolean canContinue2;
    public static BitmapFont bodyFont;
    private static BitmapFont titleFont;
    public static BitmapFont bodyFont2;
    public static BitmapFont accelerator;
    public static BitmapFont hintFont;
    private boolean animating;
    private int randomMinutes;
    public static boolean musicOn;
    private MenuItem cursor2;
    private static Sprite2[] effectSprites = new Sprite2[4];
    private Sprite2 arrowSprite;
    private Sprite2 cursorSprite;
    private Sprite2 page3Panel;
    private int headerHeight;
    private int contentHeight;

    // Wrapped help text, one array per section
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
    static int[] fadeFrames;
    public static Sprite2 cursor;
    public static Sprite2 tileSprite;
    private int boardTop;

    private static Sprite2 bgSpriteA;
    private static Sprite2 bgSpriteB;
    private static Sprite2 bgSpriteC;
    private static Sprite2 bgSpriteD;
    private static Sprite2 bgSpriteE;
    private static Sprite2 bgSpriteF;
    private static Sprite2 bgSpriteG;
    private static Sprite2 bgSpriteH;
    private static Sprite2 bgSpriteI;
    private static boolean bonusPending;
    private Sprite2[] buttons = new Sprite2[3];
    private Sprite2[] activeSprites = new Sprite2[3];
    private Sprite2 backSprite;
    private Sprite2 panelSprite2;
    private int[][] slotPositions = new int[3][2];
    private int[][] slotCoords = new int[3][2];
    private Sprite2 blinkTimer;
    private Sprite2 coinShadowSprite;
    private Sprite2 bubbleSprite;
    private Sprite2 introTimer;
    private Sprite2 closeSprite;
    private int frameX;
    private int frameY;
    private int targetX;
    private int targetY;
    private boolean introRunning;
    private boolean hasButtons;
    private int resultX;
    private int resultY;
    private int headerOffset;
    public static int tieBest;
    public static int easyBest;
    public static int normalBest;
    public static int hardBest;
    public static int bestRecord;
    private static Vector fruitList;
    private static Vector queueB;
    private static Vector queueC;
    public static int dayBonusCoins;
    public static boolean bonusUnlockedA;
    public static boolean bonusUnlockedB;
    public static boolean bonusUnlockedC;
    public static boolean bonusUnlockedE;
    private static boolean hasExtra;
    private String labelNormal;
    private String labelHard;
    private String labelEasy;
    public static Sprite2 leftArrow;
    public static Sprite2 rightArrow;
    private static Sprite2 upArrow;
    private static Sprite2 downArrow;
    private static Sprite2 upArrowPressed;
    private static Sprite2 downArrowPressed;
    private static Sprite2 barLeft;
    private static Sprite2 barLeftCap;
    private static Sprite2 barMiddle;
    private static Sprite2 barRightCap;
    private String titleText;
    private String subtitleText;
    private static int[] groupSizes;
    private static Sprite2[] menuCursors;
    static Sprite2 headerSprite;
    private String titleLabel2;
    private static int[] groupX;
    private static int[] itemYs;
    private int[] itemTextY = new int[5];
    private static int[][][] groupCoords;
    private Sprite2 footerSprite;
    private Sprite2 cursorMarker;
    private StringBuffer fruitText = new StringBuffer();
    private StringBuffer nameBufferTwo = new StringBuffer();
    private StringBuffer nameBufferThree = new StringBuffer();
    private int dragSlot = -1;
    private static int screenWidth;
    private static Sprite2 headerBar;
    private static Sprite2 titleLabel;
    private static Sprite2 footerLabel;
    private static String statusText;
    static int gameMode;
    private static int canvasHeight;
    public static Sprite2 overlay;
    private static Sprite2 panelSprite;

    /** Returns the text for the given key; an empty string yields null. */
    public final String textFor(int kind, int key, int mode) {
        // Kind 0 in mode 0 skips the string lookup entirely. Kind 1 in mode 0 reads key 18 instead
        // once initialized is set.
        switch (kind) {
            case 0:
                if (mode == 0) return audioPlayer.getLabel();
                break;
            case 1:
                if (mode == 0 && initialized) key = 18;
                break;
        }
        String s = Device.getString(key);
        // A null from the lookup stays null.
        return (s != null && s.length() == 0) ? null : s;
    }

    public static void notifyCommand(int command, MenuItem menu, int mode) {
        // Only mode 1 acts. Commands 3, 4 and 5 show the menu with the same fonts, and every other
        // command does nothing.
        if (mode == 0) return;
        if (mode == 1) {
            switch (command) {
                case 3:
                    menu.show(null, accelerator, bodyFont2);
                    break;
                case 4:
                    menu.show(null, accelerator, bodyFont2);
                    break;
                case 5:
                    menu.show(null, accelerator, bodyFont2);
                    break;
            }
        }
    }

    public static boolean isAvailable(int kind) {
        switch (kind) {
            case 5:
                // Kind 5 is available unless there is exactly one level code, so zero codes also
                // count as available. All other kinds are always available.
                return Device.getLevelCodes().length != 1;
        }
        return true;
    }

    public static boolean eitherIsOne(int a, int b) {
        return b == 1 || a == 1;
    }

    /**
     * Screens without a case, such as 1 and 7, map to 0, and so do screen 5 and screen 0 once it
     * is animating.
     */
    public final int screenCode(int screen) {
        switch (screen) {
            case 0:
                return animating ? 0 : 5;
            case 2:
                return 5;
            case 3:
                return 3;
            case 4:
                return 20;
            case 5:
                return 0;
            case 6:
                return 6;
            case 8:
                return 7;
            case 9:
                return 4;
            default:
                return 0;
        }
    }

    /** Loads the resources of one step of the given screen. */
    public final void onScreenEvent(int screen, int step) {
        // On screen 0, buildMenus and initPalette run on every step, before the step itself is
        // handled.
        switch (screen) {
            case 0:
                DCFun.buildMenus();
                initPalette();
                switch (step) {
                    case 0: {
                        // Step 0 of screen 0 loads its resources once. Later calls skip them
                        // because animating is already true.
                        if (!animating) {
                            effectSprites[0] = new Sprite2(1376261);
                            effectSprites[1] = new Sprite2(1376260);
                            effectSprites[2] = new Sprite2(1376259);
                            effectSprites[3] = new Sprite2(983043);
                            // Fall back to the plain font if the bitmap font cannot be loaded
                            titleFont = bodyFont2;
                            Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                            try {
                                titleFont = new BitmapFont(Device.getResource(131072), Device.getImageResource(196608),
                                        font, 16711680, 0);
                            } catch (IOException e) {
                            }
                            leftArrow = new Sprite2(983051);
                            rightArrow = new Sprite2(983053);
                            new Sprite2(983052);
                            new Sprite2(983054);
                            upArrow = new Sprite2(983045);
                            upArrowPressed = new Sprite2(983047);
                            downArrowPressed = new Sprite2(983050);
                            cursor = new Sprite2(1179654);
                            tileSprite = new Sprite2(1245201);
                            // animating is set only after every step-0 load has succeeded. If a
                            // constructor throws first, the next call retries the whole step. The
                            // flag also switches screenCode(0) from 5 to 0.
                            animating = true;
                            initNames();
                        }
                        return;
                    }
                    case 1: {
                        // headerBar must exist before the loops below read its height. fruitList,
                        // queueC and queueB must be non-null, while null entries in them are
                        // skipped.
                        headerBar = new Sprite2(1114117);
                        // Align the queued labels to the bar at the bottom of the screen
                        for (int i = 0; i < fruitList.size(); i++) {
                            AnimatedLabel fi = (AnimatedLabel) fruitList.elementAt(i);
                            if (fi != null) {
                                // With canvasHeight 320, a bar height of 40 and a frame 1 height
                                // of 12, the label y is 292.
                                fi.y = canvasHeight - headerBar.getHeight() + headerBar.getFrame(1).height;
                            }
                        }
                        // statusText is overwritten a few lines on, so only the last string read
                        // survives this step.
                        statusText = Device.getString(73);
                        for (int i = 0; i < queueC.size(); i++) {
                            AnimatedLabel fi = (AnimatedLabel) queueC.elementAt(i);
                            if (fi != null) {
                                fi.y = canvasHeight - headerBar.getHeight() + headerBar.getFrame(1).height;
                            }
                        }
                        statusText = Device.getString(75);
                        for (int i = 0; i < queueB.size(); i++) {
                            AnimatedLabel fi = (AnimatedLabel) queueB.elementAt(i);
                            if (fi != null) {
                                fi.y = canvasHeight - headerBar.getHeight() + headerBar.getFrame(1).height;
                            }
                        }
                        titleLabel = new Sprite2(1114160);
                        footerLabel = new Sprite2(1114125);
                        return;
                    }
                    case 2: {
                        bgSpriteA = new Sprite2(1179675);
                        new Sprite2(1179668);
                        new Sprite2(1179671);
                        bgSpriteB = new Sprite2(1179666);
                        bgSpriteC = new Sprite2(1179667);
                        bgSpriteD = new Sprite2(1179670);
                        bgSpriteE = new Sprite2(1179669);
                        bgSpriteF = new Sprite2(1179662);
                        bgSpriteG = new Sprite2(1179665);
                        bgSpriteH = new Sprite2(1179664);
                        bgSpriteI = new Sprite2(1179663);
                        panelSprite = new Sprite2(1310755);
                        return;
                    }
                    case 3: {
                        cursorMarker = new Sprite2(1114119);
                        titleLabel2 = Device.getString(20);
                        fruitText.delete(0, fruitText.length());
                        fruitText.append(easyBest);
                        nameBufferThree.delete(0, nameBufferThree.length());
                        nameBufferThree.append(hardBest);
                        nameBufferTwo.delete(0, nameBufferTwo.length());
                        nameBufferTwo.append(normalBest);
                        footerSprite = new Sprite2(-1);
                        new Sprite2(-1);
                        if (currentScreen == 0) {
                            Device.getScreenWidth();
                            Device.getScreenHeight();
                        } else {
                            Device.getScreenWidth();
                            Device.getScreenHeight();
                        }
                        // An existing headerSprite, for example one from initSprites, is reused.
                        // Its frame is reset to 0 either way.
                        if (headerSprite == null) {
                            headerSprite = new Sprite2(1114127);
                        }
                        headerSprite.setFrame(0);
                        // Menu layout: item count per group, then the position of each item
                        groupSizes[0] = 3;
                        groupSizes[1] = 3;
                        groupSizes[2] = 4;
                        groupSizes[3] = 2;
                        groupSizes[4] = 5;
                        groupX[0] = headerSprite.getFrameWidth(0) / 2;
                        groupX[1] = headerSprite.getFrameWidth(0) / 2;
                        groupX[2] = headerSprite.getFrameWidth(0) / 2;
                        groupX[3] = headerSprite.getFrameWidth(0) / 2;
                        groupX[4] = headerSprite.getFrameWidth(0) / 2;
                        itemYs[0] = -25;
                        itemYs[1] = -25;
                        itemYs[2] = -25;
                        itemYs[3] = -25;
                        itemYs[4] = -25;
                        // This centres the body font inside header frame 2. For example, itemYs
                        // -25, offsetY 10, a frame height of 30 and a font height of 14 give -25 +
                        // 10 + 8 = -7.
                        itemTextY[0] = itemYs[0] + headerSprite.getFrame(2).offsetY + (headerSprite.getFrame(2).height - bodyFont.getHeight()) / 2;
                        itemTextY[1] = itemYs[1] + headerSprite.getFrame(2).offsetY + (headerSprite.getFrame(2).height - bodyFont.getHeight()) / 2;
                        itemTextY[2] = itemYs[2] + headerSprite.getFrame(2).offsetY + (headerSprite.getFrame(2).height - bodyFont.getHeight()) / 2;
                        itemTextY[3] = itemYs[3] + headerSprite.getFrame(2).offsetY + (headerSprite.getFrame(2).height - bodyFont.getHeight()) / 2;
                        itemTextY[4] = itemYs[4] + headerSprite.getFrame(2).offsetY + (headerSprite.getFrame(2).height - bodyFont.getHeight()) / 2;
                        menuCursors[0] = new Sprite2(1179680);
                        menuCursors[1] = new Sprite2(1179680);
                        menuCursors[2] = new Sprite2(1179680);
                        menuCursors[3] = new Sprite2(1179680);
                        menuCursors[4] = new Sprite2(1179680);
                        menuCursors[5] = new Sprite2(1179680);
                        // Every item is centred horizontally on the first cursor's width. With
                        // screenWidth 240 and a width of 100, x is 70.
                        groupCoords[0][0][0] = (screenWidth - menuCursors[0].getWidth()) / 2;
                        groupCoords[0][1][0] = (screenWidth - menuCursors[0].getWidth()) / 2;
                        groupCoords[0][2][0] = (screenWidth - menuCursors[0].getWidth()) / 2;
                        groupCoords[1][0][0] = (screenWidth - menuCursors[0].getWidth()) / 2;
                        groupCoords[1][1][0] = (screenWidth - menuCursors[0].getWidth()) / 2;
                        groupCoords[1][2][0] = (screenWidth - menuCursors[0].getWidth()) / 2;
                        groupCoords[2][0][0] = (screenWidth - menuCursors[0].getWidth()) / 2;
                        groupCoords[2][1][0] = (screenWidth - menuCursors[0].getWidth()) / 2;
                        groupCoords[2][2][0] = (screenWidth - menuCursors[0].getWidth()) / 2;
                        groupCoords[2][3][0] = (screenWidth - menuCursors[0].getWidth()) / 2;
                        groupCoords[3][0][0] = (screenWidth - menuCursors[0].getWidth()) / 2;
                        groupCoords[3][1][0] = (screenWidth - menuCursors[0].getWidth()) / 2;
                        groupCoords[4][0][0] = (screenWidth - menuCursors[0].getWidth()) / 2;
                        groupCoords[4][1][0] = (screenWidth - menuCursors[0].getWidth()) / 2;
                        groupCoords[4][2][0] = (screenWidth - menuCursors[0].getWidth()) / 2;
                        groupCoords[4][3][0] = (screenWidth - menuCursors[0].getWidth()) / 2;
                        groupCoords[4][4][0] = (screenWidth - menuCursors[0].getWidth()) / 2;
                        // The first row sits 5 pixels below header frame 1. Each later row adds
                        // frame step 4 minus 2. For example, itemYs -25 and a height of 40 give
                        // 20, and a step of 24 then gives 42 and 64.
                        groupCoords[0][0][1] = itemYs[0] + headerSprite.getFrame(1).height + 5;
                        groupCoords[0][1][1] = groupCoords[0][0][1] + menuCursors[1].getFrameStep(4) - 2;
                        groupCoords[0][2][1] = groupCoords[0][1][1] + menuCursors[1].getFrameStep(4) - 2;
                        groupCoords[1][0][1] = itemYs[1] + headerSprite.getFrame(1).height + 5;
                        groupCoords[1][1][1] = groupCoords[1][0][1] + menuCursors[1].getFrameStep(4) - 2;
                        groupCoords[1][2][1] = groupCoords[1][1][1] + menuCursors[1].getFrameStep(4) - 2;
                        groupCoords[2][0][1] = itemYs[2] + headerSprite.getFrame(1).height + 5;
                        groupCoords[2][1][1] = groupCoords[2][0][1] + menuCursors[1].getFrameStep(4) - 2;
                        groupCoords[2][2][1] = groupCoords[2][1][1] + menuCursors[1].getFrameStep(4) - 2;
                        groupCoords[2][3][1] = groupCoords[2][2][1] + menuCursors[1].getFrameStep(4) - 2;
                        groupCoords[3][0][1] = itemYs[3] + headerSprite.getFrame(1).height + 5;
                        groupCoords[3][1][1] = groupCoords[3][0][1] + menuCursors[1].getFrameStep(4) - 2;
                        groupCoords[4][0][1] = itemYs[4] + headerSprite.getFrame(1).height + 5;
                        groupCoords[4][1][1] = groupCoords[4][0][1] + menuCursors[1].getFrameStep(4) - 2;
                        groupCoords[4][2][1] = groupCoords[4][1][1] + menuCursors[1].getFrameStep(4) - 2;
                        groupCoords[4][3][1] = groupCoords[4][2][1] + menuCursors[1].getFrameStep(4) - 2;
                        groupCoords[4][4][1] = groupCoords[4][3][1] + menuCursors[1].getFrameStep(4) - 2;
                        // initSprites builds a fresh headerSprite. The layout above was already
                        // measured from the earlier instance, and the new one keeps its own frame
                        // instead of the setFrame(0) applied above.
                        loadStrings();
                        initPalette();
                        if (!hasExtra) initSprites();
                        labelNormal = Device.getString(52);
                        labelEasy = Device.getString(53);
                        labelHard = Device.getString(54);
                        return;
                    }
                    case 4: {
                        arrowSprite = new Sprite2(1310721);
                        cursorSprite = new Sprite2(1310722);
                        page3Panel = new Sprite2(1310723);
                        new Sprite2(-1);
                        new Sprite2(-1);
                        Device.getScreenHeight();
                        // headerSprite must already exist, created by step 3 or by initSprites.
                        // contentHeight is whatever remains of the screen below the header.
                        headerHeight = headerSprite.getHeight();
                        contentHeight = Device.getScreenHeight() - headerHeight;
                        // Wrapping leaves a margin as wide as "SS" in the body font. For example,
                        // a 240-pixel screen and a 14-pixel "SS" wrap at 226.
                        int padding = bodyFont.getStringWidth("SS");
                        page1HeaderLines = MenuItem.wrapText(Device.getString(117), bodyFont,
                                Device.getScreenWidth() - padding);
                        hintTexts = MenuItem.wrapText(Device.getString(118), bodyFont,
                                Device.getScreenWidth() - padding);
                        hintTexts2 = MenuItem.wrapText(Device.getString(65537), bodyFont,
                                Device.getScreenWidth() - padding);
                        hints = MenuItem.wrapText(Device.getString(65538), bodyFont,
                                Device.getScreenWidth() - padding);
                        labelsD = MenuItem.wrapText(Device.getString(120), bodyFont,
                                Device.getScreenWidth() - padding);
                        helpTexts = MenuItem.wrapText(Device.getString(122), bodyFont,
                                Device.getScreenWidth() - padding);
                        labelsF = MenuItem.wrapText(Device.getString(121), bodyFont,
                                Device.getScreenWidth() - padding);
                        page3ThirdLines = MenuItem.wrapText(Device.getString(123), bodyFont,
                                Device.getScreenWidth() - padding);
                        break;
                    }
                }
                return;
            case 2:
            case 5:
                // Screens 2 and 5 hand every step to the frame view.
                frameView.enterState(step);
                return;
            case 3:
                // Screens are built only on step 0, and only when canContinue2 is set.
                if (step == 0 && canContinue2) {
                    audioPlayer.buildScreens();
                }
                if (step != 1 && step == 2) {
                    return;
                }
                break;
            case 4:
                if (step == 0) {
                    icon = new Sprite2(983041);
                    return;
                }
                if (step == 1) {
                    // With selectedIndex still at -1, or any value outside 0 to 5, no sprite is
                    // loaded and bottomSprite keeps its previous value. Indexes 0 to 2 share one
                    // sprite.
                    switch (selectedIndex) {
                        case 0:
                            bottomSprite = new Sprite2(983042);
                            return;
                        case 1:
                            bottomSprite = new Sprite2(983042);
                            return;
                        case 2:
                            bottomSprite = new Sprite2(983042);
                            return;
                        case 3:
                            bottomSprite = new Sprite2(1376265);
                            return;
                        case 4:
                            bottomSprite = new Sprite2(1376267);
                            return;
                        case 5:
                            bottomSprite = new Sprite2(1376266);
                            break;
                    }
                    return;
                }
                if (step == 2) {
                    return;
                }
                break;
            case 6:
                titleScreen.initState(step);
                return;
            case 8:
                switch (step) {
                    case 0: {
                        // Any other gameMode leaves the previous level in place.
                        switch (gameMode) {
                            case 0: boardLayer.level = easyBest; break;
                            case 1: boardLayer.level = normalBest; break;
                            case 2: boardLayer.level = hardBest; break;
                        }
                        boardLayer.layoutX = -25;
                        // With a width of 240, titleY is 14.
                        boardLayer.titleY = boardLayer.width / 10 - 10;
                        boardLayer.titleSpeed = 15;
                        return;
                    }
                    case 1: {
                        boardLayer.labelText = Device.getString(65547);
                        ScoreBoard.score = dayBonusCoins;
                        ScoreBoard.scoreText = "" + ScoreBoard.score;
                        // textY builds on layoutX from step 0, so step 0 must run before this
                        // step. With a frame 1 height of 40 and layoutX -25, textY is 0.
                        boardLayer.textY = headerSprite.getFrame(1).height + boardLayer.layoutX - 15;
                        return;
                    }
                    case 2: {
                        ScoreBoard.sprites = new Sprite2(1245200);
                        ScoreBoard.frameSprite = new Sprite2(1245200);
                        ScoreBoard.emptySprite = new Sprite2(-1);
                        boardLayer.textX = (boardLayer.width - ScoreBoard.sprites.getWidth()) / 2;
                        // textY2 builds on textY from step 1, so step 1 must run before this step.
                        boardLayer.textY2 = boardLayer.textY + accelerator.getHeight();
                        return;
                    }
                    case 4: {
                        boardLayer.soundOn = false;
                        boardLayer.showBonus = false;
                        boardLayer.bonusFlag = false;
                        boardLayer.mode = 21;
                        // The three label sets, and the three value sets below, share their first
                        // four entries and differ only in the last one or two.
                        boardLayer.labelsBase = new String[] {
                            Device.getString(65551), Device.getString(65555),
                            Device.getString(65553), Device.getString(65559),
                            Device.getString(65561), Device.getString(65557) };
                        boardLayer.labelsAlt = new String[] {
                            Device.getString(65551), Device.getString(65555),
                            Device.getString(65553), Device.getString(65559),
                            Device.getString(65561), Device.getString(65563) };
                        boardLayer.labelsExtra = new String[] {
                            Device.getString(65551), Device.getString(65555),
                            Device.getString(65553), Device.getString(65559),
                            Device.getString(65567), Device.getString(65565) };
                        boardLayer.valueLabelsBase = new String[] {
                            Device.getString(65552), Device.getString(65556),
                            Device.getString(65554), Device.getString(65560),
                            Device.getString(65562), Device.getString(65558) };
                        boardLayer.valueLabelsAlt = new String[] {
                            Device.getString(65552), Device.getString(65556),
                            Device.getString(65554), Device.getString(65560),
                            Device.getString(65562), Device.getString(65564) };
                        boardLayer.valueLabelsExtra = new String[] {
                            Device.getString(65552), Device.getString(65556),
                            Device.getString(65554), Device.getString(65560),
                            Device.getString(65568), Device.getString(65566) };
                        // Below level 15, slot 5 of all three value sets gets the same string.
                        // This has to happen after the arrays are built and before refreshLabels
                        // reads them.
                        if (boardLayer.level < 15) {
                            boardLayer.valueLabelsBase[5] = Device.getString(65549);
                            boardLayer.valueLabelsAlt[5] = Device.getString(65549);
                            boardLayer.valueLabelsExtra[5] = Device.getString(65549);
                        }
                        boardLayer.refreshLabels();
                        ScoreBoard.resetState();
                        return;
                    }
                    case 5: {
                        boardLayer.sprite = new Sprite2(-1);
                        boardLayer.sprite2 = new Sprite2(-1);
                        boardLayer.modeText = Device.getString(63);
                        // labelsOut needs at least 5 entries and valuesOut at least 6.
                        boardLayer.labelsOut[0] = GameConfig.scoreSteps[0] + boardLayer.modeText;
                        boardLayer.labelsOut[1] = GameConfig.scoreSteps[1] + boardLayer.modeText;
                        boardLayer.labelsOut[2] = GameConfig.scoreSteps[2] + boardLayer.modeText;
                        boardLayer.labelsOut[3] = GameConfig.scoreSteps[3] + boardLayer.modeText;
                        boardLayer.labelsOut[4] = GameConfig.scoreSteps[4] + boardLayer.modeText;
                        boardLayer.valuesOut[0] = "" + ScoreBoard.levelTable[0];
                        boardLayer.valuesOut[1] = "" + ScoreBoard.levelTable[1];
                        boardLayer.valuesOut[2] = "" + ScoreBoard.levelTable[2];
                        boardLayer.valuesOut[3] = "" + ScoreBoard.levelTable[3];
                        boardLayer.valuesOut[4] = "" + ScoreBoard.levelTable[4];
                        boardLayer.valuesOut[5] = "" + ScoreBoard.levelTable[5];
                        boardLayer.footerLines = MenuItem.wrapText(Device.getString(65545), bodyFont, Device.getScreenWidth() - 10);
                        return;
                    }
                    case 6: {
                        boardLayer.labelA = new Sprite2(-1);
                        boardLayer.labelB = new Sprite2(-1);
                        Device.getScreenWidth();
                        // Step 4 clears bonusFlag, so it must run before this step or the pending
                        // bonus is lost again.
                        if (bonusPending) {
                            boardLayer.bonusFlag = true;
                            bodyFont.getHeight();
                        }
                        boardLayer.fading = true;
                        boardLayer.targetY = -1;
                        break;
                    }
                }
                return;
            case 9:
                switch (step) {
                    case 0: {
                        initSprites();
                        titleText = Device.getString(88);
                        subtitleText = Device.getString(89);
                        return;
                    }
                    case 1: {
                        buttons[0] = new Sprite2(1179691);
                        buttons[1] = new Sprite2(1179691);
                        buttons[2] = new Sprite2(1179691);
                        activeSprites[0] = new Sprite2(1179681);
                        activeSprites[1] = new Sprite2(1179681);
                        activeSprites[2] = new Sprite2(1179681);
                        backSprite = new Sprite2(1179690);
                        bubbleSprite = new Sprite2(1245198);
                        introTimer = new Sprite2(1245199);
                        closeSprite = new Sprite2(1245195);
                        // Intro, close and back sprites are each centred horizontally. All three
                        // sit two font heights below header frame 0, so offsetY 20 and a font
                        // height of 14 give 48.
                        targetX = (screenWidth - introTimer.getWidth()) / 2;
                        targetY = headerSprite.getFrame(0).offsetY + (bodyFont.getHeight() << 1);
                        frameX = (screenWidth - closeSprite.getWidth()) / 2;
                        frameY = headerSprite.getFrame(0).offsetY + (bodyFont.getHeight() << 1);
                        resultX = (screenWidth - backSprite.getWidth()) / 2;
                        resultY = headerSprite.getFrame(0).offsetY + (bodyFont.getHeight() << 1);
                        introRunning = false;
                        hasButtons = false;
                        return;
                    }
                    case 2: {
                        // Three buttons in a row, 22 pixels apart, above the bottom bar
                        int startX = (screenWidth - buttons[0].getWidth() * 3 - 45) / 2;
                        // The row depends on barLeftCap, which is created by initSprites in step 0
                        // of this screen, and on activeSprites from step 1, so steps 0 and 1 must
                        // run before this one. For example, canvasHeight 320, cap frame 1 height
                        // 20 and button height 30 give rowY 260.
                        int rowY = canvasHeight - barLeftCap.getFrame(1).height - activeSprites[0].getHeight() - 10;
                        // slotPositions and slotCoords start out identical for every slot.
                        slotPositions[0][0] = startX;
                        slotPositions[0][1] = rowY;
                        slotCoords[0][0] = startX;
                        slotCoords[0][1] = rowY;
                        int secondX = startX + (buttons[0].getWidth() + 22);
                        slotPositions[1][0] = secondX;
                        slotPositions[1][1] = rowY;
                        slotCoords[1][0] = secondX;
                        slotCoords[1][1] = rowY;
                        int thirdX = secondX + (buttons[0].getWidth() + 22);
                        slotPositions[2][0] = thirdX;
                        slotPositions[2][1] = rowY;
                        slotCoords[2][0] = thirdX;
                        slotCoords[2][1] = rowY;
                        return;
                    }
                    case 3: {
                        overlay = new Sprite2(983075);
                        headerOffset = overlay.getFrame(1).height;
                        blinkTimer = new Sprite2(-1);
                        coinShadowSprite = new Sprite2(-1);
                        panelSprite2 = new Sprite2(1310757);
                        // -1 is the same value dragSlot starts with, so no slot is held.
                        dragSlot = -1;
                        return;
                    }
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Each call builds new sprite instances and replaces headerSprite. It is called from step 3 of
     * screen 0, unless hasExtra is set, and from step 0 of screen 9.
     */
    private static void initSprites() {
        barLeft = new Sprite2(1179697);
        new Sprite2(1376262);
        new Sprite2(1245184);
        barLeftCap = new Sprite2(1179696);
        barMiddle = new Sprite2(1179695);
        barRightCap = new Sprite2(1179694);
        downArrow = new Sprite2(983048);
        headerSprite = new Sprite2(1114127);
    }
}
