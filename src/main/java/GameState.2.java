import java.util.Vector;

/**
 * Holds the per-screen state and the shared score, bonus and ranking data. Most fields are static
 * and are read across screens.
 */
public final class GameState {

    private DCFun dcFun;
    private SoccerGame frameView;
    private MenuScreen titleScreen;
    private ScoreBoard boardLayer;
    private Sprite2 icon;
    private Sprite2 bottomSprite;
    private boolean splashSkipped;
    private boolean exitRequested;
    private MenuItem inputHandler;
    public static int currentScreen;

    private boolean pendingBack;
    private int frameCounter = -1;
    private boolean linkOpened;

    private int counter;
    private int selectedIndex = -1;

    private int elapsed;
    private MenuItem effect;
    private int countdown;
    private boolean trialEnded = false;
    private TrialController audioPlayer;
    private boolean exitFlag;

    public static BitmapFont bodyFont;
    private static BitmapFont titleFont;
    public static BitmapFont bodyFont2;
    public static BitmapFont accelerator;
    public static BitmapFont hintFont;

    private int lastState = -1;
    private static int focusIndex;

    private int randomMinutes;
    private int timeoutMs;
    public static boolean roundFinished;
    private int animAccum;
    public static int frameDelta;
    private static int halfDelta;

    private static int idleTime;
    private static int idleTicks;
    private static int cycleTime;
    private MenuItem cursor2;
    private Sprite2 arrowSprite;
    private Sprite2 cursorSprite;

    private String[] hintTexts;
    private String[] hintTexts2;
    static int[] fadeFrames;
    private int boardTop;
    private static boolean forceRefresh;
    static boolean highRes;
    private static boolean bonusPending;

    private Sprite2[] buttons = new Sprite2[3];
    private Sprite2[] activeSprites = new Sprite2[3];
    private Sprite2 backSprite;
    private Sprite2 headerSprite;
    private boolean confirmPressed;
    private Sprite2 introTimer;
    private Sprite2 closeSprite;
    private boolean introRunning;
    private boolean hasButtons;
    private boolean gameStarted;
    public static boolean effectTimed;
    public static int highScoreMode0;
    public static int highScoreMode1;
    public static int highScoreHard;
    public static int fruitStage;
    public static int swapStage;
    public static int seedStage;
    public static int currentScore;
    public static int dayBonusCoins;
    private static int bonusA;
    private static int bonusB;
    private static int bonusC;

    public static boolean bonusUnlockedA;
    public static boolean bonusUnlockedB;
    public static boolean bonusUnlockedC;
    public static boolean dayBonusClaimed;
    public static boolean bonusUnlockedD;
    public static boolean bonusUnlockedE;
    public static boolean bonusUnlockedF;
    public static boolean bonusAwarded;

    private int bonusPoints;
    private String[] resultLines;
    private String resultTitle;
    private static Sprite2[] digitSprites;
    private static int[] rowEndTimes;
    private static int maxRowTime;
    private static int[] pickedIndexes;
    private static int pickCount;
    private static int[] pickedRanges;
    private static boolean hasExtra;
    private boolean actionQueued;
    private int dragSlot = -1;
    static int gameMode;
    public static int[] bestTimesMode0;
    public static int[] bestTimesMode1;
    public static int[] bestTimesMode2;
    private int accumulatedTime;
    private static Vector fruitList;
    private static Vector queueB;
    private static Vector queueC;


