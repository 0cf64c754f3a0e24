/**
 * Lays out an info screen of six items for the current game mode: two rows of three icons with a
 * label point under each, wrapped name and value text for each item, and a hint and a note wrapped
 * to the panel width. Callers set topBar, topY, bannerY and the per-mode name and value arrays,
 * then call init, which picks the mode's six entries, loads the sprites and computes the positions
 * and sizes into fields. loadModeValues copies the mode's six numbers into the shared modeValues
 * array. addScore keeps the static score, its text and GameState.dayBonusCoins in step.
 */
public final class ScoreBoard
{
	int state;
	public static Sprite2 topBar;
	public static Sprite2 bottomBar;
	public static Sprite2 sideBar;
	Sprite2 backSprite;
	Sprite2 cursorSprite;
	Sprite2 markerSprite;
	Sprite2 highlightSprite;
	Sprite2[] icons;
	Sprite2 boxSprite;
	Sprite2 lockSprite;
	Sprite2 badgeSprite;
	String[] captions = new String[5];
	String[] labels = new String[6];
	/**
	 * Fixed at six: the per-item arrays and the wrap switch in init all assume six items.
	 */
	private int itemCount = 6;
	int[][] iconPositions;
	int[][] labelPositions;
	/**
	 * Also added vertically when init derives infoY and bottomY.
	 */
	int columnGap = 55;
	int rowGap = 55;
	private int iconWidth;
	private int iconHeight;
	boolean[] itemFlags;
	int counter = 0;
	int cursor;
	int bottomY;
	int scrollX;
	int topY;
	int margin;
	int panelTop;
	int contentWidth;
	int panelHeight;
	boolean active;
	boolean ready;
	String headerText;
	String footerText;
	public static String scoreText;
	public static int score;
	/**
	 * Java runs field initialisers in textual order, so itemCount must stay declared above these
	 * two arrays.
	 */
	String[] names = new String[itemCount];
	String[] values = new String[itemCount];
	int offsetX;
	boolean flashing;
	boolean highlighted;
	int offsetY;
	int scrollStep;
	Sprite2 bannerSprite;
	int leftArrowX;
	int rightArrowX;
	int arrowY;
	int textX;
	int infoY;
	int lineSpacing;
	int textWidth;
	int halfLineHeight;
	String[] firstModeValues;
	String[] secondModeValues;
	String[] thirdModeValues;
	String[] firstModeNames;
	String[] secondModeNames;
	String[] thirdModeNames;
	/**
	 * init replaces these arrays with wrapText results, so their starting sizes matter only before
	 * init.
	 */
	String[] firstNameLines = new String[20];
	String[] secondNameLines = new String[20];
	String[] thirdNameLines = new String[20];
	String[] fourthNameLines = new String[20];
	String[] fifthNameLines = new String[20];
	String[] sixthNameLines = new String[20];
	String[] firstValueLines = new String[10];
	String[] secondValueLines = new String[10];
	String[] thirdValueLines = new String[10];
	String[] fourthValueLines = new String[10];
	String[] fifthValueLines = new String[10];
	String[] sixthValueLines = new String[10];

	boolean shown = false;

	boolean pending;

	private String hintText;

	String[] hintLines = new String[10];

	private String noteText;

	String[] noteLines = new String[10];

	int lastKey;

	boolean keyHeld;

	int dragX;

	int dragY;

	int screenWidth;

	String[] messages;

	int pressX;

	int pressY;

	int timer;

	int elapsed;

	int pressedKey;

	int focusIndex;
	/**
	 * Filled by loadModeValues from the table of the current game mode.
	 */
	public static int[] modeValues;
	// Set and read by GameState's shop code (screen 31).
	int level;
	int headerY;
	int titleY;
	int titleSpeed;
	int bannerX;
	int bannerY;
	int inputFlags;
	int touchZone;
	int scrollTimer;
	int pauseCounter;
	int lockState;
	boolean pendingExit;
	boolean hasBonus;
	boolean clearRequested;
	boolean finished;
	boolean textScrolling;
	boolean multiLine;
	boolean moneyLocked;
	/** Total counted up on SoccerGame's result badge, and its text. */
	public static int shownScore;
	public static String displayText = "0";


	/**
	 * pressedKey starts at -1, the same no-key value resetPress restores.
	 */
	public ScoreBoard()
	{
		Device.getHeight();
		this.screenWidth = Device.getWidth();
		this.messages = new String[5];
		this.pressedKey = -1;
		this.focusIndex = -1;
	}


	public static void loadModeValues()
	{
		// A new array is made on each call; a game mode other than 0 to 2 leaves all six entries
		// at zero.
		modeValues = new int[6];
		switch (GameState.gameMode)
		{
			case 0:
				for (int index = 0; index < 6; ++index)
				{
					modeValues[index] = GameConfig.firstModeTable[index];
				}
				break;
			case 1:
				for (int index = 0; index < 6; ++index)
				{
					modeValues[index] = GameConfig.secondModeTable[index];
				}
				break;
			case 2:
				for (int index = 0; index < 6; ++index)
				{
					modeValues[index] = GameConfig.thirdModeTable[index];
				}
		}

	}


