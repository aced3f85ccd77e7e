package checker;

import android.util.Pair;

import androidx.annotation.NonNull;

import app.cdn3.WeightedRandomSelector;

import policy.UrlPolicy;

import xmg.mobilebase.cdn.model.CdnFirm;

/**
 * Preheat: a domain served by CDN vendors goes to one of the vendor domains, chosen by weight.
 * Without a preheat strategy for the domain and business, preheat is closed.
 */
public class PreheatChecker implements Checker {
    @NonNull
    @Override
    public Pair<Boolean, String> check(@NonNull String businessType, @NonNull String url, @NonNull String host) {
        CdnFirm firm = StrategyLookup.firmOf(host, businessType);
        if (firm == null) {
            return new Pair<>(false, url);
        }
        int index = WeightedRandomSelector.getInstance().pickWeightedIndex(firm.getWeightList(), false);
        if (index < 0 || index >= firm.getCdnFirmDomainList().size()) {
            return new Pair<>(false, url);
        }
        return new Pair<>(true, UrlPolicy.replaceUrlHost(url, host, firm.getCdnFirmDomainList().get(index)));
    }
}
