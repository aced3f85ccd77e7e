/*
 * Base for one-shot AI request tasks that hold a single typed callback and can be cancelled
 * through AiService.RequestHandle. The checks in createSession and checkParams gate any work.
 * prepareModel or loadModel then fetch the native library and model files, with every download
 * start funnelled through callbackDownload. finishTask delivers the result once on the Ai thread
 * pool. start must come first: it sets status and taskStatus to RUNNING, and both callbackDownload
 * and finishTask act only while those are RUNNING. dispose turns running states into CANCEL and
 * drops the callback, so a later finishTask delivers nothing.
 */
package xmg.mobilebase.ai.plugin.manager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import log.Logger;

import platform.Clock;
import platform.CpuFeatures;

import callbacks.AiCallback;
import callbacks.AiCodeCallback;
import callbacks.AiResultListener;

import java.util.ArrayList;
import java.util.List;

import request.AiRequest;
import store.AiStore;
import trace.AiTrace;
import loader.AiInitializer;
import loader.AiSoLoader;
import results.AiResult;
import monitor.AiMonitor;

import xmg.mobilebase.ai.api.bean.AiCode;
import xmg.mobilebase.ai.interfaces.bean.AiDownloadPriority;
import xmg.mobilebase.ai.interfaces.service.ai.AiService;
import xmg.mobilebase.ai.interfaces.service.ai.config.AiModelConfig;
import xmg.mobilebase.ai.pnn.session.AiCommonSessionJni;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

/**
 * 一次性任务基类
 */
public abstract class AiDisposableTask<Callback> implements AiService.RequestHandle {

    /**
     * Set by checkParams to the request id, or to the name when the id is empty; loadModel passes
     * it as the download target.
     */
    protected String modelId;
    /**
     * Whole-task state: RUNNING after start, DONE after finishTask, CANCEL after dispose. It
     * starts as DONE, and it is volatile so the unsynchronized isDone and isRunning see the latest
     * write.
     */
    protected volatile Status status = Status.DONE;
    /**
     * Tracks whether the download start has been reported; callbackDownload moves it from RUNNING
     * to DONE after the first report.
     */
    protected volatile Status taskStatus = Status.DONE;
    /**
     * Set by start and cleared by both dispose and finishTask; read it through the synchronized
     * getCallback.
     */
    protected Callback callback;

    /**
     * 检测加载模型状态
     */
    public static AiResult createSession(Context context, @NonNull AiRequest aiRequest) {

        // Built fresh for this call and passed to checkModels; modelInfo is read again below for
        // the native query.
        List<String> breakpointModelKeys = new ArrayList<>();
        AiPluginHelper.ModelInfo modelInfo = new AiPluginHelper.ModelInfo();
        AiResult aiResult = AiPluginHelper.checkModels(context, aiRequest, breakpointModelKeys, modelInfo, true);
        // Any non-success code from the model check is returned unchanged, before native
        // initialization runs.
        if (aiResult.code != AiCode.SUCCESS) {
            return aiResult;
        }
        AiInitializer.init();
        AiModelConfig aiModelConfig = aiRequest.getModelConfig();
        // CPU and HIGH precision are the defaults used only when the request carries no model
        // config.
        AiModelConfig.Device device = AiModelConfig.Device.CPU;
        AiModelConfig.Precision precision = AiModelConfig.Precision.HIGH;
        if (aiModelConfig != null) {
            device = aiModelConfig.getDevice();
            precision = aiModelConfig.getPrecision();
        }
        // Writes the built path back into the request, so code reading the request later sees the
        // filled path too.
        if (TextUtils.isEmpty(aiRequest.getModelPath())) {
            aiRequest.setModelPath(AiPluginHelper.buildModelPath(aiRequest.getModelId()));
        }
        // TextUtils.isEmpty is true for both null and "", so a name that was never set is also
        // covered.
        if (TextUtils.isEmpty(modelInfo.getModelName()) && TextUtils.isEmpty(modelInfo.getModelTag())) {
            modelInfo.setModelName("");
        }
        // Model name and key come from modelInfo, while mode, tag, version, config and path come
        // from the request.
        return AiCommonSessionJni.queryModelStatus(aiRequest.getModelId(),
                modelInfo.getModelName(),
                modelInfo.getModelKey(),
                aiRequest.getMode(),
                aiRequest.getModelTag(),
                aiRequest.getVersion(),
                device.value,
                precision.value,
                aiRequest.getConfig(),
                aiRequest.getModelPath());
    }

