/*
 * Handles the model download that SessionCallback starts after a first session attempt fails. It
 * reports a "Create" event with the elapsed time and the record's current stage, then restores the
 * stage captured before the download. On success it tries to create the session again. For a
 * skipCache ".pnn" model whose retry fails with anything other than a controlled or business
 * error, it downgrades the model and reruns initModel in cache mode. Every other outcome finishes
 * the task.
 */
package xmg.mobilebase.almighty.ai.manager;

import androidx.annotation.NonNull;

import almighty.util.TimeUtils2;

import report.AiReporter;

import xmg.mobilebase.almighty.bean.AlmightyAiCode;
import xmg.mobilebase.almighty.bean.AlmightyAiResponse;
import xmg.mobilebase.almighty.bean.AlmightyAiStatus;
import xmg.mobilebase.almighty.bean.AlmightyFailCallback;

import almighty.ai.Releasable;

class CreateCallback implements AlmightyFailCallback<Integer> {

    final SessionCallback sessionCallback;

    final double startTime;

    /**
     * The stage from before the download is written back only after the report, so the report
     * carries the stage current when the download returned.
     */
    final int stage;
    CreateCallback(final SessionCallback sessionCallback, double startTime, int stage) {
        this.sessionCallback = sessionCallback;
        this.startTime = startTime;
        this.stage = stage;
    }

    @Override
    public void onFail() {
        // A download failure only signals the download listener, and notifyDownload lets that
        // happen once per run.
        this.sessionCallback.initTask.notifyDownload(this.sessionCallback.initTask.getCallback());
    }

    @Override
    public void callback(@NonNull Integer resultCode) {
        AlmightyAiStatus status = new AlmightyAiStatus(AlmightyAiCode.valueOf(resultCode));
        AiReporter.report(this.sessionCallback.request.getModelId(), "Create", status, 0, this.sessionCallback.record.modelName,
                this.sessionCallback.record.stage, TimeUtils2.nowMillis() - this.startTime);

        this.sessionCallback.record.stage = this.stage;

        if (resultCode == AlmightyAiCode.SUCCESS.getValue()) {
            AlmightyAiResponse<Releasable> response = this.sessionCallback.initTask.createAiSession(this.sessionCallback.initContext, this.sessionCallback.request);

            // needRetry is true only when skipCache is set and the model name ends in ".pnn".
            // Because the retry passes skipCache false, the second pass cannot retry again, which
            // bounds the loop to one downgrade.
            boolean needRetry = this.sessionCallback.skipCache && this.sessionCallback.record.modelName.endsWith(".pnn");
            AlmightyAiStatus sessionStatus = response.getStatus();
            if (needRetry && sessionStatus.code != AlmightyAiCode.SUCCESS
                    && sessionStatus.code != AlmightyAiCode.OPERATION_IS_CONTROLLED && sessionStatus.code != AlmightyAiCode.BUSINESS_ERROR) {
                AlmightyAiModelManager.downgradeModel(this.sessionCallback.modelId);
                // initModel restarts the task, so this run is never finished on its own and the
                // retry delivers the final result.
                this.sessionCallback.initTask.initModel(this.sessionCallback.context, this.sessionCallback.request, false,
                        this.sessionCallback.soList, this.sessionCallback.record, this.sessionCallback.completeCallback);
            } else {
                this.sessionCallback.initTask.finish(this.sessionCallback.initTask.taskId, response, this.sessionCallback.initTask.getCallback());
            }

        } else {
            // A failed download's code becomes the response code without any attempt to create a
            // session.
            AlmightyAiCode code = AlmightyAiCode.valueOf(resultCode);
            this.sessionCallback.initTask.finish(this.sessionCallback.initTask.taskId, AlmightyAiResponse.ofCode(code), this.sessionCallback.initTask.getCallback());
        }
    }
}
