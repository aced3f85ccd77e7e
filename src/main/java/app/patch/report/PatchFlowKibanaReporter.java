/*
 * Sends patch lifecycle events to one tracking event id (10295) through TrackReportUtils. Each
 * report builds a string map, which always carries an "event" key, and a long map of timings, then
 * sends the two. Several reports only run when an experiment flag is on. pendingExtras is shared
 * static state: putExtra fills it, and the next InstallFail event in reportPatchActions takes its
 * entries and then empties it. Every report catches its own exceptions, so a failed report never
 * reaches the caller.
 */
package app.patch.report;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.tinker.loader.shareutil.ShareIntentUtil;
import com.tencent.tinker.loader.shareutil.ShareTinkerInternals;
import com.tencent.tinker.loader.shareutil.TinkerSpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.exp.ExpConfigManager;
import log.Logger;
import app.tinker.TinkerManager;
import app.patch.PatchInfo;
import upgrade.ReportLogger;
import upgrade.util2.ApkArchUtil;
import upgrade.util2.TrackReportUtils;
import xmg.mobilebase.common_upgrade.report.PatchReportAction;
import xmg.mobilebase.common_upgrade.upgrade.bean.PatchUpgradeInfo;

public class PatchFlowKibanaReporter {

    /**
     * Holds extras waiting for the next InstallFail event. reportPatchActions copies them into
     * that event and then clears the map, so each value is sent once at most.
     */
    public static final Map<String, String> pendingExtras = new HashMap<>();

    public static void putExtra(String key, String value) {
        try {
            pendingExtras.put(key, value);
        } catch (Exception e) {
            Logger.logThrowable("Upgrade.PatchFlowKibanaReporter", e);
        }
    }

    /**
     * Sends the dex-opt report at most once per patch version, and only when the current version
     * is higher than the last one reported.
     */
    public static void reportPatchVersionOnce(Context context) {
        Logger.i("Upgrade.PatchFlowKibanaReporter", "reportAndClearCount");
        PatchInfo info = PatchInfo.getInstance();
        // The stored value defaults to 0. For example, stored 0 and current 5 sends the report and
        // stores 5; the next call with version 5 finds 5 not below 5 and skips it.
        if (TinkerSpUtils.getLong(context, "report_patch_version", 0) < info.getPatchVersion()) {
            Logger.i("Upgrade.PatchFlowKibanaReporter", "start report");
            // The version is saved before the report is sent. If the report then throws, it is not
            // retried for this version.
            TinkerSpUtils.putLong(context, "report_patch_version", info.getPatchVersion());
            reportDexOptResult(context);
        }
    }

