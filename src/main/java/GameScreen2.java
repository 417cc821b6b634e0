/*
 * Drives the game's menus, level-select map, splash and loading screens around the playable
 * GameLevel screen. handleMenuAction routes each chosen menu item by identity, often reassigning
 * the item so that it falls into a later branch, and ends by showing a menu or calling startGame.
 * returnToMenu then picks the follow-up menu from GameScreen.resultCode and gameState. Campaign
 * progress lives in static fields that onLevelComplete updates and that writeSlot and readSlot
 * persist in a fixed field order. createStartMenu indexes the string tables loaded by readHeader,
 * so those must exist before it runs. startGame frees images and sprite sets that returnToMenu
 * loads back.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends GameCanvasBase {

    private LayoutItem playItem;
    private LayoutItem exitItem;
    private LayoutItem helpItem;
    private LayoutItem aboutItem;
    private LayoutItem highScoreItem;
    private Container helpMenu;
    private LayoutItem firstHelpItem;
    private LayoutItem secondHelpItem;
    private LayoutItem helpLink;
    private LayoutItem helpBackItem;
    private LayoutItem restartItem;
    private LayoutItem startMenuLink;
    private LayoutItem pauseMenuLink;
    private LayoutItem modeMenuLink;
    private LayoutItem mapItem;
    private LayoutItem quickStartItem;
    private LayoutItem confirmStageItem;
    private LayoutItem confirmWorldItem;
    private LayoutItem confirmNewGameItem;
    private Container modeMenu;
    private LayoutItem newGameItem;
    private LayoutItem overwriteConfirmItem;
    private LayoutItem continueItem;
    private Container gameOverMenu;
    private LayoutItem retryItem;
    private LayoutItem quitItem;
    private Container failedMenu;
    private LayoutItem failedRetryItem;
    private Container levelClearMenu;
    private LayoutItem levelClearNextItem;
    private Container statsMenu;
    private LayoutItem statsNextItem;
    private Container finishMenu;
    private LayoutItem finishNextItem;
    private Container totalsMenu;
    private LayoutItem totalsDoneItem;
    private Container customGameMenu;
    private LayoutItem customStartItem;
    private LayoutItem customBackItem;
    /**
     * Counts confirmations of the trophy menu; it is only incremented in handleMenuAction.
     */
    private int trophyViews;
    /**
     * Tally per result rank. After a gameState 3 game, returnToMenu increments the slot at
     * GameLevel.resultRank when that rank is non-negative.
     */
    private int[] rankCounts = new int[8];
    private int[] rankRecords = new int[8];
    /**
     * Chooses where the trophy menu's OK item leads: -1 restarts the game, 0 opens
     * firstTrophyMenu, and anything else opens trophyRankMenu, which shows pendingReward + 1.
     * returnToMenu sets it to -1.
     */
    private int pendingReward;
    private Container firstRankMenu;
    private LayoutItem firstRankOkItem;
    private Container rankMenu;
    private LayoutItem rankOkItem;
    private Container noRankMenu;
    private LayoutItem noRankOkItem;
    private Container trophyMenu;
    private LayoutItem trophyOkItem;
    private Image trophyImage;
    private Sprite trophySprite;
    private Container firstTrophyMenu;
    private LayoutItem firstTrophyOkItem;
    private Container trophyRankMenu;
    private LayoutItem trophyRankOkItem;
    /**
     * Horizontal pixel offset of the map. Markers move by all of it, decorations by half and the
     * background tile by a quarter, which gives the parallax in paintMap.
     */
    private int scrollOffset = 0;
    /**
     * Level the map points at. setLevelView caps it to the last level, and the left and right keys
     * in handleMenuKey wrap it within the unlocked range.
     */
    private int levelIndex = 1;
    /**
     * True while the map plays the travel animation from one level to the next, when only fire
     * starts the campaign. False when the player browses unlocked levels freely.
     */
    private boolean centeredScroll = true;
    /**
     * Start time, from GameCanvasBase.nowMillis, of the 1500 ms travel interpolation in
     * updateMapScroll.
     */
    private int scrollStartTime;
    /**
     * Travel endpoints for the cursor sprite. setLevelView places them 40 px right of the old
     * level and 40 px left of the new one.
     */
    private short scrollFromX;
    private short scrollFromY;
    private short scrollToX;
    private short scrollToY;
    private Container levelScreen;
    private LayoutItem mapConfirmItem;
    private LayoutItem mapBackItem;
    /**
     * Set by updateMapScroll once the travel has run its 1500 ms; paintMap shows the blinking
     * prompt only while it is true.
     */
    private boolean scrollFinished = false;
    /**
     * One marker sprite per icon type in GameScreen.levelIcons. paintMap moves the same sprite to
     * each level of that type before drawing it.
     */
    private Sprite[] levelMarkers;
    /**
     * Indexed by the type value of each triple in GameScreen.decorations.
     */
    private Sprite[] decorationSprites;
    private Sprite playerSprite;
    private Sprite cursorSprite;
    /**
     * Best campaign score. It is persisted in the progress slots, shown on the score board and
     * passed to StringFormatter for submission.
     */
    private static int highScore = 0;
    private Container scoreBoardForm;
    private LayoutItem quitGameItem;
    private LayoutItem resumeItem;
    private LayoutItem quitConfirmItem;
    private LayoutItem exitConfirmItem;
    private LayoutItem settingsItem;
    private Container settingsMenu;
    private Container inGameSettingsMenu;
    private LayoutItem settingsBackItem;
    private LayoutItem effectsChoice;
    private LayoutItem soundChoice;
    private LayoutItem languageChoice;
    private LayoutItem hintConfirmItem;
    private LayoutItem portalItem;
    private LayoutItem submitScoreItem;
    private Container linkMenu;
    private LayoutItem buyItem;
    /**
     * Lets the settings back item skip the save when nothing changed since the settings menu
     * opened.
     */
    private boolean settingsChanged;
    private static String[] menuLabels;
    public static String[] helpLabels;
    public static String[] statusLabels;
    private static String[] levelLabels;
    public static String[] textStrings;
    private static String[] settingsLabels;
    private static String[] mapLabels;
    /**
     * Set to 0 before every game start.
     */
    private static int pendingLevel = 0;
    /**
     * Play mode shared with other classes. 2 is campaign progression, the only mode
     * onLevelComplete records. 0 is a single chosen stage or map level. 3 selects the rank result
     * menus in returnToMenu and hides restart from the pause menu.
     */
    static int gameState;
    /**
     * Incremented by every drawMenu call, including calls with no form; paintItem uses its bit 2
     * for blinking.
     */
    private static int frameCounter;
    /**
     * URL opened when the link menu's left item is chosen. The portal, score-submission and
     * demo-limit paths set it before showing linkMenu.
     */
    private String pendingMessage;
    private Container emptyForm;
    private Container loadingForm;
    private Container worldListForm;
    private Container stageListForm;
    private Container hintForm;
    private int selectedWorld;
    private int selectedStage;
    /**
     * Becomes non-zero when a campaign level completes or a save with progress is loaded. It
     * enables the continue entry and the map travel animation.
     */
    private static int hasProgress;
    /**
     * Campaign level the player is on. onLevelComplete, the typed codes and readSlot set it, and
     * the save stores it as an unsigned short.
     */
    static int currentLevel;
    /**
     * Highest level reached. Every assignment here either takes a maximum or comes from readSlot.
     * It bounds the levels the map lets the player browse.
     */
    private static int maxLevel;
    /**
     * Cumulative campaign score; it is compared with highScore after each level and reset by
     * resetRoundStats.
     */
    private static int levelScore;
    /**
     * Cleared when the map confirm item starts a level, and increased by each campaign completion.
     */
    private static int sessionScore;
    /**
     * Points of the most recent campaign level; accumulateStats adds it to statPoints.
     */
    private static int lastLevelScore;
    /**
     * Persisted with progress; this class never changes it.
     */
    static int totalPlays;
    /**
     * Campaign-wide totals of GameLevel bonus, score and moves. onLevelComplete adds to them and
     * the totals menu shows them.
     */
    private static int totalBonus;
    private static int totalScore;
    private static int totalMoves;
    /**
     * Per-round figures for the stats menu. accumulateStats sums them across retries and
     * resetStats clears them.
     */
    private static int statScore;
    private static int statMoves;
    private static int statPoints;
    private static int statBonus;
    /**
     * Set by the constructor so that the static onLevelComplete can reach saveSlot.
     */
    public static GameScreen2 instance;
    /**
     * Loading-screen marquee state: the time of the last step, the image's x within the bar, a
     * step whose sign flips at each end, and the largest x allowed.
     */
    private long lastFrameTime;
    private int scrollX;
    private int scrollSpeed;
    private int scrollLimit;
    private Image marqueeImage;
    private int marqueeWidth;
    private int marqueeHeight;
    /**
     * Splash timer base and current phase 0 to 3; tick advances the phase and onInit paints it.
     */
    private int splashStart;
    private int splashPhase;
    private Image logoImage;
    private Image borderImage;
    private Image splashImage;
    /**
     * Per-row colours for the filled and empty parts of the four-row progress bar drawn in onInit.
     */
    private static final int[] gradientTop = {12565441, 12565441, 12565441, 12565441};
    private static final int[] gradientBottom = {0, 0, 0, 0};
    /**
     * Sprite set ids that startGame releases and returnToMenu acquires again.
     */
    private static int[] spriteSets = {6, 5, 8, 7, 0, 1, 2};

    public GameScreen2() {
        // emptyForm must exist before createStartMenu sets its confirm item, and instance must be
        // set before onLevelComplete runs.
        emptyForm = new Container(0, 0);
        instance = this;
    }

    protected final void onStart() {
        // Progress is cleared first, so any progress field that readSlot does not set stays at
        // zero.
        resetRoundStats();
        loadSlot(1);
        Renderer.init(screenWidth, screenHeight);
        Renderer.resetLights();
        Navigation.reset();
    }

    // Handles typed key codes; a leading 9 followed by two BCD digits jumps to that level
    protected final boolean confirmTransition(int code, int digits) {
        // Top nibble of the packed code. For three digits, 0x912 shifted right by 8 gives 9.
        int prefix = code >>> digits * 4 - 4;
        if (prefix == 9) {
            // Keeps the digits after the prefix; the level uses the lowest two as tens and units,
            // minus one for a zero-based index. For 0x912, 0x12 gives 1*10+2-1 = 11, which is then
            // clamped to 0..levelRecords.length/58 - 1. maxLevel is raised so the map unlocks that
            // level.
            int levelDigits = code & (1 << digits * 4 - 4) - 1;
            int level = (levelDigits >> 4 & 0xF) * 10 + (levelDigits & 0xF) - 1;
            currentLevel = Util.clamp(level, 0, GameScreen.levelRecords.length / 58 - 1);
            maxLevel = Math.max(maxLevel, currentLevel);
            return true;
        }
        // Only two-digit codes reach the switch. Any two-digit code, recognised or not, returns
        // true; longer non-prefixed codes return false.
        if (digits != 2) {
            return false;
        }
        switch (code) {
            case 17:
                // Removes save data, with a beep as feedback.
                GameCanvasBase.deleteSaveData();
                GMIDlet.playBeep();
                break;
            case 34:
            case 68:
            case 69:
            case 84:
            case 85:
            case 86:
            case 112:
            case 113:
                // Forwarded to the running screen only while state is 3.
                if (state == 3) {
                    activeScreen.onEvent(code);
                }
                break;
            case 121:
                // Jumps to the final level and unlocks everything up to it.
                currentLevel = GameScreen.levelAreas.length - 1;
                maxLevel = Math.max(maxLevel, currentLevel);
                break;
            default:
                break;
        }
        return true;
    }

    protected final Container createLanguageMenu() {
        // Base language menu with flag bit 1 added, moved 5 px down.
        Container form = super.createLanguageMenu();
        form.flags |= 1;
        form.top += 5;
        return form;
    }

    /**
     * Dispatches on the identity of the chosen item, so each LayoutItem field must stay a distinct
     * object. Checks run top to bottom and the first match wins. The world list, stage list, quick
     * start and new game paths reassign item so that one selection passes through several
     * branches, ending at confirmStageItem or at the campaign start near the end.
     */
    public final void handleMenuAction(LayoutItem item, Container form) {
        if (item == null) {
            return;
        }
        if ((form.flags & 0x1000) != 0) {
            // Set locale and reload
            localeIndex = item.index;
            // Saved before reloading so that slot 0 stores the new locale. The home menu is
            // rebuilt because its labels come from the reloaded messages.
            saveSlot(0);
            reloadMessages();
            loadFont();
            setMenu(createHomeMenu());
            return;
        }
        if ((form.flags & 0x2000) != 0) {
            // Index 0 leaves settings untouched. A higher index turns state 1 on, restoring
            // savedOption when it is positive and using 1 otherwise, and lifts a negative state 2
            // to 0.
            boolean enabled = item.index > 0;
            if (enabled) {
                if (savedOption > 0) {
                    GMIDlet.setState(1, savedOption);
                } else {
                    GMIDlet.setState(1, 1);
                }
                if (GMIDlet.getState(2) < 0) {
                    GMIDlet.setState(2, 0);
                }
            }
            return;
        }
        if (item == portalItem) {
            // The portal URL is kept for the link menu's left item, handled a few checks below.
            pendingMessage = portalUrl;
            linkMenu = createAltNavMenu(confirmStageItem, super.startMenu, messages[26]);
            setMenu(linkMenu);
            return;
        }
        if (item == submitScoreItem) {
            // Slot 0 is written only while the first-key flag is set; writeSlot clears that flag,
            // so later submissions skip this save.
            if (GameCanvasBase.firstKeyPressed) {
                saveSlot(0);
            }
            int score = highScore;
            String langCode = langCodes[localeIndex];
            // StringFormatter reads these statics inside format, so they are set before the call
            // that builds the submission URL from highScore and the language code.
            StringFormatter.communityUrl = communityUrl;
            StringFormatter.startTime = startTime;
            StringFormatter.firstKeyTime = firstKeyTime;
            StringFormatter.keySeed = keySeed;
            pendingMessage = StringFormatter.format(score, langCode);
            linkMenu = createAltNavMenu(confirmStageItem, super.startMenu, messages[56]);
            setMenu(linkMenu);
            return;
        }
        if (form == linkMenu && item == linkMenu.leftItem) {
            // Opens whichever URL the most recent link-producing path stored.
            GameCanvasBase.openUrl(pendingMessage);
            return;
        }
        if (item == resumeItem) {
            resumeGame();
            return;
        }
        if (item == aboutItem) {
            // About returns to the menu it came from: the pause link when opened from pause,
            // otherwise the start-menu link.
            createAboutMenu(form != super.pauseMenu ? startMenuLink : pauseMenuLink);
            return;
        }
        if (item == helpItem) {
            setMenu(helpMenu);
            return;
        }
        if (item == helpBackItem) {
            // A non-null activeScreen means a game is paused, so help returns to the pause menu.
            setMenu(activeScreen != null ? super.pauseMenu : super.startMenu);
            return;
        }
        if (item == firstHelpItem) {
            // Each help entry opens page 0 or 1 through createSelectMenu, with helpLink leading
            // back to the help menu.
            createSelectMenu(helpLink, 0);
            return;
        }
        if (item == secondHelpItem) {
            createSelectMenu(helpLink, 1);
            return;
        }
        if (item == exitItem) {
            // Exit and in-game quit both ask first through a confirmation menu, whose confirm item
            // is handled just below.
            setMenu(createNavMenu(exitConfirmItem, super.startMenu, messages[34]));
            return;
        }
        if (item == exitConfirmItem) {
            GameCanvasBase.finishGame();
            return;
        }
        if (item == quitGameItem) {
            setMenu(createNavMenu(quitConfirmItem, super.pauseMenu, messages[11]));
            return;
        }
        if (item == quitConfirmItem) {
            // Result code 3 is stored first because returnToMenu picks its follow-up menu from
            // GameScreen.resultCode.
            GameScreen.resultCode = 3;
            if (activeScreen != null) {
                returnToMenu();
            }
            return;
        }
        if (item == settingsItem) {
            // The choices are synced from the live states before display and settingsChanged is
            // cleared, so back saves only edits made during this visit. The in-game variant has no
            // language choice.
            if (languageChoice != null) {
                languageChoice.setSelected(localeIndex);
            }
            soundChoice.setSelected(GMIDlet.getState(1));
            effectsChoice.setSelected(GMIDlet.getState(2));
            settingsChanged = false;
            if (activeScreen == null) {
                setMenu(settingsMenu);
                return;
            }
            setMenu(inGameSettingsMenu);
            return;
        }
        if (item == soundChoice) {
            settingsChanged = true;
            GMIDlet.setState(1, soundChoice.getSelected());
            return;
        }
        if (item == effectsChoice) {
            settingsChanged = true;
            GMIDlet.setState(2, effectsChoice.getSelected());
            return;
        }
        if (item == languageChoice) {
            settingsChanged = true;
            // A locale change takes effect at once, reloading messages and font while the menu
            // stays open.
            localeIndex = (byte) languageChoice.getSelected();
            reloadMessages();
            loadFont();
            return;
        }
        if (item == null) {
            settingsChanged = true;
            GMIDlet.setState(5, ((LayoutItem) null).getSelected());
            return;
        }
        if (item == settingsBackItem) {
            // Slot 0 is written only when a setting changed; the language choice's offsetY is
            // reset to 0 before leaving.
            if (settingsChanged) {
                saveSlot(0);
            }
            if (languageChoice != null) {
                languageChoice.offsetY = 0;
            }
            if (activeScreen == null) {
                setMenu(super.startMenu);
                return;
            }
            setMenu(super.pauseMenu);
            return;
        }
        if (item == highScoreItem) {
            // The submit action appears only once a high score exists. Without a community URL,
            // submitScoreItem is null and no submit action appears.
            scoreBoardForm.confirmItem = highScore > 0 ? submitScoreItem : null;
            setMenu(scoreBoardForm);
            return;
        }
        if (item == restartItem) {
            startGame();
            return;
        }
        if (item == playItem) {
            // The mode menu is rebuilt each time, so continue tracks the current progress.
            pendingLevel = 0;
            buildModeMenu();
            setMenu(modeMenu);
            return;
        }
        if (form == worldListForm) {
            // Back on the world list does nothing here. Any other entry records its index and is
            // then treated as the confirm item, unless that index is -1.
            if (item == worldListForm.backItem) {
                return;
            }
            this.selectedWorld = item.index;
            if (this.selectedWorld == -1) {
                return;
            }
            item = worldListForm.confirmItem;
        }
        if (item == confirmWorldItem) {
            // Stage entries are labelled world-stage, both one-based: world index 1 with three
            // stages gives 2-1, 2-2 and 2-3. Each entry's index holds the zero-based stage.
            int stageCount = GameScreen.levelAreas[selectedWorld].length;
            stageListForm.items.removeAllElements();
            String worldLabel = String.valueOf(selectedWorld + 1);
            for (int i = 0; i < stageCount; i++) {
                String stageLabel = String.valueOf(i + 1);
                LayoutItem stageEntry;
                (stageEntry = GameCanvasBase.createLabelItem(worldLabel + "-" + stageLabel)).index = (byte) i;
                stageListForm.items.addElement(stageEntry);
            }
            stageListForm.layout();
            setMenu(stageListForm);
            return;
        }
        // mapItem and hintConfirmItem skip this whole block and open the map in browse mode at the
        // end of the method.
        if (item != mapItem && item != hintConfirmItem) {
            if (item == null) {
                gameState = 1;
                fillWorldList();
                setMenu(worldListForm);
            }
            if (form == stageListForm) {
                // Same pattern as the world list: a chosen stage entry becomes the stage confirm
                // item.
                if (item == stageListForm.backItem) {
                    return;
                }
                selectedStage = item.index;
                if (selectedStage == -1) {
                    return;
                }
                item = stageListForm.confirmItem;
            }
            if (item == confirmStageItem) {
                // Mode 0 plays the chosen stage without campaign bookkeeping, since
                // onLevelComplete only records mode 2.
                pendingLevel = 0;
                gameState = 0;
                GameScreen.levelIndex = this.selectedWorld;
                GameScreen.stageIndex = selectedStage;
                startGame();
                return;
            }
            if (item == quickStartItem) {
                // Quick start, and new game when no continue entry is offered, skip the overwrite
                // question.
                item = overwriteConfirmItem;
            }
            if (item == this.newGameItem && !modeMenu.items.contains(continueItem)) {
                item = overwriteConfirmItem;
            }
            if (item == overwriteConfirmItem) {
                // Overwriting clears progress and rebuilds the mode menu, which drops continue. It
                // then carries on as a new-game confirmation into the campaign start below.
                resetRoundStats();
                buildModeMenu();
                item = confirmNewGameItem;
            }
            if (item != confirmNewGameItem && item != continueItem) {
                if (item == this.newGameItem) {
                    // When saved progress exists, new game asks before anything is erased.
                    setMenu(createNavMenu(overwriteConfirmItem, modeMenu, messages[40]));
                    return;
                }
                if (item == retryItem) {
                    startGame();
                    return;
                }
                if (item == quitItem) {
                    setMenu(super.startMenu);
                    return;
                }
                // Acts only in browse mode. Demo mode refuses levels past index 2; otherwise the
                // map's levelIndex starts in mode 0 with sessionScore cleared.
                if (item == mapConfirmItem && !centeredScroll) {
                    if (demoMode && currentLevel > 2) {
                        showDemoLimit();
                        return;
                    }
                    pendingLevel = 0;
                    gameState = 0;
                    GameScreen.levelIndex = levelIndex;
                    GameScreen.stageIndex = 0;
                    sessionScore = 0;
                    startGame();
                    return;
                }
                if (item == mapBackItem) {
                    setMenu(modeMenu);
                    return;
                }
                if (item == levelClearNextItem) {
                    // The finished round is added to the stats before they are shown.
                    accumulateStats();
                    setMenu(statsMenu);
                    return;
                }
                if (item == statsNextItem) {
                    // After a mode 0 game, the stats lead back to the mode menu. In the campaign
                    // they are cleared and, while levels remain, the map travels from the finished
                    // level to currentLevel; otherwise the stats menu stays shown.
                    if (gameState == 0) {
                        setMenu(modeMenu);
                        return;
                    }
                    resetStats();
                    if (currentLevel < GameScreen.levelAreas.length) {
                        setLevelView(currentLevel - 1, currentLevel, true);
                        setMenu(levelScreen);
                    }
                    return;
                }
                if (item == failedRetryItem) {
                    // A failed attempt's figures still count toward the stats shown after the
                    // eventual clear.
                    accumulateStats();
                    startGame();
                    return;
                }
                if (item != firstRankOkItem && item != rankOkItem && item != noRankOkItem) {
                    if (item == trophyOkItem) {
                        // trophyViews counts each confirmation, and pendingReward chooses the next
                        // step.
                        trophyViews++;
                        if (pendingReward == -1) {
                            startGame();
                            return;
                        }
                        if (pendingReward == 0) {
                            setMenu(firstTrophyMenu);
                            return;
                        }
                        setMenu(trophyRankMenu);
                        return;
                    }
                    if (item != firstTrophyOkItem && item != trophyRankOkItem) {
                        // Finishing moves through the totals menu to the start menu. Unmatched
                        // items do nothing, and both trophy follow-ups return to the mode menu.
                        if (item == finishNextItem) {
                            setMenu(totalsMenu);
                            return;
                        }
                        if (item == totalsDoneItem) {
                            setMenu(super.startMenu);
                            return;
                        }
                        return;
                    }
                    setMenu(modeMenu);
                    return;
                }
                // All three rank confirmations show the trophy menu, loading its image and sprite
                // on first use only.
                if (trophyImage == null) {
                    trophyImage = GMIDlet.images[15];
                }
                if (trophySprite == null) {
                    trophySprite = new Sprite(9);
                }
                setMenu(trophyMenu);
                return;
            }
            // Reached by confirmNewGameItem or continueItem; demo mode stops at level index 3 and
            // above.
            if (demoMode && currentLevel > 2) {
                showDemoLimit();
                return;
            }
            resetStats();
            // Lives are refilled and round stats cleared before either the map or the game starts.
            GameLevel.lives = GameLevel.LIVES;
            if (hasProgress != 0 && currentLevel > 0) {
                // Travel on the map from the last finished level to the next one
                setLevelView(currentLevel - 1, currentLevel, true);
                setMenu(levelScreen);
                return;
            }
            // With no progress, or at level 0, the campaign starts directly in mode 2 at
            // currentLevel.
            pendingLevel = 0;
            gameState = 2;
            GameScreen.levelIndex = currentLevel;
            GameScreen.stageIndex = 0;
            startGame();
            return;
        }
        // Map browse. The clamp's upper bound is the level count, which setLevelView then caps to
        // the last level. Travel is off, so the player picks any unlocked level.
        gameState = 0;
        GameLevel.lives = GameLevel.LIVES;
        int level = Util.clamp(GameScreen.levelIndex, 0, GameScreen.levelAreas.length);
        setLevelView(level, level, false);
        setMenu(levelScreen);
    }

    /**
     * Draws one item of a form, adding value columns for the stats and totals menus.
     */
    protected final void paintItem(Container form, LayoutItem item, int anchor) {
        Graphics g = GMIDlet.graphics;
        // Blinking applies to the selected item of forms with bit 0x20. In forms with bit 0x1000,
        // the item is skipped while bit 2 of frameCounter is clear, so it hides for four frames
        // and shows for four.
        boolean blinking = (form.flags & 0x20) != 0 && form.selectedItem == item;
        if ((form.flags & 0x1000) != 0) {
            if (blinking && (frameCounter & 4) == 0) {
                return;
            }
            item.paint(g, anchor);
            return;
        }
        // The row's label is drawn first, then a value chosen by item.tag, right-aligned 32 px
        // from the right edge (TOP|RIGHT). The values are the one-based level, the bonus, a
        // score-moves pair, the points and levelScore.
        if (form == statsMenu) {
            item.paint(g, anchor);
            switch (item.tag) {
                case 0:
                    FontRenderer.drawString(item.fontId, Integer.toString(GameScreen.levelIndex + 1), screenWidth - 32, item.offsetY, 24);
                    return;
                case 1:
                    FontRenderer.drawString(item.fontId, Integer.toString(statBonus), screenWidth - 32, item.offsetY, 24);
                    return;
                case 2:
                    FontRenderer.drawString(item.fontId, Integer.toString(statScore) + "-" + Integer.toString(statMoves), screenWidth - 32, item.offsetY, 24);
                    return;
                case 3:
                    FontRenderer.drawString(item.fontId, Integer.toString(statPoints), screenWidth - 32, item.offsetY, 24);
                    return;
                case 4:
                    FontRenderer.drawString(item.fontId, Integer.toString(levelScore), screenWidth - 32, item.offsetY, 24);
                    break;
                default:
                    break;
            }
            return;
        }
        if (form == totalsMenu) {
            item.paint(g, anchor);
            // Same layout for the campaign totals: bonus, a score-moves pair and levelScore.
            switch (item.tag) {
                case 0:
                    FontRenderer.drawString(item.fontId, Integer.toString(totalBonus), screenWidth - 32, item.offsetY, 24);
                    return;
                case 1:
                    FontRenderer.drawString(item.fontId, Integer.toString(totalScore) + "-" + Integer.toString(totalMoves), screenWidth - 32, item.offsetY, 24);
                    return;
                case 2:
                    FontRenderer.drawString(item.fontId, Integer.toString(levelScore), screenWidth - 32, item.offsetY, 24);
                    break;
                default:
                    break;
            }
            return;
        }
        item.paint(g, anchor);
    }

    // Draws the scroll arrows at the right edge of a form
    public static void paintFrameEdges(Container form, boolean down, boolean up, boolean left, boolean right) {
        // Nothing is drawn when all four flags are false; left and right count only toward this
        // early return.
        if (!down && !up && !left && !right) {
            return;
        }
        Image sprite = GMIDlet.images[0];
        // Image 0 is a strip of four equal frames; frame 2 is drawn for up and frame 3 for down.
        int fw = sprite.getWidth() / 4;
        int fh = sprite.getHeight();
        Graphics g = GMIDlet.graphics;
        // x is the right edge of the centred form. A 160 px form on a 176 px screen gives 88 + 80
        // = 168, so each arrow's right side lands at 167.
        int x = screenWidth / 2 + form.width / 2;
        int y = form.top;
        if (up) {
            Util.drawRegionOn(g, sprite, fw * 2, 0, fw, fh, x - 1, y, Graphics.TOP | Graphics.RIGHT);
        }
        if (down) {
            Util.drawRegionOn(g, sprite, fw * 3, 0, fw, fh, x - 1, form.height + form.top - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Clears campaign progress and totals but keeps highScore, maxLevel and totalPlays, so a new
     * campaign keeps the record and the unlocked map levels.
     */
    private static void resetRoundStats() {
        currentLevel = 0;
        levelScore = 0;
        hasProgress = 0;
        totalBonus = 0;
        totalScore = 0;
        totalMoves = 0;
    }

    private void buildModeMenu() {
        // Continue is offered only when progress exists and a level is still left; the map entry
        // is hidden in demo mode.
        modeMenu.items.removeAllElements();
        if (hasProgress != 0 && currentLevel < GameScreen.levelAreas.length) {
            modeMenu.addItem(continueItem);
        }
        modeMenu.addItem(newGameItem);
        if (!demoMode) {
            modeMenu.addItem(mapItem);
        }
        modeMenu.layout();
    }

    public final void fillPauseMenu() {
        // Rebuilt from scratch on each call; restart is left out in mode 3.
        super.pauseMenu.items.removeAllElements();
        super.pauseMenu.addItem(resumeItem);
        if (gameState != 3) {
            super.pauseMenu.addItem(restartItem);
        }
        super.pauseMenu.addItem(settingsItem);
        super.pauseMenu.addItem(helpItem);
        super.pauseMenu.addItem(quitGameItem);
    }

    /**
     * Label-style row in font 1, switching to font 2 when focused, with index 1.
     */
    private static LayoutItem createStatRow(String text) {
        LayoutItem item;
        (item = new LayoutItem(1, text)).fontId = 1;
        item.focusFontId = 2;
        item.index = 1;
        return item;
    }

    /**
     * Builds every menu and item that the handlers compare against, returning the start menu last.
     * It reads messages, menuLabels, mapLabels, levelLabels, textStrings and settingsLabels by
     * index, so those tables must already be loaded.
     */
    protected final Container createStartMenu() {
        Container menu = GameCanvasBase.createOptionMenu();
        menu.flags |= 0x201;
        playItem = GameCanvasBase.createOptionItem(42, messages);
        highScoreItem = GameCanvasBase.createOptionItem(33, messages);
        settingsItem = GameCanvasBase.createOptionItem(18, messages);
        helpItem = GameCanvasBase.createOptionItem(2, messages);
        aboutItem = GameCanvasBase.createOptionItem(3, messages);
        exitItem = GameCanvasBase.createOptionItem(1, messages);
        // Back on the start menu acts like exit, which asks for confirmation.
        menu.backItem = exitItem;
        menu.addItem(playItem);
        menu.addItem(highScoreItem);
        if (portalUrl != null) {
            portalItem = GameCanvasBase.createOptionItem(25, messages);
            menu.addItem(portalItem);
        }
        if (communityUrl != null) {
            // Created only when a community URL is known, and never placed in the start menu;
            // handleMenuAction attaches it to the score board.
            submitScoreItem = GameCanvasBase.createOptionItem(55, menuLabels);
        }
        menu.addItem(settingsItem);
        menu.addItem(helpItem);
        menu.addItem(aboutItem);
        soundChoice = new LayoutItem(0, new int[]{8, 61, 62, 63}, null);
        soundChoice.labelId = 59;
        soundChoice.fontId = 1;
        soundChoice.focusFontId = 2;
        effectsChoice = new LayoutItem(0, new int[]{7}, null);
        effectsChoice.labelId = 22;
        effectsChoice.fontId = 1;
        effectsChoice.focusFontId = 2;
        // The language choice exists only with more than one language, which is why code touching
        // languageChoice checks it for null.
        if (langCount > 1) {
            int[] languageOptions = new int[langCount];
            for (int i = 0; i < langCount; i++) {
                languageOptions[i] = 0;
            }
            languageChoice = new LayoutItem(0, languageOptions, null);
            languageChoice.labelId = 19;
            languageChoice.fontId = 1;
            languageChoice.focusFontId = 2;
        }
        resumeItem = GameCanvasBase.createOptionItem(14, messages);
        restartItem = GameCanvasBase.createOptionItem(36, messages);
        quitGameItem = GameCanvasBase.createOptionItem(4, messages);
        // Both confirmations take the start menu as their form. startMenuLink, helpLink,
        // pauseMenuLink and modeMenuLink each take the form they lead back to.
        quitConfirmItem = new LayoutItem(0, 9, menu);
        exitConfirmItem = new LayoutItem(0, 9, menu);
        startMenuLink = new LayoutItem(3, 5, menu);
        // The pause menu starts empty; fillPauseMenu fills it.
        super.pauseMenu = GameCanvasBase.createOptionMenu();
        super.pauseMenu.flags |= 0x201;
        super.pauseMenu.layout();
        Container help = GameCanvasBase.createOptionMenu();
        help.flags |= 1;
        helpBackItem = GameCanvasBase.createOptionItem(5, messages);
        help.backItem = helpBackItem;
        firstHelpItem = GameCanvasBase.createLabelItem(mapLabels[0]);
        // readHeader rebuilds both help entries when the text tables reload.
        secondHelpItem = GameCanvasBase.createChoice(2, mapLabels);
        help.addItem(firstHelpItem);
        help.addItem(secondHelpItem);
        help.layout();
        helpLink = new LayoutItem(3, 5, help);
        helpMenu = help;
        pauseMenuLink = new LayoutItem(3, 5, super.pauseMenu);
        mapItem = GameCanvasBase.createOptionItem(27, messages);
        quickStartItem = GameCanvasBase.createOptionItem(31, messages);
        modeMenu = GameCanvasBase.createOptionMenu();
        modeMenu.flags |= 0x201;
        modeMenu.backItem = startMenuLink;
        modeMenu.owner = this;
        modeMenuLink = new LayoutItem(3, 5, modeMenu);
        continueItem = GameCanvasBase.createChoice(2, levelLabels);
        newGameItem = GameCanvasBase.createOptionItem(1, levelLabels);
        overwriteConfirmItem = GameCanvasBase.createOptionItem(9, messages);
        mapConfirmItem = GameCanvasBase.createOptionItem(32, messages);
        mapBackItem = GameCanvasBase.createOptionItem(5, messages);
        levelScreen = GameCanvasBase.createOptionMenu();
        levelScreen.flags |= 0x201;
        levelScreen.confirmItem = mapConfirmItem;
        levelScreen.backItem = mapBackItem;
        // Map sprites: the player and the travel cursor, three decorations indexed by decoration
        // type, and four markers indexed by level icon.
        playerSprite = new Sprite(4);
        playerSprite.setAnimation(0);
        cursorSprite = new Sprite(3);
        cursorSprite.setAnimation(0);
        decorationSprites = new Sprite[3];
        decorationSprites[0] = new Sprite(0);
        decorationSprites[1] = new Sprite(1);
        decorationSprites[2] = new Sprite(2);
        levelMarkers = new Sprite[4];
        levelMarkers[0] = new Sprite(5);
        levelMarkers[1] = new Sprite(6);
        levelMarkers[2] = new Sprite(7);
        levelMarkers[3] = new Sprite(8);
        scoreBoardForm = GameCanvasBase.createOptionMenu();
        scoreBoardForm.flags |= 1;
        scoreBoardForm.backItem = startMenuLink;
        scoreBoardForm.confirmItem = null;
        scoreBoardForm.owner = this;
        scoreBoardForm.layout();
        // These three confirm items share a label but are separate objects, so handleMenuAction
        // can tell world, stage and new-game confirmations apart.
        confirmWorldItem = GameCanvasBase.createOptionItem(32, messages);
        confirmStageItem = GameCanvasBase.createOptionItem(32, messages);
        confirmNewGameItem = GameCanvasBase.createOptionItem(32, messages);
        // Both settings menus hold the same sound and language items, so a change made in one
        // shows in the other.
        settingsMenu = createSettingsMenu(false);
        inGameSettingsMenu = createSettingsMenu(true);
        loadingForm = new Container(screenWidth, screenHeight);
        loadingForm.owner = this;
        worldListForm = GameCanvasBase.createOptionMenu();
        worldListForm.flags |= 1;
        worldListForm.backItem = modeMenuLink;
        worldListForm.confirmItem = confirmWorldItem;
        worldListForm.owner = this;
        stageListForm = GameCanvasBase.createOptionMenu();
        stageListForm.flags |= 1;
        stageListForm.backItem = modeMenuLink;
        stageListForm.confirmItem = confirmStageItem;
        stageListForm.owner = this;
        hintConfirmItem = GameCanvasBase.createOptionItem(32, messages);
        hintForm = GameCanvasBase.createOptionMenu();
        // Plain assignment replaces the option-menu flags instead of adding to them, unlike most
        // forms here.
        hintForm.flags = 9;
        hintForm.confirmItem = hintConfirmItem;
        hintForm.layout();
        gameOverMenu = GameCanvasBase.createOptionMenu();
        gameOverMenu.flags = 9;
        gameOverMenu.addItem(2, levelLabels[3]);
        retryItem = GameCanvasBase.createOptionItem(9, messages);
        quitItem = GameCanvasBase.createOptionItem(10, messages);
        gameOverMenu.confirmItem = retryItem;
        gameOverMenu.backItem = quitItem;
        gameOverMenu.owner = this;
        // The empty form's confirm item goes back to the start menu.
        emptyForm.confirmItem = startMenuLink;
        failedMenu = GameCanvasBase.createOptionMenu();
        failedRetryItem = GameCanvasBase.createOptionItem(32, messages);
        failedMenu.confirmItem = failedRetryItem;
        levelClearMenu = GameCanvasBase.createOptionMenu();
        levelClearNextItem = GameCanvasBase.createOptionItem(32, messages);
        levelClearMenu.confirmItem = levelClearNextItem;
        statsMenu = GameCanvasBase.createOptionMenu();
        statsMenu.insetX = 16;
        statsMenu.top = 20;
        statsMenu.insetY = 20;
        statsNextItem = GameCanvasBase.createOptionItem(32, messages);
        statsMenu.confirmItem = statsNextItem;
        statsMenu.addItem(createStatRow(textStrings[13] + ":"));
        statsMenu.addItem(createStatRow(textStrings[5] + ":"));
        statsMenu.addItem(createStatRow(textStrings[7] + ":"));
        statsMenu.addItem(createStatRow(messages[35] + ":"));
        statsMenu.addItem(createStatRow(messages[39] + ":"));
        // The height fits one font-2 line per row plus 4 px; five rows at an advance of 12 give 64
        // px.
        statsMenu.height = statsMenu.items.size() * FontRenderer.getAdvance(2) + 4;
        statsMenu.layout();
        finishMenu = GameCanvasBase.createOptionMenu();
        finishNextItem = GameCanvasBase.createOptionItem(32, messages);
        finishMenu.confirmItem = finishNextItem;
        totalsMenu = GameCanvasBase.createOptionMenu();
        totalsMenu.insetX = 16;
        totalsDoneItem = GameCanvasBase.createOptionItem(32, messages);
        totalsMenu.confirmItem = totalsDoneItem;
        totalsMenu.insetY = 20;
        totalsMenu.owner = this;
        totalsMenu.addItem(createStatRow(textStrings[5] + ":"));
        totalsMenu.addItem(createStatRow(textStrings[7] + ":"));
        totalsMenu.addItem(createStatRow(messages[67] + ":"));
        totalsMenu.layout();
        // readHeader also rebuilds these when the text tables reload.
        customGameMenu = createCustomGameMenu();
        createRewardMenus();
        // Laid out only after all items are in place.
        menu.layout();
        return menu;
    }

    /**
     * Label and choice pairs with the start item at the bottom. Demo mode limits the first two
     * choices to a single option. The time choice begins with messages[10] and then offers one to
     * five minutes. The form sits 5 px higher, and onMenuPaint gives it 10 px more panel height.
     */
    private Container createCustomGameMenu() {
        Container form = GameCanvasBase.createOptionMenu();
        form.flags |= 0x201;
        customStartItem = GameCanvasBase.createOptionItem(32, messages);
        customBackItem = GameCanvasBase.createOptionItem(5, messages);
        form.confirmItem = customStartItem;
        form.backItem = customBackItem;
        form.top -= 5;
        form.addItem(new LayoutItem(1, settingsLabels[0]));
        String[] firstOptions;
        if (demoMode) {
            firstOptions = new String[]{"1"};
        } else {
            firstOptions = new String[]{"1", "2", "3"};
        }
        LayoutItem firstChoice;
        (firstChoice = new LayoutItem(0, null, firstOptions)).fontId = 1;
        firstChoice.focusFontId = 2;
        form.addItem(firstChoice);
        firstChoice.tag = 0;
        LayoutItem secondLabel;
        (secondLabel = new LayoutItem(1, settingsLabels[2])).offsetY = 10;
        form.addItem(secondLabel);
        String[] secondOptions;
        if (demoMode) {
            secondOptions = new String[]{"1"};
        } else {
            secondOptions = new String[]{"1", "2", "3"};
        }
        LayoutItem secondChoice;
        (secondChoice = new LayoutItem(0, null, secondOptions)).fontId = 1;
        secondChoice.focusFontId = 2;
        form.addItem(secondChoice);
        secondChoice.tag = 0;
        LayoutItem thirdLabel;
        (thirdLabel = new LayoutItem(1, settingsLabels[3])).offsetY = 10;
        form.addItem(thirdLabel);
        LayoutItem thirdChoice;
        (thirdChoice = new LayoutItem(0, null, new String[]{settingsLabels[4], settingsLabels[5], settingsLabels[6]})).fontId = 1;
        thirdChoice.focusFontId = 2;
        form.addItem(thirdChoice);
        thirdChoice.tag = 0;
        LayoutItem timeLabel;
        (timeLabel = new LayoutItem(1, settingsLabels[1])).offsetY = 10;
        form.addItem(timeLabel);
        LayoutItem timeChoice;
        (timeChoice = new LayoutItem(0, null, new String[]{messages[10], "1:00", "2:00", "3:00", "4:00", "5:00"})).fontId = 1;
        timeChoice.focusFontId = 2;
        form.addItem(timeChoice);
        timeChoice.tag = 0;
        customStartItem.offsetY = 10;
        form.addItem(customStartItem);
        form.layout();
        return form;
    }

    /**
     * Six confirm-only result menus. Calling this again replaces every menu and OK item together,
     * so handleMenuAction compares against the new objects. trophyMenu comes from createInfoMenu
     * instead of createOptionMenu.
     */
    private void createRewardMenus() {
        firstRankMenu = GameCanvasBase.createOptionMenu();
        firstRankOkItem = GameCanvasBase.createOptionItem(32, messages);
        firstRankMenu.confirmItem = firstRankOkItem;
        rankMenu = GameCanvasBase.createOptionMenu();
        rankOkItem = GameCanvasBase.createOptionItem(32, messages);
        rankMenu.confirmItem = rankOkItem;
        noRankMenu = GameCanvasBase.createOptionMenu();
        noRankOkItem = GameCanvasBase.createOptionItem(32, messages);
        noRankMenu.confirmItem = noRankOkItem;
        trophyMenu = GameCanvasBase.createInfoMenu();
        trophyOkItem = GameCanvasBase.createOptionItem(32, messages);
        trophyMenu.confirmItem = trophyOkItem;
        firstTrophyMenu = GameCanvasBase.createOptionMenu();
        firstTrophyOkItem = GameCanvasBase.createOptionItem(32, messages);
        firstTrophyMenu.confirmItem = firstTrophyOkItem;
        trophyRankMenu = GameCanvasBase.createOptionMenu();
        trophyRankOkItem = GameCanvasBase.createOptionItem(32, messages);
        trophyRankMenu.confirmItem = trophyRankOkItem;
    }

    /**
     * Sound is always present. The language choice appears only in the out-of-game variant with
     * more than one language, which also sets bit 0x40. The back item is created once and shared
     * by both variants.
     */
    private Container createSettingsMenu(boolean inGame) {
        Container form = GameCanvasBase.createOptionMenu();
        form.flags |= 0x10001;
        form.addItem(soundChoice);
        if (!inGame && langCount > 1) {
            form.addItem(languageChoice);
            form.flags |= 0x40;
        }
        if (settingsBackItem == null) {
            settingsBackItem = new LayoutItem(0, 5);
        }
        form.backItem = settingsBackItem;
        form.owner = this;
        form.layout();
        return form;
    }

    /**
     * Slot 0 holds settings and slots 1 to 3 the same progress record; the read order must match
     * writeSlot exactly. A null stream leaves every field as it was.
     */
    protected final void readSlot(int slot, DataInputStream stream) {
        try {
            if (stream == null) {
                return;
            }
            switch (slot) {
                case 0:
                    stream.readFully(GMIDlet.states);
                    localeIndex = stream.readByte();
                    startTime = stream.readLong();
                    firstKeyTime = stream.readInt();
                    keySeed = stream.readInt();
                    return;
                case 1:
                case 2:
                case 3:
                    // Written with writeShort and read back unsigned, so the level round-trips
                    // within 0..65535.
                    currentLevel = stream.readUnsignedShort();
                    levelScore = stream.readInt();
                    maxLevel = stream.readInt();
                    hasProgress = stream.readInt();
                    highScore = stream.readInt();
                    totalPlays = stream.readInt();
                    totalBonus = stream.readInt();
                    totalScore = stream.readInt();
                    totalMoves = stream.readInt();
                    break;
                default:
                    break;
            }
        } catch (Throwable thrown) {
            // Checked stream errors leave as unchecked exceptions through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Mirror of readSlot; the field order here defines the save format.
     */
    protected final void writeSlot(int slot, DataOutputStream stream) {
        try {
            switch (slot) {
                case 0:
                    stream.write(GMIDlet.states);
                    stream.writeByte(localeIndex);
                    // Writing the settings clears the first-key flag that the score-submission
                    // path checks.
                    GameCanvasBase.firstKeyPressed = false;
                    stream.writeLong(startTime);
                    stream.writeInt(firstKeyTime);
                    stream.writeInt(keySeed);
                    return;
                case 1:
                case 2:
                case 3:
                    stream.writeShort(currentLevel);
                    stream.writeInt(levelScore);
                    stream.writeInt(maxLevel);
                    stream.writeInt(hasProgress);
                    stream.writeInt(highScore);
                    stream.writeInt(totalPlays);
                    stream.writeInt(totalBonus);
                    stream.writeInt(totalScore);
                    stream.writeInt(totalMoves);
                    break;
                default:
                    break;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The seven tables are read in this fixed order from one stream, and the items built from them
     * are then recreated. The null checks let this run before createStartMenu has built those
     * menus. Clearing linkMenu means the form == linkMenu check matches no old link menu.
     */
    protected final void readHeader(DataInputStream stream) {
        menuLabels = GameCanvasBase.readMessages(menuLabels, stream);
        helpLabels = GameCanvasBase.readMessages(helpLabels, stream);
        statusLabels = GameCanvasBase.readMessages(statusLabels, stream);
        levelLabels = GameCanvasBase.readMessages(levelLabels, stream);
        textStrings = GameCanvasBase.readMessages(textStrings, stream);
        settingsLabels = GameCanvasBase.readMessages(settingsLabels, stream);
        mapLabels = GameCanvasBase.readMessages(mapLabels, stream);
        // The mode menu picks up the new continue item on its next buildModeMenu.
        continueItem = GameCanvasBase.createChoice(2, levelLabels);
        customGameMenu = createCustomGameMenu();
        createRewardMenus();
        if (statsMenu != null) {
            statsMenu.items.removeAllElements();
            statsMenu.addItem(createStatRow(textStrings[13] + ":"));
            statsMenu.addItem(createStatRow(textStrings[5] + ":"));
            statsMenu.addItem(createStatRow(textStrings[7] + ":"));
            statsMenu.addItem(createStatRow(messages[35] + ":"));
            statsMenu.addItem(createStatRow(messages[39] + ":"));
            statsMenu.layout();
        }
        if (totalsMenu != null) {
            totalsMenu.items.removeAllElements();
            totalsMenu.addItem(createStatRow(textStrings[5] + ":"));
            totalsMenu.addItem(createStatRow(textStrings[7] + ":"));
            totalsMenu.addItem(createStatRow(messages[67] + ":"));
            totalsMenu.layout();
        }
        if (gameOverMenu != null) {
            gameOverMenu.items.removeAllElements();
            gameOverMenu.addItem(2, levelLabels[3]);
            gameOverMenu.layout();
        }
        if (helpMenu != null) {
            helpMenu.items.removeAllElements();
            firstHelpItem = GameCanvasBase.createLabelItem(mapLabels[0]);
            secondHelpItem = GameCanvasBase.createChoice(2, mapLabels);
            helpMenu.addItem(firstHelpItem);
            helpMenu.addItem(secondHelpItem);
            helpMenu.layout();
        }
        linkMenu = null;
    }

    protected final void readExtra(DataInputStream stream) {
        // Level data follows the header in the same stream.
        GameScreen.loadLevelData(stream);
    }

    /**
     * Paints the backdrop and panel behind forms whose flags include any of the bits 0x38; other
     * forms get nothing here.
     */
    protected final void onMenuPaint(Container form) {
        int offsetY = 0;
        int extraHeight = 0;
        boolean framed = true;
        if ((form.flags & 0x38) != 0) {
            // The running game is updated and drawn first, so the menu panel overlays it.
            if (activeScreen != null) {
                activeScreen.onUpdate();
                activeScreen.renderWorld();
            }
            // Game over, rank and trophy-rank forms fill the background. Rank and trophy-rank are
            // unframed; game over is framed 10 px higher with 25 px less height (-60 + 35).
            if (form != gameOverMenu && form != rankMenu && form != trophyRankMenu) {
                // Level clear, failed, first rank, first trophy, finish, totals and no-rank forms
                // are drawn unframed on a filled background.
                if (form != levelClearMenu && form != failedMenu && form != firstRankMenu && form != firstTrophyMenu && form != finishMenu && form != totalsMenu) {
                    if (form == noRankMenu) {
                        fillBackground();
                        framed = false;
                    } else {
                        // Other forms clear the screen and are framed, with 25 px extra height for
                        // the trophy menu and 10 px for the custom game menu.
                        if (form == trophyMenu) {
                            extraHeight += 25;
                        } else if (form == customGameMenu) {
                            extraHeight += 10;
                        }
                        clearScreen();
                    }
                } else {
                    fillBackground();
                    framed = false;
                }
            } else {
                fillBackground();
                if (form != trophyRankMenu && form != rankMenu) {
                    extraHeight = -60;
                    offsetY -= 10;
                    extraHeight += 35;
                } else {
                    framed = false;
                }
            }
            if (framed) {
                // For example, top 40, frameHeight 100 and width 150 on a 176 px screen give a
                // panel at x 12, y 38, 152 by 102 px.
                int panelY = form.top - 2 + offsetY;
                int panelHeight = form.frameHeight + 2 + extraHeight;
                int panelWidth = form.width + 2;
                int panelX = (screenWidth - panelWidth) / 2;
                int formFlags = form.flags;
                // Forms with bits 0x18 use frame image 6 and skip the header images.
                if ((formFlags & 0x18) != 0) {
                    GameScreen.drawFrame9(GMIDlet.images[6], panelX, panelY, panelWidth, panelHeight);
                    return;
                }
                // The pause menu uses frame image 7 and other forms use 5. Forms with bit 1 then
                // draw image 1 at the top left (TOP|LEFT) and, in demo mode, image 17 at the top
                // right.
                GameScreen.drawFrame9(GMIDlet.images[form == super.pauseMenu ? 7 : 5], panelX, panelY, panelWidth, panelHeight);
                Graphics g = GMIDlet.graphics;
                int width = screenWidth;
                g.setClip(0, 0, width, screenHeight);
                if ((formFlags & 1) != 0) {
                    g.drawImage(GMIDlet.images[1], 0, -1, 20);
                    if (demoMode) {
                        g.drawImage(GMIDlet.images[17], width, 0, 24);
                    }
                }
            }
        }
    }

    private static void clearScreen() {
        Graphics g = GMIDlet.graphics;
        // The clip is reset first, so the fill covers the whole screen even after a narrower clip.
        g.setClip(0, 0, screenWidth, screenHeight);
        fillBackground();
    }

    private static void fillBackground() {
        Graphics g = GMIDlet.graphics;
        // Same background colour as the loading screen in onRenderExtra.
        g.setColor(3682192);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    // Shows the map at toLevel; when travel is set the cursor moves from fromLevel to toLevel
    private void setLevelView(int fromLevel, int toLevel, boolean travel) {
        // Levels past the end show the last one. mapPositions stores x,y pairs, so level n's
        // coordinates sit at indices 2n and 2n+1.
        int target = Math.min(GameScreen.levelAreas.length - 1, toLevel);
        levelIndex = target;
        this.centeredScroll = travel;
        int position = target << 1;
        short targetX = GameScreen.mapPositions[position];
        short targetY = GameScreen.mapPositions[position + 1];
        if (travel) {
            // For example, travel from (100, 50) to (200, 60) moves the cursor from (140, 50) to
            // (160, 60), with the player sprite waiting 22 px above the target.
            int fromPosition = fromLevel << 1;
            scrollFromX = (short) (GameScreen.mapPositions[fromPosition] + 40);
            scrollFromY = GameScreen.mapPositions[fromPosition + 1];
            scrollToX = (short) (targetX - 40);
            scrollToY = targetY;
            playerSprite.offsetX = targetX;
            playerSprite.offsetY = (short) (targetY - 22);
        }
        // The timer starts now and one frame is painted at once.
        scrollStartTime = GameCanvasBase.nowMillis();
        updateMapScroll();
        paintMap();
    }

    private void updateMapScroll() {
        // Called from paintMap on every frame. It clears and possibly sets scrollFinished,
        // positions the cursor or player, and updates scrollOffset.
        int elapsed = GameCanvasBase.nowMillis() - scrollStartTime;
        scrollFinished = false;
        if (centeredScroll) {
            // After 1500 ms the cursor snaps to its end point and scrollFinished is set;
            // scrollOffset keeps its last value.
            if (elapsed > 1500) {
                cursorSprite.offsetX = scrollToX;
                cursorSprite.offsetY = scrollToY;
                scrollFinished = true;
                return;
            }
            // Linear interpolation: at 750 ms, moving from x 140 to 160 puts the cursor at 150.
            // The offset centres the cursor but is capped at 0, so the map never scrolls past its
            // left edge.
            cursorSprite.offsetX = (short) (scrollFromX + (scrollToX - scrollFromX) * elapsed / 1500);
            cursorSprite.offsetY = (short) (scrollFromY + (scrollToY - scrollFromY) * elapsed / 1500);
            scrollOffset = Math.min(0, (screenWidth >> 1) - cursorSprite.offsetX);
            return;
        }
        short levelX = GameScreen.mapPositions[levelIndex << 1];
        short levelY = GameScreen.mapPositions[(levelIndex << 1) + 1];
        // Browse mode eases the offset toward centring the selected level by a tenth of the gap,
        // at least 1 px, without overshooting. From 0 toward -100 it goes -10, -19, -27 and so on.
        int targetOffset = (screenWidth >> 1) - levelX;
        int step = Math.max(1, Math.abs(scrollOffset - targetOffset) / 10);
        if (scrollOffset < targetOffset) {
            scrollOffset = Math.min(scrollOffset + step, targetOffset);
        } else if (scrollOffset > targetOffset) {
            scrollOffset = Math.max(scrollOffset - step, targetOffset);
        }
        playerSprite.offsetX = levelX;
        playerSprite.offsetY = (short) (levelY - 22);
    }

    private void paintMap() {
        updateMapScroll();
        Graphics g = GMIDlet.graphics;
        // The translation is undone, so all map drawing uses screen coordinates.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);
        Image tile = GMIDlet.images[9];
        int width = tile.getWidth();
        int height = tile.getHeight();
        // The tile's x offset moves at a quarter of scrollOffset. For an offset of -100 and a 32
        // px tile, -25 % 32 is -25, so columns start at -57 and cover the left edge.
        int startX = (scrollOffset >> 2) % width;
        for (int x = startX - width; x < screenWidth; x += width) {
            for (int y = 0; y < screenHeight; y += height) {
                g.drawImage(tile, x, y, 20);
            }
        }
        // Decorations move at half speed and are culled to a window 120 px beyond each screen
        // side, in their own half-speed coordinates. The array holds x, y and type triples.
        int decorationLeft = -120 - (scrollOffset >> 1);
        int decorationRight = decorationLeft + screenWidth + 240;
        for (int i = 0; i < GameScreen.decorations.length; i += 3) {
            short x = GameScreen.decorations[i];
            short y = GameScreen.decorations[i + 1];
            short type = GameScreen.decorations[i + 2];
            if (decorationLeft <= x && x <= decorationRight) {
                decorationSprites[type].offsetX = x;
                decorationSprites[type].offsetY = y;
                decorationSprites[type].draw(scrollOffset >> 1, 0);
            }
        }
        // Markers move with the full offset and are culled with the same 120 px margin.
        int markerLeft = -120 - scrollOffset;
        int markerRight = 120 - scrollOffset + screenWidth;
        for (int i = 0; i < GameScreen.levelAreas.length; i++) {
            short x = GameScreen.mapPositions[i << 1];
            short y = GameScreen.mapPositions[(i << 1) + 1];
            byte icon = GameScreen.levelIcons[i];
            if (markerLeft <= x && x <= markerRight) {
                levelMarkers[icon].offsetX = x;
                levelMarkers[icon].offsetY = y;
                levelMarkers[icon].draw(scrollOffset, 0);
            }
        }
        // The player is always drawn and animated; the cursor only during travel.
        playerSprite.draw(scrollOffset, 0);
        playerSprite.advance();
        if (centeredScroll) {
            cursorSprite.draw(scrollOffset, 0);
            cursorSprite.advance();
        }
        // Blinking prompt once the travel animation has finished
        if (scrollFinished && (System.currentTimeMillis() & 0x200L) != 0L) {
            // Bit 0x200 of the clock toggles every 512 ms. The lines are bottom-anchored
            // (BOTTOM|HCENTER) and stacked upward from 2 px above the screen's bottom edge, with
            // the last line lowest.
            String[] lines = Container.wrapText(messages[28], screenWidth - 20, 4);
            int lineHeight = FontRenderer.getAdvance(4);
            for (int i = 0; i < lines.length; i++) {
                FontRenderer.drawString(4, lines[i], screenWidth >> 1, screenHeight - 2 - (lines.length - i - 1) * (lineHeight + 2), 33);
            }
        }
        // Shows the one-based level number below the map.
        FontRenderer.drawString(1, textStrings[13] + " " + (levelIndex + 1), screenWidth / 2,
                screenHeight - FontRenderer.getAdvance(2) - 16, 33);
        if (!centeredScroll) {
            Util.drawText(messages[12], messages[5]);
        }
    }

    private static void resetStats() {
        statPoints = 0;
        statMoves = 0;
        statScore = 0;
        statBonus = 0;
    }

    private static void accumulateStats() {
        // Adds the latest GameLevel results. lastLevelScore is only updated by onLevelComplete in
        // mode 2.
        statBonus += GameLevel.lastBonus;
        statScore += GameLevel.lastScore;
        statMoves += GameLevel.lastMoves;
        statPoints += lastLevelScore;
    }

    private static void drawWrappedText(String text) {
        // Wraps to the screen width less 20 px in font 3, starting at y 50 with 5 px extra between
        // lines.
        String[] lines = Container.wrapText(text, screenWidth - 20, 3);
        int lineHeight = FontRenderer.getAdvance(3);
        for (int i = 0; i < lines.length; i++) {
            FontRenderer.drawString(3, lines[i], screenWidth >> 1, 50 + i * (lineHeight + 5), 5);
        }
    }

    protected final void drawMenu(Container form) {
        // frameCounter advances before the null check. The level map replaces the base menu
        // drawing entirely; other forms get the base drawing plus their message text or the score
        // board.
        frameCounter++;
        if (form == null) {
            return;
        }
        Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, screenWidth, screenHeight);
        if (form == levelScreen) {
            paintMap();
            return;
        }
        super.drawMenu(form);
        if (form == levelClearMenu) {
            drawWrappedText(textStrings[8]);
        } else if (form == failedMenu) {
            drawWrappedText(textStrings[12]);
        } else if (form == finishMenu) {
            drawWrappedText(textStrings[9]);
        } else if (form == firstRankMenu) {
            drawWrappedText(textStrings[1] + " 1 " + textStrings[2]);
        } else if (form == rankMenu) {
            // The rank is shown one-based from GameLevel.resultRank, and the trophy rank one-based
            // from pendingReward.
            drawWrappedText(textStrings[1] + " " + (GameLevel.resultRank + 1) + " " + textStrings[2]);
        } else if (form == noRankMenu) {
            drawWrappedText(textStrings[3]);
        } else if (form == trophyRankMenu) {
            drawWrappedText(textStrings[1] + " " + (pendingReward + 1) + " " + textStrings[4]);
        } else if (form == firstTrophyMenu) {
            drawWrappedText(textStrings[1] + " 1 " + textStrings[4]);
        }
        if (form == scoreBoardForm) {
            g.setClip(0, 0, screenWidth, screenHeight);
            int top = currentMenu.top - 2;
            int panelHeight = currentMenu.frameHeight + 2;
            // Centres the text vertically in the panel. The shift binds looser than the minus, so
            // top 40, height 60 and advance 10 give 40 + 25 = 65.
            int textY = top + (panelHeight - FontRenderer.getAdvance(4) >> 1);
            String text = messages[67] + " " + highScore;
            int centerX = screenWidth >> 1;
            // The wave-animated score uses the clock as its phase.
            FontRenderer.drawWave(4, text, centerX - (FontRenderer.stringWidth(4, text) >> 1), textY, (int) System.currentTimeMillis(), 10, 3.14F);
            if (scoreBoardForm.confirmItem != null) {
                // The submit hint is drawn 2 px lower, and only when the submit action is
                // attached.
                textY += 2;
                FontRenderer.drawString(4, messages[64], centerX, textY, 17);
            }
            return;
        }
    }

    protected final void showLoading() {
        lastFrameTime = System.currentTimeMillis();
        scrollX = 0;
        scrollSpeed = 10;
        marqueeImage = GMIDlet.images[16];
        marqueeWidth = marqueeImage.getWidth();
        marqueeHeight = marqueeImage.getHeight();
        // The marquee starts at the left, moving 10 px per step. The limit keeps the image within
        // the bar: a 176 px screen and a 32 px image give 100.
        scrollLimit = screenWidth - (44 + marqueeWidth);
        super.showLoading();
    }

    protected final void onRenderExtra() {
        long currentTimeMillis;
        // Steps at most once per 10 ms however often it is called. At each end the position is
        // clamped and the direction reversed.
        if ((currentTimeMillis = System.currentTimeMillis()) - lastFrameTime > 10L) {
            // Bounce the marquee image between the bar ends
            scrollX += scrollSpeed;
            if (scrollX < 0) {
                scrollX = 0;
                scrollSpeed = -scrollSpeed;
            } else if (scrollX > scrollLimit) {
                scrollX = scrollLimit;
                scrollSpeed = -scrollSpeed;
            }
            lastFrameTime = currentTimeMillis;
        }
        Graphics g = GMIDlet.graphics;
        g.setColor(3682192);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The bar sits 10 px above the bottom and is marqueeHeight + 4 px tall, with the image
        // inset by 2 px.
        int barY = screenHeight - 10;
        g.setColor(0);
        g.fillRect(20, barY, screenWidth - 44, marqueeHeight + 4);
        g.drawImage(marqueeImage, 22 + scrollX, barY + 2, 20);
    }

    protected final void handleMenuKey(Container form, int keyCode) {
        // The map form takes all its keys here. Left, right and fire also accept keypad 4, 6 and
        // 5.
        if (form == levelScreen) {
            boolean left = keyCode == GMIDlet.keyCodes[9] || keyCode == KEY_NUM4;
            boolean right = keyCode == GMIDlet.keyCodes[10] || keyCode == KEY_NUM6;
            boolean fire = keyCode == GMIDlet.keyCodes[3] || keyCode == KEY_NUM5;
            boolean select = keyCode == GMIDlet.keyCodes[0];
            boolean back = keyCode == GMIDlet.keyCodes[1];
            if (centeredScroll) {
                // During travel only fire responds, starting the campaign at currentLevel in mode
                // 2.
                if (fire) {
                    pendingLevel = 0;
                    gameState = 2;
                    GameScreen.levelIndex = currentLevel;
                    GameScreen.stageIndex = 0;
                    startGame();
                }
            } else if (right) {
                // Right wraps to 0 past the last level or past maxLevel: with maxLevel 3, level 3
                // goes to 0.
                levelIndex++;
                if (levelIndex > GameScreen.levelAreas.length - 1 || levelIndex > maxLevel) {
                    levelIndex = 0;
                }
                scrollStartTime = GameCanvasBase.nowMillis();
            } else if (left) {
                // Left from 0 wraps to the lower of maxLevel and the last level.
                levelIndex--;
                if (levelIndex < 0) {
                    levelIndex = maxLevel < GameScreen.levelAreas.length - 1 ? maxLevel : GameScreen.levelAreas.length - 1;
                }
                scrollStartTime = GameCanvasBase.nowMillis();
            } else if (!fire && !select) {
                // Back returns to the mode menu; other keys are ignored.
                if (back) {
                    setMenu(modeMenu);
                }
            } else {
                pendingLevel = 0;
                // This branch runs only outside travel, so gameState becomes 0 and the browsed
                // level starts as a single game.
                gameState = centeredScroll ? 2 : 0;
                GameScreen.levelIndex = levelIndex;
                GameScreen.stageIndex = 0;
                startGame();
            }
            return;
        }
        super.handleMenuKey(form, keyCode);
    }

    private void fillWorldList() {
        // Entries are rebuilt only when the level count changed. selectedWorld must be a valid
        // index, because elementAt is used to restore the selection.
        int count = GameScreen.levelAreas.length;
        if (worldListForm.items.size() != count) {
            worldListForm.items.removeAllElements();
            for (int i = 0; i < count; i++) {
                String number = String.valueOf(i + 1);
                LayoutItem entry;
                (entry = GameCanvasBase.createLabelItem(messages[52] + " " + number)).index = (byte) i;
                worldListForm.items.addElement(entry);
            }
        }
        worldListForm.selectedIndex = selectedWorld;
        worldListForm.selectedItem = (LayoutItem) worldListForm.items.elementAt(selectedWorld);
        worldListForm.layout();
    }

    protected final GameScreen createScreen() {
        // prepared is cleared before the new GameLevel is built.
        GameScreen.prepared = false;
        return new GameLevel();
    }

    protected final void returnToMenu() {
        // Read before the base call, so the menu choice uses the code that ended the game.
        int reason = GameScreen.resultCode;
        super.returnToMenu();
        // Reloads images released by startGame from the resource "/l": 18 header bytes are
        // skipped, a count byte is read, and each image is either loaded or skipped as one byte
        // plus a short-prefixed block. An error ends the loop silently, leaving the remaining
        // missing images null.
        InputStream resourceAsStream = getClass().getResourceAsStream("/l");
        try {
            DataInputStream stream = new DataInputStream(resourceAsStream);
            stream.skipBytes(18);
            byte imageCount = stream.readByte();
            for (int i = 0; i < imageCount; i++) {
                if (GMIDlet.images[i] == null) {
                    GMIDlet.readImage(stream, i);
                } else {
                    stream.readByte();
                    stream.skipBytes(stream.readShort());
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                resourceAsStream.close();
            } catch (Exception e) {}
        }
        // Reacquires the sprite sets that startGame released, then refreshes their images.
        for (int i = 0; i < spriteSets.length; i++) {
            Sprite.acquire(spriteSets[i]);
        }
        Sprite.refreshImages();
        // Demo mode shows the limit once loadCounter reaches 2.
        if (demoMode && GameScreen.loadCounter >= 2) {
            showDemoLimit();
            return;
        }
        // A finished campaign goes to the high-score board.
        boolean allLevelsDone = gameState == 2 && currentLevel >= GameScreen.levelAreas.length;
        if (allLevelsDone) {
            handleMenuAction(highScoreItem, super.startMenu);
            return;
        }
        // Mode 3 counts the rank, then shows rank, first-rank or no-rank for codes 2, 1 and 6, and
        // the start menu for any other code. Modes other than 0, 2 and 3 set no menu here.
        if (gameState != 2 && gameState != 0) {
            if (gameState == 3) {
                if (GameLevel.resultRank >= 0) {
                    rankCounts[GameLevel.resultRank]++;
                }
                pendingReward = -1;
                if (reason == 2) {
                    setMenu(rankMenu);
                    return;
                }
                if (reason == 1) {
                    setMenu(firstRankMenu);
                    return;
                }
                if (reason == 6) {
                    setMenu(noRankMenu);
                    return;
                }
                setMenu(super.startMenu);
            }
            return;
        }
        // Modes 0 and 2 show game over for code 2, level clear for 5 and failed for 4, and the
        // start menu for anything else.
        if (reason == 2) {
            setMenu(gameOverMenu);
            return;
        }
        if (reason == 5) {
            setMenu(levelClearMenu);
            return;
        }
        if (reason == 4) {
            setMenu(failedMenu);
            return;
        }
        setMenu(super.startMenu);
    }

    public static void onLevelComplete(int level, int points) {
        // Only mode 2 changes anything: level becomes currentLevel, the totals and scores grow,
        // and highScore follows levelScore when it is passed. For example, levelScore 900 plus 200
        // points against a highScore of 1000 gives 1100 and a new record. Slot 1 is saved after
        // every mode 2 call.
        boolean newHighScore = false;
        boolean progressed = false;
        if (gameState == 2) {
            lastLevelScore = points;
            if (hasProgress == 0) {
                hasProgress |= 1;
            }
            progressed = true;
            currentLevel = level;
            maxLevel = Math.max(maxLevel, currentLevel);
            totalBonus += GameLevel.lastBonus;
            totalScore += GameLevel.lastScore;
            totalMoves += GameLevel.lastMoves;
            levelScore += points;
            sessionScore += points;
            if (levelScore > highScore) {
                highScore = levelScore;
                newHighScore = true;
            }
        }
        if (newHighScore || progressed) {
            instance.saveSlot(1);
        }
    }

    private void showDemoLimit() {
        // The text and URL are chosen per locale. With a URL, the buy item is created once and a
        // link menu shows the text; without one, a plain text menu leads back to the start menu.
        String url = demoUrls[localeIndex];
        String text = demoMessages[localeIndex];
        if (url != null) {
            if (buyItem == null) {
                buyItem = GameCanvasBase.createOptionItem(32, messages);
            }
            pendingMessage = url;
            linkMenu = createTextMenu(text, buyItem, startMenuLink);
            setMenu(linkMenu);
            return;
        }
        setMenu(createTextMenu(text, null, startMenuLink));
    }

    protected final void onReady() {
        // The splash images are dropped once the game is ready.
        logoImage = null;
        borderImage = null;
    }

    protected final boolean tick() {
        // Splash state machine: false keeps it running and true ends it. Each phase after 0 waits
        // more than 4000 ms, measured from splashStart, which is reset at each transition.
        int elapsed = GameCanvasBase.nowMillis() - splashStart;
        switch (splashPhase) {
            case 0: {
                splashPhase = 1;
                // Reads the logo, border and splash image in that order from "/lm". A failure
                // leaves the rest null, and onInit skips whatever is missing.
                InputStream resourceAsStream = getClass().getResourceAsStream("/lm");
                try {
                    DataInputStream stream = new DataInputStream(resourceAsStream);
                    logoImage = GMIDlet.readImage(stream, -1);
                    borderImage = GMIDlet.readImage(stream, -1);
                    splashImage = GMIDlet.readImage(stream, -1);
                } catch (Exception e) {
                } finally {
                    try {
                        resourceAsStream.close();
                    } catch (Exception e) {}
                }
                GameCanvasBase.repaintAndWait();
                splashStart = GameCanvasBase.nowMillis();
                return false;
            }
            case 1:
                if (elapsed > 4000) {
                    // Moving on drops the logo and border only when localeIndex is a valid index
                    // into langCodes.
                    if (langCodes != null && localeIndex >= 0 && localeIndex < langCodes.length) {
                        logoImage = null;
                        borderImage = null;
                    }
                    splashPhase = 2;
                    GameCanvasBase.repaintAndWait();
                    splashStart = GameCanvasBase.nowMillis();
                }
                return false;
            case 2:
                if (elapsed > 4000) {
                    if (langCodes != null && localeIndex >= 0 && localeIndex < langCodes.length) {
                        // The same check swaps the splash image for the "/splash" logo used in
                        // phase 3.
                        splashImage = null;
                        logoImage = Util.loadImage("/splash");
                    }
                    splashPhase = 3;
                    GameCanvasBase.repaintAndWait();
                    splashStart = GameCanvasBase.nowMillis();
                }
                return false;
            case 3:
                // frameCount drives the progress bar in onInit.
                GameCanvasBase.frameCount++;
                GameCanvasBase.repaintAndWait();
                if (elapsed > 4000) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    protected final void onInit() {
        // Nothing is painted without a logo or splash image.
        if (logoImage == null && splashImage == null) {
            return;
        }
        Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, screenWidth, screenHeight);
        switch (splashPhase) {
            case 1: {
                if (logoImage != null && borderImage != null) {
                    g.setColor(255, 255, 255);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // Centred logo (HCENTER|VCENTER), with the border strip stretched across the
                    // top and bottom edges.
                    GMIDlet.graphics.drawImage(logoImage, screenWidth / 2, screenHeight / 2, 3);
                    int height = borderImage.getHeight();
                    Util.drawRegion(0, 0, screenWidth, height, borderImage, 0, 0, borderImage.getWidth(), height);
                    Util.drawRegion(0, screenHeight - height, screenWidth, height, borderImage, 0, 0, borderImage.getWidth(), height);
                    return;
                }
                break;
            }
            case 2: {
                if (splashImage != null) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // The shift binds looser than the minus, so each coordinate is half of the
                    // free space.
                    g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1, screenHeight - splashImage.getHeight() >> 1, 20);
                }
                return;
            }
            case 3: {
                if (logoImage != null) {
                    g.setColor(3682192);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.drawImage(logoImage, screenWidth / 2, 0, 17);
                }
                // Progress bar: 80% of the screen width, filled by frameCount out of 20
                int barWidth = 80 * screenWidth / 100;
                // For example, a 240 px screen gives a 192 px bar; frameCount 10 fills 96 px, and
                // from 20 on the bar is full.
                int filled = Math.min(barWidth, barWidth * GameCanvasBase.frameCount / 20);
                int centerX = screenWidth / 2;
                int barY = screenHeight - 4;
                g.setClip(0, 0, screenWidth, screenHeight);
                // In that case the left edge is 120 - 97 = 23. A 6 px black frame sits behind four
                // one-pixel rows starting 10 px above the bottom.
                int barLeft = centerX - (barWidth + 2) / 2;
                barY -= 6;
                g.setColor(0);
                g.fillRect(barLeft - 1, barY - 1, barWidth + 2, 6);
                for (int row = 0; row < 4; row++) {
                    if (filled > 1) {
                        g.setColor(gradientTop[row]);
                        g.drawLine(barLeft, barY, barLeft + filled - 1, barY);
                    }
                    if (filled < barWidth) {
                        g.setColor(gradientBottom[row]);
                        g.drawLine(barLeft + filled, barY, barLeft + barWidth - 1, barY);
                    }
                    barY++;
                }
                break;
            }
            default:
                break;
        }
    }

    protected final Container readMenuText(Container form, DataInputStream stream, int tabs, int tabIndex) {
        // Text is laid out in a width narrowed by one arrow frame plus 2 px, then the width is
        // restored, leaving room for the paintFrameEdges arrows. A 32 px wide image 0 gives 10 px.
        int arrowWidth = GMIDlet.images[0].getWidth() / 4 + 2;
        form.width -= arrowWidth;
        Container result = super.readMenuText(form, stream, tabs, tabIndex);
        result.width += arrowWidth;
        return result;
    }

    protected final void resumeGame() {
        // GameLevel prepares itself before the base resume runs.
        GameLevel.instance.prepareResume();
        super.resumeGame();
    }

    protected final void startGame() {
        // Frees the map tile image and the menu sprite sets before a game, gives garbage
        // collection and other threads half a second, then starts. returnToMenu loads them back.
        activeScreen = null;
        int[] freedImages = {9};
        for (int i = 0; i < freedImages.length; i++) {
            GMIDlet.images[freedImages[i]] = null;
        }
        for (int i = 0; i < spriteSets.length; i++) {
            Sprite.release(spriteSets[i]);
        }
        Sprite.refreshImages();
        System.gc();
        Thread.yield();
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {}
        super.startGame();
    }

    /**
     * The unchecked cast lets checked exceptions pass through methods that do not declare them. It
     * always throws; the return type only allows callers to write "throw sneakyThrow(...)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
