package xmg.mobilebase.cdn.model;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * How a disabled domain is probed before it is used again: the domain (match type 0 exact,
 * 1 regex), the scheme (1 = http, else https) and the probe path.
 */
@Keep
public class CdnDetectUrl {
    @SerializedName("domain")
    @Nullable
    private String domain;

    @SerializedName("match_type")
    private int matchType;

    @SerializedName("detect_scheme")
    private int detectScheme;

    @SerializedName("detect_path")
    @Nullable
    private String detectPath;

    @Nullable
    public String getDomain() {
        return domain;
    }

    public int getMatchType() {
        return matchType;
    }

    public int getDetectScheme() {
        return detectScheme;
    }

    @Nullable
    public String getDetectPath() {
        return detectPath;
    }
}
