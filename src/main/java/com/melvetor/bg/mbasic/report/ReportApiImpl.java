/*
 * Implements ReportApi on top of PMMReporter: init stores the ReportProvider, registers a
 * PmmEnvironment on a background thread that feeds app identity and common, runtime and custom
 * tags from the provider, and only then sets isInit. Every report method returns silently until
 * its flag is set, and the PMMReporter calls are moved off the main thread by posting to
 * ThreadUtil2.runInBackground, while calls already on another thread report inline. The common
 * tags map handed in by PMMReporter is kept statically so refreshXmgId can rewrite ids later. A
 * separate event path, gated by remote config, is set up through EventInitializer and used by
 * reportYoloEvent.
 */
package com.melvetor.bg.mbasic.report;

import android.app.Application;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config6.AppContext;
import errorreport.ErrorReporter2;
import xmg.mobilebase.event.EventConfig;
import app.event.BgEventDelegate;
import event2.EventStore;
import log.adapter.LogAdapter;
import app.network2.NetworkRequestHandler;
import app.process.MainProcessChecker;
import app.pmm.NativeLibLoader;

import com.melvetor.bg.mbasic.domain.DomainApi;
import com.melvetor.bg.mbasic.domain.DomainType;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.google.auto.service.AutoService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.thread.ThreadUtil2;

import xmg.mobilebase.pmm.jni.CmtReporter;
import xmg.mobilebase.core.track.api.pmm.params.ApiReportParams;
import xmg.mobilebase.core.track.api.pmm.params.ErrorReportParams;
import xmg.mobilebase.core.track.api.pmm.params.PmmParams;
import xmg.mobilebase.event.EventBuilder;
import xmg.mobilebase.event.EventInitializer;
import xmg.mobilebase.pmm.PMMReporter;
import xmg.mobilebase.pmm.PmmEnvironment;
import xmg.mobilebase.putils.StringUtils;

/**
 * 上报实现，底层使用的依然是 {@link xmg.mobilebase.pmm.PMMReporter}
 */
@AutoService(ReportApi.class)
public class ReportApiImpl implements ReportApi {

    private static final String TAG = "ReportApiImpl";
    /**
     * isInit is set by the background init task and read on caller threads, hence volatile.
     */
    private volatile boolean isInit = false, isYoloInit = false;

    private ReportProvider provider;
    /**
     * Static reference to the common tags map PMMReporter passes to fillCommonTags; null until
     * that callback runs, and shared by every instance.
     */
    private static Map<String, String> sCommonTagsMap;

    /**
     * Retries the native call once when its library is not linked; a second failure is only
     * logged, so the client version may stay unset.
     */
    private void cmtReporterSetClientVersion(String clientVersion) {
        try {
            CmtReporter.updateClientVersion(clientVersion);
        } catch (UnsatisfiedLinkError e1) {
            Log.e(TAG, "try once more, CmtReporterSetClientVersion", e1);
            try {
                CmtReporter.updateClientVersion(clientVersion);
            } catch (UnsatisfiedLinkError e2) {
                Log.e(TAG, "try once more end, CmtReporterSetClientVersion, e2:%s", e2);
            }
        }
    }

    /**
     * Wires the event library to this app's delegate and helper classes. Any Throwable is caught
     * and dropped, which leaves isYoloInit false so reportYoloEvent stays a no-op.
     */
    private void initYoloEvent() {
        try {
            EventConfig eventConfig = new EventConfig();
            eventConfig.application = (Application) AppContext.getContext();
            eventConfig.eventDelegateClass = BgEventDelegate.class;
            eventConfig.componentClass = ErrorReporter2.class;
            eventConfig.detectorClass = LogAdapter.class;
            eventConfig.handlerClass = NetworkRequestHandler.class;
            eventConfig.interceptorClass = EventStore.class;
            eventConfig.listenerClass = MainProcessChecker.class;
            EventInitializer.init(eventConfig);
            isYoloInit = true;
            Log.d(TAG, "reportYoloEvent init");
        } catch (Throwable e) {
        }
    }

