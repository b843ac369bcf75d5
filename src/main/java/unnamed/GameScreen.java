/*
 * A Container screen that wraps one GameSession child, builds and positions it in its constructor,
 * and dispatches numbered commands in handleKey. syncState snapshots global state for some scene
 * codes, and command 15 writes those snapshots back, saves, and then carries on as command 5.
 * handleKey reassigns the command as it goes, so one call can fall through several later branches.
 * Whatever is left is finally offered to GameWorld.instance. Static fields carry dialog, reply and
 * quit state from one screen to the next.
 */
package unnamed;

import portinglib.Framework;

public final class GameScreen extends Container
{
    public GameSession game;
    public static boolean quitPending = false;
    public static boolean soundEnabled = false;
    public static boolean awaitingReply;
    public static boolean hasSave;
    public static boolean dialogShown;
    private static boolean alternateDialog;
    public static byte dialogIndex;
    public static TextLabel dialog;
    public static int pendingKey;
    
    /**
     * The order matters: the session is created and synced, its title becomes the label, and it is
     * added and laid out before setBounds can centre the screen.
     */
    public GameScreen(final int sceneId) {
        super((byte)1, null);
        this.addRequest(1);
        this.game = new GameSession(sceneId);
        this.syncState();
        this.setLabel(this.game.getTitle());
        this.addChild(this.game);
        this.layoutChildren(GameState.screenHeight);
        if (sceneId == 120) {
            // Scene 120 starts below a header image, using that image's imageWidth added to
            // screenTop as the top edge.
            final int top = GameState.screenTop + ResourceSection.imageWidth(1863);
            this.setBounds(0, top, 240, GameState.screenTop + GameState.screenHeight - top);
        }
        else {
            final Widget previous;
            // Other scenes stack directly under the previous screen when it is enabled; otherwise
            // they use the whole screen area.
            if ((previous = previousScreen()) != null && previous.enabled == 1) {
                final int top = previous.top + previous.contentHeight;
                this.setBounds(0, top, 240, GameState.screenTop + GameState.screenHeight - top);
            }
            else {
                this.setBounds(0, GameState.screenTop, 240, GameState.screenHeight);
            }
        }
        // Scene 72 stores levelsCompleted offset by 81. Command 15 later subtracts 81 again, so a
        // count of 3 becomes code 84 and comes back as 3.
        if (sceneId == 72) {
            this.game.setCode(81 + GameWorld.levelsCompleted);
        }
    }
    
    /**
     * Takes snapshots for the current scene code so that command 15 can write them back. Scene 97
     * keeps the style that setCellStyle(-1) returns, scene 50 keeps the name, tint and look, and
     * scenes 67 and 75 keep the levels completed and seen and the bridge.
     */
    public final void syncState() {
        super.syncState();
        if (this.game.sceneCode == 97) {
            GameSession.savedStyle = GameWorld.setCellStyle(-1);
        }
        if (this.game.sceneCode == 50) {
            SceneManager.setScene((byte)2);
            GameSession.savedText = GameObject.playerName;
            GameSession.savedTint = GameObject.playerTint;
            GameSession.savedFrame = GameObject.playerFrame;
        }
        if (this.game.sceneCode == 124) {
            SceneManager.setScene((byte)6);
        }
        if (this.game.sceneCode == 67 || this.game.sceneCode == 75) {
            GameSession.savedLevelsCompleted = GameWorld.levelsCompleted;
            GameSession.savedLevelsSeen = GameWorld.levelsSeen;
            GameSession.savedBridgeIndex = GameWorld.bridgeIndex;
        }
        // Resetting selectedIndex makes command 99 in scene 95 start from the first inventory
        // item.
        if (this.game.sceneCode == 95) {
            GameSession.selectedIndex = 0;
        }
    }
    
    public final void close() {
        this.addRequest(2);
        this.addRequest(6);
    }
    
