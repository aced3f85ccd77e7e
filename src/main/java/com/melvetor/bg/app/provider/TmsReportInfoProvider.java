/*
 * Gives the reporting layer the app's identity, environment, network and device facts through
 * ReportProvider. The version name is turned into compact digits once, when the instance is built.
 * appendExtras adds the shared common parameters to a caller's map without overwriting the
 * caller's keys, and appendCommonTags adds the OTA version to the long tags. isEnabledFor decides
 * per URL whether reporting goes ahead, based on a remote flow-control switch. The other getters
 * forward to the network, domain, server-time and foundation helpers, or return fixed values.
 */
package com.melvetor.bg.app.provider;

import android.os.Build;
import android.text.TextUtils;

import app.debug.DebugFacade;
import app.debug.DebugHelper;
import app.config6.AppContext;
import com.melvetor.bg.app.TmsApplicationLike;
import com.melvetor.bg.helper.network.DomainManager;
import com.melvetor.bg.helper.report.ReportMarmotHelper;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.network.NetworkApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.report.ReportProvider;
import app.netfilter.UrlChecker;
import servertime.ServerTimeSync;
import app.monitor.ForegroundUtils;

import java.util.HashMap;
import java.util.Map;

import xmg.mobilebase.arch.foundation.Foundation;

public class TmsReportInfoProvider extends BaseProvider implements ReportProvider {
    /**
     * Set once from getVersionName while the object is constructed, so later version changes are
     * not picked up.
     */
    private final String formattedVersion = formatVersion();

    // "7.19.1" -> "71901"
    private String formatVersion() {
        String version = getVersionName();
        if (TextUtils.isEmpty(version)) return "unKnow";
        String[] arr = version.split("\\.");
        if (arr.length != 3) return "unKnow";

        // Only a one-character minor or patch part is padded with a zero, and the major part is
        // never padded, e.g. "7.5.12" gives "7"+"0"+"5"+"12" = "70512".
        StringBuilder sb = new StringBuilder(arr[0])
                .append(arr[1].length() > 1 ? "" : "0") // 次版本号补零
                .append(arr[1])
                .append(arr[2].length() > 1 ? "" : "0") // 修订号补零
                .append(arr[2]);
        return sb.toString();
    }

    @Override
    public String getAppName() {
        return "baogongb";
    }

    @Override
    public long getSessionId() {
        return 93L;
    }

    @Override
    public String getBizSide() {
        // In a debug environment the fixed value "60" replaces the flavor code.
        return DebugFacade.isDebugEnv() ? "60" : String.valueOf(getFlavorCode());
    }

    @Override
    public boolean isDebuggable() {
        return false;
    }


    @Override
    public Map<String, String> appendExtras(Map<String, String> params) {
        // A null argument gets a new map, so callers must use the returned map rather than their
        // own reference.
        if (params == null) {
            params = new HashMap<>();
        }

        for (Map.Entry<String, String> entry : ReportMarmotHelper.createCommonParamsMap().entrySet()) {
            // Keys the caller already set win, and only missing common parameters are added.
            if (!params.containsKey(entry.getKey())) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
        return params;
    }

    @Override
    public void appendCommonTags(Map<String, String> innerTags, Map<String, String> marmotDynamicTags, Map<String, Float> appendFloatValues, Map<String, Long> marmotDynamicLongTags) {
        // Only the long-tag map is written to, and a null map is skipped.
        if (marmotDynamicLongTags != null) {
            marmotDynamicLongTags.put("otaVersion", TmsApplicationLike.sMdmInfo.otaVersion);
        }
    }


    @Override
    public String getDnsIp() {
        return null;
    }

    @Override
    public String getWapState() {
        // The numeric network type is reported as text.
        return String.valueOf(ModuleApi.get(NetworkApi.class).netStatus().getNetworkType());
    }

    @Override
    public String getServerIp() {
        return DomainManager.getInstance().getDomain();
    }

    @Override
    public String getSubType() {
        return Foundation.instance().appTools().subtype();
    }

    @Override
    public String getDeviceLevel() {
        return null;
    }

    @Override
    public String isForeground() {
        return String.valueOf(ForegroundUtils.isForeground(AppContext.getContext(), true));
    }

    public String getFormattedVersion() {
        return formattedVersion;
    }

    @Override
    public String getEnvironment() {
        // The test check runs first, so an environment flagged as both test and pre-release
        // reports "test".
        if (DebugHelper.isTestEnvType()) {
            return "test";
        }
        if (DebugHelper.isPreReleaseEnv()) {
            return "staging";
        }

        return "prod";
    }

    @Override
    public boolean isLowEndDevice() {
        // Devices running below Android 7.0 count as low-end.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    @Override
    public long getServerTime() {
        return ServerTimeSync.getInstance().getCurrentServerTime();
    }

    @Override
    public long getInternalNo() {
        return Foundation.instance().appTools().internalNo();
    }

    @Override
    public boolean isEnabledFor(String url) {
        boolean result = true;
        // With the switch on (true is passed as the default), URLs that the checker matches for
        // "yolo" are turned off. When the switch is off, every URL stays enabled.
        if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("deprecate_not_white_yolo", true)) {
            result = !UrlChecker.matches(url, "", "yolo");
        }
        // Every decision is logged along with its URL.
        Log.debug("TmsReportInfoProvider", "enableYoloReport result=%s url=%s", result, url);
        return result;
    }

    @Override
    public String getChannel() {
        return Foundation.instance().appTools().channelV2().get();
    }
}
