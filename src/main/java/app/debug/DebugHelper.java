/*
 * Holds the app's debug settings: the active backend environment (production, test or preview) and
 * switches for logcat, log level, SSL pinning, long link, location return and a feature header,
 * all saved in a key-value store. init must run first, because it creates the store every getter
 * and setter reads and loads the saved environment into a static field. setEnvType saves a new
 * environment, clears two cached entries in other stores when the value changes, and schedules an
 * app restart. recoverProdEnv can reset the environment to production when remote config does not
 * mark the user as a tester.
 */
package app.debug;

import android.content.Context;
import android.text.TextUtils;

import com.melvetor.bg.base.util.AppNameUtil;
import com.melvetor.bg.base.util.StringUtil;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;

import app.channel.TmsChannel;
import app.config6.AppContext;
import app.thread.ThreadUtil2;
import app.toast.ToastUtil;
import xmg.mobilebase.arch.config.RemoteConfig;

public class DebugHelper {

    private static final String TAG = "TMS.DebugHelper";

    /**
     * These form the range 0 to 2 that setEnvType checks, using ENV_PROD and ENV_PREVIEW as its
     * bounds.
     */
    private static final int ENV_PROD = 0;  // 正式环境 (默认)
    public static final int ENV_TEST = 1;  // 测试环境
    public static final int ENV_PREVIEW = 2;  // 预发布环境


    /**
     * Getters read this in-memory copy, not the store, so it only changes through init, setEnvType
     * or recoverProdEnv.
     */
    private static int envType = ENV_PROD;
    /**
     * Null until init runs; every setting accessor dereferences it.
     */
    private static KvStore kvStore;
    private static String pkgType;

    private static final String KEY_ENV_TYPE = "ENV_TYPE";
    private static final String KEY_FEATURE_HEADER_VALUE = "FEATURE_HEADER_VALUE";
    private static final String KEY_LOCATION_API_RETURN_SWITCH = "LOCATION_API_RETURN_SWITCH";
    private static final String KEY_ENABLE_SSL_PIN = "KEY_ENABLE_SSL_PIN";
    private static final String KEY_PKG_TYPE = "PKG_TYPE";
    private static final String KEY_LONG_LINK_SWITCH = "LONG_LINK_SWITCH";
    private static final String KEY_LOG_LEVEL = "LOG_LEVEL";
    private static final String KEY_LOGCAT_ENABLED = "LOGCAT_ENABLED";


    public static void init(Context ctx) {
        kvStore = new SharedPrefKvStore(ctx);
        // A stored 5, for example, is set to ENV_PROD in memory below, but the store keeps 5 until
        // something writes the key again.
        envType = kvStore.getInt(KEY_ENV_TYPE, ENV_PROD);
        Log.debug(TAG, "init sEnvType=" + envType);
        // 未知的环境类型回落到正式环境
        if (envType != ENV_TEST && envType != ENV_PREVIEW) {
            envType = ENV_PROD;
        }
    }

    public synchronized static void setEnvType(int type) {
        // For example, -1 or 3 returns here with no toast and no restart.
        if (type > ENV_PREVIEW || type < ENV_PROD) {
            return;
        }
        // 切换环境时清除相关缓存
        if (type != envType) {
            // The clearing only happens when the type changes; the same type is still saved,
            // toasted and restarted.
            KvStoreProvider kvStoreApi = ModuleApi.get(KvStoreProvider.class);
            if (kvStoreApi != null) {
                KvStore flutterSP = kvStoreApi.custom(new TmsChannel("tms_flutter"));
                if (flutterSP != null) {
                    flutterSP.remove("keyMockSwitch");
                }
                KvStore tmsCommonSP = kvStoreApi.custom(new TmsChannel("tms_common"));
                if (tmsCommonSP != null) {
                    tmsCommonSP.remove("userPersistKey");
                }
            }
        }

        envType = type;
        kvStore.putInt(KEY_ENV_TYPE, envType);
        Log.debug(TAG, "changeEnvType sEnvType=" + envType);
        ToastUtil.showToastRes(2131820872);
        // The restart runs 500 ms later on ThreadUtil2, after this method has returned.
        ThreadUtil2.postDelayed(DebugHelper::restartApp, 500L);
    }

    /**
     * Computed once and then cached. After setEnvType it keeps its old value until recoverProdEnv
     * recomputes it.
     */
    private static Boolean isTester;

