/*
 * Minimal queue contract: offer, a poll that may return null, an emptiness check, and clear.
 */
package reactive.queue;

import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.Nullable;

public interface SimpleQueue<T> {
    boolean offer(@NonNull T value);

    @Nullable
    T poll();

    boolean isEmpty();

    void clear();
}
