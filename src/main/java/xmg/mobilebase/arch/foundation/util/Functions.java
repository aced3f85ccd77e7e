package xmg.mobilebase.arch.foundation.util;

import xmg.mobilebase.arch.foundation.function.Function;
import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.arch.foundation.internal.util.function.CachedSupplier;

public class Functions {
    /**
     * A single shared instance, returned for every type argument.
     */
    private static final Function IDENTITY = obj -> obj;

    /**
     * Caches the first result of the wrapped supplier through CachedSupplier.
     */
    private static class SupplierSupplier<T> extends CachedSupplier<T> {
        private Supplier<T> supplier;

        public SupplierSupplier(Supplier<T> supplier) {
            this.supplier = supplier;
        }

        @Override // xmg.mobilebase.arch.foundation.internal.util.function.CachedSupplier
        protected T create() {
            // The field is cleared once the wrapped supplier yields a non-null result, so it can be
            // collected after that use. Every later create() returns null.
            Supplier<T> supplier = this.supplier;
            if (supplier != null) {
                T value = supplier.get();
                if (value != null) {
                    this.supplier = null;
                }
                return value;
            }
            return null;
        }
    }

    public static <T> Supplier<T> cache(Supplier<T> supplier) {
        return new SupplierSupplier<>(supplier);
    }

    public static <T> Function<T, T> identity() {
        return IDENTITY;
    }

    public static <T> Supplier<T> just(final T value) {
        // The same captured value is returned on every call.
        return () -> value;
    }
}
