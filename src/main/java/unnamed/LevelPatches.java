package unnamed;

/**
 * Tile patches by patch set (LevelData.levels), then by switch: pairs of tile index (row * map
 * width + column) and the new tile id.
 */
public final class LevelPatches {
    public static final short[][][] patches = {
        // level 2: switch 0 lays planks (tile 4) over the pit, row 17, columns 43..50 of 90
        {{1573, 4, 1574, 4, 1575, 4, 1576, 4, 1577, 4, 1578, 4, 1579, 4, 1580, 4}},
    };
}
