package unnamed;

/**
 * The soft key bar at the bottom of the screen. Text 500 + k labels command k.
 */
public final class SoftKeys {
    public static int height() {
        return ResourceSection.fontHeight(1) + 4;
    }

    static void paint(final ResourceSection g, final int left, final int right) {
        if (left < 0 && right < 0) {
            return;
        }
        GameWorld.resetClip(g);
        g.setFont(1);
        g.textStyle = 0;
        g.colorIndex = 0;
        if (left >= 0) {
            g.drawString(TextTable.text(500 + left), 3, 318, 36);
        }
        if (right >= 0) {
            g.drawString(TextTable.text(500 + right), 237, 318, 40);
        }
    }
}
