import javax.microedition.lcdui.Graphics;

/**
 * Drawing context of the current frame: wraps the bound Graphics with an ARGB colour and a
 * translation of its own. The translation applies to the drawing calls; clip calls are in screen
 * coordinates.
 */
public final class ClipCanvas {

	/** MIDP Sprite transforms for the flag values 0 to 3: none, mirror, flip, both (turned 180). */
	private static final int[] TRANSFORMS = {0, 2, 1, 3};

	Graphics g;
	private int translateX;
	private int translateY;
	private int colour = 0xFF000000;
	private int[] row;

	/**
	 * Makes g the target of all later calls, untranslated, with opaque black.
	 */
	public final void bind(final Graphics g) {
		this.g = g;
		this.translateX = 0;
		this.translateY = 0;
		this.colour = 0xFF000000;
	}

	public final void setColor(final int rgb) {
		this.colour = 0xFF000000 | rgb;
	}

	/**
	 * An ARGB colour: alpha 0 draws nothing, alpha below 255 blends fills.
	 */
	public final void setArgb(final int argb) {
		this.colour = argb;
	}

	private boolean applyColour() {
		// Alpha 0 means draw nothing, so every draw call that checks this skips its work. Graphics
		// only takes RGB, so the alpha byte is dropped here.
		if ((this.colour >>> 24) == 0) {
			return false;
		}
		this.g.setColor(this.colour & 0xFFFFFF);
		return true;
	}

	public final void fillRect(int x, int y, final int width, final int height) {
		if (!this.applyColour() || width <= 0 || height <= 0) {
			return;
		}
		x += this.translateX;
		y += this.translateY;
		// An opaque fill goes straight to Graphics, which clips it itself.
		if ((this.colour >>> 24) == 255) {
			this.g.fillRect(x, y, width, height);
			return;
		}
		// Blended fill: only the part inside the clip is drawn, one row at a time.
		int left = Math.max(x, this.g.getClipX());
		int top = Math.max(y, this.g.getClipY());
		int right = Math.min(x + width, this.g.getClipX() + this.g.getClipWidth());
		int bottom = Math.min(y + height, this.g.getClipY() + this.g.getClipHeight());
		// For example, a clip from x 0 to 240 and a rect at x = -10 with width 50 give left 0,
		// right 40 and span 40.
		int span = right - left;
		if (span <= 0 || bottom <= top) {
			return;
		}
		// The row buffer is kept between calls and only grows, so a fill allocates only when it is
		// wider than any earlier blended fill.
		if (this.row == null || this.row.length < span) {
			this.row = new int[span];
		}
		for (int i = 0; i < span; ++i) {
			this.row[i] = this.colour;
		}
		for (int line = top; line < bottom; ++line) {
			// processAlpha true makes drawRGB blend the ARGB pixels. The same one-pixel-high row
			// is drawn on every line.
			this.g.drawRGB(this.row, 0, span, left, line, span, 1, true);
		}
	}

	public final void drawRect(final int x, final int y, final int width, final int height) {
		if (this.applyColour()) {
			this.g.drawRect(x + this.translateX, y + this.translateY, width, height);
		}
	}

	/**
	 * A line from (x, y) to (x + dx, y + dy); the offsets may be negative.
	 */
	public final void drawLineBy(final int x, final int y, final int dx, final int dy) {
		if (this.applyColour()) {
			this.g.drawLine(x + this.translateX, y + this.translateY, x + dx + this.translateX, y + dy + this.translateY);
		}
	}

	/**
	 * A line from (x, y) to (x + width, y + height).
	 */
	public final void drawLine(final int x, final int y, final int width, final int height) {
		if (this.applyColour()) {
			this.g.drawLine(x + this.translateX, y + this.translateY, x + width + this.translateX, y + height
					+ this.translateY);
		}
	}

	/**
	 * Draws the image, or its clip area when it is clipped. transform bit 0 mirrors left to
	 * right and bit 1 top to bottom.
	 */
	public final void drawImage(final ClippedImage img, final int x, final int y, final int transform, final int anchor) {
		if (img == null) {
			return;
		}
		// Only bits 0 and 1 count, so the index is always 0 to 3. This call ignores the colour, so
		// alpha 0 does not hide images.
		this.g.drawRegion(img.image, img.clipX, img.clipY, img.getWidth(), img.getHeight(), TRANSFORMS[transform & 3],
				x + this.translateX, y + this.translateY, anchor);
	}

	public final void setClip(final int x, final int y, final int width, final int height) {
		// No translation is added: clip rectangles stay in screen coordinates.
		this.g.setClip(x, y, width, height);
	}

	public final void intersectClip(final int x, final int y, final int width, final int height) {
		this.g.clipRect(x, y, width, height);
	}

	public final void resetClip() {
		// This covers the whole screen, soft-key area included.
		this.g.setClip(0, 0, Device.getWidth(), Device.getHeight());
	}

	public final int getClipX() {
		return this.g.getClipX();
	}

	public final int getClipY() {
		return this.g.getClipY();
	}

	public final int getClipWidth() {
		return this.g.getClipWidth();
	}

	public final int getClipHeight() {
		return this.g.getClipHeight();
	}

	public final int getTranslateX() {
		return this.translateX;
	}

	public final int getTranslateY() {
		return this.translateY;
	}

	public final void setTranslate(final int x, final int y) {
		// This replaces the translation and does not add to it.
		this.translateX = x;
		this.translateY = y;
	}
}
