import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Mode 1 ("swap"): two neighbouring tiles are swapped to line up three or more of a kind. Cleared
 * tiles fly to the character, the tiles above fall and the board refills. A swap that lines up
 * nothing is undone. The round lasts 60 seconds.
 */
public final class BlockGameScreen {

	private int keyFlags;

	private static int screenWidth = Device.getWidth();

	private static int screenHeight = Device.getHeight();

	private static int rows = 8;

	private static int cols = 8;

	public static int offsetX;

	public static int offsetY;

	public static int cellSize;

	public static int gameState;

	public static boolean roundOver = false;

	public static int previousRank;

	// Board cells: 0-4 are tile types, 5 is an empty cell, 106 the wave tile, 107 the sweeper tile.
	private static int[][] board;

	// Pixels each tile still has to fall before it rests in its cell.
	private static int[][] fallY;

	private static boolean[][] matched;

	private static final int TYPE_COUNT = 5;

	private static final int EMPTY = 5;

	private static final int WAVE_TILE = 106;

	private static final int SWEEPER_TILE = 107;

	private static final int POINTS_PER_TILE = 10;

	// Play steps inside gameState 3.
	private static final int IDLE = 0;

	private static final int SWAPPING = 1;

	private static final int SWAPPING_BACK = 2;

	private static final int FALLING = 3;

	private static final int SWAP_TIME = 150;

	private int step;

	private int swapTimer;

	private int swapRowA;

	private int swapColA;

	private int swapRowB;

	private int swapColB;

	private int cursorRow;

	private int cursorCol;

	private boolean selected;

	private int selectedRow;

	private int selectedCol;

	private static boolean gravityPending;

	private static Random random = new Random();

	public int experience;

	public int score;

	private int level = 1;

	private int levelThreshold = 100;

	private int thresholdStep = 10;

	private int roundExperience;

	private int comboCount;

	private int clearedInStep;

	private int matchCount;

	private String levelWord;

	private String levelLabel;

	private boolean levelUpShown;

	private boolean comboShown;

	private int comboValue;

	private boolean chainShown;

	private int chainCount;

	private int timeLeft;

	private int secondTimer;

	private boolean ended;

	private int curtainY;

	private int idleTime;

	private boolean lowTimeWarned;

	private int frameDelta;

	private boolean doubleScore;

	private int doubleScoreTime;

	private boolean doubleExp;

	private int doubleExpTime;

	private boolean freezeAvailable;

	private boolean frozen;

	private int freezeTime;

	private boolean waveEarned;

	private boolean waveActive;

	private int waveTime;

	private int waveZapTimer;

	private int wavePlayTime;

	private boolean sweeperEarned;

	private boolean sweepActive;

	private int sweepRow;

	private int sweepX;

	private int sweepCol;

	private int[] hintMove;

	private int hintBlink;

	private Sprite2[] tileSprites = new Sprite2[TYPE_COUNT];

	private static SpriteData[] tileData = new SpriteData[TYPE_COUNT];

	private Sprite2 waveTileSprite;

	private static SpriteData waveTileData;

	private Sprite2 sweeperTileSprite;

	private static SpriteData sweeperTileData;

	private static SpriteData zapData;

	private static SpriteData sparkData;

	private static SpriteData popData;

	private static SpriteData burstData;

	private Sprite2 freezeOverlay;

	private Sprite2 scorePanel;

	private Sprite2 timerPanel;

	private Sprite2 timeBarFill;

	private Sprite2 timeBarOverlay;

	private int scorePanelX;

	private int scorePanelY;

	private int timerPanelX;

	private int timerPanelY;

	private int timeBarX;

	private int timeBarY;

	private int timeBarWidth;

	private int timeBarHeight;

	private int bannerY;

	// Flights of cleared tiles to the character: long curved ones for matches, short straight
	// ones for tiles taken by a power-up.
	private static Vector movers = new Vector();

	// Finished effects hand their cells here; update() removes those tiles.
	private static Vector removedCells = new Vector();

	private static Vector particles = new Vector();

	private static Vector zaps = new Vector();

	private static Vector sparks = new Vector();

	private static Vector pops = new Vector();

