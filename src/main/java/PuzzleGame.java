/*
 * Runs a falling-piece, tile-matching puzzle round on a grid of colour cells, together with its
 * timers, power-ups and heads-up display. changeState(1) has to run first: it loads the sprites,
 * sizes the grid from the screen and cell size, and restores saved progress before resetBoard
 * places the first piece. After that, update advances one frame: it reads the key bits that setKey
 * collected, moves the falling piece through stepPiece and moveGroups, and lands its tiles with
 * placeCell. It then scans for groups of three or more with countMatch and collectMatch, lets
 * clearMatches score and remove them, and rebuilds gravity with buildFallingPieces. paint draws
 * the result of that state. Most state is static and is shared with other classes through public
 * fields and the removal callbacks at the end.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Gameplay controller for the tile-matching puzzle.
 */
public final class PuzzleGame {

	/**
	 * Bit set filled by setKey and cleared at the end of every update. Bit 1 shifts the piece
	 * left, 2 shifts it right, 4 lowers liftOffset, 8 drops the piece and 0x10 rotates it.
	 */
	private int keyFlags;

	/**
	 * Read once when the class loads. paint resets clip rectangles to this size, and changeState
	 * lays out the panels against it.
	 */
	private static int screenWidth = Device.getWidth();

	private static int screenHeight = Device.getHeight();

	/**
	 * Starting value only. changeState(1) recomputes the row count from the screen height and the
	 * cell size before any array is allocated.
	 */
	private static int totalSquareRows = 13;

	/**
	 * Starting value only. changeState(1) replaces it with the number of whole cells that fit
	 * across the screen after a half-cell margin on each side.
	 */
	private static int totalSquareCol = 6;

	/**
	 * Pixel origin of the grid. The blast shake moves it temporarily, and update puts it back from
	 * baseBoardX once no blast effect remains.
	 */
	public static int boardX;

	public static int boardY;

	/**
	 * Pixel offset subtracted from every row in drawBoard. changeState sets it to the full grid
	 * height, and entering state 8 sets it back to zero.
	 */
	private static int boardScrollY;

	// Board cells: 0-4 are colours, 5 is an empty cell, 104-110 are special tiles.
	// Bit 0x10 marks a cell that belongs to the current match.
	private static int[][] board;

	/**
	 * Grid drawn by drawStatic while gravity runs. buildFallingPieces points it at the same array
	 * as board.
	 */
	private static int[][] staticBoard;

	/**
	 * Marks an empty cell. Any value below it is one of the colours 0-4, which is why the code
	 * often tests a cell with "< EMPTY".
	 */
	private static int EMPTY = 5;

	/**
	 * Number of colours. Random colours are taken modulo this value, and the lightning sweeps
	 * treat any cell value above it as a stray value to empty.
	 */
	private static int colourRange = 5;

	/**
	 * Screen phase. 3 is active play. changeState(2) sets 8, the next update moves 8 to 9 (gauge),
	 * and update returns to 3 when the gauge finishes.
	 */
	public static int gameState;

	/**
	 * One Piece per cell of the current match. It is drawn and animated until clearMatches scores
	 * and empties those cells.
	 */
	private static Vector matchedPieces = new Vector();

	/**
	 * Copy of matchedPieces taken before each rescan. It is copied back when the rescan finds no
	 * more pieces than before.
	 */
	private static Vector previousMatches = new Vector();

	/**
	 * Tiles that are dropping into gaps. Their types go back into board only when every one of
	 * them has landed.
	 */
	private static Vector fallingPieces = new Vector();

	private int HEALTH = 3;

	/**
	 * Holds the score as text, used only to measure its width when centring the digits.
	 */
	private StringBuffer scoreText = new StringBuffer();

	/**
	 * Holds the countdown as text for width measurement. It is refreshed only when a second
	 * elapses, so it can lag countdown by up to one second.
	 */
	private StringBuffer timertext = new StringBuffer();

	public int score = 0;

	/**
	 * Level at which xpPerLevel next grows. addScore raises it by 10 each time that happens.
	 */
	private int xpRaiseLevel = 10;

	/**
	 * Experience needed per level. The level-up threshold is level × xpPerLevel.
	 */
	private int xpPerLevel = 100;

	public int experience;

	/**
	 * Experience needed to leave the current level, recomputed in addScore and sent to the XP bar
	 * every frame.
	 */
	private int levelThreshold;

	/**
	 * Static, so it keeps its value across instances. changeState(1) reloads it from
	 * GameState.seedStage.
	 */
	private static int level = 1;

	/**
	 * Number of pieces in the last clear of three or more, shown in the chain banner.
	 */
	private int bigMatchSize;

	private boolean chainBannerShown;

	/**
	 * Score multiplier for the next award. Matches that grow the match list raise it, and addScore
	 * sets it back to 0 after every award.
	 */
	private int comboCount;

	/**
	 * Milliseconds spent with no combo. After 8000 ms update switches the scene to state 4.
	 */
	private int idleTime = 0;

	private String levelWord;

	private String levelLabel;

	/**
	 * Time-bar geometry, taken from frame 0 of the timer panel in changeState.
	 */
	private static int timeBarX;

	private static int timeBarY;

	private static int timeBarWidth;

	private static int timeBarHeight;

	/**
	 * Width in pixels of the visible part of the time bar, recomputed in every paint from the time
	 * left.
	 */
	private static int timeBarClip;

	/**
	 * Time left as a percentage of the 90-second round.
	 */
	private static int timePercent;

	private static boolean comboBannerShown;

	private Sprite2 boardFrame = null;

	private int scrollY;

	/**
	 * While true, paint plays the level-up animation. It turns false when the banner animation
	 * finishes.
	 */
	private boolean levelUpShown;

	private int levelUpY;

	/**
	 * Makes sure the low-time scene state is requested only once per round.
	 */
	private boolean lowTimeWarned;

	/**
	 * While true, the countdown stops, the time bar is drawn as a solid rectangle and the freeze
	 * overlays are shown.
	 */
	private boolean freezeActive;

	private int freezeTime;

	/**
	 * Length of a freeze in milliseconds. startFreeze sets it to 15000.
	 */
	private int freezeDuration;

	/**
	 * End-of-round bonus, written either when time runs out or when the grid fills to the top.
	 */
	public static int bonusScore = 0;

	private int pieceTotal;

	private int lastScore;

	/**
	 * Base points per matched cell before the level and combo multipliers.
	 */
	private int pointsPerCell = 15;

	/**
	 * Experience earned this round only. It feeds the end-of-round bonus and is reported as the XP
	 * bonus.
	 */
	private int roundXp;

	/**
	 * True while matched pieces are shown on the grid and waiting to be cleared.
	 */
	private boolean matchesPending = false;

	/**
	 * Milliseconds that a match stays visible before clearMatches acts. changeState(1) sets it to
	 * 2500.
	 */
	private int clearDelay = 3000;

	/**
	 * Grows in stepPiece unless the piece is fast-dropping. Once it reaches clearDelay,
	 * clearMatches runs. Several paths set it straight to clearDelay to force an immediate clear.
	 */
	private int clearTimer;

	/**
	 * While true, stepPiece stops advancing clearTimer, drawPieces draws the drop highlight, and
	 * placeCell adds a landing effect.
	 */
	private boolean fastDrop;

	/**
	 * Size of matchedPieces after the last scan. It is compared with previousMatchCount to decide
	 * whether the combo grows.
	 */
	private int matchCount;

	private int previousMatchCount;

	/**
	 * Delta of the last update, reused by paint and the helpers for their animations.
	 */
	private int frameDelta;

	/**
	 * Milliseconds of unpaused play. Each time it passes 1000, one second comes off the countdown.
	 */
	private static int secondTimer;

	/**
	 * Smallest row index holding a tile, tracked by drawBoard.
	 */
	private int topRow;

	/**
	 * The preview piece, in the same layout as fallingTiles. layoutPieces copies it into
	 * fallingTiles when a piece is spent.
	 */
	private static int[][] nextTiles = new int[3][4];

	/**
	 * True until the first piece of a round is generated. That piece is built directly because no
	 * preview exists yet.
	 */
	private static boolean firstPiece = true;

	/**
	 * Number of tiles (1, 2 or 3) in the preview piece.
	 */
	private int nextTileCount = 3;

	/**
	 * Number of pieces already turned into wildcards during the current upgrade.
	 */
	private int upgradesTaken = 0;

	/**
	 * Cell count reached by the last countMatch flood.
	 */
	private static int groupSize;

	/**
	 * Flood-fill marks for countMatch. checkMatches clears it before every starting cell.
	 */
	private static boolean[][] visited;

	private int upgradeMax;

	public static boolean gameOver = false;

	/**
	 * Number of non-empty cells counted by the last drawBoard. The lightning trigger compares it
	 * against half of the grid.
	 */
	private int filledCells;

	/**
	 * Drives the low-time blink: the overlay is shown below 200 ms and the timer restarts after
	 * 300 ms.
	 */
	private int blinkTimer;

	private Sprite2 scorePanel;

	private Sprite2 timerPanel;

	private Sprite2 timeBarFill;

	private Sprite2 timeBarOverlay;

	private int scorePanelX;

	private int scorePanelY;

	private int timerPanelX;

	private int timerPanelY;

	/**
	 * Seconds left in the round, starting at 90. It goes to -1 only for one tick when key1 ends
	 * the round early.
	 */
	private int countdown;

	private Sprite2 previewPanel;

	private Sprite2 previewTileSprite;

	private int previewX;

	private int previewY;

	private int previewTileX;

	private int previewTileY;

	private int previewTileWidth;

	private int previewTileHeight;

	private Sprite2 warningOverlay;

	private Sprite2 freezeOverlay;

	/**
	 * Copied from GameState.ranksMode2[1] at start and on every update, so it always reflects the
	 * latest rank.
	 */
	public static int previousRank;

	// Per tile of the falling piece: column, row, type, still falling (1) or placed (0).
	private static int[][] fallingTiles;

	/**
	 * Landing preview of each tile: column, row and type. A wildcard's type is replaced by the
	 * colour it would take.
	 */
	private static int[][] ghostTiles;

	/**
	 * Tile positions saved before a rotation, so that a rotation that fails part-way can be
	 * undone.
	 */
	private static int[][] savedTiles;

	/**
	 * Source of the random colours. randRange uses the separate random field.
	 */
	private static Random colorRandom = new Random();

	/**
	 * Number of tiles (1-3) in the falling piece. Tile 1 is always the pivot. Tile 2 is ignored
	 * unless the count is 3, and a single-tile piece uses tile 1 alone.
	 */
	private static int activeTileCount = 3;

	/**
	 * Landing sparks added by placeCell during fast drops and removed by removeExplosion.
	 */
	private static Vector explosions = new Vector();

	private static Sprite2 upgradeTileSprite;

	private static Sprite2 blastTileSprite;

	private static Sprite2 freezeTileSprite;

	private static Sprite2 lightningTileSprite;

	private static Sprite2 blastEffectSprite;

	private Sprite2 tileSprite0;

	private Sprite2 tileSprite2;

	private Sprite2 tileSprite1;

	private Sprite2 tileSprite3;

	private Sprite2 tileSprite4;

	private SpriteData typeImage0;

	private SpriteData typeImage2;

	private SpriteData typeImage1;

	private SpriteData typeImage3;

	private SpriteData typeImage4;

	private Sprite2 ghostSprite;

	private Sprite2 dropHighlight;

	private Sprite2 landingEffect;

	/**
	 * Lowered one cell at a time by the up key while it stays positive. changeState sets it to
	 * half the grid height.
	 */
	private int liftOffset;

	/**
	 * Milliseconds since the last gravity step of the falling piece. A step happens once it
	 * exceeds 700.
	 */
	private int dropTimer;

	/**
	 * Requests a match scan in the next update. It is set after tiles land, after gravity finishes
	 * and when play starts.
	 */
	private boolean checkMatches;

	/**
	 * While true, placeCell records positions instead of writing to board, and moveGroups returns
	 * before it can swap pieces. computeMoves uses this to trace the drop.
	 */
	private boolean simulating = false;

	/**
	 * Rows of the three falling tiles saved by computeMoves and restored after its simulated drop.
	 */
	private int[] savedRows = new int[3];

	private static boolean stepDue = false;

	/**
	 * True once a tile has landed or the drop key was pressed. It blocks sideways moves and keeps
	 * fastDrop on.
	 */
	private static boolean pieceLocked;

	/**
	 * Created in changeState(1). randRange fails if it is called before then.
	 */
	private static Random random;

	/**
	 * Taken from the width of tileSprite4. Grid positions convert to pixels by multiplying by it,
	 * and back by dividing.
	 */
	public static int cellWidth;

	private static int cellHeight;

	/**
	 * Set for one frame when every falling piece has landed. It triggers the write-back into
	 * board.
	 */
	private boolean fallDone = false;

	/**
	 * True while gravity pieces are being built and animated. Drawing switches to
	 * drawFallingPieces and drawStatic during this time.
	 */
	private boolean gravityPending;

	/**
	 * True while fire effects exist. update clears it once that list is empty.
	 */
	private static boolean blastActive = false;

	/**
	 * Burst sprites flying from cleared cells toward the scene avatar. Each one removes itself
	 * through removeFlyingPiece.
	 */
	private static Vector movers = new Vector();

	private static SpriteData burstImage0;

	private static SpriteData burstImage2;

	private static SpriteData burstImage1;

	private static SpriteData burstImage3;

	private static SpriteData burstImage4;

	/**
	 * Set when a blast tile lands. update fires the blast 50 ms later.
	 */
	private boolean blastArmed;

	/**
	 * Set when a lightning tile lands. update can also start lightning from it when time is short
	 * or the grid is crowded.
	 */
	private boolean lightningArmed;

	private boolean freezeArmed;

	/**
	 * Pixel position of a landed freeze tile. Dividing it by the cell size gives the grid cell.
	 */
	private int freezeX;

	private int freezeY;

	/**
	 * Pixel position of a landed blast tile, converted back to a row and column when the blast
	 * fires.
	 */
	private int blastTileX;

	private int blastTileY;

	private int lightningX;

	private int lightningY;

	/**
	 * Milliseconds of double experience used so far. The effect ends after 30000.
	 */
	private int doubleExpTime;

	/**
	 * Milliseconds since the blast tile was armed.
	 */
	private int blastDelay;

	/**
	 * Milliseconds of the current lightning. It ends after 4000.
	 */
	private int lightningTime;

	private boolean doubleExp;

	private boolean doubleScore;

	/**
	 * While true, prepareNextTiles turns whole pieces into wildcards (108), and addScore doubles
	 * the points per cell.
	 */
	private boolean upgradeActive;

	private boolean lightningActive;

	/**
	 * Static counter for double score. It ends the effect after 30000 ms.
	 */
	private static int doubleScoreTime;

	/**
	 * Charges waiting to become special tiles. assignSpecial uses each one up when it places that
	 * special in the preview.
	 */
	private boolean hasFreezeCharge;

	private boolean hasBlastCharge;

	private boolean hasLightningCharge;

	/**
	 * Cooldown counters and match counts. clearMatches compares them against fixed limits to grant
	 * new charges or restart the upgrade.
	 */
	private int upgradeCooldown;

