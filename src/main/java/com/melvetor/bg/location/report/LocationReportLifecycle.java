package com.melvetor.bg.location.report;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.location3.LocationLifecycleConfig;
import app.config6.AppContext;
import app.debug.KvStore;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import xmg.mobilebase.putils.NumberUtils;

/**
 * 上报进程的生命周期管理
 */
public class LocationReportLifecycle {
    /**
     * 最后一次 StartReport 时的进程 pid
     */
    private static int lastStartPid = -1;
    /**
     * StartReport 的时间
     */
    private static long lastStartTime;
    /**
     * 【关键标记】是否正在进行 LocationReport, 在 StartReport, StopReport 变化, 且状态一致时不做任何处理
     */
    private static volatile boolean reporting;
    /**
     * 死亡时间的详情
     */
    private static volatile TimeRecordStore diedRecordStore;
    /**
     * 睡眠时间详情
     */
    private static volatile TimeRecordStore sleepRecordStore;
    /**
     * 持久存储
     */
    private static volatile KvStore store;

    /**
     * Caches the store after the first successful lookup. A missing provider returns null, and the
     * lookup is retried on the next call.
     */
    private static KvStore getStore() {
        if (store == null) {
            KvStoreProvider boot = ModuleApi.get(KvStoreProvider.class);
            if (boot == null) {
                return null;
            }
            KvStore sp = boot.custom(new LocationLifecycleConfig());
            store = sp;
        }
        return store;
    }

    /**
     * Estimates when the previous reporting process exited. It tries, in order: the system record
     * for its pid, then the exit history before its start time, then the latest of the stored
     * activity-stop, recent-app, last-report and sleep-end times. System values count only if they
     * are newer than lastLocationReportTime. Returns 0 without a store.
     */
    public static long getLastProcessExitTime() {
        KvStore sp = getStore();
        if (sp == null) {
            return 0;
        }
        loadStartReportInfo();
        // A pid of 0 means the previous run stopped through markStopReport or never started, so
        // the per-pid lookup is skipped.
        long exitTime = lastStartPid <= 0 ? 0 : getProcessExitTime(lastStartPid);
        long storedExitTime = sp.getLong("lastLocationReportTime", 0);
        // 下面方法获取的 Exit time 仅在 lastLocationReportTime 之后的为准
        if (exitTime > 0 && exitTime > storedExitTime) {
            return exitTime;
        }
        long systemExitTime = getSystemExitTime(lastStartTime);
        if (systemExitTime > 0 && systemExitTime > storedExitTime) {
            return systemExitTime;
        }

        long activityStopTime = sp.getLong("activityStopTime", 0);
        long recentAppTime = sp.getLong("recentAppTime", 0);
        long sleepEndTime = sp.getLong("sleepEndTime", 0);
        long estimateExitTime = Math.max(Math.max(Math.max(activityStopTime, recentAppTime), storedExitTime), sleepEndTime);
        Log.info("LocationReportLifecycle",  "getLastProcessExitTime estimateExitTime=" + estimateExitTime);
        return estimateExitTime;
    }

