package com.melvetor.bg.app;

import android.app.Application;
import android.app.XmgActivityThread;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvetor.bg.api.apm.ApmApi;
import com.melvetor.bg.api.location.LocationApi;
import com.melvetor.bg.api.pay.PayApi;
import com.melvetor.bg.app.domain.BgDomainApiImpl;
import com.melvetor.bg.app.domain.BgDomainManager;
import com.melvetor.bg.app.provider.BaseProvider;
import com.melvetor.bg.app.provider.FlutterProvider;
import com.melvetor.bg.app.provider.NoopProvider;
import com.melvetor.bg.app.provider.SecureInfoProvider;
import com.melvetor.bg.app.provider.TmsLogConfigProvider;
import com.melvetor.bg.app.provider.TmsNetworkInfoProvider;
import com.melvetor.bg.app.provider.TmsNetworkInfoProvider2;
import com.melvetor.bg.app.provider.TmsReportInfoProvider;
import com.melvetor.bg.app.trace.app_launch_monitor.LaunchEvent;
import com.melvetor.bg.app.trace.application_oncreate_monitor.ApplicationOnCreateEvent;
import com.melvetor.bg.base.util.AppInfo;
import com.melvetor.bg.base.util.AppStateMonitor;
import com.melvetor.bg.base.util.DeviceStateUtil;
import com.melvetor.bg.base.util.DirUtil;
import com.melvetor.bg.base.util.NetStatusUtil;
import com.melvetor.bg.utils.NotificationUtils;
import com.melvetor.bg.base.util.ReflectUtil;
import app.network9.UrlUtils2;
import com.melvetor.bg.devicefeatureapi.DeviceFeatureManager;
import com.melvetor.bg.flutterplugin.AppInfoPlugin;
import com.melvetor.bg.flutterplugin.wifireport.WifiInternalReportManager;
import com.melvetor.bg.helper.network.DomainManager;
import com.melvetor.bg.helper.network.DomainUrlProvider;
import com.melvetor.bg.helper.network.TestDomainConfig;
import com.melvetor.bg.helper.push.DeviceTokenReporter;
import com.melvetor.bg.helper.push.TitanPushDispatcher;
import com.melvetor.bg.helper.report.CmtvReportUtils;
import com.melvetor.bg.helper.report.ReportMarmotHelper;
import com.melvetor.bg.location.LocationApiImpl;
import com.melvetor.bg.location.report.LocationReportService;
import com.melvetor.bg.mbasic.XlogApi;
import com.melvetor.bg.mbasic.solratia.clairvoyant.IClairvoyant;
import com.melvetor.bg.mbasic.solratia_mdmcpgimpl.CpgInfo;
import com.melvetor.bg.mbasic.solratia_mdmcpgimpl.MdmInfo;
import com.melvetor.bg.mbasic.containerpackage.ContainerPackageApi;
import com.melvetor.bg.mbasic.domain.DomainApi;
import com.melvetor.bg.mbasic.domain.DomainType;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.mbasic.PLogAdapter;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.network.NetworkApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.report.ReportApi;
import com.melvetor.bg.mbasic.secure.PddIdCallback;
import com.melvetor.bg.mbasic.secure.SecureApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;
import com.melvetor.bg.mbasic.upgrade.AppUpgradeApi;
import com.melvetor.bg.pdascan.PdaScanManager;
import com.melvetor.bg.push.NotificationChannelEnum;
import com.melvetor.bg.push.PushManager;
import com.melvetor.bg.push.PushTokenHelper;
import com.melvetor.bg.report.app_launch_time.AppLaunchTimeLine;
import com.melvetor.bg.scan.sdk.uploadscan.UploadExecutorInstance;
import com.melvetor.bg.utils.AppExitReporter;
import com.melvetor.bg.utils.EmptyHolder;
import com.google.gson.Gson;
import com.tencent.tinker.entry.DefaultApplicationLike;

