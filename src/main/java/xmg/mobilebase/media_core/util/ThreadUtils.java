/*
 * Helpers for running work on a HandlerWrapper's thread and waiting for it.
 * tryInvokeAtFrontUninterruptibly posts a callable and blocks the caller on a latch until it
 * finishes or the timeout passes, then rethrows its exception or returns its result; the invoke
 * and run variants wrap it with no timeout or with a Runnable adapter. joinThread waits for a
 * thread to exit within a time budget while deferring interrupts, and postWithWhat sends a
 * runnable as a message tagged with a what code.
 */
package xmg.mobilebase.media_core.util;

import android.os.Message;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import log.Logger;

import xmg.mobilebase.threadpool.HandlerWrapper;

public class ThreadUtils {


    public static <V> V tryInvokeAtFrontUninterruptibly(
            HandlerWrapper handler, final Callable<V> callable, long timeout, TimeUnit timeUnit) {


        // Running inline on the handler's own thread avoids a deadlock: posting and then waiting
        // on the latch would block the very thread that must run the task.
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            try {
                return callable.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        // Local holder classes give the anonymous Runnable mutable slots, since it can only
        // capture effectively final locals; the latch countDown/await pair makes their writes
        // visible to the waiting thread.
        class ResultHolder {
            public V result;
        }
        ResultHolder resultHolder = new ResultHolder();

        class ErrorHolder {
            Exception error;
        }
        ErrorHolder errorHolder = new ErrorHolder();

        // invoke call
        CountDownLatch latch = new CountDownLatch(1);
        handler.post("invokeAtFrontUninterruptiblyWithTimeout", new Runnable() {
            @Override
            public void run() {
                try {
                    resultHolder.result = callable.call();
                } catch (Exception e) {
                    errorHolder.error = e;
                }
                // Counted down after the catch so an exception from the callable still releases
                // the waiter.
                latch.countDown();
            }
        });

        // Wait for the call to finish, bounded by the timeout if one is given.
        try {
            // A timeout of zero or less waits with no limit; after a timeout only a warning is
            // logged and the holders are read as they stand, giving null if the callable has not
            // finished, though it stays queued and may still run later.
            if (timeout <= 0) {
                latch.await();
            } else {
                if (!latch.await(timeout, timeUnit)) {
                    Logger.warn("ThreadUtils", "tryInvokeAtFrontUninterruptibly timeout");
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupt ends the wait early; the flag is restored so callers can still see it.
            Thread.currentThread().interrupt();
        }

        if (errorHolder.error != null) {
            throw new RuntimeException(errorHolder.error);
        }

        return resultHolder.result;
    }

    public static boolean joinThread(Thread thread, long timeoutMillis) {
        // The interrupt is only recorded here and restored after the loop, because a set flag
        // would make the next join throw at once.
        boolean interrupted = false;
        long timeStart = SystemClock.elapsedRealtime();
        long timeRemaining = timeoutMillis;
        // A timeoutMillis of zero or less skips joining and just reports whether the thread has
        // already ended.
        while (timeRemaining > 0) {
            try {
                thread.join(timeRemaining);
                break;
            } catch (InterruptedException e) {
                // Someone is asking us to return early at our convenience. We can't cancel
                // this operation, but we should preserve the information and pass it along.
                interrupted = true;
                // Remaining time is measured from the original start, so interruptions don't
                // stretch the total wait; e.g. a 1000 ms budget interrupted after 300 ms resumes
                // joining for 700 ms.
                long now = SystemClock.elapsedRealtime();
                timeRemaining = timeoutMillis - (now - timeStart);
            }
        }
        if (interrupted) {
            // Restore the interrupted status
            Thread.currentThread().interrupt();
        }

        return !thread.isAlive();
    }


    /**
     * The runnable becomes the message's callback, and setting what tags the message with that
     * code on the handler's queue.
     */
    public static void postWithWhat(@NonNull HandlerWrapper handler, Runnable runnable, final int what) {
        Message message = handler.obtainRunnableMessage("post", runnable);
        message.what = what;
        handler.sendMessage("post", message);
    }

    public static <V> V invokeAtFrontUninterruptibly(HandlerWrapper handler, Callable<V> callable) {


        // A zero timeout means the caller blocks until the callable has run.
        return tryInvokeAtFrontUninterruptibly(handler, callable, 0, TimeUnit.MILLISECONDS);


    }

    public static void runAtFrontUninterruptiblyWithTimeout(HandlerWrapper handler, final Runnable runnable, long timeout, TimeUnit timeUnit) {
        tryInvokeAtFrontUninterruptibly(
                handler,
                new Callable<Void>() {
                    @Override
                    public Void call() {
                        runnable.run();
                        return null;
                    }
                },
                timeout,
                timeUnit);
    }



}
