/*
 * Resolves a URL's host through the system DNS, blocking the caller, for use in metric reports.
 */
package com.melvetor.bg.helper.network;

import androidx.annotation.WorkerThread;

import com.melvetor.bg.mbasic.logger.Log;

import java.net.InetAddress;
import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;

import okhttp3.Dns;

class IpResolver {

    @WorkerThread
    static String resolveIp(@Nonnull String url) {
        long start = System.currentTimeMillis();
        String ip = "";
        try {
            // Only the first address is used. A malformed URL, a missing host or a failed lookup
            // is caught and leaves the empty string. The time taken is logged either way.
            List<InetAddress> addresses = Dns.SYSTEM.lookup(new URI(url).getHost());
            if (addresses != null && addresses.size() > 0) {
                ip = addresses.get(0).getHostAddress();
            }
        } catch (Throwable throwable) {
            Log.e("CmtUtils-Bg","dns lookup getUrlIp exception", throwable);
        }
        Log.d("FlutterNetWorkPlugin","get ip for %s cost %d", url, System.currentTimeMillis() - start);
        return ip;
    }

}
