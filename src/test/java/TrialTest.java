/*
 * Runs the game on a Phone harness and checks the trial dialogs: the launch-count limit and the
 * play-time limit. Each test wipes stored data first, so counting starts fresh. toStartDialog
 * starts a new phone, declines the sound question and waits for screen 17. The trial dialog's text
 * is read through reflection, and the soft keys by polling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/** The trial (screens 17, 19): launch count in the "pc" record and the play-time limit. */
public class TrialTest {

	private static final String TRIAL = "DCFun-Trial: http://example.com/buy?x=1";

	/**
	 * Each toStartDialog replaces this, and stop() closes only the last phone, so a test that
	 * restarts must stop the earlier phone itself.
	 */
	private Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	/** The text of the trial dialog on show. */
	private String dialogText() throws Exception {
		Object trial = phone.get("Device", "trialController");
		// Reads the controller's private "current" dialog and returns the second entry of its
		// "texts" array; this fails if no dialog is showing.
		Field f = trial.getClass().getDeclaredField("current");
		f.setAccessible(true);
		Object dialog = f.get(trial);
		f = dialog.getClass().getDeclaredField("texts");
		f.setAccessible(true);
		return ((String[]) f.get(dialog))[1];
	}

	/** The soft keys shown, once the dialog has set them: "left right". */
	private String softKeys(String expected) throws Exception {
		String keys = "";
		// Polls up to 100 times at 50 ms, about 5 seconds, and returns the last read, so a timeout
		// shows as a mismatch in the assertion.
		for (int i = 0; i < 100 && !keys.equals(expected); i++) {
			Thread.sleep(50);
			keys = phone.get("Device", "leftKey") + " " + phone.get("Device", "rightKey");
		}
		return keys;
	}

	/** Sound question (No), then the trial's start dialog. */
	private void toStartDialog(String... properties) throws Exception {
		phone = Phone.start(properties);
		phone.waitFor(2, 30000);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor(17, 10000);
	}

	@Test
	public void theThirdLaunchWithALimitOfTwoOffersOnlyBuyOrExit() throws Exception {
		Phone.wipe();
		String[] properties = { "DCFun-Language: en", TRIAL, "DCFun-Trial-Launches: 2" };
		toStartDialog(properties);
		assertEquals("Continue", "1 -1", softKeys("1 -1"));
		// With a limit of 2, the first launch says "2 more times", the second says "1", and the
		// third says the trial is over.
		assertTrue(dialogText(), dialogText().indexOf("2 more times") != -1);
		phone.stop();
		toStartDialog(properties);
		assertEquals("1 -1", softKeys("1 -1"));
		assertTrue(dialogText(), dialogText().indexOf("1 more times") != -1);
		phone.stop();
		toStartDialog(properties);
		assertEquals("Buy, Exit", "24 6", softKeys("24 6"));
		assertTrue(dialogText(), dialogText().indexOf("trial is over") != -1);
	}

	@Test
	public void theTimeLimitEndsTheRoundAndBarsTheNextOne() throws Exception {
		Phone.wipe();
		toStartDialog("DCFun-Language: en", TRIAL, "DCFun-Trial-Time: 2");
		softKeys("1 -1");
		phone.press(Phone.LEFT_SOFT);
		// Waits up to 20 seconds for screen 0 after the 2-unit time limit, pressing fire whenever
		// screen 32 appears.
		for (int i = 0; i < 20 && phone.screen() != 0; i++) {
			if (phone.screen() == 32) {
				phone.press(Phone.FIRE);
			}
			Thread.sleep(1000);
		}
		phone.waitFor(0, 5000);
		phone.press(Phone.FIRE);
		phone.waitFor(30, 15000);
		phone.press(Phone.FIRE);
		phone.waitFor(31, 15000);
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(20, 15000);
		Thread.sleep(1000);
		phone.press(Phone.FIRE);
		phone.waitFor(19, 20000);
		assertEquals("Buy, Back", "24 5", softKeys("24 5"));
		phone.press(Phone.RIGHT_SOFT);
		phone.waitFor(0, 10000);
		// Starting another round lands on screen 19 again, so the limit still holds.
		phone.press(Phone.FIRE);
		phone.waitFor(19, 10000);
	}
}
