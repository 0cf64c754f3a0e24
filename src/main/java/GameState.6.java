import java.io.EOFException;
import java.util.Random;
import java.util.Vector;

/**
 * Holds game-wide state as statics and instance fields: three five-slot record sets ("fruits",
 * "swap", "seeds") with their save and load code, music selection per screen state, and sprite
 * release per state id.
 */
public final class GameState {
    private DCFun midlet;
    private SoccerGame frameView;
    private TitleScreen titleScreen;
    private ScoreBoard boardLayer;
    private Sprite2 icon;
    private Sprite2 bottomSprite;
    private boolean initialized;
    private boolean loaded;
    private int frameCounter = -1;
    private boolean canContinue2;
    private boolean optionEnabled;
    private int lastState;
    private int selected = -1;
    private int nextState;
    private boolean started = false;
    private AudioPlayer audioPlayer;
    private boolean ready;
    private boolean exitFlag;
    private static BitmapFont titleFont;
    public static BitmapFont menuFont;
    public static BitmapFont smallFont;
    private boolean titleLoaded;
    public static int currentMode;
    private boolean waiting = false;
    private static Sprite2[] effectSprites = new Sprite2[4];
    private Sprite2 cursorSprite;
    private String[] menuItems;
    private String[] helpLines;
    private boolean visible;
    private static int slotX;
    private int scrollOffset;
    static boolean highRes;
    private Sprite2[] buttons = new Sprite2[3];
    private Sprite2[] activeSprites = new Sprite2[3];
    private Sprite2 backSprite;
    private Sprite2 blinkTimer;
    private Sprite2 coinShadowSprite;
    private Sprite2 bubbleSprite;
    private Sprite2 introTimer;
    private Sprite2 closeSprite;
    private int baseY;
    private int dayBonusCounter;
    public static int fruitValue;
    public static int highScoreHard;
    public static int highScoreMode1;
    public static int fruitStage;
    public static int spacingB;
    public static int seedStage;
    public static int fruitCounter;
    public static int stageIndex;
    public static int coinCount;
    public static int fruitMax;
    public static int currentScore;
    public static int seedMax;
    public static int fruitStep;
    public static int swapStep;
    public static int seedStep;
    private static Vector queueA;
    private static Vector queueB;
    private static Vector queueC;
    public static int dayBonusCoins;
    public static int bestTimeEasy;
    public static int bestTimeNormal;
    public static int bestTimeHard;
    public static boolean bonusUnlockedA;
    public static boolean bonusUnlockedB;
    public static boolean bonusUnlockedC;
    public static boolean dayBonusClaimed;
    public static boolean bonusUnlockedD;
    public static boolean bonusUnlockedE;
    public static boolean bonusUnlockedF;
    public static boolean bonusAwarded;
    private static boolean bonusFlagOne;
    private static boolean bonusFlagTwo;
    private static boolean bonusFlagThree;
    private static int[] fruitSpriteIds;
    private static int[] swapSpriteIds;
    private static int[] seedSpriteIds;
    private static Sprite2[] fruitSprites;
    private static Sprite2[] iconsTheme1;
    private static Sprite2[] digitSprites;
    private static Sprite2 rankBadge;
    public static Sprite2 backgroundSprite;
    private static int[] fruitPrices;
    private static int[] swapPrices;
    private static int[] seedPrices;
    private int slotGap;
    private static Random random;
    private static int[] pickedValues;
    private static int maxRowTime;
    private static int[] pickedIndexes;
    private static int pickCount;
    private static int[] pickedRanges;
    private static String[] fruitNames;
    private static String[] namesTheme1;
    private static String[] namesTheme2;
    private int elapsed;
    private static Sprite2 titleSprite;
    private static Sprite2 bottomBanner;
    private static int bannerX;
    private StringBuffer fruitText = new StringBuffer();
    private StringBuffer nameBufferTwo = new StringBuffer();
    private StringBuffer nameBufferThree = new StringBuffer();
    private static int screenWidth;
    static int difficulty;
    static int spriteWidth;
    static int spriteHeight;
    private static int[] fruitSlotX;
    private static int[] rankIdsMode1;
    private static int[] rankIdsMode2;
    private static int canvasWidth;
    private static int canvasHeight;

