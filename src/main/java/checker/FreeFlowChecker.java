package checker;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.List;

import cdn2.CdnConfigManager;

import policy.UrlPolicy;

import xmg.mobilebase.cdn.model.CdnTotalStrategy;
import xmg.mobilebase.cdn.model.FreeFlow;

/**
 * Sends the fetch to the free-flow domain of its domain when the config names one for the
 * business.
 */
public class FreeFlowChecker implements Checker {
    @NonNull
    @Override
    public Pair<Boolean, String> check(@NonNull String businessType, @NonNull String url, @NonNull String host) {
        CdnTotalStrategy strategy = CdnConfigManager.getInstance().getTotalStrategy();
        List<FreeFlow> list = strategy != null ? strategy.getFreeFlowStrategy() : null;
        if (list != null) {
            for (FreeFlow freeFlow : list) {
                if (freeFlow != null && host.equals(freeFlow.getDomain()) && freeFlow.appliesTo(businessType)
                        && !TextUtils.isEmpty(freeFlow.getFreeFlowDomain())) {
                    return new Pair<>(true, UrlPolicy.replaceUrlHost(url, host, freeFlow.getFreeFlowDomain()));
                }
            }
        }
        return new Pair<>(false, url);
    }
}
