/*
 * Decodes barcodes from image files on the device, first by handing the file path to the PDA scan
 * service and waiting for its callback, then, if that yields no text, by decoding the bitmap
 * in-process with the configured algorithms. decode is the entry point. decodeWithPda registers a
 * pending entry keyed by path, asks PdaScanManager to scan that path on a single-thread executor,
 * and blocks up to 500 ms on a latch. onScanWithImage releases that latch when a result for the
 * same path arrives. pendingDecodes and taskKeysByPath are the state shared between the waiting
 * worker thread and the listener callback. decodeBitmap needs updateHints to have run first,
 * because decodeManager starts as null.
 */
package com.melvetor.bg.scan.localScan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import app.yuv.DecodeResult;
import app.yuv.SingleResultOcrAlgorithm;
import app.yuv.YuvConverter;

import barcode.format.BarcodeFormats;

import com.melvetor.bg.base.util.DirUtil;
import com.melvetor.bg.devicefeatureapi.DeviceFeatureManager;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.ocr.OcrLog;
import com.melvetor.bg.pdascan.PdaScanManager;
import com.melvetor.bg.pdascan.ScanListener;
import com.melvetor.bg.pdascan.ScanResult;
import com.melvetor.bg.scan.sdk.decoding.flows.DecodeManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;

import decoder.ZxingDecoder;


import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.thread.NamedThreadFactory;
import app.thread.ThreadUtil2;

import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

/**
 * 图片本地解码
 */
public class LocalDecodeInstance implements ScanListener {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed object.
     */
    private static volatile LocalDecodeInstance instance;
    /**
     * Null until updateHints runs, and decodeBitmap returns an empty result while it is null.
     */
    private DecodeManager decodeManager;

    /**
     * 单线程池
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("localScan"));

    /**
     * Maps each task key to the latch and result of a caller blocked in decodeWithPda; that caller
     * removes its entry after the wait, whether or not a result came.
     */
    private final ConcurrentHashMap<String, PendingDecode> pendingDecodes = new ConcurrentHashMap<>();
    /**
     * Maps a scanned path to every task key waiting on it, so one callback for a path releases all
     * callers scanning that path. Changes are made under a lock on this map so that adding a key,
     * removing a key and dropping an empty list each happen as one step.
     */
    private final ConcurrentHashMap<String, List<String>> taskKeysByPath = new ConcurrentHashMap<>();

    /**
     * Hidden directory at the external storage root that holds copies of images stored outside
     * external storage.
     */
    private final File tempDir = new File(Environment.getExternalStorageDirectory(), ".scanTempDir");
    /**
     * Time of the last accepted cleanup; it starts at zero, so the first call to
     * cleanExpiredTempFiles always runs.
     */
    private long lastCleanTime = 0;

    /**
     * Registering here means the singleton receives every image scan result from PdaScanManager
     * for as long as it lives.
     */
    private LocalDecodeInstance() {
        PdaScanManager.getInstance().addListener(this);
        ensureTempDir(true);
    }

    /**
     * Parses hints as comma-separated integer format codes; for "1,x,3" the part "x" fails to
     * parse and is skipped, leaving codes 1 and 3. Empty or null hints give ZXing all 1D, QR and
     * Data Matrix formats and leave formats empty.
     */
    private DecodeManager buildDecodeManager(String hints) {
        List<Integer> formats = new CopyOnWriteArrayList<>();
        Hashtable<DecodeHintType, Object> hashtable = new Hashtable<>();
        Vector<BarcodeFormat> barcodeFormats = new Vector<>();
        if (TextUtils.isEmpty(hints)) {
            barcodeFormats.addAll(BarcodeFormats.ONE_D_FORMATS);
            barcodeFormats.addAll(BarcodeFormats.QR_FORMATS);
            barcodeFormats.addAll(BarcodeFormats.DATA_MATRIX_FORMATS);
        } else {
            String[] parts = hints.split(",");
            for (String part : parts) {
                try {
                    int code = Integer.parseInt(part);
                    formats.add(code);
                    barcodeFormats.add(BarcodeFormats.toBarcodeFormat(code));
                } catch (Exception ignore) {
                }
            }
        }
        hashtable.put(DecodeHintType.POSSIBLE_FORMATS, barcodeFormats);
        // TRY_HARDER makes ZXing trade speed for accuracy on each image.
        hashtable.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        MultiFormatReader multiFormatReader = new MultiFormatReader();
        multiFormatReader.setHints(hashtable);
        List<SingleResultOcrAlgorithm> ocrAlgorithms = new ArrayList<>();
        // ZXing is always the first algorithm; a device-specific one is appended only when the
        // device feature returns one for these format codes.
        ZxingDecoder zxingDecoder = new ZxingDecoder(multiFormatReader);
        ocrAlgorithms.add(zxingDecoder);
        SingleResultOcrAlgorithm deviceOcrAlgorithm = DeviceFeatureManager.getInstance().getDeviceFeature().getFeatureZbarFlow(formats);
        if (deviceOcrAlgorithm != null) {
            ocrAlgorithms.add(deviceOcrAlgorithm);
        }

        return new DecodeManager(ocrAlgorithms, formats);
    }

