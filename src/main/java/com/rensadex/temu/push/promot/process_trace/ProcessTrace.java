/*
 * Records which Android component caused the current process to start and reports it once after
 * startup. onProcessStart builds a StartupTrace with StartupTraceCollector, stores it in a shared
 * AtomicReference, copies its type and name into procinfo.ProcessInfo, then posts a delayed log
 * line and a delayed report on the ThreadBiz.CS handler. The startByService and startByProvider
 * callbacks patch that same stored trace with action, source, message id, provider class or uri,
 * so they only take effect after onProcessStart has stored it. Their changes reach the report only
 * if they land before ReportTask runs.
 */
package com.rensadex.temu.push.promot.process_trace;

import android.annotation.SuppressLint;
import android.app.XmgActivityThread;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.os.XmgSystemProperties;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import xmg.mobilebase.mars.xlog.PLog;
import xmg.mobilebase.putils.RomUtils;
import xmg.mobilebase.putils.RomVersionUtils;
import xmg.mobilebase.putils.TimeUtils2;
import xmg.mobilebase.rom_utils.ScreenUtil;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

import app.elvano.MainElvaNoUtils;
import app.elvano.ProcessLifecycleStore;
import versioncheck.VersionUtils;

@Keep
@SuppressLint("LogUsage")
public class ProcessTrace {
    static final String TAG = "ProcessTrace";
    /**
     * Delay before the report is scheduled when not running in the main process.
     */
    private static final long DELAY_REPORT_TIME_IN_MAIN_PROCESS = 5 * 1000L;

    /**
     * Shared by onProcessStart, the startBy callbacks and ReportTask. It is null until
     * onProcessStart runs, and any callback that finds it null returns without effect.
     */
    private static AtomicReference<StartupTrace> startupTrace = new AtomicReference<>();

    /**
     * Holds the first non-empty provider class passed to startByProvider. Once set, later
     * startByProvider calls return early.
     */
    private static AtomicReference<String> firstProvider = new AtomicReference<>();

    /**
     * Created lazily and then reused, so removeCallbacks in reportProcessStartDelay can cancel a
     * pending copy of the same instance.
     */
    private static ReportTask reportTask;

    /**
     * Starts empty. The msgId lookups in startByService and the delay log in
     * reportProcessStartDelay only apply to component names present in this set.
     */
    public static final Set<String> PUSH_COMPONENTS = new HashSet<String>() {
    };

    /**
     * Armed by reportProcessStartDelay and cleared by ReportTask.run through compareAndSet. The
     * task body therefore runs once per arming, even if the task is posted or run twice.
     */
    private static AtomicBoolean isReporting = new AtomicBoolean(false);

    /**
     * Only the first startByService call in a process is looked at. A later call is ignored even
     * when the first one returned early.
     */
    private static boolean isServiceStarted = false;

    /**
     * Mutable record of the starting component. componentType uses the indexes decoded by
     * getTypeName, and the callbacks overwrite fields in place after collection.
     */
    public static class StartupTrace {
        String componentName;// 组件名：大类
        int componentType;// 大类对应的索引
        String action;// 小类
        String from;
        boolean hasIntent;
        @Nullable
        Intent intent;
        String msgId;
        Uri uri;

        /**
         * Never null. The map instance itself is handed to WakeupTracker in both report paths.
         */
        @NonNull
        final Map<String, String> extras = new HashMap<>();

        @Override
        public String toString() {
            // Leaves out msgId, intent and extras, and prints a null uri as an empty string.
            return "Trace{" +
                    "comp_name='" + componentName + '\'' +
                    ", comp_type=" + componentType +
                    ", action='" + action + '\'' +
                    ", from='" + from + '\'' +
                    ", hasIntent='" + hasIntent + '\'' +
                    ", uri='" + (uri != null ? uri.toString() : "") + '\'' +
                    '}';
        }

        /**
         * Maps indexes 0 to 3 to a name. Any other value, such as -1, gives null, which the log in
         * printStartupDelay prints as "null".
         */
        public String getTypeName() {
            String type;
            switch (componentType) {
                case 0:
                    type = "activity";
                    break;

                case 1:
                    type = "service";
                    break;

                case 2:
                    type = "receiver";
                    break;

                case 3:
                    type = "provider";
                    break;

                default:
                    type = null;
            }
            return type;
        }

        public int getComponentType2() {
            return componentType;
        }
    }

