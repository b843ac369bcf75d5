/*
 * Wraps its text once, when built, to the given width, and paints the lines one font height apart,
 * each centred on the label's middle.
 */
package unnamed;

/**
 * Wrapped text in a Container, centred line by line.
 */
public final class TextLabel extends ChildItem {
    private final String[] lines;
    private final int font;
    private final byte style;

    public TextLabel(final String text, final int width, final int font, final byte style) {
        this.font = font;
        this.style = style;
        this.lines = Util.wrap(text, font, width);
        // Read right after wrap, since Util keeps only the latest wrap's size in shared static
        // fields.
        this.width = Util.wrapWidth;
        this.preferredHeight = Util.wrapHeight;
    }

    public final void paint(final ResourceSection resourceSection, final int x, final int y) {
        GameWorld.resetClip(resourceSection);
        resourceSection.setFont(this.font);
        resourceSection.textStyle = 0;
        resourceSection.colorIndex = this.style == 1 ? 0 : 1;
        final int lineHeight = ResourceSection.fontHeight(this.font);
        for (int i = 0; i < this.lines.length; ++i) {
            // Anchor 17 is Graphics HCENTER | TOP, so x + width / 2 is each line's centre.
            resourceSection.drawString(this.lines[i], x + this.width / 2, y + i * lineHeight, 17);
        }
    }
}
