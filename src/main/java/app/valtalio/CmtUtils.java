/*
 * Sends per-request network metrics to the report module when the remote config switch allows it.
 * Both entry points check the switch, log, and hand a task to runSafely, which moves it off the
 * main thread when needed because the report does a blocking DNS lookup. reportToModule then
 * resolves the host IP, clamps negative sizes and time to zero, and calls the report API. A
 * Throwable from the task is logged, not passed to the caller.
 */
package app.valtalio;

import android.os.Looper;

import androidx.annotation.WorkerThread;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.report.ReportApi;

import log.Logger;

import app.thread.ThreadUtil2;

public class CmtUtils {
    public static final String TAG = "CmtUtils";

    @WorkerThread
    private static void reportToModule(String url, String method, int code, int type, long respTime, long reqLength, long respLength, Long netTime, Long serverTime) {
        Logger.logFormat(TAG, "cmtApiLog url=%s, method=%s,code=%s,type=%s,respTime=%s,reqLength=%s,respLength=%s netTime=%s,serverTime=%s", url, method, code, type, respTime, reqLength, respLength, netTime, serverTime);
        ReportApi reportApi = ModuleApi.get(ReportApi.class);
        // Negative lengths and response time are sent as 0, for example reqLength -1 becomes 0;
        // netTime and serverTime pass through and may be null.
        reportApi.reportApiV2(url, method, code, type, DnsResolver.resolveHostIp(url), (reqLength < 0) ? 0L : reqLength, (respLength < 0) ? 0L : respLength, (respTime < 0) ? 0L : respTime, netTime, serverTime);
    }

    /**
     * Parameters take type before code, while reportToModule takes code before type; the runnable
     * passes them in that order.
     */
    static void reportCmtApi(final String url, final String method, final int type, final int code, final long respTime, final long reqLength, final long respLength, final Long netTime, final Long serverTime) {
        if (!isReportEnabled()) {
            return;
        }
        Logger.logFormat(TAG, "cmtReport connType=%s,url=%s,code=%s,reqPkgLength=%s,respPkgLength=%s", type, url, code, reqLength, respLength);
        runSafely(new Runnable() {
            @Override
            public void run() {
                // A zero or negative length becomes 0 before reportToModule clamps again.
                long clampedRespLength = respLength <= 0 ? 0L : respLength;
                CmtUtils.reportToModule(url, method, code, type, respTime, reqLength, clampedRespLength, netTime, serverTime);
            }
        }, "cmtReport");
    }

    static void reportCmtFailure(final String url, final String method, final int type, final int code, final long respTime, final long reqLength, final Long netTime, final Long serverTime) {
        if (!isReportEnabled()) {
            return;
        }
        Logger.logFormat(TAG, "cmtReportFailure connType=%s,url=%s,code=%s", type, url, code);
        runSafely(new Runnable() {
            @Override
            public void run() {
                // The response length is always sent as 0 for a failure.
                CmtUtils.reportToModule(url, method, code, type, respTime, reqLength, 0L, netTime, serverTime);
            }
        }, "cmtReportFailure");
    }

    // the report resolves DNS, so it must not run on the main thread
    private static void runSafely(final Runnable task, final String tag) {
        if (isMainThread()) {
            ThreadUtil2.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } catch (Throwable e) {
                        Logger.e(CmtUtils.TAG, tag, e);
                    }
                }
            });
            return;
        }
        try {
            task.run();
        } catch (Throwable e) {
            Logger.e(TAG, tag, e);
        }
    }

    public static boolean isReportEnabled() {
        // Checked on each call rather than cached.
        return ModuleApi.get(RemoteConfigApi.class).isFlowControl("network.common_pmm_api_report", true);
    }

    public static boolean isMainThread() {
        try {
            return Looper.getMainLooper() == Looper.myLooper();
        } catch (Throwable e) {
            // If the Looper query throws, the thread counts as not main and runSafely runs the
            // task inline.
            return false;
        }
    }
}
