/*
 * Handles the end of a patch download. On completion it moves the work onto the Upgrade thread
 * pool and judges success from the status code and from whether the reported path is an existing
 * regular file. It then parses the patch info from the result's app data and reports DownloadOk or
 * DownloadFail through PatchReporter2, followed by onDownloadResult. The upgradeInfo given to the
 * constructor is used only for failure notifications, while the parsed patchInfo feeds every
 * report. Progress callbacks are ignored.
 */
package upgrade.iris;

import android.content.Context;

import androidx.annotation.Nullable;

import upgrade.ReportLogger;

import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import log.Logger;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.foundation.util.Functions;
import xmg.mobilebase.common_upgrade.report.PatchReportAction;
import xmg.mobilebase.common_upgrade.upgrade.bean.PatchUpgradeInfo;
import xmg.mobilebase.irisinterface.IrisCallback;
import xmg.mobilebase.irisinterface.IrisResult;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;
import app.patch.report.PatchReporter2;

/**
 * iris 下载补丁回调
 */
public class IrisDownloadCallback implements IrisCallback<IrisResult> {

    /**
     * Context used only to obtain the PatchReporter2 instance.
     */
    private Context context;
    /**
     * Passed to onDownloadFailed on a failed download and on any exception, never to the success
     * reports.
     */
    private PatchUpgradeInfo upgradeInfo;

    public IrisDownloadCallback(Context context, PatchUpgradeInfo upgradeInfo) {
        this.context = context;
        this.upgradeInfo = upgradeInfo;
    }

    @Override
    public void onCompleted(@Nullable IrisResult result) {
        // 在线程池中处理下载结果
        ThreadPool.getInstance().postTask(ThreadBiz.Upgrade, "VolantisTinkerPatch#onCompleted", new Runnable() {
            @Override
            public void run() {
                try {
                    ReportLogger.log("Upgrade.IrisCallback", "patch iris download complete");
                    // A null result returns here without any report and without calling
                    // onDownloadFailed.
                    if (result == null) {
                        ReportLogger.log("Upgrade.IrisCallback", "downloadResponse is null");
                        return;
                    }
                    int status = result.getStatus();
                    File file = new File(result.getFilePath());
                    Gson gson = Foundation.instance().resourceSupplier().gsonWith(Functions.identity()).get();
                    // Success needs all three checks: status 8 with a path that is a directory, or
                    // with a path that no longer exists, still counts as a failure.
                    final boolean downloadStatus = status == 8 && file.exists() && file.isFile();
                    // The report version comes from this parsed JSON, so app data that does not
                    // parse into an object fails at patchVersion and falls into the catch block.
                    final PatchUpgradeInfo patchInfo = gson.fromJson(result.getAppData(), PatchUpgradeInfo.class);
                    Map<String, String> descr = new HashMap<>();
                    descr.put("downloadType", "IrisDownloadTinker");
                    if (downloadStatus) {
                        PatchReporter2.getInstance(context).report(PatchReportAction.DownloadOk, patchInfo.patchVersion, null, descr);
                    } else {
                        String errorMsg = "[Iris] download fail, errorCode:" + result.getErrorCode() + ", errorMsg:" + result.getErrorMsg();

                        // On failure the status and error code are added to the same descr map
                        // that already holds downloadType.
                        descr.put("status", String.valueOf(result.getStatus()));
                        descr.put("error_code", String.valueOf(result.getErrorCode()));
                        descr.put("description", errorMsg);
                        PatchReporter2.getInstance(context).report(PatchReportAction.DownloadFail, patchInfo.patchVersion, null, descr);
                        // Uses the constructor's upgradeInfo rather than the parsed patchInfo.
                        PatchReporter2.getInstance(context).onDownloadFailed(upgradeInfo);
                        ReportLogger.log("Upgrade.IrisCallback", errorMsg);
                    }
                    // 下载结果上报
                    PatchReporter2.getInstance(context).onDownloadResult(downloadStatus, patchInfo, result.getFilePath());
                    ReportLogger.log("Upgrade.IrisCallback", "download status:" + downloadStatus);
                } catch (Exception e) {
                    // Any exception, including a missing file path or unparsable app data, is
                    // treated as a failed download.
                    PatchReporter2.getInstance(context).onDownloadFailed(upgradeInfo);
                    Logger.d("Upgrade.IrisCallback", "read download info error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Progress is not tracked; only completion drives reporting.
     */
    @Override
    public void onProgress(long progress, long total) {

    }
}
