package unnamed;

/**
 * The levels' fixed data, in the layouts GameWorld reads. Level tiles are 16 px (the width of the
 * tileset's first image); home tiles are 48 px.
 */
public final class LevelData {
    // Four entries per level: tile map resource, tileset, patch set (-1 none), region.
    public static final short[] levels = {
        220, 0, -1, 0, // 0: title backdrop
        221, 1, -1, 0, // 1: the map
        222, 0, 0, 0,
        223, 0, -1, 0,
        224, 0, -1, 2, // 4: the last level, its exit starts the closing story
        // 5..18 are not made: they show level 3's tiles
        223, 0, -1, 0, 223, 0, -1, 0, 223, 0, -1, 0, 223, 0, -1, 0,
        223, 0, -1, 0, 223, 0, -1, 0, 223, 0, -1, 0, 223, 0, -1, 0, 223, 0, -1, 0,
        223, 0, -1, 0, 223, 0, -1, 0, 223, 0, -1, 0, 223, 0, -1, 0, 223, 0, -1, 0,
        221, 1, -1, 0, // 19: the closing story's backdrop
    };
    // Eight entries per tileset: first image, passable (jump-through) range, ground range, decor
    // range, scenery index (-1 none).
    public static final short[] tilesets = {
        2000, 3, 4, 0, 2, 5, 7, 0,
        2020, 3, 3, 0, 2, 4, 5, 22,
    };
    // By tileset and tile: 9 solid, 8 solid to collisionSide 0 only, 0 and 2 the low shape, 1 and
    // 3 the high one (a ledge on the tile's top), others no shape (GameWorld.shapeFor).
    public static final byte[][] tileTypes = {
        // grass, dirt, stone, ledge, plank, bush, flower, sign
        {9, 9, 9, 1, 1, 5, 5, 5},
        // grass, earth, rock, plank, tree, house
        {9, 9, 9, 1, 5, 5},
    };
    // Per scenery set three layers of 7 (range, scroll divisor, sky colour, ground colour,
    // position, image, gap; see GameWorld.paintParallaxLayer) and a flat colour.
    public static final int[] sceneryLayers = {
        320, 4, 0x88c8f0, 0x6a9a5a, 150, 2080, 0,
        320, 2, -1, -1, 232, 2081, 40,
        320, 1, -1, -1, 0, 0, 0,
        0x88c8f0,
        320, 1, -1, -1, 0, 0, 0,
        320, 1, -1, -1, 0, 0, 0,
        320, 1, -1, -1, 0, 0, 0,
        0x7ab0e0,
    };
    // Home tiles 0..25 as 2 by 2 half-tile pieces (image 1674 or 1709 + piece, -1 blank): walls
    // 0..15, borders 16..19, then a cell's corners 20..23 and its top and bottom edges 24, 25.
    public static final byte[][] blockLayouts = new byte[26][];
    // a home tile's shape; any other id, empty included, is solid
    public static final byte[] blockShape = {0, 0, 48, 48};
    public static final byte[][] editorShapes = new byte[26][];
    public static final byte[] lowShape = {0, 8, 16, 8};
    public static final byte[] highShape = {0, 0, 16, 5};
    public static final byte[] solidShape = {0, 0, 16, 16};
    // Three text ids per item from 70: name, the title shown when it is found, description.
    public static final short[] pieceTable = new short[90];

    static {
        // Walls show piece 0 and borders piece 1. A cell part shows its style (on the back layer)
        // and nothing in front, which would hide the cell's objects; a cell is open above and has
        // a floor at the bottom, 5 px high: the nest stands on it (GameWorld.placeCellObjects).
        byte[] blank = {-1, -1, -1, -1};
        byte[] floor = {0, 43, 48, 5};
        for (int tile = 0; tile < 20; tile++) {
            byte piece = (byte) (tile / 16);
            blockLayouts[tile] = new byte[]{piece, piece, piece, piece};
            editorShapes[tile] = blockShape;
        }
        for (int tile = 20; tile < 26; tile++) {
            blockLayouts[tile] = blank;
            editorShapes[tile] = tile == 20 || tile == 21 || tile == 24 ? Shapes.none : floor;
        }
        // items without texts of their own share a name and a description
        short[] named = {70, 710, 711, 71, 712, 713, 72, 714, 715, 73, 716, 717, 85, 718, 719, 93, 720, 721,
            94, 722, 703, 96, 724, 725, 97, 726, 727, 98, 728, 729, 99, 730, 731};
        for (int i = 0; i < 90; i += 3) {
            pieceTable[i] = 702;
            pieceTable[i + 1] = 701;
            pieceTable[i + 2] = 703;
        }
        for (int i = 0; i < named.length; i += 3) {
            pieceTable[(named[i] - 70) * 3] = named[i + 1];
            pieceTable[(named[i] - 70) * 3 + 2] = named[i + 2];
        }
    }
}
