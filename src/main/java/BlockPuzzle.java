/*
 * Runs one timed round of a tile-matching board: a grid of colored tile types is filled at random,
 * the player moves a cursor and selects cells, and connected same-type groups are marked, scored,
 * removed and replaced by tiles that fall down and refill. update advances the clock, the single
 * key accepted per frame, the special tiles (lightning, bomb, hammer, key) and the effect lists,
 * while render draws the panels, board, pieces and effects from the same mostly static state.
 * changeState(1) must run before update or render, because it loads the sprites, sizes the grid to
 * the screen and allocates the board arrays every other method indexes. Effect objects call the
 * public static remove methods to take themselves out of the shared vectors. Level, experience and
 * threshold values are restored from GameState when a round starts and written back to it on every
 * update.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BlockPuzzle {
    /**
     * Set bit by bit by handleKey on press and release, and cleared as a whole by acceptInput and
     * at the end of update, so each update acts on at most one key.
     */
    private int keyState;           // Bitmask: bit0=left, bit1=right, bit2=up, bit3=down, bit4=select
    private static int screenWidth = Device.getWidth();         // Canvas width
    private static int screenHeight = Device.getHeight();         // Canvas height
    /**
     * rows and cols are recomputed from the screen and tile size in changeState(1); 13 and 6 only
     * hold until then.
     */
    private static int rows = 13;            // Board row count
    private static int cols = 6;            // Board column count
    public static int offsetX;           // Pixel offset from left of screen to board grid
    public static int offsetY;           // Pixel offset from top of screen to board grid
    private static int scrollY;         // Vertical offset applied when drawing blocks
    /**
     * A cell may also carry bit 0x10, set by collectRegion to mark a tile collected but not yet
     * cleared; resolveMatches turns every marked cell into emptyTile.
     */
    private static int[][] board;  // Tile grid: stores tile type index (0-3), emptyTile or special type code (106-109)
    private static int[][] markBoard; // Copy of the board used by the hint search
    /**
     * dropTiles assigns board to this field, so from the first drop on both names refer to the
     * same array.
     */
    private static int[][] shadowBoard; // Board snapshot drawn while pieces fall
    private static int emptyTile = 4;       // Sentinel value representing an empty cell
    private static int tileTypes = 4;         // Number of regular tile types (colors/images)
    /**
     * A round goes 8 (intro scroll) to 9 (gauge) to 3 (play); the transitions are made in update.
     */
    public static int gameState;       // 3 = playing, 8 and 9 = round start sequence
    /**
     * Filled by collectRegion when a group is matched and emptied by resolveMatches once the
     * selection window ends.
     */
    private static Vector collectedPieces = new Vector<>();           // Pieces currently being removed
    /**
     * Filled by dropTiles, advanced by updateFallingPieces and written back to the board by
     * placeFallingPieces.
     */
    private static Vector fallingPieces = new Vector<>();           // Pieces currently falling back into place
    private int stage = 3;
    private int chainCount;
    private int frameDelta;
    private StringBuffer scoreText = new StringBuffer();
    private StringBuffer timerText = new StringBuffer();
    private int levelThreshold = 100;
    public int score;
    private int currentThreshold;
    private int level = 1;               // Current level
    public int points = 0;
    private int thresholdStep = 10;
    private static boolean chainBannerShown;
    private static boolean comboBannerShown;
    private int comboCount = 0;
    private int idleTimer = 0;
    private String playerName;
    private String levelLabel;
    private static int timeBarX;
    private static int timeBarY;
    private static int timeBarWidth;
    private static int timeBarHeight;
    private static int barWidth;
    private static int timePercent;
    private Sprite2 timeBarFill;
    private Sprite2 boardSprite = null;
    private int sweepX;
    private int sweepY;
    private int gridBlinkTimer;
    private boolean levelUpShown;
    private int messageY;
    private boolean hintReady = true;
    private boolean hintActive = false;
    private boolean hintReset = true;
    private boolean frozen;
    private int freezeElapsed;
    private int freezeLimit;
    public static int bonusScore = 0;
    /**
     * Base points per tile in addScore; doubled during a cross blast or wave and tripled during a
     * sweep.
     */
    private int BONUS_CONST = 10;        // Points per collected tile
    private boolean timeUp = true;
    private int savedCombo;
    private int savedPoints;
    private int comboBonus;
    private boolean matchPending = false;
    /**
     * Row and column of each cell selected since the last resolve; selectionCount is the next free
     * slot, and resolveMatches resets used slots to -1 and the count to 0.
     */
    private int[] selectedRows = new int[50];
    private int[] selectedCols = new int[50];
    private int selectionCount;
    /**
     * Milliseconds of the selection window; changeState(1) sets it to 2000, and resolveMatches
     * acts only once moveTimer reaches it.
     */
    private int movePeriod = 1000;
    private int moveTimer;
    private int idleTime;
    private int tickTimer;
    /**
     * Static latch for acceptInput: false means the next key press in this update may be taken.
     */
    private static boolean moveReady = true;
    private int maxCombo = 1;
    private static int regionCount;      // Size of the currently evaluated match region
    private static boolean[][] visited;
    private static boolean[][] visitedHint;
    /**
     * Counts matches inside one selection window; addScore zeroes it on every call, so it grows
     * only between resolves.
     */
    private static int comboChain = 0;      // Cascade multiplier counter incremented on each successive match
    private int hintRegionCount = 0;
    private int waveSpawnTimer;
    private int waveDropTimer;
    private static boolean blastPending = false;
    private int blastCount;
    private int slideCounter;
    private int sweepRow;
    private int sweepCol;
    private int sweepPasses = 0;
    private int tileMode;
    public static boolean timeOver = false;
    private Sprite2 scorePanel;
    private Sprite2 timerPanel;
    private Sprite2 timeBarOverlay;
    private int scorePanelX;
    private int scorePanelY;
    private int timerPanelX;
    private int timerPanelY;
    /**
     * Starts at 60 in changeState(1) and drops by one per second in update; render clamps it at
     * zero.
     */
    private int timeRemaining;          // Remaining time in seconds
    private Sprite2 cellSprite;
    private Sprite2 statusSprite;
    private Sprite2 freezeOverlay;
    public static int themeIndex;
    private static Random random = new Random();
    private static Sprite2 hammerSprite;
    private static Sprite2 keySprite;
    private static Sprite2 lightningSprite;
    private static Sprite2 bombSprite;
    private static Sprite2 strikeSprite;
    private Sprite2 tileSprite0;
    private Sprite2 tileSprite2;
    private Sprite2 tileSprite1;
    private Sprite2 tileSprite3;
    private SpriteData tileImage0;
    private SpriteData tileImage2;
    private SpriteData tileImage1;
    private SpriteData tileImage3;
    private SpriteData hintImage;
    private Sprite2 cursorSprite;
    private int cursorX;
    private int cursorY;
    /**
     * Created in changeState(1); randomInRange uses it, so that must run before any board filling
     * or hint search.
     */
    private static Random roundRandom;
    /**
     * Also used as the row step in several places, so board cells are indexed by dividing pixel
     * positions by tileWidth.
     */
    public static int tileWidth;
    private static int tileHeight;
    private boolean fallFinished = false;
    private int curtainY;
    /**
     * Set whenever tiles are removed; while true, update drops tiles and animates them, and render
     * draws the falling pieces.
     */
    private static boolean refillNeeded;
    private Vector hintPieces = new Vector<>();
    private static Vector queuedPieces = new Vector<>();
    private static Vector flyingPieces = new Vector<>();
    private static SpriteData popEffect;
    private static SpriteData burstEffect;
    private static SpriteData flashEffect;
    private static SpriteData sparkEffect;
    private boolean bombPending;
    private boolean lightningPending;
    private boolean hammerPending;
    private boolean keyPending;
    private int bombX;
    private int bombY;
    private int lightningX;
    private int lightningY;
    private int hammerX;
    private int hammerY;
    private int keyX;
    private int keyY;
    private int doubleExpTime;
    private int strikeTimer;
    private int lineTimer;
    private int waveTimer;
    private int bonusTimer;
    private boolean doubleExp;
    private boolean doubleScore;
    private boolean waveActive;
    private boolean sweepActive;
    private int doubleScoreTime;
    private boolean bombAvailable;
    private boolean lightningAvailable;
    private boolean hammerAvailable;
    private boolean keyAvailable;
    private int hitCounter;
    private int hitTimer;
    private boolean lightningActive;
    private int lightningTimer;
    private static boolean crossActive = false;
    /**
     * blasts hold lightning strike sprites; while non-empty the board shakes and falling pieces
     * wait.
     */
    private static Vector blasts = new Vector<>();
    private static Vector blastsB = new Vector<>();
    /**
     * Wave effect sprites; removeBomb clears the cell under each one when it finishes.
     */
    private static Vector bombs = new Vector<>();
    private static Vector sparks = new Vector<>();
    private SpriteData strikeImage;
    private SpriteData waveImage;
    /**
     * A cross blast reaches lineBlastRange cells beyond its center, so each direction checks
     * lineBlastRange + 1 cells including the center.
     */
    private static int lineBlastRange = 3;
    private static int blastRow;
    private static int blastCol;
    private static boolean flashActive;
    private static int strikeFlashTimer;
    /**
     * Board x offset saved in changeState(1); render restores offsetX to it whenever the blasts
     * list is empty, undoing the shake.
     */
    private int originalOffsetX;
    private int frameCounter = 2;
    private boolean frameToggleA = true;
    private boolean frameToggleB = true;
    private static boolean blastsBActive = false;

    /**
     * Draws one frame: score and timer panels, the time bar, level label and XP bar first, then
     * the board frame and the content for the current gameState, then every effect list, banners
     * and the time-up curtain. It also advances several animations by frameDelta, so the value set
     * by the last update controls their speed.
     */
    public final void render(Graphics graphics) {
        int screenW = Device.getWidth();
        int screenH = Device.getHeight();
        // The score is also rebuilt as text each frame only so its pixel width can be measured for
        // centering.
        scoreText.delete(0, scoreText.length());
        scoreText.append(points);
        scorePanel.draw(graphics, scorePanelX, scorePanelY);
        int scoreLeft = scorePanelX + scorePanel.getFrame(0).x;
        int scoreTop = scorePanelY + scorePanel.getFrame(0).y;
        int scoreW = scorePanel.getFrame(0).width;
        int scoreH = scorePanel.getFrame(0).height;
        if (timeRemaining < 0) {
            timeRemaining = 0;
        }
        // Because >> binds looser than +, each coordinate halves the whole sum, giving left +
        // (width - textWidth) / 2; with left 100, width 60 and text 20 that is (100 + 140) >> 1 =
        // 120.
        SoccerGame.drawNumber(graphics, SoccerGame.digitSprite, points,
                scoreLeft + (scoreLeft + scoreW - GameState.headingFont.stringWidth(scoreText)) >> 1,
                scoreTop + GameState.headingFont.getHeight() / 2
                        + (scoreTop + scoreH + 1 - scoreH / 5 - GameState.headingFont.getHeight()) >> 1, 0);
        // The clock is taken to be out of 60 seconds; 30 seconds left gives 50 percent and half
        // the time bar width.
        timePercent = timeRemaining * 100 / 60;
        // With 45 seconds left timePercent is 75, so a 120 pixel bar shows 90 pixels.
        barWidth = timeBarWidth * timePercent / 100;
        // Panel frame 1 is shown while frozen, frame 0 otherwise; the bar itself is hidden during
        // a freeze.
        if (frozen) {
            timerPanel.setFrame(1);
        } else {
            timerPanel.setFrame(0);
        }
        timerPanel.draw(graphics, timerPanelX, timerPanelY);
        if (!frozen) {
            // The clip reveals only barWidth pixels of the fill sprite, then is reset to the full
            // screen before the overlay and the end marker are drawn.
            graphics.setClip(timeBarX, timeBarY, barWidth, timeBarHeight);
            timeBarFill.draw(graphics, timeBarX, timeBarY);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            timeBarOverlay.draw(graphics, timerPanelX, timerPanelY);
            SoccerGame.barEffect.draw(graphics, timeBarX + barWidth - SoccerGame.barEffect.getWidth(), timeBarY);
        }
        SoccerGame.drawXpBar(graphics);
        // The boost indicators appear only in play state 3, not during the intro states.
        if (doubleExp && gameState == 3) {
            SoccerGame.drawBoostFlash(graphics);
            SoccerGame.drawBoostIcon(graphics, timerPanelX + 20, timerPanelY);
        }
        if (doubleScore && gameState == 3) {
            SoccerGame.drawExtraFlash(graphics, scorePanelX, scorePanelY);
            SoccerGame.drawExtraIcon(graphics, timerPanelX - 20, timerPanelY);
        }
        // Frame 2 of the timer panel is the box in which the seconds are centered, using the same
        // halving as the score.
        int timerLeft = timerPanelX + timerPanel.getFrame(2).x;
        int timerTop = timerPanelY + timerPanel.getFrame(2).y;
        int timerW = timerPanel.getFrame(2).width;
        int timerH = timerPanel.getFrame(2).height;
        SoccerGame.drawNumber(graphics, SoccerGame.digitSprite, timeRemaining,
                timerLeft + (timerLeft + timerW - GameState.headingFont.stringWidth(timerText)) >> 1,
                timerTop + GameState.headingFont.getHeight() / 2 + (timerTop + timerH + 4 - GameState.headingFont.getHeight()) >> 1, 0);
        GameState.titleFont.drawString(graphics, levelLabel, SoccerGame.barX
                + (SoccerGame.barFullWidth - GameState.titleFont.stringWidth(levelLabel)) / 2,
                (SoccerGame.barY + SoccerGame.barFillY + SoccerGame.barFillHeight + (GameState.titleFont.getHeight() << 1) + 2
                        - GameState.titleFont.getHeight()) / 2, 0);
        // Frames 0 to 2 of the freeze overlay frame the screen edges here; frame 3 is drawn later,
        // after the scene, so it lies above it.
        if (frozen) {
            freezeOverlay.setFrame(0);
            freezeOverlay.draw(graphics, 0, 0);
            freezeOverlay.setFrame(1);
            freezeOverlay.draw(graphics, screenWidth, 0);
            freezeOverlay.setFrame(2);
            freezeOverlay.draw(graphics, 0, screenHeight - freezeOverlay.getFrameHeight(2));
        }
        // The board frame is drawn before the tiles so the tiles cover its interior.
        drawBoardFrame(graphics);
        switch (gameState) {
            // Play state draws hint pieces, then tiles, then collected and falling pieces while
            // those phases run, then the cursor.
            case 3:
                drawHint(graphics);
                drawBlocks(graphics);

                if (matchPending) {
                    drawCollectedPieces(graphics);
                }
                if (refillNeeded) {
                    drawFallingPieces(graphics);
                    drawShadowBlocks(graphics);
                }

                // Both the try and the catch end in break, so case 3 never runs into case 8.
                try {
                    // An exception from the cursor sprite only ends this case; the frame is still
                    // drawn.
                    cursorSprite.advance(frameDelta / 6);
                    cursorSprite.draw(graphics, cursorX + offsetX, cursorY + offsetY);
                    break;
                } catch (Exception e1) {
                    break;
                }
            case 8:
                // During the intro the clip is set to the grid, so tiles shifted by scrollY are
                // cut at the grid edges.
                graphics.setClip(offsetX, offsetY, cols * tileWidth, rows * tileHeight);
                drawBlocks(graphics);

                SoccerGame.scene.draw(graphics);
                graphics.setClip(0, 0, screenW, screenH);
                GameState.tileBackdrop(graphics);
                break;
            case 9:
                drawBlocks(graphics);
                SoccerGame.scene.draw(graphics);
                GameState.tileBackdrop(graphics);
                SoccerGame.drawGauge(graphics);
                break;
            default:
                break;
        }

        // In play the scene is drawn after the board so it stays on top of the tiles.
        if (gameState == 3) {
            SoccerGame.scene.draw(graphics);
            if (frozen) {
                freezeOverlay.setFrame(3);
                freezeOverlay.draw(graphics, screenW, screenH - freezeOverlay.getFrameHeight(3));
            }
        }

        // Flying pieces, blasts, wave sprites and sparks are drawn last, over the board and
        // panels; null entries are skipped.
        for (int index = 0; index < flyingPieces.size(); index++) {
            SpriteMover effect = null;
            if ((effect = (SpriteMover) flyingPieces.elementAt(index)) != null) {
                effect.draw(graphics);
            }
        }
        if (blastsBActive) {
            for (int index = 0; index < blastsB.size(); index++) {
                Sprite blast = null;
                if ((blast = (Sprite) blastsB.elementAt(index)) != null) {
                    blast.render(graphics);
                }
            }
        }

        for (int index = 0; index < blasts.size(); index++) {
            Sprite blast = null;
            if ((blast = (Sprite) blasts.elementAt(index)) != null) {
                blast.render(graphics);
            }
        }
        // When the last blast is gone the shake offset applied in update is undone here.
        if (blasts.size() == 0) {
            offsetX = originalOffsetX;
        }
        for (int index = 0; index < bombs.size(); index++) {
            Sprite bomb;
            if ((bomb = (Sprite) bombs.elementAt(index))!=null){
            bomb.render(graphics);
            }
        }

        for (int index = 0; index < sparks.size(); index++) {
            Sprite spark;
            if ((spark = (Sprite) sparks.elementAt(index)) != null) {
                spark.render(graphics);
            }
        }
        if (sweepActive) {
            SoccerGame.drawShieldIcon(graphics, sweepX, sweepY);
        }
        // The level-up message runs until its banner animation reports finished, then levelUpShown
        // is cleared.
        if (levelUpShown) {
            SoccerGame.levelUpSprite.advance(frameDelta);
            SoccerGame.levelUpSprite.draw(graphics, screenWidth >> 1, messageY);
            SoccerGame.drawLevelUpBanner(graphics);
            SoccerGame.levelUpBanner.advance(frameDelta);
            if (SoccerGame.levelUpBanner.isFinished()) {
                levelUpShown = false;
            }
        }

        // Once time runs out, a backdrop is revealed from curtainY down and curtainY rises by
        // frameDelta / 2 per frame, stopping at 0; with frameDelta 40 it rises 20 pixels a frame.
        if (timeRemaining <= 0) { // TIME UP
            graphics.setClip(0, curtainY, Device.getWidth(), Device.getHeight());
            GameState.tileBackdrop(graphics);
            graphics.setClip(0, 0, Device.getWidth(), Device.getHeight());
            // SoccerGame.resultPending makes handleTimeOut run only once per time-up.
            if (!SoccerGame.resultPending) {
                handleTimeOut();
            }
            curtainY -= frameDelta / 2;
            if (curtainY <= 0) {
                curtainY = 0;
            }
        }
        // The strike flash lasts a little over 100 ms of accumulated frame time.
        if (flashActive) {
            strikeFlashTimer += frameDelta;
            if (strikeFlashTimer > 100) {
                flashActive = false;
            }
        }

        // The combo banner sits just below the timer digit box and hides itself when its animation
        // finishes; the chain banner below works the same way.
        if (comboBannerShown) {
            int bannerY = timerPanel.getFrame(2).y + GameState.headingFont.getHeight() + timerPanelY + timerPanel.getFrame(2).height;
            Device.getString(64);
            SoccerGame.drawComboBanner(graphics, bannerY, comboCount);
            SoccerGame.comboBanner.advance(frameDelta);
            if (SoccerGame.comboBanner.isFinished()) {
                comboBannerShown = false;
            }
        }
        if (chainBannerShown) {
            int bannerY = timerPanel.getFrame(2).y + GameState.headingFont.getHeight() + timerPanelY + timerPanel.getFrame(2).height;
            Device.getString(65);
            SoccerGame.drawChainBanner(graphics, bannerY, chainCount);
            SoccerGame.chainBanner.advance(frameDelta);
            if (SoccerGame.chainBanner.isFinished()) {
                chainBannerShown = false;
            }
        }
    }

    /**
     * Tiles the board frame sprite: frame 8 fills the interior row by row, frames 4 to 7 draw the
     * top, bottom, left and right edges, and frames 0 to 3 the four corners. When fewer than 10
     * seconds remain it also blinks a cell overlay over the whole grid.
     */
    private void drawBoardFrame(Graphics graphics) {
        boardSprite.setFrame(8);
        int x = offsetX;
        int y = offsetY;

        for (; y < offsetY + (rows - 1) * tileHeight; y += boardSprite.getFrameHeight(8)) {
            for (; x < offsetX + (cols - 1) * tileHeight; x += boardSprite.getFrameWidth(8)) {
                boardSprite.draw(graphics, x, y);
            }
            // x is reset after each row so the inner loop starts again at the left edge.
            x = offsetX;
        }

        boardSprite.setFrame(4);

        for (int topX = offsetX; topX < offsetX + (cols - 1) * tileHeight; topX += boardSprite.getFrameWidth(4)) {
            boardSprite.draw(graphics, topX, offsetY);
        }
        boardSprite.setFrame(5);
        for (int bottomX = offsetX; bottomX < offsetX + (cols - 1) * tileHeight; bottomX += boardSprite.getFrameWidth(5)) {
            boardSprite.draw(graphics, bottomX, offsetY + (rows - 1) * tileHeight);
        }

        boardSprite.setFrame(6);

        for (int leftY = offsetY; leftY < offsetY + (rows - 1) * tileHeight; leftY += boardSprite.getFrameHeight(6)) {
            boardSprite.draw(graphics, offsetX, leftY);
        }
        boardSprite.setFrame(7);
        for (int rightY = offsetY; rightY < offsetY + (rows - 1) * tileHeight; rightY += boardSprite.getFrameHeight(6)) {
            boardSprite.draw(graphics, offsetX + (cols - 1) * tileHeight, rightY);
        }
        boardSprite.setFrame(0);
        boardSprite.draw(graphics, offsetX, offsetY);
        boardSprite.setFrame(1);
        boardSprite.draw(graphics, offsetX, offsetY + (rows - 1) * tileHeight);
        boardSprite.setFrame(2);
        boardSprite.draw(graphics, offsetX + (cols - 1) * tileHeight, offsetY);
        boardSprite.setFrame(3);
        boardSprite.draw(graphics, offsetX + (cols - 1) * tileHeight, offsetY + (rows - 1) * tileHeight);
        // gridBlinkTimer counts up while the overlay is drawn; once it reaches 500 the else branch
        // resets it at once, since any value of 500 or more is also above 300, so the overlay is
        // skipped for that one frame and then starts again.
        if (timeRemaining < 10 && timeRemaining > 0) {
            gridBlinkTimer += frameDelta;
            if (gridBlinkTimer < 500) {
                int gridX = offsetX;
                for (int gridY = offsetY; gridY < offsetY + rows * tileHeight; gridY += cellSprite.getHeight()) {
                    for (; gridX < offsetX + cols * tileHeight; gridX += cellSprite.getWidth()) {
                        cellSprite.draw(graphics, gridX, gridY);
                    }
                    gridX = offsetX;
                }
            } else if (gridBlinkTimer > 300) {
                gridBlinkTimer = 0;
            }
        }
    }


    /**
     * Searches for a hint group while no wave, sweep, cross blast or blast sprite is running;
     * while one is, any shown hint is cleared and idleTime restarts. A hint is one connected group
     * of at least four same-type tiles around one random cell, and once shown no new search runs
     * until a match or effect sets hintReady again.
     */
    private void updateHint() {
        boolean doHint = false;
        if (!waveActive && !sweepActive && !crossActive && blasts.size() == 0 && blastsB.size() == 0) {
            // hintReset starts true and is only set false in this class, so after the first hint a
            // new one needs more than 4000 ms without a selection.
            if (idleTime > 4000 && hintReady && !hintActive) {
                doHint = true;
            } else if (hintReady && !hintActive && hintReset) {
                doHint = true;
            }

        } else {
            hintActive = false;
            hintPieces.removeAllElements();
            idleTime = 0;
            hintReady = true;
            doHint = false;
        }
        if (doHint) {
            // randomInRange excludes its upper bound, so the picks are always valid indices into
            // the grid.
            int rowPick = randomInRange(0, rows);
            int colPick = randomInRange(0, cols);
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    visitedHint[row][col] = false;
                }
            }
            // The search works on a copy so that marking cells with 0x10 in collectHintRegion
            // leaves the live board unchanged.
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    markBoard[row][col]
                            = board[row][col];
                }
            }
            boolean found = false;
            // The loop body runs once, so each search tests a single random cell and may find
            // nothing.
            for (int attempt = 0; attempt < 1; attempt++) {
                hintRegionCount = 0;
                visitedHint[rowPick][colPick] = false;
                // The start cell must be a regular tile (below emptyTile) and not already marked.
                if (markBoard[rowPick][colPick] < emptyTile && (markBoard[rowPick][colPick] & 0x10) == 0) {
                    countHintRegion(rowPick, colPick, markBoard[rowPick][colPick]);
                    if (hintRegionCount >= 4) {
                        collectHintRegion(rowPick, colPick, markBoard[rowPick][colPick]);
                        found = true;
                    }
                }
            }
            if (found) {
                hintReady = false;
                hintActive = true;
                hintReset = false;
            }
        }
    }

    /**
     * Adds points and experience for amount tiles and handles level-ups. Points are amount times
     * BONUS_CONST times level times comboCount, with the per-tile value doubled during a cross
     * blast or wave and tripled during a sweep. Every call zeroes comboChain.
     */
    private void addScore(int amount) {
        // A comboCount of 0 would zero the points, so it is raised to 1 first.
        if (comboCount == 0) {
            comboCount = 1;
        }
        if (doubleScore) {
            if (amount > 0) {
                // This records only the latest gain for the double-score display; points is still
                // increased below.
                SoccerGame.extraPoints = amount * BONUS_CONST * level * comboCount;
            }
            // Example: 5 tiles with BONUS_CONST 10, level 2 and combo 3 add 5 * 10 * 2 * 3 = 300
            // points.
            points += amount * BONUS_CONST * level * comboCount;
        } else if (!crossActive && !waveActive) {
            // Example: a sweep at level 2 with comboCount 4 adds 1 * 30 * 2 * 4 = 240 points for
            // one tile.
            if (sweepActive) {
                points += amount * (BONUS_CONST * 3) * level * comboCount;
            } else {
                points += amount * BONUS_CONST * level * comboCount;
            }
        } else {
            // Reached while a cross blast or wave runs: one wave tile at level 2 with comboCount 4
            // gives 1 * 20 * 2 * 4 = 160.
            points += amount * (BONUS_CONST << 1) * level * comboCount;
        }
        comboChain = 0;
        // Experience: a sweep doubles both score and comboBonus; double-XP doubles only comboBonus
        // and records the doubled gain in boostPoints for display.
        if (sweepActive) {
            score += amount << 1;
            comboBonus += amount << 1;
        } else if (doubleExp) {
            if (amount > 0) {
                SoccerGame.boostPoints = amount << 1;
            }
            score += amount;
            comboBonus += amount << 1;
        } else {
            score += amount;
            comboBonus += amount;
        }
        // The level needs level * levelThreshold experience; at level 2 with threshold 100, score
        // 210 becomes 10 and the level becomes 3. Only one level is gained per call.
        currentThreshold = level * levelThreshold;
        if (score > currentThreshold) {
            score -= currentThreshold;
            if (level < 999) {
                level++;
            }
            levelUpShown = true;
            if (level == 15) {
                SoccerGame.levelFifteenReached = true;
            }

            SoccerGame.levelUpBanner.setFrame(0);
            // The label is rebuilt here and the XP bar is shown full for the level-up.
            levelLabel = new StringBuffer().append(playerName).append(" ").append(level).toString();
            SoccerGame.barShownWidth = SoccerGame.barFullWidth;
        }
        // Thresholds grow in steps: reaching level 10 raises levelThreshold from 100 to 110 and
        // thresholdStep to 20, so the next rise comes at level 20.
        if (level >= thresholdStep) {
            levelThreshold += thresholdStep;
            thresholdStep += 10;
        }
    }

    /**
     * Per-frame logic. In play state 3 it runs the clock, freeze, double-score and double-XP timers.
     * It then handles one accepted key, advances the power-ups and effects, and finally resets
     * keyState and moveReady so the next frame accepts a new input.
     */
    public final void update(int delta) {
        // The theme is read from GameState each frame rather than only once per round.
        themeIndex = GameState.ranksMode0[1];
        frameDelta = delta;

        if (gameState == 3) {
            idleTime += delta;
            // A freeze lasts freezeLimit ms; when it ends the bomb cannot be offered again until
            // resolveMatches re-arms it and the combo count restarts.
            if (frozen) {
                freezeElapsed += delta;
                if (freezeElapsed > freezeLimit) {
                    freezeElapsed = 0;
                    frozen = false;
                    bombAvailable = false;
                    comboCount = 0;
                }
            }

            // The clock accumulates only when no freeze, sweep, wave or cross blast is running, so
            // those effects pause the countdown.
            if (!frozen && !sweepActive && !waveActive && gameState == 3 && !crossActive && !SoccerGame.starPressed) {
                tickTimer += delta;
                if (timeRemaining > 0) {
                    timeBarOverlay.advance(delta);
                    timeBarFill.advance(delta);
                }
            }

            // Double score and double XP each last a little over 30 seconds of frame time.
            if (doubleScore) {
                doubleScoreTime += delta;
                if (doubleScoreTime > 30000) {
                    doubleScoreTime = 0;
                    doubleScore = false;
                }
            }
            if (doubleExp) {
                doubleExpTime += delta;
                if (doubleExpTime > 30000) {
                    doubleExpTime = 0;
                    doubleExp = false;
                }
            }

            // tickTimer is reset to 0 rather than reduced by 1000, so each second takes at least
            // one frame longer than 1000 ms.
            if (tickTimer > 1000) {
                tickTimer = 0;
                timeRemaining--;
                // The key1 flag ends the round at once by forcing the time to -1, which the next
                // check turns into 0.
                if (SoccerGame.key1Pressed) {
                    SoccerGame.key1Pressed = false;
                    timeRemaining = -1;
                }
                if (timeRemaining == -1) {
                    timeRemaining = 0;
                }
                // The phone vibrates on the seconds 4, 3 and 2.
                if (timeRemaining < 5 && timeRemaining > 1) {
                    Device.vibrate(200);
                }
                // The round ends only when no flying or collected pieces are left; otherwise the
                // end is checked again on a later second.
                if (timeRemaining <= 0 && flyingPieces.size() == 0 && collectedPieces.size() == 0) { // GAME OVER
                    timeRemaining = 0;
                    // The bonus is added only when some combo experience was earned this round.
                    if (comboBonus > 0) {
                        // Example: comboBonus 40, maxCombo 3 and BONUS_CONST 10 give 20 + (30 +
                        // 15) = 65 bonus points.
                        bonusScore = (comboBonus / 2) + (maxCombo * BONUS_CONST + 15);
                        GameState.bonusTotal += bonusScore;
                    }

                    if (gameState == 3) {
                        timeOver = true;
                    }
                    GameState.roundFinished = true;
                    timeUp = false;
                    SoccerGame.resultScore = points;
                    savedPoints = points;
                    SoccerGame.resultLevel = level;
                    SoccerGame.resultXpBonus = comboBonus;
                    SoccerGame.scene.setState(1);
                }
                // timeUp blocks the select key while the time shows 0.
                if (timeRemaining == 0) {
                    timeUp = true;
                } else {
                    timeUp = false;
                }
                timerText.delete(0, timerText.length());
                timerText.append(timeRemaining).append("");
            }
            // With 10 seconds or less left, the scene switches to state 4 when it is idle in state
            // 0.
            if (timeRemaining <= 10) {
                if (SoccerGame.scene.state == 0) {
                    SoccerGame.scene.setState(4);
                }
            }
            SoccerGame.timeLeft = timeRemaining;
        }

        if (gameState == 8 || gameState == 3) {
            updateHint();
        }

        // Progress is copied back to GameState every update so it survives into the next round via
        // changeState(1).
        GameState.fruitStage = level;
        GameState.fruitXp = score;
        GameState.savedCombo = savedCombo;
        GameState.fruitMax = levelThreshold;
        GameState.fruitStep = thresholdStep;

        GameState.savedPoints = savedPoints;
        // moveTimer measures the selection window used by resolveMatches.
        moveTimer += delta;

        // The cursor is kept in pixels and moves one cell per key; at an edge it wraps, so with 6
        // columns pressing left on column 0 moves to x = 5 * tileWidth.
        if ((keyState & 1) != 0) {
            if (!acceptInput()) {
                return;
            }
            if (cursorX / tileWidth > 0) {
                cursorX -= tileWidth;
            } else if (cursorX / tileWidth == 0) {
                cursorX = (cols - 1) * tileWidth;
            }

        } else if ((keyState & 2) != 0) {
            if (!acceptInput()) {
                return;
            }
            if (cursorX / tileWidth < cols - 1) {
                cursorX += tileWidth;
            } else if (cursorX / tileWidth == cols - 1) {
                cursorX = 0;
            }
        } else if ((keyState & 4) != 0) {
            if (!acceptInput()) {
                return;
            }

            if (cursorY / tileWidth > 0) {
                cursorY -= tileHeight;
            } else if (cursorY / tileWidth == 0) {
                cursorY = (rows - 1) * tileWidth;
            }

        } else if ((keyState & 8) != 0) {
            if (!acceptInput()) {
                return;
            }
            if (cursorY / tileWidth < rows - 1) {
                cursorY += tileHeight;
            } else if (cursorY / tileWidth == rows - 1) {
                cursorY = 0;
            }
        } else if ((keyState & 0x10) != 0 && !timeUp) {
            if (!acceptInput()) {
                return;
            }
            // The hammer tile starts a wave: its cell is emptied, pending collected pieces are
            // resolved first, and the board is refilled.
            if (hammerPending && cursorX == hammerX && cursorY == hammerY) {
                hammerPending = false;
                waveTimer = 0;
                board[hammerY / tileHeight][hammerX / tileHeight] = emptyTile;
                Device.vibrate(500);
                // Forcing moveTimer to movePeriod makes resolveMatches pass its gate and score the
                // pending pieces immediately.
                if (collectedPieces.size() != 0) {
                    moveTimer = movePeriod;
                    resolveMatches(frameDelta);
                }
                waveActive = true;
                Device.vibrate(100);
                waveSpawnTimer = 0;
                hitCounter = 0;
                hitTimer = 0;
                refillBoard();
                return;
            }
            // Setting strikeTimer above 3000 makes the lightning go off on the next update,
            // because this update returns before the countdown below.
            if (lightningPending && cursorX == lightningX && cursorY == lightningY) {
                strikeTimer = 3500;
                return;
            }
            // Selecting the bomb empties its cell, refills the board and starts a 15 second freeze
            // of the clock.
            if (bombPending && cursorX == bombX && cursorY == bombY) {
                board[bombY / tileHeight][bombX / tileHeight] = emptyTile;
                refillBoard();
                startFreeze();
                return;
            }
            // The key tile starts a sweep along its own row; the sweeper starts two tiles left of
            // the grid, so with tileWidth 20 and offsetX 10 sweepX is -30.
            if (keyPending && cursorX == keyX && cursorY == keyY) {
                keyPending = false;
                bonusTimer = 0;
                board[keyY / tileHeight][keyX / tileHeight] = emptyTile;
                if (collectedPieces.size() != 0) {
                    moveTimer = movePeriod;
                    resolveMatches(frameDelta);
                }
                sweepActive = true;
                Device.vibrate(1000);
                sweepCol = 0;
                sweepRow = keyY / tileHeight;
                sweepX = (sweepCol - 1) * tileWidth + offsetX - tileWidth;
                sweepY = sweepRow * tileWidth + offsetY;
                sweepPasses = 0;
                refillBoard();
                return;
            }
            // A regular cell is stored as a selection and every stored selection is rechecked for
            // a group.
            if (board[cursorY / tileHeight][cursorX / tileWidth] != emptyTile) {

                // The cell is stored unless the slot already holds it.
                if (this.selectedRows[selectionCount] != cursorY / tileHeight || selectedCols[selectionCount] != cursorX / tileHeight) {
                    this.selectedRows[selectionCount] = cursorY / tileHeight;
                    selectedCols[selectionCount] = cursorX / tileHeight;

                }
                // The count grows even when the slot already held this cell.
                selectionCount++;
                boolean matched = checkSelections();

                idleTime = 0;
                // A match inside the window restarts it, so quick successive matches raise
                // comboChain before one resolve scores them all together.
                if (matched && moveTimer < movePeriod) {
                    if (GameState.bonusUnlockedE) {
                        hitCounter++;
                    }
                    SoccerGame.scene.setState(1);
                    moveTimer = 0;
                    matchPending = true;
                    if (hintActive) {
                        hintActive = false;
                        hintPieces.removeAllElements();
                        idleTime = 0;
                        hintReady = true;
                    }
                }
            }
            // Clearing keyState here stops the held select key from repeating in the same frame.
            keyState = 0;
        }

        // Lightning tile countdown: a wave or sweep holds it at 0; after more than 3000 ms the
        // tile's cell is emptied, a strike sprite is added, a cross blast is armed at that cell
        // and 15 experience is granted.
        if (lightningPending) {
            if (waveActive || sweepActive) {
                strikeTimer = 0;
            }

            if (lightningPending) {
                strikeTimer += delta;
                if (strikeTimer > 3000) {
                    strikeTimer = 0;
                    moveTimer = movePeriod;
                    lightningPending = false;
                    board[lightningY / tileHeight]
                            [lightningX / tileHeight]
                            = emptyTile;
                    int lightRow = lightningY / tileHeight;
                    int lightCol = lightningX / tileHeight;
                    if (collectedPieces.size() != 0) {
                        moveTimer = movePeriod;
                        resolveMatches(frameDelta);
                    }
                    Sprite2 effectSprite;
                    (effectSprite
                            = new Sprite2(strikeImage)).setFrame(0);
                    Sprite effect = new Sprite(lightCol * tileWidth + offsetX, lightRow * tileHeight + offsetY, effectSprite, 1);
                    blasts.addElement(effect);
                    flashActive = true;
                    strikeFlashTimer = 0;
                    blastRow = lightRow;
                    blastCol = lightCol;
                    blastPending = true;
                    blastsBActive = true;
                    crossActive = true;
                    Device.vibrate(100);
                    lightningTimer = 0;
                    lightningActive = true;
                    score += 15;
                    comboBonus += 15;
                    comboCount = 0;
                }
            }
        }

        // A bomb still on the board goes off by itself once fewer than 10 seconds remain.
        if (bombPending && timeRemaining < 10) {
            board[bombY / tileHeight][bombX / tileHeight] = emptyTile;
            refillBoard();
            startFreeze();
        }

        // lightningTimer counts toward the 15000 ms that lets resolveMatches offer lightning
        // again.
        if (lightningActive && gameState == 3) {
            lightningTimer += delta;
        }

        if (waveActive) {
            updateWave(delta);
        }
        // hitTimer counts toward the 16000 ms that lets resolveMatches offer the hammer again.
        if (GameState.bonusUnlockedE) {
            hitTimer
                    += delta;
        }

        if (sweepActive) {
            updateTargetSweep(delta);
        }
        if (crossActive) {
            updateCrossBlast(delta);
        }
        // Scene state 2 is set for every flying piece updated, so it stays set while any piece
        // flies.
        for (int index = 0; index < flyingPieces.size(); index++) {
            SoccerGame.scene.setState(2);
            SpriteMover effect;
            if ((effect = (SpriteMover) flyingPieces.elementAt(index))!=null){
            effect.update(delta);
            }
        }

        if (gameState == 8) {
            scrollY = 0;
            // For any delta of zero or more the new scrollY is at most zero, so it ends at 0 and
            // state 9 starts on the first update in state 8.
            if ((scrollY = 0 - delta / 3) <= 0) {
                scrollY = 0;
                gameState = 9;
            }
        } else if (gameState == 9) {
            if (!SoccerGame.gaugeDone) {
                SoccerGame.updateGauge(delta);
            } else {
                SoccerGame.gaugeBase.setFrame(0);
                SoccerGame.gaugeDone = false;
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
                if (lightningPending) {
                    strikeTimer = 0;
                }
                gameState = 3;
            }
        } else if (gameState == 3 && !waveActive && !sweepActive && !crossActive) {
            resolveMatches(delta);
        }
        if (matchPending) {
            updateCollectedPieces(delta);
        }
        // Tiles fall only when no blast, wave or spark sprite is still on the board.
        if (refillNeeded && blasts.size() == 0 && bombs.size() == 0 && sparks.size() == 0) {
            dropTiles();
        }

        if (blastsBActive) {
            for (int index = 0; index < blastsB.size(); index++) {
                Sprite blast;
                if ((blast = (Sprite) blastsB.elementAt(index)) != null) {
                    blast.update(delta);
                }
            }
            // The second blast list stops being drawn once it is empty.
            if (blastsB.size() == 0) {
                blastsBActive = false;
            }
        }

        if (refillNeeded && blasts.size() == 0) {
            updateFallingPieces(delta);
            // Once the fall has finished, the pieces are committed to the
            // board, the list is cleared and the holes left above are refilled, in that order.
            if (fallFinished) {
                fallFinished = false;
                refillNeeded = false;
                placeFallingPieces();
                fallingPieces.removeAllElements();
                refillBoard();
            }
        }

        for (int index = 0; index < blasts.size(); index++) {
            Sprite blast;
            if ((blast = (Sprite) blasts.elementAt(index)) != null) {
                // Shake the board sideways while a blast is shown
                if (frameCounter % 2 == 0) {
                    frameToggleA = true;
                    // The two toggles make each shift happen once per parity change, so offsetX
                    // alternates between +tileWidth/6 and back while blasts exist.
                    if (frameToggleB) {
                        frameToggleB = false;
                        offsetX += tileWidth / 6;
                    }
                } else {
                    frameToggleB = true;
                    if (frameToggleA) {
                        frameToggleA = false;
                        offsetX -= tileWidth / 6;
                    }
                }

                frameCounter++;
                blast.update(delta);
            }
        }

        for (int index = 0; index < bombs.size(); index++) {
            Sprite bomb;
            if ((bomb = (Sprite) bombs.elementAt(index)) != null) {
               bomb.update(delta);
            }
        }
        for (int index = 0; index < sparks.size(); index++) {
            Sprite spark;
            if ((spark = (Sprite) sparks.elementAt(index))!= null) {
                spark.update(delta);
            }
        }
        // The XP bar is given the current experience and the threshold for this level.
        SoccerGame.updateXpBar(delta, score, currentThreshold);
        // With no combo going for more than 8000 ms, the scene is prompted into state 4 when idle.
        if (comboCount <= 1) {
            idleTimer += delta;
            if (idleTimer > 8000) {
                if (SoccerGame.scene.state == 0) {
                    SoccerGame.scene.setState(4);
                }
            }
        } else {
            idleTimer = 0;
        }
        if (keyState != 0) {
            keyState = 0;
        }
        // Re-arms acceptInput so the next update can take one key.
        moveReady = false;
        fallingPieces.size();
    }
    /**
     * Runs every update in play but acts only once moveTimer reaches movePeriod, then restarts the
     * window. It scores the collected pieces, sends those whose animation reached state 1 flying
     * to the scene target, clears all marked cells, offers power-ups earned by the combo, starts
     * the tile drop and forgets the selections. When nothing was collected it still runs, scoring
     * zero and ending the combo.
     */
    private void resolveMatches(int delta) {
        if (moveTimer >= movePeriod) {
            // More than two pieces show the chain banner with the piece count and hide the combo
            // banner.
            if (collectedPieces.size() > 2) {
                chainBannerShown = true;
                SoccerGame.chainBanner.setFrame(0);
                chainCount = collectedPieces.size();
                comboBannerShown = false;
            } else {
                chainBannerShown = false;
            }
            moveTimer = 0;
            matchPending = false;
            int size = collectedPieces.size();
            if (comboChain == 0) {
                comboChain = 1;
            }
            if (comboCount == 0) {
                comboCount = 1;
            }
            // During a wave the collected tiles score as one.
            if (waveActive) {
                size = 1;
            }
            // Scoring comes before the list is cleared so size still reflects this resolve.
            addScore(size);
            collectedPieces.size();
            for (int index = 0; index < collectedPieces.size(); index++) {
                Piece piece;
                if ((piece = (Piece) collectedPieces.elementAt(index))!=null) {
                    piece.update(delta);
                    if (piece.state == 1) {
                        if (piece.flyToAvatar) {
                            spawnFlyingPiece(piece.y / tileWidth, piece.x / tileWidth, SoccerGame.scene.offsetX + SoccerGame.scene.sprites[2].getFrame(0).x,
                                    (SoccerGame.scene.offsetY + SoccerGame.scene.sprites[2].getFrame(0).y),
                                    piece.type);
                        }
                        collectedPieces.removeElement(piece);
                    }
                }
            }
            collectedPieces.removeAllElements();
            // Cells marked with 0x10 were collected and become empty
            for (int row = rows - 1; row > -1; row--) {
                for (int col = 0; col < cols; col++) {
                    if ((board[row][col] & 0x10) != 0) {
                        board[row][col] = emptyTile;
                    }
                }
            }
            // The bomb is offered after a combo above 6, if no bomb is on the board and no freeze,
            // wave or sweep runs.
            if (GameState.bonusUnlockedA) { // bomb power up
                if (!waveActive && !sweepActive && !bombPending && comboCount > 6 && !frozen) {
                    bombAvailable = true;
                }
            }
            if (GameState.bonusUnlockedD) {        // lightning
                if (!waveActive && !sweepActive && !lightningPending) {
                    // Lightning is offered after a combo above 3 or after more than 15000 ms of
                    // lightningTimer.
                    if (comboCount > 3 || lightningTimer > 15000) {
                        lightningActive = false;
                        lightningAvailable = true;
                        lightningTimer = 0;
                    }
                }
            }
            if (GameState.bonusUnlockedE) {        // hammer power
                if (!waveActive && !sweepActive && !crossActive) {
                    // The hammer is offered after 16000 ms of hitTimer or more than 14 hits,
                    // counted only when its unlock flag is set.
                    if (hitTimer > 16000 || hitCounter > 14) {
                        if (!hammerPending) {
                            hammerAvailable = true;
                            hitTimer = 0;
                            hitCounter = 0;
                        }
                    }
                }
            }

            if (GameState.bonusUnlockedF) {        // key / targeting power up
                if (!sweepActive && !waveActive && !crossActive) {
                    // The key is offered after a combo above 4 with more than 10 seconds left.
                    if (comboCount > 4 && timeRemaining > 10 && !keyPending) {
                        keyAvailable = true;
                    }
                }
            }

            // visited is cleared only here, so countRegion skips every cell counted since the
            // previous resolve.
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    visited[row][col] = false;
                }
            }
            // The drop must follow the clearing above, since it looks for empty cells.
            dropTiles();

            refillNeeded = true;

            for (int index = 0; index < selectionCount; index++) {
                selectedRows[index] = -1;
                selectedCols[index] = -1;
            }
            selectionCount = 0;
        }
    }
    /**
     * Accepts input at most once per update: update sets moveReady back to false at its end, and
     * the first key press here flips it to true. Moves are rejected while a wave, sweep or cross
     * blast runs, or outside play state 3. The keys are taken either way, so an update that
     * returns early here, or after a special tile, does not stop the next ones while a key is held.
     */
    private boolean acceptInput() {
        // keyState is cleared before the check, so a refused key is consumed too.
        keyState = 0;
        if (!moveReady) {
            moveReady = true;
            if (!waveActive && !sweepActive && !crossActive && gameState == 3) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Press (action 0) sets and release (action 1) clears the bit for a mapped key; other actions
     * are ignored. Codes not in the switch give flag 0 and change nothing.
     */
    public final void handleKey(int keyCode, int action) { // HANDLE KEYS
        if (action == 0 || action == 1) {
            int mapped = Device.mapKey(keyCode);
            int flag = 0;
            switch (mapped) {
                // The mapped codes select left, right, up, down and select in the bit layout of
                // keyState.
                case 52:
                    flag = 1;
                    break;
                case 54:
                    flag = 2;
                    break;
                case 50:
                    flag = 4;
                    break;
                case 56:
                    flag = 8;
                    break;
                case 53:
                    flag = 16;
                    break;
            } if (action == 0) {
                keyState |= flag;
            } else {
                keyState &= ~flag;
            }
        }
    }
    /**
     * Empties the whole grid, then fills it bottom-up with random regular tiles. For a roll of 21
     * to 89, a special tile that is available may be placed instead, each only in a band of
     * allowed cells: lightning in column 1 away from the top and bottom, the bomb in column 4, the
     * hammer in rows 1 and 2 of column 6 (so only with seven or more columns), and the key in any
     * cell.
     */
    private void fillBoard() {
        for (int row = rows - 1; row > -1; row--) {
            for (int col = 0; col < cols; col++) {
                board[row][col] = emptyTile;
            }
        }
        for (int row = rows - 1; row > -1; row--) {
            for (int col = 0; col < cols; col++) {
                if (board[row][col] == emptyTile) {
                    int roll;
                    // randomInRange(0, 99) gives 0 to 98, so 69 of its 99 values open the special
                    // branch.
                    if ((roll = randomInRange(0, 99)) > 20 && roll < 90) {
                        if (lightningAvailable && GameState.bonusUnlockedD && row < rows - 3 && row > 3 && col > 0 && col < 2) {
                            lightningPending = true;
                            lightningAvailable = false;
                            lightningX = col * tileWidth;
                            lightningY = row * tileWidth;
                            board[row][col] = 106;

                        } else if (bombAvailable && GameState.bonusUnlockedA && row < rows - 4 && row > 0 && col > 3 && col < 5) {
                            bombPending = true;
                            bombAvailable = false;
                            bombX = col * tileWidth;
                            bombY = row * tileWidth;
                            board[row][col] = 109;

                        } else if (hammerAvailable && GameState.bonusUnlockedE && row > 0 && row < 3 && col > 5 && col < 7) {
                            hammerPending = true;
                            hammerAvailable = false;
                            hammerX = col * tileWidth;
                            hammerY = row * tileWidth;
                            board[row][col] = 107;
                        } else if (keyAvailable && GameState.bonusUnlockedF) {
                            keyPending = true;
                            keyAvailable = false;
                            keyX = col * tileWidth;
                            keyY = row * tileWidth;
                            board[row][col] = 108;
                        } else {
                            board[row][col]
                                    = Math.abs(random.nextInt()) % tileTypes;
                        }
                    } else {
                        board[row][col]
                                = Math.abs(random.nextInt()) % tileTypes;
                    }
                }
            }
        }
        // If no cell in the band took the lightning, it is placed at a random cell outside the
        // last row and column, replacing that tile.
        if (lightningAvailable && GameState.bonusUnlockedD) {
            int rowPick = randomInRange(0, rows - 1);
            int colPick = randomInRange(0, cols - 1);
            lightningPending = true;
            lightningAvailable = false;
            lightningX = colPick * tileWidth;
            lightningY = rowPick * tileWidth;
            board[rowPick][colPick] = 106;

        }

    }

    /**
     * Flood-fills the four-connected group of the given type from a cell. Each cell gets a Piece
     * with its tile image in collectedPieces and is marked with bit 0x10; the marked value no
     * longer equals type, so the fill never visits a cell twice. Recursion depth can reach the
     * group size.
     */
    private void collectRegion(int row, int col, int type) {
        if (board[row][col] != type) {
            return;
        }
        new Sprite2();

        Sprite2 sprite = new Sprite2();
        // Only types 0 to 3 get an image; other values keep the empty sprite.
        switch (board[row][col]) {
            case 0:
                sprite = new Sprite2(tileImage0);
                break;
            case 1:
                sprite = new Sprite2(tileImage1);
                break;
            case 2:
                sprite = new Sprite2(tileImage2);
                break;
            case 3:
                sprite = new Sprite2(tileImage3);
                break;
        }
        Piece piece = new Piece(
                col * tileWidth, row * tileHeight, sprite, board[row][col]);
        collectedPieces.addElement(piece);
        board[row][col] = board[row][col] | 0x10;
        if (row < rows && col - 1 >= 0) {
            collectRegion(row, col - 1, type);
        }

        if (row < rows && col + 1 < cols) {
            collectRegion(row, col + 1, type);
        }
        if (row - 1 >= 0 && col < cols) {
            collectRegion(row - 1, col, type);
        }
        if (row + 1 < rows && col < cols) {
            collectRegion(row + 1, col, type);
        }
    }

    /**
     * Collects the hint region into hintPieces using hintImage, and marks only markBoard, so the
     * live board stays untouched.
     */
    private void collectHintRegion(int row, int col, int type) {
        if (markBoard[row][col] != type) {
            return;
        }
        new Sprite2();
        Sprite2 sprite = new Sprite2(hintImage);
        // The piece type is read from board, which still equals markBoard here since marking
        // happens after.
        Piece piece = new Piece(
                col * tileWidth, row * tileHeight, sprite, board[row][col]);
        hintPieces.addElement(piece);
        markBoard[row][col]
                = markBoard[row][col] | 0x10;
        if (row < rows && col - 1 >= 0) {
            collectHintRegion(row, col - 1, type);
        }
        if (row < rows && col + 1 < cols) {
            collectHintRegion(row, col + 1, type);
        }
        if (row - 1 >= 0 && col < cols) {
            collectHintRegion(row - 1, col, type);
        }
        if (row + 1 < rows && col < cols) {
            collectHintRegion(row + 1, col, type);
        }
    }


    /**
     * Counts the four-connected group of the given type into regionCount, marking visited. The
     * caller must zero regionCount; visited is reset only in resolveMatches, so cells counted
     * earlier since the last resolve are not counted again.
     */
    private void countRegion(int row, int col, int type) {
        if (board[row][col] != type) {
            return;
        }

        regionCount++;
        visited[row][col] = true;
        if (row < rows && col - 1 >= 0 && !visited[row][col - 1]) {
            countRegion(row, col - 1, type);
        }
        if (row < rows && col + 1 < cols && !visited[row][col + 1]) {
            countRegion(row, col + 1, type);
        }
        if (row - 1 >= 0 && col < cols && !visited[row - 1][col]) {
            countRegion(row - 1, col, type);
        }
        if (row + 1 < rows && col < cols && !visited[row + 1][col]) {
            countRegion(row + 1, col, type);
        }
    }
    /**
     * Same as countRegion but on markBoard and visitedHint, both reset by updateHint before each
     * search.
     */
    private void countHintRegion(int row, int col, int type) {
        if (markBoard[row][col] != type) {
            return;
        }
        hintRegionCount++;
        visitedHint[row][col] = true;
        if (row < rows && col - 1 >= 0 && !visitedHint[row][col - 1]) {
            countHintRegion(row, col - 1, type);
        }

        if (row < rows && col + 1 < cols && !visitedHint[row][col + 1]) {
            countHintRegion(row, col + 1, type);
        }

        if (row - 1 >= 0 && col < cols && !visitedHint[row - 1][col]) {
            countHintRegion(row - 1, col, type);
        }

        if (row + 1 < rows && col < cols && !visitedHint[row + 1][col]) {
            countHintRegion(row + 1, col, type);
        }
    }

    /**
     * Tests every stored selection: a start cell that is a regular, unmarked tile in a group of
     * three or more is collected. Each collected group adds one to comboChain, which becomes
     * comboCount and the round's maxCombo; a second group in the same window shows the combo
     * banner. Returns true if any group was collected.
     */
    private boolean checkSelections() {
        boolean matched = false;
        for (int index = 0; index < selectionCount; index++) {
            regionCount = 0;
            // Only the start cell is cleared in visited so it can be counted again when selected
            // twice.
            visited[selectedRows[index]][selectedCols[index]] = false;
            if (board[selectedRows[index]][selectedCols[index]] < emptyTile && (board[selectedRows[index]][selectedCols[index]] & 0x10) == 0) {
                countRegion(selectedRows[index], selectedCols[index],
                        board[selectedRows[index]][selectedCols[index]]);
                if (regionCount >= 3) {
                    collectRegion(selectedRows[index], selectedCols[index],
                            board[selectedRows[index]][selectedCols[index]]);
                    comboChain++;
                    comboCount = comboChain;
                    if (maxCombo < comboCount) {
                        maxCombo = comboCount;
                    }
                    if (comboCount > 1) {
                        comboBannerShown = true;
                        SoccerGame.comboBanner.setFrame(0);

                    }
                    matched = true;
                }
            }
        }
        return matched;
    }

    /**
     * Freezes the clock for 15000 ms and clears the pending bomb so it is not triggered again.
     */
    private void startFreeze() {
        Device.vibrate(500);
        bombPending = false;
        frozen = true;
        freezeElapsed = 0;
        freezeLimit = 15000;
    }

    /**
     * Wave from the hammer: every 100 ms it picks random cells until two regular tiles are hit,
     * adding a wave sprite over each (removeBomb later empties that cell) and scoring one tile at
     * combo 4 per hit. Tiles drop when more than 300 ms have passed, and after 4000 ms the wave
     * ends with 30 experience.
     */
    private void updateWave(int delta) {
        if (waveActive) {
            waveSpawnTimer
                    += delta;
            waveDropTimer
                    += delta;
            if (waveSpawnTimer > 100) {
                waveSpawnTimer = 0;
                boolean found = false;
                int attempts = 0;
                // attempts counts only hits on regular tiles, so the loop keeps picking while
                // picks land on empty or special cells.
                while (found == false) {
                    int rowPick = randomInRange(0, rows);
                    int colPick = randomInRange(0, cols);
                    if (board[rowPick][colPick] < emptyTile) {
                        attempts++;
                        Sprite2 effectSprite;
                        (effectSprite = new Sprite2(waveImage)).setFrame(0);
                        Sprite effect = new Sprite(colPick * tileWidth + offsetX, rowPick * tileHeight + offsetY, effectSprite, 2);
                        bombs.addElement(effect);
                        comboCount = 4;
                        addScore(1);
                    } if (attempts >= 2) {
                        found = true;
                    }
                }
                if (waveDropTimer > 300) {
                    waveDropTimer = 0;
                    dropTiles();
                    refillNeeded = true;
                }
            }
            waveTimer += delta;
            if (waveTimer > 4000) {
                waveTimer = 0;
                waveActive = false;
                score += 30;
                comboBonus += 30;
                comboCount = 0;
            }
        }
    }

    /**
     * Cross blast from a lightning strike. On the first call it clears regular tiles along eight
     * directions from the blast cell, up to lineBlastRange + 1 cells each, sending every one
     * flying. After more than 1000 ms it requests a refill, scores one more than the number of
     * empty cells and ends; any exception also ends the blast.
     */
    private void updateCrossBlast(int delta) {
        lineTimer += delta;
        try {
            if (blastPending) {
                // Clears tiles along the eight directions from the blast cell
                blastCount = 0;
                // With lineBlastRange 3 each direction checks 4 cells: from row 5 the downward
                // line covers rows 5 to 8, stopping early at the grid edge.
                int count = lineBlastRange + 1;
                int rowA = blastRow;
                for (int index = 0; index < count && rowA < rows; index++, rowA++) {
                    if (board[rowA][blastCol] < emptyTile) {
                        spawnFlyingPiece(rowA, blastCol, SoccerGame.scene.offsetX + SoccerGame.scene.sprites[2].getFrame(0).x,
                                (SoccerGame.scene.offsetY + SoccerGame.scene.sprites[2].getFrame(0).y),
                                board[rowA][blastCol]);
                        board[rowA][blastCol] = emptyTile;
                        blastCount++;
                    }
                }
                int rowB = blastRow;
                int colB = blastCol;
                for (int indexB = 0; indexB < count && rowB < rows && colB >= 0; indexB++, rowB++, colB--) {
                    if (board[rowB][colB] < emptyTile) {
                        spawnFlyingPiece(rowB, colB, SoccerGame.scene.offsetX + SoccerGame.scene.sprites[2].getFrame(0).x,
                                (SoccerGame.scene.offsetY + SoccerGame.scene.sprites[2].getFrame(0).y),
                                board[rowB][colB]);
                        board[rowB][colB] = emptyTile;
                        blastCount++;
                    }
                }
                int rowC = blastRow;
                int colC = blastCol;
                for (int indexC = 0; indexC < count && rowC < rows && colC < cols; indexC++, rowC++, colC++) {
                    if (board[rowC][colC] < emptyTile) {
                        spawnFlyingPiece(rowC, colC, SoccerGame.scene.offsetX + SoccerGame.scene.sprites[2].getFrame(0).x,
                                SoccerGame.scene.offsetY + SoccerGame.scene.sprites[2].getFrame(0).y,
                                board[rowC][colC]);
                        board[rowC][colC] = emptyTile;
                        blastCount++;
                    }
                }

                int rowD = blastRow;
                int colD = blastCol;
                for (int indexD = 0; indexD < count && rowD >= 0 && colD >= 0; rowD--, colD--, indexD++) {
                    if (board[rowD][colD] < emptyTile) {
                        spawnFlyingPiece(rowD, colD, SoccerGame.scene.offsetX + SoccerGame.scene.sprites[2].getFrame(0).x,
                                SoccerGame.scene.offsetY + SoccerGame.scene.sprites[2].getFrame(0).y,
                                board[rowD][colD]);
                        board[rowD][colD] = emptyTile;
                        blastCount++;
                    }
                }
                int rowE = blastRow;
                int colE = blastCol;
                for (int indexE = 0; indexE < count && rowE >= 0 && colE < cols; rowE--, colE++, indexE++) {
                    if (board[rowE][colE] < emptyTile) {
                        spawnFlyingPiece(rowE, colE, SoccerGame.scene.offsetX + SoccerGame.scene.sprites[2].getFrame(0).x,
                                SoccerGame.scene.offsetY + SoccerGame.scene.sprites[2].getFrame(0).y,
                                board[rowE][colE]);
                        board[rowE][colE] = emptyTile;
                        blastCount++;
                    }
                }
                int rowF = blastRow;
                for (int index = 0; index < count && rowF >= 0; index++, rowF--) {
                    if (board[rowF][blastCol] < emptyTile) {
                        spawnFlyingPiece(rowF, blastCol, SoccerGame.scene.offsetX + SoccerGame.scene.sprites[2].getFrame(0).x,
                                SoccerGame.scene.offsetY + SoccerGame.scene.sprites[2].getFrame(0).y,
                                board[rowF][blastCol]);
                        board[rowF][blastCol] = emptyTile;
                        blastCount++;
                    }
                }
                int colG = blastCol;

                for (int index = 0; index < count && colG < cols; index++, colG++) {
                    if (board[blastRow][colG] < emptyTile) {
                        spawnFlyingPiece(blastRow, colG, SoccerGame.scene.offsetX + SoccerGame.scene.sprites[2].getFrame(0).x,
                                SoccerGame.scene.offsetY + SoccerGame.scene.sprites[2].getFrame(0).y,
                                board[blastRow][colG]);
                        board[blastRow][colG] = emptyTile;
                        blastCount++;
                    }
                }
                // Cleared before the last direction; all eight run in this same call, so the blast
                // still applies once.
                blastPending = false;
                int colH = blastCol;

                for (int index = 0; index < count && colH >= 0; index++, colH--) {
                    if (board[blastRow][colH] < emptyTile) {
                        spawnFlyingPiece(blastRow, colH, SoccerGame.scene.offsetX + SoccerGame.scene.sprites[2].getFrame(0).x,
                                SoccerGame.scene.offsetY + SoccerGame.scene.sprites[2].getFrame(0).y,
                                board[blastRow][colH]);
                        board[blastRow][colH] = emptyTile;
                        blastCount++;
                    }
                }
            }

            if (lineTimer > 1000) {
                refillNeeded = true;
                lineTimer = 0;
                // Starting at 1 means 9 empty cells score as 10 tiles.
                int count = 1;
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++) {
                        if (board[row][col] == emptyTile) {
                            count++;
                        }
                    }
                }
                addScore(count);
                crossActive = false;
            }
        } catch (Exception e1) {
            crossActive = false;
            refillNeeded = true;
        }
    }

    /**
     * Moves the sweeper across sweepRow one step per update, removing at most one tile per frame
     * when the sweeper's frame origin overlaps the current target cell. Each full pass drops
     * tiles, and after three passes the sweep ends.
     */
    private void updateTargetSweep(int delta) {
        if (sweepActive) {
            moveTimer = 0;
            boolean inRange = false;
            // Each loop pass overwrites inRange, so at column 0 the result reflects only the last
            // column of the row.
            if (this.sweepCol == 0) {
                for (int col = this.sweepCol; col < cols; col++) {
                    if (board[sweepRow][col] < emptyTile) {
                        inRange = true;
                    } else {
                        inRange = false;
                    }
                }
            } else {
                inRange = true;
            }
            if (inRange) {
                // The sweeper moves a fifth of a tile per update, plus a whole tile on screens
                // wider than 600 pixels.
                sweepX += tileWidth / 5;
                if (Device.getWidth() > 600) {
                    sweepX += tileWidth;
                }
            }
            int col = this.sweepCol;
            while (col < cols) {
                // The first regular tile at or after sweepCol is removed only while the sweeper's
                // frame origin lies inside the cell of column sweepCol; then sweepCol advances.
                if (board[sweepRow][col] < emptyTile && sweepX
                        + SoccerGame.shieldIcon.getFrame(0).x > this.sweepCol * tileWidth + offsetX
                        && sweepX + SoccerGame.shieldIcon.getFrame(0).x < this.sweepCol * tileWidth + offsetX + tileWidth
                        && sweepY + SoccerGame.shieldIcon.getFrame(0).y >= sweepRow * tileWidth + offsetY
                        && sweepY + SoccerGame.shieldIcon.getFrame(0).y < sweepRow * tileWidth + offsetY + tileWidth) {
                    spawnFlyingPiece(sweepRow, col, SoccerGame.scene.offsetX + SoccerGame.scene.sprites[2].getFrame(0).x,
                            SoccerGame.scene.offsetY + SoccerGame.scene.sprites[2].getFrame(0).y,
                            board[sweepRow][col]);
                    board[sweepRow][col] = emptyTile;
                    // Each swept tile scores as one tile at combo 4, tripled by the sweep in
                    // addScore.
                    comboCount = 4;
                    addScore(1);
                    this.sweepCol++;
                    break;
                }
                col++;
            }
            // Past one tile beyond the right edge the sweeper returns to its start, tiles drop and
            // one pass is counted.
            if (sweepX + SoccerGame.shieldIcon.getFrame(0).x > cols * tileWidth + offsetX + tileWidth) {
                slideCounter += delta;
                this.sweepCol = 0;
                sweepX = (this.sweepCol - 1) * tileWidth + offsetX - tileWidth;
                slideCounter = 0;
                dropTiles();
                refillNeeded = true;
                sweepPasses++;
            }
            bonusTimer += delta;
            if (sweepPasses >= 3) {
                sweepPasses = 0;
                bonusTimer = 0;
                sweepActive = false;
                comboCount = 0;
            }
        }
    }

    /**
     * Fills every empty cell bottom-up. The first empty cells take any available special tile, one
     * each, in the order lightning, bomb, hammer, key, storing its pixel position; the rest get a
     * random regular type. tileMode is drawn once per call: modes 0 and 1 use types 0 to 3, mode 2
     * types 1 to 3 and mode 3 types 0 to 2.
     */
    private void refillBoard() {
        // randomInRange(0, 4) gives 0 to 3, so the switch below always assigns a type.
        tileMode = randomInRange(0, 4);

        for (int row = rows - 1; row > -1; row--) {
            for (int col = 0; col < cols; col++) {
                if (board[row][col] == emptyTile) {
                    boolean handled = false;
                    if (lightningAvailable && GameState.bonusUnlockedD) {
                        lightningAvailable = false;
                        board[row][col] = 106;
                        lightningPending = true;
                        strikeTimer = 0;
                        lightningX = col * tileWidth;
                        lightningY = row * tileWidth;
                        handled = true;

                    } else if (bombAvailable && GameState.bonusUnlockedA) {
                        bombAvailable = false;
                        board[row][col] = 109;
                        bombPending = true;
                        bombX = col * tileWidth;
                        bombY = row * tileWidth;
                        handled = true;
                    } else if (hammerAvailable && GameState.bonusUnlockedE) {
                        hammerAvailable = false;
                        board[row][col] = 107;
                        hammerPending = true;
                        waveTimer = 0;
                        hammerX = col * tileWidth;
                        hammerY = row * tileWidth;
                        handled = true;
                    } else if (keyAvailable && GameState.bonusUnlockedF) {
                        keyAvailable = false;
                        board[row][col] = 108;
                        keyPending = true;
                        bonusTimer = 0;
                        keyX = col * tileWidth;
                        keyY = row * tileWidth;
                        handled = true;
                    }

                    if (handled == false) {
                        switch (tileMode) {
                            case 0:
                                board[row][col] = randomInRange(0, tileTypes);
                                break;
                            case 1:
                                board[row][col] = randomInRange(0, tileTypes);
                                break;
                            case 2:
                                board[row][col] = randomInRange(1, tileTypes);
                                break;
                            case 3:
                                board[row][col] = randomInRange(0, tileTypes - 1);
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws every cell, lifted by scrollY; any exception ends the drawing of this frame's tiles
     * and is printed.
     */
    private void drawBlocks(Graphics graphics) {
        try {
            for (int row = rows - 1; row > -1; row--) {
                for (int col = 0; col < cols; col++) {
                    // Columns are spaced by tileHeight and rows by tileWidth.
                    drawTile(board[row][col], col * tileHeight, row * tileWidth - scrollY, graphics);
                }
            }
        } catch (Exception e1) {
            System.out.println("ERROR IN DRAW BLOCKS");
        }
    }

    /**
     * Draws shadowBoard at rest position; since dropTiles makes it the board itself, this draws
     * the current grid.
     */
    private void drawShadowBlocks(Graphics graphics) {
        for (int row = rows - 1; row > -1; row--) {
            for (int col = 0; col < cols; col++) {
                drawTile(shadowBoard[row][col], col * tileHeight, row * tileWidth, graphics);
            }
        }
    }

    /**
     * Draws one cell by type; emptyTile and marked values fall to default and draw nothing.
     * Special tiles advance their shared animation on every draw, so several of the same type on
     * the board speed it up.
     */
    private void drawTile(int type, int x, int y, Graphics graphics) {
        try {
            switch (type) {
                case 0:
                    tileSprite0.draw(graphics, x + offsetX, y + offsetY);
                    return;
                case 2:
                    tileSprite2.draw(graphics, x + offsetX, y + offsetY);
                    return;
                case 3:
                    tileSprite3.draw(graphics, x + offsetX, y + offsetY);
                    return;
                case 106:
                    lightningSprite.advance(frameDelta);
                    lightningSprite.draw(graphics, x + offsetX, y + offsetY);
                    return;
                case 107:
                    hammerSprite.advance(frameDelta);
                    hammerSprite.draw(graphics, x + offsetX, y + offsetY);
                    return;
                case 108:
                    keySprite.advance(frameDelta);
                    keySprite.draw(graphics, x + offsetX, y + offsetY);
                    break;
                case 109:
                    bombSprite.advance(frameDelta);
                    bombSprite.draw(graphics, x + offsetX, y + offsetY);
                    return;
                case 1:
                    tileSprite1.draw(graphics, x + offsetX, y + offsetY);
                    return;
                default:
                    break;
            }
        } catch (Exception e1) {
            System.out.println(new StringBuffer().append("error is:").append(e1).toString());
        }
    }

    /**
     * Returns a value from min inclusive to max exclusive, so randomInRange(1, 4) gives 1, 2 or 3;
     * max must exceed min.
     */
    private static int randomInRange(int min, int max) {
        return min + roundRandom.nextInt(max - min);
    }

    /**
     * State 1 loads the round's sprites and restores progress from GameState, sizes the grid to the
     * screen and fills it; state 2 starts the intro. Any loading exception is ignored and
     * fillBoard still runs.
     */
    public final void changeState(int state) {
        // State 0 does nothing; state 2 starts the intro scroll.
        if (state != 0) {
            if (state != 1) {

                if (state == 2) {
                    gameState = 8;
                    tileMode  = tileTypes;
                }
            } else {
                movePeriod = 1000;
                // The second assignment wins, so the selection window is 2000 ms.
                movePeriod = 2000;
                Device.getString(67);
                playerName = Device.getString(85);
                timeOver = false;
                roundRandom = new Random();
                try {
                    if (GameState.bonusUnlockedA) {
                        freezeOverlay = new Sprite2(1310740);
                        bombSprite = new Sprite2(1310743);
                    }
                    boardSprite = new Sprite2(1179676);

                    if (GameState.bonusUnlockedE) {
                        hammerSprite = new Sprite2(1245204);
                        waveImage = ImageLoader.load(1245202, true);
                        statusSprite = new Sprite2(1245196);
                    }
                    if (GameState.bonusUnlockedF) {
                        keySprite = new Sprite2(1310735);
                    }
                    hintImage = ImageLoader.load(1310731, true);
                    if (GameState.bonusUnlockedD) {
                        strikeImage = ImageLoader.load(1245214, true);
                        lightningSprite = new Sprite2(1179672);
                        strikeSprite = new Sprite2(1245214);
                    }

                    tileSprite0 = new Sprite2(1114134);
                    tileSprite1 = new Sprite2(1114137);
                    tileSprite2 = new Sprite2(1114135);
                    tileSprite3 = new Sprite2(1114136);
                    tileImage0 = ImageLoader.load(1114131, true);
                    tileImage1 = ImageLoader.load(1114130, true);
                    tileImage2 = ImageLoader.load(1114132, true);
                    tileImage3 = ImageLoader.load(1114133, true);
                    popEffect = ImageLoader.load(1114149, true);
                    flashEffect = ImageLoader.load(1114145, true);
                    burstEffect = ImageLoader.load(1114142, true);
                    sparkEffect = ImageLoader.load(1114140, true);
                    cellSprite = new Sprite2(1245191);
                    cursorSprite = new Sprite2(1376264);
                    // The cell size comes from the first frame of tile sprite 0.
                    tileWidth = tileSprite0.getFrame(0).width;
                    tileHeight = tileSprite0.getFrame(0).height;
                    scorePanel = new Sprite2(1114163);
                    scorePanelX = screenWidth - scorePanel.getWidth();         // top-right, touches right edge
                    scorePanelY = 5;
                    timerPanel = new Sprite2(1114165);
                    timeBarOverlay = new Sprite2(1114162);
                    timeBarFill = new Sprite2(1245185);
                    timerPanelX = (screenWidth - timerPanel.getFrame(1).width) / 2;
                    timeBarX = timerPanelX + timerPanel.getFrame(0).x;
                    timeBarWidth = timerPanel.getFrame(0).width;
                    timeBarHeight = timerPanel.getFrame(0).height;
                    timerPanelY = 5 + timerPanel.getFrame(1).height + 10 - 20;
                    timeBarY = timerPanelY + timerPanel.getFrame(0).y;
                    SoccerGame.barY = 5;
                    messageY = GameState.bodyFont.getHeight();
                    offsetY = timerPanelY
                            + timerPanel.getFrame(1).height;
                    SoccerGame.scene.setPosition(screenWidth / 2, screenHeight - SceneManager.bottomMargin);
                    // A margin of a third of a tile is kept on each side: with a 240 pixel screen
                    // and 30 pixel tiles, cols is (240 - 20) / 30 = 7 and offsetX is (240 - 210) /
                    // 2 = 15.
                    int tileGap = tileWidth / 3;
                    cols = ((screenWidth - (tileGap << 1)) / tileWidth);
                    // Rows fill the height between the timer panel and the scene's bottom margin.
                    rows = ((screenHeight - (offsetY + SceneManager.bottomMargin)) / tileWidth);
                    offsetX = (screenWidth - cols * tileWidth) / 2;
                    originalOffsetX = offsetX;
                    cursorX = cols / 2 * tileWidth;
                    cursorY = rows / 2 * tileHeight;
                    // The grid starts scrolled by its full height, though state 8 sets scrollY to
                    // 0 on its first update.
                    scrollY = rows * tileHeight;
                    // All grid arrays are sized here; every other method indexes them with rows
                    // and cols.
                    board = new int[rows][cols];
                    shadowBoard = new int[rows][cols];
                    visited = new boolean[rows][cols];
                    markBoard = new int[rows][cols];
                    visitedHint = new boolean[rows][cols];
                    timeRemaining = 60;
                    int offX = screenWidth + SoccerGame.groundRight.getFrame(1).x;
                    int offY = screenHeight - SoccerGame.groundRight.getFrame(0).height + SoccerGame.groundRight.getFrame(1).y - SoccerGame.scene.sprites[0].getHeight();
                    SoccerGame.scene.setPosition(offX, offY);
                    SoccerGame.scene.setState(0);
                    timerText.delete(0, timerText.length());
                    timerText.append(timeRemaining);
                    GameState.modalOpen = true;
                    // Level and experience continue from the values update wrote to GameState.
                    level = GameState.fruitStage;
                    score = GameState.fruitXp;
                    savedCombo = GameState.savedCombo;
                    levelThreshold = GameState.fruitMax;
                    thresholdStep = GameState.fruitStep;
                    savedPoints = GameState.savedPoints;
                    currentThreshold = level * levelThreshold;
                    SoccerGame.updateXpBar(frameDelta, score, currentThreshold);
                    timeUp = false;
                    curtainY = screenHeight;
                    stage = 3;
                    new StringBuffer().append("").append(stage).toString();
                    themeIndex = GameState.ranksMode0[1];
                    // Each special tile is offered from the start if its unlock flag is set, and
                    // none is on the board yet.
                    if (GameState.bonusUnlockedA) {
                       bombAvailable = true;
                    } else {
                      bombAvailable = false;
                    }
                    bombPending = false;
                    doubleExpTime = 0;
                    doubleExp = false;
                    if (GameState.bonusUnlockedD) {
                        lightningAvailable = true;
                    } else {
                        lightningAvailable = false;
                    }
                    lightningTimer = 0;
                    lightningActive = false;
                    lightningPending = false;
                    if (GameState.bonusUnlockedE) {
                        hammerAvailable = true;
                    } else {
                        hammerAvailable = false;
                    }
                    waveTimer = 0;
                    hammerPending = false;
                    if (GameState.bonusUnlockedF) {
                        keyAvailable = true;
                    } else {
                        keyAvailable = false;
                    }
                    bonusTimer = 0;
                    keyPending = false;
                    // Lets the first key press of the round be accepted.
                    moveReady = false;
                    levelLabel = new StringBuffer().append(playerName).append(" ").append(level).toString();
                    comboBonus = 0;
                    bonusScore = 0;
                } catch (Exception e1) {
                }
                // Runs after the try block, so a failed load still fills the board.
                fillBoard();
            }
        }
    }

    /**
     * Advances the removal animation of each collected piece while a match is pending.
     */
    private static void updateCollectedPieces(int delta) {
        for (int index = 0; index < collectedPieces.size(); index++) {
            Piece piece;
            if ((piece = (Piece) collectedPieces.elementAt(index))!= null) {
                piece.update(delta);
            }
        }
    }

    /**
     * Advances all falling pieces and sets fallFinished once every one has landed. An empty
     * list also counts as finished, since 0 >= 0.
     */
    private void updateFallingPieces(int delta) {
        int finished = 0;
        for (int index = 0; index < fallingPieces.size(); index++) {
            Piece piece;
            if ((piece = (Piece) fallingPieces.elementAt(index))!= null) {
                piece.update(delta);
                if (piece.landed) {
                    finished++;
                }
            }
        }
        if (finished >= fallingPieces.size()) {
            fallFinished = true;
        }
    }

    /**
     * Hint pieces are animated from render, so they advance only on drawn frames.
     */
    private void drawHint(Graphics graphics) {
        if (hintActive) {
            for (int index = 0; index < hintPieces.size(); index++) {
                Piece piece;

                if ((piece = (Piece) hintPieces.elementAt(index)) != null) {
                    piece.update(frameDelta);
                    piece.draw(graphics);
                }
            }
        }
    }

    private static void drawCollectedPieces(Graphics graphics) {
        for (int index = 0; index < collectedPieces.size(); index++) {
            Piece piece;
            if ((piece = (Piece) collectedPieces.elementAt(index)) != null) {
                piece.draw(graphics);
            }
        }
    }

    private static void drawFallingPieces(Graphics graphics) {
        for (int index = 0; index < fallingPieces.size(); index++) {
            Piece piece;
            if ((piece = (Piece) fallingPieces.elementAt(index)) != null) {
                piece.draw(graphics);
            }
        }
    }

    /**
     * Writes each landed piece's type into the cell at its x and y; for special types the stored
     * position is refreshed so the select check still finds the tile.
     */
    private void placeFallingPieces() {
        for (int index = 0; index < fallingPieces.size(); index++) {
            Piece piece;
            if ((piece = (Piece) fallingPieces.elementAt(index)) != null) {
                board[piece.y / tileWidth]
                        [piece.x / tileWidth] = piece.type;
                if (piece.type == 106) {
                    lightningX = piece.x;
                    lightningY = piece.y;
                }
                if (piece.type == 109) {
                    bombX = piece.x;
                    bombY = piece.y;
                }
                if (piece.type == 107) {
                    hammerX = piece.x;
                    hammerY = piece.y;
                }
                if (piece.type == 108) {
                    keyX = piece.x;
                    keyY = piece.y;
                }
            }
        }
    }

    /**
     * For each empty cell, bottom-up, finds the nearest regular or special tile above, creates a
     * falling Piece from that row to this one, and empties the source. Sources are emptied at
     * once, so the next row up looks past them: with a tile at row 3 and rows 4 and 5 empty, the
     * tile falls to 5 and row 4 takes whatever lies above row 3.
     */
    private void dropTiles() {
        shadowBoard = board;
        for (int row = rows - 1; row > -1; row--) {
            for (int col = 0; col < cols; col++) {
                if (board[row][col] == emptyTile) {
                    int above = row - 1;
                    while (above > -1) {
                        // Marked cells and emptyTile fail this test and are passed over as gaps.
                        if (board[above][col] < emptyTile
                                || board[above][col] == 106
                                || board[above][col] == 107
                                || board[above][col] == 108
                                || board[above][col] == 109) {
                            Sprite2 sprite = new Sprite2();
                            switch (board[above][col]) {
                                case 0:
                                    sprite
                                            = tileSprite0;
                                    break;
                                case 1:
                                    sprite = tileSprite1;
                                    break;
                                case 2:
                                    sprite = tileSprite2;
                                    break;
                                case 3:
                                    sprite = tileSprite3;
                                    break;
                                case 106:
                                    sprite = lightningSprite;
                                    break;
                                case 107:
                                    sprite = hammerSprite;
                                    break;
                                case 108:
                                    sprite = keySprite;
                                    break;
                                case 109:
                                    sprite = bombSprite;
                                    break;
                            }
                            Piece piece
                                    = new Piece(col * tileWidth, above * tileHeight, row * tileHeight, sprite, board[above][col]);
                            fallingPieces.addElement(piece);
                            // Both the destination and the source cell are set empty; because
                            // shadowBoard is board, the source tile leaves the grid until
                            // placeFallingPieces writes it back.
                            shadowBoard[row][col] = emptyTile;
                            shadowBoard[above][col] = emptyTile;
                        } else {
                            above--;
                            continue;
                        } break;
                    }
                }
            }
        }
    }

    /**
     * Releases and nulls every loaded sprite and image, empties all piece and effect lists and
     * clears the blast and time-over flags. Static sprites are nulled too, so changeState(1) must
     * reload them before another round.
     */
    public final void releaseResources() {
        if (tileSprite0 != null) {
            tileSprite0.release();
            tileSprite0 = null;
        }
        if (tileImage0 != null) {
            tileImage0.release();
            tileImage0 = null;
        }
        if (popEffect!= null) {
            popEffect.release();
            popEffect = null;
        }
        if (tileSprite2 != null) {
            tileSprite2.release();
            tileSprite2 = null;
        }
        if (tileImage2 != null) {
            tileImage2.release();
            tileImage2 = null;
        }
        if (burstEffect != null) {
            burstEffect.release();
            burstEffect = null;
        }
        if (tileSprite1 != null) {
            tileSprite1.release();
            tileSprite1 = null;
        }
        if (tileImage1 != null) {
            tileImage1.release();
            tileImage1 = null;
        }
        if (flashEffect != null) {
            flashEffect.release();
            flashEffect = null;
        }

        if (tileSprite3 != null) {
            tileSprite3.release();
            tileSprite3 = null;
        }
        if (tileImage3 != null) {
            tileImage3.release();
            tileImage3 = null;
        }
        if (sparkEffect != null) {
            sparkEffect.release();
            sparkEffect = null;
        }
        if (hintImage != null) {
            hintImage.release();
            hintImage = null;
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
        if (cursorSprite != null) {
            cursorSprite.release();
            cursorSprite = null;
        }
        if (bombSprite != null) {
            bombSprite.release();
            bombSprite = null;
        }
        if (strikeSprite != null) {
            strikeSprite.release();
            strikeSprite = null;
        }
        if (lightningSprite != null) {
            lightningSprite.release();
            lightningSprite = null;
        }
        if (keySprite != null) {
            keySprite.release();
            keySprite = null;
        }
        if (hammerSprite != null) {
            hammerSprite.release();
            hammerSprite = null;
        }
        if (freezeOverlay != null) {
            freezeOverlay.release();
            freezeOverlay = null;
        }
        if (cellSprite != null) {
            cellSprite.release();
            cellSprite = null;
        }
        if (boardSprite != null) {
            boardSprite.release();
            boardSprite = null;
        }
        if (statusSprite != null) {
            statusSprite.release();
            statusSprite = null;
        }
        flyingPieces.removeAllElements();
        collectedPieces.removeAllElements();
        fallingPieces.removeAllElements();
        sparks.removeAllElements();
        hintPieces.removeAllElements();
        queuedPieces.removeAllElements();
        blastsB.removeAllElements();
        blasts.removeAllElements();
        bombs.removeAllElements();
        crossActive = false;
        blastPending = false;
        timeOver = false;
        GameState.releaseResources();
    }

    /**
     * One-shot time-over notification from the time-up curtain, when the frame has not handled
     * it yet: the time-up alert fires and the result is marked pending.
     */
    private static void handleTimeOut() {
        SoccerGame.resultPending = true;
        Device.triggerAlert();
    }

    /**
     * Called by a flying piece when it finishes; the banner is hidden and the scene moves to state
     * 3 when the last one is gone.
     */
    public static void removeFlyingPiece(SpriteMover effect) {
        flyingPieces.removeElement(effect);
        comboBannerShown = false;
        if (flyingPieces.size() <= 0) {
            SoccerGame.scene.setState(3);
        }
    }

    /**
     * Starts a piece flying from a grid cell to a screen target; the target is made grid-relative
     * by subtracting the board offsets. Types 0 to 3 choose their effect image and any other type
     * uses the burst image.
     */
    private static void spawnFlyingPiece(int row, int col, int x, int y, int type) {
        new Sprite2();

        Sprite2 sprite;
        switch (type) {
            case 0:
                sprite
                        = new Sprite2(popEffect);
                break;
            case 1:
                sprite = new Sprite2(flashEffect);
                break;
            case 2:
                sprite = new Sprite2(burstEffect);
                break;
            case 3:
                sprite = new Sprite2(sparkEffect);
                break;
            default:
                sprite = new Sprite2(burstEffect);
                break;
        }

        SpriteMover effect = new SpriteMover(col * tileWidth, row * tileHeight, x - offsetX, y - offsetY, sprite, true);
        flyingPieces.addElement(effect);
    }

    /**
     * Called by a strike sprite when it finishes; once the list is empty render restores the board
     * offset.
     */
    public static void removeBlast(Sprite blast) {
        blasts.removeElement(blast);
    }

    /**
     * Called when a wave sprite finishes: its screen position is turned back into a cell, with
     * offsetX 15 and tileWidth 30 an x of 75 gives column 2, and that tile is sent flying and
     * emptied.
     */
    public static void removeBomb(Sprite bomb) {
        spawnFlyingPiece((bomb.y - offsetY) / tileWidth, (bomb.x - offsetX) / tileWidth, SoccerGame.scene.offsetX + SoccerGame.scene.sprites[2].getFrame(0).x,
                (SoccerGame.scene.offsetY + SoccerGame.scene.sprites[2].getFrame(0).y),
                board[(bomb.y - offsetY) / tileWidth][(bomb.x - offsetX) / tileWidth]);
        board[(bomb.y - offsetY) / tileWidth]
                [(bomb.x - offsetX) / tileWidth] = emptyTile;
        bombs.removeElement(bomb);
    }

    public static void removeSpark(Sprite spark) {
        sparks.removeElement(spark);
    }

    /**
     * Removes a sprite from queuedPieces.
     */
    public static void removeQueued(Sprite queued) {
        queuedPieces.removeElement(queued);
    }

    /**
     * Called by a second-list blast sprite when it finishes; update stops drawing that list once
     * it is empty.
     */
    public static void removeSecondBlast(Sprite blast) {
        blastsB.removeElement(blast);
    }
}
