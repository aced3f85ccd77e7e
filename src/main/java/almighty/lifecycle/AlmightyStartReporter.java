/*
 * Reports module start-up progress and failures through an AlmightyReporter. Each stage method
 * sends a count and a daily count under group 90487, using per-module ids built by encodeMetricId.
 * Failures and start timing also send a key-value event under 10208, tagged with the module name,
 * entry and first-install flag. The methods share no state and can be called in any order.
 */
package almighty.lifecycle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import log.Logger;
import xmg.mobilebase.almighty.report.AlmightyReporter;

public class AlmightyStartReporter {

    public static void reportStageOne(@NonNull AlmightyReporter almightyReporter, int moduleId) {
        // A module id of zero or less sends no stage counters at all.
        if (moduleId > 0) {
            almightyReporter.reportCount(90487, encodeMetricId(moduleId, 1));
            almightyReporter.reportCountDaily(90487, encodeMetricId(moduleId, 2));
        }
    }

    public static void reportStageTwo(@NonNull AlmightyReporter almightyReporter, int moduleId) {
        if (moduleId > 0) {
            almightyReporter.reportCount(90487, encodeMetricId(moduleId, 3));
            almightyReporter.reportCountDaily(90487, encodeMetricId(moduleId, 4));
        }
    }

    public static void reportStageThree(@NonNull AlmightyReporter almightyReporter, int moduleId) {
        if (moduleId > 0) {
            almightyReporter.reportCount(90487, encodeMetricId(moduleId, 5));
            almightyReporter.reportCountDaily(90487, encodeMetricId(moduleId, 6));
        }
    }

    public static void reportStartFailed(@NonNull AlmightyReporter almightyReporter, int moduleId,
                                         @NonNull String moduleName, int entryId, boolean isFirstInstallApp,
                                         int errCode, @Nullable String errMsg) {
        if (moduleId > 0) {
            almightyReporter.reportCount(90487, encodeMetricId(moduleId, 7));
            almightyReporter.reportCountDaily(90487, encodeMetricId(moduleId, 8));
            // An errCode of 1 adds a second pair of counters (slots 9 and 10) on top of the
            // general failure pair (slots 7 and 8).
            if (1 == errCode) {
                almightyReporter.reportCount(90487, encodeMetricId(moduleId, 9));
                almightyReporter.reportCountDaily(90487, encodeMetricId(moduleId, 10));
            }
        }

        // The key-value event is sent even when moduleId is not positive. Its values keep their
        // own types (integer, string, boolean), unlike reportStartCostTime, which turns every tag
        // into a string.
        Map tagMap = new HashMap<>(12);
        tagMap.put("EventId", 33);
        tagMap.put("ModuleId", moduleName);
        tagMap.put("Entry", entryId);
        tagMap.put("FirstInstall", isFirstInstallApp);
        tagMap.put("errCode", errCode);

        if (errMsg != null) {
            tagMap.put("errMsg", errMsg);
        }

        Logger.i("Almighty.AlmightyModuleLifecycleReporter", "reportStartFailed, " + tagMap);
        almightyReporter.reportKV(10208, tagMap);
    }

    /**
     * Gives each module a block of 100 ids offset by 1000. For example, moduleId 3 and metricId 5
     * give 3*100+1000+5 = 1305; the methods above use slots 1 to 10.
     */
    private static int encodeMetricId(int moduleId, int metricId) {
        return moduleId * 100 + 1000 + metricId;
    }

    public static void reportStartCostTime(@NonNull AlmightyReporter almightyReporter, @NonNull String moduleName, int entryId,
                                           long duration, long availableTime, boolean isFirstInstallApp) {
        final Map<String, String> tagMap = new HashMap<>(8);
        tagMap.put("EventId", String.valueOf(32));
        tagMap.put("ModuleId", moduleName);
        tagMap.put("Entry", String.valueOf(entryId));
        // The boolean is sent as the string "1" or "0" because this tag map only holds strings.
        tagMap.put("FirstInstall", isFirstInstallApp ? "1" : "0");

        final Map<String, Float> floatMap = new HashMap<>(4);
        // Durations are cast from long to float for the float map, so very large values lose
        // precision.
        floatMap.put("StartTime", (float) duration);
        floatMap.put("AvailableTime", (float) availableTime);

        Logger.infoFormat("Almighty.AlmightyModuleLifecycleReporter", "reportStartCostTime, tagMap:%s, floatMap:%s", tagMap, floatMap);
        // This is the five-argument reportKV, with the two middle maps left null and the timings
        // in the last one.
        almightyReporter.reportKV(10208, tagMap, null, null, floatMap);
    }

    public static void reportLaunch(@NonNull AlmightyReporter almightyReporter) {
        // The launch count uses the fixed id 601, with no module encoding.
        almightyReporter.reportCount(90487, 601);
    }
}
