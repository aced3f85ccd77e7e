/*
 * Tracks face detection timing through five StatsCalculator instances, one each for fps, cost,
 * max, min and average, each tagged for its log output. reset clears every calculator except fps,
 * which is cleared only by resetFps, so frame rate and cost can be restarted separately.
 */
package camera.stats;

import stats.StatsCalculator;
import stats.Timer;

public class FaceDetectStats {
    private StatsCalculator averageStats;
    private StatsCalculator costStats;
    private StatsCalculator fpsStats;
    /**
     * A timer kept beside the calculators; none of the methods shown read it.
     */
    private Timer timer = new Timer();
    private StatsCalculator maxStats = null;
    private StatsCalculator minStats = null;
    private boolean enabled = false;

    public FaceDetectStats() {
        StatsCalculator fps = StatsCalculator.create(3);
        this.fpsStats = fps;
        // enabled is still false here, since field initialisers run before the constructor body,
        // so debug is off for all five calculators.
        fps.setDebug(this.enabled);
        this.fpsStats.setTag("FaceDetectStats_fps");
        StatsCalculator cost = StatsCalculator.create(0);
        this.costStats = cost;
        cost.setDebug(this.enabled);
        this.costStats.setTag("FaceDetectStats_cost");
        StatsCalculator max = StatsCalculator.create(2);
        this.maxStats = max;
        max.setDebug(this.enabled);
        this.maxStats.setTag("FaceDetectStats_max");
        StatsCalculator min = StatsCalculator.create(1);
        this.minStats = min;
        min.setDebug(this.enabled);
        this.minStats.setTag("FaceDetectStats_min");
        StatsCalculator average = StatsCalculator.create(4);
        this.averageStats = average;
        average.setDebug(this.enabled);
        this.averageStats.setTag("FaceDetectStats_average");
    }

    public void resetFps() {
        this.fpsStats.reset();
    }

    public float getAverage() {
        return this.averageStats.getValue();
    }

    public float getCost() {
        return this.costStats.getValue();
    }

    public float getMax() {
        return this.maxStats.getValue();
    }

    /**
     * fpsStats is left untouched here; call resetFps to clear it.
     */
    public void reset() {
        this.costStats.reset();
        this.maxStats.reset();
        this.minStats.reset();
        this.averageStats.reset();
    }
}
