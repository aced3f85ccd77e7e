package xmg.mobilebase.cdn.model;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Free-flow (zero-rated) strategy: requests of the listed business types to the domain go to the
 * free-flow domain instead.
 */
@Keep
public class FreeFlow {
    @SerializedName("domain")
    @Nullable
    private String domain;

    @SerializedName("free_flow_domain")
    @Nullable
    private String freeFlowDomain;

    @SerializedName("business_types")
    @Nullable
    private List<String> businessTypes;

    @Nullable
    public String getDomain() {
        return domain;
    }

    @Nullable
    public String getFreeFlowDomain() {
        return freeFlowDomain;
    }

    public boolean appliesTo(@Nullable String businessType) {
        return businessTypes == null || businessTypes.isEmpty() || businessTypes.contains(businessType);
    }
}
