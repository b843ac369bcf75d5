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
    public static Framework a_4;
    public static GameCanvas a_6;
    public static Framework a_7;
    // True once a language is chosen.
    public static boolean a_9;
    // Index in the language list.
    public static int a_3;
    // The chosen locale name.
    public static String a_2;
    // On show: 1 resumeRequest, 2 startApp; on hide: 8 pause the game, 4 notifyPaused.
    public static int b_3 = 10;
    private static Thread loop;
    private static boolean paused;

    public Framework() {
        a_4 = this;
        a_7 = this;
    }

    /**
     * The first call starts the program; later calls resume it after a pause, with the message box,
     * and the music if it was on.
     */
    public void startApp() throws MIDletStateChangeException {
        if (a_6 == null) {
            ResourceLoader.init(this);
            a_6 = new GameCanvas();
            a_6.midlet = this;
            Display.getDisplay(this).setCurrent(a_6);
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
        this.a(false);
    }

    public void destroyApp(final boolean unconditional) {
        loop = null;
        Sound.stop();
    }

    /**
     * After the language is chosen: sets the locale (the texts load in it) and starts the game.
     */
    public static void a() {
        ResourceLoader.setLocale(a_2);
        GameState.init();
        loop = new Thread(a_4);
        loop.start();
    }

    /**
     * One game frame: the engine ticks unless paused, then paints.
     */
    public static void a(final ResourceSection g) {
        if (!paused) {
            GameState.tick();
        }
        GameState.paint(g);
    }

    /**
     * false pauses the game and its music.
     */
    public void a(final boolean running) {
        if (!running && a_9) {
            paused = true;
            Sound.pause();
        }
    }

    public void e(final int keyCode) {
        if (!paused) {
            GameState.keyPressed(keyCode);
        }
    }

    public void f(final int keyCode) {
        GameState.keyReleased(keyCode);
    }

    public void run() {
        final Thread self = Thread.currentThread();
        while (loop == self) {
            final long start = System.currentTimeMillis();
            a_6.requestRepaint();
            try {
                Thread.sleep(Math.max(10L, 66L - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
            }
        }
    }
}