    /**
     * Parameter names and builder fields are offset: stepConnectTime goes to setCostTime,
     * stepSendReqTime to setConnectTime and stepReceiveRespTime to setReceiveTime. The method is
     * upper-cased, so eventWithMethod must be non-null; the two Long extras are set only when
     * given.
     */
    private void realReportApi(String group, String eventWithMethod, int responseCode, int errorCode, String errorMsg, long stepConnectTime, long stepSendReqTime, long stepReceiveRespTime, Long mXdrProtocolType, Long mXdrType) {
        ApiReportParams.Builder builder = new ApiReportParams.Builder();
        builder.setGroup(group).setMethod(eventWithMethod.toUpperCase()).setCode(responseCode).setSubCode(errorCode).setMessage(errorMsg).setCostTime(stepConnectTime).setConnectTime(stepSendReqTime).setReceiveTime(stepReceiveRespTime);
        if (mXdrProtocolType != null) {
            builder.setExtraLong1(mXdrProtocolType);
        }
        if (mXdrType != null) {
            builder.setExtraLong2(mXdrType);
        }
        PMMReporter.getInstance().report(builder.build());
    }

    private void realReportCustom(long customId, Map<String, String> tagsMap, Map<String, String> extrasMap,
                                  Map<String, Float> floatMap, Map<String, Long> longMap) {
        PmmParams.PmmParamsBuilder builder = new PmmParams.PmmParamsBuilder()
                .setCustomId(customId).setTags(tagsMap).setExtras(extrasMap)
                .setLongFields(longMap).setFloatFields(floatMap);

        PMMReporter.getInstance().report(builder.build());
    }

    /**
     * Unlike reportCustom, the caller's maps are passed on without copying, and the caller's
     * extras map itself is handed to provider.appendExtras before the record is built.
     */
    private void realReportCustomError(int errorCode, int resultCode, String errorMsg, Map<String, String> tagsMap,
                                       Map<String, String> extrasMap,
                                       Map<String, Float> floatMap, Map<String, Long> longMap) {
        provider.appendExtras(extrasMap);
        ErrorReportParams.Builder builder = new ErrorReportParams.Builder()
                .setErrorType(ErrorReportParams.ErrorType.CUSTOM_ERROR)
                .setContext(AppContext.getContext())
                .setErrorCode(errorCode)
                .setResultCode(resultCode)
                .setServerIp(provider.getServerIp())
                .setTags(tagsMap).setExtras(extrasMap)
                .setLongFields(longMap).setFloatFields(floatMap);
        // A null message leaves the builder's default in place instead of setting null.
        if (errorMsg != null) {
            builder.setErrorMsg(errorMsg);
        }
        PMMReporter.getInstance().report(builder.build());
    }

