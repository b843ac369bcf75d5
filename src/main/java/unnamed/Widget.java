package unnamed;

/**
 * Base of every screen. Each screen is registered in GameState.screens under its screen id (GameWorld
 * 0, GameScreen 1, MenuScreen 3, SplashScreen 5), replacing the screen that held the id before. Screens
 * are painted and ticked in id order; keys and commands go to the highest open screen first.
 */
public class Widget {
    public final byte id;
    public int left;
    public int top;
    public int width;
    public int height;
    public int contentHeight;
    public boolean visible;
    public int enabled;
    public boolean modal;
    // 1 while a panel is open, 0 once closed or closing and for screens that are no panel.
    public int state;
    // The height the open or close animation is heading for.
    public int openHeight;
    public boolean overlayActive;
    // Bit k is request k: 1 open, 2 close, 6 release once closed.
    private int requests;

    public Widget(final byte id) {
        this.id = id;
        this.visible = true;
        GameState.screens.put(new Integer(id), this);
    }

    public void paint(final ResourceSection resourceSection) {
    }

    public void tick() {
    }

    public boolean onFire() {
        return false;
    }

    public boolean handleSelect() {
        return false;
    }

    public boolean handleKey(final int command) {
        return false;
    }

    /**
     * Sets the soft keys of the top screen; by default they are the ones onFire chooses.
     */
    public boolean updateSoftKeys() {
        return this.onFire();
    }

    /**
     * One frame of the open and close animation, then the pending requests.
     */
    public void onClose() {
        if ((this.requests & 2) != 0) {
            this.state = 1;
        }
        if ((this.requests & 4) != 0) {
            this.state = 0;
            this.enabled = 0;
        }
        this.requests &= ~6;
        // Screens without content (the world, the intro) keep their size.
        if (this.contentHeight > 0) {
            this.openHeight = this.state == 1 ? this.contentHeight : 0;
            this.height = Util.approach(this.height, this.openHeight, Math.max(1, this.contentHeight / 4));
        }
        if (this.state == 0 && this.height == 0 && (this.requests & 64) != 0) {
            this.release();
        }
    }

    /**
     * Makes this screen the open, active one again, as after a dialog over it closes.
     */
    public void syncState() {
        this.visible = true;
        this.enabled = 1;
        this.requests &= ~68;
        if (this.contentHeight > 0) {
            this.state = 1;
        }
        GameState.refresh();
    }

    public void setActive(final boolean active) {
        this.enabled = active ? 1 : 0;
        this.state = this.enabled;
    }

    public boolean isModal() {
        return this.modal || this.enabled == 1;
    }

    public boolean isOpen() {
        return this.state == 1;
    }

    boolean isClosing() {
        return (this.requests & 68) != 0;
    }

    public void release() {
        this.state = 0;
        if (GameState.screens.get(new Integer(this.id)) == this) {
            GameState.screens.remove(new Integer(this.id));
        }
        GameState.refresh();
    }

    public void addRequest(final int request) {
        this.requests |= 1 << request;
    }

    public void setCommand(final int commands) {
        this.setSoftKeys(commands);
    }

    public void setSoftKeys(final int commands) {
        GameState.softKeys = commands;
    }

    /**
     * The registered screen with the next lower id, or null.
     */
    public Widget previousScreen() {
        for (int i = this.id - 1; i >= 0; --i) {
            final Widget widget = (Widget) GameState.screens.get(new Integer(i));
            if (widget != null) {
                return widget;
            }
        }
        return null;
    }
}
