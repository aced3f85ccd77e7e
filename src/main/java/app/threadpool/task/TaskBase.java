/*
 * Base for thread-pool tasks that can be pooled and reused: it holds a task's business group,
 * name, thread type and optional trace, and orders tasks either by their wrapped targets or by a
 * creation sequence number. A task is set up through init, either from the three-argument
 * constructor or on a reused instance. start then logs the submission and marks the trace start.
 * finish closes and reports the trace, logs the run time, and gives restartable tasks a fresh
 * trace.
 */
package app.threadpool.task;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicInteger;

import pool.ObjectPool;
import xmg.mobilebase.threadpool.SubThreadBiz;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadErrorListener;
import xmg.mobilebase.threadpool.ThreadLog;
import xmg.mobilebase.threadpool.ThreadMonitor;
import xmg.mobilebase.threadpool.ThreadPoolConfig;
import xmg.mobilebase.threadpool.ThreadType;
import xmg.mobilebase.threadpool.ThreadUtils;
import xmg.mobilebase.threadpool.TaskTrace;

public abstract class TaskBase extends ObjectPool.PoolableItem implements Comparable<TaskBase> {
   @NonNull
   private static final AtomicInteger idCounter = new AtomicInteger(0);
   @Nullable
   public String source;
   @NonNull
   protected String name;
   @NonNull
   ThreadBiz biz;
   @Nullable
   protected SubThreadBiz subBiz;
   protected boolean useSubBiz = false;
   @Nullable
   protected TaskTrace tracer;
   /**
    * Sequence number from ThreadUtils.nextId, taken in init; compareTo uses it as the ordering
    * when the targets cannot be compared.
    */
   private int createdAt;
   private boolean restartable = false;
   protected int taskId;
   protected boolean silent = false;
   @NonNull
   ThreadType type;
   @Nullable
   protected String displayName;
   @Nullable
   private ThreadErrorListener listener = null;

   public TaskBase() {
   }

   @Override
   @Nullable
   protected ObjectPool getPool() {
      // The base class reports no owning pool.
      return null;
   }

   @Override
   protected void reset() {
      // Only per-use fields are cleared here; biz, name and type are left as they are and are
      // overwritten by the next init.
      this.createdAt = 0;
      this.subBiz = null;
      this.taskId = 0;
      this.tracer = null;
      this.useSubBiz = false;
      this.restartable = false;
      this.displayName = null;
      this.silent = false;
      this.listener = null;
   }

   @NonNull
   abstract Object getTarget();

   @Nullable
   public ThreadErrorListener getListener() {
      return this.listener;
   }

   @NonNull
   public abstract Object getRawTask();

   @Override
   public int compareTo(@NonNull TaskBase o) {
      // If both targets are Comparable, the targets decide the order. Otherwise a task with
      // createdAt 3 sorts before one with createdAt 7, giving creation order.
      return !(this.getTarget() instanceof Comparable) || !(o.getTarget() instanceof Comparable) ? Integer.compare(this.createdAt, o.createdAt) : ((Comparable) this.getTarget()).compareTo(o.getTarget());
   }

   @Nullable
   public SubThreadBiz getSubBiz() {
      return this.subBiz;
   }

   @NonNull
   protected final String getDisplayName() {
      // Falls back to name when displayName is null or empty.
      return TextUtils.isEmpty(this.displayName) ? this.name : this.displayName;
   }

   @NonNull
   public String getName() {
      return this.name;
   }

   @Nullable
   public TaskTrace getTracer() {
      return this.tracer;
   }

   @NonNull
   public ThreadBiz getBiz() {
      return this.biz;
   }

   public boolean isUseSubBiz() {
      return this.useSubBiz;
   }

   @Override
   @NonNull
   public String toString() {
      return "Biz:" + this.biz.name() + " Name:" + this.name + " Id:" + this.taskId + "@" + super.toString();
   }

   protected void init(@NonNull ThreadBiz biz, @NonNull String name, @NonNull ThreadType type) {
      this.biz = biz;
      this.name = name;
      this.type = type;
      // createTracer reads type, biz and name, so it must run after they are assigned.
      this.createTracer();
      this.createdAt = ThreadUtils.nextId();
      // Unlike createdAt, this id is numbered per business group.
      this.taskId = ThreadUtils.nextBizId(biz);
   }

   protected void finish(long startTime) {
      if (this.tracer != null) {
         this.tracer.markEnd();
         ThreadMonitor.getInstance().track(this.tracer);
      }

      // Runs after the old trace is tracked, so the next run records into its own trace.
      if (this.restartable) {
         this.createTracer();
      }

      if (!this.silent) {
         // Duration is uptime now minus startTime: a task started at 1000 ms that finishes at 1250
         // ms logs 250.
         ThreadLog.logRun("TP.Tk", this.getDisplayName(), this.type, SystemClock.uptimeMillis() - startTime);
      }

   }

   public TaskBase(@NonNull ThreadBiz biz, @NonNull String name, @NonNull ThreadType type) {
      this.init(biz, name, type);
   }

   protected void start() {
      if (!this.silent) {
         ThreadLog.logSubmit("TP.Tk", this.getDisplayName(), this.type);
      }

      if (this.tracer != null) {
         this.tracer.markStart();
      }

   }

   @Nullable
   public String getTaskName() {
      return this.source;
   }

   protected void createTracer() {
      // For types that are not limited, no new trace is made and any existing tracer is kept.
      if (ThreadMonitor.isTypeLimited(this.type)) {
         long elapsed = 0L;
         if (this.tracer != null) {
            elapsed = this.tracer.submitUptime;
         }

         this.tracer = new TaskTrace(this.biz, this.name, this.type);
         this.tracer.flags = ThreadPoolConfig.getState();
         this.tracer.submitElapsed = SystemClock.uptimeMillis();
         // Carries the previous trace's submitUptime into the new one. For example, with a
         // previous submitUptime of 500 and a current uptime of 2000, submitElapsed becomes 2500
         // and submitUptime stays 500.
         if (this.restartable && elapsed != 0L) {
            this.tracer.submitElapsed += elapsed;
            this.tracer.submitUptime = elapsed;
         }
      }

   }

   public void setListener(@NonNull ThreadErrorListener listener) {
      this.listener = listener;
   }
}
