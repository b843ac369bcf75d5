package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's Graphics. The static part holds the image table (each image id is a rectangle of a PNG
 * resource), the fonts and the text colours, read from the first section of resources.dat.
 */
public final class ResourceSection {
    private static Hashtable images = new Hashtable();
    private static Hashtable pictures = new Hashtable();
    private static Font[] fonts;
    private static int[] palette;

    private Graphics graphics;
    private int font;
    // RGB for fillRect and drawRect.
    public int color;
    // Text colour: palette entry, used unless textStyle is 2 (dark text on a light box).
    public int colorIndex;
    // The background colour a screen asks for (the intro sets black); nothing is cleared with it.
    public int fillColor = -1;
    public int textStyle;

    public static void readSection(final DataInputStream data) throws IOException {
        final int imageCount = data.readUnsignedShort();
        for (int i = 0; i < imageCount; ++i) {
            final int imageId = data.readUnsignedShort();
            final short[] entry = new short[5];
            for (int j = 0; j < entry.length; ++j) {
                entry[j] = data.readShort();
            }
            images.put(new Integer(imageId), entry);
        }
        fonts = new Font[data.readUnsignedByte()];
        for (int i = 0; i < fonts.length; ++i) {
            fonts[i] = Font.getFont(data.readUnsignedByte(), data.readUnsignedByte(), data.readUnsignedByte());
        }
        palette = new int[data.readUnsignedByte()];
        for (int i = 0; i < palette.length; ++i) {
            palette[i] = data.readInt();
        }
    }

    private static short[] entry(final int imageId) {
        return (short[]) images.get(new Integer(imageId));
    }

    /**
     * Loads the PNG behind an image id, once; other ids are ignored.
     */
    public static Image load(final int imageId) {
        return picture(entry(imageId));
    }

    private static Image picture(final short[] entry) {
        if (entry == null) {
            return null;
        }
        final Integer key = new Integer(entry[0]);
        Image picture = (Image) pictures.get(key);
        if (picture == null) {
            try {
                picture = Image.createImage(ResourceLoader.openInputStream(entry[0]));
                pictures.put(key, picture);
            } catch (Exception e) {
                return null;
            }
        }
        return picture;
    }

    /**
     * Drops the loaded pictures; they load again when drawn.
     */
    public static void reset() {
        pictures.clear();
    }

    public static int imageWidth(final int imageId) {
        final short[] entry = entry(imageId);
        return entry == null ? 0 : entry[3];
    }

    public static int imageHeight(final int imageId) {
        final short[] entry = entry(imageId);
        return entry == null ? 0 : entry[4];
    }

    private static Font font(final int font) {
        return fonts[Util.clamp(0, font, fonts.length - 1)];
    }

    public static int fontHeight(final int font) {
        return font(font).getHeight();
    }

    /**
     * Offset from a line's top to where its text is drawn; text is drawn from its top.
     */
    public static int fontOffset(final int font) {
        return 0;
    }

    public static int stringWidth(final int font, final String s) {
        return font(font).stringWidth(s);
    }

    /**
     * Binds the canvas graphics for one frame and resets the text state.
     */
    public final void draw(final Graphics graphics) {
        this.graphics = graphics;
        this.font = 0;
        this.colorIndex = 0;
        this.textStyle = 0;
        this.setClip(0, 0, 240, 320);
    }

    /**
     * MIDP anchors, applied here so that VCENTER also works for text.
     */
    private static int anchorX(final int x, final int w, final int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - w / 2;
        }
        return (anchor & Graphics.RIGHT) != 0 ? x - w : x;
    }

    private static int anchorY(final int y, final int h, final int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - h / 2;
        }
        return (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? y - h : y;
    }

    public final void drawImage(final int imageId, final int x, final int y, final int anchor) {
        final short[] entry = entry(imageId);
        final Image picture = picture(entry);
        if (picture != null) {
            this.graphics.drawRegion(picture, entry[1], entry[2], entry[3], entry[4], 0, anchorX(x, entry[3], anchor), anchorY(y, entry[4], anchor), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws another section's picture; no section holds an offscreen picture, so nothing is drawn.
     */
    public final void drawImage(final ResourceSection source, final int x, final int y, final int anchor) {
    }

    public final void drawString(final String s, final int x, final int y, final int anchor) {
        this.drawSubstring(s, 0, s.length(), x, y, anchor);
    }

    public final void drawSubstring(final String s, final int offset, final int length, final int x, final int y, final int anchor) {
        final Font current = font(this.font);
        this.graphics.setFont(current);
        this.graphics.setColor(palette[this.textStyle == 2 ? 2 : Util.clamp(0, this.colorIndex, palette.length - 1)]);
        final int w = current.substringWidth(s, offset, length);
        this.graphics.drawSubstring(s, offset, length, anchorX(x, w, anchor), anchorY(y, current.getHeight(), anchor), Graphics.TOP | Graphics.LEFT);
    }

    public final void fillRect(final int x, final int y, final int w, final int h) {
        this.graphics.setColor(this.color);
        this.graphics.fillRect(x, y, w, h);
    }

    public final void drawRect(final int x, final int y, final int w, final int h) {
        this.graphics.setColor(this.color);
        this.graphics.drawRect(x, y, w, h);
    }

    public final void setClip(final int x, final int y, final int w, final int h) {
        this.graphics.setClip(x, y, w, h);
    }

    public final void setColor(final int color) {
        this.color = color;
    }

    public final void setFont(final int font) {
        this.font = font;
    }
}
