package xmg.mobilebase.common.upload.provider;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * What the host app adds to uploads: the anti-token of a request and the place upload events are
 * reported to.
 */
public interface GalerieExtension {
    /**
     * The anti-token header value for this request url, or null when there is none.
     */
    @Nullable
    String getAntiToken(@NonNull String url);

    void report(@NonNull String event, @NonNull Map<String, String> tags, @NonNull Map<String, Long> values);
}
