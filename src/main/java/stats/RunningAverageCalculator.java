/*
 * Keeps one average over every value recorded since the last reset. getValue does not clear sum or
 * recordCount.
 */
package stats;

/**
 *
 * Average calculator
 */
public class RunningAverageCalculator extends StatsCalculator {

    private long recordCount;
    private float sum;

    public RunningAverageCalculator() {
        sum = 0f;
    }

    @Override
    public synchronized float getValue() {
        // A sum that is not positive skips the division, so an empty window never divides by a
        // zero recordCount.
        if (sum > 0) {
            value = sum / recordCount;
        }
        return super.getValue();
    }

    @Override
    public synchronized void reset() {
        super.reset();
        recordCount = 0;
        sum = 0;
    }

    @Override
    public synchronized void record(long value) {
        recordCount++;
        sum += value;
    }
}
