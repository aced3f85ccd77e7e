/*
 * Opens a Camera2 device, streams its preview into a YUV image reader plus an optional display
 * surface, and takes JPEG stills through a second reader. Control runs in a fixed order:
 * openCameraDevice(int, FrameCallback) picks the id, reads the characteristics and stores a
 * one-shot openCallback before asking CameraManager to open. deviceStateCallback.onOpened then
 * calls startCameraPreview, which builds the readers, the request builder, the take-picture helper
 * and the session. sessionStateCallback.onConfigured applies preview defaults and starts the
 * repeating request before reporting success. Every failure path calls releaseResources, which
 * tears down readers, session and device, and then consumes openCallback with an error code. Two
 * flow-control flags switch the device and session callbacks to stricter checks against the
 * current device and the stats-collector state.
 */
package camera2;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import app.camera2.CameraSize;

import camera.CameraUtils;
import camera.callback.BufferCallback;
import camera.callback.FrameCallback;
import camera.callback.FrameListener;
import camera.frame.Frame;
import camera.frame.VideoFrame;
import camera.image.CameraImageReader;
import camera3.Camera2TakePicHelper;

import java.util.Arrays;
import java.util.List;

import fps.FpsRange;

import log.Logger;

import xmg.mobilebase.media_core_api.FlowControlShell;
import xmg.mobilebase.threadpool.HandlerWrapper;

