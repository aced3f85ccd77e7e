/*
 * Reports process-level events through the APM config's reportEvent. These are the previous
 * process's exit reason from ActivityManager's historical exit records (Android R and later), its
 * startup time costs, runs of closely spaced launches, and a usage event for each cold start. Each
 * report builds ordered string maps of props and msgs and is dropped when its tag id from
 * CommonInfo is 0. Exit reports are deduplicated by saving the reported pid to a file, which
 * readPreProcessPid reads back in the main process's report condition. The last fetched
 * ApplicationExitInfo and its pid are kept in static fields; a later exit report for the same pid
 * reuses them, and the frequent-startup report attaches them.
 */
package xmg.mobilebase.apm.common;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import apm.info.CommonInfo;
import app.safe.SafeIntParser;
import app.safe.SafeLongParser;
import usage.UsageInfoCollector;
import app.diagnostics2.DeviceInfoUtil;
import util.file.FileUtils;

public class ProcessReporter {
    /**
     * Held as Object and cast to ApplicationExitInfo only on paths that first check for Android R
     * or later.
     */
    private static Object lastExitInfo;
    private static int lastPid;

    /**
     * reportProcessExit checks this twice: once after the exit record is found, and again just
     * before sending.
     */
    public interface ReportCondition {
        boolean canReport();
    }

    /**
     * Fetches or reuses the exit record for pid, applies the filters, builds the maps, sends the
     * event, and then records pid in the reported-pid file. A pid of 0 means there is no previous
     * process to look up.
     */
    public static void reportProcessExit(int pid, @NonNull ReportCondition condition) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        ApmLog.info("Papm.ApplicationExitInfo", "last process pid: " + pid);
        if (pid == 0) {
            return;
        }
        ApplicationExitInfo applicationExitInfo = null;

        CommonInfo apmInfo = CommonInfo.getInstance();

        // Reusing the cached record for the same pid avoids the query in getProcessExitInfo, which
        // can block for about two seconds.
        if (pid == lastPid && lastExitInfo != null) {
            applicationExitInfo = (ApplicationExitInfo) lastExitInfo;
        }
        if (applicationExitInfo == null) {
            applicationExitInfo = getProcessExitInfo(pid);
        }
        if (applicationExitInfo == null) {
            ApmLog.info("Papm.ApplicationExitInfo", "applicationExitInfo is null, return.");
            return;
        }
        ApmLog.info("Papm.ApplicationExitInfo", "applicationExitInfo:\n" + applicationExitInfo);
        if (!condition.canReport()) {
            ApmLog.info("Papm.ApplicationExitInfo", "can not report, return");
            return;
        }
        // For gray users, exits at cached importance or lower priority are skipped. Example:
        // importance 400 (IMPORTANCE_CACHED) or 1000 (IMPORTANCE_GONE) is dropped, while 100
        // (foreground) is reported.
        if (apmInfo.isGrayUser() && applicationExitInfo.getImportance() >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED) {
            ApmLog.info("Papm.ApplicationExitInfo", "not report cached process exit info, return");
            return;
        }

        Map<String, String> props = new LinkedHashMap<>();
        props.put("reason", String.valueOf(applicationExitInfo.getReason()));
        props.put("status", String.valueOf(applicationExitInfo.getStatus()));
        props.put("importance", String.valueOf(applicationExitInfo.getImportance()));
        props.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
        props.put("reportProcess", ApmManager.getInstance().getProcessShortName());
        Map<String, String> msgs = new LinkedHashMap<>();
        msgs.put("description", applicationExitInfo.getDescription());
        msgs.put("timeStamp", String.valueOf(applicationExitInfo.getTimestamp()));
        msgs.put("detailInfo", applicationExitInfo.toString());
        msgs.put("brand", DeviceInfoUtil.getBrand());
        msgs.put("model", Build.MODEL);
        msgs.put("userId", apmInfo.getUserId());

