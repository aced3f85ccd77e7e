/*
 * Turns download-engine events for one Iris task into status changes, progress reports and a final
 * IrisResult, which it hands to a callback set by the caller. Each status change records timing
 * marks, updates the task and restarts a per-task timer. That timer only reports when the task
 * stays too long in pending, waiting or paused, and progress events restart a separate running
 * timer. Response headers kept from connectEnd may supply the expected MD5, which onTaskFailed
 * checks for status 8 before moving the file into the save folder. Callbacks are posted to the
 * main thread when the task asks for it, and run on the calling thread otherwise.
 */
package app.iris.listener;

import am_okdownload.DownloadTask;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import xmg.mobilebase.iris.IrisLogger;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import xmg.mobilebase.iris.DownloadTaskManager;
import xmg.mobilebase.iris.IrisDownloadManager;
import xmg.mobilebase.iris.IrisErrorCode;
import xmg.mobilebase.iris.IrisErrorReporter;
import xmg.mobilebase.iris.IrisSettings;
import xmg.mobilebase.iris.IrisSharedHandler;
import xmg.mobilebase.iris.IrisUtils;
import xmg.mobilebase.iris.TimerHelper;
import xmg.mobilebase.iris.exception.IrisTimeoutException;
import xmg.mobilebase.iris.exception.IrisVerifyFailedException;
import xmg.mobilebase.irisinterface.IrisCallback;
import xmg.mobilebase.irisinterface.IrisClient;
import xmg.mobilebase.irisinterface.IrisResult;
import xmg.mobilebase.irisinterface.IrisStatusCallback;

public class IrisDownloadListener2 implements DownloadTaskCallback {

    /**
     * The Iris-level task this listener serves. Engine callbacks pass a separate am_okdownload
     * DownloadTask, but ids, status, byte counts and paths are read from and written to this
     * field.
     */
    private final xmg.mobilebase.iris.DownloadTask task;
    /**
     * Assigned only in setCallback and used without a null check, so setCallback has to run before
     * any event is delivered.
     */
    private CallbackWrapper callback;
    private final String taskTag;

    /**
     * Uptime marks in milliseconds. connectTime comes from resetTimestamps, while pendingTime and
     * downloadStartTime are set on the first status 1 and status 2 after a reset, with 0 meaning
     * not seen yet. createResult derives its costs from these marks.
     */
    private long connectTime = 0;
    private long pendingTime = 0;
    private long downloadStartTime = 0;
    private int retryCount = 0;

    /**
     * Name of the monitor most recently armed, or empty when none is armed. It is used only in log
     * lines.
     */
    private String monitorStatus = "";
    private boolean resumed = false;
    private int responseCode = 0;
    /**
     * Flattened headers from the latest connectEnd. They are replaced, not merged, each time a
     * block connection ends.
     */
    private Map<String, String> responseHeaders = new HashMap<>();

    public IrisDownloadListener2(@NonNull xmg.mobilebase.iris.DownloadTask task) {
        this.task = task;
        this.taskTag = "task[" + task.getId() + "] ";
    }

    /**
     * Sends a broadcast for this task when a context is available, and only logs otherwise. Any
     * exception is reported with code 8 and swallowed, so the completion path in onTaskFailed goes
     * on.
     */
    private void sendBroadcast(@NonNull xmg.mobilebase.iris.DownloadTask task) {
        try {
            Intent intent = new Intent();
            intent.setAction("iris_download");
            intent.putExtra("task_id", task.getId());
            intent.putExtra("status", task.getStatus());
            // The path is joined from the folder and the file name, so folder "/d/x" and name
            // "a.zip" give "/d/x/a.zip".
            intent.putExtra("save_path", task.getSaveFolder() + File.separator + task.getFileName());
            Context context = IrisDownloadManager.getContext();
            if (context != null) {
                context.sendBroadcast(intent);
                IrisLogger.log("Iris.DownloadListenerV2", "task[" + task.getId() + "] SendBroadcast success.");
            } else {
                IrisLogger.log("Iris.DownloadListenerV2", "task[" + task.getId() + "] SendBroadcast failed. Please make sure the \"IrisDownloadService\" has been initialed.");
            }
        } catch (Exception e) {
            IrisErrorReporter.reportError(8, " SendBroadcast failed. e:" + e.getMessage());
            IrisLogger.log("Iris.DownloadListenerV2", "task[" + task.getId() + "] SendBroadcast failed. e:" + e.getMessage());
        }
    }

