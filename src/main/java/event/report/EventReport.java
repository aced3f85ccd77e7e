/*
 * Holds one reported event and exposes it through ReportEvent. The constructor sets all six
 * fields, and no code here changes them afterward. Equality and hashing depend on logId alone, so
 * two reports with the same non-empty logId count as the same report even when their other fields
 * differ.
 */
package event.report;

import android.text.TextUtils;

import androidx.annotation.RestrictTo;

import xmg.mobilebase.event.annotation.PriorityDef;

/**
 *
 * Event Report
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class EventReport implements ReportEvent {
    private String logId;
    private String url;
    @PriorityDef
    private int priority;
    private String eventString;
    private long time;
    private int importance;

    /**
     * Arguments are stored as given, with no null or range checks.
     */
    public EventReport(String logId, String url, @PriorityDef int priority, String eventString, long time, int importance) {
        this.logId = logId;
        this.url = url;
        this.priority = priority;
        this.eventString = eventString;
        this.time = time;
        this.importance = importance;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        EventReport eventReport = (EventReport) obj;
        // A report whose logId is null or empty equals only itself, through the identity check
        // above, so two such distinct reports are never equal.
        if (!TextUtils.isEmpty(logId) && !TextUtils.isEmpty(eventReport.logId)) {
            return logId.equals(eventReport.logId);
        }
        return false;
    }

    @PriorityDef
    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public String getEventString() {
        return eventString;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public String getUrl() {
      return url;
    }

    @Override
    public int getImportance() {
        return importance;
    }

    @Override
    public String getLogId() {
        return logId;
    }

    @Override
    public int hashCode() {
        // Only logId is hashed, which matches equals: equal reports share a logId and so share a
        // hash code.
        return logId == null ? 0 : logId.hashCode();
    }

    @Override
    public String toString() {
        return "EventReport{logId='" + logId + '\'' + ", url='" + url + '\'' + ", priority=" + priority + ", eventString='" + eventString + '\'' + ", time=" + time + ", importance=" + importance + '}';
    }
}
