package com.melvetor.bg.mbasic.secure;

import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.melvetor.bg.mbasic.domain.DomainApi;
import com.melvetor.bg.mbasic.domain.DomainType;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;
import com.google.auto.service.AutoService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import identifier2.OaidHelper;

import log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import app.config6.AppContext;

import securesdk.SecureLog;
import securesdk.SecureStorage;

import app.debug.KvStore;

import app.thread.ThreadUtil2;

import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;
import xmg.mobilebase.secure.ConfigManager;
import xmg.mobilebase.secure.SecureGlobals;
import xmg.mobilebase.secure.SecureNative;

/**
 * Registered as the SecureApi implementation. init must run before requestExtra and requestExtra8,
 * since they read provider without checking it.
 */
@AutoService(SecureApi.class)
public class SecureApiImpl implements SecureApi {
    private final String TAG = "SecureApiImpl";
    private static final String EXTRA1_PATH = "/api/phantom/gbdbpdv/extra";
    private static final String EXTRA2_PATH = "/api/phantom/gbdbpdv/extra";
    private static final String SIG_PATH = "/api/phantom/fbdbpuedv/iurdxkfyb";
    /**
     * Once set, refreshPddId never tries the type-5 report again on this instance. This holds even
     * when the first attempt skipped it because ext_data was missing or type_5_config was not 1.
     */
    private volatile boolean isRequestExtra = false;
    /**
     * Every report path sends the current value and then clears it, so only the first report from
     * this instance carries "true".
     */
    boolean processIdFirstUpdate = true;
    private DeviceInfoProvider provider;


    /**
     * Runs after a pid arrives. The base extra report goes out every time; the type-5 report goes
     * out at most once.
     */
    @WorkerThread
    private void requestExtra(String pid, @NonNull JSONObject response) {
        // Goes first, so it takes the "true" first-update flag and requestExtra5 then sends
        // "false".
        requestExtra1(pid);
        if (!isRequestExtra) {
            isRequestExtra = true;
            requestExtra5(pid, response);
        }
    }

    @WorkerThread
    private void requestExtra1(String pid) {
        // commonParams is merged last. A key shared with uid, pddid, app_name or extraParams takes
        // the value from commonParams.
        Map<String, String> data = new HashMap<>();
        data.put("process_id_first_update", processIdFirstUpdate + "");
        processIdFirstUpdate = false;
        data.put("uid", provider.getUid());
        data.put("pddid", pid);
        data.put("app_name", provider.getName());

        // getExtraParams is not marked @NonNull, but putAll needs a non-null map here.
        Map<String, String> extraParams = provider.getExtraParams();
        data.putAll(extraParams);
        Map<String, String> commonParams = provider.getCommonParams();
        data.putAll(commonParams);

        // Only the encrypted blob is posted; the plain fields never leave this map.
        String encryptInfo = SecureNative.getExtraInfo(AppContext.getContext(), data);
        Map<String, String> params = new HashMap<>();
        params.put("encryptInfo", encryptInfo);

        // The response is ignored. An IOException is only logged and the report is not retried.
        try {
            QuickCall.newBuilder("https://" + ModuleApi.get(DomainApi.class).getDomain(DomainType.API) + EXTRA1_PATH)
                    .setJsonMapBody(params)
                    .build().execute(String.class);
        } catch (IOException e) {
            Logger.error(TAG, "get extra failed", e);
        }
    }

    @WorkerThread
    private void requestExtra5(String pid, @NonNull JSONObject response) {
        // optInt returns 0 for a missing key, so an absent type_5_config also skips the report.
        JSONObject extData = response.optJSONObject("ext_data");
        if (extData == null) {
            return;
        }
        int type5Config = extData.optInt("type_5_config");
        if (type5Config != 1) {
            return;
        }
        Map<String, String> data = new HashMap<>();
        data.put("process_id_first_update", processIdFirstUpdate + "");
        processIdFirstUpdate = false;
        data.put("uid", provider.getUid());
        data.put("pddid", pid);
        data.put("app_name", provider.getName());
        // Unlike requestExtra1, this payload carries data_type 5 and no extraParams.
        data.put("data_type", "5");
        Map<String, String> commonParams = provider.getCommonParams();
        data.putAll(commonParams);

        String encryptInfo = SecureNative.getExtraInfo(AppContext.getContext(), data);
        Map<String, String> params = new HashMap<>();
        params.put("encryptInfo", encryptInfo);

        try {
            QuickCall.newBuilder("https://" + ModuleApi.get(DomainApi.class).getDomain(DomainType.API) + EXTRA2_PATH)
                    .setJsonMapBody(params)
                    .build().execute(String.class);
        } catch (IOException e) {
            Logger.error(TAG, "get extra failed", e);
        }
    }

