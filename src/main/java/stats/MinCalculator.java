package stats;

import log.Logger;

/**
 *
 * Min Calculator
 */

public class MinCalculator extends StatsCalculator {

    public MinCalculator() {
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
        // the first value after reset is always kept, then only smaller ones.
        if (count++ == 0 || this.value > value) {
            this.value = value;
        }
    }
}
