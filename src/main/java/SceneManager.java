/*
 * Draws and advances the one sprite in sprites that matches state, at offsetX and offsetY. States
 * 1 and 3 play once and then fall back to 0, except that state 1 rewinds and loops while
 * SoccerGame.phase is 4. The other states keep advancing their sprite.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Plays one of six scene animations chosen by state; sprites must be set before draw, update or
 * setState.
 */
public final class SceneManager {

	Sprite2[] sprites;
	int offsetX;
	int offsetY;
	public int state = -1;
	int initialState = -1;
	public static int bottomMargin;

	public SceneManager(final int initialState) {
		this.initialState = initialState;
		this.state = 0;
	}

	public final void draw(final Graphics graphics) {
		// A state outside 0 to 5, including -1, draws nothing.
		switch (this.state) {
			case 5:
				this.sprites[5].draw(graphics, this.offsetX, this.offsetY);
				return;
			case 0:
				this.sprites[0].draw(graphics, this.offsetX, this.offsetY);
				return;
			case 1:
				this.sprites[1].draw(graphics, this.offsetX, this.offsetY);
				return;
			case 2:
				this.sprites[2].draw(graphics, this.offsetX, this.offsetY);
				return;
			case 3:
				this.sprites[3].draw(graphics, this.offsetX, this.offsetY);
				return;
			case 4:
				this.sprites[4].draw(graphics, this.offsetX, this.offsetY);
				return;
		}
	}

	/**
	 * Only the sprite of the current state advances; the others keep their frame until setState
	 * rewinds them.
	 */
	public final void update(final int ms) {
		switch (this.state) {
			case 0:
				this.sprites[0].advance(ms);
				return;
			case 1:
				this.sprites[1].advance(ms);
				// In state 1 a finished sprite loops while SoccerGame.phase is 4 and otherwise
				// hands over to state 0.
				if (this.sprites[1].isFinished()) {
					if (SoccerGame.phase == 4) {
						this.sprites[1].setFrame(0);
						return;
					}
					this.setState(0);
					return;
				}
				break;
			case 2:
				this.sprites[2].advance(ms);
				return;
			case 3:
				this.sprites[3].advance(ms);
				if (this.sprites[3].isFinished()) {
					this.setState(0);
					return;
				}
				break;
			case 4:
				this.sprites[4].advance(ms);
				return;
			case 5:
				this.sprites[5].advance(ms);
				break;
		}
	}

	public final void setState(final int state) {
		this.state = state;
		// Entering state 2 keeps every sprite's frame; any other state, even the current one,
		// rewinds all of them to frame 0.
		if (state != 2) {
			for (int i = 0; i < this.sprites.length; ++i) {
				// Every entry of sprites must be non-null here.
				this.sprites[i].setFrame(0);
			}
		}
	}

	public final void setPosition(final int offsetX, final int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

}
