/*
 * Holds the shared state of one camera session: a camera thread with its handler, the preview
 * config, the stats objects and the reporters. Each open and close callback follows the same
 * steps. It logs, sends a node event to the listener if one is set, moves the CameraStats state,
 * and then sends an open/close event through the reporter. The reporter is given this same
 * CameraStats instance at construction, so the stats changed by these callbacks, setCameraId and
 * onRealPreviewFps belong to the object it was handed. The listener and cameraConfig start null
 * and are set later; while they are null, only the stats and reporter steps run.
 */
package camera2;

import android.content.Context;
import android.os.SystemClock;

import app.camera.PreviewConfig;
import app.codec.SafeParser;
import camera.CameraFpsCalculator;
import camera.CameraUtils;
import camera.stats.CameraReporter;
import camera.stats.CameraStats;
import egl.EglBase;
import log.Logger;
import render.texture.SurfaceTextureHelper;

import xmg.mobilebase.androidcamera.config.CameraInnerConfig;
import xmg.mobilebase.androidcamera.reporter.CameraEventReporter;
import xmg.mobilebase.androidcamera.reporter.PaphosReporter_10390;
import xmg.mobilebase.av_device_monitor.DeviceMonitor;
import xmg.mobilebase.media_core_api.ExpShell;
import xmg.mobilebase.media_core_api.FlowControlShell;
import xmg.mobilebase.threadpool.HandlerBuilder;
import xmg.mobilebase.threadpool.HandlerWrapper;
import xmg.mobilebase.threadpool.ThreadBiz;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class CameraContext {
    private CameraEventReporter listener;
    private CameraStats statsCollector;
    private final ReentrantLock lock;
    private CameraFpsCalculator statsHolder;
    private SurfaceTextureHelper thread;
    private PreviewConfig previewConfig;
    private HandlerWrapper handler;
    private PaphosReporter_10390 reporter;
    private DeviceMonitor deviceMonitor;
    private CameraInnerConfig innerConfig;
    private Context context;
    private int defaultFacing;
    private int sensorType;
    private CameraReporter cameraConfig;
    private Object tag;
    private HandlerWrapper quavefenHandler;
    private int closeWaitTime;
    private boolean closeWaitEnabled;
    private final Condition condition;

    public CameraContext(Context context, EglBase.Config eglConfig, DeviceMonitor deviceMonitor, PreviewConfig previewConfig, CameraInnerConfig innerConfig) {
        // The key's default string and the parser's fallback are both 1500, so a missing key gives
        // 1500 ms; the value and the flag on the next line are read only once, here.
        this.closeWaitTime = SafeParser.parseIntOrDefault(ExpShell.getInstance().getConfig("camera.close_wait_time_5780", String.valueOf(1500)), 1500);
        this.closeWaitEnabled = FlowControlShell.getInstance().isFlowControl("ab_camera_close_wait_time_5780", false);
        this.quavefenHandler = HandlerBuilder.ofMain(ThreadBiz.QUAVEFEN).create();
        // A fair lock hands itself to waiting threads in arrival order; the condition is bound to
        // it, so a thread must hold this lock to await or signal on it.
        this.lock = new ReentrantLock(true);
        this.condition = this.lock.newCondition();
        this.statsHolder = new CameraFpsCalculator();
        this.reporter = new PaphosReporter_10390();
        this.listener = null;
        this.statsCollector = new CameraStats();
        Logger.i("CameraContext", "new CameraContext");
        this.context = context;
        // This thread's handler is the one runOnCameraThread posts to, and isThreadReady reports
        // on the same thread.
        this.thread = SurfaceTextureHelper.create("CameraContextThread", eglConfig);
        this.handler = this.thread.getHandler();
        this.deviceMonitor = deviceMonitor;
        this.previewConfig = previewConfig;
        this.innerConfig = innerConfig;
        // defaultFacing and sensorType are filled from the display width and height that
        // CameraUtils reads from the context.
        this.defaultFacing = CameraUtils.getDisplayWidth(context);
        this.sensorType = CameraUtils.getDisplayHeight(context);
        // previewConfig is dereferenced here, so the constructor needs a non-null config.
        this.statsCollector.setResolution(this.previewConfig.getPreviewSize());
        this.statsCollector.setSampleCount(this.previewConfig.getDisplayMode());
        // The reporter gets the same stats instance that the callbacks below update.
        this.reporter.setCameraStats(this.statsCollector);
    }

    public void onRealPreviewFps(int fps) {
        Logger.i("CameraContext", "updateRealPreviewFps: " + fps);
        this.statsCollector.setFps(fps);
    }

    /**
     * Unlike the success path, this reports closeStop to the listener whether or not stats show
     * previewing, and stops its reporting.
     */
    public void onCloseFailed(int errorCode, int subError) {
        Logger.k("CameraContext", "onCloseFailed errorCode:%d errorSubCode:%d", new Object[]{errorCode, subError});
        if (this.listener != null) {
            this.listener.reportNodeEvent(new CameraEventReporter.NodeEvent("closeStop", errorCode, subError));
            this.listener.stopReporting();
        }

        // Both close paths make this same stats call, so stats move on in the same way whatever
        // the result.
        this.statsCollector.onPreviewStart();
        PaphosReporter_10390.OpenCloseEvent event = new PaphosReporter_10390.OpenCloseEvent("close_camera_end", errorCode, subError);
        // These fields are set only after setCameraConfig has been called; otherwise the event
        // keeps its default values.
        if (this.cameraConfig != null) {
            event.maxCaptureInterval = this.cameraConfig.getVideoSourceStats().getMaxInterval();
            event.captureStuck = this.cameraConfig.getVideoSourceStats().getStuckCount();
            event.maxRenderInterval = this.cameraConfig.getRenderStats().getMaxInterval();
            event.renderStuck = this.cameraConfig.getRenderStats().getStuckCount();
            event.maxDetectCost = this.cameraConfig.getFaceDetectStats().getMax();
            event.averageDetectCost = this.cameraConfig.getFaceDetectStats().getAverage();
        }

        this.reporter.reportOpenClose(event);
    }

    public void onCloseSuccess(int waitCamera, int waitAlgorithm, int total) {
        Logger.i("CameraContext", "onCloseSuccess");
        // The listener hears closeStop only while stats are not previewing; the stats and reporter
        // steps below run either way.
        if (this.listener != null && !this.statsCollector.isPreviewing()) {
            // The first value is the sum of the three waits; for example 100, 50 and 30 give 180.
            this.listener.reportNodeEvent(new CameraEventReporter.NodeEvent("closeStop", waitCamera + waitAlgorithm + total, waitCamera, waitAlgorithm, total));
            this.listener.stopReporting();
        }

        this.statsCollector.onPreviewStart();
        // A success event carries 0 for both the error code and the sub-code, followed by the
        // three wait values.
        PaphosReporter_10390.OpenCloseEvent event = new PaphosReporter_10390.OpenCloseEvent("close_camera_end", 0, 0, waitCamera, waitAlgorithm, total);
        if (this.cameraConfig != null) {
            event.maxCaptureInterval = this.cameraConfig.getVideoSourceStats().getMaxInterval();
            event.captureStuck = this.cameraConfig.getVideoSourceStats().getStuckCount();
            event.maxRenderInterval = this.cameraConfig.getRenderStats().getMaxInterval();
            event.renderStuck = this.cameraConfig.getRenderStats().getStuckCount();
            event.maxDetectCost = this.cameraConfig.getFaceDetectStats().getMax();
            event.averageDetectCost = this.cameraConfig.getFaceDetectStats().getAverage();
        }

        this.reporter.reportOpenClose(event);
    }

    public void onOpenFailed(int waitCamera, int errorCode, int errorSubCode) {
        Logger.k("CameraContext", "onOpenFailed errorCode:%d errorSubCode:%d", new Object[]{errorCode, errorSubCode});
        if (this.listener != null) {
            this.listener.reportNodeEvent(new CameraEventReporter.NodeEvent("openStop", errorCode, errorSubCode));
        }

        // A failed open passes waitCamera into the stats, but the listener gets only the error
        // codes.
        this.statsCollector.onPreviewReady(waitCamera);
        this.reporter.reportOpenClose(new PaphosReporter_10390.OpenCloseEvent("open_camera_end", errorCode, errorSubCode));
    }

    public void onOpenSuccess() {
        Logger.i("CameraContext", "onOpenSuccess");
        // The listener is told only while stats are not capturing. Cost is elapsedRealtime minus
        // the stats start time, cast to int; for example 10350 − 10000 gives 350.
        if (this.listener != null && !this.statsCollector.isCapturing()) {
            long currentTime = SystemClock.elapsedRealtime();
            long startTime = this.statsCollector.getStartTime();
            int cost = (int)(currentTime - startTime);
            this.listener.reportNodeEvent(new CameraEventReporter.NodeEvent("openStop", cost));
            this.listener.startReporting();
        }

        // This runs after the isCapturing check, so that check sees the state from before this
        // call.
        this.statsCollector.onCaptureStart();
        this.reporter.reportOpenClose(new PaphosReporter_10390.OpenCloseEvent("open_camera_end", 0, 0));
    }

    public void onStartClose() {
        Logger.i("CameraContext", "onStartClose");
        if (this.listener != null) {
            this.listener.reportNodeEvent(new CameraEventReporter.NodeEvent("closeStart"));
            this.listener.stopReporting();
        }

        // The listener stops reporting before the stats leave the capture state.
        this.statsCollector.onCaptureStop();
        this.reporter.reportOpenClose(new PaphosReporter_10390.OpenCloseEvent("close_camera_start"));
    }

    public void onStartOpen() {
        Logger.i("CameraContext", "onStartOpen");
        if (this.listener != null) {
            this.listener.reportNodeEvent(new CameraEventReporter.NodeEvent("openStart"));
        }

        // The stats start here, before the reporter's open_camera_start event.
        this.statsCollector.onStart();
        this.reporter.reportOpenClose(new PaphosReporter_10390.OpenCloseEvent("open_camera_start"));
    }

    /**
     * Returns false, and does not post, when the handler is null or the thread is not alive; the
     * caller must deal with a runnable that never runs.
     */
    public boolean runOnCameraThread(Runnable runnable) {
        if (this.handler != null && this.thread.isAlive()) {
            this.handler.post("runOnCameraThread", runnable);
            return true;
        } else {
            Logger.d("CameraContext", "runOnCameraThreadHandler fail");
            return false;
        }
    }

    /**
     * The same id goes into both the stats and the preview config's facing.
     */
    public void setCameraId(int id) {
        Logger.i("CameraContext", "setCameraId: " + id);
        this.statsCollector.setCameraId(id);
        this.previewConfig.setFacing(id);
    }

    public void setCameraConfig(CameraReporter cameraConfig) {
        this.cameraConfig = cameraConfig;
    }

    public void setListener(CameraEventReporter listener) {
        this.listener = listener;
    }

    public PreviewConfig getPreviewConfig() {
        return this.previewConfig;
    }

    public CameraFpsCalculator getStatsHolder() {
        return this.statsHolder;
    }

    public CameraStats getStatsCollector() {
        return this.statsCollector;
    }

    public HandlerWrapper getHandler() {
        return this.handler;
    }

    public CameraInnerConfig getInnerConfig() {
        return this.innerConfig;
    }

    public Object getTag() {
        return this.tag;
    }

    public Context getContext() {
        return this.context;
    }

    public DeviceMonitor getDeviceMonitor() {
        return this.deviceMonitor;
    }

    public int getSensorType() {
        return this.sensorType;
    }

    public int getDefaultFacing() {
        return this.defaultFacing;
    }

    public int getCloseWaitTime() {
        return this.closeWaitTime;
    }

    public HandlerWrapper getQuavefenHandler() {
        return this.quavefenHandler;
    }

    public SurfaceTextureHelper getThread() {
        return this.thread;
    }

    /**
     * The thread is null only if construction failed, so this mostly reflects isAlive.
     */
    public boolean isThreadReady() {
        return this.thread != null && this.thread.isAlive();
    }

    public boolean isCloseWaitEnabled() {
        return this.closeWaitEnabled;
    }

    public void reportFps(float renderFps, float drawRealtimeFps, float drawPeriodFps, float drawRealPeriodFps, float renderRealtimeFps, float renderPeriodFps, float renderRealPeriodFps, float masterTextureFps) {
        // The eight rates are passed on in the same order they were received.
        this.reporter.report_all_fps(renderFps, drawRealtimeFps, drawPeriodFps, drawRealPeriodFps, renderRealtimeFps, renderPeriodFps, renderRealPeriodFps, masterTextureFps);
    }

    public void reportPlaneType(int planeType, int cameraType) {
        this.reporter.report_plane_type(planeType, cameraType);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
