/*
 * Builds a value lazily through the subclass hook create() and caches it in an atomic reference,
 * so later get() calls return it without calling create() again.
 */
package xmg.mobilebase.arch.foundation.internal.util.function;

import java.util.concurrent.atomic.AtomicReference;

import xmg.mobilebase.arch.foundation.function.Supplier;

public abstract class CachedSupplier<T> implements Supplier<T> {
    final AtomicReference<T> ref = new AtomicReference<>(null);

    protected CachedSupplier() {
    }

    @Override // xmg.mobilebase.arch.foundation.function.Supplier
    public T get() {
        while (true) {
            T cached = this.ref.get();
            if (cached != null) {
                return cached;
            }
            T created = create();
            // Concurrent callers may each run create(); only the first non-null result wins the
            // compareAndSet, and the others loop and return that cached winner.
            if (created != null && this.ref.compareAndSet(null, created)) {
                return created;
            }
        }
    }

    protected abstract T create();
}
