package checker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Where a CDN fetch goes first (route strategy) and where it goes after a failure.
 */
public interface FallbackResolver {
    @NonNull
    String resolveRedirect(@NonNull String originUrl);

    /**
     * @param failedHost host of the attempt that failed
     * @param triedUrls  hosts already tried
     * @param errorCodes codes of the failures so far
     * @param host       the (redirected) domain of the resource
     */
    @NonNull
    String buildDowngradeUrl(@NonNull String businessType, @NonNull String url, @Nullable String failedHost,
                             @NonNull List<String> triedUrls, @Nullable List<Integer> errorCodes,
                             @Nullable String redirectUrl, @NonNull String host);
}