    /**
     * Cancels the task's current timer first, so each task id has at most one monitor. A new
     * timeout is armed only for status 1, 3 or 4, each with its own configured duration. Every
     * other status clears monitorStatus and leaves no timer. The timeout handlers only report and
     * never change the status.
     */
    private void startStatusMonitor(int status) {
        TimerHelper.cancelTimeout(task.getId());
        if (!TextUtils.isEmpty(monitorStatus)) {
            IrisLogger.log("Iris.DownloadListenerV2", taskTag + "cancelMonitor " + monitorStatus);
        }
        if (status == 1) {
            IrisLogger.log("Iris.DownloadListenerV2", taskTag + "startMonitor: pending");
            this.monitorStatus = "pending";
            TimerHelper.startTimeout(this.task.getId(), IrisSettings.getPendingTimeout(), this::pendingTimeout);
        } else if (status == 3) {
            IrisLogger.log("Iris.DownloadListenerV2", taskTag + "startMonitor: waiting");
            this.monitorStatus = "waiting";
            TimerHelper.startTimeout(this.task.getId(), IrisSettings.getWaitingTimeout(), this::waitingTimeout);
        } else if (status == 4) {
            IrisLogger.log("Iris.DownloadListenerV2", taskTag + "startMonitor: paused");
            this.monitorStatus = "paused";
            TimerHelper.startTimeout(this.task.getId(), IrisSettings.getPausedTimeout(), this::pausedTimeout);
        } else {
            this.monitorStatus = "";
        }
    }

    /**
     * Returns a pair of passed flag and message. A null file fails. A missing expected MD5 passes
     * with no hashing at all. Otherwise the file's MD5 must equal the expected value, and any
     * exception while hashing counts as a failure.
     */
    @NonNull
    private Pair<Boolean, String> verifyFile(@Nullable File file) {
        if (file == null) {
            IrisLogger.log("Iris.DownloadListenerV2", taskTag + "verify value is empty.");
            return new Pair<>(false, "verify value is empty.");
        }
        String verifySet = this.task.getVerifyMd5();
        if (verifySet == null || verifySet.isEmpty()) {
            IrisLogger.log("Iris.DownloadListenerV2", taskTag + "verify value is empty.");
            return new Pair<>(true, "verify value is empty.");
        }

        try {
            // Both sides are lowercased, so hex case does not matter: an expected value of "AB12"
            // matches a computed "ab12".
            verifySet = verifySet.toLowerCase(Locale.getDefault());
            String md5 = IrisUtils.fileMd5(file).toLowerCase(Locale.getDefault());
            if (TextUtils.equals(md5, verifySet)) {
                String info = "verify success:" + md5;
                IrisLogger.log("Iris.DownloadListenerV2", taskTag + info);
                return new Pair<>(true, info);
            } else {
                String info = "verify failed: set:" + verifySet + " file:" + md5;
                IrisLogger.log("Iris.DownloadListenerV2", taskTag + info);
                return new Pair<>(false, info);
            }
        } catch (Exception e) {
            String error = "verify error:" + e.getMessage();
            IrisLogger.log("Iris.DownloadListenerV2", taskTag + error);
            return new Pair<>(false, error);
        }
    }

