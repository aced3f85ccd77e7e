/*
 * Runs a plain Runnable as a tracked task, with instances recycled through a shared pool of
 * capacity 10. obtain() takes an instance from the pool and fills it through init. reset() clears
 * the runnable along with the base fields, and run() brackets the runnable between start() and
 * finish().
 */
package app.threadpool.task;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import pool.ObjectPool;
import xmg.mobilebase.threadpool.BizRunnable;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadType;
import xmg.mobilebase.threadpool.ThreadUtils;

public class PooledTask extends ManagedTask {
   private static PooledTask.TaskPool pool = new PooledTask.TaskPool(10);
   @NonNull
   private Runnable runnable;

   private void init(@NonNull ThreadBiz biz, @NonNull String name, @NonNull Runnable runnable, @NonNull ThreadType type) {
      super.init(biz, name, type);
      this.runnable = runnable;
      // A BizRunnable carries its own sub-biz, which is recorded and flagged for use alongside the
      // main biz.
      if (runnable instanceof BizRunnable) {
         this.useSubBiz = true;
         this.subBiz = ((BizRunnable)runnable).getBiz();
      }

      // Tracked runnables are silent: the tracer is marked cancelled and no display name is built,
      // so start() and finish() skip their logs.
      this.silent = ThreadUtils.isTrackedTask(runnable);
      String taskName = (this.source = ThreadUtils.getTaskName(runnable));
      if (this.tracer != null) {
         this.tracer.tag = taskName;
         this.tracer.cancelled = this.silent;
      }

      if (!this.silent) {
         this.displayName = ThreadUtils.buildTaskName(this.biz, this.name, this.taskId);
      }

   }

   public static PooledTask obtain(@NonNull ThreadBiz biz, @NonNull String name, @NonNull Runnable runnable, @NonNull ThreadType type) {
      PooledTask task = pool.obtain();
      task.init(biz, name, runnable, type);
      return task;
   }

   @Override
   public void reset() {
      super.reset();
      this.runnable = null;
   }

   @Override
   public void run() {
      long startTime = SystemClock.uptimeMillis();
      this.start();
      // If the runnable throws, the exception propagates and finish() is skipped.
      this.runnable.run();
      this.finish(startTime);
   }

   private PooledTask() {
   }

   public PooledTask(@NonNull ThreadBiz biz, @NonNull String name, @NonNull Runnable runnable, @NonNull ThreadType type) {
      this.init(biz, name, runnable, type);
   }

   @Override
   @NonNull
   public ObjectPool getPool() {
      // Returns the shared static pool in place of TaskBase's null, tying every instance to the
      // same pool.
      return pool;
   }

   @Override
   @NonNull
   Object getTarget() {
      return this.runnable;
   }

   @Override
   public Object getRawTask() {
      return this.runnable;
   }

   private static class TaskPool extends ObjectPool<PooledTask> {
      TaskPool(int capacity) {
         super(capacity);
      }

      @Override
      @NonNull
      protected PooledTask create() {
         return new PooledTask();
      }
   }
}
