package xmg.mobilebase.cdn.model;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Route strategy: requests to a domain (exact, or a regex when match_type is 1) go to another.
 */
@Keep
public class RedirectModel {
    @SerializedName("from")
    @Nullable
    private String from;

    @SerializedName("to")
    @Nullable
    private String to;

    @SerializedName("match_type")
    private int matchType;

    @Nullable
    public String getFrom() {
        return from;
    }

    @Nullable
    public String getTo() {
        return to;
    }

    public int getMatchType() {
        return matchType;
    }
}