	/**
	 * Requires topBar, topY, bannerY and the three mode name and value arrays to be set first, each
	 * array with at least six entries. The icon grid is sized from icon 0 only, so all icons are
	 * expected to match it.
	 */
	final void init()
	{
		this.icons = new Sprite2[this.itemCount];
		this.iconPositions = new int[this.itemCount][2];
		this.labelPositions = new int[this.itemCount][2];
		this.itemFlags = new boolean[this.itemCount];
		// The cursor starts on the first item.
		this.cursor = 0;
		this.bannerSprite = new Sprite2(1376258);
		this.badgeSprite = new Sprite2(1310746);
		this.icons[0] = new Sprite2(1179657);
		this.icons[1] = new Sprite2(1179660);
		this.icons[2] = new Sprite2(1179658);
		this.icons[3] = new Sprite2(1245205);
		// Icons 4 and 5 depend on the mode: mode 2 has its own sprite for both, and icon 5 differs
		// again between modes 0 and 1.
		if (GameState.gameMode != 2)
		{
			this.icons[4] = new Sprite2(1310738);
		}
		else
		{
			this.icons[4] = new Sprite2(1245210);
		}

		if (GameState.gameMode == 2)
		{
			this.icons[5] = new Sprite2(1310759);
		}
		else if (GameState.gameMode == 0)
		{
			this.icons[5] = new Sprite2(1179661);
		}
		else
		{
			this.icons[5] = new Sprite2(1376257);
		}

		this.highlightSprite = new Sprite2(1245193);
		this.markerSprite = new Sprite2(1179674);
		// Only icon 0 sets the grid size used below.
		this.iconWidth = this.icons[0].getFrame(0).width;
		this.iconHeight = this.icons[0].getFrame(0).height;
		// first row of three icons, centred horizontally
		int x = this.columnGap / 2 + (Device.getWidth() - this.columnGap * 3 - this.iconWidth * 3) / 2;
		// The first row starts below the coin banner (bannerY, set before init).
		int y = this.bannerY + topBar.getHeight();
		this.iconPositions[0][0] = x;
		this.iconPositions[0][1] = y;
		this.labelPositions[0][0] = x + this.iconWidth / 2;
		// Label points sit at the icon's centre x, half a body line plus 5 below the icon.
		this.labelPositions[0][1] = y + this.icons[0].getHeight() + GameState.bodyFont.getHeight() / 2 + 5;
		// panelTop depends on topY, so topY must be set before init runs. The panel starts below
		// the title bar's caption line, which the paint draws before it.
		this.panelTop = this.topY + GameState.bodyFont.getHeight() - GameState.overlay.getFrameHeight(0) / 3;
		x += this.iconWidth + this.columnGap;
		this.iconPositions[1][0] = x;
		this.iconPositions[1][1] = y;
		this.labelPositions[1][0] = x + this.iconWidth / 2;
		this.labelPositions[1][1] = y + this.icons[1].getHeight() + GameState.bodyFont.getHeight() / 2 + 5;
		x += this.iconWidth + this.columnGap;
		this.iconPositions[2][0] = x;
		this.iconPositions[2][1] = y;
		this.labelPositions[2][0] = x + this.iconWidth / 2;
		this.labelPositions[2][1] = y + this.icons[2].getHeight() + GameState.bodyFont.getHeight() / 2 + 5;
		// second row, shifted up by a third of an icon
		x = this.columnGap + (Device.getWidth() - this.columnGap * 3 - this.iconWidth * 3) / 2;
		// The row step is one icon, one row gap and one body line.
		y += this.iconHeight + this.rowGap + GameState.bodyFont.getHeight();
		// The arrows are centred on the second row's y before the icons are raised.
		this.arrowY = y - GameState.rightArrow.getHeight() / 2;
		this.iconPositions[3][0] = x;
		// Second-row icons and labels are raised by a third of an icon height.
		this.iconPositions[3][1] = y - this.iconHeight / 3;
		this.labelPositions[3][0] = x + this.iconWidth / 2;
		this.labelPositions[3][1] = y + this.icons[3].getHeight() + GameState.bodyFont.getHeight() / 2 - this.iconHeight / 3 + 5;
		x += this.iconWidth + this.columnGap;
		this.iconPositions[4][0] = x;
		this.iconPositions[4][1] = y - this.iconHeight / 3;
		this.labelPositions[4][0] = x + this.iconWidth / 2;
		this.labelPositions[4][1] = y + this.icons[4].getHeight() + GameState.bodyFont.getHeight() / 2 - this.iconHeight / 3 + 5;
		x += this.iconWidth + this.columnGap;
		this.iconPositions[5][0] = x;
		this.iconPositions[5][1] = y - this.iconHeight / 3;
		this.labelPositions[5][0] = x + this.iconWidth / 2;
		this.labelPositions[5][1] = y + this.icons[5].getHeight() + GameState.bodyFont.getHeight() / 2 - this.iconHeight / 3 + 5;
		this.margin = 5;
		// Width 240 with margin 5 gives 230.
		this.contentWidth = Device.getWidth() - (this.margin << 1);
		// The text area is inset by a quarter of the overlay width on each side, so it stays
		// centred in the content width.
		this.textX = this.margin + GameState.overlay.getWidth() / 4;
		this.textWidth = this.contentWidth - GameState.overlay.getWidth() / 2;
		// One info block is four heading-font lines tall.
		this.lineSpacing = GameState.headingFont.getHeight() << 2;
		this.halfLineHeight = GameState.bodyFont.getHeight() / 2;

		// Copies each item from the current mode's arrays; with any other mode the entries keep
		// their earlier values. Names wrap in hintFont and values in buttonFont, 5 pixels narrower
		// than textWidth.
		for (int item = 0; item < this.itemCount; ++item)
		{
			if (GameState.gameMode == 0)
			{
				this.names[item] = this.firstModeNames[item];
				this.values[item] = this.firstModeValues[item];
			}
			else if (GameState.gameMode == 1)
			{
				this.names[item] = this.secondModeNames[item];
				this.values[item] = this.secondModeValues[item];
			}
			else if (GameState.gameMode == 2)
			{
				this.names[item] = this.thirdModeNames[item];
				this.values[item] = this.thirdModeValues[item];
			}

			switch (item)
			{
				case 0:
					this.firstNameLines = (MenuItem.wrapText(this.names[item], GameState.hintFont, this.textWidth - 5));
					this.firstValueLines = (MenuItem.wrapText(this.values[item], GameState.buttonFont, this.textWidth - 5));
					break;
				case 1:
					this.secondNameLines = (MenuItem.wrapText(this.names[item], GameState.hintFont, this.textWidth - 5));
					this.secondValueLines = (MenuItem.wrapText(this.values[item], GameState.buttonFont, this.textWidth - 5));
					break;
				case 2:
					this.thirdNameLines = (MenuItem.wrapText(this.names[item], GameState.hintFont, this.textWidth - 5));
					this.thirdValueLines = (MenuItem.wrapText(this.values[item], GameState.buttonFont, this.textWidth - 5));
					break;
				case 3:
					this.fourthNameLines = (MenuItem.wrapText(this.names[item], GameState.hintFont, this.textWidth - 5));
					this.fourthValueLines = (MenuItem.wrapText(this.values[item], GameState.buttonFont, this.textWidth - 5));
					break;
				case 4:
					this.fifthNameLines = (MenuItem.wrapText(this.names[item], GameState.hintFont, this.textWidth - 5));
					this.fifthValueLines = (MenuItem.wrapText(this.values[item], GameState.buttonFont, this.textWidth - 5));
					break;
				case 5:
					this.sixthNameLines = (MenuItem.wrapText(this.names[item], GameState.hintFont, this.textWidth - 5));
					this.sixthValueLines = (MenuItem.wrapText(this.values[item], GameState.buttonFont, this.textWidth - 5));
			}
		}

		// Icon 0's height stands in for all icons when placing the info block below the second
		// row.
		this.infoY = this.iconPositions[5][1] + this.icons[0].getHeight() + this.columnGap + GameState.bodyFont.getHeight() / 2 + 15;
		this.bottomY = this.infoY + this.lineSpacing + this.columnGap;
		// The first bottomY only feeds panelHeight: infoY 300, lineSpacing 64 and gap 55 give 419,
		// and panelTop 60 gives height 344; bottomY is then set to 364 less half a hint line.
		this.panelHeight = this.bottomY - this.panelTop - 15;
		this.bottomY = this.infoY + this.lineSpacing - GameState.hintFont.getHeight() / 2;
		// The left arrow sits twice the margin plus its own width from the left edge; the right
		// arrow ends at the content width.
		this.leftArrowX = (this.margin << 1) + GameState.leftArrow.getWidth();
		this.rightArrowX = this.contentWidth - GameState.rightArrow.getWidth();

		this.hintText = Device.getString(70);
		// The wrap width leaves room for "ss" in the headingFont font at the right edge.
		this.hintLines = MenuItem.wrapText(this.hintText, GameState.hintFont, this.contentWidth - this.textX - GameState.headingFont.stringWidth("ss"));

		this.noteText = Device.getString(71);
		// The note wraps to the same width as the hint.
		this.noteLines = MenuItem.wrapText(this.noteText, GameState.hintFont, this.contentWidth - this.textX - GameState.headingFont.stringWidth("ss"));
	}


	final void resetPress()
	{
		// Clears the pressed key and its elapsed time together.
		this.pressedKey = -1;
		this.elapsed = 0;
	}


	/**
	 * Adds amount, or subtracts it when gain is false: score 100 with addScore(30, false) gives 70
	 * and the text "70". GameState.dayBonusCoins is overwritten with score, not added to, so an
	 * earlier increase that is not in score, such as MenuScreen's bonus, is lost.
	 */
	public static void addScore(int amount, boolean gain)
	{
		if (!gain)
		{
			amount = -amount;
		}

		// scoreText and GameState.dayBonusCoins are refreshed together so both always follow score.
		score += amount;
		scoreText = "" + score;
		GameState.dayBonusCoins = score;
	}
}
