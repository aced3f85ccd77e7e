/*
 * Measures how smoothly frames are drawn. Each onFrame feeds the current time to an fps
 * calculator, measures the gap since the previous frame, counts gaps of 200 ms or more as stuck
 * and keeps the largest gap seen. It also records the time the first frame was drawn, once for the
 * life of the object.
 */
package camera.stats;

import android.os.SystemClock;

import stats.StatsCalculator;

import java.util.concurrent.atomic.AtomicInteger;

import log.Logger;

public class RenderStats {
    /**
     * 0 means no frame has been drawn yet; once set it is never changed.
     */
    private long firstFrameTime;
    private StatsCalculator fpsStats;
    private long lastFrameTime;
    private long maxInterval;
    private AtomicInteger stuckCount = new AtomicInteger(0);

    public RenderStats() {
        StatsCalculator create = StatsCalculator.create(3);
        this.fpsStats = create;
        create.setTag("RenderStats");
    }

    public void onFirstFrameDraw() {
        if (this.firstFrameTime == 0) {
            this.firstFrameTime = SystemClock.elapsedRealtime();
            Logger.i("RenderStats", "firstFrameDrawStartTime: " + this.firstFrameTime);
        }
    }

    /**
     * maxInterval and firstFrameTime survive a reset, so they cover the whole life of the object.
     */
    public void reset() {
        this.fpsStats.reset();
        this.stuckCount.set(0);
        this.lastFrameTime = 0L;
    }

    public float getStuckCount() {
        return this.stuckCount.get();
    }

    public float getFps() {
        return this.fpsStats.getValue();
    }

    /**
     * Example: with the last frame at 1000 ms and this one at 1250 ms, the gap is 250, so the
     * stuck count goes up by one and maxInterval becomes 250 if it was smaller. After construction
     * or reset, lastFrameTime is 0, so the first frame only sets the baseline.
     */
    public void onFrame() {
        this.fpsStats.record(SystemClock.elapsedRealtime());
        if (this.lastFrameTime > 0) {
            long elapsedRealtime = SystemClock.elapsedRealtime() - this.lastFrameTime;
            // A gap of 200 ms or more between frames counts as a stuck frame
            if (elapsedRealtime >= 200) {
                Logger.i("RenderStats", "occur stuck:" + this.stuckCount.addAndGet(1));
            }
            if (elapsedRealtime > this.maxInterval) {
                this.maxInterval = elapsedRealtime;
            }
        }
        this.lastFrameTime = SystemClock.elapsedRealtime();
        // Only the first call has any effect, since onFirstFrameDraw checks for a zero
        // firstFrameTime.
        onFirstFrameDraw();
    }

    public float getMaxInterval() {
        return this.maxInterval;
    }
}
