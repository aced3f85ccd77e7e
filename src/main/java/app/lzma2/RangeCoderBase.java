package app.lzma2;

import java.util.Arrays;

/**
 * Probabilities are 11-bit fixed-point values scaled to 2048.
 */
public abstract class RangeCoderBase {
    // Resets every probability to the midpoint (half of 2048).
    public static final void initProbs(short probs[]) {
        Arrays.fill(probs, (short) 1024);
    }
}
