/*
 * Adapts a Runnable into a RunnableFuture that a pool can run and a caller can wait on or cancel.
 * setRunnable wraps the runnable in a fresh FutureTask and decides whether logging is muted.
 * reinit then assigns biz, name and ids and reads that flag, so the two must run in that order, as
 * the constructor does. run() brackets the future between start() and finish(), and every Future
 * method delegates to the wrapped FutureTask.
 */
package app.threadpool.task;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import xmg.mobilebase.threadpool.NamedTask;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadType;
import xmg.mobilebase.threadpool.ThreadUtils;

public class FutureRunnableTask extends ManagedTask implements RunnableFuture {
   @NonNull
   private RunnableFuture future;
   @NonNull
   private Object runnable;

   public FutureRunnableTask(@NonNull ThreadBiz biz, @NonNull String name, @NonNull Runnable runnable, @NonNull ThreadType type) {
      this.setRunnable(runnable);
      this.reinit(biz, name, type);
   }

   @Override
   public Object get() throws InterruptedException, ExecutionException {
      return this.future.get();
   }

   @Override
   @NonNull
   public Object getRawTask() {
      return this.runnable;
   }

   @Override
   public void run() {
      long startTime = SystemClock.uptimeMillis();
      this.start();
      // FutureTask.run stores any exception for get() instead of throwing, so finish() is reached
      // even when the runnable fails. A future cancelled before running returns at once but is
      // still logged.
      this.future.run();
      this.finish(startTime);
   }

   public void reinit(@NonNull ThreadBiz biz, @NonNull String name, @NonNull ThreadType type) {
      super.init(biz, name, type);
      if (this.tracer != null) {
         this.tracer.cancelled = this.silent;
      }

      if (!this.silent) {
         this.displayName = ThreadUtils.buildTaskName(this.biz, this.name, this.taskId);
      }

   }

   public void setRunnable(@NonNull Runnable runnable) {
      this.future = new FutureTask<>(runnable, null);
      this.runnable = runnable;
      // An urgent NamedTask runs silently, with no submit or run log and no display name.
      this.silent = runnable instanceof NamedTask ? ((NamedTask) runnable).isUrgent() : false;
   }

   @Override
   public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
      return this.future.get(timeout, unit);
   }

   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      return this.future.cancel(mayInterruptIfRunning);
   }

   @Override
   @NonNull
   Object getTarget() {
      return this.runnable;
   }

   @Override
   public boolean isCancelled() {
      return this.future.isCancelled();
   }

   @Override
   public boolean isDone() {
      return this.future.isDone();
   }
}
