/*
 * Supplies two executors from a lazily built singleton: one runs tasks on the calling thread and
 * one posts them to the shared ThreadPool.
 */
package xmg.mobilebase.arch.foundation.concurrent;

import java.util.concurrent.Executor;

import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class ExecutorFactory {

  private static ExecutorFactory instance;

  /**
   * Double-checked locking creates the singleton once under the class lock.
   */
  private static ExecutorFactory getInstance() {
    if (null == instance) {
      synchronized (ExecutorFactory.class) {
        if (null == instance) {
          instance = new ExecutorFactory();
        }
      }
    }
    return instance;
  }

  static Executor immediate() {
    return getInstance().getImmediate();
  }

  static Executor io() {
    return getInstance().getIOExecutor();
  }


  protected Executor getIOExecutor() {
    // A new wrapper is made on each io() call, and each task is posted under ThreadBiz.Tool with
    // the fixed name foundation#ExecutorFactory.
    return new Executor() {
      @Override
      public void execute(Runnable command) {
        ThreadPool.getInstance().postTask(ThreadBiz.Tool, "foundation#ExecutorFactory", command);
      }
    };
  }

  protected Executor getImmediate() {
    return Runnable::run;
  }

}
