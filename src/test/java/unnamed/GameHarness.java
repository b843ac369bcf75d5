package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import portinglib.Framework;

/**
 * Starts the MIDlet in MicroEmulator without a window, as a player would: answers the splash's sound
 * question, picks a language and then drives the frames and keys itself (the MIDlet's own frame
 * thread is stopped, so that a test decides when a frame runs).
 */
final class GameHarness {
    static ResourceSection screen = new ResourceSection();
    static Image image;

    static void start(final boolean sound, final int language) throws Exception {
        Headless.main(new String[] {"--propertiesjad", "src/main/jad/game.jad", "--appclassloader", "system", "portinglib.Framework"});
        waitFor("the canvas", new Check() { public boolean done() { return Framework.canvas != null; } });
        image = Image.createImage(240, 320);
        Framework.canvas.paint(image.getGraphics());
        waitFor("the splash", new Check() {
            public boolean done() { return Display.getDisplay(Framework.instance).getCurrent() instanceof SplashCanvas; } });
        final SplashCanvas splash = (SplashCanvas) Display.getDisplay(Framework.instance).getCurrent();
        waitFor("the sound question", new Check() { public boolean done() {
            splash.keyPressed(sound ? -6 : -7);
            return !SplashCanvas.askSound; } });
        waitFor("the end of the splash", new Check() { public boolean done() { return !SplashCanvas.running; } });
        // The language list repaints at once on each key, so its keys go in on the display's thread.
        for (int i = 0; i < language; ++i) {
            onDisplayThread(-2);
        }
        onDisplayThread(-5);
        Framework.instance.destroyApp(true);
    }

    /**
     * Runs frames until the intro has handed over to the title menu.
     */
    static void toTitle() throws Exception {
        for (int i = 0; i < 200 && GameState.screens.get(new Integer(5)) != null; ++i) {
            frame();
        }
        frames(10);
        if (Container.busyMode) {
            press(-5);
        }
        frames(10);
    }

    static void frame() {
        screen.draw(image.getGraphics());
        Framework.paintFrame(screen);
    }

    static void frames(final int count) {
        for (int i = 0; i < count; ++i) {
            frame();
        }
    }

    /**
     * Presses and releases a key on the canvas, with a frame after each.
     */
    static void press(final int keyCode) {
        Framework.canvas.keyPressed(keyCode);
        frame();
        Framework.canvas.keyReleased(keyCode);
        frame();
    }

    private static void onDisplayThread(final int keyCode) throws Exception {
        final boolean[] done = new boolean[1];
        Display.getDisplay(Framework.instance).callSerially(new Runnable() {
            public void run() {
                Framework.canvas.keyPressed(keyCode);
                done[0] = true;
            }
        });
        waitFor("a key", new Check() { public boolean done() { return done[0]; } });
    }

    /**
     * The in-game menu's Quit, answered yes.
     */
    static void quit() {
        press(-7);
        frames(6);
        choose(102);
        press(-6);
        frames(6);
    }

    static GameScreen menu() {
        return (GameScreen) GameState.screens.get(new Integer(1));
    }

    static MenuScreen dialog() {
        return (MenuScreen) GameState.screens.get(new Integer(3));
    }

    /**
     * Moves the title menu's selection to the item with this argument and presses fire.
     */
    static void choose(final int argument) {
        for (int i = 0; i < 20 && menu().game.currentArg() != argument; ++i) {
            press(-2);
        }
        press(-5);
        frames(6);
    }

    interface Check {
        boolean done();
    }

    static void waitFor(final String what, final Check check) throws Exception {
        for (int i = 0; i < 400; ++i) {
            if (check.done()) {
                return;
            }
            Thread.sleep(50L);
        }
        throw new AssertionError(new StringBuffer().append("timed out waiting for ").append(what).toString());
    }
}
