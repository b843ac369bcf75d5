package unnamed;

/**
 * The menu of one scene: its items, each a text and an argument, with one selected. Up and down move
 * the selection and wrap. Scene 95 lists the items of the inventory. In scenes 97, 53 and 52 the
 * selection goes into GameScreen.syncState's snapshot (cell style, player tint, player look); OK,
 * GameScreen's command 15, writes the snapshot into the world, and Back leaves the world as it was.
 */
public final class GameSession extends ChildItem {
    public static int blinkPeriod = 8;
    public static boolean dialogPending;
    public static int savedLevelsCompleted = -1;
    public static int savedStyle;
    public static int savedBridgeIndex;
    public static String savedText;
    public static int savedLevelsSeen = -1;
    public static int savedTint;
    public static int savedFrame;
    public static int selectedIndex;
    public int sceneCode;
    // The scene to go back to.
    public int parentScene;
    private int titleId;
    private String[] labels;
    private int[] arguments;
    private int selection;

    public GameSession(final int sceneCode) {
        this.sceneCode = sceneCode;
        final int[][] scene = SceneLoader.scene(sceneCode);
        this.parentScene = scene[0][0];
        this.titleId = scene[0][1];
        if (sceneCode == 95) {
            this.labels = new String[GameWorld.inventory.size()];
            this.arguments = new int[this.labels.length];
            for (int i = 0; i < this.labels.length; ++i) {
                this.labels[i] = TextTable.text(GameWorld.textIndex(((GameObject) GameWorld.inventory.get(i)).type, 0));
                this.arguments[i] = 99;
            }
        } else {
            this.labels = new String[scene[1].length / 2];
            this.arguments = new int[this.labels.length];
            for (int i = 0; i < this.labels.length; ++i) {
                this.labels[i] = TextTable.text(scene[1][i * 2]);
                this.arguments[i] = scene[1][i * 2 + 1];
            }
        }
        for (int i = 0; i < this.labels.length; ++i) {
            this.width = Math.max(this.width, ResourceSection.stringWidth(0, this.labels[i]) + 16);
        }
        this.preferredHeight = this.labels.length * GameState.lineHeight;
        if (sceneCode == 97) {
            this.setCode(GameWorld.setCellStyle(-1));
        } else if (sceneCode == 53) {
            this.setCode(GameObject.playerTint);
        } else if (sceneCode == 52) {
            this.setCode(GameObject.playerFrame);
        }
    }

    public final String getTitle() {
        return TextTable.text(this.titleId);
    }

    /**
     * Selects the item whose argument is code, or that opens scene code (argument -code); with none,
     * the selection stays.
     */
    public final void setCode(final int code) {
        for (int i = 0; i < this.arguments.length; ++i) {
            if (this.arguments[i] == code || this.arguments[i] == -code) {
                this.selection = i;
            }
        }
    }

    public final int currentArg() {
        return this.arguments.length == 0 ? 0 : this.arguments[this.selection];
    }

    public final boolean navigate() {
        if (!Util.directionPressed() || Util.dirY == 0 || this.arguments.length == 0) {
            return false;
        }
        this.selection = Util.mod(this.selection + Util.dirY, this.arguments.length);
        selectedIndex = this.selection;
        final int argument = this.currentArg();
        if (this.sceneCode == 97) {
            savedStyle = argument;
        } else if (this.sceneCode == 53) {
            savedTint = argument;
        } else if (this.sceneCode == 52) {
            savedFrame = argument;
        }
        return true;
    }

    public final void paint(final ResourceSection resourceSection, final int x, final int y) {
        GameWorld.resetClip(resourceSection);
        resourceSection.setFont(0);
        resourceSection.textStyle = 0;
        int itemY = y;
        for (int i = 0; i < this.labels.length; ++i) {
            if (i == this.selection) {
                Util.drawFrame(resourceSection, x, itemY, this.width, GameState.lineHeight, 1);
                resourceSection.textStyle = 2;
            }
            resourceSection.drawString(this.labels[i], x + this.width / 2, itemY + 1, 17);
            resourceSection.textStyle = 0;
            itemY += GameState.lineHeight;
        }
    }
}
