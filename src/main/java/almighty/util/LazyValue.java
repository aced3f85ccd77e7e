/*
 * Computes a value once on first get, using double-checked locking on the instance.
 */
package almighty.util;

public abstract class LazyValue<T> {
    private volatile T value;

    public final T get() {
        T result = value;
        if (result == null) {
            synchronized (this) {
                result = value;
                if (result == null) {
                    // A null result from create() is not cached, so create() runs again on every
                    // later get.
                    value = result = create();
                }
            }
        }
        return result;
    }

    protected abstract T create();
}
