/*
 * Fans out one underlying download's lifecycle callbacks to every registered IrisDownloadListener
 * that shares its inner id, and tracks byte counts, retries, response data and MD5 state for the
 * whole group. Callbacks arrive in download order: taskStart, the connect trial, a from-beginning
 * or from-breakpoint decision, per-block connect and fetch, repeated progress, then taskEnd.
 * taskEnd resolves a numeric end status and may schedule a delayed re-enqueue on network errors.
 * It then copies a finished file into each listener's own save folder, sends each listener an
 * IrisResult and drops listeners that ended with status 8 or 16. The cache file is deleted after a
 * user cancel, or once every listener has copied its file.
 */
package app.iris.listener;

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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import xmg.mobilebase.iris.IrisLogger;
import xmg.mobilebase.iris.DownloadRuntime;
import xmg.mobilebase.iris.DownloadTask;
import xmg.mobilebase.iris.DownloadTaskManager;
import xmg.mobilebase.iris.IrisDownloadManager;
import xmg.mobilebase.iris.IrisErrorCode;
import xmg.mobilebase.iris.IrisErrorReporter;
import xmg.mobilebase.iris.IrisSharedHandler;
import xmg.mobilebase.iris.IrisSpeedMonitor;
import xmg.mobilebase.iris.IrisUtils;
import xmg.mobilebase.iris.TimerHelper;
import xmg.mobilebase.iris.exception.IrisFileNotFoundException;
import xmg.mobilebase.iris.exception.IrisTimeoutException;
import xmg.mobilebase.iris.exception.IrisUserCancel;
import xmg.mobilebase.iris.exception.IrisVerifyFailedException;
import xmg.mobilebase.irisinterface.IrisResult;

/**
 * One instance per inner id. The listener list is copy-on-write, so the for-each fan-outs iterate
 * a snapshot while addListener or removeListener change it.
 */
public class ListenerBunch implements DownloadTaskListener {

    private static final String TAG = "Iris.ListenerBunch";

    @NonNull
    private final CopyOnWriteArrayList<IrisDownloadListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Counts scheduled network-error retries. It is reset to 0 whenever the downloader reports a
     * fresh or resumed start, and it is reported in every IrisResult.
     */
    private int retryCount = 0;

    private long totalLength = 0; //总长度，用于计算下载进度

    /**
     * Bytes downloaded so far: seeded from breakpoint info, then grown by each progress increment.
     */
    private long sofarLength = 0;

    /**
     * Expected MD5. addListener takes it from the task and connectEnd can overwrite it from the
     * verifyKey response header; empty turns verification off.
     */
    private String expectedMd5 = "";

    /**
     * Name of the response header that carries the expected MD5; empty means connectEnd does not
     * look for one.
     */
    private String verifyKey = "";

    /**
     * Set by resolveEndStatus when a completed file fails verification, then read and cleared in
     * taskEnd.
     */
    private boolean md5Failed = false;

    private boolean enabled = false;
    /**
     * Captured in connectTrialEnd and copied into every result by buildResponse.
     */
    private int responseCode = 0;
    private Map<String, String> responseHeaders = new HashMap<>();

    /**
     * True after downloadFromBreakpoint and false after downloadFromBeginning; reported through
     * setFromBreakpoint.
     */
    private boolean resumed = false;

    private String fileName;

    private final int innerId;
    /**
     * Prefix that tells log lines of different inner ids apart, e.g. innerId 7 gives "InnerId:7 ".
     */
    private final String logPrefix;

    public ListenerBunch(int innerId) {
        this.innerId = innerId;
        this.logPrefix = "InnerId:" + innerId + " ";
    }