    /**
     * Reads the loader's result intent and reports whether an oat file exists, the elf-check
     * result, the load return code and the recorded patch and opt durations.
     */
    public static void reportDexOptResult(Context context) {
        try {
            Intent intent = TinkerManager.getTinker().getTinkerResultIntent();
            // Without a result intent there is nothing to report, so the method returns after
            // logging.
            if (intent == null) {
                Logger.i("Upgrade.PatchFlowKibanaReporter", "Report failed");
                return;
            }

            boolean isOat = intent.getBooleanExtra("intent_patch_oat_file_exist", false);
            // The elf-check result is -1 when the intent holds no value for it.
            int elfResult = intent.getIntExtra("intent_patch_oat_file_check_result", -1);

            long patchVersion = PatchInfo.getInstance().getPatchVersion();

            Map<String, String> extras = new HashMap<>();
            extras.put("event", "dex_opt_exist");
            extras.put("has_oat", isOat ? "1" : "0");
            extras.put("patch_version", String.valueOf(patchVersion));
            extras.put("has_check_elf_file", elfResult + "");
            extras.put("load_patch_result", String.valueOf(ShareIntentUtil.getIntentReturnCode(intent)));

            Map<String, Long> times = new HashMap<>();
            // Durations that were never stored are sent as -1.
            times.put("TINKER_PATCH_USE_TIME", TinkerSpUtils.getLong(context, "tinker_patch_use_time", -1));
            times.put("TINKER_OPT_USE_TIME", TinkerSpUtils.getLong(context, "tinker_opt_use_time", -1));
            times.put("create_class_loader_use_time", ShareTinkerInternals.createNewClassLoaderCostTime);
            // Process.getStartElapsedRealtime exists only from API 24, so older devices send no
            // process_use_time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                long processTime = android.os.Process.getStartElapsedRealtime();
                times.put("process_use_time", SystemClock.elapsedRealtime() - processTime);
            }

            TrackReportUtils.reportTrackEvent(10295L, null, extras, times, null);
            Logger.i("Upgrade.PatchFlowKibanaReporter", extras.toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a move from a successful load to a failed one, then stores the current status so the
     * next call compares against it.
     */
    public static void recordLoadFailedChange(PatchInfo info, boolean currentStatus, String cmtId, int loadCode) {
        try {
            // When the flag is off, the method returns before reading or writing the stored
            // status.
            if (!ExpConfigManager.getExpProvider().isFlowControl("ab_upgrade_report_loaded_fail_changed", false)) {
                return;
            }

            boolean lastStatus = info.isLastLoadSuccess();
            ReportLogger.log("Upgrade.PatchFlowKibanaReporter", "读取数据-->" + lastStatus);

            // Only a true-to-false change is reported. Last false and current false, or any change
            // back to success, only updates the stored value.
            if (lastStatus && !currentStatus) {
                Map<String, String> extras = new HashMap<>();
                extras.put("event", "changedLoadFail");
                extras.put("patch_type", "tinker");
                extras.put("patch_version", String.valueOf(info.getPatchVersion()));
                extras.put("patch_id", cmtId);
                extras.put("loadCode", String.valueOf(loadCode));
                extras.put("apk_arch", ApkArchUtil.getApkArch());

                Map<String, Long> times = new HashMap<>();
                times.put("event_time", System.currentTimeMillis());

                TrackReportUtils.reportTrackEvent(10295L, null, extras, times, null);
                ReportLogger.log("Upgrade.PatchFlowKibanaReporter", "reportLoadFailedChanged success");
            }

            ReportLogger.log("Upgrade.PatchFlowKibanaReporter", "写入数据-->" + currentStatus);

            info.setLastLoadSuccess(currentStatus);
        } catch (Exception e) {
            ReportLogger.log("Upgrade.PatchFlowKibanaReporter", e.getMessage());
        }
    }

    /**
     * Sends one event for each action that actionToEvent maps to a non-empty name, all stamped
     * with the same version and patch id.
     */
    public static void reportPatchActions(List<PatchReportAction> actions, String patchVer, long versionCode, Map<String, String> extras) {
        try {
            // With the flag off, no action is reported and pendingExtras keeps its entries.
            if (!ExpConfigManager.getExpProvider().isFlowControl("ab_patch_flow_report_kibana_5110", false)) {
                return;
            }

            for (PatchReportAction action : actions) {
                String event = actionToEvent(action);
                if (TextUtils.isEmpty(event)) {
                    continue;
                }

                HashMap<String, String> eventMap = new HashMap<>();
                eventMap.put("event", event);
                eventMap.put("patch_type", "tinker");
                eventMap.put("patch_version", String.valueOf(versionCode));
                eventMap.put("patch_id", patchVer);

                eventMap.put("apk_arch", ApkArchUtil.getApkArch());

                // pendingExtras is drained on the first InstallFail in the list. A second
                // InstallFail in the same list gets none of those values.
                if (action == PatchReportAction.InstallFail) {
                    eventMap.putAll(pendingExtras);
                    pendingExtras.clear();
                }

                // Caller extras are added last and only for failure actions, so on a key clash
                // they override the base fields and the pending values.
                if (extras != null && !extras.isEmpty() && (action == PatchReportAction.InstallFail || action == PatchReportAction.DownloadFail || action == PatchReportAction.LoadFail)) {
                    eventMap.putAll(extras);
                }

                Map<String, Long> times = new HashMap<>();
                times.put("event_time", System.currentTimeMillis());

                TrackReportUtils.reportTrackEvent(10295L, null, eventMap, times, null);
                Logger.i("Upgrade.PatchFlowKibanaReporter", eventMap.toString());
            }
        } catch (Throwable e) {
            Logger.logThrowable("Upgrade.PatchFlowKibanaReporter", e);
        }
    }

    /**
     * Reports that a patch configuration was read. A null info sends nothing, and exceptions are
     * ignored.
     */
    public static void reportConfigRead(PatchUpgradeInfo info) {
        if (info == null) {
            return;
        }
        try {
            Map<String, String> extraData = new HashMap<>();
            extraData.put("event", "tinkerReadConfigPatch");
            extraData.put("patch_type", "tinker");
            extraData.put("patch_version", String.valueOf(info.patchVersion));
            extraData.put("patch_id", info.commitId);
            extraData.put("apk_arch", ApkArchUtil.getApkArch());

            Map<String, Long> times = new HashMap<>();
            times.put("event_time", System.currentTimeMillis());

            TrackReportUtils.reportTrackEvent(10295L, null, extraData, times, null);
        } catch (Exception ignored) {
        }
    }

    public static void reportTinkerCrash(Map<String, String> extra) {
        try {
            Map<String, String> extras = new HashMap<>();
            extras.put("event", "tinker_crash");
            // Caller entries are copied after "event", so a caller key named "event" replaces it.
            if (extra != null && !extra.isEmpty()) {
                extras.putAll(extra);
            }

            // apk_arch is written after the caller's entries and always takes precedence over
            // them.
            extras.put("apk_arch", ApkArchUtil.getApkArch());

            Map<String, Long> times = new HashMap<>();
            times.put("event_time", System.currentTimeMillis());

            TrackReportUtils.reportTrackEvent(10295L, null, extras, times, null);
            Logger.i("Upgrade.PatchFlowKibanaReporter", extras.toString());
        } catch (Throwable throwable) {
        }
    }

    /**
     * Reports the process names recorded by the loader for the clean-patch and load-new-patch
     * kills, when the flag is on.
     */
    public static void reportKillProcess() {
        try {
            if (!ExpConfigManager.getExpProvider().isFlowControl("ab_report_tinker_kill_process_5550", false)) {
                return;
            }

            Logger.i("Upgrade.PatchFlowKibanaReporter", "reportTinkerKillProcess");

            StringBuilder cleanStr = new StringBuilder();
            StringBuilder loadNewStr = new StringBuilder();

            // Each name is followed by its separator, so the list ["a","b"] becomes "a;b;". The
            // load-new list uses "," instead.
            List<String> cleanKillList = ShareTinkerInternals.getkillAllOtherProcessName();
            for (String s : cleanKillList) {
                cleanStr.append(s).append(";");
            }

            List<String> loadNewKillList = ShareTinkerInternals.getkillProcessExceptMainName();
            for (String s : loadNewKillList) {
                loadNewStr.append(s).append(",");
            }

            String cleanPatchKillProcess = cleanStr.toString();
            String loadNewPatchKillProcess = loadNewStr.toString();

            Logger.i("Upgrade.PatchFlowKibanaReporter", "cleanPatchKillProcess:" + cleanPatchKillProcess);
            Logger.i("Upgrade.PatchFlowKibanaReporter", "loadNewPatchKillProcess:" + loadNewPatchKillProcess);

            // When no process was recorded in either list, no event is sent.
            if (TextUtils.isEmpty(cleanPatchKillProcess) && TextUtils.isEmpty(loadNewPatchKillProcess)) {
                return;
            }

            Map<String, String> extras = new HashMap<>();
            extras.put("event", "kill_process");
            if (!TextUtils.isEmpty(cleanPatchKillProcess)) {
                extras.put("clean_patch_kill_process", cleanPatchKillProcess);
            }
            if (!TextUtils.isEmpty(loadNewPatchKillProcess)) {
                extras.put("load_new_patch_kill_process", loadNewPatchKillProcess);
            }

            extras.put("apk_arch", ApkArchUtil.getApkArch());

            Map<String, Long> times = new HashMap<>();
            times.put("event_time", System.currentTimeMillis());

            TrackReportUtils.reportTrackEvent(10295L, null, extras, times, null);
            Logger.i("Upgrade.PatchFlowKibanaReporter", extras.toString());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Maps an action to its event name. Begin and start actions, null, and any action not listed
     * map to "", which reportPatchActions skips.
     */
    private static String actionToEvent(PatchReportAction action) {
        if (action == null) {
            return "";
        }
        switch (action) {
            case DownloadBegin:
            case InstallBegin:
            case LoadStart:
            default:
                return "";
            case DownloadOk:
                return "download_succ";
            case DownloadFail:
                return "download_fail";
            case InstallOk:
                return "install_succ";
            case InstallFail:
                return "install_fail";
            case LoadOk:
                return "execute_succ";
            case LoadFail:
                return "execute_fail";
        }
    }
}
