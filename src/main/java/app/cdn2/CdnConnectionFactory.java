/*
 * Decides for each URL whether a download goes through the CDN client or a plain OkHttp
 * connection, and supplies the OkHttp executor the CDN client is configured with. One OkHttpClient
 * is shared by the whole process and built lazily under a class lock. It uses HTTP/1.1 only, and
 * when the experiment flag is on and a resolver is available, DNS is answered by that resolver.
 * The CdnClient is also created lazily, on the first CDN-eligible URL, and every CdnConnection
 * this factory opens afterwards reuses it.
 */
package app.cdn2;

import android.content.Context;

import androidx.annotation.NonNull;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import app.exp.ExpConfigManager;
import app.galtavel.HostResolver;

import xmg.mobilebase.iris.IrisLogger;

import http.HttpConnection;
import http.HttpConnection.ConnectionFactory;
import http.OkHttpConnection;

import net.jalvovia.HttpExecutor;
import net.jalvovia.HttpExecutorBuilder;

import xmg.mobilebase.cdn.CdnClient;
import xmg.mobilebase.iris.IrisDownloadManager;
import xmg.mobilebase.iris.IrisUtils;
import xmg.mobilebase.irisinterface.IrisConnectType;

public class CdnConnectionFactory implements ConnectionFactory, HttpExecutorBuilder {
    /**
     * volatile lets the double-checked lazy initialisation below publish a fully built client to
     * other threads.
     */
    private static volatile OkHttpClient sharedClient;
    private volatile CdnClient cdnClient;

    @NonNull
    private static OkHttpClient getOkHttpClient() {
        if (sharedClient == null) {
            synchronized (CdnConnectionFactory.class) {
                if (sharedClient == null) {
                    final OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    // The flag and the resolver are read only when the client is first built, so
                    // later changes do not affect the shared client.
                    boolean openHttpDNS = ExpConfigManager.getExpProvider().isFlowControl("ab_get_ip_by_http_dns_5490", true);
                    if (openHttpDNS) {
                        HostResolver hostResolver = IrisDownloadManager.getStrategyConfig();
                        if (null != hostResolver) {
                            builder.dns(new DnsAdapter(hostResolver));
                        }
                    }
                    sharedClient = builder
                            .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                            .build();
                }
            }
        }
        return sharedClient;
    }

    @NonNull
    @Override
    public HttpConnection openConnection(@NonNull String url, int type) {
        IrisLogger.info("Iris.ConnectionFactory","url:" + url + " connectionType:" + type);
        HttpConnection connection = null;
        // A CDN connection needs the CDN connect type, a known context and a host on the CDN list,
        // and failing any one falls through to OkHttp. For example, a CDN-type request whose host
        // is not listed logs and then uses OkHttpConnection.
        if (type == IrisConnectType.CDN.value) {
            Context ctx = IrisDownloadManager.getContext();
            // 命中白名下的url才能走cdn
            if (ctx != null && IrisDownloadManager.isHostSupportCDN(IrisUtils.getHost(url))) {

                IrisLogger.info("Iris.ConnectionFactory","cover with cdn, url:" + url);
                if (null == cdnClient) {
                    synchronized (CdnConnectionFactory.class) {
                        if (null == cdnClient) {
                            // This factory is registered as the client's HttpExecutorBuilder,
                            // whose build() returns an OkHttpConnector over the shared client.
                            cdnClient = new CdnClient.CdnClientBuilder().setRequestBuilder(this)
                                    .setBusinessType("iris")
                                    .setContext(ctx)
                                    .build();
                        }
                    }
                }
                connection = new CdnConnection(cdnClient, url);
            } else {
                IrisLogger.info("Iris.ConnectionFactory","host not hit config.");
            }
        } else {
            IrisLogger.info("Iris.ConnectionFactory","use okhttp to connect.");
        }
        // Every path that did not create a CDN connection ends here, so the method never returns
        // null.
        if (null == connection) {
            connection = new OkHttpConnection(getOkHttpClient(), url);
        }
        return connection;
    }


    @NonNull
    @Override
    public HttpExecutor build() {
        return new OkHttpConnector(getOkHttpClient());
    }

    /**
     * Bridges OkHttp's Dns interface to HostResolver; lookup results and exceptions pass through
     * unchanged.
     */
    static class DnsAdapter implements Dns {
        private final HostResolver resolver;
        public DnsAdapter(@NonNull HostResolver hostResolver) {
            resolver = hostResolver;
        }

        @NonNull
        @Override
        public List<InetAddress> lookup(@NonNull String hostname) throws UnknownHostException {
            return resolver.lookup(hostname);
        }
    }
}