    /**
     * Frees the sprites owned by one state and nulls each field, so a repeated call for the same
     * id skips what is already gone. Ids without a case do nothing.
     */
    public final void releaseResources(int stateId) {
        switch (stateId) {
            case 9:
                for (int i = 0; i < this.buttons.length; i++) {
                    if (this.buttons[i] != null) {
                        this.buttons[i].release();
                        this.buttons[i] = null;
                    }
                }
                for (int i = 0; i < this.activeSprites.length; i++) {
                    if (this.activeSprites[i] != null) {
                        this.activeSprites[i].release();
                        this.activeSprites[i] = null;
                    }
                }
                if (this.backSprite != null) {
                    this.backSprite.release();
                    this.backSprite = null;
                }
                if (this.bubbleSprite != null) {
                    this.bubbleSprite.release();
                    this.bubbleSprite = null;
                }
                if (this.closeSprite != null) {
                    this.closeSprite.release();
                    this.closeSprite = null;
                }
                if (this.introTimer != null) {
                    this.introTimer.release();
                    this.introTimer = null;
                }
                if (this.blinkTimer != null) {
                    this.blinkTimer.release();
                    this.blinkTimer = null;
                    // coinShadowSprite is released only together with blinkTimer and must be
                    // non-null whenever blinkTimer is.
                    this.coinShadowSprite.release();
                    this.coinShadowSprite = null;
                }
                break;
            case 7:
                if (this.boardLayer.headerLeft != null) {
                    this.boardLayer.headerLeft.release();
                    this.boardLayer.headerLeft = null;
                }
                if (ScoreBoard.pageSprite1 != null) {
                    ScoreBoard.pageSprite1.release();
                    ScoreBoard.pageSprite1 = null;
                }
                if (ScoreBoard.pageSprite2 != null) {
                    ScoreBoard.pageSprite2.release();
                    ScoreBoard.pageSprite2 = null;
                }
                if (ScoreBoard.pageSprite3 != null) {
                    ScoreBoard.pageSprite3.release();
                    ScoreBoard.pageSprite3 = null;
                }
                if (this.boardLayer.headerSprite != null) {
                    this.boardLayer.headerSprite.release();
                    this.boardLayer.headerSprite = null;
                }
                if (this.boardLayer.footerSprite != null) {
                    this.boardLayer.footerSprite.release();
                    this.boardLayer.footerSprite = null;
                }
                for (int i = 0; i < this.boardLayer.sprites.length; i++) {
                    if (this.boardLayer.sprites[i] != null) {
                        this.boardLayer.sprites[i].release();
                        this.boardLayer.sprites[i] = null;
                    }
                }
                if (this.boardLayer.lineSprite != null) {
                    this.boardLayer.lineSprite.release();
                    this.boardLayer.lineSprite = null;
                }
                if (this.boardLayer.gaugeSprite != null) {
                    this.boardLayer.gaugeSprite.release();
                    this.boardLayer.gaugeSprite = null;
                }
                if (this.boardLayer.medalSprite != null) {
                    this.boardLayer.medalSprite.release();
                    this.boardLayer.medalSprite = null;
                }
                if (this.boardLayer.trophySprite != null) {
                    this.boardLayer.trophySprite.release();
                    this.boardLayer.trophySprite = null;
                }
                if (this.boardLayer.medalSprite != null) {
                    this.boardLayer.medalSprite.release();
                    this.boardLayer.medalSprite = null;
                }
                break;
            case 2:
                this.frameView.unload();
                break;
            case 6:
                this.titleScreen.unload();
                break;
            case 0:
                // Clearing titleLoaded makes the title assets count as not loaded after titleFont
                // is dropped.
                titleFont = null;
                this.titleLoaded = false;
                for (int i = 0; i < effectSprites.length; i++) {
                    if (effectSprites[i] != null) {
                        effectSprites[i].release();
                        effectSprites[i] = null;
                    }
                }
                break;
            case 4:
                // Case 4 requires icon to be non-null. A second call with id 4 throws
                // NullPointerException.
                this.icon.release();
                this.icon = null;
                if (this.bottomSprite != null) {
                    this.bottomSprite.release();
                    this.bottomSprite = null;
                }
        }
    }

