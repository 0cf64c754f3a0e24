/*
 * Runs the game's start-up as a series of load steps, one per update call, then passes each
 * frame's update, render, input and phase calls to the active ScreenView. While loading, render
 * shows a progress bar filling from 0 to 50 percent by step. After start-up the bar goes on from
 * 50 to 100 percent using the view's getProgress until that returns -1, and only then does the
 * view render itself. Start-up also reads a tile table resource into Device, which setLanguage
 * reads again, and clearArea tiles one image over an area with offsets chosen by a style number.
 */
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCFun extends GameMidlet {

    private ScreenView introView;

    /**
     * Receives update, render and input; it takes pendingView at the start of update, so a switch
     * takes effect only when update next runs.
     */
    private ScreenView activeView;

    private ScreenView pendingView;
    private boolean startupDone;
    private boolean loading;
    private int stepCount;
    private int stepIndex;
    /**
     * Starts at 0, so after start-up render shows the bar. Once getProgress returns -1 it is no
     * longer polled, and the view renders from then on.
     */
    private int progressValue;
    private boolean tileTableLoaded;
    private BitmapFont titleStyle;
    private BitmapFont buttonStyle;
    private BitmapFont normalStyle;
    private BitmapFont selectedStyle;
    private BitmapFont footerStyle;
    public static boolean soundEnabled = true;
    private ClippedImage tileImage;

    public final void update(int step) {
        if (!startupDone) {
            // Start-up is not play: the trial's play time does not run.
            GameMidlet.skipUpdate = true;
            // The first call only sets up the six steps and returns, so start-up takes eight
            // update calls: this one, one per step, and a last one that finishes.
            if (!loading) {
                stepCount = 6;
                stepIndex = 0;
                loading = true;
                return;
            }
            if (stepIndex < stepCount) {
                switch (stepIndex) {
                    case 0:
                        ImageLoader.clear();
                        break;
                    case 1:
                        // If any image or metrics resource fails to open, the exception is dropped
                        // and the styles not yet built stay null; step 3 passes them to GameState
                        // as they are.
                        try {
                            Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                            Font footerFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                            Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

                            Image titleSheet = Device.loadImage(327681);
                            Image buttonSheet = Device.loadImage(131072);
                            Image fontSheet = Device.loadImage(262144);
                            Image iconSheet = Device.loadImage(393217);

                            titleStyle = new BitmapFont(titleSheet, Device.openFontMetrics(393216), titleFont, 0, 16044176);
                            buttonStyle = new BitmapFont(buttonSheet, Device.openFontMetrics(196608), boldFont, 16777215, 3938583);
                            normalStyle = new BitmapFont(fontSheet, Device.openFontMetrics(327680), boldFont, 16777215, 12079104);
                            selectedStyle = new BitmapFont(fontSheet, Device.openFontMetrics(327680), boldFont, 14999889, 12079104);
                            footerStyle = new BitmapFont(iconSheet, Device.openFontMetrics(393218), footerFont, 14999889, 12079104);

                            MenuItem.setFonts(normalStyle, titleStyle, buttonStyle);
                            Device.setSoftKeyFont(buttonStyle);
                        } catch (IOException e) {
                        }
                        break;
                    case 2:
                        int[] upArrowFrames = {983045, 983047, 983046};
                        int[] downArrowFrames = {983048, 983050, 983049};
                        int[] menuIcons3 = {983051, 983052};
                        int[] menuIcons4 = {983053, 983054};

                        MenuItem.setScrollArrows(new Sprite2(upArrowFrames), new Sprite2(downArrowFrames));

                        new Sprite2(menuIcons3);
                        new Sprite2(menuIcons4);
                        break;
                    case 3:
                        // Uses the styles built in step 1, so this step must stay after it.
                        introView = new ScreenView(65536, new GameState(this, normalStyle, titleStyle,
                                buttonStyle, footerStyle));
                        break;
                    case 4:
                        loadTileTable();
                        break;
                    case 5:
                        for (int i = 0; i < ImageLoader.getCount(); ++i) {
                            ImageLoader.loadNext();
                        }
                        break;
                }
                stepIndex++;
            } else {
                // pendingView is set here, but activeView only takes it on the next update, so
                // render draws nothing in between.
                startupDone = true;
                loading = false;
                pendingView = introView;
                resetTiming();
            }
            return;
        }

        if (pendingView != activeView) {
            activeView = pendingView;
        }

        if (activeView == null) {
            return;
        }
        activeView.update(step);

        if (progressValue != -1) {
            progressValue = activeView.getProgress();
        }
    }

    private static int barTop;
    private static int barHeight;

    public static void buildMenus() {
        new Sprite2(ImageLoader.load(983057, false), false);

        Sprite2 marker = new Sprite2(ImageLoader.load(1048579, false), false);

        MenuItem.setMarker(marker);
    }

    private void loadTileTable() {
        if (tileTableLoaded) {
            return;
        }

        StreamBuffer resource = Device.readResource(12976142);
        // Records are read until the running offset reaches the resource size; an EOFException
        // from a short last record ends the loop early.
        int size = resource.size();

        try {
            // StreamBuffer throws EOFException without declaring it; this keeps the handler legal
            // for the compiler.
            if (false) {
                throw (EOFException) null;
            }
            // Each record takes 11 bytes.
            for (int offset = 0; offset < size;) {
                int layer = resource.readUnsignedByte();
                int reference = resource.readInt();
                boolean hasIcon = resource.readUnsignedByte() == 1;
                int assetId = resource.readInt();
                int flags = resource.readUnsignedByte();
                offset += 11;

                ClippedImage asset = null;
                // An assetId of -1 adds the tile with a null image. Otherwise hasIcon picks
                // between ImageLoader.findClippedImage and a new ClippedImage for the id.
                if (assetId != -1) {
                    if (hasIcon) {
                        asset = ImageLoader.findClippedImage(assetId);
                    } else {
                        asset = new ClippedImage(assetId);
                    }
                }

                Image image = null;
                if (asset != null) {
                    image = asset.image;
                }

                Device.addTile(layer, reference, image, flags);
            }
        } catch (EOFException ignore) {
        }
        // This is set even when the stream ends early, so the table is not read again until
        // setLanguage clears the flag.
        tileTableLoaded = true;
    }

    public final void render(Graphics graphics) {
        // Binds the canvas wrapper to this frame's Graphics first, because drawProgressBar draws
        // through Device.getCanvas() rather than through graphics.
        Device.getCanvas().bind(graphics);

        if (loading) {
            // Step 3 of 6 gives 3 * 50 / 6 = 25 percent; the bar reaches 50 only once all six
            // steps have run.
            drawProgressBar(stepIndex * 50 / stepCount);
            return;
        }

        if (activeView != null) {
            if (progressValue != -1) {
                // A view progress of 40 draws 50 + 20 = 70 percent, so the bar picks up where
                // loading stopped.
                drawProgressBar(50 + (progressValue >> 1));
            } else {
                activeView.render(graphics);
            }
        }
    }

    public final void handleInput(int key, int state) {
        if (loading) {
            return;
        }

        if (activeView != null) {
            activeView.handleInput(key, state);
        }
    }

    public final void setPhase(int phase) {
        if (loading) {
            return;
        }

        if (activeView != null) {
            // Phase 1 resumes, 5 ends the trial time, 4 resizes. Any other phase is ignored, as is
            // every phase while loading.
            if (phase == 1) {
                activeView.onResume();
            } else {
                if (phase == 5) {
                    activeView.onTimeUp();
                } else {
                    if (phase == 4) {
                        activeView.onSizeChanged();
                    }
                }
            }
        }
    }

    public final void setLanguage(int language) {
        // introView hears of the language change only once startup has finished.
        if (startupDone) {
            introView.onLanguageChanged();
        }
        Device.setLanguage(language);
        // Clearing the flag makes loadTileTable read the tile table again instead of returning early.
        tileTableLoaded = false;
        // If this runs before start-up step 4, the table is read here, and step 4 then returns
        // early because the flag is set again.
        loadTileTable();
    }

    private static void drawProgressBar(int percent) {
        ClipCanvas canvas = Device.getCanvas();

        canvas.setClip(0, 0, Device.getWidth(), Device.getHeight());
        canvas.setColor(16777215);
        canvas.fillRect(0, 0, Device.getWidth(), Device.getHeight());

        // Bar height and top are worked out on the first call only and kept in static fields,
        // while the width values are recomputed each call. A 208 px high screen gives barHeight 8;
        // a 100 px screen gives 3, which is raised to 5.
        if (barHeight == 0) {
            barHeight = (Device.getHeight() << 3) / 208;
            if (barHeight < 5) {
                barHeight = 5;
            }

            barTop = (Device.getHeight() - barHeight) >> 1;
        }

        // The bar spans half the screen width: a 176 px screen gives barWidth 88 at barX 44. At 50
        // percent, (88 - 4) * 50 / 100 = 42 px are filled inside a 2 px inset.
        int barWidth = (Device.getWidth() * 88) / 176;
        int barX = (Device.getWidth() - barWidth) >> 1;
        int fillWidth = ((barWidth - 4) * percent) / 100;

        canvas.setColor(0);
        canvas.drawRect(barX, barTop, barWidth - 1, barHeight - 1);
        canvas.fillRect(barX + 2, barTop + 2, fillWidth, barHeight - 4);
    }

    /**
     * Covers width by height, plus one extra tile on each axis, with copies of tileImage starting
     * at zero or negative offsets. The offsets come from remainders against the tile size and are
     * halved, and the style picks which lengths they are measured from. Any style other than 0 to
     * 3 leaves both offsets at 0. tileSize is the image height and is used for both axes.
     */
    public final void clearArea(Graphics graphics, int width, int height, int style) {
        int offsetX = 0;
        int offsetY = 0;

        ClipCanvas canvas = Device.getCanvas();

        if (tileImage == null) {
            tileImage = new ClippedImage(65537);
        }

        int tileSize = tileImage.getHeight();

        if (style == 1 || style == 0) {
            offsetX = width % tileSize;
            // Shift binds looser than minus, so this is -((tileSize - offsetX) >> 1). tileSize 16
            // and width 40 give -4.
            offsetX = -(tileSize - offsetX >> 1);
            if (((width - Device.getWidth()) & 1) != 0) {
                offsetX--;
            }
        } else {
            if (style == 2) {
                // Style 2 measures the screen width plus twice width: a 176 px screen, width 0 and
                // 16 px tiles leave remainder 0, so offsetX is -((16 - 0) >> 1) = -8.
                offsetX = (Device.getWidth() + (width << 1)) % tileSize;
                offsetX = tileSize - offsetX >> 1;
                offsetX = -offsetX;
            } else {
                if (style == 3) {
                    // A 176 px screen, width 8 and 16 px tiles give span 192, shift (192 - 8) % 16
                    // = 8 and a half-margin of (16 - 0) >> 1 = 8, so offsetX is -16.
                    int span = Device.getWidth() + (width << 1);
                    int shift = (span - width) % tileSize;
                    offsetX = -shift - (tileSize - span % tileSize >> 1);
                }
            }
        }

        // Also parsed as (tileSize - remainder) >> 1: a 208 px screen with 16 px tiles gives (16 -
        // 0) >> 1 = 8.
        int marginY = tileSize - Device.getHeight() % tileSize >> 1;

        if (style != 2 && style != 3) {
            if (style == 0) {
                // Style 0 measures from height: height 40 and marginY 8 give (40 - 8) % 16 - 16 =
                // -16. An area shorter than one tile uses height - tileSize - marginY directly.
                if (tileSize > height) {
                    offsetY = height - tileSize - marginY;
                } else {
                    offsetY = height - marginY;
                    offsetY = offsetY % tileSize;
                    offsetY = -tileSize + offsetY;
                }
            } else {
                if (style == 1) {
                    // Style 1 measures from the screen height instead: 208 + 8 = 216 and 216 % 16
                    // = 8, so offsetY is -8.
                    offsetY = Device.getHeight() + marginY;
                    offsetY = offsetY % tileSize;
                    offsetY = -offsetY;
                }
            }
        } else {
            offsetY = -marginY;
        }

        // The extra tile on each side covers the negative offsets: width 40 with 16 px tiles gives
        // totalWidth 72 and columns at 0, 16, 32, 48 and 64 before offsetX is added.
        int totalWidth = width + (tileSize << 1);
        int totalHeight = height + (tileSize << 1);

        for (int x = 0; x < totalWidth; x += tileSize) {
            for (int y = 0; y < totalHeight; y += tileSize) {
                canvas.drawImage(tileImage, offsetX + x, offsetY + y, 0, 20);
            }
        }
    }
}
