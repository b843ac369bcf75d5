package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import portinglib.Framework;

/**
 * Stand-in for the online ranking service (there is no ranking server here). A plain stand-in:
 * off unless the JAD property Scoreboard-Enabled is "true"; on, start() stands for signing in,
 * stop() for signing out, and submit() keeps the score in the record store "Scoreboard", one
 * record per submission. Nothing is sent anywhere.
 */
public final class Scoreboard {
    public static boolean enabled = Framework.instance != null && "true".equals(Framework.instance.getAppProperty("Scoreboard-Enabled"));
    public static boolean ready = false;
    // Levels that must be completed before a score is submitted (GameWorld.maybeEnd).
    public static int requiredLevel = 1;

    public static void start() {
        ready = true;
    }

    public static void stop() {
        ready = false;
    }

    // The score is what GameWorld.maybeEnd counts: coins + score / 10.
    public static void submit() {
        RecordStore store = null;
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(GameObject.coins + GameObject.score / 10);
            out.close();
            final byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore("Scoreboard", true);
            store.addRecord(data, 0, data.length);
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }
}