    /**
     * Entities 14, 15, 16, 19 and 26 are worth 100 points; every other id scores 0.
     */
    public static int getPointsFor(int entityId) {
        switch (entityId) {
            case 14:
            case 15:
            case 16:
            case 19:
            case 26:
                return 100;
        }
        return 0;
    }

    public final void setActive(boolean active) {
        if (active) {
            // Resetting frameCounter to -1 after stopping the music makes the next
            // applyDisplayMode start its track again, even if the id is unchanged.
            Device.stopMusic();
            this.frameCounter = -1;
        } else {
            GameMidlet.instance.pauseGame();
        }
    }

    private void initLayout() {
        titleSprite = new Sprite2(1114155);
        // This is the x of the sprite's centre when the sprite is centred. For canvas 240 and
        // width 100: 70 + 50 = 120.
        bannerX = ((canvasWidth - titleSprite.getWidth()) / 2 + titleSprite.getWidth() / 2);

        // Subtraction binds before >>, so this is (canvasHeight - height) >> 1 plus half the
        // height. For 320 and 80: 120 + 40 = 160.
        baseY = ((canvasHeight - titleSprite.getHeight() >> 1) + titleSprite.getHeight() / 2);

        bottomBanner = new Sprite2(1245194);
    }

    public final void onCommand(int cmdId, int index) {
        switch (cmdId) {
            // Commands 15 and 16 return here, and indexes other than 1 and 2 do nothing.
            case 15:
            case 16:
                if (index == 1) {
                    AdMenu.loadMenus();
                } else if (index == 2) {
                    saveSettings();
                }
                return;
            case 14:
                if (index == 1) {
                    // Index 1 of commands 14 and 19 plays track 4.
                    this.audioPlayer.setTrack(4);
                    this.audioPlayer.play();
                }
                break;
            case 19:
                if (index == 1) {
                    this.audioPlayer.setTrack(4);
                    this.audioPlayer.play();
                }
                break;
        }
    }

    private static void toggleSound(boolean enabled) {
        // Enabling keeps any nonzero sound mode already chosen. Only mode 0 is raised to 3.
        // Disabling always forces 0.
        int mode = Device.getSoundMode();
        if (enabled) {
            if (mode == 0) {
                mode = 3;
            }
        } else {
            mode = 0;
        }
        Device.setSoundMode(mode);
    }

    /**
     * While canContinue2 is set, entering or leaving state 16 leaves the music untouched.
     */
    private void applyDisplayMode(int state) {
        if ((this.canContinue2) && ((state == 16) || (this.lastState == 16))) return;
        int modeId = -1;
        switch (state) {
            case 0:
            case 1:
            case 9:
            case 10:
            case 11:
            case 13:
            case 33:
            case 34:
                // Many menu-like states share one track. Because frameCounter remembers the last
                // id, moving between them does not restart it.
                modeId = 458752;
                break;
            case 20:
                // Priority order for state 20: a pending result first, then the last ten seconds
                // of the round, then the difficulty track.
                if (SoccerGame.resultPending) {
                    modeId = 720896;
                    break;
                }
                if (SoccerGame.roundTime <= 10) {
                    modeId = 720897;
                    break;
                }
                // A difficulty outside 0 to 2 leaves modeId at -1, which stops the music.
                if (difficulty == 0) {
                    modeId = 524288;
                }
                if (difficulty == 1) {
                    modeId = 589824;
                }
                if (difficulty == 2) {
                    modeId = 655360;
                }
                break;
            case 30:
                if (highRes) {
                    modeId = 655361;
                } else {
                    modeId = 458752;
                }
                break;
            case 31:
                modeId = 458752;
                break;
            case 32:
                modeId = 720898;
                break;
        }
        // -1 means no music. A track starts only when its id differs from the last one played.
        if (modeId == -1) {
            Device.stopMusic();
        } else if (modeId != this.frameCounter) {
            Device.playMusic(modeId, -1);
        }
        this.frameCounter = modeId;
    }

    private void saveSettings() {
        // Field order is the "settings" record layout. selected starts at -1 and is written as a
        // byte.
        StreamBuffer sb = StreamBuffer.openWriter();
        sb.writeByte(this.selected);
        sb.writeByte(Device.getSoundMode());
        sb.writeByte(Device.getVolume());
        sb.writeBoolean(this.optionEnabled);
        // elapsed is stored as a byte here but as an int in the day-bonus record.
        sb.writeByte(this.elapsed);
        Device.saveRecord("settings", sb, 1);
    }

