package portinglib;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;
import unnamed.GameState;
import unnamed.ResourceLoader;
import unnamed.ResourceSection;
import unnamed.Sound;

/**
 * The MIDlet. It loads the resource table, shows the GameCanvas (splash, then the language list) and,
 * once a language is chosen, runs the engine's frame loop. It is also the key target of the canvas.
 */
public class Framework extends MIDlet implements Runnable {
    public static Framework instance;
    public static GameCanvas canvas;
    public static Framework keyTarget;
    // True once a language is chosen.
    public static boolean languageChosen;
    // Index in the language list.
    public static int languageIndex;
    // The chosen locale name.
    public static String localeName;
    // On show: 1 resumeRequest, 2 startApp; on hide: 8 pause the game, 4 notifyPaused.
    public static int notifyFlags = 10;
    private static Thread loop;
    private static boolean paused;

    public Framework() {
        instance = this;
        keyTarget = this;
    }

    /**
     * The first call starts the program; later calls resume it after a pause, with the message box,
     * and the music if it was on.
     */
    public void startApp() throws MIDletStateChangeException {
        if (canvas == null) {
            ResourceLoader.init(this);
            canvas = new GameCanvas();
            canvas.midlet = this;
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        if (paused) {
            paused = false;
            GameState.reset();
            GameCanvas.messageFrames = 0;
            GameCanvas.showMessage = true;
            if (Sound.playing) {
                Sound.play();
            }
        }
    }

    public void pauseApp() {
        this.setRunning(false);
    }

    public void destroyApp(final boolean unconditional) {
        loop = null;
        Sound.stop();
    }

    /**
     * After the language is chosen: sets the locale (the texts load in it) and starts the game.
     */
    public static void startGame() {
        ResourceLoader.setLocale(localeName);
        GameState.init();
        loop = new Thread(instance);
        loop.start();
    }

    /**
     * One game frame: the engine ticks unless paused, then paints.
     */
    public static void paintFrame(final ResourceSection g) {
        if (!paused) {
            GameState.tick();
        }
        GameState.paint(g);
    }

    /**
     * false pauses the game and its music.
     */
    public void setRunning(final boolean running) {
        if (!running && languageChosen) {
            paused = true;
            Sound.pause();
        }
    }

    public void keyPressed(final int keyCode) {
        if (!paused) {
            GameState.keyPressed(keyCode);
        }
    }

    public void keyReleased(final int keyCode) {
        GameState.keyReleased(keyCode);
    }

    public void run() {
        final Thread self = Thread.currentThread();
        while (loop == self) {
            final long start = System.currentTimeMillis();
            canvas.requestRepaint();
            try {
                Thread.sleep(Math.max(10L, 66L - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
            }
        }
    }
}
