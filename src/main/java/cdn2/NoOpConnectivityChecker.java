/*
 * A UrlFilter that rejects every URL: isAllowed always returns false.
 */
package cdn2;

import androidx.annotation.NonNull;

import net.jalvovia.UrlFilter;

public class NoOpConnectivityChecker implements UrlFilter {


    @Override
    public boolean isAllowed(@NonNull String url) {
        return false;
    }

}
