package xmg.mobilebase.common_upgrade;

import androidx.annotation.NonNull;

import xmg.mobilebase.common_upgrade.report.PatchReportAction;
import xmg.mobilebase.common_upgrade.upgrade.bean.PatchUpgradeInfo;

/**
 * What the patch upgrade tells its installer: each reported step, a downloaded patch file, a
 * roll-back, and the patch info the server answered.
 */
public interface PatchCallback {
    void onReportPatchAction(@NonNull PatchReportAction patchReportAction);

    void onPatchDownload(@NonNull String patchFileFullPath, long patchVersion);

    void onRollBackPatch();

    void onPatchReceived(@NonNull PatchUpgradeInfo patchUpgradeInfo);
}