    @NonNull
    private IrisResult createResult(@NonNull DownloadTask task, int status, @Nullable Exception error, @NonNull String savePath) {

        IrisResult.Builder builder = new IrisResult.Builder()
                .setTaskId(this.task.getId())
                .setIrisPriority(this.task.getIrisPriority())
                .setStatus(status)
                .setSavePath(savePath)
                .setFileName("" + this.task.getFileName())
                .setCurrentBytes(this.task.getCurrentBytes())
                .setTotalBytes(this.task.getTotalBytes())
                .setAppId(this.task.getAppId())
                .setResponseHeaders(this.responseHeaders)
                .setResponseCode(this.responseCode)
                .setResumed(this.resumed)
                .setErrorCode(IrisErrorCode.fromException(error))
                .setErrorMsg(error != null ? error.getMessage() : "")
                .setNetworkType(this.task.getNetworkType())
                .setRetryCount(this.retryCount)
                .setEtag(task.getResponseInfo().etag)
                .setContentType(task.getResponseInfo().contentType)
                .setAsync(this.task.isCallbackOnMainThread());
        // Example: connect at 1000, pending at 1200, download start at 1500 and now 4000 give
        // total 3000, pending 200, download 2500 and wait 300.
        long currentTime = SystemClock.uptimeMillis();
        if (currentTime > this.connectTime) {
            builder.setTotalCost(currentTime - this.connectTime);
        }
        if (this.pendingTime > 0 && this.pendingTime > this.connectTime) {
            builder.setPendingCost(this.pendingTime - this.connectTime);
        }
        if (this.downloadStartTime > 0 && currentTime > this.downloadStartTime) {
            builder.setDownloadCost(currentTime - this.downloadStartTime);
        }
        if (this.pendingTime > 0 && this.downloadStartTime > 0 && this.downloadStartTime > this.pendingTime) {
            builder.setWaitCost(this.downloadStartTime - this.pendingTime);
        }
        return builder.build();
    }

    @Override
    public void setCallback(@Nullable IrisCallback<IrisResult> callback) {
        // The weak or strong holding is taken from the task at the time of the call. A null
        // callback is accepted, and the wrapper then drops every event.
        this.callback = new CallbackWrapper(callback, task.isWeakCallback());
    }

    @Override
    public void onCompleted(@NonNull IrisResult result) {
        // Goes through onStatusChange first, which re-arms or clears the monitor and sends the
        // status callback. After that the result is reported and delivered, on the main thread
        // when the task asks for it.
        this.onStatusChange(result.getStatus());
        IrisErrorReporter.reportResult(result, task);
        if (task.isCallbackOnMainThread()) {
            IrisSharedHandler.getInstance().postToMain(() -> this.notifyCompleted(result));
        } else {
            this.callback.onCompleted(result);
        }
    }

    @Override
    public void taskStart(@NonNull DownloadTask task) {
        // An engine start maps to status 2, which also sets downloadStartTime the first time that
        // status is entered.
        this.onStatusChange(2);

        IrisLogger.log("Iris.DownloadListenerV2", "start: " +
                "current:" + this.task.getCurrentBytes() + " total:" + this.task.getTotalBytes());
    }

