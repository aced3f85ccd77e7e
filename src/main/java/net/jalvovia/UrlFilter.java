package net.jalvovia;

import androidx.annotation.NonNull;

public interface UrlFilter {
    /**
     * Checks the given URL.
     *
     * @param url The URL to check
     */
    boolean isAllowed(@NonNull String url);
}
