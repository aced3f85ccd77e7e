/*
 * Extracts the host or path from a URL string with Android's Uri, logging and returning an empty
 * string when parsing gives null.
 */
package utils;

import android.net.Uri;

import androidx.annotation.NonNull;

import log.Logger;

public class UrlUtils2 {
    private static final String TAG = "UrlUtils";

    public static String parseHost(@NonNull String url) {
        Uri uri = Uri.parse(url);
        if (uri == null) {
            Logger.f(TAG, "url:%s parse null", url);
            return "";
        }

        // Can still be null when the parsed URI has no host part.
        return uri.getHost();
    }

    public static String parsePath(@NonNull String url) {
        Uri uri = Uri.parse(url);
        if (uri == null) {
            Logger.f(TAG, "url:%s parse null", url);
            return "";
        }

        String path = uri.getPath();
        // Relative paths gain a leading slash, so "a/b" becomes "/a/b"; a null path is returned
        // unchanged.
        if (path != null && !path.startsWith("/")) {
            path = "/" + path;
        }

        return path;
    }
}
