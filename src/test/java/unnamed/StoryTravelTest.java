/*
 * Helpers that drive the game as a player would, through GameHarness and raw key events on the
 * framework canvas; SaveContinueTest reuses several of them. The tests cover a new game through
 * the opening story; the in-game menu's save, Resume and Quit; Start's question when a save
 * exists; and travel between map, home and levels. They also cover how a cleared level opens the
 * bridge once the home has seen it, and the closing story. Every wait is a loop with a frame
 * limit, so a stuck mode ends in a failed assertion rather than a hang.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The opening story, a new game, the in-game menu, travel over the map and the closing story, as a
 * player reaches them from the title menu. One MIDlet runs for the whole class; each test starts
 * at the title menu with no save.
 */
public class StoryTravelTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start(false, 0);
        GameHarness.toTitle();
    }

    @Before
    public void title() {
        // A story or a travel left running plays out, an open dialog goes.
        for (int i = 0; i < 400 && GameWorld.mode != 0; ++i) {
            GameHarness.frame();
        }
        if (GameHarness.dialog() != null) {
            GameHarness.dialog().release();
        }
        // Level 0 is the title's own level, so MainMenu.show is only needed when a game level is
        // loaded.
        if (GameWorld.level != 0) {
            MainMenu.show();
        }
        // resetProgress removes the save and every record store, so each test begins with hasSave
        // false; ten frames let the title settle.
        GameWorld.resetProgress();
        GameHarness.frames(10);
    }

    /**
     * Start with no save: the opening story, each page turned by the left soft key, then level 2.
     */
    static void newGame() {
        // Argument 30 is Start. With no save it goes straight into the story; with a save it first
        // asks, with the dialog whose menuMode is 2304.
        GameHarness.choose(30);
        playOut();
        skipDialogs();
    }

    /**
     * Runs up to 400 frames until the mode is back to 0, pressing -6 on each frame spent in mode 2
     * so the story's pages turn. In any other mode, frames just run.
     */
    static void playOut() {
        for (int i = 0; i < 400 && GameWorld.mode != 0; ++i) {
            if (GameWorld.mode == 2) {
                GameHarness.press(-6);
            }
            GameHarness.frame();
        }
    }

    /**
     * Presses -6 up to ten times while a dialog is active and fails if one is still open, so a
     * chain of more than ten dialogs fails the caller.
     */
    static void skipDialogs() {
        for (int i = 0; i < 10 && Dialogs.isActive(); ++i) {
            GameHarness.press(-6);
        }
        assertFalse(Dialogs.isActive());
    }

    /**
     * Runs frames until the travel has arrived.
     */
    static void travel() {
        // Must be called with a travel under way (mode 1). It allows up to 100 frames for arrival,
        // then three more so the arrival is handled before the caller asserts.
        assertEquals(1, GameWorld.mode);
        for (int i = 0; i < 100 && GameWorld.mode == 1; ++i) {
            GameHarness.frame();
        }
        assertEquals(0, GameWorld.mode);
        GameHarness.frames(3);
    }

    /**
     * The player steps onto obj, as walking there would.
     */
    static void stepOnto(final GameObject obj) {
        // Puts the player on obj's coordinates. One frame lets the contact take effect; for
        // example, a type-50 object then changes the level.
        GameWorld.player.spawnAt(obj.x, obj.y, 0);
        GameHarness.frame();
    }

    /**
     * Press and release go straight to the framework canvas, so the key stays down for the given
     * frames; the extra frame lets the release be processed.
     */
    static void hold(final int keyCode, final int frames) {
        portinglib.Framework.canvas.keyPressed(keyCode);
        GameHarness.frames(frames);
        portinglib.Framework.canvas.keyReleased(keyCode);
        GameHarness.frame();
    }

    /**
     * Returns the first object with this type and state in list order, or null. stepOnto
     * dereferences its argument, so a missing object fails there.
     */
    static GameObject find(final int type, final int state) {
        for (GameObject obj = (GameObject) GameWorld.objects.next; obj != GameWorld.objects; obj = (GameObject) obj.next) {
            if (obj.type == type && obj.state == state) {
                return obj;
            }
        }
        return null;
    }

    @Test
    public void startPlaysTheOpeningStoryThenLevelTwoAtDoorZero() {
        // The first page stays for ten frames and turns only on -6. The rest then plays out within
        // 600 frames, ending on level 2 at 40, 272 with item 70 held and level 2's first dialog
        // open.
        assertFalse(GameWorld.hasSave());
        GameHarness.choose(30);
        assertEquals(2, GameWorld.mode);
        assertEquals(19, GameState.command(false));
        final String[] pages = Util.split(TextTable.text(256));
        assertEquals(Util.wrap(pages[0], 0, 216)[0], GameWorld.messageLines[0]);
        GameHarness.frames(10);
        assertEquals(Util.wrap(pages[0], 0, 216)[0], GameWorld.messageLines[0]);
        GameHarness.press(-6);
        assertEquals(Util.wrap(pages[1], 0, 216)[0], GameWorld.messageLines[0]);
        for (int i = 0; i < 600 && GameWorld.mode == 2; ++i) {
            GameHarness.frame();
        }
        assertEquals(0, GameWorld.mode);
        assertEquals(2, GameWorld.level);
        assertEquals(40, GameWorld.player.x);
        assertEquals(272, GameWorld.player.y);
        assertTrue(GameWorld.hasItem(70));
        assertNotNull(GameWorld.inventory.find(70));
        assertTrue(Dialogs.isActive());
    }

    /**
     * Opening the menu with -7 writes the save. Quit (argument 102) asks with menuMode 4608, and
     * -6 ends the session at the title while the save remains.
     */
    @Test
    public void rightSoftKeySavesAndOpensTheMenuResumeContinuesQuitEndsTheSession() {
        newGame();
        assertFalse(GameWorld.hasSave());
        assertEquals(18, GameState.command(true));
        GameHarness.press(-7);
        GameHarness.frames(6);
        assertTrue(GameWorld.hasSave());
        assertEquals(121, GameHarness.menu().game.sceneCode);
        assertTrue(GameHarness.menu().isOpen());
        // The world stands still under the menu.
        final int x = GameWorld.player.x;
        // With the menu open, -4 must not move the player.
        GameHarness.press(-4);
        assertEquals(x, GameWorld.player.x);
        GameHarness.choose(128);
        assertNull(GameHarness.menu());
        assertEquals(2, GameWorld.level);
        assertEquals(x, GameWorld.player.x);
        GameHarness.press(-7);
        GameHarness.frames(6);
        GameHarness.choose(102);
        assertEquals(4608, GameHarness.dialog().menuMode);
        GameHarness.press(-6);
        GameHarness.frames(6);
        assertEquals(0, GameWorld.level);
        assertNull(GameWorld.player);
        assertEquals(120, GameHarness.menu().game.sceneCode);
        assertTrue(GameHarness.menu().isOpen());
        assertTrue(GameWorld.hasSave());
    }

    /**
     * Answering the 2304 question with -7 keeps the save and the title. Start again followed by -6
     * deletes the save at once and starts the story in mode 2.
     */
    @Test
    public void startWithASaveAsksNoKeepsItYesStartsOver() {
        newGame();
        GameHarness.quit();
        GameHarness.choose(30);
        assertEquals(2304, GameHarness.dialog().menuMode);
        GameHarness.press(-7);
        GameHarness.frames(6);
        assertTrue(GameHarness.menu().isOpen());
        assertTrue(GameWorld.hasSave());
        assertEquals(0, GameWorld.mode);
        GameHarness.choose(30);
        GameHarness.press(-6);
        assertEquals(2, GameWorld.mode);
        assertFalse(GameWorld.hasSave());
        playOut();
        assertNull(GameHarness.menu());
        // A new game: level 2's first dialog shows again.
        assertTrue(Dialogs.isActive());
    }

    /**
     * Map (argument 80) travels to level 1 at marker 1, and the arrival is saved at once. Travel
     * (79) in the home menu leads back to the map; walking to marker 2 and pressing -1 then enters
     * level 2.
     */
    @Test
    public void mapFromTheMenuLeadsHomeAndIntoLevels() {
        newGame();
        GameHarness.press(-7);
        GameHarness.frames(6);
        GameHarness.choose(80);
        travel();
        assertEquals(1, GameWorld.level);
        assertEquals(GameWorld.findMarker(1).x, GameWorld.player.x);
        // The arrival is saved: the game slot's second byte is its level.
        assertEquals(1, ResourceLoader.getBytes(167)[1]);
        GameHarness.frames(15);
        // Up on marker 1 travels home.
        GameHarness.press(-1);
        travel();
        assertEquals(-1, GameWorld.level);
        GameHarness.frames(15);
        skipDialogs();
        // The home menu's Travel goes back to the map, marker 1.
        GameHarness.press(-6);
        GameHarness.frames(6);
        GameHarness.choose(79);
        travel();
        assertEquals(1, GameWorld.level);
        GameHarness.frames(15);
        hold(-4, 18);
        GameHarness.frames(5);
        // A delta of 8 allows for holding -4 for 18 frames landing near marker 2 rather than
        // exactly on it.
        assertEquals(GameWorld.findMarker(2).x, GameWorld.player.x, 8);
        GameHarness.press(-1);
        travel();
        assertEquals(2, GameWorld.level);
        assertEquals(GameWorld.findMarker(1).x, GameWorld.player.x);
    }

    /**
     * On level 2, the type-50 object in state 0 leads to level 3. There, the one in state 4 counts
     * the level as completed, and the one in state 0 returns to level 1 at x 144.
     */
    @Test
    public void aFinishedLevelCountsReturnsToTheMapAndTheHomeOpensTheBridge() {
        newGame();
        stepOnto(find(50, 0));
        assertEquals(3, GameWorld.level);
        assertEquals(3, ResourceLoader.getBytes(167)[1]);
        skipDialogs();
        stepOnto(find(50, 4));
        assertTrue(GameWorld.levelsCompleted > 0);
        skipDialogs();
        stepOnto(find(50, 0));
        assertEquals(1, GameWorld.level);
        assertEquals(144, GameWorld.player.x);
        // Until the home has seen the cleared level, the broken bridge bars the way.
        assertEquals(-1, GameWorld.bridgeIndex);
        assertEquals(161, find(41, 0).x);
        hold(-3, 26);
        GameHarness.press(-1);
        travel();
        assertEquals(-1, GameWorld.level);
        // Home dialogs are cleared in rounds of three frames until levelsSeen reaches
        // levelsCompleted, for at most 20 rounds.
        for (int i = 0; i < 20 && GameWorld.levelsSeen < GameWorld.levelsCompleted; ++i) {
            GameHarness.frames(3);
            skipDialogs();
        }
        assertEquals(GameWorld.levelsCompleted, GameWorld.levelsSeen);
        GameHarness.frames(15);
        GameHarness.press(-6);
        GameHarness.frames(6);
        GameHarness.choose(79);
        travel();
        assertEquals(1, GameWorld.level);
        // Once the home has seen the level, bridgeIndex becomes levelsSeen - 1, and the type-41
        // object in state 0 no longer stands at x 161.
        assertEquals(GameWorld.levelsSeen - 1, GameWorld.bridgeIndex);
        assertTrue(find(41, 0) == null || find(41, 0).x != 161);
    }

    @Test
    public void theExitToLevelNineteenPlaysTheClosingStoryThenTravelsHomeToTheEndScreen() {
        newGame();
        hold(-4, 16);
        GameHarness.frames(30);
        assertTrue(GameObject.coins > 0);
        final GameObject player = GameWorld.player;
        // The trigger covers the player's box, whose bounds are inclusive, hence right - left + 1.
        // Its argument is 19 << 8, that is 4864, and the next frame fires it and starts the
        // closing story in mode 3.
        GameObject.spawnTrigger(0, player.left, player.top, player.right - player.left + 1, player.bottom - player.top + 1, 19 << 8);
        GameHarness.frame();
        assertEquals(3, GameWorld.mode);
        assertEquals(Util.wrap(Util.split(TextTable.text(364))[0], 0, 216)[0], GameWorld.messageLines[0]);
        for (int i = 0; i < 400 && GameWorld.mode == 3; ++i) {
            GameHarness.frame();
        }
        // Once the story ends, the dialog with menuMode 3840 shows while a travel runs; it ends at
        // the home, where -6 leaves no dialog open.
        assertEquals(3840, GameHarness.dialog().menuMode);
        travel();
        assertEquals(-1, GameWorld.level);
        GameHarness.frames(15);
        GameHarness.press(-6);
        GameHarness.frames(6);
        assertNull(GameHarness.dialog());
    }
}
