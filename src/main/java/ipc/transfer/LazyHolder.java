/*
 * Creates one instance via InstanceFactory on the first get, then reuses it.
 */
package ipc.transfer;

import androidx.annotation.NonNull;

import factory.InstanceFactory;

import ipc.support.Assertions;

public class LazyHolder<T> {

    private Class<T> type;

    private volatile T value;

    public LazyHolder(@NonNull Class<T> type) {
        Assertions.assertNull(type);
        this.type = type;
    }

    /**
     * Double-checked locking on the volatile field creates the value once under concurrency; a
     * null result is retried on the next call.
     */
    public T get() {
        if (null == value) {
            synchronized (this) {
                if (null == value) {
                    value = InstanceFactory.create(type);
                }
            }
        }
        return value;
    }
}
