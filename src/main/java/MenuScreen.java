/*
 * Runs a mode-select screen with three columns, each showing a mode name and the level reached in
 * it, a cursor under the chosen column and, when GameState.highRes is set, a random coin bonus.
 * init must be called with phases 0, 1, 2 and 4 in that order, because each phase reads fields the
 * earlier ones set; phase 5 marks the screen as leaving. keyEvent records moves, confirms and exit
 * requests in fields, and update turns them into a result code: 33 after a confirm, 44 on exit,
 * otherwise -1. paint draws from the same fields, and release frees the sprites made in phases 1
 * and 2.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen
{
	private String title;
	/**
	 * Static, so it is shared by every instance; phase 0 sets it and paint draws it above the
	 * bonus value.
	 */
	private static String bonusLabel;
	/**
	 * paint draws the menu, and update advances time, only when this is 2, which phase 4 sets.
	 */
	int screenState = -1;
	/**
	 * Holds 1 to 3 once phase 4 has run, naming the column the cursor is under; at -1 paint draws
	 * no cursor.
	 */
	int selection = -1;
	private Sprite2 panel;
	private Sprite2 bonusPanel;
	private Sprite2 cursor;
	private Sprite2 spacer;
	private Sprite2 filler;
	private int panelX;
	private int panelY;
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;
	private int[][] bonusRects = new int[3][4];
	private int[][] optionRects = new int[3][4];
	/**
	 * Static, so the last rolled value outlives the screen; update adds it to
	 * GameState.dayBonusCoins on confirm.
	 */
	public static int bonus;
	private int minBonus;
	private int maxBonus;
	private String firstLevelText;
	private String secondLevelText;
	private String thirdLevelText;
	private String levelPrefix;
	/**
	 * Static, so a request from keyEvent stays set until an update consumes it and returns 44.
	 */
	private static boolean exitRequested;
	/**
	 * Guards update so the mode and bonus are applied at most once per phase 0.
	 */
	private boolean applied = false;
	private boolean leaving = false;
	private static Random random;
	private String firstModeName;
	private String secondModeName;
	private String thirdModeName;
	private static String bonusText;
	private int slideOffset;
	private int elapsed;
	/**
	 * One bit per held key: set on press, cleared on release in keyEvent, and zeroed by update on
	 * any tick that finds a bit set.
	 */
	private int keyMask;
	/**
	 * -1 means no confirm is waiting; any other value makes the next update apply the selection
	 * and return 33.
	 */
	private int pendingKey = -1;


	/**
	 * Builds the screen in steps chosen by phase; there is no case 3, and an unknown phase does
	 * nothing.
	 */
	public final void init(int phase)
	{
		switch (phase)
		{
			case 0:
				this.applied = false;
				// The header is drawn at the top of the screen. panelY in phase 1 includes this
				// offset.
				this.slideOffset = 0;
				if (GameState.highRes)
				{
					// The title string depends on whether a bonus will be offered.
					this.title = Device.getString(59);
				}
				else
				{
					this.title = Device.getString(58);
				}

				Device.getString(59);
				Device.getString(60);
				bonusLabel = Device.getString(61);
				Device.getWidth();
				this.levelPrefix = "LVL ";
				// For example a fruitStage of 7 gives "LVL 7".
				this.firstLevelText = this.levelPrefix + GameState.fruitStage;
				this.secondLevelText = this.levelPrefix + GameState.swapStage;
				this.thirdLevelText = this.levelPrefix + GameState.seedStage;
				break;
			case 1:
				this.panel = new Sprite2(1048578);
				this.bonusPanel = new Sprite2(1310756);
				// Centres the panel: a 240 wide screen and a 200 wide frame give panelX 20.
				this.panelX = (Device.getWidth() - this.panel.getFrame(0).width) / 2;
				// The panel starts one text line below the header, room for the mode names.
				this.panelY = GameState.headerSprite.getHeight() + this.slideOffset + GameState.hintFont.getHeight();
				// Only row 1 of bonusRects is filled, and paint reads only that row. The bonus stands
				// four text lines lower, below the names, levels and cursor of the modes.
				this.bonusRects[1][0] = this.panelX + this.bonusPanel.getFrame(0).x;
				this.bonusRects[1][1] = this.panelY + this.bonusPanel.getFrame(0).y + (GameState.hintFont.getHeight() << 2);
				this.bonusRects[1][2] = this.bonusPanel.getFrame(0).width;
				this.bonusRects[1][3] = this.bonusPanel.getFrame(0).height;
				this.optionRects[0][0] = this.panelX + this.panel.getFrame(1).x;
				this.optionRects[0][1] = this.panelY + this.panel.getFrame(1).y;
				this.optionRects[0][2] = this.panel.getFrame(1).width;
				this.optionRects[0][3] = this.panel.getFrame(1).height;
				this.optionRects[1][0] = this.panelX + this.panel.getFrame(2).x;
				this.optionRects[1][1] = this.panelY + this.panel.getFrame(2).y;
				this.optionRects[1][2] = this.panel.getFrame(2).width;
				this.optionRects[1][3] = this.panel.getFrame(2).height;
				this.optionRects[2][0] = this.panelX + this.panel.getFrame(3).x;
				this.optionRects[2][1] = this.panelY + this.panel.getFrame(3).y;
				this.optionRects[2][2] = this.panel.getFrame(3).width;
				this.optionRects[2][3] = this.panel.getFrame(3).height;
				break;
			case 2:
				this.cursor = new Sprite2(1245197);
				this.spacer = new Sprite2(-1);
				this.filler = new Sprite2(-1);
				this.boxX = 2;
				// The box starts half an overlay frame and one body line above the panel, then 5
				// pixels lower.
				this.boxY = this.panelY - GameState.overlay.getFrameHeight(0) / 2 - GameState.bodyFont.getHeight() + 5;
				// Leaves boxX on both sides: a 240 wide screen gives a 236 wide box.
				this.boxWidth = Device.getWidth() - (this.boxX << 1);
				if (GameState.highRes)
				{
					// With a bonus the box also holds the bonus panel, less 15 pixels.
					this.boxHeight = this.panel.getHeight() + GameState.overlay.getFrameHeight(0) + GameState.overlay.getFrameHeight(0) + this.spacer.getHeight() / 2 + this.bonusPanel.getHeight() - 15;
				}
				else
				{
					this.boxHeight = this.panel.getHeight() + (GameState.overlay.getFrameHeight(0) << 1) + this.spacer.getHeight() / 2;
				}
				break;
			case 4:
				this.screenState = 2;
				// If gameMode is not 0, 1 or 2, none of the branches below runs and the limits
				// keep their earlier values.
				random = new Random();
				// bonus limits scale with the level reached in the current mode
				if (GameState.gameMode == 0)
				{
					this.minBonus = GameConfig.modeBonusLimits[0] * GameState.fruitStage;
					this.maxBonus = GameConfig.modeBonusLimits[1] * GameState.fruitStage;
				}

				if (GameState.gameMode == 1)
				{
					this.minBonus = GameConfig.modeBonusLimits[0] * GameState.swapStage;
					this.maxBonus = GameConfig.modeBonusLimits[1] * GameState.swapStage;
				}

				if (GameState.gameMode == 2)
				{
					this.minBonus = GameConfig.modeBonusLimits[0] * GameState.seedStage;
					this.maxBonus = GameConfig.modeBonusLimits[1] * GameState.seedStage;
				}

				if (GameState.highRes)
				{
					// nextInt excludes its bound and takes only a positive one, so maxBonus must
					// exceed minBonus; limits 10 and 20 at stage 3 give 30 and 60, and a bonus
					// from 30 to 59.
					bonus = this.minBonus + random.nextInt(this.maxBonus - this.minBonus);
				}
				else
				{
					// Without highRes no bonus is offered, and paint does not show one.
					bonus = 0;
				}

				// The cursor starts on the first column.
				this.selection = 1;
				break;
			case 5:
				// From now on every paint resets the device state and soft keys.
				this.leaving = true;
		}

	}


	public final void paint(Graphics graphics)
	{
		Device.getWidth();
		Device.getHeight();
		ClipCanvas canvas = Device.getCanvas();
		// The clip is reset first so the backdrop covers the whole screen.
		canvas.resetClip();
		GameState.paintBackdrop(graphics);
		// Mode names are fetched again on every paint.
		this.firstModeName = Device.getString(56);
		this.secondModeName = Device.getString(55);
		this.thirdModeName = Device.getString(57);
		if (this.screenState == 2)
		{
			GameState.paintTitleBar(graphics, GameState.headerSprite.getWidth() / 2, this.slideOffset);
			GameState.drawOverlayPanel(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
			GameState.bodyFont.drawString(graphics, this.title, Device.getWidth() / 2, GameState.headerSprite.getFrame(2).y + this.slideOffset + (GameState.headerSprite.getFrame(2).height - GameState.bodyFont.getHeight()) / 2, 17);
			if (GameState.highRes)
			{
				// The bonus panel is drawn at the menu panel's origin; its own frame offsets were
				// used for bonusRects in phase 1.
				this.bonusPanel.draw(graphics, this.panelX, this.panelY);
			}

			// Each mode gets a third of the screen width.
			int column = Device.getWidth() / 3;
			switch (this.selection)
			{
				case 1:
					this.cursor.setFrame(0);
					break;
				case 2:
					this.cursor.setFrame(1);
					break;
				case 3:
					this.cursor.setFrame(2);
			}

			if (this.selection > 0)
			{
				// Centres the cursor in the chosen column: width 240 gives column 80, so a 30 wide
				// cursor at selection 2 lands at 80 + 25 = 105.
				this.cursor.draw(graphics, column * (this.selection - 1) + (column - this.cursor.getWidth()) / 2, this.panelY + (GameState.hintFont.getHeight() << 1));
			}

			this.panel.draw(graphics, this.panelX, this.panelY);
			// Each mode label gets one "s" width of padding on both sides. The modes stand in three
			// columns of a third of the screen each: name, level below it, the cursor below that.
			int padding = GameState.hintFont.stringWidth("s");
			// A tiled panel two hint lines tall sits behind each name, as wide as the text plus
			// padding on each side.
			GameState
					.drawTiledPanel(graphics, (column - GameState.hintFont.stringWidth(this.firstModeName)) / 2 - padding, this.panelY - GameState.bodyFont.getHeight() / 2 - GameState.hintFont.getHeight() + 7, GameState.hintFont.stringWidth(this.firstModeName) +
							(padding << 1), GameState.hintFont.getHeight() << 1);
			GameState.hintFont.drawString(graphics, this.firstModeName, (column - GameState.hintFont.stringWidth(this.firstModeName)) / 2, this.panelY - GameState.hintFont.getHeight() / 4 - GameState.bodyFont.getHeight() / 2 + 5, 0);
			GameState.drawTiledPanel(graphics, column + (column - GameState.hintFont.stringWidth(this.secondModeName)) / 2 - padding, this.panelY - GameState.bodyFont.getHeight() / 2 - GameState.hintFont.getHeight() + 7, GameState.hintFont.stringWidth(this.secondModeName)
					+ (padding << 1), GameState.hintFont.getHeight() << 1);
			GameState.hintFont.drawString(graphics, this.secondModeName, column + (column - GameState.hintFont.stringWidth(this.secondModeName)) / 2, this.panelY - GameState.hintFont.getHeight() / 4 - GameState.bodyFont.getHeight() / 2 + 5, 0);
			GameState.drawTiledPanel(graphics, column * 2 + (column - GameState.hintFont.stringWidth(this.thirdModeName)) / 2 - padding, this.panelY - GameState.bodyFont.getHeight() / 2 - GameState.hintFont.getHeight() + 7, GameState.hintFont.stringWidth(this.thirdModeName)
					+ (padding << 1), GameState.hintFont.getHeight() << 1);
			GameState.hintFont.drawString(graphics, this.thirdModeName, column * 2 + (column - GameState.hintFont.stringWidth(this.thirdModeName)) / 2, this.panelY - GameState.hintFont.getHeight() / 4 - GameState.bodyFont.getHeight() / 2 + 5, 0);
			// Level texts take their heights from panel frames 4 to 6, one frame per column.
			GameState.hintFont.drawString(graphics, this.firstLevelText, (column - GameState.hintFont.stringWidth(this.firstLevelText)) / 2, this.panelY + this.panel.getFrame(4).y + GameState.hintFont.getHeight() - 4, 16);
			GameState.hintFont.drawString(graphics, this.secondLevelText, column + (column - GameState.hintFont.stringWidth(this.secondLevelText)) / 2, this.panelY + this.panel.getFrame(5).y + GameState.hintFont.getHeight() - 4, 16);
			GameState.hintFont.drawString(graphics, this.thirdLevelText, column * 2 + (column - GameState.hintFont.stringWidth(this.thirdLevelText)) / 2, this.panelY + this.panel.getFrame(6).y + GameState.hintFont.getHeight() - 4, 16);
			if (GameState.highRes)
			{
				GameState.headingFont.drawString(graphics, bonusLabel, Device.getWidth() >> 1, this.bonusRects[1][1] + this.bonusPanel.getFrame(1).y - GameState.headingFont.getHeight(), 17);
				Device.getString(60);
				// The bonus text is rebuilt on each paint, so it follows any change to bonus.
				bonusText = "" + bonus;
				// Shift binds looser than plus, so x is (rect x + rect x + width - text width) /
				// 2, which centres the text: rect x 20, width 200 and text width 40 give 100.
				GameState.headingFont.drawString(graphics, bonusText, this.bonusRects[1][0] + (this.bonusRects[1][0] + this.bonusRects[1][2] - GameState.headingFont.stringWidth(bonusText)) >> 1, this.bonusRects[1][1] + GameState.headingFont.getHeight() +
						GameState.headingFont.getHeight() / 2 + (this.bonusRects[1][1] + this.bonusRects[1][3] - GameState.headingFont.getHeight()) >> 1, 0);
			}
		}

		if (this.leaving)
		{
			// Runs on every paint while leaving, not just once.
			Device.resetState();
			Device.setSoftKey(0, 1);
			Device.setSoftKey(13, 3);
			Device.setSelectCaption(Device.getString(22));
		}
	}


	private void resetInput()
	{
		this.pendingKey = -1;
		this.keyMask = 0;
	}


	public final int update(int delta)
	{
		// Any update counts as activity, so the idle counter never builds up while this screen
		// runs.
		GameState.idleTicks = 0;
		if (this.pendingKey != -1)
		{
			this.resetInput();
			System.out.println("SSSSSSSSSSS  " + this.selection);
			// the chosen mode and its bonus are applied only once
			if (!this.applied)
			{
				this.applied = true;
				switch (this.selection)
				{
					// Selections 1 to 3 map to modes 0 to 2; any other value leaves the mode
					// alone, though applied and highRes still change.
					case 1:
						GameState.gameMode = 0;
						GameState.dayBonusCoins += bonus;
						break;
					case 2:
						GameState.gameMode = 1;
						GameState.dayBonusCoins += bonus;
						break;
					case 3:
						GameState.gameMode = 2;
						GameState.dayBonusCoins += bonus;
				}

				// Clearing highRes means a later phase 4 rolls a bonus of 0, and paint skips the
				// bonus panel.
				GameState.highRes = false;
			}

			Device.setSelectCaption(Device.getString(3));
			// 33 is returned on every confirm, even one that no longer applies anything.
			return 33;
		}
		else if (exitRequested)
		{
			Device.setSelectCaption(Device.getString(3));
			exitRequested = false;
			return 44;
		}
		else
		{
			if (this.screenState == 2)
			{
				// Time only advances on the menu state; the panel animation uses the same delta.
				this.elapsed += delta;
				this.panel.advance(delta);
				if (exitRequested)
				{
					exitRequested = false;
					Device.setSelectCaption(Device.getString(3));
					return 44;
				}

				if (this.keyMask != 0)
				{
					// Held keys are dropped each tick, so a key counts for one update only.
					this.resetInput();
				}

				return -1;
			}
			else
			{
				return -1;
			}
		}
	}


	/**
	 * Type 0 is treated as a press and type 1 as a release, setting and clearing keyMask bits;
	 * type 3 goes through the soft-key checks.
	 */
	public final void keyEvent(int keyCode, int eventType)
	{
		if (eventType == 1 && keyCode == 4)
		{
			// Releasing key code 4 requests exit, but the event is still processed further below.
			exitRequested = true;
		}

		int key = Device.mapKey(keyCode);
		// Confirm is a press of mapped key 53, or a type 3 event whose soft key type is 0.
		boolean confirm = eventType == 0 && key == 53 || eventType == 3 && Device.getSoftKeyType(keyCode) == 0;
		// Key code 13 requests exit only if none is pending; it returns before the confirm flag is
		// used.
		if (eventType == 3 && !exitRequested && keyCode == 13)
		{
			Device.setSelectCaption(Device.getString(3));
			exitRequested = true;
			return;
		}
		else if (eventType == 0 && (key == 52 || key == 54))
		{
			// keys 4 and 6 cycle through the three options
			if (key == 52)
			{
				// Moving left from the first column wraps to the third; the early returns skip the
				// keyMask update.
				if (this.selection == 1)
				{
					this.selection = 3;
					return;
				}

				if (this.selection > 1)
				{
					--this.selection;
					return;
				}
			}

			if (key == 54)
			{
				// Moving right from the third column wraps to the first.
				if (this.selection == 3)
				{
					this.selection = 1;
					return;
				}

				if (this.selection < 3)
				{
					++this.selection;
					return;
				}
			}
		}

		if (confirm)
		{
			// pendingKey is the only signal update checks for a confirm.
			this.pendingKey = 0;
		}

		if (eventType == 0 || eventType == 1)
		{
			// Mapped keys 52, 54, 50, 56 and 53 set bits 1, 2, 4, 8 and 16; any other key gives 0
			// and leaves the mask unchanged.
			int bit = 0;
			switch (key)
			{
				case 50:
					bit = 4;
					break;
				case 51:
				case 55:
				default:
					break;
				case 52:
					bit = 1;
					break;
				case 53:
					bit = 16;
					break;
				case 54:
					bit = 2;
					break;
				case 56:
					bit = 8;
			}

			if (eventType == 0)
			{
				this.keyMask |= bit;
				return;
			}

			this.keyMask &= ~bit;
		}
		else if (eventType == 3)
		{
			// Any other type 3 key stores its code, which update treats as a confirm unless the
			// code is -1.
			this.pendingKey = keyCode;
		}

	}


	/**
	 * Each sprite is released once and nulled, so a second call only resets the select caption.
	 */
	public final void release()
	{
		if (this.panel != null)
		{
			this.panel.release();
			this.panel = null;
		}

		if (this.bonusPanel != null)
		{
			this.bonusPanel.release();
			this.bonusPanel = null;
		}

		if (this.cursor != null)
		{
			this.cursor.release();
			this.cursor = null;
		}

		if (this.spacer != null)
		{
			this.spacer.release();
			this.spacer = null;
		}

		if (this.filler != null)
		{
			this.filler.release();
			this.filler = null;
		}

		Device.setSelectCaption(Device.getString(3));
	}

}