    /**
     * 转为appContext
     * @param context Context
     * @return 应用上下文
     */
    public static Context toAppContext(@NonNull Context context) {
        // Only an Activity is swapped for its application context; any other Context is returned
        // as is.
        if (context instanceof Activity) {
            return context.getApplicationContext();
        }
        return context;
    }

    @Nullable
    public static String getModelKey(@NonNull AiRequest aiRequest) {
        String modelKey;
        // An empty id falls back to the raw model name, which may itself be empty. For example, id
        // "" and name "face" give "face"; a non-empty id is turned into a key by buildModelKey.
        if (TextUtils.isEmpty(aiRequest.getModelId())) {
            modelKey = aiRequest.getModelName();
        } else {
            modelKey = AiPluginHelper.buildModelKey(aiRequest.getModelId());
        }
        return modelKey;
    }

    /**
     * 下载so
     * @param context {@link Context}
     * @param requestBreakpointInfo 断点信息
     * @param priority 下载优先级
     * @param record {@link AiTrace}
     * @param callback 回调
     */
    private void downloadSo(@NonNull Context context, @Nullable String requestBreakpointInfo,
                            @Nullable AiDownloadPriority priority, @Nullable AiTrace.Record record,
                            @NonNull final AiCallback<AiResult> callback) {
        // When the library is already loaded, SUCCESS is returned at once, so onStart is not
        // called and no record fields are written.
        if (AiSoLoader.isLoaded(context)) {
            callback.onResult(new AiResult(AiCode.SUCCESS));
            return;
        }
        callback.onStart();
        // Start time for costMs, measured in milliseconds up to the download callback.
        final double start = Clock.nowMillis();
        AiSoLoader.download(AiDownloadManager.convertPriority(priority), requestBreakpointInfo, new AiResultListener<AiResult>() {
            @Override
            public void onResult(@NonNull AiResult result) {
                if (record != null) {
                    record.pnnStatus = result.code == AiCode.SUCCESS ? 1 : 2; //1 成功 2失败
                    record.costMs = (float) (Clock.nowMillis() - start);
                }
                if (result.code != AiCode.SUCCESS) {
                    callback.onResult(result);
                    return;
                }
                // A successful download is not enough, the library must also load. Otherwise the
                // call fails with DOWNLOAD_SO_SUCCESS_LOAD_FAILED and source pnn, while pnnStatus
                // has already been set to 1.
                if (!AiSoLoader.isLoaded(context)) {
                    if (record != null) {
                        record.errorCode = AiCode.DOWNLOAD_SO_SUCCESS_LOAD_FAILED.getValue();
                        record.errorSource = "pnn";
                    }
                    callback.onResult(new AiResult(AiCode.DOWNLOAD_SO_SUCCESS_LOAD_FAILED, "pnn"));
                    return;
                }
                callback.onResult(new AiResult(AiCode.SUCCESS));
            }
        });
    }

    /**
     * 合并listA和listB，如果listB中的modeKey在A中已经存在就忽略
     * @param listA 列表A
     * @param listB 列表B
     * @return 合并后的列表
     */
    static List<String> mergeLists(@Nullable List<String> listA, List<String> listB) {
        // Copies listA so the caller's list is not modified, and a null listA starts empty. listB
        // must be non-null or the loop throws. Items of A come first, then B's new items in B's
        // order. For example, A=[a,b] and B=[b,c] give [a,b,c]. Duplicates already inside A are
        // kept.
        List<String> mergedList = listA == null ? new ArrayList<String>() : new ArrayList<>(listA);
        for (String modelKey : listB) {
            if (!mergedList.contains(modelKey)) {
                mergedList.add(modelKey);
            }
        }
        return mergedList;
    }

