/*
 * Keeps the last ten sample values in a ring buffer and derives a rate from the oldest kept sample
 * to the newest.
 */
package stats;

import log.Logger;

/**
 *
 * Interval Calculator
 */


public class IntervalCalculator extends StatsCalculator {

    private long[] samples;

    public IntervalCalculator() {
        samples = new long[windowSize];
    }

    @Override
    public synchronized void reset() {
        super.reset();
        samples = new long[windowSize];
    }

    @Override
    public synchronized void record(long value) {
        if (debug) {
            Logger.debug(tag, "interval time = " + (value - samples[(cursor + windowSize - 1) % windowSize]));
        }

        samples[cursor] = value;
        cursor = (cursor + 1) % windowSize;
        // count stops at windowSize minus one; once the buffer is full, index moves to the oldest
        // slot still inside the span. Samples at 0, 100 and 200 give 1000 * 2 / 200 = 10.0.
        if ((count + 1) >= windowSize) {
            index = (index + 1) % windowSize;
        } else {
            count++;
        }

        if (count < 2) {
            this.value = 0;
        } else {
            this.value = 1000f * (count - 1) / (value - samples[index]);
        }
    }
}
