/*
 * Drives the screens of a mobile game. update(command, delta) advances the screen with that id and
 * returns a code for the caller, handleKey routes key events by the same ids, and paintMenu and
 * paint draw them. changeState records the new screen and picks its music through
 * applyDisplayMode. onScreenEvent loads a screen's sprites and text in numbered steps, and
 * releaseResources frees them. The constructor reads the day-bonus, settings and three five-label
 * ranking records, whose element 4 holds the mode's best score; update rewrites them after rounds
 * and idle periods. Nearly all state is static, so every painter and handler shares it.
 */
import java.io.EOFException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the per-screen state and the shared score, bonus and ranking data. Most fields are static
 * and are read across screens.
 * <p>
 * Holds menu and screen state, routes keys by screen id, and paints the menu, message and board
 * screens.
 * <p>
 * Loads per-screen resources step by step and keeps shared fonts, sprites and best scores in
 * static fields.
 * <p>
 * Holds game-wide state as statics and instance fields: three five-slot record sets ("fruits",
 * "swap", "seeds") with their save and load code, music selection per screen state, and sprite
 * release per state id.
 * <p>
 * Holds menu and screen state, mostly in static fields. Builds menu items, paints the loading and
 * score screens, and turns confirmed menu picks into command ids.
 * <p>
 * Most fields are static, so every instance shares the fonts, sprites, score lists and page index.
 */
public final class GameState
{
	/**
	 * Receives setLanguage when the settings record is read at start and again when command 24 or
	 * 38 picks a language from the menu.
	 */
	private DCFun dcFun;
	/**
	 * The round itself. update ticks it on screen 20, paintMenu renders it, keys for screens 20
	 * and 24 to 26 go to it, commands 4, 8 and 15 start or reset it, and releaseResources(2)
	 * disposes of it.
	 */
	private SoccerGame frameView;
	/**
	 * Title controller for screen 30. While that screen is current, every update sets focusIndex
	 * to its selection minus one, and its update codes 33 and 44 become results 8 and 9.
	 */
	private MenuScreen titleScreen;
	/**
	 * Item board for screen 31. The steps of onScreenEvent screen 8 fill it, update scrolls its
	 * text and applies its soft-key results, handleKey moves its cursor and toggles purchases, and
	 * releaseResources(7) frees its sprites.
	 */
	private ScoreBoard boardLayer;

	/**
	 * Splash animation for screen 12, loaded at onScreenEvent(4, 0). update leaves the screen once
	 * it has finished or fire was pressed.
	 */
	private Sprite2 icon;
	/**
	 * Second splash for screen 13, chosen by selectedIndex at onScreenEvent(4, 1): indexes 0 to 2
	 * share one sprite, 3 to 5 each get their own, and any other index leaves it as it was.
	 */
	private Sprite2 bottomSprite;

	/**
	 * Set by fire on screen 12 so the next update returns -2 without waiting for icon to finish;
	 * that update clears it again for the next visit.
	 */
	private boolean splashSkipped;

	/**
	 * Set by fire on screen 13 or once bottomSprite reports finished. The update after that
	 * returns -2, so a finished animation stays up for one more update.
	 */
	private boolean exitRequested;

	/**
	 * The menu handed to changeState. Its selected index feeds commands 4, 24 and 38 and the
	 * caption on screens 4 and 5, and a menu of type 101 makes update advance animAccum.
	 */
	private MenuItem inputHandler;

	/**
	 * Screen id last passed to changeState. It is assigned at the very end of changeState, so
	 * applyDisplayMode called from there still sees the previous screen here.
	 */
	public static int currentScreen;

	/**
	 * Set by handleResume. The next update with command 20 or 32 re-applies music, and on 20
	 * returns 12 while a round is still playing.
	 */
	private boolean pendingBack;

	/**
	 * Music id last passed to applyDisplayMode, which restarts music only when the new id differs.
	 * Setting it to -1, as handleResume and setActive do, forces the next call to play again even
	 * for the same id.
	 */
	private int frameCounter = -1;

	/**
	 * True after the link screens closed by opening a URL (code 1). While set, applyDisplayMode
	 * ignores moves into or out of state 16, and changeState does not call it when leaving 16.
	 */
	private boolean linkOpened;

	/**
	 * Set by command 3 and kept as the fourth field of the settings record, read back by the
	 * constructor.
	 */
	private boolean confirmed;

	/**
	 * Previous screen id, stored by changeState; applyDisplayMode compares it with 16 for the
	 * linkOpened rule.
	 */
	private int counter;

	/**
	 * Language index. -1 means none has been chosen yet, which hasFlag(37) reports. The settings
	 * record stores it as its first byte, and it also picks the screen 13 splash and the title
	 * background sprite.
	 */
	private int selectedIndex = -1;

	// Key codes that unlock the cheat popup when typed in order on the main screen.
	private static final int[] cheatSequence =
	{
		52, 55, 51, 51, 54
	};

	/**
	 * Allocated on the first key of screen 0 while property 16 exists. It holds the last
	 * cheatSequence.length mapped key codes, each written at elapsed modulo that length.
	 */
	private int[] keyHistory;

	/**
	 * Count of keys fed to the ring buffer. After writing slot elapsed % 5, the oldest key sits at
	 * (elapsed + 1) % 5, which is where the comparison with cheatSequence starts.
	 */
	private int elapsed;

	/**
	 * Popup menu opened by the key sequence. paint draws it on screen 0 while gameStarted2 holds,
	 * and update releases it once countdown runs out.
	 */
	private MenuItem effect;

	/**
	 * Milliseconds left for effect, set to 2000 when it opens; update subtracts each delta and
	 * releases the popup at 0 or below.
	 */
	private int countdown;

	/**
	 * True when device property 5 exists; it alone decides whether item 8 of state 0's menu is
	 * enabled.
	 */
	private boolean canContinue;

	/**
	 * Starts as a copy of the trial controller's enabled flag, and update later sets it from
	 * whether a dialog result equals 4. While set, textFor kind 1 mode 0 uses string 18.
	 */
	private boolean initialized = false;

	/**
	 * Trial controller. It builds and updates the dialogs of screens 17, 18, 19 and 22, answers
	 * hasFlag(41), and supplies the label that decides whether item 0 of state 0 is shown.
	 */
	private TrialController audioPlayer;

	/**
	 * Result of trial event 2 sent at start. hasFlag(38) returns it, and onScreenEvent(3, 0)
	 * builds dialogs only while it holds.
	 */
	private boolean canContinue2;

	/**
	 * Set by requestExit. The next update clears it and returns 0 before any timer, idle check or
	 * screen logic runs.
	 */
	private boolean exitFlag;

	/**
	 * The constructor's four fonts land as bodyFont (first), headingFont (second), buttonFont
	 * (third) and hintFont (fourth). titleFont is loaded at screen 0 step 0 and stays buttonFont
	 * if loading the bitmap font fails.
	 */
	public static BitmapFont bodyFont;
	static BitmapFont titleFont;

	public static BitmapFont buttonFont;

	public static BitmapFont headingFont;

	public static BitmapFont hintFont;

	/**
	 * True once onScreenEvent(0, 0) has loaded the title sprites, so a later step 0 skips the
	 * reload. releaseResources(0) clears it, and screenCode(0) returns 0 while it holds and 5
	 * otherwise.
	 */
	private boolean animating;

	/**
	 * Menu selection saved when command 4 starts a round. changeState restores it once on return
	 * to screen 0 and sets it to -1 again, unless the return comes from screen 16.
	 */
	private int lastState = -1;

	/**
	 * Which ranking drawScores, drawIcon and drawName show: 0 is fruitList, 1 swapList and 2
	 * seedList. Codes 52 and 54 on screen 30 wrap it within 0 to 2, and paintScores sets it to
	 * gameMode.
	 */
	private static int focusIndex;

	/**
	 * Minutes drawn for the idle reshuffle. randomInRange(3, 6) gives 3, 4 or 5, so timeoutMs
	 * becomes 180000, 240000 or 300000.
	 */
	private int randomMinutes;

	private int timeoutMs;

	/**
	 * Raised by round code outside this class; update on screen 20 consumes it once to record the
	 * score, re-rank the table and pay the rank bonus.
	 */
	public static boolean roundFinished;

	/**
	 * Frame time in 8-bit fixed point. update adds delta << 8 and removes whole 62 ms steps: delta
	 * 100 gives 25600, one step of 15872 comes off, and 9728 (38 ms) is carried to the next
	 * update.
	 */
	private int animAccum;

	/**
	 * Last update's delta; painters advance their sprites by it. paint caps it at 50 on the
	 * message screens, and because it is static the cap also holds for every later reader until
	 * the next update.
	 */
	public static int frameDelta;

	/**
	 * Half of the last delta, handed to each ranking label in drawScores as its step size.
	 */
	private static int halfDelta;

	/**
	 * Milliseconds since the last idle reshuffle of the rankings; the reshuffle sets it back to 0.
	 */
	private static int idleTime;

	/**
	 * Grows by delta on every update and is cleared by codes 52 and 54 on screen 30.
	 */
	static int idleTicks;

	/**
	 * Time collected only while command 32 is current; see update for the values at which it drops
	 * back to 0.
	 */
	private static int cycleTime;

	/**
	 * True while a help page is open over menu page 2 or 4. It makes paintMenu call drawPage,
	 * changes the soft keys, and makes back close the help page instead of the menu.
	 */
	private boolean dragging = false;

	/**
	 * Help page drawPage shows, 1 to 3. Page 2 rows 1 to 3 set it directly; page 4 row 3 derives
	 * it from gameMode.
	 */
	private int pageStep = 0;

	/**
	 * Message box of screens 2, 3 and 6, released and rebuilt by each showMessage call.
	 */
	private MenuItem cursor2;

	/**
	 * Focused row of the current menu page. Codes 50 and 56 move it, wrapping inside groupCount.
	 */
	private int focusIndex2;

	/**
	 * Four title backgrounds loaded at screen 0 step 0; paintBackground picks one by
	 * selectedIndex.
	 */
	private static Sprite2[] effectSprites = new Sprite2[4];

	/**
	 * Pictures of help pages 1, 2 and 3; each frame heads one text section of its page.
	 */
	private Sprite2 arrowSprite, cursorSprite, page3Panel;

	/**
	 * leftHold is the scroll step and rightHold the time collected towards raising it. contentTop
	 * is the scrolled y of the page text, contentHeight the viewport height, and contentBottom the
	 * y after the last line.
	 */
	private int leftHold, rightHold, contentTop, contentHeight, contentBottom;

	// Wrapped help text, one array per section
	private String[] page1HeaderLines;

	private String[] page1SecondLines, page2FirstLines;
	private String[] page2SecondLines;
	private String[] page3FirstLines;
	private String[] page3SecondLines;
	private String[] page3ThirdLines;
	private String[] page3FourthLines;

	/**
	 * Computed by drawPage each frame. handleKey latches a scroll key only while the matching flag
	 * holds, so scrolling stops at either end.
	 */
	private boolean canScrollDown;
	private boolean canScrollUp;

	/**
	 * Scroll arrow places from drawPage: x centred, up arrow just above anchorY, down arrow a
	 * third of its width below the viewport.
	 */
	private int iconX, iconY, hintY;

	/**
	 * Drawn twice over the top corners of the message box and advanced by frameDelta each paint.
	 */
	private static Sprite2 bar;

	/**
	 * Running x while loadSwap and loadSeeds place their default labels.
	 */
	private static int slotX;

	/**
	 * Screen height read once at class load; drawHeader places the title screen's bottom bar from
	 * it.
	 */
	private static int screenHeight;

	static int[] sizes1;
	static int[] fadeFrames;
	public static int[] scoreTable;

	/**
	 * Shared sprite whose frame goes back to 0 whenever code 52 or 54 arrives on screen 0 with
	 * event type 0 or 2.
	 */
	public static Sprite2 cursor;

	public static Sprite2 tileSprite;

	/**
	 * Vertical offset of the message box, bobbing between 0 and roughly 5 px.
	 */
	private int bounceOffset = 0;

	/**
	 * Left x of the message box. showMessage sets it to screenWidth, and paint replaces it with
	 * the centred x before drawing each frame.
	 */
	private int boardTop;

	/**
	 * Direction of the bob: true while the offset grows.
	 */
	private boolean bouncingDown = true;

	private int elapsed2 = 0;

	/**
	 * Grows by frameDelta each frame, and its value shifted right by 8 is the per-frame step, so
	 * at least 256 ms must collect before the box moves.
	 */
	private int bounceVelocity;

	/**
	 * Asks the next paint to redo the soft keys. update on screen 30 also uses it to stop the
	 * music and play effect 13 once.
	 */
	private static boolean forceRefresh;

	/**
	 * Pieces of the shared backdrop, loaded at screen 0 step 2, with A also loaded in the
	 * constructor. tileBackdrop tiles A; B, C and D form the top row, and the others are placed
	 * from their frame sizes.
	 */
	private static Sprite2 bgSpriteA;

	private static Sprite2 bgSpriteB;

	private static Sprite2 bgSpriteC;

	private static Sprite2 bgSpriteD;

	private static Sprite2 bgSpriteE;

	private static Sprite2 bgSpriteF;

	private static Sprite2 bgSpriteG;

	private static Sprite2 bgSpriteH;

	private static Sprite2 bgSpriteI;

	/**
	 * Set by command 14 with a one-in-three chance, and cleared by command 4 and by leaving the
	 * board without a bonus. applyDisplayMode on state 30 plays 655361 while it holds.
	 */
	static boolean highRes;

	/**
	 * Set by command 5 and cleared at the start of every other handleCommand. onScreenEvent(8, 6)
	 * turns it into the board's hasBonus, and leaving the board consumes it.
	 */
	private static boolean bonusPending;

	/**
	 * The three slot sprites of screen 32, drawn until one is chosen and then for the slots not
	 * chosen.
	 */
	private Sprite2[] buttons = new Sprite2[3];

	/**
	 * Sprite drawn in place of the chosen slot's button once a choice is made.
	 */
	private Sprite2[] activeSprites = new Sprite2[3];

	private Sprite2 backSprite;

	private Sprite2 panelSprite2;

	/**
	 * slotPositions are where the buttons are drawn and slotCoords where the pointer is aimed;
	 * onScreenEvent(9, 2) gives both the same values.
	 */
	private int[][] slotPositions = new int[3][2];

	private int[][] slotCoords = new int[3][2];

	/**
	 * Created together at screen 9 step 3. releaseResources(9) frees coinShadowSprite inside
	 * blinkTimer's null check, so the two have to stay paired.
	 */
	private Sprite2 blinkTimer;

	private Sprite2 coinShadowSprite;

	/**
	 * Fire on screen 32 once the result shows. The next update clears it and hasExtra, then
	 * returns 35.
	 */
	private boolean confirmPressed;

	/**
	 * Image each particle carries from the chosen slot to the collector.
	 */
	private Sprite2 bubbleSprite;

	/**
	 * Plays once the particles are gone; when it finishes, the result pieces and closeSprite
	 * appear.
	 */
	private Sprite2 collectorSprite;
	private Sprite2 closeSprite;

	/**
	 * Top-left corners of the result pieces; onScreenEvent(9, 1) gives all three the same y.
	 */
	private int resultIconX, resultIconY;

	private int collectorX, collectorY;

	/**
	 * True from the moment the particle list is empty until collectorSprite finishes.
	 */
	private boolean introRunning;

	/**
	 * True once the result is shown; fire then confirms and leaves the screen.
	 */
	private boolean hasButtons;

	private int resultX;

	private int resultY;

	/**
	 * Height of overlay frame 1; it lowers the corner bars onto the message box.
	 */
	private int headerOffset;

	/**
	 * Screen 32 is in its choice phase while false, and true once the coins have been drawn.
	 */
	private boolean gameStarted;

	/**
	 * Title sprite y when the loading screen is not modal: the screen centre, e.g. 160 for 320
	 * high with a 60 px sprite.
	 */
	private int baseY;

	/**
	 * Shown as on or off on the toggle rows and flipped by them; commands 36 and 37 also set it.
	 */
	private static boolean musicOn;

	/**
	 * Vibration switch, read from the settings record and flipped on menu pages 1 and 4.
	 */
	private static boolean vibrationOn;

	/**
	 * Hour of day kept in the day-bonus record beside savedTypeId.
	 */
	private int dayBonusCounter;

	/**
	 * Set by the key sequence on screen 0; nothing in this class clears it. It enables the popup
	 * and the 50000 coin key on the board.
	 */
	public static boolean gameStarted2;

	/**
	 * Best score of mode 0. saveFruits also writes it into label 4, the player's entry in the
	 * ranking.
	 */
	public static int fruitValue;
	/**
	 * Best scores of modes 1 and 2, handled by saveSwap and saveSeeds the way saveFruits handles
	 * fruitValue.
	 */
	public static int highScoreMode1;
	public static int highScoreHard;
	/**
	 * Per-mode stage plus the Xp, Max and Step values, all saved in the mode records. Reset values
	 * are 1, 0, 100 and 10, and a stored stage of 0 triggers that reset.
	 */
	public static int fruitStage;
	public static int swapStage;
	public static int seedStage;
	public static int fruitXp;
	public static int swapXp;
	public static int seedXp;
	public static int fruitMax;
	public static int swapMax;
	public static int seedMax;
	public static int fruitStep;
	public static int swapStep;
	public static int seedStep;

	/**
	 * Five AnimatedLabel rankings, one per mode, filled by the load methods. Element 4 is the
	 * player's entry; in a default table its type is 4.
	 */
	private static Vector fruitList;
	private static Vector seedList;
	private static Vector swapList;

	/**
	 * Coin balance: 8000 on a first run, replaced by the "gamedata" record when present, raised by
	 * rank and bonus payouts, and copied to and from ScoreBoard.score.
	 */
	public static int dayBonusCoins;
	/**
	 * Per-mode values saved last in each scalar block and shown after the footer text on the
	 * loading and score screens.
	 */
	public static int bestTimeEasy;
	public static int bestTimeNormal;
	public static int bestTimeHard;

	/**
	 * End-of-round bonus added up by the games.
	 */
	public static int bonusTotal;

	/**
	 * Round values the games keep between rounds that have no place in the mode records.
	 */
	public static int savedCombo, savedPoints, savedPieces, savedLastScore;

	/**
	 * Coins paid for a better rank in modes 0, 1 and 2; see the round handling in update.
	 */
	private static int bonusA;
	private static int bonusB;
	private static int bonusC;

	/**
	 * Item flags set from the board's bought items, slot by slot and mode by mode. resetFlags2
	 * clears all eight and resetFlags the six lettered ones.
	 */
	public static boolean bonusUnlockedA;
	public static boolean bonusUnlockedB;
	public static boolean bonusUnlockedC;
	public static boolean dayBonusClaimed;
	public static boolean bonusUnlockedD;
	public static boolean bonusUnlockedE;
	public static boolean bonusUnlockedF;
	public static boolean bonusAwarded;

	/**
	 * Three flags stored in the day-bonus record; a first run sets all three true.
	 */
	private static boolean bonusFlagOne;
	private static boolean bonusFlagTwo;
	private static boolean bonusFlagThree;

	/**
	 * Coins drawn for the chosen slot on screen 32.
	 */
	private int bonusPoints;

	/**
	 * Wrapped text of string 90, drawn under the result on screen 32.
	 */
	private String[] resultLines;

	/**
	 * bonusPoints as text, centred on panelSprite2.
	 */
	private String resultTitle;

	/**
	 * Resource ids of the five icons of each ranking; initSprites builds one sprite per id.
	 */
	private static int[] fruitSpriteIds, swapSpriteIds, seedSpriteIds;

	/**
	 * Icons for rankings 0, 1 and 2, chosen by focusIndex in drawIcon.
	 */
	private static Sprite2[] fruitSprites;

	private static Sprite2[] iconsTheme1;

	private static Sprite2[] digitSprites;

	/**
	 * Drawn once per slot with its frame set to the slot index, 20 px above the last label row.
	 */
	private static Sprite2 rankBadge;

	public static Sprite2 backgroundSprite;

	/**
	 * Starting values of the five labels when a mode has no record; the player's entry starts at
	 * 0.
	 */
	private static int[] fruitPrices, swapPrices, seedPrices;

	/**
	 * Gap between ranking slots, (screenWidth - 5 * width) / 8: a 240 px screen with 32 px icons
	 * gives 10.
	 */
	private int slotGap;

	/**
	 * Created by each constructor; all random draws here go through randomInRange.
	 */
	private static Random random;

	/**
	 * Scratch copy of a ranking's five values, used to find the maximum during the idle reshuffle.
	 */
	private static int[] rowEndTimes;

	/**
	 * Current values of the labels picked by pickRandomSlots, the lower bounds of their new
	 * values.
	 */
	private static int[] pickedValues;

	/**
	 * Highest value in the ranking being reshuffled; new values are drawn up to it plus 1499.
	 */
	private static int maxRowTime;

	/**
	 * Slot indexes drawn by pickRandomSlots, -1 when unused. pickedRanges holds the new value for
	 * each, and pickCount says how many of the two are valid.
	 */
	private static int[] pickedIndexes;

	private static int pickCount;

	private static int[] pickedRanges;

	/**
	 * Display names per ranking; entry 4 comes from string 72 and the rest are fixed.
	 */
	private static String[] fruitNames;
	private static String[] namesTheme1;
	private static String[] namesTheme2;

	/**
	 * True when a day bonus is available. hasFlag(48) reports it, and confirming the bonus screen
	 * clears it.
	 */
	private static boolean hasExtra;

	/**
	 * Day of month at the last bonus check, stored as an int in the day-bonus record and as a byte
	 * at the end of the settings record.
	 */
	private int savedTypeId;

	/**
	 * Tip string ids per mode, created by paintLoading the first time it picks a tip for that
	 * mode; paintScores indexes the same arrays.
	 */
	private static int[] easyTextIds, normalTextIds, hardTextIds;

	/**
	 * Tip text drawn at random for the loading screen.
	 */
	private String randomLine;

	/**
	 * Current tip wrapped to the screen width; the loading and score screens draw one line per
	 * entry and size their panel by its length.
	 */
	private static String[] wrappedLines;

	/**
	 * titleSprite animates on the loading screen and bottomBanner on the score screen; initLayout
	 * creates both.
	 */
	private static Sprite2 titleSprite, bottomBanner;

	/**
	 * Mode name plus the loading dots, rebuilt on every modal paintLoading.
	 */
	private static StringBuffer subtitleBuffer;

	/**
	 * Mode names for modes 1, 2 and 0, from strings 52, 54 and 53.
	 */
	private String labelNormal;

	private String labelHard;

	private String labelEasy;

	/**
	 * Dot phase 0 to 4. Every paintLoading call moves it one step, so the title shows one to four
	 * dots and then none.
	 */
	private int lockX;

	/**
	 * Asks paintLoading to draw a new tip. Set when a mode is chosen on page 0 and on changes to
	 * screens 20 and 31.
	 */
	private static boolean refreshFlag;

	/**
	 * Cleared by changeState. While set, paintLoading draws the tip, mode name and best values;
	 * otherwise only the title.
	 */
	public static boolean modalOpen;

	/**
	 * baseTitle plus the dots, refilled on each paintLoading call.
	 */
	private StringBuffer titleBuffer = new StringBuffer();

	private String baseTitle;

	/**
	 * Centre x of the title sprites, (canvasWidth - w) / 2 + w / 2: 120 for a 240 px screen and a
	 * 100 px sprite.
	 */
	private static int bannerX;

	/**
	 * y of the title or banner sprite, set by the painters just before drawing it.
	 */
	private static int textY;

	/**
	 * Set by every changeState. The next paintLoading or paintScores appends " : " and the mode's
	 * values to helpText and footerText once; since changeState also reloads both strings, the
	 * suffix never doubles.
	 */
	private static boolean scoreDirty;

	/**
	 * Bottom-panel lines of the loading and score screens.
	 */
	private static String helpText, footerText;

	/**
	 * Position in the mode's tip list, advanced by paintScores.
	 */
	private static int wordIndex;

	/**
	 * Shared arrow sprites loaded at screen 0 step 0, drawn by the board, paintArrows and
	 * drawHeader.
	 */
	public static Sprite2 leftArrow;

	public static Sprite2 rightArrow;

	/**
	 * Scroll arrows of the help pages; the pressed variants show while a scroll key is latched.
	 */
	private static Sprite2 upArrow, downArrow;

	/**
	 * Latched by handleKey on code 50 or 56 while the matching scroll direction is possible, and
	 * cleared on event type 1.
	 */
	private static boolean upPressed;

	private static boolean downPressed;

	private static Sprite2 upArrowPressed;

	private static Sprite2 downArrowPressed;

	/**
	 * Hit boxes from paintArrows as x, y, width, height.
	 */
	private static int[] leftArrowBounds;

	private static int[] rightArrowBounds;

	/**
	 * Bottom bar of screen 32. barBackground also marks whether initStatics has run, for the
	 * constructor and the bar painter.
	 */
	private static Sprite2 barBackground;

	private static Sprite2 barLeftCap;

	private static Sprite2 barMiddle;

	private static Sprite2 barRightCap;

	/**
	 * Particles flying on screen 32. removeListener takes an entry out, and an empty list starts
	 * the collector animation.
	 */
	private static Vector particles;

	/**
	 * Time the chosen slot has been shown on screen 32.
	 */
	private int choiceTime;

	/**
	 * Number of particles spawned from the chosen slot.
	 */
	private int particleCount = 20;

	/**
	 * Makes the particles spawn once per choice rather than every frame.
	 */
	private boolean particlesSpawned;

	private String titleText, subtitleText;

	/**
	 * Pointer targets per slot on screen 32; the down arrow hangs above the active one.
	 */
	private int[] pointerXs = new int[3], pointerYs = new int[3];

	/**
	 * Active slot 0 to 2 on screen 32; codes 52 and 54 on event type 1 move it with wrap.
	 */
	private int activeSlot = 0;

	/**
	 * Menu page shown by screens 33 to 36 and used for the title bar of screens 9 to 11; -1 until
	 * changeState picks one.
	 */
	public static int currentPage;

	/**
	 * Rows per menu page, set at screen 0 step 3 to 3, 3, 4, 2 and 5; before that every count is
	 * 0.
	 */
	private static int[] groupSizes;

	/**
	 * Row capacity of every page. The static block sets it to 6 before any instance exists, so the
	 * instance arrays sized by it get six columns.
	 */
	private static int itemsPerGroup;

	/**
	 * One sprite per row index, shared by all pages. Frame 5 is set when a row is revealed or
	 * toggled, and resetItemCursors puts frame 0 back.
	 */
	private static Sprite2[] menuCursors;

	/**
	 * Title bar: frame 0 at the left, frame 1 tiled, frame 2 at the right. Titles are centred on
	 * frame 2's y and height.
	 */
	static Sprite2 headerSprite;

	/**
	 * Title text of message screens 2 and 6, from string 20.
	 */
	private String titleLabel2;

