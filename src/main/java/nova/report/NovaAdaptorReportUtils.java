/*
 * Reports the outcome of a DNS hook to the tracking service and to the Nova host. reportHookError
 * sends an error report when errcode is non-zero. It then always sends tracking event 10638
 * through reportEvent, which forwards the same tags, fields and measures to EventTracker and then
 * to NovaAdaptor's host. For the "type_system_nova" library with refreshHook set, the system
 * WebView library name is read by reflection and attached to both reports.
 */
package nova.report;

import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.nova.NovaAdaptor;

import java.lang.reflect.Method;
import java.util.HashMap;

import log.Logger;

import xmg.mobilebase.core.track.api.pmm.params.ErrorReportParams;
import xmg.mobilebase.core.track.api.pmm.params.PmmParams;

import track.EventTracker;

public class NovaAdaptorReportUtils {
    public static void reportEvent(long pmmEventCode, @NonNull HashMap<String, String> tags, @NonNull HashMap<String, String> fields, @NonNull HashMap<String, Long> measures) {
        Logger.debugFormat("NovaAdaptorReportUtils", "tags:%s, fields:%s, values:%s", tags, fields, measures);

        // Float measures are always an empty map here.
        HashMap<String, Float> customMeasures = new HashMap<>();

        PmmParams param = new PmmParams.PmmParamsBuilder()
                .eventCode(pmmEventCode)
                .tags(tags)
                .stringValues(fields)
                .longValues(measures)
                .floatValues(customMeasures)
                .build();

        EventTracker.getInstance().report(param);

        // The host receives the same map objects the tracker was given.
        NovaAdaptor.getHost().report(pmmEventCode, tags, fields, measures);
    }


    /*
     * Reads the library name of the loaded system WebView package via reflection
     */
    @NonNull
    private static String getSystemWebViewLibraryName() {
        // The result stays empty when reflection fails, when no package is loaded, or when the
        // metadata entry is empty.
        String ret = "";
        try {
            Class<?> webViewFactoryClass = Class.forName("android.webkit.WebViewFactory");
            Method getLoadedPackageInfoMethod = webViewFactoryClass.getMethod("getLoadedPackageInfo");

            // getLoadedPackageInfo is static, so it is invoked with a null receiver.
            final PackageInfo webViewPackageInfo = (PackageInfo) getLoadedPackageInfoMethod.invoke(null);

            if (webViewPackageInfo != null) {
                // A null applicationInfo or metaData throws here and is caught below, leaving the
                // empty result.
                String libName = webViewPackageInfo.applicationInfo.metaData.getString("com.android.webview.WebViewLibrary");
                ret = TextUtils.isEmpty(libName) ? ret : libName;
                Logger.infoFormat("NovaAdaptorReportUtils", "system webview library name:%s", ret);
            }

        } catch (Throwable t) {
            Logger.errorFormat("NovaAdaptorReportUtils", "getSystemWebViewLibraryName error:%s", Log.getStackTraceString(t));
        }

        return ret;
    }

    public static void reportHookError(@NonNull String libType, int errcode, boolean refreshHook) {
        Logger.infoFormat("NovaAdaptorReportUtils", "libType:%s, errcode:%d, refreshHook:%s", libType, errcode, refreshHook);

        final boolean isCdnOrVitaLib = "type_system_nova".equals(libType);
        // This stays empty unless the error branch fetched the name. For example, with libType
        // "type_system_nova", refreshHook true and errcode 0, the event field system_webview_name
        // is "".
        String systemWebViewLibName = "";

        if (errcode != 0) {
            ErrorReportParams.Builder paramsBuilder = new ErrorReportParams.Builder()
                    .errorCode(-1)
                    .module(30002)
                    .errorMsg("dnshook fail")
                    .putPayload("lib_type", libType)
                    .putPayload("hook_errcode", String.valueOf(errcode))
                    .putPayload("refresh_hook", String.valueOf(refreshHook));

            // The reflective lookup runs only for this library type when the hook was refreshed.
            if (isCdnOrVitaLib && refreshHook) {
                systemWebViewLibName = getSystemWebViewLibraryName();
                paramsBuilder.putPayload("system_webview_name", systemWebViewLibName);
            }

            ErrorReportParams params = paramsBuilder.build();
            sendErrorReport(params);
        }

        HashMap<String, String> tags = new HashMap<>();
        HashMap<String, String> fields = new HashMap<>();
        HashMap<String, Long> measures = new HashMap<>();
        tags.put("module_hook", String.valueOf(true));
        tags.put("lib_type", libType);
        tags.put("hook_errcode", String.valueOf(errcode));
        tags.put("refresh_hook", String.valueOf(refreshHook));


        if (isCdnOrVitaLib && refreshHook) {
            fields.put("system_webview_name", systemWebViewLibName);
        }

        // This event is sent on every call, whether the hook succeeded or failed.
        reportEvent(10638L, tags, fields, measures);
    }

    public static void sendErrorReport(@Nullable ErrorReportParams params) {
        // A null params value is dropped without reporting.
        if (params == null) {
            return;
        }
        EventTracker.getInstance().reportError(params);
    }
}
