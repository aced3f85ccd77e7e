/*
 * Counts successes and failures per protocol in a persistent key-value store, and reports those
 * counts and error messages through the event tracker. The static initializer runs once, when the
 * class is first used. If the experiment flag is on and this is the main process, it sends each
 * stored count as one event under group 90664 and then clears the store. Counts gathered during
 * one process lifetime are therefore reported the next time the class loads. countProtocol checks
 * only the main-process condition and not the experiment flag. reportError checks only the flag,
 * and sends each distinct message at most once per process.
 */
package xmg.mobilebase.pmm.downgrade;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import app.exp.ExpConfigManager;
import app.storage3.DelegatingStorageFactory;
import app.storage3.StorageFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import log.Logger;

import track.EventTracker;

import xmg.mobilebase.core.track.api.pmm.params.ErrorReportParams;
import xmg.mobilebase.core.track.api.pmm.params.PmmParams;
import xmg.mobilebase.pmm.PMMReporter;
import xmg.mobilebase.putils.JsonUtils;

/**
 * 降级策略上报
 */
public class DowngradeReport {
    /**
     * Holds the error messages already sent in this process. They are keyed by message alone, so
     * the same message under a different error code is not sent again.
     */
    private static final Set<String> reportedErrors = new HashSet<>();
    private static final boolean enabled;
    private static final StorageFactory.Storage protocolCache;

    static {
        // Read once, when the class loads, so a later change to the flag has no effect until the
        // process restarts.
        enabled = ExpConfigManager.getExpProvider().isFlowControl("ab_pmm_multi_cloud_6310", false);
        protocolCache = DelegatingStorageFactory.getInstance().openStorage("pmm_protocol", false);
        // The keys are fetched before the enable check, but they are only used when both
        // conditions hold.
        String[] keys = protocolCache.getAllKeys();
        if (enabled && isPmmEnabled() && keys != null) {
            for (String key : keys) {
                ProtocolCount count = JsonUtils.fromJson(protocolCache.getString(key, null), ProtocolCount.class);
                // An entry that does not parse into a ProtocolCount is skipped, but it is still
                // removed by the clear that follows the loop.
                if (count == null) {
                    continue;
                }
                Map<String, String> valueFields = new HashMap<>();
                Map<String, Long> longFields = new HashMap<>();
                valueFields.put("protocol", key);
                longFields.put("success", count.successCount);
                longFields.put("fail", count.failCount);
                Logger.infoFormat("PMM.DowngradeReport", "report protocol, tags:%s, data:%s", valueFields, longFields);
                EventTracker.getInstance().report(new PmmParams.PmmParamsBuilder().groupId(90664L).tags(valueFields).longData(longFields).build());
            }
            // clear
            protocolCache.clear();
        }
    }

    /**
     * This is synchronized because it reads, changes and rewrites the same entry. For example, the
     * stored {"success":2,"fail":1} with success=false becomes {"success":2,"fail":2}. A missing
     * or unreadable entry starts again from zero.
     */
    public static synchronized void countProtocol(String protocol, boolean success) {
        if (!isPmmEnabled() || protocol == null) {
            return;
        }
        ProtocolCount count = JsonUtils.fromJson(protocolCache.getString(protocol, null), ProtocolCount.class);
        if (count == null) {
            count = new ProtocolCount();
        }
        if (success) {
            count.successCount += 1;
        } else {
            count.failCount += 1;
        }
        protocolCache.putString(protocol, JsonUtils.toJson(count));
    }

    public static void reportError(DowngradeError errorCode, String errorMsg) {
        if (!enabled) {
            return;
        }
        synchronized (reportedErrors) {
            // Set.add returns false for a message already present, so repeats return here before
            // anything is reported.
            if (!reportedErrors.add(errorMsg)) {
                return;
            }
        }
        EventTracker.getInstance().reportError(new ErrorReportParams.Builder()
                .module(100062)
                .errorCode(errorCode.errorCode())
                .errorMsg(errorMsg)
                .build());
    }

    private static boolean isPmmEnabled() {
        return PMMReporter.getInstance().isOnMainProcess();
    }

    @Keep
    static class ProtocolCount {
        @SerializedName("success")
        long successCount;

        @SerializedName("fail")
        long failCount;
    }
}
