/*
 * Sends remote-config metrics through RemoteConfig.getProvider(), mostly on the BS business
 * thread. addCostTimeRecord collects cost-time records under the class lock into pendingReports.
 * reportPendingCostTimes flushes them in one background pass, so records can be added at any time
 * before the flush. The cold-start config and experiment reports each fire at most once per class
 * load, guarded by atomic flags and delayed five seconds. The titan, immediate and sampling
 * reports send one event per call.
 */
package remoteconfig;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import log.Logger;
import remoteconfig2.ConfigUtils;
import remoteconfig2.CvParser;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.config.base.bean.ConfigMaps;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.foundation.util.Objects;
import xmg.mobilebase.threadpool.TaskUtils;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadGuard;
import xmg.mobilebase.threadpool.ThreadPool;
import xmg.mobilebase.threadpool.ThreadTask;

public class ReportUtils {

    private static final String TAG = "RemoteConfig.ReportUtils";

    /**
     * Shared queue of records waiting for reportPendingCostTimes; additions and the flush's
     * copy-and-clear both hold the ReportUtils.class lock.
     */
    private static List<ConfigMaps> pendingReports = new ArrayList<>();

    /**
     * Set on the first call of reportColdStartConfigUpdate that passes the switch check; it is
     * never reset, so later calls return early.
     */
    private static AtomicBoolean coldStartConfigReported = new AtomicBoolean(false);

    private static AtomicBoolean coldStartExpReported = new AtomicBoolean(false);

