/*
 * Hosts a timed match that runs one of three game modes, chosen by GameState.gameMode (0
 * BlockPuzzle, 1 BlockGameScreen, 2 PuzzleGame), and forwards updates, painting, keys and release
 * to whichever mode is active. enterState loads resources in groups, and state 0 must come first
 * because it creates the scene and the mode object that the later states and every per-frame
 * method use. tick consumes a queued nextAction to switch phase and open message boxes, and it
 * runs the game in steps of at least 16 ms. It also turns a mode's end flag into the game-over
 * message, whose dismissal calls endRound. render draws the ground strip and then either the mode
 * under a growing message box or, after endRound, the result panel, which reveals its rows one by
 * one and counts up the total. Many fields are static so that the mode classes can share the XP
 * bar, gauge, banners and bonus points with the draw helpers here.
 */
import javax.microedition.lcdui.Graphics;

public final class SoccerGame
{
	/**
	 * Bit set of held keys built in handleKey: '4' gives 1, '6' gives 2, '2' gives 4, '8' gives 8
	 * and '5' gives 16. A type 0 event sets the bit and a type 1 event clears it. tick reads only
	 * bit 16, which skips the message-box grow animation.
	 */
	private int keyMask;
	/**
	 * -1 means nothing is queued. handleKey stores 9 for the in-play quit key, or any type 3 key
	 * as it comes. tick clears it on its next pass and acts only on 9.
	 */
	private int pendingKey = -1;
	/**
	 * Copied from nextAction by tick. 0 is play, 1 to 3 are dismissable messages, 4 is the
	 * game-over message, and 5 makes tick return -1 and render paint the score table.
	 */
	public static int phase;
	/**
	 * -1 means no change is pending. Any other value is handled at the top of the next tick and
	 * then becomes the phase.
	 */
	private int nextAction;
	/**
	 * Milliseconds gathered since the last game step; tick steps only once this reaches 16.
	 */
	private int frameTicks;
	private MenuItem messageBox;
	/**
	 * Grow progress from 0 to 1000, used to scale the message box. The result panel reuses it as a
	 * 1000 ms delay before its rows start to appear.
	 */
	private int revealProgress;
	/**
	 * When set, the next tick reruns resetPhase so the soft keys match the current phase.
	 */
	private boolean pendingRefresh;
	public static String statusLabel;
	private String playerScoredText;
	private String aiScoredText;
	private String gameOverText;
	private BitmapFont buttonArial;
	private BitmapFont arialSmall;
	private BitmapFont arialBlack;
	public static int animSpeed = 3;
	private static BlockGameScreen blockScreen;
	private static BlockPuzzle blockPuzzle;
	private static PuzzleGame puzzleGame;
	public static SceneManager scene;
	public static String promptText;
	private String altEndText;
	static Sprite2 levelUpBanner;
	/** Level-up sprite the modes advance and draw next to drawLevelUpBanner; it is extraSprites[0]. */
	public static Sprite2 levelUpSprite;
	/** Set by the modes when the level reaches 15. */
	public static boolean levelFifteenReached;
	static Sprite2 comboBanner;
	static Sprite2 chainBanner;
	private static Sprite2 bannerDigits;
	private static Sprite2[] gaugeIcons = new Sprite2[3];
	public static Sprite2 gaugeBase;
	/**
	 * Gauge countdown index. updateGauge plays icon 2, then icon 1, then icon 0, and it stays on 0
	 * once finished.
	 */
	private static int gaugeStep = 0;
	public static boolean gaugeDone = false;
	private static int gaugeX;
	private static int gaugeY;
	private static int digitWidth;
	public static Sprite2 digitSprite;
	private static Sprite2 xpBar;
	private static Sprite2 barFill;
	private static Sprite2 barOverlay;
	static Sprite2 barEffect;
	static int barX;
	static int barY;
	private static int barFillX;
	static int barFillY;
	static int barFullWidth;
	static int barFillHeight;
	/**
	 * Width in pixels that barShownWidth moves toward; it is recomputed on every updateXpBar call.
	 */
	static int barTargetWidth;
	private static boolean boostFlashActive;
	static int extraPoints;
	private static boolean extraFlashActive;
	private static int barPercent;
	/**
	 * Width of the fill actually drawn. It drops at once to a smaller target but grows by only one
	 * pixel per updateXpBar call.
	 */
	static int barShownWidth;
	/**
	 * One-shot request for the next updateXpBar to jump straight to the target width instead of
	 * growing.
	 */
	static boolean snapBar;
	private static Sprite2 groundLeft;
	static Sprite2 groundRight;
	private static Sprite2 groundTile;
	private Sprite2 groundBase;
	private Sprite2 groundEdge;
	public static boolean useAltEnd;
	private static int frameDelta;
	private int messageTime = 0;
	private int blinkTime = 0;
	private int tickTime;
	private int flashTime;
	private int flashDuration;
	public static int timeLeft;
	public static boolean timeWarning;
	private boolean warned;
	public static boolean resultPending = false;
	static int boostPoints = 0;
	public static boolean gameOver;
	public static int resultScore;
	public static int resultLevel;
	public static int resultXpBonus;
	private static String scoreLabel;
	private static String levelLabel;
	private static String xpBonusLabel;
	private static String bonusLabel;
	private static String titleLabel;
	/**
	 * tick sets it to 701 once 400 ms have passed in its 1000 ms cycle and back to 0 when the
	 * cycle restarts, so it is 0 for about 400 ms and 701 for about 600 ms.
	 */
	static int blinkState = 701;
	private Sprite2[] extraSprites = new Sprite2[2];
	private static Sprite2 resultBadge;
	private static Sprite2 boostIcon;
	private static Sprite2 extraIcon;
	static Sprite2 shieldIcon;
	private static Sprite2 boostFlash;
	private static Sprite2 extraFlash;
	static Sprite2 hintIcon;
	/**
	 * Once true, tick returns 3 at once on every call, and render skips both the result panel and
	 * the mode painting.
	 */
	boolean showingResult;
	private static int screenWidth;
	private static int screenHeight;
	/**
	 * Shared buffer that render refills every frame with the active mode's bonus value, so no new
	 * string is made per frame.
	 */
	private static StringBuffer bonusText = new StringBuffer();
	public static boolean blinking;
	private static boolean blinkOn;
	private String resultPromptText;
	public static int resultTime;
	public static Sprite2 rowCursor;
	private int cursorY;
	/**
	 * True while the row cursor is still stepping down the result panel; the score count-up waits
	 * until it is false.
	 */
	private boolean revealingRows;
	/**
	 * Number of result rows shown so far: 1 to 4 are the label rows, 5 adds the badge with the
	 * total, and the skip key sets it straight to 5.
	 */
	private int revealedRows;
	private int countTime;
	static boolean newRecord;
	private String newRecordText;
	private int panelOffset;
	private String scoreText;
	private String levelText;
	private String xpBonusText;
	private String totalScoreText;
	/**
	 * Guards the one-time build of the four value strings on the result panel; endRound and
	 * enterState(0) clear it so the next panel rebuilds them.
	 */
	private boolean resultTextsReady = false;
	private static Sprite2 boxSprite;
	private int keyCode;
	/**
	 * Flags from handleKey for the mode classes to poll; dispose clears all four.
	 */
	static boolean key1Pressed;
	static boolean starPressed;
	static boolean key6Pressed;
	static boolean key0Pressed;
	/**
	 * Width read once at construction. The result panel box keeps using it, so a later resize does
	 * not change that box's width.
	 */
	private int initialWidth = Device.getWidth();
	/**
	 * Set when the player skips to the final result screen. render then draws neither the field
	 * background nor any mode or message box.
	 */
	private boolean hideBackground;
	
	/**
	 * Caches the screen size in statics, because the static draw helpers lay out against it
	 * without needing an instance.
	 */
	public SoccerGame(final BitmapFont buttonArial, final BitmapFont arialSmall, final BitmapFont arialBlack) {
		this.hideBackground = false;
		this.buttonArial = buttonArial;
		this.arialSmall = arialSmall;
		this.arialBlack = arialBlack;
		SoccerGame.screenWidth = Device.getWidth();
		SoccerGame.screenHeight = Device.getHeight();
	}
	
