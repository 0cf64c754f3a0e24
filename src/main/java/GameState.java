import java.io.EOFException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class GameState
{
	private DCFun dcFun;
	private SoccerGame frameView;
	private MenuScreen titleScreen;
	private ScoreBoard boardLayer;

	private Sprite2 inbackSprite;
	private Sprite2 inheldSprite;

	private boolean introAnimDone;

	private boolean music;

	private MenuItem activeItem;

	public static int currentScreen;

	private boolean hasSave;

	private int frameCounter = -1;

	private boolean sound;

	private boolean confirmed;

	private int selectedMusicIndex;

	/**
	 * -1 means no language has been chosen yet.
	 */
	private int selectedIndex = -1;

	private static final int[] cheatSequence =
	{
		52, 55, 51, 51, 54
	};

	private int[] keyHistory;

	private int keyPos;

	private MenuItem cursor2;

	private int snapStep;

	private boolean canContinue;

	private boolean initialized = false;

	private TrialController audioPlayer;

	private boolean canContinue2;

	private boolean sound2;

	public static BitmapFont bodyFont;
	private static BitmapFont titleFont;

	public static BitmapFont bodyFont2;

	public static BitmapFont accelerator;

	public static BitmapFont hintFont;

	private boolean exitFlag;

	private int lastState = -1;

	private static int focusIndex;

	private int leftHold;

	private int rightHold;

	public static boolean musicOn;

	private int focusIndex2;

	public static int frameDelta;

	private static int halfDelta;

	private static int idleTime;

	private static int idleTicks;

	private static int cycleTime;

	private boolean dragging = false;

	private int pageStep = 0;

	private MenuItem inputHandler;

	private int introOffset;

	private static Sprite2[] effectSprites = new Sprite2[4];

	private Sprite2 arrowSprite, cursorSprite, signSprite;

	private int backHold, nextScreen, contentHeight, contentBottom, lastSelectedIndex;

	private String[] page1HeaderLines;

	private String[] hintTexts, hintTexts2;
	private String[] hints;
	private String[] lines;
	private String[] labelsD;
	private String[] helpTexts;
	private String[] labelsF;

	private boolean showHints;
	private boolean freeTrial;

	private int tapX, tapY, releaseGrace;

	private static Sprite2 bar;

	private static int layoutX;

	private static int screenHeight;

	static int[] sizes1;
	static int[] fadeFrames;
	public static int[] scoreTable;

	public static Sprite2 cursor;

	public static Sprite2 bannerSprite;

	private int counter = 0;

	private int levelCounter;

	private boolean showCheck = true;

	private int pauseTick = 0;

	private int animAccum;

	private static boolean scoreDirty;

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

	private Sprite2[] activeSprites = new Sprite2[3];

	private Sprite2 backSprite;

	private Sprite2 panelSprite2;

	private int[][] slotPositions = new int[3][2];

	private int[][] slotCoords = new int[3][2];

	private Sprite2 blinkSprite;

	private Sprite2 coinShadowSprite;

	private boolean confirmPressed;

	private Sprite2 bubbleSprite;

	private Sprite2 introSprite;
	private Sprite2 closeSprite;

	private int frameX, frameY;

	private int targetX, targetY;

	private boolean introRunning;

	private boolean hasButtons;

	private int resultX;

	private int resultY;

	private int headerOffset;

	private boolean gameStarted;

	private int baseY;

	private static boolean leftHintVisible;

	private static boolean rightHintVisible;

	private int dayBonusCounter;

	public static boolean gameStarted2;

	public static int highScoreHardMode2;
	public static int highScoreModeHard2;
	public static int fruitValue;
	public static int stageIndex;
	public static int fruitCounter;
	public static int coinCount;
	public static int fruitStage;
	public static int seedStage;
	public static int fruitMax;
	public static int spacingB;
	public static int highScoreMode1;
	public static int highScoreHard;
	public static int fruitStep;
	public static int highScoreHardMode;
	public static int fruitStep2;

	private static Vector fruitList;
	private static Vector queueB;
	private static Vector queueC;

	public static int dayBonusCoins;
	public static int bestTimeEasy;
	public static int bestTimeNormal;
	public static int bestTimeHard;

	private static int bonusA;
	private static int bonusB;
	private static int bonusC;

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

	private int bonusPoints;

	private String[] resultLines;

	private String resultTitle;

	private static int[] fruitSpriteIds, swapSpriteIds, seedSpriteIds;

	private static Sprite2[] fruitSprites;

	private static Sprite2[] iconsTheme1;

	private static Sprite2[] iconsTheme2;

	private static Sprite2 rankBadge;

	public static Sprite2 backgroundSprite;

	private static int[] fruitPrices, swapPrices, seedPrices;

	private int slotGap;

	private static Random random;

	private static int[] rowEndTimes;

	private static int[] pickedValues;

	private static int maxRowTime;

	private static int[] pickedIndexes;

	private static int pickCount;

	private static int[] pickedRanges;

	private static String[] fruitNames;
	private static String[] seedNames;
	private static String[] swapNames;

	private static boolean hasExtra;

	private int savedTypeId;

	private static int[] easyTextIds, normalTextIds, hardTextIds;

	private String helpText;

	private static String[] messageLines;

	private static Sprite2 upArrow, downArrow;

	private static StringBuffer textBuffer;

	private String baseTitle;

	private String titleText;

	private String subtitleText;

	private int slotSize;

	private static boolean leftPressed;

	public static boolean webendGame;

	private StringBuffer titleBuffer = new StringBuffer();

	private String footerText;

	private static int bannerX;

	private static int textY;

	private static boolean downPressed;

	private static String labelLeft, labelRight;

	private static int step;

	public static Sprite2 arrowRight;

	public static Sprite2 inbackSprite5;

	private static Sprite2 upArrow2, downArrow2;

	private static boolean forceRefresh;

	private static boolean redrawPending;

	private static Sprite2 scrollbarSprite;

	private static Sprite2 scrollthumbSprite;

	private static int[] arrowXs;

	private static int[] arrowYs;

	private static Sprite2 barLeftSprite;

	private static Sprite2 barMiddleSprite;

	private static Sprite2 barRightSprite;

	private static Sprite2 scrollthumb2;

	private static Vector bubbleList;

	private int tickCounter;

	private int bubbleCount = 20;

	private boolean bubblesSpawned;

	private String bubbleLabel, bubbleCaption;

	private int[] targetXs = new int[3], targetYs = new int[3];

	private int activeSlot = 0;

	public static int currentPage;

	private static int[] rowTargets;

	private static int itemsPerGroup;

	private static Sprite2[] groupSprites;

	static Sprite2 footerSprite;

	private String groupTitle;

	private int[] rowCounts = new int[5];

	private boolean[] rowVisible = new boolean[5];

	/**
	 * This field initializer runs per instance, after the static block has set itemsPerGroup to 6,
	 * so each row gets six entries. The same holds for itemLabels below.
	 */
	private boolean[][] itemVisible = new boolean[5][itemsPerGroup];

	private String[] rowTitles = new String[5];

	private String[][] itemLabels = new String[5][itemsPerGroup];

	private static int[] itemYs;

	private static int[] itemTextY;

	private int[] groupOffsets = new int[5];

	private int groupCount;

	private static int[][][] groupCoords;

	private boolean actionQueued;

	private Sprite2 frameSprite;

	private String statusLabel, statusValue;

	private Sprite2 statusSprite;

	private int cursorX;

	private int cursorY;

	private StringBuffer scoreBuffer = new StringBuffer();
	private StringBuffer timeBuffer = new StringBuffer();
	private StringBuffer lineBuffer = new StringBuffer();

	private int viewportTop;

	private int viewportHeight;

	private int halfItemRegion;

	private boolean bouncingDown = true;

	private boolean bouncingUp;

	private int dragSlot = -1;

	private static int screenWidth;

	private static Sprite2 coinSprite;

	private static Sprite2 logoSprite;

	private static Sprite2 logoShadowSprite;

	private static String statusText;

	private static int headerY;

	private static int footerY;

	private static int rowHeight;

	private static int columnWidth;

	static int selectedFruit;

	private static int selectedRow;

	static int touchX;

	static int touchY;

	private static Vector scoreQueue;

	private static int[] bestTimeSlots;
	private static int[] pointsTable;
	private static int[] timeTable;
	public static int[] bestTimesMode0;
	public static int[] bestTimesMode1;
	public static int[] bestTimesMode2;

	private static Vector sortedScoresB, sortedScoresC;

	private int lastPage;

	private static int canvasWidth, canvasHeight;

	public static Sprite2 overlay;

	private static Sprite2 iconSprite;

	static
	{
		Device.getScreenHeight();
		Device.getScreenWidth();
		Device.getScreenWidth();
		screenHeight = Device.getScreenHeight();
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
		queueB = new Vector();
		queueC = new Vector();
		bonusFlagOne = false;
		bonusFlagTwo = false;
		bonusFlagThree = false;
		rowEndTimes = new int[5];
		pickedValues = new int[5];
		pickedIndexes = new int[2];
		pickedRanges = new int[2];
		messageLines = new String[20];
		textBuffer = new StringBuffer();
		arrowXs = new int[4];
		arrowYs = new int[4];
		bubbleList = new Vector();
		currentPage = -1;
		rowTargets = new int[5];
		itemsPerGroup = 6;
		groupSprites = new Sprite2[6];
		itemYs = new int[5];
		itemTextY = new int[5];
		// This must stay after itemsPerGroup is assigned. Moved above it, the middle dimension
		// would be 0 and every group would hold no coordinates.
		groupCoords = new int[5][itemsPerGroup][2];
		screenWidth = Device.getScreenWidth();
		coinSprite = null;
		logoSprite = null;
		logoShadowSprite = null;
		// Starts with the same text that setStatusText(0) selects.
		statusText = Device.getText(73);
		selectedFruit = 0;
		scoreQueue = new Vector();
		bestTimeSlots = new int[5];
		pointsTable = new int[5];
		timeTable = new int[5];
		bestTimesMode0 = new int[2];
		bestTimesMode1 = new int[2];
		bestTimesMode2 = new int[2];
		sortedScoresB = new Vector();
		sortedScoresC = new Vector();
		canvasWidth = Device.getScreenWidth();
		canvasHeight = Device.getScreenHeight();
	}

	public GameState(DCFun dc, BitmapFont font, BitmapFont font2, BitmapFont font3, BitmapFont font4)
	{
		this.dcFun = dc;

		// random is static, so each new instance replaces the generator shared by all of them.
		random = new Random();

		this.frameView = new SoccerGame(font, font2, font3);

		bgSpriteA = new Sprite2(1179675);

		bodyFont2 = font3;
		bodyFont = font;
		accelerator = font2;
		hintFont = font4;
		titleScreen = new MenuScreen();
		boardLayer = new ScoreBoard();

		fruitSpriteIds = new int[] { 1114116, 1114128, 1114129, 1114121, 1114115 };
		swapSpriteIds = new int[] { 1114123, 1114122, 1114129, 1114128, 1114115 };
		seedSpriteIds = new int[] { 1114121, 1114118, 1114124, 1114116, 1114115 };

		// Each price list has five entries and ends with an entry priced 0. The same index reaches
		// both a price list and its sprite id list above.
		fruitPrices = new int[] { 300, 450, 600, 800, 0 };
		swapPrices = new int[] { 260, 480, 640, 800, 0 };
		seedPrices = new int[] { 400, 520, 740, 800, 0 };

		initNames();

		this.canContinue = Device.getParameter(5) != null;

		audioPlayer = Device.getTrialController();
		// The 4/2 comparison is true exactly when audioPlayer.enabled is true.
		this.initialized = (audioPlayer.enabled ? 4 : 2) == 4;

		canContinue2 = this.audioPlayer.handleKey(2);

		try
		{
			// The font built here is discarded. An IOException from it is ignored so construction
			// carries on.
			new BitmapFont(null, null, Font.getFont(32, 0, 8), 0, -1);
		}
		catch(IOException e)
		{
		}

		// overlay is static, so only the first instance creates it. headerOffset is measured only
		// in that case, and later instances keep headerOffset at 0.
		if(overlay == null)
		{
			overlay = new Sprite2(983075);
			// Frame 1 is read only to take its height. The sprite is then put back on frame 0.
			headerOffset = overlay.getFrame(1).height;
			overlay.setFrame(0);
		}

		initLayout();

		bar = new Sprite2(1114166);

		// barLeftSprite doubles as the marker for whether initStatics has run. initStatics is
		// called only while it is still null.
		if(barLeftSprite == null)
		{
			initStatics();
		}

		initSprites();

		Calendar calendar = Calendar.getInstance();
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		StreamBuffer dayBonusData = Device.loadRecord("daybonus");
		boolean dayBonusLoaded = false;
		if(dayBonusData != null)
		{
			try
			{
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
		// Both a missing record and one cut short by EOFException take this path. Any fields read
		// before the EOF are overwritten with first-run values: 8000 coins, the current day and
		// hour, and all three flags set.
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
		// This always runs, so the daybonus record is rewritten on every construction with
		// whatever day, hour and coin values are now current.
		saveDayBonus();

		StreamBuffer fileData = Device.loadRecord("gamedata");
		if(fileData != null)
		{
			try
			{
				fileData.readUnsignedByte(); // version
				// When present, gamedata's coin value replaces the dayBonusCoins just taken from
				// daybonus, including the 8000 default.
				dayBonusCoins = fileData.readInt();
			}
			catch(EOFException e)
			{
				// A record that ends before its coin value is saved again with a null buffer. The
				// dayBonusCoins already loaded is kept.
				Device.saveRecord("gamedata", (StreamBuffer) null, 1);
			}
		}

		loadFruits();
		loadSeeds();
		loadSwap();

		this.frameCounter = -1;

		// The language starts at -1 from its field initializer. It stays -1 when parameter 7 is
		// absent and more than one language exists, unless the settings record below supplies one.
		if(Device.getParameter(7) != null)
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
				// An unsigned byte is 0..255, so in practice only the upper bound matters here. A
				// stored index at or past the language count falls back to 0.
				this.selectedIndex = settingsData.readUnsignedByte();
				if(this.selectedIndex < 0 || this.selectedIndex >= Device.getLanguages().length)
				{
					this.selectedIndex = 0;
				}
				// The language is applied before the remaining fields are read. A record that ends
				// early still switches the language, while option, hints and confirmed keep their
				// earlier values.
				this.dcFun.showScreen(this.selectedIndex);
				Device.setOption(settingsData.readUnsignedByte());
				// The flag read from settings is stored in rightHintVisible and passed to the
				// device in one step.
				Device.setHintsEnabled(rightHintVisible = settingsData.readBoolean());
				confirmed = settingsData.readBoolean();
			}
			catch(EOFException ex)
			{
			}
		}
	}

	/**
	 * Resetting frameCounter to -1 puts it back to the same value the constructor starts from.
	 */
	public final void markSaveDirty()
	{
		this.hasSave = true;
		this.frameCounter = -1;
	}

	/**
	 * Screens 13, 14, 15, 21 and 23 reload nothing. Screen 16 reloads the ad menus, and 17, 18, 19
	 * and 22 rebuild through audioPlayer. Any other screen also reloads nothing. onResize runs in
	 * every case.
	 */
	public final void leaveScreen()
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
				this.audioPlayer.buildScreens();
			}
		}
		this.frameView.onResize();
	}

	/**
	 * Keys 0, 1 and 2 map to texts 73, 75 and 74, which are not in key order. Any other key leaves
	 * statusText unchanged. Key 0 matches the value the static block assigns.
	 */
	private static void setStatusText(int key)
	{
		switch(key)
		{
			case 0:
				statusText = Device.getText(73);
				break;
			case 1:
				statusText = Device.getText(75);
				break;
			case 2:
				statusText = Device.getText(74);
				break;
		}
	}
}