    public final void setActive(final boolean setActive) {
        super.setActive(setActive);
        // Scene 124 closes itself whenever it is activated or deactivated.
        if (this.game.sceneCode == 124) {
            this.close();
        }
    }
    
    public final void paint(final ResourceSection resourceSection) {
        if (this.game.sceneCode == 120) {
            // The header image y is scaled by height/contentHeight so it slides with the panel.
            // For example, screenTop 20, imageWidth 40, height 50 and contentHeight 100 give y 30.
            final int imageY = (GameState.screenTop + ResourceSection.imageWidth(1863)) * this.height / this.contentHeight;
            GameWorld.resetClip(resourceSection);
            resourceSection.drawImage(1863, 120, imageY, 33);
        }
        // hidden is cleared on every paint, so this screen always draws its frame.
        this.hidden = false;
        super.paint(resourceSection);
    }
    
    @Override
    public final boolean onFire() {
        // A disabled screen declines the fire key. Otherwise the command depends on the scene, and
        // a current argument of 33 or 34 overrides that choice.
        if (this.enabled == 0) {
            return false;
        }
        int command;
        if (this.game.sceneCode == 120) {
            command = 68;
        }
        else if (this.game.sceneCode == 97 || this.game.sceneCode == 53 || this.game.sceneCode == 52 || this.game.sceneCode == 73 || this.game.sceneCode == 75 || this.game.sceneCode == 72) {
            command = 32770;
        }
        else {
            command = 36;
        }
        if (this.game.currentArg() == 33 || this.game.currentArg() == 34) {
            command = 16777248;
        }
        this.setCommand(command);
        return true;
    }
    
