import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds menu and screen state, routes keys by screen id, and paints the menu, message and board
 * screens.
 */
public final class GameState {
    private DCFun dcFun;
    private SoccerGame frameView;
    private MenuScreen titleScreen;
    private ScoreBoard boardLayer;
    private Sprite2 icon;
    
    private boolean pendingBack;
    private boolean exitRequested;
    
    private MenuItem inputHandler;
    public static int currentScreen;
    
    private boolean hasNext;
    private boolean confirmed;
    
    private int counter;
    private int selectedIndex = -1;
    
    // Key codes that unlock the cheat popup when typed in order on the main screen.
    private static final int[] cheatSequence = { 52, 55, 51, 51, 54 };
    private int[] keyHistory;
    private int elapsed;
    
    private MenuItem effect;
    private int countdown;
    private boolean initialized = false;
    
    private TrialController audioPlayer;
    private boolean canContinue2;
    
    public static BitmapFont bodyFont;
    private static BitmapFont titleFont;
    
    public static BitmapFont bodyFont2;
    public static BitmapFont accelerator;
    
    public static BitmapFont hintFont;
    
    private int lastState = -1;
    
    private static int focusIndex;
    
    private int randomMinutes;
    
    public static boolean musicOn;
    
    public static int frameDelta;
    private static int idleTicks;
    
    
    private boolean dragging = false;
    private MenuItem cursor2;
    private int focusIndex2;
    
    private static Sprite2[] effectSprites = new Sprite2[4];
    
    private int leftHold;
    private int rightHold;
    
    private String[] hintTexts;
    
    private String[] hintTexts2;
    private String[] hints;
    private String[] labelsD;
    private String[] helpTexts;
    private boolean confirmed2;
    private boolean hasChanged;
    private static Sprite2 bar;
    
    static int[] fadeFrames;
    public static Sprite2 cursor;
    private int bounceOffset = 0;
    private int boardTop;
    private boolean bouncingDown = true;
    private int elapsed2 = 0;
    private int bounceVelocity;
    
    private static boolean forceRefresh;
    private static Sprite2 bgSpriteA;
    private static Sprite2 bgSpriteB;
    private static Sprite2 bgSpriteC;
    private static Sprite2 bgSpriteD;
    private static Sprite2 bgSpriteE;
    private static Sprite2 bgSpriteF;
    private static Sprite2 bgSpriteG;
    private static Sprite2 bgSpriteH;
    private static Sprite2 bgSpriteI;
    
    static boolean highRes;
    
    private static boolean bonusPending;
    private Sprite2[] buttons = new Sprite2[3];
    private Sprite2 blinkTimer;
    
    private boolean confirmPressed;
    private boolean hasButtons;
    private int headerOffset;
    
    private boolean gameStarted;
    private static boolean leftHintVisible;
    
    public static boolean gameStarted2;
    public static int dayBonusCoins;
    public static boolean bonusUnlockedB;
    public static boolean dayBonusClaimed;
    
    private static boolean hasExtra;
    
    private static boolean refreshFlag;
    public static boolean modalOpen;
    
   
    private String baseTitle;
    
    private static boolean scoreDirty;
    private static String helpText;
    private static String footerText;
    private static boolean leftPressed;
    private static boolean downPressed;
    
    private int activeSlot = 0;
    public static int currentPage;
    private static int[] groupSizes;
    
    static Sprite2 headerSprite;
    
    private String titleLabel2;
    private int[] groupSelection = new int[5];
    private boolean[] groupActive = new boolean[5];
    private boolean[][] groupChecked = new boolean[5][maxGroupItems];
    private String[][] groupNames = new String[5][maxGroupItems];
    private static int[] groupX;
    private int groupCount;
    private static int[][][] groupCoords;
    private boolean backPressed;
    private int cursorX;
    private int cursorY;
    private boolean actionQueued;
    private int dragSlot = -1;
    private static int screenWidth;
    private int accumulatedTime;
    private static int canvasWidth;
    private static int canvasHeight;
    
    public static Sprite2 overlay;
    