    @Override
    public synchronized void taskStart(@NonNull am_okdownload.DownloadTask task) {
        // Resets the count before reading breakpoint info, so a task without info starts from 0
        // and keeps the previous totalLength.
        sofarLength = 0;
        try {
            BreakpointInfo progressInfo = task.getInfo();
            if (progressInfo != null) {
                sofarLength = progressInfo.getTotalOffset();
                totalLength = progressInfo.getTotalLength();
            }
        } catch (Exception e) {
            // A failure to read the info is only logged; the status notification below still
            // happens.
            IrisLogger.log(TAG, "task getInfo error:" + e.getMessage());
        }

        // Status 2 is broadcast here, and progress only forwards updates while the task's own
        // status code equals this same value.
        notifyStatusChange(2);
        IrisLogger.log(TAG, logPrefix + "real start url:" + task.getUrl());
    }

    @Override
    public void connectTrialStart(@NonNull am_okdownload.DownloadTask task, @NonNull Map<String, List<String>> requestHeaderFields) {
        IrisLogger.log(TAG, logPrefix + "connectTrialStart");
    }

    @Override
    public void connectTrialEnd(@NonNull am_okdownload.DownloadTask task, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {
        this.responseCode = responseCode;
        // Headers are flattened into a single-value map for buildResponse, while the listeners
        // below receive the original multi-value map.
        this.responseHeaders = IrisUtils.flattenHeaders(responseHeaderFields);
        for (IrisDownloadListener listener : listeners) {
            if (listener == null) {
                continue;
            }
            listener.connectTrialEnd(task, responseCode, responseHeaderFields);
        }
        IrisLogger.log(TAG, logPrefix + "connectTrialEnd");
    }

    @Override
    public void downloadFromBeginning(@NonNull am_okdownload.DownloadTask task, @NonNull BreakpointInfo info, @NonNull ResumeFailedCause cause) {
        // Starting over voids any resume: the byte count returns to 0 and the retry count is
        // refilled.
        this.resumed = false;
        totalLength = info.getTotalLength();
        sofarLength = 0;
        retryCount = 0;
        for (IrisDownloadListener listener : listeners) {
            listener.downloadFromBeginning(task, info, cause);
        }
        IrisLogger.log(TAG, logPrefix + "downloadFromBeginning");
    }

    @Override
    public void downloadFromBreakpoint(@NonNull am_okdownload.DownloadTask task, @NonNull BreakpointInfo info) {
        // Resuming keeps the breakpoint offset as the starting count, e.g. offset 400 of total
        // 1000 makes the first progress report start above 400.
        this.resumed = true;
        totalLength = info.getTotalLength();
        sofarLength = info.getTotalOffset();
        retryCount = 0;
        for (IrisDownloadListener listener : listeners) {
            listener.downloadFromBreakpoint(task, info);
        }
        IrisLogger.log(TAG, logPrefix + "downloadFromBreakpoint");
    }

    @Override
    public void connectStart(@NonNull am_okdownload.DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {
        IrisLogger.log(TAG, logPrefix + "connectStart blockId:" + blockIndex);
    }

    @Override
    public void connectEnd(@NonNull am_okdownload.DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {
        IrisLogger.log(TAG, logPrefix + "connectEnd blockId:" + blockIndex + "connectEnd");
        // Only looks for a header MD5 when the task names a verify header, and the header value
        // then replaces the one taken in addListener.
        if (!TextUtils.isEmpty(verifyKey)) {
            List<String> md5List = responseHeaderFields.get(verifyKey);
            IrisLogger.log(TAG, logPrefix + "verifyKey valid and try to get response verify md5");
            if (md5List != null && md5List.size() > 0 && !TextUtils.isEmpty(md5List.get(0))) {
                expectedMd5 = md5List.get(0);
                // Removes the first and last characters when the value starts with a quote, e.g.
                // "\"ab12\"" becomes "ab12".
                if (expectedMd5.length() > 1 && expectedMd5.charAt(0) == '"') {
                    expectedMd5 = expectedMd5.substring(1, expectedMd5.length() - 1);
                }
                IrisLogger.log(TAG, logPrefix + "get response header verify md5 is" + expectedMd5);
                //把md5填充到taskExtraInfo中
                for (IrisDownloadListener listener : listeners) {
                    if (listener == null) {
                        continue;
                    }
                    // Stores the header MD5 as verify_md5 in each listener's task record, so the
                    // stored task carries the value that was actually checked.
                    String taskId = listener.getTaskId();
                    DownloadTaskManager.getInstance().updateExtraInfo(taskId, "verify_md5", expectedMd5);
                }
            }
        }
    }

    @Override
    public void fetchStart(@NonNull am_okdownload.DownloadTask task, int blockIndex, long contentLength) {
        for (IrisDownloadListener listener : listeners) {
            if (listener == null) continue;
            listener.fetchStart(task, blockIndex, contentLength);
        }
        IrisLogger.log(TAG, logPrefix + "fetchStart blockId:" + blockIndex);
    }

    @Override
    public synchronized void progress(@NonNull am_okdownload.DownloadTask task, int blockIndex, long increaseBytes) {
        // Synchronized with taskStart and taskEnd, so the running total is not changed while those
        // reset or read it.
        sofarLength += increaseBytes;

        // Every increment feeds the global speed monitor, whatever the status.
        IrisSpeedMonitor.getInstance().recordSample(increaseBytes);
        // The file name is captured once, from the first progress report that finds it empty.
        if (TextUtils.isEmpty(fileName)) {
            fileName = task.getFilename();
        }
        // Bytes still accumulate when the status code is not 2, so the next forwarded report
        // carries the full total. Listeners without a callback are skipped.
        if (IrisUtils.getStatusCode(task) == 2) {
            for (int i = 0; i < listeners.size(); i++) {
                IrisDownloadListener listener = listeners.get(i);
                if (listener == null) continue;
                if (listener.hasCallback()) {
                    listener.onProgress(sofarLength, totalLength);
                }
            }
        }
    }

    @Override
    public void fetchEnd(@NonNull am_okdownload.DownloadTask task, int blockIndex, long contentLength) {
        IrisLogger.log(TAG, logPrefix + "fetchEnd blockId:" + blockIndex);
    }

    @Override
    public synchronized void taskEnd(@NonNull am_okdownload.DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause) {
        IrisLogger.log(TAG, logPrefix + "taskEnd");
        // A duplicate-task end is ignored entirely: no status, no result and no listener removal.
        if (cause == EndCause.SAME_TASK_BUSY) {
            //相同任务返回
            IrisLogger.log(TAG, "same task return url:" + task.getUrl());
            return;
        }

        boolean needDeleteCacheFile = false; //是否需要删除文件
        // Cancel reasons refine realCause: 2 becomes a timeout, 0 a user cancel that also marks
        // the cache for deletion, and 3 a missing-file error. Reason 4 only reports status 3 and
        // returns, so listeners stay registered. Other reasons keep the original realCause.
        if (cause == EndCause.CANCELED) { //让realCause更加精确
            if (task.getCancelReason() == 2) {
                realCause = new IrisTimeoutException("Task waiting or downloading too long. Try to higher task priority.");
            } else if (task.getCancelReason() == 0) {
                realCause = new IrisUserCancel("Task active canceled.");
                needDeleteCacheFile = true;
            } else if (task.getCancelReason() == 3) {
                realCause = new IrisFileNotFoundException("File is disappeared.");
            } else if (task.getCancelReason() == 4) {
                notifyStatusChange(3);
                IrisLogger.log(TAG, logPrefix + "inner pause return.");
                return;
            }
        }

        //获取结束的状态
        int taskEndStatus = resolveEndStatus(task, cause, realCause);
        // Must follow resolveEndStatus, which sets md5Failed while handling COMPLETED. The flag
        // replaces realCause so the error code shows the verification failure, and it is cleared
        // for the next run.
        if (md5Failed) {
            realCause = new IrisVerifyFailedException("verify MD5 failed.");
            md5Failed = false;
        }
        // One builder is shared by all listeners; buildResult adds each listener's own fields and
        // timings on top of it.
        IrisResult.Builder irisResponseBuilder = buildResponse(task, taskEndStatus, realCause);
        // Listeners to drop are collected here and removed after the loop, so the list is not
        // changed during iteration.
        List<IrisDownloadListener> failedOrCompletedList = new ArrayList<>();
        int copiedCount = 0;
        for (int i = 0; i < listeners.size(); i++) {
            IrisDownloadListener listener = listeners.get(i);
            if (listener == null) {
                IrisLogger.log(TAG, "listener is null, continue.");
                continue;
            }
            // Every listener's timer is cancelled, even for a listener without a callback.
            TimerHelper.cancelTimerTask(listener.getTaskId());
            if (listener.hasCallback()) {
                File cacheFile = task.getFile();
                // The default path is used unless the copy handling below runs, which needs status
                // 8 and a cache file.
                String targetFilePath = IrisUtils.getDefaultSavePath() + File.separator + listener.getTask().getDefaultFileName();
                if (taskEndStatus == 8 && cacheFile != null) {
                    DownloadTask iTask = listener.getTask();
                    String cacheFileFolderPath = cacheFile.getParentFile().getAbsolutePath();
                    // When the listener wants its file in another folder, the cache file is copied
                    // to saveFolder/fileName and checked against the task's MD5. A missing file
                    // name is first filled from the cache file's name.
                    if (!TextUtils.equals(iTask.getSaveFolder(), cacheFileFolderPath)) {
                        if (TextUtils.isEmpty(iTask.getFileName())) {
                            iTask.setFileName(cacheFile.getName());
                        }
                        String oldPath = cacheFile.getAbsolutePath();
                        targetFilePath = oldPath;
                        String newPath = iTask.getSaveFolder() + File.separator + iTask.getFileName();

                        Pair<Boolean, String> result = IrisUtils.copyFile(oldPath, newPath, iTask.getVerifyMd5());
                        // If the copy fails, the result points at the cache path and the error is
                        // reported with both paths. copiedCount does not grow, so the cache file
                        // is kept.
                        if (!result.first) {
                            HashMap<String, String> extraMap = new HashMap<>();
                            extraMap.put("iris_id", listener.getTaskId());
                            extraMap.put("url", task.getUrl());
                            extraMap.put("business", String.valueOf(task.getTaskId()));
                            extraMap.put("old_path", oldPath);
                            extraMap.put("new_path", newPath);
                            IrisErrorReporter.reportErrorWithExtra(9, result.second, extraMap);
                        } else {
                            copiedCount++;
                            // After a successful copy, tasks not marked keep-record are dropped
                            // from the manager.
                            if (!iTask.isKeepRecord()) {
                                DownloadTaskManager.getInstance().removeTask(listener.getTaskId());
                            }
                            targetFilePath = newPath;
                        }
                    } else {
                        // Same folder: the cache file is already in place, so its path and name
                        // are used as they are.
                        targetFilePath = cacheFile.getAbsolutePath();
                        iTask.setFileName(cacheFile.getName());
                    }
                }
                IrisLogger.log(TAG, "task[" + listener.getTaskId() + "] end innerId: " + innerId + " irisPriority:" + task.getIrisPriority() + " priority:" + task.getPriority() + " Status:" + taskEndStatus + " realCause:" + (realCause != null ? realCause.getMessage() : "null"));
                IrisResult result = buildResult(irisResponseBuilder, listener, targetFilePath);
                listener.onCompleted(result);
                if (listener.getTask().needBroadcast()) {
                    sendBroadcast(listener.getTask()); //send download broadcast
                }

                // Only statuses 8 and 16 remove the listener; others, such as 4 or the retry
                // status, stay registered.
                if (taskEndStatus == 8 || taskEndStatus == 16) {
                    failedOrCompletedList.add(listener);
                }
            }
        }

        // Listeners have already received a result with this status. Returning here skips cache
        // deletion and pruning, so the same listeners get the re-enqueued task's callbacks.
        if (taskEndStatus == IRIS_OKDOWNLOAD_EXCEPTION_NEED_RETRY) {
            //正在重试的任务不需要处理
            return;
        }

        //用户主动取消，或所有listener都已完成拷贝时，删除缓存文件
        if (needDeleteCacheFile || (copiedCount != 0 && copiedCount == listeners.size())) {
            // copiedCount is compared with the full list size, so any listener that did not copy
            // keeps the cache, e.g. 2 copies among 3 listeners.
            deleteCacheAndWait(logPrefix, task);
        }

        //删除已下载完的。
        listeners.removeAll(failedOrCompletedList);
    }

    /**
     * Maps the end cause to a status. Cancel reason 1 gives 4, and a completed file that passes
     * MD5 gives 8. A network error with retries left schedules a re-enqueue and gives -1. Causes
     * outside the switch return the task's current status code, and everything else gives 16.
     */
    private int resolveEndStatus(@NonNull am_okdownload.DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause) {
        int status = IrisUtils.getStatusCode(task);
        switch (cause) {
            case CANCELED:
                if (task.getCancelReason() == 1) {
                    return 4;
                }
                break;
            case COMPLETED:
                // verifyMd5 returns true on a mismatch and has already deleted the file by then.
                boolean md5CheckFailed = verifyMd5(task.getFile());
                if (md5CheckFailed) {
                    md5Failed = true;
                    break;
                }
                return 8;
            case ERROR:
            case FILE_BUSY:
            case PRE_ALLOCATE_FAILED:
                // Retries only while fewer than 3 are counted and the message matches a known
                // network failure.
                if (retryCount < 3 && isNetworkError(realCause)) {
                    try {
                        // The delay grows with retryCount and is five times longer while offline:
                        // the first retry waits 0 ms, the second 1000 ms (5000 offline), the third
                        // 2000 ms (10000 offline).
                        int sleepTimeMultiple = 1;
                        if (!IrisUtils.isNetworkConnected()) {
                            IrisLogger.log(TAG, "NonNetwork wait longer time.");
                            sleepTimeMultiple = 5;
                        }
                        final am_okdownload.DownloadTask finalTask = task;
                        if (IrisSharedHandler.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DownloadRuntime.getInstance().getDispatcher().enqueue(finalTask);
                            }
                        }, sleepTimeMultiple * 1000L * retryCount)) {
                            // Counted only when the handler accepted the post; a rejected post
                            // falls through to status 16.
                            retryCount++;
                            IrisLogger.log(TAG, logPrefix + " retry:" + retryCount + " e:" + realCause.getMessage());
                            return IRIS_OKDOWNLOAD_EXCEPTION_NEED_RETRY;
                        }
                    } catch (Exception e) {
                        IrisLogger.log(TAG, logPrefix + "retry failed. e:" + e.getMessage());
                        // Any exception while scheduling ends the task as failed instead of
                        // retrying.
                        return 16;
                    }
                }
                break;
            default:
                return status;
        }
        return 16;
    }

