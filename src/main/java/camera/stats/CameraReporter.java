/*
 * Groups the statistics objects for one camera. The CameraStats is supplied from outside through
 * setStats. Face-detect, render and video-source stats are created with each reporter, and three
 * FrameRateStats exist only when the experiment flag is on. Only the stats and name accessors are
 * synchronized.
 */
package camera.stats;

import xmg.mobilebase.androidcamera.reporter.FrameRateStats;
import xmg.mobilebase.media_core_api.ExpShell;

public class CameraReporter {
    private FrameRateStats defaultReporter;
    private FrameRateStats primaryReporter;
    private FrameRateStats secondaryReporter;
    /**
     * Read once, when the class loads. Boolean.parseBoolean gives false for any value other than
     * "true" in any letter case, so a missing experiment falls back to the "false" default.
     */
    private static boolean useNewReporter = Boolean.parseBoolean(ExpShell.getInstance().getExpValueOrDefault("ab_camera_use_new_reporter_6180", "false"));
    private CameraStats stats = null;
    private int index = 0;
    private FaceDetectStats faceDetectStats = new FaceDetectStats();
    private RenderStats renderStats = new RenderStats();
    private VideoSourceStats videoSourceStats = new VideoSourceStats();
    private String name = null;
    private String label = null;

    public CameraReporter() {
        // When the flag is off, all three FrameRateStats stay null, so their getters return null
        // and callers must check.
        if (useNewReporter) {
            this.primaryReporter = new FrameRateStats(1);
            this.secondaryReporter = new FrameRateStats(2);
            this.defaultReporter = new FrameRateStats(0);
        }
    }

    public synchronized void setStats(CameraStats cameraStats) {
        this.stats = cameraStats;
    }

    public synchronized String getName() {
        return this.name;
    }

    public FrameRateStats getDefaultReporter() {
        return this.defaultReporter;
    }

    public FrameRateStats getPrimaryReporter() {
        return this.primaryReporter;
    }

    public FaceDetectStats getFaceDetectStats() {
        return this.faceDetectStats;
    }

    public FrameRateStats getSecondaryReporter() {
        return this.secondaryReporter;
    }

    public RenderStats getRenderStats() {
        return this.renderStats;
    }

    public VideoSourceStats getVideoSourceStats() {
        return this.videoSourceStats;
    }

    public synchronized CameraStats getStats() {
        return this.stats;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
