package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Dialogs: lines of text shown one after another in GameWorld's message box. A line stays for the
 * box's own time (GameWorld.setText) or until command 19 moves on.
 */
public final class Dialogs {
    // By dialog id: what showing it does (0 nothing, 1..14 sets that flag, 15 counts one more level
    // seen, 100 + n makes at least n levels completed), then the text ids of its lines.
    private static final short[][] dialogs = new short[47][];
    // level, kind (9 first visit, 8 back from the start, 11 no saved state), dialog id
    private static final short[] levelDialogs = {2, 9, 0, 3, 9, 7};
    // one bit per dialog shown
    private static long done;
    private static short[] lines;
    private static int line = -1;

    static {
        dialogs[0] = new short[]{0, 760, 761};
        dialogs[2] = new short[]{0, 762, 763};
        dialogs[3] = new short[]{0, 764};
        dialogs[4] = new short[]{0, 765};
        dialogs[5] = new short[]{0, 766};
        // level 3 clears regions 0 and 1 (no level of its own), so the map opens region 2: level 4
        dialogs[6] = new short[]{102, 767, 768};
        dialogs[7] = new short[]{0, 769};
        dialogs[19] = new short[]{0, 770};
        dialogs[20] = new short[]{15, 771, 772};
        for (int i = 31; i <= 34; i++) {
            dialogs[i] = new short[]{0, 773};
        }
        for (int i = 37; i <= 40; i++) {
            dialogs[i] = new short[]{15, 771};
        }
        // item dialogs, each setting the flag GameWorld.checkTutorial waits for
        for (int i = 41; i <= 46; i++) {
            dialogs[i] = new short[]{(short) (i - 32), (short) (733 + i)};
        }
    }

    public static void show(int id) {
        short[] dialog = id >= 0 && id < dialogs.length ? dialogs[id] : null;
        if (dialog == null) {
            return;
        }
        done |= 1L << id;
        int action = dialog[0];
        if (action >= 100) {
            GameWorld.levelsCompleted = Math.max(GameWorld.levelsCompleted, action - 100);
        } else if (action == 15) {
            GameWorld.levelsSeen++;
        } else if (action > 0) {
            GameWorld.setFlag(action);
        }
        lines = dialog;
        line = 0;
        advance(1);
    }

    /**
     * The level's dialog of this kind, unless shown before. A first visit also marks the level
     * visited (GameWorld.visitedLevels), which GameWorld.startLevel tests.
     */
    public static void showForLevel(int level, int kind) {
        if (kind == 9) {
            GameWorld.visitedLevels |= 1L << level;
        }
        for (int i = 0; i < levelDialogs.length; i += 3) {
            int id = levelDialogs[i + 2];
            if (levelDialogs[i] == level && levelDialogs[i + 1] == kind && (done & 1L << id) == 0) {
                show(id);
                return;
            }
        }
    }

    /**
     * 0 a tick: the next line once the box has timed out; 1 the next line now; 2 skips the rest.
     */
    public static void advance(int step) {
        if (line < 0 || step == 0 && GameWorld.messageLines != null) {
            return;
        }
        if (step == 2 || ++line >= lines.length) {
            line = -1;
            GameWorld.setText(null, false);
        } else {
            GameWorld.setText(TextTable.text(lines[line]), false);
        }
    }

    public static boolean isActive() {
        return line >= 0;
    }

    /**
     * A new game (GameWorld.resetProgress): no dialog shown yet, none running.
     */
    public static void reset() {
        done = 0L;
        line = -1;
    }

    public static void save(DataOutputStream out) throws Exception {
        out.writeLong(done);
    }

    public static void load(DataInputStream in) throws Exception {
        done = in.readLong();
        line = -1;
    }
}
