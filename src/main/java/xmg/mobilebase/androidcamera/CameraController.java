/*
 * Wraps one camera implementation, Camera1 or Camera2, behind a single controller. The constructor
 * picks the implementation from the preview and inner configs, and the public methods forward
 * open, close, picture, flash and fps calls to it. A single CameraEventListener receives every
 * implementation event. It updates the CameraContext stats, relays each event to the listener
 * registered through a setter, and after a failed open switches implementation at most once per
 * openCamera call. Frames go to the media frame listener under a lock and also drive an fps report
 * every 3000 ms, so listeners should be set before openCamera.
 */
package xmg.mobilebase.androidcamera;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.camera.CameraConfigLoader;
import app.camera.PreviewConfig;

import camera.callback.BufferCallback;
import callback.CameraCloseListener;
import camera.callback.CameraStopListener;
import camera.callback.ErrorCallback;
import camera.callback.FormatCallback;
import camera.callback.FrameCallback;
import camera.callback.FrameListener;

import camera.frame.Frame;

import camera.stats.CameraReporter;
import camera.stats.CameraStats;

import camera2.BaseCameraImpl;
import camera2.Camera1Impl;
import camera2.Camera2Impl;
import camera2.CameraContext;
import camera2.CameraEventListener;

import gl.GlEnvironment;

import log.Logger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import xmg.mobilebase.androidcamera.config.CameraInnerConfig;
import xmg.mobilebase.androidcamera.reporter.CameraEventReporter;
import xmg.mobilebase.media_core_api.FlowControlShell;

public class CameraController {
    private FrameListener mediaFrameListener;
    private FormatCallback previewListener;
    private ErrorCallback focusStateListener;
    private CameraCloseListener closeListener;
    private FrameCallback openListener;
    private CameraStopListener closeFinishListener;
    private Context context;
    private CameraContext cameraContext;
    private CameraInnerConfig cameraInnerConfig;
    private BaseCameraImpl cameraImpl;
    /**
     * Built in the constructor with the preview config's auto-start flag and
     * deviceMonitorListener; setBusinessId also passes its id here.
     */
    protected xmg.mobilebase.av_device_monitor.DeviceMonitor deviceMonitor;
    /**
     * Both flow-control flags are read once, when the instance is created; the first matters only
     * together with isPadHorizonModel, the second gates the error retry in onCameraError.
     */
    protected boolean enablePadHorizonCompat = FlowControlShell.getInstance().isFlowControl("ab_enable_pad_horizon_compat_5780", true);
    protected boolean retryCamera2StateError = FlowControlShell.getInstance().isFlowControl("ab_retry_camera2_state_error_6190", false);
    protected boolean isPadHorizonModel = false;  // 是否是大屏横向模式
    /**
     * Zero means no baseline yet: resetStats sets it to zero, and the next frame stores the
     * current elapsed time instead of reporting.
     */
    private long lastReportTime;
    /**
     * Set by setReportConfig; while it is null, onFrameData skips reporter calls and reportStats
     * returns at once.
     */
    private CameraReporter reportConfig;

    // 是否已经切换过一次cameraImpl
    private AtomicBoolean hasSwitchedCameraImpl = new AtomicBoolean(false);
    // 是否开启重试
    private AtomicBoolean isRetryingOpen = new AtomicBoolean(false);

    /**
     * Set to 0 by openCamera and to 2 by both close methods.
     */
    private AtomicInteger cameraState = new AtomicInteger(0);
    /**
     * Fair lock guarding writes to mediaFrameListener and the call into it from onFrameData, so a
     * setter waits until an in-flight onFrame returns.
     */
    private ReentrantLock stateLock = new ReentrantLock(true);

    /**
     * As a field initializer it exists before the constructor body runs, so it can be handed to
     * the DeviceMonitor there.
     */
    private final xmg.mobilebase.av_device_monitor.DeviceMonitorListener deviceMonitorListener = new XCameraHolder(this);

