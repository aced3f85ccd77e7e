package checker;

import android.util.Pair;

import androidx.annotation.NonNull;

/**
 * One step of choosing the URL a CDN fetch starts with.
 */
public interface Checker {
    /**
     * @return whether the step applies, and the URL after the step (the given one when it does not
     * change it).
     */
    @NonNull
    Pair<Boolean, String> check(@NonNull String businessType, @NonNull String url, @NonNull String host);
}
