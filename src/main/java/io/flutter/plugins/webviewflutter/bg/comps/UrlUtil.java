/*
 * Maps a URL to a MIME type in two steps: extract the extension after stripping the fragment and
 * query, then look it up in a fixed table.
 */
package io.flutter.plugins.webviewflutter.bg.comps;

import android.text.TextUtils;

public class UrlUtil {
    public static String getFileExtensionFromUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            int fragment = url.lastIndexOf('#');
            if (fragment > 0) {
                url = url.substring(0, fragment);
            }

            int query = url.lastIndexOf('?');
            if (query > 0) {
                url = url.substring(0, query);
            }

            int filenamePos = url.lastIndexOf('/');
            // With no slash the whole string is the filename.
            String filename =
                    0 <= filenamePos ? url.substring(filenamePos + 1) : url;

            if (!filename.isEmpty()) {
                int dotPos = filename.lastIndexOf('.');
                // "archive." returns an empty string and ".hidden" returns "hidden".
                if (0 <= dotPos) {
                    return filename.substring(dotPos + 1);
                }
            }
        }

        return "";
    }

    public static String getMimeType(String extension){
        // extension must not be null, since a switch on a null String throws NullPointerException.
        // Matching is case-sensitive, so "PNG" and unknown extensions both return null.
        switch (extension){
            case "html":
                return "text/html";
            case "js":
                return "application/x-javascript";
            case "css":
                return "text/css";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "ico":
            case "ttf":
                return "application/octet-stream";
            case "json":
                return "application/json";
        }
        return null;
    }
}
