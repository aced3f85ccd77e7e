/*
 * Keeps one process-wide entry point for patch reporting and download results. Each action report
 * goes first to a DataReporter and then to a TinkerPatchReporter, which adds the flow events.
 * Request-status calls start the daily version report and, for a positive version, a new patch
 * session that later download events belong to. Download callbacks either pass the downloaded file
 * to the registered PatchListener or delete the leftover file at the fileManager path.
 */
package app.patch.report;

import android.content.Context;

import java.io.File;
import java.util.Map;

import log.Logger;
import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.common_upgrade.PatchListener;
import xmg.mobilebase.common_upgrade.report.PatchReportAction;
import xmg.mobilebase.common_upgrade.report.PatchRequestStatus;
import xmg.mobilebase.common_upgrade.upgrade.bean.PatchUpgradeInfo;

public class PatchReporter2 {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile PatchReporter2 instance;

    private final TinkerPatchReporter tinkerReporter;
    private final DataReporter dataReporter;

    /**
     * Where the patch download saves its file.
     */
    public final PatchFileManager fileManager = new PatchFileManager();

    /**
     * Told of each downloaded patch (the upgrade module's listener, set with the patch config).
     */
    private volatile PatchListener patchListener;

    /**
     * One reporter per process, so the upgrade module and the download callbacks share it.
     */
    public static PatchReporter2 getInstance(Context context) {
        // The first check avoids taking the lock once the instance exists. The second check stops
        // two racing threads from both creating one.
        if (instance == null) {
            synchronized (PatchReporter2.class) {
                if (instance == null) {
                    instance = new PatchReporter2(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Same as getInstance; it does not create a separate reporter.
     */
    public static PatchReporter2 create(Context context) {
        return getInstance(context);
    }

    public void setPatchListener(PatchListener listener) {
        this.patchListener = listener;
    }

    public PatchReporter2(Context context) {
        tinkerReporter = new TinkerPatchReporter(context);
        dataReporter = new DataReporter(context);
    }

    /**
     * The data report runs before the flow-event handling for the same action.
     */
    public void report(PatchReportAction action, long patchVer, QuickCall.ResponseCallback<Void> callback, Map<String, String> extras) {
        dataReporter.report(action, patchVer, callback, extras);
        tinkerReporter.onAction(action, patchVer);
    }

    /**
     * A version of 0 or below still runs the daily report but starts no session, so a later
     * DownloadBegin cannot report perceive_version.
     */
    public void reportRequestStatus(PatchRequestStatus status, long patchVer, String reason) {
        tinkerReporter.reportVersionOncePerDay(patchVer);
        if (patchVer > 0) {
            tinkerReporter.beginPatchSession(patchVer);
        }
    }

    /**
     * A successful download hands the patch file to the patch listener, which installs it.
     */
    public void onDownloadResult(boolean success, PatchUpgradeInfo info, String filePath) {
        // The volatile field is read once into a local, so a concurrent setPatchListener cannot
        // change it between the null check and the call.
        PatchListener listener = patchListener;
        Logger.i("Upgrade.PatchReporter2", "onDownloadResult success=" + success + ", info=" + info + ", file=" + filePath);
        if (success && listener != null && info != null) {
            listener.onPatchDownload(filePath, info.patchVersion);
        }
    }

    /**
     * A failed download leaves no partial patch file behind.
     */
    public void onDownloadFailed(PatchUpgradeInfo info) {
        Logger.i("Upgrade.PatchReporter2", "onDownloadFailed " + info);
        String path = fileManager.getPatchPath();
        if (path != null) {
            File file = new File(path);
            // A path that is not a regular file is left alone. A failed delete is only logged.
            if (file.isFile() && !file.delete()) {
                Logger.w("Upgrade.PatchReporter2", "delete failed: " + path);
            }
        }
    }
}
