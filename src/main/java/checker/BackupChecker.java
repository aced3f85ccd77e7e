/*
 * check first asks FetcherRecordManager whether the URL's current host is still enabled for the
 * business, and keeps the URL if so. Otherwise it looks up the back-to-origin entry for the
 * resource's domain and keeps only its enabled backup domains with their weights. It then picks
 * one of those by weight through WeightedRandomSelector and swaps it in for the current host.
 */
package checker;

import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import app.cdn3.UrlUtils2;
import app.cdn3.WeightedRandomSelector;

import cdn2.FetcherRecordManager;

import policy.UrlPolicy;

import xmg.mobilebase.cdn.model.Backup;

/**
 * Keeps the fetch on its domain while that domain is enabled; a domain disabled after failures
 * gives way to an enabled back-to-origin domain. False when neither can be used.
 */
public class BackupChecker implements Checker {
    @NonNull
    @Override
    public Pair<Boolean, String> check(@NonNull String businessType, @NonNull String url, @NonNull String host) {
        String current = UrlUtils2.getHost(url);
        if (FetcherRecordManager.checkDomainEnabled(businessType, current)) {
            return new Pair<>(true, url);
        }
        Backup backup = StrategyLookup.backupOf(host);
        if (backup != null) {
            List<String> domains = new ArrayList<>();
            List<Integer> weights = new ArrayList<>();
            // Each weight is taken at the same index as its domain, so the pairs stay aligned
            // after filtering. For example, backups [a, b, c] with weights [1, 2, 3] and b
            // disabled become [a, c] and [1, 3].
            for (int i = 0; i < backup.getBackupDomainList().size(); i++) {
                String domain = backup.getBackupDomainList().get(i);
                if (FetcherRecordManager.checkDomainEnabled(businessType, domain)) {
                    domains.add(domain);
                    weights.add(backup.getWeightList().get(i));
                }
            }
            if (!domains.isEmpty()) {
                int index = WeightedRandomSelector.getInstance().pickWeightedIndex(weights, false);
                // An index outside the filtered list falls through to the false result with the
                // URL unchanged.
                if (index >= 0 && index < domains.size()) {
                    return new Pair<>(true, UrlPolicy.replaceUrlHost(url, current, domains.get(index)));
                }
            }
        }
        return new Pair<>(false, url);
    }
}
