package xmg.mobilebase.common.upload.provider;

import okhttp3.Dns;

/**
 * The host app's side of the upload service: its identity, environment, hosts, resolver and
 * extension. GalerieService uses its own default until the app sets one.
 */
public interface GalerieInnerImpl {
    GalerieExtension getExtension();

    String getUserId();

    HostProvider getHostProvider();

    /**
     * GalerieService.PUBLIC_NETWORK or OFFICE_NETWORK.
     */
    int getNetworkEnvironment();

    Dns getDns();

    boolean isDebug();

    String getAppVersion();

    String getChannel();

    String getUserAgent();

    String getAppId();

    /**
     * The current access token of the logged-in user; empty when there is none.
     */
    default String getAccessToken() {
        return "";
    }
}
