package eventutil;

import androidx.annotation.NonNull;

public class UrlUtil {
    public static String stripScheme(@NonNull String url) {
        if (url.startsWith("https://")) {
            return url.substring("https://".length());
        }
        if (url.startsWith("http://")) {
            return url.substring("http://".length());
        }
        return url;
    }
}
