/*
 * Mutable record of one camera session's settings, sizes, counts and timings, filled by setters
 * and lifecycle callbacks. The callbacks move state among 0 (preview start or ready), 1 (onStart),
 * 2 (onCaptureStart) and 3 (onCaptureStop), and stamp times from SystemClock.elapsedRealtime.
 * Accessors take no lock; only paused, scale and firstFrameReceived are volatile.
 */
package camera.stats;

import android.os.SystemClock;

import java.util.concurrent.locks.ReentrantLock;

import app.camera2.CameraSize;
import log.Logger;
import xmg.mobilebase.media_core_api.AVCommonShell;
import xmg.mobilebase.media_core_api.ExpShell;

public class CameraStats {
    private volatile float scale = 1.0f;
    private int fps;
    private int height;
    private volatile boolean paused;
    private CameraSize previewResolution;
    private CameraSize videoResolution;
    private int width;
    private String sessionName;
    /**
     * Stays empty unless the constructor replaces it under the experiment flag.
     */
    private String sessionId = "";
    private String mode = "preview";
    private int cameraId = -1;
    private int cameraType = 0;
    private int zoom = 0;
    /**
     * Starts null, as do the preview resolution, video resolution and maxSize. captureResolution,
     * by contrast, starts as a non-null 0x0 size.
     */
    private CameraSize resolution = null;
    private CameraSize captureResolution = new CameraSize(0, 0);
    private int rotation = 0;
    private int frameCount = 0;
    private int sampleCount = 0;
    /**
     * 0 is both the initial value and the preview state, which is why isPreviewing also checks
     * previewTime.
     */
    private int state = 0;
    /**
     * Reset to -1 by start, stop and preview start. onCaptureStart sets 0 and onPreviewReady
     * stores the caller's code.
     */
    private int resultCode = -1;
    /**
     * Timestamps are milliseconds from elapsedRealtime; 0 means the event has not happened yet.
     */
    private long startTime = 0;
    private long stopTime = 0;
    private long previewTime = 0;
    private long readyTime = 0;
    private long lastFrameTime = 0;
    /**
     * Index of the opened device in the camera list (Camera.open takes it); -1 when none.
     */
    private int cameraIndex = -1;
    private int targetFps;
    private int previewFps;
    private int maxFps;
    /**
     * The first (largest) preview size the device offers.
     */
    private CameraSize maxSize;
    private int flashMode;
    private volatile boolean firstFrameReceived;
    private long firstFrameTime = 0;
    private ReentrantLock lock = new ReentrantLock(true);

    public CameraStats() {
        // The flag is read on each construction, unlike the static copy in CameraReporter. The id
        // is the shell's uuid, an underscore and the wall-clock milliseconds.
        if (Boolean.parseBoolean(ExpShell.getInstance().getExpValueOrDefault("ab_camera_use_new_reporter_6180", "false"))) {
            this.sessionId = AVCommonShell.getInstance().getUuid() + "_" + System.currentTimeMillis();
        }
    }

    public void setCameraType(int cameraType) {
        Logger.i("XCameraStats", "setCameraType: " + cameraType);
        this.cameraType = cameraType;
    }

    /**
     * Clears paused and resets resultCode. readyTime and previewTime are kept.
     */
    public void onCaptureStop() {
        this.stopTime = SystemClock.elapsedRealtime();
        this.paused = false;
        this.state = 3;
        this.resultCode = -1;
    }

    /**
     * state 1 makes isPreviewing and isCapturing both false until a preview or capture callback
     * runs.
     */
    public void onStart() {
        this.startTime = SystemClock.elapsedRealtime();
        this.paused = false;
        this.state = 1;
        this.resultCode = -1;
    }

    /**
     * Resets frameCount but leaves paused untouched.
     */
    public void onPreviewStart() {
        this.previewTime = SystemClock.elapsedRealtime();
        this.state = 0;
        this.frameCount = 0;
        this.resultCode = -1;
    }

