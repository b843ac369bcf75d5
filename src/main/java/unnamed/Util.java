package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Small shared helpers: arithmetic, text wrapping, frames, navigation keys and save slots.
 */
public final class Util {
    public static int dirX;
    public static int dirY;
    public static int wrapWidth;
    public static int wrapHeight;
    private static ByteArrayOutputStream writeBuffer;
    private static DataInputStream readStream;

    public static int clamp(final int min, final int value, final int max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Moves value toward target by at most step.
     */
    public static int approach(final int value, final int target, final int step) {
        if (value < target) {
            return Math.min(value + step, target);
        }
        return Math.max(value - step, target);
    }

    /**
     * Moves value the given percentage of the way to target, at least one unit.
     */
    public static int ease(final int value, final int target, final int percent) {
        final int step = Math.max(1, Math.abs(target - value) * percent / 100);
        return approach(value, target, step);
    }

    public static int mod(final int value, final int divisor) {
        final int result = value % divisor;
        return result < 0 ? result + divisor : result;
    }

    /**
     * 0 to range - 1.
     */
    public static int random(final int range) {
        return mod(RandomUtil.nextRandom(), range);
    }

    /**
     * Splits a story text into its pages, which "|" separates.
     */
    public static String[] split(final String text) {
        final Vector pages = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf('|', start)) >= 0) {
            pages.addElement(text.substring(start, end).trim());
            start = end + 1;
        }
        pages.addElement(text.substring(start).trim());
        final String[] result = new String[pages.size()];
        pages.copyInto(result);
        return result;
    }

    /**
     * Breaks text into lines no wider than maxWidth in the given font, at spaces and at "\n". Sets
     * wrapWidth to the widest line and wrapHeight to the height of all lines.
     */
    public static String[] wrap(final String text, final int font, final int maxWidth) {
        final Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int newline = text.indexOf('\n', start);
            if (newline < 0) {
                newline = text.length();
            }
            final String paragraph = text.substring(start, newline);
            StringBuffer line = new StringBuffer();
            int wordStart = 0;
            while (wordStart <= paragraph.length()) {
                int wordEnd = paragraph.indexOf(' ', wordStart);
                if (wordEnd < 0) {
                    wordEnd = paragraph.length();
                }
                final String word = paragraph.substring(wordStart, wordEnd);
                final String joined = line.length() == 0 ? word : new StringBuffer().append(line.toString()).append(' ').append(word).toString();
                if (line.length() > 0 && ResourceSection.stringWidth(font, joined) > maxWidth) {
                    lines.addElement(line.toString());
                    line = new StringBuffer(word);
                } else {
                    line = new StringBuffer(joined);
                }
                wordStart = wordEnd + 1;
            }
            lines.addElement(line.toString());
            start = newline + 1;
        }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        wrapWidth = 0;
        for (int i = 0; i < result.length; ++i) {
            wrapWidth = Math.max(wrapWidth, ResourceSection.stringWidth(font, result[i]));
        }
        wrapHeight = result.length * ResourceSection.fontHeight(font);
        return result;
    }

    private static final int[] FRAME_FILLS = {0x20305a, 0xf0d060, 0x20305a, 0xfff4d8};
    private static final int[] FRAME_EDGES = {0xc6ffa7, 0x804000, 0xc6ffa7, 0x806040};

    /**
     * A filled box with a two-pixel border; style 1 is the letter cursor, style 3 the message box.
     */
    public static void drawFrame(final ResourceSection g, final int x, final int y, final int w, final int h, final int style) {
        final int index = clamp(0, style, FRAME_FILLS.length - 1);
        g.color = FRAME_EDGES[index];
        g.fillRect(x, y, w, h);
        g.color = FRAME_FILLS[index];
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
    }

    public static int framePadding(final int style) {
        return style == 1 ? 3 : 6;
    }

    /**
     * Covers the box with copies of an image, shifted by the scroll offsets.
     */
    public static void fillTiled(final ResourceSection g, final int image, final int x, final int y, final int w, final int h, final int offsetX, final int offsetY) {
        final int imageWidth = Math.max(1, ResourceSection.imageWidth(image));
        final int imageHeight = Math.max(1, ResourceSection.imageHeight(image));
        g.setClip(x, y, w, h);
        for (int drawY = y - mod(offsetY, imageHeight); drawY < y + h; drawY += imageHeight) {
            for (int drawX = x - mod(offsetX, imageWidth); drawX < x + w; drawX += imageWidth) {
                g.drawImage(image, drawX, drawY, 20);
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * True when the current key is a direction; dirX and dirY then hold its step.
     */
    public static boolean directionPressed() {
        dirX = GameState.mode == 1 ? -1 : GameState.mode == 2 ? 1 : 0;
        dirY = GameState.mode == 3 ? -1 : GameState.mode == 4 ? 1 : 0;
        return dirX != 0 || dirY != 0;
    }

    public static DataOutputStream beginWrite() {
        writeBuffer = new ByteArrayOutputStream();
        return new DataOutputStream(writeBuffer);
    }

    /**
     * Stores what was written since beginWrite in the save slot.
     */
    public static boolean commitWrite(final int slot) {
        final boolean saved = ResourceLoader.saveResource(slot, writeBuffer.toByteArray());
        writeBuffer = null;
        return saved;
    }

    /**
     * The save slot's saved record, or its shipped resource, or null when neither exists.
     */
    public static DataInputStream openRead(final int slot) {
        closeRead();
        final byte[] data = ResourceLoader.getBytes(slot);
        if (data != null) {
            readStream = new DataInputStream(new ByteArrayInputStream(data));
        }
        return readStream;
    }

    public static void closeRead() {
        if (readStream != null) {
            try {
                readStream.close();
            } catch (Exception e) {
            }
            readStream = null;
        }
    }
}
