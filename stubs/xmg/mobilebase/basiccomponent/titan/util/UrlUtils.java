package xmg.mobilebase.basiccomponent.titan.util;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Stand-in for the long-link SDK's url helper: the path of a url, and whether an api path is in a
 * list (an entry ending in "*" matches every path it starts).
 */
public class UrlUtils {
    @Nullable
    public static String getPathFromUrl(@Nullable String url) {
        if (url == null) {
            return null;
        }
        return Uri.parse(url).getPath();
    }

    public static boolean isApiMatch(@Nullable String api, @Nullable List<String> apis) {
        if (api == null || apis == null) {
            return false;
        }
        for (String entry : apis) {
            if (entry == null) {
                continue;
            }
            if (entry.endsWith("*") ? api.startsWith(entry.substring(0, entry.length() - 1)) : api.equals(entry)) {
                return true;
            }
        }
        return false;
    }
}
