/*
 * Sends errors to PMMReporter under one module number, after logging each one as a warning through
 * IrisLogger. The task helpers build a payload from a DownloadTask, and reportResult adds the
 * result's own codes to that payload. Every entry point ends in reportErrorWithExtra.
 */
package xmg.mobilebase.iris;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import xmg.mobilebase.core.track.api.pmm.params.ErrorReportParams;
import xmg.mobilebase.irisinterface.IrisResult;
import xmg.mobilebase.pmm.PMMReporter;

/**
 * Reports the download manager's own errors and the outcome of failed or timed-out tasks as
 * custom errors of the Iris module.
 */
public final class IrisErrorReporter {
    static final int MODULE = 100076;
    /** Error codes for task events: a result that failed, a timeout, an expired record. */
    static final int CODE_RESULT = 100;
    static final int CODE_TIMEOUT = 101;
    static final int CODE_TASK = 102;

    private IrisErrorReporter() {
    }

    /**
     * report and both reportError overloads add nothing of their own: each passes straight to
     * reportErrorWithExtra, with null extras where none are given.
     */
    public static void report(int errorCode, @Nullable String errorMsg) {
        reportErrorWithExtra(errorCode, errorMsg, null);
    }

    public static void reportError(int errorCode, @Nullable String errorMsg) {
        reportErrorWithExtra(errorCode, errorMsg, null);
    }

    public static void reportError(int errorCode, @Nullable String errorMsg, @Nullable Map<String, String> extras) {
        reportErrorWithExtra(errorCode, errorMsg, extras);
    }

    /**
     * Logs first and then builds the report, so the warning line is written even if the report
     * call throws; the extras map goes in as the payload without being copied.
     */
    public static void reportErrorWithExtra(int errorCode, @Nullable String errorMsg, @Nullable Map<String, String> extras) {
        IrisLogger.warn("Iris.ErrorReporter", "code:" + errorCode + " msg:" + errorMsg + " extras:" + extras);
        PMMReporter.getInstance().reportError(new ErrorReportParams.Builder()
                .module(MODULE)
                .errorCode(errorCode)
                .errorMsg(errorMsg)
                .payload(extras)
                .build());
    }

    /**
     * A task that stayed too long in one state: type is e.g. "pending_timeout".
     */
    public static void reportTimeout(@NonNull String type, @Nullable DownloadTask task) {
        reportErrorWithExtra(CODE_TIMEOUT, type, taskExtras(task));
    }

    public static void reportTask(@NonNull String type, @Nullable DownloadTask task) {
        reportErrorWithExtra(CODE_TASK, type, taskExtras(task));
    }

    /**
     * Only failed results (status 16) are reported.
     */
    public static void reportResult(@NonNull IrisResult result, @Nullable DownloadTask task) {
        if (result.getStatus() != 16) {
            return;
        }
        // taskExtras always returns a new map, so the puts below work even when task is null; the
        // payload then holds only these three keys.
        Map<String, String> extras = taskExtras(task);
        // Numbers go in as strings: a failed result with error code 3, response code 0 and two
        // retries adds "3", "0" and "2".
        extras.put("iris_error_code", String.valueOf(result.getErrorCode()));
        extras.put("response_code", String.valueOf(result.getResponseCode()));
        extras.put("retry_count", String.valueOf(result.getRetryCount()));
        reportErrorWithExtra(CODE_RESULT, result.getErrorMsg(), extras);
    }

    @NonNull
    private static Map<String, String> taskExtras(@Nullable DownloadTask task) {
        // A fresh HashMap per call, so a caller can add keys without touching another report's
        // payload.
        Map<String, String> extras = new HashMap<>();
        if (task != null) {
            extras.put("iris_id", task.getId());
            extras.put("url", task.getUrl());
            extras.put("business", String.valueOf(task.getBusinessId()));
            extras.put("status", String.valueOf(task.getStatus()));
        }
        return extras;
    }
}
