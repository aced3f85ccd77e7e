/*
 * Measures records per second. record counts events and stamps the first one's time, and getValue
 * turns the count since the previous read into a rate and then clears it.
 */
package stats;

import android.os.SystemClock;

/**
 *
 * Frequency Calculator
 */
public class FrequencyCalculator extends StatsCalculator {

    private long startTime;
    private long lastTime;

    public FrequencyCalculator() {
        startTime = 0l;
        lastTime = 0l;
    }

    @Override
    public synchronized float getValue() {
        if (startTime == 0l || count == 0) {
            return 0;
        }

        long currentTime = SystemClock.elapsedRealtime();
        float f = 0f;

        // The first read measures from the first record, and only once at least 500 ms have
        // passed; if less time has passed it returns 0 but still clears the count and sets
        // lastTime. For example, 10 records over 2000 ms give 10 / 2000 * 1000 = 5.
        if (lastTime == 0) {
            if (currentTime - startTime >= 500l) {
                f = count * 1f / (currentTime - startTime) * 1000f;
            }
        } else if (currentTime != lastTime) {
            f = count * 1f / (currentTime - lastTime) * 1000f;
        }

        lastTime = currentTime;
        count = 0;
        return round(f);
    }

    @Override
    public synchronized void reset() {
        super.reset();
        startTime = 0l;
        lastTime = 0l;
    }

    @Override
    public synchronized void record(long value) {
        if (startTime == 0l) {
            startTime = SystemClock.elapsedRealtime();
        }
        count++;
    }
}
