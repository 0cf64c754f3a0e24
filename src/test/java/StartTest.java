import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstStartAsksForTheLanguageAfterTheSplash() throws Exception {
		Phone.wipe();
		Phone phone = Phone.start();
		phone.waitFor(4, 20000);
		phone.press('8');
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(2, 5000);
		phone.stop();
		phone = Phone.start();
		phone.waitFor(2, 20000);
		assertEquals(1, ((Integer) phone.get("Device", "language")).intValue());
	}
}