    private void showMessage(final String messageText, final int screenId, final int yOffset) {
        // Any earlier message box is released before a new one is built, so only one exists at a
        // time.
        if (cursor2 != null) {
            cursor2.release();
            cursor2 = null;
        }
        boardTop = screenWidth;
        bounceOffset = 0;
        accumulatedTime = 0;
        cursor2 = new MenuItem();
        cursor2.init(1, 1, 3);
        cursor2.setStyle(2);
        cursor2.addItem(0, 1, messageText, (Sprite2) null, 0);
        cursor2.setAttribute(2, 0);
        cursor2.setAttribute(7, 1);
        // Message widths indexed by screenId: 8/10, 9/10 and the full screen width. On a 240-pixel
        // screen that is 192, 216 or 240. screenId must be 0 to 4.
        final int[] msgXPositions = new int[] {
            (Device.getWidth() << 3) / 10,
            Device.getWidth() * 9 / 10,
            Device.getWidth() * 10 / 10,
            (Device.getWidth() << 3) / 10,
            (Device.getWidth() << 3) / 10
        };
        final int menuH = cursor2.computeHeight(msgXPositions[screenId], Device.getHeight() - ((Device.getSoftkeyHeight()) << 1));
        int minY = bodyFont.getHeight();
        final int maxY = Device.getHeight() - ((Device.getSoftkeyHeight()) << 1);
        // With an overlay present, the lower bound becomes twice the overlay's animation height
        // instead of one body-font line.
        if (overlay != null) {
            overlay.setAnimation(0);
            minY = overlay.getAnimHeight() << 1;
        }
        // The height is clamped to maxY first and to minY last, so minY wins if the two cross.
        int menuY = menuH + (minY >> 1);
        if (menuY > maxY) {
            menuY = maxY;
        }
        if (menuY < minY) {
            menuY = minY;
        }
        cursor2.setSize(msgXPositions[screenId], menuY + yOffset);
        GameMidlet.instance.resetTiming();
    }
    
    public final void changeState(final int prevScreen, final int screen, final MenuItem inputHandler) {
        baseTitle = Device.getString(77);
        helpText = Device.getString(51);
        footerText = Device.getString(50);
        groupCount = 1;
        focusIndex2 = 0;
        modalOpen = false;
        // Screens 33, 34, 35 and 36 select pages 2, 3, 1 and 4 and clear that page's checked
        // flags. groupSizes must hold at least five entries, each no larger than maxGroupItems.
        switch (screen) {
            case 31:
                refreshFlag = true;
                forceRefresh = true;
                break;
            case 33:
                currentPage = 2;
                for (int j = 0; j < groupSizes[currentPage]; ++j) {
                    groupChecked[currentPage][j] = false;
                }
                resetItemCursors();
                forceRefresh = true;
                break;
            case 34:
                currentPage = 3;
                for (int j = 0; j < groupSizes[currentPage]; ++j) {
                    groupChecked[currentPage][j] = false;
                }
                resetItemCursors();
                forceRefresh = true;
                break;
            case 35:
                currentPage = 1;
                backPressed = false;
                for (int j = 0; j < groupSizes[currentPage]; ++j) {
                    groupChecked[currentPage][j] = false;
                }
                resetItemCursors();
                forceRefresh = true;
                break;
            case 36:
                currentPage = 4;
                for (int j = 0; j < groupSizes[currentPage]; ++j) {
                    groupChecked[currentPage][j] = false;
                }
                resetItemCursors();
                forceRefresh = true;
                break;
        }
        scoreDirty = true;
        forceRefresh = true;
        switch (screen) {
            case 0:
                resetFlags2();
                if (prevScreen == 16) {
                    inputHandler.setSelected(8);
                    break;
                }
                // lastState is set by command 4 and restores the selection once before being
                // cleared.
                if (lastState != -1) {
                    inputHandler.setSelected(lastState);
                    lastState = -1;
                    break;
                }
                break;
            case 2:
                showMessage(Device.getString(16), 1, -30);
                break;
            case 3:
            case 29:
                showMessage(Device.getString(41), 1, 0);
                break;
            case 6:
                showMessage(Device.getString(42), 2, -30);
                break;
            case 20:
                refreshFlag = true;
                break;
            case 27:
                saveDayBonus();
                GameMidlet.instance.exiting = true;
                break;
        }
        // Leaving screen 35 persists settings, whatever the next screen is.
        if (prevScreen == 35) {
            saveSettings();
        }
        counter = prevScreen;
        // The display mode is left unchanged only when hasNext is set and the previous screen is
        // 16.
        if (!hasNext || prevScreen != 16) {
            applyDisplayMode(screen);
        }
        this.inputHandler = inputHandler;
        // currentScreen is assigned last, so showMessage and applyDisplayMode above still see the
        // previous screen.
        currentScreen = screen;
    }
    