    protected synchronized void callbackDownload(@Nullable AiCallback<?> callback) {
        Logger.info(this.getTaskName(), "callbackDownload, %s, task status:%s", modelId, taskStatus);
        // Synchronized with start and dispose, so the RUNNING check and the flip to DONE happen
        // together. Only the first call after start posts onStart, and later calls do nothing.
        if (taskStatus == Status.RUNNING) {
            ThreadPool.getInstance().post(ThreadBiz.Ai, "Ai#AiTaskDownload", () -> {
                if (callback != null) {
                    callback.onStart();
                }
            });
            // Flipped right away, even though the posted onStart may run later on the Ai pool.
            taskStatus = Status.DONE;
        }
    }

    @Override
    public synchronized void dispose() {
        // Only RUNNING states become CANCEL; a DONE task stays DONE, so isDone keeps returning
        // true.
        if (this.status == Status.RUNNING) {
            this.status = Status.CANCEL;
        }
        if (this.taskStatus == Status.RUNNING) {
            this.taskStatus = Status.CANCEL;
        }
        this.callback = null;
    }

    @NonNull
    protected AiResult checkParams(@NonNull Context context, @NonNull AiRequest aiRequest) {
        // Side effect: the resolved id is stored in modelId. For example, id "" and name "seg"
        // give modelId "seg".
        modelId = TextUtils.isEmpty(aiRequest.getModelId()) ? aiRequest.getModelName() :
                aiRequest.getModelId();
        if (TextUtils.isEmpty(modelId)) {
            return new AiResult(AiCode.PARAM_ERROR, "id is empty");
        }

        // Checked after the id, so an empty id is reported first when both checks fail.
        if (!CpuFeatures.isNeonSupported()) {
            return new AiResult(AiCode.NOT_SUPPORT_NEON);
        }
        return new AiResult(AiCode.SUCCESS);
    }

    /**
     * 准备模型
     * @param requestBreakpointInfo 断点信息
     * @param aiRequest 请求对象
     * @param record 上报对象
     * @param callback 回调
     */
    protected void prepareModel(boolean requestBreakpointInfo, @NonNull AiRequest aiRequest,
                                @NonNull AiTrace.Record record, @Nullable AiCallback<AiResult> callback) {
        // With false nothing is fetched: the record gets downloadFlag 0 and the model key, and
        // SUCCESS is delivered on the caller's thread.
        if (!requestBreakpointInfo) {
            record.downloadFlag = 0;
            record.modelKey = getModelKey(aiRequest);
            if (callback != null) {
                callback.onResult(new AiResult(AiCode.SUCCESS));
            }
            return;
        }
        AiDownloadManager.fetchModel(aiRequest, record, new AiCodeCallback<Integer>() {
            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onResult(@Nullable Integer code) {
                if (callback != null) {
                    // A null code becomes -1 before it is passed to AiCode.valueOf.
                    callback.onResult(new AiResult(AiCode.valueOf(code == null ? -1 : code)));
                }
            }
        });
    }

    protected synchronized <Result> void finishTask(@Nullable String requestTag, @NonNull Result result,
                                                       @Nullable AiResultListener<Result> requestCallback) {
        Logger.info(this.getTaskName(), "finish, %s, task status: %s, result:%s", requestTag,
                status, result);

        // Drops the result after dispose (CANCEL) or after an earlier finish (DONE), so each start
        // delivers at most one result.
        if (!isRunning()) {
            this.callback = null;
            return;
        }
        if (requestCallback != null) {
            // The listener runs later on the Ai pool, and status is already DONE by then.
            ThreadPool.getInstance().post(ThreadBiz.Ai, "Ai#AiTaskFinish", () -> requestCallback.onResult(result));
        }
        this.status = Status.DONE;
        this.callback = null;
    }

    @NonNull
    protected abstract String getTaskName();

