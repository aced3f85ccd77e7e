package camera2;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import camera.callback.BufferCallback;
import camera.callback.FrameCallback;
import log.Logger;

/**
 * Runs a camera API (Camera1Impl, Camera2Impl) on the camera thread of its context: each public
 * call posts its device step there and returns false when the thread is gone. Open and close
 * results go to the listener: onStartOpen/onOpenFinish frame an open (code 0 on success),
 * onStartClose/onCloseFinish a close.
 */
public abstract class BaseCameraImpl {
    protected String TAG = "BaseCameraImpl";
    @NonNull
    protected final CameraContext cameraContext;
    @NonNull
    protected final CameraEventListener callback;

    private volatile boolean cameraOpened;
    private volatile boolean disposed;

    public BaseCameraImpl(@NonNull CameraContext cameraContext, @NonNull CameraEventListener callback) {
        this.cameraContext = cameraContext;
        this.callback = callback;
    }

    /**
     * Opens the camera with the given id and starts its preview; tells the callback onCameraOpened, or
     * onError with the failing step's code.
     */
    public abstract void openCameraDevice(int cameraId, @NonNull FrameCallback frameCallback);

    /**
     * Stops the preview and releases the camera device.
     */
    public abstract void releaseResources();

    protected abstract void setFlashModeDevice(int flashMode);

    protected abstract void takePictureDevice(@NonNull BufferCallback bufferCallback);

    /**
     * Sets the supported frame rate nearest to fps; returns the rate set, 0 when none.
     */
    protected abstract int computeSupportedFps(int fps);

    /**
     * @param tag the preview target (SurfaceHolder or SurfaceTexture); null for the camera
     *            thread's own texture
     */
    public boolean openCamera(final Object tag) {
        Logger.i(TAG, "openCamera tag:" + tag);
        return cameraContext.runOnCameraThread(() -> {
            if (disposed) {
                Logger.i(TAG, "openCamera after dispose");
                return;
            }
            cameraContext.setTag(tag);
            callback.onStartOpen();
            final long start = SystemClock.elapsedRealtime();
            openCameraDevice(cameraContext.getPreviewConfig().getFacing(), new FrameCallback() {
                @Override
                public void onError(int errorCode) {
                    Logger.i(TAG, "open failed code:" + errorCode + " cost:" + (SystemClock.elapsedRealtime() - start));
                    cameraOpened = false;
                    releaseResources();
                    callback.onOpenFinish(errorCode, errorCode, 0);
                }

                @Override
                public void onCameraOpened() {
                    Logger.i(TAG, "opened cost:" + (SystemClock.elapsedRealtime() - start));
                    cameraOpened = true;
                    callback.onOpenFinish(0, 0, 0);
                }
            });
        });
    }

    /**
     * The close result goes to onCloseFinish: code 0 with the time spent closing the camera.
     */
    public boolean closeCamera() {
        Logger.i(TAG, "closeCamera");
        return cameraContext.runOnCameraThread(() -> {
            callback.onStartClose();
            long start = SystemClock.elapsedRealtime();
            cameraOpened = false;
            releaseResources();
            int cost = (int) (SystemClock.elapsedRealtime() - start);
            callback.onCloseFinish(0, 0, cost, 0, cost);
        });
    }

    /**
     * Releases the device after a camera error, without a close report.
     */
    public void closeCameraWhenError() {
        Logger.i(TAG, "closeCameraWhenError");
        cameraContext.runOnCameraThread(() -> {
            cameraOpened = false;
            releaseResources();
        });
    }

    /**
     * Releases the device and ends the camera thread; later calls do nothing.
     */
    public void dispose() {
        Logger.i(TAG, "dispose");
        disposed = true;
        cameraContext.runOnCameraThread(() -> {
            cameraOpened = false;
            releaseResources();
            cameraContext.getThread().dispose();
        });
    }

    public boolean isCameraOpened() {
        return cameraOpened;
    }

    public void setFlashMode(final int flashMode) {
        cameraContext.runOnCameraThread(() -> setFlashModeDevice(flashMode));
    }

    public boolean takePicture(@NonNull final BufferCallback bufferCallback) {
        return cameraContext.runOnCameraThread(() -> takePictureDevice(bufferCallback));
    }

    public void updatePreviewFps(final int fps) {
        cameraContext.runOnCameraThread(() -> {
            int set = computeSupportedFps(fps);
            if (set > 0) {
                callback.onPreviewFpsUpdated(set);
            }
        });
    }
}