        // Main process details are merged after the fixed keys, so a key of the same name replaces
        // the earlier value.
        Map<String, String> mainProcessInfo = ApmManager.getInstance().getMainProcessInfo(pid);
        if (mainProcessInfo != null && !mainProcessInfo.isEmpty()) {
            msgs.putAll(mainProcessInfo);
            if (mainProcessInfo.containsKey("processStartTimeStamp")) {
                long processStartTimeStamp = SafeLongParser.parseLong(mainProcessInfo.get("processStartTimeStamp"));
                if (processStartTimeStamp > 0) {
                    // Live time in whole seconds from two millisecond timestamps. Example: started
                    // at 1,000,000 and exited at 1,090,500 gives 90, because integer division
                    // drops the half second.
                    long processLiveTime = (applicationExitInfo.getTimestamp() - processStartTimeStamp) / 1000;
                    msgs.put("processLiveTime", String.valueOf(processLiveTime));
                }
            }
        }
        Map<String, String> extraData = apmInfo.getExtraData();
        if (extraData != null && !extraData.isEmpty()) {
            msgs.putAll(extraData);
        }
        // Hour of day (00 to 23) when the report is built, in the default time zone, not when the
        // process exited.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH", Locale.getDefault());
        String time = dateFormat.format(new Date(System.currentTimeMillis()));
        if (!TextUtils.isEmpty(time)) {
            msgs.put("hour", time);
        }
        // The condition is checked again because it reads the reported-pid file, which another
        // report may have written while the maps were built.
        if (!condition.canReport()) {
            ApmLog.info("Papm.ApplicationExitInfo", "can not report, return");
            return;
        }
        int tagId = CommonInfo.getInstance().getAppVersionCode();
        if (tagId == 0) {
            ApmLog.info("Papm.ApplicationExitInfo", "groupId is 0, return.");
            return;
        }
        ApmManager.getInstance().getApmConfig().reportEvent(tagId, props, msgs, null, true);

