package unnamed;

/**
 * Gives the scenes that have a sound cue of their own (the profile, the home menu) their cue.
 */
public final class SceneManager {
    public static void setScene(final byte cue) {
        GameObject.playSound(cue);
    }
}
