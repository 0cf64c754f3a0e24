/*
 * Holds a position and an animation and works in one of two ways. The first constructor makes a
 * fixed effect whose finished animation is handed to a removal handler chosen by
 * GameState.gameMode and type. The second makes a mover that steps speed units per update toward a
 * target and calls GameState.removeListener on arrival. render draws at x and y, or at the centre
 * of a cell for a fixed sprite of type 2.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {

    private Sprite2 animation;
    private int type;
    private int targetX;
    private int targetY;
    private boolean moving;
    private int remainingDistance;
    private int stepX;
    private int stepY;
    /**
     * Movement per update is speed units however many ms passed, so the pace follows the update
     * rate, not time.
     */
    private int speed = 30;
    int x;
    int y;

    public Sprite(final int x, final int y, final Sprite2 animation, final int type) {
        this.moving = false;
        // -1 marks a mover that has not stepped yet; its first update only sets 0 and moves
        // nothing.
        this.remainingDistance = -1;
        this.x = x;
        this.y = y;
        this.animation = animation;
        this.type = type;
    }

    public Sprite(final int x, final int y, final int targetX, final int targetY, final Sprite2 animation) {
        this.moving = false;
        this.remainingDistance = -1;
        this.x = x;
        this.y = y;
        this.animation = animation;
        this.targetX = targetX;
        this.targetY = targetY;
        // type keeps its default of 0 here, so a mover never reaches the removal handlers and
        // render draws it at plain x and y.
        this.moving = true;
    }

    public final void update(final int ms) {
        this.animation.advance(ms);
        if (this.moving) {
            if (this.remainingDistance == -1) {
                this.remainingDistance = 0;
                return;
            }
            this.stepX = this.targetX - this.x;
            this.stepY = this.targetY - this.y;
            int longer = this.stepX;
            int shorter = this.stepY;
            if (0 > longer) {
                longer = -longer;
            }
            if (0 > shorter) {
                shorter = -shorter;
            }
            // The swap makes longer the larger of the two absolute offsets, as the distance
            // estimate needs.
            if (longer < shorter) {
                final int swap = longer;
                longer = shorter;
                shorter = swap;
            }
            // Approximate distance to the target without a square root
            this.remainingDistance = (longer << 8) - (longer << 3) + (shorter << 7) - (shorter << 5) >> 8;
            // For a 30 by 40 offset the estimate is (40*248 + 30*96) >> 8 = 50, the true distance;
            // in general it is about 0.97 of the longer plus 0.375 of the shorter.
            int divisor;
            // Flooring the divisor at speed makes the last step the exact remaining offset: at
            // distance 20 with speed 30, an offset of (12, 16) gives a step of (12, 16), landing
            // on the target. It also prevents division by zero at distance 0.
            if ((divisor = this.remainingDistance) < this.speed) {
                divisor = this.speed;
            }
            this.stepX = this.stepX * this.speed / divisor;
            this.stepY = this.stepY * this.speed / divisor;
            if (this.remainingDistance > 0) {
                // This decrement is overwritten by the next update, which measures the distance
                // again from the new position.
                this.remainingDistance -= this.speed;
                this.x += this.stepX;
                this.y += this.stepY;
                return;
            }
            // Once remainingDistance reaches 0, the arrival callback runs on every update while moving
            // stays true.
            this.remainingDistance = -1;
            GameState.removeListener(this);
        }
        else {
            // A finished animation hands the sprite to its game mode's removal handler, chosen by
            // gameMode and type.
            if (GameState.gameMode == 1) {
                if (this.type == 12) {
                    if (this.animation.isFinished()) {
                        BlockGameScreen.removeParticle(this);
                        return;
                    }
                } else if (this.type == 2) {
                    if (this.animation.isFinished()) {
                        BlockGameScreen.removeZap(this);
                        return;
                    }
                } else if (this.type == 3) {
                    if (this.animation.isFinished()) {
                        BlockGameScreen.removeSparkItem(this);
                        return;
                    }
                } else if (this.type == 4 && this.animation.isFinished()) {
                    BlockGameScreen.removePopItem(this);
                    return;
                }
            }
            else if (GameState.gameMode == 0) {
                if (this.type == 1) {
                    if (this.animation.isFinished()) {
                        BlockPuzzle.removeBlast(this);
                        return;
                    }
                } else if (this.type == 2) {
                    if (this.animation.isFinished()) {
                        BlockPuzzle.removeBomb(this);
                        return;
                    }
                } else if (this.type == 3) {
                    if (this.animation.isFinished()) {
                        BlockPuzzle.removeSpark(this);
                        return;
                    }
                } else if (this.type == 4) {
                    if (this.animation.isFinished()) {
                        BlockPuzzle.removeQueued(this);
                        return;
                    }
                } else if (this.type == 5 && this.animation.isFinished()) {
                    BlockPuzzle.removeSecondBlast(this);
                    return;
                }
            }
            else if (GameState.gameMode == 2) {
                // The same type value picks a different handler in each mode: type 2 goes to
                // removeZap, removeBomb or finishBlock. A sprite whose type or mode has no match
                // stays and keeps animating.
                if (this.type == 13) {
                    if (this.animation.isFinished()) {
                        PuzzleGame.removeExplosion(this);
                        return;
                    }
                } else if (this.type == 1) {
                    if (this.animation.isFinished()) {
                        PuzzleGame.removeBlastEffect(this);
                        return;
                    }
                } else if (this.type == 2 && this.animation.isFinished()) {
                    PuzzleGame.finishBlock(this);
                }
            }
        }
    }

    public final void render(final Graphics graphics) {
        // A fixed type 2 sprite is drawn at its cell's centre, half the mode's cell size to the
        // right and down; if gameMode is not 0, 1 or 2 it is not drawn at all.
        if (!this.moving && this.type == 2) {
            if (GameState.gameMode == 1) {
                this.animation.draw(graphics, this.x + BlockGameScreen.cellSize / 2, this.y + BlockGameScreen.cellSize / 2);
                return;
            }
            if (GameState.gameMode == 0) {
                this.animation.draw(graphics, this.x + BlockPuzzle.tileWidth / 2, this.y + BlockPuzzle.tileWidth / 2);
                return;
            }
            if (GameState.gameMode == 2) {
                this.animation.draw(graphics, this.x + PuzzleGame.cellWidth / 2, this.y + PuzzleGame.cellWidth / 2);
                return;
            }
        }
        else {
            this.animation.draw(graphics, this.x, this.y);
        }
    }
}
