/*
 * Runs the game world: it loads a level's tile map and object list, steps and paints them each
 * frame according to mode, and persists progress to numbered records. tick and paint both dispatch
 * on mode: 0 and 4 run a level, 1 plays the travel animation between levels, and 2 and 3 show a
 * paged story over scenery. Nearly all state is static and shared, and the constructor stores the
 * single instance whose width and height startLevel sets from the map. Level -1 is an editable
 * home board built from BoardCell blocks, level 0 pans the camera by itself, and -2 means no level
 * is loaded. Collision queries set a box with setSelectionBounds and then call hasCollision, which
 * resets its option fields on every call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class GameWorld extends Widget {
    /**
     * Height in pixels of each black bar that paintBars draws at the top and bottom of the
     * 320-pixel screen. It eases toward fadeTarget every tick: 160 covers the whole screen, 0
     * hides the bars, and the story holds them at 80.
     */
    private static int fadeHeight;
    private static int fadeTarget;
    private static int holdTicks;
    /**
     * Selects what tick and paint run: 0 and 4 a level, 1 the travel animation, 2 the opening
     * story, 3 the closing story. Any other value draws and updates nothing.
     */
    public static int mode;
    public static int travelTicks;
    /**
     * Screen y of the travel sprite. startTravel and loadGame set it to 320, below the screen;
     * updateTravel eases it to 160 and then climbs it off the top.
     */
    public static int travelY;
    public static int travelSpeed;
    public static int travelLevel;
    public static int travelMarker;
    /**
     * Wrapped lines of the current message, or null when none is shown; updateMessage sets it to
     * null when messageTicks runs out.
     */
    public static String[] messageLines;
    private static int messageY;
    private static int messageWidth;
    private static int messageHeight;
    /**
     * Ticks the current message stays up; setText sets it to text length plus 5.
     */
    private static int messageTicks;
    /**
     * Ticks since the message appeared. In centred mode paintMessage draws only this many
     * characters, so the text appears one character per tick.
     */
    private static int messageShown;
    private static boolean messageCentered;
    /**
     * Extra pixels between centred message lines; it is added both to the line step and to the
     * total height.
     */
    private static int lineSpacing = 0;
    private static int storyPage;
    private static int storyTextId;
    /**
     * Fifteen one-byte flags indexed 0 to 14, written to and read from the save record as raw
     * bytes; any other index throws.
     */
    public static byte[] flags;
    public static int levelsCompleted;
    public static int levelsSeen;
    public static int bridgeIndex;
    public static int startLives;
    public static int stage;
    public static int collectedItems;
    /**
     * Bit n is tested for level n; startLevel reads it to choose a greeting dialog and clears all
     * bits on entering level 1.
     */
    public static long visitedLevels;
    /**
     * Bit n marks level n as having the gem counter on the HUD; trigger state 7 clears the bit
     * once five gems are paid.
     */
    public static long bonusLevels;
    /**
     * Total cost allowed on the home board; usedBudget is compared against it before building
     * walls (2 each) or cells (10 each).
     */
    public static int budget;
    /**
     * Health capacity in quarter-hearts: the HUD draws heartCapacity / 4 heart icons, so the
     * default of 24 gives six.
     */
    public static int heartCapacity;
    public static boolean tutorialDone;
    public static boolean drawTiles = true;
    public static boolean gameOverShown = false;
    public static boolean showHud = true;
    private static boolean cursorBlocked;
    public static GameWorld instance;
    private static byte transitionStyle;
    /**
     * Snapshot image that paintTransition wipes across the live scene; non-null while a transition
     * runs, and updateLevel clears it after transitionLength ticks.
     */
    private static ResourceSection transitionImage;
    private static int transitionTick;
    private static int transitionLength;
    /**
     * Pixel size of one map tile, taken from the tileset image width, or twice the width of image
     * 1674 on the home board.
     */
    public static int tileSize;
    private static int mapWidth;
    private static int mapHeight;
    private static int cameraX;
    private static int cameraY;
    private static int targetX;
    private static int targetY;
    /**
     * Row-major map of mapWidth by mapHeight tile ids; a negative id is empty. On the home board 0
     * to 15 are walls, 16 to 19 border pieces and 20 to 25 cell parts.
     */
    private static byte[] tiles;
    /**
     * Parallel to tiles on the home board only: the style of the cell that stamped each tile, or
     * -1 where a cell tile was cleared.
     */
    private static byte[] tileStyles;
    /**
     * Tile patches of the loaded level, one per switch bit; applySwitches writes them into tiles.
     */
    private static short[][] patches;
    /**
     * Bit i set means patch i has been applied; saved with the level state on ordinary levels.
     */
    public static int switchMask;
    /**
     * Current level number; -1 is the home board, 0 the self-panning level, 1 the map level and -2
     * no level.
     */
    public static int level = -2;
    public static int gameOverLevel;
    /**
     * Home board editor state: 0 play, 1 build with the cursor, 2 select a cell.
     */
    public static int editMode;
    public static int tilesetImage;
    public static int backTilesetImage;
    public static int region;
    /**
     * Camera pan step on level 0, either 1 or -1; its sign flips at each end of the pan.
     */
    private static byte panStep;
    /**
     * Ticks left to wait at a pan end before level 0 reverses.
     */
    private static byte panPause;
    public static int scrollX;
    public static int scrollY;
    /**
     * Cursor position and size in tiles on the home board; width and height are 2 while a cell is
     * held and otherwise 1 or the size of the cell under it.
     */
    private static int cursorX;
    private static int cursorY;
    private static int cursorW;
    private static int cursorH;
    public static int homeFloor;
    public static int homeWall;
    public static int homeBackground;
    /**
     * BoardCell blocks of the home board, kept in row-then-column order by sortCells.
     */
    public static Vector cells;
    /**
     * Cell picked up in build mode; it is left out of tile stamping and cell searches until
     * dropped or placed.
     */
    public static BoardCell heldCell;
    /**
     * One bit per tile, set where the home board had a tile when buildBaseMask ran; isOccupiedArea
     * refuses edits over those tiles.
     */
    private static byte[] baseMask;
    public static int usedBudget;
    public static int coinTargetX;
    public static int coinTargetY;
    public static ObjectList objects;
    public static ObjectList inventory;
    public static GameObject followed;
    public static GameObject player;
    /**
     * Coins flying to the HUD, each an int[6] laid out as addFlyingCoin describes.
     */
    private static Vector flyingCoins;
    public static int passMin;
    public static int passMax;
    public static int groundMin;
    public static int groundMax;
    public static int decorMin;
    public static int decorMax;
    public static byte[] tileShapes;
    public static int parallax;
    private static int exitMarker;
    private static int exitLevel;
    public static int boxLeft;
    public static int boxTop;
    public static int boxRight;
    public static int boxBottom;
    /**
     * Options for the next hasCollision call: collisionMode picks which tiles count, collisionSide
     * is passed to shapeFor, ignoredObject is skipped and pushObjects pushes type-1 objects
     * instead of colliding. All four are reset after each call.
     */
    public static byte collisionMode;
    /**
     * Column, row and id of the tile last hit by hasCollision; for an object hit, hitTile is minus
     * the object type.
     */
    public static int hitColumn;
    public static int hitRow;
    public static int hitTile;
    public static int collisionSide;
    public static GameObject ignoredObject;
    public static boolean pushObjects;
    public static boolean resumable;
    public static int savedMode;
    public static boolean retryOffered;
    public static boolean helpOpen;
    public static boolean dirty;

    public GameWorld() {
        super((byte) 0);
        // Static code reaches the single world through instance, for example to read its width
        // when placing the player. level -2 keeps tick and paint from touching a map until
        // startLevel runs.
        instance = this;
        flyingCoins = new Vector<>();
        flags = new byte[15];
        level = -2;
        // -1 disables each override; paintBackground uses backgroundOverride only when it is 0 or
        // more.
        CampaignData.backgroundOverride = -1;
        CampaignData.layerOverride = -1;
        CampaignData.paletteOverride = -1;
    }

    /**
     * Resumes from the main save record. loadGame returns false when there is no record, no player
     * or a saved mode of 2, and then the opening story plays, which calls startNewGame at its end.
     */
    public static void continueGame() {
        Sound.stop();
        gameOverLevel = -1;
        followed = null;
        if (loadGame()) {
            // A save taken during the closing story resumes that story rather than a level.
            if (savedMode == 3) {
                playStory(3);
                return;
            }
            startLevel(level, false);
            return;
        }
        playStory(2);
    }

    private static void startNewGame() {
        // resetProgress must come first, since it clears flags, which setFlag then writes.
        // startLevel must precede placeAtDoor, because the door is found among the level's
        // objects.
        resetProgress();
        player = GameObject.createPlayer();
        setFlag(8);
        inventory = new GameObject();
        // The starting inventory holds item 70, and collectItem sets its bit so hasItem reports
        // it.
        inventory.append(GameObject.create(70));
        collectItem(70);
        startLevel(2, true);
        placeAtDoor(0);
        selectObject(30);
        snapCamera();
    }

    public static void leaveLevel() {
        // Both saves run while level still names the level being left, because saveSlot picks the
        // record from level. Setting -2 afterwards stops level updates and painting.
        saveLevelState();
        saveGame();
        player = null;
        level = -2;
    }

    public static void setFlag(int flag) {
        flags[flag] = 1;
    }

    public static boolean hasFlag(int flag) {
        return flags[flag] != 0;
    }

    public static void toggleFlag(int flag) {
        // XOR with 1 turns 0 into 1 and 1 into 0.
        flags[flag] ^= 1;
    }

    private static void enterLevel(int newLevel, int door, int spawnMode) {
        // Loads the level, then places the player at the door whose low parameter byte equals
        // door. If no such door exists, the player is not placed and nothing is saved.
        startLevel(newLevel, true);
        GameObject target;
        if ((target = findDoor(door)) != null) {
            // The x is passed through Util.clamp with 25 and width - 25, keeping the spawn away
            // from the world edges.
            int x = Util.clamp(25, target.x, instance.width - 25);
            int y = target.y;
            // On level 29 the player appears 25 pixels lower and the spawn mode gains bits 1 and 4
            // (the value 5).
            if (level == 29) {
                player.spawnAt(x, y + 25, 5 | spawnMode);
            } else {
                player.spawnAt(x, y, spawnMode);
            }
            selectObject(30);
            snapCamera();
            saveGame();
            saveLevelState();
        }
    }

    /**
     * Loads newLevel's map and objects and resets per-level state. fromStart marks a fresh entry:
     * it allows the return dialog and resets the gem count. In story modes 2 and 3 only the map
     * and scenery are loaded, so the story can paint that level's backdrop.
     */
    public static void startLevel(int newLevel, boolean fromStart) {
        // -2 is the no-level value, so asking for it is ignored.
        if (newLevel == -2) {
            return;
        }
        ResourceSection.reset();
        GameObject.popup = null;
        fadeTarget = 0;
        fadeHeight = 160;
        // The level being left is saved only when it differs from the new one. Reloading the same
        // level skips the save, so its stored record is what gets read back.
        if (level != -2 && level != newLevel) {
            saveLevelState();
        }
        GameObject.effectTimer = 0;
        GameObject.fadeTimer = 0;
        GameObject.dragged = null;
        patches = null;
        switchMask = 0;
        level = newLevel;
        objects = new GameObject();
        cells = null;
        followed = null;
        setText(null, false);
        panStep = 1;
        // The home board has a fixed 32 by 32 map. Its tiles are not read from level data;
        // loadLevelState reads them or resetHome builds them below.
        if (level == -1) {
            tilesetImage = 1674;
            backTilesetImage = 1709;
            tileSize = ResourceSection.imageWidth(1674) * 2;
            region = 0;
            mapWidth = 32;
            mapHeight = 32;
        } else {
            // Each level owns four shorts in LevelData.levels: tile resource, tileset index, patch
            // set (-1 for none) and region.
            int levelIndex = 4 * level;
            tiles = ResourceLoader.getBytes(LevelData.levels[levelIndex + 0]);
            short patchSet;
            patches = (patchSet = LevelData.levels[levelIndex + 2]) != -1 ? LevelPatches.patches[patchSet] : null;
            short tileset = LevelData.levels[levelIndex + 1];
            tileShapes = LevelData.tileTypes[tileset];
            region = LevelData.levels[levelIndex + 3];
            // Each tileset owns eight entries: image id, pass range, ground range, decor range and
            // parallax index.
            int base = 8 * tileset;
            tilesetImage = backTilesetImage = LevelData.tilesets[base + 0];
            tileSize = ResourceSection.imageWidth(tilesetImage);
            passMin = LevelData.tilesets[base + 1];
            passMax = LevelData.tilesets[base + 2];
            groundMin = LevelData.tilesets[base + 3];
            groundMax = LevelData.tilesets[base + 4];
            decorMin = LevelData.tilesets[base + 5];
            decorMax = LevelData.tilesets[base + 6];
            parallax = LevelData.tilesets[base + 7];
            // The first two bytes of the tile resource hold the map width and height; the loop
            // below moves the ids over them, so a stored 3 becomes tile 2 and a stored 0 becomes
            // -1, empty.
            mapWidth = tiles[0];
            mapHeight = tiles[1];
            // drop the two size bytes and shift tile ids down by one
            for (int index = 0; index < tiles.length - 2; index++) {
                tiles[index] = (byte) (tiles[index + 2] - 1);
            }
        }
        // World size in pixels, which paintLevel uses to clamp scrolling: a 20 by 10 map of
        // 48-pixel tiles is 960 by 480.
        instance.width = mapWidth * tileSize;
        instance.height = mapHeight * tileSize;
        // Parallax layers are seven entries apart starting at parallax, and entry 5 of each is its
        // image, queued here when positive.
        if (parallax >= 0) {
            for (int layer = 0; layer < 3; layer++) {
                int image;
                if ((image = LevelData.sceneryLayers[parallax + (7 * layer + 5)]) > 0) {
                    GameState.queueResource(image);
                }
            }
        }
        // Story modes stop here, leaving objects, dialogs, camera and mode as they are.
        if (mode != 2 && mode != 3) {
            if (level == 1) {
                visitedLevels = 0L;
            }
            // Level 0 never reads a saved state. After a load, the greeting dialog 9 plays when
            // the level's visitedLevels bit is clear; otherwise dialog 8 plays only on a fresh
            // entry.
            if (level != 0 && loadLevelState()) {
                if (level >= 2) {
                    if ((visitedLevels & 1L << level) == 0L) {
                        Dialogs.showForLevel(level, 9);
                    } else if (fromStart) {
                        Dialogs.showForLevel(level, 8);
                    }
                }
                // Falls back to following the player, id 30, when nothing was selected; the camera
                // then snaps to it.
                if (followed == null) {
                    selectObject(30);
                }
                if (followed != null) {
                    focusOn(followed);
                }
                snapCamera();
            } else {
                // No saved state: a fresh object list is created. Level 0 aims the camera at x
                // 120, the left end of its pan, and the home board is rebuilt with the player 10
                // pixels above marker 2.
                objects = new GameObject();
                if (level == 0) {
                    setCameraTarget(120, mapHeight * 32);
                }
                if (level == -1) {
                    resetHome();
                    GameObject marker = findMarker(2);
                    player.spawnAt(marker.x, marker.y - 10, 0);
                }
                Dialogs.showForLevel(level, 11);
                selectObject(30);
                if (level == 2) {
                    Dialogs.show(0);
                }
            }
            // The map level re-creates its bridge objects and the home board its creatures on
            // every entry, after any saved objects are loaded.
            if (level == 1) {
                setupMapLevel();
            }
            if (level == -1) {
                spawnWaves();
                countUsedBudget();
                tutorialDone = false;
            }
            // Reapplies every switch patch recorded in switchMask, which loadLevelState restored
            // or which is 0 for a fresh level, over the freshly loaded tiles.
            applySwitches();
            editMode = 0;
            if (fromStart) {
                GameObject.gems = 0;
            }
            // The camera jumps to its target so the level does not open with a glide from the
            // previous position.
            cameraX = targetX;
            cameraY = targetY;
            GameState.queueResource(tilesetImage);
            if (backTilesetImage != tilesetImage) {
                GameState.queueResource(backTilesetImage);
            }
            GameState.queueResource(18);
            GameState.queueResource(41);
            GameState.queueResource(-9999);
            GameState.queueResource(-9999);
            // Setting mode 0 here also ends travel and mode 4.
            mode = 0;
        }
    }

    private static void focusOn(GameObject target) {
        setCameraTarget(target.x, target.y);
    }

    /**
     * Sets only the target; updateLevel eases the camera toward it, while snapCamera jumps there
     * at once.
     */
    private static void setCameraTarget(int x, int y) {
        targetX = x;
        targetY = y;
    }

    private static void snapCamera() {
        cameraX = targetX;
        cameraY = targetY;
    }

    public final void paint(ResourceSection g) {
        // Modes other than 0 to 4 draw nothing.
        switch (mode) {
            case 0:
            case 4:
                paintLevel(g);
                return;
            case 1:
                paintTravel(g);
                break;
            case 2:
            case 3:
                paintStory(g);
                return;
            default:
                break;
        }
    }

    /**
     * level is -2 during a story, so paintBackground falls through to the scenery of the level
     * playStory loaded, scrolled by scrollX, which updateStory advances.
     */
    private static void paintStory(ResourceSection g) {
        paintBackground(g);
        paintMessage(g);
        paintBars(g);
    }

    public static void resetClip(ResourceSection g) {
        if (g != null) {
            // The clip is reset to the full 240 by 320 screen, which every paint routine here
            // assumes.
            g.setClip(0, 0, 240, 320);
        }
    }

    private void paintLevel(ResourceSection g) {
        // The view is centred on the camera and then clamped so it never shows past the world
        // edges; with camera x 100 the view starts at 0 rather than -20.
        scrollX = Util.clamp(0, cameraX - 120, width - 240);
        scrollY = Util.clamp(0, cameraY - 160, height - 320);
        int right = scrollX + 240;
        int bottom = scrollY + 320;
        paintBackground(g);
        if (level != -2 && tiles != null) {
            // Visible tile range. With 48-pixel tiles and scrollX 100, columns 2 to 7 are drawn,
            // since right is 340 and 340 / 48 is 7.
            int firstColumn = Math.max(scrollX / tileSize, 0);
            int lastColumn = Math.min(right / tileSize, mapWidth - 1);
            int firstRow = Math.max(scrollY / tileSize, 0);
            int lastRow = Math.min(bottom / tileSize, mapHeight - 1);
            // Objects are culled against the view grown by 2 pixels on each side.
            int clipLeft = scrollX - 2;
            int clipTop = scrollY - 2;
            int clipRight = right + 2;
            int clipBottom = bottom + 2;
            resetClip(g);
            // passes 0 and 2 draw tile layers, passes 1 and 3 draw objects
            for (int pass = 0; pass < 4; pass++) {
                paintHud(g);
                if (pass != 1 && pass != 3) {
                    if (drawTiles) {
                        int image = pass == 0 ? backTilesetImage : tilesetImage;
                        // Pass 0 draws the back tileset and pass 2 the front one, and pass 2 runs
                        // only on the home board. An image id of 0 skips a pass.
                        if ((pass != 2 || level == -1) && image != 0) {
                            // Screen x of the first visible column: the first factor is 0 unless
                            // the column was clamped, so scrollX 100 with 48-pixel tiles starts
                            // drawing at -4.
                            int startX = (firstColumn - scrollX / tileSize) * tileSize - scrollX % tileSize;
                            resetClip(g);
                            g.textStyle = -1;
                            int drawY = (firstRow - scrollY / tileSize) * tileSize - scrollY % tileSize;
                            int row = firstRow;
                            while (row <= lastRow) {
                                int drawX = startX;
                                int column = firstColumn;
                                while (column <= lastColumn) {
                                    int index = row * mapWidth + column;
                                    byte tile;
                                    if ((tile = tiles[index]) >= 0) {
                                        // Home board tiles are composed from quarter sprites and
                                        // their cell style; elsewhere a tile id is an offset from
                                        // the tileset image id.
                                        if (level == -1) {
                                            paintCellSprite(g, drawX, drawY, tile, image, tileStyles[index]);
                                        } else {
                                            g.drawImage(image + tile, drawX, drawY, 20);
                                        }
                                    }
                                    column++;
                                    drawX += tileSize;
                                }
                                row++;
                                drawY += tileSize;
                            }
                        }
                    }
                } else {
                    // objects is the head of a circular list, so the walk ends on returning to it.
                    // Objects outside the view are skipped and marked off screen.
                    for (GameObject obj = (GameObject) objects.next; obj != objects; obj = (GameObject) obj.next) {
                        if (obj.visible && obj.right >= clipLeft && obj.left <= clipRight && obj.bottom >= clipTop && obj.top <= clipBottom) {
                            if (pass == 1) {
                                // While a cell is held on the home board, the object of that cell
                                // is not painted.
                                if (level != -1 || heldCell == null || heldCell.object != obj) {
                                    obj.paint(g);
                                }
                            } else {
                                obj.paintOverlay(g);
                            }
                            obj.onScreen = true;
                        } else {
                            obj.onScreen = false;
                        }
                    }
                    // The player is not in the object list; it is drawn after all objects in each
                    // object pass, so it appears on top.
                    if (player != null) {
                        if (pass == 1) {
                            player.paint(g);
                        } else {
                            player.paintOverlay(g);
                        }
                    }
                }
            }
            resetClip(g);
            // Cycles 0, 1, 2 every two frames, nudging the scroll arrows in and out.
            int bounce = GameState.frame / 2 % 3;
            // In build mode each arrow appears only when the view can scroll further that way; in
            // select mode left and right arrows show when there is more than one cell to cycle
            // through.
            if (level == -1 && editMode == 1) {
                paintCursor(g, overlayActive);
                if (!overlayActive) {
                    if (scrollX > 0) {
                        g.drawImage(1087, 5 - bounce, 160, 6);
                    }
                    if (scrollX < width - 240) {
                        g.drawImage(1088, 235 + bounce, 160, 10);
                    }
                    if (scrollY > 0) {
                        g.drawImage(1089, 120, 25 - bounce, 17);
                    }
                    if (scrollY < height - 320) {
                        g.drawImage(1090, 120, 320 - SoftKeys.height() - 5 + bounce, 33);
                    }
                }
            } else if (level == -1 && editMode == 2) {
                paintCursor(g, overlayActive);
                if (!overlayActive && cells.size() > 1) {
                    g.drawImage(1087, 5 - bounce, 160, 6);
                    g.drawImage(1088, 235 + bounce, 160, 10);
                }
            }
            if (GameObject.popup != null) {
                GameObject.popup.paintPopup(g);
            }
            paintCoins(g);
            paintMessage(g);
            // The transition is not drawn when the target surface is the snapshot image itself.
            if (transitionImage != null && g != transitionImage) {
                paintTransition(g);
            }
            // The editor title and the fade bars are drawn last, over everything else.
            paintEditorTitle(g);
            paintBars(g);
        }
    }

    private static void drawText(ResourceSection g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws nothing on level 0 or without a player, and only sets the font on level 1. The home
     * board shows used and total budget at the top right; other levels show hearts, score, coins
     * and, on bonus levels, gems.
     */
    private void paintHud(ResourceSection g) {
        if (player == null) {
            return;
        }
        if (level == 0) {
            return;
        }
        int lineHeight = GameState.fontHeight;
        g.setFont(0);
        g.textStyle = 0;
        if (level == 1) {
            return;
        }
        if (level == -1) {
            int budgetY = 21 + lineHeight / 2;
            int textOffset = ResourceSection.imageWidth(1105) + lineHeight / 3;
            g.drawImage(1105, 240, budgetY, 10);
            drawText(g, usedBudget + "/" + budget, 240 - textOffset, budgetY + 1, 10);
            return;
        }
        if (overlayActive) {
            return;
        }
        // Each heart holds four health points and rows hold eight hearts 14 pixels apart. With
        // health 10, hearts 0 and 1 get 4 (image 1114) and heart 2 gets 2 (image 1112).
        for (int heart = 0; heart < heartCapacity / 4; heart++) {
            int heartX = heart % 8 * 14;
            int heartY = heart / 8 * 14;
            g.drawImage(1110 + Util.clamp(0, GameObject.health - heart * 4, 4), heartX, heartY, 20);
            // Hearts with index up to shieldLevel get an overlay that alternates between images
            // 1115 and 1116 each frame.
            if (GameObject.shieldLevel >= heart) {
                g.drawImage(1115 + GameState.frame % 2, heartX, heartY, 20);
            }
        }
        int scoreY = 1 + lineHeight / 2;
        if (showHud) {
            int textOffset = ResourceSection.imageWidth(1104) + lineHeight / 3;
            g.drawImage(1104, 240, scoreY, 10);
            drawText(g, "" + GameObject.score, 240 - textOffset, scoreY + 1, 10);
            int coinsY = scoreY + lineHeight;
            g.drawImage(1105, 240, coinsY, 10);
            drawText(g, "" + GameObject.coins, 240 - textOffset, coinsY + 1, 10);
            // The coin icon position is stored the first time the HUD draws it; coins passed to
            // addFlyingCoin before that fly to 0, 0.
            if (coinTargetX == 0) {
                coinTargetX = 240 - ResourceSection.imageWidth(1105) / 2;
                coinTargetY = coinsY;
            }
            int gemsY = coinsY + lineHeight;
            // The gem counter out of five appears only when the level's bonusLevels bit is set.
            if ((bonusLevels & 1L << level) != 0L) {
                g.drawImage(1106, 240, gemsY, 10);
                drawText(g, "" + GameObject.gems + "/5", 240 - textOffset, gemsY + 1, 10);
            }
        }
    }

    private static void paintTopBar(ResourceSection g, int barHeight) {
        resetClip(g);
        g.color = 0;
        g.fillRect(0, 0, 240, barHeight);
        // A bar of 160 fills half the screen, so the divider is drawn only on a partly open bar.
        if (barHeight < 160) {
            drawDivider(g, 0, barHeight - 2, 240);
        }
    }

    /**
     * Draws two one-pixel lines: one colour at y and another at y - 1 above it.
     */
    public static void drawDivider(ResourceSection g, int x, int y, int lineWidth) {
        g.color = 16737474;
        g.fillRect(x, y, lineWidth, 1);
        g.color = 13041831;
        g.fillRect(x, y - 1, lineWidth, 1);
    }

    private static void paintBottomBar(ResourceSection g, int barHeight) {
        resetClip(g);
        int top = 320 - barHeight;
        g.color = 0;
        g.fillRect(0, top, 240, barHeight);
        // Same pair of lines as drawDivider, but placed one and two pixels below the bar top.
        if (barHeight < 160) {
            g.color = 16737474;
            g.fillRect(0, top + 1, 240, 1);
            g.color = 13041831;
            g.fillRect(0, top + 2, 240, 1);
        }
    }

    private static void paintBars(ResourceSection g) {
        if (fadeHeight > 0) {
            paintTopBar(g, fadeHeight);
        }
        if (fadeHeight > 0) {
            paintBottomBar(g, fadeHeight);
        }
    }

    public static boolean isCameraMoving() {
        return targetX != cameraX || targetY != cameraY;
    }

    /**
     * Rows of image 926 scroll upward by 3 * (rowHeight - 1) pixels per tick; rows above
     * -rowHeight are skipped. Every fourth row also gets image 927 at x 70 and 170.
     */
    private static void paintTravel(ResourceSection g) {
        g.color = 0;
        g.fillRect(0, 0, 240, 320);
        int rowHeight = ResourceSection.imageHeight(926);
        int offset = travelTicks * (rowHeight - 1) * 3;
        int row = 0;
        int y = -offset;
        while (y < 320) {
            if (y >= -rowHeight) {
                g.drawImage(926, 120, y, 17);
                if (row % 4 == 0) {
                    g.drawImage(927, 70, y, 17);
                    g.drawImage(927, 170, y, 17);
                }
            }
            y += rowHeight;
            row++;
        }
        g.drawImage(925, 120, travelY, 3);
        // The player sprite rides 6 pixels below the travel sprite, alternating between two sprite
        // ids each frame.
        GameObject.paintSprite(g, 445 + GameState.frame % 2, 120, travelY + 6, GameObject.playerFrame, 0xff & GameObject.playerTint, 0);
    }

    private static void paintBackground(ResourceSection g) {
        // The home board tiles a background image, with any override winning over homeBackground,
        // moving at a quarter of the scroll speed.
        if (level == -1) {
            Util.fillTiled(g, 1142 + (CampaignData.backgroundOverride >= 0 ? CampaignData.backgroundOverride : homeBackground), 0, 0, 240, 320, scrollX / 4, scrollY / 4);
            return;
        }
        if (level >= 25 && level <= 29) {
            Util.fillTiled(g, 1853, 0, 0, 240, 320, scrollX / 4, scrollY / 4);
            return;
        }
        paintScenery(g, scrollX);
    }

    public final void tick() {
        // Modes other than 0 to 4 are not updated.
        switch (mode) {
            case 0:
            case 4:
                updateLevel();
                return;
            case 1:
                updateTravel();
                break;
            case 2:
            case 3:
                updateStory();
                return;
            default:
                break;
        }
    }

    /**
     * Runs a story: while the bars target 80 it counts ticks on the current page and moves to the
     * next page once messageTicks have passed. After the last page the bars close to 160, and once
     * they are fully closed the story hands off.
     */
    private static void updateStory() {
        scrollX += 4;
        if (fadeTarget == 80) {
            if (fadeHeight == fadeTarget) {
                holdTicks++;
            }
            messageShown++;
            if (messageShown >= messageTicks && !showPage(++storyPage)) {
                fadeTarget = 160;
                holdTicks = 0;
            }
        } else if (fadeHeight == fadeTarget) {
            if (mode == 2) {
                // The opening story marks flag 8 and starts a new game at level 2.
                setFlag(8);
                mode = 0;
                startNewGame();
            } else if (mode == 3) {
                // -254 is 0xFFFFFF02, so the arithmetic shift in startTravel gives level -1, the
                // home board, and the low byte gives marker 2.
                startTravel(-254);
                maybeEnd(false);
            }
        }
        // Bars move 10 pixels per tick, so going from 80 to 160 takes 8 ticks.
        fadeHeight = Util.approach(fadeHeight, fadeTarget, 10);
    }

    /**
     * Per-tick level update: eases the fade bars, moves the camera, steps objects and player, ends
     * transitions and messages, detects game over, moves flying coins and runs the home board
     * tutorial. When an overlay is up, everything after the camera easing is skipped except on
     * level 0.
     */
    private void updateLevel() {
        if (level == -2) {
            return;
        }
        if (fadeHeight != fadeTarget) {
            fadeHeight = Util.approach(fadeHeight, fadeTarget, 15);
        }
        // Holding a key in build mode repeats cursor movement every tick.
        if (level == -1 && editMode == 1 && GameState.keyRepeat) {
            handleSelect();
        }
        if (level == 0) {
            // Level 0 pans the target one pixel per tick and, past 120 from either world edge,
            // reverses after an 8-tick pause.
            if (panPause > 0) {
                panPause--;
            } else {
                targetX += panStep;
                if (targetX < 120 || targetX > width - 120) {
                    panStep *= -1;
                    panPause = 8;
                }
            }
        }
        if (followed != null && (level != -1 || editMode == 0)) {
            // Type 22 objects are followed by their centre, others by their x and y.
            if (followed.type == 22) {
                setCameraTarget(followed.centerX(), followed.centerY());
            } else {
                setCameraTarget(followed.x, followed.y);
            }
            // The player is controlled automatically once GameState.idleTime exceeds 100 with no
            // overlay or transition up.
            if (followed == player && !overlayActive && GameState.idleTime > 100L && transitionImage == null) {
                player.control();
            }
        }
        if (level == -1 && editMode != 0) {
            // In build or select mode the camera aims at the centre of the cursor block: cursor 3,
            // 4 of size 2 by 2 with 48-pixel tiles aims at 192, 240.
            setCameraTarget(cursorX * tileSize + cursorW * tileSize / 2, cursorY * tileSize + cursorH * tileSize / 2);
        }
        cameraX = Util.ease(cameraX, targetX, 100);
        cameraY = Util.ease(cameraY, targetY, 100);
        // Overlays pause the world except on level 0, which keeps animating behind them.
        if (overlayActive && level != 0) {
            return;
        }
        Dialogs.advance(0);
        for (GameObject obj = (GameObject) objects.next; obj != objects; obj = (GameObject) obj.next) {
            obj.tick();
            if (level == 0) {
                obj.animate();
            }
        }
        if (player != null) {
            player.tick();
        }
        // Post-increment: the transition ends on the tick where the counter was already
        // transitionLength, so it lasts transitionLength + 1 ticks.
        if (transitionImage != null && transitionTick++ >= transitionLength) {
            transitionImage = null;
        }
        updateMessage();
        // gameOverLevel is -1 while no game over is pending, so this runs once when lives reach 0.
        // It closes the bars, opens the game over menu with command 3584 and switches game state.
        if (!gameOverShown && player != null && GameObject.lives == 0 && gameOverLevel == -1) {
            gameOverLevel = level;
            fadeTarget = 160;
            String choice = TextTable.text(375);
            MenuScreen.createWithImage(TextTable.text(374), choice, 3584, 1, null);
            // Retry is offered only when the menu's choice text equals text 386.
            if (choice.equals(TextTable.text(386))) {
                retryOffered = true;
            }
            if (Scoreboard.enabled && !Scoreboard.ready) {
                Scoreboard.start();
            }
            GameState.setState(2);
        }
        tickCoins();
        if (!tutorialDone) {
            checkTutorial();
        }
    }

    /**
     * A message of 20 characters stays for 25 ticks, since setText sets the count to length plus
     * 5.
     */
    private static void updateMessage() {
        if (messageTicks > 0) {
            messageShown++;
            if (--messageTicks == 0) {
                messageLines = null;
            }
        }
    }

    /**
     * The sprite eases down from 320 to 160, then climbs with its speed doubling each tick up to
     * 32 (1, 2, 4, 8, 16, 32). Once it is half its height above the screen, the destination level
     * loads.
     */
    private static void updateTravel() {
        travelTicks++;
        if (travelY > 160) {
            travelY = Util.ease(travelY, 160, 32);
            travelSpeed = 1;
            return;
        }
        // Arrival: the player spawns at the destination marker with spawn mode 264, and the marker
        // is activated and set to state 4 with counter 17 before saving. If the marker is missing,
        // the level still starts but nothing is placed or saved.
        if (travelY < -ResourceSection.imageHeight(925) / 2) {
            mode = 0;
            startLevel(travelLevel, true);
            GameObject marker;
            if ((marker = findMarker(travelMarker)) != null) {
                player.spawnAt(marker.x, marker.y, 264);
                focusOn(player);
                snapCamera();
                GameObject.controlled = player;
                marker.activate();
                marker.state = 4;
                marker.counter = 17;
                saveGame();
                saveLevelState();
            }
            GameObject.introTicks = 14;
            GameState.resume();
            return;
        }
        travelY -= travelSpeed;
        travelSpeed = Math.min(travelSpeed * 2, 32);
    }

    /**
     * Right and bottom are inclusive: x 10 with width 4 covers pixels 10 to 13.
     */
    public static void setSelectionBounds(int x, int y, int boxWidth, int boxHeight) {
        boxLeft = x;
        boxTop = y;
        boxRight = x + boxWidth - 1;
        boxBottom = y + boxHeight - 1;
    }

    /**
     * Moves one pixel at a time until a 1 by 1 box is blocked. Each test runs with default options
     * because hasCollision resets them, and a y below 0 counts as blocked.
     */
    public static int scanUp(int x, int y) {
        while (!isAreaBlocked(x, y, 1, 1)) {
            y--;
        }
        return y;
    }

    public static int scanDown(int x, int y) {
        while (!isAreaBlocked(x, y, 1, 1)) {
            y++;
        }
        return y;
    }

    /**
     * Any options must be set before this call; hasCollision reads them and then resets them.
     */
    public static boolean isAreaBlocked(int x, int y, int boxWidth, int boxHeight) {
        setSelectionBounds(x, y, boxWidth, boxHeight);
        return hasCollision();
    }

    /**
     * Tests the selection box against tile shapes and then against blocking objects, recording the
     * first hit in hitColumn, hitRow and hitTile.
     */
    public static boolean hasCollision() {
        boolean hit = false;
        // A box reaching above the map counts as blocked unless collisionMode is 1 or
        // collisionSide is not 0.
        if (boxTop >= 0) {
            int firstColumn = boxLeft / tileSize;
            int lastColumn = boxRight / tileSize;
            int firstRow = boxTop / tileSize;
            int lastRow = boxBottom / tileSize;
            int rowOffset = firstRow * mapWidth;
            int cellY = firstRow * tileSize;
            // On the home board every tile is examined, even negative ones, and tile 0 counts as a
            // hit without a shape test.
            int editor = level == -1 ? 1 : 0;
            int row = firstRow;
            while (row <= lastRow && !hit) {
                int index = rowOffset + firstColumn;
                int cellX = firstColumn * tileSize;
                // Only the start of each row is bounds-checked; rows that begin past the array end
                // are skipped.
                if (index < tiles.length) {
                    int column = firstColumn;
                    while (column <= lastColumn && !hit) {
                        checkTile: {
                            byte tile;
                            if ((tile = tiles[index++]) >= 0 || editor != 0) {
                                if (editor == 0 || tile != 0) {
                                    byte[] shape;
                                    if (editor != 0) {
                                        if (collisionMode == 1) {
                                            // stops scanning the rest of this row
                                            break;
                                        }
                                        // Home board shapes come from LevelData.editorShapes by
                                        // tile id; negative or larger ids use
                                        // LevelData.blockShape.
                                        if (tile >= 0 && tile < LevelData.editorShapes.length) {
                                            shape = LevelData.editorShapes[tile];
                                        } else {
                                            shape = LevelData.blockShape;
                                        }
                                    } else {
                                        // On ordinary levels mode 0 tests every tile, mode 1 only
                                        // tiles in the pass range, and mode 2 all tiles except the
                                        // pass range.
                                        switch (collisionMode) {
                                            case 0:
                                                shape = shapeFor(collisionSide, tile);
                                                break;
                                            case 1:
                                                if (tile >= passMin && tile <= passMax) {
                                                    shape = shapeFor(collisionSide, tile);
                                                    break;
                                                }
                                                shape = Shapes.none;
                                                break;
                                            case 2:
                                                if (tile >= passMin && tile <= passMax) {
                                                    shape = Shapes.none;
                                                    break;
                                                }
                                                shape = shapeFor(collisionSide, tile);
                                                break;
                                            default:
                                                shape = Shapes.none;
                                                break;
                                        }
                                    }
                                    // shapes hold boxes as x, y, width, height quadruples
                                    int position = 0;
                                    int shapeLeft;
                                    int shapeTop;
                                    int shapeRight;
                                    int shapeBottom;
                                    // Walks the shape's boxes until one overlaps the selection
                                    // box; with none left, the labelled break moves on to the next
                                    // column.
                                    do {
                                        if (position >= shape.length) {
                                            break checkTile;
                                        }
                                        shapeLeft = cellX + shape[position++];
                                        shapeTop = cellY + shape[position++];
                                        byte shapeWidth = shape[position++];
                                        byte shapeHeight = shape[position++];
                                        shapeRight = shapeLeft + shapeWidth - 1;
                                        shapeBottom = shapeTop + shapeHeight - 1;
                                    } while (boxLeft > shapeRight || boxTop > shapeBottom || boxRight < shapeLeft || boxBottom < shapeTop);
                                    hitColumn = column;
                                    hitRow = row;
                                    hitTile = tile;
                                    hit = true;
                                } else {
                                    hit = true;
                                }
                            }
                        }
                        column++;
                        cellX += tileSize;
                    }
                }
                row++;
                rowOffset += mapWidth;
                cellY += tileSize;
            }
            // Objects are checked only when no tile was hit, collisionMode is not 1 and
            // collisionSide is 0.
            if (collisionMode != 1 && collisionSide == 0 && !hit) {
                for (GameObject obj = (GameObject) objects.next; !hit && obj != objects; obj = (GameObject) obj.next) {
                    if (obj != ignoredObject) {
                        switch (obj.type) {
                            // Type 0 blocks only while its counter is 0 or less. Type 1 blocks in
                            // state 0 unless pushObjects is set, when it is pushed and not
                            // counted. Type 3 blocks in state 0, types 17, 22 and 24 in any state,
                            // and other types never.
                            case 0:
                                if (obj.counter <= 0 && obj.intersectsBox()) {
                                    hitTile = -obj.type;
                                    hit = true;
                                }
                                continue;
                            case 1:
                                if (obj.state == 0 && obj.intersectsBox()) {
                                    if (pushObjects) {
                                        obj.push();
                                        continue;
                                    }
                                    hitTile = -obj.type;
                                    hit = true;
                                }
                                continue;
                            case 3:
                                if (obj.state != 0) {
                                    continue;
                                }
                                break;
                            case 17:
                            case 22:
                            case 24:
                                break;
                            default:
                                continue;
                        }
                        if (obj.intersectsBox()) {
                            hitTile = -obj.type;
                            hit = true;
                        }
                    }
                }
            }
        } else {
            hitColumn = 0;
            hitRow = 0;
            hitTile = 0;
            if (collisionSide == 0 && collisionMode != 1) {
                hit = true;
            }
        }
        // Options last for one call only, so each query starts from the defaults.
        ignoredObject = null;
        collisionMode = 0;
        collisionSide = 0;
        pushObjects = false;
        return hit;
    }

    /**
     * Works on the box left by the last setSelectionBounds. Each type 0 object there whose counter
     * is 0 or less gets counter and param set to delay, so hasCollision stops counting it as
     * blocking while the counter stays positive.
     */
    public static void resetCooldowns(int delay) {
        for (GameObject obj = (GameObject) objects.next; obj != objects; obj = (GameObject) obj.next) {
            if (obj.type == 0 && obj.counter <= 0 && obj.intersectsBox()) {
                obj.param = delay;
                obj.counter = delay;
            }
        }
    }

    public static GameObject findObjectAt(GameObject skip, int x, int y, int boxWidth, int boxHeight) {
        setSelectionBounds(x, y, boxWidth, boxHeight);
        return findOverlap(skip);
    }

    /**
     * Returns the first object in list order that overlaps the selection box, counting only type 1
     * objects and type 3 objects in state 0; the comparisons include the box edges.
     */
    private static GameObject findOverlap(GameObject skip) {
        for (GameObject obj = (GameObject) objects.next; obj != objects; obj = (GameObject) obj.next) {
            if (obj != skip) {
                switch (obj.type) {
                    case 1:
                        break;
                    case 3:
                        if (obj.state != 0) {
                            continue;
                        }
                        break;
                    default:
                        continue;
                }
                if (obj.right >= boxLeft && obj.left <= boxRight && obj.bottom >= boxTop && obj.top <= boxBottom) {
                    return obj;
                }
            }
        }
        return null;
    }

    /**
     * Returns false only while an overlay is up. An active dialog in game state 2 is resumed and
     * nothing else runs that call.
     */
    public final boolean handleSelect() {
        if (overlayActive) {
            return false;
        }
        if (Dialogs.isActive() && GameState.state == 2) {
            GameState.resume();
            return true;
        }
        if (level == -1) {
            if (editMode == 2 && Util.directionPressed()) {
                selectNext(Util.dirX);
            }
            // Holding a cell moves the cursor one tile freely before clampCursor. Otherwise left
            // and up move one tile, while right and down jump by the cursor size to step past the
            // cell the cursor covers. Only one direction is taken, in the order left, up, right,
            // down.
            if (editMode == 1 && Util.directionPressed()) {
                if (heldCell != null) {
                    cursorX += Util.dirX;
                    cursorY += Util.dirY;
                } else if (Util.dirX == -1) {
                    // The range 1 to map size - 1 - cursor size keeps the cursor off the border:
                    // with mapWidth 32 and width 2, x stays between 1 and 29.
                    cursorX = Util.clamp(1, cursorX - 1, mapWidth - 1 - cursorW);
                } else if (Util.dirY == -1) {
                    cursorY = Util.clamp(1, cursorY - 1, mapHeight - 1 - cursorH);
                } else if (Util.dirX == 1) {
                    cursorX = Util.clamp(1, cursorX + cursorW, mapWidth - 1 - cursorW);
                } else if (Util.dirY == 1) {
                    cursorY = Util.clamp(1, cursorY + cursorH, mapHeight - 1 - cursorH);
                }
                clampCursor();
                GameState.resetIdle();
            }
            updateSoftKeys();
        }
        // The player takes input only when followed and, on the home board, only in play mode.
        if ((level != -1 || editMode == 0) && player != null && followed == player && !overlayActive) {
            player.control();
        }
        return true;
    }

    /**
     * Handles a menu or key command. Travel mode ignores every command, and on the home board
     * commands go to the handler of the current editor mode.
     */
    public final boolean handleKey(int command) {
        GameState.resetIdle();
        if (mode == 1) {
            return false;
        }
        // Command 18 saves level and game, then opens screen 121.
        if (command == 18) {
            resumable = false;
            saveLevelState();
            saveGame();
            new GameScreen(121);
            Scoreboard.stop();
            return true;
        }
        if (command == 19) {
            // Key -6 closes the dialog or, during a story, sets the shown count past any page
            // length so the page ends on the next tick.
            if (GameState.lastKey == -6) {
                if (mode != 2 && mode != 3) {
                    Dialogs.advance(2);
                    Sound.stop();
                } else {
                    messageShown = 9999;
                }
            } else {
                Dialogs.advance(1);
            }
            GameState.resume();
            return true;
        }
        if (level == -1) {
            if (editMode == 0) {
                return handlePlayCommand(command);
            }
            if (editMode == 1) {
                return handleBuildCommand(command);
            }
            if (editMode == 2) {
                return handleSelectCommand(command);
            }
        }
        // 3584 is the command given to the game over menu. With no level completed, progress is
        // wiped and the game restarts at level 0; otherwise a new player enters the map level at
        // door 0.
        if (command == 3584) {
            leaveLevel();
            if (levelsCompleted == 0) {
                retryOffered = false;
                ResourceLoader.deleteResource(170, null);
                resetProgress();
                startLevel(0, true);
                new GameScreen(120);
                GameState.setState(0);
            } else {
                player = GameObject.createPlayer();
                enterLevel(1, 0, 0);
            }
            gameOverLevel = -1;
        }
        if (command == 80) {
            // Addition binds before the OR, so the value is 0x100 | (1 + 20 * region): level 1,
            // marker 41 for region 2.
            startTravel(0x100 | 1 + 20 * region);
            return true;
        }
        return false;
    }

    private static boolean handlePlayCommand(int command) {
        if (command == 14) {
            messageLines = null;
            new GameScreen(124);
            return true;
        }
        if (command == 65) {
            enterBuildMode();
            return true;
        }
        if (command == 66) {
            enterSelectMode();
            return true;
        }
        if (command == 67) {
            return true;
        }
        if (command == 79) {
            // 257 is level 1, marker 1.
            startTravel(257);
            return true;
        }
        return false;
    }

    private static boolean handleBuildCommand(int command) {
        // With a cell held, it is let go and reappears where it was, since rebuildCells stamps it
        // again once heldCell is null; the walls around it are redrawn. Without a held cell,
        // screen 124 opens.
        if (command == 5) {
            if (heldCell != null) {
                BoardCell dropped = heldCell;
                heldCell = null;
                rebuildCells();
                updateWallTiles(dropped.x - 1, dropped.y - 1, dropped.width + 2, dropped.height + 2);
                clampCursor();
            } else {
                new GameScreen(124);
            }
            return true;
        }
        // Placing fails when another cell overlaps. A new cell joins the list, takes the style of
        // a cell exactly two columns to its side on the same row, and setCellStyle passes that
        // style along the joined row.
        if (command == 11 && heldCell != null) {
            if (cellIn(cursorX, cursorY, heldCell.width, heldCell.height) != null) {
                return true;
            }
            heldCell.setPosition(cursorX, cursorY);
            if (!cells.contains(heldCell)) {
                addCell(heldCell);
            }
            BoardCell neighbour;
            if ((neighbour = findAdjacentCell(cursorX, cursorY)) != null) {
                heldCell.style = neighbour.style;
            }
            int style = heldCell.style;
            heldCell = null;
            sortCells();
            setCellStyle(style);
            rebuildCells();
            refreshCursorArea();
            return true;
        }
        if (command == 23) {
            heldCell = cellAt(cursorX, cursorY);
            if (heldCell != null) {
                rebuildCells();
                refreshCursorArea();
                return true;
            }
        }
        if (command == 21) {
            // A wall costs 2 in countUsedBudget, so at least 2 must remain.
            if (budget - usedBudget < 2) {
                MenuScreen.createLabel(TextTable.text(21), TextTable.text(141));
            } else {
                tiles[cursorY * mapWidth + cursorX] = 0;
                refreshCursorArea();
            }
            return true;
        }
        if (command == 22) {
            // Clearing a tile is refused while a cell is held, and a prompt with command 2816
            // opens instead.
            if (heldCell != null) {
                MenuScreen.createTitled(TextTable.text(376), TextTable.text(377), 2816);
                return false;
            }
            tiles[cursorY * mapWidth + cursorX] = -1;
            refreshCursorArea();
            return true;
        }
        // Discards the held cell, returning its object to the inventory.
        if (command == 2819) {
            if (heldCell != null) {
                if (cells.indexOf(heldCell) != -1) {
                    cells.removeElement(heldCell);
                    if (heldCell.object != null) {
                        heldCell.object.remove();
                        inventory.append(heldCell.object);
                    }
                }
                heldCell = null;
                clampCursor();
                refreshCursorArea();
            }
            return true;
        }
        if (command == 17) {
            new GameScreen(125);
            return true;
        }
        if (command == 69) {
            // A cell costs 10. The new cell sits at -1, -1 and is not in the list until placed;
            // clampCursor makes the cursor 2 by 2.
            if (budget - usedBudget < 10) {
                MenuScreen.createLabel(TextTable.text(60), TextTable.text(141));
                return true;
            }
            heldCell = new BoardCell(-1, -1, 0);
            clampCursor();
            GameState.refresh();
            return true;
        }
        if (command == 71) {
            returnCreatures();
            editMode = 0;
            return true;
        }
        if (command == 70) {
            MenuScreen.createTitled(TextTable.text(61), TextTable.text(379), 3072);
            return false;
        }
        if (command == 3075) {
            resetHome();
            return true;
        }
        if (command == 3076) {
            GameState.closeMenu();
        }
        return false;
    }

    private static boolean handleSelectCommand(int command) {
        if (command == 5) {
            editMode = 0;
            return true;
        }
        if (command == 9) {
            new GameScreen(126);
            return true;
        }
        if (command == 97) {
            return true;
        }
        if (command == 96) {
            // The prompt names the object of the selected cell and carries command 3328.
            String question = TextTable.text(381, new String[]{selectedCell().object.name()});
            MenuScreen.createTitled(TextTable.text(380), question, 3328);
            return false;
        }
        // Moves the object of the cell under the cursor back to the inventory and leaves the cell
        // empty.
        if (command == 3331) {
            BoardCell cell;
            if ((cell = cellAt(cursorX, cursorY)) != null) {
                if (cell.object != null) {
                    cell.object.remove();
                    inventory.append(cell.object);
                    cell.object = null;
                }
                rebuildCells();
            }
            return true;
        }
        if (command == 3332) {
            GameState.closeMenu();
        }
        return false;
    }

    /**
     * Picks the soft key set from mode, dialog state, level and editor state, and sets
     * cursorBlocked whenever placement or editing at the cursor is refused; paintCursor shows
     * blocked corners then.
     */
    public final boolean updateSoftKeys() {
        int keys = 0;
        cursorBlocked = false;
        if (mode == 1) {
            keys = 0;
        } else if (!Dialogs.isActive() && mode != 2 && mode != 3) {
            if (level == -1) {
                if (editMode == 0) {
                    if (GameObject.dragged == null && (GameObject.controlled == null || GameObject.controlled != player)) {
                        keys = 278528;
                    }
                } else if (editMode == 1) {
                    if (heldCell != null) {
                        // Placement is refused over fixed tiles in baseMask or where another cell
                        // overlaps; dropping a cell back on its own spot gets a set of its own.
                        if (isOccupiedArea(cursorX, cursorY, cursorW, cursorH)) {
                            keys = 32;
                            cursorBlocked = true;
                        } else if (heldCell.x == cursorX && heldCell.y == cursorY) {
                            keys = 4194336;
                        } else if (canPlaceHere()) {
                            keys = 2080;
                        } else {
                            keys = 32;
                            cursorBlocked = true;
                        }
                    } else {
                        // Tile ranges pick the keys: -1 empty, 0 to 15 wall, 16 to 19 border, 20
                        // to 25 cell part.
                        byte tile = tiles[cursorY * mapWidth + cursorX];
                        if (isOccupiedArea(cursorX, cursorY, 1, 1)) {
                            keys = 131072;
                            cursorBlocked = true;
                        } else if (tile == -1) {
                            keys = 2228224;
                        } else if (tile <= 15) {
                            keys = 4325376;
                        } else if (tile <= 19) {
                            keys = 131072;
                        } else if (tile <= 25) {
                            keys = 8519680;
                        }
                    }
                } else if (editMode == 2) {
                    // An object of type 14 cannot be acted on until three levels are completed.
                    if (selectedObjectType() == 14 && levelsCompleted < 3) {
                        keys = 32;
                    } else {
                        keys = 544;
                    }
                }
            } else if (followed == player && GameObject.dragged == null && (GameObject.controlled == null || GameObject.controlled != player)) {
                keys = 262144;
            } else {
                keys = 0;
            }
        } else {
            keys = 524288;
        }
        setSoftKeys(keys);
        return true;
    }

    /**
     * Each layer has seven entries: 0 a height used for placement, 1 a scroll divisor, 2 a sky
     * colour, 3 a ground colour, 4 a position, 5 the image and 6 a gap between copies. A colour of
     * -1 is not filled.
     */
    private static void paintParallaxLayer(ResourceSection g, int offset, int base) {
        int image;
        if ((image = LevelData.sceneryLayers[base + 5]) <= 0) {
            return;
        }
        int imageHeight = ResourceSection.imageHeight(image);
        int position = LevelData.sceneryLayers[base + 4];
        int range = LevelData.sceneryLayers[base + 0];
        int y;
        if (position == -1) {
            y = 320 - imageHeight;
        } else {
            // Position -1 pins the image to the screen bottom; otherwise y scales with it: height
            // 100, entry 0 of 600 and position 250 give 220 * 250 / 500 = 110.
            y = (320 - imageHeight) * position / (range - imageHeight);
        }
        int skyColor;
        if ((skyColor = LevelData.sceneryLayers[base + 2]) != -1) {
            g.color = skyColor;
            g.fillRect(0, 0, 240, y);
        }
        int spacing = ResourceSection.imageWidth(image) + LevelData.sceneryLayers[base + 6];
        // Division and modulo bind before the minus: offset 300, divisor 2 and spacing 100 start
        // the copies at x -50.
        for (int x = 0 - offset / LevelData.sceneryLayers[base + 1] % spacing; x < 240; x += spacing) {
            g.drawImage(image, x, y, 20);
        }
        int groundColor;
        int groundTop;
        if ((groundColor = LevelData.sceneryLayers[base + 3]) != -1 && (groundTop = y + imageHeight) < 320) {
            g.color = groundColor;
            g.fillRect(0, groundTop, 240, 320 - groundTop);
        }
    }

    private static void paintScenery(ResourceSection g, int offset) {
        // Layers are drawn only when the first layer has an image; otherwise the screen fills with
        // entry 21's colour, or black without scenery.
        if (parallax >= 0 && LevelData.sceneryLayers[parallax + 5] != 0) {
            resetClip(g);
            paintParallaxLayer(g, offset, parallax + 0);
            paintParallaxLayer(g, offset, parallax + 7);
            paintParallaxLayer(g, offset, parallax + 14);
            return;
        }
        g.color = parallax >= 0 ? LevelData.sceneryLayers[parallax + 21] : 0;
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Replaces the message and returns its duration in ticks, or -1 for null, which just clears
     * it. Centred text wraps to 216 pixels without a frame; boxed text wraps inside the frame
     * padding.
     */
    public static int setText(String text, boolean centered) {
        messageCentered = centered;
        messageLines = null;
        messageTicks = 0;
        messageShown = 0;
        if (text == null) {
            return -1;
        }
        if (centered) {
            messageLines = Util.wrap(text, 0, 216);
            messageWidth = Util.wrapWidth;
            messageHeight = Util.wrapHeight + messageLines.length * lineSpacing;
        } else {
            int padding = Util.framePadding(3) * 2;
            messageLines = Util.wrap(text, 1, 216 - padding);
            messageWidth = Util.wrapWidth + padding;
            messageHeight = Util.wrapHeight + padding;
            // A box sits 35 pixels above the bottom edge unless the camera point is 213 or more
            // pixels down the view, when it moves 35 pixels from the top.
            if (cameraY - scrollY < 213) {
                messageY = 320 - messageHeight - 35;
            } else {
                messageY = 35;
            }
        }
        messageTicks = text.length() + 5;
        return messageTicks;
    }

    private static void paintMessage(ResourceSection g) {
        if (messageLines == null) {
            return;
        }
        int y;
        int lineStep;
        int font;
        int charsLeft;
        // Centred text reveals messageShown characters across the lines: with lines of 10 and 8
        // characters and 13 shown, the first line is complete and the second shows 3.
        if (messageCentered) {
            y = (320 - messageHeight) / 2 + lineSpacing / 2;
            lineStep = GameState.fontHeight + lineSpacing;
            font = 0;
            g.textStyle = 0;
            charsLeft = messageShown;
        } else {
            int boxX = (240 - messageWidth) / 2;
            int boxY = messageY;
            resetClip(g);
            Util.drawFrame(g, boxX, boxY, messageWidth, messageHeight, 3);
            y = boxY + Util.framePadding(3);
            lineStep = GameState.lineHeight;
            font = 1;
            g.textStyle = 2;
            charsLeft = 99999;
        }
        g.setFont(font);
        int lineY = y + ResourceSection.fontOffset(font);
        int line = 0;
        while (line < messageLines.length && charsLeft > 0) {
            int x = (240 - ResourceSection.stringWidth(font, messageLines[line])) / 2;
            int length = messageLines[line].length();
            g.drawSubstring(messageLines[line], 0, Math.min(charsLeft, length), x, lineY, 20);
            charsLeft -= length;
            line++;
            lineY += lineStep;
        }
    }

    private static BoardCell addCell(int x, int y, int style) {
        BoardCell cell;
        addCell(cell = new BoardCell(x, y, style));
        return cell;
    }

    /**
     * clearArea removes any cell overlapping the new one and empties its tiles first; the walls in
     * a one-tile ring around the cell are recomputed afterwards.
     */
    private static void addCell(BoardCell cell) {
        int x = cell.x;
        int y = cell.y;
        int cellWidth = cell.width;
        int cellHeight = cell.height;
        clearArea(x, y, cellWidth, cellHeight, true);
        cells.addElement(cell);
        rebuildCells();
        updateWallTiles(x - 1, y - 1, cellWidth + 2, cellHeight + 2);
    }

    private static void refreshCursorArea() {
        updateWallTiles(cursorX - 1, cursorY - 1, cursorW + 2, cursorH + 2);
        countUsedBudget();
    }

    /**
     * Recomputes each wall tile in the area as a neighbour mask. A wall with walls above and to
     * the right becomes 3. The ends of the area are exclusive and clamped to the map.
     */
    private static void updateWallTiles(int x, int y, int areaWidth, int areaHeight) {
        int firstColumn = Math.max(x, 0);
        int lastColumn = Math.min(x + areaWidth, mapWidth);
        int firstRow = Math.max(y, 0);
        int lastRow = Math.min(y + areaHeight, mapHeight);
        for (int column = firstColumn; column < lastColumn; column++) {
            for (int row = firstRow; row < lastRow; row++) {
                int index = row * mapWidth + column;
                byte tile;
                if ((tile = tiles[index]) >= 0 && tile < 16) {
                    // neighbour bits: 1 above, 2 right, 4 below, 8 left
                    int neighbours = 0;
                    // Above and below count only walls, 0 to 15, while left and right count any
                    // non-negative tile, borders and cell parts included. The checks also skip the
                    // first and last two rows or columns.
                    if (row > 1 && tiles[index - mapWidth] >= 0 && tiles[index - mapWidth] <= 15) {
                        neighbours = 1;
                    }
                    if (column < mapWidth - 2 && tiles[index + 1] >= 0) {
                        neighbours |= 2;
                    }
                    if (row < mapHeight - 2 && tiles[index + mapWidth] >= 0 && tiles[index + mapWidth] <= 15) {
                        neighbours |= 4;
                    }
                    if (column > 1 && tiles[index - 1] >= 0) {
                        neighbours |= 8;
                    }
                    tiles[index] = (byte) neighbours;
                }
            }
        }
    }

    /**
     * Re-derives the cell part tiles: sorts cells, places their objects, clears every tile above
     * 19, then stamps each cell except the held one. A 2 by 2 cell becomes 20 21 over 22 23; wider
     * cells use 24 and 25 along their top and bottom middles.
     */
    private static void rebuildCells() {
        sortCells();
        placeCellObjects();
        for (int index = 0; index < mapWidth * mapHeight; index++) {
            if (tiles[index] > 19) {
                tileStyles[index] = -1;
                tiles[index] = -1;
            }
        }
        // Stamping runs from the last cell to the first, so where cells overlap the earlier cell
        // in list order wins.
        for (int i = cells.size() - 1; i >= 0; i--) {
            BoardCell cell;
            if ((cell = (BoardCell) cells.elementAt(i)) != heldCell) {
                int left = cell.x;
                int top = cell.y;
                int right = left + cell.width - 1;
                int bottom = top + cell.height - 1;
                for (int column = left; column <= right; column++) {
                    for (int row = top; row <= bottom; row++) {
                        int part = 20;
                        if (column == left) {
                            if (row == top) {
                                part = 20;
                            } else if (row == bottom) {
                                part = 22;
                            }
                        } else if (column == right) {
                            if (row == top) {
                                part = 21;
                            } else if (row == bottom) {
                                part = 23;
                            }
                        } else if (row == top) {
                            part = 24;
                        } else if (row == bottom) {
                            part = 25;
                        }
                        int index = row * mapWidth + column;
                        tiles[index] = (byte) part;
                        tileStyles[index] = (byte) cell.style;
                    }
                }
            }
        }
        // join neighbouring cells into continuous edges
        int last = mapWidth * mapHeight - 1;
        // Skipping index % mapWidth == 0 stops a join across a row wrap. Cells at x 4 and 6 on one
        // row turn the 21 at column 5 and the 20 at column 6 both into 24.
        for (int index = 2; index < last; index++) {
            if (index % mapWidth != 0) {
                byte tile;
                if ((tile = tiles[index]) == 20) {
                    if (tiles[index - 1] == 21) {
                        tiles[index - 1] = 24;
                        tiles[index] = 24;
                    }
                } else if (tile == 22 && tiles[index - 1] == 23) {
                    tiles[index - 1] = 25;
                    tiles[index] = 25;
                }
            }
        }
    }

    /**
     * With remove false this is a test that returns false at the first overlapping cell or
     * non-empty tile. With remove true it deletes overlapping cells, empties the area and returns
     * true.
     */
    private static boolean clearArea(int x, int y, int areaWidth, int areaHeight, boolean remove) {
        for (int i = cells.size() - 1; i >= 0; i--) {
            BoardCell cell;
            if (overlaps(cell = (BoardCell) cells.elementAt(i), x, y, areaWidth, areaHeight)) {
                if (!remove) {
                    return false;
                }
                cells.removeElementAt(i);
            }
        }
        for (int column = x; column < x + areaWidth; column++) {
            for (int row = y; row < y + areaHeight; row++) {
                int index = row * mapWidth + column;
                if (remove) {
                    tiles[index] = -1;
                } else if (tiles[index] != -1) {
                    return false;
                }
            }
        }
        if (remove) {
            updateWallTiles(x - 2, y + 2, areaWidth + 4, areaHeight + 4);
        }
        return true;
    }

    /**
     * Rectangles are half-open in tiles, so touching edges do not overlap: a cell at x 4 with
     * width 2 does not overlap an area starting at x 6.
     */
    private static boolean overlaps(BoardCell cell, int x, int y, int areaWidth, int areaHeight) {
        if (cell.x >= x + areaWidth) {
            return false;
        }
        if (cell.y >= y + areaHeight) {
            return false;
        }
        if (cell.x + cell.width <= x) {
            return false;
        }
        if (cell.y + cell.height <= y) {
            return false;
        }
        return true;
    }

    /**
     * A held cell makes the cursor 2 by 2. Otherwise the cursor is one tile, or grows to cover the
     * whole cell when it sits on a tile of 15 or more with a cell there. The position is then
     * clamped off the border.
     */
    private static void clampCursor() {
        if (heldCell != null) {
            cursorH = 2;
            cursorW = 2;
        } else {
            cursorH = 1;
            cursorW = 1;
            BoardCell cell;
            if (tiles[cursorY * mapWidth + cursorX] >= 15 && (cell = cellAt(cursorX, cursorY)) != null) {
                cursorX = cell.x;
                cursorY = cell.y;
                cursorW = cell.width;
                cursorH = cell.height;
            }
        }
        cursorX = Util.clamp(1, cursorX, mapWidth - 1 - cursorW);
        cursorY = Util.clamp(1, cursorY, mapHeight - 1 - cursorH);
    }

    /**
     * Draws a 2 by 2 cell from its four corner parts at 48-pixel steps.
     */
    public static void paintTileGroup(ResourceSection g, int x, int y, int image, int style) {
        paintCellSprite(g, x, y, 20, image, style);
        paintCellSprite(g, x + 48, y, 21, image, style);
        paintCellSprite(g, x, y + 48, 22, image, style);
        paintCellSprite(g, x + 48, y + 48, 23, image, style);
    }

    /**
     * Converts the cursor tile position to screen pixels. A held cell is previewed on both tile
     * layers, and the corner frame sits 6 pixels outside the block. When visible is false the
     * frame follows the blink. Blocked cursors use corner images 4 ids higher.
     */
    private static void paintCursor(ResourceSection g, boolean visible) {
        int x = cursorX * 48 - scrollX;
        int y = cursorY * 48 - scrollY;
        if (heldCell != null) {
            paintTileGroup(g, x, y, backTilesetImage, heldCell.style);
            paintTileGroup(g, x, y, tilesetImage, heldCell.style);
        }
        if (visible || GameState.cursorBlink) {
            x -= 6;
            y -= 6;
            int frameWidth = cursorW * 48 + 12;
            int frameHeight = cursorH * 48 + 12;
            int offset = cursorBlocked ? 4 : 0;
            g.drawImage(1014 + offset, x, y, 20);
            g.drawImage(1015 + offset, x + frameWidth, y, 24);
            g.drawImage(1016 + offset, x, y + frameHeight, 36);
            g.drawImage(1017 + offset, x + frameWidth, y + frameHeight, 40);
        }
    }

    private static BoardCell findAdjacentCell(int x, int y) {
        if (cells != null) {
            for (int i = cells.size() - 1; i >= 0; i--) {
                BoardCell cell;
                // Only a cell on the same row whose x differs by exactly 2, one cell width, counts
                // as adjacent.
                if ((cell = (BoardCell) cells.elementAt(i)).y == y && (cell.x == x - 2 || cell.x == x + 2)) {
                    return cell;
                }
            }
        }
        return null;
    }

    private static BoardCell cellAt(int x, int y) {
        return cellIn(x, y, 1, 1);
    }

    private static BoardCell cellIn(int x, int y, int areaWidth, int areaHeight) {
        if (cells != null) {
            for (int i = cells.size() - 1; i >= 0; i--) {
                BoardCell cell;
                // The held cell is never found, so it cannot block its own placement.
                if ((cell = (BoardCell) cells.elementAt(i)) != heldCell && overlaps(cell, x, y, areaWidth, areaHeight)) {
                    return cell;
                }
            }
        }
        return null;
    }

    private static void enterBuildMode() {
        // Starts build mode at the tile under the camera target and snaps to the cell there, if
        // any.
        cursorX = targetX / tileSize;
        cursorY = targetY / tileSize;
        cursorW = 1;
        cursorH = 1;
        BoardCell cell;
        if ((cell = cellAt(cursorX, cursorY)) != null) {
            cursorX = cell.x;
            cursorY = cell.y;
            cursorW = cell.width;
            cursorH = cell.height;
        }
        editMode = 1;
        clampCursor();
    }

    /**
     * Composes one tile from four half-size quarters listed in LevelData.blockLayouts[tile], row
     * by row; a negative entry leaves its quarter empty. Cell parts on the back layer instead show
     * style image 1153 + style - 1 per quarter, so style 2 gives 1154 and style 0 draws nothing.
     */
    private static void paintCellSprite(ResourceSection g, int x, int y, int tile, int image, int style) {
        byte[] layout = LevelData.blockLayouts[tile];
        int half = tileSize / 2;
        int index = 0;
        for (int drawY = y; drawY < y + tileSize; drawY += half) {
            int drawX = x;
            while (drawX < x + tileSize) {
                if (tile >= 20 && image == backTilesetImage) {
                    if (style != 0) {
                        g.drawImage(1153 + style - 1, drawX, drawY, 20);
                    }
                } else {
                    byte part;
                    if ((part = layout[index]) >= 0) {
                        g.drawImage(part + image, drawX, drawY, 20);
                    }
                }
                drawX += half;
                index++;
            }
        }
    }

    /**
     * Selects the cell whose centre is nearest the camera target by squared distance, in longs so
     * the products cannot overflow an int. Without cells the mode stays unchanged and false is
     * returned.
     */
    private static boolean enterSelectMode() {
        long best = Integer.MAX_VALUE;
        for (int i = cells.size() - 1; i >= 0; i--) {
            BoardCell cell;
            long dx = (cell = (BoardCell) cells.elementAt(i)).x * tileSize + cell.width * tileSize / 2 - targetX;
            long dy = cell.y * tileSize + cell.height * tileSize / 2 - targetY;
            long distance;
            if ((distance = dx * dx + dy * dy) < best) {
                cursorX = cell.x;
                cursorY = cell.y;
                cursorW = cell.width;
                cursorH = cell.height;
                best = distance;
            }
        }
        if (best != Integer.MAX_VALUE) {
            editMode = 2;
            clampCursor();
            return true;
        }
        return false;
    }

    private static void selectNext(int step) {
        BoardCell current;
        if ((current = cellAt(cursorX, cursorY)) == null) {
            return;
        }
        // Moves through the sorted list with wraparound through Util.mod, so left and right walk
        // cells in row-then-column order.
        int index = Util.mod(cells.indexOf(current) + step, cells.size());
        BoardCell next = (BoardCell) cells.elementAt(index);
        cursorX = next.x;
        cursorY = next.y;
        cursorW = next.width;
        cursorH = next.height;
        clampCursor();
    }

    /**
     * Selection sort on key 256 * y + x: each pass moves the largest key among the first i + 1
     * cells to position i. A cell at x 5, y 2 (key 517) sorts before one at x 3, y 3 (key 771).
     */
    private static void sortCells() {
        for (int i = cells.size() - 1; i >= 1; i--) {
            BoardCell current;
            BoardCell last = current = (BoardCell) cells.elementAt(i);
            int lastKey = 256 * last.y + last.x;
            for (int j = i - 1; j >= 0; j--) {
                BoardCell other = (BoardCell) cells.elementAt(j);
                int key;
                if ((key = 256 * other.y + other.x) > lastKey) {
                    last = other;
                    lastKey = key;
                }
            }
            if (last != current) {
                cells.removeElement(last);
                cells.insertElementAt(last, i);
            }
        }
    }

    /**
     * Removes items 70 to 99 and type 14 from the object list, so that placeCellObjects can add
     * them back at their cells' current positions.
     */
    private static void removePlacedObjects() {
        for (GameObject obj = (GameObject) objects.next; obj != objects; obj = (GameObject) obj.next) {
            if (obj.type >= 70 && obj.type <= 99 || obj.type == 14) {
                obj.remove();
            }
        }
    }

    private static void placeCellObjects() {
        removePlacedObjects();
        for (int i = 0; i < cells.size(); i++) {
            BoardCell cell;
            GameObject obj;
            if ((obj = (cell = (BoardCell) cells.elementAt(i)).object) != null) {
                // Objects sit at the horizontal middle of a two-tile cell and just above its
                // bottom: cell 10, 29 puts an item at x 528, y 1476 (12 up); type 14 sits 5 up
                // instead.
                obj.x = cell.x * 48 + 48;
                obj.y = cell.y * 48 + 96;
                obj.y -= obj.type == 14 ? 5 : 12;
                obj.updateBounds();
                objects.add(obj);
            }
        }
    }

    public static GameObject getObject(int id) {
        // Id 30 means the player, which is not in the object list.
        if (id == 30) {
            return player;
        }
        return (GameObject) objects.find(id);
    }

    public static GameObject selectObject(int id) {
        // An unknown id leaves followed null, so the camera stops following anything.
        followed = getObject(id);
        if (followed != null) {
            setCameraTarget(followed.x, followed.y);
        }
        return followed;
    }

    public static void refreshAll() {
        setText(null, true);
        for (GameObject obj = (GameObject) objects.next; obj != objects; obj = (GameObject) obj.next) {
            obj.say(null);
        }
        if (player != null) {
            player.say(null);
        }
    }

    /**
     * One bit per tile, eight tiles per byte, rounded up: a 32 by 32 board needs 128 bytes.
     */
    private static void buildBaseMask() {
        baseMask = new byte[(mapWidth * mapHeight + 7) / 8];
        for (int index = 0; index < mapWidth * mapHeight; index++) {
            int byteIndex = index / 8;
            int bit = 1 << index % 8;
            if (tiles[index] >= 0) {
                baseMask[byteIndex] |= bit;
            }
        }
    }

    private static boolean isOccupiedArea(int x, int y, int areaWidth, int areaHeight) {
        for (int row = 0; row < areaHeight; row++) {
            for (int column = 0; column < areaWidth; column++) {
                // Tile index 70 is byte 8, bit 1 << 6.
                int index = (y + row) * mapWidth + (x + column);
                int byteIndex = index / 8;
                int bit = 1 << index % 8;
                if ((baseMask[byteIndex] & bit) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A negative style only reads the style of the cell under the cursor. Otherwise that cell and
     * the unbroken run of cells two columns apart on its row, found by walking neighbours in
     * sorted order, take the style. Returns 0 without a cell.
     */
    public static int setCellStyle(int style) {
        BoardCell cell;
        if ((cell = cellAt(cursorX, cursorY)) != null) {
            if (style >= 0) {
                cell.style = style;
                int position = cells.indexOf(cell);
                // also restyle the row of cells joined on either side
                int distance = 2;
                for (int i = position - 1; i >= 0; i--) {
                    BoardCell other = (BoardCell) cells.elementAt(i);
                    if (cell.y != other.y || cell.x - other.x != distance) {
                        break;
                    }
                    other.style = style;
                    distance += 2;
                }
                distance = 2;
                for (int i = position + 1; i < cells.size(); i++) {
                    BoardCell other = (BoardCell) cells.elementAt(i);
                    if (cell.y != other.y || other.x - cell.x != distance) {
                        break;
                    }
                    other.style = style;
                    distance += 2;
                }
                rebuildCells();
            }
            return cell.style;
        }
        return 0;
    }

    /**
     * Runs the action of a trigger object chosen by its state and returns whether it acted.
     */
    public static boolean trigger(GameObject obj) {
        int param = obj.param;
        switch (obj.state) {
            case 0:
                exitLevel = param >> 8;
                exitMarker = param & 0xff;
                // The last level's exit leads to level 19, the closing story's backdrop.
                if (exitLevel == 19) {
                    playStory(3);
                    return true;
                }
                // Addition binds before the shift, so the spawn mode is (facing + 1) << 8; facing 1
                // gives 512. param holds the level in its high byte and the door in its low byte.
                enterLevel(exitLevel, exitMarker, player.facing + 1 << 8);
                return true;
            case 1:
                // Shows hint text param + 1 only when hints are on and the trigger is visible;
                // after three showings the trigger is removed.
                if (GameState.hintsEnabled && obj.visible) {
                    setText(TextTable.text(param + 1), false);
                    if (++obj.counter >= 3) {
                        obj.remove();
                    }
                    return true;
                }
                return false;
            case 3: {
                // Sets switch bit param and applies the patches once; the trigger is removed
                // either way.
                int bit = 1 << param;
                if ((switchMask & bit) == 0) {
                    switchMask |= bit;
                    applySwitches();
                }
                obj.remove();
                return true;
            }
            case 4:
                // A negative param shows the same dialog but also removes the trigger, making it
                // one-shot.
                Dialogs.show(Math.abs(param));
                if (param < 0) {
                    obj.remove();
                }
                return true;
            case 6:
                GameObject.playSound(-6);
                GameObject.spawnEffect(59, player.x, obj.top, 798);
                enterDoor(param);
                return true;
            case 7: {
                // param packs a dialog base in its high byte and a flag in its low byte. Five gems
                // pay for it: the next object is revealed if hidden, dialog base + 2 plays and the
                // level's bonus bit clears. Otherwise the first visit sets the flag and shows the
                // base dialog, and later visits show base + 1.
                int dialog = param >> 8;
                int flag = param & 0xff;
                if (GameObject.gems >= 5) {
                    GameObject.gems -= 5;
                    GameObject next;
                    if (!(next = (GameObject) obj.next).visible) {
                        next.attach(GameObject.createAt(next.x, next.y));
                    }
                    obj.remove();
                    Dialogs.show(dialog + 2);
                    bonusLevels &= ~(1L << level);
                } else if (hasFlag(flag)) {
                    Dialogs.show(dialog + 1);
                } else {
                    setFlag(flag);
                    Dialogs.show(dialog);
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Style 0 draws the snapshot as four borders that shrink toward the edges as ticks pass,
     * revealing the scene. Other styles draw it only in a centred window that shrinks. Three
     * nested one-pixel rectangles then outline the open area.
     */
    private static void paintTransition(ResourceSection g) {
        int areaHeight;
        int areaWidth;
        int left;
        int top;
        if (transitionStyle == 0) {
            // With length 10 at tick 0, remaining is 9, so the borders are 108 pixels wide and 144
            // tall and close at the last tick.
            int remaining = transitionLength - transitionTick - 1;
            int sideWidth = 120 * remaining / transitionLength;
            int sideHeight = 160 * remaining / transitionLength;
            g.setClip(0, 0, 240, sideHeight);
            g.drawImage(transitionImage, 0, 0, 20);
            g.setClip(0, 320 - sideHeight, 240, sideHeight);
            g.drawImage(transitionImage, 0, 0, 20);
            areaHeight = 320 - sideHeight * 2;
            areaWidth = 240 - sideWidth * 2;
            g.setClip(0, sideHeight, sideWidth, areaHeight);
            g.drawImage(transitionImage, 0, 0, 20);
            g.setClip(240 - sideWidth, sideHeight, sideWidth, areaHeight);
            g.drawImage(transitionImage, 0, 0, 20);
            left = sideWidth - 1;
            top = sideHeight - 1;
        } else {
            int tick = transitionTick;
            // At tick 5 of 10 the window is 120 by 160 at 60, 80.
            left = 120 * tick / transitionLength;
            top = 160 * tick / transitionLength;
            areaWidth = 240 - left * 2;
            areaHeight = 320 - top * 2;
            g.setClip(left, top, areaWidth, areaHeight);
            g.drawImage(transitionImage, 0, 0, 20);
        }
        g.color = 8671083;
        resetClip(g);
        g.drawRect(left, top, areaWidth, areaHeight);
        g.drawRect(left - 1, top - 1, areaWidth + 2, areaHeight + 2);
        g.drawRect(left - 2, top - 2, areaWidth + 4, areaHeight + 4);
    }

    /**
     * Returns the tile only when it counts as ground: a wall, 0 to 15, on the home board, or the
     * tileset's ground range elsewhere; otherwise -1.
     */
    public static int tileTypeIfValid(int x, int y) {
        int tile = tileAt(x, y);
        if (level == -1) {
            if (tile >= 0 && tile <= 15) {
                return tile;
            }
        } else if (tile >= groundMin && tile <= groundMax) {
            return tile;
        }
        return -1;
    }

    public static boolean hasTileAt(int x, int y) {
        int tile;
        return (tile = tileAt(x, y)) >= 0 && shapeFor(0, tile).length > 0;
    }

    /**
     * Converts pixels to a tile index: with 48-pixel tiles and mapWidth 20, point 100, 50 is index
     * 22. Indexes past the array give -1.
     */
    public static int tileAt(int x, int y) {
        int index;
        if ((index = y / tileSize * mapWidth + x / tileSize) < tiles.length) {
            return tiles[index];
        }
        return -1;
    }

    /**
     * Creatures of types 30 to 38 that are not busy respawn near object 14: 10 pixels above it and
     * at nest.x - 124 plus Util.random(152). Precedence gives 8 | ((random + 1) << 8), 264 or 520
     * for random values 0 or 1.
     */
    private static void returnToNest(GameObject obj) {
        if (obj.type >= 30 && obj.type <= 38 && !obj.isBusy()) {
            GameObject nest = (GameObject) objects.find(14);
            int spawnMode = 8 | Util.random(2) + 1 << 8;
            obj.spawnAt(nest.x - 144 + 20 + Util.random(152), nest.y - 10, spawnMode);
        }
    }

    public static void returnCreatures() {
        if (level != -1) {
            return;
        }
        returnToNest(player);
        for (GameObject obj = (GameObject) objects.next; obj != objects; obj = (GameObject) obj.next) {
            returnToNest(obj);
        }
    }

    /**
     * Rebuilds the home board layout: objects in cells, except type 14, go back to the inventory.
     * Then a blank map with a border is laid out, two starter cells are set with their items,
     * baseMask is captured, and three more cells and four walls are added.
     */
    private static void resetHome() {
        if (cells != null) {
            for (int i = 0; i < cells.size(); i++) {
                BoardCell cell;
                GameObject obj;
                if ((obj = (cell = (BoardCell) cells.elementAt(i)).object) != null && obj.type != 14) {
                    cell.object = null;
                    obj.remove();
                    inventory.append(obj);
                }
            }
        }
        tiles = new byte[mapWidth * mapHeight];
        tileStyles = new byte[tiles.length];
        for (int index = 0; index < tiles.length; index++) {
            tiles[index] = -1;
        }
        cells = new Vector<>();
        for (int row = 0; row < mapHeight; row++) {
            // Left and right columns get 16 and 17; the row loop below then sets top 18 and bottom
            // 19, which overwrite the corners.
            tiles[row * mapWidth + 0] = 16;
            tiles[row * mapWidth + mapWidth - 1] = 17;
        }
        for (int column = 0; column < mapWidth; column++) {
            tiles[0 * mapWidth + column] = 18;
            tiles[(mapHeight - 1) * mapWidth + column] = 19;
        }
        BoardCell firstCell = addCell(14, 29, 0);
        GameObject stored;
        // Any item 71 in the inventory is removed first, so the fresh one in the first cell is not
        // duplicated.
        while ((stored = (GameObject) inventory.find(71)) != null) {
            stored.remove();
        }
        firstCell.object = GameObject.create(71);
        collectItem(71);
        BoardCell secondCell = addCell(16, 29, 0);
        secondCell.object = GameObject.spawnItem(2, 257, 0, 0, 0);
        // baseMask is taken after the border and the first two cells, so those tiles are fixed,
        // while the cells and walls added afterwards stay editable.
        buildBaseMask();
        addCell(11, 29, 0);
        addCell(20, 27, 0);
        addCell(22, 27, 0);
        tiles[13 + 30 * mapWidth] = 0;
        tiles[18 + 29 * mapWidth] = 0;
        tiles[19 + 29 * mapWidth] = 0;
        tiles[19 + 28 * mapWidth] = 0;
        placeCellObjects();
        countUsedBudget();
        sortCells();
        // The whole-board pass turns the four raw 0 tiles and any other walls into neighbour
        // masks.
        updateWallTiles(0, 0, mapWidth, mapHeight);
    }

    /**
     * Record 168 holds the home board and 169 + level - 1 holds each level, so level 36 uses 204,
     * the top of the range resetProgress clears. Level 0 has none.
     */
    private static int saveSlot() {
        if (level == 0) {
            return -1;
        }
        if (level == -1) {
            return 168;
        }
        return 169 + (level - 1);
    }

    /**
     * Writes a version byte of 0, then either the home board (size, tiles, cell count byte, cells,
     * mask length and bytes, three home styles, objects) or switchMask and objects. Any exception
     * is swallowed.
     */
    public static void saveLevelState() {
        int slot;
        if ((slot = saveSlot()) == -1) {
            return;
        }
        try {
            DataOutputStream stream = Util.beginWrite();
            stream.writeByte(0);
            if (level == -1) {
                stream.writeByte(mapWidth);
                stream.writeByte(mapHeight);
                stream.write(tiles, 0, mapWidth * mapHeight);
                stream.writeByte(cells.size());
                for (int i = 0; i < cells.size(); i++) {
                    ((BoardCell) cells.elementAt(i)).write(stream);
                }
                stream.writeShort(baseMask.length);
                stream.write(baseMask);
                stream.writeByte(homeFloor);
                stream.writeByte(homeWall);
                stream.writeByte(homeBackground);
                writeObjects(stream, objects);
            } else {
                stream.writeShort(switchMask);
                writeObjects(stream, objects);
            }
            Util.commitWrite(slot);
        } catch (Throwable e) {
        }
    }

    private static boolean loadLevelState() {
        int slot;
        if ((slot = saveSlot()) == -1) {
            return false;
        }
        try {
            boolean loaded = false;
            DataInputStream stream;
            // A record with a version byte other than 0 is ignored and false is returned.
            if ((stream = Util.openRead(slot)) != null && stream.readByte() == 0) {
                if (level == -1) {
                    mapWidth = stream.readByte();
                    mapHeight = stream.readByte();
                    tiles = new byte[mapWidth * mapHeight];
                    stream.read(tiles);
                    // Styles are not saved; rebuildCells re-stamps the cell tiles and refills them
                    // from the loaded cells.
                    tileStyles = new byte[tiles.length];
                    cells = new Vector<>();
                    byte count = stream.readByte();
                    while (cells.size() < count) {
                        cells.addElement(BoardCell.read(stream));
                    }
                    baseMask = new byte[stream.readShort()];
                    stream.read(baseMask);
                    homeFloor = stream.readByte();
                    homeWall = stream.readByte();
                    homeBackground = stream.readByte();
                    objects = readObjects(stream);
                    switchMask = 0;
                    rebuildCells();
                } else {
                    switchMask = stream.readShort();
                    objects = readObjects(stream);
                }
                loaded = true;
            }
            Util.closeRead();
            return loaded;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Writes the main record 167 in the exact field order loadGame reads. The player is written,
     * or the byte -1 when there is none, and the inventory follows. Any exception is swallowed.
     */
    public static void saveGame() {
        try {
            DataOutputStream stream = Util.beginWrite();
            stream.writeByte(0);
            stream.writeByte(level);
            stream.write(flags);
            stream.writeByte(levelsCompleted);
            stream.writeByte(levelsSeen);
            stream.writeByte(bridgeIndex);
            stream.writeByte(startLives);
            stream.writeByte(stage);
            stream.writeShort(budget);
            stream.writeByte(heartCapacity);
            stream.writeInt(collectedItems);
            stream.writeLong(visitedLevels);
            stream.writeLong(bonusLevels);
            Dialogs.save(stream);
            stream.writeByte(mode);
            stream.writeByte(travelLevel);
            stream.writeByte(travelMarker);
            if (player != null) {
                player.write(stream);
            } else {
                stream.write(-1);
            }
            writeObjects(stream, inventory);
            Util.commitWrite(167);
        } catch (Throwable e) {
        }
    }

    public static boolean hasSave() {
        DataInputStream stream = Util.openRead(167);
        Util.closeRead();
        return stream != null;
    }

    /**
     * Restores the main record. It returns true only when a player was read and the saved mode is
     * not 2, but mode is restored in any case. The travel animation restarts from the bottom.
     */
    private static boolean loadGame() {
        boolean loaded = false;
        try {
            DataInputStream stream;
            if ((stream = Util.openRead(167)) != null && stream.readByte() == 0) {
                level = stream.readByte();
                flags = new byte[15];
                stream.read(flags);
                levelsCompleted = stream.readByte();
                levelsSeen = stream.readByte();
                bridgeIndex = stream.readByte();
                startLives = stream.readByte();
                stage = stream.readByte();
                budget = stream.readShort();
                heartCapacity = stream.readByte();
                collectedItems = stream.readInt();
                visitedLevels = stream.readLong();
                bonusLevels = stream.readLong();
                Dialogs.load(stream);
                savedMode = stream.readByte();
                travelLevel = stream.readByte();
                travelMarker = stream.readByte();
                travelTicks = 0;
                travelY = 320;
                travelSpeed = 1;
                player = GameObject.read(stream);
                inventory = readObjects(stream);
                if (player != null && savedMode != 2) {
                    loaded = true;
                }
                mode = savedMode;
            }
            Util.closeRead();
        } catch (Throwable e) {
        }
        return loaded;
    }

    /**
     * Objects are written one after another, and the byte -1 ends the list.
     */
    private static void writeObjects(DataOutputStream stream, ObjectList list) throws Exception {
        for (GameObject obj = (GameObject) list.next; obj != list; obj = (GameObject) obj.next) {
            obj.write(stream);
        }
        stream.write(-1);
    }

    /**
     * Reads objects until GameObject.read returns null, appending them to a fresh list; each type
     * 22 object is restored as it is read.
     */
    private static GameObject readObjects(DataInputStream stream) throws Exception {
        GameObject list = new GameObject();
        GameObject obj;
        while ((obj = GameObject.read(stream)) != null) {
            list.append(obj);
            if (obj.type == 22) {
                obj.restore();
            }
        }
        return list;
    }

    /**
     * Deletes record 167, queues the negated ids of records 168 to 204, and sets the defaults for
     * a new game. bridgeIndex -1 means no bridge yet, which setupMapLevel checks.
     */
    public static void resetProgress() {
        ResourceLoader.deleteResource(167, null);
        for (int slot = 168; slot <= 204; slot++) {
            GameState.queueResource(-slot);
        }
        GameState.queueResource(-9999);
        Dialogs.reset();
        flags = new byte[15];
        levelsCompleted = 0;
        levelsSeen = 0;
        bridgeIndex = -1;
        startLives = 5;
        budget = 58;
        heartCapacity = 24;
        collectedItems = 0;
        stage = 1;
        visitedLevels = 0L;
        bonusLevels = 80614658056L;
        GameObject.controlled = null;
    }

    /**
     * The scene of the menu open on top, or -1.
     */
    public static int topScreenId() {
        // The screen under key 1 counts only when it is a GameScreen and open.
        Widget screen = (Widget) GameState.screens.get(new Integer(1));
        if (screen instanceof GameScreen && screen.isOpen()) {
            return ((GameScreen) screen).game.sceneCode;
        }
        return -1;
    }

    /**
     * Home board only: shows the build or select title, or the play title while screen 124 is on
     * top. A tiled strip one font line high carries the title, with three one-pixel lines beneath
     * it.
     */
    private static void paintEditorTitle(ResourceSection g) {
        if (level != -1) {
            return;
        }
        int image;
        int title;
        switch (editMode) {
            case 0:
                if (topScreenId() == 124) {
                    image = 1120;
                    title = 108;
                    break;
                }
                return;
            case 1:
                image = 1117;
                title = 109;
                break;
            case 2:
                image = 1118;
                title = 111;
                break;
            default:
                return;
        }
        int lineY = GameState.fontHeight;
        Util.fillTiled(g, image, 0, 0, 240, lineY, 0, 0);
        resetClip(g);
        g.textStyle = 0;
        g.setFont(0);
        g.drawString(TextTable.text(title), 120, 0, 17);
        g.color = 13041831;
        g.fillRect(0, lineY++, 240, 1);
        g.color = 16737474;
        g.fillRect(0, lineY++, 240, 1);
        g.color = 0;
        g.fillRect(0, lineY, 240, 1);
    }

    /**
     * The high byte is the level, sign-extended by the byte cast, and the low byte is the marker:
     * 257 means level 1, marker 1.
     */
    public static void startTravel(int destination) {
        travelLevel = (byte) (destination >> 8);
        travelMarker = destination & 0xff;
        travelTicks = 0;
        travelY = 320;
        mode = 1;
        GameObject.fadeTimer = 0;
    }

    /**
     * Only applies patches, never undoes them, so clearing a bit has no effect until the level
     * reloads.
     */
    private static void applySwitches() {
        if (patches == null) {
            return;
        }
        for (int i = 0; i < patches.length; i++) {
            if ((1 << i & switchMask) != 0) {
                // patch entries are tile index and new tile pairs
                short[] patch = patches[i];
                for (int j = 0; j < patch.length; j += 2) {
                    tiles[patch[j]] = (byte) patch[j + 1];
                }
            }
        }
    }

    private static GameObject findDoor(int id) {
        for (GameObject obj = (GameObject) objects.next; obj != objects; obj = (GameObject) obj.next) {
            // A door is a type 50 object in state 0 or 5 whose parameter's low byte matches id.
            if (obj.type == 50 && (obj.state == 5 || obj.state == 0) && (obj.param & 0xff) == id) {
                return obj;
            }
        }
        return null;
    }

    private static void enterDoor(int id) {
        player.setMode(256);
        placeAtDoor(id);
    }

    private static void placeAtDoor(int id) {
        GameObject door;
        if ((door = findDoor(id)) != null) {
            // A param of 0 to 29 has an empty high byte. On level 29 such a door at least 5 pixels
            // from the edges uses spawn mode 517; otherwise the player is placed 25 pixels from
            // the edges at most, and only while lives remain. Other doors spawn the player at
            // their exact spot.
            if (door.param >= 0 && door.param <= 29) {
                if (level == 29 && door.x >= 5 && door.x <= instance.width - 5) {
                    player.spawnAt(door.x, door.y, 517);
                    return;
                }
                placePlayer(Util.clamp(25, door.x, instance.width - 25), door.y);
                return;
            }
            player.spawnAt(door.x, door.y, 0);
        }
    }

    private static void placePlayer(int x, int y) {
        if (player != null && GameObject.lives > 0) {
            player.spawnAt(x, y, 0);
        }
    }

    public static GameObject findMarker(int id) {
        for (GameObject obj = (GameObject) objects.next; obj != objects; obj = (GameObject) obj.next) {
            // Markers are type 14 objects matched by their whole param.
            if (obj.type == 14 && obj.param == id) {
                return obj;
            }
        }
        return null;
    }

    public static void activateMarker(int id) {
        GameObject marker;
        if ((marker = findMarker(id)) != null) {
            marker.activate();
        }
    }

    public static int selectedObjectType() {
        BoardCell cell;
        if ((cell = cellAt(cursorX, cursorY)) != null && cell.object != null) {
            return cell.object.type;
        }
        return -1;
    }

    public static int selectedStyle() {
        BoardCell cell;
        if ((cell = cellAt(cursorX, cursorY)) != null) {
            return cell.style;
        }
        return 0;
    }

    /**
     * The object of the selected cell goes back to the inventory, and the new object leaves its
     * current list before taking the cell. Returns false for a null object or no cell under the
     * cursor.
     */
    public static boolean placeInSelectedCell(GameObject obj) {
        if (obj == null) {
            return false;
        }
        BoardCell cell;
        if ((cell = selectedCell()) == null) {
            return false;
        }
        if (cell.object != null) {
            cell.object.remove();
            inventory.append(cell.object);
        }
        obj.remove();
        cell.object = obj;
        rebuildCells();
        return true;
    }

    public static int textIndex(int item, int variant) {
        int index;
        // Three text ids per item, starting at id 70. Example: item 72, variant 1 is index 7.
        // Out-of-range values give 0.
        if ((index = (item - 70) * 3 + variant) >= 0 && index < LevelData.pieceTable.length) {
            return LevelData.pieceTable[index];
        }
        return 0;
    }

    private static BoardCell selectedCell() {
        return cellAt(cursorX, cursorY);
    }

    private static boolean canPlaceHere() {
        return cellIn(cursorX, cursorY, cursorW, cursorH) == null;
    }

    public static void addFlyingCoin(int x, int y, int delay) {
        // image, current x, current y, target x, target y, delay
        int[] coin = new int[6];
        coin[0] = 1105;
        coin[1] = x;
        coin[2] = y;
        coin[3] = coinTargetX;
        coin[4] = coinTargetY;
        coin[5] = delay;
        flyingCoins.addElement(coin);
    }

    /**
     * After its delay, a coin moves 13 pixels along its longer axis and proportionally, at least
     * 1, along the other. With dx 130 and dy 26 it moves 13 and 2. On arrival it is removed and
     * adds one coin.
     */
    private static void tickCoins() {
        for (int i = flyingCoins.size() - 1; i >= 0; i--) {
            int[] coin;
            if ((coin = (int[]) flyingCoins.elementAt(i))[5] > 0) {
                coin[5]--;
            } else {
                int x = coin[1];
                int y = coin[2];
                int goalX = coin[3];
                int goalY = coin[4];
                int dx = Math.abs(goalX - x);
                int dy = Math.abs(goalY - y);
                int newX;
                int newY;
                if (dx > dy) {
                    newX = Util.approach(x, goalX, 13);
                    newY = Util.approach(y, goalY, Math.max(dy * 13 / dx, 1));
                } else {
                    newY = Util.approach(y, goalY, 13);
                    newX = Util.approach(x, goalX, Math.max(dx * 13 / dy, 1));
                }
                coin[1] = newX;
                coin[2] = newY;
                if (newX == goalX && newY == goalY) {
                    flyingCoins.removeElementAt(i);
                    GameObject.coins++;
                }
            }
        }
    }

    private static void paintCoins(ResourceSection g) {
        for (int i = flyingCoins.size() - 1; i >= 0; i--) {
            int[] coin = (int[]) flyingCoins.elementAt(i);
            g.drawImage(coin[0], coin[1], coin[2], 3);
        }
    }

    /**
     * Only tiles of categories 0 to 3 and 8 collide from side 0, while category 9 collides from
     * every side. Any other category, or any other side, gives Shapes.none.
     */
    private static byte[] shapeFor(int side, int tile) {
        switch (tileShapes[tile]) {
            case 0:
            case 2:
                if (side == 0) {
                    return LevelData.lowShape;
                }
                break;
            case 1:
            case 3:
                if (side == 0) {
                    return LevelData.highShape;
                }
                break;
            case 8:
                if (side == 0) {
                    return LevelData.solidShape;
                }
                break;
            case 9:
                return LevelData.solidShape;
            default:
                break;
        }
        return Shapes.none;
    }

    /**
     * Skipped while a dialog runs. Removes types 41 and 42 and doors not in state 5, then respawns
     * them: a starting set when bridgeIndex is -1, or pieces at marker 1 + (bridgeIndex + 2) * 20
     * (41 for index 0) once every seen level is completed and the count has passed bridgeIndex.
     */
    private static void setupMapLevel() {
        if (Dialogs.isActive()) {
            return;
        }
        for (GameObject obj = (GameObject) objects.next; obj != objects; obj = (GameObject) obj.next) {
            if (obj.type >= 41 && obj.type <= 42 || obj.type == 50 && obj.state != 5) {
                obj.remove();
            }
        }
        bridgeIndex = Math.max(bridgeIndex, levelsSeen - 1);
        if (bridgeIndex == -1) {
            GameObject.spawnObject(41, 161, 255, 264);
            GameObject.spawnArea(181, 148, 2, 108);
            GameObject.spawnTrigger(4, 179, 249, 8, 7, -19);
            return;
        }
        GameObject marker;
        if (levelsCompleted == levelsSeen && levelsCompleted > bridgeIndex && (marker = findMarker(1 + (bridgeIndex + 2) * 20)) != null) {
            GameObject.spawnObject(41, marker.x + 10, marker.y, 264);
            GameObject.spawnArea(marker.x - 16, marker.y - 96, 2, 96);
            GameObject.spawnTrigger(4, marker.x - 16 - 2, marker.y - 2, 2, 2, -(31 + bridgeIndex));
        }
    }

    private static void spawnWaves() {
        if (Dialogs.isActive()) {
            return;
        }
        // Runs only when fewer levels were seen than completed, seen staying below 5. Old
        // creatures are removed and one creature per completed level, at most five, of types 31
        // upward is spawned in a row 20 pixels apart, left of marker 2.
        if (levelsSeen < levelsCompleted && levelsSeen < 5) {
            for (GameObject obj = (GameObject) objects.next; obj != objects; obj = (GameObject) obj.next) {
                if (obj.type >= 30 && obj.type <= 38) {
                    obj.remove();
                }
            }
            GameObject marker;
            if ((marker = findMarker(2)) == null) {
                return;
            }
            for (int i = 0; i < Math.min(levelsCompleted, 5); i++) {
                GameObject.spawnObject(31 + i, marker.x - 48 - 20 * i, marker.y - 10, 520);
            }
        }
    }

    /**
     * Returns true while a tutorial dialog is showing or was just started. It first introduces
     * each newly unlocked creature (dialog 20, then 36 plus the seen count), then gives item hints
     * for creatures 32 and 33 whose flags are clear. With nothing left, it finishes and follows
     * the player.
     */
    private static boolean checkTutorial() {
        if (level != -1) {
            tutorialDone = true;
        }
        if (tutorialDone) {
            return false;
        }
        if (Dialogs.isActive()) {
            return true;
        }
        if (levelsSeen < Math.min(5, levelsCompleted)) {
            Dialogs.show(levelsSeen == 0 ? 20 : 36 + levelsSeen);
            return true;
        }
        if (getObject(32) != null) {
            if (hasItem(99) && !hasFlag(9)) {
                Dialogs.show(41);
                return true;
            }
            if (hasItem(93) && !hasFlag(10)) {
                Dialogs.show(42);
                return true;
            }
            if (hasItem(99) && hasItem(93) && !hasFlag(11)) {
                Dialogs.show(43);
                return true;
            }
        }
        if (getObject(33) != null) {
            if (hasItem(96) && !hasFlag(12)) {
                Dialogs.show(44);
                return true;
            }
            if (hasItem(98) && !hasFlag(13)) {
                Dialogs.show(45);
                return true;
            }
            if (hasItem(97) && !hasFlag(14)) {
                Dialogs.show(46);
                return true;
            }
        }
        tutorialDone = true;
        selectObject(30);
        return false;
    }

    /**
     * Walls cost 2 and cells 10: six walls and five cells use 62.
     */
    private static void countUsedBudget() {
        usedBudget = 0;
        for (int index = tiles.length - 1; index >= 0; index--) {
            byte tile;
            if ((tile = tiles[index]) >= 0 && tile <= 15) {
                usedBudget += 2;
            }
        }
        usedBudget += cells.size() * 10;
    }

    public static void collectItem(int id) {
        if (id >= 70 && id <= 99) {
            // Items 70 to 99 map to bits 0 to 29; other ids are ignored.
            collectedItems |= 1 << id - 70;
        }
    }

    public static boolean hasItem(int id) {
        if (id >= 70 && id <= 99) {
            return (collectedItems & 1 << id - 70) != 0;
        }
        return false;
    }

    /**
     * Loads the story's backdrop level for its scenery, then sets level -2 so no map or HUD is
     * drawn. The bars start closed at 160 and open to 80. Mode 2 reads text 256 and mode 3 text
     * 364.
     */
    public static void playStory(int storyMode) {
        mode = storyMode;
        if (mode == 2) {
            startLevel(2, true);
            storyTextId = 256;
        } else {
            startLevel(19, true);
            storyTextId = 364;
        }
        level = -2;
        fadeHeight = 160;
        fadeTarget = 80;
        showPage(0);
    }

    /**
     * Splits the story text into pages again on each call. It returns false past the last page,
     * which tells updateStory to close the bars.
     */
    private static boolean showPage(int page) {
        storyPage = page;
        String[] pages = Util.split(TextTable.text(storyTextId));
        if (page >= pages.length) {
            return false;
        }
        messageTicks = pages[page].length() + 5;
        messageShown = 0;
        setText(pages[page], true);
        return true;
    }

    public static void maybeEnd(boolean force) {
        // Runs only when coins plus a tenth of the score is positive, or when forced: score 9 with
        // no coins gives 0. With the scoreboard on, a submit needs it to be ready and enough
        // levels completed; otherwise an empty menu opens.
        if (GameObject.coins + GameObject.score / 10 > 0 || force) {
            if (Scoreboard.enabled) {
                if (Scoreboard.ready && levelsCompleted >= Scoreboard.requiredLevel) {
                    Scoreboard.submit();
                }
            } else {
                MenuScreen.createEmpty();
            }
        }
    }
}
