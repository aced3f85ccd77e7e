/*
 * Runs a device camera through the legacy android.hardware.Camera API and turns its preview
 * callbacks into VideoFrame objects for the listener. Opening follows a fixed chain: pick a camera
 * by facing, open it and attach a surface, set sizes, frame rate and focus, then start preview
 * with a callback that reuses queued byte buffers. Chosen sizes, rotation, frame rates and the
 * camera index go into the shared context's stats collector, and later frame, picture and fps
 * calls read them back. Failures caught as exceptions while opening, configuring or starting
 * preview release the camera and null the field, so later calls see it as closed.
 */
package camera2;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

import camera.CameraUtils;
import camera.callback.BufferCallback;
import camera.callback.FrameCallback;
import camera.frame.VideoFrame;
import app.camera2.CameraSize;
import fps.FpsRange;
import log.Logger;
import xmg.mobilebase.media_core_api.FlowControlShell;

public class Camera1Impl extends BaseCameraImpl {
    /**
     * Filled by adjustCameraParameters from the open camera, and setAutoFocusMode edits this same
     * object, so it must be loaded first; flash and fps changes read fresh parameters from the
     * camera instead.
     */
    private Parameters parameters;
    private Camera camera;
    /**
     * Reused for every index that chooseCamera scans, so after a successful choose it holds the
     * chosen camera's info, which openCameraDevice uses for display orientation.
     */
    private final CameraInfo cameraInfo = new CameraInfo();
    /**
     * Read once at construction from the flow-control service, defaulting to true; when true,
     * releaseCamera skips stopPreview and calls release directly.
     */
    private boolean ignoreStopPreview = FlowControlShell.getInstance().isFlowControl("ab_camera1_ignore_stop_preview_5970", true);
    public Camera1Impl(@NonNull CameraContext cameraContext, @NonNull CameraEventListener callback) {
        super(cameraContext, callback);
        Logger.i(TAG, "new Camera1Impl");
        // TAG is reassigned only after the first log call, so the construction message is logged
        // under the tag value set by the base class.
        TAG = "Camera1Impl";
    }

