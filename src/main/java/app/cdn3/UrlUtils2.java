/*
 * Static string helpers for URLs: joining a list with commas, extracting the host, replacing an
 * https scheme with http, and cutting off a query string; none of them keep any state.
 */
package app.cdn3;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.List;

import log.Logger;

public class UrlUtils2 {

    public static String join(@NonNull List<String> ips) {
        int len = ips.size();
        // An empty list yields an empty string rather than null.
        if (len == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(ips.get(i));
            if (i != len - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }


    public static String getHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String host = "";
        try {
            Uri uri = Uri.parse(url);
            if (uri == null) {
                Logger.warnFormat("UrlUtils", "url:%s parse null", url);
                return "";
            }
            host = uri.getHost();
            // A URL with no authority, such as a bare path, gives a null host, which is turned
            // into an empty string.
            host = host != null ? host : "";
        } catch (Exception e) {
            Logger.warnFormat("Cdn.UrlUtil", "url:%s parse exception:%s", url, e.toString());
        }
        return host;
    }

    public static String httpsToHttp(@NonNull String url) {
        if(url.startsWith("https://")) {
            return "http://" + url.substring("https://".length());
        }
        return url;
    }

    public static String stripQuery(@NonNull String url) {
        if(url.contains("?")) {
            int index = url.indexOf("?");
            if(index != -1) {
                // Everything from the first "?" is dropped, including any fragment after it:
                // "a/b?x=1#f" becomes "a/b".
                url = url.substring(0, index);
            }
        }
        return url;
    }
}
