/*
 * Gson fills one field per item-type key, and a key absent from the JSON leaves its field null, so
 * callers must check each getter. Every getter widens its field to PMMModelConfig, so the sampling
 * code handles all item types through one type.
 */
package xmg.mobilebase.pmm.sampling;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * The sampling config (config "pmm.pmm-metric-sampling"): one model config per item type, keyed
 * by the item type code (PMMSamplingManager.ITEM_TYPE_*). Custom errors use the per-error-code
 * form.
 */
@Keep
public class PMMSamplingConfig {
    /**
     * Null when the config has no API entry; the same holds for every field below.
     */
    @Nullable
    @SerializedName(PMMSamplingManager.ITEM_TYPE_API)
    private MetricSamplingConfig apiConfig;

    @Nullable
    @SerializedName(PMMSamplingManager.ITEM_TYPE_APP_PAGE)
    private MetricSamplingConfig appPageConfig;

    @Nullable
    @SerializedName(PMMSamplingManager.ITEM_TYPE_WEB_PAGE)
    private MetricSamplingConfig webPageConfig;

    @Nullable
    @SerializedName(PMMSamplingManager.ITEM_TYPE_STATIC)
    private MetricSamplingConfig staticConfig;

    @Nullable
    @SerializedName(PMMSamplingManager.ITEM_TYPE_DEFINED)
    private MetricSamplingConfig definedConfig;

    @Nullable
    @SerializedName(PMMSamplingManager.ITEM_TYPE_API_ERROR)
    private MetricSamplingConfig apiErrorConfig;

    @Nullable
    @SerializedName(PMMSamplingManager.ITEM_TYPE_RESOURCE_ERROR)
    private MetricSamplingConfig resourceErrorConfig;

    /**
     * The only field of a different class, so it can hold the per-error-code form.
     */
    @Nullable
    @SerializedName(PMMSamplingManager.ITEM_TYPE_CUSTOM_ERROR)
    private CustomErrorSamplingConfig customErrorConfig;

    @Nullable
    @SerializedName(PMMSamplingManager.ITEM_TYPE_FRONT_LOG)
    private MetricSamplingConfig frontLogConfig;

    @Nullable
    public PMMModelConfig getApiConfig() {
        return apiConfig;
    }

    @Nullable
    public PMMModelConfig getAppPageConfig() {
        return appPageConfig;
    }

    @Nullable
    public PMMModelConfig getWebPageConfig() {
        return webPageConfig;
    }

    @Nullable
    public PMMModelConfig getStaticConfig() {
        return staticConfig;
    }

    @Nullable
    public PMMModelConfig getDefinedConfig() {
        return definedConfig;
    }

    @Nullable
    public PMMModelConfig getApiErrorConfig() {
        return apiErrorConfig;
    }

    @Nullable
    public PMMModelConfig getResourceErrorConfig() {
        return resourceErrorConfig;
    }

    /**
     * The result loses its CustomErrorSamplingConfig type; a caller needing per-code settings must
     * cast it back.
     */
    @Nullable
    public PMMModelConfig getCustomErrorConfig() {
        return customErrorConfig;
    }

    @Nullable
    public PMMModelConfig getFrontLogConfig() {
        return frontLogConfig;
    }
}