    /**
     * The same listener is passed to every implementation, including ones created by
     * switchToCamera1 or switchToCamera2, so events reach these handlers whichever implementation
     * is active.
     */
    private CameraEventListener cameraCallback = new CameraEventListener() {
        @Override
        public void onPreviewSizeUpdated(final int width, final int height, final int previewRotation) {
            Logger.infoFormat("XCameraExt", "onPreviewSizeUpdated width:%d height:%d orientation:%d", width, height, previewRotation);
            if (previewListener != null) {
                previewListener.onPreviewSizeUpdated(width, height, previewRotation);
            }
        }

        @Override
        public void onCloseFinish(int errorCode, int errorSubCode, long waitCamera, long waitAlgorithm, long total) {
            if (errorCode == 0) {
                Logger.i("XCameraExt", "onCloseFinish success");
                // Durations arrive as long and are narrowed to int for the stats collector.
                cameraContext.onCloseSuccess((int) waitCamera, (int) waitAlgorithm, (int) total);
            } else {
                Logger.i("XCameraExt", "onCloseFinish fail errorCode:" + errorCode + " errorSubCode:" + errorSubCode);
                cameraContext.onCloseFailed(errorCode, errorSubCode);
            }
            // Listener calls are posted to the quavefen handler, so they run on that handler's thread
            // after the stats update above.
            cameraContext.getQuavefenHandler().post("XCameraExtonCloseFinish", this::notifyCameraClosed);
        }

        private void notifyCameraClosed() {
            Logger.i("XCameraExt", "mExternCloseListener.onCameraClosed()");
            if (closeListener != null) {
                closeListener.onCameraClosed();
            }
            if (closeFinishListener != null) {
                closeFinishListener.onStop();
            }
        }

        @Override
        public void onOpenFinish(final int errorCode, int reportErrorCode, int reportErrorSubCode) {
            // Zero is success; any other code takes the fallback path below.
            if (errorCode == 0) {
                Logger.i("XCameraExt", "onOpenFinish success");
                // Clearing the flag after a successful open lets a later Camera2 error start one
                // more retry.
                isRetryingOpen.set(false);
                cameraContext.onOpenSuccess();
                cameraContext.getQuavefenHandler().post("XCameraExtonOpenFinish", new Runnable() {
                    @Override
                    public void run() {
                        if (openListener != null) {
                            Logger.i("XCameraExt", "mExternOpenListener.onCameraOpened()");
                            openListener.onCameraOpened();
                        }
                    }
                });
            } else {
                Logger.i("XCameraExt", "onOpenFinish error: " + errorCode + " reportErrorCode:" + reportErrorCode + " reportErrorSubCode:" + reportErrorSubCode);
                cameraContext.onOpenFailed(errorCode, reportErrorCode, reportErrorSubCode);

                // Camera2 to Camera1 is tried first; only a non-Camera2 implementation can go on
                // to Camera2, and each switch sets hasSwitchedCameraImpl, so one openCamera call
                // gets at most one switch.
                if (switchToCamera1()) {
                    // The new implementation reopens with the context tag; its outcome arrives
                    // again through onOpenFinish, where a second failure reports the error because
                    // no switch remains.
                    cameraImpl.openCamera(cameraContext.getTag());
                } else if (switchToCamera2()) {
                    cameraImpl.openCamera(cameraContext.getTag());
                } else {
                    Logger.i("XCameraExt", "can not switch camera");
                    // With no switch possible, the original errorCode goes to the open listener on
                    // the handler thread.
                    cameraContext.getQuavefenHandler().post("XCameraExtonOpenFinish", new Runnable() {
                        @Override
                        public void run() {
                            if (openListener != null) {
                                Logger.i("XCameraExt", "mExternOpenListener.onCameraOpenError()");
                                openListener.onError(errorCode);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onCameraError(int cameraType, int errorCode, int errorSubCode) {
            Logger.warn("XCameraExt", "onCameraError cameraType:" + cameraType + " errorCode:" + errorCode + " errorSubCode:" + errorSubCode);
            if (retryCamera2StateError) {
                // Retry applies only when the stats state is 2, the failing implementation is type
                // 2, and the error code is 8 or 9.
                if (cameraContext.getStatsCollector().getState() == 2 && cameraType == 2 && (errorCode == 8 || errorCode == 9)) {
                    Logger.i("XCameraExt", "onCameraError now close camera");
                    // The close runs on every matching error, but the reopen below runs only if no
                    // retry is already pending.
                    cameraImpl.closeCameraWhenError();
                    // getAndSet makes the check and the claim one atomic step, so concurrent
                    // errors start only one reopen until onOpenFinish succeeds.
                    if (!isRetryingOpen.getAndSet(true)) {
                        Logger.i("XCameraExt", "onCameraError now retry open camera");
                        isRetryingOpen.set(true);
                        cameraImpl.openCamera(cameraContext.getTag());
                    }
                }
            }
        }

        @Override
        public void onStartClose() {
            Logger.i("XCameraExt", "onStartClose");
            cameraContext.onStartClose();
        }

        @Override
        public void onStartOpen() {
            Logger.i("XCameraExt", "onStartOpen");
            cameraContext.onStartOpen();
            // Resetting here restarts the per-session counters and the reporting baseline each
            // time an open begins.
            resetStats();
        }

        @Override
        public void onPreviewFpsUpdated(int fps) {
            Logger.i("XCameraExt", "onPreviewFpsUpdated: " + fps);
            if (previewListener != null) {
                previewListener.onPreviewFpsUpdated(fps);
            }
        }

        @Override
        public void onFocusStateChanged(int focusState) {
            if (focusStateListener != null) {
                focusStateListener.onFocusStateChanged(focusState);
            }
        }

        @Override
        public void onFrameData(Frame frame) {
            // 加锁，避免回调期间监听器被替换
            if (mediaFrameListener != null) {
                // The outer null check avoids taking the lock when no listener is set; the inner
                // check is needed because the setter may have cleared the listener while this
                // thread waited for the lock.
                stateLock.lock();
                if (mediaFrameListener != null) {
                    mediaFrameListener.onFrame(frame);
                }
                stateLock.unlock();
            }

            // Calling beginFrame and endFrame back to back records one frame on the default
            // reporter for each camera frame.
            if (reportConfig != null && reportConfig.getDefaultReporter() != null) {
                reportConfig.getDefaultReporter().beginFrame();
                reportConfig.getDefaultReporter().endFrame();
            }
            // Runs on every frame, but reportStats throttles the actual report.
            reportStats();
        }
    };

    private CameraController(@NonNull Context context, PreviewConfig previewConfig, GlEnvironment.EnvironmentConfig config) {
        // A supplied activity is dropped from the config and pad mode stays false, so
        // createCameraImpl's pad branch is not taken from here.
        if (previewConfig.getActivity() != null) {
            isPadHorizonModel = false;
            previewConfig.setActivity(null);
            Logger.i("XCameraExt", "isPadPadHorizonModel: " + isPadHorizonModel);
        }
        Logger.i("XCameraExt", "XCamera isPadPadHorizonModel:" + isPadHorizonModel + " retryCamera2StateError:" + retryCamera2StateError);
        // The application context is kept, not the caller's context.
        this.context = context.getApplicationContext();
        deviceMonitor = new xmg.mobilebase.av_device_monitor.DeviceMonitor(previewConfig.isAutoStart(), "XCameraExt", deviceMonitorListener);
        // Order matters: the inner config must be loaded before the CameraContext that takes it,
        // and createCameraImpl reads both cameraContext and cameraInnerConfig.
        cameraInnerConfig = CameraConfigLoader.load(this.context);
        cameraContext = new CameraContext(this.context, config, deviceMonitor, previewConfig, cameraInnerConfig);
        cameraImpl = createCameraImpl();
        // The stats camera type is set to 1 or 2 to match the chosen class; the switch methods
        // later update it the same way.
        if (cameraImpl instanceof Camera1Impl) {
            Logger.i("XCameraExt", "XCamera new Camera1Impl isEnableDeviceMonitor:" + cameraContext.getPreviewConfig().isAutoStart());
            cameraContext.getStatsCollector().setCameraType(1);
        }

        if (cameraImpl instanceof Camera2Impl) {
            Logger.i("XCameraExt", "XCamera new Camera2Impl isEnableDeviceMonitor:" + cameraContext.getPreviewConfig().isAutoStart());
            cameraContext.getStatsCollector().setCameraType(2);
        }
    }


    /**
     * Switches only away from Camera2, only once per openCamera call, and only while the stats
     * state is 0; on success the caller must reopen with the new implementation.
     */
    private boolean switchToCamera1() {
        // 采用camera2，但是没有切换过，且处于默认状态
        if (cameraImpl instanceof Camera2Impl && !hasSwitchedCameraImpl.get() && cameraContext.getStatsCollector().getState() == 0) {
            Logger.warn("XCameraExt", "switchToCamera1 success ");
            hasSwitchedCameraImpl.set(true);
            cameraImpl = new Camera1Impl(cameraContext, cameraCallback);
            cameraContext.getStatsCollector().setCameraType(1);
            return true;
        }
        Logger.warn("XCameraExt", "switchToCamera1 fail ");
        return false;
    }

    /**
     * Requires a non-Camera2 implementation, no earlier switch, stats state 0, no pad mode, inner
     * API type not 1, and Android O (API 26) or later; for example, on SDK 25 it always fails.
     */
    private boolean switchToCamera2() {
        if (!(cameraImpl instanceof Camera2Impl) && !hasSwitchedCameraImpl.get() && cameraContext.getStatsCollector().getState() == 0 && !isPadHorizonModel && cameraInnerConfig.getCameraApiType() != 1 &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Logger.warn("XCameraExt", "switchToCamera2 success ");
            hasSwitchedCameraImpl.set(true);
            cameraImpl = new Camera2Impl(cameraContext, cameraCallback);
            cameraContext.getStatsCollector().setCameraType(2);
            return true;
        }
        Logger.warn("XCameraExt", "switchToCamera2 fail mHasSwitchCameraImpl:" + hasSwitchedCameraImpl.get() + " VolantisConfig:" + cameraInnerConfig.getCameraApiType());
        return false;
    }

    /**
     * Checked in order: pad compat, camera version 1 (Camera1), camera version 2 (Camera2), then the
     * inner config. With API type 2 and fallback version 28, SDK 27 gets Camera1 and SDK 28 gets
     * Camera2. The default fallback of 0 always gives Camera2. Any API type other than 2 gives
     * Camera1.
     */
    private BaseCameraImpl createCameraImpl() {
        // The pad branch needs both pad mode and the compat flag; otherwise the preview config's
        // camera version decides.
        if (isPadHorizonModel && enablePadHorizonCompat) {
            Logger.i("XCameraExt", "isPadPadHorizonModel so force to camera1");
            return new Camera1Impl(cameraContext, cameraCallback);
        } else if (getCameraConfig().getCameraVersion() == 1) {
            Logger.i("XCameraExt", "FORCE_USE_CAMERA1");
            return new Camera1Impl(cameraContext, cameraCallback);
        } else if (getCameraConfig().getCameraVersion() == 2) {
            Logger.i("XCameraExt", "FORCE_USE_CAMERA2");
            return new Camera2Impl(cameraContext, cameraCallback);
        } else {
            Logger.i("XCameraExt", "SDK_SELECT_MATCHEST_CAMERA_API");
            final int apiVersion = cameraInnerConfig.getCameraApiType();
            if (apiVersion == 2) {
                final int legacySdkVersion = cameraInnerConfig.getCameraApiFallbackSdkVersion();
                if (Build.VERSION.SDK_INT < legacySdkVersion) {
                    return new Camera1Impl(cameraContext, cameraCallback);
                } else {
                    return new Camera2Impl(cameraContext, cameraCallback);
                }
            } else {
                return new Camera1Impl(cameraContext, cameraCallback);
            }
        }
    }

    /**
     * First frame after a reset only sets the baseline; with a baseline of 10000 ms, a frame at
     * 12999 ms is skipped and one at 13000 ms reports and moves the baseline to 13000.
     */
    private void reportStats() {
        if (reportConfig == null) {
            return;
        }

        if (lastReportTime == 0) {
            lastReportTime = SystemClock.elapsedRealtime();
            return;
        }

        // elapsedRealtime is monotonic, so wall-clock changes cannot shorten or stretch the 3000
        // ms interval.
        long curTimeMillis = SystemClock.elapsedRealtime();
        if (curTimeMillis - lastReportTime >= 3000) {
            lastReportTime = curTimeMillis;
            // Values are taken from the video-source, face-detect and render stats at the moment
            // of reporting and sent through the context.
            cameraContext.reportFps(reportConfig.getVideoSourceStats().getFps(), reportConfig.getFaceDetectStats().getAverage(), reportConfig.getVideoSourceStats().getStuckCount(),
                reportConfig.getVideoSourceStats().getMaxInterval(), reportConfig.getFaceDetectStats().getCost(), reportConfig.getFaceDetectStats().getMax(), reportConfig.getRenderStats().getFps(), reportConfig.getRenderStats().getStuckCount());
        }
    }

    private void resetStats() {
        // The baseline is cleared before the null check, so it resets even when no report config
        // is set.
        lastReportTime = 0;
        if (reportConfig == null) {
            return;
        }
        reportConfig.getFaceDetectStats().reset();
        reportConfig.getVideoSourceStats().reset();
        reportConfig.getRenderStats().reset();

        // The three reporters are optional and each one is reset only if present.
        if (reportConfig.getPrimaryReporter() != null) {
            reportConfig.getPrimaryReporter().reset();
        }
        if (reportConfig.getDefaultReporter() != null) {
            reportConfig.getDefaultReporter().reset();
        }
        if (reportConfig.getSecondaryReporter() != null) {
            reportConfig.getSecondaryReporter().reset();
        }
    }

    /**
     * The same id names the device monitor's business and the stats session.
     */
    public void setBusinessId(String cameraId) {
        Logger.i("XCameraExt", "setBusinessId: " + cameraId);
        deviceMonitor.setBusinessId(cameraId);
        cameraContext.getStatsCollector().setSessionName(cameraId);
    }

    /**
     * Taking the lock means this call blocks until any onFrame running in onFrameData has
     * returned; after that, frames go to the new listener.
     */
    public void setMediaFrameListener(FrameListener frameListener) {
        Logger.i("XCameraExt", "setMediaFrameListener:" + frameListener);
        stateLock.lock();
        mediaFrameListener = frameListener;
        stateLock.unlock();
    }

    /**
     * Kept locally for per-frame counting and reporting, and also handed to the context.
     */
    public void setReportConfig(CameraReporter reportConfig) {
        this.reportConfig = reportConfig;
        cameraContext.setCameraConfig(reportConfig);
    }

    /**
     * When the implementation refuses the request, onError runs synchronously on the caller's
     * thread; otherwise the result comes later through the callback.
     */
    public void takePicture(@NonNull final BufferCallback takePictureCallback) {
        Logger.i("XCameraExt", "takePicture");
        if (!cameraImpl.takePicture(takePictureCallback)) {
            Logger.d("XCameraExt", "takePicture error no thread");
            takePictureCallback.onError();
        }

    }

    /**
     * Forwarded as is; the applied rate comes back through onPreviewFpsUpdated.
     */
    public void updatePreviewFps(final int previewRate) {
        Logger.i("XCameraExt", "updatePreviewFps fps = " + previewRate);
        cameraImpl.updatePreviewFps(previewRate);
    }

    /**
     * Unlike closeCameraWithListener, no close listener is attached; closeFinishListener is still
     * told when onCloseFinish arrives.
     */
    public void closeCamera() {
        Logger.i("XCameraExt", "closeCamera");
        cameraState.set(2);
        // Clearing it means a listener set by an earlier closeCameraWithListener is not called for
        // this close.
        closeListener = null;
        if (!cameraImpl.closeCamera()) {
            Logger.d("XCameraExt", "closeCamera fail no thread");
            CameraCloseListener listener = closeListener;
            if (listener != null) {
                listener.onCameraClosed();
            }
        }
    }


    /**
     * Replaces any earlier close listener. It is told through onCloseFinish once the close
     * finishes, or at once on this thread if the implementation refuses to close.
     */
    public void closeCameraWithListener(final CameraCloseListener cameraCloseListener) {
        Logger.i("XCameraExt", "closeCamera cameraCloseListener = " + cameraCloseListener);
        cameraState.set(2);
        closeListener = cameraCloseListener;
        if (!cameraImpl.closeCamera()) {
            Logger.d("XCameraExt", "closeCamera fail no thread");
            CameraCloseListener listener = closeListener;
            if (listener != null) {
                listener.onCameraClosed();
            }
        }
    }

    /**
     * The throwable only records the caller's stack in the log.
     */
    public void dispose() {
        Logger.infoWithThrowable("XCameraExt", "dispose stack trace is ", new Throwable());
        // An open camera is closed before the implementation is disposed.
        if (isCameraReady()) {
            closeCamera();
        }
        cameraImpl.dispose();
    }

    /**
     * The listener is stored before the open is started, so the onOpenFinish callback finds it.
     */
    public void openCamera(final FrameCallback cameraOpenListener) {
        Logger.i("XCameraExt", "openCamera cameraOpenListener = " + cameraOpenListener);
        // Resetting the switch flag gives each openCamera call its own single fallback between
        // Camera1 and Camera2.
        hasSwitchedCameraImpl.set(false);
        cameraState.set(0);
        openListener = cameraOpenListener;
        // A refused open calls onError(8) synchronously on this thread; accepted opens report
        // through onOpenFinish on the handler thread.
        if (!cameraImpl.openCamera(null)) {
            Logger.d("XCameraExt", "openCamera fail no thread");
            FrameCallback listener = openListener;
            if (listener != null) {
                listener.onError(8);
            }
        }
    }

    /**
     * Passes no GL environment config to the CameraContext.
     */
    public static CameraController create(@NonNull Context context, PreviewConfig cameraConfig) {
        return new CameraController(context, cameraConfig, null);
    }

    /**
     * Called after the close listener for every close result, successful or not, on the handler
     * thread.
     */
    public void setCloseFinishListener(CameraStopListener cameraStopListener) {
        closeFinishListener = cameraStopListener;
    }

    /**
     * Receives preview size and fps updates from the implementation callbacks.
     */
    public void setPreviewListener(FormatCallback previewListener) {
        this.previewListener = previewListener;
    }


    /**
     * Forwarded to whichever implementation is currently active, which may be the one chosen by a
     * fallback switch.
     */
    public void setFlashMode(int flashMode) {
        cameraImpl.setFlashMode(flashMode);
    }

    /**
     * The reporter is set as the context's listener.
     */
    public void setReporter(CameraEventReporter cameraEventReporter) {
        cameraContext.setListener(cameraEventReporter);
    }

    /**
     * Preview config held by the context; createCameraImpl reads its camera version.
     */
    public PreviewConfig getCameraConfig() {
        return cameraContext.getPreviewConfig();
    }

    /**
     * Returns the same collector whose camera type and state drive the fallback and retry
     * decisions.
     */
    public CameraStats getStats() {
        return cameraContext.getStatsCollector();
    }

    /**
     * Asks the current implementation; dispose uses this to decide whether to close first.
     */
    public boolean isCameraReady() {
        return cameraImpl.isCameraOpened();
    }

}
