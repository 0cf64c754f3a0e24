import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite: plays the frames of one of its animations by their durations, once or in
 * a loop, and draws the current frame with its pivot at a point.
 */
public final class Sprite2 {

    private SpriteData[] animations;
    private SpriteData data;
    /** Whether release may free the animations; data handed in by the caller stays theirs. */
    private boolean ownsData;
    private boolean loop;
    private int frame;
    private int time;
    private boolean finished;

    public Sprite2() {
        // An empty sprite; its data is not owned, so release frees nothing.
        this(new SpriteData[] {new SpriteData()}, false);
    }

    /** -1 gives an empty sprite. */
    public Sprite2(int animId) {
        this(new SpriteData[] {ImageLoader.load(animId)}, true);
    }

    /** One animation per id; the first one is played. */
    public Sprite2(int[] animIds) {
        this(load(animIds), true);
    }

    public Sprite2(SpriteData data) {
        this(data, false);
    }

    public Sprite2(SpriteData data, boolean loop) {
        // Data handed in stays the caller's; the sprite loops if asked to or if the data loops.
        this(new SpriteData[] {data}, false);
        this.loop = loop || data.loop;
    }

    private Sprite2(SpriteData[] animations, boolean ownsData) {
        this.animations = animations;
        this.data = animations[0];
        this.ownsData = ownsData;
        this.loop = data.loop;
    }

    private static SpriteData[] load(int[] animIds) {
        SpriteData[] animations = new SpriteData[animIds.length];
        for (int i = 0; i < animIds.length; i++) {
            animations[i] = ImageLoader.load(animIds[i]);
        }
        return animations;
    }

    /**
     * A play-once animation stops on its last frame and is then finished; a looping one wraps to
     * frame 0 and counts as finished from its first wrap on.
     */
    public final void advance(int ms) {
        int count = data.getFrameCount();
        // With no frames, or after a play-once animation ends, the sprite stays as it is.
        if (count == 0 || (finished && !loop)) {
            return;
        }
        time += ms;
        int duration;
        // A long step can pass several frames: with 100 ms frames and 250 ms pending, two frames
        // go by and 50 ms are left. getDuration is never below 1, so the loop ends.
        while (time >= (duration = data.getDuration(frame))) {
            time -= duration;
            if (frame + 1 < count) {
                frame++;
            } else {
                finished = true;
                if (!loop) {
                    // The last frame is held with its clock at 0.
                    time = 0;
                    return;
                }
                frame = 0;
            }
        }
    }

    public final boolean isFinished() {
        return finished;
    }

    /** Frames past the end show the last frame; the frame's clock restarts. */
    public final void setFrame(int index) {
        // With no frames, last is -1 and the index becomes 0.
        int last = data.getFrameCount() - 1;
        if (index > last) {
            index = last;
        }
        if (index < 0) {
            index = 0;
        }
        frame = index;
        time = 0;
        finished = false;
    }

    public final int getFrameCount() {
        return data.getFrameCount();
    }

    public final int getWidth() {
        return data.getWidth();
    }

    public final int getHeight() {
        return data.getHeight();
    }

    public final int getPartWidth() {
        return data.getFrameCount() == 0 ? 0 : data.getFrameWidth(frame);
    }

    public final int getPartHeight() {
        return data.getFrameCount() == 0 ? 0 : data.getFrameHeight(frame);
    }

    public final int getFrameWidth(int index) {
        int count = data.getFrameCount();
        return count == 0 ? 0 : data.getFrameWidth(Math.max(0, Math.min(index, count - 1)));
    }

    public final int getFrameHeight(int index) {
        int count = data.getFrameCount();
        return count == 0 ? 0 : data.getFrameHeight(Math.max(0, Math.min(index, count - 1)));
    }

    /** Region id of the current frame, or null. */
    public final Frame getFrame(int id) {
        return data.getFrameCount() == 0 ? null : data.getRegion(frame, id);
    }

    public final void draw(Graphics graphics, int x, int y) {
        if (data.getFrameCount() == 0) {
            return;
        }
        // A placeholder image is drawn directly, shifted by the box's left and top so the pivot
        // lands on x, y.
        if (data.image != null) {
            graphics.drawImage(data.image.image, x - data.getLeft(), y - data.getTop(), Graphics.TOP | Graphics.LEFT);
            return;
        }
        // Scenes paint on the shared canvas, so it is pointed at this Graphics for the call.
        ClipCanvas canvas = Device.getCanvas();
        Graphics bound = canvas.g;
        if (bound != graphics) {
            canvas.bind(graphics);
        }
        data.getScene(frame).paint(x, y, time);
        // The canvas goes back to the Graphics it had, unless none was bound.
        if (bound != graphics && bound != null) {
            canvas.bind(bound);
        }
    }

    /** Draws on the current canvas at screen coordinates (the canvas translation is not added). */
    public final void draw(int x, int y) {
        if (data.getFrameCount() == 0) {
            return;
        }
        ClipCanvas canvas = Device.getCanvas();
        if (data.image != null) {
            // The canvas adds its translation, so it is subtracted here to keep x, y in screen
            // coordinates.
            canvas.drawImage(data.image, x - data.getLeft() - canvas.getTranslateX(), y - data.getTop() - canvas.getTranslateY(), 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        data.getScene(frame).paint(x, y, time);
    }

    /** Same animations with their own particle state, at the same frame. */
    public final Sprite2 copy() {
        SpriteData[] copies = new SpriteData[animations.length];
        int current = 0;
        for (int i = 0; i < animations.length; i++) {
            copies[i] = animations[i].copy();
            // The animation on show is found by identity, so the copy plays the matching copy.
            if (animations[i] == data) {
                current = i;
            }
        }
        Sprite2 sprite = new Sprite2(copies, ownsData);
        sprite.data = copies[current];
        sprite.loop = loop;
        sprite.frame = frame;
        sprite.time = time;
        sprite.finished = finished;
        return sprite;
    }

    public final SpriteData getData() {
        return data;
    }

    public final void release() {
        // Only data this sprite loaded is released; shared or handed-in data is left alone.
        if (ownsData) {
            for (int i = 0; i < animations.length; i++) {
                animations[i].release();
            }
        }
    }
}