import app.abtest.TmsAbTestImpl;
import app.auth.AccountManager;
import analytics.report.AppEventReporter;
import app.config6.AppContext;
import app.config6.TmsConfigProvider;
import app.channel.TmsChannel;
import app.solratia.ClairvoyantManager;
import app.commandcenter.CommandCenterRegistrar;
import config.remote.ConfigManager;
import app.debug.DebugFacade;
import app.debug.DebugHelper;
import app.diagnostics.DiagnosticReport;
import app.exp.ExpConfigInstaller;
import keepalive.KeepAliveInit;
import app.debug.KvStore;
import app.storage2.KvStoreFactory;
import logging.SdkLog;
import logging.SdkLogRegistry;
import app.netcache.CacheNetManager;
import app.network4.QuickCallSetup;
import app.nova.NovaAdaptor;
import upgrade.UpgradeListener;
import remoteconfig.ProcessUtils;
import app.safemode.SafeModeFactory;
import app.safemode.SafeModeHelper;
import servertime.ServerTimeSync;
import startup.StartupTimeMonitor;
import app.storage3.DelegatingStorageFactory;
import app.thread.ThreadUtil2;
import app.trace.LaunchTimeRecorder;
import app.trackadapter.TrackerFactory;
import tracker.TrackerRegistry;
import upgrade.UpgradeInfoProvider;
import app.host.BgVitaHostProvider;

