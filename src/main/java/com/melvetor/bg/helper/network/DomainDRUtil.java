/*
 * Sends a custom error report with a fixed code and type, carrying the given tag and putting the
 * message under the key "errorMsg".
 */
package com.melvetor.bg.helper.network;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;

import java.util.HashMap;

public class DomainDRUtil {

    static int errorCode = 100022;
    static int errorType = 10;

    public static void reportError(String tag, String msg) {
        ReportApi report = ModuleApi.get(ReportApi.class);
        report.reportCustomError(errorCode, errorType, tag, null, new HashMap<String, String>() {
            {
                put("errorMsg", msg);
            }
        }, null, null);
    }
}
