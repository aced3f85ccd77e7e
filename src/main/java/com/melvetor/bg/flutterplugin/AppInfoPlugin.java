/*
 * Bridges a Flutter method channel to native Android services. register creates the channel, makes
 * a new plugin its handler, and keeps that plugin in a static soft reference so static entry
 * points (onAppPause, onAppResume, getAllPageCanUpdateApk) can reach it. onMethodCall switches on
 * the method name and answers through the Result, usually at once, handing work to device
 * utilities, module APIs and the host's AppInfoListener. The inForeground flag and checkTaskFuture
 * link moveBackDesktop to the pause and resume callbacks: after the task is moved back, a delayed
 * check sends the device home if no pause or resume arrived first. The plugin also calls into Dart
 * when server time syncs and when asked which pages may update.
 */
package com.melvetor.bg.flutterplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.activity.ActivityStarter;
import app.auth.KnockAuth;
import app.channel.TmsChannel;
import app.config6.AppContext;
import cookie.CookieStoreHelper;
import app.debug.DebugHelper;
import app.scan3.ScanUploadManager;
import app.debug.KvStore;
import app.trace.LaunchTimeRecorder;
import analytics.report.AppEventReporter;
import locale.LanguageUtil;
import navigation.RouteRequest;
import servertime.ServerTimeSync;
import sensor.SensorDataCollector;
import watermark.WaterMarkHelper;
import app.convert.BoolIntParser;

import com.melvetor.bg.activity.KeepAliveCheckActivity;
import com.melvetor.bg.api.common.CommonApi;
import com.melvetor.bg.app.TmsApplicationLike;
import com.melvetor.bg.app.UpgradeCheckGate;
import com.melvetor.bg.app.domain.DomainRefresher;
import com.melvetor.bg.app.provider.BaseProvider;
import com.melvetor.bg.base.util.AppInfo;
import com.melvetor.bg.base.util.AppNameUtil;
import com.melvetor.bg.base.util.AppStateMonitor;
import com.melvetor.bg.base.util.AudioUtil;
import com.melvetor.bg.base.util.DeviceUtil;
import com.melvetor.bg.base.util.NetStatusUtil;
import com.melvetor.bg.flutterplugin.network.FlutterNetWorkConnectivityMonitor;
import com.melvetor.bg.helper.BootReceiver;
import com.melvetor.bg.helper.camera.CameraUtil;
import com.melvetor.bg.helper.network.DomainDR;
import com.melvetor.bg.helper.network.DomainDRUtil;
import com.melvetor.bg.helper.network.DomainManager;
import com.melvetor.bg.helper.report.CmtvReportUtils;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.network.NetworkApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.report.ReportApi;
import com.melvetor.bg.mbasic.secure.PddIdCallback;
import com.melvetor.bg.mbasic.secure.SecureApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;
import com.melvetor.bg.mbasic.upgrade.AppUpgradeApi;
import com.melvetor.bg.push.PushTokenHelper;
import com.melvetor.bg.utils.MacAddressUtil;
import com.melvetor.bg.utils.MethodCallParser;
import com.melvetor.bg.utils.NotificationUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

/**
 * Serves incoming Dart calls and listens for server time syncs. Instances are built only through
 * register, because the constructor is private.
 */
public class AppInfoPlugin implements MethodChannel.MethodCallHandler, ServerTimeSync.TimeSyncListener {
    private static final String TAG = "FlutterAppInfoPlugin";
    /**
     * Channel name shared with the Dart side; a call on any other name never reaches this handler.
     */
    private static final String PLUGIN_NAME = "com.xunmeng.tms/flutter_get_app_info";

    /**
     * Host callbacks; may be null, and most branches that use it then answer a fixed fallback such
     * as false, "" or -1.
     */
    private AppInfoListener listener;
    /**
     * Supplies the current Activity on demand; several branches check both it and its activity for
     * null before use.
     */
    private ActivityStarter activityProvider;
    /**
     * Kept for calls from native to Dart (server time sync, update-path query); incoming calls
     * arrive through onMethodCall instead.
     */
    private MethodChannel channel;
    /**
     * True after onMainActivityResume and false after onMainActivityPause; the delayed back-check
     * task reads it to decide whether moving to the background failed.
     */
    private boolean inForeground = false;
    /**
     * Latest scheduled back-check; cancelled by pause, by resume and by any newer checkTaskBack
     * before a new one is scheduled.
     */
    ScheduledFuture checkTaskFuture;
    /**
     * Registers with the ServerTimeSync singleton so onServerTimeSynced can forward sync events to
     * Dart.
     */
    private AppInfoPlugin(ActivityStarter activityProvider, AppInfoListener listener, MethodChannel channel) {
        this.listener = listener;
        this.activityProvider = activityProvider;
        this.channel = channel;
        ServerTimeSync.getInstance().setListener(this);
    }