    @Override
    public String getAntiContent(long timestamp) {
        // Catching Throwable also covers errors raised by the native layer. On any failure callers
        // get an empty string, not an exception.
        try {
            return SecureNative.getDeviceInfo(AppContext.getContext(), timestamp);
        } catch (Throwable t) {
            Logger.error("SecureApiImpl", "getAntiContent Failed", t);
            return "";
        }
    }

    @Override
    public void init(DeviceInfoProvider provider) {
        this.provider = provider;
        SecureGlobals.init(AppContext.getContext(), provider.getEnvType());
        // SDK config state is persisted in the "sdk_" MMKV store. Each callback asks
        // KvStoreProvider.sdk() again, which builds a new store object on every call.
        ConfigManager.registerStatCallback(new SecureStorage.Callback() {
            @Override
            public void putString(@NonNull String key, String value) {
                KvStore kvStore = ModuleApi.get(KvStoreProvider.class).sdk();
                kvStore.putString(key, value);
            }

            @Override
            public String getString(@NonNull String key, @Nullable String defValue) {
                KvStore kvStore = ModuleApi.get(KvStoreProvider.class).sdk();
                return kvStore.getString(key, defValue);
            }

            @Override
            public void remove(@NonNull String key) {
                KvStore kvStore = ModuleApi.get(KvStoreProvider.class).sdk();
                kvStore.remove(key);
            }
        });
        // Forwards SDK log levels one to one to Logger, passing varargs through unchanged.
        ConfigManager.registerLogCallback(new SecureLog.Callback() {

            @Override
            public void d(@NonNull String tag, @NonNull String message) {
                Logger.debug(tag, message);
            }

            @Override
            public void d(@NonNull String tag, @NonNull String message, Object... param) {
                Logger.debug(tag, message, param);
            }

            @Override
            public void info(@NonNull String tag, @NonNull String message) {
                Logger.info(tag, message);
            }

            @Override
            public void warn(@NonNull String tag, @NonNull String message) {
                Logger.warn(tag, message);
            }

            @Override
            public void e(@NonNull String tag, @NonNull String message, Object... param) {
                Logger.error(tag, message, param);
            }

            @Override
            public void i(@NonNull String tag, @NonNull String message, Object... param) {
                Logger.info(tag, message, param);
            }

            @Override
            public void v(@NonNull String tag, @NonNull String message, Object... param) {
                Logger.verbose(tag, message, param);
            }

            @Override
            public void w(@NonNull String tag, @NonNull String message, Object... param) {
                Logger.warn(tag, message, param);
            }
        });
    }

