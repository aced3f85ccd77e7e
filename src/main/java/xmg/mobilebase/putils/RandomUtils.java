/*
 * Holds one lazily created SecureRandom for the process: the holder class builds it on the first
 * getInstance call, and nextInt returns values from 0 up to the bound, exclusive.
 */
package xmg.mobilebase.putils;

import java.security.SecureRandom;

public class RandomUtils {

    private SecureRandom random;

    private RandomUtils() {
        random = new SecureRandom();
    }

    public static final RandomUtils getInstance() {
        return InstanceHolder.instance;
    }

    public int nextInt(final int i) {
        return random.nextInt(i);
    }

    private static class InstanceHolder {
        private static final RandomUtils instance = new RandomUtils();
    }
}