    /**
     * 上报耗时
     *
     * @param initType 耗时类型
     * @param costTime 耗时
     */
    public static void reportCostTime(final String initType, final long costTime) {
        // The record is added later on the BS handler, not on the caller's thread; -1 for count
        // and cpu time means neither is recorded.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                addCostTimeRecord(initType, "", costTime, -1, -1);
            }
        };
        ThreadPool.getInstance().getBizHandler(ThreadBiz.BS).post("RemoteConfig#costTimeReport", task);
    }

    /**
     * 上报耗时，加了线程cpu time
     *
     * @param initType 耗时类型
     * @param costTime 耗时
     */
    public static void reportCostTimeWithCpu(final String initType, final long costTime, final long threadCpuCostTime) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // count is -1, so no count tag is added; a negative cpu time would also be left
                // out.
                addCostTimeRecord(initType, "", costTime, -1, threadCpuCostTime);
            }
        };
        ThreadPool.getInstance().getBizHandler(ThreadBiz.BS).post("RemoteConfig#costTimeReport", task);
    }

    /**
     * 收集耗时记录，稍后统一上报
     *
     * @param initType 耗时类型
     * @param abKey 为空时不记录
     * @param costTime 耗时
     * @param count 小于0时不记录
     */
    public static synchronized void addCostTimeRecord(String initType, String abKey, long costTime, int count, long threadCpuCostTime) {
        // When the switch is off the record is discarded, not kept for a later flush.
        if (!ConfigUtils.isLocalSwitchOn()) {
            return;
        }
        Logger.infoFormat(TAG, "cost time report tagType %s, costTime: %d, threadCpuCostTime: %d", initType, costTime, threadCpuCostTime);
        // Example: addCostTimeRecord("init", "", 120, -1, 30) gives tags with type=init and the
        // downgrade flag but no ab_key or count, and values {costTime=120, threadCpuCostTime=30}.
        Map<String, String> tags = new HashMap<>();
        tags.put("type", initType);
        if (!TextUtils.isEmpty(abKey)) {
            tags.put("ab_key", abKey);
        }
        if (count >= 0) {
            tags.put("count", String.valueOf(count));
        }
        // The value is RemoteConfig.isDowngraded() rendered as "true" or "false".
        tags.put("is_process_start_by_user", "" + RemoteConfig.isDowngraded());
        Map<String, Long> values = new HashMap<>();
        values.put("costTime", costTime);
        if (threadCpuCostTime >= 0) {
            values.put("threadCpuCostTime", threadCpuCostTime);
        }
        ConfigMaps bean = new ConfigMaps();
        bean.setHeaders(tags);
        bean.setTimestamps(values);
        // The bean stays queued until reportPendingCostTimes runs; nothing sends it from here.
        pendingReports.add(bean);
    }

    /**
     * @param localCv 本地缓存config的CV
     * @param newCv 新的CV
     * @return 是否需要更新
     */
    private static boolean shouldUpdateCv(String localCv, String newCv) {
        // Decision order: a null or invalid new cv never updates, and an equal cv never updates. A
        // local cv that fails isValidFor always updates, and otherwise the newer-than comparison
        // decides.
        if (newCv == null) {
            return false;
        }

        if (!CvParser.isValid(newCv)) {
            return false;
        }

        if (Objects.equals(localCv, newCv)) {
            Logger.debugFormat(TAG, "newCv %s equals to localCv %s, won't update", newCv, localCv);
            return false;
        }

        // Reached only with a valid newCv that differs from localCv, so the parsing below runs
        // only when both cvs pass validation.
        if (!CvParser.isValidFor(localCv, true)) {
            //本地尚未完成初始化，此时远端有cv返回则判定为需要更新
            return true;
        }

        CvParser oldCvPaser = new CvParser(localCv);
        CvParser newCvParser = new CvParser(newCv);
        return newCvParser.isNewerThan(oldCvPaser);

    }

    /**
     * Nothing is posted when the queue is empty; otherwise the copy and the sending happen on the
     * BS handler.
     */
    public static void reportPendingCostTimes() {
        if (pendingReports.isEmpty()) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final List<ConfigMaps> reports;
                // Taken and cleared under the class lock before sending, so each queued record is
                // reported once.
                synchronized (ReportUtils.class) {
                    reports = new ArrayList<>(pendingReports);
                    pendingReports.clear();
                }
                Logger.infoFormat(TAG, "ab cost time start report size %d", reports.size());
                for (ConfigMaps bean : reports) {
                    if (bean == null) {
                        Logger.i(TAG, "reportBean is null");
                        continue;
                    }
                    // Each queued bean goes to report id 10465, with its headers as tags and its
                    // timestamps as long values; the string-value map is null.
                    RemoteConfig.getProvider().reportStats(10465l, bean.getHeaders(), null,
                            bean.getTimestamps());
                }
            }
        };
        ThreadPool.getInstance().getBizHandler(ThreadBiz.BS).post("RemoteConfig#cmtReport", task);
    }

    /**
     * Reports once, five seconds later on the BS pool, whether the remote cv would replace the
     * local one. The flag is checked and set under the class lock, so concurrent callers cannot
     * both pass.
     */
    public static synchronized void reportColdStartConfigUpdate(final String localCv, final String remoteCv,
            final boolean switchOn) {
        try {
            if (!ConfigUtils.isLocalSwitchOn()) {
                return;
            }
            if (coldStartConfigReported.get()) {
                return;
            }
            coldStartConfigReported.set(true);
            ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "RemoteConfig#reportColdStartConfigUpdate", new Runnable() {
                @Override
                public void run() {
                    Map<String, String> strMap = new HashMap<>();
                    strMap.put("type", "config_update_accelerate_effect");
                    strMap.put("switch", switchOn + "");
                    // needUpdated is computed when the task runs, from the cvs captured at call
                    // time.
                    strMap.put("needUpdated", shouldUpdateCv(localCv, remoteCv) + "");
                    Map<String, String> dataMap = new HashMap<>();
                    // Appending "" turns a null cv into the text "null" instead of failing.
                    dataMap.put("localCV", localCv + "");
                    dataMap.put("remoteCV", remoteCv + "");
                    RemoteConfig.getProvider().reportStats(10177l, strMap, dataMap, null);
                    Logger.i(TAG, "reportColdStartConfigUpdate map: " + strMap + " dataMap:" + dataMap);
                }
            }, 5000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Logger.e(TAG, "reportTitanUpdate exception", e);
        }
    }

    /**
     * Same once-only, five-second-delayed pattern as the config report, but guarded by its own
     * flag, so the config and experiment reports fire independently.
     */
    public static synchronized void reportColdStartExpUpdate(final long oldVersion, final long newVersion,
            final boolean switchOn) {
        try {
            if (!ConfigUtils.isLocalSwitchOn()) {
                return;
            }

            if (coldStartExpReported.get()) {
                return;
            }
            coldStartExpReported.set(true);

            ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "RemoteConfig#reportColdStartExpUpdate",
                    new Runnable() {
                        @Override
                        public void run() {
                            Map<String, String> strMap = new HashMap<>();
                            strMap.put("type", "exp_update_accelerate_effect");
                            strMap.put("expSwitch", switchOn + "");
                            // Example: oldVersion 5 and newVersion 7 give expNeedUpdate "true";
                            // equal or lower versions give "false".
                            strMap.put("expNeedUpdate", (newVersion > oldVersion) + "");
                            Map<String, Long> dataMap = new HashMap<>();
                            dataMap.put("oldExpAbVer", oldVersion);
                            dataMap.put("newExpAbVer", newVersion);
                            RemoteConfig.getProvider().reportStats(10177l, strMap, null, dataMap);
                            Logger.i(TAG, "reportColdStartConfigUpdate map: " + strMap + " dataMap:" + dataMap);
                        }
                    }, 5000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Logger.e(TAG, "reportTitanUpdate exception", e);
        }
    }

    /**
     * Sent synchronously on the calling thread to report id 10465; exceptions are caught and
     * logged, never thrown to the caller.
     */
    public static void reportExpTitanUpdate(long oldVersion, long newVersion) {
        try {
            Map<String, String> strMap = new HashMap<>();
            strMap.put("type", "exp_ab_titan_update");
            strMap.put("ab_update_process_name", Foundation.instance().appTools().processName());
            Map<String, Long> dataMap = new HashMap<>();
            dataMap.put("exp_ab_old_version", oldVersion);
            dataMap.put("exp_ab_new_version", newVersion);
            RemoteConfig.getProvider().reportStats(10465l, strMap, null, dataMap);
        } catch (Exception e) {
            Logger.e(TAG, "reportExpTitanUpdate exception", e);
        }
    }

    /**
     * 上报 config 触发 titan 数据更新
     */
    public static void reportConfigTitanUpdate(String oldVersion, String newVersion) {
        try {
            Map<String, String> strMap = new HashMap<>();
            strMap.put("type", "config_titan_update");
            strMap.put("ab_update_process_name", Foundation.instance().appTools().processName());
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("ab_old_version", oldVersion + "");
            dataMap.put("ab_new_version", newVersion + "");
            // TextUtils.equals treats two nulls as equal, so null to null also gets the
            // ab_version_equal marker.
            if (TextUtils.equals(oldVersion, newVersion)) {
                dataMap.put("ab_version_equal", "ab_version_equal");
            }
            RemoteConfig.getProvider().reportStats(10465l, strMap, dataMap, null);
        } catch (Exception e) {
            Logger.e(TAG, "reportTitanUpdate exception", e);
        }
    }

    /**
     * 上报 ab 触发 titan 数据更新
     */
    public static void reportAbTitanUpdate(long oldVersion, long newVersion) {
        try {
            Map<String, String> strMap = new HashMap<>();
            strMap.put("type", "ab_titan_update");
            strMap.put("ab_update_process_name", Foundation.instance().appTools().processName());
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("ab_old_version", oldVersion + "");
            dataMap.put("ab_new_version", newVersion + "");
            // Same marker as the config variant, here set when the two versions are numerically
            // equal.
            if (oldVersion == newVersion) {
                dataMap.put("ab_version_equal", "ab_version_equal");
            }
            RemoteConfig.getProvider().reportStats(10465l, strMap, dataMap, null);
        } catch (Exception e) {
            Logger.e(TAG, "reportTitanUpdate exception", e);
        }
    }

    /**
     * Posts one stats report to the BS pool without delay; isUrgent is whatever ThreadGuard.accept
     * returns for this task.
     */
    public static void reportImmediately(final long reportId, final Map<String, String> tags,
            final Map<String, String> stringValues, final Map<String, Long> longValues) {
        ThreadPool.getInstance().postTask(ThreadBiz.BS, "RemoteConfig#immediatelyReport", new ThreadTask() {
            @Override
            public boolean isUrgent() {
                return ThreadGuard.accept(this);
            }

            @Override
            public void run() {
                RemoteConfig.getProvider().reportStats(reportId, tags, stringValues, longValues);
            }

            @Override
            public String getTaskName() {
                return TaskUtils.findTaskName(this);
            }
        });
    }

    /**
     * Identical to reportImmediately except that it calls the provider's reportEvents instead of
     * reportStats.
     */
    public static void reportImmediatelyPmm(final long reportId, final Map<String, String> tags,
            final Map<String, String> stringValues, final Map<String, Long> longValues) {
        ThreadPool.getInstance().postTask(ThreadBiz.BS, "RemoteConfig#immediatelyReportPmm", new ThreadTask() {
            @Override
            public boolean isUrgent() {
                return ThreadGuard.accept(this);
            }

            @Override
            public void run() {
                RemoteConfig.getProvider().reportEvents(reportId, tags, stringValues, longValues);
            }

            @Override
            public String getTaskName() {
                return TaskUtils.findTaskName(this);
            }
        });
    }

    /**
     * Waits ten seconds, then reports one sampled value under id 11145. For an ab key that value
     * is the Boolean, with null sent as "null"; otherwise it is the experiment value.
     */
    public static void reportAbExp(final String expValue, final String abExpKey, final Boolean abValue, final boolean isAb) {
        ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "RemoteConfig#reportAbExp", new Runnable() {
            @Override
            public void run() {
                Map<String, String> strMap = new HashMap<>();
                Map<String, String> dataMap = new HashMap<>();
                // reportStats receives (dataMap, strMap), so the type and is_ab go in as tags and
                // the key and value as string values.
                dataMap.put("type", "sampling_report_ab_exp_value");
                dataMap.put("is_ab", isAb + "");
                strMap.put("ab_exp_key", abExpKey);
                if (isAb) {
                    strMap.put("ab_value", abValue == null ? "null" : ("" + String.valueOf(abValue)));
                } else {
                    strMap.put("exp_value", expValue);
                }
                Logger.i(TAG, "reportAbExp strMap: " + strMap + " tagMap: " + dataMap);
                RemoteConfig.getProvider().reportStats(11145l, dataMap, strMap, null);
            }
        }, 10, TimeUnit.SECONDS);
    }

    public static void reportConfig(final String configKey, final String configValue) {
        // Same ten-second delayed sampling report as reportAbExp, with the config key and value as
        // string values and only the type as a tag.
        ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "RemoteConfig#reportConfig", new Runnable() {
            @Override
            public void run() {
                Map<String, String> strMap = new HashMap<>();
                Map<String, String> dataMap = new HashMap<>();
                dataMap.put("type", "sampling_report_config_value");
                strMap.put("config_key", configKey);
                strMap.put("config_value", configValue);
                Logger.i(TAG, "reportConfig strMap: " + strMap + " tagMap: " + dataMap);
                RemoteConfig.getProvider().reportStats(11145l, dataMap, strMap, null);
            }
        }, 10, TimeUnit.SECONDS);
    }
}
