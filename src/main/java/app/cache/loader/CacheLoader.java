/*
 * Contract for reading a cached value of type T by spId and non-null domain, possibly null.
 */
package app.cache.loader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface CacheLoader<T> {
    @Nullable
    T load(long spId, @NonNull String domain);
}
