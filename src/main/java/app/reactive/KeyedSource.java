package app.reactive;

import io.reactivex.annotations.Nullable;
import io.reactivex.l;

public abstract class KeyedSource<K, T> extends l<T> {

    final K key;

    protected KeyedSource(@Nullable K key) {
        this.key = key;
    }

}