    private static void initPalette() {
        new Sprite2(1179680);
    }
    
    public final void handleKey(final int keyDown2, final int keyCode, final int eventType) {
        int firePressed = 0;
        final int customKeyCode = Device.mapKey(keyCode);
        // Fire is either key 53 on event type 0 or a type-3 event in touch zone 0.
        if ((eventType == 0 && customKeyCode == 53) || (eventType == 3 && Device.getTouchZone(keyCode) == 0)) {
            firePressed = 1;
        }
        if (keyDown2 == 0 && (eventType == 0 || eventType == 2) && (customKeyCode == 52 || customKeyCode == 54)) {
            cursor.setAnimation(0);
        }
        // The up and down flags latch only while hasChanged or confirmed2 allow them. A release
        // clears both and the hold counters.
        if (keyDown2 == 33 || (keyDown2 == 36 && dragging)) {
            if ((eventType == 0 || eventType == 2) && (customKeyCode == 50 || customKeyCode == 56)) {
                if (customKeyCode == 50 && hasChanged) {
                    leftPressed = true;
                }
                if (customKeyCode == 56 && confirmed2) {
                    downPressed = true;
                }
            }
            if (eventType == 1) {
                leftPressed = false;
                downPressed = false;
                rightHold = 0;
                leftHold = 0;
            }
        }
        if (keyDown2 == 32) {
            // Slot selection changes on release (type 1) and wraps through 0, 1, 2.
            if (eventType == 1 && (customKeyCode == 52 || customKeyCode == 54)) {
                if (customKeyCode == 52) {
                    if (activeSlot > 0) {
                        -- activeSlot;
                    }
                    else if (activeSlot == 0) {
                        activeSlot = 2;
                    }
                }
                if (customKeyCode == 54) {
                    if (activeSlot < 2) {
                        ++ activeSlot;
                    }
                    else if (activeSlot == 2) {
                        activeSlot = 0;
                    }
                }
            }
            if (firePressed != 0) {
                if (!gameStarted) {
                    for (int i = 0; i < buttons.length; ++i) {
                        actionQueued = true;
                        dragSlot = activeSlot;
                    }
                }
                else if (hasButtons) {
                    confirmPressed = true;
                }
            }
        }
        if (keyDown2 == 33 || keyDown2 == 34 || keyDown2 == 35 || keyDown2 == 36) {
            // The first touch on zone 5 is consumed as back. backPressed stays set until
            // changeState re-enters screen 35.
            if (eventType == 3 && !backPressed && keyCode == 5) {
                backPressed = true;
                return;
            }
            // A step that does not wrap returns at once, so that event never reaches the fire
            // check below. A wrapping step falls through to it.
            if (eventType == 1 && (customKeyCode == 50 || customKeyCode == 56)) {
                if (customKeyCode == 50) {
                    if (focusIndex2 > 0) {
                        --focusIndex2;
                        return;
                    }
                    focusIndex2 = groupCount - 1;
                }
                if (customKeyCode == 56) {
                    if (focusIndex2 < groupCount - 1) {
                        ++focusIndex2;
                        return;
                    }
                    focusIndex2 = 0;
                }
            }
            // Fire acts only on an item whose checked flag is set. It records the selection and
            // moves the cursor to that item's stored coordinates.
            if (firePressed != 0 && groupChecked[currentPage][focusIndex2]) {
                groupActive[currentPage] = true;
                groupSelection[currentPage] = focusIndex2;
                cursorX = groupCoords[currentPage][focusIndex2][0];
                cursorY = groupCoords[currentPage][focusIndex2][1];
                return;
            }
        }
        switch (keyDown2) {
            case 0:
                if (eventType == 0 && Device.getProperty(16) != null) {
                    if (keyHistory == null) {
                        keyHistory = new int[cheatSequence.length];
                    }
                    // Ring buffer of the last keys, compared against the cheat sequence.
                    keyHistory[elapsed % cheatSequence.length] = customKeyCode;
                    boolean isCheatKey = false;
                    for (int off = 0; off < cheatSequence.length && !isCheatKey; ++off) {
                        // A slot is read oldest first: with elapsed 7 and length 5, the new key
                        // sits in slot 2, and slots 3, 4, 0, 1, 2 are compared with sequence
                        // entries 0 to 4. The flag turns true on the first mismatch, so the popup
                        // opens only when all five match.
                        if (keyHistory[(elapsed + off + 1) % cheatSequence.length] != cheatSequence[off]) {
                            isCheatKey = true;
                        }
                    }
                    if (!isCheatKey) {
                        gameStarted2=true;
                        
                        if (gameStarted2) {
                            // The popup is three quarters of the screen in each direction,
                            // centred. On a 240x320 screen with 20-pixel softkeys, it is 180x220
                            // at (30, 50). The minus is evaluated before the shift.
                            final int popupWidth = Device.getWidth() - (Device.getWidth() >> 2);
                            final int popupHeight = Device.getHeight() - (Device.getHeight() >> 2) - Device.getSoftkeyHeight();
                            final int popupX = Device.getWidth() - popupWidth >> 1;
                            final int popupY = Device.getHeight() - popupHeight >> 1;
                            countdown = 2000;
                            effect = new MenuItem();
                            effect.init(1, 1, 3);
                            effect.addImageItem(0, 1, Device.getString(19), (Image[]) null, -1);
                            effect.setAttribute(1, 0);
                            effect.setStyle(4);
                            effect.setBounds(popupX, popupY, popupWidth, popupHeight);
                        }
                    }
                    // elapsed advances only after the comparison, so the next key overwrites the
                    // oldest slot.
                    ++elapsed;
                    break;
                }
                break;
            case 4:
            case 5:
                if (eventType == 0 && (customKeyCode == 50 || customKeyCode == 56)) {
                    final int n3 = inputHandler.getSelected();
                    // The selected row must index Device.getOptions(); its second column is the
                    // value applied.
                    Device.applyOption(Device.getOptions()[n3][1]);
                    break;
                }
                break;
            case 12:
                if (firePressed != 0) {
                    pendingBack = true;
                    return;
                }
                break;
            case 13:
                if (firePressed != 0) {
                    exitRequested = true;
                    return;
                }
                break;
            case 14:
            case 15:
            case 16:
            case 21:
            case 23:
                if (AdMenu.menu != null) {
                    if (AdMenu.banners != null) {
                        int bannerKey = 0;
                        if (eventType == 0) {
                            bannerKey = Device.mapKey(keyCode);
                        }
                        // bannerKey stays 0 except on event type 0, so banners step only on that
                        // event type and wrap at both ends. The key still reaches the ad menu
                        // afterwards.
                        if (AdMenu.bannerState >= 0) {
                            if (bannerKey == 52) {
                                if (--AdMenu.bannerIndex < 0) {
                                    AdMenu.bannerIndex = AdMenu.banners.length - 1;
                                }
                            }
                            else if (bannerKey == 54 && ++AdMenu.bannerIndex > AdMenu.banners.length - 1) {
                                AdMenu.bannerIndex = 0;
                            }
                        }
                    }
                    AdMenu.menu.handleKey(keyCode, eventType);
                }
                return;
            case 17:
            case 18:
            case 19:
            case 22: {
                final TrialController trial = this.audioPlayer;
                // Keys for these screens are swallowed unless the trial is active and not blocked.
                if (trial.active && !trial.blocked) {
                    if (trial.menu != null) {
                        trial.menu.handleKey(keyCode, eventType);
                    }
                    return;
                }
                return;
            }
            case 20:
            case 24:
            case 25:
            case 26:
                frameView.handleKey(keyCode, eventType);
                return;
            case 30:
                if (eventType == 0) {
                    switch (customKeyCode) {
                        case 52:
                            // Focus wraps through 0 to 2 and resets idleTicks. The title screen
                            // receives the key as well.
                            --focusIndex;
                            idleTicks = 0;
                            if (focusIndex < 0) {
                                focusIndex = 2;
                            }
                            focusTitleItem(focusIndex);
                            break;
                        case 54:
                            ++focusIndex;
                            idleTicks = 0;
                            if (focusIndex > 2) {
                                focusIndex = 0;
                            }
                            focusTitleItem(focusIndex);
                            break;
                    }
                }
                titleScreen.handleKey(keyCode, eventType);
                return;
            case 31: {
                final ScoreBoard board = this.boardLayer;
                if (board.screenId == 21) {
                    final int boardKey = Device.mapKey(keyCode);
                    final int boardFire = eventType == 0 && boardKey == 53 || eventType == 3 && Device.getTouchZone(keyCode) == 0 ? 1 : 0;
                    // Only the first touch on zone 5 or zone 0 is latched and consumed. Later
                    // touches fall through to the normal handling.
                    if (eventType == 3 && !board.touchedZone5) {
                        if (keyCode == 5) {
                            board.touchedZone5 = true;
                            return;
                        }
                        if (keyCode == 0) {
                            board.touchedZone0 = true;
                            return;
                        }
                    }
                    if (eventType == 1) {
                        // Items form a 3x2 grid: left/right wrap through all, up/down switch rows.
                        if (boardKey == 52) {
                            if (board.selected > 0) {
                                board.selected--;
                                return;
                            }
                            if (board.selected == 0) {
                                board.selected = board.itemSprites.length - 1;
                            }
                            board.hintTimer = 0;
                            board.hintShown = false;
                        }
                        else if (boardKey == 54) {
                            if (board.selected < board.itemSprites.length - 1) {
                                board.selected++;
                                return;
                            }
                            if (board.selected == board.itemSprites.length - 1) {
                                board.selected = 0;
                            }
                            board.hintTimer = 0;
                            board.hintShown = false;
                        }
                        else if (boardKey == 50) {
                            if (board.selected >= 0 && board.selected <= 2) {
                                board.selected = 3;
                                return;
                            }
                            if (board.selected == 3) {
                                board.selected = 0;
                                return;
                            }
                            if (board.selected == 4) {
                                board.selected = 1;
                                return;
                            }
                            if (board.selected == 5) {
                                board.selected = 2;
                                return;
                            }
                            board.hintTimer = 0;
                            board.hintShown = false;
                        }
                        else if (boardKey == 56) {
                            if (board.selected == 0) {
                                board.selected = 3;
                                return;
                            }
                            if (board.selected == 1) {
                                board.selected = 4;
                                return;
                            }
                            if (board.selected == 2) {
                                board.selected = 5;
                                return;
                            }
                            if (board.selected >= 3 && board.selected <= 5) {
                                board.selected = 0;
                                return;
                            }
                            board.hintTimer = 0;
                            board.hintShown = false;
                        }
                    }
                    if (boardFire != 0) {
                        final int item = board.selected;
                        board.selected = item;
                        board.idleTime = 0;
                        if (board.lastSelected != board.selected) {
                            board.hintTimer = 0;
                            board.hintShown = false;
                        }
                        // Toggle buying the selected item; at most three at a time.
                        if (!board.bought[item]) {
                            if (board.boughtCount < 3 && dayBonusCoins >= ScoreBoard.prices[item]) {
                                if (item == 5) {
                                    if (board.level > 14) {
                                        board.boughtCount++;
                                        board.bought[item] = true;
                                        board.itemSprites[item].setAnimation(1);
                                        ScoreBoard.applyPrice(ScoreBoard.prices[item], false);
                                    }
                                }
                                else {
                                    board.boughtCount++;
                                    board.bought[item] = true;
                                    board.itemSprites[item].setAnimation(1);
                                    ScoreBoard.applyPrice(ScoreBoard.prices[item], false);
                                }
                            }
                        }
                        else {
                            board.bought[item] = false;
                            board.boughtCount--;
                            board.itemSprites[item].setAnimation(0);
                            ScoreBoard.applyPrice(ScoreBoard.prices[item], true);
                        }
                        board.lastSelected = item;
                    }
                    // Event type 0 sets the key's bit and type 1 clears it, so keyState holds the
                    // keys currently down.
                    if (eventType == 0 || eventType == 1) {
                        int keyBit = 0;
                        switch (boardKey) {
                            case 50:
                                keyBit = 4;
                                break;
                            case 52:
                                keyBit = 1;
                                break;
                            case 53:
                                keyBit = 16;
                                break;
                            case 54:
                                keyBit = 2;
                                break;
                            case 56:
                                keyBit = 8;
                                break;
                            default:
                                break;
                        }
                        // Releasing key 35 after the cheat sequence adds 50000, unless the board
                        // has locked money. The text and dayBonusCoins are kept in step with the
                        // new total.
                        if (!board.moneyLocked && gameStarted2 && eventType == 1 && boardKey == 35) {
                            ScoreBoard.money += 50000;
                            ScoreBoard.moneyText = new StringBuffer().append("").append(ScoreBoard.money).toString();
                            dayBonusCoins = ScoreBoard.money;
                        }
                        if (eventType == 0) {
                            board.keyState |= keyBit;
                            return;
                        }
                        board.keyState &= ~keyBit;
                        return;
                    }
                    if (eventType == 3) {
                        board.touchZone = keyCode;
                    }
                }
                return;
            }
        }
    }
    
