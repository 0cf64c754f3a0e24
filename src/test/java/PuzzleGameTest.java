import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/** Job 8: mode 2 (PuzzleGame), falling pieces, from the mode select to the result panel. */
public class PuzzleGameTest {

	private Phone phone;

	@After
	public void stop() throws Exception {
	}

	private Object field(String name) throws Exception {
		return phone.get("PuzzleGame", name);
	}

	private int score() throws Exception {
		Object game = phone.get("SoccerGame", "puzzleGame");
		Field f = game.getClass().getDeclaredField("score");
		return f.getInt(game);
	}

	private boolean flag(String className, String name) throws Exception {
		return ((Boolean) phone.get(className, name)).booleanValue();
	}

	/** Opens the pause menu (the round stands still), lets a one-tile piece of the given colour hang over column col, and continues. */
	private void pieceOver(int col, int colour) throws Exception {
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(36, 3000);
		int[][] tiles = (int[][]) field("fallingTiles");
		// activeTileCount is static (set with a null target); 1 leaves just the one falling tile.
		Field count = phone.get("SoccerGame", "puzzleGame").getClass().getDeclaredField("activeTileCount");
		count.setAccessible(true);
		count.setInt(null, 1);
		// Slot 1 of fallingTiles: the column, row 0 at the top, the colour, and a fourth entry set
		// to 1.
		tiles[1][0] = col;
		tiles[1][1] = 0;
		tiles[1][2] = colour;
		tiles[1][3] = 1;
		phone.press(Phone.FIRE);
		phone.waitFor(20, 3000);
		Thread.sleep(300);
	}

	/** A fresh start up to a running round of mode 2. */
	private void toRound() throws Exception {
		phone = Phone.freshToMenu();
		phone.toShop(2);
		phone.startRound();
		for (int t = 0; ((Integer) field("gameState")).intValue() != 3; t++) {
			assertTrue("the round did not start", t < 100);
			Thread.sleep(100);
		}
	}

	/** Waits until a tile has landed in the cell and returns it. */
	private int landed(int[][] board, int row, int col) throws Exception {
		// 5 is the empty cell, as the cleared cells below read; waits up to 20 s.
		for (int t = 0; board[row][col] == 5; t++) {
			assertTrue("no tile landed", t < 200);
			Thread.sleep(100);
		}
		Thread.sleep(200);
		return board[row][col];
	}

	@Test
	public void aDroppedPieceClearsThreeOfAColourAndAFullColumnEndsTheRound() throws Exception {
		toRound();
		int[][] board = (int[][]) field("board");
		int rows = board.length;
		// Two tiles of colour 2 at the foot of column 0; a tile of colour 2 dropped on them makes three.
		board[rows - 1][0] = 2;
		board[rows - 2][0] = 2;
		pieceOver(0, 2);
		// DOWN drops the hanging piece at once.
		phone.press(Phone.DOWN);
		for (int t = 0; score() == 0; t++) {
			assertTrue("the three did not clear", t < 250);
			Thread.sleep(100);
		}
		// 3 tiles × 15 × level 1 = 45.
		assertEquals("3 tiles x 15 x level 1", 45, score());
		Thread.sleep(500);
		// After the clear, the bottom three cells of column 0 are empty; the first and third are
		// checked.
		assertEquals(5, board[rows - 1][0]);
		assertEquals(5, board[rows - 3][0]);

		// Column 0 filled up to row 1: the next tile there lands in the top row.
		for (int row = 1; row < rows; row++) {
			// Rows 1 to the bottom alternate colours 0 and 1, so nothing clears and only row 0
			// stays free.
			board[row][0] = row % 2;
		}
		// No DOWN here: the tile falls on its own into row 0, and that ends the round.
		pieceOver(0, 3);
		for (int t = 0; !flag("SoccerGame", "gameOver"); t++) {
			assertTrue("the round did not end", t < 150);
			Thread.sleep(100);
		}
		assertEquals("the tile landed in the top row", 3, board[0][0]);
		assertTrue("before the clock ran out", ((Integer) phone.get("SoccerGame", "timeLeft")).intValue() > 0);
		assertEquals("the result panel's score", 45, ((Integer) phone.get("SoccerGame", "resultScore")).intValue());
	}

	@Test
	public void aWildSeedOnTheBottomRowTakesItsNeighboursColourInTheLastColumns() throws Exception {
		toRound();
		int[][] board = (int[][]) field("board");
		int rows = board.length;
		int cols = board[0].length;
		// In the last column with no neighbour: colour 0.
		pieceOver(cols - 1, 108);
		phone.press(Phone.DOWN);
		assertEquals(0, landed(board, rows - 1, cols - 1));
		// One column further left, beside a colour 2: that colour, as the ghost showed.
		board[rows - 1][cols - 1] = 2;
		pieceOver(cols - 2, 108);
		phone.press(Phone.DOWN);
		assertEquals(2, landed(board, rows - 1, cols - 2));
	}
}