        // Writing the pid only after sending is what makes the main process's condition reject
        // this pid next time.
        File pidReportFile = ApmManager.getInstance().getMainPidReportedFile();
        FileUtils.saveToFile(String.valueOf(pid), pidReportFile);
        ApmLog.info("Papm.ApplicationExitInfo", "getAndReportProcessExitInfo success.");
    }

    @Nullable
    static ApplicationExitInfo getProcessExitInfo(int pid) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }
        Application application = ApmManager.getInstance().getApplication();
        ActivityManager am = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        List<ApplicationExitInfo> applicationExitInfoList = null;
        for (int i = 0; i < 2; i++) {
            try {
                applicationExitInfoList = am.getHistoricalProcessExitReasons(application.getPackageName(), pid, 1);
            } catch (Throwable t) {
                ApmLog.error("Papm.ApplicationExitInfo", "am.getHistoricalProcessExitReasons error.", t);
            }
            if (applicationExitInfoList != null && !applicationExitInfoList.isEmpty()) {
                break;
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (applicationExitInfoList != null && !applicationExitInfoList.isEmpty()) {
            ApplicationExitInfo applicationExitInfo = applicationExitInfoList.get(0);
            ApmLog.info("Papm.ApplicationExitInfo", "applicationExitInfo is: " + applicationExitInfo);
            if (applicationExitInfo != null) {
                lastExitInfo = applicationExitInfo;
                lastPid = pid;
            }
            return applicationExitInfo;
        } else {
            ApmLog.info("Papm.ApplicationExitInfo", "applicationExitInfo is not exit.");
            return null;
        }
    }

    /**
     * In the main process the previous pid is reported only if it differs from the pid in the
     * reported file, so each exit is sent once across launches. In other processes the condition
     * is always false, but reportProcessExit still queries and caches the exit record before that
     * condition stops it.
     */
    static void reportPreProcessExit() {
        ApmLog.info("Papm.ApplicationExitInfo", "getPreProcessExitInfo enter.");
        if (ApmManager.getInstance().isMainProcess()) {
            final int pid = ApmManager.getInstance().getLastProcessPid();
            reportProcessExit(pid, new ReportCondition() {
                @Override
                public boolean canReport() {
                    // readPreProcessPid gives 0 for a missing or empty file; reportProcessExit has
                    // already returned for pid 0, so a 0 here never blocks a report.
                    int reportPid = readPreProcessPid();
                    ApmLog.info("Papm.ApplicationExitInfo", "pid: " + pid + " reportPid: " + reportPid);
                    return pid != reportPid;
                }
            });
        } else {
            reportProcessExit(ApmManager.getInstance().getLastProcessPid(), new ReportCondition() {
                @Override
                public boolean canReport() {
                    // 非主进程不在这里上报进程退出
                    return false;
                }
            });
        }
    }

    /**
     * Main process only: loads the recorded startup costs for the previous pid and passes them to
     * reportStartupTimeCost, which does the filtering.
     */
    static void reportPreStartupTimeCost() {
        if (!ApmManager.getInstance().isMainProcess()) {
            ApmLog.info("Papm.StartupTimeCost", "getPreProcessStartupTimeCost not main process, return.");
            return;
        }
        final int pid = ApmManager.getInstance().getLastProcessPid();
        ApmLog.info("Papm.StartupTimeCost", "pre pid is: " + pid);
        if (pid == 0) {
            ApmLog.info("Papm.StartupTimeCost", "old pid is 0, return.");
            return;
        }
        JSONObject content = StartupTimeCostRecorder.getInstance().getProcessStartupTimeCost(pid);

        ApmLog.info("Papm.StartupTimeCost", "getPreProcessStartupTimeCost content is: " + content);

        reportStartupTimeCost(content, pid);
    }

    /**
     * Counts a run of launches spaced under 30 s, walking back from the newest recorded start.
     * Example: earlier starts [0, 50, 70, 90] s and the current start at 100 s. 100 - 90 is within
     * 30 s, so counting goes on: 90 - 70 gives 2, 70 - 50 gives 3, and 50 - 0 stops it, so
     * continueCount is 3. The array is assumed oldest first, since its last element is compared
     * with the current start.
     */
    static void reportFrequentStartup() {
        if (!ApmManager.getInstance().isMainProcess()) {
            ApmLog.info("Papm.FrequentStartup", "not main process, return.");
            return;
        }
        long currentProcessStartTime = ApmManager.getInstance().getInitTimeMillis();

        long[] preProcessesStartTime = ApmManager.getInstance().getProcessStartTimes();
        if (preProcessesStartTime == null) {
            ApmLog.info("Papm.FrequentStartup", "preProcessesStartTime is null, return.");
            return;
        }
        // With fewer than two earlier starts there is no adjacent pair to compare.
        if (preProcessesStartTime.length < 2) {
            ApmLog.info("Papm.FrequentStartup", "preProcessesStartTime.length < 2, return.");
            return;
        }
        if (currentProcessStartTime - preProcessesStartTime[preProcessesStartTime.length - 1] > 30 * 1000) {
            ApmLog.info("Papm.FrequentStartup", "process start time gap > 30s, return.");
            return;
        }
        int continueCount = 1;
        int current = preProcessesStartTime.length - 1;
        long preTime;
        long nowTime;
        while (current >= 1) {
            nowTime = preProcessesStartTime[current];
            preTime = preProcessesStartTime[current - 1];
            if (nowTime - preTime < 30 * 1000) {
                continueCount++;
                current--;
            } else {
                break;
            }
        }
        ApmLog.info("Papm.FrequentStartup", "process start time continue < 30s count: " + continueCount);
        // A count of 1 means even the two newest earlier starts were 30 s or more apart.
        if (continueCount < 2) {
            return;
        }
        Map<String, String> props = new LinkedHashMap<>();
        Map<String, String> msgs = new LinkedHashMap<>();
        msgs.put("processStartTime", DeviceInfoUtil.formatTime(currentProcessStartTime));
        msgs.put("continueCount", String.valueOf(continueCount));
        msgs.put("foreground", ApmManager.getInstance().isVisible() ? "1" : "0");
        msgs.put("preProcessId", String.valueOf(ApmManager.getInstance().getLastProcessPid()));
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH", Locale.getDefault());
        String time = dateFormat.format(new Date(System.currentTimeMillis()));
        if (!TextUtils.isEmpty(time)) {
            msgs.put("hour", time);
        }

        // The exit record is attached only if an exit query earlier in this process cached one, so
        // this report carries it only when it runs after reportPreProcessExit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && lastExitInfo != null) {
            ApplicationExitInfo applicationExitInfo = (ApplicationExitInfo) lastExitInfo;
            msgs.put("preApplicationExitInfo", applicationExitInfo.toString());
            msgs.put("preApplicationExitInfoDes", applicationExitInfo.getDescription());
            props.put("preApplicationExitInfoReason", String.valueOf(applicationExitInfo.getReason()));
            props.put("preApplicationExitInfoStatus", String.valueOf(applicationExitInfo.getStatus()));
            props.put("preApplicationExitInfoImportance", String.valueOf(applicationExitInfo.getImportance()));
        }
        int tagId = CommonInfo.getInstance().getPageLimit();
        if (tagId == 0) {
            ApmLog.info("Papm.FrequentStartup", "groupId is 0, return.");
            return;
        }
        ApmManager.getInstance().getApmConfig().reportEvent(tagId, props, msgs, null, true);
    }

    /**
     * Returns the pid last written by reportProcessExit, or 0 when the file is missing or empty;
     * the content is trimmed before parsing.
     */
    public static int readPreProcessPid() {
        File pidReportFile = ApmManager.getInstance().getMainPidReportedFile();
        if (!pidReportFile.exists()) {
            ApmLog.info("Papm.ApplicationExitInfo", "pidFile is not exists.");
            return 0;
        }
        String content = FileUtils.readFile(pidReportFile.getPath());
        ApmLog.info("Papm", "pidFile content: " + content);
        if (TextUtils.isEmpty(content)) {
            ApmLog.info("Papm.ApplicationExitInfo", "pidFile is empty.");
            return 0;
        }
        return SafeIntParser.parseInt(content.trim());
    }

    /**
     * Reports only a launch whose start component name contains "Activity" and whose costs are not
     * all small. It reads indices 0 to 4 of the parsed costs, so parseTimeCosts must return at
     * least five values when it returns non-null.
     */
    static void reportStartupTimeCost(@Nullable JSONObject content, int pid) {
        if (content == null) {
            ApmLog.info("Papm.StartupTimeCost", "getPreProcessStartupTimeCost content is empty, return.");
            return;
        }

        int[] timeCostWhen = StartupTimeCostRecorder.parseTimeCosts(content);
        if (timeCostWhen == null) { // 不上报
            ApmLog.info("Papm.StartupTimeCost", "getPreProcessStartupTimeCost timeCostWhen is null, return.");
            return;
        }

        String processStartCompName = content.optString("processStartCompName");
        if (TextUtils.isEmpty(processStartCompName) || !processStartCompName.contains("Activity")) {
            // 不是用户手动触发的启动，不上报
            ApmLog.info("Papm.StartupTimeCost", "getPreProcessStartupTimeCost not user action, return.");
            return;
        }

        // Only indices 0, 1 and 3 decide this. Example: costs [5, 8, 100, 9, 2] are skipped even
        // though index 2 is 100.
        if (timeCostWhen[0] < 10
                && timeCostWhen[1] < 10
                && timeCostWhen[3] < 10) {
            // 三项耗时都小于 10 则不上报
            ApmLog.info("Papm.StartupTimeCost", "getPreProcessStartupTimeCost time cost not long, return.");
            return;
        }

        Map<String, String> props = new LinkedHashMap<>();
        props.put("processName", String.valueOf(ApmManager.getInstance().getProcessName()));
        props.put("timeCostWhenA", String.valueOf(timeCostWhen[0]));
        props.put("timeCostWhenB", String.valueOf(timeCostWhen[1]));
        props.put("timeCostWhenC", String.valueOf(timeCostWhen[2]));
        props.put("timeCostWhenD", String.valueOf(timeCostWhen[3]));
        props.put("timeCostWhenE", String.valueOf(timeCostWhen[4]));

        Map<String, String> msgs = new LinkedHashMap<>();
        msgs.put("processTime", StartupTimeCostRecorder.getProcessTime(content));
        msgs.put("processId", String.valueOf(pid));
        msgs.put("detailInfo", content.toString());
        if (!TextUtils.isEmpty(processStartCompName)) {
            msgs.put("processStartCompName", processStartCompName);
        }
        // Tag id for this event comes from getBuildNumber; 0 cancels the report.
        int tagId = CommonInfo.getInstance().getBuildNumber();
        if (tagId == 0) {
            ApmLog.info("Papm.StartupTimeCost", "getPreProcessStartupTimeCostgroupId is 0, return.");
            return;
        }
        ApmManager.getInstance().getApmConfig().reportEvent(tagId, props, msgs, null, true);
    }

    /**
     * launch_type is "0" in the main process and "2" in another process that is the only one
     * running. Reports are throttled by a timestamp in seconds kept in the APM shared preferences.
     */
    static void reportColdStart() {
        String launchType;
        if (!ApmManager.getInstance().isMainProcess()) {
            // A null set of running processes is treated as this process being the first one
            // started.
            Set<String> preProcesses = ApmManager.getInstance().getRunningProcessNames();
            // run的进程数不大于1，说明当前进程是第一个启动的进程
            if (preProcesses != null && preProcesses.size() > 1) {
                ApmLog.info("Papm.ColdStart", "current process is not the first start process or main process, return.");
                return;
            }
            launchType = "2";
        } else {
            launchType = "0";
        }

        SharedPreferences sp = ApmManager.getInstance().getSharedPreferences();
        // Stored and compared in whole seconds. Example: last report at 1000 s and now 1009 s
        // gives 9, so it is skipped; at 1010 s it is sent.
        long lastStartUpReportTime = sp.getLong("lastStartUpReportTime", 0);
        // 10s 内不上报
        boolean reportTooFrequent = (System.currentTimeMillis() / 1000 - lastStartUpReportTime) < 10;
        if (reportTooFrequent) {
            ApmLog.info("Papm.ColdStart", "startUp report too frequent, return.");
            return;
        }
        Map<String, String> props = UsageInfoCollector.getExtraInfo();
        Map<String, String> strs = UsageInfoCollector.getBaseInfo();
        props.put("launch_type", launchType);
        // Base info goes in the first map argument, and the extra info plus launch_type go in the
        // second.
        ApmManager.getInstance().getApmConfig().reportEvent(CommonInfo.getInstance().getSdkVersionCode(), strs, props, null, true);
        ApmLog.info("Papm.ColdStart", "reportUsageInfo");
        // The timestamp is saved only after the event is sent, and asynchronously through apply.
        ApmManager.getInstance().getSharedPreferences().edit().putLong("lastStartUpReportTime", System.currentTimeMillis() / 1000).apply();
    }
}
