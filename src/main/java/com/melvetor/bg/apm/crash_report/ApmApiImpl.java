/*
 * Connects the app to the APM libraries. initPapm stores the supplied DeviceInfo2, then sets up
 * three parts in order: the base ApmManager with an app-info provider, CrashPlugin with a
 * CrashState callback, and CatonPlugin with a caton config. Each callback answers either by
 * reading the stored provider or by delegating to a helper (DeviceInfoHelper, CrashStateKt,
 * CatonConfigDefaults), passing itself in. The stored provider also acts as the initialized flag:
 * the two throwable-logging methods do nothing until initPapm has run with a non-null argument.
 */
package com.melvetor.bg.apm.crash_report;

import android.app.Application;
import android.util.Printer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvetor.bg.api.apm.ApmApi;
import com.melvetor.bg.helper.network.DomainManager;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;
import com.google.auto.service.AutoService;

import deviceinfo.DeviceInfo2;

import app.config6.AppContext;

import app.crash.CrashPlugin;

import app.crash.callback.CrashState;
import app.crash.callback.CrashStateKt;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import app.monitor.DeviceInfoHelper;
import app.monitor.AppInfoProvider;

import app.thread2.TaskExecutor;

import xmg.mobilebase.apm.caton.CatonPlugin;
import xmg.mobilebase.apm.caton.CatonConfigDefaults;
import xmg.mobilebase.apm.caton.CatonConfig2;
import xmg.mobilebase.apm.common.ApmManager;

/**
 * AutoService generates the ServiceLoader registration, so ModuleApi-style lookups of ApmApi can
 * find this class without a direct reference.
 */
@AutoService(ApmApi.class)
public class ApmApiImpl implements ApmApi {

    private static final String TAG = "ApmApiImpl";

    /**
     * Null until initPapm succeeds. The anonymous callbacks read this field each time they are
     * invoked rather than copying it, so a later successful initPapm call changes what they
     * return.
     */
    private DeviceInfo2 apmInfoProvider;

    @Override
    public void initPapm(DeviceInfo2 apmInfoProvider) {
        // A null provider returns before any SDK is touched. If initPapm is only ever called with
        // null, the SDKs stay uninitialized and both log methods remain no-ops.
        if (apmInfoProvider == null) {
            return;
        }
        // Assigned before initBase because the provider callbacks built there read this field and
        // may be queried as soon as initApm receives them.
        this.apmInfoProvider = apmInfoProvider;
        // The base APM manager is set up first, ahead of the crash and caton plugins.
        initBase();
        initCrashSdk();
        initCatonSdk();
    }

    @Override
    public void logDartThrowable(Throwable throwable) {
        // Throwables logged before a successful initPapm are dropped silently rather than reaching
        // an uninitialized CrashPlugin.
        if (apmInfoProvider == null) {
            return;
        }
        CrashPlugin.getInstance().logDartError(throwable);
    }

    @Override
    public void logHandlerThrowable(Throwable throwable) {
        if (apmInfoProvider == null) {
            return;
        }
        // Same guard as logDartThrowable, but routed to the plugin's handled-exception path.
        CrashPlugin.getInstance().logHandledException(throwable);
    }

