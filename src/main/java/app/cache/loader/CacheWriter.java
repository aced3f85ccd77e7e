/*
 * Contract for storing a possibly null value of type T under spId and domain, returning a boolean.
 */
package app.cache.loader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface CacheWriter<T> {
    boolean save(long spId, @NonNull String domain, @Nullable T value);
}
