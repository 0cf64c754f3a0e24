/*
 * Drives the mode select and the shop with key presses on a freshly wiped home. It reads the coin
 * balance and purchase flags from GameState to check prices, refunds, the purchase limit, the mode
 * handed to the round and the cheat keys. Every test builds its own Phone through toMainMenu, and
 * the after-test step then stops it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Mode select (screen 30), shop (screen 31) and the cheat keys, played through the keys. */
public class ShopTest {

	private Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	/** Sound question, the daily bonus box when one is due, then the main menu. */
	private void toMainMenu(String... properties) throws Exception {
		Phone.wipe();
		phone = Phone.start(properties);
		phone.waitFor(2, 20000);
		// The sound question is answered with the right soft key. A second later the daily bonus
		// box may be up; if so, two FIRE presses open and close it.
		phone.press(Phone.RIGHT_SOFT);
		Thread.sleep(1000);
		if (phone.screen() == 32) {
			phone.press(Phone.FIRE);
			Thread.sleep(1500);
			phone.press(Phone.FIRE);
		}
		phone.waitFor(0, 5000);
	}

	/** Main menu Play, then mode select: RIGHT moves times, FIRE confirms. */
	private void toShop(int moves) throws Exception {
		phone.press(Phone.FIRE);
		phone.waitFor(30, 10000);
		for (int i = 0; i < moves; i++) {
			phone.press(Phone.RIGHT);
		}
		phone.press(Phone.FIRE);
		phone.waitFor(31, 10000);
		Thread.sleep(300);
	}

	private int coins() throws Exception {
		return ((Integer) phone.get("GameState", "dayBonusCoins")).intValue();
	}

	/** The coins once the game thread has handled the keys (waits up to a second for them). */
	private void assertCoins(String message, int expected) throws Exception {
		// Polls up to 50 times at 20 ms, since the keys are handled on the game thread; a mismatch
		// that remains fails with the last value read.
		for (int i = 0; i < 50 && coins() != expected; i++) {
			Thread.sleep(20);
		}
		assertEquals(message, expected, coins());
	}

	private boolean flag(String name) throws Exception {
		return ((Boolean) phone.get("GameState", name)).booleanValue();
	}

	@Test
	public void buyingAPowerUpTakesItsPriceFromTheCoins() throws Exception {
		toMainMenu("DCFun-Language: en");
		toShop(0);
		int before = coins();
		phone.press(Phone.FIRE);
		assertCoins("bought", before - 1200);
		// The shop's ScoreBoard shows the same total as the coin store.
		assertEquals(coins(), ((Integer) phone.get("ScoreBoard", "score")).intValue());
		phone.press(Phone.FIRE);
		assertCoins("a second FIRE gives the item back", before);
	}

	@Test
	public void aFourthPurchaseAndTheLevel15ItemAreRefused() throws Exception {
		toMainMenu("DCFun-Language: en");
		toShop(0);
		int before = coins();
		phone.press(Phone.FIRE);
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		// Item one costs 1200 and items two and three cost 500 each: 2200 in all.
		int afterThree = before - 1200 - 500 - 500;
		assertCoins("three bought", afterThree);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertCoins("fourth purchase", afterThree);
		// UP and FIRE hand back item three, returning 500, and then the item below is refused,
		// which leaves 1700 spent.
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertCoins("item 5 below level 15", before - 1200 - 500);
	}

	@Test
	public void theChosenModeAndItsPowerUpsReachTheRound() throws Exception {
		toMainMenu("DCFun-Language: en");
		toShop(0);
		assertEquals(0, ((Integer) phone.get("GameState", "gameMode")).intValue());
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor(30, 10000);
		phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
		phone.waitFor(31, 10000);
		assertEquals("a new choice after leaving the shop", 1, ((Integer) phone.get("GameState", "gameMode")).intValue());
		Thread.sleep(300);
		// FIRE in the shop buys the first item; the flags below show that the purchase reached the
		// round along with mode 1.
		phone.press(Phone.FIRE);
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(20, 10000);
		assertEquals(1, ((Integer) phone.get("GameState", "gameMode")).intValue());
		assertTrue(flag("bonusUnlockedA"));
		assertTrue(!flag("bonusUnlockedB"));
	}

	@Test
	public void cheatKeysOpenThePopupAndHashAddsCoinsInTheShop() throws Exception {
		toMainMenu("DCFun-Language: en", "DCFun-Cheats: on");
		// The digit keys are passed as their character codes; the flag is still off after four of
		// them and on after the fifth.
		phone.press('4');
		phone.press('7');
		phone.press('3');
		phone.press('3');
		assertTrue(!flag("gameStarted2"));
		phone.press('6');
		Thread.sleep(300);
		assertTrue(flag("gameStarted2"));
		toShop(0);
		int before = coins();
		phone.press('#');
		assertCoins("#", before + 50000);
	}
}
