import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Job 7: mode 1 (BlockGameScreen), swaps from the mode select to the result panel. */
public class BlockGameScreenTest {

	private Phone phone;

	private Field gameField(String name) throws Exception {
		Field f = phone.get("SoccerGame", "blockScreen").getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private int gameInt(String name) throws Exception {
		return gameField(name).getInt(phone.get("SoccerGame", "blockScreen"));
	}

	@Test
	public void aSwapThatLinesUpThreeScoresOneThatLinesUpNothingIsUndoneAndTheClockEndsTheRound() throws Exception {
		phone = Phone.freshToMenu();
		phone.toShop(1);
		phone.startRound();
		phone.waitForPlay("BlockGameScreen");
		// In the pause menu the round stands still: a board without lines, where the tile right
		// of the cursor, moved one down, would line up with the two tiles right of that cell.
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(36, 3000);
		int[][] board = (int[][]) phone.get("BlockGameScreen", "board");
		for (int row = 0; row < board.length; row++) {
			for (int col = 0; col < board[row].length; col++) {
				// Along a row the values step by 2 mod 5 and down a column by 1, so no three
				// neighbours match either way.
				board[row][col] = (row + 2 * col) % 5;
			}
		}
		int row = gameInt("cursorRow");
		int col = gameInt("cursorCol");
		// Two copies of the tile right of the cursor sit one row down at col + 2 and col + 3;
		// moving that tile down gives three in that row. The cursor must be at least four columns
		// from the right edge.
		board[row + 1][col + 2] = board[row + 1][col + 3] = board[row][col + 1];
		// The board is the game's own array, so edits above change the game and board keeps
		// showing its state.
		int[][] before = new int[board.length][];
		for (int i = 0; i < board.length; i++) {
			before[i] = (int[]) board[i].clone();
		}
		phone.press(Phone.FIRE);
		phone.waitFor(20, 3000);

		// The cursor's tile swapped with its right neighbour lines up nothing: undone.
		phone.press(Phone.FIRE);
		phone.press(Phone.RIGHT);
		// Leaves time for the swap and its undo to play out.
		Thread.sleep(800);
		assertEquals(col + 1, gameInt("cursorCol"));
		for (int i = 0; i < board.length; i++) {
			assertArrayEquals("the refused swap was not undone", before[i], board[i]);
		}
		assertEquals(0, gameInt("score"));
		// That tile swapped down lines up three.
		phone.press(Phone.FIRE);
		phone.press(Phone.DOWN);
		for (int t = 0; gameInt("score") == 0; t++) {
			assertTrue("the line was not cleared", t < 200);
			Thread.sleep(10);
		}
		// 3 tiles x 10 points x level 1 = 30.
		assertEquals("3 tiles x 10 x level 1", 30, gameInt("score"));

		// The clock set to 2 seconds, again in the pause menu.
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(36, 3000);
		gameField("timeLeft").setInt(phone.get("SoccerGame", "blockScreen"), 2);
		phone.press(Phone.FIRE);
		phone.waitFor(20, 3000);
		// Waits up to 150 x 100 ms = 15 s for the round to end.
		for (int t = 0; !((Boolean) phone.get("SoccerGame", "gameOver")).booleanValue(); t++) {
			assertTrue("the round did not end", t < 150);
			Thread.sleep(100);
		}
		assertEquals(0, ((Integer) phone.get("SoccerGame", "timeLeft")).intValue());
		int score = gameInt("score");
		// The result panel and the mode-1 ranking both take the final score.
		assertEquals("the result panel's score", score, ((Integer) phone.get("SoccerGame", "resultScore")).intValue());
		assertEquals("the mode-1 ranking's score", score, ((Integer) phone.get("GameState", "highScoreMode1")).intValue());
		phone.stop();
	}
}
