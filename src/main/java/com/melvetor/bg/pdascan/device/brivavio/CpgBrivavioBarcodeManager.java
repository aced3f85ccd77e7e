/*
 * Wraps a vendor camera scanner as a process-wide singleton. Construction parses a built-in
 * parameter JSON and obtains the scanner through a reflective factory call. Then, on a background
 * single thread, it opens the scanner, hooks its status, video and decode callbacks, and registers
 * for hardware key events. A key press starts a still scan or a 3-second video capture, and key
 * release stops it. Results come back through the scanner callbacks as ScanResult objects or YUV
 * frames and are fanned out to every registered ScanCallback. The shared scanRunning flag, toggled
 * by startScanner, resumeScanner and pauseScanner, gates both key-started scans and decode
 * delivery, while initialized records whether open succeeded.
 */
package com.melvetor.bg.pdascan.device.brivavio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Environment;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.annotation.IntRange;

import com.melvetor.bg.helper.report.CmtvReportUtils;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.pdascan.ScanResult;
import com.brivavio.barcode.bean.BarcodeBean;
import com.brivavio.barcode.util.ConvertUtils;
import com.brivavio.barcode.util.SPUtils;
import com.brivavio.barcode.util.SoundUtils;
import com.brivavio.barcode.util.ThreadUtil;
import com.brivavio.barcode.util.VibrateUtils;
import com.brivavio.scankey.IKeyEventCallback;
import com.brivavio.scankey.ScanKeyService;
import com.brivavio.scanner.DecodeInfo;
import com.brivavio.scanner.Scanner;
import com.brivavio.scanner.ScannerFactory;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import app.scan.device.ReleaseListener;
import app.scan.device.ScanCallback;

import org.json.JSONObject;

import app.thread.ThreadUtil2;

/**
 * desc   : 西优码枪解码管理类
 */
public class CpgBrivavioBarcodeManager {

    /**
     * Gates key-triggered scans and decode delivery; startScanner and resumeScanner set it, and
     * pauseScanner clears it, including during release.
     */
    private final AtomicBoolean scanRunning = new AtomicBoolean(false);
    /**
     * True only once initScanner has opened the scanner; key-down and key-up handling skip the
     * scanner until then.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Static so getInstance can reach it; only the context passed when the instance is built is
     * kept.
     */
    private static Context appContext;
    /**
     * Set on every key down; video frames are cut off 3000 ms after it, and each ScanResult is
     * stamped with it.
     */
    public long lastKeyDownTime = 0;
    private final Scanner scanner;
    private static volatile CpgBrivavioBarcodeManager instance;
    /**
     * Frame size passed to every listener and used by convertToYuv: 1280 × 720 = 921600 luma
     * bytes.
     */
    private final int previewWidth = 1280;
    private final int previewHeight = 720;
    /**
     * Values other than 0 or 1 match neither switch branch, so key presses would neither start nor
     * stop a capture.
     */
    private int scanKeyMode = 0;// 0：拍照,1:视频
    /**
     * Vector is synchronized; every notifier copies it before looping, so a callback that adds a
     * listener does not disturb the current pass.
     */
    private final Vector<ScanCallback> listeners = new Vector<>();
    public String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/maicaimendianduan/";
    File cacheDir = new File(storageDir);

    private CpgBrivavioBarcodeManager(Context context) {
        appContext = context;
        // Parsed before the scanner exists, so it only fills skipZones ([2], from "295":"2") and
        // extraParams; applyScanSettings pushes them once open succeeds.
        applyScanParams("{\"284\":2,\"295\":\"2\",\"311\":48,\"315\":2,\"324\":2,\"358\":0,\"405\":2,\"552\":2,\"802\":0,\"929\":1}");
        // Null if reflection fails; initScanner then logs and returns, leaving initialized false.
        scanner = createScanner(context);

        // Opening runs off the caller's thread because initScanner sleeps 200 ms and opens the
        // hardware.
        ThreadUtil.runOnSingleThread(() -> initScanner());
    }


