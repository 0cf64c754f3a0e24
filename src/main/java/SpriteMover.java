/*
 * Moves a sprite toward a target and reports arrival to the board that owns it. The constructor
 * picks the path: short-range moves, and long moves under two cells, go straight (pathMode 2).
 * Longer ones first head to a control point about a cell off the straight line (pathMode 1).
 * update must be called each frame; it steps by the given speed and calls onArrived, which removes
 * the mover from the list for the current GameState.gameMode. draw adds the board offset captured
 * at construction.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteMover {
    private int x;
    private int y;
    private int toX;
    private int toY;
    private int controlX;
    private int controlY;
    private Sprite2 sprite;
    private int offsetX;
    private int offsetY;
    private int pathMode = -1;
    private boolean shortRange;
    private int deltaX;
    private int deltaY;
    private int totalDistance;
    private int remainingDistance = -1;
    private int stepX;
    private int stepY;
    private int speed = 30;

    public SpriteMover(int startX, int startY, int toX, int toY, Sprite2 sprite, boolean shortRange) {
        this.x = startX;
        this.y = startY;
        this.toX = toX;
        this.toY = toY;
        this.shortRange = shortRange;
        if (!shortRange) {
            this.deltaX = this.toX - this.x;
            this.deltaY = this.toY - this.y;
            this.totalDistance = approxDistance(this.deltaX, this.deltaY);
            if (this.totalDistance < (BlockGameScreen.cellSize << 1)) {
                this.pathMode = 2;
            } else {
                // When the target is below, the control point is a cell above the start and a cell
                // short of the target in x; when it is above, it mirrors that. Equal x uses x -
                // x/2 or x + x/2, so x 10 gives 5 or 15.
                if (this.y < this.toY) {
                    this.controlY = this.y - BlockGameScreen.cellSize;
                    if (this.x < this.toX) {
                        this.controlX = this.toX - BlockGameScreen.cellSize;
                    } else if (this.x > this.toX) {
                        this.controlX = this.toX + BlockGameScreen.cellSize;
                    } else {
                        this.controlX = this.x - this.x / 2;
                    }
                } else if (this.y > this.toY) {
                    this.controlY = this.y + BlockGameScreen.cellSize;
                    if (this.x < this.toX) {
                        this.controlX = this.toX - BlockGameScreen.cellSize;
                    } else if (this.x > this.toX) {
                        this.controlX = this.toX + BlockGameScreen.cellSize;
                    } else {
                        this.controlX = this.x + this.x / 2;
                    }
                } else if (this.x < this.toX) {
                    this.controlY = this.y + this.y / 2;
                    this.controlX = this.x + (this.toX - this.x) / 2;
                } else if (this.x > this.toX) {
                    this.controlY = this.y - this.y / 2;
                    this.controlX = this.x - (this.x - this.toX) / 2;
                }

                this.pathMode = 1;
            }

            // A long flight starts at speed 30 and a short-range effect at 10, though update
            // replaces this with its own argument.
            this.speed = 30;
        } else {
            this.speed = 10;
            this.pathMode = 2;
        }

        this.sprite = sprite;
        this.remainingDistance = 0;
        // If gameMode is none of 0, 1 or 2, both offsets stay 0.
        if (GameState.gameMode == 1) {
            this.offsetX = BlockGameScreen.offsetX;
            this.offsetY = BlockGameScreen.offsetY;
        } else if (GameState.gameMode == 0) {
            this.offsetX = BlockPuzzle.offsetX;
            this.offsetY = BlockPuzzle.offsetY;
        } else if (GameState.gameMode == 2) {
            this.offsetX = PuzzleGame.boardX;
            this.offsetY = PuzzleGame.boardY;
        }

    }

    /**
     * The offsets are copied at construction, so later changes to the board offset are not
     * followed.
     */
    public final void draw(Graphics graphics) {
        this.sprite.draw(graphics, this.x + this.offsetX, this.y + this.offsetY);
    }

    public final void update(int speed) {
        this.sprite.advance(speed);
        this.speed = speed;
        if (this.pathMode == 1) {
            // A remainingDistance of -1 in the curve phase means the control point was already
            // reached, so the move switches to the straight phase.
            if (this.remainingDistance == -1) {
                this.pathMode = 2;
                this.remainingDistance = 0;
                return;
            }

            this.stepX = this.controlX - this.x;
            this.stepY = this.controlY - this.y;
            this.remainingDistance = approxDistance(this.stepX, this.stepY);
            int divisor;
            // Each step covers speed units toward the goal by scaling the delta by speed/distance.
            // Delta (300, 0) gives distance 290 and a step of 300·30/290 = 31. A distance below
            // speed uses speed as divisor, so the step lands exactly on the goal.
            if ((divisor = this.remainingDistance) < this.speed) {
                divisor = this.speed;
            }

            this.stepX = this.stepX * this.speed / divisor;
            this.stepY = this.stepY * this.speed / divisor;
            // Reaching the control point (distance 0) switches to the straight phase without
            // moving in this call.
            if (this.remainingDistance > 0) {
                this.remainingDistance -= this.speed;
                this.x += this.stepX;
                this.y += this.stepY;
                return;
            }

            this.remainingDistance = -1;
            this.pathMode = 2;
            this.remainingDistance = 0;
            return;
        }

        // Once remainingDistance is -1, every later call reports arrival again before stepping.
        if (this.remainingDistance == -1) {
            this.onArrived();
        }

        this.stepX = this.toX - this.x;
        this.stepY = this.toY - this.y;
        this.remainingDistance = approxDistance(this.stepX, this.stepY);
        int divisor;
        if ((divisor = this.remainingDistance) < this.speed) {
            divisor = this.speed;
        }

        this.stepX = this.stepX * this.speed / divisor;
        this.stepY = this.stepY * this.speed / divisor;
        if (this.remainingDistance > 0) {
            this.remainingDistance -= this.speed;
            this.x += this.stepX;
            this.y += this.stepY;
        } else {
            this.onArrived();
            this.remainingDistance = -1;
        }
    }

    /**
     * Only mode 1 removes long-range movers; in modes 0 and 2, only short-range movers are removed
     * here.
     */
    private void onArrived() {
        if (GameState.gameMode == 1) {
            if (this.shortRange) {
                BlockGameScreen.removeTileEffect(this);
                return;
            }

            BlockGameScreen.removeFlyingTile(this);
            return;
        }

        if (GameState.gameMode == 0) {
            if (this.shortRange) {
                BlockPuzzle.removeFlyingPiece(this);
            }

        } else if (GameState.gameMode == 2 && this.shortRange) {
            PuzzleGame.removeFlyingPiece(this);
        }
    }

    // Approximates the length of (dx, dy) without a square root.
    private static int approxDistance(int dx, int dy) {
        if (0 > dx) {
            dx = -dx;
        }

        if (0 > dy) {
            dy = -dy;
        }

        int minor;
        if (dx < dy) {
            minor = dx;
            dx = dy;
        } else {
            minor = dy;
        }

        // Returns max·248/256 + min·96/256. For (30, 40) this is (40·248 + 30·96) >> 8 = 12800 >>
        // 8 = 50.
        return (dx << 8) - (dx << 3) + (minor << 7) - (minor << 5) >> 8;
    }
}