    private void initBase() {
        // The context from AppContext is cast to Application. If it is not one, the cast throws
        // ClassCastException and neither the crash nor the caton plugin is initialized.
        ApmManager.getInstance().initApm((Application) AppContext.getContext(), new AppInfoProvider() {
            @Override
            public void logError(String tag, String message, Throwable throwable) {
                Log.errorWithThrowable(tag, message, throwable);
            }

            @Override
            public int getNetworkType() {
                // Helper methods take the provider itself, so they can call back into its other
                // getters.
                return DeviceInfoHelper.getNetworkType(this);
            }

            @Override
            @NonNull
            public String getVersionName() {
                // Answers with the provider's getLanguage value, not with DeviceInfoHelper.
                return apmInfoProvider.getLanguage();
            }

            @Override
            public Map getExtraInfo() {
                return DeviceInfoHelper.getExtras(this);
            }

            @Override
            @NonNull
            public String getSummary(boolean forReport, boolean forUpload) {
                // Builds an https URL from the host DomainManager reports at call time, with a
                // fixed path. Both boolean flags are ignored, so every call with the same host
                // gives the same string.
                return "https://" + DomainManager.getInstance().getHost() + "/pmm/rhino/j.webp";
            }

            @Override
            public void print(CharSequence msg) {
                DeviceInfoHelper.log(this, msg);
            }

            @Override
            public void logDebug(String tag, String message) {
                Log.warn(tag, message);
            }

            @Override
            @NonNull
            public String getProcessName() {
                // Answers with the provider's getBgIdCompat value.
                return apmInfoProvider.getBgIdCompat();
            }


            @Override
            public void logWarning(String tag, String message, Throwable throwable) {
                Log.errorWithThrowable(tag, message, throwable);
            }

            @Override
            public String internalNo() {
                return DeviceInfoHelper.internalNo(this);
            }

            @Override
            @NonNull
            public String getChannel() {
                // String.valueOf turns the provider's numeric value into its decimal text, for
                // example 120 becomes "120".
                return String.valueOf(apmInfoProvider.getVersionCode2());
            }

            @Override
            @NonNull
            public Map<String, String> getConfigs() {
                // Returns the provider's map as it is, without copying it.
                return apmInfoProvider.getExtraParams();
            }

            @Override
            @NonNull
            public String getAppName() {
                // Answers with the provider's getUid value.
                return apmInfoProvider.getUid();
            }

            @Override
            public boolean isForeground() {
                return DeviceInfoHelper.isForeground(this);
            }

            @Override
            public void logFatal(String tag, String message, Throwable throwable) {
                Log.errorWithThrowable(tag, message, throwable);
            }

            @Override
            public String getManufacturer() {
                return DeviceInfoHelper.getManufacturer(this);
            }

            @Override
            public void logInfo(String tag, String message) {
                Log.error(tag, message);
            }

            @Override
            public String getBrand() {
                return DeviceInfoHelper.getBrand(this);
            }

            @Override
            public ProcessBuilder createProcessBuilder(List cmd, String label) {
                return DeviceInfoHelper.createProcessBuilder(this, cmd, label);
            }

            @Override
            public int getProcessId() {
                return DeviceInfoHelper.getProcessId(this);
            }

            @Override
            public Map getTags() {
                return DeviceInfoHelper.getHeaders(this);
            }

            @Override
            public void logTrace(String tag, String message) {
                Log.verbose(tag, message);
            }

            @Override
            public void logEvent(String tag, String message) {
                Log.info(tag, message);
            }

            @Override
            @NonNull
            public String getPackageName() {
                // Answers with the provider's getVersionName value.
                return apmInfoProvider.getVersionName();
            }

            @Override
            public boolean isMainProcess() {
                return DeviceInfoHelper.isMainProcess(this);
            }

            @Override
            public boolean isDebug() {
                return DeviceInfoHelper.isDebuggable(this);
            }

            @Override
            public Process exec(String[] cmd, String label) throws IOException {
                return DeviceInfoHelper.exec(this, cmd, label);
            }

            @Override
            public String getDeviceId() {
                return DeviceInfoHelper.getDeviceId(this);
            }

            @Override
            public int getVersionCode() {
                return DeviceInfoHelper.getVersionCode(this);
            }

            @Override
            public String getLanguage() {
                return DeviceInfoHelper.getLanguage(this);
            }

            @Override
            @NonNull
            public String getDetails(boolean forReport, boolean forUpload) {
                // Same host lookup as getSummary, but with a different fixed path. The flags are
                // again ignored.
                return "https://" + DomainManager.getInstance().getHost() + "/pmm/rhino/mmr.gif";
            }

            @Override
            @NonNull
            public String getOsVersion() {
                // The provider's getImei value takes priority. Only a null or empty string falls
                // through to DeviceInfoHelper, so "abc" is returned as is while "" leads to
                // getOsInfo.
                String imei = apmInfoProvider.getImei();
                if (imei != null && !imei.isEmpty()) {
                    return imei;
                }
                return DeviceInfoHelper.getOsInfo(this);
            }

            @Override
            public void reportEvent(final long groupId, @Nullable final Map<String, String> tagsMap, @Nullable final Map<String, String> strMap, @Nullable final Map<String, Float> floatMap, final boolean syncReport) {
                // syncReport decides whether the report runs on the caller's thread or is handed
                // to TaskExecutor. The same four arguments are passed in both cases, with null as
                // the fifth.
                if (syncReport) {
                    ModuleApi.get(ReportApi.class)
                            .reportCustom(groupId, tagsMap, strMap, floatMap, null);
                    // Logged after reportCustom returns, so a throw from reportCustom skips this
                    // log line.
                    Log.info(TAG, "reportTrackerData syncReport groupId = %s, strMap = %s, tagsMap = %s, floatMap = %s",
                            groupId, strMap, tagsMap, floatMap);
                } else {
                    // The parameters are final so the Runnable can capture them. The maps are
                    // captured by reference, so changes the caller makes before the task runs are
                    // what gets reported.
                    TaskExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            ModuleApi.get(ReportApi.class)
                                    .reportCustom(groupId, tagsMap, strMap, floatMap, null);
                            Log.info(TAG, "reportTrackerData: groupId = %s, strMap = %s, tagsMap = %s, floatMap = %s,",
                                    groupId, strMap, tagsMap, floatMap);
                        }
                    });
                    // Logged right after the task is queued, so this line can appear before the
                    // report and its own log line inside run().
                    Log.info(TAG, "reportTrackerData asyncReport groupId = %s", groupId);
                }
            }
        });
    }

    private void initCatonSdk() {
        // The config is handed to start; each answer except isCatonEnabled comes from
        // CatonConfigDefaults, evaluated against this instance.
        CatonPlugin.getInstance().start(new CatonConfig2() {
            @Override
            public boolean isCatonEnabled() {
                // Hard-wired to true, so caton detection is on whenever initPapm succeeds. The
                // other settings still follow CatonConfigDefaults.
                return true;
            }

            @Override
            public boolean isFrameRecordEnabled() {
                return CatonConfigDefaults.isFrameRecordEnabled(this);
            }

            @Override
            public boolean isTraceEnabled() {
                return CatonConfigDefaults.isTraceEnabled(this);
            }

            @Override
            public boolean isStackTraceEnabled() {
                return CatonConfigDefaults.isStackTraceEnabled(this);
            }

            @Override
            public boolean isReleaseFpsEnabled() {
                return CatonConfigDefaults.isReleaseFpsEnabled(this);
            }

            @Override
            public boolean isUploadEnabled() {
                return CatonConfigDefaults.isUploadEnabled(this);
            }

            @Override
            public boolean isFrameDetectEnabled() {
                return CatonConfigDefaults.isFrameDetectEnabled(this);
            }

            @Override
            public void setMessageLogger(Printer messageLooger) {
                // Forwards the Printer to CatonConfigDefaults together with this config.
                CatonConfigDefaults.setMessageLogger(this, messageLooger);
            }

            @Override
            public int getDetectMinLevel() {
                return CatonConfigDefaults.getDetectMinLevel(this);
            }

            @Override
            public int getFrameCountLimit() {
                return CatonConfigDefaults.getFrameCountLimit(this);
            }

            @Override
            public Map getExtraInfo(boolean dropFrame) {
                return CatonConfigDefaults.getExtraInfo(this, dropFrame);
            }
        });
    }

    private void initCrashSdk() {
        // The crash state callback mostly delegates to CrashStateKt, passing itself as the
        // receiver.
        CrashPlugin.getInstance().init(new CrashState() {
            @Override
            public boolean isBackground() {
                return CrashStateKt.isBackground(this);
            }

            @Override
            public String getSessionId() {
                return CrashStateKt.getSessionId(this);
            }

            @Override
            public int getStatus(int i) {
                // Returns Integer.MAX_VALUE for every index i, without consulting CrashStateKt.
                return Integer.MAX_VALUE;
            }

            @Override
            public boolean isDebug() {
                return CrashStateKt.isDebug(this);
            }

            @Override
            public Map getExtras(int i) {
                // The index i is passed through unchanged to getStateExtras.
                return CrashStateKt.getStateExtras(this, i);
            }

            @Override
            public boolean isAlive() {
                return CrashStateKt.isAlive(this);
            }

            @Override
            public void markReported() {
                // Only writes an info log under this fixed tag. Nothing here changes what
                // isReported returns, which comes from CrashStateKt.
                String processWrapper = "Papm.Crash.Plugin.Callback";
                Log.info(processWrapper, "crash plugin init");
            }

            @Override
            public long getTimestamp(int i) {
                // The value comes from CrashStateKt.getDuration for the same index.
                return CrashStateKt.getDuration(this, i);
            }

            @Override
            public boolean isReported() {
                return CrashStateKt.isReported(this);
            }

            @Override
            public String getPackageName() {
                return CrashStateKt.getPackageName(this);
            }

            @Override
            public String getProcessName() {
                return CrashStateKt.getProcessName(this);
            }
        });
    }
}
