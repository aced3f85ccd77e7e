/*
 * Base for one-shot AI tasks that track two flags, the overall status and the download status,
 * each RUNNING, CANCEL or DONE. start sets both flags to RUNNING and stores the callback. finish
 * and notifyDownload each deliver at most once through the Almighty thread pool and then flip
 * their flag to DONE. dispose turns running flags into CANCEL, so later deliveries are dropped.
 * Static helpers check the model and query the native session status, resolve model ids, and fetch
 * and load the native library, writing the outcome and timing into an AiReporter.Record.
 */
package xmg.mobilebase.almighty.ai.manager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import xmg.mobilebase.almighty.ai.AiRequest;

import almighty.util.CpuUtils;
import almighty.util.StringUtils;
import almighty.util.TimeUtils2;

import java.util.ArrayList;
import java.util.List;

import log.Logger;

import report.AiReporter;
import report.AiStateTracker;

import runtime.AppContextHolder;
import runtime.RuntimeHelper;

import soloader.SoLibraryLoader;

import xmg.mobilebase.almighty.ai.session.AlmightyCommonSessionJni;
import xmg.mobilebase.almighty.bean.AlmightyAiCode;
import xmg.mobilebase.almighty.bean.AlmightyAiStatus;
import xmg.mobilebase.almighty.bean.AlmightyCallback;
import xmg.mobilebase.almighty.bean.AlmightyCompleteCallback;
import xmg.mobilebase.almighty.bean.AlmightyDownloadPriority;
import xmg.mobilebase.almighty.bean.AlmightyFailCallback;
import xmg.mobilebase.almighty.service.ai.AlmightyAiService;
import xmg.mobilebase.ai.interfaces.service.ai.config.AiModelConfig;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public abstract class AlmightyAiDisposableTask<Callback> implements AlmightyAiService.AiTask {

    /**
     * Both flags start as DONE, so a task that was never started reports isDone true and ignores
     * finish and notifyDownload. They are volatile because isDone and isRunning read them without
     * the lock.
     */
    protected volatile Status downloadStatus = Status.DONE;
    protected volatile Status status = Status.DONE;

    protected String taskId;

    protected Callback callback;

    /**
     * Returns the model-check failure unchanged. Otherwise it warms the runtime, defaults to CPU
     * and HIGH precision when there is no model config, and asks the native layer for the status.
     * It also writes the sub-component experiment into the request when the request's experiment
     * is empty.
     */
    public static AlmightyAiStatus createSession(Context context, @NonNull final AiRequest request) {
        List<String> soList = new ArrayList<>();
        AlmightyAiModelManager.ModelInfo modelInfo = new AlmightyAiModelManager.ModelInfo();
        AlmightyAiStatus status = AlmightyAiModelManager.checkModelAndGetSoList(context, request, soList, modelInfo, true);
        if (status.code != AlmightyAiCode.SUCCESS) {
            return status;
        }

        RuntimeHelper.warmUp();

        AiModelConfig modelConfig = request.getModelConfig();
        AiModelConfig.Device device;
        AiModelConfig.Precision precision;
        if (modelConfig == null) {
            device = AiModelConfig.Device.CPU;
            precision = AiModelConfig.Precision.HIGH;
        } else {
            device = modelConfig.getDevice();
            precision = modelConfig.getPrecision();
        }
        if (StringUtils.isEmpty(request.getExperiment())) {
            request.setExperiment(AlmightyAiModelManager.getSubComponentExperimentByModelId(request.getModelId()));
        }

        // The config JSON is sent as empty when the model has neither a local path nor a component
        // name.
        if (StringUtils.isEmpty(modelInfo.getPath()) && StringUtils.isEmpty(modelInfo.getComponentName())) {
            modelInfo.setConfigJson("");
        }

        return AlmightyCommonSessionJni.queryModelStatus(request.getModelId(), modelInfo.getPath(), modelInfo.getConfigJson(),
                request.getMinVersion(), request.getModelPath(), request.getScene(), device.value, precision.value,
                request.getParam(), request.getExperiment());
    }

    /**
     * Activity contexts are swapped for the application context so that a long-running task keeps
     * no reference to the Activity.
     */
    public static Context getAppContext(@NonNull Context context) {
        if (context instanceof Activity) {
            return context.getApplicationContext();
        }
        return context;
    }

    /**
     * Without a model id, the model name is returned as is. Otherwise the id is mapped to a
     * component name, which may be null.
     */
    @Nullable
    public static String getModelId(@NonNull AiRequest request) {
        String modelId;
        if (TextUtils.isEmpty(request.getModelId())) {
            modelId = request.getModelName();
        } else {
            modelId = AlmightyAiModelManager.getComponentNameByModelId(request.getModelId());
        }
        return modelId;
    }

    private static void invokeCallback(AlmightyCompleteCallback completeCallback) {
        if( completeCallback != null) {
            completeCallback.onComplete();
        }
    }
    /**
     * The callback must be non-null; finish checks this before it posts the call.
     */
    private static void dispatchResult(AlmightyCallback callback, Object result) {
        callback.callback(result);
    }

    /**
     * If the library is already loaded, SUCCESS is reported synchronously and onComplete is never
     * called. Otherwise onComplete fires first, then the load runs. The record gets result 1 for
     * success and 2 for failure, plus the elapsed milliseconds.
     */
    private void downloadSo(@NonNull final Context context, @Nullable String key,
                            @Nullable AlmightyDownloadPriority priority, @Nullable final AiReporter.Record record,
                            @NonNull final AlmightyCompleteCallback<AlmightyAiStatus> completeCallback) {
        if (AppContextHolder.isSoLoaded(context)) {
            completeCallback.callback(new AlmightyAiStatus(AlmightyAiCode.SUCCESS));
            return;
        }

        completeCallback.onComplete();
        final double startTime = TimeUtils2.nowMillis();
        AppContextHolder.loadSo(ResourceHelper.isHighPriority(priority), key, new AlmightyCallback<AlmightyAiStatus>() {
            @Override
            public void callback(@NonNull AlmightyAiStatus status) {
                if (record != null) {
                    record.result = status.code == AlmightyAiCode.SUCCESS ? 1 : 2;
                    record.costMillis = (float) (TimeUtils2.nowMillis() - startTime);
                }

                if (status.code != AlmightyAiCode.SUCCESS) {
                    completeCallback.callback(status);
                    return;
                }

                // A success code from the loader is checked again, and a library that still is not
                // loaded becomes DOWNLOAD_SO_SUCCESS_LOAD_FAILED.
                if (!AppContextHolder.isSoLoaded(context)) {
                    if (record != null) {
                        record.errorCode = AlmightyAiCode.DOWNLOAD_SO_SUCCESS_LOAD_FAILED.getValue();
                        record.errorMsg = "pnn";
                    }
                    completeCallback.callback(new AlmightyAiStatus(AlmightyAiCode.DOWNLOAD_SO_SUCCESS_LOAD_FAILED, "pnn"));
                } else {
                    completeCallback.callback(new AlmightyAiStatus(AlmightyAiCode.SUCCESS));
                }
            }
        });
    }

    @Override
    public synchronized void dispose() {
        if (status == Status.RUNNING) {
            status = Status.CANCEL;
        }

        if (downloadStatus == Status.RUNNING) {
            downloadStatus = Status.CANCEL;
        }

        this.callback = null;
    }

    @NonNull
    protected abstract String getLogTag();

    @NonNull
    protected AlmightyAiStatus checkParams(@NonNull Context context, @NonNull AiRequest request) {
        // Prefers the model id and falls back to the name. It stores taskId for later logs and
        // finish calls, so it must run before them. When both are empty, the result is
        // PARAM_ERROR.
        taskId = TextUtils.isEmpty(request.getModelId()) ? request.getModelName() : request.getModelId();
        if (TextUtils.isEmpty(taskId)) {
            return new AlmightyAiStatus(AlmightyAiCode.PARAM_ERROR, "id is empty");
        }

        // Devices without ARM64 NEON are rejected before any download begins.
        if (!CpuUtils.supportsArm64Neon()) {
            return new AlmightyAiStatus(AlmightyAiCode.NOT_SUPPORT_NEON);
        }
        return new AlmightyAiStatus(AlmightyAiCode.SUCCESS);
    }

    /**
     * With skipCache false, nothing is downloaded: stage becomes 0 and SUCCESS is returned at
     * once. Otherwise the model is downloaded, a null status maps to code -1, and onFail is
     * forwarded as onComplete.
     */
    protected void prepareModel(boolean skipCache, @NonNull final AiRequest request,
                                @NonNull AiReporter.Record record, @Nullable final AlmightyCompleteCallback<AlmightyAiStatus> completeCallback) {
        if (!skipCache) {
            // no download needed, record the model name directly
            record.stage = 0;
            record.modelName = getModelId(request);
            if (completeCallback != null) {
                completeCallback.callback(new AlmightyAiStatus(AlmightyAiCode.SUCCESS));
            }
            return;
        }

        ResourceHelper.downloadModel(request, record, new AlmightyFailCallback<Integer>() {
            @Override
            public void callback(@Nullable Integer status) {
                if (completeCallback != null) {
                    completeCallback.callback(new AlmightyAiStatus(AlmightyAiCode.valueOf(status == null ? -1 : status)));
                }
            }

            @Override
            public void onFail() {
                if (completeCallback != null) {
                    completeCallback.onComplete();
                }
            }
        });
    }

    /**
     * Fires onComplete at most once per start: a second call sees DONE, and a call after dispose
     * sees CANCEL. A null callback is harmless because invokeCallback checks for it.
     */
    protected synchronized void notifyDownload(@Nullable final AlmightyCompleteCallback<?> completeCallback) {
        Logger.info(getLogTag(), "callbackDownload, %s, task status:%s", taskId, downloadStatus);
        if (downloadStatus != Status.RUNNING) {
            return;
        }

        ThreadPool.getInstance().postTask(ThreadBiz.Almighty, "Almighty#AiTaskDownload", () -> invokeCallback(completeCallback));
        downloadStatus = Status.DONE;
    }

    /**
     * The result is posted only while the task is RUNNING, after which the status becomes DONE.
     * The stored callback is cleared in every case, so a repeat call delivers nothing.
     */
    protected synchronized <Result> void finish(@Nullable String id, @NonNull final Result result, @Nullable final AlmightyCallback<Result> callback) {
        Logger.info(getLogTag(), "finish, %s, task status: %s, result:%s", id, status, result);

        if (isRunning()) {
            if (callback != null) {
                ThreadPool.getInstance().postTask(ThreadBiz.Almighty, "Almighty#AiTaskFinish", () -> dispatchResult(callback,result));
            }

            status = Status.DONE;
        }

        this.callback = null;
    }

    protected void loadModel(@NonNull Context context, @NonNull final AiRequest request, @Nullable final List<String> soList,
                             final List<String> triggerSoList, @NonNull final AiReporter.Record record, final int retryCount,
                             @NonNull final AlmightyCompleteCallback<AlmightyAiStatus> completeCallback) {
        // record the so list that pnn depends on
        AiStateTracker.update(3, SoLibraryLoader.getInstance().getSoList(context, "pnn"));

        // The start time and retryCount travel inside LoadCallback so that the later report can
        // measure the whole load. The model path is used as the library key.
        final double startTime = TimeUtils2.nowMillis();
        downloadSo(context, request.getModelPath(), request.getPriority(), record,
                new LoadCallback(this, completeCallback, request, retryCount, record, startTime, soList, triggerSoList, context));
    }
    /**
     * Copies listA, or starts empty when it is null, then appends the items of listB that are not
     * yet present. Order is kept, and duplicates already inside listA stay. For example, [a, b]
     * plus [b, c] gives [a, b, c]. listB must be non-null.
     */
    static List<String> mergeLists(@Nullable List<String> listA, List<String> listB) {
        List<String> mergedList = listA == null ? new ArrayList<>() : new ArrayList<>(listA);
        for (String item : listB) {
            if (!mergedList.contains(item)) {
                mergedList.add(item);
            }
        }
        return mergedList;
    }

    /**
     * True before start and after finish; false for a running task that was disposed, which is
     * left as CANCEL.
     */
    @Override
    public boolean isDone() {
        return status == Status.DONE;
    }

    protected boolean isRunning() {
        return status == Status.RUNNING;
    }

    /**
     * Calling start again on a finished task restarts it with both flags RUNNING; the downgrade
     * retries in CreateCallback and SessionCallback rely on this through initModel.
     */
    protected synchronized void start(@Nullable Callback callback) {
        status = Status.RUNNING;
        downloadStatus = Status.RUNNING;

        this.callback = callback;
    }


    protected synchronized Callback getCallback() {
        return this.callback;
    }

    private enum Status {
        RUNNING,
        CANCEL,
        DONE
    }
}
