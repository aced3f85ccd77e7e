/*
 * Holds a value that callers of create() wait for until set() supplies an input, which is passed
 * through a two-step function. Before set(), override() swaps the second step; after set(), it
 * transforms the stored value.
 */
package xmg.mobilebase.arch.foundation.internal.util.function;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import xmg.mobilebase.arch.foundation.function.Function;
import xmg.mobilebase.arch.foundation.util.Functions;

public class FunctionalSupplier<T> extends CachedSupplier<T> {
    private DoubleFunction<T> function;
    private final CountDownLatch latch = new CountDownLatch(1);
    private T value;

    /**
     * Composes first, then then; for example, if first adds 1 and then doubles, apply(3) gives 8.
     */
    public static class DoubleFunction<T> implements Function<T, T> {
        private final Function<T, T> first;
        private Function<T, T> then;

        public DoubleFunction(Function<T, T> function) {
            this(function, Functions.identity());
        }

        @Override // xmg.mobilebase.arch.foundation.function.Function
        public T apply(T input) {
            return this.then.apply(this.first.apply(input));
        }

        void setThen(Function<T, T> function) {
            this.then = function;
        }

        DoubleFunction(Function<T, T> first, Function<T, T> then) {
            this.first = first;
            this.then = then;
        }
    }

    public FunctionalSupplier(Function<T, T> first, Function<T, T> then) {
        this.function = new DoubleFunction<>(first, then);
    }

    @Override // xmg.mobilebase.arch.foundation.internal.util.function.CachedSupplier
    public T create() {
        // Interrupts are swallowed and the wait is retried, so create() returns only after set()
        // counts down the latch.
        while (true) {
            try {
                this.latch.await();
                break;
            } catch (InterruptedException unused) {
            }
        }
        return this.value;
    }

    public void override(Function<T, T> function) {
        T current = this.value;
        // Before set() the value is still null, so the function replaces the pending second step
        // instead of being applied now.
        if (current != null) {
            this.value = function.apply(current);
        } else {
            this.function.setThen(function);
        }
        ref.set(null);
    }

    public void set(T input) {
        Objects.requireNonNull(input);
        this.value = this.function.apply(input);
        // Clearing function leaves set() usable once: a second call would find it null.
        this.function = null;
        this.latch.countDown();
    }
}