    @Override
    public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause) {

    }

    @Override
    public void downloadFromBeginning(@NonNull DownloadTask task, @NonNull BreakpointInfo info, @NonNull ResumeFailedCause cause) {
        // The byte count starts from the breakpoint's total offset even when the download
        // restarts, so progress begins at whatever offset the engine reports.
        this.resumed = false;
        this.task.setCurrentBytes(info.getTotalOffset());
    }

    @Override
    public void downloadFromBreakpoint(@NonNull DownloadTask task, @NonNull BreakpointInfo info) {
        // Marks the result as resumed and seeds current bytes from the saved breakpoint offset.
        this.resumed = true;
        this.task.setCurrentBytes(info.getTotalOffset());
    }

    @Override
    public void connectTrialStart(@NonNull DownloadTask task, @NonNull Map<String, List<String>> requestHeaderFields) {

    }

    @Override
    public void connectTrialEnd(@NonNull DownloadTask task, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {

    }

    @Override
    public void connectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {

    }

    @Override
    public void connectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {
        // When the task names a verify key, the header under that key becomes the expected MD5
        // with double quotes removed, so a value of "\"ab12\"" becomes ab12. An absent or empty
        // header keeps the earlier expected value.
        this.responseHeaders = IrisUtils.flattenHeaders(responseHeaderFields);
        this.responseCode = responseCode;
        String verifyKey = this.task.getVerifyKey();
        if (!TextUtils.isEmpty(verifyKey)) {
            String verifyValue = this.responseHeaders.get(verifyKey);
            IrisLogger.log("Iris.DownloadListenerV2", "get verify value from response:" + verifyValue);
            if (verifyValue != null && !verifyValue.isEmpty()) {
                this.task.setVerifyMd5(verifyValue.replaceAll("\"", ""));
            }
        }
    }

    @Override
    public void resetTimestamps(long requestTime) {
        // Sets a new base time and clears both later marks, so the next status 1 and 2 record
        // fresh times and createResult measures from this request.
        this.connectTime = requestTime;
        this.pendingTime = 0;
        this.downloadStartTime = 0;
    }

    @Override
    public void onTimeout(@Nullable DownloadTask task) {
        // A null task does nothing. Otherwise the listener detaches from the engine task's
        // listener first, completes with status 16, a timeout exception and an empty save path,
        // and then cancels the task through IrisClient.
        if (task != null) {
            ((DownloadTaskListener) task.getListener()).removeListener(this);
            this.onCompleted(this.createResult(task, 16, new IrisTimeoutException("Iris Timeout"), ""));
            IrisClient.getInstance().cancel(this.task.getId());
        }
    }

    @Override
    public void fetchStart(@NonNull DownloadTask task, int blockIndex, long contentLength) {

    }

    @Override
    public void progress(@NonNull DownloadTask task, int blockIndex, long monitorInterval) {
        // Each progress event cancels whatever timer is armed, including pending, waiting or
        // paused ones. It then re-arms only the running monitor, and does so only for a positive
        // interval.
        TimerHelper.cancelTimeout(this.task.getId());
        if (!TextUtils.isEmpty(monitorStatus)) {
            IrisLogger.log("Iris.DownloadListenerV2", taskTag + "cancelMonitor " + monitorStatus);
        }

        // a positive running monitor interval is at least one minute
        if (monitorInterval > 0 && monitorInterval < 60000) {
            // A 15000 ms interval becomes 60000, while 90000 stays as it is.
            monitorInterval = 60000;
        }
        if (monitorInterval > 0) {
            IrisLogger.log("Iris.DownloadListenerV2", taskTag + "startMonitor: running");
            this.monitorStatus = "running";
            TimerHelper.startTimeout(this.task.getId(), monitorInterval, this::runningTimeout);
        }
    }

    @Override
    public void fetchEnd(@NonNull DownloadTask task, int blockIndex, long contentLength) {


    }

    @Override
    public void onTaskFailed(@NonNull DownloadTask task, int taskStatus, @Nullable Exception realCause) {
        // Handles every end or interim outcome by status. 101 is ignored. 102 is a retry. 3 and 4
        // are plain status changes. Any other status completes the task, and status 8 first goes
        // through verification and moving the file.
        if (taskStatus == 101) {
            return;
        }

        // status 102 counts a retry
        if (taskStatus == 102) {
            this.retryCount++;
            // Stores the new count with the task manager, so it is kept apart from this listener's
            // own field.
            DownloadTaskManager.getInstance().updateRetryCount(this.task.getId(), this.retryCount);
            return;
        }

        // All timers are cleared here. For status 3 and 4, onStatusChange then arms the waiting or
        // paused monitor again right away.
        TimerHelper.clearTimers(this.task.getId());
        if (taskStatus == 4 || taskStatus == 3) {
            this.onStatusChange(taskStatus);
            return;
        }

        boolean shouldDeleteCache = false;
        // Used as the result path for every final status except a status 8 that passes
        // verification, in which case it is replaced below.
        String finalPath = IrisUtils.getDefaultSavePath() + File.separator + this.task.getDefaultFileName();
        if (taskStatus == 8) {
            File tmpFile = task.getFile();
            Pair<Boolean, String> verifyResult = this.verifyFile(task.getFile());
            if (verifyResult.first && tmpFile != null) {
                String tmpPath = tmpFile.getParentFile().getAbsolutePath();
                // The engine file sits outside the save folder, so it is copied there under the
                // task's file name, taking the engine file's name when none is set. The copy also
                // receives the expected MD5.
                if (!TextUtils.equals(this.task.getSaveFolder(), tmpPath)) {
                    if (TextUtils.isEmpty(this.task.getFileName())) {
                        this.task.setFileName(tmpFile.getName());
                    }
                    String oldPath = tmpFile.getAbsolutePath();
                    finalPath = oldPath;
                    String newPath = this.task.getSaveFolder() + File.separator + this.task.getFileName();
                    Pair<Boolean, String> copyRst = IrisUtils.copyFile(oldPath, newPath, this.task.getVerifyMd5());
                    shouldDeleteCache = copyRst.first;
                    // If the copy fails, the result keeps the engine file's path, the cache is
                    // kept, and error 9 is reported with both paths.
                    if (!copyRst.first) {
                        HashMap<String, String> args = new HashMap<>();
                        args.put("iris_id", this.task.getId());
                        args.put("url", task.getUrl());
                        args.put("business", String.valueOf(task.getTaskId()));
                        args.put("old_path", oldPath);
                        args.put("new_path", newPath);
                        IrisErrorReporter.reportError(9, copyRst.second, args);
                    } else {
                        finalPath = newPath;
                    }
                } else {
                    // The file is already in the save folder, so its path is used directly and its
                    // name is adopted as the task's file name.
                    finalPath = tmpFile.getAbsolutePath();
                    this.task.setFileName(tmpFile.getName());
                }
            } else {
                // A failed check, or a missing file, turns status 8 into 16 with a verify
                // exception carrying the check's message. The result built below therefore reports
                // 16.
                taskStatus = 16;
                realCause = new IrisVerifyFailedException(verifyResult.second);
                shouldDeleteCache = false;
            }
        }
        IrisLogger.log("Iris.DownloadListenerV2", taskTag + "end innerId: " + this.task.getInnerId() + " " +
                "irisPriority:" + task.getIrisPriority() + " " +
                "priority:" + task.getPriority() + " " +
                "Status:" + taskStatus + " " +
                "realCause:" + (realCause != null ? realCause.getMessage() : "null"));
        IrisResult result = this.createResult(task, taskStatus, realCause, finalPath);
        this.onCompleted(result);
        if (this.task.needBroadcast()) {
            this.sendBroadcast(this.task);
        }
        // The cache record is removed only after a successful copy and only when the task does not
        // keep records. The removal is posted to the shared handler, after the result has been
        // delivered.
        if (shouldDeleteCache && !this.task.isKeepRecord()) {
            IrisSharedHandler.getInstance().post(this::removeTaskCache);
        }
        // Runs on every final outcome, including failures, but not for 101, 102, 3 or 4, which
        // return earlier.
        IrisDownloadManager.removeCaller(this.task.getId());
    }

    @Override
    public void onProgress(long current, long total) {
        // The task's counts are updated before the callback, so reading the task from inside the
        // callback shows the new values.
        this.task.updateProgress(current, total);

        if (this.task.isCallbackOnMainThread()) {
            IrisSharedHandler.getInstance().postToMain(() -> this.notifyProgress(current, total));
        } else {
            this.callback.onProgress(current, total);
        }
    }

    @Override
    public void onStatusChange(int status) {
        // A repeated status returns early, without a callback, a timing mark or a monitor restart.
        // This also means a final result whose status equals the current one sends no status
        // callback from onCompleted.
        if (this.task.getStatus() == status) {
            IrisLogger.log("Iris.DownloadListenerV2", taskTag + "callback same status：" + status + " return.");
            return;
        }
        if (status == 1 && this.pendingTime == 0) {
            this.pendingTime = SystemClock.uptimeMillis();
        }
        if (status == 2 && this.downloadStartTime == 0) {
            this.downloadStartTime = SystemClock.uptimeMillis();
        }

        // The status is stored before startStatusMonitor and before the callback, so both see the
        // new value on the task.
        this.task.setStatus(status);
        startStatusMonitor(status);

        if (this.task.isCallbackOnMainThread()) {
            IrisSharedHandler.getInstance().postToMain(() -> this.notifyStatusChange(status));
        } else {
            this.callback.onStatusChange(status);
        }
        IrisLogger.log("Iris.DownloadListenerV2", taskTag + "onStatusChange:" + status);
    }

    private void runningTimeout() {
        // Only reports. The download itself goes on, and the next progress event re-arms this
        // monitor.
        IrisErrorReporter.reportTimeout("running_timeout", this.task);
    }

    /**
     * Runs on the main thread through postToMain. The three notify helpers only forward to the
     * wrapper.
     */
    private void notifyCompleted(IrisResult result) {
        this.callback.onCompleted(result);
    }

    private void notifyProgress(long current, long total) {
        this.callback.onProgress(current, total);
    }

    private void notifyStatusChange(int status) {
        this.callback.onStatusChange(status);
    }

    private void removeTaskCache() {
        // Drops the task's record from the task manager. It is posted from onTaskFailed only after
        // a successful copy.
        DownloadTaskManager.getInstance().removeTask(this.task.getId());
    }

    private void pendingTimeout() {
        IrisErrorReporter.reportTimeout("pending_timeout", this.task);
    }

    private void waitingTimeout() {
        IrisErrorReporter.reportTimeout("waiting_timeout", this.task);
    }

    private void pausedTimeout() {
        IrisErrorReporter.reportTimeout("paused_timeout", this.task);
    }

    /**
     * Holds the caller's callback either weakly or strongly, as chosen once at construction. Once
     * a weak callback has been collected, events are dropped without notice. Exceptions thrown by
     * the caller are caught and logged, so they never reach the listener or the engine.
     */
    static class CallbackWrapper implements IrisStatusCallback {
        private final IrisCallback<IrisResult> strongCallback;
        private final WeakReference<IrisCallback<IrisResult>> weakCallback;
        private final boolean isWeak;

        public CallbackWrapper(@Nullable IrisCallback<IrisResult> callback, boolean isWeak) {
            this.isWeak = isWeak;
            if (isWeak) {
                this.weakCallback = new WeakReference<>(callback);
                this.strongCallback = null;
            } else {
                this.weakCallback = null;
                this.strongCallback = callback;
            }
        }

        @Override
        public void onCompleted(@NonNull IrisResult result) {
            try {
                if (this.isWeak) {
                    if (weakCallback != null) {
                        IrisCallback<IrisResult> callback = weakCallback.get();
                        if (callback != null) {
                            callback.onCompleted(result);
                        }
                    }
                } else {
                    if (strongCallback != null) {
                        strongCallback.onCompleted(result);
                    }
                }
            } catch (Exception e) {
                IrisLogger.log("Iris.DownloadListenerV2", "callback onCompleted error:" + e.getMessage());
            }
        }

        @Override
        public void onProgress(long value, long total) {
            try {
                if (this.isWeak) {
                    if (weakCallback != null) {
                        IrisCallback<IrisResult> callback = weakCallback.get();
                        if (callback != null) {
                            callback.onProgress(value, total);
                        }
                    }
                } else {
                    if (strongCallback != null) {
                        strongCallback.onProgress(value, total);
                    }
                }
            } catch (Exception e) {
                IrisLogger.log("Iris.DownloadListenerV2", "callback onProgress error:" + e.getMessage());
            }

        }

        @Override
        public void onStatusChange(int status) {
            try {
                // Status changes are forwarded only when the held callback also implements
                // IrisStatusCallback. Other callbacks get only completion and progress.
                if (this.isWeak) {
                    if (weakCallback != null) {
                        IrisCallback<IrisResult> callback = weakCallback.get();
                        if (callback != null) {
                            if (callback instanceof IrisStatusCallback) {
                                ((IrisStatusCallback) callback).onStatusChange(status);
                            }
                        }
                    }
                } else {
                    if (strongCallback != null) {
                        if (strongCallback instanceof IrisStatusCallback) {
                            ((IrisStatusCallback) strongCallback).onStatusChange(status);
                        }
                    }
                }
            } catch (Exception e) {
                IrisLogger.log("Iris.DownloadListenerV2", "callback onStatusChange error:" + e.getMessage());
            }
        }
    }
}
