/*
 * Fans one download task's lifecycle events out to a thread-safe list of registered callbacks, and
 * tracks downloaded and total byte counts so that progress can be reported as running totals.
 * Start and resume events seed the counters from breakpoint info, and each progress event adds its
 * increment to them. When the task ends, resolveEndCause maps the end cause and the task's cancel
 * reason to an integer status plus an optional exception, and may schedule a delayed re-enqueue of
 * the same task. Final statuses then drop the listeners and delete the cached file, while retry
 * and pause statuses keep the listeners attached for the next run.
 */
package app.iris.listener;

import am_okdownload.DownloadTask;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import xmg.mobilebase.iris.DownloadRuntime;
import xmg.mobilebase.iris.IrisSettings;
import xmg.mobilebase.iris.IrisSharedHandler;
import xmg.mobilebase.iris.IrisSpeedMonitor;
import xmg.mobilebase.iris.IrisUtils;
import xmg.mobilebase.iris.exception.IrisFileNotFoundException;
import xmg.mobilebase.iris.exception.IrisTimeoutException;
import xmg.mobilebase.iris.exception.IrisUserCancel;
import xmg.mobilebase.irisinterface.IrisCallback;

import static com.liulishuo.okdownload.core.Util.d;

public class ListenerBunch2 implements DownloadTaskListener {

    /**
     * Copy-on-write, so every loop below iterates a snapshot and is not disturbed by listeners
     * being added or removed on other threads during dispatch.
     */
    private final CopyOnWriteArrayList<DownloadTaskCallback> listeners = new CopyOnWriteArrayList();
    private final String logPrefix;

    /**
     * Counts the retries scheduled so far; only nextRetryDelay changes it, and it is compared
     * against IrisSettings.getMaxRetryCount() before each retry.
     */
    private int retryCount = 0;

    /**
     * Running total of bytes written, which progress reports to callbacks; it is reset or seeded
     * whenever a run starts or resumes.
     */
    private long downloadedBytes = 0;

    /**
     * Expected full length from breakpoint info; it is passed unchanged as the second argument of
     * onProgress.
     */
    private long totalLength = 0;

    public ListenerBunch2(int innerId) {
        // Prefixes every log line so that messages from concurrent tasks can be told apart.
        logPrefix = "innerId:" + innerId + " ";
    }


    /**
     * Returns the status code and exception that taskEnd hands to every listener; 102 means a
     * retry was scheduled and 101 means the end was ignored as a duplicate task.
     */
    @NonNull
    private Pair<Integer, Exception> resolveEndCause(@NonNull DownloadTask task, @NonNull EndCause cause,
                                                     @Nullable Exception realCasuse) {
        Pair<Integer, Exception> finalStatus;
        // cases are EndCause ordinals
        switch (cause.ordinal()) {
            // Maps to the same code (8) that taskEnd treats as final, so listeners are dropped and
            // the cache is deleted.
            case 0:
                return new Pair<>(8, null);
            // Retries only while the count is under the configured maximum and shouldRetry accepts
            // the exception; with a null exception it never retries and reports 16 with a null
            // exception.
            case 1:
            case 5:
            case 3:
                //if need retry
                if (retryCount < IrisSettings.getMaxRetryCount() && shouldRetry(realCasuse)) {
                    //delay
                    long delay = nextRetryDelay();
                    // Re-enqueues the very same task object after the delay, on the shared handler
                    // rather than this callback's thread, so this listener bunch receives the next
                    // run's events.
                    IrisSharedHandler.getInstance().postDelayed(() -> restartTask(task), delay);
                    String causeMsg = realCasuse != null ? realCasuse.getMessage() : "";
                    d("Iris.DownloadListenerBunchV2", this.logPrefix + "start retry: count=" + retryCount + " delay:" + delay + " cause:" + causeMsg);
                    // 102 is neither 8 nor 16, so taskEnd keeps all listeners and the cache for
                    // the retried run.
                    finalStatus = new Pair<>(102, null);
                } else {
                    finalStatus = new Pair<>(16, realCasuse);
                }
                return finalStatus;
            // Returns a non-final code, so listeners stay attached and the cache is left in place.
            case 4:
                d("Iris.DownloadListenerBunchV2", this.logPrefix + "same task, quietly return.");
                return new Pair<>(101, null);
            case 2:
                // The task's cancel reason distinguishes the kinds of cancellation; codes 1 and 4
                // give non-final statuses (4 and 3), which keep listeners, while 0, 2 and 3 fail
                // with a matching exception.
                int statusCode = task.getCancelReason();
                if (statusCode == 0) {
                    d("Iris.DownloadListenerBunchV2", this.logPrefix + "Voluntarily Cancel");
                    finalStatus = new Pair<>(16, new IrisUserCancel("Voluntarily Cancel"));
                } else if (statusCode == 1) {
                    d("Iris.DownloadListenerBunchV2", this.logPrefix + "Paused.");
                    finalStatus = new Pair<>(4, null);
                } else if (statusCode == 3) {
                    d("Iris.DownloadListenerBunchV2", this.logPrefix + "file disappeared while reading.");
                    finalStatus = new Pair<>(16,
                            new IrisFileNotFoundException("file disappeared while reading"));
                } else if (statusCode == 4) {
                    d("Iris.DownloadListenerBunchV2", this.logPrefix + "task inner paused.");
                    finalStatus = new Pair<>(3, null);
                } else if (statusCode == 2) {
                    d("Iris.DownloadListenerBunchV2", this.logPrefix + "Task Timeout.");
                    finalStatus = new Pair<>(16,
                            new IrisTimeoutException("Task Timeout"));
                } else {
                    // Any other cancel reason is reported as status 8, not as a failure.
                    finalStatus = new Pair<>(8, null);
                }
                return finalStatus;
            default:
                d("Iris.DownloadListenerBunchV2",
                        this.logPrefix + "unknown end cause:" + cause);
                // Ordinals beyond those handled fail with an IOException naming the cause.
                return new Pair<>(16, new IOException("Unknown EndCause:" + cause));
        }
    }