    private void saveDayBonus() {
        // Field order is the "daybonus" record layout. The leading byte is always 0.
        StreamBuffer sb = StreamBuffer.openWriter();
        sb.writeByte(0);
        sb.writeInt(this.elapsed);
        sb.writeInt(dayBonusCoins);
        sb.writeInt(dayBonusCounter);
        sb.writeBoolean(bonusFlagOne);
        sb.writeBoolean(bonusFlagTwo);
        sb.writeBoolean(bonusFlagThree);

        Device.saveRecord("daybonus", sb, 0);
    }

    private void saveFruits() {
        // Every mode save rewrites the day-bonus record first, so both records are written
        // together.
        saveDayBonus();
        StreamBuffer sb = StreamBuffer.openWriter();
        sb.writeByte(0);
        sb.writeInt(fruitValue);
        sb.writeInt(fruitStage);
        sb.writeInt(fruitCounter);
        sb.writeInt(fruitMax);
        sb.writeInt(fruitStep);
        sb.writeInt(bestTimeEasy);

        // Null entries are skipped and write nothing, so the record then holds fewer than five
        // labels and loadFruits stops on EOFException.
        for (int i = 0; i < queueA.size(); i++) {
            AnimatedLabel label = null;
            if ((label = (AnimatedLabel) queueA.elementAt(i)) != null) {
                sb.writeInt(label.type);
                sb.writeInt(label.x);
                sb.writeInt(label.y);
                // Slot 4 always carries the current fruitValue. The label is updated in memory and
                // the same value is written.
                if (i != 4) sb.writeInt(label.value);
                else {
                    label.value = fruitValue;
                    sb.writeInt(fruitValue);
                }
            }
        }

        Device.saveRecord("fruits", sb, 0);
    }

    private void saveSwap() {
        saveDayBonus();
        StreamBuffer sb = StreamBuffer.openWriter();
        sb.writeByte(0);
        sb.writeInt(highScoreHard);
        sb.writeInt(spacingB);
        sb.writeInt(stageIndex);
        sb.writeInt(currentScore);
        sb.writeInt(swapStep);
        sb.writeInt(bestTimeNormal);

        for (int i = 0; i < queueC.size(); i++) {
            AnimatedLabel label = null;
            if ((label = (AnimatedLabel) queueC.elementAt(i)) != null) {
                sb.writeInt(label.type);
                // This stores targetX in the x field, so after a reload the label starts at its
                // target position.
                sb.writeInt(label.targetX);
                sb.writeInt(label.y);
                if (i != 4) sb.writeInt(label.value);
                else {
                    label.value = highScoreHard;
                    sb.writeInt(highScoreHard);
                }
            }
        }

        Device.saveRecord("swap", sb, 0);
    }

    private void saveSeeds() {
        saveDayBonus();
        StreamBuffer sb = StreamBuffer.openWriter();
        sb.writeByte(0);
        sb.writeInt(highScoreMode1);
        sb.writeInt(seedStage);
        sb.writeInt(coinCount);
        sb.writeInt(seedMax);
        sb.writeInt(seedStep);
        sb.writeInt(bestTimeHard);
        for (int i = 0; i < queueB.size(); i++) {
            AnimatedLabel label = null;
            if ((label = (AnimatedLabel) queueB.elementAt(i)) != null) {
                sb.writeInt(label.type);
                sb.writeInt(label.x);
                sb.writeInt(label.y);
                if (i != 4) sb.writeInt(label.value);
                else {
                    label.value = highScoreMode1;
                    sb.writeInt(highScoreMode1);
                }
            }
        }

        Device.saveRecord("seeds", sb, 0);
    }

    private static void resetFlags2() {
        // Clears the six unlock flags plus bonusAwarded and dayBonusClaimed. bonusFlagOne to
        // bonusFlagThree are not touched.
        bonusUnlockedA = false;
        bonusUnlockedB = false;
        bonusUnlockedC = false;
        bonusUnlockedD = false;
        bonusUnlockedE = false;
        bonusUnlockedF = false;
        bonusAwarded = false;
        dayBonusClaimed = false;
    }