    /**
     * Order matters: the trace is stored first so the callbacks can find it. In the main process,
     * an empty provider name is filled before the name is copied into ProcessInfo.
     */
    public static void onProcessStart() {
        StartupTraceCollector startupHandler = new StartupTraceCollector();
        StartupTrace startupTrace = startupHandler.collect();
        ProcessTrace.startupTrace.set(startupTrace);
        if (procinfo.ProcessInfo.isMainProcess()) {
            // 主进程
            tryAppendProviderName(startupTrace);
        }

        // 写入ProcessInfo
        procinfo.ProcessInfo.setStartComponentType(startupTrace.componentType);
        procinfo.ProcessInfo.setStartComponentName(startupTrace.componentName);

        startFTChecker();

        printStartupDelay(startupTrace);

        reportProcessStartDelay(startupTrace);
    }

    /**
     * Arms isReporting, then waits 0 ms in the main process or 5000 ms elsewhere before building
     * the task. The seconds passed in are (now minus last process end time) / 1000, e.g. an end
     * 90,500 ms ago gives 90.
     */
    private static void reportProcessStartDelay(StartupTrace startupTrace) {
        isReporting.set(true);
        long delay = procinfo.ProcessInfo.isMainProcess() ? 0L : DELAY_REPORT_TIME_IN_MAIN_PROCESS;
        ThreadPool.getInstance().getHandler(ThreadBiz.CS).postDelayed("ProcessTrace", () -> {
            // trackOtherProcess returns true as shown, so non-main processes go on to report.
            if (!procinfo.ProcessInfo.isMainProcess() && !trackOtherProcess()) {
                return;
            }
           // 处理成上报逻辑
            ReportTask reportTask = getReportTask((System.currentTimeMillis() - ProcessLifecycleStore.getLastProcessEndTime()) / 1000L);
            // In the main process the task is re-posted 3000 ms later, giving callbacks time to
            // patch the trace. Other processes set the delay to 0 and run it at once.
            long delayTime = 3000L;
            if (procinfo.ProcessInfo.isMainProcess()) {
                int type = startupTrace.getComponentType2();
                if (PUSH_COMPONENTS.contains(startupTrace.componentName) && PushTraceUtils.isTrackMsgIdEnable()) {
                    PLog.i(TAG, "delay when track msgId: " + delayTime);
                }
            } else {
                delayTime = 0;
            }
            if (delayTime <= 0) {
                reportTask.run();
            } else {
                // Removing the shared task first keeps at most one pending copy of it on the
                // handler.
                ThreadPool.getInstance().getHandler(ThreadBiz.CS).removeCallbacks(reportTask);
                ThreadPool.getInstance().getHandler(ThreadBiz.CS).postDelayed("ProcessTrace", reportTask, delayTime);
            }
        }, delay);
    }

    public static void startByProvider(String className, boolean onCreate) {
        startByProvider(className, null, onCreate);
    }
    /**
     * 以Service作为启动方式。
     */
    public static void startByService(String className, Intent intent, boolean onStartCommand) {
        if (isServiceStarted) {
            return;
        }
        isServiceStarted = true;

        StartupTrace startupTrace = ProcessTrace.startupTrace.get();
        if (startupTrace == null || TextUtils.isEmpty(className)) {
            return;
        }
        if (startupTrace.componentType != 1) {
            return;
        }
        if (PUSH_COMPONENTS.contains(startupTrace.componentName) && PushTraceUtils.isTrackMsgIdEnable()) {
            String msgId = PushTraceUtils.getMsgId(intent);
            PLog.i(TAG, "get msgId: " + msgId);
            startupTrace.msgId = msgId;
        }


        if (!TextUtils.equals(className, startupTrace.componentName)) {
            // 这次回调不是同一个Service，不能归结为该组件的启动方式
            if (startupTrace.componentName == null || !Arrays.asList("com.rensadex.temu.service.farseer.LifeCycleJobService").contains(startupTrace.componentName)) {
                PLog.i(TAG, "Shit happens,service " + className + " onStartCommand called after " + startupTrace.componentName + " onCreate");
            }
            return;
        }

        startupTrace.hasIntent = intent != null;
        startupTrace.action = PushTraceUtils.getAction(intent);
        startupTrace.from = PushTraceUtils.getFromSource(intent);
    }

    /**
     * When the recorded component is the media browser service, the ROM check passes and
     * FtProcessState is not running, the stored trace is replaced by a blank type-3 trace. Every
     * field of the old trace, including its name, is dropped.
     */
    private static void fixBluetoothTraceBugOnMIUIAbove12(StartupTrace startupTrace) {
        if ("com.rensadex.temu.lifecycle.service.MediaBrowserService".equals(startupTrace.componentName)
                && isAboveMIUI12()
                && !ftcheck.FtProcessState.getInstance().isRunning()) {
            // 替换为空的provider类型Trace
            StartupTrace trace = new StartupTrace();
            trace.componentType = 3;
            ProcessTrace.startupTrace.set(trace);
        }
    }

