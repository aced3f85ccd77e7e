/*
 * Averages the values recorded since the previous read. Each getValue call consumes the window and
 * clears the sum and count, so the next read starts fresh.
 */
package stats;

/**
 *
 * Average calculator
 */
public class AverageCalculator extends StatsCalculator {

    private long recordCount;
    private float sum;

    public AverageCalculator() {
        sum = 0;
    }

    @Override
    public synchronized float getValue() {
        // Dividing only when sum is positive avoids a zero recordCount; for example, recording 2
        // and 4 gives 6 / 2 = 3.
        if (sum > 0) {
            value = sum / recordCount;
        }
        recordCount = 0;
        sum = 0;
        float f = super.getValue();
        value = 0;
        return f;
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
