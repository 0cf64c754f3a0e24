import java.util.Vector;

/**
 * Image and animation caches. Images live in numbered slots; a slot can be queued and decoded
 * later by loadNext, or decoded at its first use. Animations whose data file is missing become
 * one-frame animations of their placeholder image.
 */
public final class ImageLoader {

    /** ClippedImage per slot, null until decoded. */
    private static Vector images = new Vector();
    /** Resource id (Integer) per image slot. */
    private static Vector imageIds = new Vector();
    /** Image slots (Integer) waiting for loadNext. */
    private static Vector queue = new Vector();
    /**
     * Position of the next queued slot loadNext decodes; back to 0 whenever the queue is emptied.
     */
    private static int queueNext;
    private static Vector sprites = new Vector();

    public static void clear() {
        images.removeAllElements();
        imageIds.removeAllElements();
        queue.removeAllElements();
        queueNext = 0;
        sprites.removeAllElements();
    }

    /** Stays the same while loadNext works through the queue, which is emptied after its last image. */
    public static int getCount() {
        return queue.size();
    }

    public static void loadNext() {
        if (queueNext < queue.size()) {
            getClippedImage(((Integer) queue.elementAt(queueNext++)).intValue());
        }
        // Checked after decoding so the call that decodes the last image also empties the queue,
        // and getCount falls to 0 then.
        if (queueNext >= queue.size()) {
            queue.removeAllElements();
            queueNext = 0;
        }
    }

    public static SpriteData load(int animId) {
        return load(animId, false);
    }

    /**
     * defer queues the frames' images for loadNext instead of decoding them now. -1 gives an
     * empty animation.
     */
    public static SpriteData load(int animId, boolean defer) {
        if (animId == -1) {
            return new SpriteData();
        }
        StreamBuffer data = Device.readResource(animId);
        // No data file: the animation id is taken as an image id, decoded now whatever defer says.
        if (data == null) {
            return new SpriteData(findClippedImage(animId));
        }
        return new SpriteData(data, defer);
    }

    /**
     * Puts an image in the cache. out[0] receives its slot and out[1] the flags, whose bits 0
     * and 1 are the drawImage transform. The tile nibble and span are not used.
     */
    public static void loadTiles(int imageId, int flags, int lowNibble, int tileSpan, boolean defer, int[] out) {
        out[0] = slotOf(imageId, defer);
        out[1] = flags;
    }

    private static int slotOf(int imageId, boolean defer) {
        Integer key = new Integer(imageId);
        // indexOf compares with equals, so each image id gets exactly one slot and is queued at
        // most once.
        int slot = imageIds.indexOf(key);
        if (slot < 0) {
            slot = imageIds.size();
            imageIds.addElement(key);
            images.addElement(null);
            if (defer) {
                queue.addElement(new Integer(slot));
            } else {
                getClippedImage(slot);
            }
        }
        return slot;
    }

    /** The image in a slot, decoded now if it is still waiting in the queue. */
    public static ClippedImage getClippedImage(int slot) {
        ClippedImage image = (ClippedImage) images.elementAt(slot);
        if (image == null) {
            image = new ClippedImage(((Integer) imageIds.elementAt(slot)).intValue());
            images.setElementAt(image, slot);
        }
        return image;
    }

    public static ClippedImage findClippedImage(int imageId) {
        return getClippedImage(slotOf(imageId, false));
    }

    /** Loads an animation as a new sprite and returns its slot for getSprite. */
    public static int loadSpriteId(int animId, boolean defer) {
        sprites.addElement(new Sprite2(load(animId, defer)));
        return sprites.size() - 1;
    }

    public static Sprite2 getSprite(int slot) {
        return (Sprite2) sprites.elementAt(slot);
    }

    /** Linear from from (t = 0) to to (t = duration). */
    public static int interpolate(int from, int to, int t, int duration) {
        // A zero or negative duration jumps to the end value and never divides by zero.
        if (duration <= 0) {
            return to;
        }
        // The long product cannot overflow: 0 to 100000 at t 50000 of 100000 gives 50000, though
        // 100000 * 50000 exceeds int.
        return from + (int) ((long) (to - from) * t / duration);
    }

    /** Linear per ARGB channel. */
    public static int interpolateColor(int from, int to, int t, int duration) {
        // >>> keeps alpha in 0..255; >> would make 0xFF000000 give -1.
        int a = interpolate(from >>> 24, to >>> 24, t, duration);
        int r = interpolate(from >> 16 & 0xFF, to >> 16 & 0xFF, t, duration);
        int g = interpolate(from >> 8 & 0xFF, to >> 8 & 0xFF, t, duration);
        int b = interpolate(from & 0xFF, to & 0xFF, t, duration);
        return a << 24 | r << 16 | g << 8 | b;
    }
}
