/*
 * Contract for getting handlers tied to a ThreadBiz. The get methods return shared worker and main
 * handlers. The create methods build new handlers, either on a given looper or on the shared
 * worker looper.
 */
package xmg.mobilebase.threadpool;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ThreadHandlerFactory {

  @NonNull
  HandlerWrapper getWorkerHandler(@NonNull ThreadBiz biz);

  @NonNull
  HandlerWrapper getMainHandler(@NonNull ThreadBiz biz);

  @NonNull
  HandlerWrapper createHandler(@NonNull ThreadBiz biz, @NonNull Looper looper,  @Nullable Handler.Callback callback,  boolean sync, @Nullable HandlerWrapper.ThreadOptions threadOptions);

  @NonNull
  HandlerWrapper createWorkerHandler(@NonNull ThreadBiz biz,  @Nullable Handler.Callback callback, boolean sync,  @Nullable HandlerWrapper.ThreadOptions threadOptions);

  /**
   * The named variants return a plain Handler instead of a HandlerWrapper and also take a thread
   * name.
   */
  @NonNull
  Handler createNamedHandler(@NonNull ThreadBiz biz, @NonNull Looper looper, @NonNull String threadName, @Nullable Handler.Callback callback, boolean sync, @Nullable HandlerWrapper.ThreadOptions threadOptions);

  @NonNull
  Handler createNamedWorkerHandler(@NonNull ThreadBiz biz, @NonNull String threadName, @Nullable Handler.Callback callback, boolean sync, @Nullable HandlerWrapper.ThreadOptions threadOptions);
}
