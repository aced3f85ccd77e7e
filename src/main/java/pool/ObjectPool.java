package pool;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayDeque;

/**
 * Keeps up to capacity released objects for reuse. obtain/acquire hand out a kept object or a new
 * one from create(); release resets the object and keeps it while there is room, else drops it.
 * Safe to use from several threads.
 */
public abstract class ObjectPool<T> {

    private static final int DEFAULT_CAPACITY = 10;

    private final int capacity;
    @NonNull
    private final ArrayDeque<T> items;

    public ObjectPool() {
        this(DEFAULT_CAPACITY);
    }

    public ObjectPool(int capacity) {
        this.capacity = capacity;
        this.items = new ArrayDeque<>(Math.max(capacity, 1));
    }

    @NonNull
    protected abstract T create();

    /**
     * Clears an object before it goes back into the pool. By default a PoolableItem resets
     * itself.
     */
    protected void reset(@NonNull T item) {
        if (item instanceof PoolableItem) {
            ((PoolableItem) item).reset();
        }
    }

    @NonNull
    public T obtain() {
        T item;
        synchronized (items) {
            item = items.poll();
        }
        return item != null ? item : create();
    }

    @NonNull
    public T acquire() {
        return obtain();
    }

    public void release(@Nullable T item) {
        if (item == null) {
            return;
        }
        reset(item);
        synchronized (items) {
            if (items.size() < capacity) {
                items.push(item);
            }
        }
    }

    /**
     * An object that knows its pool and goes back to it with recycle().
     */
    public abstract static class PoolableItem {

        /**
         * The pool recycle() returns this object to; null means the object is not pooled.
         */
        @Nullable
        protected abstract ObjectPool getPool();

        protected void reset() {
        }

        @SuppressWarnings("unchecked")
        public void recycle() {
            ObjectPool pool = getPool();
            if (pool != null) {
                pool.release(this);
            }
        }
    }
}
