/*
 * Fallback provider that acts as its own CdnInfo and returns fixed placeholders: literal ids and
 * category, empty strings for the other text fields, and -1 for the timestamp and error code.
 */
package cdn;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class DefaultCdnProvider implements CdnInfo, CdnProvider {
    @NonNull
    @Override
    public CdnInfo getInfo() {
        // Returning this means getInfo allocates nothing, and CdnFacade reads fields straight from
        // this object.
        return this;
    }

    @NonNull
    @Override
    public String getXmgId() {
        return "dummy_xmg_id";
    }

    @NonNull
    @Override
    public String getCategory() {
        return "others";
    }

    @Nullable
    @Override
    public String getAndroidId() {
        return "dummy_android_id";
    }

    @NonNull
    @Override
    public String getSessionId() {
        // An empty string rather than null keeps the @NonNull contract of CdnInfo.
        return "";
    }

    @NonNull
    @Override
    public String getUserId() {
        return "";
    }

    @NonNull
    @Override
    public String getDeviceModel() {
        return "";
    }

    @NonNull
    @Override
    public String getAppVersion() {
        return "";
    }

    @NonNull
    @Override
    public String getNetworkType() {
        return "";
    }

    @Override
    public long getTimestamp() {
        return -1;
    }

    @Override
    public int getErrorCode() {
        return -1;
    }
}