    public final boolean handleKey(int command) {
        // A screen that is not modal handles only commands with a nonzero second byte. For
        // example, 15 (0x000F) is refused, while 4355 (0x1103) passes.
        if (!this.isModal() && (command & 0xFF00) == 0x0) {
            return false;
        }
        if (command == 15) {
            if (this.game.sceneCode == 97) {
                GameWorld.setCellStyle(GameSession.savedStyle);
            }
            if (this.game.sceneCode == 53) {
                GameObject.playerTint = GameSession.savedTint;
            }
            if (this.game.sceneCode == 52) {
                GameObject.playerFrame = GameSession.savedFrame;
            }
            if (this.game.sceneCode == 73) {
                GameWorld.levelsSeen = GameSession.savedLevelsSeen;
                GameWorld.bridgeIndex = GameSession.savedBridgeIndex;
                // Resetting savedLevelsSeen to -1 marks that snapshot as used;
                // savedLevelsCompleted is handled the same way below.
                GameSession.savedLevelsSeen = -1;
            }
            if (this.game.sceneCode == 75) {
                GameWorld.levelsCompleted = GameSession.savedLevelsCompleted;
                GameSession.savedLevelsCompleted = -1;
            }
            if (this.game.sceneCode == 72) {
                GameWorld.levelsCompleted = (byte)(this.game.currentArg() - 81);
                GameWorld.levelsSeen = GameWorld.levelsCompleted;
                GameWorld.bridgeIndex = GameWorld.levelsCompleted;
            }
            // After the restore, the command continues as 5, so the finish branch below runs in
            // the same call once game and level state are saved.
            command = 5;
            GameWorld.saveGame();
            GameWorld.saveLevelState();
        }
        if (command == 5 || command == 1) {
            GameSession.savedLevelsCompleted = -1;
            if (this.game.sceneCode == 50) {
                this.close();
            }
            // Scene 120 continues as command 6 instead, which opens the titled menu further down.
            if (this.game.sceneCode == 120) {
                command = 6;
            }
            else {
                // Scenes other than 120 and 121 to 126 finish here. They either reactivate this
                // screen when its code matches pendingKey, or open the parent scene with this
                // scene's item selected.
                if (this.game.sceneCode != 121 && this.game.sceneCode != 122 && this.game.sceneCode != 123 && this.game.sceneCode != 124 && this.game.sceneCode != 125 && this.game.sceneCode != 126) {
                    if (this.game.sceneCode == GameScreen.pendingKey) {
                        GameObject.dragTarget = null;
                        GameScreen.pendingKey = 0;
                        this.setActive(true);
                    }
                    else {
                        final GameScreen gameScreen = new GameScreen(this.game.parentScene);
                        gameScreen.game.setCode(this.game.sceneCode);
                    }
                    if (GameSession.dialogPending) {
                        GameSession.dialogPending = false;
                    }
                    return true;
                }
                // Scenes 121 to 126 continue as command 36, which turns looping sound off and
                // reactivates this screen.
                command = 36;
            }
        }
        if (command == 2 || command == 24) {
            // From here on, the command holds the session's current argument. An argument of 50 or
            // -50 resets GameObject state before it is used.
            if (Math.abs(command = this.game.currentArg()) == 50) {
                GameObject.resetState();
            }
            // A negative argument names the scene to open. Scene 95 with an empty inventory
            // shows a message instead.
            if (command < 0) {
                if (-command == 95 && GameWorld.inventory.size() == 0) {
                    MenuScreen.createLabel(TextTable.text(382), TextTable.text(383));
                    this.setActive(false);
                }
                else {
                    new GameScreen(-command);
                }
                return true;
            }
            // Arguments 33 and 34 switch to mode 2 and select. With arrows shown, handleSelect
            // then sends command 110.
            if (command == 33 || command == 34) {
                GameState.mode = 2;
                return this.handleSelect();
            }
            // These arguments are consumed here with no further action.
            if (command == 60 || command == 58 || command == 59 || command == 76 || command == 77 || command == 74 || command == 78) {
                return true;
            }
        }
        // Every command that reaches this point first deactivates the screen. Branches that keep
        // it visible call setActive(true) again.
        this.setActive(false);
        if (command == 99) {
            // This takes the inventory item at selectedIndex, places it in the selected cell and
            // reactivates the screen.
            GameWorld.placeInSelectedCell((GameObject)GameWorld.inventory.get(GameSession.selectedIndex));
            this.setActive(true);
        }
        if (command == 100) {
            Sound.play();
        }
        if (command == 101) {
            Sound.stop();
        }
        if (command == 102) {
            Sound.pause();
            GameScreen.quitPending = true;
            MenuScreen.createBordered(TextTable.text(6), TextTable.text(82), 4608);
        }
        // After resetting progress, 4355 continues as 30, so the start or continue flow below runs
        // in the same call.
        if (command == 4355) {
            if (!Sound.loaded) {
                Sound.reload();
            }
            GameWorld.resetProgress();
            command = 30;
        }
        if (command == 4356) {
            this.syncState();
        }
        if (command == 4621) {
            Sound.muted = false;
            Sound.play();
        }
        if (command == 4616) {
            this.syncState();
        }
        // 4616 continues as 1539 with quitPending cleared. With sound enabled, the 1539 branch
        // then sets quitPending and restarts instead of fading out.
        if (command == 4616) {
            Sound.muted = false;
            command = 1539;
            GameScreen.quitPending = false;
        }
        if (command == 6) {
            MenuScreen.createTitled(TextTable.text(6), TextTable.text(81), 1280);
        }
        if (command == 1284) {
            this.syncState();
        }
        if (command == 1283) {
            GameCanvas.showMoreGames = true;
        }
        // 1027 and 1028 both clear the cache and restart the splash screen held in slot 5 when it
        // exists; only 1027 sets stateChanged.
        if (command == 1027) {
            GameState.stateChanged = true;
            GameState.clearCache();
            final SplashScreen splashScreen;
            if ((splashScreen = (SplashScreen)GameState.screens.get(5)) != null) {
                splashScreen.start();
            }
        }
        if (command == 1028) {
            GameState.clearCache();
            final SplashScreen splashScreen;
            if ((splashScreen = (SplashScreen)GameState.screens.get(5)) != null) {
                splashScreen.start();
            }
        }
        // With the touch bar, launch modes 1 and 0 open buy dialogs with sound on, and other modes
        // besides 3 do nothing. In mode 3, or without the touch bar, a saved game with no pending
        // dialog raises a prompt (reply base 2304) and sets awaitingReply. Otherwise play
        // continues directly.
        if (command == 30) {
            hasSave = GameWorld.hasSave();
            final int launchMode = OrderCanvas.getLaunchMode(Framework.instance);
            if (GameCanvas.showTouchBar) {
                if (launchMode == 1) {
                    GameScreen.soundEnabled = true;
                    GameCanvas.showBuyDialog(3);
                }
                else if (launchMode == 0) {
                    GameScreen.soundEnabled = true;
                    GameCanvas.showBuyDialog(0);
                }
                else if (launchMode == 3) {
                    if (hasSave && !GameSession.dialogPending) {
                        GameScreen.awaitingReply = true;
                        GameScreen.dialogShown = true;
                        MenuScreen.createTitled(this.game.getTitle(), TextTable.text(83), 2304);
                    }
                    else {
                        if (GameSession.dialogPending) {
                            GameSession.dialogPending = false;
                        }
                        this.setActive(true);
                        this.close();
                        GameWorld.continueGame();
                        GameState.refresh();
                        GameWorld.instance.syncState();
                    }
                }
            }
            else if (hasSave && !GameSession.dialogPending) {
                GameScreen.awaitingReply = true;
                GameScreen.dialogShown = true;
                MenuScreen.createTitled(this.game.getTitle(), TextTable.text(83), 2304);
            }
            else {
                if (GameSession.dialogPending) {
                    GameSession.dialogPending = false;
                }
                this.setActive(true);
                this.close();
                GameWorld.continueGame();
                GameState.refresh();
                GameWorld.instance.syncState();
            }
        }
        // This mirrors 30 without the prompt: no save shows a message, a save continues play, and
        // launch mode 0 opens the buy dialog with sound off.
        if (command == 128) {
            hasSave = GameWorld.hasSave();
            final int launchMode = OrderCanvas.getLaunchMode(Framework.instance);
            if (GameCanvas.showTouchBar) {
                if (launchMode == 1) {
                    MenuScreen.createLabel(TextTable.text(438), TextTable.text(438));
                }
                else if (launchMode == 0) {
                    GameScreen.soundEnabled = false;
                    GameCanvas.showBuyDialog(0);
                }
                else if (launchMode == 3) {
                    if (!hasSave) {
                        MenuScreen.createLabel(TextTable.text(438), TextTable.text(438));
                    }
                    else {
                        this.setActive(true);
                        this.close();
                        GameWorld.continueGame();
                        GameState.refresh();
                        GameWorld.instance.syncState();
                    }
                }
            }
            else if (!hasSave) {
                MenuScreen.createLabel(TextTable.text(438), TextTable.text(438));
            }
            else {
                this.setActive(true);
                this.close();
                GameWorld.continueGame();
                GameState.refresh();
                GameWorld.instance.syncState();
            }
        }
        if (command == 36) {
            Sound.looping = false;
            this.setActive(true);
        }
        if (command == 7) {
            MenuScreen.createTitled(TextTable.text(6), TextTable.text(82), 1536);
        }
        // With sound enabled, the first 1539 sets quitPending and restarts level 0 under a new
        // scene 120 screen. A later 1539, while quitPending is still set, only fades the sound and
        // returns. With sound disabled, it always restarts.
        if (command == 1539) {
            if (Sound.enabled) {
                if (GameScreen.quitPending) {
                    Sound.fadeOut();
                    return true;
                }
                GameScreen.quitPending = true;
            }
            this.setActive(true);
            GameWorld.leaveLevel();
            GameWorld.startLevel(0, true);
            new GameScreen(120);
            GameState.setMode(0);
        }
        if (command == 1540) {
            this.syncState();
        }
        if (command == 32) {
            // Commands 32 and 31 open the two-page dialog at page 0, in normal and alternate form;
            // 623 and 622 step back and forward through it.
            GameScreen.alternateDialog = false;
            GameScreen.dialogIndex = 0;
            cycleDialog(0);
        }
        if (command == 623) {
            cycleDialog(-1);
        }
        if (command == 622) {
            cycleDialog(1);
        }
        if (command == 517) {
            this.syncState();
        }
        if (command == 31) {
            GameScreen.alternateDialog = true;
            GameScreen.dialogIndex = 0;
            cycleDialog(0);
        }
        if (command == 35) {
            GameScreen.dialogShown = true;
            MenuScreen.createTitled(this.game.getTitle(), TextTable.text(83), 2304);
        }
        if (command == 2307) {
            // awaitingReply set by the continue prompt means the reply starts a fresh scene 120
            // screen and continues play. Without it, progress is reset and a message is shown.
            if (GameScreen.awaitingReply) {
                GameWorld.resetProgress();
                final GameScreen gameScreen = new GameScreen(120);
                gameScreen.setActive(true);
                gameScreen.close();
                GameWorld.continueGame();
                GameState.refresh();
                GameWorld.instance.syncState();
                GameScreen.awaitingReply = false;
                GameScreen.dialogShown = false;
            }
            else {
                GameScreen.dialogShown = false;
                GameWorld.resetProgress();
                MenuScreen.createLabel(this.game.getTitle(), TextTable.text(85));
            }
        }
        if (command == 2308) {
            GameScreen.awaitingReply = false;
            GameScreen.dialogShown = false;
            this.syncState();
        }
        if (command == 51) {
            // The input is limited to 10 characters and prefilled with playerName. Reply 2063
            // stores MenuScreen.selectedText as the new name.
            MenuScreen.createInput(this.game.getTitle(), TextTable.text(94), 2048, 10, GameObject.playerName, false);
        }
        if (command == 2063) {
            GameObject.playerName = MenuScreen.selectedText;
            this.syncState();
        }
        if (command == 2049) {
            this.syncState();
        }
        if (command == 42 || command == 43 || command == 44 || command == 45 || command == 38 || command == 39 || command == 12 || command == 40 || command == 41 || command == 68) {
            MenuScreen.createLabel(TextTable.text(374), TextTable.text(384));
        }
        // Every command that gets this far, including ones already handled above, is offered to
        // the world. If the world takes it, the screen closes, reactivates and lays out again.
        if (GameWorld.instance != null && GameWorld.instance.handleKey(command)) {
            this.close();
            this.setActive(true);
            GameState.refreshLayout();
        }
        // Any command that reaches the end clears helpOpen and counts as handled.
        GameWorld.helpOpen = false;
        return true;
    }
    
