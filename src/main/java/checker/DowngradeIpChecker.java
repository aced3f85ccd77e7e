package checker;

import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.List;

import app.cdn3.UrlUtils2;

import cdn2.FetcherRecordManager;

import policy.UrlPolicy;

/**
 * Reaches the domain at one of its configured IPs (the request then carries the Host header).
 */
public class DowngradeIpChecker implements Checker {
    @NonNull
    @Override
    public Pair<Boolean, String> check(@NonNull String businessType, @NonNull String url, @NonNull String host) {
        List<String> ips = StrategyLookup.ipsOf(host);
        String current = UrlUtils2.getHost(url);
        for (String ip : ips) {
            if (FetcherRecordManager.isConnectiveDomainOpen(ip)) {
                return new Pair<>(true, UrlPolicy.replaceUrlHost(url, current, ip));
            }
        }
        return new Pair<>(false, url);
    }
}