    /**
     * Delay grows linearly with the retry count, and the post-increment also advances the count.
     * Connected: 0 ms, 5000 ms, 10000 ms for retries 0, 1, 2; offline: 0 ms, 1000 ms, 2000 ms. The
     * first retry therefore has no delay.
     */
    private long nextRetryDelay() {
        int level = IrisUtils.isNetworkConnected() ? 5 : 1;
        return 1000L * level * retryCount++;
    }

    /**
     * Matches on the exception's toString text, which includes its class name. Any non-null
     * exception is retried whenever the network is reported connected, whatever its type.
     */
    private boolean shouldRetry(@Nullable Exception e) {
        if (e == null) {
            return false;
        }

        String causeStr = e.toString();
        return causeStr.contains("SocketException")
                || causeStr.contains("SocketTimeoutException")
                || causeStr.contains("ConnectException")
                || IrisUtils.isNetworkConnected();
    }

    /**
     * Static because it needs only the task, which is handed back to the runtime's dispatcher.
     */
    private static void restartTask(DownloadTask task) {
        DownloadRuntime.getInstance().getDispatcher().enqueue(task);
    }

    @Override
    public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause) {
        d("Iris.DownloadListenerBunchV2", this.logPrefix + "taskEnd");
        // Resolving first also schedules any retry before listeners are told the outcome.
        Pair<Integer, Exception> finalStatus = this.resolveEndCause(task, cause, realCause);
        //delete
        List<DownloadTaskCallback> pendingRemoveList = new ArrayList<>();
        // Every outcome, including 8, is delivered through onTaskFailed, so callbacks must
        // interpret the status code. Removals are collected and applied after the loop, not during
        // it.
        for (DownloadTaskCallback listener : listeners) {
            if (listener != null) {
                listener.onTaskFailed(task, finalStatus.first, finalStatus.second);
                // 8: finished, 16: failed
                if (finalStatus.first == 8
                        || finalStatus.first == 16) {
                    pendingRemoveList.add(listener);
                }
            }
        }

        // Only statuses 8 and 16 detach listeners; for any other status they remain registered for
        // a later run of the task.
        this.listeners.removeAll(pendingRemoveList);

        if (finalStatus.first == 8
                || finalStatus.first == 16) {
            // Cache cleanup happens only for final outcomes, so a retried or paused task keeps its
            // partial data to resume from.
            ListenerBunch.deleteCacheAndWait(this.logPrefix, task);
        }
    }

    @Override
    public void taskStart(@NonNull DownloadTask task) {
        // Without breakpoint info the counters keep their previous values, for example those left
        // by an earlier run of this task.
        BreakpointInfo breakpointInfo = task.getInfo();
        if (breakpointInfo != null) {
            this.downloadedBytes = breakpointInfo.getTotalOffset();
            this.totalLength = breakpointInfo.getTotalLength();
        }
        d("Iris.DownloadListenerBunchV2", this.logPrefix + "taskStart");
        Iterator iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            DownloadTaskCallback listener = (DownloadTaskCallback) iterator.next();
            if (listener != null) {
                listener.taskStart(task);
            }

        }
    }

    @Override
    public void downloadFromBeginning(@NonNull DownloadTask task, @NonNull BreakpointInfo info,
                                      @NonNull ResumeFailedCause cause) {
        // A restart from the beginning discards earlier progress, so downloadedBytes is reset to
        // 0.
        this.totalLength = info.getTotalLength();
        this.downloadedBytes = 0;
        d("Iris.DownloadListenerBunchV2", this.logPrefix + "downloadFromBeginning");
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            DownloadTaskCallback listener = (DownloadTaskCallback) iterator.next();
            if (listener != null) {
                listener.downloadFromBeginning(task, info, cause);
            }
        }

    }

    @Override
    public void downloadFromBreakpoint(@NonNull DownloadTask task, @NonNull BreakpointInfo info) {
        // Resuming seeds downloadedBytes with the bytes already saved, so later increments
        // continue from that offset.
        this.totalLength = info.getTotalLength();
        this.downloadedBytes = info.getTotalOffset();
        d("Iris.DownloadListenerBunchV2", this.logPrefix + "downloadFromBreakpoint");
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            DownloadTaskCallback listener = (DownloadTaskCallback) iterator.next();
            if (listener != null) {
                listener.downloadFromBreakpoint(task, info);
            }
        }

    }

    @Override
    public void connectTrialStart(@NonNull DownloadTask task, @NonNull Map<String, List<String>> requestHeaderFields) {
        d("Iris.DownloadListenerBunchV2", this.logPrefix + "connectTrialStart");
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            DownloadTaskCallback listener = (DownloadTaskCallback) iterator.next();
            if (listener != null) {
                listener.connectTrialStart(task, requestHeaderFields);
            }
        }

    }

    @Override
    public void connectTrialEnd(@NonNull DownloadTask task, int responseCode,
                                @NonNull Map<String, List<String>> responseHeaderFields) {
        d("Iris.DownloadListenerBunchV2", this.logPrefix + "connectTrialEnd");
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            DownloadTaskCallback listener = (DownloadTaskCallback) iterator.next();
            if (listener != null) {
                listener.connectTrialEnd(task, responseCode, responseHeaderFields);
            }
        }

    }

    @Override
    public void progress(@NonNull DownloadTask task, int streamIndex, long increaseBytes) {
        // Every increment feeds the speed monitor and the byte total, even when listeners are not
        // notified.
        IrisSpeedMonitor.getInstance().recordSample(increaseBytes);
        downloadedBytes += increaseBytes;
        int statusCode = IrisUtils.getStatusCode(task);
        // Listeners are notified only when IrisUtils reports status code 2; increments from other
        // states are still counted, so the next reported total includes them.
        if (statusCode == 2) {
            Iterator iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                IrisCallback listener = (IrisCallback) iterator.next();
                if (listener != null) {
                    // Reports cumulative bytes, not the increment. For example, with a resume at
                    // 400 of 1000 bytes and then a 100-byte chunk, listeners get (500, 1000).
                    listener.onProgress(downloadedBytes, totalLength);
                }
            }
        }
    }

    @Override
    public void addListener(@Nullable DownloadTaskCallback listener) {
        if (listener != null) {
            // Duplicates are detected with contains, so the same callback registered twice is
            // stored and notified only once.
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
                d("Iris.DownloadListenerBunchV2", this.logPrefix + "add new Listener, total:" + listeners.size());
            } else {
                d("Iris.DownloadListenerBunchV2", this.logPrefix + "already had this listener. total:" + listeners.size());
            }
        }

    }

    @Override
    public void connectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode,
                           @NonNull Map<String, List<String>> responseHeaderFields) {
        d("Iris.DownloadListenerBunchV2", this.logPrefix + "connectEnd");
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            DownloadTaskCallback listener = (DownloadTaskCallback) iterator.next();
            if (listener != null) {
                listener.connectEnd(task, blockIndex, responseCode, responseHeaderFields);
            }
        }

    }

    @Override
    public void fetchEnd(@NonNull DownloadTask task, int blockIndex, long contentLength) {
        d("Iris.DownloadListenerBunchV2", this.logPrefix + "fetchEnd");
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            DownloadTaskCallback listener = (DownloadTaskCallback) iterator.next();
            if (listener != null) {
                listener.fetchEnd(task, blockIndex, contentLength);
            }
        }

    }

    @Override
    public void connectStart(@NonNull DownloadTask task, int blockIndex,
                             @NonNull Map<String, List<String>> requestHeaderFields) {
        d("Iris.DownloadListenerBunchV2", this.logPrefix + "connectStart");
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            DownloadTaskCallback listener = (DownloadTaskCallback) iterator.next();
            if (listener != null) {
                listener.connectStart(task, blockIndex, requestHeaderFields);
            }
        }

    }

    @Override
    public void removeListener(@Nullable DownloadTaskCallback listener) {
        // Null or unregistered listeners leave the list unchanged; the total is still logged.
        this.listeners.remove(listener);
        d("Iris.DownloadListenerBunchV2", this.logPrefix + "remove a Listener, total:" + listeners.size());
    }

    @Override
    public void fetchStart(@NonNull DownloadTask task, int blockIndex, long contentLength) {
        d("Iris.DownloadListenerBunchV2", this.logPrefix + "fetchStart");
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            DownloadTaskCallback listener = (DownloadTaskCallback) iterator.next();
            if (listener != null) {
                listener.fetchStart(task, blockIndex, contentLength);
            }
        }

    }
}
