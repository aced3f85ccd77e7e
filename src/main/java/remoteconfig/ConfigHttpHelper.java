/*
 * Builds QuickCall HTTP requests to the remote config service's AB test and experiment endpoints.
 * Both builders put app, build and version values into a JSON body and add device fields through
 * putDeviceInfo. They then choose an empty digest or a stored one, based on update flags and on
 * whether the AB/experiment manager has local data. The AB builder also adds provider extras and,
 * when the control center label is "true", architecture fields. The experiment builder adds
 * cfg_ver, force_update_keys and the configured headers. Retries are turned off on both calls.
 */
package remoteconfig;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import buildinfo.BuildInfo;
import remoteconfig2.RemoteConfigSwitches;
import log.Logger;

import com.google.gson.JsonArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

import upgrade.util2.ApkArchUtil;

import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.config.internal.ConfigInitializer;
import xmg.mobilebase.arch.config.internal.ConfigDelegate;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.foundation.ResourceSupplier;
import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.rom_utils.ProcessUtils;

/**
 * 拼装远程配置实验平台请求所需数据
 */
public class ConfigHttpHelper {

    public static QuickCall createAbTestCall(String businessId, Supplier<String> appNumber, long version, ConfigDelegate.ConfigContext configContext) {
        // Every AB test call first sets has_open_switch to true in the delegate store, before the
        // request is built.
        ConfigInitializer.getDelegateSupplier().putBoolean("has_open_switch", true);
        // The appNumber supplier is read once here, and its value is used for the whole request.
        return buildAbCall("/api/app/v2/abtest", businessId, appNumber.get(), version, configContext);
    }

    public static QuickCall createExperimentCall(Supplier<String> originAppKey, @Nullable List<String> forceUpdateKeys, long expVersion, boolean ignoreCfgVersion, long cfgVersion, ConfigDelegate.ConfigContext configContext) {
        return buildExperimentCall(originAppKey, forceUpdateKeys, expVersion, ignoreCfgVersion, cfgVersion, configContext);
    }

