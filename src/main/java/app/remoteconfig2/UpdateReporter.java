/*
 * Static helpers that report each step of a remote config update as an immediate event: request
 * start, success or failure, perceiving a version, and saving. Each one builds a tag map keyed by
 * an event name and, where needed, string and long maps. It then logs them and sends them to one
 * of two event ids, chosen by the AB flag.
 */
package app.remoteconfig2;

import android.os.SystemClock;
import android.text.TextUtils;

import log.Logger;

import remoteconfig.MapBuilder;
import remoteconfig.ReportUtils;

import java.util.Map;

public class UpdateReporter {
    public static void reportUpdateStart(boolean isAb, String perceiveType, long start, boolean isRetry, String retryReason) {
        Map<String, String> tagMap = MapBuilder.of("event", "request_start")
                .put("perceiveType", perceiveType)
                .put("is_retry", String.valueOf(isRetry)).getMap();
        // A null or empty retry reason leaves the retry_reason tag out.
        if (!TextUtils.isEmpty(retryReason))
            tagMap.put("retry_reason", retryReason);

        // The start value is sent as passed, not turned into a duration.
        Map<String, Long> longMap = MapBuilder.of("startTime", start).getMap();
        Logger.i("RemoteConfig.ReportUpdate", "reportUpdateStart map: " + tagMap + " longMap:" + longMap + " isAb: " + isAb);
        ReportUtils.reportImmediately(getReportEventId(isAb), tagMap, null, longMap);
    }

    public static void reportUpdateSuccess(boolean isAb, String perceiveType, long updateTime, boolean isRetry) {
        Map<String, String> tagMap = MapBuilder.of("event", "request_succ").put("perceiveType", perceiveType)
                .put("is_retry", String.valueOf(isRetry))
                .getMap();

        Map<String, Long> longMap = MapBuilder.of("requestTime", updateTime).getMap();

        Logger.i("RemoteConfig.ReportUpdate", "reportUpdateSuccess map: " + tagMap + " longMap:" + longMap + " isAb: " + isAb);
        ReportUtils.reportImmediately(getReportEventId(isAb), tagMap, null, longMap);
    }

    public static void reportUpdateFail(boolean isAb, String perceiveType, String errorMsg, String errorType) {
        Map<String, String> tagMap = MapBuilder.of("event", "update_fail").put("failReasonType", errorType).put("perceiveType", perceiveType).getMap();
        // The error message goes into the string map rather than the tags, next to the failure
        // type tag, and no long map is sent.
        Map<String, String> errorMap = MapBuilder.of("failReasonMsg", errorMsg).getMap();
        Logger.i("RemoteConfig.ReportUpdate", "reportUpdateFail map: " + tagMap + " strMap:" + errorMap + " isAb: " + isAb);
        ReportUtils.reportImmediately(getReportEventId(isAb), tagMap, errorMap, null);
    }

    public static void reportSaveSuccess(boolean isAb, long startTime, long updateStartTime, long perceiveStartTime, long requestTime, long saveStartTime, long oldVersion, long newVersion, boolean isDiff, String perceiveType, boolean isRetry) {
        Map<String, String> tagMap = MapBuilder.of("event", "save_succ").put("isDiff", String.valueOf(isDiff))
                .put("perceiveType", perceiveType)
                .put("is_retry", String.valueOf(isRetry))
                .getMap();

        // Durations are measured against elapsedRealtime, so the start arguments must come from
        // the same clock. For example, saveStartTime 1000 and a current time of 1250 give saveTime
        // 250.
        long currentTime = SystemClock.elapsedRealtime();
        // startTime, requestTime and both versions pass through unchanged; only saveTime,
        // updateFinishTime and perceiveUpdateFinishTime are differences from now.
        Map<String, Long> longMap = MapBuilder.of("saveTime", (currentTime - saveStartTime))
                .put("startTime", startTime)
                .put("updateFinishTime", (currentTime - updateStartTime))
                .put("perceiveUpdateFinishTime", (currentTime - perceiveStartTime))
                .put("requestTime", requestTime)
                .put("oldVersion", oldVersion)
                .put("newVersion", newVersion)
                .getMap();

        Logger.i("RemoteConfig.ReportUpdate", "reportSaveSuccess map: " + tagMap + " longMap:" + longMap + " isAb: " + isAb);

        ReportUtils.reportImmediately(getReportEventId(isAb), tagMap, null, longMap);
    }

    public static void reportSaveStart(boolean isAb) {
        Map<String, String> tagMap = MapBuilder.of("event", "save_start").getMap();
        Logger.i("RemoteConfig.ReportUpdate", "reportSaveStart tagMap: " + tagMap + " isAb: " + isAb);

        // Only the event tag is sent, and both value maps are null.
        ReportUtils.reportImmediately(getReportEventId(isAb), tagMap, null, null);
    }

    public static void reportPerceive(boolean isAb, String perceiveType) {
        Map<String, String> tagMap = MapBuilder.of("event", "perceive_version").put("perceiveType", perceiveType).getMap();
        Logger.i("RemoteConfig.ReportUpdate", "reportPerceive map: " + tagMap + " isAb: " + isAb);

        ReportUtils.reportImmediately(getReportEventId(isAb), tagMap, null, null);
    }


    /**
     * true selects the AB event id, and false selects the other one.
     */
    private static long getReportEventId(boolean isAb) {
        return isAb ? 10864L : 10867L;
    }


}
