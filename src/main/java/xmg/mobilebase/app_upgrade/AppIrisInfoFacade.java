/*
 * Adapts one AppUpgradeInfo to the UpgradeTask contract used by the download layer. It decides
 * whether to download, supplies the callback, notification title, network policy and config id,
 * and reacts to lifecycle events. The download id goes through upgradeManager.prefs:
 * onDownloadBegin stores it and getDownloadId reads it back. Begin and failure are reported to
 * both AppUpgradeReporter and IrisClient, while finished downloads go to
 * UpgradeManager.onDownloadFinished.
 */
package xmg.mobilebase.app_upgrade;

import android.content.Context;

import com.google.gson.Gson;

import irisupgrade.UpgradeDownload;
import irisupgrade.UpgradeTask;
import log.Logger;
import app.upgrade.AppUpgradeReporter;
import xmg.mobilebase.common_upgrade.app_upgrade.bean.AppUpgradeInfo;
import xmg.mobilebase.app_upgrade.http.ReportAction;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.foundation.util.Functions;
import xmg.mobilebase.irisinterface.IrisCallback;
import xmg.mobilebase.irisinterface.IrisCallerInfo;
import xmg.mobilebase.irisinterface.IrisResult;

public class AppIrisInfoFacade implements UpgradeTask<AppUpgradeInfo> {
    //升级内容信息
    private AppUpgradeInfo upgradeInfo;
    //升级管理类（参数传递）
    private UpgradeManager upgradeManager;

    /**
     * Created lazily and reused, so every getCallback call returns one instance.
     */
    private AppIrisDownloadCallback callback;

    private Context  context;
    public AppIrisInfoFacade(Context context,UpgradeManager upgradeManager,AppUpgradeInfo upgradeInfo){
        this.upgradeManager = upgradeManager;
        this.upgradeInfo=upgradeInfo;
        this.context = context;

    }
    @Override
    public boolean shouldDownload(IrisCallerInfo irisCallerInfo) {
        try {
            Gson gson = Foundation.instance().resourceSupplier().gsonWith(Functions.identity()).get();
            AppUpgradeInfo appInfo = gson.fromJson(irisCallerInfo.getAppData(), AppUpgradeInfo.class);
            if(appInfo==null)
                return true;
            return upgradeInfo.buildNo > appInfo.buildNo;
        } catch (Exception e) {
            Logger.d("Upgrade.AppIrisInfoFacade", "Json解析异常 irisCallerInfo.getAppData:" + irisCallerInfo.getAppData()+e.getMessage());
            return true;
        }
    }

    @Override
    public IrisCallback<IrisResult> getCallback() {
        if(callback==null)
            callback = new AppIrisDownloadCallback(context);
        return callback;
    }

    @Override
    public String getNotificationTitle() {
        // Title is the app label, a space, the strNotifyTitle string, then the version, e.g. label
        // plus title text plus version.
        return upgradeManager.getContext().getApplicationInfo().loadLabel(upgradeManager.getContext().getPackageManager()) + " "
                + upgradeManager.getContext().getString(R.string.strNotifyTitle) + upgradeInfo.version;
    }


    @Override
    public void onDownloadFailed(Exception e) {
        Logger.d("Upgrade.AppIrisInfoFacade", "upgrade download fail, buildNo:" + upgradeInfo.buildNo + " , reason:" + e.getMessage());
        AppUpgradeReporter.getInstance(upgradeManager.getContext()).reportAction(ReportAction.DownloadFail, upgradeInfo);
        IrisClient.report(ReportAction.DownloadFail, upgradeInfo);
    }
    @Override
    public void onExistingDownload(IrisCallerInfo irisCallerInfo) {
        // An existing download is forwarded with success true; only the DownloadInfo flag reflects
        // whether its status equals 8.
        if(irisCallerInfo==null)
            return;
        UpgradeDownload.DownloadInfo downloadInfo = new UpgradeDownload.DownloadInfo(irisCallerInfo.getId(),
                irisCallerInfo.getFilePath(),
                irisCallerInfo.getUrl(),
                irisCallerInfo.getStatus()==8);
        upgradeManager.onDownloadFinished( true, upgradeInfo, downloadInfo);
    }
    @Override
    public void onDownloadBegin(String downloadId) {
        // Stored so getDownloadId can return it later.
        upgradeManager.prefs.setDownloadId(downloadId);
        AppUpgradeReporter.getInstance(upgradeManager.getContext()).reportAction(ReportAction.DownloadBegin, upgradeInfo);
        IrisClient.report(ReportAction.DownloadBegin, upgradeInfo);
        Logger.i("Upgrade.AppIrisInfoFacade", "upgrade download begin, buildNo:" + upgradeInfo.buildNo+ "  ,isManual:" +upgradeInfo.isManual());
    }

    @Override
    public String getDownloadConfigId() {
       return "bg_app_upgrade_download";
    }

    @Override
    public String getDownloadId() {
        return upgradeManager.prefs.getDownloadId();
    }

    @Override
    public int getAllowedNetwork() {
        // A silence value of "Wifi", in any case, maps to 2; anything else maps to -1.
        return "Wifi".equalsIgnoreCase(upgradeInfo.silence)? 2:-1;
    }

    @Override
    public boolean isSilent() {
        return upgradeInfo.isSilence();
    }

    @Override
    public AppUpgradeInfo getUpgradeInfo() {
        return upgradeInfo;
    }
}
