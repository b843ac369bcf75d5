/*
 * Checks that a save restores a game through Continue: player position, coins, score, coin and gem
 * objects, the switch mask, a patched tile, items and flags. It also checks a save made during the
 * closing story and that resetProgress deletes every record store. Before each test, title() runs
 * StoryTravelTest's reset, so no save, story or dialog is left over from the test before. The
 * helpers count objects by walking GameWorld.objects.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saves (the game in slot 167, each level in its own slot) and Continue, through the in-game menu,
 * the title menu and the record stores. One MIDlet runs for the class; records stay in memory.
 */
public class SaveContinueTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start(false, 0);
        GameHarness.toTitle();
    }

    @Before
    public void title() {
        // A throwaway StoryTravelTest instance is used only for its @Before method. That method
        // lets any story or travel finish, releases any open dialog, returns to the main menu if a
        // level is loaded, and wipes all progress.
        new StoryTravelTest().title();
    }

    /**
     * GameWorld.objects heads a circular list and is not an object itself, so the walk starts at
     * its next and stops on reaching it again. An empty world gives 0.
     */
    private static int count(final int type) {
        int n = 0;
        for (GameObject obj = (GameObject) GameWorld.objects.next; obj != GameWorld.objects; obj = (GameObject) obj.next) {
            n += obj.type == type ? 1 : 0;
        }
        return n;
    }

    /**
     * Walks right onto level 2's first coin and waits until it has flown to the counter.
     */
    private static void takeACoin() {
        StoryTravelTest.hold(-4, 16);
        GameHarness.frames(30);
    }

    private static void menu() {
        GameHarness.press(-7);
        GameHarness.frames(6);
    }

    /**
     * After the coin, stepping onto the type-50 object in state 3 is expected to open the switch.
     * Quit and Continue (argument 128) must then bring back every recorded value, with that object
     * gone and switchMask at 1.
     */
    @Test
    public void aSaveOnLevelTwoContinuesWithTheCoinTakenAndTheSwitchOpen() {
        StoryTravelTest.newGame();
        takeACoin();
        StoryTravelTest.stepOnto(StoryTravelTest.find(50, 3));
        GameHarness.frames(10);
        final GameObject before = GameWorld.player;
        final int x = before.x;
        final int y = before.y;
        final int score = GameObject.score;
        final int coins = count(10);
        assertEquals(1, GameObject.coins);
        GameHarness.quit();
        assertNull(GameWorld.player);
        GameHarness.choose(128);
        assertEquals(2, GameWorld.level);
        assertEquals(x, GameWorld.player.x);
        assertEquals(y, GameWorld.player.y);
        assertEquals(1, GameObject.coins);
        assertEquals(score, GameObject.score);
        assertEquals(coins, count(10));
        assertNull(StoryTravelTest.find(50, 3));
        assertEquals(1, GameWorld.switchMask);
        final short[] patch = LevelPatches.patches[0][0];
        // patch[0] is read as a row-major tile index with 90 tiles per row and 16 pixels per tile,
        // and patch[1] as the tile expected there. For example, index 185 gives column 5, row 2,
        // so pixel 80, 32.
        assertEquals(patch[1], GameWorld.tileAt(patch[0] % 90 * 16, patch[0] / 90 * 16));
        assertTrue(GameWorld.hasItem(70));
        assertTrue(GameWorld.hasFlag(8));
        assertFalse(Dialogs.isActive());
    }

    /**
     * The save made on opening the menu overwrites resource 170, so Continue brings back the world
     * without the taken coin. After GameState.queueResource(-170), the resource reads as the
     * shipped bytes again, and Continue returns every coin.
     */
    @Test
    public void theShippedLevelStateIsReadUntilASaveOverridesIt() {
        final byte[] shipped = ResourceLoader.getBytes(170);
        assertEquals(0, shipped[0]);
        StoryTravelTest.newGame();
        final int coins = count(10);
        takeACoin();
        // Back to the start, so that the coin's place is free when it comes back.
        StoryTravelTest.hold(-3, 16);
        menu();
        assertFalse(java.util.Arrays.equals(shipped, ResourceLoader.getBytes(170)));
        GameHarness.choose(128);
        assertEquals(coins - 1, count(10));
        menu();
        GameState.queueResource(-170);
        assertArrayEquals(shipped, ResourceLoader.getBytes(170));
        GameHarness.choose(128);
        assertEquals(coins, count(10));
    }

    @Test
    public void aSaveMadeInTheClosingStoryReplaysIt() {
        StoryTravelTest.newGame();
        GameWorld.playStory(3);
        GameHarness.frames(60);
        GameWorld.saveGame();
        GameWorld.continueGame();
        assertEquals(3, GameWorld.mode);
        assertEquals(-2, GameWorld.level);
        assertEquals(Util.wrap(Util.split(TextTable.text(364))[0], 0, 216)[0], GameWorld.messageLines[0]);
    }

    /**
     * Quit sets GameObject.gems to 0, and Continue brings back the count of 1 with one gem object
     * fewer. After resetProgress no record store is left, so Continue shows the dialog with
     * menuMode 512 and stays on level 0.
     */
    @Test
    public void gemsTakenOnLevelThreeComeBackWithContinueAndResetProgressWipesEverySlot() throws Exception {
        StoryTravelTest.newGame();
        StoryTravelTest.stepOnto(StoryTravelTest.find(50, 0));
        assertEquals(3, GameWorld.level);
        StoryTravelTest.skipDialogs();
        final int gems = count(11);
        StoryTravelTest.stepOnto(StoryTravelTest.find(11, 0));
        GameHarness.frames(2);
        assertEquals(1, GameObject.gems);
        GameHarness.quit();
        assertEquals(0, GameObject.gems);
        GameHarness.choose(128);
        assertEquals(gems - 1, count(11));
        assertEquals(1, GameObject.gems);
        GameHarness.quit();
        assertTrue(GameWorld.hasSave());
        assertTrue(RecordStore.listRecordStores().length >= 3);
        GameWorld.resetProgress();
        assertFalse(GameWorld.hasSave());
        assertNull(RecordStore.listRecordStores());
        GameHarness.choose(128);
        assertEquals(512, GameHarness.dialog().menuMode);
        assertEquals(0, GameWorld.level);
    }
}