	/**
	 * Each state loads a different group of resources: 0 starts a round and its scene, 1 and 2 set
	 * the XP bar and scored texts, 3 sets the gauge and power-up icons, and 4 sets the banner
	 * sprites. Only the branch for the given state runs.
	 */
	public final void enterState(final int state) {
		if (state == 0) {
			this.resultTextsReady = false;
			SoccerGame.resultPending = false;
			// Modes 0 and 1 get 60 and every other mode gets 90; the modes count timeLeft down and
			// tick watches it.
			if (GameState.gameMode == 0) {
				SoccerGame.timeLeft = 60;
			}
			else if (GameState.gameMode == 1) {
				SoccerGame.timeLeft = 60;
			}
			else {
				SoccerGame.timeLeft = 90;
			}
			GameState.modalOpen = true;
			SoccerGame.newRecord = false;
			this.newRecordText = Device.getString(65550);
			// Queues nextAction 5, so the first tick puts the screen into phase 5 before play.
			this.startRound();
			this.warned = false;
			this.hideBackground = false;
			SoccerGame.useAltEnd = false;
			SoccerGame.statusLabel = "Get ready!";
			this.altEndText = Device.getString(76);
			this.gameOverText = Device.getString(66);
			SoccerGame.scoreLabel = Device.getString(84);
			SoccerGame.xpBonusLabel = Device.getString(86);
			SoccerGame.bonusLabel = Device.getString(87);
			SoccerGame.titleLabel = Device.getString(83);
			this.resultPromptText = Device.getString(-2);
			SoccerGame.levelLabel = Device.getString(85);
			SoccerGame.groundLeft = new Sprite2(1114169);
			SoccerGame.groundRight = new Sprite2(1179649);
			SoccerGame.groundTile = new Sprite2(1114168);
			this.groundBase = new Sprite2(1179650);
			this.groundEdge = new Sprite2(1114167);
			// The scene is built for the current mode and given six sprites. Slots 4 and 5 always
			// share one resource id.
			final SceneManager sceneManager = SoccerGame.scene = new SceneManager(GameState.gameMode);
			if (GameState.gameMode == 0) {
				sceneManager.sprites = new Sprite2[6];
				sceneManager.sprites[0] = new Sprite2(1114112);
				sceneManager.sprites[1] = new Sprite2(1245188);
				sceneManager.sprites[2] = new Sprite2(1048589);
				sceneManager.sprites[3] = new Sprite2(1048585);
				sceneManager.sprites[4] = new Sprite2(1114114);
				sceneManager.sprites[5] = new Sprite2(1114114);
			}
			else if (GameState.gameMode == 2) {
				sceneManager.sprites = new Sprite2[6];
				sceneManager.sprites[0] = new Sprite2(1114113);
				sceneManager.sprites[1] = new Sprite2(1245187);
				sceneManager.sprites[2] = new Sprite2(1048587);
				sceneManager.sprites[3] = new Sprite2(1048588);
				sceneManager.sprites[4] = new Sprite2(1048590);
				sceneManager.sprites[5] = new Sprite2(1048590);
			}
			else {
				sceneManager.sprites = new Sprite2[6];
				sceneManager.sprites[0] = new Sprite2(1048576);
				sceneManager.sprites[1] = new Sprite2(1245186);
				sceneManager.sprites[2] = new Sprite2(983076);
				sceneManager.sprites[3] = new Sprite2(1048577);
				sceneManager.sprites[4] = new Sprite2(983077);
				sceneManager.sprites[5] = new Sprite2(983077);
			}
			// bottomMargin is taken from the first scene sprite, so every mode must fill
			// sprites[0].
			SceneManager.bottomMargin = sceneManager.sprites[0].getFrame(0).height;
			// Exactly one mode object is made, matching gameMode; tick, render, handleKey and
			// dispose later pick the same one by the same test.
			if (GameState.gameMode == 1) {
				SoccerGame.blockScreen = new BlockGameScreen();
			}
			else if (GameState.gameMode == 0) {
				SoccerGame.blockPuzzle = new BlockPuzzle();
			}
			else if (GameState.gameMode == 2) {
				SoccerGame.puzzleGame = new PuzzleGame();
			}
			// Both extra sprites are made from id -1; dispose releases them through extraSprites.
			this.extraSprites[0] = SoccerGame.levelUpSprite = new Sprite2(-1);
			this.extraSprites[1] = new Sprite2(-1);
			SoccerGame.resultBadge = new Sprite2(1245200);
			SoccerGame.promptText = Device.getString(82);
			// Only modes 0 to 2 get the box sprite. With no box sprite, drawBox draws nothing and
			// showMessage falls back to the font height for its minimum size.
			switch (GameState.gameMode) {
				case 0:
				case 1:
				case 2: {
					SoccerGame.boxSprite = new Sprite2(1114154);
					break;
				}
				default:
					break;
			}
			return;
		}
		if (state == 1) {
			this.playerScoredText = "You scored!";
			SoccerGame.xpBar = new Sprite2(1048582);
			SoccerGame.barX = 5;
			SoccerGame.barFill = new Sprite2(1048583);
			SoccerGame.barOverlay = new Sprite2(1310734);
			SoccerGame.barEffect = new Sprite2(1048584);
			SoccerGame.rowCursor = new Sprite2(1245207);
			SoccerGame.barFullWidth = SoccerGame.xpBar.getFrame(0).width;
			// The active mode is told of state 1 only after the bar sprites exist, so it can
			// already use them.
			if (GameState.gameMode == 1) {
				SoccerGame.blockScreen.setScreen(state);
			}
			else if (GameState.gameMode == 0) {
				SoccerGame.blockPuzzle.changeState(state);
			}
			else if (GameState.gameMode == 2) {
				SoccerGame.puzzleGame.changeState(state);
			}
			SoccerGame.barFill = new Sprite2(1048583);
			// The fill is placed at the bar's position plus the offsets of the bar's first frame,
			// using whatever barY holds at this point.
			SoccerGame.barFillX = SoccerGame.barX + SoccerGame.xpBar.getFrame(0).x;
			SoccerGame.barFillY = SoccerGame.barY + SoccerGame.xpBar.getFrame(0).y;
			SoccerGame.barFullWidth = SoccerGame.xpBar.getFrame(0).width;
			SoccerGame.barFillHeight = SoccerGame.xpBar.getFrame(0).height;
			return;
		}
		if (state == 2) {
			this.aiScoredText = "AI scored!";
			if (GameState.gameMode == 1) {
				SoccerGame.blockScreen.setScreen(state);
			}
			else if (GameState.gameMode == 0) {
				SoccerGame.blockPuzzle.changeState(state);
			}
			else if (GameState.gameMode == 2) {
				SoccerGame.puzzleGame.changeState(state);
			}
			SoccerGame.gameOver = false;
			return;
		}
		if (state == 3) {
			// digitWidth is the step drawNumber uses between digits for every digit sheet, so this
			// state must run before any number is drawn with a sheet.
			SoccerGame.digitWidth = (SoccerGame.digitSprite = new Sprite2(ImageLoader.load(1114159), false)).getFrame(0).width;
			SoccerGame.gaugeIcons[0] = new Sprite2(ImageLoader.load(1179653), false);
			SoccerGame.gaugeIcons[1] = new Sprite2(ImageLoader.load(1179651), false);
			SoccerGame.gaugeIcons[2] = new Sprite2(ImageLoader.load(1179652), false);
			SoccerGame.gaugeBase = new Sprite2(1245189);
			SoccerGame.gaugeDone = false;
			// The gauge starts its countdown at icon 2 and clears gaugeDone, so callers can watch
			// gaugeDone for the end of a fresh countdown.
			SoccerGame.gaugeStep = 2;
			// Equals the screen centre: with a 240 px screen and a 60 px icon, (240 - 60) / 2 + 30
			// = 120.
			SoccerGame.gaugeX = (SoccerGame.screenWidth - SoccerGame.gaugeIcons[0].getWidth()) / 2 + SoccerGame.gaugeIcons[0].getWidth() / 2;
			SoccerGame.gaugeY = SoccerGame.screenHeight / 2 + SoccerGame.gaugeIcons[0].getHeight() / 2;
			// These icons are made only when their bonus applies. drawBoostIcon, drawExtraIcon,
			// drawShieldIcon and drawHintIcon use them without a null check, so they may only be
			// called under the same conditions.
			if (GameState.bonusUnlockedC) {
				SoccerGame.boostIcon = new Sprite2(1310750);
				SoccerGame.boostFlash = new Sprite2(1310747);
			}
			if (GameState.bonusUnlockedB) {
				SoccerGame.extraFlash = new Sprite2(1310749);
				SoccerGame.extraIcon = new Sprite2(1310748);
			}
			if (GameState.bonusUnlockedF && GameState.gameMode != 2) {
				SoccerGame.shieldIcon = new Sprite2(1245208);
			}
			if (GameState.bonusAwarded && GameState.gameMode == 1) {
				SoccerGame.hintIcon = new Sprite2(1376256);
			}
			return;
		}
		if (state == 4) {
			// Banner sprites for the modes to draw through drawLevelUpBanner, drawComboBanner and
			// drawChainBanner.
			SoccerGame.levelUpBanner = new Sprite2(1310751);
			SoccerGame.comboBanner = new Sprite2(1310752);
			SoccerGame.chainBanner = new Sprite2(1310753);
			SoccerGame.bannerDigits = new Sprite2(1310754);
		}
	}
	
