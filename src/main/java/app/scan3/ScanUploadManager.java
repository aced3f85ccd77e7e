/*
 * Saves scan images to disk and uploads them through UploadUtil. Uploads fall into three kinds
 * (success, failed and business error), and each kind is throttled by its own remote-configured
 * gap. The public *Async methods return at once on an empty path. Called from the main looper,
 * they hand the work to a single background thread; on any other thread they run inline. Each path
 * may first write the image with saveFile and then calls a synchronized upload method, which
 * checks the gap, sends the file and records the time. The three last-upload times live in the
 * process-wide singleton, and isBeyondUploadGap reads them so callers can test a gap without
 * uploading. The path and key builders join a stored id, a timestamp, the device model and the
 * current page path, and per-model flow-control switches decide which kinds may upload.
 */
package app.scan3;

import cmd.config.UploadUtil;

import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.melvetor.bg.api.common.CommonApi;
import com.melvetor.bg.base.util.StringUtil;
import com.melvetor.bg.base.util.DirUtil;
import com.melvetor.bg.helper.report.CmtvReportUtils;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;
import com.melvetor.bg.pdascan.PdaScanManager;
import com.blankj.utilcode.util.FileIOUtils;
import com.brivavio.barcode.util.ThreadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import app.channel.TmsChannel;

public class ScanUploadManager {
    private static final String TAG = "ScanUploadManager";

    /**
     * volatile is what makes the double-checked locking in getInstance sound, so another thread
     * never sees a half-built instance.
     */
    private static volatile ScanUploadManager instance;

    /**
     * Epoch millis of the last success upload; starting at 0 lets the first gap check pass.
     */
    private long successTime = 0;
    private long failedTime = 0;
    private long bizErrorTime = 0;
    /**
     * Lowercased, with spaces, dots and hyphens turned into underscores, so "A b-c.d" becomes
     * "a_b_c_d". It is concatenated with model, with no separator, to build flow-control switch
     * names.
     */
    private static final String manufacturer =
            Build.MANUFACTURER.toLowerCase().replaceAll(" ", "_").replaceAll("\\.", "_").replaceAll("-", "_");
    private static final String model =
            Build.MODEL.toLowerCase().replaceAll(" ", "_").replaceAll("\\.", "_").replaceAll("-", "_");
    /**
     * Unlike model, this strips all whitespace and dots but keeps hyphens, so "PD 20.1-X" becomes
     * "pd201-x". It is used inside upload and file keys.
     */
    private static final String modelCompact =
            Build.MODEL.toLowerCase().replaceAll("\\s", "").replaceAll("\\.", "");
    /**
     * Set only through setBizUploadPic; while it is true, isUploadBlocked is true, and that
     * switches off success uploads.
     */
    private boolean bizUploadPic = false;//业务异常是否埋点图片
    /**
     * Matches ? $ * : | " < > . ; = / and any whitespace. One match is enough to make
     * buildSavePath URL-encode the code.
     */
    private final static Pattern invalidCharPattern = Pattern.compile("[\\?\\$\\*:|\\\"<>\\.\\;=/\\s]");

    private ScanUploadManager() {
    }


    /**
     * Synchronized so the gap check and the failedTime update act as one step against concurrent
     * callers. The default gap is 600000 ms. With failedTime 1000000 and now 1500000, the
     * difference 500000 is not above the gap, so nothing happens.
     */
    private synchronized void uploadFailed(boolean downToLocal, String saveFilePath, long scanSpend) {
        long now = System.currentTimeMillis();
        long gap = ModuleApi.get(RemoteConfigApi.class).getLong("scan.upload_failed_gap", 10 * 60 * 1000);
        if (!TextUtils.isEmpty(saveFilePath) && now - failedTime > gap) {
            File file = new File(saveFilePath);
            if (file.exists() && file.length() != 0) {
                Log.info(TAG, "uploadFailed: " + saveFilePath);
                UploadUtil.uploadFile(downToLocal ? "bg_upload_scan_failed" : "rom_upload_scan_failed", file);
                // The time is stamped only when a non-empty file was really sent, so a missing
                // image does not use up the window.
                failedTime = now;
                CmtvReportUtils.reportScanFailed(downToLocal, saveFilePath, scanSpend);
            } else {
                Log.error(TAG, manufacturer + model + " uploadFailed get scan image failed");
            }
        }
    }

