/*
 * Turns hardware scan-key presses on a Brivavio PDA into ScanResults and handles their image
 * uploads. A key down resets the press flags and reloads formats. Each camera frame from
 * CpgBrivavioBarcodeManager is then decoded on a single worker thread until one yields text, and a
 * key up with no completed result uploads the last frame as a failure. Results from the barcode
 * manager and from scanWithImage both pass through onScanResult, which picks an upload path from
 * ScanUploadManager flags and hands the result to PdaScanManager. Resume starts the scanner and
 * connects the decoder service; pause and stop split release and disconnect between them according
 * to remote flags read at resume and pause.
 */
package app.scan.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;

import app.config6.AppContext;
import app.scan3.ScanUploadManager;
import app.yuv.DecodeResult;

import com.melvetor.bg.base.util.RomUtil;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.pdascan.PdaScanManager;
import com.melvetor.bg.pdascan.ScanResult;
import com.melvetor.bg.pdascan.device.IScan;
import com.melvetor.bg.pdascan.device.ScanHelper;
import com.melvetor.bg.pdascan.device.brivavio.CpgBrivavioBarcodeManager;
import com.melvetor.bg.scan.sdk.decoding.flows.DecodeManager;
import com.brivavio.barcode.bean.BarcodeBean;
import com.blankj.utilcode.util.FileIOUtils;
import com.brivavio.barcode.util.ThreadUtil;
import com.brivavio.decoder.DecoderFactory;
import com.brivavio.decoder.IDecoder;
import com.brivavio.decoder.StatusCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Scanner for Brivavio PDAs: live frames are decoded by decodeManager, image files by the Brivavio
 * decoder service. The press state is kept in scanEnabled, decoding and resultReceived, which the
 * key, frame and completion callbacks share.
 */
public class BrivavioScanner implements IScan<ScanResult> {

    /**
     * Tracks an asynchronous scanner release: released is true from onReleaseBegin to
     * onReleaseEnd. A resume that arrives in between is replayed once the release ends, with a
     * null Activity, which onActivityResume does not read.
     */
    private final ReleaseListener releaseListener = new ReleaseListener() {
        @Override
        public void onReleaseEnd() {
            Log.info("BrivavioScan", "on release end");
            released = false;
            if (resumeAfterRelease) {
                Log.error("BrivavioScan", "resume after release,start resume");
                resumeAfterRelease = false;
                onActivityResume(null);
            }
        }

        @Override
        public void onReleaseBegin() {
            released = true;
        }
    };
    private boolean released = false;
    /**
     * Set by onActivityResume while a release is in progress, and cleared before the replay so the
     * replay runs once.
     */
    private boolean resumeAfterRelease = false;
    /**
     * Read from remote config on each resume. True defers destroying the barcode manager to stop;
     * false destroys it on pause.
     */
    private boolean releaseWhenDetach = true;
    /**
     * Read from remote config on each pause and used by the next stop; it starts true, so a stop
     * before any pause still disconnects.
     */
    private boolean disconnectWhenDetach = true;
    private IDecoder decoder;
    private DecodeManager decodeManager;
    /**
     * scanEnabled is true from key down until key up or a decoded frame. decoding guards the
     * single frame decode in flight. resultReceived records whether onScanCompleted ran during
     * this press.
     */
    private AtomicBoolean scanEnabled = new AtomicBoolean(false);
    private AtomicBoolean decoding = new AtomicBoolean(false);
    private AtomicBoolean resultReceived = new AtomicBoolean(false);
    /**
     * Raw config string last applied to decodeManager, compared verbatim so an unchanged config
     * does not rebuild it.
     */
    private String scanFormats = "";
    /**
     * One worker thread, so frame decodes never overlap and run in submission order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    public String imageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/maicaimendianduan/";
    public File imageDirFile = new File(imageDir);
    /**
     * Last frame buffer accepted for decoding, kept for the failed upload on key up; only the
     * array reference is stored.
     */
    private byte[] lastImageData;
    private int lastWidth;
    private int lastHeight;
    /**
     * True between onActivityResume and onActivityPause; it gates reconnecting the decoder and the
     * key-up failure upload.
     */
    private boolean resumed = false;
    /**
     * Reset at each key down; failure uploads pass the time elapsed since then.
     */
    private long scanStartTime = System.currentTimeMillis();
    private long scanCount = 0;
    /**
     * Mirrors the decoder service connection; scanWithImage, needsImageFile and
     * refreshDecoderParams all depend on it.
     */
    private boolean connected = false;

