/*
 * Worker that uploads parts of one VideoUploadReq in a loop, sharing a ParallelUploadManager, a
 * byte total and the request's latch with any other worker given the same manager. Each iteration
 * asks the manager for one part, adds the part's byte count to the shared total and counts the
 * latch down when the upload is done; a zero-length result ends the worker. On an error, only a
 * worker for which markFailed returns true cancels the request and releases the latch.
 */
package xmg.mobilebase.common.upload.task;

import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import app.upload4.ParallelUploadManager;
import log.Logger;
import app.upload3.VideoUploadReq;
import xmg.mobilebase.common.upload.constants.UploadFileConstant;
import xmg.mobilebase.common.upload.entity.UploadErrorEntity;

public class ParallelPartTask implements Runnable {

    private static final String TAG = "Galerie.Upload.ParallelPartTask";
    private final VideoUploadReq request;
    private final ParallelUploadManager uploader;
    private final UploadFileConstant.UploadTaskType taskType;

    public ParallelPartTask(@NonNull VideoUploadReq req, @NonNull ParallelUploadManager uploader,
                            @NonNull UploadFileConstant.UploadTaskType taskType) {
        this.request = req;
        this.uploader = uploader;
        this.taskType = taskType;
    }

    /**
     * Per-worker map that this class never reads itself; it is handed to the manager on every
     * call.
     */
    private Map<Integer, Long> partLengths = new HashMap<>();

    private void uploadPartsParallel() {
        while (true) {
            Pair<Integer, UploadErrorEntity> partLengthPair = uploader.readAndUploadPart(partLengths);
            // A zero first value ends this worker: with an error entity it is a failure, without
            // one the worker just stops.
            if (partLengthPair.first == 0) {
                if (partLengthPair.second != null) {
                    if (uploader.markFailed(true, partLengthPair.second)) {
                        request.cancelAll();
                        request.getLatch().countDown();
                    }
                }
                return;
            }
            // 分片上传结束按任务总size计算
            long currentLength = uploader.addUploadedBytes(partLengthPair.first);
            Logger.infoFormat(TAG, "current length:%d", currentLength);
            // Completion is judged by the shared byte total, e.g. upload size 10,000 with parts of
            // 4,000, 4,000 and 2,000 counts down after the third part, whichever worker uploads
            // it.
            if (currentLength >= request.getUploadSize()) {
                request.getLatch().countDown();
                return;
            }
        }
    }

    private void uploadPartsPipeline() {
        while (true) {
            Pair<Integer, UploadErrorEntity> partLengthPair = uploader.uploadVideoPipeline(partLengths);
            if (partLengthPair.first == 0) {
                if (partLengthPair.second != null) {
                    if (uploader.markFailed(true, partLengthPair.second)) {
                        request.cancelAll();
                        request.getLatch().countDown();
                    }
                }
                return;
            }
            long currentLength = uploader.addUploadedBytes(partLengthPair.first);
            Logger.infoFormat(TAG, "pipeline current length:%d", currentLength);
            // Pipeline mode counts parts instead: each finished part decrements the request's
            // retry counter, and the latch is released only after the request is marked complete
            // and the counter reaches zero.
            int retryCount = request.getRetryCounter().decrementAndGet();
            // 全部完成且计数归零时才 countdown
            if (request.isCompleted() && retryCount == 0) {
                Logger.i(TAG, "video pipeline last part end");
                request.getLatch().countDown();
                return;
            }
        }
    }


    @Override
    public void run() {
        Logger.infoFormat(TAG, "thread:%s start", Thread.currentThread().getName());
        // Any other task type returns without uploading and leaves the latch untouched.
        if (taskType == UploadFileConstant.UploadTaskType.VIDEO_UPLOAD
                || taskType == UploadFileConstant.UploadTaskType.FILE_UPLOAD) {
            uploadPartsParallel();
        } else if (taskType == UploadFileConstant.UploadTaskType.VIDEO_PIPELINE_UPLOAD) {
            uploadPartsPipeline();
        }
        Logger.infoFormat(TAG, "thread:%s end", Thread.currentThread().getName());
    }
}
