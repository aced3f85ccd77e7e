package okhttp3.strategy;

import androidx.annotation.NonNull;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;

/**
 * The app's request limits for the HTTP client (installed through OkBizServiceHolder): signing
 * limits, per-path frequency limits and a mock host. The defaults limit nothing.
 */
public interface IOkBizService {
    default boolean enableSignLimit(Request request) {
        return false;
    }

    default boolean hitPathRunFrequencyLimit(int businessType, Request request, boolean checkEnable) {
        return false;
    }

    @NonNull
    String getPathLimitKey(@NonNull Request request);

    default boolean hitPathReadyFrequencyLimit(int businessType, Call call, Callback responseCallback) {
        return false;
    }

    String getMockUrl();
}