    /**
     * The dialog has two pages, and adding 2 keeps the modulo non-negative: page 0 with step -1
     * gives (0 + 2 - 1) % 2 = 1. The text id is 88 or 90 plus the page. Id 90 takes the version
     * argument and keeps its label in dialog, id 89 gets a second text appended, and every page
     * except 90 shows arrows.
     */
    private static void cycleDialog(final int step) {
        final String[] args = { GameState.getAttribute("MIDlet-Version") };
        GameScreen.dialogIndex = (byte)((GameScreen.dialogIndex + 2 + step) % 2);
        int textId;
        String text;
        if ((textId = (GameScreen.alternateDialog ? 90 : 88) + GameScreen.dialogIndex) == 90) {
            text = TextTable.text(textId, args);
        }
        else {
            text = TextTable.text(textId);
        }
        if (textId == 89) {
            text = new StringBuffer().append(text).append("\n").append(TextTable.text(92)).toString();
        }
        final MenuScreen display = MenuScreen.createDisplay(TextTable.text((GameScreen.alternateDialog ? 29 : 27) + GameScreen.dialogIndex), text);
        if (textId != 90) {
            display.showArrows = true;
        }
        if (textId == 90) {
            GameScreen.dialog = display.labelField;
        }
        GameState.refresh();
    }
}
