/*
 * Adapts a scanner controller to the IScan interface used by PdaScanManager, and turns its decode
 * callbacks into ScanResult objects. Each activity resume sets up the controller once, pushes
 * remote-config settings to it and unlocks the scan key; each pause locks the key again. Results
 * come in through one of two listeners. isNotUseV3Scan, based on device flags, the OTA version and
 * a remote flag, picks which one is handled, and the other returns early. Every outcome, including
 * refused image scans, ends in parseScanResult. The outcome may also trigger an image save or
 * upload through ScanUploadManager, which runs on a single background thread.
 */
package com.melvetor.bg.pdascan.device.iData;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.IDataScanListener;
import android.os.IScanListener;
import android.text.TextUtils;

import com.melvetor.bg.api.common.CommonApi;
import com.melvetor.bg.base.util.RomUtil;
import com.melvetor.bg.base.util.StringUtil;
import com.melvetor.bg.helper.report.CmtvReportUtils;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.pdascan.PdaScanManager;
import com.melvetor.bg.pdascan.ScanResult;
import com.melvetor.bg.pdascan.device.IScan;
import com.melvetor.bg.pdascan.device.ScanHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brivavio.barcode.bean.BarcodeBean;
import com.brivavio.barcode.util.ThreadUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.config6.AppContext;

import app.scan.idata.IDataScanController;

import app.scan3.ScanUploadManager;

import scanner.BmpSaver;

import app.thread.ThreadUtil2;


public class CustomIDataScan implements IScan<ScanResult> {
    /**
     * Stays null until initScanner succeeds, which is why nearly every method checks it before
     * use.
     */
    private IDataScanController scanner;
    /**
     * Set only after the controller is built and both listeners are registered, so a failed
     * attempt is retried on the next init, prepare or resume, and the listeners are never added
     * twice.
     */
    private boolean scannerInitialized = false;
    /**
     * The device flags are read once, when the instance is constructed.
     */
    private boolean isK1Device = RomUtil.isIdataK1();
    private boolean isK3Device = RomUtil.isIdataK3S();
    /**
     * Stays 0 when the ROM property is missing or not numeric, so the device is then treated as
     * the oldest ROM by isLegacyRom, isNotUseV3Scan and needsImageFile.
     */
    private int otaVersion = 0;
    /**
     * The scan-key state last requested through enableScan; checkEnableScan compares the
     * controller's reported lock state against it.
     */
    private boolean scanEnabled = false;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the delayed
     * checks in checkEnableScan run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Static, so the value is shared by all instances; here it is only written by
     * refreshCoordinateSettings and written to the logs.
     */
    private static boolean coordinateEnabled = false;

    @Override
    public String name() {
        return "CUSTOM_iData";
    }

    @Override
    public boolean isSupported() {
        return RomUtil.isIdata() && ModuleApi.get(CommonApi.class).isCustomPdaRom();
    }

    @Override
    public void init(Context context) {
        // The controller is created before the OTA version is read, so a failure reading the
        // version never blocks setup.
        initScanner();
        try {
            otaVersion = Integer.parseInt(RomUtil.getSystemProperty("persist.idata.rom.ver"));
        } catch (Throwable e) {
            Log.error("iDataScan", "get ota version error");
        }
        Log.info("iDataScan", "ota version is:" + otaVersion);
    }

    @Override
    public void stop() {
        ScanHelper.resetScan(this);
    }

    @Override
    public File getSaveDir() {
        return ScanHelper.getSaveDir(this);
    }

    @Override
    public void onScanCompleted(ScanResult scanResult, ScanResult result) {

    }

    @Override
    public void setScanMode(ScanMode mode) {
        ScanHelper.setScanMode(this, mode);
    }

    @Override
    public BroadcastReceiver getScanReceiver() {
        return null;
    }

    @Override
    public void release() {

    }

    @Override
    public void prepare() {
        // Safe to call repeatedly, because initScanner does nothing once scannerInitialized is
        // true.
        initScanner();
    }