    @Override
    public boolean isDone() {
        // Also true before start, because status starts as DONE.
        return this.status == Status.DONE;
    }

    /**
     * Synchronized so the value set by start or cleared by dispose is seen.
     */
    protected synchronized Callback getCallback() {
        return callback;
    }

    /**
     * Not synchronized; it relies on status being volatile.
     */
    protected boolean isRunning() {
        return status == Status.RUNNING;
    }

    /**
     * 先下载pnn so，成功后再下载模型
     *
     * @param context 上下文
     * @param aiRequest 请求数据
     * @param missingModeKeys 缺失的模型列表
     * @param allModelKeys 所有的模型列表
     * @param record 上报对象
     * @param loadIndex 加载序号
     * @param callback 回调
     */
    protected void loadModel(@NonNull Context context, @NonNull AiRequest aiRequest,
                             @Nullable List<String> missingModeKeys, List<String> allModelKeys,
                             @NonNull AiTrace.Record record, int loadIndex,
                             @NonNull AiCallback<AiResult> callback) {
        AiMonitor.record(3, AiStore.getInstance().getDir(context, "pnn"));
        // Start time for the Pnn trace report sent once the library step ends.
        final double pnnStart = Clock.nowMillis();
        // The request's model tag is what downloadSo receives as its breakpoint info.
        downloadSo(context, aiRequest.getModelTag(), aiRequest.getDownloadPriority(), record, new AiCallback<AiResult>() {
            @Override
            public void onStart() {
                // Both the library step and the model step send onStart through callbackDownload,
                // so the caller sees at most one onStart per start.
                callbackDownload(callback);
            }

            @Override
            public void onResult(@NonNull AiResult aiResult) {
                // Reported before the code check, so failures are traced as well.
                AiTrace.report(aiRequest.getModelId(), "Pnn", aiResult, loadIndex, "pnn",
                        record.pnnStatus, Clock.nowMillis() - pnnStart);
                // A library failure ends the chain here, and no model download starts.
                if (aiResult.code != AiCode.SUCCESS) {
                    callback.onResult(aiResult);
                    return;
                }
                // Missing keys come first, then any other keys from allModelKeys. For example,
                // missing [b] and all [a,b] give [b,a].
                List<String> result = mergeLists(missingModeKeys, allModelKeys);
                // Comma-joined form of the merged keys, used as the trace detail, such as "b,a".
                String detail = TextUtils.join(",", result);
                // Times the model download step for the trace report labelled So.
                final double soStart = Clock.nowMillis();
                AiDownloadManager.downloadModels(context, modelId, result, aiRequest.getModelTag(),
                        aiRequest.getDownloadPriority(), record, new AiCodeCallback<Integer>() {
                            @Override
                            public void onStart() {
                                callbackDownload(callback);
                            }

                            @Override
                            public void onResult(@NonNull Integer aiCode) {
                                AiResult aiResult1 = new AiResult(AiCode.valueOf(aiCode));
                                AiTrace.report(aiRequest.getModelId(), "So", aiResult1, loadIndex, detail,
                                        record.soStatus, Clock.nowMillis() - soStart);
                                // Code 0 is treated as success directly. For any other code, the
                                // merged key list's toString, such as "[b, a]", is sent as the
                                // message.
                                if (aiCode == 0) {
                                    //下载完成即可，不用额外RetryKey信息
                                    callback.onResult(new AiResult(AiCode.SUCCESS));
                                    return;
                                }
                                callback.onResult(new AiResult(AiCode.valueOf(aiCode), result.toString()));
                            }
                        });
            }
        });
    }

    protected synchronized void start(@Nullable Callback requestCallback) {
        // Sets both fields to RUNNING together and replaces any earlier callback, so calling start
        // after dispose arms the task again.
        this.taskStatus = this.status = Status.RUNNING;
        this.callback = requestCallback;
    }

    /**
     * Shared by status and taskStatus.
     */
    private enum Status {
        //运行中
        RUNNING,
        //已经取消
        CANCEL,
        //完成
        DONE
    }
}
