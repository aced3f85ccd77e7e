/*
 * Connects one Iris download task to the download engine's events and to the caller's
 * IrisCallback. Engine hooks copy the total length from breakpoint info and keep the latest
 * response headers. Each progress call restarts a per-task running watchdog, while onStatusChange
 * starts pending, waiting or paused timers, records first pending and running times and forwards
 * the status. onCompleted counts retries on status -1, stops after the status update on paused,
 * and otherwise unregisters the caller, reports the result and delivers it on the main thread or
 * directly. In weak-callback mode setCallback must run before any delivery, since getCallback
 * reads callbackRef directly.
 */
package app.iris.listener;

import am_okdownload.DownloadTask;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import xmg.mobilebase.iris.DownloadTaskManager;

import xmg.mobilebase.iris.IrisLogger;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xmg.mobilebase.iris.IrisDownloadManager;
import xmg.mobilebase.iris.IrisErrorReporter;
import xmg.mobilebase.iris.IrisErrorCode;
import xmg.mobilebase.iris.IrisSettings;
import xmg.mobilebase.iris.IrisSharedHandler;
import xmg.mobilebase.iris.IrisUtils;
import xmg.mobilebase.iris.TimerHelper;
import xmg.mobilebase.iris.exception.IrisTimeoutException;
import xmg.mobilebase.irisinterface.IrisCallback;
import xmg.mobilebase.irisinterface.IrisDownloadCallback;
import xmg.mobilebase.irisinterface.IrisDownloader;
import xmg.mobilebase.irisinterface.IrisResult;

/**
 * Iris下载监听类
 */
public class IrisDownloadListener implements DownloadTaskCallback {
    /**
     * Iris-side task record, separate from the engine DownloadTask passed to each hook. Every id,
     * path and flag used here comes from this object.
     */
    private final xmg.mobilebase.iris.DownloadTask task;
    /**
     * Incremented once per status -1 result, mirrored into DownloadTaskManager and copied into
     * timeout results.
     */
    private int retryCount = 0;
    /**
     * At each access task.isWeakCallback() decides whether this weak reference or the strong field
     * below is used.
     */
    private WeakReference<IrisCallback<IrisResult>> callbackRef;
    private IrisCallback<IrisResult> callback;
    /**
     * Written by resetTimestamps, which receives it as a timestamp argument.
     */
    public long resumeOffset = 0;
    /**
     * Uptime of the first pending status since the last reset; 0 means none has been recorded yet.
     */
    public long pendingTime = 0;
    public long runningTime = 0;
    // HTTP response headers flattened to single values
    private Map<String, String> responseHeaders = new HashMap<>();

    public IrisDownloadListener(@NonNull xmg.mobilebase.iris.DownloadTask task) {
        this.task = task;
    }


    /**
     * Keeps one timer per task id: the previous timer is cancelled first. Statuses 1, 3 and 4
     * start a timer. Any other status, such as 2, leaves no timer here; the running timer is
     * started in progress.
     */
    private void startMonitor(int startStatus) {
        // cancel original timer
        TimerHelper.cancelTimeout(task.getId());
        if (startStatus == 1) { // pending
            IrisLogger.info("Iris.Listener", "startMonitor: pending");
            // The three branches differ only in the configured duration and the tag passed to
            // reportTimeout, so a report shows which state stalled.
            TimerHelper.startTimeout(task.getId(), IrisSettings.getPendingTimeout(), new TimerHelper.TimeoutCallback() {
                @Override
                public void run() {
                    IrisErrorReporter.reportTimeout("pending_timeout", task);
                }
            });
        } else if (startStatus == 3) { // waiting
            IrisLogger.info("Iris.Listener", "startMonitor: waiting");
            TimerHelper.startTimeout(task.getId(), IrisSettings.getWaitingTimeout(), new TimerHelper.TimeoutCallback() {
                @Override
                public void run() {
                    IrisErrorReporter.reportTimeout("waiting_timeout", task);
                }
            });
        } else if (startStatus == 4) { // paused
            IrisLogger.info("Iris.Listener", "startMonitor: paused");
            TimerHelper.startTimeout(task.getId(), IrisSettings.getPausedTimeout(), new TimerHelper.TimeoutCallback() {
                @Override
                public void run() {
                    IrisErrorReporter.reportTimeout("paused_timeout", task);
                }
            });
        }
    }

    /**
     * Engine end events are ignored here; results reach the caller only through onCompleted.
     */
    @Override
    public void taskEnd(
            @NonNull DownloadTask task,
            @NonNull EndCause cause,
            @Nullable Exception realCause
    ) {

    }