    @Override
    public void onActivityResume(Activity activity) {
        // Order matters: the controller must exist before any setting is pushed, and the scan key
        // is unlocked only at the end, after the settings are in place.
        initScanner();
        logAllSettings();
        disableSaveImage();
        disableContinuousScan();
        refreshCoordinateSettings();
        refreshTipLight();
        // idata默认是3s
        refreshScanSettings();
        // If initScanner failed, the broadcast, switch-option and enable steps are skipped, and
        // only the logging and null-guarded helpers above have run.
        if (scanner != null) {
            if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("idata_scan_output_broadcast", true)) {
                scanner.setBroadcast(1);
            }
            scanner.setSwitchOption(false);
            enableScan(true);
        }
    }

    @Override
    public void onActivityPause(Activity activity) {
        if (scanner != null) {
            enableScan(false);
        }
    }

    @Override
    public void scanWithImage(String path) {
        // The refusal branches pass startTime + 1 as the end time, so the reported empty result
        // always spans 1 ms: on the legacy path decodeTime becomes 1, and on the v3 path duration
        // becomes [startTime, startTime + 1].
        long startTime = System.currentTimeMillis();
        File file = new File(path);
        // The same rule as needsImageFile. Even a refused scan reports an empty result so
        // callers always get an answer.
        if (isK1Device && otaVersion < 9) {
            Log.info("iDataScan", "k1 device can't scan with image");
            reportEmptyResult(path, startTime, startTime + 1, "k1 device can't scan with image");
        } else if (!file.exists()) {
            Log.info("iDataScan", "image file not exists");
            reportEmptyResult(path, startTime, startTime + 1, "image file not exists");
        } else {
            if (scanner != null) {
                Log.info("iDataScan", "scan with img");
                try {
                    // Only failures are reported from this method; a call that returns normally
                    // reports nothing here.
                    scanner.fetchImageDecode(path);
                } catch (Throwable e) {
                    Log.error("iDataScan", "scanWithImg exception:" + e.getMessage());
                    reportEmptyResult(path, startTime, startTime + 1, "exception:" + e.getMessage());
                }
            } else {
                Log.error("iDataScan", "scanWithImg interface null");
                reportEmptyResult(path, startTime, startTime + 1, "scanWithImg interface null");
            }
        }
    }

    @Override
    public void enableScan(boolean enabled) {
        if (scanner != null) {
            // scanEnabled is recorded right after the lock call, so a later verification compares
            // against this request.
            scanner.setScanKeyLock(enabled);
            scanEnabled = enabled;
            if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("check_enable_scan", true)) {
                if (isK3Device) {
                    Log.info("iDataScan", "enable scan:" + enabled);
                    // Cancels every check still pending from earlier toggles, so only the latest
                    // requested state is verified and corrected.
                    handler.removeCallbacksAndMessages(null);
                    // The retry count comes from remote config with a default of 2, and report is
                    // false so that a first check that passes sends no report.
                    checkEnableScan(ModuleApi.get(RemoteConfigApi.class).getInt("scan.k3s_enable_retry_count", 2), false);
                }
            }
        }
    }

    @Override
    public void updateSaveImgType() {
        disableSaveImage();
    }

    /**
     * Holds four corner points, each stored as an int array.
     */
    public static class IDataLocationInfo implements Serializable {
        private static final long serialVersionUID = -857835754313737312L;
        public int[] topLeft;
        public int[] topRight;
        public int[] bottomRight;
        public int[] bottomLeft;
    }

    /**
     * A Gson target for the JSON passed to onScanResults3, so field names must match the JSON keys
     * exactly, including the capitalised BarcodeSize.
     */
    public static class IDataScanResult implements Serializable {
        private static final long serialVersionUID = -7950569394030587769L;
        public boolean success;
        public boolean multiBarcode;
        public int errorCode;
        public String errorMsg;
        public int BarcodeSize;
        public IDataResultItem result;
    }

    public static class IDataResultItem implements Serializable {
        private static final long serialVersionUID = -5069985530576917169L;
        public String code;
        public int type;
        public String imageUrl;
        /**
         * onScanResults3 reads duration[0] and duration[1]; a missing or short array falls back to
         * the current time.
         */
        public long[] duration;
        /**
         * Declared as Object so that any JSON shape is accepted here; reportEmptyResult sends an
         * empty object.
         */
        public Object location;
    }

    /**
     * The legacy result path; it acts only when isNotUseV3Scan is true, otherwise it just logs and
     * cancels the timeout.
     */
    private IScanListener scanListener = new IScanListener() {
        @Override
        public void onScanResults(String data, int type, long decodeTime, long keyDownTime, String imagePath) {
            Log.info("iDataScan", "iScanListener,data=" + data + ",type=" + type + ",decodeTime=" + decodeTime + ",keyDownTime=" + keyDownTime
                    + ",imagePath " + imagePath + ",coordinate " + coordinateEnabled);
            PdaScanManager.getInstance().cancelTimeout();//取消操作超时任务
            if (isNotUseV3Scan()) {
                long scanResultTime = System.currentTimeMillis();
                // keyDownTime is the start time and now is the end time, so the 'scan cost' logged
                // below is their difference.
                ScanResult scanResult = new ScanResult(keyDownTime, scanResultTime, false);
                scanResult.decodeImgPath = imagePath;
                scanResult.getScanResultTime = scanResultTime;
                BarcodeBean.BarcodeDetailsBean barcodeDetailsBean = new BarcodeBean.BarcodeDetailsBean();
                barcodeDetailsBean.imageUrl = "";
                scanResult.formatType = String.valueOf(type);
                barcodeDetailsBean.duration = new long[]{decodeTime};
                scanResult.result = barcodeDetailsBean;
                ScanUploadManager scanUploadManager = ScanUploadManager.getInstance();
                final boolean uploadScanSuc = scanUploadManager.isSuccessUploadEnabled();
                final boolean uploadScanFailed = scanUploadManager.isUploadBlocked();
                // An empty or null data string counts as a failed decode and goes to
                // uploadFailedScan with the decode time.
                if (StringUtil.isNotEmpty(data)) {
                    // Deliver result to UI, when scanning success(Get the decode result).
                    barcodeDetailsBean.code = data;
                    scanResult.success = true;
                    scanResult.code = data;
                    String imageUrl = "";
                    // On a legacy ROM no save path is built, so imageUrl stays empty and any later
                    // byte-based save stops early in saveImage.
                    if (!isLegacyRom() && (uploadScanSuc || uploadScanFailed)) {
                        //生成图片地址
                        imageUrl = scanUploadManager.buildSavePath(data, false, keyDownTime);
                        barcodeDetailsBean.imageUrl = imageUrl;
                    }
                    PdaScanManager.getInstance().parseScanResult(scanResult);
                    uploadScanResult(scanResult.decodeImgPath, imageUrl, uploadScanSuc, uploadScanFailed);
                    Log.info("iDataScan", ",scan cost " + (scanResultTime - keyDownTime));
                } else {
                    uploadFailedScan(scanResult, decodeTime);
                }
            }
        }
    };

    /**
     * Only onScanResults3 does work on this listener; the plain callback just logs.
     */
    private IDataScanListener iDataScanListener = new IDataScanListener() {
        @Override
        public void onScanResults(String data, int type, long decodeTime, long keyDownTime, String imagePath) {
            Log.info("iDataScan", "iDataScanListener,data=" + data + ",type=" + type + ",decodeTime=" + decodeTime + ",keyDownTime=" + keyDownTime
                    + ",imagePath " + imagePath + ",coordinate " + coordinateEnabled);
        }

        @Override
        public void onScanResults3(String result) {
            Log.info("iDataScan", "onScanResults3 :" + result);
            PdaScanManager.getInstance().cancelTimeout();
            // Handles the JSON result only when the v3 path is active, the mirror of the check in
            // scanListener.
            if (!isNotUseV3Scan()) {
                ScanUploadManager scanUploadManager = ScanUploadManager.getInstance();
                final boolean uploadScanSuc = scanUploadManager.isSuccessUploadEnabled();
                final boolean uploadScanFailed = scanUploadManager.isUploadBlocked();
                long currentTime = System.currentTimeMillis();
                if (!TextUtils.isEmpty(result)) {
                    // A parse failure leaves resultObj null, and that is reported as a failure
                    // with no ScanResult.
                    IDataScanResult resultObj = null;
                    try {
                        Gson gson = new Gson();
                        resultObj = gson.fromJson(result, IDataScanResult.class);
                    } catch (Throwable e) {
                        Log.error("iDataScan", "result parse exception:" + e.getMessage());
                    }
                    if (resultObj != null) {
                        // Example: duration [1000, 1001] gives decodeTime 1000 and keyDownTime
                        // 1001, while a one-entry array [1000] gives decodeTime 1000 and
                        // keyDownTime equal to currentTime.
                        long decodeTime = resultObj.result == null || resultObj.result.duration == null || resultObj.result.duration.length < 1 ? currentTime : resultObj.result.duration[0];
                        long keyDownTime = resultObj.result == null || resultObj.result.duration == null || resultObj.result.duration.length < 2 ? currentTime : resultObj.result.duration[1];
                        // The first duration entry is the constructor's first time, and the second
                        // goes into barcodeDetailsBean.duration and to the failure upload.
                        ScanResult scanResult = new ScanResult(decodeTime, currentTime, false);
                        if (resultObj.result != null) {
                            scanResult.decodeImgPath = resultObj.result.imageUrl;
                            scanResult.formatType = "" + resultObj.result.type;
                        }
                        scanResult.getScanResultTime = currentTime;
                        BarcodeBean.BarcodeDetailsBean barcodeDetailsBean = new BarcodeBean.BarcodeDetailsBean();
                        barcodeDetailsBean.duration = new long[]{keyDownTime};
                        barcodeDetailsBean.imageUrl = "";
                        scanResult.result = barcodeDetailsBean;
                        // A parsed result with no code counts as a failure even if success is true
                        // in the JSON, but its ScanResult, with image path and format, is still
                        // passed on.
                        if (resultObj.result != null && !TextUtils.isEmpty(resultObj.result.code)) {
                            barcodeDetailsBean.code = resultObj.result.code;
                            String imageUrl = "";
                            // Deliver result to UI, when scanning success(Get the decode result).
                            if (uploadScanSuc || uploadScanFailed) {
                                //生成图片地址
                                imageUrl = scanUploadManager.buildSavePath(barcodeDetailsBean.code, false, decodeTime);
                                barcodeDetailsBean.imageUrl = imageUrl;
                            }
                            scanResult.success = true;
                            scanResult.code = barcodeDetailsBean.code;
                            PdaScanManager.getInstance().parseScanResult(scanResult);
                            uploadScanResult(scanResult.decodeImgPath, imageUrl, uploadScanSuc, uploadScanFailed);
                        } else {
                            uploadFailedScan(scanResult, keyDownTime);
                        }
                    } else {
                        // Both empty and unparseable input end here with a null ScanResult.
                        uploadFailedScan(null, currentTime);
                    }
                } else {
                    uploadFailedScan(null, currentTime);
                }
            }
            Log.info("iDataScan", "onScanResults3 end");
        }
    };

    /**
     * The legacy cut-off is OTA 8, one below the v3 and image-scan cut-off of 9, so a K1 on OTA 8
     * gets image URLs but still uses the legacy path.
     */
    private boolean isLegacyRom() {
        //k1 设备 rom 版本小于8
        return isK1Device && otaVersion < 8;
    }

    /**
     * Makes a refusal look like a real decode failure on whichever path is active, so the same
     * listener code reports it.
     */
    private void reportEmptyResult(String imagePath, long startTime, long endTime, String reason) {
        if (isNotUseV3Scan()) {
            scanListener.onScanResults("", -1, endTime - startTime, startTime, imagePath);
        } else {
            // The JSON is built by hand in the shape that onScanResults3 parses; reason and path
            // are escaped so quotes or backslashes in them keep it valid.
            String resultSt = "{\"success\":false,\"multiBarcode\":false,\"errorCode\":1,\"errorMsg\":\"" +
                    jsonEscape(reason) +
                    "\",\"BarcodeSize\":1,\"result\":{\"code\":\"\",\"type\":-1,\"imageUrl\":\"" +
                    jsonEscape(imagePath) + "\",\"duration\":[" +
                    startTime + "," + endTime +
                    "],\"location\":{}}}";
            Log.info("iDataScan", "onScanImgEmptyResult v3 " + resultSt);
            iDataScanListener.onScanResults3(resultSt);
        }
    }

    private static String jsonEscape(String value) {
        // Gson writes the string as a quoted JSON literal, and the substring strips the outer
        // quotes: a"b becomes "a\"b" and then a\"b. String.valueOf turns null into the text null.
        String quoted = new Gson().toJson(String.valueOf(value));
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * The ScanResult is passed on first, even when null, so PdaScanManager hears about the failure
     * whether or not any upload follows.
     */
    private void uploadFailedScan(ScanResult scanResult, long keydownTime) {
        PdaScanManager.getInstance().parseScanResult(scanResult);
        final boolean uploadScanFailed = ScanUploadManager.getInstance().isFailedUploadEnabled();
        // Failure uploads are throttled through isBeyondUploadGap(2), while success uploads use
        // isBeyondUploadGap(0).
        if (uploadScanFailed && ScanUploadManager.getInstance().isBeyondUploadGap(2)) {
            ScanUploadManager scanUploadManager = ScanUploadManager.getInstance();
            byte[] imgBytes = null;
            String tempImagePath = scanUploadManager.buildSavePathNow(null, true);
            // A decode image file that exists is uploaded directly; without a path the last frame
            // is fetched from the controller and saved as a bitmap first.
            if (scanResult != null && !TextUtils.isEmpty(scanResult.decodeImgPath)) {
                if (new File(scanResult.decodeImgPath).exists()) {
                    Log.info("iDataScan", "scan with img upload scan failed");
                    ScanUploadManager.getInstance().saveAndUploadFailedAsync(false, tempImagePath, scanResult.decodeImgPath, keydownTime);
                } else {
                    Log.error("iDataScan", "scan with img upload scan failed error of file not exists");
                }
            } else {
                Log.info("iDataScan", "upload scan failed");
                if (scanner != null) {
                    imgBytes = scanner.getLastImage();
                }
                if (imgBytes != null && imgBytes.length > 0) {
                    // The frame is copied before it is handed to the background thread, so the
                    // task holds its own array.
                    byte[] data = new byte[imgBytes.length];
                    try {
                        System.arraycopy(imgBytes, 0, data, 0, imgBytes.length);
                    } catch (Throwable e) {
                        Log.error("iDataScan", "array copy exception:" + e.getMessage());
                    }
                    ThreadUtil.runOnSingleThread(() -> saveAndUploadFailed(data, tempImagePath, keydownTime));
                } else {
                    Log.error("iDataScan", "imgBytes ill");
                }
            }
        }
    }

    private void uploadScanResult(String imagePath, String imageUrl, boolean uploadScanSuc, boolean uploadScanFailed) {
        byte[] imgBytes = null;
        // A success upload wins when enabled and outside the gap; otherwise, if uploadScanFailed
        // is set, the image is only saved under imageUrl and no upload call is made here.
        if (uploadScanSuc && ScanUploadManager.getInstance().isBeyondUploadGap(0)) {
            if (!TextUtils.isEmpty(imagePath)) {
                if (new File(imagePath).exists()) {
                    Log.info("iDataScan", "scan with img upload scan success");
                    ScanUploadManager.getInstance().saveAndUploadSuccessAsync(false, imageUrl, imagePath);
                } else {
                    Log.error("iDataScan", "scan with img upload scan success error of file not exists");
                }
            } else {
                Log.info("iDataScan", "upload scan success");
                if (scanner != null) {
                    imgBytes = scanner.getLastImage();
                }
                if (imgBytes != null && imgBytes.length > 0) {
                    byte[] data = new byte[imgBytes.length];
                    try {
                        System.arraycopy(imgBytes, 0, data, 0, imgBytes.length);
                    } catch (Throwable e) {
                        Log.error("iDataScan", "array copy exception:" + e.getMessage());
                    }
                    ThreadUtil.runOnSingleThread(() -> saveAndUploadSuccess(data, imageUrl));
                } else {
                    Log.error("iDataScan", "imgBytes ill");
                }
            }
        } else if (uploadScanFailed) {
            if (!TextUtils.isEmpty(imagePath)) {
                if (new File(imagePath).exists()) {
                    Log.info("iDataScan", "scan with img upload scan pic later");
                    ThreadUtil.runOnSingleThread(() -> uploadImageLater(imageUrl, imagePath));
                } else {
                    Log.error("iDataScan", "scan with img upload scan pic later error of file not exists");
                }
            } else {
                Log.info("iDataScan", "upload scan pic later");
                if (scanner != null) {
                    imgBytes = scanner.getLastImage();
                }
                if (imgBytes != null && imgBytes.length > 0) {
                    byte[] data = new byte[imgBytes.length];
                    try {
                        System.arraycopy(imgBytes, 0, data, 0, imgBytes.length);
                    } catch (Throwable e) {
                        Log.error("iDataScan", "array copy exception:" + e.getMessage());
                    }
                    ThreadUtil.runOnSingleThread(() -> saveImageLater(data, imageUrl));
                } else {
                    Log.error("iDataScan", "imgBytes ill");
                }
            }
        }
    }

    private static void uploadImageLater(String imageUrl, String imagePath) {
        ScanUploadManager.getInstance().saveFile(imageUrl, imagePath, null);
    }

    /**
     * The save must finish before the upload starts, and both run in order on the single
     * background thread.
     */
    private void saveAndUploadSuccess(byte[] imgByte, String imageUrl) {
        saveImage(imgByte, imageUrl);
        ScanUploadManager.getInstance().uploadSuccessAsync(false, imageUrl);
    }

    private void saveImageLater(byte[] imgByte, String imageUrl) {
        saveImage(imgByte, imageUrl);
    }

    private void saveAndUploadFailed(byte[] imgByte, String imageUrl, long keydownTime) {
        saveImage(imgByte, imageUrl);
        ScanUploadManager.getInstance().uploadFailedAsync(false, imageUrl, keydownTime);
    }

    /**
     * An empty path skips the save completely, which is the case for legacy ROMs and for failures
     * where no URL was built.
     */
    private void saveImage(byte[] imgByte, String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            Log.info("iDataScan", "file path is wrong");
            return;
        }
        if (imgByte != null && imgByte.length > 0) {
            long saveStart = System.currentTimeMillis();
            BmpSaver.saveBmp(imgByte, imageUrl);
            long saveTime = System.currentTimeMillis() - saveStart;
            Log.info("iDataScan", "save %s success, cost time %d", imageUrl, saveTime);
        } else {
            Log.error("iDataScan", "imgBytes ill");
        }
    }

    private void initScanner() {
        if (!scannerInitialized) {
            try {
                // The controller is built with the application context from AppContext, not with
                // the context passed to init.
                scanner = new IDataScanController(AppContext.get());

                String pkg = scanner.getClientPackage();
                scanner.registerClientPackage(pkg);
                int timeout = scanner.getInt("key_outtime");
                int[] modes = scanner.getScanModes();
                Log.info("iDataScan", "ScanModes " + Arrays.toString(modes) + ",scanTimeOut " + timeout);
                scanner.selectScanMode(0);

                // Both listeners are always registered; which one acts is decided for each
                // callback by isNotUseV3Scan.
                scanner.addListener(scanListener);
                scanner.addScanListener(iDataScanListener);
                scannerInitialized = true;
            } catch (Throwable e) {
                Log.error("iDataScan", "init failed:" + e.getMessage());
            }
        }
    }

    private void logAllSettings() {
        if (scanner != null) {
            // Reading every setting runs on a background thread; scanner is checked again inside
            // the task because it is a field.
            ThreadUtil2.execute(new Runnable() {
                @Override
                public void run() {
                    if (scanner != null) {
                        try {
                            Map<String, String> allSettings = scanner.getSettings();
                            if (allSettings != null && allSettings.size() > 0) {
                                for (Object key : allSettings.keySet()) {
                                    if (key != null) {
                                        Log.info("iDataScan", "scan settings:" + key + "=>" + allSettings.get(key));
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            Log.error("iDataScan", "get all settings exception:" + e.getMessage());
                        }
                    }
                }
            });
        }
    }

    /**
     * Remote config is read on every call, so the remote flag can switch paths between two scans.
     * Example: a K3 on OTA 16 uses the legacy path, and on OTA 17 it uses v3 unless
     * scan_not_use_v3 is set.
     */
    private boolean isNotUseV3Scan() {
        // k1 ota低于9、k3 ota低于17或者云控不使用v3
        boolean notUseV3Scan = (isK1Device && otaVersion < 9)
                || (isK3Device && otaVersion < 17)
                || ModuleApi.get(RemoteConfigApi.class).isFlowControl("scan_not_use_v3", false);
        Log.info("iDataScan", "notUseV3Scan " + notUseV3Scan);
        return notUseV3Scan;
    }

    @Override
    public boolean needsImageFile() {
        // The inverse of the K1 refusal rule in scanWithImage: a K1 below OTA 9 needs no image
        // file, and every other device does.
        return !isK1Device || otaVersion >= 9;
    }

    /**
     * Verifies after 5 s that the controller's scan-key lock matches scanEnabled. Example with 2
     * retries: a mismatch re-applies the lock and checks again with 1 and report true, and so on
     * down to 0, where a report is sent. A report follows any correction, with !success marking
     * whether the last check still failed.
     */
    private void checkEnableScan(final int retryCount, final boolean report) {
        Log.info("iDataScan", "checkEnableScanAndCorrect retryCount " + retryCount + ",report " + report);
        if (scanner != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean lockResult = scanner.getBoolean("key_lock_Scankey");
                    final boolean success = scanEnabled == lockResult;
                    Log.info("iDataScan", "enable scan " + scanEnabled + " success " + success);
                    // With retryCount 0 on the first call, a mismatch is neither corrected nor
                    // reported, because report is still false.
                    if (!success && retryCount > 0) {
                        scanner.setScanKeyLock(scanEnabled);
                        Log.info("iDataScan", "correct enable scan");
                        checkEnableScan(retryCount - 1, true);
                    } else if (report) {
                        ThreadUtil2.execute(new Runnable() {
                            @Override
                            public void run() {
                                CmtvReportUtils.reportK3EnableScanError(scanEnabled, lockResult, !success, retryCount + "");
                            }
                        });
                    }
                }
            }, 5 * 1000);
        }
    }

    private void refreshScanSettings() {
        String rawStr = ModuleApi.get(RemoteConfigApi.class).get("scan.idata_config",
                "");
        if (TextUtils.isEmpty(rawStr)) {
            // The fallback used when remote config has no value; every value is a string, even
            // numbers, booleans and the nested replaceRule object, to fit the Map<String, String>
            // type below.
            rawStr = "{\"scanTimeout\":\"3000\",\"playSound\":\"true\",\"enableVibrate\":\"true\",\"enableLight\":\"true\",\"addPre\":\"\",\"addSuffix\":\"\",\"replaceRule\":\"{}\",\"removeInvisibleString\":\"false\",\"removeStartCount\":\"0\",\"removeEndCount\":\"0\",\"vibrateTime\":\"100\"}";
        }
        Gson gson = new Gson();
        Map<String, String> settings = gson.fromJson(rawStr, new TypeToken<Map<String, String>>() {
        }.getType());
        Log.info("iDataScan", "refreshScanSettings " + settings);
        if (scanner != null) {
            try {
                scanner.applySettings(settings);
            } catch (Throwable e) {
                Log.error("iDataScan", "set scan settings exception:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private void disableContinuousScan() {
        // Skipped on legacy ROMs; the flag is written only when continuous scan is on and the
        // remote flag, which defaults to true, allows turning it off.
        if (!isLegacyRom() && scanner != null) {
            boolean continueEnabled = scanner.getBoolean("key_continus_scan");
            Log.info("iDataScan", "continue scan is:" + continueEnabled);
            if (continueEnabled && ModuleApi.get(RemoteConfigApi.class).isFlowControl("scan.k3s_not_continue", true)) {
                scanner.setBoolean("key_continus_scan", false);
                Log.info("iDataScan", "set continue scan false");
            }
        }
    }

    private void refreshCoordinateSettings() {
        // Coordinates are never configured on K1, so there the static flag keeps its last value.
        if (!isK1Device) {
            coordinateEnabled = ModuleApi.get(RemoteConfigApi.class).isFlowControl("scan.idata_coordinate", false);
            Map<String, String> settings = new HashMap<>();
            // The value is sent as the text true or false, like the other settings sent with
            // applySettings.
            settings.put("hasCoordinate", "" + coordinateEnabled);
            if (scanner != null) {
                try {
                    scanner.applySettings(settings);
                } catch (Throwable e) {
                    Log.info("iDataScan", "set coordinate exception:" + e.getMessage());
                }
            }
            Log.info("iDataScan", "coordinate enable " + coordinateEnabled);
        }
    }

    private void disableSaveImage() {
        if (scanner != null) {
            // Runs on every resume and on each updateSaveImgType, so the controller's save-image
            // setting is re-applied each time.
            scanner.setSaveImage(0);
        }
        Log.info("iDataScan", "not save img ");
    }

    private void refreshTipLight() {
        // Two remote flags are used: k3ControlTipLight decides whether the light is managed at
        // all, and k3TipLight gives the value written.
        if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("k3ControlTipLight", false)) {
            if (isK3Device && scanner != null) {
                boolean tipLight = ModuleApi.get(RemoteConfigApi.class).isFlowControl("k3TipLight", false);
                Log.info("iDataScan", "k3 key_light:" + tipLight);
                scanner.setBoolean("key_light", tipLight);
            }
        }
    }
}
