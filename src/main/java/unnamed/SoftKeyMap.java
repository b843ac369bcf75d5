package unnamed;

/**
 * Soft keys are bit masks: bit k stands for command k.
 */
public final class SoftKeyMap {
    /**
     * The lowest command in the mask, or -1 for none.
     */
    public static int resolve(final int flags) {
        for (int command = 0; command < 32; ++command) {
            if ((flags & 1 << command) != 0) {
                return command;
            }
        }
        return -1;
    }
}
