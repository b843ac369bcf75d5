/*
 * Checks GameWorld's collision queries and object triggers on levels loaded as shipped, with one
 * game started for the class and brought to the title menu. Each test first calls level to load a
 * fresh copy of a level. It then adds objects of its own, or empties the object list, and asks
 * isAreaBlocked about a one-pixel point through blocked. The hit is read back from hitColumn,
 * hitRow and hitTile. The query options collisionMode, collisionSide, ignoredObject and
 * pushObjects last for one query only, so the tests set them again before every call that needs
 * them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.LevelPlayTest.find;
import static unnamed.LevelPlayTest.shows;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What blocks a box (GameWorld.hasCollision) and what a trigger does, on the shipped levels. Level
 * 2's tiles (16 px): grass in row 17; in row 16 a bush at column 4, a stone at 28; a jump-through
 * ledge at columns 15..19 of row 14.
 */
public class LevelRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start(false, 0);
        GameHarness.toTitle();
    }

    // The level as shipped: what a test changed and startLevel saved is dropped first.
    private static void level(final int level) {
        // The stored record for the level is number 168 plus the level, so level 2 deletes record
        // 170 before startLevel reads the level again.
        GameWorld.level = -2;
        ResourceLoader.deleteResource(168 + level, null);
        GameWorld.startLevel(level, true);
        Dialogs.advance(2);
    }

    /**
     * A 1 by 1 box tests a single pixel, so the coordinates below map straight onto tiles: x 248
     * is column 15 (248 / 16 = 15.5) and y 228 is row 14.
     */
    private static boolean blocked(final int x, final int y) {
        return GameWorld.isAreaBlocked(x, y, 1, 1);
    }

    /**
     * The new object is appended to GameWorld.objects, which is where collision queries, trigger
     * lookups and find all walk. It is returned so the test can change its state or position
     * later.
     */
    private static GameObject add(final int type, final int state, final int x, final int y) {
        final GameObject obj = GameObject.create(type);
        obj.state = state;
        obj.spawnAt(x, y, 0);
        GameWorld.objects.append(obj);
        return obj;
    }

    @Test
    public void tileShapesDecideWhatBlocks() {
        // (8, 272) is column 0 of the grass row 17. The 16 px boxes at (8, 256) and (64, 256)
        // cover row 16, where column 4 holds the bush, and neither is blocked. (456, 270) falls in
        // column 28, row 16, which is the stone.
        level(2);
        assertTrue(blocked(8, 272));
        assertFalse(GameWorld.isAreaBlocked(8, 256, 16, 16));
        assertFalse(GameWorld.isAreaBlocked(64, 256, 16, 16));
        assertTrue(blocked(456, 270));
        // the ledge is a 5 px strip on top of its tile
        assertTrue(blocked(248, 228));
        // After a hit, the column, row and tile number of the tile that blocked are left in these
        // fields.
        assertEquals(15, GameWorld.hitColumn);
        assertEquals(14, GameWorld.hitRow);
        assertEquals(3, GameWorld.hitTile);
        // The ledge's top is at y 224 (row 14 × 16), and its strip covers y 224 to 228, so one
        // pixel lower is free.
        assertFalse(blocked(248, 229));
        // from another side the ledge has no shape; solid tiles keep theirs
        GameWorld.collisionSide = 1;
        assertFalse(blocked(248, 224));
        // collisionSide is set again because the previous query has reset it to 0.
        GameWorld.collisionSide = 1;
        assertTrue(blocked(456, 270));
    }

    @Test
    public void passModesSplitTheJumpThroughTilesFromTheRest() {
        level(2);
        // Mode 1 makes only the jump-through ledge solid, and mode 2 makes only the other solid
        // tiles solid, as the four queries below show.
        GameWorld.collisionMode = 1;
        assertTrue(blocked(248, 224));
        GameWorld.collisionMode = 1;
        assertFalse(blocked(8, 272));
        GameWorld.collisionMode = 2;
        assertFalse(blocked(248, 224));
        GameWorld.collisionMode = 2;
        assertTrue(blocked(8, 272));
        // above the map is a wall, but not to mode 1 or another side
        assertTrue(blocked(8, -4));
        // Above the map, hitTile reads 0.
        assertEquals(0, GameWorld.hitTile);
        GameWorld.collisionMode = 1;
        assertFalse(blocked(8, -4));
        GameWorld.collisionSide = 2;
        assertFalse(blocked(8, -4));
    }

    @Test
    public void scanDownStopsAtTheFirstSurface() {
        level(2);
        // scanDown returns the y of the first surface found at or below y 100 in that column.
        // Column 0 gives the grass top 272 (17 × 16), x 248 gives the ledge top 224 (14 × 16), and
        // x 456 gives the stone top 256 (16 × 16).
        assertEquals(272, GameWorld.scanDown(8, 100));
        assertEquals(224, GameWorld.scanDown(248, 100));
        assertEquals(256, GameWorld.scanDown(456, 100));
        add(24, 0, 40, 200);
        // An added type 24 object spawned at y 200 becomes the first surface, at 184.
        assertEquals(184, GameWorld.scanDown(40, 100));
    }

    @Test
    public void objectsBlockByTypeAndState() {
        level(2);
        // A bare GameObject is the list's head; find walks from its next back round to it. The
        // level's own objects therefore drop out and only the five added ones can block.
        GameWorld.objects = new GameObject();
        final GameObject gate = add(0, 0, 40, 200);
        final GameObject block = add(3, 0, 100, 200);
        add(10, 0, 160, 200);
        add(17, 0, 200, 200);
        add(22, 0, 240, 200);
        // a gate blocks while closed; a player's up opens the gates beside it for a while
        assertTrue(blocked(40, 190));
        assertEquals(0, GameWorld.hitTile);
        // The selection box spans x 30 to 50 on row 190, which covers the gate at x 40.
        // resetCooldowns then gives that gate a counter of 45, and while it runs the gate no
        // longer blocks.
        GameWorld.setSelectionBounds(30, 190, 20, 1);
        GameWorld.resetCooldowns(45);
        assertEquals(45, gate.counter);
        assertFalse(blocked(40, 190));
        // a breakable block only while whole
        assertTrue(blocked(100, 190));
        // An object hit reports minus its type: the block reads -3, the solid -17 and the platform
        // -22. A type 0 gate therefore reads 0.
        assertEquals(-3, GameWorld.hitTile);
        block.state = 1;
        assertFalse(blocked(100, 190));
        // coins never block, solid blocks and platforms always
        assertFalse(blocked(160, 195));
        assertTrue(blocked(200, 190));
        assertEquals(-17, GameWorld.hitTile);
        assertTrue(blocked(240, 195));
        assertEquals(-22, GameWorld.hitTile);
        // objects count only for side 0, outside mode 1, and not for the ignored one
        GameWorld.collisionSide = 1;
        assertFalse(blocked(200, 190));
        GameWorld.collisionMode = 1;
        assertFalse(blocked(200, 190));
        GameWorld.ignoredObject = find(17, 200);
        assertFalse(blocked(200, 190));
    }

    @Test
    public void aCrateBlocksUnlessPushedAndThePushNeedsRoom() {
        level(2);
        GameWorld.objects = new GameObject();
        // With no push, the crate reports -1, its negated type 1.
        final GameObject crate = add(1, 0, 100, 200);
        assertTrue(GameWorld.isAreaBlocked(88, 190, 8, 4));
        assertEquals(-1, GameWorld.hitTile);
        GameWorld.pushObjects = true;
        assertFalse(GameWorld.isAreaBlocked(88, 190, 8, 4));
        // The pushing query passes and moves the crate 4 px, from 100 to 104. boxLeft keeps the
        // left edge, 88, of the box that was asked about.
        assertEquals(104, crate.x);
        assertEquals(88, GameWorld.boxLeft);
        // against the stone (column 28, row 16) it stays: the pushing query passes, the next blocks
        crate.spawnAt(440, 272, 0);
        GameWorld.pushObjects = true;
        // Beside the stone the pushing query still passes, but the crate is left at 440. The next
        // query, made without push, is blocked by it.
        assertFalse(GameWorld.isAreaBlocked(424, 260, 12, 4));
        assertEquals(440, crate.x);
        assertTrue(GameWorld.isAreaBlocked(424, 260, 12, 4));
    }

    @Test
    public void collisionOptionsLastOneQuery() {
        level(2);
        final GameObject solid = add(24, 0, 40, 200);
        GameWorld.collisionMode = 2;
        GameWorld.collisionSide = 1;
        GameWorld.ignoredObject = solid;
        GameWorld.pushObjects = true;
        // Only the query's side effect on the options matters here; its result is not checked.
        blocked(8, 100);
        assertEquals(0, GameWorld.collisionMode);
        assertEquals(0, GameWorld.collisionSide);
        assertNull(GameWorld.ignoredObject);
        assertFalse(GameWorld.pushObjects);
        // ignoredObject is null again, so the solid at 40, 200 blocks once more.
        assertTrue(blocked(40, 190));
    }

    @Test
    public void aHintShowsAtMostThreeTimesAndOnlyWhenHintsAreOn() {
        level(2);
        final GameObject hint = find(50, 184);
        GameState.hintsEnabled = false;
        // With hints off, trigger returns false and sets no text.
        assertFalse(GameWorld.trigger(hint));
        assertNull(GameWorld.messageLines);
        GameState.hintsEnabled = true;
        for (int i = 1; i <= 3; ++i) {
            // The message is cleared before each trigger, so shows can only see text from this
            // one.
            GameWorld.setText((String) null, false);
            assertTrue(GameWorld.trigger(hint));
            assertTrue(shows(740));
            assertEquals(i, hint.counter);
            // The hint stays in the object list for its first two showings and is gone after the
            // third.
            assertEquals(i < 3, find(50, 184) == hint);
        }
        final GameObject hidden = find(50, 676);
        hidden.visible = false;
        // A hint that is not visible does not trigger.
        assertFalse(GameWorld.trigger(hidden));
    }

    @Test
    public void aSwitchPatchesTheTilesOnceForItsBit() throws Exception {
        level(2);
        final GameObject lever = find(50, 648);
        assertEquals(-1, GameWorld.tileAt(43 * 16, 272));
        assertTrue(GameWorld.trigger(lever));
        // The lever sets bit 1 of switchMask, turns column 43 of row 17 from -1 into tile 4, and
        // leaves the list.
        assertEquals(1, GameWorld.switchMask);
        assertEquals(4, GameWorld.tileAt(43 * 16, 272));
        assertNull(find(50, 648));
        // a second switch of the same bit patches nothing again
        final java.lang.reflect.Field field = GameWorld.class.getDeclaredField("tiles");
        field.setAccessible(true);
        ((byte[]) field.get(null))[17 * 90 + 43] = -1;
        final GameObject again = add(50, 3, 700, 200);
        assertTrue(GameWorld.trigger(again));
        // The second switch, state 3 at x 700, leaves column 43 at -1. Column 44 still holds the
        // first patch.
        assertEquals(-1, GameWorld.tileAt(43 * 16, 272));
        assertEquals(4, GameWorld.tileAt(44 * 16, 272));
    }

    @Test
    public void aDialogTriggerWithANegativeParamShowsOnce() {
        level(2);
        final GameObject once = find(50, 392);
        assertTrue(GameWorld.trigger(once));
        assertTrue(shows(762));
        // The level's dialog trigger at x 392 is removed once it has shown. The added one with
        // param 2 shows the same text and stays in the list.
        assertNull(find(50, 392));
        Dialogs.advance(2);
        final GameObject kept = add(50, 4, 420, 272);
        kept.param = 2;
        assertTrue(GameWorld.trigger(kept));
        assertTrue(shows(762));
        assertSame(kept, find(50, 420));
    }

    @Test
    public void theGemBonusAsksThenRemindsThenPaysForFiveGems() {
        level(3);
        final GameObject bonus = find(50, 856);
        // The chest is the object just after the bonus in the list, and it starts hidden.
        final GameObject chest = (GameObject) bonus.next;
        assertFalse(chest.visible);
        GameObject.gems = 4;
        GameWorld.flags[1] = 0;
        // The first trigger, with flag 1 clear and 4 gems, asks (text 764) and sets flag 1. The
        // second trigger reminds (765) and keeps the gems.
        assertTrue(GameWorld.trigger(bonus));
        assertTrue(shows(764));
        assertTrue(GameWorld.hasFlag(1));
        Dialogs.advance(2);
        GameWorld.trigger(bonus);
        assertTrue(shows(765));
        assertEquals(4, GameObject.gems);
        Dialogs.advance(2);
        GameObject.gems = 5;
        // With 5 gems the bonus pays (766). It empties the gems, shows the chest, appends a type
        // 59 object at the list's end and removes itself. Bit 3 of bonusLevels stays clear.
        GameWorld.trigger(bonus);
        assertTrue(shows(766));
        assertEquals(0, GameObject.gems);
        assertTrue(chest.visible);
        assertEquals(59, ((GameObject) GameWorld.objects.get(GameWorld.objects.size() - 1)).type);
        assertNull(find(50, 856));
        assertEquals(0L, GameWorld.bonusLevels & 1L << 3);
    }
}
