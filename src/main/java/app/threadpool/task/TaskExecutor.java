/*
 * Thread pool that, once a listener is set, reports each TaskBase to it. onThreadError receives
 * the worker thread before the task runs, and onError is called after it ends.
 */
package app.threadpool.task;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import xmg.mobilebase.threadpool.ThreadErrorListener;

public class TaskExecutor extends ThreadPoolExecutor {
   @Nullable
   private ThreadErrorListener listener;

   @Override
   protected void afterExecute(@NonNull Runnable r, Throwable t) {
      super.afterExecute(r, t);
      // Called whether or not t is set, and t is not logged here. Only work passed to execute()
      // arrives as a TaskBase, since submit() first wraps it in a FutureTask.
      if (this.listener != null && r instanceof TaskBase) {
         this.listener.onError((TaskBase)r);
      }

   }

   @Override
   protected void beforeExecute(Thread t, Runnable r) {
      super.beforeExecute(t, r);
      if (this.listener != null && r instanceof TaskBase) {
         this.listener.onThreadError(t, (TaskBase)r);
      }

   }

   public TaskExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
      super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
   }

   public void setListener(@NonNull ThreadErrorListener listener) {
      this.listener = listener;
   }
}