	/**
	 * 1 loads the sprites, lays out the board, restores the "swap" progress and fills the board;
	 * 2 starts the intro.
	 */
	public final void setScreen(int state) {
		if (state == 1) {
			levelWord = Device.getString(85);
			roundOver = false;
			GameState.modalOpen = true;
			for (int type = 0; type < TYPE_COUNT; type++) {
				tileData[type] = ImageLoader.load(983065 + type, true);
				tileSprites[type] = new Sprite2(tileData[type]);
			}
			if (GameState.bonusUnlockedA) {
				freezeOverlay = new Sprite2(1310740);
			}
			if (GameState.bonusUnlockedE) {
				waveTileData = ImageLoader.load(1245204, true);
				waveTileSprite = new Sprite2(waveTileData);
				zapData = ImageLoader.load(1245202, true);
			}
			if (GameState.bonusUnlockedF) {
				sweeperTileData = ImageLoader.load(1310735, true);
				sweeperTileSprite = new Sprite2(sweeperTileData);
				sparkData = ImageLoader.load(1114140, true);
			}
			popData = ImageLoader.load(1114149, true);
			burstData = ImageLoader.load(1114142, true);
			// Cells are treated as square: the tile width is used in both directions.
			cellSize = tileSprites[0].getWidth();
			scorePanel = new Sprite2(1114163);
			scorePanelX = screenWidth - scorePanel.getWidth();
			scorePanelY = 2;
			timerPanel = new Sprite2(1114165);
			timeBarOverlay = new Sprite2(1114162);
			timeBarFill = new Sprite2(1245185);
			timerPanelX = (screenWidth - timerPanel.getFrame(1).width) / 2;
			timeBarX = timerPanelX + timerPanel.getFrame(0).x;
			timeBarWidth = timerPanel.getFrame(0).width;
			timeBarHeight = timerPanel.getFrame(0).height;
			timerPanelY = 3 + timerPanel.getFrame(1).height + 3;
			timeBarY = timerPanelY + timerPanel.getFrame(0).y;
			bannerY = timerPanelY + timerPanel.getFrame(2).y + timerPanel.getFrame(2).height + GameState.headingFont.getHeight();
			SoccerGame.barY = 3;
			offsetY = timerPanelY + timerPanel.getFrame(1).height;
			// Half a cell of margin on each side; the rows fill the space between the timer panel
			// and the character.
			cols = (screenWidth - cellSize) / cellSize;
			rows = (screenHeight - (offsetY + SceneManager.bottomMargin)) / cellSize;
			offsetX = (screenWidth - cols * cellSize) / 2;
			board = new int[rows][cols];
			fallY = new int[rows][cols];
			matched = new boolean[rows][cols];
			SoccerGame.scene.setPosition(screenWidth / 2, screenHeight - SceneManager.bottomMargin);
			SoccerGame.scene.setState(0);
			cursorRow = rows / 2;
			cursorCol = cols / 2;
			selected = false;
			step = IDLE;
			timeLeft = 60;
			SoccerGame.timeLeft = timeLeft;
			secondTimer = 0;
			ended = false;
			curtainY = screenHeight;
			level = GameState.swapStage;
			experience = GameState.swapXp;
			levelThreshold = GameState.swapMax;
			thresholdStep = GameState.swapStep;
			previousRank = GameState.ranksMode1[1];
			SoccerGame.updateXpBar(frameDelta, experience, level * levelThreshold);
			levelLabel = new StringBuffer().append(levelWord).append(" ").append(level).toString();
			score = 0;
			roundExperience = 0;
			comboCount = 0;
			matchCount = 0;
			doubleScore = false;
			doubleExp = false;
			freezeAvailable = GameState.bonusUnlockedA;
			frozen = false;
			waveEarned = false;
			waveActive = false;
			wavePlayTime = 0;
			sweeperEarned = false;
			sweepActive = false;
			hintMove = null;
			idleTime = 0;
			lowTimeWarned = false;
			fillBoard();
			return;
		}
		if (state == 2) {
			gameState = 8;
		}
	}

