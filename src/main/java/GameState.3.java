import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class GameState {

	private DCFun dc;
	private FrameView frameView;
	private TitleScreen titleScreen;
	private ScoreBoard boardLayer;
	private Sprite splashSprite;
	private Sprite logoSprite;
	private boolean initialized;
	private Stage stage;

	public static int currentScreen;

	private boolean resourcesLoaded;
	private int nextScreen = -1;
	private boolean hasNext;
	private boolean hasPrev;
	private int selectedIndex = -1;
	private int[] keyHistory;
	private int keyCount;
	private boolean started = false;
	private TrialController trialController;
	private boolean waiting;

	public static BitmapFont titleFont;
	private static BitmapFont labelFont;
	public static BitmapFont bodyFont;
	public static BitmapFont smallFont;
	public static BitmapFont textFont;

	private boolean visible;

	public static boolean soundOn;
	public static int frameDelta;

	private boolean overlayShown = false;
	private Stage nextStage;
	private int focusIndex;
	private Sprite frameSprite;
	private Sprite borderSprite;

	private String[] hintTexts;
	private String[] hintTexts2;
	private String[] rawHints;
	private String[] rawLabels;
	private String[] parsedHints;
	private String[] parsedLabels;

	private boolean needsRefresh;
	private static Sprite loadingIcon;

	public static int[] scoreTable;

	private static boolean updateUI;

	private static Sprite hudSprite;
	private static Sprite scoreSprite;
	private static Sprite livesSprite;
	private static Sprite timerSprite;
	private static Sprite bonusSprite;
	private static Sprite soundSprite;
	private static Sprite pauseSprite;
	private static Sprite popupSprite;
	private static Sprite badgeSprite;

	private Sprite[] buttons = new Sprite[3];
	private Sprite[] activeSprites = new Sprite[3];
	private Sprite backSprite;
	private Sprite resultPanel;
	private int[][] slotPositions = new int[3][2];
	private int[][] slotCoords = new int[3][2];
	private Sprite glowSprite;
	private Sprite bubbleSprite;
	private Sprite collectorSprite;
	private Sprite closeSprite;
	private int resultIconX;
	private int resultIconY;
	private int collectorX;
	private int collectorY;
	private boolean particlesDone;
	private boolean showResult;
	private int backX;
	private int backY;
	private boolean choiceMade;

	private static boolean firstOptionOn;
	private static boolean secondOptionOn;

	public static int highScore;
	public static int lastScore;
	public static int levelIndex;
	public static int lives;
	public static int bonus;
	public static int stageIndex;
	public static boolean musicOn;
	public static boolean vibrationOn;
	public static boolean firstLaunch;
	public static boolean tutorialDone;

	private String[] resultLines;
	private String resultTitle;

	private static Sprite[] digitSprites;
	private static Random random;

	public static Sprite arrowLeft;
	public static Sprite arrowRight;

	private static Sprite pointerSprite;
	private static Sprite barBackground;
	private static Sprite barLeftCap;
	private static Sprite barMiddle;
	private static Sprite barRightCap;

	private static Vector particles;

	private int choiceTime;
	private int particleCount = 20;
	private boolean particlesSpawned;
	private String titleText;
	private String subtitleText;
	private int[] pointerXs = new int[3];
	private int[] pointerYs = new int[3];
	private int pointerSlot = 0;

	public static int currentPage;

	private static Sprite[] menuItems;
	static Sprite titleBar;

	private int[] groupSelection = new int[5];
	private boolean[] groupActive = new boolean[5];
	private boolean[][] itemVisible = new boolean[5][maxItems];
	private String[] pageTitles = new String[5];
	private String[][] itemLabels = new String[5][maxItems];
	private static int[] titleXs;
	private static int[] titleYs;
	private int[] pageTitleYs = new int[5];
	private int itemCount;
	private static int[][][] itemPositions;
	private String onLabel;
	private String offLabel;
	private Sprite cursorSprite;
	private int cursorX;
	private int cursorY;
	private StringBuffer firstInput = new StringBuffer();
	private StringBuffer secondInput = new StringBuffer();
	private StringBuffer thirdInput = new StringBuffer();
	private int chosenSlot = -1;

	private static int screenWidth;
	private static int viewWidth;
	private static int screenHeight;

	/**
	 * Draws the screen for the given phase; phases with no case draw nothing. The shared canvas is
	 * started with g before any phase draws.
	 */
	public final void paintMenu(final int phase, final Graphics g) {
		final ClipCanvas canvas = Device.canvas();
		canvas.begin(g);
		switch (phase) {
			case 1, 9, 29 -> {
			}
			case 12 -> {
				canvas.setColor(0xFFFFFF);
				canvas.fillRect(0, 0, Device.getWidth(), Device.getHeight());
				// >> 1 halves the size, e.g. 240x320 draws at (120, 160).
				splashSprite.drawAt(Device.getWidth() >> 1, Device.getHeight() >> 1);
			}
			case 13 -> {
				GameState ls = this;
				ClipCanvas canvas2 = Device.canvas();
				canvas2.setColor(0xFFFFFF);
				canvas2.fillRect(0, 0, Device.getWidth(), Device.getHeight());
				ls.logoSprite.drawAt(Device.getWidth() >> 1, Device.getHeight() >> 1);
			}
			case 14, 15, 16, 21, 23 -> {
				canvas.setColor(0x18810C);
				canvas.fillRect(0, 0, viewWidth, screenHeight);
				// A negative adLimit shows only the next or previous menu (-1 or -2). It returns
				// before the link menu and arrows are drawn.
				if (AdMenu.adLimit < 0) {
					if (AdMenu.adLimit == -1) {
						AdMenu.nextMenu.render(g, 0, 0);
					}
					if (AdMenu.adLimit == -2) {
						AdMenu.prevMenu.render(g, 0, 0);
					}
					return;
				}
				if (AdMenu.linkMenu != null) {
					int xPosition = 0;
					// leave room for the left arrow when there is more than one link
					if (AdMenu.validLinks > 1) {
						xPosition = AdMenu.rightImage.getWidth() + 5;
					}
					AdMenu.linkMenu.render(g, xPosition, 0);
					if (AdMenu.adLimit > -1 && AdMenu.validLinks > 1) {
						// so steps through 0 to 4, one step per 120 units of elapsedTime, pushing
						// both arrows outward by up to 4 pixels, e.g. 850 gives 7 % 5 = 2.
						int so = (AdMenu.elapsedTime / 120) % 5;
						g.drawImage(AdMenu.leftImage, 5 - so,
								Device.getHeight() / 2, Graphics.LEFT
										| Graphics.VCENTER);
						g.drawImage(AdMenu.rightImage,
								Device.getWidth() - 5 + so,
								Device.getHeight() / 2, Graphics.RIGHT
										| Graphics.VCENTER);
					}
				}
			}
			case 17, 18, 19, 22, 28 -> {
				paintBackground(g, phase);
				TrialController a = trialController;
				if (a.enabled && a.banner != null) {
					a.banner.render(g, 0, 0);
				}
			}
			case 20 -> frameView.paint(g);
			case 24, 25, 26, 27 -> {
				canvas.setColor(0x000000);
				canvas.fillRect(0, 0, Device.getWidth(), Device.getHeight());
			}
			case 30 -> {
				titleScreen.paint(g);
				drawHeader(g);
				drawFooter(g);
			}
			case 31 -> {
				ScoreBoard ls = boardLayer;
				int width = Device.getWidth();
				Device.getHeight();
				ClipCanvas dc = Device.canvas();
				dc.resetClip();
				// The soft keys are rebuilt on every paint while clearRequested stays set.
				if (ls.clearRequested) {
					Device.resetState();
					Device.setSoftKey(0, 1);
					Device.setSoftKey(5, 3);
					Device.setSoftKeyLabel(Device.getText(22));
				}
				paintBackdrop(g);
				paintTitleBar(g, titleBar.getWidth() / 2, ls.headerY);
				if (!ls.multiLine) {
					// The caption is centred vertically in rect 2 of the title bar, e.g. rect y 4,
					// height 30, font 14 and headerY 0 give y 12.
					titleFont.drawString(g, ls.caption, width / 2,
							titleBar.getRect(2).y + ls.headerY
									+ (titleBar.getRect(2).height - titleFont.getHeight()) / 2,
							Graphics.TOP | Graphics.HCENTER);
				} else {
					for (int ii = 0; ii < ls.messageLines.length; ii++) {
						titleFont.drawString(g, ls.messageLines[ii], width / 2,
								titleBar.getRect(2).y + ls.headerY
										+ (titleBar.getRect(2).height - titleFont.getHeight()) / 2,
								Graphics.TOP | Graphics.HCENTER);
					}
				}
				int gi = 0;
				// count the rows that are still locked
				for (int i = 0; i < ls.rowSprites.length; i++) {
					if (ScoreBoard.score < ScoreBoard.levelTable[i]) {
						gi++;
					}
				}
				// The board counts as finished when at most one row is unlocked, e.g. with 6 rows
				// and 5 of them below their levelTable score. Finished rows are filled red and
				// show doneText instead of lockText.
				if (gi >= (ls.rowSprites.length - 1)) {
					ls.finished = true;
				} else {
					ls.finished = false;
				}
				if (ls.phase == 21 && !ls.multiLine) {
					drawPanel(ls.panelX, ls.panelY, ls.panelWidth, ls.panelHeight);
					ScoreBoard.bannerLeft.render(g, ls.bannerX, ls.bannerY);
					ScoreBoard.bannerRight.update(ls.stepDelta);
					ScoreBoard.bannerRight.render(g, ls.bannerX, ls.bannerY);
					bodyFont.drawString(g, ScoreBoard.captionText,
							ls.bannerX + ScoreBoard.bannerLeft.getRect(0).x
									+ (ScoreBoard.bannerLeft.getRect(0).width
											- bodyFont.stringWidth(ScoreBoard.captionText)) / 2,
							ls.bannerY + ScoreBoard.bannerLeft.getRect(0).y
									+ (ScoreBoard.bannerLeft.getRect(0).height - bodyFont.getHeight()) / 2,
							Graphics.TOP);
					// animTime advances once per paint of this phase, so its rate follows the
					// paint rate.
					ls.animTime += ls.stepDelta;
					for (int i = 0; i < ls.rowSprites.length; i++) {
						if (ls.selectedRow == i) {
							if (ScoreBoard.score < ScoreBoard.levelTable[i] && !ls.rowDone[i]) {
								ls.highlight = true;
								ls.highlightX = ls.positions[i][0];
								ls.highlightY = ls.positions[i][1];
							}
							// Row 5 is gated by moves as well as score: below 15 moves its
							// scroller is hidden, the lock sprite covers it and extraText replaces
							// lockText.
							if (i != 5 || ls.moves > 14) {
								ls.scroller.update(ls.stepDelta);
								ls.scroller.render(g,
										ls.positions[i][0],
										ls.positions[i][1]);
							}
							// The border sits one pixel outside the row fill on every side. The
							// fill is green by default, red when finished, and orange for a locked
							// row.
							g.setColor(5065222);
							g.drawRect(ls.rowX - 1, ls.rowY
									- ls.rowShift - 1,
									ls.rowW + 2, ls.rowH + 2);
							g.setColor(5065222);
							if (ls.finished) {
								g.setColor(0xCE2C2C);
							} else if (i == 5) {
								if (ls.moves < 15) {
									g.setColor(0xE48D37);
								}
							} else if (ScoreBoard.score < ScoreBoard.levelTable[i] && !ls.rowDone[i]) {
								g.setColor(0xE48D37);
							}
							g.fillRect(ls.rowX, ls.rowY
									- ls.rowShift, ls.rowW, ls.rowH);
							int dollars5 = ls.rowY + 2;
							boolean bool_ay = false;
							if (!ls.finished) {
								// tileHeight is half plus a third of the font height, each rounded
								// down separately, e.g. height 13 gives 6 + 4 = 10.
								int tileHeight = textFont.getHeight() / 2 + textFont.getHeight() / 3;
								switch (i) {
									case 0 -> {
										if (ScoreBoard.score >= ScoreBoard.levelTable[i]) {
											for (int a = 0; a < ls.leftLines.length; a++) {
												bodyFont.drawString(g, ls.leftLines[a], width / 2, dollars5, Graphics.HCENTER);
												dollars5 += tileHeight;
												// Set when an unlocked row's heading has two or more
												// lines. It moves the scroll clip down by one
												// smallFont height.
												if (a > 0) {
													bool_ay = true;
												}
											}
										}
									}
									case 1 -> {
										if (ScoreBoard.score >= ScoreBoard.levelTable[i]) {
											for (int a = 0; a < ls.midLines.length; a++) {
												bodyFont.drawString(g, ls.midLines[a], width / 2, dollars5, Graphics.HCENTER);
												dollars5 += tileHeight;
												if (a > 0) {
													bool_ay = true;
												}
											}
										}
									}
									case 2 -> {
										if (ScoreBoard.score >= ScoreBoard.levelTable[i]) {
											for (int a = 0; a < ls.rightLines.length; a++) {
												bodyFont.drawString(g, ls.rightLines[a], width / 2, dollars5, Graphics.HCENTER);
												dollars5 += tileHeight;
												if (a > 0) {
													bool_ay = true;
												}
											}
										}
									}
									case 3 -> {
										if (ScoreBoard.score >= ScoreBoard.levelTable[i]) {
											for (int a = 0; a < ls.topLines.length; a++) {
												bodyFont.drawString(g, ls.topLines[a], width / 2, dollars5, Graphics.HCENTER);
												dollars5 += tileHeight;
												if (a > 0) {
													bool_ay = true;
												}
											}
										}
									}
									case 4 -> {
										if (ScoreBoard.score >= ScoreBoard.levelTable[i]) {
											for (int a = 0; a < ls.bottomLines.length; a++) {
												bodyFont.drawString(g, ls.bottomLines[a], width / 2, dollars5, Graphics.HCENTER);
												dollars5 += tileHeight;
												if (a > 0) {
													bool_ay = true;
												}
											}
										}
									}
									case 5 -> {
										if (ScoreBoard.score >= ScoreBoard.levelTable[i]) {
											for (int a = 0; a < ls.extraLines.length; a++) {
												bodyFont.drawString(g, ls.extraLines[a], width / 2, dollars5, Graphics.HCENTER);
												dollars5 += tileHeight;
												if (a > 0) {
													bool_ay = true;
												}
											}
										}
									}
									default -> {
									}
								}
							}
							// The body text starts where the heading lines ended.
							int dollars4 = dollars5;
							ls.rowText[i].length();
							textFont.getHeight();
							// Scrolling turns on when rowText[i] has more characters than rowH
							// plus three smallFont heights, e.g. rowH 60 and font height 10 need
							// over 90 characters. This code only ever sets textScrolling; each
							// time it turns on, scrollOffset and scrollPos restart at 0.
							if (!ls.textScrolling && ls.rowText[i].length() > ls.rowH + smallFont.getHeight() * 3) {
								ls.textScrolling = true;
								ls.scrollOffset = 0;
								ls.scrollPos = 0;
							}
							// The clip keeps scrolled text inside the row box, below the heading.
							if (ls.textScrolling) {
								if (bool_ay) {
									g.setClip(ls.rowX + 2, ls.rowY + 5 + smallFont.getHeight(), ls.rowW,
											ls.rowH - bodyFont.getHeight() - smallFont.getHeight());
								} else {
									g.setClip(ls.rowX + 2, ls.rowY + 5, ls.rowW, ls.rowH - bodyFont.getHeight());
								}
							} else {
								// Without scrolling the offset stays 0, so the text draws at its
								// natural position.
								ls.scrollOffset = 0;
							}
							if (!ls.finished) {
								int tileHeight = textFont.getHeight() / 2 + textFont.getHeight() / 3;
								switch (i) {
									case 0 -> {
										if (ScoreBoard.score >= ScoreBoard.levelTable[i]) {
											for (int a = 0; a < ls.leftText.length; a++) {
												textFont.drawString(g, ls.leftText[a], width / 2, dollars4 - ls.scrollOffset, Graphics.HCENTER);
												dollars4 += tileHeight;
											}
										}
									}
									case 1 -> {
										if (ScoreBoard.score >= ScoreBoard.levelTable[i]) {
											for (int a = 0; a < ls.midText.length; a++) {
												textFont.drawString(g, ls.midText[a], width / 2, dollars4 - ls.scrollOffset, Graphics.HCENTER);
												dollars4 += tileHeight;
											}
										}
									}
									case 2 -> {
										if (ScoreBoard.score >= ScoreBoard.levelTable[i]) {
											for (int a = 0; a < ls.rightText.length; a++) {
												textFont.drawString(g, ls.rightText[a], width / 2, dollars4 - ls.scrollOffset, Graphics.HCENTER);
												dollars4 += tileHeight;
											}
										}
									}
									case 3 -> {
										if (ScoreBoard.score >= ScoreBoard.levelTable[i]) {
											for (int a = 0; a < ls.topText.length; a++) {
												textFont.drawString(g, ls.topText[a], width / 2, dollars4 - ls.scrollOffset, Graphics.HCENTER);
												dollars4 += tileHeight;
											}
										}
									}
									case 4 -> {
										if (ScoreBoard.score >= ScoreBoard.levelTable[i]) {
											for (int a = 0; a < ls.bottomText.length; a++) {
												textFont.drawString(g, ls.bottomText[a], width / 2, dollars4 - ls.scrollOffset, Graphics.HCENTER);
												dollars4 += tileHeight;
											}
										}
									}
									case 5 -> {
										if (ScoreBoard.score >= ScoreBoard.levelTable[i]) {
											for (int a = 0; a < ls.extraText.length; a++) {
												textFont.drawString(g, ls.extraText[a], width / 2, dollars4, Graphics.HCENTER);
												dollars4 += tileHeight;
											}
										}
									}
									default -> {
									}
								}
							}
							// Locked rows put their text one full textFont height below the body.
							// Their lines step by the full font height, not tileHeight.
							if (!ls.finished) {
								if (i == 5 && ls.moves < 15) {
									if (ScoreBoard.score < ScoreBoard.levelTable[i]) {
										dollars4 += textFont.getHeight();
										for (int a = 0; a < ls.extraText.length; a++) {
											textFont.drawString(g, ls.extraText[a], width / 2, dollars4, Graphics.HCENTER);
											dollars4 += textFont.getHeight();
										}
									}
								} else if (ScoreBoard.score < ScoreBoard.levelTable[i]) {
									dollars4 += textFont.getHeight();
									for (int a = 0; a < ls.lockText.length; a++) {
										textFont.drawString(g, ls.lockText[a], width / 2, dollars4, Graphics.HCENTER);
										dollars4 += textFont.getHeight();
									}
								}
							}
							if (ls.finished) {
								if (i == 5 && ls.moves < 15) {
									if (ScoreBoard.score < ScoreBoard.levelTable[i]) {
										int doneY = dollars4 + textFont.getHeight();
										for (int a = 0; a < ls.extraText.length; a++) {
											textFont.drawString(g, ls.extraText[a], width / 2, doneY, Graphics.HCENTER);
											doneY += textFont.getHeight();
										}
									}
								} else if (ScoreBoard.score < ScoreBoard.levelTable[i]) {
									// doneY is local, so dollars4 is left unchanged for later
									// rows.
									int doneY = dollars4 + textFont.getHeight();
									for (int a = 0; a < ls.doneText.length; a++) {
										textFont.drawString(g, ls.doneText[a], width / 2, doneY - ls.scrollOffset, Graphics.HCENTER);
										doneY += textFont.getHeight();
									}
								}
							}
						}
						// Restores the full-screen clip so the row sprites, text and arrows below
						// are not cut by the row clip.
						if (ls.textScrolling) {
							g.setClip(0, 0, Device.getWidth(), Device.getHeight());
						}
						// Every row's sprite and title are drawn whether selected or not; the
						// arrows are drawn again at the same spot for each row.
						ls.rowSprites[i].render(
								g,
								ls.positions[i][0],
								ls.positions[i][1]);
						titleFont.drawString(g,
								ls.rowTexts[i],
								ls.rowTextPos[i][0],
								ls.rowTextPos[i][1],
								Graphics.HCENTER);
						arrowLeft.render(g, ls.leftArrowX,
								ls.arrowY);
						arrowRight.render(g, ls.rightArrowX,
								ls.arrowY);
						if (i == 5 && ls.moves < 15) {
							ls.lockSprite.render(g,
									ls.positions[i][0],
									ls.positions[i][1]);
						}
						// && binds tighter than ||, so the done marker shows on a row not yet done
						// when lockState is 3, or on any row not yet done once the board is
						// finished.
						if (!ls.rowDone[i] && ls.lockState == 3
								|| ls.finished && !ls.rowDone[i]) {
							ls.doneSprite.render(g,
									ls.positions[i][0],
									ls.positions[i][1]);
						}
					}
					// Drawn after all rows so the highlight lies on top. This code sets highlight
					// but never clears it.
					if (ls.highlight) {
						ls.highlightSprite.render(g, ls.highlightX, ls.highlightY);
					}
				}
			}
			case 32 -> {
				GameState ls = this;
				g.setColor(0xAFE2F6);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (barBackground != null) {
					barLeftCap.update(frameDelta);
					barLeftCap.render(g, 0, screenHeight
							- barLeftCap.getHeight());
					// The middle tiles fill the gap between the caps, plus one tile. Each tile
					// steps width minus 1, so neighbours overlap by a pixel, e.g. width 240, caps
					// 20 each, middle 16 gives 200 / 16 + 1 = 13 tiles placed 15 apart.
					int numRepeats = (screenWidth - barLeftCap.getWidth() - barRightCap
							.getWidth())
							/ barMiddle.getWidth() + 1;
					int x = barLeftCap.getWidth();
					for (int i = 0; i < numRepeats; i++) {
						barMiddle.render(g, x, screenHeight
								- barMiddle.getHeight());
						x += (barMiddle.getWidth() - 1);
					}
					barRightCap.update(frameDelta);
					barRightCap.render(g, screenWidth, screenHeight
							- barLeftCap.getHeight());
				}
				if (!ls.choiceMade) {
					titleFont.drawString(g, ls.subtitleText, screenWidth / 2,
							ls.slotPositions[0][1] - titleFont.getHeight()
									* 3, Graphics.HCENTER);
					// each case falls through to fill the following slots too
					switch (ls.pointerSlot) {
						case 0:
							ls.pointerXs[0] = ls.slotCoords[0][0]
									+ ls.buttons[0].getWidth() / 2;
							ls.pointerYs[0] = ls.slotCoords[0][1];
						case 1:
							ls.pointerXs[1] = ls.slotCoords[1][0]
									+ ls.buttons[0].getWidth() / 2;
							ls.pointerYs[1] = ls.slotCoords[1][1];
						case 2:
							ls.pointerXs[2] = ls.slotCoords[2][0]
									+ ls.buttons[0].getWidth() / 2;
							ls.pointerYs[2] = ls.slotCoords[2][1];
							break;
						default:
							break;
					}
					// The chosen slot's button is skipped; after a choice its active sprite is
					// drawn in its place.
					for (int i = 0; i < ls.buttons.length; i++) {
						if (ls.chosenSlot != i) {
							ls.buttons[i].render(g,
									ls.slotPositions[i][0],
									ls.slotPositions[i][1]);
						}
						if (ls.pointerSlot >= 0 && ls.pointerSlot <= 2) {
							pointerSprite.render(g,
									ls.pointerXs[ls.pointerSlot],
									ls.pointerYs[ls.pointerSlot]
											- pointerSprite.getHeight());
						}
					}
				} else {
					for (int i = 0; i < ls.buttons.length; i++) {
						if (ls.chosenSlot != i) {
							ls.buttons[i].render(g,
									ls.slotPositions[i][0],
									ls.slotPositions[i][1]);
						}
					}
					for (int i = 0; i < ls.activeSprites.length; i++) {
						if (ls.chosenSlot == i) {
							ls.activeSprites[i].render(g,
									ls.slotPositions[i][0],
									ls.slotPositions[i][1]);
							// choiceTime accumulates only while the chosen slot is being drawn.
							ls.choiceTime += frameDelta;
							// particlesSpawned makes the burst of particleCount particles (20
							// unless changed) happen once per choice, not once per frame.
							if (!ls.particlesSpawned) {
								ls.particlesSpawned = true;
								int slot = i;
								GameState ls1 = ls;
								// particles fly from the chosen slot to the collector sprite
								for (int i2 = 0; i2 < ls1.particleCount; i2++) {
									// Each particle starts at a random x inside rect 0 of the
									// chosen slot's active sprite, at the slot's y. It heads for
									// the centre of the collector's rect 0, e.g. collectorX 100,
									// width 40, rect x 4, rect width 32 gives targetX 140.
									int spawnX = randomInRange(
											ls1.slotPositions[slot][0]
													+ ls1.activeSprites[slot].getRect(0).x,
											ls1.slotPositions[slot][0]
													+ ls1.activeSprites[slot].getRect(0).x
													+ ls1.activeSprites[slot].getRect(0).width);
									int targetX = ls1.collectorX
											+ ls1.collectorSprite.getWidth() / 2
											+ ls1.collectorSprite.getRect(0).x
											+ ls1.collectorSprite.getRect(0).width / 2;
									int targetY = ls1.collectorY
											+ ls1.collectorSprite.getHeight() / 2
											+ ls1.collectorSprite.getRect(0).y
											+ ls1.collectorSprite.getRect(0).height / 2;
									Particle c = new Particle(
											spawnX,
											ls1.slotPositions[slot][1],
											targetX,
											targetY,
											ls1.bubbleSprite);
									particles.addElement(c);
								}
							}
						}
					}
					// particlesDone becomes true only when the shared particles vector is empty;
					// nothing in this method removes elements from it.
					if (!ls.particlesDone) {
						for (int i = 0; i < particles.size(); i++) {
							Particle c2;
							// Null entries in the shared vector are skipped.
							if ((c2 = (Particle) particles.elementAt(i)) != null) {
								c2.update(frameDelta);
								c2.paint(g);
							}
						}
						if (particles.size() == 0) {
							ls.particlesDone = true;
						}
					}
					// The collector appears only once all particles are gone.
					if (ls.particlesDone) {
						ls.collectorSprite.render(g,
								ls.collectorX + ls.collectorSprite.getWidth()
										/ 2, ls.collectorY
										+ ls.collectorSprite.getHeight()
										/ 2);
					}
					if (ls.showResult) {
						ls.backSprite.render(
								g,
								ls.backX + ls.backSprite.getWidth() / 2,
								ls.backY + ls.backSprite.getHeight() / 2
										- (ls.backSprite.getHeight() - ls.closeSprite
												.getHeight()) / 2);
						ls.closeSprite.render(g,
								ls.resultIconX + ls.closeSprite.getWidth() / 2,
								ls.resultIconY + ls.closeSprite.getHeight() / 2);
						int stepr = bodyFont.getHeight();
						int yOff = ls.resultIconY + ls.closeSprite.getHeight()
								+ bodyFont.getHeight();
						for (int i = 0; i < ls.resultLines.length; i++) {
							bodyFont.drawString(
									g,
									ls.resultLines[i],
									screenWidth / 2,
									yOff, Graphics.HCENTER);
							yOff += stepr;
						}
						// The panel is centred horizontally and placed 20 pixels above the last
						// line's step, e.g. yOff ending at 128 with font 12 gives panelY 96. It is
						// drawn after the lines, so it covers any line in that band. With no
						// result lines, panelY sits stepr + 20 above the first line position.
						int xCenter = (screenWidth - ls.resultPanel.getWidth()) / 2;
						int panelY = yOff - stepr - 20;
						ls.resultPanel.render(g, xCenter, panelY);
						bodyFont.drawString(
								g,
								ls.resultTitle,
								xCenter
										+ ls.resultPanel.getRect(0).x
										+ ((ls.resultPanel.getRect(0).width - bodyFont
												.stringWidth(ls.resultTitle)) / 2),
								panelY
										+ ls.resultPanel.getRect(0).y
										- 3, Graphics.TOP);
					}
				}
				if (titleBar != null) {
					paintTitleBar(g, titleBar.getPointX(0) / 2, 0);
					titleBar.setFrame(0);
					titleFont.drawString(g, ls.titleText,
							screenWidth / 2, titleBar.getRect(2).y
									+ (titleBar.getRect(2).height - titleFont.getHeight())
									/ 2, Graphics.TOP | Graphics.HCENTER);
				}
				// The soft keys are set on every paint: key 0 before a choice, key 1 after.
				Device.resetState();
				if (!ls.choiceMade) {
					Device.setSoftKey(0, 1);
					return;
				}
				Device.setSoftKey(1, 1);
			}
			case 33, 34, 35, 36 -> {
				GameState ls = this;
				paintBackdrop(g);
				paintTitleBar(g, titleXs[currentPage],
						titleYs[currentPage]);
				titleFont.drawString(g, ls.pageTitles[currentPage],
						screenWidth / 2, ls.pageTitleYs[currentPage],
						Graphics.TOP | Graphics.HCENTER);
				// menuItems are shared by all pages; only the positions are per page.
				for (int i = 0; i < ls.itemCount; i++) {
					menuItems[i].render(g,
							itemPositions[currentPage][i][0],
							itemPositions[currentPage][i][1]);
					if (ls.itemVisible[currentPage][i]) {
						// text input fields on the first page
						if (currentPage == 0 && i >= 0 && i <= 2) {
							switch (i) {
								case 0 -> bodyFont.drawBuffer(g, ls.firstInput,
										itemPositions[currentPage][i][0]
												+ menuItems[i].getRect(1).x
												+ menuItems[i].getRect(1).width / 2,
										itemPositions[currentPage][i][1]
												+ menuItems[i].getRect(1).y
												+ bodyFont.getHeight() / 2 + 4,
										0);
								case 1 -> bodyFont.drawBuffer(g, ls.secondInput,
										itemPositions[currentPage][i][0]
												+ menuItems[i].getRect(1).x
												+ menuItems[i].getRect(1).width / 2,
										itemPositions[currentPage][i][1]
												+ menuItems[i].getRect(1).y
												+ bodyFont.getHeight() / 2 + 4,
										0);
								case 2 -> bodyFont.drawBuffer(g, ls.thirdInput,
										itemPositions[currentPage][i][0]
												+ menuItems[i].getRect(1).x
												+ menuItems[i].getRect(1).width / 2,
										itemPositions[currentPage][i][1]
												+ menuItems[i].getRect(1).y
												+ bodyFont.getHeight() / 2 + 4,
										0);
								default -> {
								}
							}
						}
						// Pages other than 1 and 4 centre their labels. Toggle rows (page 1 rows
						// 0-1, page 4 rows 1-2) left-align the label one "S" width in and centre
						// the on/off text at point 4 minus the width of "SSSS". firstOptionOn
						// drives the first toggle row and secondOptionOn the second.
						if (currentPage != 1 && currentPage != 4) {
							bodyFont.drawString(g,
									ls.itemLabels[currentPage][i],
									screenWidth / 2,
									itemPositions[currentPage][i][1]
											+ bodyFont.getHeight() / 2
											+ menuItems[i].getRect(0).height,
									Graphics.HCENTER);
						} else if (currentPage == 1) {
							if (i >= 0 && i <= 1) {
								if (i == 0) {
									bodyFont.drawString(g,
											ls.itemLabels[currentPage][i],
											itemPositions[currentPage][i][0]
													+ bodyFont.stringWidth("S"),
											itemPositions[currentPage][i][1]
													+ bodyFont.getHeight() / 2
													+ menuItems[i].getRect(0).height,
											Graphics.LEFT);
									if (firstOptionOn) {
										bodyFont.drawString(g, ls.onLabel,
												itemPositions[currentPage][i][0]
														+ menuItems[i].getPointX(4)
														- bodyFont.stringWidth("SSSS"),
												itemPositions[currentPage][i][1]
														+ bodyFont.getHeight() / 2
														+ menuItems[i].getRect(0).height,
												Graphics.HCENTER);
									} else {
										bodyFont.drawString(g, ls.offLabel,
												itemPositions[currentPage][i][0]
														+ menuItems[i].getPointX(4)
														- bodyFont.stringWidth("SSSS"),
												itemPositions[currentPage][i][1]
														+ bodyFont.getHeight() / 2
														+ menuItems[i].getRect(0).height,
												Graphics.HCENTER);
									}
								} else if (i == 1) {
									bodyFont.drawString(g,
											ls.itemLabels[currentPage][i],
											itemPositions[currentPage][i][0]
													+ bodyFont.stringWidth("S"),
											itemPositions[currentPage][i][1]
													+ bodyFont.getHeight() / 2
													+ menuItems[i].getRect(0).height,
											Graphics.LEFT);
									if (secondOptionOn) {
										bodyFont.drawString(g, ls.onLabel,
												itemPositions[currentPage][i][0]
														+ menuItems[i].getPointX(4)
														- bodyFont.stringWidth("SSSS"),
												itemPositions[currentPage][i][1]
														+ bodyFont.getHeight() / 2
														+ menuItems[i].getRect(0).height,
												Graphics.HCENTER);
									} else {
										bodyFont.drawString(g, ls.offLabel,
												itemPositions[currentPage][i][0]
														+ menuItems[i].getPointX(4)
														- bodyFont.stringWidth("SSSS"),
												itemPositions[currentPage][i][1]
														+ bodyFont.getHeight() / 2
														+ menuItems[i].getRect(0).height,
												Graphics.HCENTER);
									}
								}
							} else {
								bodyFont.drawString(g,
										ls.itemLabels[currentPage][i],
										screenWidth / 2,
										itemPositions[currentPage][i][1]
												+ bodyFont.getHeight() / 2
												+ menuItems[i].getRect(0).height,
										Graphics.HCENTER);
							}
						} else if (i >= 1 && i <= 2) {
							if (i == 1) {
								bodyFont.drawString(g,
										ls.itemLabels[currentPage][i],
										itemPositions[currentPage][i][0]
												+ bodyFont.stringWidth("S"),
										itemPositions[currentPage][i][1]
												+ bodyFont.getHeight() / 2
												+ menuItems[i].getRect(0).height,
										Graphics.LEFT);
								if (firstOptionOn) {
									bodyFont.drawString(g, ls.onLabel,
											itemPositions[currentPage][i][0]
													+ menuItems[i].getPointX(4)
													- bodyFont.stringWidth("SSSS"),
											itemPositions[currentPage][i][1]
													+ bodyFont.getHeight() / 2
													+ menuItems[i].getRect(0).height,
											Graphics.HCENTER);
								} else {
									bodyFont.drawString(g, ls.offLabel,
											itemPositions[currentPage][i][0]
													+ menuItems[i].getPointX(4)
													- bodyFont.stringWidth("SSSS"),
											itemPositions[currentPage][i][1]
													+ bodyFont.getHeight() / 2
													+ menuItems[i].getRect(0).height,
											Graphics.HCENTER);
								}
							} else if (i == 2) {
								bodyFont.drawString(g,
										ls.itemLabels[currentPage][i],
										itemPositions[currentPage][i][0]
												+ bodyFont.stringWidth("S"),
										itemPositions[currentPage][i][1]
												+ bodyFont.getHeight() / 2
												+ menuItems[i].getRect(0).height,
										Graphics.LEFT);
								if (secondOptionOn) {
									bodyFont.drawString(g, ls.onLabel,
											itemPositions[currentPage][i][0]
													+ menuItems[i].getPointX(4)
													- bodyFont.stringWidth("SSSS"),
											itemPositions[currentPage][i][1]
													+ bodyFont.getHeight() / 2
													+ menuItems[i].getRect(0).height,
											Graphics.HCENTER);
								} else {
									bodyFont.drawString(g, ls.offLabel,
											itemPositions[currentPage][i][0]
													+ menuItems[i].getPointX(4)
													- bodyFont.stringWidth("SSSS"),
											itemPositions[currentPage][i][1]
													+ bodyFont.getHeight() / 2
													+ menuItems[i].getRect(0).height,
											Graphics.HCENTER);
								}
							}
						} else {
							bodyFont.drawString(g,
									ls.itemLabels[currentPage][i],
									screenWidth / 2,
									itemPositions[currentPage][i][1]
											+ bodyFont.getHeight() / 2
											+ menuItems[i].getRect(0).height,
									Graphics.HCENTER);
						}
					}
					if (ls.groupActive[currentPage] && i == ls.groupSelection[currentPage]) {
						ls.cursorSprite.render(g, ls.cursorX, ls.cursorY);
					}
				}
				// The focus cursor is drawn after all items so it is never covered by a later
				// item.
				for (int i = 0; i < ls.itemCount; i++) {
					if (i == ls.focusIndex) {
						ls.cursorSprite.render(g,
								itemPositions[currentPage][i][0],
								itemPositions[currentPage][i][1]);
					}
				}
				// Header and footer depend on currentScreen, not on the phase argument.
				if (currentScreen == 30) {
					drawHeader(g);
					drawFooter(g);
				}
				// updateUI is one-shot: the soft keys are rebuilt once and the flag is cleared.
				// Screen 36 shows key 5 while the overlay is up, else key 0 with a text label.
				if (currentScreen != 36 && updateUI) {
					updateUI = false;
					Device.resetState();
					if ((currentScreen == 33 || currentScreen == 35 || currentScreen == 34) && !ls.overlayShown) {
						Device.setSoftKey(0, 1);
					}
					Device.setSoftKey(5, 3);
				}
				if (currentScreen == 36 && updateUI) {
					updateUI = false;
					if (ls.overlayShown) {
						Device.resetState();
						Device.setSoftKey(5, 3);
					} else {
						Device.resetState();
						Device.setSoftKey(0, 1);
						Device.setSoftKeyLabel(Device.getText(3));
					}
				}
				// The overlay is drawn last so it covers the page, and only for phases 33 and 36.
				if (phase == 33 && overlayShown) {
					drawOverlay(g);
				}
				if (phase == 36 && overlayShown) {
					drawOverlay(g);
				}
			}
			default -> {
			}
		}
	}
}
