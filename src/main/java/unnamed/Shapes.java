package unnamed;

/**
 * Collision shapes shared by the tile tests: none is the shape with no boxes.
 */
public final class Shapes {
    public static final byte[] none = new byte[0];
}