	public static void drawLevelUpBanner(final Graphics graphics) {
		SoccerGame.levelUpBanner.draw(graphics, Device.getWidth() / 2, Device.getHeight() / 2);
	}
	
	/**
	 * The banner is centred horizontally at y, and the value is drawn from the offsets of the
	 * banner's first frame, so the number's place follows the banner art.
	 */
	public static void drawChainBanner(final Graphics graphics, final int y, final int value) {
		SoccerGame.chainBanner.draw(graphics, Device.getWidth() / 2, y);
		drawNumber(graphics, SoccerGame.bannerDigits, value, Device.getWidth() / 2 + SoccerGame.chainBanner.getFrame(0).x, y + SoccerGame.chainBanner.getFrame(0).y, 0);
	}
	
	public static void drawComboBanner(final Graphics graphics, final int y, final int value) {
		SoccerGame.comboBanner.draw(graphics, Device.getWidth() / 2, y);
		drawNumber(graphics, SoccerGame.bannerDigits, value, Device.getWidth() / 2 + SoccerGame.comboBanner.getFrame(0).x, y + SoccerGame.comboBanner.getFrame(0).y, 0);
	}
	
	/**
	 * The base is always drawn under the current countdown icon. A gaugeStep outside 0 to 2 shows
	 * the base alone.
	 */
	public static void drawGauge(final Graphics graphics) {
		SoccerGame.gaugeBase.draw(graphics, SoccerGame.gaugeX, SoccerGame.gaugeY);
		switch (SoccerGame.gaugeStep) {
			case 0: {
				SoccerGame.gaugeIcons[0].draw(graphics, SoccerGame.gaugeX, SoccerGame.gaugeY);
				break;
			}
			case 1: {
				SoccerGame.gaugeIcons[1].draw(graphics, SoccerGame.gaugeX, SoccerGame.gaugeY);
				break;
			}
			case 2: {
				SoccerGame.gaugeIcons[2].draw(graphics, SoccerGame.gaugeX, SoccerGame.gaugeY);
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Each icon plays to its end and hands over to the next lower step. When icon 0 ends,
	 * gaugeDone becomes true and the step stays 0, so icon 0 keeps replaying from frame 0 while
	 * gaugeDone stays set.
	 */
	public static void updateGauge(final int delta) {
		SoccerGame.gaugeBase.advance(delta);
		switch (SoccerGame.gaugeStep) {
			case 0: {
				SoccerGame.gaugeIcons[0].advance(delta);
				if (SoccerGame.gaugeIcons[0].isFinished()) {
					SoccerGame.gaugeIcons[0].setFrame(0);
					SoccerGame.gaugeDone = true;
					break;
				}
				break;
			}
			case 1: {
				SoccerGame.gaugeIcons[1].advance(delta);
				if (SoccerGame.gaugeIcons[1].isFinished()) {
					SoccerGame.gaugeIcons[1].setFrame(0);
					// gaugeBase is rewound on each handoff so it starts in step with the next
					// icon.
					SoccerGame.gaugeStep = 0;
					SoccerGame.gaugeBase.setFrame(0);
					break;
				}
				break;
			}
			case 2: {
				SoccerGame.gaugeIcons[2].advance(delta);
				if (SoccerGame.gaugeIcons[2].isFinished()) {
					SoccerGame.gaugeIcons[2].setFrame(0);
					SoccerGame.gaugeBase.setFrame(0);
					SoccerGame.gaugeStep = 1;
					break;
				}
				break;
			}
			default:
				break;
		}
	}
	
	public static void drawXpBar(final Graphics graphics) {
		SoccerGame.xpBar.draw(graphics, SoccerGame.barX, SoccerGame.barY);
		// The clip width is barShownWidth, so only the grown part of the fill and overlay shows; the
		// full-screen clip is restored afterwards so later drawing is not cut off.
		graphics.setClip(SoccerGame.barFillX, SoccerGame.barFillY, SoccerGame.barShownWidth, SoccerGame.barFillHeight);
		SoccerGame.barFill.draw(graphics, SoccerGame.barFillX, SoccerGame.barFillY);
		SoccerGame.barOverlay.draw(graphics, SoccerGame.barFillX, SoccerGame.barFillY);
		graphics.setClip(0, 0, SoccerGame.screenWidth, SoccerGame.screenHeight);
	}
	
	/**
	 * Once the boost flash animation completes, boostPoints is banked into the active mode's
	 * experience and cleared. It is banked only once, because boostFlashActive is turned off in
	 * the same step.
	 */
	public static void drawBoostFlash(final Graphics graphics) {
		// An inactive flash is held at frame 0, so the next activation from drawBoostIcon plays it
		// from the start.
		if (SoccerGame.boostFlashActive) {
			SoccerGame.boostFlash.advance(GameState.frameDelta);
		}
		else {
			SoccerGame.boostFlash.setFrame(0);
		}
		if (SoccerGame.boostFlash.isFinished() && SoccerGame.boostFlashActive) {
			// Mode 0 banks into score, while modes 1 and 2 bank into experience.
			switch (GameState.gameMode) {
				case 0: {
					SoccerGame.blockPuzzle.score += SoccerGame.boostPoints;
					break;
				}
				case 1: {
					SoccerGame.blockScreen.experience += SoccerGame.boostPoints;
					break;
				}
				case 2: {
					SoccerGame.puzzleGame.experience += SoccerGame.boostPoints;
					break;
				}
				default:
					break;
			}
			SoccerGame.boostFlashActive = false;
			SoccerGame.boostPoints = 0;
		}
		if (SoccerGame.boostFlashActive) {
			SoccerGame.boostFlash.draw(graphics, SoccerGame.barX, SoccerGame.barY);
		}
	}
	
	/**
	 * Works like drawBoostFlash for extraPoints, except that the sprite is always drawn, even when
	 * it is inactive and held at frame 0.
	 */
	public static void drawExtraFlash(final Graphics graphics, final int x, final int y) {
		if (SoccerGame.extraFlashActive) {
			SoccerGame.extraFlash.advance(GameState.frameDelta);
		}
		else {
			SoccerGame.extraFlash.setFrame(0);
		}
		if (SoccerGame.extraFlash.isFinished() && SoccerGame.extraFlashActive) {
			// Mode 0 banks into points, while modes 1 and 2 bank into score.
			switch (GameState.gameMode) {
				case 0: {
					SoccerGame.blockPuzzle.points += SoccerGame.extraPoints;
					break;
				}
				case 1: {
					SoccerGame.blockScreen.score += SoccerGame.extraPoints;
					break;
				}
				case 2: {
					SoccerGame.puzzleGame.score += SoccerGame.extraPoints;
					break;
				}
				default:
					break;
			}
			SoccerGame.extraPoints = 0;
			SoccerGame.extraFlashActive = false;
		}
		SoccerGame.extraFlash.draw(graphics, x, y);
	}
	
	/**
	 * Scales value against maximum into a whole percentage and then into a pixel width of barFullWidth. A
	 * maximum of zero throws ArithmeticException. Example: value 30, maximum 120, barFullWidth 80 gives 25
	 * percent and a target of 20 pixels.
	 */
	public static void updateXpBar(final int delta, final int value, final int maximum) {
		SoccerGame.xpBar.advance(delta);
		SoccerGame.barFill.advance(delta);
		SoccerGame.barOverlay.advance(delta);
		SoccerGame.barEffect.advance(delta);
		SoccerGame.barPercent = value * 100 / maximum;
		SoccerGame.barTargetWidth = SoccerGame.barFullWidth * SoccerGame.barPercent / 100;
		// The three steps run in this order, so a shrink or a snap lands exactly on the target,
		// and only a shortfall grows. Example: shown 10 and target 20 take ten calls to fill.
		if (SoccerGame.barShownWidth > SoccerGame.barTargetWidth) {
			SoccerGame.barShownWidth = SoccerGame.barTargetWidth;
		}
		if (SoccerGame.snapBar) {
			SoccerGame.snapBar = false;
			SoccerGame.barShownWidth = SoccerGame.barTargetWidth;
		}
		if (SoccerGame.barShownWidth < SoccerGame.barTargetWidth) {
			++SoccerGame.barShownWidth;
		}
	}
	
	/**
	 * Returns 1 after the quit key (with currentPage set to 4), 3 while the final result screen is
	 * up, -1 in phase 5, and 0 otherwise.
	 */
	public final int tick(final int delta) {
		SoccerGame.frameDelta = delta;
		this.tickTime += delta;
		// Fires the alert once per round; resultPending is cleared only in enterState(0).
		if (SoccerGame.timeLeft <= 0 && !SoccerGame.resultPending) {
			SoccerGame.resultPending = true;
			Device.triggerAlert();
		}
		// The warning fires only when timeLeft is exactly 10, and only once per round, because
		// warned is reset only in enterState(0).
		if (SoccerGame.timeLeft < 11 && SoccerGame.timeLeft > 9 && !this.warned) {
			SoccerGame.timeWarning = true;
			this.warned = true;
		}
		if (this.tickTime > 400) {
			SoccerGame.blinkState = 701;
			if (this.tickTime > 1000) {
				this.tickTime = 0;
				SoccerGame.blinkState = 0;
			}
		}
		// While flashing, blinkOn is on for 300 ms and off for the next 300 ms, and it stops after
		// 4000 ms. If newRecord is still true, the cycle begins again on the next tick.
		if (SoccerGame.blinking || SoccerGame.newRecord) {
			this.flashDuration += delta;
			this.flashTime += delta;
			if (this.flashDuration < 4000) {
				// flashTime values of exactly 0, 300 or 600 and up fall to the reset branch, which
				// restarts the 600 ms cycle.
				if (this.flashTime > 0 && this.flashTime < 300) {
					SoccerGame.blinkOn = true;
				}
				else if (this.flashTime > 300 && this.flashTime < 600) {
					SoccerGame.blinkOn = false;
				}
				else {
					this.flashTime = 0;
				}
			}
			else {
				this.flashDuration = 0;
				this.flashTime = 0;
				SoccerGame.blinking = false;
				SoccerGame.blinkOn = false;
			}
		}
		// The pending action opens the matching message (1 status, 2 player scored, 3 AI scored, 4
		// game over), 0 closes it, and 5 opens none. The value then becomes the phase, and this
		// tick ends without a game step.
		if (this.nextAction != -1) {
			switch (this.nextAction) {
				case 0: {
					this.clearMessage();
					break;
				}
				case 1: {
					this.showMessage(SoccerGame.statusLabel, 1, 0);
					break;
				}
				case 2: {
					this.showMessage(this.playerScoredText, 1, 0);
					break;
				}
				case 3: {
					this.showMessage(this.aiScoredText, 1, 0);
					break;
				}
				case 4: {
					if (!SoccerGame.useAltEnd) {
						// The -20 is added to the box height in showMessage, so the game-over box
						// is 20 px shorter.
						this.showMessage(this.gameOverText, 1, -20);
					}
					else {
						SoccerGame.useAltEnd = false;
						this.showMessage(this.altEndText, 1, -20);
					}
					this.messageTime = 0;
					break;
				}
				default:
					break;
			}
			SoccerGame.phase = this.nextAction;
			this.nextAction = -1;
			this.clearKeys();
			this.resetPhase();
			return 0;
		}
		if (this.pendingRefresh) {
			this.resetPhase();
			this.pendingRefresh = false;
		}
		// Once showingResult is set, this tick and all later ones stop here and never reach the
		// game step.
		if (this.showingResult) {
			return 3;
		}
		// Any queued key is dropped here; only 9 stops the sound effect and leaves the screen.
		if (this.pendingKey != -1) {
			final int key = this.pendingKey;
			this.clearKeys();
			if (key == 9) {
				Device.stopEffect();
				GameState.currentPage = 4;
				return 1;
			}
		}
		// Small frames are gathered until 16 ms have passed. A long stall is capped at one 333 ms
		// step, so the game never takes a bigger jump. Example: two 10 ms frames give one step of
		// 20.
		this.frameTicks += delta;
		if (this.frameTicks < 16) {
			return 0;
		}
		int step = this.frameTicks;
		if (step > 333) {
			step = 333;
		}
		this.frameTicks = 0;
		if (SoccerGame.phase == 5) {
			return -1;
		}
		// With no message showing, the mode runs until the game is over. Each mode's end flag is
		// cleared as soon as it is seen, so it queues the game-over message only once. The scene
		// keeps moving even after game over.
		if (this.messageBox == null) {
			if (!SoccerGame.gameOver && !this.showingResult) {
				if (GameState.gameMode == 1) {
					SoccerGame.blockScreen.update(step);
					if (BlockGameScreen.roundOver) {
						this.nextAction = 4;
						this.messageTime = 0;
						BlockGameScreen.roundOver = false;
					}
				}
				else if (GameState.gameMode == 0) {
					SoccerGame.blockPuzzle.update(step);
					if (BlockPuzzle.timeOver) {
						this.nextAction = 4;
						this.messageTime = 0;
						BlockPuzzle.timeOver = false;
					}
				}
				else if (GameState.gameMode == 2) {
					SoccerGame.puzzleGame.update(step);
					if (PuzzleGame.gameOver) {
						this.nextAction = 4;
						this.messageTime = 0;
						PuzzleGame.gameOver = false;
					}
				}
			}
			SoccerGame.scene.update(step);
			// Held-key bits are dropped after every step with no message, so a press made during
			// play cannot carry into the next message box.
			if (this.keyMask != 0) {
				this.clearKeys();
			}
		}
		else {
			// While a message is up, the game itself is frozen and only the scene and the box's
			// growth advance. Pressing '5' (bit 16) ends the growth at once.
			final int previousProgress = this.revealProgress;
			this.revealProgress += step;
			SoccerGame.scene.update(step);
			if ((this.keyMask & 0x10) != 0x0) {
				this.revealProgress = 1000;
			}
			if (this.revealProgress >= 1000) {
				this.revealProgress = 1000;
				// resetPhase runs only on the step where the box first becomes full, so phases 1
				// to 3 lay the box out once at full size.
				if (previousProgress < 1000) {
					this.resetPhase();
				}
				final int[] chosen = this.messageBox.update(step);
				// messageTime grows in render only while the box is full. After 3000 ms, phases 1
				// to 3 close the message and phase 4 moves to the result panel, just as choosing
				// the first item does.
				if (this.messageTime > 3000) {
					if (SoccerGame.phase == 1 || SoccerGame.phase == 2 || SoccerGame.phase == 3) {
						this.messageTime = 0;
						Device.setSoftKey(9, 0);
						this.nextAction = 0;
					}
					if (SoccerGame.phase == 4) {
						this.endRound();
					}
				}
				if (chosen != null && chosen[0] == 0) {
					if (SoccerGame.phase == 1 || SoccerGame.phase == 2 || SoccerGame.phase == 3) {
						Device.setSoftKey(9, 0);
						this.nextAction = 0;
					}
					if (SoccerGame.phase == 4) {
						this.endRound();
					}
				}
			}
		}
		return 0;
	}
	
	/**
	 * Switches to the result screen: it rebuilds the value texts, swaps the box sprite and starts
	 * revealing rows from 0. nextAction 0 then clears the message on the next tick.
	 */
	private void endRound() {
		this.resultTextsReady = false;
		SoccerGame.gameOver = true;
		SoccerGame.timeWarning = true;
		SoccerGame.boxSprite = new Sprite2(983075);
		// The shown total restarts at 0, so render's count-up climbs from zero to
		// GameState.bonusTotal.
		ScoreBoard.shownScore = 0;
		ScoreBoard.displayText = "0";
		this.revealedRows = 0;
		this.revealingRows = true;
		Device.resetState();
		this.resetPhase();
		this.nextAction = 0;
	}
	
	/**
	 * Drives the boost icon only while boostPoints is positive. Its completion starts the boost
	 * flash, which drawBoostFlash then banks.
	 */
	public static void drawBoostIcon(final Graphics graphics, final int x, final int y) {
		if (SoccerGame.boostPoints > 0) {
			SoccerGame.boostIcon.advance(GameState.frameDelta);
		}
		if (SoccerGame.boostIcon.isFinished()) {
			SoccerGame.boostIcon.setFrame(0);
			SoccerGame.boostFlash.setFrame(0);
			SoccerGame.boostFlashActive = true;
		}
		SoccerGame.boostIcon.draw(graphics, x, y);
	}
	
	/**
	 * Unlike drawBoostIcon, a finished icon starts the flash only while extraPoints is positive.
	 */
	public static void drawExtraIcon(final Graphics graphics, final int x, final int y) {
		if (SoccerGame.extraPoints > 0) {
			SoccerGame.extraIcon.advance(GameState.frameDelta);
		}
		if (SoccerGame.extraIcon.isFinished() && SoccerGame.extraPoints > 0) {
			SoccerGame.extraFlash.setFrame(0);
			SoccerGame.extraIcon.setFrame(0);
			SoccerGame.extraFlashActive = true;
		}
		SoccerGame.extraIcon.draw(graphics, x, y);
	}
	
	/**
	 * The shield animates on every call, without any points condition.
	 */
	public static void drawShieldIcon(final Graphics graphics, final int x, final int y) {
		SoccerGame.shieldIcon.advance(GameState.frameDelta);
		SoccerGame.shieldIcon.draw(graphics, x, y);
	}
	
	public static void drawHintIcon(final Graphics graphics, final int x, final int y) {
		SoccerGame.hintIcon.draw(graphics, x, y);
	}
	
	public final void render(final Graphics graphics) {
		final int width = Device.getWidth();
		final int height = Device.getHeight();
		if (!this.hideBackground) {
			// The background is painted unless hideBackground is set. Ground pieces are stacked on
			// the bottom edge, each raised by its own first-frame height.
			graphics.setColor(4372694);
			graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());
			this.groundEdge.draw(graphics, SoccerGame.screenWidth, SoccerGame.screenHeight - this.groundEdge.getFrame(0).height);
			this.groundBase.draw(graphics, 0, SoccerGame.screenHeight - this.groundBase.getFrame(0).height);
			SoccerGame.groundLeft.draw(graphics, 0, SoccerGame.screenHeight - SoccerGame.groundLeft.getFrame(0).height);
			int tiles;
			// Enough middle tiles are drawn to fill the gap between the end pieces, with at least
			// one plus one extra to cover the remainder. Example: a 240 px screen with 20 px ends
			// and 32 px tiles gives 200 / 32 = 6, so 7 tiles are drawn from x 20 to 244 and the
			// right piece is drawn over the overhang.
			if ((tiles = (SoccerGame.screenWidth - (SoccerGame.groundLeft.getFrame(0).width + SoccerGame.groundRight.getFrame(0).width)) / SoccerGame.groundTile.getFrame(0).width) <= 0) {
				tiles = 1;
			}
			int tileX = SoccerGame.groundLeft.getFrame(0).width;
			for (int n = 0; n < tiles + 1; n++) {
				SoccerGame.groundTile.draw(graphics, tileX, SoccerGame.screenHeight - SoccerGame.groundTile.getFrame(0).height);
				tileX += SoccerGame.groundTile.getFrame(0).width;
			}
			SoccerGame.groundRight.draw(graphics, SoccerGame.screenWidth, SoccerGame.screenHeight - SoccerGame.groundRight.getFrame(0).height);
		}
		// After endRound, the result panel replaces the game view until the player skips to the
		// final screen.
		if (this.messageBox == null && !this.showingResult) {
			if (SoccerGame.gameOver) {
				if (!this.resultTextsReady) {
					this.resultTextsReady = true;
					this.scoreText = new StringBuffer().append("").append(SoccerGame.resultScore).toString();
					this.levelText = new StringBuffer().append("").append(SoccerGame.resultLevel).toString();
					this.xpBonusText = new StringBuffer().append("").append(SoccerGame.resultXpBonus).toString();
					this.totalScoreText = new StringBuffer().append("").append(GameState.bonusTotal).toString();
				}
				GameState.paintBackdrop(graphics);
				this.panelOffset = -25;
				if (GameState.gameMode == 0) {
					SoccerGame.bonusText.delete(0, SoccerGame.bonusText.length());
					SoccerGame.bonusText.append(BlockPuzzle.bonusScore);
				}
				if (GameState.gameMode == 1) {
					SoccerGame.bonusText.delete(0, SoccerGame.bonusText.length());
					SoccerGame.bonusText.append(0);
				}
				if (GameState.gameMode == 2) {
					SoccerGame.bonusText.delete(0, SoccerGame.bonusText.length());
					SoccerGame.bonusText.append(PuzzleGame.bonusScore);
				}
				// With a badge 30 px high and a 12 px font, halfLine is 6 and the panel is 30 + 48
				// + 12 = 90 px high. The panel spans the full screen, so panelX is 0.
				final int halfLine = this.arialBlack.getHeight() / 2;
				final int panelWidth = SoccerGame.screenWidth;
				final int panelHeight = SoccerGame.resultBadge.getHeight() + (this.arialBlack.getHeight() << 2) + (halfLine << 1);
				final int panelX = (SoccerGame.screenWidth - panelWidth) / 2;
				final int panelY = GameState.headerSprite.getFrame(1).height + this.panelOffset + 20;
				final int badgeX = (SoccerGame.screenWidth - SoccerGame.resultBadge.getWidth()) / 2;
				final int badgeY = panelY;
				final int cursorX = panelX + SoccerGame.boxSprite.getFrameWidth(0) / 2;
				final int rowsTop = badgeY + SoccerGame.resultBadge.getHeight();
				final int valueRight = panelX + panelWidth + SoccerGame.boxSprite.getFrameWidth(0) / 2 - 8;
				final int firstRowY = rowsTop - 2 + halfLine / 2;
				GameState.paintTitleBar(graphics, GameState.headerSprite.getWidth() / 2, this.panelOffset);
				this.buttonArial.drawString(graphics, SoccerGame.titleLabel, SoccerGame.screenWidth >> 1, GameState.headerSprite.getFrame(2).y + this.panelOffset + (GameState.headerSprite.getFrame(2).height - GameState.bodyFont.getHeight()) / 2, 17);
				// The panel's timers run on render's frame time instead of tick steps, so it keeps
				// animating even though tick no longer steps the game.
				this.revealProgress += SoccerGame.frameDelta;
				this.countTime += SoccerGame.frameDelta;
				SoccerGame.resultTime += SoccerGame.frameDelta;
				if (this.revealProgress > 1000) {
					this.revealProgress = 1000;
				}
				drawBox(1, panelY - SoccerGame.boxSprite.getHeight() / 2, this.initialWidth - 2, panelHeight);
				if (this.revealProgress == 1000) {
					// When the cursor's animation ends, the next row opens. Rows 0 to 3 put the
					// cursor beside a label line and row 4 puts it on the badge. The cursor stops
					// once more than four rows are shown, because the last row check below clears
					// revealingRows in the same frame.
					if (this.revealingRows || this.revealedRows == 4) {
						SoccerGame.rowCursor.advance(SoccerGame.frameDelta);
						switch (this.revealedRows) {
							case 0:
								this.cursorY = firstRowY;
								break;
							case 1:
								this.cursorY = firstRowY + this.arialBlack.getHeight();
								break;
							case 2:
								this.cursorY = firstRowY + (this.arialBlack.getHeight() << 1);
								break;
							case 3:
								this.cursorY = firstRowY + this.arialBlack.getHeight() * 3;
								break;
							case 4:
								this.cursorY = badgeY + this.buttonArial.getHeight();
								break;
							default:
								break;
						}
						if (SoccerGame.rowCursor.isFinished()) {
							this.revealedRows++;
							SoccerGame.rowCursor.setFrame(0);
						}
						SoccerGame.rowCursor.draw(graphics, cursorX, this.cursorY - halfLine / 2);
					}
					if (this.revealedRows > 0) {
						this.revealingRows = true;
						this.arialBlack.drawString(graphics, SoccerGame.scoreLabel, cursorX, firstRowY, 0);
						// Every value is drawn from the same x, set by the level label's width
						// plus two 'S' widths, so all the values line up in one column.
						this.arialBlack.drawString(graphics, this.scoreText, valueRight - this.arialBlack.stringWidth(SoccerGame.levelLabel) - this.arialBlack.stringWidth("SS"), firstRowY, 0);
					}
					if (this.revealedRows > 1) {
						this.revealingRows = true;
						this.arialBlack.drawString(graphics, SoccerGame.levelLabel, cursorX, firstRowY + this.arialBlack.getHeight(), 0);
						this.arialBlack.drawString(graphics, this.levelText, valueRight - this.arialBlack.stringWidth(SoccerGame.levelLabel) - this.arialBlack.stringWidth("SS"), firstRowY + this.arialBlack.getHeight(), 0);
					}
					if (this.revealedRows > 2) {
						this.revealingRows = true;
						this.arialBlack.drawString(graphics, SoccerGame.xpBonusLabel, cursorX, firstRowY + (this.arialBlack.getHeight() << 1), 0);
						this.arialBlack.drawString(graphics, this.xpBonusText, valueRight - this.arialBlack.stringWidth(SoccerGame.levelLabel) - this.arialBlack.stringWidth("SS"), firstRowY + this.arialBlack.getHeight() + this.arialBlack.getHeight(), 0);
					}
					if (this.revealedRows > 3) {
						this.revealingRows = true;
						this.arialBlack.drawString(graphics, SoccerGame.bonusLabel, cursorX, firstRowY + this.arialBlack.getHeight() * 3, 0);
						this.arialBlack.drawString(graphics, SoccerGame.bonusText, valueRight - this.arialBlack.stringWidth(SoccerGame.levelLabel) - this.arialBlack.stringWidth("SS"), firstRowY + this.arialBlack.getHeight() * 3, 0);
					}
					if (this.revealedRows > 4) {
						this.revealingRows = false;
						SoccerGame.resultBadge.draw(graphics, badgeX, badgeY - 4);
						// The shown count is centred on the width of the final total text, so its
						// position stays fixed while the number counts up.
						GameState.bodyFont.drawString(graphics, ScoreBoard.displayText, badgeX + SoccerGame.resultBadge.getFrame(0).x + (SoccerGame.resultBadge.getFrame(0).width - GameState.bodyFont.stringWidth(this.totalScoreText)) / 2, badgeY + SoccerGame.resultBadge.getFrame(0).y + (SoccerGame.resultBadge.getFrame(0).height - GameState.bodyFont.getHeight()) / 2 - 4, 16);
					}
					// A new record replaces the blinking prompt with the record text in the same
					// spot; both blink with blinkOn from tick.
					if (SoccerGame.newRecord) {
						if (SoccerGame.blinkOn) {
							this.buttonArial.drawString(graphics, this.newRecordText, SoccerGame.screenWidth >> 1, firstRowY - this.buttonArial.getHeight(), 1);
						}
					}
					else if (SoccerGame.blinkOn) {
						this.buttonArial.drawString(graphics, this.resultPromptText, SoccerGame.screenWidth >> 1, firstRowY - this.buttonArial.getHeight(), 1);
					}
				}
				// Once all rows are shown, the displayed score counts up by one at most every 10 ms.
				// It is clamped if shownScore ever passes bonusTotal.
				if (!this.revealingRows) {
					if (ScoreBoard.shownScore < GameState.bonusTotal && this.countTime > 10) {
						++ScoreBoard.shownScore;
						ScoreBoard.displayText = new StringBuffer().append("").append(ScoreBoard.shownScore).toString();
						this.countTime = 0;
					}
					if (ScoreBoard.shownScore > GameState.bonusTotal) {
						ScoreBoard.shownScore = GameState.bonusTotal;
						ScoreBoard.displayText = new StringBuffer().append("").append(ScoreBoard.shownScore).toString();
					}
				}
				// The soft-key strip ("Continue", set in resetPhase) is drawn by Device after the frame.
				return;
			}
			// During normal play the active mode paints itself over the ground.
			if (!this.hideBackground) {
				if (GameState.gameMode == 1) {
					SoccerGame.blockScreen.paint(graphics);
				}
				else if (GameState.gameMode == 0) {
					SoccerGame.blockPuzzle.render(graphics);
				}
				else if (GameState.gameMode == 2) {
					SoccerGame.puzzleGame.paint(graphics);
				}
			}
		}
		if (SoccerGame.phase == 5) {
			Device.resetState();
			GameState.paintScores(graphics, this.arialSmall);
			return;
		}
		if (this.messageBox != null && !this.hideBackground) {
			if (GameState.gameMode == 1) {
				SoccerGame.blockScreen.paint(graphics);
			}
			else if (GameState.gameMode == 0) {
				SoccerGame.blockPuzzle.render(graphics);
			}
			else if (GameState.gameMode == 2) {
				SoccerGame.puzzleGame.paint(graphics);
			}
			// The box grows from the centre in proportion to revealProgress; the shift applies
			// after the subtraction. Example: a 200 by 80 box at progress 500 is drawn 100 by 40
			// at ((width - 100) / 2, (height - 40) / 2).
			final int boxWidth = this.messageBox.getWidth() * this.revealProgress / 1000;
			final int boxHeight = this.messageBox.getHeight() * this.revealProgress / 1000;
			final int boxX = width - boxWidth >> 1;
			final int boxY = height - boxHeight >> 1;
			drawBox(boxX, boxY, boxWidth, boxHeight);
			if (this.revealProgress == 1000) {
				this.messageTime += SoccerGame.frameDelta;
				this.blinkTime += SoccerGame.frameDelta;
				this.messageBox.layout();
				this.messageBox.paint(graphics, boxX, boxY);
				// The prompt shows for the first 400 ms of each 800 ms cycle; blinkTime resets
				// once it reaches 800.
				if (this.blinkTime < 400) {
					this.arialSmall.drawString(graphics, SoccerGame.promptText, SoccerGame.screenWidth >> 1, SoccerGame.screenHeight - SoccerGame.screenHeight / 5, 1);
					return;
				}
				if (this.blinkTime < 400 || this.blinkTime >= 800) {
					this.blinkTime = 0;
				}
			}
		}
	}
	
	/**
	 * Any current box is released first, so only one message box exists at a time. The new box
	 * restarts its growth from 0.
	 */
	private void showMessage(final String message, final int i, final int y) {
		this.clearMessage();
		this.revealProgress = 0;
		this.messageBox = new MenuItem();
		this.messageBox.init(1, 1, 3);
		this.messageBox.setStyle(2);
		this.messageBox.setSpriteItem(0, 1, message, null, 0);
		// Only the second entry, 90 percent of the screen width, is used as the box width.
		final int[] widths = { (Device.getWidth() << 3) / 10, Device.getWidth() * 9 / 10, Device.getWidth() * 9 / 10, (Device.getWidth() << 3) / 10, (Device.getWidth() << 3) / 10 };
		final int textHeight = this.messageBox.getPreferredHeight(widths[1], Device.getHeight() - (Device.getSoftkeyHeight() << 1));
		int minHeight = this.buttonArial.getHeight();
		final int maxHeight = Device.getHeight() - (Device.getSoftkeyHeight() << 1);
		if (SoccerGame.boxSprite != null) {
			SoccerGame.boxSprite.setFrame(0);
			minHeight = SoccerGame.boxSprite.getPartHeight() << 1;
		}
		// The height is the text height plus half the minimum, kept between the minimum and the
		// screen height less two soft-key heights, and then y is added. Example: text 40 and a 10
		// px box part give minimum 20, height 50, and 30 with y of -20.
		final int wantedHeight = textHeight + (minHeight >> 1);
		final int cappedHeight = (wantedHeight > maxHeight) ? maxHeight : wantedHeight;
		final int boxHeight = (cappedHeight < minHeight) ? minHeight : cappedHeight;
		this.messageBox.setSize(widths[1], boxHeight + y);
		GameMidlet.instance.resetTiming();
	}
	
	private void clearMessage() {
		if (this.messageBox != null) {
			this.messageBox.release();
			this.messageBox = null;
		}
	}
	
	// Draws the box border as top, repeated middle and bottom rows; returns false if the box is too small.
	private static boolean drawBox(final int cX, final int cY, final int w, final int h) {
		final ClipCanvas canvas = Device.getCanvas();
		if (SoccerGame.boxSprite != null) {
			SoccerGame.boxSprite.setFrame(6);
			final int bottomHeight = SoccerGame.boxSprite.getPartHeight();
			SoccerGame.boxSprite.setFrame(0);
			final int topHeight = SoccerGame.boxSprite.getPartHeight();
			// The box is drawn only if it is at least two corner widths wide and twice the top
			// height tall. With no box sprite nothing is drawn and true is returned.
			if (w >= SoccerGame.boxSprite.getPartWidth() << 1 && h >= topHeight << 1) {
				drawBoxRow(canvas, 0, cX, cY, w, SoccerGame.boxSprite.getPartHeight());
				final int middleHeight = h - topHeight - bottomHeight;
				final int middleY = cY + topHeight;
				SoccerGame.boxSprite.setFrame(3);
				final int rowHeight = SoccerGame.boxSprite.getPartHeight();
				for (int offset = 0; offset < middleHeight; offset += rowHeight) {
					drawBoxRow(canvas, 3, cX, middleY + offset, w, (offset + rowHeight > middleHeight) ? (middleHeight - offset) : rowHeight);
				}
				drawBoxRow(canvas, 6, cX, cY + (middleHeight + topHeight), w, bottomHeight);
				canvas.setClip(0, 0, Device.getWidth(), Device.getHeight());
				return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * The row is clipped to its own height so the cut-off last middle row does not overflow.
	 * Corners use frame and frame + 2, and the centre piece frame + 1 is tiled inside a second
	 * clip between the corners.
	 */
	private static void drawBoxRow(final ClipCanvas canvas, final int frame, final int cX, final int cY, final int w, final int h) {
		SoccerGame.boxSprite.setFrame(frame);
		final int leftWidth = SoccerGame.boxSprite.getPartWidth();
		final int middleWidth = w - (SoccerGame.boxSprite.getPartWidth() << 1);
		canvas.setClip(cX, cY, w, h);
		SoccerGame.boxSprite.draw(cX, cY);
		SoccerGame.boxSprite.setFrame(frame + 2);
		SoccerGame.boxSprite.draw(cX + w, cY);
		final int middleX = cX + leftWidth;
		SoccerGame.boxSprite.setFrame(frame + 1);
		final int tileWidth = SoccerGame.boxSprite.getPartWidth();
		canvas.setClip(middleX, cY, middleWidth, h);
		for (int offset = 0; offset < middleWidth; offset += tileWidth) {
			SoccerGame.boxSprite.draw(middleX + offset, cY);
		}
	}
	
	/**
	 * When the message box is fully grown, it takes every key. Otherwise keys go to the active
	 * mode as well as to the mask, flags and queue below, except the in-play quit key, which is
	 * queued and goes no further.
	 */
	public final void handleKey(final int key, final int type) {
		this.keyCode = Device.mapKey(key);
		// Confirm is a type 0 event on '5' or a type 3 event on a soft key of type 0.
		final boolean confirm = (type == 0 && this.keyCode == 53) || (type == 3 && Device.getSoftKeyType(key) == 0);
		if (this.messageBox != null && this.revealProgress == 1000) {
			this.messageBox.handleKey(key, type);
			return;
		}
		if (this.messageBox == null) {
			if (type == 1 && key == 4 && SoccerGame.phase == 0 && !SoccerGame.gameOver) {
				this.pendingKey = 9;
				return;
			}
			if (GameState.gameMode == 1) {
				SoccerGame.blockScreen.setKeyState(key, type);
			}
			else if (GameState.gameMode == 0) {
				SoccerGame.blockPuzzle.handleKey(key, type);
			}
			else if (GameState.gameMode == 2) {
				SoccerGame.puzzleGame.setKey(key, type);
			}
		}
		// Type 3 events only queue the key for tick, while types 0 and 1 update the mask and the
		// mode flags.
		if (type != 0 && type != 1) {
			if (type == 3) {
				this.pendingKey = key;
			}
		}
		else {
			int bit = 0;
			switch (this.keyCode) {
				case 50: {
					bit = 4;
					break;
				}
				case 52: {
					bit = 1;
					break;
				}
				case 53: {
					bit = 16;
					break;
				}
				case 54: {
					bit = 2;
					break;
				}
				case 56: {
					bit = 8;
					break;
				}
				default:
					break;
			}
			final boolean fire = bit == 16;
			// The mode flags are raised only on type 1 events, in phase 0, after the game has
			// started and the mode object exists. '1' and '0' also need the mode's gameState to be
			// 3, and '0' is checked only in mode 2.
			if (GameState.gameStarted2) {
				if (SoccerGame.phase == 5 && type == 1 && this.keyCode == 54) {
					SoccerGame.key6Pressed = true;
				}
				if (GameState.gameMode == 1) {
					if (SoccerGame.blockScreen != null && SoccerGame.phase == 0) {
						if (type == 1 && this.keyCode == 49 && BlockGameScreen.gameState == 3) {
							SoccerGame.key1Pressed = true;
						}
						if (type == 1 && this.keyCode == 42) {
							SoccerGame.starPressed = true;
						}
					}
				}
				else if (GameState.gameMode == 0) {
					if (SoccerGame.blockPuzzle != null && SoccerGame.phase == 0) {
						if (type == 1 && this.keyCode == 49 && BlockPuzzle.gameState == 3) {
							SoccerGame.key1Pressed = true;
						}
						if (type == 1 && this.keyCode == 42) {
							SoccerGame.starPressed = true;
						}
					}
				}
				else if (GameState.gameMode == 2 && SoccerGame.puzzleGame != null && SoccerGame.phase == 0) {
					if (type == 1 && this.keyCode == 49 && PuzzleGame.gameState == 3) {
						SoccerGame.key1Pressed = true;
					}
					if (type == 1 && this.keyCode == 42) {
						SoccerGame.starPressed = true;
					}
					if (type == 1 && this.keyCode == 48 && PuzzleGame.gameState == 3) {
						SoccerGame.key0Pressed = true;
					}
				}
			}
			// Pressing '5' in phase 5 queues nextAction 0, which moves into play on the next tick.
			// It returns before the mask is changed.
			if (fire && SoccerGame.phase == 5) {
				Device.setSoftKey(9, 0);
				this.nextAction = 0;
				return;
			}
			if (type == 0) {
				this.keyMask |= bit;
			}
			else {
				this.keyMask &= ~bit;
			}
		}
		// Key 1 or a press of key 5 on the result panel skips the reveal and goes straight to the
		// final result screen.
		if (key == 1 || (confirm && SoccerGame.gameOver)) {
			System.out.println("result screen...");
			this.revealedRows = 5;
			this.revealingRows = false;
			SoccerGame.gameOver = false;
			this.hideBackground = true;
			this.showingResult = true;
		}
		// In the game-over message phase, confirm, key 1 or '5' move to the result panel at once
		// instead of waiting for the 3000 ms timeout.
		if (SoccerGame.phase == 4 && (confirm || key == 1 || this.keyCode == 53)) {
			System.out.println("game over screen...");
			this.endRound();
		}
	}
	
	/**
	 * The resized box is 90 percent of each dimension. showMessage's height clamps are not applied
	 * again.
	 */
	public final void onResize() {
		if (this.messageBox != null) {
			this.messageBox.setSize(Device.getWidth() * 9 / 10, Device.getHeight() * 9 / 10);
		}
	}
	
	/**
	 * Clears keys, asks the next tick to reapply the phase's soft keys, and restarts the gauge at
	 * icon 2 if the active mode's gameState is 9. Any mode other than 0 or 1 is checked through
	 * PuzzleGame.
	 */
	public final void reset() {
		this.clearKeys();
		this.pendingRefresh = true;
		if (GameState.gameMode == 0) {
			if (BlockPuzzle.gameState == 9) {
				SoccerGame.gaugeStep = 2;
			}
		}
		else if (GameState.gameMode == 1) {
			if (BlockGameScreen.gameState == 9) {
				SoccerGame.gaugeStep = 2;
			}
		}
		else if (PuzzleGame.gameState == 9) {
			SoccerGame.gaugeStep = 2;
		}
		GameMidlet.instance.resetTiming();
	}
	
	/**
	 * Phase 5 is entered on the next tick; that tick also handles the pending refresh.
	 */
	public final void startRound() {
		this.pendingRefresh = true;
		this.nextAction = 5;
	}
	
	private void clearKeys() {
		this.pendingKey = -1;
		this.keyMask = 0;
	}
	
	/**
	 * In phase 0 the soft keys are (9, 0) during play and (1, 1) after game over. Phases 1 to 3
	 * re-lay out the message box only once it is fully grown.
	 */
	private void resetPhase() {
		Device.resetState();
		switch (SoccerGame.phase) {
			case 0: {
				if (!SoccerGame.gameOver) {
					Device.setSoftKey(9, 0);
					return;
				}
				if (SoccerGame.gameOver) {
					Device.setSoftKey(1, 1);
					return;
				}
				break;
			}
			case 1:
			case 2:
			case 3: {
				if (this.revealProgress == 1000) {
					this.messageBox.layout();
				}
				break;
			}
			default:
				break;
		}
	}
	
	/**
	 * Releases the active mode, the scene sprites and every sprite loaded by enterState, setting
	 * each reference to null. The mode object references themselves stay set.
	 */
	public final void dispose() {
		SoccerGame.key1Pressed = false;
		SoccerGame.starPressed = false;
		SoccerGame.key6Pressed = false;
		SoccerGame.key0Pressed = false;
		if (GameState.gameMode == 1) {
			SoccerGame.blockScreen.release();
		}
		else if (GameState.gameMode == 0) {
			SoccerGame.blockPuzzle.releaseResources();
		}
		else if (GameState.gameMode == 2) {
			SoccerGame.puzzleGame.release();
		}
		if (SoccerGame.scene != null) {
			final SceneManager sceneManager = SoccerGame.scene;
			for (int n = 0; n < sceneManager.sprites.length; n++) {
				if (sceneManager.sprites[n] != null) {
					sceneManager.sprites[n].release();
					sceneManager.sprites[n] = null;
				}
			}
		}
		if (this.messageBox != null) {
			this.messageBox = null;
		}
		SoccerGame.timeWarning = false;
		for (int n = 0; n < SoccerGame.gaugeIcons.length; n++) {
			if (SoccerGame.gaugeIcons[n] != null) {
				SoccerGame.gaugeIcons[n].release();
				SoccerGame.gaugeIcons[n] = null;
			}
		}
		if (SoccerGame.gaugeBase != null) {
			SoccerGame.gaugeBase.release();
			SoccerGame.gaugeBase = null;
		}
		if (this.groundBase != null) {
			this.groundBase.release();
			this.groundBase = null;
		}
		if (this.groundEdge != null) {
			this.groundEdge.release();
			this.groundEdge = null;
		}
		if (SoccerGame.groundTile != null) {
			SoccerGame.groundTile.release();
			SoccerGame.groundTile = null;
		}
		if (SoccerGame.groundLeft != null) {
			SoccerGame.groundLeft.release();
			SoccerGame.groundLeft = null;
		}
		if (SoccerGame.groundRight != null) {
			SoccerGame.groundRight.release();
			SoccerGame.groundRight = null;
		}
		if (SoccerGame.rowCursor != null) {
			SoccerGame.rowCursor.release();
			SoccerGame.rowCursor = null;
		}
		if (SoccerGame.xpBar != null) {
			SoccerGame.xpBar.release();
			SoccerGame.xpBar = null;
		}
		if (SoccerGame.barFill != null) {
			SoccerGame.barFill.release();
			SoccerGame.barFill = null;
		}
		if (SoccerGame.barOverlay != null) {
			SoccerGame.barOverlay.release();
			SoccerGame.barOverlay = null;
		}
		if (SoccerGame.barEffect != null) {
			SoccerGame.barEffect.release();
			SoccerGame.barEffect = null;
		}
		if (SoccerGame.digitSprite != null) {
			SoccerGame.digitSprite.release();
			SoccerGame.digitSprite = null;
		}
		if (SoccerGame.boxSprite != null) {
			SoccerGame.boxSprite.release();
			SoccerGame.boxSprite = null;
		}
		if (this.extraSprites != null) {
			for (int n = 0; n < this.extraSprites.length; n++) {
				if (this.extraSprites[n] != null) {
					this.extraSprites[n].release();
					this.extraSprites[n] = null;
				}
			}
		}
		if (SoccerGame.resultBadge != null) {
			SoccerGame.resultBadge.release();
			SoccerGame.resultBadge = null;
		}
		if (SoccerGame.shieldIcon != null) {
			SoccerGame.shieldIcon.release();
			SoccerGame.shieldIcon = null;
		}
		if (SoccerGame.extraFlash != null) {
			SoccerGame.extraFlash.release();
			SoccerGame.extraFlash = null;
		}
		if (SoccerGame.extraIcon != null) {
			SoccerGame.extraIcon.release();
			SoccerGame.extraIcon = null;
		}
		if (SoccerGame.boostFlash != null) {
			SoccerGame.boostFlash.release();
			SoccerGame.boostFlash = null;
		}
		if (SoccerGame.boostIcon != null) {
			SoccerGame.boostIcon.release();
			SoccerGame.boostIcon = null;
		}
		if (SoccerGame.hintIcon != null) {
			SoccerGame.hintIcon.release();
			SoccerGame.hintIcon = null;
		}
		if (SoccerGame.levelUpBanner != null) {
			SoccerGame.levelUpBanner.release();
			SoccerGame.levelUpBanner = null;
		}
		if (SoccerGame.comboBanner != null) {
			SoccerGame.comboBanner.release();
			SoccerGame.comboBanner = null;
		}
		if (SoccerGame.chainBanner != null) {
			SoccerGame.chainBanner.release();
			SoccerGame.chainBanner = null;
		}
		if (SoccerGame.bannerDigits != null) {
			SoccerGame.bannerDigits.release();
			SoccerGame.bannerDigits = null;
		}
		SoccerGame.newRecord = false;
	}
	
	public static void drawNumber(final Graphics graphics, final Sprite2 digits, int value, int x, final int y, final int anchor) {
		// Without the digit sheet (a one-frame placeholder) the number is drawn in the system font,
		// as a missing font sheet is.
		if (digits.getFrameCount() < 10) {
			GameState.hintFont.drawString(graphics, String.valueOf(value), x, y, 0);
			return;
		}
		final int[] digitBuffer = { 0, 0, 0, 0, 0, 0 };
		int count = 0;
		digits.setFrame(0);
		// The do-while makes zero produce one digit. The digits are stored least significant first
		// and then drawn from the most significant, moving right by digitWidth each time. Example:
		// 305 fills 5, 0, 3 and draws 3, 0, 5.
		do {
			digitBuffer[count] = value % 10;
			count++;
		} while ((value /= 10) != 0);
		for (int n = count - 1; n >= 0; n--) {
			digits.setFrame(digitBuffer[n]);
			digits.draw(graphics, x, y);
			x += SoccerGame.digitWidth;
		}
	}
	
	/**
	 * True outside phase 5 until the round's game over.
	 */
	public static boolean isPlaying() {
		return SoccerGame.phase != 5 && !SoccerGame.gameOver;
	}
}
