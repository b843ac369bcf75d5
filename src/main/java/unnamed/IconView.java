package unnamed;

/**
 * A picture in a Container: a game object as it is drawn in the world, or an image.
 */
public final class IconView extends ChildItem {
    private GameObject object;
    private int image = -1;
    private final int shownAt;

    public IconView(final GameObject object) {
        this.object = object;
        this.preferredHeight = 48;
        this.width = 48;
        this.shownAt = GameState.frame;
    }

    public IconView(final byte image) {
        this.image = image;
        this.preferredHeight = ResourceSection.imageHeight(image) + 4;
        this.width = ResourceSection.imageWidth(image);
        this.shownAt = GameState.frame;
    }

    public final void paint(final ResourceSection resourceSection, final int x, final int y) {
        GameWorld.resetClip(resourceSection);
        if (this.image >= 0) {
            resourceSection.drawImage(this.image, x + this.width / 2, y + 2, 17);
            return;
        }
        // The object draws itself at world coordinates, so it is moved under this row for the paint.
        final int oldX = this.object.x;
        final int oldY = this.object.y;
        this.object.x = GameWorld.scrollX + x + this.width / 2;
        this.object.y = GameWorld.scrollY + y + this.preferredHeight - 6;
        this.object.updateBounds();
        this.object.paint(resourceSection);
        this.object.x = oldX;
        this.object.y = oldY;
        this.object.updateBounds();
    }

    /**
     * Takes the confirm key while the picture is still appearing, so that a press meant for the
     * screen before does not close it at once.
     */
    public final boolean consumeConfirm() {
        return GameState.frame - this.shownAt < 15;
    }
}
