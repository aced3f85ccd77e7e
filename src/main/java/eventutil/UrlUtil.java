package eventutil;

import androidx.annotation.NonNull;

public class UrlUtil {
    public static String stripScheme(@NonNull String url) {
        if (url.startsWith("https://")) {
            return url.replace("https://", "");
        }
        if (url.startsWith("http://")) {
            return url.replace("http://", "");
        }
        return url;
    }
}
