/*
 * These are the two reporting calls of the upload service. GalerieConfig's extension only uses
 * report, passing error code 0, the event as sptab and a null float map.
 */
package galerie;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Where the upload service reports its events.
 */
public interface ReportCallback {
    void report(int errorCode, String sptab, @Nullable Map<String, String> tag, @Nullable Map<String, Long> lm, @Nullable Map<String, Float> binTag);

    void reportGroup(@Nullable Map<String, String> sptab, @Nullable Map<String, String> tag, @Nullable Map<String, Long> lm, @Nullable Map<String, Float> binTag);
}
