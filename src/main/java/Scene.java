/**
 * Holds one drawable scene read from a stream: a size, regions looked up by id, a list of
 * int-array draw commands, and the particle emitters those commands refer to by slot. load fills
 * these and must run before paint, except on a scene made with empty set, which starts with shared
 * zero-length arrays. paint replays the commands in order under a given translation, narrowing the
 * clip, advancing visible sprites and updating emitters as it goes, and restores the canvas
 * translation and any clip it changed afterward. copyWithBounds gives a second scene that shares
 * the commands, regions and cached image but has its own emitter copies, so particle state is not
 * shared.
 */
public final class Scene {

    private int width;

    private int height;

    private Frame[] regions;

    /**
     * Each entry holds its type in slot 0. Type 1 draws an image (x, y, image id, flip flags), 7
     * sets a clip (x, y, width, height), 9 draws a sprite (x, y, slot 3 left 0, sprite id), and 10
     * runs an emitter (slot index, frame count, then sprite ids). Every other type holds a colour
     * and four coordinates.
     */
    private int[][] commands;

    /**
     * Created by getCachedImage from the bounds size and dropped by clearCache; copyWithBounds
     * hands the same object to the copy.
     */
    private ClippedImage cachedImage;

    private SpriteData bounds;
    private static final Frame[] NO_REGIONS = new Frame[0];
    private static final ParticleEmitter[] NO_EMITTERS = new ParticleEmitter[0];
    private static final int[][] NO_COMMANDS = new int[0][];

    /**
     * Receives the two results of each ImageLoader.loadTiles call. It is shared by every Scene and
     * read right after each call, so it holds nothing between commands.
     */
    private static int[] scratch = new int[2];

    /**
     * Packed from index 0 by load, with each type-10 command keeping its index in slot 1. Stays
     * null if load read no type-10 command, unless the scene was made empty.
     */
    private ParticleEmitter[] emitters;

    /**
     * Used only by copyWithBounds, which fills in the fields itself.
     */
    private Scene() {
    }

    /**
     * Regions, commands and the cached image are shared by reference with this scene. Each emitter
     * is rebuilt with allocate called for the same particle count, copied sprites and settings,
     * and lastEmitTime reset to 0, so the copy starts emitting afresh while the original keeps its
     * running state.
     */
    public final Scene copyWithBounds(SpriteData bounds) {
        Scene scene = new Scene();
        scene.bounds = bounds;
        scene.cachedImage = cachedImage;
        scene.commands = commands;
        scene.regions = regions;
        scene.width = width;
        scene.height = height;

        if (this.emitters != null) {
            int count = 0;

            if (emitters != null) {
                for (int i = 0; i < emitters.length; i++) {
                    if (emitters[i] != null) {
                        count++;
                    }
                }
            }
            // Copying the first count entries works because load fills the first free slot, which
            // keeps non-null emitters packed at the front.
            scene.emitters = new ParticleEmitter[count];
            for (int i = 0; i < count; i++) {
                ParticleEmitter src = this.emitters[i];

                ParticleEmitter emitter = new ParticleEmitter();
                emitter.allocate(src.particles.length);

                emitter.sprites = new Sprite2[src.sprites.length];
                for (int j = 0; j < src.sprites.length; j++) {
                    emitter.sprites[j] = src.sprites[j].copy();
                }

                emitter.originX = src.originX;
                emitter.originY = src.originY;
                emitter.spreadX = src.spreadX;
                emitter.spreadY = src.spreadY;
                emitter.burstCount = src.burstCount;
                emitter.emitDuration = src.emitDuration;
                emitter.emitInterval = src.emitInterval;
                emitter.lastEmitTime = 0;
                emitter.scanFromFirst = src.scanFromFirst;
                emitter.randomSprite = src.randomSprite;
                emitter.translateOnSpawn = src.translateOnSpawn;
                emitter.fixedLife = src.fixedLife;
                emitter.randomAngle = src.randomAngle;
                emitter.angleStep = src.angleStep;
                emitter.minLife = src.minLife;
                emitter.maxLife = src.maxLife;
                emitter.minStartSpeed = src.minStartSpeed;
                emitter.maxStartSpeed = src.maxStartSpeed;
                emitter.minSpeed = src.minSpeed;
                emitter.maxSpeed = src.maxSpeed;
                emitter.minAcceleration = src.minAcceleration;
                emitter.maxAcceleration = src.maxAcceleration;
                emitter.startAngle = src.startAngle;
                emitter.endAngle = src.endAngle;
                emitter.gravityX = src.gravityX;
                emitter.gravityY = src.gravityY;

                scene.emitters[i] = emitter;
            }
        }
        return scene;
    }