    @Override
    public void init(ReportProvider provider) {
        // This only stops calls made after the background task has set isInit.
        if (isInit) {
            Log.warn(TAG, "already init");
            return;
        }
        if (provider == null) {
            Log.warn(TAG, "init report failed, provider is null");
            return;
        }
        this.provider = provider;
        // Shared with the event path through a static field on BgEventDelegate.
        BgEventDelegate.reportApi = provider;
        // initPmmReport runs on a background thread, so init returns before reporting is ready.
        ThreadUtil2.runInBackground(() -> {
            Log.d(TAG, "start init report");
            long start = System.currentTimeMillis();
            initPmmReport();
            Log.d(TAG, "end init report,consumerTime = %s", (System.currentTimeMillis() - start));

            // Set only after the environment is registered; report calls made before this point
            // are dropped, not queued.
            isInit = true;
        });
        // The event path starts on the calling thread, independently of the PMM init, when the
        // yoloEventReport flow-control switch (default true) allows it.
        if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("yoloEventReport", true) && !isYoloInit) {
            initYoloEvent();
        }
    }

    private void initPmmReport() {
        // The callbacks read the provider on each call, so they follow provider values that change
        // after init.
        PMMReporter.getInstance().setCallback(new PmmEnvironment() {
            @Override
            public boolean isNativeEnabled() {
                return false;
            }

            @Override
            public boolean isMainProcess() {
                return false;
            }

            @Nullable
            @Override
            public String getAlternatePid() {
                return provider.getBgIdCompat();
            }

            @NonNull
            @Override
            public String getAppName() {
                return provider.getAppName();
            }

            @NonNull
            @Override
            public String getChannel() {
                return provider.getChannel();
            }

            @NonNull
            @Override
            public String getPlatform() {
                return "2";
            }

            @Nullable
            @Override
            public String getPid() {
                return provider.getBgIdCompat();
            }

            @Nullable
            @Override
            public String getUid() {
                return provider.getUid();
            }

            @Override
            public boolean isDebuggable() {
                return provider.isDebuggable();
            }

            @Override
            public boolean isUploadEnabled() {
                return false;
            }

            @NonNull
            @Override
            public String getDeviceLevel() {
                return provider.getDeviceLevel();
            }

            @NonNull
            @Override
            public String getBizSide() {
                return provider.getBizSide();
            }

            @Override
            public NativeLibLoader getSoLoader() {
                return null;
            }

            @Override
            public void onTagsReady(@NonNull Map<String, String> baseTagsMap) {
            }

            // Keeps the map for refreshXmgId. manufacture, internal_no and isLowEndDevice are
            // filled only when missing or empty, so values already present are kept, while
            // sub_type is always overwritten.
            @Override
            public void fillCommonTags(@NonNull Map<String, String> baseTagsMap) {
                sCommonTagsMap = baseTagsMap;
                if (TextUtils.isEmpty(baseTagsMap.get("manufacture"))) {
                    baseTagsMap.put("manufacture", Build.MANUFACTURER);
                }
                if (TextUtils.isEmpty(baseTagsMap.get("internal_no"))) {
                    baseTagsMap.put("internal_no", String.valueOf(provider.getInternalNo()));
                }
                if (TextUtils.isEmpty(baseTagsMap.get("isLowEndDevice"))) {
                    baseTagsMap.put("isLowEndDevice", String.valueOf(provider.isLowEndDevice()));
                }

                baseTagsMap.put("sub_type", provider.getSubType());
            }

            @Override
            public void fillRuntimeTags(@NonNull Map<String, String> runTimeTags) {
                // Same five entries as fillCustomTags; logId is a fresh random UUID on every call,
                // so each record gets its own id.
                runTimeTags.put("isForeground", provider.isForeground());
                runTimeTags.put("logId", UUID.randomUUID().toString());
                runTimeTags.put("biz_svr_timestamp", String.valueOf(provider.getServerTime()));
                runTimeTags.put("is_wap", provider.getWapState());
                runTimeTags.put("appVersionCode", String.valueOf(provider.getVersionCode2()));
            }

            @Override
            public void fillExtraTags(@NonNull Map<String, String> extraTagsMap) {

            }

            @Override
            public void fillCustomTags(@NonNull Map<String, String> customLongTags) {
                customLongTags.put("isForeground", provider.isForeground());
                customLongTags.put("logId", UUID.randomUUID().toString());
                customLongTags.put("biz_svr_timestamp", String.valueOf(provider.getServerTime()));
                customLongTags.put("is_wap", provider.getWapState());
                customLongTags.put("appVersionCode", String.valueOf(provider.getVersionCode2()));
            }

            @Override
            public void fillPageTags(@NonNull Map<String, String> pageTags) {
            }

            @NonNull
            @Override
            public String getHost() {
                // The upload host comes from DomainApi's PMM domain rather than the provider.
                return ModuleApi.get(DomainApi.class).getDomain(DomainType.PMM);
            }

            @NonNull
            @Override
            public String getAppId() {
                // The app id is the provider's internal number as a decimal string, the same value
                // written to the internal_no tag.
                return String.valueOf(provider.getInternalNo());
            }

            @Override
            public boolean isBackgroundAllowed() {
                return true;
            }

            @Override
            public boolean isAllowedReport() {
                return true;
            }
        });
    }

    @Override
    public void refreshXmgId() {
        // No-op until PMMReporter has called fillCommonTags; afterwards pid and did in the stored
        // map both receive the same id from the provider.
        if (sCommonTagsMap != null) {
            sCommonTagsMap.put("pid", provider.getBgIdCompat());
            sCommonTagsMap.put("did", provider.getBgIdCompat());
        }
    }

    @Override
    public void reportApi(String group, String eventWithMethod, int responseCode, int errorCode, String errorMsg,
                          long stepConnectTime, long stepSendReqTime, long stepReceiveRespTime) {
        if (!isInit) {
            return;
        }
        // On the main looper the report is posted to a background thread; on any other thread it
        // runs inline on the caller.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            ThreadUtil2.runInBackground(() -> {
                realReportApi(group, eventWithMethod, responseCode, errorCode, errorMsg, stepConnectTime, stepSendReqTime, stepReceiveRespTime, null, null);
            });
        } else {
            realReportApi(group, eventWithMethod, responseCode, errorCode, errorMsg, stepConnectTime, stepSendReqTime, stepReceiveRespTime, null, null);
        }
    }

    /**
     * Same as reportApi but forwards the two optional Long fields, which realReportApi sets only
     * when non-null.
     */
    @Override
    public void reportApiV2(String group, String eventWithMethod, int responseCode, int errorCode, String errorMsg,
                            long stepConnectTime, long stepSendReqTime, long stepReceiveRespTime, Long mXdrProtocolType,
                            Long mXdrType) {
        if (!isInit) {
            return;
        }
        if (Looper.getMainLooper() == Looper.myLooper()) {
            ThreadUtil2.runInBackground(() -> {
                realReportApi(group, eventWithMethod, responseCode, errorCode, errorMsg, stepConnectTime, stepSendReqTime, stepReceiveRespTime, mXdrProtocolType, mXdrType);
            });
        } else {
            realReportApi(group, eventWithMethod, responseCode, errorCode, errorMsg, stepConnectTime, stepSendReqTime, stepReceiveRespTime, mXdrProtocolType, mXdrType);
        }
    }

    @Override
    public void reportCustom(long customId, Map<String, String> tagsMap, Map<String, String> extrasMap,
                             Map<String, Float> floatMap, Map<String, Long> longMap) {
        if (!isInit) {
            return;
        }
        // Negative custom ids are dropped without logging.
        if (customId < 0) {
            return;
        }
        // Inputs are copied into fresh maps, so null inputs become empty maps and the provider
        // below works on the copies; app_version then overrides any caller tag of that name.
        Map<String, String> newTagsMap = new HashMap<>();
        if (tagsMap != null) {
            newTagsMap.putAll(tagsMap);
        }
        newTagsMap.put("app_version", provider.getVersionName());
        Map<String, String> newExtrasMap = new HashMap<>();
        if (extrasMap != null) {
            newExtrasMap.putAll(extrasMap);
        }
        // isSupport64Bit is true only when the first 64-bit ABI entry is non-empty.
        boolean supportAbis = false;
        String[] abis = Build.SUPPORTED_64_BIT_ABIS;
        if (abis != null && abis.length > 0 && !TextUtils.isEmpty(abis[0])) {
            supportAbis = true;
        }
        newExtrasMap.put("isSupport64Bit", "" + supportAbis);
        // Non-empty ABIs are joined with a trailing comma, e.g. arm64-v8a and armeabi-v7a give
        // "arm64-v8a,armeabi-v7a,"; the key is omitted when the array is empty.
        String[] supportedAbis = Build.SUPPORTED_ABIS;
        if (supportedAbis != null && supportedAbis.length > 0) {
            StringBuilder builder = new StringBuilder();
            for (String supportedAbi : supportedAbis) {
                if (!TextUtils.isEmpty(supportedAbi)) {
                    builder.append(supportedAbi).append(",");
                }
            }
            newExtrasMap.put("supportAbis", builder.toString());
        }
        if (!StringUtils.isEmpty(provider.getEnvironment())) {
            newExtrasMap.put("env", provider.getEnvironment());
        }
        Map<String, Float> newFloatMap = new HashMap<>();
        if (floatMap != null) {
            newFloatMap.putAll(floatMap);
        }
        Map<String, Long> newLongMap = new HashMap<>();
        if (longMap != null) {
            newLongMap.putAll(longMap);
        }
        // The provider gets the copied maps last, so its additions can override caller and default
        // entries.
        provider.appendCommonTags(newTagsMap, newExtrasMap, newFloatMap, newLongMap);
        if (Looper.getMainLooper() == Looper.myLooper()) {
            ThreadUtil2.runInBackground(() -> {
                realReportCustom(customId, newTagsMap, newExtrasMap, newFloatMap, newLongMap);
            });
        } else {
            realReportCustom(customId, newTagsMap, newExtrasMap, newFloatMap, newLongMap);
        }
    }

    @Override
    public void reportCustomError(int errorCode, int resultCode, String errorMsg, Map<String, String> tagsMap,
                                  Map<String, String> extrasMap, Map<String, Float> floatMap, Map<String, Long> longMap) {
        if (!isInit) {
            return;
        }
        // Both codes must be non-negative; e.g. errorCode -1 with resultCode 0 is dropped
        // silently.
        if (errorCode >= 0 && resultCode >= 0) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                ThreadUtil2.runInBackground(() -> {
                    realReportCustomError(errorCode, resultCode, errorMsg, tagsMap, extrasMap, floatMap, longMap);
                });
            } else {
                realReportCustomError(errorCode, resultCode, errorMsg, tagsMap, extrasMap, floatMap, longMap);
            }
        }
    }

    @Override
    public void reportYoloEvent(Map<String, String> header) {
        if (!isYoloInit) {
            return;
        }
        // Sent immediately through the event library rather than PMMReporter, on the calling
        // thread.
        EventBuilder.create().setHeader(header).setImmediate(true).send();
        Log.d(TAG, "reportYoloEvent : %s", header);
    }

    @Override
    public ReportBuilder newMarmot() {
        // The builder captures isInit at this moment, so one obtained before the background init
        // finishes never sends, even if send is called later.
        return new MarmotBuilderFactory(provider, isInit).createBuilder();
    }
}
