/*
 * Plays whole rounds in the emulator and reads the ranking, coins and record flag from the game's
 * static fields. These reads check how a round's score is placed, paid and stored, and a restart
 * on the same home shows whether the saved values come back. A second test forces tied rival
 * values and a two-second clock through reflection. A third checks the size of the daily bonus and
 * that a second start right after offers none. Each test starts from a wiped home, so no earlier
 * records carry over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/** Jobs 9 and 11: a round's score ranked, paid and saved; the daily bonus paid once. */
public class RankingTest {

	/** Answers the start-up questions (and picks a daily bonus box if one is offered) up to the main menu. */
	private static boolean toMainMenu(Phone phone) throws Exception {
		// This is set only when the bonus screen shows up, so the caller learns whether a bonus
		// was offered on this start.
		boolean bonus = false;
		long end = System.currentTimeMillis() + 30000;
		phone.waitFor(12, 20000);
		while (phone.screen() != 0) {
			int s = phone.screen();
			// Screens 2, 4 and 5 are answered with the left soft key; on any other screen the loop
			// just waits for it to change.
			if (s == 2 || s == 4 || s == 5) {
				phone.press(Phone.LEFT_SOFT);
			} else if (s == 32) {
				bonus = true;
				phone.press(Phone.FIRE);
				Thread.sleep(1500);
				phone.press(Phone.FIRE);
			}
			// The deadline is checked after each answer, so a screen that never changes fails
			// after about 30 s instead of hanging.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("main menu not reached; on " + s);
			}
			Thread.sleep(200);
		}
		return bonus;
	}

	private int coins(Phone phone) throws Exception {
		return ((Integer) phone.get("GameState", "dayBonusCoins")).intValue();
	}

	/** The fruits ranking as value@slot-x of the five entries, the player's entry last. */
	private String ranking(Phone phone) throws Exception {
		Vector entries = (Vector) phone.get("GameState", "fruitList");
		String s = "";
		for (int i = 0; i < entries.size(); i++) {
			// The entries are read by reflection, so the string can compare whole tables across a
			// restart.
			s += label(entries.elementAt(i), "value") + "@" + label(entries.elementAt(i), "targetX") + " ";
		}
		return s;
	}

	private static int label(Object entry, String name) throws Exception {
		Field f = entry.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return ((Integer) f.get(entry)).intValue();
	}

	@Test
	public void aRoundsScoreIsRankedPaidAndTheSameAfterARestart() throws Exception {
		Phone.wipe();
		Phone phone = Phone.start();
		toMainMenu(phone);
		int before = coins(phone);
		phone.press(Phone.FIRE);
		phone.waitFor(30, 10000);
		phone.press(Phone.FIRE);
		phone.waitFor(31, 10000);
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(20, 10000);
		Thread.sleep(6000);
		// pick tiles row by row for a while, then let the 60 s clock run out
		int dir = Phone.RIGHT;
		for (int n = 1; n <= 60; n++) {
			phone.press(Phone.FIRE);
			phone.press(Phone.FIRE);
			phone.press(dir);
			if (n % 10 == 0) {
				phone.press(Phone.DOWN);
				dir = dir == Phone.RIGHT ? Phone.LEFT : Phone.RIGHT;
			}
		}
		for (int t = 0; !((Boolean) phone.get("SoccerGame", "gameOver")).booleanValue(); t++) {
			assertTrue("the round did not end", t < 400);
			Thread.sleep(200);
		}
		int score = ((Integer) phone.get("SoccerGame", "resultScore")).intValue();
		Vector entries = (Vector) phone.get("GameState", "fruitList");
		int place = 1;
		// Place counts only the four rivals with a strictly higher value, so a tie puts the player
		// above that rival; place runs from 1 to 5.
		for (int i = 0; i < 4; i++) {
			if (label(entries.elementAt(i), "value") > score) {
				place++;
			}
		}
		// a fresh table ranks the player last (0 against 300..800); this score must move up
		assertTrue("score " + score + " did not move up", place < 5);
		assertEquals(score, label(entries.elementAt(4), "value"));
		assertEquals(((int[]) phone.get("GameState", "fruitSlotX"))[place - 1], label(entries.elementAt(4), "targetX"));
		// The payout is 110 / place + 15, plus 150 for first place: place 2 gives 55 + 15 = 70
		// coins, and place 1 gives 110 + 15 + 150 = 275.
		assertEquals(before + 110 / place + 15 + (place == 1 ? 150 : 0), coins(phone));
		assertTrue(((Boolean) phone.get("SoccerGame", "newRecord")).booleanValue());
		String table = ranking(phone);
		int paid = coins(phone);
		phone.stop();

		phone = Phone.start();
		toMainMenu(phone);
		// After the restart, the table, the coins and the stored best value must match what the
		// first run left.
		assertEquals(table, ranking(phone));
		assertEquals(paid, coins(phone));
		assertEquals(score, ((Integer) phone.get("GameState", "fruitValue")).intValue());
		phone.stop();
	}

	@Test
	public void equalScoresEachGetASlotOfTheirOwn() throws Exception {
		Phone phone = Phone.freshToMenu();
		phone.toShop(0);
		phone.startRound();
		phone.waitForPlay("BlockPuzzle");
		// In the pause menu: rivals at 305, 300, 300 and 600, and the clock at 2 seconds.
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(36, 3000);
		Vector entries = (Vector) phone.get("GameState", "fruitList");
		// Two rivals share 300, so the check below needs each of them, and the player, in a slot
		// of its own.
		int[] values = { 305, 300, 300, 600 };
		for (int i = 0; i < values.length; i++) {
			Field f = entries.elementAt(i).getClass().getDeclaredField("value");
			f.setAccessible(true);
			f.setInt(entries.elementAt(i), values[i]);
		}
		Object game = phone.get("SoccerGame", "blockPuzzle");
		Field clock = game.getClass().getDeclaredField("timeRemaining");
		clock.setAccessible(true);
		clock.setInt(game, 2);
		phone.press(Phone.FIRE);
		for (int t = 0; !((Boolean) phone.get("SoccerGame", "gameOver")).booleanValue(); t++) {
			assertTrue("the round did not end", t < 100);
			Thread.sleep(200);
		}
		String table = ranking(phone);
		for (int i = 0; i < entries.size(); i++) {
			for (int j = i + 1; j < entries.size(); j++) {
				assertTrue(table, label(entries.elementAt(i), "targetX") != label(entries.elementAt(j), "targetX"));
			}
		}
		phone.stop();
	}

	@Test
	public void theDailyBonusIsPaidOnceInItsRange() throws Exception {
		Phone.wipe();
		Phone phone = Phone.start();
		phone.waitFor(12, 20000);
		while (phone.screen() != 32) {
			if (phone.screen() == 0) {
				throw new AssertionError("no daily bonus on the first start");
			}
			phone.press(Phone.LEFT_SOFT);
			Thread.sleep(300);
		}
		int before = coins(phone);
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		Thread.sleep(1500);
		int bonus = coins(phone) - before;
		// There are three accepted bands for the bonus; a value that falls between them fails.
		assertTrue("bonus " + bonus, bonus >= 2222 && bonus < 4444 || bonus >= 4800 && bonus < 7800 || bonus >= 8000 && bonus < 12999);
		// FIRE is pressed until the bonus screen closes, at most 20 times with 500 ms between
		// presses.
		for (int t = 0; phone.screen() == 32; t++) {
			assertTrue("the bonus screen did not close", t < 20);
			phone.press(Phone.FIRE);
			Thread.sleep(500);
		}
		assertEquals(before + bonus, coins(phone));
		phone.stop();

		// the same day and hour: no second bonus, the first one kept
		phone = Phone.start();
		// toMainMenu returns false only if the bonus screen never appeared on this start.
		assertFalse(toMainMenu(phone));
		assertEquals(before + bonus, coins(phone));
		phone.stop();
	}
}