    private void loadFruits() {
        // The record layout must match saveFruits exactly: one leading byte that is skipped, six
        // ints in the order written, then five labels of four ints each (type, x, y, value).
        StreamBuffer sb = Device.loadRecord("fruits");
        if (sb != null) {
            try {
                // keeps the EOFException handler legal for the compiler
                if (false) {
                    throw (EOFException) null;
                }
                sb.readByte();
                fruitValue = sb.readInt();
                fruitStage = sb.readInt();
                fruitCounter = sb.readInt();
                fruitMax = sb.readInt();
                fruitStep = sb.readInt();
                bestTimeEasy = sb.readInt();

                // Exactly five labels are read. If the stream ends early, the EOFException handler
                // returns at once. Fields and labels read before that point stay set, and no reset
                // runs.
                for (int i = 0; i < 5; i++) {
                    AnimatedLabel label = null;
                    int type = sb.readInt();
                    int x = sb.readInt();
                    int y = sb.readInt();
                    int value = sb.readInt();
                    // Names come from fruitNames by slot position, not from the stored type, so
                    // fruitNames needs at least five entries.
                    label = new AnimatedLabel(type, x, y, fruitNames[i], value);
                    queueA.addElement(label);
                }

                layoutFruits();
                computeRanksMode0();

                // Any label left in mode 1 after ranking is put straight at its targetX with mode
                // cleared to 0, so a loaded board appears settled instead of sliding.
                for (int i = 0; i < queueA.size(); i++) {
                    AnimatedLabel label = (AnimatedLabel) queueA.elementAt(i);
                    if (label.mode == 1) {
                        label.x = label.targetX;
                        label.mode = 0;
                    }
                }

                // A reset always sets the stage to 1, so a stored stage of 0 marks the scalar
                // values as unusable. Only the scalars are reset here; the loaded labels are kept.
                if (fruitStage == 0) {
                    resetFruits();
                }
            } catch (EOFException e) {
                return;
            }
            return;
        }
        resetFruits();

        AnimatedLabel label = null;
        // First run with no record: the five labels start packed edge to edge and centred. For a
        // 240 px screen and 40 px sprites, left = (240 - 200) >> 1 = 20, giving x = 20, 60, 100,
        // 140, 180.
        Frame frame = fruitSprites[0].getFrame(0);
        int spWidth = frame.width;
        int spHeight = fruitSprites[0].getFrame(0).height;
        int left = (Device.getScreenWidth() - spWidth * 5) >> 1;

        for (int i = 0; i < 5; i++) {
            switch (i) {
                case 0:
                    label = new AnimatedLabel(i, left, Device.getScreenHeight() - spHeight, fruitNames[i], fruitPrices[i]);
                    left += spWidth;
                    break;
                case 1:
                    label = new AnimatedLabel(i, left, Device.getScreenHeight() - spHeight, fruitNames[i], fruitPrices[i]);
                    left += spWidth;
                    break;
                case 2:
                    label = new AnimatedLabel(i, left, Device.getScreenHeight() - spHeight, fruitNames[i], fruitPrices[i]);
                    left += spWidth;
                    break;
                case 3:
                    label = new AnimatedLabel(i, left, Device.getScreenHeight() - spHeight, fruitNames[i], fruitPrices[i]);
                    left += spWidth;
                    break;
                case 4:
                    label = new AnimatedLabel(i, left, Device.getScreenHeight() - spHeight, fruitNames[i], fruitPrices[i]);
                    break;
            }
            queueA.addElement(label);
        }

        for (int i = 0; i < queueA.size(); i++) {
            AnimatedLabel label2 = (AnimatedLabel) queueA.elementAt(i);
            fruitSlotX[i] = label2.x;
        }

        // layoutFruits overwrites the packed slot positions just copied into fruitSlotX with
        // gapped ones, so ranking sees the spaced layout.
        layoutFruits();
        computeRanksMode0();

        for (int i = 0; i < queueA.size(); i++) {
            AnimatedLabel label2 = (AnimatedLabel) queueA.elementAt(i);
            if (label2.mode == 1) {
                label2.x = label2.targetX;
                label2.mode = 0;
            }
        }
    }

    /**
     * Stage starts at 1 so a stored 0 can be told apart. The display text is rebuilt from the new
     * stage.
     */
    private void resetFruits() {
        fruitValue = 0;
        fruitStage = 1;
        fruitCounter = 0;
        fruitMax = 100;
        fruitStep = 10;
        bestTimeEasy = 0;

        this.fruitText.delete(0, this.fruitText.length());
        this.fruitText.append(fruitStage);
    }

