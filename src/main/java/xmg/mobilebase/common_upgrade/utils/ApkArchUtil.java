/*
 * Works out which CPU architecture the upgrade should ask for. It reads the architecture from the
 * installed APK once and keeps it in a static field. If that read fails, it reports the failure
 * and falls back to the device's ABI list, and an experiment switch can turn the whole lookup off
 * so it returns an empty string.
 */
package xmg.mobilebase.common_upgrade.utils;

import android.os.Build;
import android.text.TextUtils;

import log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import abconfig.AbConfig;
import report.Reporter;
import xmg.mobilebase.pure_utils.AppContext;
import xmg.mobilebase.rom_utils.ArchUtils;

public class ApkArchUtil {

    /**
     * An empty string means the architecture has not been resolved yet.
     */
    private static String apkArch = "";
    private static final String TAG = "Upgrade.ApkArchUtil";

    public static String getApkArch() {
        // The switch is checked before the cache on every call, so turning it on stops the cached
        // value from being returned.
        if (AbConfig.isEnabled("not_support_multi_architecture", false)) {
            Logger.i(TAG,"not_support_multi_architecture");
            return "";
        }
        if (!TextUtils.isEmpty(apkArch)) {
            return apkArch;
        }
        apkArch = ArchUtils.readApkArch(AppContext.get());
        if (TextUtils.isEmpty(apkArch)) {
            Logger.d(TAG,"get apkArch failed");
            Map<String, String> tags = new HashMap<>();
            tags.put("event", "failed_apk_arch");
            Reporter.report(10295L, null, tags, null, null);
            // The fallback result is cached too, so the APK is read at most once after a failed
            // read.
            apkArch = getSystemArch();
        }
        return apkArch;
    }


    private static String getSystemArch() {
        List<String> abiList = new ArrayList<>();
        Collections.addAll(abiList, Build.SUPPORTED_ABIS);
        // On a device whose SUPPORTED_ABIS is empty, the older CPU_ABI and CPU_ABI2 fields are
        // used instead.
        if (abiList.size() == 0) {
            abiList.add(Build.CPU_ABI);
            abiList.add(Build.CPU_ABI2);
        }
        // Only an arm64-v8a entry gives ARM64. Every other list, x86-only ones included, gives
        // ARM32.
        if (abiList.contains("arm64-v8a")) {
            return "ARM64";
        } else {
            return "ARM32";
        }
    }
}
