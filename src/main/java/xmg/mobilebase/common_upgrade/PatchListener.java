package xmg.mobilebase.common_upgrade;

import xmg.mobilebase.common_upgrade.report.PatchReportAction;
import xmg.mobilebase.common_upgrade.upgrade.bean.PatchUpgradeInfo;

/**
 * Listener of the patch part of the upgrade config: a downloaded patch, each reported step, a
 * request to clean the patch, and the patch info the server answered.
 */
public interface PatchListener {
    void onPatchDownload(String patchFilePath, long patchVersion);

    void onReport(PatchReportAction action);

    void onPatchClean();

    void onPatchReceived(PatchUpgradeInfo patchUpgradeInfo);
}
