/*
 * Measures how regularly frames arrive from the video source, using the same gap and stuck rules
 * as render stats. Unlike RenderStats, reset also clears maxInterval, and no first-frame time is
 * kept.
 */
package camera.stats;

import android.os.SystemClock;

import stats.StatsCalculator;

import java.util.concurrent.atomic.AtomicInteger;

import log.Logger;

public class VideoSourceStats {
    private boolean enabled;
    private StatsCalculator fpsStats;
    private long lastFrameTime;
    private long maxInterval;
    private AtomicInteger stuckCount = new AtomicInteger(0);

    public VideoSourceStats() {
        StatsCalculator create = StatsCalculator.create(3);
        this.fpsStats = create;
        this.enabled = false;
        create.setDebug(false);
        this.fpsStats.setTag("VideoSourceStats");
    }

    public void reset() {
        this.fpsStats.reset();
        this.stuckCount.set(0);
        this.lastFrameTime = 0L;
        this.maxInterval = 0L;
    }

    /**
     * Example: a gap of 180 ms is not stuck, but it still becomes maxInterval if it exceeds the
     * largest earlier gap. When lastFrameTime is 0 (new or just reset), no gap is measured.
     */
    public void onFrame() {
        this.fpsStats.record(SystemClock.elapsedRealtime());
        if (this.lastFrameTime > 0) {
            long elapsedRealtime = SystemClock.elapsedRealtime() - this.lastFrameTime;
            // A gap of 200 ms or more between frames counts as a stuck frame
            if (elapsedRealtime >= 200) {
                Logger.i("VideoSourceStats", "occur stuck:" + this.stuckCount.addAndGet(1));
            }
            if (elapsedRealtime > this.maxInterval) {
                this.maxInterval = elapsedRealtime;
            }
        }
        this.lastFrameTime = SystemClock.elapsedRealtime();
    }

    /**
     * Returns the integer count widened to float.
     */
    public float getStuckCount() {
        return this.stuckCount.get();
    }

    public float getFps() {
        return this.fpsStats.getValue();
    }

    public float getMaxInterval() {
        return this.maxInterval;
    }
}