    @NonNull
    private LocalDecodeResult decodeBitmap(@NonNull String file) {
        LocalDecodeResult localDecodeResult = new LocalDecodeResult();
        Bitmap bitmap = BitmapFactory.decodeFile(file);
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            // Rotates the image 90 degrees counter-clockwise before it is decoded.
            matrix.postRotate(-90);
            Bitmap toSend = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            if (toSend == null || decodeManager == null) {
                return localDecodeResult;
            }
            // The buffer holds one ARGB int per pixel, so 1080x1920 gives 2,073,600 entries. These
            // are converted to NV21, the YUV layout the decode algorithms take.
            int[] data = new int[toSend.getWidth() * toSend.getHeight()];
            toSend.getPixels(data, 0, toSend.getWidth(), 0, 0, toSend.getWidth(), toSend.getHeight());
            byte[] nv21Data = YuvConverter.argbToNv21(data, toSend.getWidth(), toSend.getHeight());

            DecodeResult result = decodeManager.decodeWithFallback(nv21Data, toSend.getWidth(), toSend.getHeight(), null, true);
            // Cost runs from when the result object was created, so it includes bitmap loading,
            // rotation and conversion.
            localDecodeResult.cost = System.currentTimeMillis() - localDecodeResult.startDecodeTime;
            if (result != null) {
                localDecodeResult.text = result.text;
            }
            // Records the main algorithm's name even when no text was found.
            localDecodeResult.algorithmName = decodeManager.getAlgorithmInfos().main.name;
        }
        return localDecodeResult;
    }

    @WorkerThread
    private LocalDecodeResult decodeWithPda(@NonNull final String scanPath) {
        long decodeStartTime = System.currentTimeMillis();

        LocalDecodeResult pdaScanResult = new LocalDecodeResult();
        pdaScanResult.algorithmName = LocalDecodeResult.ALGORITHM_PDA;

        if (!TextUtils.isEmpty(scanPath) && PdaScanManager.getInstance().needsImageFile()) {
            File originFile = new File(scanPath);
            if (!originFile.exists() || originFile.isDirectory()) {
                pdaScanResult.cost = 1;
                return pdaScanResult;
            }
            boolean awaitResult = false;
            ensureTempDir(false);
            File tempFile = null;
            String path = scanPath;
            try {
                long cpStartTime = System.currentTimeMillis();
                String fileCanonicalPath = originFile.getCanonicalPath();
                //如果不是外部存储，就复制一份到外部存储
                if (!fileCanonicalPath.startsWith(android.os.Environment.getExternalStorageDirectory().getCanonicalPath())) {
                    // The name joins a hex hash of the canonical path, the last-modified time, the
                    // size and the file name. An unchanged file therefore maps to the same copy
                    // and reuses it, while an edited file gets a new copy.
                    tempFile = new File(tempDir, "." + Integer.toHexString(fileCanonicalPath.hashCode()) + "_"
                            + originFile.lastModified() + "_" + originFile.length() + "_" + originFile.getName());
                    // From here on the temp path is both what gets scanned and the key results are
                    // matched on; if anything before this line throws, path stays the original.
                    path = tempFile.getAbsolutePath();
                    if (!tempFile.exists()) {
                        boolean result = DirUtil.copyFile(fileCanonicalPath, path);
                        pdaScanResult.cpCost = System.currentTimeMillis() - cpStartTime;
                        OcrLog.debug("copy  " + path + " result " + result + ",cost " + pdaScanResult.cpCost);
                    } else {
                        OcrLog.debug("scan temp file already exists");
                    }
                }
            } catch (Throwable throwable) {
                OcrLog.error("check file readable exception " + throwable.getMessage());
            }

            // Key combines path, start time and thread, so separate calls on one path get separate
            // entries.
            final String taskKey = path + "_" + System.currentTimeMillis() + "_" + Thread.currentThread().getId();

            // A count of one means the first callback for this path ends the wait.
            CountDownLatch countDownLatch = new CountDownLatch(1);
            PendingDecode decodeInfo = new PendingDecode(countDownLatch, pdaScanResult);
            // The entry is registered before the scan is requested, so even a fast callback finds
            // it.
            pendingDecodes.put(taskKey, decodeInfo);

            synchronized (taskKeysByPath) {
                List<String> reqs = taskKeysByPath.get(path);
                if (reqs == null) {
                    reqs = new CopyOnWriteArrayList<>();
                }

                reqs.add(taskKey);

                taskKeysByPath.put(path, reqs);
            }

            final String finalPath = path;
            // setScanParam runs on the single-thread executor, so scan requests are serialized and
            // this thread goes straight to waiting.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    PdaScanManager.getInstance().setScanParam(finalPath);
                }
            });

            try {
                // A false result means 500 ms passed without a callback; the result then keeps
                // empty text and decode falls back to the bitmap.
                awaitResult = countDownLatch.await(500, TimeUnit.MILLISECONDS);
            } catch (Throwable ignore) {
            }

            OcrLog.debug("decodeUsePdaScan await " + awaitResult);

            try {
                // Removed whether or not the wait succeeded, so a callback that arrives later
                // finds no entry for this key.
                pendingDecodes.remove(taskKey);
                OcrLog.info("scan img info map size:" + pendingDecodes.size());
                synchronized (taskKeysByPath) {
                    if (taskKeysByPath.containsKey(path)) {
                        List<String> value = taskKeysByPath.get(path);
                        if (value != null) {
                            value.remove(taskKey);
                            OcrLog.info(taskKey + " remove,map key list size:" + value.size());
                            if (value.isEmpty()) {
                                taskKeysByPath.remove(path);
                            }
                            OcrLog.info("scan same list size:" + taskKeysByPath.size());
                        }
                    }
                }
            } catch (Throwable e) {
                OcrLog.error("decodeUsePdaScan clear exception:" + e.getMessage());
            }

            if (tempFile != null && tempFile.exists()) {
                final File finalTempFile = tempFile;
                // The copy is deleted 30 seconds later on the shared pool, so another call on the
                // same unchanged file within that time reuses it instead of copying again.
                ThreadPool.getInstance().scheduleDelayed(ThreadBiz.Home, "deleteTemp", new Runnable() {
                    @Override
                    public void run() {
                        try {
                            boolean result = finalTempFile.delete();
                            OcrLog.debug("delete temp " + finalTempFile.getAbsolutePath() + " result " + result);
                        } catch (Throwable ignore) {
                        }
                    }
                }, 30 * 1000);
            }
        }

        // Overwrites any cost set by onScanWithImage, so the reported cost spans the whole call,
        // including copying and waiting.
        pdaScanResult.cost = (System.currentTimeMillis() - decodeStartTime);
        return pdaScanResult;
    }

    public static LocalDecodeInstance getInstance() {
        if (instance == null) {
            synchronized (LocalDecodeInstance.class) {
                if (instance == null) {
                    instance = new LocalDecodeInstance();
                }
            }
        }
        return instance;
    }

    /**
     * mkdir creates only the last directory level; print controls the log line when the directory
     * already exists.
     */
    private void ensureTempDir(boolean print) {
        if (!tempDir.exists()) {
            try {
                boolean result = tempDir.mkdir();
                OcrLog.debug("temp dir create " + result);
            } catch (Throwable throwable) {
                OcrLog.error("temp dir create exception:" + throwable.getMessage());
            }
        } else if (print) {
            OcrLog.debug("temp dir already exist");
        }
    }

    @Override
    public void onScanWithoutImage(ScanResult result) {
        // ignore
    }

    @Override
    public void onScanWithImage(ScanResult result) {
        // A result without an image path can't be matched to any waiting call, so it is dropped.
        if (result == null || TextUtils.isEmpty(result.decodeImgPath)) {
            OcrLog.error("scan result ill:" + result);
            return;
        }

        // Matching is by exact string, so decodeImgPath must equal the path passed to
        // setScanParam, which is the temp copy's absolute path when a copy was made.
        List<String> taskKeys = taskKeysByPath.get(result.decodeImgPath);

        if (taskKeys == null || taskKeys.isEmpty()) {
            OcrLog.error("result return without map key list:" + result);
            return;
        }

        // Every waiting key for the path gets the same code; keys whose entry was already removed
        // after a timeout are skipped.
        for (String taskKey : taskKeys) {
            PendingDecode decodeInfo = pendingDecodes.get(taskKey);

            if (decodeInfo == null) {
                OcrLog.error("result return without scan img info" + result);
                continue;
            }

            if (decodeInfo.result == null) {
                decodeInfo.result = new LocalDecodeResult();
                OcrLog.error("result return but origin decode result null");
            }
            // Measured from when the waiting result was created; decodeWithPda replaces this value
            // after the wait.
            decodeInfo.result.cost = System.currentTimeMillis() - decodeInfo.result.startDecodeTime;
            decodeInfo.result.text = result.code;

            if (decodeInfo.latch != null) {
                // Counting down after writing the text means the woken caller sees it, because
                // CountDownLatch orders actions before countDown ahead of those after await
                // returns.
                decodeInfo.latch.countDown();
            }
        }
    }

    @WorkerThread
    public LocalDecodeResult decode(String file) {
        LocalDecodeResult ret = new LocalDecodeResult();
        if (!TextUtils.isEmpty(file)) {
            if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("scan.local_decode_with_pda", true)) {
                LocalDecodeResult pdaDecodeResult = decodeWithPda(file);
                Log.d("TmsOcr", "decode with pda:" + pdaDecodeResult);
                if (!TextUtils.isEmpty(pdaDecodeResult.text)) {
                    ret = pdaDecodeResult;
                } else {
                    // On fallback, the PDA copy time is kept and the PDA time is added to the
                    // bitmap time; for example, a 500 ms wait plus 120 ms of bitmap decoding
                    // reports cost 620.
                    ret = decodeBitmap(file);
                    ret.cpCost = pdaDecodeResult.cpCost;
                    ret.cost += pdaDecodeResult.cost;
                }
            } else {
                ret = decodeBitmap(file);
            }
        }
        return ret;
    }

    /**
     * The previous manager is destroyed before the new one is built from hints.
     */
    public void updateHints(String hints) {
        DecodeManager last = decodeManager;
        if (last != null) {
            last.destroy();
        }
        decodeManager = buildDecodeManager(hints);
    }

    /**
     * Runs at most once per 12 hours: after an accepted call at time T, calls before T plus
     * 43,200,000 ms do nothing. An accepted call deletes, in the background, each temp file last
     * modified more than 12 hours before now.
     */
    public void cleanExpiredTempFiles() {
        final long intervalMillis = 24 * 60 * 60 * 1000L;
        final long now = System.currentTimeMillis();
        if (now - lastCleanTime > intervalMillis / 2) {
            lastCleanTime = now;
            ThreadUtil2.execute(new Runnable() {
                @Override
                public void run() {
                    OcrLog.debug("clear temp dir");
                    try {
                        if (tempDir == null || !tempDir.exists() || !tempDir.isDirectory()) {
                            return;
                        }
                        File[] files = tempDir.listFiles();
                        if (files == null || files.length <= 0) {
                            return;
                        }
                        OcrLog.debug("start to delete temp img " + files.length);

                        for (File file : files) {
                            if (file != null && file.exists()) {
                                long gap = now - file.lastModified();
                                String fileName = file.getAbsolutePath();
                                if (gap > intervalMillis / 2) {
                                    boolean result = file.delete();
                                    OcrLog.debug("delete temp img " + fileName + ",delete result " + result);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        OcrLog.error("delete temp img exception:" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Pairs the latch a caller waits on with the result object that the listener fills in.
     */
    public static class PendingDecode {
        public LocalDecodeResult result;
        public CountDownLatch latch;

        public PendingDecode(CountDownLatch latch, LocalDecodeResult result) {
            this.latch = latch;
            this.result = result;
        }
    }

    /**
     * Outcome of one decode: text stays empty when nothing was decoded. cost and cpCost are
     * milliseconds, and cpCost covers only the copy into the temp directory.
     */
    public static class LocalDecodeResult implements Serializable {

        private static final long serialVersionUID = 7544949114444378775L;

        public static final String ALGORITHM_PDA = "pda";

        public String text = "";
        public long startDecodeTime = 0;
        public long cost = 0;
        public long cpCost = 0;
        public String algorithmName = "unknown";

        /**
         * startDecodeTime is set here, so costs measured from it start when the result object is
         * created.
         */
        public LocalDecodeResult() {
            startDecodeTime = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return "LocalDecodeResult{" +
                    "text='" + text + '\'' +
                    ", cost=" + cost +
                    ", cpCost=" + cpCost +
                    ", algorithmName='" + algorithmName + '\'' +
                    '}';
        }
    }
}
