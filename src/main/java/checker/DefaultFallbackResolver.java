/*
 * resolveRedirect swaps the URL's host for the route target UrlPolicy gives for that host, or
 * returns the URL unchanged. buildDowngradeUrl gathers candidates from StrategyLookup in priority
 * order. It returns the URL with the first candidate that is neither in triedUrls nor equal to
 * failedHost.
 */
package checker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import app.cdn3.UrlUtils2;

import policy.UrlPolicy;

import xmg.mobilebase.cdn.model.Backup;
import xmg.mobilebase.cdn.model.CdnFirm;

/**
 * Route strategy first; after a failure, the next untried domain of the resource: its CDN vendor
 * domains, then its back-to-origin domains, then its IPs, and at last the redirect URL.
 */
public class DefaultFallbackResolver implements FallbackResolver {
    @NonNull
    @Override
    public String resolveRedirect(@NonNull String originUrl) {
        String host = UrlUtils2.getHost(originUrl);
        // A URL without a host, or a host that has no route, leaves originUrl as it is.
        String target = host != null ? UrlPolicy.routeOf(host) : null;
        return target != null ? UrlPolicy.replaceUrlHost(originUrl, host, target) : originUrl;
    }

    @NonNull
    @Override
    public String buildDowngradeUrl(@NonNull String businessType, @NonNull String url, @Nullable String failedHost,
                                    @NonNull List<String> triedUrls, @Nullable List<Integer> errorCodes,
                                    @Nullable String redirectUrl, @NonNull String host) {
        List<String> candidates = new ArrayList<>();
        CdnFirm firm = StrategyLookup.firmOf(host, businessType);
        if (firm != null) {
            candidates.addAll(firm.getCdnFirmDomainList());
        }
        Backup backup = StrategyLookup.backupOf(host);
        if (backup != null) {
            candidates.addAll(backup.getBackupDomainList());
        }
        candidates.addAll(StrategyLookup.ipsOf(host));
        String current = UrlUtils2.getHost(url);
        for (String candidate : candidates) {
            // Entries of triedUrls are compared with bare candidate hosts, so only host strings
            // match, and duplicates among the candidates are simply skipped again. errorCodes
            // plays no part in the choice.
            if (!triedUrls.contains(candidate) && !candidate.equals(failedHost)) {
                return UrlPolicy.replaceUrlHost(url, current, candidate);
            }
        }
        // Once every candidate is used up, the last resort is redirectUrl, or the URL itself when
        // there is none.
        return redirectUrl != null ? redirectUrl : url;
    }
}
