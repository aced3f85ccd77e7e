package app.network3;

import java.util.concurrent.atomic.AtomicLong;

import log.Logger;

/**
 * Keeps the time spent asking the system for the network state (NetworkStatus): the number of
 * queries and their total cost; a query slower than SLOW_COST_MS is logged.
 */
final class AppUtil {

    private static final long SLOW_COST_MS = 100;

    private static final AtomicLong queryCount = new AtomicLong();
    private static final AtomicLong totalCost = new AtomicLong();

    private AppUtil() {
    }

    static void recordCost(long cost) {
        long count = queryCount.incrementAndGet();
        long total = totalCost.addAndGet(cost);
        if (cost > SLOW_COST_MS) {
            Logger.w("NetworkStatus", "slow network info query: %d ms (%d queries, %d ms in all)", cost, count, total);
        }
    }
}