    /**
     * Same flow as uploadFailed but with its own gap key and timestamp, and without the report
     * call.
     */
    private synchronized void uploadSuccess(boolean downToLocal, String saveFilePath) {
        long now = System.currentTimeMillis();
        long gap = ModuleApi.get(RemoteConfigApi.class).getLong("scan.upload_success_gap", 10 * 60 * 1000);
        if (!TextUtils.isEmpty(saveFilePath) && now - successTime > gap) {
            File file = new File(saveFilePath);
            if (file.exists() && file.length() != 0) {
                Log.info(TAG, "uploadSuccess: " + saveFilePath);
                UploadUtil.uploadFile(downToLocal ? "bg_upload_scan_success" : "rom_upload_scan_success", file);
                successTime = now;
            } else {
                Log.error(TAG, manufacturer + model + "uploadSuccess get scan image failed");
            }
        }
    }

    public static ScanUploadManager getInstance() {
        if (instance == null) {
            synchronized (ScanUploadManager.class) {
                if (instance == null) {
                    instance = new ScanUploadManager();
                }
            }
        }
        return instance;
    }

    /**
     * The write must finish before uploadFailed checks that the file exists and is non-empty, so
     * the order of these two calls matters.
     */
    private void saveAndUploadFailed(final String absSavePath, final String scanTempPath,
                                     final boolean downToLocal, long scanSpend) {
        saveFile(absSavePath, scanTempPath, null);
        uploadFailed(downToLocal, absSavePath, scanSpend);
    }

    private void saveBytesAndUploadFailed(final String absSavePath, final byte[] data,
                                          final boolean downToLocal, long scanSpend) {
        saveFile(absSavePath, null, data);
        uploadFailed(downToLocal, absSavePath, scanSpend);
    }

    private void saveAndUploadSuccess(final String absSavePath, final String scanTempPath,
                                      final boolean downToLocal) {
        saveFile(absSavePath, scanTempPath, null);
        uploadSuccess(downToLocal, absSavePath);
    }

    private void saveBytesAndUploadSuccess(final String absSavePath, final byte[] data,
                                           final boolean downToLocal) {
        saveFile(absSavePath, null, data);
        uploadSuccess(downToLocal, absSavePath);
    }

    /**
     * 图片埋点-扫描条码异常埋点
     */
    public void uploadBizError(String downToLocal, String saveFilePath, String resultContent) {
        // The per-model switch defaults to off, so nothing is uploaded unless remote config turns
        // it on.
        if (!getInstance().isBizErrorUploadEnabled()) {
            Log.error(TAG, "can't upload biz error");
            return;
        }
        if (!TextUtils.isEmpty(saveFilePath)) {
            // Only the exact string "true" counts; null or any other text selects the "rom_"
            // category.
            final boolean _downToLocal = "true".equals(downToLocal);
            File file = new File(saveFilePath);
            long now = System.currentTimeMillis();
            long gap = ModuleApi.get(RemoteConfigApi.class).getLong("scan.upload_biz_error_gap", 10 * 60 * 1000);
            // This path needs an existing regular file but, unlike uploadFailed, does not check
            // its length. It also runs without the instance lock.
            if (file.exists() && !file.isDirectory() && now - bizErrorTime > gap) {
                Log.info(TAG, "upload biz error " + saveFilePath);
                UploadUtil.uploadFile(_downToLocal ? "bg_upload_biz_error" : "rom_upload_biz_error", file);
                bizErrorTime = now;
                CmtvReportUtils.reportScanBizError(_downToLocal, saveFilePath, resultContent);
            }
        }
    }


