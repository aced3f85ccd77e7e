/*
 * Links a native crash monitor to the APM upload pipeline. init stores the CrashState, registers
 * this object as the monitor's crash, extra-data and ANR callback, and wraps the Java default
 * uncaught-exception handler. It then defers startup work to the work thread: uploading tombstones
 * and cached files, and after 15 s listening for connectivity changes to retry uploads. On a
 * native crash or SIGQUIT it collects data from providers into crashExtraInfo or anrExtraInfo,
 * which buildCustomData merges with logs, device and page info. Caught throwables go through
 * logThrowable to WrongCrashUploader.
 */
package app.crash;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Debug;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.anr.AnrManager;
import app.crash.callback.CrashInfoProvider;
import app.crash.callback.CrashReporter;
import app.crash.callback.CrashState;
import app.crash.callback.ExceptionListener;
import app.diagnostics2.DeviceInfoUtil;
import util.file.FileUtils;
import xmg.mobilebase.putils.JsonUtils;
import app.diagnostics2.MemoryUtil;
import app.thread2.TaskExecutor;
import apm.info.CommonInfo;
import crash.report.MsgQueueHooker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pcrash.CrashCallback;
import pcrash.CrashDataCallback;
import pcrash.CrashEventHandler;
import pcrash.CrashLogger;
import pcrash.CrashMonitor;

import xmg.mobilebase.apm.common.ApmLog;
import xmg.mobilebase.apm.common.ApmManager;
import xmg.mobilebase.apm.common.ApmUtils;
import xmg.mobilebase.apm.crash.data.CrashInitData;
import xmg.mobilebase.apm.crash.data.CrashProcessor;
import xmg.mobilebase.apm.crash.data.WrongCrashUploader;

public class CrashPlugin implements CrashCallback, CrashEventHandler, CrashDataCallback {

    /**
     * Built lazily by getTombstoneDir. saveAnrExtraFile reads the field directly, so it depends on
     * initCrashHandler having called getTombstoneDir first.
     */
    private static String tombstoneDir;

    private CrashState callback;
    /**
     * Set by markNativeCrashing when a native crash file arrives. From then on onSigQuit returns
     * -1, so no ANR is recorded.
     */
    private boolean nativeCrashing;
    /**
     * These sets keep insertion order and ignore duplicates. Readers synchronize on the set and
     * iterate over a copy.
     */
    private Set<CrashInfoProvider> anrCallbacks = new LinkedHashSet<>();
    private Set<CrashReporter> crashInfoCallbacks = new LinkedHashSet<>();
    private Set<ExceptionListener> throwableCallbacks = new LinkedHashSet<>();
    /**
     * Value returned by CrashMonitor.init; it is used here only in the startup log line.
     */
    private int crashHandle;
    /**
     * Volatile because logThrowable reads it from any thread. init sets it only after the handlers
     * are installed.
     */
    private volatile boolean initialized = false;
    /**
     * Filled by onSigQuit's record task and copied out by getBusinessAnrInfo. Every access locks
     * the map itself.
     */
    private Map<String, String> anrExtraInfo = new HashMap<>();
    private Map<String, String> crashExtraInfo = new HashMap<>();

    /**
     * Volatile so the double-checked read in getInstance never sees a partly built instance.
     */
    private static volatile CrashPlugin instance;
    private CrashPlugin(){

    }