    /**
     * Schedules a delayed check that the task really went to the background. Both remote flags
     * default to true, so by default the check runs only on a custom PDA ROM; on any other device
     * it returns without scheduling.
     */
    private void checkTaskBack() {
        if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("check_task_back", true)) {
            if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("check_task_back_only_custom_rom", true)) {
                //非定制rom不检测
                if (!ModuleApi.get(CommonApi.class).isCustomPdaRom()) {
                    return;
                }
            }
            Log.info(TAG, "check task back");
            // Reads the field once into a local so the null check and the cancel act on the same
            // future.
            ScheduledFuture tempFuture = checkTaskFuture;
            if (tempFuture != null) {
                try {
                    tempFuture.cancel(true);
                } catch (Throwable throwable) {
                    Log.error(TAG, "checkTaskBack future cancel error:" + throwable.getMessage());
                }
            }
            // Delay comes from remote config with a default of 80, in whatever unit
            // scheduleDelayed uses.
            long delay = ModuleApi.get(RemoteConfigApi.class).getInt("common.check_task_back_delay", 80);
            // Replaces the field with the new future, so a later pause or resume cancels this
            // check and not the previous one.
            checkTaskFuture = ThreadPool.getInstance().scheduleDelayed(ThreadBiz.Home, "checkTaskBack", new Runnable() {
                @Override
                public void run() {
                    // Pause and resume both cancel this task, so it only reaches this branch if
                    // neither arrived within the delay while the flag was still true, meaning the
                    // move to the background did not take effect.
                    if (inForeground) {
                        Log.error(TAG, "check task back failed,try fix");
                        // Starts the home launcher as a new task, which pushes this app behind it.
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (activityProvider != null && activityProvider.getActivity() != null) {
                            try {
                                activityProvider.getActivity().startActivity(intent);
                            } catch (Throwable throwable) {
                                Log.errorWithThrowable(TAG, "back home error", throwable);
                            }
                        }
                        // Reported whether or not the home intent could be started, since the
                        // original move to the background already failed.
                        CmtvReportUtils.reportMoveTackBackFailed();
                    } else {
                        Log.error(TAG, "check task back success");
                    }
                }
            }, delay);

        }

    }

    /**
     * Points at the most recently registered plugin; a soft reference can be cleared, so every
     * static user checks get() for null and skips work or answers a default.
     */
    public static SoftReference<AppInfoPlugin> instance;

    /**
     * Does nothing when result is null. With no live plugin it answers true directly; otherwise
     * the answer comes from Dart through invokeGetAllPageCanUpdateApk.
     */
    public static void getAllPageCanUpdateApk(MethodChannel.Result result) {
        if (result != null) {
            if (instance != null && instance.get() != null) {
                instance.get().invokeGetAllPageCanUpdateApk(result);
            } else {
                result.success(true);
            }
        }
    }

    /**
     * Checks the user map, a non-empty userId, the store provider and the store in turn, answering
     * false at the first that is missing. It then saves three fields, starts an async id refresh,
     * notifies the network and remote-config modules, and answers true.
     */
    private void handleLoginSuccess(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Map<String, Object> userInfo = (Map<String, Object>) call.argument("loginUserInfo");
        Log.info(TAG, "handleLoginSuccess userInfo = %s", null == userInfo ? "" : new Gson().toJson(userInfo));
        if (userInfo == null) {
            result.success(false);
            return;
        }
        // parseString falls back to "" when the value is missing, so a map without userId fails
        // the empty check below.
        String userId = BoolIntParser.parseString(userInfo.get("userId"), "");
        if (TextUtils.isEmpty(userId)) {
            result.success(false);
            return;
        }
        KvStoreProvider kvStoreProvider = ModuleApi.get(KvStoreProvider.class);
        if (kvStoreProvider == null) {
            result.success(false);
            return;
        }
        // Same custom store that handleLogout clears and getPdaDeviceSn reads from.
        KvStore kv = kvStoreProvider.custom(new TmsChannel());
        if (kv == null) {
            result.success(false);
            return;
        }
        // These three keys are exactly the ones handleLogout removes.
        kv.putString("user_id", userId);
        kv.putString("mobile", BoolIntParser.parseString(userInfo.get("mobile"), ""));
        kv.putString("synonym", BoolIntParser.parseString(userInfo.get("synonym"), ""));
        //用户登录 去校验一下pddid
        PddIdCallback pddIdCallback = new PddIdCallback() {
            @Override
            public void onSuccess(String pddId) {
                Log.info(TAG, "refreshPddId success %s,", pddId);
                if (!TextUtils.isEmpty(pddId)) {
                    BaseProvider.saveBgId(pddId);
                    ModuleApi.get(NetworkApi.class).onDeviceInfoChanged(pddId);
                    PushTokenHelper.getInstance().checkDeviceInfoChanged(pddId);
                    ModuleApi.get(ReportApi.class).refreshXmgId();
                }
            }

            @Override
            public void onError(String msg) {
                Log.info(TAG, "refreshPddId failed %s,", msg);
            }
        };
        // Uses the same scene tag as handleLogout.
        ModuleApi.get(SecureApi.class).refreshPddId("4", pddIdCallback);
        // The second argument is "" here and both are "" on logout, so only the user id differs
        // between the two states.
        ModuleApi.get(NetworkApi.class).onAuthInfoChanged(userId, "");
        ModuleApi.get(RemoteConfigApi.class).onLoggingStateChanged(userId);
        // The answer is sent before the login event is reported, so reporting does not hold up the
        // Dart caller.
        result.success(true);
        AppEventReporter.reportLogin(BoolIntParser.parseString(userInfo.get("mobile"), ""));
    }

    /**
     * Reports logout first, even if the store is then unavailable and the call answers false. On
     * success it removes the saved user fields, refreshes the id, clears auth state and the
     * SUB_PASS_ID cookie, drops any cached knock login result, and answers true.
     */
    private void handleLogout(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        AppEventReporter.reportLogout();
        KvStoreProvider kvStoreProvider = ModuleApi.get(KvStoreProvider.class);
        if (kvStoreProvider == null) {
            result.success(false);
            return;
        }
        KvStore kv = kvStoreProvider.custom(new TmsChannel());
        if (kv == null) {
            result.success(false);
            return;
        }
        kv.remove("user_id");
        kv.remove("mobile");
        kv.remove("synonym");
        // Unlike the login callback, this one does not notify the push token helper.
        PddIdCallback pddIdCallback = new PddIdCallback() {
            @Override
            public void onSuccess(String pddId) {
                Log.info(TAG, "refreshPddId success %s,", pddId);
                if (!TextUtils.isEmpty(pddId)) {
                    BaseProvider.saveBgId(pddId);
                    ModuleApi.get(NetworkApi.class).onDeviceInfoChanged(pddId);
                    ModuleApi.get(ReportApi.class).refreshXmgId();
                }
            }

            @Override
            public void onError(String msg) {
                Log.info(TAG, "refreshPddId failed %s,", msg);
            }
        };
        ModuleApi.get(SecureApi.class).refreshPddId("4", pddIdCallback);
        // Empty values clear the auth info that handleLoginSuccess set.
        ModuleApi.get(NetworkApi.class).onAuthInfoChanged("", "");
        ModuleApi.get(RemoteConfigApi.class).onLoggingStateChanged("");
        // Any exception while parsing the base URL, reading the activity or touching the cookie
        // store is only logged, so logout still answers true.
        try {
            HttpUrl httpUrl = HttpUrl.parse(DomainManager.getInstance().getBaseUrl());
            List<Cookie> cookies = CookieStoreHelper.getInstance(activityProvider.getActivity()).getCookies(httpUrl);
            for (Cookie cookie : cookies) {
                if (cookie == null) {
                    continue;
                }
                // The name match ignores case; the loop stops at the first match, so at most one
                // cookie is removed.
                if ("SUB_PASS_ID".equalsIgnoreCase(cookie.name())) {
                    CookieStoreHelper.getInstance(activityProvider.getActivity()).removeCookie(httpUrl, cookie);
                    break;
                }
            }
        } catch (Exception e) {
            Log.errorWithThrowable(TAG, "clear Cookie", e);
        }
        // Clears the cached knock result so a login code from the ended session cannot be read by
        // getCachedKnockLoginCode.
        KnockAuth.clearLastResult();
        result.success(true);
    }
    /**
     * A pause means the task did leave the foreground, so any pending back-check is cancelled
     * before it could send the device home.
     */
    private void onMainActivityPause() {
        inForeground = false;
        if (checkTaskFuture != null) {
            Log.info(TAG, "onMainActivityPause cancel");
            try {
                checkTaskFuture.cancel(true);
            } catch (Throwable throwable) {
                Log.error(TAG, "pause future cancel error:" + throwable.getMessage());
            }
        }
    }
    /**
     * Coming back to the foreground within the delay also cancels the pending check, so it cannot
     * push a screen the user returned to.
     */
    private void onMainActivityResume() {
        inForeground = true;
        if (checkTaskFuture != null) {
            Log.info(TAG, "onMainActivityResume cancel");
            try {
                checkTaskFuture.cancel(true);
            } catch (Throwable throwable) {
                Log.error(TAG, "resume future cancel error:" + throwable.getMessage());
            }
        }
    }
    /**
     * Static hook for the host's lifecycle; does nothing when no plugin is alive.
     */
    public static void onAppPause() {
        if (instance != null && instance.get() != null) {
            instance.get().onMainActivityPause();
        }
    }

    public static void onAppResume() {
        if (instance != null && instance.get() != null) {
            instance.get().onMainActivityResume();
        }
    }
    /**
     * A null messenger returns at once without creating a plugin, so instance keeps its old value.
     * Otherwise the new plugin replaces instance and starts out marked as foreground; no check is
     * pending yet, so the resume call only sets the flag.
     */
    public static void register(ActivityStarter activityStarter, BinaryMessenger binaryMessenger, AppInfoListener listener) {
        if (binaryMessenger == null) {
            return;
        }
        MethodChannel methodChannel = new MethodChannel(binaryMessenger, PLUGIN_NAME);
        AppInfoPlugin plugin = new AppInfoPlugin(activityStarter, listener, methodChannel);
        instance = new SoftReference<>(plugin);
        methodChannel.setMethodCallHandler(plugin);
        plugin.onMainActivityResume();
    }

    /**
     * Reads a JSON string list from remote config and passes it as the argument of a Dart call;
     * Dart's reply goes straight to the given result. For example, a config value ["/a","/b"]
     * becomes a two-element list, while an empty or unparsable value sends null.
     */
    public void invokeGetAllPageCanUpdateApk(MethodChannel.Result result) {
        try {
            if (result != null) {
                String notUpdatePathJson = ModuleApi.get(RemoteConfigApi.class).get("common.not_update_path", "");
                Log.info(TAG, "config notUpdatePath " + notUpdatePathJson);
                List<String> notUpdatePath = null;
                if (!TextUtils.isEmpty(notUpdatePathJson)) {
                    try {
                        Gson notUpdatePathGson = new Gson();
                        notUpdatePath = notUpdatePathGson.fromJson(notUpdatePathJson, new TypeToken<List<String>>(){}.getType());
                    } catch (Throwable e) {
                        Log.errorWithThrowable(TAG, "notUpdatePathGson exception", e);
                    }
                }
                // This method never answers result itself; the Dart handler's reply, error or
                // not-implemented answer is passed on through it.
                channel.invokeMethod("getAllPageCanUpdateApk", notUpdatePath, result);
            }
        } catch (Throwable e) {
            Log.errorWithThrowable(TAG, "reallyGetAllPageCanUpdateApk exception", e);
        }

    }
    /**
     * Switches on the method name; unknown names are answered with success(null) rather than
     * notImplemented. getLocalIpAddress and getLoginCodeByKnock may answer later through a
     * callback or the listener.
     */
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String callMethod = call.method;
        switch (callMethod) {
            case "getAppVersionName":
                result.success(Foundation.instance().appTools().versionName());
                break;
            case "getAppVersionCode":
                if (listener != null) {
                    result.success(listener.getAppVersionCode());
                } else {
                    // -1 is the answer when no listener is set.
                    result.success(-1);
                }
                break;
            case "getAppSubtype":
                result.success(Foundation.instance().appTools().subtype());
                break;
            case "getChannel":
                result.success(Foundation.instance().appTools().channelV2().get());
                break;
            case "getSystemProp":
                // The call's whole argument is the property key; a missing argument becomes "".
                result.success(DeviceUtil.getSystemProperty(BoolIntParser.parseString(call.arguments, "")));
                break;
            // Expects a list of keys and answers a map from each key to its property value. Empty
            // or unparsable keys are skipped and repeated keys keep one entry, so ["a","","a"]
            // gives a map with only "a". A non-list argument gives an empty map.
            case "getSystemPropList":
                Object arguments = call.arguments;
                if (arguments instanceof List) {
                    List<Object> keys = (List<Object>) arguments;
                    Map<String, String> props = new HashMap<>();
                    for (Object o : keys) {
                        String key = BoolIntParser.parseString(o, "");
                        if (key == null || key.isEmpty()) {
                            continue;
                        }
                        String value = DeviceUtil.getSystemProperty(key);
                        props.put(key, value);
                    }
                    result.success(props);
                    break;
                }
                result.success(new HashMap<>());
                break;
            case "getDeviceId":
                result.success(DeviceUtil.getDeviceIdentifier());
                break;
            case "getOsVersion":
                result.success(DeviceUtil.getOsVersion());
                break;
            case "getMacAddress":
                result.success(MacAddressUtil.getMacAddress(activityProvider.getActivity()));
                break;
            case "getBrands":
                result.success(DeviceUtil.getBrand());
                break;
            case "getModel":
                result.success(DeviceUtil.getDeviceModel());
                break;
            case "getBuildDate":
                result.success(AppInfo.getBuildDate());
                break;
            case "getIncremental":
                result.success(DeviceUtil.getBuildIncremental());
                break;
            case "getRomVersion":
                result.success(DeviceUtil.getRomVersion());
                break;
            case "getPlatformVersion":
                result.success(DeviceUtil.getPlatformVersion());
                break;
            case "getSdkVersion":
                result.success(DeviceUtil.getSdkVersion());
                break;
            case "getPdaDeviceSn":
                // Prefers the serial from the MDM info and falls back to the stored pda_device_sn
                // only when that is empty.
                String pdaDeviceSn = TmsApplicationLike.sMdmInfo.sn;
                if (TextUtils.isEmpty(pdaDeviceSn)) {
                    KvStoreProvider kvStoreProvider = ModuleApi.get(KvStoreProvider.class);
                    KvStore kvStore = kvStoreProvider.custom(new TmsChannel());
                    pdaDeviceSn = kvStore.getString("pda_device_sn");
                }
                result.success(pdaDeviceSn);
                break;
            case "getInternalNo":
                result.success(AppInfo.getInternalNo());
                break;
            case "getLocalIpAddress":
                // The async monitor path needs both the Dart argument set to true and the remote
                // flag, which defaults to false; in that case the answer arrives later through the
                // success callback.
                if (Boolean.TRUE.equals(call.argument("monitorConnectivityGetIp")) && ModuleApi.get(RemoteConfigApi.class).isFlowControl("monitorConnectivityGetIpAddress",false)) {
                    FlutterNetWorkConnectivityMonitor.fetchIpAddress(activityProvider.getActivity(), result::success);
                } else {
                    result.success(NetStatusUtil.getLocalIpAddress(activityProvider.getActivity()));
                }
                break;
            case "getNetworkOperator":
                result.success(NetStatusUtil.getOperatorName(activityProvider.getActivity()));
                break;
            case "getGitRev":
                result.success(AppInfo.getGitRev());
                break;
            case "getGitBranch":
                result.success(AppInfo.getGitBranch());
                break;
            case "isDebugMode":
                result.success(DebugHelper.isTestEnvType());
                break;
            case "isPddg":
                result.success(DebugHelper.isSslPinEnabled());
                break;
            // The braces keep this api variable inside this case, so it does not clash with the
            // api declared in the unbraced hasAppUpgradeInfo case below.
            case "hasNewVersion": {
                AppUpgradeApi api = ModuleApi.get(AppUpgradeApi.class);
                // True only when the upgrade check is not disabled and upgrade info is present.
                result.success(!UpgradeCheckGate.isUpgradeCheckDisabled() && api.hasAppUpgradeInfo());
                break;
            }
            case "getPreRelease":
                // 预上线环境
                result.success(DebugHelper.isPreReleaseEnv());
                break;
            // Read-once: the cached URL is returned and then cleared, so a second call no longer
            // sees the same code.
            case "getCachedKnockLoginCode":
                result.success(KnockAuth.getLastResultUrl());
                KnockAuth.clearLastResult();
                break;
            case "clearCachedKnockLoginCode":
                KnockAuth.clearLastResult();
                result.success(true);
                break;
            case "downloadArInAdvance":
                // do nothing
                result.success(null);
                break;
            case "hasFrontCamera":
                // Answers whatever getCameraSupportInfo returns, despite the method's name.
                result.success(CameraUtil.getCameraSupportInfo());
                break;
            case "showWaterMark":
                Log.info(TAG, "METHOD_SHOW_WATER_MARK");
                // Needs a live activity and the remote flag show_water_mark_v2, which defaults to
                // false; both paths answer "", so Dart cannot tell whether a watermark was drawn.
                if (activityProvider != null && activityProvider.getActivity() != null && ModuleApi.get(RemoteConfigApi.class).isFlowControl("show_water_mark_v2", false)) {
                    ViewGroup viewGroup = activityProvider.getActivity().findViewById(android.R.id.content);
                    String water = call.argument("waterMarkText");
                    WaterMarkHelper.setWaterMark(viewGroup, water);
                    result.success("");
                } else {
                    Log.info(TAG, "METHOD_SHOW_WATER_MARK return");
                    result.success("");
                }
                break;
            case "openWifiSettingPage":
                // Any failure, including a null activity or no settings screen to handle the
                // intent, is caught and answered as false.
                try {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    activityProvider.getActivity().startActivity(intent);
                    result.success(true);
                } catch (Throwable e) {
                    result.success(false);
                }
                break;
            case "hasAppUpgradeInfo":
                // Same rule as hasNewVersion, but a missing upgrade module answers false here.
                AppUpgradeApi api = ModuleApi.get(AppUpgradeApi.class);
                if (api != null) {
                    result.success(!UpgradeCheckGate.isUpgradeCheckDisabled() && api.hasAppUpgradeInfo());
                } else {
                    result.success(false);
                }
                break;
            case "getSupportCpuApi":
                result.success(DeviceUtil.getSupportedAbis());
                break;
            case "getRebootInfo":
                Map<String, Object> rebootMap = new HashMap<>();
                // The reboot flag is sent together with the app launch time.
                rebootMap.put("isReboot", BootReceiver.consumeBootReceived());
                rebootMap.put("applicationStartupTime", AppContext.getLaunchTime());
                result.success(rebootMap);
                break;
            case "getNativeLaunchInfo":
                Map<String, Object> nativeLaunchMap = new HashMap<>();
                nativeLaunchMap.put("applicationStartupTime", AppContext.getLaunchTime());
                nativeLaunchMap.put("nativeLaunchEventMap", LaunchTimeRecorder.getLaunchTimings());
                result.success(nativeLaunchMap);
                break;
            // isFirst is read before being cleared, so if the flag starts true the first call
            // answers true and every later call answers false until something resets it.
            case "getStartupInfo":
                Map<String, Object> startupInfoMap = new HashMap<>();
                startupInfoMap.put("startupTime", AppContext.getLaunchTime());
                startupInfoMap.put("isFirst",TmsApplicationLike.isFirstGetStartupInfo);
                result.success(startupInfoMap);
                TmsApplicationLike.isFirstGetStartupInfo = false;
                break;
            case "callPhone":
                if (listener != null) {
                    // The number is trimmed before use; a missing JustPanel argument counts as
                    // false, and a null number answers false without calling the listener.
                    String phoneNumber = call.argument("phoneNumber");
                    Boolean justPanel = call.argument("JustPanel");
                    if (phoneNumber != null) {
                        result.success(listener.callPhone(phoneNumber.trim(), justPanel != null ? justPanel.booleanValue() : false));
                    } else {
                        result.success(false);
                    }
                } else {
                    result.success(false);
                }
                break;
            case "moveBackDesktop":
                //先将页面放到后台，然后监测页面是否有被正常放到后台，如果未正常进入后台，需要手动进入后台
                if (activityProvider == null || activityProvider.getActivity() == null) {
                    result.success(false);
                } else {
                    // Answers true as soon as the move is requested; the result of the later check
                    // is not reported to Dart.
                    result.success(true);
                    activityProvider.getActivity().moveTaskToBack(false);
                    checkTaskBack();
                }
                break;
            case "getAppName":
                if (listener != null) {
                    result.success(listener.getAppName());
                } else {
                    result.success("");
                }
                break;
            case "getPackageName":
                if (listener != null) {
                    result.success(listener.getPackageName());
                } else {
                    result.success("");
                }
                break;
            case "checkAppUpgrade":
                // A missing isManual counts as an automatic check. The reply only says whether the
                // listener was present, not what the check found.
                Boolean isManual = call.argument("isManual");
                if (listener != null) {
                    listener.checkAppUpgrade(isManual != null && isManual.booleanValue());
                    result.success(true);
                } else {
                    result.success(false);
                }
                break;
            case "getCookie":
                String cookieKey = call.argument("cookieKey");
                Map<String, Object> cookieParam = new HashMap<>();
                // Empty key or no activity answers the string "", while the other path answers a
                // map (empty when no cookie matches), so Dart must handle both types.
                if (cookieKey == null || cookieKey.length() <= 0 || activityProvider == null || activityProvider.getActivity() == null) {
                    result.success("");
                } else {
                    HttpUrl httpUrl = HttpUrl.parse(DomainManager.getInstance().getBaseUrl());
                    List<Cookie> cookies = CookieStoreHelper.getInstance(activityProvider.getActivity()).getCookies(httpUrl);
                    for (Cookie cookie : cookies) {
                        if (cookie == null) {
                            continue;
                        }
                        // The name match ignores case and stops at the first match. The expiration
                        // value is okhttp's expiresAt, in epoch milliseconds.
                        if (cookieKey.equalsIgnoreCase(cookie.name())) {
                            cookieParam.put("value", cookie.value());
                            cookieParam.put("expiration", cookie.expiresAt());
                            cookieParam.put("domain", cookie.domain());
                            Log.info(TAG, cookie.name() + "; domain=" + cookie.domain());
                            break;
                        }
                    }
                    result.success(cookieParam);
                }
                break;
            case "openApp":
                if (listener != null) {
                    String urlScheme = call.argument("urlScheme");
                    String appPkgName = call.argument("mapAppPkg");
                    result.success(listener.openApp(urlScheme, appPkgName));
                } else {
                    result.success(false);
                }
                break;
            case "openBrowserApp":
                if (listener != null) {
                    String browserUrl = call.argument("browserUrl");
                    // Answers the browser package string from the listener; without a listener it
                    // answers a fixed message string, not null.
                    String browserPkg = listener.openBrowserApp(browserUrl);
                    result.success(browserPkg);
                } else {
                    result.success("flutterAppInfoListener null");
                }
                break;

            case "loginSuccess":
                handleLoginSuccess(call, result);
                break;
            case "logout":
                handleLogout(call, result);
                break;
            case "callAppToFront":
                if (activityProvider == null || activityProvider.getActivity() == null) {
                    result.success(false);
                } else {
                    // Answers what bringToFront reports.
                    boolean ret = AppNameUtil.bringToFront(activityProvider.getActivity());
                    result.success(ret);
                }
                break;
            case "checkAppInstalled":
                if (listener != null) {
                    String appPkgName = call.argument("mapAppPkg");
                    boolean installed = listener.checkAppInstalled(appPkgName);
                    result.success(installed);
                } else {
                    result.success(false);
                }
                break;
            case "openMapApp":
                if (listener != null) {
                    // Builds the route from seven Dart arguments, and the listener decides whether
                    // the map app opened.
                    RouteRequest request = new RouteRequest().setPackageName(call.argument("mapAppPkg"))
                            .setFromName(call.argument("startName"))
                            .setFromLat(call.argument("startLatitude"))
                            .setFromLng(call.argument("startLongitude"))
                            .setToName(call.argument("endName"))
                            .setToLat(call.argument("endLatitude"))
                            .setToLng(call.argument("endLongitude"));
                    result.success(listener.openMapApp(request));
                } else {
                    result.success(false);
                }
                break;
            case "getLoginCodeByKnock":
                // The listener receives the Result and answers it itself, possibly later.
                listener.getLoginCodeByKnock(result);
                break;
            case "checkAppInstalledBatch":{
                if (listener != null) {
                    // Checks each package in list order and returns only the installed ones; a
                    // null list gives an empty list. Without a listener the answer is false rather
                    // than a list.
                    List<String> appPkgList = BoolIntParser.parseList(call.argument("appPkgList"), String.class);
                    List<String> installedPkgList = new ArrayList<>();
                    if (appPkgList != null) {
                        for (String appPkgName:
                                appPkgList) {
                            boolean installed = listener.checkAppInstalled(appPkgName);
                            if (installed) {
                                installedPkgList.add(appPkgName);
                            }
                        }
                    }
                    result.success(installedPkgList);
                } else {
                    result.success(false);
                }
                break;
            }
            case "invokeStaticMethod":{
                // Class and method names default to "". Any exception from the listener is only
                // logged, and the call always answers null, so Dart cannot tell whether the
                // invocation succeeded.
                String invokeClass = MethodCallParser.getStringArgument(call, "invokeClass", "");
                String invokeMethod = MethodCallParser.getStringArgument(call, "invokeMethod", "");
                boolean invokeUiThread = MethodCallParser.getBooleanArgument(call, "invokeUiThread", false);
                try {
                    if(listener != null) {
                        Log.info(TAG, "onStaticMethodInvoke " + invokeClass + "=>" + invokeMethod);
                        listener.invokeStaticMethod(invokeClass, invokeMethod, invokeUiThread);
                    } else {
                        Log.error(TAG, "listener null when method invoke " + invokeClass + "=>" + invokeMethod);
                    }
                }catch (Exception e){
                    Log.error(TAG, "method invoke exception:" + invokeClass + "=>" + invokeMethod + "=>" + e.toString());
                }
                result.success(null);
                break;
            }
            case "getFingerprint":
                result.success(DeviceUtil.getBuildFingerprint());
                break;
            case "sendNotification":
                if (activityProvider == null || activityProvider.getActivity() == null) {
                    result.success(false);
                } else {
                    Integer notificationIdValue = call.argument("notificationId");
                    // Uses id 10001 when none is given; posting again with the same id uses the
                    // same notification id.
                    int notificationId = notificationIdValue != null ? notificationIdValue : 10001;
                    String notificationTitle = call.argument("notificationTitle");
                    String notificationContent = call.argument("notificationContent");
                    Boolean notificationClickableValue = call.argument("notificationClickable");
                    int foregroundNotifyType = MethodCallParser.getIntArgument(call, "foregroundNotifyType", 0);
                    boolean notificationClickable = false;
                    Map<String, Object> notificationExtra = MethodCallParser.getMapArgument(call, "notificationExtra");
                    // Clickable only when the argument is explicitly true; null counts as false.
                    if (notificationClickableValue != null && notificationClickableValue) {
                        notificationClickable = true;
                    }
                    Log.info(TAG, "sendNotification foregroundNotifyType=" + foregroundNotifyType);
                    Activity activity = activityProvider.getActivity();
                    // In the foreground with a non-zero type, no notification is posted: type 1
                    // plays the ringtone and vibrates, while any other non-zero type, such as 2,
                    // does nothing and still answers true. Type 0, or a background app, posts the
                    // notification and answers its result.
                    if (AppStateMonitor.getInstance().isInForeground() && foregroundNotifyType != 0) { //前台显示提示
                        if (foregroundNotifyType == 1) {
                            AudioUtil.playDefaultRingtone(activity);
                            AudioUtil.vibrate(activity);
                        }
                        result.success(true);
                    } else {
                        boolean ret = NotificationUtils.sendNotification(activity, notificationId, notificationTitle, notificationContent, notificationClickable, notificationExtra);
                        result.success(ret);
                    }
                }
                break;
            case "keepScreenOn":
                // Defaults to true when the argument is missing.
                final boolean keepScreenIsSetOn = MethodCallParser.getBooleanArgument(call, "keepScreenIsSetOn", true);
                boolean success = listener.keepScreenOn(keepScreenIsSetOn);
                result.success(success);
                break;
            case "openKeepAliveSettingPage":
                if (activityProvider == null || activityProvider.getActivity() == null) {
                    result.success(false);
                } else {
                    Intent intent = new Intent(activityProvider.getActivity(), KeepAliveCheckActivity.class);
                    activityProvider.getActivity().startActivity(intent);
                    result.success(true);
                }
                break;
            case "getBootRealTime":
                // Milliseconds since boot, including time spent in deep sleep.
                long time =  SystemClock.elapsedRealtime();
                result.success(time);
                break;
            case "setNearestDR":
                String nearestDR = MethodCallParser.getStringArgument(call, "nearestDR", "");
                try {
                    // valueOf needs the exact name of an enum constant, so the default "" or an
                    // unknown or wrongly cased name throws, which answers false and reports the
                    // value.
                    DomainManager.getInstance().setDomainDR(DomainDR.valueOf(nearestDR));
                    result.success(true);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    result.success(false);
                    Log.error(TAG, "method setCurrentDR exception:" + e);
                    DomainDRUtil.reportError("setNearestDR error", "nearestDR: " + nearestDR + " exception:"  + e);
                }
                break;
            case "setCurrentOrgDR":
                String currentDR = MethodCallParser.getStringArgument(call, "currentOrgDR", "");
                try {
                    // Same name rule as setNearestDR, but a valid value refreshes the domain
                    // instead of only setting it.
                    DomainRefresher.refreshDomain(DomainDR.valueOf(currentDR));
                    result.success(true);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    result.success(false);
                    Log.error(TAG, "method setCurrentDR exception:" + e);
                    DomainDRUtil.reportError("setCurrentOrgDR error", "currentDR: " + currentDR + " exception:"  + e);
                }
                break;
            case "refreshPddId":
                // Answers "" at once, before the refresh finishes. On success the callback saves
                // the id and refreshes the report id, but it does not notify the network module as
                // login and logout do.
                String bizTag = call.argument("scene");
                PddIdCallback pddIdCallback = new PddIdCallback() {
                    @Override
                    public void onSuccess(String pddId) {
                        Log.info(TAG, "refreshPddId success %s,", pddId);
                        if (!TextUtils.isEmpty(pddId)) {
                            BaseProvider.saveBgId(pddId);
                            ModuleApi.get(ReportApi.class).refreshXmgId();
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        Log.info(TAG, "refreshPddId failed %s,", msg);
                    }
                };
                ModuleApi.get(SecureApi.class).refreshPddId(bizTag, pddIdCallback);
                result.success("");
                break;
            case "killSelf":
                if (activityProvider == null || activityProvider.getActivity() == null) {
                    result.success(false);
                } else {
                    AppNameUtil.killSelf(activityProvider.getActivity());
                    result.success(false);
                }
                break;
            case "getServerTime":
                // Answers what ServerTimeSync currently has, whether or not a sync has completed.
                result.success(ServerTimeSync.getInstance().getCurrentServerTime());
                break;
            case "getUserPhoneNum":
                if (activityProvider == null || activityProvider.getActivity() == null) {
                    result.success("");
                } else {
                    result.success(DeviceUtil.getPhoneNumber(activityProvider.getActivity()));
                }
                break;
            case "isDebugApp":
                result.success(false);
                break;
            case "reportSecureExtra":
                ModuleApi.get(SecureApi.class).requestExtra();
                result.success("");
                break;
            case "playRingtoneAndVibrate":
                // Each effect defaults to on, so a call with no arguments both plays the ringtone
                // and vibrates.
                boolean enableRingtone = MethodCallParser.getBooleanArgument(call, "enableRingtone", true);
                boolean enableVibrate = MethodCallParser.getBooleanArgument(call, "enableVibrate", true);
                if (enableRingtone) {
                    AudioUtil.playDefaultRingtone(activityProvider.getActivity());
                }
                if (enableVibrate) {
                    AudioUtil.vibrate(activityProvider.getActivity());
                }
                result.success(true);
                break;
            case "updateDRDomainConfig":
                DomainManager.getInstance().reset();
                result.success(true);
                break;
            case "changeAppLanguage":
                // Falls back to "zh" when no tag is given.
                String languageTag = MethodCallParser.getStringArgument(call, "languageTag", "zh");
                LanguageUtil.applyLanguage(languageTag, activityProvider.getActivity());
                result.success(true);
                break;
            case "isPdaDevice":
                result.success(ModuleApi.get(CommonApi.class).isPdaDevice());
                break;
            case "uploadScanBizError":
                String scanUploadFile = MethodCallParser.getStringArgument(call, "scanUploadFile", "");
                // The upload only starts when a file path is given; the call answers null either
                // way.
                if (!TextUtils.isEmpty(scanUploadFile)) {
                    String scanTraceId = MethodCallParser.getStringArgument(call, "scanTraceId", "");
                    String scanDecodeSelf = MethodCallParser.getStringArgument(call, "scanDecodeSelf", "");
                    ScanUploadManager.getInstance().uploadBizError(scanDecodeSelf, scanUploadFile, scanTraceId);
                }
                result.success(null);
                break;
            case "reportDeviceMotion":
                // Defaults to source 0 when the argument is missing.
                int motionSource = MethodCallParser.getIntArgument(call,"motionSource", 0);
                SensorDataCollector.getInstance().start(motionSource);
                result.success(true);
                break;
            default:
                result.success(null);
        }
    }

    /**
     * Sends a one-way notification to Dart with no arguments and no reply handler.
     */
    @Override
    public void onServerTimeSynced() {
        channel.invokeMethod("serverTimeSyncSuccess", null);
    }

    /**
     * Host hooks that the plugin cannot handle itself; each method backs the Dart call with the
     * matching name.
     */
    public interface AppInfoListener {
        boolean openApp(String urlScheme, String packageName);

        boolean checkAppInstalled(String packageName);

        void checkAppUpgrade(boolean manualCheck);

        boolean callPhone(String phoneNumber, boolean justPanel);

        boolean openMapApp(RouteRequest request);

        String openBrowserApp(String url);

        boolean keepScreenOn(boolean isSet);

        /**
         * Receives the Dart Result directly and is responsible for answering it.
         */
        void getLoginCodeByKnock(MethodChannel.Result result);
        void invokeStaticMethod(String classCanonicalName, String methodName, boolean runOnUiThread);
        String getPackageName();
        String getAppName();
        int getAppVersionCode();
    }
}
