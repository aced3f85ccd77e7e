/*
 * Sampling rules for metrics, keyed by the exact sampling id. An id that is absent or maps to null
 * falls back to the inherited default rate, and strategy parameters come from a per-id map, null
 * when the id is absent.
 */
package xmg.mobilebase.pmm.sampling;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class MetricSamplingConfig extends PMMModelConfig {

    @Nullable
    @SerializedName("config")
    private Map<String, Integer> config;

    @Nullable
    @SerializedName("strategyConfig")
    private Map<String, SamplingStrategyParams> strategyConfig;

    @Override
    public int getSamplingRate(@NonNull String samplingId) {
        if (config != null && config.containsKey(samplingId)) {
            Integer samplingRate = config.get(samplingId);
            return samplingRate != null ? samplingRate : getDefaultSamplingRate();
        } else {
            return getDefaultSamplingRate();
        }
    }

    @Override
    public @Nullable SamplingStrategyParams getSamplingStrategyParams(@NonNull String samplingId) {
        if (strategyConfig != null && strategyConfig.containsKey(samplingId)) {
            return strategyConfig.get(samplingId);
        }
        return null;
    }

    @Nullable
    public Map<String, Integer> getConfig() {
        return config;
    }

    /**
     * Replaces the whole id-to-rate map, so ids missing from the new map fall back to the default
     * rate.
     */
    public void setConfig(@NonNull Map<String, Integer> config) {
        this.config = config;
    }
}
