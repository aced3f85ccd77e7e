package track;

import androidx.annotation.NonNull;

import xmg.mobilebase.core.track.api.pmm.PMMReportType;
import xmg.mobilebase.core.track.api.pmm.params.ErrorReportParams;
import xmg.mobilebase.core.track.api.pmm.params.PmmParams;
import xmg.mobilebase.core.track.api.pmm.params.ReportParams;

/**
 * The PMM tracker the app hands the SDKs (TrackerProvider.createPmmTracker): it takes each kind of
 * report and tells whether a request of a report type is sampled.
 */
public interface PmmReporter {
    void report(@NonNull ReportParams params);

    void reportPmm(@NonNull PmmParams params);

    boolean shouldReport(PMMReportType reportType, long requestId);

    void reportError(@NonNull ErrorReportParams params);
}
