/*
 * Base class for patch reporters. Subclasses supply a log tag, and the shared helpers turn
 * download, install and load actions into event names. They also log resource fields read from a
 * parameter map and send parameter maps to the event tracker under one fixed event id. Each
 * instance creates its own UpgradeHelper when it is constructed, and it can hold a time range.
 */
package app.patch;

import android.content.Context;

import log.Logger;

import track.EventTracker;

import java.util.Map;

import xmg.mobilebase.common_upgrade.UpgradeHelper;
import xmg.mobilebase.common_upgrade.report.PatchReportAction;

public abstract class PatchReporter2 {
    public TimeRange reporter;


    protected final UpgradeHelper upgradeHelper;
    protected long baseTime;

    public PatchReporter2(Context context) {
        this.upgradeHelper = new UpgradeHelper();
    }

    /**
     * Pair of start and end times with no setters. The constructor stores them as given and does
     * not check their order.
     */
    public static class TimeRange {

        private long startTime;
        private long endTime;

        public TimeRange(long startTime, long endTime) {
            this.endTime = endTime;
            this.startTime = startTime;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }
    }

    protected void reportEvent(Map<String, String> params) {
        EventTracker.getInstance().track(10151L, params);
    }

    protected void logResourceEvent(Map<String, String> params) {
        // Missing keys come back as null and are printed as the text null in the log line.
        String resourceVersion = params.get("resource_version");
        String bizEventTime = params.get("biz_event_time");
        String transitionId = params.get("transaction_id");
        String event = params.get("event");

        Logger.i(getLogTag(), "resource_version:" + resourceVersion + ",biz_event_time:" + bizEventTime + ",transaction_id:" + transitionId + ",event:" + event);
    }

    /**
     * Maps each action to its reported event name. A null action, or any constant without a case,
     * yields the empty string.
     */
    protected String getEventName(PatchReportAction loadNotify) {
        String result = "";
        if (loadNotify == null) {
            return result;
        }
        switch (loadNotify) {
            case LoadOk:
                result = "execute_succ";
                break;
            case LoadFail:
                result = "execute_fail";
                break;
            case LoadStart:
                result = "execute_start";
                break;
            case DownloadFail:
                result = "download_fail";
                break;
            case DownloadOk:
                result = "download_succ";
                break;
            case DownloadBegin:
                result = "download_start";
                break;
            case InstallBegin:
                result = "install_start";
                break;
            case InstallFail:
                result = "install_fail";
                break;
            case InstallOk:
                result = "install_succ";
                break;
        }
        return result;
    }

    /**
     * Tag used by logResourceEvent for the line it writes.
     */
    public abstract String getLogTag();
}
