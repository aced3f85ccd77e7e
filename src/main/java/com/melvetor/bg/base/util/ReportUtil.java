/*
 * Starts a report builder from the ReportApi module, preset with result code 11000 and the given
 * error type, for the caller to complete.
 */
package com.melvetor.bg.base.util;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;
import com.melvetor.bg.mbasic.report.ReportBuilder;

public class ReportUtil {
    public static ReportBuilder newMarmotReport(String errorType) {
        return ModuleApi.get(ReportApi.class).newMarmot().withResultCode(11000).withErrorType(errorType);
    }
}