    private Scanner createScanner(Context context) {
        try {
            // Looks up a non-public factory method by name and invokes it statically with a null
            // receiver; any failure, including the method being absent, yields null.
            Method method = ScannerFactory.class.getDeclaredMethod("getScannerNoStopService", Context.class);
            method.setAccessible(true);
            Scanner scanner = (Scanner) method.invoke(null, context);
            return scanner;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parameter id to value, refilled by each successful applyScanParams and written to the
     * scanner on open and on every startScanner.
     */
    private HashMap<Integer, Integer> extraParams = new HashMap<>();
    /**
     * Values for parameter 295; one is chosen per key press in rotation.
     */
    private List<Integer> skipZones = new ArrayList<>();
    /**
     * Refreshed from remote config in openScanner; when false, neither extraParams nor skip zones
     * are applied.
     */
    private boolean scanParamsEnabled = true;//默认开启扫码参数配置

    /**
     * 解析JSON格式的扫码参数，"295" 为以 ";" 分隔的扫码区域，其余为参数id与数值
     */
    private synchronized void applyScanParams(String params) {
        Log.info("CpgBrivavioBarcodeManager", "init scan params:" + params);
        // Empty or null input returns before anything is cleared, so earlier values stay in force;
        // the remote-config default "" takes this path.
        if (TextUtils.isEmpty(params)) {
            return;
        }

        JSONObject jsonObject = null;
        // Malformed JSON is only logged; jsonObject stays null and the previous lists are kept.
        try {
            jsonObject = new JSONObject(params);
        } catch (Throwable throwable) {
            Log.errorWithThrowable("CpgBrivavioBarcodeManager", "params json exception", throwable);
        }
        if (jsonObject != null && jsonObject.length() > 0) {
            // Cleared only after a non-empty JSON parsed, so a new config fully replaces the old
            // one rather than merging with it.
            skipZones.clear();
            extraParams.clear();
            // optString accepts a number or a string. For example, "2;5" gives skipZones [2, 5]; a
            // piece that fails to parse is logged and skipped while the others are kept.
            String skipZone = jsonObject.optString("295");
            if (!TextUtils.isEmpty(skipZone)) {
                // Removed so the zone string is not also read as a plain parameter in the loop
                // below.
                jsonObject.remove("295");
                String[] split = skipZone.split(";");
                if (split.length > 0) {
                    for (String s : split) {
                        try {
                            skipZones.add(Integer.parseInt(s));
                        } catch (Throwable t) {
                            Log.errorWithThrowable("CpgBrivavioBarcodeManager", "parse skip exception", t);
                        }
                    }
                }
                Log.info("CpgBrivavioBarcodeManager", "parase skipZone:" + skipZone);
            } else {
                Log.info("CpgBrivavioBarcodeManager", "parse skip zone empty");
            }

            if (jsonObject.length() > 0) {
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    try {
                        String key = keys.next();
                        // optInt returns -1 for a non-numeric value, and such entries are left
                        // out; an actual value of -1 is left out the same way.
                        Integer value = jsonObject.optInt(key, -1);
                        if (value != -1) {
                            // A non-numeric key throws here, and only that entry is skipped.
                            extraParams.put(Integer.parseInt(key), value);
                        }
                    } catch (Throwable t) {
                        Log.errorWithThrowable("CpgBrivavioBarcodeManager", "parse other params", t);
                    }
                }
                Log.info("CpgBrivavioBarcodeManager", "parse other:" + extraParams.toString());
            } else {
                Log.info("CpgBrivavioBarcodeManager", "parse other empty");
            }
        } else {
            Log.info("CpgBrivavioBarcodeManager", "scan params json null");
        }
    }

    /**
     * Result of scanner.open(); the inverse setters and skip-zone rotation do nothing until it is
     * true.
     */
    private boolean scannerOpened = false;

    /**
     * Writes fixed parameters and then the saved PickListMode choice as 1 or 0, but only when that
     * preference exists. Next it writes extraParams to the open scanner and applies the two
     * inverse flags from remote config. It is synchronized with applyScanParams and openScanner,
     * so a parse cannot clear extraParams mid-write. initScanner calls it once after a successful
     * open, either directly or through ScanSettingsTask on ThreadUtil2.
     */
    final synchronized void applyScanSettings() {
        scanner.setParams(412, 320);
        if (SPUtils.getInstance(appContext).contains("PickListMode")) {
            final int mode = SPUtils.getInstance(appContext).getBoolean("PickListMode", false) ? 1 : 0;
            scanner.setParams(14, mode);
        }
        if (scanParamsEnabled && !extraParams.isEmpty()) {
            Log.info("CpgBrivavioBarcodeManager", "set params when init");
            android.util.Log.i("ScanService", "init set scan params:" + extraParams);
            try {
                Set<Integer> keys = extraParams.keySet();
                for (Integer key : keys) {
                    scanner.setParams(key, extraParams.get(key));
                }
            } catch (Throwable throwable) {
                Log.error("CpgBrivavioBarcodeManager", "set params exception:" + throwable.getMessage());
            }
        }
        this.setQrcodeInverse(ModuleApi.get(RemoteConfigApi.class).isFlowControl("scan.qrcode_inverse_mode", true));
        this.setCodeBarInverse(ModuleApi.get(RemoteConfigApi.class).isFlowControl("scan.codebar_inverse_mode", true));

    }

    /**
     * For status 1, fetches the last image of type 1 and hands it to every listener through
     * onDecodeFailed with the preview size; other statuses and a null image are ignored.
     */
    private void onStatusCallback(int status, int value) {
        if (1 == status) {
            byte[] bytes = scanner.getLastImageByType(1);
            if (bytes == null) {
                return;
            }
            Vector<ScanCallback> arr = new Vector<>(listeners);
            for (int i = 0; i < arr.size(); i++) {
                arr.get(i).onDecodeFailed(bytes, previewWidth, previewHeight);

            }
        }
    }

    /**
     * Once more than 3000 ms have passed since the last key down, stops the video. Otherwise it
     * converts the frame and sends both the raw and YUV bytes to each listener; a failed
     * conversion sends nothing. Always returns false.
     */
    private boolean onVideoCallback(int status, int value, byte[] bytes) {
        Log.info("CpgBrivavioBarcodeManager", "onVideoCallBack_bytes.len：-------------------------" + bytes.length);
        if (System.currentTimeMillis() - lastKeyDownTime > 3000) {//3秒之后终止
            Log.info("CpgBrivavioBarcodeManager", "key down more 3s,break");
            scanner.stopVideo();
        } else {
            byte[] yuvData = convertToYuv(bytes);
            if (yuvData != null) {
                Vector<ScanCallback> arr = new Vector<>(listeners);
                for (int i = 0; i < arr.size(); i++) {

                    arr.get(i).onResultYuv(bytes, yuvData, previewWidth, previewHeight);

                }
            }
        }
        return false;
    }

    /**
     * Builds a ScanResult stamped with the key-down and read-start times, then vibrates for 100 ms
     * and plays the sound for success and failure alike before notifying every listener. An empty
     * barcode gives errorCode 1. Otherwise the four bounds points, taken in order as top-left,
     * top-right, bottom-right and bottom-left, become the location.
     */
    private void handleDecodeResult(DecodeInfo info, long scannerReadStartTime) {
        boolean success = !TextUtils.isEmpty(info.barcode);

        ScanResult scanResult = new ScanResult(lastKeyDownTime, scannerReadStartTime, false);

        VibrateUtils.vibrate(appContext, 100);

        SoundUtils.getInstance(appContext).playInt(1);

        Point[] bounds = scanner.getBarcodeBoundsInLastImage();
        if (success) {
            scanResult.errorMsg = "";
            scanResult.errorCode = 0;
            scanResult.success = true;
            BarcodeBean.BarcodeDetailsBean barcodeDetailsBean = new BarcodeBean.BarcodeDetailsBean();
            barcodeDetailsBean.code = info.barcode;

            BarcodeBean.LocationBean locationBean = new BarcodeBean.LocationBean();
            locationBean.topLeft = ConvertUtils.pointToArray(bounds[0]);
            locationBean.topRight = ConvertUtils.pointToArray(bounds[1]);
            locationBean.bottomRight = ConvertUtils.pointToArray(bounds[2]);
            locationBean.bottomLeft = ConvertUtils.pointToArray(bounds[3]);
            barcodeDetailsBean.location = locationBean;
            scanResult.result = barcodeDetailsBean;
            scanResult.formatType = info.codetype;
            scanResult.code = info.barcode;
        } else {
            scanResult.errorMsg = "获取条码失败";
            scanResult.errorCode = 1;
            scanResult.success = false;
        }

        Vector<ScanCallback> arr = new Vector<>(listeners);
        for (int i = 0; i < arr.size(); i++) {

            arr.get(i).onScanResult(scanResult);

        }
    }

    /**
     * Drops results while paused, records when the result arrived, and moves handling to a
     * sub-thread so the scanner callback does not wait on vibration, sound and listener work.
     */
    private void onDecodeInfo(final DecodeInfo info) {
        if (!scanRunning.get()) {
            return;
        }
        final long scannerReadStartTime = System.currentTimeMillis();
        ThreadUtil.runOnSubThread(() -> {
            handleDecodeResult(info, scannerReadStartTime);
        });
    }

    /**
     * Counts presses that reached the scan step; taken modulo the zone count, it picks the zone.
     * With zones [2, 5], presses apply 2, 5, 2, 5 and so on.
     */
    private int keyPressCount = 0;
    private IKeyEventCallback keyEventCallback = new IKeyEventCallback.Stub() {
        @Override
        public void onKeyDown(int key) {

            // Listeners get the key event even while paused or before init; only the scan start
            // below is gated.
            lastKeyDownTime = System.currentTimeMillis();
            Vector<ScanCallback> arr = new Vector<>(listeners);
            for (int i = 0; i < arr.size(); i++) {
                arr.get(i).onKeyEvent(key, 0);
            }
            Log.info("CpgBrivavioBarcodeManager", "onKeyDown：" + key + ",current mode " + scanKeyMode + ",初始化状态：" + initialized.get() + ",标记状态：" + scanRunning.get());
            if (!initialized.get() || !scanRunning.get()) {
                return;
            }
            ThreadUtil.runOnSingleThread(() -> {
                try {
                    synchronized (CpgBrivavioBarcodeManager.this) {
                        // Checked under the manager's lock so it cannot interleave with
                        // openScanner replacing skipZones.
                        if (scannerOpened && scanParamsEnabled && skipZones.size() > 0) {
                            int size = skipZones.size();
                            int index = keyPressCount % size;
                            scanner.setParams(295, skipZones.get(index));
                        }
                    }
                } catch (Throwable throwable) {
                    Log.errorWithThrowable("CpgBrivavioBarcodeManager", "set skip zone exception", throwable);
                }
                // Incremented even when no zone was set or setting it failed, so the rotation
                // advances on every accepted press.
                keyPressCount++;
                try {
                    switch (scanKeyMode) {
                        case 0://拍照
                            scanner.startScan();
                            break;
                        case 1: //视频
                            // The 3000 ms here matches the cut-off in onVideoCallback.
                            scanner.startVideo(3000);
                            break;
                    }
                } catch (Exception e) {
                    Log.info("CpgBrivavioBarcodeManager", "startScan：错误");
                }
            });

        }

        @Override
        public void onKeyUp(int key) {
            Log.info("CpgBrivavioBarcodeManager", "onKeyUp：" + key);

            Vector<ScanCallback> arr = new Vector<>(listeners);
            for (int i = 0; i < arr.size(); i++) {
                arr.get(i).onKeyEvent(key, 1);
            }
            // Only initialization is checked, not scanRunning, so a key release after pausing
            // still stops the capture.
            if (!initialized.get())
                return;
            ThreadUtil.runOnSingleThread(() -> {
                try {
                    switch (scanKeyMode) {
                        case 0: //拍照
                            scanner.stopScan();
                            break;
                        case 1:
                            scanner.stopVideo();
                            break;
                    }
                } catch (Throwable throwable) {
                    Log.errorWithThrowable("CpgBrivavioBarcodeManager", "stopScan", throwable);
                }
            });
        }
    };

    /**
     * Broadcasts the terminate action and waits, wires the scanner callbacks, and registers the
     * key list "248,249,250". It then opens the device, applies settings on success, and records
     * the outcome in initialized. If the scanner was never created, it returns early.
     */
    private void initScanner() {
        // open the scanner
        if (scanner == null) {
            Log.error("CpgBrivavioBarcodeManager", "scanner create failed");
            return;
        }
        sendTerminateBroadcast(appContext);

        // The status callback is hooked only when this remote flag is on; the flag defaults to
        // true.
        if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("brivavio_status_callback", true)) {
            scanner.setStatusCallBack((status, value) -> onStatusCallback(status, value));
        }

        scanner.setVideoCallBack((status, value, bytes) ->
                onVideoCallback(status, value, bytes));
// 设置解码结果回调
        scanner.setDecodeInfoCallBack(info ->
                onDecodeInfo(info));

        ScanKeyService.getInstance().registerCallback(keyEventCallback, "248,249,250");
        scannerOpened = scanner.open();
        if (scannerOpened) {
            if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("scan.brivavio_resume_sub_thread", true)) {
                // When the flag is on, settings are applied on ThreadUtil2, so initialized may be
                // set before they finish.
                ThreadUtil2.execute(new ScanSettingsTask(this));
            } else {
                Log.info("CpgBrivavioBarcodeManager", "init scan settings main thread");
                applyScanSettings();
            }
        } else {
            Log.error("CpgBrivavioBarcodeManager", "scanner open failed");
        }
        initialized.set(scannerOpened);
        Log.info("CpgBrivavioBarcodeManager", "初始化状态：" + initialized.get());
    }

    /**
     * Pauses, unregisters the key callback, closes the scanner and clears the singleton so the
     * next getInstance builds a fresh manager. If close throws, the error is ignored and the
     * instance stays set, but onReleaseEnd still fires.
     */
    private void releaseScanner(ReleaseListener listener) {
        pauseScanner();
        ScanKeyService.getInstance().unregisterCallback(keyEventCallback);
        try {
            scanner.close();
            instance = null;
        } catch (Exception e) {
        }
        Log.info("CpgBrivavioBarcodeManager", "releaseScanner：");
        if (listener != null) {
            listener.onReleaseEnd();
        }
    }

    /**
     * Re-reads remote config on each startScanner, reparses it, and pushes extraParams and the
     * inverse flags to an already opened scanner; an empty remote value keeps the built-in or
     * earlier parameters. Afterwards it reads back parameter 802 and reports all parameters when
     * it is non-zero. The built-in JSON sets it to 0.
     */
    private synchronized void openScanner() {
        scanParamsEnabled = ModuleApi.get(RemoteConfigApi.class).isFlowControl("scan.set_scan_params", true);
        String scanParamsConfig = ModuleApi.get(RemoteConfigApi.class).get("scan.brivavio_params", "");
        applyScanParams(scanParamsConfig);
        try {
            if (scannerOpened && scanParamsEnabled && scanner != null && extraParams.size() > 0) {
                android.util.Log.i("ScanService", "set scan params:" + extraParams);
                Set<Integer> keys = extraParams.keySet();
                for (Integer key : keys) {
                    scanner.setParams(key, extraParams.get(key));
                }
            } else {
                Log.error("CpgBrivavioBarcodeManager", "ignore of state,scanner open " + scannerOpened + ",set scan params " + scanParamsEnabled + ",scanner null " + (scanner == null));
            }
            setQrcodeInverse(ModuleApi.get(RemoteConfigApi.class).isFlowControl("scan.qrcode_inverse_mode", true));
            setCodeBarInverse(ModuleApi.get(RemoteConfigApi.class).isFlowControl("scan.codebar_inverse_mode", true));
        } catch (Throwable throwable) {
            Log.errorWithThrowable("CpgBrivavioBarcodeManager", "set scan params exception", throwable);
        }
        if (scanner != null) {
            try {
                SparseIntArray allParams = scanner.getAllParams();
                Log.info("CpgBrivavioBarcodeManager", "scan params is:" + allParams);
                int codeCharset = scanner.getParams(802);
                if (codeCharset != 0) {
                    Log.error("CpgBrivavioBarcodeManager", "scan code charest illg " + codeCharset);
                    Map<String, String> map = new HashMap<>();
                    map.put("scan_code_charset", codeCharset + "");
                    map.put("scan_params", allParams.toString());
                    CmtvReportUtils.reportCustomType("scan_params_illegal", map);
                }
            } catch (Throwable throwable) {
                Log.errorWithThrowable("CpgBrivavioBarcodeManager", "get params exception", throwable);
            }
        }
    }

    /**
     * Sends the terminate broadcast and blocks the caller for 200 ms; an interrupt only cuts the
     * wait short.
     */
    private void sendTerminateBroadcast(Context context) {
        Intent intent = new Intent("com.android.scanner.TERMINATE");
        context.sendBroadcast(intent);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * 将BMP图像数据转换为YUV格式
     * <p>
     * 取输入末尾 宽*高 字节作为Y分量，其余UV分量全部填充0x80，得到灰度YUV数据
     *
     * @param bytes 输入的BMP图像数据
     * @return YUV格式的数据，如果转换失败则返回null
     */
    private byte[] convertToYuv(byte[] bytes) {
        try {
            // Keeps the last 921600 bytes of the input, dropping anything before them; an input
            // shorter than that throws, and null is returned.
            byte[] toYuvBlackAndWhiteImage = Arrays.copyOfRange(bytes, bytes.length - previewWidth * previewHeight, bytes.length);
            // 1280 × 720 × 3 / 2 = 1382400 bytes: luma first, with the remaining bytes set to
            // 0x80, giving a grey image.
            byte[] uvBytes = new byte[previewWidth * previewHeight * 3 / 2];
            Arrays.fill(uvBytes, (byte) 0x80);
            System.arraycopy(toYuvBlackAndWhiteImage, 0, uvBytes, 0, toYuvBlackAndWhiteImage.length);
            return uvBytes;
        } catch (Throwable throwable) {
            Log.errorWithThrowable("CpgBrivavioBarcodeManager", "bmp2yuv", throwable);
        }
        return null;
    }


    /**
     * Double-checked locking on the volatile instance; the context only matters on the first call
     * or after a release has cleared the instance.
     */
    public static CpgBrivavioBarcodeManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CpgBrivavioBarcodeManager.class) {
                if (instance == null) {
                    instance = new CpgBrivavioBarcodeManager(context);
                    SoundUtils soundUtils = SoundUtils.getInstance(appContext);
                }
            }
        }
        return instance;
    }

    /**
     * Gives the same vibration and sound as a decode result, then ends the video capture.
     */
    public void stopScanWithFeedback() {
        VibrateUtils.vibrate(appContext, 100);
        SoundUtils.getInstance(appContext).playInt(1);
        scanner.stopVideo();
    }

    /**
     * 开启扫描头
     */
    public void startScanner() {
        Context context = this.appContext;
        Intent intent = new Intent("com.android.scanner.TERMINATE");
        // The same broadcast as at init, but sent without the 200 ms wait.
        context.sendBroadcast(intent);
        // Set before parameters are reapplied, so decodes are delivered at once.
        scanRunning.set(true);
        if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("scan.brivavio_resume_sub_thread", true)) {
            ThreadUtil2.execute(new Runnable() {
                @Override
                public void run() {
                    Log.info("CpgBrivavioBarcodeManager", "open scanner in sub thread");
                    openScanner();
                }
            });
        } else {
            Log.info("CpgBrivavioBarcodeManager", "open scanner in main thread");
            openScanner();
        }
    }

    /**
     * 释放扫描头
     */
    public void destroy(ReleaseListener listener) {
        // onReleaseBegin fires on the caller's thread; the release itself and onReleaseEnd run
        // later on the single thread.
        if (listener != null) {
            listener.onReleaseBegin();
        }
        ThreadUtil.runOnSingleThread(() -> {
            releaseScanner(listener);
        });
    }

    /**
     * Only reopens the gate; unlike startScanner, it does not reapply parameters.
     */
    public void resumeScanner() {
        scanRunning.set(true);
        Log.info("CpgBrivavioBarcodeManager", "resumeScanner：");
    }

    /**
     * 0 uses startScan and stopScan, 1 uses startVideo and stopVideo. The mode is read at each key
     * event, so a change applies from the next press.
     */
    public void setScanKeyMode(@IntRange(from = 0, to = 1) int mode) {
        Log.info("CpgBrivavioBarcodeManager", "setScanKeyMode:" + mode);
        this.scanKeyMode = mode;
    }


    /**
     * Stops delivery of decodes and new key-started scans; the scanner itself stays open.
     */
    public void pauseScanner() {
        scanRunning.set(false);
        Log.info("CpgBrivavioBarcodeManager", "stopScanner：");
    }

    /**
     * Returns true also for null or an already added listener, so the result does not show whether
     * one was added.
     */
    public Boolean addListener(ScanCallback listener) {
        if (listener != null && !listeners.contains(listener)) {
            return this.listeners.add(listener);
        }
        return true;
    }

    /**
     * Sets parameter 548 to 1 or 0; ignored until the scanner has opened.
     */
    public void setCodeBarInverse(boolean enable) {
        if (scanner != null && scannerOpened) {
            int enableInve = enable ? 1 : 0;
            try {
                scanner.setParams(548, enableInve);
            } catch (Throwable thr) {
                Log.errorWithThrowable("CpgBrivavioBarcodeManager", "enableCodeBarInverse exception", thr);
            }
        }
    }

    /**
     * Writes the same 1 or 0 to the seven parameters 898 through 904; if one call throws, the
     * later ones in the list are left unchanged.
     */
    public void setQrcodeInverse(boolean enable) {
        // 二维码相关反色参数 898~904
        if (scanner != null && scannerOpened) {
            int enableInve = enable ? 1 : 0;
            try {
                scanner.setParams(898, enableInve);
                scanner.setParams(899, enable ? 1 : 0);
                scanner.setParams(900, enable ? 1 : 0);
                scanner.setParams(901, enable ? 1 : 0);
                scanner.setParams(902, enable ? 1 : 0);
                scanner.setParams(903, enable ? 1 : 0);
                scanner.setParams(904, enable ? 1 : 0);
            } catch (Throwable thr) {
                Log.errorWithThrowable("CpgBrivavioBarcodeManager", "enableCodeBarInverse exception", thr);
            }
        }
    }


    /**
     * Returns an empty array when scanner creation failed.
     */
    public SparseIntArray getAllParams() {
        return scanner != null ? scanner.getAllParams() : new SparseIntArray();
    }

    public byte[] getLastImage() {
        return scanner.getLastImage();
    }

    /**
     * Returns the last key-down time, the same value each ScanResult is stamped with.
     */
    public long getLastDecodeTime() {
        return lastKeyDownTime;
    }
}
