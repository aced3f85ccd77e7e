/*
 * Prepares values for tracking URLs: null becomes "", and otherwise SafeChars decides whether the
 * value is encoded with URLEncoder in UTF-8 or kept as it is, so text that already carries percent
 * escapes is not encoded a second time.
 */
package track.encode;

import android.util.Log;

import androidx.annotation.RestrictTo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import log.Logger;
import app.report2.ErrorReporter2;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class EncodeUtil {

    public static String encode(String s) {
        if (s == null) {
            return "";
        }

        try {
            // Values that already look percent-encoded are returned as-is and reported
            if (!SafeChars.isEncoded(s)) {
                return URLEncoder.encode(s, "UTF-8");
            } else {
                Logger.debug("Track.EncodeUtil", "get encoded value %s", s);
                Map<String, String> tags = new HashMap<>();
                tags.put("value", s);
                ErrorReporter2.report(126, tags);
                return s;
            }
        } catch (UnsupportedEncodingException e) {
            Logger.debug("Track.EncodeUtil", "UnsupportedEncodingException e:%s", Log.getStackTraceString(e));
            if (SafeChars.isEncoded(s)) {
                return URLEncoder.encode(s);
            }
            return s;
        } catch (IllegalArgumentException e) {
            // Falls back to the single-argument overload, which encodes with the platform's
            // default charset.
            Logger.debug("Track.EncodeUtil", "IllegalArgumentException e:%s", Log.getStackTraceString(e));
            return URLEncoder.encode(s);
        }
    }
}
