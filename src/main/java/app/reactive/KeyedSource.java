/*
 * Abstract RxJava Observable carrying a possibly null key, fixed at construction and visible
 * within the package.
 */
package app.reactive;

import io.reactivex.annotations.Nullable;
import io.reactivex.Observable;

public abstract class KeyedSource<K, T> extends Observable<T> {

    final K key;

    protected KeyedSource(@Nullable K key) {
        this.key = key;
    }

}
