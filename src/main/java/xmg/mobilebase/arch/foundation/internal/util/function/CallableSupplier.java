package xmg.mobilebase.arch.foundation.internal.util.function;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import xmg.mobilebase.arch.foundation.function.Supplier;

/**
 * Blocks readers in get() until run() has produced a non-null result or failed; run() is meant to
 * execute once.
 */
public class CallableSupplier<T> implements Supplier<T>, Runnable {
    private T result;
    private Callable<T> callable;
    private Exception failure;
    private final CountDownLatch latch = new CountDownLatch(1);

    public CallableSupplier(Callable<T> callable) {
        this.callable = callable;
    }

    @Override // xmg.mobilebase.arch.foundation.function.Supplier
    public T get() {
        // An interrupt does not end the wait: it is swallowed and the await restarts.
        while (true) {
            try {
                this.latch.await();
                break;
            } catch (InterruptedException unused) {
            }
        }
        if (this.failure != null) {
            throw new RuntimeException(this.failure);
        }
        return this.result;
    }

    @Override // java.lang.Runnable
    public void run() {
        try {
            T call = this.callable.call();
            // The result is written before countDown(), so threads released by the latch see it.
            this.result = call;
            // A null result throws here, before countDown(); the catch below records it and
            // releases the waiters.
            if (call == null) {
                throw new NullPointerException("callable return's null: " + this.callable.toString());
            }
            // Dropping the callable after success releases it for collection.
            this.callable = null;
            this.latch.countDown();
            // Runs after waiters are released, so it may overlap with their use of the result.
            onResult(this.result);
        } catch (Exception e) {
            if (this.latch.getCount() != 0) {
                this.failure = e;
                this.latch.countDown();
            }
        }
    }

    protected void onResult(T value) {
    }
}
