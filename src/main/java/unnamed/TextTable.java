package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The texts of the chosen locale. resources.dat names the texts resource; ResourceLoader finds the
 * locale's file for it ("/texts_en.dat"). The file holds a ushort count, then the texts by id.
 */
public final class TextTable {
    private static int textsResource;
    private static String[] texts;

    public static void readTexts(final DataInputStream data) throws IOException {
        textsResource = data.readUnsignedShort();
        texts = null;
    }

    /**
     * Loaded on first use, after Framework has set the locale. Unknown ids give "".
     */
    public static String text(final int id) {
        if (texts == null) {
            try {
                final DataInputStream data = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getBytes(textsResource)));
                final String[] loaded = new String[data.readUnsignedShort()];
                for (int i = 0; i < loaded.length; ++i) {
                    loaded[i] = data.readUTF();
                }
                texts = loaded;
            } catch (Exception e) {
                return "";
            }
        }
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    /**
     * The text with each "%i" replaced by args[i].
     */
    public static String text(final int id, final String[] args) {
        String result = text(id);
        for (int i = 0; i < args.length; ++i) {
            final String slot = new StringBuffer().append('%').append(i).toString();
            final int at = result.indexOf(slot);
            if (at >= 0) {
                result = new StringBuffer().append(result.substring(0, at)).append(args[i]).append(result.substring(at + slot.length())).toString();
            }
        }
        return result;
    }
}
