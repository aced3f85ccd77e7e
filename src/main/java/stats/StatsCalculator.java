/*
 * Base for the sample calculators: subclasses feed samples through record, callers read getValue,
 * and reset clears the shared counters. create maps a type code to a concrete calculator.
 */
package stats;

/**
 * Stats Calculator
 */
public abstract class StatsCalculator {

    protected int count;
    protected String tag;
    /**
     * Fixed at ten here; IntervalCalculator sizes its ring buffer from it.
     */
    protected int windowSize;
    protected int index;
    protected int cursor;
    protected boolean debug;
    protected float value;

    protected StatsCalculator() {
        tag = "StatsCalculator";
        windowSize = 10;
        debug = false;
    }

    /**
     * Codes 0 to 5 give average, min, max, frequency, running average and interval; any other code
     * returns null.
     */
    public static StatsCalculator create(int statsType) {
        if (statsType == 0) {
            return new AverageCalculator();
        } else if (statsType == 1) {
            return new MinCalculator();
        } else if (statsType == 2) {
            return new MaxCalculator();
        } else if (statsType == 3) {
            return new FrequencyCalculator();
        } else if (statsType == 4) {
            return new RunningAverageCalculator();
        } else {
            return statsType == 5 ? new IntervalCalculator() : null;
        }
    }

    public void reset() {
        count = 0;
        index = 0;
        cursor = 0;
        value = 0;
    }

    public abstract void record(long value);

    public float getValue() {
        return round(value);
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Rounds half up to two decimals: 1.234 becomes 1.23 and 1.236 becomes 1.24.
     */
    protected float round(float value) {
        return (float) (Math.floor(value * 100d + 0.5) / 100d);
    }
}
