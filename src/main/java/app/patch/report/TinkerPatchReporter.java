/*
 * Turns patch actions into flow events that are sent only while the experiment flag read at
 * construction is on. onAction records the first time each begin action is seen. On a result it
 * sends a begin event and then the outcome, each carrying base fields, a biz_event_time and the
 * transaction id. beginPatchSession must run before DownloadBegin for perceive_version to be sent;
 * that event also sets the transaction id used by the later events. reportVersionOncePerDay limits
 * the version report to one per calendar day.
 */
package app.patch.report;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.exp.ExpConfigManager;
import app.patch.PatchReporter2;
import app.tinker.TinkerManager;
import xmg.mobilebase.common_upgrade.report.PatchReportAction;

public class TinkerPatchReporter extends PatchReporter2 {
    private final String logTag = "Upgrade.TinkerPatchReporter";

    private final boolean flowControlEnabled;

    /**
     * Holds the first time seen for each non-load action. It is cleared once an install result is
     * reported.
     */
    private final Map<PatchReportAction, Long> startTimes;

    public TinkerPatchReporter(Context context) {
        super(context);
        // The flag is read once, so a later flag change has no effect on this instance.
        flowControlEnabled = ExpConfigManager.getExpProvider().isFlowControl("ab_volantis_report_patch_flow_48500", false);
        startTimes = new HashMap<>();
    }

    /**
     * Gives every event the same resource fields. resource_version starts as the patch version and
     * some events replace it.
     */
    private Map<String, String> buildBaseParams(long patchVer) {
        Map<String, String> extras = new HashMap<>();
        extras.put("resource_type", "hotpatch");
        extras.put("data_version", "0.0.1");
        extras.put("resource_id", "0");
        extras.put("resource_version", String.valueOf(patchVer));

        return extras;
    }

    private static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * An action that was never recorded gives 0. For example, DownloadOk with no earlier
     * DownloadBegin sends the begin event with biz_event_time 0.
     */
    private long getStartTime(PatchReportAction action) {
        Long time = startTimes.get(action);
        return time != null ? time : 0;
    }

    /**
     * Compares era, year and day of year in the default time zone. For example, 23:59 and 00:01 on
     * the next day count as different days.
     */
    private static boolean isSameDay(long firstTime, long secondTime) {
        Date first = new Date(firstTime);
        Date second = new Date(secondTime);
        Calendar firstCal = toCalendar(first);
        Calendar secondCal = toCalendar(second);
        return firstCal.get(Calendar.ERA) == secondCal.get(Calendar.ERA) && firstCal.get(Calendar.YEAR) == secondCal.get(Calendar.YEAR) && firstCal.get(Calendar.DAY_OF_YEAR) == secondCal.get(Calendar.DAY_OF_YEAR);
    }

    private void reportPerceiveVersion(long patchVer) {
        // reporter is null until beginPatchSession runs, and then the event is skipped.
        if (!flowControlEnabled || reporter == null) {
            return;
        }
        baseTime = reporter.getEndTime();

        Map<String, String> extras = buildBaseParams(patchVer);
        // The session start time becomes the transaction id that reportActionEvent later reads
        // back from upgradeHelper.
        upgradeHelper.setTransactionId(reporter.getStartTime());
        extras.put("event", "perceive_version");
        extras.put("transaction_id", String.valueOf(reporter.getStartTime()));
        extras.put("resource_version", String.valueOf(baseTime));
        extras.put("biz_event_time", String.valueOf(reporter.getStartTime()));

        logResourceEvent(extras);
        reportEvent(extras);
    }

    private void reportActionEvent(PatchReportAction action, long patchVer) {
        if (!flowControlEnabled) {
            return;
        }
        String event = getEventName(action);

        Map<String, String> extras = buildBaseParams(patchVer);
        // Load events take their times from TinkerManager. Other actions use the time recorded in
        // startTimes.
        if (PatchReportAction.LoadOk == action || PatchReportAction.LoadFail == action) {
            extras.put("biz_event_time", String.valueOf(TinkerManager.getLoadEndTime()));
        } else if (PatchReportAction.LoadStart == action) {
            extras.put("biz_event_time", String.valueOf(TinkerManager.getLoadStartTime()));
        } else {
            extras.put("biz_event_time", String.valueOf(getStartTime(action)));
        }
        extras.put("is_full", "true");
        extras.put("is_degrade", "false");
        extras.put("event", event);
        extras.put("transaction_id", String.valueOf(upgradeHelper.getTransactionId()));

        logResourceEvent(extras);
        reportEvent(extras);
    }

    /**
     * Load results record no start time. They send LoadStart and then the result, and leave
     * startTimes unchanged.
     */
    public void onAction(PatchReportAction action, long patchVer) {
        if (PatchReportAction.LoadOk == action || PatchReportAction.LoadFail == action) {
            reportActionEvent(PatchReportAction.LoadStart, patchVer);
            reportActionEvent(action, patchVer);
            return;
        }

        // Only the first occurrence is kept, so a repeated action does not move its start time.
        if (!startTimes.containsKey(action)) {
            startTimes.put(action, System.currentTimeMillis());
        }

        // InstallBegin matches no branch below. It only records its time, which is sent when the
        // install result arrives.
        if (PatchReportAction.DownloadBegin == action) {
            reportPerceiveVersion(patchVer);
        } else if (PatchReportAction.DownloadOk == action || PatchReportAction.DownloadFail == action) {
            reportActionEvent(PatchReportAction.DownloadBegin, patchVer);
            reportActionEvent(action, patchVer);
        } else if (PatchReportAction.InstallOk == action || PatchReportAction.InstallFail == action) {
            reportActionEvent(PatchReportAction.InstallBegin, patchVer);
            reportActionEvent(action, patchVer);
            // Clearing after an install result lets the next patch flow record fresh begin times.
            startTimes.clear();
        }
    }

    public void reportVersionOncePerDay(long patchVer) {
        if (!flowControlEnabled) {
            return;
        }

        long now = System.currentTimeMillis();
        // A last report time of 0, as when nothing has been reported yet, falls in a past day, so
        // the first call reports.
        if (isSameDay(upgradeHelper.getLastReportTime(), now)) {
            return;
        }

        Map<String, String> extras = buildBaseParams(patchVer);
        extras.put("biz_event_time", String.valueOf(System.currentTimeMillis()));
        extras.put("resource_version", String.valueOf(patchVer));
        extras.put("event", "report_version");

        upgradeHelper.setLastReportTime(now);

        logResourceEvent(extras);
        reportEvent(extras);
    }

    @Override
    public String getLogTag() {
        return logTag;
    }

    /**
     * Starts a new session stamped with the current time and the given version, replacing any
     * earlier one.
     */
    public void beginPatchSession(long patchVersion) {
        reporter = new TimeRange(System.currentTimeMillis(), patchVersion);
    }
}
