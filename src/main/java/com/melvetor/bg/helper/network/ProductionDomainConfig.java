/*
 * Supplies production hosts, URLs and IPs to DomainManager, which uses it as its default delegate.
 * Most values come from DomainUrlProvider, the IPs from HostIps.prodHostIps and the blocked hosts
 * from NetworkServiceUtils.
 */
package com.melvetor.bg.helper.network;

import android.net.Uri;

import app.network9.UrlUtils2;
import com.melvetor.bg.mbasic.domain.DomainApi;
import com.melvetor.bg.mbasic.domain.DomainType;
import com.melvetor.bg.mbasic.domain.Env;
import com.melvetor.bg.mbasic.domain.Region;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;

public class ProductionDomainConfig implements AppContextHolder {
    @Override
    public String[] getHostList() {
        // Returns a new seven-entry array on each call: the production API domains for Shanghai
        // and US, then the host of the current API URL, which may repeat one of them, then four
        // fixed hosts.
        return new String[]{
                ModuleApi.get(DomainApi.class).getDomain(DomainType.API, Env.PROC, Region.SHANG_HAI),
                ModuleApi.get(DomainApi.class).getDomain(DomainType.API, Env.PROC, Region.US),
                Uri.parse(getApiUrl()).getHost(),
                "meta.shop.example",
                "ccdn.img.example",
                "ccdn.mall.example",
                "cfg.img.example"
        };
    }

    @Override
    public String[] getIps() {
        return HostIps.prodHostIps;
    }

    @Override
    public String getApiHost() {
        // The host part of the same URL that getApiUrl returns.
        return UrlUtils2.getHost(DomainUrlProvider.getInstance().getApiUrl());
    }

    @Override
    public String getApiUrl() {
        return DomainUrlProvider.getInstance().getApiUrl();
    }

    @Override
    public String getPmmHost() {
        return DomainUrlProvider.getInstance().getPmmHost();
    }


    @Override
    public String getUploadUrl() {
        return DomainUrlProvider.getInstance().getGalerieUploadUrl();
    }

    @Override
    public String[] getBlockedHosts() {
        return NetworkServiceUtils.getBlockedHosts();
    }
}
