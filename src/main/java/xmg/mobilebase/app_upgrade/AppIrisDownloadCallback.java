/*
 * Receives progress and completion events for the upgrade package download and drives one
 * notification from them. onProgress updates that notification with current and target byte
 * counts. onCompleted moves its work to the Upgrade thread pool and rebuilds AppUpgradeInfo from
 * the result's app data with Gson. It then decides success, cancels the notification or turns it
 * into a failure notice, and reports the outcome to AppUpgradeReporter and IrisClient. Finally it
 * hands a DownloadInfo to UpgradeManager.onDownloadFinished. Both methods share notificationId, so
 * progress, cancel and failure all act on one notification.
 */
package xmg.mobilebase.app_upgrade;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.io.File;

import irisupgrade.UpgradeDownload;
import log.Logger;
import app.upgrade.AppUpgradeReporter;
import xmg.mobilebase.common_upgrade.app_upgrade.bean.AppUpgradeInfo;
import xmg.mobilebase.app_upgrade.http.ReportAction;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.foundation.util.Functions;
import xmg.mobilebase.irisinterface.IrisCallback;
import xmg.mobilebase.irisinterface.IrisResult;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class AppIrisDownloadCallback implements IrisCallback<IrisResult>{

    /**
     * Fixed at 10000, so each update replaces the same notification rather than adding new ones.
     */
    private final int notificationId;
    private final Context context;

    public AppIrisDownloadCallback(Context context) {
        this.context = context;
        this.notificationId = 10000;
    }

    @Override
    public void onCompleted(@Nullable final IrisResult downloadResponse) {
        // A null result changes no notification and informs neither the reporters nor
        // UpgradeManager.
        if (downloadResponse == null) {
            Logger.warn("Upgrade.AppIrisDownloadCallback", "downloadResponse == null");
            return;
        }

        // Parsing, file checks and reporting run on the Upgrade pool, not on the caller's thread.
        ThreadPool.getInstance().postTask(ThreadBiz.Upgrade, "AppIrisDownloadCallback#onCompleted", new Runnable() {
            @Override
            public void run() {
                try {
                    Gson gson = Foundation.instance()
                        .resourceSupplier()
                        .gsonWith(Functions.identity())
                        .get();
                    AppUpgradeInfo appUpgradeInfo = gson.fromJson(downloadResponse.getAppData(),
                        AppUpgradeInfo.class);

                    // Without the upgrade info there is nothing to report or forward, so the
                    // callback stops here.
                    if (appUpgradeInfo == null) {
                        Logger.warn("Upgrade.AppIrisDownloadCallback", "appUpgradeInfo == null");
                        return;
                    }

                    File theSilentApkFile = new File(downloadResponse.getFilePath());
                    int status = downloadResponse.getStatus();
                    // Success needs status 8 and a regular file at the path; status 8 with the
                    // file missing still counts as failure.
                    boolean success = status == 8 && theSilentApkFile.exists() && theSilentApkFile.isFile();
                    if (success) {
                        UpgradeNotification.cancel(notificationId);
                        Logger.infoFormat("Upgrade.AppIrisDownloadCallback",
                            "AppIrisDownloadCallback onCompleted success, file: %s", theSilentApkFile.getAbsolutePath());
                    } else {
                        UpgradeNotification.showFailed(notificationId,
                            context.getString(R.string.upgrade_notification_download_failed_title),
                            context.getString(R.string.upgrade_notification_download_failed_content));
                        Logger.infoFormat("Upgrade.AppIrisDownloadCallback",
                            "AppIrisDownloadCallback onCompleted failed, status: %s, file: %s",
                            status, theSilentApkFile.getAbsolutePath());
                    }
                    // The same action goes to both reporters, chosen by the success flag.
                    AppUpgradeReporter.getInstance(context).reportAction(success ? ReportAction.DownloadOk : ReportAction.DownloadFail, appUpgradeInfo);
                    IrisClient.report(success ? ReportAction.DownloadOk : ReportAction.DownloadFail, appUpgradeInfo);

                    // The DownloadInfo carries id, path, url and the same success flag
                    // UpgradeManager decides on.
                    UpgradeDownload.DownloadInfo downloadInfo = new UpgradeDownload.DownloadInfo(downloadResponse.getId(),
                        downloadResponse.getFilePath(),
                        downloadResponse.getUrl(),
                        success);

                    UpgradeManager.getInstance(context).onDownloadFinished(success, appUpgradeInfo, downloadInfo);
                } catch (Exception e) {
                    // Any exception is logged together with the raw app data; notifications and
                    // UpgradeManager are left untouched.
                    Logger.e("Upgrade.AppIrisDownloadCallback", "AppIrisDownloadCallback onCompleted getAppData: " + downloadResponse.getAppData(), e);
                }
            }
        });
    }

    @Override
    public void onProgress(final long current, final long target) {
        UpgradeNotification.showProgress(notificationId,
            context.getString(R.string.upgrade_notification_download_progress_title),
            current, target);

        // Logs on every progress call.
        Logger.infoFormat("Upgrade.AppIrisDownloadCallback",
            "AppIrisDownloadCallback onProgress, %s/%s", current, target);
    }

}
