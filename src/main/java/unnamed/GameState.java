package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

import portinglib.Framework;

/**
 * The engine: the screens, the frame loop, the keys and the commands. Framework calls tick and paint
 * once a frame and hands key presses to keyPressed and keyReleased.
 */
public final class GameState {
    // Commands in this mask belong to the right soft key; the left soft key and fire take the others.
    static final int RIGHT_COMMANDS = 0xfe0601f2;
    private static final int SCREEN_IDS = 8;

    public static Hashtable screens = new Hashtable();
    public static int softKeys;

    public static int frame;
    public static int animTick;
    public static boolean cursorBlink;
    public static long idleTime;

    public static int mode;
    // Set, like keyboardMode, once a key has been held for more than 6 frames: the repeat.
    public static boolean keyRepeat;
    public static int lastKey;
    public static boolean keyboardMode;
    private static boolean keyDown;
    private static int heldTicks;

    public static int state;
    public static boolean active;
    public static boolean stateChanged;
    public static boolean exitRequested;

    public static int screenTop;
    public static int screenHeight;
    public static int contentTop;
    public static int contentHeight;
    public static int fontHeight;
    public static int lineHeight;

    public static boolean soundOn;
    public static boolean hintsEnabled = true;

    /**
     * Lays out the screen from the fonts and starts the intro over the title menu.
     */
    public static void init() {
        fontHeight = ResourceSection.fontHeight(0);
        lineHeight = ResourceSection.fontHeight(1) + 2;
        screenTop = 0;
        screenHeight = 320 - SoftKeys.height();
        contentTop = fontHeight + 4;
        contentHeight = screenHeight - contentTop;
        Sound.enabled = soundOn;
        screens.clear();
        new GameWorld();
        new GameScreen(120);
        new SplashScreen().start();
        active = true;
    }

    private static Widget screen(final int id) {
        return (Widget) screens.get(new Integer(id));
    }

    /**
     * The screen that takes keys: the highest visible one, passing over panels that are closed or
     * closing.
     */
    private static Widget top() {
        for (int id = SCREEN_IDS - 1; id >= 0; --id) {
            final Widget widget = screen(id);
            if (takesKeys(widget)) {
                return widget;
            }
        }
        return null;
    }

    private static boolean takesKeys(final Widget widget) {
        return widget != null && widget.visible && (widget.isOpen() || !(widget instanceof Container));
    }

    public static void tick() {
        ++frame;
        ++animTick;
        ++idleTime;
        cursorBlink = (frame & 4) != 0;
        if (keyDown && ++heldTicks > 6) {
            keyboardMode = true;
            keyRepeat = true;
        }
        boolean above = false;
        Widget highest = null;
        for (int id = SCREEN_IDS - 1; id >= 0; --id) {
            final Widget widget = screen(id);
            if (widget != null) {
                if (highest == null && widget.visible) {
                    highest = widget;
                }
                widget.overlayActive = above;
                above |= widget.visible && widget.isOpen();
                widget.onClose();
            }
        }
        // A menu that a command deactivated takes keys again once nothing has opened above it.
        if (highest != null && highest.enabled == 0 && highest.contentHeight > 0 && !highest.isClosing()) {
            highest.syncState();
        }
        for (int id = 0; id < SCREEN_IDS; ++id) {
            final Widget widget = screen(id);
            if (widget != null && widget.visible) {
                widget.tick();
            }
        }
        updateSoftKeys();
    }

    public static void paint(final ResourceSection g) {
        for (int id = 0; id < SCREEN_IDS; ++id) {
            final Widget widget = screen(id);
            if (widget != null && widget.visible) {
                widget.paint(g);
            }
        }
        SoftKeys.paint(g, command(false), command(true));
    }

    private static void updateSoftKeys() {
        final Widget widget = top();
        softKeys = 0;
        if (widget != null) {
            widget.updateSoftKeys();
        }
    }

    /**
     * The command of the left (right false) or right soft key, or -1.
     */
    public static int command(final boolean right) {
        return SoftKeyMap.resolve(right ? softKeys & RIGHT_COMMANDS : softKeys & ~RIGHT_COMMANDS);
    }

    public static void keyPressed(final int keyCode) {
        lastKey = keyCode;
        resetIdle();
        keyDown = true;
        keyRepeat = false;
        keyboardMode = false;
        heldTicks = 0;
        // The busy screen after the intro waits for any key, then starts the music.
        if (Container.busyMode) {
            Container.busyMode = false;
            Sound.play();
            return;
        }
        int command = -1;
        mode = 0;
        switch (keyCode) {
            case -6:
                command = command(false);
                break;
            case -7:
                command = command(true);
                break;
            case -3:
            case Canvas.KEY_NUM4:
                mode = 1;
                break;
            case -4:
            case Canvas.KEY_NUM6:
                mode = 2;
                break;
            case -1:
            case Canvas.KEY_NUM2:
                mode = 3;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                mode = 4;
                break;
            case -5:
            case Canvas.KEY_NUM5:
                mode = 5;
                command = command(false);
                break;
            default:
                break;
        }
        if (command >= 0) {
            sendCommand(command);
        } else if (mode != 0) {
            for (int id = SCREEN_IDS - 1; id >= 0; --id) {
                final Widget widget = screen(id);
                if (takesKeys(widget) && widget.handleSelect()) {
                    break;
                }
            }
        }
        updateSoftKeys();
    }

    public static void keyReleased(final int keyCode) {
        keyDown = false;
        keyRepeat = false;
        keyboardMode = false;
        mode = 0;
    }

    public static void resetIdle() {
        idleTime = 0L;
    }

    /**
     * Hands a command to the screens from the top down until one takes it.
     */
    public static boolean dispatch(final int command) {
        for (int id = SCREEN_IDS - 1; id >= 0; --id) {
            final Widget widget = screen(id);
            if (widget != null && widget.visible && widget.handleKey(command)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A command from a key: the player is not idle.
     */
    public static boolean sendCommand(final int command) {
        resetIdle();
        return dispatch(command);
    }

    /**
     * Drops the dialog once it has closed; a dialog opened by its own answer stays.
     */
    public static void closeMenu() {
        final Widget menu = screen(3);
        if (menu != null && menu.state == 0) {
            menu.release();
        }
    }

    public static void refresh() {
        stateChanged = true;
        updateSoftKeys();
    }

    public static void refreshLayout() {
        GameWorld.dirty = true;
        refresh();
    }

    public static void setState(final int newState) {
        state = newState;
        refresh();
    }

    public static void setMode(final int newMode) {
        mode = newMode;
    }

    public static void resume() {
        setState(0);
    }

    public static void enter(final int newState) {
        setState(newState);
        resetIdle();
    }

    /**
     * Forgets held keys and pending input, as after another display was shown.
     */
    public static void reset() {
        keyDown = false;
        keyRepeat = false;
        keyboardMode = false;
        mode = 0;
        Container.busyMode = false;
    }

    public static String getAttribute(final String name) {
        return Framework.instance.getAppProperty(name);
    }

    /**
     * A positive id loads that resource now; a negative one deletes the saved resource -id.
     * -9999 only marks the end of a batch.
     */
    public static void queueResource(final int id) {
        if (id == -9999) {
            return;
        }
        if (id < 0) {
            ResourceLoader.deleteResource(-id, null);
        } else {
            ResourceSection.load(id);
        }
    }

    public static void clearCache() {
        ResourceSection.reset();
    }
}
