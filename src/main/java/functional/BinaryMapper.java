/*
 * Contract mapping two non-null inputs to one non-null result.
 */
package functional;

import io.reactivex.annotations.NonNull;

public interface BinaryMapper<T1,T2,R> {

    @NonNull
    R apply(@NonNull T1 t1,@NonNull T2 t2);
}
