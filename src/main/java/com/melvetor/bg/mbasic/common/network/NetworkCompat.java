/*
 * Decides whether errors for a URL path are reported by matching the path's prefix against a list
 * that a remote config string can replace. The list and the last applied config are shared static
 * volatile state. shouldReportError checks a flow-control switch, refreshes the list, then scans
 * it.
 */
package com.melvetor.bg.mbasic.common.network;

import android.text.TextUtils;

import app.debug.DebugHelper;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NetworkCompat {

    /**
     * Starts empty, so an empty remote value equals it and triggers no refresh.
     */
    private static volatile String lastErrorReportConfig = "";
    // 默认需要上报网络错误的接口路径前缀，可被远程配置覆盖
    static volatile List<String> errorReportUrls = new ArrayList<String>() {{
        // Test and production environments get different prefixes; the entries after the if/else
        // go into both.
        if (DebugHelper.isTestEnvType()) {
            add("/general_auth/get_signature");
            add("/api/galerie/");
            add("/marvel-app/cn/api/kiana/wolverine/qcSampleAppGatewayHttpService/detail");
        } else {
            add("/api/galerie/cos_large_file");
            add("/api/galerie/public");
        }
        add("/api/one/pmm/log/report");
        add("/api/app/v1/");
        add("/api/app/v2/");
        add("/wiseman/pub/api/app/location/fastLocate");
        add("/api/phantom/");
    }};
    /**
     * Keeps the built-in list so that an empty config can restore it after a remote list has
     * replaced it.
     */
    private static final List<String> defaultErrorReportUrls = errorReportUrls;

    private static void refreshErrorReportUrls() {
        String config = ModuleApi.get(RemoteConfigApi.class).get("network.sdk_error_report_list", "");
        // Only a changed, non-null value is parsed, so repeated calls with the same config do
        // nothing.
        if (config != null && !TextUtils.equals(lastErrorReportConfig, config)) {
            Log.info("NetworkReporter", "checkErrorReportUrlConfig config=" + config);
            String[] urls = config.split(",");
            if (config.isEmpty()) {
                errorReportUrls = defaultErrorReportUrls;
                lastErrorReportConfig = config;
            } else if (urls != null && urls.length > 0) {
                // Example: "/a/,/b/" gives the prefixes "/a/" and "/b/", matched as written.
                errorReportUrls = Arrays.asList(urls);
                lastErrorReportConfig = config;
            }
        }
    }

    public static boolean shouldReportError(String urlPath) {
        if (urlPath != null) {
            // A null path or a failed flow-control check returns false without refreshing the
            // list.
            if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("report_sdk_network_error", true)) {
                refreshErrorReportUrls();
                for (String seedUrl : errorReportUrls) {
                    if (urlPath.startsWith(seedUrl)) return true;
                }
            }
        }
        return false;
    }

}
