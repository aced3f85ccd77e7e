// Stand-in for the maker's fork of OkDownload shaded as am_okdownload (not served). The download work
// is handed to the served OkDownload (com.liulishuo.okdownload); this layer adds what the fork
// keeps on a task (the reason it was cancelled) and calls the fork's listener with its own task.
// StatusUtil.getStatus is the first commit's StatusUtil.a(task).
package am_okdownload;

public final class StatusUtil {

    public enum Status {
        PENDING, RUNNING, COMPLETED, IDLE, PAUSED, UNKNOWN
    }

    private StatusUtil() {
    }

    /**
     * OkDownload's status of the task; a task that was stopped by a pause (not finished) reads
     * PAUSED instead of IDLE.
     */
    public static Status getStatus(DownloadTask task) {
        switch (task.getRealStatus()) {
            case PENDING:
                return Status.PENDING;
            case RUNNING:
                return Status.RUNNING;
            case COMPLETED:
                return Status.COMPLETED;
            case IDLE:
                int reason = task.getCancelReason();
                return reason == DownloadTask.CANCEL_PAUSED || reason == DownloadTask.CANCEL_INNER_PAUSED
                        ? Status.PAUSED : Status.IDLE;
            default:
                return Status.UNKNOWN;
        }
    }
}
