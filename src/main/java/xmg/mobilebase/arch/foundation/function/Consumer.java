package xmg.mobilebase.arch.foundation.function;

/**
 * Takes one value and returns nothing.
 */
public interface Consumer<T> {
    void accept(T t);
}
