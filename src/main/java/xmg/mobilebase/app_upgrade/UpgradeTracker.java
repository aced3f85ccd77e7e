/*
 * Logs the result of an upgrade report and sends it as a track event under GROUP_ID. The event
 * carries the action and result as strings and, when upgrade info is present, the target build
 * number and version.
 */
package xmg.mobilebase.app_upgrade;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import log.Logger;

import upgrade.util2.TrackReportUtils;

import xmg.mobilebase.app_upgrade.http.ReportAction;
import xmg.mobilebase.common_upgrade.app_upgrade.bean.AppUpgradeInfo;

/**
 * Tracks how the upgrade server took a report of an upgrade step.
 */
public final class UpgradeTracker {
    private static final String TAG = "Upgrade.UpgradeTracker";
    static final long GROUP_ID = 10295L;

    private UpgradeTracker() {
    }

    public static void onReportResult(ReportAction action, @Nullable AppUpgradeInfo info, @Nullable String result) {
        Logger.i(TAG, "report " + action + " result: " + result);
        Map<String, String> params = new HashMap<>();
        params.put("event", "report");
        params.put("action", String.valueOf(action));
        // String.valueOf stores a null action or result as the text "null", so the map holds no
        // null values.
        params.put("result", String.valueOf(result));
        // Without upgrade info, the event carries only event, action and result.
        if (info != null) {
            params.put("to_build_no", String.valueOf(info.buildNo));
            params.put("to_version", String.valueOf(info.version));
        }
        TrackReportUtils.reportTrackEvent(GROUP_ID, null, params, null, null);
    }
}