    @Override
    public void taskStart(@NonNull DownloadTask task) {

    }

    @Override
    public void downloadFromBeginning(
            @NonNull DownloadTask task,
            @NonNull BreakpointInfo info,
            @NonNull ResumeFailedCause cause
    ) {
        // Copies the total length into the task, as downloadFromBreakpoint also does.
        this.task.setTotalBytes(info.getTotalLength());
    }

    @Override
    public void downloadFromBreakpoint(
            @NonNull DownloadTask task,
            @NonNull BreakpointInfo info
    ) {
        this.task.setTotalBytes(info.getTotalLength());
    }

    /**
     * Each trial connection replaces the stored map rather than merging, so onTimeout reports the
     * headers of the most recent trial.
     */
    @Override
    public void connectTrialEnd(
            @NonNull DownloadTask task,
            int blockIndex,
            @NonNull Map<String, List<String>> responseHeaderFields
    ) {
        // Flatten headers map to single-valued map
        responseHeaders = IrisUtils.flattenHeaders(responseHeaderFields);
    }

    @Override
    public void connectEnd(
            @NonNull DownloadTask task,
            int blockIndex,
            int requestBlockIndex,
            @NonNull Map<String, List<String>> requestHeaderFields
    ) {

    }

    @Override
    public void connectStart(
            @NonNull DownloadTask task,
            int blockIndex,
            @NonNull Map<String, List<String>> requestHeaderFields
    ) {

    }

    @Override
    public void connectTrialStart(
            @NonNull DownloadTask task,
            @NonNull Map<String, List<String>> responseHeaderFields
    ) {

    }

    @Override
    public void fetchStart(
            @NonNull DownloadTask task,
            int blockIndex,
            long requestContentLength
    ) {

    }

    @Override
    public void fetchEnd(
            @NonNull DownloadTask task,
            int blockIndex,
            long contentLength
    ) {

    }

    @Override
    public void progress(
            @NonNull DownloadTask task,
            int blockIndex,
            long increaseBytes
    ) {
        // cancel original timer
        TimerHelper.cancelTimeout(this.task.getId());
        // running timeout is one minute
        long threshold = 60000;
        // Every progress call restarts the running timer, whatever the number of bytes reported.
        IrisLogger.info("Iris.Listener", "startMonitor: running");
        // Keyed by the same Iris task id as startMonitor, so this replaces whatever timer that
        // state left. If progress arrives every 5 seconds the timer never fires; it fires after 60
        // seconds with no progress call.
        TimerHelper.startTimeout(this.task.getId(), threshold, new TimerHelper.TimeoutCallback() {
            @Override
            public void run() {
                IrisErrorReporter.reportTimeout("running_timeout", IrisDownloadListener.this.task);
            }
        });
    }

    /**
     * A null engine task is ignored. Otherwise this listener is detached from the engine task's
     * listener, a failure result is passed through onCompleted, and the download is cancelled.
     */
    @Override
    public void onTimeout(@Nullable DownloadTask task) {
        if (task != null) {
            ((DownloadTaskListener) task.getListener()).removeListener(this);
            IOException exception = new IrisTimeoutException("Iris Timeout");
            // Status 16 goes through onCompleted like any final result, so it is reported and
            // delivered. fileName + "" turns a null name into the text "null".
            onCompleted(new IrisResult
                    .Builder()
                    .url(this.task.getUrl())
                    .taskId(this.task.getId()) // download success or fail need taskId
                    .fileName(this.task.getFileName() + "")
                    .filePath(this.task.getSaveFolder() + File.separator + this.task.getFileName())
                    .status(16)
                    .errorCode(IrisErrorCode.fromException(exception))
                    .errorMsg(exception.getMessage())
                    .bizType(this.task.getBizType())
                    .startTime(this.task.getStartTime())
                    .appData(this.task.getAppData())
                    .retryCount(retryCount)
                    .responseHeaders(responseHeaders)
                    .extras(this.task.getExtras())
                    .build());
            // Cancelling comes after onCompleted, so the caller already holds the timeout result
            // when the cancel runs.
            IrisDownloader.getInstance().cancel(this.task.getId());
        }
    }

    @Override
    public void onTaskFailed(@NonNull DownloadTask task, int reason, @Nullable Exception exception) {

    }

