/*
 * Lowers value to each recorded sample smaller than it, so value never rises until reset puts it
 * back to zero; samples are logged when debug is on.
 */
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
        if (this.value > value) {
            this.value = value;
        }
    }
}
