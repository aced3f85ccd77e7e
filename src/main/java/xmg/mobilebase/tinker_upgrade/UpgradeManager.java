/*
 * Reports the outcome of a hot patch install to the upgrade server through one process-wide
 * instance. uploadPatchResult builds a JSON body from the result, the current patch version, the
 * app's internal number and any caller extras. It then sends the body as a QuickCall, either to
 * the caller's callback or with the result ignored.
 */
package xmg.mobilebase.tinker_upgrade;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.util.Map;

import app.patch.PatchInfo;

import log.Logger;

import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.common_upgrade.UpgradeHostProvider;
import xmg.mobilebase.common_upgrade.report.PatchReportAction;

/**
 * Tells the upgrade server how a hot patch installation ended (BGTinkerResultService).
 */
public class UpgradeManager {
    private static final String TAG = "Upgrade.UpgradeManager";
    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile UpgradeManager instance;

    private final Context context;

    /**
     * Holds the application context, so the singleton keeps no activity alive.
     */
    private UpgradeManager(Context context) {
        this.context = context;
    }

    @NonNull
    public static UpgradeManager getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (UpgradeManager.class) {
                if (instance == null) {
                    // Only the first caller's context is used; contexts passed on later calls are
                    // ignored.
                    instance = new UpgradeManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Posts InstallOk or InstallFail with the patch version and the app's internal number;
     * extras are added to the body.
     */
    public void uploadPatchResult(boolean success, @Nullable QuickCall.ResponseCallback<Void> callback,
                                  @Nullable Map<String, String> extras) {
        PatchReportAction action = success ? PatchReportAction.InstallOk : PatchReportAction.InstallFail;
        // The report path is appended to whatever host UpgradeHostProvider returns at call time.
        String url = UpgradeHostProvider.getHost() + "/api/app/v1/patch/report";
        JSONObject body = new JSONObject();
        try {
            body.put("action", action.name());
            body.put("patch_version", PatchInfo.getInstance().getPatchVersion());
            body.put("internal_no", Foundation.instance().appTools().internalNo());
            // Extras are put after the fixed fields, so an extra named action, patch_version or
            // internal_no overwrites that field.
            if (extras != null) {
                for (Map.Entry<String, String> e : extras.entrySet()) {
                    body.put(e.getKey(), e.getValue());
                }
            }
        } catch (Exception e) {
            // A failure while building the body is only logged, and the report is still sent with
            // the fields added before the failure.
            Logger.e(TAG, "build patch report failed", e);
        }
        Logger.i(TAG, "uploadPatchResult " + body);
        QuickCall call = QuickCall.newBuilderWithDefaults(url).setJsonBody(body.toString()).build();
        // A null callback sends the report with nothing listening for the answer.
        if (callback != null) {
            call.enqueue(callback);
        } else {
            call.enqueueIgnoringResult();
        }
    }
}
