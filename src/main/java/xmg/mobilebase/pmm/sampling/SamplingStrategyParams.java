/*
 * Strategy parameters for hash-based sampling, parsed from JSON. An algorithm of "random" switches
 * to plain random draws, and any other value keeps the salted hash.
 */
package xmg.mobilebase.pmm.sampling;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public class SamplingStrategyParams {
    @Nullable
    @SerializedName("identity")
    String identity;

    @Nullable
    @SerializedName("fixedSalt")
    String fixedSalt;

    @Nullable
    @SerializedName("variableSalt")
    String variableSalt;

    @Nullable
    @SerializedName("algorithm")
    String algorithm;
}
