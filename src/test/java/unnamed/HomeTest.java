/*
 * Drives one emulated game through the home's play, build and select modes by key presses and
 * frames, then checks the world's cells, tiles, budget, inventory and open screens. The game
 * starts once for the class and every test shares it: resetHome runs before each test to close
 * whatever was left open, reset the home through the build menu and return to play, so a test may
 * rely only on that state. Keys -6 and -7 answer menus and dialogs, -5 is fire, and -1 to -4 move
 * up, down, left and right, as moveTo's choice of key shows. Private cursor fields are read by
 * reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.choose;
import static unnamed.GameHarness.dialog;
import static unnamed.GameHarness.frame;
import static unnamed.GameHarness.frames;
import static unnamed.GameHarness.menu;
import static unnamed.GameHarness.press;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import portinglib.Framework;

/**
 * The home's play, build and select modes with their soft keys and menus (scenes 124, 125, 126, 95, 97).
 * Each test starts in play mode in a reset home: cells at 11, 14 (home stone), 16 (nest) in row 29 and
 * 20, 22 in row 27; walls at 13/30, 18/29, 19/29, 19/28.
 */
public class HomeTest {
    @BeforeClass
    public static void start() throws Exception {
        // A silent start with the first language, title item 30, then -6 until level 2 is reached
        // with no dialog up (at most 40 presses); from there a travel to -254 leads home.
        GameHarness.start(false, 0);
        GameHarness.toTitle();
        choose(30);
        for (int i = 0; i < 40 && (GameWorld.level != 2 || Dialogs.isActive()); ++i) {
            press(-6);
        }
        GameWorld.startTravel(-254);
        arrive();
        // The first visit builds the home; the player is at the nest (marker 2).
        assertEquals(5, GameWorld.cells.size());
        assertEquals(GameWorld.findMarker(2).x, GameWorld.player.x);
        // 58 and equal to the budget: the new home has nothing left to spend, which the refused
        // third wall in the build test relies on.
        assertEquals(58, GameWorld.usedBudget);
        assertEquals(GameWorld.budget, GameWorld.usedBudget);
        // Travel puts the player on the nest's floor, where it walks.
        Framework.canvas.keyPressed(-3);
        frames(3);
        Framework.canvas.keyReleased(-3);
        assertTrue(GameWorld.player.x < GameWorld.findMarker(2).x);
    }

    /** Frames until a travel has landed and the player may act. */
    private static void arrive() {
        // Waits for mode 0 with command 14 or 18, answering any dialog with -6; after 300 frames
        // it stops without failing, leaving the test's own asserts to catch a travel that never
        // landed.
        for (int i = 0; i < 300 && (GameWorld.mode != 0 || left() != 14 && left() != 18); ++i) {
            if (Dialogs.isActive()) {
                press(-6);
            }
            frame();
        }
    }

    /** Closes what a test left open, resets the home (build menu) and goes back to play. */
    @Before
    public void resetHome() {
        // At most nine rounds: screen 126 is closed through item 97, the build menu 125 through
        // item 71 (back to play), anything else through -7.
        for (int i = 0; i < 9 && (GameWorld.editMode != 0 || GameWorld.topScreenId() != -1 || dialog() != null); ++i) {
            if (GameWorld.topScreenId() == 126) {
                choose(97);
            } else if (GameWorld.topScreenId() == 125) {
                choose(71);
            } else {
                press(-7);
            }
        }
        build();
        press(-7);
        // Item 70 resets the home; its dialog (menuMode 3072) is answered yes with -6, and item 71
        // then leaves build mode.
        choose(70);
        assertEquals(3072, dialog().menuMode);
        press(-6);
        press(-7);
        choose(71);
        assertEquals(0, GameWorld.editMode);
        assertEquals(14, left());
    }

