package cdn2;

import java.util.List;

import xmg.mobilebase.cdn.model.ExceptionCodeStrategy;

/**
 * Which CDN failure codes get a failure (marmot) report: all but those the exception-code
 * strategy lists under "no_report_marmot_code_list".
 */
public final class FailureCodeFilter {

    private FailureCodeFilter() {
    }

    public static boolean shouldReport(int errorCode) {
        ExceptionCodeStrategy strategy = CdnConfigManager.getInstance().getExceptionCodeStrategy();
        if (strategy == null) {
            return true;
        }
        List<Integer> noReport = strategy.getNoReportMarmotCodeList();
        return noReport == null || !noReport.contains(errorCode);
    }
}
