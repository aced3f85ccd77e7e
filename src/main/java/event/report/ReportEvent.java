/*
 * Read-only view of a report event: its id, url, priority, importance, time and event string.
 */
package event.report;

import xmg.mobilebase.event.annotation.PriorityDef;

/**
 * Report Event
 */
public interface ReportEvent {
    @PriorityDef
    int getPriority();

    String getEventString();

    long getTime();

    String getUrl();

    int getImportance();

    String getLogId();
}
