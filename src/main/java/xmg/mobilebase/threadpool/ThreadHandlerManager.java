/*
 * Builds biz handlers on either the main looper or one background HandlerThread that starts on
 * first use. The get methods keep one cached handler per biz in static concurrent maps, which all
 * instances share. The create methods build a new handler on every call.
 */
package xmg.mobilebase.threadpool;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ConcurrentHashMap;

class ThreadHandlerManager implements ThreadHandlerFactory {

  @NonNull
  static final ConcurrentHashMap<ThreadBiz, HandlerWrapper> workerHandlers = new ConcurrentHashMap<>();
  @NonNull
  static final ConcurrentHashMap<ThreadBiz, HandlerWrapper> workerHandlerCache = new ConcurrentHashMap<>();
  @NonNull
  static final ConcurrentHashMap<ThreadBiz, Handler> mainHandlers = new ConcurrentHashMap<>();
  @NonNull
  static final ConcurrentHashMap<ThreadBiz, Handler> mainHandlerCache = new ConcurrentHashMap<>();

  @Override
  @NonNull
  public HandlerWrapper getWorkerHandler(@NonNull ThreadBiz biz) {
    // putIfAbsent followed by a fresh get means racing callers all end up with the one stored
    // handler; any instance that loses the race is discarded.
    HandlerWrapper handler = workerHandlerCache.get(biz);
    if (handler == null) {
      workerHandlerCache.putIfAbsent(biz, new XmgHandlerImpl(biz, WorkerLooperHolder.looper));
      handler = workerHandlerCache.get(biz);
    }
    return handler;
  }

  @Override
  @NonNull
  public HandlerWrapper getMainHandler(@NonNull ThreadBiz biz) {
    // Cached in workerHandlers, but built on the main looper.
    HandlerWrapper handler = workerHandlers.get(biz);
    if (handler == null) {
      workerHandlers.putIfAbsent(biz, new XmgHandlerImpl(biz, Looper.getMainLooper()));
      handler = workerHandlers.get(biz);
    }
    return handler;
  }

  @Override
  @NonNull
  public HandlerWrapper createHandler(@NonNull ThreadBiz biz, @NonNull Looper looper, @Nullable Handler.Callback callback, boolean sync, @Nullable HandlerWrapper.ThreadOptions threadOptions) {
    return new XmgHandlerImpl(biz, looper, callback, sync, threadOptions);
  }

  @Override
  @NonNull
  public HandlerWrapper createWorkerHandler(@NonNull ThreadBiz biz, @Nullable Handler.Callback callback, boolean sync, @Nullable HandlerWrapper.ThreadOptions threadOptions) {
    // Not cached: each call returns a new handler on the shared worker looper.
    return new XmgHandlerImpl(biz, WorkerLooperHolder.looper, callback, sync, threadOptions);
  }

  @Override
  @NonNull
  public Handler createNamedHandler(@NonNull ThreadBiz biz, @NonNull Looper looper, @NonNull String name, @Nullable Handler.Callback callback, boolean sync, @Nullable HandlerWrapper.ThreadOptions threadOptions) {
    return new XmgHandlerImpl.BizThreadHandler(biz, looper, name, callback, sync, threadOptions);
  }

  @Override
  @NonNull
  public Handler createNamedWorkerHandler(@NonNull ThreadBiz biz, @NonNull String name, @Nullable Handler.Callback callback, boolean sync, @Nullable HandlerWrapper.ThreadOptions threadOptions) {
    return new XmgHandlerImpl.BizThreadHandler(biz, WorkerLooperHolder.looper, name, callback, sync, threadOptions);
  }

  /**
   * Initialization-on-demand holder: the worker thread is created and started only when this class
   * is first used, and class initialization runs once.
   */
  static class WorkerLooperHolder {
    /**
     * HandlerThread.getLooper waits until the thread started in the constructor has prepared its
     * looper.
     */
    @NonNull
    static final Looper looper = new ThreadHandlerManager.WorkerLooperHolder.WorkerThreadHolder().thread.getLooper();

    static class WorkerThreadHolder {
      @NonNull
      final HandlerThread thread = new BizHandlerThread(ThreadBiz.Reserved, "HT");

      WorkerThreadHolder() {
        thread.start();
        // Publishes the worker thread's id in ThreadUtils.workerThreadId.
        ThreadUtils.workerThreadId = thread.getId();
      }
    }
  }
}
