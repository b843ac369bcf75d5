/*
 * A vertical container that keeps its children in a singly linked list, sizes them, draws them
 * inside a frame under an optional label, and routes selection input to them. layoutChildren has
 * to run before setBounds, because setBounds centres the container using the width and
 * contentHeight that layout computes. paint then draws the children downward from left and top.
 * While the static busyMode is set, paint shows only blinking text instead of the frame and
 * children.
 */
package unnamed;

public class Container extends Widget
{
    private int padding;
    private String label;
    private int labelOffset;
    public boolean showArrows;
    public boolean hidden;
    public ChildItem firstChild;
    public static boolean busyMode = false;
    public int blinkCounter;
    public boolean blinkOn = false;
    
    /**
     * padding comes from frame style 0. setLabel runs first so that labelOffset is known before
     * any layout.
     */
    public Container(final byte id, final String label) {
        super(id);
        this.setLabel(label);
        this.padding = Util.framePadding(0);
    }
    
    public final void setLabel(final String label) {
        this.label = label;
        // With font 0 at height 16, a label gives an offset of 4. layoutChildren subtracts that
        // offset from the available height, and paint adds it to the y where the first child
        // starts.
        this.labelOffset = ((label != null) ? (ResourceSection.fontHeight(0) / 4) : 0);
    }
    
    /**
     * New items go at the tail, found by walking the next links, so children are laid out and
     * painted in the order they were added.
     */
    public final void addChild(final ChildItem childItem) {
        if (this.firstChild == null) {
            this.firstChild = childItem;
            return;
        }
        ChildItem last;
        for (last = this.firstChild; last.next != null; last = last.next) {}
        last.next = childItem;
    }
    
    /**
     * Fixed children get their preferredHeight, and the flexible child is stretched to what
     * remains. For example, height 200, offset 4 and padding 5 leave 186; fixed children of 30 and
     * 40 then leave 116. If several children are flexible, only the last one met is stretched.
     */
    public final void layoutChildren(final int height) {
        int remaining = height - (this.labelOffset + this.padding * 2);
        ChildItem flexibleChild = null;
        // The starting width is the label width plus padding on both sides; any wider child raises
        // it.
        this.width = ((this.label != null) ? ResourceSection.stringWidth(0, this.label) : 0) + this.padding * 2;
        for (ChildItem child = this.firstChild; child != null; child = child.next) {
            if (child.flexible) {
                flexibleChild = child;
            }
            else {
                child.height = child.preferredHeight;
                remaining -= child.height;
            }
            this.width = Math.max(this.width, child.width);
        }
        // the flexible child takes whatever height the fixed children leave over
        if (flexibleChild != null) {
            flexibleChild.stretch(remaining);
        }
        this.contentHeight += this.labelOffset + this.padding * 2;
        for (ChildItem child = this.firstChild; child != null; child = child.next) {
            this.contentHeight += child.height;
            // Every child is set to the shared inner width so the children line up.
            child.width = this.width;
        }
        if (flexibleChild != null) {
            flexibleChild.adjust();
        }
        // The outer width adds padding on both sides again, matching childX = left + padding in
        // paint.
        this.width += this.padding * 2;
    }
    
    @Override
    public void paint(final ResourceSection resourceSection) {
        // This centres a frame of the current height inside contentHeight: contentHeight 100 and
        // height 80 put it at top + 10.
        final int panelY = this.top + (this.contentHeight - this.height) / 2;
        GameWorld.resetClip(resourceSection);
        final int childX = this.left + this.padding;
        int childY = this.top + this.padding + this.labelOffset;
        // The text is drawn at x 120. The blink flag flips each time the counter passes
        // GameSession.blinkPeriod, and the early return skips the frame and children.
        if (Container.busyMode) {
            resourceSection.drawString(TextTable.text(430), 120, childY, 3);
            if (++this.blinkCounter > GameSession.blinkPeriod) {
                this.blinkCounter = 0;
                this.blinkOn = !this.blinkOn;
            }
            if (this.blinkOn) {
                resourceSection.drawString(TextTable.text(432), 120, childY + ResourceSection.fontHeight(0), 3);
            }
            return;
        }
        if (!this.hidden) {
            Util.drawFrame(resourceSection, this.left, panelY, this.width, this.height, 0);
        }
        // Children are drawn only once height is within 3 of contentHeight. With contentHeight
        // 100, a height of 96 draws only the frame and a height of 97 also draws the children.
        if (this.contentHeight - this.height > 3) {
            return;
        }
        this.padding = Util.framePadding(0);
        for (ChildItem childItem = this.firstChild; childItem != null; childItem = childItem.next) {
            childItem.paint(resourceSection, childX, childY);
            childY += childItem.height;
        }
        if (this.label != null) {
            final int centerX = this.left + this.width / 2;
            GameWorld.resetClip(resourceSection);
            resourceSection.setColor(0);
            if (this.showArrows) {
                // The arrows sit 10 to 12 pixels either side of the label centre, cycling with
                // animTick.
                final int arrowOffset = 10 + GameState.animTick % 3;
                resourceSection.drawImage(1083, centerX - arrowOffset, this.top + 1, 10);
                resourceSection.drawImage(1084, centerX + arrowOffset, this.top + 1, 6);
            }
        }
    }
    
    /**
     * With arrows shown, mode 1 or 2 sends a command and consumes the select. Otherwise the
     * children are asked in list order, and the first one whose navigate returns true stops the
     * search.
     */
    public final boolean handleSelect() {
        if (this.showArrows) {
            int command = -1;
            if (GameState.mode == 1) {
                command = 111;
            }
            if (GameState.mode == 2) {
                command = 110;
            }
            if (command >= 0) {
                GameState.sendCommand(command);
                return true;
            }
        }
        for (ChildItem childItem = this.firstChild; childItem != null; childItem = childItem.next) {
            if (childItem.navigate()) {
                return true;
            }
        }
        return false;
    }
    
    public final void setBounds(final int x, final int y, final int w, final int h) {
        // This centres the container in the given box: x 0, w 240 and width 200 give left 20.
        this.left = x + (w - this.width) / 2;
        this.top = y + (h - this.contentHeight) / 2;
    }
}