    /**
     * Also resets frameCount and returns state to 0. It shares readyTime with onCaptureStart, so
     * whichever ran last wins.
     */
    public void onPreviewReady(int resultCode) {
        this.resultCode = resultCode;
        this.readyTime = SystemClock.elapsedRealtime();
        this.frameCount = 0;
        this.state = 0;
    }

    /**
     * Forces resultCode to 0 whatever onPreviewReady stored, and overwrites readyTime.
     */
    public void onCaptureStart() {
        this.resultCode = 0;
        this.readyTime = SystemClock.elapsedRealtime();
        this.state = 2;
    }

    public void setCameraId(int cameraId) {
        Logger.i("XCameraStats", "setCameraId: " + cameraId);
        this.cameraId = cameraId;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setResolution(CameraSize cameraSize) {
        this.resolution = cameraSize;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setCaptureResolution(CameraSize cameraSize) {
        this.captureResolution = cameraSize;
    }

    public void setVideoResolution(CameraSize cameraSize) {
        this.videoResolution = cameraSize;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public void setPreviewResolution(CameraSize cameraSize) {
        this.previewResolution = cameraSize;
    }

    public String getSessionName() {
        return this.sessionName;
    }

    public int getSampleCount() {
        return this.sampleCount;
    }

    public int getCameraId() {
        return this.cameraId;
    }

    public String getMode() {
        return this.mode;
    }

    public int getRotation() {
        return this.rotation;
    }

    public int getState() {
        return this.state;
    }

    public int getCameraType() {
        return this.cameraType;
    }

    public int getFrameCount() {
        return this.frameCount;
    }

    public int getHeight() {
        return this.height;
    }

    public CameraSize getResolution() {
        return this.resolution;
    }

    public CameraSize getCaptureResolution() {
        return this.captureResolution;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public CameraSize getVideoResolution() {
        return this.videoResolution;
    }

    public CameraSize getPreviewResolution() {
        return this.previewResolution;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * Worked cases. A new object has state 0 and previewTime 0, so this is false. After
     * onPreviewStart it is true, and after onCaptureStart (state 2) it is false. previewTime is
     * never cleared, so a later onPreviewReady makes it true again.
     */
    public boolean isPreviewing() {
        return this.state == 0 && this.previewTime > 0;
    }

    public boolean isCapturing() {
        return this.state == 2;
    }

    public boolean isPaused() {
        return this.paused;
    }

    /**
     * Updates only the timestamp; frameCount changes solely through setFrameCount and the resets.
     */
    public void onFrame() {
        this.lastFrameTime = SystemClock.elapsedRealtime();
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setCameraIndex(int cameraIndex) {
        this.cameraIndex = cameraIndex;
    }

    public int getCameraIndex() {
        return this.cameraIndex;
    }

    /**
     * The frame rate asked for.
     */
    public void setTargetFps(int targetFps) {
        this.targetFps = targetFps;
    }

    /**
     * The frame rate the preview was set to.
     */
    public void setPreviewFps(int previewFps) {
        this.previewFps = previewFps;
    }

    public void setMaxFps(int maxFps) {
        this.maxFps = maxFps;
    }

    public void setMaxSize(CameraSize maxSize) {
        this.maxSize = maxSize;
    }

    public CameraSize getMaxSize() {
        return this.maxSize;
    }

    public void setFlashMode(int flashMode) {
        this.flashMode = flashMode;
    }

    public boolean isFirstFrameReceived() {
        return this.firstFrameReceived;
    }

    /**
     * Independent of markFirstFrame: neither sets the other, so callers update both.
     */
    public void setFirstFrameReceived(boolean firstFrameReceived) {
        this.firstFrameReceived = firstFrameReceived;
    }

    /**
     * Records when the first frame of this open arrived.
     */
    public void markFirstFrame() {
        this.firstFrameTime = SystemClock.elapsedRealtime();
    }

    /**
     * The real preview frame rate last measured (CameraContext.onRealPreviewFps).
     */
    public int getCaptureFps() {
        // Returns the field written by setFps; there is no separate getFps.
        return this.fps;
    }
}
