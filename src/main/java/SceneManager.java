import javax.microedition.lcdui.Graphics;

/**
 * Plays one of six scene animations chosen by state; scenes must be set before draw, update or
 * setState.
 */
public final class SceneManager {

	Sprite2[] scenes;
	int offsetX;
	int offsetY;
	public int state = -1;
	int initialState = -1;
	public static int instances;

	public SceneManager(final int initialState) {
		this.initialState = initialState;
		// Starts in state 0; initialState is only stored here.
		this.state = 0;
	}

	public final void draw(final Graphics graphics) {
		switch (this.state) {
			case 5:
				this.scenes[5].draw(graphics, this.offsetX, this.offsetY);
				return;
			case 0:
				this.scenes[0].draw(graphics, this.offsetX, this.offsetY);
				return;
			case 1:
				this.scenes[1].draw(graphics, this.offsetX, this.offsetY);
				return;
			case 2:
				this.scenes[2].draw(graphics, this.offsetX, this.offsetY);
				return;
			case 3:
				this.scenes[3].draw(graphics, this.offsetX, this.offsetY);
				return;
			case 4:
				this.scenes[4].draw(graphics, this.offsetX, this.offsetY);
				return;
		}
	}

	public final void update(final int n) {
		switch (this.state) {
			case 0:
				this.scenes[0].update(n);
				return;
			case 1:
				this.scenes[1].update(n);
				// In state 1, a finished animation loops while SoccerGame.phase is 4; otherwise it
				// returns to state 0.
				if (this.scenes[1].isFinished()) {
					if (SoccerGame.phase == 4) {
						this.scenes[1].setFrame(0);
						return;
					}
					this.setState(0);
					return;
				}
				break;
			case 2:
				this.scenes[2].update(n);
				return;
			case 3:
				this.scenes[3].update(n);
				// State 3 plays once, then returns to state 0.
				if (this.scenes[3].isFinished()) {
					this.setState(0);
					return;
				}
				break;
			case 4:
				this.scenes[4].update(n);
				return;
			case 5:
				this.scenes[5].update(n);
				break;
		}
	}

	public final void setState(final int state) {
		this.state = state;
		// Switching to state 2 keeps every animation's current frame; any other state rewinds all
		// of them to frame 0.
		if (state != 2) {
			for (int i = 0; i < this.scenes.length; ++i) {
				this.scenes[i].setFrame(0);
			}
		}
	}

	public final void setOffset(final int offsetX, final int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

}
