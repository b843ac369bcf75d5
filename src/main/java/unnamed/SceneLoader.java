package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The menu scenes from the second section of resources.dat: per scene its parent scene, its title
 * text and its items, each a text id and an argument.
 */
public final class SceneLoader {
    private static Hashtable scenes = new Hashtable();

    public static void readScenes(final DataInputStream data) throws IOException {
        for (int count = data.readUnsignedByte(); count > 0; --count) {
            final int code = data.readUnsignedByte();
            final int[] scene = {data.readUnsignedByte(), data.readUnsignedShort()};
            final int[] items = new int[data.readUnsignedByte() * 2];
            for (int i = 0; i < items.length; i += 2) {
                items[i] = data.readUnsignedShort();
                items[i + 1] = data.readShort();
            }
            scenes.put(new Integer(code), new int[][] {scene, items});
        }
    }

    /**
     * {parent, title text} and {text, argument, ...} of a scene, or null.
     */
    static int[][] scene(final int code) {
        return (int[][]) scenes.get(new Integer(code));
    }

    /**
     * Runs the scenes one frame while another picture covers them.
     */
    public static void update() {
        GameState.tick();
    }

    /**
     * Drops every screen above the given id.
     */
    public static void reset(final int keep) {
        for (int id = keep + 1; id < 8; ++id) {
            final Widget widget = (Widget) GameState.screens.get(new Integer(id));
            if (widget != null) {
                widget.release();
            }
        }
    }
}
