package xmg.mobilebase.cdn.model;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * IPs a domain may be reached at directly when its names fail: domain -> IPs.
 */
@Keep
public class IpDowngradeAddress {
    @SerializedName("ip_map")
    @Nullable
    private Map<String, List<String>> ipMap;

    @Nullable
    public Map<String, List<String>> getIpMap() {
        return ipMap;
    }
}
