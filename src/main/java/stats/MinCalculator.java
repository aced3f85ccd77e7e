package stats;

import log.Logger;

/**
 *
 * Min Calculator
 */

public class MinCalculator extends StatsCalculator {

    private boolean hasValue;

    public MinCalculator() {
        super();
    }

    @Override
    public synchronized void reset() {
        super.reset();
        hasValue = false;
    }

    @Override
    public synchronized void record(long value) {
        if (debug) {
            Logger.debug(tag, "value = " + value);
        }
        // the first value after reset is always kept, then only smaller ones.
        if (!hasValue || this.value > value) {
            this.value = value;
            hasValue = true;
        }
    }
}
