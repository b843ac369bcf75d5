/*
 * Wraps one Random, created when the class loads, that hands out unbounded ints.
 */
package unnamed;

import java.util.Random;

public final class RandomUtil
{
    private static Random random;
    
    public static int nextRandom() {
        return RandomUtil.random.nextInt();
    }
    
    static {
        RandomUtil.random = new Random();
    }
}