	/**
	 * Row chosen per page while its confirm animation runs; -1 once it has been handled.
	 */
	private int[] groupSelection = new int[5];

	/**
	 * True per page while cursorMarker plays on the chosen row; pollMenuCommand acts when it
	 * finishes.
	 */
	private boolean[] groupActive = new boolean[5];

	/**
	 * Rows already revealed per page. Only revealed rows draw their text and accept fire.
	 */
	private boolean[][] groupChecked = new boolean[5][itemsPerGroup];

	/**
	 * Page titles, from loadStrings.
	 */
	private String[] itemNames = new String[5];

	private String[][] groupNames = new String[5][itemsPerGroup];

	/**
	 * Title bar x and y per page; every y is -25, lifting the bar partly above the top edge.
	 */
	private static int[] groupX;

	private static int[] itemYs;

	/**
	 * Title text y per page: the bar's y plus frame 2's y plus half of what frame 2's height
	 * leaves beside the font.
	 */
	private int[] itemTextY = new int[5];

	/**
	 * Rows revealed on the current page. changeState and closing a help page set it back to 1.
	 */
	private int groupCount;

	/**
	 * Row corners as [page][row][0] for x and [1] for y.
	 */
	private static int[][][] groupCoords;

	/**
	 * Latched by the back soft key (code 5, event type 3) on screens 33 to 36. pollMenuCommand
	 * consumes it, and a further back key is not latched while it is set.
	 */
	private boolean backPressed;

	private Sprite2 footerSprite;

	/**
	 * On and off texts of the toggle rows, from strings 7 and 8.
	 */
	private String onLabel, offLabel;

	/**
	 * Plays on the chosen row; when it reports finished, pollMenuCommand acts on that row.
	 */
	private Sprite2 cursorMarker;

	/**
	 * Where cursorMarker plays: the chosen row's corner.
	 */
	private int cursorX;

	private int cursorY;

	/**
	 * Stage numbers of modes 0, 1 and 2 as text; page 0 rows 0 to 2 draw them.
	 */
	private StringBuffer fruitText = new StringBuffer();
	private StringBuffer swapText = new StringBuffer();
	private StringBuffer seedText = new StringBuffer();

	/**
	 * Clip area of the help pages, taken from contentTop and contentHeight on the first draw.
	 */
	private int viewportTop;

	private int viewportHeight;

	/**
	 * Top limit for scrolling: contentTop as measured on the first draw.
	 */
	private int anchorY;

	/**
	 * Tells drawPage to measure its layout again; set whenever a help page opens.
	 */
	private boolean firstDraw = true;

	/**
	 * Fire on screen 32 before a choice; the next update draws the coins and clears it.
	 */
	private boolean actionQueued;

	/**
	 * Chosen slot on screen 32, -1 before any choice.
	 */
	private int dragSlot = -1;

	private static int screenWidth;

	/**
	 * Bottom bar of the title screen in three frames, placed by drawHeader.
	 */
	private static Sprite2 headerBar;

	private static Sprite2 titleLabel;

	private static Sprite2 footerLabel;

	/**
	 * Text centred on the title screen's bottom bar.
	 */
	private static String statusText;

	/**
	 * Bar y and arrow places computed by drawHeader.
	 */
	private static int headerY;

	private static int leftArrowX;

	private static int rightArrowX;

	private static int arrowY;

	/**
	 * Mode 0, 1 or 2, set from the row chosen on menu page 0. It picks the record, the music and
	 * the tip list.
	 */
	static int gameMode;

	/**
	 * y of the last label drawScores drew; the rank badges sit 20 px above it.
	 */
	private static int lastRowY;

	/**
	 * Size of frame 0 of the first fruit sprite.
	 */
	static int spriteWidth;

	static int spriteHeight;

	/**
	 * Scratch list for computeRanksMode0, emptied at its end; sortedScoresB and C play the same
	 * role for the other rankings.
	 */
	private static Vector sortedScoresA;

	/**
	 * Slot x per rank for fruitList; rankIdsMode1 and rankIdsMode2 do the same for the other two,
	 * with index 0 the top rank.
	 */
	private static int[] fruitSlotX;
	private static int[] rankIdsMode1;
	private static int[] rankIdsMode2;
	/**
	 * Player rank per mode, 1-based: [0] before and [1] after the last computeRanks call.
	 */
	public static int[] ranksMode0;
	public static int[] ranksMode1;
	public static int[] ranksMode2;

	private static Vector sortedScoresB, sortedScoresC;

	/**
	 * Time on message screens and screens 28 and 29; showMessage resets it and paint caps it at
	 * 400.
	 */
	private int accumulatedTime;

	/**
	 * Canvas size read at class load.
	 */
	private static int canvasWidth, canvasHeight;

	/**
	 * Nine-part frame for the message box and board panel; frames 0, 3 and 6 start its three rows.
	 */
	public static Sprite2 overlay;

	/**
	 * Nine-part frame for the loading and score panels.
	 */
	private static Sprite2 panelSprite;

	static
	{
		// The sizes are read once at class load, so handleResize leaves screenWidth, screenHeight,
		// canvasWidth and canvasHeight at their first values.
		Device.getHeight();
		Device.getWidth();
		Device.getWidth();
		screenHeight = Device.getHeight();
		sizes1 = new int[4];
		fadeFrames = new int[4];
		scoreTable = new int[4];
		bgSpriteA = null;
		bgSpriteB = null;
		bgSpriteC = null;
		bgSpriteD = null;
		bgSpriteE = null;
		bgSpriteF = null;
		bgSpriteG = null;
		bgSpriteH = null;
		bgSpriteI = null;
		highRes = false;
		new Vector();
		new Vector();
		new Vector();
		gameStarted2 = false;
		fruitList = new Vector();
		seedList = new Vector();
		swapList = new Vector();
		bonusFlagOne = false;
		bonusFlagTwo = false;
		bonusFlagThree = false;
		rowEndTimes = new int[5];
		pickedValues = new int[5];
		pickedIndexes = new int[2];
		pickedRanges = new int[2];
		wrappedLines = new String[20];
		subtitleBuffer = new StringBuffer();
		leftArrowBounds = new int[4];
		rightArrowBounds = new int[4];
		particles = new Vector();
		currentPage = -1;
		groupSizes = new int[5];
		// Must be set before groupCoords below and before any instance is made, because
		// groupChecked and groupNames size their rows with it.
		itemsPerGroup = 6;
		menuCursors = new Sprite2[6];
		groupX = new int[5];
		itemYs = new int[5];
		groupCoords = new int[5][itemsPerGroup][2];
		screenWidth = Device.getWidth();
		headerBar = null;
		titleLabel = null;
		footerLabel = null;
		// Starts with the same text that focusTitleItem(0) selects.
		statusText = Device.getString(73);
		gameMode = 0;
		sortedScoresA = new Vector();
		fruitSlotX = new int[5];
		rankIdsMode1 = new int[5];
		rankIdsMode2 = new int[5];
		ranksMode0 = new int[2];
		ranksMode1 = new int[2];
		ranksMode2 = new int[2];
		sortedScoresB = new Vector();
		sortedScoresC = new Vector();
		canvasWidth = Device.getWidth();
		canvasHeight = Device.getHeight();
	}

	/**
	 * Builds the shared fonts and sprites, then restores saved data. initSprites must run before
	 * loadFruits, loadSeeds and loadSwap, because their default layouts and the layout methods
	 * measure fruitSprites[0]. The day-bonus record is read and rewritten at once, "gamedata" may
	 * then replace the coin balance, and "settings" last sets language, sound and vibration.
	 */
	public GameState(DCFun dc, BitmapFont font, BitmapFont font2, BitmapFont font3, BitmapFont font4)
	{
		this.dcFun = dc;

		// random is static, so each new instance replaces the generator every static helper
		// shares.
		random = new Random();

		this.frameView = new SoccerGame(font, font2, font3);

		bgSpriteA = new Sprite2(1179675);

		buttonFont = font3;
		bodyFont = font;
		headingFont = font2;
		hintFont = font4;
		titleScreen = new MenuScreen();
		boardLayer = new ScoreBoard();

		fruitSpriteIds = new int[] { 1114116, 1114128, 1114129, 1114121, 1114115 };
		swapSpriteIds = new int[] { 1114123, 1114122, 1114129, 1114128, 1114115 };
		seedSpriteIds = new int[] { 1114121, 1114118, 1114124, 1114116, 1114115 };

		// The last entry of each price row belongs to the player's label, which therefore starts
		// at 0.
		fruitPrices = new int[] { 300, 450, 600, 800, 0 };
		swapPrices = new int[] { 260, 480, 640, 800, 0 };
		seedPrices = new int[] { 400, 520, 740, 800, 0 };

		initNames();

		this.canContinue = Device.getProperty(5) != null;

		audioPlayer = Device.getTrialController();
		// The conditional gives 4 only when enabled, so this copies enabled.
		this.initialized = (audioPlayer.enabled ? 4 : 2) == 4;

		canContinue2 = this.audioPlayer.handleEvent(2);

		try
		{
			// A font built from a system font here is not kept, and an IOException from it is
			// ignored.
			new BitmapFont(null, null, Font.getFont(32, 0, 8), 0, -1);
		}
		catch(IOException e)
		{
		}

		// overlay is static, so only the first instance loads it and reads headerOffset from its
		// frame 1.
		if(overlay == null)
		{
			overlay = new Sprite2(983075);
			headerOffset = overlay.getFrame(1).height;
			overlay.setFrame(0);
		}

		initLayout();

		bar = new Sprite2(1114166);

		// barBackground marks whether initStatics has run; the static sprites it loads outlive
		// this instance.
		if(barBackground == null)
		{
			initStatics();
		}

		initSprites();

		Calendar calendar = Calendar.getInstance();
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		// Record layout: version byte, day of month, coins, hour, then three booleans, the order
		// saveDayBonus writes.
		StreamBuffer dayBonusData = Device.loadRecord("daybonus");
		boolean dayBonusLoaded = false;
		if(dayBonusData != null)
		{
			try
			{
				// keeps the EOFException handler legal for the compiler
				if(false)
				{
					throw (EOFException) null;
				}
				dayBonusData.readUnsignedByte(); // version
				savedTypeId = dayBonusData.readInt();
				dayBonusCoins = dayBonusData.readInt();
				dayBonusCounter = dayBonusData.readInt();
				bonusFlagOne = dayBonusData.readBoolean();
				bonusFlagTwo = dayBonusData.readBoolean();
				bonusFlagThree = dayBonusData.readBoolean();
				// the bonus is granted again only when both the day and the hour have changed
				if(savedTypeId == dayOfMonth || dayBonusCounter == hourOfDay)
				{
					hasExtra = false;
				}
				else
				{
					dayBonusCounter = hourOfDay;
					savedTypeId = dayOfMonth;
					hasExtra = true;
				}
				dayBonusLoaded = true;
			}
			catch(EOFException e)
			{
			}
		}
		// No usable record: a first run gets 8000 coins, all three flags and an available bonus.
		if(!dayBonusLoaded)
		{
			savedTypeId = dayOfMonth;
			hasExtra = false;

			dayBonusCoins = 8000;
			dayBonusCounter = hourOfDay;

			bonusFlagOne = true;
			bonusFlagTwo = true;
			bonusFlagThree = true;
			hasExtra = true;
		}
		// Written at once, so the day and hour just stored count at the next start.
		saveDayBonus();

		// When present, this record's coin value replaces the day-bonus one; a record too short to
		// read is saved again with a null buffer.
		StreamBuffer fileData = Device.loadRecord("gamedata");
		if(fileData != null)
		{
			try
			{
				// keeps the EOFException handler legal for the compiler
				if(false)
				{
					throw (EOFException) null;
				}
				fileData.readUnsignedByte(); // version
				dayBonusCoins = fileData.readInt();
			}
			catch(EOFException e)
			{
				Device.saveRecord("gamedata", (StreamBuffer) null, 1);
			}
		}

		loadFruits();
		loadSeeds();
		loadSwap();

		this.frameCounter = -1;

		// Property 7 picks the device default language, and a single language is chosen without
		// asking; otherwise selectedIndex stays -1 unless the settings record sets it.
		if(Device.getProperty(7) != null)
		{
			this.selectedIndex = Device.getDefaultLanguage();
		}
		else if(Device.getLanguages().length == 1)
		{
			this.selectedIndex = 0;
		}

		StreamBuffer settingsData = Device.loadRecord("settings");
		if(settingsData != null)
		{
			try
			{
				// keeps the EOFException handler legal for the compiler
				if(false)
				{
					throw (EOFException) null;
				}
				// An out-of-range language byte falls back to 0 before setLanguage sees it.
				this.selectedIndex = settingsData.readUnsignedByte();
				if(this.selectedIndex < 0 || this.selectedIndex >= Device.getLanguages().length)
				{
					this.selectedIndex = 0;
				}
				this.dcFun.setLanguage(this.selectedIndex);
				Device.setSoundMode(settingsData.readUnsignedByte());
				// The flag read from settings is stored in vibrationOn and passed to the
				// device in one step.
				Device.setVibration(vibrationOn = settingsData.readBoolean());
				// The trailing savedTypeId byte that saveSettings writes is not read back.
				confirmed = settingsData.readBoolean();
			}
			catch(EOFException ex)
			{
			}
		}
	}

	/**
	 * Makes the next update re-apply music: pendingBack asks for it, and frameCounter -1 makes
	 * applyDisplayMode restart even an unchanged id.
	 */
	public final void handleResume()
	{
		this.pendingBack = true;
		this.frameCounter = -1;
	}

	/**
	 * Adjusts to a size change. Link screen 16 reloads its menus, dialog screens 17, 18, 19 and 22
	 * rebuild theirs, screens 13, 14, 15, 21 and 23 rebuild nothing here, and the round view
	 * adjusts in every case.
	 */
	public final void handleResize()
	{
		if(currentScreen != 13 && currentScreen != 14
				&& currentScreen != 23 && currentScreen != 21
				&& currentScreen != 15)
		{
			if(currentScreen == 16)
			{
				AdMenu.loadMenus();
			}
			else if(currentScreen == 19
					|| currentScreen == 17
					|| currentScreen == 22
					|| currentScreen == 18)
			{
				this.audioPlayer.buildDialogs();
			}
		}
		this.frameView.onResize();
	}

	/**
	 * Sets the bar text for ranking 0, 1 or 2 to strings 73, 75 and 74, the same choice drawScores
	 * makes; any other key leaves the text unchanged.
	 */
	private static void focusTitleItem(int key)
	{
		switch(key)
		{
			case 0:
				statusText = Device.getString(73);
				break;
			case 1:
				statusText = Device.getString(75);
				break;
			case 2:
				statusText = Device.getString(74);
				break;
		}
	}


