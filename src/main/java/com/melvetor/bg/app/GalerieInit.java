/*
 * Configures the Galerie upload service. initGalerie installs a GalerieConfig on GalerieService
 * that answers environment and version queries, supplies upload hosts through a shared static
 * HostInfoProvider, drops all reports through a no-op callback, and resolves names with its own
 * HttpDns.
 */
package com.melvetor.bg.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.network9.UrlUtils2;
import com.melvetor.bg.helper.network.DomainUrlProvider;

import java.util.Map;

import app.debug.DebugHelper;

import galerie.GalerieConfig;
import galerie.HostInfoProvider;
import galerie.ReportCallback;

import okhttp3.Dns;

import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.nova.dns.HttpDns;
import xmg.mobilebase.common.upload.task.GalerieService;

public class GalerieInit {
    /**
     * Both hosts are looked up from DomainUrlProvider on every call, so domain changes reach later
     * uploads. getUploadHost keeps only the host part of the configured upload URL.
     */
    static HostInfoProvider networkInfo = new HostInfoProvider() {
        @NonNull
        @Override
        public String getUploadHost() {
            return UrlUtils2.getHost(DomainUrlProvider.getInstance().getGalerieUploadUrl());
        }

        @NonNull
        @Override
        public String getNoLoginHost() {
            return DomainUrlProvider.getInstance().getGalerieNoLoginHost();
        }
    };

    /**
     * Both methods have empty bodies, so error codes and grouped metrics that Galerie reports are
     * discarded.
     */
    static ReportCallback noopReporter = new ReportCallback() {
        @Override
        public void report(int errorCode, String sptab, @Nullable Map<String, String> tag, @Nullable Map<String, Long> lm, @Nullable Map<String, Float> binTag) {
        }

        @Override
        public void reportGroup(@Nullable Map<String, String> sptab, @Nullable Map<String, String> tag, @Nullable Map<String, Long> lm, @Nullable Map<String, Float> binTag) {
        }
    };

    /**
     * Each call builds a new config object with its own HttpDns, while the host provider and the
     * reporter are shared static instances.
     */
    public static void initGalerie() {
        GalerieService.getInstance().setGalerieInnerImpl(new GalerieConfig() {

            // Created once per config instance and returned by every getDns call, so all lookups
            // through this config share one resolver.
            private final HttpDns httpDns = new HttpDns();

            @Override
            public boolean isTestEnv() {
                // Evaluated on each call, so a later change of the test environment type is seen
                // by subsequent queries.
                return DebugHelper.isTestEnvType();
            }

            @Override
            public String getVersionName() {
                return Foundation.instance().appTools().versionName();
            }

            @Override
            public String getChannel() {
                return "";
            }

            @Override
            public String getAppId() {
                return "";
            }

            @Override
            public String getPlatform() {
                return "3";
            }

            @Override
            public HostInfoProvider getHostInfoProvider() {
                return networkInfo;
            }

            @Override
            public ReportCallback getReportCallback() {
                return noopReporter;
            }

            @Override
            public String getExtraHeader() {
                return null;
            }

            @Override
            public int getSource() {
                return 0;
            }

            @Override
            public Dns getDns() {
                return httpDns;
            }
        });
    }
}
