/*
 * Receives the outcome of a long-link API call.
 */
package xmg.mobilebase.basiccomponent.titan.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Stand-in for the long-link SDK's API callback.
 */
public interface TitanApiCallBack {
    void onFailure(@NonNull TitanApiCall call, @NonNull Exception e);

    void onResponse(@NonNull TitanApiCall call, int errCode, @Nullable TitanApiResponse response);
}