    /**
     * With empty set, regions, emitters and commands point at shared zero-length arrays, so paint,
     * findRegion and hasAnimation work without load; otherwise they stay null until load runs.
     */
    public Scene(boolean empty, SpriteData bounds) {
        if (empty) {
            regions = NO_REGIONS;
            emitters = NO_EMITTERS;
            commands = NO_COMMANDS;
        }

        this.bounds = bounds;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * useByte selects the compact encoding, where coordinates and sizes are single bytes instead
     * of shorts, signed for positions and unsigned for sizes. defer is passed on to ImageLoader
     * for every image and sprite id. Fields are read in a fixed order, so the stream must follow
     * exactly this layout.
     */
    public final void load(StreamBuffer stream, boolean useByte, boolean defer) {
        if (useByte) {
            width = stream.readUnsignedByte();
            height = stream.readUnsignedByte();
        } else {
            width = stream.readShort();
            height = stream.readShort();
        }

        int regionCount;
        // The region count is one unsigned byte, so a scene has at most 255 regions; zero shares
        // NO_REGIONS.
        if ((regionCount = stream.readUnsignedByte()) == 0) {
            regions = NO_REGIONS;
        } else {
            regions = new Frame[regionCount];
            for (int i = 0; i < regionCount; i++) {
                short frameX;
                short frameY;
                int frameWidth;
                int frameHeight;
                int id = stream.readUnsignedByte();
                if (useByte) {
                    frameX = stream.readByte();
                    frameY = stream.readByte();
                    frameWidth = stream.readUnsignedByte();
                    frameHeight = stream.readUnsignedByte();
                } else {
                    frameX = stream.readShort();
                    frameY = stream.readShort();
                    frameWidth = stream.readShort();
                    frameHeight = stream.readShort();
                }
                regions[i] = new Frame(frameX, frameY, frameWidth, frameHeight, id);
            }
        }

        short commandCount;
        // A count of 0 shares NO_COMMANDS, and the loop below does not run.
        if ((commandCount = stream.readShort()) == 0) {
            commands = NO_COMMANDS;
        } else {
            commands = new int[commandCount][];
        }

        for (int i = 0; i < commandCount; i++) {
            int[] commandBuffer;
            int commandId;
            if ((commandId = stream.readUnsignedByte()) == 1) {
                commandBuffer = new int[5];
                if (useByte) {
                    commandBuffer[1] = stream.readByte();
                    commandBuffer[2] = stream.readByte();
                } else {
                    commandBuffer[1] = stream.readShort();
                    commandBuffer[2] = stream.readShort();
                }

                int byteVal;
                // The high nibble of this byte plus one is the tile span, and the low nibble goes
                // to loadTiles on its own: 35 gives span 3 and low nibble 3.
                int tileSpan = ((byteVal = stream.readUnsignedByte()) >> 4) + 1;

                // Java evaluates arguments left to right, so the int is read before the byte,
                // matching the stream order. loadTiles leaves the image id and the flags that
                // paint reads in scratch[0] and scratch[1].
                ImageLoader.loadTiles(stream.readInt(), stream.readUnsignedByte(), byteVal & 15, tileSpan, defer, scratch);
                commandBuffer[3] = scratch[0];
                commandBuffer[4] = scratch[1];
            } else if (commandId == 9) {
                commandBuffer = new int[5];
                if (useByte) {
                    commandBuffer[1] = stream.readByte();
                    commandBuffer[2] = stream.readByte();
                } else {
                    commandBuffer[1] = stream.readShort();
                    commandBuffer[2] = stream.readShort();
                }

                // One byte is read and dropped to keep the record layout aligned; slot 3 stays 0.
                stream.readUnsignedByte();
                int resourceId = stream.readInt();
                commandBuffer[4] = ImageLoader.loadSpriteId(resourceId, defer);
            } else if (commandId == 7) {
                commandBuffer = new int[5];
                if (useByte) {
                    commandBuffer[1] = stream.readByte();
                    commandBuffer[2] = stream.readByte();
                    commandBuffer[3] = stream.readUnsignedByte();
                    commandBuffer[4] = stream.readUnsignedByte();
                } else {
                    commandBuffer[1] = stream.readShort();
                    commandBuffer[2] = stream.readShort();
                    commandBuffer[3] = stream.readShort();
                    commandBuffer[4] = stream.readShort();
                }
            } else if (commandId == 10) {
                // The frames are read as sprite ids into slots 3 onward and also resolved to
                // Sprite2 objects for the emitter; slot 1 gets the emitter's index below.
                short frameCount = stream.readShort();
                commandBuffer = new int[3 + frameCount];
                commandBuffer[2] = frameCount;
                Sprite2[] frames = new Sprite2[frameCount];

                for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                    int resourceId = stream.readInt();
                    int spriteId = ImageLoader.loadSpriteId(resourceId, defer);
                    commandBuffer[frameIndex + 3] = spriteId;
                    frames[frameIndex] = ImageLoader.getSprite(spriteId);
                }

                ParticleEmitter emitter;
                if (useByte) {
                    byte originX = stream.readByte();
                    byte originY = stream.readByte();
                    int spreadX = stream.readUnsignedByte();
                    int spreadY = stream.readUnsignedByte();
                    emitter = new ParticleEmitter(originX, originY, spreadX, spreadY);
                } else {
                    short originX = stream.readShort();
                    short originY = stream.readShort();
                    short spreadX = stream.readShort();
                    short spreadY = stream.readShort();
                    emitter = new ParticleEmitter(originX, originY, spreadX, spreadY);
                }

                emitter.sprites = frames;

                // Each flag is one byte and is true only when it equals 1; the values after the
                // flags follow in this exact order.
                emitter.randomSprite = stream.readByte() == 1;
                emitter.scanFromFirst = stream.readByte() == 1;
                emitter.randomAngle = stream.readByte() == 1;
                emitter.translateOnSpawn = stream.readByte() == 1;
                emitter.fixedLife = stream.readByte() == 1;
                emitter.burstCount = stream.readShort();
                // The particle pool size is read here and passed straight to allocate.
                emitter.allocate(stream.readShort());
                emitter.gravityX = stream.readShort();
                emitter.gravityY = stream.readShort();
                emitter.minAcceleration = stream.readShort();
                emitter.maxAcceleration = stream.readShort();
                emitter.startAngle = stream.readShort();
                emitter.endAngle = stream.readShort();
                emitter.angleStep = stream.readShort();
                emitter.minStartSpeed = stream.readShort();
                emitter.maxStartSpeed = stream.readShort();
                emitter.minSpeed = stream.readShort();
                emitter.maxSpeed = stream.readShort();
                emitter.minLife = stream.readInt();
                emitter.maxLife = stream.readInt();
                emitter.emitDuration = stream.readInt();
                emitter.emitInterval = stream.readInt();
                // When created here, the array has one slot per command still to read, enough for
                // every emitter that can follow, so the first-free-slot search finds room: 10
                // commands with the first emitter at index 3 give 7 slots.
                if (emitters == null) {
                    emitters = new ParticleEmitter[commandCount - i];
                }

                // Store the emitter in the first free slot and remember its index.
                for (int slotIndex = 0; slotIndex < emitters.length; slotIndex++) {
                    if (emitters[slotIndex] == null) {
                        emitters[slotIndex] = emitter;
                        commandBuffer[1] = slotIndex;
                        break;
                    }
                }
            } else {
                // The remaining types keep an int in slot 1, which paint uses as colour, and four
                // coordinates in slots 2 to 5.
                int value = stream.readInt();
                commandBuffer = new int[6];
                if (useByte) {
                    commandBuffer[2] = stream.readByte();
                    commandBuffer[3] = stream.readByte();
                    // Type 4 reads its last two values as signed bytes and other types as unsigned
                    // bytes, so in byte mode only type 4 can hold negative values there.
                    if (commandId == 4) {
                        commandBuffer[4] = stream.readByte();
                        commandBuffer[5] = stream.readByte();
                    } else {
                        commandBuffer[4] = stream.readUnsignedByte();
                        commandBuffer[5] = stream.readUnsignedByte();
                    }
                } else {
                    for (int coord = 0; coord < 4; coord++) {
                        commandBuffer[coord + 2] = stream.readShort();
                    }
                }

                commandBuffer[1] = value;
            }

            // The type goes into slot 0 last, after the branch has sized the buffer.
            commandBuffer[0] = commandId;
            commands[i] = commandBuffer;
        }
    }

