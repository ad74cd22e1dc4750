/*
 * Draws a random int between two inclusive bounds from the thread-local generator.
 */
package com.belvovio.android.scardlibrary;

import java.util.concurrent.ThreadLocalRandom;

public class Utils {
    /** A random int in [min, max]. */
    public static int randInt(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }
}