    /**
     * Advances the screen named by command by delta milliseconds. The result is -1 when nothing
     * asks for another value. Otherwise it is the code chosen by the case that handled the frame,
     * or 0 when a pending exit is consumed.
     */
    public final int update(int command, int delta) {
        // Updates are skipped on every screen except 20, and on screen 20 while a result is
        // pending in phase 5.
        if (currentScreen != 20 || (SoccerGame.phase == 5 && SoccerGame.resultPending)) {
            GameMidlet.skipUpdate = true;
        }

        int code;

        // The exit flag is consumed before any timer moves, so that frame's delta is never
        // counted.
        if (exitFlag) {
            exitFlag = false;
            return 0;
        }

        // halfDelta uses integer halving; a delta of 33 gives 16.
        frameDelta = delta;
        halfDelta = delta / 2;
        idleTime += delta;
        idleTicks += delta;

        // The reset runs only when command is 32, since the add is skipped otherwise. After adding
        // delta, cycleTime is zeroed when it is at or below 0, exactly 300, or at or above 600.
        // Values strictly inside 0..300 or 300..600 keep growing. For example, 250 + 100 = 350 is
        // kept, while 550 + 100 = 650 is reset to 0.
        if (command == 32 && ((cycleTime += delta) <= 0 || cycleTime >= 300) && (cycleTime <= 300 || cycleTime >= 600)) {
            cycleTime = 0;
        }
        // code is overwritten before it is read again.
        if (currentScreen == 30) {
            code = 0;
            focusIndex = titleScreen.index - 1;
        }

        // After a random idle period, move the chosen entries of each ranking table and save them again
        if (idleTime > 180000) {
            // idleTime is in milliseconds, so the block opens after 180000, three minutes. The
            // limit is re-rolled every frame while the player stays idle. With a roll of 4
            // minutes, timeoutMs is 4 * 60000 = 240000, so the swap fires on the first frame where
            // some roll is at or below the elapsed idle time.
            randomMinutes = randomInRange(3, 6);
            timeoutMs = randomMinutes * 1000 * 60;
            if (idleTime > timeoutMs) {
                idleTime = 0;
                ScoreEntry timerCandidate = null;
                // The entry at index 4 is the reference that caps the moved times, and entries
                // whose slot is 4 are never moved. Each table must therefore hold at least five
                // elements, and rowEndTimes must be at least as long as the table. A null entry
                // leaves the previous value in its rowEndTimes cell.
                ScoreEntry bonusRef = (ScoreEntry) queueC.elementAt(4);
                for (code = 0; code < queueC.size(); code++) {
                    ScoreEntry slot;
                    if ((slot = (ScoreEntry) queueC.elementAt(code)) != null) {
                        rowEndTimes[code] = slot.time;
                    }
                }
                maxRowTime = rowEndTimes[0];
                for (code = 0; code < queueC.size(); code++) {
                    if (rowEndTimes[code] > maxRowTime) {
                        maxRowTime = rowEndTimes[code];
                    }
                }
                // The argument selects the table: 1 for queueC, 0 for fruitList and 2 for queueB,
                // matching the computeRanksModeN and saveN calls that follow. The loop below reads
                // pickCount, pickedIndexes and pickedRanges straight after this call.
                pickRandomSlots(1);
                for (code = 0; code < pickCount; code++) {
                    // The last element is skipped both as a target and as a conflict, so it keeps
                    // its time.
                    for (int inner = 0; inner < queueC.size() - 1; inner++) {
                        ScoreEntry sb;
                        if ((sb = (ScoreEntry) queueC.elementAt(inner)) != null && sb.slot != 4) {
                            if (sb.slot == pickedIndexes[code]) {
                                sb.time = pickedRanges[code];
                                // The new time is capped at the reference time plus 800 per stage.
                                // For example, a reference of 5000 at stage 2 gives a cap of 6600.
                                if (sb.time > bonusRef.time + swapStage * 800) {
                                    sb.time = bonusRef.time + swapStage * 800;
                                }
                                // Entries sharing a value are pushed apart
                                for (int conflict = 0; conflict < queueC.size() - 1; conflict++) {
                                    ScoreEntry other;
                                    if ((other = (ScoreEntry) queueC.elementAt(conflict)) != sb && other.time == sb.time) {
                                        // Each collision adds 20, and the earlier entries are then
                                        // rescanned so the bumped value does not land on one
                                        // already passed. For example, with 1000 and 1020 present,
                                        // a new 1000 becomes 1020 and then 1040.
                                        sb.time += 20;
                                        for (int check = conflict; check >= 0; check--) {
                                            ScoreEntry cb;
                                            if ((cb = (ScoreEntry) queueC.elementAt(check)) != sb && cb.time == sb.time) {
                                                sb.time += 20;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Ranks are rebuilt before saving so the stored table carries the new order.
                computeRanksMode1();
                saveSwap();
                timerCandidate = (ScoreEntry) fruitList.elementAt(4);
                for (code = 0; code < fruitList.size(); code++) {
                    ScoreEntry sb;
                    if ((sb = (ScoreEntry) fruitList.elementAt(code)) != null) {
                        rowEndTimes[code] = sb.time;
                    }
                }
                maxRowTime = rowEndTimes[0];
                for (code = 0; code < fruitList.size(); code++) {
                    if (rowEndTimes[code] > maxRowTime) {
                        maxRowTime = rowEndTimes[code];
                    }
                }
                pickRandomSlots(0);
                for (code = 0; code < pickCount; code++) {
                    for (int inner = 0; inner < fruitList.size() - 1; inner++) {
                        ScoreEntry sb;
                        if ((sb = (ScoreEntry) fruitList.elementAt(inner)) != null && sb.slot != 4) {
                            if (sb.slot == pickedIndexes[code]) {
                                sb.time = pickedRanges[code];
                                if (sb.time > timerCandidate.time + fruitStage * 800) {
                                    sb.time = timerCandidate.time + fruitStage * 800;
                                }
                                for (int conflict = 0; conflict < fruitList.size() - 1; conflict++) {
                                    ScoreEntry other;
                                    if ((other = (ScoreEntry) fruitList.elementAt(conflict)) != sb && other.time == sb.time) {
                                        sb.time += 20;
                                        for (int check = conflict; check >= 0; check--) {
                                            ScoreEntry cb;
                                            if ((cb = (ScoreEntry) fruitList.elementAt(check)) != sb && cb.time == sb.time) {
                                                sb.time += 20;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                computeRanksMode0();
                saveFruits();
                bonusRef = (ScoreEntry) queueB.elementAt(4);
                for (code = 0; code < queueB.size(); code++) {
                    ScoreEntry sb;
                    if ((sb = (ScoreEntry) queueB.elementAt(code)) != null) {
                        rowEndTimes[code] = sb.time;
                    }
                }
                maxRowTime = rowEndTimes[0];
                for (code = 0; code < queueB.size(); code++) {
                    if (rowEndTimes[code] > maxRowTime) {
                        maxRowTime = rowEndTimes[code];
                    }
                }
                pickRandomSlots(2);
                for (code = 0; code < pickCount; code++) {
                    for (int inner = 0; inner < queueB.size() - 1; inner++) {
                        ScoreEntry sb;
                        if ((sb = (ScoreEntry) queueB.elementAt(inner)) != null && sb.slot != 4) {
                            if (sb.slot == pickedIndexes[code]) {
                                sb.time = pickedRanges[code];
                                if (sb.time > bonusRef.time + seedStage * 800) {
                                    sb.time = bonusRef.time + seedStage * 800;
                                }
                                for (int conflict = 0; conflict < queueB.size() - 1; conflict++) {
                                    ScoreEntry other;
                                    if ((other = (ScoreEntry) queueB.elementAt(conflict)) != sb && other.time == sb.time) {
                                        sb.time += 20;
                                        for (int check = conflict; check >= 0; check--) {
                                            ScoreEntry cb;
                                            if ((cb = (ScoreEntry) queueB.elementAt(check)) != sb && cb.time == sb.time) {
                                                sb.time += 20;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                computeRanksMode2();
                saveSeeds();
            }
        }

        // animAccum holds milliseconds in 8.8 fixed point. Division binds before the shift, so
        // code is the number of whole 62 ms steps. For example, a delta of 130 adds 33280; 33280 /
        // 62 = 536, and 536 >> 8 gives 2 steps. Removing 124 << 8 leaves 6 ms carried over.
        if (inputHandler != null && inputHandler.getType() == 101) {
            animAccum += delta << 8;
            if ((code = animAccum / 62 >> 8) > 0) {
                animAccum -= code * 62 << 8;
            }
        }

        // The pending back action is consumed once. On command 20 it returns 12 while a match is
        // playing and skips the switch for this frame.
        if (pendingBack) {
            pendingBack = false;
            if (command == 20) {
                if (SoccerGame.resultPending) {
                    applyDisplayMode(command);
                }
                if (SoccerGame.isPlaying()) {
                    return 12;
                }
            } else if (command == 32) {
                applyDisplayMode(command);
            }
        }
        switch (command) {
            case 3:
                accumulatedTime += delta;
                break;
            case 2:
                accumulatedTime += delta;
                break;
            case 6:
                accumulatedTime += delta;
                break;
            case 12:
                // The splash keeps advancing until it is skipped or finished. -2 is returned on
                // the frame after the last advance.
                if (!splashSkipped && !icon.isFinished()) {
                    icon.advance(delta);
                    break;
                }
                splashSkipped = false;
                return -2;
            case 13:
               
                if (exitRequested) {
                    return -2;
                }
                // exitRequested is set after the last frame, so -2 is returned one frame later.
                if (bottomSprite.isFinished()) {
                    exitRequested = true;
                }
                bottomSprite.advance(delta);
                break;
            case 28:
            case 29:
                accumulatedTime += delta;
                break;
            case 14:
            case 15:
            case 16:
            case 21:
            case 23:
                // code 0 keeps the screen, 1 means a URL was opened and 2 closes it. With no links
                // the screen closes on the first frame.
                GameMidlet.skipUpdate = true;
                code = 0;
                AdMenu.screenWidth += delta;
                if (AdMenu.links.length == 0) {
                    code = 2;
                } else {
                    Object target = null;
                    // adState 0 or above indexes linkMenus, -1 selects nextMenu and -2 selects
                    // prevMenu.
                    if (AdMenu.adState >= 0) {
                        target = AdMenu.linkMenus[AdMenu.adState];
                    } else if (AdMenu.adState == -1) {
                        target = AdMenu.nextMenu;
                    } else if (AdMenu.adState == -2) {
                        target = AdMenu.prevMenu;
                    }
                    // A newly chosen menu is only activated on this frame. Its link check starts
                    // on the next frame.
                    if (AdMenu.linkMenu == null || AdMenu.linkMenu != target) {
                        AdMenu.adLimit = AdMenu.adState;
                        AdMenu.linkMenu = (MenuItem) target;
                        AdMenu.linkMenu.activate();
                    } else {
                        int[] result;
                        if ((result = AdMenu.linkMenu.checkLink(delta)) != null) {
                            // After prevMenu finishes, the state returns to the link index saved
                            // in adRetries. After nextMenu finishes, the screen closes.
                            if (AdMenu.adLimit < 0) {
                                if (AdMenu.adLimit == -2) {
                                    AdMenu.adState = AdMenu.adRetries;
                                } else {
                                    code = 2;
                                }
                            } else if (result[1] == AdMenu.menuCount) {
                                AdMenu.adText = AdMenu.links[AdMenu.adLimit];
                                // A "nolink" entry sends the flow to prevMenu and remembers its
                                // index. A failed openUrl falls through to nextMenu.
                                if (AdMenu.adText.equals("nolink")) {
                                    AdMenu.adRetries = AdMenu.adLimit;
                                    AdMenu.adState = -2;
                                } else if (GameMidlet.openUrl(AdMenu.adText)) {
                                    code = 1;
                                } else {
                                    AdMenu.adState = -1;
                                }
                            } else {
                                code = 2;
                            }
                        }
                    }
                    // Leaving the screen stops the music and drops every menu and image reference.
                    // The next visit therefore starts from adState 0.
                    if (code != 0) {
                        AdMenu.adLimit = 0;
                        AdMenu.adState = 0;
                        Device.stopMusic();
                        AdMenu.linkMenu = null;
                        AdMenu.linkMenus = null;
                        AdMenu.nextMenu = null;
                        AdMenu.prevMenu = null;
                        AdMenu.leftImage = null;
                        AdMenu.rightImage = null;
                    }
                }
                if (code != 0) {
                    // This records whether the screen was left because a link was opened.
                    linkOpened = code == 1;
                    return -3;
                }
                break;
            case 17:
            case 18:
            case 19:
            case 22:
                if ((code = audioPlayer.update(delta)) != 0) {
                    // A result of 4 marks the trial as ended. Command 19 leaves with -3, and the
                    // others leave with -2.
                    trialEnded = code == 4;
                    if (command == 19) {
                        return -3;
                    }
                    return -2;
                }
                break;
            case 20:
                code = frameView.tick(delta);
                if (SoccerGame.messagePending) {
                    applyDisplayMode(20);
                }
                // roundFinished is consumed once per round. Each mode saves, re-ranks and saves
                // again, so the stored table holds both the raw and the ranked result.
                if (roundFinished) {
                    roundFinished = false;
                    if (gameMode == 0) {
                        if (highScoreMode0 < SoccerGame.statGoals) {
                            SoccerGame.timerActive = true;
                            highScoreMode0 = SoccerGame.statGoals;
                            System.out.println("highest score....");
                        }
                        saveFruits();
                        computeRanksMode0();
                        saveFruits();
                        if (FruitGame.level > bestTimesMode0[1]) {
                            SoccerGame.timerActive = true;
                            if (bestTimesMode0[1] == 1) {
                                // The coin bonus uses integer division by the stored best value,
                                // plus a per-mode constant (15, 19 or 33). A best of 1 adds a
                                // further 150. In mode 0, a best of 1 gives 110 + 15 + 150 = 275,
                                // and a best of 2 gives 55 + 15 = 70.
                                bonusA = 110 / bestTimesMode0[1] + 15 + 150;
                                dayBonusCoins += bonusA;
                            } else {
                                bonusA = 110 / bestTimesMode0[1] + 15;
                                dayBonusCoins += bonusA;
                            }
                        }
                    } else if (gameMode == 1) {
                        if (highScoreMode1 < SoccerGame.statGoals) {
                            SoccerGame.timerActive = true;
                            highScoreMode1 = SoccerGame.statGoals;
                        }
                        saveSwap();
                        computeRanksMode1();
                        saveSwap();
                        if (BlockGameScreen.difficulty > bestTimesMode1[1]) {
                            SoccerGame.timerActive = true;
                            if (bestTimesMode1[1] == 1) {
                                bonusB = 110 / bestTimesMode1[1] + 19 + 150;
                                dayBonusCoins += bonusB;
                            } else {
                                bonusB = 110 / bestTimesMode1[1] + 19;
                                dayBonusCoins += bonusB;
                            }
                        }
                    } else if (gameMode == 2) {
                        if (highScoreHard < SoccerGame.statGoals) {
                            SoccerGame.timerActive = true;
                            highScoreHard = SoccerGame.statGoals;
                        }
                        saveSeeds();
                        computeRanksMode2();
                        saveSeeds();
                        if (PuzzleGame.currentTileSet > bestTimesMode2[1]) {
                            SoccerGame.timerActive = true;
                            if (bestTimesMode2[1] == 1) {
                                bonusC = 110 / bestTimesMode2[1] + 33 + 150;
                                dayBonusCoins += bonusC;
                            } else {
                                bonusC = 110 / bestTimesMode2[1] + 33;
                                dayBonusCoins += bonusC;
                            }
                        }
                    }
                }
                // tick result 1 returns 12 and result 2 returns -2. Result 3 clears finished first
                // so the view does not report it again when re-entered.
                if (code == 1) {
                    return 12;
                }
                if (code == 3) {
                    frameView.finished = false;
                    return 14;
                }
                if (code == 2) {
                    return -2;
                }
                break;

            case 30:
                code = titleScreen.update(delta);
                // forceRefresh is set when leaving screens 33 and 36. It is consumed here so sound
                // 13 restarts only once on returning to the title.
                if (currentScreen == 30 && forceRefresh) {
                    forceRefresh = false;
                    Device.stopMusic();
                    Device.playSound(13, 0);
                }
                if (code == 33) {
                    return 8;
                }
                if (code == 44) {
                    return 9;
                }
                break;
            case 31:
                ScoreBoard local = boardLayer;
                code = delta;
                local.flashTime = code;
                if (local.scrolling) {
                    local.scrollTimer += code;
                    int steps;
                    if ((steps = local.scrollTimer / 200) > 0) {
                        local.scrollTimer -= steps * 300;
                        int previousPos = local.scrollPos;
                        local.scrollPos += steps;
                        // Scrolling stops three lines above bottomLimit. On overshoot the position
                        // is held while pauseCounter gathers delta. Once pauseCounter passes 20,
                        // the list wraps to 0 and scrolling ends.
                        int limit = local.bottomLimit - hintFont.getLineHeight() * 3;
                        if (local.scrollPos > limit) {
                            local.pauseCounter += code;
                            if (local.pauseCounter > 20) {
                                local.pauseCounter = 0;
                                local.scrollPos = 0;
                                local.scrolling = false;
                            } else {
                                local.scrollPos = previousPos;
                            }
                        }
                    }
                }
                // Any of the four lowest input flags cancels the scroll and resets the board.
                if ((local.inputFlags & 2) != 0 || (local.inputFlags & 1) != 0 || (local.inputFlags & 4) != 0 || (local.inputFlags & 8) != 0) {
                    local.scrollPos = 0;
                    local.reset();
                }

                if (local.state == 21) {
                    if (local.pendingIndex != -1) {
                        local.reset();
                    }

                    if (local.showing) {
                        local.slideSprite.advance(code);
                        if (local.slideSprite.isFinished()) {
                            local.showing = false;
                            local.slideSprite.setFrame(0);
                        }
                    }

                    // All unlock flags are cleared first, then set again from the board. Indexes 0
                    // to 3 map the same way in every mode. Index 5 sets bonusAwarded in mode 1 and
                    // bonusUnlockedD otherwise. Index 4 sets dayBonusClaimed in mode 2 and
                    // bonusUnlockedF otherwise.
                    if (local.pendingSave) {
                        local.pendingSave = false;
                        local = boardLayer;
                        resetFlags2();
                        for (code = 0; code < local.sprites.length; ++code) {
                            if (local.unlocked[code]) {
                                if (gameMode == 1) {
                                    switch (code) {
                                        case 0:
                                            bonusUnlockedA = true;
                                            break;
                                        case 1:
                                            bonusUnlockedB = true;
                                            break;
                                        case 2:
                                            bonusUnlockedC = true;
                                            break;
                                        case 3:
                                            bonusUnlockedE = true;
                                            break;
                                        case 4:
                                            bonusUnlockedF = true;
                                            break;
                                        case 5:
                                            bonusAwarded = true;
                                    }
                                } else if (gameMode == 0) {
                                    switch (code) {
                                        case 0:
                                            bonusUnlockedA = true;
                                            break;
                                        case 1:
                                            bonusUnlockedB = true;
                                            break;
                                        case 2:
                                            bonusUnlockedC = true;
                                            break;
                                        case 3:
                                            bonusUnlockedE = true;
                                            break;
                                        case 4:
                                            bonusUnlockedF = true;
                                            break;
                                        case 5:
                                            bonusUnlockedD = true;
                                    }
                                } else if (gameMode == 2) {
                                    switch (code) {
                                        case 0:
                                            bonusUnlockedA = true;
                                            break;
                                        case 1:
                                            bonusUnlockedB = true;
                                            break;
                                        case 2:
                                            bonusUnlockedC = true;
                                            break;
                                        case 3:
                                            bonusUnlockedE = true;
                                            break;
                                        case 4:
                                            dayBonusClaimed = true;
                                            break;
                                        case 5:
                                            bonusUnlockedD = true;
                                    }
                                }
                            }
                        }
                        Device.showText(Device.getText(3));
                        code = 1221;
                    } else if (local.pendingExit) {
                        local.pendingExit = false;
                        local = boardLayer;
                        local.pendingExit = false;
                        if (local.hasBonus) {
                            local.hasBonus = false;
                            // Code 1431 matches no return below, so this path ends with the
                            // default -1, like the other bonus branch.
                            if (bonusPending) {
                                bonusPending = false;
                                code = 1431;
                            } else {
                                code = -1;
                            }
                        } else {
                            resetFlags();
                            // The penalty is subtracted once and then zeroed, and the coin total
                            // is overwritten with the resulting score.
                            ScoreBoard.score -= MenuScreen.penalty;
                            ScoreBoard.scoreText = "" + ScoreBoard.score;
                            dayBonusCoins = ScoreBoard.score;
                            highRes = false;
                            MenuScreen.penalty = 0;
                            code = 1331;
                        }
                        Device.showText(Device.getText(3));
                    } else {
                        code = -1;
                    }
                } else {
                    code = -1;
                }

                if (code == 1221) {
                    return 10;
                }
                if (code == 1331) {
                    return 11;
                }
                break;
            case 32:
                // Before the game starts, all buttons animate. Afterwards only the sprite in
                // dragSlot animates, and a dragSlot of -1 animates none.
                if (!gameStarted) {
                    for (code = 0; code < buttons.length; ++code) {
                        buttons[code].advance(delta);
                    }
                }
                if (gameStarted) {
                    for (code = 0; code < activeSprites.length; ++code) {
                        if (dragSlot == code) {
                            activeSprites[code].advance(delta);
                        }
                    }
                    backSprite.advance(delta);
                    // The close sprite starts animating only after the intro timer has finished.
                    if (introRunning) {
                        introTimer.advance(delta);
                        if (introTimer.isFinished()) {
                            introRunning = false;
                            hasButtons = true;
                        }
                    }
                    if (hasButtons) {
                        closeSprite.advance(delta);
                    }
                }
                if (actionQueued) {
                    code = randomInRange(0, 3);
                    // A draw outside 0..2 leaves bonusPoints at its previous value, and that value
                    // is still added to the coins.
                    switch (code) {
                        case 0:
                            bonusPoints = randomInRange(GameConfig.rangeTable[0][0], GameConfig.rangeTable[0][1]);
                            break;
                        case 1:
                            bonusPoints = randomInRange(GameConfig.rangeTable[1][0], GameConfig.rangeTable[1][1]);
                            break;
                        case 2:
                            bonusPoints = randomInRange(GameConfig.rangeTable[2][0], GameConfig.rangeTable[2][1]);
                            break;
                    }
                    dayBonusCoins += bonusPoints;
                    resultTitle = "" + bonusPoints;
                    resultLines = MenuItem.wrapText(Device.getText(90), bodyFont, Device.getWidth() - bodyFont.stringWidth("ss"));
                    Device.getText(82);
                    actionQueued = false;
                    gameStarted = true;
                }
                // hasExtra is cleared whenever the screen is confirmed.
                if (confirmPressed) {
                    confirmPressed = false;
                    hasExtra = false;
                    return 35;
                }
                break;
            case 33:
                // Each input screen maps its own range of handleInput codes to a screen result.
                // Any other code keeps the screen.
                if ((code = handleInput(delta)) == 879) {
                    return 28;
                }
                if (code == 880) {
                    forceRefresh = true;
                    return 29;
                }
                if (code == 881) {
                    forceRefresh = true;
                    return 30;
                }
                if (code == 882) {
                    forceRefresh = true;
                    return 31;
                }
                if (code == 885) {
                    return 34;
                }
                break;
            case 34:
                if ((code = handleInput(delta)) == 886) {
                    return 25;
                }
                if (code == 887) {
                    return 26;
                }
                if (code == 889) {
                    return 27;
                }
                break;
            case 35:
                if ((code = handleInput(delta)) == 890) {
                    return 19;
                }
                if (code == 891) {
                    return 20;
                }
                if (code == 892) {
                    return 21;
                }
                break;
            case 36:
                code = handleInput(delta);
                forceRefresh = true;
                if (code == 893) {
                    return 15;
                }
                if (code == 895) {
                    return 16;
                }
                break;
        }
        // Releases the timed effect once its countdown runs out
        if (effectTimed && countdown > 0) {
            // The countdown only runs while effectTimed is set. effect is nulled after release so
            // it is released once.
            countdown -= delta;
            if (countdown <= 0 && (effectTimed && effect != null)) {
                effect.release();
                effect = null;
            }
        }
        return -1;
    }

}
