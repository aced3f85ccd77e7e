/*
 * Keeps a running minimum, maximum, total and count of latency samples in static fields shared by
 * every caller; the first sample seeds the minimum.
 */
package app.network3;

public class LatencyStats {
    private static long minLatency;
    private static long maxLatency;

    private static long totalLatency;
    private static long sampleCount;

    static void record(long latency) {
        // update min latency
        minLatency = sampleCount == 0 ? latency : Math.min(latency, minLatency);
        // update max latency
        maxLatency = Math.max(latency, maxLatency);
        totalLatency += latency;
        sampleCount += 1;
    }
}
