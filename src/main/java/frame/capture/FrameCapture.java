/*
 * Captures one rendered GL frame to an image file per request. onConnected checks the requested
 * path, builds a CaptureConfig and stores the result callback under the lock. The render thread
 * then calls processFrame, which reads the framebuffer and hands the pixels to a queued frame
 * callback or to defaultCallback. defaultCallback posts a SaveTask to the worker pool and reports
 * the saved path or code 5. It then clears the listener so that a new request is accepted.
 */
package frame.capture;

import android.opengl.GLES20;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.camera.CameraOptions;
import app.camera2.CameraSize;
import app.file.monitor.FilePathMonitor;
import gl.AppUtil;
import xmg.mobilebase.androidcamera.CameraController;
import xmg.mobilebase.androidcamera.CameraListener;
import xmg.mobilebase.threadpool.HandlerBuilder;
import xmg.mobilebase.threadpool.HandlerWrapper;
import xmg.mobilebase.threadpool.ThreadBiz;

/**
 * 目前只支持一次截图
 */
public class FrameCapture implements CameraListener {
    private final String tag = "FrameCapture";
    private final HandlerWrapper threadPool;

    private HandlerWrapper handler = HandlerBuilder.ofMain(ThreadBiz.QUAVEFEN).create();
    CameraController camera;
    private boolean capturing;
    private boolean ready = true;
    private CaptureConfig config;
    private final FilePathMonitor filter;
    /**
     * Guards the pending callbacks and config, which the requesting thread, the render thread and
     * the save task all touch.
     */
    private Object lock = new Object();

    public FrameCapture(@NonNull HandlerWrapper pool, FilePathMonitor filter) {
        threadPool = pool;
        this.filter = filter;
    }

    /**
     * Busy while a listener awaits a save or a frame callback is queued; onConnected then answers
     * code 2.
     */
    private boolean isIdle() {
        synchronized (lock) {
            return pendingListener == null && pendingCallback == null;
        }
    }

    public boolean isCapturing() {
        return capturing;
    }

    private static void failCapture(ResultCallback cb) {
        cb.onCode(1);
    }

    private static void rejectCapture(ResultCallback cb) {
        cb.onCode(6);
    }

    private CameraListener.FrameDataCallback pendingCallback;
    private ResultCallback pendingListener;

    /**
     * Reads config at frame time. A null config size is passed as bitmapReuse, so the save skips
     * fitting.
     */
    private FrameDataCallback defaultCallback = new FrameDataCallback() {
        @Override
        public void onFrameData(ByteBuffer buffer, CameraSize patternSize) {
            CameraSize viewSize = config.getSize();
            threadPool.post("onFrameCaptured", new SaveTask(config, buffer, patternSize, viewSize, viewSize == null, new PictureCallback() {
                @Override
                public void onSaved(String path) {
                    // Clearing the listener under the lock ends the busy state, and the null check
                    // stops a second report from reaching the listener.
                    synchronized (lock) {
                        if (pendingListener != null) {
                            pendingListener.onText(path);
                            pendingListener = null;
                        }
                    }
                }

                @Override
                public void onError() {
                    synchronized (lock) {
                        if (pendingListener != null) {
                            pendingListener.onCode(5);
                            pendingListener = null;
                        }
                    }
                }
            }));

        }
    };

    public void setCamera(CameraController camera) {
        this.camera = camera;
    }

    /**
     * GL calls need the thread that holds the context, after the frame has been drawn. A queued
     * frame callback is used once and then cleared. capturing is reset in every case.
     */
    public void processFrame(@NonNull CameraSize size) {
        synchronized (lock) {

            if (ready) {
                GLES20.glViewport(0, 0, size.getWidth(), size.getHeight());
                FrameDataCallback cb = pendingCallback;
                if (cb !=null) {
                    cb.onFrameData(readPixels(size), size);
                    pendingCallback = null;
                } else {
                    defaultCallback.onFrameData(readPixels(size), size);
                }
            }
            capturing = false;
        }

    }

    /**
     * Needs 4 bytes per pixel, so 720x1280 takes 3,686,400 bytes. The rewind makes later reads
     * start at the first pixel. A null size gives a null buffer, which SaveTask reports as an
     * error.
     */
    public ByteBuffer readPixels(CameraSize size) {
        ByteBuffer buffer = null;
        if (size != null) {
            buffer = ByteBuffer.allocateDirect(4 * size.getWidth() * size.getHeight());
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            GLES20.glReadPixels(0, 0, size.getWidth(), size.getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            AppUtil.checkGlError("glReadPixels");
            buffer.rewind();
        }
        return buffer;
    }

    @Override
    public void onConnected(CameraOptions options, ResultCallback callback) {
        // A null or empty name gets code 1 and a rejected path gets code 6, both posted to the
        // main thread.
        if (options.getName() == null || options.getName().isEmpty()) {
            handler.post("FrameCapturecaptureHighQualityPicture", () -> failCapture(callback));
            return;
        }
        FilePathMonitor filterMonitor = this.filter;
        if (filterMonitor != null && !filterMonitor.isPathValid(options.getName())) {
            handler.post("FrameCapturecaptureHighQualityPicture", () -> rejectCapture(callback));
            return;
        }

        synchronized (lock) {
            if (!isIdle()) {
                callback.onCode(2);
                return;
            }
            // Maps quality to the format code, name to the path and retries to the fit mode.
            config = CaptureConfig.builder().setFormat(options.getQuality()).setPath(options.getName()).setSize(options.getSize()).setFitMode(options.getRetries()).build();
            pendingListener = callback;
            ready = true;
            capturing = true;
        }
    }

}
