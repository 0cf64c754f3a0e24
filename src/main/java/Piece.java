import javax.microedition.lcdui.Graphics;

/**
 * A board tile that is being cleared (it plays its own animation) or is falling to a lower row.
 * Positions are board-relative pixels; draw adds the board origin of the current game.
 */
public final class Piece {

    /** Fall speed in pixels per second. */
    private static final int FALL_SPEED = 300;

    int x;
    int y;
    int type;
    Sprite2 sprite;
    /** 1 once the clear animation is over. */
    int state;
    /** Cleared tiles fly to the avatar when they are removed. */
    boolean flyToAvatar;
    boolean landed;
    private boolean falling;
    private int startY;
    private int targetY;
    private int fallTime;

    public Piece(int x, int y, Sprite2 sprite, int type) {
        this.x = x;
        this.y = y;
        this.sprite = sprite;
        this.type = type;
        this.flyToAvatar = true;
    }

    /** The sprite of a falling tile is the shared tile sprite, so it is drawn but not advanced. */
    public Piece(int x, int startY, int targetY, Sprite2 sprite, int type) {
        this.x = x;
        this.y = startY;
        this.startY = startY;
        this.targetY = targetY;
        this.sprite = sprite;
        this.type = type;
        this.falling = true;
    }

    public final void update(int ms) {
        // A clearing tile is driven by its own animation and reaches state 1 when that animation
        // finishes.
        if (!falling) {
            sprite.advance(ms);
            if (sprite.isFinished()) {
                state = 1;
            }
            return;
        }
        if (landed) {
            return;
        }
        fallTime += ms;
        // Computed from the total fall time rather than added up per frame, so rounding never
        // builds up: after 100 ms the tile is 100 * 300 / 1000 = 30 px below startY.
        y = startY + fallTime * FALL_SPEED / 1000;
        // Clamped to the target row; once landed, update returns early and the tile stays put.
        if (y >= targetY) {
            y = targetY;
            landed = true;
        }
    }

    public final void draw(Graphics graphics) {
        // Each game mode keeps its board origin elsewhere; any other mode draws nothing.
        if (GameState.gameMode == 0) {
            sprite.draw(graphics, x + BlockPuzzle.offsetX, y + BlockPuzzle.offsetY);
        } else if (GameState.gameMode == 1) {
            sprite.draw(graphics, x + BlockGameScreen.offsetX, y + BlockGameScreen.offsetY);
        } else if (GameState.gameMode == 2) {
            sprite.draw(graphics, x + PuzzleGame.boardX, y + PuzzleGame.boardY);
        }
    }
}
