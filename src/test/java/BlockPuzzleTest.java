import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 6: mode 0 (BlockPuzzle), a round from the mode select to the result panel. */
public class BlockPuzzleTest {

	private Phone phone;

	@After
	public void stop() throws Exception {
	}

	/**
	 * Reads an int field of the round's game object, looked up anew on each call because every
	 * test starts a fresh MIDlet.
	 */
	private int gameInt(String name) throws Exception {
		Object game = phone.get("SoccerGame", "blockPuzzle");
		Field f = game.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(game);
	}

	/**
	 * The tests call this only while the pause menu holds the round still.
	 */
	private void setGameInt(String name, int value) throws Exception {
		Object game = phone.get("SoccerGame", "blockPuzzle");
		Field f = game.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(game, value);
	}

	/** A fresh start up to a running round of mode 0, buying shop item shopItem (0: none) on the way. */
	private void toRound(int shopItem) throws Exception {
		phone = Phone.freshToMenu();
		phone.toShop(0);
		for (int i = 0; i < shopItem; i++) {
			phone.press(Phone.RIGHT);
		}
		// With shopItem 0 no FIRE is pressed, so nothing is bought even though the first item is
		// selected.
		if (shopItem > 0) {
			phone.press(Phone.FIRE);
		}
		phone.startRound();
		phone.waitForPlay("BlockPuzzle");
	}

	@Test
	public void aCollectedGroupScoresAndTheRoundEndsWhenTheClockRunsOut() throws Exception {
		toRound(0);
		// In the pause menu the round stands still: a board without groups but three cells of
		// type 2 from the one right of the cursor on.
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(36, 3000);
		int[][] board = (int[][]) phone.get("BlockPuzzle", "board");
		for (int row = 0; row < board.length; row++) {
			for (int col = 0; col < board[row].length; col++) {
				// (row + col) % 2 lays types 0 and 1 out like a chessboard, so no two neighbours
				// share a type and no group exists.
				board[row][col] = (row + col) % 2;
			}
		}
		int tile = ((Integer) phone.get("BlockPuzzle", "tileWidth")).intValue();
		// The cursor is kept in pixels; dividing by the tile width gives its cell.
		int row = gameInt("cursorY") / tile;
		int col = gameInt("cursorX") / tile;
		// Assumes the cursor stands at least three cells left of the right edge, or the index runs
		// off the row.
		board[row][col + 1] = board[row][col + 2] = board[row][col + 3] = 2;
		phone.press(Phone.FIRE);
		phone.waitFor(20, 3000);
		// A short wait after screen 20 so the following keys reach the running round.
		Thread.sleep(300);

		// RIGHT moves the cursor onto the first type-2 cell; FIRE collects the group.
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		for (int t = 0; gameInt("points") == 0; t++) {
			assertTrue("the group was not collected", t < 50);
			Thread.sleep(100);
		}
		assertEquals("3 tiles x 10 x level 1", 30, gameInt("points"));
		// The clock set to 2 seconds, again in the pause menu.
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(36, 3000);
		// Set while paused, so the round ends about 2 s after it resumes.
		setGameInt("timeRemaining", 2);
		phone.press(Phone.FIRE);
		phone.waitFor(20, 3000);
		Thread.sleep(300);
		// Phase 4 is the time-up box; polls up to 15 s (150 × 100 ms).
		for (int t = 0; ((Integer) phone.get("SoccerGame", "phase")).intValue() != 4; t++) {
			assertTrue("no time-up box", t < 150);
			Thread.sleep(100);
		}
		// 5 on the opened "Time is up!" box, before it closes on its own, opens the result panel.
		Thread.sleep(1200);
		phone.press(Phone.FIRE);
		assertTrue("the round ended", ((Boolean) phone.get("SoccerGame", "gameOver")).booleanValue());
		Thread.sleep(1000);
		assertEquals("the result panel stays", 20, phone.screen());
		assertTrue(((Boolean) phone.get("SoccerGame", "gameOver")).booleanValue());
		assertEquals(0, ((Integer) phone.get("SoccerGame", "timeLeft")).intValue());
		assertEquals("the result panel's score", 30, ((Integer) phone.get("SoccerGame", "resultScore")).intValue());
		phone.press(Phone.FIRE);
		phone.waitFor(30, 3000);
	}

	@Test
	public void aHeldKeyStopsNeitherTheIntroNorAWaveWithTilesLeftOnlyInTheLastColumn() throws Exception {
		phone = Phone.freshToMenu();
		phone.toShop(0);
		// the hammer bought
		for (int i = 0; i < 3; i++) {
			phone.press(Phone.RIGHT);
		}
		phone.press(Phone.FIRE);
		phone.startRound();
		// RIGHT held down through the intro
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.RIGHT);
		for (int t = 0; ((Integer) phone.get("BlockPuzzle", "gameState")).intValue() != 3; t++) {
			assertTrue("the intro stood still while a key was held", t < 100);
			Thread.sleep(100);
		}
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.RIGHT);
		// In the pause menu: a hammer wave over a board whose tiles stand only in the last column.
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(36, 3000);
		int[][] board = (int[][]) phone.get("BlockPuzzle", "board");
		for (int row = 0; row < board.length; row++) {
			for (int col = 0; col < board[row].length; col++) {
				// Every column but the last holds type 4; the last alternates 0 and 1 by row.
				board[row][col] = col == board[row].length - 1 ? row % 2 : 4;
			}
		}
		Object game = phone.get("SoccerGame", "blockPuzzle");
		Field wave = game.getClass().getDeclaredField("waveActive");
		wave.setAccessible(true);
		// The wave is switched on directly while paused; points rising after FIRE show it reached
		// the last column.
		wave.setBoolean(game, true);
		phone.press(Phone.FIRE);
		for (int t = 0; gameInt("points") == 0; t++) {
			assertTrue("the wave found no tile", t < 30);
			Thread.sleep(100);
		}
	}

	@Test
	public void theBoughtSweeperSweepsTheKeysRow() throws Exception {
		toRound(4);
		// In the pause menu: the cursor put on the key tile that the bought sweeper placed.
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(36, 3000);
		Object game = phone.get("SoccerGame", "blockPuzzle");
		Field pending = game.getClass().getDeclaredField("keyPending");
		pending.setAccessible(true);
		// keyPending shows the bought item 4 put a key tile down; keyX and keyY are in the
		// cursor's pixel space.
		assertTrue("the key tile is on the board", pending.getBoolean(game));
		setGameInt("cursorX", gameInt("keyX"));
		setGameInt("cursorY", gameInt("keyY"));
		phone.press(Phone.FIRE);
		phone.waitFor(20, 3000);
		Thread.sleep(300);
		phone.press(Phone.FIRE);
		for (int t = 0; gameInt("points") == 0; t++) {
			assertTrue("the sweeper took no tile", t < 50);
			Thread.sleep(100);
		}
	}
}