    private void notifyStatusChange(int status) {
        for (IrisDownloadListener listener : listeners) {
            if (listener == null) continue;
            listener.onStatusChange(status);
        }
    }

    /**
     * 校验 MD5，校验失败时返回 true
     */
    private boolean verifyMd5(@Nullable File file) {
        // With no expected MD5 there is nothing to check, and the file counts as passing.
        if (expectedMd5 == null || expectedMd5.isEmpty()) {
            IrisLogger.log(TAG, logPrefix + "verifyMd5 is null or empty.");
            return false;
        }

        String fileMd5 = IrisUtils.fileMd5(file);
        // The expected value is lowercased with the default locale before an exact compare with
        // fileMd5's result, e.g. expected "AB12" matches a file MD5 of "ab12".
        if (expectedMd5.toLowerCase(Locale.getDefault()).equals(fileMd5)) {
            IrisLogger.log(TAG, logPrefix + "verify MD5 Success. set Md5:" + expectedMd5);
            return false;
        } else {
            IrisLogger.log(TAG, logPrefix + "verify MD5 Failed. set Md5:" + expectedMd5 + ", file Md5:" + fileMd5);
            // A mismatched file is deleted; when the delete does not happen, nothing is logged and
            // the method still returns true.
            if (file != null && file.exists() && file.delete()) {
                IrisLogger.log(TAG, logPrefix + "verify MD5: deleted cache file");
            }

            return true;
        }
    }

