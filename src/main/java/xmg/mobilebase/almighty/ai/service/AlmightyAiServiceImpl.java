/*
 * Checks that required native libraries are present and compatible before creating AI sessions for
 * a client, either at once or through a task. Requested ids first pass through filterModels, and
 * every remaining id must be loaded and compatible, or a SO_NOT_READY status naming the first
 * failing id comes back. runAsync either schedules createSessionNow on the shared thread pool and
 * wraps the Future as an AiTask, or hands the request to an AlmightyAiInitTask whose callback also
 * reports stats and may queue a low-priority model download. The destroyed flag is checked only at
 * the start of runAsync.
 */
package xmg.mobilebase.almighty.ai.service;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import xmg.mobilebase.almighty.ai.AiRequest;
import log.Logger;
import almighty.ai.Releasable;
import sochecker.SoChecker;
import soloader.SoLibraryLoader;
import stat.AiStatReporter;

import xmg.mobilebase.almighty.ai.manager.AlmightyAiDisposableTask;
import xmg.mobilebase.almighty.ai.manager.AlmightyAiInitTask;
import xmg.mobilebase.almighty.ai.manager.AlmightyAiModelManager;
import xmg.mobilebase.almighty.ai.manager.ResourceHelper;
import xmg.mobilebase.almighty.bean.AlmightyAiCode;
import xmg.mobilebase.almighty.bean.AlmightyAiResponse;
import xmg.mobilebase.almighty.bean.AlmightyDownloadPriority;
import xmg.mobilebase.almighty.bean.AlmightyAiStatus;
import xmg.mobilebase.almighty.bean.AlmightyCompleteCallback;
import xmg.mobilebase.almighty.bean.AlmightyFailCallback;
import xmg.mobilebase.almighty.service.ai.AlmightyAiService;
import xmg.mobilebase.almighty.service.impl.AlmightyBaseService;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class AlmightyAiServiceImpl extends AlmightyBaseService implements AlmightyAiService {
  private static final List<String> excludedModels = Arrays.asList("yuv", "pnn");
  public static final Parcelable.Creator<AlmightyAiServiceImpl> CREATOR = new Parcelable.Creator<AlmightyAiServiceImpl>() {
    @Override
    public AlmightyAiServiceImpl createFromParcel(Parcel source) {
      return new AlmightyAiServiceImpl(source);
    }

    @Override
    public AlmightyAiServiceImpl[] newArray(int size) {
      return new AlmightyAiServiceImpl[size];
    }
  };

  /**
   * Volatile so a value written on one thread is seen by runAsync on another; once true, runAsync
   * fails fast without touching native code.
   */
  private volatile boolean destroyed = false;

  public AlmightyAiServiceImpl(@NonNull String clientId) {
    super(clientId);
  }

  @Nullable
  private List<String> filterModels(@Nullable List<String> models) {
    if (models != null) {
      List<String> copy = new ArrayList<>(models);
      copy.removeAll(excludedModels);
      models = copy;
    }
    return models;
  }

  @NonNull
  @Override
  public AlmightyAiStatus createSession(@NonNull Context context, @NonNull AiRequest request, @Nullable List<String> loadIds) {
    // The global readiness check runs before any per-id check, so a failure here reports the fixed
    // name whatever loadIds holds.
    if (!SoChecker.isSoReady(context)) {
      return new AlmightyAiStatus(AlmightyAiCode.SO_NOT_READY, "pnn");
    }
    List<String> filterLoadIds = this.filterModels(loadIds);
    if (filterLoadIds != null) {
      SoLibraryLoader loader = SoLibraryLoader.getInstance();
      // Stops at the first id that is not loaded or not compatible, so later ids are not examined.
      for (String soName : filterLoadIds) {
        if (!loader.isLoaded(context, soName)) {
          return new AlmightyAiStatus(AlmightyAiCode.SO_NOT_READY, soName);
        }
        if (!loader.isCompatible(soName)) {
          return new AlmightyAiStatus(AlmightyAiCode.SO_NOT_READY, soName);
        }
      }
    }
    return AlmightyAiDisposableTask.createSession(context, request);
  }

  @Nullable
  @Override
  public AiTask runAsync(@NonNull Context context, @NonNull AiRequest request, @Nullable List<String> loadIds, @NonNull AlmightyCompleteCallback<AlmightyAiResponse<Releasable>> callback) {
    // The callback fires synchronously on the caller's thread, and the null return means there is
    // no task to dispose.
    if (destroyed) {
      Logger.info("Almighty.AlmightyAiService", "createSession, isDestroy");
      callback.callback(AlmightyAiResponse.ofCode(AlmightyAiCode.PLUGIN_AI_NOT_START));
      return null;
    }
    List<String> filterLoadIds = this.filterModels(loadIds);
    if (request.isAsync()) {
      // Zero delay runs session creation as soon as a pool thread is free; the response is
      // delivered on that thread.
      Future<?> future = ThreadPool.getInstance().scheduleTask(ThreadBiz.Almighty, "Almighty#CreateAiSession", new Runnable() {
        @Override
        public void run() {
          AlmightyAiResponse<Releasable> response = createSessionNow(context, request, filterLoadIds);
          callback.callback(response);
        }
      }, 0L, TimeUnit.MILLISECONDS);
      return new AiTask() {
        @Override
        public void dispose() {
          try {
            // Passing false does not interrupt a task already running, so a session being created
            // still finishes and its callback still fires; only a task not yet started is skipped.
            future.cancel(false);
          } catch (Exception e) {
            Logger.error("Almighty.AlmightyAiService", "createAiSession dispose", e);
          }
        }

        @Override
        public boolean isDone() {
          return future.isDone();
        }
      };
    } else {
      AlmightyAiInitTask task = new AlmightyAiInitTask();
      AiStatReporter.AiStatInfo info = new AiStatReporter.AiStatInfo();
      info.loadType = 0;
      task.initModel(context, request, true, filterLoadIds, info, new AlmightyCompleteCallback<AlmightyAiResponse<Releasable>>() {
        @Override
        public void callback(@NonNull AlmightyAiResponse<Releasable> response) {
          // The caller gets the response before stats are reported and before any download is
          // queued.
          callback.callback(response);

          AlmightyAiStatus status = response.getStatus();
          info.msg = status.msg;
          AiStatReporter.report(info);

          if (info.downloadState == 0) {
            // The copy carries only model id, scene, version, experiment and param, at LOW
            // priority; both result callbacks are empty, so the download's outcome never reaches
            // the caller.
            AiRequest copy = AiRequest.create(request.getModelId(), request.getScene(), null, null, request.getVersion(), request.getExperiment(), null, null, AlmightyDownloadPriority.LOW);
            copy.setParam(request.getParam());
            ResourceHelper.downloadModel(copy, null, new AlmightyFailCallback<Integer>() {
              @Override
              public void onFail() {
              }

              @Override
              public void callback(@NonNull Integer integer) {
              }
            });
          }
        }

        @Override
        public void onComplete() {
          callback.onComplete();
        }
      });
      return task;
    }
  }

  @NonNull
  public AlmightyAiResponse<Releasable> createSessionNow(@NonNull Context context, @NonNull AiRequest request, @Nullable List<String> loadIds) {
    if (!SoChecker.isSoReady(context)) {
      return AlmightyAiResponse.ofStatus(new AlmightyAiStatus(AlmightyAiCode.SO_NOT_READY, "pnn"));
    }

    if (loadIds != null) {
      SoLibraryLoader loader = SoLibraryLoader.getInstance();
      for (String soName : loadIds) {
        if (!loader.isLoaded(context, soName)) {
          return AlmightyAiResponse.ofStatus(new AlmightyAiStatus(AlmightyAiCode.SO_NOT_READY, soName));
        }
        if (!loader.isCompatible(soName)) {
          return AlmightyAiResponse.ofStatus(new AlmightyAiStatus(AlmightyAiCode.SO_NOT_READY, soName));
        }
      }
    }

    // Unlike createSession, this path goes through the model manager with this service's client
    // id.
    return AlmightyAiModelManager.createSession(getClient(), context, request);
  }

  @Override
  @Nullable
  @WorkerThread
  public String getSubComponentExperiment(@NonNull String modelId) {
    return AlmightyAiModelManager.getSubComponentExperimentByModelId(modelId);
  }

  protected AlmightyAiServiceImpl(Parcel in) {
    super(in);
  }
}
