/*
 * Reports caught, non-fatal exceptions and retries the ones left on disk. uploadCaughtException
 * merges extra data and builds an exception bean. If CrashUploadLimiter allows type 3 for the
 * stack hash, it notifies listeners, saves the upload JSON as a timestamped file and uploads it on
 * the Common thread, deleting the file on success. uploadCachedWrongFiles runs only in the main
 * process: it scans the crash directory for .temuwrong files, drops stale, unreadable, hashless or
 * rate-limited ones and uploads up to six.
 */
package xmg.mobilebase.apm.crash.data;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.crash.callback.ExceptionListener;
import app.crash.CrashPlugin;
import app.diagnostics2.DeviceInfoUtil;
import util.file.FileUtils;
import app.diagnostics2.MemoryUtil;
import app.thread2.TaskExecutor;
import apm.info.CommonInfo;
import app.monitor.MonitorCallback;
import crash.report.CrashReportFiles;
import crash.report.CrashUploadLimiter;
import app.safe.SafeLongParser;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import xmg.mobilebase.apm.common.ApmLog;
import xmg.mobilebase.apm.common.ApmManager;
import xmg.mobilebase.apm.common.utils.LogUtil;

public class WrongCrashUploader {
    private static final String TAG_WRONG = "Papm.Crash.WrongProcessor";