    /**
     * 发生网络错误
     */
    private boolean isNetworkError(@Nullable Exception failedException) {
        // Matches by message substring only, so a null exception or an empty message never counts
        // as a network error.
        if (failedException == null) {
            return false;
        }
        String msg = failedException.getMessage();
        if (TextUtils.isEmpty(msg)) {
            return false;
        }
        boolean isNetError = msg.contains("network is not available!") ||
                msg.contains("No address associated with hostname") ||
                msg.contains("failed to connect to") ||
                msg.contains("Software caused connection abort");
        if (isNetError) {
            return true;
        }

        return false;
    }

    /**
     * 发送下载结束广播
     */
    private void sendBroadcast(@NonNull DownloadTask iTask) {
        // The broadcast carries the business id, status and full save path. Any exception is
        // reported and logged rather than thrown, so taskEnd goes on to the next listener.
        try {
            Intent intent = new Intent();
            intent.setAction("iris_download");
            intent.putExtra("task_id", iTask.getBusinessId());
            intent.putExtra("status", iTask.getStatus());
            intent.putExtra("save_path", iTask.getSaveFolder() + File.separator + iTask.getFileName());
            Context context = IrisDownloadManager.getContext();
            // Without a context from IrisDownloadManager nothing is sent, and only a log line is
            // written.
            if (context != null) {
                context.sendBroadcast(intent);
                IrisLogger.log(TAG, "task[" + iTask.getBusinessId() + "] SendBroadcast success.");
            } else {
                IrisLogger.log(TAG, "task[" + iTask.getBusinessId() + "] SendBroadcast failed. Please make sure the \"IrisDownloadService\" has been initialed.");
            }
        } catch (Exception e) {
            IrisErrorReporter.reportError(8, " SendBroadcast failed. e:" + e.getMessage());
            IrisLogger.log(TAG, "task[" + iTask.getBusinessId() + "] SendBroadcast failed. e:" + e.getMessage());
        }
    }

