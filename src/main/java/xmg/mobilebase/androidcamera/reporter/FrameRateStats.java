/*
 * Times each frame from beginFrame to endFrame and sorts the elapsed milliseconds into five
 * buckets whose lower bounds come from the capture or render-detect config. It also counts frames
 * for an fps figure over the time since the last report. snapshot closes any open frame, then
 * returns "fps", per-bucket "counts" and summed "durations" and zeroes them all. Every public
 * method is synchronized, so frame calls and reads can come from different threads.
 */
package xmg.mobilebase.androidcamera.reporter;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import app.camera.CameraConfigLoader;
import xmg.mobilebase.androidcamera.config.CameraInnerConfig;
import xmg.mobilebase.media_core_api.AVCommonShell;

public class FrameRateStats {
    private int[] counts = {0, 0, 0, 0, 0};
    /**
     * Bucket lower bounds in ms, which must ascend for the downward scan in binElapsed to work;
     * index 0 takes anything above 0 and the constructor replaces 1 to 4.
     */
    private int[] thresholds = {0, 40, 70, 100, 200};
    private float[] durations = {0, 0, 0, 0, 0};
    private float frameCount = 0;
    private long lastReportTime = 0;
    private long frameStartTime = 0;

    public FrameRateStats(int type) {
        CameraInnerConfig config = CameraConfigLoader.load(AVCommonShell.getInstance().getContext());
        if (type == 0) {
            thresholds[1] = config.getCaptureLaThresh();
            thresholds[2] = config.getCaptureLbThresh();
            thresholds[3] = config.getCaptureLcThresh();
            thresholds[4] = config.getCaptureLdThresh();
        } else {
            thresholds[1] = config.getRenderDetectLaThresh();
            thresholds[2] = config.getRenderDetectLbThresh();
            thresholds[3] = config.getRenderDetectLcThresh();
            thresholds[4] = config.getRenderDetectLdThresh();
        }
    }

    private void binElapsed() {
        if (frameStartTime > 0) {
            long elapse = SystemClock.elapsedRealtime() - frameStartTime;
            // Scans from the highest bound down and stops at the first bound exceeded; with the
            // defaults, 85 ms passes 70 but not 100 and lands in bucket 2, while 0 ms hits no
            // bucket yet still counts toward frameCount.
            for (int i = 4; i >= 0; i--) {
                if (elapse > thresholds[i]) {
                    counts[i]++ ;
                    durations[i] += elapse;
                    break;
                }
            }
            frameCount++;
        }
        // Clearing the start means a second endFrame without a new beginFrame records nothing.
        frameStartTime = 0;
    }

    private HashMap<String, ArrayList<Float>> buildStats() {
        HashMap<String, ArrayList<Float>> stats = new HashMap<>();
        ArrayList<Float> countsList = new ArrayList<>();
        ArrayList<Float> durationsList = new ArrayList<>();
        float fps;
        long now = SystemClock.elapsedRealtime();
        if (lastReportTime > 0) {
            // Frames per second over the interval, for example 30 frames in 1500 ms gives 20.
            fps = frameCount * 1000 / (now - lastReportTime);
        } else {
            fps = 0;
        }

        frameCount = 0;
        lastReportTime = now;
        for (int i = 0; i < 5; i++) {
            countsList.add((float) counts[i]);
            durationsList.add(durations[i]);
            counts[i] = 0;
            durations[i] = 0;
        }
        stats.put("fps", new ArrayList<>(Arrays.asList(fps)));
        stats.put("counts", countsList);
        stats.put("durations", durationsList);
        return stats;
    }

    public synchronized void beginFrame() {
        frameStartTime = SystemClock.elapsedRealtime();
        // The first fps interval starts at the first frame rather than at construction.
        if (lastReportTime == 0) {
            lastReportTime = frameStartTime;
        }
    }

    public synchronized void endFrame() {
        binElapsed();
    }

    public synchronized HashMap<String, ArrayList<Float>> snapshot() {
        binElapsed();
        return buildStats();
    }

    public synchronized void reset() {
        frameCount = 0;
        lastReportTime = 0;
        frameStartTime = 0;
        for (int i = 0; i < 5; ++i) {
            counts[i] = 0;
            durations[i] = 0;
        }
    }

    /**
     * Resets the counters just as snapshot does, but leaves an open frame running.
     */
    public synchronized HashMap<String, ArrayList<Float>> peekStats() {
        return buildStats();
    }

}