    /**
     * Reads a private field by reflection; owner is null for static fields such as the cursor
     * ones.
     */
    private static Object field(final Object owner, final Class type, final String name) throws Exception {
        final Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * The command GameState.command(false) reports; command(true) gives the other. Tests compare
     * both with fixed command ids, -1 where SoftKeys would draw no label.
     */
    private static int left() {
        return GameState.command(false);
    }

    private static int cursor(final String name) throws Exception {
        return ((Integer) field(null, GameWorld.class, name)).intValue();
    }

    /** A quick tap: pressed and released within one frame. */
    private static void tap(final int key) {
        // Both events go in before the frame, so the game sees a press shorter than a frame and
        // moves the build cursor one tile.
        Framework.canvas.keyPressed(key);
        Framework.canvas.keyReleased(key);
        frame();
    }

    private static void moveTo(final int x, final int y) throws Exception {
        // Fixes x first, then y, one tap per step; after 40 taps the asserts report where it
        // stopped.
        for (int i = 0; i < 40 && (cursor("cursorX") != x || cursor("cursorY") != y); ++i) {
            tap(cursor("cursorX") > x ? -3 : cursor("cursorX") < x ? -4 : cursor("cursorY") > y ? -1 : -2);
        }
        assertEquals(x, cursor("cursorX"));
        assertEquals(y, cursor("cursorY"));
    }

    private static BoardCell cellAt(final int x) {
        // Keeps the last cell found at this x, or null when none is there.
        BoardCell cell = null;
        for (int i = 0; i < GameWorld.cells.size(); ++i) {
            cell = ((BoardCell) GameWorld.cells.elementAt(i)).x == x ? (BoardCell) GameWorld.cells.elementAt(i) : cell;
        }
        return cell;
    }

    private static int tile(final int x, final int y) {
        // Converts tile coordinates to pixels: tile (13, 30) is asked for at 13 * tileSize, 30 *
        // tileSize.
        return GameWorld.tileAt(x * GameWorld.tileSize, y * GameWorld.tileSize);
    }

    private static void assertLabel(final int title, final int text) throws Exception {
        // Expects a label dialog (menuMode 512) whose first wrapped line is the whole text, so it
        // only holds for a text that fits one line; -7 then closes it.
        final MenuScreen label = dialog();
        assertEquals(512, label.menuMode);
        assertEquals(TextTable.text(title), field(label, Container.class, "label"));
        assertEquals(TextTable.text(text), ((String[]) field(label.labelField, TextLabel.class, "lines"))[0]);
        press(-7);
    }

    private static void build() {
        // -6 opens the home menu, scene 124, whose item 65 enters build mode.
        press(-6);
        choose(65);
        assertEquals(1, GameWorld.editMode);
    }

    private static void select(final int x) throws Exception {
        // Item 66 enters select mode; the cursor steps right with -4, at most five times, to the
        // cell at x, where command 9 shows and -6 opens screen 126.
        press(-6);
        choose(66);
        assertEquals(2, GameWorld.editMode);
        for (int i = 0; i < 5 && cursor("cursorX") != x; ++i) {
            tap(-4);
        }
        assertEquals(9, left());
        press(-6);
        assertEquals(126, GameWorld.topScreenId());
    }

    @Test
    public void homeMenuOffersItsCommandsAndBackCloses() {
        // In play the other soft key carries 18; once the home menu is open it carries 5.
        assertEquals(18, GameState.command(true));
        press(-6);
        final GameScreen menu = menu();
        assertEquals(124, menu.game.sceneCode);
        assertEquals(5, GameState.command(true));
        // The menu lists 65, 66, 79 and 67 in this order, starting on 65.
        final int[] items = {65, 66, 79, 67};
        for (int i = 0; i < items.length; ++i) {
            assertEquals(items[i], menu.game.currentArg());
            press(-2);
        }
        // -7 and item 67 each close the menu and leave play as it was.
        press(-7);
        assertEquals(-1, GameWorld.topScreenId());
        press(-6);
        choose(67);
        assertEquals(-1, GameWorld.topScreenId());
        assertEquals(14, left());
    }

    @Test
    public void buildModeRemovesAndBuildsWallsWithinTheBudget() throws Exception {
        build();
        // The cursor covers the whole nest cell, which is fixed: only the build menu.
        assertEquals(2, cursor("cursorW"));
        assertEquals(-1, left());
        assertEquals(17, GameState.command(true));
        // Removing the wall at 13/30 (command 22) takes usedBudget from 58 to 56; building on the
        // empty 13/29 (command 21) puts wall tile 10 there and spends the 2 again.
        moveTo(13, 30);
        assertEquals(22, left());
        press(-6);
        assertEquals(-1, tile(13, 30));
        assertEquals(56, GameWorld.usedBudget);
        moveTo(13, 29);
        assertEquals(21, left());
        press(-6);
        assertEquals(10, tile(13, 29));
        assertEquals(58, GameWorld.usedBudget);
        // Back at the full budget of 58, a wall at 13/28 is refused with label 21/141 and the tile
        // stays empty.
        moveTo(13, 28);
        press(-6);
        assertLabel(21, 141);
        assertEquals(-1, tile(13, 28));
    }

    @Test
    public void wallsTakeTheirShapeFromTheirNeighbours() throws Exception {
        // The reset home's shapes: 10 is right and left, 9 above and left, 6 right and below.
        assertEquals(10, tile(13, 30));
        assertEquals(10, tile(18, 29));
        assertEquals(9, tile(19, 29));
        assertEquals(6, tile(19, 28));
        build();
        moveTo(18, 29);
        press(-6);
        moveTo(13, 29);
        press(-6);
        // Bits 1 above, 2 right, 4 below, 8 left: above and below count walls only, the sides any tile.
        assertEquals(14, tile(13, 29));
        // Traced: 13/29 has right, below (the wall at 13/30) and left, 2 + 4 + 8 = 14; 13/30 has
        // above, right and left, 1 + 2 + 8 = 11; 19/29 lost its left wall 18/29 and keeps only
        // above, 1.
        assertEquals(11, tile(13, 30));
        assertEquals(1, tile(19, 29));
    }

    @Test
    public void cellsArePickedUpMovedRefusedOnOverlapCancelledAndDeleted() throws Exception {
        build();
        moveTo(11, 29);
        // Command 23 picks up the cell under the cursor.
        assertEquals(23, left());
        press(-6);
        final BoardCell held = GameWorld.heldCell;
        // In its place a held cell may be deleted; elsewhere dropped unless it overlaps a cell.
        assertEquals(22, left());
        assertEquals(5, GameState.command(true));
        moveTo(20, 28);
        // At 20/28 the held cell would overlap the cell at 20, so no drop command shows, and
        // command 11 sent straight to handleKey leaves it held.
        assertEquals(-1, left());
        GameWorld.instance.handleKey(11);
        assertSame(held, GameWorld.heldCell);
        // -7 cancels: the cell returns to 11/29, whose tile 20 comes back.
        press(-7);
        assertNull(GameWorld.heldCell);
        assertEquals(20, tile(11, 29));
        moveTo(11, 29);
        press(-6);
        // Dropped at 8/29 with command 11, the cell leaves 11/29 empty.
        moveTo(8, 29);
        assertEquals(11, left());
        press(-6);
        assertEquals(8, held.x);
        assertEquals(-1, tile(11, 29));
        // -6 picks it up again and -6 deletes it in place, which asks to confirm (2816); -7
        // answers no and the cell stays held.
        press(-6);
        press(-6);
        assertEquals(2816, dialog().menuMode);
        press(-7);
        assertSame(held, GameWorld.heldCell);
        // Deleting again and answering yes leaves four cells and 48, so a cell counts 10 of the
        // budget.
        press(-6);
        press(-6);
        assertEquals(4, GameWorld.cells.size());
        assertEquals(48, GameWorld.usedBudget);
    }

    @Test
    public void aNewCellNeedsBudgetAndTakesTheStyleOfItsRow() throws Exception {
        build();
        // The build menu's item 69 starts a new cell; at the full budget it is refused with label
        // 60/141.
        press(-7);
        choose(69);
        assertLabel(60, 141);
        assertNull(GameWorld.heldCell);
        // Picking up the cell at 11, deleting it and confirming frees 10, from 58 to 48.
        moveTo(11, 29);
        press(-6);
        press(-6);
        press(-6);
        moveTo(20, 27);
        GameWorld.setCellStyle(3);
        press(-7);
        choose(69);
        moveTo(18, 27);
        press(-6);
        // The wall under it went, the cell costs 10, and it joined its row's style.
        assertEquals(56, GameWorld.usedBudget);
        assertEquals(5, GameWorld.cells.size());
        // Worked: 48 + 10 - 2 = 56. The new cell in row 27, where style 3 was set at 20/27, reads
        // 3, and so does cell 22.
        assertEquals(3, GameWorld.setCellStyle(-1));
        assertEquals(3, cellAt(22).style);
    }

    @Test
    public void resetAnsweredNoKeepsTheHome() throws Exception {
        build();
        moveTo(13, 30);
        press(-6);
        press(-7);
        // After the wall is removed, item 70 answered no with -7 keeps the wall gone and build
        // mode on.
        choose(70);
        press(-7);
        assertEquals(-1, tile(13, 30));
        assertEquals(1, GameWorld.editMode);
    }

    @Test
    public void creaturesComeOutAndPlayCallsThemBackToTheNest() {
        // As if two levels were completed; the map's marker 1 (up) leads home.
        GameWorld.levelsCompleted = 2;
        press(-6);
        // Item 79 leaves the home for level 1; -1 there leads back to the home, level -1.
        choose(79);
        arrive();
        assertEquals(1, GameWorld.level);
        press(-1);
        arrive();
        assertEquals(-1, GameWorld.level);
        final GameObject creature = GameWorld.getObject(32);
        final GameObject nest = GameWorld.findMarker(2);
        // Moving it to x 60 makes the check depend on where play puts it: creature.x - nest.x must
        // end between -148 and 52, the placing range widened by 24 on each side.
        creature.x = 60;
        build();
        press(-7);
        choose(71);
        assertEquals(0, GameWorld.editMode);
        // Put 124 px left to 28 px right of the nest (it may walk a little since).
        assertTrue(Math.abs(creature.x - nest.x + 48) < 100);
    }

    @Test
    public void selectModeCyclesCellsAndPlacesAndRemovesItems() throws Exception {
        select(22);
        // Item 97 closes 126 back to the select cursor, which -4 moves to another cell and -3
        // brings back.
        choose(97);
        final int first = cursor("cursorX");
        tap(-4);
        assertTrue(cursor("cursorX") != first);
        tap(-3);
        assertEquals(first, cursor("cursorX"));
        press(-6);
        final int items = GameWorld.inventory.size();
        final GameObject item = (GameObject) GameWorld.inventory.get(0);
        // Item -95 opens the item list, screen 95; fire there takes the first item out of the
        // inventory as the selected object.
        choose(-95);
        assertEquals(95, GameWorld.topScreenId());
        press(-5);
        assertEquals(item.type, GameWorld.selectedObjectType());
        assertEquals(items - 1, GameWorld.inventory.size());
        // -7 returns to 126 with -95 still selected.
        press(-7);
        assertEquals(-95, menu().game.currentArg());
        // Item 96 asks to confirm removal (3328); yes clears the selected object and puts it back
        // in the inventory.
        choose(96);
        assertEquals(3328, dialog().menuMode);
        press(-6);
        assertEquals(-1, GameWorld.selectedObjectType());
        assertEquals(items, GameWorld.inventory.size());
        press(-6);
        // Item 97 now closes 126, and -7 leaves select mode for play.
        choose(97);
        assertEquals(-1, GameWorld.topScreenId());
        press(-7);
        assertEquals(0, GameWorld.editMode);
    }

    @Test
    public void placingWithNoItemsSaysSo() throws Exception {
        final ObjectList items = GameWorld.inventory;
        // With a new GameObject as inventory there is nothing to place, so -95 shows label 382/383
        // and 126 stays open.
        GameWorld.inventory = new GameObject();
        try {
            select(22);
            choose(-95);
            assertLabel(382, 383);
            assertEquals(126, GameWorld.topScreenId());
        } finally {
            // Put back in finally, so later tests keep the shared inventory even when an assert
            // fails.
            GameWorld.inventory = items;
        }
    }

    @Test
    public void cellStyleIsKeptOnTheJoinedRowByOkAndLeftAsItWasByBack() throws Exception {
        select(14);
        // Item -97 opens the style choice with commands 15 and 1; -2 moves to style 1 and -6
        // applies it.
        choose(-97);
        assertEquals(15, left());
        assertEquals(1, GameState.command(true));
        press(-2);
        press(-6);
        // Cells 14 and 16 are joined; 11 stands apart.
        assertEquals(1, cellAt(14).style);
        assertEquals(1, cellAt(16).style);
        assertEquals(0, cellAt(11).style);
        // Moving two styles on and backing out with -7 leaves the styles as they were and 126
        // open.
        choose(-97);
        press(-2);
        press(-2);
        press(-7);
        assertEquals(126, GameWorld.topScreenId());
        assertEquals(1, cellAt(16).style);
    }

    @Test
    public void aTapMovesTheBuildCursorOneTileAndAHeldKeyKeepsMoving() throws Exception {
        build();
        moveTo(13, 30);
        // Held two frames the key still moves one tile, 13 to 14; held ten frames it keeps going
        // left past 13.
        Framework.canvas.keyPressed(-4);
        frames(2);
        Framework.canvas.keyReleased(-4);
        frame();
        assertEquals(14, cursor("cursorX"));
        Framework.canvas.keyPressed(-3);
        frames(10);
        Framework.canvas.keyReleased(-3);
        assertTrue(cursor("cursorX") < 13);
    }

    @Test
    public void theBuildMenuBackItemClosesItAndBuildingGoesOn() {
        build();
        press(-7);
        assertEquals(125, GameWorld.topScreenId());
        // Build menu item 2819 closes the menu and keeps build mode.
        choose(2819);
        assertEquals(-1, GameWorld.topScreenId());
        assertEquals(1, GameWorld.editMode);
    }

    /** The item's type is once in the world's object ring, and the ring closes. */
    private static boolean once(final GameObject item) {
        // At most 99 steps from the head's next, so a ring that never closes ends the walk instead
        // of looping.
        int count = 0;
        ObjectList obj = GameWorld.objects.next;
        for (int i = 0; i < 99 && obj != GameWorld.objects; ++i, obj = obj.next) {
            count += ((GameObject) obj).type == item.type ? 1 : 0;
        }
        if (obj != GameWorld.objects) {
            GameWorld.objects = new GameObject(); // a broken ring hangs the next frame
        }
        return count == 1;
    }

    @Test
    public void placedItemsAreInTheWorldOnceAndTheHomeComesBackAsItWas() throws Exception {
        // A type 96 object is added so the test has a known item to place.
        final GameObject basket = GameObject.create(96);
        GameWorld.inventory.append(basket);
        build();
        // The wall at 13/30 is removed so the home differs from a reset one in a way the return
        // trip must keep.
        moveTo(13, 30);
        press(-6);
        press(-7);
        choose(71);
        select(20);
        choose(-95);
        // Steps down the list until the selection is the basket, wherever append put it.
        while (GameWorld.inventory.get(GameSession.selectedIndex) != basket) {
            press(-2);
        }
        press(-5);
        press(-7);
        choose(-97);
        // Setting a style rebuilds the cells, which places their items again.
        press(-2);
        press(-6);
        assertTrue(once(basket));
        choose(97);
        press(-7);
        press(-6);
        // Out with item 79 and back with -1, the home is built again from what was kept: wall
        // gone, budget 56, five cells, style 1 at 20 with the basket.
        choose(79);
        arrive();
        press(-1);
        arrive();
        assertEquals(-1, GameWorld.level);
        assertEquals(-1, tile(13, 30));
        assertEquals(56, GameWorld.usedBudget);
        assertEquals(5, GameWorld.cells.size());
        assertEquals(1, cellAt(20).style);
        assertEquals(96, cellAt(20).object.type);
        assertTrue(once(basket));
        // resetHome is run here, then a type 96 object is taken from the inventory, so later tests
        // start without the added basket.
        resetHome();
        GameWorld.inventory.find(96).remove();
    }
}
