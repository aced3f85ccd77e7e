/*
 * Builds plain-text diagnostic reports out of "label: value" lines covering the device, the app
 * build, user ids and remote config. Each section comes from its own private helper, which returns
 * a StringBuilder. buildReport joins the device, build, user-id and config sections with newlines.
 * buildEnvReport joins the device and build sections and ends with the environment type from
 * DebugHelper. The helpers keep no state and read singletons or module APIs on every call, so a
 * report shows the values at the moment it is built.
 */
package app.diagnostics;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.channel.TmsChannel;
import app.config6.AppContext;
import app.debug.DebugHelper;

import com.melvetor.bg.api.common.CommonApi;
import com.melvetor.bg.base.util.AppInfo;
import com.melvetor.bg.base.util.AppNameUtil;
import com.melvetor.bg.base.util.DeviceUtil;
import com.melvetor.bg.base.util.RomUtil;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;

import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.foundation.Foundation;

public class DiagnosticReport {
    /**
     * Each line here starts with its own newline. In buildReport a newline already comes before
     * this section, so a blank line separates it from the user-id lines.
     */
    private static StringBuilder appConfigInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nconfigCvv: ").append(RemoteConfig.getInstance().getUid());
        sb.append("\nabtest: ").append(RemoteConfig.getInstance().getCacheTime());
        return sb;
    }

    private static StringBuilder appBuildInfo(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("app_version:").append(AppInfo.getAppVersion(context));
        sb.append("\napp_version_code:").append(AppInfo.getAppVersionCode(context));
        sb.append("\nBuild date: ").append(AppInfo.getBuildDate());
        // elapsedRealtime counts milliseconds since boot, including deep sleep, so two reports
        // built from the same process show different values.
        sb.append("\nBootRealtime: ").append(SystemClock.elapsedRealtime());
        sb.append("\ndebug: ").append(false);
        sb.append("\ninternal_no: ").append(AppInfo.getInternalNo());
        // The internal number is read twice, once from AppInfo and once from Foundation's app
        // tools, so both sources appear side by side.
        sb.append("\ninternal_no-foundation: ").append(Foundation.instance().appTools().internalNo());
        sb.append("\ngit_branch: ").append(AppInfo.getGitBranch());
        sb.append("\ngit_rev: ").append(AppInfo.getGitRev());
        sb.append("\nchannel: ").append(Foundation.instance().appTools().channelV2().get());
        return sb;
    }

    private static StringBuilder userIdInfo() {
        StringBuilder sb = new StringBuilder();
        // Both ids are read by key from the key-value store returned for a TmsChannel, and each
        // lookup builds a fresh channel object.
        sb.append("pdd_id: ").append(ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel()).getString("pdd_id"));
        sb.append("\nuid: ").append(ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel()).getString("user_id"));

        return sb;
    }

    @NonNull
    public static String buildReport(Context context) {
        // Sections are joined by one newline each, and the config section goes last with no
        // newline after it.
        StringBuilder sb = new StringBuilder();
        sb.append(deviceInfo()).append("\n");
        sb.append(appBuildInfo(context)).append("\n");
        sb.append(userIdInfo()).append("\n");
        sb.append(appConfigInfo());
        return sb.toString();
    }

    public static String buildEnvReport(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(deviceInfo()).append("\n");
        sb.append(appBuildInfo(context)).append("\n");
        sb.append("env:").append(DebugHelper.getEnvType());
        return sb.toString();
    }

    private static StringBuilder deviceInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("isPdaCode:").append(false);
        sb.append("\nisPdaDevice:").append(ModuleApi.get(CommonApi.class).isPdaDevice());
        sb.append("\nmanufacture:").append(Build.MANUFACTURER);
        sb.append("\nmodel:").append(Build.MODEL);
        sb.append("\nbrand:").append(Build.BRAND);
        sb.append("\nandroid_version:").append(Build.VERSION.SDK_INT);
        sb.append("\nos_version:").append(Build.VERSION.INCREMENTAL);
        sb.append("\nrom_version:").append(RomUtil.getRomVersion());
        sb.append("\nfingerprint:").append(Build.FINGERPRINT);
        // The device id is likewise taken from two sources, the app-level helper and DeviceUtil,
        // on consecutive lines.
        sb.append("\ndevice_id:").append(AppNameUtil.getAppDeviceId(AppContext.getContext()));
        sb.append("\nsys.device_id:").append(DeviceUtil.getDeviceId());
        String[] abis = Build.SUPPORTED_ABIS;
        sb.append("\nsupport cpuAbi: ");
        // Every ABI is followed by ", ", so the list also ends with one. For {"arm64-v8a",
        // "armeabi-v7a"} the line reads "support cpuAbi: arm64-v8a, armeabi-v7a, ".
        for (String s : abis) {
            sb.append(s).append(", ");
        }
        return sb;
    }
}