    /**
     * 按实际顺序生成 irisResponseBuilder
     *
     * @param end_cause taskEnd的 Status，下载的结果
     * @param cause     原始的错误信息
     * @return 构建好的 irisResponseBuilder
     */
    @NonNull
    public IrisResult.Builder buildResponse(@NonNull am_okdownload.DownloadTask task, int end_cause, @Nullable Exception cause) {
        // Reads retryCount, responseCode, responseHeaders and resumed as they stand now, so
        // taskEnd calls it after resolveEndStatus, which may raise retryCount.
        IrisResult.Builder irisResponseBuilder = new IrisResult.Builder();
        irisResponseBuilder.setFromBreakpoint(resumed)
                .setUrl(task.getUrl())
                .setStatus(end_cause)
                .setErrorCode(IrisErrorCode.fromException(cause))
                .setRetryCount(retryCount)
                .setResponseCode(responseCode)
                .setConnectionStat(task.getStats().connectionStat)
                .setTransferStat(task.getStats().transferStat)
                .setResponseHeaders(responseHeaders);
        // The error message is set only when there is a cause, but the error code is always taken
        // from IrisErrorCode.fromException, even for null.
        if (cause != null) {
            irisResponseBuilder.setErrorMessage(cause.getMessage());
        }
        return irisResponseBuilder;
    }

