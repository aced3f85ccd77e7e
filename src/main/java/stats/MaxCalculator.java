/*
 * Tracks the largest sample recorded since the last reset, starting from zero, and logs each
 * sample when debug is on.
 */
package stats;

import log.Logger;

/**
 * Max Calculator
 */
public class MaxCalculator extends StatsCalculator {

    public MaxCalculator() {
        super();
    }

    @Override
    public synchronized void reset() {
        super.reset();
    }

    @Override
    public synchronized void record(long value) {
        if (debug) {
            Logger.debug(tag, "value = " + value);
        }
        if (this.value < value) {
            this.value = value;
        }
    }
}
