/*
 * Handles one native library load inside LoadCallback. It reports an "So" event with the retry
 * counts, the target library and the elapsed time. Code 0 becomes SUCCESS, and any other code
 * fails with the list of libraries as the message. onFail signals download completion through the
 * LoadCallback's task.
 */
package xmg.mobilebase.almighty.ai.manager;

import androidx.annotation.NonNull;

import almighty.util.TimeUtils2;

import java.util.List;

import report.AiReporter;

import xmg.mobilebase.almighty.bean.AlmightyAiCode;
import xmg.mobilebase.almighty.bean.AlmightyAiStatus;
import xmg.mobilebase.almighty.bean.AlmightyFailCallback;

class SoLoadCallback implements AlmightyFailCallback<Integer> {
    final LoadCallback loadCallback;

    final String targetSo;

    final double startTime;

    final List soList;
    SoLoadCallback(final LoadCallback loadCallback, final String targetSo, double startTime, List soList) {
        this.loadCallback = loadCallback;
        this.targetSo = targetSo;
        this.startTime = startTime;
        this.soList = soList;
    }

    @Override
    public void callback(@NonNull Integer resultCode) {
        AlmightyAiStatus status = new AlmightyAiStatus(AlmightyAiCode.valueOf(resultCode));
        AiReporter.report(this.loadCallback.request.getModelId(), "So", status, this.loadCallback.retryCount, this.targetSo,
                this.loadCallback.record.retryCount, TimeUtils2.nowMillis() - this.startTime);

        // Only 0 counts as success. For any other code, the message is soList.toString(), so
        // soList must be non-null here.
        if (resultCode == 0) {
            this.loadCallback.completeCallback.callback(new AlmightyAiStatus(AlmightyAiCode.SUCCESS));
        } else {
            this.loadCallback.completeCallback.callback(new AlmightyAiStatus(AlmightyAiCode.valueOf(resultCode), this.soList.toString()));
        }
    }

    @Override
    public void onFail() {
        // Notifies LoadCallback's own completion callback, not the callback stored on the task.
        loadCallback.task.notifyDownload(loadCallback.completeCallback);
    }

}