    /**
     * Reads the whole exit history of the main process, since pid 0 and max 0 impose no filter.
     * Returns the timestamp seen just before the first record older than `before`. For timestamps
     * 3000, 2000, 500 with before 1000 it returns 2000. If the first match is already older it
     * returns 0. Below API 30, or on error, it also returns 0.
     */
    private static long getSystemExitTime(long before) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                ActivityManager activityManager = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
                String packageName = AppContext.getContext().getPackageName();
                List<ApplicationExitInfo> historicalProcessExitReasons = activityManager.getHistoricalProcessExitReasons(packageName, 0, 0);
                if (historicalProcessExitReasons != null && !historicalProcessExitReasons.isEmpty()) {
                    long preExitTime = 0L;
                    for (int i = 0; i < historicalProcessExitReasons.size(); i++) {
                        ApplicationExitInfo applicationExitInfo = historicalProcessExitReasons.get(i);
                        if (applicationExitInfo != null && TextUtils.equals(applicationExitInfo.getProcessName(), packageName)) {
                            if (applicationExitInfo.getTimestamp() < before && applicationExitInfo.getTimestamp() > 0) {
                                return preExitTime;
                            }
                            preExitTime = applicationExitInfo.getTimestamp();
                            Log.info(
                                    "LocationReportLifecycle", "getMinProcessExitTime pid=%s, exitTime=%s, reason=%s",applicationExitInfo.getPid(), preExitTime, applicationExitInfo.getReason()
                            );
                            if (before <= 0) { // 未给 before 则返回第一条匹配记录的退出时间
                                return preExitTime;
                            }
                        }
                    }
                    return preExitTime;
                } else {
                    Log.info("LocationReportLifecycle", "getMinProcessExitTime empty");
                    return 0;
                }
            } catch (Throwable e) {
                Log.errorWithThrowable("LocationReportLifecycle", "getSystemExitTime", e);
            }
        }
        return 0;
    }

    /**
     * Exit timestamp for exactly this pid. Returns 0 if none is found, below API 30, or on error.
     */
    private static long getProcessExitTime(int pid) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                ActivityManager activityManager = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
                String packageName = AppContext.getContext().getPackageName();
                List<ApplicationExitInfo> historicalProcessExitReasons = activityManager.getHistoricalProcessExitReasons(packageName, pid, 0);
                if (historicalProcessExitReasons != null && !historicalProcessExitReasons.isEmpty()) {
                    for (int i = 0; i < historicalProcessExitReasons.size(); i++) {
                        ApplicationExitInfo applicationExitInfo = historicalProcessExitReasons.get(i);
                        if (applicationExitInfo != null && applicationExitInfo.getPid() == pid && applicationExitInfo.getTimestamp() > 0) {
                            long exitTime = applicationExitInfo.getTimestamp();
                            Log.info(
                                    "LocationReportLifecycle", "getProcessExitTime pid=%s, exitTime=%s, reason=%s",applicationExitInfo.getPid(), exitTime, applicationExitInfo.getReason());
                            return exitTime;
                        }
                    }
                } else {
                    Log.info("LocationReportLifecycle", "getProcessExitTime empty, pid=%s", pid);
                }
            } catch (Throwable e) {
                Log.errorWithThrowable("LocationReportLifecycle", "getProcessExitTime", e);
            }
        }
        return 0;
    }

    /**
     * Sums the periods of died records lying fully inside (start, end). Returns 0 when the
     * lifecycle switch is off or no store exists.
     */
    public static long getTotalDiedTime(long startTime, long endTime) {
        if (!ModuleApi.get(RemoteConfigApi.class).isFlowControl("locationReportLifecycle", true)) {
            return 0;
        }

        if (diedRecordStore == null) {
            KvStore sp = getStore();
            if (sp == null) {
                return 0;
            }

            diedRecordStore = new TimeRecordStore(sp, "diedRecordList");
        }

        long total = 0;
        List<TimeRecord> timeRecords = diedRecordStore.queryRecords(startTime, endTime);
        if (!timeRecords.isEmpty()) {
            for (TimeRecord dd : timeRecords) {
                total += dd.period;
            }
        }
        Log.info("LocationReportLifecycle", "getTotalDiedTime total=" + (int) total);
        return (int)total;
    }

    /**
     * Same rules as getTotalDiedTime, applied to sleep records.
     */
    public static long getTotalSleepTime(long startTime, long endTime) {
        if (!ModuleApi.get(RemoteConfigApi.class).isFlowControl("locationReportLifecycle", true)) {
            return 0;
        }
        if (sleepRecordStore == null) {
            KvStore sp = getStore();
            if (sp == null) {
                return 0;
            }
            sleepRecordStore = new TimeRecordStore(sp, "sleepRecordList");
        }
        long total = 0;
        List<TimeRecord> timeRecords = sleepRecordStore.queryRecords(startTime, endTime);
        if (!timeRecords.isEmpty()) {
            for (TimeRecord dd : timeRecords) {
                total += dd.period;
            }
        }
        Log.info("LocationReportLifecycle", "getTotalSleepTime total=" + (int) total);
        return (int) total;
    }

    /**
     *  记录 Activity 停止的时间
     */
    public static void markActivityStop() {
        // The mark* methods record nothing unless markStartReport ran in this process, because
        // reporting lives only in memory.
        if (!reporting) {
            return;
        }
        KvStore sp = getStore();
        if (sp != null) {
            sp.putLong("activityStopTime", System.currentTimeMillis());
        }
        Log.info("LocationReportLifecycle", "markActivityStop");
    }

    /**
     *  记录上报进程上次活跃时间
     */
    public static void markLastReportTime() {
        if (!reporting) {
            return;
        }
        KvStore sp = getStore();
        if (sp != null) {
            sp.putLong("lastLocationReportTime", System.currentTimeMillis());
        }
    }

    /**
     *  记录应用不活跃时间
     *  @param reason 给开发者看的备注
     */
    public static void markRecentAppDialogShow(@Nullable String reason) {
        if (!reporting) {
            return;
        }
        KvStore sp = getStore();
        if (sp != null) {
            sp.putLong("recentAppTime", System.currentTimeMillis());
        }
        Log.info("LocationReportLifecycle", "markRecentAppDialogShow reason=" + reason);
    }

    /**
     *  记录一次睡眠结束
     *  @param endTime 结束时间
     *  @param sleepPeriod 睡眠时长
     */
    public static void markSleepEnd(long endTime, long sleepPeriod) {
        if (!reporting) {
            return;
        }
        Log.info("LocationReportLifecycle", "markSleepEnd sleepPeriod=" + sleepPeriod);
        // The record ends at the given endTime, but sleepEndTime below stores the current time
        // instead.
        addSleepRecord(new TimeRecord(endTime, sleepPeriod));
        KvStore sp = getStore();
        if (sp != null) {
            sp.putLong("sleepEndTime", System.currentTimeMillis());
        }
    }

    /**
     *  开始进入上报
     */
    public static void markStartReport() {
        if (!ModuleApi.get(RemoteConfigApi.class).isFlowControl("locationReportLifecycle", true)) {
            return;
        }

        // Start and stop are idempotent: a call that matches the current state is ignored.
        if (reporting) {
            Log.debug("LocationReportLifecycle", "markStartReport repeat");
            return;
        }
        reporting = true;
        KvStore sp = getStore();
        if (sp != null) {
            // Must run before the writes below, so the previous run's pid and start time are kept
            // in memory for getLastProcessExitTime.
            loadStartReportInfo();

            sp.putLong("lastStartReportTime", System.currentTimeMillis());
            sp.putInt("lastStartReportPid", android.os.Process.myPid());
        }

        Log.info("LocationReportLifecycle", "markStartReport success");
    }

    /**
     *  停止上报
     */
    public static void markStopReport() {
        if (!reporting) {
            return;
        }
        reporting = false;
        KvStore sp = getStore();
        if (sp != null) {
            // Zeroing marks a clean stop, so the next run finds pid 0 and skips the per-pid exit
            // lookup.
            sp.putLong("lastStartReportTime", 0);
            sp.putInt("lastStartReportPid", 0);
        }

        Log.info("LocationReportLifecycle", "markStopReport");
    }

    /**
     * Records the gap between the last exit and now as one died period ending now. For example, an
     * exit at 1,000,000 and now at 1,300,000 give a period of 300,000 ms. Nothing is recorded when
     * the exit time is 0 or not in the past.
     */
    public static void onAppRestart() {
        long time = System.currentTimeMillis();

        long lastProcessExitTime = getLastProcessExitTime();
        long diffNow = time > lastProcessExitTime && lastProcessExitTime > 0
                ? time - lastProcessExitTime
                : -1;

        Log.info("LocationReportLifecycle", "onAppReStart diedTime=%d", diffNow);
        if (diffNow > 0) {
            addDiedRecord(new TimeRecord(time, diffNow));
        }
    }

    /**
     * Loads at most once per process, with -1 meaning not yet loaded. A missing stored pid becomes
     * 0, which also counts as loaded. Without a store the value stays -1, so the load is retried.
     */
    private static void loadStartReportInfo() {
        if (lastStartPid >= 0) {
            return;
        }
        KvStore sp = getStore();
        if (sp != null) {
            lastStartPid = sp.getInt("lastStartReportPid", 0);
            lastStartTime = sp.getLong("lastStartReportTime", 0);
        }
    }

    private static void addDiedRecord(TimeRecord timeRecord) {
        if (diedRecordStore == null) {
            KvStore sp = getStore();
            if (sp == null) {
                return;
            }
            diedRecordStore = new TimeRecordStore(sp, "diedRecordList");
        }
        diedRecordStore.addRecord(timeRecord);
    }

    private static void addSleepRecord(TimeRecord timeRecord) {
        final KvStore sp = getStore();
        if (sp == null) {
            return;
        }
        if (sleepRecordStore == null) {
            sleepRecordStore = new TimeRecordStore(sp, "sleepRecordList");
        }
        sleepRecordStore.addRecord(timeRecord);

    }

    /**
     * One interval, stored as an end time and a length in ms. Its start is derived as endTime -
     * period.
     */
    static class TimeRecord implements Serializable {
        // 结束时间
        long endTime;
        long period;

        public TimeRecord(long endTime, long period) {
            this.endTime = endTime;
            this.period = period;
        }

        @Override
        public String toString() {
            return "TimeRecord{" +
                    ", period=" + period + "endTime=" + endTime +
                    '}';
        }

        long startTime() {
            return endTime - period;
        }
    }


    /**
     * A list of intervals persisted as text under one key, loaded lazily on first use.
     */
    static class TimeRecordStore {

        KvStore store;
        private List<TimeRecord> records = null;
        private String key;

        public TimeRecordStore(KvStore store, String key) {
            this.key = key;
            this.store = store;
        }

        private void prepareRecords() {
            try {
                if (records == null) {
                    readFromKv();
                }
                if (records == null) {
                    Log.error("LocationReportLifecycle", "prepare failed for %s", key);
                    return;
                }
                Log.info("LocationReportLifecycle", "%s prepare success size=%s", key, records.size());
                if (records.isEmpty()) {
                    return;
                }
                // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which still fits in int arithmetic.
                // Pruned records are removed only in memory until the next saveToKv.
                final long retainThreshold = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000;
                int removeSize = 0;
                for (Iterator<TimeRecord> it = records.iterator(); it.hasNext();) {
                    TimeRecord record = it.next();
                    if (record.endTime < retainThreshold) {
                        it.remove();
                        ++removeSize;
                    }
                }
                if (removeSize > 0) {
                    Log.info("LocationReportLifecycle", "%s prepare clearOld success resultSize=%s removeSize=%s", key, records.size(), removeSize);
                }
            } catch (Exception e) {
                Log.errorWithThrowable("LocationReportLifecycle", "prepare", e);
            }
        }

        private void readFromKv() {
            final String result = store.getString(key, "");
            records = parseRecords(result);
            if (records == null) {
                Log.error("LocationReportLifecycle", "%s readFromKv failed result=%s", key, result);
            }
        }

        private void saveToKv() {
            if (records == null) {
                return;
            }
            try {
                store.putString(key, serializeRecords(records));
            } catch (Exception e) {
                Log.errorWithThrowable("LocationReportLifecycle", "TimeBase saveToKv", e);
            }
        }

        protected void addRecord(TimeRecord record) {
            if (record == null) {
                return;
            }
            // Non-positive end times or lengths are dropped, the same rule parseRecords applies
            // when reading.
            if (record.endTime <= 0 || record.period <= 0) {
                return;
            }
            prepareRecords();
            if (records != null) {
                records.add(record);
            }
            saveToKv();
        }

        /**
         * The format is "endTime-period" joined by commas, e.g. (1700, 50) and (1800, 20) give
         * "1700-50,1800-20". An empty list is stored as "".
         */
        String serializeRecords(List<TimeRecord> records) {
            if (records == null || records.isEmpty()) {
                return "";
            }
            // endTime-period,
            StringBuilder ss = new StringBuilder();
            for (TimeRecord record : records) {
                ss.append(record.endTime);
                ss.append("-");
                ss.append(record.period);
                ss.append(",");
            }
            ss.deleteCharAt(ss.length() - 1); // remove last comma
            return ss.toString();
        }

        /**
         * Always returns a list, empty for empty input. Entries with fewer than two parts or
         * non-positive values are skipped rather than failing the whole list.
         */
        @NonNull
        List<TimeRecord> parseRecords(String result) {
            List<TimeRecord> records = new ArrayList<>();
            if (result == null || result.isEmpty()) {
                return records;
            }
            String[] recordArray = result.split(",");
            if (recordArray.length == 0) {
                return records;
            }
            for (String recordStr : recordArray) {
                String[] split = recordStr.split("-");
                if (split.length < 2) {
                    continue;
                }
                long endTime = NumberUtils.parseLong(split[0]);
                long period = NumberUtils.parseLong(split[1]);
                if (endTime <= 0 || period <= 0) {
                    continue;
                }
                records.add(new TimeRecord(endTime, period));
            }
            return records;
        }

        /**
         * 查询 start ~ end 时间内的记录
         */
        protected List<TimeRecord> queryRecords(long start, long end) {
            prepareRecords();
            List<TimeRecord> out = new ArrayList<>();
            for (TimeRecord timeRecord: records) {
                // Both bounds are strict, and the whole interval must fit inside. For (100, 200),
                // end 180 with period 50 (start 130) is counted, while period 90 (start 90) is
                // not.
                if (timeRecord.endTime < end && timeRecord.startTime() > start) { // 完全落在 (start, end) 内
                    out.add(timeRecord);
                }
            }
            return out;
        }

    }
}
