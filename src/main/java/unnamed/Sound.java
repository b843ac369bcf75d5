package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music. The JAD's gplus-sound picks the file: 0 MIDI, 1 WAV. Nothing plays unless the splash's
 * sound question was answered yes (enabled).
 */
public final class Sound {
    public static boolean enabled;
    public static boolean loaded;
    public static boolean looping = true;
    public static boolean muted;
    // True from play until stop: the music is on, also while a pause holds it.
    public static boolean playing;
    private static Player player;
    private static int volume = 100;

    public static void reload() {
        close();
        try {
            if ("1".equals(GameState.getAttribute("gplus-sound"))) {
                player = Manager.createPlayer(Sound.class.getResourceAsStream("/sound1.wav"), "audio/x-wav");
            } else {
                player = Manager.createPlayer(Sound.class.getResourceAsStream("/sound1.mid"), "audio/midi");
            }
            player.realize();
            player.prefetch();
        } catch (Exception e) {
            player = null;
        }
        loaded = player != null;
    }

    private static void close() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
        loaded = false;
    }

    public static void play() {
        if (!enabled || muted) {
            return;
        }
        if (!loaded) {
            reload();
        }
        playing = true;
        try {
            setVolume(100);
            player.setLoopCount(looping ? -1 : 1);
            player.start();
        } catch (Exception e) {
        }
    }

    public static void stop() {
        playing = false;
        try {
            if (player != null) {
                player.stop();
                player.setMediaTime(0L);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops where the music is, so play goes on from there.
     */
    public static void pause() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * One step of a fade; the music stops once silent.
     */
    public static void fadeOut() {
        setVolume(volume - 25);
        if (volume <= 0) {
            stop();
        }
    }

    private static void setVolume(final int level) {
        volume = Math.max(0, level);
        if (player != null) {
            final VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        }
    }
}
