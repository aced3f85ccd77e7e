package upgrade;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.patch.PatchInfo;
import app.tinker.TinkerManager;
import log.Logger;
import xmg.mobilebase.arch.foundation.Foundation;

/**
 * What the app tells the upgrade SDK (AppUpgradeApi.init): the running version and patch, remote
 * config values, and how a downloaded file is installed (an APK by the system's installer, a patch
 * through Tinker).
 */
public class UpgradeInfoProvider implements UpgradeApi {
    private static final String TAG = "Upgrade.UpgradeInfoProvider";

    /**
     * The running code: the app version and the version of the loaded patch (0 without one).
     */
    @Override
    public Pair<String, String> getPatchIdentity() {
        return new Pair<>(getVersionName(), String.valueOf(PatchInfo.getInstance().getPatchVersion()));
    }

    /**
     * No lower bound on the versions the upgrade check is offered.
     */
    @Override
    public Integer getPatchFlag() {
        return null;
    }

    /**
     * A forced upgrade to the build status has been installed; the app now runs build applyId.
     */
    @Override
    public void setUpgradeStatus(int applyId, int status) {
        Logger.i(TAG, "forced upgrade to %d done, running %d", status, applyId);
    }

    /**
     * A forced upgrade to the build status is still pending; the app runs build applyId.
     */
    @Override
    public void setPatchStatus(int applyId, int status) {
        Logger.i(TAG, "forced upgrade to %d pending, running %d", status, applyId);
    }

    @Override
    public boolean isUpgradeEnabled() {
        return true;
    }

    @Override
    public String getVersionName() {
        return Foundation.instance().appTools().versionName();
    }

    /**
     * A new map each time; the SDK adds its own entries before a check.
     */
    @Override
    public Map<String, Object> getExtraParams() {
        return new HashMap<>();
    }

    @Override
    public String getConfigValue(String key) {
        return ModuleApi.get(RemoteConfigApi.class).get(key, null);
    }

    @Override
    public void installPatch(Context context, Intent intent, String patchType, File patchFile, boolean immediate) {
        Logger.i(TAG, "installPatch type=%s file=%s immediate=%s", patchType, patchFile, immediate);
        if ("apk".equals(patchType)) {
            context.startActivity(intent);
        } else if (patchFile != null) {
            TinkerManager.applyPatch(context, patchFile.getAbsolutePath());
        }
    }
}