    /**
     * Runs only in the main process. Force-stop tracking takes precedence over clearing the check
     * job, and any exception is logged and swallowed.
     */
    private static void startFTChecker() {
        try {
            if (!procinfo.ProcessInfo.isMainProcess()) {
                return;
            }
            if (isTrackForceStopEnable()) {
                ftcheck.FtStateHolder.getInstance().startTrackForceStop();
            } else if (isClearCheckJobEnable()) {
                ftcheck.FtStateHolder.getInstance().clearCheckJob();
            }
        } catch (Exception e) {
            PLog.e(TAG, "startFTChecker fail, error: %s", e.getMessage());
        }
    }

    public static boolean isClearCheckJobEnable() {
        return false;
    }

    public static boolean isTrackForceStopEnable() {
        return false;
    }

    /**
     * Returns false unless the manufacturer check passes and a display version exists. The version
     * is reduced to digits and dots (e.g. "V14.0.3" becomes "14.0.3") and then compared with
     * "11.999" by VersionUtils.isHigher.
     */
    public static boolean isAboveMIUI12() {
        if (!RomUtils.isXiaomi() && !"blackshark".equalsIgnoreCase(Build.MANUFACTURER)) {
            return false;
        }

        String version = RomVersionUtils.getOsDisplayVersion();
        if (TextUtils.isEmpty(version)) {
            return false;
        }
        try {
            version = version.replaceAll("[^.0-9]", "");//只保留数字和小数点
        } catch (Throwable e) {
            PLog.e(TAG, e);
        }
        return VersionUtils.isHigher("11.999", version);
    }

    /**
     * Same steps as isAboveMIUI12, with "12.999" as the comparison value.
     */
    public static boolean isAboveMIUI13() {

        if (!RomUtils.isXiaomi() && !"blackshark".equalsIgnoreCase(Build.MANUFACTURER)) {
            return false;
        }

        String version = RomVersionUtils.getOsDisplayVersion();
        if (TextUtils.isEmpty(version)) {
            return false;
        }
        try {
            version = version.replaceAll("[^.0-9]", "");//只保留数字和小数点
        } catch (Throwable e) {
            PLog.e(TAG, e);
        }
        return VersionUtils.isHigher("12.999", version);
    }

    @SuppressLint("SimpleDateFormat")
    private static void printStartupDelay(StartupTrace startupTrace) {
        // Logs 2000 ms later. Boot time is now minus elapsedRealtime. The system_server start time
        // is now minus uptimeMillis plus the start_uptime property: now 1,000,000, uptime 400,000
        // and property 20,000 give 620,000. A missing property defaults to 0, which gives the time
        // at uptime zero.
        ThreadPool.getInstance().getHandler(ThreadBiz.CS).postDelayed("ProcessTrace", () -> {
            try {
                String comp = startupTrace.componentName != null ? startupTrace.componentName : "";
                long now = System.currentTimeMillis();
                long bootTime = now - SystemClock.elapsedRealtime();
                long sysServerBootTime = now - SystemClock.uptimeMillis() + XmgSystemProperties.getLong("sys.system_server.start_uptime", 0L);
                PLog.i(TAG, "Process start for " + startupTrace.getTypeName() + " " + comp + " screen:" + ScreenUtil.getScreenStatus() + " net:" + app.network3.NetworkFacade.isConnected(XmgActivityThread.getApplication())
                        + " device_boot_time:" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(bootTime) + " system_server_start_time:" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(sysServerBootTime) + " os_detail_version:" + app.elvano.WakeupTracker.getOsDetailVersion());
            } catch (Throwable e) {
                PLog.e(TAG, e);
            }
        }, 2000L);
    }


    /**
     * Looks up the name in ComponentTypeMap and returns -1 when there is no entry. This result,
     * not the componentType field, picks the report path in ReportTask.
     */
    public static int getComponentType(@NonNull ProcessTrace.StartupTrace entity) {
        Map<String, Integer> componentTypes = ComponentTypeMap.getComponentTypes();
        Integer type = componentTypes.get(entity.componentName);
        return type != null ? type : -1;
    }

    private static boolean trackOtherProcess() {
        return true;
    }

    /**
     * Only the first call creates the task, so the first duration passed in is the one the task
     * keeps.
     */
    private static ReportTask getReportTask(long loggedInDuration) {
        if (reportTask == null) {
            reportTask = new ReportTask(loggedInDuration);
        }
        return reportTask;
    }
    /**
     * Only a provider trace with an empty name is patched, and only when firstProvider was already
     * set, meaning a provider callback ran before onProcessStart.
     */
    private static void tryAppendProviderName(StartupTrace startupTrace) {
        if (startupTrace.getComponentType2() == 3) {
            String firstProvider = ProcessTrace.firstProvider.get();
            if (TextUtils.isEmpty(startupTrace.componentName) && !TextUtils.isEmpty(firstProvider)) {
               // 补齐 componentName
                startupTrace.componentName = firstProvider;
            }
        }
    }

