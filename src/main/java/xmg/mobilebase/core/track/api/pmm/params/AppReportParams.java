package xmg.mobilebase.core.track.api.pmm.params;

import xmg.mobilebase.core.track.api.pmm.PMMReportType;

/**
 * A report about the app itself, sent like a custom report.
 */
public class AppReportParams extends ReportParams {

    protected AppReportParams(PMMReportType reportType) {
        super(reportType);
    }
}
