/*
 * Extends TaskSubmitter with delayed execution: schedule runs a Runnable after a delay and returns
 * a ScheduledFuture, and scheduleCallable does the same for a Callable, yielding its result
 * through a Future.
 */
package xmg.mobilebase.threadpool;

import androidx.annotation.NonNull;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public interface ScheduledBizExecutor extends TaskSubmitter {
    @NonNull
    ScheduledFuture<?> schedule(@NonNull ThreadBiz biz, @NonNull String taskName, @NonNull Runnable run, long delay, @NonNull TimeUnit timeUnit);

    @NonNull
    <V> Future<V> scheduleCallable(@NonNull ThreadBiz biz, @NonNull String taskName, @NonNull Callable<V> callable, long delay, @NonNull TimeUnit timeUnit);
}
