/*
 * Offers a process-wide, lazily created resolver that, when debugging is enabled, replaces a
 * host's address with a configured IP override, either for that host or under the key "all".
 */
package app.prirora;

import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import log.Logger;
import net.tortezo.IpAddressParser;

public class DebugHostResolver {
    private ConcurrentHashMap<String, String> hostOverrides = new ConcurrentHashMap<>();
    private static DebugHostResolver instance;
    public static String logTag = "DebugChangeHostIp.";
    private static boolean debugEnabled;

    public static DebugHostResolver getInstance() {
        if (instance == null) {
            synchronized (DebugHostResolver.class) {
                if (instance == null) {
                    instance = new DebugHostResolver();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null, not an empty list, when debugging is off, the host is empty, or no override
     * passes the IP check, so callers need a null check.
     */
    public List<InetAddress> resolveHost(String host) throws UnknownHostException {
        List<InetAddress> overridedIp = null;
        if (debugEnabled && !TextUtils.isEmpty(host)) {
            long start = System.currentTimeMillis();
            String targetIp = null;
            // An entry for the specific host takes precedence over the "all" entry
            if (hostOverrides.containsKey("all")) {
                targetIp = hostOverrides.get("all");
            }
            if (hostOverrides.containsKey(host)) {
                targetIp = hostOverrides.get(host);
            }

            // Only strings the parser accepts as IP addresses reach getByName, and the result is a
            // single-address list; elapsed time is logged under the label timeout.
            if (!TextUtils.isEmpty(targetIp) && IpAddressParser.isIpAddress(targetIp)) {
                overridedIp = new ArrayList<>();
                overridedIp.add(InetAddress.getByName(targetIp));
                Logger.i(logTag, "changeIp:" + "host:" + host + "\tip:" + targetIp);
                Logger.i(logTag, "timeout:" + (System.currentTimeMillis() - start));
            }
        }

        return overridedIp;
    }


    public boolean isDebugEnabled() {
        return debugEnabled;
    }
}