    /**
     * Returns false without configuring anything if there is no camera or it reports null
     * parameters; on any exception it also releases the camera. Callback buffers are queued only
     * when every setting was applied.
     */
    private boolean adjustCameraParameters() {
        if (camera == null) {
            Logger.d(TAG, "adjustCameraParameters fail");
            return false;
        }
        try {
            parameters = camera.getParameters();
            if (parameters == null) {
                Logger.d(TAG, "cameraParameters null");
                return false;
            }
            List<CameraSize> supportedPreviewSizes = CameraSize.fromCameraSizes(parameters.getSupportedPreviewSizes());
            List<CameraSize> supportedPictureSizes = CameraSize.fromCameraSizes(parameters.getSupportedPictureSizes());

            // Both size goals passed to chooseOptimalSize are the configured preview size; the
            // results are stored in the stats collector and read back from there for
            // setPreviewSize and setPictureSize.
            cameraContext.getStatsCollector().setPreviewResolution(CameraUtils.chooseOptimalSize(supportedPreviewSizes, cameraContext.getPreviewConfig().getPreviewSize(), cameraContext.getPreviewConfig().getPreviewSize()));
            cameraContext.getStatsCollector().setCaptureResolution(CameraUtils.chooseOptimalSize(supportedPictureSizes, cameraContext.getPreviewConfig().getPreviewSize(), cameraContext.getPreviewConfig().getPreviewSize()));
            parameters.setPreviewSize(cameraContext.getStatsCollector().getPreviewResolution().getWidth(), cameraContext.getStatsCollector().getPreviewResolution().getHeight());
            parameters.setPictureSize(cameraContext.getStatsCollector().getCaptureResolution().getWidth(), cameraContext.getStatsCollector().getCaptureResolution().getHeight());

            cameraContext.getStatsCollector().setPreviewResolution(cameraContext.getStatsCollector().getPreviewResolution());
            // Keeps the render thread's texture at the same size as the camera preview, so drawn
            // frames match the camera's output.
            cameraContext.getThread().setTextureSize(cameraContext.getStatsCollector().getPreviewResolution().getWidth(), cameraContext.getStatsCollector().getPreviewResolution().getHeight());

            CameraEventListener listener = callback;
            if (listener != null) {
                listener.onPreviewSizeUpdated(cameraContext.getStatsCollector().getPreviewResolution().getWidth(), cameraContext.getStatsCollector().getPreviewResolution().getHeight(), cameraContext.getStatsCollector().getRotation());
                Logger.i(TAG, "Preview Size is " + cameraContext.getStatsCollector().getPreviewResolution().toString() + "  Picture Size is " + cameraContext.getStatsCollector().getCaptureResolution().toString());
            }
            // The stats holder keeps the supported ranges from these parameters;
            // getMatchedFpsRange uses them here and later in computeSupportedFps.
            cameraContext.getStatsHolder().loadFromParameters(parameters);

            // A frame rate of zero or less leaves the camera's own default range untouched.
            int fps = cameraContext.getPreviewConfig().getFrameRate();
            if (fps > 0) {
                cameraContext.getStatsCollector().setTargetFps(fps);
                final FpsRange fpsRange = cameraContext.getStatsHolder().getMatchedFpsRange(fps);
                if (fpsRange != null) {
                    parameters.setPreviewFpsRange(fpsRange.getMin(), fpsRange.getMax());
                    // Camera fps ranges are scaled by 1000, so the range maximum is divided back
                    // to frames per second; 15000–30000 gives 30, and 29970 truncates to 29.
                    fps = fpsRange.getMax() / 1000;
                    Logger.i(TAG, "onPreviewFpsUpdated: " + (fps));
                    cameraContext.getPreviewConfig().setFrameRate(fps);
                    cameraContext.getStatsCollector().setPreviewFps(fps);
                    callback.onPreviewFpsUpdated(fps);
                }
                cameraContext.getStatsCollector().setMaxFps(cameraContext.getStatsHolder().getMaxFps() / 1000);
                Logger.i(TAG, "fpsRange is " + fpsRange);
            } else {
                Logger.i(TAG, "fpsRange is auto select ");
            }
            // Must follow the assignment of parameters above, because setAutoFocusMode reads and
            // writes that field.
            setAutoFocusMode();

            if (cameraContext.getPreviewConfig().isRecordingHint()) {
                parameters.setRecordingHint(true);
            }
            // Everything is applied in this single call; a combination the device rejects throws
            // here and is handled by the catch below.
            camera.setParameters(parameters);
            // The first entry of the supported list is recorded as the maximum size as it stands,
            // without sorting.
            if (supportedPreviewSizes.size() > 0)
                cameraContext.getStatsCollector().setMaxSize(supportedPreviewSizes.get(0));
        } catch (Exception ex) {
            Logger.d(TAG, "adjustCameraParameters " + android.util.Log.getStackTraceString(ex));
            camera.release();
            camera = null;
            return false;
        }
        // Three NV21 buffers for setPreviewCallbackWithBuffer
        int previewBufferSize = cameraContext.getStatsCollector().getPreviewResolution().getWidth() * cameraContext.getStatsCollector().getPreviewResolution().getHeight() * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
        // onPreviewFrame hands each buffer back after use, so these three keep circulating; when
        // none is queued, the camera drops frames instead of delivering them.
        for (int i = 0; i < 3; i++) {
            byte[] byteBuffer = new byte[previewBufferSize];
            camera.addCallbackBuffer(byteBuffer);
        }
        return true;
    }

