/*
 * Builds and sends the app upgrade check request. fetchUpgradeInfo forms the /api/app/v1/upgrade
 * URL from the upgrade host. buildParams assembles a JSON body from the manual flag,
 * experiment-gated internal number fields, custom dimensions and the device ABI list, and execute
 * posts it asynchronously. One lazily created instance is shared by all callers.
 */
package app.upgrade;

import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

import app.exp.ExpConfigManager;
import log.Logger;
import xmg.mobilebase.common_upgrade.app_upgrade.bean.AppUpgradeInfo;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.foundation.ResourceSupplier;
import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.common_upgrade.UpgradeHostProvider;

public class AppUpgradeHttpClient {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile AppUpgradeHttpClient instance;

    public static AppUpgradeHttpClient getInstance() {
        if (instance == null) {
            synchronized (AppUpgradeHttpClient.class) {
                if (instance == null) {
                    instance = new AppUpgradeHttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * Sends the body with a manual option of 1 or 0 and a retry count of 1; with a null callback
     * the request is queued and its result discarded, otherwise the callback receives it.
     */
    private <T> void execute(HttpUrl.Builder builder, ResourceSupplier.JsonBodyBuilder bodyBuilder, boolean isManualCheckUpgrade, QuickCall.ResponseCallback<T> callback) {
        QuickCall req = QuickCall.newBuilderWithDefaults(builder.build().toString())
                .putOption("manual", isManualCheckUpgrade ? "1" : "0")
                .setBody(bodyBuilder.build())
                .setRetryCnt(1)
                .build();
        Logger.printf("AppUpgradeHttpClient", "getAppUpgradeInfo request: %s", bodyBuilder.toString());
        if (callback != null) {
            req.enqueue(callback);
        } else {
            req.enqueueIgnoringResult();
        }
    }

    public ResourceSupplier.JsonBodyBuilder buildParams(boolean isManualCheckUpgrade, Map<String, Object> customDims, long lastReqInternalNo) {
        ResourceSupplier.JsonBodyBuilder json = Foundation.instance().resourceSupplier().newJsonBuilder();
        json.put("manual", isManualCheckUpgrade ? "1" : "0") ;
        // 增加上一次检查更新请求的 internal_no
        boolean addLastReqInternalNoABTest = ExpConfigManager.getExpProvider().isFlowControl("ab_upgrade_add_last_req_internal_no_53020", true);
        // When this experiment is off, last_req_internal_no is never sent.
        if (addLastReqInternalNoABTest) {
            long curInternalNo = Foundation.instance().appTools().internalNo();
            Logger.i("AppUpgradeHttpClient", "curInternalNo:" + curInternalNo + "&lastReqInternalNo:" + lastReqInternalNo);
            boolean cancelLastInternalNoABTest = ExpConfigManager.getExpProvider().isFlowControl("ab_upgrade_cancel_last_interal_no_5580", true);
            // Under the second experiment the value is always sent; otherwise the code sends it
            // only when the current internal number is not greater than it, e.g. current 7 with
            // last 9 or last 7 sends it, while current 9 with last 7 omits it.
            if (cancelLastInternalNoABTest) {
                // 总是带上自请求的上一次的 internal_no
                json.put("last_req_internal_no", lastReqInternalNo);
            } else {
                // 只有当lastReqInternalNo <= curInternalNo的情况下，才带上 lastReqInternalNo 参数
                if (curInternalNo > lastReqInternalNo) {
                    // nothing
                } else {
                    json.put("last_req_internal_no", lastReqInternalNo);
                }
            }
        }
        // Null or empty customDims adds nothing; otherwise they go either as one nested
        // custom_dims object or flattened as top-level keys, where a key equal to an earlier field
        // such as manual is put again.
        if (customDims != null && !customDims.isEmpty()) {
            boolean args = ExpConfigManager.getExpProvider().isFlowControl("app_upgrade_custom_params_use_json_6050", false);
            if (args) {
                json.put("custom_dims", customDims);
            } else {
                for (Map.Entry<String, Object> entry : customDims.entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
            }
        }
        List<String> archList = new ArrayList<>();
        Collections.addAll(archList, Build.SUPPORTED_ABIS);
        // Falls back to the older CPU_ABI and CPU_ABI2 fields when SUPPORTED_ABIS yields no
        // entries.
        if (archList.size() == 0) {
            archList.add(Build.CPU_ABI);
            archList.add(Build.CPU_ABI2);
        }
        json.put("arch_list", archList);
        return json;
    }

    private AppUpgradeHttpClient() {

    }

    public void fetchUpgradeInfo(boolean isManualCheckUpgrade, Map<String, Object> customDims, QuickCall.ResponseCallback<AppUpgradeInfo> callback, long lastReqInternalNo) {
        String url = UpgradeHostProvider.getHost() + "/api/app/v1/upgrade";
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        ResourceSupplier.JsonBodyBuilder json = buildParams(isManualCheckUpgrade, customDims, lastReqInternalNo);
        execute(urlBuilder, json, isManualCheckUpgrade, callback);
    }

}
