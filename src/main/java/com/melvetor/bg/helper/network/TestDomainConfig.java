/*
 * Supplies test-environment hosts and URLs as an alternative DomainManager delegate, with a
 * persisted switch that sends PMM traffic to the production host instead.
 */
package com.melvetor.bg.helper.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import app.network9.UrlUtils2;
import com.melvetor.bg.mbasic.logger.Log;
import app.config6.AppContext;

public class TestDomainConfig implements AppContextHolder {
    /**
     * Opened when the class initialises, so AppContext must already hold a context; multi-process
     * mode is requested for the file.
     */
    private static final SharedPreferences prefs = AppContext.getContext().getSharedPreferences("testDomainConfig", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

    /**
     * Read from preferences once at class load; after that, only setPmmReportOnline changes it in
     * this process.
     */
    public static boolean pmmReportOnline = prefs.getBoolean("pmm_report_online", false);

    public static void setPmmReportOnline(final boolean enable) {
        pmmReportOnline = enable;
        // The in-memory value changes at once, while apply writes the preference asynchronously.
        prefs.edit().putBoolean("pmm_report_online", enable).apply();
    }

    @Override
    public String getPmmHost() {
        if (pmmReportOnline) {
            Log.debug("TestDomainConfig", "use online");
            return DomainUrlProvider.getInstance().getPmmHost();
        } else {
            Log.debug("TestDomainConfig", "use test");
            return "pmm.test-env.example";
        }
    }

    @Override
    public String[] getIps() {
        return HostIps.testHostIps;
    }

    @Override
    public String getApiHost() {
        return UrlUtils2.getHost(getApiUrl());
    }

    @Override
    public String getApiUrl() {
        return DomainUrlProvider.getInstance().getApiTestUrl();
    }

    @Override
    public String[] getHostList() {
        // Holds only the test API host, unlike the production list.
        return new String[]{Uri.parse(getApiUrl()).getHost()};
    }

    @Override
    public String getUploadUrl() {
        return DomainUrlProvider.getInstance().getGalerieUploadTestUrl();
    }

    @Override
    public String[] getBlockedHosts() {
        return NetworkServiceUtils.getBlockedHosts();
    }
}
