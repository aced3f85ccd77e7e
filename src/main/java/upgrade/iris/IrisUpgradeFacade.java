/*
 * Adapts one PatchUpgradeInfo to the UpgradeTask contract of the iris downloader. It decides
 * whether a new download is needed by comparing against the app data of an earlier download, and
 * hands out a lazily created IrisDownloadCallback. It also turns download lifecycle events into
 * PatchReporter2 reports. onBeginDownload stores the save path in the reporter's file manager and
 * getPatchPath reads it back from there, so the path is known only after that call. Each
 * DownloadBegin and DownloadFail report is tagged with downloadType IrisDownloadTinker.
 */
package upgrade.iris;

import android.content.Context;
import android.text.TextUtils;

import upgrade.ReportLogger;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.foundation.util.Functions;
import xmg.mobilebase.common_upgrade.report.PatchReportAction;
import xmg.mobilebase.common_upgrade.upgrade.bean.PatchUpgradeInfo;
import xmg.mobilebase.irisinterface.IrisCallback;
import xmg.mobilebase.irisinterface.IrisCallerInfo;
import xmg.mobilebase.irisinterface.IrisResult;
import app.patch.report.PatchReporter2;

public class IrisUpgradeFacade implements UpgradeTask<PatchUpgradeInfo> {

    /**
     * Created on the first getDownloadCallback call and then reused, so repeated calls return the
     * same callback.
     */
    IrisCallback<IrisResult> callback;
    private PatchReporter2 reporter;
    private PatchUpgradeInfo upgradeInfo;
    private Context context;

    public IrisUpgradeFacade(Context context, PatchReporter2 reporter, PatchUpgradeInfo upgradeInfo) {
        this.reporter = reporter;
        this.upgradeInfo = upgradeInfo;
        this.context = context;
    }

    @Override
    public boolean shouldDownload(IrisCallerInfo callerInfo) {
        // A null callerInfo means there is nothing to compare against, so the download always
        // proceeds.
        if (callerInfo == null) {
            return true; // 没有已下载的信息，需要下载
        }
        try {
            Gson gson = Foundation.instance().resourceSupplier().gsonWith(Functions.identity()).get();
            PatchUpgradeInfo patchInfo = gson.fromJson(callerInfo.getAppData(), PatchUpgradeInfo.class);
            if (patchInfo == null) {
                return true;
            }
            // md5 相同且 patchVersion 不高于已下载的版本时不需要下载
            boolean result = !TextUtils.isEmpty(upgradeInfo.md5) && upgradeInfo.md5.equals(patchInfo.md5) && upgradeInfo.patchVersion <= patchInfo.patchVersion;
            return !result;
        } catch (Exception e) {
            // Json解析异常，表示格式错误，需要重新下载更新
            ReportLogger.log("Upgrade.IrisFacade", "Json\u89e3\u6790\u5f02\u5e38 downloadInfo.getAppData:" + callerInfo.getAppData());
            // Any exception while reading or comparing also forces a fresh download rather than
            // trusting the stored data.
            return true;
        }
    }

    @Override
    public IrisCallback<IrisResult> getDownloadCallback() {
        if (callback == null) {
            callback = new IrisDownloadCallback(context, upgradeInfo);
        }
        return callback;
    }

    @Override
    public void onBeginDownloadError(Exception e) {
        // 开始下载失败
        ReportLogger.log("Upgrade.IrisFacade", "handleBeginDownloadError:" + e.getMessage());
        Map<String, String> descr = new HashMap<>();
        descr.put("downloadType", "IrisDownloadTinker");
        // Reports the failure with upgradeInfo's version; unlike the callback's failure path, it
        // does not call onDownloadFailed.
        reporter.report(PatchReportAction.DownloadFail, upgradeInfo.patchVersion, null, descr);
    }

    @Override
    public void onDownloadSuccess(IrisCallerInfo callerInfo) {
        ReportLogger.log("Upgrade.IrisFacade", "handleDownloadSuccess");
        // 下载成功
        if (callerInfo != null) {
            // With a null callerInfo nothing is reported, not even a failure.
            reporter.onDownloadResult(true, upgradeInfo, callerInfo.getFilePath());
        }
    }

    @Override
    public void onBeginDownload(String saveAbsolutePath) {
        // getPatchPath depends on this being stored before it is read.
        reporter.fileManager.setPatchPath(saveAbsolutePath);
        // 开始下载
        Map<String, String> descr = new HashMap<>();
        descr.put("downloadType", "IrisDownloadTinker");
        reporter.report(PatchReportAction.DownloadBegin, upgradeInfo.patchVersion, null, descr);
    }

    @Override
    public String getSavePath() {
        // No save path is supplied; the patch path kept by this class comes only from
        // onBeginDownload.
        return null;
    }

    @Override
    public String getBizName() {
        return "tinker_patch";
    }

    @Override
    public String getPatchPath() {
        return reporter.fileManager.getPatchPath();
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public boolean isAutoDownload() {
        return true;
    }

    @Override
    public PatchUpgradeInfo getUpgradeInfo() {
        return upgradeInfo;
    }
}
