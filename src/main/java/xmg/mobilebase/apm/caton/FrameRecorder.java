/*
 * Process-wide singleton that picks one FrameListener at construction and feeds it vsync frame
 * times from a Choreographer callback that reposts itself. Activity pause and resume events are
 * forwarded to the listener once the first FpsCallback is registered. The listener starts and
 * stops frame delivery through scheduleFrame and unscheduleFrame. Finished FpsAndDropFrameInfo
 * results come back through notifyCallbacks and go to every registered FpsCallback.
 */
package xmg.mobilebase.apm.caton;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Choreographer;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import app.callback.FpsCallback;
import app.monitor.ActivityLifecycleDispatcher;
import app.monitor.ActivityLifecycleListener;
import app.thread2.TaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import xmg.mobilebase.apm.common.ApmLog;
import xmg.mobilebase.apm.common.ApmManager;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
class FrameRecorder {

  private static final String TAG = "Papm.Caton.FrameRecorder";

  /**
   * Used with double-checked locking in getInstance; volatile lets threads that skip the lock see
   * a fully constructed recorder.
   */
  private static volatile FrameRecorder instance;

  /**
   * Guarded by synchronizing on the set itself; being a HashSet, registering an equal callback
   * twice keeps a single entry.
   */
  private Set<FpsCallback> frameRecorderCallbacks = new HashSet<>();
  /**
   * Only read and set while the callback-set lock is held, so the lifecycle listener is added to
   * ApmManager at most once.
   */
  private boolean callbacksRegistered = false;
  private FrameListener frameListener;

  private Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {

    @Override
    public void doFrame(long frameTimeNanos) {
      // A posted frame callback fires only once, so reposting after each frame keeps timestamps
      // coming until unscheduleFrame removes it.
      frameListener.onFrame(frameTimeNanos);
      scheduleFrame();
    }
  };

  /**
   * Pause and resume go to the frame listener; every other lifecycle event is passed to
   * ActivityLifecycleDispatcher together with this listener.
   */
  private ActivityLifecycleListener activityCallback = new ActivityLifecycleListener() {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      ActivityLifecycleDispatcher.dispatchActivityCreated(this, activity, savedInstanceState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
      ActivityLifecycleDispatcher.dispatchActivityDestroyed(this, activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
       frameListener.onActivityPaused(activity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
       frameListener.onActivityResumed(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
      ActivityLifecycleDispatcher.dispatchActivitySaveInstanceState(this, activity, outState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
      ActivityLifecycleDispatcher.dispatchActivityStarted(this, activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
      ActivityLifecycleDispatcher.dispatchActivityStopped(this, activity);
    }
  };

  private FrameRecorder() {
    // When the gate's release-FPS check is true the listener is an FpsOverlay, otherwise a
    // ReleaseFrameRecorder; the choice is fixed for the singleton's life.
    frameListener = FrameRecorderGate.isReleaseFpsEnabled() ? new FpsOverlay() : new ReleaseFrameRecorder();
    frameListener.init(this);
  }

  public static FrameRecorder getInstance() {
    if (instance != null) {
      return instance;
    }
    synchronized (FrameRecorder.class) {
      if (instance != null) {
        return instance;
      }
      instance = new FrameRecorder();
    }
    return instance;
  }

  private void registerActivityCallback() {
    if (callbacksRegistered) {
      return;
    }
    ApmManager.getInstance().addLifecycleListener(activityCallback);
    callbacksRegistered = true;
  }

  /**
   * Returns a new mutable map every time: a null or empty CatonConfig map gives an empty result,
   * otherwise its entries are copied in.
   */
  @NonNull Map<String, String> collectExtras() {
    Map<String, String> extraInfo = new HashMap<>();
    Map<String, String> map = CatonConfig.getInstance().getExtraInfo(true);
    if (map != null && !map.isEmpty()) {
      extraInfo.putAll(map);
    }
    return extraInfo;
  }

  void notifyCallbacks(@NonNull FpsAndDropFrameInfo info) {
    synchronized (frameRecorderCallbacks) {
      // Iterating a snapshot, in reverse snapshot order, means a callback that registers another
      // on this thread (the lock is reentrant) cannot disturb the loop.
      List<FpsCallback> callbacks = new ArrayList<>(frameRecorderCallbacks);
      for (int i = callbacks.size() - 1; i >= 0; i--) {
        FpsCallback callback = callbacks.get(i);
        // A throwing callback is logged and the remaining callbacks still run.
        try {
          ApmLog.info(TAG, "notifyFrameRecorderCallbacks callback: " + callback);
          callback.onFpsUpdate(info);
        } catch (Throwable t) {
          ApmLog.errorWithThrowable(TAG, "notifyFrameRecorderCallbacks error.", t);
        }
      }
    }
  }

  void registerCallback(@NonNull FpsCallback callbacks) {
    ApmLog.info(TAG, "FrameRecorder registerFrameRecorderCallback: " + callbacks);
    synchronized (frameRecorderCallbacks) {
      frameRecorderCallbacks.add(callbacks);
      registerActivityCallback();
    }
    // An activity already on top may have resumed before the lifecycle listener saw it, so its
    // resume is replayed on the main handler.
    Activity activity = ApmManager.getInstance().getTopActivity();
    if (activity != null) {
      TaskExecutor.getInstance().getMainHandler().post(new Runnable() {
        @Override
        public void run() {
          frameListener.onActivityResumed(activity);
        }
      });
    }
  }

  void scheduleFrame() {
    // Choreographer.getInstance belongs to the calling thread's Looper, so scheduling and
    // unscheduling must happen on the same Looper thread to touch the same queue.
    Choreographer choreographer = Choreographer.getInstance();
    choreographer.postFrameCallback(frameCallback);
  }

  void unscheduleFrame() {
    Choreographer choreographer = Choreographer.getInstance();
    choreographer.removeFrameCallback(frameCallback);
  }

}
