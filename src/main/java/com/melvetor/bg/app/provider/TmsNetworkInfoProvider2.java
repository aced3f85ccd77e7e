/*
 * Feeds the network-monitor layer with connection settings: domain, IP and blocked-host lists from
 * DomainManager, a server host list chosen by environment, and a callback for failed connections.
 * Several getters return fixed empty or null values. Some return data other than their names
 * suggest: getToken gives the channel, getUserId gives the user agent and getHost gives the bg id.
 */
package com.melvetor.bg.app.provider;

import androidx.annotation.NonNull;

import app.debug.DebugHelper;
import app.netmonitor.AppInfoProvider;
import com.melvetor.bg.helper.network.CmtUtils;
import com.melvetor.bg.helper.network.DomainManager;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import xmg.mobilebase.arch.foundation.Foundation;

public class TmsNetworkInfoProvider2 extends BaseProvider implements AppInfoProvider {
    /**
     * Public and mutable, so any code can change the value that getNetworkType returns.
     */
    public static int port = 10002;

    @Override
    public boolean isEnabled() {
        // Active only in the pre-release environment.
        return DebugHelper.isPreReleaseEnv();
    }

    @Override
    public boolean isDebug() {
        // Both the local long-link switch and the remote "network.use_long_link" flag (default
        // true) must be on.
        return DebugHelper.isLongLinkEnabled() && ModuleApi.get(RemoteConfigApi.class).isFlowControl("network.use_long_link", true);
    }

    @Override
    public String getHost() {
        return getBgId();
    }

    @Override
    public String getRegion() {
        return DomainManager.getInstance().getRegion();
    }

    @Override
    public String getDeviceId() {
        return "";
    }

    @Override
    public String getUserId() {
        return TmsNetworkInfoProvider.getUserAgent();
    }

    @Override
    public String getUid() {
        return null;
    }

    @Override
    public String getToken() {
        return (String) Foundation.instance().appTools().channelV2().get();
    }

    @Override
    public String getChannel() {
        return null;
    }

    @Override
    public String getAppVersion() {
        return "";
    }

    @Override
    public String[] getPathList() {
        return new String[0];
    }

    @NonNull
    @Override
    public String[] getDomainList() {
        return DomainManager.getInstance().getDomainList();
    }

    @Override
    public String[] getIpList() {
        return DomainManager.getInstance().getIpList();
    }

    @Override
    public String[] getCertList() {
        if (DebugHelper.isTestEnvType()) {
            // The "bg.server.host" system property overrides the host in every environment.
            // Without it, the test environment falls back to its own address, and pre-release and
            // all other environments share one fallback.
            return new String[]{System.getProperty("bg.server.host", "203.0.113.10")};
        } else if (DebugHelper.isPreReleaseEnv()) {
            return new String[]{System.getProperty("bg.server.host", "203.0.113.20")};
        } else {
            return new String[]{System.getProperty("bg.server.host", "203.0.113.20")};
        }
    }

    @Override
    public void reportConnect(String ip, String remark, int i, long httpCode, long errCode) {
        // The arguments are passed to CmtUtils in a different order, with a fixed 3 in the third
        // slot. Any Throwable is swallowed, so a reporting failure never reaches the connecting
        // code.
        try {
            CmtUtils.reportFailure(remark, ip, 3, i, errCode, httpCode);
        } catch (Throwable ignore) {

        }
    }

    @Override
    public int getNetworkType() {
        return port;
    }

    @NonNull
    @Override
    public String[] getBlockedHosts() {
        return DomainManager.getInstance().getBlockedHosts();
    }
}