/**
 * Camera2 backend of BaseCameraImpl. The same context Handler is passed to openCamera,
 * createCaptureSession and setRepeatingRequest, so device, session and capture callbacks all
 * arrive on that handler's thread and mutate the fields below there.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class Camera2Impl extends BaseCameraImpl {

    /**
     * Obtained in chooseCamera, so it stays null until openCameraDevice(int, FrameCallback) has
     * run; retrieveCameraParams and openCameraDevice(String) both depend on it.
     */
    private CameraManager cameraManager;
    /**
     * Set only in onOpened and cleared in releaseResources; the callbacks compare the device they
     * receive with this field to tell the current device from a stale one.
     */
    private CameraDevice cameraDevice;
    /**
     * Set in configureSession and cleared by closePreviewCaptureSession; while it is null,
     * resetCaptureRequest returns false, so fps or flash changes only modify the builder.
     */
    private CameraCaptureSession captureSession;
    /**
     * Created in startCameraPreview with previewSurface and any display surface as targets;
     * resetCaptureRequest also overwrites it with whatever builder it is given.
     */
    private CaptureRequest.Builder captureRequestBuilder;

    private static final int STATE_NOT_READY = 4;

    private int state = STATE_NOT_READY;

    /**
     * Read in retrieveCameraParams; updateCameraPreview later loads it into the stats holder
     * before fps ranges are matched.
     */
    private CameraCharacteristics cameraCharacteristics;

    /**
     * The picture reader delivers JPEG frames at the capture resolution with rotation 0; the
     * preview reader delivers YUV_420_888 frames at the preview resolution with the sensor
     * rotation.
     */
    private CameraImageReader pictureImageReader;
    private CameraImageReader previewImageReader;
    /**
     * Both surfaces come from their readers, so they must be refreshed whenever a reader is
     * rebuilt (initPictureSurface and initPreviewSurface).
     */
    private Surface pictureSurface;
    private Surface previewSurface;

    /**
     * Rebuilt on every startCameraPreview; it supplies the capture callback attached to every
     * repeating request and performs takePicture.
     */
    private Camera2TakePicHelper captureCallbackHolder;

    private boolean depthIsExclusive;

    /**
     * One-shot: each path that reports success or an error sets it back to null, so the caller
     * hears at most one outcome per open.
     */
    private FrameCallback openCallback;

    /**
     * Both flags are read once, at construction, with default false; changing them afterwards has
     * no effect on this instance.
     */
    private boolean fixOnConfiguredEnabled = FlowControlShell.getInstance().isFlowControl("ab_camera2_new_session_callback_6180", false);

    private boolean newDeviceCallbackEnabled = FlowControlShell.getInstance().isFlowControl("ab_camera2_new_device_callback_6190", false);

    /**
     * The first log line uses the TAG inherited from BaseCameraImpl, because the assignment
     * follows it.
     */
    public Camera2Impl(@NonNull CameraContext cameraContext, @NonNull CameraEventListener callback) {
        super(cameraContext, callback);
        Logger.i(TAG, "new Camera2Impl");
        TAG = "Camera2Impl";
    }

    /**
     * With newDeviceCallbackEnabled, each callback first checks whether the device is the current
     * one, and a stale device is only closed. Without the flag, every event releases all resources
     * and reports only through openCallback.
     */
    protected CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // Disconnects report error code 9 both to openCallback and, as the second argument of
            // onCameraError, to the outer listener.
            Logger.warn(TAG, "CameraDevice.StateCallback.onDisconnected " + " camera:" + camera + "  is current:" + (camera == cameraDevice) + " stats:" + cameraContext.getStatsCollector().getState() + " mNewDeviceCallbackLogic:" + newDeviceCallbackEnabled);
            if (newDeviceCallbackEnabled) {
                if (camera == cameraDevice) {
                    releaseResources();

                    // With status 1 the failure goes to the pending open callback; with status 2
                    // it goes to the outer listener as a camera error; any other status only
                    // releases.
                    if (cameraContext.getStatsCollector().getState() == 1) {
                        if (openCallback != null) {
                            openCallback.onError(9);
                            openCallback = null;
                        }

                    } else if (cameraContext.getStatsCollector().getState() == 2) {
                        if (callback != null) {
                            callback.onCameraError(2, 9, 0);
                        }
                    }
                } else {
                    // A device that is no longer current is closed here without touching the
                    // current device, session or readers.
                    camera.close();
                }
            } else {
                // The legacy path releases whatever device is current, whichever device
                // disconnected, and reports only if an open is still pending.
                releaseResources();
                if (openCallback != null) {
                    openCallback.onError(9);
                    openCallback = null;
                }
            }
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            // The error is mapped before openCallback gets it: ERROR_MAX_CAMERAS_IN_USE becomes 7
            // and every other error becomes 1. The outer listener instead gets code 8 together
            // with the raw Camera2 error value.
            Logger.d(TAG, "CameraDevice.StateCallback.onError: error=" + error + " camera:" + camera + "  is current:" + (camera == cameraDevice) + " stats:" + cameraContext.getStatsCollector().getState() + " mNewDeviceCallbackLogic:" + newDeviceCallbackEnabled);
            if (newDeviceCallbackEnabled) {
                if (camera == cameraDevice) {
                    releaseResources();
                    if (cameraContext.getStatsCollector().getState() == 1) {
                        if (openCallback != null) {
                            // Example: error == ERROR_MAX_CAMERAS_IN_USE gives onError(7);
                            // ERROR_CAMERA_DEVICE gives onError(1).
                            openCallback.onError(error == CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE ? 7 : 1);
                            openCallback = null;
                        }

                    } else {
                        //预览session启动后异常走外层监听
                        if (callback != null) {
                            callback.onCameraError(2, 8, error);
                        }
                    }
                } else {
                    // A stale device is closed without releasing the current one.
                    camera.close();
                }
            } else {
                releaseResources();
                if (openCallback != null) {
                    openCallback.onError(error == CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE ? 7 : 1);
                    openCallback = null;
                }
            }
        }

        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            Logger.i(TAG, "CameraDevice.StateCallback.onOpened camera:" + camera + "  is current:" + (camera == cameraDevice) + " stats:" + cameraContext.getStatsCollector().getState() + " mNewDeviceCallbackLogic:" + newDeviceCallbackEnabled);
            // With the flag, the device is stored only while the stats collector reports state 1
            // (an open in progress); in any other state it is only logged and never assigned to
            // cameraDevice.
            if (newDeviceCallbackEnabled) {
                if (cameraContext.getStatsCollector().getState() == 1) {
                    cameraDevice = camera;
                    if (!startCameraPreview()) {
                        // Only this path releases before reporting; the legacy path below reports
                        // error 3 but leaves the device and the readers in place.
                        releaseResources();
                        if (openCallback != null) {
                            //启动预览失败
                            openCallback.onError(3);
                            openCallback = null;
                        }
                    }
                } else {
                    Logger.warn(TAG, "CameraDevice.StateCallback.onOpened not in current status");
                }
            } else {
                cameraDevice = camera;
                if (!startCameraPreview()) {
                    //启动预览失败
                    if (openCallback != null) {
                        openCallback.onError(3);
                        openCallback = null;
                    }
                }
            }
        }

        @Override
        public void onClosed(@NonNull CameraDevice camera) {
            Logger.i(TAG, "CameraDevice.StateCallback.onClosed camera:" + camera + "  is current:" + (camera == cameraDevice));
        }
    };

    /**
     * Session outcomes arrive here after startCameraPreview's createCaptureSession call;
     * openCallback is resolved only at this stage, not in onOpened.
     */
    private CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        // The session is stored before updateCameraPreview because resetCaptureRequest returns
        // false while captureSession is null, which would make every open fail with code 10.
        private void configureSession(@NonNull CameraCaptureSession session) {
            captureSession = session;
            try {
                if (!updateCameraPreview()) {
                    Logger.d(TAG,
                            "onConfiguredInner updateCameraPreview fail");
                    releaseResources();
                    if (openCallback != null) {
                        // Code 10 means the repeating request was refused (resetCaptureRequest
                        // returned false); code 11 below means updateCameraPreview threw.
                        openCallback.onError(10);
                        openCallback = null;
                    }
                    return;
                }
            } catch (Exception e) {
                Logger.d(TAG,
                        "onConfiguredInner updateCameraPreview excep: " +
                                Log.getStackTraceString(e));
                releaseResources();
                if (openCallback != null) {
                    openCallback.onError(11);
                    openCallback = null;
                }
                return;
            }
            // onCameraOpened fires only after the repeating preview request was accepted, not when the
            // session is merely configured.
            if (openCallback != null) {
                openCallback.onCameraOpened();
                openCallback = null;
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            Logger.d(TAG, "CameraCaptureSession.StateCallback.onConfigureFailed stats:" + cameraContext.getStatsCollector().getState() + " mFixOnConfigured:" + fixOnConfiguredEnabled);
            // With the flag, a failed session leads to an error report only when the stats state
            // is 1; otherwise the release happens silently apart from a warning log.
            if (fixOnConfiguredEnabled) {
                // Only a session of the current device triggers a release; any other session is
                // only closed.
                if (session.getDevice() == cameraDevice) {
                    // Closed before releaseResources, because at this point captureSession may
                    // still be null or refer to a different session.
                    session.close();
                    releaseResources();
                    if (cameraContext.getStatsCollector().getState() == 1) {
                        Logger.d(TAG,
                                "mCaptureSessionStateCallback: onConfigureFailed");
                        if (openCallback != null) {
                            //启动预览失败 SESSION onConfigureFailed
                            openCallback.onError(3);
                            openCallback = null;
                        }
                    } else {
                        Logger.warn(TAG, "CameraCaptureSession onConfigureFailed" + " current state:" + cameraContext.getStatsCollector().getState());
                    }
                } else {
                    session.close();
                }
            } else {
                session.close();
                releaseResources();
                if (openCallback != null) {
                    //启动预览失败 SESSION onConfigureFailed
                    openCallback.onError(3);
                    openCallback = null;
                }
            }
        }

        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            Logger.i(TAG, "CameraCaptureSession.StateCallback.onConfigured stats:" + cameraContext.getStatsCollector().getState() + " mFixOnConfigured:" + fixOnConfiguredEnabled);
            // With the flag, a session configured outside state 1 is neither stored nor started
            // and openCallback is left pending; without the flag, every configured session is
            // used.
            if (fixOnConfiguredEnabled) {
                if (cameraContext.getStatsCollector().getState() == 1) {
                    configureSession(session);
                } else {
                    Logger.warn(TAG, "CameraCaptureSession onConfigured fail" + " current state:" + cameraContext.getStatsCollector().getState());
                }
            } else {
                configureSession(session);
            }
        }
    };

    /**
     * Null-safe and idempotent: called both from releaseResources and before each new session is
     * created.
     */
    private void closePreviewCaptureSession() {
        Logger.i(TAG, "closePreviewCaptureSession");
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
    }

    @Override
    protected int computeSupportedFps(int fps) {
        Logger.i(TAG, "updatePreviewFpsInternal fps: " + fps);
        cameraContext.getStatsCollector().setTargetFps(fps);
        if (captureRequestBuilder == null) {
            Logger.i(TAG, "updatePreviewFpsInternal fail");
            return 0;
        }
        try {
            FpsRange fpsRange = cameraContext.getStatsHolder().getMatchedFpsRange(fps);
            if (fpsRange == null) {
                Logger.d(TAG,
                        "updatePreviewFpsInternal fail fpsRange null");
                return 0;
            }
            Logger.i(TAG, "updatePreviewFpsInternal Matchest fpsRange = " + fpsRange.toString());
            // Matched ranges are divided by 1000 before use. Example: a match of 15000–30000 gives
            // an AE range of [15, 30], and 30 is stored as the preview fps and returned.
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(fpsRange.getLower() / 1000, fpsRange.getUpper() / 1000));
            // Its boolean result is not used, so the preview config and stats below follow the
            // builder whether or not the repeating request was reissued.
            resetCaptureRequest(captureRequestBuilder, getCaptureCallback(), cameraContext.getHandler().getHandler());
            int fpsToSet = fpsRange.getUpper() / 1000;
            Logger.i(TAG, "onPreviewFpsUpdated: " + fpsToSet);
            cameraContext.getPreviewConfig().setFrameRate(fpsToSet);
            cameraContext.getStatsCollector().setPreviewFps(fpsToSet);
            return fpsRange.getUpper() / 1000;
        } catch (Exception excep) {
            Logger.errorDetail(TAG, "updatePreviewFps" + " exception ", Log.getStackTraceString(excep));
        }

        return 0;
    }

    @Override
    protected void takePictureDevice(final BufferCallback bufferCallback) {
        Logger.i(TAG, "takePictureInternal");
        if (captureCallbackHolder.takePicture()) {
            Logger.d(TAG,
                    "takePictureInternal success");

            // The listener is installed only after takePicture reports success, and
            // onPictureCaptured removes it again, so each call receives at most one JPEG frame.
            pictureImageReader.setListener(frame -> onPictureCaptured(bufferCallback, frame));
        } else {
            Logger.d(TAG,
                    "takePictureInternal error");
            // On failure the caller gets onError instead of onBuffer.
            bufferCallback.onError();
        }
    }

    @Override
    protected void setFlashModeDevice(int flashMode) {
        Logger.i(TAG, "setFlashModeInternal: " + flashMode);
        if (captureRequestBuilder == null) {
            Logger.i(TAG, "setFlashModeInternal fail mCaptureRequestBuilder is null");
            return;
        }

        captureRequestBuilder.set(CaptureRequest.FLASH_MODE, flashMode);
        boolean bSet = resetCaptureRequest(captureRequestBuilder, getCaptureCallback(),
                cameraContext.getHandler().getHandler());
        if (bSet) {
            cameraContext.getStatsCollector().setFlashMode(flashMode);
        } else {
            Logger.d(TAG, "setFlashModeInternal fail");
        }
    }

    @Override
    public void openCameraDevice(int cameraId, FrameCallback callback) {
        Logger.i(TAG, "openCameraInternal targetCameraId " + cameraId);

        final String chosenId = chooseCamera(cameraId);
        if (chosenId == null) {
            if (callback != null) {
                Logger.d(TAG, "openCameraInternal error " +
                        "CHOOSE_CAMERA_ID_FAILED");
                callback.onError(4);
            }
            return;
        }
        if (!retrieveCameraParams(cameraManager, chosenId)) {
            if (callback != null) {
                Logger.d(TAG, "openCameraInternal error " +
                        "RETRIEVE_CAMERA_PARAMS_FAILED");
                callback.onError(5);
            }
            return;
        }

        // Stored before openCamera is called, because the device callbacks that consume it are
        // posted to the handler and may run before this method returns.
        openCallback = callback;
        if (!openCameraDevice(chosenId)) {
            Logger.d(TAG, "openCameraInternal error openCameraDevice");
            // When openCamera throws, no device callback will follow, so the pending callback is
            // cleared here and the error is reported directly.
            openCallback = null;
            if (callback != null) {
                callback.onError(1);
            }
        }
    }

    @Override
    public void releaseResources() {
        Logger.i(TAG, "closeCameraInternal");
        releasePreviewImageReader();
        releasePictureImageReader();
        closePreviewCaptureSession();

        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    /**
     * The listener is detached before the reader is closed; both reader release methods are
     * null-safe and can be called repeatedly.
     */
    private void releasePreviewImageReader() {
        Logger.i(TAG, "releasePreviewImageReader");

        if (previewImageReader != null) {
            previewImageReader.removeListener();
            previewImageReader.close();
            previewImageReader = null;
        }
    }

    private void releasePictureImageReader() {
        Logger.i(TAG, "releasePictureImageReader");

        if (pictureImageReader != null) {
            pictureImageReader.removeListener();
            pictureImageReader.close();
            pictureImageReader = null;
        }
    }

    /**
     * A true result only means the open request was queued; the real outcome arrives on
     * deviceStateCallback. Any exception from openCamera, such as CameraAccessException or
     * SecurityException, becomes false.
     */
    private boolean openCameraDevice(String chosenId) {
        Logger.i(TAG, "openCameraDevice: use cameraId " + chosenId);
        try {
            cameraManager.openCamera(chosenId, deviceStateCallback, cameraContext.getHandler().getHandler());
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "openCameraDevice", e);
            return false;
        }
    }

    /**
     * The builder is stored even when false is returned, so later calls reuse it.
     * setRepeatingRequest replaces any previous repeating request on the session.
     */
    public boolean resetCaptureRequest(CaptureRequest.Builder builder,
                                       CameraCaptureSession.CaptureCallback captureCallback, Handler handler) {
        captureRequestBuilder = builder;
        if (captureSession == null || captureRequestBuilder == null) {
            return false;
        }

        try {
            Logger.i(TAG, "setRepeatingRequest begin");
            captureSession.setRepeatingRequest(
                    captureRequestBuilder.build(), captureCallback, handler);
            Logger.i(TAG, "setRepeatingRequest succ");
            return true;
        } catch (Exception e) {
            Logger.d(TAG, "resetCaptureRequest error " +
                    Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Returns null before the first startCameraPreview; Camera2 accepts a null capture listener
     * for repeating requests.
     */
    private CameraCaptureSession.CaptureCallback getCaptureCallback() {
        if (captureCallbackHolder == null) {
            return null;
        }
        return captureCallbackHolder.getCaptureCallback();
    }

    /**
     * The characteristics are loaded into the stats holder first, because applyPreviewDefaults
     * depends on its fps ranges and maximum fps.
     */
    private boolean updateCameraPreview() {
        Logger.i(TAG, "updateCameraPreview");

        cameraContext.getStatsHolder().loadFromCharacteristics(cameraCharacteristics);

        setPreviewBuilderParams();

        return resetCaptureRequest(getCaptureRequestBuilder(),
                getCaptureCallback(), cameraContext.getHandler().getHandler());
    }

    private void setPreviewBuilderParams() {
        Logger.i(TAG, "setPreviewBuilderParams");
        // HDR scene mode is requested only for high-quality preview configs; the remaining
        // defaults apply in both cases.
        if (cameraContext.getPreviewConfig() != null && cameraContext.getPreviewConfig().isHighQuality()) {
            Logger.i(TAG, "open hdr");
            getCaptureRequestBuilder().set(
                    CaptureRequest.CONTROL_SCENE_MODE,
                    CaptureRequest.CONTROL_SCENE_MODE_HDR);
        }

        applyPreviewDefaults();

    }

    private void applyPreviewDefaults() {
        // A frame rate of 0 or below leaves the AE fps range to the template default. Example:
        // configured 24 matched to 12000–24000 gives [12, 24]; 24 is then stored as preview and
        // target fps and sent to onPreviewFpsUpdated.
        int fpsMode = cameraContext.getPreviewConfig().getFrameRate();
        if (fpsMode > 0) {
            FpsRange fpsRange = cameraContext.getStatsHolder().getMatchedFpsRange(fpsMode);
            if (fpsRange == null) {
                // When no range matches, the method returns here, so the max fps and the 3A modes
                // set below are skipped as well.
                return;
            }
            getCaptureRequestBuilder().set(
                    CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                    new Range<>(fpsRange.getLower() / 1000, fpsRange.getUpper() / 1000));
            int fpsToSet = fpsRange.getUpper() / 1000;
            Logger.i(TAG, "onPreviewFpsUpdated: " + fpsToSet);
            cameraContext.getPreviewConfig().setFrameRate(fpsToSet);
            cameraContext.getStatsCollector().setPreviewFps(fpsToSet);
            cameraContext.getStatsCollector().setTargetFps(fpsToSet);
            if (callback != null) {
                callback.onPreviewFpsUpdated(fpsRange.getUpper() / 1000);
            }
            Logger.i(TAG, "setConstantPreviewFps fpsRange = "
                    + fpsRange);
        } else {
            Logger.i(TAG, "fpsRange is auto select ");
        }
        // Example: a stats-holder maximum of 30000 is recorded as 30.
        cameraContext.getStatsCollector().setMaxFps(cameraContext.getStatsHolder().getMaxFps() / 1000);
        // Continuous-video autofocus, unlocked auto exposure and auto white balance are applied on
        // every fresh builder before the first repeating request.
        getCaptureRequestBuilder().set(CaptureRequest.CONTROL_MODE,
                CameraMetadata.CONTROL_MODE_AUTO);
        getCaptureRequestBuilder().set(
                CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        getCaptureRequestBuilder().set(CaptureRequest.CONTROL_AE_LOCK, false);
        getCaptureRequestBuilder().set(CaptureRequest.CONTROL_AE_MODE,
                CameraMetadata.CONTROL_AE_MODE_ON);
        getCaptureRequestBuilder().set(CaptureRequest.CONTROL_AWB_MODE,
                CameraMetadata.CONTROL_AWB_MODE_AUTO);

    }

    /**
     * Returns true once session creation has been requested; whether configuration succeeds is
     * reported later through sessionStateCallback. It needs cameraDevice and the resolutions set
     * by retrieveCameraParams.
     */
    public boolean startCameraPreview() {
        if (cameraDevice == null) {
            Logger.warn(TAG, "startCameraPreview: not ready to start camera " +
                    "preview, reason: mCameraDevice is null");
            return false;
        }

        Logger.i(TAG, "startPreview captureDataType:" + cameraContext.getPreviewConfig().getYuvType());
        releasePreviewImageReader();
        try {
            // The preview reader uses the sensor rotation from retrieveCameraParams; YUV type 0
            // and the crop flag are passed through to CameraImageReader.
            previewImageReader = new CameraImageReader(cameraContext.getContext(),
                    cameraContext.getStatsCollector().getPreviewResolution().getWidth(),
                    cameraContext.getStatsCollector().getPreviewResolution().getHeight(),
                    cameraContext.getStatsCollector().getRotation(),
                    ImageFormat.YUV_420_888,
                    cameraContext.getHandler(), cameraContext.getPreviewConfig().getYuvType() == 0, cameraContext.getPreviewConfig().isCropEnabled());
            previewImageReader.setListener(frameListener);
        } catch (Exception e) {
            Logger.d(TAG,
                    "CameraImageReader error " + Log.getStackTraceString(e));
            return false;
        }
        initPreviewSurface();

        releasePictureImageReader();

        // This constructor is outside any try, so an exception here leaves startCameraPreview and
        // propagates into onOpened instead of yielding false.
        pictureImageReader = new CameraImageReader(cameraContext.getContext(),
                cameraContext.getStatsCollector().getCaptureResolution().getWidth(),
                cameraContext.getStatsCollector().getCaptureResolution().getHeight(), 0,
                ImageFormat.JPEG,
                cameraContext.getHandler(), true, cameraContext.getPreviewConfig().isCropEnabled());
        initPictureSurface();

        // Any earlier session is closed before the new builder and session are created, so a
        // repeated start never leaves two sessions held in this field.
        closePreviewCaptureSession();

        try {
            captureRequestBuilder = createCaptureRequestBuilder();
            captureCallbackHolder = new Camera2TakePicHelper(this);

            // The display target comes from the context tag: a SurfaceHolder's surface or a new
            // Surface wrapping a SurfaceTexture. With neither, the picture surface becomes the
            // second session output instead.
            if (cameraContext.getTag() instanceof SurfaceHolder) {
                cameraDevice.createCaptureSession(
                        Arrays.asList(previewSurface, ((SurfaceHolder) cameraContext.getTag()).getSurface()),
                        sessionStateCallback, cameraContext.getHandler().getHandler());

            } else if (cameraContext.getTag() instanceof SurfaceTexture) {
                cameraDevice.createCaptureSession(
                        Arrays.asList(previewSurface, new Surface(((SurfaceTexture) cameraContext.getTag()))),
                        sessionStateCallback, cameraContext.getHandler().getHandler());

            } else {
                cameraDevice.createCaptureSession(
                        Arrays.asList(previewSurface, getPictureSurface()),
                        sessionStateCallback, cameraContext.getHandler().getHandler());

            }
        } catch (Exception e) {
            Logger.d(TAG, "startPreview excep: " + e);
            return false;
        }

        Logger.i(TAG, "startPreview finish");
        return true;
    }

    /**
     * TEMPLATE_RECORD replaces TEMPLATE_PREVIEW when the recording hint is set. An unsupported
     * template is logged and rethrown, and startCameraPreview turns that into a false return.
     */
    private CaptureRequest.Builder createCaptureRequestBuilder() throws CameraAccessException {
        int templateType = CameraDevice.TEMPLATE_PREVIEW;
        try {
            if (cameraContext.getPreviewConfig().isRecordingHint()) {
                templateType = CameraDevice.TEMPLATE_RECORD;
            }
            Logger.i(TAG, "createCaptureRequestBuilder = " + templateType);
            CaptureRequest.Builder requestBuilder = cameraDevice.createCaptureRequest(templateType);

            // The picture surface is never a target of this builder, so the repeating preview
            // request never writes into the JPEG reader.
            requestBuilder.addTarget(previewSurface);

            if (cameraContext.getTag() instanceof SurfaceHolder) {
                Logger.i(TAG,
                        "SurfaceHolder capture");
                requestBuilder.addTarget(((SurfaceHolder) cameraContext.getTag()).getSurface());

            } else if (cameraContext.getTag() instanceof SurfaceTexture) {
                Logger.i(TAG,
                        "SurfaceTexture capture");
                requestBuilder.addTarget(new Surface(((SurfaceTexture) cameraContext.getTag())));
            } else {
                Logger.i(TAG,
                        "no need to set surface");
            }
            return requestBuilder;
        } catch (IllegalArgumentException e) {
            Logger.d(TAG, "the templateType " + templateType + "is not supported by this device.");
            throw e;
        }
    }

    public CameraCaptureSession getCaptureSession() {
        return captureSession;
    }

    public CaptureRequest.Builder getCaptureRequestBuilder() {
        return captureRequestBuilder;
    }

    public CameraEventListener getCallback() {
        return callback;
    }

    /**
     * Must follow the creation of the picture reader; it throws IllegalStateException if the
     * reader is missing instead of storing a null surface.
     */
    private void initPictureSurface() {
        if (pictureImageReader == null) {
            throw new IllegalStateException(" mPictureImageReader == null");
        }

        pictureSurface = pictureImageReader.getSurface();
    }

    /**
     * Same precondition for the preview reader, which startCameraPreview creates just before
     * calling this.
     */
    private void initPreviewSurface() {
        if (previewImageReader == null) {
            throw new IllegalStateException(" previewImageReader == null");
        }

        previewSurface = previewImageReader.getSurface();
    }

    public Surface getPictureSurface() {
        return pictureSurface;
    }

    public CameraDevice getCameraDevice() {
        return cameraDevice;
    }

    private FrameListener frameListener = frame -> onFrameCaptured(frame);

    /**
     * Frames that arrive after the camera stops reporting itself as open are dropped. The first
     * accepted frame marks the first-frame stats once and reports the reader's height then width;
     * every accepted frame is forwarded to onFrameData.
     */
    private void onFrameCaptured(Frame frame) {
        if (!isCameraOpened()) {
            Logger.d(TAG, "Bytebuffer frame captured but camera is no longer running.");
            return;
        }

        if (!cameraContext.getStatsCollector().isFirstFrameReceived()) {
            cameraContext.getStatsCollector().markFirstFrame();
            Logger.i(TAG, "listenForFirstYUVFrame.");
            cameraContext.getStatsCollector().setFirstFrameReceived(true);
            if (previewImageReader != null) {
                cameraContext.reportPlaneType(previewImageReader.getImageHeight(), previewImageReader.getImageWidth());
            }
        }

        if (callback != null) {
            callback.onFrameData(frame);
        }
    }

    /**
     * Assumes the picture reader delivers VideoFrame instances; the listener is removed after this
     * single delivery.
     */
    private void onPictureCaptured(BufferCallback bufferCallback, Frame frame) {
        VideoFrame videoFrame = (VideoFrame) frame;
        bufferCallback.onBuffer(
                videoFrame.getBuffer(),
                videoFrame.getFormat(),
                videoFrame.getWidth(),
                videoFrame.getHeight(),
                videoFrame.getStride());
        pictureImageReader.removeListener();
    }

    /**
     * Returns false if any lookup throws, for example when the stream configuration map is null.
     * Both the preview size (from the YUV_420_888 outputs) and the capture size (from the JPEG
     * outputs) are chosen against the configured preview size.
     */
    private boolean retrieveCameraParams(CameraManager manager, String chosenId) {
        try {
            cameraCharacteristics = manager.getCameraCharacteristics(chosenId);
            cameraContext.getStatsCollector().setRotation(cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION));

            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            List<CameraSize> supportPreviewSize = CameraSize.fromSizes(map.getOutputSizes(ImageFormat.YUV_420_888));

            map.getOutputSizes(SurfaceHolder.class);

            cameraContext.getStatsCollector().setPreviewResolution(CameraUtils.chooseOptimalSize(supportPreviewSize,
                    cameraContext.getPreviewConfig().getPreviewSize(), cameraContext.getPreviewConfig().getPreviewSize()));

            cameraContext.getStatsCollector().setCaptureResolution(CameraUtils.chooseOptimalSize(CameraSize.fromSizes(map.getOutputSizes(ImageFormat.JPEG)),
                    cameraContext.getPreviewConfig().getPreviewSize(), cameraContext.getPreviewConfig().getPreviewSize()));

            CameraSize realPreviewSize = cameraContext.getStatsCollector().getPreviewResolution();
            cameraContext.getStatsCollector().setPreviewResolution(realPreviewSize);

            // The texture size is passed as short side then long side: a 1280x720 preview gives
            // setTextureSize(720, 1280).
            cameraContext.getThread().setTextureSize(Math.min(cameraContext.getStatsCollector().getPreviewResolution().getWidth(), cameraContext.getStatsCollector().getPreviewResolution().getHeight()),
                    Math.max(cameraContext.getStatsCollector().getPreviewResolution().getWidth(), cameraContext.getStatsCollector().getPreviewResolution().getHeight()));

            final CameraEventListener listener = callback;
            if (listener != null) {
                listener.onPreviewSizeUpdated(cameraContext.getStatsCollector().getPreviewResolution().getWidth(), cameraContext.getStatsCollector().getPreviewResolution().getHeight(), cameraContext.getStatsCollector().getRotation());
            }

            // Failures in this inner block are only printed, so a missing max size or depth flag
            // never fails the method.
            try {
                if (!supportPreviewSize.isEmpty()) {
                    // The max size is the first entry of the YUV size list as the device reports
                    // it.
                    cameraContext.getStatsCollector().setMaxSize(supportPreviewSize.get(0));
                }
                // DEPTH_DEPTH_IS_EXCLUSIVE is read only on API 23 and above; when the key is
                // absent the field stays false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Boolean depthIsExclusive = cameraCharacteristics.get(CameraCharacteristics.DEPTH_DEPTH_IS_EXCLUSIVE);
                    if (depthIsExclusive != null) {
                        this.depthIsExclusive = depthIsExclusive;
                    } else {
                        this.depthIsExclusive = false;
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            Logger.i(TAG, "retrieveCameraParams: mCameraContext.getCameraStats().getRealPreviewSize()="
                    + cameraContext.getStatsCollector().getPreviewResolution() + " orientation ="
                    + cameraContext.getStatsCollector().getRotation() + " maxSize ="
                    + cameraContext.getStatsCollector().getMaxSize());

            return true;
        } catch (Exception e) {
            Logger.d(TAG, "retrieveCameraParams error: " + Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Each call fetches a fresh CameraManager, which openCameraDevice(int, FrameCallback) then
     * reuses. Any exception, or a null manager or id, yields null.
     */
    private String chooseCamera(int cameraId) {
        try {
            cameraManager = (CameraManager) cameraContext.getContext().getSystemService(Context.CAMERA_SERVICE);
            if (null == cameraManager) {
                Logger.d(TAG, "chooseCamera fail cameraManager is null");
                return null;
            }

            String chosenId = CameraUtils.chooseCameraId(cameraManager, cameraId);
            if (chosenId == null) {
                Logger.d(TAG, "chooseCamera fail camera id found");
                return null;
            }

            // The numeric camera id stored in the context comes from CameraUtils.parseIntOrDefault
            // with fallback 0.
            cameraContext.setCameraId(CameraUtils.parseIntOrDefault(chosenId, 0));

            Logger.i(TAG, "chooseCamera: use cameraId " + chosenId);
            return chosenId;
        } catch (Exception excep) {
            Logger.d(TAG,
                    "chooseCamera:choose camera error " + Log.getStackTraceString(excep));
        }

        return null;
    }

    /**
     * The same wrapper whose Handler carries every device, session and capture callback in this
     * class.
     */
    public HandlerWrapper getHandler() {
        return cameraContext.getHandler();
    }
}
