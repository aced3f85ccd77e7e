/*
 * Resolves a URL's host to its first IP address through the system DNS resolver, for attaching to
 * network reports.
 */
package app.valtalio;

import androidx.annotation.WorkerThread;

import java.net.InetAddress;
import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;

import log.Logger;

import okhttp3.Dns;

class DnsResolver {
    @WorkerThread
    static String resolveHostIp(@Nonnull String url) {
        String ip;
        long currentTimeMillis = System.currentTimeMillis();
        try {
            String host = new URI(url).getHost();
            List<InetAddress> lookup = Dns.SYSTEM.lookup(host);
            // An empty result, like any exception from a malformed URL or a failed lookup, yields
            // an empty string.
            if (lookup == null || lookup.size() <= 0) {
                ip = "";
            } else {
                ip = lookup.get(0).getHostAddress();
            }
        } catch (Throwable e) {
            Logger.e("CmtUtils", "dns lookup getUrlIp exception", e);
            ip = "";
        }
        // The logged time includes the blocking lookup.
        Logger.traceFormat("CmtUtils", "get ip for %s cost %d", url, System.currentTimeMillis() - currentTimeMillis);
        return ip;
    }
}
