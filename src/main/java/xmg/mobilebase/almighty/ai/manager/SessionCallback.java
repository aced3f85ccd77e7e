/*
 * Continues AlmightyAiInitTask.initModel after the preload. It keeps the init arguments so it can
 * either finish the task or rerun initModel. After a successful preload it creates a session and
 * reports a "Session" event. When the record's stage is 1, it finishes or downgrades and retries.
 * It also finishes on SUCCESS or OPERATION_IS_CONTROLLED, or when there is no model name.
 * Otherwise it downloads the model and hands off to CreateCallback. onComplete forwards download
 * completion to the task.
 */
package xmg.mobilebase.almighty.ai.manager;

import android.content.Context;

import androidx.annotation.NonNull;

import almighty.util.StringUtils;
import almighty.util.TimeUtils2;

import java.util.List;

import report.AiReporter;

import xmg.mobilebase.almighty.bean.AlmightyAiCode;
import xmg.mobilebase.almighty.bean.AlmightyAiResponse;
import xmg.mobilebase.almighty.bean.AlmightyAiStatus;
import xmg.mobilebase.almighty.bean.AlmightyCompleteCallback;

import almighty.ai.Releasable;

import xmg.mobilebase.almighty.ai.AiRequest;

class SessionCallback implements AlmightyCompleteCallback<AlmightyAiStatus> {
    final AlmightyAiInitTask initTask;

    final Context initContext;

    final AiRequest request;

    final String modelId;

    final AiReporter.Record record;

    final boolean skipCache;

    final Context context;

    final List soList;

    final AlmightyCompleteCallback completeCallback;

    /**
     * context is the caller's original context and initContext is the application context. The
     * retry passes context, soList and completeCallback back to initModel.
     */
    SessionCallback(final AlmightyAiInitTask initTask, final Context initContext, final AiRequest request, final String modelId,
                    final AiReporter.Record record, boolean skipCache, final Context context, final List soList,
                    final AlmightyCompleteCallback completeCallback) {
        this.initTask = initTask;
        this.initContext = initContext;
        this.request = request;
        this.modelId = modelId;
        this.record = record;
        this.skipCache = skipCache;
        this.context = context;
        this.soList = soList;
        this.completeCallback = completeCallback;
    }

    @Override
    public void callback(@NonNull AlmightyAiStatus preloadStatus) {
        // A preload failure finishes with the preload status, and no session is attempted.
        if (preloadStatus.code != AlmightyAiCode.SUCCESS) {
            this.initTask.finish(this.initTask.taskId, AlmightyAiResponse.ofStatus(preloadStatus), this.initTask.getCallback());
            return;
        }

        final double startTime = TimeUtils2.nowMillis();
        AlmightyAiResponse<Releasable> session = this.initTask.createAiSession(this.initContext, this.request);
        AiReporter.report(this.modelId, "Session", session.getStatus(), 0, "", 0, TimeUtils2.nowMillis() - startTime);

        // A stop result (SUCCESS or OPERATION_IS_CONTROLLED) never leads to a download.
        boolean stop = session.getStatus().code == AlmightyAiCode.SUCCESS ||
                session.getStatus().code == AlmightyAiCode.OPERATION_IS_CONTROLLED;
        // When stage is 1, no download is tried. A skipCache ".pnn" model that fails with anything
        // other than a business error is downgraded and reinitialised with skipCache false; every
        // other case finishes.
        if (this.record.stage == 1) {
            if (this.skipCache && this.record.modelName.endsWith(".pnn") && !stop && session.getStatus().code != AlmightyAiCode.BUSINESS_ERROR) {
                AlmightyAiModelManager.downgradeModel(this.modelId);
                this.initTask.initModel(this.context, this.request, false, this.soList, this.record, this.completeCallback);
                return;
            }

            this.initTask.finish(this.initTask.taskId, session, this.initTask.getCallback());
            return;
        }

        if (stop) {
            this.initTask.finish(this.initTask.taskId, session, this.initTask.getCallback());
            return;
        }

        // With an empty model name there is nothing to download, so the failed session is
        // delivered as it is.
        if (StringUtils.isEmpty(this.record.modelName)) {
            this.initTask.finish(this.initTask.taskId, session, this.initTask.getCallback());
            return;
        }


        // The stage is captured before downloadModel receives the record, and CreateCallback
        // writes it back after reporting.
        final int stage = this.record.stage;
        double sTime = TimeUtils2.nowMillis();
        ResourceHelper.downloadModel(this.request, this.record, new CreateCallback(this, sTime, stage));
    }

    @Override
    public void onComplete() {
        // Signals download completion through the task, which delivers it at most once per run.
        initTask.notifyDownload(initTask.getCallback());
    }

}