    /**
     * Flag 37 stays true until command 24 or 38 stores a selection, because selectedIndex starts
     * at -1.
     */
    public final boolean hasFlag(final int flag) {
        switch (flag) {
            case 37: {
                return this.selectedIndex == -1;
            }
            case 38: {
                return this.canContinue2;
            }
            case 39: {
                return true;
            }
            case 41: {
                return this.audioPlayer.hasOption(3);
            }
            case 44: {
                return true;
            }
            case 48: {
                return GameState.hasExtra;
            }
            default: {
                return false;
            }
        }
    }
    
    public final void paint(final int screen, final Graphics graphics, MenuItem menuItem) {
        if (this.isDirectionKey(menuItem)) {
            final ClipCanvas canvas = Device.getCanvas();
            canvas.setColor(16777215);
            canvas.fillRect(0, 0,  Device.getWidth(),  Device.getHeight());
        }
        else if (GameState.currentScreen == 9 || GameState.currentScreen == 10 || GameState.currentScreen == 11 || GameState.currentScreen == 1) {
            paintBackdrop(graphics);
            this.paintSlider(graphics, GameState.groupX[GameState.currentPage], 0);
            if (GameState.currentScreen == 9) {
                GameState.bodyFont.drawString(graphics, this.groupNames[2][0], GameState.screenWidth / 2, GameState.headerSprite.getFrame(2).y + (GameState.headerSprite.getFrame(2).height - GameState.bodyFont.getHeight()) / 2, 17);
            }
            else {
                GameState.bodyFont.drawString(graphics, this.groupNames[3][1], GameState.screenWidth / 2, GameState.headerSprite.getFrame(2).y + (GameState.headerSprite.getFrame(2).height - GameState.bodyFont.getHeight()) / 2, 17);
            }
        }
        else {
            this.paintMenu(graphics, screen);
        }
        // Screens 2, 3 and 6 show the bouncing message box. Screen 3 gets neither the title nor
        // the accelerator-height lift.
        if (GameState.currentScreen == 2 || GameState.currentScreen == 3 || GameState.currentScreen == 6) {
            graphics.setColor(1605900);
            graphics.fillRect(0, 0, GameState.canvasWidth, GameState.canvasHeight);
            if (GameState.currentScreen != 3) {
                this.paintSlider(graphics, GameState.headerSprite.getFrameWidth(0) / 2, 0);
                GameState.headerSprite.setAnimation(0);
                GameState.bodyFont.drawString(graphics, this.titleLabel2, GameState.screenWidth / 2, GameState.headerSprite.getFrame(2).y + (GameState.headerSprite.getFrame(2).height - GameState.bodyFont.getHeight()) / 2, 17);
            }
            if (this.accumulatedTime > 400) {
                this.accumulatedTime = 400;
            }
            // Capping the shared frame delta keeps a stalled frame from throwing the box far off
            // its 0 to 5 range. The later bar and background updates in this frame also see the
            // capped value.
            if (GameState.frameDelta > 50) {
                GameState.frameDelta = 50;
            }
            this.elapsed2 += GameState.frameDelta;
            final int b = this.cursor2.getWidth();
            final int c = this.cursor2.getHeight();
            // The box is centred. The minus is evaluated before the shift, and this local value
            // shadows the field of the same name.
            final int boardTop = GameState.canvasWidth - b >> 1;
            int bounceOffset = GameState.canvasHeight - c >> 1;
            this.boardTop = boardTop;
            // Message box bobs up and down between offsets 0 and 5.
            if (this.bouncingDown) {
                // Velocity builds up in milliseconds and moves the offset by velocity >> 8. At 50
                // ms per frame the offset stays 0 until velocity reaches 300 in frame six, then
                // gains one per frame and turns back at 5 after about ten frames.
                this.bounceVelocity += GameState.frameDelta;
                this.bounceOffset += this.bounceVelocity >> 8;
                bounceOffset += this.bounceOffset;
                if (this.bounceOffset >= 5) {
                    this.bounceVelocity = 0;
                    this.bounceOffset -= this.bounceVelocity >> 8;
                    this.bouncingDown = false;
                }
            }
            else {
                this.bounceVelocity += GameState.frameDelta;
                this.bounceOffset -= this.bounceVelocity >> 8;
                bounceOffset += this.bounceOffset;
                if (this.bounceOffset <= 0) {
                    this.bounceVelocity = 0;
                    this.bounceOffset += this.bounceVelocity >> 8;
                    this.bouncingDown = true;
                }
            }
            this.drawScrollingPanel(this.boardTop, bounceOffset, b, c);
            GameState.bar.update(GameState.frameDelta);
            // The two bars sit on the box's top corners, raised by their own frame height plus
            // headerOffset.
            GameState.bar.paint(graphics, this.boardTop + 5, bounceOffset - GameState.bar.getFrame(0).height + this.headerOffset);
            GameState.bar.paint(graphics, this.boardTop + b - GameState.bar.getFrame(0).width, bounceOffset - GameState.bar.getFrame(0).height + this.headerOffset);
            this.cursor2.update();
            if (GameState.currentScreen != 3) {
                this.cursor2.paint(graphics, this.boardTop, bounceOffset - GameState.accelerator.getHeight());
            }
            else {
                this.cursor2.paint(graphics, this.boardTop, bounceOffset);
            }
        }
        else {
            if (GameState.currentScreen == 0) {
                GameState.forceRefresh = false;
            }
            if (GameState.currentScreen == 5) {
                tileBackdrop(graphics);
            }
            menuItem.paint(graphics);
        }
        if (GameState.gameStarted2 && screen == 0 && this.effect != null) {
            this.effect.paint(graphics);
        }
    }
    
