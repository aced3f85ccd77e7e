/*
 * Builds one JSON body per call and posts it to the upgrade host's patch report path. The body
 * holds the action's name, the patch version, the app's internal number and any extras. The
 * request goes through QuickCall with the caller's callback, or with no callback when none is
 * given.
 */
package app.patch.report;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.util.Map;

import log.Logger;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.common_upgrade.UpgradeHostProvider;
import xmg.mobilebase.common_upgrade.report.PatchReportAction;

/**
 * Tells the upgrade server of each step of a hot patch (download, install, load): the action,
 * the patch version and the app's internal number, plus the caller's extras.
 */
public class DataReporter {

    private static final String TAG = "Upgrade.DataReporter";

    /**
     * The context is not kept; report needs nothing from it.
     */
    public DataReporter(@NonNull Context context) {
    }

    public void report(@NonNull PatchReportAction action, long patchVer,
                       @Nullable QuickCall.ResponseCallback<Void> callback, @Nullable Map<String, String> extras) {
        String url = UpgradeHostProvider.getHost() + "/api/app/v1/patch/report";
        JSONObject body = new JSONObject();
        // If a put throws, the error is logged and the keys put so far are still sent.
        try {
            body.put("action", action.name());
            body.put("patch_version", patchVer);
            body.put("internal_no", Foundation.instance().appTools().internalNo());
            // Extras go in after the fixed keys, so an extra named "action", "patch_version" or
            // "internal_no" replaces that value.
            if (extras != null) {
                for (Map.Entry<String, String> e : extras.entrySet()) {
                    body.put(e.getKey(), e.getValue());
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "build patch report failed", e);
        }
        Logger.i(TAG, "report " + body);
        QuickCall call = QuickCall.newBuilderWithDefaults(url).setJsonBody(body.toString()).build();
        if (callback != null) {
            call.enqueue(callback);
        } else {
            call.enqueueIgnoringResult();
        }
    }
}
