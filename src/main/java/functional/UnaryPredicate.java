/*
 * Contract testing one non-null argument and returning a boolean verdict.
 */
package functional;

import io.reactivex.annotations.NonNull;

public interface UnaryPredicate<T> {
    boolean test(@NonNull T t);
}
