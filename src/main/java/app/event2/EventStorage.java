/*
 * Storage contract behind EventManager: save, query by name and priority with offset and limit,
 * count, delete by id list, name or log id, remove one event, and trim by a count. Query and
 * count-set results may be null.
 */
package app.event2;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Set;

import event.report.ReportEvent;

import xmg.mobilebase.event.annotation.PriorityDef;

public interface EventStorage {
    void saveEvent(@NonNull ReportEvent event);

    void deleteEvents(@NonNull List<String> list);

    void deleteByName(@NonNull String name);

    @Nullable
    List<? extends ReportEvent> queryEvents(@NonNull String name, @PriorityDef int priority, int offset , int limit);

    void removeEvent(@NonNull ReportEvent event);

    void trimEvents(int count);

    int getCount();

    @Nullable
    Set<Pair<String, Integer>> getEventCounts();

    void deleteByType(@NonNull String logId);
}
