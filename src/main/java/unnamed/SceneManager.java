package unnamed;

/**
 * Marks the opening of a scene that has a sound cue of its own.
 */
public final class SceneManager {
    public static byte scene;

    public static void setScene(final byte cue) {
        scene = cue;
        GameObject.playSound(cue);
    }
}