    /**
     * Advances the current screen by delta milliseconds, with command as the screen id. It returns
     * -1 to stay, 0 after requestExit, and -2, -3 or a screen or action code that the caller acts
     * on. Shared timers and the idle ranking reshuffle run before the per-screen switch; the popup
     * countdown runs after it.
     */
    public final int update(int command, int delta) {
        // GameMidlet.skipUpdate is raised on every screen except 20, and on 20 only while phase 5
        // has a result pending.
        if (currentScreen != 20 || (SoccerGame.phase == 5 && SoccerGame.resultPending)) {
            GameMidlet.skipUpdate = true;
        }

        int code;

        // requestExit wins over everything else: no timer advances on that update.
        if (exitFlag) {
            exitFlag = false;
            return 0;
        }

        // Stored before the switch so that paint code this frame reads the same timing.
        frameDelta = delta;
        halfDelta = delta / 2;
        idleTime += delta;
        idleTicks += delta;

        // cycleTime drops to 0 when the new sum is 0 or less, exactly 300, or 600 and above; from
        // 301 to 599 it keeps growing. With delta 100 it resets at 300; with 250 it passes 500 and
        // resets at 750.
        if (command == 32 && ((cycleTime += delta) <= 0 || cycleTime >= 300) && (cycleTime <= 300 || cycleTime >= 600)) {
            cycleTime = 0;
        }
        // While the title screen shows, the ranking on display follows the title screen's
        // selection, one lower.
        if (currentScreen == 30) {
            code = 0;
            focusIndex = titleScreen.selection - 1;
        }

        // After a random idle period, move the chosen entries of each ranking table and save them again
        if (idleTime > 180000) {
            // A new 3 to 5 minute limit is drawn on every update past 180000 ms, so the 3-minute
            // limit, drawn about one time in three, starts the reshuffle within a few updates.
            randomMinutes = randomInRange(3, 6);
            timeoutMs = randomMinutes * 1000 * 60;
            if (idleTime > timeoutMs) {
                idleTime = 0;
                AnimatedLabel timerCandidate = null;
                // Element 4 is the player's label; new values are capped at its value plus 800 per
                // stage, so 1000 at stage 2 caps at 2600.
                AnimatedLabel bonusRef = (AnimatedLabel) swapList.elementAt(4);
                for (code = 0; code < swapList.size(); code++) {
                    AnimatedLabel slot;
                    if ((slot = (AnimatedLabel) swapList.elementAt(code)) != null) {
                        rowEndTimes[code] = slot.value;
                    }
                }
                maxRowTime = rowEndTimes[0];
                for (code = 0; code < swapList.size(); code++) {
                    if (rowEndTimes[code] > maxRowTime) {
                        maxRowTime = rowEndTimes[code];
                    }
                }
                // The argument selects the table: 1 for swapList, 0 for fruitList and 2 for seedList,
                // matching the computeRanksModeN and saveN calls that follow. The loop below reads
                // pickCount, pickedIndexes and pickedRanges straight after this call.
                pickRandomSlots(1);
                // A label changes when its type equals a picked index; the loops stop before the
                // last entry and skip type 4, so the player's label keeps its value.
                for (code = 0; code < pickCount; code++) {
                    for (int inner = 0; inner < swapList.size() - 1; inner++) {
                        AnimatedLabel sb;
                        if ((sb = (AnimatedLabel) swapList.elementAt(inner)) != null && sb.type != 4) {
                            if (sb.type == pickedIndexes[code]) {
                                sb.value = pickedRanges[code];
                                if (sb.value > bonusRef.value + swapStage * 800) {
                                    sb.value = bonusRef.value + swapStage * 800;
                                }
                                // Entries sharing a value are pushed apart
                                for (int conflict = 0; conflict < swapList.size() - 1; conflict++) {
                                    AnimatedLabel other;
                                    if ((other = (AnimatedLabel) swapList.elementAt(conflict)) != sb && other.value == sb.value) {
                                        // Each clash adds 20, then the entries up to the clash are
                                        // checked against the new value: 700 against an existing
                                        // 700 becomes 720, and 740 if an entry at or before that
                                        // point already holds 720.
                                        sb.value += 20;
                                        for (int check = conflict; check >= 0; check--) {
                                            AnimatedLabel cb;
                                            if ((cb = (AnimatedLabel) swapList.elementAt(check)) != sb && cb.value == sb.value) {
                                                sb.value += 20;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The table is re-ranked and saved before the next one is handled; the fruit and
                // seed tables below repeat the same steps with their own stage.
                computeRanksMode1();
                saveSwap();
                timerCandidate = (AnimatedLabel) fruitList.elementAt(4);
                for (code = 0; code < fruitList.size(); code++) {
                    AnimatedLabel sb;
                    if ((sb = (AnimatedLabel) fruitList.elementAt(code)) != null) {
                        rowEndTimes[code] = sb.value;
                    }
                }
                maxRowTime = rowEndTimes[0];
                for (code = 0; code < fruitList.size(); code++) {
                    if (rowEndTimes[code] > maxRowTime) {
                        maxRowTime = rowEndTimes[code];
                    }
                }
                pickRandomSlots(0);
                for (code = 0; code < pickCount; code++) {
                    for (int inner = 0; inner < fruitList.size() - 1; inner++) {
                        AnimatedLabel sb;
                        if ((sb = (AnimatedLabel) fruitList.elementAt(inner)) != null && sb.type != 4) {
                            if (sb.type == pickedIndexes[code]) {
                                sb.value = pickedRanges[code];
                                if (sb.value > timerCandidate.value + fruitStage * 800) {
                                    sb.value = timerCandidate.value + fruitStage * 800;
                                }
                                for (int conflict = 0; conflict < fruitList.size() - 1; conflict++) {
                                    AnimatedLabel other;
                                    if ((other = (AnimatedLabel) fruitList.elementAt(conflict)) != sb && other.value == sb.value) {
                                        sb.value += 20;
                                        for (int check = conflict; check >= 0; check--) {
                                            AnimatedLabel cb;
                                            if ((cb = (AnimatedLabel) fruitList.elementAt(check)) != sb && cb.value == sb.value) {
                                                sb.value += 20;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                computeRanksMode0();
                saveFruits();
                bonusRef = (AnimatedLabel) seedList.elementAt(4);
                for (code = 0; code < seedList.size(); code++) {
                    AnimatedLabel sb;
                    if ((sb = (AnimatedLabel) seedList.elementAt(code)) != null) {
                        rowEndTimes[code] = sb.value;
                    }
                }
                maxRowTime = rowEndTimes[0];
                for (code = 0; code < seedList.size(); code++) {
                    if (rowEndTimes[code] > maxRowTime) {
                        maxRowTime = rowEndTimes[code];
                    }
                }
                pickRandomSlots(2);
                for (code = 0; code < pickCount; code++) {
                    for (int inner = 0; inner < seedList.size() - 1; inner++) {
                        AnimatedLabel sb;
                        if ((sb = (AnimatedLabel) seedList.elementAt(inner)) != null && sb.type != 4) {
                            if (sb.type == pickedIndexes[code]) {
                                sb.value = pickedRanges[code];
                                if (sb.value > bonusRef.value + seedStage * 800) {
                                    sb.value = bonusRef.value + seedStage * 800;
                                }
                                for (int conflict = 0; conflict < seedList.size() - 1; conflict++) {
                                    AnimatedLabel other;
                                    if ((other = (AnimatedLabel) seedList.elementAt(conflict)) != sb && other.value == sb.value) {
                                        sb.value += 20;
                                        for (int check = conflict; check >= 0; check--) {
                                            AnimatedLabel cb;
                                            if ((cb = (AnimatedLabel) seedList.elementAt(check)) != sb && cb.value == sb.value) {
                                                sb.value += 20;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                computeRanksMode2();
                saveSeeds();
            }
        }

        // Only a menu of type 101 advances animAccum; see that field for the fixed-point
        // arithmetic.
        if (inputHandler != null && inputHandler.getType() == 101) {
            animAccum += delta << 8;
            if ((code = animAccum / 62 >> 8) > 0) {
                animAccum -= code * 62 << 8;
            }
        }

        // After a resume, screen 32 re-applies its music; on screen 20 the music is re-applied
        // only while a result is pending, and a round still playing returns 12 instead of ticking.
        if (pendingBack) {
            pendingBack = false;
            if (command == 20) {
                if (SoccerGame.resultPending) {
                    applyDisplayMode(command);
                }
                if (SoccerGame.isPlaying()) {
                    return 12;
                }
            } else if (command == 32) {
                applyDisplayMode(command);
            }
        }
        switch (command) {
            // Message screens only count time here; their box animation runs in paint.
            case 3:
                accumulatedTime += delta;
                break;
            case 2:
                accumulatedTime += delta;
                break;
            case 6:
                accumulatedTime += delta;
                break;
            case 12:
                // Fire or the end of the animation ends the splash with -2 and re-arms
                // splashSkipped for the next visit.
                if (!splashSkipped && !icon.isFinished()) {
                    icon.advance(delta);
                    break;
                }
                splashSkipped = false;
                return -2;
            case 13:
               
                // The flag set below is acted on by the next call, so the finished frame stays on
                // screen for one more update.
                if (exitRequested) {
                    return -2;
                }
                if (bottomSprite.isFinished()) {
                    exitRequested = true;
                }
                bottomSprite.advance(delta);
                break;
            case 28:
            case 29:
                accumulatedTime += delta;
                break;
            // Link screens. The menu for wantedPage is built and laid out on the first update that
            // asks for it, and only later updates run it, so a page change costs one update of
            // layout.
            case 14:
            case 15:
            case 16:
            case 21:
            case 23:
                GameMidlet.skipUpdate = true;
                code = 0;
                AdMenu.elapsedTime += delta;
                // With no links the screen closes at once with code 2.
                if (AdMenu.links.length == 0) {
                    code = 2;
                } else {
                    Object target = null;
                    // wantedPage 0 or above indexes linkMenus, -1 selects nextMenu and -2 selects
                    // prevMenu.
                    if (AdMenu.wantedPage >= 0) {
                        target = AdMenu.linkMenus[AdMenu.wantedPage];
                    } else if (AdMenu.wantedPage == -1) {
                        target = AdMenu.nextMenu;
                    } else if (AdMenu.wantedPage == -2) {
                        target = AdMenu.prevMenu;
                    }
                    if (AdMenu.linkMenu == null || AdMenu.linkMenu != target) {
                        AdMenu.shownPage = AdMenu.wantedPage;
                        AdMenu.linkMenu = (MenuItem) target;
                        AdMenu.linkMenu.layout();
                    } else {
                        int[] result;
                        if ((result = AdMenu.linkMenu.update(delta)) != null) {
                            // After prevMenu finishes, the state returns to the link index saved
                            // in returnPage. After nextMenu finishes, the screen closes.
                            if (AdMenu.shownPage < 0) {
                                if (AdMenu.shownPage == -2) {
                                    AdMenu.wantedPage = AdMenu.returnPage;
                                } else {
                                    code = 2;
                                }
                            } else if (result[1] == AdMenu.openKey) {
                                AdMenu.pendingUrl = AdMenu.links[AdMenu.shownPage];
                                if (AdMenu.pendingUrl.equals("nolink")) {
                                    AdMenu.returnPage = AdMenu.shownPage;
                                    AdMenu.wantedPage = -2;
                                } else if (GameMidlet.openUrl(AdMenu.pendingUrl)) {
                                    code = 1;
                                } else {
                                    AdMenu.wantedPage = -1;
                                }
                            } else {
                                code = 2;
                            }
                        }
                    }
                    // Leaving the screen stops the music and drops every menu and image reference.
                    // The next visit therefore starts from wantedPage 0.
                    if (code != 0) {
                        AdMenu.shownPage = 0;
                        AdMenu.wantedPage = 0;
                        Device.stopMusic();
                        AdMenu.linkMenu = null;
                        AdMenu.linkMenus = null;
                        AdMenu.nextMenu = null;
                        AdMenu.prevMenu = null;
                        AdMenu.leftArrow = null;
                        AdMenu.rightArrow = null;
                    }
                }
                // Codes 1 (URL opened) and 2 (closed) both leave with -3; linkOpened records which
                // one for applyDisplayMode.
                if (code != 0) {
                    linkOpened = code == 1;
                    return -3;
                }
                break;
            case 17:
            case 18:
            case 19:
            case 22:
                // A nonzero dialog result ends the dialog screen. Result 4 marks the trial as
                // initialized, and screen 19 leaves with -3 while the others leave with -2.
                if ((code = audioPlayer.update(delta)) != 0) {
                    initialized = code == 4;
                    if (command == 19) {
                        return -3;
                    }
                    return -2;
                }
                break;
            case 20:
                // tick's codes 1, 3 and 2 become results 12, 14 and -2 below; any other code keeps
                // the screen.
                code = frameView.tick(delta);
                if (SoccerGame.timeWarning) {
                    applyDisplayMode(20);
                }
                // Runs once per finished round: update the best score, re-rank the mode's table,
                // and pay coins if the player's rank improved.
                if (roundFinished) {
                    roundFinished = false;
                    if (gameMode == 0) {
                        if (fruitValue < SoccerGame.resultScore) {
                            SoccerGame.newRecord = true;
                            fruitValue = SoccerGame.resultScore;
                            System.out.println("highest score....");
                        }
                        // The first save copies the best score into label 4 so computeRanksMode0
                        // ranks it; the second stores the values the ranking nudged.
                        saveFruits();
                        computeRanksMode0();
                        saveFruits();
                        // The bonus is paid when BlockPuzzle.themeIndex exceeds the new rank.
                        // Coins are 110 / rank + 15, plus 150 for first place: rank 2 pays 70 and
                        // rank 1 pays 275. Modes 1 and 2 add 19 and 33 instead of 15.
                        if (BlockPuzzle.themeIndex > ranksMode0[1]) {
                            SoccerGame.newRecord = true;
                            if (ranksMode0[1] == 1) {
                                bonusA = 110 / ranksMode0[1] + 15 + 150;
                                dayBonusCoins += bonusA;
                            } else {
                                bonusA = 110 / ranksMode0[1] + 15;
                                dayBonusCoins += bonusA;
                            }
                        }
                    } else if (gameMode == 1) {
                        if (highScoreMode1 < SoccerGame.resultScore) {
                            SoccerGame.newRecord = true;
                            highScoreMode1 = SoccerGame.resultScore;
                        }
                        saveSwap();
                        computeRanksMode1();
                        saveSwap();
                        if (BlockGameScreen.previousRank > ranksMode1[1]) {
                            SoccerGame.newRecord = true;
                            if (ranksMode1[1] == 1) {
                                bonusB = 110 / ranksMode1[1] + 19 + 150;
                                dayBonusCoins += bonusB;
                            } else {
                                bonusB = 110 / ranksMode1[1] + 19;
                                dayBonusCoins += bonusB;
                            }
                        }
                    } else if (gameMode == 2) {
                        if (highScoreHard < SoccerGame.resultScore) {
                            SoccerGame.newRecord = true;
                            highScoreHard = SoccerGame.resultScore;
                        }
                        saveSeeds();
                        computeRanksMode2();
                        saveSeeds();
                        if (PuzzleGame.previousRank > ranksMode2[1]) {
                            SoccerGame.newRecord = true;
                            if (ranksMode2[1] == 1) {
                                bonusC = 110 / ranksMode2[1] + 33 + 150;
                                dayBonusCoins += bonusC;
                            } else {
                                bonusC = 110 / ranksMode2[1] + 33;
                                dayBonusCoins += bonusC;
                            }
                        }
                    }
                    // the coins for the place are added after the saves above
                    saveDayBonus();
                }
                if (code == 1) {
                    return 12;
                }
                if (code == 3) {
                    frameView.showingResult = false;
                    return 14;
                }
                if (code == 2) {
                    return -2;
                }
                break;

            case 30:
                code = titleScreen.update(delta);
                // A forced refresh on the title screen stops the music and plays effect 13 once.
                if (currentScreen == 30 && forceRefresh) {
                    forceRefresh = false;
                    Device.stopMusic();
                    Device.playEffect(13, 0);
                }
                if (code == 33) {
                    return 8;
                }
                if (code == 44) {
                    return 9;
                }
                break;
            case 31:
                // Board screen. Long item text moves one step per 200 ms of frame time: four
                // updates of 50 ms move it by 1.
                ScoreBoard local = boardLayer;
                code = delta;
                local.scrollStep = code;
                if (local.textScrolling) {
                    local.scrollTimer += code;
                    int steps;
                    if ((steps = local.scrollTimer / 200) > 0) {
                        local.scrollTimer -= steps * 200;
                        int previousPos = local.scrollX;
                        local.scrollX += steps;
                        // Past bottomY minus three hint lines the text holds still while
                        // pauseCounter collects frame time; above 20 the text jumps back to 0 and
                        // scrolling stops, so any update over 20 ms ends the pause at once.
                        int limit = local.bottomY - hintFont.getHeight() * 3;
                        if (local.scrollX > limit) {
                            local.pauseCounter += code;
                            if (local.pauseCounter > 20) {
                                local.pauseCounter = 0;
                                local.scrollX = 0;
                                local.textScrolling = false;
                            } else {
                                local.scrollX = previousPos;
                            }
                        }
                    }
                }
                // Any direction bit set by handleKey restarts the text at 0 and clears the board's
                // pressed key.
                if ((local.inputFlags & 2) != 0 || (local.inputFlags & 1) != 0 || (local.inputFlags & 4) != 0 || (local.inputFlags & 8) != 0) {
                    local.scrollX = 0;
                    local.resetPress();
                }

                if (local.state == 21) {
                    if (local.pressedKey != -1) {
                        local.resetPress();
                    }

                    if (local.flashing) {
                        local.bannerSprite.advance(code);
                        if (local.bannerSprite.isFinished()) {
                            local.flashing = false;
                            local.bannerSprite.setFrame(0);
                        }
                    }

                    // Soft key 0 commits the purchases: after resetFlags2, each bought slot sets a
                    // flag, the same one for slots 0 to 3 in every mode and a mode-dependent one
                    // for slots 4 and 5; result 10 follows.
                    if (local.pending) {
                        local.pending = false;
                        local = boardLayer;
                        resetFlags2();
                        for (code = 0; code < local.icons.length; ++code) {
                            if (local.itemFlags[code]) {
                                if (gameMode == 1) {
                                    switch (code) {
                                        case 0:
                                            bonusUnlockedA = true;
                                            break;
                                        case 1:
                                            bonusUnlockedB = true;
                                            break;
                                        case 2:
                                            bonusUnlockedC = true;
                                            break;
                                        case 3:
                                            bonusUnlockedE = true;
                                            break;
                                        case 4:
                                            bonusUnlockedF = true;
                                            break;
                                        case 5:
                                            bonusAwarded = true;
                                    }
                                } else if (gameMode == 0) {
                                    switch (code) {
                                        case 0:
                                            bonusUnlockedA = true;
                                            break;
                                        case 1:
                                            bonusUnlockedB = true;
                                            break;
                                        case 2:
                                            bonusUnlockedC = true;
                                            break;
                                        case 3:
                                            bonusUnlockedE = true;
                                            break;
                                        case 4:
                                            bonusUnlockedF = true;
                                            break;
                                        case 5:
                                            bonusUnlockedD = true;
                                    }
                                } else if (gameMode == 2) {
                                    switch (code) {
                                        case 0:
                                            bonusUnlockedA = true;
                                            break;
                                        case 1:
                                            bonusUnlockedB = true;
                                            break;
                                        case 2:
                                            bonusUnlockedC = true;
                                            break;
                                        case 3:
                                            bonusUnlockedE = true;
                                            break;
                                        case 4:
                                            dayBonusClaimed = true;
                                            break;
                                        case 5:
                                            bonusUnlockedD = true;
                                    }
                                }
                            }
                        }
                        // The select caption returns to string 3 after either soft-key result.
                        Device.setSelectCaption(Device.getString(3));
                        code = 1221;
                    } else if (local.pendingExit) {
                        local.pendingExit = false;
                        local = boardLayer;
                        local.pendingExit = false;
                        // With hasBonus the screen stays either way, since code 1431 matches no
                        // result below. Without it the flags clear, MenuScreen.bonus is subtracted
                        // from the board score, that score becomes the coin balance, and result 11
                        // follows.
                        if (local.hasBonus) {
                            local.hasBonus = false;
                            if (bonusPending) {
                                bonusPending = false;
                                code = 1431;
                            } else {
                                code = -1;
                            }
                        } else {
                            resetFlags();
                            ScoreBoard.score -= MenuScreen.bonus;
                            ScoreBoard.scoreText = "" + ScoreBoard.score;
                            dayBonusCoins = ScoreBoard.score;
                            highRes = false;
                            MenuScreen.bonus = 0;
                            code = 1331;
                        }
                        Device.setSelectCaption(Device.getString(3));
                    } else {
                        code = -1;
                    }
                } else {
                    code = -1;
                }

                if (code == 1221) {
                    return 10;
                }
                if (code == 1331) {
                    return 11;
                }
                break;
            case 32:
                // Before a choice the three buttons animate; after it, the chosen slot's sprite,
                // the back panel, and the collector or close sprites once their phase has started.
                if (!gameStarted) {
                    for (code = 0; code < buttons.length; ++code) {
                        buttons[code].advance(delta);
                    }
                }
                if (gameStarted) {
                    for (code = 0; code < activeSprites.length; ++code) {
                        if (dragSlot == code) {
                            activeSprites[code].advance(delta);
                        }
                    }
                    backSprite.advance(delta);
                    if (introRunning) {
                        collectorSprite.advance(delta);
                        if (collectorSprite.isFinished()) {
                            introRunning = false;
                            hasButtons = true;
                        }
                    }
                    if (hasButtons) {
                        closeSprite.advance(delta);
                    }
                }
                // The coins come from one of three ranges in GameConfig.dayBonusRanges, chosen by
                // randomInRange(0, 3), with each upper bound exclusive; they are added and saved
                // at once.
                if (actionQueued) {
                    code = randomInRange(0, 3);
                    switch (code) {
                        case 0:
                            bonusPoints = randomInRange(GameConfig.dayBonusRanges[0][0], GameConfig.dayBonusRanges[0][1]);
                            break;
                        case 1:
                            bonusPoints = randomInRange(GameConfig.dayBonusRanges[1][0], GameConfig.dayBonusRanges[1][1]);
                            break;
                        case 2:
                            bonusPoints = randomInRange(GameConfig.dayBonusRanges[2][0], GameConfig.dayBonusRanges[2][1]);
                            break;
                    }
                    dayBonusCoins += bonusPoints;
                    saveDayBonus();
                    // resultTitle holds the coin count for the panel and resultLines the wrapped
                    // message under the result.
                    resultTitle = "" + bonusPoints;
                    resultLines = MenuItem.wrapText(Device.getString(90), bodyFont, Device.getWidth() - bodyFont.stringWidth("ss"));
                    Device.getString(82);
                    actionQueued = false;
                    gameStarted = true;
                }
                if (confirmPressed) {
                    confirmPressed = false;
                    hasExtra = false;
                    return 35;
                }
                break;
            case 33:
                // Each input screen maps its own range of pollMenuCommand codes to a screen result.
                // Any other code keeps the screen.
                if ((code = pollMenuCommand(delta)) == 879) {
                    return 28;
                }
                // The help-page codes also force a soft-key refresh for the next paint.
                if (code == 880) {
                    forceRefresh = true;
                    return 29;
                }
                if (code == 881) {
                    forceRefresh = true;
                    return 30;
                }
                if (code == 882) {
                    forceRefresh = true;
                    return 31;
                }
                if (code == 885) {
                    return 34;
                }
                break;
            case 34:
                if ((code = pollMenuCommand(delta)) == 886) {
                    return 25;
                }
                if (code == 887) {
                    return 26;
                }
                if (code == 889) {
                    return 27;
                }
                break;
            case 35:
                if ((code = pollMenuCommand(delta)) == 890) {
                    return 19;
                }
                if (code == 891) {
                    return 20;
                }
                if (code == 892) {
                    return 21;
                }
                break;
            case 36:
                // Screen 36 forces a refresh on every update, whatever code comes back.
                code = pollMenuCommand(delta);
                forceRefresh = true;
                if (code == 893) {
                    return 15;
                }
                if (code == 895) {
                    return 16;
                }
                break;
        }
        // Releases the timed effect once its countdown runs out
        if (gameStarted2 && countdown > 0) {
            countdown -= delta;
            if (countdown <= 0 && (gameStarted2 && effect != null)) {
                effect.release();
                effect = null;
            }
        }
        return -1;
    }


	/**
	 * Paints the screen given by phase onto g, binding the device canvas first. Phases 1, 9 and 29
	 * draw nothing here, and phases 24 to 27 only clear to black. The board, bonus and menu pages
	 * also set soft keys while painting.
	 */
	public final void paintMenu(final int phase, final Graphics g) {
		final ClipCanvas canvas = Device.getCanvas();
		canvas.bind(g);
		switch (phase) {
			case 1: case 9: case 29: {
			}
				break;
			case 12: {
				canvas.setColor(0xFFFFFF);
				canvas.fillRect(0, 0, Device.getWidth(), Device.getHeight());
				icon.draw(Device.getWidth() >> 1, Device.getHeight() >> 1);
			}
				break;
			case 13: {
				canvas.setColor(0xFFFFFF);
				canvas.fillRect(0, 0, Device.getWidth(), Device.getHeight());
				bottomSprite.draw(Device.getWidth() >> 1, Device.getHeight() >> 1);
			}
				break;
			case 14: case 15: case 16: case 21: case 23: {
				canvas.setColor(0x18810C);
				canvas.fillRect(0, 0, canvasWidth, canvasHeight);
				// A negative shownPage shows only the next or previous menu (-1 or -2). It returns
				// before the link menu and arrows are drawn.
				if (AdMenu.shownPage < 0) {
					if (AdMenu.shownPage == -1) {
						AdMenu.nextMenu.paint(g, 0, 0);
					}
					if (AdMenu.shownPage == -2) {
						AdMenu.prevMenu.paint(g, 0, 0);
					}
					return;
				}
				if (AdMenu.linkMenu != null) {
					int xPosition = 0;
					// leave room for the left arrow when there is more than one link
					if (AdMenu.validLinks > 1) {
						xPosition = AdMenu.rightArrow.getWidth() + 5;
					}
					AdMenu.linkMenu.paint(g, xPosition, 0);
					if (AdMenu.shownPage > -1 && AdMenu.validLinks > 1) {
						// The arrows drift outward 0 to 4 px, one step per 120 ms: elapsedTime 480
						// gives 4 and 600 gives 0.
						int so = (AdMenu.elapsedTime / 120) % 5;
						g.drawImage(AdMenu.leftArrow, 5 - so,
								Device.getHeight() / 2, Graphics.LEFT
										| Graphics.VCENTER);
						g.drawImage(AdMenu.rightArrow,
								Device.getWidth() - 5 + so,
								Device.getHeight() / 2, Graphics.RIGHT
										| Graphics.VCENTER);
					}
				}
			}
				break;
			case 17: case 18: case 19: case 22: case 28: {
				// Dialog screens clear to white first; their phase is never 0, so no title picture
				// is drawn under the dialog.
				paintBackground(g, phase);
				TrialController a = audioPlayer;
				if (a.enabled && a.current != null) {
					a.current.paint(g, 0, 0);
				}
			}
				break;
			case 20: frameView.render(g);
				break;
			case 24: case 25: case 26: case 27: {
				canvas.setColor(0x000000);
				canvas.fillRect(0, 0, Device.getWidth(), Device.getHeight());
			}
				break;
			case 30: {
				titleScreen.paint(g);
				drawHeader(g);
				drawScores(g);
			}
				break;
			case 31: {
				ScoreBoard board = boardLayer;
				int width = Device.getWidth();
				Device.getHeight();
				canvas.resetClip();
				// While clearRequested holds, every paint resets the soft keys and the select
				// caption.
				if (board.clearRequested) {
					Device.resetState();
					Device.setSoftKey(0, 1);
					Device.setSoftKey(5, 3);
					Device.setSelectCaption(Device.getString(22));
				}
				paintBackdrop(g);
				paintTitleBar(g, headerSprite.getWidth() / 2, board.headerY);
				// A single-line header is centred in frame 2 of the title bar; in multi-line mode
				// every message line is drawn at that same y.
				if (!board.multiLine) {
					bodyFont.drawString(g, board.headerText, width / 2,
							headerSprite.getFrame(2).y + board.headerY
									+ (headerSprite.getFrame(2).height - bodyFont.getHeight()) / 2,
							Graphics.TOP | Graphics.HCENTER);
				} else {
					for (int ii = 0; ii < board.messages.length; ii++) {
						bodyFont.drawString(g, board.messages[ii], width / 2,
								headerSprite.getFrame(2).y + board.headerY
										+ (headerSprite.getFrame(2).height - bodyFont.getHeight()) / 2,
								Graphics.TOP | Graphics.HCENTER);
					}
				}
				int lockedCount = 0;
				// count the rows that are still locked
				for (int i = 0; i < board.icons.length; i++) {
					if (ScoreBoard.score < ScoreBoard.modeValues[i]) {
						lockedCount++;
					}
				}
				// finished holds when at most one item is affordable: with six items, five or more
				// locked rows set it.
				if (lockedCount >= (board.icons.length - 1)) {
					board.finished = true;
				} else {
					board.finished = false;
				}
				// Only the single-line board in state 21 draws the panel, the coin banner and the
				// item grid.
				if (board.state == 21 && !board.multiLine) {
					drawOverlayPanel(board.margin, board.panelTop, board.contentWidth, board.panelHeight);
					ScoreBoard.topBar.draw(g, board.bannerX, board.bannerY);
					ScoreBoard.bottomBar.advance(board.scrollStep);
					ScoreBoard.bottomBar.draw(g, board.bannerX, board.bannerY);
					// The coin text is centred inside frame 0 of topBar.
					buttonFont.drawString(g, ScoreBoard.scoreText,
							board.bannerX + ScoreBoard.topBar.getFrame(0).x
									+ (ScoreBoard.topBar.getFrame(0).width
											- buttonFont.stringWidth(ScoreBoard.scoreText)) / 2,
							board.bannerY + ScoreBoard.topBar.getFrame(0).y
									+ (ScoreBoard.topBar.getFrame(0).height - buttonFont.getHeight()) / 2,
							Graphics.TOP);
					board.timer += board.scrollStep;
					for (int i = 0; i < board.icons.length; i++) {
						if (board.cursor == i) {
							// An unaffordable, unbought selection gets the highlight sprite at its
							// icon, drawn after the loop.
							if (ScoreBoard.score < ScoreBoard.modeValues[i] && !board.itemFlags[i]) {
								board.highlighted = true;
								board.offsetX = board.iconPositions[i][0];
								board.offsetY = board.iconPositions[i][1];
							}
							// Slot 5 shows no marker until level 15.
							if (i != 5 || board.level > 14) {
								board.markerSprite.advance(board.scrollStep);
								// The cursor stands left of the selected item's icon.
								board.markerSprite.draw(g,
										board.iconPositions[i][0] - board.markerSprite.getWidth(),
										board.iconPositions[i][1]);
							}
							g.setColor(5065222);
							g.drawRect(board.textX - 1, board.infoY
									- board.halfLineHeight - 1,
									board.textWidth + 2, board.lineSpacing + 2);
							// The fill keeps the outline colour unless the board is finished, the
							// item is slot 5 below level 15, or a slot other than 5 is
							// unaffordable and unbought, each of which sets its own fill.
							g.setColor(5065222);
							if (board.finished) {
								g.setColor(0xCE2C2C);
							} else if (i == 5) {
								if (board.level < 15) {
									g.setColor(0xE48D37);
								}
							} else if (ScoreBoard.score < ScoreBoard.modeValues[i] && !board.itemFlags[i]) {
								g.setColor(0xE48D37);
							}
							g.fillRect(board.textX, board.infoY
									- board.halfLineHeight, board.textWidth, board.lineSpacing);
							// Names show only for affordable items. More than one name line sets
							// bool_ay, which moves the scroll clip down by one heading line.
							int nameY = board.infoY + 2;
							boolean bool_ay = false;
							if (!board.finished) {
								int tileHeight = hintFont.getHeight() / 2 + hintFont.getHeight() / 3;
								switch (i) {
									case 0: {
										if (ScoreBoard.score >= ScoreBoard.modeValues[i]) {
											for (int a = 0; a < board.firstNameLines.length; a++) {
												buttonFont.drawString(g, board.firstNameLines[a], width / 2, nameY, Graphics.HCENTER);
												nameY += tileHeight;
												if (a > 0) {
													bool_ay = true;
												}
											}
										}
									}
										break;
									case 1: {
										if (ScoreBoard.score >= ScoreBoard.modeValues[i]) {
											for (int a = 0; a < board.secondNameLines.length; a++) {
												buttonFont.drawString(g, board.secondNameLines[a], width / 2, nameY, Graphics.HCENTER);
												nameY += tileHeight;
												if (a > 0) {
													bool_ay = true;
												}
											}
										}
									}
										break;
									case 2: {
										if (ScoreBoard.score >= ScoreBoard.modeValues[i]) {
											for (int a = 0; a < board.thirdNameLines.length; a++) {
												buttonFont.drawString(g, board.thirdNameLines[a], width / 2, nameY, Graphics.HCENTER);
												nameY += tileHeight;
												if (a > 0) {
													bool_ay = true;
												}
											}
										}
									}
										break;
									case 3: {
										if (ScoreBoard.score >= ScoreBoard.modeValues[i]) {
											for (int a = 0; a < board.fourthNameLines.length; a++) {
												buttonFont.drawString(g, board.fourthNameLines[a], width / 2, nameY, Graphics.HCENTER);
												nameY += tileHeight;
												if (a > 0) {
													bool_ay = true;
												}
											}
										}
									}
										break;
									case 4: {
										if (ScoreBoard.score >= ScoreBoard.modeValues[i]) {
											for (int a = 0; a < board.fifthNameLines.length; a++) {
												buttonFont.drawString(g, board.fifthNameLines[a], width / 2, nameY, Graphics.HCENTER);
												nameY += tileHeight;
												if (a > 0) {
													bool_ay = true;
												}
											}
										}
									}
										break;
									case 5: {
										if (ScoreBoard.score >= ScoreBoard.modeValues[i]) {
											for (int a = 0; a < board.sixthNameLines.length; a++) {
												buttonFont.drawString(g, board.sixthNameLines[a], width / 2, nameY, Graphics.HCENTER);
												nameY += tileHeight;
												if (a > 0) {
													bool_ay = true;
												}
											}
										}
									}
										break;
									default: {
									}
								}
							}
							int textY = nameY;
							board.values[i].length();
							hintFont.getHeight();
							// Scrolling turns on when values[i] has more characters than lineSpacing
							// plus three headingFont heights, e.g. lineSpacing 60 and font height 10 need
							// over 90 characters. This code only ever sets textScrolling; each
							// time it turns on, scrollX and scrollTimer restart at 0.
							if (!board.textScrolling && board.values[i].length() > board.lineSpacing + headingFont.getHeight() * 3) {
								board.textScrolling = true;
								board.scrollX = 0;
								board.scrollTimer = 0;
							}
							// While scrolling, the value text is clipped to the box below the
							// names.
							if (board.textScrolling) {
								if (bool_ay) {
									g.setClip(board.textX + 2, board.infoY + 5 + headingFont.getHeight(), board.textWidth,
											board.lineSpacing - buttonFont.getHeight() - headingFont.getHeight());
								} else {
									g.setClip(board.textX + 2, board.infoY + 5, board.textWidth, board.lineSpacing - buttonFont.getHeight());
								}
							} else {
								board.scrollX = 0;
							}
							if (!board.finished) {
								int tileHeight = hintFont.getHeight() / 2 + hintFont.getHeight() / 3;
								switch (i) {
									case 0: {
										if (ScoreBoard.score >= ScoreBoard.modeValues[i]) {
											for (int a = 0; a < board.firstValueLines.length; a++) {
												hintFont.drawString(g, board.firstValueLines[a], width / 2, textY - board.scrollX, Graphics.HCENTER);
												textY += tileHeight;
											}
										}
									}
										break;
									case 1: {
										if (ScoreBoard.score >= ScoreBoard.modeValues[i]) {
											for (int a = 0; a < board.secondValueLines.length; a++) {
												hintFont.drawString(g, board.secondValueLines[a], width / 2, textY - board.scrollX, Graphics.HCENTER);
												textY += tileHeight;
											}
										}
									}
										break;
									case 2: {
										if (ScoreBoard.score >= ScoreBoard.modeValues[i]) {
											for (int a = 0; a < board.thirdValueLines.length; a++) {
												hintFont.drawString(g, board.thirdValueLines[a], width / 2, textY - board.scrollX, Graphics.HCENTER);
												textY += tileHeight;
											}
										}
									}
										break;
									case 3: {
										if (ScoreBoard.score >= ScoreBoard.modeValues[i]) {
											for (int a = 0; a < board.fourthValueLines.length; a++) {
												hintFont.drawString(g, board.fourthValueLines[a], width / 2, textY - board.scrollX, Graphics.HCENTER);
												textY += tileHeight;
											}
										}
									}
										break;
									case 4: {
										if (ScoreBoard.score >= ScoreBoard.modeValues[i]) {
											for (int a = 0; a < board.fifthValueLines.length; a++) {
												hintFont.drawString(g, board.fifthValueLines[a], width / 2, textY - board.scrollX, Graphics.HCENTER);
												textY += tileHeight;
											}
										}
									}
										break;
									case 5: {
										if (ScoreBoard.score >= ScoreBoard.modeValues[i]) {
											for (int a = 0; a < board.sixthValueLines.length; a++) {
												// Slot 5's value lines ignore scrollX.
												hintFont.drawString(g, board.sixthValueLines[a], width / 2, textY, Graphics.HCENTER);
												textY += tileHeight;
											}
										}
									}
										break;
									default: {
									}
								}
							}
							// Unaffordable items then get one blank hint line and the hint text,
							// or noteLines shifted by scrollX once finished; slot 5 below level 15
							// repeats its value lines instead.
							if (!board.finished) {
								if (i == 5 && board.level < 15) {
									if (ScoreBoard.score < ScoreBoard.modeValues[i]) {
										textY += hintFont.getHeight();
										for (int a = 0; a < board.sixthValueLines.length; a++) {
											hintFont.drawString(g, board.sixthValueLines[a], width / 2, textY, Graphics.HCENTER);
											textY += hintFont.getHeight();
										}
									}
								} else if (ScoreBoard.score < ScoreBoard.modeValues[i]) {
									textY += hintFont.getHeight();
									for (int a = 0; a < board.hintLines.length; a++) {
										hintFont.drawString(g, board.hintLines[a], width / 2, textY, Graphics.HCENTER);
										textY += hintFont.getHeight();
									}
								}
							}
							if (board.finished) {
								if (i == 5 && board.level < 15) {
									if (ScoreBoard.score < ScoreBoard.modeValues[i]) {
										int doneY = textY + hintFont.getHeight();
										for (int a = 0; a < board.sixthValueLines.length; a++) {
											hintFont.drawString(g, board.sixthValueLines[a], width / 2, doneY, Graphics.HCENTER);
											doneY += hintFont.getHeight();
										}
									}
								} else if (ScoreBoard.score < ScoreBoard.modeValues[i]) {
									// doneY is local, so textY is left unchanged for later
									// rows.
									int doneY = textY + hintFont.getHeight();
									for (int a = 0; a < board.noteLines.length; a++) {
										hintFont.drawString(g, board.noteLines[a], width / 2, doneY - board.scrollX, Graphics.HCENTER);
										doneY += hintFont.getHeight();
									}
								}
							}
						}
						// The clip reset sits inside the loop, so each later row draws unclipped.
						if (board.textScrolling) {
							g.setClip(0, 0, Device.getWidth(), Device.getHeight());
						}
						// Every row draws its icon and price label, and both arrows are drawn
						// again for each row at the same place.
						board.icons[i].draw(
								g,
								board.iconPositions[i][0],
								board.iconPositions[i][1]);
						bodyFont.drawString(g,
								board.labels[i],
								board.labelPositions[i][0],
								board.labelPositions[i][1],
								Graphics.HCENTER);
						leftArrow.draw(g, board.leftArrowX,
								board.arrowY);
						rightArrow.draw(g, board.rightArrowX,
								board.arrowY);
						if (i == 5 && board.level < 15) {
							board.lockSprite.draw(g,
									board.iconPositions[i][0],
									board.iconPositions[i][1]);
						}
						// The badge marks unbought items once lockState is 3 or the board is
						// finished.
						if (!board.itemFlags[i] && board.lockState == 3
								|| board.finished && !board.itemFlags[i]) {
							board.badgeSprite.draw(g,
									board.iconPositions[i][0],
									board.iconPositions[i][1]);
						}
					}
					if (board.highlighted) {
						board.highlightSprite.draw(g, board.offsetX, board.offsetY);
					}
				}
			}
				break;
			case 32: {
				// Bonus screen 32.
				g.setColor(0xAFE2F6);
				g.fillRect(0, 0, screenWidth, canvasHeight);
				if (barBackground != null) {
					barLeftCap.advance(frameDelta);
					barLeftCap.draw(g, 0, canvasHeight
							- barLeftCap.getHeight());
					// Middle tiles overlap by 1 px; a 240 px screen with 20 px caps and 16 px
					// tiles draws 200 / 16 + 1 = 13 tiles.
					int numRepeats = (screenWidth - barLeftCap.getWidth() - barRightCap
							.getWidth())
							/ barMiddle.getWidth() + 1;
					int x = barLeftCap.getWidth();
					for (int i = 0; i < numRepeats; i++) {
						barMiddle.draw(g, x, canvasHeight
								- barMiddle.getHeight());
						x += (barMiddle.getWidth() - 1);
					}
					barRightCap.advance(frameDelta);
					barRightCap.draw(g, screenWidth, canvasHeight
							- barLeftCap.getHeight());
				}
				if (!gameStarted) {
					// Before the choice, the prompt sits three body lines above the slot row.
					bodyFont.drawString(g, subtitleText, screenWidth / 2,
							slotPositions[0][1] - bodyFont.getHeight()
									* 3, Graphics.HCENTER);
					// each case falls through to fill the following slots too
					switch (activeSlot) {
						case 0:
							pointerXs[0] = slotCoords[0][0]
									+ buttons[0].getWidth() / 2;
							pointerYs[0] = slotCoords[0][1];
						case 1:
							pointerXs[1] = slotCoords[1][0]
									+ buttons[0].getWidth() / 2;
							pointerYs[1] = slotCoords[1][1];
						case 2:
							pointerXs[2] = slotCoords[2][0]
									+ buttons[0].getWidth() / 2;
							pointerYs[2] = slotCoords[2][1];
							break;
						default:
							break;
					}
					for (int i = 0; i < buttons.length; i++) {
						if (dragSlot != i) {
							buttons[i].draw(g,
									slotPositions[i][0],
									slotPositions[i][1]);
						}
						// The pointer hangs above the active slot; it is drawn once per button
						// pass, at the same spot each time.
						if (activeSlot >= 0 && activeSlot <= 2) {
							downArrow.draw(g,
									pointerXs[activeSlot],
									pointerYs[activeSlot]
											- downArrow.getHeight());
						}
					}
				} else {
					for (int i = 0; i < buttons.length; i++) {
						if (dragSlot != i) {
							buttons[i].draw(g,
									slotPositions[i][0],
									slotPositions[i][1]);
						}
					}
					// After the choice, the chosen slot's sprite replaces its button and spawns
					// particleCount particles once.
					for (int i = 0; i < activeSprites.length; i++) {
						if (dragSlot == i) {
							activeSprites[i].draw(g,
									slotPositions[i][0],
									slotPositions[i][1]);
							choiceTime += frameDelta;
							if (!particlesSpawned) {
								particlesSpawned = true;
								int slot = i;
								// particles fly from the chosen slot to the collector sprite
								for (int i2 = 0; i2 < particleCount; i2++) {
									// Each particle starts at a random x across frame 0 of the
									// chosen sprite, at the slot's y, and flies to the centre of
									// the collector's frame 0.
									int spawnX = randomInRange(
											slotPositions[slot][0]
													+ activeSprites[slot].getFrame(0).x,
											slotPositions[slot][0]
													+ activeSprites[slot].getFrame(0).x
													+ activeSprites[slot].getFrame(0).width);
									int targetX = collectorX
											+ collectorSprite.getWidth() / 2
											+ collectorSprite.getFrame(0).x
											+ collectorSprite.getFrame(0).width / 2;
									int targetY = collectorY
											+ collectorSprite.getHeight() / 2
											+ collectorSprite.getFrame(0).y
											+ collectorSprite.getFrame(0).height / 2;
									Sprite c = new Sprite(
											spawnX,
											slotPositions[slot][1],
											targetX,
											targetY,
											bubbleSprite);
									particles.addElement(c);
								}
							}
						}
					}
					// Particles move and draw until the list is empty; then introRunning starts
					// the collector, and update sets hasButtons once it finishes.
					if (!introRunning) {
						for (int i = 0; i < particles.size(); i++) {
							Sprite c2;
							if ((c2 = (Sprite) particles.elementAt(i)) != null) {
								c2.update(frameDelta);
								c2.render(g);
							}
						}
						if (particles.size() == 0) {
							introRunning = true;
						}
					}
					if (introRunning) {
						collectorSprite.draw(g,
								collectorX + collectorSprite.getWidth()
										/ 2, collectorY
										+ collectorSprite.getHeight()
										/ 2);
					}
					if (hasButtons) {
						// Result: back panel, close sprite, the wrapped text below it, and the
						// coin panel 20 px above the last text line.
						backSprite.draw(
								g,
								resultX + backSprite.getWidth() / 2,
								resultY + backSprite.getHeight() / 2
										- (backSprite.getHeight() - closeSprite
												.getHeight()) / 2);
						closeSprite.draw(g,
								resultIconX + closeSprite.getWidth() / 2,
								resultIconY + closeSprite.getHeight() / 2);
						int stepr = buttonFont.getHeight();
						int yOff = resultIconY + closeSprite.getHeight()
								+ buttonFont.getHeight();
						for (int i = 0; i < resultLines.length; i++) {
							buttonFont.drawString(
									g,
									resultLines[i],
									screenWidth / 2,
									yOff, Graphics.HCENTER);
							yOff += stepr;
						}
						int xCenter = (screenWidth - panelSprite2.getWidth()) / 2;
						int panelY = yOff - stepr - 20;
						panelSprite2.draw(g, xCenter, panelY);
						buttonFont.drawString(
								g,
								resultTitle,
								xCenter
										+ panelSprite2.getFrame(0).x
										+ ((panelSprite2.getFrame(0).width - buttonFont
												.stringWidth(resultTitle)) / 2),
								panelY
										+ panelSprite2.getFrame(0).y
										- 3, Graphics.TOP);
					}
				}
				if (headerSprite != null) {
					// Title bar at the top, with titleText centred on frame 2.
					paintTitleBar(g, headerSprite.getFrameWidth(0) / 2, 0);
					headerSprite.setFrame(0);
					bodyFont.drawString(g, titleText,
							screenWidth / 2, headerSprite.getFrame(2).y
									+ (headerSprite.getFrame(2).height - bodyFont.getHeight())
									/ 2, Graphics.TOP | Graphics.HCENTER);
				}
				// Soft key 0 before the choice, soft key 1 after it.
				Device.resetState();
				if (!gameStarted) {
					Device.setSoftKey(0, 1);
					return;
				}
				Device.setSoftKey(1, 1);
			}
				break;
			case 33: case 34: case 35: case 36: {
				// Menu pages: backdrop, title bar and page title, then one cursor sprite per
				// revealed row with its text.
				paintBackdrop(g);
				paintTitleBar(g, groupX[currentPage],
						itemYs[currentPage]);
				bodyFont.drawString(g, itemNames[currentPage],
						screenWidth / 2, itemTextY[currentPage],
						Graphics.TOP | Graphics.HCENTER);
				for (int i = 0; i < groupCount; i++) {
					menuCursors[i].draw(g,
							groupCoords[currentPage][i][0],
							groupCoords[currentPage][i][1]);
					if (groupChecked[currentPage][i]) {
						// text input fields on the first page
						if (currentPage == 0 && i >= 0 && i <= 2) {
							switch (i) {
								case 0: buttonFont.drawString(g, fruitText,
										groupCoords[currentPage][i][0]
												+ menuCursors[i].getFrame(1).x
												+ menuCursors[i].getFrame(1).width / 2,
										groupCoords[currentPage][i][1]
												+ menuCursors[i].getFrame(1).y
												+ buttonFont.getHeight() / 2 + 4,
										0);
									break;
								case 1: buttonFont.drawString(g, swapText,
										groupCoords[currentPage][i][0]
												+ menuCursors[i].getFrame(1).x
												+ menuCursors[i].getFrame(1).width / 2,
										groupCoords[currentPage][i][1]
												+ menuCursors[i].getFrame(1).y
												+ buttonFont.getHeight() / 2 + 4,
										0);
									break;
								case 2: buttonFont.drawString(g, seedText,
										groupCoords[currentPage][i][0]
												+ menuCursors[i].getFrame(1).x
												+ menuCursors[i].getFrame(1).width / 2,
										groupCoords[currentPage][i][1]
												+ menuCursors[i].getFrame(1).y
												+ buttonFont.getHeight() / 2 + 4,
										0);
									break;
								default: {
								}
							}
						}
						// Toggle rows, page 1 rows 0 and 1 and page 4 rows 1 and 2, show a
						// left-aligned name and onLabel or offLabel near the right for music and
						// vibration; every other row is centred.
						if (currentPage != 1 && currentPage != 4) {
							buttonFont.drawString(g,
									groupNames[currentPage][i],
									screenWidth / 2,
									groupCoords[currentPage][i][1]
											+ buttonFont.getHeight() / 2
											+ menuCursors[i].getFrame(0).height,
									Graphics.HCENTER);
						} else if (currentPage == 1) {
							if (i >= 0 && i <= 1) {
								if (i == 0) {
									buttonFont.drawString(g,
											groupNames[currentPage][i],
											groupCoords[currentPage][i][0]
													+ buttonFont.stringWidth("S"),
											groupCoords[currentPage][i][1]
													+ buttonFont.getHeight() / 2
													+ menuCursors[i].getFrame(0).height,
											Graphics.LEFT);
									if (musicOn) {
										buttonFont.drawString(g, onLabel,
												groupCoords[currentPage][i][0]
														+ menuCursors[i].getFrameWidth(4)
														- buttonFont.stringWidth("SSSS"),
												groupCoords[currentPage][i][1]
														+ buttonFont.getHeight() / 2
														+ menuCursors[i].getFrame(0).height,
												Graphics.HCENTER);
									} else {
										buttonFont.drawString(g, offLabel,
												groupCoords[currentPage][i][0]
														+ menuCursors[i].getFrameWidth(4)
														- buttonFont.stringWidth("SSSS"),
												groupCoords[currentPage][i][1]
														+ buttonFont.getHeight() / 2
														+ menuCursors[i].getFrame(0).height,
												Graphics.HCENTER);
									}
								} else if (i == 1) {
									buttonFont.drawString(g,
											groupNames[currentPage][i],
											groupCoords[currentPage][i][0]
													+ buttonFont.stringWidth("S"),
											groupCoords[currentPage][i][1]
													+ buttonFont.getHeight() / 2
													+ menuCursors[i].getFrame(0).height,
											Graphics.LEFT);
									if (vibrationOn) {
										buttonFont.drawString(g, onLabel,
												groupCoords[currentPage][i][0]
														+ menuCursors[i].getFrameWidth(4)
														- buttonFont.stringWidth("SSSS"),
												groupCoords[currentPage][i][1]
														+ buttonFont.getHeight() / 2
														+ menuCursors[i].getFrame(0).height,
												Graphics.HCENTER);
									} else {
										buttonFont.drawString(g, offLabel,
												groupCoords[currentPage][i][0]
														+ menuCursors[i].getFrameWidth(4)
														- buttonFont.stringWidth("SSSS"),
												groupCoords[currentPage][i][1]
														+ buttonFont.getHeight() / 2
														+ menuCursors[i].getFrame(0).height,
												Graphics.HCENTER);
									}
								}
							} else {
								buttonFont.drawString(g,
										groupNames[currentPage][i],
										screenWidth / 2,
										groupCoords[currentPage][i][1]
												+ buttonFont.getHeight() / 2
												+ menuCursors[i].getFrame(0).height,
										Graphics.HCENTER);
							}
						} else if (i >= 1 && i <= 2) {
							if (i == 1) {
								buttonFont.drawString(g,
										groupNames[currentPage][i],
										groupCoords[currentPage][i][0]
												+ buttonFont.stringWidth("S"),
										groupCoords[currentPage][i][1]
												+ buttonFont.getHeight() / 2
												+ menuCursors[i].getFrame(0).height,
										Graphics.LEFT);
								if (musicOn) {
									buttonFont.drawString(g, onLabel,
											groupCoords[currentPage][i][0]
													+ menuCursors[i].getFrameWidth(4)
													- buttonFont.stringWidth("SSSS"),
											groupCoords[currentPage][i][1]
													+ buttonFont.getHeight() / 2
													+ menuCursors[i].getFrame(0).height,
											Graphics.HCENTER);
								} else {
									buttonFont.drawString(g, offLabel,
											groupCoords[currentPage][i][0]
													+ menuCursors[i].getFrameWidth(4)
													- buttonFont.stringWidth("SSSS"),
											groupCoords[currentPage][i][1]
													+ buttonFont.getHeight() / 2
													+ menuCursors[i].getFrame(0).height,
											Graphics.HCENTER);
								}
							} else if (i == 2) {
								buttonFont.drawString(g,
										groupNames[currentPage][i],
										groupCoords[currentPage][i][0]
												+ buttonFont.stringWidth("S"),
										groupCoords[currentPage][i][1]
												+ buttonFont.getHeight() / 2
												+ menuCursors[i].getFrame(0).height,
										Graphics.LEFT);
								if (vibrationOn) {
									buttonFont.drawString(g, onLabel,
											groupCoords[currentPage][i][0]
													+ menuCursors[i].getFrameWidth(4)
													- buttonFont.stringWidth("SSSS"),
											groupCoords[currentPage][i][1]
													+ buttonFont.getHeight() / 2
													+ menuCursors[i].getFrame(0).height,
											Graphics.HCENTER);
								} else {
									buttonFont.drawString(g, offLabel,
											groupCoords[currentPage][i][0]
													+ menuCursors[i].getFrameWidth(4)
													- buttonFont.stringWidth("SSSS"),
											groupCoords[currentPage][i][1]
													+ buttonFont.getHeight() / 2
													+ menuCursors[i].getFrame(0).height,
											Graphics.HCENTER);
								}
							}
						} else {
							buttonFont.drawString(g,
									groupNames[currentPage][i],
									screenWidth / 2,
									groupCoords[currentPage][i][1]
											+ buttonFont.getHeight() / 2
											+ menuCursors[i].getFrame(0).height,
									Graphics.HCENTER);
						}
					}
					// The chosen row shows cursorMarker during its confirm animation; the loop
					// below marks the focused row at its own corner.
					if (groupActive[currentPage] && i == groupSelection[currentPage]) {
						cursorMarker.draw(g, cursorX, cursorY);
					}
				}
				for (int i = 0; i < groupCount; i++) {
					if (i == focusIndex2) {
						cursorMarker.draw(g,
								groupCoords[currentPage][i][0],
								groupCoords[currentPage][i][1]);
					}
				}
				// Only the title screen adds the ranking bar here.
				if (currentScreen == 30) {
					drawHeader(g);
					drawScores(g);
				}
				// A forced refresh resets the soft keys once. Pages 33 to 35 get soft key 0 unless
				// a help page is open, and screen 36 swaps between the help keys and the page
				// keys.
				if (currentScreen != 36 && forceRefresh) {
					forceRefresh = false;
					Device.resetState();
					if ((currentScreen == 33 || currentScreen == 35 || currentScreen == 34) && !dragging) {
						Device.setSoftKey(0, 1);
					}
					Device.setSoftKey(5, 3);
				}
				if (currentScreen == 36 && forceRefresh) {
					forceRefresh = false;
					if (dragging) {
						Device.resetState();
						Device.setSoftKey(5, 3);
					} else {
						Device.resetState();
						Device.setSoftKey(0, 1);
						Device.setSelectCaption(Device.getString(3));
					}
				}
				// Help pages are painted over the menu on screens 33 and 36.
				if (phase == 33 && dragging) {
					drawPage(g);
				}
				if (phase == 36 && dragging) {
					drawPage(g);
				}
			}
				break;
			default: {
			}
		}
	}
    
    /**
     * Builds the message box for screens 2, 3 and 6. Widths on a 240 px screen: screenId 0, 3 and
     * 4 give 192, 1 gives 216 and 2 gives 240. Height is the preferred height plus half the top
     * margin, clamped between minY and the height above two soft-key bars, then yOffset is added,
     * -30 for screens 2 and 6.
     */
    private void showMessage(final String messageText, final int screenId, final int yOffset) {
        if (cursor2 != null) {
            cursor2.release();
            cursor2 = null;
        }
        boardTop = screenWidth;
        bounceOffset = 0;
        // Resets the counters the box animation in paint reads.
        accumulatedTime = 0;
        cursor2 = new MenuItem();
        cursor2.init(1, 1, 3);
        cursor2.setStyle(2);
        cursor2.setSpriteItem(0, 1, messageText, null, 0);
        cursor2.addCommand(2, 0);
        cursor2.addCommand(7, 1);
        final int[] msgXPositions = new int[] {
            (Device.getWidth() << 3) / 10,
            Device.getWidth() * 9 / 10,
            Device.getWidth() * 10 / 10,
            (Device.getWidth() << 3) / 10,
            (Device.getWidth() << 3) / 10
        };
        final int menuH = cursor2.getPreferredHeight(msgXPositions[screenId], Device.getHeight() - ((Device.getSoftkeyHeight()) << 1));
        int minY = bodyFont.getHeight();
        final int maxY = Device.getHeight() - ((Device.getSoftkeyHeight()) << 1);
        if (overlay != null) {
            overlay.setFrame(0);
            // With the overlay loaded, the minimum is twice its top part height instead of one
            // body line.
            minY = overlay.getPartHeight() << 1;
        }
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
    
    /**
     * Switches to screen, coming from prevScreen, with inputHandler as that screen's menu. The
     * bottom-panel strings are reloaded before scoreDirty asks for their suffix, menu pages 33 to
     * 36 hide their rows, message screens get a new box, and music follows the new screen.
     * currentScreen changes last, so everything here still sees the old value.
     */
    public final void changeState(final int prevScreen, final int screen, final MenuItem inputHandler) {
        baseTitle = Device.getString(77);
        helpText = Device.getString(51);
        footerText = Device.getString(50);
        groupCount = 1;
        focusIndex2 = 0;
        modalOpen = false;
        // Screens 33, 34, 35 and 36 select pages 2, 3, 1 and 4 and clear that page's checked
        // flags. groupSizes must hold at least five entries, each no larger than itemsPerGroup.
        switch (screen) {
            case 31:
                refreshFlag = true;
                forceRefresh = true;
                break;
            case 33:
                currentPage = 2;
                // Clearing the checked flags hides every row; the next pollMenuCommand reveals
                // them again.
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
                // Returning from link screen 16 selects item 8; returning after a round restores
                // the saved selection once.
                if (prevScreen == 16) {
                    inputHandler.setSelected(8);
                    break;
                }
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
                // Screen 27 saves the coin balance and marks the midlet as exiting.
                saveDayBonus();
                GameMidlet.instance.exiting = true;
                break;
        }
        // Leaving page 1 (screen 35) saves the settings, so toggles made there persist.
        if (prevScreen == 35) {
            saveSettings();
        }
        counter = prevScreen;
        // After a URL was opened from screen 16, returning from it leaves the music alone.
        if (!linkOpened || prevScreen != 16) {
            applyDisplayMode(screen);
        }
        this.inputHandler = inputHandler;
        currentScreen = screen;
    }
    
    private static void initPalette() {
        new Sprite2(1179680);
    }
    
    /**
     * Routes one key event. keyDown2 is the screen id, keyCode the raw key and eventType the kind
     * of event: on the board, 0 sets input bits and 1 clears them; 0 and 2 latch help scrolling; 3
     * comes with soft keys. Cross-screen handling runs first and may return early, then the
     * per-screen switch runs.
     */
    public final void handleKey(final int keyDown2, final int keyCode, final int eventType) {
        int firePressed = 0;
        final int customKeyCode = Device.mapKey(keyCode);
        // Fire is mapped code 53 on event type 0, or a soft key of type 0 on event type 3.
        if ((eventType == 0 && customKeyCode == 53) || (eventType == 3 && Device.getSoftKeyType(keyCode) == 0)) {
            firePressed = 1;
        }
        if (keyDown2 == 0 && (eventType == 0 || eventType == 2) && (customKeyCode == 52 || customKeyCode == 54)) {
            cursor.setFrame(0);
        }
        // The up and down flags latch only while canScrollUp or canScrollDown allow them. A release
        // clears both and the hold counters.
        if (keyDown2 == 33 || (keyDown2 == 36 && dragging)) {
            if ((eventType == 0 || eventType == 2) && (customKeyCode == 50 || customKeyCode == 56)) {
                if (customKeyCode == 50 && canScrollUp) {
                    upPressed = true;
                }
                if (customKeyCode == 56 && canScrollDown) {
                    downPressed = true;
                }
            }
            if (eventType == 1) {
                upPressed = false;
                downPressed = false;
                rightHold = 0;
                leftHold = 0;
            }
        }
        // On screen 32, codes 52 and 54 on event type 1 move the active slot with wrap: back from
        // 0 goes to 2, forward from 2 to 0.
        if (keyDown2 == 32) {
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
            // Fire before a choice queues the coin draw for the active slot; the loop body sets
            // the same values on each pass. After the result shows, fire confirms.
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
        // Menu pages handle back, row focus and fire here and return once an event is handled.
        if (keyDown2 == 33 || keyDown2 == 34 || keyDown2 == 35 || keyDown2 == 36) {
            // Back latches once and is not latched again until pollMenuCommand consumes it.
            if (eventType == 3 && !backPressed && keyCode == 5) {
                backPressed = true;
                return;
            }
            // Focus wraps within the revealed rows: code 50 on row 0 goes to the last revealed
            // row, code 56 on that row back to row 0.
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
            // Fire on a revealed row starts cursorMarker there; pollMenuCommand acts when it ends.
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
                // The sequence is checked only on event type 0 while property 16 exists.
                if (eventType == 0 && Device.getProperty(16) != null) {
                    if (keyHistory == null) {
                        keyHistory = new int[cheatSequence.length];
                    }
                    // Ring buffer of the last keys, compared against the cheat sequence.
                    keyHistory[elapsed % cheatSequence.length] = customKeyCode;
                    boolean isCheatKey = false;
                    // isCheatKey turns true at the first mismatch, so it stays false only when the
                    // last five keys, oldest first, equal cheatSequence.
                    for (int off = 0; off < cheatSequence.length && !isCheatKey; ++off) {
                        if (keyHistory[(elapsed + off + 1) % cheatSequence.length] != cheatSequence[off]) {
                            isCheatKey = true;
                        }
                    }
                    if (!isCheatKey) {
                        gameStarted2=true;
                        
                        if (gameStarted2) {
                            // The popup takes three quarters of each axis, less one soft-key bar
                            // in height, centred: 240 x 320 with a 20 px bar gives 180 x 220 at
                            // 30, 50.
                            final int popupWidth = Device.getWidth() - (Device.getWidth() >> 2);
                            final int popupHeight = Device.getHeight() - (Device.getHeight() >> 2) - Device.getSoftkeyHeight();
                            final int popupX = Device.getWidth() - popupWidth >> 1;
                            final int popupY = Device.getHeight() - popupHeight >> 1;
                            countdown = 2000;
                            effect = new MenuItem();
                            effect.init(1, 1, 3);
                            effect.setItem(0, 1, Device.getString(19), (Image[]) null, -1);
                            effect.addCommand(1, 0);
                            effect.setStyle(4);
                            effect.setBounds(popupX, popupY, popupWidth, popupHeight);
                        }
                    }
                    ++elapsed;
                    break;
                }
                break;
            case 4:
            case 5:
                if (eventType == 0 && (customKeyCode == 50 || customKeyCode == 56)) {
                    final int n3 = inputHandler.getSelected();
                    // The selected row must index Device.getMenuRows(); its second column is the
                    // value applied.
                    Device.setSelectCaption(Device.getMenuRows()[n3][1]);
                    break;
                }
                break;
            case 12:
                if (firePressed != 0) {
                    splashSkipped = true;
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
                if (AdMenu.linkMenu != null) {
                    if (AdMenu.linkMenus != null) {
                        int bannerKey = 0;
                        if (eventType == 0) {
                            bannerKey = Device.mapKey(keyCode);
                        }
                        // On a link page, codes 52 and 54 step wantedPage with wrap; update builds
                        // that page on its next call.
                        if (AdMenu.shownPage >= 0) {
                            if (bannerKey == 52) {
                                if (--AdMenu.wantedPage < 0) {
                                    AdMenu.wantedPage = AdMenu.linkMenus.length - 1;
                                }
                            }
                            else if (bannerKey == 54 && ++AdMenu.wantedPage > AdMenu.linkMenus.length - 1) {
                                AdMenu.wantedPage = 0;
                            }
                        }
                    }
                    // The link menu gets every event, paging or not.
                    AdMenu.linkMenu.handleKey(keyCode, eventType);
                }
                return;
            case 17:
            case 18:
            case 19:
            case 22: {
                final TrialController trial = this.audioPlayer;
                // Dialog keys reach the current dialog only while the trial is enabled and not
                // finished.
                if (trial.enabled && !trial.finished) {
                    if (trial.current != null) {
                        trial.current.handleKey(keyCode, eventType);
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
                // Codes 52 and 54 cycle the ranking 0 to 2 and reset idleTicks; the title menu
                // still gets the event afterwards.
                if (eventType == 0) {
                    switch (customKeyCode) {
                        case 52:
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
                titleScreen.keyEvent(keyCode, eventType);
                return;
            case 31: {
                final ScoreBoard board = this.boardLayer;
                if (board.state == 21) {
                    final int boardKey = Device.mapKey(keyCode);
                    final int boardFire = eventType == 0 && boardKey == 53 || eventType == 3 && Device.getSoftKeyType(keyCode) == 0 ? 1 : 0;
                    // Soft key 5 asks to leave and 0 to commit; update acts on both, and neither
                    // is taken while an exit is pending.
                    if (eventType == 3 && !board.pendingExit) {
                        if (keyCode == 5) {
                            board.pendingExit = true;
                            return;
                        }
                        if (keyCode == 0) {
                            board.pending = true;
                            return;
                        }
                    }
                    if (eventType == 1) {
                        // Items form a 3x2 grid: left/right wrap through all, up/down switch rows.
                        if (boardKey == 52) {
                            if (board.cursor > 0) {
                                board.cursor--;
                                return;
                            }
                            if (board.cursor == 0) {
                                board.cursor = board.icons.length - 1;
                            }
                            board.timer = 0;
                            board.shown = false;
                        }
                        else if (boardKey == 54) {
                            if (board.cursor < board.icons.length - 1) {
                                board.cursor++;
                                return;
                            }
                            if (board.cursor == board.icons.length - 1) {
                                board.cursor = 0;
                            }
                            board.timer = 0;
                            board.shown = false;
                        }
                        else if (boardKey == 50) {
                            if (board.cursor >= 0 && board.cursor <= 2) {
                                board.cursor = 3;
                                return;
                            }
                            if (board.cursor == 3) {
                                board.cursor = 0;
                                return;
                            }
                            if (board.cursor == 4) {
                                board.cursor = 1;
                                return;
                            }
                            if (board.cursor == 5) {
                                board.cursor = 2;
                                return;
                            }
                            board.timer = 0;
                            board.shown = false;
                        }
                        else if (boardKey == 56) {
                            if (board.cursor == 0) {
                                board.cursor = 3;
                                return;
                            }
                            if (board.cursor == 1) {
                                board.cursor = 4;
                                return;
                            }
                            if (board.cursor == 2) {
                                board.cursor = 5;
                                return;
                            }
                            if (board.cursor >= 3 && board.cursor <= 5) {
                                board.cursor = 0;
                                return;
                            }
                            board.timer = 0;
                            board.shown = false;
                        }
                    }
                    // Fire toggles the selected item. Buying needs fewer than three items, enough
                    // coins and, for slot 5, a level above 14; returning an item is always
                    // allowed. addScore gets false when buying and true when returning.
                    if (boardFire != 0) {
                        final int item = board.cursor;
                        board.cursor = item;
                        board.elapsed = 0;
                        if (board.focusIndex != board.cursor) {
                            board.timer = 0;
                            board.shown = false;
                        }
                        // Toggle buying the selected item; at most three at a time.
                        if (!board.itemFlags[item]) {
                            if (board.counter < 3 && dayBonusCoins >= ScoreBoard.modeValues[item]) {
                                if (item == 5) {
                                    if (board.level > 14) {
                                        board.counter++;
                                        board.itemFlags[item] = true;
                                        board.icons[item].setFrame(1);
                                        ScoreBoard.addScore(ScoreBoard.modeValues[item], false);
                                    }
                                }
                                else {
                                    board.counter++;
                                    board.itemFlags[item] = true;
                                    board.icons[item].setFrame(1);
                                    ScoreBoard.addScore(ScoreBoard.modeValues[item], false);
                                }
                            }
                        }
                        else {
                            board.itemFlags[item] = false;
                            board.counter--;
                            board.icons[item].setFrame(0);
                            ScoreBoard.addScore(ScoreBoard.modeValues[item], true);
                        }
                        board.focusIndex = item;
                    }
                    // Codes 50, 52, 53, 54 and 56 map to input bits 4, 1, 16, 2 and 8; event type
                    // 0 sets the bit and 1 clears it, and update reads the direction bits.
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
                        // With gameStarted2 set and money not locked, code 35 on event type 1 adds
                        // 50000 to the board score and the coin balance.
                        if (!board.moneyLocked && gameStarted2 && eventType == 1 && boardKey == 35) {
                            ScoreBoard.score += 50000;
                            ScoreBoard.scoreText = new StringBuffer().append("").append(ScoreBoard.score).toString();
                            dayBonusCoins = ScoreBoard.score;
                        }
                        if (eventType == 0) {
                            board.inputFlags |= keyBit;
                            return;
                        }
                        board.inputFlags &= ~keyBit;
                        return;
                    }
                    // Other type 3 events store their key code as the touched zone.
                    if (eventType == 3) {
                        board.touchZone = keyCode;
                    }
                }
                return;
            }
        }
    }
    
    /**
     * Answers capability questions by flag id; 39 and 44 always hold and unknown ids never do.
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
    
    /**
     * Paints menu-driven screens: popup menus on white, screens 1 and 9 to 11 with backdrop and a
     * page title, the rest on paintBackground. Message screens 2, 3 and 6 then draw the bobbing
     * box instead of menuItem, and the key-sequence popup is drawn last on screen 0.
     */
    public final void paint(final int screen, final Graphics graphics, MenuItem menuItem) {
        if (this.isPopupMenu(menuItem)) {
            final ClipCanvas canvas = Device.getCanvas();
            canvas.setColor(16777215);
            canvas.fillRect(0, 0,  Device.getWidth(),  Device.getHeight());
        }
        else if (GameState.currentScreen == 9 || GameState.currentScreen == 10 || GameState.currentScreen == 11 || GameState.currentScreen == 1) {
            paintBackdrop(graphics);
            this.paintTitleBar(graphics, GameState.groupX[GameState.currentPage], 0);
            // Screen 9 is titled with page 2 row 0, the others with page 3 row 1.
            if (GameState.currentScreen == 9) {
                GameState.bodyFont.drawString(graphics, this.groupNames[2][0], GameState.screenWidth / 2, GameState.headerSprite.getFrame(2).y + (GameState.headerSprite.getFrame(2).height - GameState.bodyFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
            }
            else {
                GameState.bodyFont.drawString(graphics, this.groupNames[3][1], GameState.screenWidth / 2, GameState.headerSprite.getFrame(2).y + (GameState.headerSprite.getFrame(2).height - GameState.bodyFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
            }
        }
        else {
            this.paintBackground(graphics, screen);
        }
        // Screens 2, 3 and 6 show the bouncing message box. Screen 3 gets neither the title nor
        // the heading-font height lift.
        if (GameState.currentScreen == 2 || GameState.currentScreen == 3 || GameState.currentScreen == 6) {
            graphics.setColor(1605900);
            graphics.fillRect(0, 0, GameState.canvasWidth, GameState.canvasHeight);
            if (GameState.currentScreen != 3) {
                this.paintTitleBar(graphics, GameState.headerSprite.getFrameWidth(0) / 2, 0);
                GameState.headerSprite.setFrame(0);
                GameState.bodyFont.drawString(graphics, this.titleLabel2, GameState.screenWidth / 2, GameState.headerSprite.getFrame(2).y + (GameState.headerSprite.getFrame(2).height - GameState.bodyFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
            }
            if (this.accumulatedTime > 400) {
                this.accumulatedTime = 400;
            }
            if (GameState.frameDelta > 50) {
                GameState.frameDelta = 50;
            }
            this.elapsed2 += GameState.frameDelta;
            final int boxWidth = this.cursor2.getWidth();
            final int boxHeight = this.cursor2.getHeight();
            // The box is centred. The minus is evaluated before the shift, and the field boardTop
            // keeps the x.
            final int boxX = GameState.canvasWidth - boxWidth >> 1;
            int boxY = GameState.canvasHeight - boxHeight >> 1;
            this.boardTop = boxX;
            // Message box bobs up and down between offsets 0 and 5.
            if (this.bouncingDown) {
                this.bounceVelocity += GameState.frameDelta;
                // The step is velocity >> 8, so with frameDelta 50 the box holds still for five
                // frames and moves 1 px on the sixth, speeding up after; reaching 5 zeroes the
                // velocity and turns it round.
                this.bounceOffset += this.bounceVelocity >> 8;
                boxY += this.bounceOffset;
                if (this.bounceOffset >= 5) {
                    this.bounceVelocity = 0;
                    this.bounceOffset -= this.bounceVelocity >> 8;
                    this.bouncingDown = false;
                }
            }
            else {
                this.bounceVelocity += GameState.frameDelta;
                this.bounceOffset -= this.bounceVelocity >> 8;
                boxY += this.bounceOffset;
                if (this.bounceOffset <= 0) {
                    this.bounceVelocity = 0;
                    this.bounceOffset += this.bounceVelocity >> 8;
                    this.bouncingDown = true;
                }
            }
            this.drawOverlayPanel(this.boardTop, boxY, boxWidth, boxHeight);
            GameState.bar.advance(GameState.frameDelta);
            // The bars sit on both top corners, lowered by headerOffset.
            GameState.bar.draw(graphics, this.boardTop + 5, boxY - GameState.bar.getFrame(0).height + this.headerOffset);
            GameState.bar.draw(graphics, this.boardTop + boxWidth - GameState.bar.getFrame(0).width, boxY - GameState.bar.getFrame(0).height + this.headerOffset);
            this.cursor2.layout();
            if (GameState.currentScreen != 3) {
                this.cursor2.paint(graphics, this.boardTop, boxY - GameState.headingFont.getHeight());
            }
            else {
                this.cursor2.paint(graphics, this.boardTop, boxY);
            }
        }
        else {
            if (GameState.currentScreen == 0) {
                // Screen 0 consumes forceRefresh without touching the soft keys.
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
     * Clears to white; only screen 0 adds the backdrop and a title picture chosen by language
     * index. Indexes 0 to 2 and unknown ones use sprite 3, while 3, 4 and 5 use sprites 1, 0 and
     * 2. The x works out to half the screen width: 50 + 70 = 120 for a 100 px sprite on 240.
     */
    private void paintBackground(final Graphics graphics, final int screen) {
        final ClipCanvas canvas = Device.getCanvas();
        canvas.setColor(16777215);
        canvas.fillRect(0, 0,  Device.getWidth(),  Device.getHeight());
        if (screen == 0) {
            paintBackground(graphics);
            switch (this.selectedIndex) {
                case 0: {
                    GameState.effectSprites[3].draw(graphics,  GameState.effectSprites[3].getWidth() / 2 + (Device.getWidth() - GameState.effectSprites[3].getWidth()) / 2,  GameState.effectSprites[3].getHeight() / 2);

                    break;
                }
                case 1: {
                    GameState.effectSprites[3].draw(graphics,  GameState.effectSprites[3].getWidth() / 2 + (Device.getWidth() - GameState.effectSprites[3].getWidth()) / 2,  GameState.effectSprites[3].getHeight() / 2);

                    break;
                }
                case 2: {
                    GameState.effectSprites[3].draw(graphics,  GameState.effectSprites[3].getWidth() / 2 + (Device.getWidth() - GameState.effectSprites[3].getWidth()) / 2,  GameState.effectSprites[3].getHeight() / 2);
                    break;
                }
                case 3: {
                    GameState.effectSprites[1].draw(graphics,  GameState.effectSprites[1].getWidth() / 2 + (Device.getWidth() - GameState.effectSprites[1].getWidth()) / 2,  GameState.effectSprites[1].getHeight() / 2);
                    break;
                }
                case 4: {
                    GameState.effectSprites[0].draw(graphics,  GameState.effectSprites[0].getWidth() / 2 + (Device.getWidth() - GameState.effectSprites[0].getWidth()) / 2,  GameState.effectSprites[0].getHeight() / 2);
                    break;
                }
                case 5: {
                    GameState.effectSprites[2].draw(graphics,  GameState.effectSprites[2].getWidth() / 2 + (Device.getWidth() - GameState.effectSprites[2].getWidth()) / 2,  GameState.effectSprites[2].getHeight() / 2);
                    break;
                }
                default: {
                    GameState.effectSprites[3].draw(graphics,  GameState.effectSprites[3].getWidth() / 2 + (Device.getWidth() - GameState.effectSprites[3].getWidth()) / 2,  GameState.effectSprites[3].getHeight() / 2);
                    break;
                }

            }
        }
    }
    
    /**
     * Fills one colour, then places the pieces from the frame sizes of B, C and F: the top row
     * through paintHeader, animated G and H at the sides, and E twice below C's height.
     */
    private static void paintBackground(final Graphics graphics) {
        graphics.setColor(6412533);
        graphics.fillRect(0, 0, GameState.canvasWidth, GameState.canvasHeight);
        GameState.bgSpriteE.draw(graphics, GameState.bgSpriteB.getFrame(0).width, GameState.bgSpriteC.getFrame(0).height);
        GameState.bgSpriteE.draw(graphics, 0, GameState.bgSpriteC.getFrame(0).height);
        GameState.bgSpriteF.draw(graphics, 0, GameState.bgSpriteB.getFrame(1).height);
        GameState.bgSpriteG.advance(GameState.frameDelta);
        GameState.bgSpriteG.draw(graphics, GameState.screenWidth, GameState.bgSpriteB.getFrame(1).height);
        paintHeader(graphics);
        GameState.bgSpriteH.advance(GameState.frameDelta);
        GameState.bgSpriteH.draw(graphics, 0, GameState.bgSpriteB.getFrame(1).height + GameState.bgSpriteF.getFrame(0).height);
        GameState.bgSpriteI.draw(graphics, GameState.screenWidth, GameState.bgSpriteB.getFrame(1).height + GameState.bgSpriteF.getFrame(0).height);
    }
    
    /**
     * Top row: B at the left, C right after B's frame 0, and D at the canvas width.
     */
    private static void paintHeader(final Graphics graphics) {
        GameState.bgSpriteB.draw(graphics, 0, 0);
        GameState.bgSpriteC.draw(graphics, GameState.bgSpriteB.getFrame(0).width, 0);
        GameState.bgSpriteD.draw(graphics, GameState.canvasWidth, 0);
    }
    
    public static void paintBackdrop(final Graphics graphics) {
        paintBackground(graphics);
        tileBackdrop(graphics);
    }
    
    /**
     * Tiles A over screenWidth by canvasHeight, resetting x for each row: a 32 px tile on 240 x
     * 320 draws 8 columns by 10 rows.
     */
    public static void tileBackdrop(final Graphics graphics) {
        int tx = 0;
        for (int ty = 0; ty < GameState.canvasHeight; ty += GameState.bgSpriteA.getHeight()) {
            for (; tx < GameState.screenWidth; tx += GameState.bgSpriteA.getWidth()) {
                GameState.bgSpriteA.draw(graphics, tx, ty);
            }
            tx = 0;
        }
    }
    
    /**
     * Applies a menu command. bonusPending is cleared first, so only command 5 leaves it set.
     * Commands 4 and 8 start a round, 14 arms the title screen, 24 and 38 change the language and
     * save it, and 36 and 37 switch sound.
     */
    public final void handleCommand(final int command) {
        bonusPending = false;
        switch (command) {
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
                this.boardLayer.state = 0;
                return;
            }
            case 10: {
                return;
            }
            case 14: {
                this.titleScreen.screenState = 1;
                // Back from a round, the mode select offers a coin bonus one time in three (Play
                // from the main menu, command 4, never does).
                GameState.highRes = randomInRange(0, 3) == 0;
                return;
            }
            case 15: {
                this.frameView.reset();
                return;
            }
            case 24: {
                this.selectedIndex = this.inputHandler.getSelected();
                // Choosing the language already in use does nothing.
                if (this.selectedIndex == Device.getLanguage()) {
                    break;
                }
                this.dcFun.setLanguage(this.selectedIndex);
                this.saveSettings();
                // Strings and names are reloaded so the menus show the new language.
                this.loadStrings();
                initNames();
                return;
            }
            case 36: {
                toggleSound(true);
                GameState.musicOn = true;
                return;
            }
            case 37: {
                toggleSound(false);
                GameState.musicOn = false;
                return;
            }
            case 38: {
                this.selectedIndex = this.inputHandler.getSelected();
                this.dcFun.setLanguage(this.selectedIndex);
                this.saveSettings();
                return;
            }
            default:
                break;
        }
    }

    /** Returns the text for the given key; an empty string yields null. */
    public final String textFor(int kind, int key, int mode) {
        // Kind 0 with mode 0 asks the trial controller for its label; kind 1 with mode 0 and
        // initialized set swaps the key for 18.
        switch (kind) {
            case 0:
                if (mode == 0) return audioPlayer.getMenuLabel();
                break;
            case 1:
                if (mode == 0 && initialized) key = 18;
                break;
        }
        String s = Device.getString(key);
        return (s != null && s.length() == 0) ? null : s;
    }

    public static void notifyCommand(int command, MenuItem menu, int mode) {
        // Only mode 1 acts. Commands 3, 4 and 5 set the same menu fonts, and every other
        // command does nothing.
        if (mode == 0) return;
        if (mode == 1) {
            switch (command) {
                case 3:
                    menu.setMenuFonts(null, headingFont, buttonFont);
                    break;
                case 4:
                    menu.setMenuFonts(null, headingFont, buttonFont);
                    break;
                case 5:
                    menu.setMenuFonts(null, headingFont, buttonFont);
                    break;
            }
        }
    }

    /**
     * Kind 5 is offered only when more than one language exists; every other kind is always
     * offered.
     */
    public static boolean isAvailable(int kind) {
        switch (kind) {
            case 5:
                return Device.getLanguages().length != 1;
        }
        return true;
    }

    public static boolean eitherIsOne(int a, int b) {
        return b == 1 || a == 1;
    }

    /**
     * Maps a screen id to a code for the caller; screen 0 gives 0 once its title assets are loaded
     * and 5 before.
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
        switch (screen) {
            // Screen 0 rebuilds the menus and the palette sprite on every step, before the step's
            // own work.
            case 0:
                DCFun.buildMenus();
                initPalette();
                switch (step) {
                    case 0: {
                        // animating guards the whole step, so running this step again after
                        // loading changes nothing until releaseResources(0).
                        if (!animating) {
                            effectSprites[0] = new Sprite2(1376261);
                            effectSprites[1] = new Sprite2(1376260);
                            effectSprites[2] = new Sprite2(1376259);
                            effectSprites[3] = new Sprite2(983043);
                            // Fall back to the plain font if the bitmap font cannot be loaded
                            titleFont = buttonFont;
                            Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                            try {
                                titleFont = new BitmapFont(Device.loadImage(131072), Device.openFontMetrics(196608),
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
                            animating = true;
                            initNames();
                        }
                        return;
                    }
                    case 1: {
                        // headerBar must exist before the loops below read its height. fruitList,
                        // swapList and seedList must be non-null, while null entries in them are
                        // skipped.
                        headerBar = new Sprite2(1114117);
                        // Align the queued labels to the bar at the bottom of the screen
                        for (int i = 0; i < fruitList.size(); i++) {
                            AnimatedLabel label = (AnimatedLabel) fruitList.elementAt(i);
                            if (label != null) {
                                // Labels rest at canvasHeight minus the bar height plus frame 1's
                                // height: 320 - 40 + 10 = 290.
                                label.y = canvasHeight - headerBar.getHeight() + headerBar.getFrame(1).height;
                            }
                        }
                        statusText = Device.getString(73);
                        for (int i = 0; i < swapList.size(); i++) {
                            AnimatedLabel label = (AnimatedLabel) swapList.elementAt(i);
                            if (label != null) {
                                label.y = canvasHeight - headerBar.getHeight() + headerBar.getFrame(1).height;
                            }
                        }
                        // statusText ends this step as string 75, until drawScores or
                        // focusTitleItem sets it again.
                        statusText = Device.getString(75);
                        for (int i = 0; i < seedList.size(); i++) {
                            AnimatedLabel label = (AnimatedLabel) seedList.elementAt(i);
                            if (label != null) {
                                label.y = canvasHeight - headerBar.getHeight() + headerBar.getFrame(1).height;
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
                        fruitText.append(fruitStage);
                        seedText.delete(0, seedText.length());
                        seedText.append(seedStage);
                        swapText.delete(0, swapText.length());
                        swapText.append(swapStage);
                        footerSprite = new Sprite2(-1);
                        new Sprite2(-1);
                        if (currentScreen == 0) {
                            Device.getWidth();
                            Device.getHeight();
                        } else {
                            Device.getWidth();
                            Device.getHeight();
                        }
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
                        itemTextY[0] = itemYs[0] + headerSprite.getFrame(2).y + (headerSprite.getFrame(2).height - bodyFont.getHeight()) / 2;
                        itemTextY[1] = itemYs[1] + headerSprite.getFrame(2).y + (headerSprite.getFrame(2).height - bodyFont.getHeight()) / 2;
                        itemTextY[2] = itemYs[2] + headerSprite.getFrame(2).y + (headerSprite.getFrame(2).height - bodyFont.getHeight()) / 2;
                        itemTextY[3] = itemYs[3] + headerSprite.getFrame(2).y + (headerSprite.getFrame(2).height - bodyFont.getHeight()) / 2;
                        itemTextY[4] = itemYs[4] + headerSprite.getFrame(2).y + (headerSprite.getFrame(2).height - bodyFont.getHeight()) / 2;
                        menuCursors[0] = new Sprite2(1179680);
                        menuCursors[1] = new Sprite2(1179680);
                        menuCursors[2] = new Sprite2(1179680);
                        menuCursors[3] = new Sprite2(1179680);
                        menuCursors[4] = new Sprite2(1179680);
                        menuCursors[5] = new Sprite2(1179680);
                        // Every row's x centres menuCursors[0] across the screen.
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
                        // Rows stack from the bar's frame 1 bottom plus 5, each one frame 4 height
                        // minus 2 lower: with a 40 px frame and 30 px rows, y runs -25 + 45 = 20,
                        // then 48 and 76.
                        groupCoords[0][0][1] = itemYs[0] + headerSprite.getFrame(1).height + 5;
                        groupCoords[0][1][1] = groupCoords[0][0][1] + menuCursors[1].getFrameHeight(4) - 2;
                        groupCoords[0][2][1] = groupCoords[0][1][1] + menuCursors[1].getFrameHeight(4) - 2;
                        groupCoords[1][0][1] = itemYs[1] + headerSprite.getFrame(1).height + 5;
                        groupCoords[1][1][1] = groupCoords[1][0][1] + menuCursors[1].getFrameHeight(4) - 2;
                        groupCoords[1][2][1] = groupCoords[1][1][1] + menuCursors[1].getFrameHeight(4) - 2;
                        groupCoords[2][0][1] = itemYs[2] + headerSprite.getFrame(1).height + 5;
                        groupCoords[2][1][1] = groupCoords[2][0][1] + menuCursors[1].getFrameHeight(4) - 2;
                        groupCoords[2][2][1] = groupCoords[2][1][1] + menuCursors[1].getFrameHeight(4) - 2;
                        groupCoords[2][3][1] = groupCoords[2][2][1] + menuCursors[1].getFrameHeight(4) - 2;
                        groupCoords[3][0][1] = itemYs[3] + headerSprite.getFrame(1).height + 5;
                        groupCoords[3][1][1] = groupCoords[3][0][1] + menuCursors[1].getFrameHeight(4) - 2;
                        groupCoords[4][0][1] = itemYs[4] + headerSprite.getFrame(1).height + 5;
                        groupCoords[4][1][1] = groupCoords[4][0][1] + menuCursors[1].getFrameHeight(4) - 2;
                        groupCoords[4][2][1] = groupCoords[4][1][1] + menuCursors[1].getFrameHeight(4) - 2;
                        groupCoords[4][3][1] = groupCoords[4][2][1] + menuCursors[1].getFrameHeight(4) - 2;
                        groupCoords[4][4][1] = groupCoords[4][3][1] + menuCursors[1].getFrameHeight(4) - 2;
                        loadStrings();
                        initPalette();
                        // Without a pending day bonus, the shared bars and headerSprite are
                        // created again.
                        if (!hasExtra) initStatics();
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
                        Device.getHeight();
                        // Help pages start below the title bar, and their text wraps to the screen
                        // width less two "S" widths.
                        contentTop = headerSprite.getHeight();
                        contentHeight = Device.getHeight() - contentTop;
                        int padding = bodyFont.stringWidth("SS");
                        page1HeaderLines = MenuItem.wrapText(Device.getString(117), bodyFont,
                                Device.getWidth() - padding);
                        page1SecondLines = MenuItem.wrapText(Device.getString(118), bodyFont,
                                Device.getWidth() - padding);
                        page2FirstLines = MenuItem.wrapText(Device.getString(65537), bodyFont,
                                Device.getWidth() - padding);
                        page2SecondLines = MenuItem.wrapText(Device.getString(65538), bodyFont,
                                Device.getWidth() - padding);
                        page3FirstLines = MenuItem.wrapText(Device.getString(120), bodyFont,
                                Device.getWidth() - padding);
                        page3SecondLines = MenuItem.wrapText(Device.getString(122), bodyFont,
                                Device.getWidth() - padding);
                        page3ThirdLines = MenuItem.wrapText(Device.getString(121), bodyFont,
                                Device.getWidth() - padding);
                        page3FourthLines = MenuItem.wrapText(Device.getString(123), bodyFont,
                                Device.getWidth() - padding);
                        break;
                    }
                }
                return;
            case 2:
            case 5:
                frameView.enterState(step);
                return;
            case 3:
                // Dialogs are built on step 0 only when trial event 2 succeeded at start.
                if (step == 0 && canContinue2) {
                    audioPlayer.buildDialogs();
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
                titleScreen.init(step);
                return;
            case 8:
                switch (step) {
                    case 0: {
                        // Board steps run 0 to 6 with no case for 3; step 0 copies the stage of
                        // the chosen mode as the board level.
                        switch (gameMode) {
                            case 0: boardLayer.level = fruitStage; break;
                            case 1: boardLayer.level = swapStage; break;
                            case 2: boardLayer.level = seedStage; break;
                        }
                        // The title bar is drawn at the top of the screen.
                        boardLayer.headerY = 0;
                        // A 240 px wide board gives titleY 14.
                        boardLayer.titleY = boardLayer.screenWidth / 10 - 10;
                        boardLayer.titleSpeed = 15;
                        return;
                    }
                    case 1: {
                        boardLayer.headerText = Device.getString(65547);
                        // The board score starts as the coin balance.
                        ScoreBoard.score = dayBonusCoins;
                        ScoreBoard.scoreText = "" + ScoreBoard.score;
                        // topY builds on headerY from step 0, so step 0 must run before this
                        // step. With a frame 1 height of 16 and headerY 0, topY is 1.
                        boardLayer.topY = headerSprite.getFrame(1).height + boardLayer.headerY - 15;
                        return;
                    }
                    case 2: {
                        ScoreBoard.topBar = new Sprite2(1245200);
                        ScoreBoard.bottomBar = new Sprite2(1245200);
                        ScoreBoard.sideBar = new Sprite2(-1);
                        boardLayer.bannerX = (boardLayer.screenWidth - ScoreBoard.topBar.getWidth()) / 2;
                        // bannerY builds on topY from step 1, so step 1 must run before this step.
                        boardLayer.bannerY = boardLayer.topY + headingFont.getHeight();
                        return;
                    }
                    case 4: {
                        boardLayer.multiLine = false;
                        boardLayer.moneyLocked = false;
                        boardLayer.hasBonus = false;
                        boardLayer.state = 21;
                        boardLayer.firstModeNames = new String[] {
                            Device.getString(65551), Device.getString(65555),
                            Device.getString(65553), Device.getString(65559),
                            Device.getString(65561), Device.getString(65557) };
                        boardLayer.secondModeNames = new String[] {
                            Device.getString(65551), Device.getString(65555),
                            Device.getString(65553), Device.getString(65559),
                            Device.getString(65561), Device.getString(65563) };
                        boardLayer.thirdModeNames = new String[] {
                            Device.getString(65551), Device.getString(65555),
                            Device.getString(65553), Device.getString(65559),
                            Device.getString(65567), Device.getString(65565) };
                        boardLayer.firstModeValues = new String[] {
                            Device.getString(65552), Device.getString(65556),
                            Device.getString(65554), Device.getString(65560),
                            Device.getString(65562), Device.getString(65558) };
                        boardLayer.secondModeValues = new String[] {
                            Device.getString(65552), Device.getString(65556),
                            Device.getString(65554), Device.getString(65560),
                            Device.getString(65562), Device.getString(65564) };
                        boardLayer.thirdModeValues = new String[] {
                            Device.getString(65552), Device.getString(65556),
                            Device.getString(65554), Device.getString(65560),
                            Device.getString(65568), Device.getString(65566) };
                        // Below level 15, slot 5 of all three value sets gets the same string.
                        // This has to happen after the arrays are built and before boardLayer.init
                        // reads them.
                        if (boardLayer.level < 15) {
                            boardLayer.firstModeValues[5] = Device.getString(65549);
                            boardLayer.secondModeValues[5] = Device.getString(65549);
                            boardLayer.thirdModeValues[5] = Device.getString(65549);
                        }
                        boardLayer.init();
                        ScoreBoard.loadModeValues();
                        return;
                    }
                    case 5: {
                        boardLayer.backSprite = new Sprite2(-1);
                        boardLayer.cursorSprite = new Sprite2(-1);
                        boardLayer.footerText = Device.getString(63);
                        // captions needs at least 5 entries and labels at least 6.
                        boardLayer.captions[0] = GameConfig.scoreSteps[0] + boardLayer.footerText;
                        boardLayer.captions[1] = GameConfig.scoreSteps[1] + boardLayer.footerText;
                        boardLayer.captions[2] = GameConfig.scoreSteps[2] + boardLayer.footerText;
                        boardLayer.captions[3] = GameConfig.scoreSteps[3] + boardLayer.footerText;
                        boardLayer.captions[4] = GameConfig.scoreSteps[4] + boardLayer.footerText;
                        boardLayer.labels[0] = "" + ScoreBoard.modeValues[0];
                        boardLayer.labels[1] = "" + ScoreBoard.modeValues[1];
                        boardLayer.labels[2] = "" + ScoreBoard.modeValues[2];
                        boardLayer.labels[3] = "" + ScoreBoard.modeValues[3];
                        boardLayer.labels[4] = "" + ScoreBoard.modeValues[4];
                        boardLayer.labels[5] = "" + ScoreBoard.modeValues[5];
                        boardLayer.messages = MenuItem.wrapText(Device.getString(65545), bodyFont, Device.getWidth() - 10);
                        return;
                    }
                    case 6: {
                        boardLayer.boxSprite = new Sprite2(-1);
                        boardLayer.lockSprite = new Sprite2(-1);
                        Device.getWidth();
                        // Step 4 clears hasBonus, so it must run before this step or the pending
                        // bonus is lost again.
                        if (bonusPending) {
                            boardLayer.hasBonus = true;
                            bodyFont.getHeight();
                        }
                        boardLayer.clearRequested = true;
                        boardLayer.focusIndex = -1;
                        break;
                    }
                }
                return;
            case 9:
                switch (step) {
                    case 0: {
                        initStatics();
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
                        collectorSprite = new Sprite2(1245199);
                        closeSprite = new Sprite2(1245195);
                        // Collector, close and back sprites are centred across the screen and
                        // share one y, frame 0's y plus two body lines: 32 for a 16 px font at y
                        // 0.
                        collectorX = (screenWidth - collectorSprite.getWidth()) / 2;
                        collectorY = headerSprite.getFrame(0).y + (bodyFont.getHeight() << 1);
                        resultIconX = (screenWidth - closeSprite.getWidth()) / 2;
                        resultIconY = headerSprite.getFrame(0).y + (bodyFont.getHeight() << 1);
                        resultX = (screenWidth - backSprite.getWidth()) / 2;
                        resultY = headerSprite.getFrame(0).y + (bodyFont.getHeight() << 1);
                        introRunning = false;
                        hasButtons = false;
                        return;
                    }
                    case 2: {
                        // Three buttons in a row, 22 pixels apart, above the bottom bar
                        int startX = (screenWidth - buttons[0].getWidth() * 3 - 44) / 2;
                        // A 240 px screen with 50 px buttons gives startX 23 and slots at 23, 95
                        // and 167; rowY sits 10 px above the bar's frame 1 height plus the slot
                        // height.
                        int rowY = canvasHeight - barLeftCap.getFrame(1).height - activeSprites[0].getHeight() - 10;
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
                        // Step 3 reloads the overlay and clears any earlier choice.
                        overlay = new Sprite2(983075);
                        headerOffset = overlay.getFrame(1).height;
                        blinkTimer = new Sprite2(-1);
                        coinShadowSprite = new Sprite2(-1);
                        panelSprite2 = new Sprite2(1310757);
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
     * Loads the shared bottom bar, scroll arrow and title bar sprites. It runs from the
     * constructor when barBackground is null, from screen 9 step 0, and from screen 0 step 3
     * without a day bonus; each call replaces the old objects.
     */
    private static void initStatics() {
        barBackground = new Sprite2(1179697);
        new Sprite2(1376262);
        new Sprite2(1245184);
        barLeftCap = new Sprite2(1179696);
        barMiddle = new Sprite2(1179695);
        barRightCap = new Sprite2(1179694);
        downArrow = new Sprite2(983048);
        headerSprite = new Sprite2(1114127);
    }

    /**
     * Frees the sprites loaded for one state; each is released and then nulled, so a repeated call
     * finds null and skips it. State 9 covers screen 32's sprites, 7 the board, 2 the round, 6 the
     * title screen, 0 the title assets and 4 the splashes.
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
                if (this.collectorSprite != null) {
                    this.collectorSprite.release();
                    this.collectorSprite = null;
                }
                if (this.blinkTimer != null) {
                    this.blinkTimer.release();
                    this.blinkTimer = null;
                    this.coinShadowSprite.release();
                    this.coinShadowSprite = null;
                }
                break;
            case 7:
                if (this.boardLayer.bannerSprite != null) {
                    this.boardLayer.bannerSprite.release();
                    this.boardLayer.bannerSprite = null;
                }
                if (ScoreBoard.topBar != null) {
                    ScoreBoard.topBar.release();
                    ScoreBoard.topBar = null;
                }
                if (ScoreBoard.bottomBar != null) {
                    ScoreBoard.bottomBar.release();
                    ScoreBoard.bottomBar = null;
                }
                if (ScoreBoard.sideBar != null) {
                    ScoreBoard.sideBar.release();
                    ScoreBoard.sideBar = null;
                }
                if (this.boardLayer.backSprite != null) {
                    this.boardLayer.backSprite.release();
                    this.boardLayer.backSprite = null;
                }
                if (this.boardLayer.cursorSprite != null) {
                    this.boardLayer.cursorSprite.release();
                    this.boardLayer.cursorSprite = null;
                }
                for (int i = 0; i < this.boardLayer.icons.length; i++) {
                    if (this.boardLayer.icons[i] != null) {
                        this.boardLayer.icons[i].release();
                        this.boardLayer.icons[i] = null;
                    }
                }
                if (this.boardLayer.markerSprite != null) {
                    this.boardLayer.markerSprite.release();
                    this.boardLayer.markerSprite = null;
                }
                if (this.boardLayer.highlightSprite != null) {
                    this.boardLayer.highlightSprite.release();
                    this.boardLayer.highlightSprite = null;
                }
                if (this.boardLayer.boxSprite != null) {
                    this.boardLayer.boxSprite.release();
                    this.boardLayer.boxSprite = null;
                }
                if (this.boardLayer.lockSprite != null) {
                    this.boardLayer.lockSprite.release();
                    this.boardLayer.lockSprite = null;
                }
                if (this.boardLayer.badgeSprite != null) {
                    this.boardLayer.badgeSprite.release();
                    this.boardLayer.badgeSprite = null;
                }
                break;
            case 2:
                this.frameView.dispose();
                break;
            case 6:
                this.titleScreen.release();
                break;
            case 0:
                // Clearing animating makes the title assets count as not loaded after titleFont
                // is dropped.
                titleFont = null;
                this.animating = false;
                for (int i = 0; i < effectSprites.length; i++) {
                    if (effectSprites[i] != null) {
                        effectSprites[i].release();
                        effectSprites[i] = null;
                    }
                }
                break;
            case 4:
                if (this.icon != null) {
                    this.icon.release();
                    this.icon = null;
                }
                if (this.bottomSprite != null) {
                    this.bottomSprite.release();
                    this.bottomSprite = null;
                }
        }
    }

    /**
     * Ids 14, 15, 16, 19 and 26 are worth 100; any other id 0.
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

    /**
     * Resuming stops the music and clears frameCounter so the next applyDisplayMode starts it
     * again, then unpauses rendering; pausing only pauses rendering.
     */
    public final void setActive(boolean active) {
        if (active) {
            Device.stopMusic();
            this.frameCounter = -1;
            GameMidlet.instance.setRenderPaused(false);
        } else {
            GameMidlet.instance.setRenderPaused(true);
        }
    }

    /**
     * Places the title sprite at the screen centre: 120 and 160 on 240 x 320 with a 100 x 60
     * sprite. paintLoading calls it again if drawing the sprite fails.
     */
    private void initLayout() {
        titleSprite = new Sprite2(1114155);
        bannerX = ((canvasWidth - titleSprite.getWidth()) / 2 + titleSprite.getWidth() / 2);

        baseY = ((canvasHeight - titleSprite.getHeight() >> 1) + titleSprite.getHeight() / 2);

        bottomBanner = new Sprite2(1245194);
    }

    public final void onCommand(int cmdId, int index) {
        switch (cmdId) {
            // Commands 15 and 16 reload the link menus on index 1 and save the settings on index
            // 2.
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
                    // Index 1 of commands 14 and 19 sends trial event 4.
                    this.audioPlayer.handleEvent(4);
                }
                break;
            case 19:
                if (index == 1) {
                    this.audioPlayer.handleEvent(4);
                }
                break;
        }
    }

    /**
     * Turning sound on keeps any nonzero mode and uses 3 when it was 0; turning it off always sets
     * 0.
     */
    private static void toggleSound(boolean enabled) {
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
     * While linkOpened is set, entering or leaving state 16 leaves the music untouched.
     */
    private void applyDisplayMode(int state) {
        if ((this.linkOpened) && ((state == 16) || (this.counter == 16))) return;
        // -1 means no music, so states not listed below stop it.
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
                modeId = 458752;
                break;
            case 20:
                // On the round, a pending result wins, then 10 seconds or less left, then the
                // mode's own id.
                if (SoccerGame.resultPending) {
                    modeId = 720896;
                    break;
                }
                if (SoccerGame.timeLeft <= 10) {
                    modeId = 720897;
                    break;
                }
                if (gameMode == 0) {
                    modeId = 524288;
                }
                if (gameMode == 1) {
                    modeId = 589824;
                }
                if (gameMode == 2) {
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
        if (modeId == -1) {
            Device.stopMusic();
        } else if (modeId != this.frameCounter) {
            Device.playMusic(modeId, -1);
        }
        this.frameCounter = modeId;
    }

    /**
     * Writes the settings record; the constructor reads the first four fields back in this order.
     */
    private void saveSettings() {
        // Field order is the "settings" record layout. selectedIndex starts at -1 and is written as a
        // byte.
        StreamBuffer sb = StreamBuffer.openWriter();
        sb.writeByte(this.selectedIndex);
        sb.writeByte(Device.getSoundMode());
        sb.writeBoolean(vibrationOn);
        sb.writeBoolean(this.confirmed);
        // savedTypeId is stored as a byte here but as an int in the day-bonus record.
        sb.writeByte(this.savedTypeId);
        Device.saveRecord("settings", sb, 1);
    }

    /**
     * Writes the layout the constructor reads: version 0, day, coins, hour and the three flags.
     */
    private void saveDayBonus() {
        StreamBuffer sb = StreamBuffer.openWriter();
        sb.writeByte(0);
        sb.writeInt(this.savedTypeId);
        sb.writeInt(dayBonusCoins);
        sb.writeInt(dayBonusCounter);
        sb.writeBoolean(bonusFlagOne);
        sb.writeBoolean(bonusFlagTwo);
        sb.writeBoolean(bonusFlagThree);

        Device.saveRecord("daybonus", sb, 0);
    }

    /**
     * Saves the day bonus, then the fruit record: a version byte, the best score, stage, fruitXp,
     * fruitMax, fruitStep and best time, then type, x, y and value per label. Label 4 always gets
     * fruitValue, in the record and in memory.
     */
    private void saveFruits() {
        saveDayBonus();
        StreamBuffer sb = StreamBuffer.openWriter();
        sb.writeByte(0);
        sb.writeInt(fruitValue);
        sb.writeInt(fruitStage);
        sb.writeInt(fruitXp);
        sb.writeInt(fruitMax);
        sb.writeInt(fruitStep);
        sb.writeInt(bestTimeEasy);

        for (int i = 0; i < fruitList.size(); i++) {
            AnimatedLabel label = null;
            if ((label = (AnimatedLabel) fruitList.elementAt(i)) != null) {
                sb.writeInt(label.type);
                sb.writeInt(label.x);
                sb.writeInt(label.y);
                if (i != 4) sb.writeInt(label.value);
                else {
                    label.value = fruitValue;
                    sb.writeInt(fruitValue);
                }
            }
        }

        Device.saveRecord("fruits", sb, 0);
    }

    /**
     * Same layout as saveFruits for mode 1, with highScoreMode1 forced into label 4; the x field
     * is taken from label.targetX.
     */
    private void saveSwap() {
        saveDayBonus();
        StreamBuffer sb = StreamBuffer.openWriter();
        sb.writeByte(0);
        sb.writeInt(highScoreMode1);
        sb.writeInt(swapStage);
        sb.writeInt(swapXp);
        sb.writeInt(swapMax);
        sb.writeInt(swapStep);
        sb.writeInt(bestTimeNormal);

        for (int i = 0; i < swapList.size(); i++) {
            AnimatedLabel label = null;
            if ((label = (AnimatedLabel) swapList.elementAt(i)) != null) {
                sb.writeInt(label.type);
                sb.writeInt(label.targetX);
                sb.writeInt(label.y);
                if (i != 4) sb.writeInt(label.value);
                else {
                    label.value = highScoreMode1;
                    sb.writeInt(highScoreMode1);
                }
            }
        }

        Device.saveRecord("swap", sb, 0);
    }

    /**
     * Same layout as saveFruits for mode 2, with highScoreHard forced into label 4.
     */
    private void saveSeeds() {
        saveDayBonus();
        StreamBuffer sb = StreamBuffer.openWriter();
        sb.writeByte(0);
        sb.writeInt(highScoreHard);
        sb.writeInt(seedStage);
        sb.writeInt(seedXp);
        sb.writeInt(seedMax);
        sb.writeInt(seedStep);
        sb.writeInt(bestTimeHard);
        for (int i = 0; i < seedList.size(); i++) {
            AnimatedLabel label = null;
            if ((label = (AnimatedLabel) seedList.elementAt(i)) != null) {
                sb.writeInt(label.type);
                sb.writeInt(label.x);
                sb.writeInt(label.y);
                if (i != 4) sb.writeInt(label.value);
                else {
                    label.value = highScoreHard;
                    sb.writeInt(highScoreHard);
                }
            }
        }

        Device.saveRecord("seeds", sb, 0);
    }

    /**
     * Clears all eight item flags; resetFlags clears only the six lettered ones.
     */
    private static void resetFlags2() {
        bonusUnlockedA = false;
        bonusUnlockedB = false;
        bonusUnlockedC = false;
        bonusUnlockedD = false;
        bonusUnlockedE = false;
        bonusUnlockedF = false;
        bonusAwarded = false;
        dayBonusClaimed = false;
    }

    /**
     * Restores the fruit ranking, or builds a default one when no record exists. After ranking,
     * labels marked to move are put at their target x at once, so the table starts settled. A read
     * that ends early keeps the labels added so far.
     */
    private void loadFruits() {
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
                fruitXp = sb.readInt();
                fruitMax = sb.readInt();
                fruitStep = sb.readInt();
                bestTimeEasy = sb.readInt();

                for (int i = 0; i < 5; i++) {
                    AnimatedLabel label = null;
                    int type = sb.readInt();
                    int x = sb.readInt();
                    int y = sb.readInt();
                    int value = sb.readInt();
                    label = new AnimatedLabel(type, x, y, fruitNames[i], value);
                    fruitList.addElement(label);
                }

                layoutFruits();
                computeRanksMode0();

                for (int i = 0; i < fruitList.size(); i++) {
                    AnimatedLabel label = (AnimatedLabel) fruitList.elementAt(i);
                    if (label.mode == 1) {
                        label.x = label.targetX;
                        label.mode = 0;
                    }
                }

                // A stored stage of 0 resets only the scalars; the labels stay.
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
        int spWidth = fruitSprites[0].getFrame(0).width;
        int spHeight = fruitSprites[0].getFrame(0).height;
        // Defaults sit side by side at the bottom, centred: 240 wide with 40 px icons starts at
        // 20, giving 20, 60, 100, 140 and 180; layoutFruits then replaces the slot positions.
        int left = (Device.getWidth() - spWidth * 5) >> 1;

        for (int i = 0; i < 5; i++) {
            switch (i) {
                case 0:
                    label = new AnimatedLabel(i, left, Device.getHeight() - spHeight, fruitNames[i], fruitPrices[i]);
                    left += spWidth;
                    break;
                case 1:
                    label = new AnimatedLabel(i, left, Device.getHeight() - spHeight, fruitNames[i], fruitPrices[i]);
                    left += spWidth;
                    break;
                case 2:
                    label = new AnimatedLabel(i, left, Device.getHeight() - spHeight, fruitNames[i], fruitPrices[i]);
                    left += spWidth;
                    break;
                case 3:
                    label = new AnimatedLabel(i, left, Device.getHeight() - spHeight, fruitNames[i], fruitPrices[i]);
                    left += spWidth;
                    break;
                case 4:
                    label = new AnimatedLabel(i, left, Device.getHeight() - spHeight, fruitNames[i], fruitPrices[i]);
                    break;
            }
            fruitList.addElement(label);
        }

        for (int i = 0; i < fruitList.size(); i++) {
            AnimatedLabel label2 = (AnimatedLabel) fruitList.elementAt(i);
            fruitSlotX[i] = label2.x;
        }

        layoutFruits();
        computeRanksMode0();

        for (int i = 0; i < fruitList.size(); i++) {
            AnimatedLabel label2 = (AnimatedLabel) fruitList.elementAt(i);
            if (label2.mode == 1) {
                label2.x = label2.targetX;
                label2.mode = 0;
            }
        }
    }

    /**
     * Default mode 0 values, with the stage text refreshed for menu page 0.
     */
    private void resetFruits() {
        fruitValue = 0;
        fruitStage = 1;
        fruitXp = 0;
        fruitMax = 100;
        fruitStep = 10;
        bestTimeEasy = 0;

        this.fruitText.delete(0, this.fruitText.length());
        this.fruitText.append(fruitStage);
    }

    private void resetSwap() {
        highScoreMode1 = 0;
        swapStage = 1;
        swapXp = 0;
        swapMax = 100;
        swapStep = 10;
        bestTimeNormal = 0;

        this.swapText.delete(0, this.swapText.length());
        this.swapText.append(swapStage);
    }

    private void resetSeeds() {
        highScoreHard = 0;
        seedStage = 1;
        seedXp = 0;
        seedMax = 100;
        seedStep = 10;
        bestTimeHard = 0;

        this.seedText.delete(0, this.seedText.length());
        this.seedText.append(seedStage);
    }

    /**
     * Builds the icon sets from the id arrays the constructor sets, so it must run after them; the
     * fruit set's first frame also sets spriteWidth and spriteHeight.
     */
    private static void initSprites() {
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
     * Spreads five slots with equal gaps and centres the row: a 240 px screen with 32 px icons
     * gives slotGap 10, a start of 20 and slots at 20, 62, 104, 146 and 188.
     */
    private void layoutFruits() {
        int spWidth = fruitSprites[0].getFrame(0).width;
        slotGap = (screenWidth - spWidth * 5) / 8;
        int left = (Device.getWidth() - spWidth * 5 - (slotGap << 2)) >> 1;

        // fruitSlotX must have at least fruitList.size() entries. All three layouts use the width of
        // fruitSprites[0], so initSprites must run first.
        for (int i = 0; i < fruitList.size(); i++) {
            fruitSlotX[i] = left;
            left += spWidth + slotGap;
        }
    }

    /**
     * Same layout as layoutFruits, written into rankIdsMode1.
     */
    private void layoutSwap() {
        int spWidth = fruitSprites[0].getFrame(0).width;
        slotGap = (screenWidth - spWidth * 5) / 8;
        int left = (Device.getWidth() - spWidth * 5 - (slotGap << 2)) >> 1;

        for (int i = 0; i < swapList.size(); i++) {
            rankIdsMode1[i] = left;
            left += spWidth + slotGap;
        }
    }

    /**
     * Same layout as layoutFruits, written into rankIdsMode2.
     */
    private void layoutSeeds() {
        int spWidth = fruitSprites[0].getFrame(0).width;
        slotGap = (screenWidth - spWidth * 5) / 8;
        int left = (Device.getWidth() - spWidth * 5 - (slotGap << 2)) >> 1;

        for (int i = 0; i < seedList.size(); i++) {
            rankIdsMode2[i] = left;
            left += spWidth + slotGap;
        }
    }

    /**
     * Same steps as loadFruits for mode 1, with namesTheme1, swapPrices and rankIdsMode1.
     */
    private void loadSwap() {
        StreamBuffer sb = Device.loadRecord("swap");
        if (sb != null) {
            try {
                // keeps the EOFException handler legal for the compiler
                if (false) {
                    throw (EOFException) null;
                }
                sb.readByte();
                highScoreMode1 = sb.readInt();
                swapStage = sb.readInt();
                swapXp = sb.readInt();
                swapMax = sb.readInt();
                swapStep = sb.readInt();
                bestTimeNormal = sb.readInt();

                for (int i = 0; i < 5; i++) {
                    AnimatedLabel label = null;
                    int type = sb.readInt();
                    int x = sb.readInt();
                    int y = sb.readInt();
                    int value = sb.readInt();
                    label = new AnimatedLabel(type, x, y, namesTheme1[i], value);
                    swapList.addElement(label);
                }

                layoutSwap();
                computeRanksMode1();

                for (int i = 0; i < swapList.size(); i++) {
                    AnimatedLabel label = (AnimatedLabel) swapList.elementAt(i);
                    if (label.mode == 1) {
                        label.x = label.targetX;
                        label.mode = 0;
                    }
                }

                // As with fruits, a stored swapStage of 0 triggers a reset of the scalars only.
                if (swapStage == 0) {
                    resetSwap();
                }
            } catch (EOFException e) {
                return;
            }
            return;
        }
        resetSwap();

        AnimatedLabel label = null;
        int spWidth = fruitSprites[0].getFrame(0).width;
        int spHeight = fruitSprites[0].getFrame(0).height;
        // Defaults use the static slotX as the running x, as loadSeeds does.
        slotX = (Device.getWidth() - spWidth * 5) >> 1;

        for (int i = 0; i < 5; i++) {
            switch (i) {
                case 0:
                    label = new AnimatedLabel(i, slotX, Device.getHeight() - spHeight, namesTheme1[i], swapPrices[i]);
                    slotX += spWidth;
                    break;
                case 1:
                    label = new AnimatedLabel(i, slotX, Device.getHeight() - spHeight, namesTheme1[i], swapPrices[i]);
                    slotX += spWidth;
                    break;
                case 2:
                    label = new AnimatedLabel(i, slotX, Device.getHeight() - spHeight, namesTheme1[i], swapPrices[i]);
                    slotX += spWidth;
                    break;
                case 3:
                    label = new AnimatedLabel(i, slotX, Device.getHeight() - spHeight, namesTheme1[i], swapPrices[i]);
                    slotX += spWidth;
                    break;
                case 4:
                    label = new AnimatedLabel(i, slotX, Device.getHeight() - spHeight, namesTheme1[i], swapPrices[i]);
                    break;
            }
            swapList.addElement(label);
        }

        for (int i = 0; i < swapList.size(); i++) {
            AnimatedLabel label2 = (AnimatedLabel) swapList.elementAt(i);
            rankIdsMode1[i] = label2.x;
        }

        layoutSwap();
        computeRanksMode1();

        for (int i = 0; i < swapList.size(); i++) {
            AnimatedLabel label2 = (AnimatedLabel) swapList.elementAt(i);
            if (label2.mode == 1) {
                label2.x = label2.targetX;
                label2.mode = 0;
            }
        }
    }

    /**
     * Same steps as loadSwap for mode 2, with namesTheme2, seedPrices and rankIdsMode2.
     */
    private void loadSeeds() {
        StreamBuffer sb = Device.loadRecord("seeds");
        if (sb != null) {
            try {
                // keeps the EOFException handler legal for the compiler
                if (false) {
                    throw (EOFException) null;
                }
                sb.readByte();
                highScoreHard = sb.readInt();
                seedStage = sb.readInt();
                seedXp = sb.readInt();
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
                    seedList.addElement(label);
                }

                layoutSeeds();
                computeRanksMode2();

                for (int i = 0; i < seedList.size(); i++) {
                    AnimatedLabel label = (AnimatedLabel) seedList.elementAt(i);
                    if (label.mode == 1) {
                        label.x = label.targetX;
                        label.mode = 0;
                    }
                }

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
        int spWidth = fruitSprites[0].getFrame(0).width;
        int spHeight = fruitSprites[0].getFrame(0).height;
        slotX = (Device.getWidth() - spWidth * 5) >> 1;

        for (int i = 0; i < 5; i++) {
            switch (i) {
                case 0:
                    label = new AnimatedLabel(i, slotX, Device.getHeight() - spHeight, namesTheme2[i], seedPrices[i]);
                    slotX += spWidth;
                    break;
                case 1:
                    label = new AnimatedLabel(i, slotX, Device.getHeight() - spHeight, namesTheme2[i], seedPrices[i]);
                    slotX += spWidth;
                    break;
                case 2:
                    label = new AnimatedLabel(i, slotX, Device.getHeight() - spHeight, namesTheme2[i], seedPrices[i]);
                    slotX += spWidth;
                    break;
                case 3:
                    label = new AnimatedLabel(i, slotX, Device.getHeight() - spHeight, namesTheme2[i], seedPrices[i]);
                    slotX += spWidth;
                    break;
                case 4:
                    label = new AnimatedLabel(i, slotX, Device.getHeight() - spHeight, namesTheme2[i], seedPrices[i]);
                    break;
            }
            seedList.addElement(label);
        }

        for (int i = 0; i < seedList.size(); i++) {
            AnimatedLabel label2 = (AnimatedLabel) seedList.elementAt(i);
            rankIdsMode2[i] = label2.x;
        }

        layoutSeeds();
        computeRanksMode2();

        for (int i = 0; i < seedList.size(); i++) {
            AnimatedLabel label2 = (AnimatedLabel) seedList.elementAt(i);
            if (label2.mode == 1) {
                label2.x = label2.targetX;
                label2.mode = 0;
            }
        }
    }

    /**
     * Returns min up to max - 1, so max must exceed min, as Random.nextInt rejects a bound of 0 or
     * less; randomInRange(3, 6) yields 3, 4 or 5.
     */
    private static int randomInRange(int min, int max) {
        return min + random.nextInt(max - min);
    }

    /**
     * Picks one or two entries of the ranking chosen by type and draws a new value for each. freq
     * runs 0 to 98, and 31 to 54 (24 of 99 draws) picks two different slots. Slots come from 0 to
     * 3, so the player's entry 4 is never picked. Values are drawn from the current value up to
     * maxRowTime + 1499, so maxRowTime must be set first: 400 with a maximum of 800 gives 400 to
     * 2299.
     */
    private static void pickRandomSlots(int type) {
        for (int i = 0; i < pickedIndexes.length; i++) {
            pickedIndexes[i] = -1;
            pickedRanges[i] = 0;
        }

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
            pickCount = 2;
        } else {
            pickedIndexes[0] = randomInRange(0, 4);
            pickCount = 1;
        }

        AnimatedLabel[] labels = new AnimatedLabel[2];

        for (int i = 0; i < pickCount; i++) {
            if (type == 0) {
                labels[i] = (AnimatedLabel) fruitList.elementAt(pickedIndexes[i]);
            } else if (type == 1) {
                labels[i] = (AnimatedLabel) swapList.elementAt(pickedIndexes[i]);
            } else if (type == 2) {
                labels[i] = (AnimatedLabel) seedList.elementAt(pickedIndexes[i]);
            }
            pickedValues[i] = labels[i].value;
            pickedRanges[i] = randomInRange(pickedValues[i], maxRowTime + 1500);
        }
    }

    public final void requestExit() {
        this.exitFlag = true;
    }

    /**
     * Menu types 4 and 5 count as popups.
     */
    private static boolean isPopupMenu(MenuItem item) {
        if ((item.getType() != 4) && (item.getType() != 5))
            return false;
        return true;
    }

    /**
     * On state 0, items 1, 3, 4, 5, 9 and 10 are hidden, item 8 needs canContinue and item 0 needs
     * a trial label; every other state and item is shown.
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
                    if (audioPlayer.getMenuLabel() != null) {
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

    public final void drawMenu(int state, MenuItem menu, int type, int itemCount, int layout) {
        // States 4 and 5 build one row per entry of Device.getMenuRows(), using only its first
        // column. Here init's second argument is the row count, not itemCount. The last setItem argument
        // is 38 for state 4 and 24 for state 5.
        if (state == 4 || state == 5) {
            String[][] rows = Device.getMenuRows();
            menu.init(type, rows.length, layout);
            int eventId = state == 4 ? 38 : 24;
            for (int i = 0; i < rows.length; i++) {
                menu.setItem(i, 0, rows[i][0], null, eventId);
            }
            return;
        }
        menu.init(type, itemCount, layout);
        return;
    }

    /**
     * The text is passed only when there is no sprite, so the sprite wins.
     */
    public static void drawLabel(MenuItem menu, String text, Sprite2 sprite, int align) {
        menu.setSpriteTitle(sprite == null ? text : null, sprite, align);
    }

    /**
     * Same rule with an image in place of the sprite.
     */
    public static void drawImageLabel(MenuItem menu, String text, Image image, int align) {
        menu.setTitle(image == null ? text : null, image, align);
    }

    public static void setOffset(MenuItem menu, int x, int y) {
        menu.setOffset(x, y);
    }

    /**
     * Adds one enabled item, in sprite form when a sprite is given; on state 0, item 1 also gets
     * its frame timings and titleFont.
     */
    public final void drawItem(int state, MenuItem menu, int index, int itemType, String text, Sprite2 sprite, Image[] images, int eventId) {
        if (isItemEnabled(state, index)) {
            if (sprite != null) {
                menu.setSpriteItem(index, itemType, text, sprite, eventId);
            } else {
                menu.setItem(index, itemType, text, images, eventId);
            }
            if (state == 0) {
                int sel = 0;
                if (index == 1) {
                    sel = 1;
                }
                if (sel != 0) {
                    menu.setFrameTimes(index, new int[] { 300, 300, 300, 300, 1000, 300 });
                    menu.setItemFont(index, titleFont);
                }
            }
        }
    }

    /**
     * Adds an enabled choice item, in sprite form when either sprite is given.
     */
    public final void drawItemPair(int state, MenuItem menu, int index, String text, Sprite2 sprite, Image[] images, String[] choices, Sprite2 choiceIcon, Image[] choiceIcons, int eventId) {
        if (isItemEnabled(state, index)) {
            if (sprite != null || choiceIcon != null) {
                menu.setSpriteChoice(index, text, sprite, choices, choiceIcon, eventId);
            } else {
                menu.setChoice(index, text, images, choices, choiceIcons, eventId);
            }
        }
    }

    /**
     * Adds an enabled range item, in sprite form when a sprite is given.
     */
    public final void drawItemWide(int state, MenuItem menu, int index, String text, Sprite2 sprite, Image[] images, int value, int max, int eventId) {
        if (isItemEnabled(state, index)) {
            if (sprite != null) {
                menu.setSpriteRange(index, text, sprite, value, max, eventId);
            } else {
                menu.setRange(index, text, images, value, max, eventId);
            }
        }
    }

    public static void setIndex(MenuItem menu, int index) {
        menu.setSelected(index);
    }

    public final void layoutCentered(MenuItem menu) {
        int width = Device.getWidth();
        int height = Device.getHeight();
        int x = 0;
        int y = 0;
        // When isPopupMenu holds, the menu takes its preferred size and is centred in the area
        // above the bottom inset. Otherwise it fills the whole screen from 0,0. Because >> binds
        // looser than -, x is (areaW - width) / 2: a 240 wide area and a 200 wide menu give x =
        // 20.
        if (isPopupMenu(menu)) {
            int areaW = Device.getWidth();
            int areaH = Device.getHeight() - Device.getSoftkeyHeight();
            width = menu.getPreferredWidth(areaW);
            height = menu.getPreferredHeight(width, areaH);
            x = areaW - width >> 1;
            y = areaH - height >> 1;
        }
        menu.setBounds(x, y, width, height);
    }

    /**
     * States 3, 4, 12 and 13 are not selectable; every other state is.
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

    /**
     * Paints the loading screen. Each call adds one dot up to four, then starts again with none.
     * When modalOpen holds it shows a tip, the mode name and the best values; otherwise only the
     * title below the screen centre. The title sprite animates last, and a failure while drawing
     * it rebuilds the layout.
     */
    public final void paintLoading(Graphics graphics) {
        int width = Device.getWidth();
        int height = Device.getHeight();
        Device.resetState();
        ClipCanvas canvas;
        (canvas = Device.getCanvas()).setColor(1605900);
        canvas.fillRect(0, 0, width, height);
        // cycles 0..4 to animate the trailing dots
        lockX++;
        if (lockX > 4) {
            lockX = 0;
        }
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
            // A new tip is drawn only when refreshFlag is set; ids 91 to 97 are shared by all
            // modes and the last five differ per mode.
            if (refreshFlag) {
                refreshFlag = false;
                switch (gameMode) {
                case 0:
                    easyTextIds = new int[]{91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102};
                    randomLine = Device.getString(easyTextIds[randomInRange(0, easyTextIds.length)]);
                    break;
                case 1:
                    normalTextIds = new int[]{91, 92, 93, 94, 95, 96, 97, 108, 109, 110, 111, 112};
                    randomLine = Device.getString(normalTextIds[randomInRange(0, normalTextIds.length)]);
                    break;
                case 2:
                    hardTextIds = new int[]{91, 92, 93, 94, 95, 96, 97, 103, 104, 105, 106, 107};
                    randomLine = Device.getString(hardTextIds[randomInRange(0, hardTextIds.length)]);
                    break;
                }
                wrappedLines = MenuItem.wrapText(randomLine, headingFont, Device.getWidth() - headingFont.stringWidth("S"));
            }
            // Example: a bodyFont height of 16 gives y = 12. The panel starts one headingFont line
            // above y and is one hint line taller than the wrapped text.
            int y = (bodyFont.getHeight() << 1) - 20;
            drawTiledPanel(graphics, 4, y - headingFont.getHeight(), width - 8, (wrappedLines.length + 1) * hintFont.getHeight() - 5);
            for (int i = 0; i < wrappedLines.length; i++) {
                hintFont.drawString(graphics, wrappedLines[i], width >> 1, y - 5, Graphics.HCENTER);
                y += hintFont.getHeight();
            }
            // The title sprite sits below the tip text.
            if (titleSprite != null) {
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
            bodyFont.drawString(graphics, titleBuffer, Device.getWidth() >> 1, y + titleSprite.getHeight() + 5, Graphics.HCENTER);
            bodyFont.drawString(graphics, subtitleBuffer, Device.getWidth() >> 1, y + titleSprite.getHeight() + bodyFont.getHeight() + 5, Graphics.HCENTER);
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
            // The bottom panel spans three headingFont lines. footerText sits on the upper line
            // and helpText on the lower, two and one buttonFont lines above the bottom edge.
            drawTiledPanel(graphics, 4, height - (buttonFont.getHeight() << 1) - headingFont.getHeight() + 3, width - 8, headingFont.getHeight() * 3 - 3);
            headingFont.drawString(graphics, helpText, Device.getWidth() >> 1, Device.getHeight() - buttonFont.getHeight() + 5, Graphics.HCENTER);
            headingFont.drawString(graphics, footerText, Device.getWidth() >> 1, Device.getHeight() - (buttonFont.getHeight() << 1) + 5, Graphics.HCENTER);
        } else {
            textY = baseY;
            bodyFont.drawString(graphics, titleBuffer, Device.getWidth() >> 1, (Device.getHeight() >> 1) + titleSprite.getHeight() + 5, Graphics.HCENTER);
        }
        if (titleSprite == null) {
            return;
        }
        try {
            titleSprite.advance(frameDelta);
            titleSprite.draw(graphics, bannerX, textY);
        }
        catch (Exception ex) {
            initLayout();
        }
    }

    public static void paintScores(Graphics graphics, BitmapFont font) {
        // SoccerGame.key6Pressed is one-shot. Each set advances the hint to the next id in the mode's list and
        // wraps after the last. Example: with 12 ids, wordIndex 11 goes to 0.
        if (SoccerGame.key6Pressed) {
            SoccerGame.key6Pressed = false;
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
        // The ranking on display follows the chosen mode.
        focusIndex = gameMode;
        int width = Device.getWidth();
        int height = Device.getHeight();
        ClipCanvas canvas;
        (canvas = Device.getCanvas()).setColor(1605900);
        canvas.fillRect(0, 0, width, height);
        // Same tip layout as paintLoading, with the panel top measured from font instead of
        // headingFont.
        int y = (bodyFont.getHeight() << 1) - 20;
        drawTiledPanel(graphics, 4, y - font.getHeight(), width - 8, (wrappedLines.length + 1) * hintFont.getHeight() - 5);
        for (int i = 0; i < wrappedLines.length; i++) {
            hintFont.drawString(graphics, wrappedLines[i], width >> 1, y - 5, Graphics.HCENTER);
            y += hintFont.getHeight();
        }
        if (titleSprite != null) {
            textY = y + titleSprite.getHeight() / 2 + 10 - 5;
        }
        bottomBanner.advance(frameDelta);
        bottomBanner.draw(graphics, bannerX, textY);
        // statusLabel is drawn only while SoccerGame.blinkState is above 700.
        if (SoccerGame.blinkState > 700) {
            if (titleSprite != null) {
                bodyFont.drawString(graphics, SoccerGame.statusLabel, Device.getWidth() >> 1, y + titleSprite.getHeight() + bodyFont.getHeight() / 2 - 10, Graphics.HCENTER);
            } else {
                bodyFont.drawString(graphics, SoccerGame.statusLabel, Device.getWidth() >> 1, y + bodyFont.getHeight() / 2 - 10, Graphics.HCENTER);
            }
        }
        drawTiledPanel(graphics, 4, height - (buttonFont.getHeight() << 1) - font.getHeight() + 3, width - 8, font.getHeight() * 3 - 3);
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
        font.drawString(graphics, footerText, width >> 1, height - (buttonFont.getHeight() << 1) + 5, Graphics.HCENTER);
        font.drawString(graphics, helpText, width >> 1, height - buttonFont.getHeight() + 5, Graphics.HCENTER);
    }

    /**
     * Draws both arrows around centre x and records hit boxes that start half a sprite up and left
     * and span 1.5 sprites: a 20 x 20 arrow at 30, 100 gives 20, 90, 30, 30.
     */
    public static void paintArrows(Graphics graphics, int x, int y, int width) {
        Device.getWidth();
        Device.getHeight();
        int lx = x - width / 2 + bodyFont.stringWidth("x");
        leftArrow.draw(graphics, lx, y);
        rightArrow.draw(graphics, x + width / 2, y);
        leftArrowBounds[0] = lx - leftArrow.getWidth() / 2;
        leftArrowBounds[1] = y - leftArrow.getHeight() / 2;
        leftArrowBounds[2] = leftArrow.getWidth() + leftArrow.getWidth() / 2;
        leftArrowBounds[3] = leftArrow.getHeight() + leftArrow.getHeight() / 2;
        rightArrowBounds[0] = x + width / 2 - rightArrow.getWidth() / 2;
        rightArrowBounds[1] = y - rightArrow.getHeight() / 2;
        rightArrowBounds[2] = rightArrow.getWidth() + rightArrow.getWidth() / 2;
        rightArrowBounds[3] = rightArrow.getHeight() + rightArrow.getHeight() / 2;
    }

    /**
     * Takes a finished particle out of the list; once the list is empty, screen 32 starts the
     * collector.
     */
    public static void removeListener(Sprite le) {
        particles.removeElement(le);
    }

    // Returns the command id picked on the current page, or -1.
    private int pollMenuCommand(int delta) {
        // Set on every call, whatever the page or delta.
        Device.menuActive = true;
        // Page 0 chooses the mode: when the marker ends, gameMode becomes the row, a new tip is
        // requested and 878 is returned; back gives 877.
        if (currentPage == 0) {
            if (groupActive[currentPage]) {
                for (int row = 0; row < groupSizes[currentPage]; row++) {
                    if (row == groupSelection[currentPage]) {
                        cursorMarker.advance(delta);
                        if (cursorMarker.isFinished()) {
                            cursorMarker.setFrame(0);
                            groupActive[currentPage] = false;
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
        // Page 1: rows 0 and 1 flip music and vibration and save the settings at once, row 2 gives
        // 891 and back 892.
        if (currentPage == 1) {
            if (groupActive[currentPage]) {
                for (int row = 0; row < groupSizes[currentPage]; row++) {
                    if (row == groupSelection[currentPage]) {
                        cursorMarker.advance(delta);
                        if (cursorMarker.isFinished()) {
                            cursorMarker.setFrame(0);
                            groupActive[currentPage] = false;
                            groupSelection[currentPage] = -1;
                            switch (row) {
                            case 0:
                                menuCursors[row].setFrame(5);
                                toggleSound(musicOn = !musicOn);
                                if (musicOn) {
                                    System.out.println(" settings cmg.............");
                                    Device.playEffect(458753, 1);
                                }
                                saveSettings();
                                break;
                            case 1:
                                menuCursors[row].setFrame(5);
                                Device.setVibration(vibrationOn = !vibrationOn);
                                if (vibrationOn) {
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
        // Page 2: row 0 gives 879, and rows 1, 2 and 3 open help pages 1, 2 and 3 with codes 880,
        // 882 and 881. Back closes an open help page and hides the rows again, or else returns
        // 885.
        if (currentPage == 2) {
            if (groupActive[currentPage] && !dragging) {
                for (int row = 0; row < groupSizes[currentPage]; row++) {
                    if (row == groupSelection[currentPage]) {
                        cursorMarker.advance(delta);
                        if (cursorMarker.isFinished()) {
                            cursorMarker.setFrame(0);
                            groupActive[currentPage] = false;
                            groupSelection[currentPage] = -1;
                            switch (row) {
                            case 0:
                                return 879;
                            case 1:
                                firstDraw = true;
                                forceRefresh = true;
                                dragging = true;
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
            if (backPressed) {
                backPressed = false;
                if (!dragging) {
                    return 885;
                }
                dragging = false;
                forceRefresh = true;
                currentPage = 2;
                for (int row = 0; row < groupSizes[currentPage]; row++) {
                    groupChecked[currentPage][row] = false;
                }
                resetItemCursors();
                focusIndex2 = 0;
                groupCount = 1;
            }
        }
        // Page 3: rows 0 and 1 give 886 and 887, back gives 889.
        if (currentPage == 3) {
            if (groupActive[currentPage]) {
                for (int row = 0; row < groupSizes[currentPage]; row++) {
                    if (row == groupSelection[currentPage]) {
                        cursorMarker.advance(delta);
                        if (cursorMarker.isFinished()) {
                            cursorMarker.setFrame(0);
                            groupActive[currentPage] = false;
                            groupSelection[currentPage] = -1;
                            switch (row) {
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
        // Reveals rows. groupCount grows inside the loop, so one call checks every row up to
        // groupSizes: page 2 goes from 1 to 4 revealed rows at once.
        for (int row = 0; row < groupCount; row++) {
            if (!groupChecked[currentPage][row]) {
                menuCursors[row].setFrame(5);
                groupChecked[currentPage][row] = true;
                if (groupCount < groupSizes[currentPage]) {
                    groupCount++;
                }
            }
        }
        // Page 4: row 0 gives 893, rows 1 and 2 flip music and vibration, row 3 opens the help
        // page of the current mode, row 4 gives 895, and back only closes an open help page.
        if (currentPage == 4) {
            if (groupActive[currentPage]) {
                for (int row = 0; row < groupSizes[currentPage]; row++) {
                    if (row == groupSelection[currentPage]) {
                        cursorMarker.advance(delta);
                        if (cursorMarker.isFinished()) {
                            cursorMarker.setFrame(0);
                            groupActive[currentPage] = false;
                            groupSelection[currentPage] = -1;
                            switch (row) {
                            case 0:
                                return 893;
                            case 1:
                                menuCursors[row].setFrame(5);
                                toggleSound(musicOn = !musicOn);
                                if (musicOn) {
                                    System.out.println("cmg.............");
                                    Device.playEffect(458753, 1);
                                }
                                saveSettings();
                                break;
                            case 2:
                                menuCursors[row].setFrame(5);
                                Device.setVibration(vibrationOn = !vibrationOn);
                                if (vibrationOn) {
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
                                    // continue moves on to the next row of the outer loop.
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
            if (backPressed && dragging) {
                backPressed = false;
                if (dragging) {
                    dragging = false;
                    forceRefresh = true;
                    currentPage = 4;
                    for (int row = 0; row < groupSizes[currentPage]; row++) {
                        groupChecked[currentPage][row] = false;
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
     * Puts all six shared row sprites back to frame 0, whichever page is showing.
     */
    private static void resetItemCursors() {
        for (int i = 0; i < menuCursors.length; i++) {
            menuCursors[i].setFrame(0);
        }
    }

    /**
     * Fills the five page titles and their row labels. The filled counts are 3, 3, 4, 2 and 5, so
     * itemsPerGroup must be at least 5 and groupSizes should match these counts. Page 4 rows 1 and
     * 2 reuse the labels of page 1 rows 0 and 1, matching the shared toggles in pollMenuCommand.
     */
    private void loadStrings() {
        onLabel = Device.getString(7);
        offLabel = Device.getString(8);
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
     * Draws the title bar: frame 0 at x, frame 1 tiled up to the right cap, frame 2 at screenWidth
     * - x. On screens 20, 30, 31 and 32 the right cap moves 1 px left and 1 px down.
     */
    public static void paintTitleBar(Graphics graphics, int x, int y) {
        headerSprite.setFrame(0);
        headerSprite.draw(graphics, x, y);
        headerSprite.setFrame(1);
        for (int tileX = x + headerSprite.getFrameWidth(0); tileX < screenWidth - headerSprite.getFrameWidth(0) / 2 - headerSprite.getFrameWidth(2); tileX += headerSprite.getFrameWidth(1)) {
            headerSprite.draw(graphics, tileX, y);
        }
        headerSprite.setFrame(2);
        if (currentScreen == 32 || currentScreen == 20 || currentScreen == 30 || currentScreen == 31) {
            headerSprite.draw(graphics, screenWidth - x - headerSprite.getFrameWidth(2) - 1, y + 1);
            return;
        }
        headerSprite.draw(graphics, screenWidth - x - headerSprite.getFrameWidth(2), y);
    }


    /**
     * Paints the open help page over a plain fill. The first draw after opening fixes the viewport
     * and anchor; later draws reuse them while contentTop moves with the scroll keys, and the page
     * sections are clipped to the viewport.
     */
    private void drawPage(Graphics graphics) {
        GameMidlet.skipUpdate = true;
        graphics.setColor(1605900);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        paintHeader(graphics);
        paintTitleBar(graphics, GameState.groupX[GameState.currentPage], GameState.itemYs[GameState.currentPage]);
        if (this.firstDraw) {
            this.contentTop = GameState.itemYs[GameState.currentPage] + (GameState.bodyFont.getHeight() << 2);
            this.anchorY = this.contentTop;
            if (this.footerSprite != null) {
                // The viewport ends three footer heights plus 23 px above the bottom, or 53 px
                // above it when there is no footer.
                this.contentHeight = canvasHeight - this.contentTop - this.footerSprite.getHeight() * 3 - 23;
            }
            else {
                this.contentHeight = canvasHeight - this.contentTop - 30 - 23;
            }
            this.viewportTop = this.contentTop;
            this.viewportHeight = this.contentHeight;
        }
        if (this.pageStep == 1) {
            // The page title is groupNames[2] indexed by pageStep, centred at the top.
            GameState.bodyFont.drawString(graphics, this.groupNames[2][1], screenWidth / 2, this.itemTextY[GameState.currentPage], Graphics.HCENTER | Graphics.TOP);
            this.arrowSprite.setFrame(0);
            final int frameX = (canvasWidth - this.arrowSprite.getWidth()) / 2;
            int frameY;
            int lineY = (frameY = this.contentTop) + this.arrowSprite.getHeight();
            graphics.setClip(0, this.viewportTop, canvasWidth, this.viewportHeight);
            // There is one section per text block (the sprite's frames are the pictures; a missing
            // animation has only one). Each section draws its frame centred, and its text lines
            // start right below it.
            for (int section = 0, frameCount = 2; section < frameCount; ++section) {
                switch (section) {
                    case 0: {
                        this.arrowSprite.draw(graphics, frameX, frameY);
                        for (int j = 0; j < this.page1HeaderLines.length; ++j) {
                            GameState.bodyFont.drawString(graphics, this.page1HeaderLines[j], 10, lineY, Graphics.TOP);
                            lineY += GameState.bodyFont.getHeight();
                        }
                        break;
                    }
                    case 1: {
                        this.arrowSprite.setFrame(1);
                        // Later sections start one blank body line below the previous text. frameY is
                        // the frame's top and lineY the first text line.
                        lineY = (frameY = lineY + GameState.bodyFont.getHeight()) + this.arrowSprite.getHeight();
                        this.arrowSprite.draw(graphics, frameX, frameY);
                        for (int k = 0; k < this.page1SecondLines.length; ++k) {
                            GameState.bodyFont.drawString(graphics, this.page1SecondLines[k], 10, lineY, Graphics.TOP);
                            lineY += GameState.bodyFont.getHeight();
                        }
                        break;
                    }
                }
            }
            this.contentBottom = lineY + GameState.bodyFont.getHeight();
            if (this.firstDraw) {
                this.firstDraw = false;
            }
        }
        else if (this.pageStep == 2) {
            GameState.bodyFont.drawString(graphics, this.groupNames[2][2], screenWidth / 2, this.itemTextY[GameState.currentPage], Graphics.HCENTER | Graphics.TOP);
            this.cursorSprite.setFrame(0);
            this.cursorSprite.setFrame(0);
            final int frameX = (canvasWidth - this.cursorSprite.getWidth()) / 2;
            int frameY;
            int lineY = (frameY = this.contentTop) + this.cursorSprite.getHeight();
            graphics.setClip(0, this.viewportTop, canvasWidth, this.viewportHeight);
            for (int section = 0, frameCount = 2; section < frameCount; ++section) {
                switch (section) {
                    case 0: {
                        this.cursorSprite.draw(graphics, frameX, frameY);
                        for (int j = 0; j < this.page2FirstLines.length; ++j) {
                            GameState.bodyFont.drawString(graphics, this.page2FirstLines[j], 10, lineY, Graphics.TOP);
                            lineY += GameState.bodyFont.getHeight();
                        }
                        break;
                    }
                    case 1: {
                        this.cursorSprite.setFrame(1);
                        lineY = (frameY = lineY + GameState.bodyFont.getHeight()) + this.cursorSprite.getHeight();
                        this.cursorSprite.draw(graphics, frameX, frameY);
                        for (int k = 0; k < this.page2SecondLines.length; ++k) {
                            GameState.bodyFont.drawString(graphics, this.page2SecondLines[k], 10, lineY, Graphics.TOP);
                            lineY += GameState.bodyFont.getHeight();
                        }
                        break;
                    }
                }
            }
            this.contentBottom = lineY;
            if (this.firstDraw) {
                this.firstDraw = false;
            }
        }
        else if (this.pageStep == 3) {
            GameState.bodyFont.drawString(graphics, this.groupNames[2][3], screenWidth / 2, this.itemTextY[GameState.currentPage], Graphics.HCENTER | Graphics.TOP);
            this.page3Panel.setFrame(0);
            this.page3Panel.setFrame(0);
            final int frameX = (canvasWidth - this.page3Panel.getWidth()) / 2;
            int frameY;
            int lineY = (frameY = this.contentTop) + this.page3Panel.getHeight();
            graphics.setClip(0, this.viewportTop, canvasWidth, this.viewportHeight);
            for (int section = 0, frameCount = 4; section < frameCount; ++section) {
                switch (section) {
                    case 0: {
                        this.page3Panel.draw(graphics, frameX, frameY);
                        for (int j = 0; j < this.page3FirstLines.length; ++j) {
                            GameState.bodyFont.drawString(graphics, this.page3FirstLines[j], 10, lineY, Graphics.TOP);
                            lineY += GameState.bodyFont.getHeight();
                        }
                        break;
                    }
                    case 1: {
                        this.page3Panel.setFrame(1);
                        lineY = (frameY = lineY + GameState.bodyFont.getHeight()) + this.page3Panel.getHeight();
                        this.page3Panel.draw(graphics, frameX, frameY);
                        for (int k = 0; k < this.page3SecondLines.length; ++k) {
                            GameState.bodyFont.drawString(graphics, this.page3SecondLines[k], 10, lineY, Graphics.TOP);
                            lineY += GameState.bodyFont.getHeight();
                        }
                        break;
                    }
                    case 2: {
                        this.page3Panel.setFrame(2);
                        lineY = (frameY = lineY + GameState.bodyFont.getHeight()) + this.page3Panel.getHeight();
                        this.page3Panel.draw(graphics, frameX, frameY);
                        for (int j = 0; j < this.page3ThirdLines.length; ++j) {
                            GameState.bodyFont.drawString(graphics, this.page3ThirdLines[j], 10, lineY, Graphics.TOP);
                            lineY += GameState.bodyFont.getHeight();
                        }
                        break;
                    }
                    case 3: {
                        this.page3Panel.setFrame(3);
                        lineY = (frameY = lineY + GameState.bodyFont.getHeight()) + this.page3Panel.getHeight();
                        this.page3Panel.draw(graphics, frameX, frameY);
                        for (int k = 0; k < this.page3FourthLines.length; ++k) {
                            GameState.bodyFont.drawString(graphics, this.page3FourthLines[k], 10, lineY, Graphics.TOP);
                            lineY += GameState.bodyFont.getHeight();
                        }
                        break;
                    }
                }
            }
            this.contentBottom = lineY + GameState.bodyFont.getHeight();
            if (this.firstDraw) {
                this.firstDraw = false;
            }
        }
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        // Scrolling up is possible while the text sits above its start, and down while its bottom
        // is more than one line below the viewport.
        if (this.contentTop < this.anchorY) {
            this.canScrollUp = true;
        }
        else {
            this.canScrollUp = false;
        }
        if (this.contentBottom > this.anchorY + this.viewportHeight + GameState.bodyFont.getHeight()) {
            this.canScrollDown = true;
        }
        else {
            this.canScrollDown = false;
        }
        this.iconX = (canvasWidth - GameState.upArrow.getWidth()) / 2;
        this.iconY = this.anchorY - GameState.upArrow.getHeight();
        // The down arrow sits a third of its width below the viewport.
        this.hintY = this.anchorY + this.viewportHeight + GameState.downArrow.getWidth() / 3;
        if (this.canScrollUp) {
            if (!GameState.upPressed) {
                GameState.upArrow.advance(GameState.frameDelta);
                GameState.upArrow.draw(graphics, this.iconX + GameState.upArrow.getWidth() / 2, this.iconY + GameState.upArrow.getHeight() / 2);
            }
            else {
                GameState.upArrowPressed.advance(GameState.frameDelta);
                GameState.upArrowPressed.draw(graphics, this.iconX + GameState.upArrow.getWidth() / 2, this.iconY + GameState.upArrow.getHeight() / 2);
            }
        }
        if (this.canScrollDown) {
            if (!GameState.downPressed) {
                GameState.downArrow.advance(GameState.frameDelta);
                GameState.downArrow.draw(graphics, this.iconX + GameState.upArrow.getWidth() / 2, this.hintY + GameState.upArrow.getHeight() / 2);
            }
            else {
                GameState.downArrowPressed.advance(GameState.frameDelta);
                GameState.downArrowPressed.draw(graphics, this.iconX + GameState.upArrow.getWidth() / 2, this.hintY + GameState.upArrow.getHeight() / 2);
            }
        }
        // upPressed scrolls up and downPressed scrolls down. Both feed the same hold counters.
        if (GameState.upPressed) {
            this.rightHold += GameState.frameDelta;
            // rightHold collects frame time, and every 200 units adds to the scroll step. Example:
            // a frameDelta of 50 reaches 200 on the fourth frame, so steps is 1 and rightHold drops
            // to 0.
            final int steps = this.rightHold / 200;
            if (steps > 0) {
                this.rightHold -= steps * 200;
                this.leftHold += steps;
            }
            else {
                // Below the first 200 units the step falls back to the headingFont font's line
                // height, so a short press scrolls by that height plus 40.
                this.leftHold = GameState.headingFont.getHeight();
            }
        }
        else if (GameState.downPressed) {
            this.rightHold += GameState.frameDelta;
            final int steps = this.rightHold / 200;
            if (steps > 0) {
                this.rightHold -= steps * 200;
                this.leftHold += steps;
            }
            else {
                this.leftHold = GameState.headingFont.getHeight();
            }
        }
        // Each frame a latched key moves the text by leftHold + 40, 52 px with a 12 px heading
        // font; upward movement stops at anchorY.
        if (GameState.upPressed && this.contentTop < this.anchorY) {
            this.contentTop += this.leftHold + 40;
        }
        if (GameState.downPressed && this.contentBottom > this.anchorY + this.viewportHeight) {
            this.contentTop -= this.leftHold + 40;
        }
        if (this.contentTop > this.anchorY) {
            this.contentTop = this.anchorY;
        }
    }

    /**
     * Draws the title screen's bottom bar at screenHeight minus its frame 0 height minus 20, 260
     * for 320 with a 40 px frame, then the title label and, on screen 30, the arrows.
     */
    public static void drawHeader(Graphics graphics) {
        GameState.headerY = screenHeight - GameState.headerBar.getFrame(0).height - 20;
        GameState.headerBar.setFrame(0);
        GameState.headerBar.draw(graphics, 0, GameState.headerY);
        GameState.headerBar.setFrame(1);
        for (int n = GameState.headerBar.getFrameWidth(0); n < screenWidth; n += GameState.headerBar.getFrameWidth(1)) {
            GameState.headerBar.draw(graphics, n, GameState.headerY);
        }
        GameState.headerBar.setFrame(2);
        GameState.headerBar.draw(graphics, screenWidth - GameState.headerBar.getFrameWidth(2), GameState.headerY);
        // footerLabel is advanced here but drawn by drawScores.
        GameState.footerLabel.advance(frameDelta);
        GameState.titleLabel.draw(graphics, (screenWidth - GameState.titleLabel.getWidth()) / 2, GameState.headerY - GameState.titleLabel.getHeight() + 8);
        if (GameState.currentScreen == 30) {
            GameState.leftArrowX = (GameState.leftArrow.getWidth() << 1) - 17;
            GameState.rightArrowX = screenWidth - (GameState.rightArrow.getWidth() << 1) + 17;
            GameState.arrowY = GameState.headerY - GameState.titleLabel.getHeight() / 3 + 5;
            GameState.leftArrow.draw(GameState.leftArrowX, GameState.arrowY);
            GameState.rightArrow.draw(GameState.rightArrowX, GameState.arrowY);
        }
        // statusText holds the value left by the
        // last drawScores call.
        GameState.bodyFont.drawString(graphics, GameState.statusText, screenWidth / 2, GameState.headerY - GameState.titleLabel.getHeight() + 8, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draws icon type from the set chosen by focusIndex; any other focusIndex draws nothing.
     */
    public static void drawIcon(Graphics graphics, int type, int x, int y) {
        switch (focusIndex) {
            case 0:
                GameState.fruitSprites[type].draw(graphics, x, y);
                break;
            case 1:
                GameState.iconsTheme1[type].draw(graphics, x, y);
                break;
            case 2:
                GameState.digitSprites[type].draw(graphics, x, y);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilt after a language change, since entry 4 of each set comes from the string table.
     */
    private static void initNames() {
        GameState.fruitNames = new String[]{"Alex", "Betty", "Jeff", "Ron", Device.getString(72)};
        GameState.namesTheme1 = new String[]{"Cindy", "Emma", "Jeff", "Betty", Device.getString(72)};
        GameState.namesTheme2 = new String[]{"Ron", "Annie", "Jorge", "Alex", Device.getString(72)};
    }

    /**
     * Draws the name of type from focusIndex's set in hintFont; any other focusIndex draws
     * nothing.
     */
    public static void drawName(Graphics graphics, int type, int x, int y) {
        switch (GameState.focusIndex) {
            case 0:
                GameState.hintFont.drawString(graphics, GameState.fruitNames[type], x, y, 0);
                break;
            case 1:
                GameState.hintFont.drawString(graphics, GameState.namesTheme1[type], x, y, 0);
                break;
            case 2:
                GameState.hintFont.drawString(graphics, GameState.namesTheme2[type], x, y, 0);
                break;
            default:
                break;
        }
    }

    /**
     * focusIndex 1 draws swapList and 2 draws seedList, matching computeRanksMode1 and
     * computeRanksMode2. Null entries are skipped. lastRowY ends as the y of the last non-null
     * label.
     */
    public static void drawScores(Graphics graphics) {
        switch (GameState.focusIndex) {
            case 0:
                for (int i = 0; i < GameState.fruitList.size(); ++i) {
                    final AnimatedLabel label;
                    if ((label = (AnimatedLabel) GameState.fruitList.elementAt(i)) != null) {
                        label.setStepSize(GameState.halfDelta);
                        label.draw(graphics);
                        GameState.lastRowY = label.y;
                    }
                }
                GameState.statusText = Device.getString(73);
                break;
            case 1:
                for (int j = 0; j < GameState.swapList.size(); ++j) {
                    final AnimatedLabel label;
                    if ((label = (AnimatedLabel) GameState.swapList.elementAt(j)) != null) {
                        label.setStepSize(GameState.halfDelta);
                        label.draw(graphics);
                        GameState.lastRowY = label.y;
                    }
                }
                GameState.statusText = Device.getString(75);
                break;
            case 2:
                for (int k = 0; k < GameState.seedList.size(); ++k) {
                    final AnimatedLabel label;
                    if ((label = (AnimatedLabel) GameState.seedList.elementAt(k)) != null) {
                        label.setStepSize(GameState.halfDelta);
                        label.draw(graphics);
                        GameState.lastRowY = label.y;
                    }
                }
                GameState.statusText = Device.getString(74);
                break;
            default:
                break;
        }
        // The badges use fruitSlotX whichever ranking is shown.
        for (int l = 0; l < GameState.fruitList.size(); ++l) {
            GameState.rankBadge.setFrame(l);
            GameState.rankBadge.draw(graphics, GameState.fruitSlotX[l], GameState.lastRowY - 20);
        }
        GameState.footerLabel.draw(graphics, (GameState.screenWidth - GameState.titleLabel.getWidth()) / 2, GameState.headerY
                - GameState.titleLabel.getHeight() + 12);
    }

    /**
     * Reorders the labels in fruitList by value, highest at slot 0, by giving each label a target
     * x. It needs at least five labels, since element 4 is read, and fruitSlotX needs an entry for
     * each label. ranksMode0[0] gets the 1-based slot matching element 4's x (before), [1] the
     * slot of its new targetX (after); if x matches no slot, [0] keeps its old value.
     */
    private static void computeRanksMode0() {
        final AnimatedLabel playerLabel = (AnimatedLabel) GameState.fruitList.elementAt(4);
        for (int i = 0; i < GameState.fruitSlotX.length; ++i) {
            if (playerLabel.x == GameState.fruitSlotX[i]) {
                GameState.ranksMode0[0] = i + 1;
            }
        }
        // nudge equal values apart so that every label gets its own slot
        for (int j = 0; j < GameState.fruitList.size(); ++j) {
            final AnimatedLabel label = (AnimatedLabel) GameState.fruitList.elementAt(j);
            boolean nudged = true;
            while (nudged) {
                nudged = false;
                for (int k = 0; k < GameState.fruitList.size(); ++k) {
                    final AnimatedLabel other = (AnimatedLabel) GameState.fruitList.elementAt(k);
                    // The player's label (type 4) never moves; the others step up by 5 until no
                    // value repeats.
                    if (label != other && label.value == other.value && label.type != 4) {
                        label.value += 5;
                        nudged = true;
                    }
                }
            }
        }
        for (int l = 0; l < GameState.fruitList.size(); ++l) {
            final AnimatedLabel label = (AnimatedLabel) GameState.fruitList.elementAt(l);
            final AnimatedLabel copy = new AnimatedLabel(label.type, label.x, label.y, label.prefix,
                    label.value);
            GameState.sortedScoresA.addElement(copy);
        }
        // The copies are sorted highest first by swapping values only. Example: 300, 450, 600, 800
        // and a player 500 sort to 800, 600, 500, 450, 300, so the player targets slot 3 and
        // ranksMode0[1] becomes 3.
        for (int n = 0; n < GameState.sortedScoresA.size(); ++n) {
            final AnimatedLabel current = (AnimatedLabel) GameState.sortedScoresA.elementAt(n);
            for (int n2 = n + 1; n2 < GameState.sortedScoresA.size(); ++n2) {
                final AnimatedLabel later = (AnimatedLabel) GameState.sortedScoresA.elementAt(n2);
                if (current.value < later.value) {
                    final int value = current.value;
                    current.value = later.value;
                    later.value = value;
                }
            }
        }
        for (int n3 = 0; n3 < GameState.fruitList.size(); ++n3) {
            final AnimatedLabel label = (AnimatedLabel) GameState.fruitList.elementAt(n3);
            for (int n4 = 0; n4 < GameState.sortedScoresA.size(); ++n4) {
                final AnimatedLabel sorted = (AnimatedLabel) GameState.sortedScoresA.elementAt(n4);
                if (label.value == sorted.value) {
                    label.targetX = GameState.fruitSlotX[n4];
                    // mode 1 asks the label to slide to targetX; the load methods set x directly
                    // instead.
                    label.mode = 1;
                    label.remainingSteps = 0;
                }
            }
        }
        for (int n5 = 0; n5 < GameState.fruitSlotX.length; ++n5) {
            if (playerLabel.targetX == GameState.fruitSlotX[n5]) {
                GameState.ranksMode0[1] = n5 + 1;
            }
        }
        GameState.sortedScoresA.removeAllElements();
    }

    /**
     * Same steps as computeRanksMode0, over swapList, with rankIdsMode1 as slot positions and
     * results in ranksMode1.
     */
    private static void computeRanksMode1() {
        final AnimatedLabel playerLabel = (AnimatedLabel) GameState.swapList.elementAt(4);
        for (int i = 0; i < GameState.rankIdsMode1.length; ++i) {
            if (playerLabel.x == GameState.rankIdsMode1[i]) {
                GameState.ranksMode1[0] = i + 1;
            }
        }
        for (int j = 0; j < GameState.swapList.size(); ++j) {
            final AnimatedLabel label = (AnimatedLabel) GameState.swapList.elementAt(j);
            boolean nudged = true;
            while (nudged) {
                nudged = false;
                for (int k = 0; k < GameState.swapList.size(); ++k) {
                    final AnimatedLabel other = (AnimatedLabel) GameState.swapList.elementAt(k);
                    if (label != other && label.value == other.value && label.type != 4) {
                        label.value += 5;
                        nudged = true;
                    }
                }
            }
        }
        for (int l = 0; l < GameState.swapList.size(); ++l) {
            final AnimatedLabel label = (AnimatedLabel) GameState.swapList.elementAt(l);
            final AnimatedLabel copy = new AnimatedLabel(label.type, label.x, label.y, label.prefix,
                    label.value);
            GameState.sortedScoresB.addElement(copy);
        }
        for (int n = 0; n < GameState.sortedScoresB.size(); ++n) {
            final AnimatedLabel current = (AnimatedLabel) GameState.sortedScoresB.elementAt(n);
            for (int n2 = n + 1; n2 < GameState.sortedScoresB.size(); ++n2) {
                final AnimatedLabel later = (AnimatedLabel) GameState.sortedScoresB.elementAt(n2);
                if (current.value < later.value) {
                    final int value = current.value;
                    current.value = later.value;
                    later.value = value;
                }
            }
        }
        for (int n3 = 0; n3 < GameState.swapList.size(); ++n3) {
            final AnimatedLabel label = (AnimatedLabel) GameState.swapList.elementAt(n3);
            for (int n4 = 0; n4 < GameState.sortedScoresB.size(); ++n4) {
                final AnimatedLabel sorted = (AnimatedLabel) GameState.sortedScoresB.elementAt(n4);
                if (label.value == sorted.value) {
                    label.targetX = GameState.rankIdsMode1[n4];
                    label.mode = 1;
                    label.remainingSteps = 0;
                }
            }
        }
        for (int n5 = 0; n5 < GameState.rankIdsMode1.length; ++n5) {
            if (playerLabel.targetX == GameState.rankIdsMode1[n5]) {
                GameState.ranksMode1[1] = n5 + 1;
            }
        }
        GameState.sortedScoresB.removeAllElements();
    }

    /**
     * Same steps as computeRanksMode0, over seedList, with rankIdsMode2 as slot positions and
     * results in ranksMode2.
     */
    private static void computeRanksMode2() {
        final AnimatedLabel playerLabel = (AnimatedLabel) GameState.seedList.elementAt(4);
        for (int i = 0; i < GameState.rankIdsMode2.length; ++i) {
            if (playerLabel.x == GameState.rankIdsMode2[i]) {
                GameState.ranksMode2[0] = i + 1;
            }
        }
        for (int j = 0; j < GameState.seedList.size(); ++j) {
            final AnimatedLabel label = (AnimatedLabel) GameState.seedList.elementAt(j);
            boolean nudged = true;
            while (nudged) {
                nudged = false;
                for (int k = 0; k < GameState.seedList.size(); ++k) {
                    final AnimatedLabel other = (AnimatedLabel) GameState.seedList.elementAt(k);
                    if (label != other && label.value == other.value && label.type != 4) {
                        label.value += 5;
                        nudged = true;
                    }
                }
            }
        }
        for (int l = 0; l < GameState.seedList.size(); ++l) {
            final AnimatedLabel label = (AnimatedLabel) GameState.seedList.elementAt(l);
            final AnimatedLabel copy = new AnimatedLabel(label.type, label.x, label.y, label.prefix,
                    label.value);
            GameState.sortedScoresC.addElement(copy);
        }
        for (int n = 0; n < GameState.sortedScoresC.size(); ++n) {
            final AnimatedLabel current = (AnimatedLabel) GameState.sortedScoresC.elementAt(n);
            for (int n2 = n + 1; n2 < GameState.sortedScoresC.size(); ++n2) {
                final AnimatedLabel later = (AnimatedLabel) GameState.sortedScoresC.elementAt(n2);
                if (current.value < later.value) {
                    final int value = current.value;
                    current.value = later.value;
                    later.value = value;
                }
            }
        }
        for (int n3 = 0; n3 < GameState.seedList.size(); ++n3) {
            final AnimatedLabel label = (AnimatedLabel) GameState.seedList.elementAt(n3);
            for (int n4 = 0; n4 < GameState.sortedScoresC.size(); ++n4) {
                final AnimatedLabel sorted = (AnimatedLabel) GameState.sortedScoresC.elementAt(n4);
                if (label.value == sorted.value) {
                    label.targetX = GameState.rankIdsMode2[n4];
                    label.mode = 1;
                    label.remainingSteps = 0;
                }
            }
        }
        for (int n5 = 0; n5 < GameState.rankIdsMode2.length; ++n5) {
            if (playerLabel.targetX == GameState.rankIdsMode2[n5]) {
                GameState.ranksMode2[1] = n5 + 1;
            }
        }
        GameState.sortedScoresC.removeAllElements();
    }

    /**
     * Draws the overlay frame into the box. It returns false and draws nothing when w is under two
     * part widths or h under two top heights, and true without drawing when overlay is missing;
     * otherwise rows 0, 3 and 6 as in drawTiledPanel, then the clip is reset.
     */
    public static boolean drawOverlayPanel(int x, int y, int w, int h) {
        final ClipCanvas canvas = Device.getCanvas();
        if (GameState.overlay != null) {
            GameState.overlay.setFrame(6);
            final int bottomHeight = GameState.overlay.getPartHeight();
            GameState.overlay.setFrame(0);
            final int topHeight = GameState.overlay.getPartHeight();
            if (w < GameState.overlay.getPartWidth() << 1 || h < topHeight << 1) {
                return false;
            }

            drawPanelRowTo(canvas, 0, x, y, w, GameState.overlay.getPartHeight());
            final int middleSpan = h - topHeight - bottomHeight;
            final int middleY = y + topHeight;
            GameState.overlay.setFrame(3);
            final int middleHeight = GameState.overlay.getPartHeight();
            for (int i = 0; i < middleSpan; i += middleHeight) {
                drawPanelRowTo(canvas, 3, x, middleY + i, w, (i + middleHeight > middleSpan) ? (middleSpan - i) : middleHeight);
            }
            drawPanelRowTo(canvas, 6, x, y + (middleSpan + topHeight), w, bottomHeight);
            canvas.setClip(0, 0, Device.getWidth(), Device.getHeight());
        }
        return true;
    }
    
    /**
     * Same nine-part panel with panelSprite; it also raises GameMidlet.skipUpdate and returns true
     * without drawing when panelSprite is missing.
     */
    public static boolean drawTiledPanel(Graphics graphics, int x, int y, int w, int h) {
        GameMidlet.skipUpdate = true;
        if (GameState.panelSprite != null) {
            GameState.panelSprite.setFrame(6);
            final int bottomHeight = GameState.panelSprite.getPartHeight();
            GameState.panelSprite.setFrame(0);
            final int topHeight = GameState.panelSprite.getPartHeight();
            if (w < GameState.panelSprite.getPartWidth() << 1 || h < topHeight << 1) {
                return false;
            }
            
            drawPanelRow(graphics, 0, x, y, w, GameState.panelSprite.getPartHeight());
            final int middleSpan = h - topHeight - bottomHeight;
            final int middleY = y + topHeight;
            GameState.panelSprite.setFrame(3);
            final int middleHeight = GameState.panelSprite.getPartHeight();
            // Middle rows repeat from below the top row, and the last one is cut to fit. Example:
            // h 100, top and bottom 16 and middle 24 give middleSpan 68. Rows start at 0, 24 and 48, the
            // last is 20 high, and the bottom row starts at y + 84.
            for (int i = 0; i < middleSpan; i += middleHeight) {
                drawPanelRow(graphics, 3, x, middleY + i, w, (i + middleHeight > middleSpan) ? (middleSpan - i) : middleHeight);
            }
            drawPanelRow(graphics, 6, x, y + (middleSpan + topHeight), w, bottomHeight);
            graphics.setClip(0, 0, Device.getWidth(), Device.getHeight());
        }
        return true;
    }
    
    /**
     * Draws one row starting at firstFrame. That frame goes at the left, frame firstFrame + 2 at x + w, and
     * frame firstFrame + 1 is tiled between them. The tiles sit in a clip of w minus two left-part widths.
     * Example: w 100 and 12 px parts give a 76 px middle.
     */
    private static void drawPanelRow(Graphics graphics, int firstFrame, final int x, final int y, final int w, final int h) {
        GameState.panelSprite.setFrame(firstFrame);
        // On screen 30 only rows with firstFrame 0, 1 or 2 draw. Callers here pass 0, 3 and 6, so only the
        // top row appears and the other rows just set clips.
        if (currentScreen == 30) {
            final int capWidth = GameState.panelSprite.getPartWidth();
            final int middleWidth = w - (GameState.panelSprite.getPartWidth() << 1);
            graphics.setClip(x, y, w, h);
            if (firstFrame == 0 || firstFrame == 1 || firstFrame == 2) {
                GameState.panelSprite.draw(x, y);
            }
            GameState.panelSprite.setFrame(firstFrame + 2);
            if (firstFrame == 0 || firstFrame == 1 || firstFrame == 2) {
                GameState.panelSprite.draw(x + w, y);
            }
            final int middleX = x + capWidth;
            GameState.panelSprite.setFrame(firstFrame + 1);
            final int tileWidth = GameState.panelSprite.getPartWidth();
            graphics.setClip(middleX, y, middleWidth, h);
            for (int i = 0; i < middleWidth; i += tileWidth) {
                if (firstFrame == 0 || firstFrame == 1 || firstFrame == 2) {
                    GameState.panelSprite.draw(middleX + i, y);
                }
            }
        }
        else {
            final int capWidth = GameState.panelSprite.getPartWidth();
            final int middleWidth = w - (GameState.panelSprite.getPartWidth() << 1);
            graphics.setClip(x, y, w, h);
            GameState.panelSprite.draw(x, y);
            GameState.panelSprite.setFrame(firstFrame + 2);
            GameState.panelSprite.draw(x + w, y);
            final int middleX = x + capWidth;
            GameState.panelSprite.setFrame(firstFrame + 1);
            final int tileWidth = GameState.panelSprite.getPartWidth();
            graphics.setClip(middleX, y, middleWidth, h);
            for (int j = 0; j < middleWidth; j += tileWidth) {
                GameState.panelSprite.draw(middleX + j, y);
            }
        }
    }

    /**
     * Draws one row of overlay on the device canvas, with the same frame scheme as drawPanelRow
     * and no screen check.
     */
    private static void drawPanelRowTo(final ClipCanvas clipCanvas, final int firstFrame, final int x, final int y, final int w, final int h) {
        GameState.overlay.setFrame(firstFrame);
        final int capWidth = GameState.overlay.getPartWidth();
        final int middleWidth = w - (GameState.overlay.getPartWidth() << 1);
        clipCanvas.setClip(x, y, w, h);
        GameState.overlay.draw(x, y);
        GameState.overlay.setFrame(firstFrame + 2);
        GameState.overlay.draw(x + w, y);
        final int middleX = x + capWidth;
        GameState.overlay.setFrame(firstFrame + 1);
        final int tileWidth = GameState.overlay.getPartWidth();
        clipCanvas.setClip(middleX, y, middleWidth, h);
        for (int i = 0; i < middleWidth; i += tileWidth) {
            GameState.overlay.draw(middleX + i, y);
        }
    }
    
	/**
	 * Called by the games once their board has been released.
	 */
	public static void releaseResources()
	{
		System.gc();
	}
}
