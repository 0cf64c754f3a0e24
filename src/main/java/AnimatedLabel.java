/*
 * Draws a numeric value under an icon with a name above it, and in mode 1 slides the icon toward
 * targetX a little on each draw call. setStepSize sets how far each step moves, from a period
 * divided by four. draw recomputes every text position from the current x and y before drawing, so
 * moving x moves the whole label.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedLabel {
    int x;
    int y;
    int targetX;
    int type;
    int value;
    String prefix;
    int mode;
    /**
     * Shared by every label; draw rewrites both before using them, so they hold only the last
     * label drawn.
     */
    private static int labelX;
    private static int labelY;
    private int textX;
    private int textY;
    private StringBuffer text = new StringBuffer();
    /**
     * -1 means no stepped move: a mode-1 draw then jumps straight to targetX and goes back to mode
     * 0. draw sets it back to -1 when a move finishes.
     */
    public int remainingSteps = -1;
    private int stepDX;
    private int stepDY;
    private int stepSize = 1;

    public AnimatedLabel(int type, int x, int y, String prefix, int value) {
        this.x = x;
        this.targetX = x;
        this.y = y;
        this.type = type;
        this.prefix = prefix;
        this.mode = 0;
        this.value = value;
    }

    public final void setStepSize(int period) {
        // A period of 3 gives 0, which is raised to 1, so stepSize is never below 1.
        stepSize = period / 4;
        if (stepSize <= 0) {
            stepSize = 1;
        }

        if (type == 4) {
            GameState.backgroundSprite.advance(period);
        }
    }

    public final void draw(Graphics graphics) {
        // text is used only to measure the value's width for centring; the string drawn at the end
        // is built separately from value.
        text.delete(0, text.length());
        text.append(value);

        labelX = x + ((GameState.spriteWidth - GameState.hintFont.stringWidth(prefix)) >> 1);
        labelY = y - (GameState.hintFont.getHeight() / 2) + 6 - 20;
        textX = x + ((GameState.spriteWidth - GameState.hintFont.stringWidth(text)) >> 1);

        int fontHeight = GameState.hintFont.getHeight();
        textY = y + GameState.spriteHeight + GameState.hintFont.getHeight() - (fontHeight / 5) - 3 - 20;

        // Modes other than 0 and 1 draw no icon, only the value, the name and the type-4 sprite.
        if (mode == 0) {
            GameState.drawIcon(graphics, type, x, y - 20);
        } else if (mode == 1) {
            boolean moveComplete;

            if (remainingSteps == -1) {
                x = targetX;
                moveComplete = true;
            } else {
                stepDX = targetX - x;

                stepDY = x - x;
                int minDiff;
                int dy = stepDY;
                int maxDiff = stepDX;

                if (0 > maxDiff) {
                    maxDiff = -maxDiff;
                }
                if (0 > dy) {
                    dy = -dy;
                }

                if (maxDiff < dy) {
                    minDiff = maxDiff;
                    maxDiff = dy;
                } else {
                    minDiff = dy;
                }

                // Approximate distance from the larger and smaller axis differences.
                remainingSteps = (maxDiff << 8) - (maxDiff << 3) + (minDiff << 7) - (minDiff << 5) >> 8;

                // With targetX 40 px ahead, the differences are 40 and 0, so remainingSteps is
                // (10240 - 320) >> 8 = 38, and with stepSize 4 the step is 40 * 4 / 38 = 4.
                int speedPeriod = remainingSteps;
                // Flooring the divisor at stepSize means that once remainingSteps drops below
                // stepSize, the step equals the whole remaining difference: 3 px left with
                // stepSize 4 gives 3 * 4 / 4 = 3, landing on targetX.
                if (speedPeriod < stepSize) {
                    speedPeriod = stepSize;
                }

                stepDX = (stepDX * stepSize) / speedPeriod;
                stepDY = (stepDY * stepSize) / speedPeriod;

                if (remainingSteps > 0) {
                    remainingSteps -= stepSize;
                    x += stepDX;
                    y += stepDY;
                    moveComplete = false;
                } else {
                    // A difference of 0 or 1 px gives remainingSteps 0 (1 * 248 >> 8), so x snaps
                    // to targetX and the move ends.
                    x = targetX;
                    remainingSteps = -1;

                    moveComplete = true;
                }
            }

            if (moveComplete) {
                mode = 0;
                x = targetX;
            }

            GameState.drawIcon(graphics, type, x, y - 20);
        }

        if (type == 4) {
            GameState.backgroundSprite.draw(graphics, x, y - 20);
        }

        GameState.hintFont.drawString(graphics, "" + value, textX, textY, 0);
        GameState.drawName(graphics, type, labelX, labelY);
    }
}