	/**
	 * Fills the board at random without ready-made lines, and again until a swap is possible.
	 */
	private static void fillBoard() {
		// Each cell is drawn again until it ends no run of three to its left or above, the only
		// cells filled so far. With 5 types at most 2 are ruled out, so the draw always ends.
		do {
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					int type;
					do {
						type = random.nextInt(TYPE_COUNT);
					} while ((col > 1 && board[row][col - 1] == type && board[row][col - 2] == type)
							|| (row > 1 && board[row - 1][col] == type && board[row - 2][col] == type));
					// Fall distances are reset, so a refilled board appears without falling.
					board[row][col] = type;
					fallY[row][col] = 0;
				}
			}
		} while (findMove() == null);
	}

	public final void update(int delta) {
		frameDelta = delta;
		previousRank = GameState.ranksMode1[1];
		if (gameState == 8) {
			gameState = 9;
		} else if (gameState == 9) {
			if (!SoccerGame.gaugeDone) {
				SoccerGame.updateGauge(delta);
			} else {
				SoccerGame.gaugeBase.setFrame(0);
				SoccerGame.gaugeDone = false;
				gameState = 3;
				if (GameState.bonusUnlockedB) {
					Device.vibrate(500);
					doubleScore = true;
					doubleScoreTime = 0;
				}
				if (GameState.bonusUnlockedC) {
					Device.vibrate(500);
					doubleExp = true;
					doubleExpTime = 0;
				}
			}
		} else if (gameState == 3) {
			tick(delta);
			updatePowerUps(delta);
			// Keys are ignored after time is up and while a power-up runs.
			if (timeLeft > 0 && !waveActive && !sweepActive) {
				handleInput();
			}
			updateBoard(delta);
		}
		// Effects run in every state, so flights still land during the intro and after the end.
		updateEffects(delta);
		checkLevel();
		SoccerGame.updateXpBar(delta, experience, level * levelThreshold);
		// Progress is stored every frame, so leaving the screen at any moment keeps it.
		GameState.swapStage = level;
		GameState.swapXp = experience;
		GameState.swapMax = levelThreshold;
		GameState.swapStep = thresholdStep;
		// A key press acts for exactly one update.
		keyFlags = 0;
	}

	/**
	 * The clock: one second per 1000 ms while nothing freezes it. At 0 the round ends once the
	 * board has settled and no tile is in flight.
	 */
	private void tick(int delta) {
		if (frozen) {
			freezeTime += delta;
			if (freezeTime > 15000) {
				frozen = false;
			}
		}
		if (doubleScore && (doubleScoreTime += delta) > 30000) {
			doubleScore = false;
		}
		if (doubleExp && (doubleExpTime += delta) > 30000) {
			doubleExp = false;
		}
		// Key 1 ends the clock at once, but the round still waits for the board to rest.
		if (SoccerGame.key1Pressed) {
			SoccerGame.key1Pressed = false;
			timeLeft = 0;
		}
		if (!frozen && !waveActive && !sweepActive && !SoccerGame.starPressed && timeLeft > 0) {
			secondTimer += delta;
			timeBarFill.advance(delta);
			timeBarOverlay.advance(delta);
			// Time above 1000 ms is dropped, so each second lasts somewhat longer than 1000 ms.
			if (secondTimer > 1000) {
				secondTimer = 0;
				timeLeft--;
				// Vibrates as the clock shows 4, 3 and 2.
				if (timeLeft < 5 && timeLeft > 1) {
					Device.vibrate(200);
				}
			}
		}
		// The round ends only once the board rests, no power-up runs and no effect still holds a
		// cell, so every pending tile is paid before the result is taken.
		if (timeLeft <= 0 && !ended && step == IDLE && !gravityPending && !waveActive && !sweepActive && movers.size() == 0
				&& removedCells.size() == 0 && zaps.size() == 0 && sparks.size() == 0) {
			ended = true;
			timeLeft = 0;
			roundOver = true;
			GameState.roundFinished = true;
			SoccerGame.resultScore = score;
			SoccerGame.resultLevel = level;
			SoccerGame.resultXpBonus = roundExperience;
			SoccerGame.scene.setState(1);
		}
		// The warning waits until the character is in state 0. Until then it is retried every
		// frame.
		if (timeLeft <= 10 && !lowTimeWarned && SoccerGame.scene.state == 0) {
			lowTimeWarned = true;
			SoccerGame.scene.setState(4);
		}
		SoccerGame.timeLeft = timeLeft;
	}

	/**
	 * Freeze at under 10 seconds, the wave's zaps and the sweeper's run along its row.
	 */
	private void updatePowerUps(int delta) {
		// Fires once per round, on the first frame with 1 to 9 seconds left.
		if (freezeAvailable && timeLeft < 10 && timeLeft > 0) {
			freezeAvailable = false;
			frozen = true;
			freezeTime = 0;
			Device.vibrate(500);
		}
		if (GameState.bonusUnlockedE && !waveEarned && !waveActive) {
			wavePlayTime += delta;
			// Earned after 16 seconds of play or 7 lines.
			if (wavePlayTime > 16000 || matchCount >= 7) {
				// Both counters restart only when the tile is earned. The tile itself appears at
				// the next refill.
				waveEarned = true;
				wavePlayTime = 0;
				matchCount = 0;
			}
		}
		if (waveActive) {
			waveTime += delta;
			waveZapTimer += delta;
			// One zap every 200 ms during the first 4 s, so about 20 at most. The wave ends once
			// the last zap has played.
			if (waveZapTimer > 200 && waveTime < 4000) {
				waveZapTimer = 0;
				zapRandomTile();
			}
			if (waveTime >= 4000 && zaps.size() == 0) {
				waveActive = false;
			}
		}
		if (sweepActive) {
			// One cell per 60 ms: a 30 ms frame with 24-pixel cells moves 12 pixels.
			sweepX += delta * cellSize / 60;
			// A spark is left on every cell that the sweeper's front passes.
			while (sweepCol < cols && sweepX >= sweepCol * cellSize + cellSize / 2) {
				// Only ordinary tiles get a spark; empty and power-up cells are passed over.
				if (board[sweepRow][sweepCol] < TYPE_COUNT) {
					Sprite spark = new Sprite(offsetX + sweepCol * cellSize, offsetY + sweepRow * cellSize, new Sprite2(sparkData), 3);
					sparks.addElement(spark);
				}
				sweepCol++;
			}
			// The sweep ends when its front is past the last column and every spark has played.
			if (sweepCol >= cols && sparks.size() == 0) {
				sweepActive = false;
			}
		}
	}

	private void zapRandomTile() {
		// Up to 20 random picks are tried. If none fits, there is no zap this time.
		for (int attempt = 0; attempt < 20; attempt++) {
			int row = random.nextInt(rows);
			int col = random.nextInt(cols);
			// Only resting ordinary tiles not already under a zap are picked.
			if (board[row][col] < TYPE_COUNT && fallY[row][col] == 0 && !isZapped(row, col)) {
				Sprite zap = new Sprite(offsetX + col * cellSize, offsetY + row * cellSize, new Sprite2(zapData), 2);
				zaps.addElement(zap);
				return;
			}
		}
	}

	private static boolean isZapped(int row, int col) {
		for (int i = 0; i < zaps.size(); i++) {
			Sprite zap = (Sprite) zaps.elementAt(i);
			// Zaps are matched to cells by their pixel corner, the position they were created at.
			if (zap.x == offsetX + col * cellSize && zap.y == offsetY + row * cellSize) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A direction moves the cursor, or swaps the picked tile with its neighbour once the board has
	 * settled; 5 picks the tile under the cursor or puts it back.
	 */
	private void handleInput() {
		if (keyFlags == 0) {
			idleTime += frameDelta;
			if (idleTime > 8000 && SoccerGame.scene.state == 0) {
				SoccerGame.scene.setState(4);
				idleTime = 0;
			}
			// The hint needs bonusAwarded and 3 s without a key. It is searched once and kept
			// until a key is pressed or tiles fall.
			if (GameState.bonusAwarded && idleTime > 3000 && hintMove == null && step == IDLE) {
				hintMove = findMove();
			}
			return;
		}
		idleTime = 0;
		hintMove = null;
		int dRow = 0;
		int dCol = 0;
		// Only one direction acts per frame: left wins over right, right over up, up over down.
		if ((keyFlags & 1) != 0) {
			dCol = -1;
		} else if ((keyFlags & 2) != 0) {
			dCol = 1;
		} else if ((keyFlags & 4) != 0) {
			dRow = -1;
		} else if ((keyFlags & 8) != 0) {
			dRow = 1;
		}
		if (dRow != 0 || dCol != 0) {
			if (selected) {
				// A swap waits until the board has settled.
				if (step != IDLE) {
					return;
				}
				int row = selectedRow + dRow;
				int col = selectedCol + dCol;
				// The pick is dropped even when the neighbour is off the board; swaps never wrap.
				selected = false;
				if (row >= 0 && row < rows && col >= 0 && col < cols) {
					cursorRow = row;
					cursorCol = col;
					startSwap(selectedRow, selectedCol, row, col);
				}
			} else {
				// The cursor wraps to the opposite edge.
				cursorRow = (cursorRow + dRow + rows) % rows;
				cursorCol = (cursorCol + dCol + cols) % cols;
			}
		} else if ((keyFlags & 0x10) != 0) {
			// Pressing 5 on the picked tile drops the pick; on another tile it moves the pick
			// there.
			if (selected && selectedRow == cursorRow && selectedCol == cursorCol) {
				selected = false;
			} else {
				selected = true;
				selectedRow = cursorRow;
				selectedCol = cursorCol;
			}
		}
	}

	private void startSwap(int rowA, int colA, int rowB, int colB) {
		swapRowA = rowA;
		swapColA = colA;
		swapRowB = rowB;
		swapColB = colB;
		swapTimer = 0;
		step = SWAPPING;
	}

	private static void swapCells(int rowA, int colA, int rowB, int colB) {
		int type = board[rowA][colA];
		board[rowA][colA] = board[rowB][colB];
		board[rowB][colB] = type;
	}

	/**
	 * Runs the swap, the undo of a swap that lines up nothing, the falling tiles and the
	 * cascades of new lines they make.
	 */
	private void updateBoard(int delta) {
		if (step == SWAPPING) {
			swapTimer += delta;
			if (swapTimer < SWAP_TIME) {
				return;
			}
			swapCells(swapRowA, swapColA, swapRowB, swapColB);
			// The non-short-circuit | checks both cells, so swapping two power-up tiles starts
			// both.
			boolean special = triggerSpecial(swapRowA, swapColA) | triggerSpecial(swapRowB, swapColB);
			if (findMatches() > 0) {
				comboCount = 1;
				clearMatches();
			} else if (special) {
				step = IDLE;
			} else {
				swapTimer = 0;
				step = SWAPPING_BACK;
			}
			return;
		}
		if (step == SWAPPING_BACK) {
			swapTimer += delta;
			if (swapTimer < SWAP_TIME) {
				return;
			}
			swapCells(swapRowA, swapColA, swapRowB, swapColB);
			pops.addElement(new Sprite(offsetX + swapColA * cellSize, offsetY + swapRowA * cellSize, new Sprite2(popData), 4));
			pops.addElement(new Sprite(offsetX + swapColB * cellSize, offsetY + swapRowB * cellSize, new Sprite2(popData), 4));
			step = IDLE;
			return;
		}
		// Tiles taken by finished zaps and sparks leave their cells now.
		while (removedCells.size() > 0) {
			int[] cell = (int[]) removedCells.elementAt(0);
			removedCells.removeElementAt(0);
			int type = board[cell[0]][cell[1]];
			// Cells already emptied, for instance by a line before the effect finished, are
			// skipped.
			if (type < TYPE_COUNT || type == WAVE_TILE || type == SWEEPER_TILE) {
				launchTile(cell[0], cell[1], true);
				board[cell[0]][cell[1]] = EMPTY;
				// Power-up tiles pay nothing when taken.
				if (type < TYPE_COUNT) {
					// Tiles taken by a power-up pay double.
					addScore(1, 2);
				}
				gravityPending = true;
			}
		}
		if (gravityPending) {
			gravityPending = false;
			dropTiles();
			step = FALLING;
		}
		if (step == FALLING) {
			boolean moving = false;
			// At least one pixel per frame, so a fall always ends even with very short frames.
			int fall = delta * cellSize / 60;
			if (fall < 1) {
				fall = 1;
			}
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					if (fallY[row][col] > 0) {
						fallY[row][col] -= fall;
						if (fallY[row][col] < 0) {
							fallY[row][col] = 0;
						}
						moving = true;
					}
				}
			}
			if (moving) {
				return;
			}
			// New lines are looked for only once every tile rests.
			if (findMatches() > 0) {
				// Every further line made by falling tiles raises the combo.
				comboCount++;
				// After a fall started by a power-up the count starts from 0. Its first line
				// therefore counts as combo 1 and shows no banner.
				if (comboCount > 1) {
					comboShown = true;
					comboValue = comboCount;
					SoccerGame.comboBanner.setFrame(0);
				}
				clearMatches();
				// The sweeper tile is earned from the third line of one chain onwards.
				if (comboCount > 2 && GameState.bonusUnlockedF) {
					sweeperEarned = true;
				}
				return;
			}
			comboCount = 0;
			step = IDLE;
			// A board with no swap left is filled anew.
			if (findMove() == null) {
				fillBoard();
			}
		}
	}

	/**
	 * Starts the power-up of a special tile that took part in a swap; the tile itself is used up.
	 */
	private boolean triggerSpecial(int row, int col) {
		if (board[row][col] == WAVE_TILE) {
			// The used-up tile's cell is emptied and filled by the next fall.
			board[row][col] = EMPTY;
			gravityPending = true;
			waveActive = true;
			waveTime = 0;
			waveZapTimer = 0;
			Device.vibrate(200);
			return true;
		}
		if (board[row][col] == SWEEPER_TILE) {
			board[row][col] = EMPTY;
			gravityPending = true;
			sweepActive = true;
			// The sweep runs along the row where the tile stands after the swap, starting from the
			// left edge.
			sweepRow = row;
			sweepX = 0;
			sweepCol = 0;
			Device.vibrate(200);
			return true;
		}
		return false;
	}

	/**
	 * Marks every horizontal and vertical line of three or more tiles of one type and returns the
	 * number of marked cells.
	 */
	private int findMatches() {
		int count = 0;
		int lines = 0;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				matched[row][col] = false;
			}
		}
		for (int row = 0; row < rows; row++) {
			int col = 0;
			while (col < cols) {
				int end = col + 1;
				while (end < cols && board[row][end] == board[row][col]) {
					end++;
				}
				// Runs of empty cells or power-up tiles never count, whatever their length.
				if (board[row][col] < TYPE_COUNT && end - col >= 3) {
					lines++;
					for (int i = col; i < end; i++) {
						matched[row][i] = true;
					}
				}
				col = end;
			}
		}
		for (int col = 0; col < cols; col++) {
			int row = 0;
			while (row < rows) {
				int end = row + 1;
				while (end < rows && board[end][col] == board[row][col]) {
					end++;
				}
				if (board[row][col] < TYPE_COUNT && end - row >= 3) {
					lines++;
					for (int i = row; i < end; i++) {
						matched[i][col] = true;
					}
				}
				row = end;
			}
		}
		// Cells are counted once, so a row line and a column line sharing a corner make 2 lines
		// but 5 cells.
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				if (matched[row][col]) {
					count++;
				}
			}
		}
		matchCount += lines;
		return count;
	}

	/**
	 * The marked tiles fly to the character, are paid out and leave gaps that the tiles above
	 * fall into.
	 */
	private void clearMatches() {
		int count = 0;
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				if (matched[row][col]) {
					matched[row][col] = false;
					launchTile(row, col, false);
					particles.addElement(new Sprite(offsetX + col * cellSize, offsetY + row * cellSize, new Sprite2(burstData), 12));
					board[row][col] = EMPTY;
					count++;
				}
			}
		}
		addScore(count, comboCount);
		if (count >= 5) {
			chainShown = true;
			chainCount = count;
			SoccerGame.chainBanner.setFrame(0);
		}
		SoccerGame.scene.setState(1);
		dropTiles();
		step = FALLING;
	}

	private static void launchTile(int row, int col, boolean shortRange) {
		int type = board[row][col];
		SpriteData data;
		if (type == WAVE_TILE) {
			data = waveTileData;
		} else if (type == SWEEPER_TILE) {
			data = sweeperTileData;
		} else {
			data = tileData[type];
		}
		SceneManager avatar = SoccerGame.scene;
		// Flights use board-relative positions, so the target subtracts the board offset.
		int targetX = avatar.offsetX + avatar.sprites[2].getFrame(0).x - offsetX;
		int targetY = avatar.offsetY + avatar.sprites[2].getFrame(0).y - offsetY;
		movers.addElement(new SpriteMover(col * cellSize, row * cellSize, targetX, targetY, new Sprite2(data), shortRange));
	}

	/**
	 * Lets every tile fall onto the tile below it and refills each column from the top; a pending
	 * power-up tile takes the place of one new tile.
	 */
	private void dropTiles() {
		hintMove = null;
		for (int col = 0; col < cols; col++) {
			int target = rows - 1;
			for (int row = rows - 1; row >= 0; row--) {
				if (board[row][col] != EMPTY) {
					if (target != row) {
						board[target][col] = board[row][col];
						// Fall distances add up, so a tile still falling keeps what is left and
						// falls the new rows too. Two rows down with 24-pixel cells adds 48
						// pixels.
						fallY[target][col] = fallY[row][col] + (target - row) * cellSize;
						board[row][col] = EMPTY;
						fallY[row][col] = 0;
					}
					target--;
				}
			}
			// gap is the number of emptied cells at the top. Every new tile starts that many cells
			// higher, so the column falls as one block. With three cleared cells and 24-pixel
			// cells, each new tile starts 72 pixels up.
			int gap = target + 1;
			for (int row = target; row >= 0; row--) {
				int type = random.nextInt(TYPE_COUNT);
				// At most one power-up tile is placed per earning, in the first refilled cell
				// reached. The wave comes before the sweeper.
				if (waveEarned) {
					waveEarned = false;
					type = WAVE_TILE;
				} else if (sweeperEarned) {
					sweeperEarned = false;
					type = SWEEPER_TILE;
				}
				board[row][col] = type;
				fallY[row][col] = gap * cellSize;
			}
		}
	}

	/**
	 * Returns a swap {row, col, row2, col2} that lines up three, or null. A power-up tile can
	 * always be swapped.
	 */
	private static int[] findMove() {
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				// Any power-up tile counts as a move. It is paired with its right neighbour, or
				// with its left one in the last column.
				if (board[row][col] >= TYPE_COUNT && board[row][col] != EMPTY) {
					return new int[] { row, col, row, col < cols - 1 ? col + 1 : col - 1 };
				}
				// Only right and down swaps are tried; left and up are the same swaps seen from
				// the neighbour.
				if (col < cols - 1 && makesLine(row, col, row, col + 1)) {
					return new int[] { row, col, row, col + 1 };
				}
				if (row < rows - 1 && makesLine(row, col, row + 1, col)) {
					return new int[] { row, col, row + 1, col };
				}
			}
		}
		return null;
	}

	private static boolean makesLine(int rowA, int colA, int rowB, int colB) {
		// The board is swapped back before returning, so the test leaves it unchanged.
		swapCells(rowA, colA, rowB, colB);
		boolean line = lineAt(rowA, colA) || lineAt(rowB, colB);
		swapCells(rowA, colA, rowB, colB);
		return line;
	}

	private static boolean lineAt(int row, int col) {
		int type = board[row][col];
		// Empty cells and power-up tiles never form lines.
		if (type >= TYPE_COUNT) {
			return false;
		}
		int count = 1;
		for (int i = col - 1; i >= 0 && board[row][i] == type; i--) {
			count++;
		}
		for (int i = col + 1; i < cols && board[row][i] == type; i++) {
			count++;
		}
		if (count >= 3) {
			return true;
		}
		count = 1;
		for (int i = row - 1; i >= 0 && board[i][col] == type; i--) {
			count++;
		}
		for (int i = row + 1; i < rows && board[i][col] == type; i++) {
			count++;
		}
		return count >= 3;
	}

	/**
	 * Each tile pays POINTS_PER_TILE x level x combo points and one experience point. Under
	 * double score or double experience the second half is handed to the frame, which adds it
	 * once its icon has played.
	 */
	private void addScore(int count, int combo) {
		// 3 tiles at level 2 in combo 1 pay 3 x 10 x 2 x 1 = 60.
		int points = count * POINTS_PER_TILE * level * combo;
		score += points;
		if (doubleScore && points > 0) {
			SoccerGame.extraPoints += points;
		}
		experience += count;
		roundExperience += count;
		if (doubleExp && count > 0) {
			SoccerGame.boostPoints += count;
			// The round total counts both halves at once. Experience gets its second half only
			// through the frame.
			roundExperience += count;
		}
	}

	/**
	 * Level up once the progress passes level x threshold; the surplus carries over. The
	 * threshold grows by the step, and the step by 10, whenever the level reaches the step.
	 */
	private void checkLevel() {
		// Only one level is gained per frame. Level 3 with threshold 100 needs more than 300; 305
		// leaves 5 and moves to level 4.
		int threshold = level * levelThreshold;
		if (experience > threshold) {
			experience -= threshold;
			// At level 999 the experience is still spent, but the level stays.
			if (level < 999) {
				level++;
			}
			levelUpShown = true;
			if (level == 15) {
				SoccerGame.levelFifteenReached = true;
			}
			SoccerGame.levelUpBanner.setFrame(0);
			levelLabel = new StringBuffer().append(levelWord).append(" ").append(level).toString();
		}
		// At step 10, reaching level 10 adds 10 to the threshold and sets the step to 20, so each
		// step is passed only once.
		if (level >= thresholdStep) {
			levelThreshold += thresholdStep;
			thresholdStep += 10;
		}
	}

	/**
	 * Effects and flights are walked from the end because a finished one removes itself.
	 */
	private static void updateEffects(int delta) {
		for (int i = particles.size() - 1; i >= 0; i--) {
			((Sprite) particles.elementAt(i)).update(delta);
		}
		for (int i = pops.size() - 1; i >= 0; i--) {
			((Sprite) pops.elementAt(i)).update(delta);
		}
		for (int i = zaps.size() - 1; i >= 0; i--) {
			((Sprite) zaps.elementAt(i)).update(delta);
		}
		for (int i = sparks.size() - 1; i >= 0; i--) {
			((Sprite) sparks.elementAt(i)).update(delta);
		}
		// The character is in state 2 while any tile is in flight. The last landing sets state 3.
		if (movers.size() > 0) {
			SoccerGame.scene.setState(2);
		}
		for (int i = movers.size() - 1; i >= 0; i--) {
			((SpriteMover) movers.elementAt(i)).update(delta);
		}
	}

	public final void paint(Graphics graphics) {
		int digitWidth = SoccerGame.digitSprite.getFrame(0).width;
		scorePanel.draw(graphics, scorePanelX, scorePanelY);
		int scoreX = scorePanelX + scorePanel.getFrame(0).x;
		int scoreY = scorePanelY + scorePanel.getFrame(0).y;
		SoccerGame.drawNumber(graphics, SoccerGame.digitSprite, score,
				scoreX + (scorePanel.getFrame(0).width - digitWidth * digits(score)) / 2, scoreY, 0);
		timerPanel.setFrame(frozen ? 1 : 0);
		timerPanel.draw(graphics, timerPanelX, timerPanelY);
		SoccerGame.drawXpBar(graphics);
		// A 120-pixel bar with 45 seconds left shows 90 pixels.
		int barClip = timeBarWidth * timeLeft / 60;
		if (!frozen) {
			graphics.setClip(timeBarX, timeBarY, barClip, timeBarHeight);
			timeBarFill.draw(graphics, timeBarX, timeBarY);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			timeBarOverlay.draw(graphics, timerPanelX, timerPanelY);
			SoccerGame.barEffect.draw(graphics, timeBarX + barClip - SoccerGame.barEffect.getWidth(), timeBarY);
		}
		if (gameState == 3 && (doubleExp || SoccerGame.boostPoints > 0)) {
			SoccerGame.drawBoostFlash(graphics);
			SoccerGame.drawBoostIcon(graphics, timerPanelX, timerPanelY);
		}
		if (gameState == 3 && (doubleScore || SoccerGame.extraPoints > 0)) {
			SoccerGame.drawExtraFlash(graphics, scorePanelX, scorePanelY);
			SoccerGame.drawExtraIcon(graphics, timerPanelX, timerPanelY);
		}
		int timeX = timerPanelX + timerPanel.getFrame(2).x;
		int timeY = timerPanelY + timerPanel.getFrame(2).y;
		SoccerGame.drawNumber(graphics, SoccerGame.digitSprite, timeLeft,
				timeX + (timerPanel.getFrame(2).width - digitWidth * digits(timeLeft)) / 2, timeY, 0);
		int labelHeight = GameState.titleFont.getHeight();
		GameState.titleFont.drawString(graphics, levelLabel, SoccerGame.barX + (SoccerGame.barFullWidth - GameState.titleFont.stringWidth(levelLabel)) / 2,
				(SoccerGame.barY + SoccerGame.barFillY + SoccerGame.barFillHeight + labelHeight + 2) / 2, 0);
		if (frozen) {
			freezeOverlay.setFrame(0);
			freezeOverlay.draw(graphics, 0, 0);
			freezeOverlay.setFrame(1);
			freezeOverlay.draw(graphics, screenWidth, 0);
			freezeOverlay.setFrame(2);
			freezeOverlay.draw(graphics, 0, screenHeight - freezeOverlay.getFrameHeight(2));
		}
		switch (gameState) {
		case 3:
			drawBoard(graphics);
			drawCursor(graphics);
			SoccerGame.scene.draw(graphics);
			break;
		case 8:
			drawBoard(graphics);
			SoccerGame.scene.draw(graphics);
			GameState.tileBackdrop(graphics);
			break;
		case 9:
			drawBoard(graphics);
			SoccerGame.scene.draw(graphics);
			GameState.tileBackdrop(graphics);
			SoccerGame.drawGauge(graphics);
			break;
		default:
			break;
		}
		drawEffects(graphics, particles);
		drawEffects(graphics, pops);
		drawEffects(graphics, zaps);
		drawEffects(graphics, sparks);
		if (sweepActive && sweepCol < cols) {
			SoccerGame.drawShieldIcon(graphics, offsetX + sweepX, offsetY + sweepRow * cellSize);
		}
		for (int i = 0; i < movers.size(); i++) {
			((SpriteMover) movers.elementAt(i)).draw(graphics);
		}
		if (levelUpShown) {
			SoccerGame.levelUpSprite.advance(frameDelta);
			SoccerGame.levelUpSprite.draw(graphics, screenWidth >> 1, GameState.bodyFont.getHeight());
			SoccerGame.drawLevelUpBanner(graphics);
			SoccerGame.levelUpBanner.advance(frameDelta);
			if (SoccerGame.levelUpBanner.isFinished()) {
				levelUpShown = false;
			}
		}
		// Once time is up a curtain of background rises from the bottom.
		if (timeLeft <= 0) {
			graphics.setClip(0, curtainY, screenWidth, screenHeight);
			GameState.tileBackdrop(graphics);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// The curtain rises half a pixel per millisecond, so 320 pixels take 640 ms.
			curtainY -= frameDelta / 2;
			if (curtainY < 0) {
				curtainY = 0;
			}
		}
		if (comboShown) {
			SoccerGame.drawComboBanner(graphics, bannerY, comboValue);
			SoccerGame.comboBanner.advance(frameDelta);
			if (SoccerGame.comboBanner.isFinished()) {
				comboShown = false;
			}
		}
		if (chainShown) {
			SoccerGame.drawChainBanner(graphics, bannerY, chainCount);
			SoccerGame.chainBanner.advance(frameDelta);
			if (SoccerGame.chainBanner.isFinished()) {
				chainShown = false;
			}
		}
	}

	private static int digits(int value) {
		int count = 1;
		// 0 has one digit, and a minus sign is not counted: -45 gives 2.
		while ((value /= 10) != 0) {
			count++;
		}
		return count;
	}

	/**
	 * Draws the tiles, the two tiles of a running swap between their cells, and falling tiles
	 * above their cells, clipped to the board.
	 */
	private void drawBoard(Graphics graphics) {
		graphics.setClip(offsetX, offsetY, cols * cellSize, rows * cellSize);
		int shift = 0;
		if (step == SWAPPING) {
			shift = swapTimer * cellSize / SWAP_TIME;
		} else if (step == SWAPPING_BACK) {
			shift = cellSize - swapTimer * cellSize / SWAP_TIME;
		}
		// Keeps the slide within one cell whatever the timer holds.
		if (shift > cellSize) {
			shift = cellSize;
		}
		if (shift < 0) {
			shift = 0;
		}
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				int x = offsetX + col * cellSize;
				// Falling tiles are drawn above their cell; the clip hides the part above the
				// board.
				int y = offsetY + row * cellSize - fallY[row][col];
				if (step == SWAPPING || step == SWAPPING_BACK) {
					// Before the swap is applied the tiles move towards each other; an undo moves
					// them back from the swapped cells.
					if (row == swapRowA && col == swapColA) {
						x += (swapColB - swapColA) * shift;
						y += (swapRowB - swapRowA) * shift;
					} else if (row == swapRowB && col == swapColB) {
						x += (swapColA - swapColB) * shift;
						y += (swapRowA - swapRowB) * shift;
					}
				}
				drawTile(graphics, board[row][col], x, y);
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawTile(Graphics graphics, int type, int x, int y) {
		if (type < TYPE_COUNT) {
			tileSprites[type].draw(graphics, x, y);
		} else if (type == WAVE_TILE) {
			waveTileSprite.draw(graphics, x, y);
		} else if (type == SWEEPER_TILE) {
			sweeperTileSprite.draw(graphics, x, y);
		}
	}

	/**
	 * The cursor is a white frame, the picked tile a yellow one; the hint blinks its two cells and
	 * shows the hint icon on the first of them.
	 */
	private void drawCursor(Graphics graphics) {
		if (hintMove != null && step == IDLE) {
			hintBlink += frameDelta;
			// Blinks 400 ms on, 400 ms off.
			if (hintBlink % 800 < 400) {
				graphics.setColor(0x00FF00);
				graphics.drawRect(offsetX + hintMove[1] * cellSize, offsetY + hintMove[0] * cellSize, cellSize - 1, cellSize - 1);
				graphics.drawRect(offsetX + hintMove[3] * cellSize, offsetY + hintMove[2] * cellSize, cellSize - 1, cellSize - 1);
			}
			SoccerGame.drawHintIcon(graphics, offsetX + hintMove[1] * cellSize, offsetY + hintMove[0] * cellSize);
		}
		if (selected) {
			graphics.setColor(0xFFFF00);
			graphics.drawRect(offsetX + selectedCol * cellSize, offsetY + selectedRow * cellSize, cellSize - 1, cellSize - 1);
			graphics.drawRect(offsetX + selectedCol * cellSize + 1, offsetY + selectedRow * cellSize + 1, cellSize - 3, cellSize - 3);
		}
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(offsetX + cursorCol * cellSize, offsetY + cursorRow * cellSize, cellSize - 1, cellSize - 1);
	}

	private static void drawEffects(Graphics graphics, Vector effects) {
		for (int i = 0; i < effects.size(); i++) {
			((Sprite) effects.elementAt(i)).render(graphics);
		}
	}

	/**
	 * Type 0 press and 1 release; a press is kept until the next update, so a short tap whose
	 * release arrives in the same frame still counts.
	 */
	public final void setKeyState(int key, int type) {
		if (type != 0) {
			return;
		}
		// Mapped codes 50, 52, 53, 54 and 56 set up, left, pick, right and down.
		switch (Device.mapKey(key)) {
		case 50:
			keyFlags |= 4;
			break;
		case 52:
			keyFlags |= 1;
			break;
		case 53:
			keyFlags |= 0x10;
			break;
		case 54:
			keyFlags |= 2;
			break;
		case 56:
			keyFlags |= 8;
			break;
		default:
			break;
		}
	}

	public final void release() {
		for (int type = 0; type < TYPE_COUNT; type++) {
			if (tileSprites[type] != null) {
				tileSprites[type].release();
				tileSprites[type] = null;
			}
			if (tileData[type] != null) {
				tileData[type].release();
				tileData[type] = null;
			}
		}
		if (waveTileSprite != null) {
			waveTileSprite.release();
			waveTileSprite = null;
		}
		if (waveTileData != null) {
			waveTileData.release();
			waveTileData = null;
		}
		if (sweeperTileSprite != null) {
			sweeperTileSprite.release();
			sweeperTileSprite = null;
		}
		if (sweeperTileData != null) {
			sweeperTileData.release();
			sweeperTileData = null;
		}
		if (zapData != null) {
			zapData.release();
			zapData = null;
		}
		if (sparkData != null) {
			sparkData.release();
			sparkData = null;
		}
		if (popData != null) {
			popData.release();
			popData = null;
		}
		if (burstData != null) {
			burstData.release();
			burstData = null;
		}
		if (freezeOverlay != null) {
			freezeOverlay.release();
			freezeOverlay = null;
		}
		if (scorePanel != null) {
			scorePanel.release();
			scorePanel = null;
		}
		if (timerPanel != null) {
			timerPanel.release();
			timerPanel = null;
		}
		if (timeBarFill != null) {
			timeBarFill.release();
			timeBarFill = null;
		}
		if (timeBarOverlay != null) {
			timeBarOverlay.release();
			timeBarOverlay = null;
		}
		// The lists are static and outlive this screen, so they are emptied here.
		movers.removeAllElements();
		removedCells.removeAllElements();
		particles.removeAllElements();
		zaps.removeAllElements();
		sparks.removeAllElements();
		pops.removeAllElements();
		gravityPending = false;
		roundOver = false;
		GameState.releaseResources();
	}

	/**
	 * Type 12: the burst on a cleared cell has played.
	 */
	public static void removeParticle(Sprite effect) {
		particles.removeElement(effect);
	}

	/**
	 * Type 2: a wave zap has played; the tile under it is taken and the tiles above it fall.
	 */
	public static void removeZap(Sprite effect) {
		zaps.removeElement(effect);
		// The zap sits on its cell's top-left corner, so dividing by cellSize gives back the exact
		// row and column.
		removedCells.addElement(new int[] { (effect.y - offsetY) / cellSize, (effect.x - offsetX) / cellSize });
	}

	/**
	 * Type 3: a sweeper spark has played; the tile under it is taken like a zapped one.
	 */
	public static void removeSparkItem(Sprite effect) {
		sparks.removeElement(effect);
		removedCells.addElement(new int[] { (effect.y - offsetY) / cellSize, (effect.x - offsetX) / cellSize });
	}

	/**
	 * Type 4: the pop on the cells of an undone swap has played.
	 */
	public static void removePopItem(Sprite effect) {
		pops.removeElement(effect);
	}

	/**
	 * A tile taken by a power-up reached the character.
	 */
	public static void removeTileEffect(SpriteMover mover) {
		removeMover(mover);
	}

	/**
	 * A tile cleared by a line reached the character.
	 */
	public static void removeFlyingTile(SpriteMover mover) {
		removeMover(mover);
	}

	private static void removeMover(SpriteMover mover) {
		movers.removeElement(mover);
		if (movers.size() == 0) {
			SoccerGame.scene.setState(3);
		}
	}
}
