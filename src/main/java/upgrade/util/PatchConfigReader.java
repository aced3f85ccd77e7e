/*
 * Reads patch upgrade info from remote configuration. A config key is picked from the APK
 * architecture, and its JSON value maps internalNo strings to JSON patch records. The record for
 * this build's internalNo is then parsed. readTinkerPatchInfo reads both the tinker and vm entries
 * and keeps the tinker one only if its patchVersion is not below the vm one.
 */
package upgrade.util;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import config.remote.ConfigManager;

import upgrade.util2.ApkArchUtil;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.common_upgrade.upgrade.bean.PatchUpgradeInfo;

/**
 *  The utility class for patch-config
 */
public class PatchConfigReader {

    /**
     * Cached config keys; they stay empty, and are recomputed on each call, until an architecture
     * of ALL, ARM32 or ARM64 is seen.
     */
    private static String vmKey = "";
    private static String tinkerKey = "";

    private static String getTinkerKey() {
        if (!TextUtils.isEmpty(tinkerKey)) {
            return tinkerKey;
        }
        String apkArch = ApkArchUtil.getApkArch();
        switch (apkArch) {
            case "ALL":
                tinkerKey = "upgrade.tinkerPatchInfos_all";
                break;
            case "ARM32":
                tinkerKey = "upgrade.tinkerPatchInfos";
                break;
            case "ARM64":
                tinkerKey = "upgrade.tinkerPatchInfos_arm64";
                break;
            // Any other architecture leaves the key empty, so readConfig then looks up an empty
            // key.
            default:
        }
        return tinkerKey;
    }

    private static String getVmKey() {
        if (!TextUtils.isEmpty(vmKey)) {
            return vmKey;
        }
        String apkArch = ApkArchUtil.getApkArch();
        switch (apkArch) {
            case "ALL":
                vmKey = "upgrade.vmPatchInfos_all";
                break;
            case "ARM32":
                vmKey = "upgrade.vmPatchInfos";
                break;
            case "ARM64":
                vmKey = "upgrade.vmPatchInfos_arm64";
                break;
            default:
        }
        return vmKey;
    }

    /**
     * Returns null when the key has no value, the map lacks this build's internalNo, or either
     * JSON layer yields null; parsing exceptions are logged and not rethrown.
     */
    @Nullable
    private static PatchUpgradeInfo readConfig(final String configKey) {
        final String tag = "Upgrade.CommonReadConfig";
        CommonLog.info(tag, "readConfigV2 start, key:" + configKey);
        String patchConfig = ConfigManager.getInstance().getConfiguration(configKey, "");

        if (!TextUtils.isEmpty(patchConfig)) {
            try {
                CommonLog.info(tag, "[readConfigV2, key=" + configKey + "] " + patchConfig);
                // The outer value is a JSON object of string to string, where each value is itself
                // the JSON text of a patch record.
                Type type = new TypeToken<Map<String, String>>() {
                }.getType();
                Map<String, String> patchMap = ((Gson) Foundation.instance().resourceSupplier().safeGson().get()).fromJson(patchConfig, type);
                if (null != patchMap) {
                    CommonLog.info(tag, "[readConfigV2, patchMap] 解析成功");
                    // internalNo is turned into a string so it can key the map.
                    String internalNo = "" + Foundation.instance().appTools().internalNo();
                    if (!patchMap.containsKey(internalNo)) {
                        CommonLog.info(tag, "[readPatchMap, internalNo = " + internalNo + "] null");
                        return null;
                    }
                    String patchInfoStr = patchMap.get(internalNo);
                    CommonLog.info(tag, "[readConfigV2, internalNo = " + internalNo + ", patchInfoStr:]" + patchInfoStr);

                    PatchUpgradeInfo patchInfo = ((Gson) Foundation.instance().resourceSupplier().safeGson().get()).fromJson(patchInfoStr, PatchUpgradeInfo.class);
                    if (null != patchInfo) {
                        CommonLog.info(tag, "[readPatchMap, internalNo = " + internalNo + ", patchInfoStr] 解析成功");
                        return patchInfo;
                    } else {
                        CommonLog.info(tag, "[readPatchMap, internalNo = " + internalNo + ", patchInfoStr] 解析错误");
                    }
                } else {
                    CommonLog.info(tag, "[readConfigV2, patchMap] 解析错误");
                }
            } catch (Exception e) {
                CommonLog.info(tag, "[readConfigV2] 解析Json异常 patchMapStr:" + patchConfig);
            }
        } else {
            CommonLog.info(tag, "[readConfigV2, key=" + configKey + "] null.");
        }
        return null;
    }

    @Nullable
    public static PatchUpgradeInfo readTinkerPatchInfo() {
        final String tag = "Upgrade.CommonReadConfig";
        CommonLog.info(tag, "readTinkerConfig start.");

        // Without a tinker entry nothing is returned, whatever the vm entry holds.
        PatchUpgradeInfo tinkerPatchInfo = readConfig(getTinkerKey());
        if (tinkerPatchInfo == null) {
            return null;
        }

        // A missing or unparsable vm entry does not block the tinker patch.
        PatchUpgradeInfo virtualModPatchInfo = readConfig(getVmKey());
        if (virtualModPatchInfo == null) {
            return tinkerPatchInfo;
        }
        // Tinker version 5 against vm version 7 yields null, while equal versions keep the tinker
        // info.
        if (tinkerPatchInfo.patchVersion < virtualModPatchInfo.patchVersion) {
            // tinker 补丁升级的版本号 低于 vm 补丁升级的版本号，拦截。
            CommonLog.info(tag, "readTinkerConfig 版本低于vm，拦截.");
            return null;
        }
        return tinkerPatchInfo;
    }
}
