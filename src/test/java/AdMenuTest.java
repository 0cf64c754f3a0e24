/*
 * Starts the phone with language, carrier and a link list separated by "!.!", goes from the start
 * screens to screen 16 and checks the built links, the wrapping of the page keys and the link
 * opened by the left softkey. The expected links show that the "none" entry is dropped, the
 * tracking parameters are added, and the carrier property is added only to the link without its
 * own car parameter.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** "More games" (screen 16): the link pages built from the properties, paged and opened. */
public class AdMenuTest {

	private Phone phone;

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	/** The link page on show once the key has been taken: AdMenu.shownPage. */
	private int page(int expected) throws Exception {
		// -9 is no page; the poll gives up after 100 tries of 50 ms and returns the last value
		// read.
		int page = -9;
		for (int i = 0; i < 100 && page != expected; i++) {
			Thread.sleep(50);
			page = ((Integer) phone.get("AdMenu", "shownPage")).intValue();
		}
		return page;
	}

	@Test
	public void theLinkPagesComeFromThePropertiesAndTheOneShownOpens() throws Exception {
		Phone.wipe();
		phone = Phone.start("DCFun-Language: en", "DCFun-Carrier: acme",
				"DCFun-Links: http://x/a?g=1!.!none!.!nolink!.!http://x/b?g=2&car=op");
		phone.waitFor(2, 30000);
		phone.press(Phone.RIGHT_SOFT);
		// Confirms screen 32 with FIRE whenever it shows, for up to 20 seconds, until screen 0 is
		// reached.
		for (int i = 0; i < 20 && phone.screen() != 0; i++) {
			if (phone.screen() == 32) {
				phone.press(Phone.FIRE);
			}
			Thread.sleep(1000);
		}
		phone.waitFor(0, 5000);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.waitFor(16, 10000);
		String[] links = (String[]) phone.get("AdMenu", "links");
		assertArrayEquals(new String[] { "http://x/a?g=1&aid=4&clk=0&car=acme&lng=en", "nolink",
				"http://x/b?g=2&car=op&aid=4&clk=0&lng=en" }, links);
		for (int i = 0; i < 100 && phone.get("AdMenu", "linkMenu") == null; i++) {
			Thread.sleep(50);
		}
		phone.press(Phone.LEFT);
		assertEquals("LEFT wraps to the last page", 2, page(2));
		phone.press(Phone.RIGHT);
		assertEquals("RIGHT wraps to the first page", 0, page(0));
		phone.press(Phone.LEFT);
		assertEquals(2, page(2));
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor(0, 10000);
		// Opening the shown third page returns to screen 0 with that link left pending.
		assertEquals(links[2], phone.get("AdMenu", "pendingUrl"));
	}
}
