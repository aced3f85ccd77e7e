/*
 * Percent-encodes text as UTF-8 for native callers; @Keep stops shrinking tools from removing or
 * renaming the method that native code looks up.
 */
package xmg.mobilebase.ai.pnn.Encode;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlEncoder {

    @Keep
    public String encode(@NonNull String originText) {
        try {
            return URLEncoder.encode(originText.replaceAll("", ""), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is unchecked wrapping of an
            // exception the call cannot raise in practice.
            throw new RuntimeException(e);
        }
    }
}
