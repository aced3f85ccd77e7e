/*
 * Adapts the app's own settings to the upload service's GalerieInnerImpl. Subclasses supply the
 * abstract values, and the overrides derive the service's network environment, debug flag, app
 * version, host provider and extension from them, returning empty strings for user id and user
 * agent.
 */
package galerie;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import okhttp3.Dns;

import xmg.mobilebase.common.upload.provider.GalerieExtension;
import xmg.mobilebase.common.upload.provider.GalerieInnerImpl;
import xmg.mobilebase.common.upload.provider.HostProvider;
import xmg.mobilebase.common.upload.task.GalerieService;

/**
 * The app's settings for the upload service, given as the app knows them (environment, version,
 * hosts, report callback, extra header); the upload service reads them through GalerieInnerImpl.
 */
public abstract class GalerieConfig implements GalerieInnerImpl {

    public abstract boolean isTestEnv();

    public abstract String getVersionName();

    public abstract String getPlatform();

    public abstract HostInfoProvider getHostInfoProvider();

    public abstract ReportCallback getReportCallback();

    /**
     * The anti-token header sent with upload requests; null for none.
     */
    public abstract String getExtraHeader();

    public abstract int getSource();

    @Override
    public abstract Dns getDns();

    @Override
    public GalerieExtension getExtension() {
        // The anti-token ignores the url, so every upload gets the same header value. report
        // forwards events with error code 0 and no float map, and drops them when no callback is
        // set.
        return new GalerieExtension() {
            @Nullable
            @Override
            public String getAntiToken(@NonNull String url) {
                return getExtraHeader();
            }

            @Override
            public void report(@NonNull String event, @NonNull Map<String, String> tags, @NonNull Map<String, Long> values) {
                ReportCallback callback = getReportCallback();
                if (callback != null) {
                    callback.report(0, event, tags, values, null);
                }
            }
        };
    }

    @Override
    public String getUserId() {
        return "";
    }

    @Override
    public HostProvider getHostProvider() {
        // Hosts are fetched once, when the provider is built, and the signature host is the
        // no-login host.
        final HostInfoProvider hosts = getHostInfoProvider();
        return new HostProvider() {
            @NonNull
            @Override
            public String getUploadHost() {
                return hosts.getUploadHost();
            }

            @NonNull
            @Override
            public String getSignatureHost() {
                return hosts.getNoLoginHost();
            }
        };
    }

    @Override
    public int getNetworkEnvironment() {
        // A test environment maps to the office network and anything else to the public one;
        // isDebug follows the same flag.
        return isTestEnv() ? GalerieService.OFFICE_NETWORK : GalerieService.PUBLIC_NETWORK;
    }

    @Override
    public boolean isDebug() {
        return isTestEnv();
    }

    @Override
    public String getAppVersion() {
        return getVersionName();
    }

    @Override
    public String getUserAgent() {
        return "";
    }
}
