/*
 * Starts the MIDlet with sound on and second argument 1, which yields the "fr" locale. It checks
 * that the intro screen stored under key 5 hands over to the title menu on level 0, along with the
 * title's two commands, its French text and how the selection moves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import portinglib.Framework;

public class StartTest {
    @Test
    public void startsThroughSplashLanguageAndIntroToTheTitleMenu() throws Exception {
        GameHarness.start(true, 1);
        assertTrue(GameState.soundOn);
        assertEquals("fr", Framework.localeName);
        assertTrue(Framework.languageChosen);
        // The intro plays first, then hands over to the title menu over the panning level 0.
        assertTrue(GameState.screens.get(new Integer(5)) instanceof SplashScreen);
        GameHarness.toTitle();
        assertEquals(null, GameState.screens.get(new Integer(5)));
        assertEquals(0, GameWorld.level);
        final GameScreen title = GameHarness.menu();
        assertEquals(120, title.game.sceneCode);
        assertTrue(title.isOpen());
        // GameState.command(false) and command(true) give the title's two commands: 2 and 6.
        assertEquals(2, GameState.command(false));
        assertEquals(6, GameState.command(true));
        assertEquals(TextTable.text(601), "Jouer");
        // Up from the first item wraps to the last.
        GameHarness.press(-2);
        // From the first item, -2 selects the item with argument 128, and two presses of -1 then
        // reach argument 6.
        assertEquals(128, title.game.currentArg());
        GameHarness.press(-1);
        GameHarness.press(-1);
        assertEquals(6, title.game.currentArg());
        assertFalse(Container.busyMode);
    }
}