	private boolean upgradeCooling;

	private int upgradeMatchCount;

	private int lightningMatchCount;

	private int lightningCooldown;

	private int blastCooldown;

	private boolean blastCooling;

	private int blastMatchCount;

	private int lightningSpawnTime;

	private int lightningFallTime;

	/**
	 * One-shot request that makes the next update sweep the lines around the blast cell.
	 */
	private static boolean blastPending = false;

	/**
	 * Milliseconds since the blast fired. After 1000 the blast ends and gravity is rebuilt.
	 */
	private int blastTime;

	/**
	 * While true, the countdown and all piece input stop, and matches score at the doubled rate.
	 */
	private static boolean blastRunning = false;

	/**
	 * Lightning bolt sprites. Each one empties its cell through finishBlock when it completes.
	 */
	private static Vector lightningBlocks = new Vector();

	private static Vector blastEffects = new Vector();

	private static Vector fireEffects = new Vector();

	private SpriteData blastImage;

	private SpriteData lightningImage;

	/**
	 * Base reach of a blast in cells. update extends it for blasts that fire higher up the grid.
	 */
	private static int blastRadius = 4;

	private static int blastRow;

	private static int blastCol;

	/**
	 * Resting value of boardX, restored once the blast shake ends.
	 */
	private int baseBoardX;

	/**
	 * The shake alternates on this counter's parity. shakeLeft and shakeRight make sure each
	 * direction is applied only once before the other side.
	 */
	private int shakeCounter = 2;

	private boolean shakeLeft = true;

	private boolean shakeRight = true;

