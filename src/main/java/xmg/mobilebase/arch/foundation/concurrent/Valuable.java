package xmg.mobilebase.arch.foundation.concurrent;

/**
 * A value worked out once, on the first get(), and kept.
 */
public interface Valuable<T> {
    T get();
}
