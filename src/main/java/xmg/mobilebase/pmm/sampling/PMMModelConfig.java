/*
 * Shared base for per-item-type sampling rules parsed from JSON: the cold-start list, the ids that
 * skip global sampling, and default and global rates in parts of 10000. Subclasses supply the
 * lookup of a rate and a strategy for each id.
 */
package xmg.mobilebase.pmm.sampling;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import xmg.mobilebase.putils.MapUtils;

@Keep
public abstract class PMMModelConfig {

    @Nullable
    @SerializedName("coldStartOnlyList")
    private List<String> coldStartOnlyList;

    @Nullable
    @SerializedName("ignoreGlobalList")
    private List<String> ignoreGlobalList;

    @Nullable
    @SerializedName("default")
    private Integer defaultSamplingRate;

    @Nullable
    @SerializedName("global")
    private Integer globalSamplingRate;

    @Nullable
    public List<String> getColdStartOnlyList() {
        return coldStartOnlyList;
    }

    public int getDefaultSamplingRate() {
        // An unset rate falls back to 10000, which keeps every item.
        return defaultSamplingRate != null ? defaultSamplingRate : PMMSamplingManager.SAMPLING_RATE_BASE;
    }

    public int getGlobalSamplingRate() {
        return globalSamplingRate != null ? globalSamplingRate : PMMSamplingManager.SAMPLING_RATE_BASE;
    }

    @Nullable
    public List<String> getIgnoreGlobalList() {
        return ignoreGlobalList;
    }

    public boolean isIgnoreGlobalSampling(String samplingId) {
        // Matches the whole sampling id exactly; CustomErrorSamplingConfig overrides this to match
        // only the type part.
        return !MapUtils.isEmpty(ignoreGlobalList) && ignoreGlobalList.contains(samplingId);
    }

    public abstract int getSamplingRate(@NonNull String samplingId);

    public abstract @Nullable SamplingStrategyParams getSamplingStrategyParams(@NonNull String samplingId);
}