	/**
	 * Renders the puzzle screen including status overlays.
	 * 
	 * @param graphics
	 */
	public final void paint(Graphics graphics) {
		// The device size is read on each call. It is used only for the clip resets in state 8 and
		// under the time-up curtain.
		int width = Device.getWidth();
		int height = Device.getHeight();

		scoreText.delete(0, scoreText.length());
		// The text is rebuilt only so that its pixel width can be measured. The digits themselves
		// are drawn from the score value.
		scoreText.append(new StringBuffer().append("").append(score).toString());

		scorePanel.draw(graphics, scorePanelX, scorePanelY);
		int scoreX = scorePanelX + scorePanel.getFrame(0).x;
		int scoreY = scorePanelY + scorePanel.getFrame(0).y;
		int scoreW = scorePanel.getFrame(0).width;
		int scoreH = scorePanel.getFrame(0).height;
		// Because >> binds more loosely than +, the x value is (2*scoreX + scoreW - textWidth) >>
		// 1, which centres the text in the panel frame. For example, scoreX 100, scoreW 60 and
		// text width 20 give (200+60-20)>>1 = 120.
		SoccerGame.drawNumber(graphics, SoccerGame.digitSprite, score, scoreX + (scoreX + scoreW - GameState.headingFont.stringWidth(scoreText)) >> 1, scoreY + GameState.headingFont.getHeight() / 2
				+ (scoreY + scoreH + 1 - scoreH / 5 - GameState.headingFont.getHeight()) >> 1, 0);
		// Assumes the 90-second round that changeState sets up. For example, 45 seconds left gives
		// 50% and half the bar width.
		timePercent = countdown * 100 / 90;
		timeBarClip = timeBarWidth * timePercent / 100;
		if (freezeActive)
			timerPanel.setFrame(1);
		else
			timerPanel.setFrame(0);
		timerPanel.draw(graphics, timerPanelX, timerPanelY);
		SoccerGame.drawXpBar(graphics);
		// The fill is clipped to timeBarClip pixels. The clip must then go back to the full
		// screen, or every later draw would be cut to the bar.
		if (!freezeActive) {
			graphics.setClip(timeBarX, timeBarY, timeBarClip, timeBarHeight);
			timeBarFill.draw(graphics, timeBarX, timeBarY);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			timeBarOverlay.draw(graphics, timerPanelX, timerPanelY);
			// The glow sprite is placed so that its right edge sits on the end of the visible
			// fill.
			SoccerGame.barEffect.draw(graphics, timeBarX + timeBarClip - SoccerGame.barEffect.getWidth(), timeBarY);
		}
		if (doubleExp && gameState == 3) {
			SoccerGame.drawBoostFlash(graphics);
			SoccerGame.drawBoostIcon(graphics, timerPanelX, timerPanelY);
		}
		if (doubleScore && gameState == 3) {
			SoccerGame.drawExtraFlash(graphics, scorePanelX, scorePanelY);
			SoccerGame.drawExtraIcon(graphics, timerPanelX, timerPanelY);
		}
		if (freezeActive) {
			// Color 255 in 0xRRGGBB form is pure blue. During a freeze this solid bar replaces the
			// animated fill.
			graphics.setColor(255);
			graphics.fillRect(timeBarX, timeBarY, timeBarClip, timeBarHeight);
		}
		int timeX = timerPanelX + timerPanel.getFrame(2).x;
		int timeY = timerPanelY + timerPanel.getFrame(2).y;
		int timeW = timerPanel.getFrame(2).width;
		int timeH = timerPanel.getFrame(2).height;
		if (countdown < 0)
			countdown = 0;
		// The same centring formula as the score. The width comes from timertext, which changes
		// only once per second.
		SoccerGame.drawNumber(graphics, SoccerGame.digitSprite, countdown, timeX + (timeX + timeW - GameState.headingFont.stringWidth(timertext)) >> 1, timeY + GameState.headingFont.getHeight() / 2
				+ (timeY + timeH + 4 - GameState.headingFont.getHeight()) >> 1, 0);
		GameState.titleFont.drawString(graphics, levelLabel, SoccerGame.barX + (SoccerGame.barFullWidth - GameState.titleFont.stringWidth(levelLabel)) / 2,
				(SoccerGame.barY + SoccerGame.barFillHeight + SoccerGame.barFillY + (GameState.titleFont.getHeight() << 1) + 2 - GameState.titleFont.getHeight()) / 2, 0);
		previewPanel.draw(graphics, previewX, previewY);
		// Tile 1 of the preview is drawn at the anchor. Tiles 0 and 2 are placed one preview cell
		// away along each axis where their column or row differs from tile 1. For example, tile 0
		// at column 2, row 0 next to tile 1 at column 3, row 1 is drawn one cell left and one cell
		// up.
		for (int tile = 0; tile < 3; tile++) {
			// The third tile is skipped unless the preview piece has three tiles.
			if (tile != 2 || nextTileCount == 3) {
				int frame = 0;
				int tileX = 0;
				int tileY = 0;
				if (tile == 1) {
					tileX = previewTileX;
					tileY = previewTileY;
				} else if (tile == 0 || tile == 2) {
					if (nextTiles[tile][0] > nextTiles[1][0])
						tileX = previewTileX + previewTileWidth;
					else if (nextTiles[tile][0] < nextTiles[1][0])
						tileX = previewTileX - previewTileWidth;
					else
						tileX = previewTileX;
					if (nextTiles[tile][1] > nextTiles[1][1])
						tileY = previewTileY + previewTileHeight;
					else if (nextTiles[tile][1] < nextTiles[1][1])
						tileY = previewTileY - previewTileHeight;
					else
						tileY = previewTileY;
				}
				// Colours 0-4 map to the preview frame with the same index. Special types keep
				// frame 0.
				switch (nextTiles[tile][2]) {
				case 0:
					frame = 0;
					break;
				case 1:
					frame = 1;
					break;
				case 2:
					frame = 2;
					break;
				case 3:
					frame = 3;
					break;
				case 4:
					frame = 4;
					break;
				default:
					break;
				}
				// A single-tile preview shows only its pivot.
				if (nextTileCount != 1 || tile == 1) {
					previewTileSprite.setFrame(frame);
					previewTileSprite.draw(graphics, tileX, tileY);
				}
			}
		}
		// The freeze frame pieces are placed at the left, right and bottom screen edges. Frame 3
		// is drawn later, over the scene.
		if (freezeActive) {
			freezeOverlay.setFrame(0);
			freezeOverlay.draw(graphics, 0, 0);
			freezeOverlay.setFrame(1);
			freezeOverlay.draw(graphics, screenWidth, 0);
			freezeOverlay.setFrame(2);
			freezeOverlay.draw(graphics, 0, screenHeight - freezeOverlay.getFrameHeight(2));
		}
		// The grid frame is drawn before the cells, so the tiles appear on top of it.
		drawBackground(graphics);
		switch (gameState) {
		// In play, the falling piece and its ghosts are drawn first, then the settled grid, any
		// pending matches and, during gravity, the dropping pieces over the static grid.
		case 3:
			drawPieces(graphics);
			drawBoard(graphics);
			if (matchesPending)
				drawMatches(graphics);
			if (gravityPending) {
				drawFallingPieces(graphics);
				drawStatic(graphics);
			}
			break;
		case 8:
			// While entering, the grid is clipped to its own rectangle. The clip is restored so
			// that the scene and backdrop draw normally.
			graphics.setClip(boardX, boardY, totalSquareCol * cellWidth, totalSquareRows * cellHeight);
			drawBoard(graphics);
			graphics.setClip(0, 0, width, height);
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
		// The effect lists are drawn in a fixed order (fire, blast, lightning, sparks), so later
		// lists appear above earlier ones.
		if (blastActive)
			for (int i = 0; i < fireEffects.size(); i++) {
				Sprite effect;
				if ((effect = (Sprite) fireEffects.elementAt(i)) != null) {
					effect.render(graphics);
				}
			}
		for (int i = 0; i < blastEffects.size(); i++) {
			Sprite effect;
			if ((effect = (Sprite) blastEffects.elementAt(i)) != null) {
				effect.render(graphics);
			}
		}
		for (int i = 0; i < lightningBlocks.size(); i++) {
			Sprite effect;
			if ((effect = (Sprite) lightningBlocks.elementAt(i)) != null) {
				effect.render(graphics);
			}
		}
		for (int i = 0; i < explosions.size(); i++) {
			Sprite effect;
			if ((effect = (Sprite) explosions.elementAt(i)) != null) {
				effect.render(graphics);
			}
		}
		if (gameState == 3) {
			SoccerGame.scene.draw(graphics);
			if (freezeActive) {
				freezeOverlay.setFrame(3);
				freezeOverlay.draw(graphics, width, height - freezeOverlay.getFrameHeight(3));
			}
		}
		// Flying bursts are drawn after the board and the effects, so they stay visible while
		// crossing the HUD.
		for (int i = 0; i < movers.size(); i++) {
			SpriteMover mover;
			if ((mover = (SpriteMover) movers.elementAt(i)) != null) {
				mover.draw(graphics);
			}
		}
		if (levelUpShown) {
			// The level-up animations advance here in paint by the last update's delta rather than
			// in update.
			SoccerGame.levelUpSprite.advance(frameDelta);
			SoccerGame.levelUpSprite.draw(graphics, screenWidth >> 1, levelUpY);
			SoccerGame.drawLevelUpBanner(graphics);
			SoccerGame.levelUpBanner.advance(frameDelta);
			if (SoccerGame.levelUpBanner.isFinished())
				levelUpShown = false;
		}

		// Time-up curtain: scrollY starts at the screen height and loses frameDelta/2 per paint
		// until it reaches 0. For example, a 40 ms delta slides it 20 px per frame. handleTimeOut
		// fires only until resultPending is set.
		if (countdown <= 0) {
			graphics.setClip(0, scrollY, Device.getWidth(), Device.getHeight());
			GameState.tileBackdrop(graphics);
			graphics.setClip(0, 0, Device.getWidth(), Device.getHeight());
			if (!SoccerGame.resultPending)
				handleTimeOut();
			scrollY -= frameDelta / 2;
			if (scrollY <= 0)
				scrollY = 0;
		}
		if (comboBannerShown) {
			// The combo and chain banners share this y position, just below the timer's number
			// frame.
			int messageY = timerPanel.getFrame(2).y + GameState.headingFont.getHeight() + timerPanelY + timerPanel.getFrame(2).height;
			Device.getString(64);
			SoccerGame.drawComboBanner(graphics, messageY, comboCount);
			SoccerGame.comboBanner.advance(frameDelta);
			if (SoccerGame.comboBanner.isFinished())
				comboBannerShown = false;
		}
		if (chainBannerShown) {
			int messageY = timerPanel.getFrame(2).y + GameState.headingFont.getHeight() + timerPanelY + timerPanel.getFrame(2).height;
			Device.getString(65);
			SoccerGame.drawChainBanner(graphics, messageY, bigMatchSize);
			SoccerGame.chainBanner.advance(frameDelta);
			if (SoccerGame.chainBanner.isFinished())
				chainBannerShown = false;
		}
	}

	/**
	 * Draws each gravity piece at its current animated position. The tiles are not written into
	 * board while they are in flight.
	 */
	private static void drawFallingPieces(Graphics graphics) {
		for (int i = 0; i < fallingPieces.size(); i++) {
			Piece piece;
			if ((piece = (Piece) fallingPieces.elementAt(i)) != null) {
				piece.draw(graphics);
			}
		}
	}

	/**
	 * Advances the countdown and the timed power-up states.
	 * 
	 * @param delta
	 *            frame delta in ms
	 */
	private void tick(int delta) {
		// When a freeze runs out it also uses up the freeze charge and resets the combo.
		if (freezeActive) {
			freezeTime += delta;
			if (freezeTime > freezeDuration) {
				freezeTime = 0;
				freezeActive = false;
				hasFreezeCharge = false;
				comboCount = 0;
			}
		}
		// Seconds stop counting during a freeze, a blast, lightning or while the star key is held,
		// and also outside play.
		if (!freezeActive && gameState == 3 && !blastRunning && !lightningActive && !SoccerGame.starPressed) {
			secondTimer += delta;
			if (countdown > 0) {
				timeBarOverlay.advance(delta);
				timeBarFill.advance(delta);
			}
		}
		// The short-circuit means doubleScoreTime grows only while double score is on, and it
		// resets to 0 when the effect ends.
		if (doubleScore && (doubleScoreTime += delta) > 30000) {
			doubleScoreTime = 0;
			doubleScore = false;
		}
		if (doubleExp) {
			doubleExpTime += delta;
			if (doubleExpTime > 30000) {
				doubleExpTime = 0;
				doubleExp = false;
			}
		}
		// A -1 left by the key1 shortcut is turned into 0 on the next tick.
		if (countdown == -1)
			countdown = 0;
		// This advance runs whenever time remains, paused or not.
		if (countdown > 0)
			timeBarOverlay.advance(delta);
		// One second passes per 1000 ms of accumulated unpaused time. Frames during the
		// freeze, a blast or lightning do not count.
		if (secondTimer > 1000) {
			secondTimer = 0;
			countdown--;
			// key1 ends the round at once. Moving through -1 makes the checks below see a
			// countdown of zero or less.
			if (SoccerGame.key1Pressed) {
				SoccerGame.key1Pressed = false;
				countdown = -1;
			}
			// The device vibrates on each of the last seconds, from 4 down to 2.
			if (countdown < 5 && countdown > 1)
				Device.vibrate(200);
			// When time runs out with a match still on the grid, clearTimer is pushed to
			// clearDelay so the match is scored before the round closes.
			if (countdown <= 0 && matchedPieces.size() != 0) {
				clearTimer = clearDelay;
				clearMatches(delta);
			}
			// The round closes only when no burst is flying and no match remains. A scene whose
			// initialState is 3 delays the close, and this early return also skips the text and
			// timeLeft updates. The bonus is roundXp × 3 + 33: for example, 10 XP gives 63.
			if (countdown <= 0 && movers.size() == 0 && matchedPieces.size() == 0) {
				if (SoccerGame.scene.initialState == 3)
					return;
				countdown = 0;
				if (roundXp > 0) {
					bonusScore = roundXp * 3 + (0 * pointsPerCell + 33);
					GameState.bonusTotal += bonusScore;
				}
				if (gameState == 3)
					gameOver = true;
				GameState.roundFinished = true;
				SoccerGame.resultScore = score;
				lastScore = score;
				SoccerGame.resultLevel = level;
				SoccerGame.resultXpBonus = roundXp;
				SoccerGame.scene.setState(1);
			}
			timertext.delete(0, timertext.length());
			timertext.append(new StringBuffer().append("").append(countdown).toString());
		}
		// The low-time state is requested once, and only from scene state 0. Otherwise this tick
		// returns early without updating SoccerGame.timeLeft.
		if (countdown <= 10 && !lowTimeWarned) {
			if (SoccerGame.scene.state != 0)
				return;
			lowTimeWarned = true;
			SoccerGame.scene.setState(4);
		}
		SoccerGame.timeLeft = countdown;
	}

	/**
	 * Each award is count × pointsPerCell × level × comboCount. For example, 3 cells at level 2
	 * with combo 1 give 3×15×2×1 = 90, or 180 at the doubled rate used during an upgrade, blast or
	 * lightning. The doubleScore branch also records the awarded amount in extraPoints for
	 * display.
	 */
	private void addScore(int count) {
		if (comboCount == 0)
			comboCount = 1;
		if (doubleScore) {
			if (count > 0)
				SoccerGame.extraPoints = count * pointsPerCell * level * comboCount;
			score += count * pointsPerCell * level * comboCount;
		} else if (!upgradeActive && !blastRunning && !lightningActive)
			score += count * pointsPerCell * level * comboCount;
		else
			score += count * (pointsPerCell << 1) * level * comboCount;
		// Double experience doubles both the total and roundXp and stores the doubled gain in
		// boostPoints for display.
		if (doubleExp) {
			if (count > 0)
				SoccerGame.boostPoints = count << 1;
			experience += count << 1;
			roundXp += count << 1;
		} else {
			experience += count;
			roundXp += count;
		}
		// The combo counts for one award only. The next scan has to build it up again.
		comboCount = 0;
		levelThreshold = level * xpPerLevel;
		// Surplus experience carries over to the next level. The threshold is level × xpPerLevel,
		// for example 200 at level 2 with xpPerLevel 100.
		if (experience > levelThreshold) {
			experience -= levelThreshold;
			// The level stops at 999. A level-up still plays its banner at the cap.
			if (level < 999)
				level++;
			levelUpShown = true;
			if (level == 15)
				SoccerGame.levelFifteenReached = true;
			SoccerGame.levelUpBanner.setFrame(0);
			// The label is rebuilt here because paint draws only the stored string.
			levelLabel = new StringBuffer().append(levelWord).append(" ").append(level).toString();
			SoccerGame.barShownWidth = SoccerGame.barFullWidth;
		}
		// Once the level reaches xpRaiseLevel, xpPerLevel grows by xpRaiseLevel and xpRaiseLevel
		// by 10. This runs every time addScore is called while level stays at or above xpRaiseLevel.
		if (level >= xpRaiseLevel) {
			xpPerLevel += xpRaiseLevel;
			xpRaiseLevel += 10;
		}
	}

	/**
	 * Updates animation and timers for gameplay.
	 * 
	 * @param delta
	 *            frame delta in ms
	 */
	public final void update(int delta) {
		// The delta is kept for paint and for helpers such as placeCell and drawBoard, which need
		// it outside this call.
		frameDelta = delta;
		previousRank = GameState.ranksMode2[1];

		// The key0 shortcut empties every colour cell but leaves special tiles. Setting clearTimer
		// makes any pending match clear right away.
		if (SoccerGame.key0Pressed) {
			SoccerGame.key0Pressed = false;
			clearTimer = clearDelay;
			for (int row = totalSquareRows - 1; row > -1; row--) {
				for (int col = 0; col < totalSquareCol; col++) {
					if (board[row][col] < EMPTY) {
						board[row][col] = EMPTY;
					}
				}
			}
		}
		// An armed freeze waits until fewer than 10 seconds remain. Its cell is then turned into
		// colour 0 and the freeze starts.
		if (freezeArmed && countdown < 10) {
			board[freezeY / cellHeight][freezeX / cellHeight] = 0;
			startFreeze();
		}
		// Lightning starts from an armed tile when fewer than 5 seconds remain, or when more than
		// (cols-1)×(rows-1)/2 cells are filled. For example, a 6×13 grid needs more than 30 filled
		// cells.
		if (lightningArmed && !lightningActive
				&& (countdown < 5 || filledCells > (totalSquareCol - 1) * (totalSquareRows - 1) / 2)) {
			board[lightningY / cellHeight][lightningX / cellHeight] = 0;
			startLightning();
		}
		// The blast fires 50 ms after arming. The tile's own cell is emptied first, and the sweep
		// happens on a later pass because of blastPending. Firing also gives 20 XP and restarts
		// the blast cooldown.
		if (blastArmed) {
			blastDelay += delta;
			if (blastDelay > 50) {
				blastDelay = 0;
				clearTimer = clearDelay;
				board[blastTileY / cellHeight][blastTileX / cellHeight] = EMPTY;
				int row = blastTileY / cellHeight;
				int col = blastTileX / cellHeight;
				Device.vibrate(500);
				Sprite2 sprite = new Sprite2(blastImage);
				sprite.setFrame(0);
				Sprite blast = new Sprite(col * cellWidth + boardX, row * cellHeight + boardY, sprite, 1);
				blastEffects.addElement(blast);
				blastRow = row;
				blastCol = col;
				blastPending = true;
				blastActive = true;
				experience += 20;
				roundXp += 20;
				blastCooldown = 0;
				blastMatchCount = 0;
				blastRunning = true;
				blastCooling = true;
				blastArmed = false;
			}
		}
		// While lightning is on, the piece is forced to drop. Every 100 ms, random bottom-row
		// columns that hold a colour tile get a bolt sprite and 1 point each. Spawning stops after
		// 4 bolts, or once the summed deltas pass 200 ms.
		if (lightningActive) {
			fastDrop = true;
			lightningSpawnTime += delta;
			lightningFallTime += delta;
			if (lightningSpawnTime > 100) {
				lightningSpawnTime = 0;
				boolean done = false;
				int spawned = 0;
				int waited = 0;
				while (!done) {
					waited += delta;
					if (topRow > totalSquareRows - 1)
						topRow = totalSquareRows - 1;
					int row = totalSquareRows - 1;
					int col = randRange(0, totalSquareCol);
					if (board[row][col] < EMPTY && !isFixed(row, col)) {
						spawned++;
						spawnBlock(row, col);
						addScore(1);
					}
					if (spawned < 4 && waited <= 200)
						continue;
					waited = 0;
					done = true;
				}
				// Every 100 ms, cells whose value is above colourRange and not fixed are emptied.
				// For example, a flagged cell 0x10|2 = 18 is emptied, while EMPTY itself (5) is
				// not above colourRange.
				if (lightningFallTime > 100) {
					lightningFallTime = 0;
					gravityPending = true;
					for (int row = totalSquareRows - 1; row > -1; row--) {
						for (int col = 0; col < totalSquareCol; col++) {
							if (board[row][col] > colourRange && !isFixed(row, col))
								board[row][col] = EMPTY;
						}
					}
				}
			}
			lightningTime += delta;
			// Lightning lasts 4000 ms. When it ends it gives 30 XP, stops the forced drop and
			// queues gravity after a final sweep of stray values.
			if (lightningTime > 4000) {
				lightningTime = 0;
				lightningActive = false;
				lightningArmed = false;
				experience += 30;
				roundXp += 30;
				comboCount = 0;
				gravityPending = true;
				fastDrop = false;
				lightningMatchCount = 0;
				for (int row = totalSquareRows - 1; row > -1; row--) {
					for (int col = 0; col < totalSquareCol; col++) {
						if (board[row][col] > colourRange && !isFixed(row, col))
							board[row][col] = EMPTY;
					}
				}
			}
		}
		if (GameState.bonusUnlockedE) {
			lightningCooldown += delta;
		}
		// The countdown and its side effects run only in active play.
		if (gameState == 3)
			tick(delta);
		if (blastRunning) {
			blastTime += delta;
			if (blastPending) {
				// clears the column, the row and both diagonals around the blast cell
				int reach = blastRadius + (blastRadius - (totalSquareRows - 1 - blastRow));
				int row = blastRow;
				// The sweep goes down, down-left, down-right, up-left, up-right, up, right and
				// left. Each non-empty, non-fixed cell sends a burst toward the avatar, becomes
				// EMPTY and scores 1.
				for (int step = 0; step < reach && row < totalSquareRows; step++, row++) {
					if (board[row][blastCol] != EMPTY && !isFixed(row, blastCol)) {
						spawnEffect(row, blastCol, SoccerGame.scene.offsetX + SoccerGame.scene.sprites[2].getFrame(0).x,
								SoccerGame.scene.offsetY + SoccerGame.scene.sprites[2].getFrame(0).y, board[row][blastCol]);
						board[row][blastCol] = EMPTY;
						addScore(1);
					}
				}
				row = blastRow;
				int col = blastCol;
				for (int step = 0; step < reach && row < totalSquareRows && col >= 0; step++, row++, col--) {
					if (board[row][col] != EMPTY && !isFixed(row, col)) {
						spawnEffect(row, col, SoccerGame.scene.offsetX + SoccerGame.scene.sprites[2].getFrame(0).x,
								SoccerGame.scene.offsetY + SoccerGame.scene.sprites[2].getFrame(0).y, board[row][col]);
						board[row][col] = EMPTY;
						addScore(1);
					}
				}
				row = blastRow;
				col = blastCol;
				for (int step = 0; step < reach && row < totalSquareRows && col < totalSquareCol; step++, row++, col++) {
					if (board[row][col] != EMPTY && !isFixed(row, col)) {
						spawnEffect(row, col, SoccerGame.scene.offsetX + SoccerGame.scene.sprites[2].getFrame(0).x,
								SoccerGame.scene.offsetY + SoccerGame.scene.sprites[2].getFrame(0).y, board[row][col]);
						board[row][col] = EMPTY;
						addScore(1);
					}
				}
				row = blastRow;
				col = blastCol;
				for (int step = 0; step < reach && row >= 0 && col >= 0; step++, row--, col--) {
					if (board[row][col] != EMPTY && !isFixed(row, col)) {
						spawnEffect(row, col, SoccerGame.scene.offsetX + SoccerGame.scene.sprites[2].getFrame(0).x,
								SoccerGame.scene.offsetY + SoccerGame.scene.sprites[2].getFrame(0).y, board[row][col]);
						board[row][col] = EMPTY;
						addScore(1);
					}
				}
				row = blastRow;
				col = blastCol;
				for (int step = 0; step < reach && row >= 0 && col < totalSquareCol; step++, row--, col++) {
					if (board[row][col] != EMPTY && !isFixed(row, col)) {
						spawnEffect(row, col, SoccerGame.scene.offsetX + SoccerGame.scene.sprites[2].getFrame(0).x,
								SoccerGame.scene.offsetY + SoccerGame.scene.sprites[2].getFrame(0).y, board[row][col]);
						board[row][col] = EMPTY;
						addScore(1);
					}
				}
				row = blastRow;
				for (int step = 0; step < reach && row >= 0; step++, row--) {
					if (board[row][blastCol] != EMPTY && !isFixed(row, blastCol)) {
						spawnEffect(row, blastCol, SoccerGame.scene.offsetX + SoccerGame.scene.sprites[2].getFrame(0).x,
								SoccerGame.scene.offsetY + SoccerGame.scene.sprites[2].getFrame(0).y, board[row][blastCol]);
						board[row][blastCol] = EMPTY;
						addScore(1);
					}
				}
				col = blastCol;
				for (int step = 0; step < reach && col < totalSquareCol; step++, col++) {
					if (board[blastRow][col] != EMPTY && !isFixed(blastRow, col)) {
						spawnEffect(blastRow, col, SoccerGame.scene.offsetX + SoccerGame.scene.sprites[2].getFrame(0).x,
								SoccerGame.scene.offsetY + SoccerGame.scene.sprites[2].getFrame(0).y, board[blastRow][col]);
						board[blastRow][col] = EMPTY;
						addScore(1);
					}
				}
				// Clearing the flag here still lets the left sweep below run on the same pass.
				// Only the next frame skips the whole sweep.
				blastPending = false;
				col = blastCol;
				for (int step = 0; step < reach && col >= 0; step++, col--) {
					if (board[blastRow][col] != EMPTY && !isFixed(blastRow, col)) {
						spawnEffect(blastRow, col, SoccerGame.scene.offsetX + SoccerGame.scene.sprites[2].getFrame(0).x,
								SoccerGame.scene.offsetY + SoccerGame.scene.sprites[2].getFrame(0).y, board[blastRow][col]);
						board[blastRow][col] = EMPTY;
						addScore(1);
					}
				}
			}
			// Gravity waits a full second after the blast, so the sweep animations can play first.
			if (blastTime > 1000) {
				buildFallingPieces();
				gravityPending = true;
				blastTime = 0;
				blastRunning = false;
			}
		}
		// Progress is written back to GameState every frame, so a later changeState(1) resumes
		// from it.
		GameState.seedStage = level;
		GameState.seedXp = experience;
		GameState.savedPieces = pieceTotal;
		GameState.seedMax = xpPerLevel;
		GameState.seedStep = xpRaiseLevel;
		GameState.savedLastScore = lastScore;
		for (int i = 0; i < explosions.size(); i++) {
			Sprite effect;
			if ((effect = (Sprite) explosions.elementAt(i)) != null) {
				effect.update(delta);
			}
		}
		// Any flying burst keeps the scene in state 2. removeFlyingPiece sets state 3 when the
		// last one is removed.
		for (int i = 0; i < movers.size(); i++) {
			SoccerGame.scene.setState(2);
			SpriteMover mover;
			if ((mover = (SpriteMover) movers.elementAt(i)) != null) {
				mover.update(delta);
			}
		}
		for (int i = 0; i < blastEffects.size(); i++) {
			Sprite effect;
			if ((effect = (Sprite) blastEffects.elementAt(i)) != null) {
				// shakes the board sideways while the blast plays
				if (shakeCounter % 2 == 0) {
					shakeLeft = true;
					if (shakeRight) {
						shakeRight = false;
						boardX += cellWidth / 6;
					}
				} else {
					shakeRight = true;
					if (shakeLeft) {
						shakeLeft = false;
						boardX -= cellWidth / 6;
					}
				}
				shakeCounter++;
				effect.update(delta);
			}
		}
		// Once the blast effects are gone, the grid snaps back to its resting x.
		if (blastEffects.size() == 0)
			boardX = baseBoardX;
		if (lightningActive) {
			for (int i = 0; i < lightningBlocks.size(); i++) {
				Sprite effect;
				if ((effect = (Sprite) lightningBlocks.elementAt(i)) != null) {
					effect.update(delta);
				}
			}
		} else if (lightningBlocks.size() != 0) {
			lightningBlocks.removeAllElements();
			buildFallingPieces();
			gravityPending = true;
		}
		// State 8 lasts a single update. The grid scroll is zeroed and the gauge state begins.
		if (gameState == 8) {
			boardScrollY = 0;
			boardScrollY = 0;
			gameState = 9;
		} else if (gameState == 9) {
			if (!SoccerGame.gaugeDone) {
				SoccerGame.updateGauge(delta);
			} else {
				// When the gauge finishes, play starts, the bonuses unlocked in GameState are
				// applied, and a match scan runs on the prefilled grid.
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
				if (GameState.dayBonusClaimed) {
					upgradeActive = true;
					upgradeMax = 4;
				}
				if (GameState.bonusUnlockedD) {
					hasBlastCharge = true;
					blastArmed = false;
				}
				checkMatches = true;
			}
		} else if (gameState == 3) {
			// Player input is accepted only while time remains and no blast or lightning is
			// running.
			if (countdown > 0 && !blastRunning) {
				if (!lightningActive && !blastRunning) {
					// The tiles of a falling piece are not in board, so a neighbour that belongs
					// to the same piece still counts as free. A multi-tile shift needs 3 free
					// tiles for a full piece and 2 otherwise, and then moves all three entries.
					if ((keyFlags & 1) != 0) {
						if (!pieceLocked) {
							if (activeTileCount == 1) {
								if (fallingTiles[1][0] > 0 && board[fallingTiles[1][1]][fallingTiles[1][0] - 1] == EMPTY) {
									fallingTiles[1][0] = fallingTiles[1][0] - 1;
								}
							} else {
								int free = 0;
								for (int t = 0; t < 3; t++) {
									if ((t != 2 || activeTileCount == 3) && fallingTiles[t][0] > 0
											&& board[fallingTiles[t][1]][fallingTiles[t][0] - 1] == EMPTY) {
										free++;
									}
								}
								int needed = 3;
								if (activeTileCount < 3)
									needed = 2;
								if (free >= needed) {
									for (int t = 0; t < 3; t++) {
										fallingTiles[t][0] = fallingTiles[t][0] - 1;
									}
								}
							}
						}
					} else if ((keyFlags & 2) != 0) {
						// Mirror of the left move, bounded by the last column.
						if (!pieceLocked) {
							if (activeTileCount == 1) {
								if (fallingTiles[1][0] < totalSquareCol - 1 && board[fallingTiles[1][1]][fallingTiles[1][0] + 1] == EMPTY) {
									fallingTiles[1][0] = fallingTiles[1][0] + 1;
								}
							} else {
								int free = 0;
								for (int t = 0; t < 3; t++) {
									if ((t != 2 || activeTileCount == 3) && fallingTiles[t][0] < totalSquareCol - 1
											&& board[fallingTiles[t][1]][fallingTiles[t][0] + 1] == EMPTY) {
										free++;
									}
								}
								int needed = 3;
								if (activeTileCount < 3)
									needed = 2;
								if (free >= needed) {
									for (int t = 0; t < 3; t++) {
										fallingTiles[t][0] = fallingTiles[t][0] + 1;
									}
								}
							}
						}
					} else if ((keyFlags & 4) != 0) {
						// The up key lowers liftOffset by one cell while it is positive.
						if (liftOffset > 0)
							liftOffset -= cellHeight;
					} else if ((keyFlags & 8) != 0 || fastDrop) {
						fastDrop = false;
						pieceLocked = true;
						if (fallingTiles[0][3] == 1 || fallingTiles[1][3] == 1 || fallingTiles[2][3] == 1) {
							fastDrop = true;
							stepPiece(delta, false);
						}
					}
					if ((keyFlags & 0x10) != 0) {
						boolean rotated = true;
						for (int t = 0; t < 3; t++) {
							savedTiles[t][0] = fallingTiles[t][0];
							savedTiles[t][1] = fallingTiles[t][1];
						}
						// Rotation saves the positions first. If any tile fails rotateTile, every
						// tile is restored from savedTiles, so the piece never ends up
						// half-rotated.
						if (pieceLocked || (fallingTiles[1][1] != totalSquareRows - 1 && fallingTiles[1][1] != totalSquareRows - 2)
								&& (fallingTiles[1][1] >= totalSquareRows || board[fallingTiles[1][1] + 1][fallingTiles[1][0]] == EMPTY)) {
							if (!pieceLocked && activeTileCount != 1) {
								for (int t = 0; t < 3; t++) {
									if ((t != 2 || activeTileCount == 3) && rotated) {
										switch (t) {
										case 0:
											// Only tiles 0 and 2 move. Tile 1 is the pivot they
											// turn around.
											rotated = rotateTile(t);
											break;
										case 2:
											rotated = rotateTile(t);
											break;
										default:
											break;
										}
									}
								}
							}
							if (!rotated) {
								for (int t = 0; t < 3; t++) {
									fallingTiles[t][0] = savedTiles[t][0];
									fallingTiles[t][1] = savedTiles[t][1];
								}
							} else {
								// A successful rotation pushes the next timed gravity step back by
								// three frames of time. For example, a 40 ms delta delays it by
								// 120 ms.
								dropTimer -= frameDelta * 3;
							}
							stepPiece(frameDelta, true);
						}
					}
				}
			}
			// Regular timed gravity runs every frame of play, whatever input came in.
			stepPiece(delta, true);
		}
		if (checkMatches) {
			checkMatches = false;
			// The old match list is kept so it can be restored if this scan finds nothing larger.
			previousMatches.removeAllElements();
			for (int i = 0; i < matchedPieces.size(); i++) {
				Piece piece = (Piece) matchedPieces.elementAt(i);
				previousMatches.addElement(piece);
			}
			matchedPieces.removeAllElements();
			previousMatchCount = previousMatches.size();
			boolean found = false;
			for (int row = 0; row < totalSquareRows; row++) {
				for (int col = 0; col < totalSquareCol; col++) {
					for (int r = 0; r < totalSquareRows; r++) {
						for (int c = 0; c < totalSquareCol; c++) {
							// The visited marks are cleared before each start cell, so every flood
							// counts its group from scratch. Cells that collectMatch has already
							// flagged with 0x10 fail the start test, so each group is collected
							// only once.
							visited[r][c] = false;
						}
					}
					groupSize = 0;
					if (board[row][col] != EMPTY && (board[row][col] & 0x10) == 0 && !visited[row][col]) {
						countMatch(row, col, board[row][col]);
						// Three or more orthogonally connected cells of the same value form a
						// match. For example, an L of three colour-2 cells gives groupSize 3 and
						// is collected.
						if (groupSize >= 3) {
							collectMatch(row, col, board[row][col]);
							found = true;
						}
					}
				}
			}
			fastDrop = false;
			if (found) {
				matchesPending = true;
				matchCount = matchedPieces.size();
				if (GameState.bonusUnlockedE)
					lightningMatchCount++;
				if (GameState.bonusUnlockedD)
					blastMatchCount++;
				if (GameState.dayBonusClaimed)
					upgradeMatchCount++;
				// Only a scan that finds more pieces than before raises the combo, shows the
				// banner from the second step on, and restarts clearTimer so the new match is
				// shown for the full delay.
				if (previousMatchCount < matchCount) {
					if (upgradeActive)
						comboCount = 3;
					else
						comboCount++;
					if (comboCount > 1) {
						comboBannerShown = true;
						SoccerGame.comboBanner.setFrame(0);
					}
					SoccerGame.scene.setState(1);
					clearTimer = 0;
				} else {
					matchedPieces.removeAllElements();
					for (int i = 0; i < previousMatches.size(); i++) {
						Piece piece = (Piece) previousMatches.elementAt(i);
						matchedPieces.addElement(piece);
					}
				}
			}
		}
		// This runs every frame while gravity is pending. Tiles that were already lifted are EMPTY
		// in board, so later calls only pick up tiles still resting above a gap.
		if (gravityPending && blastEffects.size() == 0)
			buildFallingPieces();
		if (blastActive) {
			for (int i = 0; i < fireEffects.size(); i++) {
				Sprite effect;
				if ((effect = (Sprite) fireEffects.elementAt(i)) != null) {
					effect.update(delta);
				}
			}
			if (fireEffects.size() == 0)
				blastActive = false;
		}
		// An empty list also counts as fully landed, because 0 >= 0.
		if (gravityPending && blastEffects.size() == 0) {
			int landedCount = 0;
			for (int i = 0; i < fallingPieces.size(); i++) {
				Piece piece;
				if ((piece = (Piece) fallingPieces.elementAt(i)) != null) {
					piece.update(delta);
					if (piece.landed)
						landedCount++;
				}
			}
			if (landedCount >= fallingPieces.size())
				fallDone = true;
			if (fallDone) {
				fallDone = false;
				gravityPending = false;
				for (int i = 0; i < fallingPieces.size(); i++) {
					Piece piece;
					if ((piece = (Piece) fallingPieces.elementAt(i)) != null) {
						// Landed pieces are written back by dividing their pixel position by the
						// cell size. For example, y 96 with 16-pixel cells is row 6.
						board[piece.y / cellWidth][piece.x / cellWidth] = piece.type;
						// A blast tile that falls only moves its recorded position. A falling
						// lightning tile starts lightning at once and turns into colour 0. A
						// falling freeze tile moves its recorded position.
						if (piece.type == 106) {
							blastTileX = piece.x;
							blastTileY = piece.y;
						} else if (piece.type == 109) {
							lightningX = piece.x;
							lightningY = piece.y;
							board[lightningY / cellHeight][lightningX / cellHeight] = 0;
							startLightning();
						} else if (piece.type == 110) {
							freezeX = piece.x;
							freezeY = piece.y;
						}
					}
				}
				checkMatches = true;
				fallingPieces.removeAllElements();
			}
		}
		if (matchesPending) {
			for (int i = 0; i < matchedPieces.size(); i++) {
				Piece piece;
				if ((piece = (Piece) matchedPieces.elementAt(i)) != null) {
					piece.update(delta);
					// A match animation that has finished holds its last frame until the clear.
					if (piece.sprite.isFinished())
						piece.sprite.setFrame(2);
				}
			}
		}
		// This is called every frame, but it does nothing until clearTimer reaches clearDelay.
		clearMatches(delta);
		if (comboCount <= 0) {
			idleTime += delta;
			if (idleTime > 8000 && SoccerGame.scene.state == 0)
				SoccerGame.scene.setState(4);
		} else {
			idleTime = 0;
		}
		SoccerGame.updateXpBar(delta, experience, levelThreshold);
		if (upgradeCooling)
			upgradeCooldown += delta;
		// The blast cooldown advances only during play. clearMatches grants a new charge after 15
		// seconds or 12 matches.
		if (blastCooling && gameState == 3)
			blastCooldown += delta;
		// A locked piece keeps fast-dropping on following frames until the next piece unlocks it.
		if (pieceLocked)
			fastDrop = true;
		// Bits are cleared after each frame, so a held key acts once until setKey sees a new
		// press.
		if (keyFlags != 0)
			keyFlags = 0;
	}

	/**
	 * Scores and removes the current match once clearTimer has reached clearDelay. It then grants
	 * power-up charges whose cooldown or match limit has passed, and starts gravity for the
	 * emptied cells.
	 */
	private void clearMatches(int delta) {
		if (clearTimer >= clearDelay) {
			// A clear of three or more pieces shows the chain banner with that size in place of
			// the combo banner.
			if (matchedPieces.size() > 2) {
				chainBannerShown = true;
				comboBannerShown = false;
				SoccerGame.chainBanner.setFrame(0);
				bigMatchSize = matchedPieces.size();
			} else
				chainBannerShown = false;
			SoccerGame.chainBanner.setFrame(0);
			clearTimer = 0;
			matchesPending = false;
			if (comboCount == 0)
				comboCount = 1;
			// The score is taken from the list size before the list is emptied.
			addScore(matchedPieces.size());
			matchedPieces.size();
			for (int i = 0; i < matchedPieces.size(); i++) {
				Piece piece;
				if ((piece = (Piece) matchedPieces.elementAt(i)) != null) {
					piece.update(delta);
					if (piece.state == 1) {
						if (piece.flyToAvatar)
							spawnEffect(piece.y / cellWidth, piece.x / cellWidth,
									SoccerGame.scene.offsetX + SoccerGame.scene.sprites[2].getFrame(0).x,
									SoccerGame.scene.offsetY + SoccerGame.scene.sprites[2].getFrame(0).y, piece.type);
						matchedPieces.removeElement(piece);
						// Stepping the index back makes up for the shift caused by removeElement,
						// so the next piece is not skipped.
						i--;
					}
				}
			}
			matchedPieces.removeAllElements();
			for (int row = totalSquareRows - 1; row > -1; row--) {
				for (int col = 0; col < totalSquareCol; col++) {
					// The flagged cells of the match become EMPTY. This is the only place matched
					// cells leave the grid.
					if ((board[row][col] & 0x10) != 0)
						board[row][col] = EMPTY;
				}
			}
			if (gameState == 3) {
				if (GameState.bonusUnlockedA) {
					if (!lightningActive && !freezeArmed && comboCount > 5 && !freezeActive)
						hasFreezeCharge = true;
				}
				if (GameState.bonusUnlockedD) {
					// A blast charge comes back after 15000 ms of cooldown or more than 12
					// matches. The upgrade returns after 18000 ms or more than 8 matches.
					// Lightning returns after 16000 ms or more than 7 matches, but only when no
					// lightning charge or armed tile exists.
					if (!lightningActive && (blastCooldown > 15000 || blastMatchCount > 12)) {
						blastCooling = false;
						blastCooldown = 0;
						blastMatchCount = 0;
						hasBlastCharge = true;
					}
				}
				if (GameState.dayBonusClaimed) {
					if (!lightningActive && (upgradeCooldown > 18000 || upgradeMatchCount > 8)) {
						upgradeMatchCount = 0;
						upgradeCooldown = 0;
						upgradeCooling = false;
						upgradeActive = true;
					}
				}
				if (GameState.bonusUnlockedE) {
					if (!lightningActive && !blastRunning && (lightningCooldown > 16000 || lightningMatchCount > 7)
							&& !hasLightningCharge && !lightningArmed) {
						hasLightningCharge = true;
						lightningCooldown = 0;
						lightningMatchCount = 0;
					}
				}
			}
			for (int row = 0; row < totalSquareRows; row++) {
				for (int col = 0; col < totalSquareCol; col++)
					visited[row][col] = false;
			}
			// Gravity starts straight away, so tiles above the cleared cells fall in.
			buildFallingPieces();
			gravityPending = true;
		}
	}

	/**
	 * Moves one outer tile a single cell to the next of the pivot's eight neighbours, if that cell
	 * is inside the grid and empty. Otherwise it returns false. Traced with y pointing down, the
	 * steps go left → top-left → top → top-right → right → bottom-right → bottom → bottom-left →
	 * left, so eight calls make a full turn.
	 */
	private static boolean rotateTile(int index) {
		if (fallingTiles[index][0] < fallingTiles[1][0]) {
			if (fallingTiles[index][1] < fallingTiles[1][1]) {
				if (fallingTiles[index][0] < totalSquareCol - 1 && board[fallingTiles[index][1]][fallingTiles[index][0] + 1] == EMPTY) {
					fallingTiles[index][0]++;
					return true;
				}
			} else if (fallingTiles[index][1] > fallingTiles[1][1]) {
				if (fallingTiles[index][1] > 0 && board[fallingTiles[index][1] - 1][fallingTiles[index][0]] == EMPTY) {
					fallingTiles[index][1]--;
					return true;
				}
			} else if (fallingTiles[index][1] > 0 && board[fallingTiles[index][1] - 1][fallingTiles[index][0]] == EMPTY) {
				fallingTiles[index][1]--;
				return true;
			}
		} else if (fallingTiles[index][0] > fallingTiles[1][0]) {
			if (fallingTiles[index][1] < fallingTiles[1][1]) {
				if (fallingTiles[index][1] < totalSquareRows - 1 && board[fallingTiles[index][1] + 1][fallingTiles[index][0]] == EMPTY) {
					fallingTiles[index][1]++;
					return true;
				}
			} else if (fallingTiles[index][1] > fallingTiles[1][1]) {
				if (fallingTiles[index][0] > 0 && board[fallingTiles[index][1]][fallingTiles[index][0] - 1] == EMPTY) {
					fallingTiles[index][0]--;
					return true;
				}
			} else if (fallingTiles[index][1] < totalSquareRows - 1 && board[fallingTiles[index][1] + 1][fallingTiles[index][0]] == EMPTY) {
				fallingTiles[index][1]++;
				return true;
			}
		} else if (fallingTiles[index][1] < fallingTiles[1][1]) {
			if (fallingTiles[index][0] < totalSquareCol - 1 && board[fallingTiles[index][1]][fallingTiles[index][0] + 1] == EMPTY) {
				fallingTiles[index][0]++;
				return true;
			}
		} else if (fallingTiles[index][1] > fallingTiles[1][1] && fallingTiles[index][0] > 0
				&& board[fallingTiles[index][1]][fallingTiles[index][0] - 1] == EMPTY) {
			fallingTiles[index][0]--;
			return true;
		}
		return false;
	}

	/**
	 * Repeat count 0 is a press and sets the bit. Repeat count 1 is a release and clears it,
	 * because flag ^ 0xffffffff equals ~flag. Any other count is ignored, and an unmapped key
	 * gives flag 0, which changes nothing.
	 */
	public final void setKey(int keyCode, int repeatCount) {
		if (repeatCount != 0 && repeatCount != 1)
			return;
		int keyResult = Device.mapKey(keyCode);
		int flag = 0;
		switch (keyResult) {
		case 50:
			flag = 4;
			break;
		case 52:
			flag = 1;
			break;
		case 53:
			flag = 16;
			break;
		case 54:
			flag = 2;
			break;
		case 56:
			flag = 8;
			if (gameState == 3)
				;
			break;
		default:
			break;
		}
		if (repeatCount == 0)
			keyFlags |= flag;
		else
			keyFlags &= (flag ^ 0xffffffff);
	}

	/**
	 * Empties the whole grid, prefills rows for higher levels, allocates the tile arrays and
	 * builds the first piece. layoutPieces needs fallingTiles allocated, so the allocation has to
	 * come first.
	 */
	private void resetBoard() {
		for (int y = totalSquareRows - 1; y > -1; y--) {
			for (int x = 0; x < totalSquareCol; x++) {
				board[y][x] = EMPTY;
			}
		}
		// Prefilled rows by level: 0 at level 1, 1 at levels 2-3, 2 at levels 4-5, 3 at levels 6-7
		// and 4 from level 8 on.
		int startRows;
		if (level == 1) {
			startRows = 0;
		} else if (level >= 2 && level < 4) {
			startRows = 1;
		} else if (level >= 4 && level < 6) {
			startRows = 2;
		} else if (level >= 6 && level < 8) {
			startRows = 3;
		} else {
			startRows = 4;
		}
		if (level != 1) {
			for (int y = totalSquareRows - 1; y >= totalSquareRows - startRows; y--) {
				for (int x = 0; x < totalSquareCol; x++) {
					if (y == totalSquareRows - 1) {
						// randRange(1, 99) yields 1-98, and 49 of those are even, so each bottom
						// cell fills with exactly even odds. Higher cells fill only above a filled
						// cell, which leaves no floating tiles.
						if (randRange(1, 99) % 2 == 0)
							board[y][x] = Math.abs(colorRandom.nextInt()) % colourRange;
					} else if (board[y + 1][x] != EMPTY && randRange(1, 99) % 2 == 0) {
						board[y][x] = Math.abs(colorRandom.nextInt()) % colourRange;
					}
				}
			}
		}
		fallingTiles = new int[3][4];
		savedTiles = new int[3][4];
		layoutPieces();
	}

	/**
	 * Turns the preview into the falling piece and draws a new preview. The first piece of a round
	 * is built at random instead, because no preview exists yet. Each new piece ends with
	 * computeMoves, so the ghost is ready before it is first drawn.
	 */
	private void layoutPieces() {
		pieceLocked = false;
		if (!firstPiece) {
			for (int f = 0; f < 3; f++) {
				for (int g = 0; g < 4; g++) {
					fallingTiles[f][g] = nextTiles[f][g];
					activeTileCount = nextTileCount;
				}
			}
			int tile = 0;
			while (tile < 3) {
				// Only colour cells (below EMPTY) block the spawn position. If any tile would
				// overlap one, the piece is laid flat across row 0 around the middle column.
				if (board[fallingTiles[tile][1]][fallingTiles[tile][0]] >= EMPTY) {
					tile++;
					continue;
				}
				System.out.println("SSSSSSSSSSSSSSSSS");
				fallingTiles[1][0] = totalSquareCol / 2;
				fallingTiles[1][1] = 0;
				fallingTiles[0][0] = fallingTiles[1][0] - 1;
				fallingTiles[0][1] = 0;
				fallingTiles[2][0] = fallingTiles[1][0] + 1;
				fallingTiles[2][1] = 0;
				break;
			}
			prepareNextTiles();
		} else {
			firstPiece = false;
			prepareNextTiles();
			// With 6 columns the pivot starts at column 3, row 1, and its side tiles sit at
			// columns 2 and 4 on row 0 or 1 at random. The right tile copies the left tile's
			// colour half of the time.
			fallingTiles[1][0] = totalSquareCol / 2;
			fallingTiles[1][1] = 1;
			fallingTiles[1][2] = Math.abs(colorRandom.nextInt()) % colourRange;
			fallingTiles[1][3] = 1;
			fallingTiles[0][0] = fallingTiles[1][0] - 1;
			if (randRange(1, 99) % 2 == 0)
				fallingTiles[0][1] = 1;
			else
				fallingTiles[0][1] = 0;
			fallingTiles[0][2] = Math.abs(colorRandom.nextInt()) % colourRange;
			fallingTiles[0][3] = 1;
			fallingTiles[2][0] = fallingTiles[1][0] + 1;
			if (randRange(1, 99) % 2 == 0)
				fallingTiles[2][1] = 1;
			else
				fallingTiles[2][1] = 0;
			if (randRange(1, 99) % 2 == 0)
				fallingTiles[2][2] = Math.abs(colorRandom.nextInt()) % colourRange;
			else
				fallingTiles[2][2] = fallingTiles[0][2];
			fallingTiles[2][3] = 1;
			nextTileCount = 3;
			activeTileCount = 3;
		}
		computeMoves();
	}

	private void prepareNextTiles() {
		nextTiles[1][0] = totalSquareCol / 2;
		nextTiles[1][1] = 1;
		boolean specialPlaced = false;
		// Specials are tried for tiles 1, 0 and then possibly 2. Each success uses up one charge,
		// so one piece can carry more than one special.
		if (!assignSpecial(1))
			nextTiles[1][2] = Math.abs(colorRandom.nextInt()) % colourRange;
		else
			specialPlaced = true;
		nextTiles[1][3] = 1;
		nextTiles[0][0] = nextTiles[1][0] - 1;
		if (randRange(1, 99) % 2 == 0)
			nextTiles[0][1] = 1;
		else
			nextTiles[0][1] = 0;
		boolean specialTaken;
		if (!(specialTaken = assignSpecial(0)))
			nextTiles[0][2] = Math.abs(colorRandom.nextInt()) % colourRange;
		else
			specialPlaced = true;
		nextTiles[0][3] = 1;
		nextTiles[2][0] = nextTiles[1][0] + 1;
		if (randRange(1, 99) % 2 == 0)
			nextTiles[2][1] = 1;
		else
			nextTiles[2][1] = 0;
		// Half the time tile 2 gets its own colour or special. Otherwise it copies tile 0's
		// colour, unless a special was already placed in this piece, in which case it gets a fresh
		// random colour.
		if (randRange(1, 99) % 2 == 0) {
			if (!(specialTaken = assignSpecial(2)))
				nextTiles[2][2] = Math.abs(colorRandom.nextInt()) % colourRange;
		} else if (!specialPlaced) {
			nextTiles[2][2] = nextTiles[0][2];
		} else
			nextTiles[2][2] = Math.abs(colorRandom.nextInt()) % colourRange;
		nextTiles[2][3] = 1;
		nextTileCount = 3;
		// specialTaken holds only the result for tile 2 or tile 0. When it is false, the piece size is
		// chosen at random; 3 is most likely, 1 least.
		if (!specialTaken) {
			if (randRange(0, 99) % 2 == 0)
				nextTileCount = 3;
			else if (randRange(0, 99) % 2 == 0)
				nextTileCount = 2;
			else if (randRange(0, 99) % 2 == 0)
				nextTileCount = 3;
			else
				nextTileCount = 1;
		}
		// While the upgrade is active, up to upgradeMax pieces are turned entirely into
		// wildcards (108). After that the upgrade ends and starts its cooldown.
		if (upgradeActive && countdown < 80) {
			nextTileCount = 3;
			if (upgradesTaken < upgradeMax) {
				upgradesTaken++;
				// A special replaced by a wildcard gives its charge back, so the special can
				// appear again later.
				if (nextTiles[0][2] != 106 && nextTiles[0][2] != 109 && nextTiles[0][2] != 110) {
					nextTiles[0][2] = 108;
				} else {
					if (nextTiles[0][2] == 106)
						hasBlastCharge = true;
					else if (nextTiles[0][2] == 110)
						hasFreezeCharge = true;
					else
						hasLightningCharge = true;
					nextTiles[0][2] = 108;
				}
				if (nextTiles[1][2] != 106 && nextTiles[1][2] != 109 && nextTiles[1][2] != 110) {
					nextTiles[1][2] = 108;
				} else {
					if (nextTiles[1][2] == 106)
						hasBlastCharge = true;
					else if (nextTiles[1][2] == 110)
						hasFreezeCharge = true;
					else
						hasLightningCharge = true;
					nextTiles[1][2] = 108;
				}
				if (nextTiles[2][2] != 106 && nextTiles[2][2] != 109 && nextTiles[2][2] != 110) {
					nextTiles[2][2] = 108;
				} else {
					if (nextTiles[2][2] == 106)
						hasBlastCharge = true;
					else if (nextTiles[2][2] == 110)
						hasFreezeCharge = true;
					else
						hasLightningCharge = true;
					nextTiles[2][2] = 108;
				}
			} else {
				upgradesTaken = 0;
				upgradeActive = false;
				upgradeCooling = true;
				experience += 15;
				roundXp += 15;
				upgradeCooldown = 0;
			}
		}
		// During lightning, every new piece has three tiles of one random colour from 0 to
		// colourRange − 1.
		if (lightningActive) {
			nextTileCount = 3;
			int color = randRange(0, colourRange);
			nextTiles[0][2] = color;
			nextTiles[1][2] = color;
			nextTiles[2][2] = color;
		}
	}

	/**
	 * Flood fill that adds a Piece for each connected cell equal to type and flags the cell with
	 * 0x10. A flagged cell no longer equals type, which ends the recursion without a visited
	 * array.
	 */
	private void collectMatch(int row, int col, int type) {
		if (board[row][col] != type)
			return;
		Sprite2 effectSprite = new Sprite2();
		switch (board[row][col]) {
		case 0:
			effectSprite = new Sprite2(typeImage0);
			break;
		case 1:
			effectSprite = new Sprite2(typeImage1);
			break;
		case 2:
			effectSprite = new Sprite2(typeImage2);
			break;
		case 3:
			effectSprite = new Sprite2(typeImage3);
			break;
		case 4:
			effectSprite = new Sprite2(typeImage4);
			break;
		case 5:
			effectSprite = new Sprite2(typeImage4);
			break;
		default:
			break;
		}
		Piece piece = new Piece(col * cellWidth, row * cellHeight, effectSprite, board[row][col]);
		matchedPieces.addElement(piece);
		board[row][col] = board[row][col] | 0x10;

		if (row < totalSquareRows && col - 1 >= 0)
			collectMatch(row, col - 1, type);
		if (row < totalSquareRows && col + 1 < totalSquareCol)
			collectMatch(row, col + 1, type);
		if (row - 1 >= 0 && col < totalSquareCol)
			collectMatch(row - 1, col, type);
		if (row + 1 < totalSquareRows && col < totalSquareCol)
			collectMatch(row + 1, col, type);
	}

	/**
	 * Counts the cells connected orthogonally that equal type, using visited so no cell is counted
	 * twice. The recursion can go as deep as the number of cells in the group.
	 */
	private void countMatch(int row, int col, int type) {
		if (board[row][col] == type) {
			groupSize += 1;
			visited[row][col] = true;
			if (row < totalSquareRows && col - 1 >= 0 && !visited[row][col - 1])
				countMatch(row, col - 1, type);
			if (row < totalSquareRows && col + 1 < totalSquareCol && !visited[row][col + 1])
				countMatch(row, col + 1, type);
			if (row - 1 >= 0 && col < totalSquareCol && !visited[row - 1][col])
				countMatch(row - 1, col, type);
			if (row + 1 < totalSquareRows && col < totalSquareCol && !visited[row + 1][col])
				countMatch(row + 1, col, type);
		} else {
			return;
		}
	}

	/**
	 * The freeze lasts 15000 ms. tick stops the countdown for that long and then ends it.
	 */
	private void startFreeze() {
		Device.vibrate(500);
		freezeArmed = false;
		freezeActive = true;
		freezeTime = 0;
		freezeDuration = 15000;
	}

	/**
	 * Lightning restarts its own timers and uses up its cooldown and match counters. update drives
	 * it for 4000 ms from here.
	 */
	private void startLightning() {
		Device.vibrate(500);
		lightningTime = 0;
		lightningActive = true;
		lightningSpawnTime = 0;
		lightningMatchCount = 0;
		lightningCooldown = 0;
		lightningArmed = false;
	}

	/**
	 * Blast has priority, then freeze, then lightning. Blast waits until the countdown is below 85
	 * and lightning until it is below 78, so neither appears in the opening seconds.
	 */
	private boolean assignSpecial(int index) {
		if (hasBlastCharge && GameState.bonusUnlockedD && countdown < 85) {
			hasBlastCharge = false;
			nextTiles[index][2] = 106;
			return true;
		}
		if (hasFreezeCharge && GameState.bonusUnlockedA) {
			hasFreezeCharge = false;
			nextTiles[index][2] = 110;
			return true;
		}
		if (hasLightningCharge && GameState.bonusUnlockedE && countdown < 78) {
			hasLightningCharge = false;
			nextTiles[index][2] = 109;
			return true;
		}
		return false;
	}

	/**
	 * Rows are drawn bottom to top. The same pass counts filled cells and tracks the highest
	 * filled row for the lightning logic. Drawing errors are printed and swallowed, so a bad cell
	 * cannot stop the frame.
	 */
	private void drawBoard(Graphics graphics) {
		try {
			filledCells = 0;
			for (int y = totalSquareRows - 1; y > -1; y--) {
				for (int x = 0; x < totalSquareCol; x++) {
					if (board[y][x] != EMPTY) {
						if (topRow >= y)
							topRow = y;
						filledCells++;
					}
					drawCell(board[y][x], x * cellHeight, y * cellWidth - boardScrollY, graphics);
				}
			}
			return;
		} catch (Exception e) {
			System.out.println("ERROR IN DRAW BLOCKS");
			return;
		}
	}

	/**
	 * Draws the grid kept during gravity. After buildFallingPieces this is the same array as
	 * board, minus the lifted tiles.
	 */
	private void drawStatic(Graphics graphics) {
		for (int y = totalSquareRows - 1; y > -1; y--) {
			for (int x = 0; x < totalSquareCol; x++) {
				drawCell(staticBoard[y][x], x * cellHeight, y * cellWidth, graphics);
			}
		}
	}

	/**
	 * Frame 8 tiles the inside of the grid, frames 4-7 run along the top, bottom, left and right
	 * edges, and frames 0-3 cap the four corners.
	 */
	private void drawBackground(Graphics graphics) {
		boardFrame.setFrame(8);
		int xCounter = boardX;
		for (int yCounter = boardY; yCounter < boardY + (totalSquareRows - 1) * cellHeight; yCounter += boardFrame.getFrameHeight(8)) {
			for (; xCounter < boardX + (totalSquareCol - 1) * cellHeight; xCounter += boardFrame.getFrameWidth(8)) {
				boardFrame.draw(graphics, xCounter, yCounter);
			}
			xCounter = boardX;
		}
		boardFrame.setFrame(4);
		for (xCounter = boardX; xCounter < boardX + (totalSquareCol - 1) * cellHeight; xCounter += boardFrame.getFrameWidth(4)) {
			boardFrame.draw(graphics, xCounter, boardY);
		}
		boardFrame.setFrame(5);
		for (xCounter = boardX; xCounter < boardX + (totalSquareCol - 1) * cellHeight; xCounter += boardFrame.getFrameWidth(5)) {
			boardFrame.draw(graphics, xCounter, boardY + (totalSquareRows - 1) * cellHeight);
		}
		boardFrame.setFrame(6);
		for (int yCounter = boardY; yCounter < boardY + (totalSquareRows - 1) * cellHeight; yCounter += boardFrame.getFrameHeight(6)) {
			boardFrame.draw(graphics, boardX, yCounter);
		}
		boardFrame.setFrame(7);
		for (int yCounter = boardY; yCounter < boardY + (totalSquareRows - 1) * cellHeight; yCounter += boardFrame.getFrameHeight(6)) {
			boardFrame.draw(graphics, boardX + (totalSquareCol - 1) * cellHeight, yCounter);
		}
		boardFrame.setFrame(0);
		boardFrame.draw(graphics, boardX, boardY);
		boardFrame.setFrame(1);
		boardFrame.draw(graphics, boardX, boardY + (totalSquareRows - 1) * cellHeight);
		boardFrame.setFrame(2);
		boardFrame.draw(graphics, boardX + (totalSquareCol - 1) * cellHeight, boardY);
		boardFrame.setFrame(3);
		boardFrame.draw(graphics, boardX + (totalSquareCol - 1) * cellHeight, boardY + (totalSquareRows - 1) * cellHeight);
		// blinks the warning overlay while time is running out
		if (countdown < 10 && countdown > 0) {
			blinkTimer += frameDelta;
			if (blinkTimer < 200) {
				int overlayX = boardX;
				for (int yCounter = boardY; yCounter < boardY + totalSquareRows * cellHeight; yCounter += warningOverlay.getHeight()) {
					for (; overlayX < boardX + totalSquareCol * cellHeight; overlayX += warningOverlay.getWidth()) {
						warningOverlay.draw(graphics, overlayX, yCounter);
					}
					overlayX = boardX;
				}
			} else if (blinkTimer > 300)
				blinkTimer = 0;
		}
	}

	/**
	 * Writes a landed tile into board, handles special tiles and reports whether the tile may be
	 * marked placed. In simulation it only records the stopping position and returns false, so the
	 * traced tile is never marked placed. During lightning it writes the tile, adds a bolt and
	 * returns true.
	 */
	private boolean placeCell(int type, int y, int x, int id) {
		if (simulating) {
			fallingTiles[id][1] = y;
			fallingTiles[id][0] = x;
			fallingTiles[id][2] = type;
			return false;
		}
		if (lightningActive) {
			board[y][x] = type;
			spawnBlock(y, x);
			pieceLocked = true;
			return true;
		}
		// Landing on the top row ends the round. If a match or flying burst is still pending, the
		// clear is forced and the tile is not placed, so the landing is retried on a later step.
		if (y <= 0) {
			if (matchedPieces.size() != 0 || movers.size() != 0) {
				clearTimer = clearDelay;
				tick(frameDelta);
				return false;
			}
			GameState.roundFinished = true;
			// When the grid overflows, the bonus is roundXp × 2 + 33, for example 43 for 5 XP. The
			// tile is still written below.
			bonusScore = (roundXp << 1) + (0 * pointsPerCell + 33);
			GameState.bonusTotal += bonusScore;
			gameOver = true;
			SoccerGame.resultScore = score;
			lastScore = score;
			SoccerGame.resultLevel = level;
			SoccerGame.resultXpBonus = roundXp;
			SoccerGame.useAltEnd = true;
		}
		if (fastDrop) {
			landingEffect.setFrame(0);
			Sprite landing = new Sprite(x * cellWidth + boardX, y * cellHeight + boardY, landingEffect, 13);
			explosions.addElement(landing);
		}
		try {
			board[y][x] = type;
			switch (type) {
			case 106:
				blastArmed = true;
				blastDelay = 0;
				blastTileX = x * cellWidth;
				blastTileY = y * cellWidth;
				break;
			case 108:
				// the wildcard takes the colour of a neighbouring tile
				if (y < totalSquareRows - 1) {
					if (board[y + 1][x] == 106)
						board[y][x] = 0;
					else if (board[y + 1][x] == 109)
						board[y][x] = 0;
					else if (board[y + 1][x] != 110) {
						if ((board[y + 1][x] & 0x10) != 0) {
							switch (board[y + 1][x] & 0xffffffef) {
							case 0:
								board[y][x] = 0;
								break;
							case 1:
								board[y][x] = 1;
								break;
							case 2:
								board[y][x] = 2;
								break;
							case 3:
								board[y][x] = 3;
								break;
							case 4:
								board[y][x] = 4;
								break;
							default:
								break;
							}
							break;
						}
						board[y][x] = board[y + 1][x];
						break;
					}
				} else {
					if (x == 0) {
						if (board[y][x + 1] < EMPTY) {
							board[y][x] = board[y][x + 1];
							break;
						}
						board[y][x] = 0;
						break;
					}
					if (x == totalSquareCol - 1) {
						if (board[y][x - 1] < EMPTY) {
							board[y][x] = board[y][x - 1];
							break;
						}
						board[y][x] = 0;
						break;
					}
					if (board[y][x - 1] < EMPTY && x - 1 > 0) {
						board[y][x] = board[y][x - 1];
						break;
					}
					if (board[y][x + 1] < EMPTY && x + 1 < totalSquareCol) {
						board[y][x] = board[y][x + 1];
						break;
					}
				}
				board[y][x] = 0;
				break;
			case 109:
				// Lightning and freeze start as soon as their tile lands, and the tile's cell
				// becomes colour 0. A blast only arms here, and update fires it 50 ms later.
				lightningArmed = true;
				lightningX = x * cellWidth;
				lightningY = y * cellWidth;
				board[lightningY / cellHeight][lightningX / cellHeight] = 0;
				startLightning();
				break;
			case 110:
				freezeArmed = true;
				freezeX = x * cellWidth;
				freezeY = y * cellWidth;
				board[freezeY / cellHeight][freezeX / cellHeight] = 0;
				startFreeze();
				break;
			default:
				break;
			}
			// Errors while writing the grid are swallowed, and the call still returns true.
			pieceLocked = true;
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Draws one cell at a grid-relative pixel position. Special tiles advance their animation on
	 * every call. EMPTY and unknown values draw nothing.
	 */
	private void drawCell(int type, int x, int y, Graphics graphics) {
		try {
			switch (type) {
			case 0:
				tileSprite0.draw(graphics, x + boardX, y + boardY);
				return;
			case 1:
				tileSprite1.draw(graphics, x + boardX, y + boardY);
				return;
			case 2:
				tileSprite2.draw(graphics, x + boardX, y + boardY);
				return;
			case 3:
				tileSprite3.draw(graphics, x + boardX, y + boardY);
				return;
			case 4:
				tileSprite4.draw(graphics, x + boardX, y + boardY);
				return;
			case 106:
				blastTileSprite.advance(frameDelta);
				blastTileSprite.draw(graphics, x + boardX, y + boardY);
				return;
			case 108:
				upgradeTileSprite.advance(frameDelta);
				upgradeTileSprite.draw(graphics, x + boardX, y + boardY);
				return;
			case 109:
				lightningTileSprite.advance(frameDelta);
				lightningTileSprite.draw(graphics, x + boardX, y + boardY);
				break;
			case 110:
				freezeTileSprite.advance(frameDelta);
				freezeTileSprite.draw(graphics, x + boardX, y + boardY);
				return;
			default:
				break;
			}
			return;
		} catch (Exception e) {
			System.out.println("error is:" + e);
			return;
		}
	}

	/**
	 * Simulates the drop of the current piece to find where its ghost tiles land.
	 */
	private void computeMoves() {
		// The simulation runs moveGroups once per board row, which is enough steps for any tile to
		// reach the bottom. The real rows are then restored from savedRows, so only the ghost copy
		// keeps the landing rows.
		simulating = true;
		for (int i = 0; i < savedRows.length; i++) {
			savedRows[i] = fallingTiles[i][1];
		}
		for (int c = 0; c < totalSquareRows; c++) {
			moveGroups();
		}
		simulating = false;
		for (int i = 0; i < savedRows.length; i++) {
			ghostTiles[i][1] = fallingTiles[i][1];
			ghostTiles[i][0] = fallingTiles[i][0];
			ghostTiles[i][2] = fallingTiles[i][2];
		}
		for (int i = 0; i < savedRows.length; i++) {
			fallingTiles[i][1] = savedRows[i];
		}
		// The simulation lets tiles of one column fall onto the same cell, because falling tiles
		// are not in board. These corrections stack the upper tile one row above the lower one.
		// For example, tiles 0 and 1 in column 2 both trace to row 12, so tile 0's ghost moves to
		// row 11.
		if (activeTileCount == 2 && ghostTiles[0][0] == ghostTiles[1][0]) {
			if (fallingTiles[0][1] < fallingTiles[1][1]) {
				ghostTiles[0][1] = ghostTiles[1][1] - 1;
			} else if (fallingTiles[0][1] > fallingTiles[1][1]) {
				ghostTiles[1][1] = ghostTiles[0][1] - 1;
			}
		}
		if (activeTileCount == 3) {
			if (ghostTiles[0][0] == ghostTiles[1][0] && ghostTiles[0][0] == ghostTiles[2][0]) {
				if (fallingTiles[0][1] < fallingTiles[2][1]) {
					ghostTiles[1][1] = ghostTiles[2][1] - 1;
					ghostTiles[0][1] = ghostTiles[1][1] - 1;
				} else if (fallingTiles[0][1] > fallingTiles[2][1]) {
					ghostTiles[1][1] = ghostTiles[0][1] - 1;
					ghostTiles[2][1] = ghostTiles[1][1] - 1;
				}
			} else {
				if (ghostTiles[0][0] == ghostTiles[1][0]) {
					if (fallingTiles[0][1] < fallingTiles[1][1]) {
						ghostTiles[0][1] = ghostTiles[1][1] - 1;
					} else if (fallingTiles[0][1] > fallingTiles[1][1]) {
						ghostTiles[1][1] = ghostTiles[0][1] - 1;
					}
				}
				if (ghostTiles[0][0] == ghostTiles[2][0]) {
					if (fallingTiles[0][1] < fallingTiles[2][1]) {
						ghostTiles[0][1] = ghostTiles[2][1] - 1;
					} else if (fallingTiles[0][1] > fallingTiles[2][1]) {
						ghostTiles[2][1] = ghostTiles[0][1] - 1;
					}
				}
				if (ghostTiles[1][0] == ghostTiles[2][0]) {
					if (fallingTiles[1][1] < fallingTiles[2][1]) {
						ghostTiles[1][1] = ghostTiles[2][1] - 1;
					} else if (fallingTiles[1][1] > fallingTiles[2][1]) {
						ghostTiles[2][1] = ghostTiles[1][1] - 1;
					}
				}
				// When tiles 1 and 2 share a column to the left of tile 0, tile 0's ghost keeps
				// sliding down its own column through empty cells.
				if (ghostTiles[1][0] == ghostTiles[2][0] && ghostTiles[1][0] < ghostTiles[0][0]) {
					for (int w = ghostTiles[0][1] + 1; w < totalSquareRows && board[w][ghostTiles[0][0]] == EMPTY; w++) {
						ghostTiles[0][1] = w;
					}
				}
			}
		}
		for (int i = 0; i < 3; i++) {
			if (i != 2 || activeTileCount == 3) {
				// For a wildcard, the ghost shows the colour it would take on landing, using the
				// same rule as placeCell: the cell below with its flag removed, or the bottom-row
				// neighbours.
				int landingRow = fallingTiles[i][1];
				while (landingRow < totalSquareRows - 1 && board[landingRow + 1][fallingTiles[i][0]] == EMPTY) {
					landingRow++;
				}
				if (landingRow < totalSquareRows - 1) {
					if (fallingTiles[i][2] == 108) {
						if ((board[landingRow + 1][fallingTiles[i][0]] & 0x10) != 0) {
							switch (board[landingRow + 1][fallingTiles[i][0]] & 0xffffffef) {
							case 0:
								ghostTiles[i][2] = 0;
								break;
							case 1:
								ghostTiles[i][2] = 1;
								break;
							case 2:
								ghostTiles[i][2] = 2;
								break;
							case 3:
								ghostTiles[i][2] = 3;
								break;
							case 4:
								ghostTiles[i][2] = 4;
								break;
							default:
								break;
							}
						} else {
							ghostTiles[i][2] = board[landingRow + 1][fallingTiles[i][0]];
						}
					}
				} else if (fallingTiles[i][2] == 108) {
					if (ghostTiles[i][0] == 0) {
						if (board[ghostTiles[i][1]][ghostTiles[i][0] + 1] < EMPTY)
							ghostTiles[i][2] = board[ghostTiles[i][1]][ghostTiles[i][0] + 1];
						else
							ghostTiles[i][2] = 0;
					} else if (ghostTiles[i][0] == totalSquareCol - 1) {
						if (board[ghostTiles[i][1]][ghostTiles[i][0] - 1] < EMPTY)
							ghostTiles[i][2] = board[ghostTiles[i][1]][ghostTiles[i][0] - 1];
						else
							ghostTiles[i][2] = 0;
					} else if (board[ghostTiles[i][1]][ghostTiles[i][0] - 1] < EMPTY && ghostTiles[i][0] - 1 > 0) {
						ghostTiles[i][2] = board[ghostTiles[i][1]][ghostTiles[i][0] - 1];
					} else if (board[ghostTiles[i][1]][ghostTiles[i][0] + 1] < EMPTY && ghostTiles[i][0] - 1 < totalSquareCol - 1) {
						ghostTiles[i][2] = board[ghostTiles[i][1]][ghostTiles[i][0] + 1];
					} else {
						ghostTiles[i][2] = 0;
					}
				}
			}
		}
	}

	/**
	 * Advances the match timer and runs one gravity step of the piece when one is due, then
	 * refreshes the ghost. A timed call steps once dropTimer passes 700 ms, for example on the
	 * 18th frame at 40 ms. An untimed call steps at once.
	 */
	private void stepPiece(int delta, boolean timed) {
		if (!fastDrop)
			clearTimer += delta;
		// With nothing matched, the timer wraps back to 0 so it does not build up.
		if (matchedPieces.size() == 0 && clearTimer >= clearDelay)
			clearTimer = 0;
		if (lightningActive)
			dropTimer = 700;
		if (timed) {
			dropTimer += delta;
			if (dropTimer > 700) {
				stepDue = true;
				dropTimer = 0;
			} else
				stepDue = false;
			if (!stepDue) {
				computeMoves();
				return;
			}
		} else {
			stepDue = true;
		}
		moveGroups();
		computeMoves();
	}

	/**
	 * Moves each still-falling tile down one row or lands it. When two tiles share a column the
	 * lower one is handled first. Once it is written into board, the upper tile sees it and stacks
	 * on it. In the other order the upper tile would move into the lower tile's cell.
	 */
	private void moveGroups() {
		if (activeTileCount == 1) {
			if (fallingTiles[1][1] < totalSquareRows - 1 && board[fallingTiles[1][1] + 1][fallingTiles[1][0]] == EMPTY) {
				fallingTiles[1][1] = fallingTiles[1][1] + 1;
				return;
			}
			// A single tile is replaced as soon as it lands, and the 0x10 flags are removed so the
			// next scan re-finds every group.
			if (placeCell(fallingTiles[1][2], fallingTiles[1][1], fallingTiles[1][0], 1)) {
				fallingTiles[1][3] = 0;
				layoutPieces();
				pieceLocked = false;
				checkMatches = true;
				for (int y = totalSquareRows - 1; y > -1; y--) {
					for (int x = 0; x < totalSquareCol; x++) {
						if ((board[y][x] & 0x10) != 0) {
							board[y][x] = board[y][x] & (0xffffffef);
						}
					}
				}
			}
			return;
		}
		try {
			int placedCount = 0;
			// Bottom-up order: a higher tile 0 means index 2, 1, 0. A lower one means 0, 1, 2.
			if (fallingTiles[0][0] == fallingTiles[2][0] && activeTileCount == 3) {
				if (fallingTiles[0][1] < fallingTiles[2][1]) {
					for (int t = 2; t >= 0; t--) {
						if (t != 2 || activeTileCount == 3) {
							if (fallingTiles[t][3] == 0)
								placedCount++;
							if (fallingTiles[t][3] == 1) {
								if (fallingTiles[t][1] < totalSquareRows - 1 && board[fallingTiles[t][1] + 1][fallingTiles[t][0]] == EMPTY) {
									fallingTiles[t][1] = fallingTiles[t][1] + 1;
								} else {
									if (placeCell(fallingTiles[t][2], fallingTiles[t][1], fallingTiles[t][0], t)) {
										fallingTiles[t][3] = 0;
										pieceLocked = true;
									}
								}
							}
						}
					}
				} else if (fallingTiles[0][1] > fallingTiles[2][1]) {
					for (int t = 0; t < 3; t++) {
						if (t != 2 || activeTileCount == 3) {
							if (fallingTiles[t][3] == 0)
								placedCount++;
							if (fallingTiles[t][3] == 1) {
								if (fallingTiles[t][1] < totalSquareRows - 1 && board[fallingTiles[t][1] + 1][fallingTiles[t][0]] == EMPTY) {
									fallingTiles[t][1] = fallingTiles[t][1] + 1;
								} else {
									if (placeCell(fallingTiles[t][2], fallingTiles[t][1], fallingTiles[t][0], t)) {
										fallingTiles[t][3] = 0;
										pieceLocked = true;
									}
								}
							}
						}
					}
				}
			} else if (fallingTiles[0][0] == fallingTiles[1][0] && activeTileCount == 3) {
				if (fallingTiles[0][1] < fallingTiles[1][1]) {
					for (int t = 2; t >= 0; t--) {
						if (t != 2 || activeTileCount == 3) {
							if (fallingTiles[t][3] == 0)
								placedCount++;
							if (fallingTiles[t][3] == 1) {
								if (fallingTiles[t][1] < totalSquareRows - 1 && board[fallingTiles[t][1] + 1][fallingTiles[t][0]] == EMPTY) {
									fallingTiles[t][1] = fallingTiles[t][1] + 1;
								} else {
									if (placeCell(fallingTiles[t][2], fallingTiles[t][1], fallingTiles[t][0], t)) {
										fallingTiles[t][3] = 0;
										pieceLocked = true;
									}
								}
							}
						}
					}
				} else if (fallingTiles[0][1] > fallingTiles[1][1]) {
					for (int t = 0; t < 3; t++) {
						if (t != 2 || activeTileCount == 3) {
							if (fallingTiles[t][3] == 0)
								placedCount++;
							if (fallingTiles[t][3] == 1) {
								if (fallingTiles[t][1] < totalSquareRows - 1 && board[fallingTiles[t][1] + 1][fallingTiles[t][0]] == EMPTY) {
									fallingTiles[t][1] = fallingTiles[t][1] + 1;
								} else {
									if (placeCell(fallingTiles[t][2], fallingTiles[t][1], fallingTiles[t][0], t)) {
										fallingTiles[t][3] = 0;
										pieceLocked = true;
									}
								}
							}
						}
					}
				}
			} else if (fallingTiles[1][0] == fallingTiles[2][0] && activeTileCount == 3) {
				if (fallingTiles[1][1] < fallingTiles[2][1]) {
					for (int t = 2; t >= 0; t--) {
						if (t != 2 || activeTileCount == 3) {
							if (fallingTiles[t][3] == 0)
								placedCount++;
							if (fallingTiles[t][3] == 1) {
								if (fallingTiles[t][1] < totalSquareRows - 1 && board[fallingTiles[t][1] + 1][fallingTiles[t][0]] == EMPTY) {
									fallingTiles[t][1] = fallingTiles[t][1] + 1;
								} else {
									if (placeCell(fallingTiles[t][2], fallingTiles[t][1], fallingTiles[t][0], t)) {
										fallingTiles[t][3] = 0;
										pieceLocked = true;
									}
								}
							}
						}
					}
				} else if (fallingTiles[1][1] > fallingTiles[2][1]) {
					for (int t = 0; t < 3; t++) {
						if (t != 2 || activeTileCount == 3) {
							if (fallingTiles[t][3] == 0)
								placedCount++;
							if (fallingTiles[t][3] == 1) {
								if (fallingTiles[t][1] < totalSquareRows - 1 && board[fallingTiles[t][1] + 1][fallingTiles[t][0]] == EMPTY) {
									fallingTiles[t][1] = fallingTiles[t][1] + 1;
								} else {
									if (placeCell(fallingTiles[t][2], fallingTiles[t][1], fallingTiles[t][0], t)) {
										fallingTiles[t][3] = 0;
										pieceLocked = true;
									}
								}
							}
						}
					}
				}
			} else if (activeTileCount == 2) {
				// A two-tile piece uses the same ordering for tiles 0 and 1. Tile 2 is skipped
				// inside the loop.
				if (fallingTiles[0][1] < fallingTiles[1][1]) {
					for (int t = 2; t >= 0; t--) {
						if (t != 2 || activeTileCount == 3) {
							if (fallingTiles[t][3] == 0)
								placedCount++;
							if (fallingTiles[t][3] == 1) {
								if (fallingTiles[t][1] < totalSquareRows - 1 && board[fallingTiles[t][1] + 1][fallingTiles[t][0]] == EMPTY) {
									fallingTiles[t][1] = fallingTiles[t][1] + 1;
								} else {
									if (placeCell(fallingTiles[t][2], fallingTiles[t][1], fallingTiles[t][0], t)) {
										fallingTiles[t][3] = 0;
										pieceLocked = true;
									}
								}
							}
						}
					}
				} else {
					for (int t = 0; t < 3; t++) {
						if (t != 2 || activeTileCount == 3) {
							if (fallingTiles[t][3] == 0)
								placedCount++;
							if (fallingTiles[t][3] == 1) {
								if (fallingTiles[t][1] < totalSquareRows - 1 && board[fallingTiles[t][1] + 1][fallingTiles[t][0]] == EMPTY) {
									fallingTiles[t][1] = fallingTiles[t][1] + 1;
								} else {
									if (placeCell(fallingTiles[t][2], fallingTiles[t][1], fallingTiles[t][0], t)) {
										fallingTiles[t][3] = 0;
										pieceLocked = true;
									}
								}
							}
						}
					}
				}
			} else {
				for (int t = 0; t < 3; t++) {
					if (t != 2 || activeTileCount == 3) {
						if (fallingTiles[t][3] == 0)
							placedCount++;
						if (fallingTiles[t][3] == 1) {
							if (fallingTiles[t][1] < totalSquareRows - 1 && board[fallingTiles[t][1] + 1][fallingTiles[t][0]] == EMPTY) {
								fallingTiles[t][1] = fallingTiles[t][1] + 1;
							} else {
								if (placeCell(fallingTiles[t][2], fallingTiles[t][1], fallingTiles[t][0], t)) {
									fallingTiles[t][3] = 0;
									pieceLocked = true;
								}
							}
						}
					}
				}
			}
			// A simulated pass must never replace the piece, or computeMoves would throw away the
			// real one.
			if (simulating)
				return;
			int tilesNeeded = 3;
			if (activeTileCount < 3)
				tilesNeeded = 2;
			// The piece is replaced only when every active tile has landed: three for a full
			// piece, two otherwise. placedCount counts tiles that were already placed before this step, so
			// the swap happens one step after the last tile lands.
			if (placedCount >= tilesNeeded) {
				// Removing the match flags here puts matched cells back to plain colours, so the
				// scan requested for the next update collects groups again, including any that the
				// new tiles extend.
				layoutPieces();
				pieceLocked = false;
				checkMatches = true;
				for (int y = totalSquareRows - 1; y > -1; y--) {
					for (int x = 0; x < totalSquareCol; x++) {
						if ((board[y][x] & 0x10) != 0) {
							board[y][x] = board[y][x] & (0xffffffef);
						}
					}
				}
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Only tiles that are still falling are drawn, with the drop highlight one cell above each
	 * while fast-dropping. Ghosts are drawn after them.
	 */
	private void drawPieces(Graphics graphics) {
		if (activeTileCount == 1) {
			if (fallingTiles[1][3] != 0) {
				if (fastDrop)
					dropHighlight.draw(graphics, fallingTiles[1][0] * cellWidth + boardX, fallingTiles[1][1] * cellHeight + boardY - cellHeight);
				drawCell(fallingTiles[1][2], fallingTiles[1][0] * cellWidth, fallingTiles[1][1] * cellHeight, graphics);
			}
			drawGhosts(graphics);
			return;
		}
		for (int i = 0; i < 3; i++) {
			if ((i != 2 || activeTileCount == 3) && fallingTiles[i][3] != 0) {
				if (fastDrop)
					dropHighlight.draw(graphics, fallingTiles[i][0] * cellWidth + boardX, fallingTiles[i][1] * cellHeight + boardY - cellHeight);
				drawCell(fallingTiles[i][2], fallingTiles[i][0] * cellWidth, fallingTiles[i][1] * cellHeight, graphics);
			}
		}
		drawGhosts(graphics);
	}

	/**
	 * Each ghost uses its colour frame. Any non-colour type falls back to the default frame.
	 */
	private void drawGhosts(Graphics graphics) {
		if (activeTileCount == 1) {
			int frame;
			switch (ghostTiles[1][2]) {
			case 0:
				frame = 0;
				break;
			case 1:
				frame = 1;
				break;
			case 2:
				frame = 2;
				break;
			case 3:
				frame = 3;
				break;
			case 4:
				frame = 4;
				break;
			default:
				frame = 5;
				break;
			}
			ghostSprite.setFrame(frame); // frame 5 is grey
			ghostSprite.draw(graphics, ghostTiles[1][0] * cellHeight + boardX, ghostTiles[1][1] * cellWidth + boardY);
			return;
		}
		for (int i = 0; i < 3; i++) {
			if (i != 2 || activeTileCount == 3) {
				int frame;
				switch (ghostTiles[i][2]) {
				case 0:
					frame = 0;
					break;
				case 1:
					frame = 1;
					break;
				case 2:
					frame = 2;
					break;
				case 3:
					frame = 3;
					break;
				case 4:
					frame = 4;
					break;
				default:
					frame = 5;
					break;
				}
				ghostSprite.setFrame(frame); // frame 5 is grey
				ghostSprite.draw(graphics, ghostTiles[i][0] * cellHeight + boardX, ghostTiles[i][1] * cellWidth + boardY);
			}
		}
	}

	private static int randRange(int min, int max) {
		// Returns a value from min inclusive to max exclusive; it requires max > min, since Random.nextInt
		// rejects a bound of zero or less.
		return min + random.nextInt(max - min);
	}

	/**
	 * State 1 starts a round and state 2 moves to the entry phase. Every other value is ignored.
	 * State 1 loads only the sprites for unlocked bonuses, sizes the grid and restores saved
	 * progress. If loading throws, the error is swallowed and resetBoard still runs.
	 */
	public final void changeState(int state) {
		if (state != 0) {
			if (state == 1) {
				clearDelay = 3000;
				clearDelay = 2500;
				random = new Random();
				Device.getString(67);
				levelWord = Device.getString(85);
				gameOver = false;
				random = new Random();
				try {
					if (GameState.bonusUnlockedA) {
						freezeOverlay = new Sprite2(1310740);
						freezeTileSprite = new Sprite2(1310744);
					}
					boardFrame = new Sprite2(1179677);
					if (GameState.dayBonusClaimed) {
						upgradeTileSprite = new Sprite2(1245211);
					}
					if (GameState.bonusUnlockedD) {
						blastImage = ImageLoader.load(1245213, true);
						blastTileSprite = new Sprite2(1245212);
						blastEffectSprite = new Sprite2(1245213);
					}
					if (GameState.bonusUnlockedE) {
						lightningImage = ImageLoader.load(1245202, true);
						lightningTileSprite = new Sprite2(1310739);
					}
					tileSprite3 = new Sprite2(1376271);
					tileSprite4 = new Sprite2(1376270);
					tileSprite0 = new Sprite2(1376269);
					tileSprite1 = new Sprite2(1376272);
					tileSprite2 = new Sprite2(1376268);
					typeImage4 = ImageLoader.load(983060, true);
					typeImage0 = ImageLoader.load(983063, true);
					typeImage1 = ImageLoader.load(983064, true);
					typeImage2 = ImageLoader.load(983062, true);
					typeImage3 = ImageLoader.load(983061, true);
					burstImage4 = ImageLoader.load(1114143, true);
					burstImage0 = ImageLoader.load(1114148, true);
					burstImage1 = ImageLoader.load(1114139, true);
					burstImage2 = ImageLoader.load(1114150, true);
					burstImage3 = ImageLoader.load(1114151, true);
					warningOverlay = new Sprite2(1245192);
					ghostSprite = new Sprite2(1048586);
					// All grid geometry comes from tileSprite4, so it has to load before this
					// point.
					cellWidth = tileSprite4.getWidth();
					cellHeight = tileSprite4.getHeight();
					dropHighlight = new Sprite2(1179655);
					landingEffect = new Sprite2(1179656);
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
					SoccerGame.barY = 3;
					levelUpY = GameState.bodyFont.getHeight();
					boardY = timerPanelY + timerPanel.getFrame(1).height;
					int margin = cellWidth / 2;
					// Columns are the whole cells that fit after a half-cell margin on each side,
					// and the leftover space is split evenly. For example, a 240-pixel screen with
					// 20-pixel cells gives (240 − 20) / 20 = 11 columns and boardX (240 − 220) / 2
					// = 10.
					totalSquareCol = (screenWidth - (margin << 1)) / cellWidth;
					totalSquareRows = (screenHeight - (boardY + SceneManager.bottomMargin)) / cellWidth;
					boardX = (screenWidth - totalSquareCol * cellWidth) / 2;
					baseBoardX = boardX;
					liftOffset = totalSquareRows / 2 * cellHeight;
					boardScrollY = totalSquareRows * cellHeight;
					// These arrays depend on the computed grid size, so they are allocated only
					// after it is known.
					board = new int[totalSquareRows][totalSquareCol];
					ghostTiles = new int[3][3];
					staticBoard = new int[totalSquareRows][totalSquareCol];
					visited = new boolean[totalSquareRows][totalSquareCol];
					SoccerGame.scene.setPosition(screenWidth / 2, screenHeight - SceneManager.bottomMargin);
					SoccerGame.scene.setState(0);
					countdown = 90;
					timertext.delete(0, timertext.length());
					timertext.append(new StringBuffer().append("").append(countdown).toString());
					topRow = totalSquareCol;
					GameState.modalOpen = true;
					// Level, experience and the XP curve resume from GameState, which update
					// writes to every frame.
					level = GameState.seedStage;
					experience = GameState.seedXp;
					pieceTotal = GameState.savedPieces;
					xpPerLevel = GameState.seedMax;
					xpRaiseLevel = GameState.seedStep;
					lastScore = GameState.savedLastScore;
					levelThreshold = level * xpPerLevel;
					SoccerGame.updateXpBar(frameDelta, experience, levelThreshold);
					pieceLocked = false;
					firstPiece = true;
					previewTileSprite = new Sprite2(1114161);
					previewPanel = new Sprite2(1114164);
					// Because >> binds more loosely than −, this is (screenWidth − panelWidth) /
					// 2, which centres the preview panel.
					previewX = screenWidth - previewPanel.getWidth() >> 1;
					previewY = 5;
					previewTileX = previewX + previewPanel.getFrame(0).x;
					previewTileY = previewY + previewPanel.getFrame(0).y;
					previewTileWidth = previewPanel.getFrame(0).width;
					previewTileHeight = previewPanel.getFrame(0).height;
					matchCount = 0;
					previousMatchCount = 0;
					scrollY = screenHeight;
					previousRank = GameState.ranksMode2[1];
					HEALTH = 3;
					new StringBuffer().append("").append(HEALTH).toString();
					if (GameState.bonusUnlockedA)
						hasFreezeCharge = true;
					else
						hasFreezeCharge = false;
					freezeArmed = false;
					doubleExpTime = 0;
					doubleExp = false;
					if (GameState.bonusUnlockedD)
						hasBlastCharge = true;
					else
						hasBlastCharge = false;
					blastArmed = false;
					blastCooldown = 0;
					blastCooling = false;
					upgradeCooldown = 0;
					upgradeCooling = false;
					if (GameState.bonusUnlockedE)
						hasLightningCharge = true;
					else
						hasLightningCharge = false;
					lightningTime = 0;
					lightningArmed = false;
					doubleScore = false;
					levelLabel = new StringBuffer().append(levelWord).append(" ").append(level).toString();
					activeTileCount = 3;
					nextTileCount = 3;
					roundXp = 0;
					bonusScore = 0;
				} catch (Exception e) {
				}
				resetBoard();
				return;
			}
			if (state == 2) {
				gameState = 8;
			}
		}
	}

	/**
	 * Draws each matched piece's animation at its cell while the clear is pending.
	 */
	private static void drawMatches(Graphics graphics) {
		for (int i = 0; i < matchedPieces.size(); i++) {
			Piece piece;
			if ((piece = (Piece) matchedPieces.elementAt(i)) != null) {
				piece.draw(graphics);
			}
		}
	}

	/**
	 * Turns every tile that has an empty cell below it into a falling piece.
	 */
	private void buildFallingPieces() {
		// staticBoard is assigned the same array object as board, so the EMPTY writes
		// below also change the live board cells of the tiles that are about to fall.
		staticBoard = board;
		// Scanning from the bottom, each empty cell takes the nearest tile above it that is a
		// colour or a blast, lightning or freeze tile. Other values at or above EMPTY are passed
		// over. For example, with rows 11 and 10 empty and a tile on row 9, row 11 pulls the tile
		// from row 9, and row 10 then pulls from row 8, so the column closes up.
		for (int row = totalSquareRows - 1; row > -1; row--) {
			for (int col = 0; col < totalSquareCol; col++) {
				if (board[row][col] == EMPTY) {
					int above = row - 1;
					while (above > -1) {
						if (board[above][col] >= EMPTY && board[above][col] != 106 && board[above][col] != 109
								&& board[above][col] != 110) {
							above--;
							continue;
						}
						Sprite2 sprite = new Sprite2();
						switch (board[above][col]) {
						case 0:
							sprite = new Sprite2(typeImage0);
							break;
						case 1:
							sprite = new Sprite2(typeImage1);
							break;
						case 2:
							sprite = new Sprite2(typeImage2);
							break;
						case 3:
							sprite = new Sprite2(typeImage3);
							break;
						case 4:
							sprite = new Sprite2(typeImage4);
							break;
						case 5:
							sprite = new Sprite2(typeImage4);
							break;
						case 106:
							sprite = blastTileSprite;
							break;
						case 109:
							sprite = lightningTileSprite;
							break;
						case 110:
							sprite = freezeTileSprite;
							break;
						default:
							break;
						}
						// The piece starts at the row of the tile above and ends at the row of the
						// empty cell. Its type is written back into board only after every
						// falling piece reports landed.
						Piece piece = new Piece(col * cellWidth, above * cellHeight, row * cellHeight, sprite, board[above][col]);
						fallingPieces.addElement(piece);
						staticBoard[row][col] = EMPTY;
						staticBoard[above][col] = EMPTY;
						break;
					}
				}
			}
		}
	}

	/**
	 * Frees the round's sprites and images and empties the effect and piece lists. Each field is
	 * set to null after its release, so a repeated call skips it.
	 */
	public final void release() {
		if (ghostSprite != null) {
			ghostSprite.release();
			ghostSprite = null;
		}
		if (dropHighlight != null) {
			dropHighlight.release();
			dropHighlight = null;
		}
		if (landingEffect != null) {
			landingEffect.release();
			landingEffect = null;
		}
		if (boardFrame != null) {
			boardFrame.release();
			boardFrame = null;
		}
		if (upgradeTileSprite != null) {
			upgradeTileSprite.release();
			upgradeTileSprite = null;
		}
		if (lightningImage != null) {
			lightningImage.release();
			lightningImage = null;
		}
		if (freezeTileSprite != null) {
			freezeTileSprite.release();
			freezeTileSprite = null;
		}
		if (blastEffectSprite != null) {
			blastEffectSprite.release();
			blastEffectSprite = null;
		}
		if (blastTileSprite != null) {
			blastTileSprite.release();
			blastTileSprite = null;
		}
		if (lightningTileSprite != null) {
			lightningTileSprite.release();
			lightningTileSprite = null;
		}
		if (tileSprite4 != null) {
			tileSprite4.release();
			tileSprite4 = null;
		}
		if (typeImage4 != null) {
			typeImage4.release();
			typeImage4 = null;
		}
		if (burstImage4 != null) {
			burstImage4.release();
			burstImage4 = null;
		}
		if (tileSprite0 != null) {
			tileSprite0.release();
			tileSprite0 = null;
		}
		if (typeImage0 != null) {
			typeImage0.release();
			typeImage0 = null;
		}
		if (burstImage0 != null) {
			burstImage0.release();
			burstImage0 = null;
		}
		if (tileSprite2 != null) {
			tileSprite2.release();
			tileSprite2 = null;
		}
		if (typeImage2 != null) {
			typeImage2.release();
			typeImage2 = null;
		}
		if (burstImage2 != null) {
			burstImage2.release();
			burstImage2 = null;
		}
		if (tileSprite1 != null) {
			tileSprite1.release();
			tileSprite1 = null;
		}
		if (typeImage1 != null) {
			typeImage1.release();
			typeImage1 = null;
		}
		if (burstImage1 != null) {
			burstImage1.release();
			burstImage1 = null;
		}
		if (tileSprite3 != null) {
			tileSprite3.release();
			tileSprite3 = null;
		}
		if (typeImage3 != null) {
			typeImage3.release();
			typeImage3 = null;
		}
		if (burstImage3 != null) {
			burstImage3.release();
			burstImage3 = null;
		}
		if (scorePanel != null) {
			scorePanel.release();
			scorePanel = null;
		}
		if (timerPanel != null) {
			timerPanel.release();
			timerPanel = null;
		}
		if (timeBarOverlay != null) {
			timeBarOverlay.release();
			timeBarOverlay = null;
		}
		if (timeBarFill != null) {
			timeBarFill.release();
			timeBarFill = null;
		}
		if (previewPanel != null) {
			previewPanel.release();
			previewPanel = null;
		}
		if (previewTileSprite != null) {
			previewTileSprite.release();
			previewTileSprite = null;
		}
		if (freezeTileSprite != null) {
			freezeTileSprite.release();
			freezeTileSprite = null;
		}
		if (warningOverlay != null) {
			warningOverlay.release();
			warningOverlay = null;
		}
		if (freezeOverlay != null) {
			freezeOverlay.release();
			freezeOverlay = null;
		}
		movers.removeAllElements();
		matchedPieces.removeAllElements();
		fallingPieces.removeAllElements();
		explosions.removeAllElements();
		fireEffects.removeAllElements();
		gameOver = false;
		GameState.releaseResources();
	}

	/**
	 * One-shot time-over notification from the time-up curtain, when the frame has not handled
	 * it yet: the time-up alert fires and the result is marked pending.
	 */
	private static void handleTimeOut() {
		// The flag stops paint from raising the alert again on later frames of the curtain.
		SoccerGame.resultPending = true;
		Device.triggerAlert();
	}

	/**
	 * Called when a burst finishes its flight. Removing the last one moves the scene to state 3.
	 */
	public static void removeFlyingPiece(SpriteMover mover) {
		movers.removeElement(mover);
		if (movers.size() <= 0)
			SoccerGame.scene.setState(3);
	}

	public static void removeExplosion(Sprite effect) {
		explosions.removeElement(effect);
	}

	public static void removeBlastEffect(Sprite effect) {
		blastEffects.removeElement(effect);
	}

	/**
	 * Turns the bolt's screen position back into a cell by subtracting the grid origin and
	 * dividing by the cell size. For example, y = boardY + 60 with 20-pixel cells is row 3. The
	 * cell's current type is sent flying to the avatar, and the cell is emptied.
	 */
	public static void finishBlock(Sprite block) {
		spawnEffect((block.y - boardY) / cellWidth, (block.x - boardX) / cellWidth,
				SoccerGame.scene.offsetX + SoccerGame.scene.sprites[2].getFrame(0).x,
				SoccerGame.scene.offsetY + SoccerGame.scene.sprites[2].getFrame(0).y,
				board[(block.y - boardY) / cellWidth][(block.x - boardX) / cellWidth]);
		board[(block.y - boardY) / cellWidth][(block.x - boardX) / cellWidth] = EMPTY;
		lightningBlocks.removeElement(block);
	}

	/**
	 * Special tiles count as fixed: the blast sweep and the lightning cleanup leave them in place.
	 */
	private static boolean isFixed(int y, int x) {
		if (board[y][x] == 104 || board[y][x] == 105
				|| board[y][x] == 106 || board[y][x] == 108
				|| board[y][x] == 109 || board[y][x] == 110)
			return true;
		return false;
	}

	/**
	 * Picks the burst image for a colour, using burstImage1 for any other type. The flight runs
	 * from the cell to the target, both taken relative to the grid origin.
	 */
	private static void spawnEffect(int row, int col, int targetX, int targetY, int type) {
		Sprite2 effectSprite = new Sprite2();
		switch (type) {
		case 0:
			effectSprite = new Sprite2(burstImage0);
			break;
		case 1:
			effectSprite = new Sprite2(burstImage1);
			break;
		case 2:
			effectSprite = new Sprite2(burstImage2);
			break;
		case 3:
			effectSprite = new Sprite2(burstImage3);
			break;
		case 4:
			effectSprite = new Sprite2(burstImage4);
			break;
		case 5:
			effectSprite = new Sprite2(burstImage1);
			break;
		case 6:
			effectSprite = new Sprite2(burstImage1);
			break;
		default:
			effectSprite = new Sprite2(burstImage1);
			break;
		}
		SpriteMover mover = new SpriteMover(col * cellWidth, row * cellHeight, targetX - boardX, targetY - boardY, effectSprite, true);
		movers.addElement(mover);
	}

	/**
	 * Places a lightning bolt sprite over the cell. finishBlock empties the cell when the bolt
	 * completes.
	 */
	private void spawnBlock(int row, int col) {
		Sprite2 sprite = new Sprite2(lightningImage);
		sprite.setFrame(0);
		Sprite block = new Sprite(col * cellWidth + boardX, row * cellHeight + boardY, sprite, 2);
		lightningBlocks.addElement(block);
	}

}
