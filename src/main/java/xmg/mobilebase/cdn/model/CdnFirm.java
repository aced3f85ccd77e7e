package xmg.mobilebase.cdn.model;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Preheat strategy of one domain: the CDN vendor domains that serve it, with weights
 * ("firm.example.com:70"), chosen among while preheat is open for the business.
 */
@Keep
public class CdnFirm {
    @SerializedName("domain")
    @Nullable
    private String domain;

    @SerializedName("cdn_firm_list")
    @Nullable
    private List<String> cdnFirmList;

    @SerializedName("business_types")
    @Nullable
    private List<String> businessTypes;

    private transient List<String> cdnFirmDomainList = new ArrayList<>();
    private transient List<Integer> weightList = new ArrayList<>();

    public void initDomainAndWeight() {
        if (cdnFirmDomainList == null) {
            cdnFirmDomainList = new ArrayList<>();
            weightList = new ArrayList<>();
        }
        WeightedDomains.parse(cdnFirmList, cdnFirmDomainList, weightList);
    }

    @Nullable
    public String getDomain() {
        return domain;
    }

    @NonNull
    public List<String> getCdnFirmDomainList() {
        return cdnFirmDomainList != null ? cdnFirmDomainList : new ArrayList<>();
    }

    @NonNull
    public List<Integer> getWeightList() {
        return weightList != null ? weightList : new ArrayList<>();
    }

    /**
     * True when the strategy names no business types (all) or names this one.
     */
    public boolean appliesTo(@Nullable String businessType) {
        return businessTypes == null || businessTypes.isEmpty() || businessTypes.contains(businessType);
    }
}