    /**
     * A missing callback, whether never set or already collected in weak mode, is only logged, and
     * the result is dropped.
     */
    private void notifyCompleted(@NonNull IrisResult result) {
        IrisCallback<IrisResult> callback = getCallback();
        if (callback != null) {
            callback.onCompleted(result);
        } else {
            IrisLogger.info("Iris.Listener", "task[" + task.getId() + "] callback is null, callback onComplete failed.");
        }
    }

    @Override
    public void onCompleted(@NonNull IrisResult result) {
        // Status -1 only updates the retry counter: no status change, report or callback follows.
        if (result.getStatus() == -1) { // retry
            retryCount++;
            DownloadTaskManager.getInstance().updateRetryCount(task.getId(), retryCount);
        } else {
            onStatusChange(result.getStatus());
            // The paused timer is already running from onStatusChange, but the caller stays
            // registered and nothing is delivered, so the task can resume later.
            if (result.getStatus() == 4) { // paused
                return;
            }
            IrisDownloadManager.removeCaller(task.getId());
            IrisErrorReporter.reportResult(result, task);

            // Delivery happens on the thread the task asks for; the report above has already run
            // on the current thread.
            if (task.isCallbackOnMainThread()) {
                IrisSharedHandler.getInstance().postToMain(new Runnable() {
                    @Override
                    public void run() {
                        notifyCompleted(result);
                    }
                });
            } else {
                notifyCompleted(result);
            }
        }
    }


    private void notifyProgress(final long currentOffset, final long totalLength) {
        IrisCallback<IrisResult> callback = getCallback();
        if (callback != null) {
            callback.onProgress(currentOffset, totalLength);
        } else {
            IrisLogger.info("Iris.Listener", "task[" + task.getId() + "] callback is null, callback progress failed.");
        }
    }


    @Override
    public void onProgress(final long currentOffset, final long totalLength) {
        // The task's progress is updated synchronously before any posting, so its state is current
        // even when callback delivery is deferred to the main thread.
        task.updateProgress(currentOffset, totalLength);
        if (task.isCallbackOnMainThread()) {
            IrisSharedHandler.getInstance().postToMain(new Runnable() {
                @Override
                public void run() {
                    notifyProgress(currentOffset, totalLength);
                }
            });
        } else {
            notifyProgress(currentOffset, totalLength);
        }
    }

    @Override
    public void onStatusChange(int status) {
        // Runs before setStatus. For status 1 a pending timer starts; a later status 2 cancels it
        // and leaves no timer until the first progress call.
        startMonitor(status);
        task.setStatus(status);
        // Only the first pending status after a reset is recorded; repeats keep the earlier uptime
        // until resetTimestamps zeros it. The same holds for running below.
        if (status == 1 && pendingTime == 0) { // pending
            pendingTime = SystemClock.uptimeMillis();
        }
        if (status == 2 && runningTime == 0) { // running
            runningTime = SystemClock.uptimeMillis();
        }
        IrisCallback<IrisResult> callback = getCallback();
        // A null callback also fails instanceof, so it reaches the log branch.
        if (callback instanceof IrisDownloadCallback) {
            ((IrisDownloadCallback) callback).onStatusChange(status);
        } else {
            IrisLogger.info("Iris.Listener", "task[" + task.getId() + "] not use IrisDownloadCallback. status:" + status);
        }
        IrisLogger.info("Iris.Listener", "task[" + task.getId() + "] onStatusChange:" + status);
    }

    /**
     * In weak mode this is true only while the referent has not been collected.
     */
    public boolean hasCallback() {
        return task.isWeakCallback() ? (callbackRef.get() != null) : (callback != null);
    }

    /**
     * Zeroing both times lets the next pending and running statuses record fresh uptimes.
     */
    @Override
    public void resetTimestamps(long timestamp) {
        resumeOffset = timestamp;
        pendingTime = 0;
        runningTime = 0;
    }

    /**
     * The mode is chosen from the task flag at call time, and null clears the callback. In weak
     * mode the caller must keep its own strong reference, or results may be dropped.
     */
    @Override
    public void setCallback(@Nullable IrisCallback<IrisResult> callback) {
        if (task.isWeakCallback()) {
            callbackRef = new WeakReference<>(callback);
        } else {
            this.callback = callback;
        }
    }

    @Nullable
    private IrisCallback<IrisResult> getCallback() {
        return task.isWeakCallback() ? callbackRef.get() : callback;
    }

    @NonNull
    public xmg.mobilebase.iris.DownloadTask getTask() {
        return task;
    }

    @NonNull
    public String getTaskId() {
        return task.getId();
    }
}