    /**
     * 构建实验版本的请求
     *
     * @param originAppKey     app_key
     * @param forceUpdateKeys  强制更新key列表
     * @param expVersion       exp_ver
     * @param ignoreCfgVersion 为 true 时不携带 cfg_ver
     * @param cfgVersion       cfg_ver
     * @param configContext    配置Context
     */
    public static QuickCall buildExperimentCall(Supplier<String> originAppKey,
                                                @Nullable List<String> forceUpdateKeys,
                                                long expVersion, boolean ignoreCfgVersion, long cfgVersion,
                                                ConfigDelegate.ConfigContext configContext) {
        ResourceSupplier resourceSupplier = Foundation.instance().resourceSupplier();
        // The experiment host depends on the environment, while the AB host is fetched without
        // that flag.
        boolean isProd = Foundation.instance().environment().isProd();
        String host = RemoteConfig.getProvider().getTexts().getExperimentHost(isProd);
        HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme("https")
                .host(host)
                .encodedPath("/api/app/v2/experiment");

        ResourceSupplier.JsonBodyBuilder jsonBodyBuilder = resourceSupplier.newJsonBuilder().put("app_key", originAppKey.get())
                .put("version", Foundation.instance().appTools().versionName())
                .put("exp_ver", expVersion)
                .put("support_encrypt", RemoteConfigSwitches.isExpValueEncrypt())
                .put("internal_no", BuildInfo.internalNo);
        // cfg_ver is left out when ignoreCfgVersion is true or the version is 0; for example
        // ignoreCfgVersion=false and cfgVersion=0 still leaves it out.
        if (!ignoreCfgVersion && cfgVersion != 0) {
            jsonBodyBuilder.put("cfg_ver", cfgVersion);
        }
        boolean expUpdateFlag = ConfigInitializer.getDelegateSupplier().getBoolean("ab_exp_update_flag", false);
        // 需要全量更新时不携带本地摘要
        boolean forceUpdate = expUpdateFlag || !configContext.getAbExpManager().hasLocalData();
        // The digest stays empty when an update flag is set or no local data exists; otherwise the
        // stored exp_ab_digest is read, with an empty default.
        String digest = "";
        if (forceUpdate) {
            jsonBodyBuilder.put("digest", digest);
        } else {
            digest = ConfigInitializer.getDelegateSupplier().get("exp_ab_digest", "");
            jsonBodyBuilder.put("digest", digest);
        }
        Logger.k("RemoteConfig.HttpHelper", "ABExpWorker newBuildCall. exp_ver: %s; digest: %s", expVersion, digest);
        // A null or empty key list leaves force_update_keys out of the body entirely.
        if (forceUpdateKeys != null && forceUpdateKeys.size() > 0) {
            JsonArray forceUpdateKeyArray = new JsonArray();

            for (String key : forceUpdateKeys) {
                forceUpdateKeyArray.add(key);
            }

            jsonBodyBuilder.put("force_update_keys", forceUpdateKeyArray);
        }
        putDeviceInfo(jsonBodyBuilder);

        // No retries are made, so a failed request is not repeated by this call.
        QuickCall.Builder builder = QuickCall.newBuilderWithDefaults(urlBuilder.toString())
                .setRetryEnabled(false)
                .setBody(jsonBodyBuilder.build());
        // Only entries with a non-null value become headers; the AB call built below adds none of
        // these headers.
        for (Map.Entry<String, String> entry : RemoteConfig.getInstance().getOptions().getHeaders().get().entrySet()) {
            if (entry.getValue() != null) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        return builder.build();
    }

    /**
     * businessId may be null and is put into the body as given.
     */
    private static QuickCall buildAbCall(String path, @Nullable String businessId, String appNumber, long abVersion, ConfigDelegate.ConfigContext configContext) {
        ResourceSupplier resourceSupplier = Foundation.instance().resourceSupplier();
        String host = RemoteConfig.getProvider().getTexts().getAbTestHost();

        HttpUrl url = new HttpUrl.Builder().scheme("https")
                .host(host)
                .encodedPath(path)
                .build();
        ResourceSupplier.JsonBodyBuilder jsonBodyBuilder = resourceSupplier.newJsonBuilder()
                .put("app_number", appNumber)
                .put("business_id", businessId)
                .put("ab_ver", abVersion)
                .put("internal_no", BuildInfo.internalNo);
        putDeviceInfo(jsonBodyBuilder);
        putExtraInfo(jsonBodyBuilder);
        boolean abUpdateFlag = ConfigInitializer.getDelegateSupplier().getBoolean("ab_update_flag", false);
        // typeInvalid is true whenever abUpdateFlag is, and is otherwise read from its own stored
        // flag.
        boolean typeInvalid = abUpdateFlag || ConfigInitializer.getDelegateSupplier().getBoolean("type_invalid", false);
        // 需要全量更新时不携带本地摘要
        boolean forceUpdate = abUpdateFlag || typeInvalid || !configContext.getAbExpManager().hasLocalData();
        String digest = "";
        if (forceUpdate) {
            jsonBodyBuilder.put("digest", digest);
        } else {
            digest = ConfigInitializer.getDelegateSupplier().get("ab_digest", "");
            jsonBodyBuilder.put("digest", digest);
        }
        // The constant is compared against the label, so a null label just counts as not "true".
        if ("true".equals(ControlCenterHolder.getControlCenter().getLabel())) {
            jsonBodyBuilder.put("apk_arch", ApkArchUtil.getApkArch());
            // The runtime architecture comes from whether the process is 64-bit, not from the
            // APK's.
            jsonBodyBuilder.put("runtime_arch", ProcessUtils.is64Bit() ? "ARM64" : "ARM32");
        }

        Logger.k("RemoteConfig.HttpHelper", "ABWorker newBuildCall. path: %s; app_number: %s, business_id: %s, ab_ver: %s, digest: %s", path, appNumber, businessId, abVersion, digest);

        return QuickCall.newBuilderWithDefaults(url.toString())
                .setRetryEnabled(false)
                .setBody(jsonBodyBuilder.build())
                .build();
    }

    /**
     * Times LorviDorUtils.getRomInfo and reports that duration before adding the fields. A null
     * map adds nothing, and null entries are skipped.
     */
    private static void putDeviceInfo(ResourceSupplier.JsonBodyBuilder builder) {
        // The time spent fetching the ROM info is measured with wall-clock time and reported under
        // the get_device_info_cost_time tag.
        long startTime = System.currentTimeMillis();
        Map<String, String> deviceInfo = LorviDorUtils.getRomInfo();
        long costTime = System.currentTimeMillis() - startTime;
        Map<String, String> tagsMap = new HashMap<>();
        Map<String, Long> valuesMap = new HashMap<>();
        tagsMap.put("type", "get_device_info_cost_time");
        valuesMap.put("costTime", costTime);
        RemoteConfig.getProvider().reportEvents(10465L, tagsMap, null, valuesMap);
        Logger.i("RemoteConfig.HttpHelper", "getDeviceConfigMap cost time: " + costTime + ", setDeviceConfigInfo device infos" + deviceInfo);

        if (deviceInfo != null) {
            for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
                if (entry != null) {
                    builder.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Returns early on a null or empty extras map; entries with a null or empty key are skipped,
     * and values are put as they are.
     */
    private static void putExtraInfo(ResourceSupplier.JsonBodyBuilder builder) {
        Map<String, ?> map = RemoteConfig.getProvider().getExtras();
        if (map == null || map.isEmpty()) {
            return;
        }

        Logger.i("RemoteConfig.HttpHelper", "setExtraInfo mapInfo: " + map);

        for (Map.Entry<String, ?> entry : map.entrySet()) {
            String key = entry.getKey();
            if (!TextUtils.isEmpty(key)) {
                builder.put(key, entry.getValue());
            }
        }
    }
}
