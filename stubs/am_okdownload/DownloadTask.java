// Stand-in for the maker's fork of OkDownload shaded as am_okdownload (not served). The download work
// is handed to the served OkDownload (com.liulishuo.okdownload); this layer adds what the fork
// keeps on a task (the reason it was cancelled) and calls the fork's listener with its own task.
// Besides, the fork's task carries the Iris task id and priority it was started for, the response's
// ETag and Content-Type, and connection/transfer figures of the last run.
// Obfuscated names in the first commit: am_okdownload.a_2 (b = getId, c = getUrl, h = getCancelReason,
// k = getTaskId, n = getFile, o = getFilename, s = getInfo, t = getStats, u = getIrisPriority,
// w = getListener, z = getPriority).
package am_okdownload;

import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

import android.app.XmgActivityThread;
import android.os.SystemClock;

import com.liulishuo.okdownload.OkDownloadProvider;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadTask {

    /** Why a cancelled task ended (the fork's status code read on EndCause.CANCELED). */
    public static final int CANCEL_BY_USER = 0;
    public static final int CANCEL_PAUSED = 1;
    public static final int CANCEL_TIMEOUT = 2;
    public static final int CANCEL_FILE_GONE = 3;
    public static final int CANCEL_INNER_PAUSED = 4;

    private final com.liulishuo.okdownload.DownloadTask task;
    private volatile int cancelReason = CANCEL_BY_USER;
    private volatile DownloadListener listener;
    private volatile String taskId = "";
    private volatile int irisPriority;
    private final ResponseInfo responseInfo = new ResponseInfo();
    private final Stats stats = new Stats();

    /** What the server said of the file: its ETag and Content-Type ("" until a response came). */
    public static class ResponseInfo {
        public volatile String etag = "";
        public volatile String contentType = "";
    }

    /**
     * Figures of the last run: connectionStat holds connect_cost (ms) and response_code, transferStat
     * holds bytes and cost (ms) of the fetch.
     */
    public static class Stats {
        public final Map<String, Long> connectionStat = new ConcurrentHashMap<>();
        public final Map<String, Long> transferStat = new ConcurrentHashMap<>();
    }

    public DownloadTask(String url, File parentDir, String filename) {
        // OkDownload takes its context from its provider, which the library's own manifest
        // declares; the app's manifest does not merge it, so the application is handed over here.
        if (OkDownloadProvider.context == null) {
            OkDownloadProvider.context = XmgActivityThread.getApplication();
        }
        com.liulishuo.okdownload.DownloadTask.Builder builder =
                new com.liulishuo.okdownload.DownloadTask.Builder(url, parentDir);
        if (filename != null) {
            builder.setFilename(filename);
        }
        this.task = builder.build();
    }

    public int getId() {
        return task.getId();
    }

    public String getUrl() {
        return task.getUrl();
    }

    public String getFilename() {
        return task.getFilename();
    }

    public File getFile() {
        return task.getFile();
    }

    /** The breakpoint info (blocks, offsets, total length) once the download has one. */
    public BreakpointInfo getInfo() {
        return task.getInfo();
    }

    /** The Iris task id this download runs for ("" unless set). */
    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId == null ? "" : taskId;
    }

    public int getIrisPriority() {
        return irisPriority;
    }

    public void setIrisPriority(int irisPriority) {
        this.irisPriority = irisPriority;
    }

    /** OkDownload's priority of the task. */
    public int getPriority() {
        return task.getPriority();
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public Stats getStats() {
        return stats;
    }

    public int getCancelReason() {
        return cancelReason;
    }

    public DownloadListener getListener() {
        return listener;
    }

    /** Starts (or restarts) the download; the listener is told of each step with this task. */
    public void enqueue(DownloadListener listener) {
        this.listener = listener;
        this.cancelReason = CANCEL_BY_USER;
        task.enqueue(new Bridge());
    }

    /** Stops the download; the listener's taskEnd gets EndCause.CANCELED and getCancelReason() tells why. */
    public void cancel(int reason) {
        this.cancelReason = reason;
        task.cancel();
    }

    StatusUtil.Status getRealStatus() {
        return StatusUtil.getStatus(task);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DownloadTask && ((DownloadTask) o).task.equals(task);
    }

    @Override
    public int hashCode() {
        return task.hashCode();
    }

    private final class Bridge implements com.liulishuo.okdownload.DownloadListener {
        private final DownloadTask self = DownloadTask.this;
        private long connectStart;
        private long fetchStart;
        private long fetchedBytes;

        private void readResponse(int code, Map<String, List<String>> headers) {
            stats.connectionStat.put("response_code", (long) code);
            if (connectStart > 0) {
                stats.connectionStat.put("connect_cost", SystemClock.elapsedRealtime() - connectStart);
            }
            if (headers == null) {
                return;
            }
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                List<String> values = entry.getValue();
                if (entry.getKey() == null || values == null || values.isEmpty() || values.get(0) == null) {
                    continue;
                }
                if ("ETag".equalsIgnoreCase(entry.getKey())) {
                    responseInfo.etag = values.get(0);
                } else if ("Content-Type".equalsIgnoreCase(entry.getKey())) {
                    responseInfo.contentType = values.get(0);
                }
            }
        }

        @Override
        public void taskStart(com.liulishuo.okdownload.DownloadTask t) {
            stats.connectionStat.clear();
            stats.transferStat.clear();
            DownloadListener l = listener;
            if (l != null) {
                l.taskStart(self);
            }
        }

        @Override
        public void connectTrialStart(com.liulishuo.okdownload.DownloadTask t, Map<String, List<String>> headers) {
            connectStart = SystemClock.elapsedRealtime();
            DownloadListener l = listener;
            if (l != null) {
                l.connectTrialStart(self, headers);
            }
        }

        @Override
        public void connectTrialEnd(com.liulishuo.okdownload.DownloadTask t, int code, Map<String, List<String>> headers) {
            readResponse(code, headers);
            DownloadListener l = listener;
            if (l != null) {
                l.connectTrialEnd(self, code, headers);
            }
        }

        @Override
        public void downloadFromBeginning(com.liulishuo.okdownload.DownloadTask t, BreakpointInfo info, ResumeFailedCause cause) {
            DownloadListener l = listener;
            if (l != null) {
                l.downloadFromBeginning(self, info, cause);
            }
        }

        @Override
        public void downloadFromBreakpoint(com.liulishuo.okdownload.DownloadTask t, BreakpointInfo info) {
            DownloadListener l = listener;
            if (l != null) {
                l.downloadFromBreakpoint(self, info);
            }
        }

        @Override
        public void connectStart(com.liulishuo.okdownload.DownloadTask t, int block, Map<String, List<String>> headers) {
            DownloadListener l = listener;
            if (l != null) {
                l.connectStart(self, block, headers);
            }
        }

        @Override
        public void connectEnd(com.liulishuo.okdownload.DownloadTask t, int block, int code, Map<String, List<String>> headers) {
            readResponse(code, headers);
            DownloadListener l = listener;
            if (l != null) {
                l.connectEnd(self, block, code, headers);
            }
        }

        @Override
        public void fetchStart(com.liulishuo.okdownload.DownloadTask t, int block, long contentLength) {
            if (fetchStart == 0) {
                fetchStart = SystemClock.elapsedRealtime();
            }
            DownloadListener l = listener;
            if (l != null) {
                l.fetchStart(self, block, contentLength);
            }
        }

        @Override
        public void fetchProgress(com.liulishuo.okdownload.DownloadTask t, int block, long increaseBytes) {
            fetchedBytes += increaseBytes;
            stats.transferStat.put("bytes", fetchedBytes);
            DownloadListener l = listener;
            if (l != null) {
                l.progress(self, block, increaseBytes);
            }
        }

        @Override
        public void fetchEnd(com.liulishuo.okdownload.DownloadTask t, int block, long contentLength) {
            if (fetchStart > 0) {
                stats.transferStat.put("cost", SystemClock.elapsedRealtime() - fetchStart);
            }
            DownloadListener l = listener;
            if (l != null) {
                l.fetchEnd(self, block, contentLength);
            }
        }

        @Override
        public void taskEnd(com.liulishuo.okdownload.DownloadTask t, EndCause cause, Exception realCause) {
            DownloadListener l = listener;
            if (l != null) {
                l.taskEnd(self, cause, realCause);
            }
        }
    }
}
