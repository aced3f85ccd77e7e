/*
 * Gson-bound attempt counts: a default that stays 0 when the JSON omits it, and an optional
 * per-domain map.
 */
package xmg.mobilebase.cdn.model;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * How many attempts a fetch may make: per domain, else the default.
 */
@Keep
public class RetryInfo {
    @SerializedName("default_retry_count")
    private int defaultRetryCount;

    /**
     * Keys are domains, values attempt counts; null when the field is absent.
     */
    @SerializedName("domain_retry_count")
    @Nullable
    private Map<String, Integer> domainRetryCount;

    public int getDefaultRetryCount() {
        return defaultRetryCount;
    }

    @Nullable
    public Map<String, Integer> getDomainRetryCount() {
        return domainRetryCount;
    }
}
