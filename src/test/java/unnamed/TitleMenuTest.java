/*
 * Chooses title-menu commands by their arguments and checks the dialog each one opens, its two
 * commands, and what going back with -7 restores. Help, About, name entry, Exit, Continue without
 * a save, Sound, and the canvas hide/show cycle are covered. Tests that change shared static flags
 * set them back, so the one title menu stays usable for the next test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import portinglib.Framework;

/**
 * The title menu's commands and dialogs, as a player reaches them with the menu and the soft keys.
 * One MIDlet runs for the whole class; each test returns to the title menu.
 */
public class TitleMenuTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start(false, 0);
        GameHarness.toTitle();
    }

    /**
     * -7 dismisses the current dialog or sub-menu; six frames let the menu underneath reopen.
     */
    private static void back() {
        GameHarness.press(-7);
        GameHarness.frames(6);
    }

    @Test
    public void helpTurnsItsTwoPagesAndGoesBack() {
        // Help (32) has two pages, and -4 and -3 each switch dialogIndex between 0 and 1: from 1,
        // -4 wraps back to 0.
        GameHarness.choose(32);
        MenuScreen page = GameHarness.dialog();
        assertTrue(page.showArrows);
        assertEquals(0, GameScreen.dialogIndex);
        GameHarness.press(-4);
        assertEquals(1, GameScreen.dialogIndex);
        assertTrue(GameHarness.dialog().isOpen());
        GameHarness.press(-4);
        assertEquals(0, GameScreen.dialogIndex);
        GameHarness.press(-3);
        assertEquals(1, GameScreen.dialogIndex);
        back();
        assertNull(GameHarness.dialog());
        assertTrue(GameHarness.menu().isOpen());
        assertEquals(2, GameState.command(false));
    }

    @Test
    public void aboutShowsTheVersionFromTheJad() {
        GameHarness.choose(31);
        // About (31) shows a plain text dialog with no arrows. Its text is built from the
        // MIDlet-Version attribute.
        assertSame(GameHarness.dialog().labelField, GameScreen.dialog);
        assertFalse(GameHarness.dialog().showArrows);
        assertTrue(TextTable.text(90, new String[] {GameState.getAttribute("MIDlet-Version")}).indexOf("1.0.0") >= 0);
        back();
        assertTrue(GameHarness.menu().isOpen());
    }

    /**
     * Argument -50 opens scene 50, and 51 edits the name. -6 stores the edited letters, while -7
     * after a change keeps the old name. Two backs then return to the title with -50 still
     * selected.
     */
    @Test
    public void nameEntryStoresOnOkAndKeepsOnBack() {
        GameObject.playerName = "Al";
        GameHarness.choose(-50);
        assertEquals(50, GameHarness.menu().game.sceneCode);
        GameHarness.choose(51);
        // Down turns the first letter from A to B, right moves on, up turns l to k.
        GameHarness.press(-2);
        GameHarness.press(-4);
        GameHarness.press(-1);
        GameHarness.press(-6);
        GameHarness.frames(6);
        assertEquals("Bk", GameObject.playerName);
        GameHarness.choose(51);
        GameHarness.press(-2);
        back();
        assertEquals("Bk", GameObject.playerName);
        back();
        assertEquals(120, GameHarness.menu().game.sceneCode);
        assertEquals(-50, GameHarness.menu().game.currentArg());
    }

    @Test
    public void exitAsksAndNoReturnsYesShowsMoreGames() {
        // Exit (6) asks with menuMode 1280. Yes (-6) sets GameCanvas.showMoreGames, which is
        // cleared and pushed back with syncState so later tests find the title again.
        GameHarness.choose(6);
        assertEquals(1280, GameHarness.dialog().menuMode);
        assertEquals(3, GameState.command(false));
        assertEquals(4, GameState.command(true));
        back();
        assertTrue(GameHarness.menu().isOpen());
        assertFalse(GameCanvas.showMoreGames);
        GameHarness.choose(6);
        GameHarness.press(-6);
        assertTrue(GameCanvas.showMoreGames);
        GameCanvas.showMoreGames = false;
        GameHarness.menu().syncState();
    }

    @Test
    public void continueWithoutSaveSaysSo() {
        assertFalse(GameWorld.hasSave());
        GameHarness.choose(128);
        assertEquals(512, GameHarness.dialog().menuMode);
        back();
        assertTrue(GameHarness.menu().isOpen());
        assertEquals(0, GameWorld.level);
    }

    @Test
    public void soundStaysOffWhenTheSplashAnsweredNo() {
        // start(false, 0) leaves Sound.enabled false, so Sound on (100) plays nothing.
        assertFalse(Sound.enabled);
        GameHarness.choose(100);
        assertFalse(Sound.playing);
        assertTrue(GameHarness.menu().isOpen());
    }

    /**
     * While the canvas is hidden, frames leave GameState.frame unchanged. After showNotify the
     * message flag is set, and music stays off because 101 turned sound off. The finally block
     * restores the flags for later tests.
     */
    @Test
    public void hidingTheCanvasPausesAndShowingResumesWithTheMessageAndNoMusicAfterSoundOff() {
        // As if the splash had been answered yes: Sound on, then Sound off before the pause.
        Sound.enabled = true;
        try {
            GameHarness.choose(100);
            GameHarness.choose(101);
            final int frame = GameState.frame;
            Framework.canvas.hideNotify();
            GameHarness.frames(3);
            assertEquals(frame, GameState.frame);
            Framework.canvas.showNotify();
            assertTrue(GameCanvas.showMessage);
            assertFalse(Sound.playing);
            GameHarness.frames(3);
            assertEquals(frame + 3, GameState.frame);
        } finally {
            Sound.enabled = false;
            GameCanvas.showMessage = false;
        }
    }
}
