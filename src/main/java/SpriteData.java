/**
 * One loaded animation: its frames (Scenes) with their durations, and the bounding box around
 * the pivot. An animation whose data is missing has one frame showing the placeholder image of
 * its id. Several Sprite2 may play one SpriteData; each keeps its own frame and clock.
 */
public final class SpriteData {

    /** Length of the single frame of a placeholder animation, in ms. */
    static final int PLACEHOLDER_TIME = 500;

    private Scene[] frames;
    private int[] durations;
    private int frameCount;
    boolean loop;
    /** The image a placeholder animation shows; null for loaded and empty animations. */
    ClippedImage image;
    private Frame region;
    private int left;
    private int top;
    private int width;
    private int height;

    /** An empty animation: no frames, size 0. */
    SpriteData() {
    }

    /** A one-frame animation showing image, with the pivot at its top-left corner. */
    SpriteData(ClippedImage image) {
        this.image = image;
        frameCount = 1;
        durations = new int[] {PLACEHOLDER_TIME};
        width = image.getWidth();
        height = image.getHeight();
        // Every region id gives the whole image, so layouts read from regions stay usable.
        region = new Frame(0, 0, width, height, 0);
    }

    /**
     * Layout: u8 flags (bit 0 byte-sized Scene fields, bit 1 looping), s16 left, top, width,
     * height, u8 frame count, then per frame an s16 duration in ms and one Scene record.
     */
    SpriteData(StreamBuffer in, boolean defer) {
        int flags = in.readUnsignedByte();
        // Bit 1 sets looping; bit 0 is passed on to each Scene record.
        loop = (flags & 2) != 0;
        left = in.readShort();
        top = in.readShort();
        width = in.readShort();
        height = in.readShort();
        // A single byte, so at most 255 frames.
        frameCount = in.readUnsignedByte();
        frames = new Scene[frameCount];
        durations = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            durations[i] = in.readShort();
            // Each Scene keeps this SpriteData as its owner.
            frames[i] = new Scene(false, this);
            frames[i].load(in, (flags & 1) != 0, defer);
        }
    }

    /** Same frames, with fresh particle state in every Scene. */
    final SpriteData copy() {
        // Placeholder and empty animations have no Scenes and no per-sprite state, so they are
        // shared rather than copied.
        if (frames == null) {
            return this;
        }
        SpriteData data = new SpriteData();
        data.frames = new Scene[frameCount];
        for (int i = 0; i < frameCount; i++) {
            data.frames[i] = frames[i].copyWithBounds(data);
        }
        // The duration array is shared; nothing here writes to it after loading.
        data.durations = durations;
        data.frameCount = frameCount;
        data.loop = loop;
        data.left = left;
        data.top = top;
        data.width = width;
        data.height = height;
        return data;
    }

    final int getFrameCount() {
        return frameCount;
    }

    /** Never below 1 ms, so playback always moves on. */
    final int getDuration(int frame) {
        // Durations are signed shorts, so 0 and negative values become 1 ms.
        return durations[frame] > 0 ? durations[frame] : 1;
    }

    final Frame getRegion(int frame, int id) {
        if (frames != null) {
            return frames[frame].findRegion(id);
        }
        // A placeholder gives its whole-image region for every id; an empty animation has none.
        return region;
    }

    final int getFrameWidth(int frame) {
        if (frames != null) {
            return frames[frame].getWidth();
        }
        return width;
    }

    final int getFrameHeight(int frame) {
        if (frames != null) {
            return frames[frame].getHeight();
        }
        return height;
    }

    final Scene getScene(int frame) {
        // Placeholders have no Scenes, so Sprite2 draws their image before asking for one.
        return frames == null ? null : frames[frame];
    }

    /** Drops the frame buffers of the Scenes; cached images stay with ImageLoader. */
    public final void release() {
        if (frames != null) {
            for (int i = 0; i < frameCount; i++) {
                frames[i].clearCache();
            }
        }
    }

    public final int getLeft() {
        return left;
    }

    public final int getTop() {
        return top;
    }

    /** Extent of the box from its left edge. */
    public final int getRight() {
        return width;
    }

    /** Extent of the box from its top edge. */
    public final int getBottom() {
        return height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }
}