    /**
     * translateX and translateY become the canvas translation for the commands, and the previous
     * translation is restored at the end. deltaTime goes to each visible sprite and to every
     * emitter a type-10 command names.
     */
    public final void paint(int translateX, int translateY, int deltaTime) {
        boolean clipSaved = false;
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        ClipCanvas canvas = Device.getCanvas();

        int savedTranslateX = canvas.getTranslateX();
        int savedTranslateY = canvas.getTranslateY();

        canvas.setTranslate(translateX, translateY);
        int commandCount = commands.length;

        for (int i = 0; i < commandCount; i++) {
            int[] command;
            int commandType;
            if ((commandType = (command = commands[i])[0]) == 1) {
                int imageX = command[1];
                int imageY = command[2];
                int imageId = command[3];
                ClippedImage img = ImageLoader.getClippedImage(imageId);
                int flags = command[4];
                int transform = 0;

                // Flag bit 0 sets transform bit 0 and flag bit 1 sets transform bit 1, so flags 3
                // give transform 3.
                if ((flags & 1) != 0) {
                    transform = 1;
                }

                if ((flags & 2) != 0) {
                    transform |= 2;
                }

                canvas.drawImage(img, imageX, imageY, transform, 20);
            } else if (commandType == 7) {
                // The first clip command saves the clip on entry; each later one restores that
                // saved clip before intersecting, so clips replace each other rather than nest,
                // and the saved clip is put back once the loop ends.
                if (!clipSaved) {
                    clipSaved = true;
                    clipX = canvas.getClipX();
                    clipY = canvas.getClipY();
                    clipWidth = canvas.getClipWidth();
                    clipHeight = canvas.getClipHeight();
                } else {
                    canvas.setClip(clipX, clipY, clipWidth, clipHeight);
                }

                // Clip and sprite commands add the translation to their stored position
                // themselves, while image and shape commands hand stored coordinates to the
                // translated canvas.
                int areaX = command[1] + translateX;
                int areaY = command[2] + translateY;
                int areaWidth = command[3];
                int areaHeight = command[4];
                canvas.intersectClip(areaX, areaY, areaWidth, areaHeight);
            } else if (commandType == 9) {
                int spriteX = command[1] + translateX;
                int spriteY = command[2] + translateY;
                int spriteId = command[4];
                Sprite2 sprite;
                SpriteData data = (sprite = ImageLoader.getSprite(spriteId)).getData();

                // Only handle sprites that overlap the current clip.
                if (spriteX - data.getLeft() + data.getRight() > canvas.getClipX() && spriteY - data.getTop()
                        + data.getBottom() > canvas.getClipY() && spriteX - data.getLeft() < canvas.getClipX()
                        + canvas.getClipWidth() && spriteY - data.getTop() < canvas.getClipY() + canvas.getClipHeight()) {
                    // Sprites outside the clip are neither advanced nor drawn, so their
                    // animation time pauses.
                    sprite.advance(deltaTime);
                    sprite.draw(spriteX, spriteY);
                }
            } else if (commandType == 10) {
                int slot = command[1];
                ParticleEmitter emitter;
                // translateOnSpawn emitters take the translation at update and render at the origin.
                // Other emitters update untranslated and render translated.
                if ((emitter = emitters[slot]).translateOnSpawn) {
                    emitter.update(deltaTime, translateX, translateY);
                    emitter.render(0, 0);
                } else {
                    emitter.update(deltaTime, 0, 0);
                    emitter.render(translateX, translateY);
                }
            } else {
                int value = command[1];
                // The colour is set for every remaining type, including types that then draw nothing.
                canvas.setArgb(value);
                if (commandType == 4) {
                    canvas.drawLineBy(command[2], command[3], command[4], command[5]);
                } else if (commandType == 3) {
                    canvas.drawRect(command[2], command[3], command[4], command[5]);
                } else if (commandType == 2) {
                    canvas.fillRect(command[2], command[3], command[4], command[5]);
                } else if (commandType == 5) {
                    canvas.drawLine(command[2], command[3], command[4], command[5]);
                }
            }
        }

        if (clipSaved) {
            canvas.setClip(clipX, clipY, clipWidth, clipHeight);
        }

        canvas.setTranslate(savedTranslateX, savedTranslateY);
    }

