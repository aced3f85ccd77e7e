package xmg.mobilebase.volantis;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.Map;

import app.patch.report.PatchReporter2;
import xmg.mobilebase.app_upgrade.AppUpgradeManager;
import xmg.mobilebase.app_upgrade.VersionRange;
import xmg.mobilebase.common_upgrade.CommonUpgrade;
import xmg.mobilebase.common_upgrade.PatchListener;
import xmg.mobilebase.common_upgrade.app_upgrade.bean.AppUpgradeInfo;

/**
 * Settings the app gives the upgrade SDK (part of the stand-in for the maker's upgrade SDK, see
 * Volantis): patch handling, the patch identity, remote config access and the app-upgrade side.
 */
public class VolantisConfig {

    /**
     * Events of an app upgrade check: 1 = check answered (info null when there is nothing newer),
     * 3 = the upgrade is taken (before its download). The answer tells whether the app handled the
     * event itself.
     */
    public interface AppUpgradeCallback {
        boolean onEvent(int event, @Nullable AppUpgradeInfo info, @Nullable Map<String, String> params);
    }

    /**
     * Installs a downloaded patch or package.
     */
    public interface Installer {
        void install(Context context, Intent intent, String type, File file, boolean immediate);
    }

    int patchType;
    PatchReporter2 patchReporter;
    PatchListener patchListener;
    Object patchCallback;
    Pair<String, String> patchIdentity;
    String patchIdentityKey;
    String patchIdentityValue;
    CommonUpgrade.ConfigProvider configProvider;
    AppUpgradeManager appUpgradeManager;
    AppUpgradeCallback appUpgradeCallback;
    VersionRange versionRange;
    Installer installer;

    public void setPatchConfig(int patchType, PatchReporter2 reporter, PatchListener listener, @Nullable Object callback) {
        this.patchType = patchType;
        this.patchReporter = reporter;
        // a downloaded patch reaches the listener through the reporter
        reporter.setPatchListener(listener);
        this.patchListener = listener;
        this.patchCallback = callback;
    }

    public void setPatchIdentity(Pair<String, String> identity) {
        this.patchIdentity = identity;
    }

    public void setPatchIdentityPair(String key, String value) {
        this.patchIdentityKey = key;
        this.patchIdentityValue = value;
    }

    public void setConfigProvider(CommonUpgrade.ConfigProvider provider) {
        this.configProvider = provider;
    }

    public void setAppUpgradeConfig(AppUpgradeManager manager, AppUpgradeCallback callback,
                                    VersionRange range, Installer installer) {
        this.appUpgradeManager = manager;
        this.appUpgradeCallback = callback;
        this.versionRange = range;
        this.installer = installer;
    }
}
