package com.melvetor.bg.scan.sdk.uploadscan;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.view.View;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.scan3.ScanUploadManager;

/**
 * Uploads, when remote config switches it on, the first decoded camera frame of a scan
 * (uploadFrame) and a snapshot of pages before the watermark goes on (processView), as JPEG
 * through ScanUploadManager's success upload, one at a time on its own thread.
 */
public class UploadExecutorInstance {
    private static final String TAG = "UploadExecutorInstance";
    private static final int JPEG_QUALITY = 80;

    private static volatile UploadExecutorInstance instance;

    private ExecutorService executor;
    private volatile boolean frameUploadEnabled;
    private volatile boolean viewUploadEnabled;

    public static UploadExecutorInstance getInstance() {
        if (instance == null) {
            synchronized (UploadExecutorInstance.class) {
                if (instance == null) {
                    instance = new UploadExecutorInstance();
                }
            }
        }
        return instance;
    }

    private UploadExecutorInstance() {
    }

    /**
     * Reads the switches and makes the upload thread; both switches are off by default.
     */
    public synchronized void start() {
        RemoteConfigApi config = ModuleApi.get(RemoteConfigApi.class);
        frameUploadEnabled = config != null && config.isFlowControl("scan.upload_decode_frame", false);
        viewUploadEnabled = config != null && config.isFlowControl("scan.upload_page_view", false);
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "UploadExecutor"));
        }
        Log.info(TAG, "start frameUpload=%s viewUpload=%s", frameUploadEnabled, viewUploadEnabled);
    }

    public boolean shouldProcessView() {
        return viewUploadEnabled && executor != null;
    }

    /**
     * The view must have its drawing cache enabled.
     */
    public void processView(View view) {
        if (!shouldProcessView()) {
            return;
        }
        Bitmap cache = view.getDrawingCache();
        if (cache == null) {
            return;
        }
        final Bitmap snapshot = cache.copy(Bitmap.Config.ARGB_8888, false);
        executor.execute(() -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            snapshot.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            upload("view", out.toByteArray());
        });
    }

    /**
     * nv21: one NV21 frame of width x height.
     */
    public void uploadFrame(final byte[] nv21, final int width, final int height) {
        if (!frameUploadEnabled || executor == null || nv21 == null) {
            return;
        }
        final byte[] frame = nv21.clone();
        executor.execute(() -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            YuvImage image = new YuvImage(frame, ImageFormat.NV21, width, height, null);
            if (image.compressToJpeg(new Rect(0, 0, width, height), JPEG_QUALITY, out)) {
                upload("frame", out.toByteArray());
            }
        });
    }

    private void upload(String code, byte[] jpeg) {
        ScanUploadManager manager = ScanUploadManager.getInstance();
        String path = manager.buildSavePathNow(code, false);
        Log.info(TAG, "upload %s size=%s path=%s", code, jpeg.length, path);
        manager.saveBytesAndUploadSuccessAsync(false, path, jpeg);
    }
}