    /**
     * On screen 0 the sprite is picked by selectedIndex. x = w/2 + (W - w)/2, so with W 240 and w
     * 100 it lands at 120.
     */
    private void paintMenu(final Graphics graphics, final int screen) {
        final ClipCanvas canvas = Device.getCanvas();
        canvas.setColor(16777215);
        canvas.fillRect(0, 0,  Device.getWidth(),  Device.getHeight());
        if (screen == 0) {
            paintBackground(graphics);
            switch (this.selectedIndex) {
                case 0: {
                    GameState.effectSprites[3].paint(graphics,  GameState.effectSprites[3].getWidth() / 2 + (Device.getWidth() - GameState.effectSprites[3].getWidth()) / 2,  GameState.effectSprites[3].getHeight() / 2);

                    break;
                }
                case 1: {
                    GameState.effectSprites[3].paint(graphics,  GameState.effectSprites[3].getWidth() / 2 + (Device.getWidth() - GameState.effectSprites[3].getWidth()) / 2,  GameState.effectSprites[3].getHeight() / 2);

                    break;
                }
                case 2: {
                    GameState.effectSprites[3].paint(graphics,  GameState.effectSprites[3].getWidth() / 2 + (Device.getWidth() - GameState.effectSprites[3].getWidth()) / 2,  GameState.effectSprites[3].getHeight() / 2);
                    break;
                }
                case 3: {
                    GameState.effectSprites[1].paint(graphics,  GameState.effectSprites[1].getWidth() / 2 + (Device.getWidth() - GameState.effectSprites[1].getWidth()) / 2,  GameState.effectSprites[1].getHeight() / 2);
                    break;
                }
                case 4: {
                    GameState.effectSprites[0].paint(graphics,  GameState.effectSprites[0].getWidth() / 2 + (Device.getWidth() - GameState.effectSprites[0].getWidth()) / 2,  GameState.effectSprites[0].getHeight() / 2);
                    break;
                }
                case 5: {
                    GameState.effectSprites[2].paint(graphics,  GameState.effectSprites[2].getWidth() / 2 + (Device.getWidth() - GameState.effectSprites[2].getWidth()) / 2,  GameState.effectSprites[2].getHeight() / 2);
                    break;
                }
                default: {
                    GameState.effectSprites[3].paint(graphics,  GameState.effectSprites[3].getWidth() / 2 + (Device.getWidth() - GameState.effectSprites[3].getWidth()) / 2,  GameState.effectSprites[3].getHeight() / 2);
                    break;
                }

            }
        }
    }
    
