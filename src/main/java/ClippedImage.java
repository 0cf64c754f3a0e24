/*
 * Wraps an LCDUI Image, plus its Graphics when the image is mutable, and lets a caller set a
 * logical width and height that replace the image's own in getWidth and getHeight. setClip records
 * that size and, for mutable images, narrows the drawing clip to it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClippedImage {

	Image image;
	Graphics graphics;
	int[] pixelBuffer;
	int[][] tiles;
	int clipX;
	int clipY;
	int clipWidth;
	int clipHeight;

	public ClippedImage(final Image image) {
		this.image = image;
		if (image.isMutable()) {
			// Immutable images get no Graphics, so graphics stays null and setClip only records
			// the sizes for them.
			this.graphics = image.getGraphics();
		}
	}

	public ClippedImage(final int width, final int height) {
		this.image = Image.createImage(width, height);
		this.graphics = this.image.getGraphics();
	}

	public ClippedImage(final int resourceId) {
		this(Device.loadImage(resourceId));
	}

	public final void setClip(final int index, final int width, final int height) {
		this.clipX = 0;
		this.clipY = 0;
		this.clipWidth = width;
		this.clipHeight = height;
		if (this.image.isMutable()) {
			// A zero width or height counts as no clip, so the Graphics clip goes back to the full
			// image size.
			if (this.isClipped()) {
				this.graphics.setClip(0, 0, this.clipWidth, this.clipHeight);
				return;
			}
			this.graphics.setClip(0, 0, this.image.getWidth(), this.image.getHeight());
		}
	}

	public final boolean isClipped() {
		return this.clipWidth != 0 && this.clipHeight != 0;
	}

	public final int getHeight() {
		// Height and width are checked separately: after setClip(i, 0, 20), getHeight returns 20
		// even though isClipped is false.
		if (this.clipHeight != 0) {
			return this.clipHeight;
		}
		return this.image.getHeight();
	}

	public final void getRgb(final int[] rgbData, final int offset, final int scanlength, final int x, final int y, final int width, final int height) {
		this.image.getRGB(rgbData, offset, scanlength, x, y, width, height);
	}

	public final int getWidth() {
		if (this.clipWidth != 0) {
			return this.clipWidth;
		}
		return this.image.getWidth();
	}

}
