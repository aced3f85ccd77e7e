/*
 * Wraps one PMM report as a thread-pool task: run hands the stored reporter, params and sync flag
 * to PMMReporter.reportFrom, urgency is whatever ThreadGuard.accept returns, and the task name
 * comes from TaskUtils.
 */
package xmg.mobilebase.pmm;

import xmg.mobilebase.core.track.api.pmm.params.ReportParams;
import xmg.mobilebase.threadpool.TaskUtils;
import xmg.mobilebase.threadpool.ThreadGuard;
import xmg.mobilebase.threadpool.ThreadTask;

public final class PmmReportTask implements ThreadTask {
    public final ReportParams params;
    public final PMMReporter reporter;
    public final boolean sync;

    public PmmReportTask(PMMReporter reporter, ReportParams params, boolean sync) {
        this.reporter = reporter;
        this.params = params;
        this.sync = sync;
    }

    @Override
    public boolean isUrgent() {
        return ThreadGuard.accept(this);
    }

    @Override
    public final void run() {
        PMMReporter.reportFrom(this.reporter, this.params, this.sync);
    }

    @Override
    public String getTaskName() {
        return TaskUtils.findTaskName(this);
    }

}