    private static void paintBackground(final Graphics graphics) {
        graphics.setColor(6412533);
        graphics.fillRect(0, 0, GameState.canvasWidth, GameState.canvasHeight);
        GameState.bgSpriteE.paint(graphics, GameState.bgSpriteB.getFrame(0).width, GameState.bgSpriteC.getFrame(0).height);
        GameState.bgSpriteE.paint(graphics, 0, GameState.bgSpriteC.getFrame(0).height);
        GameState.bgSpriteF.paint(graphics, 0, GameState.bgSpriteB.getFrame(1).height);
        GameState.bgSpriteG.update(GameState.frameDelta);
        GameState.bgSpriteG.paint(graphics, GameState.screenWidth, GameState.bgSpriteB.getFrame(1).height);
        paintHeader(graphics);
        GameState.bgSpriteH.update(GameState.frameDelta);
        GameState.bgSpriteH.paint(graphics, 0, GameState.bgSpriteB.getFrame(1).height + GameState.bgSpriteF.getFrame(0).height);
        GameState.bgSpriteI.paint(graphics, GameState.screenWidth, GameState.bgSpriteB.getFrame(1).height + GameState.bgSpriteF.getFrame(0).height);
    }
    
    private static void paintHeader(final Graphics graphics) {
        GameState.bgSpriteB.paint(graphics, 0, 0);
        GameState.bgSpriteC.paint(graphics, GameState.bgSpriteB.getFrame(0).width, 0);
        GameState.bgSpriteD.paint(graphics, GameState.canvasWidth, 0);
    }
    