    private void resetSwap() {
        highScoreHard = 0;
        spacingB = 1;
        stageIndex = 0;
        currentScore = 100;
        swapStep = 10;
        bestTimeNormal = 0;

        this.nameBufferTwo.delete(0, this.nameBufferTwo.length());
        this.nameBufferTwo.append(spacingB);
    }

    private void resetSeeds() {
        highScoreMode1 = 0;
        seedStage = 1;
        coinCount = 0;
        seedMax = 100;
        seedStep = 10;
        bestTimeHard = 0;

        this.nameBufferThree.delete(0, this.nameBufferThree.length());
        this.nameBufferThree.append(seedStage);
    }

    private static void initSprites() {
        // Each sprite array is sized from its id table. spriteWidth and spriteHeight are taken
        // from frame 0 of the first fruit sprite.
        fruitSprites = new Sprite2[fruitSpriteIds.length];
        iconsTheme1 = new Sprite2[swapSpriteIds.length];
        digitSprites = new Sprite2[seedSpriteIds.length];

        for (int i = 0; i < fruitSpriteIds.length; i++) {
            fruitSprites[i] = new Sprite2(fruitSpriteIds[i]);
        }
        for (int i = 0; i < swapSpriteIds.length; i++) {
            iconsTheme1[i] = new Sprite2(swapSpriteIds[i]);
        }
        for (int i = 0; i < seedSpriteIds.length; i++) {
            digitSprites[i] = new Sprite2(seedSpriteIds[i]);
        }

        backgroundSprite = new Sprite2(1114120);

        rankBadge = new Sprite2(1114126);

        spriteWidth = fruitSprites[0].getFrame(0).width;
        spriteHeight = fruitSprites[0].getFrame(0).height;
    }

    /**
     * Free width is split so the four gaps together take half of it. For screenWidth 240 and 40 px
     * sprites: gap = (240 - 200) / 8 = 5, left = (240 - 200 - 20) >> 1 = 10, slots 10, 55, 100,
     * 145, 190, leaving 10 px on each side.
     */
    private void layoutFruits() {
        Frame frame = fruitSprites[0].getFrame(0);
        int spWidth = frame.width;
        slotGap = (screenWidth - spWidth * 5) / 8;
        int left = (Device.getScreenWidth() - spWidth * 5 - (slotGap << 2)) >> 1;

        // fruitSlotX must have at least queueA.size() entries. All three layouts use the width of
        // fruitSprites[0], so initSprites must run first.
        for (int i = 0; i < queueA.size(); i++) {
            fruitSlotX[i] = left;
            left += spWidth + slotGap;
        }
    }

    private void layoutSwap() {
        Frame frame = fruitSprites[0].getFrame(0);
        int spWidth = frame.width;
        slotGap = (screenWidth - spWidth * 5) / 8;
        int left = (Device.getScreenWidth() - spWidth * 5 - (slotGap << 2)) >> 1;

        for (int i = 0; i < queueC.size(); i++) {
            rankIdsMode1[i] = left;
            left += spWidth + slotGap;
        }
    }

    private void layoutSeeds() {
        Frame frame = fruitSprites[0].getFrame(0);
        int spWidth = frame.width;
        slotGap = (screenWidth - spWidth * 5) / 8;
        int left = (Device.getScreenWidth() - spWidth * 5 - (slotGap << 2)) >> 1;

        for (int i = 0; i < queueB.size(); i++) {
            rankIdsMode2[i] = left;
            left += spWidth + slotGap;
        }
    }

