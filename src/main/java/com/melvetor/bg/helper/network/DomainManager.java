/*
 * Process-wide singleton that holds the active data region and answers host and URL queries by
 * forwarding them to a replaceable AppContextHolder delegate, a ProductionDomainConfig by default.
 * replaceHost rewrites the host of a URL from a remote-config map while the region is cn, and
 * reports each rewritten URL through ThreadUtil2 when flow control allows. switchRegion updates
 * the region here and in DomainApi, and can initialise the upgrade module again.
 */
package com.melvetor.bg.helper.network;

import android.net.Uri;

import com.melvetor.bg.mbasic.domain.DomainApi;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.upgrade.AppUpgradeApi;

import java.util.HashMap;
import java.util.Map;

import log.Logger;
import app.thread.ThreadUtil2;
import upgrade.UpgradeInfoProvider;
import app.netfilter.UrlChecker;

public class DomainManager implements AppContextHolder {
    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile DomainManager instance;

    /**
     * Region in effect, starting as cn; replaceHost only rewrites hosts while it is cn, and
     * getRegion returns its enum name.
     */
    private DomainDR currentDr;
    private DomainDR configuredDr;

    private AppContextHolder delegate;

    /**
     * Fallback returned by getHostReplaceConfig when remote config holds no map; this class never
     * adds entries to it.
     */
    Map<Object, Object> hostReplaceMap = new HashMap<>();

    private DomainManager() {
        configuredDr = DomainDR.cn;
        currentDr = DomainDR.cn;
        delegate = new ProductionDomainConfig();
    }

    public static DomainManager getInstance() {
        if (instance == null) {
            synchronized (DomainManager.class) {
                if (instance == null) {
                    instance = new DomainManager();
                }
            }
        }
        return instance;
    }

    void reportReplacedUrl(final String url) {
        RemoteConfigApi remoteConfig = ModuleApi.get(RemoteConfigApi.class);
        // The URL is reported only when the flow-control check on this key passes, with true as
        // the default; the report is posted through ThreadUtil2 instead of running inside
        // replaceHost.
        if (remoteConfig.isFlowControl("check_replace_origin_url", true)) {
            ThreadUtil2.post(new Runnable() {
                @Override
                public void run() {
                    //上报原始域名
                    UrlChecker.check(url, "", "replace");
                }
            });

        }
    }


    public Map<Object, Object> getHostReplaceConfig() {
        RemoteConfigApi remoteConfigApi = ModuleApi.get(RemoteConfigApi.class);
        // Read from remote config on every call, so a config update changes the replacements at
        // once; keys are original hosts and values are replacement hosts.
        Map hostConfig = remoteConfigApi.getObject("network.host_replace_config", Map.class);
        if (hostConfig == null) {
            return hostReplaceMap;
        }
        return hostConfig;
    }


    public String replaceHost(String originUrl) {
        if (currentDr != DomainDR.cn) {
            return originUrl;
        }
        // Null and empty URLs are returned unchanged.
        if (originUrl == null || originUrl.isEmpty()) {
            return originUrl;
        }
        Uri uri = Uri.parse(originUrl);
        if (uri == null) {
            Logger.warn("NetworkDomain", "replaceHost url:%s parse null", originUrl);
            return originUrl;
        }
        String host;
        host = uri.getHost();

        Map<Object, Object> hostReplaceMap = getHostReplaceConfig();
        // An entry whose value is not a String, or is an empty string, leaves the URL unchanged
        // and nothing is reported.
        if (hostReplaceMap.containsKey(host) && hostReplaceMap.get(host) instanceof String) {
            String replaceHost = (String) hostReplaceMap.get(host);
            if (replaceHost != null && !replaceHost.isEmpty()) {
                reportReplacedUrl(originUrl);
                int index = originUrl.indexOf(host, Math.max(originUrl.indexOf("//"), 0));
                return index < 0 ? originUrl
                        : originUrl.substring(0, index) + replaceHost + originUrl.substring(index + host.length());
            }
        }
        return originUrl;
    }

    /**
     * A null region is ignored. The region is stored here before DomainApi is told, and unless
     * skipUpgrade is true the upgrade module is initialised again with a new UpgradeInfoProvider.
     */
    public void switchRegion(DomainDR dr, boolean skipUpgrade) {
        if (dr != null) {
            currentDr = dr;
            DomainApi domainApi = ModuleApi.get(DomainApi.class);
            domainApi.setRegion(dr.toRegion());
            if (!skipUpgrade) {
                AppUpgradeApi appUpgradeApi = ModuleApi.get(AppUpgradeApi.class);
                appUpgradeApi.init(new UpgradeInfoProvider());
            }
        }
    }


    /**
     * Ignoring null keeps the delegate non-null, since the constructor also sets one, so the
     * forwarding getters below always have a target.
     */
    public void setDelegate(AppContextHolder delegate) {
        if (delegate == null) {
            return;
        }
        this.delegate = delegate;
    }

    public void setDomainDR(DomainDR domainDR) {
        this.configuredDr = domainDR;
    }

    public void reset() {

    }

    /**
     * Each AppContextHolder method returns the delegate's value unchanged.
     */
    @Override
    public String[] getIps() {
        return delegate.getIps();
    }

    @Override
    public String getApiHost() {
        return delegate.getApiHost();
    }

    @Override
    public String getApiUrl() {
        return delegate.getApiUrl();
    }

    @Override
    public String getPmmHost() {
        return delegate.getPmmHost();
    }

    @Override
    public String[] getHostList() {
        return delegate.getHostList();
    }

    @Override
    public String getUploadUrl() {
        return delegate.getUploadUrl();
    }

    @Override
    public String[] getBlockedHosts() {
        return delegate.getBlockedHosts();
    }

    @Override
    public String getHost() {
        return delegate.getHost();
    }

    /**
     * Scheme and host of the API server; request paths are appended to it.
     */
    public String getBaseUrl() {
        return delegate.getApiUrl();
    }

    /**
     * getBaseUrl, getApiDomain and getAuthHost all return the delegate's API URL, while getDomain
     * returns only the API host.
     */
    public String getApiDomain() {
        return delegate.getApiUrl();
    }

    /**
     * The server that hands out upload signatures (the API server).
     */
    public String getAuthHost() {
        return delegate.getApiUrl();
    }

    public String getDomain() {
        return delegate.getApiHost();
    }

    /**
     * getDomainList and getIpList are aliases of getHostList and getIps.
     */
    public String[] getDomainList() {
        return delegate.getHostList();
    }

    public String[] getIpList() {
        return delegate.getIps();
    }

    /**
     * The data region in use, e.g. "cn".
     */
    public String getRegion() {
        return currentDr.name();
    }
}
