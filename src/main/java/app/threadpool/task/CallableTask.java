/*
 * Wraps a Callable as a TaskBase so a pool can run it with the shared logging and tracing. The
 * constructor names the task, and call() runs the callable between start() and finish().
 */
package app.threadpool.task;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.concurrent.Callable;

import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadType;
import xmg.mobilebase.threadpool.ThreadUtils;

public class CallableTask<V> extends TaskBase implements Callable<V> {
   @NonNull
   private final Callable<V> callable;

   public CallableTask(@NonNull ThreadBiz biz, @NonNull String name, @NonNull Callable<V> callable, @NonNull ThreadType type) {
      super(biz, name, type);
      this.callable = callable;
      // Logging is always on for this type, so the tracer is not marked cancelled and a display
      // name is always built.
      this.silent = false;
      if (this.tracer != null) {
         this.tracer.cancelled = false;
      }

      this.displayName = ThreadUtils.buildTaskName(this.biz, this.name, this.taskId);
   }

   @Override
   public V call() throws Exception {
      long startTime = SystemClock.uptimeMillis();
      this.start();
      // If the callable throws, the exception propagates and finish() is skipped, so that run is
      // neither logged nor tracked.
      V ret = this.callable.call();
      this.finish(startTime);
      return ret;
   }

   @Override
   @NonNull
   Object getTarget() {
      return this.callable;
   }

   @Override
   @NonNull
   public Object getRawTask() {
      return this.callable;
   }
}