    /**
     * 按实际顺序生成 task 结果
     *
     * @param saveFilePath 下载的最终路径
     * @return 按实际顺序生成的task 结果
     */
    @NonNull
    public IrisResult buildResult(@NonNull IrisResult.Builder result, @NonNull IrisDownloadListener listener, @NonNull String saveFilePath) {
        // The builder is shared across listeners, so each call overwrites the previous listener's
        // fields before build.
        DownloadTask task = listener.getTask();
        // Appending "" turns a null file name into the text "null" instead of passing null.
        result.setBusinessId(task.getBusinessId())
                .setSavePath(saveFilePath)
                .setFileName(task.getFileName() + "")
                .setAppData(task.getAppData())
                .setMode(task.getMode())
                .setTaskType(task.getTaskType())
                .setCallerTag(task.getCallerTag())
                .setTaskConfig(task.getTaskConfig());

        // Each cost is set only when its timestamps are positive and in order. E.g. start 1000,
        // pending 1500, running 2000 and now 5000 give total 4000, pending 500, running 3000 and
        // queue-to-run 500.
        long now = SystemClock.uptimeMillis();
        long start = listener.resumeOffset;
        long pending = listener.pendingTime;
        long running = listener.runningTime;
        if (now > start) {
            result.setTotalCost(now - start);
        }
        if (pending > 0 && pending > start) {
            result.setPendingCost(pending - start);
        }
        if (running > 0 && now > running) {
            result.setRunningCost(now - running);
        }
        if (pending > 0 && running > 0 && running > pending) {
            result.setQueueToRunCost(running - pending);
        }
        return result.build();
    }

