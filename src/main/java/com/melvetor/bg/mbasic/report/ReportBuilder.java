/*
 * Fluent interface for composing one report and sending it. Implementations collect fields, and
 * send delivers them. The default methods are short aliases: some forward to the typed with*
 * setters, others store a fixed key through putExtra, and the map variants spread every entry into
 * extras through payload. Because several aliases share one target, the last call wins; for
 * example, groupId(3) then reportId(7) leaves result code 7.
 */
package com.melvetor.bg.mbasic.report;

import java.util.Map;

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

    /**
     * Adds one entry to the extras that are sent with the report.
     */
    ReportBuilder putExtra(String key, String value);

    // The shorter forms callers chain; each maps onto the fields above.

    default ReportBuilder groupId(int groupId) {
        // groupId, setGroupId, reportId and setAppId all write the same result code.
        return withResultCode(groupId);
    }

    default ReportBuilder setGroupId(int groupId) {
        return withResultCode(groupId);
    }

    default ReportBuilder reportId(int reportId) {
        return withResultCode(reportId);
    }

    default ReportBuilder errorCode(int errorCode) {
        return withErrorCode(errorCode);
    }

    default ReportBuilder setErrorCode(int errorCode) {
        return withErrorCode(errorCode);
    }

    default ReportBuilder errorCode(String errorCode) {
        // Unlike the int overloads, this stores the string under the error_code extra, not the
        // typed error code field.
        return putExtra("error_code", errorCode);
    }

    default ReportBuilder errorMsg(String errorMsg) {
        return withErrorMsg(errorMsg);
    }

    default ReportBuilder setErrorMsg(String errorMsg) {
        return withErrorMsg(errorMsg);
    }

    default ReportBuilder errorType(String errorType) {
        return withErrorType(errorType);
    }

    default ReportBuilder url(String url) {
        return withUrl(url);
    }

    default ReportBuilder httpCode(int httpCode) {
        return withHttpCode(httpCode);
    }

    default ReportBuilder pageUrl(String pageUrl) {
        return withPageUrl(pageUrl);
    }

    default ReportBuilder module(String module) {
        return putExtra("module", module);
    }

    default ReportBuilder category(String category) {
        return putExtra("category", category);
    }

    default ReportBuilder tag(String tag) {
        return putExtra("tag", tag);
    }

    default ReportBuilder setAppId(int appId) {
        return withResultCode(appId);
    }

    default ReportBuilder setDetail(String detail) {
        return putExtra("detail", detail);
    }

    default ReportBuilder setEventName(String eventName) {
        return putExtra("event_name", eventName);
    }

    default ReportBuilder message(String message) {
        return putExtra("message", message);
    }

    default ReportBuilder level(int level) {
        // The level is stored as a decimal string, so level(2) puts "2".
        return putExtra("level", String.valueOf(level));
    }

    default ReportBuilder payload(Map<String, ?> payload) {
        // A null map adds nothing. Null values reach putExtra as null, and other values as
        // String.valueOf, so {count=3} stores "3".
        if (payload != null) {
            for (Map.Entry<String, ?> entry : payload.entrySet()) {
                putExtra(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
            }
        }
        return this;
    }

    default ReportBuilder setPayload(Map<String, ?> payload) {
        return payload(payload);
    }

    default ReportBuilder extra(Map<String, ?> extra) {
        return payload(extra);
    }

    default void report() {
        // report is only an alias that delegates to send.
        send();
    }

    default ReportBuilder setMessage(String message) {
        return message(message);
    }

    default ReportBuilder setEvent(String event) {
        return putExtra("event", event);
    }

    default ReportBuilder action(String action) {
        return putExtra("action", action);
    }

    default ReportBuilder title(String title) {
        return putExtra("title", title);
    }

    default ReportBuilder content(String content) {
        return putExtra("content", content);
    }

    default ReportBuilder setValue(String value) {
        return putExtra("value", value);
    }

    default ReportBuilder setCount(int count) {
        // The count is stored as a decimal string extra.
        return putExtra("count", String.valueOf(count));
    }

    default ReportBuilder extras(Map<String, ?> extras) {
        return payload(extras);
    }

    default ReportBuilder setParams(Map<String, ?> params) {
        return payload(params);
    }

    default ReportBuilder setTags(Map<String, ?> tags) {
        // Tags go into extras through payload just like the other map variants; no separate tags
        // map exists here.
        return payload(tags);
    }

    default ReportBuilder addTags(Map<String, ?> tags) {
        return payload(tags);
    }

    default ReportBuilder params(Map<String, ?> params) {
        return payload(params);
    }
}
