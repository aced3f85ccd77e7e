package app.patch.report;

import android.content.Context;

import java.util.Map;

import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.common_upgrade.report.PatchReportAction;
import xmg.mobilebase.common_upgrade.report.PatchRequestStatus;

public class PatchReporter2 {

    private final TinkerPatchReporter tinkerReporter;
    private final DataReporter dataReporter;

    public PatchReporter2(Context context) {
        tinkerReporter = new TinkerPatchReporter(context);
        dataReporter = new DataReporter(context);
    }

    /**
     * The data report is sent first; the tinker reporter then records start times and sends
     * resource events.
     */
    public void report(PatchReportAction action, long patchVer, QuickCall.ResponseCallback<Void> callback, Map<String, String> extras) {
        dataReporter.report(action, patchVer, callback, extras);
        tinkerReporter.onAction(action, patchVer);
    }

    public void reportRequestStatus(PatchRequestStatus status, long patchVer, String reason) {
        // The daily version report is checked first. A session starts only for a positive version,
        // so otherwise the previous session is kept.
        tinkerReporter.reportVersionOncePerDay(patchVer);
        if (patchVer > 0) {
            tinkerReporter.beginPatchSession(patchVer);
        }
    }

}
