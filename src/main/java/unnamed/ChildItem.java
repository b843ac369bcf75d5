package unnamed;

/**
 * A row in a Container, linked through next.
 */
public class ChildItem {
    public ChildItem next;
    public int height;
    public int width;
    public int preferredHeight;
    public boolean flexible;

    public void paint(final ResourceSection resourceSection, final int x, final int y) {
    }

    public void stretch(final int height) {
        this.height = Math.max(0, Math.min(height, this.preferredHeight));
    }

    public void adjust() {
    }

    /**
     * Takes a navigation key; returns true when it was used.
     */
    public boolean navigate() {
        return false;
    }

    /**
     * Runs every frame while the screen holding the row is fully open.
     */
    public void update() {
    }
}