import xmg.mobilebase.arch.foundation.Environment;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.vita.builtin.BuiltInInfo;
import xmg.mobilebase.basiccomponent.titan.Titan;
import xmg.mobilebase.basiccomponent.titan.jni.TitanLogic;
import xmg.mobilebase.media_core_api.ShellImplRegistry;
import xmg.mobilebase.mmkv.ErrorCallback;
import xmg.mobilebase.mmkv.Initializer;
import xmg.mobilebase.mmkv.MMKVCompat;
import xmg.mobilebase.mmkv.ModuleInfo;
import xmg.mobilebase.xlog.IXLogInfoProvider;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterMain;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TmsApplicationLike extends DefaultApplicationLike {
    /**
     * Shared across calls of seeContent and updated in place.
     */
    public static final MdmInfo sMdmInfo = new MdmInfo();
    public static boolean isFirstGetStartupInfo = true;
    private final String TAG = "TmsApplicationLike";
    private Application application;
    /**
     * Bound to the looper of the thread that constructs this object.
     */
    private Handler mHandler = new Handler();
    private boolean isPkgTypeChange = false;

    public TmsApplicationLike(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag, long applicationStartElapsedTime, long applicationStartMillisTime, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);
    }

    /**
     * Package info is built from fixed literals here, not read from the installed package; the
     * channel is empty.
     */
    private AppInfo.AppPkgInfo buildAppPkgInfo() {
        AppInfo.AppPkgInfo info = new AppInfo.AppPkgInfo();
        info.setBuildTime("2025-01-17 16:09:00");
        info.setChannel("");
        info.setCommitId("14f6c86cce11ce2a6fe959e1c2fbe2412026eb57");
        info.setVersionCode(3040602);
        info.setVersionName("3.4.6");
        return info;
    }

    private void closeAndroidPDialog() {
        // Only acts on API 28. Marking ActivityThread's hidden-API warning as already shown keeps
        // the system from showing it. All reflection failures are swallowed so startup never stops
        // here.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.P) {
            return;
        }
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Throwable e) {

        }
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Throwable e) {

        }
    }

    private void initBiz() {
        Log.d(TAG, "init biz");
        KeepAliveInit.init(getApplication(), ProcessUtils.getProcessName(getApplication(), Process.myPid()));
        StartupTimeMonitor.recordEvent(ApplicationOnCreateEvent.initKeepAlive);
        TitanPushDispatcher.getInstance().registerHandlers();
        PushManager.init(application, new DeviceTokenReporter());
        ModuleApi.get(PayApi.class).init(new NoopProvider());
        StartupTimeMonitor.recordEvent(ApplicationOnCreateEvent.initPay);

        ServerTimeSync.getInstance().requestServerTime();

        // Flutter initialization is started before FlutterInit.init.
        FlutterMain.startInitialization(application);
        FlutterInit.init();

        //延迟初始化
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                LocationReportService.logDebug("start location report service from application");
                LocationReportService.startLocationReportService(getApplication());
                WifiInternalReportManager.getInstance().refreshReport();
                reportAppStart();
                AppStateMonitor.getInstance().addListener(new AppEventReporter());
                AppExitReporter.checkAndReport();
                return false;
            }
        });
        UploadExecutorInstance.getInstance().start();
        StartupTimeMonitor.recordEvent(ApplicationOnCreateEvent.initUploadExecutor);

        DirUtil.init();
        StartupTimeMonitor.recordEvent(ApplicationOnCreateEvent.initIM);

        ThreadUtil2.runInBackground(() -> NovaAdaptor.init(application));

        CacheNetManager.getInstance().setDebugEnabled(!DebugHelper.isLongLinkEnabled());
        // The Finish event is recorded before PDA scan and Clairvoyant setup, so their cost is not
        // in the measured startup span.
        StartupTimeMonitor.recordEvent(ApplicationOnCreateEvent.Finish);
        StartupTimeMonitor.reportStartup();
        PdaScanManager.getInstance().init(getApplication());

        ClairvoyantManager.getInstance().init(getApplication(), new IClairvoyant<CpgInfo, MdmInfo>() {
            @Override
            public CpgInfo seeContent(MdmInfo mdmInfo) {
                // sMdmInfo is updated in place, so it keeps the last valid info across calls. The
                // sn is persisted only when it changed; TextUtils.equals treats two nulls as
                // equal.
                String oldSn = sMdmInfo.sn;
                sMdmInfo.generateValidInfo(mdmInfo);
                SdkLog.i(TAG, "refresh mdmInfo " + sMdmInfo);
                if (!TextUtils.equals(oldSn, sMdmInfo.sn)) {
                    ModuleApi.get(KvStoreProvider.class)
                            .custom(new TmsChannel())
                            .putString("pda_device_sn",
                                    sMdmInfo.sn);
                }

                long start = System.currentTimeMillis();
                // Waits at most 200 ms for the Flutter answer, on whatever thread calls
                // seeContent. mHandler is bound to the looper of the thread that built this
                // object. If seeContent runs on that same thread, the posted task cannot run until
                // this method returns, so the wait always times out and the default is used.
                final CountDownLatch latch = new CountDownLatch(1);
                // One-element array so the anonymous callbacks can write the result. It starts at
                // true, and stays true on error, notImplemented, a thrown exception or a timeout.
                final boolean[] allPageCanUpdateApk = new boolean[]{true};
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AppInfoPlugin.getAllPageCanUpdateApk(new MethodChannel.Result() {
                                @Override
                                public void success(@androidx.annotation.Nullable Object result) {
                                    // A null result counts as true; any other value counts as true
                                    // only if its text is exactly "true".
                                    allPageCanUpdateApk[0] = result == null || result.toString().equals("true");
                                    latch.countDown();
                                }

                                @Override
                                public void error(String errorCode, @androidx.annotation.Nullable String errorMessage, @androidx.annotation.Nullable Object errorDetails) {
                                    latch.countDown();
                                }

                                @Override
                                public void notImplemented() {
                                    latch.countDown();
                                }
                            });
                        } catch (Throwable e) {
                            Log.e(TAG, "getAllPageCanUpdateApk exception", e);
                        }
                    }
                });
                try {
                    latch.await(200, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignore) {
                }

                Log.d(TAG, "get all page can update apk cost "
                        + (System.currentTimeMillis() - start));
                CpgInfo cpgInfo = new CpgInfo();
                boolean isLogin = AccountManager.getInstance().isLoggedIn();
                // Stored upgrade params are read only when logged in. A null parse result or a
                // parse exception leaves the empty CpgInfo in place.
                if (isLogin) {
                    try {
                        String upgradeParams = ModuleApi.get(KvStoreProvider.class)
                                .custom(new TmsChannel()).getString("custom_upgrade_params");
                        CpgInfo parsed = new Gson().fromJson(upgradeParams, CpgInfo.class);
                        if (parsed != null) {
                            cpgInfo = parsed;
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "parse cpg account info exception", e);
                    }
                }
                // These assignments run after the stored params are parsed, so they always
                // overwrite the same fields from the parsed JSON with live account values.
                cpgInfo.allPageCanUpdateApk = allPageCanUpdateApk[0];
                cpgInfo.isLogin = isLogin;
                cpgInfo.loginName = AccountManager.getInstance().getAccountName();
                cpgInfo.versionCode = Foundation.instance().appTools().versionCode();
                cpgInfo.orgType = AccountManager.getInstance().getCurOrgType();
                cpgInfo.orgId = AccountManager.getInstance().getCurOrgId();
                cpgInfo.orgName = AccountManager.getInstance().getCurOrgName();
                cpgInfo.role = AccountManager.getInstance().getCurRoleList();
                cpgInfo.wid = AccountManager.getInstance().getCurWarehouseId();
                cpgInfo.xmgId = ModuleApi.get(KvStoreProvider.class)
                        .custom(new TmsChannel()).getString("pdd_id");
                Log.d(TAG, (mdmInfo != null ? mdmInfo.sn : "null") + " see content:" + cpgInfo);
                return cpgInfo;
            }
        }, "com.melvetor.bgmdm");
    }

    private void initCommon() {
        Log.d(TAG, "init common");
        TmsNetworkInfoProvider networkInfoProvider = new TmsNetworkInfoProvider();

        StartupTimeMonitor.recordEvent(ApplicationOnCreateEvent.initPaPmEnd);
        new QuickCallSetup(networkInfoProvider);
        // XLog is set up before the later steps that log.
        initXLog();
        StartupTimeMonitor.recordEvent(ApplicationOnCreateEvent.initXlogEnd);

        // Must be read before initRemoteConfig(true), which checks isPkgTypeChange to clean AB
        // config files.
        isPkgTypeChange = DebugHelper.isPkgTypeChanged();
        if (isPkgTypeChange) {
            Log.d(TAG, "onMainProcessCreate pkgTypeChanged clear account+config");
            AccountManager.getInstance().clear("pkgTypeChanged");
        }
        Log.d(TAG, "onMainProcessCreate :" + DiagnosticReport.buildEnvReport(getApplication()));

        initRemoteConfig(true);
        StartupTimeMonitor.recordEvent(ApplicationOnCreateEvent.initRemoteConfigEnd);

        ModuleApi.get(NetworkApi.class).init(networkInfoProvider, true);

        BgDomainManager.getInstance().init(application);
        StartupTimeMonitor.recordEvent(ApplicationOnCreateEvent.initNetworkEnd);

        // Titan is initialized after the network module, in the same order as in the titan
        // process.
        ModuleApi.get(NetworkApi.class).initTitan(new TmsNetworkInfoProvider2());
        // Passes the stored user id to remote config before forcing an update.
        ModuleApi.get(RemoteConfigApi.class).onLoggingStateChanged(ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel())
                .getString("user_id"));
        ModuleApi.get(RemoteConfigApi.class).explicitUpdate();

        ModuleApi.get(ReportApi.class).init(new TmsReportInfoProvider());
        StartupTimeMonitor.recordEvent(ApplicationOnCreateEvent.initReportEnd);

        CommandCenterRegistrar.registerCommandCenter();

        ModuleApi.get(NetworkApi.class).connectivityService()
                .addListener((isAvailable, networkInfo) -> {
                    // The cache time is refreshed on every change. Server time is re-requested
                    // only when the network becomes available and no sync has succeeded yet.
                    NetStatusUtil.lastStatusCacheTime = System.currentTimeMillis();

                    Log.d(TAG, "onNetworkChanged, isAvailable = %s,," +
                            "networkInfo = %s", isAvailable, networkInfo == null ? "" : networkInfo.toString());
                    if (isAvailable && !ServerTimeSync.getInstance().isSynced()) {
                        ServerTimeSync.getInstance().requestServerTime();
                    }
                });
        NetStatusUtil.registerSignalListener();
        initIrisDownloadService();
        initGalerieService();

        ModuleApi.get(AppUpgradeApi.class).init(new UpgradeInfoProvider());
        ModuleApi.get(ContainerPackageApi.class).init(application, BuiltInInfo.createVitaComponents(), BgVitaHostProvider.class);

        StartupTimeMonitor.recordEvent(ApplicationOnCreateEvent.initVita);
        DeviceFeatureManager.getInstance().getDeviceFeature().initGarraDor();
    }

    private void initDebugMode() {
        DebugHelper.init(application);
        if (DebugFacade.isDebugEnv()) {
            DomainManager.getInstance().setDelegate(new TestDomainConfig());
        }
    }

    private void initFoundation() {
        Foundation.init((s, e) -> android.util.Log.w("InitCallback", s, e), application, new Foundation.InitProvider() {
            @Override
            public String deviceId() {
                return ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel())
                        .getString("pdd_id");
            }

            @Override
            public int versionCode() {
                return AppInfo.getVersionCode(application);
            }

            @Override
            public String versionName() {
                return AppInfo.getVersionName(application);
            }
        }).environment().setEnv(DebugFacade.isDebugEnv() ? Environment.Type.TEST : Environment.Type.PROD);
        // Foundation logs are forced visible and routed to Log, with or without a throwable.
        Foundation.instance().logger().setVisibleAnyway(true).replaceImpl(logger -> (logLevel, exception, tag, message, objects) -> {
            if (exception == null) {
                Log.log(logLevel, tag, message, objects);
            } else {
                Log.logWithThrowable(tag, logLevel, message, exception);
            }
            return 0;
        });

    }

    private void initRemoteConfig() {
        initRemoteConfig(false);
    }

    private void initSecure() {
        Log.d(TAG, "init secure");
        StartupTimeMonitor.recordEvent(ApplicationOnCreateEvent.initSecure);
        // 第一步，设置LocationApi具体实现
        ModuleApi.register(LocationApi.class, new LocationApiImpl());

        CmtvReportUtils.reportColdStart();

        // 第二步，调用refreshPddId获取PddId
        Log.d(TAG, "start refreshPddId");
        // Fallback that runs only if neither refreshPddId callback arrives within 10 * 60 * 1000 =
        // 600000 ms (10 minutes). Both callbacks remove it, so it runs at most once.
        Runnable retryRunnable = () -> {
            Log.error(TAG, "refreshPddIdNotResult");
            ThreadUtil2.runInBackground(() -> DeviceFeatureManager.getInstance().getDeviceFeature().reportXmgIdNoResult());
        };
        ThreadUtil2.postDelayed(retryRunnable, 10 * 60 * 1000);
        ModuleApi.get(SecureApi.class).refreshPddId("1", new PddIdCallback() {
            @Override
            public void onSuccess(String pddId) {
                Log.d(TAG, "refreshPddId success %s,", pddId);
                ThreadUtil2.removeCallbacks(retryRunnable);
                // With an empty id from a successful call, nothing below runs: no upgrade check
                // and no device-feature collection. The error path, by contrast, still collects
                // features.
                if (!TextUtils.isEmpty(pddId)) {

                    BaseProvider.saveBgId(pddId);

                    ModuleApi.get(AppUpgradeApi.class).checkValroBex();
                    // The app upgrade check runs here only when UpgradeCheckGate does not report it
                    // as disabled; the patch check above runs regardless.
                    if (!UpgradeCheckGate.isUpgradeCheckDisabled()) {
                        ModuleApi.get(AppUpgradeApi.class).checkAppUpgrade();
                    }

                    ModuleApi.get(NetworkApi.class).onDeviceInfoChanged(pddId);
                    PushTokenHelper.getInstance().checkDeviceInfoChanged(pddId);
                    // 进行设备能力收集
                    ThreadUtil2.runInBackground(() -> {
                        DeviceFeatureManager.getInstance().getDeviceFeature()
                                .initTmsOcr(application.getAssets(), true);
                        DeviceFeatureManager.getInstance().getDeviceFeature().initScanSdk();
                        DeviceFeatureManager.getInstance().getDeviceFeature()
                                .initIdCardOcr(application);
                    });

                    ModuleApi.get(ReportApi.class).refreshXmgId();
                }
            }

            @Override
            public void onError(String message) {
                Log.d(TAG, "refreshPddId failed %s,", message);
                ThreadUtil2.removeCallbacks(retryRunnable);
                // On failure, upgrade checks run only if an id was stored by an earlier successful
                // run.
                if (!TextUtils.isEmpty(ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel())
                        .getString("pdd_id"))) {
                    ModuleApi.get(AppUpgradeApi.class).checkValroBex();
                    if (!UpgradeCheckGate.isUpgradeCheckDisabled()) {
                        ModuleApi.get(AppUpgradeApi.class).checkAppUpgrade();
                    }
                }

                // 进行设备能力收集
                ThreadUtil2.runInBackground(() -> {
                    DeviceFeatureManager.getInstance()
                            .getDeviceFeature()
                            .initTmsOcr(application.getAssets(), true);
                    DeviceFeatureManager.getInstance().getDeviceFeature().initScanSdk();
                    DeviceFeatureManager.getInstance().getDeviceFeature()
                            .initIdCardOcr(application);
                });
            }
        });
    }

    private void initXLog() {
        TmsLogConfigProvider infoProvider = new TmsLogConfigProvider();
        ModuleApi.get(XlogApi.class).init(infoProvider, new IXLogInfoProvider() {
            @NonNull
            @Override
            public String getUploadHost() {
                return UrlUtils2.getHost(DomainUrlProvider.getInstance().getGalerieUploadUrl());
            }

            @NonNull
            @Override
            public String getApiHost() {
                return UrlUtils2.getHost(DomainUrlProvider.getInstance().getApiUrl());
            }
        });
    }

    private void injectSdkCoreImpl() {
        TrackerRegistry.setImpl(TrackerFactory.class);
        SdkLogRegistry.setImpl(PLogAdapter.class);
        android.util.Log.d(TAG, "injectSdkCoreImpl success");
        DelegatingStorageFactory.setDelegateClass(KvStoreFactory.class);
        ExpConfigInstaller.install(TmsAbTestImpl.class);
        ConfigManager.getInstance().setProviderClass(TmsConfigProvider.class);
        ShellImplRegistry.implClass = (Class<Object>) (Class) EmptyHolder.class;
    }

    /**
     * Order matters: common (logging, config, network, report) before secure, then business init.
     */
    private void onMainProcessCreate() {
        AppLaunchTimeLine.getInstance().init();
        initCommon();
        initSecure();
        initBiz();
        // Cost is measured from the application start elapsed time passed in by the constructor.
        Log.d(TAG, "onMainProcessCreate finish cost=" +
                (SystemClock.elapsedRealtime() - getApplicationStartElapsedTime()));
    }


    /**
     * Same network stack as the main process, but NetworkApi.init gets false, and there is no
     * account, secure or business setup.
     */
    private void onTitanProcessCreate() {
        TmsNetworkInfoProvider networkInfoProvider = new TmsNetworkInfoProvider();
        new QuickCallSetup(networkInfoProvider);
        initXLog();
        initRemoteConfig();
        ModuleApi.get(NetworkApi.class).init(networkInfoProvider, false);
        ModuleApi.get(NetworkApi.class).initTitan(new TmsNetworkInfoProvider2());
        ModuleApi.get(ReportApi.class).init(new TmsReportInfoProvider());
    }

    private void onPatchProcessCreate() {
        initXLog();
    }

    private void reportAppStart() {
        Map<String, String> ext = new HashMap<>();
        KvStore kvStore = ModuleApi.get(KvStoreProvider.class)
                .custom(new TmsChannel());
        // Missing stored values are sent as empty strings.
        ext.put("mobile", kvStore.getString("mobile", ""));
        ext.put("curRoleList", kvStore.getString("cur_role_list", ""));

        ext.put("systemDialogOpen", "" + DeviceStateUtil.isSystemDialogOpen(application));
        ext.put("notifyOpen", "" + NotificationUtils.areNotificationsEnabled(application));
        ext.put("notifyChannelOpen", "" + NotificationUtils.isChannelEnabled(application,
                NotificationChannelEnum.TMS.getChannelId()));
        ReportMarmotHelper.newMarmot2("app_start")
                .addTags(ext)
                .send();
    }


    private void titanListenDomain() {
        DomainApi domainApi = ModuleApi.get(DomainApi.class);
        domainApi.addRegionChangeListener((region, t1) -> {
            // 针对区域变更，主动回调titan的hostChange
            ThreadUtil2.runInBackground(() -> {
                // The resolved url is only logged. The host change is sent to Titan on every
                // region change, whatever the url.
                String url = domainApi.getDomain(DomainType.API, t1);
                Log.d(TAG, "titan receive region change " + region.name() + "=>" +
                        t1.name()
                        + "\n"
                        + "origin url:" + TitanLogic.MAIN_LONG_LINK_HOST
                        + "\n"
                        + "current url:" + url + "\n"
                );
                Titan.NotifyHostCnameChange();
            });
        });
    }

    @Override
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
        try {
            LaunchTimeRecorder.recordLaunchEvent(LaunchEvent.TinkerLoadApplication);
            AppContext.setLaunchTime(getApplicationStartMillisTime());
            // The application field is first set here; onCreate and the init methods read it, so
            // this stays at the top of the try block.
            AppContext.setApplication(application = getApplication());

            ModuleApi.register(DomainApi.class, new BgDomainApiImpl(application));

            XmgActivityThread.setApplication(getApplication());
            // register the mmkv error callback through reflection
            try {
                // The error callback is set only if none is registered yet, through the static
                // field (null target). A failure here is logged and MMKV init still proceeds.
                if (MMKVCompat.getErrorCallback() == null) {
                    ReflectUtil.setFieldValue(MMKVCompat.class
                            , "errorCallback", null,
                            new ErrorCallback() {
                                @Override
                                public void onError(@NonNull ModuleInfo moduleInfo,
                                                     @Nullable Throwable throwable, int i,
                                                     @Nullable Map<String, String> map) {
                                    Log.e(TAG, "mmkv error:" + moduleInfo +
                                            ",map:" + map, throwable);
                                }
                            });
                }
            } catch (Throwable e) {
                Log.error(TAG, "mmkv set error callback", e);
            }
            MMKVCompat.init(application, getApplication().getPackageName(), true,
                    DebugHelper.isTestEnvType(), false, new Initializer() {
                        @Override
                        public boolean isReady() {
                            return true;
                        }

                        @Override
                        public void loadSo(String soName) {
                            System.loadLibrary(soName);
                        }
                    });
            BgDomainManager.getInstance().updateDomainApiFromKV();
            // DebugHelper must be initialized before initFoundation, which reads
            // DebugFacade.isDebugEnv to pick TEST or PROD.
            initDebugMode();

            AppInfo.setAppPkgInfo(buildAppPkgInfo());

            SafeModeFactory.getInstance().init(application);

            AppStateMonitor.getInstance().init(getApplication());

            initFoundation();

            // Checked after SafeModeFactory init; in safe mode the SDK implementations and APM are
            // not injected.
            if (!SafeModeFactory.getInstance().isInSafeMode()) {
                injectSdkCoreImpl();
                ModuleApi.get(ApmApi.class).initPapm(new FlutterProvider());
            }

            ModuleApi.get(AppUpgradeApi.class).installTinker(this, System.currentTimeMillis(),
                    new UpgradeListener() {
                        // The process name is resolved once, when the listener is built, and
                        // reused by every callback.
                        private final String processName = ProcessUtils.getProcessName(application, Process.myPid());

                        @Override
                        public void onPatchReceived(String patchHash) {
                            Log.d(TAG, "onPatchReceived, processName = %s,patchHash = %s", processName, patchHash);
                            Map<String, String> extra = new HashMap<>();
                            extra.put("processName", processName);
                            extra.put("scene", "patch_received");
                            extra.put("patchHash", patchHash);
                            ModuleApi.get(ReportApi.class).reportCustom(90397L, null,
                                    extra, null, null);
                        }

                        @Override
                        public void onPatchResult(String patchHash,
                                                  boolean success, long cost) {
                            Log.d(TAG, "onPatchResult,  processName = %s," +
                                            "patchHash = %s, success = %s, cost = %s",
                                    processName, patchHash, success, cost);

                            PatchResultModel resultInfo = new PatchResultModel();
                            resultInfo.setProcessName(processName);
                            resultInfo.setPatchHash(patchHash);
                            resultInfo.setSuccess(success);
                            resultInfo.setCost(cost);
                            // Only the latest patch result is kept; each call overwrites
                            // "patch_result".
                            ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel())
                                    .putString("patch_result", new Gson().toJson(resultInfo));
                        }

                        @Override
                        public void onLoadResult(int loadCode, long cost) {
                            Log.d(TAG, "onPatchLoadResult,  processName = %s, loadCode = %s, cost = %s",
                                    processName, loadCode, cost);
                            Map<String, String> extraTag = new HashMap<>();
                            extraTag.put("scene", "patch_load_result");
                            extraTag.put("processName", processName);
                            Map<String, Long> extraIntValue = new HashMap<>();
                            extraIntValue.put("loadCode", (long) loadCode);
                            extraIntValue.put("cost", cost);
                            // Reported 2000 ms later, because this listener is installed from
                            // onBaseContextAttached, while ReportApi.init only runs later, in
                            // onCreate.
                            ThreadUtil2.postDelayed(() -> reportLoadResult(extraTag, extraIntValue), 2000);
                        }

                        private void reportLoadResult(Map<String, String> extraTag,
                                                      Map<String, Long> extraIntValue) {
                            ModuleApi.get(ReportApi.class).reportCustom(90397L, null,
                                    extraTag, null, extraIntValue);
                        }

                    });
            LaunchTimeRecorder.recordLaunchEvent(LaunchEvent.onBaseContextAttachedEnd);
            Log.d(TAG, "onBaseContextAttached end");
        } catch (Throwable throwable) {
            Log.e(TAG, "onBaseContextAttached exception", throwable);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LaunchTimeRecorder.recordLaunchEvent(LaunchEvent.applicationOnCreateStart);
        ModuleApi.get(DomainApi.class).init(getApplication(), DebugHelper.getEnvFlag());
        // Work is split by process name: the main process matches the package name, then ":titan"
        // and ":patch". Any other process only gets DomainApi init and the dialog suppression
        // below.
        if (application.getPackageName().equals(ProcessUtils.getProcessName(application, Process.myPid()))) {
            StartupTimeMonitor.markAppCreate();
            // In safe mode this returns early, so closeAndroidPDialog and the
            // applicationOnCreateEnd event are skipped for the main process.
            if (SafeModeFactory.getInstance().isInSafeMode()) {
                SafeModeFactory.getInstance().applyFixes(application);
                return;
            }
            // SecureApi is initialized before onMainProcessCreate, because initSecure calls
            // refreshPddId on it.
            ModuleApi.get(SecureApi.class).init(new SecureInfoProvider());
            onMainProcessCreate();
        } else if ((application.getPackageName() + ":titan")
                .equals(ProcessUtils.getProcessName(application, Process.myPid()))) {
            onTitanProcessCreate();
            titanListenDomain();
        } else if ((application.getPackageName() + ":patch")
                .equals(ProcessUtils.getProcessName(application, Process.myPid()))) {
            onPatchProcessCreate();
        }
        closeAndroidPDialog();
        LaunchTimeRecorder.recordLaunchEvent(LaunchEvent.applicationOnCreateEnd);
    }

    private void initRemoteConfig(boolean checkPkgType) {
        // The AB config files are cleaned synchronously only from the main-process path
        // (checkPkgType true) and only when the package type changed.
        if (checkPkgType && isPkgTypeChange) {
            Log.d(TAG, "initRemoteConfig checkPkgTypeChanged");
            SafeModeHelper.fixCleanAbConfigFilesSync();
        }
        Map<String, String> properties = new HashMap<String, String>() {
            {
                put("remoteConfigAppNumber", "19602");
                put("mangoConfigAppNumber", "196");
                put("abtestAppKey", "cpg_Android");
                put("reportGroupId", "93");
                // The lowest AB version depends on env type: 1 selects the first value, any other
                // type the second.
                if (DebugHelper.isTestEnvType()) {
                    put("abtestLowestVersion", "113527284");
                } else {
                    put("abtestLowestVersion", "113780104");
                }
            }
        };

        ModuleApi.get(RemoteConfigApi.class).init(properties);
    }


    private void initGalerieService() {
        GalerieInit.initGalerie();
    }

    private void initIrisDownloadService() {
        IrisInit.initIris();
    }
}
