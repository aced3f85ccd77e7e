/*
 * Each EventStorage call maps one to one onto the shared EventDatabaseManager singleton. The SDK's
 * "name" is passed through as the URL. removeEvent and deleteByType both go through deleteEvents
 * with a one-element list of log ids, so each removes at most one row.
 */
package event2;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import app.event2.EventStorage;
import event.report.ReportEvent;

/**
 * The event SDK's storage (EventConfig.interceptorClass): keeps events in EventDatabaseManager,
 * where "name" is the URL the events are sent to.
 */
public class EventStore implements EventStorage {

    /**
     * Taken per call; the first call anywhere builds the helper.
     */
    private EventDatabaseManager db() {
        return EventDatabaseManager.getInstance();
    }

    @Override
    public void saveEvent(@NonNull ReportEvent event) {
        db().saveEvent(event);
    }

    @Override
    public void deleteEvents(@NonNull List<String> list) {
        db().deleteEvents(list);
    }

    @Override
    public void deleteByName(@NonNull String name) {
        db().deleteEventsByUrl(name);
    }

    @Nullable
    @Override
    public List<? extends ReportEvent> queryEvents(@NonNull String name, int priority, int offset, int limit) {
        return db().queryEvents(name, priority, offset, limit);
    }

    @Override
    public void removeEvent(@NonNull ReportEvent event) {
        // Only the event's log id is used; its other fields play no part in the delete.
        db().deleteEvents(Collections.singletonList(event.getLogId()));
    }

    @Override
    public void trimEvents(int count) {
        db().trimEvents(count);
    }

    @Override
    public int getCount() {
        return db().getCount();
    }

    @Nullable
    @Override
    public Set<Pair<String, Integer>> getEventCounts() {
        return db().getEventCounts();
    }

    @Override
    public void deleteByType(@NonNull String logId) {
        // The argument is used as a log id, so this deletes at most one row rather than any group
        // of events.
        db().deleteEvents(Collections.singletonList(logId));
    }
}
