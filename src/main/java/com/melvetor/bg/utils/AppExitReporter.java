/*
 * Reports how this app's main process last ended, using the system's exit records. checkAndReport
 * checks a remote flow-control switch and requires API 30, where getHistoricalProcessExitReasons
 * exists. It then runs reportAppExitInfo on a worker thread. That method takes the first exit
 * record whose process name equals the package name and sends it as an app_event with timing, a
 * stored flag and a keep-alive config value. reportAppExitInfo catches and logs every Throwable.
 */
package com.melvetor.bg.utils;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.os.Build;
import android.text.TextUtils;

import com.melvetor.bg.helper.report.ReportMarmotHelper;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.channel.TmsChannel;
import app.config6.AppContext;
import app.debug.KvStore;
import app.thread.ThreadUtil2;

public class AppExitReporter {

    private static void reportAppExitInfo() {
        try {
            ActivityManager activityManager = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            String packageName = AppContext.getContext().getPackageName();
            // Passing 0 for both pid and maxNum asks for all retained records of every process in
            // this package. The system returns them newest first.
            List<ApplicationExitInfo> killerList = activityManager.getHistoricalProcessExitReasons(packageName, 0, 0);
            if (killerList != null && killerList.size() > 0) {
                Log.error("AppExitUtil", "killer size " + killerList.size());
                KvStore kvStore = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel());
                boolean isReportWorking;
                // If reading the stored flag fails, the error is logged and the flag is treated as
                // false, so the report is still sent.
                try {
                    isReportWorking = kvStore.getBoolean("report_is_working", false);
                } catch (Throwable e) {
                    isReportWorking = false;
                    Log.error("AppExitUtil", "get is working exception:" + e.toString());
                }
                for (int index = 0; index < killerList.size(); index++) {
                    ApplicationExitInfo info = killerList.get(index);
                    // Matching on the package name skips secondary processes. Because of the break
                    // after sending, only the first match, the latest main-process exit, is
                    // reported.
                    if (info != null && TextUtils.equals(info.getProcessName(), packageName)) {
                        Map<String, String> params = new HashMap<>();
                        long time = info.getTimestamp();
                        // This is the elapsed time since the exit, in ms. For example, an exit
                        // 90,500 ms ago gives diedTime 90 after integer division by 1000. A
                        // non-positive value leaves diedTime out.
                        long died = System.currentTimeMillis() - time;
                        // The timestamp is formatted with the ICU SimpleDateFormat default pattern
                        // for the current locale.
                        params.put("time", new SimpleDateFormat().format(new Date(time)));
                        if (died > 0) {
                            params.put("diedTime", String.valueOf(died / 1000));
                        }
                        params.put("isLocationReport", "" + isReportWorking);
                        params.put("desc", info.getDescription());
                        params.put("toString", info.toString());
                        // This reads KeepAliveGuideUtil's shared static config. It holds remote
                        // values only after initState has run; before that it holds the defaults.
                        params.put("frozenDetectInterval", "" + KeepAliveGuideUtil.config.appFrozenDetectInterval);
                        ReportMarmotHelper.newMarmot2("app_event").setEvent("AppExitInfo").setParams(params).send();
                        Log.info("AppEventReporter", "reportAppExit payload=%s", params);
                        break;
                    }
                }
            } else {
                Log.error("AppExitUtil", "killer size 0");
            }
        } catch (Throwable e) {
            Log.error("AppExitUtil", "report exception " + e.toString());
        }
    }

    public static void checkAndReport() {
        // true is passed as the default value for the report_app_exit key.
        boolean shouldReport = ModuleApi.get(RemoteConfigApi.class).isFlowControl("report_app_exit", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && shouldReport) {
            ThreadUtil2.execute(() -> {
                reportAppExitInfo();
            });
        }
    }
}
