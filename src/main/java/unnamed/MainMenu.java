package unnamed;

/**
 * Ends the session and shows the title menu over the level 0 backdrop.
 */
public final class MainMenu {
    public static void show() {
        GameWorld.leaveLevel();
        GameWorld.startLevel(0, true);
        new GameScreen(120);
        GameState.setMode(0);
    }
}
