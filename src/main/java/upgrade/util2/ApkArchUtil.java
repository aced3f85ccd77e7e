/*
 * Gives the architecture of the installed APK for the upgrade flow and caches the first non-empty
 * answer. When the flag "not_support_multi_architecture" is on, it returns "" and leaves the cache
 * alone. Otherwise it asks ProcessUtils. If that gives nothing, it logs, sends tracking event
 * 10295 and falls back to a guess from the device's supported ABIs.
 */
package upgrade.util2;

import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.exp.ExpConfigManager;

import log.Logger;

import app.config6.AppContext;
import xmg.mobilebase.rom_utils.ProcessUtils;

public class ApkArchUtil {
    private static String cachedApkArch = "";

    public static String getApkArch() {
        if (ExpConfigManager.getExpProvider().isFlowControl("not_support_multi_architecture", false)) {
            Logger.info("Upgrade.ApkArchUtil", "not_support_multi_architecture");
            return "";
        }

        // An empty string counts as unresolved. The fallback never returns empty, so after the
        // first call without the flag the cache always hits.
        if (!TextUtils.isEmpty(cachedApkArch)) {
            return cachedApkArch;
        }
        cachedApkArch = ProcessUtils.getApkArch(AppContext.get());
        if (TextUtils.isEmpty(cachedApkArch)) {
            Logger.error("Upgrade.ApkArchUtil", "get apkArch failed");
            Map<String, String> tags = new HashMap<>();
            tags.put("event", "failed_apk_arch");
            TrackReportUtils.reportTrackEvent(10295L, null, tags, null, null);
            cachedApkArch = detectApkArch();
        }

        return cachedApkArch;
    }

    private static String detectApkArch() {
        List<String> supportAbis = new ArrayList<>();
        Collections.addAll(supportAbis, Build.SUPPORTED_ABIS);
        // An empty SUPPORTED_ABIS list falls back to the two legacy ABI fields.
        if (supportAbis.size() == 0) {
            supportAbis.add(Build.CPU_ABI);
            supportAbis.add(Build.CPU_ABI2);
        }
        String cpuArch = "ARM32";
        // Only arm64-v8a yields ARM64; any other list, including one with only x86 ABIs, yields
        // ARM32.
        if (supportAbis.contains("arm64-v8a")) {
            cpuArch = "ARM64";
        } else {
            cpuArch = "ARM32";
        }

        return cpuArch;
    }
}
