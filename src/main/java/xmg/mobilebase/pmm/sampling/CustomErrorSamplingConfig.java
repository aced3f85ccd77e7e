/*
 * Sampling rules for custom errors, looked up by a sampling id of the form "<type>#<errorCode>",
 * split at the first "#". A rate or strategy is taken first from the error code within the type,
 * then from the type's default, then from the inherited default. Any exception during lookup, such
 * as an id with no "#", is logged and answered with the fallback.
 */
package xmg.mobilebase.pmm.sampling;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

import log.Logger;

import xmg.mobilebase.putils.MapUtils;

public class CustomErrorSamplingConfig extends PMMModelConfig {
    private static final String TAG = "PMM.CustomErrorSamplingConfig";

    /**
     * Maps a type to its default rate and to its rates per error code.
     */
    @Nullable
    @SerializedName("config")
    Map<String, SamplingConfig> config;

    /**
     * Maps a type to its default strategy and to its strategies per error code.
     */
    @Nullable
    @SerializedName("strategyConfig")
    Map<String, StrategyConfig> strategyConfig;

    @Override
    public int getSamplingRate(@NonNull String samplingId) {
        try {
            // Without a "#", indexOf returns -1 and substring(0, -1) throws; the catch then
            // returns the default rate. Example: "a#b" gives type "a" and code "b".
            String saplingType = samplingId.substring(0, samplingId.indexOf("#"));
            String errorCode = samplingId.substring(samplingId.indexOf("#") + 1);
            if (config != null && config.containsKey(saplingType)) {
                SamplingConfig samplingConfig = config.get(saplingType);
                if (samplingConfig.errorCodeSampling != null && samplingConfig.errorCodeSampling.containsKey(errorCode)) {
                    return samplingConfig.errorCodeSampling.get(errorCode);
                }
                if (samplingConfig.defaultSampling != null) {
                    return samplingConfig.defaultSampling;
                }
            }
            // A type with no entry, or whose entry has neither a matching code nor a "sampling"
            // value, gets the inherited default, which is 10000 when that is unset too.
            return getDefaultSamplingRate();
        } catch (Throwable e) {
            Logger.errorFormat(TAG, "getSamplingRate throw:%s, samplingId:%s", e.toString(), samplingId);
            return getDefaultSamplingRate();
        }
    }

    @Override
    public @Nullable SamplingStrategyParams getSamplingStrategyParams(@NonNull String samplingId) {
        try {
            String saplingType = samplingId.substring(0, samplingId.indexOf("#"));
            String errorCode = samplingId.substring(samplingId.indexOf("#") + 1);
            if (strategyConfig != null && strategyConfig.containsKey(saplingType)) {
                StrategyConfig samplingConfig = strategyConfig.get(saplingType);
                if (samplingConfig.errorCodeParams != null && samplingConfig.errorCodeParams.containsKey(errorCode)) {
                    return samplingConfig.errorCodeParams.get(errorCode);
                }
                // When the code has no entry, the type's default parameters are returned, and
                // these may be null.
                return samplingConfig.defaultParams;
            }
            return null;
        } catch (Throwable e) {
            Logger.errorFormat(TAG, "getSamplingRate throw:%s, samplingId:%s", e.toString(), samplingId);
            return null;
        }
    }

    @Override
    public boolean isIgnoreGlobalSampling(String samplingId) {
        try {
            List<String> ignoreGlobalList = getIgnoreGlobalList();
            String saplingType = samplingId.substring(0, samplingId.indexOf("#"));
            // Only the type part is matched against the ignore list, so every error code of a
            // listed type skips global sampling.
            return !MapUtils.isEmpty(ignoreGlobalList) && ignoreGlobalList.contains(saplingType);
        } catch (Throwable e) {
            Logger.errorFormat(TAG, "isIgnoreGlobalSampling throw:%s, samplingId:%s", e.toString(), samplingId);
            return false;
        }
    }


    static class StrategyConfig {
        @Nullable
        @SerializedName("default")
        private SamplingStrategyParams defaultParams;

        @Nullable
        @SerializedName("errorCodes")
        private Map<String, SamplingStrategyParams> errorCodeParams;
    }

    static class SamplingConfig {
        @Nullable
        @SerializedName("sampling")
        private Integer defaultSampling;

        @Nullable
        @SerializedName("errorCodes")
        private Map<String, Integer> errorCodeSampling;
    }
}
