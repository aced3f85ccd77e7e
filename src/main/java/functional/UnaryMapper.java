/*
 * Contract turning one non-null input into a result whose nullability is unmarked.
 */
package functional;

import io.reactivex.annotations.NonNull;

public interface UnaryMapper<T,R> {
    R apply(@NonNull T data);
}