    private void loadSwap() {
        StreamBuffer sb = Device.loadRecord("swap");
        if (sb != null) {
            try {
                // keeps the EOFException handler legal for the compiler
                if (false) {
                    throw (EOFException) null;
                }
                sb.readByte();
                highScoreHard = sb.readInt();
                spacingB = sb.readInt();
                stageIndex = sb.readInt();
                currentScore = sb.readInt();
                swapStep = sb.readInt();
                bestTimeNormal = sb.readInt();

                for (int i = 0; i < 5; i++) {
                    AnimatedLabel label = null;
                    int type = sb.readInt();
                    int x = sb.readInt();
                    int y = sb.readInt();
                    int value = sb.readInt();
                    label = new AnimatedLabel(type, x, y, namesTheme1[i], value);
                    queueC.addElement(label);
                }

                layoutSwap();
                computeRanksMode1();

                for (int i = 0; i < queueC.size(); i++) {
                    AnimatedLabel label = (AnimatedLabel) queueC.elementAt(i);
                    if (label.mode == 1) {
                        label.x = label.targetX;
                        label.mode = 0;
                    }
                }

                // As with fruits, a stored spacingB of 0 triggers a reset of the scalars only.
                if (spacingB == 0) {
                    resetSwap();
                }
            } catch (EOFException e) {
                return;
            }
            return;
        }
        resetSwap();

        AnimatedLabel label = null;
        Frame frame = fruitSprites[0].getFrame(0);
        int spWidth = frame.width;
        int spHeight = fruitSprites[0].getFrame(0).height;
        // slotX is a static running cursor. After the loop it holds the fifth label's x rather
        // than the first.
        slotX = (Device.getScreenWidth() - spWidth * 5) >> 1;

        for (int i = 0; i < 5; i++) {
            switch (i) {
                case 0:
                    label = new AnimatedLabel(i, slotX, Device.getScreenHeight() - spHeight, namesTheme1[i], swapPrices[i]);
                    slotX += spWidth;
                    break;
                case 1:
                    label = new AnimatedLabel(i, slotX, Device.getScreenHeight() - spHeight, namesTheme1[i], swapPrices[i]);
                    slotX += spWidth;
                    break;
                case 2:
                    label = new AnimatedLabel(i, slotX, Device.getScreenHeight() - spHeight, namesTheme1[i], swapPrices[i]);
                    slotX += spWidth;
                    break;
                case 3:
                    label = new AnimatedLabel(i, slotX, Device.getScreenHeight() - spHeight, namesTheme1[i], swapPrices[i]);
                    slotX += spWidth;
                    break;
                case 4:
                    label = new AnimatedLabel(i, slotX, Device.getScreenHeight() - spHeight, namesTheme1[i], swapPrices[i]);
                    break;
            }
            queueC.addElement(label);
        }

        for (int i = 0; i < queueC.size(); i++) {
            AnimatedLabel label2 = (AnimatedLabel) queueC.elementAt(i);
            rankIdsMode1[i] = label2.x;
        }

        layoutSwap();
        computeRanksMode1();

        for (int i = 0; i < queueC.size(); i++) {
            AnimatedLabel label2 = (AnimatedLabel) queueC.elementAt(i);
            if (label2.mode == 1) {
                label2.x = label2.targetX;
                label2.mode = 0;
            }
        }
    }