    /**
     * 检查并上传保存的错误文件
     */
    public static void uploadCachedWrongFiles() {
        Application app = ApmManager.getInstance().getApplication();
        // Other processes return at once, leaving the files to the main process.
        if (DeviceInfoUtil.isMainProcess(app)) {
            File crashDir = CrashReportFiles.getCrashDir(app);
            // Keeps only regular files whose names end in .temuwrong; listFiles returns null when
            // the directory does not exist, which the check below handles.
            File[] fileArray = crashDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname == null) {
                        return false;
                    }

                    if (!pathname.isFile()) {
                        return false;
                    }

                    String name = pathname.getName();
                    if (TextUtils.isEmpty(name)) {
                        return false;
                    }

                    return name.endsWith(".temuwrong");
                }
            });

            if (fileArray == null || fileArray.length == 0) {
                ApmLog.info(TAG_WRONG, "checkCachedWrongFiles errorFiles is empty, return.");
                return;
            }

            int uploadCount = 0;
            for (final File file : fileArray) {
                if (file != null) {
                    // 超过14天的文件直接删除
                    String fileName = file.getName();
                    // The part of the name before the first dot is read as the record time in ms,
                    // so 5000.temuwrong gives 5000.
                    final long wrongTime = SafeLongParser.parseLong(fileName.substring(0, fileName.indexOf(".")));
                    // 14 days is 1,209,600,000 ms; older files are deleted without any upload
                    // attempt.
                    if (CrashPlugin.getCurrentTimeMillis() - wrongTime > 14 * 24 * 60 * 60 * 1000L) {
                        ApmLog.info(TAG_WRONG, "checkCachedWrongFiles too old file, return. wrongTime: " + wrongTime + " " +
                                "currentTime: " + CrashPlugin.getCurrentTimeMillis());
                        file.delete();
                        continue;
                    }

                    // uploadCount rises after each upload is started, so the scan returns once six
                    // files have been sent; files not yet tried wait for the next call.
                    if (uploadCount > 5) {
                        //防止过多文件上报造成数据爆炸
                        ApmLog.info(TAG_WRONG, "checkCachedWrongFiles upload > 20 one time, return.");
                        return;
                    }

                    // A file that cannot be loaded as JSON is deleted.
                    final JSONObject json = CrashProcessor.loadCrashJsonFile(file);
                    if (json == null) {
                        file.delete();
                        continue;
                    }

                    //判断是否可以上传，通过stackMd5进行判断
                    try {
                        // The hash sits at content.appBase.otherData.stackMd5; a file without it
                        // is deleted because the rate check below needs it.
                        final JSONObject content = json.optJSONObject("content");
                        JSONObject appBase = null;
                        if (content != null) {
                            appBase = content.optJSONObject("appBase");
                        }

                        JSONObject otherData = null;
                        if (appBase != null) {
                            otherData = appBase.optJSONObject("otherData");
                        }

                        String stackMd5 = null;
                        if (otherData != null) {
                            stackMd5 = otherData.optString("stackMd5");
                        }

                        if (TextUtils.isEmpty(stackMd5)) {
                            file.delete();
                            continue;
                        }

                        final String md5 = stackMd5;
                        // Type 3 check keyed by the stored record time and hash; a refused file is
                        // deleted rather than kept for later.
                        if (!CrashUploadLimiter.canUploadCrash(3, wrongTime, md5)) {
                            ApmLog.info(TAG_WRONG, "checkCachedCrashFiles can not upload frequent, return. " +
                                    "crashTime: " + wrongTime + " currentTime: " + CrashPlugin.getCurrentTimeMillis());
                            file.delete();
                            continue;
                        }
                        ApmLog.info(TAG_WRONG, "checkCachedWrongFiles upload file: " + file.getName());
                        // The file is removed and the upload recorded only in release, so a
                        // failure other than 413 leaves the file for the next scan.
                        CrashUploader.upload(json, new MonitorCallback() {
                            @Override
                            public void release() {
                                ApmLog.info(TAG_WRONG, "upload saved files success: " + file.getName());
                                file.delete();
                                CrashUploadLimiter.recordUpload(3, wrongTime, md5);
                            }

                            @Override
                            public void report(int code, String msg) {
                                ApmLog.info(TAG_WRONG, "upload saved files failed： " + file.getName());
                                //413错误码：上报内容过大，清空日志后重新保存
                                if (code == 413) {
                                    try {
                                        // content lives inside json, so blanking logcat and
                                        // pageLog here shrinks json itself. The old file is then
                                        // deleted and the smaller json saved under the same record
                                        // time for the next scan.
                                        JSONObject crashInfoBase = content.optJSONObject("crashInfoBase");
                                        if (crashInfoBase != null) {
                                            //logcat设置成空
                                            crashInfoBase.put("logcat", "");
                                            crashInfoBase.put("pageLog", "");
                                        }
                                        //删除超大文件
                                        file.delete();
                                        //重新保存文件，等待上传
                                        saveWrongFile(json, wrongTime);
                                    } catch (Throwable e) {
                                        ApmLog.info(TAG_WRONG, Log.getStackTraceString(e));
                                    }
                                }
                            }
                        });
                        // Counted as soon as the upload starts, whether it later succeeds or not.
                        uploadCount++;
                    } catch (Throwable e) {
                        // A failure on one file is logged and the scan moves on to the next file.
                        ApmLog.debug(TAG_WRONG, "checkCachedWrongFiles : " + Log.getStackTraceString(e));
                    }
                }
            }
        } else {
            ApmLog.info(TAG_WRONG, "checkCachedWrongFiles not main process, return.");
        }
    }

    /**
     * 将参数保存到文件中，返回保存的路径
     *
     * @param json 参数对象
     * @param time 时间戳
     * @return 文件所在路径
     */
    public static String saveWrongFile(JSONObject json, long time) {
        // The location comes from CrashReportFiles for the given time; the JSON text is written in
        // the platform default charset.
        File file = CrashReportFiles.getWrongFile(ApmManager.getInstance().getApplication(), time);
        FileUtils.writeBytes(json.toString().getBytes(), file);
        // Callers keep this path to delete the file once its upload succeeds.
        return file.getPath();
    }

    /**
     * 捕获的异常通过此处上报
     */
    public static void uploadCaughtException(@NonNull final Throwable throwable, @NonNull Thread thread, @NonNull final String tag, @NonNull Set<ExceptionListener> mExceptionListeners, @Nullable Map<String, String> extra) {
        final CommonInfo api = CommonInfo.getInstance();
        final CrashInitData initData = CrashInitData.getInstance();
        final Application app = ApmManager.getInstance().getApplication();
        // Sources are merged in order: extra, CommonInfo custom data, type-3 custom data, then
        // page info. A later source overwrites an earlier one on the same key.
        final Map<String, String> extraData = new HashMap<>();
        if (extra != null && !extra.isEmpty()) {
            extraData.putAll(extra);
        }
        Map<String, String> customData = api.getCustomData();
        if (customData != null && !customData.isEmpty()) {
            extraData.putAll(customData);
        }
        Map<String, String> caughtCustomData = initData.getCustomData(3);
        if (caughtCustomData != null && !caughtCustomData.isEmpty()) {
            extraData.putAll(caughtCustomData);
        }
        Map<String, String> pageInfo = api.getPageInfo();
        if (pageInfo != null) {
            if (!pageInfo.isEmpty()) {
                extraData.putAll(pageInfo);
            }
        }

        // Builds the bean from the throwable, the thread and device state, plus up to 200 main-log
        // lines and a memory report.
        final ExceptionBean bean = CrashProcessor.buildExceptionBean(
                throwable, thread, api.getInternalNo(), DeviceInfoUtil.isAppForeground(app),
                DeviceInfoUtil.getAvailMemory(app),
                DeviceInfoUtil.getTotalMemory(),
                DeviceInfoUtil.getAvailableInternalStorageSize(app),
                DeviceInfoUtil.getSdCardFreeSize(),
                extraData,
                LogUtil.getLogOrEmpty("main", 200, '\n'), MemoryUtil.buildMemoryReport(app), null);
        ApmLog.info(TAG_WRONG, "uploadCaughtException: " + bean.toString());
        // Hashing the stack text gives the key passed with type 3 to canUploadCrash and, after a
        // successful upload, to recordUpload.
        String stackMd5 = DeviceInfoUtil.md5(bean.getCrashStacks());
        if (CrashUploadLimiter.canUploadCrash(3, CrashPlugin.getCurrentTimeMillis(), stackMd5)) {
            // Added before the upload JSON is built; uploadCachedWrongFiles deletes saved files
            // that lack a stackMd5 in content.appBase.otherData.
            extraData.put("stackMd5", stackMd5);
            final JSONObject json = CrashProcessor.buildCrashUploadJson(tag, bean);
            if (json != null) {
                // Listeners hear of the exception only when it passes the rate check and its JSON
                // could be built.
                notifyListeners(bean, mExceptionListeners);
                // Saved before the upload starts, so a failed upload leaves the file for
                // uploadCachedWrongFiles; the path is captured for deletion on success.
                final String savedPath = saveWrongFile(json, CrashPlugin.getCurrentTimeMillis());
                // The upload is posted to the Common thread's looper, so the caller returns
                // without waiting for it.
                HandlerThread commonThread = TaskExecutor.getInstance().getNamedThread("Common");
                Handler handler = TaskExecutor.getInstance().newHandler(commonThread.getLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        CrashUploader.upload(json, new MonitorCallback() {
                            @Override
                            public void release() {
                                ApmLog.info(TAG_WRONG, "upload caught exception success" + tag);
                                // Records the time of success, whereas the cached pass records the
                                // stored record time.
                                CrashUploadLimiter.recordUpload(3,
                                        CrashPlugin.getCurrentTimeMillis(), stackMd5);
                                new File(savedPath).delete();
                            }

                            @Override
                            public void report(int code, String msg) {
                                // A failure is only logged; the saved file stays on disk for the
                                // next cached pass.
                                ApmLog.info(TAG_WRONG, "upload caught exception failed" + tag + msg);
                            }
                        });
                    }
                });
            } else {
                ApmLog.info(TAG_WRONG, "uploadCaughtException java Crash is null, return.");
            }
        } else {
            ApmLog.info(TAG_WRONG, "uploadCaughtException !canUploadFrequent");
        }
    }

    /**
     * 监听异常消息
     */
    private static void notifyListeners(@NonNull ExceptionBean bean, @NonNull Set<ExceptionListener> mExceptionListeners) {
        // Listeners run on a copy of the set, so one that adds or removes listeners does not
        // disturb the loop. Each listener's exception is logged, so the rest still run.
        synchronized (mExceptionListeners) {
            List<ExceptionListener> listeners = new ArrayList<>(mExceptionListeners);
            for (ExceptionListener listener : listeners) {
                try {
                    listener.onException(bean);
                } catch (Throwable e) {
                    ApmLog.warn(TAG_WRONG, "", e);
                }
            }
        }
    }

}
