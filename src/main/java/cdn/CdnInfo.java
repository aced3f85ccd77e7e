/*
 * Contract for the device, session and error fields a provider reports; among the strings, only
 * the Android id may be null.
 */
package cdn;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface CdnInfo {
    @NonNull
    String getXmgId();

    @NonNull
    String getCategory();

    @Nullable
    String getAndroidId();

    @NonNull
    String getSessionId();

    @NonNull
    String getUserId();

    @NonNull
    String getDeviceModel();

    @NonNull
    String getAppVersion();

    @NonNull
    String getNetworkType();

    long getTimestamp();

    int getErrorCode();
}
