package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The in-game Quit with the splash's sound question answered yes: it pauses the music and asks
 * (mode 4608); either answer ends the session at the title, every time in a run.
 */
public class QuitWithSoundTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start(true, 0);
        GameHarness.toTitle();
    }

    private static void quit(final int key) {
        GameHarness.press(-7);
        GameHarness.frames(6);
        GameHarness.choose(102);
        assertEquals(4608, GameHarness.dialog().menuMode);
        assertTrue(GameScreen.quitPending);
        GameHarness.press(key);
        GameHarness.frames(6);
        assertEquals(0, GameWorld.level);
        assertNull(GameWorld.player);
        assertEquals(120, GameHarness.menu().game.sceneCode);
        assertTrue(GameHarness.menu().isOpen());
        assertFalse(Sound.muted);
    }

    @Test
    public void everyQuitEndsTheSessionAndYesBringsTheMusicBack() {
        StoryTravelTest.newGame();
        quit(-6);
        assertTrue(Sound.playing);
        GameHarness.choose(128);
        assertEquals(2, GameWorld.level);
        quit(-7);
        // A new game over the save: Start, then yes to starting over.
        GameHarness.choose(30);
        GameHarness.press(-6);
        StoryTravelTest.playOut();
        StoryTravelTest.skipDialogs();
        assertEquals(2, GameWorld.level);
        quit(-6);
    }
}
