/*
 * Runs one preload of an AI model on a worker thread as a chain of asynchronous steps: a parameter
 * check, model preparation, an optional model re-check, model and native-library loading and, on a
 * fresh (non-resume) run, session creation. Each step reports its timing through AiReporter. The
 * first status that is not SUCCESS goes to finish together with the task's callback and ends the
 * chain. The resume flag leaves the start timestamp untouched, skips session creation and adds an
 * upfront model check. Both nested callbacks forward onComplete to notifyDownload.
 */
package xmg.mobilebase.almighty.ai.manager;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import almighty.util.TimeUtils2;

import java.util.ArrayList;
import java.util.List;

import log.Logger;
import report.AiReporter;
import xmg.mobilebase.almighty.bean.AlmightyAiCode;
import xmg.mobilebase.almighty.bean.AlmightyAiStatus;
import xmg.mobilebase.almighty.bean.AlmightyCompleteCallback;
import xmg.mobilebase.almighty.ai.AiRequest;

public class AiPreloadTask extends AlmightyAiDisposableTask<AlmightyCompleteCallback<AlmightyAiStatus>> {

    @Override
    @NonNull
    protected String getLogTag() {
        return "Almighty.AlmightyAiPreloadTask";
    }

    /**
     * Set together with startTime only by a fresh preload; a resumed preload leaves both fields as
     * they were.
     */
    private boolean started;
    private long startTime;

    /**
     * 预加载模型并创建模型会话
     *
     * @param context 应用的上下文
     * @param request preload请求
     * @param callback 创建模型session的回调
     */
    @WorkerThread
    public void preload(@NonNull Context context, @NonNull final AiRequest request, @Nullable final List<String> soList,
                        final boolean resume, @NonNull final AiReporter.Record reportInfo,
                        @Nullable final AlmightyCompleteCallback<AlmightyAiStatus> callback) {
        // Runs before anything else; every later finish and notifyDownload passes getCallback()
        // rather than the callback parameter.
        start(callback);

        context = getAppContext(context);

        double paramStart = TimeUtils2.nowMillis();
        AlmightyAiStatus statusParam = checkParams(context, request);

        if (!resume) {
            started = true;
            startTime = SystemClock.elapsedRealtime();
        }

        Logger.infoFormat("Almighty.AlmightyAiPreloadTask", "preload begin, id:%s, minVersion:%d, soList:%s", taskId,
                request.getMinVersion(), soList == null ? "" : soList.toString());

        // The fourth argument is 1 for a fresh preload and 0 for a resume; the same value goes to
        // the Comp report and to loadModel.
        AiReporter.report(request.getModelId(), "Param", statusParam, !resume ? 1 : 0,
                "", 0, TimeUtils2.nowMillis() - paramStart);
        // A parameter failure ends the task here, before any model check or download is started.
        if (statusParam.code != AlmightyAiCode.SUCCESS) {
            finish(taskId, statusParam, getCallback());
            return;
        }

        // The same list instance is passed to the model checks and then to loadModel, so whatever
        // the checks put into it reaches the load step.
        List<String> missingSoList = new ArrayList<String>();
        // Stays true for a fresh preload, so the model is always re-checked after prepareModel;
        // only a resume can turn it false.
        boolean checkModelResult = true;
        if (resume) {
            // 恢复时需要立刻检查模型的下载情况
            final AlmightyAiStatus checkModel = AlmightyAiModelManager.checkModelAndGetSoList(context, request, missingSoList,
                    new AlmightyAiModelManager.ModelInfo(), false);

            Logger.infoFormat("Almighty.AlmightyAiPreloadTask", "init, checkModel: %s, " + checkModel, request.toString());

            // True means the upfront check failed; for example, a resume whose model already
            // checks out gets false and skips the re-check after preparation.
            checkModelResult = checkModel.code != AlmightyAiCode.SUCCESS;
        }

        // Final copies so the anonymous callbacks below can capture them.
        final Context finalContext = context;
        final boolean checkModel = checkModelResult;
        final double modelCheckStart = TimeUtils2.nowMillis();
        prepareModel(checkModelResult, request, reportInfo, new AlmightyCompleteCallback<AlmightyAiStatus>() {
            @Override
            public void callback(@NonNull final AlmightyAiStatus statusModel) {
                AiReporter.report(request.getModelId(), "Comp", statusModel, !resume ? 1 : 0,
                        reportInfo.componentName, reportInfo.modelDownloadStatus, TimeUtils2.nowMillis() - modelCheckStart);
                // Re-check after preparation; a status other than SUCCESS here stops the chain
                // before loadModel is called.
                if (checkModel) {
                    AlmightyAiStatus checkModelLatest = AlmightyAiModelManager.checkModelAndGetSoList(finalContext,
                            request, missingSoList, null, false);
                    Logger.infoFormat("Almighty.AlmightyAiPreloadTask", "after download, checkModel %s %s", taskId, checkModelLatest);
                    if (checkModelLatest.code != AlmightyAiCode.SUCCESS) {
                        finish(taskId, checkModelLatest, getCallback());
                        return;
                    }
                }

                loadModel(finalContext, request, soList, missingSoList, reportInfo, !resume ? 1 : 0, new AlmightyCompleteCallback<AlmightyAiStatus>() {
                    @Override
                    public void callback(@NonNull AlmightyAiStatus statusSession) {
                        if (statusSession.code != AlmightyAiCode.SUCCESS) {
                            finish(taskId, statusSession, getCallback());
                            return;
                        }

                        // A resumed preload skips session creation and finishes with the load
                        // status as it is.
                        if (!resume) {
                            double sessionCreateStart = TimeUtils2.nowMillis();
                            statusSession = createSession(finalContext, request);

                            AiReporter.report(request.getModelId(), "Session", statusSession, 1, "",
                                    0, TimeUtils2.nowMillis() - sessionCreateStart);
                        }

                        finish(taskId, statusSession, getCallback());
                    }

                    @Override
                    public void onComplete() {
                        notifyDownload(getCallback());
                    }
                });
            }

            @Override
            public void onComplete() {
                notifyDownload(getCallback());
            }
        });
    }
}