    @MainThread
    @Override
    public void refreshPddId(String scene, PddIdCallback callback) {
        Logger.info(TAG, "refreshPddId start");
        // Without init this fails at once on the calling thread and makes no network call.
        if (provider == null) {
            Logger.info(TAG, "refreshPddId provider is null");
            callback.onError("provider is null");
            return;
        }
        // The OAID lookup, native encryption and HTTP all run here. Every callback from inside is
        // posted back to the main thread.
        ThreadUtil2.runOnWorkerThread(() -> {
            Logger.info(TAG, "refreshPddId thread start");
            Map<String, String> data = new HashMap<>();
            data.put("name", provider.getName());
            data.put("info", "bv");
            data.put("platform", "android");
            HashMap<String, String> params = new HashMap<>();
            params.put("scene", scene);
            params.put("app_version", provider.getVersionName());
            params.put("uid", provider.getUid());
            params.put("pddid", provider.getBgIdLegacy());
            params.put("uuid", provider.getUuid());
            Map<String, String> commonParams = provider.getCommonParams();
            params.putAll(commonParams);
            Logger.info(TAG, "refreshPddId getOAIDSync");
            // This lookup is synchronous, which is one reason the work stays off the main thread.
            String oaid = OaidHelper.getOaid();
            params.put("oaid", oaid);
            Logger.info(TAG, "refreshPddId SecureNative.generate");
            String encryptInfo = SecureNative.getSecureInfo(AppContext.getContext(), params);
            data.put("encryptInfo", encryptInfo);
            try {
                Logger.info(TAG, "refreshPddId before quickCall");
                QuickHttpResult<String> result = QuickCall.newBuilder("https://" + ModuleApi.get(DomainApi.class).getDomain(DomainType.API) + SIG_PATH)
                        .setJsonMapBody(data)
                        .build().execute(String.class);
                Logger.info(TAG, "refreshPddId after quickCall");

                // A failed status and an empty body both report "no response body".
                if (result.isSuccessful() && !TextUtils.isEmpty(result.getBody())) {
                    try {
                        JSONObject response = new JSONObject(result.getBody());
                        String pid = response.optString("pid");
                        // optString gives "" for a missing key and "null" for a JSON null. Both
                        // count as no pid.
                        if (!TextUtils.isEmpty(pid) && !"null".equals(pid)) {
                            // Success is posted before the extra reports, so the caller does not
                            // wait on them. The reports then run on this worker thread.
                            ThreadUtil2.runOnMainThread(() -> callback.onSuccess(pid));
                            requestExtra(pid, response);
                        } else {
                            ThreadUtil2.runOnMainThread(() -> callback.onError("response body no pddid"));
                        }
                    } catch (JSONException e) {
                        Logger.error(TAG, "parse get pddid response failed " + result.getBody(), e);
                        ThreadUtil2.runOnMainThread(() -> callback.onError("parse get pddid response failed " + result.getBody()));
                    }
                } else {
                    ThreadUtil2.runOnMainThread(() -> callback.onError("no response body"));
                }
            } catch (IOException e) {
                Logger.error(TAG, "get pddid network failed ", e);
                ThreadUtil2.runOnMainThread(() -> callback.onError("get pddid network failed"));
            }
        });
    }

    @MainThread
    @Override
    public void requestExtra() {
        // Independent of isRequestExtra. It uses the legacy id, data_type 5 and extraParams, and
        // posts to EXTRA1_PATH.
        ThreadUtil2.runOnWorkerThread(() -> {
            Map<String, String> data = new HashMap<>();
            data.put("process_id_first_update", processIdFirstUpdate + "");
            processIdFirstUpdate = false;
            data.put("uid", provider.getUid());
            data.put("pddid", provider.getBgIdLegacy());
            data.put("app_name", provider.getName());
            data.put("data_type", "5");
            Map<String, String> extraParams = provider.getExtraParams();
            data.putAll(extraParams);
            Map<String, String> commonParams = provider.getCommonParams();
            data.putAll(commonParams);

            String encryptInfo = SecureNative.getExtraInfo(AppContext.getContext(), data);
            Map<String, String> params = new HashMap<>();
            params.put("encryptInfo", encryptInfo);

            try {
                QuickCall.newBuilder("https://" + ModuleApi.get(DomainApi.class).getDomain(DomainType.API) + EXTRA1_PATH)
                        .setJsonMapBody(params)
                        .build().execute(String.class);
            } catch (IOException e) {
                Logger.error(TAG, "requestExtra failed", e);
            }
        });
    }

    @MainThread
    @Override
    public void requestExtra8(String sensorInfo) {
        // sensorInfo is sent as given under sensor_info_list, with version "2" and data_type "8".
        ThreadUtil2.runOnWorkerThread(() -> {
            Map<String, String> data = new HashMap<>();
            data.put("process_id_first_update", processIdFirstUpdate + "");
            processIdFirstUpdate = false;
            data.put("uid", provider.getUid());
            data.put("pddid", provider.getBgIdLegacy());
            data.put("app_name", provider.getName());
            data.put("platform", "android");
            data.put("version", "2");
            data.put("data_type", "8");
            data.put("sensor_info_list", sensorInfo);
            Map<String, String> commonParams = provider.getCommonParams();
            data.putAll(commonParams);

            String encryptInfo = SecureNative.getExtraInfo(AppContext.getContext(), data);
            Map<String, String> params = new HashMap<>();
            params.put("encryptInfo", encryptInfo);

            try {
                QuickCall.newBuilder("https://" + ModuleApi.get(DomainApi.class).getDomain(DomainType.API) + EXTRA1_PATH)
                        .setJsonMapBody(params)
                        .build().execute(String.class);
            } catch (IOException e) {
                Logger.error(TAG, "requestExtra8 failed", e);
            }
        });
    }
}
