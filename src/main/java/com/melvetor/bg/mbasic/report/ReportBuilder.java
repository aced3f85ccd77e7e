package com.melvetor.bg.mbasic.report;

import java.util.Map;

/**
 * Fluent builder: each with method returns the same builder, and send reports the collected
 * fields.
 */
public interface ReportBuilder {


    ReportBuilder withUrl(String url);

    ReportBuilder withHttpCode(int httpCode);

    ReportBuilder withErrorMsg(String errorMsg);

    ReportBuilder withResultCode(int resultCode);

    ReportBuilder withExtras(Map<String, String> extras);

    ReportBuilder withPageName(String pageName);

    ReportBuilder withErrorCode(int errorCode);

    void send();

    ReportBuilder withPageUrl(String pageUrl);

    ReportBuilder withErrorType(String errorType);
}