    /**
     * Nothing is written here, so the file at abSavePath must already exist.
     */
    public void uploadFailedAsync(final boolean _downToLocal,
                                  final String abSavePath, final long scanSpend) {
        if (TextUtils.isEmpty(abSavePath)) {
            return;
        }
        // Looper.myLooper() is null on threads without a looper, so such threads take the inline
        // branch and wait for the upload.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ThreadUtil.runOnSingleThread(() -> {
                uploadFailedInBackground(_downToLocal, abSavePath, scanSpend);
            });
        } else {
            uploadFailed(_downToLocal, abSavePath, scanSpend);
        }
    }

    public void saveAndUploadFailedAsync(final boolean _downToLocal,
                                         final String absSavePath, final String scanTempPath, final long scanSpend) {
        if (TextUtils.isEmpty(absSavePath)) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ThreadUtil.runOnSingleThread(() -> saveAndUploadFailed(absSavePath, scanTempPath, _downToLocal, scanSpend));
        } else {
            // Inline order mirrors saveAndUploadFailed: write first, then upload.
            saveFile(absSavePath, scanTempPath, null);
            uploadFailed(_downToLocal, absSavePath, scanSpend);
        }
    }

    public void saveBytesAndUploadFailedAsync(final boolean _downToLocal,
                                              final String absSavePath, final byte[] data, final long scanSpend) {
        if (TextUtils.isEmpty(absSavePath)) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ThreadUtil.runOnSingleThread(() -> saveBytesAndUploadFailed(absSavePath, data, _downToLocal, scanSpend));
        } else {
            // Inline on a background caller's thread; data is written with no temp file involved.
            saveFile(absSavePath, null, data);
            uploadFailed(_downToLocal, absSavePath, scanSpend);
        }
    }

    public void uploadSuccessAsync(final boolean _downToLocal,
                                   final String abSavePath) {
        if (TextUtils.isEmpty(abSavePath)) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ThreadUtil.runOnSingleThread(() -> {
                uploadSuccessInBackground(_downToLocal, abSavePath);
            });
        } else {
            // Runs on the caller's thread and holds the instance lock for the whole upload.
            uploadSuccess(_downToLocal, abSavePath);
        }

    }

    public void saveAndUploadSuccessAsync(final boolean _downToLocal,
                                          final String absSavePath, final String scanTempPath) {

        if (TextUtils.isEmpty(absSavePath)) {
            return;
        }

        // Same threading rule as the failed variants; only the upload category and gap differ.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ThreadUtil.runOnSingleThread(() -> saveAndUploadSuccess(absSavePath, scanTempPath, _downToLocal));
        } else {
            saveFile(absSavePath, scanTempPath, null);
            uploadSuccess(_downToLocal, absSavePath);
        }
    }

    public void saveBytesAndUploadSuccessAsync(final boolean _downToLocal,
                                               final String absSavePath, final byte[] data) {
        if (TextUtils.isEmpty(absSavePath)) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The byte array is captured by the lambda and written later on the background thread.
            ThreadUtil.runOnSingleThread(() -> saveBytesAndUploadSuccess(absSavePath, data, _downToLocal));
        } else {
            saveFile(absSavePath, null, data);
            uploadSuccess(_downToLocal, absSavePath);
        }
    }

    /**
     * 根据时间戳和是否失败
     * 生成成功或失败的图片名
     *
     * @param code      条码内容
     * @param failed    解析条码是否失败
     * @param timestamp 当前时间戳
     * @return 保存图片路径
     */
    public String buildSavePath(String code, boolean failed, long timestamp) {

        // Codes longer than 100 chars are cut to their first 16 behind a prefix. Any code, cut or
        // not, that contains a listed character is then URL-encoded behind a second prefix. For
        // example, "A/B" becomes "cpgRegex-A%2FB", and a long code holding a space ends as
        // "cpgRegex-cpgSub16-…". URLEncoder leaves '.', '*', '-' and '_' as they are and turns
        // spaces into '+'.
        try {
            if (code != null && code.length() > 100) {
                code = "cpgSub16-" + code.substring(0, 16);
            }
            if (code != null && invalidCharPattern.matcher(code).find()) {
                Log.error(TAG, "code has invalid string,try encode");
                code = "cpgRegex-" + URLEncoder.encode(code, "utf-8");
            }

        } catch (Throwable t) {
            Log.error(TAG, "regex match failed");
        }

        String absSavePath = PdaScanManager.getInstance().getScanDir().getAbsolutePath();
        // Always passes false, so every file key here carries "_rom".
        String fileKey = buildFileKey(false, timestamp);

        // There are three cases. A success with a code names the file after the code. A failure
        // ignores the code. A success with an empty code returns "", and saveFile and the Async
        // methods treat "" as nothing to save.
        if (!failed && !TextUtils.isEmpty(code)) {
            // With the switch on (its default), code "123" and key K give "123_K.bmp". With it
            // off, timestamp 5 gives "5.bmp_123_K", a name that does not end in .bmp.
            if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("save_normal_bmp_name", true)) {
                absSavePath = absSavePath + File.separator + code + "_" + fileKey + ".bmp";
            } else {
                absSavePath = absSavePath + File.separator + timestamp + ".bmp_" + code + "_" + fileKey;
            }
        } else if (failed) {
            //解析失败，图片名称中没有条码内容
            if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("save_normal_bmp_name", true)) {
                absSavePath = absSavePath + File.separator + "empty_" + fileKey + ".bmp";
            } else {
                absSavePath = absSavePath + File.separator + timestamp + ".bmp_empty_" + fileKey;
            }
        } else {
            Log.info(TAG, "save type wrong");
            return "";
        }

        return absSavePath;
    }

    public int getPicGapCount() {
        // Read from remote config on every call, with a default of 5.
        return ModuleApi.get(RemoteConfigApi.class).getInt("scan.pic_gap_count", 5);
    }

    /**
     * 构建图片上传key
     */
    public String buildUploadKey(long timestamp, boolean downToLocal) {
        String cpgId =
                ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel()).getString("pdd_id");
        String pageName = ModuleApi.get(CommonApi.class).getCurrentPagePath();
        // The key is id, timestamp, "_bg" or "_rom", then modelCompact with no separator, then the
        // page path with File.separator swapped for "_". For example: "id_5_rompd20_a_b".
        return cpgId + "_" + timestamp + (downToLocal ? "_bg" : "_rom") + modelCompact + "_" + pageName.replaceAll(File.separator, "_");
    }

    /**
     * 构建图片key
     */
    public String buildFileKey(boolean successful, long timestamp) {
        String cpgId =
                ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel()).getString("pdd_id");
        String pageName = ModuleApi.get(CommonApi.class).getCurrentPagePath();
        // Builds the same format as buildUploadKey; here the boolean picks "_bg" when true.
        return cpgId + "_" + timestamp + (successful ? "_bg" : "_rom") + modelCompact + "_" + pageName.replaceAll(File.separator, "_");
    }

    /**
     * 以当前时间构建上传key
     */
    public String buildUploadKeyNow(boolean downToLocal) {
        return buildUploadKey(System.currentTimeMillis(), downToLocal);
    }

    /**
     * 以当前时间构建保存路径
     */
    public String buildSavePathNow(String code, boolean failed) {
        return buildSavePath(code, failed, System.currentTimeMillis());
    }

    /**
     * 以当前时间构建图片key
     */
    public String buildFileKeyNow(boolean downToLocal) {
        // Passes its flag on as buildFileKey's successful argument.
        return buildFileKey(downToLocal, System.currentTimeMillis());
    }

    public void saveFile(String absSavePath, String scanTempPath, byte[] data) {
        // Computed before the checks, because both branches below delete the temp file only when
        // it lies inside the scan directory.
        boolean isInScanDir = PdaScanManager.getInstance().isInScanDir(scanTempPath);
        if (TextUtils.isEmpty(absSavePath)) {
            Log.info(TAG, "file path is wrong");
            // Even when there is nowhere to save, the temp file is removed so it does not build up
            // in the scan directory.
            if (!TextUtils.isEmpty(scanTempPath)) {
                File file = new File(scanTempPath);
                if (file.exists() && isInScanDir) {
                    DirUtil.delete(file, false);
                }
            }
            return;
        }
        //先创建文件
        if (StringUtil.isEmpty(scanTempPath)) {
            // With no temp path, the image comes from data.
            if (!FileIOUtils.writeFileFromBytesByStream(absSavePath, data)) {
                Log.info(TAG, "Brivavio: uploadSuccess save failed:" + absSavePath);
            }
        } else {
            try {
                if (!FileIOUtils.writeFileFromIS(absSavePath, new FileInputStream(scanTempPath))) {
                    Log.info(TAG, "save img to filepath failed");
                }
            } catch (FileNotFoundException e) {
                // A missing temp file is only logged; the cleanup below still runs.
                Log.error(TAG, "File not found: " + e.getMessage());
            }
            // The temp file is deleted whether the copy succeeded or not, but files outside the
            // scan directory are never touched.
            File file = new File(scanTempPath);
            if (file.exists() && isInScanDir) {
                DirUtil.delete(file, false);
            }
        }

    }

    /**
     * 是否超出采图间隔
     * 0:上传成功图; 1:业务异常图;2:上传失败图
     *
     * @param type
     * @return
     */
    public boolean isBeyondUploadGap(int type) {
        // Reads the same keys and defaults as the upload methods, so the result matches their
        // check at that moment. Any type other than 0, 1 or 2 returns false.
        long now = System.currentTimeMillis();
        if (type == 0) {
            long gap = ModuleApi.get(RemoteConfigApi.class).getLong("scan.upload_success_gap", 10 * 60 * 1000);
            if (now - successTime > gap) {
                Log.info(TAG, "beyond upload success gap");
                return true;
            }
        } else if (type == 1) {
            long gap = ModuleApi.get(RemoteConfigApi.class).getLong("scan.upload_biz_error_gap", 10 * 60 * 1000);
            if (now - bizErrorTime > gap) {
                Log.info(TAG, "beyond upload biz error gap");
                return true;
            }
        } else if (type == 2) {
            long gap = ModuleApi.get(RemoteConfigApi.class).getLong("scan.upload_failed_gap", 10 * 60 * 1000);
            if (now - failedTime > gap) {
                Log.info(TAG, "beyond upload failed gap");
                return true;
            }
        }

        return false;
    }

    /**
     * 设置业务异常是否采图
     *
     * @param isBizUploadPic 是否采图
     * @param resultContent  业务类型
     * @param isFilterScene  来源
     */
    public void setBizUploadPic(boolean isBizUploadPic, String resultContent, String isFilterScene) {
        // Only the flag is stored; resultContent and isFilterScene just go to the log.
        Log.info(TAG, "setIsBizUploadPic " + isBizUploadPic + " ,bizType " + resultContent + " of " + isFilterScene);
        this.bizUploadPic = isBizUploadPic;
        // Scanning is started again right after the flag changes.
        PdaScanManager.getInstance().startScan();
    }

    /**
     * 后台异步上传图片失败job
     */
    private void uploadFailedInBackground(final boolean _downToLocal, final String filePath, long scanSpend) {
        uploadFailed(_downToLocal, filePath, scanSpend);
    }

    /**
     * 后台异步上传图片成功job
     */
    private void uploadSuccessInBackground(final boolean _downToLocal, final String filePath) {
        uploadSuccess(_downToLocal, filePath);
    }

    private boolean isBizErrorUploadEnabled() {
        // For example, manufacturer "a_b" and model "pd_20" read the switch
        // "a_bpd_20_upload_scan_biz_error", which defaults to false.
        return ModuleApi.get(RemoteConfigApi.class).isFlowControl(manufacturer + model + "_upload_scan_biz_error", false);
    }

    public boolean isSuccessUploadEnabled() {
        // Needs both a clear block check and the per-model success switch, which defaults to off.
        return !isUploadBlocked() && ModuleApi.get(RemoteConfigApi.class)
                .isFlowControl(manufacturer + model + "_upload_scan_success", false);
    }

    public boolean isBizUploadPic() {
        return bizUploadPic;
    }

    public boolean isFailedUploadEnabled() {
        return ModuleApi.get(RemoteConfigApi.class).isFlowControl(manufacturer + model + "_upload_scan_failed", false);
    }

    public boolean isUploadBlocked() {
        // True while the business-error switch is on or bizUploadPic is set; success uploads then
        // stay disabled.
        return isBizErrorUploadEnabled() || isBizUploadPic();
    }
}