    /**
     * 删除完成任务的缓存文件
     *
     * @param logPrefix logPrefix
     * @param task      okTask
     */
    public static void deleteCacheAndWait(@NonNull String logPrefix, @NonNull am_okdownload.DownloadTask task) {
        // Runs the deletion on the shared handler and blocks the caller until the latch is counted
        // down; an interrupt ends the wait early.
        final CountDownLatch latch = new CountDownLatch(1);
        IrisSharedHandler.getInstance().post(() -> deleteCachedFile(task, logPrefix, latch));
        try {
            latch.await();
        } catch (InterruptedException e) {
            //ignore
        }
    }

    /**
     * 删除完成任务的缓存文件
     *
     * @param task      okTask
     * @param logPrefix logPrefix
     * @param latch     latch
     */
    private static void deleteCachedFile(am_okdownload.DownloadTask task, String logPrefix, CountDownLatch latch) {
        // Counts task records that still use this inner id. The file is deleted only when none
        // remain, and the latch is released in every case.
        int num = DownloadTaskManager.getInstance().countByColumn("inner_id", task.getId());
        if (num == 0) { //没有存活的，才可以删除 cache file
            File file = task.getFile();
            if (file != null && file.exists() && file.delete()) {
                IrisLogger.log(TAG, logPrefix + "delete cached file success.");
            } else {
                IrisLogger.log(TAG, logPrefix + "delete cached file failed.");
            }
        }
        latch.countDown();
    }

    @Override
    public synchronized void addListener(@Nullable DownloadTaskCallback callback) {
        // Callbacks of other types are ignored, and listeners without a callback are rejected.
        if (callback instanceof IrisDownloadListener) {
            IrisDownloadListener listener = (IrisDownloadListener) callback;
            if (!listener.hasCallback()) {
                IrisLogger.log(TAG, "register Listener is null, return.");
                return;
            }
            // The newest listener's verify key and MD5 replace the shared values, so the listener
            // added last decides verification for the whole group.
            this.verifyKey = listener.getTask().getVerifyKey();
            this.expectedMd5 = listener.getTask().getVerifyMd5();

            listeners.add(listener);
            IrisLogger.log(TAG, "innerId:" + innerId + " add a new listener, total size:" + listeners.size());
        }
    }

    @Override
    public synchronized void removeListener(@Nullable DownloadTaskCallback callback) {
        if (callback instanceof IrisDownloadListener) {
            IrisDownloadListener listener = (IrisDownloadListener) callback;
            // Removes by equals, and the size is logged even when the callback was not an
            // IrisDownloadListener.
            listeners.remove(listener);
        }
        IrisLogger.log(TAG, "innerId:" + innerId + " remove a listener, total size:" + listeners.size());
    }

    /**
     * Returned by resolveEndStatus when a retry was scheduled; taskEnd checks it to skip cache
     * deletion and listener pruning.
     */
    private static final int IRIS_OKDOWNLOAD_EXCEPTION_NEED_RETRY = -1;
}