    private void loadSeeds() {
        StreamBuffer sb = Device.loadRecord("seeds");
        if (sb != null) {
            try {
                // keeps the EOFException handler legal for the compiler
                if (false) {
                    throw (EOFException) null;
                }
                sb.readByte();
                highScoreMode1 = sb.readInt();
                seedStage = sb.readInt();
                coinCount = sb.readInt();
                seedMax = sb.readInt();
                seedStep = sb.readInt();
                bestTimeHard = sb.readInt();

                for (int i = 0; i < 5; i++) {
                    AnimatedLabel label = null;
                    int type = sb.readInt();
                    int x = sb.readInt();
                    int y = sb.readInt();
                    int value = sb.readInt();
                    label = new AnimatedLabel(type, x, y, namesTheme2[i], value);
                    queueB.addElement(label);
                }

                layoutSeeds();
                computeRanksMode2();

                for (int i = 0; i < queueB.size(); i++) {
                    AnimatedLabel label = (AnimatedLabel) queueB.elementAt(i);
                    if (label.mode == 1) {
                        label.x = label.targetX;
                        label.mode = 0;
                    }
                }

                // As with fruits, a stored seedStage of 0 triggers a reset of the scalars only.
                if (seedStage == 0) {
                    resetSeeds();
                }
            } catch (EOFException e) {
                return;
            }
            return;
        }
        resetSeeds();

        AnimatedLabel label = null;
        Frame frame = fruitSprites[0].getFrame(0);
        int spWidth = frame.width;
        int spHeight = fruitSprites[0].getFrame(0).height;
        slotX = (Device.getScreenWidth() - spWidth * 5) >> 1;

        for (int i = 0; i < 5; i++) {
            switch (i) {
                case 0:
                    label = new AnimatedLabel(i, slotX, Device.getScreenHeight() - spHeight, namesTheme2[i], seedPrices[i]);
                    slotX += spWidth;
                    break;
                case 1:
                    label = new AnimatedLabel(i, slotX, Device.getScreenHeight() - spHeight, namesTheme2[i], seedPrices[i]);
                    slotX += spWidth;
                    break;
                case 2:
                    label = new AnimatedLabel(i, slotX, Device.getScreenHeight() - spHeight, namesTheme2[i], seedPrices[i]);
                    slotX += spWidth;
                    break;
                case 3:
                    label = new AnimatedLabel(i, slotX, Device.getScreenHeight() - spHeight, namesTheme2[i], seedPrices[i]);
                    slotX += spWidth;
                    break;
                case 4:
                    label = new AnimatedLabel(i, slotX, Device.getScreenHeight() - spHeight, namesTheme2[i], seedPrices[i]);
                    break;
            }
            queueB.addElement(label);
        }

        for (int i = 0; i < queueB.size(); i++) {
            AnimatedLabel label2 = (AnimatedLabel) queueB.elementAt(i);
            rankIdsMode2[i] = label2.x;
        }

        layoutSeeds();
        computeRanksMode2();

        for (int i = 0; i < queueB.size(); i++) {
            AnimatedLabel label2 = (AnimatedLabel) queueB.elementAt(i);
            if (label2.mode == 1) {
                label2.x = label2.targetX;
                label2.mode = 0;
            }
        }
    }

    /**
     * Returns a value in [min, max - 1]. max must be greater than min, otherwise Random.nextInt
     * throws IllegalArgumentException. For example, (0, 4) yields 0 to 3.
     */
    private static int randomInRange(int min, int max) {
        return min + random.nextInt(max - min);
    }

    private static void pickRandomSlots(int type) {
        // Clearing first keeps indexes and ranges from an earlier pick out of slots not used this
        // time.
        for (int i = 0; i < pickedIndexes.length; i++) {
            pickedIndexes[i] = -1;
            pickedRanges[i] = 0;
        }

        // freq is 0 to 98, and 31 to 54 (24 of 99 values) selects two slots. pickCount holds freq
        // only until it is overwritten with 1 or 2 below.
        int freq = randomInRange(0, 99);
        pickCount = freq;
        if ((freq > 30) && (freq < 55)) {
            pickedIndexes[0] = randomInRange(0, 4);
            int index = pickedIndexes[0];
            int newIndex = pickedIndexes[0];

            // draw a second slot that differs from the first
            while (index == newIndex) {
                pickedIndexes[1] = randomInRange(0, 4);
                newIndex = pickedIndexes[1];
            }
            // The loop always runs at least once, because index and newIndex start equal. It
            // redraws until the second slot differs from the first.
            pickCount = 2;
        } else {
            pickedIndexes[0] = randomInRange(0, 4);
            pickCount = 1;
        }

        // Size 2 matches the largest pickCount. A type other than 0, 1 or 2 leaves labels[i] null
        // and the next line throws NullPointerException.
        AnimatedLabel[] labels = new AnimatedLabel[2];

        for (int i = 0; i < pickCount; i++) {
            if (type == 0) {
                labels[i] = (AnimatedLabel) queueA.elementAt(pickedIndexes[i]);
            } else if (type == 1) {
                labels[i] = (AnimatedLabel) queueC.elementAt(pickedIndexes[i]);
            } else if (type == 2) {
                labels[i] = (AnimatedLabel) queueB.elementAt(pickedIndexes[i]);
            }
            pickedValues[i] = labels[i].value;
            // The range is [value, maxRowTime + 1499]. A label value at or above maxRowTime + 1500
            // makes randomInRange throw.
            pickedRanges[i] = randomInRange(pickedValues[i], maxRowTime + 1500);
        }
    }

    public final void requestExit() {
        this.exitFlag = true;
    }

    private static boolean isDirectionKey(MenuItem item) {
        // True only for item types 4 and 5.
        if ((item.getType() != 4) && (item.getType() != 5))
            return false;
        return true;
    }
}