    private StatusCallback statusCallback = new StatusCallback() {
        @Override
        public void onConnectFailed() {
            Log.info("BrivavioScan", "decode onConnectFailed");
            connected = false;
        }

        @Override
        public void onConnectSuccess() {
            Log.info("BrivavioScan", "decode onConnectSuccess");
            connected = true;
            // Parameters can only be pushed once connected, so initDecoder runs first and then the
            // barcode manager's params are applied; onDecoderInit applies them again.
            int ret = decoder.initDecoder();
            refreshDecoderParams("connect Success and init result " + ret);
        }

        @Override
        public void onDecoderInit(int i) {
            Log.info("BrivavioScan", "decoder init " + i);
            refreshDecoderParams("decoder init " + i);
        }

        @Override
        public void onDisconnect() {
            Log.info("BrivavioScan", "decode onDisconnect");
            connected = false;
            // Reconnects only while resumed, so a disconnect that arrives after pause is left
            // alone.
            if (resumed) {
                decoder.connectService(statusCallback);
            }
        }
    };

    /**
     * Copies every key/value pair from the barcode manager's parameter set onto the image decoder.
     * It is skipped, with a log, when there is no decoder, no parameter set or no connection; an
     * empty set applies nothing.
     */
    private void refreshDecoderParams(String logRemark) {
        SparseIntArray scanParams = CpgBrivavioBarcodeManager.getInstance(AppContext.getContext()).getAllParams();
        if (decoder == null || scanParams == null || !connected) {
            Log.error("BrivavioScan", "ignore refreshDecoderParams of env ill");
            return;
        }
        for (int i = 0; i < scanParams.size(); i++) {
            int key = scanParams.keyAt(i);
            int value = scanParams.valueAt(i);
            decoder.setParam(key, value);
        }
        android.util.Log.i("ScanService", logRemark + " set decode scan params:" + scanParams);
    }

    ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onResultYuv(byte[] bmpBuf, byte[] yuvBuf, int width, int height) {
            // compareAndSet admits one frame at a time. Frames that arrive while another is
            // decoding, or outside a key press, are dropped rather than queued.
            if (!scanEnabled.get() || !decoding.compareAndSet(false, true)) {
                Log.info("BrivavioScan", "ignore onResultYuv");
                return;
            }
            lastImageData = bmpBuf;
            lastWidth = width;
            lastHeight = height;
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    decoding.set(true);
                    ScanUploadManager scanUploadManager = ScanUploadManager.getInstance();
                    boolean successUploadEnabled = scanUploadManager.isSuccessUploadEnabled();
                    boolean bizErrorUploadEnabled = scanUploadManager.isUploadBlocked();
                    // Decoded with the formats of the current decodeManager. Null or empty text
                    // discards this frame and lets a later frame try.
                    DecodeResult code = decodeManager.decode(yuvBuf, width, height, null);
                    if (code != null && !TextUtils.isEmpty(code.text)) {
                        // Clearing scanEnabled first makes later frames of the same press stop at
                        // the gate, so one press yields at most one frame result.
                        scanEnabled.set(false);
                        long resultTime = System.currentTimeMillis();
                        // The start time comes from the barcode manager's last decode time, not
                        // from scanStartTime.
                        ScanResult scanResult = new ScanResult(CpgBrivavioBarcodeManager.getInstance(AppContext.getContext()).getLastDecodeTime(), resultTime, true);
                        scanResult.code = code.text;
                        scanResult.formatType = code.barcodeFormat;
                        scanResult.success = true;
                        BarcodeBean.BarcodeDetailsBean barcodeDetailsBean = new BarcodeBean.BarcodeDetailsBean();
                        barcodeDetailsBean.code = code.text;
                        barcodeDetailsBean.imageUrl = "";
                        if (successUploadEnabled || bizErrorUploadEnabled) {
                            // The path embeds the decoded text, which can contain separators or
                            // dots, so it is used only if it resolves inside imageDir.
                            String imagePath = imageDir + resultTime + ".bmp" + "_" + scanResult.code + "_" + scanResult.traceId;
                            if (isInsideImageDir(imagePath)) {
                                barcodeDetailsBean.imageUrl = imagePath;
                            } else {
                                Log.error("BrivavioScan", "ignore scan img path outside image dir");
                            }
                        }
                        scanResult.result = barcodeDetailsBean;
                        // The result is parsed before any image is written; imageUrl is only a
                        // planned path at this point.
                        PdaScanManager.getInstance().parseScanResult(scanResult);
                        // Stopping the scanner and writing the image run off the decode worker. A
                        // success upload also needs the gap check to pass; otherwise, when
                        // isUploadBlocked was true, the bitmap is only written to imageUrl
                        // locally.
                        ThreadUtil.runOnSingleThread(() -> {
                            try {
                                CpgBrivavioBarcodeManager.getInstance(AppContext.getContext()).stopScanWithFeedback();
                                if (!TextUtils.isEmpty(barcodeDetailsBean.imageUrl)) {
                                    if (successUploadEnabled && scanUploadManager.isBeyondUploadGap(0)) {
                                        Log.info("BrivavioScan", "upload scan success");
                                        ScanUploadManager.getInstance().saveBytesAndUploadSuccessAsync(true, barcodeDetailsBean.imageUrl, bmpBuf);
                                    } else if (bizErrorUploadEnabled) {
                                        Log.info("BrivavioScan", "upload scan biz error");
                                        FileIOUtils.writeFileFromBytesByStream(barcodeDetailsBean.imageUrl, bmpBuf);
                                    }
                                }
                            } catch (Throwable e) {
                                Log.errorWithThrowable("BrivavioScan", "stopVideo", e);
                            }
                        });
                    }
                    // Reset on every path, success or not, so the next frame can pass the gate.
                    decoding.set(false);
                }
            });
        }

        @Override
        public void onDecodeFailed(byte[] bmpBuf, int bmpWidth, int bmpHeight) {
            Log.info("BrivavioScan", "on decode failed");
            ScanUploadManager scanUploadManager = ScanUploadManager.getInstance();
            // Uploads the failing bitmap only when failed upload is on, the gap check with
            // argument 2 passes and the buffer has positive dimensions; the duration is measured
            // from the last key down.
            if (ScanUploadManager.getInstance().isFailedUploadEnabled() && scanUploadManager.isBeyondUploadGap(2) && bmpBuf != null && bmpWidth > 0 && bmpHeight > 0) {
                long currentTimeMillis = System.currentTimeMillis();
                scanUploadManager.saveBytesAndUploadFailedAsync(true, ScanUploadManager.getInstance().buildSavePathNow("", true), bmpBuf, currentTimeMillis - scanStartTime);
            }
        }

        @Override
        public void onScanResult(@NonNull ScanResult scanInfo) {
            boolean scanSuccessUploadEnabled = ScanUploadManager.getInstance().isSuccessUploadEnabled();
            boolean scanUploadBlocked = ScanUploadManager.getInstance().isUploadBlocked();
            boolean scanFailedUploadEnabled = ScanUploadManager.getInstance().isFailedUploadEnabled();
            // A result with text gets a success path when success upload is on or isUploadBlocked
            // is true. One without text gets a failure path only when failed upload is on. An
            // existing result object is reused, and a new one is created when it is null.
            if (!TextUtils.isEmpty(scanInfo.code) && (scanSuccessUploadEnabled || scanUploadBlocked)) {
                if (scanInfo.result == null) {
                    scanInfo.result = new BarcodeBean.BarcodeDetailsBean();
                }
                scanInfo.result.imageUrl = ScanUploadManager.getInstance().buildSavePathNow(scanInfo.code, false);
            } else if (TextUtils.isEmpty(scanInfo.code) && scanFailedUploadEnabled) {
                if (scanInfo.result == null) {
                    scanInfo.result = new BarcodeBean.BarcodeDetailsBean();
                }
                scanInfo.result.imageUrl = ScanUploadManager.getInstance().buildSavePathNow("", true);
            }
            PdaScanManager.getInstance().parseScanResult(scanInfo);
            // Nothing is saved unless a path was assigned above or came with the result.
            if (scanInfo.result != null && !TextUtils.isEmpty(scanInfo.result.imageUrl)) {
                // decodeImgPath is set by scanWithImage, so image-file scans copy that file.
                // Hardware scans fall to the else branch and use the manager's last image bytes.
                if (!TextUtils.isEmpty(scanInfo.decodeImgPath)) {
                    Log.info("BrivavioScan", "scan with img save scan img");
                    if (new File(scanInfo.decodeImgPath).exists()) {
                        if (TextUtils.isEmpty(scanInfo.code) && scanFailedUploadEnabled) {
                            Log.info("BrivavioScan", "scan with img uploadScanFailed");
                            ScanUploadManager.getInstance().saveAndUploadFailedAsync(false, scanInfo.result.imageUrl, scanInfo.decodeImgPath, scanInfo.getScanResultTime - scanInfo.reportInfo.startScanTime);
                        } else if (!TextUtils.isEmpty(scanInfo.code)) {
                            if (scanSuccessUploadEnabled) {
                                Log.info("BrivavioScan", "scan with img uploadScanSuccess ");
                                ScanUploadManager.getInstance().saveAndUploadSuccessAsync(false, scanInfo.result.imageUrl, scanInfo.decodeImgPath);
                            } else if (scanUploadBlocked) {
                                Log.info("BrivavioScan", "scan with img uploadScanBizError");
                                ThreadUtil.runOnSingleThread(() -> {
                                    ScanUploadManager.getInstance().saveFile(scanInfo.result.imageUrl, scanInfo.decodeImgPath, null);
                                });
                            }
                        }
                    } else {
                        Log.error("BrivavioScan", "scan with img error of file not exists");
                    }
                } else {
                    Log.info("BrivavioScan", "save scan img");
                    byte[] lastImage = CpgBrivavioBarcodeManager.getInstance(AppContext.getContext()).getLastImage();
                    if (lastImage != null && lastImage.length != 0) {
                        // The upload works on its own copy of the bytes, taken once here.
                        byte[] dest = new byte[lastImage.length];
                        try {
                            System.arraycopy(lastImage, 0, dest, 0, lastImage.length);
                        } catch (Throwable e) {
                            Log.error("BrivavioScan", "array copy exception:" + e.getMessage());
                        }
                        // Failure wins when there is no code. Otherwise success upload is
                        // preferred, and isUploadBlocked only writes the file locally without
                        // uploading.
                        if (TextUtils.isEmpty(scanInfo.code) && scanFailedUploadEnabled) {
                            Log.info("BrivavioScan", "uploadScanFailed");
                            ScanUploadManager.getInstance().saveBytesAndUploadFailedAsync(false, scanInfo.result.imageUrl, dest, System.currentTimeMillis() - scanStartTime);
                        } else if (scanSuccessUploadEnabled) {
                            Log.info("BrivavioScan", "uploadScanSuccess ");
                            ScanUploadManager.getInstance().saveBytesAndUploadSuccessAsync(false, scanInfo.result.imageUrl, dest);
                        } else if (scanUploadBlocked) {
                            Log.info("BrivavioScan", "uploadScanBizError");
                            FileIOUtils.writeFileFromBytesByStream(scanInfo.result.imageUrl, dest);
                        }
                    } else {
                        Log.error("BrivavioScan", "brivavio bmp bytes empty");
                    }
                }
            }
        }


        @Override
        public void onKeyEvent(int keyCode, int eventAction) {
            Log.info("BrivavioScan", "on key event " + keyCode + "," + eventAction);
            // Action 0 is a key down, which opens a press; any other action closes it.
            if (eventAction == 0) {
                scanStartTime = System.currentTimeMillis();
                // An empty argument makes refreshScanFormat read the remote format list, so config
                // changes take effect at the next press.
                refreshScanFormat("");
                PdaScanManager.getInstance().updateScanMode();
                // All three flags are reset before frames are admitted, so state left from the
                // previous press cannot block or suppress this one.
                resultReceived.set(false);
                scanEnabled.set(true);
                decoding.set(false);
                PdaScanManager.getInstance().clearScanImgs();
            } else {
                // Closing the press drops further frames, but a decode already running on the
                // worker still finishes and may deliver a result.
                scanEnabled.set(false);
                decoding.set(false);
                // Key released without any result: upload the last frame as a failed scan
                if (!resultReceived.get() && resumed) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // The path is imageDir, the current millis, a fixed marker and the upload key.
                    // The upload still needs failed upload enabled and a positive-size frame,
                    // which is whatever onResultYuv last stored.
                    String savePath = imageDir + currentTimeMillis + ".bmp_empty_" + ScanUploadManager.getInstance().buildUploadKey(currentTimeMillis, true);
                    if (ScanUploadManager.getInstance().isFailedUploadEnabled() && lastImageData != null && lastWidth > 0 && lastHeight > 0) {
                        ScanUploadManager.getInstance().saveBytesAndUploadFailedAsync(true, savePath, lastImageData, currentTimeMillis - scanStartTime);
                    }

                }
            }
        }
    };

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. The separator
     * suffix makes imageDir itself, or a sibling such as "/sdcard/d2" against base "/sdcard/d",
     * fail; "/sdcard/d/1.bmp" passes. Any IOException counts as outside.
     */
    private boolean isInsideImageDir(String path) {
        try {
            String base = imageDirFile.getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * An empty argument falls back to the remote scan.pda_format key. Tokens are parsed as
     * integers and unparsable ones are skipped, so "1,x,3" builds a manager for [1, 3], and " 3"
     * with a space is skipped too. An empty or unchanged config keeps the current decodeManager; a
     * config with no parsable token still replaces it with an empty list.
     */
    private void refreshScanFormat(String scanFormatConfig) {
        if (TextUtils.isEmpty(scanFormatConfig)) {
            scanFormatConfig = ModuleApi.get(RemoteConfigApi.class).get("scan.pda_format", "");
        }
        if (TextUtils.isEmpty(scanFormatConfig) || scanFormatConfig.equals(scanFormats)) {
            Log.info("BrivavioScan", "refreshScanFormat ignore " + scanFormatConfig);
            return;
        }
        Log.info("BrivavioScan", "refreshScanFormat:" + scanFormatConfig);
        String[] split = scanFormatConfig.split(",");
        List<Integer> scanFormats = new ArrayList<>();
        for (String s : split) {
            try {
                int format = Integer.valueOf(s);
                scanFormats.add(format);
            } catch (Throwable e) {
            }
        }
        this.decodeManager = DecodeManager.create(scanFormats, null);
        this.scanFormats = scanFormatConfig;
    }

    /**
     * Builds a failed result that carries the image path, errorCode 1 and empty code fields, so
     * onScanResult treats it as a failure.
     */
    public ScanResult createFailedResult(String imgPath, long startScanTime, long failTime, String errorMsg) {
        ScanResult result = new ScanResult(startScanTime, failTime, false);
        result.decodeImgPath = imgPath;
        result.getScanResultTime = failTime;

        BarcodeBean.BarcodeDetailsBean barcodeDetailsBean = new BarcodeBean.BarcodeDetailsBean();
        result.result = barcodeDetailsBean;
        result.errorMsg = errorMsg;
        result.errorCode = 1;
        result.success = false;
        barcodeDetailsBean.code = "";
        barcodeDetailsBean.imageUrl = "";
        result.formatType = "";
        result.code = "";
        return result;
    }

    @Override
    public boolean isSupported() {
        // Exact complement of BroadcastScanner.isSupported among Brivavio ROMs, so at most one of the
        // two claims a device.
        return RomUtil.isBrivavio() && "true".equals(RomUtil.getSystemProperty("ro.product.pda"));
    }

    @Override
    public String name() {
        return "CUSTOM_BRIVAVIO";
    }

    @Override
    public void init(Context context) {
        // Sets the initial formats so decodeManager exists before the first frame; the decoder
        // service is connected later, on resume.
        refreshScanFormat("128,13,25,8,39,12,9,64");
        decoder = DecoderFactory.getDecoder(context);
    }

    @Override
    public void enableScan(boolean willEnable) {
        // Pauses or resumes only the barcode manager; the decoder service connection is left as it
        // is.
        if (willEnable) {
            CpgBrivavioBarcodeManager.getInstance(AppContext.getContext()).resumeScanner();
        } else {
            CpgBrivavioBarcodeManager.getInstance(AppContext.getContext()).pauseScanner();
        }
    }

    @Override
    public void scanWithImage(String imagePath) {
        Log.debug("BrivavioScan", "scan with img:" + imagePath);
        long startTime = System.currentTimeMillis();
        // When disconnected, a failed result is reported even for an empty path. When connected,
        // an empty path produces no callback at all.
        if (!connected) {
            scanCallback.onScanResult(createFailedResult(imagePath, startTime, startTime + 1, "decode service disconnect"));
            Log.error("BrivavioScan", "ignore scan of service disconnect");
            return;
        }
        if (!TextUtils.isEmpty(imagePath)) {
            // Decodes synchronously on the caller's thread. On failure the decoder's last error
            // code becomes errorMsg as text.
            String barcodeStr = decoder.decodeImage(imagePath);
            long endTime = System.currentTimeMillis();
            ScanResult scanResult = new ScanResult(startTime, endTime, false);
            scanResult.decodeImgPath = imagePath;
            scanResult.getScanResultTime = endTime;
            BarcodeBean.BarcodeDetailsBean barcodeDetailsBean = new BarcodeBean.BarcodeDetailsBean();
            scanResult.result = barcodeDetailsBean;
            if (!TextUtils.isEmpty(barcodeStr)) {
                scanResult.errorMsg = "";
                scanResult.errorCode = 0;
                scanResult.success = true;
                barcodeDetailsBean.code = barcodeStr;
                barcodeDetailsBean.imageUrl = "";
                barcodeDetailsBean.location = new BarcodeBean.LocationBean();
                scanResult.formatType = "";
                scanResult.code = barcodeStr;
            } else {
                scanResult.errorMsg = decoder.getLastErrCode() + "";
                scanResult.errorCode = 1;
                scanResult.success = false;
                barcodeDetailsBean.code = "";
                barcodeDetailsBean.imageUrl = "";
                scanResult.formatType = "";
                scanResult.code = "";
            }
            // Routed through onScanResult so image scans get the same upload handling, with
            // decodeImgPath as the source file.
            scanCallback.onScanResult(scanResult);
        }
    }

    @Override
    public boolean needsImageFile() {
        // Image files are requested only while the decoder service is connected.
        return connected;
    }

    @Override
    public void onActivityPause(Activity activity) {
        // With releaseWhenDetach true the manager is only paused here and destroyed in stop; with
        // it false it is destroyed now.
        if (!releaseWhenDetach) {
            Log.info("BrivavioScan", "pause and release scanner");
            CpgBrivavioBarcodeManager.getInstance(AppContext.getContext()).destroy(releaseListener);
        } else {
            Log.info("BrivavioScan", "pause and stop scanner");
            CpgBrivavioBarcodeManager.getInstance(AppContext.getContext()).pauseScanner();
        }
        // The decoder is disconnected here only when it is not disconnected on detach
        disconnectWhenDetach = ModuleApi.get(RemoteConfigApi.class).isFlowControl("scan.disconnect_decoder_when_detach", true);
        if (!disconnectWhenDetach && decoder != null) {
            decoder.disconnectService();
        }
        resumed = false;
    }

    @Override
    public void onActivityResume(Activity activity) {
        // Read here and used by the following pause and stop.
        releaseWhenDetach = ModuleApi.get(RemoteConfigApi.class).isFlowControl("scan.release_when_detach", true);
        // If a release is still running, the resume goes ahead now and is replayed by
        // onReleaseEnd.
        if (released) {
            resumeAfterRelease = true;
            Log.error("BrivavioScan", "resume after release");
        }
        Log.info("BrivavioScan", "resume current,release when detach " + releaseWhenDetach);
        CpgBrivavioBarcodeManager.getInstance(AppContext.getContext()).startScanner();
        // Each resume registers scanCallback again and reconnects the decoder; the connection
        // callback then pushes the decoder parameters.
        CpgBrivavioBarcodeManager.getInstance(AppContext.getContext()).addListener(scanCallback);
        decoder.connectService(statusCallback);
        resumed = true;
    }

    @Override
    public void setScanMode(@NonNull ScanMode scanMode) {
        // picGapCount must be positive, since the modulo divides by it, and decode-mode calls also
        // advance scanCount. With picGapCount 3 and only non-decode calls, counts 0, 1, 2, 3 give
        // modes 1, 0, 0, 1, because 3 % 3 is 0 and resets the count.
        int picGapCount = ScanUploadManager.getInstance().getPicGapCount();
        if (scanMode == ScanMode.SCAN_MODE_DECODE) {
            CpgBrivavioBarcodeManager.getInstance(AppContext.getContext()).setScanKeyMode(0);
        } else {
            // Only every picGapCount-th scan switches to image mode
            if (scanCount % picGapCount == 0) {
                scanCount = 0;
                CpgBrivavioBarcodeManager.getInstance(AppContext.getContext()).setScanKeyMode(1);
            } else {
                CpgBrivavioBarcodeManager.getInstance(AppContext.getContext()).setScanKeyMode(0);
            }
        }
        scanCount++;

    }

    @Override
    public void stop() {
        // Completes whichever steps pause skipped: it destroys the manager when releaseWhenDetach
        // is true, and disconnects when the last pause read disconnectWhenDetach as true.
        if (releaseWhenDetach) {
            Log.info("BrivavioScan", "plugin detach and release scanner");
            CpgBrivavioBarcodeManager.getInstance(AppContext.getContext()).destroy(releaseListener);
        }
        if (disconnectWhenDetach && decoder != null) {
            decoder.disconnectService();
        }
    }

    @Override
    public void release() {
    }

    @Override
    public void onScanCompleted(ScanResult scanResult, ScanResult originalResult) {
        // Stops the key-up handler from uploading the last frame as a failure.
        resultReceived.set(true);
    }

    @Override
    public void updateSaveImgType() {
        ScanHelper.updateSaveImgType(this);
    }

    @Override
    public void prepare() {
        ScanHelper.prepare(this);
    }

    @Override
    public File getSaveDir() {
        // The same directory used for frame image paths and the isInsideImageDir check.
        return imageDirFile;
    }

    @Override
    public BroadcastReceiver getScanReceiver() {
        // No broadcast receiver; results arrive through scanCallback.
        return null;
    }
}
