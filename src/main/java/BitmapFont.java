/*
 * Reads per-character metrics from a stream, recolours the glyph sheet once into the text and
 * outline colours, then measures and draws strings by copying one sheet region per character. When
 * no sheet was loaded it uses the system font instead, drawing each string up to five times to
 * build the outline. Width, height and drawing all use the same glyph lookup and outline padding,
 * so anchored text lines up with its measured size.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text drawn from a glyph sheet, or with a system Font when the sheet or its metrics are
 * missing. The text takes the first colour and a one-pixel outline the second (-1: none).
 */
public final class BitmapFont {

    private Font font;
    private int color;
    private int outlineColor;
    /** Recoloured glyph sheet; null in system-font mode. */
    private Image sheet;
    private int lineHeight;
    private int spacing;
    /**
     * Parallel arrays: the character chars[i] is cut from the sheet at glyphX[i], glyphY[i],
     * glyphWidth[i] wide and lineHeight high.
     */
    private char[] chars;
    private int[] glyphX;
    private int[] glyphY;
    private int[] glyphWidth;

    /**
     * Metrics layout: u8 line height, u8 spacing, u16 count, then per glyph u16 char, s16 x,
     * s16 y and u8 width on the sheet.
     */
    public BitmapFont(Image sheet, InputStream metrics, Font font, int color, int outlineColor) throws IOException {
        this.font = font;
        this.color = color;
        this.outlineColor = outlineColor;
        // With no metrics the sheet stays null, so the object stays in system-font mode and the
        // stream is neither wrapped nor closed.
        if (metrics == null) {
            return;
        }
        DataInputStream in = new DataInputStream(metrics);
        try {
            // The return still runs the finally block, so the stream is closed while the sheet
            // stays null.
            if (sheet == null) {
                return;
            }
            lineHeight = in.readUnsignedByte();
            spacing = in.readUnsignedByte();
            int count = in.readUnsignedShort();
            chars = new char[count];
            glyphX = new int[count];
            glyphY = new int[count];
            glyphWidth = new int[count];
            for (int i = 0; i < count; i++) {
                chars[i] = (char) in.readUnsignedShort();
                glyphX[i] = in.readShort();
                glyphY[i] = in.readShort();
                glyphWidth[i] = in.readUnsignedByte();
            }
        } finally {
            in.close();
        }
        // Recolouring happens only after every glyph was read; a failed read throws before the
        // sheet is set.
        this.sheet = recolour(sheet);
    }

    /** The sheet is a mask: light opaque pixels become the text colour, dark ones the outline. */
    private Image recolour(Image mask) {
        int width = mask.getWidth();
        int height = mask.getHeight();
        int[] pixels = new int[width * height];
        mask.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int alpha = pixel >>> 24;
            if (alpha == 0) {
                continue;
            }
            // The average of the three channels decides the role, e.g. 0xFF808080 gives 128 and
            // takes the text colour, while 0xFF7F7F7F gives 127 and takes the outline; the alpha
            // is kept.
            int light = ((pixel >> 16 & 0xFF) + (pixel >> 8 & 0xFF) + (pixel & 0xFF)) / 3;
            if (light >= 128) {
                pixels[i] = alpha << 24 | color & 0xFFFFFF;
            } else if (outlineColor == -1) {
                // Without an outline colour, dark pixels become fully transparent.
                pixels[i] = 0;
            } else {
                pixels[i] = alpha << 24 | outlineColor & 0xFFFFFF;
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    private int outline() {
        // Only the system font needs padding, because the recoloured sheet already carries its
        // outline pixels.
        return sheet == null && outlineColor != -1 ? 1 : 0;
    }

    public final int getHeight() {
        if (sheet != null) {
            return lineHeight;
        }
        return font.getHeight() + 2 * outline();
    }

    public final int stringWidth(String text) {
        if (sheet == null) {
            return font.stringWidth(text) + 2 * outline();
        }
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += glyphWidth(text.charAt(i)) + spacing;
        }
        // Spacing falls only between characters: widths 5 and 6 with spacing 1 give 13 - 1 = 12,
        // and an empty string gives 0.
        return width > 0 ? width - spacing : 0;
    }

    public final int stringWidth(StringBuffer text) {
        return stringWidth(text.toString());
    }

    public final void drawString(Graphics graphics, StringBuffer text, int x, int y, int anchor) {
        drawString(graphics, text.toString(), x, y, anchor);
    }

    /** MIDP anchors; 0 means TOP | LEFT. */
    public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(text) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(text);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getHeight();
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= getHeight() / 2;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            // In sheet mode the baseline is taken as the full line height, so the glyphs end at y.
            y -= sheet != null ? lineHeight : font.getBaselinePosition() + outline();
        }
        if (sheet == null) {
            graphics.setFont(font);
            // Four copies, each one pixel off the inner position (x+1, y+1), form the ring that
            // the extra 2 in width and height allows for.
            if (outline() != 0) {
                graphics.setColor(outlineColor);
                graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(text, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(text, x + 1, y + 2, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setColor(color);
            graphics.drawString(text, x + outline(), y + outline(), Graphics.TOP | Graphics.LEFT);
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            int glyph = indexOf(text.charAt(i));
            // A character without a glyph draws nothing, but it still advances x like a space.
            if (glyph >= 0) {
                graphics.drawRegion(sheet, glyphX[glyph], glyphY[glyph], glyphWidth[glyph], lineHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += glyphWidth(text.charAt(i)) + spacing;
        }
    }

    private int indexOf(char c) {
        // The first matching entry wins if a character appears twice.
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == c) {
                return i;
            }
        }
        return -1;
    }

    /** Characters missing from the sheet take a third of the line height, like a space. */
    private int glyphWidth(char c) {
        int glyph = indexOf(c);
        // For example, a line height of 14 gives 4 pixels.
        return glyph >= 0 ? glyphWidth[glyph] : lineHeight / 3;
    }
}
