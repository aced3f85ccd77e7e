/*
 * Contract testing a pair of non-null arguments and returning a boolean verdict.
 */
package functional;

import io.reactivex.annotations.NonNull;

public   interface BinaryPredicate<T1,T2>  {
    boolean test(@NonNull T1 t1, @NonNull T2 t2);
}