    /**
     * Searches from the last region down, so with duplicate ids the last one read wins; returns
     * null when no region has the id.
     */
    public final Frame findRegion(int id) {
        int index = regions.length;

        while (--index >= 0) {
            if (regions[index].id == id) {
                return regions[index];
            }
        }

        return null;
    }

    /**
     * Returns the array itself, which copies made by copyWithBounds share, so a caller's changes
     * show in every copy.
     */
    public final int[][] getCommands() {
        return commands;
    }

    /**
     * Sized from bounds, not from width and height, and built only when none is held. A scene made
     * by copyWithBounds starts with the original's image.
     */
    public final ClippedImage getCachedImage() {
        if (cachedImage == null) {
            cachedImage = new ClippedImage(bounds.getWidth(), bounds.getHeight());
        }

        return cachedImage;
    }

    /**
     * Only type-9 sprite commands count; a scene whose only moving parts are emitters (type 10)
     * returns false.
     */
    public final boolean hasAnimation() {
        int[][] list = commands;
        int i = list.length;
        while (--i >= 0) {
            if (list[i][0] == 9) {
                return true;
            }
        }

        return false;
    }

    /**
     * The next getCachedImage call builds a new image; a copy still holding the old one keeps it.
     */
    public final void clearCache() {
        if (cachedImage != null) {
            cachedImage = null;
        }
    }

    /**
     * Fills images in command order until the array is full but counts every type-1 command, so a
     * result above images.length shows the array was too small: capacity 2 with 3 image commands
     * fills 2 slots and returns 3.
     */
    public final int collectImages(ClippedImage[] images) {
        int found = 0;
        int capacity = images.length;
        int commandCount = commands.length;

        for (int index = 0; index < commandCount; index++) {
            int[] command;
            if ((command = commands[index])[0] == 1) {
                if (found < capacity) {
                    int imageId = command[3];
                    images[found] = ImageLoader.getClippedImage(imageId);
                }

                found++;
            }
        }

        return found;
    }
}
