/*
 * Builds a two-frame animation resource in memory and drives a Sprite2 over it with hand-fed
 * milliseconds. It also draws a string with a BitmapFont backed by the system font onto an
 * off-screen image, to check the string's measured size and where each anchor places it. The font
 * test starts a game through Phone before it creates fonts or images, and stops it at the end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Animation timing (Sprite2 over SpriteData) and text placement (BitmapFont with the system font). */
public class GraphicsTest {

	/** Two frames in the animation resource layout: 100 ms and 10 px wide, then 200 ms and 20 px wide. */
	private static SpriteData animation(boolean loops) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// This first byte is the only one that differs between the looping and the one-shot
		// resource; the rest of the header is the same for both.
		out.writeByte(loops ? 3 : 1);
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(20);
		out.writeShort(8);
		out.writeByte(2);
		// Frame i gets 100*i ms and a width of 10*i, which gives 100 ms at 10 px and then 200 ms
		// at 20 px.
		for (int i = 1; i <= 2; i++) {
			out.writeShort(100 * i);
			out.writeByte(10 * i);
			out.writeByte(8);
			out.writeByte(0);
			out.writeShort(0);
		}
		byte[] b = bytes.toByteArray();
		return new SpriteData(StreamBuffer.openReader(b, 0, b.length), false);
	}

	@Test
	public void anAnimationPlaysToItsEndAndLoops() throws Exception {
		Sprite2 once = new Sprite2(animation(false));
		// The frame changes exactly when the elapsed time reaches the frame's duration: 99 ms
		// keeps frame one, and the next 1 ms switches to frame two.
		once.advance(99);
		assertEquals(10, once.getPartWidth());
		once.advance(1);
		assertEquals(20, once.getPartWidth());
		// The whole animation lasts 100 + 200 = 300 ms, so at 299 ms it is still playing and at
		// 300 ms it has finished.
		once.advance(199);
		assertFalse(once.isFinished());
		once.advance(1);
		assertTrue(once.isFinished());
		once.advance(1000);
		assertEquals("stays on its last frame", 20, once.getPartWidth());

		Sprite2 loop = new Sprite2(animation(true));
		// 350 ms runs one full 300 ms cycle and then 50 ms into frame one; another 50 ms reaches
		// 100 ms, which is frame two.
		loop.advance(350);
		assertTrue(loop.isFinished());
		assertEquals("back on the first frame", 10, loop.getPartWidth());
		loop.advance(50);
		assertEquals(20, loop.getPartWidth());
	}

	private static int[] pixels(BitmapFont font, String text, int x, int y, int anchor) {
		Image image = Image.createImage(120, 60);
		Graphics g = image.getGraphics();
		g.setColor(0x0000FF);
		g.fillRect(0, 0, 120, 60);
		font.drawString(g, text, x, y, anchor);
		int[] rgb = new int[120 * 60];
		image.getRGB(rgb, 0, 120, 0, 0, 120, 60);
		return rgb;
	}

	@Test
	public void aFontMeasuresAndPlacesAStringByItsAnchor() throws Exception {
		// Fonts and images come from the emulator's device, which a running game sets up.
		Phone phone = Phone.start("DCFun-Language: en");
		Font system = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		BitmapFont font = new BitmapFont(null, null, system, 0xFFFFFF, 0x000000);
		String text = "Pause";
		int w = font.stringWidth(text);
		int h = font.getHeight();
		assertEquals("one outline pixel on each side", system.stringWidth(text) + 2, w);
		assertEquals(system.getHeight() + 2, h);

		// From its top left corner the string stays inside its box and does not leave it empty.
		int[] topLeft = pixels(font, text, 30, 20, Graphics.TOP | Graphics.LEFT);
		boolean drawn = false;
		for (int i = 0; i < topLeft.length; i++) {
			// Masking drops the alpha byte, so only the colour is compared with the blue fill.
			if ((topLeft[i] & 0xFFFFFF) != 0x0000FF) {
				int x = i % 120, y = i / 120;
				assertTrue("pixel " + x + "," + y + " outside the box", x >= 30 && x < 30 + w && y >= 20 && y < 20 + h);
				drawn = true;
			}
		}
		assertTrue(drawn);
		assertArrayEquals(topLeft, pixels(font, text, 30 + w, 20 + h, Graphics.BOTTOM | Graphics.RIGHT));
		assertArrayEquals(topLeft, pixels(font, text, 30 + w / 2, 20 + h / 2, Graphics.VCENTER | Graphics.HCENTER));
		phone.stop();
	}
}
