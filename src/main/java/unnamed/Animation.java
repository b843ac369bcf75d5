package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * One animation of an animation resource: sequences of frames, each an image id shown for a time in
 * ms at an offset. Resource layout: ubyte animCount; per animation ushort id, ubyte seqCount; per
 * sequence ubyte frameCount; per frame ushort imageId, ushort durationMs, short dx, short dy.
 */
public final class Animation {
    private int[][] frames;

    public Animation(final int id, final int section) {
        try {
            final DataInputStream data = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getBytes(section)));
            for (int count = data.readUnsignedByte(); count > 0; --count) {
                final int animationId = data.readUnsignedShort();
                final int[][] sequences = new int[data.readUnsignedByte()][];
                for (int seq = 0; seq < sequences.length; ++seq) {
                    sequences[seq] = new int[data.readUnsignedByte() * 4];
                    for (int i = 0; i < sequences[seq].length; i += 4) {
                        sequences[seq][i] = data.readUnsignedShort();
                        sequences[seq][i + 1] = data.readUnsignedShort();
                        sequences[seq][i + 2] = data.readShort();
                        sequences[seq][i + 3] = data.readShort();
                    }
                }
                if (animationId == id) {
                    this.frames = sequences;
                    return;
                }
            }
        } catch (Exception e) {
        }
        this.frames = new int[1][0];
    }

    /**
     * The sequence's length in ms.
     */
    public final int getLength(final int seq) {
        int length = 0;
        for (int i = 1; i < this.frames[seq].length; i += 4) {
            length += this.frames[seq][i];
        }
        return length;
    }

    /**
     * Draws the frame showing at time ms, centred on x, y plus its offset.
     */
    public final void draw(final ResourceSection g, final int seq, final int time, final int x, final int y, final int flags) {
        final int[] sequence = this.frames[seq];
        int start = 0;
        for (int i = 0; i < sequence.length; i += 4) {
            start += sequence[i + 1];
            if (time < start || i + 4 == sequence.length) {
                g.drawImage(sequence[i], x + sequence[i + 2], y + sequence[i + 3], 3);
                return;
            }
        }
    }
}
