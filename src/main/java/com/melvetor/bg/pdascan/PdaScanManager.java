/*
 * Picks one barcode-scanner backend for the device and routes its lifecycle calls, scan mode and
 * results through a lazily created singleton. The constructor walks the ordered backend list and
 * takes the first that reports support, but only on a PDA device; otherwise it falls back to
 * EmptyScan, and that choice also fixes the broadcast receiver and the log tag. Activity resume
 * and pause register and unregister that receiver and forward to the backend, and pause also
 * starts a throttled cleanup of saved scan images on a background thread. parseScanResult lets the
 * backend fill a ScanResult, hands it to listeners and reports slow scans, while updateUploadState
 * marks images the cleanup must keep.
 */
package com.melvetor.bg.pdascan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.scan.device.BroadcastScanner;
import app.scan.device.BrivavioScanner;
import app.scan.jingdong.JingdongScanner;
import app.scan2.CustomSunmiScanner;
import app.scan2.NormalSunmiScanner;
import app.scan3.ScanUploadManager;

import com.melvetor.bg.api.common.CommonApi;
import com.melvetor.bg.helper.report.CmtvReportUtils;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.pdascan.device.BgScan;
import com.melvetor.bg.pdascan.device.EmptyScan;
import com.melvetor.bg.pdascan.device.IScan;
import com.melvetor.bg.pdascan.device.UrovoScanner;
import com.melvetor.bg.pdascan.device.ZebraScanner;
import com.melvetor.bg.pdascan.device.iData.CustomIDataScan;
import com.brivavio.barcode.util.ThreadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import scanner.IDataScanner;

public class PdaScanManager {

    /**
     * Static, and reassigned by the constructor to carry the chosen backend's name, so log lines
     * written before that point use the earlier value.
     */
    public static String logTag;

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a half-built instance.
     */
    private volatile static PdaScanManager instance;

    /**
     * Order is priority: the constructor takes the first entry whose isSupported is true, so
     * moving an entry up makes it win over later entries that also report support. Every entry is
     * constructed when the class loads, whether or not it is chosen.
     */
    static final List<IScan> scanners = new ArrayList<IScan>() {
        {
            add(new BgScan()); //优先级高
            add(new BrivavioScanner());
            add(new ZebraScanner());
            add(new BroadcastScanner());
            add(new UrovoScanner());
            add(new CustomIDataScan());
            add(new IDataScanner());
            add(new JingdongScanner());
            add(new NormalSunmiScanner());
            add(new CustomSunmiScanner());
        }
    };

    private IScan scan;
    private BroadcastReceiver scanReceiver;
    /**
     * A copy-on-write list, because the cleanup task reads and removes entries on a worker thread
     * while updateUploadState adds and removes entries from its caller's thread.
     */
    private final List<String> uploadingPaths = new CopyOnWriteArrayList<>();

    private PdaScanManager() {
        // Backends are probed only on a PDA device, so any other device always ends up with
        // EmptyScan.
        if (ModuleApi.get(CommonApi.class).isPdaCode()) {
            for (IScan s : scanners) {
                if (s != null && s.isSupported()) {
                    Log.info(logTag, "[scan_test] 初始化一个 IScan: " + s.getClass().getCanonicalName());
                    scan = s;
                    break;
                }
            }
        }

        if (scan == null) {
            Log.warn(logTag, "[scan_test] 初始化IScan失败，使用EmptyScan !");
            scan = new EmptyScan();
        }
        // The receiver is read once here. If it is null, resume and pause skip registering and
        // unregistering it.
        scanReceiver = scan.getScanReceiver();
        logTag = "PdaScanManager_" + scan.name();
        Log.info(logTag, "init use scan " + scan.name());
    }

    public static PdaScanManager getInstance() {
        if (instance == null) {
            synchronized (PdaScanManager.class) {
                if (instance == null) {
                    instance = new PdaScanManager();
                }
            }
        }
        return instance;
    }

    private final List<ScanListener> listeners = new ArrayList<>();

