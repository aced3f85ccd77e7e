/*
 * Continues loadModel after the pnn library step reports. It logs the "Pnn" step with the retry
 * count and elapsed time and passes a failure straight to the caller's callback. On success it
 * merges the request's so list with the trigger list and asks ResourceHelper to fetch any missing
 * libraries; SoLoadCallback then delivers the final status. onComplete forwards the download
 * notification to the owning task.
 */
package xmg.mobilebase.almighty.ai.manager;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import xmg.mobilebase.almighty.ai.AiRequest;

import almighty.util.TimeUtils2;

import java.util.List;

import report.AiReporter;

import xmg.mobilebase.almighty.bean.AlmightyAiCode;
import xmg.mobilebase.almighty.bean.AlmightyAiStatus;
import xmg.mobilebase.almighty.bean.AlmightyCompleteCallback;

class LoadCallback implements AlmightyCompleteCallback<AlmightyAiStatus> {
    final AlmightyAiDisposableTask task;

    final AlmightyCompleteCallback completeCallback;

    final AiRequest request;

    final int retryCount;

    final AiReporter.Record record;

    final double startTime;

    final List soList;

    final List triggerSoList;

    final Context context;
    LoadCallback(final AlmightyAiDisposableTask task, AlmightyCompleteCallback completeCallback, AiRequest request, int retryCount,
                 AiReporter.Record record, double startTime, List soList, List triggerSoList, Context context) {
        this.task = task;
        this.completeCallback = completeCallback;
        this.request = request;
        this.retryCount = retryCount;
        this.record = record;
        this.startTime = startTime;
        this.soList = soList;
        this.triggerSoList = triggerSoList;
        this.context = context;
    }

    @Override
    public void callback(@NonNull AlmightyAiStatus status) {
        AiReporter.report(this.request.getModelId(), "Pnn", status, this.retryCount, "pnn",
                this.record.result, TimeUtils2.nowMillis() - this.startTime);

        if (status.code != AlmightyAiCode.SUCCESS) {
            this.completeCallback.callback(status);
            return;
        }

        List<String> realSoList = AlmightyAiDisposableTask.mergeLists(this.soList, this.triggerSoList);
        // The joined names, such as "a,b", label the so step in its report.
        String targetSo = TextUtils.join(",", realSoList);
        // A fresh start time, so that the so step is timed separately from the pnn step.
        final double startTime = TimeUtils2.nowMillis();
        ResourceHelper.downloadSoIfMissing(this.context, task.taskId, realSoList, request.getModelPath(),
                request.getPriority(), record, new SoLoadCallback(this, targetSo, startTime, realSoList));
    }

    @Override
    public void onComplete() {
        task.notifyDownload(completeCallback);
    }

}