    public static boolean isAppTester(){
        if(isTester == null){
            isTester = isTestEnvType() || ModuleApi.get(RemoteConfigApi.class).isFlowControl("debug.app_tester", false);
        }
        return isTester;
    }

    // 非测试人员且远程配置已缓存时，恢复为正式环境
    public static void recoverProdEnv() {
        if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("debug.prod_env_recover", true)) {
            boolean isTester = ModuleApi.get(RemoteConfigApi.class).isFlowControl("debug.app_tester", false);
            if (!isTester && envType != ENV_PROD) {
                // A cache time of 0 leaves the environment unchanged. Unlike setEnvType, this
                // reset saves the value without clearing caches or restarting.
                if (RemoteConfig.getInstance().getCacheTime() != 0) {
                    envType = ENV_PROD;
                    kvStore.putInt(KEY_ENV_TYPE, envType);
                }
            }
        }
        // Recomputed after a possible reset, so the test-environment part matches the current
        // envType.
        isTester = isTestEnvType() || ModuleApi.get(RemoteConfigApi.class).isFlowControl("debug.app_tester", false);
    }

    private static void restartApp() {
        AppNameUtil.restart(AppContext.getContext());
        ToastUtil.showToastRes(2131820830);
    }

    public static boolean isTestEnvType() {
        return envType == ENV_TEST;
    }

    public static int getEnvType() {
        return envType;
    }

    public static int getEnvFlag() {
        // Preview and production both give 0.
        return isTestEnvType() ? 1 : 0;
    }

    public static boolean isPreReleaseEnv() {
        return envType == ENV_PREVIEW;
    }

    public static boolean isLogcatEnabled() {
        // The test environment forces logcat on, whatever value is stored.
        return isTestEnvType() ? true : kvStore.getBoolean(KEY_LOGCAT_ENABLED, false);
    }

    public static void setLogcatEnabled(boolean enable) {
        kvStore.putBoolean(KEY_LOGCAT_ENABLED, enable);
    }

    public static void setFeatureHeaderValue(String value) {
        // TextUtils.equals treats null and "" as different, so passing null still writes.
        if (TextUtils.equals(value, kvStore.getString(KEY_FEATURE_HEADER_VALUE, ""))){
            return;
        }
        kvStore.putString(KEY_FEATURE_HEADER_VALUE, value);
    }

    public static String getFeatureHeaderValue() {
        return kvStore.getString(KEY_FEATURE_HEADER_VALUE, "");
    }

    public static boolean isLocationApiReturnEnabled() {
        return kvStore.getBoolean(KEY_LOCATION_API_RETURN_SWITCH, false);
    }

    public static void setLocationApiReturn(boolean isReturn) {
        kvStore.putBoolean(KEY_LOCATION_API_RETURN_SWITCH, isReturn);
    }

    public static boolean isSslPinEnabled() {
        // Outside the test environment this is always true. Inside it, pinning is on unless it was
        // turned off explicitly.
        return !isTestEnvType() || kvStore.getBoolean(KEY_ENABLE_SSL_PIN, true);
    }

    public static void setSslPinEnabled(boolean enabled) {
        kvStore.putBoolean(KEY_ENABLE_SSL_PIN, enabled);
    }

    public static boolean isPkgTypeChanged() {
        // For example, a stored "abc" is overwritten with "kuaj" and the method returns true; the
        // next call returns false. An empty first read returns false.
        pkgType = kvStore.getString(KEY_PKG_TYPE, "");
        if (!"kuaj".equals(pkgType)) {
            kvStore.putString(KEY_PKG_TYPE, "kuaj");
        }
        Log.info(TAG, "checkPkgTypeChanged lastPkgType=" + pkgType);
        return StringUtil.isNotEmpty(pkgType) && !"kuaj".equals(pkgType);
    }

    public static boolean isLongLinkEnabled() {
        return kvStore.getBoolean(KEY_LONG_LINK_SWITCH, true);
    }

    public static void setLongLinkSwitch(boolean isEnable) {
        kvStore.putBoolean(KEY_LONG_LINK_SWITCH, isEnable);
    }

    public static int getLogLevel() {
        // The test environment forces level 0; otherwise the stored value is used, defaulting to
        // 2.
        return isTestEnvType() ? 0 : kvStore.getInt(KEY_LOG_LEVEL, 2);
    }

    public static void setLogLevel(int logLevel) {
        // Only 0 to 6 are saved; any other value is ignored silently.
        if (logLevel > 6 || logLevel < 0) {
            return;
        }
        kvStore.putInt(KEY_LOG_LEVEL, logLevel);
    }


}
