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
 * Playing a level with keys held on the canvas, from a new game on the title menu. One MIDlet runs
 * for the class; a test that needs level 2 asks for it with atLevelTwo.
 */
public class LevelPlayTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start(false, 0);
        GameHarness.toTitle();
    }

    // Start on the title menu (yes, if it asks before it overwrites a save).
    private static void chooseStart() {
        GameHarness.choose(30);
        if (GameHarness.dialog() != null && GameHarness.dialog().menuMode == 2304) {
            GameHarness.press(-6);
        }
    }

    // The left soft key turns the story's pages until the game starts.
    private static void skipStory() {
        for (int i = 0; i < 30 && GameWorld.mode == 2; ++i) {
            GameHarness.press(-6);
        }
        GameHarness.frames(2);
    }

    // Level 2 with the player back at its start door, lives and health full, no dialog up.
    private static GameObject atLevelTwo() {
        if (GameHarness.dialog() != null && GameHarness.dialog().isOpen()) {
            GameHarness.frames(15);
            GameHarness.press(-5);
        }
        if (GameWorld.level == 0) {
            chooseStart();
            skipStory();
        } else if (GameWorld.level != 2) {
            GameWorld.startLevel(2, true);
        }
        Dialogs.advance(2);
        GameObject.lives = 5;
        GameObject.health = 24;
        GameObject.effectTimer = 0;
        GameWorld.player.spawnAt(40, 272, 0);
        GameHarness.frames(2);
        return GameWorld.player;
    }

    static void moveTo(final GameObject obj, final int x, final int y) {
        obj.x = x;
        obj.y = y;
        obj.updateBounds();
    }

    static void hold(final int keyCode, final int frames) {
        Framework.canvas.keyPressed(keyCode);
        GameHarness.frames(frames);
        Framework.canvas.keyReleased(keyCode);
    }

    static GameObject find(final int type, final int x) {
        for (GameObject obj = (GameObject) GameWorld.objects.next; obj != GameWorld.objects; obj = (GameObject) obj.next) {
            if (obj.type == type && (x < 0 || obj.x == x)) {
                return obj;
            }
        }
        return null;
    }

    static boolean shows(final int text) {
        return GameWorld.messageLines != null && TextTable.text(text).startsWith(GameWorld.messageLines[0]);
    }

    @Test
    public void newGameTellsTheStoryAndStartsLevelTwoAtTheDoor() {
        atLevelTwo();
        GameHarness.quit();
        assertEquals(0, GameWorld.level);
        chooseStart();
        assertEquals(2, GameWorld.mode);
        assertTrue(shows(256));
        GameHarness.press(-6);
        assertFalse(shows(256));
        skipStory();
        assertEquals(2, GameWorld.level);
        assertEquals(40, GameWorld.player.x);
        assertTrue(GameWorld.hasItem(70));
        // the level's first dialog; the left soft key skips all its lines
        assertTrue(Dialogs.isActive());
        assertTrue(shows(760));
        GameHarness.press(-6);
        assertFalse(Dialogs.isActive());
        assertNull(GameWorld.messageLines);
    }

    @Test
    public void heldKeysWalkAndAJumpLandsOnTheLedge() {
        final GameObject p = atLevelTwo();
        moveTo(p, 212, 272);
        hold(-4, 8);
        GameHarness.frames(4);
        assertEquals(0, p.facing);
        assertEquals(244, p.x);
        assertEquals(272, p.y);
        // up through the jump-through ledge (row 14, y 224) and down onto it
        final int x = p.x;
        GameHarness.press(-5);
        assertTrue(p.y < 272);
        GameHarness.frames(30);
        assertEquals(224, p.y);
        assertEquals(x, p.x);
        // left walks off the ledge's end and keeps going while it falls to the ground
        hold(-3, 4);
        GameHarness.frames(20);
        assertEquals(1, p.facing);
        assertTrue(p.x < 228);
        assertEquals(272, p.y);
    }

    @Test
    public void aCoinScoresAndFliesToTheCounter() {
        final GameObject p = atLevelTwo();
        final int coins = GameObject.coins;
        final int score = GameObject.score;
        moveTo(p, 88, 272);
        hold(-4, 3);
        assertNull(find(10, 104));
        assertEquals(score + 10, GameObject.score);
        // the coin counts once it has flown to the counter
        assertEquals(coins, GameObject.coins);
        GameHarness.frames(40);
        assertEquals(coins + 1, GameObject.coins);
    }

    @Test
    public void theItemIsCarriedAndShownOnItsScreen() {
        final GameObject p = atLevelTwo();
        final GameObject lantern = find(72, -1);
        moveTo(p, 996, 208);
        // taken on the second step; the world waits under the item screen though right is held
        hold(-4, 8);
        assertEquals(1004, p.x);
        assertNull(find(72, -1));
        assertTrue(GameWorld.hasItem(72));
        assertSame(lantern, GameWorld.inventory.find(72));
        final MenuScreen screen = GameHarness.dialog();
        assertEquals(512, screen.menuMode);
        GameHarness.press(-5);
        GameHarness.frames(6);
        assertFalse(screen.isOpen());
        final int after = p.x;
        hold(-4, 2);
        assertEquals(after + 8, p.x);
    }

    @Test
    public void theEnemyCostsHealthAndALifeRestartsAtTheDoor() {
        final GameObject p = atLevelTwo();
        final GameObject enemy = find(20, -1);
        moveTo(p, enemy.x, 272);
        GameHarness.frame();
        assertEquals(20, GameObject.health);
        assertEquals(5, GameObject.lives);
        // spared for a moment after a hit
        moveTo(p, enemy.x, 272);
        GameHarness.frame();
        assertEquals(20, GameObject.health);
        GameObject.effectTimer = 0;
        GameObject.health = 4;
        moveTo(p, enemy.x, 272);
        GameHarness.frame();
        assertEquals(4, GameObject.lives);
        assertTrue(GameObject.fadeTimer > 0);
        GameHarness.frames(22);
        assertEquals(40, p.x);
        assertEquals(24, GameObject.health);
    }

    @Test
    public void noLivesLeftIsGameOverAndItsAnswerStartsAgainFromTheTitle() {
        loseTheLastLife(0);
        assertEquals(3584, GameHarness.dialog().menuMode);
        assertEquals(2, GameWorld.gameOverLevel);
        // no level completed yet: the save goes and play returns to the title
        GameHarness.press(-5);
        GameHarness.frames(6);
        assertEquals(0, GameWorld.level);
        assertFalse(GameWorld.hasSave());
        assertEquals(120, GameHarness.menu().game.sceneCode);
        chooseStart();
        skipStory();
        assertEquals(2, GameWorld.level);
        assertEquals(5, GameObject.lives);
    }

    @Test
    public void gameOverAfterALevelDoneStartsANewPlayerOnTheMap() {
        loseTheLastLife(1);
        GameHarness.press(-5);
        GameHarness.frames(2);
        assertEquals(1, GameWorld.level);
        assertEquals(72, GameWorld.player.x);
        assertEquals(5, GameObject.lives);
    }

    private static void loseTheLastLife(final int levelsCompleted) {
        final GameObject p = atLevelTwo();
        GameWorld.levelsCompleted = levelsCompleted;
        GameObject.lives = 1;
        GameObject.health = 4;
        moveTo(p, find(20, -1).x, 272);
        GameHarness.frames(3);
        assertEquals(0, GameObject.lives);
    }

    @Test
    public void aHintShowsItsTextAsThePlayerStepsIn() {
        final GameObject p = atLevelTwo();
        final GameObject hint = find(50, 184);
        final int seen = hint.counter;
        moveTo(p, 160, 272);
        hold(-4, 4);
        assertTrue(shows(740));
        assertEquals(seen + 1, hint.counter);
    }

    @Test
    public void aDialogTurnsItsLinesOnFire() {
        final GameObject p = atLevelTwo();
        moveTo(p, 372, 272);
        hold(-4, 4);
        assertTrue(Dialogs.isActive());
        assertTrue(shows(762));
        // the player waits while it is up
        assertEquals(19, GameState.command(false));
        final int x = p.x;
        hold(-4, 3);
        assertEquals(x, p.x);
        GameHarness.press(-5);
        assertTrue(shows(763));
        GameHarness.press(-5);
        assertFalse(Dialogs.isActive());
    }

    @Test
    public void theLeverLaysPlanksOverThePit() {
        final GameObject p = atLevelTwo();
        assertEquals(-1, GameWorld.tileAt(43 * 16, 17 * 16));
        moveTo(p, 630, 224);
        hold(-4, 4);
        assertEquals(1, GameWorld.switchMask);
        assertEquals(4, GameWorld.tileAt(43 * 16, 17 * 16));
        assertNull(find(50, 648));
        // now the pit can be walked over
        moveTo(p, 680, 272);
        hold(-4, 36);
        assertTrue(p.x > 816);
        assertEquals(272, p.y);
    }

    @Test
    public void theExitLeadsToLevelThreeAtItsDoor() {
        final GameObject p = atLevelTwo();
        moveTo(p, 1356, 272);
        hold(-4, 4);
        assertEquals(3, GameWorld.level);
        assertEquals(40, p.x);
        assertEquals(272, p.y);
        assertTrue(GameWorld.hasSave());
        // level 3's first visit opens with its dialog
        assertTrue(shows(769));
    }

    @Test
    public void twoLevelsDoneOpenMarkerFortyOneToTheLastLevelWhoseExitEndsPlay() {
        atLevelTwo();
        // as after level 3 (dialog 6) and the home's two catch-up dialogs
        GameWorld.levelsCompleted = 2;
        GameWorld.levelsSeen = 2;
        GameWorld.startTravel(0x100 | 2);
        GameHarness.frames(40);
        assertEquals(1, GameWorld.level);
        hold(-4, 130);
        GameHarness.frames(4);
        assertEquals(640, GameWorld.player.x, 12);
        GameHarness.press(-1);
        GameHarness.frames(40);
        assertEquals(4, GameWorld.level);
        assertEquals(2, GameWorld.region);
        moveTo(GameWorld.player, 580, 272);
        hold(-4, 4);
        assertEquals(3, GameWorld.mode);
        assertTrue(shows(364));
        for (int i = 0; i < 30 && GameWorld.mode == 3; ++i) {
            GameHarness.press(-6);
        }
        // on the way home the end of play shows, for the coins earned
        assertEquals(1, GameWorld.mode);
        assertEquals(-1, GameWorld.travelLevel);
        assertEquals(3840, GameHarness.dialog().menuMode);
    }
}
