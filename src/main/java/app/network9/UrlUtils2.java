/*
 * Static helpers that pull the host and path out of URL strings, compare strings with null
 * handling, and read the URL of an OkHttp request, giving "" when there is no request or URL.
 */
package app.network9;

import android.net.Uri;

import androidx.annotation.NonNull;

import log.Logger;
import okhttp3.HttpUrl;
import okhttp3.Request;

public class UrlUtils2 {

    public static String getHost(@NonNull String url) {
        Uri uri = Uri.parse(url);
        if (uri == null) {
            Logger.logFormat("UrlUtils", "url:%s parse null", url);
            return "";
        }
        // Android's Uri returns null here for a URL without an authority, such as a relative path.
        return uri.getHost();
    }

    public static String getPath(@NonNull String url) {
        Uri uri = Uri.parse(url);
        if (uri == null) {
            Logger.logFormat("UrlUtils", "url:%s parse null", url);
            return "";
        }
        String path = uri.getPath();
        // A relative path such as "api/x" gets a leading slash; a null path is returned as null.
        if(path != null && !path.startsWith("/")) {
            path = "/" + path;
        }
        return path;
    }

    /**
     * The url's path as reports use it: a leading slash, no trailing slash, no query or fragment,
     * e.g. "https://h/api/x/?a=1" gives "/api/x". "" when the url has no path.
     */
    @NonNull
    public static String getNormalizedPath(@NonNull String url) {
        String path = getPath(url);
        if (path == null) {
            return "";
        }
        // The length > 1 check keeps a root path "/" intact, and the loop strips repeated trailing
        // slashes, so "/a//" becomes "/a".
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    public static boolean isEqual(String s1, String s2) {
        if (s1 != null && s2 != null) {
            return s1.equals(s2);
        }
        return s1 == null && s2 == null;
    }

    public static String getUrl(Request request) {
        if (request == null) return "";
        final HttpUrl url = request.url();
        if (url == null) return "";
        return url.toString();
    }

}
