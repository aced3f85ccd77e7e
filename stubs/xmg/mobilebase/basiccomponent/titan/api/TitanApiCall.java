package xmg.mobilebase.basiccomponent.titan.api;

import androidx.annotation.NonNull;

/**
 * Stand-in for the long-link SDK's API call: the request sent.
 */
public class TitanApiCall {
    @NonNull
    private final TitanApiRequest request;

    public TitanApiCall(@NonNull TitanApiRequest request) {
        this.request = request;
    }

    @NonNull
    public TitanApiRequest request() {
        return request;
    }
}
