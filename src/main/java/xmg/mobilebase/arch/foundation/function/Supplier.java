package xmg.mobilebase.arch.foundation.function;

/**
 * Gives a value on each call.
 */
public interface Supplier<T> {
    T get();
}
