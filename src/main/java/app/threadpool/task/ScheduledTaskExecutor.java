/*
 * Scheduled thread pool that reports each TaskBase it runs to an optional error listener, before
 * and after execution. It also logs any throwable passed to afterExecute.
 */
package app.threadpool.task;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import log.Logger;
import xmg.mobilebase.threadpool.ThreadErrorListener;

public class ScheduledTaskExecutor extends ScheduledThreadPoolExecutor {
   @Nullable
   private ThreadErrorListener listener;

   @Override
   protected void afterExecute(@NonNull Runnable r, Throwable t) {
      super.afterExecute(r, t);
      // The listener's onError is called for every finished TaskBase, whether or not t is set.
      if (this.listener != null && r != null && r instanceof TaskBase) {
         this.listener.onError((TaskBase)r);
      }

      // Only a non-null t, a throwable that escaped the task, is logged, with the task's toString
      // as the message.
      if (t != null) {
         Logger.e("ScheduledExecutorV2", r.toString(), t);
      }

   }

   @Override
   protected void beforeExecute(Thread t, Runnable r) {
      super.beforeExecute(t, r);
      if (this.listener != null && r != null && r instanceof TaskBase) {
         this.listener.onThreadError(t, (TaskBase)r);
      }

   }

   public ScheduledTaskExecutor(int corePoolSize, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
      super(corePoolSize, threadFactory, handler);
   }
}
