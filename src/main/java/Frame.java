/**
 * A rectangle with an id inside an animation frame (a Scene region). x and y are relative to the
 * point the sprite is drawn at.
 */
public final class Frame {

    /**
     * Offsets from the draw point, so they can be negative.
     */
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public final int id;

    public Frame(int x, int y, int width, int height, int id) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.id = id;
    }
}
