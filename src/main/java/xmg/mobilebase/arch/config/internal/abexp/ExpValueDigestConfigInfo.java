package xmg.mobilebase.arch.config.internal.abexp;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * The config "ab_center.exp_value_digest_config": for the experiment version expVer, the values
 * that the experiment response sends only as digests, per key (digest -> value). encrypt == 1
 * items are looked up in the encrypted map, the others in the plain one.
 */
public class ExpValueDigestConfigInfo {

    @SerializedName("exp_ver")
    public long expVer;

    @SerializedName("digest_info_map")
    @Nullable
    public Map<String, Map<String, String>> digestInfoMap;

    @SerializedName("encrypted_digest_info_map")
    @Nullable
    public Map<String, Map<String, String>> encryptedDigestInfoMap;
}
