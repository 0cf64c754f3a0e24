import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu (screen 36) of a round, reached through the keys. */
public class PauseTest {

	private static int timeLeft(Phone phone) throws Exception {
		return ((Integer) phone.get("SoccerGame", "timeLeft")).intValue();
	}

	/** Waits until the round's clock shows less than the given seconds. */
	private static void clockBelow(Phone phone, int seconds) throws Exception {
		// Gives up after 8 s, polling every 50 ms.
		long end = System.currentTimeMillis() + 8000;
		while (timeLeft(phone) >= seconds) {
			assertTrue("the clock stands at " + timeLeft(phone), System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	@Test
	public void thePauseKeyAndAnInterruptionOpenThePauseMenuAndContinueResumesTheRound() throws Exception {
		Phone phone = Phone.freshToMenu();
		// Outside a round an interruption leaves the screen as it is.
		phone.interrupt();
		Thread.sleep(500);
		assertEquals(0, phone.screen());
		phone.toShop(0);
		phone.startRound();
		// The clock dropping below 60 shows the round is running.
		clockBelow(phone, 60);

		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(36, 3000);
		int left = timeLeft(phone);
		// 1.5 s would cover at least one tick had the clock kept running.
		Thread.sleep(1500);
		assertEquals("the clock stands while paused", left, timeLeft(phone));
		phone.press(Phone.FIRE);
		phone.waitFor(20, 3000);
		clockBelow(phone, left);
		// The clock resumes from its frozen value, so the first tick lands exactly one below.
		assertEquals("the round goes on where it was", left - 1, timeLeft(phone));

		// Inside a round an interruption opens the pause menu.
		phone.interrupt();
		phone.waitFor(36, 3000);
		phone.stop();
	}
}