    public void addListener(ScanListener listener) {
        Log.info(logTag, "addListener");
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    /**
     * 消息监听模式 或者 图片模式
     */
    public void updateScanMode() {
        RemoteConfigApi remoteConfigApi = ModuleApi.get(RemoteConfigApi.class);
        boolean isPicMode = remoteConfigApi.isFlowControl("scan.pic_mode", false);
        if (scan != null) {
            scan.setScanMode(isPicMode ? IScan.ScanMode.SCAN_MODE_PIC : IScan.ScanMode.SCAN_MODE_DECODE);
        }
    }

    /**
     * Holds the start time of the last cleanup. It begins at zero, so the first call to
     * clearScanImgs runs the cleanup.
     */
    private long lastClearTime;

    public void clearScanImgs() {
        RemoteConfigApi remoteConfigApi = ModuleApi.get(RemoteConfigApi.class);
        final long clearSpaceTime = remoteConfigApi.getLong("scan.clear_img_save_time", 120 * 1000);
        final long forceClearSpaceTime = remoteConfigApi.getLong("scan.force_clear_img_save_time", 3600 * 1000);
        final long t = System.currentTimeMillis();
        // Throttles the cleanup. With the default of 120000 ms, a call made 60 s after the last
        // cleanup does nothing, and a call made 130 s after it runs. The time t is taken before
        // the task is queued, so file ages are measured from the moment of the call.
        if (t - lastClearTime > clearSpaceTime) {
            lastClearTime = t;
            ThreadUtil.runOnSubThread(new Runnable() {
                @Override
                public void run() {
                    Log.info(logTag, "clear scan imgs");
                    try {
                        File saveDir = getScanDir();
                        if (saveDir != null && saveDir.exists() && saveDir.isDirectory()) {
                            File[] contents = saveDir.listFiles();
                            if (contents != null && contents.length > 0) {
                                Log.info(logTag, "start to delete scanImg " + contents.length);
                                for (File img : contents) {
                                    // Files whose name contains "codeIllegal" are skipped, so they
                                    // are kept at any age.
                                    if (img != null && img.exists() && !img.getName().contains("codeIllegal")) {
                                        long timeDiff = t - img.lastModified();
                                        String imgPath = img.getAbsolutePath();
                                        //强制清理过期图片
                                        if (timeDiff > forceClearSpaceTime) {
                                            uploadingPaths.remove(imgPath);
                                            img.delete();
                                            Log.info(logTag, "force clear scan img:" + imgPath);
                                        } else if (timeDiff > clearSpaceTime) {
                                            boolean isUploading = uploadingPaths.contains(imgPath);
                                            if (isUploading) {
                                                Log.error(logTag, "file uploading,ignore clear:" + imgPath);
                                            } else {
                                                img.delete();
                                                Log.info(logTag, "clear scan img:" + imgPath);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        Log.errorWithThrowable(logTag, "clearScanImgs", e);
                    }
                }
            });
        }
    }

    public void enableScan(boolean enable) {
        Log.info(logTag, "[scan_test] enableScan " + enable);
        if (scan != null) {
            scan.enableScan(enable);
        }
    }

    /**
     * Creates the folder with mkdir, which makes a single level only. The directory is returned
     * even if creating it failed. The result is null only when there is no backend or the backend
     * has no save directory.
     */
    public File getScanDir() {
        if (scan != null) {
            File saveDir = scan.getSaveDir();
            if (saveDir != null) {
                try {
                    if (!saveDir.exists()) {
                        saveDir.mkdir();
                    }
                } catch (Throwable e) {
                    Log.error(logTag, "mk scan dir error:" + e.getMessage());
                }
            }
            return saveDir;
        }
        return null;
    }

    public void init(Context context) {
        Log.info(logTag, "init");
        try {
            scan.init(context);
        } catch (Throwable e) {
            Log.errorWithThrowable(logTag, "init exception", e);
        }
    }

    public boolean isInScanDir(String path) {
        // Compares the file's parent with the scan directory using File.equals, which compares the
        // path strings, so a relative or differently spelled path to the same folder does not
        // match.
        return !TextUtils.isEmpty(path) && getScanDir() != null
                && getScanDir().equals(new File(path).getParentFile());
    }

    public void onActivityPause(Activity activity) {
        Log.info(logTag, "onActivityPause");
        // Turns off business picture upload whenever an activity pauses. Nothing in resume turns
        // it back on here.
        ScanUploadManager.getInstance().setBizUploadPic(false, "pdaScanManager", "pause");
        if (scanReceiver != null) {
            try {
                // Wrapped because unregistering a receiver that is not registered throws, for
                // example after a failed registration in onActivityResume.
                activity.unregisterReceiver(scanReceiver);
            } catch (Throwable e) {
                Log.errorWithThrowable(logTag, "unreg exception", e);
            }
        }
        try {
            if (scan != null) scan.onActivityPause(activity);
        } catch (Throwable e) {
            Log.errorWithThrowable(logTag, "pause exception", e);
        }

        clearScanImgs();
    }

    public void onActivityResume(Activity activity) {
        Log.info(logTag, "onActivityResume");
        if (scanReceiver != null) {
            try {
                IntentFilter filter = new IntentFilter();
                // Listens only for the action supplied by ScanReceiver, so broadcasts that carry
                // other actions never reach the backend's receiver.
                filter.addAction(ScanReceiver.getScanAction());
                activity.registerReceiver(scanReceiver, filter);
            } catch (Throwable e) {
                Log.errorWithThrowable(logTag, "register exception", e);
            }
        }
        try {
            if (scan != null) scan.onActivityResume(activity);
        } catch (Throwable e) {
            Log.errorWithThrowable(logTag, "resume exception", e);
        }
    }

    public void onAllPluginDetach() {
        Log.info(logTag, "onAllPluginDetach");
        try {
            if (scan != null) scan.stop();
        } catch (Throwable e) {
            Log.errorWithThrowable(logTag, "pause exception", e);
        }
    }

    public void onPluginDetach() {
      // Unlike the neighbouring hooks, this call is not wrapped in try, so an exception from the
      // backend reaches the caller.
      if (scan != null) scan.prepare();
    }

    public void onFirstPluginAttach() {
        Log.info(logTag, "onFirstPluginAttach");
        try {
            // The first plugin attaching calls release, and all plugins detaching calls stop. This
            // mapping is the only link between plugin events and the backend's resources.
            if (scan != null) scan.release();
        } catch (Throwable e) {
            Log.errorWithThrowable(logTag, "pause exception", e);
        }
    }

    /**
     * 更新上传状态，确保清理时不会删除
     */
    public void updateUploadState(String path, boolean isUploading) {
        // Only paths that start with the scan directory's absolute path are tracked. Marking the
        // same path as uploading twice adds it once, and clearing it removes it, so cleanup in the
        // middle tier may delete the file again.
        if (TextUtils.isEmpty(path) || getScanDir() == null) return;
        if (path.startsWith(getScanDir().getAbsolutePath())) {
            if (isUploading && !uploadingPaths.contains(path)) {
                Log.info(logTag, "add uploading :" + path);
                uploadingPaths.add(path);
            } else if (!isUploading) {
                uploadingPaths.remove(path);
                Log.info(logTag, "remove uploaded :" + path);
            }
        }
    }

    public boolean isSupported(String code) {
        // Returns false for every code.
        return false;
    }

    /**
     * 扫码监听
     *
     * @param object scan的消息
     */
    public <T> void parseScanResult(@Nullable T object) {
        long getResultTime = System.currentTimeMillis();
        try {
            // Any input that is not already a ScanResult gets a placeholder ScanResult(-1, -1,
            // false). The backend then fills that placeholder from the raw object inside
            // onScanCompleted.
            ScanResult res = object instanceof ScanResult ? ((ScanResult) object) : new ScanResult(-1, -1, false);
            scan.onScanCompleted(object, res);
            // Records the time taken on entry, before the backend processed the result, and not
            // the moment the listeners were called.
            res.reportInfo.sendListenerTime = getResultTime;
            Log.info(logTag, "parseScanResult :" + res);
            if (listeners.size() > 0) {
                for (ScanListener listener : listeners) {
                    if (listener != null) {
                        try {
                            // Picks the listener callback by whether the backend set an image
                            // path. Each listener's exceptions are caught on their own, so one
                            // failing listener does not stop the rest.
                            if (!TextUtils.isEmpty(res.decodeImgPath)) {
                                listener.onScanWithImage(res);
                            } else {
                                listener.onScanWithoutImage(res);
                            }
                        } catch (Throwable e) {
                            Log.errorWithThrowable(logTag, "parseScanResult listener exception", e);
                        }
                    }
                }
            }

            long maxScanCostTime = ModuleApi.get(RemoteConfigApi.class)
                    .getLong("scan.max_scan_cost_time", 6000L);
            // Reports only on a custom PDA ROM. The elapsed time runs from the scan start to the
            // entry time, and the default limit is 6000 ms. For example, a start of 1000 and an
            // entry at 7500 give 6500, which is at least 6000, so the report is sent with the
            // three timestamps.
            if (ModuleApi.get(CommonApi.class).isCustomPdaRom() && (getResultTime - res.reportInfo.startScanTime) >= maxScanCostTime) {
                Log.warn(logTag, "this scan cost more than max time");
                CmtvReportUtils.reportScanCostLong(new long[]{res.reportInfo.startScanTime,
                        res.reportInfo.getResultTime, getResultTime}, res.code, res.traceId);
            }
        } catch (Throwable throwable) {
            Log.errorWithThrowable(logTag, "parseScanResult exception", throwable);
        }
    }

    /**
     * No operation timeout is scheduled here; backends call this when a result arrives.
     */
    public void cancelTimeout() {
    }

    public void startScan() {
        if (scan != null) {
            // Only refreshes how the backend saves images. Nothing here triggers a scan.
            scan.updateSaveImgType();
        }
    }

    public void removeListener(ScanListener listener) {
        Log.info(logTag, "removeListener");
        if (listener != null) listeners.remove(listener);
    }

    public void setScanParam(String val) {
        if (scan != null) scan.scanWithImage(val);
    }

    public boolean needsImageFile() {
        // Returns false when no backend is set. Otherwise the backend decides.
        return scan != null && scan.needsImageFile();
    }
}