    public static void paintBackdrop(final Graphics graphics) {
        paintBackground(graphics);
        tileBackdrop(graphics);
    }
    
    /**
     * Rows cover canvasHeight but columns cover only screenWidth. tx is reset for each row.
     * bgSpriteA must have a positive width and height, or the loops never end.
     */
    public static void tileBackdrop(final Graphics graphics) {
        int tx = 0;
        for (int ty = 0; ty < GameState.canvasHeight; ty += GameState.bgSpriteA.getHeight()) {
            for (; tx < GameState.screenWidth; tx += GameState.bgSpriteA.getWidth()) {
                GameState.bgSpriteA.paint(graphics, tx, ty);
            }
            tx = 0;
        }
    }
    
    public final void handleCommand(final int n) {
        // bonusPending is cleared by every command and stays set only after command 5.
        bonusPending = false;
        switch (n) {
            case 3: {
                this.confirmed = true;
                break;
            }
            case 4: {
                this.lastState = this.inputHandler.getSelected();
                this.frameView.startRound();
                GameState.highRes = false;
                return;
            }
            case 5: {
                bonusPending = true;
                return;
            }
            case 8: {
                this.frameView.startRound();
                this.boardLayer.screenId = 0;
                return;
            }
            case 10: {
                return;
            }
            case 14: {
                this.titleScreen.state = 1;
                return;
            }
            case 15: {
                this.frameView.reset();
                return;
            }
            case 24: {
                // Picking the current language changes nothing. Otherwise the language is saved
                // before strings and names are reloaded in it.
                this.selectedIndex = this.inputHandler.getSelected();
                if (this.selectedIndex == Device.getLanguage()) {
                    break;
                }
                this.dcFun.setLanguage(this.selectedIndex);
                this.saveSettings();
                this.loadStrings();
                initNames();
                return;
            }
            case 36: {
                setVolume(true);
                GameState.leftHintVisible = true;
                return;
            }
            case 37: {
                setVolume(false);
                GameState.leftHintVisible = false;
                return;
            }
            case 38: {
                // Unlike command 24, this stores the language without reloading strings or names.
                this.selectedIndex = this.inputHandler.getSelected();
                this.dcFun.setLanguage(this.selectedIndex);
                this.saveSettings();
                return;
            }
            default:
                break;
        }
    }
}
