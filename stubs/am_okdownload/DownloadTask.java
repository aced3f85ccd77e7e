// Stand-in for the maker's fork of OkDownload shaded as am_okdownload (not served). The download work
// is handed to the served OkDownload (com.liulishuo.okdownload); this layer adds what the fork
// keeps on a task (the reason it was cancelled) and calls the fork's listener with its own task.
// Obfuscated names in the first commit: am_okdownload.a_2 (b = getId, c = getUrl, h = getCancelReason,
// n = getFile, o = getFilename, s = getInfo).
package am_okdownload;

import com.liulishuo.okdownload.StatusUtil;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

import java.io.File;
import java.util.List;
import java.util.Map;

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

    public DownloadTask(String url, File parentDir, String filename) {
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

        @Override
        public void taskStart(com.liulishuo.okdownload.DownloadTask t) {
            DownloadListener l = listener;
            if (l != null) {
                l.taskStart(self);
            }
        }

        @Override
        public void connectTrialStart(com.liulishuo.okdownload.DownloadTask t, Map<String, List<String>> headers) {
            DownloadListener l = listener;
            if (l != null) {
                l.connectTrialStart(self, headers);
            }
        }

        @Override
        public void connectTrialEnd(com.liulishuo.okdownload.DownloadTask t, int code, Map<String, List<String>> headers) {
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
            DownloadListener l = listener;
            if (l != null) {
                l.connectEnd(self, block, code, headers);
            }
        }

        @Override
        public void fetchStart(com.liulishuo.okdownload.DownloadTask t, int block, long contentLength) {
            DownloadListener l = listener;
            if (l != null) {
                l.fetchStart(self, block, contentLength);
            }
        }

        @Override
        public void fetchProgress(com.liulishuo.okdownload.DownloadTask t, int block, long increaseBytes) {
            DownloadListener l = listener;
            if (l != null) {
                l.fetchProgress(self, block, increaseBytes);
            }
        }

        @Override
        public void fetchEnd(com.liulishuo.okdownload.DownloadTask t, int block, long contentLength) {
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