    static class ReportTask implements Runnable {
        long startTime;

        ReportTask(long startTime) {
            this.startTime = startTime;
        }

        /**
         * Forwards the trace fields and the captured duration, then calls
         * MainElvaNoUtils.recordTrackDay.
         */
        private static void reportMainProcess(int componentType, StartupTrace startupTrace, long loginedTimeInSeconds) {
            app.elvano.WakeupTracker.trackAppActed(componentType, startupTrace.from, startupTrace.action,

                    startupTrace.componentName,
                    loginedTimeInSeconds,
                    startupTrace.hasIntent,
                    startupTrace.msgId,
                    startupTrace.extras);
            MainElvaNoUtils.recordTrackDay();
        }

        @Override
        public void run() {
            StartupTrace startupTrace = ProcessTrace.startupTrace.get();
            // compareAndSet both checks and disarms, so a second run, or a run with no stored
            // trace, does nothing.
            if (startupTrace == null || !isReporting.compareAndSet(true, false)) {
                return;
            }

            // An empty name is replaced on the shared trace with the literal "null", so the logs
            // and reports that follow get a non-empty name.
            if (TextUtils.isEmpty(startupTrace.componentName)) {
                PLog.i(TAG, "component name is null for trace:" + startupTrace.toString());
                startupTrace.componentName = "null";
            }
            String desc = "process start by " + startupTrace.componentName + " action:" + startupTrace.action;
            PLog.i(TAG, "report " + desc);
            // FT检测
            app.elvano.ErrorReporter2.reportFtMessage(startupTrace.componentName);

            boolean shouldTrackWakeup = false;

            // Type 2 reports at most once per day: if today is already tracked, it returns with no
            // report at all. A type of -1 is logged but still falls through to the immediate
            // wakeup report, as do the other types.
            int componentType = getComponentType(startupTrace);
            if (componentType == -1) {
                PLog.e(TAG, "can't find wakeup type for " + startupTrace.componentName);
            } else if (componentType == 2) {
                shouldTrackWakeup = !MainElvaNoUtils.isTrackedToday();
                if (!shouldTrackWakeup) {
                    PLog.i(TAG, "ignore main process wakeup by " + startupTrace.componentName);
                    return;
                }
            }

            // app活动指标
            if (shouldTrackWakeup) {
                // 当日首次上报
                long delayTimeInSeconds = MainElvaNoUtils.getRandomDelayAtMidnight();
                PLog.i(TAG, "track main process wakeup, delay time : " + delayTimeInSeconds);
                long loggedInDuration = TimeUtils2.getElapsedSinceBase();
                ThreadPool.getInstance().getHandler(ThreadBiz.CS)
                        .postDelayed("ProcessTrace$ReportTask#run",
                                () -> reportMainProcess(componentType, startupTrace, loggedInDuration), delayTimeInSeconds * 1000L);
            } else {
                // 上报instant wakeup
                PLog.i(TAG, "track msg");
                app.elvano.WakeupTracker.trackWakeupNow(componentType, startupTrace.from, startupTrace.action,
                        startupTrace.componentName,
                        startupTrace.hasIntent,
                        startupTrace.msgId,
                        startupTrace.extras);
            }
        }
    }

    /**
     * Returns the live shared trace, or null before onProcessStart.
     */
    public static StartupTrace getStartupComponent() {
        return startupTrace.get();
    }

    /**
     * The first non-empty class is recorded even when no trace is stored yet or the trace is not a
     * provider, so tryAppendProviderName can use it later. Name and uri are overwritten only on a
     * type-3 trace.
     */
    public static void startByProvider(String className, Uri uri, boolean onCreate) {
        if (TextUtils.isEmpty(className)) {
            return;
        }
        if (firstProvider.get() != null) {
            return;
        }
        firstProvider.set(className);
        StartupTrace startupTrace = ProcessTrace.startupTrace.get();
        if (startupTrace == null) {
            return;
        }
        int componentType = startupTrace.getComponentType2();
        if (componentType != 3) {
            return;
        }
        startupTrace.componentName = className;
        startupTrace.uri = uri;

        // A null uri is logged with the text "null" as its authority.
        String authority = uri == null ? "null" : uri.getAuthority();
        String[] codeFunc = null;
        PLog.i(TAG, "[startByProvider] trackList:%s, authority:%s.", codeFunc, authority);
        if (codeFunc != null && !TextUtils.isEmpty(authority)) {
            return;
        }
    }

}