    private void registerNetworkChangeReceiver() {
        // Only the main process registers the receiver, so network-triggered uploads are driven
        // from one process.
        if (!ApmManager.getInstance().isMainProcess()) {
            return;
        }
        ApmLog.info("Papm.Crash.Plugin", "registerNetworkChangeBroadcastReceiver.");
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        final Context appContext = ApmManager.getInstance().getApplication();
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // onReceive runs on the main thread, so the network check and the uploads are
                // moved to the work handler.
                TaskExecutor.getInstance().getWorkHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        boolean connected = false;
                        try {
                            connected = DeviceInfoUtil.isNetworkConnected(appContext);
                        } catch (Throwable ignore) {
                        }
                        ApmLog.info("Papm.Crash.Plugin", "receive CONNECTIVITY_CHANGE broadcast connected: " + connected);
                        if (!connected) {
                            return;
                        }
                        // false means non-launch mode, so cached crash files are uploaded whatever
                        // the state of the report process.
                        uploadCachedCrashAndAnrInfo(false);
                    }
                });
            }
        }, filter);
    }

    private void saveAnrExtraFile(long time) {
        // Flag 2 selects the ANR path: it includes the message-queue and thread-log dumps and uses
        // anrExtraInfo as businessData.
        Map<String, String> anrExtraInfos = buildCustomData(2);
        try {
            anrExtraInfos.put("sigQuitTime", DeviceInfoUtil.getSigQuitTime());
        } catch (Throwable e) {
            ApmLog.error("Papm.Crash.Plugin", "saveCustomDataForAnr2File fail.", e);
        }
        String json = JsonUtils.toJson(anrExtraInfos);
        if (TextUtils.isEmpty(json)) {
            return;
        }
        String pid = String.valueOf(Process.myPid());
        // The file is named <pid>.extra inside the process's tombstone directory.
        String anrExtraFile = pid + ".extra";
        File file = new File(tombstoneDir, anrExtraFile);
        // JSON under 64 KiB is written as a string. Larger JSON is written as bytes from getBytes,
        // which use the platform default charset.
        if (json.length() < 64 * 1024) {
            FileUtils.writeStringToFile(json, file);
        } else {
            FileUtils.writeBytesToFile(json.getBytes(), file);
        }
        ApmLog.info("Papm.Crash.Plugin", "saveCustomDataForAnr2File finish.");
    }

    private void uploadCachedCrashAndAnrInfo(boolean isFromLaunch) {
        ApmLog.info("Papm.Crash.Plugin", "uploadCachedCrashAndAnrInfo, isLaunch: " + isFromLaunch);
        // While the helper reports the first half hour, nothing is uploaded at all, including ANR
        // and wrong-crash files.
        if (CrashPluginHelper.isFirstHalfHour()) {
            ApmLog.info("Papm.Crash.Plugin", "uploadCachedCrashAndAnrInfo, isFirstTenMinutesOfOneDay return.");
            return;
        }
        boolean isRunning = CrashPluginHelper.isReportProcessRunning();
        // Crash files are skipped only for a launch call while the report process is alive. For
        // example, a launch with the process running uploads only the ANR and wrong-crash files.
        if (!isFromLaunch || !isRunning) {
            CrashProcessor.uploadCachedCrashFiles();
        }
        AnrManager.uploadCachedAnrInfo();
        WrongCrashUploader.uploadCachedWrongFiles();
        ApmLog.info("Papm.Crash.Plugin", "uploadCachedCrashAndAnrInfo report process alive: " + isRunning);
    }

    private void resetCrashData() {
        // Called once during deferred startup, before the cached uploads, to send native
        // tombstones and native ANR data.
        CrashProcessor.uploadCachedNativeTombstones();
        AnrManager.uploadNativeAnrInfo();
    }

    @NonNull
    private Map<String, String> buildCustomData(int customFlag) {
        long startTime = SystemClock.elapsedRealtime();
        CommonInfo commonInfo = CommonInfo.getInstance();
        CrashInitData crashInitData = CrashInitData.getInstance();
        Application application = ApmManager.getInstance().getApplication();

        Map<String, String> customCommonInfo = new HashMap<>();
        // Flag 1, used by the monitor's extra-data callback, skips the queue and log dumps. Flag 2
        // and every other value include them.
        if (customFlag != 1) {
            customCommonInfo.put("msgInQueue", MsgQueueHooker.getInstance().dumpMessageQueue());
            String msgLogData = crashInitData.getMainThreadLog();
            if (!TextUtils.isEmpty(msgLogData)) {
                customCommonInfo.put("msgLogData", msgLogData);
            }
            String maybeFrozenLog = crashInitData.getMaybeFrozenLog();
            if (!TextUtils.isEmpty(maybeFrozenLog)) {
                customCommonInfo.put("frozenLogData", maybeFrozenLog);
            }
            String idleHandlerLog = crashInitData.getIdleHandlerLog();
            if (!TextUtils.isEmpty(idleHandlerLog)) {
                customCommonInfo.put("idleHandlerLogData", idleHandlerLog);
            }
            String scheduleDelayLog = crashInitData.getScheduleDelayLog();
            if (!TextUtils.isEmpty(scheduleDelayLog)) {
                customCommonInfo.put("scheduleDelayLogData", scheduleDelayLog);
            }
            String launchTimeCostInfo = crashInitData.getSessionId();
            if (!TextUtils.isEmpty(launchTimeCostInfo)) {
                customCommonInfo.put("launchTimeCost", launchTimeCostInfo);
            }
        }

        Map<String, String> businessData = crashInitData.getCustomData(customFlag);
        Map<String, String> extraData = commonInfo.getCustomData();
        Map<String, String> pageInfo = commonInfo.getPageInfo();
        if (pageInfo != null && !pageInfo.isEmpty()) {
            // Page info is merged first and business data second, so a business key overwrites a
            // page key with the same name.
            extraData.putAll(pageInfo);
        }
        if (businessData != null && !businessData.isEmpty()) {
            extraData.putAll(businessData);
        }
        String uid = commonInfo.getUserId();
        String foregroundString = extraData.get("foreground");
        // Only the exact string "1" counts as foreground. A null, "true" or any other value
        // becomes "0".
        foregroundString = "1".equals(foregroundString) ? "1" : "0";

        Map<String, String> basicData = new HashMap<>();
        basicData.put("uid", uid);
        basicData.put("foreground", foregroundString);
        basicData.put("memoryInfo", MemoryUtil.buildMemoryReport(application).trim());
        basicData.put("dataStorageSize", String.valueOf(DeviceInfoUtil.getDataStorageSize()));
        basicData.put("pageLog", commonInfo.getSessionId());
        customCommonInfo.put("basicData", JsonUtils.toJson(basicData));
        ApmLog.info("Papm.Crash.Plugin", "customData basicData time cost: " + (SystemClock.elapsedRealtime() - startTime));

        long timeStart = SystemClock.elapsedRealtime();
        customCommonInfo.put("extraData", JsonUtils.toJson(extraData));
        ApmLog.info("Papm.Crash.Plugin", "customData extraData time cost: " + (SystemClock.elapsedRealtime() - timeStart));

        timeStart = SystemClock.elapsedRealtime();
        // liveTime is elapsedRealtime minus getAppStartTime. For example, 70000 minus 10000 gives
        // "60000".
        customCommonInfo.put("liveTime", String.valueOf(SystemClock.elapsedRealtime() - ApmManager.getInstance().getAppStartTime()));
        ApmLog.info("Papm.Crash.Plugin", "customData businessData time cost: " + (SystemClock.elapsedRealtime() - timeStart));

        customCommonInfo.put("allThreadNameAndPriority", DeviceInfoUtil.getAllThreadNames().toString());

        Map<String, String> businessDataInfo;
        // Flag 2 takes ANR business info. Any other flag takes crash business info.
        if (customFlag == 2) {
            businessDataInfo = getBusinessAnrInfo();
        } else {
            businessDataInfo = getBusinessCrashInfo();
        }
        customCommonInfo.put("businessData", businessDataInfo == null ? "" : JsonUtils.toJson(businessDataInfo));
        return customCommonInfo;
    }

    public static String getProcessName() {
        String processName = ApmManager.getInstance().getProcessName();
        // A null process name is treated as the main process.
        if (processName == null) {
            ApmLog.info("Papm.Crash.Plugin", "getProcessName null.");
            return "main";
        }
        // The directory name is the text after the last colon; for example, "pkg:remote" gives
        // "remote". A name with no colon gives "main".
        if (processName.contains(":")) {
            return processName.substring(processName.lastIndexOf(":") + 1);
        } else {
            return "main";
        }
    }

    public static String getTombstoneDir() {
        // The path is computed once, then reused as <papmDir>/tombstone/<name>/ with a trailing
        // separator.
        if (TextUtils.isEmpty(tombstoneDir)) {
            String processName = getProcessName();
            try {
                tombstoneDir = ApmManager.getInstance().getPapmDir() + File.separator + "tombstone" + File.separator + processName + File.separator;
            } catch (Throwable t) {
                tombstoneDir = ApmManager.getInstance().getPapmDir() + File.separator + "tombstone" + File.separator + processName + File.separator;
            }
        }
        return tombstoneDir;
    }

    private void initCrashHandler(){
        CommonInfo commonInfo = CommonInfo.getInstance();
        // The version, internal number and app id are joined with '#' into a single string for the
        // monitor.
        String appInfo = commonInfo.getAppVersion() + "#"
                + commonInfo.getInternalNo() + "#" + commonInfo.getAppId();
        CrashMonitor.Builder builder = new CrashMonitor.Builder()
                .appVersion(appInfo)
                .callback(this)
                .tombstoneDir(getTombstoneDir())
                .deduplicateEnabled(!ApmUtils.isDebugBuild())
                .logger(new CrashLogger() {
                    @Override
                    public void info(String tag, String msg) {
                        ApmLog.info(tag, msg);
                    }

                    @Override
                    public void debug(String tag, String msg) {
                        ApmLog.debug(tag, msg);
                    }

                    @Override
                    public void warn(String tag, String msg, Throwable thr) {
                        ApmLog.warn(tag, msg, thr);
                    }

                    @Override
                    public void error(String tag, String msg, Throwable thr) {
                        ApmLog.error(tag, msg, thr);
                    }
                })
                .setCrashListener(this)
                .setExtraCallback(this)
                .setAnrCallback(this)
                .setProcessName(ApmManager.getInstance().getProcessName());
        crashHandle = CrashMonitor.init(ApmManager.getInstance().getApplication(), builder);
        // Runs after CrashMonitor.init, so it wraps whatever default handler is installed at that
        // moment and passes along crashInfoCallbacks.
        Thread.setDefaultUncaughtExceptionHandler(new CrashExceptionHandler(Thread.getDefaultUncaughtExceptionHandler(), crashInfoCallbacks));
    }

    /**
     * Lazy singleton using double-checked locking: the second null check inside the lock stops two
     * threads from both creating an instance.
     */
    public static CrashPlugin getInstance(){
        if (instance != null)
            return instance;

        synchronized(CrashPlugin.class) {
            if (instance != null)
                return instance;

            instance = new CrashPlugin();
            return instance;
        }
    }

    /**
     * A null throwable is logged and dropped. With display set, the upload runs on the calling
     * thread and only after init. Without it, the upload is posted to the work handler.
     */
    public void logThrowable(@Nullable Throwable e, @NonNull String tag, @Nullable Map<String, String> extras, boolean display){
        if (e == null) {
            try {
                ApmLog.info("Papm.Crash.Plugin", "logThrowable crashType:" + tag + ",logThrowable, e is null, return.");
            } catch (Throwable ignore) {
            }
            return;
        }
        final Thread thread = Thread.currentThread();
        try {
            ApmLog.info("Papm.Crash.Plugin", "logThrowable crashType:" + tag + ",logThrowable: " + e.getMessage());
        } catch (Throwable ignore) {
        }
        if (display) {
            // 业务调用必须保证 CrashPlugin 已初始化
            if (!initialized) {
                ApmLog.info("Papm.Crash.Plugin", "logThrowable crashPlugin not init return.");
                return;
            }
            // If the config lookup throws, enabled stays true and the upload still happens.
            boolean enableUploadWrong = true;
            try {
                enableUploadWrong = CrashInitData.getInstance().isEnabled();
            } catch (Throwable t) {
                ApmLog.error("Papm.Crash.Plugin", "logThrowable enableUploadWrong error.", t);
            }
            if (enableUploadWrong) {
                WrongCrashUploader.uploadCaughtException(e, thread, tag, throwableCallbacks, extras);
            }
        } else {
            // The delay is 0 once initialized and 1500 ms before that, giving init a head start.
            // initialized is not checked again when the task runs.
            TaskExecutor.getInstance().getWorkHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean enableUploadWrong = true;
                    try {
                        enableUploadWrong = CrashInitData.getInstance().isEnabled();
                    } catch (Throwable t) {
                        ApmLog.error("Papm.Crash.Plugin", "logThrowable enableUploadWrong error.", t);
                    }
                    if (enableUploadWrong) {
                        WrongCrashUploader.uploadCaughtException(e, thread, tag, throwableCallbacks, extras);
                    }
                }
            }, initialized ? 0 : 1500);
        }
    }

    @Override
    public void onCrashFile(String crashType, String logPath) {
        ApmManager.getInstance().setBusy(true);
        if (TextUtils.isEmpty(crashType)) {
            return;
        }
        // The handling path is chosen by suffix: ".native.xcrash" goes to native handling,
        // ".anr.xcrash" to ANR recording, and any other value is ignored.
        if (crashType.endsWith(".native.xcrash")) {
            // The flag is set before the slower work, so a SIGQUIT that arrives during native
            // handling returns -1.
            markNativeCrashing();
            // Posted asynchronously with a null throwable, so each reporter's getCustomData is
            // used rather than getThrowableExtras.
            collectExtraInfo(null);
            CrashProcessor.onNativeCrash(crashType, logPath, crashInfoCallbacks, false, true);
        } else if (crashType.endsWith(".anr.xcrash")) {
            AnrManager.recordAnrFile(crashType, false, anrCallbacks);
        }
        ApmManager.getInstance().setBusy(false);
    }

    @Override
    public int onSigQuit(long sigQuitTime) {
        ApmManager.getInstance().setBusy(true);
        ApmLog.info("Papm.Crash.Plugin", "onReceiveSigQuit");
        // Returns -1 when it skips the SIGQUIT and 0 after scheduling its tasks; busy is cleared
        // on both paths.
        if (nativeCrashing) {
            ApmManager.getInstance().setBusy(false);
            return -1;
        }
        // A SIGQUIT is skipped only in debug mode while a debugger is attached or awaited.
        if (CommonInfo.getInstance().isDebug() && (Debug.isDebuggerConnected() || Debug.waitingForDebugger())) {
            ApmLog.info("Papm.Crash.Plugin", "onReceiveSigQuit isDebugging, return.");
            ApmManager.getInstance().setBusy(false);
            return -1;
        }
        Runnable saveTask = new Runnable() {
            @Override
            public void run() {
                saveAnrExtraFile(sigQuitTime);
            }
        };

        Runnable recordTask = new Runnable() {
            @Override
            public void run() {
                // Records the ANR time, then merges each provider's data into anrExtraInfo and
                // flushes it. Each call has its own try, so one failing provider does not stop the
                // rest.
                CrashPluginHelper.recordAnrInfo(getCurrentTimeMillis());
                synchronized (anrCallbacks) {
                    List<CrashInfoProvider> list = new ArrayList<>(anrCallbacks);
                    for (CrashInfoProvider callback : list) {
                        try {
                            Map<String, String> anrInfo = callback.getCustomData();
                            if (anrInfo != null && !anrInfo.isEmpty()) {
                                synchronized (anrExtraInfo) {
                                    anrExtraInfo.putAll(anrInfo);
                                }
                            }
                        } catch (Throwable t) {
                            ApmLog.warn("Papm.Crash.Plugin", "anr extraInfo callback error", t);
                        }
                        try {
                            callback.flush();
                        } catch (Throwable t) {
                            ApmLog.warn("Papm.Crash.Plugin", "onAnrHappen callback error", t);
                        }
                    }
                }
            }
        };
        // With native handling enabled, both tasks run inline on this thread in order, and then
        // the process exits with status 0. Otherwise they are queued on the executor.
        if (CrashInitData.getInstance().isNativeEnabled()) {
            saveTask.run();
            recordTask.run();
            Runtime.getRuntime().exit(0);
        }
        TaskExecutor.getInstance().execute(saveTask);
        TaskExecutor.getInstance().execute(recordTask);
        ApmManager.getInstance().setBusy(false);
        return 0;
    }

    @Override
    public void onExitRequested() {
        // Exits the process only when dumping is enabled; otherwise the request is ignored.
        if (CrashInitData.getInstance().isDumpEnabled()) {
            Runtime.getRuntime().exit(0);
        }
    }

    @NonNull
    public Map<String, String> getBusinessAnrInfo() {
        // Returns a fresh map filled under the lock, so changes the caller makes do not reach
        // anrExtraInfo.
        Map<String, String> result = new HashMap<>();
        synchronized (anrExtraInfo) {
            if (!anrExtraInfo.isEmpty()) {
                try {
                    result.putAll(anrExtraInfo);
                } catch (Throwable t) {
                    ApmLog.error("Papm.Crash.Plugin", "getBusinessCustomAnrInfo error", t);
                }
            }
        }
        return result;
    }

    @NonNull
    public Map<String, String> getBusinessCrashInfo() {
        Map<String, String> result = new HashMap<>();
        synchronized (crashExtraInfo) {
            if (crashExtraInfo != null) {
                try {
                    result.putAll(crashExtraInfo);
                } catch (Throwable t) {
                    ApmLog.error("Papm.Crash.Plugin", "getBusinessCustomCrashInfo error", t);
                }
            }
        }
        return result;
    }

    public void init(@NonNull CrashState state) {
        // The CrashState has to be stored before anything else, because the deferred startup calls
        // callback.markReported.
        callback = state;
        CrashInitData.getInstance().setConfig(callback);
        initCrashHandler();
        initialized = true;
        // Posting from the main thread and then to the front of the work queue means startup runs
        // ahead of any work already waiting, once the main thread reaches this task.
        TaskExecutor.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                final Handler handler = TaskExecutor.getInstance().getWorkHandler();
                handler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        ApmLog.info("Papm.Crash.Plugin", "apm sdk init: " + crashHandle);
                        try {
                            CrashInitData.getInstance().startRefresh();
                        } catch (Throwable t) {
                            ApmLog.error("Papm.Crash.Plugin", "crashPluginInitData asyncInit error.", t);
                        }
                        CrashMonitor.postInit();
                        CrashPluginHelper.printPapmFiles();
                        callback.markReported();
                        // The busy flag is held around the tombstone and cached uploads. The true
                        // argument is launch mode, which skips crash files while the report
                        // process runs.
                        ApmManager.getInstance().setBusy(true);
                        resetCrashData();
                        uploadCachedCrashAndAnrInfo(true);
                        ApmManager.getInstance().setBusy(false);
                        MsgQueueHooker.getInstance();
                        CrashPluginHelper.loadPreviousInfos();
                        // After 15000 ms it clears the previous infos and registers the network
                        // receiver. If either step throws, one non-launch upload is done instead.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    CrashPluginHelper.clearLastInfos();
                                    registerNetworkChangeReceiver();
                                } catch (Throwable t) {
                                    ApmLog.error("Papm.Crash.Plugin", "", t);
                                    uploadCachedCrashAndAnrInfo(false);
                                }
                            }
                        }, 15000);
                    }
                });
            }
        });
    }

    /**
     * Wall-clock time, unlike the elapsedRealtime values used for durations elsewhere in this
     * class.
     */
    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public void logDartError(@Nullable Throwable thr) {
        logCrash(thr, "dart", null);
    }

    public void logHandledException(@Nullable Throwable e) {
        logCrash(e, "handled", null);
    }

    /**
     * Always takes the non-display path, so it may be called before init; the upload is then
     * delayed 1500 ms.
     */
    public void logCrash(@Nullable Throwable thr, @NonNull String tag, @Nullable Map<String, String> extras) {
        logThrowable(thr, tag, extras, false);
    }

    public void markNativeCrashing() {
        this.nativeCrashing = true;
    }

    @Override
    @Nullable
    public Map<String, String> getCustomData(int flag) {
        // Only flag 1 builds data; every other flag returns null.
        Map<String, String> result = null;
        if (flag == 1) {
            result = buildCustomData(flag);
        }
        return result;
    }

    public void collectExtraInfo(@Nullable Throwable thr) {
        // Runs on the executor. With a null throwable it asks each reporter for getCustomData,
        // otherwise for getThrowableExtras. Later results overwrite earlier keys in
        // crashExtraInfo.
        TaskExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                synchronized (crashInfoCallbacks) {
                    List<CrashReporter> list = new ArrayList<>(crashInfoCallbacks);
                    for (CrashReporter callback : list) {
                        try {
                            Map<String, String> extraInfo;
                            if (thr == null) {
                                extraInfo = callback.getCustomData();
                            } else {
                                extraInfo = callback.getThrowableExtras(thr);
                            }
                            if (extraInfo != null && !extraInfo.isEmpty()) {
                                synchronized (crashExtraInfo) {
                                    crashExtraInfo.putAll(extraInfo);
                                }
                            }
                        } catch (Throwable t) {
                            ApmLog.warn("Papm.Crash.Plugin", "crash extraInfo callback error", t);
                        }
                    }
                }
            }
        });
    }
}