    /**
     * Front cameras are mirrored, so the sum of sensor orientation and display rotation is taken
     * the other way round. Front sensor 270 with display 0 gives (360 - 270) % 360 = 90; back
     * sensor 90 with display 0 gives 90. Callers here always pass 0.
     */
    private int getDisplayRotation(CameraInfo cameraInfo, int displayRotation) {
        if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (cameraInfo.orientation + displayRotation) % 360) % 360;
        }
        return (cameraInfo.orientation - displayRotation + 360) % 360;
    }

    /**
     * targetCameraId is compared with CameraInfo.facing, so it is a facing constant, not an index;
     * the first camera with that facing wins. Both ids are reset to -1 first, so a failed search
     * leaves -1 behind.
     */
    private boolean chooseCamera(int targetCameraId) {
        Logger.i(TAG, "start chooseCamera targetCameraId:" + targetCameraId);

        try {
            cameraContext.getStatsCollector().setCameraIndex(-1);
            cameraContext.setCameraId(-1);
            final int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == targetCameraId) {
                    cameraContext.getStatsCollector().setCameraIndex(i);
                    cameraContext.setCameraId(targetCameraId);
                    // The sensor orientation stored here becomes the rotation that every
                    // VideoFrame carries.
                    cameraContext.getStatsCollector().setRotation(cameraInfo.orientation);
                    Logger.i(TAG, "chooseCamera success:" + targetCameraId);
                    return true;
                }
            }
        } catch (RuntimeException ex) {
            Logger.d(TAG, "chooseCamera failed: " + android.util.Log.getStackTraceString(ex));
        }
        Logger.d(TAG, "chooseCamera failed");
        return false;
    }

    private void onPreviewFrame(byte[] data, Camera sourceCamera) {

        // Frames from a camera other than the current one, or frames arriving after close, are
        // dropped before any copy is made.
        if (sourceCamera != camera) {
            Logger.d(TAG, "Callback from a different camera. This should never happen.");
            return;
        }
        if (!isCameraOpened()) {
            Logger.d(TAG, "Bytebuffer frame captured but camera is no longer running.");
            return;
        }
        // The first-frame mark is set once and then skipped for the rest of the session.
        if (!cameraContext.getStatsCollector().isFirstFrameReceived()) {
            cameraContext.getStatsCollector().markFirstFrame();
            Logger.i(TAG, "listenForFirstYUVFrame.");
            cameraContext.getStatsCollector().setFirstFrameReceived(true);
        }

        final VideoFrame videoFrame;

        // Type 0 copies the frame into a direct ByteBuffer; any other type copies it into a heap
        // array and may crop it. Timestamps are elapsedRealtime in milliseconds times 1,000,000,
        // so 1234 ms becomes 1,234,000,000 ns.
        if (cameraContext.getPreviewConfig().getYuvType() == 0) {
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(data.length);
            byteBuffer.put(data);
            ((Buffer) byteBuffer).rewind();
            videoFrame = new VideoFrame(1, byteBuffer, cameraContext.getStatsCollector().getPreviewResolution().getWidth(), cameraContext.getStatsCollector().getPreviewResolution().getHeight(),
                    cameraContext.getStatsCollector().getRotation(), SystemClock.elapsedRealtime() * 1000000L);
        } else {
            // A copy is needed because data goes back to the camera at the end of this method and
            // a later frame will overwrite it.
            byte[] copy = null;
            try {
                copy = new byte[data.length];
                System.arraycopy(data, 0, copy, 0, data.length);
            } catch (OutOfMemoryError e) {
                Logger.e(TAG, " out of memory", e);
                // Even on out-of-memory the buffer is returned, so the camera keeps its full set
                // of buffers and preview continues.
                sourceCamera.addCallbackBuffer(data);
                return;
            }

            // Cropping happens only when it is enabled and both default facing and sensor type are
            // positive; the frame then reports the crop width and height instead of the preview
            // size.
            if (cameraContext.getPreviewConfig().isCropEnabled() && cameraContext.getDefaultFacing() > 0 && cameraContext.getSensorType() > 0) {
                CameraUtils.CropRect cropRect = CameraUtils.computeCropRect(cameraContext.getStatsCollector().getRotation(), cameraContext.getStatsCollector().getPreviewResolution().getWidth(),
                        cameraContext.getStatsCollector().getPreviewResolution().getHeight(), cameraContext.getDefaultFacing(), cameraContext.getSensorType());
                videoFrame = new VideoFrame(1,
                        CameraUtils.cropNv21(copy, cameraContext.getStatsCollector().getPreviewResolution().getWidth(), cameraContext.getStatsCollector().getPreviewResolution().getHeight(),
                                cropRect.x, cropRect.y, cropRect.width, cropRect.height),
                        cropRect.width, cropRect.height, cameraContext.getStatsCollector().getRotation(), SystemClock.elapsedRealtime() * 1000000L);
            } else {
                videoFrame = new VideoFrame(1, copy, cameraContext.getStatsCollector().getPreviewResolution().getWidth(), cameraContext.getStatsCollector().getPreviewResolution().getHeight(),
                        cameraContext.getStatsCollector().getRotation(), SystemClock.elapsedRealtime() * 1000000L);
            }
        }
        if (callback != null)
            callback.onFrameData(videoFrame);
        // Returned only after the listener has run; the listener holds its own copy, so it may
        // keep the frame.
        sourceCamera.addCallbackBuffer(data);
    }

    /**
     * JPEG data from takePicture is copied into a direct buffer with the capture resolution;
     * format code 4 and the final 0 are passed as they are. Preview stops after a picture is
     * taken, so it is restarted even when there is no callback.
     */
    private void onPictureTaken(BufferCallback bufferCallback, byte[] data, Camera sourceCamera) {
        if (bufferCallback != null) {
            Logger.i(TAG, "takePictureInternal success");
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(data.length);
            byteBuffer.put(data);
            ((Buffer) byteBuffer).rewind();
            bufferCallback.onBuffer(byteBuffer, 4, cameraContext.getStatsCollector().getCaptureResolution().getWidth(), cameraContext.getStatsCollector().getCaptureResolution().getHeight(), 0);
        }
        try {
            sourceCamera.startPreview();
        } catch (RuntimeException ex) {
            Logger.e(TAG, "takePicture startPreview", ex);
        }
    }

    private void setPreviewCallbackWithBuffer() {
        if (camera == null)
            return;
        // With the buffer variant, frames are delivered only into buffers queued through
        // addCallbackBuffer, which adjustCameraParameters and onPreviewFrame provide.
        camera.setPreviewCallbackWithBuffer(this::onPreviewFrame);
    }

    /**
     * Opens the index found by chooseCamera and picks the output by the context tag's type: a
     * SurfaceHolder, a SurfaceTexture, or otherwise a texture created by the context thread. Any
     * Throwable releases a partly opened camera and returns false.
     */
    private boolean openCameraDevice() {
        Logger.i(TAG, "openCameraDevice");
        if (Camera.getNumberOfCameras() == 0) {
            Logger.d(TAG, "No camera on this device.");
            return false;
        }
        try {
            Logger.i(TAG, "openCameraDevice start open");
            Camera openedCamera = Camera.open(cameraContext.getStatsCollector().getCameraIndex());
            if (openedCamera == null) {
                Logger.d(TAG, "new camera fail");
                return false;
            }
            Logger.i(TAG, "openCameraDevice finish open");
            camera = openedCamera;
            if (cameraContext.getTag() instanceof SurfaceHolder) {
                Logger.i(TAG, "SurfaceHolder capture");
                camera.setDisplayOrientation(getDisplayRotation(cameraInfo, 0));
                camera.setPreviewDisplay((SurfaceHolder) cameraContext.getTag());
            } else if (cameraContext.getTag() instanceof SurfaceTexture) {
                Logger.i(TAG, "SurfaceTexture capture");
                camera.setDisplayOrientation(getDisplayRotation(cameraInfo, 0));
                camera.setPreviewTexture((SurfaceTexture) cameraContext.getTag());
            } else {
                Logger.i(TAG, "no need to set surface");
                camera.setPreviewTexture(cameraContext.getThread().createSurfaceTexture());
            }
        } catch (Throwable ex) {
            Logger.d(TAG, "openCameraDevice: " + android.util.Log.getStackTraceString(ex));
            if (camera != null)
                camera.release();
            camera = null;
            return false;
        }
        return true;
    }

    private void releaseCamera() {
        Logger.i(TAG, "releaseCamera start");
        if (camera != null) {
            try {
                // Clears the preview callback first so no frame is delivered while the camera is
                // torn down.
                camera.setPreviewCallback(null);
            } catch (Exception e) {
                Logger.i(TAG, "releaseCamera setPreviewCallback fail: " + android.util.Log.getStackTraceString(e));
            }
            if (!ignoreStopPreview) {
                try {
                    long startMs = SystemClock.elapsedRealtime();
                    camera.stopPreview();
                    Logger.i(TAG, "costcost1:" + (SystemClock.elapsedRealtime() - startMs));
                } catch (Exception e) {
                    Logger.i(TAG, "releaseCamera stopPreview fail: " + android.util.Log.getStackTraceString(e));
                }
            }
            // release is not wrapped in a try, so a failure here propagates to the caller.
            long startMs = SystemClock.elapsedRealtime();
            camera.release();
            Logger.i(TAG, "costcost2:" + (SystemClock.elapsedRealtime() - startMs));
            camera = null;
        }
        Logger.i(TAG, "releaseCamera end");
    }

    /**
     * Picks continuous-video focus, then fixed, then infinity, and otherwise the first mode
     * listed; an empty list throws at get(0), which adjustCameraParameters catches.
     */
    private void setAutoFocusMode() {
        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        String mode;
        if (supportedFocusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            mode = Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        } else if (supportedFocusModes.contains(Parameters.FOCUS_MODE_FIXED)) {
            mode = Parameters.FOCUS_MODE_FIXED;
        } else if (supportedFocusModes.contains(Parameters.FOCUS_MODE_INFINITY)) {
            mode = Parameters.FOCUS_MODE_INFINITY;
        } else {
            mode = supportedFocusModes.get(0);
        }
        parameters.setFocusMode(mode);
        Logger.i(TAG, "setAutoFocusInternal mode is " + mode);
    }

    private boolean startPreview() {
        Logger.i(TAG, "startPreview captureDataType:" + cameraContext.getPreviewConfig().getYuvType());
        if (camera == null) {
            Logger.d(TAG, "startPreview fail");
            return false;
        }
        // The callback is installed before preview starts, so the earliest frames already reach
        // onPreviewFrame.
        setPreviewCallbackWithBuffer();
        try {
            camera.startPreview();
        } catch (RuntimeException ex) {
            Logger.d(TAG, "startPreview " + android.util.Log.getStackTraceString(ex));
            // A failed start releases the camera, so the caller must run the whole open sequence
            // again.
            camera.release();
            camera = null;
            return false;
        }
        Logger.i(TAG, "startPreview finish");
        return true;
    }

    @Override
    public void releaseResources() {
        Logger.i(TAG, "closeCameraInternal");
        // Runtime failures during release are logged rather than thrown to the caller.
        try {
            releaseCamera();
        } catch (RuntimeException ex) {
            Logger.d(TAG, "closeCameraInternal " + android.util.Log.getStackTraceString(ex));
        }
    }

    /**
     * Releases any camera still open before choosing a new one, so calling it again switches
     * cameras. frameCallback only receives the error or opened signal; frames go to the event
     * listener.
     */
    @Override
    public void openCameraDevice(final int targetCameraId, @NonNull FrameCallback frameCallback) {
        Logger.i(TAG, "openCameraInternal targetCameraId: " + targetCameraId);

        if (camera != null)
            releaseCamera();

        // Steps must run in this order: choose sets the index that open uses, open creates the
        // camera that adjust configures, and adjust queues the buffers that preview fills. Each
        // failure reports its own code (4, 1, 2, 3) and stops. onCameraOpened is sent only when all four
        // succeed.
        boolean chooseCamera = chooseCamera(targetCameraId);
        if (!chooseCamera) {
            Logger.d(TAG, "openCameraInternal error CHOOSE_CAMERA_ID_FAILED");
            if (frameCallback != null) {
                frameCallback.onError(4);
            }
            return;
        }
        if (!openCameraDevice()) {
            Logger.d(TAG, "openCameraInternal error OPEN_CAMERA_ID_ERROR");
            if (frameCallback != null) {
                frameCallback.onError(1);
            }
            return;
        }
        if (!adjustCameraParameters()) {
            Logger.d(TAG, "adjustCameraParameters error SET_PARAMS_ERROR");
            if (frameCallback != null) {
                frameCallback.onError(2);
            }
            return;
        }
        if (!startPreview()) {
            Logger.d(TAG, "startPreview error START_PREVIEW_ERROR");
            if (frameCallback != null) {
                frameCallback.onError(3);
            }
            return;
        }
        Logger.i(TAG, "openCameraInternal finish");
        if (frameCallback != null) {
            frameCallback.onCameraOpened();
        }
    }

    /**
     * Reads fresh parameters, sets the mapped flash mode and applies them; the stats collector
     * records the mode only after setParameters succeeds, so a mode the device rejects leaves the
     * recorded value unchanged.
     */
    @Override
    protected void setFlashModeDevice(int flashMode) {
        Logger.i(TAG, "setFlashModeInternal: " + flashMode);
        if (camera == null) {
            return;
        }
        try {
            Parameters currentParameters = camera.getParameters();
            if (currentParameters == null) {
                Logger.d(TAG, "setFlashModeInternal fail parameters is null");
                return;
            }
            currentParameters.setFlashMode(flashModeToString(flashMode));
            camera.setParameters(currentParameters);
            cameraContext.getStatsCollector().setFlashMode(flashMode);
        } catch (RuntimeException ex) {
            Logger.f(TAG, "setFlashModeInternal fail RuntimeException ", android.util.Log.getStackTraceString(ex));
        }
    }

    /**
     * Only the JPEG callback is passed to takePicture; onPictureTaken runs later on the camera's
     * callback.
     */
    @Override
    protected void takePictureDevice(BufferCallback bufferCallback) {
        Logger.i(TAG, "takePictureInternal");
        try {
            if (camera != null)
                camera.takePicture(null, null, (data, sourceCamera) -> Camera1Impl.this.onPictureTaken(bufferCallback, data, sourceCamera));
            else {
                Logger.d(TAG, "takePicture error camera is null ");
                // With no camera, or on failure, the callback receives onError and never a buffer.
                bufferCallback.onError();
            }
        } catch (RuntimeException ex) {
            Logger.f(TAG, "takePicture RuntimeException ", android.util.Log.getStackTraceString(ex));
            bufferCallback.onError();
        }
    }

    /**
     * The requested target is recorded even when no camera is open. Returns 0 on any failure,
     * otherwise the matched range maximum in frames per second; a matched range of 15000–24000
     * returns 24. Unlike adjustCameraParameters, it sends no onPreviewFpsUpdated event.
     */
    @Override
    public int computeSupportedFps(int fps) {
        Logger.i(TAG, "updatePreviewFpsInternal fps: " + fps);
        cameraContext.getStatsCollector().setTargetFps(fps);
        if (camera == null) {
            Logger.d(TAG, "updatePreviewFpsInternal fail mCamera is null");
            return 0;
        }
        try {
            FpsRange fpsRange = cameraContext.getStatsHolder().getMatchedFpsRange(fps);
            if (fpsRange == null) {
                Logger.d(TAG, "updatePreviewFpsInternal fail fpsRange null");
                return 0;
            }
            Logger.i(TAG, "updatePreviewFpsInternal Matchest fpsRange = " + fpsRange.toString());
            Parameters tmpParams = camera.getParameters();
            tmpParams.setPreviewFpsRange(fpsRange.getMin(), fpsRange.getMax());
            camera.setParameters(tmpParams);
            int new_fps = fpsRange.getMax() / 1000;
            Logger.i(TAG, "onPreviewFpsUpdated: " + new_fps);
            cameraContext.getPreviewConfig().setFrameRate(new_fps);
            cameraContext.getStatsCollector().setPreviewFps(new_fps);
            return fpsRange.getMax() / 1000;
        } catch (Exception ex) {
            Logger.f(TAG, "updatePreviewFpsInternal Exception ", android.util.Log.getStackTraceString(ex));
            return 0;
        }
    }

    // 2 = torch, 1 = on, 0 = off, 3 = auto; anything else falls back to off
    private String flashModeToString(int flashMode) {
        if (flashMode == 2) return Parameters.FLASH_MODE_TORCH;
        if (flashMode == 1) return Parameters.FLASH_MODE_ON;
        if (flashMode == 0) return Parameters.FLASH_MODE_OFF;
        if (flashMode == 3) return Parameters.FLASH_MODE_AUTO;
        return Parameters.FLASH_MODE_OFF;
    }
}
